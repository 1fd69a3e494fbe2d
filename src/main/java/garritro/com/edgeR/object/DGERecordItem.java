/*
 * Wraps one row of counts as DGEItem entries, pairing counts[i] with colNames[i] and groups[i],
 * and keeps the row's index, name and total.
 */
package garritro.com.edgeR.object;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.StatUtils;

public class DGERecordItem {
    private int rowIndex;
    private List<DGEItem> columnList;
    private String rowName;
    private double sum;

    public DGERecordItem(int index, double[] counts, String[] colNames, String[] groups, String rowName){
        assert (counts != null) : "count data is null";
        columnList = new ArrayList<DGEItem>();
        // colNames and groups need at least counts.length entries.
        for(int i=0; i<counts.length; i++)
            columnList.add(new DGEItem(i, colNames[i], groups[i], counts[i]));

        rowIndex = index;
        this.rowName = rowName;
        sum = StatUtils.sum(counts);
    }
}

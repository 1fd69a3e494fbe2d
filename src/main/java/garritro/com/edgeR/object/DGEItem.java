/*
 * Holds one cell of a count table: its column position, column label, group label and count.
 */
package garritro.com.edgeR.object;

public class DGEItem {
    private Integer colIndex;
    private Object colName;
    private Object group;
    private Double count;

    public DGEItem(Integer index, Object colName, Object group, Double count){
        colIndex = index;
        this.colName = colName;
        this.group = group;
        this.count = count;
    }
}

/*
 * Holds a count table as a RealMatrix, with row, column and group labels keyed by zero-based
 * position, and derives per-column totals, per-row totals and per-group slices from it. The
 * constructor parses a raw Object table whose first row and first column may carry labels,
 * depending on which name indexes are given. Later calls read or replace the matrix in place.
 * Group labels are matched to columns by position, so group label i describes column i. backupData
 * and restoreData swap a copy of the matrix out and back in, so a restore needs a backup taken
 * before it.
 */
package garritro.com.edgeR.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.log4j.Logger;

public class CountDataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Logger logger = Logger.getLogger(CountDataModel.class);

    private RealMatrix rawData;
    /**
     * Copy made by backupData; null until then and null again after restoreData.
     */
    private RealMatrix backupData;

    /**
     * These are LinkedHashMaps keyed 0..n-1, so values() comes back in position order for the
     * array getters below.
     */
    private Map<Integer, String> columnNames = new LinkedHashMap<Integer, String>();
    private Map<Integer, String> groupNames = new LinkedHashMap<Integer, String>();
    private Map<Integer, String> rowNames = new LinkedHashMap<Integer, String>();

    /**
     * profile must be rectangular, because every row is read up to profile[0].length. Each count
     * cell must print as text that Double.valueOf accepts, or construction throws.
     */
    public CountDataModel(Object[][] profile, String[] groupNames, Integer columnNameIndex, Integer rowNameIndex) throws Exception{
        init(profile, groupNames, columnNameIndex, rowNameIndex);
    }

    private void init(Object[][] profile, String[] groupName, Integer columnNameIndex, Integer rowNameIndex) throws Exception{

        // With a null profile nothing is built, not even the group labels, and rawData stays null.
        if(profile != null){

            // Both column and row names present
            if(columnNameIndex != null && rowNameIndex != null){
                // Here row 0 and column 0 are always skipped as labels, because the data starts at
                // index 1 whatever the index values are; the indexes only choose where names are
                // read. Example: a 3x4 table gives a 2x3 matrix, with column names taken from
                // cells 1..3 of row columnNameIndex.
                rawData = MatrixUtils.createRealMatrix(profile.length-1, profile[0].length-1);
                for(int i=1; i<profile[0].length; i++)
                    columnNames.put(i-1, profile[columnNameIndex][i].toString());

                for(int i=1; i<profile.length; i++){
                    rowNames.put(i-1, profile[i][rowNameIndex].toString());
                }

                for(int i=1; i<profile.length; i++){
                    for(int j=1; j<profile[0].length; j++){
                        rawData.setEntry(i-1, j-1, Double.valueOf(profile[i][j].toString()));
                    }
                }
            } else if(columnNameIndex == null && rowNameIndex != null){
                // Every row is kept and only the name column 0 is skipped; columns are named by
                // position from 0.
                rawData = MatrixUtils.createRealMatrix(profile.length, profile[0].length-1);
                for(int i=0; i<profile.length; i++){
                    for(int j=1; j<profile[0].length; j++){
                        rawData.setEntry(i, j-1, Double.valueOf(profile[i][j].toString()));
                    }
                }

                for(int i=0; i<profile.length; i++)
                    rowNames.put(i, profile[i][rowNameIndex].toString());

                for(int i=1; i<profile[0].length; i++)
                    columnNames.put(i-1, Integer.toString(i-1));
            } else if(columnNameIndex != null && rowNameIndex == null){
                // Only the header row 0 is skipped and every column is a count; rows are named by
                // position from 0.
                rawData = MatrixUtils.createRealMatrix(profile.length-1, profile[0].length);
                for(int i=1; i<profile.length; i++){
                    for(int j=0; j<profile[0].length; j++){
                        rawData.setEntry(i-1, j, Double.valueOf(profile[i][j].toString()));
                    }
                }

                for(int i=1; i<profile.length; i++)
                    rowNames.put(i-1, Integer.toString(i-1));

                for(int i=0; i<profile[0].length; i++)
                    columnNames.put(i, profile[columnNameIndex][i].toString());
            } else{
                // No labels: every cell is a count, and both axes are named "0", "1", ... by
                // position.
                rawData = MatrixUtils.createRealMatrix(profile.length, profile[0].length);
                for(int i=0; i<profile.length; i++){
                    for(int j=0; j<profile[0].length; j++){
                        rawData.setEntry(i, j, Double.valueOf(profile[i][j].toString()));
                    }
                }

                for(int i=0; i<profile[0].length; i++)
                    columnNames.put(i, Integer.toString(i));

                for(int i=0; i<profile.length; i++)
                    rowNames.put(i, Integer.toString(i));
            }

            // Group name per column index
            if(groupName != null)
                for(int i=0; i<groupName.length; i++)
                    groupNames.put(i, groupName[i]);
        }
    }

    /**
     * Both dimension getters read rawData, so they need a non-null profile at construction.
     */
    public int getRowDimension(){
        return rawData.getRowDimension();
    }

    public int getColDimension(){
        return rawData.getColumnDimension();
    }

    public String getColumnNameAt(int pos){
        return columnNames.get(pos);
    }

    public double getCountDataAt(int row, int col){
        return rawData.getEntry(row, col);
    }

    public void setCountDataAt(int row, int col, double value){
        rawData.setEntry(row, col, value);
    }

    public double[][] getOriginalData(){
        return rawData.getData();
    }

    /**
     * The name maps are not resized here, so mat's shape has to match them for the name lookups to
     * line up.
     */
    public void updateCountData(double[][] mat){
        rawData = MatrixUtils.createRealMatrix(mat);
    }

    /**
     * Overwrites the names at positions 0..rowNames.length-1; any names at higher positions stay.
     */
    public void updateRowNames(String[] rowNames){
        for(int i = 0; i < rowNames.length; i++)
            this.rowNames.put(i, rowNames[i]);
    }

    /**
     * Precondition: backupData has run since the last restore, because this call sets the backup
     * to null.
     */
    public void restoreData(){
        rawData  = backupData.copy();
        backupData = null;
    }

    public void backupData(){
        // copy() stores an independent matrix, so later edits through setCountDataAt or
        // getCountData() do not reach it.
        backupData = rawData.copy();
    }

    public String[] getGroupNames(){
        return groupNames.values().toArray(new String[groupNames.size()]);
    }

    public String[] getColNames(){
        return columnNames.values().toArray(new String[columnNames.size()]);
    }

    public String[] getRowNames(){
        return rowNames.values().toArray(new String[rowNames.size()]);
    }

    /**
     * Returns the live matrix, so edits through it change this model.
     */
    public RealMatrix getCountData(){
        return rawData;
    }

    public String getRowNameAt(int pos){
        return rowNames.get(pos);
    }

    /**
     * get the sums of all columns
     * @return
     */
    public double[] getLibSize(){
        // Example: the matrix [[1,3],[2,4]] gives {3,7}. The result is null only when no profile
        // was parsed.
        if(rawData != null){
            double[] columnSize = new double[rawData.getColumnDimension()];
            for(int i=0; i<rawData.getColumnDimension(); i++)
                columnSize[i] = StatUtils.sum(rawData.getColumn(i));

            return columnSize;
        }

        return null;
    }

    /**
     * get the sums of all rows
     * @return
     */
    public double[] getRowSize(){
        // Example: the matrix [[1,3],[2,4]] gives {4,6}.
        if(rawData != null){
            double[] rowSize = new double[rawData.getRowDimension()];
            for(int i=0; i<rawData.getRowDimension(); i++)
                rowSize[i] = StatUtils.sum(rawData.getRow(i));

            return rowSize;
        }

        return null;
    }

    /**
     * Counts the columns whose group label equals groupName; the result is 0 when none match.
     */
    public int getReplicateSizeAtGroup(String groupName){
        String[] groupNames = getGroupNames();
        int cnt = 0;
        for(int i=0; i<groupNames.length && groupNames != null; i++){
            if(groupNames[i].equals(groupName))
                cnt++;
        }

        return cnt;
    }

    /**
     * Returns one matrix per level, holding every row and, in their original order, only the
     * columns whose group label equals that level. Example: groups {A,B,A} with levels {A,B} give
     * columns 0 and 2, then column 1. A level that no column carries asks MatrixUtils for a
     * zero-width matrix, which it rejects with an exception.
     */
    public List<RealMatrix> splitIntoGroup(String[] levels) throws Exception{
        List<RealMatrix> list = new ArrayList<RealMatrix>();
        for(int i=0; i<levels.length; i++){
            RealMatrix matrix = MatrixUtils.createRealMatrix(rawData.getRowDimension(), getReplicateSizeAtGroup(levels[i]));
            int columnIndex = 0;
            for(int j=0; j<rawData.getColumnDimension(); j++){
                // Columns beyond the group labels look up null and never match.
                if(levels[i].equals(groupNames.get(j)))
                    matrix.setColumnVector(columnIndex++, rawData.getColumnVector(j));
            }

            list.add(matrix);
        }

        return list;
    }

    /**
     * Returns the first and last column positions labelled groupName; with groups {A,A,B,B}, B
     * gives {2,3}. When no column matches, the starting values 999999 and -99999 come back
     * unchanged.
     */
    public Integer[] getBoundaryGroup(String groupName){
        String[] groupNames = getGroupNames();
        int min = 999999; int max = -99999;
        for(int i=0; i<getGroupNames().length; i++){
            if(groupNames[i].equals(groupName)){
                if(i < min)
                    min = i;
                if(i > max)
                    max = i;
            }
        }

        return new Integer[]{min, max};
    }

    /**
     * Takes every row and the inclusive column range from the group's first to its last column, so
     * columns of other groups lying between them are included; with groups {A,B,A}, A yields
     * columns 0 to 2.
     */
    public RealMatrix getCountData(String groupName) throws Exception{
        Integer[] boundary = getBoundaryGroup(groupName);
        return rawData.getSubMatrix(0, rawData.getRowDimension()-1, boundary[0], boundary[1]);
    }

    /**
     * Builds a labelled table for the rows listed in tagsUsed. Row 0 is "Label" followed by the
     * column names, and each later row is a row name followed by its counts as Double objects.
     * tagsUsed holds zero-based row positions and fixes the output order.
     */
    public Object[][] getPseudoCountData(Integer[] tagsUsed) throws Exception{
        logger.debug("Before pseudo header");
        Object[][] pseudoObj = new Object[tagsUsed.length+1][rawData.getColumnDimension()+1];
        pseudoObj[0][0] = "Label";
        for(int i=0; i<getColNames().length; i++)
            pseudoObj[0][i+1] = getColNames()[i];

        logger.debug("Before pseudo body");
        for(int i=0; i<tagsUsed.length; i++){
            Object[] rowName = {getRowNameAt(tagsUsed[i])};
            Double[] columns = ArrayUtils.toObject(rawData.getRow(tagsUsed[i]));
            // Replaces the preallocated row with a new array of length column count plus one.
            pseudoObj[i+1] = ArrayUtils.addAll(rowName, columns);
        }

        return pseudoObj;
    }


}

/*
 * Wraps a count model together with per-sample library sizes and normalization factors, and holds
 * the results (dispersions, pseudo-counts, average log-CPM, prior weight) that later pipeline
 * steps store on it through setters. doFilter converts counts to CPM, picks the rows with enough
 * samples above 1 CPM, and shaving rewrites the shared model in place with only those rows. The
 * group accessors slice per-sample vectors using the model's inclusive start/end column
 * boundaries. main runs the steps in order: normalization factors, common dispersion, tagwise
 * dispersion, exact test, then ranking with BH-adjusted p-values.
 */
package garritro.com.edgeR;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import garritro.com.edgeR.model.CountDataModel;
import garritro.com.edgeR.test.DataFrame;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * DGEList object is converted from CountDataModel
 * All methods for manipulating DGEList are defined
 *
 */
public class DGEList implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The same model instance is handed to Sample and is changed in place by shaving, so every
	 * accessor that reads through it sees the filtered rows after doFilter.
	 */
	private CountDataModel model;
	private Sample samples; // loads expression library size and other factor size
	/**
	 * All result fields start null; getDispersion treats null as "never estimated" when it chooses
	 * which dispersion to return.
	 */
	private Double commonDispersion;
	private RealMatrix pseudoCount;
	private Double pseudoLibSize;
	private RealVector aveLogCPM;
	private RealVector tagwiseDispersion;
	private RealVector trendedDispersion;
	private Double priorN;
	static Logger logger = Logger.getLogger(DGEList.class);
	
	public DGEList(CountDataModel model){
		this.model = model;
		samples = new Sample(this.model);
		commonDispersion = null;
		pseudoCount = null;
		pseudoLibSize = null;
		aveLogCPM = null;
		tagwiseDispersion = null;
		trendedDispersion = null;
		priorN = null;
	}
	
	/**
	 * filter countmatrix table and return the result to model
	 * @param size
	 * @throws Exception
	 */
	public void doFilter(int size) throws Exception {
		logger.debug("Start filtering ");
		
		// Library sizes come from the Sample, which read them from the model at construction;
		// filtering below does not refresh them.
		double[][] mat = EdgeR.cpm(MatrixUtils.createRealMatrix(model.getCountData().getData()), 
				this.getLibSize().toArray(), null, null);
		
		RealMatrix matrix = MatrixUtils.createRealMatrix(mat);
		
		
		List<Integer> selectedIndex = new ArrayList<Integer>();
		// A row is kept once at least size samples have CPM strictly above 1; with size 2, CPMs
		// [0.5, 3, 1, 2] reach cnt 2 at the fourth column and the row is kept, while [1, 1, 1, 1]
		// is dropped.
		for(int i = 0; i < matrix.getRowDimension(); i++){	// for rows, gene number
			double[] rowArray= matrix.getRow(i);
			int cnt = 0;
			
			for(int j = 0; j < rowArray.length; j++){	// for columns, sample number
				if(rowArray[j] > 1) cnt++;		// if cpm is larger than 1
				// The check runs after the increment so the loop stops at the first column that
				// meets the threshold; with size 0 it passes at the first column, so any row with
				// at least one column is kept.
				if(cnt >= size) {
					selectedIndex.add(i);
					break;
				}
			}
		}
		matrix = null;
		
		// do shaving
		this.shaving(selectedIndex);
	}
	
	private void shaving(List<Integer> selectedIndex) throws Exception {
		logger.debug("Start shaving ");
		
		// Rows are copied in selectedIndex order, so survivors keep their relative order; an empty
		// selection leaves the model with zero rows.
		double [][] newCounts = new double[selectedIndex.size()][];
		String[] newRowNames = new String[selectedIndex.size()];
		
		for(int i = 0; i < selectedIndex.size(); i++){
			int index = selectedIndex.get(i);
			newCounts[i] = model.getCountData().getRow(index);
			newRowNames[i] = model.getRowNameAt(index);
		}
		
		// Counts and row names are replaced together so that row i of the counts still matches
		// name i.
		model.updateCountData(newCounts);
		model.updateRowNames(newRowNames);
	}
	
	public String[] getRowNames(){
		return model.getRowNames();
	}
	
	public static Object[][] getSub2DimensionalArray(Object[][] matrix, int from, int to) throws Exception{
		// These checks run only when assertions are enabled; otherwise bad bounds fail as array
		// index or array size exceptions. The first one also rejects from == to, which the copy
		// loop itself would handle.
		assert to > from : from + " is larger than"+ to;
		assert to < matrix[0].length : to + " is over column position";
		
		// Both bounds are inclusive: from 0 to 7 gives 8 columns.
		Object[][] newArray = new Object[matrix.length][to - from + 1];
		for(int i = 0; i < matrix.length; i++){
			for(int j = from; j <= to; j++){
				newArray[i][j - from] = matrix[i][j];
			}
		}
		
		return newArray;
	}
	
	public RealMatrix getCountData(){
		return model.getCountData();
	}
	
	public RealVector getLibSize(){
		return this.samples.getLibSize();
	}
	
	public RealVector getNormFactors(){
		return this.samples.getNormFactors();
	}
	
	public void setNormFactors(RealVector factors){
		this.samples.setNormFactor(factors);
	}
	
	public String[] getGroupNames(){
		return model.getGroupNames();
	}
	
	public List<RealMatrix> splitIntoGroups(String[] levels) throws Exception{
		return model.splitIntoGroup(levels);
	}
	
	public List<RealMatrix> splitIntoGroupFromPseudoCount(String[] levels) throws Exception{
		List<RealMatrix> list = new ArrayList<RealMatrix>();
						
		for(int i = 0; i < levels.length; i++){
			// Column count comes from the model's replicate count for the level; pseudoCount must
			// already be set, or this throws a NullPointerException.
			RealMatrix matrix = MatrixUtils.createRealMatrix(
					pseudoCount.getRowDimension(), model.getReplicateSizeAtGroup(levels[i]));
			
			int columnIndex = 0;
			// Columns are matched by group name and copied in their original order, so this method
			// does not need a group's samples to be contiguous, unlike the boundary-based getters.
			for(int j = 0; j < pseudoCount.getColumnDimension(); j++){
				if(levels[i].equals(model.getGroupNames()[j])) 
					matrix.setColumnVector(columnIndex++, pseudoCount.getColumnVector(j));
			}
			list.add(matrix);
		}
		
		return list;
	}
	
	public RealVector getLibSize(String groupName) throws Exception{
		Integer[] boundary = model.getBoundaryGroup(groupName);
		// boundary holds the inclusive first and last column of the group; {4, 6} yields a
		// sub-vector of 3 library sizes, which assumes the group's columns are adjacent.
		return this.samples.getLibSize().getSubVector(boundary[0], boundary[1] - boundary[0] + 1);
	}
	
	public RealVector getNormalizedLibSize(String groupName) throws Exception{
		Integer[] boundary = model.getBoundaryGroup(groupName);
		RealVector groupVector = this.getLibSize(groupName);
		// Same slice of the normalization factors, so entries pair with groupVector sample by
		// sample.
		RealVector normFactorVec = this.samples.getNormFactors().getSubVector(boundary[0], boundary[1] - boundary[0] + 1);
		
		//groupVector의 element와 normVector의 성분간 곱
		return BasicFunctions.multiplicityBetweenVectors(groupVector, normFactorVec);
	}
	
	public RealMatrix getCountData(String groupName) throws Exception{
		return model.getCountData(groupName);
	}
	
	public Integer[] getBoundaryGroup(String groupName) throws Exception{
		return model.getBoundaryGroup(groupName);
	}
	
	public void setCommonDispersion(Double commonDispersion) throws Exception{
		this.commonDispersion = commonDispersion;
	}
	
	public Double getCommonDispersion() throws Exception{
		return this.commonDispersion;
	}
	
	public void setTrendedDispersion(RealVector trendedDispersion) throws Exception{
		this.trendedDispersion = trendedDispersion;
	}
	
	public RealVector getTrendedDispersion(){
		return this.trendedDispersion;
	}
	
	public void setTagwiseDispersion(RealVector tagwiseDispersion){
		this.tagwiseDispersion = tagwiseDispersion;
	}
	
	public RealVector getTagwiseDispersion(){
		return this.tagwiseDispersion;
	}
	
	public Object[][] getPseudoCountData(Integer[] tagsUsed) throws Exception{
		return model.getPseudoCountData(tagsUsed);
	}
	
	public RealMatrix getPseudoCount(){
		return this.pseudoCount;
	}
	
	public void setPseudoCount(RealMatrix pseudoCounts){
		this.pseudoCount = pseudoCounts;
	}
	
	public void setPseudoLibSize(Double libSize){
		this.pseudoLibSize = libSize;
	}
	
	public void setAveLogCPM(RealVector aveLogCPM){
		this.aveLogCPM = aveLogCPM;
	}
	
	public RealVector getAveLogCPM(){
		return this.aveLogCPM;
	}
	
	public void setPriorN(double n){
		this.priorN = n;
	}
	
	/**
	 * priorN is a Double that stays null until setPriorN is called; unboxing it here throws a
	 * NullPointerException before then.
	 */
	public double getPriorN(){
		return this.priorN;
	}
	
	/**
	 * Returns {vector, label}, preferring tagwise over trended over common; a common value is
	 * wrapped in a one-element vector, and with nothing set a single NaN is returned labelled
	 * "none".
	 */
	public Object[] getDispersion() throws Exception{
		Object[] dispersion = new Object[2];
		if (this.tagwiseDispersion != null) {
			dispersion[0] = this.tagwiseDispersion;
			dispersion[1] = "tagwise";
		}
		else if (this.trendedDispersion != null) {
			dispersion[0] = this.trendedDispersion;
			dispersion[1] = "trended";
		}
		else if (this.commonDispersion != null) {
			dispersion[0] = MatrixUtils.createRealVector(new double[]{this.commonDispersion});
			dispersion[1] = "common";
		}
		else {
			dispersion[0] = MatrixUtils.createRealVector(new double[]{Double.NaN});
			dispersion[1] = "none";
		}
		
		return dispersion;
	}
	
	public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException, Exception {
		
		DataFrame frame = DataFrame.getInstance();
		
		Object[][] matrix = frame.readFile("/Users/user/Downloads/pnas_expression.txt", "\t", true, 0).getData();
		// Keeps the name column 0 and the count columns 1 to 7, one per treatment label below.
		Object[][] newMatrix = getSub2DimensionalArray(matrix, 0, 7);
		// One label per count column kept above: four N samples followed by three T samples.
		String[] treatment = {"N", "N", "N", "N", "T", "T", "T"};
		
		CountDataModel model = new CountDataModel(newMatrix, treatment, 0, 0);
		DGEList dge = new DGEList(model);
		
		/**
		 * 1. Calculate Normalization Factor
		 */
		dge = EdgeR.calcNormFactors(dge, "TMM");
		
		/**
		 * 2. Estimate common dispersion value between samples (not considering groups)
		 */
		dge = EdgeR.estimateCommonDisp(dge);
		
		/**
		 * 3. Estimate tagwise dispersion value between samples considering groups
		 */
		dge = EdgeR.estimateTagwiseDisp(dge, null, null, null, null, null, null, null);
		
		
		/**
		 * 4. exact test
		 */
		Map<String, RealVector> deMir = ExactTest.exactTest(dge);
		// The exact test result is a map keyed by column name; the three vectors share row
		// positions with the filtered model.
		RealVector pvalueVec = deMir.get("PValue");
		RealVector aveLogCpmVec = deMir.get("logCPM");
		RealVector logFCVec = deMir.get("logFC");
		
		// BH adjustment over all p-values, read below at the same row positions as the other
		// vectors.
		RealVector adjustP = TopTags.adjustPValue(pvalueVec, "BH");
		
		RealVector alfc = BasicFunctions.abs(logFCVec);
		// o holds row indices ordered by p-value, with the negated absolute logFC passed as the
		// second ordering key.
		RealVector o = BasicFunctions.order(pvalueVec, alfc.mapMultiply(-1), false);
		
		// Prints the first ten ranked rows, so at least ten rows must survive filtering.
		for(int i = 0; i < 10; i++){
			double pval = pvalueVec.getEntry((int)o.getEntry(i));
			double logCPM = aveLogCpmVec.getEntry((int)o.getEntry(i));
			double logFC = logFCVec.getEntry((int)o.getEntry(i));
			double adjP = adjustP.getEntry((int)o.getEntry(i));
			String gene = dge.getRowNames()[(int)o.getEntry(i)];
			System.out.println(i + " =====> " + gene + " " + logFC + " " + logCPM + " " + pval + " " + adjP);
		}
	}
}

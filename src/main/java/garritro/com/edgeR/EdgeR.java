package garritro.com.edgeR;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import garritro.com.edgeR.apply.CumSum;
import garritro.com.edgeR.apply.Median;
import garritro.com.edgeR.apply.Quantile;
import garritro.com.edgeR.apply.WeighedFactor;
import garritro.com.edgeR.model.CountDataModel;
import garritro.com.edgeR.object.Pair;
import garritro.com.edgeR.optimize.CommonCondLogLikDerDelta;
import garritro.com.edgeR.optimize.Function;
import garritro.com.edgeR.optimize.Interpolator;
import garritro.com.edgeR.optimize.Optimizer;
import garritro.com.util.Utilities;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.log4j.Logger;

public class EdgeR {
	
	public final static Logger logger = Logger.getLogger(EdgeR.class);
	
	/**
	 * These are the accepted option values. The methods compare against them with exact string
	 * equality.
	 */
	public static String _TMM_ = "TMM"; 
	public static String _RLE_ = "RLE"; 
	public static String _UPPERQUARTILE_ = "upperquartile"; 
	public static String _NONE_ = "none";
	public static String _MOVINGAVE_ = "movingave";
	public static String _LOESS_ = "loess";
	public static String _TRICUBE_ = "tricube";
	public static String _GRID_ = "grid";
	public static String _OPTIMIZE_ = "optimize";

	public static String[] normalizeMethods = { _TMM_, _RLE_, _UPPERQUARTILE_, _NONE_ };
	public static String[] trends = { _NONE_,  _LOESS_, _MOVINGAVE_, _TRICUBE_ };
	public static String[] methods = { _GRID_, _OPTIMIZE_ };
	

	/*
	 * The small value of 10^-10 chosen for to avoid log(0). Any value smaller than
	 * this is assumed to be zero.
	 */
	public static double low_value = Math.pow(10, -10);
	
	/**
	 * Computes reads per kilobase of transcript per million mapped reads (RPKM).
	 * 
	 * @param (matrix) y : Count Data Matrix
	 * @param (vector) lib.size : library size. A numeric vector of library sizes
	 *        (i.e., total number of reads) for each sample. If null, the column
	 *        sums of the count matrix are used.
	 * @param (vector) gene.length : the vector of length for each genome feature
	 *        in base pairs.
	 * @param (logical) log : logical value indicating where log2.values or raw
	 *        values should be returned.
	 * @param (double) prior.count - average count to be added to each observation
	 *        to avoid taking log of zero. Only set to zero if y has already been
	 *        offset.
	 * @return matrix of RPKM values
	 * @throws Exception occurs when computing
	 */
	public static double[][] rpkm(RealMatrix matrix, double[] lib_size_vector, double[] gene_length, Boolean log, Double prior_count) throws Exception
	{
		if(prior_count == null) prior_count = 0.25;
		if(log == null) log = false;
		// cpm overwrites matrix, so the caller's count matrix is changed as well.
		RealMatrix y = MatrixUtils.createRealMatrix(cpm(matrix, lib_size_vector, log, prior_count));
		
		// Lengths go from base pairs to kilobases. For example, a 2500 bp feature gives 2.5.
		RealVector gene_length_kb = MatrixUtils.createRealVector(gene_length).mapDivide(1000);
		
		if(log){
			double[][] mat = BasicFunctions.subtractBetweenMatrix(y, MatrixUtils.createRealVector(BasicFunctions.log2(gene_length_kb.toArray()))).getData();
			return mat;
		}else{
			double[][] mat = BasicFunctions.divideBetweenMatrixes(y, gene_length_kb).getData();
			return mat;
		}
		
	}

	/**
	 * Computes counts per million (CPM).
	 * 
	 * @param (matrix) y : Count Data Matrix
	 * @param (vector) lib.size : library size. A numeric vector of library sizes
	 *        (i.e., total number of reads) for each sample. If null, the column
	 *        sums of the count matrix are used.
	 * @param (logical)
	 *        log : logical value indicating where log2.values or raw
	 *        values should be returned.
	 * @param (double)
	 *        prior.count - average count to be added to each observation to avoid
	 *        taking log of zero. Only set to zero if y has already been offset.
	 * @return matrix of CPM values
	 * @throws Exception occurs when computing
	 */
	public static double[][] cpm(RealMatrix matrix, double[] lib_size_vector, Boolean log, Double prior_count) throws Exception {

		if(log == null) log = false;
		if(prior_count == null) prior_count = 0.25;
		
		
		if (lib_size_vector == null)  lib_size_vector = BasicFunctions.colSums(matrix).toArray();
		else lib_size_vector = lib_size_vector.clone();
		
		//scaling the prior count
		double[] priorCountScaled = new double[lib_size_vector.length];
		double meanLibSize = StatUtils.mean(lib_size_vector);
		if (log) {
			for (int i = 0; i < lib_size_vector.length; i++) {
				priorCountScaled[i] = lib_size_vector[i] * prior_count / meanLibSize;
				lib_size_vector[i] += 2 * priorCountScaled[i];
			}
		}
		// converting to counts per million
		for (int i = 0; i < lib_size_vector.length; i++) {
			// This gives library sizes in millions. For example, 2e7 reads become 20, so a count
			// of 50 gives 2.5 CPM.
			lib_size_vector[i] = 1e-6 * lib_size_vector[i];
		}

		// dividing the counts by the library sizes in millions
		for (int col = 0; col < matrix.getColumnDimension(); col++) {
			for (int row = 0; row < matrix.getRowDimension(); row++) {
				if (log) {
					matrix.setEntry(row, col, Utilities.log2((matrix.getEntry(row, col) + priorCountScaled[col]) / lib_size_vector[col]));
				} else {
					matrix.setEntry(row, col, matrix.getEntry(row, col) / lib_size_vector[col]);
				}
			}
		}
		
		return matrix.getData();
	}

	/**
	 * 
	 * @param dge
	 *            DGEList whose count matrix has samples in columns and genes in
	 *            rows
	 * @param method
	 *            normalization method: "TMM", "RLE", "upperquartile" or "none"
	 * @param refColumn
	 *            column to use as reference
	 * @param (double)
	 *        logratioTrim : amount of trim to use on log-ratios
	 * @param (double)
	 *        sumTrim : amount of trim to use on the combined absolute levels
	 *        (counts-per-million)
	 * @param (logical)
	 *        doWeighting : whether to compute (asymptotic binomial precision)
	 *        weights
	 * @param (<code>double</code>) Aoutliercutoff :cutoff on A values to be placed in the
	 * trim. A-values smaller than this have zero weight in the trimmed mean. A:
	 * -1e10
	 * @param p
	 *            percentage : percentage to be used for upper-quartile
	 *            normalization method.
	 * @return the input DGEList object with the calculated normalization factors
     * @throws Exception occurs when computing
	 */
	public static DGEList calcNormFactors(DGEList dge, String method, Integer refColumn, Double logRatioTrim, Double sumTrim, Boolean doWeighting, Double aCutOff, Double p) throws Exception {

		// Zero-count rows are dropped for computing factors only. The stored count data is not
		// changed.
		RealMatrix matrix = dge.getCountData();
		RealVector libSize = dge.getLibSize();
				
		// Discard genes with zero counts for all samples
		if (matrix.getRowDimension() == 0 || matrix.getColumnDimension() == 1) method = _NONE_;
		matrix = BasicFunctions.removeAllZeroRow(matrix);
		RealVector f = new ArrayRealVector(matrix.getColumnDimension());
		if (method.equals(_TMM_)) {

			logger.debug("Before quantile");
			RealVector f75 = calcFactorQuantile(matrix,
					libSize, 0.75);
			// The default reference is the library whose upper-quartile factor is nearest the mean
			// of those factors.
			if (refColumn == null)
				refColumn = BasicFunctions
						.abs(f75.copy().mapSubtract(
								StatUtils.mean(f75.toArray()))).getMinIndex();
			f = BasicFunctions.apply(matrix, new WeighedFactor(
					matrix.getColumnVector(refColumn), logRatioTrim, sumTrim,
					doWeighting, aCutOff));

			logger.debug("After aplly weightedFactor");
		} else if (method.equals(_RLE_))
			f = BasicFunctions.divideBetweenVectors(calcFactorRLE(matrix), libSize);
		else if (!method.equals(_UPPERQUARTILE_))
			for (int i = 0; i < matrix.getColumnDimension(); i++)
				f.setEntry(i, 1);
		else
			f = calcFactorQuantile(matrix, libSize, 0.75);

		// factors are normalized to have product of 1
		// this is done in the logarithmic scale

		double[] logArr = BasicFunctions.log(f).toArray();
		double mean = StatUtils.mean(logArr);
		// Dividing by the geometric mean makes the factors multiply to 1. For example, 1 and 4
		// become 0.5 and 2.
		double expVal = Math.exp(mean);

		for (int i = 0; i < f.getDimension(); i++) {
			f.setEntry(i, f.getEntry(i) / expVal);
		}

		dge.setNormFactors(f);
		return dge;
	}

	public static DGEList calcNormFactors(DGEList dge, String method) throws Exception {
		// Default parameters
		Integer refColumn = null;
		double logRatioTrim = 0.3;
		double sumTrim = 0.05;
		boolean doWeighting = true;
		double aCutOff = -1e10;
		double p = 0.75;

		return calcNormFactors(dge, method, refColumn, logRatioTrim, sumTrim,
				doWeighting, aCutOff, p);

	}

	public static RealVector calcFactorRLE(RealMatrix data) throws Exception {

		// gm : geometric mean of each row
		RealVector gm = BasicFunctions.exp(BasicFunctions.rowMeans(BasicFunctions.log(data)));

		return BasicFunctions.apply(data, new Median(gm));

	}

	public static RealVector calcFactorQuantile(RealMatrix data, RealVector lib_size, double p) throws Exception {

		RealMatrix newMat = MatrixUtils.createRealMatrix(data.getRowDimension(), data.getColumnDimension());

		for (int j = 0; j < data.getColumnDimension(); j++) {

			// Entry j of lib_size must belong to column j. A library size of zero turns that
			// column into infinities or NaN.
			RealVector newVector = data.getColumnVector(j).mapDivide(lib_size.getEntry(j));

			newMat.setColumnVector(j, newVector);

		}

		RealVector f = BasicFunctions.apply(newMat, new Quantile(p));

		return f;
	}

	
	
	/**
	 * One-group negative binomial GLM with log link, fitted by Fisher scoring. It returns {beta as
	 * Double, converged as Boolean}. The score is sum (y - mu)/(1 + mu*disp) and the information
	 * is sum mu/(1 + mu*disp). When every count is at or below 1e-10, it returns {-Infinity, true}
	 * without iterating.
	 */
	public static Object[] glm_one_group(int nlibs, int maxit, double tolerance, double[] offset, double[] y, double disp) throws Exception
	{
	
		// collecting normalised counts
		boolean nonzero = false;
		double cur_beta = 0;
		for(int j = 0; j < nlibs; j++){
	
			double cur_val = y[j];
			if(cur_val > low_value){
				cur_beta += cur_val/Math.exp(offset[j]);
				nonzero = true;
			}
		}
		if (!nonzero) return new Object[]{ Double.NEGATIVE_INFINITY, true }; 
		
		// using Fisher scoring to determine the GLM coefficient
		boolean has_converged = false;
		// The starting value is the log of the mean offset-adjusted count over all nlibs
		// libraries, zeros included. For example, counts 10 and 30 with offsets log(1e6) give
		// log(2e-5).
		cur_beta = Math.log(cur_beta/nlibs);
		for (int i = 0; i < maxit; i++) {
			// calculating log-likelihood derivative and information at
			// current beta
			double dl = 0;
			double info = 0;
			for (int j = 0; j < nlibs; j++) {
	
				double cur_val = y[j];
				double mu = Math.exp(cur_beta+offset[j]);
				double denominator = (1+mu*disp);
				dl += (cur_val-mu)/denominator;
				info += mu/denominator;
				
			}
			// updating and checking for convergence
			double step = dl/info;
			cur_beta += step;
			// Convergence is tested on the step size, after the step has already been applied. If
			// maxit runs out, the last beta is returned with converged = false.
			if ( Math.abs(step) < tolerance) {
				has_converged = true;
				break;
			}
		}
		
		return new Object[]{ cur_beta, has_converged };
	}

	
	/**
	 * Each tag must be a column of y and of offset; callers transpose before calling. The
	 * dimension checks compare only element counts, so a matrix with swapped shape is not rejected
	 * here.
	 */
	public static Object[][] R_one_group(int ntags, int nlibs, RealMatrix y, RealVector disp, RealMatrix offset, int max_iterations, double tolerance) throws Exception
	{
		//Input arguments matrix
		if (ntags*nlibs != y.getColumnDimension()*y.getRowDimension()) {
			throw new RuntimeException("dimensions of the count table are not as specified");
		}
		int maxit = max_iterations;
		double tol = tolerance;

		if (disp.getDimension() != ntags) {
			throw new RuntimeException("length of dispersion vector must be 1 or equal to the number of tags");
		}
		if(offset.getColumnDimension()*offset.getRowDimension() != ntags*nlibs) {
			throw new RuntimeException("dimensions of offset matrix must match that of the count matrix");
		}

		 // beta output
		Object[][] output = new Object[2][]; 
		output[0] = new Double[ntags];
		output[1] = new Boolean[ntags];
		
		double[] bptr = new double[ntags];
		boolean[] cptr = new boolean[ntags];
		
		try{
			// passing off the work to one group GLM function				
			for(int tag = 0; tag < ntags; tag++){
				Object[] out = glm_one_group(nlibs, maxit, tol, offset.getColumn(tag), y.getColumn(tag), disp.getEntry(tag));
				bptr[tag] = Double.valueOf(out[0].toString());
				cptr[tag] = Boolean.valueOf(out[1].toString());
				
				output[0][tag] = bptr[tag];
				output[1][tag] = cptr[tag];
			}
			
			return output;
			
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * y has tags in rows and libraries in columns, and must hold no negative entry. It returns one
	 * log abundance per row on the natural-log scale, relative to exp(offset). Defaults are maxit
	 * 50, tol 1e-10 and dispersion 0.
	 */
	public static RealVector mglmOneGroup(RealMatrix y, Double[] dispersionVal, Double[] offsetVal, Integer maxit, Double tol) throws Exception
	{

		//Input Arguments matrix
		double[][] ymat = y.getData();
		for(int row = 0; row < ymat.length; row++ ){
			for (int col = 0; col < ymat[0].length; col++ ){
				if(y.getEntry(row, col) < 0) throw new RuntimeException("y must be non-negative");
			}			
		}        
		if(maxit == null) maxit = 50;
		if(offsetVal == null) offsetVal = new Double[]{0.0};
		if(tol == null) tol = 1e-10;
		if(dispersionVal == null) {
			dispersionVal = new Double[1];
			dispersionVal[0] = new Double(0);
		}

		RealVector N = MatrixUtils.createRealVector(ArrayUtils.toPrimitive(offsetVal));
		N = BasicFunctions.exp(BasicFunctions.log(N));

		if(BasicFunctions.all(dispersionVal,  0.0)){
			double m = StatUtils.mean(N.toArray());
			y.scalarMultiply(1.0/m); 
		}

		if(BasicFunctions.hasNegativeValue(dispersionVal)) throw new RuntimeException("dispersion must be non-negative");
		// fitting GLM to each row of count data
		int ntags = y.getRowDimension();
		int nlib = y.getColumnDimension();
		RealMatrix offset = BasicFunctions.expandAsMatrix(offsetVal, y.getRowDimension(), y.getColumnDimension());

		RealVector dispersion;
		// A single dispersion value is repeated for every row. Otherwise there must be one value
		// per row, which R_one_group checks.
		if(dispersionVal.length == 1){
			dispersion = BasicFunctions.rep(dispersionVal[0], ntags);
		}else{
			dispersion = MatrixUtils.createRealVector(ArrayUtils.toPrimitive(dispersionVal));
		}
		
		// The transposes turn each tag into a column, as R_one_group expects.
		Object[][] output = R_one_group(ntags, nlib, y.transpose(), dispersion, offset.transpose(), maxit, tol);
		
		return MatrixUtils.createRealVector(Utilities.toConvertFromObjectToPrimitiveArray(output[0]));
	}
	
	/**
	 * Maps one value from a negative binomial with mean iv and variance vi to one with mean ov and
	 * variance vo. It does this once through normal quantiles and once through gamma quantiles,
	 * and returns the average of the two. ri and ro are the factors 1 + dispersion * mean, so vi =
	 * iv * ri. For example, mean 10 and dispersion 0.1 give r = 2 and variance 20.
	 */
	private static double doQ2qBinom(double x, double iv, double ov, double vi, double ri, double vo, double ro, boolean lowerTail, boolean logP) throws Exception
	{

		double p11 = BasicFunctions.pnorm(x, iv, Math.sqrt(vi), lowerTail, logP);
		// The gamma is built from the mean and r. With iv/ri and ri taken as shape and scale, it
		// has mean iv and variance iv * ri = vi, the same moments as the normal above.
		double p12 = BasicFunctions.pgamma(x, iv/ri, ri, lowerTail, logP);
		
		double q11 = BasicFunctions.qnorm(p11, ov, Math.sqrt(vo), lowerTail, logP);		
		double q12 = BasicFunctions.qgamma(p12, ov/ro, ro, lowerTail, logP);
		
		double val = (q11+q12)/2.0;
		// A NaN here is only logged. It is still written into the result matrix.
		if(Double.isNaN(val)) logger.debug("Null happend!! ");
		
		return val;
		
	}
	
	public static RealMatrix q2qnbinom(RealMatrix x, RealMatrix inputMean, RealMatrix outputMean, RealVector dispersion) throws Exception
	{
	
		// Checking input arguments
		double[][] ymat = x.getData();
		for(int row = 0; row < ymat.length; row++ ){
			for (int col = 0; col < ymat[0].length; col++ ){
				if(x.getEntry(row, col) < 0) throw new RuntimeException("x must be non-negative");
			}			
		}        
		
		for(int row = 0; row < inputMean.getRowDimension(); row++ ){
			for(int col = 0; col < inputMean.getColumnDimension(); col++ ){
				if(inputMean.getEntry(row, col) < 0) throw new RuntimeException("input.mean must be non-negative");
			}			
		}        		
		
		for(int row = 0; row < outputMean.getRowDimension(); row++ ){
			for(int col = 0; col < outputMean.getColumnDimension(); col++ ){
				if(outputMean.getEntry(row, col) < 0) throw new RuntimeException("output.mean must be non-negative");
			}			
		}        		

		for(int idx = 0; idx < dispersion.getDimension(); idx++){
			if(dispersion.getEntry(idx) < 0) throw new RuntimeException("dispersion must be non-negative");
		}
		
		// Modifying very small means to avoid problems.
		double eps = 1e-14;
		logger.debug("Before make input & output matrix");
		for(int idx = 0 ; idx < inputMean.getRowDimension() ; idx++){
			for(int jdx = 0 ; jdx < inputMean.getColumnDimension() ; jdx++){
				  // Means below 1e-14 on either side would break the gamma shape and the quantile
				  // mapping. Both matrices get 0.25 added at the same cell. These are the caller's
				  // matrices, so the change is visible to the caller.
				  if(inputMean.getEntry(idx, jdx) < eps || outputMean.getEntry(idx, jdx) < eps){
					  inputMean.setEntry(idx, jdx, inputMean.getEntry(idx, jdx) + 0.25);
					  outputMean.setEntry(idx, jdx, outputMean.getEntry(idx, jdx) + 0.25);
				 }
			}
		}
		logger.debug("Before operating matrix");
		// Generating variances for the two negative binomial distributions.

		RealMatrix ri = BasicFunctions.multiplicityVectorToMatrixByAvailableRow(dispersion, inputMean).scalarAdd(1.0);
		RealMatrix vi = BasicFunctions.multiplicityMatrixToMatrixByAvailableRow(inputMean, ri);
		
		RealMatrix ro = BasicFunctions.multiplicityVectorToMatrixByAvailableRow(dispersion, outputMean).scalarAdd(1.0);
		RealMatrix vo = BasicFunctions.multiplicityMatrixToMatrixByAvailableRow(outputMean, ro);

		// Conducting Q2Q transformation.
		logger.debug("Before copy matrix");
		RealMatrix result = x.copy();
		for(int row = 0; row < x.getRowDimension() ; row++){
			for(int col = 0; col < x.getColumnDimension() ; col++){
				
				double xVal = x.getEntry(row, col);
				double iVal = inputMean.getEntry(row, col);
				double oVal = outputMean.getEntry(row, col);
				
				double vVal = vi.getEntry(row, col);
				double rVal = ri.getEntry(row, col);
				
				double voVal = vo.getEntry(row, col);
				double roVal = ro.getEntry(row, col);
				
				double val = 0;
				// The tail is picked by which side of the input mean x lies on, and probabilities
				// stay on the log scale. This keeps precision for counts far from the mean, where
				// a plain probability would round to 0 or 1.
				if(x.getEntry(row, col) >= inputMean.getEntry(row, col))
				{
					val = doQ2qBinom(xVal, iVal, oVal, vVal, rVal, voVal, roVal, false, true);
				}else{
					val = doQ2qBinom(xVal, iVal, oVal, vVal, rVal, voVal, roVal, true, true);
				}
				result.setEntry(row, col, val);
			}
		}

		return result;
	
	}

	public static RealVector aveLogCPM(DGEList object, Boolean normalizedLibSize, Double priorCount, Double dispersion) throws Exception
	{
		if(normalizedLibSize == null) normalizedLibSize = true;
		if(priorCount == null) priorCount = 2.0;
		if(dispersion == null) dispersion = 0.05;

		RealVector libSize = object.getLibSize();
		
		if(normalizedLibSize) libSize = BasicFunctions.multiplicityBetweenVectors(object.getLibSize(), object.getNormFactors());
		// A copy is passed because the overload below adds the prior count into the matrix it
		// receives.
		return aveLogCPM(object.getCountData().copy(), libSize, priorCount, dispersion);
	}
		
	
		
	/**
	 * Adds a prior count, scaled by each library's size relative to the mean size, to every cell
	 * of y. It then fits a one-group GLM per row. Here y is changed in place.
	 */
	public static RealVector aveLogCPM(RealMatrix y, RealVector libSize, Double priorCount, Double dispersion) throws Exception
	{

		if(libSize == null) libSize = BasicFunctions.colSums(y);
		
		double mean = StatUtils.mean(libSize.toArray()); 
		// Example: library sizes 1e6 and 3e6 (mean 2e6) with prior 2 give scaled priors 1 and 3,
		// and offsets log(1e6 + 2) and log(3e6 + 6).
		RealVector priorCountScaled = libSize.mapDivide(mean).mapMultiply(priorCount);
		RealVector offset = BasicFunctions.log(BasicFunctions.sumBetweenVectors(libSize, priorCountScaled.mapMultiply(2)));
		
		
		for(int col = 0 ; col < y.getColumnDimension() ; col++){
			for(int row = 0 ; row < y.getRowDimension() ; row++){
				y.setEntry(row, col, y.getEntry(row, col) + priorCountScaled.getEntry(col));
			}
		}

		RealVector abundance = mglmOneGroup(y, new Double[]{dispersion}, ArrayUtils.toObject(offset.toArray()), null, null);
		// Adding log(1e6) converts the per-read abundance to a per-million one, and dividing by
		// log 2 converts it to log2.
		return abundance.mapAdd(Math.log(1e6)).mapDivide(Math.log(2.0));
	}

	/**
	 * Gives count matrix with smaller and more equal library sizes, computed as
	 * conditional expectations given the original counts
	 *
	 * @param (DGEList) dge : DGEList instance
	 * @param (vector) dispersion - numeric vector of dispersions from which the
	 *        left- and right-tail were calculated
	 * @param (double) common.lib.size. - If NULL, will be set to the geometric mean
	 *        library size
	 * @return pair of the equalized count matrix and the common library size
	 * @throws Exception occurs when computing
	 */
	public static Pair equalizeLibSizes(DGEList dge, Double[] dispersion, Double commonLibSize) throws Exception {

		int ntags = dge.getCountData().getRowDimension();
		int nlibs = dge.getCountData().getColumnDimension();
		logger.debug("Before lib.size");
		// Effective library sizes are raw sizes times normalization factors. The default common
		// size is their geometric mean. For example, 1e6 and 4e6 give 2e6.
		RealVector libSizeVec = BasicFunctions.multiplicityBetweenVectors(dge.getLibSize(), dge.getNormFactors());

		String[] levsGroup = BasicFunctions.levels(dge.getGroupNames());
		if (commonLibSize == null)
			commonLibSize = Math.exp(StatUtils.mean(BasicFunctions.log(libSizeVec).toArray()));

		if (dispersion.length == 1)
			dispersion = ArrayUtils.toObject(BasicFunctions.rep(dispersion[0], ntags).toArray());
		logger.debug("Before create empty input.mean and output.mean matrix");
		RealMatrix inputMean = BasicFunctions.matrix(0.0, ntags, nlibs);
		RealMatrix outputMean = BasicFunctions.matrix(0.0, ntags, nlibs);

		for (int i = 0; i < levsGroup.length; i++) {
			logger.debug("Before get sub group and sub group size");
			RealMatrix subGroupMatrix = dge.getCountData(levsGroup[i]);
			RealVector subGroupLibSize = dge.getNormalizedLibSize(levsGroup[i]);

			Double[] offset = ArrayUtils.toObject(BasicFunctions.log(subGroupLibSize).toArray());
			logger.debug("Before lglmOneGroup");

			RealVector beta = mglmOneGroup(subGroupMatrix, dispersion, offset, null, null);
			RealVector lambda = BasicFunctions.exp(beta);
			logger.debug("Before make input.mean and output.mean matrix");
			Integer[] boundary = dge.getBoundaryGroup(levsGroup[i]);
			for (int j = boundary[0]; j <= boundary[1]; j++) {
				// iteration over colums
				for (int rowIndex = 0; rowIndex < inputMean.getRowDimension(); rowIndex++) {

					// The input mean keeps the library's own effective size. The output mean swaps
					// in the common size, so q2qnbinom rescales every count to the same depth.
					double value1 = lambda.getEntry(rowIndex) * libSizeVec.getEntry(j);
					double value2 = lambda.getEntry(rowIndex) * commonLibSize;

					inputMean.setEntry(rowIndex, j, value1);
					outputMean.setEntry(rowIndex, j, value2);
				}
			}

		}
		logger.debug("Before q2qnbinom");
		RealMatrix pseudo = q2qnbinom(dge.getCountData(), inputMean, outputMean,
				MatrixUtils.createRealVector(ArrayUtils.toPrimitive(dispersion)));

		logger.debug("Before filtering pseudo");
		
		// The quantile mapping can return negative values. These are clamped to zero so the pseudo
		// counts stay valid counts.
		for (int i = 0; i < pseudo.getRowDimension(); i++)
			for (int j = 0; j < pseudo.getColumnDimension(); j++)
				if (pseudo.getEntry(i, j) < 0)
					pseudo.setEntry(i, j, 0);
		
		Pair pair = new Pair(pseudo, commonLibSize);
		
		return pair;
	}

	public static DGEList estimateCommonDisp(DGEList dge) throws Exception {

		Double tol = null;
		Long rowSumFilter = null;
		
		return EdgeR.estimateCommonDisp(dge, tol, rowSumFilter);
	}
		
	/*
	 * Estimates a common negative binomial dispersion parameter by maximizing the
	 * conditional log-likelihood of the equalized pseudo-counts.
	 * 
	 * @param (DGEList) dge : DGEList object. Must contain a count matrix.
	 * 
	 * @param (double) tol : the desired accuracy
	 * 
	 * @param (integer) rowSumFilter - filter count RowSums < rowSumFilter
	 * 
	 * @return the DGEList object with the common dispersion, pseudo counts, pseudo
	 * library size and average log CPM set
	 * @throws Exception occurs when computing
	 */
	public static DGEList estimateCommonDisp(DGEList dge, Double tol, Long rowSumFilter) throws Exception {

		if (tol == null)				tol = 1e-6;
		if (rowSumFilter == null)		rowSumFilter = 5L;

		
		logger.debug("Before Grouping");
		
		String[] levsGroup = BasicFunctions.levels(dge.getGroupNames());
		
		if (BasicFunctions.all(levsGroup, dge.getGroupNames(), 1)) {
			System.err.println("There is no replication, so dispersion cannot be estimated.  Setting common dispersion to 0.");
			dge.setCommonDispersion(0.0);
			return dge;
		}

		logger.debug("Before usedTags");
		// Filtering genes with rowSumFilter
		RealMatrix mat = dge.getCountData();
		Integer[] tagsUsed = BasicFunctions.getTrueIndices( BasicFunctions.getCountCondition(BasicFunctions.rowSums(mat), rowSumFilter));

		logger.debug("Before get pseudoProfile");
		
		Object[][] pseudoProfile = dge.getPseudoCountData(tagsUsed);

		logger.debug("Before create countDataModel");
		CountDataModel pseudoCountDataModel = new CountDataModel(pseudoProfile, dge.getGroupNames(), 0, 0);

		logger.debug("Before create sub dgelist");
		DGEList pseudoObj = new DGEList(pseudoCountDataModel);

		double disp = 0.01;

		Pair out = null;

		// Two passes are made. The first equalizes with a starting dispersion of 0.01, and the
		// second equalizes again with the dispersion estimated from the first pass.
		for (int i = 0; i < 2; i++) {

			out = equalizeLibSizes(dge, new Double[] { disp }, null);

			RealMatrix pseudoObjCount = pseudoObj.getCountData();
			RealMatrix equalizedLibSizeCount = out.getPseudoCounts();
			
			// Row j of the pseudo object holds tag tagsUsed[j]. Only the tags that passed the
			// row-sum filter are refreshed from the equalized counts.
			for (int j = 0; j < tagsUsed.length; j++) {
				pseudoObjCount.setRowVector(j, equalizedLibSizeCount.getRowVector(tagsUsed[j]));
			}
			List<RealMatrix> y = pseudoObj.splitIntoGroups(levsGroup);

			// General function to optimise over the interval c(1e-4, 100/101)
			
			CommonCondLogLikDerDelta function = new CommonCondLogLikDerDelta(y);
			// Optimization is over delta = disp/(1 + disp). The bounds 1e-4 and 100/101 correspond
			// to dispersions of about 1e-4 and exactly 100.
			Double[] interval = { 0.0001, 0.9900990099009901 };
			Double lower = null;
			Double upper = null;
			Boolean maximum = true;
			Long  der = 0L;
			Map<String, Double> map = Optimizer.optimize(function, interval, lower, upper, maximum, tol, der, null);
			double delta = map.get("maximum");	
			// This converts delta back to a dispersion. For example, delta 0.2 gives 0.25.
			disp = delta / (1 - delta);
		}

		// The pseudo counts and pseudo library size come from the final pass. estimateTagwiseDisp
		// reads them later, so that method must run after this one.
		dge.setCommonDispersion(disp);
		dge.setPseudoCount(out.getPseudoCounts());
		dge.setPseudoLibSize(out.getCommonLibSize());
		
		RealVector aveLogCPM = EdgeR.aveLogCPM(dge, null, null, null);
		dge.setAveLogCPM(aveLogCPM);
		
		return dge;
	}
	
	/**
	 * Matching is exact and case-sensitive. Unknown names fall back to "none".
	 */
	public static String match(String method) throws Exception {
		for(int i = 0 ; i < EdgeR.normalizeMethods.length ; i++){
			if(method.equals(EdgeR.normalizeMethods[i])) return EdgeR.normalizeMethods[i];
		}
		
		return EdgeR._NONE_;
	}
	
	
	/**
	 * x must be in ascending order. The span is the number of neighbouring points, with any
	 * fraction dropped, and must lie between 1 and the number of points. Column i of the fit is
	 * the tricube-weighted mean of y, and the leverage is a point's own weight divided by the
	 * total weight.
	 */
	public static Object[] R_loess_by_col(RealVector x, RealMatrix y, Integer n_cols, Double s) throws Exception
	{
	// Curve fitting	      
	
		 int total = x.getDimension();
		 int span = s.intValue();
	      if(span > total) {
	      	throw new RuntimeException("number of smoothing points should less than the total number of points");
	      }
	      if(span <= 0) {
	      	throw new RuntimeException("number of smoothing points should be positive");
	      }
	        
	      int ncols = n_cols;
	       
	 	
		Object[] output = new Object[2];
		RealMatrix output1 = 	BasicFunctions.matrix(0.0, total, ncols);
		RealVector output2 =	MatrixUtils.createRealVector(new double[total]);
		logger.debug("==================Start : transpose" );
		RealMatrix f_ptr = output1.transpose();
		RealVector w_ptr = output2;
		RealMatrix y_ptr  = y.transpose();//copyOfRowMajorToColumnMajor
		logger.debug("==================End" );
		 
		// fit the curve
		try{
			double back_dist, front_dist;
			double max_dist, next_max, diff;
			double rel_dist, weight;
			double out_leverage;
	
			double cur_point;
			   
			double total_weight;
			int frame_end = span - 1;
		 	        
			for(int cur_p = 0; cur_p < total; cur_p++){   
				if(cur_p==0) logger.debug("===== START : whole LOOP ");
				// expanding frame         
				if( cur_p > frame_end) frame_end = cur_p;
					          
				cur_point = x.getEntry(cur_p);     
				back_dist = cur_point - x.getEntry(frame_end - span + 1);
				front_dist = x.getEntry(frame_end) - cur_point;
					          
				max_dist = back_dist > front_dist ? back_dist : front_dist;
	         
				if(cur_p==0) logger.debug("===== START : while frame_end ");
				// The window of span consecutive points slides forward. It moves only while doing
				// so does not raise the larger of the back and front distances by more than a
				// relative 1e-10, which keeps the current point as central as possible.
				while(frame_end < total - 1 && cur_p + span - 1 > frame_end)
				{  
					back_dist = cur_point - x.getEntry(frame_end - span + 2);
					front_dist = x.getEntry(frame_end + 1) - cur_point;
							          
					next_max = back_dist > front_dist ? back_dist : front_dist;
						    
					diff = (next_max - max_dist)/max_dist;
						          
					if(diff > low_value) break;
						          
					if(diff<0) max_dist = next_max;	           
					frame_end++;
				}
				if(cur_p==0) logger.debug("===== END : while frame_end ");
				total_weight = 0;
				      
				w_ptr.setEntry(cur_p, -1);
				out_leverage = w_ptr.getEntry(cur_p);
					          
				for(int i = 0; i < ncols; i++) f_ptr.setEntry(i, cur_p,0.0);
	
				if(cur_p==0)  	logger.debug("===== START : for m ");
				for (int m = frame_end; m >= 0; m--)
				{		  	
					// If all points in the window share one x, every weight becomes 1 and the fit
					// is a plain mean.
					rel_dist = max_dist > low_value ? Math.abs(x.getEntry(m) - cur_point)/max_dist : 0;	            	
					// Tricube weight: r = 0.5 gives 0.875^3, about 0.67. r = 1 gives 0, and r > 1
					// gives a negative value.
					weight = Math.pow(1 - Math.pow(rel_dist, 3), 3);
						            	
					// points outside the window get a negative weight and are skipped
					if(weight < 0) continue;
					total_weight += weight;
						      	 		           	
					for (int i = 0; i < ncols; i++){
						f_ptr.setEntry(i, cur_p, f_ptr.getEntry(i, cur_p) + weight  * y_ptr.getEntry(i, m));
						if( m == cur_p) out_leverage = weight;
					}	              	
				}
				if(cur_p==0)  	logger.debug("===== END : for m ");
				 // combine leverage results with fit matrix           
				out_leverage /= total_weight;
				w_ptr.setEntry(cur_p, out_leverage);
						          
				for(int i = 0;  i < ncols; i++) f_ptr.setEntry(i, cur_p, f_ptr.getEntry(i, cur_p) / total_weight);
						            	
				if(cur_p==0)  	logger.debug("===== END : whole LOOP ");
			}
		}catch(Exception e){
			logger.error(e);
		}
		output[0] = f_ptr.transpose();
		output[1] = output2;
		
		return output;
	}	

	public static Object[] R_loess_by_col(double[] x, double[][] y, Integer n_cols, Double s) throws Exception
	{
	// Curve fitting	      
	
		 int total = x.length;
		 int span = s.intValue();
	      if(span > total) {
	      	throw new RuntimeException("number of smoothing points should less than the total number of points");
	      }
	      if(span <= 0) {
	      	throw new RuntimeException("number of smoothing points should be positive");
	      }
	        
	      int ncols = n_cols;
	       
	 	
		Object[] output = new Object[2];
		double[][] output1 = 	new double[total][ncols];
		double[] output2 =	new double[total];
		logger.debug("==================Start : transpose" );
		double[] w_ptr = output2;
		logger.debug("==================End" );
		 
		// fit the curve
		try{
			double back_dist, front_dist;
			double max_dist, next_max, diff;
			double rel_dist, weight;
			double out_leverage;
	
			double cur_point;
			   
			double total_weight;
			int frame_end = span - 1;
		 	        
			for(int cur_p = 0; cur_p < total; cur_p++){   
				if(cur_p==0) logger.debug("===== START : whole LOOP ");
				// expanding frame         
				if( cur_p > frame_end) frame_end = cur_p;
					          
				cur_point = x[cur_p];     
				back_dist = cur_point - x[frame_end - span + 1];
				front_dist = x[frame_end] - cur_point;
					          
				max_dist = back_dist > front_dist ? back_dist : front_dist;
	         
				if(cur_p==0) logger.debug("===== START : while frame_end ");
				while(frame_end < total - 1 && cur_p + span - 1 > frame_end)
				{  
					back_dist = cur_point - x[frame_end - span + 2];
					front_dist = x[frame_end + 1] - cur_point;
							          
					next_max = back_dist > front_dist ? back_dist : front_dist;
						    
					diff = (next_max - max_dist)/max_dist;
						          
					if(diff > low_value) break;
						          
					if(diff<0) max_dist = next_max;	           
					frame_end++;
				}
				if(cur_p==0) logger.debug("===== END : while frame_end ");
				total_weight = 0;
				      
				w_ptr[cur_p] = -1;
				out_leverage = w_ptr[cur_p];
					          
				for(int i = 0; i < ncols; i++) output1[cur_p][i] = 0.0;
	
				if(cur_p==0)  	logger.debug("===== START : for m ");
				for (int m = frame_end; m >= 0; m--)
				{		  	
					rel_dist = max_dist > low_value ? Math.abs(x[m] - cur_point)/max_dist : 0;	            	
					weight = Math.pow(1 - Math.pow(rel_dist, 3), 3);
						            	
					// points outside the window get a negative weight and are skipped
					if(weight < 0) continue;
					total_weight += weight;
						      	 		           	
					for (int i = 0; i < ncols; i++){
						output1[cur_p][i] = output1[cur_p][i] + weight  * y[m][i];
						if( m == cur_p) out_leverage = weight;
					}	              	
				}
				if(cur_p==0)  	logger.debug("===== END : for m ");
				// combine leverage results with fit matrix           
				out_leverage /= total_weight;
				w_ptr[cur_p] = out_leverage;
						          
				for(int i = 0;  i < ncols; i++) output1[cur_p][i] = output1[cur_p][i] / total_weight;
						            	
				if(cur_p==0)  	logger.debug("===== END : whole LOOP ");
			}
		}catch(Exception e){
			logger.error(e);
		}
		output[0] = MatrixUtils.createRealMatrix(output1);
		output[1] = MatrixUtils.createRealVector(output2);
		
		return output;
	}	
	
	public static Map<String, Object> loessByCol(RealMatrix y, RealVector x, Double span) throws Exception
	{
		if(span == null) span = 0.5;
	    int ntags = y.getRowDimension();
	
	    if(x == null) x = BasicFunctions.seq(0.0, ntags, 1.0, null);
	
	    // Rows are sorted by x because the loess routine walks windows in ascending x.
	    RealVector xOrder = BasicFunctions.order(x);
	    y = BasicFunctions.reorderByRow(y, xOrder);
	    
	    x = BasicFunctions.reorder(x, xOrder);
	
	    // The span is turned into a point count. For example, span 0.5 with 21 tags gives 10. A
	    // count of one or fewer returns y unchanged, with all leverages set to 1.
	    double nspan = Math.min(Math.floor(span * ntags), ntags);
	
	    if(nspan <= 1){            	
	    	Map<String, Object> map = new LinkedHashMap<String, Object>();
	    	map.put("fitted.values", y);
	    	map.put("leverages", BasicFunctions.rep(1.0, ntags));
	    	
	        return map;
	    }
	    
	    Object[] fitted= R_loess_by_col(x.toArray(), y.getData(), y.getColumnDimension(), nspan);
	    RealMatrix fitted0 = (RealMatrix) fitted[0];
	    RealVector fitted1 = (RealVector) fitted[1];
	    
	    // order(xOrder) is the inverse permutation; it puts the fitted rows back in tag order.
	    RealVector xOrderInverse = BasicFunctions.order(xOrder);
	    fitted0 = BasicFunctions.reorderByRow(fitted0, xOrderInverse);
	    fitted1 = BasicFunctions.reorder(fitted1, xOrderInverse);
	    Map<String, Object> map = new LinkedHashMap<String, Object>();
	    map.put("fitted.values", fitted0);
	    map.put("leverages", fitted1);
	    return map;
	}
	
	
	
	/**
	 * The moving average runs down each column. Widths of 1 or less return x unchanged, and widths
	 * above the row count are cut to the row count.
	 */
	public static RealMatrix movingAverageByCol(RealMatrix x, Double width, Boolean fullLength) throws Exception
	{
	    if(width == null) width = 5d;
	    if(fullLength == null) fullLength = true;
	    
	    // taking a simple moving average along columns using vectorized code
	    if(width <= 1.0) return x;
	    int n = x.getRowDimension();
	    int m = x.getColumnDimension();
	    if(width > n) {
	    	width = (double)n;
	    	System.out.println("reducing moving average width to nrow(x)");
	    } 
	
	    // For example, width 5 gives half1 = 3 and half2 = 2. With full-length output, the padded
	    // matrix has n + 5 rows. Lag-5 differences of its cumulative sums give n window sums, and
	    // each one is centred on its original row.
	    int half1 = (int) Math.ceil(width/2.0);
	    int half2 = (int) Math.floor(width/2.0);
	    if(fullLength)
	    {
	    	RealMatrix header = BasicFunctions.matrix(0.0, half1, m);
	    	RealMatrix bottom = BasicFunctions.matrix(0.0, half2, m);
	    	x = BasicFunctions.rbind(BasicFunctions.rbind(header, x), bottom);
	    }else{
	      // Without padding, a window as wide as the matrix leaves a single row: the column means.
	      if(width == n) {
	    	  
	    	  RealMatrix resultMat = MatrixUtils.createRealMatrix(1, m);
	    	  resultMat.setRowVector(0, BasicFunctions.colMeans(x));
	    	
	    	  return resultMat;
	      }else{
	    	  RealMatrix header = BasicFunctions.matrix(0.0, 1, m);
	    	  x = BasicFunctions.rbind(header, x);
	      }
	    }
	    
	    int n2 = x.getRowDimension();
	    x = BasicFunctions.applym(x, new CumSum());
	    int intWidth = width.intValue();
	    
	    // Row k of a - b is the sum of padded rows k+1 through k+width.
	    RealMatrix a = x.getSubMatrix(intWidth, n2 - 1, 0, x.getColumnDimension() - 1);
	    RealMatrix b = x.getSubMatrix(0, n2 - intWidth - 1, 0, x.getColumnDimension() - 1);
	
	    x = a.subtract(b);
	    int n3 = x.getRowDimension();    
	    RealVector w = BasicFunctions.rep(width, n3);
	    
	    // shrinking the divisor at both ends where the window is only partially filled
	    if(fullLength){
	      if (half1 > 1) {
	          // For width 5, the divisors of the first two rows are 3 and 4, because only that
	          // many real rows fall in their windows. The last two rows use 4 and 3.
	          for(int i = 0; i < half1 - 1; i++) w.setEntry(i, width - (half1 - 1 - i));
	      }
	      int idx = 1;
	      for(int i = n3 - half2; i < n3; i++) w.setEntry(i, width - (idx++));
	    }

	    RealMatrix result = BasicFunctions.divideBetweenMatrixes(x, w);
	    return result; 
	}
	 
	public static RealVector R_maximize_interpolant(RealVector spline_pts, RealMatrix likelihood) throws Exception
	{  
	   
	      int num_pts = spline_pts.getDimension();
	      RealVector sptr = spline_pts;
	      RealMatrix lptr = likelihood;
	      // Each column of likelihood is one tag's values at the num_pts spline points, so the
	      // number of tags equals the total number of entries divided by num_pts.
	      int nrows = likelihood.getColumnDimension() * likelihood.getRowDimension() / num_pts;
	      Interpolator maxinterpol = new Interpolator(num_pts);
	      RealVector output = MatrixUtils.createRealVector(new double[nrows]);
	  
	  
		 // interpolating dispersions, then finding maximum points
		try{
			double val;
			for (int count = 0; count < nrows; count++)
			{
			   // position of the interpolant maximum for this row
				val = maxinterpol.find_max(sptr.toArray(), lptr.getColumn(count));
				output.setEntry(count, val);
			}     
		
			return output;

			}catch (Exception e) {
				throw new RuntimeException(e);
			}
	
	
	}
	
	public static RealVector maximizeInterpolant(RealVector x, RealMatrix y) throws Exception
	{
		// The transpose turns each tag's row of grid values into a column.
		return R_maximize_interpolant(x, y.transpose());//CopyRowMajorArrayToColumnMajor
	}

	public static DGEList  estimateTagwiseDisp(DGEList object) throws Exception
	{
		Integer priorDF = null;
		String trend = null;
		Double span = null;
		String method = null;
		Integer[] gridRange = null;
		Double tol = null;
		Integer gridLength = null;
		
		return estimateTagwiseDisp(object, priorDF, trend, span, method, gridLength, gridRange, tol);
	}

	/**
	 * Estimates empirical Bayes quantile-adjusted tagwise negative binomial
	 * dispersion parameters by weighted conditional maximum likelihood given a
	 * experimental design
	 *
	 * @param object         (DGEList) DGEList object.
	 * @param priorDF        (integer) prior degrees of freedom of the conditional
	 *                       log-likelihoods. Larger values provide more smoothing
	 *                       towards the common dispersion. Must be 0 or larger.
	 * @param trend          (string) There are four options: "none" - no trend, a
	 *                       mean-dispersion trend is ignored. "movingave" -
	 *                       estimates a mean-disperison trend by moving averages
	 *                       with default span 0.3. "loess" - estimates a
	 *                       mean-dispersion trend using a loess fitting approach
	 *                       with default span 0.5. "tricube" - treated as "loess".
	 * @param span           (double) width of the 'span' used for the moving
	 *                       average or loess smoothing.
	 * @param method         (string) How should optimization of the strength of the
	 *                       quantile-adjustment (pUP) be done? "grid" - evaluates
	 *                       the conditional log-likelihood on a grid of spline
	 *                       values and interpolates to find the optimal spot
	 *                       "optimize" - performs a simple convex optimization
	 *                       procedure to locate the optimal quantile adjustment
	 *                       parameter.
	 * @param gridLength      (integer) number of grid points to estimate prior
	 *                       quantile-adjustment
	 * @param gridRange       (array) a two-member array, left and right boundaries
	 *                       symmetrically taken around the common dispersion [as
	 *                       log2 offsets] and used as grid for tuning quantile
	 *                       adjustment of dispersion spline
	 * @param tol             (double) tolerance, the desired accuracy
	 *
	 * @return the DGEList object with the tagwise dispersions and prior.n set
	 * @throws Exception occurs when computing
	 */

	public static DGEList estimateTagwiseDisp(DGEList object, Integer priorDF, String trend, Double span, String method, Integer gridLength, Integer[] gridRange, Double tol) throws Exception 
	{
		if (priorDF == null)		priorDF = 10;
		if (trend == null)			trend =  EdgeR._MOVINGAVE_;
		if (method == null)			method = EdgeR._GRID_;
		if (gridRange == null)		gridRange = new Integer[] { -6, 6 };
		if (tol == null)			tol = 1e-6;
		if (gridLength == null)		gridLength = 11;

		// The average log CPM must exist before the trend smoothing below sorts tags by it.
		if (object.getAveLogCPM() == null) {
		    // Calculate averageLogCPM
		    object.setAveLogCPM(EdgeR.aveLogCPM(object, null, null, null));
		}

		// Common dispersion and pseudo counts must exist first. The grid is centred on the common
		// dispersion, and the groups are split from the pseudo counts.
		if (object.getCommonDispersion() == null) {
		    System.out.println("Running estimateCommonDisp() on DGEList object before proceeding with estimateTagwiseDisp().");
		    object = EdgeR.estimateCommonDisp(object);
		}

		if (trend.equals(_TRICUBE_)) {
		    trend = EdgeR._LOESS_;
		}

		int ntags = object.getCountData().getRowDimension();
		int nlibs = object.getCountData().getColumnDimension();

		String[] levsGroup = BasicFunctions.levels(object.getGroupNames());
		List<RealMatrix> y = object.splitIntoGroupFromPseudoCount(levsGroup);

		// creating the vector of tagwise dispersions
		RealVector delta = BasicFunctions.rep(0.0, ntags);
		int ngroups = levsGroup.length;

		// Prior information required for trended methods
		double priorN = (double) priorDF / (nlibs - ngroups);

		if (method.equals(EdgeR._GRID_)) {
		    // grid of log2 offsets around the common dispersion
		    RealVector splinePts = BasicFunctions.seq(gridRange[0], gridRange[1], null, gridLength);    
		    
		    // converting spline points to dispersions, then to delta = disp / (1 + disp)
		    RealVector splineDisp = BasicFunctions.pow(2.0, splinePts).mapMultiply(object.getCommonDispersion());
		    RealVector gridVals = BasicFunctions.divideBetweenVectors(splineDisp, splineDisp.mapAdd(1.0));
		    
		    RealMatrix l0 = BasicFunctions.matrix(0.0, ntags, gridLength);
		    // Column j holds, per tag, the conditional log-likelihood at grid point j summed over
		    // all groups.
		    for (int j = 0; j < gridLength; j++) {
		        for (int i = 0; i < y.size(); i++) {
		            RealVector a = CommonCondLogLikDerDelta.condLogLikDerDelta(y.get(i), gridVals.getEntry(j), 0L);
		            RealVector b = l0.getColumnVector(j);
		            l0.setColumnVector(j, BasicFunctions.sumBetweenVectors(a, b));
		        }
		    }

		    if (span == null) {
		        if (trend.equals(_MOVINGAVE_)) {
		            span = 0.3;
		        } else {
		            span = 0.5;
		        }
		    }

		    RealMatrix m0 = null;

		    if (trend.equals(_MOVINGAVE_)) {
		        RealVector o = BasicFunctions.order(object.getAveLogCPM());
		        RealVector oo = BasicFunctions.order(o);
		        // Tags are sorted by average log CPM before the moving average, so the window
		        // spans tags of similar abundance. The window width is floor(span * ntags).
		        RealMatrix tmp = movingAverageByCol(BasicFunctions.reorderByRow(l0, o), Math.floor(span * ntags), null);
		        // order(o) is the inverse permutation of o. It puts the smoothed rows back in the
		        // original tag order.
		        m0 = BasicFunctions.reorderByRow(tmp, oo);
		    } else if (!trend.equals(_LOESS_)) {
		        RealVector columnMeans = BasicFunctions.colMeans(l0);
		        RealMatrix matrix = MatrixUtils.createRealMatrix(ntags, columnMeans.getDimension());
		        for (int i = 0; i < ntags; i++) {
		            matrix.setRowVector(i, columnMeans);
		        }
		        m0 = matrix;
		    } else {
		    	logger.debug("===== START : LOESS ");
		        Map<String, Object> map = loessByCol(l0, object.getAveLogCPM(), span);
		    	logger.debug("===== END : LOESS ");
		        m0 = (RealMatrix) map.get("fitted.values");			
		    }

		    //calculate profile likelihoods and adjust and interpolate   
		    RealMatrix l0a = BasicFunctions.sumBetweenMatrixes(l0, m0.scalarMultiply(priorN));
		    RealVector d = maximizeInterpolant(splinePts, l0a);
		    // d is a log2 offset from the common dispersion, so the tagwise value is common * 2^d.
		    RealVector tagwiseDispersion = BasicFunctions.pow(2.0, d).mapMultiply(object.getCommonDispersion());
		    object.setTagwiseDispersion(tagwiseDispersion);
		} else { // optimize method
		    
		    for (int i = 0; i < ntags; i++) {
		    	// Tag i's own log-likelihood plus priorN times the mean over all tags, the weighting
		    	// the grid method gives with trend none.
		    	final int tag = i;
		    	Function function = new Function() {
		    		public double commonCondLogLikDerDelta(Double d, Long der) throws Exception {
		    			RealVector l0 = BasicFunctions.rep(0.0, ntags);
		    			for (RealMatrix group : y)
		    				l0 = BasicFunctions.sumBetweenVectors(CommonCondLogLikDerDelta.condLogLikDerDelta(group, d, der), l0);
		    			return l0.getEntry(tag) + priorN * StatUtils.mean(l0.toArray());
		    		}
		    	};
		        Double[] interval = { 0.0001, 0.9900990099009901 };
		        Double upper = null;
		        Double lower = null;
		        Boolean maximum = true;
		        Long der = 0L;
		        Map<String, Double> map = Optimizer.optimize(function, interval, lower, upper, maximum, tol, der, null);
		        double delta2 = map.get("maximum");	        
		        
		        delta.setEntry(i, delta2);
		    }

		    RealVector tagwiseDispersion = MatrixUtils.createRealVector(new double[delta.getDimension()]);
		    for (int j = 0; j < delta.getDimension(); j++) {
		        // This converts each delta back to a dispersion using disp = delta/(1 - delta).
		        tagwiseDispersion.setEntry(j, delta.getEntry(j) / (1 - delta.getEntry(j)));
		    }

		    object.setTagwiseDispersion(tagwiseDispersion);
		}

		object.setPriorN(priorN);
		return object;
	}

}

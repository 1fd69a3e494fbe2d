/*
 * Computes one p-value per tag (row) for a count difference between two groups of sample columns,
 * under a negative binomial model, or a binomial one when dispersion is zero. exactTest picks a
 * dispersion vector from a DGEList and gathers the two groups' columns. It estimates log2 fold
 * changes from prior-count-augmented group abundances and passes the counts through q2qnbinom
 * before handing them to one of three rejection-region tests. exactTestDoubleTail sends
 * zero-dispersion tags to binomTest and tags with large counts in both groups to
 * exactTestBetaApprox. exactTestDeviance and exactTestSmallP delegate to exactTestDoubleTail when
 * both groups have the same number of columns.
 */
package garritro.com.edgeR;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.inference.TestUtils;
import org.apache.log4j.Logger;

/**
 * Holds only static methods and constants; nothing is shared between calls except the logger.
 */
public class ExactTest implements Serializable{

	private static final long serialVersionUID = 1L;
	public static final Logger logger = Logger.getLogger(ExactTest.class);
	
	public static final String DOUBLE_TAIL = "doubletail";
	public static final String DEVIANCE = "deviance";
	public static final String SMALL_P = "smallp";
	
	public static final String COMMON = "common";
	public static final String TRENDED = "trended";
	public static final String TAGWISE = "tagwise";
	public static final String AUTO = "auto";
	
	/**
	 * exactTest compares rejectionRegion against these names with equals; any string other than
	 * DOUBLE_TAIL or DEVIANCE is routed to the small-p test.
	 */
	public static String[] REJECTION_TYPES = {DOUBLE_TAIL, DEVIANCE, SMALL_P};
	public static String[] DISPERSION_TYPES = {COMMON, TRENDED, TAGWISE, AUTO};
	
	
	/**
	 * Returns a p-value per entry for y1 out of the total y1+y2 under success probability p;
	 * entries whose total is zero keep 1. p must not be null, because it is unboxed in the
	 * comparison with 0.5.
	 */
	public static RealVector binomTest(RealVector y1, RealVector y2, Double n1, Double n2, Double p) throws Exception {
		/*
		y1 : real vector
		y2 : real vector
		n1 : double
		n2 : double
		p : double
		*/
		if (n1 == null) {
			// The defaults are sums of the unrounded inputs; n1 and n2 are read only by the
			// chi-square branch.
			n1 = StatUtils.sum(y1.toArray());
		}
		if (n2 == null) {
			n2 = StatUtils.sum(y2.toArray());
		}
		// Rounding lets the counts be cast to int as binomial arguments below.
		y1 = BasicFunctions.round(y1);
		y2 = BasicFunctions.round(y2);

		RealVector size = BasicFunctions.sumBetweenVectors(y1, y2);
		
		RealVector pValue = BasicFunctions.rep(1, y1.getDimension());
		
		// An exact double comparison: only a p of exactly 0.5, as when the two groups have equal
		// sample counts, takes the symmetric shortcut.
		if (p == 0.5) {
			
			Integer[] indexes = BasicFunctions.getFilterList(size, ">", 0.0);
			// The loop pairs the i-th selected entry with indexes[i], so flags must select the
			// same positions, in the same order, as indexes.
			int[] flags = BasicFunctions.getCountCondition(size, 0.0);
			if (indexes != null) {
				RealVector y1i = BasicFunctions.getSatisfiedValue(y1, flags);
				RealVector y2i = BasicFunctions.getSatisfiedValue(y2, flags);
	            // At p = 0.5 the distribution is symmetric, so doubling the lower tail of the
	            // smaller count gives the two-sided value.
	            y1 = BasicFunctions.pmin(y1i, y2i);
				size = BasicFunctions.getSatisfiedValue(size, flags);
	            for (int i=0; i < indexes.length; i++) {
	            	// Example: y1=2, y2=8, size 10 gives 2*P(X<=2) = 2*(1+10+45)/1024 = 112/1024,
	            	// about 0.109. A result above 1, as when both counts are 5, is stored as 1.
	            	Double a = 2 * BasicFunctions.pbinom((int)y1.getEntry(i), (int)size.getEntry(i), 0.5, true, false);
	            	if (a < 1.0) {
	            		pValue.setEntry(indexes[i], a);
	            	}
	            	else {
	            		pValue.setEntry(indexes[i], 1 );
	            	}
	            }
	            return pValue;
	        }
			else {
				return pValue;
			}
            
		}
		else {
			// chisq.test
			Integer[] bigIndexes = BasicFunctions.getFilterList(size, ">", 10000.0);
			
			// Totals above 10000 use a chi-square test on the 2x2 table [y1, y2; n1-y1, n2-y2],
			// with the entries truncated to long.
			if (bigIndexes != null) {
				// test chisquare
				for (int i=0; i < bigIndexes.length; i++) {
					double m11 = y1.getEntry(bigIndexes[i]);
					double m12 = y2.getEntry(bigIndexes[i]);
					double m21 = n1 - m11;
					double m22 = n2 - m12;
					long[][] count = new long[][]{{(long) m11, (long) m12}, {(long) m21, (long) m22}};
					pValue.setEntry(bigIndexes[i], TestUtils.chiSquareTest(count));
				}
			}
			
			// Only totals in (0, 10000] are handled here, so entries above 10000 keep their
			// chi-square value and zero totals keep 1.
			HashSet<Double> set = new HashSet<>();
			for (int i=0; i < size.getDimension(); i++) {
				if (size.getEntry(i)>0 && size.getEntry(i)<=10000) {
					set.add(size.getEntry(i));
				}
			}
			
			Iterator<Double> iter = set.iterator();
			while(iter.hasNext()) {
				double isize = iter.next();
				for (int i=0; i< size.getDimension(); i++) {
					// Each entry whose total equals isize gets its value from the binomial
					// distribution of that total; d is recomputed for each such entry.
					if (isize == size.getEntry(i)) {
						// d holds P(y1 = k) for k = 0..isize, so entry k matches count k. The
						// cumulative sum runs in the order o and is mapped back through the
						// inverse permutation order(o), so each outcome gets its own probability
						// plus those of every outcome ranked before it.
						RealVector d = BasicFunctions.dbinom(BasicFunctions.seq(0, isize, 1.0, null),  isize, p, true, false);
						RealVector o = BasicFunctions.order(d);
						RealVector cumsum = BasicFunctions.reorder(BasicFunctions.cumsum(BasicFunctions.reorder(d, o)), BasicFunctions.order(o));
						// zero-based position of the observed count y1
						pValue.setEntry(i, cumsum.getEntry((int)y1.getEntry(i)));
					}
				}
				
			}
			// The vector keeps the length of y1, with an entry for every input position.
			return pValue;
		}
	}
	
	/**
	 * Approximates group 1's share of the total with a beta(alpha1, alpha2) distribution. Tags
	 * above the median get twice the upper tail, tags below it twice the lower tail; the others
	 * keep 1.
	 */
	public static RealVector exactTestBetaApprox(RealMatrix yo1, RealMatrix yo2, Double[] dispersion) throws Exception {
		// With zero dispersion the divider below is 1, so alpha1 is simply n1*mu.
		if (dispersion == null) {
			dispersion = new Double[] {0.0};
		}
		
		int ntags = yo1.getRowDimension();
		int n1 = yo1.getColumnDimension();
		int n2 = yo2.getColumnDimension();
		RealVector y1 = null;
		RealVector y2 = null;
		// The counts are summed across several columns but not rounded here, unlike in the exact
		// tests.
		if (n1 > 1) {
			y1 = BasicFunctions.rowSums(yo1);
		}
		else {
			y1 = yo1.getColumnVector(0);
		}
		
		if (n2 > 1) {
			y2 = BasicFunctions.rowSums(yo2);
		}
		else {
			y2 = yo2.getColumnVector(0);
		}
		
		RealVector dispersionVec = MatrixUtils.createRealVector(ArrayUtils.toPrimitive(dispersion));
		// A single dispersion is broadcast to every tag; otherwise its length must equal ntags.
		if (dispersion.length == 1) {
			dispersionVec = BasicFunctions.rep(dispersion[0], ntags);
		}
		
		RealVector y = BasicFunctions.sumBetweenVectors(y1, y2);
		
		RealVector mu = y.mapDivide(n1 + n2);
		
		RealVector pVals = BasicFunctions.rep(1, ntags);
		
		RealVector operand = mu.mapMultiply(n1);
		RealVector divider = BasicFunctions.sumSingleValueVectorAndVector(1.0, BasicFunctions.multiplicityBetweenVectors(dispersionVec, mu));
		// alpha1 = n1*mu/(1+phi*mu) and alpha2 = alpha1*n2/n1. Example: y1=30, y2=10, n1=n2=2,
		// phi=0.1 gives mu=10 and alpha1=alpha2=20/2=10.
		RealVector alpha1 = BasicFunctions.divideBetweenVectors(operand, divider);
		
		RealVector alpha2 = alpha1.mapMultiply((double)n2/n1);
		
		// med stays 0 for zero-total tags and for any tag where qbeta throws, since the exception
		// is only printed.
		RealVector med = BasicFunctions.rep(0.0, ntags);
		
		RealVector allNoZero = BasicFunctions.getFilterListWithTrueOrFalse(y, ">", 0.0);
		for (int i=0; i< allNoZero.getDimension(); i++) {
			if (allNoZero.getEntry(i) > 0) {
				try {
					med.setEntry(i, BasicFunctions.qbeta(0.5, alpha1.getEntry(i), alpha2.getEntry(i), true, false));
				}catch (Exception e) {
					System.out.println("Exception " + i + " " + alpha1.getEntry(i)+" "+ alpha2.getEntry(i));
				}
			}
		}
		
		for (int i =0; i < y.getDimension(); i ++) {
			// A 0.5 continuity correction is applied. Example: y1=30, y=40 gives 29.5/40 = 0.7375,
			// above the median of beta(10,10) (0.5), so the value is twice the upper tail at
			// 0.7375. It is not capped at 1 here.
			if ((((y1.getEntry(i)-0.5)/y.getEntry(i)) > med.getEntry(i)) && y.getEntry(i)>0) {
				double x = (y1.getEntry(i)-0.5)/y.getEntry(i);
				double shape1 = alpha1.getEntry(i);
				double shape2 = alpha2.getEntry(i);
				double p = BasicFunctions.pbeta(x, shape1, shape2, false, false);
				pVals.setEntry(i, 2*p);
			}
			else if ((((y1.getEntry(i)+0.5)/y.getEntry(i)) < med.getEntry(i)) && y.getEntry(i)>0) {
				double x = (y1.getEntry(i)+0.5)/y.getEntry(i);
				pVals.setEntry(i, 2*BasicFunctions.pbeta(x, alpha1.getEntry(i), alpha2.getEntry(i), true, false));
			}
		}
		return pVals;
	}
	
	/**
	 * Gives zero-dispersion tags binomial p-values and sends tags with large counts in both groups
	 * to the beta approximation. For the remaining tags it sums the joint negative binomial
	 * probabilities of every split of the total at least as far into the observed tail. That sum
	 * is doubled, divided by the probability of the total, and capped at 1; tags with s1 exactly
	 * equal to mu1 keep 1.
	 */
	public static RealVector exactTestDoubleTail(RealMatrix y1, RealMatrix y2, Double[] dispersion, Integer bigCount) throws Exception {
		
		if (dispersion == null) {
			dispersion = new Double[]{0.0};
		}
		if (bigCount == null) {
			bigCount= 900;
		}
		
		int ntags = y1.getRowDimension();
		// The sample counts are held as doubles, so ratios such as n1/(n1+n2) below are not
		// integer-divided.
		double n1 = y1.getColumnDimension();
		double n2 = y2.getColumnDimension();
		RealVector s1 = null;
		RealVector s2 = null;
		// Several columns are summed and rounded; a single column is rounded as it is.
		if (n1 > 1) {
			s1 = BasicFunctions.round(BasicFunctions.rowSums(y1));
		}
		else {
			s1 = BasicFunctions.round(y1.getColumnVector(0));
		}
		
		if (n2 > 1) {
			s2 = BasicFunctions.round(BasicFunctions.rowSums(y2));
		}
		else {
			s2 = BasicFunctions.round(y2.getColumnVector(0));
		}
		
		RealVector dispersionVec = MatrixUtils.createRealVector(ArrayUtils.toPrimitive(dispersion));
		if (dispersion.length == 1) {
			dispersionVec = BasicFunctions.rep(dispersion[0], ntags);
		}
		
		RealVector s = BasicFunctions.sumBetweenVectors(s1, s2);
		
		RealVector mu = s.mapDivide(n1 + n2);
		
		RealVector mu1 = mu.mapMultiply(n1);
		RealVector mu2 = mu.mapMultiply(n2);
		RealVector pvals = BasicFunctions.rep(1, ntags);
		
		// Tags with dispersion zero or below are tested as binomial with p = n1/(n1+n2), e.g. 2
		// and 3 samples give 0.4. Equal sample counts give exactly 0.5 and the symmetric branch of
		// binomTest.
		Integer[] poisIndexes = BasicFunctions.getFilterList(dispersionVec, "<=", 0.0);
		if (poisIndexes != null && poisIndexes.length > 0) {
			RealVector s1Pois = MatrixUtils.createRealVector(new double[poisIndexes.length]);
			RealVector s2Pois = MatrixUtils.createRealVector(new double[poisIndexes.length]);
			for (int i=0; i<poisIndexes.length; i++) {
				s1Pois.setEntry(i, s1.getEntry(poisIndexes[i]));
				s2Pois.setEntry(i,s2.getEntry(poisIndexes[i]));
			}
			double p = n1/(n1 + n2);
			RealVector result =  binomTest(s1Pois, s2Pois, null, null, p);
			for (int i=0; i<poisIndexes.length; i++) {
				pvals.setEntry(poisIndexes[i], result.getEntry(i));
			}
		}
		
		RealVector o1 = BasicFunctions.getFilterListWithTrueOrFalse(s1, ">", bigCount.doubleValue());
		RealVector o2 = BasicFunctions.getFilterListWithTrueOrFalse(s2, ">", bigCount.doubleValue());
		
		// Example with bigCount 900: s1=1000, s2=950 is big; s1=1000, s2=800 is not.
		int[] big = BasicFunctions.getAndOperationAboutArray(o1.toArray(), o2.toArray());
		
		// Big tags are not filtered by dispersion, so a zero-dispersion tag with both sums above
		// bigCount has its binomTest value overwritten here.
		if (BasicFunctions.any(big)) {
			RealMatrix newY1 = BasicFunctions.getSatisfiedRowValue(y1, big, true);
			RealMatrix newY2 = BasicFunctions.getSatisfiedRowValue(y2, big, true);
			// The dispersion subset is taken with the same mask as the rows, keeping it aligned
			// with newY1 and newY2.
			Double[] dispersionArray = ArrayUtils.toObject(BasicFunctions.getSatisfiedValue(dispersionVec, big, true).toArray());
			RealVector result = exactTestBetaApprox(newY1, newY2, dispersionArray);
			Integer[] bigIndexes = BasicFunctions.getTrueIndices(big);
			for (int i=0; i<bigIndexes.length; i++) {
				pvals.setEntry(bigIndexes[i], result.getEntry(i));
			}
		}
		
		// lower tail
		RealVector pBot = BasicFunctions.rep(0, ntags);
		RealVector size1 = BasicFunctions.rep(0, ntags);
		RealVector size2 = BasicFunctions.rep(0, ntags);
		
		RealVector s1mu1 = BasicFunctions.getFilterListWithTrueOrFalse(s1, "<", mu1);
		RealVector nPois = BasicFunctions.getFilterListWithTrueOrFalse(dispersionVec, ">", 0.0);
		RealVector nBig = BasicFunctions.inverseBoolean(ArrayUtils.toObject(big));
		
		// The lower tail covers tags below their group-1 mean that have positive dispersion and
		// are not big, so the binomial and beta results above are never overwritten.
		int[] left = BasicFunctions.getAndOperationAboutArray(s1mu1.toArray(), nPois.toArray(), nBig.toArray());
		
		if (BasicFunctions.any(left)) {
			for (int i = 0; i< left.length; i ++) {
				if (left[i] == 1) {
					double x = (int)s.getEntry(i);
					// pBot is the probability of the total s under size (n1+n2)/phi with mean s,
					// since s/(n1+n2) times (n1+n2) is s.
					double b = ((n1 + n2)/dispersionVec.getEntry(i));
					double c = s.getEntry(i);
					double pp = BasicFunctions.dnbinom((int)x, b, c, false);
					pBot.setEntry(i, pp);
					size1.setEntry(i, n1/dispersionVec.getEntry(i));
					size2.setEntry(i, n2/dispersionVec.getEntry(i));
				}
			}
			
			Integer[] g = BasicFunctions.getTrueIndices(left);
			for (int i =0; i< g.length; i++) {
				// Each x in 0..s1 is one split giving x to group 1 and s-x to group 2. Example:
				// s1=3, s=10 sums over (0,10), (1,9), (2,8), (3,7).
				RealVector x = BasicFunctions.seq(0, s1.getEntry(g[i]), 1.0, null);
				double sizeLeft = size1.getEntry(g[i]);
				double muLeft = mu1.getEntry(g[i]);
				RealVector a = BasicFunctions.dnbinom(x, sizeLeft, muLeft, false);
				
				sizeLeft = size2.getEntry(g[i]);
				muLeft = mu2.getEntry(g[i]);
				RealVector ib = BasicFunctions.rep((int)s.getEntry(g[i]), x.getDimension()).subtract(x);
				RealVector b = BasicFunctions.dnbinom(ib, sizeLeft, muLeft, false);
				pvals.setEntry(g[i], 2*StatUtils.sum(BasicFunctions.multiplicityBetweenVectors(a, b).toArray()));
			}
			
			// Dividing by pBot turns the summed joint probabilities into probabilities conditional
			// on the observed total.
			for (int i =0; i< left.length; i ++) {
				if (left[i] == 1) {
					pvals.setEntry(i, pvals.getEntry(i)/pBot.getEntry(i));
				}
			}
		}
		
		// upper tail
		s1mu1 = BasicFunctions.getFilterListWithTrueOrFalse(s1, ">", mu1);
		// The same mask as for the lower tail, but for tags whose group-1 sum exceeds its mean.
		int[] right = BasicFunctions.getAndOperationAboutArray(s1mu1.toArray(), nPois.toArray(), nBig.toArray());
		if (BasicFunctions.any(right)) {
			for (int i = 0; i< right.length; i ++) {
				if (right[i] == 1) {
					pBot.setEntry(i, BasicFunctions.dnbinom((int)s.getEntry(i), (n1 + n2)/dispersionVec.getEntry(i), s.getEntry(i), false));
					size1.setEntry(i, n1/dispersionVec.getEntry(i));
					size2.setEntry(i, n2/dispersionVec.getEntry(i));
				}
			}
			
			Integer[] g = BasicFunctions.getTrueIndices(right);
			for (int i =0; i< g.length; i++) {
				// The upper tail sums splits from the observed s1 up to the whole total s.
				RealVector x = BasicFunctions.seq(s1.getEntry(g[i]), s.getEntry(g[i]), 1.0, null);
				double sizeLeft = size1.getEntry(g[i]);
				double muLeft = mu1.getEntry(g[i]);
				RealVector a = BasicFunctions.dnbinom(x, sizeLeft, muLeft, false);
				
				sizeLeft = size2.getEntry(g[i]);
				muLeft = mu2.getEntry(g[i]);
				RealVector ib = BasicFunctions.rep((int)s.getEntry(g[i]), x.getDimension()).subtract(x);
				RealVector b = BasicFunctions.dnbinom(ib, sizeLeft, muLeft, false);
				pvals.setEntry(g[i], 2*StatUtils.sum(BasicFunctions.multiplicityBetweenVectors(a, b).toArray()));
			}
			
			for (int i =0; i< right.length; i ++) {
				if (right[i] == 1) {
					pvals.setEntry(i, pvals.getEntry(i)/pBot.getEntry(i));
				}
			}
		}
		
		// Doubling a tail can exceed 1, so every value is capped.
		return BasicFunctions.pmin(pvals, BasicFunctions.rep(1, pvals.getDimension()));
	}

	/**
	 * Enumerates every split of each tag's rounded total and sums the conditional probabilities of
	 * splits whose deviance is at least the observed one.
	 */
	public static RealVector exactTestDeviance(RealMatrix y1, RealMatrix y2, Double[] dispersion, Integer bigCount) throws Exception {
		if (dispersion == null) {
			dispersion = new Double[]{0.0};
		}
		if (bigCount == null) {
						bigCount = 900;
					}
		
		int ntags = y1.getRowDimension();
		double n1 = y1.getColumnDimension();
		double n2 = y2.getColumnDimension();
		
		// Equal group sizes go to the double-tail test.
		if (n1 == n2) {
			return exactTestDoubleTail(y1, y2, dispersion, bigCount);
		}
		
		RealVector sum1 = null;
		RealVector sum2 = null;
		
		if (n1 > 1) {
			sum1 = BasicFunctions.round(BasicFunctions.rowSums(y1));
		}
		else {
			sum1 = BasicFunctions.round(y1.getColumnVector(0));
		}
		
		if (n2 > 1) {
			sum2 = BasicFunctions.round(BasicFunctions.rowSums(y2));
		}
		else {
			sum2 = BasicFunctions.round(y2.getColumnVector(0));
		}

		RealVector N = BasicFunctions.sumBetweenVectors(sum1, sum2);
		RealVector mu = N.mapDivide(n1+n2);
		
		// When all reports every dispersion as zero, the test reduces to binomTest with p =
		// n1/(n1+n2).
		if (BasicFunctions.all(dispersion, 0.0)) {
			return binomTest(sum1, sum2, null, null, n1/(n1+n2));
		}
		
		RealVector dispersionVec = MatrixUtils.createRealVector(ArrayUtils.toPrimitive(dispersion));
		if (dispersion.length == 1) {
			dispersionVec = BasicFunctions.rep(dispersion[0], ntags);
		}
		
		// r = 1/phi is the per-sample size, so the groups use sizes n1*r and n2*r and means n1*mu
		// and n2*mu.
		RealVector r = BasicFunctions.divideBetweenVectors(1,dispersionVec);
		
		Integer[] allZero = BasicFunctions.getFilterList(N, "==", 0.0);
		
		RealVector pvals =BasicFunctions.rep(1, ntags);
		
		if (ntags ==0) {
			return pvals;
		}
		
		// Zero-total tags keep 1, and the rest are tested by a recursive call. Its results are
		// written to the allNoZero positions, so noZero must pick the same rows in the same order.
		// The subset has no zero totals, so the recursion goes no deeper.
		if (allZero.length > 0) {
			Integer[] allNoZero = BasicFunctions.getFilterList(N, "!=", 0.0);
			int[] noZero = BasicFunctions.getCountCondition(N, 0.0);
			RealMatrix subY1 = BasicFunctions.getSatisfiedRowValue(y1, noZero, true);
			RealMatrix subY2 = BasicFunctions.getSatisfiedRowValue(y2, noZero, true);
			RealVector subDisp = BasicFunctions.getSatisfiedValue(dispersionVec, noZero);
			RealVector tmpPval = exactTestDeviance(subY1, subY2, ArrayUtils.toObject(subDisp.toArray()), bigCount);
			for (int i = 0; i<allNoZero.length; i ++) {
				pvals.setEntry(allNoZero[i], tmpPval.getEntry(i));
			}
			return pvals;
		}
		
		for (int i = 0; i<ntags; i ++) {
			// ind runs over 0..N, and param holds the matching group-2 counts N-ind.
			RealVector ind = BasicFunctions.seq(0, N.getEntry(i), 1.0, null);
			RealVector pt1 = BasicFunctions.dnbinom(ind, n1 * r.getEntry(i), n1 * mu.getEntry(i), false);
			RealVector param = BasicFunctions.rep(N.getEntry(i), ind.getDimension()).subtract(ind);
			RealVector pt2 = BasicFunctions.dnbinom(param, n2 * r.getEntry(i), n2 * mu.getEntry(i), false);
			RealVector pTop = BasicFunctions.multiplicityBetweenVectors(pt1, pt2);
			
			// One row per split, with the group-1 and group-2 values as the two columns; the size
			// and mean matrices repeat the same row for every split.
			RealMatrix indMat = BasicFunctions.cbind(ind, param);
			RealMatrix rMatI = MatrixUtils.createRealMatrix(ind.getDimension(), 2);
			for (int j=0; j< rMatI.getRowDimension(); j++) {
				rMatI.setRow(j, new double[]{n1 * r.getEntry(i), n2 * r.getEntry(i)});
			}
			
			RealMatrix muMatI = MatrixUtils.createRealMatrix(ind.getDimension(), 2);
			for (int j=0; j< muMatI.getRowDimension(); j++) {
				muMatI.setRow(j, new double[]{n1 * mu.getEntry(i), n2 * mu.getEntry(i)});
			}
			
			RealVector sumMat = MatrixUtils.createRealVector(new double[]{sum1.getEntry(i), sum2.getEntry(i)});
			// nbdev overwrites zero entries of its y argument; sumMat is a fresh vector, so sum1
			// is left unchanged.
			double devObs = nbdev(sumMat, rMatI.getRowVector(0), muMatI.getRowVector(0));
			RealVector devAll = nbdev(indMat, rMatI, muMatI);
			// A split counts as at least as extreme when its deviance is not below the observed
			// deviance.
			Integer[] keep = BasicFunctions.getFilterList(devAll, ">=", devObs);
			// pBot is the probability of the whole total N under the combined size (n1+n2)*r and
			// mean (n1+n2)*mu; dividing by it conditions on N.
			double pBot = BasicFunctions.dnbinom((int)N.getEntry(i), (n1 + n2) * r.getEntry(i), (n1 + n2) * mu.getEntry(i), false);
			double sum =0;
			for (int j =0; j< keep.length; j++) {
				sum += pTop.getEntry(keep[j])/pBot;
			}
			pvals.setEntry(i, sum);
		}
		
		// The summed conditional probabilities are capped at 1.
		return BasicFunctions.pmin(pvals, BasicFunctions.rep(1, pvals.getDimension()));
	}

	/**
	 * Has the same flow as exactTestDeviance, but a split counts as extreme when its joint
	 * probability is no greater than that of the observed split.
	 */
	public static RealVector exactTestSmallP(RealMatrix y1, RealMatrix y2, Double[] dispersion, Integer bigCount) throws Exception {
		if (dispersion == null) {
			dispersion = new Double[]{0.0};
		}
		if (bigCount == null) {
			bigCount = 900;
		}
		
		int ntags = y1.getRowDimension();
		double n1 = y1.getColumnDimension();
		double n2 = y2.getColumnDimension();
		
		if (n1 == n2) {
			return exactTestDoubleTail(y1, y2, dispersion, bigCount);
		}
		
		RealVector sum1 = null;
		RealVector sum2 = null;
		if (n1 > 1) {
			sum1 = BasicFunctions.round(BasicFunctions.rowSums(y1));
		}
		else {
			sum1 = BasicFunctions.round(y1.getColumnVector(0));
		}
		
		if (n2 > 1) {
			sum2 = BasicFunctions.round(BasicFunctions.rowSums(y2));
		}
		else {
			sum2 = BasicFunctions.round(y2.getColumnVector(0));
		}
		
		RealVector N = BasicFunctions.sumBetweenVectors(sum1, sum2);
		RealVector mu = N.mapDivide(n1 + n2);
		
		// All-zero dispersion reduces to binomTest with p = n1/(n1+n2), as in the deviance test.
		if (BasicFunctions.all(dispersion, 0.0)) {
			return binomTest(sum1, sum2, null, null, n1/(n1 + n2));
		}
		
		RealVector dispersionVec = MatrixUtils.createRealVector(ArrayUtils.toPrimitive(dispersion));
		if (dispersion.length == 1) {
			dispersionVec = BasicFunctions.rep(dispersion[0], ntags);
		}
		
		RealVector r = BasicFunctions.divideBetweenVectors(1, dispersionVec);
		
		Integer[] allZero = BasicFunctions.getFilterList(N, "==", 0.0);
		
		RealVector pvals = BasicFunctions.rep(1, ntags);
		
		if (ntags == 0) {
			return pvals;
		}
		
		// Zero-total tags keep 1, and the recursive call on the other rows must return values in
		// the order of allNoZero.
		if (allZero.length > 0) {
			Integer[] allNoZero = BasicFunctions.getFilterList(N, "!=", 0.0);
			int[] noZero = BasicFunctions.getCountCondition(N, 0.0);
			RealMatrix subY1 = BasicFunctions.getSatisfiedRowValue(y1, noZero, true);
			RealMatrix subY2 = BasicFunctions.getSatisfiedRowValue(y2, noZero, true);
			RealVector subDisp = BasicFunctions.getSatisfiedValue(dispersionVec, noZero);
			RealVector tmpPval = exactTestSmallP(subY1, subY2, ArrayUtils.toObject(subDisp.toArray()), bigCount);
			for (int i = 0; i<allNoZero.length; i ++) {
				pvals.setEntry(allNoZero[i], tmpPval.getEntry(i));
			}
			return pvals;
		}
		
		for (int i = 0; i<ntags; i ++) {
			RealVector ind = BasicFunctions.seq(0, N.getEntry(i), 1.0, null);
			RealVector pt1 = BasicFunctions.dnbinom(ind, n1 * r.getEntry(i), n1 * mu.getEntry(i), false);
			RealVector param = BasicFunctions.rep(N.getEntry(i), ind.getDimension()).subtract(ind);
			RealVector pt2 = BasicFunctions.dnbinom(param, n2 * r.getEntry(i), n2 * mu.getEntry(i), false);
			RealVector pTop = BasicFunctions.multiplicityBetweenVectors(pt1, pt2);
			Double po1 = BasicFunctions.dnbinom((int)sum1.getEntry(i), n1 * r.getEntry(i), n1 * mu.getEntry(i), false);
			Double po2 = BasicFunctions.dnbinom((int)sum2.getEntry(i), n2 * r.getEntry(i), n2 * mu.getEntry(i), false);
			// pObs is the joint probability of the observed split (sum1, sum2) under the same
			// sizes and means as pTop.
			Double pObs = po1 * po2;
			// The observed split itself is compared with pObs through the same product, so
			// rounding decides whether it lands in keep.
			Integer[] keep = BasicFunctions.getFilterList(pTop, "<=", pObs);
			double pBot = BasicFunctions.dnbinom((int)N.getEntry(i), (n1 + n2) * r.getEntry(i), (n1 + n2) * mu.getEntry(i), false);
			double sum =0;
			for (int j =0; j< keep.length; j++) {
				sum += pTop.getEntry(keep[j])/pBot;
			}
			pvals.setEntry(i, sum);
		}
		return BasicFunctions.pmin(pvals, BasicFunctions.rep(1, pvals.getDimension()));
	}
	
	/**
	 * Returns the negative binomial deviance, 2*sum(y*log(y/mu) - (y+r)*log((1+y/r)/(1+mu/r))).
	 * Example: an entry with y = mu adds 0, since both logs are 0. It modifies y in place.
	 */
	public static double nbdev(RealVector y, RealVector r, RealVector mu) throws Exception {
		for (int i=0; i<y.getDimension(); i++) {
			// A zero count becomes 1e-8, so y*log(y/mu) stays finite and close to its limit of 0
			// instead of giving 0*log 0.
			if (y.getEntry(i) == 0.0) {
				y.setEntry(i, 0.00000001);
			}
		}
		
		RealVector a = BasicFunctions.multiplicityBetweenVectors(y, BasicFunctions.log(BasicFunctions.divideBetweenVectors(y,mu)));
		
		RealVector b1 = BasicFunctions.sumBetweenVectors(y, r);
		RealVector b2 = BasicFunctions.divideBetweenVectors(BasicFunctions.divideBetweenVectors(y, r).mapAdd(1.0), BasicFunctions.divideBetweenVectors(mu, r).mapAdd(1.0));
		double dev = 2*StatUtils.sum(a.subtract(BasicFunctions.multiplicityBetweenVectors(b1, BasicFunctions.log(b2))).toArray());
		return dev;
	}
	/**
	 * The matrix form of the deviance: each row is one split, and summing its entries gives one
	 * deviance per row. Zero entries of y are overwritten in place, as in the vector form.
	 */
	public static RealVector nbdev(RealMatrix y, RealMatrix r, RealMatrix mu) throws Exception {
		for (int i=0; i<y.getRowDimension(); i++) {
			for (int j=0; j<y.getColumnDimension(); j ++) {
				if (y.getEntry(i,j) == 0.0) {
					y.setEntry(i, j, 0.00000001);
				}
			}
		}
		
		RealMatrix a = BasicFunctions.multiplicityMatrixToMatrixByAvailableRow(y, BasicFunctions.log(BasicFunctions.divideBetweenMatrixes(y,mu)));
		
		RealMatrix b1 = BasicFunctions.sumBetweenMatrixes(y, r);
		RealMatrix b2 = BasicFunctions.divideBetweenMatrixes(BasicFunctions.divideBetweenMatrixes(y, r).scalarAdd(1.0), BasicFunctions.divideBetweenMatrixes(mu, r).scalarAdd(1.0));
		
		return BasicFunctions.rowSums(a.subtract(BasicFunctions.multiplicityMatrixToMatrixByAvailableRow(b1,BasicFunctions.log(b2))).scalarMultiply(2.0));
	}
	
	public static Map<String, RealVector> exactTest(DGEList object) throws Exception {
		// Uses the first two group levels, automatic dispersion choice, the double-tail region, a
		// bigCount of 900 and a prior count of 0.125.
		return exactTest(object, null, null, null, null, null);
	}
	
	/**
	 * Returns a map with per-tag logFC, logCPM and PValue. The asserts are checked only when
	 * assertions are enabled.
	 */
	public static Map<String, RealVector> exactTest(DGEList object, String[] pair, String dispersionMethod, String rejectionRegion, Integer bigCount, Double priorCount) throws Exception {
		logger.debug("ExactTest START");
		assert object instanceof DGEList : "Currently only supports DGEList objects as the object argument.";
		
		String [] levsGroup = BasicFunctions.levels(object.getGroupNames());
		
		assert (levsGroup.length > 1) : "Group must be of length over 2.";
		
		if (pair == null) {
			// Without a pair, the first two group levels are compared, with the second level's
			// abundance minus the first's in logFC.
			pair = new String[] {levsGroup[0], levsGroup[1]};
		}
		assert (pair.length ==2) : "Pair must be of length 2.";
		
		if (dispersionMethod == null) {
			dispersionMethod = AUTO;
		}
		
		if (rejectionRegion == null) {
			rejectionRegion = DOUBLE_TAIL;
		}
		
		if (bigCount == null) {
			bigCount = 900;
		}
		
		if (priorCount == null) {
			priorCount = 0.125;
		}
		
		RealVector dispersion = null;
		// Any other dispersionMethod string leaves dispersion null, and its first later use in
		// dispersion.toArray() throws a NullPointerException.
		if (dispersionMethod.equals(COMMON)) {
			dispersion = BasicFunctions.rep(object.getCommonDispersion(), object.getCountData().getRowDimension());
		}
		else if (dispersionMethod.equals(TRENDED)) {
			dispersion = object.getTrendedDispersion();
		}
		else if (dispersionMethod.equals(TAGWISE)) {
			dispersion = object.getTagwiseDispersion();
		}
		else if (dispersionMethod.equals(AUTO)) {
			// Automatic choice prefers a non-empty tagwise vector, then a non-null trended vector,
			// then the common value repeated for every tag.
			if (object.getTagwiseDispersion() != null && object.getTagwiseDispersion().getDimension() > 0) {
				dispersion = object.getTagwiseDispersion();
				dispersionMethod= TAGWISE;
			}
			else {
				if (object.getTrendedDispersion() != null) {
					dispersion = object.getTrendedDispersion();
					dispersionMethod = TRENDED;
				}
				else {
					dispersion = BasicFunctions.rep(object.getCommonDispersion(), object.getCountData().getRowDimension());
					dispersionMethod = COMMON;
				}
			}
		}
		
		int ntags = object.getCountData().getRowDimension();
		
		List<Integer> jList = new ArrayList<>();
		for (int i =0; i < pair.length; i ++) {
			// Each boundary is an inclusive column range. Example: {0,2} and {3,4} collect columns
			// 0..4 for the two groups.
			Integer[] boundary = object.getBoundaryGroup(pair[i]);
			for (int j = boundary[0]; j<= boundary[1]; j++) {
				jList.add(j);
			}
		}
		
		RealVector normFactorVec = MatrixUtils.createRealVector(new double[jList.size()]);
		RealVector libSizeVec = MatrixUtils.createRealVector(new double[jList.size()]);
		RealMatrix y = MatrixUtils.createRealMatrix(object.getCountData().getRowDimension(), jList.size());
		
		for (int i=0; i<jList.size(); i++) {
			y.setColumnVector(i, object.getCountData().getColumnVector(jList.get(i)));
			libSizeVec.setEntry(i, object.getLibSize().getEntry(jList.get(i)));
			normFactorVec.setEntry(i, object.getNormFactors().getEntry(jList.get(i)));
		}
		
		String[] group = pair;
		
		// Effective library sizes are the raw sizes times the normalization factors.
		libSizeVec = BasicFunctions.multiplicityBetweenVectors(libSizeVec, normFactorVec);
		
		RealVector offset = BasicFunctions.log(libSizeVec);
		// libSizeAverage is the geometric mean of the effective sizes. Example: 1e6 and 4e6 give
		// exp((ln 1e6 + ln 4e6)/2) = 2e6.
		double libSizeAverage = Math.exp(StatUtils.mean(offset.toArray()));
		
		// get group manually
		List<RealMatrix> ys = object.splitIntoGroups(group);
		
		// split y into group by sample
		// group1
		RealMatrix y1 = ys.get(0);
		RealVector libSize1 = object.getNormalizedLibSize(group[0]);
				
		// Each library's prior count is priorCount scaled by its size relative to the arithmetic
		// mean size. Example: 0.125 with 2e6 against a mean of 1e6 gives 0.25.
		RealVector priorCountVec1 = libSize1.mapMultiply(priorCount).mapDivide(StatUtils.mean(libSizeVec.toArray()));
		// The offset adds twice the prior count to each library size, matching the prior added to
		// its counts.
		RealVector offsetAug1 = BasicFunctions.log(BasicFunctions.sumBetweenVectors(libSize1, priorCountVec1.mapMultiply(2.0)));
		int n1 = libSize1.getDimension();
		RealMatrix tmp1 = MatrixUtils.createRealMatrix(ntags, n1);
		for (int i=0; i< ntags; i++) {
			tmp1.setRowVector(i, priorCountVec1);
		}
		
		// Every row gets the same per-column prior counts added.
		RealMatrix s1 = BasicFunctions.sumBetweenMatrixes(y1, tmp1);
		
		RealVector abundance1 = EdgeR.mglmOneGroup(s1, ArrayUtils.toObject(dispersion.toArray()), ArrayUtils.toObject(offsetAug1.toArray()), null, null);
		
		// group2
		RealMatrix y2 = ys.get(1);
		RealVector libSize2 = object.getNormalizedLibSize(group[1]);
				
		RealVector priorCountVec2 = libSize2.mapMultiply(priorCount).mapDivide(StatUtils.mean(libSizeVec.toArray()));
		RealVector offsetAug2 = BasicFunctions.log(BasicFunctions.sumBetweenVectors(libSize2, priorCountVec2.mapMultiply(2.0)));
		int n2 = libSize2.getDimension();
		RealMatrix tmp2 = MatrixUtils.createRealMatrix(ntags, n2);
		for (int i=0; i< ntags; i++) {
			tmp2.setRowVector(i, priorCountVec2);
		}
		
		RealMatrix s2 = BasicFunctions.sumBetweenMatrixes(y2, tmp2);
		
		RealVector abundance2 = EdgeR.mglmOneGroup(s2, ArrayUtils.toObject(dispersion.toArray()), ArrayUtils.toObject(offsetAug2.toArray()), null, null);
		
		// Group 2 minus group 1, divided by ln 2 to turn a natural-log difference into log2 units.
		RealVector logFC = abundance2.subtract(abundance1).mapDivide(Math.log(2));
		
		// This abundance uses the unaugmented counts of both groups with the plain log offsets,
		// and exp(abundance) gives a per-tag mean per unit library size.
		RealVector abundance = EdgeR.mglmOneGroup(y, ArrayUtils.toObject(dispersion.toArray()), ArrayUtils.toObject(offset.toArray()), null, null);
		RealVector e = BasicFunctions.exp(abundance);
		RealMatrix inputMean = MatrixUtils.createRealMatrix(ntags, n1);
		for (int i=0; i<inputMean.getColumnDimension(); i++) {
			inputMean.setColumnVector(i, e);
		}
		// outputMean must be taken while inputMean still holds the bare e columns, before it is
		// scaled by library size on the next line.
		RealMatrix outputMean = inputMean.scalarMultiply(libSizeAverage);
		
		inputMean = BasicFunctions.multiplicityVectorToMatrixByAvailableRow(libSize1, inputMean);
		logger.debug("y1 q2qnbinom");
		// The group-1 counts are passed with their per-sample means and the means at the common
		// library size; the exact tests then work on the returned values.
		y1 = EdgeR.q2qnbinom(y1, inputMean, outputMean, dispersion);
		
		// The matrices are rebuilt with n2 columns, because group 2 can have a different number of
		// samples.
		inputMean = MatrixUtils.createRealMatrix(ntags, n2);
		for (int i=0; i<inputMean.getColumnDimension(); i++) {
			inputMean.setColumnVector(i, e);
		}
		outputMean = inputMean.scalarMultiply(libSizeAverage);
		inputMean = BasicFunctions.multiplicityVectorToMatrixByAvailableRow(libSize2, inputMean);
		logger.debug("y2 q2qnbinom");
		y2 = EdgeR.q2qnbinom(y2, inputMean, outputMean, dispersion);
		
		logger.debug("Here");
		
		RealVector exactPvals = null;
		// Every test receives the same dispersion vector and bigCount; the small-p test is the
		// fallback for any other rejection region.
		if (rejectionRegion.equals(DOUBLE_TAIL)) {
			exactPvals = exactTestDoubleTail(y1, y2, ArrayUtils.toObject(dispersion.toArray()), bigCount);
		}
		else if (rejectionRegion.equals(DEVIANCE)) {
			exactPvals = exactTestDeviance(y1, y2, ArrayUtils.toObject(dispersion.toArray()), bigCount);
		}
		else {
			exactPvals = exactTestSmallP(y1, y2, ArrayUtils.toObject(dispersion.toArray()), bigCount);
		}
		
		
		RealVector aveLogCpm = object.getAveLogCPM();
		// A stored average log CPM is reused; only when it is absent is it computed from the
		// object.
		if (aveLogCpm == null) {
			aveLogCpm = EdgeR.aveLogCPM(object, null, null, null);
		}
		// A LinkedHashMap keeps the keys in insertion order: logFC, logCPM, PValue.
		Map<String, RealVector > deOut = new LinkedHashMap<>();
		deOut.put("logFC", logFC);
		deOut.put("logCPM",aveLogCpm);
		deOut.put("PValue", exactPvals);
		
		logger.debug("ExactTest END");
		return deOut;
	}
}

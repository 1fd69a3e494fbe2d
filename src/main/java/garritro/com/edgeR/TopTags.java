/*
 * Adjusts p-value vectors for multiple testing using the method names listed in pAdjustMethods,
 * and prints a ranked table of test results. adjustPValue normalizes the method name, drops NaN
 * and infinite p-values while keeping the original count n for the multipliers, and passes the
 * rest to getAdjustPvalue. That method sorts, scales by rank-based multipliers, takes a running
 * maximum or minimum, caps at 1 for most methods and restores the input order through the inverse
 * ordering ro. topTags reads the PValue, logCPM and logFC vectors from a result map, picks an
 * ordering, adjusts and prints the top n lines.
 */
package garritro.com.edgeR;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.StatUtils;

public class TopTags {

	public static final String _HOLM_ = "holm";
	public static final String _HOCHBERG_ = "hochberg";
	public static final String _HOMMEL_ = "hommel";
	public static final String _BONFERRONI_ = "bonferroni";
	public static final String _BH_ = "BH";
	public static final String _BY_ = "BY";
	public static final String _FDR_ = "fdr";
	public static final String _NONE_ = "none";
	
	public static String[] pAdjustMethods = {_HOLM_, _HOCHBERG_, _HOMMEL_,
		_BONFERRONI_, _BH_, _BY_, _FDR_, _NONE_};
	
	public static RealVector adjustPValue(RealVector p, String method) throws Exception{
		// A null method defaults to BH and "fdr" is treated as BH; with one value or none the
		// input is returned as is.
		if (method == null) method = _BH_;
			
		int n = p.getDimension();
			
		if (method.equals(_FDR_)) method = _BH_;
			
		if (n <= 1) return p;
			
		// With two tests, Hommel is computed as Hochberg.
		if (n == 2) if(method.equals(_HOMMEL_)) method = _HOCHBERG_;
		
		List<Integer> originalIndex = new ArrayList<Integer>();
		List<Double> newP = new ArrayList<Double>();
		List<Integer> nnaList = new ArrayList<Integer>();
		// Non-finite p-values are dropped, so the result is shorter than the input whenever any
		// were present: [0.01, NaN, 0.04] gives n = 3, lp = 2 and p = [0.01, 0.04].
		for(int i = 0; i < p.getDimension(); i++){
			if(!Double.isNaN(p.getEntry(i)) && !Double.isInfinite(p.getEntry(i))) {
				newP.add(p.getEntry(i));
				originalIndex.add(i);
				nnaList.add(1);
			}
			else nnaList.add(0);
		}
		int lp = newP.size();
		p = MatrixUtils.createRealVector(ArrayUtils.toPrimitive(
				newP.toArray(new Double[newP.size()])));
		
		
		if (n < lp) return p;
		if (n==2) if (method.equals(_HOMMEL_)) method = _HOCHBERG_;
		
		return getAdjustPvalue(method, p, n, lp);
	}

	private static RealVector getAdjustPvalue(String method, RealVector p, int n, int lp) throws Exception{

		if(method.equals(_BONFERRONI_)){
			// Each p-value is multiplied by the full count n and capped at 1; 0.02 with n = 3
			// becomes 0.06.
			return BasicFunctions.pmin(1.0, p.mapMultiply(n));
		}
		else if(method.equals(_HOLM_)){
			RealVector i = BasicFunctions.seq_len(lp);
			RealVector o = BasicFunctions.order(p);
			// ro is the ordering of o, which maps the sorted results back to each value's original
			// position.
			RealVector ro = BasicFunctions.order(o);
			// Multipliers n - i + 1 over seq_len(lp); the running maximum that follows keeps
			// adjusted values from decreasing along the sorted order.
			RealVector a = i.mapMultiply(-1.0).mapAdd(n).mapAdd(1);
			RealVector pO = BasicFunctions.reorder(p, o);
			RealVector b = BasicFunctions.multiplicityBetweenVectors(a, pO);
			RealVector cummaxVec = BasicFunctions.cummax(b);
			RealVector pminVec = BasicFunctions.pmin(1.0, cummaxVec);
			RealVector ret = BasicFunctions.reorder(pminVec, ro);
			return ret;
		}
		else if(method.equals(_HOMMEL_)){
			
			if (n > lp) {
				// Dropped values are padded back as p-values of 1 so that the procedure runs on
				// all n tests.
				p = p.append(BasicFunctions.rep(1.0, n - lp));
			}
			RealVector i = BasicFunctions.seq_len(n);
			RealVector o = BasicFunctions.order(p);
			p = BasicFunctions.reorder(p, o);
			RealVector ro = BasicFunctions.order(o);
			// Every entry of q and pa starts as the smallest n * p / i over the sorted values.
			RealVector q = BasicFunctions.rep(StatUtils.min(
					BasicFunctions.divideBetweenVectors(p, i).mapMultiply(n).toArray()), n); 
			RealVector pa = q.copy();
			
			// For each j from n - 1 down to 2, the first n - j + 1 sorted values become min(j * p,
			// q1), where q1 is the smallest j * p / k over the remaining j - 1 values with k from
			// 2 to j; those remaining entries copy q at position n - j, and pa keeps the
			// element-wise maximum. pi2 and divider must have equal length: with inclusive ranges
			// both hold j - 1 entries.
			for(int j = n - 1; j >= 2; j--){
				RealVector ij = BasicFunctions.seq(0.0, n - j, 1.0, null);
				RealVector i2 = BasicFunctions.seq(n - j + 1, n - 1, 1.0, null);
				RealVector pij = p.getSubVector((int)ij.getEntry(0), ij.getDimension());
				RealVector pi2 = p.getSubVector((int)i2.getEntry(0), i2.getDimension());
				RealVector divider = BasicFunctions.seq(2.0, j, 1.0, null);
				RealVector minVec = BasicFunctions.divideBetweenVectors(pi2.mapMultiply(j), divider);
				
				double q1 = StatUtils.min(minVec.toArray());
				RealVector qij  = BasicFunctions.pmin(pij.mapMultiply(j), q1);
				
				for(int k = 0; k < ij.getDimension(); k++) {
					q.setEntry((int)ij.getEntry(k), qij.getEntry(k));
				}
				
				for(int k = 0; k < i2.getDimension(); k++) {
					q.setEntry((int)i2.getEntry(k), q.getEntry(n - j));
				}
				
				pa = BasicFunctions.pmax(pa, q);
			}
			
			if( lp < n ){
				// When padding was added, only the first lp entries of the inverse ordering and of
				// the result are kept, so the output has one value per finite input.
				return BasicFunctions.reorder(BasicFunctions.pmax(pa, p), ro.getSubVector(0, lp)).getSubVector(0, lp);
			}
			else{
				return BasicFunctions.reorder(BasicFunctions.pmax(pa, p), ro);
			}
		}
		else if(method.equals(_HOCHBERG_)){
			
			// i counts down from lp to 1, paired with the order from order(p, true); the
			// multipliers n - i + 1 then run from n - lp + 1 up to n.
			double[] tmp = BasicFunctions.seq(1.0, lp, 1.0, null).toArray();
			ArrayUtils.reverse(tmp);
			RealVector i = MatrixUtils.createRealVector(tmp);
			RealVector o = BasicFunctions.order(p, true);
			RealVector ro = BasicFunctions.order(o);
			RealVector inner = BasicFunctions.multiplicityBetweenVectors(
					i.mapMultiply(-1.0).mapAdd(n).mapAdd(1), 
					BasicFunctions.reorder(p, o) 
					);
			
			// The running minimum keeps results monotone across the sorted order before capping at
			// 1.
			RealVector cuminVec = BasicFunctions.cummin(inner);
			return BasicFunctions.reorder(BasicFunctions.pmin(1.0, cuminVec), ro);
		}
		else if(method.equals(_BH_)){
			double[] tmp = BasicFunctions.seq(1.0, lp, 1.0, null).toArray();
			ArrayUtils.reverse(tmp);
			RealVector i = MatrixUtils.createRealVector(tmp);
			RealVector o = BasicFunctions.order(p, true);
			RealVector ro = BasicFunctions.order(o);
			
			// Multipliers n / i; with n = lp = 3 and i = [3, 2, 1] they are [1, 1.5, 3].
			RealVector op = BasicFunctions.divideBetweenVectors(
					BasicFunctions.rep(n, i.getDimension()), i);
			
			RealVector po = BasicFunctions.reorder(p, o);
			RealVector cumMinVec = BasicFunctions.cummin(
					BasicFunctions.multiplicityBetweenVectors(op, po));
			RealVector pminVec = BasicFunctions.pmin(1.0, cumMinVec);
			RealVector ret = BasicFunctions.reorder(pminVec, ro);
			return ret;	
		}
		else if(method.equals(_BY_)){
			
			double[] tmp = BasicFunctions.seq(1.0, lp, 1.0, null).toArray();
			ArrayUtils.reverse(tmp);
			RealVector i = MatrixUtils.createRealVector(tmp);
			RealVector o = BasicFunctions.order(p, true);
			RealVector ro = BasicFunctions.order(o);
			RealVector divider = BasicFunctions.seq(1.0, n, 1.0, null);
			RealVector operand = BasicFunctions.rep(1.0, divider.getDimension());
			// q is the harmonic sum of 1/k for k from 1 to n; for n = 3 it is about 1.833, so the
			// multipliers q * n / i are about [1.833, 2.75, 5.5].
			double q = StatUtils.sum(BasicFunctions.divideBetweenVectors(operand, divider).toArray());
			RealVector a = BasicFunctions.divideBetweenVectors(
					BasicFunctions.rep(q*n, i.getDimension()), i);
			RealVector b = BasicFunctions.reorder(p, o);
			
			// A running min keeps results monotone, as in BH.
			return BasicFunctions.reorder(
					BasicFunctions.pmin(1.0, BasicFunctions.cummin(BasicFunctions.multiplicityBetweenVectors(a, b)))
					, ro);
		}
		else {
			// "none" or unknown method: p is returned unchanged
			return p;
		}
	}
	
	public static void topTags(Map<String, RealVector> object, Integer n, String method, String sortBy) throws Exception{
		
		// Defaults: ten rows, BH adjustment, ordered by p-value.
		if (n == null) n = 10;
		if (method == null) method = _BH_;
		if (sortBy == null) sortBy = "PValue";
		
		RealVector pvalueVec = object.get("PValue");
		RealVector aveLogCpmVec = object.get("logCPM");
		RealVector logFCVec = object.get("logFC");
		
		// n is capped at the number of tags so that the print loop stays in range.
		n = Math.min(n, pvalueVec.getDimension());
		
		RealVector o = null;
		
		RealVector alfc = BasicFunctions.abs(logFCVec);
		// "logFC" uses the first n entries of the ordering of absolute fold changes, "PValue"
		// orders by p-value with the negated absolute logFC as second key, and any other value
		// keeps the stored order of the first n tags.
		if(sortBy.equals("logFC")) {
			o = BasicFunctions.order(alfc, true).getSubVector(0, n);
		}
		else if(sortBy.equals("PValue")){
			o = BasicFunctions.order(pvalueVec, alfc.mapMultiply(-1), false);
		}
		else {
			o = BasicFunctions.seq(0.0, n - 1, 1.0, null);
		}
		
		// First, adjust PValues
		RealVector adjPvalue = null;
		// With "none" no adjustment is made and the printed lines omit the last column.
		if (!method.equals(_NONE_)){
			adjPvalue = adjustPValue(pvalueVec, method);
		}
		
		// One line per top tag: index, logFC, logCPM, PValue and the adjusted p-value.
		for (int i = 0; i < n; i++) {
			// Each value is read at the original tag position idx taken from the ordering.
			int idx = (int) o.getEntry(i);
			String line = idx + " " + logFCVec.getEntry(idx) + " " + aveLogCpmVec.getEntry(idx) + " " + pvalueVec.getEntry(idx);
			if (adjPvalue != null) line += " " + adjPvalue.getEntry(idx);
			System.out.println(line);
		}
	}
	
}

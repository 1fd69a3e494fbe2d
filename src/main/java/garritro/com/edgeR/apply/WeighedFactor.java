/*
 * Gives each column a scaling factor against ref: per-row log2 ratios of proportions are filtered,
 * trimmed by rank on both the ratio and the mean log proportion, then averaged, weighted by v if
 * doWeighting is set, and returned as a power of 2.
 */
package garritro.com.edgeR.apply;

import garritro.com.edgeR.BasicFunctions;
import garritro.com.util.Utilities;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.StatUtils;

public class WeighedFactor implements Function<RealVector, RealMatrix> {
	private RealVector ref;
	
	private double logratioTrim;
	private double sumTrim;
	private boolean doWeighting;
	private double aCutOff;
	
	
	public WeighedFactor(RealVector ref, double logratioTrim,double sumTrim,boolean doWeighting , double aCutOff) {
		this.ref = ref;
		
		this.logratioTrim = logratioTrim;
		this.sumTrim = sumTrim;
		this.doWeighting = doWeighting;
		this.aCutOff = aCutOff;
	}
	@Override
	public RealVector function(RealMatrix x) throws Exception {
		RealVector vec = new ArrayRealVector(x.getColumnDimension());
		for(int i=0;i<x.getColumnDimension();i++) {
			double f = calcFactorWeighted(x.getColumnVector(i), ref, logratioTrim, sumTrim, doWeighting, aCutOff);
			vec.setEntry(i, f);
		}
		return vec;
	}
	
	public static double calcFactorWeighted(RealVector obs, RealVector ref, double logratioTrim,double sumTrim,boolean doWeighting , double aCutOff) throws Exception {
		double nO = StatUtils.sum(obs.toArray());
		double nR = StatUtils.sum(ref.toArray());
		
		RealVector logR = new ArrayRealVector(obs.getDimension());
		
		double[] obsArr = obs.toArray();
		double[] refArr = ref.toArray();
		
		for(int i=0;i<obsArr.length;i++) {
			// Example: obs 4 of 100 against ref 2 of 100 gives log2(0.04/0.02)=1; a zero count
			// yields a value that is not finite.
			double logr = Utilities.log2((obsArr[i]/nO)/(refArr[i]/nR));
			logR.setEntry(i, logr);
		}
		
		RealVector absE = new ArrayRealVector(obs.getDimension());
		for(int i=0;i<obsArr.length;i++) {
			double abse = (Utilities.log2(obsArr[i]/nO) + Utilities.log2(refArr[i]/nR))/2;
			absE.setEntry(i, abse);
		}
		
		RealVector v = new ArrayRealVector(obs.getDimension());
		for(int i=0;i<obsArr.length;i++) {
			// With obs 4 of 100 this term is 96/100/4 = 0.24; v later divides into the weighted
			// sums.
			double vVal = (nO-obsArr[i])/nO/obsArr[i] + (nR-refArr[i])/nR/refArr[i];
			v.setEntry(i, vVal);
		}
		
		// Rows are kept only where logR and absE pass BasicFunctions.isFinite and absE passes
		// getCountCondition with aCutOff; the same mask filters all three vectors so they stay
		// aligned.
		int[] fin = BasicFunctions.getAndOperationAboutArray(BasicFunctions.getAndOperationAboutArray(BasicFunctions.isFinite(logR), BasicFunctions.isFinite(absE)),BasicFunctions.getCountCondition(absE, aCutOff));
		logR = BasicFunctions.getSatisfiedValue(logR, fin);
		absE = BasicFunctions.getSatisfiedValue(absE, fin);
		v = BasicFunctions.getSatisfiedValue(v, fin);
		
		int n = Utilities.sum(fin);
		// Example: n=10 and logratioTrim 0.3 give loL 4 and hiL 7, rank bounds that trim from each
		// end.
		double loL = Math.floor(n*logratioTrim)+1;
		double hiL = n+1-loL;
		
		double loS = Math.floor(n*sumTrim)+1;
		double hiS = n+1-loS;
		
		RealVector rankLogR = BasicFunctions.rank(logR);
		int[] log1 = BasicFunctions.getBooleanVector(rankLogR, loL, false);
		int[] log2 = BasicFunctions.getBooleanVector(rankLogR, hiL, true);
		
		RealVector rankabsE = BasicFunctions.rank(absE);
		int[] abs1 = BasicFunctions.getBooleanVector(rankabsE, loS, false);
		int[] abs2 = BasicFunctions.getBooleanVector(rankabsE, hiS, true);
		
		// Only rows flagged by all four rank tests survive, so both trims apply at once.
		int[] keepArray = BasicFunctions.getAndOperationAboutArray(BasicFunctions.getAndOperationAboutArray(BasicFunctions.getAndOperationAboutArray(log1, log2), abs1), abs2);
		
		RealVector newLogR = BasicFunctions.getSatisfiedValue(logR, keepArray);
		RealVector newV = BasicFunctions.getSatisfiedValue(v, keepArray);
		
		double f=0.0;
		
		if(doWeighting) {
			// The weighted log ratio is sumOfQuotients(newLogR, newV) over sumOfQuotients(1.0,
			// newV), then 2 is raised to it.
			f = Math.pow(2, BasicFunctions.sumOfQuotients(newLogR, newV)/BasicFunctions.sumOfQuotients(1.0, newV));
			return f;
		} else {
			// Unweighted: 2 to the plain mean; an empty newLogR gives NaN from StatUtils.mean.
			f = Math.pow(2,StatUtils.mean(newLogR.toArray()));
			return f;
		}
	}

}

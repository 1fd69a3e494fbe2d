/*
 * Measures the spread of each matrix column as the absolute gap between two quantiles placed
 * symmetrically around the median, using Quantile.quantile for each.
 */
package garritro.com.edgeR.apply;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class QuantNorm implements Function<RealVector, RealMatrix> {
	private double percent;
	
	public QuantNorm(double percent) {
		this.percent = percent;
	}
	@Override
	public RealVector function(RealMatrix x) throws Exception {
		RealVector vec = new ArrayRealVector(x.getColumnDimension());
		for(int i=0;i<x.getColumnDimension();i++) {
			double eval = quantNorm(x.getColumnVector(i), percent);
			vec.setEntry(i, eval);
		}
		return vec;
	}
	
	public static double quantNorm(RealVector vec, double percent) throws Exception {
		// For percent 50: low 0.25, high 0.75, so the result is the interquartile range; percent
		// within 0..100 keeps both in [0, 1].
		double low = 0.5*(100-percent)/100;
		double high = 0.5*(100+percent)/100;
		double difference = Math.abs(Quantile.quantile(vec, low) - Quantile.quantile(vec, high));
		
		return difference;
	}

}

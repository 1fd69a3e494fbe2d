/*
 * Gives each column's p-quantile from its sorted values, interpolating linearly between the two
 * neighbouring order statistics.
 */
package garritro.com.edgeR.apply;

import java.util.Arrays;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class Quantile implements Function<RealVector, RealMatrix> {

	private double p;
	
	public Quantile(double p) {
		this.p = p;
	}

	@Override
	public RealVector function(RealMatrix x) throws Exception {
		RealVector vec = new ArrayRealVector(x.getColumnDimension());
		for(int i=0;i<x.getColumnDimension();i++) {
			double eval = quantile(x.getColumnVector(i), p);
			vec.setEntry(i, eval);
		}
		return vec;
	}
	
	public static double quantile(RealVector vec, double probs) throws Exception {
		double n = vec.getDimension();
		
		double[] vector = vec.toArray();
		Arrays.sort(vector);
		
		// Worked case: n=5, probs=0.3 gives index 2.2, j1=1, j2=2 and weight 0.2, so the result is
		// 0.8*vector[1]+0.2*vector[2]; probs outside [0,1] or an empty vector push j1 or j2 out of
		// the array.
		double index = 1 + (n - 1) * probs;
		int j1 = (int) Math.floor(index) - 1;
		int j2 = (int) Math.ceil(index) - 1;
		
		double qs = vector[j1];
		// linear interpolation weight between the two neighbouring order statistics
		double p = index - Math.floor(index);
		qs = (1-p)*qs + p * vector[j2];
		return qs;
	}

}

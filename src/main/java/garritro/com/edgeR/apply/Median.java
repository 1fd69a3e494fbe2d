/*
 * Gives, per column, the median of the column's entries divided by the gm entry of the same row;
 * gm needs at least one entry per matrix row.
 */
package garritro.com.edgeR.apply;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.StatUtils;

public class Median implements Function<RealVector, RealMatrix> {
	private RealVector gm;
	
	public Median(RealVector gm) {
		this.gm = gm;
	}
	@Override
	public RealVector function(RealMatrix x) throws Exception {
		RealVector vec = new ArrayRealVector(x.getColumnDimension());
		for(int col=0;col<x.getColumnDimension();col++) {
			List<Double> list = new ArrayList<Double>();
			double[] u = x.getColumn(col);
			for(int i=0;i<u.length;i++) {
				double divider = gm.getEntry(i);
				// Zero divisors are skipped and only positive ratios are kept.
				if(divider!=0) {
					double value = u[i]/gm.getEntry(i);
					if(value>0) {
						list.add(value);
					}
				}
			}
			// With no surviving ratio the array is empty and percentile returns NaN.
			double median = StatUtils.percentile(ArrayUtils.toPrimitive(list.toArray(new Double[list.size()])), 50);
			vec.setEntry(col, median);
		}
		return vec;
	}

}

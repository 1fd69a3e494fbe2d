/*
 * Builds running row totals: output row 0 is input row 0, and each later output row is
 * BasicFunctions.sumBetweenVectors of the previous output row and the current input row.
 */
package garritro.com.edgeR.apply;

import garritro.com.edgeR.BasicFunctions;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class CumSum implements Function<RealMatrix, RealMatrix> {

	@Override
	public RealMatrix function(RealMatrix x) throws Exception {
		RealMatrix cumsum = MatrixUtils.createRealMatrix(x.getRowDimension(), x.getColumnDimension());
		RealVector cumVec = null;
		for(int i=0;i<x.getRowDimension();i++) {
			RealVector currentVector = x.getRowVector(i);
			// The first row has nothing before it, so it seeds the running vector.
			if(cumVec == null) {
				cumVec = currentVector;
				cumsum.setRowVector(i, cumVec);
			} else {
				RealVector newVec = BasicFunctions.sumBetweenVectors(cumVec, currentVector);
				cumsum.setRowVector(i, newVec);
				cumVec = newVec;
			}
		}
		return cumsum;
	}
	
}

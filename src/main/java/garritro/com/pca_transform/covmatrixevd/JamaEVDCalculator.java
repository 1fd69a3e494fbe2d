package garritro.com.pca_transform.covmatrixevd;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

/**
 * Eigen-decomposition of a symmetric covariance matrix by Jama.
 */
public class JamaEVDCalculator implements CovarianceMatrixEVDCalculator {

	@Override
	public EVDResult run(Matrix covMatrix) {
		EigenvalueDecomposition evd = covMatrix.eig();
		return new EVDResult(evd.getRealEigenvalues(), evd.getV());
	}
}

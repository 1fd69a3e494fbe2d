package garritro.com.pca_transform.covmatrixevd;

import Jama.Matrix;

/**
 * The interface to be implemented by the classes 
 * providing the services to calculate the 
 * eigen values and corresponding 
 * eigen vectors for the co-variance matrix.
 *
 */

public interface CovarianceMatrixEVDCalculator {
	
	public EVDResult run(Matrix covMatrix);
}

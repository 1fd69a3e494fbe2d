package garritro.com.pca_transform.covmatrixevd;

import Jama.Matrix;

/**
 * Eigenvalues of a covariance matrix and the eigenvectors that stand in the columns of
 * eigenvectors, in the same order.
 */
public class EVDResult {
	public final double[] eigenvalues;
	public final Matrix eigenvectors;

	public EVDResult(double[] eigenvalues, Matrix eigenvectors) {
		this.eigenvalues = eigenvalues;
		this.eigenvectors = eigenvectors;
	}
}

package garritro.com.pca_transform;

import java.util.Arrays;
import java.util.Comparator;

import garritro.com.pca_transform.covmatrixevd.EVDResult;
import garritro.com.pca_transform.covmatrixevd.JamaEVDCalculator;
import Jama.Matrix;

/**
 * Principal component analysis: learns the column means and the principal axes of the data it is
 * built with, and projects data on those axes.
 */
public class PCA {

	public enum TransformationType {
		ROTATION
	}

	private final double[] means;
	/** Principal axes in the columns, largest eigenvalue first. */
	private final Matrix axes;

	public PCA(Matrix data) {
		int n = data.getRowDimension();
		int d = data.getColumnDimension();
		means = new double[d];
		for (int j = 0; j < d; j++) {
			for (int i = 0; i < n; i++)
				means[j] += data.get(i, j) / n;
		}
		Matrix centred = center(data);
		Matrix cov = centred.transpose().times(centred).times(1.0 / (n - 1));
		EVDResult evd = new JamaEVDCalculator().run(cov);

		Integer[] order = new Integer[d];
		for (int j = 0; j < d; j++)
			order[j] = j;
		final double[] values = evd.eigenvalues;
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(values[b], values[a]);
			}
		});
		axes = new Matrix(d, d);
		for (int j = 0; j < d; j++) {
			for (int i = 0; i < d; i++)
				axes.set(i, j, evd.eigenvectors.get(i, order[j]));
		}
	}

	/**
	 * ROTATION: the data centred on the learned means and projected on the principal axes, n rows
	 * by d columns.
	 */
	public Matrix transform(Matrix data, TransformationType type) {
		return center(data).times(axes);
	}

	private Matrix center(Matrix data) {
		Matrix centred = data.copy();
		for (int i = 0; i < centred.getRowDimension(); i++) {
			for (int j = 0; j < centred.getColumnDimension(); j++)
				centred.set(i, j, centred.get(i, j) - means[j]);
		}
		return centred;
	}
}

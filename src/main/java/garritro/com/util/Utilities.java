package garritro.com.util;

/**
 * Small helpers shared by the packages: null strings, coordinate bounds, logs, sums and array
 * boxing.
 */
public class Utilities {

	public static String nulltoEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Max and min of column 0 (x) and column 1 (y) of a coordinate matrix.
	 */
	public static double getMaxX(double[][] mat) {
		return getBound(mat, 0, true);
	}

	public static double getMinX(double[][] mat) {
		return getBound(mat, 0, false);
	}

	public static double getMaxY(double[][] mat) {
		return getBound(mat, 1, true);
	}

	public static double getMinY(double[][] mat) {
		return getBound(mat, 1, false);
	}

	private static double getBound(double[][] mat, int col, boolean max) {
		double bound = mat[0][col];
		for (int i = 1; i < mat.length; i++) {
			bound = max ? Math.max(bound, mat[i][col]) : Math.min(bound, mat[i][col]);
		}
		return bound;
	}

	public static boolean isAlphabetic(char c) {
		return Character.isLetter(c);
	}

	public static double log2(double x) {
		return Math.log(x) / Math.log(2d);
	}

	public static int sum(int[] arr) {
		int sum = 0;
		for (int i = 0; i < arr.length; i++) {
			sum += arr[i];
		}
		return sum;
	}

	public static Object[][] toObject(int[][] arr) {
		Object[][] obj = new Object[arr.length][];
		for (int i = 0; i < arr.length; i++) {
			obj[i] = new Object[arr[i].length];
			for (int j = 0; j < arr[i].length; j++) {
				obj[i][j] = Integer.valueOf(arr[i][j]);
			}
		}
		return obj;
	}

	/**
	 * Unboxes an array of Double (or other Number) cells.
	 */
	public static double[] toConvertFromObjectToPrimitiveArray(Object[] arr) {
		double[] val = new double[arr.length];
		for (int i = 0; i < arr.length; i++) {
			val[i] = ((Number) arr[i]).doubleValue();
		}
		return val;
	}
}

package garritro.com.vienna;

/**
 * Stand-in for the NAView layout, which no served package has: it places the bases evenly on a
 * circle, 15 apart, rather than laying out loops and helices.
 */
public class Naview {

	/**
	 * Fills x and y from index 0 to the length, as simple_xy_coordinates does, and returns the
	 * length.
	 */
	public int naview_xy_coordinates(short[] pair_table, float[] x, float[] y) {
		int length = pair_table[0];
		double step = 2 * Math.PI / (length + 1);
		double radius = 15.0 / (2 * Math.sin(step / 2));
		for (int i = 0; i <= length; i++) {
			x[i] = (float) (radius * Math.cos(i * step));
			y[i] = (float) (radius * Math.sin(i * step));
		}
		return length;
	}
}

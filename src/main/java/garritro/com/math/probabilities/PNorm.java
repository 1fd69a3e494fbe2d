package garritro.com.math.probabilities;

import org.apache.commons.math3.special.Erf;

/**
 * The normal distribution function, as R's pnorm: lowerTail gives P[X <= x], otherwise P[X > x];
 * logP gives the natural log, computed in log space so that far tails do not underflow.
 */
public class PNorm {

	private static final double LN_SQRT_2PI = 0.5 * Math.log(2 * Math.PI);

	public static Double pnorm5(double x, double mean, double sd, boolean lowerTail, boolean logP) {
		if (Double.isNaN(x) || Double.isNaN(mean) || Double.isNaN(sd) || sd < 0)
			return Double.NaN;
		double z = (x - mean) / sd;
		if (!lowerTail)
			z = -z;
		return logP ? logPhi(z) : phi(z);
	}

	/** P[Z <= z] for the standard normal. */
	static double phi(double z) {
		if (z < 0)
			return 0.5 * Erf.erfc(-z / Math.sqrt(2));
		return 1 - 0.5 * Erf.erfc(z / Math.sqrt(2));
	}

	/**
	 * log P[Z <= z]. Below -20, where erfc heads for underflow, from the asymptotic expansion
	 * log(phi(z)/-z) + log(1 - 1/z^2 + 3/z^4 - 15/z^6 ...).
	 */
	static double logPhi(double z) {
		if (z == Double.NEGATIVE_INFINITY)
			return Double.NEGATIVE_INFINITY;
		if (z < -20) {
			double z2 = z * z;
			double term = 1, sum = 1;
			for (int k = 1; k <= 12; k++) {
				term *= -(2 * k - 1) / z2;
				sum += term;
			}
			return -0.5 * z2 - Math.log(-z) - LN_SQRT_2PI + Math.log(sum);
		}
		if (z < 0)
			return Math.log(0.5 * Erf.erfc(-z / Math.sqrt(2)));
		return Math.log1p(-0.5 * Erf.erfc(z / Math.sqrt(2)));
	}
}

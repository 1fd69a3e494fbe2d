/*
 * Turns p into a plain lower-tail probability and inverts commons-math3's BetaDistribution at it,
 * with an inverse accuracy of 1e-14; NaN input, a negative shape or a probability outside [0, 1]
 * gives NaN.
 */
package garritro.com.math.probabilities;

import org.apache.commons.math3.distribution.BetaDistribution;

/**
 * The beta quantile function, as R's qbeta, by commons-math3's BetaDistribution.
 */
public class QBeta {

	public static Double qbeta(double p, double shape1, double shape2, boolean lowerTail, boolean logP) {
		if (Double.isNaN(p) || Double.isNaN(shape1) || Double.isNaN(shape2) || shape1 < 0 || shape2 < 0)
			return Double.NaN;
		double pLower = logP ? (lowerTail ? Math.exp(p) : -Math.expm1(p)) : (lowerTail ? p : 1 - p);
		if (pLower < 0 || pLower > 1)
			return Double.NaN;
		return new BetaDistribution(null, shape1, shape2, 1e-14).inverseCumulativeProbability(pLower);
	}
}

package garritro.com.math.probabilities;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.solvers.BrentSolver;

/**
 * The gamma quantile function, as R's qgamma with shape and scale: a bracketed root search on the
 * log probability of the smaller tail, so far tails keep their precision.
 */
public class QGamma {

	public static Double qgamma(double p, double shape, double scale, boolean lowerTail, boolean logP) {
		if (Double.isNaN(p) || Double.isNaN(shape) || Double.isNaN(scale) || shape < 0 || scale <= 0)
			return Double.NaN;
		double logp = logP ? p : Math.log(p);
		if (logp > 0 || Double.isNaN(logp))
			return Double.NaN;
		if (logp == Double.NEGATIVE_INFINITY)
			return lowerTail ? 0 : Double.POSITIVE_INFINITY;
		if (logp == 0)
			return lowerTail ? Double.POSITIVE_INFINITY : 0;
		if (shape == 0)
			return 0.0;

		// Solve in the smaller tail: a lower-tail log p above log(1/2) is an upper-tail
		// log(1 - p) below it.
		if (logp > -Math.log(2)) {
			logp = PGamma.log1mExp(logp);
			lowerTail = !lowerTail;
		}
		final double target = logp;
		final boolean lower = lowerTail;
		final double a = shape;
		// Increasing in x for the lower tail, decreasing for the upper.
		UnivariateFunction f = new UnivariateFunction() {
			public double value(double x) {
				double v = PGamma.logPgamma(x, a, lower) - target;
				return lower ? v : -v;
			}
		};
		double lo = shape, hi = shape;
		while (f.value(lo) > 0)
			lo /= 2;
		while (f.value(hi) < 0)
			hi *= 2;
		if (lo == hi)
			return lo * scale;
		double root = new BrentSolver(1e-15, 1e-300).solve(10000, f, lo, hi);
		return root * scale;
	}
}

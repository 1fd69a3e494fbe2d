package garritro.com.math.probabilities;

import org.apache.commons.math3.special.Gamma;

/**
 * The gamma distribution function, as R's pgamma with shape and scale. Tail probabilities are
 * computed as logs (the series for the lower tail, the continued fraction for the upper, each
 * with its prefactor kept as a log), so far tails do not underflow on the log scale.
 */
public class PGamma {

	private static final double EPS = 1e-16;
	private static final int MAX_ITER = 100000;

	public static Double pgamma(double x, double shape, double scale, boolean lowerTail, boolean logP) {
		if (Double.isNaN(x) || Double.isNaN(shape) || Double.isNaN(scale) || shape < 0 || scale <= 0)
			return Double.NaN;
		double logp = logPgamma(x / scale, shape, lowerTail);
		return logP ? logp : Math.exp(logp);
	}

	/**
	 * log P[X <= x] (lowerTail) or log P[X > x] for the gamma with scale 1.
	 */
	static double logPgamma(double x, double shape, boolean lowerTail) {
		if (x <= 0)
			return lowerTail ? Double.NEGATIVE_INFINITY : 0;
		if (x == Double.POSITIVE_INFINITY)
			return lowerTail ? 0 : Double.NEGATIVE_INFINITY;
		if (shape == 0)
			return lowerTail ? 0 : Double.NEGATIVE_INFINITY;
		// The series serves below shape+1, where the lower tail is the smaller; the continued
		// fraction above it. The other tail is log(1 - exp(tail)).
		boolean series = x < shape + 1;
		double tail = series ? logLowerSeries(x, shape) : logUpperFraction(x, shape);
		return series == lowerTail ? tail : log1mExp(tail);
	}

	/** log(1 - exp(a)) for a <= 0, accurate on both sides of -log 2. */
	static double log1mExp(double a) {
		return a > -Math.log(2) ? Math.log(-Math.expm1(a)) : Math.log1p(-Math.exp(a));
	}

	/** log P(shape, x) = -x + shape*log(x) - lgamma(shape+1) + log(sum x^n / ((shape+1)...(shape+n))). */
	private static double logLowerSeries(double x, double shape) {
		double term = 1, sum = 1;
		for (int n = 1; n < MAX_ITER; n++) {
			term *= x / (shape + n);
			sum += term;
			if (term < sum * EPS)
				break;
		}
		return -x + shape * Math.log(x) - Gamma.logGamma(shape + 1) + Math.log(sum);
	}

	/** log Q(shape, x) by Lentz's continued fraction, its prefactor -x + shape*log(x) - lgamma(shape). */
	private static double logUpperFraction(double x, double shape) {
		double tiny = 1e-300;
		double b = x + 1 - shape;
		double c = 1 / tiny;
		double d = 1 / b;
		double h = d;
		for (int i = 1; i < MAX_ITER; i++) {
			double an = -i * (i - shape);
			b += 2;
			d = an * d + b;
			if (Math.abs(d) < tiny) d = tiny;
			c = b + an / c;
			if (Math.abs(c) < tiny) c = tiny;
			d = 1 / d;
			double delta = d * c;
			h *= delta;
			if (Math.abs(delta - 1) < EPS)
				break;
		}
		return -x + shape * Math.log(x) - Gamma.logGamma(shape) + Math.log(h);
	}
}

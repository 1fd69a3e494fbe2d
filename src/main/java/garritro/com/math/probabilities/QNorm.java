/*
 * Computes a normal quantile in three stages: NaN input, the two end points and a zero sd are
 * settled first; p is then mapped to a lower-tail probability; and one rational approximation
 * serves the centre, two others the tails, with the standard result scaled by sd and shifted by
 * mean.
 */
package garritro.com.math.probabilities;

/**
 * The normal quantile function, as R's qnorm, by Wichura's algorithm AS241 (PPND16), which takes a
 * log probability directly in the tails.
 */
public class QNorm {

	public static Double qnorm(double p, double mean, double sd, boolean lowerTail, boolean logP) {
		if (Double.isNaN(p) || Double.isNaN(mean) || Double.isNaN(sd))
			return Double.NaN;
		double lowerEnd = lowerTail ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		// Probability 0, or log probability minus infinity, maps to the lower end, which is plus
		// infinity when lowerTail is false.
		if (logP ? p == Double.NEGATIVE_INFINITY : p == 0)
			return lowerEnd;
		if (logP ? p == 0 : p == 1)
			return -lowerEnd;
		if ((logP ? p > 0 : (p < 0 || p > 1)) || sd < 0)
			return Double.NaN;
		if (sd == 0)
			return mean;

		// pLower: the lower-tail probability; q = pLower - 0.5.
		double pLower = logP ? (lowerTail ? Math.exp(p) : -Math.expm1(p)) : (lowerTail ? p : 1 - p);
		double q = pLower - 0.5;
		double val;
		// The central approximation covers pLower from 0.075 to 0.925, where r = 0.180625 - q*q is
		// 0.425 squared minus q squared.
		if (Math.abs(q) <= 0.425) {
			double r = 0.180625 - q * q;
			val = q * (((((((r * 2509.0809287301226727 + 33430.575583588128105) * r + 67265.770927008700853) * r
					+ 45921.953931549871457) * r + 13731.693765509461125) * r + 1971.5909503065514427) * r
					+ 133.14166789178437745) * r + 3.387132872796366608)
					/ (((((((r * 5226.495278852854561 + 28729.085735721942674) * r + 39307.89580009271061) * r
							+ 21213.794301586595867) * r + 5394.1960214247511077) * r + 687.1870074920579083) * r
							+ 42.313330701600911252) * r + 1.);
			return mean + sd * val;
		}
		// r = sqrt(-log(the smaller tail)), taken from the log when one is given.
		double logTail;
		// Taking the log straight from p when logP is set keeps far tails: a lower-tail log p of
		// -1000 has pLower 0, yet logTail is -1000, r is about 31.6 and the far branch applies.
		if (q < 0)
			logTail = logP ? (lowerTail ? p : Math.log(-Math.expm1(p))) : Math.log(pLower);
		else
			logTail = logP ? (lowerTail ? Math.log(-Math.expm1(p)) : p) : Math.log(lowerTail ? 1 - p : p);
		double r = Math.sqrt(-logTail);
		// r <= 5 means the smaller tail is at least exp(-25), about 1.4e-11.
		if (r <= 5.) {
			r -= 1.6;
			val = (((((((r * 7.7454501427834140764e-4 + .0227238449892691845833) * r + .24178072517745061177) * r
					+ 1.27045825245236838258) * r + 3.64784832476320460504) * r + 5.7694972214606914055) * r
					+ 4.6303378461565452959) * r + 1.42343711074968357734)
					/ (((((((r * 1.05075007164441684324e-9 + 5.475938084995344946e-4) * r + .0151986665636164571966) * r
							+ .14810397642748007459) * r + .68976733498510000455) * r + 1.6763848301838038494) * r
							+ 2.05319162663775882187) * r + 1.);
		} else {
			r -= 5.;
			val = (((((((r * 2.01033439929228813265e-7 + 2.71155556874348757815e-5) * r + .0012426609473880784386) * r
					+ .026532189526576123093) * r + .29656057182850489123) * r + 1.7848265399172913358) * r
					+ 5.4637849111641143699) * r + 6.6579046435011037772)
					/ (((((((r * 2.04426310338993978564e-15 + 1.4215117583164458887e-7) * r + 1.8463183175100546818e-5) * r
							+ 7.868691311456132591e-4) * r + .0148753612908506148525) * r + .13692988092273580531) * r
							+ .59983220655588793769) * r + 1.);
		}
		if (q < 0.0)
			val = -val;
		return mean + sd * val;
	}
}

package garritro.com.math.probabilities;

import org.apache.commons.math3.special.Beta;

/**
 * The beta distribution function, as R's pbeta. The upper tail is taken as I(1-x; shape2, shape1)
 * rather than 1 - I(x; shape1, shape2), so a small upper tail keeps its precision.
 */
public class PBeta {

	public static Double pbeta(double x, double shape1, double shape2, boolean lowerTail, boolean logP) {
		if (Double.isNaN(x) || Double.isNaN(shape1) || Double.isNaN(shape2) || shape1 < 0 || shape2 < 0)
			return Double.NaN;
		double p;
		if (x <= 0)
			p = lowerTail ? 0 : 1;
		else if (x >= 1)
			p = lowerTail ? 1 : 0;
		else
			p = lowerTail ? Beta.regularizedBeta(x, shape1, shape2) : Beta.regularizedBeta(1 - x, shape2, shape1);
		return logP ? Math.log(p) : p;
	}
}

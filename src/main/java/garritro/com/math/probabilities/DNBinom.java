package garritro.com.math.probabilities;

import org.apache.commons.math3.special.Gamma;

/**
 * The negative binomial density with mean mu and size, as R's dnbinom(x, size, mu = mu).
 */
public class DNBinom {

	public static Double dnbinom_mu(int x, double size, double mu, boolean logP) {
		if (Double.isNaN(size) || Double.isNaN(mu) || size < 0 || mu < 0)
			return Double.NaN;
		double logd;
		if (x < 0)
			logd = Double.NEGATIVE_INFINITY;
		else if (mu == 0 || size == 0)
			logd = x == 0 ? 0 : Double.NEGATIVE_INFINITY;
		else
			// size*log(size/(size+mu)) is written -size*log1p(mu/size), which stays accurate
			// when size is large.
			logd = Gamma.logGamma(x + size) - Gamma.logGamma(size) - Gamma.logGamma(x + 1.0)
					- size * Math.log1p(mu / size) + x * (Math.log(mu) - Math.log(size + mu));
		return logP ? logd : Math.exp(logd);
	}
}

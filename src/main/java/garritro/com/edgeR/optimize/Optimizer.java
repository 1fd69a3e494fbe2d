package garritro.com.edgeR.optimize;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;

/**
 * One-dimensional search as R's optimize: Brent's method over [lower, upper].
 */
public class Optimizer {

	/**
	 * Searches f.commonCondLogLikDerDelta(x, der) over [lower, upper]; a null bound is the
	 * interval's end, and a null tol is R's default, the fourth root of machine epsilon. The
	 * result holds "maximum" (or "minimum") and "objective". args stands for R's further
	 * arguments of f, which Function does not take.
	 */
	public static Map<String, Double> optimize(final Function f, Double[] interval, Double lower, Double upper,
			Boolean maximum, Double tol, final Long der, Object args) throws Exception {
		if (lower == null) lower = Math.min(interval[0], interval[1]);
		if (upper == null) upper = Math.max(interval[0], interval[1]);
		if (tol == null) tol = Math.pow(Math.ulp(1d), 0.25);
		boolean max = maximum != null && maximum;

		UnivariateFunction objective = new UnivariateFunction() {
			public double value(double x) {
				try {
					return f.commonCondLogLikDerDelta(x, der);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		BrentOptimizer optimizer = new BrentOptimizer(Math.sqrt(Math.ulp(1d)), tol / 3);
		UnivariatePointValuePair pair = optimizer.optimize(new MaxEval(1000), new UnivariateObjectiveFunction(objective),
				max ? GoalType.MAXIMIZE : GoalType.MINIMIZE, new SearchInterval(lower, upper));

		Map<String, Double> map = new HashMap<String, Double>();
		map.put(max ? "maximum" : "minimum", pair.getPoint());
		map.put("objective", pair.getValue());
		return map;
	}
}

/*
 * Checks BasicFunctions' normal, gamma, beta and negative binomial functions and EdgeR.q2qnbinom
 * against fixed reference numbers. Each comparison uses a tolerance relative to the expected
 * value, so tiny and very large results are judged alike. On the probability calls the two
 * booleans select the lower or upper tail first, then whether probabilities are natural logs. The
 * far-tail cases are only finite on the log scale.
 */
package garritro.com.edgeR;

import static org.junit.Assert.assertEquals;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.Test;

/**
 * BasicFunctions' probability wrappers and EdgeR.q2qnbinom against values R gives.
 */
public class ProbabilityFunctionsTest {

	/**
	 * The tolerance is one millionth of the expected value, so -804.608442 allows about 0.0008 and
	 * 4.16e-12 allows about 4e-18; an expected value of exactly zero would need an exact match.
	 */
	static void near(double expected, double actual) {
		assertEquals(expected, actual, Math.abs(expected) * 1e-6);
	}

	@Test
	public void normalTailsOnTheLogScale() throws Exception {
		near(0.9331927987, BasicFunctions.pnorm(1.5, 0.0, 1.0, true, false));
		near(-1.841021645, BasicFunctions.pnorm(12, 10.0, 2.0, false, true));
		// Forty standard deviations out, the tail probability is far below the smallest double, so
		// only its log, about -804.6, can be held; the mirrored lower tail at -40 must give the
		// same number.
		near(-804.608442, BasicFunctions.pnorm(40, 0.0, 1.0, false, true));
		near(-804.608442, BasicFunctions.pnorm(-40, 0.0, 1.0, true, true));
		near(1.959963985, BasicFunctions.qnorm(0.975, 0.0, 1.0, true, false));
		near(8.293843441, BasicFunctions.qnorm(-3.0, 5.0, 2.0, false, true));
		// A log probability of -800 puts the quantile near 39.88 standard deviations from the
		// mean, and switching to the upper tail only flips the sign.
		near(-39.88469484, BasicFunctions.qnorm(-800.0, 0.0, 1.0, true, true));
		near(39.88469484, BasicFunctions.qnorm(-800.0, 0.0, 1.0, false, true));
	}

	@Test
	public void gammaTailsOnTheLogScale() throws Exception {
		near(0.5939941503, BasicFunctions.pgamma(3.0, 2.0, 1.5, true, false));
		near(-2.661352787, BasicFunctions.pgamma(30.0, 10.0, 2.0, false, true));
		near(-1066.021646, BasicFunctions.pgamma(9000.0, 5000.0, 1.0, false, true));
		near(-1623.348342, BasicFunctions.pgamma(0.5, 300.0, 1.0, true, true));
		near(2.517520485, BasicFunctions.qgamma(0.5, 2.0, 1.5, true, false));
		near(38.96321818, BasicFunctions.qgamma(-5.0, 10.0, 2.0, false, true));
		// The log tail is close to the pgamma result above but the shape is 6000, not 5000, so the
		// answer is not 9000; it checks the inverse deep in the upper tail.
		near(10308.11709, BasicFunctions.qgamma(-1066.022, 6000.0, 1.0, false, true));
		near(15.94796592, BasicFunctions.qgamma(-600.0, 300.0, 1.0, true, true));
	}

	@Test
	public void betaAndNegativeBinomial() throws Exception {
		near(0.579825, BasicFunctions.pbeta(0.3, 2.0, 5.0, true, false));
		near(4.161267873e-12, BasicFunctions.pbeta(0.62, 1500.0, 1200.0, false, false));
		near(0.2644499833, BasicFunctions.qbeta(0.5, 2.0, 5.0, true, false));
		near(0.5556001344, BasicFunctions.qbeta(0.5, 1500.5, 1200.25, true, false));
		near(0.09504298379, BasicFunctions.dnbinom(5, 10.0, 3.0, false));
		near(0.03552556621, BasicFunctions.dnbinom(0, 2.5, 7.0, false));
		near(-5.187318637, BasicFunctions.dnbinom(120, 30000.0, 100.0, true));
		near(-12.1503906, BasicFunctions.dnbinom(40, 0.5, 2.0, true));
	}

	@Test
	public void probabilitiesZeroAndOneGiveTheEndsOfTheSupport() throws Exception {
		// With log false, probability 0 maps to the lower end of the support; with log true, 0
		// means log(1), so the same input maps to the upper end.
		assertEquals(Double.NEGATIVE_INFINITY, BasicFunctions.qnorm(0.0, 0.0, 1.0, true, false), 0);
		assertEquals(Double.POSITIVE_INFINITY, BasicFunctions.qnorm(0.0, 0.0, 1.0, true, true), 0);
		// A log probability of negative infinity is probability 0, which for a gamma maps to its
		// lower bound 0.
		assertEquals(0.0, BasicFunctions.qgamma(Double.NEGATIVE_INFINITY, 2.0, 1.0, true, true), 0);
		assertEquals(Double.POSITIVE_INFINITY, BasicFunctions.qgamma(0.0, 2.0, 1.0, true, true), 0);
		// Upper-tail probability 0 leaves nothing beyond the quantile, so the result is positive
		// infinity.
		assertEquals(Double.POSITIVE_INFINITY, BasicFunctions.qgamma(0.0, 2.0, 1.0, false, false), 0);
		assertEquals(Double.NEGATIVE_INFINITY, BasicFunctions.pgamma(0.0, 2.0, 1.0, true, true), 0);
		assertEquals(0.0, BasicFunctions.pbeta(1.0, 2.0, 5.0, false, false), 0);
	}

	@Test
	public void q2qnbinomMatchesTheReference() throws Exception {
		// x holds the counts, and in and out hold means paired with them entry by entry; rows line
		// up with the dispersion vector of length three.
		double[][] x = { { 1750, 1700 }, { 0, 3 }, { 9000, 3000 } };
		double[][] in = { { 1650, 1650 }, { 1, 1 }, { 5000, 5000 } };
		double[][] out = { { 1800, 1800 }, { 1.2, 1.2 }, { 6000, 6000 } };
		// The first block is expected for dispersion 0 and the second for dispersion 0.1.
		double[][][] expected = {
				{ { 1904.411, 1852.2198 }, { 0.05227744, 3.384016 }, { 10344.95, 3792.9386 } },
				{ { 1909.071, 1854.5395 }, { 0.04732058, 3.407087 }, { 10799.15, 3600.3783 } } };
		// Dispersion 0 is the Poisson limit of the negative binomial, so both that limit and a
		// real overdispersion are covered.
		double[] dispersion = { 0, 0.1 };
		for (int d = 0; d < 2; d++) {
			RealMatrix result = EdgeR.q2qnbinom(MatrixUtils.createRealMatrix(x), MatrixUtils.createRealMatrix(in),
					MatrixUtils.createRealMatrix(out),
					MatrixUtils.createRealVector(new double[] { dispersion[d], dispersion[d], dispersion[d] }));
			// All six entries are compared for each dispersion.
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 2; j++)
					near(expected[d][i][j], result.getEntry(i, j));
		}
	}
}

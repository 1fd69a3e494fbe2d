/*
 * Pins small behaviours of BasicFunctions, EdgeR and CommonCondLogLikDerDelta with hand-checked
 * vectors: ranks and orders are 0-based, filters return positions or 0/1 flags, matrix reductions
 * go per column, and each derivative is checked against a central difference of the next lower
 * one.
 */
package garritro.com.edgeR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import garritro.com.edgeR.optimize.CommonCondLogLikDerDelta;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.junit.Test;

/**
 * Rules the edgeR pipeline rests on: ties in rank and order, filters, pmin/pmax, the moving
 * average's ends, the likelihood's derivatives and the error paths that throw.
 */
public class BasicFunctionsTest {

	static RealVector vec(double... values) {
		return MatrixUtils.createRealVector(values);
	}

	@Test
	public void rankAndOrderKeepTiesInInputOrder() throws Exception {
		// Ranks are 0-based and ties share their mean: the two 10s would take 0 and 1, so each
		// gets 0.5, and 20 gets 2.
		assertArrayEquals(new double[] { 0.5, 2, 0.5 }, BasicFunctions.rank(vec(10, 20, 10)).toArray(), 0);
		// order returns 0-based positions; the two 1s at positions 1 and 3 keep that order, and
		// with true the two 3s keep positions 0 then 3.
		assertArrayEquals(new double[] { 1, 3, 0, 2 }, BasicFunctions.order(vec(3, 1, 4, 1)).toArray(), 0);
		assertArrayEquals(new double[] { 2, 0, 3, 1 }, BasicFunctions.order(vec(3, 1, 4, 3), true).toArray(), 0);
		// Equal first keys are ordered by the second key, in the same direction.
		assertArrayEquals(new double[] { 2, 1, 0 },
				BasicFunctions.order(vec(0.1, 0.1, 0.01), vec(-0.5, -1, 0), false).toArray(), 0);
	}

	@Test
	public void filtersTestNotEqual() throws Exception {
		assertArrayEquals(new Integer[] { 1, 2 }, BasicFunctions.getFilterList(vec(0, 2, -1), "!=", 0.0));
		assertArrayEquals(new double[] { 0, 1, 1 },
				BasicFunctions.getFilterListWithTrueOrFalse(vec(0, 2, -1), "!=", 0.0).toArray(), 0);
		assertArrayEquals(new double[] { 0, 1, 1 },
				BasicFunctions.getFilterListWithTrueOrFalse(vec(0, 2, -1), "!=", vec(0, 0, 0)).toArray(), 0);
	}

	@Test
	public void reductionsAndTestsTakeEveryEntryAndTheGivenThreshold() throws Exception {
		assertEquals(6, BasicFunctions.prod(vec(2, 3)), 0);
		// Column sums: 1+3 = 4 and 2+4 = 6.
		assertArrayEquals(new double[] { 4, 6 }, BasicFunctions
				.getRealVectorFromRealMatrix(MatrixUtils.createRealMatrix(new double[][] { { 1, 2 }, { 3, 4 } })).toArray(), 0);
		// One flag per column, 1 only when every entry in it is finite; the NaN and the infinity
		// clear columns 1 and 2.
		assertArrayEquals(new int[] { 1, 0, 0 }, BasicFunctions.isFinite(MatrixUtils.createRealMatrix(
				new double[][] { { 1, Double.NaN, 1 }, { 2, 3, Double.POSITIVE_INFINITY } })));
		assertEquals(false, BasicFunctions.any(new int[] { 1, 2 }, false, 5));
		assertEquals(true, BasicFunctions.any(new int[] { 7 }, false, 5));
	}

	@Test
	public void pminAndPmaxTakeEntrywiseBounds() throws Exception {
		assertArrayEquals(new double[] { 3, 1, 7 }, BasicFunctions.pmin(vec(5, 1, 7), vec(3, 4, 9)).toArray(), 0);
		assertArrayEquals(new double[] { 5, 4, 9 }, BasicFunctions.pmax(vec(5, 1, 7), vec(3, 4, 9)).toArray(), 0);
		// A scalar first argument is compared with each entry: min(1, 1.5) = 1 and min(1, 0.2) =
		// 0.2.
		assertArrayEquals(new double[] { 1, 0.2 }, BasicFunctions.pmin(1.0, vec(1.5, 0.2)).toArray(), 0);
		assertArrayEquals(new double[] { 0.5, 0.9 }, BasicFunctions.pmax(0.5, vec(0.1, 0.9)).toArray(), 0);
	}

	@Test
	public void movingAverageShrinksItsDivisorAtTheEnds() throws Exception {
		RealMatrix x = MatrixUtils.createColumnRealMatrix(new double[] { 1, 2, 3, 4, 5 });
		// With the flag true a window of 3 averages what exists at each end: (1+2)/2 = 1.5 and
		// (4+5)/2 = 4.5.
		assertArrayEquals(new double[] { 1.5, 2, 3, 4, 4.5 },
				EdgeR.movingAverageByCol(x, 3.0, true).getColumn(0), 1e-12);
		// With the flag false only full windows give values: five entries and a window of 5 leave
		// one, their mean 3.
		assertArrayEquals(new double[] { 3 }, EdgeR.movingAverageByCol(x, 5.0, false).getColumn(0), 1e-12);
	}

	@Test
	public void likelihoodDerivativesMatchFiniteDifferences() throws Exception {
		RealMatrix y = MatrixUtils.createRealMatrix(new double[][] { { 3, 10, 4 }, { 0, 2, 7 } });
		double delta = 0.2, h = 1e-5;
		for (long der = 1; der <= 2; der++) {
			// The derivative of order der should equal (f(delta+h) - f(delta-h)) / 2h taken on
			// order der-1, to 1e-6, with h = 1e-5.
			RealVector below = CommonCondLogLikDerDelta.condLogLikDerDelta(y, delta - h, der - 1);
			RealVector above = CommonCondLogLikDerDelta.condLogLikDerDelta(y, delta + h, der - 1);
			assertArrayEquals(above.subtract(below).mapDivide(2 * h).toArray(),
					CommonCondLogLikDerDelta.condLogLikDerDelta(y, delta, der).toArray(), 1e-6);
		}
	}

	@Test(expected = RuntimeException.class)
	public void q2qnbinomRejectsANegativeCount() throws Exception {
		RealMatrix one = MatrixUtils.createRealMatrix(new double[][] { { 1 } });
		EdgeR.q2qnbinom(MatrixUtils.createRealMatrix(new double[][] { { -1 } }), one, one, vec(0.1));
	}
}

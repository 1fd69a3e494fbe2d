/*
 * Runs the edgeR pipeline end to end and in parts: normalisation factors, cpm and rpkm, filtering,
 * common and tagwise dispersion, exact tests under three rejection regions, p-value adjustment and
 * topTags output. load rereads counts.tsv on each call, so every test builds its own DGEList and
 * none sees another's changes; small builds a five-gene, three-library table for hand-sized cases.
 * near compares with a relative tolerance, and printedTopTags swaps System.out to read what
 * topTags prints.
 */
package garritro.com.edgeR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import garritro.com.edgeR.model.CountDataModel;
import garritro.com.edgeR.test.DataFrame;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.junit.Test;

/**
 * The edgeR pipeline on counts.tsv, against values R's edgeR gives for the same table.
 */
public class EdgeRTest {

	/**
	 * A path relative to the working directory, so the tests must run from the project root.
	 */
	static final String COUNTS = "src/test/resources/counts.tsv";
	/**
	 * One label per count column, in column order: four N libraries, then three T.
	 */
	static final String[] GROUPS = { "N", "N", "N", "N", "T", "T", "T" };

	/** The table as DGEList.main reads it: DataFrame, columns 0..7, CountDataModel. */
	static DGEList load() throws Exception {
		Object[][] matrix = DataFrame.getInstance().readFile(COUNTS, "\t", true, 0).getData();
		// getSub2DimensionalArray keeps columns 0 to 7, the names plus the seven libraries of
		// GROUPS, leaving the gene lengths in column 8 to geneLengths; the two zeros put the
		// header in row 0 and the names in column 0.
		return new DGEList(new CountDataModel(DGEList.getSub2DimensionalArray(matrix, 0, 7), GROUPS, 0, 0));
	}

	static double[] geneLengths() throws Exception {
		Object[][] matrix = DataFrame.getInstance().readFile(COUNTS, "\t", true, 0).getData();
		// One length per data row: row 0 is the header, so len[i - 1] belongs to row i, in the
		// same order as the count rows.
		double[] len = new double[matrix.length - 1];
		for (int i = 1; i < matrix.length; i++)
			len[i - 1] = Double.parseDouble(matrix[i][8].toString());
		return len;
	}

	/**
	 * The allowed error is rel times the expected magnitude, so an expected 0 must be met exactly;
	 * tests whose expected values include zeros use an absolute floor instead.
	 */
	static void near(double[] expected, RealVector actual, double rel) {
		for (int i = 0; i < expected.length; i++)
			assertEquals("entry " + i, expected[i], actual.getEntry(i), Math.abs(expected[i]) * rel);
	}

	static void near(double[] expected, double[] actual, double rel) {
		near(expected, MatrixUtils.createRealVector(actual), rel);
	}

	@Test
	public void normFactorsForEachMethod() throws Exception {
		near(new double[] { 1.177218, 1.127694, 1.139281, 1.156556, 0.818069, 0.8303616, 0.8415835 },
				EdgeR.calcNormFactors(load(), "TMM").getNormFactors(), 1e-4);
		near(new double[] { 1.182718, 1.104943, 1.189476, 1.15115, 0.8048614, 0.8120858, 0.8550041 },
				EdgeR.calcNormFactors(load(), "RLE").getNormFactors(), 1e-4);
		near(new double[] { 1.269475, 1.31614, 1.113646, 1.049493, 0.8321763, 0.7753707, 0.7936375 },
				EdgeR.calcNormFactors(load(), "upperquartile").getNormFactors(), 1e-4);
		near(new double[] { 1, 1, 1, 1, 1, 1, 1 }, EdgeR.calcNormFactors(load(), "none").getNormFactors(), 1e-12);
	}

	@Test
	public void cpmAndRpkmPlainAndLog() throws Exception {
		RealMatrix counts = load().getCountData();
		double[] len = geneLengths();
		// Row [0] is the first gene across the seven libraries. The log forms sit near log2 of the
		// plain ones, as log2(18306.41) is about 14.16, and cpm over rpkm, 18306.41 / 4092.647 =
		// 4.47, is that gene's length in kilobases, matching 14.1608 - 11.99956 = 2.16 =
		// log2(4.47).
		near(new double[] { 18306.41, 41237.49, 19591.69, 54778.91, 65072.7, 74114.64, 56360.09 },
				EdgeR.cpm(counts.copy(), null, false, null)[0], 1e-4);
		near(new double[] { 14.1608, 15.33198, 14.25865, 15.74156, 15.98995, 16.17763, 15.78261 },
				EdgeR.cpm(counts.copy(), null, true, 0.25)[0], 1e-4);
		near(new double[] { 4092.647, 9219.201, 4379.989, 12246.57, 14547.89, 16569.34, 12600.07 },
				EdgeR.rpkm(counts.copy(), null, len, false, null)[0], 1e-4);
		near(new double[] { 11.99956, 13.17074, 12.0974, 13.58032, 13.82871, 14.01639, 13.62137 },
				EdgeR.rpkm(counts.copy(), null, len, true, 0.25)[0], 1e-4);
	}

	@Test
	public void doFilterKeepsGenesAboveOneCpmInEnoughSamples() throws Exception {
		DGEList dge = load();
		// doFilter changes dge in place: the count matrix itself shrinks to the 198 rows that pass
		// with the argument 3.
		dge.doFilter(3);
		assertEquals(198, dge.getCountData().getRowDimension());
	}

	@Test
	public void commonDispersion() throws Exception {
		DGEList dge = EdgeR.estimateCommonDisp(EdgeR.calcNormFactors(load(), "TMM"));
		// The tolerance is 1e-4 of the expected value, the same relative bound near uses.
		assertEquals(0.1217641, dge.getCommonDispersion(), 0.1217641 * 1e-4);
	}

	@Test
	public void exactTestDoubleTailWithCommonDispersion() throws Exception {
		DGEList dge = EdgeR.estimateCommonDisp(EdgeR.calcNormFactors(load(), "TMM"));
		Map<String, RealVector> result = ExactTest.exactTest(dge, null, "common", null, null, null);
		near(new double[] { 0.000203703, 6.92376e-06, 0.00393156, 0.0135135, 8.76506e-07, 0.166552, 5.31657e-05,
				1.87107e-12, 4.23555e-10, 1.04971e-06, 2.33887e-08, 4.75962e-05, 0.000898392, 0.000575381,
				1.2442e-08, 9.02649e-05, 1.57421e-05, 0.000479427, 0.00051947, 0.0235015, 1, 1, 2.27055e-05,
				0.866442, 1 }, result.get("PValue"), 1e-4);
		double[] logFC = { 1.42888, 2.33008, 1.21896, 1.05424, 2.43058, 1.76477, 1.58245, 3.06636, 2.77551,
				1.90955, -2.97828, -1.94621, -2.00255, -1.80973, -2.80254, -1.71439, -2.10594, -1.53951,
				-1.53269, -0.990996, 0, -1.59637, 1.63103, 0.0678032, 0.0362799 };
		// logFC is checked apart from near because it holds a 0: the bound 1e-4 times max(1,
		// |value|) is absolute below 1 and relative above, so 3.06636 may differ by about 3.1e-4.
		for (int i = 0; i < logFC.length; i++)
			assertEquals("logFC " + i, logFC[i], result.get("logFC").getEntry(i), 1e-4 * Math.max(1, Math.abs(logFC[i])));
	}

	@Test
	public void tagwiseDispersionForEachTrend() throws Exception {
		String[] trends = { "movingave", "loess", "none" };
		double[][] expected = {
				{ 0.115369, 0.180386, 0.142802, 0.162501, 0.141563, 0.221151, 0.0927168, 0.091044, 0.132347, 0.0837503 },
				{ 0.11947, 0.179311, 0.138049, 0.161618, 0.139361, 0.192964, 0.0949548, 0.0934848, 0.134545, 0.0829431 },
				{ 0.147505, 0.130859, 0.117762, 0.141774, 0.105938, 0.117632, 0.112918, 0.0882083, 0.119323, 0.096198 } };
		// Trend none is held to 1e-3 absolute, the smoothed trends to 2% of the expected value.
		for (int t = 0; t < trends.length; t++) {
			DGEList dge = EdgeR.estimateCommonDisp(EdgeR.calcNormFactors(load(), "TMM"));
			RealVector tagwise = EdgeR.estimateTagwiseDisp(dge, null, trends[t], null, null, null, null, null)
					.getTagwiseDispersion();
			for (int i = 0; i < 10; i++)
				assertEquals(trends[t] + " " + i, expected[t][i], tagwise.getEntry(i),
						t == 2 ? 1e-3 : 0.02 * expected[t][i]);
		}
		// Method optimize maximises each tag's own likelihood with the same prior as trend none.
		RealVector optimized = EdgeR.estimateTagwiseDisp(EdgeR.estimateCommonDisp(EdgeR.calcNormFactors(load(), "TMM")),
				null, null, null, "optimize", null, null, null).getTagwiseDispersion();
		for (int i = 0; i < 10; i++)
			assertEquals("optimize " + i, expected[2][i], optimized.getEntry(i), 1e-3);
	}

	/** The five genes of the reference zero-dispersion design, one column per group label. */
	static DGEList small(String... groups) throws Exception {
		// Five genes by three libraries; the third gene, g3, is zero everywhere, which the tests
		// below expect to give a p-value of 1 and a logFC of 0.
		double[][] counts = { { 10, 30, 5 }, { 100, 90, 50 }, { 0, 0, 0 }, { 7, 1, 9 }, { 6000, 7000, 1000 } };
		// Row 0 is the header and column 0 the names, as CountDataModel takes them from the
		// arguments 0, 0; counts are given as strings, like cells read from a file.
		Object[][] profile = new Object[6][4];
		profile[0] = new Object[] { "id", "a", "b", "c" };
		for (int i = 0; i < 5; i++) {
			profile[i + 1][0] = "g" + (i + 1);
			for (int j = 0; j < 3; j++)
				profile[i + 1][j + 1] = String.valueOf(counts[i][j]);
		}
		// Method none fixes every norm factor at 1.
		return EdgeR.calcNormFactors(new DGEList(new CountDataModel(profile, groups, 0, 0)), "none");
	}

	@Test
	public void namesOnOneSideLeaveTheOtherSideCounts() throws Exception {
		// The third argument names the header row and the fourth the name column; null leaves that
		// side unnamed, and its names become 0-based positions, "0" and "1".
		CountDataModel rows = new CountDataModel(new Object[][] { { "g1", "1", "2" }, { "g2", "3", "4" } }, null, null, 0);
		CountDataModel cols = new CountDataModel(new Object[][] { { "a", "b" }, { "1", "2" }, { "3", "4" } }, null, 0, null);
		for (CountDataModel model : new CountDataModel[] { rows, cols })
			assertArrayEquals(new double[][] { { 1, 2 }, { 3, 4 } }, model.getCountData().getData());
		assertArrayEquals(new String[] { "g1", "g2" }, rows.getRowNames());
		assertArrayEquals(new String[] { "0", "1" }, rows.getColNames());
		assertArrayEquals(new String[] { "0", "1" }, cols.getRowNames());
		assertArrayEquals(new String[] { "a", "b" }, cols.getColNames());
	}

	@Test
	public void zeroDispersionTakesTheBinomialTest() throws Exception {
		DGEList dge = small("A", "A", "B");
		// A dispersion of 0 set by hand, with libraries a and b in group A and c in group B.
		dge.setCommonDispersion(0.0);
		Map<String, RealVector> result = ExactTest.exactTest(dge, null, "common", null, null, null);
		near(new double[] { 0.4732945, 8.712369e-10, 1, 1.025615e-05, 0.2101665 }, result.get("PValue"), 1e-4);
		near(new double[] { 0.6326774, 1.709287, 0, 3.750230, -0.06332287 }, result.get("logFC"), 1e-4);
	}

	@Test
	public void noReplicatesSetsCommonDispersionZero() throws Exception {
		// Each group has one library, so there are no replicates to estimate from and the common
		// dispersion comes out 0; the two pairs then test A against B and A against C.
		DGEList dge = EdgeR.estimateCommonDisp(small("A", "B", "C"));
		assertEquals(0.0, dge.getCommonDispersion(), 0);
		near(new double[] { 0.009475304, 0.09493839, 1, 0.0703125, 0.9087589 },
				ExactTest.exactTest(dge, new String[] { "A", "B" }, "common", null, null, null).get("PValue"), 1e-4);
		near(new double[] { 0.1795654, 3.733797e-07, 1, 0.002349854, 0.2516327 },
				ExactTest.exactTest(dge, new String[] { "A", "C" }, "common", null, null, null).get("PValue"), 1e-4);
	}

	@Test
	public void devianceAndSmallPAgreeWithDoubleTail() throws Exception {
		DGEList dge = small("A", "A", "B");
		dge.setCommonDispersion(0.1);
		// doubletail is the reference that deviance and smallp are measured against below.
		RealVector doubleTail = ExactTest.exactTest(dge, null, "common", "doubletail", null, null).get("PValue");
		near(new double[] { 0.5338856, 0.004254047, 1, 0.0002965627, 0.9462564 }, doubleTail, 1e-4);
		// With no tagwise dispersion, auto and trended take the trended one.
		DGEList trended = small("A", "A", "B");
		// A trended dispersion of 0.1 for each of the five genes equals the common 0.1 above, so
		// auto and trended must reproduce the doubletail p-values to 1e-12.
		trended.setTrendedDispersion(BasicFunctions.rep(0.1, 5));
		for (String method : new String[] { "auto", "trended" })
			near(doubleTail.toArray(), ExactTest.exactTest(trended, null, method, null, null, null).get("PValue"), 1e-12);
		for (String region : new String[] { "deviance", "smallp" }) {
			RealVector p = ExactTest.exactTest(dge, null, "common", region, null, null).get("PValue");
			// Row 2, g3, has no counts, so every region gives it p 1 exactly.
			assertEquals(region, 1.0, p.getEntry(2), 0);
			for (int i : new int[] { 1, 3 }) {
				// The other regions may differ from doubletail, but within a factor of 10: the
				// log10 ratio must lie in [-1, 1].
				double ratio = Math.log10(p.getEntry(i) / doubleTail.getEntry(i));
				assertEquals(region + " " + i, 0, ratio, 1);
			}
			// They must also keep the ranking of rows 3, 1 and 0 from smallest p to largest.
			assertEquals(region, true, p.getEntry(3) < p.getEntry(1) && p.getEntry(1) < p.getEntry(0));
		}
		DGEList equal = small("A", "B", "C");
		// Comparing A with C puts one library on each side; in that balanced case deviance and
		// smallp must match doubletail to 1e-12.
		equal.setCommonDispersion(0.1);
		String[] pair = { "A", "C" };
		RealVector equalDoubleTail = ExactTest.exactTest(equal, pair, "common", "doubletail", null, null).get("PValue");
		for (String region : new String[] { "deviance", "smallp" })
			near(equalDoubleTail.toArray(), ExactTest.exactTest(equal, pair, "common", region, null, null).get("PValue"), 1e-12);
	}

	@Test
	public void aSingleLibraryIsRoundedLikeSummedLibraries() throws Exception {
		Double[] disp = { 0.1 };
		// A single library is rounded, 2.6 to 3 and 40.4 to 40, giving the same result as whole;
		// two sums its columns, 1.3+1.3 = 2.6 and 20.2+20.2 = 40.4, which round to the same 3 and
		// 40.
		RealMatrix fractional = MatrixUtils.createColumnRealMatrix(new double[] { 2.6, 40.4 });
		RealMatrix whole = MatrixUtils.createColumnRealMatrix(new double[] { 3, 40 });
		RealMatrix other = MatrixUtils.createColumnRealMatrix(new double[] { 7, 20 });
		RealMatrix two = MatrixUtils.createRealMatrix(new double[][] { { 1.3, 1.3 }, { 20.2, 20.2 } });
		near(ExactTest.exactTestDoubleTail(whole, other, disp, null).toArray(),
				ExactTest.exactTestDoubleTail(fractional, other, disp, null), 1e-12);
		near(ExactTest.exactTestDeviance(whole, two, disp, null).toArray(),
				ExactTest.exactTestDeviance(fractional, two, disp, null), 1e-12);
		near(ExactTest.exactTestSmallP(whole, two, disp, null).toArray(),
				ExactTest.exactTestSmallP(fractional, two, disp, null), 1e-12);
	}

	@Test
	public void adjustPValueForEveryMethod() throws Exception {
		// Ten p-values; bonferroni multiplies each by 10 and caps at 1, so 0.166552 gives 1, and
		// holm also multiplies the smallest, 1.87107e-12, by 10.
		RealVector p = MatrixUtils.createRealVector(new double[] { 0.000203703, 6.92376e-06, 0.00393156, 0.0135135,
				8.76506e-07, 0.166552, 5.31657e-05, 1.87107e-12, 4.23555e-10, 1.04971e-06 });
		String[] methods = { "holm", "hochberg", "hommel", "bonferroni", "BH", "fdr", "BY" };
		double[][] expected = {
				{ 0.000814813, 4.15426e-05, 0.0117947, 0.027027, 7.01205e-06, 0.166552, 0.000265829, 1.87107e-11, 3.81199e-09, 7.34799e-06 },
				{ 0.000814813, 4.15426e-05, 0.0117947, 0.027027, 7.01205e-06, 0.166552, 0.000265829, 1.87107e-11, 3.81199e-09, 7.34799e-06 },
				{ 0.000814813, 4.15426e-05, 0.0117947, 0.027027, 6.13554e-06, 0.166552, 0.000265829, 1.87107e-11, 3.81199e-09, 7.34799e-06 },
				{ 0.00203703, 6.92376e-05, 0.0393156, 0.135135, 8.76506e-06, 1, 0.000531657, 1.87107e-11, 4.23555e-09, 1.04971e-05 },
				{ 0.000291005, 1.38475e-05, 0.00491445, 0.015015, 2.62428e-06, 0.166552, 8.86095e-05, 1.87107e-11, 2.11777e-09, 2.62428e-06 },
				{ 0.000291005, 1.38475e-05, 0.00491445, 0.015015, 2.62428e-06, 0.166552, 8.86095e-05, 1.87107e-11, 2.11777e-09, 2.62428e-06 },
				{ 0.000852344, 4.0559e-05, 0.0143943, 0.0439784, 7.68644e-06, 0.487826, 0.000259534, 5.4803e-11, 6.20289e-09, 7.68644e-06 } };
		for (int m = 0; m < methods.length; m++)
			near(expected[m], TopTags.adjustPValue(p, methods[m]), 1e-4);
		near(p.toArray(), TopTags.adjustPValue(p, "none"), 0);

		// The reference case in another order: one adjusted value per finite p-value, in input order.
		RealVector withNaN = MatrixUtils.createRealVector(new double[] { 0.01, Double.NaN, 0.5, 0.03, 0.02 });
		RealVector hommel = TopTags.adjustPValue(withNaN, "hommel");
		assertEquals(4, hommel.getDimension());
		near(new double[] { 0.05, 1, 0.09, 0.06 }, hommel, 1e-9);
	}

	/** topTags' printed lines. */
	static String[] printedTopTags(Map<String, RealVector> result, int n, String method, String sortBy) throws Exception {
		// System.out is restored in finally, so a topTags that throws still leaves later output on
		// the console.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			TopTags.topTags(result, n, method, sortBy);
		} finally {
			System.setOut(out);
		}
		// trim drops the final line end, and the split accepts \n or \r\n, so lines match on
		// either platform.
		return buffer.toString().trim().split("\\r?\\n");
	}

	@Test
	public void pipelineTopTenMatchesTheReferenceOrder() throws Exception {
		DGEList dge = EdgeR.estimateTagwiseDisp(EdgeR.estimateCommonDisp(EdgeR.calcNormFactors(load(), "TMM")),
				null, null, null, null, null, null, null);
		Map<String, RealVector> result = ExactTest.exactTest(dge);
		String[] expected = { "ENSG00000008", "ENSG00000023", "ENSG00000009", "ENSG00000010", "ENSG00000015",
				"ENSG00000011", "ENSG00000005", "ENSG00000007", "ENSG00000002", "ENSG00000016" };
		String[] lines = printedTopTags(result, 10, "BH", "PValue");
		assertEquals(10, lines.length);
		RealVector adjusted = TopTags.adjustPValue(result.get("PValue"), "BH");
		for (int i = 0; i < 10; i++) {
			// Each printed line has five space-separated fields: field 0 is the gene's 0-based
			// row, field 3 its PValue and field 4 the BH-adjusted value, both compared exactly, so
			// printing must not round.
			String[] fields = lines[i].split(" ");
			int tag = Integer.parseInt(fields[0]);
			assertEquals(expected[i], dge.getRowNames()[tag]);
			assertEquals(5, fields.length);
			assertEquals(result.get("PValue").getEntry(tag), Double.parseDouble(fields[3]), 0);
			assertEquals(adjusted.getEntry(tag), Double.parseDouble(fields[4]), 0);
		}
	}

	@Test
	public void topTagsSortsByLogFCAndLeavesOutTheAdjustmentForNone() throws Exception {
		Map<String, RealVector> result = new HashMap<String, RealVector>();
		// Four genes; positions 1 and 2 share the smallest p-value, 0.01.
		result.put("logFC", MatrixUtils.createRealVector(new double[] { 0.5, -3, 2, 1 }));
		result.put("logCPM", MatrixUtils.createRealVector(new double[] { 1, 2, 3, 4 }));
		result.put("PValue", MatrixUtils.createRealVector(new double[] { 0.2, 0.01, 0.01, 0.5 }));
		String[] lines = printedTopTags(result, 3, "none", "logFC");
		assertEquals(3, lines.length);
		// With method none a line has four fields, row, logFC, logCPM and PValue, with no adjusted
		// column; sorting by logFC ranks by absolute value, so -3 comes before 2 and 1, and n = 3
		// leaves out 0.5.
		assertEquals("1 -3.0 2.0 0.01", lines[0]);
		assertEquals("2 2.0 3.0 0.01", lines[1]);
		assertEquals("3 1.0 4.0 0.5", lines[2]);
		// Equal p-values go to the larger absolute logFC.
		assertEquals("1", printedTopTags(result, 1, null, null)[0].split(" ")[0]);
	}
}

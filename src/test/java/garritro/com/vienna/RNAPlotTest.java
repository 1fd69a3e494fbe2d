/*
 * Folds a fixed 20-base sequence with RNAFold and draws it with RNAPlot. The SVG, GML and layout
 * coordinates are checked against counts taken from the dot-bracket structure. fold() also asserts
 * that there is one structure character per base.
 */
package garritro.com.vienna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import garritro.com.vienna.com.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The structure plot as SVG and GML, and its layout coordinates.
 */
public class RNAPlotTest {

	static final String SEQ = "GGGAAAUCCCAGCGAAAGCU";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static int occurrences(String text, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so "a((" splits on "(" into three
		// pieces and counts 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	String fold() {
		String structure = new RNAFold().makeStructure(SEQ);
		assertEquals(SEQ.length(), structure.length());
		return structure;
	}

	@Test
	public void svgHasALinePerPairAndATextPerBase() throws Exception {
		String structure = fold();
		File svg = folder.newFile("plot.svg");
		// A return of 1 means the file was written; the GML case below shows 0 for a folder path.
		assertEquals(1, new RNAPlot().svg_rna_plot(SEQ, structure, svg.getPath()));
		String text = new String(Files.readAllBytes(svg.toPath()), "UTF-8");
		// Each "(" opens one base pair, so the SVG must draw one line per pair.
		assertEquals(occurrences(structure, "("), occurrences(text, "<line "));
		assertEquals(SEQ.length(), occurrences(text, "<text "));
	}

	@Test
	public void layoutCoordinates() throws Exception {
		String structure = fold();
		// getCoordinateData returns one entry per base.
		assertEquals(SEQ.length(), new RNAPlot().getCoordinateData(SEQ, structure).length);

		float[] x = new float[SEQ.length() + 1];
		float[] y = new float[SEQ.length() + 1];
		// The call returns the number of bases it laid out.
		assertEquals(SEQ.length(), new RNAPlot().simple_xy_coordinates(Util.make_pair_table(structure), x, y));
		// Neighbouring entries of x and y must lie 15 units apart, within 0.001.
		for (int i = 1; i <= SEQ.length(); i++)
			assertEquals(15.0, Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]), 1e-3);
	}

	@Test
	public void gmlHoldsTheNodesAndPairEdges() throws Exception {
		String structure = "((((...))))";
		File gml = folder.newFile("plot.gml");
		assertEquals(1, new RNAPlot().gmlRNA("GGGGAAACCCC", structure, gml.getPath(), 'X'));
		String text = new String(Files.readAllBytes(gml.toPath()), "UTF-8");
		// One node and one graphics block per base of the 11, and one label A per unpaired A.
		assertEquals(11, occurrences(text, "node ["));
		assertEquals(11, occurrences(text, "graphics ["));
		assertEquals(3, occurrences(text, "label \"A\""));
		float[] x = new float[12];
		float[] y = new float[12];
		new Naview().naview_xy_coordinates(Util.make_pair_table(structure), x, y);
		// The expected node text reuses Naview's own float values for x[1] and y[1], so the test
		// depends on the GML matching that layout and its number formatting.
		assertTrue(text.contains("node [ id 2 label \"G\" graphics [ x " + x[1] + " y " + y[1] + " ]"));
		assertTrue(text.contains("edge [ source 1 target 11 ]"));
		assertTrue(text.contains("edge [ source 4 target 8 ]"));
		// 10 edges join neighbouring bases and 4 join the paired bases, from the outer pair 1–11
		// to the inner pair 4–8.
		assertEquals(10 + 4, occurrences(text, "edge ["));
		// Given a folder instead of a file path, gmlRNA cannot write and returns 0.
		assertEquals(0, new RNAPlot().gmlRNA("GGGGAAACCCC", structure, folder.getRoot().getPath(), 'x'));
	}
}

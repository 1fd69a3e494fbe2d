package garritro.com.vienna;

import Jama.Matrix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import garritro.com.pca_transform.PCA;
import garritro.com.util.Utilities;
import garritro.com.vienna.com.Util;

/**
 * Builds 2D layouts of an RNA secondary structure from its pair table, then writes them as SVG or
 * returns them as coordinates.
 */
public class RNAPlot {

	private float[] angle;
	private int[] loop_size;
	private int[] stack_size;
	private int lp;
	private int stk;
	/**
	 * Side of the SVG canvas in pixels.
	 */
	private final int SIZE = 452;
	private final double PI = 3.141592654; // circumference/diameter
	private final double PIHALF = (PI / 2.);

	private int rna_plot_type = 1; // 0=simple 1=naview;
	private Naview view = new Naview();

	/*-------------------------------------------------------------------------*/
	private void loop(int i, int j, short[] pair_table) {
		// Lays out bases i..j, closed by the pair (i-1, j+1); pair_table[p] is p's partner, or 0
		// if p is unpaired. count is the loop's polygon corners: 2 for the closing pair, plus 1
		// per unpaired base, plus 2 per inner pair. bubble counts only unpaired bases.
		int count = 2, r = 0, bubble = 0;
		short remember[] = new short[(1 + (j - i) / 5) * 2];
		int i_old = i - 1; // 1st orientation vector points from 1st unpaired
							// base to
							// pos. 0 !!
		j++; // j is pointing now behind the pair (i,j) for normal cases

		while (i != j) {
			int k, l, t;
			// Position 0 holds the length, not a partner, so it is stepped over like an unpaired
			// base.
			if ((t = pair_table[i]) == 0 || i == 0) {
				i++;
				count++;
				bubble++;
				continue;
			} else {
				int stack_flag;
				count += 2;
				k = i;
				l = t;
				remember[++r] = (short) k;
				remember[++r] = (short) t;
				i = t + 1; /* add pair (i,t) , set i after pair */
				int start_k = k;
				int start_l = l;
				stack_flag = 0;
				// Walks inward while (k, l) still pairs. Afterwards stack_flag is the number of
				// stacked pairs, and (k, l) sits just inside the innermost pair, where the
				// recursive call starts.
				do { // go along the stack region
					k++;
					l--;
					stack_flag++;
				} while (pair_table[k] == l);
				int fill = stack_flag - 2;
				if (stack_flag >= 2) {
					// loop entries and exits get an additional PI/2
					angle[start_k + 1 + fill] += PIHALF;
					angle[start_l - 1 - fill] += PIHALF;
					angle[start_k] += PIHALF;
					angle[start_l] += PIHALF;
					// An angle of PI inside a helix keeps its strands straight.
					if (stack_flag > 2) {
						// fill in the angles for the backbone
						while (fill >= 1) {
							angle[start_k + fill] = (float) PI;
							angle[start_l - fill] = (float) PI;
							fill--;
						}
					}
				}
				stack_size[++stk] = stack_flag;
				loop(k, l, pair_table);
				continue;
			}
		} /* end of while */

		// Interior angle of a regular polygon with count corners. For example, count = 6 gives
		// 2*PI/3.
		float delta = (float) PI * (count - 2) / count;
		remember[++r] = (short) j; // insert closing pair
		/* distribute the angles as evenly as possible over the loop disk */
		if (i_old < 0)
			i_old = 0;
		// Consumes remember two entries per pass. Each pass adds delta to every angle from the
		// previous pair's far end up to the next pair's near end.
		for (int u = 1; u <= r; u++) {
			int uu;
			int diff = remember[u] - i_old;
			for (uu = 0; uu <= diff; uu++) {
				angle[i_old + uu] += delta;
			}
			if (u > r)
				break;
			u++;
			if (u > r)
				i_old = 0;
			else
				i_old = remember[u];
		}
		loop_size[++lp] = bubble;
	}

	/*------------------------------------------------------------------------*/
	public int simple_xy_coordinates(short[] pair_table, float[] x, float[] y) {
		// Fills x and y from index 0 to pair_table[0], so both need length+1 entries. Consecutive
		// points are RADIUS apart, starting at (INIT_X, INIT_Y).
		float INIT_ANGLE = 0.0F; /* initial orientation of first pair */
		float INIT_X = 100.0F; /* coordinates of first pair */
		float INIT_Y = 100.0F;
		float RADIUS = 15.0F; /* length of the helices */

		int length = pair_table[0];
		// The outer loop call indexes angle up to length+2.
		angle = new float[5 + length];
		loop_size = new int[16 + (length / 5)];
		stack_size = new int[16 + (length / 5)];
		stk = 0;
		lp = 0;
		loop(0, length + 1, pair_table);
		loop_size[lp] -= 2; // correct 1. external pair
		float alpha = INIT_ANGLE;
		x[0] = INIT_X;
		y[0] = INIT_Y;

		// evaluate tangents in angular representation
		for (int i = 1; i <= length; i++) {
			x[i] = (float) (x[i - 1] + RADIUS * Math.cos(alpha));
			y[i] = (float) (y[i - 1] + RADIUS * Math.sin(alpha));
			// Turns by the exterior angle, PI minus the angle gathered at the next base.
			alpha += (PI - angle[i + 1]);

		}

		return length;
	}

	/**
	 * Writes the structure to ssfile as a GML graph and returns 1, or 0 when ssfile can't be
	 * written. Coordinates are computed only for 'x' or 'X', and labels only for upper case.
	 */
	public int gmlRNA(String string, String structure, String ssfile, char option) {

		int length = string.length();
		int labels = 0;

		if (Character.isUpperCase(option))
			labels = 1;

		File gmlfile = null;

		if ((gmlfile = new File(ssfile)) == null) {
			System.err.println("can't open file %s - not doing xy_plot");
			return (0);
		}

		/* make pair table */
		short[] pair_table = Util.make_pair_table(structure);

		float[] X = null;
		float[] Y = null;
		switch (option) {
		case 'x':
		case 'X': {
			int i;
			X = new float[length + 1];
			Y = new float[length + 1];
			if (rna_plot_type == 0) {
				i = simple_xy_coordinates(pair_table, X, Y);
			} else
				i = view.naview_xy_coordinates(pair_table, X, Y);

			if (i != length)
				System.err.println("strange things happening in gmlRNA ...");

		}
			break;

		
		default: {
			X = null;
			Y = null;
		}
		}

		// One node per base, labelled with its letter when labels is 1 and placed when the
		// option computed X and Y; edges along the backbone, then one per pair.
		try {
			FileWriter gml = new FileWriter(gmlfile);
			gml.write("graph [\n  directed 0\n");
			for (int k = 1; k <= length; k++) {
				gml.write("  node [ id " + k);
				if (labels == 1)
					gml.write(" label \"" + string.charAt(k - 1) + "\"");
				if (X != null)
					gml.write(" graphics [ x " + X[k - 1] + " y " + Y[k - 1] + " ]");
				gml.write(" ]\n");
			}
			for (int k = 1; k < length; k++)
				gml.write("  edge [ source " + k + " target " + (k + 1) + " ]\n");
			for (int k = 1; k <= length; k++) {
				if (pair_table[k] > k)
					gml.write("  edge [ source " + k + " target " + pair_table[k] + " ]\n");
			}
			gml.write("]\n");
			gml.close();
		} catch (IOException e) {
			System.err.println(String.format("can't open file %s - not doing xy_plot", ssfile));
			return (0);
		}

		return (1);
	}

	/**
	 * string and structure should have equal length; a mismatch only prints a warning. Pair table
	 * positions start at 1 and coordinates at 0, so base i is drawn at X[i-1].
	 */
	public int svg_rna_plot(String string, String structure, String ssfile) throws IOException {
		int length = string.length();
		File svgFile = new File(ssfile);

		/* make pair table */
		short[] pair_table = Util.make_pair_table(structure);
		float[] X = new float[length + 1];
		float[] Y = new float[length + 1];
		
		int i;
		
		if (rna_plot_type==0) {
		i = simple_xy_coordinates(pair_table, X, Y);
		}
	else
		i = view.naview_xy_coordinates(pair_table, X, Y);
	
		if (i != length)
			System.err.println("strange things happening in gmlRNA ...");

		// One row per base; the layout's entry at length is no base.
		double[][] dat = new double[length][2];
		
		for(int idx=0;idx<length;idx++){
			dat[idx][0]= X[idx];
			dat[idx][1]= Y[idx];		
		}
		
		Matrix mat = new Matrix(dat);
		PCA pca = new PCA(mat);
		// Only the first two columns of the ROTATION result are read back as x and y.
		Matrix rotated = pca.transform(mat, PCA.TransformationType.ROTATION);
		
		for (int idx = 0; idx < rotated.getRowDimension(); idx++) {
			X[idx] = (float)rotated.get(idx, 0); //row-1 x/y        
			Y[idx] = (float)rotated.get(idx, 1); // row-1 x/y  
		}
		
		
		float xmin, xmax, ymin, ymax, size;

		xmin = xmax = X[0];
		ymin = ymax = Y[0];

		
		for (i = 1; i < length; i++) {
			xmin = X[i] < xmin ? X[i] : xmin;
			xmax = X[i] > xmax ? X[i] : xmax;
			ymin = Y[i] < ymin ? Y[i] : ymin;
			ymax = Y[i] > ymax ? Y[i] : ymax;
		}

		size = (xmax - xmin > ymax - ymin) ? (xmax - xmin) : (ymax - ymin);

		// Mirrors y within its own range because SVG y grows downward. With ymin = 0 and ymax =
		// 50, y = 10 becomes 40, and ymin and ymax stay valid.
		for (i = 0; i < length; i++){			
			Y[i] = ymin + ymax - Y[i];				
		}
		
		/* create the SVG fh */
		size = (xmax - xmin > ymax - ymin) ? (xmax - xmin) : (ymax - ymin);
		// The translate centres the box in a size-by-size square, and the scale fits that square
		// to SIZE pixels. For xmin = 0, xmax = 90, ymin = 0, ymax = 40, size is 100, the shifts
		// are 5 and 30, and the scale is 4.52.
		size += 10;
		FileWriter fh = new FileWriter(svgFile);
		try {
		
			fh.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		
			fh.write("<svg xmlns=\"http://www.w3.org/2000/svg\" height=\""+ SIZE
					+ "\" width=\"" + SIZE + "\">");
		
			// Clicking the background toggles visibility of the "seq" group, which holds the base
			// letters.
			String contentA ="<script type=\"text/ecmascript\">\n" +
					"      <![CDATA[\n" +
					"        var shown = 1;\n" +
				    "        function click() {\n" +
				    "             var seq = document.getElementById(\"seq\");\n" +
				    "             if (shown==1) {\n" +
				    "               seq.setAttribute(\"style\", \"visibility: hidden\");\n" +
				    "               shown = 0;\n" +
				    "             } else {\n" +
				    "               seq.setAttribute(\"style\", \"visibility: visible\");\n" +
				    "               shown = 1;\n" +
				    "             }\n" +
				    "         }\n" +
				    "        ]]>\n" +
				    "</script>\n";
		
			fh.write(contentA);
		
			fh.write(
				"  <rect style=\"stroke: white; fill: white\" height=\"" + SIZE + "\" x=\"0\" y=\"0\" width=\"" + SIZE + "\" onclick=\"click(evt)\" />\n  <g transform=\"scale(" +  
						SIZE / size+","+ 
						SIZE / size + ") translate(" + 
						(size - xmin - xmax) / 2 +","+
						(size - ymin - ymax) / 2 +")\">\n");

			fh.write(
					"    <polyline style=\"stroke: black; fill: none; stroke-width: 1.5\" id=\"outline\" points=\"\n");
			for (i = 0; i < length; i++){
				fh.write("      " + X[i]+ ","+ Y[i]+"\n");
			}
		
			fh.write("    \" />\n");
		
			fh.write("    <g style=\"stroke: black; stroke-width: 1\" id=\"pairs\">\n");
			for (i = 1; i <= length; i++) {
				int j;
				// The j > i test draws each pair once and skips unpaired bases, where j is 0.
				if ((j = pair_table[i]) > i){
					fh.write("      <line id=\"" + i +","+j +"\" x1=\"" + X[i-1] + "\" y1=\"" + Y[i-1] + "\" x2=\"" + X[j-1] + "\" y2=\"" +  Y[j-1] + "\" />\n");
				}				
			}
			fh.write("    </g>\n");
		
			fh.write("    <g style=\"font-family: SansSerif\" transform=\"translate(-4.6, 4)\" id=\"seq\">\n");
		
			for (i = 0; i < length; i++) {
				fh.write("      <text x=\"" + X[i] + "\" y=\"" + Y[i] + "\">" + string.charAt(i) + "</text>\n");
			}
			fh.write("    </g>\n");
			fh.write("  </g>\n");
			fh.write("</svg>\n");
		} finally {
			fh.close();
		}

		return (1);
	}

	/**
	 * Returns length rows of (x, y), one per base: the layout with y flipped, passed through the
	 * PCA ROTATION transform.
	 */
	public double[][] getCoordinateData(String string, String structure) {
		
		int length = string.length();
		
		/* make pair table */
		short[] pair_table = Util.make_pair_table(structure);		
		float[] X = new float[length + 1];
		float[] Y = new float[length + 1];		
	
		if (rna_plot_type == 0)
			simple_xy_coordinates(pair_table, X, Y);
		else
			view.naview_xy_coordinates(pair_table, X, Y);
		
		float xmin, xmax, ymin, ymax, size;

		xmin = xmax = X[0];
		ymin = ymax = Y[0];
		
		for (int i = 1; i <  length; i++) {
			xmin = X[i] < xmin ? X[i] : xmin;
			xmax = X[i] > xmax ? X[i] : xmax;
			ymin = Y[i] < ymin ? Y[i] : ymin;
			ymax = Y[i] > ymax ? Y[i] : ymax;
		}

		size = (xmax - xmin > ymax - ymin) ? (xmax - xmin) : (ymax - ymin);

		for (int i = 0; i < length; i++){
			Y[i] = ymin + ymax - Y[i];	
		}		
		
		// One row per base; the layout's entry at length is no base.
		double[][] dat = new double[length][2];
		
		for(int idx=0;idx<length;idx++){
			dat[idx][0]= X[idx];
			dat[idx][1]= Y[idx];		
		}
		
		Matrix matrix = new Matrix(dat);
		
		PCA pca = new PCA(matrix);
		Matrix rotated = pca.transform(matrix, PCA.TransformationType.ROTATION);
		
		for (int idx = 0; idx < rotated.getRowDimension(); idx++) {
			X[idx] = (float)rotated.get(idx, 0); //row-1 x/y        
			Y[idx] = (float)rotated.get(idx, 1); // row-1 x/y  
		}		
		// getArray returns the matrix's own array, so the writes below also change rotated.
		double[][] mat = rotated.getArray();
		
		double maxX = Utilities.getMaxX(mat);
		double minX = Utilities.getMinX(mat);
		double maxY = Utilities.getMaxY(mat);
		double minY = Utilities.getMinY(mat);
		
		double halfX = (maxX + minX)/2;
		double halfY = (maxY + minY)/2;

		double diff;
		// if the first point lies closer to the maximum of an axis,
		// mirror the coordinates of that axis around its midpoint
		if( Math.abs(X[0]-maxX) < Math.abs(X[0]-minX)){
			for(int i=0;i<X.length;i++){
				// Same as X[i] = 2*halfX - X[i]. With minX = -10 and maxX = 30, a value of 25
				// becomes -5.
				diff = Math.abs(X[i] - halfX);
				if(X[i] > halfX){
					X[i] = (float)(halfX - diff) ;
				}else{
					X[i] = (float)(halfX + diff) ;
				}
			}
		}
		
		if( Math.abs(Y[0]-maxY) < Math.abs(Y[0]-minY)){
			for(int i=0;i<Y.length;i++){
				diff = Math.abs(Y[i] - halfY);
				if(Y[i] > halfY){
					Y[i] = (float)(halfY - diff) ;
				}else{
					Y[i] = (float)(halfY + diff) ;
				}
			}
		}
		for(int i=0;i<length;i++){
			mat[i][0]= X[i];
			mat[i][1]= Y[i];		
		}
				
		return mat;
	}
	
	public static void main(String[] args) throws IOException {
		String string ="CAGCAAATTTCACAGTGTGGACATCAAGTGACAAAAATCCCAAATTTTTCAACAAATATATTGTATGGGAAAGAAAACTTTGAAAAGAAACCTGTATGTTAGAAGAGATTTTAAAAACATGACAAATGAAAAAAAATGGGCAAGACTAAAACTTTTAAAAAAGTTTGAGACAGGGTCTCACTCTGTCACCCAGGCTGGAGTGCAGTGGTGTGACCATGGCTCACTGTGGCCTCAACCTCCTGGCTCAAGTGATCCTACCACCTCAGTCTTCCATGTAGCTGGGACTACAGCTGCGTGCCACCACATCTGGCTCATTTTTTTTTCTTTTTTAAGTAGAGACGGGGACTTGCTATGTTGCCCAGGCTAGTCTCAAACTCCTAAGCACAAGCGATCCTCCCGCCTCGGCCCCTGAAAGTGCTGGGATTGCAGGCATGAGCCACCACACCCGGCCAAAAGTTGCTTTTGAGGAGTTATTGCTGTGTGGATGTGATATAACCCTTTCTGTCATCTCTTCACAAAACTTTCTGTAAAACATAAAAATCACCTGGACCTTCAGAGATGAGTTTGTTTATTTTTTTATTTTTTAAAAAATTGCTAATTTACAGAACATGGAGATGAGTATGTTTTGAAGGCTTGGAAGCATGCAAGTGGGAGAAGAAAGGAGTCAGCTACATTCTGGCTGTGTGCAGAGGCAGGTCACTGTGGTGGGAGTGTTCCTGTTTCATGGACTCTGCAAATCGCAATGCTTGGCATGGCCTCCCGACCCTGATGGCAGAGAAGCAAACACCAGTCGGAGAGCTGGGGTCCTCCCAGCCCTCTTGGCCCTGTGGCCAATTTTTTCTTCAATAGCCTCATAAAATCACATTATTTGAGTGCCCATGGCTCCAAAACAAGCAGGGATGCCCATGGACCCTGATTATCCATTGTCACCCTTCCCTCCAAACAGCCACCTCTCCCCTGGAGACAGCCCCATACTCCACTCAGACCTGTGCACTTTCTGGTATCCTTGTCACCTGCTTTTTATGTCTCATTTTACAAACACCAAATTGGAAGACAGCAGGAGCTGCCCCATAATACCAGTAAAGTGAGAAGCAGAGATAAACTAGTCCTAGACAGCCGACTCATGTTGGGGGCAGCCCACTCACAGTGGCCCTGACCCAACTCTGACTAGAGGCCACTTGCTCTCAACACCAGGGTGCTCAATGGCCCGTCCTGGTACTCTGCTCTTCTCTCTCCACCTTCGCTTTCCTGCAATCTATGCAGCCTGTGACTCCATCCATGGGCTAGTGACCCCCAGACCTTCTCCTGGGACCACAGGCCTGTGTCTCTATCTGCTGCTCAATACCTCCCCTCGAACATCCATGGCTAAAACTGAGCTCCTGATACTCTCTCCCT";		
		String structure = "";		
				
		// The structure is plotted against string, so its length must equal the sequence length.
		RNAFold main = new RNAFold();			
		structure = main.makeStructure(string);							
		
		RNAFolding folding = new RNAFolding(string);			
		folding.getStructure(string);
		System.out.println("new_st="+structure+" : "+structure.length());		
		
		RNAPlot plot = new RNAPlot();			
	    
	    plot.svg_rna_plot(string, structure, "/Users/user/Desktop/text.svg");
	    plot.getCoordinateData(string, structure);
	}

}

/*
 * Static helpers over Commons Math RealVector and RealMatrix. They cover elementwise math,
 * comparisons that yield 0/1 flag arrays, selection by those flags, sorting and ranking,
 * broadcasting arithmetic, BigDecimal logarithms, and wrappers around normal, beta, gamma,
 * binomial and negative binomial probability routines. getTrueIndices and the AND/OR helpers treat
 * any positive flag as true. getTrueIndices turns flags into position lists, with null
 * placeholders when positions must be kept; the selection methods read those lists to copy rows,
 * columns or entries, writing NaN at placeholders. The sorting helpers return 0-based positions
 * stored as doubles, which is the form reorder and reorderByRow read back. No method keeps state
 * between calls.
 */
package garritro.com.edgeR;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import garritro.com.comparator.SortPair;
import garritro.com.comparator.SortPairWithTie;
import garritro.com.edgeR.apply.Function;
import garritro.com.math.probabilities.DNBinom;
import garritro.com.math.probabilities.PBeta;
import garritro.com.math.probabilities.PGamma;
import garritro.com.math.probabilities.PNorm;
import garritro.com.math.probabilities.QBeta;
import garritro.com.math.probabilities.QGamma;
import garritro.com.math.probabilities.QNorm;
import garritro.com.util.Utilities;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.stat.StatUtils;

public class BasicFunctions {

	/**
	 * Returns a two-entry vector holding the row count and then the column count. append builds a
	 * new vector each time, so each result has to be reassigned.
	 */
	public static RealVector dim(RealMatrix x) throws Exception {
		RealVector vec = new ArrayRealVector();
		vec = vec.append(x.getRowDimension());
		vec = vec.append(x.getColumnDimension());
		return vec;
	}
	
	/**
	 * Collects, in ascending order, the 0-based positions whose entry passes the comparison with
	 * value. operator must be one of the six strings tested; any other string yields an empty
	 * array. For x = [1, 5, 3] with ">=" and 3 the result is [1, 2].
	 */
	public static Integer[] getFilterList(RealVector x, String operator, Double value) throws Exception {
		List<Integer> indexesList = new ArrayList<Integer>(); 
		Integer[] poisIndexes = null;
		
		for (int i = 0; i < x.getDimension(); i++) {
			if (operator.equals(">") && x.getEntry(i) > value)
				indexesList.add(i);
			else if (operator.equals(">=") && x.getEntry(i) >= value)
				indexesList.add(i);
			else if (operator.equals("==") && x.getEntry(i) == value)
				indexesList.add(i);
			else if (operator.equals("<=") && x.getEntry(i) <= value)
				indexesList.add(i);
			else if (operator.equals("<") && x.getEntry(i) < value)
				indexesList.add(i);
			else if (operator.equals("!=") && x.getEntry(i) != value)
				indexesList.add(i);
		}
		
		poisIndexes = new Integer[indexesList.size()];
		indexesList.toArray(poisIndexes);
		return poisIndexes;
	}
	
	/**
	 * Same comparison as getFilterList, but returns a vector as long as x with 1.0 where the test
	 * holds and 0.0 elsewhere. An unknown operator therefore yields all zeros.
	 */
	public static RealVector getFilterListWithTrueOrFalse(RealVector x, String operator, Double value) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(new double[x.getDimension()]);
		
		for (int i = 0; i < x.getDimension(); i++) {
			if (operator.equals(">") && x.getEntry(i) > value)
				newVec.setEntry(i, 1.0);
			else if (operator.equals(">=") && x.getEntry(i) >= value)
				newVec.setEntry(i, 1.0);
			else if (operator.equals("==") && x.getEntry(i) == value)
				newVec.setEntry(i, 1.0);
			else if (operator.equals("<=") && x.getEntry(i) <= value)
				newVec.setEntry(i, 1.0);
			else if (operator.equals("<") && x.getEntry(i) < value)
				newVec.setEntry(i, 1.0);
			else if (operator.equals("!=") && x.getEntry(i) != value)
				newVec.setEntry(i, 1.0);
			else
				newVec.setEntry(i, 0.0);
		}
		return newVec;
	}

	/**
	 * Compares each entry of x with the matching entry of value rather than with one number, so
	 * value must be at least as long as x.
	 */
	public static RealVector getFilterListWithTrueOrFalse(RealVector x, String operator, RealVector value) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(new double[x.getDimension()]);
		
		for (int i = 0; i < x.getDimension(); i++) {
			if (operator.equals(">") && x.getEntry(i) > value.getEntry(i))
				newVec.setEntry(i, 1.0);
			else if (operator.equals(">=") && x.getEntry(i) >= value.getEntry(i))
				newVec.setEntry(i, 1.0);
			else if (operator.equals("==") && x.getEntry(i) == value.getEntry(i))
				newVec.setEntry(i, 1.0);
			else if (operator.equals("<=") && x.getEntry(i) <= value.getEntry(i))
				newVec.setEntry(i, 1.0);
			else if (operator.equals("<") && x.getEntry(i) < value.getEntry(i))
				newVec.setEntry(i, 1.0);
			else if (operator.equals("!=") && x.getEntry(i) != value.getEntry(i))
				newVec.setEntry(i, 1.0);
			else
				newVec.setEntry(i, 0.0);
		}
		return newVec;
	}
	
	/**
	 * Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
	 */
	public static RealVector round(RealVector vector) throws Exception {
		RealVector newVector = MatrixUtils.createRealVector(vector.toArray());
		for (int i = 0; i < vector.getDimension(); i++)
			newVector.setEntry(i, Math.round(vector.getEntry(i)));
		return newVector;
	}
	
	public static int length(RealVector vector) throws Exception {
		return vector.getDimension();
	}
	
	/**
	 * Counts every cell as rows times columns, so a 3 by 4 matrix gives 12.
	 */
	public static int length(RealMatrix matrix) throws Exception {
		return matrix.getColumnDimension() * matrix.getRowDimension();
	}
	
	/**
	 * Fills 1, 2, ..., len. A len of 0 gives an empty vector, and a negative len fails when the
	 * array is created.
	 */
	public static RealVector seq_len(int len) throws Exception {
		RealVector vec = MatrixUtils.createRealVector(new double[len]);
		
		for (int i = 1; i < 1 + len; i++) { 
			vec.setEntry(i-1, i);
		}
		return vec;
	}
	
	/**
	 * Fills a row by col matrix with one value; expandAsMatrix(double, int, int) produces the same
	 * result.
	 */
	public static RealMatrix matrix(double value, int row, int col) throws Exception {
		RealMatrix matrix = MatrixUtils.createRealMatrix(row, col);
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				matrix.setEntry(i, j, value);
			}
		}
		return matrix;
	}
	
	public static double prod(RealVector vec) throws Exception {
		return StatUtils.product(vec.toArray());
	}
	
	public static RealVector colSums(RealMatrix x) throws Exception {
		RealVector vec = new ArrayRealVector(x.getColumnDimension());
		for (int i = 0; i < x.getColumnDimension(); i++)
			vec.setEntry(i, StatUtils.sum(x.getColumnVector(i).toArray()));
		return vec;
	}
	
	public static RealVector colMeans(RealMatrix mat) throws Exception {
		RealVector vec = new ArrayRealVector(mat.getColumnDimension());
		for (int i = 0; i < mat.getColumnDimension(); i++)
			vec.setEntry(i, StatUtils.mean(mat.getColumn(i)));
		return vec;
	}
	
	/**
	 * Adds two flag arrays position by position and caps any positive sum at 1, so for 0/1 inputs
	 * this acts as a logical OR: 1 + 1 = 2 becomes 1 and 0 + 0 stays 0. Zero or negative sums are
	 * kept as they are, and tar must be at least as long as src.
	 */
	public static int[] sumArray(int[] src, int[] tar) throws Exception {
		int[] result = new int[src.length];
		
		for (int i = 0; i < src.length; i++) {
			result[i] = src[i] + tar[i];
			if (result[i] > 0)
				result[i] = 1;
		}
		return result;
	}
	
	public static double[] sumArray(double[] src, double[] tar) throws Exception {
		double[] result = new double[src.length];
		
		for (int i = 0; i < src.length; i++) {
			result[i] = src[i] + tar[i];
			if (result[i] > 0)
				result[i] = 1.0;
		}
		return result;
	}
	
	/**
	 * Logical AND where any positive value counts as true: 0.5 and 2 give 1, while 3 and -1 give
	 * 0.
	 */
	public static int[] getAndOperationAboutArray(double[] src, double[] tar) throws Exception {
		int[] result = new int[src.length];
		
		for (int i = 0; i < src.length; i++) {
			if (src[i] > 0 && tar[i] > 0)
				result[i] = 1;
			else
				result[i] = 0;
		}
		return result;
	}
	
	public static int[] getAndOperationAboutArray(double[] s1, double[] s2, double[] s3) throws Exception {
		int[] result = new int[s1.length];
		
		for (int i = 0; i < s1.length; i++) {
			if (s1[i] > 0 && s2[i] > 0 && s3[i] > 0)
				result[i] = 1;
			else
				result[i] = 0;
		}
		return result;
	}
	
	public static int[] getAndOperationAboutArray(int[] src, int[] tar) throws Exception {
		int[] result = new int[src.length];
		
		for (int i = 0; i < src.length; i++) {
			if (src[i] > 0 && tar[i] > 0)
				result[i] = 1;
			else
				result[i] = 0;
		}
		return result;
	}
	
	/**
	 * Elementwise OR over two grids of the same shape, where a cell is 0 only when both inputs are
	 * zero or negative. The width comes from the first row, so all rows are assumed to be equally
	 * long.
	 */
	public static int[][] getOrOperationAboutArray(int[][] src, int[][] tar) throws Exception {
		int[][] result = new int[src.length][src[0].length];
		
		for (int i = 0; i < src.length; i++) {
			for (int j = 0; j < src[0].length; j++) {
				if (src[i][j] <= 0 && tar[i][j] <= 0)
					result[i][j] = 0;
				else
					result[i][j] = 1;
			}
		}
		return result;
	}
	
	/**
	 * Flags entries strictly above aCutOff, so an entry equal to the cutoff gets 0.
	 */
	public static int[] getCountCondition(RealVector vec, double aCutOff) throws Exception {
		int[] indices = new int[vec.getDimension()];
		double[] value = vec.toArray();
		
		for (int i = 0; i < value.length; i++) {
			if (value[i] > aCutOff)
				indices[i] = 1;
			else
				indices[i] = 0;
		}
		return indices;
	}
	
	/**
	 * Unlike getCountCondition, flags cells strictly below aCutOff, cell by cell, and keeps the
	 * matrix shape.
	 */
	public static int[][] getCountCondition2(RealMatrix mat, double aCutOff) throws Exception {
		int[][] indices = new int[mat.getRowDimension()][mat.getColumnDimension()];
		double[][] value = mat.getData();
		
		for (int i = 0; i < value.length; i++) {
			for (int j = 0; j < value[0].length; j++) {
				if (value[i][j] < aCutOff)
					indices[i][j] = 1;
				else
					indices[i][j] = 0;
			}
		}
		return indices;
	}
	
	/**
	 * Gives one flag per column, set to 1 only if every entry in that column is above aCutOff. The
	 * inner loop breaks at the first failing row so that a later passing row cannot overwrite the
	 * 0. A matrix with no rows leaves every flag at 0 because the inner loop never runs.
	 */
	public static int[] getCountCondition(RealMatrix mat, double aCutOff) throws Exception {
		int[] indices = new int[mat.getColumnDimension()];
		double[][] value = mat.getData();
		
		for (int col = 0; col < mat.getColumnDimension(); col++) {
			for (int row = 0; row < mat.getRowDimension(); row++) {
				if (value[row][col] > aCutOff)
					indices[col] = 1;
				else {
					indices[col] = 0;
					break;
				}
			}
		}
		return indices;
	}
	
	/**
	 * Turns a flag array into positions. With isRemove true, only positions of positive flags are
	 * kept, so {0, 2, 1} gives [1, 2]. With isRemove false, the result keeps the input length and
	 * holds null at unflagged places, giving [null, 1, 2]; the selection methods turn those nulls
	 * into NaN.
	 */
	public static Integer[] getTrueIndices(int[] indices, boolean isRemove) throws Exception {
		List<Integer> list = new ArrayList<Integer>(); 
		
		for (int i = 0; i < indices.length; i++) {
			if (isRemove) {
				if (indices[i] > 0)
					list.add(i);				
			}
			else {
				if (indices[i] > 0)
					list.add(i);				
				else
					list.add(null);
			}
		}
		
		Integer[] array = new Integer[list.size()];
		return list.toArray(array);
	}
	
	public static Integer[] getTrueIndices(int[] indices) throws Exception {
		return getTrueIndices(indices, true);
	}
	
	/**
	 * Same rules as the int version, applied to double flags.
	 */
	public static Integer[] getTrueIndices(double[] indices, boolean isRemove) throws Exception {
		List<Integer> list = new ArrayList<Integer>(); 
		
		for (int i = 0; i < indices.length; i++) {
			if (isRemove) {
				if (indices[i] > 0)
					list.add(i);				
			}
			else {
				if (indices[i] > 0)
					list.add(i);				
				else
					list.add(null);				
			}
		}
		
		Integer[] array = new Integer[list.size()];
		return list.toArray(array);
	}
	
	public static Integer[] getTrueIndices(double[] indices) throws Exception {
		return getTrueIndices(indices, true);
	}
	
	/**
	 * Builds a matrix from the rows named by the flags, keeping their original order. A null slot,
	 * which appears only when isRemove is false, becomes a row of NaN.
	 */
	public static RealMatrix getSatisfiedRowValue(RealMatrix mat, int[] indices, boolean isRemove) throws Exception {
		Integer[] useableIndices = getTrueIndices(indices, isRemove);
		if (useableIndices == null)
			return null;
		
		RealMatrix result = MatrixUtils.createRealMatrix(useableIndices.length, mat.getColumnDimension());
		
		for (int row = 0; row < useableIndices.length; row++) {
			for (int col = 0; col < mat.getColumnDimension(); col++) {
				if (useableIndices[row] != null)
					result.setEntry(row, col, mat.getEntry(useableIndices[row], col));
				else
					result.setEntry(row, col, Double.NaN);
			}
		}
		return result;
	}

	/**
	 * Column counterpart of getSatisfiedRowValue: each kept column is copied whole and each null
	 * slot becomes a NaN column. Returns null instead of an empty matrix when no column survives,
	 * so callers have to check for null.
	 */
	public static RealMatrix getSatisfiedValue(RealMatrix mat, int[] indices, boolean isRemove) throws Exception {
		Integer[] useableIndices = getTrueIndices(indices, isRemove);
		if (useableIndices == null || useableIndices.length == 0)
			return null;
		
		RealMatrix result = MatrixUtils.createRealMatrix(mat.getRowDimension(), useableIndices.length);
		
		for (int col = 0; col < useableIndices.length; col++) {
			for (int row = 0; row < mat.getRowDimension(); row++) {
				if (useableIndices[col] != null)
					result.setEntry(row, col, mat.getEntry(row, useableIndices[col]));
				else
					result.setEntry(row, col, Double.NaN);
			}
		}
		return result;
	}

	public static RealMatrix getSatisfiedValue(RealMatrix mat, int[] indices) throws Exception {
		return getSatisfiedValue(mat, indices, true);
	}

	/**
	 * Vector form: returns the entries at flagged positions, or NaN for null slots, and null when
	 * nothing is selected.
	 */
	public static RealVector getSatisfiedValue(RealVector vec, int[] indices, boolean isRemove) throws Exception {
		Integer[] useableIndices = getTrueIndices(indices, isRemove);
		if (useableIndices == null || useableIndices.length == 0)
			return null;
		
		RealVector result = new ArrayRealVector(useableIndices.length);
		for (int i = 0; i < useableIndices.length; i++) {
			if (useableIndices[i] != null)
				result.setEntry(i, vec.getEntry(useableIndices[i]));
			else
				result.setEntry(i, Double.NaN);
		}
		return result;
	}

	public static RealVector getSatisfiedValue(RealVector vec, int[] indices) throws Exception {
		return getSatisfiedValue(vec, indices, true);
	}
	
	/**
	 * Hands the whole matrix to the function object once; any looping over rows or columns is left
	 * to the function.
	 */
	public static RealVector apply(RealMatrix x, Function<RealVector, RealMatrix> function) throws Exception {
		return function.function(x);
	}
	public static RealMatrix applym(RealMatrix x, Function<RealMatrix, RealMatrix> function) throws Exception {
		return function.function(x);
	}
	
	/**
	 * Uses Double.equals rather than == because equals treats NaN as equal to NaN while == never
	 * does. The result is 1.0 at NaN cells and 0.0 elsewhere.
	 */
	public static RealMatrix isNA(RealMatrix mat) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int i = 0; i < mat.getRowDimension(); i++) {
			for (int j = 0; j < mat.getColumnDimension(); j++) {
				if (Double.valueOf(mat.getEntry(i, j)).equals(Double.NaN))
					newMat.setEntry(i, j, 1.0);
				else
					newMat.setEntry(i, j, 0.0);
			}
		}
		return newMat;
	}
	
	public static RealVector isNA(RealVector vec) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(vec.toArray());
		for (int j = 0; j < vec.getDimension(); j++) {
			if (Double.valueOf(vec.getEntry(j)).equals(Double.NaN))
				newVec.setEntry(j, 1.0);
			else
				newVec.setEntry(j, 0.0);
		}
		return newVec;
	}

	/**
	 * A null value counts as missing, just as NaN does.
	 */
	public static boolean isNA(Double val) throws Exception {
		if (val == null || Double.isNaN(val))
			return true;
		return false;
	}
	
	public static RealMatrix isNotNA(RealMatrix mat) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int i = 0; i < mat.getRowDimension(); i++) {
			for (int j = 0; j < mat.getColumnDimension(); j++) {
				if (Double.valueOf(mat.getEntry(i, j)).equals(Double.NaN))
					newMat.setEntry(i, j, 0.0);
				else
					newMat.setEntry(i, j, 1.0);
			}
		}
		return newMat;
	}
	
	/**
	 * Flags ordinary numbers with 1 and NaN or either infinity with 0.
	 */
	public static int[] isFinite(RealVector vec) throws Exception {
		int[] indices = new int[vec.getDimension()];
		double[] value = vec.toArray();
		
		for (int i = 0; i < value.length; i++) {
			if (Double.isInfinite(value[i]) || Double.isNaN(value[i]))
				indices[i] = 0;
			else
				indices[i] = 1;
		}
		return indices;
	}
	
	/**
	 * Per-column form: a column gets 1 only if every entry is finite, and the scan stops at the
	 * first non-finite entry. A matrix with no rows gives all zeros.
	 */
	public static int[] isFinite(RealMatrix mat) throws Exception {
		int[] indices = new int[mat.getColumnDimension()];
		double[][] value = mat.getData();
		
		for (int col = 0; col < mat.getColumnDimension(); col++) {
			for (int row = 0; row < mat.getRowDimension(); row++) {
				if (!(Double.isInfinite(value[row][col]) || Double.isNaN(value[row][col])))
					indices[col] = 1;
				else {
					indices[col] = 0;
					break;
				}
			}
		}
		return indices;
	}
	
	public static RealVector rowMeans(RealMatrix mat) throws Exception {
		RealVector vec = new ArrayRealVector(mat.getRowDimension());
		for (int i = 0; i < mat.getRowDimension(); i++)
			vec.setEntry(i, StatUtils.mean(mat.getRow(i)));
		return vec;
	}
	
	public static RealVector rowSums(RealMatrix mat) throws Exception {
		RealVector vec = new ArrayRealVector(mat.getRowDimension());
		for (int i = 0; i < mat.getRowDimension(); i++)
			vec.setEntry(i, StatUtils.sum(mat.getRow(i)));
		return vec;
	}
	
	public static RealVector exp(RealVector vec) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(vec.toArray());
		for (int i = 0; i < vec.getDimension(); i++) {
			newVec.setEntry(i, Math.exp(vec.getEntry(i)));
		}
		return newVec;
	}
	
	public static RealMatrix exp(RealMatrix mat) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int row = 0; row < mat.getRowDimension(); row++) {
			for (int col = 0; col < mat.getColumnDimension(); col++) {
				newMat.setEntry(row, col, Math.exp(mat.getEntry(row, col)));				
			}
		}
		return newMat;
	}
	
	/**
	 * The lgamma, digamma and trigamma helpers apply the matching Commons Math Gamma function to
	 * each entry and keep the input's shape.
	 */
	public static RealVector lgamma(RealVector vec) throws Exception {
		RealVector newVec = new ArrayRealVector(vec.getDimension());
		for (int i = 0; i < vec.getDimension(); i++) {
			newVec.setEntry(i, Gamma.logGamma(vec.getEntry(i)));
		}
		return newVec;
	}

	public static RealMatrix lgamma(RealMatrix mat) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int row = 0; row < mat.getRowDimension(); row++) {
			for (int col = 0; col < mat.getColumnDimension(); col++) {
				newMat.setEntry(row, col, Gamma.logGamma(mat.getEntry(row, col)));				
			}
		}
		return newMat;
	}
	
	public static RealVector digamma(RealVector vec) throws Exception {
		RealVector newVec = new ArrayRealVector(vec.getDimension());
		for (int i = 0; i < vec.getDimension(); i++) {
			newVec.setEntry(i, Gamma.digamma(vec.getEntry(i)));
		}
		return newVec;
	}

	public static RealMatrix digamma(RealMatrix mat) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int row = 0; row < mat.getRowDimension(); row++) {
			for (int col = 0; col < mat.getColumnDimension(); col++) {
				newMat.setEntry(row, col, Gamma.digamma(mat.getEntry(row, col)));				
			}
		}
		return newMat;
	}
	
	public static RealVector trigamma(RealVector vec) throws Exception {
		RealVector newVec = new ArrayRealVector(vec.getDimension());
		for (int i = 0; i < vec.getDimension(); i++) {
			newVec.setEntry(i, Gamma.trigamma(vec.getEntry(i)));
		}
		return newVec;
	}

	public static RealMatrix trigamma(RealMatrix mat) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int row = 0; row < mat.getRowDimension(); row++) {
			for (int col = 0; col < mat.getColumnDimension(); col++) {
				newMat.setEntry(row, col, Gamma.trigamma(mat.getEntry(row, col)));				
			}
		}
		return newMat;
	}
	
	/**
	 * Raises each entry to the power mul. The overload that takes the number first uses it as the
	 * base instead, so pow(2, [1, 3]) gives [2, 8].
	 */
	public static RealVector pow(RealVector vec, double mul) throws Exception {
		RealVector newVec = new ArrayRealVector(vec.getDimension());
		for (int i = 0; i < vec.getDimension(); i++) {
			newVec.setEntry(i, Math.pow(vec.getEntry(i), mul));
		}
		return newVec;
	}

	public static RealMatrix pow(RealMatrix mat, double mul) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int row = 0; row < mat.getRowDimension(); row++) {
			for (int col = 0; col < mat.getColumnDimension(); col++) {
				newMat.setEntry(row, col, Math.pow(mat.getEntry(row, col), mul));				
			}
		}
		return newMat;
	}

	public static RealVector pow(double mul, RealVector vec) throws Exception {
		RealVector newVec = new ArrayRealVector(vec.getDimension());
		for (int i = 0; i < vec.getDimension(); i++) {
			newVec.setEntry(i, Math.pow(mul, vec.getEntry(i)));
		}
		return newVec;
	}
	
	public static RealMatrix sqrt(RealMatrix mat) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int row = 0; row < mat.getRowDimension(); row++) {
			for (int col = 0; col < mat.getColumnDimension(); col++) {
				newMat.setEntry(row, col, Math.sqrt(mat.getEntry(row, col)));				
			}
		}
		return newMat;
	}
	
	public static RealVector abs(RealVector vec) throws Exception {
		RealVector newVec = new ArrayRealVector(vec.getDimension());
		for (int i = 0; i < vec.getDimension(); i++) {
			newVec.setEntry(i, Math.abs(vec.getEntry(i)));
		}
		return newVec;
	}
	
	public static RealMatrix log(RealMatrix mat) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int row = 0; row < mat.getRowDimension(); row++) {
			for (int col = 0; col < mat.getColumnDimension(); col++) {
				newMat.setEntry(row, col, Math.log(mat.getEntry(row, col)));				
			}
		}
		return newMat;
	}
	
	/**
	 * Changes base by dividing natural logs: with base 2, an entry of 8 gives ln 8 / ln 2, which
	 * is 3 up to rounding.
	 */
	public static RealMatrix logb(RealMatrix mat, int base) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(mat.getRowDimension(), mat.getColumnDimension());
		for (int row = 0; row < mat.getRowDimension(); row++) {
			for (int col = 0; col < mat.getColumnDimension(); col++) {
				newMat.setEntry(row, col, Math.log(mat.getEntry(row, col)) / Math.log(base));				
			}
		}
		return newMat;
	}
	
	public static RealVector log(RealVector vec) throws Exception {
		RealVector newVec = new ArrayRealVector(vec.getDimension());
		for (int i = 0; i < vec.getDimension(); i++) {
			newVec.setEntry(i, Math.log(vec.getEntry(i)));
		}
		return newVec;
	}

	public static double[] log(double[] arr) throws Exception {
		double[] newVec = new double[arr.length];
		for (int i = 0; i < arr.length; i++) {
			newVec[i] = Math.log(arr[i]);
		}
		return newVec;
	}
	
	public static double[] log2(double[] arr) throws Exception {
		double[] newVec = new double[arr.length];
		for (int i = 0; i < arr.length; i++) {
			newVec[i] = Math.log(arr[i]) / Math.log(2d);
		}
		return newVec;
	}
	
	/**
	 * Adds all rows together, giving one sum per column. The matrix needs at least one row because
	 * row 0 seeds the total.
	 */
	public static RealVector getRealVectorFromRealMatrix(RealMatrix mat) throws Exception {
		RealVector vec = mat.getRowVector(0);
		for (int i = 1; i < mat.getRowDimension(); i++) {
			vec = vec.add(mat.getRowVector(i));
		}
		return vec;
	}
	
	/**
	 * Gives each entry the average of the 0-based positions its value occupies after sorting with
	 * SortPair, so tied values share one rank. If two equal values land at positions 1 and 2, both
	 * get 1.5.
	 */
	public static RealVector rank(RealVector vec) throws Exception {
		double[] original = vec.toArray();
		SortPair[] pairList = new SortPair[vec.getDimension()];
		SortPair sort;
		for (int i = 0; i < pairList.length; i++) {
			sort = new SortPair(vec.getEntry(i), i, false);
			pairList[i] = sort;
		}
		
		// Maps each distinct value to {sum of positions, count}. Keying by Double groups equal
		// values, and NaN entries also share one key because Double.equals treats NaN as equal to
		// itself.
		Map<Double, Integer[]> map = new HashMap<Double, Integer[]>();
		
		Arrays.sort(pairList);
		for (int i = 0; i < pairList.length; i++) {
			if (map.containsKey(pairList[i].getValue())) {
				Integer[] val = map.get(pairList[i].getValue());
				val[0] = val[0] + i;
				val[1] = val[1] +1;
				map.put(pairList[i].getValue(), val);
			}
			else
				map.put(pairList[i].getValue(), new Integer[] {i, 1});
		}
		
		// Rank is the position sum divided by the count; for a value seen only once this is simply
		// its position.
		for (int i = 0; i < original.length; i++) {
			Integer[] result = map.get(original[i]);
			original[i] = (double)result[0]/(double)result[1];
		}
		
		return MatrixUtils.createRealVector(original);
	}
	
	public static RealVector order(RealVector vec) throws Exception {
		return order(vec, false);
	}

	/**
	 * Returns the 0-based original indices in sorted order, so entry k tells which input element
	 * comes k-th. The direction is handed to SortPair as isDecreasing. reorder and reorderByRow
	 * read indices in exactly this form.
	 */
	public static RealVector order(RealVector vec, boolean isDecreasing) throws Exception {
		double[] original = new double[vec.getDimension()];
		SortPair[] pairList = new SortPair[vec.getDimension()];
		SortPair sort;
		for (int i = 0; i < pairList.length; i++) {
			sort = new SortPair(vec.getEntry(i), i, isDecreasing);
			pairList[i] = sort;
		}
		
		Arrays.sort(pairList);
		for (int i = 0; i < pairList.length; i++) {
			original[i] = pairList[i].getOriginalIndex();
		}
		
		return MatrixUtils.createRealVector(original);
	}

	/**
	 * Same as order, except that each pair also carries the matching entry of vec2, which
	 * SortPairWithTie uses alongside vec's value. vec2 must be at least as long as vec.
	 */
	public static RealVector order(RealVector vec, RealVector vec2, boolean isDecreasing) throws Exception {
		double[] original = new double[vec.getDimension()];
		SortPairWithTie[] pairList = new SortPairWithTie[vec.getDimension()];
		SortPairWithTie sort;
		for (int i = 0; i < pairList.length; i++) {
			sort = new SortPairWithTie(vec.getEntry(i), vec2.getEntry(i), i, isDecreasing);
			pairList[i] = sort;
		}
		
		Arrays.sort(pairList);
		for (int i = 0; i < pairList.length; i++) {
			original[i] = pairList[i].getOriginalIndex();
		}
		
		return MatrixUtils.createRealVector(original);
	}

	/**
	 * Averages the 0-based positions where data equals value, so [5, 7, 5] with 5 gives (0 + 2) /
	 * 2 = 1.0. When nothing matches, 0 / 0 gives NaN, and a null element fails on unboxing.
	 */
	public static double getRank(Double[] data, double value) throws Exception {
		int index = 0;
		int cnt = 0;
		
		for (int i = 0; i < data.length; i++) {
			if (data[i] == value) {
				index = index + i;
				cnt = cnt + 1;
			}
		}
		return (double)index / (double)cnt;
	}
	
	/**
	 * keep holds indices stored as doubles, and the mean is taken over logRVector at those indices
	 * only: keep [0, 2] over [2, 9, 4] gives 3.0. An empty keep gives 0 / 0, which is NaN.
	 */
	public static double mean(RealVector logRVector, RealVector keep) throws Exception {
		double sum = 0;
		for (int i = 0; i < keep.getDimension(); i++) {
			int index = (int)keep.getEntry(i);
			sum += logRVector.getEntry(index);
		}
		
		return sum / keep.getDimension();
	}

	/**
	 * Sums value divided by divider at each kept index and skips NaN quotients such as 0 / 0.
	 * Dividing a nonzero value by zero gives an infinity, which is still added.
	 */
	public static double sumOfQuotients(double value, RealVector keep, RealVector divider) throws Exception {
		double sum = 0;
		for (int i = 0; i < keep.getDimension(); i++) {
			int index = (int)keep.getEntry(i);
			double v = value / divider.getEntry(index);
			if (!Double.isNaN(v))
				sum += v;
		}
		
		return sum;
	}
	
	/**
	 * Unlike the scalar form, NaN quotients are not skipped here, so a single 0 / 0 makes the
	 * whole sum NaN.
	 */
	public static double sumOfQuotients(RealVector logRVector, RealVector keep, RealVector divider) throws Exception {
		double sum = 0;
		for (int i = 0; i < keep.getDimension(); i++) {
			int index = (int)keep.getEntry(i);
			double upperVal = logRVector.getEntry(index);
			double dividerVal = divider.getEntry(index);
			double v = upperVal / dividerVal;
			sum = sum + v;
		}
		
		return sum;
	}

	/**
	 * Pairs operand and divider position by position over operand's length, and NaN quotients are
	 * added as well.
	 */
	public static double sumOfQuotients(RealVector operand, RealVector divider) throws Exception {
		double sum = 0;
		for (int i = 0; i < operand.getDimension(); i++) {
			double upperVal = operand.getEntry(i);
			double dividerVal = divider.getEntry(i);
			double v = upperVal / dividerVal;
			sum = sum + v;
		}
		
		return sum;
	}
	
	/**
	 * Uses the same NaN-skipping rule as the keep-based scalar form, applied to every entry of
	 * divider.
	 */
	public static double sumOfQuotients(double value, RealVector divider) throws Exception {
		double sum = 0;
		for (int i = 0; i < divider.getDimension(); i++) {
			double v = value / divider.getEntry(i);
			if (!Double.isNaN(v))
				sum += v;
		}
		
		return sum;
	}
	
	public static int[] getBooleanVector(RealVector vec, double base, boolean isLessThan) throws Exception {
		if (isLessThan)
			return getBooleanVectorLessThan(vec, base);
		return getBooleanVectorMoreThan(vec, base);
	}
	
	/**
	 * Adds 1 to each entry before comparing. With base 3, entry 2 gives 3 <= 3 and flag 1, while
	 * entry 3 gives 4 and flag 0.
	 */
	public static int[] getBooleanVectorLessThan(RealVector vec, double base) throws Exception {
		int[] index = new int[vec.getDimension()];
		
		for (int i = 0; i < vec.getDimension(); i++) {
			if (vec.getEntry(i) + 1 <= base)
				index[i] = 1;
			else
				index[i] = 0;
		}
		
		return index;
	}
	
	/**
	 * Mirror of the less-than test: with base 3, entry 1 gives 2 >= 3 and flag 0, while entry 2
	 * gives flag 1.
	 */
	public static int[] getBooleanVectorMoreThan(RealVector vec, double base) throws Exception {
		int[] index = new int[vec.getDimension()];
		
		for (int i = 0; i < vec.getDimension(); i++) {
			if (vec.getEntry(i) + 1 >= base)
				index[i] = 1;
			else
				index[i] = 0;
		}
		
		return index;
	}
	
	/**
	 * Keeps only rows whose sum is strictly positive, so both all-zero rows and rows with a
	 * negative total are dropped. Returns null rather than an empty matrix when no row is kept.
	 */
	public static RealMatrix removeAllZeroRow(RealMatrix matrix) throws Exception {
		List<RealVector> list = new ArrayList<RealVector>(); 
		double sum;

		for (int i = 0; i < matrix.getRowDimension(); i++) {
			sum = StatUtils.sum(matrix.getRow(i));
			if (sum > 0)
				list.add(matrix.getRowVector(i));
		}
		
		if (list.size() > 0) {			
			Array2DRowRealMatrix filtered = new Array2DRowRealMatrix(list.size(), matrix.getColumnDimension());

			for (int i = 0; i < list.size(); i++)
				filtered.setRowVector(i, list.get(i));

			return filtered;
		}
		
		return null;
	}
	
	public static RealMatrix expandAsMatrix(double value, int row, int col) throws Exception {
		RealMatrix matrix = MatrixUtils.createRealMatrix(row, col);
		
		for (int i = 0; i < matrix.getRowDimension(); i++) {
			for (int j = 0; j < matrix.getColumnDimension(); j++)
				matrix.setEntry(i, j, value);
		}
		
		return matrix;
	}
	
	/**
	 * Fills the matrix row by row and starts over from the beginning of value when it runs out:
	 * {1, 2, 3} into a 2 by 2 matrix gives rows [1, 2] and [3, 1]. An empty value array fails on
	 * the first read.
	 */
	public static RealMatrix expandAsMatrix(Double[] value, int row, int col) throws Exception {
		RealMatrix matrix = MatrixUtils.createRealMatrix(row, col);
		
		int idx = 0;
		for (int i = 0; i < matrix.getRowDimension(); i++) {
			for (int j = 0; j < matrix.getColumnDimension(); j++) {
				if (idx > value.length-1)
					idx = 0;
					
				matrix.setEntry(i, j, value[idx++]);
			}
		}
		
		return matrix;
	}
	
	public static RealVector rep(double value, int length) {
		RealVector rep = new ArrayRealVector(length);
		for (int i = 0; i < rep.getDimension(); i++)
			rep.setEntry(i, value);
		return rep;
		
	}

	/**
	 * Walks from from to to inclusive by repeated addition, so 0 to 1 by 0.25 gives 0, 0.25, 0.5,
	 * 0.75 and 1. Rounding in the running sum can drop the endpoint: from 0 to 0.3 by 0.1, the
	 * third sum is 0.30000000000000004, so 0.3 is left out. by must be positive for the loop to
	 * end.
	 */
	private static RealVector seqByStep(double from, double to, double by) throws Exception {
		List<Double> list = new ArrayList<Double>(); 
		
		for (double i = from; i <= to; i = i + by)
			list.add(i);
		
		Double[] ret = new Double[list.size()];
		list.toArray(ret);
		return MatrixUtils.createRealVector(ArrayUtils.toPrimitive(ret));
	}
	
	/**
	 * Spaces length points evenly using the step (to - from) / (length - 1), so 0 to 1 with length
	 * 5 steps by 0.25. Length 1 divides by zero, and the single point becomes NaN because 0 times
	 * an infinity or NaN is NaN.
	 */
	private static RealVector seqByLength(double from, double to, int length) throws Exception {
		double unit = (to - from) / (length - 1);
		
		RealVector vector = MatrixUtils.createRealVector(new double[length]);
		
		for (int i = 0; i < length; i++) {
			double v = from + (i * unit);
			vector.setEntry(i,  v);
		}
		
		return vector;
	}
	
	/**
	 * length is used only when by is null; otherwise by wins even if length is also given. With
	 * both null, unboxing by throws.
	 */
	public static RealVector seq(double from, double to, Double by, Integer length) throws Exception {
		if (by == null && length != null)
			return seqByLength(from, to, length);
			
		return seqByStep(from, to, by);
	}

	public static boolean any(Object[][] val, boolean isMoreThan, double value) throws Exception {
		if (val == null)
			return false;
		
		if (isMoreThan)
			return anyMoreThan(val, value);
		return anyLessThan(val, value);
	}
	
	/**
	 * Scans every cell of a rectangular grid and treats only Double and Integer cells as numbers,
	 * skipping other types and nulls. The column count comes from the first row.
	 */
	public static boolean anyMoreThan(Object[][] val, double value) throws Exception {
		if (val == null)
			return false;
		
		for (int i = 0; i < val.length; i++) {
			for (int j = 0; j < val[0].length; j++) {
				if (val[i][j] instanceof Double) {
					if (((Double)val[i][j]) > value)
						return true;
				}
				else if (val[i][j] instanceof Integer) {
					if (((Integer)val[i][j]) > value)
						return true;
				}
			}
		}
		return false;
	}
	
	public static boolean anyLessThan(Object[][] val, double value) throws Exception {
		if (val == null)
			return false;
		
		for (int i = 0; i < val.length; i++) {
			for (int j = 0; j < val[0].length; j++) {
				if (val[i][j] instanceof Double) {
					if (((Double)val[i][j]) < value)
						return true;
				}
				else if (val[i][j] instanceof Integer) {
					if (((Integer)val[i][j]) < value)
						return true;
				}
			}
		}
		return false;
	}
	
	public static boolean anyMoreThan(int[] val, int value) throws Exception {
		if (val == null)
			return false;
		
		for (int i = 0; i < val.length; i++) {
			if (val[i] > value)
				return true;
		}
		return false;
		
	}
	
	public static boolean anyLessThan(int[] val, int value) throws Exception {
		if (val == null)
			return false;
		
		for (int i = 0; i < val.length; i++) {
			if (val[i] < value)
				return true;
		}
		return false;
		
	}

	/**
	 * True when some entry is strictly positive.
	 */
	public static boolean any(int[] val) throws Exception {
		if (val == null)
			return false;
		
		return anyMoreThan(val, 0);
		
	}

	/**
	 * Converts the grid to objects with Utilities.toObject and asks whether any cell exceeds 0.
	 */
	public static boolean any(int[][] val) throws Exception {
		if (val == null)
			return false;
		
		return anyMoreThan(Utilities.toObject(val), 0d);
		
	}

	/**
	 * True when every level occurs exactly once in group; a level seen twice or not at all makes
	 * the result false. An empty levels array passes, since a count of 0 matches a length of 0.
	 */
	public static boolean all(String[] levels, String[] group, int value) throws Exception {
		if (levels == null || group == null)
			return false;
		
		
		int sum;
		int cnt=0;
		
		for (int i = 0; i < levels.length; i++) {
			sum = 0;
			
			for (int j = 0; j < group.length; j++) {
				if (levels[i].equals(group[j]))
					sum++;
			}
			if (sum == 1)
				cnt++;
		}
		
		if (cnt == levels.length)
			return true;
		
		return false;
	}

	/**
	 * True when every element equals value. The == here unboxes each Integer, so a null element
	 * throws. An empty array gives true.
	 */
	public static boolean all(Integer[] data, int value) throws Exception {
		if (data == null)
			return false;
		
		int cnt = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == value)
				cnt++;
		}
		
		if (cnt == data.length)
			return true;
		
		return false;
	}
	
	/**
	 * Same rule for Doubles. NaN never equals itself under ==, so an array containing NaN gives
	 * false.
	 */
	public static boolean all(Double[] data, double value) throws Exception {
		if (data == null)
			return false;
		
		int cnt = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == value)
				cnt++;
		}
		
		if (cnt == data.length)
			return true;
		
		return false;
	}
	
	/**
	 * Checks every value in the map against value; an empty map gives true.
	 */
	public static boolean all(Map<String, Integer> map, int value) throws Exception {
		if (map == null)
			return false;
		
		int cnt = 0;		
		for (Iterator<Integer> iter = map.values().iterator(); iter.hasNext();) {
			int val = iter.next();
			if (val == value)
				cnt++;
		}
		
		if (cnt == map.values().size())
			return true;
		
		return false;
	}
	
	/**
	 * Both tests are strict, so an entry equal to value never counts.
	 */
	public static boolean any(int[] val, boolean isLessThan, double value) throws Exception {
		if (val == null)
			return false;
		
		for (int i = 0; i < val.length; i++) {
			if (isLessThan) {
				if (val[i] < value)
					return true;				
			}
			else if (val[i] > value)
				return true;				
		}
		return false;
	}
	
	/**
	 * Divides cell by cell over upper's shape, so divider must be at least as large in both
	 * directions.
	 */
	public static RealMatrix divideBetweenMatrixes(RealMatrix upper, RealMatrix divider) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(upper.getRowDimension(), upper.getColumnDimension());
		
		for (int row = 0; row < upper.getRowDimension(); row++) {
			for (int col = 0; col < upper.getColumnDimension(); col++) {
				double value = upper.getEntry(row, col) / divider.getEntry(row, col);
				newMat.setEntry(row, col, value);
			}
		}
		
		return newMat;
	}

	/**
	 * Broadcasts the vector across the matrix. If its length equals the row count, row j is
	 * divided by divider[j]; otherwise, if it equals the column count, column j is divided by
	 * divider[j]. The row test comes first, so a square matrix is divided row-wise. If neither
	 * length matches, the all-zero matrix is returned.
	 */
	public static RealMatrix divideBetweenMatrixes(RealMatrix operand, RealVector divider) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(operand.getRowDimension(), operand.getColumnDimension());

		if (divider.getDimension() == operand.getRowDimension()) {
			for (int i = 0; i < operand.getColumnDimension(); i++) {
				for (int j = 0; j < operand.getRowDimension(); j++) {
					double value = operand.getEntry(j, i) / divider.getEntry(j);
					newMat.setEntry(j, i, value);
				}
			}
			return newMat;
		}

		if (divider.getDimension() == operand.getColumnDimension()) {
			for (int i = 0; i < operand.getRowDimension(); i++) {
				for (int j = 0; j < operand.getColumnDimension(); j++) {
					double value = operand.getEntry(i, j) / divider.getEntry(j);
					newMat.setEntry(i, j, value);
				}
			}
			return newMat;
		}

		return newMat;
	}
	

	/**
	 * Same shape rule as divideBetweenMatrixes(RealMatrix, RealVector), adding instead of
	 * dividing.
	 */
	public static RealMatrix sum(RealMatrix operand, RealVector divider) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(operand.getRowDimension(), operand.getColumnDimension());

		if (divider.getDimension() == operand.getRowDimension()) {
			for (int i = 0; i < operand.getColumnDimension(); i++) {
				for (int j = 0; j < operand.getRowDimension(); j++) {
					double value = operand.getEntry(j, i) + divider.getEntry(j);
					newMat.setEntry(j, i, value);
				}
			}
			return newMat;
		}

		if (divider.getDimension() == operand.getColumnDimension()) {
			for (int i = 0; i < operand.getRowDimension(); i++) {
				for (int j = 0; j < operand.getColumnDimension(); j++) {
					double value = operand.getEntry(i, j) + divider.getEntry(j);
					newMat.setEntry(i, j, value);
				}
			}
			return newMat;
		}

		return newMat;
	}

	/**
	 * divider must be at least as long as upper. A zero divider gives an infinity or NaN rather
	 * than an exception.
	 */
	public static RealVector divideBetweenVectors(RealVector upper, RealVector divider) throws Exception {
		RealVector newVec = new ArrayRealVector(upper.getDimension());
		
		for (int i = 0; i < upper.getDimension(); i++) {
			double value = upper.getEntry(i) / divider.getEntry(i);
			newVec.setEntry(i, value);
		}
		
		return newVec;
	}

	public static RealVector divideBetweenVectors(double operand, RealVector divider) throws Exception {
		RealVector newVec = new ArrayRealVector(divider.getDimension());
		
		for (int i = 0; i < divider.getDimension(); i++) {
			double value = operand / divider.getEntry(i);
			newVec.setEntry(i, value);
		}
		
		return newVec;
	}
	
	/**
	 * Adds cell by cell over left's shape, so right must be at least as large.
	 */
	public static RealMatrix sumBetweenMatrixes(RealMatrix left, RealMatrix right) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(left.getRowDimension(), left.getColumnDimension());
		
		for (int row = 0; row < left.getRowDimension(); row++) {
			for (int col = 0; col < left.getColumnDimension(); col++) {
				double value = left.getEntry(row, col) + right.getEntry(row, col);
				newMat.setEntry(row, col, value);
			}
		}
		
		return newMat;
	}
	
	public static RealVector sumBetweenVectors(RealVector a, RealVector b) throws Exception {
		RealVector newVec = new ArrayRealVector(a.getDimension());
		
		for (int i = 0; i < a.getDimension(); i++)
			newVec.setEntry(i, a.getEntry(i) + b.getEntry(i));
		
		return newVec;
	}
	
	/**
	 * Adds a to every cell of b, and the result has b's shape.
	 */
	public static RealMatrix sumSingleValueVectorAndMatrix(double a, RealMatrix b) throws Exception {
		RealMatrix src = MatrixUtils.createRealMatrix(b.getRowDimension(), b.getColumnDimension());
		for (int i = 0; i < src.getRowDimension(); i++) {
			for (int j = 0; j < src.getColumnDimension(); j++) {
				src.setEntry(i, j, a);
			}			
		}
		
		RealMatrix newMat = MatrixUtils.createRealMatrix(b.getRowDimension(), b.getColumnDimension());
		for (int i = 0; i < src.getRowDimension(); i++) {
			for (int j = 0; j < src.getColumnDimension(); j++) {
				newMat.setEntry(i, j, src.getEntry(i, j) + b.getEntry(i, j));
			}			
		}
		
		return newMat;
	}
	
	public static RealVector sumSingleValueVectorAndVector(double a, RealVector b) throws Exception {
		RealVector src = new ArrayRealVector(b.getDimension());
		for (int i = 0; i < src.getDimension(); i++)
			src.setEntry(i, a + b.getEntry(i));
		
		return src;
	}

	/**
	 * Writes a[index] + b[index] for each listed index into consecutive slots starting at 0. The
	 * selected positions are therefore packed to the front, and the remaining slots of the
	 * a-length result stay 0.
	 */
	public static RealVector sumBetweenVectors(RealVector a, RealVector b, int[] indices) throws Exception {
		RealVector newVec = new ArrayRealVector(a.getDimension());
		
		for (int i = 0; i < indices.length; i++) {
			int index = indices[i];
			newVec.setEntry(i, a.getEntry(index) + b.getEntry(index));
		}
		
		return newVec;
	}

	/**
	 * Same packing as the indexed sum, using products instead.
	 */
	public static RealVector multiplicityBetweenVectors(RealVector a, RealVector b, int[] indices) throws Exception {
		RealVector newVec = new ArrayRealVector(a.getDimension());
		
		for (int i = 0; i < indices.length; i++) {
			int index = indices[i];
			newVec.setEntry(i, a.getEntry(index) * b.getEntry(index));
		}
		
		return newVec;
	}

	public static RealVector multiplicityBetweenVectors(RealVector a, RealVector b) throws Exception {
		RealVector newVec = new ArrayRealVector(a.getDimension());
		
		for (int i = 0; i < a.getDimension(); i++) {
			newVec.setEntry(i, a.getEntry(i) * b.getEntry(i));
		}
		
		return newVec;
	}
	
	/**
	 * For each column, adds vec at the rows whose flag is positive and packs those rows to the
	 * top; rows after the packed ones stay 0. With flags {1, 0, 1} on three rows, the result rows
	 * are m0 + v0, m2 + v2 and zeros.
	 */
	public static RealMatrix addVectorToMatrixByAvailableRow(RealVector vec, RealMatrix matrix, int[] indices) throws Exception {
		Integer[] useableIndices = getTrueIndices(indices, true);
		RealMatrix newMatrix = MatrixUtils.createRealMatrix(matrix.getRowDimension(), matrix.getColumnDimension());
		
		for (int col = 0; col < matrix.getColumnDimension(); col++) {
			RealVector colVector = matrix.getColumnVector(col);
			RealVector sumVector = sumBetweenVectors(colVector, vec, ArrayUtils.toPrimitive(useableIndices));
			
			newMatrix.setColumnVector(col, sumVector);
		}
		
		return newMatrix;
	}

	/**
	 * Adds vec to every column entry by entry, so vec must be at least as long as a column.
	 */
	public static RealMatrix addVectorToMatrixByAvailableRow(RealVector vec, RealMatrix matrix) throws Exception {
		RealMatrix newMatrix = MatrixUtils.createRealMatrix(matrix.getRowDimension(), matrix.getColumnDimension());
		
		for (int col = 0; col < matrix.getColumnDimension(); col++) {
			RealVector colVector = matrix.getColumnVector(col);
			RealVector sumVector = sumBetweenVectors(colVector, vec);
			
			newMatrix.setColumnVector(col, sumVector);
		}
		
		return newMatrix;
	}
	
	/**
	 * Expects f1 and f2 to have the same shape, and each cell is f1 minus f2.
	 */
	public static RealMatrix subtractBetweenMatrix(RealMatrix f1, RealMatrix f2) throws Exception {
		RealMatrix newMatrix = MatrixUtils.createRealMatrix(f1.getRowDimension(), f2.getColumnDimension());
		
		for (int row = 0; row < f1.getRowDimension(); row++) {
			for (int col = 0; col < f1.getColumnDimension(); col++) {
				newMatrix.setEntry(row, col, f1.getEntry(row, col) - f2.getEntry(row, col));
			}
		}
		
		return newMatrix;
	}
	
	/**
	 * Same shape rule as divideBetweenMatrixes(RealMatrix, RealVector), subtracting.
	 */
	public static RealMatrix subtractBetweenMatrix(RealMatrix f1, RealVector f2) throws Exception {
		RealMatrix newMat = MatrixUtils.createRealMatrix(f1.getRowDimension(), f1.getColumnDimension());

		if (f2.getDimension() == f1.getRowDimension()) {
			for (int i = 0; i < f1.getColumnDimension(); i++) {
				for (int j = 0; j < f1.getRowDimension(); j++) {
					double value = f1.getEntry(j, i) - f2.getEntry(j);
					newMat.setEntry(j, i, value);
				}
			}
			return newMat;
		}

		if (f2.getDimension() == f1.getColumnDimension()) {
			for (int i = 0; i < f1.getRowDimension(); i++) {
				for (int j = 0; j < f1.getColumnDimension(); j++) {
					double value = f1.getEntry(i, j) - f2.getEntry(j);
					newMat.setEntry(i, j, value);
				}
			}
			return newMat;
		}

		return newMat;
	}
	
	/**
	 * Entrywise product rather than matrix multiplication, so mat2 must be at least as large as
	 * mat1.
	 */
	public static RealMatrix multiplicityMatrixToMatrixByAvailableRow(RealMatrix mat1, RealMatrix mat2) throws Exception {
		RealMatrix newMatrix = MatrixUtils.createRealMatrix(mat1.getRowDimension(), mat1.getColumnDimension());
		
		for (int row = 0; row < mat1.getRowDimension(); row++) {
			for (int col = 0; col < mat1.getColumnDimension(); col++) {
				newMatrix.setEntry(row, col, mat1.getEntry(row, col) * mat2.getEntry(row, col));
			}
		}
		
		return newMatrix;
	}
	
	/**
	 * Here the column test comes first, the reverse of divideBetweenMatrixes, so for a square
	 * matrix column j is scaled by vec[j]. Otherwise each column is multiplied entrywise by vec,
	 * which must then be at least as long as a column.
	 */
	public static RealMatrix multiplicityVectorToMatrixByAvailableRow(RealVector vec, RealMatrix matrix) throws Exception {
		RealMatrix newMatrix = MatrixUtils.createRealMatrix(matrix.getRowDimension(), matrix.getColumnDimension());
		
		if (matrix.getColumnDimension() == vec.getDimension()) {
			for (int row = 0; row < matrix.getRowDimension(); row++) {
				RealVector colVector = matrix.getRowVector(row);
				RealVector sumVector = multiplicityBetweenVectors(colVector, vec);
				
				newMatrix.setRowVector(row, sumVector);
			}
			
			return newMatrix;
		}
		
		for (int col = 0; col < matrix.getColumnDimension(); col++) {
			RealVector colVector = matrix.getColumnVector(col);
			RealVector sumVector = multiplicityBetweenVectors(colVector, vec);
			
			newMatrix.setColumnVector(col, sumVector);
		}
		
		return newMatrix;
	}	
	
	/**
	 * Computes ln(x) as ln(1 + y) with y = x - 1, using the continued fraction y/(1 + y/(2 + y/(3
	 * + 4y/(4 + 4y/(5 + 9y/(6 + ...)))))) evaluated from the innermost level outward.
	 */
	public static BigDecimal ln(BigDecimal x) throws Exception {
		 // The fraction has 1001 levels, and every step is computed to 100 significant digits.
		 final long ITER = 1000L;
		  MathContext context = new MathContext(100);
		  // equals also compares scale, so 1.00 misses this shortcut; y is then zero and the
		  // fraction still yields 0.
		  if (x.equals(BigDecimal.ONE))
		    return BigDecimal.ZERO;
		
		  x = x.subtract(BigDecimal.ONE);
		  // Seeds the innermost denominator before the backward pass.
		  BigDecimal ret = new BigDecimal(ITER+1L);
		  for (long i = ITER; i >= 0L; i--) {
			  // The numerator coefficient is (i/2 + 1)^2 with integer division, giving 1, 1, 4, 4,
			  // 9, 9, ... as i falls to 0, each multiplied by y.
			  BigDecimal N = new BigDecimal(i/2L+1L).pow(2);
		    N = N.multiply(x, context);
		    ret = N.divide(ret, context);
		    N = new BigDecimal(i+1);
		    ret = ret.add(N, context);
		  }
		  ret = x.divide(ret, context);
		  return ret;
	}
	
	/**
	 * Finds the logarithm of x in base base_int digit by digit. Whole units come first, counted by
	 * dividing by the base while the value is above it. Fractional binary digits follow by
	 * squaring, since squaring doubles the logarithm: when the square exceeds the base, the
	 * current half, quarter, eighth and so on is added and one base is divided out. Each call
	 * prints two debug lines to standard output.
	 */
	public static BigDecimal log(int base_int, BigDecimal x) throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        BigDecimal input = new BigDecimal(x.toString());
        int decimalPlaces = 100;
        // The division scale is the input's digit count plus 100 places.
        int scale = input.precision() + decimalPlaces;
        int maxite = 10000; // Just to prevent infinite loops if something goes wrong.
        int ite = 0;
        // new BigDecimal(BigInteger.ONE, 101) is 1E-101, and the loop stops once the fraction
        // about to be added falls below it.
        BigDecimal maxError_BigDecimal = new BigDecimal(BigInteger.ONE, decimalPlaces + 1);
        
        // debug
        System.out.println("maxError_BigDecimal " + maxError_BigDecimal );
        System.out.println("scale " + scale);

        RoundingMode roundingMode = RoundingMode.UP;
        BigDecimal two_BigDecimal = new BigDecimal("2");
        BigDecimal base_BigDecimal = new BigDecimal(base_int);

        // For x = 50 and base 10 this loop leaves result at 1 and input at 5. An input not above
        // the base skips the loop and starts from 0.
        while (input.compareTo(base_BigDecimal) == 1) {
            result = result.add(BigDecimal.ONE);
            input = input.divide(base_BigDecimal, scale, roundingMode);
        }

        BigDecimal fraction = new BigDecimal("0.5");

        // Continuing x = 50: 5 squared is 25, which is above 10, so 0.5 is added and input becomes
        // 2.5. Next, 6.25 stays below 10, so 0.25 is not added.
        input = input.multiply(input);
        BigDecimal resultplusfraction = result.add(fraction);

        // Runs while adding the fraction still changes result and input stays above 1. An input at
        // or below 1, as when x is below 1, ends the loop at once and leaves only the whole units.
        while (resultplusfraction.compareTo(result) == 1
            && input.compareTo(BigDecimal.ONE) == 1) {
            if (input.compareTo(base_BigDecimal) == 1) {
                input = input.divide(base_BigDecimal, scale, roundingMode);
                result = result.add(fraction);
            }
            input = input.multiply(input);
            // make fraction smaller
            fraction = fraction.divide(two_BigDecimal, scale, roundingMode);
            resultplusfraction = result.add(fraction);

            // check precision
            if (fraction.abs().compareTo(maxError_BigDecimal) == -1
                || maxite == ite) {
                break;
            }
            ite++;
        }
		
        // Keeps 99 digits after the point plus however many digits lie before it, rounding half
        // up; precision minus scale counts the digits before the point.
        MathContext mathContext = new MathContext(decimalPlaces - 1 + (result.precision() - result.scale()), RoundingMode.HALF_UP);

        BigDecimal roundedResult = result.round(mathContext);

        // get rid of the trailing zeros
        BigDecimal strippedRoundedResult = roundedResult.stripTrailingZeros();
        
        return strippedRoundedResult;
	} 
		
	public static Double pnorm(double x, Double mean, Double sd, Boolean lowerTail, Boolean logP) throws Exception {
		return PNorm.pnorm5(x, mean, sd, lowerTail, logP);
	}
	
	/**
	 * Copies xo, then replaces each cell with the log of pnorm for that cell's mean and sd. The
	 * upper tail is taken where indices is positive and the lower tail otherwise. The loops follow
	 * indices' shape, so indices must not be larger than the matrices.
	 */
	public static RealMatrix pnormWithTwoGroups(RealMatrix xo, RealMatrix mean, RealMatrix sd, int[][] indices) throws Exception {
		RealMatrix x = xo.copy();
		
		for (int i = 0; i < indices.length; i++) {
			for (int j = 0; j < indices[0].length; j++) {
				double meanVal = mean.getEntry(i, j);
				double sdVal = sd.getEntry(i, j);
				double xVal = x.getEntry(i, j);
				double value = 0;
				if (indices[i][j] > 0)
					value = BasicFunctions.pnorm(xVal, meanVal, sdVal, false, true);
				else
					value = BasicFunctions.pnorm(xVal, meanVal, sdVal, true, true);
				x.setEntry(i, j, value);
			}
		}
		
		return x;
	}
	
	/**
	 * Reverses pnormWithTwoGroups: each cell of xo is read as a log probability and mapped to a
	 * normal quantile, using the upper tail where indices is positive.
	 */
	public static RealMatrix qnormWithTwoGroups(RealMatrix xo, RealMatrix mean, RealMatrix sd, int[][] indices) throws Exception {
		RealMatrix x = xo.copy();
		
		for (int i = 0; i < indices.length; i++) {
			for (int j = 0; j < indices[0].length; j++) {
				double meanVal = mean.getEntry(i, j);
				double sdVal = sd.getEntry(i, j);
				double xVal = x.getEntry(i, j);
				double value = 0;
				if (indices[i][j] > 0)
					value = BasicFunctions.qnorm(xVal, meanVal, sdVal, false, true);
				else
					value = BasicFunctions.qnorm(xVal, meanVal, sdVal, true, true);
				x.setEntry(i, j, value);
			}
		}
		
		return x;
	}
	public static Double qnorm(Double x, Double mean, Double sd, Boolean lowerTail, Boolean logP) throws Exception {
		return QNorm.qnorm(x, mean, sd, lowerTail, logP);
	} 
	
	/**
	 * The shape and scale matrices are passed straight through as pgamma's alpha and scale
	 * arguments. Output is a log probability, upper tail where the flag is positive.
	 */
	public static RealMatrix pgammaWithTwoGroups(RealMatrix xo, RealMatrix shape, RealMatrix scale, int[][] indices) throws Exception {
		RealMatrix x = xo.copy();
		
		for (int i = 0; i < indices.length; i++) {
			for (int j = 0; j < indices[0].length; j++) {
				double shapeVal = shape.getEntry(i, j);
				double scaleVal = scale.getEntry(i, j);
				double xVal = x.getEntry(i, j);
				double value = 0;
				if (indices[i][j] > 0)
					value = BasicFunctions.pgamma(xVal, shapeVal, scaleVal, false, true);
				else
					value = BasicFunctions.pgamma(xVal, shapeVal, scaleVal, true, true);
				x.setEntry(i, j, value);
			}
		}
		
		return x;
	}
	
	/**
	 * Applies pbeta entry by entry with per-entry shapes, so shape1 and shape2 must be at least as
	 * long as x.
	 */
	public static RealVector pbeta(RealVector x, RealVector shape1, RealVector shape2, Boolean lowerTail, Boolean logP)
			throws Exception {

		RealVector newVec = MatrixUtils.createRealVector(new double[x.getDimension()]);

		for (int i = 0; i < x.getDimension(); i++) {
			newVec.setEntry(i, BasicFunctions.pbeta(x.getEntry(i), shape1.getEntry(i), shape2.getEntry(i), lowerTail, logP));
		}

		return newVec;
	}

	public static Double pbeta(Double x, Double shape1, Double shape2, Boolean lowerTail, Boolean logP)
			throws Exception {
		return PBeta.pbeta(x, shape1, shape2, lowerTail, logP);
	}
	
	public static RealVector qbeta(RealVector x, RealVector shape1, RealVector shape2, Boolean lowerTail, Boolean logP)
			throws Exception {

		RealVector newVec = MatrixUtils.createRealVector(new double[x.getDimension()]);

		for (int i = 0; i < x.getDimension(); i++) {
			newVec.setEntry(i, BasicFunctions.qbeta(x.getEntry(i), shape1.getEntry(i), shape2.getEntry(i), lowerTail, logP));
		}

		return newVec;
	}

	/**
	 * Evaluates one probability x against many shape pairs; the result takes shape1's length.
	 */
	public static RealVector qbeta(Double x, RealVector shape1, RealVector shape2, Boolean lowerTail, Boolean logP)
			throws Exception {

		RealVector newVec = MatrixUtils.createRealVector(new double[shape1.getDimension()]);

		for (int i = 0; i < shape1.getDimension(); i++) {
			newVec.setEntry(i, BasicFunctions.qbeta(x, shape1.getEntry(i), shape2.getEntry(i), lowerTail, logP));
		}

		return newVec;
	}

	public static Double qbeta(Double x, Double shape1, Double shape2, Boolean lowerTail, Boolean logP)
			throws Exception {
		return QBeta.qbeta(x, shape1, shape2, lowerTail, logP);
	}
	
	/**
	 * Truncates x and size to int and returns the lower-tail, non-log binomial CDF. The assert
	 * runs only when assertions are enabled with -ea.
	 */
	public static RealVector pbinom(RealVector x, RealVector size, Double prob) throws Exception {
		assert x.getDimension() == size.getDimension() : "x and size has different size";
		
		RealVector ret = MatrixUtils.createRealVector(new double[x.getDimension()]);
		for (int i = 0; i < x.getDimension(); i++) {
			double p = BasicFunctions.pbinom((int)x.getEntry(i), (int)size.getEntry(i), prob, true, false);
			ret.setEntry(i, p);
		}
		return ret;
	}
	
	public static RealVector dbinom(RealVector x, RealVector size, Double prob, Boolean lowerTail, Boolean logP) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(new double[x.getDimension()]);
		for (int i = 0; i < x.getDimension(); i++) {
			double p = BasicFunctions.dbinom((int)x.getEntry(i), (int)size.getEntry(i), prob, lowerTail, logP);
			newVec.setEntry(i, p);
		}
		return newVec;
	}
	
	public static RealVector dbinom(RealVector x, Double size, Double prob, Boolean lowerTail, Boolean logP) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(new double[x.getDimension()]);
		for (int i = 0; i < x.getDimension(); i++) {
			double p = BasicFunctions.dbinom((int)x.getEntry(i), size.intValue(), prob, lowerTail, logP);
			newVec.setEntry(i, p);
		}
		return newVec;
	}
	
	/**
	 * Point probability from Commons Math. lowerTail false turns it into 1 - P(X = x), the chance
	 * of any other count, and logP then takes the log of whichever value was chosen. For size 2,
	 * prob 0.5 and x 0, the results are 0.25 and 0.75.
	 */
	public static Double dbinom(Integer x, Integer size, Double prob, Boolean lowerTail, Boolean logP) throws Exception {
		BinomialDistribution binom = new BinomialDistribution(size, prob);
		double p = binom.probability(x);
		if (!lowerTail)
			p =  1 - p;
		if (logP)
			p = Math.log(p);
		return p;
	}
	
	/**
	 * The lower tail is P(X <= x), and lowerTail false gives P(X > x) as 1 minus it. For size 2,
	 * prob 0.5 and x 1, the results are 0.75 and 0.25.
	 */
	public static Double pbinom(Integer x, Integer size, Double prob, Boolean lowerTail, Boolean logP) throws Exception {
		BinomialDistribution binom = new BinomialDistribution(size, prob);
		double p = binom.cumulativeProbability(x);
		if (!lowerTail)
			p =  1 - p;
		if (logP)
			p = Math.log(p);
		return p;
	}
		
	public static Double pgamma(Double x, Double alpha, Double scale, Boolean lowerTail, Boolean logP) throws Exception {
		return PGamma.pgamma(x, alpha, scale, lowerTail, logP);
	}
	public static Double qgamma(Double x, Double alpha, Double scale, Boolean lowerTail, Boolean logP) throws Exception {
		return QGamma.qgamma(x, alpha, scale, lowerTail, logP);
	}

	/**
	 * With scale null, every cell uses scale 1 / rate = 1 in a matrix built to indices' shape.
	 * Each cell of xo is read as a log probability and turned into a gamma quantile, using the
	 * upper tail where indices is positive.
	 */
	public static RealMatrix qgammaWithTwoGroups(RealMatrix xo, RealMatrix shape, RealMatrix scale, int[][] indices) throws Exception {
		RealMatrix x = xo.copy();
		double rate = 1;
		
		if (scale == null) {
			scale = MatrixUtils.createRealMatrix(indices.length, indices[0].length);
			scale = scale.scalarAdd(1/rate);
		}
		
		for (int i = 0; i < indices.length; i++) {
			for (int j = 0; j < indices[0].length; j++) {
				double shapeVal = shape.getEntry(i, j);
				double scaleVal = scale.getEntry(i, j);
				double xVal = x.getEntry(i, j);
				double value = 0;
				if (indices[i][j] > 0)
					value = BasicFunctions.qgamma(xVal, shapeVal, scaleVal, false, true);
				else
					value = BasicFunctions.qgamma(xVal, shapeVal, scaleVal, true, true);
				x.setEntry(i, j, value);
			}
		}
		return x;
	}
	
	public static Double dnbinom(Integer x, Double size, Double mu, Boolean logP) throws Exception {
		return DNBinom.dnbinom_mu(x, size, mu, logP);
	}
	
	/**
	 * Each x entry is truncated to an int count before the call.
	 */
	public static RealVector dnbinom(RealVector x, RealVector size, RealVector mu, Boolean logP) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(new double[x.getDimension()]);
		for (int i = 0; i < x.getDimension(); i++) {
			newVec.setEntry(i, BasicFunctions.dnbinom((int)x.getEntry(i), size.getEntry(i), mu.getEntry(i), logP));
		}
		return newVec;
	}
	
	public static RealVector dnbinom(RealVector x, Double size, Double mu, Boolean logP) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(new double[x.getDimension()]);
		for (int i = 0; i < x.getDimension(); i++) {
			newVec.setEntry(i, BasicFunctions.dnbinom((int)x.getEntry(i), size, mu, logP));
		}
		return newVec;
	}
	
	/**
	 * LinkedHashSet keeps first-seen order, so {"b", "a", "b"} gives {"b", "a"}; unique(String[])
	 * does the same.
	 */
	public static String[] levels(String[] group) throws Exception {
		Set<String> mySet = new LinkedHashSet<String>(Arrays.asList(group));
		String[] level = new String[mySet.size()];
		return mySet.toArray(level);
	}

	public static String[] unique(String[] group) throws Exception {
		Set<String> mySet = new LinkedHashSet<String>(Arrays.asList(group));
		String[] level = new String[mySet.size()];
		return mySet.toArray(level);
	}

	/**
	 * Returns the distinct values as primitives in first-seen order; Double equality groups all
	 * NaN entries into one.
	 */
	public static double[] unique(Double[] group) throws Exception {
		List<Double> lst = Arrays.asList(group);
		Set<Double> mySet = new LinkedHashSet<Double>(lst);
		Double[] level = new Double[mySet.size()];
		return ArrayUtils.toPrimitive(mySet.toArray(level));
	}

	/**
	 * Unboxes each element, so a null element throws. NaN never counts as negative.
	 */
	public static boolean hasNegativeValue(Double[] val) {
		for (int i = 0; i < val.length; i++) {
			if (val[i] < 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Counts how often each distinct label occurs, so {"a", "b", "a"} maps a to 2 and b to 1. The
	 * result is a HashMap, so its iteration order need not follow the order from levels.
	 */
	public static Map<String, Integer> table(String[] group) throws Exception {
		Map<String, Integer> map = new HashMap<String, Integer>();
		int sum;
		String[] levsGroup = levels(group);
		
		for (int i = 0; i < levsGroup.length; i++) {
			sum = 0;
			
			for (int j = 0; j < group.length; j++) {
				if (levsGroup[i].equals(group[j]))
					sum++;					
			}
			
			map.put(levsGroup[i], sum);
		}
		
		return map;
	}
	
	/**
	 * Stacks a's rows above b's. The column count is taken from a, so b must be equally wide.
	 */
	public static RealMatrix rbind(RealMatrix a, RealMatrix b) throws Exception {
		int row = a.getRowDimension()+b.getRowDimension();
		int col = a.getColumnDimension();
		int bindRowPos = 0;
		
		RealMatrix result = MatrixUtils.createRealMatrix(row, col);
		for (int i = 0; i < a.getRowDimension(); i++) {
			result.setRowVector(bindRowPos, a.getRowVector(i));
			bindRowPos++;
		}
		for (int j = 0; j < b.getRowDimension(); j++) {
			result.setRowVector(bindRowPos, b.getRowVector(j));
			bindRowPos++;
		}
		
		return result;
	}
	
	/**
	 * Places b's columns after a's, with the row count taken from a.
	 */
	public static RealMatrix cbind(RealMatrix a, RealMatrix b) throws Exception {
		int row = a.getRowDimension();
		int col = a.getColumnDimension()+b.getColumnDimension();
		int bindColPos = 0;
		
		RealMatrix result = MatrixUtils.createRealMatrix(row, col);
		for (int i = 0; i < a.getColumnDimension(); i++) 
			result.setColumnVector(bindColPos++, a.getColumnVector(i));
		for (int j = 0; j < b.getColumnDimension(); j++) 
			result.setColumnVector(bindColPos++, b.getColumnVector(j));
			
		return result;
	}

	public static RealMatrix cbind(RealVector a, RealVector b) throws Exception {
		int row = a.getDimension();
		int col = 2;
		
		RealMatrix result = MatrixUtils.createRealMatrix(row, col);
		result.setColumnVector(0, a);
		result.setColumnVector(1, b);
			
		return result;
	}

	/**
	 * Row i of the result is row rowIndex[i] of a, with the indices read as 0-based doubles like
	 * those order returns. Rows beyond rowIndex's length stay 0.
	 */
	public static RealMatrix reorderByRow(RealMatrix a, RealVector rowIndex) throws Exception {
		RealMatrix matrix = MatrixUtils.createRealMatrix(a.getRowDimension(), a.getColumnDimension());

		for (int i = 0; i < rowIndex.getDimension(); i++)
			matrix.setRowVector(i, a.getRowVector((int)rowIndex.getEntry(i)));
		
		return matrix;
	}

	/**
	 * Entry i becomes a[rowIndex[i]]. The result starts as a copy of a, so unlike reorderByRow,
	 * positions beyond rowIndex's length keep a's values.
	 */
	public static RealVector reorder(RealVector a, RealVector rowIndex) throws Exception {
		RealVector vector = MatrixUtils.createRealVector(a.toArray());

		for (int i = 0; i < rowIndex.getDimension(); i++)
			vector.setEntry(i, a.getEntry((int)rowIndex.getEntry(i)));
		
		return vector;
	}
	
	/**
	 * Running total: [1, 2, 3] gives [1, 3, 6].
	 */
	public static RealVector cumsum(RealVector vec) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(new double[vec.getDimension()]);
		double sum = 0;
		
		for (int i = 0; i < vec.getDimension(); i++) {
			sum += vec.getEntry(i);
			newVec.setEntry(i, sum);
		}
		
		return newVec;
	}
	
	/**
	 * Maps 0 to 1.0 and every other value, including NaN, to 0.0.
	 */
	public static RealVector inverseBoolean(RealVector vec) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(new double[vec.getDimension()]);
		
		for (int i = 0; i < vec.getDimension(); i++) {
			if (vec.getEntry(i) == 0)
				newVec.setEntry(i, 1.0);
			else
				newVec.setEntry(i, 0.0);
		}
		return newVec;
	}
	
	/**
	 * Unboxes each Integer, so a null element throws.
	 */
	public static RealVector inverseBoolean(Integer[] indexes) throws Exception {
		RealVector newVec = MatrixUtils.createRealVector(new double[indexes.length]);
		
		for (int i = 0; i < indexes.length; i++) {
			if (indexes[i] == 0)
				newVec.setEntry(i, 1.0);
			else
				newVec.setEntry(i, 0.0);
		}
		return newVec;
	}
	
	/**
	 * Starts at negative infinity so the first entry becomes the maximum. Once a NaN appears, the
	 * else branch adds it and max stays NaN for the rest, so [1, 3, NaN, 5] gives [1, 3, NaN,
	 * NaN].
	 */
	public static RealVector cummax(RealVector x) throws Exception {
		RealVector newX = MatrixUtils.createRealVector(new double[x.getDimension()]);
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < x.getDimension(); i++) {
			if (!Double.isNaN(x.getEntry(i)) && !Double.isNaN(max))
				max = max > x.getEntry(i)? max : x.getEntry(i); 
			else
				max += x.getEntry(i);
			
			newX.setEntry(i, max);
		}
		return newX;
	}

	/**
	 * Running minimum with the same NaN rule as cummax: [4, 2, NaN, 1] gives [4, 2, NaN, NaN].
	 */
	public static RealVector cummin(RealVector x) throws Exception {
		RealVector newX = MatrixUtils.createRealVector(new double[x.getDimension()]);
		double min = Double.POSITIVE_INFINITY;
		for (int i = 0; i < x.getDimension(); i++) {
			if (!Double.isNaN(x.getEntry(i)) && !Double.isNaN(min))
				min = min < x.getEntry(i)? min : x.getEntry(i); 
			else
				min += x.getEntry(i);
			
			newX.setEntry(i, min);
		}
		return newX;
	}
	
	/**
	 * Stretches the shorter vector to the longer length before taking entrywise minima. Its own
	 * entries are copied first; after that, idx is reset to 0 at each later position, so every
	 * later position takes its first entry: lengths 5 and 2 give b0, b1, b0, b0, b0. A one-entry
	 * vector therefore acts as a scalar.
	 */
	public static RealVector pmin(RealVector v1, RealVector v2) throws Exception {
		if (v1.getDimension() > v2.getDimension()) {
			RealVector newV2 = MatrixUtils.createRealVector(new double[v1.getDimension()]);
			int idx = 0;
			for (int i = 0; i < v1.getDimension(); i++) {
				if (i >= v2.getDimension())
					idx = 0;
				newV2.setEntry(i, v2.getEntry(idx++));
			}
			v2 = newV2; 
		}
		else if (v1.getDimension() < v2.getDimension()) {
			RealVector newV1 = MatrixUtils.createRealVector(new double[v2.getDimension()]);
			int idx = 0;
			for (int i = 0; i < v2.getDimension(); i++) {
				if (i >= v1.getDimension())
					idx = 0;
				newV1.setEntry(i, v1.getEntry(idx++));
			}
			v1 = newV1; 
		}
		
		RealVector ret = MatrixUtils.createRealVector(new double[v1.getDimension()]);
		
		for (int i = 0; i < v1.getDimension(); i++) {
			double min = Math.min(v1.getEntry(i), v2.getEntry(i));
			ret.setEntry(i, min);
		}
		return ret;
	}
	
	/**
	 * Same stretching rule as pmin, taking entrywise maxima instead.
	 */
	public static RealVector pmax(RealVector v1, RealVector v2) throws Exception {
		if (v1.getDimension() > v2.getDimension()) {
			RealVector newV2 = MatrixUtils.createRealVector(new double[v1.getDimension()]);
			int idx = 0;
			for (int i = 0; i < v1.getDimension(); i++) {
				if (i >= v2.getDimension())
					idx = 0;
				newV2.setEntry(i, v2.getEntry(idx++));
			}
			v2 = newV2; 
		}
		else if (v1.getDimension() < v2.getDimension()) {
			RealVector newV1 = MatrixUtils.createRealVector(new double[v2.getDimension()]);
			int idx = 0;
			for (int i = 0; i < v2.getDimension(); i++) {
				if (i >= v1.getDimension())
					idx = 0;
				newV1.setEntry(i, v1.getEntry(idx++));
			}
			v1 = newV1; 
		}
		
		RealVector ret = MatrixUtils.createRealVector(new double[v1.getDimension()]);
		
		for (int i = 0; i < v1.getDimension(); i++) {
			double max = Math.max(v1.getEntry(i), v2.getEntry(i));
			ret.setEntry(i, max);
		}
		return ret;
	}
	
	/**
	 * Wraps val as a one-entry vector so that the stretching in pmin repeats it at every position.
	 */
	public static RealVector pmin(double val, RealVector vec) throws Exception {
		RealVector vec1 = MatrixUtils.createRealVector(new double[] {val});
		return pmin(vec1, vec);
	} 

	public static RealVector pmin(RealVector vec, double val) throws Exception {
		return pmin(val, vec);
	} 
	
	public static RealVector pmax(double val, RealVector v2) throws Exception {
		RealVector vec1 = MatrixUtils.createRealVector(new double[] {val});
		return pmax(vec1, v2);
	} 
	
	public static RealVector pmax(RealVector v1, double val) throws Exception {
		return pmax(val, v1);
	} 
	
	/**
	 * Returns the first infinite entry at once instead of a mean, so [1, +inf, -inf] gives +inf.
	 * An empty array gives 0 / 0, which is NaN.
	 */
	public static double mean(double[] array) throws Exception {
		double sum = 0d;
		for (int i = 0; i < array.length; i++) {
			if (Double.isInfinite(array[i]))
				return array[i];
			sum += array[i];
		}
		return sum / array.length;
	}

	/**
	 * Three-way comparison that treats NaN as missing: two NaNs compare equal, and nalast true
	 * orders a NaN after every number, while false orders it before.
	 */
	public static int rcmp(double x, double y, boolean nalast) throws Exception {
		boolean nax = Double.isNaN(x);
		boolean nay = Double.isNaN(y);
		if (nax && nay) return 0; /* NA = NA */
		if (nax) return (nalast ? 1 : -1);
		if (nay) return (nalast ? -1 : 1);
		if (x < y) return -1;
		if (x > y) return 1;
		return 0;
	}
}

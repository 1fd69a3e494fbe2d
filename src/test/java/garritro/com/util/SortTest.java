/*
 * Checks the Sort helpers on one six-value array with a repeated 3, so both ordering and index
 * tracking show. quickSort and sort2 return SortItem pairs of value and original position. sort2
 * and rsort_with_index also reorder the array passed in, so every case works on a clone of VALUES.
 */
package garritro.com.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The sorting helpers, each keeping values with their original positions.
 */
public class SortTest {

	static final double[] VALUES = { 3, 6, 3, 7, 4, 0 };

	@Test
	public void quickSortAndSort2PairValuesWithPositions() throws Exception {
		SortItem[] quick = Sort.quickSort(VALUES.clone());
		assertArrayEquals(new double[] { 0, 3, 3, 4, 6, 7 }, Sort.getValues(quick), 0);
		// Positions 0, 5, 3 and 4 hold 0, 7, 4 and 6, from original positions 5, 3, 4 and 1; the
		// order of the two 3s is not checked here.
		assertArrayEquals(new double[] { 5, 3, 4, 1 },
				new double[] { quick[0].getIndex(), quick[5].getIndex(), quick[3].getIndex(), quick[4].getIndex() }, 0);

		// Sort.main's example: indices 5,0,2,4,1,3 against the values 0,3,3,4,6,7.
		double[] values = VALUES.clone();
		SortItem[] items = Sort.sort2(values);
		assertArrayEquals(new double[] { 0, 3, 3, 4, 6, 7 }, values, 0);
		// Unlike the quickSort case, this one fixes the order of the tied 3s: original index 0
		// comes before 2.
		assertArrayEquals(new double[] { 5, 0, 2, 4, 1, 3 }, Sort.getIndices(items), 0);

		// Past seven entries sort2 partitions before its insertion sort.
		double[] longer = new double[20];
		double[] expected = new double[20];
		for (int i = 0; i < longer.length; i++) {
			// Because 7 and 20 share no factor, (i * 7) % 20 hits each of 0 to 19 exactly once,
			// giving a shuffled permutation that sorts to 0..19.
			longer[i] = (i * 7) % 20;
			expected[i] = i;
		}
		Sort.sort2(longer);
		assertArrayEquals(expected, longer, 0);
	}

	@Test
	public void rsortWithIndexMovesIndicesWithValues() throws Exception {
		double[] x = VALUES.clone();
		int[] index = { 0, 1, 2, 3, 4, 5 };
		// The third argument is the number of leading entries to sort, here all six.
		Sort.rsort_with_index(x, index, x.length);
		assertArrayEquals(new double[] { 0, 3, 3, 4, 6, 7 }, x, 0);
		assertArrayEquals(new int[] { 5, 0, 2, 4, 1, 3 }, index);
	}

	@Test
	public void sortAscendingAndDescendingByEitherMethod() throws Exception {
		// Both method names must give the same result in each direction.
		for (String method : new String[] { "quick", "shell" }) {
			double[] up = VALUES.clone();
			Sort.sort(up, method, true);
			assertArrayEquals(method, new double[] { 0, 3, 3, 4, 6, 7 }, up, 0);
			double[] down = VALUES.clone();
			Sort.sort(down, method, false);
			assertArrayEquals(method, new double[] { 7, 6, 4, 3, 3, 0 }, down, 0);
		}
	}
}

package garritro.com.vienna.com;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pair tables of dot-bracket structures.
 */
public class Util {

	/**
	 * Returns length+2 entries: [0] the length, [i] the 1-based partner of base i or 0 when it is
	 * unpaired, and a trailing 0 at [length+1]. "((..))" gives {6, 6, 5, 0, 0, 2, 1, 0}.
	 */
	public static short[] make_pair_table(String structure) {
		int length = structure.length();
		short[] table = new short[length + 2];
		table[0] = (short) length;
		Deque<Integer> open = new ArrayDeque<Integer>();
		for (int i = 1; i <= length; i++) {
			char c = structure.charAt(i - 1);
			if (c == '(') {
				open.push(i);
			} else if (c == ')') {
				int j = open.pop();
				table[i] = (short) j;
				table[j] = (short) i;
			}
		}
		return table;
	}
}

package garritro.com.vienna;

import java.util.Arrays;

/**
 * Stand-in for RNA folding: Nussinov base-pair maximisation rather than free-energy minimisation.
 * Pairs are AU, GC and GU (T read as U, case ignored), and a hairpin keeps at least 3 unpaired
 * bases.
 */
public class RNAFolding {

	private static final int MIN_LOOP = 3;

	private final String seq;

	public RNAFolding(String seq) {
		this.seq = seq;
	}

	/**
	 * Returns the dot-bracket structure of seq, one character a base.
	 */
	public String getStructure(String seq) {
		String s = seq.toUpperCase().replace('T', 'U');
		int n = s.length();
		// best[i][j]: the most pairs within bases i..j; j-1 < i counts as 0.
		int[][] best = new int[n][n];
		int[] prevCol = new int[n + 1];
		boolean[] pairsWithJ = new boolean[n];
		for (int j = 0; j < n; j++) {
			for (int k = 0; k < n; k++) {
				prevCol[k] = j > 0 && k <= j - 1 ? best[k][j - 1] : 0;
				pairsWithJ[k] = canPair(s.charAt(k), s.charAt(j));
			}
			for (int i = j; i >= 0; i--) {
				int[] row = best[i];
				int value = j > i ? row[j - 1] : 0;
				for (int k = i; k < j - MIN_LOOP; k++) {
					if (pairsWithJ[k]) {
						int v = (k > i ? row[k - 1] : 0) + 1 + prevCol[k + 1];
						if (v > value) value = v;
					}
				}
				row[j] = value;
			}
		}

		char[] out = new char[n];
		Arrays.fill(out, '.');
		int[] stack = new int[2 * n + 2];
		int top = 0;
		if (n > 0) {
			stack[top++] = 0;
			stack[top++] = n - 1;
		}
		while (top > 0) {
			int j = stack[--top];
			int i = stack[--top];
			if (j <= i || best[i][j] == 0) continue;
			if (best[i][j] == best[i][j - 1]) {
				stack[top++] = i;
				stack[top++] = j - 1;
				continue;
			}
			for (int k = i; k < j - MIN_LOOP; k++) {
				if (canPair(s.charAt(k), s.charAt(j))
						&& (k > i ? best[i][k - 1] : 0) + 1 + best[k + 1][j - 1] == best[i][j]) {
					out[k] = '(';
					out[j] = ')';
					stack[top++] = i;
					stack[top++] = k - 1;
					stack[top++] = k + 1;
					stack[top++] = j - 1;
					break;
				}
			}
		}
		return new String(out);
	}

	private static boolean canPair(char a, char b) {
		switch (a) {
		case 'A': return b == 'U';
		case 'U': return b == 'A' || b == 'G';
		case 'G': return b == 'C' || b == 'U';
		case 'C': return b == 'G';
		default: return false;
		}
	}
}

package garritro.com.comparator;

/**
 * A SortPair whose equal values are ordered by a second key, in the same direction.
 */
public class SortPairWithTie extends SortPair {
	private double tie;

	public SortPairWithTie(double value, double tie, int originalIndex, boolean isDecreasing) {
		super(value, originalIndex, isDecreasing);
		this.tie = tie;
	}

	@Override
	public int compareTo(SortPair other) {
		int cmp = super.compareTo(other);
		if (cmp != 0)
			return cmp;
		cmp = Double.compare(tie, ((SortPairWithTie) other).tie);
		return isDecreasing ? -cmp : cmp;
	}
}

package garritro.com.comparator;

/**
 * A value with its original position, ordered ascending by value (descending when isDecreasing).
 * Arrays.sort is stable, so equal values keep their input order.
 */
public class SortPair implements Comparable<SortPair> {
	private double value;
	private int originalIndex;
	boolean isDecreasing;

	public SortPair(double value, int originalIndex, boolean isDecreasing) {
		this.value = value;
		this.originalIndex = originalIndex;
		this.isDecreasing = isDecreasing;
	}

	public double getValue() {
		return value;
	}

	public int getOriginalIndex() {
		return originalIndex;
	}

	@Override
	public int compareTo(SortPair other) {
		int cmp = Double.compare(value, other.value);
		return isDecreasing ? -cmp : cmp;
	}
}

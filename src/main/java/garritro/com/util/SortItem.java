package garritro.com.util;

/**
 * A value paired with its original position, as Sort moves it.
 */
public class SortItem {
	private int index;
	private double value;

	public SortItem(int index, double value) {
		this.index = index;
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public double getValue() {
		return value;
	}

	@Override
	public SortItem clone() {
		return new SortItem(index, value);
	}
}

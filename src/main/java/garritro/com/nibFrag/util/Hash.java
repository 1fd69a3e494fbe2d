/*
 * Holds a hash table's state behind plain getters and setters: the bucket array, its size fields,
 * an element count, an Lm, and a link to another Hash so tables can be chained. No method here
 * hashes, resizes or keeps the fields consistent with each other.
 */
package garritro.com.nibFrag.util;

public class Hash {
	Hash next;		/* Next hash down list. */
	int mask;
	HashEl[] table;
	int powerOfTwoSize;
	int size;
	Lm lm;		/* Local memory */
	int elCount;
	
	
	public Hash getNext() {
		return next;
	}
	public void setNext(Hash next) {
		this.next = next;
	}
	
	public int getMask() {
		return mask;
	}
	public void setMask(int mask) {
		this.mask = mask;
	}
	
	public HashEl[] getTable() {
		return table;
	}
	public void setTable(HashEl[] table) {
		this.table = table;
	}
	
	public int getPowerOfTwoSize() {
		return powerOfTwoSize;
	}
	public void setPowerOfTwoSize(int powerOfTwoSize) {
		this.powerOfTwoSize = powerOfTwoSize;
	}
	
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	
	public Lm getLm() {
		return lm;
	}
	public void setLm(Lm lm) {
		this.lm = lm;
	}
	
	public int getElCount() {
		return elCount;
	}
	public void setElCount(int elCount) {
		this.elCount = elCount;
	}
}

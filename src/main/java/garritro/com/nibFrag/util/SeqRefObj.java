/*
 * A mutable holder of a sequence's bases, its name as a character array and its size, each with a
 * getter and setter.
 */
package garritro.com.nibFrag.util;

public class SeqRefObj {
	char[] dna;
	char[] name;
	int size;
	
	public char[] getDna() {
		return dna;
	}
	public void setDna(char[] dna) {
		this.dna = dna;
	}
	
	public char[] getName() {
		return name;
	}
	public void setName(char[] name) {
		this.name = name;
	}
	
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
}

package garritro.com.nibFrag.util;

public class DnaSeq {
	String name;	/* Name of sequence. */
	int size;	/* Size of sequence. */
	char[] dna;	/* The sequence, with a terminator slot after the last base. */
	char[] mask;	/* Repeat mask bits, one per base (optional). */
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	
	public char[] getDna() {
		return dna;
	}
	public void setDna(char[] dna) {
		this.dna = dna;
	}
	
	public char[] getMask() {
		return mask;
	}
	public void setMask(char[] mask) {
		this.mask = mask;
	}
}

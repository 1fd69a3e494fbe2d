/*
 * Holds an amino acid's index, one-letter code, abbreviation and name; only the letter has a
 * getter.
 */
package garritro.com.nibFrag.util;

public class AminoAcid {
	int index;
	char letter;
	String abbreviation;
	String name;

	public AminoAcid(int index, char letter, String abbreviation, String name) {
		this.index = index;
		this.letter = letter;
		this.abbreviation = abbreviation;
		this.name = name;
	}

	public char getLetter() {
		return letter;
	}
}

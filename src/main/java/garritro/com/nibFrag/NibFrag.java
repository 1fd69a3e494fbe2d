/*
 * Reads a stretch of bases from a nib file and returns it as one string of bases. main parses the
 * flags and hands off to nibFrag. nibFrag goes through nibLoadPartMasked and nibOpenVerify to read
 * the sequence length from the header, then through nibLdPartMasked to nibInput, which seeks past
 * the 8-byte header and decodes two 4-bit codes per byte. The character lookup tables are instance
 * fields filled by dnaUtilOpen, which nibOpenVerify calls, so a read must go through nibOpenVerify
 * before nibInput decodes anything. After loading, nibFrag may reverse-complement, upper-case and
 * turn lower-case bases into N, in that order.
 */
package garritro.com.nibFrag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Arrays;

import garritro.com.nibFrag.util.Constant;
import garritro.com.nibFrag.util.DnaSeq;
import garritro.com.nibFrag.util.Hash;

import org.apache.commons.lang.ArrayUtils;

public class NibFrag implements Constant {

	/* extract part of a nib file as fa */

	private int[] aaVal;
	/**
	 * aaChars maps a protein letter of either case to its upper-case form; valToAa maps an amino
	 * acid index back to its letter.
	 */
	private char[] aaChars;
	private char[] valToAa;

	/**
	 * Base-value tables indexed by character code 0-255, filled by initNtVal; besides the
	 * lower/upper split, they differ in what non-base characters get (-1, 0 or N).
	 */
	private int[] ntVal;
	private int[] ntValLower;
	private int[] ntValUpper;
	private int[] ntVal5;
	private int[] ntValNoN;

	/**
	 * valToNt decodes a 4-bit value to a lower-case letter whatever the mask bit; valToNtMasked
	 * gives upper case without the mask bit and lower case with it, and ntValMasked is the reverse
	 * mapping.
	 */
	private char[] valToNt;
	private char[] ntChars;
	private int[] ntValMasked;
	private char[] valToNtMasked;

	private char[] ntMixedCaseChars;

	/**
	 * Complement for each character code; codes never set stay 0.
	 */
	private char[] ntCompTable;

	/**
	 * inittedNtVal makes initNtVal do its work once per instance; inittedCompTable lets complement
	 * build its table on first use.
	 */
	private boolean inittedNtVal = false;
	private boolean inittedCompTable = false;

	private Hash options = null;

	private int nibSig = 0x6BE93D3A;

	/**
	 * The character-indexed tables get 256 entries each; aaVal starts at -1 everywhere, so unknown
	 * letters read as -1 even before initAaVal runs.
	 */
	public NibFrag() {
		aaVal = new int[256];
		aaChars = new char[256];
		valToAa = new char[/* aaSize */20];

		ntVal = new int[256];
		ntValLower = new int[256];
		ntValUpper = new int[256];
		ntVal5 = new int[256];
		ntValNoN = new int[256];

		valToNt = new char[13];
		ntMixedCaseChars = new char[256];
		ntCompTable = new char[256];
		ntValMasked = new int[256];
		valToNtMasked = new char[256];
		ntChars = new char[256];

		for (int i = 0; i < aaVal.length; i++) {
			aaVal[i] = -1;
		}

	}

	/**
	 * Prints the option summary to standard error and ends the process with status 1.
	 */
	public void usage() {
		String usage = "nibFrag - Extract part of a nib file as .fa (all bases/gaps lower case by default)\n"
				+ "usage:\n   nibFrag [options] file.nib start end strand out.fa\n"
				+ "where strand is + (plus) or m (minus)\n"
				+ "options:\n"
				+ "   -masked - use lower case characters for bases meant to be masked out\n"
				+ "   -hardMasked - use upper case for not masked-out and 'N' characters for masked-out bases\n"
				+ "   -upper - use uppper case characters for all bases\n"
				+ "   -name=name Use given name after '>' in output sequence\n"
				+ "   -dbHeader=db Add full database info to the header, with or without -name option\n"
				+ "   -tbaHeader=db Format header for compatibility with tba, takes database name as argument\n";
		System.err.println(usage);
		System.exit(1);
	}

	/**
	 * Splits a path on '/' into a directory part, rebuilt with a leading and a trailing '/', and
	 * the final name; "data/chr1.nib" gives "/data/" and "chr1.nib".
	 */
	public String[] getFileAttribute(String fileName) {

		String[] particles = fileName.split("/");
		String[] retArray = new String[2];

		String line = "/";
		for (int i = 0; i < particles.length - 1; i++) {
			line += particles[i] + "/";
		}

		retArray[0] = line;
		retArray[1] = particles[particles.length - 1];

		return retArray;
	}

	/**
	 * Fills the character-to-base tables; U is stored as T in every table.
	 */
	public void initNtVal() {
		int i;

		// Guarded by the instance field, so later calls change nothing.
		if (!inittedNtVal) {
			for (i = 0; i < ntVal.length; ++i) {
				ntValUpper[i] = ntValLower[i] = ntVal[i] = -1;
				ntValNoN[i] = 0;
				// Every char that is neither a space nor a digit starts as N. In the masked table,
				// lower-case chars get N | maskBit.
				if (!Character.isSpaceChar(i) && !Character.isDigit(i)) {
					ntVal5[i] = N;
					ntValMasked[i] = Character.isLowerCase(i) ? (N | maskBit) : N;
				} else
					ntValMasked[i] = ntVal5[i] = -1;
			}

			/* the lower table only gets the lower case letter, the upper table only the upper case one */
			ntVal5['T'] = ntVal5['t'] = ntValNoN['T'] = ntValNoN['t'] = ntVal['T'] = ntVal['t'] = ntValLower['t'] = ntValUpper['T'] = T;
			ntVal5['U'] = ntVal5['u'] = ntValNoN['U'] = ntValNoN['u'] = ntVal['U'] = ntVal['u'] = ntValLower['u'] = ntValUpper['U'] = T;
			ntVal5['C'] = ntVal5['c'] = ntValNoN['C'] = ntValNoN['c'] = ntVal['C'] = ntVal['c'] = ntValLower['c'] = ntValUpper['C'] = C;
			ntVal5['A'] = ntVal5['a'] = ntValNoN['A'] = ntValNoN['a'] = ntVal['A'] = ntVal['a'] = ntValLower['a'] = ntValUpper['A'] = A;
			ntVal5['G'] = ntVal5['g'] = ntValNoN['G'] = ntValNoN['g'] = ntVal['G'] = ntVal['g'] = ntValLower['g'] = ntValUpper['G'] = G;

			// In valToNt a base decodes to the same lower-case letter whether or not maskBit is
			// set, so plain output is all lower case.
			valToNt[T] = valToNt[T | maskBit] = 't';
			valToNt[C] = valToNt[C | maskBit] = 'c';
			valToNt[A] = valToNt[A | maskBit] = 'a';
			valToNt[G] = valToNt[G | maskBit] = 'g';
			valToNt[N] = valToNt[N | maskBit] = 'n';

			// The masked tables keep case: upper-case letters get the bare value and lower-case
			// ones carry maskBit, so case survives encoding and decoding.
			ntValMasked['T'] = T;
			ntValMasked['U'] = T;
			ntValMasked['C'] = C;
			ntValMasked['A'] = A;
			ntValMasked['G'] = G;

			ntValMasked['t'] = T | maskBit;
			ntValMasked['u'] = T | maskBit;
			ntValMasked['c'] = C | maskBit;
			ntValMasked['a'] = A | maskBit;
			ntValMasked['g'] = G | maskBit;

			valToNtMasked[T] = 'T';
			valToNtMasked[C] = 'C';
			valToNtMasked[A] = 'A';
			valToNtMasked[G] = 'G';
			valToNtMasked[N] = 'N';
			valToNtMasked[T | maskBit] = 't';
			valToNtMasked[C | maskBit] = 'c';
			valToNtMasked[A | maskBit] = 'a';
			valToNtMasked[G | maskBit] = 'g';
			valToNtMasked[N | maskBit] = 'n';

			inittedNtVal = true;
		}

	}

	/**
	 * Resets aaVal first on every call, so entries from an earlier table never remain.
	 */
	public void initAaVal() {
		int i;

		for (i = 0; i < aaVal.length; i++) {
			aaVal[i] = -1;
		}

		// Each letter and its lower-case form map to the same index. valToAa has 20 slots, so the
		// table may hold at most 20 entries.
		for (i = 0; i < Constant.aminoAcidTable.length; ++i) {
			char c = Constant.aminoAcidTable[i].getLetter();
			char lowc = Character.toLowerCase(c);
			/* assign both upper and lower case with same value */
			aaVal[lowc] = aaVal[c] = i;
			aaChars[lowc] = aaChars[c] = c;
			valToAa[i] = c;
		}

		// X is given a character in aaChars but no index in aaVal, so it still reads -1 there.
		aaChars['X'] = aaChars['x'] = 'X';
	}

	/**
	 * Sets every element to 0, which the char tables use for no mapping.
	 */
	public void zeroBytes(char[] vpt) {
		int i;

		for (i = 0; i < vpt.length; i++) {
			vpt[i] = 0;
		}

	}

	/**
	 * Folds base letters to lower case and maps a gap '-' to 'n'; every other code maps to 0. The
	 * flag is local, so the table is rebuilt on each call.
	 */
	public void initNtChars() {
		boolean initted = false;

		if (!initted) {
			zeroBytes(ntChars);
			ntChars['A'] = ntChars['a'] = 'a';
			ntChars['C'] = ntChars['c'] = 'c';
			ntChars['G'] = ntChars['g'] = 'g';
			ntChars['T'] = ntChars['t'] = 't';
			ntChars['N'] = ntChars['n'] = 'n';
			ntChars['U'] = ntChars['u'] = 'u';
			ntChars['-'] = 'n';
			initted = true;
		}

	}

	/**
	 * Like initNtChars but keeps the case of each base; '-' still becomes 'n'.
	 */
	public void initNtMixedCaseChars() {
		boolean initted = false;

		if (!initted) {
			zeroBytes(ntMixedCaseChars);
			ntMixedCaseChars['a'] = 'a';
			ntMixedCaseChars['A'] = 'A';
			ntMixedCaseChars['c'] = 'c';
			ntMixedCaseChars['C'] = 'C';
			ntMixedCaseChars['g'] = 'g';
			ntMixedCaseChars['G'] = 'G';
			ntMixedCaseChars['t'] = 't';
			ntMixedCaseChars['T'] = 'T';
			ntMixedCaseChars['n'] = 'n';
			ntMixedCaseChars['N'] = 'N';
			ntMixedCaseChars['u'] = 'u';
			ntMixedCaseChars['U'] = 'U';
			ntMixedCaseChars['-'] = 'n';
			initted = true;
		}
	}

	/**
	 * Keeps ambiguity codes, pairing each with its complement (R with Y, M with K, B with V, D
	 * with H; S and W map to themselves), and swaps round brackets.
	 */
	public void initNtCompTable() {
		zeroBytes(ntCompTable);
		ntCompTable[' '] = ' ';
		ntCompTable['-'] = '-';
		ntCompTable['='] = '=';

		ntCompTable['a'] = 't';
		ntCompTable['c'] = 'g';
		ntCompTable['g'] = 'c';
		ntCompTable['t'] = 'a';
		ntCompTable['u'] = 'a';
		ntCompTable['n'] = 'n';
		ntCompTable['-'] = '-';
		ntCompTable['.'] = '.';

		ntCompTable['A'] = 'T';
		ntCompTable['C'] = 'G';
		ntCompTable['G'] = 'C';
		ntCompTable['T'] = 'A';
		ntCompTable['U'] = 'A';
		ntCompTable['N'] = 'N';

		ntCompTable['R'] = 'Y';
		ntCompTable['Y'] = 'R';

		ntCompTable['M'] = 'K';
		ntCompTable['K'] = 'M';

		ntCompTable['S'] = 'S';
		ntCompTable['W'] = 'W';

		ntCompTable['V'] = 'B';
		ntCompTable['H'] = 'D';
		ntCompTable['D'] = 'H';
		ntCompTable['B'] = 'V';
		ntCompTable['X'] = 'N';

		ntCompTable['r'] = 'y';
		ntCompTable['y'] = 'r';

		ntCompTable['s'] = 's';
		ntCompTable['w'] = 'w';

		ntCompTable['m'] = 'k';
		ntCompTable['k'] = 'm';

		ntCompTable['v'] = 'b';
		ntCompTable['h'] = 'd';
		ntCompTable['d'] = 'h';
		ntCompTable['b'] = 'v';
		ntCompTable['x'] = 'n';

		ntCompTable[')'] = '(';
		ntCompTable['('] = ')';

		inittedCompTable = true;
	}

	/**
	 * opened is local, so each call reruns all five initialisers; only initNtVal skips its work
	 * after its first run.
	 */
	public void dnaUtilOpen() {
		boolean opened = false;

		if (!opened) {
			initNtVal();
			initAaVal();
			initNtChars();
			initNtMixedCaseChars();
			initNtCompTable();
			opened = true;
		}

	}

	/**
	 * The byte index sits in the high bits and the bit within it in the low three; bitIx 10 sets
	 * oneBit[2] in element 1.
	 */
	public char[] bitSetOne(char[] b, int bitIx) {
		b[bitIx >> 3] |= oneBit[bitIx & 7];
		return b;
	}

	/**
	 * Reads one 4-byte little-endian integer.
	 */
	public int mustReadOne(FileInputStream file)
			throws FileNotFoundException, Exception {
		
		return mustRead(file, 4);
	}
	
	/**
	 * Two upper-case hex digits per byte, padded with a leading zero; {0x0A, 0xFF} gives "0AFF".
	 */
	public String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xFF;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Reads size bytes into an 8-byte buffer, reverses all eight, keeps the last five and parses
	 * them as hex. For size 4 and bytes 10 00 00 00, the kept bytes are 00 00 00 00 10, giving 16;
	 * the extra leading zero byte keeps the BigInteger positive before intValue takes the low 32
	 * bits.
	 */
	public int mustRead(FileInputStream in, int size)
			throws FileNotFoundException, Exception {
		byte[] buffer = new byte[8];
		int buf = 0;
	
			int value = in.read(buffer, 0, size);
			// Only end of stream (-1) counts as failure here, and it ends the process.
			if (value != -1) {
				/* bytes are stored little endian */
				ArrayUtils.reverse(buffer);
				byte[] tByte = Arrays.copyOfRange(buffer, 3, buffer.length);
				String hexStr = toHex(tByte);
				BigInteger bi = new BigInteger(hexStr, 16);
				buf = bi.intValue();
			} else {
				System.err.println("Error reading " + size);
				System.exit(1);
			}
	    

	
		return buf;
	}

	/**
	 * Opens the file only long enough to read the two header words, then closes it; nibInput
	 * reopens it for the bases.
	 */
	public int nibOpenVerify(String fileName, File retFile, int retSize)
			throws FileNotFoundException, Exception {
		/* Open nib file, skip the signature and return the
		 * sequence size stored in the header. */
		File f = new File(fileName);
		FileInputStream in = new FileInputStream(f);

		// Builds the decode tables that nibInput relies on.
		dnaUtilOpen();
	
		// The first word is read and discarded; the second is the base count.
		mustReadOne(in);
		int size = mustReadOne(in);
	
		retSize = size;
		retFile = f;
		try {
			in.close();
		} catch (Exception e) {
			throw new RuntimeException(e);

		}
		return retSize;
	}

	/**
	 * Rounds up to whole 8-bit slots; 10 bits give (10 + 7) >> 3 = 2 elements.
	 */
	public char[] bitAlloc(int bitCount) {
		int byteCount = (bitCount + 7) >> 3;
		char[] some_chars = new char[byteCount];
		return some_chars;
	}

	/**
	 * Base k lives in byte 8 + k/2, in the high nibble for even k and the low nibble for odd k.
	 * For start 5 and size 4 it seeks to byte 10 and takes its low nibble (base 5), reads one full
	 * byte (bases 6 and 7), then takes the high nibble of the next byte (base 8).
	 */
	public DnaSeq nibInput(int options, String fileName, char[] seqName,
			File f, int seqSize, int start, int size) {

		/* Read in sequence from the nib file given name,
		 * start position in file and size in nucleotides.
		 * Exits if end > seqSize.
		 * Allocate memory for structure and sequence itself.
		 * Pass back handle to structure. */
		int endIx = 0;
		int bytePos = 0;
		int byteSize = 0;
		char[] valToNtTbl;
		char[] mask = null;
		int maskPos = 0;

		// With mixed masking, the case of each output letter follows the mask bit; otherwise every
		// base is lower case.
		valToNtTbl = (options & NIB_MASK_MIXED) != 0 ? valToNtMasked : valToNt;

		DnaSeq seq = new DnaSeq();

		assert (start >= 0);
		assert (size >= 0);

		// endIx is exclusive, so a range ending exactly at seqSize is accepted.
		endIx = start + size;
		if (endIx > seqSize) {
			System.err.println("nib read past end of file (" + (endIx) + " "
					+ seqSize + ") in file: "
					+ ((fileName != null) ? fileName : "(NULL)"));
			System.exit(1);
		}

		seq.setSize(size);
		seq.setName(new String(seqName));

		// One extra slot holds a 0 terminator after the bases.
		char[] d = new char[size + 1];
		seq.setDna(d);
		// In the mask bitmap, a set bit marks a base whose nibble lacks maskBit, that is, an
		// upper-case base.
		if ((options & NIB_MASK_MIXED) != 0) {
			mask = bitAlloc(size);
			seq.setMask(mask);
		}
		int i = 0;
		bytePos = start >> 1;
		RandomAccessFile f1 = null;
		try {
			f1 = new RandomAccessFile(f, "r");
			/* two bases per byte after the 8 byte header */
			f1.seek(bytePos + 8);
			if ((start & 1) != 0) {
				int bVal = f1.readByte();
				d[i++] = valToNtTbl[(bVal & 0xf)];
				// size now counts only the bases still to read, so byteSize and the odd check
				// below work on what remains.
				size -= 1;
				if (mask != null) {
					if (((bVal & 0xf) & maskBit) == 0) {
						mask = bitSetOne(mask, maskPos);
					}
					maskPos++;
				}
			}

			// Whole bytes each supply two bases; an odd leftover comes from the high nibble of one
			// more byte.
			byteSize = size >> 1;

			byte[] buffer = new byte[byteSize];
			f1.read(buffer);

			for (int idx = 0; idx < buffer.length; idx++) {
				// Masking with 0xff makes the byte unsigned, so the shift yields 0-15.
				int bVal = buffer[idx] & 0xff;
				d[i++] = valToNtTbl[(bVal >> 4)];
				d[i++] = valToNtTbl[(bVal & 0xf)];
				if (mask != null) {
					if (((bVal >> 4) & maskBit) == 0)
						mask = bitSetOne(mask, maskPos);

					if (((bVal) & maskBit) == 0)
						mask = bitSetOne(mask, maskPos + 1);

					maskPos += 2;
				}
			}

			if ((size & 1) != 0) {
				int bVal = f1.readUnsignedByte();
				if ((bVal < 0) == false) {
					d[i++] = valToNtTbl[(bVal >> 4)];
					if (mask != null) {
						if (((bVal >> 4) & maskBit) == 0)
							bitSetOne(mask, maskPos);
						maskPos++;
					}
				} else {
					System.err.println("Read error 3 in " + fileName
							+ " in file");
					System.exit(1);
				}
			}
			// i equals the original size here, which puts the terminator in the extra slot.
			d[i] = 0;

		} catch (Exception e) {
			// Any I/O failure surfaces as an unchecked exception; the finally block still closes
			// the file.
			throw new RuntimeException(e);
		} finally {
			if (f1 != null) {
				try {
					f1.close();
				} catch (Exception ie) {
					throw new RuntimeException(ie);
				}

			}
		}
		return seq;
	}

	public DnaSeq nibLdPartMasked(int options, String fileName, File f,
			int seqSize, int start, int size) {
		/* Load in part of a nib sequence, given name of file, file
		 * handle, sequence offset (within larger chromosome), and
		 * size.  Tack name with offset and size on structure. */
		DnaSeq seq;
		char[] nameBuf = new char[512];

		// The name reads file:start-end, with end = start + size and exclusive.
		char[] arrayString = (fileName + ":" + start + "-" + (start + size))
				.toCharArray();
		nameBuf = Arrays.copyOf(arrayString, arrayString.length);

		seq = nibInput(options, fileName, nameBuf, f, seqSize, start, size);
		return seq;
	}

	/**
	 * Reads the header length, then loads the range under a name built from the file and the
	 * coordinates.
	 */
	public DnaSeq nibLoadPartMasked(int options, String fileName, int start,
			int size) throws FileNotFoundException, Exception {
		/* Load in part of a nib sequence, given name of file, sequence
		 * offset (within larger chromosome), and size.  Tack on
		 * name with offset and size on sequence itself.  Do masking
		 * if option is set. */
		File f = new File(fileName);
		int seqSize = 0;
		seqSize = nibOpenVerify(fileName, f, seqSize);
		DnaSeq seq = nibLdPartMasked(options, fileName, f, seqSize, start,
				size);

		return seq;
	}

	public void reverseBytes(char[] dna) {
		ArrayUtils.reverse(dna);
	}

	/**
	 * Each char must be below 256 to index the table; characters without a complement, including
	 * the 0 terminator, become 0.
	 */
	public void complement(char[] dna) {
		int i = 0;

		if (!inittedCompTable)
			initNtCompTable();

		for (i = 0; i < dna.length; i++)
			dna[i] = ntCompTable[dna[i]];
	}

	/**
	 * Works on a copy of the first length chars, so anything past length stays put. "acgT"
	 * reverses to "Tgca" and complements to "Acgt".
	 */
	public void reverseComplement(char[] dna, long length) {
		char[] part = Arrays.copyOf(dna, (int) length);
		reverseBytes(part);
		complement(part);
		System.arraycopy(part, 0, dna, 0, part.length);
	}

	public void toUpper(char[] seq) {
		int i = 0;

		for (i = 0; i < seq.length; i++)
			seq[i] = Character.toUpperCase(seq[i]);
	}

	/**
	 * Turns every lower-case letter into N; with mixed masking those are the masked bases.
	 */
	public void lowerToN(char[] seq) {
		int i = 0;

		for (i = 0; i < seq.length; i++)
			if (Character.isLowerCase(seq[i]))
				seq[i] = 'N';
	}

	/**
	 * size = end - start, so end is exclusive; start 100 and end 126 give 26 bases.
	 */
	public String nibFrag(int options, String nibFile, int start, int end,
			char strand, String faFile, int optUpper, boolean hardMask)
			throws FileNotFoundException, Exception {
		/* Extract part of a nib and return it as a string.
		 * strand 'm' or '-' gives the reverse complement. */
		DnaSeq seq;
		int size;

		if (strand == 'm')
			strand = '-';
		size = end - start;
		seq = nibLoadPartMasked(options, nibFile, start, size);
		// Only the size bases are reversed and complemented; the terminator slot stays last.
		if (strand == '-')
			reverseComplement(seq.getDna(), seq.getSize());

		// Upper-casing runs before lowerToN, so with both -upper and -hardMasked no lower-case
		// letter is left and nothing becomes N.
		if (optUpper==1)
			toUpper(seq.getDna());
		if (hardMask)
			lowerToN(seq.getDna());

		// The terminator slot is left out of the string.
		return new String(seq.getDna(), 0, seq.getSize());
	}



	/**
	 * Big-endian, most significant byte first; 0x0102 gives six zero bytes, then 01 and 02.
	 */
	public byte[] toByta(long data) {
		return new byte[] { (byte) ((data >> 56) & 0xff),
				(byte) ((data >> 48) & 0xff), (byte) ((data >> 40) & 0xff),
				(byte) ((data >> 32) & 0xff), (byte) ((data >> 24) & 0xff),
				(byte) ((data >> 16) & 0xff), (byte) ((data >> 8) & 0xff),
				(byte) ((data >> 0) & 0xff), };
	}

	public static void main(String args[]) throws FileNotFoundException,
			Exception {

		NibFrag main = new NibFrag();
		int options = 0;
		int optUpper = 0;

		boolean hardMask = false;

		// Without arguments, the fixed hard-masked extraction below runs.
		String filename = "/Users/user/Documents/workspace-sts-2.8.1.RELEASE/mirGator3.0_final/mirGator3.0/data/genome/chr10.nib";
		if (args.length == 0)
			args = new String[] { "-hardMasked", filename, "122017231", "122017257", "-",
					"/demo/user/Desktop/test_seq.fa" };
		int a = 0;
		// Options are read until the first argument that does not start with '-' or is a lone "-",
		// so a strand of "-" is left for the positional arguments; unknown options are passed
		// over.
		for (; a < args.length && args[a].startsWith("-") && args[a].length() > 1; a++) {
			// -masked and -hardMasked both select mixed-case decoding; -hardMasked also sets
			// hardMask.
			if (args[a].equals("-masked"))
				options = NIB_MASK_MIXED;

			if (args[a].equals("-hardMasked")) {
				options = NIB_MASK_MIXED;
				hardMask = true;
			}
			if (args[a].equals("-upper"))
				optUpper = 1;
		}
		// Exactly five positional arguments must follow: file, start, end, strand and output name.
		if (args.length - a != 5)
			main.usage();

		// Only the first character of the strand argument is used; nibFrag turns "m" into '-'.
		String seq = main.nibFrag(options, args[a], Integer.parseInt(args[a + 1]), Integer.parseInt(args[a + 2]),
				args[a + 3].charAt(0), args[a + 4], optUpper, hardMask);

		System.out.println(seq);

	}

}

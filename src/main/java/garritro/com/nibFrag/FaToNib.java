/*
 * Reads a FASTA file into in-memory sequence records and writes the first record as a nib file,
 * which packs each base into a 4-bit code. main calls faToNib, which reads through faReadAllMixed,
 * faReadAllSeqMixable, faReadAllMixableInLf and faMixedSpeedReadNext, and that last method pulls
 * lines from lineFileNext. Each record is gathered in the shared faFastBuf and copied into a
 * DnaSeq before the next record overwrites it. The base-code tables that faToNib uses are filled
 * by dnaUtilOpen during the read, so the read must run before encoding.
 */
package garritro.com.nibFrag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import garritro.com.nibFrag.util.Constant;
import garritro.com.nibFrag.util.DnaSeq;
import garritro.com.nibFrag.util.Hash;
import garritro.com.nibFrag.util.LineFile;
import garritro.com.nibFrag.util.LineRefObj;
import garritro.com.nibFrag.util.MetaOutput;
import garritro.com.nibFrag.util.SeqRefObj;
import garritro.com.util.Utilities;

/**
 * Takes N, T, C, A, G, maskBit, oneBit, nlType, aminoAcidTable and NIB_MASK_MIXED from Constant,
 * which it implements; every lookup table is indexed directly by a char, so only chars below 256
 * fit.
 */
public class FaToNib implements Constant {

	/**
	 * Maps a char to its index in aminoAcidTable, or -1 when the char is not an amino acid letter.
	 */
	private int [] aaVal = new int [256];
	private char [] aaChars = new char [256];
	/**
	 * initAaVal writes one slot for each aminoAcidTable entry, so that table must have at most 20
	 * entries.
	 */
	private char [] valToAa = new char [20];
	/**
	 * Only A, C, G, T and U (either case) get a code here; every other char stays -1.
	 */
	private int [] ntVal = new int [256];
	private int [] ntValLower = new int [256];
	private int [] ntValUpper = new int [256];
	/**
	 * Like ntVal, but any other char that is not a space or digit codes as N, and spaces and
	 * digits stay -1.
	 */
	private int [] ntVal5 = new int [256];
	/**
	 * Unknown chars map to 0 here instead of -1.
	 */
	private int [] ntValNoN = new int [256];
	/**
	 * Indexed by a code with or without maskBit, so N|maskBit must stay below 13.
	 */
	private char valToNt[] = new char [13];
	private boolean inittedNtVal = false;
	private char[] ntMixedCaseChars = new char [256];
	private char[] ntCompTable = new char [256];
	private boolean inittedCompTable = false;
	/**
	 * Upper case bases get a plain code, and lower case ones also carry maskBit; this is the table
	 * used for soft-masked output.
	 */
	private int[] ntValMasked = new int [256];
	private char[] valToNtMasked = new char [256];
	private char [] ntChars = new char [256];
	private int nibSig = 0x6be93d3a;
	private Hash options = null;

	/**
	 * Zero means faFastBuf is not allocated yet, so expandFaFastBuf makes a fresh buffer on its
	 * next call.
	 */
	private int faFastBufSize=0;
	private char[] faFastBuf;



	public FaToNib() {    	
		// Lookups made before initAaVal runs report every char as unknown.
		for(int i = 0; i < aaVal.length; i++) aaVal[i] = -1;
	}

	public void usage() {
		String usage=
				"nibFrag - Extract part of a nib file as .fa (all bases/gaps lower case by default)\n"
						+"usage:\n"
						+"   nibFrag [options] file.nib start end strand out.fa\n"
						+"where strand is + (plus) or m (minus)\n"
						+"options:\n"
						+"   -masked - use lower case characters for bases meant to be masked out\n"
						+"   -hardMasked - use upper case for not masked-out and 'N' characters for masked-out bases\n"
						+"   -upper - use uppper case characters for all bases\n"
						+"   -name=name Use given name after '>' in output sequence\n"
						+"   -dbHeader=db Add full database info to the header, with or without -name option\n"
						+"   -tbaHeader=db Format header for compatibility with tba, takes database name as argument\n"
						+"";
		// Prints to standard error and ends the process with status 1, so it never returns.
		System.err.println(usage);
		System.exit(1);
	}

	/**
	 * Splits on '/' and returns the directory with a leading and trailing slash, plus the last
	 * segment; for example "a/b/c.fa" gives "/a/b/" and "c.fa", and a name with no slash gives "/"
	 * and the whole name.
	 */
	public String[] getFileAttribute(String fileName) {
		String[] particles = fileName.split("/");
		String[] retArray = new String[2];
		String line = "/";

		for(int i = 0; i < particles.length-1; i++) line += particles[i] + "/";

		retArray[0] = line;
		retArray[1] = particles[particles.length-1];

		return retArray;
	}


	/**
	 * Runs its body once per instance. Each char first gets its default code, and then the base
	 * letters overwrite those defaults. For example, 'R' ends with -1 in ntVal, N in ntVal5 and N
	 * in ntValMasked, while 'r' gets N|maskBit.
	 */
	public void initNtVal() {
		if(!inittedNtVal) {
			for(int i = 0; i < ntVal.length; i++) {
				ntVal[i] = ntValLower[i] = ntValUpper[i] = -1;
				ntValNoN[i] = 0;
				// Character.isSpaceChar does not count tabs or line breaks, so those chars get N
				// in ntVal5 rather than -1.
				if(Character.isSpaceChar(i) || Character.isDigit(i)) {
					ntVal5[i] = ntValMasked[i] =  -1; }
				else {
					ntVal5[i] = N;                    
					ntValMasked[i] = (Character.isLowerCase(i)?maskBit:0) | N;
				}
			}
			ntValUpper['T'] = ntValLower['t'] = ntVal['T'] = ntVal['t'] = ntValNoN['T'] = ntValNoN['t'] = ntVal5['T'] = ntVal5['t'] = T;
			// U and u share the T code, so RNA input encodes the same as DNA.
			ntValUpper['U'] = ntValLower['u'] = ntVal['U'] = ntVal['u'] = ntValNoN['U'] = ntValNoN['u'] = ntVal5['U'] = ntVal5['u'] = T;
			ntValUpper['C'] = ntValLower['c'] = ntVal['C'] = ntVal['c'] = ntValNoN['C'] = ntValNoN['c'] = ntVal5['C'] = ntVal5['c'] = C;        	
			ntValUpper['A'] = ntValLower['a'] = ntVal['A'] = ntVal['a'] = ntValNoN['A'] = ntValNoN['a'] = ntVal5['A'] = ntVal5['a'] = A;
			ntValUpper['G'] = ntValLower['g'] = ntVal['G'] = ntVal['g'] = ntValNoN['G'] = ntValNoN['g'] = ntVal5['G'] = ntVal5['g'] = G;

			// Decoding through valToNt always gives lower case, whether or not maskBit is set.
			valToNt[T]=valToNt[T|maskBit] = 't';
			valToNt[C]=valToNt[C|maskBit] = 'c';
			valToNt[A]=valToNt[A|maskBit] = 'a';
			valToNt[G]=valToNt[G|maskBit] = 'g';
			valToNt[N]=valToNt[N|maskBit] = 'n';
			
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
			// valToNtMasked turns maskBit back into case; for example, A gives 'A' and A|maskBit
			// gives 'a'.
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
	 * Each letter and its lowercase form map to the same index in aminoAcidTable. Chars not in the
	 * table stay -1 in aaVal and 0 in aaChars.
	 */
	public void initAaVal() {
		// Clears the table first so entries left from a different aminoAcidTable do not survive.
		for(int i = 0; i < aaVal.length; i++) aaVal[i] = -1;
		for(int i = 0; i < aminoAcidTable.length; i++) {            	
			char c = aminoAcidTable[i].getLetter();
			char lowc = Character.toLowerCase(c);
			aaVal[lowc] = aaVal[c] = i;
			aaChars[lowc] = aaChars[c] = c;
			valToAa[i] = c;
		}
		aaChars['x'] = aaChars['X'] = 'X';
	}

	/**
	 * A zero entry marks "no mapping"; faToDna and faToProtein replace it with a default letter.
	 */
	public void zeroBytes(char [] buf) {
		for(int i = 0; i < buf.length; i++) buf[i] = 0;
	}

	/**
	 * The guard flag is a local variable, so this table is rebuilt on every call. Bases and U in
	 * either case map to lower case, '-' maps to 'n', and every other char maps to 0.
	 */
	public void initNtChars() { 
		boolean initted = false;
		if(!initted) {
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
	 * Keeps the case of each base, turns '-' into 'n', and leaves every other char at 0.
	 */
	public void initNtMixedCaseChars() {
		boolean initted= false;
		if(!initted) {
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
	 * Builds a complement table covering the IUPAC ambiguity codes in both cases. For example, 'R'
	 * maps to 'Y' and 'M' to 'K', while 'S', 'W', 'N' and gap chars map to themselves, and '(' and
	 * ')' swap.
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


		ntCompTable['('] = ')';
		ntCompTable[')'] = '(';
		inittedCompTable= true;
	}

	/**
	 * This runs at the start of each record read; only initNtVal skips its work after the first
	 * call.
	 */
	public void dnaUtilOpen() {
		boolean opened = false;
		if(!opened) {
			initNtVal();
			initAaVal();
			initNtChars();
			initNtMixedCaseChars();
			initNtCompTable();
			opened = true;
		}
	}

	/**
	 * Byte bitIx>>3 is ORed with oneBit[bitIx&7]; for example, bitIx 10 sets oneBit[2] in bits[1].
	 * The array is changed in place and also returned.
	 */
	public char[] bitSetOne(char[] bits, int bitIx) {
		bits[bitIx >> 3] |= oneBit[bitIx & 7]; 
		return bits;
	}



	/**
	 * Returns a new LineFile or throws; a missing file comes out as a RuntimeException wrapping
	 * FileNotFoundException. The buffer is one slot longer than bufSize.
	 */
	public LineFile lineFileAttach(String fileName, boolean zTerm ) {
		LineFile lf = new LineFile();
		try {
			lf.setFileName(fileName);
			lf.setFd(new FileInputStream(new File(fileName)));
			lf.setBufSize(65536);
			lf.setzTerm(zTerm);
			lf.setBuf(new char[lf.getBufSize()+1]);
			return lf;
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}    	
	}

	public LineFile lineFileMayOpen(String fileName, boolean zTerm) {
		return lineFileAttach(fileName, zTerm);
	}

	public LineFile lineFileOpen(String fileName, boolean zTerm) {
		LineFile lf = lineFileMayOpen(fileName, zTerm);
		if(lf==null) throw new RuntimeException("Couldn\'t open "+fileName+"file");
		return lf;
	}

	public void metaDataAdd(LineFile lf, char[] line) {
		MetaOutput meta = null;
		meta = lf.getMetaOutput();
		// Walks the MetaOutput chain linked through getNext until it reaches null.
		while(meta!=null) {
			if(line!=null && meta.getMetaFile()!=null) {

			}

			meta = meta.getNext();
		}
	}

	/**
	 * Decides once per file: it returns early on an empty buffer or when the type is already
	 * known. It defaults to unix, and the first '\r' makes it mac, or dos if a '\n' follows. For
	 * example, "ab\r\ncd" gives dos.
	 */
	public void determineNlType(LineFile lf, char [] buf, int bufSize) {
		int i;
		char[] c = buf;
		if(bufSize==0) return;
		if(lf.getNlType()!=nlType.nlt_undet) return;
		lf.setNlType(nlType.nlt_unix);
		for(i=0; i<c.length; ++i) {
			if(c[i]=='\r') {
				lf.setNlType(nlType.nlt_mac);
				i++;
				if(i<buf.length && c[i] == '\n') lf.setNlType(nlType.nlt_dos);
				return;
			}else if(c[i]=='\n') return;
		}
	}

	/**
	 * Keeps reading until size bytes have arrived or read returns 0 or -1, and returns the count
	 * read. Each byte is stored as a char from buf[index] on.
	 */
	public int lineFileLongNetRead(FileInputStream fd, char[] buf, int index, int size) throws Exception {
		int totalRead = 0;
		int oneSize = 0;
		byte[] buffer = new byte[size];
		while(size>0) {
			oneSize = fd.read(buffer, 0, size);
			if(oneSize <= 0)  break;
			totalRead += oneSize;
			for(int i = index ; i < size+index ; i++) buf[i] = (char)buffer[i-index];
			size -= oneSize;
			index += oneSize;
		}

		return totalRead;
	}

	public void lineFileExpandBuf(LineFile lf, int newSize) {
		// This check runs only when the JVM has assertions enabled.
		assert(newSize > lf.getBufSize());

		char [] src = lf.getBuf();
		char[] tar = new char [newSize];
		// Copies as much of the old buffer as fits into the new array, then records the new size.
		if(lf.getBuf().length < newSize) {
			for(int i = 0; i < src.length; i++) tar[i] = src[i];
		}else {
			for(int i = 0; i < tar.length; i++) tar[i] = src[i];
		}

		lf.setBuf(tar);
		lf.setBufSize(newSize);

	}

	/**
	 * Returns the next line as a copy running from the line start to the end of the buffer, with
	 * its length (terminator included) in obj's retSize. When the buffer holds no terminator, it
	 * moves the unread tail to the front, reads more and scans again, doubling the buffer when it
	 * fills. It returns false only at end of file with nothing left.
	 */
	public boolean lineFileNext(LineFile lf, LineRefObj obj) throws Exception {
		char [] buf = lf.getBuf();
		int bytesInBuf = lf.getBytesInBuf();
		int endIx = lf.getLineEnd();
		boolean gotLf = false;
		char [] retStart = obj.getRetStart();
		// A one-element array serves as an out-value for the line length.
		int [] retSize = new int [] {obj.getRetSize()};


		// Set by lineFileReuse: the line returned last time is returned again without reading
		// anything.
		if(lf.isReuse()) {
			lf.setReuse(false);
			if(retSize != null) retSize[0] = lf.getLineEnd() - lf.getLineStart(); 
			retStart = Arrays.copyOfRange(buf, lf.getLineStart(), buf.length);
			if(retStart[0] == '#') metaDataAdd(lf, retStart);
			obj.setRetSize(retSize[0]);
			obj.setRetStart(retStart);
			return true;
		}                
		determineNlType(lf, Arrays.copyOfRange(buf, endIx, buf.length), bytesInBuf);

		switch(lf.getNlType()) {
		case nlt_unix:
		case nlt_dos:{
			endIx=lf.getLineEnd();
			for(; endIx < bytesInBuf; endIx++) {
			    if(buf[endIx] == '\n') {gotLf = true; ++endIx; break;}
			}
			break;
		}
		case nlt_mac: {
			endIx=lf.getLineEnd();
			for(; endIx < bytesInBuf; endIx++) {
			    if(buf[endIx] == '\r') {gotLf = true; ++endIx; break;}
			}
			break;
		}
		case nlt_undet: {
			break;
		}    
		}

		while(!gotLf) {
			int oldEnd = lf.getLineEnd();
			int sizeLeft = bytesInBuf - oldEnd, readSize;
			int bufSize = lf.getBufSize();
			readSize = bufSize - sizeLeft;

			// Moves the unread bytes to the front so new input lands after them. For example, with
			// 100 bytes held and oldEnd 90, ten bytes move to slots 0 to 9 and bufSize-10 bytes
			// are requested.
			if(oldEnd>0 && sizeLeft>0) {
				for(int i = 0; i < sizeLeft; i++) buf[i] = buf[oldEnd+i];
			}  
			// Tracks where buf[0] sits in the file as consumed bytes are dropped.
			lf.setBufOffsetInFile(lf.getBufOffsetInFile() + oldEnd);
			if(lf.getFd()!=null) {
				readSize = lineFileLongNetRead(lf.getFd(), buf, sizeLeft, readSize);
			}else
			{
				readSize = 0;

			}
			// At end of file, bytes left past the old line end are returned as a last line that
			// has no terminator.
			if(readSize==0 && endIx > oldEnd) {
				endIx++;   
				if(lf.iszTerm()) buf[endIx-1]='\0';
				int newStart = lf.getLineEnd();
				lf.setLineStart(newStart);
				lf.setLineEnd(endIx);
				lf.setLineIx(lf.getLineIx()+1);

				if(retSize != null) retSize[0] = endIx - newStart;
				retStart = Arrays.copyOfRange(buf, newStart, buf.length);
				if(retStart[0] == '#') metaDataAdd(lf, retStart);

				obj.setRetSize(retSize[0]);
				obj.setRetStart(retStart);
				return true;
			} else if( readSize <= 0){
				lf.setLineEnd(0);
				lf.setLineStart(0);
				lf.setBytesInBuf(0);
				return false;
			}
			// After the shift, the kept bytes start at 0, so the line end resets to 0.
			lf.setBytesInBuf(bytesInBuf=readSize + sizeLeft);
			lf.setLineEnd(0);
			determineNlType(lf, Arrays.copyOfRange(buf, endIx, buf.length), bytesInBuf);
			switch(lf.getNlType()) {
			case nlt_unix:
			case nlt_dos:{
				// Starts the scan at sizeLeft because the kept bytes were already scanned and held
				// no terminator.
				for(endIx = sizeLeft ; endIx < bytesInBuf; endIx++) {
				    if(buf[endIx] == '\n') {++endIx;gotLf = true; break;}
				}
				break;
			}
			case nlt_mac: {
				for(endIx = sizeLeft ; endIx < bytesInBuf; endIx++) {
				    if(buf[endIx] == '\r') {++endIx;gotLf = true; break;}
				}
				break;
			}
			case nlt_undet: {
				break;
			}   
			}
			if(!gotLf) {
				// The buffer grows only when completely full, doubling from 65536 to 131072 and so
				// on. Once bufSize reaches 67108864, the process prints the line number and exits.
				if(bytesInBuf == lf.getBufSize()) {
					if(bufSize>= 67108864) {
					    System.err.println("Line too long (more than "+lf.getBufSize()+" chars) line " + (1 + lf.getLineIx()) + " of " + lf.getFileName());
					    System.exit(1);
					} else {
					    lineFileExpandBuf(lf, bufSize+bufSize);
					    buf = lf.getBuf();
					}
				}
			}
		}        

		// With zTerm set, the terminator becomes '\0', and so does the '\r' before it in dos
		// files.
		if(lf.iszTerm()) {
			buf[endIx-1]='\0';
			if(lf.getNlType()== nlType.nlt_dos && buf[endIx-2]=='\r') buf[endIx-2] = '\0';
		}
		// The previous line end becomes this line's start, and lineIx counts the lines returned.
		int newStart = lf.getLineEnd();
		lf.setLineStart(newStart);
		lf.setLineEnd(endIx);
		lf.setLineIx(lf.getLineIx()+1);

		if(retSize != null) retSize[0] = endIx - newStart;
		// The array runs to the end of the buffer, so callers must use retSize rather than the
		// array length.
		retStart = Arrays.copyOfRange(buf, newStart, buf.length);
		if(retStart[0] == '#') metaDataAdd(lf, retStart);

		obj.setRetSize(retSize[0]);
		obj.setRetStart(retStart);
		return true;

	}

	/**
	 * Returns the text from the first non-space char on, or null when every char is a space. Tabs
	 * are not skipped, because isSpaceChar does not count them.
	 */
	public String skipLeadingSpaces(String s)
	{
		if(s==null) return null;
		char[] array = s.toCharArray();

		for(int i = 0 ; i < array.length ; i++) {
			if(!Character.isSpaceChar(array[i])) {
				return new String(Arrays.copyOfRange(array, i, array.length));                
			}
		}

		return null;
	}

	/**
	 * Returns the text before the first whitespace char; for example, "chr1 desc" gives "chr1". It
	 * returns null when a '\0' comes first or no whitespace is found.
	 */
	public String skipToSpaces(String s)
	{
		if(s==null) return null;
		char [] array = s.toCharArray();

		for(int i = 0 ; i < array.length ; i++) {
			if(array[i] == '\0') return null;
			if(Character.isWhitespace(array[i]) || Character.isSpaceChar(array[i])) {
				return s.substring(0, i);
			}
		}

		return null;
	}

	public String firstWordInLine(String line) {
		String e;

		line = skipLeadingSpaces(line);

		if((e= skipToSpaces(line)) != null) return e;
		else return null;
	}

	/**
	 * Makes the next lineFileNext call return the current line again.
	 */
	public void lineFileReuse(LineFile lf) {
		lf.setReuse(true);
	}



	/**
	 * Reads one record: a '>' header whose first word becomes the name, then sequence lines up to
	 * the next header or end of file. Letters and '-' are kept in the shared faFastBuf with their
	 * case unchanged. It returns false at end of file, and it exits the process when a header or
	 * name is missing.
	 */
	public boolean faMixedSpeedReadNext(LineFile lf, SeqRefObj sro) throws Exception {
		int bufIx = 0, lineSize = 0, i;
		char [] name = new char [512], line = null;
		char c;
		char[] retDna = sro.getDna();
		int retSize = sro.getSize();
		char[] retName = sro.getName();

		dnaUtilOpen(); 

		LineRefObj obj = new LineRefObj();
		obj.setRetSize(lineSize);
		obj.setRetStart(null);

		name[0] = '\0';
		if(!lineFileNext(lf, obj)) { retDna = null; retSize = 0; return false;}

		line = obj.getRetStart();
		lineSize = obj.getRetSize();


		if(line[0] == '>') {

			String str = skipLeadingSpaces(new String(Arrays.copyOfRange(line, 1, line.length)));
			String word = firstWordInLine(str);
			line = (word == null) ? null : word.toCharArray();
			if(line==null) { System.err.println("Expecting sequence name after '>' line " + lf.getLineIx() 
			+ " of " + lf.getFileName()); System.exit(1);}
			// Only the first word is kept, so ">chr1 some text" names the record "chr1".
			name = new String(line).toCharArray();
		}else {
			System.err.println("Expecting '>' line " + lf.getLineIx() + " of " + lf.getFileName());
			System.exit(1);
		}

		obj.setRetSize(lineSize);
		obj.setRetStart(line);

		// Prints the start time, end time and elapsed milliseconds of the sequence loop to
		// standard output.
		long start = System.currentTimeMillis();
		System.out.println("start=" + start);
		while(lineFileNext(lf, obj)) {
			line = obj.getRetStart();
			lineSize = obj.getRetSize();

			if(line[0] == '>') {
				// Pushes the next header back so the following call starts its record from it.
				lineFileReuse(lf); 
				break;
			}else {
				// The >= test makes room for the whole line and also keeps a slot for the final 0.
				if(bufIx+lineSize >= faFastBufSize) { 
				    expandFaFastBuf (bufIx, lineSize);
				}
				for(i = 0; i < lineSize; i++) {
				    c = line[i];
				    // Line terminators, spaces and digits are dropped here; only chars passing
				    // Utilities.isAlphabetic, plus '-', are stored.
				    if(Utilities.isAlphabetic(c) || c=='-') faFastBuf[bufIx++] = c;
				}
			}
		}
		long end = System.currentTimeMillis();
		System.out.println("end=" + end);
		System.out.println("diff=" + (end-start));
		// Makes sure the terminating 0 has a slot.
		if(bufIx >= faFastBufSize) expandFaFastBuf(bufIx, 0);
		faFastBuf[bufIx]=0;

		// sro now points at the shared buffer itself, so the next call overwrites this record
		// unless the caller copies it first.
		retDna = faFastBuf;
		retSize = bufIx;
		retName = name;

		sro.setDna(retDna);
		sro.setName(retName);
		sro.setSize(retSize);

		return true;
	}

	/**
	 * The first call allocates 64K and doubles it until it reaches minExp. Later calls double the
	 * current size, keep doubling until the result reaches minExp, and copy the first bufPos
	 * chars. For example, a full 65536-char buffer grows to 131072.
	 */
	public void expandFaFastBuf(int bufPos, int minExp)
	{
	    int newBufSize;
	    char[]  newBuf;

	    if(faFastBufSize==0)
	    {
	    	faFastBufSize = 64*1024;  /* Default size */
	    	while(minExp > faFastBufSize) 
	    		faFastBufSize <<= 1;
	    	faFastBuf = new char[faFastBufSize];
	    }
	    else
	    {
	    	newBufSize = faFastBufSize+faFastBufSize;
	    	while(newBufSize < minExp) newBufSize <<= 1;
	    	newBuf = new char[newBufSize];
	    	for(int i = 0; i < bufPos; i++) newBuf[i] = faFastBuf[i];
	    	faFastBuf=newBuf;
	    	faFastBufSize = newBufSize;
	    }

		
	}


	/**
	 * Rewrites the first size chars in place through aaChars, turning anything unknown into 'X'.
	 */
	public void faToProtein(char[] poly, int size) {
		char c;
		dnaUtilOpen();
		for(int i = 0; i < size; i++) {
			c = aaChars[poly[i]];
			if(c == 0) c = 'X';
			poly[i] = c;
		}
	}


	/**
	 * Rewrites the first size chars in place through ntChars, so every base becomes lower case and
	 * anything unknown becomes 'n'.
	 */
	public void faToDna(char[] poly, int size) {
		char c;
		dnaUtilOpen();
		for(int i = 0; i < size; i++) {
			c = ntChars[poly[i]];
			if(c == 0) c = 'n';
			poly[i] = c;
		}

	}


	public boolean faSomeSpeedReadNext(LineFile lf, SeqRefObj sro, boolean isDna) throws Exception {

		if(!faMixedSpeedReadNext(lf, sro)) return false;
		int size = sro.getSize();
		char[] poly = sro.getDna();

		// Normalises the shared buffer in place, so the case of the input is lost here.
		if(isDna) faToDna(poly, size);
		else faToProtein(poly, size);

		return true;
	}




	public void slReverse(ArrayList<DnaSeq> listPt) {
		Collections.reverse(listPt);
	}


	/**
	 * Reads every record in file order. When mixed is set, case is preserved and isDna is ignored.
	 * Each DNA array is copied with size+1 slots so it keeps the terminating 0. Records go in at
	 * the head and the list is reversed at the end.
	 */
	public ArrayList<DnaSeq> faReadAllMixableInLf(LineFile lf, boolean isDna, boolean mixed) throws Exception {

		ArrayList<DnaSeq> seqList = new ArrayList<>();
		char[] dna = null, name = null;
		SeqRefObj sro;
		int size=0;
		boolean ok = false;


		sro  = new SeqRefObj();
		sro.setDna(dna);
		sro.setName(name);
		sro.setSize(size);

		while(true) {
			if(mixed) ok=faMixedSpeedReadNext(lf, sro);
			else ok=faSomeSpeedReadNext(lf, sro, isDna);

			if(!ok) break;
			size = sro.getSize();
			name = sro.getName();
			dna = sro.getDna();
			DnaSeq seq = new DnaSeq(); 
			seq.setName(new String(name));
			seq.setSize(size);
			seq.setDna(Arrays.copyOf(dna, size+1));
			slAddHead(seqList, seq);
		}

		slReverse(seqList);
		// Makes the next read allocate its own buffer instead of reusing this one.
		faFastBufSize =0;
		return seqList;
	}

	public void slAddHead(ArrayList<DnaSeq> listPt, DnaSeq node) {
		// Inserting at index 0 shifts every element, so adding n records costs O(n^2).
		listPt.add(0, node);
	}


	public ArrayList<DnaSeq> faReadAllSeqMixable(String fileName, boolean isDna, boolean mixed) throws Exception {

		// The file is opened with zTerm off, so lines keep their terminators; the finally block
		// closes it even when reading throws.
		LineFile lf = lineFileOpen(fileName, false);
		try {
			return faReadAllMixableInLf(lf, isDna, mixed);
		} finally {
			lf.close();
		}
	}

	public ArrayList<DnaSeq> faReadAllMixed(String fileName) throws Exception {
		// The mixed read keeps lower case, which the soft-mask coding in faToNib depends on.
		return faReadAllSeqMixable(fileName, false, true);
	}




	/**
	 * Writes the first record of in to out as a nib file: nibSig and the base count, each a
	 * 4-byte little-endian word, then two bases a byte, the first in the high nibble. Bases are
	 * coded by ntVal5, or by ntValMasked with options 1 (-softMask), so lower case carries
	 * maskBit. An odd last base takes the high nibble of one more byte.
	 */
	public void faToNib(int options, String in, String out) throws Exception {
		// Every record in the file is read and held in memory, though only the first is written.
		ArrayList<DnaSeq> seq = faReadAllMixed(in);
		System.out.println(seq);

		// A file with no record makes this throw IndexOutOfBoundsException.
		DnaSeq first = seq.get(0);
		char[] dna = first.getDna();
		int size = first.getSize();
		int[] codes = (options == NIB_MASK_MIXED) ? ntValMasked : ntVal5;
		// Eight header bytes, then one byte for each pair of bases; for example, 5 bases give 8 +
		// 3 = 11 bytes.
		byte[] nib = new byte[8 + (size + 1) / 2];
		for (int i = 0; i < 4; i++) {
			nib[i] = (byte) (nibSig >> (8 * i));
			nib[4 + i] = (byte) (size >> (8 * i));
		}
		for (int i = 0; i < size; i++) {
			int val = codes[dna[i]] & 0xf;
			// Even positions fill the high nibble and odd ones the low nibble: bases 0 and 1 share
			// nib[8], and base 2 starts nib[9].
			nib[8 + (i >> 1)] |= ((i & 1) == 0) ? val << 4 : val;
		}
		FileOutputStream f = new FileOutputStream(out);
		try {
			f.write(nib);
		} finally {
			f.close();
		}
	}


	public static void main(String[] args) throws FileNotFoundException, Exception {
		FaToNib main = new FaToNib();
		int options = 0;
		// Without arguments, the fixed files below are used: [-softMask] in.fa out.nib
		if(args.length == 0)
			args = new String[] {"-softMask", "/Users/sample/Desktop/genomes/hsa/Homo_sapiens.GRCh37.73.dna.chromosome.1.fa",
				"/Users/sample/Desktop/Homo_sapiens.GRCh37.73.dna.chromosome.1.nib"};
		// The flag is recognised only as the first argument; otherwise options stays 0 and ntVal5
		// is used.
		if(args[0].equals("-softMask")) options = NIB_MASK_MIXED;
		// The last two arguments are the input and output paths, so at least two are required.
		main.faToNib(options, args[args.length - 2], args[args.length - 1]);
	}
}

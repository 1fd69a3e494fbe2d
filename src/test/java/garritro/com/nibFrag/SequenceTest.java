/*
 * Exercises FaToNib and NibFrag on FASTA text written to temporary files. The cases cover reading
 * records with and without case changes and filling a buffer across short stream reads. They also
 * pack a record into a nib file and cut fragments back out by strand and masking mode. fasta()
 * writes the given text and returns the file; dna() turns a DnaSeq into text.
 */
package garritro.com.nibFrag;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import garritro.com.nibFrag.util.DnaSeq;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FASTA reading, FASTA to nib, and nib fragments back, on small files.
 */
public class SequenceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Sixteen bases mixing upper and lower case and N in both cases, so the nib round trip can
	 * check case and N handling.
	 */
	static final String BASES = "ACGTacgtNnTTGAcA";

	File fasta(String text) throws Exception {
		File f = folder.newFile();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * The length comes from getSize() rather than the array length, so only the sequence's own
	 * bases are read from the getDna() buffer.
	 */
	static String dna(DnaSeq seq) {
		return new String(seq.getDna(), 0, seq.getSize());
	}

	@Test
	public void faReadAllMixedKeepsCaseAndSplitsRecords() throws Exception {
		File in = fasta(">chrA some words\nACGTacgt\nNnTTGA\n>chrB\nttgca\n");
		ArrayList<DnaSeq> seqs = new FaToNib().faReadAllMixed(in.getPath());
		assertEquals(2, seqs.size());
		assertEquals("chrA", seqs.get(0).getName());
		assertEquals("ACGTacgtNnTTGA", dna(seqs.get(0)));
		assertEquals("chrB", seqs.get(1).getName());
		assertEquals("ttgca", dna(seqs.get(1)));
	}

	@Test
	public void faReadAllSeqMixableLowerCasesDnaAndMapsProtein() throws Exception {
		// As DNA, "-", "x" and "N" all come back as n and the rest is lower-cased; as protein, Z
		// becomes X and lower case is raised.
		File in = fasta(">dna\nACGTU-xN\n>prot\nMKVWZ\n>lower\nmkvlat\n");
		ArrayList<DnaSeq> asDna = new FaToNib().faReadAllSeqMixable(in.getPath(), true, false);
		assertEquals("acgtunnn", dna(asDna.get(0)));
		ArrayList<DnaSeq> asProtein = new FaToNib().faReadAllSeqMixable(in.getPath(), false, false);
		assertEquals("MKVWX", dna(asProtein.get(1)));
		assertEquals("MKVLAT", dna(asProtein.get(2)));
	}

	@Test
	public void aShortReadIsFollowedByJustTheRest() throws Exception {
		// Wraps a file stream so the first read returns at most 3 bytes, forcing
		// lineFileLongNetRead to keep reading until it has the 8 it asked for.
		FileInputStream shortFirst = new FileInputStream(fasta("ACGTACGTAC")) {
			boolean first = true;

			// Sends the one-argument form through the limited read too, whichever form the reader
			// calls.
			public int read(byte[] b) throws IOException {
				return read(b, 0, b.length);
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, first ? Math.min(len, 3) : len);
				first = false;
				return n;
			}
		};
		char[] buf = new char[8];
		assertEquals(8, new FaToNib().lineFileLongNetRead(shortFirst, buf, 0, 8));
		assertEquals("ACGTACGT", new String(buf));
		// Only 2 of the 10 bytes are left, so the second call returns a short count.
		assertEquals(2, new FaToNib().lineFileLongNetRead(shortFirst, buf, 0, 8));
		assertEquals("AC", new String(buf, 0, 2));
		shortFirst.close();
	}

	@Test
	public void faToNibThenNibFragGivesTheSequenceBack() throws Exception {
		// The first record is split across two lines at base 9, so the reader must join lines.
		File in = fasta(">chrA\n" + BASES.substring(0, 9) + "\n" + BASES.substring(9) + "\n>chrB\nGGGG\n");
		File soft = new File(folder.getRoot(), "soft.nib");
		File plain = new File(folder.getRoot(), "plain.nib");
		new FaToNib().faToNib(1, in.getPath(), soft.getPath());
		new FaToNib().faToNib(0, in.getPath(), plain.getPath());
		// Sixteen bases at two per byte fill 8 bytes after an 8-byte header; the size shows only
		// the first record, chrA, is written.
		assertEquals(8 + 8, soft.length());

		NibFrag nib = new NibFrag();
		// Without soft masking every base comes back in lower case.
		assertEquals("acgtacgtnnttgaca", nib.nibFrag(0, plain.getPath(), 0, 16, '+', null, 0, false));
		// Odd start and odd length: bases 3..9.
		assertEquals("TacgtNn", nib.nibFrag(1, soft.getPath(), 3, 10, '+', null, 0, false));
		// The 'm' strand gives the reverse complement of the same slice: TacgtNn reversed and
		// complemented is nNacgtA.
		assertEquals("nNacgtA", nib.nibFrag(1, soft.getPath(), 3, 10, 'm', null, 0, false));
		// With the last flag true, lower-case bases come back as N, leaving only the upper-case T.
		assertEquals("TNNNNNN", nib.nibFrag(1, soft.getPath(), 3, 10, '+', null, 0, true));
		// With the integer argument set to 1, this slice comes back all upper case.
		assertEquals("TACGTNN", nib.nibFrag(1, soft.getPath(), 3, 10, '+', null, 1, false));
	}

	@Test
	public void mainsTakeTheirArguments() throws Exception {
		File in = fasta(">chrA\n" + BASES + "\n");
		File nib = new File(folder.getRoot(), "main.nib");
		// The -softMask flag matches passing 1 to faToNib, checked here by the same 16-byte size.
		FaToNib.main(new String[] { "-softMask", in.getPath(), nib.getPath() });
		assertEquals(8 + 8, nib.length());

		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// NibFrag.main prints the fragment to standard output, so the stream is swapped for a
		// buffer and put back in finally even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			NibFrag.main(new String[] { "-hardMasked", nib.getPath(), "3", "10", "+", "out.fa" });
		} finally {
			System.setOut(out);
		}
		assertEquals("TNNNNNN", buffer.toString().trim());
	}
}

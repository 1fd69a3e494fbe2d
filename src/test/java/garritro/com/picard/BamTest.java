/*
 * Runs the Picard-based helpers end to end on a small unsorted SAM file: sort to BAM, index, and
 * mark duplicates. count() reads a BAM back so each step's record total can be checked.
 * usableIndex should accept an index only for the BAM it was built from. The last test relies on a
 * fixed absolute path, because main with no arguments indexes the BAM there. It skips when that
 * path cannot be set up.
 */
package garritro.com.picard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sorting, indexing and duplicate removal over Picard, on a small unsorted SAM.
 */
public class BamTest {

	static final String SAM = "src/test/resources/unsorted.sam";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Walks every record to count them; the reader is closed only when iteration ends normally.
	 */
	static int count(String bam) {
		SAMFileReader reader = new SAMFileReader(new File(bam));
		int n = 0;
		for (SAMRecord r : reader) {
			n++;
		}
		reader.close();
		return n;
	}

	@Test
	public void sortIndexAndRemoveDuplicates() throws Exception {
		String sorted = new File(folder.getRoot(), "sorted.bam").getPath();
		assertFalse(PicardUtilities.isSorted(SAM));
		PicardCommandUtil.toSortBAM(SAM, sorted);
		assertTrue(PicardUtilities.isSorted(sorted));
		assertEquals(4, count(sorted));

		String bai = PicardCommandUtil.toIndexBAM(sorted, sorted + ".bai");
		assertTrue(PicardUtilities.usableIndex(sorted, bai));

		String deduplicated = new File(folder.getRoot(), "dedup.bam").getPath();
		PicardCommandUtil.toMarkDuplicates(sorted, deduplicated);
		// The new file keeps 3 of the 4 records, so the duplicate is dropped rather than just
		// flagged; the earlier index no longer fits this file.
		assertEquals(3, count(deduplicated));
		assertFalse(PicardUtilities.usableIndex(deduplicated, bai));
	}

	@Test
	public void usableIndexReadsThroughTheIndex() throws Exception {
		// A header with one reference sequence and no reads, giving a BAM with zero records.
		File sam = folder.newFile("empty.sam");
		FileWriter w = new FileWriter(sam);
		w.write("@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:chr1\tLN:1000\n");
		w.close();
		String empty = PicardCommandUtil.toSortBAM(sam.getPath(), new File(folder.getRoot(), "empty.bam").getPath());
		String bai = PicardCommandUtil.toIndexBAM(empty, empty + ".bai");
		assertTrue(PicardUtilities.usableIndex(empty, bai));
		String sorted = PicardCommandUtil.toSortBAM(SAM, new File(folder.getRoot(), "sorted.bam").getPath());
		// The index built from the empty BAM is accepted for that BAM but rejected for one that
		// holds reads.
		assertFalse(PicardUtilities.usableIndex(sorted, bai));
	}

	@Test
	public void mainIndexesBesideItsBam() throws Exception {
		File bam = new File("/Users/analyst/Desktop/samples/sorted_wgEncodeSydhRnaSeqK562Ifna6hPolyaAln.bam");
		File bai = new File(bam.getPath() + ".bai");
		// Climbs from the BAM's folder to the highest folder that does not yet exist, so cleanup
		// removes only folders this test created.
		File top = null; // the outermost folder the test makes
		for (File dir = bam.getParentFile(); dir != null && !dir.exists(); dir = dir.getParentFile())
			top = dir;
		bam.getParentFile().mkdirs();
		if (!bam.getParentFile().canWrite() || bam.exists())
			return; // the fixed path can't be set up here
		try {
			PicardCommandUtil.toSortBAM(SAM, bam.getPath());
			// With no arguments, main indexes the BAM at the fixed path and writes the .bai beside
			// it.
			PicardCommandUtil.main(new String[0]);
			assertTrue(bai.exists());
			assertTrue(PicardUtilities.usableIndex(bam.getPath(), bai.getPath()));
		} finally {
			bam.delete();
			bai.delete();
			// Removes the folders the test made, each only when empty.
			for (File dir = bam.getParentFile(); top != null && dir.delete() && !dir.equals(top); dir = dir.getParentFile())
				;
		}
	}
}

package garritro.com.picard.samtools;

import net.sf.picard.sam.SortSam;

/**
 * The project's name for Picard's SortSam.
 */
public class SortSamGARRITRO extends SortSam {
}

package garritro.com.picard.samtools;

import net.sf.picard.sam.BuildBamIndex;

/**
 * The project's name for Picard's BuildBamIndex.
 */
public class BuildBamIndexGarritro extends BuildBamIndex {
}

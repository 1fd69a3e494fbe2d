package garritro.com.vienna;

/**
 * Stand-in for RNA folding: hands the sequence to RNAFolding's Nussinov base-pair maximisation.
 */
public class RNAFold {

	public String makeStructure(String seq) {
		return new RNAFolding(seq).getStructure(seq);
	}
}

package garritro.com.picard;

import java.io.File;

import garritro.com.util.Utilities;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMSequenceRecord;

public class PicardUtilities 
{	
	public static boolean isSorted(String file) 
	{
		boolean res = false;
		File sampleFile = new File(file);
				
		if(sampleFile.exists()) {
			SAMFileReader inputSam = new SAMFileReader(new File(file));
			
			// "SO" is the sort order tag of the header line
			String header = Utilities.nulltoEmpty(inputSam.getFileHeader().getAttribute("SO"));
			inputSam.close();
			
	        if(header.contains("coordinate")) res = true;
		}
		
        return res;
    }
	
	public static boolean usableIndex(String bamFile, String idx) 
	{
		SAMFileReader inputSam = null;
		boolean flag = false;
		
		try {
			inputSam = new SAMFileReader(new File(bamFile), new File(idx));
			
			// The index is usable when reading each reference, then the unplaced reads, through it
			// finds every record of the BAM; a stale or foreign index fails or misses some.
			int indexed = 0;
			for (SAMSequenceRecord seq : inputSam.getFileHeader().getSequenceDictionary().getSequences())
				indexed += count(inputSam.query(seq.getSequenceName(), 0, 0, false));
			indexed += count(inputSam.queryUnmapped());
			SAMRecordIterator samIter = inputSam.iterator();
			flag = indexed == count(samIter);
		} catch(Exception e) {
			return false;
		} finally {
			if(inputSam != null) inputSam.close();			
		}
        
		return flag;		
    }	

	private static int count(SAMRecordIterator samIter)
	{
		int n = 0;
		for (; samIter.hasNext(); samIter.next())
			n++;
		samIter.close();
		return n;
	}
}

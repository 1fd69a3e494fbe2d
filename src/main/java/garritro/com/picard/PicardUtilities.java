package garritro.com.picard;

import java.io.File;

import garritro.com.util.Utilities;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecordIterator;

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
			
			SAMRecordIterator samIter = inputSam.iterator();
			if (samIter.hasNext()) {
				flag = true;
			}
		} catch(Exception e) {
			return false;
		} finally {
			if(inputSam != null) inputSam.close();			
		}
        
		return flag;		
    }	
}

/*
 * Runs Picard tools in-process through instanceMain, with each static helper building KEY=VALUE
 * argument arrays for coordinate sort, BAM indexing or duplicate removal. Each helper returns the
 * output path it was given, so one step's result can feed the next, for example indexing a sorted
 * file. All of them use lenient validation.
 */
package garritro.com.picard;

import java.io.File;

import garritro.com.picard.samtools.BuildBamIndexGarritro;
import garritro.com.picard.samtools.SortSamGARRITRO;

import net.sf.picard.sam.BuildBamIndex;
import net.sf.picard.sam.MarkDuplicates;

public class PicardCommandUtil
{
	
	public static String toSortBAM(String inFile, String outFile) throws InterruptedException, Exception 
	{
		String args[] = {"INPUT=" + inFile, "OUTPUT=" + outFile,"SORT_ORDER=coordinate","VALIDATION_STRINGENCY=LENIENT", "VERBOSITY=INFO" };
		
		SortSamGARRITRO sort = new SortSamGARRITRO();
        sort.instanceMain(args);

        return outFile;
    }
	
	public static String toIndexBAM(String inFile, String outFile) throws InterruptedException, Exception 
	{
		String args[] = {  "INPUT="+inFile, "OUTPUT="+outFile, 
						   "VALIDATION_STRINGENCY=LENIENT", "VERBOSITY=INFO"
						};

		BuildBamIndexGarritro index = new BuildBamIndexGarritro();
		index.instanceMain(args);
		
		return outFile;
	}
	
	public static String toMarkDuplicates(String inFile, String outFile) throws Exception
	{
		
		// The metrics are scratch: they go to a temporary file.
		File metrics = File.createTempFile("tmp", ".txt");
		// The file is removed when the JVM exits normally, not when this method returns.
		metrics.deleteOnExit();
		// ASSUME_SORTED=true skips checking the header's sort order, so inFile should already be
		// coordinate sorted, such as toSortBAM output; REMOVE_DUPLICATES drops duplicates instead
		// of only flagging them.
		String [] args = { "METRICS_FILE=" + metrics.getPath(), "INPUT="+inFile, "OUTPUT="+outFile, "REMOVE_DUPLICATES=true", 
						   "ASSUME_SORTED=true", "VALIDATION_STRINGENCY=LENIENT", "VERBOSITY=INFO" };
		
		MarkDuplicates md = new MarkDuplicates();
	    md.instanceMain(args);
	    
	    return outFile;
	}

	/**
	 * Indexes one fixed local BAM with the stock BuildBamIndex and rethrows any failure unchecked.
	 */
	public static void main(String[] args) {

		try {
			String inFile = "/Users/analyst/Desktop/samples/sorted_wgEncodeSydhRnaSeqK562Ifna6hPolyaAln.bam";
			// The index is written beside the BAM, as its .bai.
			String outFile = inFile + ".bai";
			
			String [] newArgs = { "INPUT="+inFile, "OUTPUT="+outFile, "VALIDATION_STRINGENCY=LENIENT", "VERBOSITY=INFO", "QUIET=false" };
			BuildBamIndex index = new BuildBamIndex();
			index.instanceMain(newArgs);
			
		} catch(Exception e) { 
			throw new RuntimeException(e);
		}
		
	}

}

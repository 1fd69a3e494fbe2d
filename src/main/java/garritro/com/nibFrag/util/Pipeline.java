package garritro.com.nibFrag.util;

import java.io.File;

public class Pipeline {
	Pipeline next;		/* Next in list of all open pipelines. */
	
	PlProc[] procs; 	/* List of processes we are running */
	
	String procName;
	
	int pipeFd;	/* Read FD if reading, write if writing */
	
	int options;
	
	File pipeFh;
	
	char[] stdioBuf; /* stdio buffer */
	
	LineFile pipeLf; /* Optional lineFile for reading or writing */
	
	public Pipeline getNext() {
		return next;
	}
	public void setNext(Pipeline next) {
		this.next = next;
	}
	
	public PlProc[] getProcs() {
		return procs;
	}
	public void setProcs(PlProc[] procs) {
		this.procs = procs;
	}
	
	public String getProcName() {
		return procName;
	}
	public void setProcName(String procName) {
		this.procName = procName;
	}
	
	public int getPipeFd() {
		return pipeFd;
	}
	public void setPipeFd(int pipeFd) {
		this.pipeFd = pipeFd;
	}
	
	public int getOptions() {
		return options;
	}
	public void setOptions(int options) {
		this.options = options;
	}
	
	public File getPipeFh() {
		return pipeFh;
	}
	public void setPipeFh(File pipeFh) {
		this.pipeFh = pipeFh;
	}
	
	public char[] getStdioBuf() {
		return stdioBuf;
	}
	public void setStdioBuf(char[] stdioBuf) {
		this.stdioBuf = stdioBuf;
	}
	
	public LineFile getPipeLf() {
		return pipeLf;
	}
	public void setPipeLf(LineFile pipeLf) {
		this.pipeLf = pipeLf;
	}
}

package garritro.com.nibFrag.util;

import java.io.FileInputStream;
import java.io.IOException;

public class LineFile implements Constant {
	LineFile next;		/* Next in list of all open line files. */
	
	String fileName;

	FileInputStream fd;	/* File descriptor. */
	
	int bufSize;		/* Size of buffer (may grow). */
	
	int bufOffsetInFile;	/* Offset of start of current buffer in file. */
	
	int bytesInBuf;	/* Actual number of bytes in buffer. */
	
	int reserved;	/* Number of bytes reserved for partial line around buffer flush. */
	
	int lineIx;	/* Current place in buffer. */
	
	int lineStart;	/* Start of current line. */
	
	int lineEnd;		/* End of current line. */
	
	boolean zTerm;  /* Is buffer zero terminated? */
	
	Constant.nlType nlType = Constant.nlType.nlt_undet;	/* Newline style, undetermined until the first read. */
	
	boolean reuse;   /* Flag indicating buffer overwriting (and thus re-reading) ok. */
	
	char[] buf;
	
	Pipeline pl;    /* Optional pipeline process. */
	
	MetaOutput metaOutput;
	
	public LineFile getNext() {
		return next;
	}
	public void setNext(LineFile next) {
		this.next = next;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public FileInputStream getFd() {
		return fd;
	}
	public void setFd(FileInputStream fd) {
		this.fd = fd;
	}
	public int getBufSize() {
		return bufSize;
	}
	public void setBufSize(int bufSize) {
		this.bufSize = bufSize;
	}
	
	public int getBufOffsetInFile() {
		return bufOffsetInFile;
	}
	public void setBufOffsetInFile(int bufOffsetInFile) {
		this.bufOffsetInFile = bufOffsetInFile;
	}
	
	public int getBytesInBuf() {
		return bytesInBuf;
	}
	public void setBytesInBuf(int bytesInBuf) {
		this.bytesInBuf = bytesInBuf;
	}
	
	public int getReserved() {
		return reserved;
	}
	public void setReserved(int reserved) {
		this.reserved = reserved;
	}
	
	public int getLineIx() {
		return lineIx;
	}
	public void setLineIx(int lineIx) {
		this.lineIx = lineIx;
	}
	
	public int getLineStart() {
		return lineStart;
	}
	public void setLineStart(int lineStart) {
		this.lineStart = lineStart;
	}
	
	public int getLineEnd() {
		return lineEnd;
	}
	public void setLineEnd(int lineEnd) {
		this.lineEnd = lineEnd;
	}
	
	public boolean iszTerm() {
		return zTerm;
	}
	public void setzTerm(boolean zTerm) {
		this.zTerm = zTerm;
	}
	
	public nlType getNlType() {
		return nlType;
	}
	public void setNlType(nlType nlType) {
		this.nlType = nlType;
	}
	
	public boolean isReuse() {
		return reuse;
	}
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}
	
	public char[] getBuf() {
		return buf;
	}
	public void setBuf(char[] buf) {
		this.buf = buf;
	}
	
	public Pipeline getPl() {
		return pl;
	}
	public void setPl(Pipeline pl) {
		this.pl = pl;
	}
	
	public MetaOutput getMetaOutput() {
		return metaOutput;
	}
	public void setMetaOutput(MetaOutput metaOutput) {
		this.metaOutput = metaOutput;
	}
	
	public void close() {
		if(fd != null) {
			try {
				fd.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

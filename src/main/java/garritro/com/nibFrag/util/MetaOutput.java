/*
 * Links a File into a singly linked list through next; it has accessors only and no list logic.
 */
package garritro.com.nibFrag.util;

import java.io.File;

public class MetaOutput {
	MetaOutput next;		/* Next in list. */
	
	File metaFile;
	
	public MetaOutput getNext() {
		return next;
	}
	public void setNext(MetaOutput next) {
		this.next = next;
	}
	
	public File getMetaFile() {
		return metaFile;
	}
	public void setMetaFile(File metaFile) {
		this.metaFile = metaFile;
	}
}

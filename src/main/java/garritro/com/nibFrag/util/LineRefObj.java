/*
 * Holds a char array and an int size, set and read only through accessors.
 */
package garritro.com.nibFrag.util;

public class LineRefObj {
	char [] retStart;
	int retSize;
	
	public char[] getRetStart() {
		return retStart;
	}
	public void setRetStart(char[] retStart) {
		this.retStart = retStart;
	}
	
	public int getRetSize() {
		return retSize;
	}
	public void setRetSize(int retSize) {
		this.retSize = retSize;
	}
}

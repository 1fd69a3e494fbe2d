/*
 * Prints the given message to standard error, then stops the JVM with exit status 1.
 */
package garritro.com.nibFrag.util;

public class Common {

	public static void errAbort(String msg) {
		System.err.println(msg);
		System.exit(1);
	}

}

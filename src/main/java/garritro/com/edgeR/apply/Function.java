/*
 * Contract the apply classes implement: map a V input to a T result.
 */
package garritro.com.edgeR.apply;

public interface Function<T, V> {
	public T function(V x) throws Exception;
}

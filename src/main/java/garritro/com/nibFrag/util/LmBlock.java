/*
 * Has an empty body; instances carry no state or behaviour.
 */
package garritro.com.nibFrag.util;

public class LmBlock {

}

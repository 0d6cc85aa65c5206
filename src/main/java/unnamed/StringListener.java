/*
 * Callback that receives a single string result.
 */
package unnamed;

public interface StringListener {

	public void onResult(String result);
}

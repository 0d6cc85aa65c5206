/*
 * Callbacks for a change between two controller states and for a thrown error.
 */
package unnamed;

public interface ErrorListener {

	void onStateChanged(AppController from, AppController to);

	void onError(Throwable error);
}

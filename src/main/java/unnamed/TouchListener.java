package unnamed;

/**
 * This listener is for handling touch events.
 */
public interface TouchListener {

	/**
	 * Called when the pointer has moved.
	 * 
	 * @param x
	 *            pointer x position
	 * @param y
	 *            pointer y position
	 * @return true to indicate the drag has consumed this movement; else false
	 */
	boolean onTouchMove(int x, int y);

	/**
	 * Called when a touch event occurs
	 * 
	 * @param x
	 *            pointer x position
	 * @param y
	 *            pointer y position
	 */
	void onTouchEvent(int x, int y);

	/**
	 * Returns the scroll position of the list.
	 */
	int getOffset();
}

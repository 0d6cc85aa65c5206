package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;

/**
 * Tries a connection in a background thread and switches to the other
 * connection type when it fails.
 */
public class ConnectionTester implements RosterListener, ConnectionListener,
		Runnable {

	/**
	 * Only the ByteCounter constructor sets manager; the others leave it null.
	 */
	private ByteCounter manager;
	/**
	 * Bounds are kept as shorts, so the setters truncate values outside the short range.
	 */
	private short left;
	private short top;
	private short width;
	private short height;
	private boolean visible;
	private int delay;

	public void onStarted() {
	}

	public void onStep(int state) {
	}

	public void onMessage(String msg) {
	}

	public void onRosterUpdate(RosterItem[] items) {

	}

	/**
	 * @param left
	 *            the left to set
	 */
	public void setLeft(int left) {

		this.left = (short) left;
	}

	/**
	 * @param top
	 *            the top to set
	 */
	public void setTop(int top) {

		this.top = (short) top;
	}

	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(int width) {

		this.width = (short) width;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(int height) {

		this.height = (short) height;
	}

	private String currentTag;

	private byte majorVersion, minorVersion, buildVersion;

	/**
	 * Creates a new ConnectionTester instance.
	 * 
	 * @param parentController
	 *            the owning controller; not used.
	 */
	ConnectionTester(AppController parentController) {

		this.currentTag = "";
		majorVersion = -1;
		minorVersion = -1;
		buildVersion = -1;
	}

	public void parseVersion(String val) {

		if (currentTag.equals("major")) {

			majorVersion = Byte.parseByte(val);
		}

		if (currentTag.equals("minor")) {
			minorVersion = Byte.parseByte(val);
		}

		if (currentTag.equals("build")) {
			buildVersion = Byte.parseByte(val);
		}

		if (currentTag.equals("descriptive_url")) {
			AppController.descriptiveUrl = val;
		}

		// versionString is set only once all three parts are parsed. Because -1 marks a missing
		// part, a parsed -1 also counts as missing. Parts 2, 1 and 15 give "2.1.15".
		// Byte.parseByte throws NumberFormatException on non-numeric text or values above 127.
		if (majorVersion != -1 && minorVersion != -1 && buildVersion != -1) {
			AppController.versionString = "" + majorVersion + "."
					+ minorVersion + "." + buildVersion;
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		if (delay > 0) {
			try {
				// delay stays 0 until tryNext, reconnect or fallback sets it to 5000.
				Thread.sleep(delay);
			}
			catch (InterruptedException e) {
			}
		}

		if (!ByteCounter.isBusy() && !ByteCounter.isStopped()) {

			AppState appState = AppController.getAppState();
			int conType = 0;

			if (appState != null) {

				// Saved types 1 and 4 both connect with type 1, and type 2 connects with type 2.
				// Any other type throws. With no app state, conType stays 0.
				switch (appState.connectionType) {

				case 1:
					conType = 1;
					break;

				case 2:
					conType = 2;
					break;

				case 4:
					conType = 1;
					break;
					
				default:
					throw new RuntimeException(
							"TestConnectionThread: connection type unknown! "
									+ appState.connectionType);
				}
			}

			try {

				// A SecurityException from connecting is dropped without a retry.
				startConnect(conType);
			}
			catch (SecurityException e) {
			}
		}
	}

	public void tryNext() {

		boolean tryAgain = true;
		ByteCounter.setActive(false);

		// Only states 1 and 2 retry with the other type. Any other state leaves tryAgain true, so
		// nothing is passed to the main listener.
		if (ByteCounter.getState(manager) == 1) {

			tryAgain = attemptConnect(ByteCounter.getState(manager));
		}
		else if (ByteCounter.getState(manager) == 2) {

			/**
			 * Reset the delay
			 */
			delay = 5000;

			/**
			 * Try again
			 */
			tryAgain = attemptConnect(ByteCounter.getState(manager));
		}

		if (!tryAgain) {

			/**
			 * Pass the request to the main listener
			 */
			ByteCounter.setListener((ConnectionListener) AppController
					.getListener());
			AppController.getListener().tryNext();
		}
	}

	/**
	 * This allows a reconnect to happen during a connecting attempt
	 */
	public void reconnect(boolean ignoreMissingPing) {

		ByteCounter.setActive(false);

		boolean tryAgain = true;

		if (!ignoreMissingPing) {

			if (ByteCounter.getState(manager) == 1) {

				tryAgain = attemptConnect(ByteCounter.getState(manager));
			}
			else if (ByteCounter.getState(manager) == 2) {

				/**
				 * Reset the delay
				 */
				delay = 5000;

				tryAgain = attemptConnect(ByteCounter.getState(manager));
			}

			if (!tryAgain) {
				/**
				 * Pass the request to the main listener
				 */
				ByteCounter.setListener((ConnectionListener) AppController
						.getListener());
				AppController.getListener().reconnect(ignoreMissingPing);
			}
		}
		else {

			// When the missing ping is ignored, the request always goes to the main listener after
			// the attempt, whatever attemptConnect returned.
			attemptConnect(ByteCounter.getState(manager));
			ByteCounter.setState(1);
			ByteCounter.setListener((ConnectionListener) AppController
					.getListener());
			AppController.getListener().reconnect(ignoreMissingPing);
		}
	}

	public void fallback() {

		ByteCounter.setWaiting(true);
		ByteCounter.setState(1);
		ByteCounter.setActive(false);
		ByteCounter.running = false;

		if (ByteCounter.getState(manager) == 1
				|| ByteCounter.getState(manager) == 2) {

		}

		// A tester of a session passes the request on to the main listener, which has no manager
		// and ends the chain; delay is reset to 5000 afterwards for the next run.
		if (manager != null) {
			ByteCounter.setListener((ConnectionListener) AppController
					.getListener());
			AppController.getListener().fallback();
		}

		/**
		 * Reset the delay
		 */
		delay = 5000;
	}

	/**
	 * Attempt to connect again with the other connection type.
	 * 
	 * @param currentNetwork
	 *            the connection type that was in use, 1 or 2.
	 * @return false once the retry limit has been reached
	 */
	private boolean attemptConnect(int currentNetwork) {

		// After two retries the state returns to 1, and false tells the caller to give up. The
		// main listener has no manager to connect with and gives up at once.
		if (ByteCounter.getRetryCount() >= 2 || manager == null) {

			ByteCounter.setState(1);
			return false;
		}

		AppController.prepare();

		manager.stop();

		// Switches to the other type: 1 tries 2, and 2 tries 1. A saved type 1 or 2 is changed to
		// 4 before connecting. Any other value starts nothing but still returns true.
		switch (currentNetwork) {

		case 1:

			/**
			 * Change the saved settings before connecting
			 */
			if (AppController.getAppState().connectionType == 1) {

				AppController.getAppState().connectionType = 4;
				AppController.saveState();
			}

			ByteCounter.clearCounts();
			startConnect(2);
			break;

		case 2:

			/**
			 * Change the saved settings before connecting
			 */
			if (AppController.getAppState().connectionType == 2) {
				AppController.getAppState().connectionType = 4;
				AppController.saveState();
			}

			ByteCounter.clearCounts();
			startConnect(1);
			break;
		}

		return true;
	}

	/**
	 * Start a new connection, or restart the listener
	 */
	private void startConnect(int connectionTypeToTryNext) {

		/**
		 * Set that we're connecting
		 */
		ByteCounter.setActive(true);

		// Active is set before the attempt and stays set if an OutOfMemoryError is reported.
		try {
			ByteCounter.attempt(manager, connectionTypeToTryNext);
			ByteCounter.setTester(this);
			ByteCounter.start(manager);
		}
		catch (OutOfMemoryError oome) {

			AppState.reportOutOfMemory();
		}
	}

	/**
	 * Return true if x,y is within bounds, and the menu is visible.
	 */
	public boolean contains(int x, int y) {

		// Edges are inclusive: left 10 with width 20 matches x from 10 to 30.
		if (visible && x >= left && x <= left + width && y >= top
				&& y <= top + height) {

			return true;
		}

		return false;
	}

	/**
	 * @return Returns the bottom.
	 */
	public int getBottom() {

		return top + height;
	}

	/**
	 * @return Returns the right.
	 */
	public int getRight() {

		return left + width;
	}

	/**
	 * @return Returns the left.
	 */
	public int getLeft() {

		return left;
	}

	/**
	 * @return Returns the top.
	 */
	public int getTop() {

		return top;
	}

	/**
	 * @return Returns the top.
	 */
	public int getY() {

		return top;
	}

	/**
	 * @return Returns the width.
	 */
	public int getWidth() {

		return width;
	}

	ConnectionTester(ByteCounter manager, ConnectionTester unused) {

		this(manager);
	}

	/**
	 * @param visible
	 *            The on to set.
	 */
	public void setVisible(boolean visible) {

		this.visible = visible;
	}

	public ConnectionTester() {
		left = -1;
		top = -1;
		width = 1;
		height = -1;
		visible = true;
	}

	private ConnectionTester(ByteCounter manager) {

		this.manager = manager;
	}

	public void startElement(String tag, Hashtable attributes) {
		this.currentTag = tag;
	}

	/**
	 * The connect timeout of an attempt reports its state: unless the attempt is done (0) or the
	 * login was stopped, the next connection type is tried.
	 */
	public void notifyState(int state) {
		if (state != 0 && !ByteCounter.isStopped()) {
			tryNext();
		}
	}

	public void startThread() {
		// Each call starts a new thread.
		new Thread(this).start();
	}

	public void resetDelay() {

		// The next run starts connecting without sleeping.
		delay = 0;
	}
}

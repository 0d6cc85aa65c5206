package unnamed;

import java.util.TimerTask;

/**
 * @see java.util.TimerTask
 */
class ConnectTimeoutTask extends TimerTask {

	private final ConnectionHandler owner;

	/**
	 * Run this once, at a given time, to signify that the connection has run
	 * too long.
	 * 
	 * @param handler
	 *            the parent ConnectionHandler
	 */
	private ConnectTimeoutTask(ConnectionHandler handler) {

		owner = handler;
	}

	ConnectTimeoutTask(ConnectionHandler handler, AppController unused) {

		this(handler);
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		/**
		 * If we're still trying to connect, stop
		 */
		owner.timer.cancel();

		// The owner's timer is canceled first, so this task is not run again by it. States 1, 79
		// and 80 count as still connecting; state 79 moves to 3 and shows its message inline.
		if (ConnectionHandler.getState(owner) == 1
				|| 79 == ConnectionHandler
						.getState(owner)
				|| ConnectionHandler.getState(owner) == 80) {

			if (ConnectionHandler.getStatusView(owner) != null) {

				if (ConnectionHandler.getStatusView(owner).getProgress() != null) {

					ConnectionHandler.getStatusView(owner).getProgress()
							.hide();
				}

				ConnectionHandler.getStatusView(owner).show(
						new String[] { AppController
								.getString((short) 409) });
			}

			if (ConnectionHandler.getState(owner) == 79) {
				ConnectionHandler.setState(owner, 3);

				// show the message inlined
				owner.showMessage(AppController
						.getString((short) 765));
				owner.refresh();
			}

			ConnectionHandler.getCanvas(owner).flush();

			// The attempt's stream is closed and dropped before the listener decides what follows.
			ConnectionHandler.getConnection(owner).stop();
			try {
				// Blocks the timer thread for 3 seconds before the listener is told the state.
				Thread.sleep(3000);
			}
			catch (InterruptedException e) {
			}
		}

		/**
		 * Notify the target listener of the current state
		 */
		if (ConnectionHandler.getListener(owner) != null) {

			// The listener is notified in every state, with the state as changed above.
			ConnectionHandler.getListener(owner).notifyState(
					ConnectionHandler.getState(owner));
		}
	}
}

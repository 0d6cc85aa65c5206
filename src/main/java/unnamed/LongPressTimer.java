package unnamed;

/**
 * Tracks how long a press lasts and notifies the listener once the move
 * and long press durations have elapsed.
 */
public class LongPressTimer implements Runnable {

	// Read by the timer thread while the caller's thread stops or restarts the press.
	private volatile boolean running;
	private volatile Thread worker;
	// Time at which the press started
	private long startTime;
	private int x;
	private int y;
	private TouchListener listener;
	
	/** Whether the move callback has already been fired for this press. */
	private boolean notified;

	public LongPressTimer(TouchListener listener) {
		this.x = -1;
		this.y = -1;
		this.listener = listener;
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		running = false;
	}

	public void run() {
		Thread thisThread = Thread.currentThread();
		// The loop ends when stopped or when a newer start replaced worker, so an older thread
		// never fires for a newer press.
		while (running && worker == thisThread) {
			// Fire the move callback once after 300 ms.
			if (System.currentTimeMillis() - startTime >= 300 && !notified) {
			    listener.onTouchMove(x, y);
				notified = true;
			}
			// Fire the long press action once 1000 ms have elapsed.
			if (System.currentTimeMillis() - startTime >= 1000) {
			    listener.onTouchEvent(x, y);
				// Clearing running lets the next start call begin a new press.
				running = false;
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	/*
	 * Starts tracking a press unless one is already being tracked.
	 */
	public void start(int x, int y) {
		if (!running) {
			this.startTime = System.currentTimeMillis();
			running = true;
			notified = false;
			this.x = x;
			this.y = y;
			worker = new Thread(this);
			worker.start();
		}
	}
}

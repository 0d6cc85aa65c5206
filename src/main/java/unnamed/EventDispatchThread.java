/*
 * Runs a background thread, started by the constructor, that takes queued XmlElements in arrival
 * order and passes each to the listener's onElement. enqueue adds an element and wakes the loop,
 * and shutdown clears running and wakes it so the loop ends.
 */
package unnamed;

import java.util.Vector;

public class EventDispatchThread extends Thread {

	private ByteCounter listener = null;
	
	private Vector queue = new Vector();
	
	boolean running = false;
	
	public void onError(Exception ex) {
		if (listener != null) listener.onError(ex);
	}
	
	public void onException(Exception ex) {
		if (listener != null) listener.onException(ex);
	}

	public void run() {
		
		try {
			while (running) {
					
				XmlElement element = null;
				
				synchronized (queue) {
					if (queue.size() > 0) {
						element = (XmlElement)queue.elementAt(0);
						queue.removeElementAt(0);
					} else {
						try {
							// The 5000 ms limit makes the loop recheck running even if no notify
							// comes.
							if (queue.size() == 0) queue.wait(5000);
						} catch (InterruptedException ex) {}
					}
				}
				
				if (element != null) {
					if (listener != null) {
						// Called outside the lock, so enqueue is not blocked while the listener
						// works.
						listener.onElement(element);
					}
				}
			}
		} catch (OutOfMemoryError err) {
			AppState.handleOutOfMemory();
		}
		
	}

	
	public void enqueue(XmlElement elem) {
		synchronized (queue) {
			queue.addElement(elem);
			queue.notify();
		}
	}

	public void shutdown() {
		running = false;
		synchronized (queue) {
			queue.notify();
		}
	}
	
	public EventDispatchThread() {
		super();
		// Must be set before start(), or run would see false and exit at once.
		running = true;
		start();
	}

	public void setListener(ByteCounter listener) {
		this.listener = listener;
		
	}
		
}

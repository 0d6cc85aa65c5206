package unnamed;

import java.util.TimerTask;

class ResetTask extends TimerTask {

	private final TextUtil owner;

	public void run() {
		
		// Clears the press count and the owner's pending state, then refreshes so the display
		// shows the reset.
		TextUtil.setPressCount(0);
		TextUtil.clearPending(owner);
		TextUtil.refresh(owner);
	}
	ResetTask(TextUtil arg) {
		owner = arg;
	}

}

package unnamed;

import java.util.TimerTask;

class ResetTask extends TimerTask {

	private final TextUtil owner;

	public void run() {
		
		// Restarts the marquee from the first character, drops the pending reset timer, then
		// refreshes so the display shows the reset.
		TextUtil.setMarqueeOffset(0);
		TextUtil.cancelMarquee(owner);
		TextUtil.refreshFromTask(owner);
	}
	ResetTask(TextUtil owner) {
		this.owner = owner;
	}

}

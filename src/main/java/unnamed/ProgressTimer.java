/*
 * Counts seconds on its own thread while the owning player reports running. On each pass it sleeps
 * one second, adds one tick and sends a progress value scaled from the ticks to a playback's
 * updateProgress. The ratio of elapsed value to duration is fixed on the first pass. When the tick
 * count equals the owner's elapsed value, finish is called instead. Passes with no control
 * playback still count the tick but report nothing.
 */
package unnamed;

public class ProgressTimer extends Thread {

	final private Player2 owner;
	private boolean initialized;
	private int stepScale;
	private int stepSize;
	private boolean reversed;
	private int elapsed;

	@Override
    public void run() {

		while (Player2.isRunning(owner)) {

			if (!initialized) {

				// The scale is fixed once, in tenths. If elapsed is at most the duration, stepSize
				// = duration*10/elapsed. For example, duration 50 and elapsed 20 give 25, so tick
				// 4 reports 10. Otherwise stepScale = elapsed*10/duration is used.
				if (Player2.getElapsed(owner) > Player2.getPlayer(this.owner).getPlayback().getDuration()) {
					reversed = true;
				}
				if (reversed) {
					stepScale = ((Player2.getElapsed(owner) * 10) / Player2.getMedia(owner).getPlayback().getDuration());
				} else {
					stepSize = ((Player2.getSource(owner).getPlayback().getDuration()) * 10) / Player2.getElapsed(owner);
				}

				initialized = true;
			}

			try {
				sleep(1000);
			} catch (InterruptedException e) {
			}

			elapsed++;

			if (Player2.getControl(owner).getPlayback() == null) {
				continue;
			}

			if (elapsed != Player2.getElapsed(owner)) {

				if (!reversed) {

					int progress = (elapsed * stepSize) / 10;
					Player2.getProgressListener(owner).getPlayback().updateProgress(progress);

				} else {

					// For the reversed scale, elapsed 100 and duration 20 give stepScale 50, so
					// tick 5 reports 1.
					int progress = (elapsed * 10) / stepScale;
					Player2.getTimeListener(owner).getPlayback().updateProgress(progress);
				}
			} else {
				Player2.getFinishListener(owner).getPlayback().finish();
			}
		}
	}

	public ProgressTimer(Player2 host) {
		this.owner = host;
		initialized = false;
		reversed = false;
		stepScale = 0;
		stepSize = 0;
		elapsed = 0;
	}
}

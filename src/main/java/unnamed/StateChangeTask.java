package unnamed;

import java.util.TimerTask;

/**
 * Timer task that stops the animation and moves the controller that belongs to the current state
 * to its follow-up state. A state not listed only stops the animation.
 */
class StateChangeTask extends TimerTask {
	private final StatusScreen owner;

	public void run() {
		StatusScreen.stopAnimation(owner);
		switch (StatusScreen.getCurrentState()) {
		case 1:
			StatusScreen.getViewController(owner).update(false, false);
			StatusScreen.getStartController(owner).setState(
				(short) 2,
				false);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			AppState.reset();
			StatusScreen.getLoginController(owner).setState((short) 8, false);
			break;
		case 10:
			// Dialogs are closed and the handler is cleared before the new state is set.
			AppState.closeDialogs();
			AppState.setHandler((StateHandler) null);
			StatusScreen.getSafwController(owner).setState(
				(short) 11,
				false);
			break;
		case 12:
			AppState.closeDialogs();
			AppState.setHandler((StateHandler) null);
			StatusScreen.getPasswordController(owner).setState(
				(short) 13,
				false);
			break;
		case 14:
			AppState.closeDialogs();
			AppState.setHandler((StateHandler) null);
			StatusScreen.getLanguageListController(owner).setState(
				(short) 15,
				false);
			break;
		case 16:
			AppState.closeDialogs();
			AppState.setHandler((StateHandler) null);
			StatusScreen.getDetectLanguageController(owner).setState(
				(short) 18,
				false);
			break;
		case 19:
			AppState.closeDialogs();
			AppState.setHandler((StateHandler) null);
			StatusScreen.getDownloadLanguageController(owner).setState(
				(short) 20,
				false);
			break;
		}
	}

	private StateChangeTask(StatusScreen statusScreen) {
		super();
		owner = statusScreen;
	}

	// Package-visible entry point to the private constructor; the second argument is not used.
	StateChangeTask(StatusScreen statusScreen, AppState ignored) {
		this(statusScreen);
	}

}

/*
 * Timer task that stops the owning StatusScreen's animation and then moves the controller for the
 * current state on to its result state. START updates the view and goes to TOKEN. The registration
 * and login states go to CONFIRM after AppState.reset. Each of the other five listed states closes
 * dialogs, clears the handler and goes to its own result state. Any other state only stops the
 * animation.
 */
package unnamed;

import java.util.TimerTask;

class StateChangeTask extends TimerTask {
	private final StatusScreen owner;

	public void run() {
		StatusScreen.stopAnimation(owner);
		// getCurrentState is static, so the state read here is the shared one and not one held by
		// owner.
		switch (StatusScreen.getCurrentState()) {
		case StatusScreen.STATE_START:
			StatusScreen.getViewController(owner).update(false, false);
			StatusScreen.getStartController(owner).setState(
				StatusScreen.STATE_TOKEN,
				false);
			break;
		case StatusScreen.STATE_REGISTER:
		case StatusScreen.STATE_WAIT_KEY:
		case StatusScreen.STATE_UNREGISTER:
		case StatusScreen.STATE_LOGIN:
			AppState.reset();
			StatusScreen.getLoginController(owner).setState(StatusScreen.STATE_CONFIRM, false);
			break;
		case StatusScreen.STATE_FW_SAFW:
			AppState.closeDialogs();
			AppState.setHandler(null);
			StatusScreen.getSafwController(owner).setState(
				StatusScreen.STATE_FW_VSAFW,
				false);
			break;
		case StatusScreen.STATE_CHANGE_PWD:
			AppState.closeDialogs();
			AppState.setHandler(null);
			StatusScreen.getPasswordController(owner).setState(
				StatusScreen.STATE_CHPWD_RESULT,
				false);
			break;
		case StatusScreen.STATE_RETRIEVE_LANGS:
			AppState.closeDialogs();
			AppState.setHandler(null);
			StatusScreen.getLanguageListController(owner).setState(
				StatusScreen.STATE_LANG_RESULT,
				false);
			break;
		case StatusScreen.STATE_DETECT_LANG:
			AppState.closeDialogs();
			AppState.setHandler(null);
			StatusScreen.getDetectLanguageController(owner).setState(
				StatusScreen.STATE_ACCOUNT_RESULT,
				false);
			break;
		case StatusScreen.STATE_DOWNLOAD_LANG:
			AppState.closeDialogs();
			AppState.setHandler(null);
			StatusScreen.getDownloadLanguageController(owner).setState(
				StatusScreen.STATE_DOWNLOAD_RES,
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

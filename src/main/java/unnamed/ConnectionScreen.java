/*
 * Builds and drives one of three forms, picked by the static screenType: registration (2), login
 * with four account-type choices (3), and phone-number entry (4 to 7). layoutItems adds the items
 * for the current type and then sets the soft-key labels through onStateChanged; onLeftSoftKey,
 * onRightSoftKey and onFireKey branch on the same type. errorText, errorCode, savedText,
 * captchaImage and pendingAction are static, so a newly built screen still shows the last error,
 * typed name and captcha. connectAction and the login form's submit item call
 * AppController.connect for a 120 by 50 image, and onImageLoaded stores it as the captcha and
 * picks what follows from pendingAction.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Login, registration and phone number forms.
 */
public class ConnectionScreen extends ListScreen implements ResultCallback,
		CommandListener {

	/**
	 * Exists only in the registration layout; its text must equal passwordField's text exactly,
	 * with no trimming.
	 */
	private TextField confirmField;

	/**
	 * Created only by the type 2 and 3 layouts; connectAction cases 7 to 9 and handleCommand read
	 * it, so layoutItems must have run for one of those types first.
	 */
	private TextField nameField;

	/**
	 * onLeftSoftKey for type 3 checks this for null to tell whether the login form was laid out.
	 */
	private TextField passwordField;

	/**
	 * The kind of form this screen shows; selects the layout and the soft key
	 * handling.
	 */
	private static int screenType = 0;

	/**
	 * The captcha answer field; only created when a captcha image is
	 * available.
	 */
	private TextField captchaField = null;
	/**
	 * Static and shared by every instance; the constructor clears it, and layoutItems shows it
	 * when it is set.
	 */
	private static String errorText;
	/**
	 * Used only by the registration layout: 0 puts the error under the name field, 1 puts it under
	 * the captcha field.
	 */
	private static short errorCode;

	/**
	 * Set by onImageLoaded; a null image removes the captcha items from the next registration
	 * layout.
	 */
	private static Image captchaImage;
	private LabeledImageItem captchaView = null;
	/**
	 * Keeps the typed name across rebuilds so the registration form can refill it; the login
	 * layout resets it to "".
	 */
	private static String savedText;

	/**
	 * Loaded lazily once, on the first login attempt; its username is compared with the new one to
	 * decide whether to reset session data.
	 */
	private AppController savedAccount;

	private ListEntry submitItem;
	private ListEntry rememberBox;
	private TextField phoneField;
	private ListEntry forgotLink;
	private TextBlockItem hintLabel;
	private ListEntry firstChoice;
	private ListEntry secondChoice;
	private ListEntry thirdChoice;
	private ListEntry fourthChoice;
	/**
	 * The action whose image is awaited; 0 makes onImageLoaded navigate to screen 2 instead of
	 * showing a banner.
	 */
	private static int pendingAction = 0;

	public int getScreenType() {
		return ConnectionScreen.screenType;
	}

	public boolean onPointerReleasedArea(int x, int y) {
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	public void paintContent(Graphics graphics) {

	}

	public void setErrorText(String errorText) {
		ConnectionScreen.errorText = errorText;
	}

	public void setErrorCode(short errorCode) {
		ConnectionScreen.errorCode = errorCode;
	}

	/**
	 * Creates a new ConnectionScreen instance.
	 * 
	 * @param screenType
	 */
	public ConnectionScreen(int screenType) {

		// Static, so every instance, and every later callback, follows the type of the screen
		// constructed last.
		ConnectionScreen.screenType = screenType;
		/**
		 * Reset the error text
		 */
		ConnectionScreen.errorText = null;
		hintVisible =true;
	}

	public boolean onKeyDown(int keyCode, int shiftMask) {
		return false;
	}

	public boolean onPointerPressedArea(int x, int y) {
		return false;
	}

	public void onDialogSelected(MenuWidget dialog) {
		// The chosen menu item's anchorIndex becomes the command; handleCommand acts only on 6 and
		// 4, the ids given to the login menu in layoutItems.
		handleCommand(dialog.anchorIndex);
	}

	/**
	 * Go to the connecting screen and show this screen.
	 */
	private void showNextScreen() {

		/**
		 * Go to the "connecting" screen
		 */
		display.showScreen(3);
		// The connecting screen is redrawn before this screen is shown over it.
		display.redraw();

		/**
		 * Show it
		 */
		display.show(this, true);
	}

	/**
	 * This screen requests no raw data or language list; those results are not its own.
	 */
	public void onResponse(byte[] data) {

	}

	public void onLanguagesRetrieved(Vector languages) {

	}

	/**
	 * Called when a different account logs in, or on the remember-free login, so nothing from the
	 * previous session survives.
	 */
	public void resetState() {
		/* reset all data for the user... */
		AppController.clearSession(null);
		AppController.disableFeature("NInbx");
		AppController.disableFeature("NSnt");
		AppController.disableFeature("NPhnLst");
		AppController.disableFeature("NBtCnt");
		AppController.disableFeature("NSubscReq");
		AppController.disableFeature("NVisitCRooms");
		AppController.disableFeature("NIncomingFile");
		AppController.disableFeature("NVcclps");
		// Clearing history and commands leaves no earlier screen to go back to and no earlier
		// soft-key command.
		display.clearHistory();
		display.getCommands().clear();
	}

	public void onDialogDeclined(int dialogId) {
		display.refresh();
	}

	public void onDialogClosed(int dialogId) {
		display.refresh();
	}

	public void onDialogAccepted(int dialogId) {
		display.refresh();
		
		// Only accepting prompt 76, the one the login form shows, moves on to the next screen; any
		// other dialog just refreshes.
		if(dialogId == 76) {
			showNextScreen();
		}
	}

	/**
	 * 
	 * @param command
	 */
	public void handleCommand(int command) {
		switch (command) {

		case 6:
			// The account is stored with an empty resource and remember set to false, with the
			// name lower-cased like the soft-key login path.
			AppController.storeAccount(new AppController(
					nameField.getText().toLowerCase(), passwordField.getText(),
					"", false));
			display.closeOverlay();
			resetState();
			// go straight to login
			showNextScreen();

			break;

		case 4:
			Nimbuzz.exitApp();
			break;
		}
	}

	/**
	 * Based on the action, decide how to go about trying to connect.
	 * 
	 * @param action
	 *            indicates what the screen should show once the connection
	 *            has returned its image.
	 * @see AppController
	 */
	public void connectAction(final int action) {

		// The size requested for the connect image; every case uses the same 120 by 50.
		int canvasW = 120;
		int canvasH = 50;

		// Every case starts connect with a 120 by 50 canvas and records action in pendingAction,
		// which onImageLoaded reads to pick the banner. Cases 7, 8 and 9 also keep the typed name
		// in savedText.
		switch (action) {

		case 1:
			display.switchScreen((short) 10, true);
			display.showLoading();
			AppController.connect(canvasW, canvasH, this);
			pendingAction = action;
			break;

		case 7:
			display.showScreen(10);
			display.showLoading();

			savedText = nameField.getText();
			AppController.connect(canvasW, canvasH, this);
			pendingAction = action;

			break;

		case 8:
			display.showScreen(10);
			display.showLoading();
			savedText = nameField.getText();
			AppController.connect(canvasW, canvasH, this);
			pendingAction = action;

			break;

		case 9:
			display.showScreen(10);
			display.showLoading();
			AppController.connect(canvasW, canvasH, this);
			savedText = nameField.getText();
			pendingAction = action;
			break;

		case 10:
			display.switchScreen((short) 10, true);
			display.showLoading();
			AppController.connect(canvasW, canvasH, this);
			pendingAction = action;
			break;
		}
	}

	public void onImageLoaded(Image img) {

		// The image is kept whatever the action was, so the next registration layout shows it as
		// the captcha.
		captchaImage = img;
		
		switch (pendingAction) {

		case 1:
			display.showBanner(2, AppController
					.getString((short) 296), (short) 0);
			break;
		case 7:
			display.showBanner(2, AppController
					.getString((short) 517), (short) 0);
			break;

		case 8:
			display.showBanner(2, AppController.getString((short) 834), 
					(short) 1);			
			break;

		case 9:
			display.showBanner(2, AppController.getString((short) 409), 
				(short) 0);
			break;
		
		case 10:
			display.showBanner(2, AppController.getString((short) 296), 
					(short) 0);
			break;
		// Reached when pendingAction is 0, for example after the login form's submit item, which
		// clears pendingAction before connecting, so loading ends on screen 2.
		default:
			display.navigate(2);
			break;
		}
		// Cleared so a later image with no new action navigates instead of repeating this banner.
		pendingAction = 0;
	}

	/**
	 * Set the soft key labels for the current form.
	 */
	public void onStateChanged() {

		switch (screenType) {

		case 2:
			setLeftLabel(AppController.getString((short) 26));
			setRightLabel(AppController.getString((short) 14));
			break;
		case 3:
			setLeftLabel(AppController.getString((short) 81));
			setRightLabel(AppController.getString((short) 38));

			break;

		case 4:
		case 5:
		case 6:
		case 7:
			setLeftLabel(AppController.getString((short) 74));
			setRightLabel(AppController.getString((short) 6));
			break;
		}
	}

	public void onRightSoftKey() {
		// On the login form the right key exits the app; on the other types it goes back to screen
		// 3, except type 7, which goes to screen 2.
		switch (screenType) {
		
		case 2:
			display.navigate(3);
			break;

		case 3:
			Nimbuzz.exitApp();
			break;

		case 4:
			display.navigate(3);
			break;
		case 5:
			display.navigate(3);
			break;
		case 6:
			display.navigate(3);
			break;
		case 7:
			display.navigate(2);
			break;
		}
	}

	public void onFireKey() {
		switch (screenType) {

		case 2:
			if (forgotLink != null && forgotLink.isSelected()) {
				display.navigate(7);
			}
			break;
		
		case 3:
			// Choosing one account type unchecks the other three, so at most one choice stays
			// checked; onLeftSoftKey reads the first checked one.
			if (getSelectedItem() == firstChoice) {
				secondChoice.setChecked(false);
				thirdChoice.setChecked(false);
				fourthChoice.setChecked(false);
			}
			else if (getSelectedItem() == secondChoice) {
				firstChoice.setChecked(false);
				thirdChoice.setChecked(false);
				fourthChoice.setChecked(false);
			}
			else if (getSelectedItem() == thirdChoice) {
				firstChoice.setChecked(false);
				secondChoice.setChecked(false);
				fourthChoice.setChecked(false);
			}
			else if (getSelectedItem() == fourthChoice) {
				firstChoice.setChecked(false);
				secondChoice.setChecked(false);
				thirdChoice.setChecked(false);				
			}
			
			// The forgotten-password link opens screen 5; the submit item clears the error and
			// starts a connect with pendingAction 0.
			if (forgotLink != null && forgotLink.isSelected()) {
				display.navigate(5);
			}
			else if (getSelectedItem() == submitItem) {

				/**
				 * Clear the previous error
				 */
				errorText = null;
				pendingAction = 0;

				// go straight to login
				display.showScreen(10);
				display.showLoading();
				int canvasW = 120;
				int canvasH = 50;
				AppController.connect(canvasW, canvasH, this);
			}
			break;

		}
	}

	public void onLeftSoftKey() {

		switch (screenType) {

		/**
		 * If it's registration, then perform validation
		 */
		case 2:

			String error = "";

			try {
				// Checks run in order and the first failure throws; its message becomes the dialog
				// text. Example: name "ab" passes the empty check but fails the minimum of 3,
				// giving string 836.
				if (nameField.getText().length() == 0) {

					error = AppController.getString((short) 141, AppController.getString((short) 152));

					throw new Exception(error);
				}
				else if(nameField.getText().trim().length() < 3 || !TextUtil.isSafeIdentifier(nameField.getText().trim())){

					error = AppController.getString((short) 836);

					throw new Exception(error);
				}
				else if (passwordField.getText().trim().length() == 0) {

					error = AppController.getString(
							(short) 141, AppController.getString((short) 143));

					throw new Exception(error);
				}
				else if (passwordField.getText().trim().length() < 5 || !TextUtil.isSafeIdentifier(passwordField.getText().trim())){					
					// The password needs at least 5 characters after trimming and must pass
					// TextUtil.isSafeIdentifier, like the name.
					error = AppController.getString((short) 146);
					throw new Exception(error);
				}
				else if (confirmField.getText().length() == 0) {

					error = AppController.getString((short) 141,AppController.getString((short) 145));

					throw new Exception(error);
				}
				else if (!passwordField.getText().equals(confirmField.getText())) {

					// Compared without trimming, so "abcde " and "abcde" fail here even though the
					// trimmed length check passed.
					error = AppController.getString((short) 144);

					throw new Exception(error);
				}
				/**
				 * If there is a captcha field.
				 */
				else if (captchaField != null
						&& captchaField.getText().trim().length() == 0) {

					error = AppController.getString((short) 835);
					throw new Exception(error);
				}

			}
			catch (Exception e) {

				/**
				 * Save what was entered
				 */
				savedText = nameField.getText();

				focusItemOf(nameField);

				resetSelection();
				// Selection goes back to the first item, so the form reopens at its top.
				selectedItem = 0;

				/**
				 * Reset the commands
				 */
				display.resetCommands();

				display.showDialog(74, null,
						e.getMessage(), this);

				return;
			}

			savedText = nameField.getText();
			// Without a captcha image there is no captcha field, and the answer is empty.
			AppController.register(nameField.getText(),
					passwordField.getText(), captchaField != null ? captchaField.getText() : "", this);

			// Screen 12 is shown while the registration request started above runs, with this
			// screen as its callback.
			display.showScreen(12);
			return;

			/**
			 * Remember password support
			 */
		case 3:

			if (passwordField != null) {

				String nick = nameField.getText();
				String pass = passwordField.getText();

				/**
				 * Load the stored account
				 */
				if (savedAccount == null) {
					savedAccount = AppController.loadAccount();
				}

				if(nick == null || nick.length() == 0){

					// A null or empty name stops with dialog 3, before any account is stored.
					display.showDialog(3, null, 
							AppController.getString((short) 133),
							this);

					return;
				}
				// A null password is let through to the new account; only an empty one is
				// rejected.
				if(pass != null){
					if(pass.length() == 0){
						display.showDialog(3, null,
								AppController.getString((short) 131),
								this);

						return;				
					}
				}

				// The resource of the saved account is reused so it stays the same from one login
				// to the next.
				String resource = null;
				if (savedAccount != null) {
					resource = savedAccount.resource;
				}
				// Choices map to account types 0, 2, 4 and 5; the first checked one wins, and with
				// none checked the type stays 0.
				int savedAccountType = 0;
				if (screenType == 3) {
					if (firstChoice != null && firstChoice.isChecked()) {
						savedAccountType = 0;
					}
					else if (secondChoice != null && secondChoice.isChecked()) {
						savedAccountType = 2;
					}
					else if (thirdChoice != null && thirdChoice.isChecked()) {
						savedAccountType = 4;
					}
					else if (fourthChoice != null && fourthChoice.isChecked()) {
						savedAccountType = 5;
					}
				}		
				AppController newAccount = new AppController(nick.toLowerCase(),
						pass, resource, rememberBox.isChecked());
				newAccount.accountType = savedAccountType;
				
				AppController.storeAccount(newAccount);

				/**
				 * If the account names don't match, then reset
				 */
				if (savedAccount != null
						&& !savedAccount.username.equals(newAccount.username)) {
					resetState();
				}

				// Since the outer test already needs type 5, this holds when there is no app state
				// or it is not verified; e.g. type 5 with a verified state goes straight to
				// showNextScreen.
				if (newAccount.accountType == 5
						&& (newAccount.accountType != 5 || 
								AppController.getAppState() == null || !AppController.getAppState().verified)) {
					
					// Accepting prompt 76 continues through onDialogAccepted to showNextScreen.
					display.showPrompt(76, this);
				}
				else {
					showNextScreen();

					return;
				}
			}
			break;

		case 4:
		case 5:
		case 6:
		case 7:

			// Input accepted by TextUtil.isNumeric gets message 147; other input must pass
			// TextUtil.isPhoneNumber to start connectTo on screen 14, otherwise message 148 is
			// shown.
			String mobileNumber = phoneField.getText().trim();

			if (!TextUtil.isNumeric(mobileNumber)) {

				if (TextUtil.isPhoneNumber(mobileNumber)) {
					display.showScreen(14);
					AppController.connectTo(mobileNumber, display
							.getActiveScreen());
				}
				else {
					display.showMessage(AppController
							.getString((short) 148), true, false);
				}
			}
			else {
				display.showMessage(AppController
						.getString((short) 147), true, false);
			}
			break;

		}
	}

	
	public void layoutItems() {

		switch (screenType) {
		case 2:

			setMessage(TextUtil.wrapText(smallFont, screenWidth, 
				AppController.getString((short) 127)));			
			
			nameField = new TextField(0, 
					20, 10, 
					0, 2, 2, this, font, 524288, 64,
					AppController.getString((short) 152), smallFont);

			addItem(nameField);

			// The "3" filled into string 124 matches the minimum name length checked in
			// onLeftSoftKey; the password hint uses "5" for the same reason.
			TextBlockItem nameHint = new TextBlockItem(0, 
				20, 2, 
				0, 2, 2, this, 
				AppController.getString((short) 124, "3"), 
				font);

			nameHint.setColor(10066329);
			addItem(nameHint);

			// errorCode selects where the error appears: 0 under the name field here, 1 under the
			// captcha field. With code 1 and no captcha image, the error is not shown at all.
			if(errorText != null && errorCode == 0) {
				TextBlockItem errorLabel = new TextBlockItem(0, 
						20, 
						2, 0, 
						2, 2, 
						this, errorText, 
						font);

				errorLabel.setColor(0xFF0000);		
				addItem(errorLabel);
			}

			passwordField = new TextField(0, 
					20,
					10, 0, 2, 2, this,
					font,
					65536, 
					32,
					AppController.getString((short) 143),
					smallFont);

			addItem(passwordField);

			TextBlockItem passwordHint = new TextBlockItem(0, 
				20, 2, 
				0, 2, 2, this, 
				AppController.getString((short) 124, "5"),
				font);

			passwordHint.setColor(10066329);
			addItem(passwordHint);

			/**
			 * Add confirm field
			 */
			confirmField = new TextField(0, 
					20, 10, 
					0, 2, 2, this, font, 65536, 32,
					AppController.getString((short) 145), smallFont);

			addItem(confirmField);

			// The captcha image and its answer field exist only once onImageLoaded has stored an
			// image. captchaImage is static, so it stays for later screens.
			if (captchaImage != null) {

				captchaView = new LabeledImageItem(screenWidth / 2, 
						17, 
						10,
						0, 2, 2, this, captchaImage);
				addItem(captchaView);

				/**
				 * Add captcha field
				 */
				captchaField = new TextField(0,
						20, 
						10, 
						0, 2, 2, this, 
						font, 524288, 5,
						AppController.getString((short) 837), 
						smallFont);

				addItem(captchaField);

				// error shown below the captcha field
				if (errorText != null && errorCode == 1) {
					TextBlockItem errorLabel = new TextBlockItem(0, 
							20, 
							2, 0, 2, 2, this, 
							errorText, font);
					errorLabel.setColor(0xFF0000);
					addItem(errorLabel);
					// The error is scrolled into view and the captcha field gets focus, so the
					// answer can be typed again at once.
					scrollToItemOf(errorLabel);
					focusItemOf(captchaField);
				}

				TextBlockItem spacerLabel = new TextBlockItem(0, 
					20, 2, 0,
					2, 2, this, "", font);
				addItem(spacerLabel);
			}

			// Restores the name kept by a failed validation or by connectAction.
			nameField.setText(savedText);
			break;

		case 3:
			// Cleared so a registration form opened later starts with an empty name.
			savedText = "";
			
			setMessage(TextUtil.wrapText(smallFont, screenWidth, 
							AppController.getString((short) 722)));
			
			nameField = new TextField(0, 
					20, 10, 
					0, 2, 2, this, font, 524288, 32,
					AppController.getString((short) 152), smallFont);

			addItem(nameField);
						
			// The login form shows any error under the name field, whatever errorCode holds.
			if(errorText != null) {
				TextBlockItem errorLabel = new TextBlockItem(0, 
						20, 
						2, 0, 
						2, 2, 
						this, errorText, 
						font);

				errorLabel.setColor(0xFF0000);		
				addItem(errorLabel);
			}

			// Underlined selectable link; onFireKey starts a connect when it is selected, which
			// ends on screen 2 once the image is loaded.
			submitItem = new ListEntry(
					0,
					20,
					1,
					0, 4,
					2,
					this, Font.getFont(
					font.getFace(), 
					Font.STYLE_UNDERLINED,
					MenuWidget.getFontSize(
					font)), null, null, null, AppController.getString(
					(short) 127));				

			submitItem.setSelectable(true);
			addItem(submitItem);
			
			passwordField = new TextField(0, 
					20,
					4, 0, 2, 2, this,
					font,
					65536, 
					32,
					AppController.getString((short) 143),
					smallFont);

			addItem(passwordField);
			
			// Add forgotten link
			forgotLink = new ListEntry(
					0, 
					20,
					1, 0, 
					4,
					2, this, Font.getFont(
					font.getFace(), 
					Font.STYLE_UNDERLINED, 
					MenuWidget.getFontSize(font)), null, null,
					null, AppController.getString((short) 137));

			forgotLink.setSelectable(true);
			addItem(forgotLink);
			
			addItem(new TextBlockItem(0, 
					20,
					10,
					0, 2, 2, this,
					AppController.getString((short) 138),
					font));

			
			firstChoice = new ListEntry(
					0,
					20,
					1,
					0, 2, 2, this,
					font, 2,
					AppController.getString((short) 469));
			addItem(firstChoice);
			
			secondChoice = new ListEntry(
					0,
					20,
					1,
					0, 2, 2, this,
					font, 2,
					AppController.getString((short) 423));
			addItem(secondChoice);
			
			thirdChoice = new ListEntry(
					0,
					20,
					1,
					0, 2, 2, this,
					font, 2,
					AppController.getString((short) 444));
			addItem(thirdChoice);
			
			fourthChoice = new ListEntry(
					0,
					20,
					1,
					0, 2, 2, this,
					font, 2,
					AppController.getString((short) 422));
			addItem(fourthChoice);
			
			rememberBox = new ListEntry(
					0,
					20,
					8,
					0, 2, 2, this,
					font, 1,
					AppController.getString((short) 151));

			addItem(rememberBox);

			// A stored account fills the name, the password and the remember box.
			AppController account = AppController.getStoredAccount();

			/**
			 * Fill in the form
			 */
			if (account != null) {

				if (account.username != null) {
					nameField.setText(account.username);
				}
				if (account.password != null) {
					passwordField.setText(account.password);	
				}
				if (account.remember) {
					rememberBox.setChecked(true);
				}
			}
			
			// The first choice starts checked, so account type 0 is used unless another is chosen.
			firstChoice.setChecked(true);
			// The right soft key opens this menu (see ListScreen): log in without remembering
			// the account, or exit.
			setMenuItems(new MenuWidget[] {
					new MenuWidget(6, AppController.getString((short) 81)),
					new MenuWidget(4, AppController.getString((short) 38)) });
			onStateChanged();
			break;
			
		case 4:
		case 5:
		case 6:
		case 7:	
			setMessage(TextUtil.wrapText(smallFont, screenWidth, 
					AppController.getString((short) 723)));
			hintLabel = new TextBlockItem(0,
					20,
					2,
					0, 2, 2, this,
					AppController.getString((short) 149),
					font);
			addItem(hintLabel);

			phoneField = new TextField(0,
					20,
					6,
					0, 2, 2, this,
					font,
					TextUtil.getInputType(), 
					32,
					AppController.getString((short) 825),
					smallFont);
			// The phone field starts with "+" already typed.
			phoneField.setText("+");

			addItem(phoneField);
			break;
		}
		
		// Sets the soft-key labels for every type; the login layout has already called it once
		// before its break.
		onStateChanged();
	}
}

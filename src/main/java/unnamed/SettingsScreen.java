/*
 * Runs a settings screen with many modes on top of ListScreen. One integer state decides which
 * items layoutItems builds, which soft-key labels onStateChanged sets, and how the fire key, the
 * soft keys and the dialog callbacks respond. Work that needs the server shows a wait dialog,
 * makes this screen the connection's response listener and sends a request; onResponse then
 * branches on the kind of reply and the current state to move on, show a notice or finish. A
 * change of mode usually assigns state, calls updateStateFlags, then reinitialize. The country
 * lists, the chosen country, the status texts, the nickname and the current community are static,
 * so they outlive one instance of the screen.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SettingsScreen extends ListScreen
                              implements ResponseListener, CommandListener
{
	/**
	 * Current mode. The constructor folds several entry values into a base value plus isNewAccount
	 * (for example 10 becomes 9), so most switches see the base value. onResponse can still assign
	 * 10 directly when it opens the login form during setup.
	 */
	private int 					state;
	/**
	 * State to come back to after a sub-flow. It is set before the country request from forms 23
	 * and 24, before the community list is opened from 27, and before the login form is opened
	 * from 19. The right key reads it in states 5 and 19, the left key in 5, and the error path in
	 * state 4.
	 */
	private int						returnState;
	/**
	 * Extra value from the two-argument constructor. States 9, 10 and 25 cast it to the community
	 * jid. State 21 uses a String value as the starting nickname and as the value compared against
	 * on save.
	 */
	private Object 					contextData							= null;
	
	/**
	 * The login fields belong to states 9, 10 and 25, statusInputField to 6 and 7, and
	 * nicknameInputField to 21. Each is recreated whenever that state is laid out.
	 */
	private TextField				usernameField;
	private TextField				passwordField;
	private TextField				statusInputField;
	private TextField				nicknameInputField;
	/**
	 * stringChoiceList holds the short list of state 4 and countryChoiceList the full list of
	 * state 5. countryEntries holds the texts shown in state 4, and its last entry stands for all
	 * countries.
	 */
	private SelectionList	        stringChoiceList;
	private SelectionList	        countryChoiceList;
	private String[]	        countryEntries;
	
	/**
	 * Items of the account form (states 23 and 24), made by createFormItems. A fixed choice stays
	 * null when its label is "-".
	 */
	private TextField accountField = null;
	private ListEntry firstChoiceItem, secondChoiceItem, thirdChoiceItem, defaultChoiceItem;
	private TextField newStatusField = null, nicknameField = null;
	
	/**
	 * Static, so a value chosen on one instance, such as the country picked in state 5, is still
	 * there when the form is rebuilt or shown by a new instance. Accesses written as this.nickname
	 * also reach these statics.
	 */
	private static String countryCode, countryName, statusMessage, newStatusMessage, nickname;
	/**
	 * Parallel lists filled from the country reply in state 4. The name at an index belongs to the
	 * code at the same index, and state 5 relies on that pairing.
	 */
	private static Vector countryNames, countryCodes;
	/**
	 * Jids from getAvailableServices in state 19, in row order, so the index of the selected row
	 * picks the jid directly.
	 */
	private Vector listItems;
	/**
	 * Key of each row of state 27, in row order. When a row is left out its key is skipped, so a
	 * row's index and its key can differ.
	 */
	private Vector menuKeys = null;
	private String selectedJid;
	/**
	 * The community being registered or removed. Its display name fills the texts of the login,
	 * removal and result notices.
	 */
	private static String currentJid, currentDisplayName;
	/**
	 * communityAdded is set by a matching roster add and communityRemoved by a removal reply of
	 * type 3. onDialogAccepted in states 9 and 10 reopens the community list only if one of them
	 * is true.
	 */
	private boolean communityAdded = false;
	private boolean communityRemoved = false;
	/**
	 * Set by the constructor for the setup entry states. While it is set, the right key shows
	 * notice 32 instead of going back, and the removal question uses dialog 48 instead of 47.
	 */
	private boolean isNewAccount = false;
	/**
	 * True while the choice rows of the account form can be picked and its text fields are
	 * disabled; see setEditing.
	 */
	private boolean editingLocked = false;
	/**
	 * For the locales de, es, it, id and in, state 23 keeps the right label unset and ignores the
	 * right key until a query reply in state 23 sets this flag.
	 */
	private boolean languageConfirmed = false;
	
	/**
	 * Row picked in state 19, kept so that the rebuilt list focuses it again; -1 means none.
	 */
	private int pendingIndex = -1;
	
	/**
	 * helper method to get the account type
	 * @return	account type of the selected entry, or null if there is no account field
	 */
	private String getAccountType(){
		// Maps the account text back to a type. Each fixed choice label (616, 617, 618) returns
		// its paired value (610, 611, 612). Any other text, such as a country name, returns the
		// static countryCode, which is still null if no country has been chosen.
		if(this.accountField != null){
			String selectedAccount = this.accountField.getText();

			if (selectedAccount.equals(AppController.getString((short)616))){
				return AppController.getString((short)610);
			} else if (selectedAccount.equals(AppController.getString((short)617))){
				return AppController.getString((short)611);
			} else if (selectedAccount.equals(AppController.getString((short)618))){
				return AppController.getString((short)612);
			}			
			else 
				return countryCode;			
		}
		return null;
	}
	
	public SettingsScreen(int state, Object contextData){
		// The state mapping of the one-argument constructor runs first, then contextData is stored
		// for layoutItems.
		this(state);
		this.contextData = contextData;
	}
	
	public boolean onPointerDragged(int x, int y)
	{
		return false;
	}
	
	public boolean onPointerReleasedArea(int x, int y)
	{
		return false;
	}
	
	public boolean onPointerPressedArea(int x, int y)
	{
		return false;
	}
	
	public boolean onKeyDown(int keyCode, int status)
	{
		return false;
	}
	
	public void paintContent(Graphics graphics) {}
	
	public void onElement(XmlElement element) {}
	
	public void enterEditMode()
	{
		// Turns on choice mode and repaints. setEditing uses accountField and newStatusField
		// without null checks, so the form of state 23 or 24 must already be built.
		setEditing(true);
		this.display.refresh();
	}

	public int getState()
	{
		return this.state;
	}
	
	protected int getContentHeight()
	{
		// In states 4 and 5 the content is a single SelectionList, so its own height is used
		// instead of the base list's. The result is 0 until that list exists.
		switch(this.state){
		case 4:
			return this.stringChoiceList != null ? stringChoiceList.getHeight() : 0;
		case 5:
			return this.countryChoiceList != null ? countryChoiceList.getHeight() : 0;
		default:
			return super.getContentHeight();
		}
	}
	
	protected int getScrollOffset()
	{
		// Uses the same rule as getContentHeight: the list's own scroll offset in states 4 and 5,
		// and 0 before the list is built.
		switch(this.state){
		case 4:
			return this.stringChoiceList != null ? stringChoiceList.getScrollOffset() : 0;
		case 5:
			return this.countryChoiceList != null ? countryChoiceList.getScrollOffset() : 0;			
		default:
			return super.getScrollOffset();
		}
	}
		
	private void updateStateFlags()
	{
		// hintVisible depends only on state, so each change of state calls this before
		// reinitialize. layoutItems calls it again and may clear the hint for an empty community
		// list.
		switch (this.state)
		{
		case 5:
		case 9:
		case 10:
		case 19:
		case 21:
		case 24:
		case 27:
			this.hintVisible = true;
			break;
		default:
			this.hintVisible = false;
			break;
		}
	}
	
	public void onRosterItemAdded(String jid)
	{
		switch(this.state)
		{
		case 9:
		case 10:
		case 25:
			// This reacts only to the community currently being registered. communityAdded is what
			// lets onDialogAccepted move on to the community list in state 9.
			if (currentJid != null && currentJid.equals(jid)){
				this.communityAdded = true;
				// The display name fills both placeholders of text 662. Notice 3 goes through
				// onDialogClosed into onDialogAccepted, which uses communityAdded.
				String displayName = MediaPlayerHelper.getProtocolName(jid);
				String text = AppController.formatStrings((short)662, new String[]{displayName, displayName});
				this.display.showNotification(3, null, text, this);
			}
			break;
		default:
			break;
		}
	}
	
	public void onDialogDeclined(int dialogType)
	{
		// Declining the removal question (47, or any dialog while in state 11) reopens the list as
		// state 19. Dialog 48, or state 12, passes 20 instead, which this class's constructor
		// turns into 19 with isNewAccount set.
		if (dialogType == 47 || this.state == 11){
			this.display.showSettingsScreen(19);
		} else if (dialogType == 48 || this.state == 12){
			this.display.showSettingsScreen(20);
		} else {
			if (dialogType == 1){
				// When the wait dialog (type 1) is declined, the screen first stops listening for
				// replies.
				AppController.getConnection().setResponseListener(null);
			}
			this.display.closePopup();
		}
	}

	public void onDialogClosed(int dialogType)
	{
		// The one-key notices 3, 45 and 78 go on as accepted dialogs (47 and 48 ask OK / Cancel,
		// so they come through onDialogAccepted and onDialogDeclined); the others (74, 32) are handled
		// below.
		switch (dialogType)
		{
		case 3:
		case 45:
		case 47:
		case 48:
		case 78:
			this.onDialogAccepted(dialogType);
			return;
		default:
			break;
		}

		// In state 9 any other item click returns to the community list.
		if (this.state == 9)
		{
			this.state = 19;
			this.updateStateFlags();
			this.reinitialize();
			return;
		}

		// States 11 and 12 belong to the removal flow, and closing any other dialog there reopens
		// the community list.
		if(dialogType == 47 ||
		   (this.state == 12) ||
		   (this.state == 11)){
			
			this.state = 19;
			this.updateStateFlags();
			this.reinitialize();
		} else if(dialogType == 48 ||
				  (this.state == 12)){

			this.state = 19;
			this.updateStateFlags();
			this.isNewAccount = true;
			this.reinitialize();
		} else {			
		    // Other dialogs, such as notices 74 and 32, only close the popup and keep the current
		    // state.
		    this.display.closePopup();
		}
	}
	
	public SettingsScreen(int state)
	{
		// Each setup entry state (10, 12, 15, 17, 18, 20) becomes the state with the same content
		// (9, 11, 13, 16, 4, 19) with isNewAccount set, so later code tests one state value and
		// checks the flag only where behaviour differs. For example, new SettingsScreen(20) starts
		// in 19 with the flag set, so onStateChanged gives the right key label 34 instead of 6.
		this.state = state;

		switch(state){
		case 10:
			this.state = 9;
			isNewAccount = true;
			break;
		case 12:
			this.state = 11;
			isNewAccount = true;
			break;
		case 15:
			this.state = 13;
			isNewAccount = true;
			break;
		case 17:
			this.state = 16;
			isNewAccount = true;
			break;
		case 18:
			this.state = 4;
			isNewAccount = true;
			break;
		case 20:
			this.state = 19;
			isNewAccount = true;
			break;
		default:
			break;
		}
	}

	public void onDialogSelected(MenuWidget item) 
	{			
		// Handles a picked row of the menus that onFireKey builds in state 27, chosen by
		// anchorIndex. Case 5 asks for the account settings, and the reply in state 27 opens form
		// 24. Case 8 sends a nickname request with no value, and the reply opens the nickname text
		// screen (21).
		switch(item.anchorIndex)
		{
		case 3:
			this.state = 4;
			updateStateFlags();
			this.reinitialize();
			break;
		case 5:
			this.display.showDialog(1, null, null, AppController.getString((short)399), this);
			AppController.getConnection().setResponseListener(this);
			AppController.getConnection().requestAccountSettings("get", null, null, null);
			break;
		case 7:
			this.display.showInputScreen(null, 6);
			break;
		case 8: 
			this.display.showDialog(1, null, null, AppController.getString((short)397), this);
			AppController.getConnection().setResponseListener(this);
			AppController.getConnection().sendNickname(null);
			break;
		case 43:
			this.display.openScreen(7);
			break;
		case 44:
			this.display.showListScreen(5, 1);
			break;
		case 50:
			this.display.openScreen(3);
			break;
		case 51:
			this.display.openScreen(4);
			break;
		default:
			break;
		}
	}
	
	private void saveStatusMessage()
	{
		// Does nothing when the status field is missing or blank. Otherwise it stores the trimmed
		// text as the status setting and sends it with the current account type, and onResponse
		// handles the reply.
		if (this.newStatusField != null && ! this.newStatusField.getText().trim().equals("")){
			newStatusMessage = this.newStatusField.getText().trim();
			AppController.getSettings().statusText = newStatusMessage;
			
			this.display.showDialog(1, null, null, AppController.getString((short)393), this);
			AppController.getConnection().setResponseListener(this);
			AppController.getConnection().sendStatusUpdate(getAccountType(), newStatusMessage);			
		}	
	}
	
	private void saveAccountSettings()
	{			
		if (this.newStatusField != null){
			// Runs after a query reply supplied a default status, which then takes precedence over
			// the typed text. Status and country are saved before the set request, and the
			// account-set reply goes on in onResponse for state 23 or 24.
			newStatusMessage = (statusMessage == null ? this.newStatusField.getText().trim() : statusMessage);
			
			AppController.getSettings().statusText = newStatusMessage;
			AppController.getSettings().countryName = countryName;
			
			AppController.saveSettings(); // save settings
			
			this.display.showDialog(1, null, null, AppController.getString((short)393), this);
			AppController.getConnection().setResponseListener(this);
			AppController.getConnection().requestAccountSettings("set",
									newStatusMessage,
									null, 
									getAccountType());
		}
	}
	
	private boolean validateNickname(){
		// Returns true only for a non-blank nickname that TextUtil accepts. A blank or missing
		// field gives false with no notice. Along the way the field text is written into the
		// static nickname.
		if(this.nicknameField != null){
	    	this.nickname = this.nicknameField.getText();
	    	
	    	if(this.nickname == null){
	    		this.nickname = "";
	    	}
	    	
	    	if(!this.nickname.trim().equals("")){
	    		boolean valid = TextUtil.isValidNickname(this.nickname);

	    		if(! valid) {
	    			// An invalid nickname focuses the field and shows text 130, as notice 74 in
	    			// state 23 and as notice 3 elsewhere.
	    			int notifyType = 3;
	    			
	    			this.focusItemOf(this.nicknameField);
	    			
	    			if(this.state == 23){
	    				notifyType = 74;
	    			}
	    			
	    	    	this.display.showNotification(notifyType, null, AppController.getString((short)130), this);
	    		}	    		
	    		return valid;
	    	} 
		}

		return false;
	}
	
	public void onStateChanged()
	{
		// Sets the soft-key labels for the current state, and in states 2 and 13 with status on it
		// also sets the options menu. It runs at the end of layoutItems and again after a query
		// reply confirms the language.
		switch(this.state){
		case 2:
		case 13:
			if (AppController.getSettings().statusEnabled){
				this.setMenuItems(new MenuWidget[]{
	        				new MenuWidget(3, AppController.getString((short)15)),
	        				new MenuWidget(4, AppController.getString((short)64))		        			
						});
				this.setRightLabel(AppController.getString((short)6));
				break;
				
			} else { //show full screen version
				this.setRightLabel(AppController.getString((short)59));
				this.setLeftLabel(AppController.getString((short)96));
				break;
			}
		case 4:
			this.setRightLabel(AppController.getString((short)14));
			this.setLeftLabel(AppController.getString((short)60));
			break;
		case 5:
			this.setLeftLabel(AppController.getString((short)60));
			this.setRightLabel(AppController.getString((short)14));
			break;
		case 6:
		case 21:
			this.setLeftLabel(AppController.getString((short)60));
			this.setRightLabel(AppController.getString((short)14));
			break;
		case 7:
			this.setRightLabel(AppController.getString((short)14));
			this.setLeftLabel(AppController.getString((short)60));
			break;
		case 9:
		case 10:
		case 25:
			this.setRightLabel(AppController.getString((short)14));
			this.setLeftLabel(AppController.getString((short)60));
			break;
		case 16:
			this.setRightLabel(AppController.getString((short)59));
			this.setLeftLabel(AppController.getString((short)96));
			break;
		case 19:
			if(!this.isNewAccount) {
				this.setRightLabel(AppController.getString((short)6));
				break;
			} else {
				this.setRightLabel(AppController.getString((short)34));
				break;
			}
		case 23:
			{
				this.setLeftLabel(AppController.getString((short)70));
				
				// In the listed locales the right label stays unset until languageConfirmed.
				// onRightSoftKey matches this by ignoring the key in that case.
				String langCode = MediaPlayerHelper.getLocale();
				if((langCode.equals("de") || langCode.equals("es") ||
					langCode.equals("it") || langCode.equals("id") ||
				    langCode.equals("in")) && !languageConfirmed){
					break;
				} else {
			        this.setRightLabel(AppController.getString((short)83));
				}
				break;
			}
		case 24:
			this.setLeftLabel(AppController.getString((short)70));
			this.setRightLabel(AppController.getString((short)6));
			break;
		case 27:
			this.setRightLabel(AppController.getString((short)6));
			break;
		default:break;
		
		}
	}
	
	public void onRightSoftKey()
	{
		switch (this.state){
		case 2:
		case 4:
		case 6:
		case 7:
			// During first-time setup there is no going back; notice 32 with text 345 is shown
			// instead.
			if (! this.isNewAccount){
				this.display.goBack();
			} else {
				this.display.showNotification(32, null, AppController.getString((short)345), this);
			}
			break;
		case 5:
			if (isNewAccount){
				this.display.showNotification(32, null, AppController.getString((short)345), this);
			} else {
				// When the country list came from form 23 or 24, that form is shown again through
				// showSettingsScreen rather than going back.
				switch(this.returnState){
				case 23:
					this.display.showSettingsScreen(23);
					break;
				case 24:
					this.display.showSettingsScreen(24);
					break;
				default:					
					this.display.goBack();
					break;
				}
			}			
			break;
		case 9:
		case 10:
		case 16:
			this.state = 19;
			this.updateStateFlags();
			this.reinitialize();
			break;
		case 13:
			this.display.showNotification(32, null, AppController.getString((short)345), this);
			break;
		case 19:
			// Leaving the community list clears the setup flag. If the list was opened from the
			// main list (27), that list is shown again.
			this.isNewAccount = false;
			switch(this.returnState){
			case 27:
				this.display.showSettingsScreen(27);
				break;
			default:
				this.display.goBack();
				break;
			}
			break;
		case 21:
		case 24:
			this.display.showSettingsScreen(27);
			break;
		case 23:
			{
				String langCode = MediaPlayerHelper.getLocale();				
				if((langCode.equals("de") || langCode.equals("es") ||
					langCode.equals("it") || langCode.equals("id")||
					langCode.equals("in")) && !languageConfirmed){
					break;
				} else {
					// Skipping setup clears the stored status and the static country values before
					// completeSetup.
					AppController.getSettings().statusText = "";
					countryCode = "";
					countryName = "";
					
					this.display.completeSetup();
				}
				break;
			}
		case 25:
			this.display.showContactScreen(2, null);
			break;
		case 27:
			this.display.goBack();
			break;
		default:
			break;
		}
	}

	public void onDialogAccepted(int dialogType)
	{
		// Branches on state first. The dialog type is checked only for states that have no case of
		// their own.
		switch(this.state)
		{
			case 7:
				this.display.closePopup();
				break;
			case 9:
			case 10:
				// In 9 and 10 the popup is closed. If nothing was added or removed, a second popup
				// is closed too and the login form stays. Otherwise the list is reopened, and
				// outside setup AppState.resetRegistrations runs first.
				this.display.closePopup();
				if(!this.communityAdded && !this.communityRemoved){
					this.display.closePopup();
					break;
				} else {
					if(!this.isNewAccount){
						AppState.resetRegistrations();
						this.state = 19;
						this.updateStateFlags();
					} else {
						this.state = 19;
						this.updateStateFlags();
					}
					this.reinitialize();
				}
				break;
			case 11:
				this.display.closePopup();
				// Only notice 3, the removal result shown by onResponse, moves on to the list.
				// State 12 keeps the setup flag set.
				if (dialogType == 3)
				{
					this.state = 19;
					this.updateStateFlags();
					this.reinitialize();
				}
				break;
			case 12:
				this.display.closePopup();
				if (dialogType == 3)
				{
					this.state = 19;
					this.updateStateFlags();
					this.isNewAccount = true;
					this.reinitialize();
				}
				break;
			case 16:
				this.state = 19;
				updateStateFlags();
				this.reinitialize();
				break;
			case 21:
				this.display.closePopup();
				// In state 21, dialog 78 (the notice after a nickname update) leads to the main
				// list (27); any other dialog rebuilds 21.
				if (dialogType == 78)
				{
					this.state = 27;
				}
				this.updateStateFlags();
				this.reinitialize();
				break;
			case 24:
				this.display.closePopup();
				// In state 24, dialog 45 (after presence is sent) and dialog 78 (after saving or
				// resetting the account) lead to the main list.
				if (dialogType == 45 || dialogType == 78)
				{
					this.state = 27;
				}
				this.updateStateFlags();
				this.reinitialize();
				break;
			default:
				switch(dialogType){
					case 2:
						this.display.closePopup();
						break;
					case 3:
						// Notice 3 leaves the screen, except in states 6 and 21, where only the
						// popup is closed.
						if(this.state != 6 && 
						   this.state != 21){
							this.display.goBack();
						} else {
							this.display.closePopup();
						}
						break;
					case 45:
						if(this.isNewAccount){
							this.display.showNotification(32, null, AppController.getString((short)345), this);
						} else {
							this.display.goBack();
						}
						break;
					case 47:
					case 48:
						// 47 and 48 are the removal questions from the registration reply in state
						// 19. Accepting moves to state 11 or 12, shows wait notice 79 and sends an
						// unregister to currentJid + "." + server domain; for jid "x" and domain
						// "d" the target is "x.d". The reply is handled under 11 and 12 in
						// onResponse.
						if(dialogType == 47){
							this.state = 11;
						} else {
							this.state = 12;
						}
						
						this.updateStateFlags();
						this.communityRemoved = false;
						this.display.showNotification(79, null, AppController.formatString((short)679, currentDisplayName), this);
				        AppController.getConnection().setResponseListener(this);
				        AppController.getConnection().sendUnregister(currentJid + "." + AppController.getServerDomain());
						break;
					case 78:
						this.display.closePopup();
						this.state = 27;
						this.updateStateFlags();
						this.reinitialize();
						break;
					default:
						this.display.goBack();
						break;
				}
				break;
		}
	}
	
	private void setEditing(boolean isEditing)
	{
		// true makes the choice rows selectable and disables the account, status and nickname
		// fields; false does the reverse and focuses the first item. wrapAround follows the
		// opposite of editingLocked.
		this.editingLocked = isEditing;
		this.wrapAround = !editingLocked;
		
		if(this.firstChoiceItem != null){
			this.firstChoiceItem.setSelectable(this.editingLocked); 
		}
		if(this.secondChoiceItem != null){
			this.secondChoiceItem.setSelectable(this.editingLocked); 
		}
		if(this.thirdChoiceItem != null){
			this.thirdChoiceItem.setSelectable(this.editingLocked);
		}
		if(this.defaultChoiceItem != null){
			this.defaultChoiceItem.setSelectable(this.editingLocked);
		}
				
		this.accountField.setEnabled(!this.editingLocked); 
		this.newStatusField.setEnabled(!this.editingLocked);
		
		if(this.nicknameField != null){
			this.nicknameField.setEnabled(!this.editingLocked);
		}
		
		if (!this.editingLocked){
			this.focusItem(0);
		}
	}
	
	/*
	 * Create the UI items for the account name, message and nickname
	 * If withNickname is false then the default account country is used
	 */
	private void createFormItems(boolean withNickname){
		// Adds items in a fixed order: account field, each fixed choice whose label is not "-",
		// the default country choice, the status field with its help text, and then, when
		// withNickname is set, the nickname field with its help text. onFireKey tells choices
		// apart by identity, not by position.
		AppState stored = AppController.getStoredSettings();  
    	String defaultAccount = null;
		// Stays true unless the stored account code equals the paired value of a fixed choice that
		// is shown. A missing stored code matches none, so it stays true.
		boolean isHiddenServiceSet = true;
		if (stored != null){
			defaultAccount = stored.accountCode;
		}

        // accountField is reused when it already exists, so it keeps its text across a rebuild;
        // the other items are recreated each time.
        if(this.accountField == null){	            
            this.accountField = new TextField(0, 20, 10, 0, 2, 2, this, this.font, 524288, 32, AppController.getString((short)555), this.smallFont);
        }	                        
	
        this.accountField.setEnabled(!this.editingLocked); 
        this.accountField.setActionEnabled(true);
        this.accountField.setActionListener(this);

        this.addItem(this.accountField);
        
        String facebookAccString = AppController.getString((short)616);
        
        // A choice is shown only when its label string is not "-". A missing stored account code
        // matches no choice.
        if(!facebookAccString.equals("-")){
        	this.firstChoiceItem = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, 2, facebookAccString);
        	this.firstChoiceItem.setSelectable(this.editingLocked); 
        	this.addItem(this.firstChoiceItem);
        	
        	// Check for current choice
        	if(AppController.getString((short)610).equals(defaultAccount)){
        		isHiddenServiceSet = false;
        	}
        }
        
        String windowsLiveAccString = AppController.getString((short)617);

        if(!windowsLiveAccString.equals("-")){
        	this.secondChoiceItem = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, 2, windowsLiveAccString);
        	this.secondChoiceItem.setSelectable(this.editingLocked); 
        	this.addItem(this.secondChoiceItem);
        	
        	// Check for current choice
        	if(AppController.getString((short)611).equals(defaultAccount)){
        		isHiddenServiceSet = false;
        	}
        }
        
        String yahooAccString = AppController.getString((short)618);
        
        if(!yahooAccString.equals("-")){
        	this.thirdChoiceItem = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, 2, yahooAccString);
        	this.thirdChoiceItem.setSelectable(this.editingLocked); 
        	this.addItem(this.thirdChoiceItem);        	
        	
        	if(AppController.getString((short)612).equals(defaultAccount)){
        		isHiddenServiceSet = false;
        	}
        }	        
        
        // Create the choice item within default account
        String defaultAccountString = AppController.getString((short)61) + "...";
        
        // The stored country appears in the default choice only for the account form (withNickname
        // false) and only when the stored code matches none of the fixed choices.
        if(!withNickname && isHiddenServiceSet && stored != null && stored.countryName != null && !stored.countryName.equals(""))
		{
    		// Example: for a stored country name "X", the default choice reads text 61 + " (X)",
    		// the field shows "X", and the static code and name take the stored values.
    		defaultAccountString =  AppController.getString((short)61) + 	" (" + 
						                                stored.countryName + ")";
        	this.accountField.setText(stored.countryName);        	
        	this.countryCode = stored.accountCode;
        	this.countryName = stored.countryName;
		}
		
		this.defaultChoiceItem = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, 2, defaultAccountString);
		this.defaultChoiceItem.setSelectable(this.editingLocked); 
		this.addItem(defaultChoiceItem);
		
        // Create the status members
        this.newStatusField = new TextField(0, 20, 10, 0, 2, 2, this, this.font, 3, 32, AppController.getString((short)825), this.smallFont);
        
		// A saved status and nickname are used once: copied into the field and then set to "".
		// onFireKey saves them in state 23 before a country request, so they refill the form when
		// it is rebuilt.
		if (this.newStatusMessage != null && this.newStatusMessage.compareTo("") != 0){
			this.newStatusField.setText(this.newStatusMessage);
			this.newStatusMessage = "";
		}
		
		this.newStatusField.setEnabled(!this.editingLocked);
		this.addItem(this.newStatusField);
		
		TextBlockItem statusFieldHelpText = new TextBlockItem(0, 20, 2, 0, 2, 2, this, AppController.getString((short)636), this.font);
		statusFieldHelpText.setColor(0x999999);
		this.addItem(statusFieldHelpText);
        
		if(withNickname){
			this.nicknameField = new TextField(0, 20, 10, 0, 2, 2, this, this.font, 1, 32, AppController.getString((short)821), this.smallFont);
			
			if (this.nickname != null && this.nickname.compareTo("") != 0){
				this.nicknameField.setText(this.nickname);
				this.nickname = "";
			}
	        this.nicknameField.setEnabled(!this.editingLocked); 
	        this.addItem(this.nicknameField);
	        
			TextBlockItem nicknameFieldHelpText = new TextBlockItem(0, 20, 2, 0, 2, 2, this, AppController.getString((short)680), this.font);
			nicknameFieldHelpText.setColor(0x999999);
			this.addItem(nicknameFieldHelpText);
		} 
		
		// The settings are applied last: a non-empty stored status replaces the status text set
		// above, and a chosen countryName replaces the account text.
		AppState settings = AppController.getSettings();
		
		if(settings!=null){
			if(settings.statusText!=null && !settings.statusText.equals(""))
				this.newStatusField.setText(settings.statusText);
			if(this.countryName != null){
				this.accountField.setText(this.countryName);
			}
		}
	}
	
    public void layoutItems()
	{
		// Builds the items of the current state and ends by setting labels through onStateChanged.
		this.updateStateFlags();
		
		switch(this.state)
		{
			case 2:
			case 13:
				this.setMessage(TextUtil.wrapText(this.smallFont, ListScreen.screenWidth, AppController.getString((short)825)));
				// With status on, the current status text is shown between two labels; otherwise a
				// single text block (653) is shown.
				if (AppController.getSettings().statusEnabled){
					this.addItem(new TextBlockItem(0, 20, 4, 0, 2, 2, this, AppController.getString((short)654) + ":", this.font));
					this.addItem(new TextBlockItem(0, 20, 4, 0, 2, 2, this, AppController.getSettings().statusText, this.smallFont));
					this.addItem(new TextBlockItem(0, 20, 4, 0, 2, 2, this, AppController.getString((short)607), this.font));
					break;
				}
				this.addItem(new TextBlockItem(0, 20, 4, 0, 2, 2, this, AppController.getString((short)653), this.font));
				break;
			case 4:
				this.setMessage(TextUtil.wrapText(this.smallFont, 
 				                                     ListScreen.screenWidth, 
 				                                     AppController.getString((short)825)));
				
				this.stringChoiceList = new SelectionList(ListScreen.screenWidth,
						   								  this.viewportHeight,
						   								  4,
						   								  this,
						   								  3,
						   								  this.font);
				this.addItem(this.stringChoiceList);
				this.stringChoiceList.setTitle(AppController.getString((short)667) + ":", this.font);
				
				// onLeftSoftKey treats the last entry as "all countries" and sends any other
				// entry's text as the query value.
				this.countryEntries =  new String[]{
							AppController.getString((short)587),
							AppController.getString((short)592),
							AppController.getString((short)593),
							AppController.getString((short)627),
							AppController.getString((short)646),
							AppController.getString((short)651),
							AppController.getString((short)674)
						};
				
				this.stringChoiceList.setItems(countryEntries);
			    this.stringChoiceList.setSelectedIndex(0);
				break;
			case 5:
				{
					this.setMessage(TextUtil.wrapText(this.smallFont, 
									 				  ListScreen.screenWidth, 
									 				  AppController.getString((short)825)));				
					
					this.countryChoiceList = new SelectionList(ListScreen.screenWidth,
															   this.viewportHeight,
															   4,
															   this,
															   3,
															   this.font);
					this.addItem(this.countryChoiceList);
					this.countryChoiceList.setTitle(AppController.getString((short)668) + ":", this.font);
	
		            // countryNames must already hold a country reply (onResponse in state 4) when
		            // state 5 is laid out.
		            int countryEntriesSize = countryNames.size();
					String[] countryNameEntries = new String[countryEntriesSize];
					
					for(int i = 0; i < countryEntriesSize; i++){
						countryNameEntries[i] = (String)countryNames.elementAt(i);
					}	 
					
					this.countryChoiceList.setItems(countryNameEntries);
				    this.countryChoiceList.setSelectedIndex(0);
					break;
				}
			case 6:
				this.setMessage(TextUtil.wrapText(this.smallFont, 
                        ListScreen.screenWidth, 
                        AppController.getString((short)825)));
				this.addItem(new TextBlockItem(0, 
										  20, 
										  4, 
										  0, 
										  2, 
										  2, 
										  this, 
										  AppController.getString((short)626), 
										  this.font));				
				this.statusInputField = new TextField(0, 20, 4, 0, 2, 2, this, this.font, 3, 25, AppController.getString((short)825), this.smallFont);
				this.addItem(this.statusInputField);
				break;
			case 7:
				this.setMessage(TextUtil.wrapText(this.smallFont, 
                        ListScreen.screenWidth, 
                        AppController.getString((short)825)));
				this.addItem(new TextBlockItem(0, 
										  20, 
										  4, 
										  0, 
										  2, 
										  2, 
										  this, 
										  AppController.getString((short)637), 
										  this.font));				
				this.statusInputField = new TextField(0, 20, 4, 0, 2, 2, this, this.font, 3, 25, AppController.getString((short)825), this.smallFont);				
				this.addItem(this.statusInputField);
				this.statusInputField.setText(this.statusMessage);
				break;				
			case 9:
			case 10:
			case 25:
			    // The jid comes from contextData; onResponse sets it to the selected jid before
			    // entering 9 or 10.
			    currentJid = (String)this.contextData;
			    currentDisplayName = MediaPlayerHelper.getProtocolName(currentJid);
				
				this.setMessage(TextUtil.wrapText(this.smallFont, 
									ListScreen.screenWidth, AppController.formatString((short)823, currentDisplayName)));
				this.addItem(new TextBlockItem(0, 
										  20, 
										  4, 
										  0, 
										  2, 
										  2, 
										  this, 
										  AppController.formatString((short)625, currentDisplayName), 
										  this.font));
				this.usernameField = new TextField(0, 20, 4, 0, 2, 2, this, this.font, 524288, 100, 
						AppController.getString((short)152), this.smallFont);
				this.addItem(this.usernameField);
				this.passwordField = new TextField(0, 20, 4, 0, 2, 2, this, this.font, 65536, 50, AppController.getString((short)143), this.smallFont);
				this.addItem(this.passwordField);
				break;
			case 19:
				{
					this.setMessage(TextUtil.wrapText(this.smallFont, ListScreen.screenWidth, AppController.getString((short)782)));
					
					// Each available service becomes a row in listItems order, the first with
					// layout 1 and the rest with 0. A jid found in the registered list gets text
					// 658 in brackets. Example: with three services where the second is
					// registered, the rows read name1, name2 (658), name3.
					Vector registered = AppController.getRegisteredCommunities();
					this.listItems = MediaPlayerHelper.getAvailableServices();
					int layout = 1;
					
					if(this.listItems != null && this.listItems.size() > 0){
						for(int i = 0; i < this.listItems.size(); ){
							if(i != 0 && layout == 1){
								layout = 0;
							}
							String jid = (String)this.listItems.elementAt(i);
							String label = MediaPlayerHelper.getProtocolName(jid);
							
							// mark communities that are already registered
							if(registered != null && registered.indexOf(jid) != -1){
								label = label + " (" + AppController.getString((short)658) + ")";
							}
							i++;
							this.addItem(new ListEntry(0, 20, layout, 0, 2, 2, this, this.font, MediaPlayerHelper.getProtocolIcon(jid), null, null, label));
						}
						
						// The row picked before the rebuild is focused once and then forgotten.
						if(this.pendingIndex != -1){
							this.focusItem(this.pendingIndex);
							this.pendingIndex = -1;
						}
						break;
					}
					
					// With no services, the hint is turned off and two text blocks are shown
					// instead of rows.
					this.hintVisible = false;
					this.addItem(new TextBlockItem(0, 20, 10, 0, 2, 2, this, AppController.getString((short)372), this.font));
					this.addItem(new TextBlockItem(0, 20, 10, 0, 2, 2, this, AppController.getString((short)777), this.font));
					break;
				}
			case 21:
				{
					String initialNickname = "";
					
					this.setMessage(TextUtil.wrapText(this.smallFont, ListScreen.screenWidth, AppController.getString((short)821)));
					this.addItem(new TextBlockItem(0, 20, 4, 0, 2, 2, this, AppController.getString((short)624), this.font));
					// A String in contextData is the current nickname, which starts the field and
					// is compared against on save.
					if(this.contextData != null && this.contextData instanceof String){
						initialNickname = (String)this.contextData;
					}
							
					this.nicknameInputField = new TextField(0, 20, 4, 0, 2, 2, this, this.font, 1, 60, AppController.getString((short)821), this.smallFont);
					this.nicknameInputField.setText(initialNickname);
					this.addItem(this.nicknameInputField);
					break;
				}
			case 23:
				this.createFormItems(true);
				break;
			case 24:
				// Clearing nickname and the saved status first means createFormItems(false) fills
				// the form only from stored settings and the static country.
				this.nickname = null;
				this.newStatusMessage = null;							
				this.createFormItems(false);
				break;
			case 27:
				{
					// Rows are added with keys "0" to "10" in order. The camera row and the update
					// row are optional, and their keys are skipped with them. Without camera
					// support, for example, the row at index 4 has key "5".
					this.menuKeys = new Vector(10);
					
					this.setMessage(TextUtil.wrapText(this.smallFont, ListScreen.screenWidth, AppController.getString((short)789)));
					
					ListEntry communities = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("settingscommunities"), null, null, AppController.getString((short)782));
					this.menuKeys.addElement("0");
					this.addItem(communities);
					
					ListEntry userAccounts = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("settingsaccount"), null, null, AppController.getString((short)417));
					this.menuKeys.addElement("1");
					this.addItem(userAccounts);
				
					ListEntry fonts = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("settingsdisplayfonts"), null, null, AppController.getString((short)442));
					this.menuKeys.addElement("2");
					this.addItem(fonts);				
	
					ListEntry connection = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("settingsconnection"), null, null, AppController.getString((short)816));
					this.menuKeys.addElement("3");
					this.addItem(connection);
	
					if(this.display.cameraSupported){
						ListEntry cameraSettings = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("settingscamera"), null, null, AppController.getString((short)427));
						this.menuKeys.addElement("4");
						this.addItem(cameraSettings);
					}
	  	
					ListEntry displayPictures = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("displaypictures"), null, null, AppController.getString((short)813));
					this.menuKeys.addElement("5");
					this.addItem(displayPictures);
					
					ListEntry templates = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("settingstemplates"), null, null, AppController.getString((short)490));
					this.menuKeys.addElement("6");
					this.addItem(templates);
					
					ListEntry notification = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("settingsnotifications"), null, null, AppController.getString((short)468));
					this.menuKeys.addElement("7");
					this.addItem(notification);
					
					ListEntry onlineServices = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("nimbuzzonline"), null, null, AppController.getString((short)812));
					this.menuKeys.addElement("8");
					this.addItem(onlineServices);
					
					ListEntry checkforupdate = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("checkforupdate"), null, null, AppController.getString((short)429));
					if (Nimbuzz.isUpdateCheckAvailable()){
						this.menuKeys.addElement("9");					
						this.addItem(checkforupdate);
					}		  	
					
					ListEntry language = new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, MediaPlayerHelper.loadIcon("languages"), null, null, AppController.getString((short)738));
					this.menuKeys.addElement("10");
					this.addItem(language);
					break;
				}
			default: break;			
		}
		
		this.onStateChanged();
	}

	/** Chooses the row of the settings list with this key, as the fire key on it does. */
	public void chooseRow(int key)
	{
		// Finds the row by key rather than by index, so optional rows do not shift its meaning,
		// and an unknown key does nothing. menuKeys is null until state 27 has been laid out.
		int index = this.menuKeys.indexOf(String.valueOf(key));
		if (index != -1) {
			this.focusItem(index);
			this.onFireKey();
		}
	}

	public void onFireKey()
	{
		switch(this.state)
		{
		// In the choice states the fire key acts like the left key.
		case 4:
		case 5:
			this.onLeftSoftKey();
			break;
		case 19:
			// Asks the server about registration with the chosen community. In state 19 the reply
			// either offers removal (47 or 48) or opens the login form.
			if(this.selectedItem != -1){
				this.pendingIndex = this.selectedItem;
				this.selectedJid = (String)this.listItems.elementAt(this.selectedItem);
				
				if(this.selectedJid != null){
					currentJid = this.selectedJid;
					currentDisplayName = MediaPlayerHelper.getProtocolName(this.selectedJid);
					this.display.showDialog(1, null, null, AppController.formatString((short)608, currentDisplayName), this);
					AppController.getConnection().setResponseListener(this);
					AppController.getConnection().sendRegistrationQuery(this.selectedJid + "." + AppController.getServerDomain());
				}
			}
			break;
		case 23:
		case 24:
			{
				// In state 23 the typed nickname and status go into the statics so they survive
				// the rebuild after a country is picked.
				if(this.state == 23){
					this.nickname = this.nicknameField.getText();
					this.newStatusMessage = this.newStatusField.getText();
				}
				
				String selectedLabel = null;
				
				// The four choices act as radio buttons: the picked label goes into the account
				// field and the other choices are unchecked. Only the default choice is explicitly
				// set checked.
				if (this.getSelectedItem() == this.firstChoiceItem) {
					if(this.secondChoiceItem != null){
						this.secondChoiceItem.setChecked(false);
					}
					if(this.thirdChoiceItem != null){
						this.thirdChoiceItem.setChecked(false);
					}
					this.defaultChoiceItem.setChecked(false);
					selectedLabel = this.firstChoiceItem.getLabel();
				} else if (this.getSelectedItem() == this.secondChoiceItem) {
					if(this.firstChoiceItem != null)
						this.firstChoiceItem.setChecked(false);
					if(this.thirdChoiceItem != null)
						this.thirdChoiceItem.setChecked(false);
					this.defaultChoiceItem.setChecked(false);
					selectedLabel = this.secondChoiceItem.getLabel();
				} else if (this.getSelectedItem() == this.thirdChoiceItem) {
					if(this.firstChoiceItem != null)
						this.firstChoiceItem.setChecked(false);
					if(this.secondChoiceItem != null)
						this.secondChoiceItem.setChecked(false);
					this.defaultChoiceItem.setChecked(false);
					selectedLabel = this.thirdChoiceItem.getLabel();
				} else if (this.getSelectedItem() == this.defaultChoiceItem) {
					if(this.firstChoiceItem != null)
						this.firstChoiceItem.setChecked(false);
					if(this.secondChoiceItem != null)
						this.secondChoiceItem.setChecked(false);
					if(this.thirdChoiceItem != null)
						this.thirdChoiceItem.setChecked(false);
					this.defaultChoiceItem.setChecked(true);
					selectedLabel = this.defaultChoiceItem.getLabel();
	
					// request the country list, the list screen is shown on response
					this.returnState = this.state;
					this.state = 4;
					this.display.showDialog(79, null, null, AppController.getString((short)650), this);
	    	        AppController.getConnection().setResponseListener(this);
	    	        AppController.getConnection().requestCountryList("ALL");
				}
				
				if(selectedLabel != null) {
					// Any choice ends choice mode, which enables the text fields again and focuses
					// the first item.
					this.setEditing(false);
					this.accountField.setText(selectedLabel);
				}
				break;
			}
		case 27:
			// Dispatch uses the row's key, not its index, because optional rows may be missing.
			String menuItemKey = this.menuKeys.elementAt(
										this.selectedItem).toString();
	   		int menuKeyInt = Integer.parseInt(menuItemKey);
   		
			switch (menuKeyInt)
			{
				case 0:
					this.returnState = this.state;
					this.state = 19;
					this.updateStateFlags();
					this.reinitialize();
					break;
		   		case 1: //Stored Accounts	
		   			int itemCount = 0;
		   			// The three account rows (5, 8, 7) are handled in onDialogSelected.
		   			MenuWidget[] accountMenuItems = new MenuWidget[3];
		   			
					accountMenuItems[itemCount++] = new MenuWidget(5, AppController.getString((short)825),
															null, true, false);
					accountMenuItems[itemCount++] = new MenuWidget(8, AppController.getString((short)821),
															null, true, false);
					accountMenuItems[itemCount++] = new MenuWidget(7, AppController.getString((short)808),
																	null, true, false);
					
					this.addDialog(MenuWidget.createList(accountMenuItems, 
														 this, 
														 this,
														 AppController.getString((short)0)));
					break;
				case 2: // Message and list fonts						
					this.display.openScreen(8);
					break;
				case 3: // Connection settings
					this.addDialog(MenuWidget.createList(new MenuWidget[]{
							new MenuWidget(43,
									AppController.getString((short)817),
							null, 
							true, 
							false),
							new MenuWidget(44,
							AppController.getString((short)819),
							null, 
							true, 
							false)								    		
	   					}, this, this, AppController.getString((short)816)));
					break;
				case 4: // Camera settings
					this.display.openScreen(10);
					break;
				case 5: // Display pictures
					this.display.openScreen(13);
					break;	
				case 6: // Message templates
					this.display.showTemplateScreen(1, null);
					break;	
				case 7: // Message notifications
					this.addDialog(MenuWidget.createList(new MenuWidget[]{
	    	    		new MenuWidget(50,
											AppController.getString((short)648),
								null, 
								true, 
								false),
						new MenuWidget(51,
								AppController.getString((short)649),
								null, 
								true, 
								false)								    		
	    			}, this, this, AppController.getString((short)824)));
					break;
				case 8: // online services					
					this.display.openScreen(6);
					break;
				case 9: // Check for update					
					// The listener is set before the notice and the request, so the reply, or its
					// error dialog, reaches this screen.
					AppController.getConnection().setResponseListener(this);

					this.display.showNotification(1, null, AppController.getString((short)343), this);
			        AppController.getConnection().checkForUpdate();
					break;
				case 10: // Change language
					// Without loaded accounts the language choice shows error 16 instead of the
					// selection screen.
					if(MediaPlayerHelper.accounts==null){
						this.display.showError((short)16);
					}
					else {
						this.display.showSelectionScreen(2);
					}						
					break;
				default:
					break;
			}
			break;
		default:
			break;
		}
	}

	public void onLeftSoftKey()
	{
		switch(this.state){
		case 2:
			// From the status view (2) the left key opens the account form (24).
			this.state = 24;
			this.updateStateFlags();
			this.reinitialize();
			break;
		case 4:
			// A country of the short list asks the service for the countries of that name, the
			// last entry (other) for all of them; the answer shows them in state 5. While a form's
			// country request is pending (state 4 over form 23 or 24) there is no list.
			int choice = this.stringChoiceList != null ? this.stringChoiceList.getSelectedIndex() : -1;
			// Example with seven entries: index 6 requests "ALL", and index 2 requests the third
			// entry's text.
			if(choice != -1) {
				this.display.showDialog(79, null, null, AppController.getString((short)650), this);
				AppController.getConnection().setResponseListener(this);
				AppController.getConnection().requestCountryList(
						choice == this.countryEntries.length - 1 ? "ALL" : this.countryEntries[choice]);
			}
			break;
		case 5:
		    // The picked index selects the same position in countryCodes and countryNames. Both
		    // values are stored in settings, and then the form in returnState is rebuilt.
		    int selectedIndex = this.countryChoiceList.getSelectedIndex();
		    if(selectedIndex != -1) {
	    		countryCode = (String)countryCodes.elementAt(selectedIndex);
	    		countryName = (String)countryNames.elementAt(selectedIndex);
	    		// save the country
	    		AppController.getSettings().accountCode = countryCode;
	    		AppController.getSettings().countryName = countryName;
		    	    
	    		this.state = this.returnState;
	    		
	    		if(this.accountField != null){
		    		String text = AppController.getString((short)61) + " (" + 
		    		  		countryNames.elementAt(
		    		  				selectedIndex) + ")";
		    		
		    		this.accountField.setText(text);
	    		}	      
	    		
	    		this.updateStateFlags();
	    		this.reinitialize();
		    }
			break;
		case 9:
		case 10:
		case 25:
			// Cleared before each attempt, so only a roster add after this attempt counts.
			this.communityAdded = false;
			
			// An empty username or password focuses that field and passes its label as the
			// exception message into notice 141, and nothing is sent.
			try {
				if (this.usernameField.getText().length() == 0){ 
					// not set
			    	this.focusItemOf(this.usernameField);
					throw new Exception(AppController.getString((short)152)); 
				} else if(this.passwordField.getText().length() == 0){ 
					// not set
					this.focusItemOf(this.passwordField);
					throw new Exception(AppController.getString((short)143)); 
				}
			}
	        catch (Exception e)
	        {
	        	String errText = e.getMessage();
	        	
	        	this.display.showNotification(3, null, AppController.formatString((short)141, errText), this);
	        	return;
	        }
	        
			this.display.showDialog(79, null, null, AppController.formatString((short)660, currentDisplayName), this);
			AppController.getConnection().setResponseListener(this);
	        AppController.getConnection().sendRegistration(currentJid + "." + AppController.getServerDomain(), this.usernameField.getText(), this.passwordField.getText());
			break;
		case 21:
			// If the nickname is unchanged (equal to contextData), the main list returns without a
			// request. A non-blank invalid nickname is refused. Anything else, blank included, is
			// sent.
			this.nickname = this.nicknameInputField.getText().trim();	        
			if(this.nickname == null){
				this.nickname = "";
			}
	        if(this.nickname.trim().equals(this.contextData)){
	    		this.display.showSettingsScreen(27);
	        }
	        else if (!this.nickname.trim().equals("") && ! TextUtil.isValidNickname(this.nickname)) {
	        	this.focusItemOf(this.nicknameInputField);
	        	this.display.showNotification(3, null, AppController.getString((short)130), this);
	        }
	        else
	        {
	        	this.display.showDialog(1, null, null, AppController.getString((short)412), this);
				AppController.getConnection().setResponseListener(this);
	        	AppController.getConnection().sendNickname(this.nickname);
	        }
			break;
		case 23:
			// All three fields blank means skipping setup. It goes through onRightSoftKey unless
			// the locale still needs confirmation, in which case notice 74 shows text 626.
			if ((this.newStatusField != null && this.newStatusField.getText().trim().equals("")) &&
				(this.accountField != null && this.accountField.getText().trim().equals("")) &&
				(this.nicknameField != null && this.nicknameField.getText().trim().equals(""))){
					String langCode = MediaPlayerHelper.getLocale();
					
					if(!langCode.equals("de") && !langCode.equals("es") && !langCode.equals("it") && !langCode.equals("id") 
					   && !langCode.equals("in")|| languageConfirmed){
						this.onRightSoftKey();						
					} else {
						this.display.showNotification(74, null, AppController.getString((short)626), this);
					}
			} else if((this.newStatusField != null && ! this.newStatusField.getText().equals("")) &&
			    	   (this.accountField != null && ! this.accountField.getText().equals(""))){
				// With both status and account set, the status is sent. A typed nickname must pass
				// validateNickname first; if it fails, nothing is sent.
				if((this.nicknameField != null && this.nicknameField.getText().trim().equals(""))||
					this.nicknameField == null){
					saveStatusMessage();
				} 
				else if((this.nicknameField != null && !this.nicknameField.getText().trim().equals("")) &&
					    	(validateNickname())){
					saveStatusMessage();
				}
			} else if((this.newStatusField != null && this.newStatusField.getText().equals("")) &&
			    	   (this.accountField != null && ! this.accountField.getText().equals(""))){
				// Only the status empty gives notice 74 with text 626, and only the account empty
				// gives text 668.
				this.display.showNotification(74, null, AppController.getString((short)626), this);
			} else if((this.newStatusField != null && ! this.newStatusField.getText().equals("")) &&
				    (this.accountField != null && this.accountField.getText().equals(""))){
				this.display.showNotification(74, null, AppController.getString((short)668), this);							   					
			} else if((this.newStatusField != null && this.newStatusField.getText().equals("")) &&
				   	   (this.accountField != null && this.accountField.getText().equals(""))){
				// Only a valid nickname is sent; validateNickname reports an invalid one.
				if(validateNickname()){
	        		this.display.showDialog(1, null, null, AppController.getString((short)412), this);
					AppController.getConnection().setResponseListener(this);
		        	AppController.getConnection().sendNickname(this.nicknameField.getText().trim());		        		
				}
			}
			break;
		case 24:
			// Status without account is refused. Account without status sends an empty set request
			// when a status is stored, and otherwise shows text 626. Both empty sends the empty
			// set request.
			if(this.newStatusField != null && this.accountField != null){
				String status = this.newStatusField.getText().trim();
				String account = this.accountField.getText().trim();
				
				if(!status.equals("") && account.equals("")){
					this.display.showNotification(74, null, AppController.getString((short)668), this);
					return;
				}
				
				if(status.equals("") && !account.equals("")){
					String currentStatus = AppController.getSettings().statusText;
					
					if(currentStatus != null && !currentStatus.equals("")){
						this.display.showDialog(1, null, null, AppController.getString((short)663), this);
						AppController.getConnection().setResponseListener(this);
						AppController.getConnection().requestAccountSettings("set", "", null, "");
						return;
					}
					this.display.showNotification(74, null, AppController.getString((short)626), this);
					return;
				}
				
				if(status.equals("") && account.equals("")){
					this.display.showDialog(1, null, null, AppController.getString((short)663), this);
					AppController.getConnection().setResponseListener(this);
					AppController.getConnection().requestAccountSettings("set", "", null, "");
					return;
				}
				
				// countryCode takes the account type, so a fixed choice stores its paired value
				// and a country keeps its code.
				countryCode = getAccountType();
				countryName = account;
				saveStatusMessage();
			}
			break;
		default:
			break;
		}
	}
	
	public void onResponse(IqPacket iq, int instruction)
	{
		// Instruction 4 takes the error path below, which reads error codes. Any other value is
		// routed by the kind of reply, and each branch acts only in the states that expect it.
		if(instruction != 4) {
			if(AppState.isAccountSetResponse(iq))
			{
				switch(this.state){
					case 23:
						{
							// In state 23 the status is turned on; then a typed valid nickname is
							// sent, and its update reply completes setup. Otherwise setup
							// completes here.
							AppController.getSettings().statusEnabled = true;
					        if((this.nicknameField != null && ! this.nicknameField.getText().equals("")) &&
					           validateNickname()){
					        	
					        	this.display.showDialog(1, null, null, AppController.getString((short)412), this);
								AppController.getConnection().setResponseListener(this);
					        	AppController.getConnection().sendNickname(this.nicknameField.getText().trim());
								return;
					        }
							
							this.display.completeSetup();
							return;
						}
					case 24:
						{
							AppController.getSettings().statusEnabled = true;
								
							// Presence is resent with the controller's current flags, status and
							// capabilities before dialog 45 appears.
							AppController controller = AppController.getInstance();							
							// Presence is sent after the account is set, and dialog 45 follows. In
							// state 24, onDialogAccepted turns type 45 into the main menu (27).
							AppController.getConnection().sendPresence(2,
							                   null,
							                   "10",
							                   controller.presenceFlags,
							                   controller.getPresenceStatus(),
							                   controller.getPresenceCapabilities());
							this.display.closePopup();
							this.display.showDialog(45, null, null, AppController.getString((short)655), this);
							return;
						}
					default:
						break;
				}
	
			}
			else if(AppState.isQueryResponse(iq))
			{
				switch (this.state)
				{
					case 4:
						// New vectors each time, so a new reply replaces the old list; the
						// countries then show as state 5.
						countryNames = new Vector(50);
						countryCodes = new Vector(50);
						AppState.parseCountries(iq, countryNames, countryCodes);
						this.state = 5;
						this.updateStateFlags();
						this.reinitialize();
						this.display.closePopup();
						return;
					case 23:
						{
							String langCode = MediaPlayerHelper.getLocale();
							// A query reply in state 23 counts as language confirmation for the
							// listed locales, which gives the right key its label.
							if(langCode.equals("de") || langCode.equals("es") ||
							   langCode.equals("it") || langCode.equals("id") ||
							   langCode.equals("in")){
								this.languageConfirmed = true;
								this.onStateChanged();
							}
							
							// A default status from the reply is saved with the chosen country
							// through saveAccountSettings. If there is none, notice 74 with text
							// 635 is shown.
							statusMessage = AppState.getDefaultStatus(iq);
							if(statusMessage != null && statusMessage.length() > 0){
								saveAccountSettings();
								return;
							}
							this.display.showNotification(74, null, AppController.getString((short)635), this);
							return;
						}
					case 24:
						statusMessage = AppState.getDefaultStatus(iq);
						if(statusMessage != null && statusMessage.length() > 0){
							saveAccountSettings();
							return;
						}
						this.display.showNotification(3, null, AppController.getString((short)635), this);
						return;
					default:
						break;
				}
			}
			else if(AppState.isRegistrationResponse(iq))
			{
				switch (this.state)
				{
					case 9:
					case 10:
						// In 9 and 10 a reply of type code 4 shows notice 661. Other types do
						// nothing here, since onRosterItemAdded reports the added community.
						if(iq.getTypeCode() == 4){
							String text = AppController.getString((short)661);
							this.display.showNotification(3, null, text, this);
							return;
						}
						break;
					case 11:
					case 12:
						{
							String text;
							// Type 3 marks the removal as successful. The community is dropped
							// from the registered list, and onDialogAccepted then opens the list.
							if(iq.getTypeCode() == 3){
								this.communityRemoved = true;
								AppController.getRegisteredCommunities().removeElement(currentJid);
								text = AppController.formatString((short)639, currentDisplayName);
							} else {
								text = AppController.getString((short)640);
							}
							this.display.showNotification(3, null, text, this);
							return;
						}
					case 19:
						// Already registered: the username is shown and removal is offered as
						// dialog 48 during setup or 47 otherwise. Accepting it runs the unregister
						// in onDialogAccepted.
						if(AppState.isRegistered(iq)){
							currentDisplayName = MediaPlayerHelper.getProtocolName(this.selectedJid);
							String username = AppState.getFieldValue(iq, "username");
							
							if(username != null){
								StringBuffer buffer = new StringBuffer(300);
								buffer.append(AppController.formatString((short)591, currentDisplayName) + "\n\n");
								buffer.append(username + "\n\n");
								buffer.append(AppController.getString((short)678));
								
								if(this.isNewAccount){
									this.display.showDialog(48, null, null, buffer.toString(), this);
									return;
								}
								this.display.showDialog(47, null, null, buffer.toString(), this);
								return;
							}
							// Nothing to show, so only the wait dialog is closed.
							this.display.closePopup();
							break;
						}
						
						// not registered yet, show the login form
						this.display.closePopup();
						// Not registered: the login form opens as 10 during setup or 9 otherwise.
						// The jid goes through contextData, which layoutItems reads.
						this.returnState = this.state;
						this.contextData = this.selectedJid;
						if(this.isNewAccount){
							this.state = 10;
						} else {
							this.state = 9;
						}
						this.updateStateFlags();
						this.reinitialize();
						return;
					default:
						break;
				}
			}
			else if(AppState.isAccountGetResponse(iq))
			{
				switch (this.state)
				{
					case 2:
					case 13:
						{
							// A non-empty status needs nothing more. Otherwise notice 657 is
							// shown, the buzz capability token is removed from the user agent,
							// presence is resent with flags 0, and the allowbuzz preference is set
							// to False.
							String status = AppState.getStatusValue(iq);
							if(status != null && status.length() != 0) {
								break;
							}
							
							this.display.showNotification(3, null, AppController.getString((short)657), this);
							AppState.userAgent = 
								TextUtil.removeToken(" ", (String)AppState.userAgent, ByteCounter.buzzCapability);
				        	
							AppController controller = AppController.getInstance();
	        	
							AppController.getConnection().sendPresence(2,
							                   		  null,
											          "10",
											          0,
											          controller.getPresenceStatus(),
											          controller.getPresenceCapabilities());
			        
							AppController.getConnection().setPreference("allowbuzz", "False");
							break;
						}
					case 23:
						{
							String status = AppState.getStatusValue(iq);
							if(status != null && status.length() > 0){
								this.display.showDialog(3, null, null, AppController.getString((short)655), this);
								return;
							}
							
							this.display.showNotification(3, null, AppController.getString((short)657), this);
							this.display.showNotification(74, null, AppController.getString((short)656), this);						
	                    	return;
						}
					case 24:
						{
							String status = AppState.getStatusValue(iq);
							// A non-empty status saves the static code and name into the stored
							// state, and dialog 78 leads to the main list. An empty status resets
							// the account settings and shows notice 78.
							if(status != null && status.length() != 0){
								if(status.length() > 0){
									AppState stored = AppController.getStoredSettings();
									stored.accountCode = countryCode;
									stored.countryName = countryName;
									AppController.saveState(stored);
									this.display.showDialog(78, null, null, AppController.getString((short)655), this);
									return;
								}
								this.display.showNotification(3, null, AppController.getString((short)656), this);
								return;
							}
							AppController.resetAccountSettings();
							this.display.showNotification(78, null, AppController.getString((short)584), this);
							return;
						}
					case 27:
						{
							// The reply's status decides statusEnabled and the status text. The
							// account element supplies the code (attribute cc) and the name, and
							// then form 24 opens with these statics ready.
							String status = AppState.getStatusValue(iq);
							AppState settings = AppController.getSettings();
							settings.statusEnabled = status != null && status.length() > 0;
							AppController.getSettings().statusText = status;
							
							XmlElement account = AppState.getAccountElement(iq);
							if(account != null){
								countryCode = account.getAttribute("cc");
								countryName = account.getText();
								if(this.accountField != null){
									this.accountField.setText(countryName);
								}
							}
							this.display.showSettingsScreen(24);
							return;
						}
					default:
						break;
				}
				
			}
			else if (AppState.isNicknameQuery(iq))
			{
				String text = AppState.getNickname(iq);
				
				// A reply without a nickname opens the nickname screen with an empty field.
				if (text == null)
				{
					text = "";
				}
				
				this.display.showTextScreen(21, text);
				this.display.closePopup();
				return;
			}
			else if(AppState.isNicknameUpdated(iq))
			{
				switch (this.state)
				{
					case 21:
						this.display.showNotification(78, null, 
										AppController.getString((short)354), this);
						return;
					case 23:
						this.display.completeSetup();
						return;
					default:
						break;
				}
			}
			else if(AppState.isUpdateCheckResponse(iq))
			{
				// No update info in the reply shows dialog 78 with text 494. Otherwise the info
				// and its details go to the error report.
				String errorToShowInText = AppState.getUpdateInfo(iq);
				
				if (errorToShowInText == null)
				{
					this.display.showDialog(78, null, null,
								    AppController.getString((short)494), this);
					return;
				}
				
				String errorToLog = AppState.getUpdateDetails(iq);
				
				this.display.showErrorReport(errorToShowInText, errorToLog);
				return;
			}
			
			return;
		}

		String specialError = null;
		
		// An account without a vCard has no nickname yet (item-not-found): the form opens empty.
		if (AppState.isNicknameQuery(iq) && AppState.getErrorCode(iq) == 404) {
			this.display.showTextScreen(21, "");
			this.display.closePopup();
			return;
		}
		
		// A failed country request returns to the form it was asked from (state 4 is set only
		// while the request is pending, the form is still shown).
		if (this.state == 4 && (this.returnState == 23 || this.returnState == 24)) {
			this.state = this.returnState;
			this.updateStateFlags();
		}
		
		// Error 406 maps to text 523. Other codes use the reply's own error text, except for a
		// failed update check, which shows dialog 3 and, unless the code is 406, falls back to
		// text 296.
		switch (AppState.getErrorCode(iq))
		{
			case 406:  
				specialError = AppController.getString((short)523);
				break;
			default:
				break;
		}
		
		if(AppState.isUpdateCheckResponse(iq)){
			this.display.showDialog(3, null, null,
							AppController.getString((short)494), this);
		} else if(specialError == null){
			specialError = AppState.getErrorText(iq);
		}

		// In state 23 notices use type 74. onDialogClosed only closes the popup for that type, so
		// the form stays open.
		int notifyType = 3;
		
		if(this.state == 23){
			notifyType = 74;
		}
		
		if (specialError != null)		
		{
			// Show user readable content
			this.display.showNotification(notifyType, null, specialError, this);
		}
		else // No specific info available
		{
			this.display.showNotification(notifyType, null, 
							AppController.getString((short)296), this);
		}	
	}	
}

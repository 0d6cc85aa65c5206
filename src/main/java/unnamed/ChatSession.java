/*
 * Chat screen that keeps the open chats in one shared history view, sends typed text, templates
 * and emoticons to the selected chat, and runs room administration. Menu choices reach
 * onDialogSelected as command ids. Room list requests register this screen as a listener, and
 * their answers in onResponse fill nicknames and switch state. Every state change calls
 * reinitialize, whose layout pass ends in onStateChanged to rebuild the soft-key menu.
 * contactModel and emoticonCodes are static, so all instances share one chat list and one emoticon
 * list. In state 1 the scroll metrics come from the history view and its scroller; state 2 reads
 * them from the nickname list, and other states fall back to ListScreen.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen with three states: 1 lists chat entries, 2 lists room member nicknames, 3 lists the
 * nicknames returned for a kick, ban, member or owner request. Changing state always goes through
 * reinitialize, which rebuilds the items in layoutItems.
 */
public class ChatSession extends ListScreen implements CommandListener, RosterItemHandler, ResponseListener, StringListener, Scroller {
	/**
	 * Starts at 1. It becomes 2 or 3 only after a list answer arrives, and goes back to 1 through
	 * the right soft key, confirmSelection or runMemberAction.
	 */
	private int state = 1;
	
	/**
	 * Static, so every instance shows the same chats. It is created lazily by model() or
	 * layoutItems, and many methods dereference it without a null check, so they depend on one of
	 * those having run first.
	 */
	private static ChatHistoryView contactModel;
	
	//group nick names
	private String[] nicknames;
	/**
	 * Static and replaced by each constructor call; emoticon menu slots are turned into indexes
	 * into it by cases 20 and 21.
	 */
	private static Vector emoticonCodes;
	/**
	 * Taken from the selected room when a list or subscribe request is sent, and read later to
	 * build occupant addresses and the list title.
	 */
	private String roomJid;
	
	/**
	 * Written only by toggleFavorite for RosterItems; onRightSoftKey reads it to decide whether
	 * the main screen selects the chat.
	 */
	private boolean isFavorite = false; 
	
	/**
	 * Recreated on every layout in states 2 and 3; its selected index points into nicknames.
	 */
	private SelectionList inputForm;
	
	//last menu command
	private int lastCommand;

	/**
	 * Registers this screen with AppController and reloads the shared emoticon codes, which
	 * replaces any list an earlier instance loaded.
	 */
	public ChatSession() {
		super();
		AppController.register(this);
		hintVisible = true; //show hint at start
		emoticonCodes = AppController.loadGroupNames(false);
	}
	
	/**
	 * A closed or declined dialog only repaints; an accepted one clears the menu.
	 */
	public void onDialogClosed(int id) {
		display.refreshScreen();
	}
	
	public void onDialogDeclined(int id) {
		display.refreshScreen();
	}
	
	public void onDialogAccepted(int id) {
		display.clearMenu();
	}
	
	//IQ responses
	public void onResponse(IqPacket response, int code) {
		// Handles the answers to the room list and subscribe requests sent from onDialogSelected.
		// Code 4 is the error path and code 3 the result path; any other code only closes the wait
		// dialog.
		String error = null;
		// The answer ends the wait dialog of the request.
		display.closeDialog();
		switch (code) {
		case 4: {
			//get error response from packet
			error = AppState.getErrorText(response);
			// A packet without readable error text still gets an alert, using the generic message.
			if (error==null) {
				error = AppController.getString((short) 296); //generic
			}			
			display.showAlert(error, true, false);
			return;
		}
		case 3: {
			// A member list switches to state 2 only when parsing yields an array. The screen is
			// refreshed either way, so a failed parse leaves the chat list showing.
			if (AppState.isMemberList(response)) {
				nicknames = AppState.parseMemberList(response);
				if (nicknames != null) {
					state = 2;
					hintVisible = true;
					reinitialize();
				}
				display.refreshScreen();
				return;
			} else if (AppState.isOwnerList(response)) {
				nicknames = AppState.parseOwnerList(response);
				showMessageOrPrompt(AppController.getString((short) 190));
				return;
			} else if (AppState.isAdminList(response)) {
				nicknames = AppState.parseAdminList(response);				
				showMessageOrPrompt(AppController.getString((short) 192));
				return;
			} else if (AppState.isModeratorList(response)) {
				nicknames = AppState.parseModeratorList(response);
				showMessageOrPrompt(AppController.getString((short) 195));
			} else if (AppState.isBanList(response)) {
				nicknames = AppState.parseBanList(response);
				showMessageOrPrompt(AppController.getString((short) 196));	
				return;
			}
		}
		}
	}
	
	
	/**
	 * Turns a parsed nickname list into state 3. When nicknames is null it shows text as an alert
	 * and leaves the state as it is.
	 */
	private void showMessageOrPrompt(String text) {
		if (nicknames != null) {
			state = 3;
			hintVisible = true;
			reinitialize();
			display.refreshScreen();
		} else {
			display.showAlert(text, false, false);				
		}
	}

	// do what the menu tells
	public void onDialogSelected(MenuWidget menu) {
		int command = -1;
		String jid = null;
		RosterItem roster = null;
		
		//get the command from the menu details
		command = menu.anchorIndex;
		// Saved before dispatch because onStateChanged picks the state 2 and 3 left label from it,
		// and confirmSelection picks the room action from it, after the request's answer has
		// arrived.
		lastCommand = command;
		
		switch (command) {		
		case 1:
		case 8: {
			// For a roster contact, roster action 12 is sent before templates or emoticons open,
			// the same step showItemMenu takes before its text box.
			if (contactModel.getSelectedItem() instanceof RosterItem) {
				AppController.getRosterManager().sendRosterAction((RosterItem)contactModel.getSelectedItem(), null, 12, false);
			}
			if (command == 1) {
				// Templates in send mode (2) for this chat.
				display.showTemplateScreen(2, this);
				return;
			} else {
				// Slot 0 holds the "more" entry (command 22), and slots 1 to 12 hold emoticon
				// entries 0 to 11.
				MenuWidget[] entries = new MenuWidget[13];
				entries[0] = new MenuWidget(22, AppController.getString((short) 56), null, true, true);
				int offset = 1;
				int count;
				String[] emoticon;
				for (count = 0; count<12;count++) {
					emoticon = AppController.getProtocolEntry(count);
					if(emoticon!=null) {
						entries[offset] = new MenuWidget(20, emoticon[0], MediaPlayerHelper.loadIcon(emoticon[1]), true, false);
					} else {
						entries[offset] = new MenuWidget(false);
					}
					// Advances even when an entry is null, so slot n always holds emoticon entry
					// n-1 and case 20 can map back with index-1. A missing entry gets a divider,
					// since the menu needs every slot filled.
					offset++;
				}
				pushLabeledMenu(entries, menu, AppController.getString((short) 736));
			}

			return;
		}
		case 2: {
			leaveRoom(false);
			return;
		}
		case 3: {	
			// Every contact gets the close notice, rooms and multi-chats are left, and the list is
			// emptied.
			closeAll();
			display.returnToPrevious(true);
			return;
		}
		// Builds invite candidates for a group from the filtered roster.
		case 4: {
			Object contact = contactModel.getSelectedItem();
			if (contact instanceof ContactGroup) {
				ContactGroup group = (ContactGroup)contact;
				Vector names = group.getMembers(); //get list of member
				Vector items = TextUtil.filterItems(AppController.listRosterItems(false),true,null,true);
				int size = items.size();
				if (size>0) {
				// Walks from the end, so removing an element never shifts one that is still to be
				// checked.
				int itemInd = size-1;
				RosterItem entry;
				while (itemInd>=0) {
					entry = (RosterItem)items.elementAt(itemInd);
					//drop other networks, existing members and the owner
					if (!entry.domain.equals("nimbuzz") || (names!=null && names.indexOf(entry)!=-1)
						|| entry.jid.equals(group.ownerJid)) {
						items.removeElement(entry);	
					}
					itemInd--;
				}
				
				size = items.size();
				// If every candidate was filtered out, the switch breaks and nothing is shown.
				if (size>0) {
					RosterItem[] details = new RosterItem[size];
					items.copyInto(details);
					display.showRoster(11, null, details);
					return;
				}
				}
			}
			break;
			
		}
		// For a group, its children go to roster view 10, or null when there are none. For a room,
		// the screen subscribes to its roster entry behind a wait dialog.
		case 5: {
			Object contact = contactModel.getSelectedItem();
			if (contact instanceof ContactGroup) {
				RosterItem[] contacts = null;
				Vector subscribers = ((ContactGroup)contact).getChildren();
				int size;
				if (subscribers!=null && ((size = subscribers.size())>0)) {
					contacts = new RosterItem[size];
					subscribers.copyInto(contacts);
				} 
				display.showRoster(10, null, contacts);
				return;
			}
			if (contact instanceof Contact2) {
				roomJid = ((Contact2)contact).jid;
				display.showDialog(1,null,null, AppController.getString((short) 198), this);
				//Wait
				AppController.getRosterManager().addListener(this);
				AppController.getRosterManager().sendSubscribe(roomJid);
				return;
			}
			break;
		}
		// Only a RosterItem selection opens the view; for a group or room the switch breaks and
		// nothing happens.
		case 9: {
			Object item = getSelectedChat();
			if (item instanceof RosterItem) {
				roster = (RosterItem)item;
			} //may be a group
			if (roster!=null) {
				display.showItems(new RosterItem[] {roster});
				display.setCommandListener(this);
				display.closeMenu();
				return;
			}
			break;
		}
		// Opens roster dialog 32 for the selected contact; like case 9, it does nothing unless a
		// RosterItem is selected.
		case 10: {
			Object item = getSelectedChat();
			if (item instanceof RosterItem) {
				roster = (RosterItem)item;
			} //may be a group
			if (roster!=null) {
				display.setCommandListener(this);
				display.showRosterDialog(32, null, false, new RosterItem[] {roster}, null, 0L);
				return;
			}
			break;
		}
		case 11:
		case 14: {
			// Cases 11 and 14 come from the state 2 nickname menu. The occupant is resolved to an
			// address, looked up in the roster, and the result is passed on to runMemberAction.
			int index = inputForm.getSelectedIndex();
			boolean found = false;
			if (index!=-1) {
				// The occupant's real jid when the room reveals it; else, for example, nickname "Bob"
				// on domain d gives "bob@d". The lookup below matches this against the whole roster,
				// one item at a time.
				jid = AppController.getRosterManager().getOccupantJid(roomJid+"/"+nicknames[index]);
				if (jid==null) jid = nicknames[index].toLowerCase()+"@"+AppController.getDomain();
				// Takes the first roster item whose jid matches. found stays false and match stays
				// null when none does.
				RosterItem[] rosterItems = AppController.getRosterItems();
				RosterItem match = null;
				for (int i=0; i<rosterItems.length;i++) {
					if (rosterItems[i].matchesJid(jid)) {
						found = true;
						match = rosterItems[i];
						break;
					}
				} 

				runMemberAction(command, found, match, jid);
				return;
			}
			break;
		}
		case 12: {
			int index = inputForm.getSelectedIndex();
			if (index!=-1) {
				// The room id is the room's full address; a bare room name gets the MUC domain.
				String room = roomJid.indexOf('@')!=-1 ? roomJid : roomJid+"@"+Nimbuzz.getSetting("muc.domain");
				jid = room+"/"+nicknames[index];
				runMemberAction(command, false, null, jid);
				return;
			}
			break;
		}
		case 22: {
				int offset = 1;
				String[] emoticon;
				MenuWidget[] entries = new MenuWidget[11];
				// Second page: emoticon entries 12 to 22 go into slots 0 to 10. Missing entries get a
				// divider and still advance offset, so slot k always holds entry k+12.
				for (int i=12; i<23;i++) {
					emoticon = AppController.getProtocolEntry(i);
					if(emoticon!=null) {
						entries[offset-1] = new MenuWidget(21, emoticon[0], MediaPlayerHelper.loadIcon(emoticon[1]), true, false);
					} else {
						entries[offset-1] = new MenuWidget(false);
					}
					offset++;
				}
				pushLabeledMenu(entries, menu, AppController.getString((short) 736));
			return;
		}
		case 20: {
			//first entry is the "more" item
			int codeIndex = menu.index-1;
			sendInput((String) emoticonCodes.elementAt(codeIndex));
			return;
		}
		case 21: {
				// Reverses the second page mapping. Example: slot 3 sends emoticonCodes element 15.
				int codeIndex = menu.index+12;
				sendInput((String) emoticonCodes.elementAt(codeIndex));
				return;
			}
		case 15: 
		case 16:
		case 17:
		case 18: {
			// The cast assumes the selected chat is a room, which is the only selection whose menu
			// offers these commands. The answer arrives in onResponse.
			roomJid = ((Contact2)contactModel.getSelectedItem()).jid;
			display.showDialog(1,null,null, AppController.getString((short) 199), this);
			//Wait
			AppController.getRosterManager().addListener(this);
			switch(command) {
				case 15: {
					AppController.getRosterManager().sendKickRequest(roomJid);
				return;
				}
				case 16: {
					AppController.getRosterManager().sendBanRequest(roomJid);
				return;
				}
				case 17: {					
					AppController.getRosterManager().sendMemberRequest(roomJid);
				return;
				}
				case 18: {
					AppController.getRosterManager().sendOwnerRequest(roomJid);
				return;
				}
				default:
				return;
			}
		}
		case 19: {
			//get the occupant
			int optionCount = 3;
			int offset = 0;
			if (isOwner()) optionCount++;
			MenuWidget[] options = new MenuWidget[optionCount];
			options[offset++] = new MenuWidget(15, AppController.getString((short) 184), null, isModerator(), false);
			options[offset++] = new MenuWidget(16, AppController.getString((short) 167), null, isAdminOrOwner(), false);
			options[offset++] = new MenuWidget(17, AppController.getString((short) 209), null, isAdminOrOwner(), false);			
			if (isOwner())options[offset++] = new MenuWidget(18, AppController.getString((short) 180), null, true, false);
			pushMenu(options, menu);
			return;
		}
		}
	}
	
	/**
	 * Does what the state 2 nickname menu asked, given the occupant's address and whether the
	 * roster already knows it.
	 */
	private void runMemberAction(int command, boolean found, RosterItem roster, String jid) {
		switch (command) {
		case 11: {
				String nickname;
				// An occupant missing from the roster gets room request 5, sent with the own
				// account jid and name, and the screen goes back to the chat list. A known one
				// gets confirm dialog 3 with its name.
				if (!found) {
					AppController.getRosterManager().sendRoomRequest(5, jid, null, 0, AppController.getSession().getAccountJid(), AppController.getSession().getAccountName());
					//move back to previous list
					state = 1;
					hintVisible = true;
					reinitialize();
					return;
				} else {
					nickname = roster.getName();
					display.showConfirmDialog(3, null, AppController.getString((short) 242, nickname), this);
				}
				return;
			}
			//add contact to room
		case 12: {
				//do we have this in our roster
				RosterItem entry = AppController.findRosterItem(jid);
				if (entry==null) {
					// Create a roster entry first, so toggleFavorite always has an item to select and
					// the occupant's replies find it.
					entry = new RosterItem(jid, null, null,null, 0, null, false);
					AppController.addRosterItem(entry);
				}  
				// The favorite is toggled before recalcContentHeight and reinitialize, so the
				// rebuilt chat list shows the new selection.
				toggleFavorite(entry);
				state = 1;
				contactModel.recalcContentHeight();
				//move back to previous list
				hintVisible = true;
				reinitialize();

				return;
			}
		case 14: {
			RosterItem item1 = roster;
			// An occupant missing from the roster gets a temporary RosterItem only to carry its
			// jid into prompt 4; it is not added to the roster.
			if (!found) {
				item1 = new RosterItem(jid, null, null, null, 0,null);
			}
			display.setCommandListener(this);
			display.showPrompt(item1.jid, 4);
			return;
		  }
		}
	}
	
	/**
	 * Rebuilds the soft-key menu and labels for the current state and selection.
	 */
	public void onStateChanged() {
		switch (state) {
		case (1): {
			Object group = contactModel.getSelectedItem();
			
			// The first branch covers no selection, rooms, and RosterItems of type 5 that are not
			// pending. It gives rooms their own menu and everything else the two-entry default
			// menu. Groups and the remaining RosterItems fall through to the menus below.
			if (group==null || (!(group instanceof ContactGroup) && 
					!(group instanceof RosterItem && 
							(((RosterItem)group).getType()!=5 || 
							((RosterItem)group).isPending())))) {
			if (group!=null && group instanceof Contact2)  {
				// Five slots: three actions, a divider and leave. Moderators, admins and owners
				// get two more, a divider and the occupant entry, command 19.
				int size = 5;
				int offset = 0;
				if (isModerator() || isAdminOrOwner()) size = size+2;
				MenuWidget[] items = new MenuWidget[size];
				items[offset++] = new MenuWidget(8, AppController.getString((short) 75), null, true, true);
				items[offset++] = new MenuWidget(1, AppController.getString((short) 77));
				items[offset++] = new MenuWidget(5, AppController.getString((short) 79));
				
				if (isModerator() || isAdminOrOwner()) {
					items[offset++] = new MenuWidget(false);
					items[offset++] = new MenuWidget(19, AppController.getString((short) 54), null, true, true);
				}				
				items[offset++] = new MenuWidget(false);
				items[offset++] = new MenuWidget(2, AppController.getString((short) 51));
				setMenuItems(items);
				setRightLabel(AppController.getString((short) 6));
			} else {
				//default left menu 
				setMenuItems(new MenuWidget[] {
						new MenuWidget(2, AppController.getString((short) 21)),
						new MenuWidget(3, AppController.getString((short) 7))
				});
				setRightLabel(null);
			}

			return;
			}
			MenuWidget[] items;
			if (group instanceof RosterItem) {
				boolean okDelete = false;
				boolean profileReady = true;
				// The count starts at 1 for leave, adds 2 for the profile entries, 1 when online
				// and 1 more when the moderate option is shown. Past 2 a divider slot is added,
				// which always happens here. Example: online with showModerate gives 1+2+1+1 = 5,
				// plus the divider makes 6.
				int size = 1;
				int offset;
				boolean online = false;
				boolean addSep = false;
				boolean showOnline;
				
				if (profileReady) size = size+2;
				
				online = ((RosterItem)group).isOnline();
				showOnline = display.showModerate;
				
				if (showOnline && online) size++; //add moderator menu item
				if (online)size++;
				if (size>2) {
					addSep = true;
					size++;
				}
				items = new MenuWidget[size];
				offset = 0;
				if (profileReady) {
					items[offset++] = new MenuWidget(8, AppController.getString((short) 75), null, true, true);
					items[offset++] = new MenuWidget(1, AppController.getString((short) 77), null, true, false);
				}
				
				if (okDelete) {
					String nickName = ((RosterItem)group).getName();
					if (nickName != null) {
						if (nickName.length() >= 23) {
							nickName = nickName.substring(0, 20) + "...";
						}
					} else {
						nickName = "";
					}
					items[offset++] = new MenuWidget(6, 
							AppController.getString((short) 12)+ " " + nickName);
				}
				if (online) items[offset++] = new MenuWidget(9, AppController.getString((short) 753),null,online, false);
				if (showOnline && online)items[offset++] = new MenuWidget(10, AppController.getString((short) 481), null, true, false);
				if (addSep) {
					items[offset] = new MenuWidget(false);
					offset++;
				}
				
				items[offset++] = new MenuWidget(2, AppController.getString((short) 21));
			} else {
				// A group gets a fixed six-entry menu: emoticons, templates, invite (4), members
				// (5), a divider and leave.
				items = new MenuWidget[6];
				items[0] = new MenuWidget(8, AppController.getString((short) 75), null, true, true);
				items[1] = new MenuWidget(1, AppController.getString((short) 77));
				items[2] = new MenuWidget(4, AppController.getString((short) 50));
				items[3] = new MenuWidget(5, AppController.getString((short) 80));
				items[4] = new MenuWidget(false);
				items[5] = new MenuWidget(2, AppController.getString((short) 52));
			}
			setMenuItems(items);
			setRightLabel(AppController.getString((short) 6));
			return;	
		} 
		case 2:
		case 3: {
			// The left label names the pending admin action. Any other last command, including the
			// state 2 nickname commands, leaves the label empty.
			switch (lastCommand) {
			case 15: {
				setLeftLabel(AppController.getString((short) 457));
				break;
			}
			case 16: {
				setLeftLabel(AppController.getString((short) 424));
				break;
			}
			case 17: {
				setLeftLabel(AppController.getString((short) 493));
				break;
			}
			case 18: {
				setLeftLabel(AppController.getString((short) 453));
				break;
			}
			default: {
				setLeftLabel((String)null);
				break;
			}
			}
				setRightLabel(AppController.getString((short) 6));
				break;
		}
		} //end switch
	}
	
	//prompt for a message to the selected item
	public void showItemMenu() {
		// The text box allows 560 characters for a roster contact and 200 for a room or group. jid
		// here is only the label shown in the prompt.
		RosterItem roster = null;
		int length = 560;
		String jid = null;
		boolean showInputBox = true;
		
		if (contactModel.getSelectedItem() instanceof RosterItem) {
			roster = (RosterItem)contactModel.getSelectedItem();
			// A non-pending RosterItem of type 5 gets no text box. Any other RosterItem first gets
			// roster action 12.
			if (roster!=null && (roster.getType()!=5 || roster.isPending())) {
				AppController.getRosterManager().sendRosterAction(roster, null, 12, false);
			} else {
				showInputBox = false;
			}
			jid = roster.getName();
		} else if (!(contactModel.getSelectedItem() instanceof ContactGroup)) {
			if (contactModel.getSelectedItem() instanceof Contact2) {
				jid = ((Contact2)contactModel.getSelectedItem()).jid;
				length = 200;
			}
		} else {
			jid = ((Contact)(ContactGroup)contactModel.getSelectedItem()).label;
			length = 200;				
		}
		if (showInputBox) {
			display.showTextInput(null, this, AppController.getString((short) 578, jid), null, length, 0, true, null, null, AppController.getDefaultOptions());
		}
	}
	
	//a tap on the message area opens the input, as the fire key does
	public void activate() {
		showItemMenu();
	}
	
	//handle user input from input
	public void onResult(String value) {
		// Non-empty text is shown locally before it is sent: groups by name, rooms by jid, roster
		// contacts through action 11. In every case the screen is shown again afterwards.
		AppState.setBusy(false);
		if (value!=null && value.length()>0) {
			addMessage(value);
			//send message to roster item
			if (!(contactModel.getSelectedItem() instanceof RosterItem)) {
				String jid1 = null;
				if (!(contactModel.getSelectedItem() instanceof ContactGroup)) {
					if (contactModel.getSelectedItem() instanceof Contact2) {
						jid1 = ((Contact2)contactModel.getSelectedItem()).jid;
					}
				} else {
					jid1 = ((ContactGroup)contactModel.getSelectedItem()).name;
				}
				if (jid1!=null) {
					AppController.getRosterManager().sendTextToContact(jid1, value);
				}
			} else {
				AppController.getRosterManager().sendRosterAction(((RosterItem)contactModel.getSelectedItem()), value, 11, false);
			}
		}
		display.showScreen(this);
		display.updateDisplay();
	}
	
	//perform leave action on the selected item
	public void leaveRoom(boolean remove) {
		// Leaves the selected chat. With remove set, a room's or group's roster entry is kept, but
		// the chat is still dropped from the list.
		RosterItem item = null;
		if (contactModel.getSelectedItem() instanceof RosterItem) {
			item = (RosterItem)contactModel.getSelectedItem();
			AppController.getRosterManager().sendRosterAction(item, null, 15, false);
			if (item.getGroup()!=null) {
				//remove this item
				AppController.removeRosterItem(item);
			}
		} else if (contactModel.getSelectedItem() instanceof Contact2 || contactModel.getSelectedItem() instanceof ContactGroup) {
			String id = null;
			if (!(contactModel.getSelectedItem() instanceof ContactGroup)) {
				if (contactModel.getSelectedItem() instanceof Contact2) {
					Contact2 contact = (Contact2)contactModel.getSelectedItem();
					contact.inRoster = false; //remove
					id = contact.jid;
					//remove contact from global list
					AppController.removeContact(contact);
				}
			} else {
				id = ((ContactGroup)contactModel.getSelectedItem()).name;
			}
			if (id!=null && !remove) {
				AppController.getRosterManager().removeRosterEntry(id);
			} 
		}
		//might be empty
		contactModel.removeSelected();
		// When the last chat is gone, history is cleared and the previous screen returns.
		// Otherwise the menu is rebuilt for the new selection.
		if (contactModel.getItems().size()<=0) {
			AppState.clearHistory();
			display.returnToPrevious(true);
			return;
		} else {
			onStateChanged();
		}
	}
	
	/**
	 * Returns the first group whose name, or room whose jid, equals jid ignoring case, or null.
	 * RosterItems are not checked.
	 */
	public Object findOccupant(String jid) {
		//retrieve item 
		Vector contacts = contactModel.getItems();
		if (contacts!=null) {
			int size = contacts.size();
			if (size>0) {
				int i = 0;
				Object entry;
				while (i<size) {
					entry = contacts.elementAt(i);
					if (entry instanceof ContactGroup) {
						ContactGroup item = (ContactGroup)entry;
						// jid is lower-cased for each compared entry, so a null jid throws as soon
						// as a group or room is reached.
						if (item.name.toLowerCase().equals(jid.toLowerCase())) {
							return item;
						}
					} else if (entry instanceof Contact2) {
						Contact2 item = (Contact2)entry;
						if (item.jid.toLowerCase().equals(jid.toLowerCase())) {
							return item;
						}	
					}
					i++;
				}
			}
		}
		return null;
	}
	
	/**
	 * Like findOccupant, except that a group is matched by its label, case-sensitively. Rooms are
	 * still compared ignoring case.
	 */
	public Object findContact(String jid) {
		//retrieve item 
		Vector contacts = contactModel.getItems();
		if (contacts!=null) {
			int size = contacts.size();
			if (size>0) {
				int i = 0;
				Object entry;
				while (i<size) {
					entry = contacts.elementAt(i);
					if (entry instanceof ContactGroup) {
						Contact item = (ContactGroup)entry;
						if (item.label.equals(jid)) {
							return item;
						}
					} else if (entry instanceof Contact2) {
						Contact2 item = (Contact2)entry;
						if (item.jid.toLowerCase().equals(jid.toLowerCase())) {
							return item;
						}
					}
					i++;
				}
			}
		}
		return null;
	}
	
	/**
	 * With several items, a press inside an item's vertical band and between the bars focuses that
	 * item, or acts as the fire key if the item is already focused. The press is then forwarded to
	 * the focused item. With one item the press goes straight to it.
	 */
	public boolean onPointerPressedArea(int x, int y) {
		if (items!=null) {
			if (items.length>1) {
				boolean insideList = false;
				int i = 0;
				BaseScreen selected;
				int top = topBarHeight;
				int bottom = screenHeight-bottomBarHeight;
				//select the item
				while (i<items.length) {
					selected = items[i];
					// Both bounds are strict, so a press exactly on an item's top or bottom edge
					// hits nothing.
					if (selected.getY()<y && y<(selected.getY()+selected.getItemHeight())) {
						if (y>top && y<bottom) {
							if (i!=selectedItem) {
								//Give it focus
								if (selected.isInteractive()) focusItemOf(selected);
							} else {
								//this is a shortcut
								onFireKey();
							}
							insideList = true;
							break;
						}
					}
					i++;
				}
				if (insideList && selectedItem!=-1) {
					//pass the pointer event to the list
					items[selectedItem].onPointerPressed(x, y);
					display.repaintScreen();
					return true;
				} else {
					return false;
				}
			} else if (items.length==1) {
				if (items[0].onPointerPressed(x, y)) {
					//if input is used, repaint screen
					display.repaintScreen();
					return true;
				}
			}
		}
		return false;
	}
	
	//left/right keys refresh the menu when several items are listed
	public boolean onKeyDown(int keyCode, int keyType) {
		// A LEFT or RIGHT game action that did not come from keys 4 or 6, with the menu closed and
		// at least two chats, resets the scrollbar length and rebuilds the menu for the current
		// selection. It returns true.
		if (!menuOpen && //menu is closed
			!(contactModel==null || contactModel.getItems()==null || contactModel.getItems().size()<2) &&
		 	( (keyType==Canvas.LEFT && keyCode!=Canvas.KEY_NUM4) ||
		      (keyType==Canvas.RIGHT && keyCode!=Canvas.KEY_NUM6))) {
				setScrollbarLength(-1);
				onStateChanged();
			return true;
		}
		
		// In state 1 any other key opens the text box. Example: LEFT from key 4 is not excluded by
		// these tests, so it opens the input instead of refreshing the menu.
		if (state==1 && keyType!=Canvas.UP && keyType!=Canvas.DOWN
				&& !(keyType==Canvas.LEFT && keyCode!=Canvas.KEY_NUM4)
				&& !(keyType==Canvas.RIGHT && keyCode!=Canvas.KEY_NUM6)) {
			showItemMenu();
		}

		return false;
	}
	
	//re-layout items on this screen
	public void layoutItems() {
		//bar length = -1 uses default 
		scrollbarLength = -1;
		// State 1 reuses the shared history view and creates it only once. States 2 and 3 build a
		// new SelectionList over nicknames, and only state 2 gets the room title. Each case ends
		// by rebuilding the menu.
		switch (state) {
			case (1): {
				setMessage(TextUtil.wrapText(smallFont, screenWidth, AppController.getString((short) 16)));
				if (null==contactModel)contactModel = new  ChatHistoryView(screenWidth, viewportHeight, this);
				addItem(contactModel);
				onStateChanged();
				break;
			}
			case (2): {
				setMessage(TextUtil.wrapText(smallFont, screenWidth, AppController.getString((short) 734)));
				inputForm = new SelectionList(screenWidth, viewportHeight, 4, this, 3, font);
				addItem(inputForm);
				inputForm.setTitle(AppController.getString((short) 213, roomJid), font);								
				inputForm.setItems(nicknames);
				onStateChanged();
				return;
			}
			case (3): {
				setMessage(TextUtil.wrapText(smallFont, screenWidth, AppController.getString((short) 211)));
				inputForm = new SelectionList(screenWidth, viewportHeight, 4, this, 3, font);
				addItem(inputForm);
				inputForm.setItems(nicknames);
				onStateChanged();
				return;	
			}
			
		}
	}	
	
	public void restoreState() {		
		//set height to previous value
		contactModel.initLayout(this);
		contactModel.setViewHeight(viewportHeight);
		contactModel.recalcContentHeight();
		// The view is held in tmpList while clearItems empties the screen, then re-added, so the
		// chats survive the reset of menus, labels and selection.
		ChatHistoryView tmpList = contactModel;
		clearItems();	
		setMenuItems((MenuWidget[])null); //init options
		setLeftLabel((String)null);
		setRightLabel(null);
		resetSelection();
		setMessage(TextUtil.wrapText(smallFont, screenWidth, AppController.getString((short) 16)));		
		//add saved items to screen
		addItem(tmpList);		
		initSelection();
		onStateChanged();
	}
	
	/**
	 * Only state 3 has a left-key action, the same one its fire key runs.
	 */
	public void onLeftSoftKey() {
		switch (state) {
			case (3): {
				confirmSelection();
				break;
			}
		}		
	}
	private void confirmSelection() {
		int index = inputForm.getSelectedIndex();
		String value = null;
		if (index!=-1) {
			// Example: nickname "Bob" gives value "bob" and jid "bob@" plus the domain. Ban and
			// membership use jid; the owner change passes both jid and value.
			value = nicknames[index].toLowerCase();
			String jid = value+"@"+AppController.getDomain();			
			switch (lastCommand) {
			case 15: {
				// A room nick keeps its case; the jid above is a user's address.
				AppController.getRosterManager().kickOccupant(roomJid, nicknames[index]);
				break;
			}
			case 16: {
				AppController.getRosterManager().banOccupant(roomJid, jid);
				break;
			}
			case 17: {
				AppController.getRosterManager().grantMembership(roomJid, jid);
				break;
			}
			case 18: {
				AppController.getRosterManager().changeAffiliation(roomJid, jid, value);
				break;
			}
			}
			// Runs only when a nickname is selected. Even if lastCommand matches no case, the
			// screen returns to the chat list.
			state = 1;
			hintVisible = true;
			reinitialize();
		}
	}
	
	public void onRightSoftKey() {
		switch (state) {
			case (1): {
				//when current contact is a favorite, select it on the main screen
				if (isFavorite) {
					AppState.clearHistory();
					// A favorite chat clears history and selects the same chat on the main screen
					// before returning.
					display.getMainScreen().setSelectedItem(getSelectedChat());
				}
				display.returnToPrevious(true);
				break;
			}
			case (2):
			case (3): {
				//return to the list 
				state = 1;
				hintVisible = true;
				reinitialize();
				return;
			}
		}			
	}
	//Fire show menu
	public void onFireKey() {
		//get current state
		switch (state) {
			case (1): {
				showItemMenu();
				break;
			}
			case (2): {
				// Opens the three-action menu for the selected nickname; the nickname is the
				// menu's title.
				int index = inputForm.getSelectedIndex();
				if (index!=-1) {
					//build menu
					int offset = 0;
					int optionCount = 3;
					MenuWidget[] options = new MenuWidget[optionCount];
					options[offset++] = new MenuWidget(11, AppController.getString((short) 3), null, true, false);
					options[offset++] =  new MenuWidget(12, AppController.getString((short) 220), null, true, false);
					options[offset++] = new MenuWidget(14, AppController.getString((short) 496), null, true, false);
					addDialog(MenuWidget.createList(options, this, this, nicknames[index]));
					return;
				}
				break;
			}
			case (3): {
				confirmSelection();
				return;				
			}
		}
	}
	
	public int getScrollbarY() {
		switch (state) {
		case (1): {
			int viewH = getVisibleHeight();
			int scrollY;
			// Example: topBarHeight 20, offset 100, viewH 200, content 800 gives 20 + 100*200/800
			// = 45. That is not the top, so 1 is added for 46, plus the scroller height and 1 when
			// there is a scroller. The result is then clamped so the bar ends above the bottom
			// bar.
			scrollY = getScrollOffset()*viewH /getContentHeight();
			scrollY = topBarHeight - -1*getScrollOffset()*viewH/getContentHeight();
			if (scrollY!=topBarHeight)scrollY = scrollY+1;
			if (contactModel!=null && (ChatHistoryView.getScroller()!=null)) 
				scrollY = scrollY+ChatHistoryView.getScroller().getViewHeight()+1;
			if (scrollY+scrollbarLength>(screenHeight-bottomBarHeight-2)) scrollY = screenHeight-bottomBarHeight-1-scrollbarLength;
			return scrollY;
		}
		default: return super.getScrollbarY();
		}
	}

	public int getThumbSize() {
		switch (state) {
		case (1): {
			// Thumb length is viewH squared over the content height, at least 1. Example: 200 and
			// 800 give 50. Content that fits, or has zero height, gives 0 and no thumb.
			int viewH = getVisibleHeight();
			int barHeight;
			if (getContentHeight()!=0 && 
					getContentHeight()>viewH) {
				barHeight = viewH*viewH/getContentHeight();
				if (barHeight<1) barHeight = 1;
			} else barHeight = 0;
			return barHeight;
		}
		default: return super.getThumbSize();
		}
	}
	
	public void refreshItems() {
		switch (state) {
		case (1): {
			// The height is computed again after the scroller resets, so the layout reflects the
			// scroller's new state.
			if (contactModel!=null) {
				contactModel.resetScroll();
				contactModel.recalcContentHeight();
				if (ChatHistoryView.getScroller()!=null) {
					ChatHistoryView.getScroller().resetScroll();
					//make sure layout changes
					contactModel.recalcContentHeight();
				}
			}
			break;
		}
		default: super.refreshItems(); break;
		}
	}
	
	/**
	 * State 3 falls to the ListScreen default. States 1 and 2 return 0 when their component does
	 * not exist yet.
	 */
	protected int getScrollOffset() {
		switch(state) {
		case (1): {
			if (contactModel!=null) {
				return contactModel.scrollY;
			}
			break;
		}
		case (2): {
			if (inputForm!=null) {
				return inputForm.getScrollOffset();
			}
			break;
		}
		default: return super.getScrollOffset();
		}
		return 0;
	}
	
	/**
	 * Mirrors getScrollOffset: the history view's total height in state 1, the nickname list's in
	 * state 2, and the ListScreen height otherwise.
	 */
	protected int getContentHeight() {
		switch (state) {
		case (1): {
			if (contactModel!=null) {			
				return contactModel.getTotalHeight();
			}
			break;
		}
		case (2): {
			if (inputForm!=null) {
				return inputForm.getTotalHeight();
			}
			break;
		}
		default: return super.getContentHeight();
		}
		return 0;
	}
	
	/**
	 * Viewport height minus the scroller view, when there is one, minus 2 pixels; both scroll
	 * metrics use it.
	 */
	private int getVisibleHeight() {
		int scrollerH;
		if (contactModel!=null && (ChatHistoryView.getScroller()!=null)) {
			scrollerH = ChatHistoryView.getScroller().getViewHeight();
		} else {
			scrollerH = 0;
		}
		return viewportHeight - scrollerH - 2;
	}
	
	/** Remove the given item from the list */
	public void removeChat(Object contact) {
		if (contactModel!=null) contactModel.removeItem(contact);
	}
	
	/** Add a new message */
	public void addMessage(String message) {
		if (message!=null && message.length()>0) contactModel.addMessage(message);
	}
	
	
	/** Add a new message on this contact */
	public void addMessageText(Object contact, String type, String text) {
		if (text!=null && text.length()>0) {
			model().addMessageText(contact, type, text);
		}
	}	
	
	/** Add a chat message on this contact */
	public void addChatMessage(Object contact, String name, String message, String color) {
		// message must not be null. An empty message adds nothing.
		if (message.length()>0) {
			// The first chat is the one shown; a chat stays unread until its tab is painted.
			if (model().getItems().size()==0) model().setSelectedItem(contact);
			if (contact instanceof RosterItem) ((RosterItem)contact).setUnread(true);
			else if (contact instanceof Contact2) ((Contact2)contact).setUnread(true);
			else if (contact instanceof Contact) ((Contact)contact).setUnread(true);
			model().addChatMessage(contact, name, message, null);
		}
	}	
	
	/**
	 * A room occupant's presence. The own one (status 110) brings the own affiliation and role;
	 * the others give the room notices: joined, left, kicked (status 307) or banned (301).
	 */
	public void onElement(XmlElement stanza) {
		// A stanza that is not a presence, or whose sender has no resource, leaves room null. The
		// loop below then does not run and the method returns.
		String from = (stanza instanceof PresenceStanza) ? ((PresenceStanza)stanza).getFrom() : null;
		int slash = (from==null) ? -1 : from.indexOf('/');
		Object room = (slash==-1) ? null : findOccupant(from.substring(0, slash));
		XmlElement x = null;
		for (int i=0; room instanceof Contact2 && stanza.children!=null && i<stanza.children.size(); i++) {
			XmlElement child = (XmlElement)stanza.children.elementAt(i);
			// The last muc#user x child found is the one used.
			if ("x".equals(child.getName()) && "http://jabber.org/protocol/muc#user".equals(child.getAttribute("xmlns"))) x = child;
		}
		if (x==null) return;
		Contact2 contact = (Contact2)room;
		String nick = from.substring(slash+1);
		// Codes are joined with a space on each side, so indexOf(" 110 ") matches only the whole
		// code. Example: codes 110 and 210 give " 110 210 ", and a code 1100 would not match.
		String codes = " ";
		for (int i=0; x.children!=null && i<x.children.size(); i++) {
			XmlElement child = (XmlElement)x.children.elementAt(i);
			if ("status".equals(child.getName())) codes = codes+child.getAttribute("code")+" ";
		}
		XmlElement item = x.findChild("item");
		// Presence type 3 counts as leaving. The checks below run in order, so a kick or ban code
		// wins over a plain leave, and a presence without any of these codes counts as a join.
		boolean gone = ((PresenceStanza)stanza).getType()==3;
		if (codes.indexOf(" 110 ")!=-1 && item!=null && !gone) {
			// These values feed isModerator, isAdminOrOwner and isOwner, so the room menu is
			// rebuilt right away.
			contact.affiliation = item.getAttribute("affiliation");
			contact.role = item.getAttribute("role");
			onStateChanged();
		} else if (codes.indexOf(" 307 ")!=-1) {
			occupantKicked(contact, nick);
		} else if (codes.indexOf(" 301 ")!=-1) {
			occupantBanned(contact, nick);
		} else if (gone) {
			occupantLeft(contact, nick);
		} else {
			occupantJoined(contact, nick);
		}
	}
	
	/** Display contact chat state */
	public void updateChatState(RosterItem contact, int state) {
		// The previous chat state note is always removed, so at most one shows. A new note is
		// added only for state 12.
		model().removeMessages(contact, "CHATSTATE");
		if (state==12) {
			contactModel.addMessageText(contact, "CHATSTATE", AppController.getString((short) 221, contact.getName()));
		}
	}
	
	/** Display contact presence */
	public void handleRosterItem(RosterItem roster, PresenceStanza presence, int type) {
		// Only chats already in the list react. Type 2 clears the contact's status notes; type 3
		// adds one only for roster type 5.
		if (!(roster==null || !containsItem(roster))) {
			switch (type) {
				case 2: {		
					contactModel.removeMessages(roster, "STATUS");
					onStateChanged();
					return;
				}
				
				case 3: {		
					if (roster.getType()==5) {
						contactModel.addMessageText(roster, "STATUS", AppController.getString((short) 222, roster.getName()));	
						onStateChanged();
					}
					break;
				}
			}
		}
	}
	
	public void toggleFavorite(Object item) {
		//make this the selected item
		boolean added = model().setSelectedItem(item);
		// The selection result is kept only for RosterItems; other items leave isFavorite
		// unchanged.
		if (item instanceof RosterItem) this.isFavorite = added;
        onStateChanged();
	}

	/** Send a template's text in chat; a null template (cancelled) sends nothing */
	public void sendMessage(Message template) {
		AppState.setBusy(false);
		// The display subject is set to the selected chat before anything is sent, even when the
		// template is empty.
		display.setSubject(contactModel.getSelectedItem());
		if (template!=null && template.text!=null && template.text.length()>0) {
			addMessage(template.text);
			//send messages based on instance
			sendToContact(template.text);
		}
		display.showScreen(this);
	}
	
	/**
	 * A null value is not shown locally but is still passed on to sendToContact.
	 */
	public void sendInput(String value) {
		String text = null;
		AppState.setBusy(false);
		display.setSubject(contactModel.getSelectedItem());
		if (value!=null) {
			addMessage(value);
			text = value;
		}
		//send messages based on instance
		sendToContact(text);
	}
	
	/**
	 * Sends to the selected chat: roster contacts through action 11, groups by name and rooms by
	 * jid. Any other selection sends nothing.
	 */
	private void sendToContact(String value) {
		Object item = contactModel.getSelectedItem();
		if (!(item instanceof RosterItem)) {
			if (item instanceof ContactGroup) {
				String jid = ((ContactGroup)item).name;
				AppController.getRosterManager().sendTextToContact(jid, value);
			} else if (item instanceof Contact2) {
				String jid = ((Contact2)item).jid;
				AppController.getRosterManager().sendTextToContact(jid, value);
			}
		} else {
			AppController.getRosterManager().sendRosterAction((RosterItem)item, value, 11, false);
		}
	}

	/**
	 * Closes every chat: each contact gets the close notice, rooms and multi-chats are left, and
	 * the list is emptied.
	 */
	public void closeAll() {
		// Roster contacts get action 14; rooms and groups have their roster entry removed. The
		// list is cleared only after every entry has been handled.
		Vector chats = model().getItems();
		for (int i=0; chats!=null && i<chats.size(); i++) {
			Object item = chats.elementAt(i);
			if (item instanceof RosterItem) {
				AppController.getRosterManager().sendRosterAction((RosterItem)item, null, 14, false);
			} else if (item instanceof Contact2) {
				AppController.getRosterManager().removeRosterEntry(((Contact2)item).jid);
			} else if (item instanceof ContactGroup) {
				AppController.getRosterManager().removeRosterEntry(((ContactGroup)item).name);
			}
		}
		contactModel.clearItems();
	}

	/**
	 * Drops the selected chat only if it is a room, then removes transient entries from the view.
	 */
	public void clearSelection() {
		if (contactModel.getItems()!=null) {
			//remove a single contact if it exists
			if (contactModel.getSelectedItem() instanceof Contact2) {
			   contactModel.removeSelected();
			}				
			contactModel.removeTransientEntries();
		}
	}
	
	/**
	 * Returns a new vector of every chat that is not a room; it is empty when the view has no item
	 * list.
	 */
	public Vector getNonPresenceItems() {
		Vector items = new Vector();
		if (contactModel.getItems()!=null) {
			Vector nonPresenceItem;
			items = contactModel.getItems();
			nonPresenceItem = new Vector(items.size());
			for (int i=0; i<items.size();i++) {
				if (!(items.elementAt(i) instanceof Contact2)) {
					nonPresenceItem.addElement(items.elementAt(i));
				}
			}
			return nonPresenceItem;
		} 
		return items;
	}
	
	public boolean containsItem(Object item) {
		if (model().getItems().indexOf(item)!=-1) return true;
		return false;
	}
	
	/**
	 * These three checks cast the selection to a room and need its role or affiliation to be set,
	 * which onElement does from the room's own presence.
	 */
	private boolean isModerator() {		
		String role = ((Contact2)contactModel.getSelectedItem()).role;
		if (role.equals("moderator")) return true;
		return false;
	}
	
	private boolean isAdminOrOwner() {
		String affiliation = ((Contact2)contactModel.getSelectedItem()).affiliation;
		if (affiliation.equals("admin") || affiliation.equals("owner")) return true;
		return false;
	}
	
	private boolean isOwner() {
		String affiliation = ((Contact2)contactModel.getSelectedItem()).affiliation;
		if (affiliation.equals("owner")) return true;
		return false;
	}
	
	/**
	 * The shared history view, created on first use: messages and presence can arrive before the
	 * chat screen has been laid out.
	 */
	private ChatHistoryView model() {
		if (contactModel==null) contactModel = new ChatHistoryView(screenWidth, viewportHeight, this);
		return contactModel;
	}

	public Object getSelectedChat() {
		return contactModel.getSelectedItem();
	}

	/** The open chats (the display manager asks under this name); same as getItems. */
	public Vector getChats() {
		return getItems();
	}

	/**
	 * Returns the view's own list, not a copy.
	 */
	public Vector getItems() {
		// Empty until the first chat screen has built the shared history view.
		return contactModel!=null ? contactModel.getItems() : new Vector();
	}
	
	public void refreshList() {
		contactModel.clearItems();
	}
	
	protected void drawSeparator(Graphics g, int x) {
		switch (state) {
			case (1): {
				int bottom = screenHeight-bottomBarHeight;
				// State 1 draws the separator from below the scroller view, when there is one, down
				// to the bottom bar.
				int top = topBarHeight;
				if (ChatHistoryView.getScroller()!=null) top = top+ChatHistoryView.getScroller().getViewHeight()+1;
				g.drawLine(x, top, x, bottom);
				return;
			}
			default: super.drawSeparator(g, x);
		}
	}
	
	public int getState() {
		return state;
	}

	/**
	 * Each occupant notice adds one GROUP-tagged line to the room's history, worded by its string
	 * id with the nick filled in.
	 */
	public void occupantLeft(Contact2 room, String nick) {
		contactModel.addMessageText(room, "GROUP", AppController.getString((short) 169, nick));		
	}
	
	public void occupantJoined(Contact2 room, String nick) {
		contactModel.addMessageText(room, "GROUP", AppController.getString((short) 182, nick));
		
	}
	
	public void occupantMadeMember(Contact2 room, String nick) {
		contactModel.addMessageText(room, "GROUP", AppController.getString((short) 218, nick));
	}
	
	public void occupantKicked(Contact2 room, String nick) {
		contactModel.addMessageText(room, "GROUP", AppController.getString((short) 215, nick));
	}
	
	public void occupantBanned(Contact2 room, String nick) {
		contactModel.addMessageText(room, "GROUP", AppController.getString((short) 186, nick));
	}
	
	/**
	 * Adds the member to the group's view first, then logs the change with the member's name.
	 */
	public void addToGroup(ContactGroup group, RosterItem member) {
		contactModel.addToGroup(group, member);		
		contactModel.addMessageText(group, "GROUP", AppController.getString((short) 215, member.getName()));
	}
	
	public void removeFromGroup(Object group, RosterItem member) {
		contactModel.removeFromGroup(group, member);
		contactModel.addMessageText(group, "GROUP", AppController.getString((short) 218, member.getName()));
	}

	public void paintContent(Graphics g) {
		//Chat client has no content	
	}

	public String getStatusText(Object contact) {
		return contactModel.getMessagesText(contact);
	}
	
	public void addChat(Object contact) {
		contactModel.addGroup(contact);
	}
	
	/**
	 * Drags and releases are not consumed, so these events stay unhandled here.
	 */
	public boolean onPointerDragged(int touchX, int touchY) {
		return false;
	}
	
	public boolean onPointerReleasedArea(int x, int y) {
		return false;
	}
}

/*
 * Lets the user browse the roster's groups and manage a group's members, in one of two modes. In
 * pick mode loadRoster sorts the groups into list entries, shows online/total counts, and drops
 * empty groups from the application state; the fire key and soft keys then open nested menus. In
 * select mode a checkable list of roster items marks the group's current members, and the left
 * soft key sends the added and removed members to the roster service. The pendingAction field
 * carries the chosen menu option across asynchronous callbacks (text input, dialogs, import
 * results) and is reset to -1 once a result is handled.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ContactListScreen2 extends ListScreen implements RosterItemHandler, ScreenListener, StringListener, CommandListener {
  /**
   * Select mode edits the members of group through a checkable list, and pick mode lists the
   * groups; setMode and the soft keys switch between them.
   */
  private final static int MODE_SELECT_CONTACTS = 1,
  MODE_PICK_DESTINATION = 2;

  /**
   * Groups to display.
   */
  private Vector sortedItems;

  /**
   * Static, so loaded icons are shared by every instance; initIcons loads them only when the
   * current mode is pick mode.
   */
  private static Image allIcon, groupchatIcon;

  private SelectionList rosterList;
  /**
   * Recomputed by loadRoster from the account count; it decides whether onStateChanged installs
   * the pick-mode menu and enables several menu entries.
   */
  private boolean hasAccounts = true;

  /**
   * Currently selected mode.
   */
  private int mode;

  /**
   * Selected group.
   */
  private Group group;

  /**
   * RosterItems as displayed in the selection list.
   */
  private Vector rosterItems;

  /**
   * Like the three handlers below, this returns false for every input; this class does no pointer
   * or key handling of its own.
   */
  public boolean onPointerReleasedArea(int x, int y) {
    return false;
  }

  public boolean onPointerDragged(int x, int y) {
    return false;
  }

  public boolean onKeyDown(int x, int y) {
    return false;
  }

  public boolean onPointerPressedArea(int x, int y) {
    return false;
  }

  /**
   * Reloads the group list.
   */
  public synchronized void reload() {
    // The entries are cleared, rebuilt and the selection reset, all under the instance lock, so
    // two reloads cannot interleave the clearing and refilling.
    super.clearItems();
    loadRoster();
    super.initSelection();
  }

  /**
   * Use this form for select mode, because layoutItems reads group.name and the group's members
   * there.
   */
  public ContactListScreen2(int mode, Group group) {
    this.mode = mode;
    this.group = group;
    AppState.addListener(this);
    initIcons();
  }

  /**
   * No group is set here, so setGroup must be called before a select-mode layout.
   */
  public ContactListScreen2(int mode) {
    this.mode = mode;
    AppState.addListener(this);
    initIcons();
  }

  /**
   * Loads the group icons.
   */
  private void initIcons() {
    // The hint is shown whatever the mode; only the icon loading depends on it.
    hintVisible = true;

    switch (mode) {
    case MODE_PICK_DESTINATION:
      allIcon = MediaPlayerHelper.loadIcon("all");
      groupchatIcon = MediaPlayerHelper.loadIcon("groupchat");
      break;
    }
  }

  /**
   * A one-key alert was closed: handled like a confirmed dialog.
   */
  public void onDialogClosed(int id) {
    onDialogAccepted(id);
  }

  /**
   * Opens the menu of the selected group.
   */
  public void onFireKey() {
    switch (mode) {
    case MODE_PICK_DESTINATION:
      // sortedItems is filled in step with the list entries, so the selected entry index is also
      // the index of its group.
      Contact item = (Contact) sortedItems.elementAt(selectedItem);
      Group g = null;

      if (item instanceof Group) {
        MenuWidget[] ll;

        g = (Group) item;
        AppDisplay.getContactView().setTarget(item);
        AppDisplay.getContactView().refresh();

        // The group whose name matches string 328 and any protocol group cannot be edited; chat
        // (entry 4) needs a non-protocol group with at least one member online.
        boolean isReservedName = item.name.equals(AppState.getString((short) 328));
        ll = new MenuWidget[4];
        ll[0] = new MenuWidget(1,
            AppState.formatString((short) 447, item.name), null, true, false);
        ll[1] = new MenuWidget(false);

        boolean chatEnabled = !g.isProtocolGroup() && g.getOnlineCount() > 0;

        ll[2] = new MenuWidget(4,
            AppState.getString((short) 830), null, chatEnabled, true);

        boolean editEnabled = !isReservedName && !g.isProtocolGroup();

        ll[3] = new MenuWidget(5,
            AppState.getString((short) 461), null, editEnabled, true);

        // Entry ids 1, 4 and 5 come back through onDialogSelected: select the group, open the
        // action submenu, or open the edit submenu.
        addDialog(MenuWidget.createList(ll, this, this, item.name));
      }
      break;
    }
  }

  /**
   * Loads the groups sorted into the list and removes groups without contacts from the roster.
   */
  private void loadRoster() {
    setMessage(TextUtil.wrapText(smallFont, screenWidth, AppState.getString((short) 252)));

    Vector roster = AppState.getGroups();
    // Empty groups are removed only after the loop, so the group vector walked by index above is
    // not changed while it is read.
    Vector emptyGroups = new Vector(roster.size());
    sortedItems = new Vector(roster.size());

    if (roster.size() > 0) {
      Vector groups = new Vector(roster.size());

      for (int i = 0; i < roster.size(); i++) {
        Contact item = (Contact) roster.elementAt(i);

        // Roster entries that are not groups are skipped.
        if (item instanceof Group) {
          Group group = (Group) item;

          if (groups.size() != 0) {
            // binary search for the sorted insert position
            int startIndex = 0;
            int endIndex = groups.size() - 1;
            int keyIndex = 0;
            Group referenceItems = null;

            while (startIndex <= endIndex) {
              keyIndex = (startIndex + endIndex) / 2;
              referenceItems = (Group)groups.elementAt(keyIndex);

              if (group.compareTo(referenceItems) > 0)
                startIndex = keyIndex + 1;
              else
                endIndex = keyIndex - 1;
            }

            groups.insertElementAt(group, startIndex);
          }
          else {
            groups.addElement(group);
          }
        }
      }

      for (int i = 0; i < groups.size(); i++) {
        Group group = (Group) groups.elementAt(i);
        int maxContacts = group.getContactCount();

        // The All group is listed even with no contacts; any other group is listed only if its
        // contact count is not zero.
        if (group.isAllGroup() || maxContacts != 0) {
          StringBuffer sb = new StringBuffer(100);
          Image icon = null;

          if (group.isProtocolGroup()) {
            icon = MediaPlayerHelper.getProtocolIcon(group.name);
            sb.append(MediaPlayerHelper.getProtocolName(group.name));
          }
          else {
            if (group.isAllGroup() == true) {
              icon = allIcon;

            }
            else {
              icon = groupchatIcon;
            }
            sb.append(group.name);
          }

          // The label becomes, for example, "Friends (3/10)": three members online out of ten
          // contacts.
          sb.append(" (");
          sb.append(group.getOnlineCount());
          sb.append("/");
          sb.append(maxContacts);
          sb.append(")");

          ListEntry le = new ListEntry(0, 20, 1, 0,
              2, 2, this, font, icon, null, null, sb.toString());
          addItem(le);
          // The group is appended in the same order as its entry, which keeps the index match
          // onFireKey and onDialogSelected rely on.
          sortedItems.addElement(group);
        }
        else {
          emptyGroups.addElement(group);
        }
      }
    }

    if (AppState.getAccounts().length > 0) {
      this.hasAccounts = true;
    }
    else {
      this.hasAccounts = false;
    }

    if (emptyGroups.size() != 0) {
      for (int i = 0; i < emptyGroups.size(); i++) { // remove groups without contacts
        Group item = (Group) emptyGroups.elementAt(i);
        AppState.getGroups().removeElement(item);
      }
    }
  }

  @Override
  public void layoutItems() {
    // The selection is cleared first, because both branches rebuild the list content.
    selectedItem = -1;
    
    switch (mode) {
      case MODE_SELECT_CONTACTS:
        setMessage(TextUtil.wrapText(smallFont, screenWidth, AppState.formatString((short) 756, group.name)));

        rosterList = new SelectionList(screenWidth, viewportHeight, 4, this, 1, font);
        addItem(rosterList);
        rosterList.setTitle(AppState.getString((short) 330), font);

        rosterItems = AppState.getRosterItems(false);
        String[] contactGroup = new String[rosterItems.size()];
        
        for (int i = 0; i < contactGroup.length; i++) {
          final RosterItem rosterItem = (RosterItem) rosterItems.elementAt(i);
          contactGroup[i] = rosterItem.getDisplayName();
          
          // Items of any protocol other than the one compared here get their account name
          // appended, e.g. "Ann (work)", so equal display names from different accounts can be
          // told apart.
          if (!rosterItem.protocol.equals("nimbuzz")) {
            contactGroup[i] = new StringBuffer().append(rosterItem.getDisplayName()).append(" (")
                .append(rosterItem.accountName).append(")").toString();
          }
        }
        
        rosterList.setItems(contactGroup);

        // Current members are pre-checked by their position in rosterItems; a member not found
        // there (indexOf -1) is left out.
        Vector contacts = group.getMembers();

        for (int i = 0, length = contacts.size(); i < length; ++i) {
          RosterItem contact = (RosterItem) contacts.elementAt(i);
          int index = rosterItems.indexOf(contact);
          if (index != -1) {
            rosterList.setChecked(index, true);
          }
        }
        break;
      case MODE_PICK_DESTINATION:
        loadRoster();
        break;
        
    }
    // The soft key labels and menu are set only after the content for the mode has been built.
    onStateChanged();
  }

  /**
   * Reloads the list when roster items change.
   */
  public void handleRosterItem(RosterItem rosterItem, PresenceStanza presence, int code) {
    // Only pick mode reacts, and only to codes 2 and 3; a select-mode checklist is never rebuilt
    // while it is being edited.
    switch (this.mode) {
    case MODE_PICK_DESTINATION:
      switch(code) {
      case 2:
      case 3:
        reload();
        break;
      }
      break;
    }
  }

  protected int getContentHeight() {
    // When rosterList has not been created yet, the select case falls through to the base class
    // height.
    switch (mode) {
    case MODE_SELECT_CONTACTS:
      if (rosterList != null) {
        return rosterList.getTotalHeight();
      }
    default:
      return super.getContentHeight();
    }
  }

  protected int getScrollOffset() {
    // This falls through to the base offset in the same way when rosterList is null.
    switch (mode) {
    case MODE_SELECT_CONTACTS:
      if (rosterList != null) {
        return rosterList.getOffset();
      }
    default:
      return super.getScrollOffset();
    }
  }
  
  /**
   * These callbacks are required by the implemented interfaces and do nothing on this screen.
   */
  public void onShow() {}
  public void onHide() {}
  public void onEvent(int type, AppState appState) {}
  public void onErrorFlag(Exception cause, boolean uivisable) {}
  public void onBytes(byte[] bytes, long distributionId) {}
  public void onItems(AppState[] appStates) {}
  public void onException(Exception ex) {}
  public void paintContent(Graphics g) {}
  public void onDataReceived(byte[] d) {}

  public void onRightSoftKey() {
    // In select mode the right key cancels the edit: a group left with no contacts (such as a new
    // group never filled) is removed, and the screen returns to the group list.
    switch (mode) {
    case MODE_SELECT_CONTACTS:
      int size = group.getContactCount();
      if (size == 0) {
        AppState.getGroups().removeElement(group);
      }

      mode = MODE_PICK_DESTINATION;
      reinitialize();
      break;
    case MODE_PICK_DESTINATION:
      AppDisplay.goBack();
      break;
    }
  }

  public void onLeftSoftKey() {
    switch (mode) {
    case MODE_SELECT_CONTACTS:
      // Nothing is saved and the mode stays unchanged unless at least one contact is checked.
      int selected = rosterList.getCheckedCount();
      boolean handled = (selected > 0);

      if (handled) {
        // A pending action of 12 means the screen was entered through the edit-members entry (case
        // 12), and any other value, such as 2 after creating a group, picks the other message.
        if (pendingAction != 12) {
          AppDisplay.showAlert(3, null, AppState.getString((short) 862), this);
        }
        else {
          AppDisplay.showAlert(3, null, AppState.getString((short) 863), this);
        }
        
        Vector current = group.getMembers();
        Vector newList = new Vector(rosterList.getCheckedCount());
        // getChecked is indexed like rosterItems, so each checked index maps to the roster item at
        // that position.
        boolean[] selectedContacts = rosterList.getChecked();

        // add all selected contacts to newList
        for (int j = 0; j < selectedContacts.length; j++) {
          if (selectedContacts[j]) {
            newList.addElement(rosterItems.elementAt(j));
          }
        }
        
        // As an example, current {A, B} and checked {B, C} give A removed, C added and modified =
        // [A, C]; B is left untouched.
        int i = 0;
        Vector modified = new Vector(current.size()); // collects removed and added items into one list
        
        // The index advances only for kept members, so the loop relies on group.removeMember
        // taking the item out of current, the vector getMembers returned.
        while (i < current.size()) {
          final RosterItem item = (RosterItem) current.elementAt(i);
          
          if (newList.indexOf(item) == -1) {
            // contact has been removed from the group
            if (item.groups.length >= 2) {
              // The member's group names are copied without this group's name, e.g. ["Work",
              // "Friends"] minus Friends gives ["Work"]; a member with one group gets null
              // instead.
              String newGroup[] = new String[item.groups.length - 1];
              byte idx = 0;
              
              for (int j = 0; j < item.groups.length; j++) {
                if (!item.groups[j].equals(group.name)) {
                  newGroup[idx++] = item.groups[j];
                }
              }
              item.groups = newGroup;
            }
            else {
              item.groups = null;
            }
            
            group.removeMember(item);
            modified.addElement(item);
          }
          else {
            i++;
          }
        }

        i = 0;

        while (i < newList.size()) {
          final RosterItem item = (RosterItem) newList.elementAt(i);
          
          // current now holds only kept members, so any checked item not found in it is new to the
          // group.
          if (current.indexOf(item) == -1) {
            // contact is new to the group
            String newGroup[];

            // The group name is appended after any existing names; a member with no groups gets a
            // one-element array.
            if (item.groups != null) {
              newGroup = new String[item.groups.length + 1];
              System.arraycopy(item.groups, 0, newGroup, 0, item.groups.length);
            }
            else {
              newGroup = new String[1];
            }

            newGroup[newGroup.length - 1] = group.name;
            item.groups = newGroup;
            
            group.addMember(item);
            modified.addElement(item);
          }
          i++;
        }

        // Only changed members are sent; names, jids and groups2D share an index, one slot per
        // modified item.
        int count = modified.size();
        
        if (count > 0) {
          // roster entries changed, copy them into arrays and pass them on
          String[] names = new String[count];
          String[] jids = new String[count];
          String[][] groups2D = new String[count][];

          for (int j = 0; j < count; j++) {
            final RosterItem item = (RosterItem) modified.elementAt(j);
            names[j] = item.nickname;
            jids[j] = item.getJid();
            groups2D[j] = item.groups;
          }
          
          AppState.getRosterService().updateItems(names, jids, groups2D);
          groups2D = null;
        }
      }
      else {
        // With nothing checked, the screen stays in selection mode because handled is false, and
        // pending action 2 is set so a follow-up result is treated like group creation.
        pendingAction = 2;
        AppDisplay.showAlert(3, null, AppState.getString((short) 266), this);
      }

      if (handled) {
        mode = MODE_PICK_DESTINATION;
        reinitialize();

      }
      break;
    }
  }

  /**
   * Receives the result of a contact import.
   */
  public void onListResult(int eventId, Vector result) {
    // Any open dialog is dismissed before the result is checked.
    AppDisplay.dismissDialog();
    
    // pendingAction holds the option awaiting a result; the import result is used only when case
    // 9 started it.
    switch (pendingAction) {
    case 9:
      // An eventId of 3 is passed to the chooser as the internal flag, and the current members go
      // with it alongside the imported result.
      boolean internal = (eventId == 3);
      RosterItem rosterContacts[] = group.getMemberArray();
      AppDisplay.showContactChooser(0, result, internal, rosterContacts, 1);
      break;
    }
  }

  /**
   * Handles a confirmed dialog; removes the group after a confirmed removal.
   */
  public void onDialogAccepted(int id) {
    AppDisplay.dismissDialog();
    
    // Case 14 was set when removal was confirmed from the edit submenu; any other pending value
    // only rebuilds the screen.
    switch (pendingAction) {
    case 14:
      // Every member loses this group's name, in the same way as in onLeftSoftKey, and the changes
      // are sent as a single update.
      Vector rosterItems = group.getMembers();
      String[] names = new String[rosterItems.size()];
      String[] jids = new String[rosterItems.size()];
      String[][] groups = new String[rosterItems.size()][];

      for (int i = 0; i < names.length; i++) {
        RosterItem ri = (RosterItem) rosterItems.elementAt(i);
        names[i] = ri.nickname;
        jids[i] = ri.getJid();

        if (ri.groups.length >= 2) {
          groups[i] = new String[ri.groups.length - 1];
          
          byte idx = 0;

          for (int j = 0; j < ri.groups.length; j++) {
            if (!ri.groups[j].equals(group.name)) {
              groups[i][idx++] = ri.groups[j];
            }
          }
          // The member keeps only its other groups locally as well.
          ri.groups = groups[i];
        }
        else {
          ri.groups = null;
        }
      }

      AppDisplay.showAlert(3, null, AppState.getString((short) 859), this);
      AppState.getRosterService().updateItems(names, jids, groups);
      // The group is removed from the state only after its members' updates have been built and
      // sent; the default group is then selected.
      AppState.getGroups().removeElement(group);

      AppState.selectGroup(AppState.getDefaultGroup());
      reinitialize();
      groups = null;
      break;
    default:
      reinitialize();
    }
    
    // The pending action goes back to -1 so that no later result is read as a pending action.
    pendingAction = -1;
  }

  /**
   * Sets the mode.
   */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * Sets the target group.
   */
  public void setGroup(Group group) {
    this.group = group;
  }

  public void onDialogDeclined(int id) {
    AppDisplay.dismissDialog();
  }
  
  /**
   * Receive result from input box.
   */
  public void onResult(String result) {
    // A null result ends with nothing done, while a blank or whitespace-only result shows the
    // error below for a rename or a create.
    if (result != null && result.trim().compareTo("") != 0) {
      result = result.trim();

      switch (pendingAction) {
      case 13:
        // Renaming changes the group's name and, in each member, replaces the first entry equal to
        // the old name; groups[i] refers to the member's own array.
        String oldName = group.name;

        // change container name to new one
        ((Contact) group).name = result;
        Vector rosterItems = group.getMembers();
        String[] names = new String[rosterItems.size()];
        String[] jids = new String[rosterItems.size()];
        String[][] groups = new String[rosterItems.size()][];

        for (int i = 0; i < names.length; i++) {
          RosterItem ri = (RosterItem) rosterItems.elementAt(i);
          names[i] = ri.nickname;
          jids[i] = ri.getJid();
          
          for (int j = 0; j < ri.groups.length; j++) {
            if (ri.groups[j].equals(oldName)) {
              ri.groups[j] = result;
              break;
            }
          }
          
          groups[i] = ri.groups;
        }
        
        AppState.getRosterService().updateItems(names, jids, groups);
        AppDisplay.showAlert(3, null, AppState.getString((short) 860), this);
        reinitialize();
        break;
      case 2:
        // The reserved name from string 328 is refused whatever its case, e.g. an all-uppercase
        // spelling; findGroup refuses names already in use.
        if (!result.toLowerCase().equals(AppState.getString((short) 328).toLowerCase())) {
          if (AppState.findGroup(result) == null) {
            Group g = new Group(result);
            g.setOwner(AppState.getAccountInfo().userId,
                AppState.getAccountInfo().displayName);
            // The new group is inserted just before the current last group, and the group screen
            // then opens in select mode (1) for its members.
            AppState.getGroups().insertElementAt(g, AppState.getGroups().size() - 1);
            AppDisplay.showGroupScreen(1, g);
          }
          else {
            AppDisplay.showAlert(3, null, AppState.getString((short) 332), this);
          }
        }
        else {
          AppDisplay.showAlert(3, null, AppState.getString((short) 333), this);
        }
        break;
      }
    }
    else if (result != null) {
      switch (pendingAction) {
      case 2:
      case 13:
        AppDisplay.showAlert(3, null, AppState.getString((short) 857), this); // display an error message
        break;
      }
    }
    
    // Every input result ends by clearing the pending action and restoring the previous screen.
    pendingAction = -1;
    AppDisplay.restoreScreen();
  }

  /**
   * Updates soft key labels and menu items for the current mode.
   */
  public void onStateChanged() {
    switch (mode) {
    case MODE_SELECT_CONTACTS:
      // The left soft key saves the selection and the right one cancels it.
      setLeftLabel(AppState.getString((short) 60));
      setRightLabel(AppState.getString((short) 14));
      break;
    case MODE_PICK_DESTINATION:
      // The pick-mode menu (left soft key) is set only when accounts exist, and the right label
      // (back) is set in either case.
      if (hasAccounts) {
        int i = 0;
        MenuWidget ml[] = new MenuWidget[3];
        ml[i++] = new MenuWidget(2, AppState.getString((short) 420),
            null, hasAccounts, false);
        ml[i++] = new MenuWidget(false);
        ml[i++] = new MenuWidget(3,
            AppState.getString((short) 22), null, hasAccounts, true);
        setMenuItems(ml);
        setLeftLabel(AppState.getString((short) 55));
      }
      setRightLabel(AppState.getString((short) 6));
      break;
    }
  }

  /**
   * Process selected dialog entries.
   */
  public void onDialogSelected(MenuWidget menu) {
    // The highlighted group becomes the target before any dispatch; a non-group selection leaves
    // the previous group in place.
    if (sortedItems.elementAt(selectedItem) instanceof Group) {
      group = (Group) sortedItems.elementAt(selectedItem);
    }

    switch (menu.anchorIndex) {
    // Choosing marks the group as chosen, makes it the selected group and returns to the previous
    // screen.
    case 1:
      group.chosen = true;
      AppState.selectGroup(group);
      AppDisplay.goBack();
      ScreenUpdater.update();
      break;
    case 2:
      // A new-group name of at most 25 characters is requested; the answer arrives in onResult
      // under case 2.
      pendingAction = 2;
      AppDisplay.showTextInput(null, this, AppState.getString((short) 757), null,
          25, TextField.NON_PREDICTIVE, false, null, null, false);
      break;

    case 3:
      MenuWidget[] ml;
      // The submenu for the default group is built only when one exists; its open label is string
      // 435 when the contact index knows the group, and string 489 otherwise.
      Group g = AppState.getDefaultGroup();
      
      if (g != null) {
        AppDisplay.getContactView().setTarget(g);
        AppDisplay.getContactView().refresh();
        g.update();
        boolean openEnabled = g.canOpen();
        boolean writeEnabled = g.canWrite();
        ContactIndex index = AppDisplay.getContactIndex();
        String s = AppState.getString((short) 489);

        if (index != null) {
          if (index.find(g.name) != null) {
            s = AppState.getString((short) 435);
          }
        }

        int i = 0;
        ml = new MenuWidget[2];
        ml[i++] = new MenuWidget(7, s, null,
            hasAccounts && openEnabled, false);
        ml[i++] = new MenuWidget(8,
            AppState.getString((short) 478), null, hasAccounts && writeEnabled, false);
        pushLabeledMenu(ml, menu, null);
        ml = null;
      }
      break;
    case 7:
      KineticScroller.select(1);
      AppDisplay.getContactView().open();
      break;
    case 8:
      KineticScroller.select(2);
      AppDisplay.getContactView().setTab(1);
      AppDisplay.getContactView().open();
      break;
    case 9:
      // pendingAction 9 lets onListResult accept the importer's result; earlier import items are
      // cleared first, and importing into the All group is refused.
      pendingAction = 9;

      // reset items from other imports
      AppDisplay.setImportItems((RosterItem[]) null);
      if (group.isAllGroup()) {
        // import into the ALL group not allowed
        AppDisplay.showError(17, 1);
      }
      else {
        ContactImporter ci = new ContactImporter(this);
        ci.start();
      }
      break;
    case 10:
      // The contact chooser opens with the current members for any group except All, which shows
      // error 18.
      if (group.isAllGroup()) {
        AppDisplay.showError(18, 1);
      }
      else {
        RosterItem[] items = group.getMemberArray();
        AppDisplay.showContactChooser(30, null, false,
            items, 1);
      }
      break;
    case 11:
      // For an ordinary group the members are recorded for export and exported only if
      // checkSync(false) returns true; for the All group, error 19 is shown when checkSync(true)
      // returns true.
      if (!group.isAllGroup()) {
        RosterItem[] items = group.getMemberArray();
        AppDisplay.setExportItems(items);
        boolean on = AppDisplay.checkSync(false) ;
      
        if (on == true) {
          AppDisplay.exportItems(items);
        }
      }
      else {
        boolean on = AppDisplay.checkSync(true);
        if (on == true) {
          AppDisplay.showError(19, 1);
        }
      }
      break;
    case 4:
      MenuWidget[] menuWidgets;
      int i = 0;
      boolean pimAvailable = false;
      boolean syncAvailable = false;
      boolean canRemove = false;
      
      group.update();

      boolean openEnabled = group.canOpen();
      boolean writeEnabled = group.canWrite();
      // extra starts at 1 for the always-enabled entry 9 and grows by one each for PIM and sync,
      // giving 3 to 5 entries; e.g. PIM without sync gives 2 + 2 = 4: entries 7, 8, 9, 10.
      int extra = 1;

      boolean deviceSyncEnabled = true;
      
      if (AppDisplay.pimAvailable) {
        extra++;
        pimAvailable = true;
      }
      
      if (AppDisplay.isSyncAvailable()) {
        extra++;
        syncAvailable = true;
      }

      // The import, chooser and export entries are enabled only when group.canSync returns true.
      canRemove = group.canSync();

      ContactIndex index = AppDisplay.getContactIndex();
      String s = AppState.getString((short) 489);

      if (index != null) {
        if (index.find(group.name) != null) {
          s = AppState.getString((short) 435);
        }
      }

      menuWidgets = new MenuWidget[2 + extra];
      menuWidgets[i++] = new MenuWidget(7, s, null, openEnabled,
          false);
      menuWidgets[i++] = new MenuWidget(8,
          AppState.getString((short) 478), null, writeEnabled, false);

      if (deviceSyncEnabled) {
        menuWidgets[i++] = new MenuWidget(9,
            AppState.getString((short) 753), null, canRemove, false);
      }
      
      if (pimAvailable) {
        menuWidgets[i++] = new MenuWidget(10,
            AppState.getString((short) 481), null, canRemove, false);
      }
      
      if (syncAvailable) {
        menuWidgets[i++] = new MenuWidget(11,
            AppState.getString((short) 482), null, canRemove, false);
      }
      
      pushMessage(menuWidgets, menu, null);
      break;
    case 5:
      // The edit submenu: entry 12 edits members and needs accounts, 13 renames and 14 removes;
      // each sets pendingAction when chosen.
      i = 0;
      menuWidgets = new MenuWidget[3];
      menuWidgets[i++] = new MenuWidget(12,
          AppState.getString((short) 36), null, hasAccounts, false);
      menuWidgets[i++] = new MenuWidget(13,
          AppState.getString((short) 758), null, true, false);
      menuWidgets[i++] = new MenuWidget(14,
          AppState.getString((short) 440), null, true, false);
      pushMessage(menuWidgets, menu, null);
      break;
    case 12:
      pendingAction = 12;
      AppDisplay.showGroupScreen(1, group);
      break;
    case 13:
      pendingAction = 13;
      // The rename input starts with the current name, limited to 25 characters, and onResult
      // handles it as case 13.
      AppDisplay.showTextInput(null, this, AppState.getString((short) 758), ((Contact)group).name, 25,
          TextField.NON_PREDICTIVE, false, null, null, false);
      break;
    case 14:
      pendingAction = 14;
      // Confirmation arrives in onDialogAccepted, which reads pendingAction 14 and removes the
      // group.
      AppDisplay.showAlert(7, null, AppState.formatString((short) 329, ((Contact)group).name), this);
      break;
    }
  }
}

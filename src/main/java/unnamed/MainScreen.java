/*
 * Runs the main roster screen: it builds the options menu and the menu of pending items, handles
 * the numbered menu commands in onDialogSelected, and paints the header bar and a notification
 * icon. Each MenuWidget built here carries a command number that matches a case in
 * onDialogSelected. A confirmation first sets pendingAction and then shows a dialog;
 * onDialogAccepted, onDialogDeclined or onDialogClosed later act on that value and reset it to -1.
 * The roster rows live in rosterList, which layoutItems creates again on each layout.
 * selectedObject holds the chosen contact or group for the contact commands.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainScreen extends ListScreen implements ScreenListener, CommandListener, ResponseListener, SessionListener, RosterItemHandler
{
  /**
   * Lazily created by getInstance and reused from then on.
   */
  private static MainScreen instance;
  /**
   * Replaced by each layoutItems call and null before the first one. Some methods check it for
   * null; updateListItem, refreshView, relayoutList, refreshItems and handleOfflineContacts do
   * not, so they need a layout to have run.
   */
  public TextUtil rosterList;
  /**
   * The confirmation the next onDialogAccepted acts on; -1 when none is pending.
   */
  private int pendingAction = -1;
  /**
   * Set by the contact submenu (case 16). The open, remove and edit commands (18, 19, 20) and the
   * removal in onDialogAccepted read this contact rather than selectedObject.
   */
  private RosterItem selectedContact;
  /**
   * Holds either a RosterItem or a ContactGroup. getSelectedItems and isMultiSelect branch on
   * which type it is.
   */
  private Object selectedObject;
  /**
   * These notification icons are loaded on first use in paintContent. reload drops the message,
   * auth and chat icons so they load again.
   */
  private static Image messageIcon;
  private static Image authIcon;
  private static Image chatIcon;
  private static Image fileIcon;
  private static Image voicemailIcon;
  /**
   * These status icons are loaded when the class loads. They are used by the status submenu (case
   * 8).
   */
  private static Image onlineIcon = MediaPlayerHelper.loadIcon("nimbuzzonline");
  private static Image awayIcon = MediaPlayerHelper.loadIcon("away");
  private static Image dndIcon = MediaPlayerHelper.loadIcon("dnd");
  /**
   * A grey copy of onlineIcon, made once at class load for the fourth entry of the status submenu.
   */
  private static Image fadedOnlineIcon = TextUtil.toGrayscale(onlineIcon);

  /**
   * These listener callbacks, down to onOpened, have no effect on this screen.
   */
  public void onListResult(int type, Vector items)
  {
  }

  public void onError(Exception exception, boolean flag)
  {
  }

  public void onMessage(int type, AppController message)
  {
  }

  public void onData(byte[] data, long length)
  {
  }

  public void onElement(XmlElement element)
  {
  }

  public void onRawData(byte[] data)
  {
  }

  public void onSetSoftkey()
  {
  }

  public void onClosed()
  {
  }

  public void onSetSelectability()
  {
  }

  public void onOpened()
  {
  }

  /**
   * While a menu is open, the rebuild is deferred by setting needsRefresh. onStateChanged is the
   * hook that reloads rows after such a deferred refresh.
   */
  public void updateMenu()
  {
    if (!menuOpen)
    {
      // j is the next free slot. It starts after the two chat entries when they are present.
      boolean hasChats = false;
      int j = 0;

      ChatSession chatSession = display.getChatSession();
      int extra = 0;

      // The open-chats entry and its separator are added only when the chat session has at least
      // one item.
      if ((chatSession != null) && (chatSession.getItems() != null) && (chatSession.getItems().size() > 0))
      {
        extra += 2;

        hasChats = true;
      }
      // The full version adds two more entries, 9 and 122.
      if (Nimbuzz.isFullVersion())
      {
        extra += 2;
      }

      String unreadSuffix = "";
      if (AppState.getUnreadTotal() > 0) {
        // With 3 unread, the suffix becomes " (3)". That suffix is added to entry 100's label.
        unreadSuffix = new StringBuffer().append(unreadSuffix).append(" ").append("(").append(AppState.getUnreadTotal()).append(")").toString();
      }

      // Ten entries are always added. The array is sized so it is exactly filled: with chats and
      // the full version it holds 10 + 2 + 2 = 14; with neither it holds 10.
      MenuWidget[] menu = new MenuWidget[10 + extra];

      if (hasChats)
      {
        // Command 5 leads to case 5, which opens the chats. The entry built with a bare boolean
        // acts as a separator slot.
        menu[0] = new MenuWidget(5, AppController.getString((short) 43));
        menu[1] = new MenuWidget(false);
        j += 2;
      }

      menu[(j++)] = new MenuWidget(52, AppController.getString((short) 737), null, true, false);

      if (Nimbuzz.isFullVersion()) {
        menu[(j++)] = new MenuWidget(9, AppController.getString((short) 49), null, true, false);
      }

      menu[(j++)] = new MenuWidget(false);
      menu[(j++)] = new MenuWidget(121, AppController.getString((short) 495), null, true, true);
      menu[(j++)] = new MenuWidget(115, AppController.getString((short) 864), false, false);
      menu[(j++)] = new MenuWidget(false);
      menu[(j++)] = new MenuWidget(116, AppController.getString((short) 781), null, true, true);
      menu[(j++)] = new MenuWidget(100, new StringBuffer().append(AppController.getString((short) 463)).append(unreadSuffix).toString(), null, true, true);

      if (Nimbuzz.isFullVersion()) {
        menu[(j++)] = new MenuWidget(122, AppController.getString((short) 787), null, true, false);
      }
      menu[(j++)] = new MenuWidget(3, AppController.getString((short) 789), false, false);
      menu[(j++)] = new MenuWidget(false);
      menu[(j++)] = new MenuWidget(4, AppController.getString((short) 38), false, false);

      // The finished array replaces the previous menu. The right label is cleared at the same
      // time.
      setMenuItems(menu);
      setRightLabel(null);
    }
    else {
      needsRefresh = true;
    }
  }

  /**
   * Opens whatever is pending, chosen from AppState.pendingCounts. With one pending item it opens
   * that item directly. With several items of one type it opens that type's list. With several
   * types it shows a secondary menu, or the inbox when direct is true.
   */
  public void showMenu(boolean direct)
  {
    int types = 0;
    int lastType = -1;
    int total = 0;

    // types counts the non-zero slots and lastType keeps the highest such index. Example: counts
    // {0,0,0,2,0,0,0} give total 2, types 1, lastType 3.
    for (int m = 0; m < AppState.pendingCounts.length; ++m)
    {
      total += AppState.pendingCounts[m];

      if (AppState.pendingCounts[m] > 0) {
        lastType = m;
        ++types;
      }
    }

    // When total is 0, lastType stays -1 and the lower switch matches no case, so nothing opens.
    if (total > 1)
    {
      if (types == 1)
      {
        // Each slot index maps to its list. Example: slot 3 opens list 5 and slot 4 opens the
        // chats; other indexes do nothing.
        switch (lastType)
        {
        case 0:
          display.openList(1, true);
          break;
        case 5:
          display.openList(6, true);
          break;
        case 6:
          display.openList(7, true);
          break;
        case 3:
          display.openList(5, true);
          break;
        case 4:
          display.openChats();
        }
      }
      else if (!direct)
      {
        // The screen takes the session listener while the secondary menu is built.
        AppController.getSession().setSessionListener(this);

        if (secondaryMenu != null) {
          secondaryMenu = null;
        }
        // while false, entries without pending items are left out
        boolean showAllEntries = false;
        int size = 0;
        int unread = 0;
        // Because showAllEntries is false, this unread count is always read. The messages entry
        // then uses command 65 rather than 61.
        if (!showAllEntries) {
          unread = AppController.getUnreadCount(1);
        }

        int requestCount = AppController.getTransferCount();

        int fileCount = AppController.getUnreadCount(6);

        boolean showRequests = false;
        boolean showFiles = false;
        boolean showVoicemails = false;
        boolean showMessages = false;
        int messagesCommand = 61;
        boolean showChats = false;
        int voicemailCount = AppController.getUnreadCount(7);
        if (!showAllEntries) {
          messagesCommand = 65;
        }

        String messagesLabel = AppController.getString((short) 463);
        // size counts the entries that will be shown, so the menu array below is filled with no
        // gaps.
        if (unread > 0)
        {
          size++;
          showMessages = true;
          messagesLabel = new StringBuffer().append(messagesLabel).append(" (").append(unread).append(")").toString();
        }

        String voicemailsLabel = AppController.getString((short) 94);
        if (voicemailCount > 0)
        {
          showVoicemails = true;
          size++;
          voicemailsLabel = new StringBuffer().append(voicemailsLabel).append(" (").append(voicemailCount).append(")").toString();
        }
        else if (showAllEntries)
        {
          size++;
          showVoicemails = true;
        }

        String requestsLabel = AppController.getString((short) 88);
        if (requestCount > 0)
        {
          requestsLabel = new StringBuffer().append(requestsLabel).append(" (").append(requestCount).append(")").toString();
          showRequests = true;
          size++;
        }

        // The chats entry depends only on active chats; no count is shown in its label.
        if (display.hasActiveChats())
        {
          size++;
          showChats = true;
        }

        int filesCommand = 82;
        if (!showAllEntries) {
          filesCommand = 78;
        }
        String filesLabel = AppController.getString((short) 41);
        if (fileCount > 0) {
          filesLabel = new StringBuffer().append(filesLabel).append(" (").append(fileCount).append(")").toString();
        }
        // With showAllEntries false, this reduces to fileCount > 0. Files then use command 78,
        // which opens the single file or the file list.
        if (showAllEntries || (!showAllEntries && (fileCount > 0)))
        {
          showFiles = true;
          size++;
        }

        int n = 0;
        // Example: 2 unread messages, 1 request, active chats and no voicemail or files give size
        // 3. The entries are chats, "messages (2)" with command 65, and "requests (1)" with
        // command 64.
        MenuWidget[] menu = new MenuWidget[size];

        if (showChats)
        {
          menu[0] = new MenuWidget(60, AppController.getString((short) 464), null, true, false);
          ++n;
        }

        if (showMessages)
        {
          menu[(n++)] = new MenuWidget(messagesCommand, messagesLabel, null, true, false);
        }
        if (showVoicemails)
        {
          menu[(n++)] = new MenuWidget(89, voicemailsLabel, null, true, false);
        }
        if (showFiles)
        {
          menu[(n++)] = new MenuWidget(filesCommand, filesLabel, null, true, false);
        }
        if (showRequests)
        {
          // Requests is always the last entry, so n is not advanced.
          menu[n] = new MenuWidget(64, requestsLabel, null, true, false);
        }

        // secondaryMode also hides the notification icon in paintContent.
        secondaryMenu = new SoftMenu(menu, -1, this, this, false, -1, 3);

        secondaryMode = true;
      }
      else {
        display.openInbox(8);
      }
    }
    else switch (lastType)
      {
      // A single pending item is opened directly instead of through a list.
      case 0:
        {
        // getPendingMessage returns the first unread message, or the last one when all are read.
        // That is why the read flag is checked before markRead.
        AppController message = getPendingMessage(1);

        if (message != null)
        {
          display.openMessage(1, message, true);

          if (!message.read)
          {
            AppController.markRead(1, message.id, true);
          }
        }
        }
        break;
      case 5:
        openPendingMessage();
        break;
      case 6:
        {
        // Slot 6 messages are marked read before the view item is made from them and opened.
        AppController message = getPendingMessage(7);

        if (message != null)
        {
          AppController.markRead(7, message.id, true);

          AppController viewItem = AppController.createViewItem(message);

          display.openItem(15, viewItem);
        }
        }
        break;
      case 3:
        {
        // Only the first pending contact is opened. The saved view context is restored first.
        Vector contacts = AppController.getPendingContacts();

        if ((contacts != null) && (contacts.size() > 0))
        {
          RosterItem rosterItem = (RosterItem)contacts.elementAt(0);

          display.restoreView(AppState.getPendingContext());
          display.openContact(1, rosterItem, true);
        }
        }
        break;
      case 4:
        display.openChats();
      }
  }

  /**
   * Handles a chosen menu entry by its anchorIndex, the command number it was built with. Some
   * commands open further submenus whose entries come back here; others store pendingAction for a
   * later dialog callback.
   */
  public void onDialogSelected(MenuWidget widget)
  {
    switch (widget.anchorIndex)
    {
    case 8:
      {
      // The away and dnd icons are drawn over the online icon, offset by the difference in size.
      // Example: a 16-pixel online icon with a 10-pixel away icon gives offsets of 6 and 6.
      int offsetX = onlineIcon.getWidth() - awayIcon.getWidth();
      int offsetY = onlineIcon.getHeight() - awayIcon.getHeight();
      int status = AppController.getPresence().code;
      // Each status entry is disabled when it is the current presence code (0, 2, 4 or 5). Case 84
      // maps the entry index 0 to 3 onto those same codes.
      MenuWidget onlineItem = new MenuWidget(84, AppController.getString((short) 469), onlineIcon, status != 0, false);
      MenuWidget awayItem = new MenuWidget(84, AppController.getString((short) 423), onlineIcon, awayIcon, offsetX, offsetY, status != 2, false);
      MenuWidget dndItem = new MenuWidget(84, AppController.getString((short) 444), onlineIcon, dndIcon, offsetX, offsetY, status != 4, false);

      MenuWidget fadedItem = new MenuWidget(84, AppController.getString((short) 422), fadedOnlineIcon, status != 5, false);
      // This entry carries command 109, which asks for confirmation with pendingAction 10.
      MenuWidget otherItem = new MenuWidget(109, AppController.getString((short) 82), onlineIcon.getHeight(), true, false);
      MenuWidget[] items = { onlineItem, awayItem, dndItem, fadedItem, otherItem };
      // wasMenuOpen chooses between a titled submenu and a plain pushed list.
      if (wasMenuOpen)
        pushLabeledMenu(items, widget, AppController.getString((short) 785));
      else
        pushMessage(items, widget, null);
      }
      break;
    case 9:
      // A restricted state skips the account lookup and opens contact screen 12 instead.
      if (!AppController.getState().restricted)
      {
        AppController[] accounts = AppController.getAccounts();

        if ((accounts != null) && (accounts.length != 0)) {
          display.openAccounts(8, accounts);
        } else {
          // pendingAction 8 makes onDialogAccepted(7) start a BlockTask once the dialog is accepted.
          pendingAction = 8;
          display.showDialog(7, null, AppController.getString((short) 369), this);
        }
      }
      else
      {
        display.openContactScreen(12, null); } break;
    case 3:
      display.openSettings(27);
      break;
    case 48:
      // As for info [97]: onResponse shows the profile only while an action is pending.
      pendingAction = 6;
      display.openProfile(null, 5);
      break;
    case 15:
      // The jid comes from selectedObject, so it must be a RosterItem here. The cast fails when a
      // group is selected.
      pendingAction = 6;
      display.openProfile(((RosterItem)selectedObject).jid, 1);
      break;
    case 4:
      // pendingAction 9 makes onDialogAccepted(7) start the exit; the dialog of type 16 shown there
      // ends it in onDialogClosed.
      pendingAction = 9;
      display.showConfirmDialog(7, null, null, AppController.getString((short) 853), this);
      break;
    case 5:
      display.openChats();
      break;
    case 16:
      {
      // The contact is copied into selectedContact, so the submenu's commands 18, 19 and 20 still
      // see it after selectedObject changes.
      selectedContact = ((RosterItem)selectedObject);
      MenuWidget openItem = new MenuWidget(18, AppController.getString((short) 740), null, true, false);
      // Removal is disabled for protected contacts and editing for read-only ones.
      MenuWidget removeItem = new MenuWidget(19, AppController.getString((short) 31), null, !selectedContact.isProtected(), false);
      MenuWidget editItem = new MenuWidget(20, AppController.getString((short) 746), null, !selectedContact.isReadOnly(), false);
      MenuWidget[] items = { openItem, removeItem, editItem };
      pushMessage(items, widget, null);
      }
      break;
    case 92:
      // For a single contact, the recipients are set and the file is sent only if
      // checkFileAccess(false) passes. A multi-select group opens picker 19 instead.
      if (!isMultiSelect())
      {
        RosterItem[] selectedItems = getSelectedItems();
        display.setRecipients(selectedItems);
        if (display.checkFileAccess(false))
          display.sendFileTo(selectedItems);
      }
      else if (display.checkFileAccess(true)) {
        display.openPicker(19, -1);
      }
      break;
    case 106:
      {
      ContactGroup group = AppController.getSelectedGroup();
      // Nothing happens when no group is selected. Otherwise the group becomes the selection
      // before its items are moved.
      if (group != null)
      {
        setSelectedObject(group);
        clearSelection();

        // pendingAction 3 makes a later onDialogAccepted(3) return to the main screen.
        pendingAction = 3;
        KineticScroller.setTarget(2);
        display.moveContacts(getSelectedItems());
      }
      }
      break;
    case 76:
      // A multi-select group clears the preset selection and opens picker 17. A single contact is
      // preset and goes straight to the composer.
      if (isMultiSelect())
      {
        display.setSelection(null);
        display.openPicker(17, -1);
      }
      else
      {
        display.setSelection(getSelectedItems());
        display.openComposer();
      }
      break;
    case 107:
      if (display.checkFileAccess(true))
        display.openPicker(19, -1);
      break;
    case 108:
      display.openItem(51, null);
      break;
    case 91:
      pendingAction = 3;
      KineticScroller.setTarget(2);
      display.moveContacts(getSelectedItems());
      break;
    case 105:
      display.openPicker(18, -1);
      break;
    case 104:
      display.setSelection(null);
      display.openPicker(17, -1);
      break;
    case 100:
      {
      // Four entries are always present (101, 108, 102, 106) and the message entry is always
      // added. Example: with multi-chat and file transfer both enabled, size is 4 + 1 + 1 + 1 = 7.
      boolean multiChat = false;

      int size = 4;
      if (display.multiChatEnabled)
      {
        multiChat = true;
        ++size;
      }
      boolean showMessageItem = true;
      if (showMessageItem)
        ++size;
      boolean fileTransfer = display.isFileTransferSupported();

      if (fileTransfer) {
        ++size;
      }
      boolean canMove = false;

      ContactGroup group = AppController.getSelectedGroup();
      // With no selected group, canMove and hasContacts stay false. The move, message, multi-chat
      // and file entries are then disabled.
      if (group != null)
        canMove = group.canMove();
      boolean hasContacts = false;

      if (group != null) {
        hasContacts = group.hasContacts();
      }
      int unread = AppState.getUnreadTotal();

      String unreadSuffix = "";
      if (unread > 0) {
        unreadSuffix = new StringBuffer().append(unreadSuffix).append(" ").append("(").append(unread).append(")").toString();
      }
      int k = 0;

      MenuWidget[] items = new MenuWidget[size];

      items[(k++)] = new MenuWidget(101, new StringBuffer().append(AppController.getString((short) 793)).append(unreadSuffix).toString(), null, true, false);
      items[(k++)] = new MenuWidget(108, AppController.getString((short) 751), null, true, false);
      items[(k++)] = new MenuWidget(102, AppController.getString((short) 483), null, true, false);
      items[(k++)] = new MenuWidget(106, AppController.getString((short) 480), null, canMove, false);
      if (showMessageItem)
        items[(k++)] = new MenuWidget(104, AppController.getString((short) 753), null, hasContacts, false);
      if (multiChat)
        items[(k++)] = new MenuWidget(105, AppController.getString((short) 481), null, hasContacts, false);
      if (fileTransfer)
        items[(k++)] = new MenuWidget(107, AppController.getString((short) 482), null, hasContacts, false);
      pushLabeledMenu(items, widget, AppController.getString((short) 786));
      }
      break;
    case 113:
      {
      MenuWidget[] items = new MenuWidget[2];

      // Exactly one of the two view entries is enabled: the one that would change the current view
      // option.
      boolean viewOption = AppController.isViewOptionSet();
      items[0] = new MenuWidget(117, AppController.getString((short) 264), null, !viewOption, false);
      items[1] = new MenuWidget(118, AppController.getString((short) 671), null, viewOption, false);
      pushLabeledMenu(items, widget, AppController.getString((short) 785));
      }
      break;
    case 102:
      display.openList(2, true);
      break;
    case 112:
      // Exit is prepared before the session disconnects.
      AppController.prepareExit();
      AppController.getSession().disconnect();
      // Signed out: back to the login form.
      display.showScreen(3);
      break;
    case 121:
      {
      String label = "";
      // The filter entry's label reflects the filter's current state. Command 114 toggles it.
      if (!AppController.isFilterOn())
      {
        label = AppController.getString((short) 632);
      }
      else
      {
        label = AppController.getString((short) 485);
      }
      MenuWidget filterItem = new MenuWidget(114, label, null, true, false);

      MenuWidget viewItem = new MenuWidget(113, AppController.getString((short) 487), null, true, true);

      MenuWidget[] items = { filterItem, viewItem };
      pushLabeledMenu(items, widget, AppController.getString((short) 785));
      }
      break;
    case 114:
      // The list is marked dirty before refreshView, so the roster rebuild applies the new filter.
      AppController.toggleFilter();
      markListDirty();
      refreshView();
      break;
    case 115:
      display.openPage(2);
      break;
    case 116:
      {
      // The eight slots include two separators at indexes 3 and 6.
      MenuWidget[] items = new MenuWidget[8];

      items[0] = new MenuWidget(27, AppController.getString((short) 428), null, true, false);
      items[1] = new MenuWidget(28, AppController.getString((short) 458), null, true, false);
      items[2] = new MenuWidget(29, AppController.getString((short) 476), null, true, false);
      items[3] = new MenuWidget(false);
      items[4] = new MenuWidget(30, AppController.getString((short) 437), null, true, false);
      items[5] = new MenuWidget(31, AppController.getString((short) 436), null, true, false);
      items[6] = new MenuWidget(false);

      // The entry for command 32 is enabled only when history exists.
      boolean hasHistory = AppController.getHistory().size() != 0;

      items[7] = new MenuWidget(32, AppController.getString((short) 431), null, hasHistory, false);

      pushLabeledMenu(items, widget, AppController.getString((short) 781));
      }
      break;
    case 117:
      AppController.setViewOption(true);
      refreshView();
      break;
    case 101:
      display.openInbox(8);
      break;
    case 52:
      display.openContactScreen(2, null);
      break;
    case 118:
      AppController.setViewOption(false);
      refreshView();
      break;
    case 122:
      display.openExtras();
      break;
    case 55:
      {
      // k counts the entries after the first. Example: with multi-chat on, k is 2 and the array
      // holds 110, 111, 112; with it off, the array holds 110, 112.
      int k = 0;
      k++;

      if (display.multiChatEnabled) {
        k++;
      }
      MenuWidget[] items = new MenuWidget[1 + k];

      items[0] = new MenuWidget(110, AppController.getString((short) 452), null, true, false);
      // k is reset and now acts as the fill index, so entry 112 always lands in the last slot.
      k = 0;
      k++;
      if (display.multiChatEnabled) {
        items[k] = new MenuWidget(111, AppController.getString((short) 451), null, true, false);
        k++;
      }
      items[k] = new MenuWidget(112, AppController.getString((short) 430), null, true, false);
      if (wasMenuOpen)
        pushLabeledMenu(items, widget, AppController.getString((short) 785));
      else
        pushMessage(items, widget, null);
      }
      break;
    case 109:
      pendingAction = 10;
      display.showConfirmDialog(7, null, null, AppController.getString((short) 854), this);
      break;
    case 110:
      display.launchedFromMenu = true;

      display.openComposer();
      break;
    case 89:
      display.openInbox(7);
      break;
    case 82:
      display.openList(6, true);
      break;
    case 111:
      display.launchedFromMenu = true;
      display.openItem(30, null);
      break;
    case 84:
      // widget.index is the entry's position in the status submenu built by case 8.
      switch (widget.index)
      {
      case 0:
        AppController.setStatus(0);
        break;
      case 1:
        AppController.setStatus(2);
        break;
      case 2:
        AppController.setStatus(4);
        break;
      case 3:
        // Status 5 is set directly only when allowed; otherwise prompt 76 is shown, and its
        // onDialogAccepted(76) sets status 5.
        if (AppController.getState().invisibleAllowed) {
          AppController.setStatus(5);
        }
        else {
          display.showPrompt(76, this);
        }
      }
      // Both the status icon and the display's status refresh after any choice. This includes the
      // prompt path, where the status has not changed yet.
      rosterList.updateStatusIcon();
      display.refreshStatus();
      break;
    case 12:
      KineticScroller.setTarget(1);
      // Calls ListScreen's showItem directly, bypassing the override here that would reopen the
      // contact menu.
      super.showItem((RosterItem)selectedObject);
      break;
    case 97:
      {
      pendingAction = 6;
      RosterItem contact = (RosterItem)selectedObject;
      // This screen must be the response listener for onResponse to see the info reply;
      // onDialogDeclined(1) removes it again.
      AppController.getSession().setResponseListener(this);
      display.showDialog(1, null, AppController.getString((short) 398, contact.getName()), this);

      // The jid with its resource is stored so onResponse can match the reply's sender against it.
      display.pendingJid = new StringBuffer().append(contact.jid).append(contact.getResource()).toString();

      AppController.getSession().requestInfo(display.pendingJid);
      }
      break;
    case 58:
      display.openInbox(8);
      break;
    case 60:
      display.openChats();
      break;
    case 87:
      if (!isMultiSelect())
      {
        RosterItem[] selectedItems = getSelectedItems();
        // A single contact starts transfer 30 at once. A multi-select group opens picker 18.
        display.startTransfer(30, null, false, selectedItems, null, 0L);
      }
      else {
        display.openPicker(18, -1); } break;
    case 20:
      display.openContactScreen(5, selectedContact);
      break;
    case 78:
      // With at most one unread file, it is opened directly. Otherwise the file list 6 opens.
      if (AppController.getUnreadCount(6) <= 1)
        openPendingMessage();
      else {
        display.openList(6, true);
      }
      break;
    case 59:
      display.openInbox(2);
      break;
    case 19:
      // The removal itself waits for onDialogAccepted(7) with pendingAction 2.
      pendingAction = 2;
      display.showDialog(7, null, AppController.getString((short) 438, selectedContact.getName()), this);
      break;
    case 65:
      display.openInbox(1);
      break;
    case 61:
      {
      int unread = AppController.getUnreadCount(1);
      String label = AppController.getString((short) 793);

      if (unread > 0) {
        label = new StringBuffer().append(label).append(" ").append("(").append(unread).append(")").toString();
      }
      MenuWidget inboxItem = new MenuWidget(58, label, null, true, false);

      MenuWidget otherItem = new MenuWidget(59, AppController.getString((short) 483), null, true, false);

      MenuWidget[] items = { inboxItem, otherItem };
      pushLabeledMenu(items, widget, null);
      }
      break;
    case 64:
      display.openInbox(5);
      break;
    case 49:
      pendingAction = 6;
      display.openProfile(null, 9);
      break;
    case 29:
      display.openSettingsPage(5);
      break;
    case 31:
      display.openSettingsPage(3);
      break;
    case 32:
      {
      // Open chats are closed before the login state, chats and history are cleared and the main
      // screen is shown again.
      ChatSession chatSession = display.getChatSession();

      if ((chatSession != null) && (chatSession.getItems().size() > 0))
      {
        chatSession.closeAll();
      }

      AppState.setLoggedIn(false);

      AppController.clearChats();

      AppController.getHistory().clear();

      display.showMainScreen();
      }
      break;
    case 18:
      display.openContactScreen(4, selectedContact);
      break;
    case 28:
      display.openSettingsPage(1);
      break;
    case 30:
      display.openSettingsPage(2);
      break;
    case 27:
      display.openSettingsPage(9);
    }
  }

  /**
   * A roster row opened again after being selected (TextUtil sets it with setSelectedObject first)
   * shows its contact menu; any other item opens its chat.
   */
  public void showItem(RosterItem item)
  {
    if ((item != null) && (item == selectedObject))
      showContactMenu(item);
    else
      super.showItem(item);
  }

  /**
   * Builds the per-contact menu with each entry enabled by what the contact allows. The menu is
   * titled with the contact's name.
   */
  public void showContactMenu(RosterItem item)
  {
    boolean canViewProfile = item.canViewProfile();
    boolean canChat = item.canChat(false);
    boolean canMove = item.canMove();
    item.isOnline();
    boolean hasProfile = item.hasProfile();
    boolean canMessage = item.canMessage();

    String chatLabel = AppController.getString((short) 488);
    ChatSession chatSession = display.getChatSession();
    // An existing chat with this contact changes the label of the chat entry.
    if ((chatSession != null) && (chatSession.containsItem(item)))
      chatLabel = AppController.getString((short) 434);
    boolean showMessageItem = true;
    // j counts five fixed slots (12, 97, 91, the separator and 16). The message entry is always
    // added but not counted, so the array is j + 1. Example: with a profile, file transfer and
    // multi-chat, j is 8 and all 9 slots are filled.
    int j = 5;
    if (hasProfile)
      ++j;
    boolean fileTransfer = display.isFileTransferSupported();

    if (fileTransfer)
      ++j;
    boolean multiChat = display.multiChatEnabled;
    if (multiChat)
      ++j;
    int k = 0;

    MenuWidget[] menu = new MenuWidget[j + 1];

    menu[(k++)] = new MenuWidget(12, chatLabel, null, canChat, false);
    menu[(k++)] = new MenuWidget(97, AppController.getString((short) 475), null, canViewProfile, false);
    menu[(k++)] = new MenuWidget(91, AppController.getString((short) 480), null, canMove, false);
    if (fileTransfer)
      menu[(k++)] = new MenuWidget(92, AppController.getString((short) 482), null, canMove, false);
    if (showMessageItem)
      menu[(k++)] = new MenuWidget(76, AppController.getString((short) 753), null, canMessage, false);
    if (multiChat)
      menu[(k++)] = new MenuWidget(87, AppController.getString((short) 481), null, canMessage, false);
    if (hasProfile)
      menu[(k++)] = new MenuWidget(15, AppController.getString((short) 496), null, true, false);
    menu[(k++)] = new MenuWidget(false);
    menu[(k++)] = new MenuWidget(16, AppController.getString((short) 470), null, true, true);

    addDialog(MenuWidget.createList(menu, this, this, item.getName()));
  }

  /**
   * Type 4 replies become an alert. Any other reply is checked in turn as a status reply, an item
   * list, and finally an info reply for a pending request.
   */
  public void onResponse(IqPacket packet, int type)
  {
    switch (type) {
    case 4:
      {
      String text = AppState.getErrorText(packet);

      // When there is no error text but the packet has items, a fixed message is used. Otherwise a
      // packet with info replaces the text with the info message, even when error text was
      // present.
      if ((text == null) && (AppState.hasItems(packet)))
      {
        text = AppController.getString((short) 296);
      }
      else if (AppState.hasInfo(packet))
      {
        String info = AppState.getInfoText(packet);

        // Missing info text is formatted as an empty string rather than left null.
        if (info == null) {
          info = "";
        }
        text = AppController.getString((short) 295, info);
      }

      if (text != null) {
        display.showAlert(text, true, false); }
      }
      break;
    default:
      if (AppState.isStatusResponse(packet))
      {
        String statusText = AppState.getStatusText(packet);
        AppState state = AppController.getState();
        // hasStatusText is true only for a non-empty text. The text itself, even null, is stored
        // as it is.
        boolean hasText = (statusText != null) && (statusText.length() > 0);
        state.hasStatusText = hasText;
        AppController.getState().statusText = statusText;

        display.openSettings(24);
      }
      else if (AppState.hasItems(packet))
      {
        Vector items = AppState.getItems(packet);

        if ((items != null) && (items.size() > 0))
        {
          // The media type chooses transfer 21 or 20. An empty item list reports that no media of
          // that type was found.
          if (display.mediaType.equals("voicemessage"))
            display.startTransfer(21, items, false, null, null, 0L);
          else {
            display.startTransfer(20, items, false, null, null, 0L);
          }
          display.closeDialog();
        }
        else {
          String mediaName = AppController.getMediaName(display.mediaType);

          display.showAlert(AppController.getString((short) 381, mediaName), false, false);
        }
      }
      else if ((AppState.hasInfo(packet)) && (pendingAction != -1))
      {
        if (packet.getFrom().equals(display.pendingJid))
        {
          display.showContactInfo(packet);
          display.closeDialog();
        }
      }
    }
  }

  /** A profile asked from another screen (a room's participant): onResponse shows it as for info [97]. */
  void showProfile(String jid, int mode)
  {
    pendingAction = 6;
    display.openProfile(jid, mode);
  }

  /**
   * Closes the dialog, then acts on the pair of dialog type and pendingAction. pendingAction is
   * always reset to -1 at the end, so each pending confirmation is used at most once.
   */
  public void onDialogAccepted(int type)
  {
    display.closeDialog();
    switch (type)
    {
    case 3:
      switch (pendingAction)
      {
      // Only pendingAction 3, set by the move commands, returns to the main screen.
      case 3:
        display.showMainScreen();
      }
      break;
    case 7:
      // pendingAction tells which confirmation was accepted
      switch (pendingAction)
      {
      case 2:
        // The contact is removed locally, the server is told with command 4, and the view is
        // refreshed. Accepting the notice dialog 3 afterwards does nothing more, because
        // pendingAction is reset first.
        AppController.removeContact(selectedContact);
        AppController.getSession().sendCommand(selectedContact.jid, null, 4, null);
        refreshView();

        display.showDialog(3, null, AppController.getString((short) 861), this); break;
      case 9:
        // The exit dialog 16 is shown before the exit starts. Closing it later calls finishExit in
        // onDialogClosed.
        display.showConfirmDialog(16, null, null, AppController.getString((short) 407), this);

        Nimbuzz.startExit(); break;
      case 8:
        display.showConfirmDialog(38, null, null, AppController.getString((short) 389), this);

        new BlockTask(this).execute(); break;
      case 10:
        ChatSession chatSession = display.getChatSession();

        // Open chats are closed before the main screen is shown and the display quits.
        if ((chatSession != null) && (chatSession.getItems().size() > 0))
        {
          chatSession.closeAll();
        }

        display.showMainScreen();
        display.quit();
      }
      break;
    case 76:
      // Accepting prompt 76 sets status 5, the one that case 84 could not set directly.
      AppController.setStatus(5);
    }
    pendingAction = -1;
  }

  public void paintContent(Graphics graphics) {
    // The icon is drawn only when a notification is set and no secondary menu, menu, dialog or
    // overlay covers the screen.
    if ((AppState.notificationType != -1) && (!secondaryMode) && (!menuOpen) && ((dialogStack == null) || 
      (dialogStack.empty())) && (display.getOverlay() == null))
    {
      // The icon is right-aligned with a margin. Example: screen width 240 and a 16-pixel icon
      // give x = 234 - 17 = 217. The size of the message icon is used for every type.
      int x = ListScreen.screenWidth - 1 - 5;
      int iconSize = 0;
      if (messageIcon == null)
        messageIcon = MediaPlayerHelper.loadIcon("notificationmessage");
      iconSize = messageIcon == null ? 0 : messageIcon.getHeight();
      x -= iconSize + 1;

      // The icon is centred in the bottom bar. Example: screen height 320, bar 30 and icon 16 give
      // y = 290 + 7 = 297.
      int y = ListScreen.screenHeight - bottomBarHeight;
      y += (bottomBarHeight - iconSize) / 2;
      // Each notification type lazily loads its own icon and skips drawing if loading returned
      // null. Anchor 20 is Graphics.TOP | Graphics.LEFT.
      switch (AppState.notificationType)
      {
      case 1:
        if (messageIcon == null)
          messageIcon = MediaPlayerHelper.loadIcon("notificationmessage");
        if (messageIcon != null)
          graphics.drawImage(messageIcon, x, y, 20); break;
      case 4:
        if (authIcon == null)
          authIcon = MediaPlayerHelper.loadIcon("notificationauth");
        if (authIcon != null)
          graphics.drawImage(authIcon, x, y, 20); break;
      case 5:
        if (chatIcon == null)
          chatIcon = MediaPlayerHelper.loadIcon("notificationchat");
        if (chatIcon != null)
          graphics.drawImage(chatIcon, x, y, 20); break;
      case 7:
        if (voicemailIcon == null)
          voicemailIcon = MediaPlayerHelper.loadIcon("notificationvoicemail");
        if (voicemailIcon != null)
          graphics.drawImage(voicemailIcon, x, y, 20); break;
      case 6:
        if (fileIcon == null)
          fileIcon = MediaPlayerHelper.loadIcon("notificationfile");
        if (fileIcon != null) {
          graphics.drawImage(fileIcon, x, y, 20);
        }
      }
    }
  }

  public void paintHeader(Graphics graphics)
  {
    // The logo is centred horizontally and vertically in the top bar.
    MediaPlayerHelper.drawOrangeBarFill(graphics, 0, 0, ListScreen.screenWidth, topBarHeight);

    if (logoImage != null)
    {
      int x = (ListScreen.screenWidth - logoImage.getWidth()) / 2;
      int y = topBarHeight / 2 - logoImage.getHeight() / 2;
      graphics.drawImage(logoImage, x, y, 20);
    }
  }

  /**
   * Opens the pending slot 6 message as a view item carrying its sender, content, timestamp and
   * id. It is marked read before its text is fetched.
   */
  private void openPendingMessage() {
    AppController message = getPendingMessage(6);
    if (message != null)
    {
      AppController.markRead(6, message.id, true);
      String text = AppController.getMessageText(6, message.id);

      AppController viewItem = new AppController(message.sender, false, null, message.content, text);
      viewItem.sentTime = message.timestamp;
      viewItem.code = message.id;

      display.openItem(12, viewItem);
    }
  }

  public void onConnectionEvent(int event)
  {
    // Events 1, 2 and 3 reload the screen only while it is shown and no menu is open. Only event 1
    // also marks the display connected.
    if ((event == 1) || (event == 2) || (event == 3)) {
      if ((display.getCurrentScreen() == this) && (!menuOpen))
        reload();
      if (event == 1)
        display.setConnected(true);
    }
  }

  public void onDialogDeclined(int type)
  {
    // Dialog 1 is the info wait from case 97. Declining it removes this screen as response
    // listener, so a late reply is not shown.
    if (type == 1)
    {
      AppController.getSession().setResponseListener(null);
    }
    pendingAction = -1;
    display.pendingJid = null;
    display.closeDialog();
  }

  /**
   * One-key dialogs end here. Every type except 16 goes through onDialogAccepted, which also
   * clears pendingAction.
   */
  public void onDialogClosed(int type)
  {
    // Type 16 is the exit dialog, so closing it finishes the exit instead of returning. Other
    // one-key dialogs are acknowledged like an accepted dialog.
    if (type == 16)
      Nimbuzz.finishExit();
    else
      onDialogAccepted(type);
  }

  public void resetLayout(boolean reinit)
  {
    // Without reinit, the screen clears its items and labels and lays out from scratch. The
    // viewport is the screen height minus both bars; layoutItems needs it set first.
    if (reinit)
    {
      reinitialize();
    }
    else
    {
      clearItems();
      setLeftLabel(null);
      setRightLabel(null);

      viewportHeight = (ListScreen.screenHeight - topBarHeight - bottomBarHeight);
      contentHeight = viewportHeight;

      resetSelection();
      layoutItems();
      initSelection();
    }
  }

  /**
   * A non-group selection is wrapped in a one-element array, so a null selection yields an array
   * holding null. A group returns its own items.
   */
  public RosterItem[] getSelectedItems()
  {
    if (!(selectedObject instanceof ContactGroup))
      return new RosterItem[] { (RosterItem)selectedObject };

    return ((ContactGroup)selectedObject).getItems();
  }

  /**
   * Only a ContactGroup can be multi-select; any other selection gives false.
   */
  public boolean isMultiSelect() {
    boolean multi = false;
    if ((selectedObject instanceof ContactGroup)) {
      ContactGroup group = (ContactGroup)selectedObject;
      multi = group.isMulti();
    }
    return multi;
  }

  /**
   * These delegate to the roster list and report 0 before layoutItems has created it.
   */
  protected int getContentHeight()
  {
    if (rosterList != null)
      return rosterList.getContentHeight();
    return 0;
  }

  protected int getScrollOffset() {
    if (rosterList != null)
      return rosterList.getScrollOffset();
    return 0;
  }

  public void markListDirty()
  {
    if (rosterList != null)
      rosterList.needsRefresh = true;
  }

  public void updateList(Object item)
  {
    if ((rosterList != null) && (item instanceof RosterItem))
      rosterList.refreshItem((RosterItem)item);
  }

  public void updateListItem(RosterItem item)
  {
    // Refreshes the single item, then reloads the rows so the change is displayed.
    rosterList.refreshItem(item);
    rosterList.reloadRows();
  }

  public void refreshView()
  {
    // The menu is rebuilt before the roster, so its unread counts match the list.
    updateMenu();
    rosterList.rebuildList(true);
  }

  public void relayoutList()
  {
    rosterList.reloadRows();
  }

  public void refreshItems()
  {
    // Rebuilds the rows and relabels every entry; the selection is kept.
    rosterList.rebuildList(true);
  }

  public void clearSelection()
  {
    // Both the screen's stored contact and the roster view's selection are cleared.
    selectedContact = null;
    display.getRosterView().clearSelection();
  }
  public void reload() {
    display.resetTicker();
    display.updateStatusBar();

    // While items are queued, only a repaint after 500 ms is scheduled. Otherwise the notification
    // is cleared and three cached icons are dropped.
    if (AppState.getQueuedCount() != 0)
      display.scheduleRepaint(500L);
    else {
      messageIcon = null;
      authIcon = null;
      chatIcon = null;

      AppState.notificationType = -1;
      requestRepaint();
    }
    updateMenu();
  }

  public void layoutItems()
  {
    String title = AppController.getString((short) 0);

    // The title is shortened with an ellipsis to fit the screen width in the small font.
    setMessage(TextUtil.ellipsize(smallFont, ListScreen.screenWidth, title));
    // The list is built to the viewport height that resetLayout has set.
    rosterList = new TextUtil(ListScreen.screenWidth, viewportHeight, 1, 1, font, this);

    addItem(rosterList);
    // Chats read meanwhile are no longer pending.
    AppController.updatePending();
    rosterList.resetItems();

    updateMenu();
  }

  public void resume()
  {
    AppController.getSession().setSessionListener(this);

    if (isCurrentScreen()) {
      reload();
    }
    updateMenu();
  }

  /**
   * Registers with AppController and takes the session listener. hintVisible is set on as well.
   */
  public MainScreen() { AppController.register(this);
    AppController.getSession().setSessionListener(this);

    hintVisible = true;
  }

  public void onLeftSoftKey()
  {
    // The left soft key opens the main menu in ListScreen; it reaches here only while no menu has
    // been built, so the menu is built for the next press.
    updateMenu();
  }

  public void onFireKey()
  {
    // FIRE has already been handled by the roster list (TextUtil.handleKey), which opens the
    // selected row.
  }

  public void onStateChanged()
  {
    // Runs after a refresh that was deferred while the menu was open: the rows are rebuilt.
    if (rosterList != null)
      rosterList.reloadRows();
  }

  public void onRightSoftKey()
  {
    // The right soft key opens the pending menu only while a notification is set.
    if (AppState.notificationType != -1)
      showMenu(false);
  }

  public static MainScreen getInstance()
  {
    // The first call creates the screen, then runs reload and reinitialize on it. Later calls
    // return the same instance.
    if (instance == null)
    {
      instance = new MainScreen();
      instance.reload();
      instance.reinitialize();
    }

    return instance;
  }

  public void handleException(Exception exception) {
    // A SecurityException shows a fixed message. Any other exception shows its own message text.
    if ((exception instanceof SecurityException))
    {
      display.showAlert(AppController.getString((short) 541), false, false);
    }
    else display.showAlert(exception.getMessage(), true, false);
  }

  public void handleRosterItem(RosterItem item, PresenceStanza presence, int event)
  {
    // Event 8 rebuilds both the menu and the whole roster. Events 2 and 3 refresh just the given
    // item and ignore a null item.
    switch (event) {
    case 8:
      refreshView();
      break;
    case 2:
      if (item != null)
      {
        updateListItem(item); } break;
    case 3:
      if (item != null)
        updateListItem(item);
    }
  }

  /**
   * Returns the first unread message of the type. If all are read, the loop ends on the last one,
   * so it is returned. Example: [read, unread, unread] gives the second and [read, read] gives the
   * second. An empty or null list gives null.
   */
  private AppController getPendingMessage(int type)
  {
    Vector messages = AppController.getMessages(type, false);

    if ((messages != null) && (messages.size() > 0))
    {
      AppController message = null;
      for (int i = 0; i < messages.size(); ++i)
      {
        message = (AppController)messages.elementAt(i);

        if (!message.read) {
          break;
        }
      }
      return message;
    }
    return null;
  }

  public void setSelectedObject(Object object)
  {
    // Stores the selection and also selects it in the roster view, keeping the two in step.
    selectedObject = object;
    display.getRosterView().select(object);
  }

  public void sendMessages(AppController[] messages)
  {
    // The messages are sent, then the open dialog is closed.
    display.sendMessages(messages, true);
    display.closeDialog();
  }

  public void handleOfflineContacts(boolean show)
  {
    updateMenu();
    // The menu is refreshed, then the roster is rebuilt with the given flag.
    rosterList.rebuildList(show);
  }

  /**
   * These input hooks return false and take no action.
   */
  public boolean onPointerReleasedArea(int x, int y)
  {
    return false;
  }

  public boolean onKeyDown(int keyCode, int status)
  {
    return false;
  }

  public boolean onPointerDragged(int x, int y)
  {
    return false;
  }

  public boolean onPointerPressedArea(int x, int y)
  {
    return false;
  }

  public void setupSoftKeys()
  {
    // Command 48 appears twice; both entries open the profile through case 48. Entries 8 and 55
    // open the status and exit submenus.
    MenuWidget[] menu = new MenuWidget[5];

    menu[0] = new MenuWidget(48, AppController.getString((short) 471), null, true, false);
    menu[1] = new MenuWidget(8, AppController.getString((short) 484), false, true);
    menu[2] = new MenuWidget(49, AppController.getString((short) 443), null, true, false);
    menu[3] = new MenuWidget(48, AppController.getString((short) 808), null, true, false);
    menu[4] = new MenuWidget(55, AppController.getString((short) 788), false, true);

    addDialog(MenuWidget.createList(menu, this, this, AppController.getString((short) 785)));
  }
}

/*
 * Shows options for one profile: in state 1 its full name and title with an action menu, in state
 * 2 a checklist of roster contacts other than this profile whose server is "nimbuzz". Menu
 * commands arrive in onDialogSelected, which either switches to state 2, asks for confirmation, or
 * builds a submenu whose chat and move entries hand a roster item to the shared contact editor. A
 * state change sets the field, calls updateState for the hint flag and then reinitialize, and
 * layoutItems lays out the items for the current state. Dialog results decide whether to fall back
 * to state 1 or leave for returnTo or the previous screen.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContactOptionsScreen extends ListScreen implements CommandListener {

    public boolean onPointerDragged(int i, int j) {
        return false;
    }

    /**
     * State 1 shows the details and the menu, and state 2 shows a checklist of other contacts. A
     * returnTo of -1 means the previous screen is shown when leaving.
     */
    public ContactOptionsScreen(int mode, AppController profile, boolean addMode) {
        returnTo = -1;
        this.mode = mode;
        rosterEntry = profile;
        state = 1;
        this.addMode = addMode;
        // With state 1 this clears the hint flag before the first layout.
        updateState();
    }

    /**
     * The chained constructor sets returnTo to -1 first, so the value assigned after it wins, and
     * addMode is false here.
     */
    public ContactOptionsScreen(int mode, AppController profile, int returnTo) {
        this(mode, profile, false);
        this.returnTo = returnTo;
    }

    /**
     * Only the hint flag depends on state; layoutItems clears it again in state 2 when no contact
     * qualifies.
     */
    private void updateState() {
        switch (state) {
            case 1:
                hintVisible = false;
                break;

            case 2:
                hintVisible = true;
                break;
        }
    }

    protected int getContentHeight() {
        // In state 2 the scroll metrics come from the checklist, and they are 0 while it does not
        // exist.
        if (state == 2) {
            if (contactList != null) return contactList.getHeight();
            return 0;
        } else {
            return super.getContentHeight();
        }
    }

    protected int getScrollOffset() {
        if (state == 2) {
            if (contactList != null) return contactList.getSelectedIndex();
            return 0;
        } else {
            return super.getScrollOffset();
        }
    }

    public boolean onKeyDown(int i, int j) {
        return false;
    }

    public void onFireKey() {
    }

    /**
     * In state 2 this returns to state 1. Otherwise add mode closes the screen, and non-add mode
     * shows returnTo, or the previous screen when returnTo is -1.
     */
    public void onRightSoftKey() {
        // Each else binds to the nearest unmatched if, so the final block runs only in state 2 and
        // the other branches only outside it.
        if (state != 2) if (!addMode) if (returnTo != -1) display.showScreen(returnTo, rosterEntry); else display.goBack(); else display.closeCurrent(); else {
            state = 1;
            updateState();
            reinitialize();
        }
    }

    public void layoutItems() {
        // The header is cut to the screen width in the small font before it is set.
        setMessage(TextUtil.truncate(smallFont, ListScreen.screenWidth, AppController.formatString((short) 790, rosterEntry.nickname)));
        switch (state) {
            case 1:
                addItem(new TextBlockItem(0, 20, 4, 0, 2, 2, this, (new StringBuffer()).append(rosterEntry.firstName).append(" ").append(rosterEntry.lastName).toString(), smallFont));
                // Cached here because onLeftSoftKey in state 2 stores this title for every checked
                // contact.
                profileTitle = AppController.getTitle(mode, rosterEntry.titles);
                if (profileTitle != null) addItem(new TextBlockItem(0, 20, 8, 4, 2, 2, this, profileTitle, font));
                // Rebuilt on each state 1 layout, so command 1's enabled flag follows the current
                // roster.
                onStateChanged();
                break;

            case 2:
                boolean noContacts = true;
                contacts = AppController.getContacts(false);
                if (contacts != null) {
                    // keep only other contacts on the nimbuzz server
                    int i = 0;
                    // An element is removed in place and i is not advanced, because the next
                    // element slides into slot i; for [self, B, C on another server] self and C
                    // go, leaving [B].
                    do {
                        if (i >= contacts.size()) break;
                        RosterItem contact = (RosterItem) contacts.elementAt(i);
                        if (!contact.matchesJid(rosterEntry.jid) && contact.server.equals("nimbuzz"))
                            i++;
                        else
                            contacts.removeElementAt(i);
                    } while (true);
                    // Names are filled in the same order as contacts, so a checked index later
                    // maps straight back to its RosterItem.
                    if (contacts.size() > 0) {
                        contactList = new SelectionList(ListScreen.screenWidth, viewportHeight, 4, this, 1, font);
                        addItem(contactList);
                        contactList.setTitle(AppController.getString((short) 509), font);
                        String names[] = new String[contacts.size()];
                        for (int j = 0; j < contacts.size(); j++)
                            names[j] = ((RosterItem) contacts.elementAt(j)).getDisplayName();

                        contactList.setItems(names);
                        setLeftLabel(AppController.getString((short) 74));
                        noContacts = false;
                    }
                }
                // Without a qualifying contact a notice takes the checklist's place and the hint
                // is hidden again.
                if (noContacts) {
                    addItem(new TextBlockItem(0, 20, 8, 0, 2, 2, this, AppController.getString((short) 513), font));
                    hintVisible = false;
                }
                // State 2 shows no menu.
                setMenuItems(null);
                break;
        }
        setRightLabel(AppController.getString((short) 6));
    }

    public void onStateChanged() {
        MenuWidget menuItems[] = null;
        RosterItem rosteritem = AppController.getContact(rosterEntry.jid);
        // Mode 1 builds four entries and mode 2 three, without command 1; any other mode leaves
        // the array null and clears the menu.
        switch (mode) {
            case 1:
                menuItems = new MenuWidget[4];
                // Command 1 is enabled only when the jid is currently in the roster.
                menuItems[0] = new MenuWidget(1, AppController.getString((short) 65), null, rosteritem != null, true);
                menuItems[1] = new MenuWidget(2, AppController.getString((short) 42));
                menuItems[2] = new MenuWidget(false);
                menuItems[3] = new MenuWidget(3, AppController.getString((short) 28));
                break;

            case 2:
                menuItems = new MenuWidget[3];
                menuItems[0] = new MenuWidget(2, AppController.getString((short) 42));
                menuItems[1] = new MenuWidget(false);
                menuItems[2] = new MenuWidget(3, AppController.getString((short) 28));
                break;
        }
        setMenuItems(menuItems);
    }

    /**
     * Commands 12 and 13 come from the submenu built under command 1. Both edit a roster item,
     * and a placeholder is created when the jid is not in the roster.
     */
    public void onDialogSelected(MenuWidget menu) {
        String chatLabel;
        RosterItem rosteritem;
        switch (menu.anchorIndex) {
            case 12:
            case 13:
                rosteritem = AppController.getContact(rosterEntry.jid);
                // A placeholder item lets the editor work for a profile whose jid is not in the
                // roster.
                if (rosteritem == null) rosteritem = new RosterItem(rosterEntry.jid, rosterEntry.nickname, null, null, 0, null);
                editedContact = rosteritem;
                // The contact is handed to the editor before reset and open, so the editor opens
                // on this item.
                display.getContactEditor().setContact(editedContact);
                display.getContactEditor().reset();
                switch (menu.anchorIndex) {
                    case 12:
                        KineticScroller.setEditMode(1);
                        display.getContactEditor().open();
                        break;

                    case 13:
                        // Only the move path sets pendingAction, to 3, before opening the editor
                        // in edit mode 2.
                        pendingAction = 3;
                        KineticScroller.setEditMode(2);
                        display.getContactEditor().open();
                        break;
                }
                break;

            case 2:
                state = 2;
                updateState();
                reinitialize();
                break;

            case 3:
                // Accepting this dialog reaches onDialogAccepted with id 7, which removes the
                // contact.
                display.showMessage(7, null, AppController.getString((short) 506), this);
                break;

            case 1:
                rosteritem = AppController.getContact(rosterEntry.jid);
                if (rosteritem == null) rosteritem = new RosterItem(rosterEntry.jid, rosterEntry.nickname, null, null, 0, null);
                boolean favorite = false;
                chatLabel = AppController.getString((short) 488);
                ChatSession chatsession = display.getChatSession();
                if (chatsession != null) {
                    favorite = chatsession.containsItem(rosteritem);
                    if (favorite) chatLabel = AppController.getString((short) 434);
                }
                // As in the contact menu of the main screen: chat needs a contact that can chat,
                // move one that can be moved.
                MenuWidget submenu[] = new MenuWidget[2];
                submenu[0] = new MenuWidget(12, chatLabel, null, rosteritem.canChat(false), false);
                submenu[1] = new MenuWidget(13, AppController.getString((short) 480), null, rosteritem.canMove(), false);
                // The submenu hangs off the chosen entry and is labelled with the item's display
                // name.
                pushLabeledMenu(submenu, menu, rosteritem.getDisplayName());
                break;
        }
        return;
    }

    public void onDialogDeclined(int id) {
        // Declining in state 2 returns to the details instead of leaving the screen.
        if (state != 2) display.goBack(); else
            onRightSoftKey();
    }

    public void onLeftSoftKey() {
        switch (state) {
            case 2:
                if (contactList == null) break;
                // Checked flags index contacts directly: checked[1] true stores profileTitle for
                // the second remaining contact. Dialog 2 follows success and dialog 3 an empty
                // selection; onDialogAccepted leaves with the title stored for 2 and only steps
                // back for 3.
                if (contactList.getCheckedCount() != 0) {
                    boolean checked[] = contactList.getChecked();
                    for (int i = 0; i < checked.length; i++)
                        if (checked[i]) AppController.getSettings().setGroup(((RosterItem) contacts.elementAt(i)).jid, profileTitle);

                    display.showMessage(2, null, AppController.getString((short) 581), this);
                } else {
                    display.showMessage(3, null, AppController.getString((short) 266), this);
                }
                break;

            default:
                break;
        }
    }

    /**
     * A value of 3 only steps back; any other value stores the title and then leaves for returnTo,
     * or for the previous screen. 7 (Delete [3] confirmed) first removes the contact, on the
     * server too.
     */
    public void onDialogAccepted(int id) {
        if (id != 3) {
            if (id == 7) AppController.removeContact(AppController.getContact(rosterEntry.jid));
            AppController.setTitle(mode, rosterEntry.titles);
            if (returnTo != -1)
                display.navigateTo(returnTo);
            else
                display.goBack();
        } else if (state == 2)
            onRightSoftKey();
        else
            display.goBack();
    }

    public void onDialogClosed(int id) {
        // In state 2 the notice closes back to the details (state 1).
        if (state == 2) onRightSoftKey(); else
            display.goBack();
    }

    public void paintContent(Graphics g) {
    }

    /**
     * The list wraps around at its ends in every state except 1.
     */
    public boolean isWrapAround() {
        if (state == 1) return false;
        return true;
    }

    public boolean onPointerPressedArea(int i, int j) {
        return false;
    }

    public boolean onPointerReleasedArea(int i, int j) {
        return false;
    }

    /**
     * Profile being shown; its nickname, names, jid and titles feed the labels, roster lookups and
     * stored title.
     */
    private AppController rosterEntry;
    private int mode;
    /**
     * 1 for details and menu, 2 for the checklist.
     */
    private int state;
    private SelectionList contactList;
    /**
     * Filtered contacts, parallel to the checklist's items.
     */
    private Vector contacts;
    private String profileTitle;
    private RosterItem editedContact;
    private boolean addMode;
    /**
     * Screen to show on leaving, or -1 for the previous screen.
     */
    private int returnTo;
}

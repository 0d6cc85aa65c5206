/*
 * Presents the contact list as a flat, scrollable row list and also holds many static helpers for
 * text, dates, hex and input checks. rebuildList copies contact groups, roster items and chatroom
 * entries from AppController and the current roster into items, then sizes the content. paint
 * draws each row with a type chosen from its class and its position, then stores each row's screen
 * rectangle in rowBounds. Key handlers move selectedIndex and scrollOffset. Pointer handlers
 * hit-test rowBounds and feed the shared KineticScroller, so touch and visibility checks answer
 * false until one paint has run. Icons, the scroller and the marquee timers and offset are static,
 * so every instance shares them.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passes itself to every StartupTask, LongPressTimer, RefreshTask and ResetTask it creates. items
 * is both the row list and the monitor that paint, key handling, scrollToSelection and rebuildList
 * lock on.
 */
public class TextUtil extends BaseScreen implements StartupListener {
    /**
     * Lower-case digit table that bytesToHex indexes with each nibble, so its output is always
     * lower case.
     */
    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    /**
     * Repeating timer that drives the marquee of the selected contact row. It is static, so one
     * timer serves every instance; startBlink replaces it and stopBlink cancels it.
     */
    private static Timer marqueeTimer;
    /**
     * Kinetic scroller shared by all instances. Each constructor replaces it with one bound to
     * that instance's display. paint consumes its pending offset, and the pointer handlers feed it
     * presses, drags and flings.
     */
    private static KineticScroller scroller;
    /**
     * One-shot timer that paint schedules once the marquee reaches the end of a text too wide for
     * its slot. Any earlier one is cancelled before a new one is made.
     */
    private static Timer marqueeResetTimer;
    /**
     * The constructor loads each status and row icon only while it is still null, so every later
     * instance reuses the same images. Only lockIcon is loaded lazily, by paint, the first time it
     * draws a locked chatroom.
     */
    private static Image awayIcon;
    private static Image dndIcon;
    private static Image unknownIcon;
    private static Image chatroomInactiveIcon;
    private static Image chatroomJoinedIcon;
    private static Image chatroomUnreadIcon;
    private static Image lockIcon;
    private static Image mobileIcon;
    private static Image pcIcon;
    private static Image webIcon;
    private static Image noAvatarIcon;
    private static Image chatIcon;
    private static Image chatUnreadIcon;
    private static Image groupChatIcon;
    private static Image groupChatUnreadIcon;
    /**
     * Horizontal offset of row icons from the left edge: a quarter of the protocol icon's width,
     * set again by each constructor.
     */
    private static int iconIndent;
    /**
     * Index of the first character of the selected contact's status text that paint draws.
     * startBlink resets it to 0 and nextMarqueeOffset advances it.
     */
    private static int marqueeOffset;
    /**
     * Largest scrollOffset that paint allows. It is -1 until rebuildList computes it from a
     * non-empty contact list.
     */
    protected int maxScroll;
    /**
     * Number of entries in AppController's contact vector at the last rebuild that found any.
     */
    private int rosterSize;
    /**
     * Width kept free at the right of contact rows for the avatar column. paint resets it on every
     * pass: 48 when avatars are enabled, else 0.
     */
    private int rightInset;
    /**
     * Flat row list, index-aligned with rowBounds. The constructor leaves it unset; resetItems
     * creates it.
     */
    private Vector items;
    /**
     * Background task that receives the name of the selected entry. updateLabel starts a new one
     * only when none exists or the last one is no longer alive.
     */
    private StartupTask labelThread;
    /**
     * Badge drawn beside the own account's status in the top row; updateStatusIcon sets it.
     */
    private Image statusImage;
    /**
     * Application state that resetItems reads to see whether the roster has loaded.
     */
    private AppState controller;
    /**
     * Row font. The constructor falls back to DeviceHelper.fontDefault when it is given null.
     */
    private Font font;
    /**
     * The element at selectedIndex. Every method that moves the selection keeps the two in step.
     */
    private Object selected;
    /**
     * Long-press tracker. It starts on a pointer press and stops on release, or when the pointer
     * leaves the pressed row.
     */
    private LongPressTimer touchTracker;
    /**
     * Index of the row under the last pointer press, or -1. onTouchEvent reads it and then clears
     * it.
     */
    private short pressedRow;
    /**
     * Selection saved when a drag sets selectedIndex to -1. The next FIRE restores it, and a new
     * press discards it.
     */
    private short pendingRow;
    /**
     * Screen rectangles of the rows as last painted, one per element of items; null until the
     * first paint.
     */
    private Vector rowBounds;
    /**
     * Decides what FIRE does on a contact. When false, the first FIRE refreshes the main screen's
     * items for that contact and sets it to true; when true, FIRE opens the contact. Each pointer
     * press sets it to false.
     */
    private boolean selectionPending;
    /**
     * Nominal row height. It sets textPadding and centres the chatroom and group icons.
     */
    private int rowHeight;
    /**
     * Offsets that put the status badge at the right edge of the protocol icon and centre it
     * vertically on that icon.
     */
    private int badgeX;
    private int badgeY;
    /**
     * Index of the highlighted row; -1 while a drag scrolls the list.
     */
    private int selectedIndex = 0;
    /**
     * Index of the default group's header row as last painted, or -1 before one is painted. Roster
     * items before it use the chat row layout, those after it the contact row layout.
     */
    private int rosterStartIndex = -1;
    /**
     * Left x of row text: the protocol icon's width, a 10 px gap and iconIndent.
     */
    private int textX;
    /**
     * Indent of header labels from the left edge.
     */
    private int nameIndent;
    /**
     * Top and bottom y limits, taken at construction from the list screen's top bar and bottom
     * bar. Touches must fall between them, and isRowVisible requires a row to lie within them.
     */
    private int topMargin;
    private int bottomMargin;
    /**
     * When set, the next paint scrolls to the selection, refreshes the label and restarts the
     * marquee, then clears it.
     */
    public boolean needsRefresh;

    /**
     * Static wrapper that asks the given view to repaint.
     */
    static void refreshFromTask(TextUtil textUtil) {
        textUtil.requestRepaint();
    }

    /**
     * Static wrapper that asks the given view to repaint.
     */
    static void refreshFromTimer(TextUtil textUtil) {
        textUtil.requestRepaint();
    }

    /**
     * The height given to the constructor, kept in the superclass.
     */
    public int getViewHeight() {
        return super.height;
    }

    /**
     * Cancels and drops the one-shot marquee reset timer when one exists, so a pending reset
     * cannot fire.
     */
    static void cancelMarquee(TextUtil textUtil) {
        if (TextUtil.marqueeResetTimer != null) {
            TextUtil.marqueeResetTimer.cancel();
            TextUtil.marqueeResetTimer = null;
        }
    }

    /**
     * Cancels the repeating marquee timer and clears the reference, so a later startBlink creates
     * a fresh Timer; a cancelled java.util.Timer cannot take new tasks.
     */
    public void stopBlink() {
        if (TextUtil.marqueeTimer != null) {
            TextUtil.marqueeTimer.cancel();
            TextUtil.marqueeTimer = null;
        }
    }

    /**
     * Restarts the marquee from the first character. It always stops the running timer. It starts
     * a new one only when the selection is a contact row past the default group header, so other
     * rows have no timer.
     */
    private void startBlink() {
        TextUtil.marqueeOffset = 0;
        this.stopBlink();
        // A selectedIndex of -1 means a drag is under way, so no marquee runs.
        if (this.selectedIndex == -1 || !(this.items.elementAt(this.selectedIndex) instanceof RosterItem)) {
            return;
        }
        if (this.selectedIndex <= this.rosterStartIndex) {
            return;
        }
        if (TextUtil.marqueeTimer != null) {
            TextUtil.marqueeTimer = null;
        }
        TextUtil.marqueeTimer = new Timer();
        final RefreshTask refreshTask = new RefreshTask(this, null);
        // First run after 1000 ms, then every 150 ms, until stopBlink cancels the timer.
        TextUtil.marqueeTimer.schedule(refreshTask, 1000L, 150L);
    }

    /**
     * Hands the selected entry's name to the label task, but only while this screen is current and
     * avatars are enabled. A contact past the default group header gives its title looked up by
     * id, and the top row gives the own jid. Any other selection ends the task. A contact without
     * a title starts no task, and an existing one receives a null name.
     */
    private void updateLabel() {
        if (super.display.isCurrentScreen()) {
            if (AppController.isAvatarEnabled() && this.selected != null) {
                String rawName = null;
                boolean b = true;
                if (this.selected instanceof RosterItem && this.selectedIndex > this.rosterStartIndex) {
                    rawName = RosterItem.getTitle(((RosterItem) this.selected).getId());
                    if (rawName == null) {
                        b = false;
                    }
                } else if (this.selected instanceof String) {
                    rawName = AppController.getOwnJid();
                } else {
                    if (this.labelThread != null) {
                        this.labelThread.setContactName(null);
                        this.labelThread = null;
                    }
                    b = false;
                }
                // A new task starts only when none exists or the last one is no longer alive;
                // otherwise the running task is reused.
                if (b && (this.labelThread == null || (this.labelThread != null && !this.labelThread.isAlive()))) {
                    this.labelThread = new StartupTask(this);
                    this.labelThread.start();
                }
                if (this.labelThread != null) {
                    this.labelThread.reset();
                    this.labelThread.setContactName(rawName);
                }
            }
        }
    }

    /**
     * Adjusts scrollOffset so the selection shows, using the bounds from the last paint. A
     * selection past the end jumps to the end and selects the last row, and so does any list whose
     * last row already shows while row 0 is hidden. An index of 0 or -1 jumps to the top and
     * selects row 0.
     */
    public void scrollToSelection() {
        synchronized (this.items) {
            if (this.selectedIndex > 0) {
                if (this.selectedIndex > 0) {
                    if (this.selectedIndex > this.items.size() - 1) {
                        this.scrollToEnd(true);
                        return;
                    }
                }
                if (!this.isRowVisible(this.selectedIndex)) {
                    if (this.selected instanceof ContactGroup || this.selected instanceof RosterItem) {
                        final TextBounds textBounds = (TextBounds) this.rowBounds.elementAt(this.selectedIndex);
                        // Puts the row's bottom at the viewport's bottom, 2 px higher; row 0's top
                        // undoes the current scroll. For example, row 0 top -40, row bottom 300
                        // and viewport 240 give 40 + 60 + 2 = 102.
                        super.scrollOffset = -((TextBounds) this.rowBounds.elementAt(0)).getTop() + (textBounds.getBottom() - this.listScreen.getViewportHeight()) + 2;
                    }
                }
                // This check also runs when the selection was already visible, and it moves the
                // selection to the last row.
                if (!this.isRowVisible(0) && this.isRowVisible(this.items.size() - 1)) {
                    this.scrollToEnd(true);
                    return;
                }
                // When row 0 shows, the top of the list fits, so the offset resets to 0.
                if (this.isRowVisible(0)) {
                    super.scrollOffset = 0;
                }
            } else {
                this.scrollToTop(true);
            }
        }
    }

    /**
     * Each move is ignored when the key code is the matching digit key ('8', '2', '4', '6', '5').
     * Once items is non-empty, every key is reported as handled.
     */
    public boolean handleKey(final int keyCode, final int gameAction) {
        // With no rows the key is left for other handlers.
        if (this.items == null || this.items.size() <= 0) {
            return false;
        }
        // An index of -1 left by a drag, or one beyond a list that has shrunk, restarts from row
        // 0.
        if (this.selectedIndex == -1 || this.selectedIndex >= this.items.size()) {
            this.selectedIndex = 0;
        }
        // Holds the row list so that a rebuild cannot change it during the move.
        synchronized (this.items) {
            if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                super.display.cancelPress();
                final int nextIndex = this.selectedIndex + 1;
                // Moves down only while the target comes before the last row. Reaching the last
                // row goes through scrollToEnd, and stepping beyond it wraps to row 0 through
                // scrollToTop.
                if (nextIndex < this.items.size() - 1) {
                    ++this.selectedIndex;
                    this.selected = this.items.elementAt(this.selectedIndex);
                    if ((this.selected instanceof ContactEntry && !((ContactEntry) this.selected).joined) || this.selected instanceof RecentList) {
                        // A chatroom invitation or a RecentList header is stepped over by
                        // repeating the same move from the new row.
                        this.handleKey(keyCode, gameAction);
                    }
                    if (!this.isRowVisible(nextIndex)) {
                        // Scrolls by the amount that the row's bottom overshoots the viewport. For
                        // example, bottom 300, topInset 0, topMargin 20 and viewport 240 add 40.
                        super.scrollOffset += ((TextBounds) this.rowBounds.elementAt(nextIndex)).getBottom() + super.topInset - this.topMargin - this.listScreen.getViewportHeight();
                    }
                } else if (nextIndex == this.items.size() - 1) {
                    this.scrollToEnd(true);
                } else {
                    this.scrollToTop(true);
                }
                // The label and the marquee follow the new selection only while the scroller is
                // idle.
                this.refreshIfIdle();
                return true;
            }
            if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                super.display.cancelPress();
                final int previousIndex = this.selectedIndex - 1;
                // Mirror of the down case. Row 0 is reached through scrollToTop, and moving up
                // from row 0 wraps to the last row.
                if (previousIndex > 0) {
                    --this.selectedIndex;
                    this.selected = this.items.elementAt(this.selectedIndex);
                    if ((this.selected instanceof ContactEntry && !((ContactEntry) this.selected).joined) || this.selected instanceof RecentList) {
                        this.handleKey(keyCode, gameAction);
                    }
                    if (!this.isRowVisible(previousIndex)) {
                        // Uses the same formula as the down case, applied to the new row's bottom.
                        super.scrollOffset += ((TextBounds) this.rowBounds.elementAt(previousIndex)).getBottom() + super.topInset - this.topMargin - this.listScreen.getViewportHeight();
                    }
                } else if (previousIndex == 0) {
                    this.scrollToTop(true);
                } else {
                    this.scrollToEnd(true);
                }
                this.refreshIfIdle();
                return true;
            }
            // LEFT and RIGHT jump to the first and the last row.
            if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                this.scrollToTop(true);
                this.refreshIfIdle();
                return true;
            }
            if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                this.scrollToEnd(true);
                this.refreshIfIdle();
                return true;
            }
            if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                // A selection hidden by a drag is restored before FIRE acts on it.
                if (this.pendingRow != -1) {
                    this.selectedIndex = this.pendingRow;
                    this.pendingRow = -1;
                    this.selectionPending = true;
                }
                if (!this.isRowVisible(this.selectedIndex)) {
                    this.scrollToSelection();
                }
                // Row 0, the own account row, also sets up the main screen's soft keys.
                if (this.selectedIndex == 0) {
                    ((MainScreen) this.listScreen).setupSoftKeys();
                }
                final Object element = this.items.elementAt(this.selectedIndex);
                // The action depends on the row's class. A RecentList header toggles, a chatroom
                // entry joins or opens, a group opens or passes 2 to openScreen, and a contact is
                // selected or opened.
                if (!(element instanceof RecentList)) {
                    if (!(element instanceof ContactEntry)) {
                        if (!(element instanceof ContactGroup)) {
                            if (element instanceof RosterItem) {
                                // Contacts from the default group header on. The first FIRE after
                                // a pointer press refreshes the main screen for the contact; a
                                // later one shows it.
                                if (this.selectedIndex >= this.rosterStartIndex) {
                                    final RosterItem rosterItem = (RosterItem) element;
                                    ((MainScreen) this.listScreen).setSelectedObject(rosterItem);
                                    ((MainScreen) this.listScreen).clearSelection();
                                    this.stopBlink();
                                    if (!this.selectionPending) {
                                        KineticScroller.setMode(1);
                                        ((MainScreen) this.listScreen).refreshItems();
                                        this.selectionPending = true;
                                    } else {
                                        ((MainScreen) this.listScreen).showItem(rosterItem);
                                    }
                                } else {
                                    // A roster item before the default group opens only while the
                                    // current roster still lists it.
                                    int index = -1;
                                    if (super.display.getCurrentRoster() != null) {
                                        index = super.display.getCurrentRoster().getItems().indexOf(element);
                                    }
                                    if (index != -1) {
                                        super.display.showItem(element);
                                    }
                                }
                            }
                        } else if (element != AppController.getDefaultGroup()) {
                            // A non-default group becomes the selected object and the main
                            // screen's items are refreshed for it. The default group instead
                            // passes 2 to openScreen.
                            KineticScroller.setMode(1);
                            ((MainScreen) this.listScreen).setSelectedObject(element);
                            ((MainScreen) this.listScreen).refreshItems();
                        } else {
                            super.display.openScreen(2);
                        }
                    } else {
                        final ContactEntry contactEntry = (ContactEntry) element;
                        // An unjoined entry is an invitation. A dialog with string 177 and the
                        // entry's jid is shown, the entry becomes the current contact, the
                        // contacts are refreshed, and the invitation is accepted by jid.
                        if (!contactEntry.joined) {
                            this.listScreen.display.showDialog(1, null, null, AppController.getString((short) 177, contactEntry.jid), (MainScreen) this.listScreen);
                            AppController.setCurrentContact(contactEntry);
                            AppController.refreshContacts();
                            AppController.getContactStore().acceptInvite(contactEntry.jid);
                        } else {
                            super.display.showItem(contactEntry);
                        }
                    }
                } else {
                    final RecentList recentList = (RecentList) element;
                    // Only the flag flips here; no rebuild is requested.
                    recentList.expanded = !recentList.expanded;
                }
                return true;
            }
            return true;
        }
    }

    /**
     * Rebuilds the flat row list from AppController contacts. Row 0 is "Me Area". Each RecentList
     * is followed by every current roster item and group, then by its own ContactEntry rows. The
     * default group adds its header (only if visible or non-empty) followed by its members, the
     * offline ones only while the view option (main menu [113]) shows them.
     * Other top-level groups add no rows. relabelAll relabels every entry; without it, only
     * entries whose layout was just created are relabelled.
     */
    public void rebuildList(final boolean relabelAll) {
        // The contacts vector is read once and locked after items, so neither can change while
        // rows are copied.
        final Vector contacts = AppController.getContacts();
        synchronized (this.items) {
            synchronized (contacts) {
                this.items.removeAllElements();
                // The top row is added even when there are no contacts, so items is never empty
                // afterwards.
                this.items.addElement("Me Area");
                // With no contacts, contentHeight and maxScroll keep their earlier values.
                if (contacts.size() > 0) {
                    this.rosterSize = contacts.size();
                    for (int i = 0; i < this.rosterSize; ++i) {
                        final NamedItem namedItem = (NamedItem) contacts.elementAt(i);
                        if (!(namedItem instanceof ContactGroup)) {
                            if (namedItem instanceof RecentList) {
                                final RecentList list = (RecentList) namedItem;
                                this.items.addElement(list);
                                boolean b2;
                                // A missing layout is created first, and a new layout always gets
                                // a label, even when relabelAll is false.
                                if (list.getLayout() == null) {
                                    b2 = true;
                                }
                                else {
                                    b2 = false;
                                }
                                if (b2) {
                                    list.initLayout();
                                }
                                if (b2 || relabelAll) {
                                    this.updateEntryLabel(list);
                                }
                                // The current roster's rows follow the RecentList header. Because
                                // they come before the default group, their roster items use the
                                // chat row layout.
                                if (AppState.getInstance().getRoster() != null) {
                                    final Vector items = AppState.getInstance().getRoster().getItems();
                                    if (items != null && items.size() > 0) {
                                        for (int j = 0; j < items.size(); ++j) {
                                            final Object element = items.elementAt(j);
                                            if (element instanceof RosterItem) {
                                                final RosterItem rosterItem = (RosterItem)element;
                                                boolean b3;
                                                if (rosterItem.getLayout() == null) {
                                                    b3 = true;
                                                }
                                                else {
                                                    b3 = false;
                                                }
                                                if (b3) {
                                                    rosterItem.initLayout();
                                                }
                                                // An open chat is laid out on every rebuild, as
                                                // its unread mark changes while its tab is read.
                                                this.layoutItem(rosterItem);
                                                this.items.addElement(rosterItem);
                                            }
                                            else if (element instanceof ContactGroup) {
                                                final ContactGroup contactGroup = (ContactGroup)element;
                                                boolean b5;
                                                if (contactGroup.getLayout() == null) {
                                                    b5 = true;
                                                }
                                                else {
                                                    b5 = false;
                                                }
                                                if (b5) {
                                                    contactGroup.initLayout();
                                                }
                                                if (b5 || relabelAll) {
                                                    this.updateEntryLabel(contactGroup);
                                                }
                                                this.items.addElement(contactGroup);
                                            }
                                        }
                                    }
                                }
                                // The list's own chatroom entries come next, each labelled through
                                // updateContactLabel.
                                final Vector items2 = list.getItems();
                                for (int k = 0; k < items2.size(); ++k) {
                                    final ContactEntry contactEntry = (ContactEntry)items2.elementAt(k);
                                    this.items.addElement(contactEntry);
                                    boolean b6;
                                    if (contactEntry.getLayout() != null) {
                                        b6 = false;
                                    }
                                    else {
                                        b6 = true;
                                    }
                                    if (b6) {
                                        contactEntry.initLayout();
                                    }
                                    if (b6 || relabelAll) {
                                        this.updateContactLabel(contactEntry, null, null);
                                    }
                                }
                            }
                        }
                        else {
                            final ContactGroup contactGroup2 = (ContactGroup)namedItem;
                            // Only the default group adds rows; every other top-level group is
                            // passed over.
                            if (contactGroup2.equals(AppController.getDefaultGroup())) {
                                if (contactGroup2.isVisibleGroup() || contactGroup2.getMemberCount() > 0) {
                                    this.items.addElement(contactGroup2);
                                    boolean b7;
                                    if (contactGroup2.getLayout() == null) {
                                        b7 = true;
                                    }
                                    else {
                                        b7 = false;
                                    }
                                    if (b7) {
                                        contactGroup2.initLayout();
                                    }
                                    if (b7 || relabelAll) {
                                        this.updateEntryLabel(contactGroup2);
                                    }
                                }
                                // Members are listed even when the group header itself is left
                                // out.
                                final Vector members = contactGroup2.getMembers();
                                if (members != null) {
                                    for (int l = 0; l < members.size(); ++l) {
                                        final RosterItem rosterItem2 = (RosterItem)members.elementAt(l);
                                        // Offline members are skipped unless the view option is
                                        // set.
                                        if (!rosterItem2.isOnline() && !AppController.isViewOptionSet()) {
                                            continue;
                                        }
                                        this.items.addElement(rosterItem2);
                                        boolean b8;
                                        if (rosterItem2.getLayout() != null) {
                                            b8 = false;
                                        }
                                        else {
                                            b8 = true;
                                        }
                                        if (b8) {
                                            rosterItem2.initLayout();
                                        }
                                        // Members are laid out only when new or when relabelAll is
                                        // set. Roster items of the current roster are laid out on
                                        // every rebuild.
                                        if (b8 || relabelAll) {
                                            this.layoutItem(rosterItem2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Content height is the sum of row heights under the same firstSection rule as
                    // paint. For example, Me 48 + a non-empty RecentList 25 + two type-2 rows
                    // 88 + the default group 25 + three type-6 rows 144 = 330.
                    boolean firstSection = true;
                    super.contentHeight = 0;
                    for (int n2 = 0; n2 < this.items.size(); ++n2) {
                        final Object element2 = this.items.elementAt(n2);
                        final int rowType = this.getRowType(element2, firstSection);
                        final int itemHeight = this.getRowHeight(rowType);
                        if (rowType == 5 && (element2 instanceof ContactGroup)) {
                            firstSection = false;
                        }
                        super.contentHeight += itemHeight;
                        if (rowType == 5) {
                            firstSection = false;
                        }
                    }
                    // maxScroll is the content height less the screen height, plus the bottom
                    // bar and both insets.
                    this.maxScroll = super.contentHeight - super.display.getScreenHeight() + this.listScreen.getBottomBarHeight() + super.bottomInset + super.topInset;
                }
                // The repaint happens even with no contacts, so the top row still shows.
                this.requestRepaint();
            }
        }
    }

    /**
     * Draws every row in the row list and highlights the selection, then records each row's
     * rectangle in rowBounds for hit tests and visibility checks. The deferred needsRefresh work
     * runs after the lock is released, once the bounds are fresh.
     */
    public void paint(final Graphics graphics) {
        synchronized (this.items) {
            // Rows always span the full width.
            super.width = super.fullWidth;
            if (this.items != null && this.items.size() > 0) {
                // An action taken on the list screen stops any fling before drawing.
                if (this.listScreen.isActionTaken()) {
                    TextUtil.scroller.reset();
                    this.listScreen.clearActionTaken();
                }
                int startY;
                // Only content taller than the viewport scrolls. Shorter content pins row 0 at
                // viewTop plus topInset.
                if (super.contentHeight > this.listScreen.getViewportHeight()) {
                    // The scroller's pending offset is consumed here and the result clamped to [0,
                    // maxScroll]. startY becomes the screen y of row 0.
                    super.scrollOffset = clamp(super.scrollOffset - TextUtil.scroller.getOffset(), 0, this.maxScroll);
                    startY = super.scrollOffset * -1 + super.topInset;
                    // Reaching either end stops the fling.
                    if ((super.scrollOffset == 0 || super.scrollOffset == this.maxScroll) && TextUtil.scroller.isScrolling()) {
                        TextUtil.scroller.reset();
                    }
                    // At the bottom, startY is not shifted by topMargin. The offset is raised by
                    // topMargin instead, to the maxScroll + topMargin value that the pointer
                    // handlers test for, and the next paint clamps it back to maxScroll.
                    if (super.scrollOffset == this.maxScroll) {
                        super.scrollOffset += this.topMargin;
                    }
                    else {
                        startY += this.topMargin;
                    }
                }
                else {
                    super.scrollOffset = 0;
                    startY = this.viewTop + super.scrollOffset + super.topInset;
                }
                int textPadding = 4;
                // Padding shrinks when two text lines would not fit with 4 px on each side. For
                // example, a 48 px row and a 22 px font give 40 < 44, so the padding is (48 - 44)
                // / 2 = 2.
                if (this.rowHeight - 4 * 2 < this.font.getHeight() * 2) {
                    textPadding = (this.rowHeight - this.font.getHeight() * 2) / 2;
                }
                if (!AppController.isAvatarEnabled()) {
                    this.rightInset = 0;
                } else {
                    this.rightInset = 48;
                }
                // firstSection stays true until the default group's row, so roster items before it
                // draw as type 2 and those after it as type 6.
                boolean firstSection = true;
                int rowTop = startY;
                for (int index = 0; index < this.items.size(); ++index) {
                    final Object element = this.items.elementAt(index);
                    final int rowType = this.getRowType(element, firstSection);
                    final int itemHeight = this.getRowHeight(rowType);
                    final int rowBottom = rowTop + itemHeight;
                    boolean advance = true;
                    // Only rows that overlap the view are drawn, but rows outside it still advance
                    // rowTop.
                    if (rowBottom > 0 && rowBottom > this.viewTop && rowTop < this.viewTop + super.height) {
                        if (index == this.selectedIndex) {
                            if (itemHeight > 0) {
                                DeviceHelper.drawGrayBar(graphics, left + 1, rowTop, super.width - 2, itemHeight);
                            }
                            graphics.setColor(16777215);
                        }
                        else {
                            graphics.setColor(0);
                        }
                        final int labelX = left + this.nameIndent;
                        final int labelY = rowTop + (itemHeight - this.font.getHeight()) / 2 - 1;
                        // A hidden row (type -1) cannot stay selected, so the selection moves on
                        // to the next row.
                        if (index == this.selectedIndex && rowType == -1) {
                            ++this.selectedIndex;
                            this.setSelectedIndex(this.selectedIndex);
                        }
                        switch (rowType) {
                            case 0: {
                                // The avatar's y uses the scrolled formula and adds topMargin
                                // unless the offset equals maxScroll.
                                int avatarY = super.scrollOffset * -1 + super.topInset;
                                int statusGap = 4;
                                int statusWidth = 0;
                                if (super.scrollOffset != this.maxScroll) {
                                    avatarY += this.topMargin;
                                }
                                final AppController currentAccount = AppController.getCurrentAccount();
                                Image mainAvatar = currentAccount.getAvatar();
                                if (mainAvatar == null) {
                                    mainAvatar = TextUtil.noAvatarIcon;
                                }
                                graphics.drawImage(mainAvatar, 1, avatarY, 20);
                                final int textLeft = 1 + mainAvatar.getWidth();
                                // The avatar height is split into quarters: the title is centred
                                // at one quarter and the status at three quarters. For a 48 px
                                // avatar these lie 12 and 36 px below its top.
                                final int quarter = mainAvatar.getHeight() / 4;
                                final int statusRowY = quarter * 3 + avatarY;
                                final int titleRowY = avatarY + quarter;
                                final Font plainFont = DeviceHelper.getPlainFont(DeviceHelper.getIconScale());
                                final int plainHeight = plainFont.getHeight();
                                graphics.setFont(plainFont);
                                // The title may use the width to the right of the avatar, less 4
                                // px when a scrollbar shows.
                                int titleWidth = this.listScreen.getScreenWidth() - textLeft - 1;
                                if (this.listScreen.getScrollbarLength() > 0) {
                                    titleWidth -= 4;
                                }
                                graphics.drawString(ellipsize(plainFont, titleWidth, currentAccount.getTitle()), textLeft + 4, titleRowY - plainHeight / 2, 20);
                                if (this.statusImage != null) {
                                    statusWidth = this.statusImage.getWidth();
                                    final int statusImageY = statusRowY - this.statusImage.getHeight() / 2;
                                    graphics.drawImage(this.statusImage, textLeft + 4, statusImageY, 20);
                                }
                                else {
                                    statusGap = 0;
                                }
                                graphics.setFont(this.font);
                                final int fontHeight = this.font.getHeight();
                                int screenWidth = this.listScreen.getScreenWidth() - textLeft - 1 - statusWidth;
                                if (this.listScreen.getScrollbarLength() > 0) {
                                    screenWidth -= 4;
                                }
                                String s2 = "";
                                // A custom status label is shown unless it is empty or the status
                                // is 5. Otherwise a fixed string is chosen by status code, and any
                                // other code shows nothing.
                                if (currentAccount.getStatusLabel().compareTo("") != 0 && currentAccount.status != 5) {
                                    s2 = ellipsize(this.font, screenWidth, currentAccount.getStatusLabel());
                                }
                                else {
                                    switch (currentAccount.status) {
                                        case 0: {
                                            s2 = AppController.getString((short)469);
                                            break;
                                        }
                                        case 2: {
                                            s2 = AppController.getString((short)423);
                                            break;
                                        }
                                        case 4: {
                                            s2 = AppController.getString((short)444);
                                            break;
                                        }
                                        case 5: {
                                            s2 = AppController.getString((short)279);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // The status text starts after the status image and a 4 px gap, or
                                // at textLeft + 4 when there is no image.
                                graphics.drawString(s2, textLeft + 4 + statusWidth + statusGap, statusRowY - fontHeight / 2, 20);
                                this.listScreen.getScreenWidth();
                                if (this.listScreen.getScrollbarLength() > 0) {}
                                break;
                            }
                            case 1:
                            case 5: {
                                // The default group's header marks where the contact section
                                // starts, for later rows and for selectItem and handleKey.
                                final NamedItem namedItem = (NamedItem)element;
                                if (namedItem instanceof ContactGroup) {
                                    firstSection = false;
                                    this.rosterStartIndex = index;
                                }
                                // The selected header gets the gray bar and the others the orange
                                // bar, both 1 px shorter than the row.
                                if (index == this.selectedIndex) {
                                    DeviceHelper.drawGrayBar(graphics, left + 1, rowTop, super.width - 2, itemHeight - 1);
                                }
                                else {
                                    DeviceHelper.drawOrangeBar(graphics, left + 1, rowTop, super.width - 2, itemHeight - 1);
                                }
                                graphics.setColor(16777215);
                                graphics.setFont(this.font);
                                graphics.drawString(namedItem.getLayout().labelText, labelX, labelY, 20);
                                break;
                            }
                            case 2: {
                                // A non-empty statusMessage from layoutItem picks the unread chat
                                // icon and adds a second text line.
                                boolean b3 = false;
                                final AppController layout = ((RosterItem)element).getLayout();
                                if (layout.statusMessage.compareTo("") != 0) {
                                    b3 = true;
                                }
                                final int iconX = left + 2 + TextUtil.iconIndent;
                                final Image chatImage;
                                if (b3) {
                                    chatImage = TextUtil.chatUnreadIcon;
                                }
                                else {
                                    chatImage = TextUtil.chatIcon;
                                }
                                // Anchor 6 is VCENTER|LEFT, so the icon is centred on the row's
                                // middle.
                                graphics.drawImage(chatImage, iconX, rowTop + itemHeight / 2 - 1, 6);
                                graphics.setFont(this.font);
                                if (index == this.selectedIndex) {
                                    graphics.setColor(16777215);
                                }
                                else {
                                    graphics.setColor(0);
                                }
                                // The first line is the name as layoutItem ellipsized it; anchor
                                // 20 is TOP|LEFT.
                                graphics.drawString(layout.secondLine, this.textX, rowTop + textPadding, 20);
                                if (b3) {
                                    final int available = super.width - (iconX + TextUtil.chatIcon.getWidth()) - ListScreen.getScrollbarWidth();
                                    final String ellipsize = ellipsize(this.font, available, layout.statusMessage);
                                    if (index != this.selectedIndex) {
                                        graphics.setColor(13553358);
                                    }
                                    else {
                                        graphics.setColor(16777215);
                                    }
                                    // Anchor 36 is BOTTOM|LEFT, so the second line ends
                                    // textPadding above the row's bottom.
                                    graphics.drawString(ellipsize, this.textX, rowBottom - textPadding, 36);
                                }
                                graphics.setColor(13553358);
                                // Each row ends with a separator line on its bottom edge.
                                graphics.drawLine(left + 1, rowBottom, super.width - 2, rowBottom);
                                break;
                            }
                            case 3: {
                                final ContactGroup contactGroup = (ContactGroup)element;
                                final int iconX = left + 2 + TextUtil.iconIndent;
                                final Image groupImage;
                                // An open group chat uses the unread group icon.
                                if (contactGroup.isOpen()) {
                                    groupImage = TextUtil.groupChatUnreadIcon;
                                }
                                else {
                                    groupImage = TextUtil.groupChatIcon;
                                }
                                graphics.drawImage(groupImage, iconX, rowTop + this.rowHeight / 2 - 1, 6);
                                graphics.setFont(this.font);
                                // The label is string 331, a colon and the group name, and it is
                                // not ellipsized.
                                final StringBuffer sb6 = new StringBuffer(100);
                                sb6.append(AppController.getString((short)331));
                                sb6.append(": ");
                                sb6.append(contactGroup.name);
                                graphics.drawString(sb6.toString(), this.textX, labelY, 20);
                                graphics.setColor(13553358);
                                graphics.drawLine(left + 1, rowBottom, super.width - 2, rowBottom);
                                break;
                            }
                            case 4: {
                                final ContactEntry contactEntry = (ContactEntry)element;
                                boolean b4 = false;
                                final AppController layout2 = contactEntry.getLayout();
                                // A non-empty secondLine, which updateContactLabel sets from the
                                // status string, picks the unread icon over the joined or inactive
                                // one and adds a second line.
                                if (layout2.secondLine.compareTo("") != 0) {
                                    b4 = true;
                                }
                                final int iconX = left + 2 + TextUtil.iconIndent;
                                Image image3;
                                if (!b4) {
                                    if (!contactEntry.joined) {
                                        image3 = TextUtil.chatroomInactiveIcon;
                                    }
                                    else {
                                        image3 = TextUtil.chatroomJoinedIcon;
                                    }
                                }
                                else {
                                    image3 = TextUtil.chatroomUnreadIcon;
                                }
                                if (image3 != null) {
                                    graphics.drawImage(image3, iconX, rowTop + this.rowHeight / 2 - 1, 6);
                                    // The lock overlay is drawn over the room icon at the same
                                    // spot.
                                    if (contactEntry.locked) {
                                        if (TextUtil.lockIcon == null) {
                                            TextUtil.lockIcon = DeviceHelper.loadIcon("lock");
                                        }
                                        graphics.drawImage(TextUtil.lockIcon, iconX, rowTop + this.rowHeight / 2 - 1, 6);
                                    }
                                }
                                graphics.setFont(this.font);
                                if (index != this.selectedIndex) {
                                    graphics.setColor(0);
                                }
                                else {
                                    graphics.setColor(16777215);
                                }
                                // The text width runs from the right of the icon area to the
                                // scrollbar.
                                final int available = super.width - (iconX + TextUtil.chatIcon.getWidth()) - ListScreen.getScrollbarWidth();
                                graphics.drawString(ellipsize(this.font, available, layout2.rawName), this.textX, rowTop + textPadding, 20);
                                if (b4) {
                                    final String ellipsize4 = ellipsize(this.font, available, layout2.secondLine);
                                    if (index != this.selectedIndex) {
                                        graphics.setColor(13553358);
                                    }
                                    else {
                                        graphics.setColor(16777215);
                                    }
                                    graphics.drawString(ellipsize4, this.textX, rowBottom - textPadding, 36);
                                }
                                graphics.setColor(13553358);
                                graphics.drawLine(left + 1, rowBottom, super.width - 2, rowBottom);
                                break;
                            }
                            case 6: {
                                final RosterItem rosterItem = (RosterItem)element;
                                final AppController layout = rosterItem.getLayout();
                                final int iconX = left + 2 + TextUtil.iconIndent;
                                Image protocolIcon;
                                // Types 1 to 4 use DeviceHelper's protocol icon and every other
                                // type its protocol image.
                                switch (rosterItem.getType()) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        protocolIcon = DeviceHelper.getProtocolIcon(rosterItem.protocol);
                                        break;
                                    default:
                                        protocolIcon = DeviceHelper.getProtocolImage(rosterItem.protocol);
                                        break;
                                }
                                Image unknownBadge = null;
                                final Image statusIcon = this.getStatusIcon(rosterItem);
                                // Type 0 contacts get the unknown badge unless their protocol
                                // matches the string tested here.
                                if (rosterItem.getType() == 0 && !"gtalk".equals(rosterItem.protocol)) {
                                    unknownBadge = TextUtil.unknownIcon;
                                }
                                if (protocolIcon != null) {
                                    graphics.drawImage(protocolIcon, iconX, rowTop + itemHeight / 2 - 1, 6);
                                }
                                // A status badge, shifted by badgeX and badgeY, takes the place of
                                // the unknown badge.
                                if (statusIcon == null) {
                                    if (unknownBadge != null) {
                                        graphics.drawImage(unknownBadge, iconX, rowTop + itemHeight / 2, 6);
                                    }
                                }
                                else {
                                    graphics.drawImage(statusIcon, iconX + this.badgeX, rowTop + itemHeight / 2 - 1 + this.badgeY, 6);
                                }
                                // layoutItem sets bit 0x2 for video support, which shows the
                                // mobile icon, and bit 0x4 for voice support, which shows the web
                                // icon.
                                final boolean showMobile = (layout.flags & 0x2) == 0x2;
                                final boolean showWeb = (layout.flags & 0x4) == 0x4;
                                if (showMobile && TextUtil.mobileIcon != null) {
                                    Image resourceIcon = null;
                                    KineticScroller resource = null;
                                    graphics.drawImage(TextUtil.mobileIcon, layout.mobileX - this.rightInset, rowTop + 4, 20);
                                    // The mobile icon's badge comes from a resource's state when
                                    // resources are known, and otherwise from the contact's own
                                    // type.
                                    if (rosterItem.getType() != 5 && ("gtalk".equals(rosterItem.protocol) || rosterItem.getType() != 0)) {
                                        if (rosterItem.getResources() != null) {
                                            final int resourceMode = 2;
                                            resourceSearch: switch (resourceMode) {
                                                case 1: {
                                                    final Vector resources = rosterItem.getResources();
                                                    if (resources != null) {
                                                        final int size = resources.size();
                                                        if (size > 0) {
                                                            int r = 0;
                                                            while (true) {
                                                                if (r >= size) {
                                                                    resource = null;
                                                                    break;
                                                                }
                                                                resource = (KineticScroller)resources.elementAt(r);
                                                                if (resource.kind == 2 && (resource.hasFlag(Features.CALL) || resource.hasFlag(Features.CALL_ALT))) {
                                                                    break;
                                                                }
                                                                ++r;
                                                            }
                                                            // Nimbuzz contacts without a matching resource fall back to their first resource
                                                            if (resource == null && !this.hasVideoSupport(rosterItem) && !this.hasVoiceSupport(rosterItem)
                                                                    && rosterItem.kind == 2 && rosterItem.protocol.equals("nimbuzz")) {
                                                                resource = (KineticScroller)resources.elementAt(0);
                                                            }
                                                            break;
                                                        }
                                                        resource = null;
                                                        break;
                                                    }
                                                    resource = null;
                                                    break;
                                                }
                                                // Takes the first resource of kind 2 that has either
                                                // video feature. When none has one, the resource
                                                // stays null and no badge is drawn.
                                                case 2: {
                                                    final Vector resources = rosterItem.getResources();
                                                    if (resources != null) {
                                                        final int size = resources.size();
                                                        if (size > 0) {
                                                            for (int r = 0; r < size; ++r) {
                                                                resource = (KineticScroller)resources.elementAt(r);
                                                                if (resource.kind == 2 && (resource.hasFlag(Features.VIDEO) || resource.hasFlag(Features.VIDEO_ALT))) {
                                                                    break resourceSearch;
                                                                }
                                                            }
                                                            resource = null;
                                                            break;
                                                        }
                                                        resource = null;
                                                        break;
                                                    }
                                                    resource = null;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            if (resource != null) {
                                                // State 4 gives dndIcon, states 2 and 3 give
                                                // awayIcon, and any other state gives no badge.
                                                if (resource.stateCode != 4) {
                                                    if (resource.stateCode == 2 || resource.stateCode == 3) {
                                                        resourceIcon = TextUtil.awayIcon;
                                                    }
                                                }
                                                else {
                                                    resourceIcon = TextUtil.dndIcon;
                                                }
                                            }
                                        }
                                        else {
                                            resourceIcon = this.getStatusIcon(rosterItem);
                                        }
                                    }
                                    if (resourceIcon != null) {
                                        graphics.drawImage(resourceIcon, layout.mobileX - this.rightInset + this.badgeX, rowTop + itemHeight / 2 - 1 + this.badgeY, 6);
                                    }
                                }
                                if (showWeb && TextUtil.webIcon != null) {
                                    graphics.drawImage(TextUtil.webIcon, layout.webX - this.rightInset, rowTop + 4, 20);
                                }
                                graphics.setFont(this.font);
                                // The name is cut at layout.status, the left edge of the resource
                                // icons, less the avatar column.
                                graphics.drawString(ellipsize(this.font, layout.status - this.textX - this.rightInset, rosterItem.getDisplayName()), this.textX, rowTop + textPadding, 20);
                                if (index == this.selectedIndex) {
                                    // Width for the scrolling status text: the row width less the
                                    // avatar column, textX and 5 px, then less 30 for each
                                    // resource icon shown. For example, 240 - (48 + 40 + 5) - 30 =
                                    // 117.
                                    int available = super.width - (this.rightInset + this.textX + 5);
                                    if (showMobile && TextUtil.mobileIcon != null) {
                                        available -= 30;
                                    }
                                    if (showWeb && TextUtil.webIcon != null) {
                                        available -= 30;
                                    }
                                    String rawName2 = layout.rawName;
                                    // The marquee draws rawName from marqueeOffset on. Once the
                                    // rest fits, the repeating timer stops, and if the whole text
                                    // was too wide, a ResetTask is scheduled 1500 ms later.
                                    if (TextUtil.marqueeOffset >= 0 && TextUtil.marqueeOffset < layout.rawName.length()) {
                                        rawName2 = layout.rawName.substring(TextUtil.marqueeOffset);
                                        if (this.font.stringWidth(rawName2) < available) {
                                            this.stopBlink();
                                            if (this.font.stringWidth(layout.rawName) > available) {
                                                if (TextUtil.marqueeResetTimer != null) {
                                                    TextUtil.marqueeResetTimer.cancel();
                                                    TextUtil.marqueeResetTimer = null;
                                                }
                                                TextUtil.marqueeResetTimer = new Timer();
                                                final ResetTask resetTask = new ResetTask(this);
                                                TextUtil.marqueeResetTimer.schedule(resetTask, 1500L);
                                            }
                                        }
                                    }
                                    else {
                                        // An offset beyond the end also stops the timer, and the
                                        // full text is drawn instead.
                                        this.stopBlink();
                                    }
                                    graphics.setColor(16777215);
                                    // The clip is narrowed to the text slot so the shifted text
                                    // cannot spill over the icons, then the old clip is restored.
                                    final int clipX = graphics.getClipX();
                                    final int clipY = graphics.getClipY();
                                    final int clipHeight = graphics.getClipHeight();
                                    final int clipWidth = graphics.getClipWidth();
                                    graphics.setClip(this.textX, rowTop, available, itemHeight);
                                    graphics.drawString(rawName2, this.textX, rowBottom - textPadding, 36);
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                }
                                else {
                                    // Unselected contacts show the status line that layoutItem
                                    // ellipsized.
                                    graphics.setColor(10066329);
                                    graphics.drawString(layout.statusLine, this.textX, rowBottom - textPadding, 36);
                                }
                                if (AppController.isAvatarEnabled()) {
                                    // The avatar sits against the right edge and is centred
                                    // vertically. With a 48 px row and a 48 px inset its top is
                                    // the row's top.
                                    final int avatarX = super.width - this.rightInset - 1;
                                    final int avatarY = rowTop + (itemHeight - this.rightInset) / 2;
                                    Image avatar = AppState.getAvatarCache().getAvatar(rosterItem.getId());
                                    if (avatar == null) {
                                        avatar = TextUtil.noAvatarIcon;
                                    }
                                    graphics.drawImage(avatar, avatarX, avatarY, 20);
                                }
                                graphics.setColor(13553358);
                                graphics.drawLine(left + 1, rowBottom, super.width - 2, rowBottom);
                                break;
                            }
                            default:
                                advance = false;
                                break;
                        }
                    }
                    // This also runs for rows that are not drawn, so the section split and
                    // rosterStartIndex are right at any scroll position.
                    if (rowType == 5) {
                        this.rosterStartIndex = index;
                        firstSection = false;
                    }
                    // advance is false only for a visible row of unknown type, whose height is 0
                    // in any case.
                    if (advance) {
                        rowTop = rowBottom;
                    }
                }
                // Bounds are rebuilt on every paint from the same startY and section rule, so they
                // match what was drawn.
                this.rowBounds = new Vector<TextBounds>(this.items.size());
                boolean boundsFirstSection = true;
                int y = startY;
                for (int index = 0; index < this.items.size(); ++index) {
                    final Object element2 = this.items.elementAt(index);
                    final int rowType = this.getRowType(element2, boundsFirstSection);
                    final int itemHeight = this.getRowHeight(rowType);
                    if (rowType == 5 && (element2 instanceof ContactGroup)) {
                        boundsFirstSection = false;
                    }
                    final TextBounds textBounds = new TextBounds();
                    textBounds.setLeft(left);
                    textBounds.setWidth(super.width);
                    textBounds.setTop(y);
                    textBounds.setHeight(itemHeight);
                    // Hidden rows and RecentList headers are marked not visible.
                    if (rowType == -1 || rowType == 1) {
                        textBounds.setVisible(false);
                    }
                    this.rowBounds.addElement(textBounds);
                    if (rowType != -1) {
                        y += itemHeight;
                    }
                    if (rowType == 5) {
                        boundsFirstSection = false;
                    }
                }
            }
        }
        // Work requested through needsRefresh runs here, once the bounds it depends on exist.
        if (this.needsRefresh) {
            this.scrollToSelection();
            this.updateLabel();
            this.startBlink();
            this.needsRefresh = false;
        }
    }

    /**
     * Turns a drag into scrolling. Leaving the pressed row's span cancels the long press. With
     * scrollable content, the scroller follows the pointer. Once the pointer is outside the row
     * and the list can move that way, scrollOffset moves by the scroller's velocity and the
     * selection is parked in pendingRow. Always returns false.
     */
    @Override
    public boolean onPointerDragged(final int n, final int lastPointerY) {
        if (this.rowBounds != null) {
            if (this.rowBounds.size() > 0 && this.pressedRow != -1) {
                if (this.pressedRow < this.rowBounds.size()) {
                    final TextBounds textBounds = (TextBounds) this.rowBounds.elementAt(this.pressedRow);
                    // Above the row, the tracker stops at once; below it, the tracker stops only
                    // while it still runs.
                    if (lastPointerY < textBounds.getY() || (lastPointerY > textBounds.getBottom() && this.touchTracker.isRunning())) {
                        this.touchTracker.stop();
                    }
                    if (super.contentHeight > this.listScreen.getViewportHeight()) {
                        TextUtil.scroller.drag(lastPointerY);
                        // Scrolling goes on anywhere between the ends, at the top only for
                        // negative velocity, and at the bottom only for positive velocity.
                        if ((lastPointerY < textBounds.getY() || lastPointerY > textBounds.getBottom()) && ((super.scrollOffset > 0 && super.scrollOffset < this.maxScroll + this.topMargin) || (super.scrollOffset == 0 && TextUtil.scroller.getVelocity() < 0.0f) || (super.scrollOffset == this.maxScroll + this.topMargin && TextUtil.scroller.getVelocity() > 0.0f))) {
                            // For example, offset 100 and velocity 12.7 give 88 after the int
                            // cast, clamped to [0, maxScroll].
                            super.scrollOffset = clamp(super.scrollOffset - (int)TextUtil.scroller.getVelocity(), 0, this.maxScroll);
                            super.display.flushPending();
                            if (this.selectedIndex != -1) {
                                this.pendingRow = (short)this.selectedIndex;
                            }
                            // -1 removes the highlight while scrolling; FIRE later restores the
                            // parked row.
                            this.selectedIndex = -1;
                        }
                    }
                    super.lastPointerY = lastPointerY;
                }
            }
        }
        return false;
    }

    /**
     * Ends a touch. It stops the long-press tracker, may start a fling, and treats a release on
     * the selected row as FIRE by sending game action 8, the value of Canvas.FIRE. Releases on the
     * bars, before the first paint, or while the list screen's active type is not 5 are not
     * handled.
     */
    @Override
    public boolean onPointerReleased(final int n, final int lastPointerY) {
        super.lastPointerY = lastPointerY;
        if (this.touchTracker.isRunning()) {
            this.touchTracker.stop();
        }
        if (lastPointerY <= this.topMargin || lastPointerY >= this.bottomMargin || this.rowBounds == null || this.listScreen.getActiveType() != 5) {
            return false;
        }
        if (super.contentHeight > this.listScreen.getViewportHeight() && ((super.scrollOffset > 0 && super.scrollOffset < this.maxScroll + this.topMargin) || (super.scrollOffset == 0 && TextUtil.scroller.getVelocity() < 0.0f) || (super.scrollOffset == this.maxScroll + this.topMargin && TextUtil.scroller.getVelocity() > 0.0f))) {
            // Only a drag with speed 10 or more flings; a slower release leaves the list where it
            // is.
            if (TextUtil.scroller.getSpeed() >= 10) {
                TextUtil.scroller.fling();
            }
        }
        for (int i = 0; i < this.rowBounds.size(); ++i) {
            // The release must land on the row that is already selected.
            if (((TextBounds) this.rowBounds.elementAt(i)).contains(n, lastPointerY) && i == this.selectedIndex) {
                super.display.onKeyPressed(0, 8);
                return true;
            }
        }
        return false;
    }

    /**
     * Begins a touch. It records the y, arms the scroller when the content scrolls, and drops any
     * parked selection. Then it starts the long-press tracker on the first row whose bounds
     * contain the point.
     */
    @Override
    public boolean onPointerPressed(final int x, final int pointerY) {
        super.lastPointerY = pointerY;
        if (pointerY <= this.topMargin || pointerY >= this.bottomMargin || this.rowBounds == null) {
            return false;
        }
        if (super.contentHeight > this.listScreen.getViewportHeight()) {
            TextUtil.scroller.press(pointerY);
        }
        this.pendingRow = -1;
        for (int i = 0; i < this.rowBounds.size(); ++i) {
            if (((TextBounds) this.rowBounds.elementAt(i)).contains(x, pointerY)) {
                this.pressedRow = (short) i;
                // A fresh press makes the next FIRE on a contact take the refresh path in
                // handleKey.
                this.selectionPending = false;
                this.touchTracker.start(x, pointerY);
                return true;
            }
        }
        return false;
    }

    /**
     * Selects by moving. The first row whose bounds contain the point becomes selected when it
     * differs from the current one, which restarts the marquee, updates the label and repaints.
     * Returns true whenever a row is hit.
     */
    @Override
    public boolean onTouchMove(final int x, final int y) {
        if (y <= this.topMargin || y >= this.bottomMargin || this.rowBounds == null) {
            return false;
        }
        for (int i = 0; i < this.rowBounds.size(); ++i) {
            if (((TextBounds) this.rowBounds.elementAt(i)).contains(x, y)) {
                if (i != this.selectedIndex) {
                    this.selectedIndex = i;
                    this.selected = this.items.elementAt(i);
                    this.startBlink();
                    this.updateLabel();
                    this.requestRepaint();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out one contact again. Then it makes sure every top-level contact entry has a layout,
     * and relabels each group so its online and member counts are current.
     */
    public void refreshItem(final RosterItem rosterItem) {
        if (rosterItem.getLayout() == null) {
            rosterItem.initLayout();
        }
        this.layoutItem(rosterItem);
        final Vector contacts = AppController.getContacts();
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); ++i) {
                final NamedItem namedItem = (NamedItem) contacts.elementAt(i);
                if (namedItem.getLayout() == null) {
                    namedItem.initLayout();
                }
                if (namedItem instanceof ContactGroup) {
                    this.updateEntryLabel((ContactGroup)namedItem);
                }
            }
        }
    }

    /**
     * Fills the contact's layout for paint: the resource icon flags and positions, the right edge
     * for the name, the ellipsized name, the status line and the status text used for the unread
     * mark. The flags are cleared first, so a lost feature removes its icon.
     */
    public void layoutItem(final RosterItem rosterItem) {
        if (rosterItem.getLayout() == null) {
            rosterItem.initLayout();
        }
        final AppController layout = rosterItem.getLayout();
        layout.flags = 0;
        final boolean videoSupport = this.hasVideoSupport(rosterItem);
        final boolean voiceSupport = this.hasVoiceSupport(rosterItem);
        // iconsLeft ends as the left edge of the leftmost icon placed, or width - 2 when there is
        // none.
        int iconsLeft = super.width - 2;
        // The PC resource icon is never shown
        if (false) {
            layout.flags |= 0x1;
            layout.phoneX = super.width - 2 - TextUtil.pcIcon.getWidth();
            iconsLeft = layout.phoneX;
        }
        // Video support puts the mobile icon against the right edge.
        if (videoSupport) {
            layout.flags |= 0x2;
            if (false) {
                layout.mobileX = super.width - 2 - TextUtil.pcIcon.getWidth() - TextUtil.mobileIcon.getWidth();
            }
            else {
                layout.mobileX = super.width - 2 - TextUtil.mobileIcon.getWidth();
            }
            iconsLeft = layout.mobileX;
        }
        if (voiceSupport) {
            layout.flags |= 0x4;
            // Without video, the web icon sits against the right edge; with video, it sits further
            // left by the pc icon's width as well.
            if (!videoSupport) {
                layout.webX = super.width - 2 - TextUtil.webIcon.getWidth();
            }
            else if (false && videoSupport) {
                layout.webX = super.width - 2 - TextUtil.pcIcon.getWidth() - TextUtil.mobileIcon.getWidth() - TextUtil.webIcon.getWidth();
            }
            else {
                layout.webX = super.width - 2 - TextUtil.pcIcon.getWidth() - TextUtil.webIcon.getWidth();
            }
            iconsLeft = layout.webX;
        }
        // status holds the right limit for the name, which paint reuses.
        layout.status = iconsLeft;
        layout.secondLine = ellipsize(this.font, iconsLeft - this.textX, rosterItem.getDisplayName());
        this.font.stringWidth(new StringBuffer().append(rosterItem.getDisplayName()).append(" ").toString());
        this.font.stringWidth("   ");
        // An empty status message falls back to the default name for the contact's type.
        String defaultName = rosterItem.getStatusMessage();
        if (defaultName.equals("")) {
            defaultName = rosterItem.getDefaultName(rosterItem.getType());
        }
        int avatarWidth = 0;
        if (AppController.isAvatarEnabled()) {
            avatarWidth = 48;
        }
        // For example, iconsLeft 206, textX 40, avatars on and both icons give a status line width
        // of 206 - 40 - 48 - 60 = 58 px.
        int iconsWidth = 0;
        if (videoSupport) {
            iconsWidth += 30;
        }
        if (voiceSupport) {
            iconsWidth += 30;
        }
        // The status line width removes the 48 px avatar column and 30 px per resource icon, the
        // same amounts paint subtracts.
        layout.statusLine = ellipsize(this.font, iconsLeft - this.textX - avatarWidth - iconsWidth, defaultName);
        layout.rawName = defaultName;
        // A non-empty statusMessage is what makes paint's chat row layout pick the unread icon.
        if (rosterItem.hasStatus()) {
            layout.statusMessage = AppState.getInstance().getRoster().getStatusString(rosterItem);
        }
        else {
            layout.statusMessage = "";
        }
    }

    /**
     * Builds the header label of a RecentList, an ItemList or a ContactGroup. A RecentList shows
     * its name and a count of its visible entries plus the current roster's chat rooms; the count
     * is stored where getRowType reads it, so a count of 0 hides the header. A group's name is cut
     * to leave room for its online/member counts, e.g. "name (3/10)".
     */
    private void updateEntryLabel(final NamedItem namedItem) {
        if (!(namedItem instanceof ContactGroup)) {
            if (namedItem instanceof RecentList) {
                final RecentList list = (RecentList)namedItem;
                final String ellipsize = ellipsize(this.font, super.width - left - this.nameIndent, list.name);
                int countVisible = list.countVisible();
                Vector chatRooms = null;
                if (AppState.getInstance().getRoster() != null) {
                    chatRooms = AppState.getInstance().getRoster().getChatRooms();
                }
                if (chatRooms != null) {
                    countVisible += chatRooms.size();
                }
                list.getLayout().count = countVisible;
                final StringBuffer sb = new StringBuffer();
                sb.append(ellipsize).append(" (").append(countVisible).append(")");
                list.getLayout().labelText = sb.toString();
            }
            else if (namedItem instanceof ItemList) {
                final ItemList list2 = (ItemList)namedItem;
                final String ellipsize2 = ellipsize(this.font, super.width - left - this.nameIndent, list2.name);
                list2.getLayout().labelText = ellipsize2;
            }
        }
        else {
            final ContactGroup contactGroup = (ContactGroup)namedItem;
            final StringBuffer sb2 = new StringBuffer();
            sb2.append(" (").append(contactGroup.getOnlineCount()).append("/").append(contactGroup.getMemberCount()).append(")");
            final String string = sb2.toString();
            final int stringWidth = this.font.stringWidth(string);
            String s;
            // A localized group shows the name that DeviceHelper.getProtocolName gives for its
            // name.
            if (contactGroup.isLocalized()) {
                s = DeviceHelper.getProtocolName(contactGroup.name);
            }
            else {
                s = contactGroup.name;
            }
            final String string2 = new StringBuffer().append(ellipsize(this.font, super.width - left - this.nameIndent - stringWidth, s)).append(string).toString();
            contactGroup.getLayout().labelText = string2;
        }
    }

    /**
     * rawName is the jid ellipsized to the row width. secondLine is the status string, or "" when
     * there is none; a non-empty value switches paint to the unread icon.
     */
    public void updateContactLabel(final ContactEntry contactEntry, final String s, final String s2) {
        final AppController layout = contactEntry.getLayout();
        final StringBuffer sb = new StringBuffer(contactEntry.jid);
        final String ellipsize = ellipsize(this.font, super.width - left - this.nameIndent, sb.toString());
        contactEntry.getLayout().rawName = ellipsize;
        if (contactEntry.hasStatusText()) {
            layout.secondLine = AppState.getInstance().getRoster().getStatusString(contactEntry);
        }
        else {
            layout.secondLine = "";
        }
    }

    /**
     * Replaces < > & ' " with their entities. The index jumps past each inserted entity, so the
     * '&' it adds is not escaped again. For example, "a<b" becomes "a&lt;b". Null and empty
     * strings are returned unchanged.
     */
    public static String escapeXml(String substring) {
        if (substring == null || substring.length() <= 0) {
            return substring;
        }
        for (int i = 0; i < substring.length(); ++i) {
            boolean b = false;
            switch (substring.charAt(i)) {
                case '<':
                case '>':
                case '&':
                case '\'':
                case '\"': {
                    b = true;
                }
            }
            if (b) {
                String s = null;
                switch (substring.charAt(i)) {
                    case '<': {
                        s = "&lt;";
                        break;
                    }
                    case '>': {
                        s = "&gt;";
                        break;
                    }
                    case '&': {
                        s = "&amp;";
                        break;
                    }
                    case '\'': {
                        s = "&apos;";
                        break;
                    }
                    case '\"': {
                        s = "&quot;";
                        break;
                    }
                }
                // The string is rebuilt around the replaced character, and the tail is added only
                // when one remains.
                String string = substring.substring(0, i);
                string = String.valueOf(string) + s;
                if (i < substring.length() - 1) {
                    string = String.valueOf(string) + substring.substring(i + 1);
                }
                i = i + s.length() - 1;
                substring = string;
            }
        }
        return substring;
    }

    /**
     * Each entity is replaced everywhere before the next, in the order shown. &amp; comes last and
     * is decoded once, the search going on after the "&" it leaves, so "&amp;lt;" ends as "&lt;"
     * and "&amp;amp;" as "&amp;".
     */
    public static String unescapeXml(String s) {
        if (s == null || s.length() <= 0) {
            return s;
        }
        int index;
        // Each loop searches again from the start after every replacement, since the string
        // shrinks and shifts.
        while ((index = s.indexOf("&lt;")) != -1) {
            s = String.valueOf(s.substring(0, index)) + "<" + s.substring(index + 4);
        }
        while ((index = s.indexOf("&gt;")) != -1) {
            s = String.valueOf(s.substring(0, index)) + ">" + s.substring(index + 4);
        }
        while ((index = s.indexOf("&apos;")) != -1) {
            s = String.valueOf(s.substring(0, index)) + "'" + s.substring(index + 6);
        }
        while ((index = s.indexOf("&quot;")) != -1) {
            s = String.valueOf(s.substring(0, index)) + "\"" + s.substring(index + 6);
        }
        index = 0;
        while ((index = s.indexOf("&amp;", index)) != -1) {
            s = String.valueOf(s.substring(0, index)) + "&" + s.substring(index + 5);
            index++;
        }
        return s;
    }

    /**
     * Percent-encodes only a leading '+': "+123" becomes "%2B123". Every other '+' is kept.
     */
    public static String encodePlus(final String s) {
        if (s.startsWith("+")) {
            return "%2B" + s.substring(1);
        }
        return s;
    }

    /**
     * Replaces every non-overlapping match, left to right. For example, ("a-b-c", "-", "+") gives
     * "a+b+c". target must not be empty, or the same index is found forever.
     */
    public static String replaceAll(final String s, final String target, final String replacement) {
        int indexOf = s.indexOf(target);
        if (indexOf == -1) {
            return s;
        }
        int start = 0;
        final StringBuffer sb = new StringBuffer();
        do {
            sb.append(s.substring(start, indexOf)).append(replacement);
            // The search resumes after the replaced text, so a replacement that contains target is
            // not scanned again.
            start = indexOf + target.length();
            indexOf = s.indexOf(target, start);
        } while (indexOf != -1);
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * Removes the first occurrence of token together with one adjacent separator: the one after it
     * at the start or in the middle, the one before it at the end. For example, (",", "a,b,c",
     * "b") gives "a,c". If list equals token, the result is "".
     */
    public static String stripSegment(final String separator, final String list, final String token) {
        final int index = list.indexOf(token);
        if (index == -1) {
            return list;
        }
        if (list.length() == token.length()) {
            return "";
        }
        if (index == 0) {
            // At the start, the separator after the token goes too: (",", "a,b", "a") gives "b".
            return list.substring(token.length() + separator.length());
        }
        // At the end, the separator before the token goes: (",", "a,b", "b") gives "a".
        if (index == list.length() - token.length()) {
            return list.substring(0, list.length() - token.length() - separator.length());
        }
        return String.valueOf(list.substring(0, index)) + list.substring(index + token.length() + separator.length());
    }

    /**
     * Appends token after separator unless list already contains it anywhere as a substring. An
     * empty list becomes token alone. For example, (",", "a,b", "c") gives "a,b,c".
     */
    public static String appendUnique(final String separator, String list, final String token) {
        if (list.indexOf(token) == -1) {
            if (list.length() != 0) {
                list = String.valueOf(list) + separator + token;
            }
            else {
                list = token;
            }
        }
        return list;
    }

    /**
     * Formats a millisecond time in the default time zone as dd-MM-yyyy. Day and month are padded
     * to two digits; the year is not padded.
     */
    public static String formatDate(final long n) {
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(n));
        String s = String.valueOf(instance.get(Calendar.DAY_OF_MONTH));
        if (s.length() == 1) {
            s = "0" + s;
        }
        // Calendar months start at 0, hence the + 1.
        String s2 = String.valueOf(instance.get(Calendar.MONTH) + 1);
        if (s2.length() == 1) {
            s2 = "0" + s2;
        }
        return String.valueOf(s) + "-" + s2 + "-" + String.valueOf(instance.get(Calendar.YEAR));
    }

    /**
     * Formats a millisecond time in the default time zone as HH:mm on the 24-hour clock, both
     * fields padded to two digits.
     */
    public static String formatTime(final long n) {
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(n));
        String s = String.valueOf(instance.get(Calendar.HOUR_OF_DAY));
        if (s.length() == 1) {
            s = "0" + s;
        }
        String str;
        if ((str = String.valueOf(instance.get(Calendar.MINUTE))).length() == 1) {
            str = "0" + str;
        }
        return String.valueOf(s) + ":" + str;
    }

    /**
     * Formats a millisecond time in the default time zone as yyyyMMddTHH:mm, with no separators in
     * the date part. formatSecondsText reads the hour and minute back from these positions.
     */
    public static String formatIsoDateTime(final long n) {
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(n));
        String s = String.valueOf(instance.get(Calendar.DAY_OF_MONTH));
        if (s.length() == 1) {
            s = "0" + s;
        }
        String s2 = String.valueOf(instance.get(Calendar.MONTH) + 1);
        if (s2.length() == 1) {
            s2 = "0" + s2;
        }
        String string = String.valueOf(instance.get(Calendar.YEAR));
        String s3 = String.valueOf(instance.get(Calendar.HOUR_OF_DAY));
        if (s3.length() == 1) {
            s3 = "0" + s3;
        }
        String str;
        if ((str = String.valueOf(instance.get(Calendar.MINUTE))).length() == 1) {
            str = "0" + str;
        }
        return String.valueOf(string) + s2 + s + "T" + s3 + ":" + str;
    }

    /**
     * Reads fixed positions of "yyyy-MM-ddTHH:mm" and returns {dd-MM-yyyy, HH:mm}. The zone's raw
     * offset is added, plus the daylight saving the zone has in effect on that date.
     */
    public static String[] toLocalDateTime(final String s) {
        final String[] array = new String[2];
        try {
            final String substring = s.substring(0, 4);
            final String substring2 = s.substring(5, 7);
            final String substring3 = s.substring(8, 10);
            final String substring4 = s.substring(11, 13);
            final String substring5 = s.substring(14, 16);
            // The fields are reordered to day, month, year, hour, minute, and the month becomes
            // 0-based.
            final String[] array2 = { substring3, substring2, substring, substring4, substring5 };
            final int day = Integer.parseInt(array2[0]);
            final int month = Integer.parseInt(array2[1]) - 1;
            final int year = Integer.parseInt(array2[2]);
            final int hour = Integer.parseInt(array2[3]);
            final int minute = Integer.parseInt(array2[4]);
            // Fields not set here, such as seconds and milliseconds, keep their values from the
            // current time.
            final Calendar instance = Calendar.getInstance();
            instance.set(Calendar.DAY_OF_MONTH, day);
            instance.set(Calendar.MONTH, month);
            instance.set(Calendar.YEAR, year);
            instance.set(Calendar.HOUR_OF_DAY, hour);
            instance.set(Calendar.MINUTE, minute);
            // The shown time is the input time plus the zone's offset. For example, 10:00 in a
            // zone with a raw offset of +2 h and 1 h of daylight saving in effect shows as 13:00.
            long time = instance.getTime().getTime() + TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().useDaylightTime()) {
                // getOffset takes era 1 (AD), the parsed date, its weekday and the time of day in
                // ms. Subtracting the raw offset leaves only the daylight-saving part.
                time += TimeZone.getDefault().getOffset(1, year, month, day, instance.get(Calendar.DAY_OF_WEEK), (hour * 60 + minute) * 60000)
                        - TimeZone.getDefault().getRawOffset();
            }
            instance.setTime(new Date(time));
            final int value = instance.get(Calendar.DAY_OF_MONTH);
            final int value2 = instance.get(Calendar.MONTH);
            final int value3 = instance.get(Calendar.HOUR_OF_DAY);
            final int value4 = instance.get(Calendar.MINUTE);
            String str = new StringBuffer().append("").append(value).toString();
            if (value < 10) {
                str = "0" + str;
            }
            String str2 = new StringBuffer().append("").append(value2 + 1).toString();
            if (value2 + 1 < 10) {
                str2 = "0" + str2;
            }
            String str3 = new StringBuffer().append("").append(value3).toString();
            if (value3 < 10) {
                str3 = "0" + str3;
            }
            String str4 = new StringBuffer().append("").append(value4).toString();
            if (value4 < 10) {
                str4 = "0" + str4;
            }
            array[0] = String.valueOf(str) + "-" + str2 + "-" + instance.get(Calendar.YEAR);
            array[1] = String.valueOf(str3) + ":" + str4;
            return array;
        }
        catch (Exception ex) {
            // On any failure, the same positions are rearranged without a shift into dd-MM-yyyy
            // and HH:mm.
            final String substring6 = s.substring(0, 4);
            final String substring7 = s.substring(5, 7);
            array[0] = String.valueOf(s.substring(8, 10)) + "-" + substring7 + "-" + substring6;
            array[1] = String.valueOf(s.substring(11, 13)) + ":" + s.substring(14, 16);
            return array;
        }
    }

    /**
     * Checks day, month and year strings. Day and month must be at least 1, the year at least
     * 1900, the day within its month, and the date not after now. Any parse failure returns false,
     * and so does a month above 12, because it indexes beyond the table.
     */
    public static boolean isValidDate(final String s, final String s2, final String s3) {
        boolean b = true;
        final Calendar instance = Calendar.getInstance();
        try {
            final int int1 = Integer.parseInt(s);
            final int n = Integer.parseInt(s2);
            final int int2 = Integer.parseInt(s3);
            if (int1 < 1 || n < 1 || int2 < 1900) {
                b = false;
            }
            instance.set(Calendar.YEAR, int2);
            instance.set(Calendar.DAY_OF_MONTH, int1);
            instance.set(Calendar.MONTH, n - 1);
            if (b) {
                final int[] dim = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
                int n2 = 0;
                // Gregorian leap rule: 1900 is divisible by 100 but not by 400, so its February
                // keeps 28 days, while 2000 gets 29.
                if (int2 % 4 == 0) {
                    if (int2 % 100 != 0 || int2 % 400 == 0) {
                        n2 = 1;
                    }
                }
                dim[1] = dim[1] + (n2 != 0 ? 1 : 0);
                if (int1 > dim[n - 1]) {
                    b = false;
                }
            }
            // The Calendar keeps the current time of day, so today's date passes the check against
            // now.
            return b && !instance.after(Calendar.getInstance());
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * width applies to the first line and nextWidth to every later line. Text that fits and has
     * no newline, or width/nextWidth of 0 or less, returns whole. Explicit newlines are split first
     * and each piece is wrapped on its own. breakAtSpaces allows breaks at spaces and tabs.
     */
    public static String[] wrapText(final String s, final Font font, int width, final int nextWidth, final boolean breakAtSpaces) {
        boolean hasNewline = false;
        if (width <= 0 || nextWidth <= 0) {
            return new String[] { s };
        }
        if (s.indexOf('\n') != -1) {
            hasNewline = true;
        }
        final int stringWidth = font.stringWidth(s);
        if (stringWidth <= width && !hasNewline) {
            return new String[] { s };
        }
        if (s.length() <= 1) {
            return new String[] { s };
        }
        final ObjectList list = new ObjectList();
        if (hasNewline) {
            int i = 0;
            final char[] charArray = s.toCharArray();
            for (int j = 0; j < charArray.length; ++j) {
                // Each newline ends a piece, and the last character also ends one and is kept in
                // it.
                if (charArray[j] == '\n' || j == charArray.length - 1) {
                    String str;
                    if (j != charArray.length - 1) {
                        str = new String(charArray, i, j - i);
                    }
                    else {
                        str = new String(charArray, i, j + 1 - i);
                    }
                    final int stringWidth2 = font.stringWidth(str);
                    // A piece that fits is kept whole; a longer one goes through wrapLineInto.
                    if (stringWidth2 <= width) {
                        list.add(str);
                    }
                    else {
                        wrapLineInto(str, font, stringWidth2, width, nextWidth, list, breakAtSpaces);
                    }
                    // Only the first piece gets the first-line width.
                    width = nextWidth;
                    i = j + 1;
                }
            }
        }
        else {
            wrapLineInto(s, font, stringWidth, width, nextWidth, list, breakAtSpaces);
        }
        return (String[])list.copyTo(new String[list.size()]);
    }

    /**
     * Splits on every separator and keeps empty pieces: "a,,b" gives {"a", "", "b"} and "a," gives
     * {"a", ""}. Without any separator, the string comes back as the only element.
     */
    public static String[] splitString(final String s, final char separator) {
        int start = 0;
        ObjectList list = null;
        final char[] array = s.toCharArray();
        for (int index = 0; index < array.length; ++index) {
            if (array[index] == separator) {
                if (list == null) {
                    list = new ObjectList();
                }
                list.add(new String(array, start, index - start));
                start = index + 1;
            }
        }
        if (list != null) {
            list.add(new String(array, start, array.length - start));
            return (String[])list.copyTo(new String[list.size()]);
        }
        return new String[] { s };
    }

    /**
     * Greedy line filler that appends lines to list. It sums character widths. When a line reaches
     * the width, it breaks at the last space or tab seen (if breakAtSpaces allows) and drops that
     * blank, or else it breaks inside the word. Every line after the first uses nextWidth.
     */
    public static void wrapLineInto(final String s, final Font font, final int textWidth, int width, final int nextWidth, final ObjectList list, final boolean breakAtSpaces) {
        int breakWidth = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int breakIndex = -1;
        final char[] charArray = s.toCharArray();
        int i = 0;
        while (i < charArray.length) {
            final char c = charArray[i];
            lineWidth += font.charWidth(c);
            // An embedded newline closes the line without including the newline itself.
            if (c == '\n') {
                list.add(new String(charArray, lineStart, i - lineStart));
                ++i;
                breakIndex = -1;
                lineStart = i;
                lineWidth = 0;
                width = nextWidth;
            }
            else if (lineWidth >= width) {
                if (breakIndex == -1) {
                    String line;
                    // Beyond the limit, the current character starts the next line; exactly at the
                    // limit, the character ends this line.
                    if (lineWidth > width) {
                        line = new String(charArray, lineStart, i - lineStart);
                        lineStart = i;
                        lineWidth = font.charWidth(c);
                    }
                    else {
                        lineWidth = 0;
                        line = new String(charArray, lineStart, i - (lineStart - 1));
                        lineStart = i + 1;
                    }
                    width = nextWidth;
                    list.add(line);
                }
                else {
                    // Breaks at the blank. For example, width 35 with 10 px characters in "a bcd"
                    // reaches 40 at 'c', emits "a", and carries 40 - 20 = 20 px for "bc".
                    list.add(new String(charArray, lineStart, breakIndex - lineStart));
                    lineStart = breakIndex + 1;
                    breakIndex = -1;
                    width = nextWidth;
                    lineWidth -= breakWidth;
                }
            }
            else if (breakAtSpaces) {
                if (c == ' ' || c == '\t') {
                    breakIndex = i;
                    breakWidth = lineWidth;
                }
            }
            ++i;
        }
        // The remainder, possibly empty, is always added as the last line.
        list.add(new String(charArray, lineStart, charArray.length - lineStart));
    }

    /**
     * kindBoth keeps items of kind KIND_BOTH and !kindBoth keeps all others. excludeSelf drops the
     * own jid, compared case-insensitively. A non-null features keeps items having any one of them,
     * each added once. Order is preserved.
     */
    public static Vector filterItems(final Vector vector, final boolean kindBoth, final String[] features, final boolean excludeSelf) {
        final Vector<Object> vector2 = new Vector<Object>();
        final String ownJid = AppController.getOwnJid();
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final RosterItem rosterItem = (RosterItem)vector.elementAt(i);
            // The jid comparison runs only when excludeSelf is set.
            if ((!excludeSelf || !rosterItem.jid.toLowerCase().equals(ownJid.toLowerCase())) && ((kindBoth && rosterItem.kind == RosterItem.KIND_BOTH) || (!kindBoth && rosterItem.kind != RosterItem.KIND_BOTH))) {
                if (features != null) {
                    for (int j = 0; j < features.length; ++j) {
                        if (rosterItem.hasFeature(features[j])) {
                            vector2.addElement(rosterItem);
                            break;
                        }
                    }
                }
                else {
                    vector2.addElement(rosterItem);
                }
            }
        }
        return vector2;
    }

    /**
     * Scales the image to the given width by nearest-neighbour sampling, keeping its aspect ratio,
     * and returns an immutable copy.
     */
    public static Image tileImage(final Image image, final int width, final int n, final boolean b) {
        final int width2 = image.getWidth();
        final int height = image.getHeight();
        final int n2 = -1;
        // The height always follows the aspect ratio: a 10x20 image at width 20 becomes 20x40.
        final int height2 = (n2 == -1) ? (width * height / width2) : n2;
        final Image image2 = Image.createImage(width, height2);
        final Graphics graphics = image2.getGraphics();
        for (int i = 0; i < height2; ++i) {
            for (int j = 0; j < width; ++j) {
                graphics.setClip(j, i, 1, 1);
                // A 1x1 clip lets one source pixel through. In that example, destination (5, 7)
                // shows source (2, 3).
                graphics.drawImage(image, j - j * width2 / width, i - i * height / height2, 20);
            }
        }
        return Image.createImage(image2);
    }

    /**
     * Draws a bar screenWidth wide and barHeight tall with the title at HCENTER|BASELINE (65) on
     * y titleBaseline + 1; a null title uses string 0. The logo, icon or else fallbackIcon, is
     * centred only when both AppState flags are set.
     */
    public static void drawTitleBar(final Graphics graphics, final int screenWidth, final int screenHeight, final int barHeight, final int titleBaseline, String title, final Font font, final Image image, final Image icon, final Image fallbackIcon) {
        DeviceHelper.drawOrangeBarFill(graphics, 0, 0, screenWidth, barHeight);
        graphics.setColor(16777215);
        graphics.setFont(font);
        if (title == null) {
            title = AppController.getString((short)0);
        }
        graphics.drawString(title, screenWidth / 2, titleBaseline + 1, 65);
        font.stringWidth(title);
        if (AppState.showTitleImage) {
            final Image logo = (icon != null) ? icon : fallbackIcon;
            final int logoY = barHeight / 2;
            final int logoX = screenWidth / 2;
            if (AppState.showTitleLogo && logo != null) {
                // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the bar.
                graphics.drawImage(logo, logoX, logoY, 3);
            }
        }
    }

    /**
     * Sets the geometry, the font and the shared icons, and derives row metrics from the protocol
     * icon it requests. Icons are loaded only while still null, so later instances reuse them, but
     * each new instance replaces the scroller and the icon metrics. items stays unset until
     * resetItems.
     */
    public TextUtil(final int width, final int height, final int topInset, final int bottomInset, final Font font, final ListScreen listScreen) {
        super(0, 20, 0, 0, 0, 0, listScreen);
        this.statusImage = null;
        this.rightInset = 0;
        this.labelThread = null;
        this.needsRefresh = false;
        this.rowBounds = null;
        this.pressedRow = -1;
        this.pendingRow = -1;
        this.maxScroll = -1;
        this.touchTracker = null;
        this.selectionPending = true;
        this.controller = AppController.getState();
        super.width = width;
        super.lastWidth = super.width;
        this.initLayout();
        super.height = height;
        super.topInset = topInset;
        super.bottomInset = bottomInset;
        if (font == null) {
            this.font = DeviceHelper.fontDefault;
        }
        else {
            this.font = font;
        }
        if (TextUtil.awayIcon == null) {
            TextUtil.awayIcon = DeviceHelper.loadIcon("away");
        }
        if (TextUtil.dndIcon == null) {
            TextUtil.dndIcon = DeviceHelper.loadIcon("dnd");
        }
        if (TextUtil.unknownIcon == null) {
            TextUtil.unknownIcon = DeviceHelper.loadIcon("unknown");
        }
        if (TextUtil.chatroomJoinedIcon == null) {
            TextUtil.chatroomJoinedIcon = DeviceHelper.loadIcon("chatroomjoined");
        }
        if (TextUtil.chatroomInactiveIcon == null) {
            // The inactive chatroom icon is a grey copy of the joined icon, so the joined icon
            // must load first.
            TextUtil.chatroomInactiveIcon = toGrayscale(TextUtil.chatroomJoinedIcon);
        }
        if (TextUtil.chatroomUnreadIcon == null) {
            TextUtil.chatroomUnreadIcon = DeviceHelper.loadIcon("chatroomunread");
        }
        if (TextUtil.mobileIcon == null) {
            TextUtil.mobileIcon = DeviceHelper.loadIcon("resourcemobile");
        }
        if (TextUtil.pcIcon == null) {
            TextUtil.pcIcon = DeviceHelper.loadIcon("resourcepc");
        }
        if (TextUtil.webIcon == null) {
            TextUtil.webIcon = DeviceHelper.loadIcon("resourceweb");
        }
        final Image protocolIcon = DeviceHelper.getProtocolIcon("nimbuzz");
        TextUtil.iconIndent = protocolIcon.getWidth() / 4;
        this.nameIndent = 10;
        // For example, a 24 px protocol icon gives iconIndent 6 and textX 24 + 10 + 6 = 40; with a
        // 12 px away icon, badgeX is 12 and badgeY is 6.
        this.textX = protocolIcon.getWidth() + 10 + TextUtil.iconIndent;
        this.badgeX = protocolIcon.getWidth() - TextUtil.awayIcon.getWidth();
        this.badgeY = protocolIcon.getHeight() / 2 - TextUtil.awayIcon.getHeight() / 2;
        if (TextUtil.noAvatarIcon == null) {
            TextUtil.noAvatarIcon = DeviceHelper.loadIcon("no_avatar");
        }
        this.rowHeight = 48;
        // The placeholder avatar is scaled to width 48 unless it is already 48 px tall.
        if (TextUtil.noAvatarIcon.getHeight() > 0 && TextUtil.noAvatarIcon.getHeight() != 48) {
            TextUtil.noAvatarIcon = DeviceHelper.scaleImageToWidth(TextUtil.noAvatarIcon, 48);
        }
        TextUtil.scroller = new KineticScroller(super.display);
        this.touchTracker = new LongPressTimer(this);
        if (TextUtil.chatIcon == null) {
            TextUtil.chatIcon = DeviceHelper.loadIcon("chat");
        }
        if (TextUtil.chatUnreadIcon == null) {
            TextUtil.chatUnreadIcon = DeviceHelper.loadIcon("chatunread");
        }
        if (TextUtil.groupChatIcon == null) {
            TextUtil.groupChatIcon = DeviceHelper.loadIcon("groupchat");
        }
        if (TextUtil.groupChatUnreadIcon == null) {
            TextUtil.groupChatUnreadIcon = DeviceHelper.loadIcon("groupchatunread");
        }
        this.updateStatusIcon();
        // Touches count only strictly between these two y values.
        this.topMargin = this.listScreen.getTopBarHeight();
        this.bottomMargin = this.listScreen.getScreenHeight() - this.listScreen.getBottomBarHeight();
    }

    /**
     * When the pressed row holds a RosterItem, selectionPending is set and game action 8
     * (Canvas.FIRE) is sent, so handleKey takes the opening path instead of the refresh.
     * pressedRow is cleared either way.
     */
    @Override
    public void onTouchEvent(final int n, final int n2) {
        if (this.items != null && this.items.elementAt(this.pressedRow) instanceof RosterItem) {
            this.selectionPending = true;
            super.display.onKeyPressed(0, 8);
        }
        this.pressedRow = -1;
    }

    /**
     * Selects the row at the index together with its element; a negative or too large index is
     * ignored.
     */
    public synchronized void setSelectedIndex(final int selectedIndex) {
        if (this.items != null && selectedIndex >= 0) {
            if (selectedIndex < this.items.size()) {
                this.selectedIndex = selectedIndex;
                this.selected = this.items.elementAt(this.selectedIndex);
            }
        }
    }

    /**
     * Scrolls to maxScroll; with the flag set, it also selects the last row.
     */
    private void scrollToEnd(final boolean b) {
        super.scrollOffset = this.maxScroll;
        if (b) {
            this.selectedIndex = this.items.size() - 1;
            this.selected = this.items.elementAt(this.selectedIndex);
        }
    }

    /**
     * Scrolls to the top; with the flag set, it also selects row 0.
     */
    private void scrollToTop(final boolean b) {
        super.scrollOffset = 0;
        if (b) {
            this.selectedIndex = 0;
            this.selected = this.items.elementAt(this.selectedIndex);
        }
    }

    /**
     * Replaces the row list and rebuilds it. It asks for a roster refresh while the controller has
     * not loaded, then selects row 0 at offset 0. rebuildList always adds the top row, so the list
     * is never empty here.
     */
    public void resetItems() {
        this.items = new Vector<Object>();
        this.rebuildList(false);
        if (!this.controller.loaded) {
            AppController.refreshRoster();
        }
        if (this.items.size() > 0) {
            super.scrollOffset = 0;
            this.selectedIndex = 0;
            this.selected = this.items.elementAt(0);
        }
    }

    /**
     * Picks the badge for the own status: code 2 uses awayIcon, 4 uses dndIcon, and 0 and 5 use
     * none. Any other code keeps the previous badge.
     */
    public void updateStatusIcon() {
        switch (AppController.getCurrentAccount().status) {
            case 0: {
                this.statusImage = null;
                return;
            }
            case 2: {
                this.statusImage = TextUtil.awayIcon;
                break;
            }
            case 4: {
                this.statusImage = TextUtil.dndIcon;
                return;
            }
            case 5: {
                this.statusImage = null;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Updates the label and restarts the marquee only when no fling or drag scroll is running.
     */
    private void refreshIfIdle() {
        if (!TextUtil.scroller.isScrolling()) {
            this.updateLabel();
            this.startBlink();
        }
    }

    /**
     * Averages the red, green and blue of each ARGB pixel and keeps its alpha. For example,
     * 0xFF306090 averages 0x30, 0x60 and 0x90 to 0x60, giving 0xFF606060.
     */
    public static Image toGrayscale(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] array = new int[width * height];
        image.getRGB(array, 0, width, 0, 0, width, height);
        for (int i = 0; i < array.length; ++i) {
            final int n = array[i];
            final int n2 = ((n & 0xFF0000) >> 16) + ((n & 0xFF00) >> 8) + (n & 0xFF);
            final int n3 = n2 / 3;
            // The alpha bits may form a negative int, but adding them still gives the right
            // pattern, since the other terms fill only the low 24 bits.
            array[i] = ((n & 0xFF000000) + (n3 << 16) + (n3 << 8) + n3);
        }
        return Image.createRGBImage(array, width, height, true);
    }

    /**
     * True when every character is an ASCII letter, a digit, or one of - _ . ! ~ * ( ) = + $ and
     * the comma. An empty string passes.
     */
    public static boolean isUrlSafe(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            if ((char1 < '0' || char1 > '9') && (char1 < 'A' || char1 > 'Z') && (char1 < 'a' || char1 > 'z') && char1 != '-' && char1 != '_' && char1 != '.' && char1 != '!' && char1 != '~' && char1 != '*' && char1 != '(' && char1 != ')' && char1 != '=' && char1 != '+' && char1 != '$' && char1 != ',') {
                return false;
            }
        }
        return true;
    }

    /**
     * False at the first & " < > / : @ ' or space found; an empty string passes.
     */
    public static boolean isSafeIdentifier(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            switch (s.charAt(i)) {
                case '&':
                case '\"':
                case '<':
                case '>':
                case '/':
                case ':':
                case '@':
                case '\'':
                case ' ': {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidEmail(final String s) {
        if (s != null && !s.trim().equals("") && s.trim().indexOf(" ") == -1) {
            final int index = s.indexOf("@");
            if (index != -1) {
                final String domain = s.substring(index + 1).trim();
                final String user = s.substring(0, index).trim();
                if (domain != null && user != null && domain.length() != 0 && user.length() != 0 && domain.indexOf("@") == -1 && domain.indexOf(".") != -1 && domain.charAt(0) != '.' && !domain.endsWith(".")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a row element to its drawing type. The top row string is 0 and a RecentList with
     * entries is 1; an empty RecentList or any other class is -1. A RosterItem is 2 before the
     * default group and 6 after it. The default group is 5, any other group 3, and a chatroom
     * entry 4.
     */
    private int getRowType(final Object o, final boolean firstSection) {
        int rowType = -1;
        if (!(o instanceof String)) {
            if (o instanceof RecentList) {
                if (((RecentList) o).getLayout().count == 0) {
                    rowType = -1;
                } else {
                    rowType = 1;
                }
            } else {
                if (o instanceof RosterItem) {
                    if (firstSection) {
                        rowType = 2;
                    }
                    else {
                        rowType = 6;
                    }
                }
                else if (o instanceof ContactGroup) {
                    if (o != AppController.getDefaultGroup()) {
                        rowType = 3;
                    }
                    else {
                        rowType = 5;
                    }
                }
                else if (o instanceof ContactEntry) {
                    // Joined rooms and invitations alike: the row draws the inactive icon for an
                    // invitation, and FIRE on it accepts the invitation.
                    rowType = 4;
                }
            }
        } else {
            rowType = 0;
        }
        return rowType;
    }

    /**
     * Returns true only when the row lies fully between the top bar and the bottom bar in the last
     * painted bounds. index must not be negative.
     */
    private boolean isRowVisible(final int index) {
        if (this.rowBounds != null) {
            if (index < this.rowBounds.size()) {
                final TextBounds textBounds = (TextBounds) this.rowBounds.elementAt(index);
                if (textBounds.getY() >= this.topMargin && textBounds.getBottom() <= this.bottomMargin) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public static boolean isLongText(final String s) {
        return s != null && s.length() > 8;
    }

    public static boolean isBlank(final String s) {
        return s == null || s.trim().equals("");
    }

    /**
     * Value of one hex digit in either case, or -1 for any other character.
     */
    private static byte hexToNibble(final char c) {
        if ('0' <= c && c <= '9') {
            return (byte)(c - '0');
        }
        if ('a' <= c && c <= 'f') {
            return (byte)(c - 'a' + 10);
        }
        if ('A' <= c && c <= 'F') {
            return (byte)(c - 'A' + 10);
        }
        return -1;
    }

    /**
     * Pixel height per row type: 48 for the top row and contact rows, 25 for headers, 44 for chat,
     * group chat and chatroom rows, and 0 for hidden rows.
     */
    private int getRowHeight(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                n2 = 0;
                break;
            }
            case 0:
            case 6: {
                n2 = 48;
                break;
            }
            case 1:
            case 5: {
                n2 = 25;
                break;
            }
            case 2:
            case 3:
            case 4: {
                n2 = 44;
                break;
            }
        }
        return n2;
    }

    /**
     * Types 5 and 0 never count; any other type needs either voice feature.
     */
    private boolean hasVoiceSupport(final RosterItem rosterItem) {
        boolean b = false;
        if (rosterItem.getType() != 5 && rosterItem.getType() != 0) {
            if (rosterItem.hasFeature(Features.VOICE) || rosterItem.hasFeature(Features.VOICE_ALT)) {
                b = true;
            }
            else {
                b = false;
            }
        }
        return b;
    }

    /**
     * Types 5 and 0 never count; any other type needs either video feature.
     */
    private boolean hasVideoSupport(final RosterItem rosterItem) {
        boolean b = false;
        if (rosterItem.getType() != 5 && rosterItem.getType() != 0) {
            if (rosterItem.hasFeature(Features.VIDEO) || rosterItem.hasFeature(Features.VIDEO_ALT)) {
                b = true;
            }
            else {
                b = false;
            }
        }
        return b;
    }

    /**
     * For example, clamp(120, 0, 100) gives 100 and clamp(-5, 0, 100) gives 0.
     */
    public static int clamp(final int value, final int min, final int max) {
        if (value >= min) {
            if (value <= max) {
                return value;
            }
            return max;
        }
        return min;
    }

    /**
     * Cuts at the first dot: "a.b.c" gives "a". Null or dotless text comes back as is.
     */
    public static String stripDotSuffix(final String s) {
        if (s != null) {
            final int index = s.indexOf(".");
            if (index != -1) {
                return s.substring(0, index);
            }
        }
        return s;
    }

    /**
     * Null passes through unchanged.
     */
    public static String toLowerCaseSafe(final String s) {
        if (s != null) {
            return s.toLowerCase();
        }
        return s;
    }

    /**
     * Keeps the first hard-wrapped line that fits in width minus the width of "...", then appends
     * "...", so the result fits within width.
     */
    public static String ellipsize(final Font font, final int width, final String s) {
        String s2;
        if (font.stringWidth(s) > width) {
            final int stringWidth = font.stringWidth("...");
            // Hard wrapping with breakAtSpaces false cuts inside words, so as many characters as
            // fit are kept.
            s2 = String.valueOf(wrapText(s, font, width - stringWidth, width - stringWidth, false)[0]) + "...";
        }
        else {
            s2 = s;
        }
        return s2;
    }

    /**
     * Turns the number into major.minor after left-padding it to 4 digits and dropping its last
     * two: 1234 gives "1.2", 205 gives "0.2" and 12345 gives "12.3". A single digit gives "0.0".
     */
    public static String formatVersion(final int n) {
        String s = String.valueOf(n);
        final int length = s.length();
        if (length < 2) {
            return "0.0";
        }
        if (length < 4) {
            for (int i = 0; i < 4 - length; ++i) {
                s = "0" + s;
            }
        }
        final int n2 = s.length() - 3;
        return String.valueOf(s.substring(0, n2)) + "." + s.substring(n2, n2 + 1);
    }

    /**
     * Splits a dash-separated triple and a colon pair into five ints in input order: ("1-2-3",
     * "4:5") gives {1, 2, 3, 4, 5}. Blank input, a missing separator or any non-number gives null.
     */
    public static int[] parseDateTimeFields(final String s, final String s2) {
        int[] array = null;
        try {
            if (isBlank(s) || isBlank(s2)) {
                return null;
            }
            array = new int[5];
            final int index = s.indexOf("-");
            if (index == -1) {
                return null;
            }
            final int index2 = s.indexOf("-", index + 1);
            if (index2 == -1) {
                return null;
            }
            final int index3 = s2.indexOf(":");
            if (index3 == -1) {
                return null;
            }
            array[0] = Integer.parseInt(s.substring(0, index));
            array[1] = Integer.parseInt(s.substring(index + 1, index2));
            array[2] = Integer.parseInt(s.substring(index2 + 1));
            array[3] = Integer.parseInt(s2.substring(0, index3));
            array[4] = Integer.parseInt(s2.substring(index3 + 1));
        }
        catch (Exception ex) {
            array = null;
        }
        return array;
    }

    /**
     * Parses the text, or returns the given default when the text is null or not a valid int.
     */
    public static int parseIntOrDefault(final String s, int int1) {
        try {
            if (s != null) {
                int1 = Integer.parseInt(s);
            }
        }
        catch (Exception ex) {}
        return int1;
    }

    /**
     * Decodes pairs of hex digits, high nibble first: "1f" gives {31}. The length must be even. A
     * non-hex character maps to -1, whose masked bits read as f.
     */
    public static final byte[] hexToBytes(final String s) {
        final byte[] array = new byte[s.length() / 2];
        int i = 0;
        int n = 0;
        final char[] charArray = s.toCharArray();
        while (i < s.length()) {
            array[n] = (byte)((hexToNibble(charArray[i]) << 4 & 0xF0) | (hexToNibble(charArray[i + 1]) & 0xF));
            i += 2;
            ++n;
        }
        return array;
    }

    /**
     * Writes two lower-case digits per byte, high nibble first. >>> together with the mask handles
     * negative bytes, so -1 gives "ff".
     */
    public static final String bytesToHex(final byte[] array) {
        int n = 0;
        final char[] array2 = new char[array.length * 2];
        for (int i = 0; i < array.length; ++i) {
            array2[n] = TextUtil.hexDigits[array[i] >>> 4 & 0xF];
            array2[n + 1] = TextUtil.hexDigits[array[i] & 0xF];
            n += 2;
        }
        return new String(array2);
    }

    /**
     * Returns 0..max inclusive, and 0 when max <= 0. Integer.MAX_VALUE is lowered by one so max + 1
     * does not overflow. A seed of -1 means unseeded.
     */
    public static int randomInt(final int max, final long seed) {
        Random random = null;
        int nextInt = 0;
        if (max > 0) {
            int bound;
            if (max == Integer.MAX_VALUE) {
                bound = max - 1;
            }
            else {
                bound = max;
            }
            if (seed == -1L) {
                random = new Random();
            }
            else {
                random = new Random(seed);
            }
            nextInt = random.nextInt(bound + 1);
        }
        return nextInt;
    }

    /**
     * Selects the element at its first position after the default group header, or searches from
     * the start before any header has been painted. An element that is not found leaves the
     * selection as it is. Neither scrolls nor repaints.
     */
    public void selectItem(final Object o) {
        if (this.items != null) {
            final int index = this.items.indexOf(o, this.rosterStartIndex + 1);
            if (index != -1) {
                this.selected = o;
                this.selectedIndex = index;
            }
        }
    }

    /**
     * Badge for a contact's type: 2 or 3 give awayIcon, 4 gives dndIcon, and any other type gives
     * none.
     */
    private Image getStatusIcon(final RosterItem rosterItem) {
        Image image = null;
        switch (rosterItem.getType()) {
            default: {
                image = null;
                break;
            }
            case 2:
            case 3: {
                image = TextUtil.awayIcon;
                break;
            }
            case 4: {
                image = TextUtil.dndIcon;
                break;
            }
        }
        return image;
    }

    /**
     * Reads the hour and minute at indexes 9-10 and 12-13, where formatIsoDateTime writes them,
     * and joins them as HH:mm.
     */
    public static String formatSecondsText(final String s) {
        final String substring = s.substring(9, 11);
        final String substring2 = s.substring(12, 14);
        return String.valueOf(substring) + ":" + substring2;
    }

    /**
     * Rearranges a leading yyyyMMdd into dd-MM-yyyy; anything after the eighth character is
     * ignored.
     */
    public static String reformatDate(final String s) {
        final String substring = s.substring(0, 4);
        final String substring2 = s.substring(4, 6);
        final String substring3 = s.substring(6, 8);
        return String.valueOf(substring3) + "-" + substring2 + "-" + substring;
    }

    /**
     * Milliseconds to whole seconds, truncated: 2999 gives "2".
     */
    public static String formatSeconds(final long n) {
        return new StringBuffer().append("").append((int)(n / 1000)).toString();
    }

    /**
     * Rebuilds the rows and relabels only entries that have no layout yet.
     */
    public void reloadRows() {
        this.rebuildList(false);
    }

    /**
     * Sets the shared marquee offset for every instance and returns it.
     */
    static int setMarqueeOffset(final int offset) {
        TextUtil.marqueeOffset = offset;
        return offset;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    public static int getRowTypeCount() {
        return 3;
    }

    /**
     * Returns the current offset, then advances it by one character.
     */
    static int nextMarqueeOffset() {
        return TextUtil.marqueeOffset++;
    }

    public static void fillTriangleAt(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.fillTriangle(n, n2, n3, n4, n5, n6);
    }

    /**
     * The text cut to fit the width on one line, with "..." when it was cut. A null text gives "".
     */
    public static String truncate(final Font font, final int width, final String s) {
        return s == null ? "" : ellipsize(font, width, s);
    }

    public static String fitText(final Font font, final int width, final String s) {
        return truncate(font, width, s);
    }

    /**
     * One-line form of a text for a title or label: the text fitted to the width.
     */
    public static String wrapText(final Font font, final int width, final String s) {
        return truncate(font, width, s);
    }

    public static String wrap(final Font font, final int width, final String s) {
        return truncate(font, width, s);
    }

    /**
     * Height of the text wrapped at the width, in pixels.
     */
    public static int getTextHeight(final Font font, final int width, final String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        // For example, text that wraps to 3 lines with a 20 px font gives 60. Explicit newlines
        // start new lines too.
        return wrapText(s, font, width, width, true).length * font.getHeight();
    }

    /**
     * A nickname has 1 to 60 characters after trimming and no control characters or any of
     * < > & " ' / \ @.
     */
    public static boolean isValidNickname(final String s) {
        if (s == null) {
            return false;
        }
        final String t = s.trim();
        if (t.length() == 0 || t.length() > 60) {
            return false;
        }
        for (int i = 0; i < t.length(); ++i) {
            final char c = t.charAt(i);
            if (c < ' ' || "<>&\"'/\\@".indexOf(c) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a non-empty string of digits only.
     */
    public static boolean isNumeric(final String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); ++i) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An international number: "+" and then 6 to 15 digits.
     */
    public static boolean isPhoneNumber(final String s) {
        return s != null && s.length() >= 7 && s.length() <= 16 && s.charAt(0) == '+' && isNumeric(s.substring(1));
    }

    /**
     * Input constraint of a phone number field (lcdui TextField.PHONENUMBER).
     */
    public static int getInputType() {
        return javax.microedition.lcdui.TextField.PHONENUMBER;
    }

    /**
     * A byte count as "N B", "N.N KB" or "N.N MB".
     */
    public static String formatSize(final int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        final int unit = bytes < 1024 * 1024 ? 1024 : 1024 * 1024;
        // Rounds to tenths, half up: 1536 bytes give 15 tenths, "1.5 KB", and 5,300,000 bytes give
        // 51 tenths, "5.1 MB". The long product keeps large counts from overflowing an int.
        final int tenths = (int) ((bytes * 10L + unit / 2) / unit);
        return (tenths / 10) + "." + (tenths % 10) + (unit == 1024 ? " KB" : " MB");
    }

    /**
     * Adds a token to a separated list unless it is there already.
     */
    public static String addToken(final String separator, final String list, final String token) {
        return appendUnique(separator, list, token);
    }

    /**
     * Removes a token and its separator from a separated list.
     */
    public static String removeToken(final String separator, final String list, final String token) {
        return stripSegment(separator, list, token);
    }
}

/*
 * Shows a scrollable full-screen list of Message notifications. paint draws the rows and rebuilds
 * itemBounds on every pass, and the key and touch handlers hit-test and scroll against those
 * bounds. All of them share selectedIndex, scrollOffset, scrollRange and the static
 * KineticScroller. setItems must run before paint has anything to draw. Until the first paint,
 * itemBounds is null, so touch input is ignored and key scrolling waits for the next paint. Firing
 * a row dispatches it to the controller with an event chosen by the message type, and some types
 * are marked read on the way.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full screen list of notifications.  This includes recent
 * messages, file transfers, voicemails, and authorization requests.
 */
public class NotificationList extends BaseScreen implements TouchListener {

    private Font bodyFont;
    private Font detailFont;
    private int textOffset; // y offset from top left for body text
    private int detailOffset; // y offset from top left for detail text
    private Image messageIcon;
    private Image voicemailIcon;
    private Image fileIcon;
    private Image authIcon;
    private Image newIcon;
    private Image readIcon;
    private Font titleFont;
    private Vector items;
    /**
     * -1 means no row is selected. setItems, resetSelection, handleKey and getSelectedIndex turn
     * it back into row 0.
     */
    private int selectedIndex = -1;
    private int titleHeight; // the height of the title's text including padding
    private int itemHeight; // the height of the item's text including padding
    private int listType;
    /**
     * One ScreenRegion per item, in item order, so an index here matches the same index in items.
     */
    private Vector itemBounds = null;
    /**
     * The touch band sits between the top and bottom bars. It is fixed at construction from the
     * screen's bar heights.
     */
    private short bottomY = -1;
    private short topY = -1;
    /**
     * Row under the last press that hit a row. pointerDragged uses it to decide whether the finger
     * has left that row.
     */
    private short pressedIndex = -1;

    public void onLongPress(int x, int y) {
    }

    /**
     * Selects the row under the finger and repaints only when the selection changes. It returns
     * true for any point over a painted row inside the touch band.
     */
    public boolean onTouchMove(int x, int y) {
        if (y > topY && y < bottomY && (itemBounds != null)) {
            ScreenRegion currentRegion;
            for (int i = 0; i < itemBounds.size(); i++) {
                currentRegion = (ScreenRegion) itemBounds.elementAt(i);
                if (currentRegion.contains(x, y)) {
                    if (i != selectedIndex) {
                        selectedIndex = i;
                        requestRepaint();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only if the row's last painted bounds lie wholly between the top bar and bottomY.
     * Before the first paint, or for an index past the bounds, it reports false.
     */
    private boolean isItemVisible(int index) {
        if (itemBounds != null && index < itemBounds.size()) {
            ScreenRegion region = (ScreenRegion) itemBounds.elementAt(index);
            if (region.getY() >= screen.getTopBarHeight() && region.getBottom() <= bottomY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the first row again, or none when the list is empty.
     */
    public void resetSelection() {
        selectedIndex = (items != null && items.size() > 0) ? 0 : -1;
        requestRepaint();
    }

    public boolean getIsDragEnabled () {
        return false;
    }

    /**
     * Convenience method to mark an item as read.  The
     * item is marked locally as read and its read status
     * is then stored.
     */
    private void markRead(Message item) {
        // The flag is set on the local item so paint switches it to the read icon and plain font
        // at once. updateStatus records the status by type and account.
        item.read = true;
        Message.updateStatus(item.type, item.accountId, true);
        requestRepaint(); // so the item repaints as read
    }

    public NotificationList(int width, int height, ListScreen scr, int listType) {
        super(0, 20, 0, 0, 0, 0, scr);

        super.width = width;
        super.viewWidth = super.width;

        // initLayout runs before super.height is assigned.
        initLayout();
        super.height = height;
        this.listType = listType;

        Image baseIcon = MediaPlayerHelper.loadIcon("message");
        titleFont = MediaPlayerHelper.getPlainFont(MediaPlayerHelper.getIconScale());
        bodyFont = MediaPlayerHelper.getBoldFont(MediaPlayerHelper.getIconScale());
        detailFont = MediaPlayerHelper.getPlainFont(MediaPlayerHelper.getIconScale());
        // populate computed fields
        textOffset = MediaPlayerHelper.getBaseline(bodyFont);
        detailOffset = MediaPlayerHelper.getBaseline(detailFont);
        if (baseIcon != null) {
            // The title area fits the message icon or the bold font plus 10 pixels, whichever is
            // taller. For example, icon 24 and font 16 give 34; a detail font of 14 then gives
            // itemHeight 34 + 10 + 14 = 58.
            titleHeight = baseIcon.getHeight() + 10;
        }
        if (titleHeight < bodyFont.getHeight() + 10) {
            titleHeight = bodyFont.getHeight() + 10;
        }
        itemHeight = titleHeight + 10 + detailFont.getHeight();
        
        bottomY = (short) (screen.getScreenHeight() - screen.getBottomBarHeight());
        topY = (short) (screen.getTopBarHeight());
        // scroller is static, so each new list replaces the scroller that every instance reads.
        scroller = new KineticScroller(controller);
        longPressTimer = new LongPressTimer(this);
    }

    public void setItems(Vector items) {
        this.items = items;
        contentHeight = 0;
        if (this.items != null && this.items.size() > 0) {
            // Every row has the same height, so the content height is count × itemHeight. Only a
            // non-empty list resets the selection to the first row and the scroll to the top.
            contentHeight = this.items.size() * itemHeight;
            selectedIndex = 0;
            scrollOffset = 0;
        }
        // scrollRange is how far the content overflows the area between the bars, less header and
        // footer. For example, 5 rows of 58 = 290 on a 320 screen with bars 30 and 40 gives 290 −
        // 250 = 40. It is negative when the list fits.
        scrollRange = contentHeight - ((controller.getScreenHeight() - controller.getTopBarHeight()) - screen.getBottomBarHeight() - footerHeight - headerHeight);
        requestRepaint();
    }

    public boolean handleKey(int keyCode, int action) {
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }

        // The digit keys that map to game actions are excluded, so only the navigation keys move
        // the selection.
        if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            // go down a row
            int nextIdx = selectedIndex + 1;
            // Moving down from the last row wraps to the first row and scrolls back to the top.
            if (nextIdx >= items.size()) {
                scrollOffset = 0;
                selectedIndex = 0;
                return true;
            }

            selectedIndex++;
            
            // If the new row is not fully shown, scroll so that its bottom lines up with the
            // bottom of the viewport. Before the rows of these items are painted there are no
            // bounds to scroll by, and the next paint places them.
            if (!isItemVisible(nextIdx) && itemBounds != null && nextIdx < itemBounds.size()) {
                // Worked example: the row's bottom is 300, header 0, top bar 30, viewport 250 and
                // scrollOffset 0. That gives 300 + 0 − 30 − 250 + 0 = 20, so the list scrolls 20
                // pixels.
                scrollOffset = ((ScreenRegion) itemBounds.elementAt(nextIdx)).getBottom() + headerHeight - screen.getTopBarHeight() - screen.getViewportHeight() + scrollOffset;
            }
            return true;
        } else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            // go up a row
            int prevIdx = selectedIndex - 1;
            if (prevIdx > 0) {
                if (!isItemVisible(prevIdx) && itemBounds != null && selectedIndex < itemBounds.size()) {
                    ScreenRegion prevRegion = (ScreenRegion) itemBounds.elementAt(prevIdx);
                    ScreenRegion currentRegion = (ScreenRegion) itemBounds.elementAt(selectedIndex);
                    // Scrolls back by the distance between the two rows' tops, which is one
                    // itemHeight.
                    int diff = currentRegion.getY() - prevRegion.getY();
                    scrollOffset -= diff;
                }
                selectedIndex--;
                
                return true;
            } else {
                // Moving up from row 1 to row 0 pins the list to the top.
                if (prevIdx == 0) {
                    scrollOffset = 0;
                    selectedIndex = 0;
                    return true;
                } else {
                    // wrap around to the last row
                    selectedIndex = items.size() - 1;
                    // Wrapping to the last row scrolls to the end of the range.
                    scrollOffset = scrollRange;
                    return true;
                }
            }
        } else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            if (items != null && items.size() > 0) {
                Message selItem = ((Message) items.elementAt(selectedIndex));
                if (!selItem.hasAction()) {
                    boolean isContact = false;
                    // listType 5 marks a list whose action-less items are offered as contacts. A
                    // RosterItem is built from the item's jid and dispatched as event 1.
                    if (listType == 5) {
                        isContact = true;
                    }
                    // add as a contact
                    if (isContact) {
                        Message selectedItem = (Message) items.elementAt(selectedIndex);
                        RosterItem contact = new RosterItem(selectedItem.jid, null, null, null, 8, null);
                        controller.dispatch(1, contact, listType);
                    }
                } else {
                    switch (selItem.type) {
                        case 1:
                            // Messages (type 1) and type 7 items are marked read before dispatch,
                            // so the list shows them as read on return.
                            if (!selItem.read) {
                                markRead(selItem);
                            }
                            controller.dispatch(selItem.type, selItem, listType);
                            break;
                        case 2:
                            controller.dispatch(selItem.type, selItem, listType);
                            break;
                        case 6:
                            // Type 6 dispatches a copy together with the original as event 11. The
                            // stored status is updated, but item.read is not set here.
                            Message copy = Message.duplicate(selItem);
                            // update status
                            Message.updateStatus(selItem.type, selItem.accountId, true);
                            controller.dispatch(11, copy, selItem, listType);
                            break;
                        case 7:
                        	copy = Message.duplicate(selItem);
                            if (!selItem.read) {
                                markRead(selItem);
                            }
                            // Type 7 dispatches a copy plus the original as event 14.
                            controller.dispatch(14, copy, selItem, listType);
                            break;
                    }
                }
            }
        }
        // Fire and any other key report false. Only up and down moves return true.
        return false;
    }

    /**
     * Tells the list to scroll to the the notification item that matches.
     *
     * @param item if the item is found, the list will be scrolled so
     * that the item is visible and the item becomes selected
     */
    public synchronized void scrollToItem(Message item) {
        if (items != null) {
            int idx = -1;

            for (int i = 0; i < items.size(); i++) {
                Message toMatch = (Message) items.elementAt(i);

                // An item matches when the account id, text and sender all match. The first match
                // wins.
                if (toMatch.accountId == item.accountId && toMatch.text.compareTo(item.text) == 0 && toMatch.sender.compareTo(item.sender) == 0) {
                    idx = i;
                    break;
                }
            }

            int listTop = 0;

            // listTop is worked out the same way paint does it, after applying any pending
            // scroller offset.
            if (contentHeight > screen.getViewportHeight()) {
                scrollOffset = TextUtil.clamp(scrollOffset - scroller.getOffset(), 0, scrollRange);
                listTop = (scrollOffset * -1) + headerHeight;
                if (!(scrollOffset == scrollRange)) {
                    listTop += screen.getTopBarHeight();
                }
            }

            int itemTop = listTop;
            int itemBottom = listTop;
            // After the loop, itemBottom = listTop + (idx + 1) × itemHeight. For example, listTop 30,
            // idx 2 and itemHeight 54 give itemTop 138 and itemBottom 192.
            for (int i = 0; i <= idx; i++) {
                if (i == idx) {
                    itemTop = itemBottom;
                }
                itemBottom = itemBottom + itemHeight;
            }

            // now compare to goal
            if ((itemTop >= 0) && (itemBottom <= bottomY)) {
                // leave it
            } else {
                // it's off the screen
                scrollOffset = (-1 * listTop) + (itemBottom - screen.getViewportHeight()) + 2;
            }
            
            // If nothing matched, idx stays -1. The loop above then never runs, and the selection
            // becomes none.
            selectedIndex = idx;
        }
    }

    private LongPressTimer longPressTimer = null;
    protected int scrollRange = -1;
    private static KineticScroller scroller;

    public int getSelectedIndex() {
        // A missing selection is turned into row 0, so callers always get 0 or more, even for an
        // empty list.
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        return selectedIndex;
    }

    public int getViewHeight() {
        return super.height;
    }

    public void paint(Graphics g) {
        if (items != null && items.size() > 0) {
            // A pending action stops any running fling before the rows are laid out.
            if (screen.isActionTaken()) {
                scroller.reset();
                screen.clearActionTaken();
            }

            int rowY = 0;

            // The list scrolls only when the content is taller than the viewport.
            if (contentHeight > screen.getViewportHeight()) {
                if (scroller.isScrolling()) {
                    // While a fling runs, its offset is applied and clamped to 0..scrollRange.
                    scrollOffset = TextUtil.clamp(scrollOffset - scroller.getOffset(), 0, scrollRange);
                }
                rowY = (scrollOffset * -1) + headerHeight;
                // Reaching either end stops the fling.
                if ((scrollOffset == 0 || scrollOffset == scrollRange) && scroller.isScrolling()) {
                    scroller.reset();
                }

                if (!(scrollOffset == scrollRange)) {
                    rowY += screen.getTopBarHeight();
                } else {
                    scrollOffset += screen.getTopBarHeight();
                }
            } else {
                // Short content is pinned at the top of the view.
                scrollOffset = 0;
                rowY = top + scrollOffset + headerHeight;
            }
                                      
            // Bounds are rebuilt for every item, including ones off screen, so the touch and key
            // code sees the whole list as last painted.
            itemBounds = new Vector(items.size());
            for (int i = 0; i < items.size(); i++) {
                ScreenRegion curItemRect = new ScreenRegion();
                curItemRect.setLeft(left);
                curItemRect.setTop(rowY);
                curItemRect.setHeight(itemHeight);
                curItemRect.setWidth(super.width);

                itemBounds.addElement(curItemRect);

                // Only rows overlapping the view's vertical span are drawn. Others just get
                // bounds.
                if ((rowY + itemHeight > top) && (rowY < top + super.height)) {
                    Message item = (Message) items.elementAt(i);
                    Font font = bodyFont;
                    int offsetText = 4;

                    // draw background if selected
                    if (i == selectedIndex) {
                        g.setColor(6724044);
                        // The selection fill is inset by 1 pixel on each side inside the row.
                        g.fillRect(left + 1, rowY + 1, super.width - 2, itemHeight - 2);
                    }

                    // draw icon
                    Image icon = null;
                    Image badgeIcon = null;

                    // The base icon depends on read state. Each icon is loaded on first use and
                    // then kept in its field.
                    if (item.read) {
                        if (readIcon == null) {
                            readIcon = MediaPlayerHelper.loadIcon("readmessage");
                        }

                        icon = readIcon;
                    } else {
                        if (messageIcon == null) {
                            messageIcon = MediaPlayerHelper.loadIcon("message");
                        }

                        icon = messageIcon;
                    }

                    // Only types 5, 7 and 6 get a badge. Every other type shows only the base
                    // icon.
                    switch (item.type) {
                        case 5:
                            if (authIcon == null) {
                                authIcon = MediaPlayerHelper.loadIcon("notificationauth");
                            }
                            badgeIcon = authIcon;
                            break;
                        case 7:
                            if (voicemailIcon == null) {
                                voicemailIcon = MediaPlayerHelper.loadIcon("notificationvoicemail");
                            }
                            badgeIcon = voicemailIcon;
                            break;
                        case 6:
                            if (fileIcon == null) {
                                fileIcon = MediaPlayerHelper.loadIcon("notificationfile");
                            }
                            badgeIcon = fileIcon;
                            break;
                    }

                    if (icon != null) {
                        // The icon is centred vertically in the row, and the text starts icon
                        // width + 4 pixels in.
                        g.drawImage(icon, left + 2, rowY + (itemHeight - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        offsetText = icon.getWidth() + 4;
                        if(badgeIcon != null) {
                            // The badge is anchored by its bottom-right corner at the icon's
                            // bottom-right corner, so it overlaps the icon.
                            g.drawImage(badgeIcon, left + 2 + icon.getWidth(), rowY + (itemHeight - icon.getHeight()) / 2 + icon.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }

                    // check if "read" is needed
                    if (!item.read) {
                        // draw "new" icon
                        if (newIcon == null) {
                            newIcon = MediaPlayerHelper.loadIcon("new");
                        }

                        // The new marker is drawn over the base icon's top-left corner.
                        g.drawImage(newIcon, left + 2, rowY + (itemHeight - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }

                    // print primary heading
                    if (i != selectedIndex) {
                        // Black text on plain rows, white on the highlighted row.
                        g.setColor(0);
                    } else {
                        g.setColor(16777215);
                    }

                    // draw bold for unread items
                    if (item.read) {
                        // Read items use the plain title font, and unread items keep the bold body
                        // font.
                        font = titleFont;
                    }

                    g.setFont(font);
                    String line1 = item.label;

                    // The label is trimmed to the width left after the icon.
                    g.drawString(TextUtil.fitText(font, textWidth - offsetText, line1), left + 2 + offsetText, rowY + textOffset + 2, Graphics.BASELINE | Graphics.LEFT);
                    Font tempFont = this.detailFont;

                    // print detail line
                    g.setFont(tempFont);
                    // The detail baseline sits just below the title area, using the detail font's
                    // baseline.
                    int bottomDetailLine = titleHeight + detailOffset + 1;

                    // Type 5 rows show only the label, with no sender line.
                    if (item.type != 5) {
                        String line2 = item.senderName + " " + item.sender;
                        g.drawString(TextUtil.fitText(tempFont, textWidth - offsetText, line2), left + 2 + offsetText, rowY + bottomDetailLine, Graphics.BASELINE | Graphics.LEFT);
                    }
                }
                // rowY advances for every row, drawn or not, so the bounds stay contiguous.
                rowY += itemHeight;
            }
        }

    }

    public boolean pointerDragged(int x, int y) {
        // Dragging only counts after a press that hit a painted row.
        if (this.itemBounds != null && this.itemBounds.size() > 0 && pressedIndex != -1  && pressedIndex < this.itemBounds.size()) {
            ScreenRegion current = (ScreenRegion) this.itemBounds.elementAt(pressedIndex);
            // Leaving the pressed row cancels the pending long press.
            if (y < current.getY() || y > current.getBottom() && longPressTimer.isRunning()) {
                longPressTimer.stop();
            }

            if (contentHeight > screen.getViewportHeight()) {
                scroller.drag(y);                
                if ((y < current.getY() || y > current.getBottom()) ) {
                    // The list moves only if it is inside its range, or if it is being pulled away
                    // from the top or bottom end.
                    if (scrollOffset > 0 && scrollOffset < scrollRange+screen.getTopBarHeight() ||
                        scrollOffset == 0 && scroller.getVelocity() < 0 ||
                        scrollOffset == scrollRange+screen.getTopBarHeight() && scroller.getVelocity() > 0) {
                        scrollOffset = TextUtil.clamp(scrollOffset-scroller.getVelocity(), 0, scrollRange);
                        controller.flushPending();
                    }
                    // Once the finger leaves the pressed row, the selection is cleared. This stops
                    // the release from firing a row.
                    selectedIndex = -1;                
                }
            }
            lastTouchY = y;
        }
        return false;
    }
    
    
    
    public boolean pointerPressed(int x, int y) {
        // lastTouchY is updated even when the press falls outside the list.
        lastTouchY = y;
        if (y > topY && y < bottomY && (this.itemBounds != null)) {
            if (contentHeight > screen.getViewportHeight()) {
                // The scroller starts tracking only when the list can scroll.
                scroller.start(y);
            }
            ScreenRegion currentRegion;
            for (int i = 0; i < this.itemBounds.size(); i++) {
                currentRegion = (ScreenRegion) this.itemBounds.elementAt(i);
                if (currentRegion.contains(x, y)) {
                    pressedIndex = (short) i;
                    // Records the hit row and starts the long-press timer. The first matching row
                    // ends the search.
                    longPressTimer.start(x,y);
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean pointerReleased(int x, int y) {
        lastTouchY = y;
        // Any release cancels a pending long press.
        if (longPressTimer.isRunning()) {
            longPressTimer.stop();
        }
        if (y > topY  && y < bottomY && (this.itemBounds != null)) {
            // A fling starts only after a drag of at least 10, and under the same range checks as
            // pointerDragged.
            if (contentHeight > screen.getViewportHeight()  &&
                    (scrollOffset > 0 && scrollOffset < scrollRange+screen.getTopBarHeight() ||
                    scrollOffset == 0 && scroller.getVelocity() < 0 ||
                    scrollOffset == scrollRange+screen.getTopBarHeight() && scroller.getVelocity() > 0) && 
                    (scroller.getDragDistance() >= 10)) {
                scroller.fling();
            }
            ScreenRegion currentRegion;
            for (int i = 0; i < this.itemBounds.size(); i++) {
                currentRegion = (ScreenRegion) this.itemBounds.elementAt(i);
                // Only a release on the row that is still selected counts as a tap. A drag off the
                // row clears the selection and so never fires.
                if (currentRegion.contains(x, y) && i == selectedIndex) {
                    // a tap on the selected item acts as a fire key press
                    this.handleKey(0, Canvas.FIRE);
                    return true;
                }
            }
        }
        return false;
    }
    
}

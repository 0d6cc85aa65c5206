/*
 * Draws a one-row tab strip: a left arrow, up to three labelled columns taken from a list of
 * roster items, groups or Contact2 entries, and a right arrow, with the selected column
 * highlighted. The six-argument paint stores the list, selection, position and fonts, chooses the
 * window of visible indices, then calls paint(Graphics), which draws and records a hit area for
 * each arrow and each column. Pointer press and release test against those areas, so paint must
 * run before either. A completed tap on an arrow forwards a key code to the manager, and one on a
 * column changes selectedIndex.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HorizontalPager extends BaseScreen {

    public boolean isFocusable() {
        return false;
    }

    public boolean onPointerDragged(int i, int j) {
        return false;
    }

    public HorizontalPager(ListScreen listscreen, int pagerWidth, int pagerHeight) {
        super(0, 20, 0, 0, 0, 0, listscreen);
        items = null;
        selectedIndex = -1;
        boldFont = null;
        leftArrowImage = null;
        rightArrowImage = null;
        leftArrowDisabled = null;
        rightArrowDisabled = null;
        normalFont = null;
        leftArrowArea = null;
        rightArrowArea = null;
        itemAreas = null;
        firstVisible = -1;
        lastVisible = -1;
        pressedIndex = -1;
        arrowWidth = 0;
        contentWidth = 0;
        width = pagerWidth;
        itemHeight = pagerHeight;
        leftArrowImage = MediaPlayerHelper.loadIcon("leftArrow");
        rightArrowImage = MediaPlayerHelper.loadIcon("rightArrow");
        // Greyscale copies are drawn when there is no previous or next item.
        leftArrowDisabled = TextUtil.toGrayscale(leftArrowImage);
        rightArrowDisabled = TextUtil.toGrayscale(rightArrowImage);
        arrowWidth = pagerHeight;
        // Two square arrow cells and one divider pixel are subtracted: a 240 by 20 pager gets
        // arrowWidth 20 and contentWidth 199.
        contentWidth = (pagerWidth - arrowWidth * 2) - 1;
    }

    public void paint(Graphics g) {
        int xPos = 0;
        int barHeight = itemHeight;
        // These flags grey out the arrows and set whether the arrow hit areas are visible.
        boolean hasPrevious = selectedIndex != 0;
        boolean hasNext = selectedIndex != items.size() - 1;
        if (items.size() < 3) itemAreas = new Vector(2 + items.size()); else itemAreas = new Vector(5);
        Image leftArrow = !hasPrevious ? leftArrowDisabled : leftArrowImage;
        // The arrow is centred in its square cell; anchor 20 is TOP | LEFT.
        g.drawImage(leftArrow, xPos + (arrowWidth - leftArrowImage.getWidth()) / 2, y + (barHeight - leftArrowImage.getHeight()) / 2, 20);
        xPos += arrowWidth;
        leftArrowArea = new ConnectionTester();
        leftArrowArea.setLeft(xPos - arrowWidth);
        // Hit areas take their top from the screen's top bar height, not from y.
        leftArrowArea.setTop(screen.getTopBarHeight());
        leftArrowArea.setWidth(arrowWidth);
        leftArrowArea.setHeight(barHeight);
        leftArrowArea.setVisible(hasPrevious);
        // Clipping to the content region keeps the bars and labels off the arrow cells.
        g.setClip(xPos, y, contentWidth, barHeight);
        MediaPlayerHelper.drawBar(g, xPos, y, contentWidth, barHeight + 1, 0xffffff, 0xcecece, false);
        g.setColor(0);
        g.drawLine(xPos, y, xPos, y + barHeight);
        int contentRight = xPos + contentWidth;
        // Three columns share the width, or all items when there are fewer: 199 / 3 = 66, 199 / 2
        // = 99.
        int columnWidth = contentWidth / 3;
        if (items.size() < 3) columnWidth = contentWidth / items.size();
        for (int i = firstVisible; i <= lastVisible; i++) {
            Object item = items.elementAt(i);
            Font font = boldFont;
            String label = "";
            if (item instanceof RosterItem) label = ((RosterItem) item).getDisplayName(); else
            if (item instanceof ContactGroup) label = (new StringBuffer()).append(AppController.getString((short) 331)).append(": ").append(((ContactGroup) item).name).toString(); else
            if (item instanceof Contact2) label = (new StringBuffer()).append("[").append(((Contact2) item).nickname).append("]").toString();
            label = TextUtil.truncate(font, columnWidth, label);
            int cellWidth = columnWidth;
            // The last visible column takes what division left over: with xPos 152 and
            // contentRight 219 it is 67 wide instead of 66.
            if (i == lastVisible || i == items.size()) cellWidth = contentRight - xPos;
            // A grey divider goes before every column except the first.
            if (i != firstVisible) {
                g.setColor(0x999999);
                g.drawLine(xPos, y, xPos, y + barHeight);
            }
            if (i == selectedIndex) {
                MediaPlayerHelper.drawGrayBar(g, xPos + 1, y, cellWidth, barHeight);
                g.setColor(0xffffff);
            } else {
                g.setColor(0);
            }
            boolean online = false;
            if (item instanceof RosterItem) online = ((RosterItem) item).isOnline(); else
            if (item instanceof ContactGroup) online = ((ContactGroup) item).hasOnlineMembers(); else
            if (item instanceof Contact2) online = ((Contact2) item).isOnline();
            Font labelFont = normalFont;
            // Online items are bold unless selected; the selected column keeps the plain font on
            // its grey bar.
            if (online && i != selectedIndex) labelFont = boldFont;
            g.setFont(labelFont);
            // The label is centred in columnWidth, not in the possibly wider cellWidth.
            g.drawString(label, xPos + (columnWidth - labelFont.stringWidth(label)) / 2, y + (barHeight - labelFont.getHeight()) / 2, 20);
            ConnectionTester itemArea = new ConnectionTester();
            itemArea.setLeft(xPos + 1);
            itemArea.setTop(screen.getTopBarHeight());
            itemArea.setWidth(cellWidth);
            itemArea.setHeight(barHeight);
            itemAreas.addElement(itemArea);
            xPos += columnWidth;
        }
        // The clip is reset to the whole screen so the right arrow and bottom line can be drawn.
        g.setClip(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
        g.setColor(0);
        g.drawLine(contentRight, y, contentRight, y + barHeight);
        Image rightArrow = !hasNext ? rightArrowDisabled : rightArrowImage;
        g.drawImage(rightArrow, contentRight + 2 + (arrowWidth - rightArrowImage.getWidth()) / 2, y + (barHeight - rightArrowImage.getHeight()) / 2, 20);
        rightArrowArea = new ConnectionTester();
        rightArrowArea.setLeft(contentRight + 1);
        rightArrowArea.setTop(screen.getTopBarHeight());
        rightArrowArea.setWidth(arrowWidth);
        rightArrowArea.setHeight(barHeight);
        rightArrowArea.setVisible(hasNext);
        g.setColor(0x999999);
        g.drawLine(0, y + barHeight, width - 1, y + barHeight);
    }

    public void paint(Graphics g, Vector entries, int selected, int posX, int posY, int l) {
        items = entries;
        selectedIndex = selected;
        boldFont = MediaPlayerHelper.getBoldFont(MediaPlayerHelper.getFontSize());
        x = posX;
        y = posY;
        normalFont = MediaPlayerHelper.getPlainFont(MediaPlayerHelper.getFontSize());
        firstVisible = 0;
        lastVisible = items.size() - 1;
        // with more than three entries, show only three around the selection
        if (items.size() > 3) {
            firstVisible = selectedIndex - 1;
            lastVisible = selectedIndex + 1;
            if (selectedIndex - firstVisible >= 3) lastVisible = firstVisible + 2;
            if (lastVisible - selectedIndex >= 3) firstVisible = lastVisible - 2;
            // Ten items with selection 5 show indices 4 to 6; selection 0 gives -1, moved to 0 to
            // 2; selection 9 gives 10, clamped to 9 with first 7.
            if (firstVisible >= 0) {
                if (lastVisible >= items.size() - 1) {
                    lastVisible = items.size() - 1;
                    firstVisible = lastVisible - 2;
                }
            } else {
                firstVisible = 0;
                lastVisible = 2;
            }
        }
        paint(g);
    }

    /**
     * Acts only when the release falls on the same area that onPointerPressed recorded: -2 is the left
     * arrow, -3 the right arrow, 0 and up a column.
     */
    public boolean onPointerReleased(int x, int y) {
        pointerY = y;
        if (leftArrowArea.contains(x, y) && pressedIndex == -2) {
            // The selection is cleared to -1 before key code 2 is passed to the manager; the right
            // arrow passes 5 the same way.
            selectedIndex = -1;
            manager.onKeyPressed(0, 2);
            return true;
        }
        if (rightArrowArea.contains(x, y) && pressedIndex == -3) {
            selectedIndex = -1;
            manager.onKeyPressed(0, 5);
            return true;
        }
        if (itemAreas != null) {
            for (int k = 0; k < itemAreas.size(); k++)
                if (((ConnectionTester) itemAreas.elementAt(k)).contains(x, y) && k == pressedIndex) {
                    // Columns count from the first visible index: column 2 with firstVisible 4
                    // selects item 6.
                    selectedIndex = firstVisible + k;
                    return true;
                }
        }
        return false;
    }

    public boolean onPointerPressed(int x, int y) {
        pointerY = y;
        // Arrows are tested before columns; a press outside every area leaves pressedIndex as the
        // last press set it.
        if (leftArrowArea.contains(x, y)) {
            pressedIndex = -2;
            return true;
        }
        if (rightArrowArea.contains(x, y)) {
            pressedIndex = -3;
            return true;
        }
        if (itemAreas != null) {
            for (int k = 0; k < itemAreas.size(); k++)
                if (((ConnectionTester) itemAreas.elementAt(k)).contains(x, y)) {
                    pressedIndex = (short) k;
                    return true;
                }
        }
        return false;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int i) {
        itemHeight = i;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    private Vector items;
    private int selectedIndex;
    private Font boldFont;
    private Image leftArrowImage;
    private Image rightArrowImage;
    private Image leftArrowDisabled;
    private Image rightArrowDisabled;
    private Font normalFont;
    private ConnectionTester leftArrowArea;
    private ConnectionTester rightArrowArea;
    private Vector itemAreas;
    /**
     * Inclusive window of item indices drawn as columns.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Kept between press and release and not reset after a release.
     */
    private short pressedIndex;
    private int arrowWidth;
    private int contentWidth;
}

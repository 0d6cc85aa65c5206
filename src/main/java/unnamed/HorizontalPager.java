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

    /**
     * The arrow slots are square, as wide as the item height. For example, width 240 and height 20
     * give contentWidth 240 - 40 - 1 = 199.
     */
    public HorizontalPager(ListScreen listscreen, int i, int j) {
        super(0, 20, 0, 0, 0, 0, listscreen);
        items = null;
        selectedIndex = -1;
        selectedFont = null;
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
        width = i;
        ((BaseScreen) this).itemHeight = j;
        leftArrowImage = MediaPlayerHelper.loadIcon("leftArrow");
        rightArrowImage = MediaPlayerHelper.loadIcon("rightArrow");
        leftArrowDisabled = TextUtil.toGrayscale(leftArrowImage);
        rightArrowDisabled = TextUtil.toGrayscale(rightArrowImage);
        arrowWidth = j;
        contentWidth = (i - arrowWidth * 2) - 1;
    }

    /**
     * Needs setItems first, since items is read here. The left arrow is disabled at index 0 and
     * the right arrow at the last index.
     */
    public void paint(Graphics g) {
        int i = 0;
        int j = width;
        int k = ((BaseScreen) this).itemHeight;
        boolean flag = selectedIndex != 0;
        boolean flag1 = selectedIndex != items.size() - 1;
        if (items.size() < 3) itemAreas = new Vector(2 + items.size()); else itemAreas = new Vector(5);
        Image image = !flag ? leftArrowDisabled : leftArrowImage;
        g.drawImage(image, i + (arrowWidth - leftArrowImage.getWidth()) / 2, ((BaseScreen) this).y + (k - leftArrowImage.getHeight()) / 2, 20);
        i += arrowWidth;
        // Hit areas are rebuilt on every paint, so pointer handling always uses the most recent
        // layout. Their top is the top bar height, not y.
        leftArrowArea = new ConnectionTester();
        leftArrowArea.setLeft(i - arrowWidth);
        leftArrowArea.setTop(((BaseScreen) this).screen.getTopBarHeight());
        leftArrowArea.setWidth(arrowWidth);
        leftArrowArea.setHeight(k);
        leftArrowArea.setVisible(flag);
        g.setClip(i, ((BaseScreen) this).y, contentWidth, k);
        MediaPlayerHelper.drawBar(g, i, ((BaseScreen) this).y, contentWidth, k + 1, 0xffffff, 0xcecece, false);
        g.setColor(0);
        g.drawLine(i, ((BaseScreen) this).y, i, ((BaseScreen) this).y + k);
        int l = i + contentWidth;
        // Each column is a third of the content width, or an even share when there are fewer than
        // three items; 199 / 3 gives 66.
        int j1 = contentWidth / 3;
        if (items.size() < 3) j1 = contentWidth / items.size();
        for (int i1 = firstVisible; i1 <= lastVisible; i1++) {
            Object obj = items.elementAt(i1);
            Font font = selectedFont;
            String s1 = "";
            if (obj instanceof RosterItem) s1 = ((RosterItem) obj).getDisplayName(); else
            if (obj instanceof ContactGroup) s1 = (new StringBuffer()).append(AppController.getString((short) 331)).append(": ").append(((ContactGroup) obj).name).toString(); else
            if (obj instanceof Contact2) s1 = (new StringBuffer()).append("[").append(((Contact2) obj).nickname).append("]").toString();
            s1 = TextUtil.truncate(font, j1, s1);
            int k1 = j1;
            // The last visible column takes whatever width is left, so rounding leftovers go to
            // it: 199 - 2 * 66 = 67.
            if (i1 == lastVisible || i1 == items.size()) k1 = l - i;
            if (i1 != firstVisible) {
                g.setColor(0x999999);
                g.drawLine(i, ((BaseScreen) this).y, i, ((BaseScreen) this).y + k);
            }
            if (i1 == selectedIndex) {
                MediaPlayerHelper.drawGrayBar(g, i + 1, ((BaseScreen) this).y, k1, k);
                g.setColor(0xffffff);
            } else {
                g.setColor(0);
            }
            boolean flag2 = false;
            if (obj instanceof RosterItem) flag2 = ((RosterItem) obj).isOnline(); else
            if (obj instanceof ContactGroup) flag2 = ((ContactGroup) obj).hasOnlineMembers(); else
            if (obj instanceof Contact2) flag2 = ((Contact2) obj).isOnline();
            Font font1 = normalFont;
            // Online entries are drawn bold unless selected; the selected entry uses the plain
            // font on the gray bar.
            if (flag2 && i1 != selectedIndex) font1 = selectedFont;
            g.setFont(font1);
            g.drawString(s1, i + (j1 - font1.stringWidth(s1)) / 2, ((BaseScreen) this).y + (k - font1.getHeight()) / 2, 20);
            ConnectionTester connectiontester = new ConnectionTester();
            connectiontester.setLeft(i + 1);
            connectiontester.setTop(((BaseScreen) this).screen.getTopBarHeight());
            connectiontester.setWidth(k1);
            connectiontester.setHeight(k);
            itemAreas.addElement(connectiontester);
            i += j1;
        }
        // The clip is reset to the whole screen because the right arrow lies outside the content
        // area.
        g.setClip(0, 0, ((BaseScreen) this).screen.getScreenWidth(), ((BaseScreen) this).screen.getScreenHeight());
        g.setColor(0);
        g.drawLine(l, ((BaseScreen) this).y, l, ((BaseScreen) this).y + k);
        Image image1 = !flag1 ? rightArrowDisabled : rightArrowImage;
        g.drawImage(image1, l + 2 + (arrowWidth - rightArrowImage.getWidth()) / 2, ((BaseScreen) this).y + (k - rightArrowImage.getHeight()) / 2, 20);
        rightArrowArea = new ConnectionTester();
        rightArrowArea.setLeft(l + 1);
        rightArrowArea.setTop(((BaseScreen) this).screen.getTopBarHeight());
        rightArrowArea.setWidth(arrowWidth);
        rightArrowArea.setHeight(k);
        rightArrowArea.setVisible(flag1);
        g.setColor(0x999999);
        g.drawLine(0, ((BaseScreen) this).y + k, j - 1, ((BaseScreen) this).y + k);
    }

    /**
     * Shows a window of at most three entries. With 10 items, selection 0 gives 0..2, selection 5
     * gives 4..6, and selection 9 gives 7..9.
     */
    public void paint(Graphics g, Vector vector, int i, int j, int k, int l) {
        items = vector;
        selectedIndex = i;
        selectedFont = MediaPlayerHelper.getBoldFont(MediaPlayerHelper.getFontSize());
        x = j;
        ((BaseScreen) this).y = k;
        normalFont = MediaPlayerHelper.getPlainFont(MediaPlayerHelper.getFontSize());
        firstVisible = 0;
        lastVisible = items.size() - 1;
        // with more than three entries, show only three around the selection
        if (items.size() > 3) {
            firstVisible = selectedIndex - 1;
            lastVisible = selectedIndex + 1;
            if (selectedIndex - firstVisible >= 3) lastVisible = firstVisible + 2;
            if (lastVisible - selectedIndex >= 3) firstVisible = lastVisible - 2;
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
    public boolean onPointerReleased(int i, int j) {
        pointerY = j;
        if (leftArrowArea.contains(i, j) && pressedIndex == -2) {
            selectedIndex = -1;
            manager.onKeyPressed(0, 2);
            return true;
        }
        if (rightArrowArea.contains(i, j) && pressedIndex == -3) {
            selectedIndex = -1;
            manager.onKeyPressed(0, 5);
            return true;
        }
        if (itemAreas != null) {
            for (int k = 0; k < itemAreas.size(); k++)
                if (((ConnectionTester) itemAreas.elementAt(k)).contains(i, j) && k == pressedIndex) {
                    // Column k maps back to the item index by adding firstVisible.
                    selectedIndex = firstVisible + k;
                    return true;
                }
        }
        return false;
    }

    public boolean onPointerPressed(int i, int j) {
        pointerY = j;
        if (leftArrowArea.contains(i, j)) {
            pressedIndex = -2;
            return true;
        }
        if (rightArrowArea.contains(i, j)) {
            pressedIndex = -3;
            return true;
        }
        if (itemAreas != null) {
            for (int k = 0; k < itemAreas.size(); k++)
                if (((ConnectionTester) itemAreas.elementAt(k)).contains(i, j)) {
                    // Column indexes are stored as a short so they share one field with the -2 and
                    // -3 arrow markers.
                    pressedIndex = (short) k;
                    return true;
                }
        }
        return false;
    }

    public int getItemHeight() {
        return ((BaseScreen) this).itemHeight;
    }

    public void setItemHeight(int i) {
        ((BaseScreen) this).itemHeight = i;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    private Vector items;
    private int selectedIndex;
    private Font selectedFont;
    private Image leftArrowImage;
    private Image rightArrowImage;
    private Image leftArrowDisabled;
    private Image rightArrowDisabled;
    private Font normalFont;
    private ConnectionTester leftArrowArea;
    private ConnectionTester rightArrowArea;
    private Vector itemAreas;
    private int firstVisible;
    private int lastVisible;
    private short pressedIndex;
    private int arrowWidth;
    private int contentWidth;
}

package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LabeledImageItem extends BaseScreen {

    public boolean onPointerReleased(int i, int j) {
        return false;
    }

    public boolean onPointerDragged(int i, int j) {
        return false;
    }

    public void paint(Graphics g) {
        int offset = 0;
        // centred anchors on the screen's middle are shifted by half the list position
        if ((((BaseScreen) this).anchor == 17 || ((BaseScreen) this).anchor == 65 || ((BaseScreen) this).anchor == 33 || ((BaseScreen) this).anchor == 3) && ((BaseScreen) this).manager != null && ((BaseScreen) this).x == ((BaseScreen) this).manager.getScreenWidth() / 2) {
            int i = ListScreen.getListPosition();
            // An odd list position is rounded up before halving, so 5 becomes 6 and gives an
            // offset of 3.
            if (i % 2 != 0) i++;
            offset = i / 2;
        }
        // Nothing is drawn without an image, and the text is drawn only beside it, 4 pixels past
        // the image width.
        if (image != null) {
            g.drawImage(image, ((BaseScreen) this).x - offset, ((BaseScreen) this).y + ((BaseScreen) this).paddingTop, ((BaseScreen) this).anchor);
            if (text != null) {
                g.setColor(0);
                g.setFont(font);
                g.drawString(text, ((BaseScreen) this).x + image.getWidth() + 4 - offset, ((BaseScreen) this).y + ((BaseScreen) this).paddingTop + textBaseline + 1, 68);
            }
        }
    }

    public boolean onPointerPressed(int i, int j) {
        return false;
    }

    public boolean isFocusable() {
        return false;
    }

    /**
     * The reported height includes the top and bottom padding.
     */
    public int getItemHeight() {
        return ((BaseScreen) this).itemHeight + ((BaseScreen) this).paddingTop + ((BaseScreen) this).paddingBottom;
    }

    /**
     * A null font falls back to the default, and the item grows to the font height when the font
     * is taller than the image.
     */
    public LabeledImageItem(int i, int j, int k, int l, int i1, int j1, ListScreen listscreen, Image image1, String s, Font font1) {
        this(i, j, k, l, i1, j1, listscreen, image1);
        text = s;
        if (font1 == null) font = MediaPlayerHelper.fontDefault; else
            font = font1;
        textBaseline = MediaPlayerHelper.getBaseline(font);
        if (font.getHeight() > ((BaseScreen) this).itemHeight) ((BaseScreen) this).itemHeight = font.getHeight();
    }

    /**
     * The image must not be null, because its height sets the item height.
     */
    public LabeledImageItem(int i, int j, int k, int l, int i1, int j1, ListScreen listscreen, Image image1) {
        super(i, j, k, l, i1, j1, listscreen);
        image = image1;
        ((BaseScreen) this).itemHeight = image1.getHeight();
    }

    private Image image;
    private String text;
    private Font font;
    private int textBaseline;
}

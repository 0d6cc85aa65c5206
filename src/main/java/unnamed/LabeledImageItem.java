/*
 * Non-focusable item that draws an image with optional text to its right and ignores pointer
 * input. Its height is the larger of the image and font heights, plus top and bottom padding.
 */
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
        if ((anchor == (Graphics.HCENTER | Graphics.TOP) || anchor == (Graphics.HCENTER | Graphics.BASELINE) || anchor == (Graphics.HCENTER | Graphics.BOTTOM) || anchor == (Graphics.HCENTER | Graphics.VCENTER)) && manager != null && x == manager.getScreenWidth() / 2) {
            int position = ListScreen.getScrollbarSpace();
            // An odd scrollbar space is rounded up first: 5 becomes 6, giving an offset of 3.
            if (position % 2 != 0) position++;
            offset = position / 2;
        }
        if (image != null) {
            g.drawImage(image, x - offset, y + paddingTop, anchor);
            if (text != null) {
                g.setColor(0);
                g.setFont(font);
                // Text starts 4 pixels right of the image's width and sits on the font baseline
                // one pixel below the padded top.
                g.drawString(text, x + image.getWidth() + 4 - offset, y + paddingTop + textBaseline + 1, Graphics.LEFT | Graphics.BASELINE);
            }
        }
    }

    public boolean onPointerPressed(int i, int j) {
        return false;
    }

    public boolean isFocusable() {
        return false;
    }

    public int getItemHeight() {
        return itemHeight + paddingTop + paddingBottom;
    }

    public LabeledImageItem(int x, int anchor, int leftInset, int rightInset, int topInset, int bottomInset, ListScreen screen, Image image, String text, Font font) {
        this(x, anchor, leftInset, rightInset, topInset, bottomInset, screen, image);
        this.text = text;
        // A null font falls back to the helper's default, whose height may raise itemHeight.
        if (font == null) this.font = MediaPlayerHelper.fontDefault; else
            this.font = font;
        textBaseline = MediaPlayerHelper.getBaseline(this.font);
        if (this.font.getHeight() > itemHeight) itemHeight = this.font.getHeight();
    }

    public LabeledImageItem(int x, int anchor, int leftInset, int rightInset, int topInset, int bottomInset, ListScreen screen, Image image) {
        super(x, anchor, leftInset, rightInset, topInset, bottomInset, screen);
        this.image = image;
        // The image must be non-null here, since its height sets the item height.
        itemHeight = image.getHeight();
    }

    private Image image;
    private String text;
    private Font font;
    private int textBaseline;
}

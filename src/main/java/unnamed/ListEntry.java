/*
 * Draws and handles one form row: a check box, a choice circle or a link with an optional icon,
 * followed by its label cut to the space left. The row's height is fixed at construction from the
 * font and icon; handleKey changes the checked state on fire, and paint draws the focus highlight,
 * the box or icon and the label in that order. Position and size fields come from BaseScreen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a form: a check box (style 1), a choice (style 2, checked by the fire key) or a link
 * with an optional icon. The fire key on a check box toggles it; the screen's onFireKey then sees
 * the row selected.
 */
public class ListEntry extends BaseScreen
{
    /** Row styles. */
    private static final int LINK = 0, CHECKBOX = 1, CHOICE = 2;

    private final Font font;
    private final Image icon;
    private final int style;
    private final String label;
    private boolean checked;

    /** Link row with an icon; the two objects are not used by the row. */
    public ListEntry(int x, int anchor, int leftInset, int rightInset, int topInset,
            int bottomInset, ListScreen screen, Font font, Image icon, Object unused1,
            Object unused2, String label)
    {
        // Delegates as a LINK row.
        this(x, anchor, leftInset, rightInset, topInset, bottomInset, screen, font, LINK, icon, label);
    }

    /** Check box (style 1) or choice (style 2) row. */
    public ListEntry(int x, int anchor, int leftInset, int rightInset, int topInset,
            int bottomInset, ListScreen screen, Font font, int style, String label)
    {
        // Any style value is accepted; a value other than 1 or 2 paints like a link without an
        // icon but with black text.
        this(x, anchor, leftInset, rightInset, topInset, bottomInset, screen, font, style, null, label);
    }

    private ListEntry(int x, int anchor, int leftInset, int rightInset, int topInset,
            int bottomInset, ListScreen screen, Font font, int style, Image icon, String label)
    {
        super(x, anchor, leftInset, rightInset, topInset, bottomInset, screen);
        // A null font is replaced by the default font, so the height calculation and paint never
        // see null.
        this.font = font == null ? Font.getDefaultFont() : font;
        this.style = style;
        this.icon = icon;
        this.label = label;
        // The taller of text and icon plus 4 pixels: a 14-pixel font with a 16-pixel icon gives
        // 20; check and choice rows have no icon, so 18.
        height = Math.max(this.font.getHeight(), icon != null ? icon.getHeight() : 0) + 4;
    }

    public String getLabel()
    {
        return label;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
        requestRepaint();
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setSelectable(boolean selectable)
    {
        focusable = selectable;
    }

    /** Whether the row has the focus. */
    public boolean isSelected()
    {
        return focused;
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
        // Only fire on a focusable row is taken; it returns true for links too, which change
        // nothing here.
        if (gameAction == Canvas.FIRE && focusable)
        {
            if (style == CHECKBOX)
            {
                checked = !checked;
            }
            else if (style == CHOICE)
            {
                // A choice only turns on here; turning it off again takes setChecked.
                checked = true;
            }
            return true;
        }
        return false;
    }

    public void paint(Graphics g)
    {
        int rowY = y + topInset;
        int rowH = height;
        // The row's width leaves room for the scrollbar.
        int w = width - left - ListScreen.getScrollbarSpace();
        if (focused)
        {
            g.setColor(0xFFCC99);
            // The highlight is inset by one pixel on each side.
            g.fillRect(left + 1, rowY, w - 2, rowH);
        }
        int tx = left + leftInset + 2;
        g.setColor(0x000000);
        if (style == CHECKBOX || style == CHOICE)
        {
            // The box or circle is the font height less 4, centred in the row: with a 14-pixel
            // font the row is 18, the box 10, and it starts 4 below the row's top.
            int s = font.getHeight() - 4;
            int by = rowY + (rowH - s) / 2;
            if (style == CHECKBOX)
            {
                g.drawRect(tx, by, s, s);
                if (checked)
                {
                    // The mark sits 3 pixels in and is 5 pixels smaller than the box, 5 by 5 for a
                    // 10-pixel box.
                    g.fillRect(tx + 3, by + 3, s - 5, s - 5);
                }
            }
            else
            {
                g.drawArc(tx, by, s, s, 0, 360);
                if (checked)
                {
                    g.fillArc(tx + 3, by + 3, s - 5, s - 5, 0, 360);
                }
            }
            // The label starts 6 pixels after the box.
            tx += s + 6;
        }
        else if (icon != null)
        {
            g.drawImage(icon, tx, rowY + (rowH - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            tx += icon.getWidth() + 4;
        }
        if (label != null)
        {
            g.setFont(font);
            g.setColor(style == LINK ? 0x0033CC : 0x000000);
            // The text width is what remains from tx to the row's right edge, less rightInset;
            // TextUtil.truncate shortens the label to fit it.
            g.drawString(TextUtil.truncate(font, left + w - tx - rightInset, label), tx,
                    rowY + (rowH - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}

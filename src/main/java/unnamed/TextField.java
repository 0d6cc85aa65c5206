/*
 * Form widget that holds at most maxSize characters and edits them in two ways: directly from key
 * codes in handleKey, or through the display manager's text input, whose answer returns through
 * onResult. Its height is fixed in the constructor from the fonts. paint draws the optional title,
 * a bordered box, and the text clipped to the box width, masked when required, with a caret. When
 * the action flag and a listener are both set, choosing the field hands control to the listener's
 * edit mode instead of opening input.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Labelled one-line text input of a form. Printable keys type into it and the clear key deletes;
 * the fire key (or a tap) opens the display manager's text input for it. A field with the
 * lcdui PASSWORD constraint shows its text masked.
 */
public class TextField extends BaseScreen implements StringListener
{
    /** lcdui TextField.PASSWORD constraint flag. */
    private static final int PASSWORD = 0x10000;

    private final Font font, titleFont;
    private final int constraints, maxSize;
    private final String title;
    private String text = "";
    private boolean enabled = true;
    private boolean actionEnabled;
    private SettingsScreen actionListener;

    public TextField(int x, int anchor, int leftInset, int rightInset, int topInset,
            int bottomInset, ListScreen screen, Font font, int constraints, int maxSize,
            String title, Font titleFont)
    {
        super(x, anchor, leftInset, rightInset, topInset, bottomInset, screen);
        this.font = font == null ? Font.getDefaultFont() : font;
        this.titleFont = titleFont == null ? this.font : titleFont;
        this.constraints = constraints;
        this.maxSize = maxSize;
        this.title = title;
        // Example: title font 14 and font 16 give 14 + 2 + 16 + 6 = 38; without a title, 22. The
        // text box is font height + 4.
        height = (title != null ? this.titleFont.getHeight() + 2 : 0) + this.font.getHeight() + 6;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        // Null becomes empty and longer text is cut: with maxSize 5, "abcdefg" becomes "abcde".
        this.text = text == null ? "" : (text.length() > maxSize ? text.substring(0, maxSize) : text);
        requestRepaint();
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // A disabled field also stops taking focus, and handleKey and onPointerReleased refuse
        // input.
        focusable = enabled;
    }

    /** When enabled, choosing the field puts the action listener's form in edit mode instead of text input. */
    public void setActionEnabled(boolean enabled)
    {
        actionEnabled = enabled;
    }

    public void setActionListener(SettingsScreen listener)
    {
        actionListener = listener;
    }

    /** Result of the text input the field opened; null when it was cancelled. */
    public void onResult(String result)
    {
        // A cancelled input keeps the old text but still repaints.
        if (result != null)
        {
            setText(result);
        }
        requestRepaint();
    }

    private void openInput()
    {
        if (actionEnabled && actionListener != null)
        {
            actionListener.enterEditMode();
            return;
        }
        // Passes this field as the listener, so the result arrives in onResult.
        AppState.getInstance().showTextInput(title, text, maxSize, constraints, this);
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
        if (!enabled)
        {
            return false;
        }
        // Printable ASCII 32 to 126 is appended while there is room; at the limit the key is still
        // consumed.
        if (keyCode >= 32 && keyCode < 127)
        {
            if (text.length() < maxSize)
            {
                text = text + (char) keyCode;
            }
            return true;
        }
        // Codes 8, -8 and 127 delete the last character, and the key is consumed even when the
        // text is empty.
        if (keyCode == 8 || keyCode == -8 || keyCode == 127)
        {
            if (text.length() > 0)
            {
                text = text.substring(0, text.length() - 1);
            }
            return true;
        }
        if (gameAction == Canvas.FIRE)
        {
            openInput();
            return true;
        }
        return false;
    }

    public boolean onPointerReleased(int px, int py)
    {
        if (!enabled)
        {
            return false;
        }
        // The release position is not checked; any release that reaches an enabled field opens
        // input.
        openInput();
        return true;
    }

    public void paint(Graphics g)
    {
        // Box width is the width less the left offset, both insets and the scrollbar space.
        int w = width - left - leftInset - rightInset - ListScreen.getScrollbarSpace();
        int ty = y + topInset;
        if (title != null)
        {
            g.setFont(titleFont);
            g.setColor(enabled ? 0x000000 : 0xA8A8A8);
            g.drawString(title, left + leftInset, ty, Graphics.TOP | Graphics.LEFT);
            ty += titleFont.getHeight() + 2;
        }
        int boxH = font.getHeight() + 4;
        g.setColor(enabled ? 0xFFFFFF : 0xE0E0E0);
        g.fillRect(left + leftInset, ty, w, boxH);
        // Focus is shown by an orange double border.
        g.setColor(focused ? 0xFF6600 : 0x999999);
        g.drawRect(left + leftInset, ty, w - 1, boxH - 1);
        if (focused)
        {
            g.drawRect(left + leftInset + 1, ty + 1, w - 3, boxH - 3);
        }
        String shown = text;
        // One '*' per character, so the masked width follows the text length.
        if ((constraints & PASSWORD) != 0)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
            {
                sb.append('*');
            }
            shown = sb.toString();
        }
        g.setFont(font);
        g.setColor(enabled ? 0x000000 : 0x808080);
        g.drawString(TextUtil.truncate(font, w - 6, shown), left + leftInset + 3, ty + 2,
                Graphics.TOP | Graphics.LEFT);
        if (focused && enabled)
        {
            // The caret sits after the truncated text, offset by the 3-pixel padding.
            int cx = left + leftInset + 3 + font.stringWidth(TextUtil.truncate(font, w - 6, shown));
            g.drawLine(cx, ty + 2, cx, ty + boxH - 3);
        }
    }
}

/*
 * Maps the chat history view's font and bar requests onto MediaPlayerHelper, supplying default
 * fonts where the helper has none.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fonts and gradient bars of the chat history view, taken from MediaPlayerHelper's fixed fonts.
 * Sizes are 1 small, 2 medium, 3 large.
 */
public class IconLoader
{
    /** The list font size of the settings (MediaPlayerHelper.getIconScale). */
    public static int getDefaultFontSize()
    {
        return MediaPlayerHelper.getIconScale();
    }

    /** The plain font of the size. */
    public static Font getFont(int size)
    {
        Font font = MediaPlayerHelper.getPlainFont(size);
        // A null from the helper is replaced by MediaPlayerHelper.fontDefault.
        return font != null ? font : MediaPlayerHelper.fontDefault;
    }

    /** The bold font of the size. */
    public static Font getFontBySize(int size)
    {
        Font font = MediaPlayerHelper.getBoldFont(size);
        // The same fallback, to the bold default font.
        return font != null ? font : MediaPlayerHelper.fontDefaultBold;
    }

    public static int getBaseline(Font font)
    {
        return MediaPlayerHelper.getBaseline(font);
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor,
            boolean withTopLine)
    {
        // The colours run from startColor to endColor; withTopLine is passed on to drawBar
        // unchanged.
        MediaPlayerHelper.drawBar(g, x, y, width, height, startColor, endColor, withTopLine);
    }
}

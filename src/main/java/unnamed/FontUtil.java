/*
 * Returns the size constant that Font itself reports, with no mapping of its own.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Font helpers for the fixed fonts of MediaPlayerHelper.
 */
public class FontUtil
{
    /** The size constant (Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE) of the given font. */
    public static int getSize(Font font)
    {
        return font.getSize();
    }
}

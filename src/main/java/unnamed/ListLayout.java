/*
 * Answers list layout questions: the scrollbar width comes straight from BaseCanvas, and the fixed
 * font size is read from an application setting, checked, and turned into 0 when it cannot be
 * used.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

/**
 * List layout values: the scrollbar width of the list canvas and the font size a device build
 * fixes for lists, the application descriptor property "layout.fontsize" (1 small, 2 medium,
 * 3 large). When it is absent, the user's preference is used (MediaPlayerHelper.getIconScale).
 */
public class ListLayout
{
    public static int getScrollbarWidth()
    {
        return BaseCanvas.getScrollbarWidth();
    }

    public static boolean hasIconScale()
    {
        return getIconScale() != 0;
    }

    /** The fixed size, or 0 when the build fixes none or the value is not 1 to 3. */
    public static int getIconScale()
    {
        return readScale("layout.fontsize");
    }

    static int readScale(String key)
    {
        String value = Nimbuzz.getSetting(key);
        if (value != null)
        {
            try
            {
                // Surrounding spaces are dropped before parsing, so " 2 " gives 2; "4" or "0"
                // parse but fall outside 1 to 3 and give 0, and "abc" lands in the catch and gives
                // 0.
                int scale = Integer.parseInt(value.trim());
                if (scale >= 1 && scale <= 3)
                {
                    return scale;
                }
            }
            catch (NumberFormatException e)
            {
                // not a size: no fixed size
            }
        }
        return 0;
    }
}

/*
 * Answers whether the build fixes a text size. Both methods go through ListLayout.readScale, so
 * hasTextScale is true exactly when getTextScale returns a non-zero value.
 */
package unnamed;

/**
 * The text size a device build fixes: the application descriptor property "layout.textsize"
 * (1 small, 2 medium, 3 large). When it is absent, the user's preference is used instead
 * (MediaPlayerHelper.getTextScale).
 */
public class TextLayout
{
    public static boolean hasTextScale()
    {
        return getTextScale() != 0;
    }

    /** The fixed size, or 0 when the build fixes none or the value is not 1 to 3. */
    public static int getTextScale()
    {
        return ListLayout.readScale("layout.textsize");
    }
}

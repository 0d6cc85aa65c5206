/*
 * Gives the roster list a second set of names for MediaPlayerHelper's icons, fonts, protocol names
 * and bar drawing; every method passes its arguments straight through and returns the helper's
 * result unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The roster list's names for the device and drawing helpers of MediaPlayerHelper.
 */
public class DeviceHelper
{
    /**
     * Copied from MediaPlayerHelper once, when this class is initialised.
     */
    public static final Font fontDefault = MediaPlayerHelper.fontDefault;

    public static Image loadIcon(String name)
    {
        return MediaPlayerHelper.loadIcon(name);
    }

    public static void drawGrayBar(Graphics g, int x, int y, int width, int height)
    {
        MediaPlayerHelper.drawGrayBar(g, x, y, width, height);
    }

    public static void drawOrangeBar(Graphics g, int x, int y, int width, int height)
    {
        MediaPlayerHelper.drawOrangeBar(g, x, y, width, height);
    }

    public static void drawOrangeBarFill(Graphics g, int x, int y, int width, int height)
    {
        MediaPlayerHelper.drawOrangeBarFill(g, x, y, width, height);
    }

    /**
     * The protocol's icon for a contact that is online.
     */
    public static Image getProtocolIcon(String protocol)
    {
        return MediaPlayerHelper.getProtocolIcon(protocol);
    }

    /**
     * The protocol's icon, filtered, for a contact that is offline or unknown.
     */
    public static Image getProtocolImage(String protocol)
    {
        return MediaPlayerHelper.getFilteredProtocolIcon(protocol);
    }

    public static String getProtocolName(String protocol)
    {
        // ContactGroup.isLocalized and Group.isProtocolGroup compare this result with the
        // argument: a different string marks a community's group.
        return MediaPlayerHelper.getProtocolName(protocol);
    }

    public static int getIconScale()
    {
        // Returns the same value IconLoader.getDefaultFontSize gives.
        return MediaPlayerHelper.getIconScale();
    }

    public static Font getPlainFont(int size)
    {
        return MediaPlayerHelper.getPlainFont(size);
    }

    public static Image scaleImageToWidth(Image source, int width)
    {
        return MediaPlayerHelper.scaleImageToWidth(source, width);
    }
}

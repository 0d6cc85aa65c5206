/*
 * Runs the program inside the MIDP life cycle and answers every settings lookup. The constructor
 * records the one instance that all static methods use. The first startApp hands the display to
 * AppState. There are two ways out: exitApp closes the session and ends at once, while startExit
 * and finishExit split the same steps around an exit dialog. getSetting builds its fallback table
 * once, on demand, and the variant flags and key codes are all read through getSetting.
 */
package com.nimbuzz;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.ByteCounter;

/**
 * The MIDlet: the host creates it and calls startApp, which hands the display to the display
 * manager. Settings (server addresses, device key codes, build variant) are application descriptor
 * properties; a property the descriptor lacks is read from the /settings.txt resource, and a system
 * property of the same name overrides both.
 */
public class Nimbuzz extends MIDlet
{
    /**
     * Set by the constructor and read by every static method below, so those methods only work
     * once the host has created the MIDlet.
     */
    private static Nimbuzz   instance = null;
    private static Hashtable defaults = null;
    /**
     * The host may call startApp again when it resumes after pauseApp; this flag makes sure
     * AppState is started only once.
     */
    private boolean          started  = false;

    public Nimbuzz()
    {
        instance = this;
    }

    public static Nimbuzz getInstance()
    {
        return instance;
    }

    public static Display getDisplay()
    {
        return Display.getDisplay(instance);
    }

    protected void startApp()
    {
        if (!started)
        {
            started = true;
            AppState.getInstance().startApp(Display.getDisplay(this));
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // The host calls destroyApp when it shuts the program down itself; exitApp and startExit
        // reach the same session close.
        closeSession();
    }

    private static void closeSession()
    {
        ByteCounter session = ByteCounter.getInstance();
        // No session exists before the first login, so there is nothing to disconnect then.
        if (session != null)
        {
            session.disconnect();
        }
    }

    /** Closes the session and ends the program at once. */
    public static void exitApp()
    {
        // notifyDestroyed does not make the host call destroyApp, so the session is closed here
        // before the MIDlet reports that it has ended.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /** Starts the exit: the session is closed while the exit dialog shows; finishExit ends it. */
    public static void startExit()
    {
        closeSession();
    }

    public static void finishExit()
    {
        // Does not close the session itself; startExit is the call that does that.
        instance.notifyDestroyed();
    }

    public static String getSetting(String key)
    {
        String value = System.getProperty(key);
        // Before the MIDlet exists there is no descriptor to ask, so the lookup goes straight to
        // the resource table.
        if (value == null && instance != null)
        {
            value = instance.getAppProperty(key);
        }
        if (value == null)
        {
            value = (String) getDefaults().get(key);
        }
        return value;
    }

    private static synchronized Hashtable getDefaults()
    {
        // The resource is parsed on the first lookup that reaches this table. The result is kept,
        // even when it is empty, so the resource is never read twice.
        if (defaults == null)
        {
            defaults = new Hashtable();
            try
            {
                InputStream in = getResourceStream("/settings.txt");
                StringBuffer line = new StringBuffer();
                int c;
                // Reads one byte at a time and casts each byte to a char, so only single-byte text
                // comes through unchanged. A line "key.ok = -5" is stored as "key.ok" mapped to
                // "-5", and trim also removes a trailing carriage return.
                do
                {
                    c = in.read();
                    // End of stream closes the last line as well, so a file without a final
                    // newline still yields its last entry.
                    if (c == '\n' || c == -1)
                    {
                        String text = line.toString().trim();
                        int eq = text.indexOf('=');
                        // eq > 0 skips lines that have no '=' or have an empty key. A line
                        // starting with '#' is a comment even when it contains '='.
                        if (eq > 0 && !text.startsWith("#"))
                        {
                            defaults.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
                        }
                        line.setLength(0);
                    }
                    else
                    {
                        line.append((char) c);
                    }
                }
                while (c != -1);
                in.close();
            }
            catch (IOException e)
            {
                // No settings resource: every setting is then the descriptor's or null.
            }
        }
        return defaults;
    }

    private static boolean isOn(String key)
    {
        // Only the exact text "true" turns a variant on; a missing setting, or "TRUE", reads as
        // off.
        return "true".equals(getSetting(key));
    }

    private static int getKey(String key)
    {
        // Key codes are decimal integers, negative ones included: "-6" gives -6.
        return Integer.parseInt(getSetting(key));
    }

    public static boolean isFullVersion()
    {
        return isOn("variant.full");
    }

    public static boolean hasExtendedOptions()
    {
        return isOn("variant.extended");
    }

    public static boolean isUpdateCheckAvailable()
    {
        return isOn("variant.updatecheck");
    }

    public static String getVendor()
    {
        return getSetting("device.vendor");
    }

    public static String getModel()
    {
        // Read from the platform only, never from the settings chain of getSetting.
        return System.getProperty("microedition.platform");
    }

    public static String getProperties()
    {
        // Joins configuration, profiles and locale with single spaces. A property the platform
        // lacks appears as the text null.
        return new StringBuffer().append(System.getProperty("microedition.configuration")).append(' ')
                .append(System.getProperty("microedition.profiles")).append(' ')
                .append(System.getProperty("microedition.locale")).toString();
    }

    public static int getLeftSoftKey()
    {
        return getKey("key.softleft");
    }

    public static int getRightSoftKey()
    {
        return getKey("key.softright");
    }

    public static int getLeftKey()
    {
        return getKey("key.left");
    }

    public static int getRightKey()
    {
        return getKey("key.right");
    }

    public static int getUpKey()
    {
        return getKey("key.up");
    }

    public static int getDownKey()
    {
        return getKey("key.down");
    }

    public static int getOkKey()
    {
        return getKey("key.ok");
    }

    public static InputStream getResourceStream(String path)
    {
        // A path that starts with '/' is looked up from the root of the application's JAR.
        return Nimbuzz.class.getResourceAsStream(path);
    }

    public static Image loadImage(String path) throws IOException
    {
        return Image.createImage(path);
    }
}

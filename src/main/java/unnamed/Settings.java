/*
 * Keeps one lazily loaded Settings instance whose public fields are the preferences; callers
 * change a field and then call savePreferences. load and store use one layout in record 1: two
 * ints, a boolean, a presence flag followed by the language only when it is present, then the
 * snapshot encoding. A store or read error leaves the defaults in place, or skips the write,
 * without reporting it. The snapshot bytes live only in a static field and are never written to
 * the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The device preferences (text size, list font size, sound off, language code), kept in the record
 * store "prefs" so they last across starts, plus the bytes of the last camera snapshot. Texts are
 * read from the one string table of AppController.
 */
public class Settings
{
    private static final String STORE      = "prefs";
    /**
     * Both accessors are synchronized on the class, so the record is loaded only once.
     */
    private static Settings     preferences = null;
    private static byte[]       snapshot    = null;

    /** Text size of menus and panels: 0 = not chosen (1 is then used), 1 small, 2 medium, 3 large. */
    public int                  textScale   = 0;
    /** Font size of lists and screens: 0 = not chosen (1 is then used), 1 small, 2 medium, 3 large. */
    public int                  iconScale   = 0;
    /** True when notification sounds are switched off. */
    public boolean              soundMuted  = false;
    /** Language code of the chosen language pack, or null before a language was chosen. */
    public String               language    = null;
    /** The camera's picture format and size (one of the snapshot encodings); "" the device's own. */
    public String               snapshotEncoding = "";

    public static String getText(short id)
    {
        return AppController.getText(id);
    }

    /** The preferences, read from the record store on the first call. */
    public static synchronized Settings getPreferences()
    {
        if (preferences == null)
        {
            preferences = new Settings();
            preferences.load();
        }
        return preferences;
    }

    /** Writes the preferences to the record store; call after changing a field. */
    public static synchronized void savePreferences()
    {
        getPreferences().store();
    }

    /**
     * The chosen language code; before a choice, the two-letter code of the device locale
     * (microedition.locale), or "en".
     */
    public static String getLanguage()
    {
        String code = getPreferences().language;
        if (code == null)
        {
            code = System.getProperty("microedition.locale");
            // Example: locale "de-DE" gives "de"; a null or one-character locale gives "en". The
            // result is not saved, so the locale is read again on every call until setLanguage.
            code = code != null && code.length() >= 2 ? code.substring(0, 2).toLowerCase() : "en";
        }
        return code;
    }

    public static void setLanguage(String code)
    {
        getPreferences().language = code;
        // Written to the store at once.
        savePreferences();
    }

    /** The domain the community transports are served under (transport jids are name.domain). */
    public static String getServiceDomain()
    {
        return AppController.getServerDomain();
    }

    /** The bytes of the last camera snapshot, or null. */
    public static byte[] getData()
    {
        return snapshot;
    }

    static void setData(byte[] data)
    {
        snapshot = data;
    }

    private void load()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0)
            {
                // Only record 1 is read. If reading fails partway, the fields already read keep
                // their values and the rest stay at their defaults.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                textScale = in.readInt();
                iconScale = in.readInt();
                soundMuted = in.readBoolean();
                // The presence flag written by store lets a null language survive the round trip.
                language = in.readBoolean() ? in.readUTF() : null;
                snapshotEncoding = in.readUTF();
            }
        }
        catch (RecordStoreException e)
        {
            // no store: defaults
        }
        catch (IOException e)
        {
            // unreadable record: defaults
        }
        finally
        {
            close(rs);
        }
    }

    private void store()
    {
        RecordStore rs = null;
        try
        {
            // The record bytes are fully built before the store is opened.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(textScale);
            out.writeInt(iconScale);
            out.writeBoolean(soundMuted);
            out.writeBoolean(language != null);
            if (language != null)
            {
                out.writeUTF(language);
            }
            out.writeUTF(snapshotEncoding);
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            // Record 1 is overwritten when it exists; otherwise the first addRecord on an empty
            // store gets id 1, which load reads.
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException e)
        {
            // not stored: the values hold for this run
        }
        catch (IOException e)
        {
            // not stored: the values hold for this run
        }
        finally
        {
            close(rs);
        }
    }

    private static void close(RecordStore rs)
    {
        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
                // already closed
            }
        }
    }
}

/*
 * Keeps the program's shared services in static state, and instances serve as general records and
 * as a stream reader. Texts come from a pack loaded lazily from the lang store or downloaded. Each
 * background HTTP request delivers its result on the event thread only if its target is still the
 * listener, so an answer arriving after its screen has moved on is dropped. The account, other
 * accounts, settings and four notification slots are serialised with DataOutputStream into record
 * stores that are rewritten whole on every change. A reader instance parses XML from the socket it
 * opens and reports elements to its XmppConnection.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Several roles under one name:
 * <ul>
 * <li>static facade: texts by id from the language pack, the language list and pack over HTTP,
 * the account, settings and notification records in record stores, and one-line hand-overs to
 * ByteCounter for the session and roster;</li>
 * <li>the XML reader of a stream (new AppController(XmppConnection): parse, stopParsing) and the
 * socket session under it (openInput, openOutput, closeSession);</li>
 * <li>a record: the account (username, password...), a notification entry of the inbox (fields
 * of Message plus itemType, id...), a profile, or the layout of a roster row.</li>
 * </ul>
 */
public class AppController extends Message
{
    
    // ---------------------------------------------------------------- record fields
    
    public String            username;
    /**
     * The password typed in this run; only savedPassword is written to the store.
     */
    public String            password;
    public String            resource;
    public boolean           remember;
    public boolean           autoLogin;
    /** The password as written to the record store: empty unless remember is set. */
    public String            savedPassword   = "";
    /**
     * Written to and read from the account store as an int, with no range check.
     */
    public int               accountType;
    /** Presence flags sent with the own presence (1 while the status service is on). */
    public int               presenceFlags   = 1;
    
    // layout of a roster row
    public String            rawName         = "";
    public String            secondLine      = "";
    public int               flags;
    public int               status;
    public String            statusMessage   = "";
    public int               mobileX;
    public int               webX;
    public int               phoneX;
    public String            statusLine      = "";
    
    // notification entry
    public int               itemType;
    /**
     * Unique within one run, taken from nextKey; entries read back from a store get new numbers.
     */
    public int               id;
    public String            name;
    /** Key by which removeEntry finds the entry in its slot (the same object as accountId). */
    public Object            group;
    public String            content;
    /**
     * Set to the current time when an entry is made; decodeEntry restores the stored value
     * afterwards.
     */
    public long              timestamp;
    public long              sentTime;
    public int               code;
    
    // profile
    public String            nickname;
    public String            firstName;
    public String            lastName;
    public Object            titles;
    
    public Image             avatar;
    
    // ---------------------------------------------------------------- static state
    
    /** When set, the failure state's right action ends the program instead of going back. */
    public static boolean    exitOnFailure   = false;
    /**
     * Both set by showInfo from the service's answer. They are kept across calls, so an answer
     * lacking a value leaves the previous one.
     */
    public static String     descriptiveUrl;
    public static String     versionString;
    
    private static final String LANG_STORE     = "lang";
    private static final String ACCOUNT_STORE  = "account";
    private static final String ACCOUNTS_STORE = "accounts";
    private static final String SETTINGS_STORE = "settings";
    
    /** Texts of the loaded pack by id (Integer to String). */
    private static Hashtable strings;
    /**
     * Makes getStrings read the store at most once, even when the store held no usable pack.
     */
    private static boolean   packChecked;
    /**
     * Result of the last readLanguage call; storeLanguageData and isLanguageLoaded both require
     * it.
     */
    private static boolean   lastReadOk;
    /**
     * The exact array of the loaded pack; storeLanguageData compares against it by identity.
     */
    private static byte[]    packData;
    /** Code of the language whose pack is loaded (or being downloaded). */
    private static String    languageCode;
    /**
     * The code of the last requested download; it becomes languageCode once applyLanguage or
     * storeLanguageData runs.
     */
    private static String    pendingCode;
    
    /** Receiver of the running HTTP request's result, or the inbox screen; null drops results. */
    private static volatile Object listener;
    
    private static AppController account;
    /**
     * Built lazily by getSettings and replaced by saveState.
     */
    private static AppState  settings;
    /**
     * Held outside AppState but written in the same settings record, after verified.
     */
    private static boolean   avatarEnabled   = true;
    /**
     * Cache of the accounts store, filled on first use and kept in step by addAccount.
     */
    private static Vector    accounts;
    
    /** Entries of the information shown in the status screen (RosterEntry). */
    private static Vector    entries         = new Vector();
    /**
     * Titles by mode (Integer key), written by setTitle and read back by getTitle when it is given
     * no titles.
     */
    private static Hashtable lastTitles      = new Hashtable();
    /**
     * The same vector is cleared and refilled on every getRegisteredCommunities call.
     */
    private static Vector    communities     = new Vector();
    
    // ---------------------------------------------------------------- parser / session state
    
    private XmppConnection   connection;
    /**
     * volatile so that stopParsing, called from another thread, is seen by the parse loop at its
     * next check.
     */
    private volatile boolean parsing;
    private Reader           reader;
    /**
     * Opened lazily by ensureOpen and shared by openInput and openOutput until closeSession.
     */
    private StreamConnection socket;
    private InputStream      socketIn;
    private OutputStream     socketOut;
    
    // ---------------------------------------------------------------- constructors
    
    /**
     * A plain record (roster row layout, socket session, copies).
     */
    public AppController()
    {
    }
    
    /**
     * The XML reader of a stream: parse calls back the connection's startElement, endElement and
     * appendText.
     */
    public AppController(XmppConnection connection)
    {
        this.connection = connection;
    }
    
    /**
     * An account record.
     */
    public AppController(String username, String password, String resource, boolean remember)
    {
        this.username = username;
        this.password = password;
        this.resource = resource;
        this.remember = remember;
    }
    
    /**
     * A message to show: sender, read flag, key, content and text.
     */
    public AppController(String sender, boolean read, Object key, String content, String text)
    {
        // The key is stored in both accountId and group, so removeEntry and findEntry can find the
        // record by it.
        this.sender = sender;
        this.jid = sender;
        this.read = read;
        this.accountId = key;
        this.group = key;
        this.content = content;
        this.text = text;
    }
    
    // ================================================================ texts by id
    
    public static String getString(short id)
    {
        // No pack gives "" rather than null, so screens never receive null text.
        Hashtable table = getStrings();
        if (table == null)
        {
            return "";
        }
        // The short id is widened to int, which matches the Integer keys that parsePack stores.
        String s = (String) table.get(Integer.valueOf(id));
        return s == null ? "" : s;
    }
    
    public static String getString(short id, String arg)
    {
        return format(getString(id), new String[] { arg });
    }
    
    public static String getString(short id, int arg)
    {
        return format(getString(id), new String[] { String.valueOf(arg) });
    }
    
    public static String getText(short id)
    {
        return getString(id);
    }
    
    /**
     * @param arg a String, or a String[] for several placeholders
     */
    public static String getText(short id, Object arg)
    {
        if (arg instanceof String[])
        {
            return formatStrings(id, (String[]) arg);
        }
        // A null argument fills its placeholder with the empty text.
        return format(getString(id), new String[] { arg == null ? null : arg.toString() });
    }
    
    public static String formatString(short id, String arg)
    {
        return getString(id, arg);
    }
    
    public static String formatStrings(short id, String[] args)
    {
        return format(getString(id), args);
    }
    
    /**
     * Puts args[i] in place of {i}; a %s takes the next argument in turn.
     */
    static String format(String pattern, String[] args)
    {
        // "{1} of {0}" with {"a","b"} gives "b of a". A null pattern or null args return the
        // pattern unchanged.
        if (pattern == null || args == null)
        {
            return pattern;
        }
        StringBuffer sb = new StringBuffer(pattern.length() + 16);
        int next = 0;
        int len = pattern.length();
        for (int i = 0; i < len; i++)
        {
            char c = pattern.charAt(i);
            if (c == '{')
            {
                int close = pattern.indexOf('}', i);
                // close > i + 1 rejects "{}". The text between the braces must parse as an index
                // below args.length; otherwise the brace is copied and scanning continues, so
                // "{x}", or "{5}" with one argument, stays as written.
                if (close > i + 1)
                {
                    try
                    {
                        int n = Integer.parseInt(pattern.substring(i + 1, close));
                        if (n >= 0 && n < args.length)
                        {
                            sb.append(args[n] == null ? "" : args[n]);
                            i = close;
                            continue;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // not a placeholder
                    }
                }
            }
            else if (c == '%' && i + 1 < len && pattern.charAt(i + 1) == 's')
            {
                // Each %s takes the next argument, and past the end it becomes empty: "%s and %s"
                // with {"x"} gives "x and ".
                if (next < args.length)
                {
                    sb.append(args[next] == null ? "" : args[next]);
                }
                next++;
                // Skips the 's' so it is not copied after the argument.
                i++;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    // ================================================================ language pack
    
    /**
     * The loaded table; the stored pack is read on first use.
     */
    private static synchronized Hashtable getStrings()
    {
        // Record 0 holds the pack bytes and record 1 the language code, in the order
        // writeLanguageStore adds them.
        if (strings == null && !packChecked)
        {
            packChecked = true;
            Vector records = readRecords(LANG_STORE);
            if (records.size() > 0)
            {
                Hashtable table = parsePack((byte[]) records.elementAt(0));
                if (table != null)
                {
                    strings = table;
                    packData = (byte[]) records.elementAt(0);
                }
                if (records.size() > 1)
                {
                    languageCode = utf8((byte[]) records.elementAt(1));
                    // An empty stored code means none was chosen, so the settings are left alone.
                    if (languageCode != null && languageCode.length() > 0)
                    {
                        Settings.setLanguage(languageCode);
                    }
                }
            }
        }
        return strings;
    }
    
    public static boolean hasLanguagePack()
    {
        return getStrings() != null;
    }
    
    /**
     * Reads a pack: UTF-8 lines "id=text", a backslash-n in the text standing for a line break.
     * The texts replace the loaded ones only when the data holds at least one entry.
     */
    public static synchronized void readLanguage(byte[] data)
    {
        // A failed parse leaves the current table in place and clears lastReadOk, so
        // storeLanguageData will not store this data.
        Hashtable table = parsePack(data);
        lastReadOk = table != null;
        if (table != null)
        {
            strings = table;
            packData = data;
            packChecked = true;
        }
    }
    
    private static Hashtable parsePack(byte[] data)
    {
        if (data == null || data.length == 0)
        {
            return null;
        }
        String all = utf8(data);
        if (all == null)
        {
            return null;
        }
        // A "12=Hello\nWorld" line (backslash-n in the file) maps 12 to a two-line text. For a
        // repeated id, the later line wins.
        Hashtable table = new Hashtable(1024);
        int start = 0;
        int len = all.length();
        while (start < len)
        {
            int end = all.indexOf('\n', start);
            if (end < 0)
            {
                end = len;
            }
            String line = all.substring(start, end);
            start = end + 1;
            // Handles CRLF files by dropping the carriage return before the split at '='.
            if (line.endsWith("\r"))
            {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // Lines with no '=' or an empty id are skipped; an id that is not numeric is dropped
            // by the catch below.
            if (eq <= 0)
            {
                continue;
            }
            try
            {
                int key = Integer.parseInt(line.substring(0, eq).trim());
                table.put(Integer.valueOf(key), unescape(line.substring(eq + 1)));
            }
            catch (NumberFormatException e)
            {
                // not an entry line
            }
        }
        // An input with no valid line counts as no pack, so an empty download never replaces the
        // loaded texts.
        return table.size() > 0 ? table : null;
    }
    
    private static String unescape(String s)
    {
        if (s.indexOf('\\') < 0)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A backslash followed by any other character gives that character, so a doubled
            // backslash yields one. A lone backslash at the end is kept as is.
            if (c == '\\' && i + 1 < s.length())
            {
                char n = s.charAt(++i);
                if (n == 'n')
                {
                    sb.append('\n');
                }
                else if (n == 't')
                {
                    sb.append('\t');
                }
                else
                {
                    sb.append(n);
                }
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Whether the last pack read held texts.
     */
    public static boolean isLanguageLoaded()
    {
        return lastReadOk && strings != null;
    }
    
    /**
     * Stores the pack just read, with its language code, so the next start needs no download.
     * Data that did not read as a pack is not stored.
     */
    public static synchronized void storeLanguageData(byte[] data)
    {
        // Only the very array readLanguage last accepted is stored; an equal copy of the same
        // bytes is refused.
        if (data == null || data != packData || !lastReadOk)
        {
            return;
        }
        // The downloaded code becomes current only together with its pack.
        if (pendingCode != null)
        {
            languageCode = pendingCode;
            Settings.setLanguage(languageCode);
        }
        writeLanguageStore();
    }
    
    /**
     * Makes the downloaded language the current one (device locale and settings).
     */
    public static void applyLanguage()
    {
        if (pendingCode != null)
        {
            languageCode = pendingCode;
        }
        // A code found in the language list selects that entry; a code missing from the list still
        // reaches the settings.
        int index = indexOfLanguage(languageCode);
        if (index >= 0)
        {
            MediaPlayerHelper.setAccountIndex(index);
            MediaPlayerHelper.selectCurrentAccount();
        }
        else if (languageCode != null)
        {
            Settings.setLanguage(languageCode);
        }
    }
    
    /**
     * Stores the current language choice with the pack.
     */
    public static synchronized void saveLanguageChoice()
    {
        writeLanguageStore();
    }
    
    private static void writeLanguageStore()
    {
        // Nothing is written until some pack has been loaded.
        if (packData == null)
        {
            return;
        }
        Vector records = new Vector();
        records.addElement(packData);
        // A missing code is stored as "", which getStrings reads back as no choice.
        records.addElement(bytes(languageCode == null ? "" : languageCode));
        writeRecords(LANG_STORE, records);
    }
    
    /**
     * The roster's default group, whose name (text 328) is relabelled after a language switch.
     */
    public static NamedItem getSelectedLanguage()
    {
        return ByteCounter.getDefaultGroup();
    }
    
    /**
     * Index in the language list (MediaPlayerHelper.accounts) of the entry whose code or name is
     * key, or -1.
     */
    private static int indexOfLanguage(String key)
    {
        Vector langs = MediaPlayerHelper.accounts;
        if (langs == null || key == null)
        {
            return -1;
        }
        for (int i = 0; i < langs.size(); i++)
        {
            String[] entry = (String[]) langs.elementAt(i);
            // Compares with index 1 (the code) and index 3 (the name), so either form finds the
            // entry.
            if (key.equals(entry[1]) || key.equals(entry[3]))
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Asks the service for the language list in the background. The list reaches
     * screen.onLanguagesRetrieved as a Vector of String[] {code, code, name, name} (index 1 the
     * code, index 3 the name, as MediaPlayerHelper reads them). A failure shows the failure state
     * (17 without a pack, else 9).
     */
    public static void fetchLanguages(final StatusScreen screen)
    {
        // Set before the thread starts. Any later setListener call, such as another request or the
        // inbox, makes this result be dropped.
        listener = screen;
        new Thread(new Runnable()
        {
            public void run()
            {
                Vector langs = null;
                try
                {
                    langs = parseLanguages(httpGet("/languages"));
                }
                catch (Exception e)
                {
                    langs = null;
                }
                final Vector result = langs;
                deliver(screen, new Runnable()
                {
                    public void run()
                    {
                        if (result != null)
                        {
                            screen.onLanguagesRetrieved(result);
                        }
                        else
                        {
                            // Without a pack the failure state is 17, with one it is 9.
                            AppState.getInstance().showStatus(hasLanguagePack() ? (short) 9 : (short) 17);
                        }
                    }
                });
            }
        }).start();
    }
    
    private static Vector parseLanguages(byte[] data)
    {
        String all = utf8(data);
        if (all == null)
        {
            return null;
        }
        Vector langs = new Vector();
        int start = 0;
        while (start < all.length())
        {
            int end = all.indexOf('\n', start);
            if (end < 0)
            {
                end = all.length();
            }
            String line = all.substring(start, end).trim();
            start = end + 1;
            int bar = line.indexOf('|');
            // A line "de|Deutsch" gives {"de","de","Deutsch","Deutsch"}. Lines without '|', or
            // starting with it, are skipped, and a list with no valid line gives null.
            if (bar > 0)
            {
                String code = line.substring(0, bar).trim();
                String label = line.substring(bar + 1).trim();
                langs.addElement(new String[] { code, code, label, label });
            }
        }
        return langs.size() > 0 ? langs : null;
    }
    
    /**
     * Downloads a pack in the background; its bytes (null on failure) reach screen.onResponse.
     * @param language the code or the name of a language of the list; null or empty takes the
     *            selected entry of the list
     */
    public static void downloadLanguage(String language, final StatusScreen screen)
    {
        listener = screen;
        String code = language;
        // A name found in the list is turned into its code: "Deutsch" gives "de" and the path
        // "/language?code=de".
        int index = indexOfLanguage(language);
        if (index >= 0)
        {
            code = ((String[]) MediaPlayerHelper.accounts.elementAt(index))[1];
        }
        else if (code == null || code.length() == 0)
        {
            // With no language given, the entry selected in the list is used, and failing that the
            // current code.
            Vector langs = MediaPlayerHelper.accounts;
            int selected = MediaPlayerHelper.accountIndex;
            if (langs != null && selected >= 0 && selected < langs.size())
            {
                code = ((String[]) langs.elementAt(selected))[1];
            }
            else
            {
                code = languageCode;
            }
        }
        // Recorded before the request, so it also stands after a failed download.
        pendingCode = code;
        final String path = "/language?code=" + urlEncode(code == null ? "" : code);
        new Thread(new Runnable()
        {
            public void run()
            {
                byte[] data;
                try
                {
                    data = httpGet(path);
                }
                catch (Exception e)
                {
                    data = null;
                }
                final byte[] result = data;
                deliver(screen, new Runnable()
                {
                    public void run()
                    {
                        screen.onResponse(result);
                    }
                });
            }
        }).start();
    }
    
    /**
     * Sets the receiver of results: the screen of a running request (null drops its result), or
     * the inbox screen that is refreshed when a notification arrives.
     */
    public static void setListener(Object l)
    {
        listener = l;
    }
    
    /**
     * Runs r on the event thread if target is still the listener when it runs.
     */
    private static void deliver(final Object target, final Runnable r)
    {
        Runnable guarded = new Runnable()
        {
            public void run()
            {
                // The check runs on the event thread when the update is finally executed, not when
                // the request finished.
                if (listener == target)
                {
                    r.run();
                }
            }
        };
        // With no MIDlet instance the update runs at once on the calling thread.
        Display display = Nimbuzz.getInstance() == null ? null : Nimbuzz.getDisplay();
        if (display != null)
        {
            display.callSerially(guarded);
        }
        else
        {
            guarded.run();
        }
    }
    
    static byte[] httpGet(String path) throws IOException
    {
        String base = Nimbuzz.getSetting("service.url");
        if (base == null)
        {
            throw new IOException("service.url");
        }
        HttpConnection c = null;
        InputStream in = null;
        try
        {
            // The path is appended to the service.url setting, e.g. base + "/languages".
            c = (HttpConnection) Connector.open(base + path);
            c.setRequestMethod(HttpConnection.GET);
            int rc = c.getResponseCode();
            // Any status other than 200 becomes an IOException, which every caller turns into a
            // failed result.
            if (rc != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + rc);
            }
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            // Both the stream and the connection are closed on every path; errors while closing
            // are ignored.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
            if (c != null)
            {
                try
                {
                    c.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
    
    private static String urlEncode(String s)
    {
        StringBuffer sb = new StringBuffer();
        byte[] b = bytes(s);
        for (int i = 0; i < b.length; i++)
        {
            // Works on UTF-8 bytes. Letters, digits, '-', '_' and '.' pass through; every other
            // byte becomes %xx in lower-case hex, so a space gives "%20" and "é" gives "%c3%a9".
            int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
                    || c == '_' || c == '.')
            {
                sb.append((char) c);
            }
            else
            {
                sb.append('%');
                sb.append(Character.forDigit(c >> 4, 16));
                sb.append(Character.forDigit(c & 15, 16));
            }
        }
        return sb.toString();
    }
    
    static String utf8(byte[] data)
    {
        if (data == null)
        {
            return null;
        }
        try
        {
            return new String(data, "UTF-8");
        }
        catch (IOException e)
        {
            // null if the platform lacks UTF-8; callers treat that like missing data.
            return null;
        }
    }
    
    static byte[] bytes(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (IOException e)
        {
            // Falls back to the platform's default encoding.
            return s.getBytes();
        }
    }
    
    // ================================================================ record stores
    
    /**
     * The records of a store in record id order; empty when the store does not exist.
     */
    static synchronized Vector readRecords(String store)
    {
        Vector result = new Vector();
        RecordStore rs = null;
        try
        {
            // The existence check keeps openRecordStore from creating an empty store. The null
            // test covers a device with no stores at all.
            String[] names = RecordStore.listRecordStores();
            boolean exists = false;
            for (int i = 0; names != null && i < names.length; i++)
            {
                if (store.equals(names[i]))
                {
                    exists = true;
                }
            }
            if (!exists)
            {
                return result;
            }
            rs = RecordStore.openRecordStore(store, false);
            int[] ids = recordIds(rs);
            for (int i = 0; i < ids.length; i++)
            {
                result.addElement(rs.getRecord(ids[i]));
            }
        }
        catch (Exception e)
        {
            // unreadable: what was read so far
        }
        finally
        {
            close(rs);
        }
        return result;
    }
    
    private static int[] recordIds(RecordStore rs) throws RecordStoreException
    {
        RecordEnumeration en = rs.enumerateRecords(null, null, false);
        int[] ids = new int[en.numRecords()];
        int n = 0;
        while (en.hasNextElement() && n < ids.length)
        {
            ids[n++] = en.nextRecordId();
        }
        en.destroy();
        // ascending record id = order of writing
        for (int i = 1; i < n; i++)
        {
            int v = ids[i];
            int j = i - 1;
            while (j >= 0 && ids[j] > v)
            {
                ids[j + 1] = ids[j];
                j--;
            }
            ids[j + 1] = v;
        }
        return ids;
    }
    
    /**
     * Replaces the whole store by these records (byte[] each).
     */
    static synchronized void writeRecords(String store, Vector records)
    {
        // The old store is deleted before writing. If writing fails part-way, the store holds only
        // the records added before the failure.
        deleteStore(store);
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(store, true);
            for (int i = 0; i < records.size(); i++)
            {
                byte[] data = (byte[]) records.elementAt(i);
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // store full or unavailable: nothing kept
        }
        finally
        {
            close(rs);
        }
    }
    
    static synchronized void deleteStore(String store)
    {
        try
        {
            RecordStore.deleteRecordStore(store);
        }
        catch (RecordStoreException e)
        {
            // did not exist
        }
    }
    
    // ================================================================ account record
    
    /**
     * Makes the account the current one and stores it; the password is kept in the store (and
     * auto-login set) only when remember is set.
     */
    public static void storeAccount(AppController a)
    {
        if (a == null)
        {
            return;
        }
        // With remember off, the password is stored as "" and auto-login is off, but the typed
        // password stays in memory for this run.
        a.savedPassword = a.remember && a.password != null ? a.password : "";
        a.autoLogin = a.remember;
        account = a;
        writeAccount(a);
    }
    
    /**
     * The stored account as a new record, or null when none is stored. Its password is the one
     * given in this run for the same user, else the stored one.
     */
    public static AppController loadAccount()
    {
        Vector records = readRecords(ACCOUNT_STORE);
        if (records.size() == 0)
        {
            return null;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(0)));
            AppController a = new AppController();
            // Reads fields in the order writeAccount writes them; a short or damaged record ends
            // in the catch and gives null.
            a.username = in.readUTF();
            a.savedPassword = in.readUTF();
            a.password = a.savedPassword;
            a.resource = in.readUTF();
            // writeAccount stores a null resource as "", which is mapped back to null here.
            if (a.resource.length() == 0)
            {
                a.resource = null;
            }
            a.remember = in.readBoolean();
            a.autoLogin = in.readBoolean();
            a.accountType = in.readInt();
            // the password typed in this run is known even when it is not kept in the store
            if (account != null && a.username.equals(account.username) && account.password != null)
            {
                a.password = account.password;
            }
            return a;
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    public static AppController getStoredAccount()
    {
        return loadAccount();
    }
    
    /**
     * The account record as stored (for the auto-login flag and saved password).
     */
    public static AppController loadSettings()
    {
        return loadAccount();
    }
    
    /**
     * Writes the account record as it is (autoLogin and savedPassword included).
     */
    public static void saveSettings(AppController a)
    {
        if (a == null)
        {
            return;
        }
        // A different object for the current user pushes its auto-login flag and saved password
        // into the current account, so getInstance agrees with the store.
        if (account != null && a != account && a.username != null && a.username.equals(account.username))
        {
            account.autoLogin = a.autoLogin;
            account.savedPassword = a.savedPassword;
        }
        writeAccount(a);
    }
    
    private static void writeAccount(AppController a)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Null fields are written as empty text, because writeUTF takes no null.
            out.writeUTF(a.username == null ? "" : a.username);
            out.writeUTF(a.savedPassword == null ? "" : a.savedPassword);
            out.writeUTF(a.resource == null ? "" : a.resource);
            out.writeBoolean(a.remember);
            out.writeBoolean(a.autoLogin);
            out.writeInt(a.accountType);
            out.flush();
            Vector records = new Vector();
            records.addElement(bytes.toByteArray());
            writeRecords(ACCOUNT_STORE, records);
        }
        catch (IOException e)
        {
            // nothing stored
        }
    }
    
    /**
     * The account in use: the one last stored, else the stored record, else an empty one.
     */
    public static AppController getInstance()
    {
        if (account == null)
        {
            account = loadAccount();
            if (account == null)
            {
                // The empty placeholder is not stored; it only keeps callers from seeing null.
                account = new AppController("", "", null, false);
            }
        }
        return account;
    }
    
    /**
     * Before sign-out: settings are saved and the account no longer logs in by itself.
     */
    public static void prepareExit()
    {
        // The settings store is written first; the account record is rewritten only when
        // auto-login has to be turned off.
        saveSettings();
        AppController a = getInstance();
        if (a.autoLogin)
        {
            a.autoLogin = false;
            writeAccount(a);
        }
    }
    
    /**
     * Other accounts added through the account loader, or null when there are none.
     */
    public static AppController[] getAccounts()
    {
        Vector v = loadAccounts();
        if (v.size() == 0)
        {
            return null;
        }
        AppController[] result = new AppController[v.size()];
        // A new array on each call, filled from the cached accounts.
        v.copyInto(result);
        return result;
    }
    
    /**
     * Keeps another account (replacing one with the same name and resource).
     */
    public static void addAccount(AppController a)
    {
        Vector v = loadAccounts();
        for (int i = 0; i < v.size(); i++)
        {
            // isSameAs matches on name and resource. The first match is removed, and the new
            // record goes to the end of the list.
            if (((AppController) v.elementAt(i)).isSameAs(a))
            {
                v.removeElementAt(i);
                break;
            }
        }
        v.addElement(a);
        Vector records = new Vector();
        try
        {
            for (int i = 0; i < v.size(); i++)
            {
                AppController x = (AppController) v.elementAt(i);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Record layout: user name, password, resource, remember; loadAccounts reads the
                // four fields in this order.
                out.writeUTF(x.username == null ? "" : x.username);
                out.writeUTF(x.password == null ? "" : x.password);
                out.writeUTF(x.resource == null ? "" : x.resource);
                out.writeBoolean(x.remember);
                out.flush();
                records.addElement(bytes.toByteArray());
            }
        }
        catch (IOException e)
        {
            // On a serialisation error the store stays as it was, though the cache already holds
            // the change.
            return;
        }
        writeRecords(ACCOUNTS_STORE, records);
    }
    
    private static Vector loadAccounts()
    {
        if (accounts == null)
        {
            accounts = new Vector();
            Vector records = readRecords(ACCOUNTS_STORE);
            for (int i = 0; i < records.size(); i++)
            {
                try
                {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
                    // Java evaluates arguments left to right, so the three readUTF calls run in
                    // the stored field order.
                    accounts.addElement(new AppController(in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean()));
                }
                catch (IOException e)
                {
                    // skip a damaged record
                }
            }
        }
        return accounts;
    }
    
    // ================================================================ settings record
    
    /**
     * The settings in use (read from the store on first use).
     */
    public static synchronized AppState getSettings()
    {
        if (settings == null)
        {
            // Defaults used when no record exists or it ends early: connection type 1, empty
            // texts, every flag off.
            settings = new AppState(false, false, false, false, false);
            settings.connectionType = 1;
            settings.statusText = "";
            settings.countryName = "";
            Vector records = readRecords(SETTINGS_STORE);
            if (records.size() > 0)
            {
                try
                {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(0)));
                    String code = in.readUTF();
                    // An empty stored code stands for no code.
                    settings.accountCode = code.length() == 0 ? null : code;
                    settings.countryName = in.readUTF();
                    settings.statusText = in.readUTF();
                    settings.statusEnabled = in.readBoolean();
                    settings.connectionType = in.readInt();
                    settings.verified = in.readBoolean();
                    avatarEnabled = in.readBoolean();
                    settings.onlineServices = in.readBoolean();
                }
                catch (IOException e)
                {
                    // defaults for what could not be read
                }
            }
        }
        return settings;
    }
    
    public static AppState getStoredSettings()
    {
        return getSettings();
    }
    
    public static AppState getState()
    {
        return getSettings();
    }
    
    public static AppState getAppState()
    {
        return getSettings();
    }
    
    public static void saveSettings()
    {
        saveState(getSettings());
    }
    
    public static void saveState()
    {
        saveState(getSettings());
    }
    
    /**
     * Stores these settings and makes them the ones in use.
     */
    public static synchronized void saveState(AppState s)
    {
        if (s == null)
        {
            return;
        }
        // The settings in use are replaced even if writing to the store fails.
        settings = s;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(s.accountCode == null ? "" : s.accountCode);
            out.writeUTF(s.countryName == null ? "" : s.countryName);
            out.writeUTF(s.statusText == null ? "" : s.statusText);
            out.writeBoolean(s.statusEnabled);
            out.writeInt(s.connectionType);
            out.writeBoolean(s.verified);
            out.writeBoolean(avatarEnabled);
            out.writeBoolean(s.onlineServices);
            out.flush();
            Vector records = new Vector();
            records.addElement(bytes.toByteArray());
            writeRecords(SETTINGS_STORE, records);
        }
        catch (IOException e)
        {
            // nothing stored
        }
    }
    
    /**
     * Clears the account settings (country, status text) and stores that.
     */
    public static void resetAccountSettings()
    {
        AppState s = getSettings();
        // Connection type, verified, online services and the avatar flag are kept.
        s.accountCode = null;
        s.countryName = "";
        s.statusText = "";
        s.statusEnabled = false;
        saveState(s);
    }
    
    public static boolean isAvatarEnabled()
    {
        // Loads the settings record first, so the stored flag is returned rather than the initial
        // true.
        getSettings();
        return avatarEnabled;
    }

    /** Display pictures on or off (settings row); kept in the settings store. */
    public static void setAvatarEnabled(boolean enabled)
    {
        // Loading first means saveSettings writes a complete record, with the other stored values
        // intact.
        getSettings();
        avatarEnabled = enabled;
        saveSettings();
    }
    
    /**
     * Names of the community transports in the roster (a transport adds itself as a contact whose
     * jid is name.domain once registered, and ends the subscription when unregistered).
     */
    public static Vector getRegisteredCommunities()
    {
        communities.removeAllElements();
        RosterItem[] items = null;
        try
        {
            // Before a roster exists the call may throw; that gives an empty list.
            items = getRosterItems();
        }
        catch (RuntimeException e)
        {
            items = null;
        }
        for (int i = 0; items != null && i < items.length; i++)
        {
            String jid = items[i] == null ? null : items[i].jid;
            String suffix = "." + getServerDomain();
            // With server domain "example.com", the item "gtalk.example.com" gives "gtalk". User
            // jids (with '@') are skipped, and so are items whose subscription is none. Each name
            // is listed once.
            if (jid != null && jid.indexOf('@') < 0 && jid.endsWith(suffix) && items[i].kind != RosterItem.KIND_NONE)
            {
                String name = jid.substring(0, jid.length() - suffix.length());
                if (!communities.contains(name))
                {
                    communities.addElement(name);
                }
            }
        }
        return communities;
    }
    
    // ================================================================ titles of a profile
    
    /**
     * The title line of a profile: titles is a String, or a String[] indexed by mode.
     */
    public static String getTitle(int mode, Object titles)
    {
        if (titles == null)
        {
            // Without titles, the ones saved by setTitle for this mode are used.
            titles = lastTitles.get(Integer.valueOf(mode));
        }
        if (titles instanceof String[])
        {
            String[] t = (String[]) titles;
            // {"a","b"} with mode 1 gives "b"; mode 2 gives null.
            return mode >= 0 && mode < t.length ? t[mode] : null;
        }
        return titles == null ? null : titles.toString();
    }
    
    /**
     * Keeps the titles of the profile left in this mode.
     */
    public static void setTitle(int mode, Object titles)
    {
        if (titles == null)
        {
            lastTitles.remove(Integer.valueOf(mode));
        }
        else
        {
            lastTitles.put(Integer.valueOf(mode), titles);
        }
    }
    
    // ================================================================ status screen information
    
    /**
     * Lines of information the status screen shows while waiting (RosterEntry).
     */
    public static Vector getEntries()
    {
        return entries;
    }
    
    /**
     * Fetches the update information from the service and shows it in the status screen (state
     * 21) for a few seconds; then the result state it was asked from comes back, or the login
     * form when that state is not known.
     */
    public static void showInfo()
    {
        // A fresh token becomes the listener, so any later setListener drops both the result and
        // the timed return.
        final Object target = new Object();
        // The key path shows state 21 before this call: the result state is the one before it.
        final short from = StatusScreen.getCurrentState() == 21 ? StatusScreen.getPreviousState()
                : StatusScreen.getCurrentState();
        listener = target;
        new Thread(new Runnable()
        {
            public void run()
            {
                String info = null;
                try
                {
                    info = utf8(httpGet("/update"));
                }
                catch (Exception e)
                {
                    info = null;
                }
                final String result = info;
                deliver(target, new Runnable()
                {
                    public void run()
                    {
                        entries.removeAllElements();
                        if (result != null)
                        {
                            // "major=2\nminor=1\nbuild=7" gives "2.1.7"; the element form
                            // <major>2</major> and so on works the same way.
                            String major = field(result, "major");
                            String minor = field(result, "minor");
                            String build = field(result, "build");
                            if (major != null && minor != null && build != null)
                            {
                                versionString = major + "." + minor + "." + build;
                            }
                            else if (result.trim().length() > 0 && result.indexOf('<') < 0
                                    && result.indexOf('=') < 0)
                            {
                                // the answer is the newest version itself
                                versionString = result.trim();
                            }
                            String url = field(result, "descriptive_url");
                            if (url != null)
                            {
                                descriptiveUrl = url;
                            }
                            // Version and URL go on separate lines. When neither is known, the
                            // entry holds the empty text.
                            StringBuffer text = new StringBuffer();
                            if (versionString != null)
                            {
                                text.append(versionString);
                            }
                            if (descriptiveUrl != null)
                            {
                                text.append('\n').append(descriptiveUrl);
                            }
                            entries.addElement(new RosterEntry(text.toString()));
                        }
                        // State 21 is shown even when the request failed; its entry list is then
                        // empty.
                        AppState.getInstance().showStatusScreen((short) 21, false);
                        // Fires five seconds later on the timer's thread, then hops to the event
                        // thread through deliver.
                        new java.util.Timer().schedule(new java.util.TimerTask()
                        {
                            public void run()
                            {
                                deliver(target, new Runnable()
                                {
                                    public void run()
                                    {
                                        entries.removeAllElements();
                                        // If the user has already left state 21, nothing more
                                        // happens.
                                        if (StatusScreen.getCurrentState() != 21)
                                        {
                                            return;
                                        }
                                        if (from != 21)
                                        {
                                            AppState.getInstance().showStatusScreen(from, false);
                                        }
                                        else
                                        {
                                            AppState.getInstance().showScreen(3);
                                        }
                                    }
                                });
                            }
                        }, 5000);
                    }
                });
            }
        }).start();
    }
    
    /**
     * The value of name in "name=value" lines or in a &lt;name&gt;value&lt;/name&gt; element.
     */
    private static String field(String text, String name)
    {
        int i = text.indexOf("<" + name + ">");
        if (i >= 0)
        {
            // "<build>7</build>" gives "7". The start skips the opening tag, and end > start
            // rejects an empty element.
            int start = i + name.length() + 2;
            int end = text.indexOf("</" + name + ">", start);
            return end > start ? text.substring(start, end).trim() : null;
        }
        int pos = 0;
        while (pos < text.length())
        {
            int end = text.indexOf('\n', pos);
            if (end < 0)
            {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            // Only "name=" with no space before '=' matches: "build=7" gives "7", while "build =
            // 7" does not match.
            if (line.startsWith(name + "="))
            {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }
    
    // ================================================================ notifications
    
    /** Stores of the notification slots by type: messages, sent, requests, files, voicemails. */
    private static final int[]    SLOT_TYPES  = { 1, 2, 5, 6, 7 };
    /**
     * Matches SLOT_TYPES by position. Type 5's store name is used only by disableFeature.
     */
    private static final String[] SLOT_STORES = { "NInbx", "NSnt", "NSubscReq", "NIncomingFile", "NVcclps" };
    /** Type to Vector of entries (AppController), oldest first. */
    private static Hashtable      slots       = new Hashtable();
    /** Pending authorisation requests (type 5); not stored, the server repeats them at login. */
    private static Vector         requests    = new Vector();
    /**
     * Counts up within one run; keys are not kept across runs.
     */
    private static int            nextKey     = 1;
    
    private static String storeOf(int type)
    {
        for (int i = 0; i < SLOT_TYPES.length; i++)
        {
            if (SLOT_TYPES[i] == type)
            {
                return SLOT_STORES[i];
            }
        }
        // Types outside the five (8, for example) have no store.
        return null;
    }
    
    /**
     * The live entries of a slot, read from its store on first use.
     */
    private static synchronized Vector slot(int type)
    {
        if (type == 5)
        {
            // Requests live only in this vector and are never read from or written to a store.
            return requests;
        }
        Integer key = Integer.valueOf(type);
        Vector v = (Vector) slots.get(key);
        if (v == null)
        {
            v = new Vector();
            // A type without a store gets an in-memory vector that is never written.
            String store = storeOf(type);
            if (store != null)
            {
                Vector records = readRecords(store);
                for (int i = 0; i < records.size(); i++)
                {
                    AppController e = decodeEntry((byte[]) records.elementAt(i));
                    // Damaged records are skipped, so the slot keeps every other entry.
                    if (e != null)
                    {
                        v.addElement(e);
                    }
                }
            }
            slots.put(key, v);
        }
        return v;
    }
    
    private static void saveSlot(int type)
    {
        String store = storeOf(type);
        if (store == null || type == 5)
        {
            return;
        }
        Vector v = slot(type);
        Vector records = new Vector();
        // The whole store is rewritten on each change, in the slot's order.
        for (int i = 0; i < v.size(); i++)
        {
            byte[] data = encodeEntry((AppController) v.elementAt(i));
            if (data != null)
            {
                records.addElement(data);
            }
        }
        writeRecords(store, records);
    }
    
    private static byte[] encodeEntry(AppController e)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Entry layout: type, jid, sender name, label, text, content, read flag, timestamp;
            // decodeEntry reads the fields back in this order.
            out.writeInt(e.type);
            out.writeUTF(e.jid == null ? "" : e.jid);
            out.writeUTF(e.senderName == null ? "" : e.senderName);
            out.writeUTF(e.label == null ? "" : e.label);
            out.writeUTF(e.text == null ? "" : e.text);
            out.writeUTF(e.content == null ? "" : e.content);
            out.writeBoolean(e.read);
            out.writeLong(e.timestamp);
            out.flush();
            return bytes.toByteArray();
        }
        catch (IOException ex)
        {
            return null;
        }
    }
    
    private static AppController decodeEntry(byte[] data)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int type = in.readInt();
            // The first string is the jid and the second the sender name, as encodeEntry wrote
            // them. newEntry gives the entry a new id, and the fields it fills are overwritten
            // just below.
            AppController e = newEntry(type, in.readUTF(), in.readUTF(), null);
            e.label = in.readUTF();
            e.text = in.readUTF();
            e.content = in.readUTF();
            e.read = in.readBoolean();
            e.timestamp = in.readLong();
            return e;
        }
        catch (IOException ex)
        {
            return null;
        }
    }
    
    private static synchronized AppController newEntry(int type, String jid, String senderName, String text)
    {
        AppController e = new AppController();
        e.type = type;
        e.itemType = type;
        // id, accountId, group and code all carry the same number, so findEntry can match by the
        // Integer or by its value.
        e.id = nextKey++;
        e.accountId = Integer.valueOf(e.id);
        e.group = e.accountId;
        e.code = e.id;
        e.jid = jid;
        e.sender = jid;
        // With no sender name, the entry is named by its jid.
        e.name = senderName != null && senderName.length() > 0 ? senderName : jid;
        e.senderName = senderName == null ? "" : senderName;
        e.text = text == null ? "" : text;
        e.content = e.text;
        // A request is labelled with the asker's jid; other kinds are labelled with their text.
        e.label = type == 5 ? jid : e.text;
        e.pendingText = e.text;
        e.timestamp = System.currentTimeMillis();
        return e;
    }
    
    /**
     * Files a notification: 1 message received, 2 message sent, 5 authorisation request, 6 file
     * offer, 7 voicemail. Requests are kept once per jid. The inbox screen, if it is the
     * listener, is rebuilt.
     */
    public static AppController addNotification(int type, String jid, String senderName, String text)
    {
        AppController e;
        // Locks the class itself, the same monitor that the static synchronized methods take.
        synchronized (AppController.class)
        {
            Vector v = slot(type);
            if (type == 5)
            {
                for (int i = 0; i < v.size(); i++)
                {
                    AppController old = (AppController) v.elementAt(i);
                    // A request already on file is returned as it is, with no sound and no
                    // refresh.
                    if (old.jid != null && old.jid.equals(jid))
                    {
                        return old;
                    }
                }
            }
            e = newEntry(type, jid, senderName, text);
            if (type == 2)
            {
                // Sent entries are read from the start, so they never count as pending.
                e.read = true;
            }
            v.addElement(e);
            saveSlot(type);
            updatePending();
        }
        // What arrives is heard: a message its own sound, requests, files and voicemails the notice.
        if (type != 2)
        {
            // Played after the lock is released, so the sound does not hold up other notification
            // calls.
            AppState.getInstance().sound.playSound(type == 1 ? "message" : "notification", 100);
        }
        // Read once into a local: the check and the cast below then use the same object, and
        // deliver checks again on the event thread.
        final Object l = listener;
        if (l instanceof ContactListScreen)
        {
            deliver(l, new Runnable()
            {
                public void run()
                {
                    ((ContactListScreen) l).reinitialize();
                    AppState.getInstance().refreshDisplay();
                }
            });
        }
        return e;
    }
    
    /**
     * The entries of a kind (8: every kind but the sent ones), oldest first.
     */
    public static Vector queryContacts(int type, boolean unreadOnly)
    {
        if (type == 8)
        {
            Vector all = new Vector();
            // Kinds are appended one after another (messages, requests, files, voicemails), each
            // oldest first; they are not merged by time.
            int[] kinds = { 1, 5, 6, 7 };
            for (int k = 0; k < kinds.length; k++)
            {
                Vector v = getMessages(kinds[k], unreadOnly);
                for (int i = 0; i < v.size(); i++)
                {
                    all.addElement(v.elementAt(i));
                }
            }
            return all;
        }
        return getMessages(type, unreadOnly);
    }
    
    /**
     * List rows for entries: a new vector, newest first, or null when there are none.
     */
    public static Vector toItems(Vector v)
    {
        if (v == null || v.size() == 0)
        {
            return null;
        }
        Vector items = new Vector(v.size());
        // Walks backwards, so the newest entry becomes the first row.
        for (int i = v.size() - 1; i >= 0; i--)
        {
            items.addElement(v.elementAt(i));
        }
        return items;
    }
    
    /**
     * The live vector of pending authorisation requests.
     */
    public static Vector getStoredVector()
    {
        // Changes made through this vector affect the pending counts directly, without a save.
        return requests;
    }
    
    /**
     * A copy of the list rows, or null when there are none.
     */
    public static Vector copyList(Vector v)
    {
        if (v == null || v.size() == 0)
        {
            return null;
        }
        Vector copy = new Vector(v.size());
        for (int i = 0; i < v.size(); i++)
        {
            copy.addElement(v.elementAt(i));
        }
        return copy;
    }
    
    private static AppController findEntry(int type, Object key)
    {
        Vector v = slot(type);
        for (int i = 0; i < v.size(); i++)
        {
            AppController e = (AppController) v.elementAt(i);
            // A null key matches nothing; otherwise accountId or the id value may match.
            if (key != null && (key.equals(e.accountId) || key.equals(Integer.valueOf(e.id))))
            {
                return e;
            }
        }
        return null;
    }
    
    public static synchronized void removeEntry(int type, Object key)
    {
        AppController e = findEntry(type, key);
        if (e != null)
        {
            slot(type).removeElement(e);
            saveSlot(type);
            updatePending();
        }
    }
    
    public static synchronized void clearSlot(int type)
    {
        slot(type).removeAllElements();
        String store = storeOf(type);
        // The store is deleted rather than written empty; requests have no store.
        if (store != null && type != 5)
        {
            deleteStore(store);
        }
        updatePending();
    }
    
    /**
     * Drops the stored data named by feature (the notification stores of the previous user and
     * the other per-user stores).
     */
    public static synchronized void disableFeature(String feature)
    {
        for (int i = 0; i < SLOT_STORES.length; i++)
        {
            // A slot's own store name also drops its cache, so the next slot call reads the
            // now-missing store as empty.
            if (SLOT_STORES[i].equals(feature))
            {
                if (SLOT_TYPES[i] == 5)
                {
                    requests.removeAllElements();
                }
                else
                {
                    slots.remove(Integer.valueOf(SLOT_TYPES[i]));
                }
            }
        }
        deleteStore(feature);
    }
    
    public static synchronized int getUnreadCount(int type)
    {
        Vector v = slot(type);
        int n = 0;
        for (int i = 0; i < v.size(); i++)
        {
            if (!((AppController) v.elementAt(i)).read)
            {
                n++;
            }
        }
        return n;
    }
    
    /**
     * The main screen's pending counts (0 messages, 3 requests, 4 chats, 5 files, 6 voicemails)
     * follow the unread entries and the unread one-to-one chats; the notice shown is the first
     * kind still pending.
     */
    static void updatePending()
    {
        // Maps kind to count index: 1 to 0, 5 to 3, 6 to 5, 7 to 6; index 4 is counted from the
        // open chats below.
        int[] kinds = { 1, 5, 6, 7 };
        int[] index = { 0, 3, 5, 6 };
        for (int i = 0; i < kinds.length; i++)
        {
            AppState.pendingCounts[index[i]] = getUnreadCount(kinds[i]);
        }
        ChatSession chats = AppState.getInstance().getChatSession();
        Vector open = (chats == null) ? new Vector() : chats.getItems();
        // Counts open chats whose RosterItem has unread messages; entries that are not roster
        // items are ignored.
        AppState.pendingCounts[4] = 0;
        for (int i = 0; i < open.size(); i++)
        {
            if (open.elementAt(i) instanceof RosterItem && ((RosterItem) open.elementAt(i)).hasStatus())
            {
                AppState.pendingCounts[4]++;
            }
        }
        // The notice is reset to none before resetTicker runs.
        AppState.notificationType = -1;
        AppState.getInstance().resetTicker();
    }
    
    /**
     * The entries of a kind, oldest first (a new vector).
     */
    public static synchronized Vector getMessages(int type, boolean unreadOnly)
    {
        Vector v = slot(type);
        // A new vector, so callers may change it freely; the entries themselves are the live ones.
        Vector result = new Vector(v.size());
        for (int i = 0; i < v.size(); i++)
        {
            AppController e = (AppController) v.elementAt(i);
            if (!unreadOnly || !e.read)
            {
                result.addElement(e);
            }
        }
        return result;
    }
    
    public static synchronized void markRead(int type, Object key, boolean read)
    {
        // The inbox list sets the flag on the same entry before it calls this, so it is stored
        // whether or not it changes here.
        AppController e = findEntry(type, key);
        if (e != null)
        {
            e.read = read;
            saveSlot(type);
            updatePending();
        }
    }
    
    public static String getMessageText(int type, Object key)
    {
        AppController e = findEntry(type, key);
        return e == null ? null : e.text;
    }
    
    /**
     * Answers an authorisation request of jid: command 8 refuses it (unsubscribed), 6 withdraws
     * the own request (unsubscribe).
     */
    public void sendCommand(int command, String jid, String value, int options)
    {
        String kind;
        switch (command)
        {
            case 8:
                // Refused as the request dialog refuses it, so it no longer counts as pending.
                ByteCounter.getInstance().answerSubscription(jid, false);
                return;
            case 6:
                kind = "unsubscribe";
                break;
            default:
                return;
        }
        XmppConnection c = ByteCounter.getConnection();
        // Without a session or a jid nothing is sent.
        if (c == null || jid == null)
        {
            return;
        }
        try
        {
            // Sends <presence to="jid" type="unsubscribe"/> to withdraw the user's own request.
            XmlElement presence = new XmlElement("presence");
            presence.setAttribute("to", jid);
            presence.setAttribute("type", kind);
            c.sendElement(presence);
        }
        catch (IOException e)
        {
            // the session is gone; the server repeats the request at the next login
        }
    }
    
    // ================================================================ record methods
    
    AppController copy()
    {
        // Only the fields listed here are set on the copy; the base class's fields, the layout
        // fields other than status and statusMessage, and the avatar are not.
        AppController c = new AppController();
        c.username = username;
        c.password = password;
        c.resource = resource;
        c.remember = remember;
        c.autoLogin = autoLogin;
        c.savedPassword = savedPassword;
        c.accountType = accountType;
        c.itemType = itemType;
        c.id = id;
        c.name = name;
        c.group = group;
        c.content = content;
        c.timestamp = timestamp;
        c.sentTime = sentTime;
        c.code = code;
        c.nickname = nickname;
        c.firstName = firstName;
        c.lastName = lastName;
        c.titles = titles;
        c.status = status;
        c.statusMessage = statusMessage;
        return c;
    }
    
    public String getName()
    {
        // Entry name first, then account user name, then jid, then "".
        if (name != null)
        {
            return name;
        }
        if (username != null)
        {
            return username;
        }
        return jid == null ? "" : jid;
    }
    
    /**
     * Same account (name and resource) or, for other records, same name.
     */
    public boolean isSameAs(AppController other)
    {
        if (other == null)
        {
            return false;
        }
        // Accounts compare name and resource: "bob" with resource "gtalk" and "bob" with "msn"
        // differ, while two null resources are equal.
        if (username != null || other.username != null)
        {
            return getName().equals(other.getName())
                    && (resource == null ? other.resource == null : resource.equals(other.resource));
        }
        return getName().equals(other.getName());
    }
    
    public Image getAvatar()
    {
        return avatar;
    }
    
    public String getStatusLabel()
    {
        return statusMessage == null ? "" : statusMessage;
    }
    
    /**
     * The own status text sent with the presence.
     */
    public String getPresenceStatus()
    {
        String s = getSettings().statusText;
        return s == null ? "" : s;
    }
    
    /**
     * The capability tokens sent with the presence.
     */
    public String getPresenceCapabilities()
    {
        return AppState.userAgent == null ? "" : AppState.userAgent.toString();
    }
    
    // ================================================================ stream session and parser
    
    private void ensureOpen() throws IOException
    {
        if (socket == null)
        {
            String host = Nimbuzz.getSetting("xmpp.host");
            String port = Nimbuzz.getSetting("xmpp.port");
            socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
        }
    }
    
    public OutputStream openOutput() throws IOException
    {
        ensureOpen();
        if (socketOut == null)
        {
            socketOut = socket.openOutputStream();
        }
        return socketOut;
    }
    
    public InputStream openInput() throws IOException
    {
        ensureOpen();
        if (socketIn == null)
        {
            socketIn = socket.openInputStream();
        }
        return socketIn;
    }
    
    public void closeSession()
    {
        // The fields are cleared before closing, so the next open call makes a fresh socket;
        // errors while closing are ignored.
        StreamConnection s = socket;
        socket = null;
        socketIn = null;
        socketOut = null;
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (IOException e)
            {
            }
        }
    }
    
    public void stopParsing()
    {
        // Takes effect at the loop's next check; a read that is blocked waits until data arrives
        // or the socket closes.
        parsing = false;
    }
    
    /**
     * Reads XML until the input ends or stopParsing is called, calling back the connection's
     * startElement (attributes by name), endElement and appendText (entities decoded). The XML
     * declaration, processing instructions, comments and DOCTYPE are skipped.
     */
    public void parse(InputStreamReader in) throws IOException
    {
        // Kept for next and readMarkup, which read from the same stream.
        reader = in;
        parsing = true;
        StringBuffer text = new StringBuffer();
        try
        {
            while (parsing)
            {
                int c = in.read();
                if (c == -1)
                {
                    break;
                }
                if (c == '<')
                {
                    // Pending text is handed over before each element event, so events arrive in
                    // document order.
                    flushText(text);
                    readMarkup();
                }
                else
                {
                    text.append((char) c);
                }
            }
        }
        catch (EOFException e)
        {
            // the stream ended inside markup
        }
        // After stopParsing, trailing text is not delivered.
        if (parsing)
        {
            flushText(text);
        }
        parsing = false;
    }
    
    private int next() throws IOException
    {
        int c = reader.read();
        if (c == -1)
        {
            // Turns the end of input inside markup into an exception, which unwinds the nested
            // readers back to parse; the partial element is dropped.
            throw new EOFException();
        }
        return c;
    }
    
    private void flushText(StringBuffer text)
    {
        if (text.length() > 0)
        {
            String s = decode(text.toString());
            // The buffer is cleared even when nothing is delivered.
            text.setLength(0);
            if (parsing && connection != null)
            {
                connection.appendText(s);
            }
        }
    }
    
    private void readMarkup() throws IOException
    {
        int c = next();
        if (c == '?')
        {
            // Covers the XML declaration and processing instructions.
            skipUntil("?>");
        }
        else if (c == '!')
        {
            c = next();
            if (c == '-')
            {
                // The first '-' is already read; this consumes the second one before skipping to
                // "-->".
                next();
                skipUntil("-->");
            }
            else if (c == '[')
            {
                // [CDATA[ ... ]]>
                for (int i = 0; i < 6; i++)
                {
                    next();
                }
                // CDATA content is passed raw, without entity decoding, as its own appendText
                // call.
                String data = readUntil("]]>");
                if (parsing && connection != null && data.length() > 0)
                {
                    connection.appendText(data);
                }
            }
            else
            {
                // Other declarations are skipped up to the first '>'.
                skipUntil(">");
            }
        }
        else if (c == '/')
        {
            // The end tag's name is trimmed and passed on as is; it is not checked against the
            // open element.
            String tag = readUntil(">").trim();
            if (parsing && connection != null)
            {
                connection.endElement(tag);
            }
        }
        else
        {
            StringBuffer tag = new StringBuffer();
            // A tag name ends at whitespace, '>' or '/'. "<message to='a'/>" gives "message" with
            // to="a" and is marked empty.
            while (c != '>' && c != '/' && c > ' ')
            {
                tag.append((char) c);
                c = next();
            }
            Hashtable attributes = new Hashtable();
            boolean empty = false;
            while (true)
            {
                // Any character up to and including a space counts as whitespace.
                while (c <= ' ')
                {
                    c = next();
                }
                if (c == '>')
                {
                    break;
                }
                if (c == '/')
                {
                    empty = true;
                    c = next();
                    continue;
                }
                StringBuffer attr = new StringBuffer();
                while (c != '=' && c > ' ' && c != '>' && c != '/')
                {
                    attr.append((char) c);
                    c = next();
                }
                while (c <= ' ')
                {
                    c = next();
                }
                // A name with no '=' is ignored, and scanning resumes from the current character.
                if (c != '=')
                {
                    // an attribute without a value
                    continue;
                }
                c = next();
                while (c <= ' ')
                {
                    c = next();
                }
                int quote = c;
                StringBuffer value = new StringBuffer();
                // Quoted values may contain spaces and '>'; unquoted ones end at whitespace or
                // '>'.
                if (quote == '\'' || quote == '"')
                {
                    c = next();
                    while (c != quote)
                    {
                        value.append((char) c);
                        c = next();
                    }
                    c = next();
                }
                else
                {
                    while (c > ' ' && c != '>')
                    {
                        value.append((char) c);
                        c = next();
                    }
                }
                // Values are entity-decoded; a repeated attribute name keeps the last value.
                attributes.put(attr.toString(), decode(value.toString()));
            }
            String name = tag.toString();
            if (parsing && connection != null)
            {
                connection.startElement(name, attributes);
                // A self-closing element produces startElement immediately followed by endElement.
                if (empty)
                {
                    connection.endElement(name);
                }
            }
        }
    }
    
    private void skipUntil(String end) throws IOException
    {
        readUntil(end);
    }
    
    private String readUntil(String end) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int n = end.length();
        while (true)
        {
            sb.append((char) next());
            int len = sb.length();
            // Tests the last character before the costlier endsWith call. The terminator is cut
            // off, so reading "xml version='1.0'?>" up to "?>" returns "xml version='1.0'".
            if (len >= n && sb.charAt(len - 1) == end.charAt(n - 1)
                    && sb.toString().endsWith(end))
            {
                sb.setLength(len - n);
                return sb.toString();
            }
        }
    }
    
    /**
     * Replaces the XML entities and character references.
     */
    static String decode(String s)
    {
        int amp = s.indexOf('&');
        if (amp < 0)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // Entities longer than ten characters, or an '&' with no ';' after it, are copied
            // literally.
            if (semi > i && semi - i <= 10)
            {
                String ent = s.substring(i + 1, semi);
                String rep = null;
                if (ent.equals("amp"))
                {
                    rep = "&";
                }
                else if (ent.equals("lt"))
                {
                    rep = "<";
                }
                else if (ent.equals("gt"))
                {
                    rep = ">";
                }
                else if (ent.equals("quot"))
                {
                    rep = "\"";
                }
                else if (ent.equals("apos"))
                {
                    rep = "'";
                }
                else if (ent.startsWith("#"))
                {
                    try
                    {
                        // "a &lt; b &#65;" gives "a < b A", and "&#x41;" also gives "A". An
                        // unknown name such as "&nbsp;" stays as written.
                        int cp = ent.startsWith("#x") || ent.startsWith("#X")
                                ? Integer.parseInt(ent.substring(2), 16)
                                : Integer.parseInt(ent.substring(1));
                        rep = String.valueOf((char) cp);
                    }
                    catch (NumberFormatException e)
                    {
                        rep = null;
                    }
                }
                if (rep != null)
                {
                    sb.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
    
    // ================================================================ session and roster (ByteCounter)
    
    public static ByteCounter getConnection()
    {
        // The methods below only forward to ByteCounter or AppState and keep no state of their
        // own.
        return ByteCounter.getInstance();
    }
    
    public static ByteCounter getSession()
    {
        return ByteCounter.getInstance();
    }
    
    public static ByteCounter getRosterManager()
    {
        return ByteCounter.getInstance();
    }
    
    public static ConnectionTester getListener() { return ByteCounter.getListener(); }
    public static RosterItem getContact(String jid) { return ByteCounter.getContact(jid); }
    public static ContactGroup getDefaultGroup() { return ByteCounter.getDefaultGroup(); }
    public static RosterItem findRosterItem(String jid) { return ByteCounter.findRosterItem(jid); }
    public static Vector getContacts() { return ByteCounter.getContacts(); }
    public static Vector getContacts(boolean b) { return ByteCounter.getContacts(b); }
    public static RosterItem[] getRosterItems() { return ByteCounter.getRosterItems(); }
    public static Vector listRosterItems(boolean b) { return ByteCounter.listRosterItems(b); }
    public static Vector loadGroupNames(boolean b) { return AppState.getEmoticonCodes(); }
    public static void addRosterItem(RosterItem item) { ByteCounter.addRosterItem(item); }
    public static void removeRosterItem(RosterItem item) { ByteCounter.removeRosterItem(item); }
    public static void removeContact(Object contact) { ByteCounter.removeContact(contact); }
    public static String getOwnJid() { return ByteCounter.getOwnJid(); }
    public static String getDomain() { return ByteCounter.getDomain(); }
    public static String getServerDomain() { return ByteCounter.getServerDomain(); }
    public static String getTrustedDomain() { return ByteCounter.getTrustedDomain(); }
    public static String getTrustedPrefix() { return ByteCounter.getTrustedPrefix(); }
    public static void setStatus(int status) { ByteCounter.setStatus(status); }
    public static ByteCounter getPresence() { return ByteCounter.getPresence(); }
    public static Vector getPendingContacts() { return ByteCounter.getPendingContacts(); }
    public static ByteCounter getContactStore() { return ByteCounter.getContactStore(); }
    public static void refreshContacts() { ByteCounter.refreshContacts(); }
    public static void refreshRoster() { ByteCounter.refreshRoster(); }
    public static void setCurrentContact(ContactEntry entry) { ByteCounter.setCurrentContact(entry); }
    public static ContactGroup getSelectedGroup() { return ByteCounter.getSelectedGroup(); }
    public static boolean isFilterOn() { return ByteCounter.isFilterOn(); }
    public static void toggleFilter() { ByteCounter.toggleFilter(); }
    public static boolean isViewOptionSet() { return ByteCounter.isViewOptionSet(); }
    public static void setViewOption(boolean b) { ByteCounter.setViewOption(b); }
    public static void prepare() { ByteCounter.prepare(); }
    public static void cancelLogin() { ByteCounter.cancelLogin(); }
    public static void clearSession(Object o) { ByteCounter.clearSession(o); }
    public static String[] getProtocolEntry(int i) { return AppState.getEmoticonEntry(i); }
    public static AppController getCurrentAccount() { return ByteCounter.getCurrentAccount(); }
    public static void register(CommandListener l) { ByteCounter.register(l); }
    public static Vector getHistory() { return ByteCounter.getHistory(); }
    public static void clearChats() { ByteCounter.clearChats(); }
    public static int getTransferCount() { return getUnreadCount(5); }
    public static String getMediaName(Object type) { return ByteCounter.getMediaName(type); }
    public static boolean isKnown(String name) { return ByteCounter.isKnown(name); }
    public static void openByName(String name) { ByteCounter.openByName(name); }
    public static void openWith(String name, Object info) { ByteCounter.openWith(name, info); }
    public static AppController createViewItem(AppController m) { return ByteCounter.createViewItem(m); }
    public static Object getDefaultOptions() { return ByteCounter.getDefaultOptions(); }
    public static String getTitle() { return ByteCounter.getTitle(); }
    public static void connect(int w, int h, ConnectionScreen s) { ByteCounter.connect(w, h, s); }
    public static void register(String name, String password, String captcha, ConnectionScreen s) { ByteCounter.register(name, password, captcha, s); }
    public static void connectTo(String number, Object target) { ByteCounter.connectTo(number, target); }
    public static void cancelRequest() { ByteCounter.cancelRequest(); }
}

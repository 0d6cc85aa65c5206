/*
 * Walks the settings screens of one signed-in user with key presses. It checks the screen state
 * numbers, popup ids and texts, the stored settings and, where a request leaves the phone, the
 * answer another XMPP user sees. Helpers read private fields by reflection: the settings screen's
 * state, items and selectedItem, and the active popup and its id. Most tests begin with home() or
 * openAccount(), which press the right soft key until the main screen is back, so no test depends
 * on the screen another one ended on.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Peer;

/**
 * J16 to J20: the settings screens of a logged-in user, driven with keys; the service stand-in
 * answers the service IQs (account, countries, update, community transports), prosody the vCard.
 */
public class SettingsTest
{
    /**
     * Created once in start() and signed in on the phone for every test; nickname() reads this
     * user's vCard by it.
     */
    static String user;

    /** One phone per JVM: every test starts from the main screen of this logged-in user. */
    @BeforeClass
    public static void start() throws Exception
    {
        user = Peer.newName("st");
        Peer.register(user, "secret");
        Phone.pickLanguage();
        Phone.signIn(user);
    }

    /** Back to the main screen with the right soft key, as a user leaves the settings. */
    static void home() throws Exception
    {
        // At most eight presses; if the main screen never returns, the assert reports the screen
        // that was reached.
        for (int i = 0; i < 8 && !(Phone.screen() instanceof MainScreen); i++)
        {
            Phone.key(Phone.SOFT_RIGHT);
        }
        assertTrue("main screen: " + Phone.screen(), Phone.screen() instanceof MainScreen);
    }

    static int popupId() throws Exception
    {
        // -1 means no popup is open, so waitPopup can compare ids as plain ints.
        return AppState.getInstance().getActivePopup() == null ? -1 : (Integer) Phone.field(AppState.getInstance(), "popupId");
    }

    static String popupText() throws Exception
    {
        MenuWidget p = AppState.getInstance().getActivePopup();
        // The title and the lines are joined with a bar, so callers can search one string for a
        // phrase from either part.
        return p == null ? null : String.valueOf(p.text) + "|" + (p.lines == null ? "" : String.join(" ", p.lines));
    }

    static void waitPopup(int id) throws Exception
    {
        Phone.waitFor("popup " + id, 10000, () -> {
            // popupId throws a checked exception, which this lambda cannot, so it is wrapped in a
            // RuntimeException.
            try { return popupId() == id; } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    static void openSettings() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        // Entry 3 of the soft menu opens the settings list, which is state 27.
        Phone.choose((MenuWidget) Phone.field(Phone.screen(), "softMenu"), 3);
        Phone.waitFor("settings", 5000, () -> Phone.screen() instanceof SettingsScreen s && s.getState() == 27);
    }

    static int state()
    {
        return Phone.screen() instanceof SettingsScreen s ? s.getState() : -1;
    }

    static void select(int row) throws Exception
    {
        // Up to sixty DOWN presses. If the row is never reached, select returns without failing
        // and the later checks fail instead.
        for (int i = 0; i < 60 && (Integer) Phone.field(Phone.screen(), "selectedItem") != row; i++)
        {
            Phone.key(Phone.DOWN);
        }
    }

    static String label(int row) throws Exception
    {
        return (String) Phone.field(((Object[]) Phone.field(Phone.screen(), "items"))[row], "label");
    }

    /** J16: a community is registered with a user name and password, joins the roster, and is unregistered after a confirm. */
    @Test
    public void communityRegisterAndUnregister() throws Exception
    {
        home();
        openSettings();
        // FIRE on the list's first row opens the community list, state 19.
        Phone.key(Phone.FIRE);
        Phone.waitFor("community list", 5000, () -> state() == 19);
        Vector services = (Vector) Phone.field(Phone.screen(), "listItems");
        // The row is found by the service key in listItems, and label() reads the text shown for
        // that same row.
        int row = services.indexOf("live");
        assertEquals("Windows Live Messenger", label(row));
        select(row);
        Phone.key(Phone.FIRE);
        Phone.waitFor("login form of the community", 5000, () -> state() == 9);
        Phone.type("bob");
        // Without a password nothing is sent: the form names the missing field and focuses it.
        Phone.key(Phone.SOFT_LEFT);
        // Popup 3 carries both the missing-field message and the registration notice; only the
        // text tells them apart.
        waitPopup(3);
        assertTrue(popupText(), popupText().contains("Please enter Password."));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(9, state());
        Phone.type("pw");
        Phone.key(Phone.SOFT_LEFT);
        waitPopup(3);
        assertTrue(popupText(), popupText().contains("Registering with Windows Live Messenger"));
        // The transport's roster item is in place as soon as the registration notice shows; it is
        // found by its domain.
        assertNotNull(ByteCounter.findRosterItem("live.localhost"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("community list", 5000, () -> state() == 19);
        assertEquals("Windows Live Messenger (registered)", label(row));

        // Unregister: the question can be declined, then accepted.
        select(row);
        Phone.key(Phone.FIRE);
        waitPopup(47);
        assertTrue(popupText(), popupText().contains("bob"));
        // The right soft key declines, so the row keeps its registered mark.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("community list", 5000, () -> state() == 19 && AppState.getInstance().getActivePopup() == null);
        assertEquals("Windows Live Messenger (registered)", label(row));
        select(row);
        Phone.key(Phone.FIRE);
        waitPopup(47);
        Phone.key(Phone.SOFT_LEFT);
        waitPopup(3);
        assertTrue(popupText(), popupText().contains("no longer registered"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("community list", 5000, () -> state() == 19 && AppState.getInstance().getActivePopup() == null);
        // The mark is dropped some time after the popup closes, so it gets its own wait.
        Phone.waitFor("the mark to go", 5000, () -> {
            try { return label(row).equals("Windows Live Messenger"); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /** Selects the row of the settings list (state 27) with this label and chooses it. */
    static void row(String text) throws Exception
    {
        Object[] items = (Object[]) Phone.field(Phone.screen(), "items");
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] != null && text.equals(label(i)))
            {
                select(i);
                Phone.key(Phone.FIRE);
                return;
            }
        }
        fail("no row " + text);
    }

    static void openAccount(int entry) throws Exception
    {
        home();
        openSettings();
        row("Account");
        Phone.choose(Phone.dialog(Phone.screen()), entry);
    }

    static String text(int item) throws Exception
    {
        return ((TextField) ((Object[]) Phone.field(Phone.screen(), "items"))[item]).getText();
    }

    /** J17: phone number and country are chosen, saved at the service, and read back from it. */
    @Test
    public void accountCountryAndPhone() throws Exception
    {
        openAccount(5);
        Phone.waitFor("account form", 5000, () -> state() == 24);
        Phone.key(Phone.FIRE);   // the country field puts the form in choice mode
        select(4);               // the default account, with a country
        Phone.key(Phone.FIRE);
        Phone.waitFor("country list", 5000, () -> state() == 5);
        // countryNames is read from the class itself, while the choice list is read from the open
        // screen.
        Vector names = (Vector) Phone.field(SettingsScreen.class, "countryNames");
        SelectionList list = (SelectionList) Phone.field(Phone.screen(), "countryChoiceList");
        // Up to 300 DOWN presses to bring the selection to Germany's index in the name list.
        for (int i = 0; i < 300 && list.getSelectedIndex() != names.indexOf("Germany"); i++)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitFor("account form", 5000, () -> state() == 24);
        assertEquals("Germany", text(0));
        Phone.key(Phone.DOWN);
        Phone.type("+4915112345678");
        Phone.key(Phone.SOFT_LEFT);
        waitPopup(45);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("settings", 5000, () -> state() == 27);

        // Read back: the form is filled from the service's answer.
        java.lang.reflect.Field f = SettingsScreen.class.getDeclaredField("countryName");
        f.setAccessible(true);
        f.set(null, null);
        AppController.getSettings().countryName = "";
        AppController.getSettings().statusText = "";
        openAccount(5);
        Phone.waitFor("account form", 5000, () -> state() == 24);
        assertEquals("Germany", text(0));
        assertEquals("+4915112345678", text(5));

        // Removing the number: text 584, and the stored settings forget it.
        Phone.key(Phone.DOWN);
        // The key is pressed until the field is empty, at most 30 times.
        for (int i = 0; i < 30 && text(5).length() > 0; i++)
        {
            Phone.key(8);
        }
        Phone.key(Phone.SOFT_LEFT);
        waitPopup(78);
        // The expected text is taken from the app's own string 584, not from a literal.
        assertTrue(popupText(), popupText().contains(AppController.getString((short) 584)));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("settings", 5000, () -> state() == 27);
        // statusText is where the stored settings kept the number, so an empty value means it is
        // forgotten.
        assertEquals("", AppController.getSettings().statusText);
    }

    /** J17: the nickname is stored in the vCard, where another user reads it. */
    @Test
    public void nickname() throws Exception
    {
        openAccount(8);
        Phone.waitFor("nickname form", 5000, () -> state() == 21);
        Phone.type("Neo Nick");
        Phone.key(Phone.SOFT_LEFT);
        waitPopup(78);
        assertTrue(popupText(), popupText().contains("Your nickname was changed."));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("settings", 5000, () -> state() == 27);
        String other = Peer.newName("sv");
        Peer.register(other, "secret");
        try (Peer peer = Peer.login(other, "secret"))
        {
            // Another user asks the server for the vCard, so the check covers what the server
            // stored, not only what the phone shows.
            peer.send("<iq type='get' id='v1' to='" + user + "@localhost'><vCard xmlns='vcard-temp'/></iq>");
            // The id may come back in either quote character, so both forms are matched.
            String answer = Peer.await(peer, x -> x.contains("'v1'") || x.contains("\"v1\""));
            assertTrue(answer, answer.contains(">Neo Nick</NICKNAME>"));
        }

        // The form opens with the stored nickname; unchanged, it goes back without a request.
        openAccount(8);
        Phone.waitFor("nickname form", 5000, () -> state() == 21);
        assertEquals("Neo Nick", text(1));
        Phone.key(Phone.SOFT_LEFT);
        // Waiting for no popup shows that an unchanged nickname sends nothing and raises no
        // notice.
        Phone.waitFor("settings", 5000, () -> state() == 27 && AppState.getInstance().getActivePopup() == null);
        // An invalid nickname is refused on the phone and not sent.
        openAccount(8);
        Phone.waitFor("nickname form", 5000, () -> state() == 21);
        Phone.type("<x");
        Phone.key(Phone.SOFT_LEFT);
        waitPopup(3);
        assertTrue(popupText(), popupText().contains("The nickname may contain"));
        Phone.key(Phone.SOFT_LEFT);
        // After the refusal, the nickname form is still open.
        assertEquals(21, state());
    }

    /** J18: the update check shows the service's newest version. */
    @Test
    public void updateCheck() throws Exception
    {
        home();
        openSettings();
        row("Check for updates");
        waitPopup(3);
        // The version text comes from the service's answer to the update check.
        assertTrue(popupText(), popupText().contains("Version 1.0.1"));
        Phone.key(Phone.SOFT_LEFT);
    }

    /** The main menu's More [116] and its entry with this command id. */
    static void more(int command) throws Exception
    {
        home();
        // 116 opens More, and the command picks its entry.
        InboxTest.choose(116);
        InboxTest.choose(command);
    }

    /**
     * J20/J26: each entry of More opens its page over the settings list, as the settings row of
     * that key does; History [32] clears the chats written and the user stays online.
     */
    @Test
    public void moreEntries() throws Exception
    {
        more(27);
        waitPopup(3);
        assertTrue(popupText(), popupText().contains("Version 1.0.1"));
        Phone.key(Phone.SOFT_LEFT);
        // Closing the popup leaves the settings list, state 27, under it.
        assertEquals(27, state());
        more(28);
        Phone.waitFor("the accounts menu", 5000, () -> Phone.dialog(Phone.screen()) != null);
        // The accounts menu's first entry is 5, the one openAccount(5) chooses.
        assertEquals(5, ((MenuWidget[]) Phone.field(Phone.dialog(Phone.screen()), "children"))[0].anchorIndex);
        more(31);
        Phone.waitFor("the connection menu", 5000, () -> Phone.dialog(Phone.screen()) != null);
        assertEquals(43, ((MenuWidget[]) Phone.field(Phone.dialog(Phone.screen()), "children"))[0].anchorIndex);
        // Each pair is a More entry and the id of the option page it opens; SOFT_RIGHT leaves the
        // page for the settings list.
        for (int[] page : new int[][] {{29, 13}, {30, 8}})
        {
            more(page[0]);
            Phone.waitFor("the page", 5000, () -> Phone.screen() instanceof OptionScreen);
            assertEquals(page[1], Phone.field(Phone.screen(), "id"));
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the settings list", 5000, () -> state() == 27);
        }

        String f = Peer.newName("sf");
        Peer.register(f, "secret");
        Peer.friends(user, f);
        try (Peer pf = Peer.login(f, "secret"))
        {
            home();
            Phone.contactMenu(pf.jid());
            // Entry 76 of f's contact menu sends a message, so the history holds a chat before the
            // clearing.
            ChatTest.choose(Phone.dialog(Phone.screen()), 76);
            Phone.enter("before the clearing");
            Peer.await(pf, ">before the clearing</body>");
            more(32);
            Phone.waitFor("the main screen", 5000, () -> Phone.screen() instanceof MainScreen);
            // After the clearing, the history is empty.
            assertTrue(AppController.getHistory().isEmpty());
            // f's away presence still reaching the phone shows the session stayed connected
            // through the clearing.
            pf.send("<presence><show>away</show></presence>");
            Phone.waitFor("f away, seen online", 5000,
                    () -> AppController.findRosterItem(pf.jid()).getType() == com.nimbuzz.controller.datatypes.RosterItem.TYPE_AWAY);
        }
    }

    /** J20: fonts, display pictures, notification sound, camera, connection type and online services are chosen and stored. */
    @Test
    public void simpleRows() throws Exception
    {
        home();
        openSettings();
        row("Fonts");
        Phone.waitFor("fonts", 5000, () -> Phone.screen() instanceof OptionScreen);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("settings", 5000, () -> state() == 27);
        // A new Settings filled by its private load method reads what was saved, apart from the
        // live object the app uses.
        Settings stored = new Settings();
        java.lang.reflect.Method load = Settings.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(stored);
        // After two DOWN presses, both the saved scale and the helper's current scale must be 3.
        assertEquals(3, stored.textScale);
        assertEquals(3, MediaPlayerHelper.getTextScale());

        row("Display pictures");
        Phone.waitFor("display pictures", 5000, () -> Phone.screen() instanceof OptionScreen);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // The display pictures choice is checked only at the end, after the settings are read
        // again.
        Phone.waitFor("settings", 5000, () -> state() == 27);

        row("Notifications");
        Phone.choose(Phone.dialog(Phone.screen()), 51);
        Phone.waitFor("notification sound", 5000, () -> Phone.screen() instanceof OptionScreen);
        Phone.key(Phone.FIRE);
        Phone.waitFor("settings", 5000, () -> state() == 27);
        // load is called again on the same object to refresh it from the store.
        load.invoke(stored);
        assertTrue(stored.soundMuted);

        row("Camera");
        Phone.waitFor("camera", 5000, () -> Phone.screen() instanceof OptionScreen);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("settings", 5000, () -> state() == 27);
        load.invoke(stored);
        assertEquals("encoding=png&width=176&height=144", stored.snapshotEncoding);

        row("Connection");
        Phone.choose(Phone.dialog(Phone.screen()), 44);
        Phone.waitFor("connection", 5000, () -> Phone.screen() instanceof OptionScreen);
        Phone.key(Phone.FIRE);
        Phone.waitFor("settings", 5000, () -> state() == 27);

        row("Online services");
        Phone.waitFor("online services", 5000, () -> Phone.screen() instanceof OptionScreen);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("settings", 5000, () -> state() == 27);

        // The settings record is read again from the store, as at a new start.
        java.lang.reflect.Field settings = AppController.class.getDeclaredField("settings");
        settings.setAccessible(true);
        // With the static settings nulled, the next getSettings call builds them again. The three
        // asserts therefore check values read back from the store: the display pictures,
        // connection and online services choices made above.
        settings.set(null, null);
        assertFalse(AppController.isAvatarEnabled());
        assertEquals(2, AppController.getSettings().connectionType);
        assertFalse(AppController.getSettings().onlineServices);
    }
}

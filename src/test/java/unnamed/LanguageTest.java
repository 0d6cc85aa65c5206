/*
 * Runs the first-start language flow and the later switch of language on a single phone shared by
 * the class, with the tests run in name order. a_ leaves the phone on the login form with the
 * German pack stored, and b_ logs in from that form. The service.url system property tells the app
 * which service to contact; it is switched between a silent socket, a port with nothing listening
 * and the HTTP service of Servers, to reach each failure state. The helpers wait for the language
 * list or the login form and pick a list entry by its label.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nimbuzz.Nimbuzz;

import stubs.Peer;

/**
 * J1 and J19: the language list, the download, read and store of a pack, the failure states, and
 * the switch from the settings. One phone runs for the class; the tests follow one another by name.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest
{
    static String standInUrl()
    {
        // This is the URL of Servers' HTTP service, which is restored after every step that points
        // the app elsewhere.
        return "http://127.0.0.1:" + Servers.PORT;
    }

    static void waitList() throws Exception
    {
        // Waits until the current displayable is an LCDUI List.
        Phone.waitFor("the language list", 10000, () -> Phone.current() instanceof List);
    }

    /** Picks the entry of the language list with this label. */
    static void pick(String label) throws Exception
    {
        List list = (List) Phone.current();
        // From the first entry it presses DOWN, otherwise UP, at most five times; with two entries
        // this moves between index 0 and 1 until the label matches.
        for (int i = 0; i < 5 && !label.equals(list.getString(list.getSelectedIndex())); i++)
        {
            Phone.key(list.getSelectedIndex() < 1 ? Phone.DOWN : Phone.UP);
        }
        assertEquals(label, list.getString(list.getSelectedIndex()));
        Phone.key(Phone.FIRE);
    }

    static void waitLoginForm() throws Exception
    {
        // Waits until the canvas shows a ConnectionScreen.
        Phone.waitFor("the login form", 10000, () -> LoginTest.onCanvas(ConnectionScreen.class));
    }

    /** J1 with its failures: a silent service (18) and none (17), both Retry/Exit, a failed download (20, Back), then a pack read and stored. */
    @Test
    public void a_firstStartDownloadsAndStoresThePack() throws Exception
    {
        // A service that takes the request and never answers: state 16 runs into its timeout
        // (run at once here instead of after 60 s): state 18 with Retry and Exit.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            // The socket accepts connections into its backlog of five but never reads or answers,
            // so the request hangs.
            System.setProperty("service.url", "http://127.0.0.1:" + silent.getLocalPort());
            Phone.start();
            assertEquals(StatusScreen.STATE_DETECT_LANG, StatusScreen.getCurrentState());
            StatusScreen status = (StatusScreen) Phone.current();
            // The timeout is run through callSerially, on the display's event thread, in order
            // with key events, as a timer would run it.
            Phone.display().getDisplay().callSerially(() -> status.onTimeout(0));
            Phone.waitFor("the failure state 18", 5000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_ACCOUNT_RESULT);
            assertEquals("Retry", Phone.field(status, "leftLabel"));
            assertEquals("Exit", Phone.field(status, "rightLabel"));
        }

        // Nothing listens: Retry fails at once with state 17, Retry and Exit.
        System.setProperty("service.url", "http://127.0.0.1:" + Phone.closedPort());
        // Retry on state 18.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the failure state 17", 10000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_DETECT_FAILURE);
        StatusScreen status = (StatusScreen) Phone.current();
        assertEquals("Retry", Phone.field(status, "leftLabel"));
        assertEquals("Exit", Phone.field(status, "rightLabel"));

        // The service runs now: Retry fetches the list the stand-in serves.
        Servers.standIn();
        // Retry now reaches the service and receives the language list.
        Phone.key(Phone.SOFT_LEFT);
        waitList();
        List list = (List) Phone.current();
        // The list holds two entries in the order the service sends them.
        assertEquals(2, list.size());
        assertEquals("English", list.getString(0));
        assertEquals("Deutsch", list.getString(1));

        // The download fails (the service is gone again): state 20, whose Back shows the list.
        System.setProperty("service.url", "http://127.0.0.1:" + Phone.closedPort());
        // Picking a language starts the download, which fails because the service URL points to a
        // closed port.
        pick("Deutsch");
        Phone.waitFor("the failure state 20", 10000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_DOWNLOAD_RES);
        assertEquals("Back", Phone.field(Phone.current(), "rightLabel"));
        Phone.key(Phone.SOFT_RIGHT);
        waitList();

        // With the service restored, picking Deutsch downloads the pack and continues to the login
        // form.
        System.setProperty("service.url", standInUrl());
        pick("Deutsch");
        waitLoginForm();
        ConnectionScreen form = (ConnectionScreen) AppState.getInstance().getCurrentScreen();
        // The form's German labels show that the downloaded pack is in use.
        assertEquals("Benutzername", Phone.field(Phone.field(form, "nameField"), "title"));
        assertEquals("Optionen", Phone.field(form, "rightLabel"));

        // The next start reads the stored pack instead of downloading one: the table is dropped
        // as a new start has none, and the start goes on to the login form without state 16.
        System.setProperty("service.url", "http://127.0.0.1:" + Phone.closedPort());
        // Reflection clears the strings table and the packChecked flag, so startApp behaves like a
        // new start.
        java.lang.reflect.Field strings = AppController.class.getDeclaredField("strings");
        strings.setAccessible(true);
        strings.set(null, null);
        java.lang.reflect.Field checked = AppController.class.getDeclaredField("packChecked");
        checked.setAccessible(true);
        checked.set(null, false);
        // startApp runs on the display thread, and the service URL points to a closed port, so
        // reaching the login form proves that the pack was read from storage.
        Phone.display().getDisplay().callSerially(() -> AppState.getInstance().startApp(Nimbuzz.getDisplay()));
        // The pause lets the serial call run before the wait begins, so that the form still
        // showing from before does not satisfy the wait.
        Thread.sleep(300);
        waitLoginForm();
        assertNotEquals(StatusScreen.STATE_DETECT_LANG, StatusScreen.getCurrentState());
        assertEquals("Beenden", AppController.getText((short) 38));
        // Restores the service URL for b_.
        System.setProperty("service.url", standInUrl());
    }

    /** J19: Settings row 10 downloads the other pack and the texts change. */
    @Test
    public void b_switchLanguageFromSettings() throws Exception
    {
        String user = Peer.newName("g");
        // A new account with a friend, logged in from the form a_ left behind.
        Peer.registerFriends(user, Peer.newName("gf"));
        ConnectionScreen form = LoginTest.loginForm();
        LoginTest.fill(form, user, "secret");
        Phone.key(Phone.SOFT_LEFT);
        LoginTest.waitMain();
        MainScreen main = (MainScreen) AppState.getInstance().getCurrentScreen();
        Phone.key(Phone.SOFT_LEFT);
        // Command 3 in the main screen's soft menu opens the settings.
        LoginTest.choose(main, 3);
        Phone.waitFor("the settings", 5000, () -> LoginTest.onCanvas(SettingsScreen.class));
        SettingsScreen settings = (SettingsScreen) AppState.getInstance().getCurrentScreen();
        // The row label is looked up as text 738 in the pack now in use, so the search works
        // whichever language is active.
        String languageRow = AppController.getString((short) 738);
        // Presses DOWN up to 20 times, until the selected item is a ListEntry with that label.
        for (int i = 0; i < 20 && !(settings.getSelectedItem() instanceof ListEntry
                && languageRow.equals(((ListEntry) settings.getSelectedItem()).getLabel())); i++)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        waitList();
        String before = AppController.getText((short) 38);
        // The other pack is chosen from the current text 38: "Exit" means English is active, so
        // Deutsch is picked, and the other way round.
        pick(before.equals("Exit") ? "Deutsch" : "English");
        String expected = before.equals("Exit") ? "Beenden" : "Exit";
        // The download is asynchronous, so the test polls until text 38 changes.
        Phone.waitFor("the texts of the other pack", 10000, () -> expected.equals(AppController.getText((short) 38)));
        // Back on the settings, which now show the rows in the new language.
        String row = expected.equals("Exit") ? "Language" : "Sprache";
        Phone.waitFor("the settings in the new language", 5000, () -> {
            if (!LoginTest.onCanvas(SettingsScreen.class))
            {
                return false;
            }
            try
            {
                for (Object item : (Object[]) Phone.field(AppState.getInstance().getCurrentScreen(), "items"))
                {
                    if (item instanceof ListEntry && row.equals(((ListEntry) item).getLabel()))
                    {
                        return true;
                    }
                }
                return false;
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        });
        // The default group (text 328) is renamed, on the main screen's row as well.
        assertEquals(AppController.getText((short) 328), ByteCounter.getDefaultGroup().name);
        Phone.key(Phone.SOFT_RIGHT);
        LoginTest.waitMain();
        // The main screen's row for the default group starts with the new name followed by " (",
        // the same "name (online/total)" form.
        assertTrue(ByteCounter.getDefaultGroup().getLayout().labelText.startsWith(AppController.getText((short) 328) + " ("));
    }
}

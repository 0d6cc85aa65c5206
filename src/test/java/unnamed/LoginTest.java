/*
 * Drives one running phone through its login form, test by test, and each test ends back on that
 * form so the next one's loginForm finds it. The helpers work the form and menus with key presses
 * and read results from private fields through Phone.field. fill selects a field, clears it, types
 * and checks the text, and choose walks whichever menu openMenu finds. The login tests submit with
 * SOFT_LEFT and wait in waitMain, then return through logout. The failure tests redirect the
 * connection with the xmpp.port and bosh.url system properties and always clear them again in
 * finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Stack;

import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nimbuzz.Nimbuzz;

import stubs.Peer;

/**
 * Issue 3's login form, J2 and J5: logging in over a socket and over BOSH, the failures, auto-login
 * and logout (the exit from the main menu is AccountsTest's). One phone runs for the whole class;
 * the tests follow one another by name.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest
{
    /**
     * True only when the screen is of the given type and nothing covers it. Phone.screen() can
     * still report the form while a StatusScreen or a List is the current displayable, so the form
     * shown under the connecting status does not count.
     */
    static boolean onCanvas(Class<?> type)
    {
        return type.isInstance(Phone.screen()) && !(Phone.current() instanceof StatusScreen)
                && !(Phone.current() instanceof List);
    }

    /** Starts the phone once (picking the first language) and waits for the login form. */
    static ConnectionScreen loginForm() throws Exception
    {
        // A null instance means the application was never started in this JVM, so only the first
        // caller starts it; later calls just wait for the form.
        if (Nimbuzz.getInstance() == null)
        {
            Servers.standIn();
            Phone.start();
            // FIRE on the language list picks its first, preselected entry.
            Phone.waitFor("the language list", 10000, () -> Phone.current() instanceof List);
            Phone.key(Phone.FIRE);
        }
        // Waits even when the phone already runs, because the previous test's logout may still be
        // changing screens.
        Phone.waitFor("the login form", 10000, () -> onCanvas(ConnectionScreen.class));
        return (ConnectionScreen) Phone.screen();
    }

    /**
     * Throws ClassCastException if the named field does not hold a TextField.
     */
    static String text(ConnectionScreen form, String field) throws Exception
    {
        return ((TextField) Phone.field(form, field)).getText();
    }

    /** Moves the selection down to the item. */
    static void select(ListScreen s, Object item) throws Exception
    {
        // Items are compared by identity, and the search is capped at 30 DOWN presses, so an item
        // that is never reached fails the assertSame instead of looping forever.
        for (int i = 0; i < 30 && s.getSelectedItem() != item; i++)
        {
            Phone.key(Phone.DOWN);
        }
        assertSame(item, s.getSelectedItem());
    }

    /** Types letters quickly: a text field takes each key at once. */
    static void type(String letters) throws Exception
    {
        // Each character goes in as its own key code with a press and a release; the final 100 ms
        // lets the field take the last key before the caller reads it back.
        for (char c : letters.toCharArray())
        {
            Phone.display().keyPressed(c);
            Phone.display().keyReleased(c);
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** Types the account into the form: user name, then password (with backspaces to clear). */
    static void fill(ConnectionScreen form, String user, String password) throws Exception
    {
        // Key code 8 deletes one character per press, up to 40, and stops as soon as the field is
        // empty; a longer text would stay partly filled and fail the next assertEquals.
        select(form, Phone.field(form, "nameField"));
        for (int i = 0; i < 40 && text(form, "nameField").length() > 0; i++)
        {
            Phone.key(8);
        }
        type(user);
        // Checking the typed text right away makes a lost key fail here rather than at login.
        assertEquals(user, text(form, "nameField"));
        select(form, Phone.field(form, "passwordField"));
        for (int i = 0; i < 40 && text(form, "passwordField").length() > 0; i++)
        {
            Phone.key(8);
        }
        type(password);
        assertEquals(password, text(form, "passwordField"));
    }

    /** The open menu or dialog the keys go to: a dialog, a sub menu, or the soft menu. */
    static MenuWidget openMenu(ListScreen s) throws Exception
    {
        // Looks at the top dialog first, then the top overlay, and only then the soft menu. A null
        // or empty stack is skipped, and null comes back when nothing is open.
        Stack<?> dialogs = (Stack<?>) Phone.field(s, "dialogStack");
        if (dialogs != null && !dialogs.empty())
        {
            return (MenuWidget) dialogs.peek();
        }
        Stack<?> overlays = (Stack<?>) Phone.field(s, "overlayStack");
        if (overlays != null && !overlays.empty())
        {
            return (MenuWidget) overlays.peek();
        }
        return (Boolean) Phone.field(s, "menuOpen") ? (MenuWidget) Phone.field(s, "softMenu") : null;
    }

    /** Walks down the open menu to the entry with the command and chooses it with FIRE. */
    static void choose(ListScreen s, int command) throws Exception
    {
        // Reads the field rowHeight as the index of the selected child and presses DOWN, at most
        // 30 times, until that child's anchorIndex equals the command. For example, logout calls
        // choose(main, 55) and then choose(main, 112).
        MenuWidget menu = openMenu(s);
        assertNotNull("no menu open", menu);
        MenuWidget[] rows = (MenuWidget[]) Phone.field(menu, "children");
        for (int i = 0; i < 30 && rows[(Integer) Phone.field(menu, "rowHeight")].anchorIndex != command; i++)
        {
            Phone.key(Phone.DOWN);
        }
        assertEquals(command, rows[(Integer) Phone.field(menu, "rowHeight")].anchorIndex);
        Phone.key(Phone.FIRE);
    }

    /**
     * Waits up to 15 s. On failure it rethrows with the status state, the network type and the
     * retry count, so the message shows where the login stopped.
     */
    static void waitMain() throws Exception
    {
        try
        {
            Phone.waitFor("the main screen", 15000, () -> onCanvas(MainScreen.class));
        }
        catch (AssertionError e)
        {
            throw new AssertionError(e.getMessage() + " in status state " + StatusScreen.getCurrentState()
                    + ", connection type " + ByteCounter.getInstance().getNetworkType() + ", attempts "
                    + ByteCounter.getRetryCount());
        }
    }

    /** Issue 3: typing, exclusive presence choices, the soft menu, dialog 133 and scrolling on the login form. */
    @Test
    public void a_formInput() throws Exception
    {
        ConnectionScreen form = loginForm();
        // After filling, the selection sits on the password field, and the later scroll check
        // relies on these key moves.
        fill(form, "anna", "pw12");
        assertEquals("anna", text(form, "nameField"));
        assertEquals("pw12", text(form, "passwordField"));

        ListEntry first = (ListEntry) Phone.field(form, "firstChoice");
        ListEntry third = (ListEntry) Phone.field(form, "thirdChoice");
        // The first presence choice starts checked. FIRE on the third checks it and clears all
        // four others, so the choices are exclusive.
        assertTrue(first.isChecked());
        select(form, third);
        Phone.key(Phone.FIRE);
        assertTrue(third.isChecked());
        assertFalse(first.isChecked());
        assertFalse(((ListEntry) Phone.field(form, "secondChoice")).isChecked());
        assertFalse(((ListEntry) Phone.field(form, "fourthChoice")).isChecked());

        // The right soft key opens the menu (labelled with text 55) and closes it again.
        assertEquals(AppController.getText((short) 55), Phone.field(form, "rightLabel"));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue((Boolean) Phone.field(form, "menuOpen"));
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.field(form, "menuOpen"));
        // The second soft key press closes the menu without leaving the form.
        assertSame(form, Phone.screen());

        // Scrolled down by the keys; a drag upwards scrolls back.
        assertTrue("scrolled by keys", (Integer) Phone.field(form, "scrollOffset") > 0);
        // The offset is saved so the wait below can require a smaller value.
        int scrolled = (Integer) Phone.field(form, "scrollOffset");
        // The pointer starts at half the width and a third of the height, then moves 100 px in
        // five 20 px steps with 30 ms pauses, ending where it is released.
        int x = form.getScreenWidth() / 2;
        int y = form.getScreenHeight() / 3;
        Phone.display().pointerPressed(x, y);
        for (int i = 1; i <= 5; i++)
        {
            Phone.display().pointerDragged(x, y + i * 20);
            Thread.sleep(30);
        }
        Phone.display().pointerReleased(x, y + 100);
        // Phone.field throws a checked exception, which the predicate cannot throw, so it is
        // wrapped unchecked.
        Phone.waitFor("the drag to scroll", 3000, () -> {
            try
            {
                return (Integer) Phone.field(form, "scrollOffset") < scrolled;
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        });

        // An empty user name: dialog 133, closed by its key.
        fill(form, "", "pw12");
        // Submitting with an empty name opens the popup instead of connecting; its wrapped lines
        // joined by spaces must equal string 133.
        Phone.key(Phone.SOFT_LEFT);
        assertNotNull(Phone.popup());
        assertEquals(AppController.getString((short) 133), String.join(" ", (String[]) Phone.field(Phone.popup(), "lines")));
        Phone.key(Phone.SOFT_LEFT);
        assertNull(Phone.popup());
        assertSame(form, Phone.screen());
    }

    /** J2: log in with remember ticked; the next start logs in by itself; sign out returns to the form. */
    @Test
    public void b_loginRememberedLogoutAndNextStart() throws Exception
    {
        // A fresh name per run keeps the registration from colliding with accounts left by earlier
        // runs.
        String user = Peer.newName("l");
        Peer.register(user, "secret");
        ConnectionScreen form = loginForm();
        fill(form, user, "secret");
        assertEquals(user, text(form, "nameField"));
        assertEquals("secret", text(form, "passwordField"));
        // Remember is ticked before submitting, so the settings written at login keep the password
        // and set auto-login.
        ListEntry remember = (ListEntry) Phone.field(form, "rememberBox");
        select(form, remember);
        Phone.key(Phone.FIRE);
        assertTrue(remember.isChecked());
        Phone.key(Phone.SOFT_LEFT);
        waitMain();
        // loadSettings reads the stored settings back, so these checks cover what was written, not
        // just the live object.
        AppController stored = AppController.loadSettings();
        assertEquals(user, stored.username);
        assertTrue(stored.autoLogin);
        assertEquals("secret", stored.savedPassword);

        // The program ends as destroyApp ends it (the session closed, the account kept); the next
        // start reads the stored account and logs in by itself (state 1).
        ByteCounter.getInstance().disconnect();
        // startApplication runs on the display's event thread through callSerially, as a real
        // start would.
        Phone.display().getDisplay().callSerially(() -> AppState.getInstance().startApplication());
        Phone.waitFor("auto-login state 1", 5000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_START);
        waitMain();

        // Me Area [55] -> sign out [112]: the login form, and no auto-login any more.
        logout();
        // Signing out must clear the stored auto-login flag, or the next start would log in by
        // itself again.
        assertFalse(AppController.loadSettings().autoLogin);
    }

    /** Registers a new user and logs it in over the given connection type; returns its name. */
    static String loginNewUser(String prefix, int connectionType) throws Exception
    {
        // The connection type is set on the live settings before submitting, so this login uses
        // it; d_ passes 2 and e_ passes 1.
        String user = Peer.newName(prefix);
        Peer.register(user, "secret");
        ConnectionScreen form = loginForm();
        AppController.getSettings().connectionType = connectionType;
        fill(form, user, "secret");
        Phone.key(Phone.SOFT_LEFT);
        waitMain();
        return user;
    }

    static void logout() throws Exception
    {
        // Expects the main screen to be current. FIRE opens its menu, the two choices sign out,
        // and loginForm waits until the form is back.
        MainScreen main = (MainScreen) Phone.screen();
        Phone.key(Phone.FIRE);
        choose(main, 55);
        choose(main, 112);
        loginForm();
    }

    /** J2 errors: a wrong password (state 7, Back), a login timeout (8, Retry), no server (9, Retry once it runs). */
    @Test
    public void c_wrongPasswordAndNoServer() throws Exception
    {
        String user = Peer.newName("w");
        Peer.register(user, "secret");
        ConnectionScreen form = loginForm();
        // The account exists but the password is wrong, so the login ends in state 7, not in a
        // connection failure.
        fill(form, user, "wrong");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("state 7", 15000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_LOGIN_RESULT);
        StatusScreen status = (StatusScreen) Phone.current();
        assertEquals(AppController.getText((short) 69), Phone.field(status, "leftLabel"));
        assertEquals(AppController.getText((short) 6), Phone.field(status, "rightLabel"));
        // J18: the info link, chosen with the keys, shows state 21 and comes back to state 7.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("state 21", 5000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_ALREADY_LOGGED);
        Phone.waitFor("state 7 again", 15000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_LOGIN_RESULT);
        Phone.key(Phone.SOFT_RIGHT);
        form = loginForm();
        // A failed login must not have turned auto-login on.
        assertFalse(AppController.loadSettings().autoLogin);

        // A server that never answers: the login's timeout (run at once instead of after 300 s)
        // gives state 8 with Retry and Back; Retry once the server answers logs in.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress()))
        {
            System.setProperty("xmpp.port", "" + silent.getLocalPort());
            fill(form, user, "secret");
            Phone.key(Phone.SOFT_LEFT);
            // Relies on state numbers ordering: any state from STATE_REGISTER on means the login
            // is under way.
            Phone.waitFor("the connecting state", 5000, () -> Phone.current() instanceof StatusScreen
                    && StatusScreen.getCurrentState() >= StatusScreen.STATE_REGISTER);
            StatusScreen waiting = (StatusScreen) Phone.current();
            // The timeout runs on the event thread with argument 0 instead of waiting for its
            // timer.
            Phone.display().getDisplay().callSerially(() -> waiting.onTimeout(0));
            Phone.waitFor("the timeout state 8", 5000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_CONFIRM);
            assertEquals(AppController.getText((short) 69), Phone.field(waiting, "leftLabel"));
            assertEquals(AppController.getText((short) 6), Phone.field(waiting, "rightLabel"));
        }
        finally
        {
            System.clearProperty("xmpp.port");
        }
        // By now the silent socket is closed and xmpp.port is cleared, so Retry reaches the normal
        // server and logs in.
        Phone.key(Phone.SOFT_LEFT);
        waitMain();
        logout();
        // logout already returns on the form; this call only refreshes the local reference.
        form = loginForm();

        // Both the socket port and the BOSH URL point at a closed port, so every connection type
        // fails at once.
        System.setProperty("xmpp.port", "" + Phone.closedPort());
        System.setProperty("bosh.url", "http://127.0.0.1:" + Phone.closedPort() + "/http-bind");
        try
        {
            fill(form, user, "secret");
            Phone.key(Phone.SOFT_LEFT);
            Phone.waitFor("the failure state 9", 15000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_SHUTDOWN);
            // Both connection types were tried once: the retry limit ended the login.
            assertEquals(2, ByteCounter.getRetryCount());
            StatusScreen status9 = (StatusScreen) Phone.current();
            assertEquals(AppController.getText((short) 69), Phone.field(status9, "leftLabel"));
            assertEquals(AppController.getText((short) 6), Phone.field(status9, "rightLabel"));
        }
        finally
        {
            System.clearProperty("xmpp.port");
            System.clearProperty("bosh.url");
        }
        // The properties are cleared before Retry, so this attempt succeeds.
        Phone.key(Phone.SOFT_LEFT);
        waitMain();
        logout();
    }

    /** J5: connection type 2 logs in over BOSH; a socket that cannot connect falls back to BOSH. */
    @Test
    public void d_boshAndFallback() throws Exception
    {
        String user = loginNewUser("b", 2);
        assertEquals(2, ByteCounter.getInstance().getNetworkType());
        // bytesSent is a static counter, read before the ping so the difference is exactly what
        // the task sent.
        long before = (Long) Phone.field(ByteCounter.class, "bytesSent");
        // The task's constructor is not public, so it is opened by reflection and run directly
        // instead of waiting for its schedule.
        java.lang.reflect.Constructor<KeepAliveTask> c = KeepAliveTask.class.getDeclaredConstructor(long.class);
        c.setAccessible(true);
        c.newInstance(160000L).run();
        assertEquals("one whitespace ping", before + 1, (long) (Long) Phone.field(ByteCounter.class, "bytesSent"));
        logout();

        // Type 1 with a closed socket port: the login must still succeed over BOSH, and the stored
        // type afterwards is 4.
        AppController.getSettings().connectionType = 1;
        System.setProperty("xmpp.port", "" + Phone.closedPort());
        try
        {
            fill(loginForm(), user, "secret");
            Phone.key(Phone.SOFT_LEFT);
            waitMain();
        }
        finally
        {
            System.clearProperty("xmpp.port");
        }
        assertEquals(2, ByteCounter.getInstance().getNetworkType());
        assertEquals(4, AppController.getSettings().connectionType);
        logout();

        // A server that takes the socket and never answers: the attempt's timeout ends it and
        // BOSH is tried next. (The task's 30 s timer is run at once here.)
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress()))
        {
            System.setProperty("xmpp.port", "" + silent.getLocalPort());
            // The current handler is captured before submitting, so the wait below can tell when a
            // new attempt has replaced it.
            Object finished = Phone.field(ByteCounter.getInstance(), "handler");
            fill(loginForm(), user, "secret");
            Phone.key(Phone.SOFT_LEFT);
            // Waits until a new handler exists, the connection is open and the network type is
            // still 1, meaning the socket attempt is under way.
            Phone.waitFor("the socket attempt", 5000, () -> {
                try
                {
                    Object h = Phone.field(ByteCounter.getInstance(), "handler");
                    return h != finished && ByteCounter.getConnection() != null
                            && ByteCounter.getInstance().getNetworkType() == 1;
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
            });
            Object handler = Phone.field(ByteCounter.getInstance(), "handler");
            // The timeout task is built by reflection with the live handler and a null
            // AppController, then run at once.
            java.lang.reflect.Constructor<ConnectTimeoutTask> t = ConnectTimeoutTask.class
                    .getDeclaredConstructor(ConnectionHandler.class, AppController.class);
            t.setAccessible(true);
            t.newInstance(handler, null).run();
            waitMain();
        }
        finally
        {
            System.clearProperty("xmpp.port");
        }
        assertEquals(2, ByteCounter.getInstance().getNetworkType());
        logout();
    }

    /** J5: the socket drops; Retry logs in over a new socket, and the stored type stays 1. */
    @Test
    public void e_retryAfterDroppedSocket() throws Exception
    {
        loginNewUser("d", 1);
        // The account's socket is closed from outside, which the client sees as a dropped
        // connection.
        Object dropped = Phone.field(AppController.getCurrentAccount(), "socket");
        ((javax.microedition.io.StreamConnection) dropped).close();
        Phone.waitFor("state 9 shown", 10000, () -> StatusScreen.getCurrentState() == StatusScreen.STATE_SHUTDOWN
                && Phone.current() instanceof StatusScreen);
        assertEquals(AppController.getText((short) 69), Phone.field(Phone.current(), "leftLabel"));
        // SOFT_LEFT is the left button of state 9; it retries and must return to the main screen.
        Phone.key(Phone.SOFT_LEFT);
        waitMain();
        // The retry stays on type 1: the network type, the stored type and a socket that is a new
        // object, not the closed one.
        assertEquals(1, ByteCounter.getInstance().getNetworkType());
        assertEquals(1, AppController.getSettings().connectionType);
        assertNotNull(Phone.field(AppController.getCurrentAccount(), "socket"));
        assertFalse(dropped == Phone.field(AppController.getCurrentAccount(), "socket"));
        logout();
    }
}

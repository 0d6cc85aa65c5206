/*
 * Starts the MIDlet inside a headless MicroEmulator that keeps record stores in memory, then
 * drives it the way a user would so tests can walk through the real screens. start must run first,
 * because every other helper reaches the display through Nimbuzz.getInstance(). login,
 * pickLanguage and signIn build on start with the steps of the login form. Keys go through the
 * emulator's DisplayAccess and each press is followed by a short pause, while waitFor polls a
 * condition until the application catches up. Private state is read by reflection through field,
 * which walks up the superclasses, so tests can compare what the screens hold without changing the
 * application.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

/** Test helper: starts the real MIDlet in MicroEmulator (headless, record stores in memory) and drives it. */
final class Phone
{
    /**
     * Key codes are passed to DisplayAccess as they stand; type sends a character's own code the
     * same way, so typing "a" presses code 97.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Phone()
    {
    }

    /**
     * Launches the emulator with the MIDlet's class name and blocks until both the MIDlet instance
     * and a first displayable exist, failing after 10 s.
     */
    static void start() throws Exception
    {
        // Set before the emulator runs, so AWT works without a screen.
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                Nimbuzz.class.getName()});
        // The && short-circuit keeps current() from running while getInstance() is still null,
        // since current() needs the instance.
        waitFor("a first screen", 10000, () -> Nimbuzz.getInstance() != null && current() != null);
    }

    /**
     * The displayable MIDP shows right now: the application's canvas, or a system screen such as a
     * TextBox, List or Alert over it.
     */
    static Displayable current()
    {
        return Display.getDisplay(Nimbuzz.getInstance()).getCurrent();
    }

    /**
     * The emulator's entry point for injecting key, pointer and command events as the device
     * would.
     */
    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(Nimbuzz.getInstance()).getDisplayAccess();
    }

    /** Presses and releases a key, as a user does, and lets the display handle it. */
    static void key(int keyCode) throws InterruptedException
    {
        // One display for both: a key that ends the program leaves none for the release.
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // Gives the application time to react before the next key, so typing ten characters takes
        // about 1.5 s.
        Thread.sleep(150);
    }

    static void type(String digitsAndLetters) throws InterruptedException
    {
        // Each char is widened to int and sent as the key code with no conversion, so "12" presses
        // codes 49 and 50.
        for (char c : digitsAndLetters.toCharArray())
        {
            key(c);
        }
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException
    {
        // The deadline is computed once and the condition is polled every 50 ms, so 5000 ms allows
        // about 100 checks. A condition with side effects, as in login, repeats them on every
        // poll.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                // The message names the awaited state and the displayable shown at that moment,
                // which is the main clue when a test stalls.
                throw new AssertionError("timed out waiting for " + what + "; current screen: " + current());
            }
            Thread.sleep(50);
        }
    }

    /** Reads a field the class keeps to itself: what the screen shows, for the test to compare. */
    static Object field(Object owner, String name) throws ReflectiveOperationException
    {
        // A Class owner means a static field, read with a null instance; any other object is
        // searched from its runtime class upward.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (type != null)
        {
            try
            {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            }
            catch (NoSuchFieldException e)
            {
                // If the field is not declared at this level, the search moves up, so a private
                // field declared in a superclass is still found; after Object the loop ends and
                // NoSuchFieldException is thrown.
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a field as {@link #field} does, a failure to read it failing the test. */
    static Object fieldOrFail(Object owner, String name)
    {
        try
        {
            return field(owner, name);
        }
        catch (ReflectiveOperationException e)
        {
            // Turns reflective failures into an unchecked error, so the call can run inside
            // waitFor lambdas, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The screen the application shows on its canvas. */
    static ListScreen screen()
    {
        // AppState's own logical screen, drawn on its canvas; it stays set even while a system
        // displayable covers the canvas.
        return AppState.getInstance().getCurrentScreen();
    }

    /** Starts the phone and logs in through the login form (the language list, when it shows, taken with FIRE). */
    static void login(String user) throws Exception
    {
        Servers.standIn();
        start();
        // Every poll that finds a language List presses FIRE. The list, which shows only on some
        // starts, is therefore taken whenever it appears, and the loop ends once a
        // ConnectionScreen is the application's screen.
        waitFor("login form", 15000, () -> {
            if (current() instanceof javax.microedition.lcdui.List)
            {
                try { key(FIRE); } catch (InterruptedException e) { }
            }
            return screen() instanceof ConnectionScreen;
        });
        signIn(user);
    }

    /** Writes into the text box the screen opened and confirms it with its OK command (Cancel: null text). */
    static void enter(String text) throws Exception
    {
        waitFor("a text box", 5000, () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        // getCommands is not public on Displayable, so reflection opens it to list the box's
        // commands.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(box))
        {
            Command command = (Command) c;
            // A null text looks for CANCEL and any other text for OK; the first command of that
            // type is used.
            if (command.getCommandType() == (text == null ? Command.CANCEL : Command.OK))
            {
                if (text != null)
                {
                    // The text is set only for OK, so cancelling leaves the box's content as it
                    // was.
                    box.setString(text);
                }
                // Sent through the display the way pressing the command's soft key would send it.
                // The wait then makes sure the box was replaced before the test goes on.
                display().commandAction(command, box);
                waitFor("the text box to close", 5000, () -> current() != box);
                return;
            }
        }
        // Reached only when the box has no command of the wanted type.
        org.junit.Assert.fail("no command on the text box");
    }

    /** Moves the roster selection to the contact's row and opens its contact menu with FIRE. */
    static void contactMenu(String jid) throws Exception
    {
        MainScreen ms = MainScreen.getInstance();
        Object rl = field(ms, "rosterList");
        waitFor("the contact's row", 10000, () -> row(rl, jid) >= 0);
        // The row is looked up again on every pass because roster updates can move it. After at
        // most 20 DOWN presses FIRE is pressed anyway, and the menu wait is what fails if the
        // wrong row ended up selected.
        for (int i = 0; i < 20 && (Integer) field(rl, "selectedIndex") != row(rl, jid); i++)
        {
            key(DOWN);
        }
        key(FIRE);
        // An open menu shows as a non-empty dialogStack on MainScreen.
        waitFor("the contact menu", 5000, () -> ms.dialogStack != null && !ms.dialogStack.empty());
    }

    /**
     * Waits for the roster's delayed label thread (started when a row is selected) to end: it opens
     * the selected contact again 0.8 s later, which would close a text box opened before then.
     */
    static void settle() throws Exception
    {
        Object rl = field(MainScreen.getInstance(), "rosterList");
        waitFor("the roster label thread", 3000, () -> {
            try
            {
                Thread t = (Thread) field(rl, "labelThread");
                // A null thread, where no row started one, counts as settled just like a finished
                // thread.
                return t == null || !t.isAlive();
            }
            catch (ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
        });
    }

    /** The roster list's row of the contact, or -1. */
    static int row(Object rosterList, String jid)
    {
        try
        {
            Vector<?> items = (Vector<?>) field(rosterList, "items");
            for (int i = 0; i < items.size(); i++)
            {
                // items mixes RosterItem rows with other kinds, so only RosterItems are compared
                // by jid, and the first match wins.
                if (items.elementAt(i) instanceof RosterItem && ((RosterItem) items.elementAt(i)).jid.equals(jid))
                {
                    return i;
                }
            }
            return -1;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The top dialog (an open menu) of the screen, or null. */
    static MenuWidget dialog(ListScreen screen)
    {
        java.util.Stack<?> dialogs = (java.util.Stack<?>) fieldOrFail(screen, "dialogStack");
        // Null when the stack was never created or is empty; otherwise the top entry, cast to
        // MenuWidget.
        return dialogs == null || dialogs.empty() ? null : (MenuWidget) dialogs.peek();
    }

    /** A loopback port nothing listens on. */
    static int closedPort() throws Exception
    {
        // Port 0 lets the system pick a free loopback port. Closing the socket at the end of the
        // try frees it again, so the returned number has no listener unless something binds it
        // afterwards.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            return s.getLocalPort();
        }
    }

    /** The dialog the application shows over its screen, or null. */
    static Object popup()
    {
        return fieldOrFail(AppState.getInstance(), "popup");
    }

    /** Starts the phone, takes the language the list offers first and waits for the login form. */
    static void pickLanguage() throws Exception
    {
        Servers.standIn();
        start();
        // Unlike login, this requires the language list to appear.
        waitFor("the language list", 10000, () -> current() instanceof javax.microedition.lcdui.List);
        key(FIRE);
        waitFor("the login form", 10000, () -> screen() instanceof ConnectionScreen);
    }

    /** On the login form: the user's name and password, sent with the left soft key; waits for the main screen. */
    static void signIn(String user) throws Exception
    {
        // Typing starts in the field that has focus when the form opens. Two DOWN presses reach
        // the password field, which gets "secret", the password the tests register their accounts
        // with.
        type(user);
        key(DOWN);
        key(DOWN);
        type("secret");
        key(SOFT_LEFT);
        // Allows 15 s for connecting and logging in after the left soft key submits.
        waitFor("the main screen", 15000, () -> screen() instanceof MainScreen);
    }

    /** Moves the selection of an open menu down to the entry with this command id and chooses it. */
    static void choose(MenuWidget menu, int id) throws Exception
    {
        // children holds the menu's entries. The entry under the selection is read at index
        // menu.rowHeight and read again after every DOWN.
        MenuWidget[] rows = (MenuWidget[]) field(menu, "children");
        // At most rows.length + 1 presses, so a menu with 4 entries gets up to 5 DOWN presses
        // before the assertion checks the id.
        for (int i = 0; i <= rows.length && rows[menu.rowHeight].anchorIndex != id; i++)
        {
            key(DOWN);
        }
        org.junit.Assert.assertEquals("menu row " + id, id, rows[menu.rowHeight].anchorIndex);
        key(FIRE);
    }
}

/*
 * Drives the login form's registration link and its phone-number link through one emulator run
 * that all tests share. The static started flag makes toLoginForm start the phone only on the
 * first call; later calls return to the login form from whatever form or dialog the previous test
 * left. Forms are told apart by formType, which reads the ConnectionScreen's type only while the
 * application's canvas is the shown displayable. Fields, focus and error texts are read from the
 * form's private items by reflection. Expected texts come from AppController's string table, so
 * they follow the language that was picked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Peer;

/**
 * J3 registration with captcha from the login form's link, J4 the phone number form. One phone for
 * the class; each test starts on the login form, the registration that logs in runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest
{
    /**
     * Set after the first start and never reset, because the phone keeps running from one test to
     * the next.
     */
    private static boolean started;

    @Test
    public void fieldChecksShowTheirTextsInFormOrder() throws Exception
    {
        toRegistrationForm();
        // Every field empty: the name is asked for first.
        assertRefused(text(141, text(152)));
        // Typing appends to the focused name field. "ab" is refused with text 836, and the added
        // "c" makes "abc", which passes the name check, so the next refusal concerns field 1.
        Phone.type("ab");
        assertRefused(text(836));
        Phone.type("c");
        assertRefused(text(141, text(143)));
        // After each refusal focus is back on the name field, so typeInto walks down from there.
        // Field 1 gets "abc" and then "de", becoming "abcde".
        typeInto(1, "abc");
        assertRefused(text(146));
        typeInto(1, "de");
        assertRefused(text(141, text(145)));
        // Field 2 gets "abcd" and then "abcde", matching field 1, before the last refusal with
        // text 835.
        typeInto(2, "abcd");
        assertRefused(text(144));
        typeInto(2, "e");
        assertRefused(text(835));
        // None of the refusals changed the name field's text.
        assertEquals("abc", field(0).getText());
    }

    @Test
    public void phoneFormRefusesDigitsAndNonNumbersAndSubmitsANumber() throws Exception
    {
        toLoginForm();
        // The login form's "forgot password" link opens the phone number form.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // The wait allows 5 s for form type 5.
        Phone.waitFor("the phone number form", 5000, () -> formType() == 5);
        TextField number = field(0);
        // The number field opens already holding "+".
        assertEquals("+", number.getText());

        // Digits without the country's "+", then letters after them.
        Phone.key(8);
        Phone.type("491701234567");
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(text(147), popupText());
        Phone.key(Phone.FIRE);

        // "abc" goes after the digits already in the field, giving a number with letters in it,
        // refused with text 148.
        Phone.type("abc");
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(text(148), popupText());
        Phone.key(Phone.FIRE);

        // A number the service refuses: alert 125 on the status screen, then the phone form again.
        clear(number);
        // clear has emptied the field, so the typed text is the whole number.
        Phone.type("+0123456789");
        Phone.key(Phone.SOFT_LEFT);
        // The alert is a system displayable over the canvas, which is why the wait checks
        // Phone.current() and not the form.
        Phone.waitFor("the alert", 5000, () -> Phone.current() instanceof javax.microedition.lcdui.Alert);
        javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) Phone.current();
        assertEquals(AppController.getText((short) 125), alert.getString());
        // Its OK, as the phone's soft key gives it.
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The alert's first command is sent through the display.
        Phone.display().commandAction((javax.microedition.lcdui.Command) ((java.util.Vector<?>) commands.invoke(alert)).elementAt(0), alert);
        Phone.waitFor("the phone number form", 5000, () -> formType() == 5);
        // The field is read again so that clear acts on the field of the form now shown.
        number = field(0);

        clear(number);
        Phone.type("+491701234567");
        Phone.key(Phone.SOFT_LEFT);
        // The service takes it and the login form follows.
        Phone.waitFor("the login form", 5000, () -> formType() == 3);
    }

    @Test
    public void refusedRegistrationShowsTheServerTextOnTheForm() throws Exception
    {
        // A Peer registers this name first, so the phone's registration collides with an existing
        // account.
        String taken = Peer.newName("taken");
        Peer.register(taken, "secret");
        toRegistrationForm();
        fill(taken, "secret1", "WRONG");
        Phone.key(Phone.SOFT_LEFT);
        // A wrong captcha: a new image, the name kept and the text under the captcha field.
        waitForError(text(834), 3);
        assertEquals(taken, field(0).getText());
        // The captcha field of the new form is empty.
        assertEquals("", field(3).getText());

        typeInto(1, "secret1");
        typeInto(2, "secret1");
        // With the accepted captcha Servers.CAPTCHA, the next refusal can only come from the name.
        typeInto(3, Servers.CAPTCHA);
        Phone.key(Phone.SOFT_LEFT);
        // The name is taken: the text under the name field.
        waitForError(text(517), 0);
        assertEquals(taken, field(0).getText());
    }

    @Test
    public void registrationCreatesTheAccountAndLogsIn() throws Exception
    {
        String name = Peer.newName("reg");
        toRegistrationForm();
        // items is the form's private item array; a LabeledImageItem among them is the captcha
        // picture.
        Object[] items = (Object[]) Phone.field(form(), "items");
        assertTrue("captcha image shown", java.util.Arrays.stream(items).anyMatch(i -> i instanceof LabeledImageItem));
        fill(name, "secret1", Servers.CAPTCHA);
        Phone.key(Phone.SOFT_LEFT);
        // MainScreen alone is not enough: the wait also requires a displayable on the device that
        // is not a StatusScreen.
        Phone.waitFor("the main screen", 15000, () -> AppState.getInstance().getCurrentScreen() instanceof MainScreen
                && Phone.current() != null && !(Phone.current() instanceof StatusScreen));
        // The stored account must hold the new name. A separate Peer logging in with it shows that
        // the server accepted both the name and the password.
        assertEquals(name, AppController.getStoredAccount().username);
        try (Peer self = Peer.login(name, "secret1"))
        {
            assertEquals(name, self.user);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The login form: the phone starts (picking the first language) or the current form goes back to it. */
    private static void toLoginForm() throws Exception
    {
        if (!started)
        {
            Servers.standIn();
            Phone.start();
            Phone.waitFor("the language list", 10000, () -> Phone.current() instanceof List);
            Phone.key(Phone.FIRE);
            started = true;
        }
        else if (formType() != 3)
        {
            // A dialog left open takes FIRE first; SOFT_RIGHT then leads back. The final wait
            // requires the login form with no dialog over it.
            if (Phone.popup() != null)
            {
                Phone.key(Phone.FIRE);
            }
            Phone.key(Phone.SOFT_RIGHT);
        }
        Phone.waitFor("the login form", 10000, () -> formType() == 3 && Phone.popup() == null);
    }

    /** The login form's link fetches a captcha and opens the registration form with it. */
    private static void toRegistrationForm() throws Exception
    {
        toLoginForm();
        // One DOWN from where the login form starts reaches the registration link. The 10 s wait
        // covers fetching the captcha.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the registration form", 10000, () -> formType() == 2);
    }

    private static void fill(String name, String password, String captcha) throws Exception
    {
        // The name goes into field 0, which has focus when the form opens; the other fields are
        // reached with typeInto.
        Phone.type(name);
        typeInto(1, password);
        typeInto(2, password);
        typeInto(3, captcha);
    }

    /** Types into the n-th field below the name field (where the focus stands after a check). */
    private static void typeInto(int n, String text) throws Exception
    {
        // Focus goes back to the name field and then n DOWN presses follow. The assertion stops
        // the test, instead of typing into another field, if the focus landed elsewhere.
        focusName();
        for (int i = 0; i < n; i++)
        {
            Phone.key(Phone.DOWN);
        }
        assertSame(field(n), form().getSelectedItem());
        Phone.type(text);
    }

    private static void focusName() throws Exception
    {
        // At most 6 UP presses, stopping as soon as field 0 is selected.
        for (int i = 0; i < 6 && form().getSelectedItem() != field(0); i++)
        {
            Phone.key(Phone.UP);
        }
    }

    private static void clear(TextField f) throws Exception
    {
        // At most 60 presses, so only up to 60 characters are removed.
        for (int i = 0; i < 60 && f.getText().length() > 0; i++)
        {
            Phone.key(8);
        }
    }

    /** The left soft key submits; the form refuses with a dialog of this text. */
    private static void assertRefused(String expected) throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(expected, popupText());
        Phone.key(Phone.FIRE);
        assertNull(Phone.popup());
        // After FIRE closes the dialog, focus must be on the name field, because typeInto starts
        // from there.
        assertSame(field(0), form().getSelectedItem());
    }

    /** A new registration form shows this server text below its n-th text field. */
    private static void waitForError(String expected, int n) throws Exception
    {
        // The form is rebuilt after an answer, so the text's position is checked again on every
        // poll.
        Phone.waitFor("the registration form with " + expected, 15000, () -> formType() == 2 && shownBelow(expected) == n);
    }

    /** The text field the text is shown below (-1: not shown). */
    private static int shownBelow(String expected)
    {
        try
        {
            // fields counts the text fields seen so far, and a matching TextBlockItem belongs to
            // the last of them. Items [name field, password field, text] give 2 - 1 = 1. A text
            // that comes before any field gives -1 too, the same as not found.
            int fields = 0;
            for (Object item : (Object[]) Phone.field(form(), "items"))
            {
                fields += item instanceof TextField ? 1 : 0;
                if (item instanceof TextBlockItem && expected.equals(Phone.field(item, "text")))
                {
                    return fields - 1;
                }
            }
            return -1;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static ConnectionScreen form()
    {
        ListScreen s = AppState.getInstance().getCurrentScreen();
        // Null when the application's screen is not a ConnectionScreen; formType and callers of
        // field handle that.
        return s instanceof ConnectionScreen ? (ConnectionScreen) s : null;
    }

    private static int formType()
    {
        ConnectionScreen f = form();
        try
        {
            // The form is on the phone's display, not a status screen or text box over it.
            return f != null && Phone.current() == Phone.field(AppState.getInstance(), "canvas") ? f.getScreenType() : -1;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The n-th text field of the current form. */
    private static TextField field(int n) throws ReflectiveOperationException
    {
        for (Object item : (Object[]) Phone.field(form(), "items"))
        {
            // n goes down only at each TextField passed, so field(0) is the first text field and
            // other items are skipped.
            if (item instanceof TextField && n-- == 0)
            {
                return (TextField) item;
            }
        }
        throw new AssertionError("no text field " + n);
    }

    private static String popupText() throws Exception
    {
        Phone.waitFor("a dialog", 5000, () -> Phone.popup() != null);
        // lines holds the dialog's wrapped lines. Joining them with spaces and collapsing
        // whitespace runs undoes the wrapping, so ["a  b", "c "] becomes "a b c".
        String[] lines = (String[]) Phone.field(Phone.popup(), "lines");
        assertNotNull(lines);
        return String.join(" ", lines).replaceAll("\\s+", " ").trim();
    }

    private static String text(int id)
    {
        return AppController.getString((short) id);
    }

    private static String text(int id, String arg)
    {
        // The text for this id with arg filled into it, as used for the refusals above.
        return AppController.getString((short) id, arg);
    }
}

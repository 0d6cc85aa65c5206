/*
 * Presses the phone program's keys against the local server and checks the accounts feature from
 * the main menu. A class-wide setup registers one fresh user and logs in. The tests then run in
 * name order, which matters: the account test leaves the main screen showing for the exit test,
 * and the exit test ends the program. onRoster lets a test wait until a transport's jid appears as
 * a roster contact or as a pending request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.nimbuzz.Nimbuzz;

import com.nimbuzz.controller.datatypes.RosterItem;

import stubs.Peer;

/** J26: the accounts of other communities from the main menu [9], and the exit [4]. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest
{
    /** The transport's jid among the roster items or the pending requests. */
    static boolean onRoster(String jid)
    {
        // Roster items are searched first, then the pending contacts.
        for (Object o : AppController.getRosterItems())
        {
            if (((RosterItem) o).jid.equals(jid))
            {
                return true;
            }
        }
        java.util.Vector pending = AppController.getPendingContacts();
        // The null test is part of the loop condition, so a missing pending vector just means no
        // match.
        for (int i = 0; pending != null && i < pending.size(); i++)
        {
            if (((RosterItem) pending.elementAt(i)).jid.equals(jid))
            {
                return true;
            }
        }
        return false;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        String a = Peer.newName("ac");
        // The user name is fresh for every run, so the account starts with no other accounts. The
        // first [9] relies on that.
        Peer.register(a, "secret");
        MediaTest.login(a);
    }

    @Test
    public void addingAnAccountRegistersItWithItsCommunity() throws Exception
    {
        // Settings -> Communities is used first: that screen stays the last response listener.
        SettingsTest.openSettings();
        Phone.key(Phone.FIRE);
        // The waits compare the screen state codes that SettingsTest.state returns.
        Phone.waitFor("community list", 5000, () -> SettingsTest.state() == 19);
        Phone.key(Phone.FIRE);
        Phone.waitFor("login form of the community", 5000, () -> SettingsTest.state() == 9);
        SettingsTest.home();
        MainScreen main = MainScreen.getInstance();
        Phone.key(Phone.SOFT_LEFT);
        // Entry 9 of the main soft menu. With no accounts it offers to add one (string 369)
        // instead of opening the screen.
        Phone.choose((MenuWidget) Phone.field(main, "softMenu"), 9);
        // No other accounts yet: the offer to add one, then the accounts screen.
        Phone.waitFor("dialog 369", 3000, () -> AppState.getInstance().getActivePopup() != null);
        assertEquals(AppController.getString((short) 369), MediaTest.popupText());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the accounts screen", 5000, () -> Phone.screen() instanceof AccountsScreen);

        Phone.key(Phone.SOFT_LEFT);
        // The row to pick is the service's position in the available list, so the test follows
        // whatever order that list has.
        int yahoo = MediaPlayerHelper.getAvailableServices().indexOf("yahoo");
        MediaTest.pickRow(Phone.dialog(Phone.screen()), yahoo);
        // Each enter call fills one text input: the user name first, then the password.
        Phone.enter("myyahoo");
        Phone.enter("yahoopw");
        // Waits until the typed account is the only checked row and the last text input has
        // closed, before the menu is used.
        Phone.waitFor("the typed account, checked, back on the canvas", 3000, () -> {
            SelectionList list = (SelectionList) Phone.fieldOrFail(Phone.screen(), "selector");
            return list != null && list.getCheckedCount() == 1 && !(Phone.current() instanceof TextBox);
        });
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose((MenuWidget) Phone.field(Phone.screen(), "softMenu"), 2);
        Phone.waitFor("the result", 5000, () -> AppState.getInstance().getActivePopup() != null);
        assertEquals(AppController.getString((short) 536), MediaTest.popupText());
        // One account is stored, with the community name as its resource.
        AppController[] accounts = AppController.getAccounts();
        assertEquals(1, accounts.length);
        assertEquals("myyahoo", accounts[0].username);
        assertEquals("yahoo", accounts[0].resource);
        // The community's transport took the registration and joins the roster.
        Phone.waitFor("the transport on the roster", 5000, () -> onRoster("yahoo." + Peer.DOMAIN));
        assertTrue(AppController.getRegisteredCommunities().contains("yahoo"));
        // The registration's answer left the result in place.
        assertEquals(AppController.getString((short) 536), MediaTest.popupText());

        // With no row checked nothing is added, and the result says so.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the result closed", 3000, () -> AppState.getInstance().getActivePopup() == null);
        SelectionList list = (SelectionList) Phone.fieldOrFail(Phone.screen(), "selector");
        // FIRE toggles the checked row off. The check below confirms that nothing is left checked.
        Phone.key(Phone.FIRE);
        assertEquals(0, list.getCheckedCount());
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose((MenuWidget) Phone.field(Phone.screen(), "softMenu"), 2);
        Phone.waitFor("the result", 5000, () -> AppState.getInstance().getActivePopup() != null);
        // With nothing checked, the same menu entry answers with string 535 and the account count
        // stays at one.
        assertEquals(AppController.getString((short) 535), MediaTest.popupText());
        assertEquals(1, AppController.getAccounts().length);
        Phone.key(Phone.SOFT_LEFT);

        // Back on the main screen, [9] now opens the accounts screen with the account at once.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the main screen", 3000, () -> Phone.screen() instanceof MainScreen);
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose((MenuWidget) Phone.field(main, "softMenu"), 9);
        Phone.waitFor("the accounts screen", 3000, () -> Phone.screen() instanceof AccountsScreen);
        // With an account stored, [9] goes straight to the screen and lists it. The offer popup is
        // not shown.
        assertEquals(1, ((java.util.Vector<?>) Phone.fieldOrFail(Phone.screen(), "accounts")).size());
        Phone.key(Phone.SOFT_RIGHT);
    }

    /** Main menu [4]: the exit is confirmed (853), the goodbye dialog (16) ends the program. */
    @Test
    public void exitEndsTheProgram() throws Exception
    {
        // Waits for the main screen left by the previous test, so this test depends on running
        // second.
        Phone.waitFor("the main screen", 3000, () -> Phone.screen() instanceof MainScreen);
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose((MenuWidget) Phone.field(MainScreen.getInstance(), "softMenu"), 4);
        Phone.waitFor("the confirmation", 3000, () -> AppState.getInstance().getActivePopup() != null);
        assertEquals(AppController.getString((short) 853), MediaTest.popupText());
        Phone.key(Phone.SOFT_LEFT);
        // The confirmation popup may still be active, so the goodbye is recognised by its text
        // (string 407), not just by a popup being present.
        Phone.waitFor("the goodbye", 3000, () -> AppState.getInstance().getActivePopup() != null
                && AppController.getString((short) 407).equals(text()));
        Phone.key(Phone.SOFT_LEFT);
        // The program has ended once the bridge's current MIDlet is no longer the program's
        // instance.
        Phone.waitFor("the program to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Nimbuzz.getInstance());
    }

    /**
     * Returns null instead of throwing, so a wait predicate keeps polling while the popup is being
     * replaced.
     */
    static String text()
    {
        try
        {
            return MediaTest.popupText();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}

/*
 * Runs one signed-in phone session through the roster journeys in name order: B's presence, B's
 * contact menu, removal and re-subscription, denial of a third user's request, and A's own status
 * ending in sign-out. The class setup registers both users and makes them subscribe to each other
 * directly on the XMPP server. It then publishes B's vCard and only after that signs A in, so B is
 * already in A's roster with a picture. B's session stays open for the whole class, and the tests
 * check both the phone's model (roster items, menu widgets) and the stanzas B receives. Each test
 * relies on the state the previous one left, and t5 must run last because it ends the program.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import stubs.Peer;

/**
 * J6-J9: user A logs in on the phone with B in the roster (B is a second XMPP user on prosody). The
 * roster and B's presence, the contact menu, subscription requests and A's own status, in this
 * order (the last test signs out, which ends the program).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest
{
    /** A 1x1 PNG: B's picture. */
    private static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    /**
     * Set once in login and read by every test; contact() looks a user up by this name plus the
     * localhost domain.
     */
    private static String a, b;
    /**
     * B's live session: the tests send presence as B through it and await what A's phone sends to
     * B. It is closed after all tests.
     */
    private static Peer   peerB;

    @BeforeClass
    public static void login() throws Exception
    {
        a = Peer.newName("ra");
        b = Peer.newName("rb");
        Peer.register(a, "secret");
        Peer.register(b, "secret");
        // Befriending happens before A's phone signs in, so the roster the phone fetches already
        // holds B with both subscriptions.
        befriend(a, b);
        peerB = Peer.login(b, "secret");
        peerB.send("<iq type='set' id='v'><vCard xmlns='vcard-temp'><FN>Bob Peer</FN><NICKNAME>bobby</NICKNAME>"
                + "<TITLE>Tester</TITLE><PHOTO><TYPE>image/png</TYPE><BINVAL>" + PHOTO + "</BINVAL></PHOTO></vCard></iq>");
        // Waiting for the vCard result means B's picture is stored on the server before A's phone
        // can ask for it.
        Peer.await(peerB, x -> x.contains("id='v'"));
        Phone.pickLanguage();
        Phone.signIn(a);
    }

    @AfterClass
    public static void logout() throws Exception
    {
        peerB.close();
    }

    /** J6: the roster shows the Me Area, the default group and B, whose presence changes on A's screen. */
    @Test
    public void t1_rosterFollowsPresence() throws Exception
    {
        // B logged in during setup, so B shows as available once the phone has both the roster and
        // B's presence.
        Phone.waitFor("B in the roster", 5000, () -> contact(b) != null && contact(b).getType() == RosterItem.TYPE_AVAILABLE);
        Vector rows = rows();
        // The rows are the Me Area string, the default group object, then B as the only contact;
        // assertSame checks identity, not equality.
        assertEquals("Me Area", rows.elementAt(0));
        assertSame(AppController.getDefaultGroup(), rows.elementAt(1));
        assertSame(contact(b), rows.elementAt(2));

        // Each presence from B is followed by a wait on A's side, so every change is seen on the
        // phone before the next one is sent.
        peerB.send("<presence><show>away</show><status>at lunch</status></presence>");
        Phone.waitFor("B away", 5000, () -> contact(b).getType() == RosterItem.TYPE_AWAY);
        Phone.waitFor("B's status line", 5000, () -> "at lunch".equals(contact(b).getLayout().statusLine));
        peerB.send("<presence><show>dnd</show></presence>");
        Phone.waitFor("B busy", 5000, () -> contact(b).getType() == RosterItem.TYPE_DND);
        peerB.send("<presence type='unavailable'/>");
        // Offline is checked through isOnline rather than a type constant.
        Phone.waitFor("B offline", 5000, () -> !contact(b).isOnline());
        // An empty presence is plain availability, which brings back the available type.
        peerB.send("<presence/>");
        Phone.waitFor("B online again", 5000, () -> contact(b).getType() == RosterItem.TYPE_AVAILABLE);

        // The selection resting on B's row fetches B's picture for the avatar column; nothing opens.
        Phone.key(Phone.RIGHT);
        // The avatar cache is keyed by the roster item's id.
        Phone.waitFor("B's picture", 5000, () -> AppState.getAvatarCache().getAvatar(contact(b).getId()) != null);
        assertSame(MainScreen.getInstance(), Phone.screen());
        assertEquals(1, AppState.getAvatarCache().getAvatar(contact(b).getId()).getWidth());
    }

    /** J8: each entry of B's contact menu opens what its label says. */
    @Test
    public void t2_contactMenuEntries() throws Exception
    {
        openContactMenu();
        // The string fixes both the entries and their order; a null label prints as empty text, as
        // in -1:.
        assertEquals("12:Chat 97:Contact info 91:Move to group 92:Send file 76:Send message 87:Start group chat "
                + "15:Profile -1: 16:Contact ", describe(Phone.dialog(MainScreen.getInstance())));

        choose(97);
        Phone.waitFor("B's information", 5000, () -> Phone.screen() instanceof ContactOptionsScreen);
        // The info screen keeps B's details in its rosterEntry field, filled from the vCard B
        // published in setup.
        AppController info = (AppController) Phone.field(Phone.screen(), "rosterEntry");
        assertEquals("bobby", info.nickname);
        assertEquals("Tester", info.titles);
        home();

        openContactMenu();
        choose(15);
        Phone.waitFor("B's profile", 5000, () -> Phone.screen() instanceof ContactOptionsScreen);
        assertEquals("bobby", ((AppController) Phone.field(Phone.screen(), "rosterEntry")).nickname);
        home();

        openContactMenu();
        choose(76);
        enter("hi from the menu");
        // The check is made where B receives the message, so it passes only if the phone sent it
        // over XMPP.
        Peer.await(peerB, x -> x.startsWith("<message") && x.contains(">hi from the menu</body>"));
        home();

        openContactMenu();
        choose(92);
        // For Send file, only the class of the displayable that opens is checked.
        Phone.waitFor("the camera for the file", 5000, () -> Phone.current().getClass().getName().startsWith("unnamed.Controller"));
        home();

        openContactMenu();
        choose(87);
        Phone.waitFor("the group chat", 5000, () -> Phone.screen() instanceof ChatSession);
        home();

        openContactMenu();
        choose(16);
        // Entry 16 opens a second menu with its own entries; 20 opens the name editor.
        assertEquals("18:Open 19:Remove 20:Edit ", describe(Phone.dialog(MainScreen.getInstance())));
        choose(20);
        Phone.waitFor("the name editor", 5000, () -> Phone.current() instanceof TextBox);
        // The editor starts from B's nickname in the roster, or from empty text when B has none.
        assertEquals(contact(b).nickname == null ? "" : contact(b).nickname, ((TextBox) Phone.current()).getString());
        home();

        openContactMenu();
        choose(91);
        enter("Friends");
        // Filing B in Friends changes the roster item's groups. The next wait needs no home() call
        // because this entry returns to the main screen canvas.
        Phone.waitFor("B filed in the group", 5000,
                () -> contact(b).groups != null && contact(b).groups.length == 1 && "Friends".equals(contact(b).groups[0]));
        Phone.waitFor("the main screen", 5000, () -> Phone.screen() instanceof MainScreen && Phone.current() == canvas());

        openContactMenu();
        choose(12);
        Phone.waitFor("the chat with B", 5000, () -> Phone.screen() instanceof ChatSession);
        assertTrue(((ChatSession) Phone.screen()).containsItem(contact(b)));
        // Closing the chat [2] leaves B, who is in a group, on the main screen.
        int tabs = ChatTest.view().getItems().size();
        ChatTest.softMenu(2);
        Phone.waitFor("B's tab closed", 5000, () -> ChatTest.view().getItems().size() == tabs - 1);
        assertNotNull(contact(b));
        home();
        // Back on the main screen the roster is laid out again.
        assertTrue(rows().contains(contact(b)));
    }

    /** J9 and J8 remove: A removes B (on the server too); B asks again, A accepts and B's acceptance shows. */
    @Test
    public void t3_removeAndAcceptRequest() throws Exception
    {
        openContactMenu();
        choose(16);
        // Entry 16 opens the submenu, and 19 removes B. The confirmation popup is kept so that a
        // later wait can tell the removal notice apart from it.
        choose(19);
        Phone.waitFor("the confirmation", 5000, () -> Phone.popup() != null);
        Object confirmation = Phone.popup();
        Phone.key(Phone.SOFT_LEFT);
        // B receiving an unsubscribe shows the removal reached the server, not only the phone's
        // list.
        Peer.await(peerB, x -> x.contains("type='unsubscribe'"));
        // contact(b) is null at this point, so the second clause checks that the list holds no
        // null row.
        Phone.waitFor("B gone from the roster", 5000, () -> contact(b) == null && !rows().contains(contact(b)));
        Phone.waitFor("the notice of the removal", 5000, () -> Phone.popup() != null && Phone.popup() != confirmation);
        Phone.key(Phone.SOFT_LEFT);

        peerB.send("<presence to='" + a + "@localhost' type='subscribe'/>");
        // Exactly one pending request is expected in slot 3, the one B just sent.
        Phone.waitFor("the request notice", 5000, () -> AppState.pendingCounts[3] == 1);
        // The right soft key opens the request dialog, and the left one accepts it.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the request dialog", 5000, () -> Phone.popup() != null);
        Phone.key(Phone.SOFT_LEFT);
        // Accepting sends B a subscribed and also a subscribe of A's own, since the removal ended
        // both directions.
        Peer.await(peerB, x -> x.contains("type='subscribed'"));
        Peer.await(peerB, x -> x.contains("type='subscribe'"));
        assertEquals(0, AppState.pendingCounts[3]);
        // Only once B approves A's subscribe does B return to A's roster as available.
        peerB.send("<presence to='" + a + "@localhost' type='subscribed'/>");
        Phone.waitFor("B back in the roster and online", 5000,
                () -> contact(b) != null && contact(b).getType() == RosterItem.TYPE_AVAILABLE);
        assertTrue(rows().contains(contact(b)));
    }

    /** J9 deny: the requester hears the refusal and the request is no longer pending. */
    @Test
    public void t4_denyRequest() throws Exception
    {
        String d = Peer.newName("rd");
        Peer.register(d, "secret");
        try (Peer peerD = Peer.login(d, "secret"))
        {
            peerD.send("<presence to='" + a + "@localhost' type='subscribe'/>");
            // D is a fresh user and t3 left the count at zero, so the count is again exactly 1.
            Phone.waitFor("the request notice", 5000, () -> AppState.pendingCounts[3] == 1);
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the request dialog", 5000, () -> Phone.popup() != null);
            // In the request dialog, the right soft key refuses, and D receives unsubscribed.
            Phone.key(Phone.SOFT_RIGHT);
            Peer.await(peerD, x -> x.contains("type='unsubscribed'"));
            Phone.waitFor("the request answered", 5000,
                    () -> AppState.pendingCounts[3] == 0 && AppController.getPendingContacts().isEmpty());
            // notificationType is back at -1 once the request is answered.
            assertEquals(-1, AppState.notificationType);
        }
    }

    /** J7: own status from the Me Area reaches B; own profile; sign out ends the session. */
    @Test
    public void t5_ownStatusProfileAndSignOut() throws Exception
    {
        // The status text of the settings goes out with each status.
        AppController.getSettings().statusText = "working";
        openStatusMenu();
        // Entry 84 appears once per status, so the second argument picks by index. The stanzas
        // awaited show the mapping: 1 away, 2 dnd, 3 unavailable, 0 plain presence.
        choose(84, 1);
        fromA(x -> x.contains(">away</show>") && x.contains(">working</status>"));
        openStatusMenu();
        choose(84, 2);
        fromA(x -> x.contains(">dnd</show>"));
        // Invisible keeps the session available; the server (its stand-in module) shows B the user
        // offline until the next status.
        openStatusMenu();
        choose(84, 3);
        fromA(x -> x.contains("type='unavailable'"));
        openStatusMenu();
        choose(84, 0);
        // Plain availability has no show element and no type; stanzas carrying a delay element are
        // also kept from matching.
        fromA(x -> !x.contains("<show") && !x.contains("type=") && !x.contains("<delay"));

        // LEFT brings the selection back to the Me Area. Its entry 48 opens the own profile, which
        // is the same screen class as a contact's info, in mode 2.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        choose(48);
        Phone.waitFor("the own profile", 5000, () -> Phone.screen() instanceof ContactOptionsScreen);
        assertEquals(2, Phone.field(Phone.screen(), "mode"));
        home();

        openStatusMenu();
        // Entry 109 signs out once it is confirmed. Afterwards the current MIDlet is no longer the
        // app's instance, so nothing can run on the phone after this.
        choose(109);
        Phone.waitFor("the confirmation", 5000, () -> Phone.popup() != null);
        Phone.key(Phone.SOFT_LEFT);
        fromA(x -> x.contains("type='unavailable'"));
        Phone.waitFor("the program to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Nimbuzz.getInstance());
    }

    // ------------------------------------------------------------------ helpers

    /** Makes a and b subscribed to each other on the server. */
    private static void befriend(String a, String b) throws Exception
    {
        // Both users log in directly. The four presence stanzas build a mutual subscription: a
        // asks, b approves and asks back, then a approves.
        try (Peer pa = Peer.login(a, "secret"); Peer pb = Peer.login(b, "secret"))
        {
            pa.send("<presence to='" + pb.jid() + "' type='subscribe'/>");
            Peer.await(pb, x -> x.contains("type='subscribe'"));
            pb.send("<presence to='" + pa.jid() + "' type='subscribed'/>");
            pb.send("<presence to='" + pa.jid() + "' type='subscribe'/>");
            Peer.await(pa, x -> x.contains("type='subscribe'"));
            pa.send("<presence to='" + pb.jid() + "' type='subscribed'/>");
            // b's plain available presence reaches a only once a is subscribed to b, so when it
            // arrives both subscriptions are stored.
            Peer.await(pa, x -> x.startsWith("<presence") && x.contains("from='" + pb.jid() + "/") && !x.contains("type="));
        }
    }

    /** Waits until B receives a presence of A's phone that matches (a read timeout fails the test). */
    private static void fromA(Predicate<String> match) throws Exception
    {
        // The from prefix ends in a slash, so it matches any resource of A's phone but not the
        // bare jid.
        Peer.await(peerB, x -> x.startsWith("<presence") && x.contains("from='" + a + "@localhost/") && match.test(x));
    }

    private static RosterItem contact(String user)
    {
        // Returns null when the user is not in the phone's roster, which t3 waits for after the
        // removal.
        return AppController.findRosterItem(user + "@localhost");
    }

    private static Vector rows()
    {
        return (Vector) Phone.fieldOrFail(MainScreen.getInstance().rosterList, "items");
    }

    private static Object canvas()
    {
        // The main screen check compares the current displayable with this canvas field of the app
        // state.
        return Phone.fieldOrFail(AppState.getInstance(), "canvas");
    }

    private static String describe(MenuWidget m) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (MenuWidget w : (MenuWidget[]) Phone.field(m, "children"))
        {
            sb.append(w.anchorIndex).append(':').append(w.text == null ? "" : w.text).append(' ');
        }
        return sb.toString();
    }

    /** The roster row of B (the last row) selected and opened: its contact menu. */
    private static void openContactMenu() throws Exception
    {
        // RIGHT moves to B's row. If the first FIRE opens no menu, a second FIRE is pressed.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        if (Phone.dialog(MainScreen.getInstance()) == null)
        {
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor("the contact menu", 3000, () -> Phone.dialog(MainScreen.getInstance()) != null);
    }

    /** The Me Area (the first row) opened, then its status entry [8]. */
    private static void openStatusMenu() throws Exception
    {
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        // 8 is the status entry of the Me Area menu, whose submenu must be open before choose(84,
        // n).
        choose(8);
        assertNotNull(Phone.dialog(MainScreen.getInstance()));
    }

    private static void choose(int command) throws Exception
    {
        choose(command, -1);
    }

    /** Moves the selection of the open menu down to the entry with the command (the n-th such entry) and presses FIRE. */
    private static void choose(int command, int n) throws Exception
    {
        MenuWidget m = Phone.dialog(MainScreen.getInstance());
        MenuWidget[] entries = (MenuWidget[]) Phone.field(m, "children");
        int target = -1;
        // The loop stops at the first match; with n < 0 any index matches.
        for (int i = 0; i < entries.length && target == -1; i++)
        {
            if (entries[i].anchorIndex == command && (n < 0 || entries[i].index == n))
            {
                target = i;
            }
        }
        assertTrue("menu entry " + command + " in " + describe(m), target >= 0);
        // The selected row is kept in the field rowHeight.
        for (int i = 0; i < 2 * entries.length && ((Integer) Phone.field(m, "rowHeight")) != target; i++)
        {
            Phone.key(Phone.DOWN);
        }
        assertEquals(target, Phone.field(m, "rowHeight"));
        Phone.key(Phone.FIRE);
    }

    /** Writes into the text box that opened and confirms it with its OK command. */
    private static void enter(String text) throws Exception
    {
        Phone.waitFor("a text box", 5000, () -> Phone.current() instanceof TextBox);
        TextBox box = (TextBox) Phone.current();
        // getCommands is called by reflection with its access opened, to find the box's OK
        // command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(box))
        {
            if (((Command) c).getCommandType() == Command.OK)
            {
                // The text is set only once an OK command is found. The command is then fired
                // through the display, as a user's press would be.
                box.setString(text);
                Phone.display().commandAction((Command) c, box);
                return;
            }
        }
        throw new AssertionError("no OK command on the text box");
    }

    /** Back to the main screen from wherever an entry led. */
    private static void home() throws Exception
    {
        // callSerially runs showMainScreen on the display's event thread rather than the test
        // thread. The wait then checks that both the screen and the canvas are current.
        Nimbuzz.getDisplay().callSerially(() -> AppState.getInstance().showMainScreen());
        Phone.waitFor("the main screen", 5000, () -> Phone.screen() instanceof MainScreen && Phone.current() == canvas());
    }
}

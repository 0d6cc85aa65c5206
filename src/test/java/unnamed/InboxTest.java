/*
 * Tests the inbox, which other accounts fill while the phone is logged in or away.
 * AppController.getUnreadCount counts messages as kind 1 and subscription requests as kind 5, and
 * the inbox lists them in items2 under a mode: 1 for messages, 5 for requests, 8 for all. The
 * tests open, filter and delete rows and check the effects on the peers' sessions. menu and choose
 * are the keypad helpers the other test classes share: menu finds the menu that keys would reach,
 * and choose opens the left soft menu if none is open and selects a command by number.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Stack;
import java.util.Vector;

import org.junit.Test;

import stubs.Peer;

/** J15: the inbox (ContactListScreen with NotificationList) filled by what others send. */
public class InboxTest
{
    /** The menu the keys act on: the top dialog, or the open soft menu. */
    static MenuWidget menu() throws Exception
    {
        // Checks in priority order: the top of the dialog stack, then the top of the overlay
        // stack, then the secondary menu, then the open soft menu; it returns null when none of
        // these shows.
        ListScreen s = Phone.screen();
        Stack st = (Stack) Phone.field(s, "dialogStack");
        if (st != null && !st.isEmpty())
        {
            return (MenuWidget) st.peek();
        }
        Stack over = (Stack) Phone.field(s, "overlayStack");
        if (over != null && !over.isEmpty())
        {
            return (MenuWidget) over.peek();
        }
        if ((Boolean) Phone.field(s, "secondaryMode"))
        {
            return (MenuWidget) Phone.field(s, "secondaryMenu");
        }
        if ((Boolean) Phone.field(s, "menuOpen"))
        {
            return (MenuWidget) Phone.field(s, "softMenu");
        }
        return null;
    }

    /** Opens the left soft menu when none shows, moves down to the row of the command and selects it. */
    static void choose(int command) throws Exception
    {
        if (menu() == null)
        {
            // With no menu showing, SOFT_LEFT opens the soft menu.
            Phone.key(Phone.SOFT_LEFT);
        }
        // menu() is called again because pressing the key changed which menu shows.
        Phone.choose(menu(), command);
    }

    /** What b sent while a was offline and c's request reach a's inbox; open, deny, filter, delete all. */
    @Test
    public void offlineMessageAndRequestReachTheInbox() throws Exception
    {
        String a = Peer.newName("ia"), b = Peer.newName("ib"), c = Peer.newName("ic");
        Peer.register(a, "secret");
        Peer.register(b, "secret");
        Peer.register(c, "secret");
        Peer.friends(a, b);
        try (Peer pb = Peer.login(b, "secret"))
        {
            // b sends while a is offline, so the message can only reach a when a logs in.
            pb.message(a + "@localhost", "while you were away");
            // Waiting for the ping reply before the session closes lets the server take the
            // message first.
            pb.send("<iq type='get' id='p'><ping xmlns='urn:xmpp:ping'/></iq>");
            Peer.await(pb, "id='p'");
        }
        try (Peer pc = Peer.login(c, "secret"))
        {
            // a logs in while c is online, so c's request can be sent while the phone is
            // connected.
            Phone.login(a);
            // b's presence reloads the main screen: the notice stays while the message is unread.
            Phone.waitFor("the message", 10000, () -> AppController.getUnreadCount(1) == 1);
            try (Peer pb = Peer.login(b, "secret"))
            {
                Phone.waitFor("b online", 5000, () -> AppController.findRosterItem(b + "@localhost").isOnline());
            }
            // A notice type other than -1 is still set after b's presence has reloaded the main
            // screen.
            assertTrue(AppState.notificationType != -1);
            pc.send("<presence to='" + a + "@localhost' type='subscribe'/>");
            Phone.waitFor("the message and the request", 10000,
                    () -> AppController.getUnreadCount(1) == 1 && AppController.getUnreadCount(5) == 1);
            // The main menu, once rebuilt with the request, counts both.
            Phone.waitFor("the menu's count", 5000, () -> {
                for (MenuWidget row : (MenuWidget[]) Phone.fieldOrFail(Phone.screen(), "menuItems"))
                {
                    if (row.anchorIndex == 100)
                    {
                        return row.text.endsWith(" (2)");
                    }
                }
                return false;
            });
            Phone.key(Phone.SOFT_LEFT);
            // The soft menu built from that main menu shows the same count.
            for (MenuWidget row : (MenuWidget[]) Phone.field(menu(), "children"))
            {
                if (row.anchorIndex == 100)
                {
                    assertTrue(row.text, row.text.endsWith(" (2)"));
                }
            }
            // The first SOFT_RIGHT closes the soft menu.
            Phone.key(Phone.SOFT_RIGHT);
            // The right soft key on the main screen offers the pending messages; they open in the inbox.
            Phone.key(Phone.SOFT_RIGHT);
            // It counts the message and the request, whose entry [64] opens the requests.
            String counts = "";
            for (MenuWidget row : (MenuWidget[]) Phone.field(menu(), "children"))
            {
                if (row.anchorIndex == 65 || row.anchorIndex == 64)
                {
                    // The last four characters of each label are its count, for example " (1)", so
                    // the string records each row's number and count in menu order.
                    counts += row.anchorIndex + row.text.substring(row.text.length() - 4);
                }
            }
            assertEquals("65 (1)64 (1)", counts);
            choose(65);
            ListScreen inbox = Phone.screen();
            // Command 65 opens the inbox in mode 1, which holds the single message.
            assertEquals(1, Phone.field(inbox, "mode"));
            Vector rows = (Vector) Phone.field(inbox, "items2");
            assertEquals(1, rows.size());
            assertEquals("while you were away", ((Message) rows.elementAt(0)).text);
            // Opening the message opens the chat with its sender.
            Phone.key(Phone.FIRE);
            Phone.waitFor("the chat", 5000, () -> Phone.screen() instanceof ChatSession);
            assertTrue(((ChatSession) Phone.screen()).containsItem(AppController.findRosterItem(b + "@localhost")));
            // Opening the message from the inbox marks it read.
            assertEquals(0, AppController.getUnreadCount(1));
            // The message and its read flag are in the record store: read again as after a restart.
            ((java.util.Hashtable<?, ?>) Phone.field(AppController.class, "slots")).clear();
            assertEquals("while you were away", ((Message) AppController.getMessages(1, false).elementAt(0)).text);
            assertEquals(0, AppController.getUnreadCount(1));
            // The whole inbox from the main menu: the request (newest) and the message.
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("main screen", 5000, () -> Phone.screen() instanceof MainScreen);
            choose(100);
            choose(101);
            inbox = Phone.screen();
            // Commands 100 then 101 open the inbox in mode 8, where the request, being newer, is
            // the first row.
            assertEquals(8, Phone.field(inbox, "mode"));
            rows = (Vector) Phone.field(inbox, "items2");
            assertEquals(2, rows.size());
            assertEquals(c + "@localhost", ((Message) rows.elementAt(0)).jid);
            // Delete [1] on the request, confirmed: the server tells c it is refused.
            choose(1);
            Phone.key(Phone.SOFT_LEFT);
            assertTrue(Peer.await(pc, "unsubscribed").contains(a + "@localhost"));
            // getStoredVector, which held the request, is now empty, and only the message is left
            // in the list.
            assertEquals(0, AppController.getStoredVector().size());
            assertEquals(1, ((Vector) Phone.field(Phone.screen(), "items2")).size());
            // Filter [4]: the messages alone.
            choose(4);
            // Filter 4 followed by 5 switches to mode 1, the messages alone.
            choose(5);
            assertEquals(1, Phone.field(Phone.screen(), "mode"));
            assertEquals(1, ((Vector) Phone.field(Phone.screen(), "items2")).size());
            // Delete all [2], confirmed: nothing is left.
            choose(2);
            Phone.key(Phone.SOFT_LEFT);
            assertEquals(0, AppController.getMessages(1, false).size());
            // After delete all, items2 is null, not an empty vector.
            assertNull(Phone.field(Phone.screen(), "items2"));
        }
    }

    /** In the whole inbox (mode 8) rows are newest first across kinds: deleting one request removes that one. */
    @Test
    public void requestsDeletedFromTheWholeInbox() throws Exception
    {
        String a = Peer.newName("ia"), c1 = Peer.newName("ic"), c2 = Peer.newName("ic");
        Peer.register(a, "secret");
        Peer.register(c1, "secret");
        Peer.register(c2, "secret");
        try (Peer p1 = Peer.login(c1, "secret"); Peer p2 = Peer.login(c2, "secret"))
        {
            Phone.login(a);
            p1.send("<presence to='" + a + "@localhost' type='subscribe'/>");
            // Waiting for each request before sending the next fixes their order, so c2's request
            // is the newer one.
            Phone.waitFor("the first request", 10000, () -> AppController.getUnreadCount(5) == 1);
            p2.send("<presence to='" + a + "@localhost' type='subscribe'/>");
            Phone.waitFor("the second request", 10000, () -> AppController.getUnreadCount(5) == 2);
            choose(100);
            choose(101);
            Vector rows = (Vector) Phone.field(Phone.screen(), "items2");
            // Newest first: c2's request is on top, c1's below it.
            assertEquals(c2 + "@localhost", ((Message) rows.elementAt(0)).jid);
            assertEquals(c1 + "@localhost", ((Message) rows.elementAt(1)).jid);
            // Deleting the selected top row refuses c2's request only, and c1's request stays
            // stored.
            choose(1);
            Phone.key(Phone.SOFT_LEFT);
            assertTrue(Peer.await(p2, "unsubscribed").contains(a + "@localhost"));
            Vector left = AppController.getStoredVector();
            assertEquals(1, left.size());
            assertEquals(c1 + "@localhost", ((Message) left.elementAt(0)).jid);
            // Delete all [2] refuses the other request on the server too.
            choose(2);
            Phone.key(Phone.SOFT_LEFT);
            assertTrue(Peer.await(p1, "unsubscribed").contains(a + "@localhost"));
            assertEquals(0, AppController.getStoredVector().size());
            assertNull(Phone.field(Phone.screen(), "items2"));
        }
    }

    /** A request opened in the requests list (filter [4] -> [7]) adds its sender: the server passes on the approval. */
    @Test
    public void openedRequestAddsTheContact() throws Exception
    {
        String a = Peer.newName("ia"), c = Peer.newName("ic");
        Peer.register(a, "secret");
        Peer.register(c, "secret");
        try (Peer pc = Peer.login(c, "secret"))
        {
            Phone.login(a);
            pc.send("<presence to='" + a + "@localhost' type='subscribe'/>");
            Phone.waitFor("the request", 10000, () -> AppController.getUnreadCount(5) == 1);
            choose(100);
            choose(101);
            choose(4);
            choose(7);
            // Filter 4 then 7 gives mode 5, the requests alone.
            assertEquals(5, Phone.field(Phone.screen(), "mode"));
            assertEquals(1, ((Vector) Phone.field(Phone.screen(), "items2")).size());
            // FIRE on the only request accepts it; the server passes "subscribed" to c, and c
            // joins a's roster.
            Phone.key(Phone.FIRE);
            assertTrue(Peer.await(pc, "type='subscribed'").contains(a + "@localhost"));
            assertNotNull(AppController.findRosterItem(c + "@localhost"));
        }
    }
}

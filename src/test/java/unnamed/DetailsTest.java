/*
 * Drives a logged-in phone through a contact's details screen, with Peer sessions that set up the
 * accounts, publish a vCard and check what the server received. Each test registers new names and
 * logs the phone in as a. It then switches display pictures off and opens the details from b's
 * contact menu before it works that screen's menu. Commands are picked by number through
 * InboxTest.choose and popups are read with GroupsTest.popup. Screen state is read from private
 * fields through Phone.field, and texts gathers the visible text rows.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import com.nimbuzz.controller.datatypes.RosterItem;

import stubs.Peer;

/** J25: a contact's details (ContactOptionsScreen) and what its menu does. */
public class DetailsTest
{
    @Test
    public void detailsShowTheCardAndSendContactsListsTheOthers() throws Exception
    {
        // registerFriends puts b and c on a's roster, and both the details and the send-contacts
        // list depend on that.
        String a = Peer.newName("da"), b = Peer.newName("db"), c = Peer.newName("dc");
        Peer.registerFriends(a, b, c);
        // b's session exists only to publish its card, and the try closes it once the server has
        // answered.
        try (Peer pb = Peer.login(b, "secret"))
        {
            pb.send("<iq type='set' id='v'><vCard xmlns='vcard-temp'><NICKNAME>Bobby</NICKNAME><N><GIVEN>Bob</GIVEN>"
                    + "<FAMILY>Builder</FAMILY></N><TITLE>Engineer</TITLE></vCard></iq>");
            // Waiting for the reply with id 'v' means the card is stored before the phone asks for
            // it, so the details cannot show an empty card.
            Peer.await(pb, "id='v'");
        }
        Phone.login(a);
        // Display pictures off: the roster's picture thread would open the selected contact over the details.
        AppController.setAvatarEnabled(false);
        // Contact menu [97]: the server's card of b.
        Phone.contactMenu(b + "@localhost");
        InboxTest.choose(97);
        // The card is fetched from the server, so the screen can take several seconds to appear.
        Phone.waitFor("the details", 10000, () -> Phone.screen() instanceof ContactOptionsScreen);
        ListScreen s = Phone.screen();
        // The heading uses the card's nickname "Bobby", not the account name; the third test,
        // where b has no card, gets "Details of " plus b's name.
        assertEquals("Details of Bobby", Phone.field(s, "messageText"));
        // GIVEN and FAMILY are joined into the single row "Bob Builder", and TITLE gets a row of
        // its own; texts skips every row that is not a TextBlockItem.
        assertEquals(Arrays.asList("Bob Builder", "Engineer"), texts(s));
        // Send contacts [2] (state 2): the other contacts to check, without b.
        InboxTest.choose(2);
        assertEquals(2, Phone.field(s, "state"));
        Vector<?> others = (Vector<?>) Phone.field(s, "contacts");
        // a's roster holds b and c, and b is the contact being sent, so exactly one row remains.
        assertEquals(1, others.size());
        // elementAt(0) is the only row, so c must be the contact listed.
        assertEquals(c + "@localhost", ((RosterItem) others.elementAt(0)).jid);
        // c checked, OK: the contacts are sent.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("The contacts were sent.", GroupsTest.popup());
        // c receives b's card as a message; no roster group changes.
        try (Peer pc = Peer.login(c, "secret"))
        {
            // The first stanza c receives must carry b's nickname, jid and title, which shows the
            // card travelled as a message.
            String card = Peer.await(pc, "<message");
            assertTrue(card, card.contains("Bobby") && card.contains(b + "@localhost") && card.contains("Engineer"));
        }
        try (Peer pa = Peer.login(a, "secret"))
        {
            // A roster query from a second session of a checks on the server that sending contacts
            // filed nobody into a group.
            pa.send("<iq type='get' id='q'><query xmlns='jabber:iq:roster'/></iq>");
            assertFalse(Peer.await(pa, "id='q'").contains("<group"));
        }
        // Its OK shows the details again, and Back leaves them for the screen they were opened from.
        Phone.key(Phone.SOFT_LEFT);
        // The screen object is the same one, not a rebuilt copy, after the confirmation closes.
        assertSame(s, Phone.screen());
        assertEquals(1, Phone.field(s, "state"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the main screen", 5000, () -> Phone.screen() instanceof MainScreen);
    }

    /** Send contacts with nothing checked asks for one; its notice closes back to the details, whose contact menu opens the chat. */
    @Test
    public void sendContactsNeedsOneChecked() throws Exception
    {
        String a = Peer.newName("da"), b = Peer.newName("db"), c = Peer.newName("dc");
        Peer.registerFriends(a, b, c);
        // This test skips the vCard step, so the heading here is irrelevant and only the menu
        // behaviour is checked.
        Phone.login(a);
        AppController.setAvatarEnabled(false);
        Phone.contactMenu(b + "@localhost");
        InboxTest.choose(97);
        Phone.waitFor("the details", 10000, () -> Phone.screen() instanceof ContactOptionsScreen);
        ListScreen s = Phone.screen();
        InboxTest.choose(2);
        // SOFT_LEFT with no row checked gives the notice instead of sending.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("Please select at least one contact.", GroupsTest.popup());
        // Closing the notice returns to the same screen in state 1, the details, rather than
        // staying in the list.
        Phone.key(Phone.SOFT_LEFT);
        assertSame(s, Phone.screen());
        assertEquals(1, Phone.field(s, "state"));
        // Contact [1] -> chat [12] opens the chat with b.
        InboxTest.choose(1);
        InboxTest.choose(12);
        Phone.waitFor("the chat", 5000, () -> Phone.screen() instanceof ChatSession);
        // The chat must hold b's roster item, which proves the details' menu acted on b and not on
        // another contact.
        assertTrue(((ChatSession) Phone.screen()).containsItem(AppController.findRosterItem(b + "@localhost")));
    }

    /** Contact [16] -> Open [18] shows the details; their Move to group [13] files the contact, Delete [3] removes it on the server. */
    @Test
    public void openShowsTheDetailsWhoseMenuMovesAndDeletes() throws Exception
    {
        // b publishes no card here, so the heading falls back to b's name.
        String a = Peer.newName("da"), b = Peer.newName("db");
        Peer.registerFriends(a, b);
        Phone.login(a);
        AppController.setAvatarEnabled(false);
        String jid = b + "@localhost";
        Phone.contactMenu(jid);
        InboxTest.choose(16);
        InboxTest.choose(18);
        Phone.waitFor("the details", 10000, () -> Phone.screen() instanceof ContactOptionsScreen);
        assertEquals("Details of " + b, Phone.field(Phone.screen(), "messageText"));
        InboxTest.choose(1);
        InboxTest.choose(13);
        // Phone.enter types the group name into the text box the Move command opens.
        Phone.enter("Work");
        // The group change comes back from the server as a roster update, so the check polls until
        // b holds exactly the one group "Work".
        Phone.waitFor("b filed in Work", 5000, () -> {
            RosterItem r = AppController.findRosterItem(jid);
            return r != null && r.groups != null && Arrays.asList(r.groups).equals(Arrays.asList("Work"));
        });
        // Moving b to a group leaves its nickname as it was.
        assertEquals(b, AppController.findRosterItem(jid).nickname);
        // The box closes back to the details.
        Phone.waitFor("the details again", 5000, () -> Phone.screen() instanceof ContactOptionsScreen && !(Phone.current() instanceof javax.microedition.lcdui.TextBox));
        InboxTest.choose(3);
        assertEquals("Do you want to delete this entry?", GroupsTest.popup());
        // SOFT_LEFT confirms the deletion.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("b gone from the roster", 5000, () -> AppController.findRosterItem(jid) == null);
        try (Peer pa = Peer.login(a, "secret"))
        {
            pa.send("<iq type='get' id='q'><query xmlns='jabber:iq:roster'/></iq>");
            // A fresh roster query from a second session of a proves the removal reached the
            // server, not just the phone.
            assertFalse(Peer.await(pa, "id='q'").contains(jid));
        }
    }

    /**
     * Collects, in screen order, the text of each TextBlockItem in the screen's items array and
     * skips every other kind of item; the result is empty when there are none.
     */
    static java.util.List<String> texts(ListScreen s) throws Exception
    {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (Object o : (Object[]) Phone.field(s, "items"))
        {
            if (o instanceof TextBlockItem)
            {
                l.add(String.valueOf(Phone.field(o, "text")));
            }
        }
        return l;
    }
}

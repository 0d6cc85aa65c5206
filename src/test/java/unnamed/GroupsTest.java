/*
 * Tests the groups screen opened by main-menu command 52: its rows, the roster pushes its changes
 * send to a second session of the same account, the main screen's roster under a group filter, and
 * the view option that hides offline contacts. labels reads the group rows as "name
 * (online/total)" and roster reads the jids the main screen lists. shown reads the same list under
 * its lock, for polling. open moves to a row and opens that row's menu. popup joins the lines of
 * the active popup and is also used by DetailsTest and InboxTest.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import com.nimbuzz.controller.datatypes.RosterItem;

import stubs.Peer;

/** J10: the groups screen (ContactListScreen2) from the main menu, its changes reaching the server roster, and the roster filter. */
public class GroupsTest
{
    @Test
    public void createEditRenameFilterAndDeleteAGroup() throws Exception
    {
        String a = Peer.newName("ga"), b = Peer.newName("gb"), c = Peer.newName("gc");
        Peer.registerFriends(a, b, c);
        Phone.login(a);
        // A second session of a watches the roster pushes the server sends for each change.
        try (Peer pa = Peer.login(a, "secret"))
        {
            InboxTest.choose(52);
            // "(0/2)" means none online out of two contacts, so the all group starts as the only
            // row.
            assertEquals(Arrays.asList("Contacts (0/2)"), labels());
            // New group [2]: named, then both contacts checked and saved.
            InboxTest.choose(2);
            // After the name is entered, FIRE checks the first contact, DOWN moves to the second
            // and FIRE checks it, then SOFT_LEFT saves.
            Phone.enter("Friends");
            Phone.key(Phone.FIRE);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.SOFT_LEFT);
            assertEquals("The group was created.", popup());
            // One roster push comes per contact saved into the group, so the name is awaited
            // twice.
            Peer.await(pa, ">Friends</group>");
            Peer.await(pa, ">Friends</group>");
            Phone.key(Phone.SOFT_LEFT);
            // SOFT_LEFT dismisses the notice, after which the new group is listed with both
            // members.
            assertEquals(Arrays.asList("Contacts (0/2)", "Friends (0/2)"), labels());
            // Rename [5] -> [13].
            open(1);
            InboxTest.choose(5);
            InboxTest.choose(13);
            Phone.enter("Family");
            // The rename re-sends both members with the new group name, so again two pushes are
            // awaited.
            Peer.await(pa, ">Family</group>");
            Peer.await(pa, ">Family</group>");
            Phone.key(Phone.SOFT_LEFT);
            assertEquals(Arrays.asList("Contacts (0/2)", "Family (0/2)"), labels());
            // Edit members [5] -> [12]: the first contact is taken out.
            open(1);
            InboxTest.choose(5);
            InboxTest.choose(12);
            // The screen's own order decides which contact is removed and which is kept, so the
            // test does not assume an order.
            Vector<?> shown = (Vector<?>) Phone.field(Phone.screen(), "rosterItems");
            String out = ((RosterItem) shown.elementAt(0)).jid;
            String kept = ((RosterItem) shown.elementAt(1)).jid;
            // FIRE unchecks the selected first row.
            Phone.key(Phone.FIRE);
            Phone.key(Phone.SOFT_LEFT);
            assertEquals("The group members were saved.", popup());
            String push = Peer.await(pa, "jabber:iq:roster");
            // The push for the removed contact carries no group element, so that contact is now in
            // no group.
            assertTrue(push, push.contains(out) && !push.contains("<group"));
            Phone.key(Phone.SOFT_LEFT);
            // Family now counts one member: (0/1).
            assertEquals(Arrays.asList("Contacts (0/2)", "Family (0/1)"), labels());
            // Use as filter [1]: the main screen lists the group's contact alone.
            open(1);
            InboxTest.choose(1);
            Phone.waitFor("the main screen", 5000, () -> Phone.screen() instanceof MainScreen);
            // Under the filter the main screen lists only the kept contact.
            assertEquals(Arrays.asList(kept), roster());
            // Main menu [121] -> [114] turns the filter off and on again.
            InboxTest.choose(121);
            InboxTest.choose(114);
            // The first toggle clears the filter, so both contacts show; the second restores it.
            assertEquals(2, roster().size());
            InboxTest.choose(121);
            InboxTest.choose(114);
            assertEquals(Arrays.asList(kept), roster());
            // Delete [5] -> [14], confirmed: the contact keeps no group, the roster shows all again.
            InboxTest.choose(52);
            open(1);
            InboxTest.choose(5);
            InboxTest.choose(14);
            // SOFT_LEFT confirms the deletion, after which the kept contact is pushed without a
            // group.
            Phone.key(Phone.SOFT_LEFT);
            push = Peer.await(pa, "jabber:iq:roster");
            assertTrue(push, push.contains(kept) && !push.contains("<group"));
            Phone.key(Phone.SOFT_LEFT);
            assertEquals(Arrays.asList("Contacts (0/2)"), labels());
            assertEquals(2, roster().size());
            // A final roster query proves the server holds no groups for any contact.
            pa.send("<iq type='get' id='q2'><query xmlns='jabber:iq:roster'/></iq>");
            assertFalse(Peer.await(pa, "id='q2'").contains("<group"));
        }
    }

    /** A new group's name is refused when it is the all group's, in use, or blank; a cancelled check drops the group. */
    @Test
    public void newGroupNamesRefusedAndCancelledGroupDropped() throws Exception
    {
        String a = Peer.newName("ga"), b = Peer.newName("gb");
        Peer.registerFriends(a, b);
        Phone.login(a);
        InboxTest.choose(52);
        InboxTest.choose(2);
        Phone.enter("contacts");
        assertEquals(AppController.getString((short) 333), popup());
        Phone.key(Phone.SOFT_LEFT);
        InboxTest.choose(2);
        // A name of spaces alone counts as blank.
        Phone.enter("   ");
        assertEquals(AppController.getString((short) 857), popup());
        Phone.key(Phone.SOFT_LEFT);
        // A group cancelled in the check of its contacts is not kept.
        InboxTest.choose(2);
        Phone.enter("Work");
        // Mode 1 is the step for checking contacts that follows naming.
        assertEquals(1, Phone.field(Phone.screen(), "mode"));
        // SOFT_RIGHT cancels that step, and the group is not kept, so only the all group remains.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(Arrays.asList("Contacts (0/1)"), labels());
        // A name in use is refused.
        InboxTest.choose(2);
        Phone.enter("Work");
        // Checks b, saves and dismisses the notice, so "Work" now exists.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_LEFT);
        InboxTest.choose(2);
        Phone.enter("WORK");
        assertEquals(AppController.getString((short) 332), popup());
    }

    /** Main menu [121] -> [113]: [118] hides the offline contacts, one coming online shows, [117] shows them again. */
    @Test
    public void viewOptionHidesAndShowsOfflineContacts() throws Exception
    {
        String a = Peer.newName("ga"), b = Peer.newName("gb");
        Peer.registerFriends(a, b);
        Phone.login(a);
        String jb = b + "@localhost";
        // Waits until b appears offline, so that hiding it afterwards is a real change.
        Phone.waitFor("the offline contact", 5000, () -> shown().contains(jb));
        InboxTest.choose(121);
        InboxTest.choose(113);
        InboxTest.choose(118);
        // With offline contacts hidden, and b offline, the roster is empty.
        assertEquals(Arrays.asList(), roster());
        try (Peer pb = Peer.login(b, "secret"))
        {
            Phone.waitFor("the contact online", 5000, () -> shown().contains(jb));
        }
        // Closing b's session makes b go offline, and since the view still hides offline contacts
        // b disappears again.
        Phone.waitFor("the contact gone offline", 5000, () -> shown().isEmpty());
        InboxTest.choose(121);
        InboxTest.choose(113);
        InboxTest.choose(117);
        // Showing offline contacts again brings b back.
        assertEquals(Arrays.asList(jb), roster());
    }

    /** roster() read while the list is not being rebuilt, for waiting on it. */
    static java.util.List<String> shown()
    {
        try
        {
            // Holding the items vector's monitor means roster() reads it only between updates that
            // lock the same vector.
            Vector<?> items = (Vector<?>) Phone.field(Phone.field(MainScreen.getInstance(), "rosterList"), "items");
            synchronized (items)
            {
                return roster();
            }
        }
        catch (Exception e)
        {
            // A checked reflection failure becomes an AssertionError, so the method needs no
            // throws clause and can be used inside wait conditions.
            throw new AssertionError(e);
        }
    }

    /** Moves to the row of the groups screen and opens its menu. */
    static void open(int row) throws Exception
    {
        ListScreen s = Phone.screen();
        // Presses DOWN at most five times; if the row is still not selected, the assertion after
        // the loop fails.
        for (int i = 0; i < 5 && (Integer) Phone.field(s, "selectedItem") != row; i++)
        {
            Phone.key(Phone.DOWN);
        }
        assertEquals(row, Phone.field(s, "selectedItem"));
        Phone.key(Phone.FIRE);
    }

    static String popup()
    {
        // Returns null when no popup shows; otherwise the lines are joined with single spaces, so
        // a wrapped message compares as one sentence.
        MenuWidget p = AppState.getInstance().getActivePopup();
        return p == null ? null : String.join(" ", p.lines);
    }

    /** The rows of the groups screen: name (online/total). */
    static java.util.List<String> labels() throws Exception
    {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (Object o : (Object[]) Phone.field(Phone.screen(), "items"))
        {
            // Only ListEntry items are group rows; other items are skipped.
            if (o instanceof ListEntry)
            {
                l.add(((ListEntry) o).getLabel());
            }
        }
        return l;
    }

    /** The jids of the contacts the main screen's roster shows. */
    static java.util.List<String> roster() throws Exception
    {
        java.util.List<String> l = new java.util.ArrayList<>();
        // Iterates over a single toArray copy of the main screen's roster vector and keeps only
        // the RosterItem entries.
        for (Object o : ((Vector<?>) Phone.field(Phone.field(MainScreen.getInstance(), "rosterList"), "items")).toArray())
        {
            if (o instanceof RosterItem)
            {
                l.add(((RosterItem) o).jid);
            }
        }
        return l;
    }
}

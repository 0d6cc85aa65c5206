/*
 * Drives the phone's roster list past the screen height with key presses and checks that the
 * selected row's painted bounds stay between the list's top and bottom margins in both directions.
 * First, ten contacts are added to a fresh user's roster over a direct XMPP session, and only then
 * does the phone sign in. The list's state is read by reflection from its fields items,
 * selectedIndex, rowBounds, scrollOffset, topMargin and bottomMargin.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import stubs.Peer;

/** J6 keys on a roster longer than the screen: the selected row is scrolled into view, going down and up. */
public class RosterScrollTest
{
    @Test
    public void upAndDownKeepTheSelectionInView() throws Exception
    {
        String a = Peer.newName("rs");
        Peer.register(a, "secret");
        try (Peer pa = Peer.login(a, "secret"))
        {
            for (int i = 0; i < 10; i++)
            {
                // The index goes in front of the run's fresh user name, so each of the ten jids is
                // distinct, for example c3 followed by that name at localhost.
                pa.send("<iq type='set' id='c" + i + "'><query xmlns='jabber:iq:roster'><item jid='c" + i + a
                        + "@localhost' name='Contact " + i + "'/></query></iq>");
            }
            // Waiting for this get's reply before the session closes gives the ten roster sets
            // time to be answered first.
            pa.send("<iq type='get' id='end'><query xmlns='jabber:iq:roster'/></iq>");
            Peer.await(pa, x -> x.contains("id='end'"));
        }
        Phone.pickLanguage();
        Phone.signIn(a);
        AppController.setAvatarEnabled(false);
        TextUtil roster = MainScreen.getInstance().rosterList;
        // Twelve rows are expected: the Me Area, the default group and the ten contacts.
        Phone.waitFor("the roster", 5000, () -> rows(roster).size() == 12);
        int top = (Integer) Phone.field(roster, "topMargin");
        int bottom = (Integer) Phone.field(roster, "bottomMargin");

        // Down to the last row: each row that comes into view ends at the bottom edge.
        for (int i = 1; i < 12; i++)
        {
            Phone.key(Phone.DOWN);
            // The lambda can capture only an effectively final local, so i is copied into row.
            int row = i;
            // bounds() is null until the row has been laid out, so it is checked for null before
            // its edges are read.
            Phone.waitFor("row " + row + " selected and painted", 3000, () -> selected(roster) == row && bounds(roster, row) != null
                    && bounds(roster, row).getBottom() <= bottom && bounds(roster, row).getY() >= top);
        }
        // A positive offset shows that reaching the last of the twelve rows moved the list.
        assertTrue("the list scrolled", (Integer) Phone.field(roster, "scrollOffset") > 0);

        // Up again to the group row: each row is in view once selected.
        for (int row = 10; row >= 1; row--)
        {
            Phone.key(Phone.UP);
            int expected = row;
            Phone.waitFor("row " + row + " selected and painted", 3000, () -> selected(roster) == expected
                    && bounds(roster, expected).getY() >= top && bounds(roster, expected).getBottom() <= bottom);
        }
        // With row 1 in view again, the list is back at its top.
        assertEquals(0, Phone.field(roster, "scrollOffset"));
    }

    private static Vector rows(TextUtil roster)
    {
        return (Vector) Phone.fieldOrFail(roster, "items");
    }

    private static int selected(TextUtil roster)
    {
        return (Integer) Phone.fieldOrFail(roster, "selectedIndex");
    }

    private static TextBounds bounds(TextUtil roster, int row)
    {
        Vector bounds = (Vector) Phone.fieldOrFail(roster, "rowBounds");
        // Null when the vector is absent or shorter than the row, which means the row is not laid
        // out yet.
        return bounds == null || bounds.size() <= row ? null : (TextBounds) bounds.elementAt(row);
    }
}

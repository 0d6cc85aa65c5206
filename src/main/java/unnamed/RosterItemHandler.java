/*
 * Callback that receives a roster item with its presence stanza and a code.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

public abstract interface RosterItemHandler
{
    public abstract void handleRosterItem(RosterItem rosterItem,
            PresenceStanza presence, int code);
}

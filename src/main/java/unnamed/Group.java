/*
 * Extends the shared member set of Contact with what the groups screen needs: a flag for the
 * all-contacts group, the chosen filter flag, an owner, and a cached online count. canOpen reads
 * that cache, so update must run after members or their presence change; canWrite and canSync read
 * the members and the group kind directly. compareTo orders groups for display by kind, then by
 * name.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * A roster group on the groups screen: the group of all contacts, a community's group (named by
 * its protocol id) or a group of the user's own.
 */
public class Group extends Contact
{
    /**
     * Set when the user picks this group as the roster filter.
     */
    public boolean        chosen;
    private final boolean all;
    private Object        ownerId;
    private Object        ownerName;
    /**
     * Set only by update; stays 0 until the first call.
     */
    private int           onlineCount;

    public Group(String name)
    {
        this(name, false);
    }

    /**
     * @param all true for the group that holds every contact
     */
    public Group(String name, boolean all)
    {
        super(name);
        this.all = all;
    }

    public boolean isAllGroup()
    {
        return all;
    }

    /**
     * A community's group, named by its protocol id, for example "gtalk".
     */
    public boolean isProtocolGroup()
    {
        // True when getProtocolName maps the name to a different string; the all-contacts group
        // never counts, whatever its name.
        return !all && !DeviceHelper.getProtocolName(name).equals(name);
    }

    public RosterItem[] getMemberArray()
    {
        return toArray();
    }

    public int getContactCount()
    {
        return members.size();
    }

    public void addMember(Object item)
    {
        add(item);
    }

    public void removeMember(RosterItem item)
    {
        // Removing a non-member leaves the group unchanged; Vector.removeElement locks the vector,
        // so it waits for any walk in progress.
        members.removeElement(item);
    }

    /**
     * Records the account that created the group.
     */
    public void setOwner(Object id, Object displayName)
    {
        ownerId = id;
        ownerName = displayName;
    }

    /**
     * Recounts the online members that canOpen reads.
     */
    public void update()
    {
        onlineCount = getOnlineCount();
    }

    /**
     * A group chat can be opened with the group's online members.
     */
    public boolean canOpen()
    {
        // Reads the count cached by update, not the live members, so it can be stale.
        return onlineCount > 0;
    }

    /**
     * A message can be written to a group with members.
     */
    public boolean canWrite()
    {
        return !members.isEmpty();
    }

    /**
     * Contacts can be imported into the user's own groups only.
     */
    public boolean canSync()
    {
        return !all && !isProtocolGroup();
    }

    /**
     * The group of all contacts first, then the user's groups, then the communities' groups; by
     * name, ignoring case, within each.
     */
    public int compareTo(Group other)
    {
        // Ranks are 0 for all contacts, 1 for own groups and 2 for protocol groups; for example
        // all-contacts against "Friends" gives 0 - 1 = -1, so all-contacts comes first.
        int rank = rank() - other.rank();
        if (rank != 0)
        {
            return rank;
        }
        // Same rank: "apple" and "Banana" are lowercased before comparing, so a sorts before b and
        // case does not split the order.
        return name.toLowerCase().compareTo(other.name.toLowerCase());
    }

    private int rank()
    {
        return all ? 0 : (isProtocolGroup() ? 2 : 1);
    }
}

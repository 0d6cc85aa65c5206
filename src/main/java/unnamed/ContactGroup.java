/*
 * Wraps the shared member vector of Contact with what the roster list draws from: copies of the
 * members, counts, and whether the group may be moved, shown or opened. The multi flag, fixed at
 * construction, chooses between roster-group and multi-chat behaviour in canMove, isVisibleGroup
 * and isLocalized.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * A group of roster items shown in the roster list: a roster group (the default group, a
 * community's group) or a multi-chat, a conversation held with several roster items at once.
 */
public class ContactGroup extends Contact
{
    /**
     * Jid of the account that started the multi-chat; null for roster groups.
     */
    public String          ownerJid;
    private final boolean  multi;

    public ContactGroup(String name, boolean multi)
    {
        super(name);
        this.multi = multi;
    }

    public RosterItem[] getItems()
    {
        // A fresh array on each call, so later membership changes do not reach it.
        return toArray();
    }

    /**
     * The members as a new vector, which the caller may change.
     */
    public Vector getChildren()
    {
        synchronized (members)
        {
            // Copied under the members lock, so the copy reflects one consistent state.
            Vector children = new Vector(members.size());
            for (int i = 0; i < members.size(); i++)
            {
                children.addElement(members.elementAt(i));
            }
            return children;
        }
    }

    public void addItem(Object item)
    {
        add(item);
    }

    public void removeItem(RosterItem item)
    {
        // Vector.removeElement locks the vector itself, so it waits for any walk in progress; an
        // item that is not a member leaves the group unchanged.
        members.removeElement(item);
    }

    public int getMemberCount()
    {
        return members.size();
    }

    public boolean hasContacts()
    {
        return !members.isEmpty();
    }

    public boolean hasOnlineMembers()
    {
        // Counts afresh on every call by walking the members.
        return getOnlineCount() > 0;
    }

    public boolean isMulti()
    {
        return multi;
    }

    /**
     * Only the contacts of a roster group can be moved to another group.
     */
    public boolean canMove()
    {
        return !multi && hasContacts();
    }

    /**
     * A multi-chat with unread messages.
     */
    public boolean isOpen()
    {
        return unread;
    }

    /**
     * A roster group keeps its header even when empty; a multi-chat only shows with members.
     */
    public boolean isVisibleGroup()
    {
        return !multi;
    }

    /**
     * A group named by a community's protocol id (for example "gtalk"), shown by the protocol's
     * name.
     */
    public boolean isLocalized()
    {
        // True when getProtocolName maps the name to some other string; the null check comes first
        // so getProtocolName is never handed null.
        return !multi && name != null && !DeviceHelper.getProtocolName(name).equals(name);
    }
}

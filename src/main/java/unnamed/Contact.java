/*
 * Base of roster and multi-chat groups: holds a label and a vector of members shared with
 * subclasses, which add through add and read through toArray or the live vector. Every walk of the
 * members locks the vector, and since Vector's own methods lock the same object, a walk never sees
 * a concurrent add or remove halfway through.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * A named set of roster items: a roster group or a multi-chat group.
 */
public abstract class Contact extends NamedItem
{
    /**
     * The address the set is known by (the multi-chat's room jid; the name for roster groups).
     */
    public String    label;
    protected Vector members = new Vector();
    protected boolean unread;

    public Contact(String name)
    {
        super(name);
        label = name;
    }

    /**
     * The live member vector; its elements are RosterItems.
     */
    public Vector getMembers()
    {
        return members;
    }

    public int getOnlineCount()
    {
        int count = 0;
        // Members that are not RosterItems are skipped, not counted.
        synchronized (members)
        {
            for (int i = 0; i < members.size(); i++)
            {
                Object item = members.elementAt(i);
                if (item instanceof RosterItem && ((RosterItem) item).isOnline())
                {
                    count++;
                }
            }
        }
        return count;
    }

    public void setUnread(boolean unread)
    {
        this.unread = unread;
    }

    /**
     * Copies the members into an array, in member order.
     */
    protected RosterItem[] toArray()
    {
        synchronized (members)
        {
            // copyInto stores into a RosterItem array, so every member must be a RosterItem here
            // or the copy fails with ArrayStoreException.
            RosterItem[] items = new RosterItem[members.size()];
            members.copyInto(items);
            return items;
        }
    }

    /**
     * Adds the item unless it is already a member.
     */
    protected void add(Object item)
    {
        synchronized (members)
        {
            // Check and add happen under one lock, so two threads cannot both add the same item;
            // contains compares with equals, and a null item is ignored.
            if (item != null && !members.contains(item))
            {
                members.addElement(item);
            }
        }
    }
}

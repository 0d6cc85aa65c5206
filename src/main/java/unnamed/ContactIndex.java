/*
 * Finds items by case-insensitive name in a shared vector of mixed types, reading each element's
 * name according to its type.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * Looks up an item by its name in a vector that the index keeps a reference to, so it always
 * searches the vector's current contents. Elements may be groups and lists (NamedItem), roster
 * items and room entries (Contact2).
 */
public class ContactIndex
{
    private final Vector items;

    public ContactIndex(Vector items)
    {
        this.items = items;
    }

    /**
     * The first item whose name equals name, ignoring case, or null.
     */
    public Object find(String name)
    {
        if (name == null || items == null)
        {
            return null;
        }
        // Lowercased once, then compared with each lowercased item name.
        String key = name.toLowerCase();
        // Locking the vector keeps adds and removes out during the walk, since Vector's methods
        // lock the same object.
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Object item = items.elementAt(i);
                String itemName = null;
                // Elements of any other type, or whose name is null, are skipped.
                if (item instanceof NamedItem)
                {
                    itemName = ((NamedItem) item).name;
                }
                else if (item instanceof RosterItem)
                {
                    itemName = ((RosterItem) item).getDisplayName();
                }
                else if (item instanceof Contact2)
                {
                    itemName = ((Contact2) item).name;
                }
                // With duplicate names the earliest element wins: "Work" and "work" both match a
                // search for "WORK", and the one at the lower index is returned.
                if (itemName != null && itemName.toLowerCase().equals(key))
                {
                    return item;
                }
            }
        }
        return null;
    }
}

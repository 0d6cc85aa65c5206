package unnamed;

import java.util.Vector;

/**
 * This class contains a group of recent entries, at most 5, the most recent
 * first.
 * 
 * @see Contact2
 */
public class RecentList extends NamedItem {

	/**
	 * The set of recent entries
	 */
	private Vector items = new Vector(5);

	/**
	 * Create an empty list with a name
	 * 
	 * @param name
	 *            the name of the list
	 */
	public RecentList(String name) {

		super(name);
	}

	/**
	 * Get the number of java.lang.Object objects in the list
	 * 
	 * @return size of the items array
	 */
	public int count() {

		return items.size();
	}

	/**
	 * Clear all the entries and reset this list.
	 */
	public void clear() {

		items.removeAllElements();
	}

	/**
	 * 
	 * @return the items
	 */
	public Vector getItems() {

		// This is the live vector; adding through it bypasses the limit of five.
		return items;
	}

	/**
	 * Convert items to an array of Contact2
	 * 
	 * @return the list of java.lang.Objects as an array of Contact2, or null
	 *         if empty
	 */
	public Contact2[] toArray() {

		int len = count();

		// An empty list gives null, not an empty array. Every element must be a Contact2, or
		// copyInto throws.
		if (len > 0) {

			Contact2[] contacts = new Contact2[len];
			items.copyInto(contacts);
			return contacts;

		}

		return null;
	}

	/**
	 * Set this list of contacts to be the given array
	 * 
	 * @param entries
	 *            the array of java.lang.Objects
	 */
	public void setAll(Object[] entries) {

		items.removeAllElements();
		int count = entries.length;

		// Only the first five entries are used. Each is inserted at the front, so the order is
		// reversed: a, b, c gives c, b, a. A null array throws.
		if (count > 5) {

			count = 5;
		}

		for (int i = 0; i < count; i++) {

			items.insertElementAt(entries[i], 0);
		}
	}

	/**
	 * Add a contact to this list of entries, to the front, and remove the last
	 * one, if the number of added ones exceeds 5.
	 * 
	 * @param entry
	 *            the object to add
	 */
	public void addEntry(Object entry) {

		int size = items.size();
		Contact2 contact = (Contact2) entry;

		/**
		 * A matching entry is removed first, so it is only moved to the front
		 */
		if (size > 0) {

			for (int i = 0; i < size; i++) {

				Contact2 existing = (Contact2) items.elementAt(i);

				if (existing.matches(contact)) {

					items.removeElement(existing);
					size--;
					break;
				}
			}
		}

		// Removing a matching entry leaves at most 4, so only a new contact added to a full list
		// drops the last one. Adding f to a, b, c, d, e gives f, a, b, c, d; adding b gives b, a,
		// c, d, e.
		if (size == 5) {

			items.removeElementAt(4);
		}

		items.insertElementAt(contact, 0);
	}

	/**
	 * Get the index of a contact in this recent list
	 * 
	 * @see Contact2
	 * @param contact
	 *            the contact whose index to get
	 * @return its index into the list items, or -1
	 */
	public int indexOfEntry(Contact2 contact) {

		int retVal = -1;

		if (items != null) {

			int size = count();

			for (int i = 0; i < size; i++) {

				Contact2 entry = (Contact2) items.elementAt(i);

				if (entry.matches(contact)) {

					retVal = i;
					break;
				}
			}
		}

		return retVal;
	}

	/**
	 * Find an entry by name, ignoring case.
	 * 
	 * @param nickname
	 *            the name to search for
	 * @return the contact which holds it, if found; else null.
	 */
	public Contact2 findByName(String nickname) {

		Contact2 retContact = null;

		if (items != null) {

			int size = count();

			for (int i = 0; i < size; i++) {

				Contact2 contact = (Contact2) items.elementAt(i);

				// A null nickname or a null entry name throws here.
				if (contact.name.toLowerCase().equals(nickname.toLowerCase())) {

					retContact = contact;

					break;
				}
			}
		}

		return retContact;
	}

	public int countVisible() {

		int retVal = 0;

		if (items != null) {

			int size = count();
			Contact2 contact;

			for (int i = 0; i < size; i++) {

				contact = (Contact2) items.elementAt(i);

				if (contact != null) {

					if (contact.visible) {

						retVal++;
					}
				}
			}
		} else {

			retVal = 0;
		}

		return retVal;
	}
}

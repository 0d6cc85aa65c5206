/*
 * Runs the phone-book import on a thread of its own and hands the result to the groups screen
 * through onListResult, always as an empty vector under the phone-book event id.
 */
package unnamed;

import java.util.Vector;

/**
 * Imports contacts from the phone book into the groups screen. A phone book is read through the
 * PIM API (JSR-75), which neither this program nor the emulator's libraries hold, so the import
 * finds no contacts and reports an empty result.
 */
public class ContactImporter implements Runnable
{
    /**
     * Event id of a result read from the phone book (3 is a result from inside the program).
     */
    private static final int        PHONE_BOOK = 1;
    private final ContactListScreen2 owner;

    public ContactImporter(ContactListScreen2 owner)
    {
        this.owner = owner;
    }

    public void start()
    {
        // Each call starts a new thread; the result reaches the owner from that thread, not from
        // the caller's.
        new Thread(this).start();
    }

    public void run()
    {
        owner.onListResult(PHONE_BOOK, new Vector());
    }
}

/*
 * Extends the room entry with joined and locked flags and a row layout for the roster list that is
 * only made on request.
 */
package unnamed;

/**
 * A chat room as a row of the roster list: joined rooms are shown, rooms the user was invited to
 * wait (not joined) until the invitation is accepted.
 */
public class ContactEntry extends Contact2
{
    public boolean        joined;
    /**
     * The room asks for a password.
     */
    public boolean        locked;
    private AppController layout;

    public ContactEntry(String jid, String name)
    {
        super(jid, name);
    }

    /**
     * Null until initLayout runs, which tells the roster list that the row was never laid out.
     */
    public AppController getLayout()
    {
        return layout;
    }

    public void initLayout()
    {
        // Each call replaces any earlier layout with a fresh one whose name and second line start
        // empty.
        layout = new AppController();
        layout.rawName = "";
        layout.secondLine = "";
    }

    /**
     * The room has messages the user has not read; the roster list then shows its status line.
     */
    public boolean hasStatusText()
    {
        // Reads the unread flag set through Contact2.setUnread.
        return unread;
    }
}

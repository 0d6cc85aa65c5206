/*
 * Holder of one stored entry's text, which is set once at construction.
 */
package unnamed;

/**
 * One stored entry of AppController.getEntries(); the status screen shows the first one's text.
 */
public class RosterEntry
{
    public final String text;

    public RosterEntry(String text)
    {
        this.text = text;
    }
}

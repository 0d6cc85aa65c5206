/*
 * Gives a roster row a name, an expanded flag and a layout record, created on demand, that the
 * roster list fills in.
 */
package unnamed;

/**
 * A named row of the roster list (recent chats, item lists, groups). The layout record holds what
 * the roster list computed for the row: its label and, for headers, the counted entries.
 */
public abstract class NamedItem
{
    /**
     * Row layout of a named item, filled by the roster list.
     */
    public static class Layout
    {
        public String labelText = "";
        public int    count;
    }

    public String   name;
    public boolean  expanded;
    private Layout  layout;

    public NamedItem(String name)
    {
        this.name = name;
    }

    /**
     * Null until initLayout runs, which tells the roster list that the row was never laid out.
     */
    public Layout getLayout()
    {
        return layout;
    }

    public void initLayout()
    {
        // Each call replaces the record, so labelText goes back to "" and count to 0.
        layout = new Layout();
    }
}

/*
 * Holds one room entry's jid, names, affiliation and role; entries are matched by jid without
 * regard to case, and an entry counts as present while its role is anything but none.
 */
package unnamed;

/**
 * A chat-room entry: an occupant of a room (jid room@service/nick) or, as ContactEntry, the room
 * itself. Affiliation and role hold the room's values ("owner", "admin", "member", "none";
 * "moderator", "participant", "visitor", "none").
 */
public class Contact2
{
    public String  jid;
    public String  name;
    public String  nickname;
    public String  affiliation = "none";
    public String  role        = "none";
    /**
     * True while the entry is kept in the user's list of rooms.
     */
    public boolean inRoster;
    /**
     * Counted in the recent list's header while true.
     */
    public boolean visible     = true;
    protected boolean unread;

    public Contact2(String jid, String name)
    {
        this.jid = jid;
        this.name = name;
        // The nickname starts as the name and can be changed on its own afterwards.
        this.nickname = name;
    }

    /**
     * Same jid, ignoring case.
     */
    public boolean matches(Contact2 other)
    {
        // A null jid on either side never matches, not even another null jid.
        return other != null && jid != null && other.jid != null
            && jid.toLowerCase().equals(other.jid.toLowerCase());
    }

    /**
     * An occupant is in the room while it holds a role.
     */
    public boolean isOnline()
    {
        // For example "visitor" counts as online; a null role or "none" does not.
        return role != null && !role.equals("none");
    }

    public void setUnread(boolean unread)
    {
        this.unread = unread;
    }
}

/*
 * Keeps one roster contact and turns the presences the session reports for its resources into a
 * single presence for the contact. setPresence creates, updates and drops Resource entries in the
 * resources vector. getType, getResource and getStatusMessage read the most available entry
 * through best, and fall back to the subscription and the last status text when none is left. The
 * network is fixed at construction by comparing the jid's host with the session's domains, and
 * most checks behind the contact options compare it with NATIVE. setPresence, best and hasFeature
 * hold the item's lock while they touch the vector, but getResources hands it out live.
 */
package com.nimbuzz.controller.datatypes;

import java.util.Vector;

import com.nimbuzz.Nimbuzz;
import unnamed.AppController;
import unnamed.KineticScroller;

/**
 * A contact of the roster: its jid, name, groups and network, the subscription between the user
 * and the contact, and the presence of each of the contact's resources (setPresence, which the
 * session calls for every presence it receives).
 *
 * Presence codes (getType, getStatus, Resource.stateCode): 0 unknown (no presence can be seen),
 * 1 available, 2 away, 3 extended away, 4 do not disturb, 5 offline.
 * Kinds (the subscription): KIND_NONE, KIND_TO (the user sees the contact's presence), KIND_BOTH,
 * KIND_FROM (the contact sees the user's), KIND_REQUEST (the contact asked to be added).
 */
public class RosterItem
{
    public static final int TYPE_UNKNOWN   = 0;
    public static final int TYPE_AVAILABLE = 1;
    public static final int TYPE_AWAY      = 2;
    public static final int TYPE_XA        = 3;
    public static final int TYPE_DND       = 4;
    public static final int TYPE_OFFLINE   = 5;

    public static final int KIND_NONE    = 0;
    public static final int KIND_TO      = 1;
    public static final int KIND_BOTH    = 2;
    public static final int KIND_FROM    = 3;
    /**
     * Not a subscription value the server sends: setSubscription keeps it while the server still
     * reports none.
     */
    public static final int KIND_REQUEST = 8;

    /**
     * The network of contacts on the user's own server.
     */
    public static final String NATIVE = "nimbuzz";

    /**
     * One available resource of the contact: its presence (stateCode), status text and announced
     * features (flags). kind is 2 for a resource on the own server, 1 for one on another network.
     */
    public static class Resource extends KineticScroller
    {
        /**
         * The resource part of the full jid; a presence that names no resource is kept under the
         * empty name.
         */
        public final String name;
        public String       message = "";

        Resource(String name)
        {
            // The base class supplies the stateCode, kind and flag set (addFlag, hasFlag) used
            // below; it is constructed with null.
            super(null);
            this.name = name;
        }
    }

    /**
     * The jid as the roster gave it, full or bare; getId, getTitle and matchesJid derive the bare
     * form where they need a key.
     */
    public String   jid;
    /**
     * The name the contact has in the user's roster.
     */
    public String   nickname;
    public String[] groups;
    /**
     * The network's protocol id ("nimbuzz" for the own server, else the community, e.g. "gtalk");
     * domain and server name the same network.
     */
    public String   protocol;
    public String   domain;
    public String   server;
    /**
     * The user's account on the contact's network, shown beside community contacts; the
     * protocol id when the item was made without one.
     */
    public String   accountName;
    /**
     * One of the KIND constants; getType reads it only when no resource is available.
     */
    public int      kind;

    /**
     * Set from the roster's ask value by setSubscription; isPending also counts KIND_REQUEST as
     * pending.
     */
    private boolean       pending;
    private boolean       unread;
    /**
     * The available resources (Resource), null while there is none.
     */
    private Vector        resources;
    /**
     * Kept when the contact goes offline, so getStatusMessage can still show the last text
     * received.
     */
    private String        lastMessage = "";
    private AppController layout;

    public RosterItem(String jid, String name, String[] groups, String protocol, int kind, String accountName)
    {
        this(jid, name, groups, protocol, kind, accountName, false);
    }

    /**
     * @param pending the user asked the contact for a subscription that is not answered yet
     */
    public RosterItem(String jid, String name, String[] groups, String protocol, int kind, String accountName,
            boolean pending)
    {
        this.jid = jid;
        this.nickname = name;
        this.groups = groups;
        // protocolOf needs the session's domains; while the own domain is still unknown, every jid
        // is classed as native.
        this.protocol = protocol != null ? protocol : protocolOf(jid);
        this.domain = this.protocol;
        this.server = this.protocol;
        this.kind = kind;
        this.accountName = accountName != null ? accountName : this.protocol;
        this.pending = pending;
    }

    /**
     * The network of a jid: the own server's domain gives "nimbuzz", a community gateway
     * ("gtalk.<server domain>") its first label, any other server "xmpp".
     */
    private static String protocolOf(String jid)
    {
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/', at + 1);
        String host = (slash == -1 ? jid.substring(at + 1) : jid.substring(at + 1, slash)).toLowerCase();
        String own = AppController.getDomain();
        String gateways = AppController.getServerDomain();
        if (own == null || host.equals(own.toLowerCase()))
        {
            return NATIVE;
        }
        int dot = host.indexOf('.');
        // dot > 0 requires a non-empty first label. With server domain "example.com", the host
        // "gtalk.example.com" gives "gtalk", while "example.org" falls through to "xmpp".
        if (gateways != null && dot > 0 && host.substring(dot + 1).equals(gateways.toLowerCase()))
        {
            return host.substring(0, dot);
        }
        return "xmpp";
    }

    /**
     * The avatar key of a roster item's id: the lower-case bare jid, or null without an id.
     */
    public static String getTitle(Object id)
    {
        // "Bob@Host/phone" gives "bob@host"; any object is read through its toString.
        return id == null ? null : bare(id.toString()).toLowerCase();
    }

    private static String bare(String jid)
    {
        int slash = jid.indexOf('/');
        return slash == -1 ? jid : jid.substring(0, slash);
    }

    /**
     * Sets the subscription from the roster's values: subscription "none", "to", "from" or
     * "both", and ask (a subscription request of the user's waits for an answer).
     */
    public void setSubscription(String subscription, boolean ask)
    {
        if ("both".equals(subscription))
        {
            kind = KIND_BOTH;
        }
        else if ("to".equals(subscription))
        {
            kind = KIND_TO;
        }
        else if ("from".equals(subscription))
        {
            kind = KIND_FROM;
        }
        else if (kind != KIND_REQUEST)
        {
            kind = KIND_NONE;
        }
        // ask is taken as given every time, so a roster push without it ends the user's pending
        // request.
        pending = ask;
    }

    /**
     * Applies a presence of one resource. Type 5 (offline) removes the resource, or every resource
     * when resource is null. features, when not null, are added to what the resource announced.
     */
    public synchronized void setPresence(String resource, int type, String message, String[] features)
    {
        // The text is kept even when it comes with an offline presence, so a parting status stays
        // visible afterwards.
        if (message != null)
        {
            lastMessage = message;
        }
        if (type == TYPE_OFFLINE)
        {
            if (resource == null)
            {
                // An offline presence that names no resource ends every resource at once.
                resources = null;
            }
            else if (resources != null)
            {
                // An unknown resource gives null here, which removes nothing. The vector is
                // dropped once it is empty, so that null keeps meaning offline.
                resources.removeElement(findResource(resource));
                if (resources.isEmpty())
                {
                    resources = null;
                }
            }
            return;
        }
        // A presence that names no resource is kept as the entry with the empty name.
        String name = resource != null ? resource : "";
        Resource r = findResource(name);
        if (r == null)
        {
            r = new Resource(name);
            // Set only when the entry is created: 2 on the own server, 1 on any other network.
            r.kind = NATIVE.equals(protocol) ? 2 : 1;
            if (resources == null)
            {
                resources = new Vector();
            }
            resources.addElement(r);
        }
        r.stateCode = type;
        r.message = message != null ? message : "";
        // Features only accumulate; a later presence without a feature list keeps the ones
        // announced before.
        if (features != null)
        {
            for (int i = 0; i < features.length; i++)
            {
                r.addFlag(features[i]);
            }
        }
    }

    private Resource findResource(String name)
    {
        if (resources != null)
        {
            for (int i = 0; i < resources.size(); i++)
            {
                Resource r = (Resource) resources.elementAt(i);
                if (r.name.equals(name))
                {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * The resource with the most available presence (lowest code), or null when offline.
     */
    private synchronized Resource best()
    {
        Resource best = null;
        if (resources != null)
        {
            for (int i = 0; i < resources.size(); i++)
            {
                Resource r = (Resource) resources.elementAt(i);
                // The strict comparison keeps the earliest of equal entries. With away, available,
                // available in that order, the first available entry wins because its code 1 is
                // the lowest.
                if (best == null || r.stateCode < best.stateCode)
                {
                    best = r;
                }
            }
        }
        return best;
    }

    /**
     * The presence code; without an available resource 5 (offline) for a contact whose presence
     * the user is subscribed to, else 0 (unknown).
     */
    public int getType()
    {
        Resource r = best();
        if (r != null)
        {
            return r.stateCode;
        }
        // With no resource left: for KIND_TO and KIND_BOTH the user would see the contact's
        // presence, so silence means offline (5). KIND_NONE, KIND_FROM and KIND_REQUEST give
        // unknown (0).
        return (kind == KIND_TO || kind == KIND_BOTH) ? TYPE_OFFLINE : TYPE_UNKNOWN;
    }

    public int getStatus()
    {
        return getType();
    }

    public boolean isOnline()
    {
        int type = getType();
        // Codes 1 to 4 count as online; 0 (unknown) and 5 (offline) do not.
        return type >= TYPE_AVAILABLE && type <= TYPE_DND;
    }

    /**
     * The live vector of available resources (elements Resource), or null while the contact is
     * offline.
     */
    public Vector getResources()
    {
        return resources;
    }

    /**
     * "/resource" of the most available resource, or "" when there is none.
     */
    public String getResource()
    {
        Resource r = best();
        // A resource named "phone" gives "/phone"; the empty name gives "", and so does having no
        // resource at all.
        return (r == null || r.name.length() == 0) ? "" : "/" + r.name;
    }

    /**
     * An available resource announced the feature.
     */
    public synchronized boolean hasFeature(String feature)
    {
        if (resources != null)
        {
            for (int i = 0; i < resources.size(); i++)
            {
                if (((Resource) resources.elementAt(i)).hasFlag(feature))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The status text of the most available resource; offline, the last one received. Never null.
     */
    public String getStatusMessage()
    {
        Resource r = best();
        // Neither source is ever null: resources store "" for a missing text, and lastMessage
        // starts empty and is only replaced by non-null text.
        return r != null ? r.message : lastMessage;
    }

    /**
     * The text shown for a presence code when the contact set no status text.
     */
    public String getDefaultName(int type)
    {
        // Extended away shares the away text. Unknown, offline and any other code get the last
        // text.
        switch (type)
        {
        case TYPE_AVAILABLE:
            return AppController.getString((short) 469);
        case TYPE_AWAY:
        case TYPE_XA:
            return AppController.getString((short) 423);
        case TYPE_DND:
            return AppController.getString((short) 444);
        default:
            return AppController.getString((short) 279);
        }
    }

    public String getJid()
    {
        return jid;
    }

    /**
     * The avatar id: the bare jid.
     */
    public Object getId()
    {
        // Keeps the jid's case; getTitle lower-cases it to build the avatar key.
        return bare(jid);
    }

    /**
     * The roster name, or the jid when the contact has none.
     */
    public String getName()
    {
        return (nickname != null && nickname.length() > 0) ? nickname : jid;
    }

    /**
     * The roster name, or the jid's user part when the contact has none (a room occupant's: its
     * nick in the room).
     */
    public String getDisplayName()
    {
        if (nickname != null && nickname.length() > 0)
        {
            return nickname;
        }
        if (getGroup() != null)
        {
            return jid.substring(jid.indexOf('/') + 1);
        }
        // A user jid gives its user part, so "bob@host" gives "bob". A service jid without '@'
        // gives its whole bare form.
        int at = jid.indexOf('@');
        return at > 0 ? jid.substring(0, at) : bare(jid);
    }

    /**
     * The room of an item of a chat alone, a room occupant (room@service/nick), or null for a
     * contact of the roster: closing its chat drops such an item (ChatSession.leaveRoom).
     */
    public Object getGroup()
    {
        String muc = Nimbuzz.getSetting("muc.domain");
        return (muc != null && jid.indexOf('/') != -1 && bare(jid).endsWith("@" + muc)) ? bare(jid) : null;
    }

    /**
     * Same bare jid, ignoring case; a room occupant's item (its group is the room) is that
     * occupant alone, so the whole address is compared.
     */
    public boolean matchesJid(String otherJid)
    {
        boolean occupant = getGroup() != null;
        return otherJid != null && (occupant ? jid : bare(jid)).toLowerCase()
                .equals((occupant ? otherJid : bare(otherJid)).toLowerCase());
    }

    public boolean matches(RosterItem other)
    {
        return other != null && matchesJid(other.jid);
    }

    /**
     * A subscription request is outstanding, from the user or from the contact.
     */
    public boolean isPending()
    {
        return pending || kind == KIND_REQUEST;
    }

    /**
     * Messages reach the contact while it is offline: the own server keeps them.
     */
    public boolean isReachable()
    {
        return NATIVE.equals(protocol);
    }

    /**
     * A chat is open already, or the contact can receive one now or offline.
     */
    public boolean canChat(boolean chatOpen)
    {
        return chatOpen || isOnline() || isReachable();
    }

    /**
     * Messages and multi-chats are offered for contacts on the own server.
     */
    public boolean canMessage()
    {
        // A request from the contact is excluded even on the own server.
        return NATIVE.equals(protocol) && kind != KIND_REQUEST;
    }

    /**
     * Contacts in the roster can be moved between groups; requests and gateway entries cannot.
     */
    public boolean canMove()
    {
        return kind != KIND_REQUEST && !isProtected();
    }

    /**
     * The contact's card (vCard) can be asked for any contact with a user jid.
     */
    public boolean canViewProfile()
    {
        return !isProtected();
    }

    /**
     * Contacts on the own server have a profile.
     */
    public boolean hasProfile()
    {
        return NATIVE.equals(protocol);
    }

    /**
     * A gateway or service entry (a jid without a user part): it cannot be removed.
     */
    public boolean isProtected()
    {
        // A jid without '@', such as "gtalk.example.com", names a service rather than a user.
        return jid.indexOf('@') == -1;
    }

    /**
     * Gateway entries and requests cannot be edited.
     */
    public boolean isReadOnly()
    {
        return isProtected() || kind == KIND_REQUEST;
    }

    /**
     * Whether the contact options offer moving the item to a group (the entry after the chat
     * entry): the same rule as canMove.
     */
    public boolean isHidden()
    {
        return canMove();
    }

    /**
     * Whether the contact options enable their chat entry, given whether a chat with the item is
     * open already: the same rule as canChat.
     */
    public boolean setBlocked(boolean chatOpen)
    {
        return canChat(chatOpen);
    }

    /**
     * The chat with the contact holds messages the user has not read.
     */
    public boolean hasStatus()
    {
        return unread;
    }

    public void setUnread(boolean unread)
    {
        this.unread = unread;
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
        // Each call replaces the previous layout record with a new, empty one.
        layout = new AppController();
    }
}

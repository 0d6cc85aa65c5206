/*
 * Represents an XMPP iq stanza on top of XmlElement, reading its id, sender, type and query child,
 * and holds static helpers that classify and unpack server answers. An answer is recognised by the
 * prefix of its id before an underscore. A matching getter then pulls text or attributes from the
 * query, vCard, command or error child. isFromTrusted checks the sender against AppController's
 * prefix and domain, the error helpers map an error child to a numeric code, and the room-list
 * parsers turn item children into nicknames.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class IqPacket
  extends XmlElement
{
    /**
     * Builds an iq with no parent and no attributes through the two-argument constructor.
     */
    public IqPacket()
    {
        this(null, null);
    }
    
    public String getName()
    {
        return "iq";
    }
    
    public boolean isStanza()
    {
        return true;
    }
    
    public void setAttribute(String name, String value)
    {
        super.setAttribute(name, value);
    }
    
    public IqPacket(XmlElement parent, Hashtable attributes)
    {
        super(parent, attributes);
    }
    
    /**
     * The helpers below null-check this, so an answer without a query child reads as empty instead
     * of failing.
     */
    public XmlElement getQuery()
    {
        return findChild("query");
    }
    
    public String getId()
    {
        return super.getAttribute("id");
    }
    
    public String getFrom()
    {
        return super.getAttribute("from");
    }
    
    public String getAttribute(String name)
    {
        return super.getAttribute(name);
    }
    
    public boolean isFromTrusted()
    {
        boolean result = false;
        
        String from = getFrom();
        if ((from == null) || (from.equals(""))) {
            result = true;
        } else if (!from.equals(AppController.getTrustedPrefix())
                && !from.startsWith(AppController.getTrustedPrefix() + "/"))
        {
            String bare = from;
            // Only the first slash counts, so everything from it on is dropped as the resource.
            int slashIndex = bare.indexOf("/");
            if (slashIndex != -1) {
                bare = bare.substring(0, slashIndex);
            }
            // With no @, indexOf gives -1 and +1 makes it 0, so a server-only jid such as
            // chat.host is used whole as the domain.
            String domain = bare.substring(bare.indexOf("@") + 1);
            if (isDomainOf(domain, AppController.getTrustedDomain())) {
                result = true;
            }
        }
        else {
            result = true;
        }
        return result;
    }
    
    /**
     * Matches on equality or on a subdomain at a dot boundary. With expected host, chat.host
     * matches but myhost does not. An expected value that already starts with a dot is used as the
     * suffix directly, so .host matches chat.host. A null or empty expected value never matches.
     */
    private static boolean isDomainOf(String domain, String expected)
    {
        if ((expected == null) || (expected.equals(""))) {
            return false;
        }
        if (domain.equals(expected)) {
            return true;
        }
        if (expected.startsWith(".")) {
            return domain.endsWith(expected);
        }
        return domain.endsWith("." + expected);
    }
    
    /**
     * Maps the type attribute case-sensitively: get gives 1, set 2, result 3 and error 4. A
     * missing or unknown type, GET included, gives -1.
     */
    public int getTypeCode()
    {
        int result = -1;
        String type = super.getAttribute("type");
        if (type != null) {
            if (type.equals("get")) {
                result = 1;
            }
            else if (type.equals("set")) {
                result = 2;
            }
            else if (type.equals("result")) {
                result = 3;
            }
            else if (type.equals("error")) {
                result = 4;
            }
        }
        return result;
    }

    // ---- helpers for AppState (its static members with an IqPacket or XmlElement parameter)
    //
    // Responses are told apart by the id prefix ByteCounter gave their request: ag account get,
    // as account set, qc country list, qr registration query, reg (un)registration, nq / ns
    // nickname query / update (vCard), up update check, vc contact info (vCard), cmd command,
    // mr / ma / mb / mo room lists of participants / members / outcasts / admins.
    //
    // The service component (service.jid) answers these namespaces (urn:xmpp:im-service:<name>):
    // account   get/set  <query><status/><account cc='CC'>Country</account><type/></query>
    // countries get      result <query><country code='CC'>Name</country>...<status/></query>
    // update    get      result <query><info>text</info><details>text</details></query>
    // prefs     set      <query><pref name='N'>value</pref></query>

    private static boolean hasPrefix(IqPacket iq, String prefix)
    {
        // The id must start with the prefix followed by an underscore. With prefix ag, ag_7
        // matches while agx_7 and a bare ag do not. A null packet or a null id gives false.
        String id = (iq == null) ? null : iq.getId();
        return id != null && id.startsWith(prefix + "_");
    }

    /**
     * A null parent or a missing child gives null instead of an exception.
     */
    private static String childText(XmlElement parent, String name)
    {
        XmlElement child = (parent == null) ? null : parent.findChild(name);
        return (child == null) ? null : child.getText();
    }

    /**
     * Looks only at direct children and keeps their document order. A null parent or child list
     * yields an empty Vector, never null.
     */
    private static Vector childrenNamed(XmlElement parent, String name)
    {
        Vector result = new Vector();
        if (parent != null && parent.children != null)
        {
            for (int i = 0; i < parent.children.size(); i++)
            {
                // Every entry of children must be an XmlElement for this cast to succeed.
                XmlElement child = (XmlElement) parent.children.elementAt(i);
                if (name.equals(child.getName()))
                {
                    result.addElement(child);
                }
            }
        }
        return result;
    }

    public static XmlElement getStreamHeader()
    {
        // Builds a new opening stream element on every call, addressed to ByteCounter's domain.
        XmlElement header = new XmlElement("stream:stream");
        header.setAttribute("to", ByteCounter.getDomain());
        header.setAttribute("xmlns", "jabber:client");
        header.setAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
        header.setAttribute("version", "1.0");
        header.setAttribute("xml:lang", "en");
        return header;
    }

    /** Stream text is written and read as UTF-8. */
    public static boolean isUtf8()
    {
        return true;
    }

    /** The error's text, or null. */
    public static String getErrorText(IqPacket iq)
    {
        // iq must be non-null; a missing error child or a missing text child gives null.
        return childText(iq.findChild("error"), "text");
    }

    /** The error's code: its code attribute, else the one of its condition, else -1. */
    public static int getErrorCode(XmlElement element)
    {
        // element must be non-null; the error child is looked for only directly under it.
        XmlElement error = element.findChild("error");
        if (error == null)
        {
            return -1;
        }
        String code = error.getAttribute("code");
        // A code attribute that is not a number falls through to the condition lookup. For
        // example, code abc with an item-not-found child gives 404.
        if (code != null)
        {
            try
            {
                return Integer.parseInt(code);
            }
            catch (NumberFormatException e)
            {
            }
        }
        String[] conditions = { "bad-request", "not-authorized", "forbidden", "item-not-found",
                "not-allowed", "not-acceptable", "conflict", "internal-server-error",
                "feature-not-implemented", "service-unavailable", "remote-server-timeout" };
        int[] codes = { 400, 401, 403, 404, 405, 406, 409, 500, 501, 503, 504 };
        // Conditions are tried in array order, so an error holding both forbidden and conflict
        // reports 403. The two arrays must stay equal in length and aligned by index.
        for (int i = 0; i < conditions.length; i++)
        {
            if (error.findChild(conditions[i]) != null)
            {
                return codes[i];
            }
        }
        return -1;
    }

    public static boolean isAccountGetResponse(IqPacket iq)
    {
        return hasPrefix(iq, "ag");
    }

    public static boolean isAccountSetResponse(IqPacket iq)
    {
        return hasPrefix(iq, "as");
    }

    /** An account query answer with the status setting. */
    public static boolean isStatusResponse(IqPacket iq)
    {
        // Needs both the ag prefix and a status child in the query, so an account answer without
        // status gives false.
        return isAccountGetResponse(iq) && iq.getQuery() != null && iq.getQuery().findChild("status") != null;
    }

    public static String getStatusValue(IqPacket iq)
    {
        return childText(iq.getQuery(), "status");
    }

    /**
     * Returns the same status text as getStatusValue, or null.
     */
    public static String getStatusText(IqPacket iq)
    {
        return getStatusValue(iq);
    }

    /**
     * Also returns the query's status text unchanged.
     */
    public static String getDefaultStatus(IqPacket iq)
    {
        return getStatusValue(iq);
    }

    public static XmlElement getAccountElement(IqPacket iq)
    {
        XmlElement query = iq.getQuery();
        return (query == null) ? null : query.findChild("account");
    }

    public static boolean isQueryResponse(IqPacket iq)
    {
        return hasPrefix(iq, "qc");
    }

    /** Fills the country names and codes of a country list answer. */
    public static void parseCountries(IqPacket iq, Vector names, Vector codes)
    {
        // names and codes grow in step, one entry per country, so index i refers to the same
        // country in both. A country without text adds "", and one without a code attribute adds
        // null. Both vectors are appended to, never cleared.
        Vector countries = childrenNamed(iq.getQuery(), "country");
        for (int i = 0; i < countries.size(); i++)
        {
            XmlElement country = (XmlElement) countries.elementAt(i);
            names.addElement(country.getText() == null ? "" : country.getText());
            codes.addElement(country.getAttribute("code"));
        }
    }

    /** A community's registration answer: to a query, a registration or a removal. */
    public static boolean isRegistrationResponse(IqPacket iq)
    {
        return hasPrefix(iq, "reg") || hasPrefix(iq, "qr");
    }

    /** A registration query answer of a community the account is registered with. */
    public static boolean isRegistered(IqPacket iq)
    {
        // Only the presence of a registered child counts, not its content.
        return iq.getQuery() != null && iq.getQuery().findChild("registered") != null;
    }

    public static String getFieldValue(IqPacket iq, String name)
    {
        return childText(iq.getQuery(), name);
    }

    public static boolean isNicknameQuery(IqPacket iq)
    {
        return hasPrefix(iq, "nq");
    }

    public static boolean isNicknameUpdated(IqPacket iq)
    {
        return hasPrefix(iq, "ns");
    }

    public static String getNickname(IqPacket iq)
    {
        // The vCard is looked for directly under the iq, not under query.
        return childText(iq.findChild("vCard"), "NICKNAME");
    }

    public static boolean isUpdateCheckResponse(IqPacket iq)
    {
        return hasPrefix(iq, "up");
    }

    public static String getUpdateInfo(IqPacket iq)
    {
        return childText(iq.getQuery(), "info");
    }

    public static String getUpdateDetails(IqPacket iq)
    {
        return childText(iq.getQuery(), "details");
    }

    /** A contact's vCard answer. */
    public static boolean hasInfo(IqPacket iq)
    {
        return hasPrefix(iq, "vc") && iq.findChild("vCard") != null;
    }

    /** The full name of a vCard answer, else its nickname. */
    public static String getInfoText(IqPacket iq)
    {
        XmlElement vcard = iq.findChild("vCard");
        String text = childText(vcard, "FN");
        return (text != null) ? text : childText(vcard, "NICKNAME");
    }

    /** A command answer listing items. */
    public static boolean hasItems(IqPacket iq)
    {
        // Builds the whole item list just to test its size, so a cmd answer whose items all lack
        // url, jid and text gives false.
        return hasPrefix(iq, "cmd") && getItems(iq).size() > 0;
    }

    /** The items of a command answer: each item's url, jid or text. */
    public static Vector getItems(IqPacket iq)
    {
        Vector result = new Vector();
        XmlElement parent = iq.findChild("command");
        // A command child takes precedence; the query's items are read only when there is none.
        if (parent == null)
        {
            parent = iq.getQuery();
        }
        Vector items = childrenNamed(parent, "item");
        for (int i = 0; i < items.size(); i++)
        {
            XmlElement item = (XmlElement) items.elementAt(i);
            // Each item's value is taken from url, then jid, then text. Items with none of these
            // are skipped, so result positions need not match item positions.
            String value = item.getAttribute("url");
            if (value == null)
            {
                value = item.getAttribute("jid");
            }
            if (value == null)
            {
                value = item.getText();
            }
            if (value != null)
            {
                result.addElement(value);
            }
        }
        return result;
    }

    public static boolean isMemberList(IqPacket iq)
    {
        return hasPrefix(iq, "mm");
    }

    public static boolean isOwnerList(IqPacket iq)
    {
        return hasPrefix(iq, "mo");
    }

    public static boolean isAdminList(IqPacket iq)
    {
        return hasPrefix(iq, "ma");
    }

    public static boolean isModeratorList(IqPacket iq)
    {
        return hasPrefix(iq, "mr");
    }

    public static boolean isBanList(IqPacket iq)
    {
        return hasPrefix(iq, "mb");
    }

    /** Nicknames of a room list answer; null when empty. */
    private static String[] parseRoomList(IqPacket iq)
    {
        // Returns null rather than an empty array when there are no items, so callers must check
        // for null.
        Vector items = childrenNamed(iq.getQuery(), "item");
        if (items.size() == 0)
        {
            return null;
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++)
        {
            XmlElement item = (XmlElement) items.elementAt(i);
            String name = item.getAttribute("nick");
            String jid = item.getAttribute("jid");
            // A nick attribute always wins over the jid.
            if (name == null && jid != null)
            {
                // An occupant jid room@service/nick names the nick, a user jid its user part.
                if (jid.indexOf('/') != -1)
                {
                    name = jid.substring(jid.indexOf('/') + 1);
                }
                else if (jid.indexOf('@') != -1)
                {
                    name = jid.substring(0, jid.indexOf('@'));
                }
            }
            // Every item keeps its slot, so the array length equals the item count. For example,
            // room@conf/alice gives alice and bob@host gives bob, while a jid with neither / nor @
            // gives an empty name.
            names[i] = (name == null) ? "" : name;
        }
        return names;
    }

    /**
     * All five parse methods share parseRoomList. Which list an answer holds is decided only by
     * the id-prefix tests above.
     */
    public static String[] parseMemberList(IqPacket iq)
    {
        return parseRoomList(iq);
    }

    public static String[] parseOwnerList(IqPacket iq)
    {
        return parseRoomList(iq);
    }

    public static String[] parseAdminList(IqPacket iq)
    {
        return parseRoomList(iq);
    }

    public static String[] parseModeratorList(IqPacket iq)
    {
        return parseRoomList(iq);
    }

    public static String[] parseBanList(IqPacket iq)
    {
        return parseRoomList(iq);
    }
}

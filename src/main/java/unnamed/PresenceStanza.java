/*
 * XMPP presence element built on XmlElement: setters add a "type" attribute or child elements such
 * as show, priority, caps, ghost, nick and status, and getters read them back. Type and show pass
 * as integer codes mapped to the protocol's strings, and getType maps the strings back to the same
 * codes.
 */
package unnamed;

import java.util.Hashtable;

public class PresenceStanza extends XmlElement {
    public String getName() {
        return "presence";
    }

    public String getFrom() {
        return getAttribute("from");
    }

    public void setTo(String to) {
        setAttribute("to", to);
    }

    /**
     * Codes 3 to 8 set the type; any other code leaves the attribute unset.
     */
    public void setType(int code) {
        String type = null;
        switch (code) {

            case 3:
                type = "unavailable";
                break;

            case 4:
                type = "probe";
                break;

            case 5:
                type = "subscribe";
                break;

            case 6:
                type = "unsubscribe";
                break;

            case 7:
                type = "subscribed";
                break;

            case 8:
                type = "unsubscribed";
                break;
        }
        if (type != null) setAttribute("type", type);
    }

    public int getType() {
        String type = getAttribute("type");
        // A missing type or "available" gives 2, "error" gives 1, and any unknown string also
        // gives 2.
        if (type == null || type.equals("available")) return 2;
        if (type.equals("unavailable")) return 3;
        if (type.equals("probe")) return 4;
        if (type.equals("subscribe")) return 5;
        if (type.equals("unsubscribe")) return 6;
        if (type.equals("subscribed")) return 7;
        if (type.equals("unsubscribed")) return 8;
        return !type.equals("error") ? 2 : 1;
    }

    /**
     * Codes 1 to 4 add a show child and other codes add nothing; each call adds a new child, so
     * two calls give two show elements.
     */
    public void setShow(int code) {
        String show = null;
        switch (code) {

            case 1:
                show = "chat";
                break;

            case 2:
                show = "away";
                break;

            case 3:
                show = "xa";
                break;

            case 4:
                show = "dnd";
                break;
        }
        if (show != null) {
            XmlElement xmlelement = new XmlElement("show");
            xmlelement.setText(show);
            addChild(xmlelement);
        }
    }

    /**
     * Gives "" rather than null when there is no show child.
     */
    public String getShow() {
        return getChildText("show");
    }

    public void setPriority(String priority) {
        XmlElement xmlelement = new XmlElement("priority");
        xmlelement.setText(priority);
        addChild(xmlelement);
    }

    public int getPriority() {
        String priority = getChildText("priority");
        // A missing or empty priority gives 0; non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        if (priority != null && priority.length() > 0) return Integer.valueOf(priority).intValue(); else return 0;
    }

    public void setCaps(String ver, String ext) {
        XmlElement xmlelement = new XmlElement("c");
        // The caps child uses a fixed node, with the caller's ver and ext.
        xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/caps");
        xmlelement.setAttribute("node", "nimbuzz:caps");
        xmlelement.setAttribute("ver", ver);
        xmlelement.setAttribute("ext", ext);
        addChild(xmlelement);
    }

    public String getCapsExt() {
        XmlElement xmlelement = findChild("c");
        if (xmlelement != null) return xmlelement.getAttribute("ext");
        return null;
    }

    public void setGhost(String ghost) {
        XmlElement xmlelement = new XmlElement("x");
        xmlelement.setAttribute("xmlns", "nimbuzz:ghost");
        xmlelement.setText(ghost);
        addChild(xmlelement);
    }

    public void setNick(String nick) {
        XmlElement xmlelement = new XmlElement("nick");
        xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/nick");
        xmlelement.setText(nick);
        addChild(xmlelement);
    }

    /**
     * Null means no nick child and "" a nick child without text, so callers can tell absence from
     * emptiness; getStatus follows the same rule.
     */
    public String getNick() {
        XmlElement xmlelement = findChild("nick");
        if (xmlelement != null) {
            String nick = xmlelement.getText();
            if (nick != null) return nick;
            else return "";
        } else {
            return null;
        }
    }

    public void setStatus(String status) {
        XmlElement xmlelement = new XmlElement("status");
        xmlelement.setText(status);
        addChild(xmlelement);
    }

    public String getStatus() {
        XmlElement xmlelement = findChild("status");
        if (xmlelement != null) {
            String status = xmlelement.getText();
            if (status == null) return "";
            else return status;
        } else {
            return null;
        }
    }

    public PresenceStanza() {
        this(null, null);
    }

    /**
     * Text of the first direct child with this name, or "" when none matches, unlike the
     * findChild-based getters, which give null.
     */
    private String getChildText(String name) {
        if (children != null) for (int i = 0; i < children.size(); i++) {
            XmlElement xmlelement = (XmlElement) children.elementAt(i);
            if (xmlelement.getName().equals(name)) return xmlelement.getText();
        }
        return "";
    }

    public PresenceStanza(XmlElement parent, Hashtable attributes) {
        super(parent, attributes);
    }
}

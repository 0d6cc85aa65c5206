package unnamed;

import java.util.Hashtable;

public class PresenceStanza extends XmlElement {
    public String getName() {
        return "presence";
    }

    public String getFrom() {
        return getAttribute("from");
    }

    public void setTo(String s) {
        setAttribute("to", s);
    }

    /**
     * Only codes 3 to 8 set a type; any other code, including 1 and 2, leaves the attribute as it
     * was.
     */
    public void setType(int i) {
        String s = null;
        switch (i) {

            case 3: // '\003'
                s = "unavailable";
                break;

            case 4: // '\004'
                s = "probe";
                break;

            case 5: // '\005'
                s = "subscribe";
                break;

            case 6: // '\006'
                s = "unsubscribe";
                break;

            case 7: // '\007'
                s = "subscribed";
                break;

            case 8: // '\b'
                s = "unsubscribed";
                break;
        }
        if (s != null) setAttribute("type", s);
    }

    /**
     * A missing attribute and "available" both give 2, "error" gives 1, and any unrecognised value
     * also falls back to 2.
     */
    public int getType() {
        String s = getAttribute("type");
        if (s == null || s.equals("available")) return 2;
        if (s.equals("unavailable")) return 3;
        if (s.equals("probe")) return 4;
        if (s.equals("subscribe")) return 5;
        if (s.equals("unsubscribe")) return 6;
        if (s.equals("subscribed")) return 7;
        if (s.equals("unsubscribed")) return 8;
        return !s.equals("error") ? 2 : 1;
    }

    /**
     * Only codes 1 to 4 add a show child. Each call appends a new child, so calling it twice
     * leaves two show elements.
     */
    public void setShow(int i) {
        String s = null;
        switch (i) {

            case 1: // '\001'
                s = "chat";
                break;

            case 2: // '\002'
                s = "away";
                break;

            case 3: // '\003'
                s = "xa";
                break;

            case 4: // '\004'
                s = "dnd";
                break;
        }
        if (s != null) {
            XmlElement xmlelement = new XmlElement("show");
            xmlelement.setText(s);
            addChild(xmlelement);
        }
    }

    public String getShow() {
        return getChildText("show");
    }

    /**
     * Appends a new child on every call rather than replacing an earlier priority.
     */
    public void setPriority(String s) {
        XmlElement xmlelement = new XmlElement("priority");
        xmlelement.setText(s);
        addChild(xmlelement);
    }

    /**
     * A missing or empty priority gives 0; text that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getPriority() {
        String s = getChildText("priority");
        if (s != null && s.length() > 0) return Integer.valueOf(s).intValue(); else return 0;
    }

    public void setCaps(String s, String s1) {
        XmlElement xmlelement = new XmlElement("c");
        xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/caps");
        xmlelement.setAttribute("node", "nimbuzz:caps");
        xmlelement.setAttribute("ver", s);
        xmlelement.setAttribute("ext", s1);
        addChild(xmlelement);
    }

    public String getCapsExt() {
        XmlElement xmlelement = findChild("c");
        if (xmlelement != null) return xmlelement.getAttribute("ext");
        return null;
    }

    public void setGhost(String s) {
        XmlElement xmlelement = new XmlElement("x");
        xmlelement.setAttribute("xmlns", "nimbuzz:ghost");
        xmlelement.setText(s);
        addChild(xmlelement);
    }

    public void setNick(String s) {
        XmlElement xmlelement = new XmlElement("nick");
        xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/nick");
        xmlelement.setText(s);
        addChild(xmlelement);
    }

    /**
     * Returns null when there is no nick element and "" when the element has no text.
     */
    public String getNick() {
        XmlElement xmlelement = findChild("nick");
        if (xmlelement != null) {
            String s = xmlelement.getText();
            if (s != null) return s;
            else return "";
        } else {
            return null;
        }
    }

    public void setStatus(String s) {
        XmlElement xmlelement = new XmlElement("status");
        xmlelement.setText(s);
        addChild(xmlelement);
    }

    /**
     * Returns null when there is no status element and "" when the element has no text.
     */
    public String getStatus() {
        XmlElement xmlelement = findChild("status");
        if (xmlelement != null) {
            String s = xmlelement.getText();
            if (s == null) return "";
            else return s;
        } else {
            return null;
        }
    }

    public PresenceStanza() {
        this(null, null);
    }

    /**
     * Returns the text of the first child with this name, or "" when no child matches, so callers
     * cannot tell absent from empty.
     */
    private String getChildText(String s) {
        if (children != null) for (int i = 0; i < children.size(); i++) {
            XmlElement xmlelement = (XmlElement) children.elementAt(i);
            if (xmlelement.getName().equals(s)) return xmlelement.getText();
        }
        return "";
    }

    public PresenceStanza(XmlElement xmlelement, Hashtable hashtable) {
        super(xmlelement, hashtable);
    }
}

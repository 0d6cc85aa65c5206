/*
 * Models a message stanza on top of XmlElement: the element name is fixed to "message", from is
 * read as an attribute, and the body is the text of a child element.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A message stanza: to/from/type attributes and body, subject and thread children.
 */
public class MessageElement extends XmlElement
{
    public MessageElement()
    {
        this(null, null);
    }

    public MessageElement(XmlElement parent, Hashtable attributes)
    {
        super(parent, attributes);
    }

    public String getName()
    {
        return "message";
    }

    public String getFrom()
    {
        return getAttribute("from");
    }

    public String getBody()
    {
        XmlElement body = findChild("body");
        return (body == null) ? null : body.getText();
    }

    public void setBody(String text)
    {
        // Each call adds another body child instead of replacing an existing one.
        XmlElement body = new XmlElement("body");
        body.setText(text);
        addChild(body);
    }
}

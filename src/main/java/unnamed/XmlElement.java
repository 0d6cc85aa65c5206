/*
 * Builds an XML tree in memory and turns it into markup by recursion. toString fills one
 * StringBuffer through write, which emits the open tag, the escaped attributes, the escaped text
 * and then each child in insertion order. Attributes come out in the Hashtable's enumeration
 * order, not the order of the setAttribute calls. Nothing here parses input: callers assemble the
 * tree with the constructors, setAttribute, addChild and appendText.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One XML element: name, attributes, text and child elements. Serialises itself to XML text
 * (toString) and bytes (toBytes). Subclasses fix their element name by overriding getName, the one
 * name method used for serialising and matching. The stream header "stream:stream" is written as
 * an open tag only.
 */
public class XmlElement
{
    /**
     * Null when the parent/attributes constructor is used. Such an element gets its name only from
     * an overriding getName.
     */
    private String name;
    private XmlElement parent;
    /**
     * Never null after construction, so write and the accessors need no check.
     */
    private Hashtable attributes;
    private StringBuffer text;
    /**
     * Stays null until the first addChild, so readers must test for null as findChild and write
     * do.
     */
    protected Vector children;

    public XmlElement(String name)
    {
        this(name, null, null);
    }

    public XmlElement(XmlElement parent, Hashtable attributes)
    {
        this(null, parent, attributes);
    }

    public XmlElement(String name, XmlElement parent, Hashtable attributes)
    {
        this.name = name;
        this.parent = parent;
        // A supplied map is stored as it is, so later changes through either reference affect this
        // element.
        this.attributes = (attributes != null) ? attributes : new Hashtable();
    }

    public String getName()
    {
        return name;
    }

    public XmlElement getParent()
    {
        return parent;
    }

    public void setAttribute(String key, String value)
    {
        // Hashtable does not accept null values, so a null value removes the key instead.
        if (value == null)
        {
            attributes.remove(key);
        }
        else
        {
            attributes.put(key, value);
        }
    }

    public String getAttribute(String key)
    {
        return (String) attributes.get(key);
    }

    public void addChild(XmlElement child)
    {
        if (children == null)
        {
            children = new Vector();
        }
        children.addElement(child);
    }

    /**
     * First direct child with this element name, or null.
     */
    public XmlElement findChild(String childName)
    {
        if (children != null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                XmlElement child = (XmlElement) children.elementAt(i);
                // The match goes through getName, so subclasses with a fixed name are found. An
                // element whose name is null never matches.
                if (childName.equals(child.getName()))
                {
                    return child;
                }
            }
        }
        return null;
    }

    public void setText(String value)
    {
        // A null value drops the text entirely, so an element without children serialises as an
        // empty tag.
        text = (value == null) ? null : new StringBuffer(value);
    }

    public void appendText(String value)
    {
        if (text == null)
        {
            text = new StringBuffer();
        }
        text.append(value);
    }

    /**
     * The element's own text, or null when it has none.
     */
    public String getText()
    {
        return (text == null) ? null : text.toString();
    }

    /**
     * Type attribute as a code: get 1, set 2, result 3, error 4, none or other -1.
     */
    public int getType()
    {
        String type = getAttribute("type");
        // The literal is the receiver of equals, so a missing type attribute falls through to -1
        // instead of throwing.
        if ("get".equals(type))
        {
            return 1;
        }
        if ("set".equals(type))
        {
            return 2;
        }
        if ("result".equals(type))
        {
            return 3;
        }
        if ("error".equals(type))
        {
            return 4;
        }
        return -1;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        write(sb);
        return sb.toString();
    }

    public byte[] toBytes()
    {
        String xml = toString();
        // When IqPacket.isUtf8 is false, or UTF-8 is unavailable and the empty catch falls
        // through, the platform default encoding is used.
        if (IqPacket.isUtf8())
        {
            try
            {
                return xml.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }
        return xml.getBytes();
    }

    private void write(StringBuffer sb)
    {
        String tag = getName();
        // The stream header gets the XML declaration and is left unclosed. Its text and children
        // are never written.
        boolean header = "stream:stream".equals(tag);
        if (header)
        {
            sb.append("<?xml version='1.0'?>");
        }
        sb.append('<').append(tag);
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            sb.append(' ').append(key).append("='");
            escape(sb, (String) attributes.get(key));
            sb.append('\'');
        }
        if (header)
        {
            sb.append('>');
            return;
        }
        // An empty buffer counts as no text, so setText("") with no children gives <name/>.
        boolean empty = (text == null || text.length() == 0)
                && (children == null || children.size() == 0);
        if (empty)
        {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null)
        {
            // All text is written before any child, so text interleaved with children is not kept
            // in that order.
            escape(sb, text.toString());
        }
        if (children != null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                ((XmlElement) children.elementAt(i)).write(sb);
            }
        }
        sb.append("</").append(tag).append('>');
    }

    /**
     * Attribute values are quoted with single quotes, so an apostrophe must be escaped. Example:
     * it's becomes it&apos;s, and the value stays intact.
     */
    private static void escape(StringBuffer sb, String value)
    {
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
    }
}

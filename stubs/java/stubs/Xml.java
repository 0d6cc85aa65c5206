/*
 * Builds XML elements as trees of a name, ordered attributes, children and text, and prints them
 * with escaped values, self-closing any element that has neither children nor text. Stream writes
 * raw bytes to a socket and reads them through one StAX reader, which open creates while it
 * consumes the peer's stream header, so open must come before any read. Each read turns the next
 * start tag and everything inside it into one Xml, keeping prefixes in names and an unprefixed
 * namespace as an xmlns attribute. It gives null once the peer's closing tag or the end of input
 * arrives.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Part of the service stand-in (see ServiceStandIn): a minimal XML element and an XMPP stream over
 * a socket (StAX reader, one top-level stanza at a time), used for prosody's in-band registration
 * (XEP-0077) on the c2s port and for the external component connection (XEP-0114).
 */
final class Xml
{
    final String              name;
    final Map<String, String> attrs    = new LinkedHashMap<>();
    final List<Xml>           children = new ArrayList<>();
    final StringBuilder       text     = new StringBuilder();

    Xml(String name)
    {
        this.name = name;
    }

    Xml attr(String key, String value)
    {
        if (value != null)
        {
            attrs.put(key, value);
        }
        return this;
    }

    String attr(String key)
    {
        return attrs.get(key);
    }

    Xml add(Xml child)
    {
        if (child != null)
        {
            children.add(child);
        }
        return this;
    }

    /** Adds a child element and returns it. */
    Xml child(String childName)
    {
        Xml child = new Xml(childName);
        children.add(child);
        return child;
    }

    Xml text(String value)
    {
        if (value != null)
        {
            text.append(value);
        }
        return this;
    }

    Xml find(String childName)
    {
        for (Xml c : children)
        {
            if (c.name.equals(childName))
            {
                return c;
            }
        }
        return null;
    }

    String childText(String childName)
    {
        Xml c = find(childName);
        return c == null ? null : c.text.toString();
    }

    /** The first child element (the payload of an iq), or null. */
    Xml first()
    {
        return children.isEmpty() ? null : children.get(0);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb)
    {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet())
        {
            sb.append(' ').append(e.getKey()).append("='").append(escape(e.getValue())).append('\'');
        }
        if (children.isEmpty() && text.length() == 0)
        {
            sb.append("/>");
            return;
        }
        sb.append('>').append(escape(text.toString()));
        for (Xml c : children)
        {
            c.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** An XMPP stream on a socket: the stream header is written raw, stanzas are read whole. */
    static final class Stream implements AutoCloseable
    {
        private static final XMLInputFactory FACTORY = XMLInputFactory.newInstance();

        private final Socket       socket;
        private final OutputStream out;
        private XMLStreamReader    reader;
        /** Attributes of the peer's stream header (e.g. its id). */
        final Map<String, String>  header = new LinkedHashMap<>();

        Stream(String host, int port, int timeoutMillis) throws IOException
        {
            socket = new Socket(host, port);
            socket.setSoTimeout(timeoutMillis);
            out = socket.getOutputStream();
        }

        void setTimeout(int timeoutMillis) throws IOException
        {
            socket.setSoTimeout(timeoutMillis);
        }

        synchronized void send(String xml) throws IOException
        {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Opens the stream and reads the peer's stream header. */
        void open(String headerXml) throws IOException
        {
            send("<?xml version='1.0'?>" + headerXml);
            InputStream in = socket.getInputStream();
            try
            {
                reader = FACTORY.createXMLStreamReader(in, "UTF-8");
                while (reader.hasNext())
                {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT)
                    {
                        for (int i = 0; i < reader.getAttributeCount(); i++)
                        {
                            header.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                        }
                        return;
                    }
                }
            }
            catch (XMLStreamException e)
            {
                throw new IOException(e);
            }
            throw new IOException("stream closed before its header");
        }

        /** The next top-level stanza, or null when the stream ended. */
        Xml read() throws IOException
        {
            try
            {
                while (reader.hasNext())
                {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT)
                    {
                        return readElement();
                    }
                    if (event == XMLStreamConstants.END_ELEMENT || event == XMLStreamConstants.END_DOCUMENT)
                    {
                        return null;
                    }
                }
                return null;
            }
            catch (XMLStreamException e)
            {
                if (e.getNestedException() instanceof IOException)
                {
                    throw (IOException) e.getNestedException();
                }
                throw new IOException(e);
            }
        }

        private Xml readElement() throws XMLStreamException
        {
            String prefix = reader.getPrefix();
            String local = reader.getLocalName();
            Xml element = new Xml(prefix == null || prefix.isEmpty() ? local : prefix + ":" + local);
            String ns = reader.getNamespaceURI();
            if (ns != null && !ns.isEmpty() && (prefix == null || prefix.isEmpty()))
            {
                element.attr("xmlns", ns);
            }
            for (int i = 0; i < reader.getAttributeCount(); i++)
            {
                String ap = reader.getAttributePrefix(i);
                String an = reader.getAttributeLocalName(i);
                element.attr(ap == null || ap.isEmpty() ? an : ap + ":" + an, reader.getAttributeValue(i));
            }
            while (reader.hasNext())
            {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT)
                {
                    element.add(readElement());
                }
                else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
                {
                    element.text(reader.getText());
                }
                else if (event == XMLStreamConstants.END_ELEMENT)
                {
                    break;
                }
            }
            return element;
        }

        @Override
        public void close()
        {
            try
            {
                send("</stream:stream>");
            }
            catch (IOException e)
            {
                // already gone
            }
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
    }
}

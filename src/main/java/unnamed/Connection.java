/*
 * Defines the contract of an XML stream: text, elements and the stream header go out through send
 * methods that may fail with IOException, while parser events come in through startElement,
 * endElement and appendText.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * An XML stream to the server: sends text and elements, receives the parser's callbacks and hands
 * complete stanzas to its listener.
 */
public interface Connection
{
    void addListener(ByteCounter listener);

    void sendText(String text) throws IOException;

    void sendElement(XmlElement element) throws IOException;

    void sendStreamHeader() throws IOException;

    void startElement(String qName, Hashtable attributes);

    void endElement(String qName);

    void appendText(String text);

    void suppressNextEnd();

    void stop();

    void close();
}

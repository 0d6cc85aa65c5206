package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

/**
 * Streams XML over the session's input and output. A background thread parses incoming data and
 * turns complete top-level elements into objects that are queued on the dispatcher.
 */
public class XmppConnection implements Connection, Runnable {

    private boolean pendingClose;
    private XmlElement currentElement;
    private AppController parser;
    private EventDispatchThread dispatcher;

    private OutputStream output;
    private AppController session;
    private InputStream input;
    private ByteCounter stats;
    private Poller poller;

    private OutputStreamWriter writer;

    public XmppConnection(AppController session, ByteCounter stats)
            throws IOException {
        this(session, null, stats);
    }

    /**
     * With a poller (connection type 2) the streams are the poller's, otherwise the session's
     * socket streams.
     */
    XmppConnection(AppController session, Poller poller, ByteCounter stats)
            throws IOException {
        dispatcher = new EventDispatchThread();

        this.stats = stats;
        addListener(stats);

        this.poller = poller;
        this.session = session;
        try {
            output = (poller != null) ? poller.getOutput() : session.openOutput();
            input = (poller != null) ? poller.getInput() : session.openInput();
            // With UTF-8 enabled, text goes through a UTF-8 writer. Otherwise it is written as
            // bytes in the platform default encoding.
            if (AppState.isUtf8()) {
                writer = new OutputStreamWriter(output, "UTF-8");
            }

            // The stream header is sent before the reader thread starts, so it always goes out
            // before any incoming data is parsed.
            sendStreamHeader();
        } catch (IOException e) {
            // A failed start leaves no dispatcher thread and no open socket behind.
            dispatcher.shutdown();
            if (poller == null) {
                session.closeSession();
            }
            throw e;
        }

        // The parser and the reader thread are created last, so every field is already set when
        // run begins.
        parser = new AppController(this);
        new Thread(this).start();
    }

    @Override
	public void addListener(ByteCounter listener) {
        dispatcher.setListener(listener);
    }

    @Override
	public void sendText(String text) throws IOException {
        
        if (writer != null) {
            writer.write(text);
            writer.flush();
        } else {
            output.write(text.getBytes());
        }
        if (stats != null) {
            stats.addBytes(text.getBytes().length);
        }
    }

    @Override
	public void sendElement(XmlElement element) throws IOException {

        if (writer != null) {
            sendText(element.toString());
        } else {
            byte[] bytes = element.toBytes();
            output.write(bytes);
            output.flush();
            if (stats != null) {
                stats.addBytes(bytes.length);
            }
        }
    }

    @Override
	public void startElement(String qName, Hashtable attributes) {

        // Stanza types become typed elements nested under the current one. The stream:stream
        // opening is queued at once and never becomes current, because its end tag only arrives
        // when the stream closes.
        if (qName.equals("iq")) {
            currentElement = new IqPacket(currentElement, attributes);
        } else if (qName.equals("presence")) {
            currentElement = new PresenceStanza(currentElement, attributes);
        } else if (qName.equals("message")) {
            currentElement = new MessageElement(currentElement, attributes);
        } else if (qName.equals("stream:stream")) {
            dispatcher.enqueue(new XmlElement(qName, null, attributes));
        } else {
            currentElement = new XmlElement(qName, currentElement, attributes);
        }
    }

    @Override
	public void endElement(String qName) {
        // An end tag with no open element, such as the stream close, is ignored.
        if (currentElement == null) {
            return;
        }
        XmlElement parent = currentElement.getParent();
        // A parentless element is a complete stanza. It is queued unless suppressNextEnd was
        // called. The flag is cleared either way, so exactly one stanza is skipped.
        if (parent == null) {
            if (!pendingClose) {
            	dispatcher.enqueue(currentElement);
            }
            pendingClose = false;
            currentElement = null;
        } else {
            parent.addChild(currentElement);
        }
        currentElement = parent;
    }

    @Override
	public void appendText(String text) {
        if (currentElement != null) {
            currentElement.appendText(text);
        }
    }

    @Override
	public void run() {
        try {
            // Read with the same encoding the writer uses.
            InputStreamReader reader = AppState.isUtf8()
                    ? new InputStreamReader(input, "UTF-8") : new InputStreamReader(input);
            parser.parse(reader);
            reader.close();
            input.close();
            // If the parse returns without stop having been called, the peer ended the stream.
            // This is reported with a null exception.
            if (!stopped) {
                dispatcher.onException(null);
            }
        } catch (OutOfMemoryError e) {
            AppState.handleOutOfMemory();
        } catch (Exception e) {
            // A stream stopped on purpose fails its read; that is no failure to report.
            if (!stopped) {
                dispatcher.onException(e);
            }
        }
    }

    @Override
	public void suppressNextEnd() {
        pendingClose = true;
    }

    private volatile boolean stopped;

    @Override
	public void stop() {
        // Marked first: the parse that stopParsing ends must see that the stop was asked for.
        stopped = true;
        if (parser != null) {
            parser.stopParsing();
        }
        // Elements still queued belong to the stopped stream and are dropped.
        dispatcher.shutdown();
    }

    @Override
	public void sendStreamHeader() throws IOException {

        sendElement(AppState.getStreamHeader());
    }

    @Override
	public void close() {
        // A broken stream takes no close tag, but its parser and streams are closed all the same;
        // the socket or poller is let go in any case, so the next attempt opens a new one.
        try {
            sendText("</stream:stream>");
        } catch (IOException ignored) {
        }
        try {
            parser.stopParsing();
            if (writer != null) {
                writer.close();
            }
            output.close();
            input.close();
        } catch (IOException ignored) {
        } finally {
            if (poller != null) {
                poller.close();
            } else {
                session.closeSession();
            }
        }
    }
}

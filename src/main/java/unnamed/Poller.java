/*
 * Carries an XMPP byte stream over HTTP request and response exchanges. Text flushed to the output
 * stream is sorted in enqueue: the first stream header posts a session-creation body on the
 * flushing thread, later headers set a restart flag, the stream end starts termination, and other
 * text is queued. poll reserves a request slot under the object's lock, and a worker thread then
 * drains the queue into outgoing and posts it through sendBody. sendBody numbers each request by
 * nextSeq and holds its response until index reaches that number. Response text is appended to one
 * shared read buffer guarded by readBuffer's monitor, and deliver and closeInput wake the readers
 * waiting on it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Connection type 2: the XML stream carried over HTTP (BOSH, XEP-0124/0206). The stream writes to
 * getOutput; each flush becomes a request body. Response bodies are unwrapped and read from
 * getInput as one continuous stream, in request order. A DelayedAction keeps one long poll
 * open (action 1) and ends the session (action 2).
 */
public class Poller
{
    /**
     * Put in front of the first response's content and of each restart response, so the reader
     * sees a stream header even though BOSH bodies carry only the stanzas inside the stream.
     */
    private static final String STREAM_START = "<stream:stream xmlns='jabber:client' "
            + "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";

    private final String url;
    private final String domain;
    /**
     * Taken from the creation response and null until createSession succeeds; send does nothing
     * while getSessionId returns null.
     */
    private String sid;
    /** 0 before the session exists, 1 polling, 2 ended. */
    private int phase;
    /**
     * Set true once the session is created; sendBody stops its ordering wait when this turns
     * false, and hasPending requires it.
     */
    private boolean running;
    /** Requests in flight. */
    private int count;
    /** Sequence number of the next response to hand to the input. */
    private int index;
    /** Request id of sequence number 0, -1 without a session. */
    private long offset = -1;
    /**
     * Sequence number the next sendBody takes; the rid sent is offset plus this number, so session
     * creation uses 0 and the first poll uses 1.
     */
    private int nextSeq;
    /**
     * Text chunks waiting for the next request, in flush order; guarded by this object's lock.
     */
    private final Vector queue = new Vector();
    /**
     * Filled by flushQueue and taken whole by the next sendBody, so text queued by one caller may
     * go out in a request that another thread sends.
     */
    private final StringBuffer outgoing = new StringBuffer();
    /**
     * Set once by close so that a second close does not start a second terminate action; hasQueued
     * reports true while it is set.
     */
    private boolean terminate;
    /**
     * The next sendBody consumes this flag and adds the restart attributes to that one request
     * only.
     */
    private boolean restart;

    /**
     * Bytes written since the last flush; only flush turns them into text, so bytes that are never
     * flushed are never sent.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * One-slot holder for the unread response bytes; the array object also serves as the monitor
     * shared by readers and deliver.
     */
    private final byte[][] readBuffer = new byte[1][];
    /**
     * Index of the next unread byte in readBuffer[0]; reset to 0 whenever deliver replaces the
     * array.
     */
    private int readPos;
    /**
     * Once set, reads return -1 after the buffered bytes are used up; nothing clears it.
     */
    private boolean inputClosed;

    /**
     * No request is made here; the session starts when the first stream header is flushed.
     */
    public Poller(String url, String domain)
    {
        this.url = url;
        this.domain = domain;
    }

    // ---- the poll loop and the end of the session (DelayedAction)

    static boolean hasPending(Poller p)
    {
        return p.running && p.phase == 1;
    }

    static void setPhase(Poller p, int phase)
    {
        p.phase = phase;
    }

    /**
     * Keeps one request open, and a second one while stream text waits. Each request is reserved
     * here and runs in a thread of its own, so no more than two are ever in flight.
     */
    static void poll(final Poller p)
    {
        boolean send;
        synchronized (p)
        {
            // One request is always allowed when none is open, so a long poll waits at the server;
            // a second is allowed only for queued text or a pending restart. Example: count 1 with
            // an empty queue sends nothing; count 1 with queued text raises count to 2 and sends;
            // count 2 sends nothing.
            send = (p.count == 0) || (p.count < 2 && (p.queue.size() > 0 || p.restart));
            if (send)
            {
                // The slot is reserved under the lock before the thread starts, so two concurrent
                // poll calls cannot both see count 1 and both send.
                p.count++;
            }
        }
        if (send)
        {
            // post blocks until the HTTP response arrives, so each request runs on its own thread
            // and the caller is not held up.
            new Thread()
            {
                public void run()
                {
                    p.request(false);
                }
            }.start();
        }
    }

    static boolean hasQueued(Poller p)
    {
        synchronized (p)
        {
            // Also true after close has set terminate, even when the queue is empty.
            return p.queue.size() > 0 || p.terminate;
        }
    }

    /** Moves the queued stream text into the next request body. */
    static void flushQueue(Poller p)
    {
        synchronized (p)
        {
            // Chunks are appended in the order enqueue added them, and the queue is emptied in the
            // same locked step, so a concurrent enqueue cannot slip a chunk in between and lose
            // it.
            for (int i = 0; i < p.queue.size(); i++)
            {
                p.outgoing.append((String) p.queue.elementAt(i));
            }
            p.queue.removeAllElements();
        }
    }

    static Object getSessionId(Poller p)
    {
        return p.sid;
    }

    /** Sends the flushed body now; with end set as the session's terminate request. */
    static void send(Poller p, boolean end, Object sessionId)
    {
        // With a null session id nothing is sent and count is unchanged; otherwise count is raised
        // first because sendBody lowers it when the response returns.
        if (sessionId != null)
        {
            synchronized (p)
            {
                p.count++;
            }
            // Runs on the caller's thread and blocks until the response has been posted and
            // handled.
            p.sendBody(end);
        }
    }

    static void setCount(Poller p, int value)
    {
        p.count = value;
    }

    static void setIndex(Poller p, int value)
    {
        p.index = value;
    }

    static void setOffset(Poller p, int value)
    {
        p.offset = value;
    }

    static void setRunning(Poller p, boolean value)
    {
        p.running = value;
        // Turning running off also ends the input, so a blocked read returns -1 once the buffered
        // bytes are read.
        if (!value)
        {
            p.closeInput();
        }
    }

    // ---- streams for XmppConnection

    public OutputStream getOutput()
    {
        // Every call returns a new stream object, but all of them share the written buffer.
        return new OutputStream()
        {
            public void write(int b)
            {
                synchronized (written)
                {
                    written.write(b);
                }
            }

            public void write(byte[] b, int off, int len)
            {
                synchronized (written)
                {
                    written.write(b, off, len);
                }
            }

            public void flush() throws IOException
            {
                String text;
                synchronized (written)
                {
                    // The buffer is read and reset under one lock, so bytes written during a flush
                    // wait for the next flush.
                    text = new String(written.toByteArray(), "UTF-8");
                    written.reset();
                }
                // An empty flush enqueues nothing and sends no request.
                if (text.length() > 0)
                {
                    enqueue(text);
                }
            }
        };
    }

    public InputStream getInput()
    {
        return new InputStream()
        {
            public int read() throws IOException
            {
                synchronized (readBuffer)
                {
                    // A closed input ends the wait only after the buffer is drained, so bytes
                    // delivered before closing can still be read.
                    while (readBuffer[0] == null || readPos >= readBuffer[0].length)
                    {
                        if (inputClosed)
                        {
                            return -1;
                        }
                        try
                        {
                            readBuffer.wait();
                        }
                        catch (InterruptedException e)
                        {
                            throw new IOException("interrupted");
                        }
                    }
                    // Masking gives 0 to 255, so a 0xFF byte is not mistaken for end of stream.
                    return readBuffer[0][readPos++] & 0xff;
                }
            }

            /** Waits for the first byte only, then returns what has arrived. */
            public int read(byte[] b, int off, int len) throws IOException
            {
                if (len == 0)
                {
                    return 0;
                }
                // Blocks for the first byte, then copies at most len - 1 of the bytes already
                // buffered. Example: len 10 with 4 bytes buffered: read takes 1, n = min(9, 3) =
                // 3, and 4 is returned.
                int first = read();
                if (first == -1)
                {
                    return -1;
                }
                b[off] = (byte) first;
                synchronized (readBuffer)
                {
                    int n = Math.min(len - 1, readBuffer[0].length - readPos);
                    System.arraycopy(readBuffer[0], readPos, b, off + 1, n);
                    readPos += n;
                    return n + 1;
                }
            }

            public void close()
            {
                closeInput();
            }
        };
    }

    /** Ends the session: a terminate request when it is running, then the input ends. */
    public void close()
    {
        // Only a live session in phase 1 sends a terminate request; otherwise the input is simply
        // ended.
        if (running && phase == 1)
        {
            synchronized (this)
            {
                if (terminate)
                {
                    return;
                }
                terminate = true;
            }
            // Runs on its own thread, so close does not block on HTTP.
            new Thread(new DelayedAction(this, 2, 0)).start();
        }
        else
        {
            running = false;
            closeInput();
        }
    }

    private void closeInput()
    {
        synchronized (readBuffer)
        {
            inputClosed = true;
            readBuffer.notifyAll();
        }
    }

    private void deliver(String text) throws IOException
    {
        // Appends to the unread bytes. Example: a 10-byte array at readPos 7 plus 5 new bytes
        // becomes an 8-byte array holding the 3 old bytes, then the 5 new ones, with readPos 0.
        // When everything has been read, the new bytes replace the array without any copying.
        byte[] bytes = text.getBytes("UTF-8");
        synchronized (readBuffer)
        {
            if (readBuffer[0] == null || readPos >= readBuffer[0].length)
            {
                readBuffer[0] = bytes;
                readPos = 0;
            }
            else
            {
                byte[] rest = new byte[readBuffer[0].length - readPos + bytes.length];
                System.arraycopy(readBuffer[0], readPos, rest, 0, readBuffer[0].length - readPos);
                System.arraycopy(bytes, 0, rest, readBuffer[0].length - readPos, bytes.length);
                readBuffer[0] = rest;
                readPos = 0;
            }
            // Wakes readers blocked in read.
            readBuffer.notifyAll();
        }
    }

    /**
     * Stream text from XmppConnection. The first stream header creates the session, later ones
     * restart the stream, the stream end terminates it; other text waits for the poll loop.
     */
    private void enqueue(String text) throws IOException
    {
        // The header test comes first, so a flush that contains a stream header is handled only as
        // a header and its other text is not queued.
        if (text.indexOf("<stream:stream") != -1)
        {
            if (phase == 0)
            {
                // Runs on the flushing thread, so a creation failure surfaces as an IOException
                // from flush.
                createSession();
            }
            else
            {
                synchronized (this)
                {
                    // Nothing is sent right away; the flag rides on the next request.
                    restart = true;
                }
            }
        }
        else if (text.indexOf("</stream:stream>") != -1)
        {
            close();
        }
        else
        {
            synchronized (this)
            {
                queue.addElement(text);
            }
        }
    }

    private void createSession() throws IOException
    {
        // The first rid comes from the clock: a reading ending in 123456 gives 123456000. The
        // creation request uses this rid, and request n uses offset + n.
        offset = System.currentTimeMillis() % 1000000L * 1000L;
        nextSeq = 0;
        index = 0;
        StringBuffer body = new StringBuffer();
        // hold='1' lets the server keep at most one request waiting, and wait='60' lets it wait up
        // to 60 seconds before answering.
        body.append("<body content='text/xml; charset=utf-8' hold='1' wait='60' ver='1.6'")
                .append(" xml:lang='en' xmpp:version='1.0' xmlns='http://jabber.org/protocol/httpbind'")
                .append(" xmlns:xmpp='urn:xmpp:xbosh' rid='").append(offset).append("' to='")
                .append(domain).append("'/>");
        nextSeq = 1;
        String response = post(body.toString());
        // Without a sid an IOException is thrown and phase stays 0, so the next stream header
        // tries to create the session again.
        sid = attribute(response, "sid");
        if (sid == null)
        {
            throw new IOException("no BOSH session");
        }
        // Index 1 lets the first poll's response be delivered; the creation response is delivered
        // directly in the next step.
        index = 1;
        deliver(STREAM_START + content(response));
        // running and phase are set before the poll action starts, because hasPending checks both.
        running = true;
        phase = 1;
        new Thread(new DelayedAction(this, 1, 0)).start();
    }

    private void request(boolean end)
    {
        flushQueue(this);
        sendBody(end);
    }

    private void sendBody(boolean end)
    {
        int seq;
        String payload;
        boolean restartNow;
        synchronized (this)
        {
            // The sequence number and the outgoing text are taken in one locked step, so each body
            // gets its own rid and each piece of text goes into exactly one request.
            seq = nextSeq++;
            payload = outgoing.toString();
            outgoing.setLength(0);
            restartNow = restart;
            restart = false;
        }
        StringBuffer body = new StringBuffer();
        body.append("<body rid='").append(offset + seq).append("' sid='").append(sid)
                .append("' xmlns='http://jabber.org/protocol/httpbind'");
        if (restartNow)
        {
            // These are the stream-restart attributes, sent only on the request that consumed the
            // restart flag.
            body.append(" to='").append(domain).append("' xml:lang='en' xmpp:restart='true'")
                    .append(" xmlns:xmpp='urn:xmpp:xbosh'");
        }
        if (end)
        {
            body.append(" type='terminate'");
        }
        body.append('>').append(payload).append("</body>");
        String response = null;
        try
        {
            response = post(body.toString());
        }
        catch (IOException e)
        {
            // A failed post leaves response null, which ends the session below.
            response = null;
        }
        synchronized (this)
        {
            // count is lowered before the ordering wait, so poll may start a replacement request
            // while this one waits.
            count--;
            // Holds this response until index reaches its sequence number. Other requests wake it
            // with notifyAll, or it rechecks every second, and it stops waiting once running is
            // false. Example: if response 3 arrives before response 2, request 3 waits until
            // request 2 sets index to 3.
            while (seq > index && running)
            {
                try
                {
                    wait(1000);
                }
                catch (InterruptedException e)
                {
                }
            }
            // The >= guard keeps a late request from moving index backwards.
            if (seq >= index)
            {
                index = seq + 1;
            }
            notifyAll();
        }
        try
        {
            // A failed post, this side's terminate request, or a terminate from the server ends
            // the session: running goes false, phase becomes 2 and the input closes.
            if (response == null || end || "terminate".equals(attribute(response, "type")))
            {
                running = false;
                phase = 2;
                closeInput();
                return;
            }
            String text = content(response);
            if (restartNow)
            {
                // A restarted stream needs a fresh header before its features.
                text = STREAM_START + text;
            }
            if (text.length() > 0)
            {
                deliver(text);
            }
        }
        catch (IOException e)
        {
            // A delivery failure ends the input as well.
            closeInput();
        }
    }

    private String post(String body) throws IOException
    {
        // Each body opens its own connection, which the finally block closes even when the post
        // fails.
        HttpConnection http = (HttpConnection) Connector.open(url);
        try
        {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            byte[] data = body.getBytes("UTF-8");
            OutputStream out = http.openOutputStream();
            out.write(data);
            out.close();
            // A status other than 200 becomes an IOException, which sendBody treats as the end of
            // the session.
            if (http.getResponseCode() != 200)
            {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            InputStream in = http.openInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                result.write(buffer, 0, n);
            }
            in.close();
            return new String(result.toByteArray(), "UTF-8");
        }
        finally
        {
            http.close();
        }
    }

    /** The value of an attribute of the response's body element. */
    private static String attribute(String response, String name)
    {
        // Looks only at the first body tag, up to its '>'. Example: for "<body type='terminate'/>"
        // and name "type", at points at " type=", valueStart = at + 6 lands on the quote, and
        // "terminate" is returned.
        int start = response.indexOf("<body");
        if (start == -1)
        {
            return null;
        }
        int end = response.indexOf('>', start);
        String tag = response.substring(start, (end == -1) ? response.length() : end);
        int at = tag.indexOf(" " + name + "=");
        if (at == -1)
        {
            return null;
        }
        int valueStart = at + name.length() + 2;
        // The character at valueStart is used as the delimiter, so single and double quotes both
        // work.
        char quote = tag.charAt(valueStart);
        int valueEnd = tag.indexOf(quote, valueStart + 1);
        return (valueEnd == -1) ? null : tag.substring(valueStart + 1, valueEnd);
    }

    /** The XML inside the response's body element. */
    private static String content(String response)
    {
        // Returns the text between the first body tag's '>' and the last "</body>". Example:
        // "<body sid='x'><iq/></body>" gives "<iq/>". A self-closing body gives "".
        int start = response.indexOf("<body");
        if (start == -1)
        {
            return "";
        }
        int end = response.indexOf('>', start);
        if (end == -1 || response.charAt(end - 1) == '/')
        {
            return "";
        }
        int close = response.lastIndexOf("</body>");
        return (close <= end) ? "" : response.substring(end + 1, close);
    }
}

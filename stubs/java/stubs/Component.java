package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Part of the service stand-in (see ServiceStandIn): one external component connection
 * (XEP-0114) to prosody for one component domain, reconnecting every 5 seconds while prosody is
 * not reachable. Stanzas addressed to the domain go to the ServiceStandIn's handler.
 */
final class Component implements Runnable
{
    interface Handler
    {
        void onStanza(Component component, Xml stanza) throws IOException;

        void onConnected(Component component) throws IOException;
    }

    final String          domain;
    private final String  host;
    private final int     port;
    private final String  secret;
    private final Handler handler;
    private volatile Xml.Stream stream;

    Component(String domain, String host, int port, String secret, Handler handler)
    {
        this.domain = domain;
        this.host = host;
        this.port = port;
        this.secret = secret;
        this.handler = handler;
    }

    @Override
    public void run()
    {
        while (true)
        {
            try (Xml.Stream s = new Xml.Stream(host, port, 0))
            {
                s.open("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                        + Xml.escape(domain) + "'>");
                String id = s.header.get("id");
                if (id == null)
                {
                    throw new IOException("no stream id from prosody");
                }
                s.send("<handshake>" + sha1(id + secret) + "</handshake>");
                Xml answer = s.read();
                if (answer == null || !answer.name.equals("handshake"))
                {
                    throw new IOException("handshake refused for " + domain + ": " + answer);
                }
                stream = s;
                ServiceStandIn.log("component " + domain + " connected");
                handler.onConnected(this);
                Xml stanza;
                while ((stanza = s.read()) != null)
                {
                    try
                    {
                        handler.onStanza(this, stanza);
                    }
                    catch (RuntimeException e)
                    {
                        ServiceStandIn.log("component " + domain + ": " + e + " on " + stanza);
                    }
                }
                ServiceStandIn.log("component " + domain + " stream ended");
            }
            catch (IOException e)
            {
                ServiceStandIn.log("component " + domain + ": " + e.getMessage());
            }
            stream = null;
            try
            {
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    void send(Xml stanza) throws IOException
    {
        Xml.Stream s = stream;
        if (s == null)
        {
            throw new IOException("component " + domain + " not connected");
        }
        s.send(stanza.toString());
    }

    private static String sha1(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

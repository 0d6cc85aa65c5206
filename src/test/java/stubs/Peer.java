package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Predicate;

/** Test helper: a second XMPP user on the loopback prosody, the other side of what the phone does. */
public final class Peer implements AutoCloseable
{
    public static final String DOMAIN = "localhost";
    /**
     * Shared by all callers and only changed inside the synchronized newName.
     */
    private static int         counter;
    public final String        user;
    private final Xml.Stream   stream;

    private Peer(String user, Xml.Stream stream)
    {
        this.user = user;
        this.stream = stream;
    }

    /** A fresh account name that no earlier run used. */
    public static synchronized String newName(String prefix)
    {
        // Example: prefix "a" with a millisecond remainder of 35 and counter 0 gives "az0". The
        // counter keeps two names made in the same millisecond apart.
        return prefix + Long.toString(System.currentTimeMillis() % 100000000L, 36) + (counter++);
    }

    /** Creates the account by in-band registration. */
    public static void register(String user, String password) throws IOException
    {
        try (Xml.Stream s = open())
        {
            Xml iq = new Xml("iq").attr("type", "set").attr("id", "r");
            Xml q = iq.child("query").attr("xmlns", "jabber:iq:register");
            q.child("username").text(user);
            q.child("password").text(password);
            s.send(iq.toString());
            // Only the reply with id "r" counts. Any type other than result, including error, is a
            // refusal.
            Xml answer = until(s, x -> "r".equals(x.attr("id")));
            if (!"result".equals(answer.attr("type")))
            {
                throw new IOException("registration refused: " + answer);
            }
        }
    }

    /** Logs in, fetches the roster and sends available presence. */
    public static Peer login(String user, String password) throws IOException
    {
        Xml.Stream s = open();
        // SASL PLAIN message: an empty authorisation identity, then the user and the password,
        // each preceded by a NUL.
        String plain = "\0" + user + "\0" + password;
        s.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>");
        if (!"success".equals(until(s, x -> x.name.equals("success") || x.name.equals("failure")).name))
        {
            throw new IOException("login refused for " + user);
        }
        // After SASL success XMPP restarts the stream, so a new header goes out on the same
        // connection before binding.
        header(s);
        s.send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
        // Each request waits for its own id, so the roster reply cannot be mistaken for the bind
        // reply. Presence goes out only after both.
        until(s, x -> "b".equals(x.attr("id")));
        s.send("<iq type='get' id='q'><query xmlns='jabber:iq:roster'/></iq>");
        until(s, x -> "q".equals(x.attr("id")));
        s.send("<presence/>");
        return new Peer(user, s);
    }

    public String jid()
    {
        return user + "@" + DOMAIN;
    }

    public void send(String xml) throws IOException
    {
        stream.send(xml);
    }

    public void message(String to, String body) throws IOException
    {
        Xml m = new Xml("message").attr("to", to).attr("type", "chat");
        m.child("body").text(body);
        send(m.toString());
    }

    /** Waits for the first stanza that matches, skipping the others; null when the stream ends. */
    public Xml await(Predicate<Xml> match) throws IOException
    {
        return until(stream, match);
    }

    /** The text of a child of a stanza, for the test to compare. */
    public static String text(Xml stanza, String child)
    {
        return stanza.childText(child);
    }

    public static String attr(Xml stanza, String name)
    {
        return stanza.attr(name);
    }

    public static Xml child(Xml stanza, String name)
    {
        return stanza.find(name);
    }

    /** Waits for the next stanza whose XML text holds the given part; returns that text. */
    public static String await(Peer p, String part) throws IOException
    {
        // until throws at the end of the stream instead of returning null. String.valueOf turns
        // the matched stanza into its text.
        return String.valueOf(p.await(x -> x.toString().contains(part)));
    }

    /** The next stanza the peer receives that matches, as text. */
    public static String await(Peer p, Predicate<String> match) throws IOException
    {
        return String.valueOf(p.await(x -> match.test(x.toString())));
    }

    /** Registers the users (password "secret"), then makes the first each other's contact with every other one. */
    public static void registerFriends(String first, String... others) throws IOException
    {
        register(first, "secret");
        for (String other : others)
        {
            register(other, "secret");
        }
        for (String other : others)
        {
            friends(first, other);
        }
    }

    /** Makes two registered users each other's contacts (both-way subscription) on the server. */
    public static void friends(String a, String b) throws IOException
    {
        try (Peer pa = login(a, "secret"); Peer pb = login(b, "secret"))
        {
            // Both roster sets go out first. Each peer then waits only for the reply to its own
            // id.
            pa.send("<iq type='set' id='ra'><query xmlns='jabber:iq:roster'><item jid='" + pb.jid() + "' name='" + b + "'/></query></iq>");
            pb.send("<iq type='set' id='rb'><query xmlns='jabber:iq:roster'><item jid='" + pa.jid() + "' name='" + a + "'/></query></iq>");
            await(pa, "id='ra'");
            await(pb, "id='rb'");
            // Subscribe and subscribed from both sides make the subscription mutual.
            pa.send("<presence to='" + pb.jid() + "' type='subscribe'/>");
            pb.send("<presence to='" + pa.jid() + "' type='subscribe'/>");
            pa.send("<presence to='" + pb.jid() + "' type='subscribed'/>");
            pb.send("<presence to='" + pa.jid() + "' type='subscribed'/>");
            pa.send("<iq type='get' id='qa'><query xmlns='jabber:iq:roster'/></iq>");
            // Waits for any stanza of a's that contains "both". This is a roster push or the
            // roster result showing the mutual subscription.
            await(pa, "both");
        }
    }

    @Override
    public void close() throws IOException
    {
        stream.close();
    }

    private static Xml.Stream open() throws IOException
    {
        Xml.Stream s = new Xml.Stream("127.0.0.1", 5222, 15000);
        header(s);
        return s;
    }

    private static void header(Xml.Stream s) throws IOException
    {
        s.open("<stream:stream to='" + DOMAIN
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        // One read follows every header, so that the next read in until starts after it.
        s.read();
    }

    private static Xml until(Xml.Stream s, Predicate<Xml> match) throws IOException
    {
        Xml x;
        while ((x = s.read()) != null)
        {
            if (match.test(x))
            {
                return x;
            }
        }
        // The end of the stream is an error here, so until and the awaits built on it never return
        // null.
        throw new IOException("stream ended");
    }
}

/*
 * Runs one XMPP session and keeps the static state around it: connection flags, the retry count,
 * the roster store and the chat rooms. reconnect builds a ConnectionTester. start runs open on its
 * own thread, and open resets the session with prepare, arms a connect timeout and builds the
 * stream. Elements then reach onElement, which drives SASL PLAIN, binding, session and roster
 * fetch, and the roster result calls loginDone. Outgoing IQs carry ids prefixed by purpose; onIq
 * routes answers by prefix or to the listener stored under the id. Writers and readers of the
 * roster store lock rosterItems.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The XMPP session of the current account and the connection manager around it.
 * <p>
 * Static side: the connection manager that ConnectionTester drives (active/busy/stopped flags,
 * retry count, connection type per attempt), the roster store (roster items, groups, pending
 * subscription requests) and the facade members AppController and AppState delegate to.
 * <p>
 * Instance side (one instance, getInstance): the stream listener that EventDispatchThread feeds
 * with complete elements, doing SASL PLAIN, resource binding, session, roster fetch and pushes,
 * presence and messages, and handing IQ results to the ResponseListener registered when the
 * request was sent. Connection type 1 is a socket (the account's openInput/openOutput), type 2
 * is HTTP BOSH through Poller.
 */
public class ByteCounter
{
    // ---- connection manager
    private static ByteCounter instance;
    /**
     * The last listener handed to setListener.
     */
    private static ConnectionListener listener;
    private static ConnectionTester tester;
    /**
     * Created on first use by getListener with no account; when setListener is handed this
     * listener during a login, every connection type has failed.
     */
    private static ConnectionTester mainListener;
    private static boolean active;
    private static boolean busy;
    private static boolean connected;
    /**
     * Set by disconnect, cancelLogin and loginFailed; while it is set, onException ignores errors
     * and connectFailed does not try another type. reconnect clears it.
     */
    private static boolean stopped;
    private static boolean waiting;
    /**
     * True from loginDone until connectionLost or disconnect; decides whether an error counts as a
     * lost connection or as a failed attempt.
     */
    private static boolean loggedIn;
    /**
     * Raised by attempt for each try; reconnect and loginDone put it back to 0.
     */
    private static int retryCount;
    /**
     * Bytes counted by addBytes since the last clearCounts.
     */
    private static long bytesSent;
    /** True while the keep-alive and session are up; cleared when the manager falls back. */
    static boolean running;
    /** Capability token added to the user agent when buzz is allowed. */
    static String buzzCapability = "buzz";

    // ---- roster store
    private static final Vector rosterItems = new Vector();
    /**
     * Requests from contacts not yet answered, one RosterItem per jid; an entry leaves when it is
     * answered or the roster shows a from or both subscription.
     */
    private static final Vector pendingContacts = new Vector();
    /**
     * Top-level rows of the roster list: the default group, and at index 0 the chat-rooms list
     * once getRoomList has created it.
     */
    private static final Vector contacts = new Vector();
    /**
     * Joined rooms (Contact2) and multi-chats (ContactGroup) in one list; findOccupant and
     * findGroupChat tell them apart by type.
     */
    private static final Vector chatRooms = new Vector();
    /**
     * The item of each message sent with sendRosterAction action 11, added once per message, so an
     * item can appear many times.
     */
    private static final Vector history = new Vector();
    /**
     * Built on demand by getGroups; set back to null whenever the roster is reloaded or cleared,
     * so the next read rebuilds it.
     */
    private static Vector groups;
    /**
     * Group chosen on the groups screen; applyFilter uses it only while filterOn is set.
     */
    private static Group selectedListGroup;
    private static ContactGroup defaultGroup;
    private static ContactGroup selectedGroup;
    private static ContactEntry currentContact;
    private static boolean filterOn;
    /** Offline contacts are shown in the roster (main menu [113]: [117] shows, [118] hides them). */
    private static boolean viewOption = true;
    private static AppController currentAccount;
    private static final Vector groupListeners = new Vector();
    /**
     * Raised by every HTTP request and by cancelRequest; a request thread hands on its answer only
     * while the value still equals the one it took at start.
     */
    private static int requestGeneration;
    /**
     * Id from the header of the last captcha response, sent back with the registration form; null
     * after a failed fetch.
     */
    private static String captchaId;
    /** Namespace prefix of the service component's requests (account, countries, update, prefs). */
    private static final String SERVICE_NS = "urn:xmpp:im-service:";
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    // ---- session (instance)
    /** The XML stream of the session, null while not connected. */
    XmppConnection stream;
    /** Connection type of the current attempt: 1 socket, 2 HTTP. */
    int connType = 1;
    /** Own presence code: 0 online, 2 away, 4 dnd, 5 invisible. */
    int code;
    /** Own bare jid and display name for new groups. */
    Object userId;
    /**
     * Set to the account's username once the bind result arrives.
     */
    Object displayName;
    private Poller poller;
    /**
     * Holds the timer of the current attempt's connect timeout; stop cancels it and loginDone
     * calls finish on it.
     */
    private ConnectionHandler handler;
    private ResponseListener responseListener;
    /**
     * Main-screen listener, set by register or setSessionListener; gets connection events 1 and 3
     * and, when it handles roster items, roster events.
     */
    private SessionListener sessionListener;
    private final Vector chatListeners = new Vector();
    /**
     * Response listener by IQ id, put by sendIq when a target is given and taken out by onIq.
     */
    private final Hashtable pending = new Hashtable();
    /**
     * The jid that was asked, by IQ id, for vCard and avatar requests; onIq writes it into the
     * answer's from attribute.
     */
    private final Hashtable askedJids = new Hashtable();
    /** The muc#user item of each other occupant present in a room or multi-chat, by its address. */
    private final Hashtable occupants = new Hashtable();
    /**
     * Counter behind IQ ids and multi-chat room names; it is raised before use, so the first IQ id
     * ends in _1.
     */
    private int nextId;
    /**
     * Set by the SASL success element; decides whether the next stream features start
     * authentication or resource binding.
     */
    private boolean authenticated;
    /**
     * Full jid the server bound; null until the bind result and again after prepare.
     */
    private String fullJid;
    /**
     * Whether the login began in status state 1; when every type fails it picks failure state 2
     * instead of 9.
     */
    private boolean autoLogin;

    public static ByteCounter getInstance()
    {
        // Created on first use; no code here replaces it afterwards, so all callers share this one
        // session.
        if (instance == null)
        {
            instance = new ByteCounter();
        }
        return instance;
    }

    // =====================================================================================
    // Connection manager (ConnectionTester, KeepAliveTask)
    // =====================================================================================

    /** The connection type of the manager's attempt; 0 for none (the main listener). */
    public static int getState(ByteCounter manager)
    {
        return (manager == null) ? 0 : manager.connType;
    }

    /** Sets the connection type the next attempt of the session starts with. */
    public static void setState(int type)
    {
        getInstance().connType = type;
    }

    public static void setActive(boolean isActive)
    {
        active = isActive;
    }

    /**
     * Hands the connection requests to this listener. When the main listener takes over while a
     * login is still in progress, every connection type has failed: the failure state is shown.
     */
    public static void setListener(ConnectionListener newListener)
    {
        listener = newListener;
        // Fires only when the main listener is passed in and a login is still running; loginFailed
        // sets stopped, so the failure is shown once.
        if (newListener == getListener() && !loggedIn && !stopped)
        {
            getInstance().loginFailed(getInstance().autoLogin ? 2 : 9);
        }
    }

    /** The main connection listener, the one without a manager of its own. */
    public static ConnectionTester getListener()
    {
        if (mainListener == null)
        {
            mainListener = new ConnectionTester((AppController) null);
        }
        return mainListener;
    }

    public static void setTester(ConnectionTester connectionTester)
    {
        tester = connectionTester;
    }

    public static void setWaiting(boolean isWaiting)
    {
        waiting = isWaiting;
    }

    public static boolean isBusy()
    {
        return busy;
    }

    public static void setBusy(boolean isBusy)
    {
        busy = isBusy;
    }

    public static boolean isStopped()
    {
        return stopped;
    }

    public static void setConnected(boolean isConnected)
    {
        connected = isConnected;
        // Only a drop after login counts as a lost connection; before login the flag just changes.
        if (!isConnected && loggedIn)
        {
            getInstance().connectionLost(null);
        }
    }

    public static int getRetryCount()
    {
        return retryCount;
    }

    /** Starts counting the bytes of a new attempt. */
    public static void clearCounts()
    {
        bytesSent = 0;
    }

    public void addBytes(int count)
    {
        bytesSent += count;
    }

    /** Records one more attempt of the manager with this connection type (0 means 1). */
    public static void attempt(ByteCounter manager, int type)
    {
        // Any type other than 2, 0 included, becomes socket type 1.
        manager.connType = (type == 2) ? 2 : 1;
        retryCount++;
    }

    /** Opens the manager's connection in a thread of its own. */
    public static void start(final ByteCounter manager)
    {
        // open blocks on network I/O, so it runs off the caller's thread.
        new Thread()
        {
            public void run()
            {
                manager.open();
            }
        }.start();
    }

    /** The stream of the session, or null while there is none. */
    public static XmppConnection getConnection()
    {
        return (instance == null) ? null : instance.stream;
    }

    /** The session whose indicator KeepAliveTask turns off when the connection is gone. */
    public static ByteCounter getIndicator()
    {
        // Null while no stream is up, so KeepAliveTask has nothing to turn off.
        return (instance != null && instance.stream != null) ? instance : null;
    }

    public int getNetworkType()
    {
        return connType;
    }

    /** Stops the session's stream without a failure report. */
    public void stop()
    {
        // stream is cleared before the old one closes, so a concurrent send finds null and returns
        // false rather than writing to a closing stream.
        XmppConnection old = stream;
        stream = null;
        if (handler != null)
        {
            // Cancelling the timer keeps the connect timeout from firing for an attempt already
            // stopped.
            handler.timer.cancel();
        }
        if (old != null)
        {
            old.stop();
            old.close();
        }
        if (poller != null)
        {
            poller.close();
            poller = null;
        }
        // Cleared directly rather than through setConnected, so stopping never leads back into
        // connectionLost.
        connected = false;
    }

    private void open()
    {
        // The type is read once, so a setState during the attempt does not change which stream is
        // built.
        int type = connType;
        try
        {
            // Clears ids and occupants of an earlier connection so they cannot match answers on
            // this one.
            prepare();
            showProgress(3);
            handler = new ConnectionHandler(this, tester);
            // Thirty seconds, scaled by StatusScreen.scaleTimeout, before ConnectTimeoutTask acts
            // on the handler.
            handler.timer.schedule(new ConnectTimeoutTask(handler, null), StatusScreen.scaleTimeout(30000));
            // The stream's first elements can arrive before its constructor returns:
            // onElement waits for this block, so they find the stream set.
            synchronized (this)
            {
                if (type == 2)
                {
                    // Type 2 goes over HTTP: a Poller on the configured BOSH address and the
                    // session's domain feeds the stream.
                    poller = new Poller(Nimbuzz.getSetting("bosh.url"), getDomain());
                    stream = new XmppConnection(null, poller, this);
                }
                else
                {
                    stream = new XmppConnection(getCurrentAccount(), this);
                }
                // Set inside the lock, so elements that onElement holds back see connected already
                // true.
                connected = true;
            }
        }
        catch (Exception e)
        {
            // IOException, or SecurityException when the network is not allowed.
            connectFailed();
        }
    }

    /** The attempt failed: the tester tries the other type or gives up (see setListener). */
    private void connectFailed()
    {
        // stop comes first so a retry starts with no stream; a session that was stopped or already
        // logged in does not retry.
        stop();
        if (stopped || loggedIn)
        {
            return;
        }
        if (tester != null)
        {
            // The tester moves to the next connection type; when none is left it hands in the main
            // listener, which setListener turns into a failure.
            tester.tryNext();
        }
        else
        {
            // With no tester there is no other type to try, so failure state 9 shows.
            loginFailed(9);
        }
    }

    // =====================================================================================
    // Login, logout (StatusScreen, ConnectionScreen, MainScreen)
    // =====================================================================================

    /** Logs in again with the stored account, from connection type of the saved settings. */
    public void reconnect()
    {
        stop();
        // All flags go back to their start values, so an earlier stopped or failed login does not
        // block this one.
        stopped = false;
        busy = false;
        active = false;
        loggedIn = false;
        retryCount = 0;
        // The stored account becomes the session's account; getCurrentAccount returns it from here
        // on.
        currentAccount = AppController.getInstance();
        // Auto-login when the status screen is in state 1; this mutes the progress steps and picks
        // failure state 2.
        autoLogin = (StatusScreen.getCurrentState() == 1);
        ConnectionTester connectionTester = new ConnectionTester(this, null);
        connectionTester.resetDelay();
        // The tester runs the attempts from its own thread, so reconnect returns at once.
        connectionTester.startThread();
    }

    /** Ends the session: unavailable presence, stream closed, roster cleared. */
    public void disconnect()
    {
        // stopped is set first, so errors raised while the stream closes are ignored by
        // onException.
        stopped = true;
        KeepAliveTask.stop();
        // Unavailable presence goes out only while the stream and login are both up; type 3 is the
        // one applyPresence reads as offline.
        if (stream != null && loggedIn)
        {
            PresenceStanza presence = new PresenceStanza();
            presence.setType(3);
            send(presence);
        }
        // loggedIn is cleared before stop, so nothing that stop sets off is taken for a lost
        // connection.
        loggedIn = false;
        running = false;
        stop();
        clearSession(null);
    }

    /** Resets the session state for a new attempt. */
    public static void prepare()
    {
        ByteCounter session = getInstance();
        session.authenticated = false;
        session.fullJid = null;
        session.pending.clear();
        session.askedJids.clear();
        session.occupants.clear();
    }

    /** Aborts a login in progress. */
    public static void cancelLogin()
    {
        stopped = true;
        active = false;
        // A logged-in session keeps its stream; only a login in progress is torn down.
        if (!loggedIn && instance != null)
        {
            instance.stop();
        }
    }

    /** Clears the roster store and the chats of the last session. */
    public static void clearSession(Object unused)
    {
        // Locked on rosterItems, the lock the other roster-store methods share; history keeps its
        // entries here, and clearChats empties it.
        synchronized (rosterItems)
        {
            rosterItems.removeAllElements();
            pendingContacts.removeAllElements();
            chatRooms.removeAllElements();
            contacts.removeAllElements();
            groups = null;
            defaultGroup = null;
            selectedGroup = null;
            selectedListGroup = null;
        }
    }

    public static AppController getCurrentAccount()
    {
        return (currentAccount != null) ? currentAccount : AppController.getInstance();
    }

    /** Login steps on the status screen: 3 connecting, 4 waiting for the server, 6 signing in. */
    private void showProgress(int state)
    {
        int current = StatusScreen.getCurrentState();
        // With the screen at 4, showProgress(6) shows 6 and showProgress(3) does nothing; outside
        // 3..6, or in an auto-login, nothing shows.
        if (!autoLogin && current >= 3 && current <= 6 && state > current)
        {
            AppState.getInstance().showStatus((short) state);
        }
    }

    private void loginFailed(int state)
    {
        // stopped is set before the stream stops, so the errors that follow do not start another
        // attempt.
        stopped = true;
        active = false;
        stop();
        AppState.getInstance().showStatus((short) state);
    }

    private void loginDone()
    {
        loggedIn = true;
        // busy and running mark a live session for the connection manager and the keep-alive.
        busy = true;
        running = true;
        active = false;
        retryCount = 0;
        if (handler != null)
        {
            // Ends the attempt's handler, whose timer holds the connect timeout.
            handler.finish();
        }
        // The account's status goes out before the keep-alive starts and the main screen opens.
        sendOwnPresence();
        KeepAliveTask.start();
        AppState.getInstance().showMainScreen();
        if (sessionListener != null)
        {
            // Event 1 tells the main screen the login is complete.
            sessionListener.onConnectionEvent(1);
        }
    }

    /** The stream ended or failed after login. */
    private void connectionLost(Exception e)
    {
        // The guard makes every report after the first return at once, since loggedIn is cleared
        // next.
        if (!loggedIn)
        {
            return;
        }
        loggedIn = false;
        KeepAliveTask.stop();
        stop();
        if (tester != null)
        {
            // The tester falls back; running is the flag the manager clears when it does.
            tester.fallback();
        }
        AppState.getInstance().setConnected(false);
    }

    // =====================================================================================
    // Stream listener (EventDispatchThread)
    // =====================================================================================

    public void onError(Exception e)
    {
        onException(e);
    }

    public void onException(Exception e)
    {
        // After a stop, errors of the closing stream are dropped; otherwise the phase decides
        // between losing the session and failing the attempt.
        if (stopped)
        {
            return;
        }
        if (loggedIn)
        {
            connectionLost(e);
        }
        else
        {
            connectFailed();
        }
    }

    /**
     * Synchronized on the session, so elements wait while open is building the stream inside the
     * same lock.
     */
    public synchronized void onElement(XmlElement element)
    {
        String name = element.getName();
        if ("stream:features".equals(name))
        {
            onFeatures(element);
        }
        else if ("success".equals(name))
        {
            // authenticated is set before the new header, so the features of the restarted stream
            // lead to binding rather than to another auth.
            authenticated = true;
            if (handler != null)
            {
                ConnectionHandler.setState(handler, 80);
            }
            try
            {
                // After SASL success the stream restarts with a new header (RFC 6120); a write
                // failure fails the attempt.
                stream.sendStreamHeader();
            }
            catch (IOException e)
            {
                connectFailed();
            }
        }
        else if ("failure".equals(name))
        {
            // A SASL failure means refused credentials: state 7 shows and no other type is tried.
            loginFailed(7);
        }
        else if ("stream:error".equals(name))
        {
            // A stream error from the server is handled like a broken connection.
            onException(new IOException(name));
        }
        else if (element instanceof IqPacket)
        {
            onIq((IqPacket) element);
        }
        else if (element instanceof PresenceStanza)
        {
            onPresence((PresenceStanza) element);
        }
        else if (element instanceof MessageElement)
        {
            onMessage((MessageElement) element);
        }
    }

    private void onFeatures(XmlElement features)
    {
        if (!authenticated)
        {
            AppController account = getCurrentAccount();
            StringBuffer plain = new StringBuffer();
            // SASL PLAIN message (RFC 4616): an empty authorization id, NUL, the username, NUL,
            // the password, then base64-encoded.
            plain.append('\0').append(account.username).append('\0').append(account.password);
            XmlElement auth = new XmlElement("auth");
            auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
            auth.setAttribute("mechanism", "PLAIN");
            try
            {
                // UTF-8 bytes; if that encoding is refused, the platform's default encoding is
                // used.
                auth.setText(Base64.encode(plain.toString().getBytes("UTF-8")));
            }
            catch (IOException e)
            {
                auth.setText(Base64.encode(plain.toString().getBytes()));
            }
            if (handler != null)
            {
                ConnectionHandler.setState(handler, 79);
            }
            showProgress(4);
            send(auth);
        }
        else if (features.findChild("bind") != null)
        {
            String resource = getCurrentAccount().resource;
            XmlElement bind = new XmlElement("bind");
            bind.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
            XmlElement res = new XmlElement("resource");
            // The account's resource, or "mobile" when it is null or empty.
            res.setText((resource == null || resource.length() == 0) ? "mobile" : resource);
            bind.addChild(res);
            showProgress(6);
            // Sent with the bind prefix, and onIq goes on from the answer; no listener is stored.
            sendIq("set", null, bind, "bind", null);
        }
    }

    private void onIq(IqPacket iq)
    {
        String id = iq.getId();
        int type = iq.getType();
        // Types 1 and 2 are requests, answered by onIqRequest (a ping get or a roster set); all
        // other types are answers to this session's requests.
        if (type == 1 || type == 2)
        {
            onIqRequest(iq);
            return;
        }
        // An answer without an id cannot be matched to a request and is dropped.
        if (id == null)
        {
            return;
        }
        if (id.startsWith("bind"))
        {
            XmlElement bind = iq.findChild("bind");
            XmlElement jid = (bind == null) ? null : bind.findChild("jid");
            // The bind answer must be type 3, the result type the vCard rewrite below also uses,
            // and must carry a jid; anything else ends the login with state 7.
            if (type != 3 || jid == null)
            {
                loginFailed(7);
                return;
            }
            fullJid = jid.getText();
            userId = getOwnJid();
            // Presence of an earlier session is out of date; the new session resends it.
            RosterItem[] known = getRosterItems();
            for (int i = 0; i < known.length; i++)
            {
                known[i].setPresence(null, RosterItem.TYPE_OFFLINE, null, null);
            }
            displayName = getCurrentAccount().username;
            // Session, roster and service discovery go out back to back; the roster answer, not
            // the session one, completes the login.
            XmlElement session = new XmlElement("session");
            session.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-session");
            sendIq("set", null, session, "sess", null);
            XmlElement query = new XmlElement("query");
            query.setAttribute("xmlns", "jabber:iq:roster");
            sendIq("get", null, query, "roster", null);
            XmlElement items = new XmlElement("query");
            items.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
            sendIq("get", getDomain(), items, "svc", null);
            return;
        }
        if (id.startsWith("sess"))
        {
            // The session answer is not checked, errors included.
            return;
        }
        if (id.startsWith("svc"))
        {
            // The server's items hold the community transports the settings list offers.
            MediaPlayerHelper.findServices(IqPacket.getItems(iq));
            return;
        }
        if (id.startsWith("roster"))
        {
            // The roster answer replaces the store; refreshContacts uses the same prefix, so later
            // reloads take this path without logging in again.
            loadRoster(iq.getQuery());
            AppController.getSettings().loaded = true;
            // Only the first roster answer logs in; later ones leave loggedIn as it is.
            if (!loggedIn)
            {
                loginDone();
            }
            return;
        }
        XmlElement error = iq.findChild("error");
        if (id.startsWith("vc") && type == 4 && error != null && error.findChild("item-not-found") != null)
        {
            // A user who never stored a vCard has an empty one (XEP-0054 allows either answer).
            iq.setAttribute("type", "result");
            iq.addChild(new XmlElement("vCard"));
            type = 3;
        }
        // Both tables lose this id whatever follows, so a second answer with the same id finds no
        // listener.
        Object target = pending.remove(id);
        String asked = (String) askedJids.remove(id);
        if (asked != null)
        {
            iq.setAttribute("from", asked);
        }
        // Avatar answers fill the cache and reach no listener; sendIq stored none for them.
        if (id.startsWith("av"))
        {
            XmlElement vcard = iq.findChild("vCard");
            XmlElement photo = (vcard == null) ? null : vcard.findChild("PHOTO");
            String data = (photo == null) ? null : childText(photo, "BINVAL");
            // A missing or empty BINVAL leaves the cache unchanged.
            if (data != null && data.length() > 0)
            {
                try
                {
                    byte[] bytes = Base64.decode(data);
                    AppState.getAvatarCache().setAvatar(asked,
                            javax.microedition.lcdui.Image.createImage(bytes, 0, bytes.length));
                }
                catch (RuntimeException e)
                {
                    // a photo that is no image: the roster keeps the placeholder
                }
            }
            return;
        }
        // Any other answer goes to the listener stored under its id, with the type, which may have
        // been rewritten to 3 above.
        if (target instanceof ResponseListener)
        {
            ((ResponseListener) target).onResponse(iq, type);
        }
    }

    private void onIqRequest(IqPacket iq)
    {
        XmlElement query = iq.getQuery();
        String ns = (query == null) ? null : query.getAttribute("xmlns");
        IqPacket reply = new IqPacket();
        // The reply carries the request's id and goes back to its sender.
        reply.setAttribute("id", iq.getId());
        reply.setAttribute("to", iq.getFrom());
        // A roster push is applied only when isFromTrusted holds; all its items are applied, then
        // the list redraws once with event 8.
        if (iq.getType() == 2 && "jabber:iq:roster".equals(ns) && iq.isFromTrusted())
        {
            Vector items = rosterChildren(query);
            for (int i = 0; i < items.size(); i++)
            {
                applyRosterItem((XmlElement) items.elementAt(i));
            }
            notifyRoster(null, null, 8);
            reply.setAttribute("type", "result");
        }
        else if (iq.getType() == 1 && iq.findChild("ping") != null)
        {
            reply.setAttribute("type", "result");
        }
        else
        {
            reply.setAttribute("type", "error");
            XmlElement error = new XmlElement("error");
            error.setAttribute("type", "cancel");
            XmlElement condition = new XmlElement("service-unavailable");
            condition.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
            error.addChild(condition);
            reply.addChild(error);
        }
        send(reply);
    }

    private void onPresence(PresenceStanza presence)
    {
        String from = presence.getFrom();
        if (from == null)
        {
            return;
        }
        // Presence is matched to roster items by bare jid, so all resources of a contact update
        // the same item.
        String bare = bareJid(from);
        int type = presence.getType();
        // A room's occupants are no roster items, though a private chat's item shares the room's address.
        RosterItem item = (findOccupant(from) != null || findGroupChat(from) != null) ? null : findRosterItem(bare);
        // Type 5 is a subscription request; types 2 and 3 are presence. Other types are ignored.
        switch (type)
        {
            case 5:
                // A jid without '@' is a bare domain, such as a community transport.
                if (bare.indexOf('@') == -1)
                {
                    // A community transport asks after a registration: accepted, so it joins the roster.
                    answerSubscription(bare, true);
                    break;
                }
                // A contact already subscribed from gets nothing new; otherwise there is one
                // pending entry per jid, though a notification is added for each request.
                if (item == null || !isSubscribedFrom(item))
                {
                    RosterItem request = findIn(pendingContacts, bare);
                    if (request == null)
                    {
                        request = new RosterItem(bare, presence.getNick(), null, null, RosterItem.KIND_REQUEST, null);
                        pendingContacts.addElement(request);
                    }
                    AppController.addNotification(5, bare, presence.getNick(), null);
                    notifyRoster(request, presence, 8);
                }
                break;
            // A roster contact's presence updates its item. Presence from the own account is
            // dropped. Anything else is checked against the joined rooms.
            case 2:
            case 3:
                if (item != null)
                {
                    applyPresence(item, presence);
                    notifyRoster(item, presence, type);
                }
                else if (from.equals(fullJid) || bare.equals(getOwnJid()))
                {
                    break;
                }
                else
                {
                    Contact2 occupant = findOccupant(from);
                    ContactGroup group = findGroupChat(from);
                    Object room = (occupant != null) ? (Object) occupant : group;
                    // own: the room echoes the own presence under the username as nick,
                    // room@service/username.
                    boolean own = from.equals(bare + "/" + getCurrentAccount().username);
                    XmlElement mucItem = null;
                    // Scans all children and keeps the item of the last muc#user x; no scan runs
                    // when no room matches.
                    for (int i = 0; room != null && presence.children != null && i < presence.children.size(); i++)
                    {
                        XmlElement x = (XmlElement) presence.children.elementAt(i);
                        if ("x".equals(x.getName()) && MUC_USER.equals(x.getAttribute("xmlns")))
                        {
                            mucItem = x.findChild("item");
                        }
                    }
                    if (mucItem != null && !own)
                    {
                        // A multi-chat's members are the contacts present (an occupant whose
                        // contact the room does not reveal is a member by its address).
                        String real = mucItem.getAttribute("jid");
                        // A room that reveals the occupant's real jid maps it to a roster item
                        // when the contact is known.
                        RosterItem member = (real == null) ? null : findRosterItem(real);
                        if (group != null && member == null)
                        {
                            // In a multi-chat, a member with no matching contact is looked up by
                            // its occupant address.
                            member = findIn(group.getMembers(), from);
                        }
                        if (type == 3)
                        {
                            // Unavailable: the occupant leaves the table that sendSubscribe and
                            // getOccupantJid read, and leaves the multi-chat's members.
                            occupants.remove(from);
                            if (group != null && member != null)
                            {
                                group.removeItem(member);
                            }
                        }
                        else
                        {
                            // Joining or changing presence stores the newest muc#user item under
                            // the occupant address.
                            occupants.put(from, mucItem);
                            if (group != null)
                            {
                                // An unknown occupant joins the members as a new item named by the
                                // nick after "room/".
                                group.addItem((member != null) ? member
                                        : new RosterItem(from, from.substring(bare.length() + 1), null, null, 0, null));
                            }
                        }
                    }
                    if (room != null)
                    {
                        // The room's answer to the own join: the room's chat opens (a multi-chat
                        // left stays in the list of rooms, so its answer to leaving opens nothing).
                        ChatSession chat = AppState.getInstance().getChatSession();
                        // Opens the chats only for the own join (not a leave) and only when the
                        // chat screen does not already hold this room.
                        if (own && type != 3 && (chat == null || !chat.containsItem(room)))
                        {
                            AppState.getInstance().closeDialog();
                            AppState.getInstance().openChats();
                            AppState.getInstance().setSubject(room);
                        }
                        // Every chat screen gets the room's presence, own join or not.
                        notifyChats(presence);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onMessage(MessageElement message)
    {
        String from = message.getFrom();
        if (from == null)
        {
            return;
        }
        // A room's message: its tab is the room, the sender its occupant's nick; the room's echo
        // of the own messages is not shown again.
        Contact2 room = "groupchat".equals(message.getAttribute("type")) ? findOccupant(from) : null;
        ContactGroup group = "groupchat".equals(message.getAttribute("type")) ? findGroupChat(from) : null;
        // Room traffic is not looked up in the roster, so an occupant never counts as a contact
        // here.
        RosterItem item = (room != null || group != null) ? null : findRosterItem(from);
        String body = message.getBody();
        XmlElement oob = message.findChild("x");
        // an occupant's private message comes from room/nick, the address its own chat writes to
        String sender = isRoom(from) ? from : bareJid(from);
        // Without a roster item, the name is the part after '/'; for a bare sender indexOf gives
        // -1, so "a@b" stays "a@b" and "r@m/bob" gives "bob".
        String senderName = (item != null) ? item.getDisplayName() : sender.substring(sender.indexOf('/') + 1);
        XmlElement invite = (oob == null) ? null : oob.findChild("invite");
        // A muc#user invitation is handed to onInvite and is not shown as a message.
        if (invite != null && MUC_USER.equals(oob.getAttribute("xmlns")))
        {
            onInvite(bareJid(from), invite.getAttribute("from"));
            return;
        }
        if (room != null || group != null)
        {
            // In a room the sender is the nick after '/'; a message from the room itself, with no
            // '/', is named by the bare room.
            senderName = from.indexOf('/') == -1 ? bareJid(from) : from.substring(from.indexOf('/') + 1);
            if (senderName.equals(getCurrentAccount().username))
            {
                body = null;
            }
        }
        // a contact's chat message (a file offer goes to the files instead)
        boolean chatMessage = item != null && body != null;
        // A file offer (jabber:x:oob) adds a notification with the address and is not treated as a
        // chat message.
        if (oob != null && "jabber:x:oob".equals(oob.getAttribute("xmlns")))
        {
            chatMessage = false;
            AppController.addNotification(6, bareJid(from), senderName, childText(oob, "url"));
        }
        else if (body != null && !"groupchat".equals(message.getAttribute("type")))
        {
            AppController.addNotification(1, sender, senderName, body);
        }
        if (chatMessage)
        {
            // A contact's message lands in its tab even before any chat was opened.
            AppState.getInstance().createChats();
        }
        // Every chat screen gets the typing state, the text and the element itself, in that order.
        for (int i = 0; i < chatListeners.size(); i++)
        {
            ChatSession chat = (ChatSession) chatListeners.elementAt(i);
            if (item != null && message.findChild("composing") != null)
            {
                // A composing notice puts 12 on the item's chat state; any other message from a
                // contact resets it to 0.
                chat.updateChatState(item, 12);
            }
            else if (item != null)
            {
                // a body, paused, active or gone ends the typing line
                chat.updateChatState(item, 0);
            }
            if (body != null)
            {
                // The message's tab is the roster item, else the room, else the multi-chat, else a
                // new RosterItem on the sender, built anew for each message.
                Object key = (item != null) ? (Object) item : (room != null) ? (Object) room
                        : (group != null) ? (Object) group : new RosterItem(sender, null, null, null, 0, null);
                chat.addChatMessage(key, senderName, body, null);
            }
            chat.onElement(message);
        }
        // Unread count and roster rows are refreshed after the chats took the message, so the row
        // can show it.
        if (chatMessage)
        {
            // the chat's row on the main screen, marked unread, and the pending chats
            AppController.updatePending();
            refreshRoster();
        }
        // The response listener, which addListener sets to the last chat screen, sees every
        // message too.
        if (responseListener != null)
        {
            responseListener.onElement(message);
        }
    }

    private void notifyChats(XmlElement element)
    {
        for (int i = 0; i < chatListeners.size(); i++)
        {
            ((ChatSession) chatListeners.elementAt(i)).onElement(element);
        }
    }

    private void notifyRoster(RosterItem item, PresenceStanza presence, int event)
    {
        // The session listener gets the item event only when it also handles roster items.
        if (sessionListener instanceof RosterItemHandler)
        {
            ((RosterItemHandler) sessionListener).handleRosterItem(item, presence, event);
        }
        for (int i = 0; i < chatListeners.size(); i++)
        {
            ((ChatSession) chatListeners.elementAt(i)).handleRosterItem(item, presence, event);
        }
        // Event 8 is a plain redraw and raises no event 3; any other event also tells the main
        // screen the roster changed.
        if (sessionListener != null && event != 8)
        {
            sessionListener.onConnectionEvent(3);
        }
    }

    // =====================================================================================
    // Sending
    // =====================================================================================

    private boolean send(XmlElement element)
    {
        // The stream is read once, so the null check and the write use the same one even if stop
        // runs meanwhile.
        XmppConnection connection = stream;
        if (connection == null)
        {
            return false;
        }
        try
        {
            connection.sendElement(element);
            return true;
        }
        catch (IOException e)
        {
            // A failed write is reported like a stream error, then false tells the caller nothing
            // went out.
            onException(e);
            return false;
        }
    }

    /**
     * Sends an IQ and remembers the listener registered now for its response.
     */
    private String sendIq(String type, String to, XmlElement child, String prefix, Object target)
    {
        // Ids look like prefix_N, such as vc_12; onIq routes answers with startsWith, so a new
        // prefix must not begin with bind, sess, svc, roster, vc or av unless it should take that
        // path.
        String id = prefix + "_" + (++nextId);
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", type);
        iq.setAttribute("id", id);
        // A null to leaves the IQ addressed to the server.
        iq.setAttribute("to", to);
        if (child != null)
        {
            iq.addChild(child);
        }
        // With a null target, the answer is handled only by its prefix in onIq, or not at all.
        if (target != null)
        {
            pending.put(id, target);
        }
        send(iq);
        return id;
    }

    private String request(String type, String to, String ns, XmlElement[] items, String prefix)
    {
        XmlElement query = new XmlElement("query");
        query.setAttribute("xmlns", ns);
        // Null items are skipped, so fields that field returned as null for absent values do not
        // appear.
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (items[i] != null)
                {
                    query.addChild(items[i]);
                }
            }
        }
        // The answer goes to whichever response listener is set at sending time, not the one set
        // when it arrives.
        return sendIq(type, to, query, prefix, responseListener);
    }

    private static String childText(XmlElement parent, String name)
    {
        XmlElement child = parent.findChild(name);
        return (child == null) ? null : child.getText();
    }

    private static XmlElement field(String name, Object value)
    {
        // A null value gives no element, which request then skips.
        if (value == null)
        {
            return null;
        }
        XmlElement element = new XmlElement(name);
        element.setText(value.toString());
        return element;
    }

    public void setResponseListener(ResponseListener target)
    {
        responseListener = target;
    }

    public void setSessionListener(SessionListener target)
    {
        sessionListener = target;
    }

    public void addListener(ChatSession chat)
    {
        if (!chatListeners.contains(chat))
        {
            chatListeners.addElement(chat);
        }
        // The chat also becomes the response listener, replacing the last one.
        responseListener = chat;
    }

    private void sendOwnPresence()
    {
        AppController account = getCurrentAccount();
        // The account's accountType is sent as the status code.
        setStatus(account.accountType);
    }

    /** Own status: 0 online, 2 away, 4 dnd, 5 invisible. */
    public static void setStatus(int status)
    {
        ByteCounter session = getInstance();
        session.code = status;
        AppController account = getCurrentAccount();
        account.status = status;
        PresenceStanza presence = new PresenceStanza();
        presence.setShow(status);
        // Priority 10 on every status change.
        presence.setPriority("10");
        // A presence replaces the last one, so the status text goes with every change.
        String text = AppController.getInstance().getPresenceStatus();
        // The status text goes out only when it has characters; an empty text sends none.
        if (text.length() > 0)
        {
            presence.setStatus(text);
        }
        if (status == 5)
        {
            // Invisible stays available, so presence and messages still arrive; the ghost mark
            // asks the server to show the user offline to the contacts.
            presence.setGhost("true");
        }
        session.send(presence);
    }

    /** The session, whose code field holds the own status. */
    public static ByteCounter getPresence()
    {
        return getInstance();
    }

    public void sendPresence(int type, Object to, String priority, Object flags, Object status, Object caps)
    {
        PresenceStanza presence = new PresenceStanza();
        presence.setType(type);
        if (to != null)
        {
            presence.setTo(to.toString());
        }
        // show comes from code, the status last set by setStatus.
        presence.setShow(code);
        if (priority != null)
        {
            presence.setPriority(priority);
        }
        if (status != null)
        {
            presence.setStatus(status.toString());
        }
        if (caps != null)
        {
            // Caps go out only with a caps value; a null flags becomes an empty string.
            presence.setCaps(caps.toString(), (flags == null) ? "" : flags.toString());
        }
        send(presence);
    }

    public void sendPresence(int type, Object to, String priority, int flags, Object status, Object caps)
    {
        // The int flags becomes a string, so the Object overload above does the sending.
        sendPresence(type, to, priority, String.valueOf(flags), status, caps);
    }

    // ---- roster manager (ChatSession)

    /**
     * 11 sends text as a chat message, 12 a composing notice, 14 and 15 a gone notice (15 also
     * leaves a room).
     */
    public void sendRosterAction(RosterItem item, String text, int action, boolean unused)
    {
        MessageElement message = new MessageElement();
        message.setAttribute("to", item.jid);
        message.setAttribute("type", "chat");
        switch (action)
        {
            case 11:
                // Action 11 with no text sends nothing.
                if (text == null)
                {
                    return;
                }
                message.setBody(text);
                // The item is recorded in history once per message sent.
                history.addElement(item);
                AppController.addNotification(2, item.jid, item.getDisplayName(), text);
                break;
            case 12:
                message.addChild(chatState("composing"));
                break;
            case 14:
            case 15:
                message.addChild(chatState("gone"));
                break;
            // Any other action sends nothing.
            default:
                return;
        }
        send(message);
    }

    private static XmlElement chatState(String state)
    {
        XmlElement element = new XmlElement(state);
        element.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
        return element;
    }

    public void sendTextToContact(String jid, String text)
    {
        if (text == null)
        {
            return;
        }
        MessageElement message = new MessageElement();
        message.setAttribute("to", jid);
        // Type groupchat for a jid without '@' or a room jid (with muc.domain m, "r@m" and "r@m/n"
        // both count); chat otherwise.
        message.setAttribute("type", (jid.indexOf('@') == -1 || isRoom(jid)) ? "groupchat" : "chat");
        message.setBody(text);
        // A notification is added only for a chat message that was written to the stream.
        if (send(message) && "chat".equals(message.getAttribute("type")))
        {
            AppController.addNotification(2, jid, jid, text);
        }
    }

    /**
     * Sends a file: the service keeps its bytes and answers the address each contact then gets in
     * an out-of-band offer (jabber:x:oob). Nothing is offered when the service did not take it.
     */
    public void sendFile(RosterItem[] items, String name, String type, byte[] data)
    {
        String url;
        try
        {
            // The file is posted raw to the service's files address, with the name in the query
            // string and the given content type.
            javax.microedition.io.HttpConnection http = (javax.microedition.io.HttpConnection)
                    javax.microedition.io.Connector.open(Nimbuzz.getSetting("service.url") + "/files?name=" + name);
            try
            {
                http.setRequestMethod(javax.microedition.io.HttpConnection.POST);
                http.setRequestProperty("Content-Type", type);
                java.io.OutputStream out = http.openOutputStream();
                out.write(data);
                out.close();
                // Any status other than 200 ends here, and no contact is offered the file.
                if (http.getResponseCode() != 200)
                {
                    return;
                }
                java.io.InputStream in = http.openInputStream();
                StringBuffer answer = new StringBuffer();
                int c;
                // Reads the answer one byte at a time, each byte taken as a char, so the address
                // is read as single-byte text.
                while ((c = in.read()) != -1)
                {
                    answer.append((char) c);
                }
                in.close();
                // Surrounding whitespace is trimmed from the address before it is sent.
                url = answer.toString().trim();
            }
            finally
            {
                http.close();
            }
        }
        catch (IOException e)
        {
            return;
        }
        // One message per recipient; the body and the oob url both carry the address.
        for (int i = 0; i < items.length; i++)
        {
            MessageElement message = new MessageElement();
            message.setAttribute("to", items[i].jid);
            message.setAttribute("type", "chat");
            message.setBody(url);
            XmlElement oob = new XmlElement("x");
            oob.setAttribute("xmlns", "jabber:x:oob");
            XmlElement address = new XmlElement("url");
            address.setText(url);
            oob.addChild(address);
            message.addChild(oob);
            send(message);
        }
    }

    private static boolean isRoom(String jid)
    {
        String muc = Nimbuzz.getSetting("muc.domain");
        // With muc.domain m, "r@m/n" is a room address and "r@x" is not; with no muc.domain
        // nothing counts as a room.
        return muc != null && bareJid(jid).endsWith("@" + muc);
    }

    /**
     * Answers a room's occupants (from the room's presence, which every occupant hears, as items
     * with nick, role and affiliation), or subscribes to a contact's presence (an occupant's
     * address room@service/nick is a contact).
     */
    public void sendSubscribe(String jid)
    {
        // A bare room address asks for the occupants; an occupant's full address falls through to
        // a subscription.
        if (isRoom(jid) && jid.indexOf('/') == -1)
        {
            IqPacket iq = new IqPacket();
            // The IQ is never sent: it is built here and handed to the response listener as a
            // result, type 3.
            iq.setAttribute("id", "mm_" + (++nextId));
            XmlElement query = new XmlElement("query");
            iq.addChild(query);
            for (Enumeration e = occupants.keys(); e.hasMoreElements();)
            {
                String occupant = (String) e.nextElement();
                // Occupants are matched to the room by bare jid, ignoring case.
                if (bareJid(occupant).equalsIgnoreCase(jid))
                {
                    XmlElement item = (XmlElement) occupants.get(occupant);
                    // The nick goes onto the element stored in occupants, so the stored item
                    // changes as well.
                    item.setAttribute("nick", occupant.substring(occupant.indexOf('/') + 1));
                    query.addChild(item);
                }
            }
            responseListener.onResponse(iq, 3);
            return;
        }
        PresenceStanza presence = new PresenceStanza();
        presence.setTo(jid);
        // Type 5, the type onPresence reads as a subscription request.
        presence.setType(5);
        send(presence);
    }

    /** Sends presence of a type (PresenceStanza codes) to a jid, with the own name as nick. */
    public void sendRoomRequest(int type, String jid, Object status, int show, Object ownJid, Object ownName)
    {
        PresenceStanza presence = new PresenceStanza();
        presence.setTo(jid);
        presence.setType(type);
        presence.setShow(show);
        if (status != null)
        {
            presence.setStatus(status.toString());
        }
        if (ownName != null)
        {
            presence.setNick(ownName.toString());
        }
        send(presence);
    }

    /** Removes a jid from the roster on the server; a room's entry is removed by leaving the room. */
    public void removeRosterEntry(String jid)
    {
        if (isRoom(jid))
        {
            PresenceStanza presence = new PresenceStanza();
            // A room is left with unavailable presence to the own occupant address, room/username.
            presence.setTo(jid + "/" + getCurrentAccount().username);
            presence.setType(3);
            send(presence);
            // a left multi-chat leaves the rows of the main screen too
            chatRooms.removeElement(findGroupChat(jid));
            refreshRoster();
            return;
        }
        XmlElement item = new XmlElement("item");
        item.setAttribute("jid", jid);
        item.setAttribute("subscription", "remove");
        // Other jids leave the server roster through a roster set with subscription remove; the
        // local store follows when the push arrives.
        request("set", null, "jabber:iq:roster", new XmlElement[] { item }, "rr");
    }

    /** The bare real jid of a room's occupant (room@service/nick) when the room reveals it, else null. */
    public String getOccupantJid(String occupant)
    {
        XmlElement item = (XmlElement) occupants.get(occupant);
        String real = (item == null) ? null : item.getAttribute("jid");
        // Null when the occupant is unknown or the room hid the jid; a real jid a@b/r becomes a@b.
        return (real == null) ? null : bareJid(real);
    }

    private void mucList(String room, String attribute, String value, String prefix)
    {
        XmlElement item = new XmlElement("item");
        item.setAttribute(attribute, value);
        // muc#admin get of the room's items whose attribute has this value; the answer goes to the
        // response listener.
        request("get", room, "http://jabber.org/protocol/muc#admin", new XmlElement[] { item }, prefix);
    }

    private void mucSet(String room, String attribute, String value, String key, String target)
    {
        XmlElement item = new XmlElement("item");
        item.setAttribute(attribute, value);
        item.setAttribute(key, target);
        // muc#admin set giving the item at key (nick or jid) this attribute value.
        request("set", room, "http://jabber.org/protocol/muc#admin", new XmlElement[] { item }, "mset");
    }

    public void sendKickRequest(String room)
    {
        mucList(room, "role", "participant", "mr");
    }

    public void sendBanRequest(String room)
    {
        mucList(room, "affiliation", "member", "ma");
    }

    public void sendMemberRequest(String room)
    {
        mucList(room, "affiliation", "outcast", "mb");
    }

    public void sendOwnerRequest(String room)
    {
        mucList(room, "affiliation", "admin", "mo");
    }

    public void kickOccupant(String room, String nick)
    {
        mucSet(room, "role", "none", "nick", nick);
    }

    public void banOccupant(String room, String jid)
    {
        mucSet(room, "affiliation", "outcast", "jid", jid);
    }

    public void grantMembership(String room, String jid)
    {
        mucSet(room, "affiliation", "member", "jid", jid);
    }

    public void changeAffiliation(String room, String jid, String nick)
    {
        // The item gets affiliation owner by jid; nick is not sent.
        mucSet(room, "affiliation", "owner", "jid", jid);
    }

    // ---- session (MainScreen)

    public Object getAccountJid()
    {
        // The full jid once bound, else the bare jid built from the account and domain.
        return (fullJid != null) ? fullJid : getOwnJid();
    }

    public Object getAccountName()
    {
        return getCurrentAccount().username;
    }

    /** Asks the contact's vCard; the response names the jid asked as its sender. */
    public void requestInfo(Object jid)
    {
        XmlElement vcard = new XmlElement("vCard");
        vcard.setAttribute("xmlns", "vcard-temp");
        // Held while sending, so the answer (taken out by onIq) finds the jid it was asked for.
        synchronized (askedJids)
        {
            String id = sendIq("get", bareJid(jid.toString()), vcard, "vc", responseListener);
            askedJids.put(id, jid.toString());
        }
    }

    /** Sends an ad-hoc command (XEP-0050) with this action code to a jid. */
    public void sendCommand(String jid, Object node, int action, Object sessionId)
    {
        XmlElement command = new XmlElement("command");
        command.setAttribute("xmlns", "http://jabber.org/protocol/commands");
        // Node media when none is given.
        command.setAttribute("node", (node == null) ? "media" : node.toString());
        // Action code 4 executes; any other code cancels.
        command.setAttribute("action", action == 4 ? "execute" : "cancel");
        if (sessionId != null)
        {
            command.setAttribute("sessionid", sessionId.toString());
        }
        sendIq("set", jid, command, "cmd", responseListener);
    }

    // ---- service requests (SettingsScreen): the stand-in component at service.jid

    private static String service()
    {
        return Nimbuzz.getSetting("service.jid");
    }

    public void requestAccountSettings(String type, String status, Object country, String accountType)
    {
        // Null values are left out through field and request, so a call may send any subset of the
        // three fields.
        request(type, service(), SERVICE_NS + "account", new XmlElement[] { field("status", status),
                field("account", country), field("type", accountType) }, "ag");
    }

    public void sendStatusUpdate(String accountType, String status)
    {
        request("set", service(), SERVICE_NS + "account", new XmlElement[] { field("status", status),
                field("type", accountType) }, "as");
    }

    public void requestCountryList(String filter)
    {
        // The filter ALL sends an empty query, with no filter field.
        request("get", service(), SERVICE_NS + "countries", new XmlElement[] {
                field("filter", "ALL".equals(filter) ? null : filter) }, "qc");
    }

    public void checkForUpdate()
    {
        // The own version of the program; AppController.versionString is the newest the service named.
        request("get", service(), SERVICE_NS + "update", new XmlElement[] { field("version",
                Nimbuzz.getSetting("MIDlet-Version")) }, "up");
    }

    public void setPreference(String name, String value)
    {
        // The value is the element's text and the name its attribute, as in <pref
        // name="n">v</pref>.
        XmlElement pref = field("pref", value);
        pref.setAttribute("name", name);
        request("set", service(), SERVICE_NS + "prefs", new XmlElement[] { pref }, "pref");
    }

    /** Reads the own nickname when nick is null, else stores it (vCard NICKNAME). */
    public void sendNickname(String nick)
    {
        XmlElement vcard = new XmlElement("vCard");
        vcard.setAttribute("xmlns", "vcard-temp");
        if (nick == null)
        {
            // A null nick reads the own vCard; the answer goes to the response listener.
            sendIq("get", null, vcard, "nq", responseListener);
        }
        else
        {
            vcard.addChild(field("NICKNAME", nick));
            sendIq("set", null, vcard, "ns", responseListener);
        }
    }

    public void sendRegistrationQuery(String transport)
    {
        // Asks the transport for its registration fields (jabber:iq:register).
        request("get", transport, "jabber:iq:register", null, "qr");
    }

    public void sendRegistration(String transport, String user, String password)
    {
        request("set", transport, "jabber:iq:register", new XmlElement[] { field("username", user),
                field("password", password) }, "reg");
    }

    public void sendUnregister(String transport)
    {
        // An empty remove child cancels the registration at the transport.
        request("set", transport, "jabber:iq:register", new XmlElement[] { new XmlElement("remove") }, "reg");
    }

    // =====================================================================================
    // Roster store
    // =====================================================================================

    /** Takes the roster of the server: items are added or updated, items it lacks removed. */
    private void loadRoster(XmlElement query)
    {
        Vector items = rosterChildren(query);
        Vector jids = new Vector();
        for (int i = 0; i < items.size(); i++)
        {
            XmlElement item = (XmlElement) items.elementAt(i);
            applyRosterItem(item);
            String jid = item.getAttribute("jid");
            if (jid != null)
            {
                // Server jids are kept bare and lowercased, so the pass below compares without
                // case.
                jids.addElement(bareJid(jid).toLowerCase());
            }
        }
        RosterItem[] known = getRosterItems();
        for (int i = 0; i < known.length; i++)
        {
            // Local items the server did not list are removed; items stored for room private chats
            // are not on the server roster, so a reload drops them too.
            if (!jids.contains(known[i].jid.toLowerCase()))
            {
                removeRosterItem(known[i]);
            }
        }
        // The groups screen's groups are rebuilt on their next read.
        groups = null;
        notifyRoster(null, null, 8);
    }

    private static Vector rosterChildren(XmlElement query)
    {
        Vector result = new Vector();
        if (query != null && query.children != null)
        {
            for (int i = 0; i < query.children.size(); i++)
            {
                XmlElement child = (XmlElement) query.children.elementAt(i);
                if ("item".equals(child.getName()))
                {
                    result.addElement(child);
                }
            }
        }
        return result;
    }

    /** Adds, updates or removes one roster item from an item element of the server. */
    private void applyRosterItem(XmlElement element)
    {
        String jid = element.getAttribute("jid");
        if (jid == null)
        {
            return;
        }
        // Resources are dropped, so one item stands for all of a contact's resources.
        jid = bareJid(jid);
        String subscription = element.getAttribute("subscription");
        RosterItem item = findRosterItem(jid);
        // A push with subscription remove deletes the item and stops there.
        if ("remove".equals(subscription))
        {
            if (item != null)
            {
                removeRosterItem(item);
            }
            return;
        }
        Vector groupNames = new Vector();
        if (element.children != null)
        {
            for (int i = 0; i < element.children.size(); i++)
            {
                XmlElement child = (XmlElement) element.children.elementAt(i);
                if ("group".equals(child.getName()) && child.getText() != null)
                {
                    groupNames.addElement(child.getText());
                }
            }
        }
        String[] names = new String[groupNames.size()];
        groupNames.copyInto(names);
        boolean added = item == null;
        if (added)
        {
            item = new RosterItem(jid, element.getAttribute("name"), null, null, 0, null);
            storeRosterItem(item);
        }
        // The nickname is set on every push, and becomes null when the push has no name.
        item.nickname = element.getAttribute("name");
        item.groups = names;
        // The pending flag follows ask="subscribe".
        item.setSubscription(subscription, "subscribe".equals(element.getAttribute("ask")));
        RosterItem request = findIn(pendingContacts, jid);
        // A contact's waiting request is settled once the roster shows from or both.
        if (request != null && ("both".equals(subscription) || "from".equals(subscription)))
        {
            pendingContacts.removeElement(request);
        }
        // A community transport (name.domain) that joins the roster completes its registration.
        ListScreen screen = AppState.getInstance().getCurrentScreen();
        String suffix = "." + getDomain();
        // With domain d, a new item t.d added while the settings screen shows reports t as
        // registered.
        if (added && screen instanceof SettingsScreen && jid.endsWith(suffix))
        {
            ((SettingsScreen) screen).onRosterItemAdded(jid.substring(0, jid.length() - suffix.length()));
        }
    }

    private static RosterItem findIn(Vector items, String jid)
    {
        // Locks the vector searched and compares jids ignoring case; the first match wins.
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                RosterItem item = (RosterItem) items.elementAt(i);
                if (item.jid != null && item.jid.equalsIgnoreCase(jid))
                {
                    return item;
                }
            }
        }
        return null;
    }

    static String bareJid(String jid)
    {
        int slash = jid.indexOf('/');
        // "a@b/c" gives "a@b"; a jid without '/' comes back unchanged.
        return (slash == -1) ? jid : jid.substring(0, slash);
    }

    /** A room occupant's item (a private chat's, room@service/nick) is found by its full address. */
    public static RosterItem findRosterItem(String jid)
    {
        // A null jid finds nothing; a room address keeps its nick, any other jid is made bare.
        return (jid == null) ? null : findIn(rosterItems, isRoom(jid) ? jid : bareJid(jid));
    }

    public static RosterItem getContact(String jid)
    {
        return findRosterItem(jid);
    }

    public static RosterItem[] getRosterItems()
    {
        synchronized (rosterItems)
        {
            // A copy taken under the lock, so callers can walk it while the store changes.
            RosterItem[] result = new RosterItem[rosterItems.size()];
            rosterItems.copyInto(result);
            return result;
        }
    }

    /** Roster items; only the online ones when onlineOnly is set. */
    public static Vector listRosterItems(boolean onlineOnly)
    {
        Vector result = new Vector();
        synchronized (rosterItems)
        {
            for (int i = 0; i < rosterItems.size(); i++)
            {
                RosterItem item = (RosterItem) rosterItems.elementAt(i);
                if (!onlineOnly || item.isOnline())
                {
                    // Without onlineOnly every item is listed.
                    result.addElement(item);
                }
            }
        }
        return result;
    }

    public static Vector getRosterItems(boolean onlineOnly)
    {
        return listRosterItems(onlineOnly);
    }

    /**
     * Adds a contact: to the roster store, to the roster on the server with a subscription
     * request, and approving the contact's own request when one waits.
     */
    public static void addRosterItem(RosterItem item)
    {
        storeRosterItem(item);
        ByteCounter session = getInstance();
        // a room occupant's item serves its private chat alone: no contact on the server
        if (loggedIn && !isRoom(item.jid))
        {
            XmlElement entry = new XmlElement("item");
            entry.setAttribute("jid", item.jid);
            entry.setAttribute("name", item.nickname);
            session.request("set", null, "jabber:iq:roster", new XmlElement[] { entry }, "radd");
            // A waiting request from the contact is approved; otherwise a subscription request
            // goes out.
            if (findIn(pendingContacts, item.jid) != null)
            {
                session.answerSubscription(item.jid, true);
            }
            else
            {
                session.sendSubscribe(item.jid);
            }
        }
    }

    private static void storeRosterItem(RosterItem item)
    {
        synchronized (rosterItems)
        {
            // An item already stored is neither added again nor placed in the default group twice.
            if (!rosterItems.contains(item))
            {
                rosterItems.addElement(item);
                ContactGroup group = getDefaultGroup();
                group.addItem(item);
            }
        }
    }

    public static void removeRosterItem(RosterItem item)
    {
        synchronized (rosterItems)
        {
            rosterItems.removeElement(item);
            // The default group may not exist yet; then there is nothing to remove from.
            if (defaultGroup != null)
            {
                defaultGroup.removeItem(item);
            }
            // the groups screen's groups too, so that their counts follow
            for (int i = 0; groups != null && i < groups.size(); i++)
            {
                ((Group) groups.elementAt(i)).removeMember(item);
            }
        }
    }

    /** Removes a contact from the roster store and, for a roster item, from the server. */
    public static void removeContact(Object contact)
    {
        if (contact instanceof RosterItem)
        {
            RosterItem item = (RosterItem) contact;
            removeRosterItem(item);
            // After the local removal, the server entry goes, or the room is left for a room
            // address.
            getInstance().removeRosterEntry(item.jid);
        }
        else if (contact instanceof Contact2)
        {
            // A room leaves the room list and the chat-rooms rows, then the roster list redraws.
            chatRooms.removeElement(contact);
            // a left room leaves the chat-rooms list too
            getRoomList().getItems().removeElement(contact);
            refreshRoster();
        }
    }

    /** Contacts waiting for an answer to their subscription request. */
    public static Vector getPendingContacts()
    {
        return pendingContacts;
    }

    public static ByteCounter getContactStore()
    {
        return getInstance();
    }

    /** Joins the room of an invitation (the current contact entry) under the own name. */
    public void acceptInvite(String roomJid)
    {
        PresenceStanza presence = new PresenceStanza();
        presence.setTo(roomJid + "/" + getCurrentAccount().username);
        XmlElement muc = new XmlElement("x");
        muc.setAttribute("xmlns", "http://jabber.org/protocol/muc");
        presence.addChild(muc);
        // The entry is marked only when the presence went out and the current contact is this
        // room.
        if (send(presence) && currentContact != null && roomJid.equals(currentContact.jid))
        {
            currentContact.joined = true;
            // A joined room is in the room list, where its presence and messages are looked up.
            if (findOccupant(roomJid) == null)
            {
                chatRooms.addElement(currentContact);
            }
        }
    }

    /**
     * An invitation to a room: its row waits in the chat-rooms list until the user accepts it. A
     * multi-chat (a room named as startGroupChat names it) is joined at once, as by its starter.
     */
    private void onInvite(String roomJid, String inviter)
    {
        // Room names starting with chat are the ones startGroupChat makes; such a room is joined
        // at once unless already listed.
        if (roomJid.startsWith("chat"))
        {
            if (findGroupChat(roomJid) == null)
            {
                ContactGroup group = new ContactGroup(roomJid, true);
                // The inviter, made bare, is noted as the group's owner.
                group.ownerJid = (inviter == null) ? null : bareJid(inviter);
                chatRooms.addElement(group);
                PresenceStanza presence = new PresenceStanza();
                presence.setTo(roomJid + "/" + getCurrentAccount().username);
                XmlElement muc = new XmlElement("x");
                muc.setAttribute("xmlns", "http://jabber.org/protocol/muc");
                presence.addChild(muc);
                send(presence);
            }
            return;
        }
        Vector rows = getRoomList().getItems();
        // A room already in the rows, by jid ignoring case, is not added again.
        for (int i = 0; i < rows.size(); i++)
        {
            if (((Contact2) rows.elementAt(i)).jid.equalsIgnoreCase(roomJid))
            {
                return;
            }
        }
        // The row is labelled by the room's local part: "lobby@m" shows "lobby".
        rows.addElement(new ContactEntry(roomJid, roomJid.substring(0, roomJid.indexOf('@'))));
        refreshRoster();
    }

    /**
     * The chat-rooms section of the roster list, which also lists the open chats; added to the
     * contacts the first time.
     */
    static RecentList getRoomList()
    {
        // Makes sure the default group exists first, so the room list inserted at 0 ends up above
        // it.
        getContacts();
        synchronized (contacts)
        {
            for (int i = 0; i < contacts.size(); i++)
            {
                if (contacts.elementAt(i) instanceof RecentList)
                {
                    return (RecentList) contacts.elementAt(i);
                }
            }
            RecentList rooms = new RecentList(AppController.getString((short) 737));
            contacts.insertElementAt(rooms, 0);
            return rooms;
        }
    }

    /** Answers a subscription request from jid. */
    public void answerSubscription(String jid, boolean accept)
    {
        PresenceStanza presence = new PresenceStanza();
        presence.setTo(jid);
        // Type 7 when accepting, 8 when refusing.
        presence.setType(accept ? 7 : 8);
        send(presence);
        RosterItem item = findRosterItem(jid);
        // Accepting also subscribes back unless the roster already shows a to or both
        // subscription.
        if (accept && (item == null || (item.kind != RosterItem.KIND_TO && item.kind != RosterItem.KIND_BOTH)))
        {
            sendSubscribe(jid);
        }
        RosterItem request = findIn(pendingContacts, jid);
        if (request != null)
        {
            pendingContacts.removeElement(request);
        }
        // Its notice is answered too, so the request no longer counts as pending.
        Vector notices = AppController.getMessages(5, true);
        for (int i = 0; i < notices.size(); i++)
        {
            AppController notice = (AppController) notices.elementAt(i);
            if (jid.equals(notice.jid))
            {
                // Each waiting notice of kind 5 from this jid is marked read.
                AppController.markRead(5, new Integer(notice.id), true);
            }
        }
    }

    /** The default contact group, holding every roster item. */
    public static ContactGroup getDefaultGroup()
    {
        if (defaultGroup == null)
        {
            // Created on first use with text 328 as its name.
            defaultGroup = new ContactGroup(AppController.getString((short) 328), false);
        }
        return defaultGroup;
    }

    /** Top-level entries of the roster list: the default group. */
    public static Vector getContacts()
    {
        synchronized (contacts)
        {
            // An empty list gets the default group, so the roster list always has at least one
            // row.
            if (contacts.size() == 0)
            {
                contacts.addElement(getDefaultGroup());
            }
        }
        return contacts;
    }

    public static Vector getContacts(boolean onlineOnly)
    {
        return listRosterItems(onlineOnly);
    }

    /** Group names used in the roster; with includeDefault also the default group's name. */
    public static Vector loadGroupNames(boolean includeDefault)
    {
        Vector names = new Vector();
        if (includeDefault)
        {
            names.addElement(getDefaultGroup().name);
        }
        synchronized (rosterItems)
        {
            for (int i = 0; i < rosterItems.size(); i++)
            {
                String[] itemGroups = ((RosterItem) rosterItems.elementAt(i)).groups;
                for (int j = 0; itemGroups != null && j < itemGroups.length; j++)
                {
                    // Names keep the order in which they are first seen, each once, compared with
                    // case.
                    if (!names.contains(itemGroups[j]))
                    {
                        names.addElement(itemGroups[j]);
                    }
                }
            }
        }
        return names;
    }

    public static void setCurrentContact(ContactEntry contact)
    {
        currentContact = contact;
    }

    /** Asks the roster again from the server. */
    public static void refreshContacts()
    {
        XmlElement query = new XmlElement("query");
        query.setAttribute("xmlns", "jabber:iq:roster");
        // Uses the roster prefix, so onIq reloads the store from the answer.
        getInstance().sendIq("get", null, query, "roster", null);
    }

    /** Re-lays out the roster list after a local change. */
    public static void refreshRoster()
    {
        getInstance().notifyRoster(null, null, 8);
    }

    public static ContactGroup getSelectedGroup()
    {
        // Falls back to the default group while none is selected.
        return (selectedGroup != null) ? selectedGroup : getDefaultGroup();
    }

    public static boolean isFilterOn()
    {
        return filterOn;
    }

    public static void toggleFilter()
    {
        filterOn = !filterOn;
        applyFilter();
    }

    /**
     * The roster list shows the default group's members: with the filter on, those of the chosen
     * group (every contact for the group of all contacts); with it off, every contact.
     */
    private static void applyFilter()
    {
        Group group = filterOn ? selectedListGroup : null;
        ContactGroup shown = getDefaultGroup();
        synchronized (rosterItems)
        {
            for (int i = 0; i < rosterItems.size(); i++)
            {
                RosterItem item = (RosterItem) rosterItems.elementAt(i);
                // Each item is removed before it may be added again, so the default group never
                // holds it twice.
                shown.removeItem(item);
                // The all-contacts group and a null group let every item through.
                if (group == null || group.isAllGroup() || group.getMembers().contains(item))
                {
                    shown.addItem(item);
                }
            }
        }
        refreshRoster();
    }

    public static boolean isViewOptionSet()
    {
        return viewOption;
    }

    public static void setViewOption(boolean set)
    {
        viewOption = set;
    }

    // ---- groups of the groups screen (ContactListScreen2)

    /** The groups of the groups screen; the last element is the group of all contacts. */
    public static Vector getGroups()
    {
        if (groups == null)
        {
            groups = new Vector();
            Vector names = loadGroupNames(false);
            RosterItem[] items = getRosterItems();
            // The all-contacts group gets the default group's name and the true flag, and is
            // appended last.
            Group all = new Group(getDefaultGroup().name, true);
            for (int i = 0; i < names.size(); i++)
            {
                String name = (String) names.elementAt(i);
                Group group = new Group(name);
                // An item joins every named group it lists; a name repeated in one item's groups
                // makes it a member twice.
                for (int j = 0; j < items.length; j++)
                {
                    for (int k = 0; items[j].groups != null && k < items[j].groups.length; k++)
                    {
                        if (name.equals(items[j].groups[k]))
                        {
                            group.addMember(items[j]);
                        }
                    }
                }
                groups.addElement(group);
            }
            for (int j = 0; j < items.length; j++)
            {
                all.addMember(items[j]);
            }
            groups.addElement(all);
        }
        return groups;
    }

    /** The groups screen's group of all contacts (AppState.getDefaultGroup). */
    public static Group getDefaultListGroup()
    {
        Vector all = getGroups();
        // The all-contacts group is the last element, where getGroups appends it.
        return (Group) all.elementAt(all.size() - 1);
    }

    /** A group chosen on the groups screen becomes the roster filter, and the filter is on. */
    public static void selectGroup(Group group)
    {
        selectedListGroup = group;
        filterOn = true;
        // The roster filter is applied before the groups screens reinitialize, so they read the
        // new state.
        applyFilter();
        for (int i = 0; i < groupListeners.size(); i++)
        {
            ((ContactListScreen2) groupListeners.elementAt(i)).reinitialize();
        }
    }

    public static Object findGroup(String name)
    {
        Vector all = getGroups();
        for (int i = 0; i < all.size(); i++)
        {
            Group group = (Group) all.elementAt(i);
            // Case is ignored, and the all-contacts group can match too.
            if (group.name != null && group.name.equalsIgnoreCase(name))
            {
                return group;
            }
        }
        return null;
    }

    public static void addListener(ContactListScreen2 screen)
    {
        if (!groupListeners.contains(screen))
        {
            groupListeners.addElement(screen);
        }
    }

    public static ByteCounter getRosterService()
    {
        return getInstance();
    }

    /**
     * Stores new group lists for these contacts on the server: one roster set per contact, since
     * the server takes only one item in a roster set.
     */
    public void updateItems(String[] names, String[] jids, String[][] itemGroups)
    {
        // names, jids and itemGroups are parallel arrays; entry i of each describes one contact.
        for (int i = 0; i < jids.length; i++)
        {
            XmlElement item = new XmlElement("item");
            item.setAttribute("jid", jids[i]);
            item.setAttribute("name", names[i]);
            // A null group list sends the item with no groups, which clears them on the server.
            for (int j = 0; itemGroups[i] != null && j < itemGroups[i].length; j++)
            {
                item.addChild(field("group", itemGroups[i][j]));
            }
            request("set", null, "jabber:iq:roster", new XmlElement[] { item }, "rset");
        }
    }

    public static ByteCounter getAccountInfo()
    {
        return getInstance();
    }

    /** Accounts of the session: the own one, then the registered transports. */
    public static Object[] getAccounts()
    {
        Vector registered = AppController.getRegisteredCommunities();
        // With two registered transports the array has three entries: the account, then the two
        // transports.
        Object[] result = new Object[1 + ((registered == null) ? 0 : registered.size())];
        result[0] = getCurrentAccount();
        for (int i = 1; i < result.length; i++)
        {
            result[i] = registered.elementAt(i - 1);
        }
        return result;
    }

    public static Object getActiveAccount()
    {
        return getCurrentAccount();
    }

    // ---- the roster as the list screen reads it (AppState.getRoster)

    public static ByteCounter getRoster()
    {
        return getInstance();
    }

    /** Items shown with the recent chats: the open one-to-one chats, then the joined chat rooms. */
    public Vector getItems()
    {
        Vector items = new Vector();
        Vector chats = AppState.getInstance().getChatSession() == null ? new Vector()
                : AppState.getInstance().getChatSession().getItems();
        for (int i = 0; i < chats.size(); i++)
        {
            // Only one-to-one chats are taken from the chat screen; rooms come from chatRooms.
            if (chats.elementAt(i) instanceof RosterItem)
            {
                items.addElement(chats.elementAt(i));
            }
        }
        for (int i = 0; i < chatRooms.size(); i++)
        {
            items.addElement(chatRooms.elementAt(i));
        }
        return items;
    }

    public Vector getChatRooms()
    {
        return chatRooms;
    }

    /** The multi-chat whose room sent this, or null. */
    private static ContactGroup findGroupChat(String jid)
    {
        for (int i = 0; i < chatRooms.size(); i++)
        {
            Object room = chatRooms.elementAt(i);
            // A multi-chat's name is its room address, compared against the sender's bare jid
            // ignoring case.
            if (room instanceof ContactGroup && bareJid(jid).equalsIgnoreCase(((ContactGroup) room).name))
            {
                return (ContactGroup) room;
            }
        }
        return null;
    }

    /**
     * Starts a multi-chat with these contacts: a new room on the MUC service (named by the group),
     * made ready at once, with every member invited.
     */
    public static ContactGroup startGroupChat(RosterItem[] members)
    {
        ByteCounter session = getInstance();
        // The room name is chat, the time in base 36 and the next id: at time 1000 ms with nextId
        // 4 it is chatrs5 at the muc domain.
        String room = "chat" + Long.toString(System.currentTimeMillis(), 36) + (++session.nextId) + "@"
                + Nimbuzz.getSetting("muc.domain");
        ContactGroup group = new ContactGroup(room, true);
        group.ownerJid = getOwnJid();
        // Listed before the join, so the room's answer is matched by findGroupChat.
        chatRooms.addElement(group);
        PresenceStanza presence = new PresenceStanza();
        presence.setTo(room + "/" + getCurrentAccount().username);
        XmlElement muc = new XmlElement("x");
        muc.setAttribute("xmlns", "http://jabber.org/protocol/muc");
        presence.addChild(muc);
        // The join goes out first, and creates the room on the server.
        session.send(presence);
        XmlElement form = new XmlElement("x");
        form.setAttribute("xmlns", "jabber:x:data");
        form.setAttribute("type", "submit");
        // An empty submitted data form accepts the default configuration, making an instant room
        // (XEP-0045).
        session.request("set", room, "http://jabber.org/protocol/muc#owner", new XmlElement[] { form }, "mcfg");
        inviteToGroup(group, members);
        return group;
    }

    /** Invites contacts to a multi-chat; they become its members when they join it. */
    public static void inviteToGroup(ContactGroup group, RosterItem[] members)
    {
        for (int i = 0; members != null && i < members.length; i++)
        {
            MessageElement message = new MessageElement();
            message.setAttribute("to", group.name);
            XmlElement x = new XmlElement("x");
            x.setAttribute("xmlns", MUC_USER);
            XmlElement invite = new XmlElement("invite");
            // Invitations go through the room (mediated), one message per member.
            invite.setAttribute("to", members[i].jid);
            x.addChild(invite);
            message.addChild(x);
            getInstance().send(message);
        }
    }

    private static Contact2 findOccupant(String jid)
    {
        for (int i = 0; i < chatRooms.size(); i++)
        {
            Object room = chatRooms.elementAt(i);
            // A Contact2 room matches when its jid equals the sender's bare jid, ignoring case.
            if (room instanceof Contact2 && bareJid(jid).equalsIgnoreCase(((Contact2) room).jid))
            {
                return (Contact2) room;
            }
        }
        return null;
    }

    /** Second line of an unread chat's row on the main screen: the chat's last message. */
    public String getStatusString(Object contact)
    {
        ChatSession chats = AppState.getInstance().getChatSession();
        // Empty when no chat screen exists.
        return (chats == null) ? "" : chats.getStatusText(contact);
    }

    // =====================================================================================
    // Domains and other facade members
    // =====================================================================================

    public static String getDomain()
    {
        String domain = Nimbuzz.getSetting("xmpp.domain");
        // Falls back to localhost when no domain is configured.
        return (domain == null) ? "localhost" : domain;
    }

    /** Domain under which the community transports run: name.domain. */
    public static String getServerDomain()
    {
        return getDomain();
    }

    public static String getTrustedDomain()
    {
        return getDomain();
    }

    public static String getTrustedPrefix()
    {
        return service();
    }

    public static String getOwnJid()
    {
        AppController account = getCurrentAccount();
        // Built from the account's username and the domain, e.g. alice at domain d is alice@d.
        return account.username + "@" + getDomain();
    }

    /** Chats written in this session. */
    public static Vector getHistory()
    {
        return history;
    }

    public static void clearChats()
    {
        history.removeAllElements();
        chatRooms.removeAllElements();
    }

    /** Pending items of any kind: messages, requests, files, voicemails, chats. */
    public static int getQueuedCount()
    {
        // Unread items plus the count in slot 4 of the pending counts.
        return AppState.getUnreadTotal() + AppState.pendingCounts[4];
    }

    public static Object getPendingContext()
    {
        // The first waiting request, or null when none waits.
        return pendingContacts.isEmpty() ? null : pendingContacts.firstElement();
    }

    // =====================================================================================
    // Contact presence
    // =====================================================================================

    /** Applies a contact's presence to its roster item: one resource's state and status text. */
    private static void applyPresence(RosterItem item, PresenceStanza presence)
    {
        String from = presence.getFrom();
        int slash = from.indexOf('/');
        // "a@b/phone" gives resource phone; a jid without '/' gives a null resource.
        String resource = (slash == -1) ? null : from.substring(slash + 1);
        // Type 3 marks that resource offline and keeps its status text.
        if (presence.getType() == 3)
        {
            item.setPresence(resource, RosterItem.TYPE_OFFLINE, presence.getStatus(), null);
            return;
        }
        String show = presence.getShow();
        // No show, or one not listed, counts as available.
        int type = RosterItem.TYPE_AVAILABLE;
        if ("away".equals(show))
        {
            type = RosterItem.TYPE_AWAY;
        }
        else if ("xa".equals(show))
        {
            type = RosterItem.TYPE_XA;
        }
        else if ("dnd".equals(show))
        {
            type = RosterItem.TYPE_DND;
        }
        String status = presence.getStatus();
        // A missing status becomes an empty text.
        item.setPresence(resource, type, (status == null) ? "" : status, null);
    }

    private static boolean isSubscribedFrom(RosterItem item)
    {
        // A contact subscribed from already sees the own presence, so its request needs no new
        // entry.
        return item.kind == RosterItem.KIND_BOTH || item.kind == RosterItem.KIND_FROM;
    }

    // =====================================================================================
    // Screens registering, startup by name, other facade members
    // =====================================================================================

    /** Chat screens get roster events and responses; the main screen the session events. */
    public static void register(CommandListener screen)
    {
        if (screen instanceof ChatSession)
        {
            ByteCounter session = getInstance();
            if (!session.chatListeners.contains(screen))
            {
                // Each chat screen is added once.
                session.chatListeners.addElement(screen);
            }
        }
        else if (screen instanceof SessionListener)
        {
            getInstance().setSessionListener((SessionListener) screen);
        }
    }

    public static String getMediaName(Object mediaType)
    {
        return String.valueOf(mediaType);
    }

    /** Whether a contact with this jid or name is in the roster. */
    public static boolean isKnown(String name)
    {
        return findByName(name) != null;
    }

    private static RosterItem findByName(String name)
    {
        // Looks up by jid first, then by name ignoring case; the first name match wins.
        RosterItem item = findRosterItem(name);
        if (item == null)
        {
            RosterItem[] items = getRosterItems();
            for (int i = 0; i < items.length; i++)
            {
                if (name.equalsIgnoreCase(items[i].getName()))
                {
                    return items[i];
                }
            }
        }
        return item;
    }

    /**
     * The roster's label thread rests on a contact (or on the own jid): its picture is asked for,
     * and the answer fills the avatar cache the roster draws. A room's address (an occupant's
     * row) opens nothing.
     */
    public static void openByName(String name)
    {
        if (!isRoom(name))
        {
            // Asks only while logged in and while the cache has no avatar for the name.
            if (loggedIn && AppState.getAvatarCache().getAvatar(name) == null)
            {
                XmlElement vcard = new XmlElement("vCard");
                vcard.setAttribute("xmlns", "vcard-temp");
                ByteCounter session = getInstance();
                synchronized (session.askedJids)
                {
                    // The id goes into askedJids under the lock, so onIq finds the name even if
                    // the answer comes at once.
                    session.askedJids.put(session.sendIq("get", bareJid(name), vcard, "av", null), name);
                }
            }
        }
    }

    public static void openWith(String name, Object info)
    {
        openByName(name);
    }

    /** A message opened for viewing counts as read. */
    public static AppController createViewItem(AppController message)
    {
        // Marked read on the given message, which is returned as it is.
        message.read = true;
        return message;
    }

    /** Text input constraints for chat text. */
    public static Object getDefaultOptions()
    {
        return new Integer(javax.microedition.lcdui.TextField.ANY);
    }

    /** The own name shown in the Me Area. */
    public static String getTitle()
    {
        AppController account = getCurrentAccount();
        // The nickname when it has characters, else the username.
        return (account.nickname != null && account.nickname.length() > 0) ? account.nickname : account.username;
    }

    // =====================================================================================
    // HTTP requests to the service (captcha, registration, phone number)
    // =====================================================================================

    /** Drops the answer of every HTTP request still running. */
    public static void cancelRequest()
    {
        // Threads still running see a different value when they finish and drop their answers.
        requestGeneration++;
    }

    private static byte[] httpRequest(String path, String form, String[] header) throws IOException
    {
        javax.microedition.io.HttpConnection http = (javax.microedition.io.HttpConnection)
                javax.microedition.io.Connector.open(Nimbuzz.getSetting("service.url") + path);
        try
        {
            if (form != null)
            {
                // A form makes the request a UTF-8 form POST; without one a plain GET goes out.
                http.setRequestMethod(javax.microedition.io.HttpConnection.POST);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                byte[] body = form.getBytes("UTF-8");
                java.io.OutputStream out = http.openOutputStream();
                out.write(body);
                out.close();
            }
            if (http.getResponseCode() != 200)
            {
                // Any status other than 200 throws, which the callers map to result 10.
                throw new IOException("HTTP " + http.getResponseCode());
            }
            if (header != null)
            {
                // The captcha id header goes into slot 0 of the caller's array.
                header[0] = http.getHeaderField("X-Captcha-Id");
            }
            java.io.InputStream in = http.openInputStream();
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies the body in 1024-byte reads until read returns 0 or -1.
            while ((n = in.read(buffer)) > 0)
            {
                data.write(buffer, 0, n);
            }
            in.close();
            return data.toByteArray();
        }
        finally
        {
            http.close();
        }
    }

    private static String urlEncode(String value)
    {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try
        {
            bytes = value.getBytes("UTF-8");
        }
        catch (IOException e)
        {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i] & 0xff;
            // Letters, digits, '.', '-' and '_' stay as they are; any other byte is escaped.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '.' || b == '-' || b == '_')
            {
                sb.append((char) b);
            }
            else
            {
                // 0x100 | b keeps a leading zero: a space, 0x20, gives "120", then "20", so "%20".
                sb.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return sb.toString();
    }

    private static int resultCode(byte[] data)
    {
        try
        {
            // The body, trimmed, must be a decimal number, as in "0" for success.
            return Integer.parseInt(new String(data, "UTF-8").trim());
        }
        catch (Exception e)
        {
            // A body that is no number counts as result 10.
            return 10;
        }
    }

    /** Fetches a captcha image of this size for the registration form. */
    public static void connect(final int width, final int height, final ConnectionScreen screen)
    {
        // Taking a new generation makes any request still running drop its answer.
        final int generation = ++requestGeneration;
        new Thread()
        {
            public void run()
            {
                javax.microedition.lcdui.Image image = null;
                try
                {
                    String[] header = new String[1];
                    byte[] data = httpRequest("/captcha?w=" + width + "&h=" + height, null, header);
                    captchaId = header[0];
                    image = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
                }
                catch (Exception e)
                {
                    captchaId = null;
                }
                // Handed on only if no newer request or cancel came meanwhile; a failed fetch
                // hands on a null image.
                if (generation == requestGeneration)
                {
                    screen.onImageLoaded(image);
                }
            }
        }.start();
    }

    /**
     * Registers a new account with the captcha answer. Success stores the account and logs in;
     * an error code goes back to the form through connectAction.
     */
    public static void register(final String name, final String password, final String captcha,
            final ConnectionScreen screen)
    {
        final int generation = ++requestGeneration;
        new Thread()
        {
            public void run()
            {
                int result;
                try
                {
                    // All four values are URL-encoded; a missing captcha id goes as an empty
                    // value.
                    String form = "name=" + urlEncode(name) + "&password=" + urlEncode(password)
                            + "&captcha=" + urlEncode(captcha) + "&id=" + urlEncode(captchaId == null ? "" : captchaId);
                    result = resultCode(httpRequest("/register", form, null));
                }
                catch (Exception e)
                {
                    result = 10;
                }
                if (generation != requestGeneration)
                {
                    return;
                }
                if (result == 0)
                {
                    // The new account is stored with its name lowercased, then the login starts
                    // from status 3.
                    AppController.storeAccount(new AppController(name.toLowerCase(), password, null, false));
                    AppState.getInstance().showStatus((short) 3);
                    getInstance().reconnect();
                }
                else
                {
                    // Codes 1, 7, 8 and 9 reach the form as they are; any other failure becomes
                    // 10.
                    screen.connectAction(result == 1 || result == 7 || result == 8 || result == 9 ? result : 10);
                }
            }
        }.start();
    }

    /**
     * Sends a phone number to the service; the answer goes to the status screen of state 14, which
     * the form showed: an accepted number leads on to the login form, a refused one to alert 40
     * (text 125), whose key leads back to the phone form.
     */
    public static void connectTo(final String number, final Object target)
    {
        final int generation = ++requestGeneration;
        new Thread()
        {
            public void run()
            {
                int result;
                try
                {
                    result = resultCode(httpRequest("/phone?number=" + urlEncode(number), null, null));
                }
                catch (Exception e)
                {
                    result = 10;
                }
                if (generation != requestGeneration)
                {
                    return;
                }
                StatusScreen status = StatusScreen.getCurrent();
                if (result == 0)
                {
                    // Result 0 passes 3 to onServerResult; any other result, errors included,
                    // passes 3 to onTimeout.
                    status.onServerResult(3);
                }
                else
                {
                    status.onTimeout(3);
                }
            }
        }.start();
    }
}

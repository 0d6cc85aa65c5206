/*
 * One class has two roles, chosen by constructor. An attempt handle's state and timer are read and
 * changed through static accessors. A controller's kind decides what setState ends before AppState
 * shows the new status screen. Both roles reach the screen through helpers that check for null,
 * except hide.
 */
package unnamed;

import java.util.Timer;

/**
 * Handle of a step shown on the status screen.
 * <p>
 * As the handle of a connection attempt (created by ByteCounter) it carries the attempt's state
 * (1 connecting, 79 authenticating, 80 binding the session, 3 timed out, 0 done) and the timer of
 * its ConnectTimeoutTask, and is the attempt's status view on StatusScreen.
 * <p>
 * As a controller of StatusScreen (StatusScreen.getLoginController and the others) it moves the
 * status screen to another state, ending the request the old state was waiting for.
 */
public class ConnectionHandler
{
    /** Kinds of controllers: what a controller ends before it moves to its new state. */
    static final int KIND_DISPLAY = 0;
    /**
     * Any other kind, such as KIND_DISPLAY, makes setState end nothing before switching the
     * screen.
     */
    static final int KIND_LOGIN = 1;
    static final int KIND_REQUEST = 2;

    /**
     * One timer per handle; once finish cancels it, java.util.Timer throws IllegalStateException
     * on any further schedule, so a finished handle cannot be rearmed.
     */
    final Timer timer = new Timer();
    /**
     * Starts at 1 and changes only through the static setState and finish, which sets 0.
     */
    private int state = 1;
    private final ByteCounter connection;
    private final ConnectionTester listener;
    private final StatusScreen screen;
    private final int kind;

    /** The handle of a connection attempt of this session, retried through the tester. */
    ConnectionHandler(ByteCounter connection, ConnectionTester listener)
    {
        this.connection = connection;
        this.listener = listener;
        // Captured once here, so a status screen shown later does not reach this handle.
        this.screen = StatusScreen.getCurrent();
        this.kind = KIND_LOGIN;
    }

    /** A controller of the status screen. */
    ConnectionHandler(StatusScreen screen, int kind)
    {
        // Controllers carry no tester, so getListener returns null for them.
        this.connection = ByteCounter.getInstance();
        this.listener = null;
        this.screen = screen;
        this.kind = kind;
    }

    /**
     * Read by callers to see how the attempt ended, for example 3 after a timeout or 0 after
     * finish.
     */
    static int getState(ConnectionHandler handler)
    {
        return handler.state;
    }

    static void setState(ConnectionHandler handler, int newState)
    {
        handler.state = newState;
    }

    /** The attempt is over: no timeout follows. */
    void finish()
    {
        // Cancelling also discards a scheduled timeout task that has not run yet.
        state = 0;
        timer.cancel();
    }

    /**
     * Moves the status screen to newState; a login or request the old state was waiting for is
     * ended first.
     */
    public void setState(short newState, boolean flag)
    {
        // A KIND_DISPLAY controller skips both branches and goes straight to showStatusScreen.
        if (kind == KIND_LOGIN)
        {
            ByteCounter.cancelLogin();
        }
        else if (kind == KIND_REQUEST)
        {
            AppController.cancelRequest();
            // Clearing the listener after the cancel leaves no receiver for a late request result.
            AppController.setListener((Object) null);
        }
        AppState.getInstance().showStatusScreen(newState, flag);
    }

    /** Sets the throbber of the status screen and repaints it. */
    public void update(boolean animate, boolean flushNow)
    {
        if (screen != null)
        {
            screen.setAnimating(animate);
            AppState.getInstance().repaint(screen);
            if (flushNow)
            {
                // serviceRepaints services the queued repaint at once, so flushNow makes the
                // throbber change visible before this returns.
                screen.serviceRepaints();
            }
        }
    }

    static ConnectionHandler getStatusView(ConnectionHandler handler)
    {
        // Callers test the result for null instead of reaching the screen themselves.
        return (handler.screen != null) ? handler : null;
    }

    /** The running throbber of the status view, or null when it stands still. */
    ConnectionHandler getProgress()
    {
        return (screen != null && screen.isAnimating()) ? this : null;
    }

    /** Stops the throbber. */
    void hide()
    {
        // Does not check screen, so it needs a handle that was built with one.
        screen.setAnimating(false);
    }

    /** Shows these lines as the status message. */
    void show(String[] lines)
    {
        // Example: {"Connecting", "to", "server"} gives "Connecting to server"; an empty array
        // gives an empty message, and a null element appears as "null".
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            if (i > 0)
            {
                text.append(' ');
            }
            text.append(lines[i]);
        }
        showMessage(text.toString());
    }

    void showMessage(String text)
    {
        // Without a screen the message is dropped.
        if (screen != null)
        {
            screen.setMessage(text);
        }
    }

    void refresh()
    {
        if (screen != null)
        {
            AppState.getInstance().repaint(screen);
        }
    }

    static ConnectionHandler getCanvas(ConnectionHandler handler)
    {
        return handler;
    }

    /** Paints pending changes of the status screen now. */
    void flush()
    {
        // Unlike refresh, this waits for the paint instead of only queuing it.
        if (screen != null)
        {
            AppState.getInstance().repaint(screen);
            screen.serviceRepaints();
        }
    }

    static ByteCounter getConnection(ConnectionHandler handler)
    {
        return handler.connection;
    }

    static ConnectionTester getListener(ConnectionHandler handler)
    {
        return handler.listener;
    }
}

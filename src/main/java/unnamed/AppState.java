/*
 * Acts as the single display manager of the program and, through its other constructors, as a
 * settings record and a chat line. The manager, reached by getInstance, paints the current
 * ListScreen on one full-screen canvas and keeps a back stack of screens and ids in two parallel
 * vectors. It lays one popup over the screen, or an lcdui Alert when no list screen is shown, and
 * opens lcdui TextBox and List screens whose answers come back through listeners after
 * returnToCanvas. Keys and touches reach the popup first, then the screen; paints are always
 * queued with callSerially.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * One name for three kinds of object:
 * <ul>
 * <li>the display manager, {@link #getInstance()}: it owns the lcdui Display, the canvas that
 * shows the current {@link ListScreen}, the screen history, the dialog shown over the current
 * screen (a {@link MenuWidget} text box), text input (an lcdui TextBox) and the language list;
 * it creates every screen of the program;</li>
 * <li>a settings record ({@link AppController#getSettings()}): the plain public fields
 * connectionType, statusText, countryName, accountCode, statusEnabled, verified, ...;</li>
 * <li>a line of a chat history ({@link ChatHistoryView}): text, or parts of text and emoticon
 * images (parse, wrap), and the colour selector of the sender bars (getColor).</li>
 * </ul>
 */
public class AppState
{
    // ================================================================ settings record

    /** 1 socket, 2 HTTP, 4 socket chosen after a fallback. */
    public int                  connectionType     = 1;
    /**
     * The settings constructor leaves these fields at their initial values; only its five flags
     * are set.
     */
    public String               statusText         = "";
    public String               countryName        = "";
    public String               accountCode;
    public boolean              statusEnabled;
    public boolean              verified;
    public boolean              restricted;
    public boolean              invisibleAllowed   = true;
    public boolean              hasStatusText;
    /** Set once the roster of the session has arrived. */
    public boolean              loaded;
    /** The online services setting (settings row 8), also kept by the service. */
    public boolean              onlineServices     = true;

    // ================================================================ chat line

    /** The text of a plain line, or the whole message a parsed line came from. */
    public String               text;
    /** Parts of a line with emoticons: a String, or an Object[] {code, Image} for an emoticon. */
    public Vector               parts;
    /** 2 when the line has emoticon parts. */
    public int                  type;

    // ================================================================ display manager state

    public boolean              multiChatEnabled   = true;
    /**
     * When set, openComposer picks recipients first, and the picker's answer clears it again, Back
     * included.
     */
    public boolean              launchedFromMenu;
    public boolean              showModerate       = true;
    /**
     * Set in startApp from the device's snapshot encodings; checkFileAccess returns it.
     */
    public boolean              cameraSupported;
    /** Plays the notification sounds; created at the start, its construction sets the row sizes. */
    public MediaPlayerHelper    sound;
    /** Jid whose information was requested last (MainScreen matches the answer against it). */
    public Object               pendingJid;
    /** Media type of the transfer the items answer belongs to ("voicemessage" or another). */
    public Object               mediaType          = "";
    /** Id of the screen shown before the current one. */
    public int                  lastScreenId       = -1;
    /** Text size of chat sender bars (the IconLoader size, 1 to 3). */
    public int                  fontSize           = 2;

    /** Capabilities sent with the own presence, a space separated token list. */
    public static Object        userAgent          = "";
    /** Kind of the newest notification shown on the main screen, -1 for none. */
    public static int           notificationType   = -1;
    /** Pending notifications by kind (0 messages, 3 requests, 4 chats, 5 files, 6 voicemails). */
    public static int[]         pendingCounts      = new int[8];
    /**
     * Written by setConnected, which repaints so the connection state shows at once.
     */
    public static boolean       connected;
    public static boolean       connectionIconEnabled = true;
    public static boolean       showTitleImage     = true;
    public static boolean       showTitleLogo      = true;
    /** Id of the last connection form or status state shown by showScreen(int). */
    public static int           lastScreen         = -1;
    /**
     * Read once at class load; a missing or non-numeric setting leaves the fallback code.
     */
    public static int           leftSoftKeyCode    = readKey("key.softleft", -6);
    public static int           rightSoftKeyCode   = readKey("key.softright", -7);

    /**
     * Built lazily by getInstance, the only caller of the private constructor.
     */
    private static AppState     instance;
    /**
     * Set by setHandler and cleared by reset.
     */
    private static StateHandler handler;

    /**
     * Popup kinds, kept in popupKind; kindOf maps dialog ids to them and answer picks the listener
     * callback by them.
     */
    private static final int    DIALOG_INFO        = 0;
    private static final int    DIALOG_CONFIRM     = 1;
    private static final int    DIALOG_WAIT        = 2;

    /**
     * Null until startApp; methods that need the display return early while it is null.
     */
    private Display             lcd;
    /**
     * Built once by initialize and reused for every list screen.
     */
    private ScreenCanvas        canvas;
    /**
     * The screen the canvas paints and keys go to; show writes it under paintLock.
     */
    private ListScreen          current;
    /**
     * Id shown with the current screen; it is pushed onto historyIds when the screen is kept.
     */
    private int                 currentId          = -1;
    /**
     * history and historyIds are parallel: element i of one is a screen and element i of the other
     * its id, so every add and remove must touch both.
     */
    private Vector              history            = new Vector();
    private Vector              historyIds         = new Vector();
    /**
     * Non-null while a dialog lies over the current screen; keys and touches then go to it and not
     * to the screen.
     */
    private MenuWidget          popup;
    /**
     * popupId, popupKind and popupListener describe the shown popup and are read by popupAnswer.
     */
    private int                 popupId;
    private int                 popupKind;
    private Object              popupListener;
    /**
     * Set by setCommandListener; the next contact-list answer goes to it once, and it is cleared.
     */
    private Object              commandListener;
    /**
     * Built on first use by getTimer and shared by every scheduleRepaint.
     */
    private Timer               timer;
    private boolean             pressed;
    private StatusScreen        statusScreen;
    private MainScreen          mainScreen;
    private ChatSession         chatSession;
    /**
     * Recipients of the next message, file or chat: pickers and setSelection write it,
     * openComposer and sendSnapshot read it.
     */
    private RosterItem[]        selection;
    private RosterItem          contact;
    /** The profile the details screen (ContactOptionsScreen) shows. */
    private AppController       shownCard;
    /**
     * Mode of the last openProfile, giving the history id 20 + mode of the details screen its
     * answer opens.
     */
    private int                 profileMode;
    /**
     * Avatars by bare jid, filled by showContactInfo and setAvatar, read by getAvatar.
     */
    private Hashtable           avatars            = new Hashtable();
    /**
     * One Hashtable per chat index mapping a sender name to a colour slot; getColor builds it.
     */
    private Vector              colors;
    /**
     * Held while painting and while show swaps screens, so the canvas never paints a screen
     * halfway through a switch.
     */
    private final Object        paintLock          = new Object();

    // ================================================================ construction

    /** The display manager; see getInstance. */
    private AppState()
    {
    }

    /**
     * A settings record, or the colour selector of a chat history. The flags are the record's
     * statusEnabled, verified, restricted, hasStatusText and loaded.
     */
    public AppState(boolean statusEnabled, boolean verified, boolean restricted, boolean hasStatusText,
            boolean loaded)
    {
        // Every other field keeps its initialiser, e.g. connectionType 1 and invisibleAllowed
        // true.
        this.statusEnabled = statusEnabled;
        this.verified = verified;
        this.restricted = restricted;
        this.hasStatusText = hasStatusText;
        this.loaded = loaded;
    }

    /**
     * A chat line. With parseEmoticons the text is split into text and emoticon parts.
     */
    public AppState(String text, boolean parseEmoticons)
    {
        this.text = text;
        // Without parseEmoticons, or with null text, parts stays null and type 0, so isImagePart
        // is false at every index.
        if (parseEmoticons && text != null)
        {
            // parse builds a second line only to lend its parts and type; text stays the one
            // passed in here.
            AppState parsed = parse(text);
            parts = parsed.parts;
            type = parsed.type;
        }
    }

    public static synchronized AppState getInstance()
    {
        // synchronized keeps two threads from each building a manager on the first calls.
        if (instance == null)
        {
            instance = new AppState();
        }
        return instance;
    }

    private static int readKey(String name, int fallback)
    {
        try
        {
            // A missing setting makes parseInt throw NumberFormatException, a RuntimeException, so
            // it falls back just as text that is no number does.
            return Integer.parseInt(Nimbuzz.getSetting(name));
        }
        catch (RuntimeException e)
        {
            return fallback;
        }
    }

    /**
     * Called by the MIDlet: keeps the display, creates the canvas and shows the status screen.
     * Without a language pack the language list is fetched first (state 16).
     */
    public void startApp(Display display)
    {
        lcd = display;
        // The canvas must exist, with its size handed to ListScreen, before any list screen is
        // laid out.
        initialize();
        sound = new MediaPlayerHelper();
        // canCapture finds the audio capture type (voice messages); the camera is there when the
        // device advertises snapshot encodings.
        MediaPlayerHelper.canCapture();
        cameraSupported = MediaPlayerHelper.getSnapshotEncodings(Controller.getInstance()) != null;
        // Replaces the default size 2 with the device's text scale.
        fontSize = MediaPlayerHelper.getTextScale();
        if (!AppController.hasLanguagePack())
        {
            showStatus((short) 16);
        }
        else
        {
            startApplication();
        }
    }

    /** Creates the canvas the list screens are painted on (once). */
    public void initialize()
    {
        // Later calls do nothing, so getScreenWidth and showCanvas can call it freely.
        if (canvas == null)
        {
            canvas = new ScreenCanvas();
            ListScreen.setScreenSize(canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * Goes on once a language pack is present: logs in at once when the stored account asks for
     * it (status state 1), otherwise shows the login form.
     */
    public void startApplication()
    {
        AppController account = AppController.loadSettings();
        // Auto-login needs a stored account, its autoLogin flag and a non-empty saved password;
        // missing any one shows the login form, id 3, instead.
        if (account != null && account.autoLogin && account.savedPassword != null
                && account.savedPassword.length() > 0)
        {
            showStatus((short) 1);
            // The status screen is shown first so the login has a screen to report progress on.
            startLogin();
        }
        else
        {
            showScreen(3);
        }
    }

    /** Starts connecting and logging in with the stored account. */
    public void startLogin()
    {
        AppController.getConnection().reconnect();
    }

    // ================================================================ sizes and keys

    public int getScreenWidth()
    {
        // Calling initialize first gives a real width even before startApp has shown anything.
        initialize();
        return canvas.getWidth();
    }

    public int getScreenHeight()
    {
        initialize();
        return canvas.getHeight();
    }

    public int getDisplayWidth()
    {
        return getScreenWidth();
    }

    public int getDisplayHeight()
    {
        return getScreenHeight();
    }

    /** True for the device's arrow keys. */
    public boolean isNavigationKey(int keyCode)
    {
        // The codes are read from the settings on every call, with -1 to -4 as fallbacks for up,
        // down, left and right.
        return keyCode == readKey("key.up", -1) || keyCode == readKey("key.down", -2)
                || keyCode == readKey("key.left", -3) || keyCode == readKey("key.right", -4);
    }

    /** True for keys the device uses for navigation, so they never count as soft keys. */
    public boolean isMappedKey(int keyCode)
    {
        return isNavigationKey(keyCode) || keyCode == readKey("key.ok", -5);
    }

    public String getDeviceModel()
    {
        return Nimbuzz.getModel();
    }

    // ================================================================ painting

    /**
     * Asks a paint of the shown canvas on the event thread: MicroEmulator's event queue fails when
     * another thread asks a paint while it takes one off the queue.
     */
    public void repaint()
    {
        // Before startApp there is no display to queue on, so nothing happens.
        if (lcd == null)
        {
            return;
        }
        // The same painter is queued each time; it repaints whichever Canvas is current when it
        // runs.
        lcd.callSerially(painter);
    }

    /** Repaints the canvas, as repaint does, if it is the one shown (others paint nothing). */
    public void repaint(Canvas canvas)
    {
        // A canvas that is not shown is left alone rather than forcing a paint of the shown one.
        if (canvas.isShown())
        {
            repaint();
        }
    }

    private final Runnable painter = new Runnable()
    {
        public void run()
        {
            // A List, TextBox or Alert on display is no Canvas and is skipped.
            Displayable shown = lcd.getCurrent();
            if (shown instanceof Canvas)
            {
                ((Canvas) shown).repaint();
            }
        }
    };

    /** Repaints at once (drag feedback). */
    public void flush()
    {
        repaint();
        // serviceRepaints waits for the queued paint, and only for the shown canvas, so drag
        // feedback appears before the next event.
        if (canvas != null && canvas.isShown())
        {
            canvas.serviceRepaints();
        }
    }

    public void refresh()
    {
        repaint();
    }

    public void refreshScreen()
    {
        repaint();
    }

    public void repaintScreen()
    {
        repaint();
    }

    public void redraw()
    {
        repaint();
    }

    public void requestRepaint()
    {
        repaint();
    }

    public void refreshDisplay()
    {
        repaint();
    }

    public void updateDisplay()
    {
        repaint();
    }

    public void updateStatusBar()
    {
        repaint();
    }

    public void scheduleRepaint(long delay)
    {
        // Each call puts a new one-shot task on the shared timer; delay is in milliseconds.
        getTimer().schedule(new TimerTask()
        {
            public void run()
            {
                repaint();
            }
        }, delay);
    }

    /** Shows the notification icon of the first kind with pending items when none is shown. */
    public void resetTicker()
    {
        // An icon already shown keeps its place; one is only chosen when none is shown.
        if (notificationType == -1)
        {
            // kinds maps a pendingCounts index to a notification type, -1 marking indices that
            // never become the icon; e.g. a count only at index 3 gives type 4.
            int[] kinds = { 1, -1, -1, 4, 5, 6, 7, -1 };
            // Both bounds keep the loop inside the shorter of the two arrays.
            for (int i = 0; i < pendingCounts.length && i < kinds.length; i++)
            {
                if (pendingCounts[i] > 0 && kinds[i] != -1)
                {
                    notificationType = kinds[i];
                    break;
                }
            }
        }
    }

    /** The inbox's unread entries: every pending kind but the chats (4), which are no inbox entries. */
    public static int getUnreadTotal()
    {
        // E.g. 2 pending at index 0 and 3 at index 4 give a total of 2.
        int total = 0;
        for (int i = 0; i < pendingCounts.length; i++)
        {
            total += (i == 4) ? 0 : pendingCounts[i];
        }
        return total;
    }

    public void setConnected(boolean isConnected)
    {
        connected = isConnected;
        repaint();
    }

    /**
     * synchronized keeps two callers from each creating a Timer.
     */
    private synchronized Timer getTimer()
    {
        if (timer == null)
        {
            timer = new Timer();
        }
        return timer;
    }

    // ================================================================ the canvas

    /** Full screen canvas that paints the current list screen and passes keys and touches on. */
    private class ScreenCanvas extends Canvas
    {
        ScreenCanvas()
        {
            // Full screen gives the list screens the whole display, including the soft key rows.
            setFullScreenMode(true);
        }

        protected void paint(Graphics g)
        {
            // Holding the lock keeps paint from running while show swaps current and rebuilds the
            // new screen.
            synchronized (paintLock)
            {
                ListScreen screen = current;
                if (screen != null)
                {
                    screen.paint(g);
                }
                else
                {
                    // With no screen yet the canvas is cleared, so nothing earlier stays visible.
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            }
        }

        protected void sizeChanged(int w, int h)
        {
            // ListScreen receives the new size so later layouts use it.
            ListScreen.setScreenSize(w, h);
        }

        protected void keyPressed(int keyCode)
        {
            key(keyCode, false);
        }

        protected void keyRepeated(int keyCode)
        {
            key(keyCode, true);
        }

        private void key(int keyCode, boolean repeated)
        {
            int action = 0;
            try
            {
                // getGameAction throws IllegalArgumentException for a code that is no valid key,
                // and action then stays 0.
                action = getGameAction(keyCode);
            }
            catch (IllegalArgumentException e)
            {
                // a key without a game action
            }
            // An open popup takes every key: repeats are dropped so a held key answers it once,
            // and the screen sees none.
            if (popup != null)
            {
                if (!repeated)
                {
                    popupKey(keyCode, action);
                }
                return;
            }
            // current is read once, so the screen that receives the key is the one that was
            // checked for null.
            ListScreen screen = current;
            if (screen != null)
            {
                if (repeated)
                {
                    screen.onKeyRepeated(keyCode, action);
                }
                else
                {
                    screen.onKeyPressed(keyCode, action);
                }
                // Each key the screen handles is followed by a repaint, so screens need not ask
                // for one.
                AppState.this.repaint();
            }
        }

        protected void pointerPressed(int x, int y)
        {
            // pressed is tracked even with a popup open, since screens read it through isPressed.
            pressed = true;
            ListScreen screen = current;
            // A popup swallows presses and drags; only a release can answer it.
            if (screen != null && popup == null)
            {
                screen.handlePointerPressed(x, y);
            }
        }

        protected void pointerDragged(int x, int y)
        {
            ListScreen screen = current;
            if (screen != null && popup == null)
            {
                screen.handlePointerDragged(x, y);
            }
        }

        protected void pointerReleased(int x, int y)
        {
            pressed = false;
            ListScreen screen = current;
            if (screen == null)
            {
                return;
            }
            if (popup != null)
            {
                // The current screen's soft key areas stand for the popup's keys: left accepts,
                // right declines, a touch elsewhere does nothing.
                if (screen.isLeftSoftKeyHit(x, y))
                {
                    popupAnswer(true);
                }
                else if (screen.isRightSoftKeyHit(x, y))
                {
                    popupAnswer(false);
                }
                return;
            }
            screen.handlePointerReleased(x, y);
        }
    }

    /** The touch state the list screens read: whether the pointer is down. */
    public AppState getTouchState()
    {
        return this;
    }

    public boolean isPressed()
    {
        return pressed;
    }

    // ================================================================ screens and history

    public ListScreen getCurrentScreen()
    {
        return current;
    }

    public Object getActiveScreen()
    {
        return current;
    }

    /**
     * Shows a list screen on the canvas. With push the current screen is kept in the history, so
     * goBack returns to it.
     */
    private void show(ListScreen screen, int id, boolean push)
    {
        // rebuild true: the shown screen is always activated.
        show(screen, id, push, true);
    }

    /** As show; without rebuild a screen that was just built is shown as it is. */
    private void show(ListScreen screen, int id, boolean push, boolean rebuild)
    {
        // A popup belongs to the screen under it, so it is closed before another screen shows.
        closePopup();
        // The canvas does not paint a screen while it is being rebuilt.
        synchronized (paintLock)
        {
            ListScreen old = current;
            // Showing the current screen again neither pushes nor deactivates it, so it never
            // appears in its own history.
            if (old != null && old != screen)
            {
                if (push)
                {
                    history.addElement(old);
                    historyIds.addElement(new Integer(currentId));
                }
                old.setActive(false);
            }
            // lastScreenId takes the id being left even when nothing is pushed.
            lastScreenId = currentId;
            current = screen;
            currentId = id;
            if (screen instanceof MainScreen)
            {
                // The main screen is remembered so goBack and restoreView can return to it when
                // the history is empty.
                mainScreen = (MainScreen) screen;
            }
            // setActive(true) is what rebuilds the screen; without it the screen is shown as last
            // built.
            if (rebuild)
            {
                screen.setActive(true);
            }
        }
        // The display switch runs outside the lock, so painting of the new screen can start at
        // once.
        showCanvas();
    }

    private void showCanvas()
    {
        initialize();
        if (lcd != null)
        {
            // The canvas may already be current; setCurrent is only called when it is not.
            if (lcd.getCurrent() != canvas)
            {
                lcd.setCurrent(canvas);
            }
            if (statusScreen != null)
            {
                // Once a list screen shows, the status screen's splash is cleared.
                statusScreen.clearSplash();
            }
        }
        repaint();
    }

    /** Shows a screen again without rebuilding it (after a text box or list). */
    private void returnToCanvas()
    {
        // With a list screen the canvas comes back as it is; without one the status screen shows
        // again, and with neither nothing changes.
        if (current != null)
        {
            showCanvas();
        }
        else if (lcd != null && statusScreen != null)
        {
            lcd.setCurrent(statusScreen);
        }
    }

    /** Back to the previous screen of the history; with none, the main screen when logged in. */
    public void goBack()
    {
        closePopup();
        if (history.size() > 0)
        {
            // The last elements are the newest screen and its id; both vectors drop them together
            // so they stay in step.
            ListScreen previous = (ListScreen) history.lastElement();
            int id = ((Integer) historyIds.lastElement()).intValue();
            history.removeElementAt(history.size() - 1);
            historyIds.removeElementAt(historyIds.size() - 1);
            // push is false, so the screen being left is not added to the history.
            show(previous, id, false);
        }
        else if (mainScreen != null && current != mainScreen)
        {
            // With an empty history the main screen, id 0, is the fallback, once a main screen has
            // been shown.
            show(mainScreen, 0, false);
        }
        else
        {
            // Already on the main screen, or before login: the canvas or status screen is simply
            // shown again.
            returnToCanvas();
        }
    }

    public void showPrevious()
    {
        goBack();
    }

    public void closeCurrent()
    {
        goBack();
    }

    /** Leaves the current screen; with clear, the history is dropped and the main screen shown. */
    public void returnToPrevious(boolean clear)
    {
        if (clear)
        {
            clearHistory();
            showMainScreen();
        }
        else
        {
            goBack();
        }
    }

    /** Drops the screen history (the current screen stays). */
    public static void clearHistory()
    {
        // The current screen is untouched; only the way back goes.
        AppState manager = getInstance();
        manager.history.removeAllElements();
        manager.historyIds.removeAllElements();
    }

    /** The screen history; clearing it drops the way back. */
    public Vector getCommands()
    {
        return history;
    }

    public void resetCommands()
    {
        closePopup();
    }

    /**
     * Goes back to the screen with the given id when it is in the history, else opens it: 27 the
     * settings, other ids the notification list of that kind.
     */
    public void navigateTo(int id)
    {
        // The search runs from the newest entry, so the most recent screen with that id is the one
        // returned to.
        for (int i = historyIds.size() - 1; i >= 0; i--)
        {
            if (((Integer) historyIds.elementAt(i)).intValue() == id)
            {
                // Entries above index i are dropped so the target is last for goBack; e.g. ids [0,
                // 27, 5] and id 27 drop 5, and goBack shows the settings.
                while (history.size() > i + 1)
                {
                    history.removeElementAt(history.size() - 1);
                    historyIds.removeElementAt(historyIds.size() - 1);
                }
                goBack();
                return;
            }
        }
        // Not in the history: the screen is built anew and replaces the current one without being
        // pushed.
        if (id == 27)
        {
            show(new SettingsScreen(27), 27, false);
        }
        else
        {
            show(new ContactListScreen(id, null, false), id, false);
        }
    }

    /** Back to the notification list of the given kind after viewing an entry. */
    public void showScreen(int id, AppController entry)
    {
        navigateTo(id);
    }

    public void showScreen(ChatSession session)
    {
        chatSession = session;
        // The chats already shown are not rebuilt; they are brought back as they are.
        if (current == session)
        {
            returnToCanvas();
        }
        else
        {
            // The chats are pushed with history id 1.
            show(session, 1, true);
        }
    }

    /**
     * Ids 2 to 7 are the connection forms (3 login, 2 registration, 4 to 7 phone number), which
     * start a new history; higher ids are status screen states.
     */
    public void showScreen(int id)
    {
        lastScreen = id;
        // E.g. 3 shows the login form on a fresh history, while 16 shows the status screen in that
        // state.
        if (id < 8)
        {
            navigate(id);
        }
        else
        {
            showStatus((short) id);
        }
    }

    public void switchScreen(short id, boolean clear)
    {
        if (clear)
        {
            // With clear, the popup and the current screen's dialogs and menus are closed before
            // the switch.
            closeDialogs();
        }
        showScreen(id);
    }

    /** Shows the connection form of the given type as the only screen. */
    public void navigate(int formType)
    {
        // A connection form starts a new history, so there is nothing to go back to from it.
        clearHistory();
        show(new ConnectionScreen(formType), formType, false);
    }

    /** The login form was filled in: the status screen follows the login from state 3. */
    public void show(ConnectionScreen form, boolean login)
    {
        if (login)
        {
            // The status screen shows from state 3 before the login starts, so it is there to
            // follow the attempt.
            showStatus((short) 3);
            startLogin();
        }
        else
        {
            show(form, 3, false);
        }
    }

    /**
     * Shows the form of the given type with a message about the last attempt, in red on the form:
     * code 0 under the name field, 1 under the captcha field.
     */
    public void showBanner(int formType, String message, short code)
    {
        ConnectionScreen form = new ConnectionScreen(formType);
        // The form is built new each time, with the message and its code set before it shows.
        form.setErrorText(message);
        form.setErrorCode(code);
        // Like navigate, the banner form starts a new history.
        clearHistory();
        show(form, formType, false);
    }

    public void showMainScreen()
    {
        clearHistory();
        // The first time, getInstance has just built the screen.
        boolean built = mainScreen != null;
        // built false skips the activation that getInstance has just done in building the screen.
        show(MainScreen.getInstance(), 0, false, built);
    }

    public ChatSession getChatSession()
    {
        return chatSession;
    }

    public boolean hasActiveChats()
    {
        // True only once the chats exist and hold at least one chat.
        return chatSession != null && chatSession.getChats().size() > 0;
    }

    public void openChats()
    {
        showScreen(createChats());
    }

    /**
     * The chats, built on first use (also by a contact's first message, before they are shown);
     * the main screen lists them in its chat-rooms section.
     */
    public ChatSession createChats()
    {
        // Built once and kept; later calls return the same session.
        if (chatSession == null)
        {
            chatSession = new ChatSession();
        }
        ByteCounter.getRoomList();
        return chatSession;
    }

    /** The chat for an item: its tab is selected and the chats shown. */
    public void setSubject(Object item)
    {
        // Before the chats are built nothing happens; openChats and openContact build them first.
        if (chatSession != null)
        {
            chatSession.toggleFavorite(item);
        }
    }

    public void showOptions(int mode, ChatSession session)
    {
        chatSession = session;
        // The chats are not shown again here; only the item menu opens and a repaint is asked.
        session.showItemMenu();
        repaint();
    }

    /** The main screen, for selecting an item on it. */
    public AppState getMainScreen()
    {
        return this;
    }

    /** Selects the item on the main screen; true when it is shown there. */
    public boolean setSelectedItem(Object item)
    {
        MainScreen main = MainScreen.getInstance();
        main.setSelectedObject(item);
        return item != null;
    }

    public void quit()
    {
        Nimbuzz.exitApp();
    }

    public void openSettings(int state)
    {
        // Pushed with its state as history id, so Back returns to the screen that opened it.
        show(new SettingsScreen(state), state, true);
    }

    /** A page of the settings: the row with this key chosen on the settings list, Back returns there. */
    public void openSettingsPage(int key)
    {
        SettingsScreen settings = new SettingsScreen(27);
        show(settings, 27, true);
        // The row is chosen after show, when the settings screen is already active.
        settings.chooseRow(key);
    }

    /** 27 the settings; the other ids one choice of a settings row (OptionScreen). */
    public void openScreen(int state)
    {
        // 27 opens the settings list itself; any other state opens an OptionScreen at a preset
        // entry: 0 for states 3 and 7, 1 for state 4, -1 for the rest.
        if (state == 27)
        {
            openSettings(state);
            return;
        }
        // The notification and connection menus name the entry the screen opens at.
        show(new OptionScreen(state, state == 3 || state == 7 ? 0 : (state == 4 ? 1 : -1)), state, true);
    }

    /** Replaces the current settings page by the one of the given state. */
    public void showSettingsScreen(int state)
    {
        // Not pushed: the new page replaces the current one, so Back skips it.
        show(new SettingsScreen(state), state, false);
    }

    public void showListScreen(int state, int context)
    {
        show(new OptionScreen(state, context), state, true);
    }

    public void showInputScreen(String text, int state)
    {
        show(new SettingsScreen(state, text), state, true);
    }

    public void showTextScreen(int state, String text)
    {
        show(new SettingsScreen(state, text), state, true);
    }

    /** The new-account settings are done: on to the main screen. */
    public void completeSetup()
    {
        showMainScreen();
    }

    public void showTemplateScreen(int mode, ChatSession session)
    {
        // History id 40 + mode, e.g. 41 for mode 1.
        show(new TemplateList(mode, session), 40 + mode, true);
    }

    public void openInbox(int kind)
    {
        // Notification lists are pushed with their kind as id, which navigateTo later finds in the
        // history.
        show(new ContactListScreen(kind, null, false), kind, true);
    }

    public void openList(int kind, boolean direct)
    {
        show(new ContactListScreen(kind, null, direct), kind, true);
    }

    public void openMessage(int kind, AppController message, boolean direct)
    {
        show(new ContactListScreen(kind, message, direct), kind, true);
    }

    /**
     * Details of one entry (a message, a profile); a received file or voicemail, from the inbox
     * (11, 14) or the main screen (12, 15), is fetched and played. Mode 30 starts a group chat with
     * contacts still to pick; with no item, the user's own details (the vCard) are shown.
     */
    public void openItem(int mode, AppController item)
    {
        // Received files and voicemails get history ids 31, 32, 34 or 35, that is 20 + mode.
        if (mode == 11 || mode == 12 || mode == 14 || mode == 15)
        {
            show(new FileScreen(item), 20 + mode, true);
            return;
        }
        if (mode == 30)
        {
            // Picker 18 lists every contact for several to be checked; their chat starts from the
            // picker's answer.
            openPicker(18, -1);
            return;
        }
        if (item == null)
        {
            MainScreen.getInstance().showProfile(null, mode);
            return;
        }
        // setGroup later sends this card, so it is set before the details screen shows.
        shownCard = item;
        show(new ContactOptionsScreen(mode, item, false), 20 + mode, true);
    }

    /** The groups screen. */
    public void openPage(int mode)
    {
        // Groups screen ids are 30 + mode, the same as AppDisplay.showGroupScreen pushes, e.g. 32
        // for mode 2.
        show(new ContactListScreen2(mode), 30 + mode, true);
    }

    public void openExtras()
    {
        openPage(2);
    }

    /** The accounts of other communities, where more are added. */
    public void openAccounts(int mode, AppController[] accounts)
    {
        show(new AccountsScreen(accounts), 30 + mode, true);
    }

    /**
     * Asks the server for a profile; MainScreen hands the answer to showContactInfo. A null jid is
     * the own profile.
     */
    public void openProfile(String jid, int mode)
    {
        if (jid == null)
        {
            jid = AppController.getOwnJid();
        }
        // profileMode and pendingJid are kept for the answer, which arrives later through
        // MainScreen.
        profileMode = mode;
        pendingJid = jid;
        MainScreen main = MainScreen.getInstance();
        // The listener is set before the request goes out, so an early answer is not missed.
        AppController.getSession().setResponseListener(main);
        // Dialog id 1 is a wait popup, Cancel only, holding the screen until the answer replaces
        // it.
        showDialog(1, null, AppController.getString((short) 398, jid), main);
        AppController.getSession().requestInfo(jid);
    }

    /** Opens the profile of an answer to openProfile (or to the contact info request). */
    public void showContactInfo(IqPacket packet)
    {
        AppController profile = new AppController();
        profile.jid = packet.getFrom();
        // A packet without a vCard still gives a profile: childText turns each missing element
        // into an empty string.
        XmlElement card = packet.findChild("vCard");
        profile.nickname = childText(card, "NICKNAME");
        XmlElement name = card == null ? null : card.findChild("N");
        profile.firstName = childText(name, "GIVEN");
        profile.lastName = childText(name, "FAMILY");
        profile.titles = childText(card, "TITLE");
        // With no nickname the full jid stands in for it.
        if (profile.nickname.length() == 0)
        {
            profile.nickname = profile.jid;
        }
        XmlElement photo = card == null ? null : card.findChild("PHOTO");
        String data = childText(photo, "BINVAL");
        // The photo is only decoded when BINVAL has text and the sender is known, since the avatar
        // is stored under its jid.
        if (data.length() > 0 && profile.jid != null)
        {
            try
            {
                byte[] bytes = Base64.decode(data);
                profile.avatar = Image.createImage(bytes, 0, bytes.length);
                // The cache key is the part before '/', or the whole jid when it has none, so
                // getAvatar finds it by bare jid.
                String bare = profile.jid.indexOf('/') < 0 ? profile.jid
                        : profile.jid.substring(0, profile.jid.indexOf('/'));
                avatars.put(bare, profile.avatar);
            }
            catch (RuntimeException e)
            {
                // a photo that is no image: the profile shows without it
            }
        }
        // The own profile (mode 2) offers no roster entry.
        boolean own = profile.jid != null && profile.jid.equals(AppController.getOwnJid());
        shownCard = profile;
        // The history id comes from the request's mode, while the screen mode picks own (2) or
        // other (1).
        show(new ContactOptionsScreen(own ? 2 : 1, profile, false), 20 + profileMode, true);
    }

    private static String childText(XmlElement parent, String name)
    {
        // Any null along the way, parent, child or text, gives an empty string, so callers can
        // call length() without checks.
        XmlElement child = parent == null ? null : parent.findChild(name);
        String value = child == null ? null : child.getText();
        return value == null ? "" : value;
    }

    public void showContactScreen(int mode, RosterItem item)
    {
        openContactScreen(mode, item);
    }

    /**
     * Mode 2 is the groups screen, mode 4 (Open) the details of the item. Otherwise adds (item
     * null) or edits a contact: the jid, or the nickname of the item, is typed in a text box.
     */
    public void openContactScreen(int mode, RosterItem item)
    {
        if (mode == 2)
        {
            openPage(2);
            return;
        }
        if (mode == 4)
        {
            // A details record is built from the roster item with empty first and last names and
            // shown as mode 1 through openItem.
            AppController details = new AppController();
            details.jid = item.jid;
            details.nickname = item.getDisplayName();
            details.firstName = details.lastName = "";
            openItem(1, details);
            return;
        }
        contact = item;
        // A final copy, so the anonymous listener below can use the item.
        final RosterItem edited = item;
        if (item == null)
        {
            openTextBox(AppController.getString((short) 22), null, 100,
                    javax.microedition.lcdui.TextField.EMAILADDR, new StringListener()
                    {
                        public void onResult(String result)
                        {
                            // Cancel (null) or blank input adds nothing.
                            if (result != null && result.trim().length() > 0)
                            {
                                // The jid is trimmed and lower-cased; without '@' the session's
                                // domain is appended after one.
                                String jid = result.trim().toLowerCase();
                                if (jid.indexOf('@') < 0)
                                {
                                    jid = jid + "@" + AppController.getDomain();
                                }
                                // The contact enters the local roster first, then the subscription
                                // request goes out.
                                AppController.addRosterItem(new RosterItem(jid, null, null, null, 0, null));
                                AppController.getRosterManager().sendSubscribe(jid);
                            }
                        }
                    });
        }
        else
        {
            openTextBox(AppController.getString((short) 746), edited.nickname, 100,
                    javax.microedition.lcdui.TextField.ANY, new StringListener()
                    {
                        public void onResult(String result)
                        {
                            if (result != null && result.trim().length() > 0)
                            {
                                // Only the nickname changes; the item's current groups are sent
                                // alongside in the update.
                                edited.nickname = result.trim();
                                getRosterService().updateItems(new String[] { edited.nickname },
                                        new String[] { edited.getJid() }, new String[][] { edited.groups });
                            }
                        }
                    });
        }
    }

    /**
     * Move to group (MainScreen [91], [106]): the group is typed, prefilled with the first
     * contact's group; each contact is then filed in that group alone on the server, and the main
     * screen comes back (MainScreen.onDialogAccepted(3)).
     */
    public void moveContacts(final RosterItem[] items)
    {
        // No contacts, or a null first one, opens no text box, since the prefill reads items[0].
        if (items == null || items.length == 0 || items[0] == null)
        {
            return;
        }
        // The prefill is the first group of the first contact, or none.
        String current = items[0].groups != null && items[0].groups.length > 0 ? items[0].groups[0] : null;
        openTextBox(AppController.getString((short) 757), current, 25, javax.microedition.lcdui.TextField.ANY,
                new StringListener()
                {
                    public void onResult(String result)
                    {
                        if (result != null && result.trim().length() > 0)
                        {
                            // Parallel arrays, one entry per contact; every contact gets the same
                            // one-group list, replacing the groups it had.
                            String[] names = new String[items.length];
                            String[] jids = new String[items.length];
                            String[][] groups = new String[items.length][];
                            for (int i = 0; i < items.length; i++)
                            {
                                names[i] = items[i].nickname;
                                jids[i] = items[i].jid;
                                groups[i] = new String[] { result.trim() };
                            }
                            getRosterService().updateItems(names, jids, groups);
                        }
                        // MainScreen is told in every case, Cancel and blank input included, so
                        // its flow goes on either way.
                        MainScreen.getInstance().onDialogAccepted(3);
                    }
                });
    }

    /**
     * A contact that asked to be added is answered (OK accepts, Cancel denies); any other contact
     * is opened in the chats.
     */
    public void openContact(int mode, final RosterItem item, boolean ask)
    {
        Vector pending = AppController.getPendingContacts();
        // With ask false, or a contact without a pending request, no question is asked and the
        // chat opens.
        if (ask && pending != null && pending.contains(item))
        {
            openPopup(7, AppController.getString((short) 177, item.jid), new CommandListener()
            {
                public void onDialogAccepted(int id)
                {
                    answerRequest(item, true);
                }

                public void onDialogDeclined(int id)
                {
                    answerRequest(item, false);
                }

                public void onDialogClosed(int id)
                {
                    answerRequest(item, true);
                }

                public void onBackPressed(int id)
                {
                }
            }, DIALOG_CONFIRM);
            return;
        }
        openChats();
        setSubject(item);
    }

    private static void answerRequest(RosterItem item, boolean accept)
    {
        // The answer is sent, the contact leaves the pending list so it is not asked again, and
        // the lists repaint.
        ByteCounter.getInstance().answerSubscription(item.jid, accept);
        AppController.getPendingContacts().removeElement(item);
        getInstance().refresh();
    }

    /** The contact editor and the roster manager of the lists: they edit one contact. */
    public AppState getContactEditor()
    {
        return this;
    }

    public AppState getRosterManager()
    {
        return this;
    }

    public void setContact(RosterItem item)
    {
        contact = item;
    }

    public void selectContact(RosterItem item)
    {
        contact = item;
    }

    /**
     * Opens the contact set with setContact / selectContact as the contact menus chose it
     * (KineticScroller mode): 1 its chat, 2 its move to a group.
     */
    public void open()
    {
        // Mode 1 opens the contact's chat; any other mode moves it to a group, and a null contact
        // makes moveContacts return at once.
        if (KineticScroller.getMode() == 1)
        {
            openChats();
            setSubject(contact);
            return;
        }
        moveContacts(new RosterItem[] { contact });
    }

    public void show()
    {
        open();
    }

    /** The roster view of the main screen. */
    public AppState getRosterView()
    {
        return this;
    }

    public void clearSelection()
    {
        // Only once a main screen with a roster list exists; the repaint is asked in any case.
        if (mainScreen != null && mainScreen.rosterList != null)
        {
            mainScreen.rosterList.reloadRows();
        }
        repaint();
    }

    public void select(Object item)
    {
        if (mainScreen != null && mainScreen.rosterList != null && item instanceof RosterItem)
        {
            mainScreen.rosterList.refreshItem((RosterItem) item);
        }
        repaint();
    }

    public void refreshStatus()
    {
        if (mainScreen != null && mainScreen.rosterList != null)
        {
            mainScreen.rosterList.updateStatusIcon();
        }
        repaint();
    }

    /** The home (main) screen; marked changed, it is rebuilt the next time it is shown. */
    public AppState getHomeScreen()
    {
        return this;
    }

    public void setChanged(boolean changed)
    {
        // Only true has an effect, and only once a main screen exists.
        if (changed && mainScreen != null)
        {
            mainScreen.reinitialize();
            // The rows keep their labels across a rebuild: every entry is labelled anew.
            mainScreen.refreshItems();
        }
    }

    /** Rebuilds every screen after a language switch and shows the current one again. */
    public void refreshAll()
    {
        // Screens in the history are rebuilt too, so going back after a language switch shows them
        // in the new language.
        for (int i = 0; i < history.size(); i++)
        {
            ((ListScreen) history.elementAt(i)).reinitialize();
        }
        if (current != null)
        {
            current.reinitialize();
        }
        // returnToCanvas rather than show, so nothing is pushed and the screen is not rebuilt
        // again.
        returnToCanvas();
    }

    /** Every notification but the sent ones, as list rows (newest first). */
    public Vector getAllItems()
    {
        return AppController.toItems(AppController.queryContacts(8, false));
    }

    /** The group of this name, the item a start argument can name besides a contact. */
    public NamedItem findItem(String name)
    {
        Object item = findGroup(name);
        // Anything findGroup returns that is no NamedItem, null included, gives null.
        return item instanceof NamedItem ? (NamedItem) item : null;
    }

    public Object getItemInfo(String name)
    {
        return findGroup(name);
    }

    /** Shows the screen of a pending context, or the main screen behind it. */
    public void restoreView(Object context)
    {
        if (context instanceof ListScreen)
        {
            // A screen context is shown with id -1 and pushed, so Back returns to the screen
            // before it.
            show((ListScreen) context, -1, true);
        }
        else if (mainScreen != null && current != mainScreen)
        {
            show(mainScreen, 0, false);
        }
    }

    public Object getOverlay()
    {
        return popup;
    }

    // ================================================================ dialogs

    public MenuWidget getActivePopup()
    {
        return popup;
    }

    /** The dialog stacks of the current screen, as MenuWidget reads them. */
    public AppState getDisplay()
    {
        return this;
    }

    public MenuWidget getCurrent()
    {
        // The popup comes first; otherwise the top of the current screen's dialog stack, or null
        // without a screen or with an empty stack.
        if (popup != null)
        {
            return popup;
        }
        Stack stack = getStack();
        return stack == null || stack.isEmpty() ? null : (MenuWidget) stack.peek();
    }

    public Stack getStack()
    {
        return current == null ? null : current.getDialogStack();
    }

    public Stack getOverlayStack()
    {
        return current == null ? null : current.getOverlayStack();
    }

    public void clearStack()
    {
        if (current != null)
        {
            current.clearDialogs();
        }
    }

    /**
     * Shows a dialog over the current screen. Its answer goes to the listener: accepted
     * (onDialogAccepted), declined or cancelled (onDialogDeclined), a one-key dialog closed
     * (onDialogClosed), or left by its timer (onBackPressed).
     */
    private void openPopup(int id, String message, Object listener, int kind)
    {
        // Only one popup exists at a time: a new one replaces the old, whose listener is dropped
        // without an answer.
        closePopup();
        if (message == null)
        {
            // A null message shows as an empty dialog.
            message = "";
        }
        ListScreen screen = current;
        // A text box that just handed its result back is still current until the canvas it
        // returned to shows: the popup goes on that canvas, not in an alert that would return to
        // the text box.
        if (screen == null || lcd == null
                || (lcd.getCurrent() != canvas && !(lcd.getCurrent() instanceof TextBox)))
        {
            // Without a list screen or a display, or with another lcdui screen such as a List on
            // display, the dialog becomes an Alert.
            openAlert(id, message, listener, kind);
            return;
        }
        String left = null;
        String right = null;
        Image icon = null;
        // Soft key labels follow the kind: wait has only Cancel on the right and the wait icon,
        // confirm OK and Cancel, info only OK on the left.
        switch (kind)
        {
            case DIALOG_WAIT:
                right = AppController.getText((short) 14);
                icon = MediaPlayerHelper.getWaitIcon();
                break;
            case DIALOG_CONFIRM:
                left = AppController.getText((short) 74);
                right = AppController.getText((short) 14);
                break;
            default:
                left = AppController.getText((short) 74);
                break;
        }
        popupId = id;
        popupKind = kind;
        popupListener = listener;
        popup = MenuWidget.createBanner(2, message, null, screen, null, left, right, icon);
        // The popup only appears with the paint that follows.
        repaint();
    }

    /** A dialog while no list screen is shown (the status screen): an lcdui alert. */
    private void openAlert(final int id, String message, final Object listener, final int kind)
    {
        if (lcd == null)
        {
            return;
        }
        // The screen under the alert is restored before the listener runs, so a screen the
        // listener shows next is not overridden.
        final Displayable back = lcd.getCurrent();
        final Alert alert = new Alert(null, message, kind == DIALOG_WAIT ? MediaPlayerHelper.getWaitIcon() : null,
                AlertType.INFO);
        // FOREVER keeps the alert until a command is chosen, so every alert ends with an answer.
        alert.setTimeout(Alert.FOREVER);
        // Before a language pack is loaded the labels are plain English.
        final Command ok = new Command(AppController.hasLanguagePack() ? AppController.getText((short) 74) : "OK",
                Command.OK, 1);
        final Command cancel = new Command(AppController.hasLanguagePack() ? AppController.getText((short) 14)
                : "Cancel", Command.CANCEL, 2);
        // Wait alerts get no OK and info alerts no Cancel; confirm alerts get both.
        if (kind != DIALOG_WAIT)
        {
            alert.addCommand(ok);
        }
        if (kind != DIALOG_INFO)
        {
            alert.addCommand(cancel);
        }
        alert.setCommandListener(new javax.microedition.lcdui.CommandListener()
        {
            public void commandAction(Command c, Displayable d)
            {
                if (back != null)
                {
                    lcd.setCurrent(back);
                }
                // c == ok is the accept flag; info alerts report closed whichever command was
                // chosen.
                answer(listener, id, kind, c == ok);
            }
        });
        lcd.setCurrent(alert);
    }

    private void popupKey(int keyCode, int action)
    {
        // The left soft key, FIRE, or a key ListScreen counts as the left soft key accepts; the
        // right counterparts decline; any other key is ignored and the popup stays.
        if (keyCode == leftSoftKeyCode || (!isMappedKey(keyCode) && ListScreen.isSoftKeyPress(keyCode, action, true))
                || action == Canvas.FIRE)
        {
            popupAnswer(true);
        }
        else if (keyCode == rightSoftKeyCode
                || (!isMappedKey(keyCode) && ListScreen.isSoftKeyPress(keyCode, action, false)))
        {
            popupAnswer(false);
        }
    }

    private void popupAnswer(boolean accept)
    {
        // A wait popup can only be cancelled: accepting it, or answering with no popup, does
        // nothing.
        if (popup == null || (popupKind == DIALOG_WAIT && accept))
        {
            return;
        }
        // Listener, id and kind are copied before closePopup clears them, and the listener runs
        // after, so it can open a new popup.
        Object listener = popupListener;
        int id = popupId;
        int kind = popupKind;
        closePopup();
        answer(listener, id, kind, accept);
    }

    private static void answer(Object listener, int id, int kind, boolean accept)
    {
        // Popups without a CommandListener, such as the loading popup, close without a callback.
        if (!(listener instanceof CommandListener))
        {
            return;
        }
        CommandListener l = (CommandListener) listener;
        // Info popups always report closed, even when their right key or Cancel was used.
        if (kind == DIALOG_INFO)
        {
            l.onDialogClosed(id);
        }
        else if (accept)
        {
            l.onDialogAccepted(id);
        }
        else
        {
            l.onDialogDeclined(id);
        }
    }

    /**
     * Dialog kind by id: 1 and 79 are waits (Cancel only), 7 and the unregister questions 47 and 48
     * ask (OK / Cancel), others inform.
     */
    private static int kindOf(int id)
    {
        // E.g. id 1 gives a wait, 47 a question, and 3 an information dialog.
        if (id == 1 || id == 79)
        {
            return DIALOG_WAIT;
        }
        return id == 7 || id == 47 || id == 48 ? DIALOG_CONFIRM : DIALOG_INFO;
    }

    public void showDialog(int id, Object icon, Object title, String message, CommandListener listener)
    {
        openPopup(id, message, listener, kindOf(id));
    }

    public void showDialog(int id, Object icon, String message, ListScreen listener)
    {
        openPopup(id, message, listener, kindOf(id));
    }

    public void showNotification(int id, Object icon, String message, SettingsScreen listener)
    {
        openPopup(id, message, listener, kindOf(id));
    }

    public void showMessage(int id, Object icon, String message, Object listener)
    {
        openPopup(id, message, listener, kindOf(id));
    }

    public void showAlert(int id, Object icon, String message, CommandListener listener)
    {
        // Unlike showDialog, the kind is info whatever the id.
        openPopup(id, message, listener, DIALOG_INFO);
    }

    /** A message without an answer (with wait, one that only Cancel closes). */
    public void showAlert(String message, boolean error, boolean wait)
    {
        // Id 3 for errors and 2 otherwise; with no listener the answer is only the popup closing.
        openPopup(error ? 3 : 2, message, null, wait ? DIALOG_WAIT : DIALOG_INFO);
    }

    public void showMessage(String message, boolean error, boolean wait)
    {
        showAlert(message, error, wait);
    }

    /**
     * A question (OK / Cancel). The exit (16) and block (38) notices have one key, which ends
     * them.
     */
    public void showConfirmDialog(int id, Object icon, Object title, String message, MainScreen listener)
    {
        // E.g. id 16 shows with one key that ends it, while any other id asks OK / Cancel.
        openPopup(id, message, listener, id == 16 || id == 38 ? DIALOG_INFO : DIALOG_CONFIRM);
    }

    public void showConfirmDialog(int id, Object icon, String message, ChatSession listener)
    {
        openPopup(id, message, listener, DIALOG_CONFIRM);
    }

    /** Prompt 76: invisible status, asked before it is chosen. */
    public void showPrompt(int id, ListScreen listener)
    {
        // The message is the language text with the prompt's own id.
        openPopup(id, AppController.getString((short) id), listener, DIALOG_CONFIRM);
    }

    /** The profile of a jid, for the listener set with setCommandListener. */
    public void showPrompt(String jid, int mode)
    {
        // The pending listener is dropped before the profile opens, so a later picker answer does
        // not reach it.
        commandListener = null;
        MainScreen.getInstance().showProfile(jid, mode);
    }

    public void setCommandListener(ChatSession listener)
    {
        commandListener = listener;
    }

    public void showError(short state)
    {
        showStatus(state);
    }

    public void showErrorReport(String text, String details)
    {
        // Details follow on a new line under the text; null details show the text alone.
        openPopup(3, details == null ? text : text + "\n" + details, null, DIALOG_INFO);
    }

    public void showLoading()
    {
        // The loading popup only goes over a shown list screen with no other popup, so it never
        // replaces a question or becomes an Alert.
        if (current != null && lcd != null && lcd.getCurrent() == canvas && popup == null)
        {
            openPopup(1, AppController.getText((short) 343), null, DIALOG_WAIT);
        }
    }

    public void hideLoading()
    {
        // Only a wait popup without a listener, as showLoading opens, is closed; a wait that has a
        // listener, like openProfile's, stays.
        if (popup != null && popupListener == null && popupKind == DIALOG_WAIT)
        {
            closePopup();
        }
    }

    public void closePopup()
    {
        if (popup != null)
        {
            // popupId and popupKind keep their values; popup null alone marks that no dialog is
            // open.
            popup = null;
            popupListener = null;
            repaint();
        }
    }

    public void closeDialog()
    {
        closePopup();
    }

    public void dismissDialog()
    {
        closePopup();
    }

    /** Closes the dialog and the dialogs and menus of the current screen. */
    public static void closeDialogs()
    {
        AppState manager = getInstance();
        manager.closePopup();
        if (manager.current != null)
        {
            // The screen's own dialogs and menus close too, not only the popup.
            manager.current.clearDialogs();
            manager.current.clearMenus();
        }
    }

    public void closeOverlay()
    {
        closeDialogs();
        if (current != null)
        {
            // Besides the dialogs, the screen's menu and secondary mode are switched off.
            current.menuOpen = false;
            current.secondaryMode = false;
        }
    }

    public void closeMenu()
    {
        closeOverlay();
        repaint();
    }

    public void clearMenu()
    {
        closeOverlay();
        repaint();
    }

    /** The dialog of the current status state, cleared when the state times out. */
    public static void setHandler(StateHandler stateHandler)
    {
        handler = stateHandler;
    }

    /** A status state timed out: back to a plain state with no dialog and no busy connection. */
    public static void reset()
    {
        closeDialogs();
        handler = null;
        // The connection is marked not busy, so later requests are not held back.
        ByteCounter.setBusy(false);
    }

    public static void handleOutOfMemory()
    {
        // The collector runs first, to free memory for building the alert.
        System.gc();
        getInstance().showAlert(AppController.getText((short) 541), true, false);
    }

    public static void reportOutOfMemory()
    {
        handleOutOfMemory();
    }

    public static void showOutOfMemory()
    {
        handleOutOfMemory();
    }

    // ================================================================ status screen

    /** Shows the status screen in the given state. */
    public void showStatus(short state)
    {
        showStatusScreen(state, true);
    }

    /** Shows the status screen in the given state; animate runs the throbber while it waits. */
    public void showStatusScreen(short state, boolean animate)
    {
        // The popup belongs to the list screen the status screen replaces, so it is closed first.
        closePopup();
        statusScreen = StatusScreen.getInstance(this);
        statusScreen.setAnimating(animate);
        statusScreen.setState(state);
        if (lcd != null)
        {
            // The status screen replaces whatever lcdui screen is shown, the canvas included.
            lcd.setCurrent(statusScreen);
        }
        repaint();
    }

    // ================================================================ languages

    /**
     * The list of languages (MediaPlayerHelper.accounts). The chosen one is downloaded in status
     * state 19. Mode 1 is the first start (going back ends the program), mode 2 a switch from the
     * settings.
     */
    public void showLanguageSelection(final int mode)
    {
        // Each entry is a String array: entry[2] is listed when present and not null, else
        // entry[0].
        final Vector langs = MediaPlayerHelper.accounts;
        // With no languages known, status state 17 shows instead of an empty list.
        if (langs == null || langs.size() == 0)
        {
            showStatus((short) 17);
            return;
        }
        boolean texts = AppController.hasLanguagePack();
        // Labels come from the language pack when one is loaded, and are plain English otherwise.
        final List list = new List(texts ? AppController.getText((short) 738) : "Language", List.IMPLICIT);
        for (int i = 0; i < langs.size(); i++)
        {
            String[] entry = (String[]) langs.elementAt(i);
            list.append(entry.length > 2 && entry[2] != null ? entry[2] : entry[0], null);
        }
        // The current language is preselected when its index is in range.
        if (MediaPlayerHelper.currentIndex >= 0 && MediaPlayerHelper.currentIndex < langs.size())
        {
            list.setSelectedIndex(MediaPlayerHelper.currentIndex, true);
        }
        final Command select = new Command(texts ? AppController.getText((short) 72) : "Select", Command.OK, 1);
        // The back command uses text 38 in mode 1 and text 6 otherwise, both "Exit" without a
        // pack.
        final Command back = new Command(texts ? AppController.getText(mode == 1 ? (short) 38 : (short) 6)
                : "Exit", Command.BACK, 2);
        list.setSelectCommand(select);
        list.addCommand(back);
        list.setCommandListener(new javax.microedition.lcdui.CommandListener()
        {
            public void commandAction(Command c, Displayable d)
            {
                if (c == back)
                {
                    if (mode == 1)
                    {
                        Nimbuzz.exitApp();
                    }
                    else
                    {
                        returnToCanvas();
                    }
                    return;
                }
                int index = list.getSelectedIndex();
                if (index >= 0)
                {
                    // The retry count starts from zero for the download in state 19.
                    MediaPlayerHelper.setAccountIndex(index);
                    StatusScreen.retryCount = 0;
                    showStatus((short) 19);
                }
            }
        });
        if (lcd != null)
        {
            lcd.setCurrent(list);
        }
    }

    public void showSelectionScreen(int mode)
    {
        showLanguageSelection(mode);
    }

    // ================================================================ text input

    private void openTextBox(String title, String value, int maxLength, int constraints,
            final StringListener listener)
    {
        if (lcd == null)
        {
            return;
        }
        // Zero or less becomes 250, since a TextBox needs a positive maximum size.
        if (maxLength <= 0)
        {
            maxLength = 250;
        }
        // A longer prefill is cut to maxLength, since a TextBox refuses text over its maximum.
        if (value != null && value.length() > maxLength)
        {
            value = value.substring(0, maxLength);
        }
        TextBox box;
        try
        {
            box = new TextBox(title, value, maxLength, constraints);
        }
        catch (IllegalArgumentException e)
        {
            // Constraints the device refuses, or a prefill they reject, fall back to an ANY box
            // without prefill.
            box = new TextBox(title, null, maxLength, javax.microedition.lcdui.TextField.ANY);
        }
        final TextBox input = box;
        final Command ok = new Command(AppController.getText((short) 74), Command.OK, 1);
        final Command cancel = new Command(AppController.getText((short) 14), Command.CANCEL, 2);
        input.addCommand(ok);
        input.addCommand(cancel);
        input.setCommandListener(new javax.microedition.lcdui.CommandListener()
        {
            public void commandAction(Command c, Displayable d)
            {
                // Cancel hands null, so every listener must treat null as cancelled.
                String result = c == ok ? input.getString() : null;
                // The canvas returns before onResult, so whatever the listener shows next replaces
                // it and stays.
                returnToCanvas();
                if (listener != null)
                {
                    listener.onResult(result);
                }
            }
        });
        lcd.setCurrent(input);
    }

    /**
     * A text box; OK hands its text to the listener's onResult, Cancel hands null. The flags and
     * options are those of the callers' own input form and have no lcdui counterpart.
     */
    public void showInput(Object icon, TemplateList listener, String title, String value, int maxLength,
            int constraints, boolean flag, Object option1, Object option2, boolean flag2)
    {
        openTextBox(title, value, maxLength, constraints, listener);
    }

    public void showTextInput(Object icon, ChatSession listener, String title, Object value, int maxLength,
            int constraints, boolean flag, Object option1, Object option2, Object options)
    {
        openTextBox(title, value == null ? null : value.toString(), maxLength, constraints, listener);
    }

    /** The text input of the groups screen (AppDisplay.showTextInput). */
    void showTextInput(String title, String value, int maxLength, int constraints, StringListener listener)
    {
        openTextBox(title, value, maxLength, constraints, listener);
    }

    // ================================================================ contacts and transfers

    public void setSelection(RosterItem[] items)
    {
        selection = items;
    }

    public void setRecipients(RosterItem[] items)
    {
        selection = items;
    }

    /** Whether there are files to send: this phone's are its camera's pictures. */
    public boolean checkFileAccess(boolean several)
    {
        return cameraSupported;
    }

    public boolean isFileTransferSupported()
    {
        return checkFileAccess(false);
    }

    /** Opens the camera; the picture it takes (sendSnapshot) is offered to the items as a file. */
    public void sendFileTo(final RosterItem[] items)
    {
        selection = items;
        // selection is set first: the snapshot arrives later through sendSnapshot, which reads it,
        // and a camera that fails to open shows error text 300.
        if (!new MediaScreen(this, Settings.getPreferences().snapshotEncoding).open())
        {
            showAlert(AppController.getString((short) 300), true, false);
        }
    }

    /** The camera's snapshot, in the given encoding, goes to the recipients set before. */
    public void sendSnapshot(byte[] image, String encoding)
    {
        // File name and MIME type come from the encoding's format, e.g. format jpeg gives
        // picture.jpeg and image/jpeg.
        String format = MediaPlayerHelper.getImageFormat(encoding);
        AppController.getRosterManager().sendFile(selection, "picture." + format, "image/" + format, image);
    }

    /** Picks the recipients of a message (mode 17), a file (19) or a group chat (18). */
    public void openPicker(final int mode, int preset)
    {
        // Only RosterItem entries of the contact list are offered, and several can be checked.
        Vector contacts = AppController.getContacts(false);
        Vector found = new Vector();
        for (int i = 0; contacts != null && i < contacts.size(); i++)
        {
            if (contacts.elementAt(i) instanceof RosterItem)
            {
                found.addElement(contacts.elementAt(i));
            }
        }
        RosterItem[] all = new RosterItem[found.size()];
        found.copyInto(all);
        pickContacts(mode, all, true);
    }

    /**
     * A new message to the selection set before, written in a text box; one begun from the menu
     * has no recipients yet: they are picked first (picker 17).
     */
    public void openComposer()
    {
        if (launchedFromMenu)
        {
            // The old selection is dropped, so the message goes only to the contacts picked next.
            selection = null;
            openPicker(17, -1);
            return;
        }
        // The recipients are captured now, so a selection changed while the text box is open does
        // not change them.
        final RosterItem[] to = selection;
        openTextBox(AppController.getString((short) 753), null, 500, javax.microedition.lcdui.TextField.ANY,
                new StringListener()
                {
                    public void onResult(String result)
                    {
                        // Cancel, empty text or no recipients sends nothing; otherwise one message
                        // goes to each recipient.
                        if (result != null && result.length() > 0 && to != null)
                        {
                            for (int i = 0; i < to.length; i++)
                            {
                                AppController.getRosterManager().sendRosterAction(to[i], result, 11, false);
                            }
                        }
                    }
                });
    }

    /**
     * Starts a transfer: with contacts, their chats are opened (a group chat, 30 from the contact
     * menu, 18 from the picker or 32 from a chat, with all of them; 11 invites them to the multi-chat shown); with
     * media items only (20 files, 21 voice messages), the items are listed.
     */
    public void startTransfer(int type, Vector media, boolean direct, RosterItem[] items, Object data, long size)
    {
        // Group chat types with contacts start a single chat with all of them, e.g. type 18 with
        // three contacts opens one group chat.
        if (items != null && items.length > 0 && (type == 18 || type == 30 || type == 32))
        {
            selection = items;
            openChats();
            setSubject(ByteCounter.startGroupChat(items));
        }
        else if (items != null && items.length > 0 && type == 11 && chatSession != null
                && chatSession.getSelectedChat() instanceof ContactGroup)
        {
            // contacts picked to join the multi-chat shown (ChatSession's invite)
            ByteCounter.inviteToGroup((ContactGroup) chatSession.getSelectedChat(), items);
            showScreen(chatSession);
        }
        else if (items != null && items.length > 0)
        {
            // Any other type with contacts opens one chat per contact.
            selection = items;
            openChats();
            for (int i = 0; i < items.length; i++)
            {
                setSubject(items[i]);
            }
        }
        else if (media != null && media.size() > 0)
        {
            // Media alone are listed one per line in an information alert.
            StringBuffer list = new StringBuffer();
            for (int i = 0; i < media.size(); i++)
            {
                list.append(i == 0 ? "" : "\n").append(media.elementAt(i));
            }
            showAlert(list.toString(), false, false);
        }
    }

    public void sendMessages(AppController[] messages, boolean direct)
    {
        if (messages == null)
        {
            return;
        }
        for (int i = 0; i < messages.length; i++)
        {
            // Null entries, or entries without a jid, are skipped.
            if (messages[i] != null && messages[i].jid != null)
            {
                AppController.getRosterManager().sendTextToContact(messages[i].jid, messages[i].text);
            }
        }
    }

    /** Members of a group chat (10) or contacts to invite to it (11). */
    public void showRoster(int mode, Object title, RosterItem[] items)
    {
        // Mode 10 only shows the members one at a time; the other modes let several be checked.
        pickContacts(mode, items == null ? new RosterItem[0] : items, mode != 10);
    }

    public void showItems(RosterItem[] items)
    {
        pickContacts(9, items, false);
    }

    public void showRosterDialog(int mode, Object title, boolean direct, RosterItem[] items, Object data, long size)
    {
        pickContacts(mode, items, false);
    }

    private void pickContacts(final int mode, final RosterItem[] items, boolean several)
    {
        pickContacts(mode, items, several, null);
    }

    /**
     * An lcdui list of contacts. With several, the checked ones become the selection: they join
     * the group target when there is one, else a chat is opened with them.
     */
    void pickContacts(final int mode, final RosterItem[] items, boolean several, final Group target)
    {
        if (lcd == null)
        {
            return;
        }
        // MULTIPLE lets several rows be checked; IMPLICIT takes the focused row.
        final List list = new List(AppController.getText((short) 12), several ? List.MULTIPLE : List.IMPLICIT);
        for (int i = 0; i < items.length; i++)
        {
            list.append(items[i].getDisplayName(), null);
        }
        final Command ok = new Command(AppController.getText((short) 74), Command.OK, 1);
        final Command back = new Command(AppController.getText((short) 6), Command.BACK, 2);
        list.addCommand(ok);
        list.addCommand(back);
        list.setCommandListener(new javax.microedition.lcdui.CommandListener()
        {
            public void commandAction(Command c, Displayable d)
            {
                // the recipients of a message begun from the menu, which is written next
                boolean composing = launchedFromMenu && mode == 17;
                // Reset on every answer, Back included, so the flag only applies to the next
                // picker.
                launchedFromMenu = false;
                returnToCanvas();
                // A screen that set itself as command listener hears the answer.
                Object listener = commandListener;
                // Cleared before the call, so a listener that sets itself again is kept for the
                // next answer.
                commandListener = null;
                if (listener instanceof CommandListener)
                {
                    if (c == back)
                    {
                        ((CommandListener) listener).onDialogDeclined(mode);
                    }
                    else
                    {
                        ((CommandListener) listener).onDialogAccepted(mode);
                    }
                }
                // Back ends here: the selection is unchanged and nothing starts.
                if (c == back)
                {
                    return;
                }
                // In a MULTIPLE list getSelectedIndex is -1, so only the checked rows count there.
                Vector chosen = new Vector();
                for (int i = 0; i < items.length; i++)
                {
                    // a single pick is the focused row, which OK takes as FIRE does
                    if (list.isSelected(i) || list.getSelectedIndex() == i)
                    {
                        chosen.addElement(items[i]);
                    }
                }
                RosterItem[] picked = new RosterItem[chosen.size()];
                chosen.copyInto(picked);
                // The pick becomes the selection even when it is empty.
                selection = picked;
                // A group target comes first: the picked contacts join it and nothing else starts.
                if (target != null)
                {
                    addToGroup(target, picked);
                    refresh();
                }
                else if (picked.length > 0 && mode == 19)
                {
                    // Mode 19 opens the camera; a composer begun from the menu writes to the
                    // picked next; mode 10 only shows and starts nothing.
                    sendFileTo(picked);
                }
                else if (picked.length > 0 && composing)
                {
                    openComposer();
                }
                else if (picked.length > 0 && mode != 10)
                {
                    startTransfer(mode, null, false, picked, null, 0L);
                }
            }
        });
        lcd.setCurrent(list);
    }

    /** Shows a screen created by the groups screen helpers (AppDisplay), keeping the way back. */
    void push(ListScreen screen, int id)
    {
        // Pushed, so Back from the new screen returns to the one before it.
        show(screen, id, true);
    }

    /** Adds the contacts to a group and sends the changed roster items. */
    private static void addToGroup(Group group, RosterItem[] picked)
    {
        String[] names = new String[picked.length];
        String[] jids = new String[picked.length];
        String[][] groups = new String[picked.length][];
        for (int i = 0; i < picked.length; i++)
        {
            RosterItem item = picked[i];
            // The group is appended to each contact's groups; a contact with none gets it as the
            // only one.
            group.addMember(item);
            String[] old = item.groups == null ? new String[0] : item.groups;
            String[] now = new String[old.length + 1];
            System.arraycopy(old, 0, now, 0, old.length);
            now[old.length] = group.name;
            item.groups = now;
            names[i] = item.nickname;
            jids[i] = item.getJid();
            groups[i] = now;
        }
        // One roster update carries every contact; an empty pick sends none.
        if (picked.length > 0)
        {
            getRosterService().updateItems(names, jids, groups);
        }
    }

    /**
     * Send contacts (ContactOptionsScreen [2]): the contact receives the card shown, its name and
     * address, and its title line when it has one, as a message.
     */
    public void setGroup(String jid, String title)
    {
        // The card is the one the details screen last showed, set by openItem or showContactInfo.
        AppController card = getInstance().shownCard;
        // The message is the nickname, then the bare jid on its own line.
        StringBuffer text = new StringBuffer(card.nickname).append('\n').append(ByteCounter.bareJid(card.jid));
        if (title != null && title.length() > 0)
        {
            text.append('\n').append(title);
        }
        AppController.getRosterManager().sendTextToContact(jid, text.toString());
    }

    // ================================================================ facade statics

    public static String getString(short id)
    {
        // These text helpers forward to AppController unchanged.
        return AppController.getString(id);
    }

    public static String formatString(short id, String arg)
    {
        return AppController.formatString(id, arg);
    }

    public static String getText(short id)
    {
        return AppController.getText(id);
    }

    public static String getText(short id, String arg)
    {
        return AppController.getText(id, arg);
    }

    /** Registrations of communities are dropped (a new account starts without any). */
    public static void resetRegistrations()
    {
        Vector communities = AppController.getRegisteredCommunities();
        if (communities != null)
        {
            // The vector is emptied in place, so every holder of it sees no registrations.
            communities.removeAllElements();
        }
    }

    /** Avatars by contact id: the roster's own images. */
    public static AppState getAvatarCache()
    {
        return getInstance();
    }

    /** The avatar of a bare jid, kept from the last profile received for it. */
    public Image getAvatar(Object id)
    {
        // A null id gives null, since Hashtable.get would throw on it.
        return id == null ? null : (Image) avatars.get(id);
    }

    /** Keeps the picture of a bare jid that the roster asked for, and shows it. */
    public void setAvatar(String jid, Image avatar)
    {
        avatars.put(jid, avatar);
        // Stored under the jid as given, then repainted so the avatar shows.
        repaint();
    }

    public ByteCounter getRoster()
    {
        return ByteCounter.getRoster();
    }

    // ---- delegated to ByteCounter (roster domain)

    public static Vector getGroups()
    {
        // The roster calls from here on forward to ByteCounter unchanged.
        return ByteCounter.getGroups();
    }

    public static Group getDefaultGroup()
    {
        return ByteCounter.getDefaultListGroup();
    }

    public static void selectGroup(Group group)
    {
        ByteCounter.selectGroup(group);
    }

    public static Object findGroup(String name)
    {
        return ByteCounter.findGroup(name);
    }

    public static Vector getRosterItems(boolean onlineOnly)
    {
        return ByteCounter.getRosterItems(onlineOnly);
    }

    public static ByteCounter getRosterService()
    {
        return ByteCounter.getRosterService();
    }

    public static Object[] getAccounts()
    {
        return ByteCounter.getAccounts();
    }

    public static Object getActiveAccount()
    {
        return ByteCounter.getActiveAccount();
    }

    public static ByteCounter getAccountInfo()
    {
        return ByteCounter.getAccountInfo();
    }

    public static void addListener(ContactListScreen2 screen)
    {
        ByteCounter.addListener(screen);
    }

    /**
     * The display's part of the session; false (the history cleared) forgets the recipients picked
     * for its chats. The connection stays.
     */
    public static void setLoggedIn(boolean loggedIn)
    {
        if (!loggedIn)
        {
            // Logging out drops the selection; logging in changes nothing here.
            getInstance().selection = null;
        }
    }

    public static void setBusy(boolean busy)
    {
        ByteCounter.setBusy(busy);
    }

    public static int getQueuedCount()
    {
        return ByteCounter.getQueuedCount();
    }

    public static Object getPendingContext()
    {
        return ByteCounter.getPendingContext();
    }

    // ---- delegated to IqPacket (packet reading)

    public static XmlElement getStreamHeader()
    {
        // The packet helpers from here on forward to IqPacket unchanged.
        return IqPacket.getStreamHeader();
    }

    public static boolean isUtf8()
    {
        return IqPacket.isUtf8();
    }

    public static String getErrorText(IqPacket iq)
    {
        return IqPacket.getErrorText(iq);
    }

    public static int getErrorCode(XmlElement element)
    {
        return IqPacket.getErrorCode(element);
    }

    public static boolean isAccountGetResponse(IqPacket iq)
    {
        return IqPacket.isAccountGetResponse(iq);
    }

    public static boolean isAccountSetResponse(IqPacket iq)
    {
        return IqPacket.isAccountSetResponse(iq);
    }

    public static boolean isStatusResponse(IqPacket iq)
    {
        return IqPacket.isStatusResponse(iq);
    }

    public static String getStatusValue(IqPacket iq)
    {
        return IqPacket.getStatusValue(iq);
    }

    public static String getStatusText(IqPacket iq)
    {
        return IqPacket.getStatusText(iq);
    }

    public static String getDefaultStatus(IqPacket iq)
    {
        return IqPacket.getDefaultStatus(iq);
    }

    public static XmlElement getAccountElement(IqPacket iq)
    {
        return IqPacket.getAccountElement(iq);
    }

    public static boolean isQueryResponse(IqPacket iq)
    {
        return IqPacket.isQueryResponse(iq);
    }

    public static void parseCountries(IqPacket iq, Vector names, Vector codes)
    {
        IqPacket.parseCountries(iq, names, codes);
    }

    public static boolean isRegistrationResponse(IqPacket iq)
    {
        return IqPacket.isRegistrationResponse(iq);
    }

    public static boolean isRegistered(IqPacket iq)
    {
        return IqPacket.isRegistered(iq);
    }

    public static String getFieldValue(IqPacket iq, String name)
    {
        return IqPacket.getFieldValue(iq, name);
    }

    public static boolean isNicknameQuery(IqPacket iq)
    {
        return IqPacket.isNicknameQuery(iq);
    }

    public static boolean isNicknameUpdated(IqPacket iq)
    {
        return IqPacket.isNicknameUpdated(iq);
    }

    public static String getNickname(IqPacket iq)
    {
        return IqPacket.getNickname(iq);
    }

    public static boolean isUpdateCheckResponse(IqPacket iq)
    {
        return IqPacket.isUpdateCheckResponse(iq);
    }

    public static String getUpdateInfo(IqPacket iq)
    {
        return IqPacket.getUpdateInfo(iq);
    }

    public static String getUpdateDetails(IqPacket iq)
    {
        return IqPacket.getUpdateDetails(iq);
    }

    public static boolean hasInfo(IqPacket iq)
    {
        return IqPacket.hasInfo(iq);
    }

    public static String getInfoText(IqPacket iq)
    {
        return IqPacket.getInfoText(iq);
    }

    public static boolean hasItems(IqPacket iq)
    {
        return IqPacket.hasItems(iq);
    }

    public static Vector getItems(IqPacket iq)
    {
        return IqPacket.getItems(iq);
    }

    public static boolean isMemberList(IqPacket iq)
    {
        return IqPacket.isMemberList(iq);
    }

    public static boolean isOwnerList(IqPacket iq)
    {
        return IqPacket.isOwnerList(iq);
    }

    public static boolean isAdminList(IqPacket iq)
    {
        return IqPacket.isAdminList(iq);
    }

    public static boolean isModeratorList(IqPacket iq)
    {
        return IqPacket.isModeratorList(iq);
    }

    public static boolean isBanList(IqPacket iq)
    {
        return IqPacket.isBanList(iq);
    }

    public static String[] parseMemberList(IqPacket iq)
    {
        return IqPacket.parseMemberList(iq);
    }

    public static String[] parseOwnerList(IqPacket iq)
    {
        return IqPacket.parseOwnerList(iq);
    }

    public static String[] parseAdminList(IqPacket iq)
    {
        return IqPacket.parseAdminList(iq);
    }

    public static String[] parseModeratorList(IqPacket iq)
    {
        return IqPacket.parseModeratorList(iq);
    }

    public static String[] parseBanList(IqPacket iq)
    {
        return IqPacket.parseBanList(iq);
    }

    // ================================================================ chat lines

    /** Emoticon codes and the names of their icons. */
    private static final String[] EMOTICON_CODES = { ":-)", ":)", ":-(", ":(", ";-)", ";)", ":-D", ":D", ":-P",
            ":P", ":-O", ":O", ":-*", ":*" };
    /**
     * EMOTICON_ICONS[i] names the icon of EMOTICON_CODES[i], so both arrays must keep the same
     * length and order.
     */
    private static final String[] EMOTICON_ICONS = { "emoticon-smile", "emoticon-smile", "emoticon-sad",
            "emoticon-sad", "emoticon-wink", "emoticon-wink", "emoticon-laugh", "emoticon-laugh",
            "emoticon-tongue", "emoticon-tongue", "emoticon-surprise", "emoticon-surprise", "emoticon-kiss",
            "emoticon-kiss" };
    /**
     * Icons by name, built on first use; an icon that failed to load is kept as a marker so it is
     * not loaded again.
     */
    private static Hashtable      emoticons;

    private static Image getEmoticon(int index)
    {
        if (emoticons == null)
        {
            emoticons = new Hashtable();
        }
        String name = EMOTICON_ICONS[index];
        Object image = emoticons.get(name);
        if (image == null)
        {
            Image loaded = MediaPlayerHelper.loadIcon(name);
            // A String marks a missing icon, since a Hashtable cannot hold null; it then reads as
            // null.
            image = loaded == null ? (Object) "" : loaded;
            emoticons.put(name, image);
        }
        return image instanceof Image ? (Image) image : null;
    }

    /** The emoticon codes, in the order of the chat's emoticon picker (AppController.loadGroupNames). */
    public static Vector getEmoticonCodes()
    {
        Vector codes = new Vector();
        for (int i = 0; i < EMOTICON_CODES.length; i++)
        {
            // A new vector on each call, so callers can change it freely.
            codes.addElement(EMOTICON_CODES[i]);
        }
        return codes;
    }

    /** A picker entry: the emoticon's code and the name of its icon; null past the last one. */
    public static String[] getEmoticonEntry(int index)
    {
        if (index < 0 || index >= EMOTICON_CODES.length)
        {
            return null;
        }
        return new String[] { EMOTICON_CODES[index], EMOTICON_ICONS[index] };
    }

    /** Height of the emoticon icons, 0 when there are none. */
    public static int getIconHeight()
    {
        // The first icon stands for every emoticon; if it is missing both sizes are 0.
        Image icon = getEmoticon(0);
        return icon == null ? 0 : icon.getHeight();
    }

    public static int getIconWidth()
    {
        Image icon = getEmoticon(0);
        return icon == null ? 0 : icon.getWidth();
    }

    /**
     * Splits a message into text and emoticon parts. A message with at least one emoticon whose
     * icon exists gets type 2; text always keeps the whole message.
     */
    public static AppState parse(String message)
    {
        // text keeps the whole message even when parts are found.
        AppState line = new AppState(message, false);
        Vector found = new Vector();
        StringBuffer plain = new StringBuffer();
        int i = 0;
        // The scan moves one character at a time; at each position the first code, in array order,
        // that matches and has an icon wins.
        while (message != null && i < message.length())
        {
            int match = -1;
            for (int e = 0; e < EMOTICON_CODES.length; e++)
            {
                // A code whose icon is missing stays plain text.
                if (message.startsWith(EMOTICON_CODES[e], i) && getEmoticon(e) != null)
                {
                    match = e;
                    break;
                }
            }
            if (match == -1)
            {
                plain.append(message.charAt(i));
                i++;
            }
            else
            {
                // Pending text closes into its own part before the emoticon's, keeping the order:
                // "hi :) x" gives "hi ", the :) part and " x".
                if (plain.length() > 0)
                {
                    found.addElement(plain.toString());
                    plain.setLength(0);
                }
                found.addElement(new Object[] { EMOTICON_CODES[match], getEmoticon(match) });
                i += EMOTICON_CODES[match].length();
            }
        }
        if (plain.length() > 0)
        {
            found.addElement(plain.toString());
        }
        // Parts are only kept when an emoticon was found; plain text leaves parts null and type 0.
        for (int p = 0; p < found.size(); p++)
        {
            if (found.elementAt(p) instanceof Object[])
            {
                line.parts = found;
                line.type = 2;
                break;
            }
        }
        return line;
    }

    public boolean isImagePart(int index)
    {
        return parts != null && parts.elementAt(index) instanceof Object[];
    }

    public String getPartText(int index)
    {
        Object part = parts.elementAt(index);
        // Text parts return their string and emoticon parts their code; the index must lie within
        // parts.
        return part instanceof Object[] ? (String) ((Object[]) part)[0] : (String) part;
    }

    public Image getPartImage(int index)
    {
        Object part = parts.elementAt(index);
        return part instanceof Object[] ? (Image) ((Object[]) part)[1] : null;
    }

    /** Wraps the parts of a parsed line into lines no wider than width. */
    public AppState[] wrap(Font font, int width)
    {
        // Lines gather as vectors of parts and become type 2 chat lines at the end.
        Vector lines = new Vector();
        Vector line = new Vector();
        int x = 0;
        int count = parts == null ? 0 : parts.size();
        for (int p = 0; p < count; p++)
        {
            Object part = parts.elementAt(p);
            if (part instanceof Object[])
            {
                Image image = (Image) ((Object[]) part)[1];
                // An emoticon part without an image takes the width of the first icon.
                int w = image == null ? getIconWidth() : image.getWidth();
                // An emoticon that does not fit starts a new line, but on an empty line it stays
                // even when wider than width.
                if (x + w > width && line.size() > 0)
                {
                    lines.addElement(line);
                    line = new Vector();
                    x = 0;
                }
                line.addElement(part);
                x += w;
                continue;
            }
            String rest = (String) part;
            while (rest.length() > 0)
            {
                int fit = 0;
                int lastSpace = -1;
                // fit counts how many characters fit after x, measuring prefixes one character
                // longer each time; lastSpace is the last space among them.
                while (fit < rest.length() && x + font.substringWidth(rest, 0, fit + 1) <= width)
                {
                    if (rest.charAt(fit) == ' ')
                    {
                        lastSpace = fit;
                    }
                    fit++;
                }
                // The whole rest fits: it joins the line and x advances for the next part.
                if (fit == rest.length())
                {
                    line.addElement(rest);
                    x += font.stringWidth(rest);
                    break;
                }
                if (lastSpace >= 0)
                {
                    // Breaking after the last space keeps words whole, with the space left at the
                    // end of this line.
                    fit = lastSpace + 1;
                }
                else if (fit == 0 && line.size() == 0)
                {
                    // A character wider than width on an empty line still takes one character, so
                    // the loop always advances.
                    fit = 1;
                }
                // With fit 0 on a non-empty line, all of rest moves to the next line.
                if (fit > 0)
                {
                    line.addElement(rest.substring(0, fit));
                }
                lines.addElement(line);
                line = new Vector();
                x = 0;
                rest = rest.substring(fit);
            }
        }
        if (line.size() > 0)
        {
            lines.addElement(line);
        }
        AppState[] result = new AppState[lines.size()];
        for (int l = 0; l < result.length; l++)
        {
            // Each wrapped line is a fresh chat line with null text and this line's parts.
            result[l] = new AppState((String) null, false);
            result[l].parts = (Vector) lines.elementAt(l);
            result[l].type = 2;
        }
        return result;
    }

    /** Colour pairs of the sender bars. */
    private static final int[][] BAR_COLORS = { { 0x6699CC, 0x336699 }, { 0x66CC99, 0x339966 },
            { 0xCC6699, 0x993366 }, { 0x9966CC, 0x663399 }, { 0xCC9966, 0x996633 }, { 0x66CCCC, 0x339999 } };

    /**
     * The bar colour of a sender in the chat at index (first or second colour of its gradient). A
     * sender keeps its colour in a chat: colours are handed out in turn as senders appear.
     */
    public int getColor(int index, String name, boolean first)
    {
        if (colors == null)
        {
            colors = new Vector();
        }
        // Missing chats are filled up to index, e.g. index 2 on an empty list adds three tables.
        while (colors.size() <= index)
        {
            colors.addElement(new Hashtable());
        }
        Hashtable chat = (Hashtable) colors.elementAt(index);
        // A null name is keyed as the empty name, so all null senders share one colour.
        String key = name == null ? "" : name;
        Integer slot = (Integer) chat.get(key);
        if (slot == null)
        {
            // Slots go round the six pairs in arrival order: the seventh sender of a chat gets
            // slot 6 % 6 = 0, the first sender's colour.
            slot = new Integer(chat.size() % BAR_COLORS.length);
            chat.put(key, slot);
        }
        // first picks the first colour of the pair, otherwise the second.
        return BAR_COLORS[slot.intValue()][first ? 0 : 1];
    }

    /** Forgets the colours of the chat at index; later chats move down one place. */
    public void remove(int index)
    {
        // An index past the end, or no colours yet, changes nothing.
        if (colors != null && index < colors.size())
        {
            colors.removeElementAt(index);
        }
    }

    public void clear()
    {
        if (colors != null)
        {
            colors.removeAllElements();
        }
    }
}

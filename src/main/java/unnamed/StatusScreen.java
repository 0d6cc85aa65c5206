/*
 * Runs one full-screen status canvas through numbered states, each with its own title, message and
 * soft-key labels. setState builds the screen for a state. For waiting states it arms a timeout
 * through scheduleTimeout, and for result states it stops the throbber and cancels that timeout.
 * Keys and taps lead to performPrimaryAction for the left button and performSecondaryAction for
 * the right one, which move the app on through appState and AppController. Language requests
 * answer through onResponse and onLanguagesRetrieved. The current and previous state, the timer
 * and the single instance are static, so every caller sees one shared state.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own listener for the alerts it opens and as the callback for language requests, so
 * AppController answers arrive in onResponse and onLanguagesRetrieved.
 */
public class StatusScreen extends BaseCanvas implements CommandListener, ResultCallback
{
    
    /**
     * Shared by all instances. A cancelled java.util.Timer cannot take new tasks, so
     * scheduleTimeout builds a new one each time instead of reusing it.
     */
    private static Timer        timeoutTimer         = null;
    /**
     * Loaded once by initLayout and kept across instances until clearSplash drops it; paint
     * centers it on the display while it is set.
     */
    private static Image        splashImage          = null;
    private static StatusScreen instance             = null;
    /**
     * State codes 0 to 21. Waiting states arm a timeout in scheduleTimeout, and the result states
     * stop the throbber and cancel that timeout in setState before offering their soft-key
     * choices.
     */
    static final short          STATE_IDLE           = 0;
    static final short          STATE_START          = 1;
    static final short          STATE_TOKEN          = 2;
    static final short          STATE_REGISTER       = 3;
    static final short          STATE_WAIT_KEY       = 4;
    static final short          STATE_UNREGISTER     = 5;
    static final short          STATE_LOGIN          = 6;
    static final short          STATE_LOGIN_RESULT   = 7;
    static final short          STATE_CONFIRM        = 8;
    static final short          STATE_SHUTDOWN       = 9;
    static final short          STATE_FW_SAFW        = 10;
    static final short          STATE_FW_VSAFW       = 11;
    static final short          STATE_CHANGE_PWD     = 12;
    static final short          STATE_CHPWD_RESULT   = 13;
    static final short          STATE_RETRIEVE_LANGS = 14;
    static final short          STATE_LANG_RESULT    = 15;
    static final short          STATE_DETECT_LANG    = 16;
    static final short          STATE_DETECT_FAILURE = 17;
    static final short          STATE_ACCOUNT_RESULT = 18;
    static final short          STATE_DOWNLOAD_LANG  = 19;
    static final short          STATE_DOWNLOAD_RES   = 20;
    static final short          STATE_ALREADY_LOGGED = 21;
    /**
     * The task last scheduled by scheduleTimeout; onTimeout can run it at once on the caller's
     * thread.
     */
    private static TimerTask    timerTask            = null;
    /**
     * Set by setState to the state being left, and -1 before the first change; the SHUTDOWN labels
     * and performSecondaryAction branch on it.
     */
    private static short        previousState        = -1;
    private static short        state                = STATE_IDLE;
    /**
     * Counts language re-downloads after a failed load in onResponse; once it is above 3 the
     * download result state is shown instead.
     */
    public static short         retryCount           = 0;
    private String              title                = null;
    private String              message              = null;
    /**
     * The message split by wrapMessage to fit the canvas width; paint draws these lines.
     */
    private String[]            messageLines         = null;
    /**
     * Soft-key labels. Null hides the button, and a null rightLabel also makes
     * performSecondaryAction return without acting.
     */
    private String              rightLabel           = null;
    private String              leftLabel            = null;
    private Font                font                 = null;
    private AnimationThread     animationThread;
    private Font                linkFont             = null;
    private int                 fontSize             = 0;
    /**
     * Height of the soft-key bar and of both button rectangles, 1.5 times the font height.
     */
    private int                 buttonHeight         = 0;
    private int                 fontLeading          = 0;
    /**
     * Six throbber frames. If loading fails, entries stay null and paint then draws the title
     * alone.
     */
    private Image[]             throbberFrames       = new Image[6];
    private int                 throbberIndex        = 0;
    private int                 throbberHeight       = 0;
    /**
     * When true, paint keeps an AnimationThread running and starts one whenever none exists.
     */
    private boolean             animating            = true;
    private int                 throbberY            = 0;
    private int                 titleY               = 0;
    /**
     * Tap rectangles of the two soft keys, built in initLayout from the screen size and the middle
     * hint icon.
     */
    private ConnectionTester              rightButtonBounds    = null;
    private ConnectionTester              leftButtonBounds     = null;
    /**
     * Tap area of the extended-options link. It stays null until paint first draws the link, and
     * setState resets it so it is rebuilt at the new position.
     */
    private ConnectionTester              hintBounds           = null;
    /**
     * Button under the current touch: -3 left, -2 right, -1 none.
     */
    private short               pressedButton        = -1;
    /**
     * Toggled by arrow keys while the link is shown; when set, paint highlights the link and FIRE
     * opens the info.
     */
    private boolean             actionHighlighted    = false;
    
    /**
     * Takes the text of the first entry from AppController as the message. A null or empty list
     * leaves the message as it was, so setState's reset to null or an earlier assignment stays.
     */
    private void loadFirstItemText()
    {
        Vector entries = AppController.getEntries();
        if (entries != null && entries.size() > 0)
        {
            message = ((RosterEntry) entries.firstElement()).text;
        }
    }
    
    /**
     * Refreshes the font at the current icon scale and splits the message into lines. The wrap
     * width is the canvas width minus 6, and 6 more is taken off, so a 240-pixel canvas wraps at
     * 228 pixels. A null message leaves the old lines in place, but paint draws lines only while
     * message is set.
     */
    private void wrapMessage()
    {
        if (message != null)
        {
            int wrapWidth = getCanvasWidth() - 5 - 1;
            fontSize = MediaPlayerHelper.getIconScale();
            font = MediaPlayerHelper.getPlainFont(fontSize);
            messageLines = TextUtil.wrapText(message, font, wrapWidth - 6, wrapWidth - 6, true);
        }
    }
    
    /**
     * Private, so instances come only from getInstance, which keeps one and lays it out again on
     * every call.
     */
    private StatusScreen(AppState appState)
    {
        super(appState);
        initLayout();
    }
    
    /**
     * Returns the single instance and creates it on first use. Each call rebinds it to the given
     * appState, recomputes fonts, throbber offsets and button rectangles, and clears the message,
     * so a reused screen does not show the text of its last state.
     */
    public static StatusScreen getInstance(AppState appState)
    {
        if (instance == null)
        {
            instance = new StatusScreen(appState);
        }
        instance.appState = appState;
        instance.initLayout();
        instance.message = null;
        return instance;
    }
    
    /**
     * Turns the throbber animation on or off; turning it off stops the
     * animation thread.
     * @param animate whether the throbber should animate
     */
    public void setAnimating(boolean animate)
    {
        animating = animate;
        if (!animate && animationThread != null)
        {
            animationThread.halt();
            animationThread = null;
        }
    }
    
    public void setSplashImage(Image splash)
    {
    }
    
    /**
     * remove the splash image and turn off the throbber.
     */
    public void clearSplash()
    {
        splashImage = null;
        // The pending timeout is dropped too, so the state on screen no longer runs out by itself.
        cancelTimer();
        setAnimating(false);
    }
    
    /**
     * Stops the current timer and any task it still holds. The field stays set, and a second
     * cancel has no effect.
     */
    private void cancelTimer()
    {
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
        }
    }
    
    /**
     * Replaces any pending timeout with one for the current static state, so setState must store
     * the new state before calling this. Example: STATE_LOGIN gives 300000 ms, or 600000 on
     * network type 2. States without a case leave the timeout at 0, so no timer is made and
     * timeoutTimer stays null.
     */
    public void scheduleTimeout()
    {
        long timeout = 0;
        cancelTimer();
        timeoutTimer = null;
        switch (state)
        {
            case STATE_START:
                timeout = scaleTimeout(60000);
                break;
            case STATE_REGISTER:
            case STATE_UNREGISTER:
            case STATE_WAIT_KEY:
                timeout = scaleTimeout(120000);
                break;
            case STATE_LOGIN:
                timeout = scaleTimeout(300000);
                break;
            case STATE_FW_SAFW:
                timeout = scaleTimeout(60000);
                break;
            case STATE_CHANGE_PWD:
                timeout = scaleTimeout(60000);
                break;
            case STATE_RETRIEVE_LANGS:
                timeout = scaleTimeout(60000);
                break;
            case STATE_DOWNLOAD_LANG:
                timeout = scaleTimeout(120000);
                break;
            case STATE_DETECT_LANG:
                timeout = scaleTimeout(60000);
                break;
        }
        if (timeout > 0)
        {
            timeoutTimer = new Timer();
            // Runs on the timer's thread. It stops the throbber and moves the waiting state to
            // its failure state, ending the login or request it waited for.
            timerTask = new StateChangeTask(this, null);
            timeoutTimer.schedule(timerTask, timeout);
        }
    }
    
    /**
     * Doubles the timeout when the connection reports network type 2. With no connection the value
     * comes back unchanged, so 60000 stays 60000.
     */
    public static long scaleTimeout(long timeout)
    {
        if (AppController.getConnection() != null && AppController.getConnection().getNetworkType() == 2)
        {
            timeout *= 2;
        }
        return timeout;
    }
    /**
     * Routes a key. The left soft key runs performPrimaryAction and the right one runs
     * performSecondaryAction; isSoftKeyPress is consulted only for keys that are not navigation
     * keys. Other keys matter only with extended options on a result state, where they drive the
     * link.
     */
    public void keyPressed(int keyCode)
    {
        
        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException illex)
        {
            // keys without a game action keep action 0
        }
        
        // False, so the primary action runs, when the key is the stored left soft-key code or a
        // non-navigation key that isSoftKeyPress maps to the left side.
        if (keyCode != ListScreen.leftSoftKey
                && (appState.isNavigationKey(keyCode) || !ListScreen.isSoftKeyPress(
                        keyCode, action, true)))
        {
            // The same test for the right side, leading to the secondary action.
            if (keyCode != ListScreen.rightSoftKey
                    && (appState.isNavigationKey(keyCode) || !ListScreen.isSoftKeyPress(
                            keyCode, action, false)))
            {
                if (Nimbuzz.hasExtendedOptions())
                {
                    short currentState = StatusScreen.getCurrentState();
                    // The same ten states that paint checks before drawing the link, so these keys
                    // act only where the link can appear.
                    if (currentState == STATE_LOGIN_RESULT
                            || currentState == STATE_TOKEN
                            || currentState == STATE_DETECT_FAILURE
                            || currentState == STATE_ACCOUNT_RESULT
                            || currentState == STATE_DOWNLOAD_RES
                            || currentState == STATE_CONFIRM
                            || currentState == STATE_FW_VSAFW
                            || currentState == STATE_CHPWD_RESULT
                            || currentState == STATE_LANG_RESULT
                            || currentState == STATE_SHUTDOWN)
                    {
                        if (appState.isNavigationKey(keyCode) || action == LEFT
                                || action == DOWN || action == UP
                                || action == RIGHT)
                        {
                            // Any arrow flips the highlight, so a second arrow press clears it
                            // again.
                            actionHighlighted = !actionHighlighted;
                            AppState.getInstance().refreshDisplay();
                            return;
                        }
                        else
                        {
                            if (FIRE == action && actionHighlighted)
                            {
                                // FIRE on the highlighted link moves to STATE_ALREADY_LOGGED
                                // before the info is shown.
                                appState.showStatusScreen(STATE_ALREADY_LOGGED, true);
                                AppController.showInfo();
                                return;
                            }
                        }
                    }
                    
                }
                // Any other key is ignored.
                return;
            }
            else
            {
                performSecondaryAction();
                return;
            }
        }
        else
        {
            performPrimaryAction();
            return;
        }
        
    }
    
    /**
     * Only id 5 is handled. The throbber and timeout stop, and alert 3 opens with this screen as
     * listener, so its answer comes back through onDialogAccepted or onDialogClosed to
     * onServerResult.
     */
    public void onBackPressed(int id)
    {
        switch (id)
        {
            case 5:
                setAnimating(false);
                cancelTimer();
                appState.showAlert(3, null, AppController.getText(
                        (short) 123), this);
                break;
        }
        
    }
    
    /**
     * Id 3 opens alert 40 in the same way. Any other id cancels the timer and runs the pending
     * state-change task at once on the calling thread instead of waiting for it.
     */
    public void onTimeout(int id)
    {
        switch (id)
        {
            case 3:
                setAnimating(false);
                cancelTimer();
                appState.showAlert(40, null, AppController.getText(
                        (short) 125), this);
                break;
            default:
                if (timerTask != null)
                {
                    cancelTimer();
                    timerTask.run();
                }
                break;
        }
    }
    
    public void onCommandEvent(int id)
    {
    }
    
    // Answers of the alerts this screen shows: accepting or closing one acts like a server
    // result, declining it changes nothing.
    public void onDialogAccepted(int id)
    {
        onServerResult(id);
    }
    
    public void onDialogClosed(int id)
    {
        onServerResult(id);
    }
    
    public void onDialogDeclined(int id)
    {
        onCommandEvent(id);
    }
    
    // This screen asks no image, and a failed language request passes null to onResponse or
    // onLanguagesRetrieved, so these results need nothing more here.
    public void onImageLoaded(Image image)
    {
    }
    
    public void setErrorText(String text)
    {
    }
    
    public void setErrorCode(short code)
    {
    }
    
    /**
     * Acts only in STATE_RETRIEVE_LANGS: alert 3 leads to screen 3 and alert 40 to screen 5. Any
     * other state or id does nothing.
     */
    public void onServerResult(int id)
    {
        switch (state)
        {
            case STATE_RETRIEVE_LANGS:
                switch (id)
                {
                    case 3:
                        appState.showScreen(3);
                        break;
                    
                    case 40:
                        appState.showScreen(5);
                        break;
                }
                break;
        }
    }
    
    /**
     * Instance access to the static state shared by the class.
     */
    public short getState()
    {
        return getCurrentState();
    }
    
    static short getCurrentState()
    {
        return state;
    }
    
    static short getPreviousState()
    {
        return previousState;
    }
    
    /**
     * The left-key action for the current state; states without a case do nothing. In STATE_TOKEN
     * the throbber is re-armed from frame 0, so the next paint starts a new animation thread while
     * the login runs.
     */
    public void performPrimaryAction()
    {
        switch (getCurrentState())
        {
            case STATE_TOKEN:
                animating = true;
                throbberIndex = 0;
                appState.showStatus(STATE_START);
                appState.startLogin();
                break;
            // Both cases return to the register waiting state and reconnect.
            case STATE_LOGIN_RESULT:
            case STATE_CONFIRM:
                appState.showStatus(STATE_REGISTER);
                AppController.getConnection().reconnect();
                break;
            case STATE_SHUTDOWN:
                // Only a failed login shows Retry (see setState); it logs in again.
                if (leftLabel != null)
                {
                    appState.showStatus(STATE_REGISTER);
                    AppController.getConnection().reconnect();
                }
                break;
            
            // Retry leads back to language detection through appState.
            case STATE_DETECT_FAILURE:
            case STATE_ACCOUNT_RESULT:
                appState.showStatus(STATE_DETECT_LANG);
                
                break;
        }
        
    }
    
    /**
     * Handles a downloaded language. Before the new data is read, installKind records whether a
     * pack was already present. 0 takes the apply-and-refresh path below, and 1 starts the
     * application once the data loads.
     */
    public void onResponse(byte[] aResponse)
    {
        int installKind;
        NamedItem selectedLanguage = null;
        if (AppController.hasLanguagePack())
        {
            installKind = 0;
        }
        else
        {
            installKind = 1;
        }
        AppController.readLanguage(aResponse);
        MediaPlayerHelper.resetResources();
        if (installKind == 0)
        {
            selectedLanguage = AppController.getSelectedLanguage();
        }
        AppController.storeLanguageData(aResponse);
        if (AppController.isLanguageLoaded())
        {
            setAnimating(false);
            cancelTimer();
            if (installKind == 0)
            {
                AppController.applyLanguage();
                AppController.saveLanguageChoice();
                // selectedLanguage was fetched before the new data was stored, so its name is
                // relabelled with the freshly loaded text 328.
                selectedLanguage.name = AppController.getText(
                        (short) 328);
                appState.refreshAll();
                appState.getHomeScreen().setChanged(true);
            }
            else
            {
                appState.startApplication();
            }
        }
        else
        {
            // With retryCount starting at 0, each failure at counts 0 to 3 downloads again and
            // re-arms the timeout, and a failure at count 4 shows STATE_DOWNLOAD_RES. The retry
            // asks for MediaPlayerHelper.getLocale(), not the account label that setState uses.
            if (retryCount > 3)
            {
                appState.showStatusScreen(STATE_DOWNLOAD_RES,
                        false);
            }
            else
            {
                AppController.downloadLanguage(MediaPlayerHelper.getLocale(),
                        this);
                retryCount++;
                scheduleTimeout();
            }
        }
    }
    
    /**
     * Answer to fetchLanguages from STATE_DETECT_LANG. A null list keeps the list already stored
     * in MediaPlayerHelper.accounts. Selection mode 2 is used when a pack is present, 1 otherwise.
     */
    public void onLanguagesRetrieved(Vector langs)
    {
        setAnimating(false);
        cancelTimer();
        if (langs != null)
        {
            MediaPlayerHelper.accounts = langs;
        }
        if (AppController.hasLanguagePack())
        {
            appState.showLanguageSelection(2);
        }
        else
        {
            appState.showLanguageSelection(1);
        }
    }
    
    /**
     * Moves to newState and rebuilds the screen text. previousState is recorded first so that
     * STATE_SHUTDOWN and performSecondaryAction can branch on the state being left. The message,
     * the link highlight and its tap area are reset before the case sets new values, and
     * wrapMessage runs last on whatever message the case leaves.
     */
    public void setState(short newState)
    {
        previousState = state;
        state = newState;
        message = null;
        actionHighlighted = false;
        hintBounds = null;
        switch (newState)
        {
            
            // Labels are cleared and the title keeps its previous value.
            case STATE_IDLE:
                leftLabel = rightLabel = null;
                break;
            case STATE_START:
                // Waiting cases arm the timeout first; scheduleTimeout reads the new state already
                // stored above.
                scheduleTimeout();
                title = AppController.getText((short) 403);
                // loadFirstItemText may set the message from the first entry; with no entries the
                // message stays null.
                loadFirstItemText();
                leftLabel = null;
                rightLabel = AppController.getText((short) 14);
                break;
            case STATE_TOKEN:
                // Result cases stop the throbber and the timeout before setting their choices.
                setAnimating(false);
                cancelTimer();
                title = AppController.getText((short) 135);
                message = AppController.getText((short) 136);
                leftLabel = AppController.getText((short) 69);
                rightLabel = AppController.getText((short) 38);
                break;
            case STATE_REGISTER:
                scheduleTimeout();
                title = AppController.getText((short) 763);
                loadFirstItemText();
                leftLabel = null;
                rightLabel = AppController.getText((short) 14);
                break;
            case STATE_WAIT_KEY:
                scheduleTimeout();
                title = AppController.getText((short) 770);
                loadFirstItemText();
                leftLabel = null;
                rightLabel = AppController.getText((short) 14);
                break;
            case STATE_UNREGISTER:
                scheduleTimeout();
                title = AppController.getText((short) 775);
                loadFirstItemText();
                leftLabel = null;
                rightLabel = AppController.getText((short) 14);
                break;
            case STATE_LOGIN:
                scheduleTimeout();
                title = AppController.getText((short) 762);
                loadFirstItemText();
                leftLabel = null;
                rightLabel = AppController.getText((short) 14);
                break;
            case STATE_LOGIN_RESULT:
                setAnimating(false);
                cancelTimer();
                title = AppController.getText((short) 135);
                message = AppController.getText((short) 126);
                leftLabel = AppController.getText((short) 69);
                rightLabel = AppController.getText((short) 6);
                break;
            case STATE_CONFIRM:
                setAnimating(false);
                cancelTimer();
                title = AppController.getText((short) 135);
                message = AppController.getText((short) 409);
                leftLabel = AppController.getText((short) 69);
                rightLabel = AppController.getText((short) 6);
                break;
            case STATE_SHUTDOWN:
                setAnimating(false);
                cancelTimer();
                // Without a language pack, fixed English texts are used instead of getText.
                if (AppController.hasLanguagePack())
                {
                    // For the left label below, coming from STATE_WAIT_KEY (4) gives it a text,
                    // and coming from STATE_DETECT_LANG (16) leaves it null.
                    title = AppController.getText((short) 135);
                    message = AppController.getText((short) 126);
                    // A failed login (from its waiting states) can be retried.
                    leftLabel = (previousState >= STATE_REGISTER && previousState <= STATE_LOGIN)
                            ? AppController.getText((short) 69) : null;
                    // With extended options the right label follows exitOnFailure, the same flag
                    // performSecondaryAction reads to choose between exiting and screen 3.
                    if (Nimbuzz.hasExtendedOptions())
                    {
                        if (!AppController.exitOnFailure)
                        {
                            rightLabel = AppController.getText((short) 6);
                        }
                        else
                        {
                            rightLabel = AppController.getText((short) 38);
                        }
                    }
                    else
                    {
                        rightLabel = AppController.getText((short) 6);
                    }
                }
                else
                {
                    title = "Connection failed!";
                    message = "Urgh, the connection attempt to the Talkwave server failed.";
                    rightLabel = "Back";
                    leftLabel = null;
                }
                
                break;
            case STATE_FW_SAFW:
                scheduleTimeout();
                title = AppController.getText((short) 372);
                leftLabel = null;
                rightLabel = AppController.getText((short) 14);
                break;
            case STATE_FW_VSAFW:
            case STATE_CHPWD_RESULT:
                setAnimating(false);
                cancelTimer();
                title = AppController.getText((short) 135);
                message = AppController.getText((short) 409);
                leftLabel = null;
                rightLabel = AppController.getText((short) 6);
                break;
            case STATE_CHANGE_PWD:
                scheduleTimeout();
                title = AppController.getText((short) 416);
                // With no labels, neither soft key acts while this state waits for its timeout or
                // result.
                leftLabel = rightLabel = null;
                break;
            case STATE_RETRIEVE_LANGS:
                scheduleTimeout();
                title = AppController.getText((short) 763);
                message = AppController.getText((short) 254);
                leftLabel = null;
                rightLabel = AppController.getText((short) 14);
                break;
            case STATE_LANG_RESULT:
                setAnimating(false);
                cancelTimer();
                title = AppController.getText((short) 135);
                message = AppController.getText((short) 409);
                leftLabel = null;
                rightLabel = AppController.getText((short) 6);
                break;
            case STATE_DETECT_LANG:
                scheduleTimeout();
                // The timeout is armed first, and the list answer arrives in onLanguagesRetrieved.
                AppController.fetchLanguages(this);
                if (AppController.hasLanguagePack())
                {
                    title = AppController.getText((short) 395);
                    loadFirstItemText();
                    rightLabel = AppController.getText((short) 14);
                }
                else
                {
                    title = "Retrieving available languages...";
                    rightLabel = "Cancel";
                }
                leftLabel = null;
                break;
            case STATE_DOWNLOAD_LANG:
                scheduleTimeout();
                // The download answer arrives in onResponse.
                AppController.downloadLanguage(MediaPlayerHelper.getCurrentAccountLabel(), this);
                if (AppController.hasLanguagePack())
                {
                    title = AppController.getText((short) 865);
                    rightLabel = AppController.getText((short) 14);
                }
                else
                {
                    title = "Downloading Language...";
                    rightLabel = "Cancel";
                }
                leftLabel = null;
                break;
            case STATE_DETECT_FAILURE:
                setAnimating(false);
                cancelTimer();
                // Fixed English texts are used here even when a pack is present.
                title = "Connection failed!";
                message = "Connection attempt to the Talkwave server timed out. Please try again.";
                leftLabel = "Retry";
                rightLabel = "Exit";
                break;
            case STATE_ACCOUNT_RESULT:
                setAnimating(false);
                cancelTimer();
                if (AppController.hasLanguagePack())
                {
                    title = AppController.getText((short) 135);
                    message = AppController.getText((short) 409);
                    leftLabel = AppController.getText((short) 69);
                    rightLabel = AppController.getText((short) 6);
                }
                else
                {
                    title = "Connection failed!";
                    message = "Connection attempt to the Talkwave server timed out. Please try again.";
                    leftLabel = "Retry";
                    rightLabel = "Exit";
                }
                break;
            case STATE_DOWNLOAD_RES:
                setAnimating(false);
                cancelTimer();
                if (AppController.hasLanguagePack())
                {
                    title = AppController.getText((short) 135);
                    message = AppController.getText((short) 409);
                    rightLabel = AppController.getText((short) 6);
                }
                else
                {
                    title = "Connection failed!";
                    message = "Connection attempt to the Talkwave server timed out. Please try again.";
                    rightLabel = "Back";
                }
                leftLabel = null;
                break;
            case STATE_ALREADY_LOGGED:
                // Only the timer is cancelled and the throbber keeps running. The message from
                // text 343 is replaced by the first entry's text when one exists, and with no
                // labels neither soft key acts.
                cancelTimer();
                title = AppController.getText((short) 372);
                message = AppController.getText((short) 343);
                loadFirstItemText();
                leftLabel = null;
                rightLabel = null;
                break;
        }
        wrapMessage();
    }
    
    /**
     * The right-key action for the current state. Each state that setState gives a right label has
     * a case here.
     */
    public void performSecondaryAction()
    {
        // A state without a right label has no right action, and its timeout stays armed.
        if (rightLabel == null)
        {
            return;
        }
        // setAnimating(false) stops and drops the animation thread. Setting animating back to true
        // with frame 0 lets the next paint start a fresh thread.
        setAnimating(false);
        cancelTimer();
        animating = true;
        throbberIndex = 0;
        switch (getCurrentState())
        {
            case STATE_START:
            case STATE_TOKEN:
                Nimbuzz.exitApp();
                break;
            case STATE_REGISTER:
            case STATE_UNREGISTER:
            case STATE_WAIT_KEY:
            case STATE_LOGIN:
                AppController.cancelLogin();
                appState.showScreen(3);
                break;
            case STATE_LOGIN_RESULT:
            case STATE_CONFIRM:
                AppController.getConnection().disconnect();
                // Turns off auto-login and clears the saved password in the stored settings; a
                // null result skips the save.
                AppController ctrl = AppController.loadSettings();
                if (ctrl != null)
                {
                    ctrl.autoLogin = false;
                    ctrl.savedPassword = "";
                    AppController.saveSettings(ctrl);
                }
                appState.showScreen(3);
                break;
            case STATE_FW_SAFW:
                AppController.cancelRequest();
                AppController.setListener(null);
                appState.showScreen(3);
                break;
            case STATE_RETRIEVE_LANGS:
            case STATE_LANG_RESULT:
                AppController.cancelRequest();
                AppController.setListener(null);
                appState.showScreen(3);
                break;
            case STATE_FW_VSAFW:
                appState.showScreen(3);
                break;
            case STATE_CHPWD_RESULT:
                appState.showScreen(2);
                break;
            case STATE_DETECT_FAILURE:
            case STATE_ACCOUNT_RESULT:
                Nimbuzz.exitApp();
                break;
            case STATE_DETECT_LANG:
                setAnimating(false);
                cancelTimer();
                AppController.cancelRequest();
                AppController.setListener(null);
                if (!AppController.hasLanguagePack())
                {
                    Nimbuzz.exitApp();
                }
                else
                {
                    appState.openScreen(27);
                }
                break;
            case STATE_DOWNLOAD_LANG:
            case STATE_DOWNLOAD_RES:
                setAnimating(false);
                cancelTimer();
                AppController.cancelRequest();
                AppController.setListener(null);
                if (AppController.hasLanguagePack())
                {
                    appState.showLanguageSelection(2);
                }
                else
                {
                    appState.showLanguageSelection(1);
                }
                break;
            // The state the failure came from picks the next screen, and the connection is
            // disconnected after any of them.
            case STATE_SHUTDOWN:
                switch (previousState)
                {
                    case STATE_CHANGE_PWD:
                        appState.showScreen(2);
                        break;
                    case STATE_DETECT_LANG:
                        if (!AppController.hasLanguagePack())
                        {
                            Nimbuzz.exitApp();
                        }
                        else
                        {
                            appState.openScreen(27);
                        }
                        break;
                    case STATE_DOWNLOAD_LANG:
                        if (AppController.hasLanguagePack())
                        {
                            appState.showLanguageSelection(2);
                        }
                        else
                        {
                            appState.showLanguageSelection(1);
                        }
                        break;
                    default:
                        // With extended options and exitOnFailure set the app exits, matching the
                        // right label chosen in setState; otherwise screen 3 opens.
                        if (Nimbuzz.hasExtendedOptions())
                        {
                            if (AppController.exitOnFailure)
                            {
                                Nimbuzz.exitApp();
                            }
                            else
                            {
                                appState.showScreen(3);
                            }
                        }
                        else
                        {
                            appState.showScreen(3);
                        }
                        break;
                }
                AppController.getConnection().disconnect();
                break;
            
        }
    }
    
    /**
     * Computes the font, soft-key bar height, throbber and title offsets, and the button
     * rectangles from the current screen size. Failures loading the throbber or the splash are
     * swallowed, leaving null frames and zero offsets.
     */
    private void initLayout()
    {
        
        font = MediaPlayerHelper.getBoldFont(MediaPlayerHelper.getIconScale());
        fontSize = MediaPlayerHelper.getIconScale();
        font = MediaPlayerHelper.getPlainFont(fontSize);
        // For example, a 14-pixel font gives a 21-pixel bar.
        buttonHeight = font.getHeight() * 3 / 2;
        fontLeading = MediaPlayerHelper.getBaseline(font);
        try
        {
            if (throbberFrames != null)
            {
                throbberFrames[0] = MediaPlayerHelper.loadIcon("throbber-1");
                throbberFrames[1] = MediaPlayerHelper.loadIcon("throbber-2");
                throbberFrames[2] = MediaPlayerHelper.loadIcon("throbber-3");
                throbberFrames[3] = MediaPlayerHelper.loadIcon("throbber-4");
                throbberFrames[4] = MediaPlayerHelper.loadIcon("throbber-5");
                throbberFrames[5] = MediaPlayerHelper.loadIcon("throbber-6");
            }
            if (throbberFrames != null && throbberFrames[0] != null)
            {
                // Both start at y 2, and the shorter of title and throbber is centered against the
                // taller. A 20-pixel throbber with a 14-pixel font puts the title at 5; a 12-pixel
                // throbber with a 16-pixel font puts the throbber at 4.
                throbberHeight = throbberFrames[0].getHeight();
                titleY = 2;
                throbberY = titleY;
                if (font.getHeight() <= throbberHeight)
                {
                    titleY = throbberY + (throbberHeight - font.getHeight()) / 2;
                }
                else
                {
                    throbberY = titleY + (font.getHeight() - throbberHeight) / 2;
                }
            }
        }
        catch (Exception ex)
        {
        }
        
        try
        {
            if (splashImage == null)
            {
                splashImage = MediaPlayerHelper.loadIcon("splash");
            }
        }
        catch (Exception ex)
        {
        }
        
        Image middleHint = MediaPlayerHelper.loadIcon("midhint");
        // Each button gets half of what remains after a 2-pixel margin on both sides and the hint
        // icon plus 20 pixels. Width 240 and a 16-pixel hint give 100-pixel buttons.
        int buttonWidth = (screenWidth - 2 * 2 - (middleHint.getWidth() + 20)) / 2;
        leftButtonBounds = new ConnectionTester();
        leftButtonBounds.setLeft(0);
        leftButtonBounds.setTop(screenHeight - buttonHeight);
        leftButtonBounds.setWidth(buttonWidth);
        leftButtonBounds.setHeight(buttonHeight);
        rightButtonBounds = new ConnectionTester();
        // The right button starts hint width plus 23 pixels past the left button's right edge. If
        // that edge is 100 and the hint is 16 pixels, it starts at 139 and, 100 wide, ends at 239.
        rightButtonBounds.setLeft(leftButtonBounds.getRight() + middleHint.getWidth() + 2 + 20 + 1);
        rightButtonBounds.setTop(screenHeight - buttonHeight);
        rightButtonBounds.setWidth(buttonWidth);
        rightButtonBounds.setHeight(buttonHeight);
    }
    
    /**
     * The status screen created last, or null before the first.
     */
    static StatusScreen getCurrent()
    {
        return instance;
    }
    
    boolean isAnimating()
    {
        return animating;
    }
    
    /**
     * Replaces the message under the title and repaints.
     */
    void setMessage(String text)
    {
        message = text;
        wrapMessage();
        AppState.getInstance().repaint(this);
    }
    
    static void stopAnimation(StatusScreen ss)
    {
        ss.setAnimating(false);
    }
    
    // Controllers that move the screen on from a state whose timeout ran out (StateChangeTask).
    // The login controllers (start, login) end the login, the others the pending request.
    static ConnectionHandler getViewController(StatusScreen ss)
    {
        return new ConnectionHandler(ss, ConnectionHandler.KIND_DISPLAY);
    }
    
    static ConnectionHandler getStartController(StatusScreen ss)
    {
        return new ConnectionHandler(ss, ConnectionHandler.KIND_LOGIN);
    }
    
    static ConnectionHandler getLoginController(StatusScreen ss)
    {
        return new ConnectionHandler(ss, ConnectionHandler.KIND_LOGIN);
    }
    
    static ConnectionHandler getSafwController(StatusScreen ss)
    {
        return new ConnectionHandler(ss, ConnectionHandler.KIND_REQUEST);
    }
    
    static ConnectionHandler getPasswordController(StatusScreen ss)
    {
        return new ConnectionHandler(ss, ConnectionHandler.KIND_REQUEST);
    }
    
    static ConnectionHandler getLanguageListController(StatusScreen ss)
    {
        return new ConnectionHandler(ss, ConnectionHandler.KIND_REQUEST);
    }
    
    static ConnectionHandler getDetectLanguageController(StatusScreen ss)
    {
        return new ConnectionHandler(ss, ConnectionHandler.KIND_REQUEST);
    }
    
    static ConnectionHandler getDownloadLanguageController(StatusScreen ss)
    {
        return new ConnectionHandler(ss, ConnectionHandler.KIND_REQUEST);
    }
    
    /**
     * Sets the frame that paint draws next and returns it. paint indexes throbberFrames with it
     * directly, so it must stay within 0 to 5.
     */
    static int setThrobberIndex(StatusScreen ss, int index)
    {
        ss.throbberIndex = index;
        return index;
    }
    
    /**
     * Records which soft key is under the touch. A tap on the link area shows the info at once, on
     * press.
     */
    public void pointerPressed(int x, int y)
    {
        pressedButton = -1;
        if (leftButtonBounds.contains(x, y))
        {
            pressedButton = -3;
        }
        else if (rightButtonBounds.contains(x, y))
        {
            pressedButton = -2;
        }
        else if (hintBounds != null && hintBounds.contains(x, y))
        {
            AppController.showInfo();
            return;
        }
    }
    
    /**
     * A soft-key action runs only when the touch is released over the same button it began on, so
     * sliding off cancels it.
     */
    public void pointerReleased(int x, int y)
    {
        if (leftButtonBounds.contains(x, y) && pressedButton == -3)
        {
            performPrimaryAction();
        }
        else if (rightButtonBounds.contains(x, y)
                && pressedButton == -2)
        {
            performSecondaryAction();
        }
    }
    
    /**
     * Draws the background, splash, title with throbber, wrapped message, optional link and
     * soft-key bar in that order, so the later parts paint over the splash.
     */
    public void paint(Graphics g)
    {
        fontSize = MediaPlayerHelper.getIconScale();
        font = MediaPlayerHelper.getPlainFont(fontSize);
        if (awaitingShow
                && isShown())
        {
            awaitingShow = false;
        }
        
        // The animation thread is created lazily here, so setting animating to true is enough to
        // restart the throbber.
        if (animating && animationThread == null)
        {
            animationThread = new AnimationThread(this);
            animationThread.start();
        }
        
        g.setColor(0xff6600);
        g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
        // draw the splash image centered on the display
        if (splashImage != null)
        {
            
            g.drawImage(splashImage, appState.getDisplayWidth() / 2, appState.getDisplayHeight() / 2, Graphics.HCENTER
                    | Graphics.VCENTER);
            
        }
        if (title != null)
        {
            
            int x = 0;
            String shortTitle;
            
            // The title is first cut to the display width. With a throbber frame drawn it is cut
            // again to leave room for the frame plus 6 pixels.
            shortTitle = TextUtil.truncate(font, appState.getDisplayWidth(), title);
            int shortW = font.stringWidth(shortTitle);
            
            if (throbberFrames[throbberIndex] != null && animating)
            {
                shortTitle = TextUtil.truncate(
                        font,
                        appState.getDisplayWidth() - throbberFrames[throbberIndex].getWidth()
                                - 3 * 2, title);
                shortW = font.stringWidth(shortTitle);
                
                // Centers the throbber slot (rowHeight plus 1) and the title as one group. Display
                // 240, a 100-pixel title and rowHeight 20 give x 59 for the throbber and 80 for
                // the title.
                x = (appState.getDisplayWidth() - (shortW + MediaPlayerHelper.rowHeight + 1))/2;
                
                g.drawImage(throbberFrames[throbberIndex], x, throbberY, Graphics.TOP
                        | Graphics.LEFT);
                x = x + MediaPlayerHelper.rowHeight + 1;
            }
            else
            {
                x = (appState.getDisplayWidth() - shortW)/2;
            }
            
            g.setColor(0xffffff);
            g.setFont(font);
            g.drawString(shortTitle, x, titleY, Graphics.TOP
                    | Graphics.LEFT);
        }
        if (message != null && messageLines != null)
        {
            
            // Rewrapped on each paint so the lines follow the font refreshed above.
            wrapMessage();
            
            int msgBottom = appState.getDisplayHeight()
                    - buttonHeight;
            int x = appState.getDisplayWidth() / 2;
            int lineHeight = font.getHeight();
            // Lines start one line above two thirds of the display height. With height 320,
            // 16-pixel lines and a 24-pixel bar, y starts at 196 and msgBottom is 296. Lines go at
            // 196, 212, 228, 244 and 260. At 276 the test 276+32 >= 296 holds, so that line is the
            // last one and is cut with "..." when more lines follow.
            int y = appState.getDisplayHeight() / 3 * 2 - lineHeight;
            for (int i = 0; i < messageLines.length; i++)
            {
                
                String line = messageLines[i];
                if (y + lineHeight * 2 >= msgBottom)
                { // line won't completely fit?
                    if (i < messageLines.length - 1)
                    { // not last line?
                        line = TextUtil.truncate(font, appState.getDisplayWidth() - 2
                                * (2), messageLines[i] + "...");
                    }
                    i = messageLines.length + 1; // finished
                }
                g.drawString(line, x, y, Graphics.HCENTER | Graphics.TOP);
                y += lineHeight;
            }
            // draw option text and highlight
            if (Nimbuzz.hasExtendedOptions())
            {
                
                // The underlined link font is built once from the message font's face and size.
                if (linkFont == null)
                {
                    linkFont = Font.getFont(font.getFace(), Font.STYLE_UNDERLINED,
                            font.getSize());
                }
                short currentState = StatusScreen.getCurrentState();
                if (currentState == STATE_LOGIN_RESULT
                        || currentState == STATE_TOKEN
                        || currentState == STATE_DETECT_FAILURE
                        || currentState == STATE_ACCOUNT_RESULT
                        || currentState == STATE_DOWNLOAD_RES
                        || currentState == STATE_CONFIRM
                        || currentState == STATE_FW_VSAFW
                        || currentState == STATE_CHPWD_RESULT
                        || currentState == STATE_LANG_RESULT
                        || currentState == STATE_SHUTDOWN)
                {
                    // The link sits half a line below the last message line, centered on the
                    // display.
                    int linkWidth = linkFont.stringWidth(AppController.getText((short) 429));
                    if (actionHighlighted)
                    {
                        g.setColor(0x0099ff);
                        g.fillRect(appState.getDisplayWidth() / 2
                                - linkWidth / 2, y
                                + font.getHeight() / 2, linkWidth, linkFont
                                .getHeight());
                        g.setColor(0xffffff);
                    }
                    else
                    {
                        g.setColor(0x0099ff);
                    }
                    // The tap area is fixed where the link is first drawn and kept until setState
                    // resets it.
                    if (hintBounds == null)
                    {
                        hintBounds = new ConnectionTester();
                        hintBounds.setLeft(
                                appState.getDisplayWidth() / 2
                                        - linkWidth / 2);
                        hintBounds.setTop(y + font.getHeight() / 2);
                        hintBounds.setWidth(linkWidth);
                        hintBounds.setHeight(linkFont.getHeight());
                    }
                    g.setFont(linkFont);
                    g.drawString(AppController.getText((short) 429),
                            appState.getDisplayWidth() / 2, y
                                    + font.getHeight() / 2, Graphics.HCENTER
                                    | Graphics.TOP);
                    g.setFont(font);
                }
            }
            
        }
        
        // A bar across the bottom; each visible label also gets a two-colour separator at its
        // button edge.
        MediaPlayerHelper.drawOrangeBar(g, 0, screenHeight - buttonHeight,
                screenWidth, buttonHeight);
        int x = 0;
        if (rightLabel != null)
        {
            g.setColor(0xcd3400);
            g.drawLine(rightButtonBounds.getLeft() - 1, screenHeight - (buttonHeight - 1),
                    rightButtonBounds.getLeft() - 1, screenHeight);
            g.setColor(0xff9900);
            g.drawLine(rightButtonBounds.getLeft(), screenHeight - (buttonHeight - 1),
                    rightButtonBounds.getLeft(), screenHeight);
            // Right-anchored at the screen edge minus half the button's spare width, which centers
            // the label when the right button ends at the screen edge. The y value puts the text
            // bottom half the spare height above the screen bottom, so a 21-pixel bar with a
            // 14-pixel font gives screenHeight - 3.
            x = screenWidth - (rightButtonBounds.getWidth()
                    - font.stringWidth(rightLabel)) / 2;
            int y = screenHeight
                    - (buttonHeight - font.getHeight()) / 2;
            g.setColor(0xffffff);
            g.drawString(rightLabel, x, y, Graphics.RIGHT | Graphics.BOTTOM);
        }
        
        if (leftLabel != null)
        {
            g.setColor(0xcd3400);
            g.drawLine(leftButtonBounds.getRight() - 1, screenHeight - (buttonHeight - 1),
                    leftButtonBounds.getRight() - 1, screenHeight);
            g.setColor(0xff9900);
            g.drawLine(leftButtonBounds.getRight(), screenHeight - (buttonHeight - 1),
                    leftButtonBounds.getRight(), screenHeight);
            // Left-anchored at half the spare width of the left button, which starts at x 0.
            x = (leftButtonBounds.getWidth() - font.stringWidth(leftLabel)) / 2;
            int y = screenHeight - (buttonHeight - font.getHeight()) / 2;
            g.setColor(0xffffff);
            g.drawString(leftLabel, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

	public void onKeyEvent(int keyCode) {
	}
}// class

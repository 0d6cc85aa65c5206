/*
 * Drives one progress bar through two phases. fetchAndPlay downloads a file on its own thread and
 * calls startTransfer, addBytes and endTransfer, which start a ProgressThread and notify lock once
 * per 4096-byte block. Then it either decodes an image into picture or calls play, which starts a
 * Player and a ProgressTimer that steps once per second. The transferring flag is static and so
 * shared by every instance, while running and the player belong to each instance and are cleared
 * by stop, finish or a player error.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Progress of a received voice message or media file, shown as one bar on a list screen: first
 * the transfer (ProgressThread: one step per 4096-byte block, startTransfer/addBytes/endTransfer),
 * then the playback (ProgressTimer: one step per second of the media, play/stop); a picture is
 * kept to be shown instead (getPicture). The bar is both the view the threads update and the
 * playback they report to; only one transfer runs at a time.
 */
public class Player2 implements PlayerListener
{
    /** The progress bar: a full-width SegmentBar whose maximum is its width in pixels. */
    public static class Bar extends SegmentBar
    {
        public Bar(ListScreen screen, String label)
        {
            super(0, 20, 2, 2, 2, 2, screen, MediaPlayerHelper.fontSmall, label, 8);
            setReadOnly(true);
        }

        public int getMaxValue()
        {
            // one segment: the content width is the segment width plus its 2-pixel gap
            return getContentWidth() - 2;
        }

        public void complete()
        {
            setToMax();
        }
    }

    /**
     * Static, so one flag covers all instances; volatile so that writes from the fetch thread are
     * seen by readers of isPlaying.
     */
    private static volatile boolean transferring = false;

    private final Bar      bar;
    /**
     * Monitor that addBytes notifies once per completed block and that endTransfer notifies all on
     * to end the transfer.
     */
    private final Object   lock = new Object();
    private int            totalBytes;
    /**
     * chunkCount is changed only through the static accessors below, while signalledChunks counts
     * the notices addBytes has sent.
     */
    private int            chunkCount;
    private int            receivedBytes;
    private int            signalledChunks;
    private Thread         progressThread;
    private Player         player;
    /**
     * Volatile because play sets it on the fetch thread, while stop, finish and getPlayback can
     * run on other threads.
     */
    private volatile boolean running;
    /**
     * The media length rounded up to whole seconds, at least 1; read through getElapsed.
     */
    private int            seconds;
    private Image          picture;

    public Player2(ListScreen screen, String label)
    {
        bar = new Bar(screen, label);
    }

    /** The bar to add to the screen. */
    public Bar getProgressBar()
    {
        return bar;
    }

    /** This playback while its media plays, else null. */
    public Player2 getPlayback()
    {
        // running alone decides, so after stop or finish this gives null even while the bar still
        // shows progress.
        return running ? this : null;
    }

    /** The fetched file when it is a picture, else null. */
    public Image getPicture()
    {
        return picture;
    }

    /** The bar's maximum, the scale the playback progress is reported in. */
    public int getDuration()
    {
        return bar.getMaxValue();
    }

    public void updateProgress(int value)
    {
        bar.setValue(value);
    }

    /** The media has played to its end: the bar is full and the player is released. */
    public void finish()
    {
        // running is cleared before closing, so getPlayback stops returning this while the player
        // is released.
        running = false;
        bar.complete();
        closePlayer();
    }

    /** Starts the transfer progress for a file of the given size. */
    public void startTransfer(int total)
    {
        totalBytes = total;
        receivedBytes = 0;
        signalledChunks = 0;
        bar.setValue(0);
        // The flag and counters are set before the thread starts, so it never sees the values of a
        // previous transfer.
        transferring = true;
        progressThread = new ProgressThread(this);
        progressThread.start();
    }

    /** Counts received bytes; each completed 4096-byte block (and the last partial one) is one step. */
    public void addBytes(int count)
    {
        receivedBytes += count;
        // With 10000 total bytes, done is 1 after 4096 bytes and 2 after 8192, and at 10000 the
        // last partial block counts: (10000 + 4095) / 4096 = 3.
        int done = receivedBytes >= totalBytes ? (totalBytes + 4095) / 4096 : receivedBytes / 4096;
        while (signalledChunks < done)
        {
            // One notice per block, each under the lock as notify requires, so a jump of several
            // blocks in one read sends several notices.
            signalledChunks++;
            synchronized (lock)
            {
                lock.notify();
            }
        }
        // Reaching the total ends the transfer at once, without waiting for the stream to end.
        if (receivedBytes >= totalBytes)
        {
            endTransfer();
        }
    }

    /**
     * Ends the transfer (complete or broken off): releases the progress thread, waits for its
     * last step, then fills the bar when all bytes arrived (steps whose notice came before the
     * thread waited are not counted by it).
     */
    public void endTransfer()
    {
        // Guarded by the shared flag, so a second call after the transfer has ended does nothing.
        if (transferring)
        {
            transferring = false;
            synchronized (lock)
            {
                lock.notifyAll();
            }
            // The progress thread is never joined from itself, and the join waits at most one
            // second.
            if (progressThread != null && progressThread != Thread.currentThread())
            {
                try
                {
                    progressThread.join(1000);
                }
                catch (InterruptedException e)
                {
                    // go on without the last step
                }
            }
            progressThread = null;
            // A broken-off transfer leaves the bar at the last step shown; only a complete one
            // fills it.
            if (receivedBytes >= totalBytes)
            {
                bar.complete();
            }
        }
    }

    /**
     * Fetches a received voice message or media file over HTTP on its own thread, with the
     * transfer progress, then plays it with the playback progress (a picture is kept instead and
     * the bar's screen laid out again and repainted). The content type is the HTTP answer's,
     * "audio/x-wav" when it names none. Returns at once; false from isRunning and an
     * empty bar after the transfer mean the media could not be fetched or played.
     */
    public void fetchAndPlay(final String url)
    {
        new Thread()
        {
            public void run()
            {
                HttpConnection http = null;
                try
                {
                    http = (HttpConnection) Connector.open(url);
                    if (http.getResponseCode() != HttpConnection.HTTP_OK)
                    {
                        // Any status other than 200 is handled like a read failure: the transfer
                        // is ended and nothing plays.
                        throw new IOException("HTTP " + http.getResponseCode());
                    }
                    String type = http.getType();
                    if (type == null || type.length() == 0)
                    {
                        type = "audio/x-wav";
                    }
                    else if (type.indexOf(';') != -1)
                    {
                        // Parameters are cut off, so "audio/amr; rate=8000" becomes "audio/amr".
                        type = type.substring(0, type.indexOf(';')).trim();
                    }
                    // getLength gives -1 when the server sends no length; then the buffer starts
                    // at 4096 bytes and the transfer total is Integer.MAX_VALUE, so only whole
                    // blocks step the bar until the stream ends.
                    int length = (int) http.getLength();
                    InputStream in = http.openInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream(length > 0 ? length : 4096);
                    startTransfer(length > 0 ? length : Integer.MAX_VALUE);
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                    {
                        data.write(buffer, 0, n);
                        addBytes(n);
                    }
                    in.close();
                    if (length <= 0)
                    {
                        // the size was unknown: the transfer ends with what arrived
                        totalBytes = receivedBytes;
                    }
                    // With an unknown size, totalBytes has just been set to the bytes received, so
                    // this call fills the bar.
                    endTransfer();
                    if (type.startsWith("image/"))
                    {
                        byte[] bytes = data.toByteArray();
                        picture = Image.createImage(bytes, 0, bytes.length);
                        bar.screen.reinitialize();
                        AppState.getInstance().repaint();
                    }
                    else
                    {
                        play(data.toByteArray(), type);
                    }
                }
                catch (IOException e)
                {
                    endTransfer();
                }
                catch (MediaException e)
                {
                    endTransfer();
                }
                finally
                {
                    // The connection is closed on every path, including after a bad status or a
                    // failed read.
                    if (http != null)
                    {
                        try
                        {
                            http.close();
                        }
                        catch (IOException e)
                        {
                            // closed
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Plays the media (e.g. "audio/x-wav") and starts the playback progress, one step per second
     * until its duration has passed.
     */
    public void play(byte[] media, String contentType) throws IOException, MediaException
    {
        // Any earlier player of this instance is closed first, so only one plays per bar.
        stop();
        Player p = Manager.createPlayer(new ByteArrayInputStream(media), contentType);
        if (p == null)
        {
            throw new MediaException(contentType);
        }
        p.addPlayerListener(this);
        p.realize();
        // Both states are reached before the duration is read and before start, so a failure
        // throws to the caller before running is set.
        p.prefetch();
        long duration = p.getDuration();
        // Microseconds are rounded up: 2500000 gives (2500000 + 999999) / 1000000 = 3 seconds,
        // while TIME_UNKNOWN or anything up to one second gives 1.
        seconds = duration == Player.TIME_UNKNOWN ? 1 : (int) Math.max(1, (duration + 999999) / 1000000);
        // The player is stored only once it is ready, so a failure above leaves the field null, as
        // stop left it.
        player = p;
        bar.setValue(0);
        running = true;
        p.start();
        new ProgressTimer(this).start();
    }

    /** Stops the playback before its end. */
    public void stop()
    {
        running = false;
        closePlayer();
    }

    public void playerUpdate(Player source, String event, Object data)
    {
        // Errors and a lost device stop playback; other events, END_OF_MEDIA included, are ignored
        // here.
        if (event.equals(PlayerListener.ERROR) || event.equals(PlayerListener.DEVICE_UNAVAILABLE))
        {
            stop();
        }
    }

    /**
     * Synchronized because stop and finish can be called from different threads; the null check
     * keeps a second close from reaching a closed player.
     */
    private synchronized void closePlayer()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }

    // Members the progress threads read: the transfer's block counts and lock, the playback's
    // length in seconds, and the bar/playback (this object) under the names they use.

    public static boolean isPlaying()
    {
        // Reports the shared transfer flag, so it is true while any instance is transferring.
        return transferring;
    }

    public static boolean isRunning(Player2 p)
    {
        return p.running;
    }

    public static int getTotalBytes(Player2 p)
    {
        return p.totalBytes;
    }

    public static int getChunkCount(Player2 p)
    {
        return p.chunkCount;
    }

    public static void setChunkCount(Player2 p, int count)
    {
        p.chunkCount = count;
    }

    public static void addChunk(Player2 p)
    {
        p.chunkCount++;
    }

    public static Object getLock(Player2 p)
    {
        return p.lock;
    }

    public static int getElapsed(Player2 p)
    {
        return p.seconds;
    }

    public static Player2 getLimitView(Player2 p)
    {
        return p;
    }

    public static Player2 getStepView(Player2 p)
    {
        return p;
    }

    public static Player2 getScaleView(Player2 p)
    {
        return p;
    }

    public static Player2 getCurrentView(Player2 p)
    {
        return p;
    }

    public static Player2 getProgressView(Player2 p)
    {
        return p;
    }

    public static Player2 getAltProgressView(Player2 p)
    {
        return p;
    }

    public static Player2 getFinishView(Player2 p)
    {
        return p;
    }

    public static Player2 getPlayer(Player2 p)
    {
        return p;
    }

    public static Player2 getMedia(Player2 p)
    {
        return p;
    }

    public static Player2 getSource(Player2 p)
    {
        return p;
    }

    public static Player2 getControl(Player2 p)
    {
        return p;
    }

    public static Player2 getProgressListener(Player2 p)
    {
        return p;
    }

    public static Player2 getTimeListener(Player2 p)
    {
        return p;
    }

    public static Player2 getFinishListener(Player2 p)
    {
        return p;
    }
}

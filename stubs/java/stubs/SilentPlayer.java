/*
 * Plays nothing: start runs a thread that sleeps through the rest of the WAV-derived duration,
 * then fires endOfMedia and drops back to prefetched, unless stop or close has cleared or replaced
 * that thread first.
 */
package stubs;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Audio stand-in for a host without a sound device (where MicroEmulator's sampled audio player
 * cannot open a line): a Player that plays silently for the media's duration (read from a WAV
 * header; 0 for other content) and then reports endOfMedia, like a real player would.
 */
public class SilentPlayer implements Player
{
    private final String contentType;
    private final long   duration;
    private final Vector listeners = new Vector();
    private int          state     = UNREALIZED;
    private long         mediaTime = 0;
    private long         startedAt;
    private Thread       clock;

    public SilentPlayer(byte[] media, String contentType)
    {
        this.contentType = contentType;
        this.duration = wavDuration(media);
    }

    /** Microseconds of a RIFF/WAVE file's data chunk at its byte rate, or 0. */
    static long wavDuration(byte[] b)
    {
        if (b.length < 44 || b[0] != 'R' || b[1] != 'I' || b[2] != 'F' || b[3] != 'F')
        {
            return 0;
        }
        long byteRate = le(b, 28);
        int at = 12;
        while (at + 8 <= b.length && byteRate > 0)
        {
            long size = le(b, at + 4);
            if (b[at] == 'd' && b[at + 1] == 'a' && b[at + 2] == 't' && b[at + 3] == 'a')
            {
                size = Math.min(size, b.length - at - 8);
                return size * 1000000L / byteRate;
            }
            at += 8 + (int) size + (int) (size & 1);
        }
        return 0;
    }

    private static long le(byte[] b, int at)
    {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    public synchronized void realize() throws MediaException
    {
        check();
        if (state == UNREALIZED)
        {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException
    {
        realize();
        if (state == REALIZED)
        {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException
    {
        prefetch();
        if (state == STARTED)
        {
            return;
        }
        if (mediaTime >= duration)
        {
            mediaTime = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        final long remaining = (duration - mediaTime) / 1000;
        clock = new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(remaining);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                reachEnd(this);
            }
        };
        fire(PlayerListener.STARTED, new Long(mediaTime));
        clock.start();
    }

    private void reachEnd(Thread from)
    {
        synchronized (this)
        {
            if (clock != from || state != STARTED)
            {
                return;
            }
            clock = null;
            mediaTime = duration;
            state = PREFETCHED;
        }
        fire(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    public void stop() throws MediaException
    {
        synchronized (this)
        {
            check();
            if (state != STARTED)
            {
                return;
            }
            mediaTime = getMediaTime();
            state = PREFETCHED;
            if (clock != null)
            {
                clock.interrupt();
                clock = null;
            }
        }
        fire(PlayerListener.STOPPED, new Long(mediaTime));
    }

    /**
     * Deallocate does nothing while the player is started, unlike a real Player, which stops first
     * and then returns to realized.
     */
    public synchronized void deallocate()
    {
        if (state == PREFETCHED)
        {
            state = REALIZED;
        }
    }

    public void close()
    {
        synchronized (this)
        {
            if (state == CLOSED)
            {
                return;
            }
            state = CLOSED;
            if (clock != null)
            {
                clock.interrupt();
                clock = null;
            }
        }
        fire(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException
    {
        check();
        mediaTime = Math.max(0, Math.min(duration, now));
        startedAt = System.currentTimeMillis();
        return mediaTime;
    }

    public synchronized long getMediaTime()
    {
        if (state == STARTED)
        {
            return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
        }
        return mediaTime;
    }

    public synchronized int getState()
    {
        return state;
    }

    /**
     * For media that is not WAV this gives 0, where a real Player reports TIME_UNKNOWN when it
     * cannot tell the duration.
     */
    public long getDuration()
    {
        return duration;
    }

    public String getContentType()
    {
        return contentType;
    }

    /**
     * The count is ignored and playback never repeats, while a real Player plays the media the
     * given number of times.
     */
    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
        if (listener != null)
        {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    public Control[] getControls()
    {
        return new Control[0];
    }

    public Control getControl(String type)
    {
        return null;
    }

    private void check()
    {
        if (state == CLOSED)
        {
            throw new IllegalStateException("player closed");
        }
    }

    private void fire(String event, Object data)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}

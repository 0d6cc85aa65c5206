package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Camera stand-in (this host has no camera): the Player that Manager.createPlayer("capture://image")
 * and ("capture://video") return, and its VideoControl (getControl("VideoControl")). The source is
 * 176x144; getSnapshot returns a generated PNG (a colour gradient with a frame counter pattern) of the
 * size the encoding string asks ("encoding=png&width=W&height=H"), else the source size.
 */
public class CameraPlayer implements Player, VideoControl
{
    public static final String LOCATOR_PREFIX = "capture://";
    public static final String ENCODINGS      = "encoding=png&width=176&height=144 encoding=png&width=352&height=288";
    private static final int   SOURCE_WIDTH   = 176;
    private static final int   SOURCE_HEIGHT  = 144;
    private static int         frames         = 0;

    private final Vector       listeners      = new Vector();
    private int                state          = UNREALIZED;
    private boolean            visible;

    public CameraPlayer(String locator) throws MediaException
    {
        if (!locator.equals("capture://image") && !locator.equals("capture://video"))
        {
            throw new MediaException("no such capture device: " + locator);
        }
    }

    // ---- Player

    public void realize() throws MediaException
    {
        checkOpen();
        if (state == UNREALIZED)
        {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException
    {
        realize();
        if (state == REALIZED)
        {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException
    {
        prefetch();
        if (state != STARTED)
        {
            state = STARTED;
            fire(PlayerListener.STARTED, new Long(0));
        }
    }

    public void stop() throws MediaException
    {
        checkOpen();
        if (state == STARTED)
        {
            state = PREFETCHED;
            fire(PlayerListener.STOPPED, new Long(0));
        }
    }

    public void deallocate()
    {
        if (state == PREFETCHED || state == STARTED)
        {
            state = REALIZED;
        }
    }

    public void close()
    {
        if (state != CLOSED)
        {
            state = CLOSED;
            fire(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException
    {
        throw new MediaException("capture: no media time");
    }

    public long getMediaTime()
    {
        return TIME_UNKNOWN;
    }

    public int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return "image/png";
    }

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
        return state == UNREALIZED || state == CLOSED ? new Control[0] : new Control[] { this };
    }

    public Control getControl(String type)
    {
        if (state == UNREALIZED || state == CLOSED)
        {
            throw new IllegalStateException("player not realized");
        }
        if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl"))
        {
            return this;
        }
        return null;
    }

    // ---- VideoControl

    public Object initDisplayMode(int mode, Object arg)
    {
        return null;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public int getSourceWidth()
    {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight()
    {
        return SOURCE_HEIGHT;
    }

    public byte[] getSnapshot(String imageType) throws MediaException
    {
        checkOpen();
        if (state == UNREALIZED)
        {
            throw new IllegalStateException("player not realized");
        }
        int width = SOURCE_WIDTH;
        int height = SOURCE_HEIGHT;
        if (imageType != null)
        {
            if (imageType.indexOf("encoding=") != -1 && imageType.indexOf("png") == -1)
            {
                throw new MediaException("unsupported encoding: " + imageType);
            }
            width = readNumber(imageType, "width=", width);
            height = readNumber(imageType, "height=", height);
        }
        try
        {
            return png(width, height, ++frames);
        }
        catch (IOException e)
        {
            throw new MediaException(e.toString());
        }
    }

    // ---- helpers

    private void checkOpen()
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

    private static int readNumber(String text, String key, int fallback)
    {
        int at = text.indexOf(key);
        if (at == -1)
        {
            return fallback;
        }
        int end = at + key.length();
        while (end < text.length() && Character.isDigit(text.charAt(end)))
        {
            end++;
        }
        try
        {
            int value = Integer.parseInt(text.substring(at + key.length(), end));
            return value > 0 && value <= 2048 ? value : fallback;
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    /** An RGB PNG: a gradient with stripes that move with the frame number. */
    static byte[] png(int width, int height, int frame) throws IOException
    {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++)
        {
            deflate.write(0);
            for (int x = 0; x < width; x++)
            {
                boolean stripe = ((x + y + frame * 8) / 16) % 2 == 0;
                deflate.write(x * 255 / width);
                deflate.write(y * 255 / height);
                deflate.write(stripe ? 200 : 80);
            }
        }
        deflate.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", raw.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException
    {
        byte[] name = type.getBytes("US-ASCII");
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }
}

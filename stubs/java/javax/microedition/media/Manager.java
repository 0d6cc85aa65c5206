package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stubs.CameraPlayer;
import stubs.SilentPlayer;

/**
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (a final class whose
 * createPlayer(String) answers every locator with null, so it cannot be extended). It keeps that
 * class's behaviour (sampled audio and MIDI players from a stream, tones) and adds the camera: the
 * locators "capture://image" and "capture://video" give the camera stand-in, stubs.CameraPlayer.
 * Where the host has no sound device (the sampled audio or MIDI player cannot open its line), the
 * stream gets the silent stand-in, stubs.SilentPlayer. Other content types throw MediaException
 * (as JSR-135 specifies; MicroEmulator answered null). It takes effect when these classes come
 * before the microemu-midp jar on the class path.
 */
public final class Manager
{
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    static
    {
        if (System.getProperty("video.snapshot.encodings") == null)
        {
            System.setProperty("video.snapshot.encodings", CameraPlayer.ENCODINGS);
        }
    }

    public static String[] getSupportedContentTypes(String protocol)
    {
        if ("capture".equals(protocol))
        {
            return new String[] { "image/png" };
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType)
    {
        if ("image/png".equals(contentType))
        {
            return new String[] { "capture" };
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (locator != null && locator.startsWith(CameraPlayer.LOCATOR_PREFIX))
        {
            return new CameraPlayer(locator);
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        if (stream == null || type == null)
        {
            throw new IllegalArgumentException("stream and type are required");
        }
        boolean sampled = type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg");
        if (!sampled && !type.equals("audio/midi"))
        {
            throw new MediaException("unsupported content type " + type);
        }
        byte[] media = readAll(stream);
        Player player;
        try
        {
            if (sampled)
            {
                SampledAudioPlayer sampledPlayer = new SampledAudioPlayer();
                sampledPlayer.open(new ByteArrayInputStream(media), type);
                player = sampledPlayer;
            }
            else
            {
                MidiAudioPlayer midiPlayer = new MidiAudioPlayer();
                midiPlayer.open(new ByteArrayInputStream(media), type);
                player = midiPlayer;
            }
        }
        catch (RuntimeException noSoundDevice)
        {
            player = new SilentPlayer(media, type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    private static byte[] readAll(InputStream stream) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException
    {
        pcTone.play(note, duration, volume);
    }
}

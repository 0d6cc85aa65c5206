/*
 * Keeps one lazily made device object around a full-screen canvas, whose size stands for the
 * screen size and which shows the camera's video. The camera registers itself with setCamera, and
 * from then on the canvas routes the soft keys and fire to it: right closes, left or fire
 * captures. Sound and platform queries answer from fixed values, the system properties and the
 * saved settings.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The device: screen size (measured on a full-screen canvas, which also serves as the camera's
 * video canvas and takes its keys), platform name, and the sound format of the notification
 * sounds (short WAV resources, "/name.wav"), muted by the sound preference of Settings.
 */
public class Controller
{
    private static Controller instance = null;
    private final Canvas      canvas;
    private String            captureContentType = null;
    private MediaScreen       camera = null;

    private Controller()
    {
        // Painting fills the whole canvas with black, so nothing of an earlier screen shows
        // through.
        canvas = new Canvas()
        {
            protected void paint(Graphics g)
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            /** Full screen, the soft keys come here, not to the camera's Commands. */
            protected void keyPressed(int keyCode)
            {
                // Read into a local once, so a setCamera(null) from another thread between the
                // check and the call cannot leave a null to call on.
                MediaScreen shown = camera;
                if (shown == null)
                {
                    return;
                }
                if (keyCode == AppState.rightSoftKeyCode)
                {
                    shown.close();
                }
                else if (keyCode == AppState.leftSoftKeyCode || getGameAction(keyCode) == FIRE)
                {
                    shown.capture();
                }
            }
        };
        // Full-screen mode makes getWidth and getHeight report the larger full-screen area, which
        // getScreenWidth relies on.
        canvas.setFullScreenMode(true);
    }

    /**
     * Synchronized so two threads asking at the same moment cannot make two canvases.
     */
    public static synchronized Controller getInstance()
    {
        if (instance == null)
        {
            instance = new Controller();
        }
        return instance;
    }

    public static int getScreenWidth()
    {
        return getInstance().getWidth();
    }

    public static Display getDisplay()
    {
        return Nimbuzz.getDisplay();
    }

    public int getWidth()
    {
        return canvas.getWidth();
    }

    public int getHeight()
    {
        return canvas.getHeight();
    }

    /** The canvas the camera's video is shown on. */
    public Canvas getCanvas()
    {
        return canvas;
    }

    /** The camera shown on the canvas, which takes its keys (null: none). */
    void setCamera(MediaScreen screen)
    {
        camera = screen;
    }

    public String getPlatformName()
    {
        // System.getProperty gives null when the device does not define the property.
        return System.getProperty("microedition.platform");
    }

    public String getSoundContentType()
    {
        return "audio/x-wav";
    }

    public String getSoundExtension()
    {
        return "wav";
    }

    public boolean isSoundMuted()
    {
        // Read from the settings on each call, so a change takes effect with the next sound.
        return Settings.getPreferences().soundMuted;
    }

    /** Records the content type audio capture uses (voice recording). */
    public void setCaptureContentType(String contentType)
    {
        captureContentType = contentType;
    }
}

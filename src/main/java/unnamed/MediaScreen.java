/*
 * Drives a capture session. open creates a capture player, puts its video on the shared canvas and
 * installs take and back commands; take starts a SnapshotThread, whose result comes back through
 * onSnapshot, while back or any failure goes through close. Both ends run restoreScreen, which
 * removes the commands and listener, unregisters the camera from Controller and returns to the
 * displayable that was current before open. The image bytes are sent with the constructor's
 * encoding, or with the helper's default when that is empty, and static accessors read and replace
 * the camera's fields from outside an instance.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera: shows the capture player's video on the device canvas and takes a snapshot
 * (SnapshotThread), which is kept as the preview bytes (MediaPlayerHelper.getPreviewBytes) for
 * the display to send. Errors are shown through the display with this screen as the callback.
 */
public class MediaScreen
{
    private final AppState display;
    private final String   encoding;
    private Player         player;
    private VideoControl   videoControl;
    private Displayable    previous;
    private Command        take;
    private Command        back;

    /**
     * encoding: one of MediaPlayerHelper.getSnapshotEncodings ("encoding=...&width=...&height=..."),
     * or "" for the device's preferred one.
     */
    public MediaScreen(AppState display, String encoding)
    {
        this.display = display;
        // Null is turned into "" here, so onSnapshot can test the length without a null check.
        this.encoding = encoding == null ? "" : encoding;
    }

    /**
     * Opens the camera (capture://image, else capture://video) and shows its video full screen,
     * with a command that takes the snapshot and one that closes the camera. Returns false when
     * the device has no camera.
     */
    public boolean open()
    {
        try
        {
            try
            {
                player = Manager.createPlayer("capture://image");
            }
            catch (MediaException e)
            {
                // A device without image capture throws here; the player is cleared so the video
                // locator is tried next, and if that one throws too, the outer MediaException
                // handler closes and returns false.
                player = null;
            }
            if (player == null)
            {
                player = Manager.createPlayer("capture://video");
            }
            if (player == null)
            {
                return false;
            }
            // The player must be realized before its VideoControl can be obtained; a player
            // without one is closed again.
            player.realize();
            videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
            if (videoControl == null)
            {
                close();
                return false;
            }
            // Recorded before the canvas is made current, so restoreScreen knows where to return.
            previous = Controller.getDisplay().getCurrent();
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Controller.getInstance().getCanvas());
            take = new Command(AppController.getText((short) 427), Command.SCREEN, 1);
            back = new Command(AppController.getText((short) 6), Command.BACK, 2);
            Controller.getInstance().getCanvas().addCommand(take);
            Controller.getInstance().getCanvas().addCommand(back);
            Controller.getInstance().getCanvas().setCommandListener(new CommandListener()
            {
                public void commandAction(Command c, Displayable d)
                {
                    // Only two commands are installed, so anything but take is the back command
                    // and closes the camera.
                    if (c == take)
                    {
                        capture();
                    }
                    else
                    {
                        close();
                    }
                }
            });
            Controller.getInstance().setCamera(this);
            Controller.getDisplay().setCurrent(Controller.getInstance().getCanvas());
            // The video is made visible only once the canvas is current, and the player starts
            // last.
            videoControl.setVisible(true);
            player.start();
            return true;
        }
        catch (IOException e)
        {
            // Any failure after this point releases the player, if one was created, and undoes the
            // screen changes made so far.
            close();
            return false;
        }
        catch (MediaException e)
        {
            close();
            return false;
        }
        catch (SecurityException e)
        {
            close();
            return false;
        }
    }

    /** Takes the snapshot on its own thread; the camera is closed afterwards. */
    public void capture()
    {
        new SnapshotThread(this, this).start();
    }

    /** Closes the camera without a snapshot. */
    public void close()
    {
        if (player != null)
        {
            player.close();
        }
        player = null;
        videoControl = null;
        restoreScreen();
    }

    /** Called by SnapshotThread with the snapshot bytes, which the display sends. */
    void onSnapshot(byte[] image)
    {
        Settings.setData(image);
        restoreScreen();
        // The screen is restored before sending, so the send runs with the previous displayable
        // current; an empty encoding means the device default from the helper.
        display.sendSnapshot(image, encoding.length() > 0 ? encoding : MediaPlayerHelper.getSnapshotEncoding());
    }

    private void restoreScreen()
    {
        Controller.getInstance().getCanvas().removeCommand(take);
        Controller.getInstance().getCanvas().removeCommand(back);
        Controller.getInstance().getCanvas().setCommandListener(null);
        Controller.getInstance().setCamera(null);
        // previous is cleared after use, so a second close or restore leaves the current
        // displayable alone.
        if (previous != null)
        {
            Controller.getDisplay().setCurrent(previous);
            previous = null;
        }
    }

    static String getEncoding(MediaScreen screen)
    {
        return screen.encoding;
    }

    static VideoControl getVideoControl(MediaScreen screen)
    {
        return screen.videoControl;
    }

    static AppState getDisplay(MediaScreen screen)
    {
        return screen.display;
    }

    static AppState getMediaErrorDisplay(MediaScreen screen)
    {
        return screen.display;
    }

    static AppState getSecurityErrorDisplay(MediaScreen screen)
    {
        return screen.display;
    }

    static Player getPlayer(MediaScreen screen)
    {
        return screen.player;
    }

    static void setPlayer(MediaScreen screen, Player player)
    {
        screen.player = player;
    }

    static void setVideoControl(MediaScreen screen, VideoControl control)
    {
        screen.videoControl = control;
    }
}

package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135's VideoControl, which no MicroEmulator 2.0.4 jar holds: only the members
 * the program calls, with the JSR-135 signatures. The camera stand-in (stubs.CameraPlayer)
 * implements it.
 */
public interface VideoControl extends Control
{
    /** Video drawn directly on a Canvas given as the argument. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();

    /** The current frame encoded as the "encoding=...&width=...&height=..." string asks (null: default). */
    byte[] getSnapshot(String imageType) throws MediaException;
}

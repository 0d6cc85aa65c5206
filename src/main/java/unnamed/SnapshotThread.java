/*
 * Background thread that takes one snapshot from a MediaScreen's video control, hands the bytes to
 * the callback screen and shows an alert with their formatted size. Media and security failures
 * show an error message with the callback as listener. The finally block closes the player, if
 * any, and clears the player and video control references.
 */
package unnamed;

import javax.microedition.media.MediaException;

class SnapshotThread extends Thread {

    SnapshotThread(MediaScreen owner, MediaScreen listener) {
        screen = owner;
        callback = listener;
    }

    public void run() {
        String encoding = MediaScreen.getEncoding(screen);
        // When the screen holds no encoding, one is built from the helper's snapshot encoding.
        if (encoding.equals("")) encoding = (new StringBuffer()).append("encoding=").append(MediaPlayerHelper.getSnapshotEncoding()).toString();
        try {
            byte snapshot[] = MediaScreen.getVideoControl(screen).getSnapshot(encoding);
            String size = TextUtil.formatSize(snapshot.length);
            callback.onSnapshot(snapshot);
            MediaScreen.getDisplay(screen).showAlert(AppController.formatString((short) 387, size), false, false);
        } catch (MediaException e) {
            MediaScreen.getMediaErrorDisplay(screen).showMessage(40, null, AppController.getString((short) 300), callback);
        } catch (SecurityException e) {
            MediaScreen.getSecurityErrorDisplay(screen).showMessage(40, null, AppController.getString((short) 317), callback);
        } catch (OutOfMemoryError e) {
            AppState.showOutOfMemory();
        } finally {
            // Runs after success or any failure, so the camera player is released and its
            // references dropped each time.
            if (MediaScreen.getPlayer(screen) != null) MediaScreen.getPlayer(screen).close();
            MediaScreen.setPlayer(screen, null);
            MediaScreen.setVideoControl(screen, null);
        }
    }

    private final MediaScreen screen;
    private final MediaScreen callback;
}

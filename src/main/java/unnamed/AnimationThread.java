/*
 * Loops on its own thread: it moves the status screen's throbber one frame on, asks for a repaint
 * and sleeps, until it is halted or interrupted or the screen stops animating.
 */
package unnamed;

/**
 * Steps the throbber of the status screen while it animates.
 */
public class AnimationThread extends Thread
{
    /** Number of throbber frames the status screen holds. */
    private static final int FRAMES = 6;

    /** Time one frame is shown, in milliseconds. */
    private static final int FRAME_TIME = 150;

    private final StatusScreen screen;
    private volatile boolean running = true;

    public AnimationThread(StatusScreen screen)
    {
        this.screen = screen;
    }

    /** Stops the loop after the current frame. */
    public void halt()
    {
        running = false;
        // The interrupt cuts the current sleep short, so halting does not wait up to a full frame
        // time.
        interrupt();
    }

    public void run()
    {
        int frame = 0;
        while (running && screen.isAnimating())
        {
            // Cycles through 1, 2 and on up to 5, then 0; the first frame shown is 1.
            frame = (frame + 1) % FRAMES;
            StatusScreen.setThrobberIndex(screen, frame);
            AppState.getInstance().repaint(screen);
            try
            {
                Thread.sleep(FRAME_TIME);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}

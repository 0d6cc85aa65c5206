/*
 * Tracks a pointer drag as the last step, the total distance and a sample count, and turns the
 * last step into a fling run by a Timer that adds a shrinking velocity to a pending offset every
 * 40 ms. The paint code drains that offset with consumeOffset, and press and reset stop a fling.
 * Every method that touches motion state is synchronized, because the timer thread and the UI
 * thread both use it. A static mode value, shared by all instances, and a per-instance flag list
 * sit beside the scrolling state.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Drag and fling scrolling. A drag reports pointer y positions; the velocity is the last
 * movement in pixels (positive when the pointer moves down). A fling keeps moving with a decaying
 * velocity: each tick adds the velocity to an offset the list takes (and clears) when it paints,
 * and asks for a repaint.
 *
 * <p>The same type also describes one resource (client connection) of a roster contact: its kind,
 * its presence state code and the feature flags it announced.</p>
 */
public class KineticScroller
{
    /** Mode the next roster/contact view opens in (1 = first page, 2 = second page). */
    private static int mode = 1;

    /** Interval of the fling timer in milliseconds. */
    private static final int TICK = 40;

    /** Resource kind (2 = a client of this service) and presence state code of a resource. */
    public int kind, stateCode;

    /** Feature flags a resource announced. */
    private final Vector flags = new Vector();

    /** Screen (ListScreen) or display manager (AppState) that repaints while flinging. */
    private final Object target;

    /**
     * All motion fields are guarded by this object's lock.
     */
    private int lastY, velocity, dragDistance, samples, pending;
    private Timer timer;

    public KineticScroller(Object target)
    {
        this.target = target;
    }

    /** Sets the mode the next roster or contact view opens in. */
    public static void setMode(int m)
    {
        // One static field for the whole program; setTarget, setEditMode and select all write the
        // same value.
        mode = m;
    }

    public static void setTarget(int m)
    {
        setMode(m);
    }

    public static void setEditMode(int m)
    {
        setMode(m);
    }

    public static void select(int m)
    {
        setMode(m);
    }

    /** Mode last set by setMode/setTarget/setEditMode/select. */
    public static int getMode()
    {
        return mode;
    }

    /** Pointer pressed at y: stops a fling and starts a new drag. */
    public synchronized void press(int y)
    {
        // A touch during a fling stops it and drops any motion not yet painted.
        reset();
        lastY = y;
        dragDistance = 0;
        samples = 0;
    }

    public void start(int y)
    {
        press(y);
    }

    public void pointerPressed(int y)
    {
        press(y);
    }

    /** Pointer dragged to y. */
    public synchronized void drag(int y)
    {
        // Press at 100, drag to 110 then to 125: velocity ends at 15, dragDistance at 25 and
        // samples at 2; a drag upwards adds to the distance as a positive amount.
        velocity = y - lastY;
        dragDistance += velocity < 0 ? -velocity : velocity;
        samples++;
        lastY = y;
    }

    public void track(int y)
    {
        drag(y);
    }

    public void pointerDragged(int y)
    {
        drag(y);
    }

    public synchronized int getVelocity()
    {
        return velocity;
    }

    public int getSpeed()
    {
        return getVelocity();
    }

    /** Pixels the pointer moved since it was pressed. */
    public synchronized int getDragDistance()
    {
        return dragDistance;
    }

    public int getMomentum()
    {
        return getDragDistance();
    }

    /** Number of drag positions since the pointer was pressed. */
    public synchronized int getSampleCount()
    {
        return samples;
    }

    /** Starts the fling with the last drag velocity. */
    public synchronized void fling()
    {
        // There is nothing to fling when the last step was 0; a second call while the timer runs
        // is ignored, so only one timer ever exists.
        if (velocity == 0 || timer != null)
        {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                tick();
            }
        }, TICK, TICK);
    }

    public void startFling()
    {
        fling();
    }

    private void tick()
    {
        synchronized (this)
        {
            pending += velocity;
            // Integer division shrinks 15 to 13, 11, 9, 8, 7, 6, 5, 4, 3, 2, 1 and 0, adding 84
            // pixels in all over twelve ticks; negative velocities shrink the same way because
            // Java rounds toward zero.
            velocity = velocity * 9 / 10;
            if (velocity == 0)
            {
                stopTimer();
            }
        }
        // The repaint is asked for after the lock is released, so this object is not locked while
        // the repaint request runs.
        if (target instanceof ListScreen)
        {
            ((ListScreen) target).requestRepaint();
        }
        else
        {
            AppState.getInstance().repaint();
        }
    }

    private void stopTimer()
    {
        if (timer != null)
        {
            // Called only with the lock held; cancelling from inside the timer's own task is
            // allowed and ends the timer after this run.
            timer.cancel();
            timer = null;
        }
    }

    public synchronized boolean isScrolling()
    {
        // Stays true after the timer stops until the paint code takes the last offset, so the
        // final movement is not lost.
        return timer != null || pending != 0;
    }

    public boolean isMoving()
    {
        return isScrolling();
    }

    /** Returns the distance flung since the last call and clears it. */
    public synchronized int consumeOffset()
    {
        // Read and clear under one lock, so every flung pixel is handed out exactly once;
        // getOffset and getStep clear it too, so none of them can be used just to peek.
        int p = pending;
        pending = 0;
        return p;
    }

    public int getOffset()
    {
        return consumeOffset();
    }

    public int getStep()
    {
        return consumeOffset();
    }

    /** Stops any fling and forgets its motion. */
    public synchronized void reset()
    {
        stopTimer();
        // Clearing velocity also makes a later fling do nothing until the next drag.
        velocity = 0;
        pending = 0;
    }

    public void stop()
    {
        reset();
    }

    /** Adds a feature flag the resource announced. */
    public void addFlag(String flag)
    {
        // Null and duplicate flags are ignored, so each flag is stored once; hasFlag compares with
        // equals.
        if (flag != null && !flags.contains(flag))
        {
            flags.addElement(flag);
        }
    }

    public boolean hasFlag(String flag)
    {
        return flags.contains(flag);
    }
}

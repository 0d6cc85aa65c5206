/*
 * Keeps the connection alive by writing a single space to ByteCounter's connection on a timer.
 * When there is no connection or the write throws, it marks the connection as lost. start
 * schedules two tasks: a 160-second one that always acts, and an 80-second one that acts only if
 * arm was called since the last run. All state is static and shared.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

class KeepAliveTask
  extends TimerTask
{
    /**
     * Cleared at the end of every run of either task, so arm lets at most one tick act.
     */
    private static boolean armed = false;
    private long period;
    private static Timer timer;
    private static boolean stopped = false;
    
    private KeepAliveTask(long period)
    {
        this.period = period;
    }
    
    /**
     * stopped is set before cancelling, so a task that reads it afterwards sends nothing.
     */
    public static void stop()
    {
        if (timer != null)
        {
            stopped = true;
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * Has an effect only while a timer exists; with no timer it does nothing.
     */
    public static void arm()
    {
        if ((timer != null) && (!armed)) {
            armed = true;
        }
    }
    
    public void run()
    {
        // An 80-second tick acts only when armed, while a 160-second tick always acts.
        if (((period == 80000L) && (armed)) || (period == 160000L)) {
            if (!stopped)
            {
                try
                {
                    if (ByteCounter.getConnection() == null)
                    {
                        if (ByteCounter.getIndicator() != null)
                        {
                            ByteCounter.setBusy(false);
                            ByteCounter.setConnected(false);
                            ByteCounter.getIndicator().setActive(false);
                        }
                    }
                    else {
                        ByteCounter.getConnection().sendText(" ");
                    }
                }
                catch (Exception e)
                {
                    if (ByteCounter.getIndicator() != null)
                    {
                        ByteCounter.setBusy(false);
                        ByteCounter.setConnected(false);
                        ByteCounter.getIndicator().setActive(false);
                    }
                }
                // Rebuilding the timer after each acting run puts both periods back to a full
                // interval from now.
                restart();
            }
        }
        armed = false;
    }
    
    public static void start()
    {
        timer = new Timer();
        stopped = false;
        timer.schedule(new KeepAliveTask(160000L), 160000L, 160000L);
        
        timer.schedule(new KeepAliveTask(80000L), 80000L, 80000L);
    }
    
    public static void restart()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = new Timer();
            timer.schedule(new KeepAliveTask(160000L), 160000L, 160000L);
            
            timer.schedule(new KeepAliveTask(80000L), 80000L, 80000L);
        }
    }
}

/*
 * Runs one of two deferred jobs on a Poller after sleeping the given delay in milliseconds. Action
 * 1 keeps polling the owner while Poller.hasPending is true; action 2 flushes the owner's queue,
 * sends with the session id and resets the owner's counters. Any other action value only sleeps.
 */
package unnamed;

class DelayedAction
  implements Runnable
{
    private int action;
    private int delay;
    private final Poller owner;
    
    public DelayedAction(Poller owner, int action, int delay)
    {
        this.owner = owner;
        this.action = action;
        this.delay = delay;
    }
    
    /**
     * Swallows the interrupt, so an interrupt only cuts the wait short and the thread's
     * interrupted status is not restored.
     */
    private void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {}
    }
    
    /**
     * Synchronized on this instance, so a second thread running the same object waits out the
     * first one's delay and work.
     */
    public synchronized void run()
    {
        pause(delay);
        try
        {
            switch (action)
            {
                case 1:
                    while (Poller.hasPending(owner))
                    {
                        // Waits 80 ms before each round, so the loop does not spin while
                        // hasPending stays true.
                        pause(80);
                        Poller.setPhase(owner, 1);
                        Poller.poll(owner);
                    }
                    break;
                case 2:
                    // The send and the resets happen only when something is queued; with an empty
                    // queue the owner's state is left untouched.
                    if (Poller.hasQueued(owner))
                    {
                        Poller.flushQueue(owner);
                        Poller.send(owner, true, Poller.getSessionId(owner));
                        Poller.setCount(owner, 0);
                        Poller.setIndex(owner, 0);
                        Poller.setOffset(owner, -1);
                        Poller.setRunning(owner, false);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (OutOfMemoryError oom)
        {
            // Running out of memory in either job is handed to AppState instead of ending the
            // thread with the error.
            AppState.handleOutOfMemory();
        }
    }
}

/*
 * Animates an AnimatedTextItem on its own thread until AnimatedTextItem.isReady returns true. Each
 * pass advances and wraps the frame index, requests a repaint and then sleeps away the rest of the
 * frame delay.
 */
package unnamed;

public class LoopRunner
  implements Runnable
{
  private final AnimatedTextItem owner;
  
  protected LoopRunner(AnimatedTextItem animatedTextItem) {
    owner = animatedTextItem;
  }
  
  public void run()
  {
    try {
      while (!AnimatedTextItem.isReady(owner))
      {
        long frameStart = System.currentTimeMillis();
        AnimatedTextItem.nextFrameIndex(owner);
        AnimatedTextItem.wrapFrameIndex(owner, AnimatedTextItem.getFrames(owner).length);
        owner.requestRepaint();
        long elapsed = System.currentTimeMillis() - frameStart;
        // Drawing time counts against the delay. With a 100 ms delay and 30 ms of work, the thread
        // sleeps 70 ms; work longer than the delay skips the sleep.
        if (elapsed < AnimatedTextItem.getFrameDelay(owner))
        {
          long remaining = AnimatedTextItem.getFrameDelay(owner) - elapsed;
          try
          {
            Thread.sleep(remaining);
          }
          catch (InterruptedException e) {}
        }
        Thread.yield();
      }
    }
    catch (OutOfMemoryError oom) {
      AppState.handleOutOfMemory();
    }
  }
}

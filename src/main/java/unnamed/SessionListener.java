/*
 * Single callback that receives an integer session event code.
 */
package unnamed;

/**
 * Told about session events: 1 logged in, 3 presence changed.
 */
public interface SessionListener
{
    void onConnectionEvent(int event);
}

/*
 * Callbacks a connection hands its failures to: try the next connection type, reconnect, or fall
 * back.
 */
package unnamed;

/**
 * Told when a connection attempt fails or a connection drops, so it can retry with another
 * connection type or give up.
 */
public interface ConnectionListener
{
    void tryNext();

    void reconnect(boolean ignoreMissingPing);

    void fallback();
}

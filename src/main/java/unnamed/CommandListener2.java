/*
 * A single callback receives the code of each pressed soft key.
 */
package unnamed;

/**
 * Receives the soft key commands of a notification list screen.
 */
public interface CommandListener2
{
    void onMenuAction(int softKeyCode);
}

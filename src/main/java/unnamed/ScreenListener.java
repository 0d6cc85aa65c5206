package unnamed;

/**
 * Marks a screen that lists roster entries (the main roster and the groups screen).
 */
public interface ScreenListener
{
}

/*
 * Refreshes the current screen: a ListScreen is reinitialized before the repaint, and any other
 * screen is only repainted.
 */
package unnamed;

/**
 * Rebuilds the screen that is shown now, after a change it depends on (such as the group filter).
 */
public class ScreenUpdater
{
    public static void update()
    {
        AppState display = AppState.getInstance();
        Object current = display.getCurrentScreen();
        if (current instanceof ListScreen)
        {
            ((ListScreen) current).reinitialize();
        }
        display.repaint();
    }
}

/*
 * Panel subclass that adds nothing; every argument, including the MainScreen passed as both
 * listener and screen, goes straight to Panel's constructor.
 */
package unnamed;

/**
 * The secondary soft menu of the main screen: a panel that opens at the right soft key.
 */
public class SoftMenu extends Panel
{
    public SoftMenu(MenuWidget[] items, int x, MainScreen listener, MainScreen screen,
            boolean enabled, int colorTitle, int colorBorder)
    {
        super(items, x, listener, screen, enabled, colorTitle, colorBorder);
    }
}

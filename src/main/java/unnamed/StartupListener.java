/*
 * Callbacks for pointer press, drag and release that each return a boolean, plus a query whether
 * the item is collapsible.
 */
package unnamed;

/**
 * Touch handling of a list item that can collapse its groups.
 */
public interface StartupListener
{
    boolean onPointerPressed(int x, int y);

    boolean onPointerDragged(int x, int y);

    boolean onPointerReleased(int x, int y);

    boolean isCollapsible();
}

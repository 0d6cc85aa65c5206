/*
 * Abstract full-screen canvas that caches its pixel size, keeps it current through sizeChanged,
 * and flags when it is hidden; its static helpers pass through ListScreen's scrollbar space.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas of a screen that draws itself (the status screen).
 */
public abstract class BaseCanvas extends Canvas
{
    /** The display manager that shows this canvas. */
    protected AppState appState;

    /** Size of the canvas in pixels. */
    protected int screenWidth, screenHeight;

    /** Set until the canvas has been painted while shown. */
    protected boolean awaitingShow = true;

    public BaseCanvas(AppState appState)
    {
        this.appState = appState;
        setFullScreenMode(true);
        // Size is read only after full-screen mode is set, so the cached values cover the whole
        // display.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public int getCanvasWidth()
    {
        return screenWidth;
    }

    public int getCanvasHeight()
    {
        return screenHeight;
    }

    protected void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
    }

    protected void hideNotify()
    {
        // Hiding sets the flag again, so the next paint after showing counts as the first.
        awaitingShow = true;
    }

    /** Width the list scrollbar takes at the right edge (0 before a list has painted one). */
    public static int getScrollbarWidth()
    {
        return ListScreen.getScrollbarSpace();
    }

    /** Margin centred items leave for the scrollbar. */
    public static int getMarginWidth()
    {
        // Returns the same value as getScrollbarWidth.
        return ListScreen.getScrollbarSpace();
    }
}

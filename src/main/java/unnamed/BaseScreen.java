/*
 * Holds the geometry, focus and touch state shared by the items a ListScreen lays out, and gives
 * every key and touch hook a default that uses nothing. The constructor copies the insets into the
 * padding fields and takes the screen's width. setY moves y and top together. getHeight, getBottom
 * and contains all build on getItemHeight, so a subclass that overrides it also changes hit
 * testing and the bottom edge. Repaint requests go through the owning screen and are dropped while
 * no screen is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every item a ListScreen lists. An item has an x position and a Graphics anchor, four
 * insets around its content, a content height, and the y position the list gives it while it
 * lays the items out. left and top follow the item's left and top edges.
 */
public abstract class BaseScreen implements TouchListener
{
    /** x position and Graphics anchor the item was created with. */
    public int x, anchor;

    /** Left and top edges of the item: left is x, top follows y. */
    public int left, top;

    /** Space kept free around the content. */
    public int leftInset, rightInset, topInset, bottomInset;

    /** Current y position, set by the list before painting. */
    public int y;

    /** Width of the item and height of its content. */
    public int width, height;

    /** Sizes some items keep for their content and rows. */
    public int itemHeight, totalHeight, totalWidth, contentHeight, contentWidth;

    /** Scroll position inside items that scroll their own content. */
    public int scrollOffset;

    /** Layout values of list-like items. */
    public int headerHeight, footerHeight, viewTop, viewWidth, fullWidth, lastWidth, textWidth;

    /** Padding above and below the content (the top and bottom insets). */
    public int paddingTop, paddingBottom;

    /** Pointer positions of the current touch. */
    public int pointerY, lastPointerY, lastTouchY;

    /** Whether the item has the focus, and whether it can take it. */
    public boolean focused, focusable = true;

    /** Position of the item in its list. */
    private int index = -1;

    /**
     * The screen the item is on, under each name the items use for it.
     */
    public ListScreen screen, listScreen, display, owner, controller, manager;

    public BaseScreen(int x, int anchor, int leftInset, int rightInset, int topInset,
            int bottomInset, ListScreen screen)
    {
        this.x = x;
        this.left = x;
        this.anchor = anchor;
        this.leftInset = leftInset;
        this.rightInset = rightInset;
        this.topInset = topInset;
        this.bottomInset = bottomInset;
        paddingTop = topInset;
        paddingBottom = bottomInset;
        // All six screen fields get the same screen, so a subclass may read any of them; with a
        // null screen they all stay null and requestRepaint does nothing.
        setOwner(screen);
        // Without a screen, width and totalWidth stay 0 until initLayout runs or a subclass sets
        // them.
        if (screen != null)
        {
            width = screen.getScreenWidth();
            totalWidth = width;
        }
    }

    /** Draws the item at its current position. */
    public abstract void paint(Graphics g);

    public void setOwner(ListScreen s)
    {
        screen = listScreen = display = owner = controller = manager = s;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public void setY(int y)
    {
        this.y = y;
        // top mirrors y so readers of either field agree; assigning y directly leaves top behind.
        this.top = y;
    }

    public int getY()
    {
        return y;
    }

    public int getTop()
    {
        return y;
    }

    public int getBottom()
    {
        // Bottom edge from getHeight: with y 40, a content height of 20 and insets 2 and 3, this
        // returns 65.
        return y + getHeight();
    }

    /** Height of the content plus the top and bottom insets. */
    public int getItemHeight()
    {
        // For a content height of 20 with a top inset of 2 and a bottom inset of 3 this is 25;
        // getHeight and getBottom build on it.
        return height + topInset + bottomInset;
    }

    public int getHeight()
    {
        return getItemHeight();
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    /** Height of all content of the item, which may be more than it shows. */
    public int getTotalHeight()
    {
        // A totalHeight of 0 or less falls back to the height with insets, so an item that never
        // sets totalHeight reports what it shows.
        return totalHeight > 0 ? totalHeight : getHeight();
    }

    /** Height the item shows. */
    public int getViewHeight()
    {
        // Unlike getHeight, this is the content height alone, without the insets.
        return height;
    }

    public int getContentHeight()
    {
        return contentHeight;
    }

    public int getScrollOffset()
    {
        return scrollOffset;
    }

    /** Scroll position, as the screens read it for their scrollbar. */
    public int getOffset()
    {
        return getScrollOffset();
    }

    /**
     * Takes over a new width: the content, view and full widths follow it and the content scrolls
     * back to its top.
     */
    public void initLayout()
    {
        // The chained assignment gives all four widths the current width.
        totalWidth = contentWidth = viewWidth = fullWidth = width;
        scrollOffset = 0;
    }

    public void resetScroll()
    {
        scrollOffset = 0;
        // Unlike initLayout, this also asks the screen to redraw.
        requestRepaint();
    }

    public boolean contains(int px, int py)
    {
        // A point hits when y <= py < y + getHeight() and 0 <= px < x + width; with y 40 and a
        // height of 25, py 64 hits and py 65 does not.
        return py >= y && py < y + getHeight() && px >= 0 && px < x + width;
    }

    public boolean isSelectable()
    {
        return focusable;
    }

    public boolean isFocusable()
    {
        // isFocusable and isInteractive both lead down to focusable, so overriding isSelectable
        // changes all three answers.
        return isSelectable();
    }

    /** Whether a tap on the item gives it the focus. */
    public boolean isInteractive()
    {
        return isFocusable();
    }

    public void setFocused(boolean focused)
    {
        this.focused = focused;
    }

    public void requestRepaint()
    {
        if (screen != null)
        {
            screen.requestRepaint();
        }
    }

    /** Marks the item as changed, so it is drawn again. */
    public void invalidate()
    {
        requestRepaint();
    }

    /** Forgets the state of a touch in progress. */
    public void resetState()
    {
        // The chained assignment clears all three touch positions to 0.
        pointerY = lastPointerY = lastTouchY = 0;
    }

    /** Key for the item; true when the item used it. */
    public boolean handleKey(int keyCode, int gameAction)
    {
        return false;
    }

    /** Pointer pressed on the item; true when the item used it. */
    public boolean onPointerPressed(int px, int py)
    {
        return false;
    }

    /** Pointer dragged over the item; true when the item used it. */
    public boolean onPointerDragged(int px, int py)
    {
        return false;
    }

    /** Pointer released on the item; true when the item used it. */
    public boolean onPointerReleased(int px, int py)
    {
        return false;
    }

    /** Long press moved over the item (LongPressTimer); true when the item used it. */
    public boolean onTouchMove(int px, int py)
    {
        return false;
    }

    /** Long press on the item (LongPressTimer): acts as the fire key on the item. */
    public void onTouchEvent(int px, int py)
    {
        // Passes key code 0 with game action 8 to handleKey; the base handleKey returns false, so
        // nothing is repainted unless a subclass takes that action.
        if (handleKey(0, 8))
        {
            requestRepaint();
        }
    }
}

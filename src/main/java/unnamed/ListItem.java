/*
 * Wraps BaseScreen as a list row that copies its horizontal position, paddings and widths into
 * public fields at construction, and keeps posY in step with every setY call.
 */
package unnamed;

/**
 * Item of the chat and form lists that keeps its position and paddings under its own names:
 * posX/posY follow x/y, and the paddings are the insets it was created with.
 */
public abstract class ListItem extends BaseScreen
{
    /** Position of the item, kept equal to x and y. */
    public int posX, posY;

    /** Space kept free left and right of the content. */
    public int paddingLeft, paddingRight;

    /** Width the content may take, and the width of the item's area. */
    public int maxWidth, areaWidth;

    /** Scroll position of the content, and the pointer y of the last touch step. */
    public int scrollY, lastY;

    public ListItem(int x, int anchor, int left, int right, int top, int bottom, ListScreen screen)
    {
        super(x, anchor, left, right, top, bottom, screen);
        posX = x;
        paddingLeft = left;
        paddingRight = right;
        // width is read only after the super constructor has run, so both widths start equal to
        // the width BaseScreen computed from the given insets.
        maxWidth = width;
        areaWidth = width;
    }

    public void setY(int y)
    {
        super.setY(y);
        posY = y;
    }

    /** Asks the screen to draw the item again. */
    public void repaint()
    {
        requestRepaint();
    }
}

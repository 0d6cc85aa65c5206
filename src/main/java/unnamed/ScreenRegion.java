/*
 * Rectangle kept as left, top, width and height. The x/y setters and the left/top setters write
 * the same fields, and hit tests are half-open.
 */
package unnamed;

/**
 * A rectangle on the screen used for hit tests: soft key areas, list rows.
 */
public class ScreenRegion
{
    protected int left, top, width, height;

    public void setLeft(int left)
    {
        this.left = left;
    }

    public void setTop(int top)
    {
        this.top = top;
    }

    public void setX(int x)
    {
        left = x;
    }

    public void setY(int y)
    {
        top = y;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getY()
    {
        return top;
    }

    /** Last column inside the region. */
    public int getRight()
    {
        return left + width - 1;
    }

    /** First row below the region. */
    public int getBottom()
    {
        return top + height;
    }

    public boolean contains(int x, int y)
    {
        // Example: left 10 with width 5 holds x 10 to 14, so getRight is 14 and a point at x 15
        // misses.
        return x >= left && x < left + width && y >= top && y < top + height;
    }
}

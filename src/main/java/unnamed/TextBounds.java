/*
 * Screen region with a visibility flag: while it is hidden, contains always answers false.
 */
package unnamed;

/**
 * The area of a roster row's text; a hidden one takes no hits.
 */
public class TextBounds extends ScreenRegion
{
    private boolean visible = true;

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public int getTop()
    {
        return top;
    }

    public boolean contains(int x, int y)
    {
        return visible && super.contains(x, y);
    }
}

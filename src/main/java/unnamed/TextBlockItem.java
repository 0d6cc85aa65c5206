package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Class which implements text block ListItem. The text is wrapped into lines that are drawn one below the other.
 */
public class TextBlockItem extends ListItem {
  private int            lineHeight;
  private String[]       lines;
  private Font           font;
  private String         text;
  private int            color = 0;

  /*
   * @see BaseScreen#isInteractive()
   */
  public boolean isInteractive() {
    return false;
  }

  /*
   * @see ListItem#onPointerReleased(int, int)
   */
  public boolean onPointerReleased(int x, int y) {
    return false;
  }

  /*
   * @see BaseScreen#handleKey(int, int)
   */
  public boolean handleKey(int keyCode, int type) {
    return false;
  }

  /**
   * Sets color of item text.
   * 
   * @param color
   *          new RGB color value
   */
  public void setColor(int color) {
    this.color = color;
  }

  public int getHeight() {
    return height + paddingTop + paddingBottom;
  }

  /**
   * Each press starts a drag of its own from where it landed.
   */
  public boolean onPointerPressed(int x, int y) {
    lastY = y;
    return false;
  }

  /**
   * Creates the item and wraps the text to the available width.
   * 
   * @param screen
   *          screen the item is on
   * @param text
   *          text to show
   * @param font
   *          Font to be used, the default font when null
   */
  public TextBlockItem(
    int x,
    int anchor,
    int left,
    int right,
    int top,
    int bottom,
    ListScreen screen,
    String text,
    Font font)
  {
    super(x, anchor, left, right, top, bottom, screen);
    // A text block is a label: key navigation passes over it.
    focusable = false;

    this.text = text;

    if (font == null) {
      this.font = Font.getDefaultFont();
    } else {
      this.font = font;
    }

    this.lineHeight = this.font.getHeight();

    // maxWidth is the display width less 6 pixels, and the wrap width also takes off both side
    // paddings. With a 240-pixel display and paddings of 2 and 2, maxWidth is 234 and lines wrap
    // at 230.
    maxWidth = display.getScreenWidth() - 5 - 1;
    this.lines = TextUtil.wrapText(
      this.text,
      this.font,
      maxWidth - paddingLeft - paddingRight,
      maxWidth - paddingLeft - paddingRight,
      true);
    // The height holds only the wrapped lines; getHeight adds the top and bottom padding. For
    // example, 3 lines of a 16-pixel font give 48.
    height = this.lines.length * this.lineHeight;
  }

  public void paint(Graphics gc) {
    if (this.text != null && this.text.length() > 0) {
      int y = posY + paddingTop;
      gc.setFont(this.font);

      gc.setColor(color);

      int x = paddingLeft;
      int widthOffset = 0;

      if (anchor == (Graphics.HCENTER | Graphics.TOP) || anchor == (Graphics.HCENTER | Graphics.BASELINE)
        || anchor == (Graphics.HCENTER | Graphics.BOTTOM) || anchor == (Graphics.HCENTER | Graphics.VCENTER))
      {
        int margin = BaseCanvas.getMarginWidth();
        // An odd margin is rounded up before halving, so a margin of 5 shifts centred text by 3
        // pixels and a margin of 4 by 2.
        widthOffset = (margin % 2 != 0 ? margin + 1 : margin) / 2;
        x = 0;
      }

      for (int i = 0; i < this.lines.length; i++) {
        gc.drawString(this.lines[i], posX + x - widthOffset, y, anchor);
        y += this.lineHeight;
      }
      // The colour is reset to black so that items painted after this one do not inherit the text
      // colour.
      gc.setColor(0);
    }
  }

  public boolean onPointerDragged(int x, int y) {
    if (lines != null) {
      ListScreen screen = controller;
      int bottomLimit = screen.getScreenHeight() - screen.getBottomBarHeight();
      int topLimit = screen.getTopBarHeight();
      int rightLimit = screen.getScreenWidth() - BaseCanvas.getScrollbarWidth();

      // When the screen reports no scroll step, one text line is the step.
      int step = screen.getScrollStep();
      if (step == 0) {
        step = lineHeight;
      }

      // Drags outside the band between the content top and the bottom bar are ignored.
      if (y > topLimit && y < bottomLimit) {

        if (y > lastY) {
          if (x >= rightLimit || y > lastY + step) {
            screen.onKeyPressed(0, Canvas.DOWN);
            this.lastY = y;
            return false;
          }
        } else if (y < lastY) {
          if (x >= rightLimit || y < lastY - step) {
            screen.onKeyPressed(0, Canvas.UP);
            this.lastY = y;
          }
        }
      }
    }
    return false;
  }
}

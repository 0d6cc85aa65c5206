package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Bar control with two modes: separate segments that light up to the value, or one bar filled to a
 * pixel width. Tapping or dragging to either side of the fill steps the value by one.
 */
public class SegmentBar extends BaseScreen {

	private Font font;
	private int barHeight;
	private int segmentCount;
	private int segmentWidth;
	private int innerWidth;
	private int dragThreshold = 10;
	private String label;
	private boolean autoRefresh = true;
	private boolean allowZero = true;
	private boolean readOnly = false;
	/** if true, a single bar is drawn and filled from left to right in proportion to the value,
	 * instead of highlighting individual segments.
	 */
	private boolean fullWidth = false;
	
	/** X coordinate of the last filled bar
	 */
	private int lastFilledX = 0;
	private int dragX;
	
	/** the current value for the bar
	 */
	private int value = 0;
	/** height difference between neighbouring bars of a tapered bar graph
	 */
	private int taperStep;
	private boolean tapered;
	
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setLeft(int left) {
		this.left = left;
	}
	
	
	/**
	 * Clamps to 0..maxValue. In segment mode the limit is the segment count; in full-width mode it
	 * is the bar width in pixels. Negative input becomes 0. When allowZero is false, an incoming 0
	 * leaves the value unchanged.
	 */
	public void setValue(int value) {
		int maxValue;
		if (!this.fullWidth) maxValue = this.segmentCount;
		else maxValue = this.segmentWidth;
		if (value <= maxValue) {
			if (value >= 0) {
				if (!allowZero) {
					if (value != 0) this.value = value;	
				} else this.value = value; 
			} else this.value = 0;
		} else 
			this.value = maxValue;
		
		if (autoRefresh) this.requestRepaint();	
	}

	public void paint(Graphics g) {
		int x, y;
		
		y = top;
		
		if (focused) {
			MediaPlayerHelper.drawGrayBar(g, left + leftInset - 1, y + topInset - 1, totalWidth - left - leftInset -
					rightInset + 2, height + 4);
		}
		
		
		if (label != null && label.length() > 0) {
			
			if (!focused) {
				if (false) g.setColor(0xa8a8a8);
				else g.setColor(0x000000);	
			} else {
				g.setColor(0xffffff);
			}
			
			g.setFont(font);
			g.drawString(label, left + leftInset, y + topInset, Graphics.TOP | Graphics.LEFT);
		}
		
		if (true) g.setColor(0x000000);
		else g.setColor(0xa8a8a8);
		
		y+= topInset + font.getHeight() + 2; 
		
		int segmentHeight;
		x = left + leftInset;
		
		// if we're using a tapered bar graph, we need adjust these variables on the fly
		if (tapered) {
			// The first bar is the shortest, and its top is pushed down so every bar shares the
			// same bottom edge. With barHeight 20 and 4 segments, taperStep is 5, so the first bar
			// is 5 high and 15 lower, and the last bar is 20 high.
			segmentHeight = barHeight - taperStep * (segmentCount - 1);
			y = y + barHeight - segmentHeight;
		} else {
			segmentHeight = barHeight;
		}

		// Reset on every paint so pointer releases compare against the fill that was last drawn.
		lastFilledX = 0;
		int fillWidth = segmentWidth;
		
		for (int i = 0; i < segmentCount; i++) {
			
			if (fullWidth) {
				g.setColor(0xff6600);
				fillWidth = value;
				// There is only one segment here, so this leaves lastFilledX at the end of the
				// fill.
				lastFilledX += x + fillWidth;
			} else if (!fullWidth) {
				if (i + 1 <= value) {
					if (true) {
						g.setColor(0xff6600);
						lastFilledX = x;
					} else g.setColor(0xa8a8a8);
				} else {
					g.setColor(0xffffff);
				}
			}
			
			if (fullWidth) {
				g.setColor(0xcecece);
				g.fillRect(x, y, segmentWidth, segmentHeight);
				g.setColor(0xff9900);
				g.fillRect(x + 2, y + 2, fillWidth - 3, segmentHeight - 3);
			} else {
				g.fillRect(x, y, fillWidth, segmentHeight);
			}
			
			if (true) g.setColor(0x000000);
			else g.setColor(0x999999);
			
			g.drawRect(x, y, segmentWidth, segmentHeight);
			
			// The 2-pixel gap matches the 2 pixels per segment that the constructor deducts before
			// dividing.
			x += segmentWidth + 2;
						
			if (tapered) {
				// each bar grows upward from the bottom
				segmentHeight += taperStep;
				y -= taperStep;
			}
				
		}
		
	}

	public boolean handleKey(int keyCode, int action) {
		
		if (readOnly) return false;
		
		// Only the navigation keys change the value; the number keys that map to the same game
		// action are ignored. Posted pointer events use key code 0, which passes this test.
		if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
			setValue(value - 1);
			return true;
		} else if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
			setValue(value + 1);
			return true;
		}
		
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		// One step per release, in the direction of the tap relative to the last filled position.
		// A tap exactly on it does nothing.
		if (x > lastFilledX) {
			dragX = x;
			owner.onKeyPressed(0, Canvas.RIGHT);
			return true;
		} else if (x < lastFilledX) {
			dragX = x;
			owner.onKeyPressed(0, Canvas.LEFT);
			return true;
		}
		
		return false;
	}
	
	public boolean onPointerPressed(int x, int y) {
		// A drag is measured from where its press landed.
		dragX = x;
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		
		// Every move of more than dragThreshold pixels from the press or the last step posts one
		// more step.
		if (x > dragX + dragThreshold) {
			dragX = x;
			owner.onKeyPressed(0, Canvas.RIGHT);
		} else if (x < dragX - dragThreshold) {
			dragX = x;
			owner.onKeyPressed(0, Canvas.LEFT);
		}
		return false;
	}

	public boolean isFocusable() {
		if (!readOnly) return true;
		else return false;
	}


	public void setToMax() {
		if (fullWidth) setValue(segmentWidth);
		else setValue(segmentCount);
	}

	/** constructor for a vertical bar graph that will highlight individual bars
	 */
	public SegmentBar(int x, int anchor, int lInset, int rInset, int tInset,
			int bInset, ListScreen owner, Font font, String label,
			int barHeight, int segmentCount, boolean tapered) {
		
		super(x, anchor, lInset, rInset, tInset, bInset, owner);
		
		if (font == null) this.font = MediaPlayerHelper.fontDefault;
		else this.font = font; 
		
		this.label = label;
		this.barHeight = barHeight; 
		this.segmentCount = segmentCount;
		this.tapered = tapered;
		
		innerWidth = totalWidth - left - leftInset - rightInset;
		// segmentCount must be at least 1. With innerWidth 100 and 4 segments, each segment is
		// (100 - 8) / 4 = 23 pixels.
		segmentWidth = (innerWidth - 2 * segmentCount) / segmentCount;
		
		// label height, a 2 pixel gap, then the bars
		height = this.font.getHeight() + 2 + barHeight; 
		
		// Integer division, so the tallest bar can come out slightly shorter than barHeight.
		if (this.tapered) taperStep = barHeight / segmentCount; 
		
	}

	public int getHeight() {
		return height + topInset + bottomInset;
	}

	/** constructor for a single horizontal bar that is filled in proportion
	 * to the value.
	 */
	public SegmentBar(int x, int anchor, int lInset, int rInset, int tInset,
			int bInset, ListScreen owner, Font font, String label,
			int barHeight) {
		// One segment that is innerWidth - 2 wide; the value is then a pixel width up to that
		// size.
		this(x, anchor, lInset, rInset, tInset, bInset, owner, font, label,
				barHeight, 1, false);
		fullWidth = true;
	}

	public int getContentWidth() {
		return segmentCount * (segmentWidth + 2);
	}

	public int getX() {
		return left;
	}

	public int getValue() {
		return value;
	}

	public int getLeftInset() {
		return leftInset;
	}

	public int getBarHeight() {
		return barHeight;
	}

	public int getRightInset() { 
		return rightInset;
	}
		
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List of wrapped rows, each with a checkbox, radio or image style. It scrolls with touch and key
 * input, and its hit areas are rebuilt on every paint.
 */
public class SelectionList extends BaseScreen implements TouchListener {

	/**
	 * Static, so all lists share one scroller, and each new list replaces it.
	 */
	private static KineticScroller scroller;

	
	/** the row we're currently resting on */
	private int selectedIndex = -1;
	
	/** the row the pointer went down on, -1 if none */
	private short pressedIndex = -1;
	
	private boolean[] checked;
	
	private int rowHeight;
	private int lineHeight;
	private int checkSize;
	private int textOffset;
	private int titleHeight = 0;
	private Font titleFont;
	private Font itemFont;
	
	// images for the checkbox image style
	private Image uncheckedImage;
	private Image checkedImage;
	private boolean checkedOverlay = false;
	
	// if true no options can be checked
	private boolean readOnly = false;
	
	private String titleLines[];
	/** A row consists of one or more lines */
	private String [][] rows;
	private int style;
	
	private boolean hasItemImages = false;
	private Image[] itemImages;
	private int[] itemImageIndex;
	
	private String[] subtitles;
	
	// vector of rectangles that we keep around as bookmarks for touch events  
	private Vector itemBounds = null;
	private short viewBottom = -1;
	private short viewTop = -1;
	
	// how far the list can scroll; -1 until items are set
	protected int scrollRange = -1;
	private LongPressTimer gestureHandler = null;
	
	public int getHeight() {
		return height;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public boolean isFocusable() {
		return focusable;
	}


	public boolean[] getChecked() {
		return checked;
	}
	
	public void paint(Graphics g) {
		
		if (rows == null || rows.length <= 0) return;

		// if the list screen asks to ignore the next action, stop any scrolling now
		if (listScreen.isActionTaken()) {
			scroller.reset();
			listScreen.clearActionTaken();
		} 
		
		int y;
		int x;

		// Offset stays within 0..scrollRange. At the very bottom, the top bar height goes into
		// the offset instead of y, so both branches place rows the same way. This is why the touch
		// handlers treat scrollRange + top bar height as the bottom.
		if (totalHeight > listScreen.getViewportHeight()) {
			if (scroller.isMoving())
				scrollOffset = TextUtil.clamp(scrollOffset
						- scroller.getStep(), 0, scrollRange);
			y = -1 * scrollOffset + topInset;

			if ((scrollOffset == 0 || scrollOffset == scrollRange)
					&& scroller.isMoving()) {
				scroller.reset();
			}

			// don't get in the way of the top bar when at the very bottom
			if (scrollOffset == scrollRange) {
				scrollOffset += listScreen.getTopBarHeight(); 
			} else {
				y += listScreen.getTopBarHeight();
			}

			
		} else {
			// if everything fits on the page, don't scroll
			scrollOffset = 0;
			y = top + scrollOffset + topInset;
		}

		if (titleLines != null) {

			g.setColor(0);
			g.setFont(titleFont);

			for (int i = 0; i < titleLines.length; i++) {
				
				if (y + titleFont.getHeight() > top && y < top + height) {  
					g.drawString(titleLines[i], left + 2, y + textOffset, Graphics.BASELINE | Graphics.LEFT);
				}
				
				y += titleFont.getHeight();
			}

			y += 4;
		}
		
		int startRow = 0, endRow = rows.length;
		
		int x1, y1;
		
		/* initialize vector of rectangle for each item. used at this time only
		 * for pointer events 
		 */
		itemBounds = new Vector(rows.length);
		
		for (int i = startRow; i < endRow; i++) {
			
			// calculate the absolute bottom of every entry
			int rowBottom = y + rowHeight + (rows[i].length - 1) * lineHeight;
			
			ConnectionTester itemBound = new ConnectionTester();
			itemBound.setLeft(left);
			itemBound.setTop(y);
			itemBound.setHeight(rowHeight + (rows[i].length - 1) * lineHeight);
			itemBound.setWidth(width);
			itemBounds.addElement(itemBound);
			
			// don't paint anything that is outside the viewport 
			if (rowBottom > 0
					&& rowBottom > top
					&& y < top + height) {
				
				if (i == selectedIndex) {
					// highlight the selected row
					int highlightHeight = rowHeight + (rows[selectedIndex].length - 1)
							* lineHeight - 2;

					g.setColor(0x6699CC);
					g.fillRect(left + 1, y + 1, width - 2, highlightHeight);
				}
				
				switch (style) {

				case 1:

					x = left + 2;
					y1 = y + (rowHeight - checkSize) / 2;
					boolean checkedState = checked[i];

					g.setColor(0x000000);
					g.drawRect(x, y1, checkSize, checkSize);

					g.setColor(0xFFFFFF);
					g.fillRect(x + 1, y1 + 1, checkSize - 1, checkSize - 1);

					if (checkedState) {
						y1 += 3;

						g.setColor(0xFF6600);

						int x2 = x + 3;

						g.drawLine(x2, y1, x + checkSize - 3, y1 + checkSize
								- 6);
						g.drawLine(x2 + 1, y1, x + checkSize - 3, y1
								+ checkSize - 7);
						g.drawLine(x2, y1 + 1, x + checkSize - 4, y1
								+ checkSize - 6);
						g.drawLine(x2, y1 + checkSize - 6, x + checkSize - 3,
								y1);
						g.drawLine(x2, y1 + checkSize - 7, x + checkSize - 4,
								y1);
						g.drawLine(x + 4, y1 + checkSize - 6, x + checkSize
								- 3, y1 + 1);
					}
					break;

				case 2:

					x1 = left + 2;
					y1 = y + (rowHeight - checkSize) / 2;
					checkedState = checked[i];

					g.setColor(0xFFFFFF);
					g.fillRoundRect(x1, y1, checkSize, checkSize, checkSize,
							checkSize);

					g.setColor(0x000000);

					g.drawRoundRect(x1, y1, checkSize, checkSize, checkSize,
							checkSize);

					if (checkedState) {
						g.setColor(0xFF6600);
						// Inner dot inset by a quarter of the box. For checkSize 12, the inset is
						// 3 and the dot is 12 - 5 = 7 across.
						g.fillRoundRect(x1 + checkSize / 4, y1 + checkSize / 4,
								checkSize - (2 * (checkSize / 4) - 1),
								checkSize - (2 * (checkSize / 4) - 1),
								checkSize - (2 * (checkSize / 4) - 1),
								checkSize - (2 * (checkSize / 4) - 1));
					}
					break;

				case 3:

					Image img = null;

					x1 = left + 2;

					if (hasItemImages) {
						// With item images, the unchecked box is drawn first and the item's image
						// is drawn on top. An index of -1 or one out of range draws no item image.
						img = uncheckedImage;
					} else {
						if (!checkedOverlay) {
							if (!checked[i]) {
								img = uncheckedImage;
							} else {
								img = checkedImage;
							}
						} else {
							img = uncheckedImage;
						}
					}

					if (img != null) {
						g.drawImage(img, left + 2, y + (rowHeight
										- img.getHeight()) / 2,
								Graphics.TOP | Graphics.LEFT);

						if (hasItemImages) {
							int idx = itemImageIndex[i];

							if (idx != -1 && itemImages != null
									&& idx < itemImages.length) {
								g.drawImage(itemImages[idx], left + 2, y
										+ (rowHeight - uncheckedImage
												.getHeight()) / 2,
										Graphics.TOP | Graphics.LEFT);
							}

						} else {
							if (checkedOverlay) {
								if (checked[i])
									g.drawImage(checkedImage, left + 2, y
											+ (rowHeight - uncheckedImage
													.getHeight()) / 2,
											Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					break;
				default:
					break;
				}
	
				// left margin reserved for the check mark or the image
				if (style == 3) {
					if (uncheckedImage != null)
						x = uncheckedImage.getWidth() + 4;
					else
						x = 4;
				} else {
					x = checkSize + 8;
				}

				if (i != selectedIndex) {
					g.setColor(0x000000);
				} else {
					g.setColor(0xffffff);
				}

				g.setFont(itemFont);

				for (int j = 0; j < rows[i].length; j++) {

					// the first line of a multi-item gets a little more
					// breathing room
					if (j == 0) {
						// Centres the first line within rowHeight; the 10 spare pixels put it 5
						// below the row top.
						g.drawString(rows[i][j], left + 2 + x, y + textOffset
								+ 1 + (rowHeight - lineHeight) / 2,
								Graphics.BASELINE | Graphics.LEFT);
						y += rowHeight;
					} else {
						g.drawString(rows[i][j], left + 2 + x, y + textOffset
								- 3, Graphics.BASELINE | Graphics.LEFT);
						y += lineHeight;
					}
				}
			} else {
				// row is not visible, but we still need to increase the y coord so the next row isn't above this one
				for (int j = 0; j < rows[i].length; j++) {
					// the first line of a multi-item gets a little more breathing room
					if (j == 0) {
						y += rowHeight;
					} else {
						y += lineHeight;
					}
				}
			}
		}
	}
	
	/**
	 * Repeats paint's layout arithmetic without drawing. It scrolls only if the selected row's top
	 * is above 0 or its bottom is below viewBottom.
	 */
	public synchronized void scrollToSelected() {
		
		int y = 0;
		
		if (totalHeight > listScreen.getViewportHeight()) {
			scrollOffset = TextUtil.clamp(scrollOffset
					- scroller.getStep(), 0, scrollRange);
			y = -1 * scrollOffset + topInset;
			if (scrollOffset != scrollRange) {
				y += listScreen.getTopBarHeight();
			}
		}
		
		if (titleLines != null) {

			for (int i = 0; i < titleLines.length; i++) {
				y += titleFont.getHeight();
			}

			y += 4;
		}

		if (selectedIndex != 0) {

			int startRow = 0, endRow = selectedIndex + 1;
			int rowY = y;
			int selectedTop = y;
			
			for (int i = startRow; i < endRow; i++) {
					
				if (i == selectedIndex) selectedTop = rowY;
				
				for (int j = 0; j < rows[i].length; j++) {
					// the first line of a multi-item gets a little more
					// breathing room
					if (j == 0) {
						rowY += rowHeight;
					} else {
						rowY += lineHeight;
					}
				}
			}
			
			// scroll only when the selected row is not fully visible
			if (selectedTop < 0 || rowY > viewBottom) {
				scrollOffset = (-1 * y)
						+ (rowY - listScreen.getViewportHeight()) + 2;
			}
		} else {
			scrollOffset = 0;
		}

	}
	
	/** triggered when the user is moving their finger around after pressing an
	 * item. if the pointer leaves the pressed item, the selected index is set to -1. 
	 */
	public boolean onPointerDragged(int x, int y) {
		
		if (itemBounds != null && itemBounds.size() > 0) {
			
			if (pressedIndex != -1 && pressedIndex < itemBounds.size()) {
				
				ConnectionTester rect = (ConnectionTester)itemBounds.elementAt(pressedIndex);
				
				// Leaving the pressed row cancels a pending long press.
				if (y < rect.getY() || (y > rect.getBottom() && gestureHandler.isRunning())) {
					gestureHandler.stop();
				}
				
				if (totalHeight > listScreen.getViewportHeight()) {
					scroller.drag(y);
				
					// Once the finger leaves the pressed row, the selection is cleared so the
					// release cannot fire it. Scrolling then stops at either edge unless the
					// velocity points back inward.
					if (y < rect.getY() || y > rect.getBottom()) {
						if ((scrollOffset > 0 && scrollOffset < scrollRange + listScreen.getTopBarHeight()) 
								|| (scrollOffset == 0 && scroller.getVelocity() < 0)
								|| (scrollOffset == scrollRange + listScreen.getTopBarHeight() && scroller.getVelocity() > 0)) {
							scrollOffset = TextUtil.clamp(scrollOffset
									- scroller.getVelocity(), 0,
									scrollRange);
						}
						selectedIndex = -1;
						owner.flushPending();
					}
				}
				
				pointerY = y;
			}
			
		}
		
		return false;
	}
	
	public boolean onPointerReleased(int x, int y) {
		pointerY = y;
		
		if (gestureHandler.isRunning()) gestureHandler.stop();
		
		if (y > viewTop && y < viewBottom && itemBounds != null) {
			if (totalHeight > listScreen.getViewportHeight()) {
				
				if ((scrollOffset > 0 && scrollOffset < scrollRange + listScreen.getTopBarHeight()) 
						|| (scrollOffset == 0 && scroller.getVelocity() < 0)
						|| (scrollOffset == scrollRange + listScreen.getTopBarHeight() && scroller.getVelocity() > 0)) {
					// Flings only with enough momentum, and not when pinned at an edge moving
					// outward.
					if (scroller.getMomentum() >= 10) scroller.fling();
				}
			}
			
			for (int i = 0; i < itemBounds.size(); i++) {
				if (((ConnectionTester)itemBounds.elementAt(i)).contains(x, y)) {
					
					// we're still on the same item, so treat this as a regular selection
					if (i == selectedIndex) {
						owner.onKeyPressed(0, Canvas.FIRE);
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean onPointerPressed(int x, int y) {
		pointerY = y;
		
		if (y > viewTop && y < viewBottom && itemBounds != null) {
			if (totalHeight > listScreen.getViewportHeight()) {
				scroller.press(y);
			}
			
			for (int i=0; i < itemBounds.size(); i++) {
				if (((ConnectionTester)itemBounds.elementAt(i)).contains(x, y)) {
					pressedIndex = (short) i;
					gestureHandler.start(x, y);
					return true;
				} 
			}
		}
		
		return false;
	}

	public boolean onTouchMove(int x, int y) {
		if (y > viewTop && y < viewBottom && itemBounds != null) {
			for (int i=0; i < itemBounds.size(); i++) {
				
				if (((ConnectionTester)itemBounds.elementAt(i)).contains(x, y)) {
					
					if (i != selectedIndex) {
						selectedIndex = i; 
						requestRepaint();
					}
					
					return true;
				}
			}
		}
		
		return false;
	}

	public boolean handleKey(int keyCode, int action) {
		
		// With no selection, keys are not consumed.
		if (rows == null || rows.length <= 0 || selectedIndex == -1) return false;
		
		if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
			
			int nextIndex = selectedIndex + 1;
			
			// Past the last row, the selection wraps to the first row and scrolls to the top.
			if (nextIndex >= rows.length) {
				scrollOffset = 0;
				selectedIndex = 0;

				return true;
			} else {
				
				selectedIndex++;
				
				// Rows not painted yet have no bounds to scroll by; the next paint places them.
				if (isRowVisible(nextIndex, true) || itemBounds == null || nextIndex >= itemBounds.size()) return true;
				else {
					// Scrolls so the new row's bottom, taken from the last paint, sits at the
					// bottom of the viewport.
					scrollOffset = 
						(((ConnectionTester)itemBounds.elementAt(nextIndex)).getBottom())
							+ topInset
							- listScreen.getTopBarHeight()
							- listScreen.getViewportHeight()
							+ scrollOffset;
					return true;
				}
					
			}
			
		} else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			
			int prevIndex = selectedIndex - 1;
			
			if (prevIndex > 0) {

				if (!isRowVisible(prevIndex, false) && itemBounds != null && selectedIndex < itemBounds.size()) {
					ConnectionTester prevItem = (ConnectionTester)itemBounds.elementAt(prevIndex);
					ConnectionTester currentItem = (ConnectionTester)itemBounds.elementAt(selectedIndex);
					
					// Scrolls back by the distance between the two row tops.
					int distance = currentItem.getY() - prevItem.getY(); 
					scrollOffset -= distance;
					 
				} 

				selectedIndex--;
				
				return true;
				
			} else if (prevIndex == 0) {
				scrollOffset = 0;
				selectedIndex = 0;
				
				return true;
			} else {
				
				// Moving up from the first row wraps to the last row.
				selectedIndex = rows.length - 1;
				scrollOffset = scrollRange + listScreen.getTopBarHeight();

				return true;
			}	
		} else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			
			if (readOnly) return false;
			
			switch (style) {
			
			case 1:
				checked[selectedIndex] = (checked[selectedIndex]) ? false : true; 
				return true;
			
			// Radio style: firing on an unchecked row checks only that row. Firing on the already
			// checked row is not consumed.
			case 2:
				if (!checked[selectedIndex]) {
					setAllChecked(false);
					checked[selectedIndex] = true;
					return true;
				}
				break;
			case 3: 
			    checked[selectedIndex] =  checked[selectedIndex] ? false : true;
			    return true;

			}
			
		}
			
					
		return false;
	}

	public void setItems(String[] items) {
	
		
		// Null or empty items leave the current rows and check states in place.
		if (items != null && items.length > 0) {
			int x = 0;
			
			if (style == 3) {
				if (uncheckedImage != null) x = uncheckedImage.getWidth() + 4;
				else x = 4;
			} else {
				x = checkSize + 8;
			}
			
			// this array will keep our ordered rows
			rows = new String[items.length][];
	
			// wrap the text at the full width first
			wrapRows(items, x, width); 
			
			// if the rendered items are taller than the viewport height (e.g.
			// needs to scroll), we need to check again, and deduct some space
			// for the scrollbar on the right
			if (totalHeight > listScreen.getViewportHeight()) wrapRows(items, x, width - 7);
			
			this.scrollRange = totalHeight - owner.getScreenHeight() + listScreen.getBottomBarHeight() 
							+ bottomInset + topInset;		
			
			// allows pre-selecting rows
			if (selectedIndex != -1) {
				if (selectedIndex >= rows.length) {
					// keep the selected index within the new rows
					selectedIndex = rows.length - 1;
				}
			} else selectedIndex = 0;

			// All check states reset on each setItems, so setChecked has to come after it.
			checked = new boolean[rows.length];
			setAllChecked(false);
		}
		
		requestRepaint();
		
	}

	private void wrapRows(String[] items, int x, int width) {
		totalHeight = 0;
		for (int i = 0; i < items.length; i++) {
			String[] mainRows = TextUtil.wrapText(items[i], itemFont, width
					- (left + 4 + x) , width
					- (left + 4 + x), true);
	
			// if we have hint text, tack it onto the end
			String hint = null;
			
			// The hints array must be at least as long as items. Only the first wrapped line of a
			// hint is kept, as an extra line of the row.
			if (subtitles != null && subtitles[i] != null && !subtitles[i].trim().equals("")) {
				String[] hintText = TextUtil.wrapText(subtitles[i], itemFont, width
						- (left + 4 + x), width
						- (left + 4 + x), true);
	
				if (hintText[0] != null) {
					hint = hintText[0];
				}
				
			}
	
			// if we have an hint, add it to row so it gets properly rendered,
			// and added to our height properly
			String[] tmpRows;
	
			if (hint != null) {
				tmpRows = new String[mainRows.length + 1];
	
				for (int k = 0; k < mainRows.length; k++) {
					tmpRows[k] = mainRows[k];
				}
	
				tmpRows[mainRows.length] = hint;
	
				rows[i] = tmpRows;
			} else {
				rows[i] = mainRows;
				tmpRows = mainRows;
			}
	
			totalHeight += rowHeight + (tmpRows.length - 1) * lineHeight;
		}
	
		totalHeight += 4;
	
		if (titleLines != null)
			totalHeight = totalHeight + titleHeight;
	}


	public void setTitle(String title, Font font) {
		if (font == null) titleFont = MediaPlayerHelper.fontDefault;
		else titleFont = font; 
		titleLines = TextUtil.wrapText(title, titleFont, width - 4, width - 4, true);
		titleHeight = titleLines.length * titleFont.getHeight() + topInset;
		
		// If the rows are already laid out, the title height is added now, to the scroll range
		// too. wrapRows adds it only when it runs.
		if (totalHeight > 0) {
			totalHeight = totalHeight + titleHeight;
			scrollRange = scrollRange + titleHeight;
		}
	}

	public SelectionList(int width, int height, int topInset, ListScreen owner,
			int checkedStyle, Font defaultFont) {
		
		super(0, 20, 0, 0, 0, 0, owner);

		this.topInset = topInset;
		this.width = width;
		contentWidth = this.width;
		initLayout();
		this.height = height;
		this.style = checkedStyle;
		
		if (defaultFont == null) itemFont = MediaPlayerHelper.fontDefault;
		else itemFont = defaultFont;
	
		textOffset = MediaPlayerHelper.getBaseline(itemFont); 
		rowHeight = itemFont.getHeight() + 10;
		lineHeight = itemFont.getHeight();
		// Three quarters of the font height, made even. A 15-pixel font gives 11, then 10.
		checkSize = (itemFont.getHeight() * 3) / 4;
		
		// an odd check size makes the check mark drawing uneven
		if ( (checkSize % 2) != 0) checkSize -= 1;
		
		// Taken once from the screen size at construction; touch events outside
		// viewTop..viewBottom, bounds excluded, are ignored.
		viewBottom = (short)(listScreen.getScreenHeight() - listScreen.getBottomBarHeight());
		viewTop = (short)listScreen.getTopBarHeight();
		
		scroller = new KineticScroller(owner);
		
		gestureHandler = new LongPressTimer(this);
	}

	public SelectionList(int width, int height, int topInset, ListScreen owner, Image uncheckedBoxImg,
			Image checkedBoxImg, Font font) {
		
		this(width, height, topInset, owner, 3, font);
		
		this.uncheckedImage = uncheckedBoxImg;
		this.checkedImage = checkedBoxImg;

		// the row height follows the taller of the checkbox image and the item font
		if (uncheckedImage == null) {
			rowHeight = itemFont.getHeight() + 10;
		} else {
			// Uses the taller of the box image and the font, plus 10 pixels.
			if (uncheckedImage.getHeight() > itemFont.getHeight()) {
				rowHeight = uncheckedImage.getHeight() + 10; 
			} else {
				rowHeight = itemFont.getHeight() + 10;
			}
		}
	}
	
	/**
	 * checked exists only after setItems has been given a non-empty array.
	 */
	public int getFirstCheckedIndex() {
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) return i;
		}
		return -1;
	}
	
	public int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) count++;
		}
		return count;
	}
		
	public void setAllChecked(boolean isChecked) {
		if (checked != null) {
			for (int i = 0; i < checked.length; i++) {
				checked[i] = isChecked;
			}
		}
	}
	
	public void setChecked(int row, boolean isChecked) {
		if (checked != null) {
			checked[row] = isChecked;
		}
	}

	/** checks to see if the upper most and lowest pixel of a selectable
	 * row is visible given the current state of the scrollOffset and
	 * viewport height 
	 */
	private boolean isRowVisible(int row, boolean down) {
		
		if (itemBounds != null && row < itemBounds.size()) {
			
			ConnectionTester item = (ConnectionTester)itemBounds.elementAt(row); 
			
			// Allows two lines of overlap at the top and one line at the bottom before a row
			// counts as hidden.
			if (item.getY() + (lineHeight * 2) >= listScreen.getTopBarHeight() && item.getBottom() - lineHeight <= viewBottom) return true;
		}
		
		return false;
	}
	
	public SelectionList(int width, int height, int topInset, ListScreen owner,
			Image uncheckedBoxImg, Image[] itemImages, int[] itemIndexes, Font font) {
		// Item image mode has no checked image and no overlay.
		this(width, height, topInset, owner, uncheckedBoxImg, null, false, font);
		this.itemImages = itemImages;
		this.itemImageIndex = itemIndexes;
		hasItemImages = true;
	}

	public SelectionList(int width, int height, int topInset, ListScreen owner,
			Image uncheckedBoxImg, Image checkedBoxImg,
			boolean hasCheckedOverlay, Font font) {
		this(width, height, topInset, owner, uncheckedBoxImg, checkedBoxImg, font);
		this.checkedOverlay = hasCheckedOverlay;
	}


	public void onTouchEvent(int x, int y) {
		
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setHints(String[] hints) {
		this.subtitles = hints;
		
	}

}

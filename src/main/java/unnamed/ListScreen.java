package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base scrollable list container used by most application screens.
 * 
 * <p>
 * Manages:
 * <ul>
 * <li>Scroll position and kinetic scrolling.</li>
 * <li>Item selection and focus.</li>
 * <li>Left / right soft key behavior and soft menus.</li>
 * <li>Dialog and overlay stacks.</li>
 * </ul>
 * </p>
 */
public abstract class ListScreen implements CommandListener, Listener {

	/**
	 * Screen width and height in pixels.
	 */
	protected static int			screenWidth, screenHeight;

	/**
	 * Whether the layout metrics and fonts have been initialized.
	 */
	protected static boolean		ready;

	/**
	 * Font scale identifier used to pick the fonts.
	 */
	protected static int			fontSize		= 2;

	/**
	 * Width of the scrollbar; -1 until a screen has been created.
	 */
	protected static int			scrollbarWidth	= -1;

	/**
	 * Shared images: connection indicator, middle soft key hint and the tile drawn behind menus.
	 */
	private static Image			connectionIcon, imgHint, opaqueTile;

	/**
	 * Kinetic scroller implementation to support drag and fling scrolling.
	 */
	private static KineticScroller	scroller;

	/**
	 * Key codes of the left and right soft keys.
	 */
	public static int				leftSoftKey		= AppState.leftSoftKeyCode;
	/**
	 * Read once when the class loads.
	 */
	public static int				rightSoftKey	= AppState.rightSoftKeyCode;

	/**
	 * Hit test rectangles for left, right and hint regions in the soft key bar.
	 */
	private ScreenRegion			leftRegion, rightRegion, hintRegion;

	static {
		// A single scroller is shared by every screen.
		scroller = new KineticScroller(AppState.getInstance());
	}

	/**
	 * What the pointer was pressed on: -4 left soft key, -3 hint area, -2 right soft key,
	 * an item index, or -1 for nothing.
	 */
	private short					pressedArea		= -1;

	/**
	 * Reference to the application state and display.
	 */
	protected AppState				display;

	/**
	 * Regular font used for soft key labels.
	 */
	protected Font					font;

	/**
	 * Bold font used for the title message.
	 */
	protected Font					smallFont;

	/**
	 * Logo image shown in the title.
	 */
	protected Image					logoImage;

	/**
	 * Menu item definitions for the main soft menu for this screen.
	 */
	private MenuWidget[]			menuItems;

	/**
	 * List of screen items.
	 */
	protected BaseScreen[]			items;

	/**
	 * Currently selected item index, -1 when no selection.
	 */
	protected int					selectedItem	= -1;

	/**
	 * Heights of the title bar and the soft key bar (in pixels).
	 * pendingAction is the menu option whose result is still awaited.
	 */
	protected int					topBarHeight, bottomBarHeight, pendingAction;

	/**
	 * Number of pixels the view is scrolled vertically.
	 */
	protected int					scrollOffset;

	/**
	 * Height of the scrollbar thumb, or -1 if no scrollbar should be drawn.
	 */
	protected int					scrollbarLength	= -1;

	/**
	 * Total content height of the scrollable area.
	 */
	protected int					contentHeight;

	/**
	 * Height of the visible list area between the two bars.
	 */
	protected int					viewportHeight;

	/**
	 * Set when the user has interacted with the list.
	 */
	private boolean					actionTaken;

	/**
	 * Baseline values of the font, and the maximum scroll offset.
	 */
	private int						titleBaseline, textBaseline, maxScroll = -1;

	/**
	 * Title message drawn when this is not the main screen.
	 */
	private String					messageText;

	/**
	 * Indices of the first and last selectable items in the list.
	 */
	private int						firstSelectable	= -1, lastSelectable = -1;

	/**
	 * Whether the secondary menu is shown.
	 */
	protected boolean				secondaryMode;

	/**
	 * Whether the soft menu is open.
	 */
	protected boolean				menuOpen;

	/**
	 * Whether the middle soft key hint and separators are always drawn.
	 */
	protected boolean				hintVisible;

	/**
	 * When set, the main screen is reloaded after a menu or dialog closes.
	 */
	protected boolean				needsRefresh;

	/**
	 * Value of {@link #menuOpen} before the last menu selection.
	 */
	protected boolean				wasMenuOpen;

	/**
	 * Whether the list wraps around at its ends.
	 */
	protected boolean				wrapAround	= true;

	/**
	 * Stack of dialog widgets.
	 */
	protected Stack					dialogStack;

	/**
	 * Stack of sub menus opened from the soft menu.
	 */
	protected Stack					overlayStack;

	/**
	 * Main soft menu panel.
	 */
	protected Panel					softMenu;

	/**
	 * Secondary menu panel.
	 */
	protected Panel					secondaryMenu;

	/**
	 * Soft key labels.
	 */
	protected String				leftLabel, rightLabel;

	/**
	 * Returns the top of the scrollbar thumb, kept above the soft key bar.
	 */
	public int getScrollbarY() {
		// Guards the division below; contentHeight is 0 only before any layout has run.
		if (getContentHeight() == 0)
			return 0;
		// Maps the scroll offset onto the track: y = topBarHeight + scrollOffset * viewportHeight
		// / contentHeight. For example, a 24 px top bar, offset 100, viewport 272 and content 800
		// give 24 + 27200 / 800 = 24 + 34 = 58.
		int y = topBarHeight - -1 * getScrollOffset() * viewportHeight
				/ getContentHeight();

		// Keeps the thumb's bottom edge one pixel above the soft key bar. On a 320 px screen with
		// a 24 px bar and a 60 px thumb, y is capped at 320 - 24 - 1 - 60 = 235.
		return y + scrollbarLength <= screenHeight - bottomBarHeight - 1
				? y
				: screenHeight - bottomBarHeight - 1 - scrollbarLength;
	}

	/**
	 * Creates a generic list based screen helper.
	 */
	public ListScreen() {
		display = AppState.getInstance();
		display.initialize();

		// Initialize screen dimensions.
		screenWidth = display.getScreenWidth();
		screenHeight = display.getScreenHeight();

		// logoImage is an instance field, so each new screen loads it. The static images below are
		// loaded once for all screens.
		if (logoImage == null) {
			logoImage = MediaPlayerHelper.loadIcon("logo-title");
		}

		// Compute layout and fonts.
		updateLayout();
		if (opaqueTile == null) {
			opaqueTile = MediaPlayerHelper.loadIcon("opaque");
		}
		if (imgHint == null) {
			imgHint = MediaPlayerHelper.loadIcon("midhint");
		}
		// All three touch regions share the height of the soft key bar.
		int barHeight = bottomBarHeight;
		int hintSpace = (imgHint.getWidth() + 20);

		// Nonzero so the scrollbar paints. paintScrollbar later sets scrollbarWidth to 5.
		scrollbarLength = 1;
		scrollbarWidth = 0;

		// Compute soft key regions for this screen size.
		final int width = (screenWidth - 4) - hintSpace;
		final int softW = width / 2;

		leftRegion = new ScreenRegion();
		leftRegion.setLeft(0);
		leftRegion.setTop(screenHeight - barHeight);
		leftRegion.setWidth(softW);
		leftRegion.setHeight(barHeight);

		hintRegion = new ScreenRegion();
		hintRegion.setLeft(leftRegion.getRight() + 1);
		hintRegion.setTop(screenHeight - barHeight);
		hintRegion.setWidth(imgHint.getWidth() + 2 + 20);
		hintRegion.setHeight(barHeight);

		rightRegion = new ScreenRegion();
		rightRegion.setLeft(hintRegion.getRight() + 1);
		rightRegion.setTop(screenHeight - barHeight);
		rightRegion.setWidth(softW);
		rightRegion.setHeight(barHeight);
	}

	/**
	 * Renders all visible items, scrollbar and soft menu controls.
	 * 
	 * @param g
	 *        graphics context
	 */
	public void paint(Graphics g) {
		try {
			g.setColor(0xFFFFFF);
			// During a kinetic scroll, only the list band is redrawn. The bars, menus and soft
			// keys keep the pixels from the last full paint.
			if (!scroller.isScrolling()) {
				// Always fill full screen background before clipping to content area.
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (display.getCurrentScreen() instanceof MainScreen) {
					((MainScreen) display.getCurrentScreen()).paintHeader(g);
					// Runs after paintHeader on every full paint of the main screen. This also
					// sets contentHeight back to viewportHeight until updateContentHeight runs
					// again.
					updateLayout();
					if (AppState.connectionIconEnabled) {
						if (connectionIcon == null) {
							connectionIcon = MediaPlayerHelper.loadIcon("connection");
						}
						int size = screenWidth / 2;
						if (AppState.connected && connectionIcon != null)
							g.drawImage(connectionIcon, size, 0,
									Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					TextUtil.drawTitleBar(g, screenWidth, screenHeight, topBarHeight, titleBaseline, messageText, smallFont,
							null, connectionIcon, MediaPlayerHelper.loadIcon("connection"));
				}

				// Clips item painting to the band between the two bars.
				g.setClip(
						0, topBarHeight, screenWidth,
						screenHeight - topBarHeight - bottomBarHeight);

				paintItems(g);

				paintScrollbar(g);

				final MenuWidget popup = display.getActivePopup();
				// Dim the list and draw menus, dialogs and popups on top of it.
				if ((popup != null && popup.isSelectable())
						|| (dialogStack != null && !dialogStack.isEmpty())
						|| (overlayStack != null && !overlayStack.empty()) || (menuOpen && softMenu != null)
						|| (secondaryMode && secondaryMenu != null)) {

					// Touching the screen while a menu or dialog is shown stops any running fling.
					if (display.getTouchState().isPressed()) {
						scroller.stop();
						actionTaken = true;
					}
					// Tiles the list band with the shared image to dim the list behind the menus.
					if (opaqueTile != null) {
						final int tileHeight = opaqueTile.getHeight();
						final int tileWidth = opaqueTile.getWidth();
						final int topY = topBarHeight;
						final int bottomY = screenHeight - bottomBarHeight;
						final int fullWidth = screenWidth;
						for (int y = topY; y < bottomY; y += tileHeight) {
							for (int x = 0; x < fullWidth;
									x += tileWidth) {
								g.drawImage(opaqueTile, x, y, Graphics.LEFT | Graphics.TOP);
							}
						}
					}
					// Dialogs are painted in stack order, so the newest is on top. The soft menu
					// is drawn only when no dialog is open, sub menus go above it, and the popup
					// is drawn last.
					if (dialogStack != null && !dialogStack.isEmpty()) {
						for (int i = 0; i < dialogStack.size(); i++)
							((MenuWidget) dialogStack.elementAt(i)).paint(g);
					} else if (menuOpen && softMenu != null) {
						softMenu.paint(g);
					} else if (secondaryMode && secondaryMenu != null) {
						secondaryMenu.paint(g);
					}
					if (overlayStack != null && !overlayStack.empty())
						for (int i = 0; i < overlayStack.size(); i++)
							((Panel) overlayStack.elementAt(i)).paint(g);
					if (popup != null && popup.isSelectable()) {
						popup.paint(g);
					}
				}
				g.setClip(0, screenHeight - bottomBarHeight, screenWidth, screenHeight - bottomBarHeight);
				paintSoftKeys(g);
			} else {
				g.setClip(
						0, topBarHeight, screenWidth,
						screenHeight - topBarHeight - bottomBarHeight);
				g.fillRect(
						0, topBarHeight, screenWidth,
						screenHeight - topBarHeight - bottomBarHeight);
				paintItems(g);
				paintScrollbar(g);
			}
			g.setClip(0, 0, screenWidth, screenHeight);

			// Allow subclasses to draw additional content on top.
			paintContent(g);
		} catch (Throwable t) {
		}
	}

	/**
	 * Draws the hint image and soft key labels at the bottom of the screen.
	 * 
	 * @param g
	 *        graphics context
	 */
	protected void paintSoftKeys(Graphics g) {
		final int separatorX;
		MediaPlayerHelper.drawOrangeBar(g, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
		if ((hintVisible && imgHint != null && display.getActivePopup() == null)
				|| (menuOpen && softMenu != null)) {

			final int imageWidth = imgHint.getWidth();
			final int centerX = screenWidth / 2;
			final int offsetY = ((bottomBarHeight - imageWidth) / 2)
					+ (screenHeight - bottomBarHeight);
			final int anchor = Graphics.HCENTER | Graphics.TOP;
			g.drawImage(imgHint, centerX, offsetY, anchor);
		}
		g.setFont(font);
		g.setColor(0xFFFFFF);

		final MenuWidget popup = display.getActivePopup();
		final boolean menuSelectable = (popup != null && popup.isSelectable());
		// Rewritten on every paint whenever a menu exists, so a label set for the menu's key is
		// overwritten by the menu text.
		if (!menuSelectable && softMenu != null) {
			// The soft key that opens the menu gets the menu label.
			if (this instanceof ConnectionScreen) {
				rightLabel = AppController.getText((short) 55);
			} else {
				leftLabel = AppController.getText((short) 55);
			}
		}

		String leftText = "";
		String rightText = "";
		// Each label gets half of the width left after the hint. On a 240 px screen with a 16 px
		// hint, that is (240 - 4 - 36) / 2 = 100 px.
		int textWidth = screenWidth - 4;
		if (imgHint != null) {
			textWidth -= imgHint.getWidth() + 20;
		}
		final int half = textWidth / 2;
		g.setColor(0xFFFFFF);

		if (!menuSelectable) {
			// Normal mode: render labels from current screen state.
			if (menuOpen || (dialogStack != null && dialogStack.size() > 0)
					|| secondaryMode) {
				leftText = TextUtil.truncate(font, half,
						AppController.getText((short) 72));
			} else if (leftLabel != null) {
				leftText = TextUtil.truncate(font, half, leftLabel);
			}
			// Centers the label in its half. The baseline sits (bar - font height) / 2 above the
			// screen bottom, so a 24 px bar with a 16 px font on a 320 px screen anchors at 316.
			g.drawString(leftText,
					(half - font.stringWidth(leftText)) / 2, screenHeight - (bottomBarHeight - font.getHeight()) / 2,
					Graphics.BOTTOM | Graphics.LEFT);

			if (menuOpen || (dialogStack != null && dialogStack.size() > 0)
					|| secondaryMode) {
				rightText = TextUtil.truncate(font, half,
						AppController.getText((short) 14));
			} else if (rightLabel != null) {
				rightText = TextUtil.truncate(font, half, rightLabel);
			}
			g.drawString(rightText,
					screenWidth - (half - font.stringWidth(rightText)) / 2,
					screenHeight - (bottomBarHeight - font.getHeight()) / 2, Graphics.BOTTOM | Graphics.RIGHT);

			if (hintVisible || leftText.compareTo("") != 0) {
				g.setColor(0xCD3400);
				g.drawLine(half - 1, screenHeight - (bottomBarHeight - 1), half - 1, screenHeight);
				g.setColor(0xFF9900);
				g.drawLine(half, screenHeight - (bottomBarHeight - 1), half, screenHeight);
			}

			if (hintVisible || rightText.compareTo("") != 0) {
				// The right separator sits past the hint region. With half = 100 and a 16 px hint,
				// it is at x = 140.
				separatorX = half + imgHint.getWidth() + 4 + 20;
				g.setColor(0xCD3400);
				g.drawLine((separatorX) - 1, screenHeight - (bottomBarHeight - 1), separatorX - 1, screenHeight);
				g.setColor(0xFF9900);
				g.drawLine(separatorX, screenHeight - (bottomBarHeight - 1), separatorX, screenHeight);
			}
		} else {
			// A popup is shown: get labels from it.
			final MenuWidget selected = display.getActivePopup();
			if (selected.hasContent()) {
				if (selected.getCaption() != null) {
					leftText = TextUtil.truncate(font, half,
							selected.getCaption());
					g.drawString(leftText,
							(half - font.stringWidth(leftText)) / 2, screenHeight
									- (bottomBarHeight - font.getHeight()) / 2,
							Graphics.BOTTOM | Graphics.LEFT);
				}

				if (selected.getText() != null) {
					rightText = TextUtil.truncate(font, half,
							selected.getText());
					g.drawString(rightText,
							screenWidth - (half - font.stringWidth(rightText)) / 2, screenHeight
									- (bottomBarHeight - font.getHeight()) / 2,
							Graphics.BOTTOM | Graphics.RIGHT);
				}

				if (leftText.compareTo("") != 0) {
					g.drawLine(half - 1, screenHeight - (bottomBarHeight - 1),
							half - 1, screenHeight);
					g.setColor(0xCD3400);
					g.drawLine(half, screenHeight - bottomBarHeight,
							half, screenHeight);
				}

				if (rightText.compareTo("") != 0) {
					separatorX = half + imgHint.getWidth() + 4 + 20;
					g.setColor(0xFFFFFF);
					g.drawLine((separatorX) - 1, screenHeight - (bottomBarHeight - 1), separatorX - 1, screenHeight);
					g.setColor(0xCD3400);
					g.drawLine(separatorX, screenHeight - (bottomBarHeight), separatorX, screenHeight);
				}
			}
		}
	}

	/**
	 * Central key handler used by both key press and repeat events.
	 * Handles soft keys, list navigation, selection and dialog/overlay routing.
	 * 
	 * @param key
	 *        key code
	 * @param state
	 *        navigation state of the key
	 */
	private void handleKey(int key, int state) {
		final MenuWidget popup = display.getActivePopup();

		// While a selectable popup is shown, it takes every key. Keys other than the two soft keys
		// are dropped.
		if (popup != null && popup.isSelectable()) {
			if (key == leftSoftKey
					|| ((!display.isMappedKey(key)) && (isSoftKeyPress(key,
							state, true)))) {
				popup.performLeftAction();
			} else if (key == rightSoftKey
					|| ((!display.isMappedKey(key)) && (isSoftKeyPress(key,
							state, false)))) {
				popup.performRightAction();
			}
			return;
		}

		// Only opens the menu when no menu, secondary menu or dialog is showing. Connection
		// screens open it in mode 3 with the right soft key, and all other screens use the left
		// soft key.
		if (softMenu != null) {
			// Open the soft menu; connection screens in mode 3 open it with the right soft key.
			if ((this instanceof ConnectionScreen) && ((ConnectionScreen) this).getScreenType() == 3
					&& (key == rightSoftKey
							|| ((!display.isMappedKey(key)) && isSoftKeyPress(key, state, false)))
					&& !menuOpen && !secondaryMode && (dialogStack == null || dialogStack.empty())) {
				menuOpen = true;
				softMenu.open();
				display.repaint();
				return;
			}
			if (!(this instanceof ConnectionScreen)
					&& (key == leftSoftKey
							|| ((!display.isMappedKey(key)) && isSoftKeyPress(key, state, true)))
					&& !menuOpen && !secondaryMode && (dialogStack == null || dialogStack.empty())) {
				menuOpen = true;
				softMenu.open();
				display.repaint();
				return;
			}
		}

		int step;
		if (dialogStack != null && !dialogStack.empty()) {
			if (dialogStack.size() > 0) {
				// State 2 closes only the topmost dialog. The stack is set to null once empty, and
				// the paint and pointer code checks for that.
				if (state == 2) {
					if (dialogStack != null) {
						dialogStack.pop();
						if (dialogStack.size() == 0) {
							dialogStack = null;
						}
					}
					display.repaint();
					return;
				} else if (key == rightSoftKey
						|| ((!display.isMappedKey(key)) && (isSoftKeyPress(key,
								state, false)))) {
					clearDialogs();
					display.repaint();
					return;
				}
			}
			// A key the top dialog does not consume falls through to the soft key, fire and
			// onKeyDown handling at the end of this method.
			if (((MenuWidget) dialogStack.peek()).handleKey(key, state)) {
				display.repaint();
				return;
			}
		} else if (overlayStack != null && !overlayStack.empty()) {
			if (overlayStack.size() > 0) {
				if (state == 2) {
					if (overlayStack != null) {
						overlayStack.pop();
						if (overlayStack.size() == 0) {
							overlayStack = null;
						}
					}
					display.repaint();
					return;
				} else if (key == rightSoftKey
						|| isSoftKeyPress(key, state, false)) {
					clearMenus();
					menuOpen = false;
					display.repaint();
					flushPending();
					return;
				}
			}
			if (((Panel) overlayStack.peek()).handleKey(key, state)) {
				display.repaint();
				return;
			}
		} else if (menuOpen == true) {
			if (key == rightSoftKey
					|| ((!display.isMappedKey(key)) && (isSoftKeyPress(key,
							state, false)))) {
				menuOpen = false;
				display.repaint();
				flushPending();
				return;
			}
			if (softMenu.handleKey(key, state)) {
				display.repaint();
				return;
			}
		} else if (!secondaryMode) {
			if (scroller.isScrolling()) {
				scroller.stop();
			}
			actionTaken = true;

			// Up / down keys control item selection and scrolling.
			if (items != null && items.length > 0) {
				// State 6 steps the selection down and state 1 steps it up. Key code 56 with state
				// 6, and 50 with state 1, skip this navigation and go to the item and onKeyDown
				// instead.
				if (state == 6 && key != 56) {
					step = MediaPlayerHelper.fontDefault.getHeight();
					// scrollRoom is what is left to scroll below the view: content - (offset + viewport) -
					// topBarHeight. With content 800, offset 500, viewport 272 and top bar 24,
					// this is 4. A step down is capped to it at the check below.
					int scrollRoom = contentHeight - (scrollOffset + viewportHeight) - topBarHeight;
					final boolean screenBottomReached = scrollRoom <= 0;
					// Wraps to the top only when the view is at the bottom and nothing, or the
					// last focusable item, is selected. If wrapAround is false, the key does
					// nothing here.
					if (screenBottomReached && (selectedItem == -1 || selectedItem == lastSelectable)) {
						// Wrap around to first item when reaching bottom boundary.
						if (isWrapAround()) {
							scrollOffset = 0;
							if (firstSelectable != -1) {
								focusItem(firstSelectable);
							}
						}
					} else {
						if (selectedItem != -1) {
							// Find the next focusable item.
							int nextItem = -1;
							for (int k = selectedItem + 1; k < items.length; k++) {
								if (items[k].isFocusable()) {
									nextItem = k;
									break;
								}
							}
							if (nextItem != -1) {
								BaseScreen item = items[nextItem];
								if (!isItemVisible(item)) {
									BaseScreen cur = items[selectedItem];
									// This is the distance between the bottoms of the two items.
									// Focus moves only when that distance fits in the viewport.
									// Otherwise the list scrolls by one font height and keeps its
									// selection, so a tall item is stepped through line by line.
									int scrollValue = item.getY()
											+ item.getHeight() -
											(cur.getY() + cur.getHeight());
									if (scrollValue < viewportHeight) {
										step = scrollValue;
										focusItem(nextItem);
									}
								} else {
									// When the next item is already fully visible, focus moves
									// without scrolling.
									step = 0;
									focusItem(nextItem);
								}
							}
						}
						if (step > scrollRoom) {
							step = scrollRoom;
						}
						scrollOffset = scrollOffset + step;
					}
					display.repaint();

				} else if ((state == 1) && (key != 50)) {
					step = MediaPlayerHelper.fontDefault.getHeight();
					int currentOffset = scrollOffset;
					// Wraps to maxScroll and the last focusable item when the view is at the top
					// and nothing, or the first focusable item, is selected.
					if (currentOffset <= 0 && (selectedItem == -1 || selectedItem == firstSelectable)) {
						// Wrap around to last item when reaching top boundary.
						if (isWrapAround()) {
							scrollOffset = maxScroll;
							if (lastSelectable != -1) {
								focusItem(lastSelectable);
							}
						}
					} else {
						// Find the previous focusable item.
						int previousItem = -1;
						// With no selection, the loop starts at -2 and runs zero times. The view
						// then only scrolls up by one font height.
						for (int k = selectedItem - 1; k >= 0; k--) {
							if (items[k].isFocusable()) {
								previousItem = k;
								break;
							}
						}

						if (previousItem != -1) {
							BaseScreen item = items[previousItem];

							if (!isItemVisible(item)) {
								BaseScreen cur = items[selectedItem];
								int scrollValue = cur.getY()
										- item.getY();
								if (scrollValue < viewportHeight) {
									step = scrollValue;
									focusItem(previousItem);
								}
							} else {
								step = 0;
								focusItem(previousItem);
							}
						}
						// The step is capped at the current offset so that scrollOffset never goes
						// below 0.
						if (step > currentOffset)
							step = currentOffset;
						scrollOffset = scrollOffset - step;

						// An offset raised past maxScroll by paintItems is brought back down by
						// the top bar height.
						if (scrollOffset > maxScroll) {
							scrollOffset = scrollOffset - topBarHeight;
						}
					}
					display.repaint();
				}
			}
			// Other keys go to the selected item.
			if (items != null && key != leftSoftKey && !isSoftKeyPress(key, state, true)
					&& key != rightSoftKey && !isSoftKeyPress(key, state, false)) {
				if (selectedItem == -1) {
					if ((items.length == 1)
							&& (items[0].handleKey(key, state)))
						display.repaint();
				} else {
					if (items[selectedItem].handleKey(key, state)) {
						display.repaint();
					}
				}
			}
		} else {
			// Secondary menu is shown: the right soft key closes it.
			if (key == rightSoftKey
					|| ((!display.isMappedKey(key)) && (isSoftKeyPress(key,
							state, false)))) {
				secondaryMode = false;
				display.repaint();
				return;
			}

			if (secondaryMenu.handleKey(key, state)) {
				display.repaint();
				return;
			}
		}

		// Reached by keys that no open dialog, sub menu, menu or item consumed, and also after
		// list navigation.
		if (key == leftSoftKey
				|| ((!display.isMappedKey(key)) && (isSoftKeyPress(key,
							state, true)))) {
			onLeftSoftKey();
		} else if (key == rightSoftKey
				|| ((!display.isMappedKey(key)) && (isSoftKeyPress(key,
							state, false)))) {
			onRightSoftKey();
		} else {
			// State 8 is passed to onFireKey unless the key code is 53. Everything else goes to
			// onKeyDown.
			if (state == 8 && key != 53) {
				onFireKey();
			} else {
				onKeyDown(key, state);
			}
		}
	}

	/**
	 * Pointer release handler.
	 * 
	 * @param x
	 *        X coordinate in pixels
	 * @param y
	 *        Y coordinate in pixels
	 */
	public void handlePointerReleased(int x, int y) {
		// A soft key fires only if the press began on the same region. Dragging off it resets
		// pressedArea.
		if (isLeftSoftKeyHit(x, y) && pressedArea == -4) {
			onKeyPressed(leftSoftKey, 0);
			display.repaint();
			return;
		}
		if (isHintAreaHit(x, y) && pressedArea == -3) {
			// The hint area acts as the fire key.
			onKeyPressed(0, 8);
			display.repaint();
			return;
		}
		if (isRightSoftKeyHit(x, y) && pressedArea == -2) {
			onKeyPressed(rightSoftKey, 0);
			display.repaint();
			return;
		}

		if (dialogStack != null && !dialogStack.empty()) {
			// Topmost dialog first; a release outside all dialogs closes them.
			boolean found = false;
			// Goes from the topmost dialog down and stops at the first one that consumes the
			// release. An exception from a dialog counts as not consumed.
			for (int i = dialogStack.size() - 1; i >= 0 && !found; i--) {
				found = false;
				try {
					if (((MenuWidget) dialogStack.elementAt(i)).handlePointerReleased(x, y)) {
						display.repaint();
						found = true;
					}
				} catch (Exception e) {
				}
			}
			if (!found) {
				clearDialogs();
				display.repaint();
			}
			return;
		}

		if (overlayStack != null && !overlayStack.empty()) {
			boolean found = false;
			for (int i = overlayStack.size() - 1; i >= 0 && !found; i--) {
				found = false;
				if (((MenuWidget) overlayStack.elementAt(i)).handlePointerReleased(x, y)) {
					display.repaint();
					found = true;
				}
			}
			if (!found) {
				// A release outside the sub menus and the soft menu closes all of them.
				if (!softMenu.handlePointerReleased(x, y)) {
					clearMenus();
					menuOpen = false;
					display.repaint();
				} else {
					display.repaint();
				}
			}
			return;
		}

		if (menuOpen == true) {
			if (!softMenu.handlePointerReleased(x, y)) {
				menuOpen = false;
			}
			display.repaint();
			return;
		}

		if (secondaryMode) {
			if (!secondaryMenu.handlePointerReleased(x, y)) {
				secondaryMode = false;
			}
			display.repaint();
			return;
		}
		// item click
		if (items != null && y > topBarHeight && y < screenHeight - bottomBarHeight) {
			boolean inList = false;
			if (items.length > 1) {
				// Let the list fling on if it can still scroll in that direction.
				if (contentHeight > viewportHeight
						&& ((scrollOffset > 0 &&
								scrollOffset < (maxScroll + topBarHeight))
								|| (scrollOffset == 0 &&
										scroller.getVelocity() < 0.0F) || (scrollOffset == (maxScroll + topBarHeight) &&
												scroller.getVelocity() > 0.0F))) {
					scroller.startFling();
				}
				BaseScreen item;
				for (int i = 0; i < items.length; i++) {
					item = items[i];
					if (item.getY() < y &&
							y < item.getY() + item.getHeight()) {
						inList = true;
						break;
					}
				}

				if (inList) {
					// A tap activates the item only if the pointer was pressed on that same
					// selected item. A drag outside it resets pressedArea and so cancels the tap.
					if (selectedItem != -1 && selectedItem == pressedArea) {
						if (!items[selectedItem].onPointerReleased(x, y))
							handleKey(-1, 8);
						display.repaint();
					}
				}
			} else if (items.length == 1) {
				items[0].onPointerReleased(x, y);
			}
			onPointerReleasedArea(x, y);
		}
	}

	/**
	 * Pointer drag handler.
	 * 
	 * @param x
	 *        X coordinate in pixels
	 * @param y
	 *        Y coordinate in pixels
	 */
	public synchronized void handlePointerDragged(int x, int y) {
		// Moving off a soft key area cancels its press.
		if (pressedArea == -4 && !isLeftSoftKeyHit(x, y)) {
			pressedArea = -1;
		}
		if (pressedArea == -3 && !isHintAreaHit(x, y)) {
			pressedArea = -1;
		}
		if (pressedArea == -2 && !isRightSoftKeyHit(x, y)) {
			pressedArea = -1;
		}

		// Overlays take drags before the soft menu. The soft menu gets the drag only when menuOpen
		// is set and no overlay is open.
		if (display.getActivePopup() != null && display.getActivePopup().isSelectable()) {
			display.getActivePopup().handlePointerDragged(x, y);
		} else if (overlayStack != null && !overlayStack.empty()) {
			((MenuWidget) overlayStack.elementAt(overlayStack.size() - 1)).handlePointerDragged(x, y);
		} else if (!menuOpen) {
			if (!secondaryMode) {
				if (dialogStack != null && !dialogStack.empty()) {
					((MenuWidget) dialogStack
							.elementAt(dialogStack.size() - 1))
									.handlePointerDragged(x, y);
				} else if (items != null && items.length > 0 && y > topBarHeight
						&& y < screenHeight - bottomBarHeight) {
					if (items.length > 1) {
						int current = selectedItem;
						if (current == -1)
							current = 0;
						BaseScreen item = items[current];
						scroller.pointerDragged(y);
						// While the pointer stays inside the selected item (or item 0 when nothing
						// is selected), the list does not scroll and the pending tap is kept.
						if (y < item.getTop() ||
								y > item.getBottom()) {
							// Dragged outside the selected item: scroll the list.
							if ((scrollOffset > 0 &&
									scrollOffset < (maxScroll + topBarHeight))
									|| (scrollOffset == 0 &&
											scroller.getVelocity() < 0.0F) || (scrollOffset == (maxScroll + topBarHeight) &&
													scroller.getVelocity() > 0.0F)) {
								// Subtracting the velocity means a negative velocity scrolls
								// further down the list. The result is kept within 0..maxScroll.
								scrollOffset = TextUtil.clamp(
										scrollOffset -
												(int) scroller.getVelocity(),
										0, maxScroll);

								display.repaint();
							}
							pressedArea = -1;
						}
					} else if (items.length == 1) {
						items[0].onPointerDragged(x, y);
						// The single-item case returns early and skips onPointerDragged.
						return;
					}
				}
			} else {
				secondaryMenu.handlePointerDragged(x, y);
			}
		} else {
			softMenu.handlePointerDragged(x, y);
		}
		onPointerDragged(x, y);
	}

	/**
	 * Pointer press handler.
	 * 
	 * @param x
	 *        X coordinate in pixels
	 * @param y
	 *        Y coordinate in pixels
	 */
	public void handlePointerPressed(int x, int y) {
		// Remember which soft key area was pressed.
		if (isLeftSoftKeyHit(x, y)) {
			pressedArea = -4;
		} else if (isHintAreaHit(x, y)) {
			pressedArea = -3;
		} else if (isRightSoftKeyHit(x, y)) {
			pressedArea = -2;
		}

		// While dialogs are open, presses go only to them, even when none consumes it.
		if (dialogStack != null && !dialogStack.empty()) {
			for (int i = dialogStack.size() - 1; i >= 0; i--) {
				if (((MenuWidget) dialogStack.elementAt(i))
						.handlePointerPressed(x, y)) {
					display.repaint();
					return;
				}
			}
			return;
		}

		if (overlayStack != null && !overlayStack.empty()) {
			boolean found = false;
			for (int i = overlayStack.size() - 1; i >= 0 && !found; i--) {
				if (((MenuWidget) overlayStack.elementAt(i))
						.handlePointerPressed(x, y)) {
					clearLabels();
					display.repaint();
					found = true;
				}
			}
			if (!found && softMenu.handlePointerPressed(x, y)) {
				display.repaint();
			}
			return;
		}

		if (menuOpen) {
			softMenu.handlePointerPressed(x, y);
			display.repaint();
			return;
		}
		if (secondaryMode) {
			clearLabels();
			secondaryMenu.handlePointerPressed(x, y);
			display.repaint();
			return;
		}
		if (y > topBarHeight && y < screenHeight - bottomBarHeight && items != null) {
			boolean inList = false;
			if (items.length > 1) {
				scroller.pointerPressed(y);

				BaseScreen item;
				for (int i = 0; i < items.length; i++) {
					item = items[i];
					if (item.contains(x, y)) {
						pressedArea = (short) i;
						inList = true;
						// Only an item that was not already selected gets focus and
						// handlePointerPressed.
						if (i != selectedItem) {
							focusItemOf(item);
							items[i].onPointerPressed(x, y);
						}
						break;
					}
				}
			} else if (items.length == 1) {
				pressedArea = 0;

				focusItemOf(items[0]);
				// A single item is always focused. onPointerPressedArea is called only if the item
				// does not consume the press.
				if (items[0].onPointerPressed(x, y)) {
					inList = true;
				}
			}
			if (!inList) {
				onPointerPressedArea(x, y);
			}
		}
	}

	/**
	 * Paints the list of items and applies the kinetic scroll.
	 * 
	 * @param g
	 *        graphics context
	 */
	private void paintItems(Graphics g) {
		if ((items != null) && (items.length > 0)) {
			if (items.length > 1) {
				// Update scroll offset based on momentum.
				scrollOffset = TextUtil.clamp(scrollOffset
						- scroller.consumeOffset(),
						0, maxScroll);
				int y = scrollOffset * -1;
				// At maxScroll, items are not shifted down by the top bar. Instead scrollOffset
				// itself is raised to maxScroll + topBarHeight, which is the end value the pointer
				// handlers test for.
				if (scrollOffset != maxScroll) {
					y = y + topBarHeight;
				} else {
					scrollOffset = scrollOffset + topBarHeight;
				}
				boolean paintItemOK = false;
				// Position all items and paint only the visible ones.
				for (int i = 0; i < items.length; i++) {
					boolean visible;
					items[i].setY(y);

					BaseScreen item = items[i];

					// An item counts as visible when any part of it overlaps the band between the
					// top bar and the soft key bar.
					visible = item.getY()
							+ item.getHeight() >
							topBarHeight && item.getY() < topBarHeight + viewportHeight;
					if (visible) {
						items[i].paint(g);
						paintItemOK = true;
					} else if (paintItemOK) {
						break;
					}
					y += items[i].getHeight();
				}
			} else if ((items.length == 1) && (items[0] != null)) {
				items[0].setY(topBarHeight);
				items[0].paint(g);
			}
		}
	}

	/**
	 * Scrolls the view towards the specified item and selects it.
	 * 
	 * @param index
	 *        item index
	 */
	protected void scrollToItem(int index) {
		updateContentHeight();
		if (index == -1 || items[index] == null)
			return;

		if (!isItemVisible(items[index])) {
			int py = 0;
			// Moves the offset to the item's top, the total height of all items before index: a
			// step down is capped at the remaining scroll room, a step up goes back.
			if (index > 0) {
				for (int i = 0; i < index; i++)
					py += items[i].getHeight();
				py -= scrollOffset;

				int px = contentHeight
						- (scrollOffset + viewportHeight) - topBarHeight;
				if (py > px)
					py = px;
				scrollOffset += py;
			} else if (index < 0) {
				for (int i = index; i < 0; i++)
					py += items[i].getHeight();

				int px = scrollOffset;
				if (py > px)
					py = px;
				scrollOffset -= py;
			}
		}
		// Unlike focusItem, this changes selectedItem without moving any item's focused flag.
		selectedItem = index;
		display.repaint();
	}

	/**
	 * Recalculates the total content height based on item sizes.
	 */
	private void updateContentHeight() {
		if (items == null || items.length == 0) {
			contentHeight = viewportHeight;
		} else {
			int ch = 0;

			for (int i = 0; i < items.length; i++) {
				ch += items[i].getHeight();
			}
			// contentHeight is never less than viewportHeight. A list that fits therefore gets a
			// thumb size of 0.
			contentHeight = ch < viewportHeight ? viewportHeight : ch;
		}
	}

	/**
	 * Initializes selection state and selectable item range.
	 */
	protected void initSelection() {
		// firstSelectable and lastSelectable are not reset here. reinitialize clears them first
		// through resetSelection, and a rerun over the same items gives the same range.
		updateContentHeight();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].isFocusable()) {
					if (firstSelectable != -1) {
						lastSelectable = i;
					} else {
						firstSelectable = i;
						lastSelectable = i;
					}
				}
			}
		}
		// Without a selection, select the first focusable item.
		if (selectedItem == -1 && firstSelectable != -1) {
			items[firstSelectable].setFocused(true);
			selectedItem = firstSelectable;
		} else if (selectedItem != -1 && selectedItem < items.length) {
			items[selectedItem].setFocused(true);
		}
	}

	/**
	 * Resets the state of all items.
	 */
	public void refreshItems() {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				items[i].resetState();
				items[i].invalidate();
			}
		}
	}

	/**
	 * Handles activation and deactivation of the screen.
	 * 
	 * @param active
	 *        true if activating, false if deactivating
	 */
	public void setActive(boolean active) {
		// Deactivating unfocuses and resets all items. Activating rebuilds the whole screen
		// through reinitialize.
		if (!active) {
			if (items != null && items.length > 0) {
				for (int i = 0; i < items.length; i++) {
					items[i].resetState();
					items[i].invalidate();
					items[i].setFocused(false);
				}
			}
			BaseScreen s = ChatHistoryView.getScroller();
			if (s != null) {
				s.resetState();
				s.invalidate();
			}

			viewportHeight = screenHeight - topBarHeight
					- bottomBarHeight;
			contentHeight = viewportHeight;
			initSelection();
		} else {
			reinitialize();
		}
	}

	/**
	 * Updates layout metrics and fonts based on current scaling settings.
	 */
	public void updateLayout() {
		fontSize = MediaPlayerHelper.getIconScale();
		font = MediaPlayerHelper.getPlainFont(fontSize);
		smallFont = MediaPlayerHelper.getBoldFont(fontSize);
		ready = true;

		// Both bars are 1.5 font heights tall, so a 16 px font gives 24 px bars.
		topBarHeight = font.getHeight() * 3 / 2;
		bottomBarHeight = topBarHeight;

		viewportHeight = screenHeight - topBarHeight
				- bottomBarHeight;
		contentHeight = viewportHeight;

		titleBaseline = MediaPlayerHelper.getBaseline(font);
		textBaseline = MediaPlayerHelper.getBaseline(font);
	}

	/**
	 * Draws the vertical scrollbar.
	 * 
	 * @param g
	 *        graphics context
	 */
	protected void paintScrollbar(Graphics g) {
		if (scrollbarLength > 0) {
			scrollbarWidth = 5;
			// With the fixed width of 5, the separator sits at screenWidth - 4, which is 236 on a
			// 240 px screen.
			final int x = screenWidth - scrollbarWidth / 2 - 1 - 1;

			g.setColor(0xCD3400);
			drawSeparator(g, x);
			int y = getScrollbarY();
			// getScrollbarY returns 0 only when contentHeight is 0.
			if (y != 0) {
				y++;
			}
			// On a 240 px screen, the border spans x 234 to 238 and the gradient fills 235 to 237
			// inside it.
			MediaPlayerHelper.drawGradientColumns(g, screenWidth - scrollbarWidth + 1 - 1, y, scrollbarWidth - 2,
					scrollbarLength - 2, 1);
			g.setColor(0xCD3400);
			g.drawRect(screenWidth - scrollbarWidth - 1, y, scrollbarWidth - 1, scrollbarLength - 2);
		}
		g.setColor(0xCD3400);
	}

	/**
	 * Pushes a sub menu next to the topmost open menu.
	 * 
	 * @param items
	 *        menu items for the new menu
	 * @param m
	 *        menu entry that opened the sub menu
	 */
	protected void pushMenu(MenuWidget[] items, MenuWidget m) {
		MenuWidget top;
		if ((overlayStack != null) && !overlayStack.empty()) {
			top = (Panel) overlayStack.peek();
		} else {
			top = softMenu;
		}

		int anchorY = m.x;
		// Places the new sub menu 2 px right of the topmost open menu.
		int x = top.getX() + top.getWidth() + 2;

		Panel menu = new Panel(items, x, this, this, true, anchorY, 2);
		if (softMenu != null) {
			// Sub menus are only pushed while a soft menu exists, and pushing one marks the menu
			// as open.
			if (overlayStack == null)
				overlayStack = new Stack();
			menuOpen = true;
			overlayStack.addElement(menu);
		}
	}

	/**
	 * Adds a modal dialog widget to the dialog stack.
	 * 
	 * @param dialog
	 *        dialog widget to add
	 */
	public void addDialog(MenuWidget dialog) {
		if (dialogStack == null)
			dialogStack = new Stack();
		dialogStack.addElement(dialog);
	}

	/**
	 * Handles a selected menu entry: closes menus and dialogs and notifies the subclass.
	 * 
	 * @param m
	 *        selected menu entry
	 */
	public void onEntrySelected(MenuWidget m) {
		// Checkable entries leave the sub menus and dialogs open.
		if (!m.isCheckable()) {
			clearMenus();
			clearDialogs();
		}
		wasMenuOpen = menuOpen;
		menuOpen = false;
		secondaryMode = false;
		onDialogSelected(m);
		flushPending();
	}

	/**
	 * Reloads the main screen if a refresh was requested while a menu was open.
	 */
	protected void flushPending() {
		if (this instanceof MainScreen && needsRefresh) {
			((MainScreen) this).reload();
			onStateChanged();
		}
		// Cleared on every screen, not only the main screen.
		needsRefresh = false;
	}

	/**
	 * Returns the type of the topmost active menu, or 5 when none is shown.
	 * 
	 * @return menu type
	 */
	public int getActiveType() {
		if (display.getActivePopup() == null) {
			if (dialogStack != null && !dialogStack.empty()) {
				MenuWidget d = (MenuWidget) dialogStack
						.elementAt(dialogStack.size() - 1);
				if (d != null)
					return d.getSelectedHeight();
			} else if (overlayStack != null && !overlayStack.empty()) {
				MenuWidget o = (MenuWidget) overlayStack
						.elementAt(overlayStack.size() - 1);
				if (o != null)
					return o.getSelectedHeight();
			} else if (menuOpen) {
				return softMenu.getSelectedHeight();
			} else if (secondaryMode)
				return 5;
			return 5;
		}
		return display.getActivePopup().getSelectedHeight();
	}

	/**
	 * Pushes a message dialog next to the topmost dialog.
	 * 
	 * @param items
	 *        menu items
	 * @param m
	 *        menu entry that opened the dialog
	 * @param msg
	 *        message text
	 */
	protected void pushMessage(MenuWidget[] items, MenuWidget m, String msg) {
		// Does nothing unless a dialog is already open. The new dialog is placed at the right edge
		// of the top dialog and is 20 px narrower than the screen.
		if ((dialogStack != null) && !dialogStack.empty()) {
			MenuWidget top = (MenuWidget) dialogStack.peek();
			int x = top.getX() + top.getWidth();
			final int anchorY = m.x;
			addDialog(new MenuWidget(items, this, this, x, getScreenWidth() - 2
					* 10, msg, true, anchorY, 1));
		}
	}

	/**
	 * Clears all modal dialogs from the dialog stack.
	 */
	public void clearDialogs() {
		if (dialogStack != null) {
			dialogStack.removeAllElements();
			dialogStack = null;
		}
	}

	/**
	 * Clears all sub menus from the overlay stack.
	 */
	public void clearMenus() {
		if (overlayStack != null) {
			overlayStack.removeAllElements();
			overlayStack = null;
		}
	}

	/**
	 * Returns the currently selected item, or null if none.
	 * 
	 * @return selected item or null
	 */
	public BaseScreen getSelectedItem() {
		return (selectedItem != -1) ? items[selectedItem] : null;
	}

	/**
	 * Focuses a new item and clears focus from the previous one.
	 * 
	 * @param newItem
	 *        index of the item to focus, or -1 for none
	 */
	protected void focusItem(int newItem) {
		if (newItem == -1) {
			return;
		}
		if (items == null)
			return;

		// If the selected slot holds null, focus stays where it is.
		if (selectedItem != -1) {
			if (items[selectedItem] == null)
				return;
			items[selectedItem].setFocused(false);
		}
		if (items[newItem] != null) {
			items[newItem].setFocused(true);
			selectedItem = newItem;
		}
	}

	/**
	 * Discards all items of the list.
	 */
	protected void clearItems() {
		// selectedItem is not reset here. reinitialize resets it through resetSelection.
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				items[i] = null;
			}
			items = null;
		}
	}

	/**
	 * Appends a new item to the end of the item list.
	 * 
	 * @param item
	 *        item to add
	 */
	protected void addItem(BaseScreen item) {
		item.setOwner(this);
		BaseScreen[] newItems = new BaseScreen[(items != null ? items.length + 1
				: 1)];

		if (items != null) // copy list
			System.arraycopy(items, 0, newItems, 0, items.length);

		// The item's index equals its array position, which focusItemOf and scrollToItemOf rely
		// on. The array grows by one copy per added item.
		newItems[newItems.length - 1] = item;
		item.setIndex(newItems.length - 1);
		items = newItems;
	}

	/**
	 * Sets the soft menu entries and builds the soft menu panel.
	 * 
	 * @param menuItems
	 *        menu array to assign (may be null)
	 */
	protected void setMenuItems(MenuWidget menuItems[]) {
		this.menuItems = menuItems;
		if (this.menuItems != null) {
			// Builds a new panel on every call. Passing null removes the menu, so the soft keys no
			// longer open one.
			softMenu = new Panel(this.menuItems, 2, this,
					this, false, -1, 2);
		} else {
			softMenu = null;
		}
	}

	/**
	 * Clears the right soft key label if the soft menu is closed.
	 */
	public void clearRightLabel() {
		if (!menuOpen)
			rightLabel = null;
	}

	/**
	 * Returns true if this ListScreen is the currently active screen.
	 * 
	 * @return true if this is the active screen
	 */
	public boolean isCurrentScreen() {
		return (display.getCurrentScreen() == this);
	}

	/**
	 * Tests whether the key state is none of the navigation states (1, 2, 5, 6, 8).
	 * 
	 * @param key
	 *        key state
	 * @return true if not a navigation state
	 */
	public static boolean isNotNavigationKey(int key) {
		// State 0, which the pointer handlers pass for soft key taps, counts as not navigation.
		return (key != 6 &&
				key != 1 &&
				key != 2 &&
				key != 5 && key != 8);
	}

	/**
	 * Tests whether the given key code and state represent a left or right soft key press.
	 * 
	 * @param key
	 *        key code
	 * @param state
	 *        key state
	 * @param leftKey
	 *        true if testing the left soft key, false for right
	 * @return true if key corresponds to requested soft key
	 */
	public static boolean isSoftKeyPress(int key, int state, boolean leftKey) {
		// Matches only when the state is not a navigation state. Key code 21 appears in both sets,
		// so callers that test the left key first treat it as the left soft key.
		if ((leftKey && (key == -6 || key == 21 || key == -21 || key == -202 || key == -1)
				&& isNotNavigationKey(state))
				|| (!leftKey && (key == -7 || key == 21 || key == -22 || key == -203 || key == -4)
						&& isNotNavigationKey(state))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the item is fully visible within the viewport.
	 * 
	 * @param item
	 *        item to test
	 * @return true if item is visible
	 */
	private boolean isItemVisible(BaseScreen item) {
		// True only when the whole item lies between the top bar and the soft key bar.
		return ((item.getY() >= topBarHeight) && (item.getY() + item
				.getHeight() <= this.viewportHeight + this.topBarHeight));
	}

	/**
	 * Retrieves the computed thumb height for the scrollbar.
	 * 
	 * @return thumb length in pixels or 0 if no scrolling
	 */
	public int getThumbSize() {
		int size;
		updateContentHeight();

		if ((getContentHeight() == 0)
				|| (getContentHeight() <= viewportHeight)) {
			return 0;
		} else {
			// Gives the thumb the same share of the viewport as the viewport has of the content. A
			// 272 px viewport over 800 px of content gives 272 * 272 / 800 = 92 px. Very long
			// content is kept at a minimum of 1 px.
			size = (viewportHeight * viewportHeight)
					/ getContentHeight();

			return (size >= 1) ? size : 1;
		}
	}

	/**
	 * Returns the scrollbar width plus one, or 0 when it is not set.
	 * 
	 * @return space taken by the scrollbar
	 */
	public static int getScrollbarSpace() {
		// After the first scrollbar paint sets scrollbarWidth to 5, this returns 6.
		return (ListScreen.scrollbarWidth > 0) ? ListScreen.scrollbarWidth + 1 : 0;
	}

	public int getBottomBarHeight() {
		return bottomBarHeight;
	}

	public int getTopBarHeight() {
		return topBarHeight;
	}

	public synchronized int getViewportHeight() {
		return viewportHeight;
	}

	public synchronized int getScrollbarLength() {
		return scrollbarLength;
	}

	protected int getScrollOffset() {
		return scrollOffset;
	}

	protected int getContentHeight() {
		return contentHeight;
	}

	public boolean isMenuOpen() {
		return menuOpen;
	}

	public boolean isActionTaken() {
		return actionTaken;
	}

	public boolean isSecondaryMode() {
		return secondaryMode;
	}

	public boolean isWrapAround() {
		return wrapAround;
	}

	public Stack getDialogStack() {
		return dialogStack;
	}

	public Stack getOverlayStack() {
		return overlayStack;
	}

	public Panel getSoftMenu() {
		return softMenu;
	}

	public static void setReady(boolean ready) {
		ListScreen.ready = ready;
	}

	public static synchronized void setScrollbarWidth(int scrollbarWidth) {
		ListScreen.scrollbarWidth = scrollbarWidth;
	}

	/**
	 * Requests a repaint of the screen.
	 */
	protected void requestRepaint() {
		display.repaint();
	}

	/**
	 * Hides the scrollbar and rebuilds the screen.
	 */
	public void resetScrollbar() {
		// A negative length stops paintScrollbar from drawing.
		scrollbarLength = -1;
		reinitialize();
		display.repaint();
	}

	/**
	 * Clears selection information and resets the scroll offset.
	 */
	protected void resetSelection() {
		selectedItem = firstSelectable = lastSelectable = -1;
		scrollOffset = 0;
	}

	/**
	 * Resets the actionTaken flag.
	 */
	public void clearActionTaken() {
		actionTaken = false;
	}

	/**
	 * Sets the left soft key label.
	 * 
	 * @param label
	 *        new left soft key label
	 */
	protected void setLeftLabel(String label) {
		this.leftLabel = label;
	}

	/**
	 * Sets the right soft key label.
	 * 
	 * @param label
	 *        new right soft key label
	 */
	protected void setRightLabel(String label) {
		this.rightLabel = label;
	}

	/**
	 * Sets the scrollbar thumb length.
	 */
	public synchronized void setScrollbarLength(final int length) {
		this.scrollbarLength = length;
	}

	/**
	 * Focus a specific item.
	 * 
	 * @param item
	 *        item to focus
	 */
	protected void focusItemOf(final BaseScreen item) {
		focusItem(item.getIndex());
	}

	protected void scrollToItemOf(final BaseScreen item) {
		scrollToItem(item.getIndex());
	}

	/**
	 * Sets the screen size used in layout and drawing.
	 * 
	 * @param width
	 *        new screen width
	 * @param height
	 *        new screen height
	 */
	public static void setScreenSize(int width, int height) {
		ListScreen.screenHeight = height;
		ListScreen.screenWidth = width;
	}

	/**
	 * Called when a key is pressed.
	 */
	public void onKeyPressed(int key, int state) {
		// Presses and repeats take the same path, so holding a key keeps stepping through the
		// list.
		handleKey(key, state);
	}

	/**
	 * Called when a key is repeated.
	 */
	public void onKeyRepeated(int key, int state) {
		handleKey(key, state);
	}

	/**
	 * Pushes a sub menu; the title is not used.
	 */
	protected void pushLabeledMenu(MenuWidget[] items, MenuWidget m, String title) {
		pushMenu(items, m);
	}

	/**
	 * Sets the title message, truncated to the screen width.
	 */
	protected void setMessage(String message) {
		// Truncated to the screen width minus 16 px.
		messageText = TextUtil.truncate(smallFont, screenWidth - 16, message);
	}

	/**
	 * Clears the soft key labels.
	 */
	public void clearLabels() {
		rightLabel = null;
		leftLabel = null;
	}

	/**
	 * Discards the items and menus and rebuilds the screen.
	 */
	public void reinitialize() {
		clearItems();
		setMenuItems((MenuWidget[]) null);
		leftLabel = rightLabel = null;
		resetSelection();
		updateLayout();
		layoutItems();
		// The order matters here. updateLayout must run before layoutItems so the subclass builds
		// items with the current fonts and bar heights. initSelection recomputes contentHeight,
		// which maxScroll below depends on.
		initSelection();
		// maximum scroll is content size minus the space above the soft key bar
		maxScroll = contentHeight - screenHeight + bottomBarHeight;
	}

	/**
	 * Default implementation is empty.
	 */
	public void onDialogClosed(int id) {
	}

	/**
	 * Default implementation is empty.
	 */
	public void onBackPressed(int id) {
	}

	/**
	 * Default implementation is empty.
	 */
	public void onDialogDeclined(int id) {
	}

	/**
	 * Called when a menu widget is closed. Default implementation is empty.
	 */
	public void onWidgetHidden(int kind) {
	}

	/**
	 * Called when a menu widget is shown. Default implementation is empty.
	 */
	public void onWidgetShown(int kind) {
	}

	/**
	 * Draws the vertical separator line of the scrollbar.
	 */
	protected void drawSeparator(final Graphics g, final int x) {
		g.drawLine(x, topBarHeight,
				x,
				screenHeight - bottomBarHeight - 1);
	}

	/**
	 * Checks if a point falls within the hint area.
	 * 
	 * @param x
	 *        X coordinate of the tapped point
	 * @param y
	 *        y coordinate of the tapped point
	 * @return true if (x, y) in the hint area
	 */
	public boolean isHintAreaHit(int x, int y) {
		return hintRegion.contains(x, y);
	}

	/**
	 * Checks if a point falls within the left soft key area.
	 * 
	 * @param x
	 *        X coordinate of the tapped point
	 * @param y
	 *        y coordinate of the tapped point
	 * @return true if (x, y) in left soft key area
	 */
	public boolean isLeftSoftKeyHit(int x, int y) {
		return leftRegion.contains(x, y);
	}

	/**
	 * Checks if a point falls within the right soft key area.
	 * 
	 * @param x
	 *        X coordinate of the tapped point
	 * @param y
	 *        y coordinate of the tapped point
	 * @return true if (x, y) in right soft key area
	 */
	public boolean isRightSoftKeyHit(int x, int y) {
		return rightRegion.contains(x, y);
	}

	/**
	 * Whether the screen supports going back.
	 * 
	 * @return true
	 */
	public boolean canGoBack() {
		return true;
	}

	/**
	 * Returns the screen height.
	 * 
	 * @return the height of the screen
	 */
	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Returns the screen width.
	 * 
	 * @return the width of the screen
	 */
	public int getScreenWidth() {
		return screenWidth;
	}

	public static synchronized int getScrollbarWidth() {
		return ListScreen.scrollbarWidth;
	}

	/**
	 * Pixels one key step scrolls the list: the height of the default font.
	 */
	public int getScrollStep() {
		return MediaPlayerHelper.fontDefault.getHeight();
	}

	/**
	 * Cancels the tap of a press in progress, so the release does not activate anything.
	 */
	public void cancelPress() {
		pressedArea = -1;
	}

	/**
	 * A notification list entry was opened. A contact request (a RosterItem) is added to the
	 * roster and asked for its presence; a stored file or voicemail is shown in detail (mode =
	 * action); a message (action 1 or 2) opens the chat with its sender, whoever that is.
	 */
	public void dispatch(int action, Object item, int listType) {
		if (item instanceof RosterItem) {
			RosterItem contact = (RosterItem) item;
			AppController.addRosterItem(contact);
			AppController.getRosterManager().sendSubscribe(contact.jid);
		} else if (item instanceof AppController && action != 1 && action != 2) {
			display.openItem(action, (AppController) item);
		} else if (item instanceof Message) {
			Message message = (Message) item;
			RosterItem contact = AppController.findRosterItem(message.jid);
			Vector tabs = (display.getChatSession() == null) ? new Vector() : display.getChatSession().getItems();
			for (int i = 0; contact == null && i < tabs.size(); i++) {
				if (tabs.elementAt(i) instanceof RosterItem && ((RosterItem) tabs.elementAt(i)).matchesJid(message.jid)) {
					contact = (RosterItem) tabs.elementAt(i);
				}
			}
			if (contact != null) {
				showItem(contact);
			} else {
				// Not a contact and no chat yet: a chat-only item stands for the other side, and a
				// received message is shown in its new tab.
				contact = new RosterItem(message.jid, message.senderName, null, null, 0, null);
				showItem(contact);
				if (action == 1) {
					display.getChatSession().addChatMessage(contact, contact.getDisplayName(), message.text, null);
				}
			}
		}
	}

	/**
	 * Same for entries that are passed on as a copy; the copy is opened.
	 */
	public void dispatch(int action, Message copy, Message item, int listType) {
		dispatch(action, (Object) copy, listType);
	}

	/**
	 * Opens the chat with a roster contact: the chats are shown with its tab selected.
	 */
	public void showItem(RosterItem item) {
		showItem((Object) item);
	}

	/** A chat row's item or a joined chat room's entry on the main screen opens its tab in the chats. */
	public void showItem(Object entry) {
		display.openChats();
		display.setSubject(entry);
	}

	/** The roster whose items are the main screen's chat rows. */
	public ByteCounter getCurrentRoster() {
		return display.getRoster();
	}

	public static int getFontSize() {
		return fontSize;
	}

	public static boolean isReady() {
		return ready;
	}

	/**
	 * Opens a screen by its id in the contact screens' numbering (AppState.openContactScreen): 2
	 * is the groups screen, which the roster view's default group header opens.
	 */
	public void openScreen(int id) {
		display.openContactScreen(id, (RosterItem) null);
	}

	/**
	 * Called for the left soft key when no menu takes it.
	 */
	public abstract void onLeftSoftKey();

	/**
	 * Called after a requested refresh of the main screen.
	 */
	public abstract void onStateChanged();

	/**
	 * Called for the right soft key when no menu takes it.
	 */
	public abstract void onRightSoftKey();

	/**
	 * Creates and adds the items of the screen.
	 */
	public abstract void layoutItems();

	/**
	 * Called after a pointer release in the list area.
	 */
	public abstract boolean onPointerReleasedArea(int x, int y);

	/**
	 * Called for keys not handled otherwise.
	 */
	public abstract boolean onKeyDown(int keyCode, int status);

	/**
	 * Called when the pointer is pressed in the list area but not on an item.
	 */
	public abstract boolean onPointerPressedArea(int x, int y);

	/**
	 * Draws additional content after the list and soft keys have been rendered.
	 * 
	 * @param g
	 *        graphics context
	 */
	public abstract void paintContent(Graphics g);

	/**
	 * Called for the fire key.
	 */
	public abstract void onFireKey();

	/**
	 * Called when a menu entry has been selected.
	 * 
	 * @param menu
	 *        selected menu entry
	 */
	public abstract void onDialogSelected(MenuWidget menu);

	/**
	 * Called after a pointer drag.
	 */
	public abstract boolean onPointerDragged(int x, int y);

}

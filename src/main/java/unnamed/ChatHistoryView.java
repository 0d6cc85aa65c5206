/*
 * Keeps one chat history per conversation entry and draws the selected one below a header strip of
 * conversation tabs. items holds the entry keys, and messageGroups holds, at the same index, a
 * Vector of AppState lines, so every insertion or removal must touch both. The adders drop the
 * oldest lines when a group would pass 50. Incoming text becomes a tab-marked sender header plus
 * wrapped body lines, and notices are single lines with a marker prefix. recalcContentHeight sums
 * the row heights of the selected group, and the paint, key and pointer handlers keep scrollY
 * within that height. A fling scroller and a horizontal pager are shared by all instances through
 * static fields.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatHistoryView extends ListItem {
  
  /**
   * Static, so every instance shares one pager for the header strip; initLayout builds it once.
   */
  private static HorizontalPager  scroller;
  private static KineticScroller flingScroller;
  /**
   * Set when the view should jump to the newest lines; the next recalcContentHeight moves scrollY
   * to contentHeight and clears it. Because it is static, a request from any instance is consumed
   * by whichever instance recalculates first.
   */
  private static boolean scrollToBottomPending;

  /**
   * Cleared by getLineHeight when the header font is taller than the icon row; body text is then
   * drawn at the row top instead of centred.
   */
  private boolean               centerText      = true;

  private Font                  headerFont;
  private Font                  textFont;
  private int                   textOffset;
  private int                   headerOffset;
  private int                   headerHeight;
  private int                   singleLineHeight;
  private int                   textWidth;

  /**
   * Header strip under the top bar, where taps and drags go to the pager.
   */
  private ScreenRegion          scrollArea      = null;
  /**
   * Message area below the strip; a press and a release both inside it activate the display.
   */
  private ScreenRegion          actionArea      = null;

  /**
   * Region the current press started in: 1 is the header strip, 2 is the message area and -1 is
   * none. A release acts only when it lands in the same region.
   */
  private short                 touchTarget     = -1;
  private Object                selectedItem;
  /**
   * Parallel to items: the Vector at index i holds the AppState lines of the entry at index i of
   * items.
   */
  private Vector                messageGroups;
  /**
   * Index of the shown entry in items and messageGroups, or -1 when there are none; height, paint
   * and removal code index messageGroups with it directly.
   */
  private int                   selectedIndex;
  private AppState              selector      = null;
  private Vector                items;
  protected int                 contentHeight;

  public ChatHistoryView(int width, int height, ListScreen mc) {
    super(0, 20, 0, 0, 0, 0, mc);
    // Stays -1 until the first recalcContentHeight sets the scroll limit.
    contentHeight = -1;
    
    this.width = width;
    areaWidth = this.width;
    
    initLayout();
    
    this.height = height;
    
    items = new Vector();
    messageGroups = new Vector();
    
    selector = new AppState(false, false, false, false, false);
    // headerHeight must be set here before the two regions below are sized from it.
    initLayout(mc);
    // Screen width less the margins, used to wrap body lines in addChatMessage; a screen 240 wide
    // gives 232.
    textWidth = display.getScreenWidth()
        - 5
        - 1
        - 2;

    scrollArea = new ScreenRegion();
    scrollArea.setX(0);
    scrollArea.setY(display.getTopBarHeight());
    scrollArea.setWidth(areaWidth);
    scrollArea.setHeight(headerHeight);

    actionArea = new ScreenRegion();
    actionArea.setX(0);
    // The message area starts one pixel below the header strip and fills the rest of the item
    // height.
    actionArea.setY(display.getTopBarHeight() + headerHeight + 1);
    actionArea.setWidth(areaWidth);
    actionArea.setHeight(this.height - (headerHeight + 1));
    
    flingScroller = new KineticScroller(controller);
  }
  
  public static HorizontalPager getScroller() {
    return scroller;
  }
  
  /**
   * Sums the row heights of the selected group the same way paint advances y: sender headers and
   * notices take singleLineHeight, and body lines take getLineHeight. For example, three body
   * lines at 20 and one header at 18 give totalHeight 78. Requires selectedIndex to be a valid
   * index into messageGroups.
   */
  public void recalcContentHeight() {
    Vector messages = (Vector) messageGroups.elementAt(selectedIndex);
    
    int itemHeight = getLineHeight() ;
    totalHeight = 0;
    if (messages != null) {
      for (int i = 0; i < messages.size(); i++) {
        AppState msg = (AppState) messages.elementAt(i);
        if (msg != null) {
          if (!isSystemLine(msg.text)) {
            totalHeight += itemHeight;
          } else {
            totalHeight += singleLineHeight;
          }
        }
        }
    } 
    // contentHeight is the scroll limit: the rows plus the bottom bar, the header strip, two
    // pixels and the paddings, less the top bar height.
    contentHeight = totalHeight - controller.getTopBarHeight() + display.getBottomBarHeight() + headerHeight + 2 + paddingBottom + paddingTop;
    // A pending scroll-to-bottom places the view at the limit and is consumed here.
    if(scrollToBottomPending){
    scrollY = contentHeight;
    scrollToBottomPending = false;
    }
  
  }
  
  public Object getSelectedItem() {
    return selectedItem;
  }

  public Vector getItems() {
    return items;
  }

  public int getHeight() {
    return height;
  }

  public void setViewHeight(int height) {
    this.height = height;
  }

  public boolean isInteractive() {
    return false;
  }

  /**
   * Adds a line to the selected conversation with no key, so the default sender text is used, and
   * asks the view to jump to it.
   */
  public void addMessage(String s) {
    scrollToBottomPending = true;
    addChatMessage(null, null, s, null);
  }

  /**
   * Adds o as a new entry when no existing entry matches it, then selects the matching entry.
   * Returns true only when a new entry was added.
   */
  public boolean setSelectedItem(Object o) {
    boolean added = addGroup(o);
    selectedItem = o;
    selectedIndex = indexOfItem(selectedItem);
    recalcContentHeight();
    return added;
  }
  public void removeFromGroup(Object o, RosterItem item) {
    ContactGroup group = (ContactGroup) o;
    group.removeItem(item);
  }

  /**
   * Adds item only when the group holds no member that is the same object; counting down from the
   * end reaches 0 only when no match is found.
   */
  public void addToGroup(Object o, RosterItem item) {
    ContactGroup group = (ContactGroup) o;
    RosterItem[] members = group.getItems();
    int i = members == null ? 0 : members.length;
    while (i > 0 && members[i - 1] != item) i--;
    if (i == 0)
    group.addItem(item);
  }

  /**
   * Appends the key and an empty message Vector together so the two lists keep the same indices. A
   * key that indexOfItem already matches is left alone and gives false.
   */
  public boolean addGroup(Object o) {
    if (indexOfItem(o) == -1) {
      synchronized (items) {
        items.addElement(o);
      }
      Vector newMessages = new Vector(50);
      messageGroups.addElement(newMessages);
      return true;
    }
    return false;
  }
  
  /**
   * True for sender headers and for every notice marker. These rows use singleLineHeight and are
   * not treated as message text.
   */
  private boolean isSystemLine(String s) {
    if (s != null
        && (s.startsWith("\t" + "FROM:")
            || s.startsWith("\t" + "STATUS" + "\t")
            || s.startsWith("\t" + "CHATSTATE" + "\t")
            || s.startsWith("\t" + "OTHER" + "\t")
            || s.startsWith("\t" + "GROUP" + "\t") 
            || s.startsWith("\t" + "ROOMINFO" + "\t")

        ))
    {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Remembers where the press started, and starts fling tracking only when the rows are taller
   * than the viewport. The region goes into touchTarget for the release handler. A header press is
   * consumed only when the pager takes it; a message-area press is always consumed.
   */
  public boolean onPointerPressed(int x, int y) {
    lastY = y;
    if (totalHeight > display.getViewportHeight()) {
      flingScroller.start(y);
    }
    if (scrollArea.contains(x, y)) {
      touchTarget = 1;
      if (scroller != null) {
        if (scroller.onPointerPressed(x, y)) {
          return true;
        }
      }
    } else if (actionArea.contains(x, y)) {
      touchTarget = 2;
      return true;
    }
    return false;
  }

  /**
   * The icon height plus 4 is used when the header font fits in it. Otherwise the height is the font
   * height plus 2, and centring is switched off for good. For example, icon 16 gives 20; font 22
   * with icon 16 gives 24.
   */
  private int getLineHeight() {
    int h = AppState.getIconHeight() + 4;
    if (h != 0 && headerFont.getHeight() <= h) {
      return h;
    } else {
      centerText = false;
      return headerFont.getHeight() + 2;
    }
  }
  
  /**
   * textFont draws message bodies, notices and times, while headerFont draws the sender bar; the
   * header strip is twice the headerFont height. The shared pager is built once, and later instances
   * only change its height.
   */
  public void initLayout(ListScreen canvas) {
    textFont = IconLoader.getFont(IconLoader.getDefaultFontSize());

    textOffset = IconLoader.getBaseline(textFont);
    headerFont = IconLoader.getFontBySize(AppState.getInstance().fontSize);

    headerOffset = IconLoader.getBaseline(headerFont);
    headerHeight = headerFont.getHeight();
    headerHeight *= 2;
    if (scroller == null) {
      scroller = new HorizontalPager(canvas, areaWidth, headerHeight);
    } else {
      scroller.setItemHeight(headerHeight);
    }
    // Row height for sender headers and notices, used by both recalcContentHeight and paint.
    singleLineHeight = headerFont.getHeight() + 2;
  }
  
  /**
   * LEFT and RIGHT, unless sent with KEY_NUM4 or KEY_NUM6, switch to the previous or next entry,
   * drop its OTHER notices and ask to scroll to its bottom; at the first or last entry they return
   * false. UP and DOWN, unless sent with KEY_NUM2 or KEY_NUM8, scroll by one icon height, or by
   * the header font height when the icon height is 0. They are consumed even when nothing moves.
   */
  public boolean handleKey(int keyCode, int type) {
    
    if (type != Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
      if (type != Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
        if (type == Canvas.UP && keyCode != Canvas.KEY_NUM2)
        {
          int t = scrollY;
          if (t > 0) {
            int h = AppState.getIconHeight();
            if (h == 0) {
              h = headerFont.getHeight();
            }
            // The step is capped at scrollY so the view stops at 0; with scrollY 10 and icon
            // height 16 the step is 10.
            if (h > t) {
              h = t;
            }
            scrollY -= h;
            if (scrollY > contentHeight) {
              scrollY -= headerHeight;
            }
          }
        } else if (type != Canvas.DOWN
                   || keyCode == Canvas.KEY_NUM8)
        {
          return false;
        } else {
          // t is how far the rows still reach below the visible message area, which is height less
          // the header strip. The step is capped at t so the last row ends at the bottom edge.
          int t = totalHeight - scrollY - (height - headerHeight - 1);
          if (t > 0) {
            int h = AppState.getIconHeight();
            if (h == 0) {
              h = headerFont.getHeight();
            }
            if (h > t) {
              h = t;
            }
            scrollY += h;
            return true;
          }
        }
        return true;
      } else {
        // Needs at least two entries and one after the selected entry.
        if (items.size() > 1 && selectedIndex < items.size() - 1) {
          selectedIndex++;
          selectedItem = items.elementAt(selectedIndex);

          removeMessages(selectedItem, "OTHER");
          scrollToBottomPending = true;
          recalcContentHeight();
          return true;
        }
      }
    } else {
      if (items.size() > 1 && selectedIndex > 0) {
        selectedIndex--;
        selectedItem = items.elementAt(selectedIndex);
        
        removeMessages(selectedItem, "OTHER");
        scrollToBottomPending = true;
        recalcContentHeight();
        return true;
      }
    }

    return false;
  }

  /**
   * Finds the entry for item by Vector.indexOf first. When that fails, it takes the first
   * RosterItem for which matches is true, then the first Contact2 whose name is equal ignoring
   * case. Returns -1 when nothing matches or there are no entries.
   */
  private int indexOfItem(Object item) {
    synchronized (items) {
      int i = -1;
      if (items != null && items.size() > 0) {
        i = items.indexOf(item);
        if (i == -1 && item instanceof RosterItem) {
          int itemsSize = items.size();
          for (int j = 0; j < itemsSize; j++) {
            Object nextItem = items.elementAt(j);
            if ((nextItem instanceof RosterItem)
                && ((RosterItem) nextItem).matches((RosterItem) item))
            {
              return j;
            }
          }
        }
        if (i == -1 && item instanceof Contact2) {
          Contact2 contact = (Contact2) item;
          int itemsSize = items.size();
          for (int j = 0; j < itemsSize; j++) {
            Object nextItem = items.elementAt(j);
            if (nextItem instanceof Contact2
                && ((Contact2) nextItem).name.toLowerCase().equals(contact.name.toLowerCase())) {
              return j;
            }
          }
        }
      }
      return i;
    }
  }

  /**
   * Both vectors are emptied under the items lock, which stays the same object, and the selection
   * is cleared with them.
   */
  public void clearItems() {
    synchronized (items) {
      items.removeAllElements();
      messageGroups.removeAllElements();
    }
    selectedIndex = -1;
    selectedItem = null;
  }
  /**
   * Removes every Contact2 entry together with its message group. The index is looked up again for
   * each removal because earlier removals shift the later entries.
   */
  public void removeTransientEntries() {
    if (items != null) {
      synchronized (items) {
        Vector toRemove = new Vector(items.size());
        for (int i = 0; i < items.size(); i++) {
          if (items.elementAt(i) instanceof Contact2) {
            toRemove.addElement(items.elementAt(i));
          }
        }

        if (toRemove.size() > 0) {
          for (int j = 0; j < toRemove.size(); j++) {
            int idx = items.indexOf(toRemove.elementAt(j));
            ((Vector) messageGroups.elementAt(idx)).removeAllElements();
            messageGroups.removeElementAt(idx);

            items.removeElementAt(idx);
          }
        }

        // The selection follows its entry; when that entry was removed it moves to the first
        // one, or is cleared when none is left.
        selectedIndex = items.indexOf(selectedItem);
        if (selectedIndex == -1) {
          selectedItem = items.size() > 0 ? items.elementAt(0) : null;
          selectedIndex = items.size() > 0 ? 0 : -1;
        }
      }
    }
  }
  /**
   * Requires a valid selectedIndex. Drops the selected entry and its messages, and passes the old
   * index to selector.remove while it is still known. It then selects the first remaining entry
   * and clears the pager's own selection.
   */
  public void removeSelected() {
    ((Vector) messageGroups.elementAt(selectedIndex)).removeAllElements();
    messageGroups.removeElementAt(selectedIndex);

    synchronized (items) {
      items.removeElementAt(selectedIndex);
    }

    if (items.size() > 0) {
      selector.remove(selectedIndex);
      selectedIndex = 0;
      selectedItem = items.elementAt(selectedIndex);
      recalcContentHeight();
    } else {
      selectedIndex = -1;
      selectedItem = null;
      selector.clear();
    }

    scroller.setSelectedIndex(-1);
    repaint();
  }

  public void removeItem(Object item) {
    // Does nothing when indexOfItem finds no entry.
    int idx = indexOfItem(item);
    if (idx >= 0) {
      Vector messages = (Vector) messageGroups.elementAt(idx);
      if (messages != null) {
        messages.removeAllElements();
        messageGroups.removeElementAt(idx);
      }

      synchronized (items) {
        items.removeElementAt(idx);
      }

      // Removing the selected entry moves the selection to the first remaining one, or clears it
      // when none is left, and lets the screen update its labels. An earlier entry's removal
      // shifts the selected index with its entry.
      if (idx == selectedIndex) {
        selectedIndex = items.size() > 0 ? 0 : -1;
        selectedItem = items.size() > 0 ? items.elementAt(0) : null;
        selector.clear();
        if (selectedIndex == 0) {
          recalcContentHeight();
        }
        controller.onStateChanged();
      } else if (idx < selectedIndex) {
        selectedIndex--;
      }
      repaint();
    }
  }
  /**
   * Returns the text of the newest message in key's group. It walks back from the last line, skips
   * headers and notices met before any text, and joins body lines, or their parts, with no
   * separator. It stops at the first header or notice after that. For example, FROM, "hi",
   * "there", OTHER gives "hithere". An exception, such as for an unknown key, returns whatever was
   * gathered, possibly empty.
   */
  public String getMessagesText(Object key) {
    int idx = indexOfItem(key);
    StringBuffer messages = new StringBuffer(5000);
   
    try {
      Vector msgs = (Vector) messageGroups.elementAt(idx);

      for (int i = msgs.size() - 1; i >= 0; i--) {
        StringBuffer chatMessage = new StringBuffer(200);
        AppState message = (AppState) msgs.elementAt(i);
        if (!isSystemLine(message.text)) {
          if (message.text == null && message.parts != null) {
            for (int j = 0; j < message.parts.size(); j++) {
              chatMessage.append(message.getPartText(j));
            }
          } else {
            chatMessage.append(message.text.trim());
          }
        } else {
          // With nothing gathered yet, trailing headers and notices are skipped; otherwise the
          // start of the message has been reached.
          if (messages.toString().compareTo("") == 0) {
            continue;
          } else {
            break;
          }
        }
        messages.insert(0, chatMessage.toString());
      }
    } catch (Exception e) {
    }

    return messages.toString();
  }
  /**
   * Wraps message with the header font and stores each line as a notice of type mType, so it draws
   * as a single yellow row. Oldest lines are dropped until the group fits 50; with 48 stored and 3
   * new, one is dropped. When the new lines alone pass 50, the group is emptied and all of them
   * are still added. Returns the count added, or 0 for an unknown key.
   */
  public int addMessageText(Object key, String mType, String message) {
    int idx = indexOfItem(key);
    if (idx > -1) {
      Vector messages = (Vector) messageGroups.elementAt(idx);
      String[] lines = TextUtil.wrapText(
        message,
        headerFont,
        width - 4,
        width - 4,
        true);
     
      while (messages.size() + lines.length > 50 && messages.size() > 0) {
        messages.removeElementAt(0);
      }
      for (int i = 0; i < lines.length; i++) {
        messages.addElement(new AppState(
          "\t" + mType + "\t" + lines[i],
          false));
      }
      
      recalcContentHeight();
      repaint();
      return lines.length;
    }
    return 0;
  }
  
  /**
   * Removes every line of the given notice type from key's group, walking backwards so a removal
   * does not skip the next line. Only when something was removed is the height recalculated, and
   * that is for the selected group.
   */
  public void removeMessages(Object key, String mType) {
    String prefix = "\t" + mType + "\t";
    int idx = indexOfItem(key);
    if (idx != -1) {
      Vector msgGroup = (Vector) messageGroups.elementAt(idx);
      boolean removed = false;
      for (int i = msgGroup.size() - 1; i >= 0; i--) {
        AppState msg = (AppState) msgGroup.elementAt(i);
        if (msg.text != null) {
          if (msg.text.startsWith(prefix)) {
            msgGroup.removeElementAt(i);
            removed = true;
          }
        }
      }
      if (removed) {
        recalcContentHeight();
        scroller.setSelectedIndex(-1);
        repaint();
      }
    }
  }
  /**
   * Stores one message as a header line followed by wrapped body lines. With a key, the entry is
   * created if needed and name is the sender. Without one, the selected entry and the default
   * sender text are used. An empty message stores nothing.
   */
  public void addChatMessage(
    Object key,
    String name,
    String message,
    String color)
  {
    String fromString = null;

    if (key != null) {
      addGroup(key);
      fromString = name;
    }
    if (message.length() > 0) {
      StringBuffer sb = new StringBuffer(100);
      // The header is a tab, FROM:, the sender, two tabs, TIME:, the time and a tab; paint relies
      // on these exact offsets to split out the sender and the time.
      sb.append("\t" + "FROM:");

      sb.append((fromString == null) ? AppState
          .getText((short) 785)
          : fromString);
      sb.append("\t");

      sb.append("\t" + "TIME:");
      sb.append(TextUtil.formatTime(System
          .currentTimeMillis()));

      sb.append("\t");

      int theIndex = (key != null) ? indexOfItem(key)
                                   : selectedIndex;
      if (theIndex != -1) {

        Vector msgGroup = (Vector) messageGroups.elementAt(theIndex);

        // Room for the header is made before it is added.
        if (msgGroup.size() + 1 > 50) {
          msgGroup.removeElementAt(0);
        }
        msgGroup.addElement(new AppState(sb.toString(), false));

        String[] lines;
        AppState[] msgLines;

        // Type 2 messages are split into lines by AppState.wrap; all others become plain text
        // lines wrapped to textWidth.
        AppState msg = AppState.parse(message);

        if (msg.type != 2) {
          lines = TextUtil.wrapText(
            msg.text,
            textFont,
            textWidth,
            textWidth,
            true);

          msgLines = new AppState[lines.length];
          for (int i = 0; i < lines.length; i++) {
            msgLines[i] = new AppState(lines[i], false);
          }
        } else {

          msgLines = msg.wrap(textFont, textWidth);
        }

        // Oldest lines go until the body fits, but at least one line stays, which at the limit is
        // the header just added.
        while (msgGroup.size() + msgLines.length > 50
               && msgGroup.size() > 1)
        {
          msgGroup.removeElementAt(0);
        }

        int j = 0;
        int l = msgLines.length;
        if (l > 50 - 1) {
          j = l - (50 - 1);
        }

        for (int i = j; i < msgLines.length; i++) {
          msgGroup.addElement(msgLines[i]);
        }
 
        // A message for another entry that is not a Contact2 puts a notice naming the sender into
        // the selected conversation.
        if (key != null && indexOfItem(key) != selectedIndex && !(key instanceof Contact2)) {
          addMessageText(selectedItem, "OTHER", AppState.getText((short) 214, fromString));
        }

        recalcContentHeight();
        repaint();
      }
    }
  }

  /**
   * Draws the pager for all entries, then the rows of the selected group clipped below the strip.
   * Rows are walked with the same heights as recalcContentHeight, and y advances for every row,
   * but only rows overlapping the visible band are drawn.
   */
  public void paint(Graphics gc) {
    Vector messages;

    int y;

    int selectedMarkupColor = 0x336699;
    int selectedGroupColor = 0x6699CC;

    if (items.size() > 0) {
      scroller.paint(
        gc,
        items,
        selectedIndex,
        posX,
        posY,
        0);

      gc.setClip(
        0,
        display.getTopBarHeight() + headerHeight,
        display.getScreenWidth(),
        display.getScreenHeight() - display.getBottomBarHeight());
      
      // A user action reported by the display stops any fling in progress.
      if(display.isActionTaken()){
        flingScroller.stop();
        display.clearActionTaken();
      }

      if (totalHeight > display.getViewportHeight()) {
        // The fling offset moves scrollY, kept between 0 and contentHeight, and the first row is
        // drawn scrollY above the strip's lower edge. Reaching either end stops the fling.
        scrollY = TextUtil.clamp(
          scrollY - flingScroller.getOffset(),
          0,
          contentHeight);

        y = scrollY * -1 + headerHeight + 2;

        if (scrollY == 0 || scrollY == contentHeight) {
          if (flingScroller.isMoving()) {
            flingScroller.stop();
          }
        }

        if (scrollY == contentHeight) {
          scrollY += display.getTopBarHeight();
        } else {
          y += display.getTopBarHeight();
        }
      } else {
        // The content fits, so scrollY is reset to 0 inside the expression and the rows start
        // under the strip.
        y = posY + headerHeight + 2 + (scrollY = 0);
      }

      messages = (Vector) messageGroups.elementAt(selectedIndex);

      // A RosterItem with status 5 that is not reachable has all its text drawn grey, and its
      // colours come from selector for the entry. Other entries are treated as reachable, and
      // their header colours are chosen per sender further down.
      boolean reachable;
      if (selectedItem instanceof RosterItem) {
        RosterItem rit = (RosterItem) selectedItem;
        rit.setUnread(false);
        reachable = (rit.getStatus() != 5)
                                   || rit.isReachable();

        selectedGroupColor = selector.getColor(selectedIndex,((RosterItem) selectedItem).getDisplayName(), true);
        selectedMarkupColor = selector.getColor(selectedIndex,((RosterItem) selectedItem).getDisplayName(),false);
      } else {
        if (selectedItem instanceof Contact2) {
          ((Contact2) selectedItem).setUnread(false);
        }
        if (selectedItem instanceof Contact) {
          ((Contact) selectedItem).setUnread(false);
        }
          
        reachable = true;
      }

      // Keeps one pixel free on the right when a bottom bar is shown.
      int rightInset = (display.getBottomBarHeight() > 0) ? 1 : 0;
      String line;
      int itemHeight = getLineHeight();

      for (int i = 0; i < messages.size(); i++) {
        AppState msg = (AppState) messages.elementAt(i);
        line = msg.text;

        int rowHeight = !isSystemLine(line) ? itemHeight : singleLineHeight;

        if (y + rowHeight > posY + headerHeight + 3 && y < posY + height) {
          if (line != null && line.startsWith("\t" + "FROM:")) {
            // Splits the header built by addChatMessage: the sender runs from offset 6 to the next
            // tab, and five time characters start seven past that tab. For sender Ann the tab is
            // at 9, the sender is characters 6 to 9 and the time starts at 16.
            int marksIndex = line.indexOf("\t", 1);
            String sender = line.substring(6, marksIndex);
            String time = line.substring(marksIndex + 7, marksIndex + 7 + 5);

            // Headers carrying the default sender text get a fixed orange gradient; the others use
            // the entry's or the sender's colours.
            if (!sender.equals(AppState.getText((short) 785))) {
              gc.setColor(0x6699CC);
              int cGroupColor = selectedGroupColor;
              int cMarkupColor = selectedMarkupColor;
              if (!(selectedItem instanceof RosterItem)) {
                cGroupColor = selector.getColor(selectedIndex, sender, true);
                cMarkupColor = selector.getColor(selectedIndex, sender, false);
              }

              IconLoader.fillGradient(
                gc,
                0,
                y,
                width - rightInset,
                headerFont.getHeight(),
                cGroupColor,
                cMarkupColor,
                true);

            } else {
              IconLoader.fillGradient(
                gc,
                0,
                y,
                width - rightInset,
                headerFont.getHeight(),
                0xFE6500,
                0xCD3400,
                true);
           
            }
            if (!reachable) {
              gc.setColor(0x777777);
            } else {
              gc.setColor(0xffffff);
            }
            gc.setFont(headerFont);
            int timePadding=3;
            // The sender is truncated so it ends before the right-aligned time plus three pixels.
            int widthLimit=width
                               - 3
                               - rightInset
                               - headerFont.stringWidth(time)
                               - timePadding;

            gc.drawString(
              TextUtil.truncate(
                headerFont,
                widthLimit,
                sender),
              2,
              y + headerOffset,
              Graphics.LEFT | Graphics.BASELINE);
            gc.setFont(textFont);
            gc.drawString(
              time,
              width - 3 - rightInset,
              y + textOffset,
              Graphics.RIGHT | Graphics.BASELINE);

          } else if (line != null && (line.startsWith("\t" + "STATUS" + "\t")
              || line.startsWith("\t" + "CHATSTATE" + "\t")
              || line.startsWith("\t" + "OTHER" + "\t")
              || line.startsWith("\t" + "GROUP" + "\t")
              || line.startsWith("\t" + "ROOMINFO" + "\t"))
          )
          {
            
            gc.setColor(0xFFD270);
            gc.fillRect(
              0,
              y,
              width - rightInset,
              textFont.getHeight());
        
            // The notice text is whatever follows the tab that ends its marker; for OTHER that tab
            // is at 6.
            int marksIndex = line.indexOf("\t", 1);
            String notice = line.substring(marksIndex + 1);

            if (!reachable) {
              gc.setColor(0x777777);
            } else {
              gc.setColor(0x000000);
            }

            gc.setFont(textFont);
            int leftOffset=2;
            gc.drawString(
              notice,
              leftOffset,
              y + headerOffset,
              Graphics.LEFT | Graphics.BASELINE);

          } else {
            if (!reachable) {
              gc.setColor(0x777777);
            } else {
              gc.setColor(0x000000);
            }

            gc.setFont(textFont);
            Vector parts = msg.parts; 

            // Lines with parts are laid out left to right. Text parts advance x by their width,
            // images are centred in the row, and a missing image still reserves the icon width.
            if (parts != null) {
              int x = 2;
              String str;
              Image img;
              for (int r = 0; r < parts.size(); r++) {
                if (!msg.isImagePart(r)) {
                  str = msg.getPartText(r);
                  int textY = (centerText ? y
                      + ((itemHeight - textFont
                          .getHeight()) / 2) : y);

                  gc.drawString(
                    str,
                    x,
                    textY,
                    Graphics.TOP | Graphics.LEFT);

                  x += textFont.stringWidth(str);
                } else {
                  img = msg.getPartImage(r);
                  
                  if (img != null) {
                    gc.drawImage(
                      img,
                      x,
                      y + ((itemHeight - img.getHeight()) / 2) - 1,
                      Graphics.TOP
                          | Graphics.LEFT);
                    x += img.getWidth();
                  } else {
                    x += AppState.getIconWidth();
                  }
                }
              }
            } else {
              
              int textY = (centerText ? y
                  + ((itemHeight - textFont
                      .getHeight()) / 2) : y);

              gc.drawString(
                
                line,
                2,
                textY,
                Graphics.TOP | Graphics.LEFT);
              
            }
          }
        }

        y += rowHeight;
      }      
    }

    // Restores the full-screen clip for whatever draws next.
    gc.setClip(0, 0, display.getScreenWidth(), display.getScreenHeight());
     
  }

  /**
   * Drags in the header strip go to the pager, and only a drag the pager consumes returns true.
   * Elsewhere, between the bars and only when the rows are scrollable, the fling scroller tracks y
   * and scrollY moves by its velocity within 0 to contentHeight. Such a move also sets touchTarget
   * to -1, so the release does not activate the message area.
   */
  public boolean onPointerDragged(int x, int y) {
    if (scrollArea.contains(x, y)) {
      if (scroller != null) {
        if (scroller.onPointerDragged(x, y)) {
          return true;
        }
      }
    } else {
      if (messageGroups == null) {
        return false;
      }

      ListScreen canvas = controller;
      int bottomLimit = canvas.getScreenHeight() - canvas.getBottomBarHeight();
      int topLimit = canvas.getTopBarHeight();
      int rightLimit = canvas.getScreenWidth()
                       - BaseCanvas.getScrollbarWidth();

      int h = canvas.getScrollStep();
      if (h == 0) {
        h = getLineHeight();
      }
      if (y > topLimit && y < bottomLimit) {
        if (totalHeight > display.getViewportHeight()) {
          flingScroller.track(y);
          
          if ((scrollY > 0 &&
              scrollY < contentHeight + canvas.getScreenHeight()) 
              || (scrollY == 0 && flingScroller.getVelocity() < 0)
              || (scrollY == contentHeight + canvas.getScreenHeight() && flingScroller.getVelocity() > 0)) {
            scrollY = TextUtil.clamp(scrollY - (int) flingScroller.getVelocity(), 0, contentHeight);
            controller.requestRepaint();
            touchTarget = -1;
          }
        }
      }
    }
    return false;
  }

  /**
   * A scrollable view flings on release when the drag took at least 10 samples, under the same
   * range test as dragging. A tap that began and ended in the header strip selects the pager's
   * entry, asking to scroll to the bottom only when the entry changed. A tap that began and ended
   * in the message area activates the display.
   */
  public boolean onPointerReleased(int x, int y) {
    ListScreen canvas = controller;
    if (totalHeight > display.getViewportHeight() 
        && ((scrollY > 0 && scrollY < contentHeight + canvas.getScreenHeight()) 
            || (scrollY == 0 && flingScroller.getVelocity() < 0)
            || (scrollY == contentHeight + canvas.getScreenHeight() && flingScroller.getVelocity() > 0))) {
      if (flingScroller.getSampleCount() >= 10) {
        flingScroller.fling();
      }
    }

    if (scrollArea.contains(x, y) && touchTarget == 1) {
      if (scroller != null) {
        if (scroller.onPointerReleased(x, y)) {
          int idx = scroller.getSelectedIndex();
          if (idx > -1) {
            if (selectedIndex != idx) {
              scrollToBottomPending = true;
            }
            selectedIndex = idx;
            selectedItem = items.elementAt(selectedIndex);
            controller.requestRepaint();
            recalcContentHeight();
            repaint();
        
          }
          return true;
        }
      }
    } else if (actionArea.contains(x, y) && touchTarget == 2) {
      ((Scroller) display).activate();
      return true;
    }

    return false;
  }
  
}

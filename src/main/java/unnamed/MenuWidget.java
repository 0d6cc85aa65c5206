/*
 * Draws and drives a popup box on a javax.microedition.lcdui canvas. The box is either a scrolling
 * list of rows or a wrapped text message, and each row is itself a MenuWidget built with the row
 * or divider constructors. A list constructor measures every child, sizes and places the box, and
 * then layout() fits it to the screen. paint() lays rows out from top to bottom and stores each
 * row's painted top and bottom in its x and bottom fields; the key and pointer handlers later read
 * these for visibility and hit tests. Many fields mean different things in a list, a row and a
 * text box, and the listener hears of selections through onEntrySelected and of showing or hiding
 * through onWidgetShown/onWidgetHidden with kind.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuWidget {

    /**
     * Row kinds kept in type by child rows; a list or text box overwrites its own type with the
     * icon scale from MediaPlayerHelper instead.
     */
    public static final int TYPE_ITEM    = 1;
    public static final int TYPE_DIVIDER = 2;

    /**
     * Values of layoutMode for the box itself: MODE_VERTICAL paints children as rows and MODE_TEXT
     * paints the wrapped message lines.
     */
    public static final int MODE_VERTICAL = 1;
    public static final int MODE_TEXT     = 2;

	protected ListScreen   canvas;
	protected MenuWidget[] children;
	protected Font         font;
	/**
	 * Set only by the no-argument constructor; row constructors that don't chain to it leave it
	 * null.
	 */
	protected AppState     manager;
	protected Listener     listener;

	protected int width;
	protected int height;
	/**
	 * For a box, its top edge on screen; for a checkable row, the width reserved for the submenu
	 * arrow (10).
	 */
	protected int y;
	protected int contentY; //top of where text starts below banner
	/**
	 * Added by paint to every row top or text line; a negative value moves content up.
	 */
	protected int scrollOffset; // pixel offset for scrolling
	/**
	 * Natural content height: 3 pixels of padding plus every child's itemBlockHeight in a list, or
	 * the box height minus the banner in a text box; layoutAt compares it with the space
	 * available.
	 */
	protected int innerHeight;
	/**
	 * In a box, the last pointer y, used to tell the drag direction; in a row, the text indent in
	 * pixels, -1 for none.
	 */
	protected int lastTouchY;
	/**
	 * In a list, the requested top y, or -1 so layoutNearAnchor leaves y alone; in a row, the
	 * overlay icon's y offset from the icon.
	 */
	protected int anchorY;

	private Image        icon;
	private String       bannerText;
	/**
	 * Row hit by the last pointer press; a release selects only when it lands on this same row.
	 */
	private short        focusIndex;
	private Image        overlayIcon;
	/**
	 * In a row, set from the device model and used to lift text one pixel; in a box, a flag that
	 * handleKey clears while moving and sets again before returning, so navigation runs only while
	 * it is true.
	 */
	private boolean      isNokia6230i;
	private Font         bannerFont;
	/**
	 * In a row, set from the device model and used to drop text 2 pixels; in a box, set by paint
	 * once a scroll arrow is drawn, which widens the drag area in handlePointerDragged.
	 */
	private boolean      scrollable;
	private String       caption;
	/**
	 * Highlight flag on a child; the box keeps the highlighted child's index in rowHeight.
	 */
	private boolean      selected;
	private boolean      checkable;
	/**
	 * In a box, MODE_VERTICAL or MODE_TEXT; in a checkable row, the submenu arrow's height (15).
	 */
	private int          layoutMode;
	private int          textAnchor;
	/**
	 * Extra top padding that centers message lines vertically in a centered text box.
	 */
	private int          textPadY;
	/**
	 * Title bar height: the bold font height when a title exists, else 0; contentY is this far
	 * below y.
	 */
	private int          bannerHeight;
	/**
	 * Bottom of the last text line from the last paint, -1 until then; down scrolling in a text
	 * box waits for it.
	 */
	private int          textBottom;
	/**
	 * In a text box, the placement style (1 goes above the bottom bar, 2 and 3 are centered), also
	 * passed to the listener; in a row, the overlay icon's x offset.
	 */
	private int          kind;

    /**
     * Wrapped text, one entry per drawn line; null for a row without text or a text box without a
     * message.
     */
    public String[]  lines;
    public int       type;
    public boolean   enabled;
    public String    text;
    /**
     * In a row, its top y from the last paint rather than an x coordinate.
     */
    public int       x;
    /**
     * In a row, the pixel step per text line; in a list, the index of the selected child, or -1
     * when no item is enabled.
     */
    public int       rowHeight;
    /**
     * In a row, the command value given at construction; in a list, the child used as the scroll
     * anchor when paging.
     */
    public int       anchorIndex;
    /**
     * In a row, its position in the parent's children; in a list, 1 for createList boxes, which
     * get at least half the screen width and a title counted into their height.
     */
    public int       index;
    /**
     * In a row, the width it needs (icon, widest line, indent, arrow); in a text box, the x that
     * line anchors use.
     */
    public int       textX;
    /**
     * Total height of a row; in a text box, the step between message lines.
     */
    public int       itemBlockHeight;
    /**
     * In a row, its bottom y from the last paint; in a titled box, the banner font's baseline
     * offset, added to y when drawing the title.
     */
    public int       bottom;

    /**
     * Reports kind to the listener; does nothing when there is no listener.
     */
    public void onShow()
    {
    	if (listener != null)
    		listener.onWidgetShown(kind);
    }
    
    public void onHide()
    {
    	if (listener != null)
    		listener.onWidgetHidden(kind);
    }

    /**
     * Measures every child row, then derives the box's height, width, x and y from the results.
     * The measured fields are written into the child objects themselves.
     */
    public MenuWidget(MenuWidget[] children, Listener listener, ListScreen canvas, int x, int width, int index, boolean filled )
    {
    	this();

	    this.children = children;
	    this.listener = listener;
	    this.canvas   = canvas;
	    this.index    = index;
	    // For a box, enabled means filled: false centers the box vertically (and horizontally for
	    // index 1), true places it near anchorY.
	    this.enabled  = filled;

	    // -1 is kept too: it pins the box at 2 below.
	    if (x > 0 || x == -1)
	    	this.x = x;

	    // A width of 0 or less leaves width at 0; width only feeds the text wrap width below,
	    // because the final width is recomputed from the text.
	    if (width > 0)
	    	this.width = width;

	    // Needs children already stored: it picks the first enabled item as the selection before
	    // any row is measured.
	    resetSelection();
		// Sets this.type and this.font, which the measuring loop reads.
		initFont();
	    
        for (int item = 0; item < this.children.length; item++)
        {
            this.children[item].index = item;

    	    Font font = this.font;
    	    int boxWidth = this.width;

            if( this.children[item].type == TYPE_ITEM) 
            {
                if (this.children[item].text != null )
                {
		            int  iconGap = 0;
		            int  w = 0;
		            
			        if (this.children[item].icon != null)
			        {
	                    this.children[item].icon.getHeight();     	
	                	w = this.children[item].icon.getWidth();

		                // An icon adds its width plus 6 to the row's left part and a 4-pixel gap
		                // before the text; for example, a 16-pixel icon takes 22 + 4 = 26 pixels.
		                if (w > 0 )
		                {
		                	iconGap = 4;
		                	w += 6;
		                }
			        }
			        
			    	// Line step is 1.5 font heights rounded up to an even number: a 13-pixel font
			    	// gives 19, bumped to 20; a 14-pixel font gives 21, bumped to 22.
			    	this.children[item].rowHeight = ( font.getHeight() * 3 / 2 );
			        if (this.children[item].rowHeight % 2 != 0)
			        	this.children[item].rowHeight = this.children[item].rowHeight + 1;
			    	
			        // Text room excludes the icon part and 12 pixels of side margin: a 200-pixel
			        // box with a 16-pixel icon leaves 200 - 22 - 4 - 12 = 162.
			        int textWidth = boxWidth - w - iconGap - 12;
			        
                    this.children[item].lines = TextUtil.wrapText(this.children[item].text, font, textWidth, textWidth, true);
                    
	                if (this.children[item].lines != null)
	                {
	                    int line;
	                	for (line = 0; line < this.children[item].lines.length; line++) 
	                        this.children[item].lines[line] = TextUtil.fitText( font, textWidth, this.children[item].lines[line]);

	                	line = 0;
	                	// Block height is one line step per wrapped line, so three lines at step
	                	// 22 give 66.
	                	this.children[item].itemBlockHeight = this.children[item].lines.length * this.children[item].rowHeight;

	                    // Reads lines[0], so wrapText is expected to return at least one line
	                    // whenever it returns non-null.
	                    int maxTextW = font.stringWidth(this.children[item].lines[0]);
	                    for (; line < this.children[item].lines.length; line++)
	                    {
	                        if (font.stringWidth(this.children[item].lines[line]) > maxTextW)
	                        	maxTextW = font.stringWidth(this.children[item].lines[line]);
	                    }
	                    
	                    // Needed width is icon part + widest line + lastTouchY, where lastTouchY
	                    // is the indent (-1 when no indent was given).
	                    this.children[item].textX = w + maxTextW + this.children[item].lastTouchY;
	                    
	                    if( this.children[item].checkable )
	                    {
	                    	// room for the submenu arrow
	                    	this.children[item].layoutMode = 15;
	                    	// The row's layoutMode and y become the arrow's height and width;
	                    	// paint reads them back to draw it, and the 10 is added to the needed
	                    	// width.
	                    	this.children[item].y = 10;
	                    	this.children[item].textX += this.children[item].y;
	                    }
	                }
	                else
	                {
	                	// A row whose wrapped text came back null still takes one line step.
	                	this.children[item].itemBlockHeight = this.children[item].rowHeight;
	                }
                }
            }
            else
            {
                // Divider block is a quarter of the font height, forced odd so the line drawn at
                // its middle has equal space above and below: 16 gives 4, made 3; 15 gives 3 and
                // stays.
                this.children[item].itemBlockHeight = font.getHeight() / 4;

                //odd line height
                if (this.children[item].itemBlockHeight % 2 == 0)
                	this.children[item].itemBlockHeight--;
            }
        }

        if (this.children.length != 0)
        {
        	// 3 pixels of frame padding are added on top of the rows.
        	innerHeight = 2 + 1;

        	for (int i = 0; i < this.children.length; i++)
        		innerHeight += this.children[i].itemBlockHeight;
        	
	        int maxTextX = 0;
	        // Height may still change later, in initBanner and layoutAt.
	        this.height = innerHeight;

	        for (int i = 0; i < this.children.length; i++) 
	        {
                if (this.children[i].type == TYPE_ITEM) 
                {
	                if (this.children[i].textX > maxTextX)
	                    maxTextX = this.children[i].textX;
                }
            }
	        
	        // Width is the widest needed row plus 12 pixels of margin, the same 12 taken off when
	        // wrapping.
	        this.width = maxTextX + 12;
	        
    	    // Width is capped at screen width minus 20, and a createList box (index 1) narrower
    	    // than half the screen is widened to half. On a 240 screen a 90-wide list becomes 120
    	    // and a 230-wide one becomes 220.
    	    int half = this.canvas.getScreenWidth()/2;
    	    if( this.width <= this.canvas.getScreenWidth()-20 )
    	    {
    	    	if( this.index == 1 && this.width < half )
    	    	{
    	    		this.width = half;   
    	    	}
    	    }
    	    else
    	    {
    	    	this.width = this.canvas.getScreenWidth()-20;
    	    }

    	    // An unfilled createList box is centered horizontally; an x of -1 pins the box at 2.
    	    if( this.x != -1 )
    	    {
    	    	if( this.index == 1 && !this.enabled ) {
    	    		//center:
    	    		this.x = (this.canvas.getScreenWidth() - this.width)/2;
    	    	}
    	    }
    	    else    	    	
    	    {
    	    	this.x = 2;
    	    }
    	    
    	    // Default top sits 3 pixels above the bottom bar; layout() may move it.
    	    this.y = this.manager.getDisplayHeight() - 2 - 1 - this.canvas.getBottomBarHeight() - this.height;
    	}
        else
        { //no child items
            this.width  = 0;
            this.height = 0;
        }
    }    
    
    /**
     * Fills the box and draws rows or text clipped to the area below the banner, then the banner,
     * frame, shadow and scroll arrows under a full-screen clip. In list mode it records each row's
     * painted top and bottom, so the navigation and pointer handlers work from the most recent
     * paint.
     */
    public void paint(Graphics gg) 
	{
 		final int MARGIN = 6;
 		boolean arrowd = false;
 		boolean arrowu = false;
 		boolean bandiv = true;
 		
 		gg.setColor(0xFBF9FB);
 		gg.fillRect( x, y, width, height );

 		// Clip starts 1 pixel under the banner and ends 1 pixel above the box bottom, so rows
 		// scrolled under the banner or past the bottom are cut off.
 		gg.setClip( x, contentY+1, width+2, height-2-bannerHeight );
 		
        switch (this.layoutMode)
        {
        case MODE_VERTICAL:
        {
 	        // Rows start 2 pixels below the banner, shifted by scrollOffset.
 	        int cTop = this.contentY + 2 + this.scrollOffset;
 	        for (int i = 0; i < this.children.length; i++)
 	        {
 	        	MenuWidget item = this.children[i];
 	        	
 	        	Font font   = this.font;
 	        	int  type   = this.type;
 	        	int  x      = this.x;
 	        	int  boxWidth = this.width;

 	        	// Painted top and bottom are stored on the row, with x holding the top y.
 	        	item.x = cTop;
 	        	item.bottom = cTop + item.itemBlockHeight;
 	        	
 	        	switch (item.type)
 	        	{
				case MenuWidget.TYPE_ITEM: {
 					// Highlight spans the box width less 3, starting 2 pixels in from the left
 					// edge.
 					int rowWidth = boxWidth - 3;
 					
 		        	if (item.selected) 
 		        	{
        				if( bandiv )
        					gg.setColor(0x6699CC);
        				else
        					gg.setColor(0x336699);

	                    gg.fillRect( x+2, cTop, rowWidth, item.itemBlockHeight );
			            gg.setColor(0xffffff);
		            } 
 		        	else 
 		        		gg.setColor(0);

 		        	gg.setFont(font);

 					int yOffset = cTop + 1;
 					
 					// Uses the row's device flags and this box's icon scale: rows flagged
 					// scrollable get text 2 pixels lower when the scale is 1, and rows flagged
 					// isNokia6230i get it 1 pixel higher.
 					if( item.scrollable && type == 1 )
 					{
 						yOffset += 2;
 					}
 					else if( item.isNokia6230i )
 					{
	 					yOffset--;
 					}
 					
 					int textLeftX = 0;

 					if( item.checkable )
 					{
 						// submenu arrow at the right edge of the row
 						int arrowInset = (item.rowHeight - item.layoutMode)/2;
 						// Arrow is vertically centered in the first line step with an odd inset.
 						// For rowHeight 22 the inset is (22 - 15)/2 = 3, so the 15-pixel arrow
 						// spans cTop+3 to cTop+17 with its point at cTop+10.
 						if( arrowInset %2 == 0) arrowInset+=1;						
 						
 						int arrowTop = cTop + arrowInset;
 						int arrowBottom = arrowTop + item.layoutMode - 1;
 						int arrowMiddle = arrowTop + item.layoutMode/2;
 						
 						// Base sits 12 pixels inside the right edge and the tip 8 pixels further
 						// right, so the triangle points right.
 						int baseX = x + boxWidth - item.y - 2;
	 					int tipX = baseX + item.y - 2;
 					
 						if (!item.selected) 
 		 		        	gg.setColor(0);
 		 		        else
 		 		        	gg.setColor(0xffffff);
 						TextUtil.fillTriangleAt(gg, baseX, arrowTop, baseX, arrowBottom, tipX, arrowMiddle);
 					}

 					if (item.icon != null)
 					{
 						int iconCx = x + 6;
 						// The icon is centered vertically in the first line step; its height, not
 						// its width, sets the text indent of 4 + height.
 						int iconCy = item.icon.getHeight();
 						int iconCyT = cTop + ( item.rowHeight - iconCy )/2;
 						
	 		            gg.drawImage(item.icon, iconCx, iconCyT, Graphics.LEFT | Graphics.TOP );
	 	            	textLeftX = 4 + iconCy;
	 	            	
	 					// With an icon taller than the font, the text is centered on the icon
	 					// instead.
	 					if( font.getHeight() < iconCy )
	 					{
	 						yOffset = iconCyT + (iconCy - font.getHeight())/2; 					
	 					}
	 					
	 					if( item.overlayIcon != null )
	 					{
	 						// Overlay is placed at the icon's corner plus the row's kind and
	 						// anchorY offsets.
	 						gg.drawImage(item.overlayIcon, iconCx + item.kind, iconCyT + item.anchorY, Graphics.LEFT | Graphics.TOP );
	 					}
 					}
		            else if( item.lastTouchY != -1 )
		            {
		            	// Without an icon, any indent other than -1 pushes the text right by 4 +
		            	// indent.
		            	textLeftX = 4 + item.lastTouchY;
		            }

 		        	// Text color is set after the arrow, so disabled rows draw their text gray
 		        	// whether selected or not.
 		        	if(item.enabled) 
 		        	{
			   			if(item.selected) 
			   				gg.setColor(0xffffff);
            			else        		        			
			   				gg.setColor(0);
 		        	} 
 		        	else 
 		        		gg.setColor(0xA8A8A8);

 		        	// A row without text has no lines to draw and only takes its block height.
 		        	if( item.lines == null )
 		        	{
 		        		cTop += item.itemBlockHeight;
 		        		break;
 		        	}

 		        	// Multi-line rows draw each line one step apart from the adjusted yOffset and
 		        	// advance cTop per line, ending where itemBlockHeight says; the break leaves
 		        	// the switch, not the row loop.
 		        	if( item.lines.length != 1 )
					{
			        	for( int line = 0; line < item.lines.length; line++ )
			        	{
			        		gg.drawString( item.lines[ line ], x + MARGIN + textLeftX, yOffset, Graphics.LEFT | Graphics.TOP );
				        	yOffset += item.rowHeight;
				        	cTop += item.rowHeight;
			        	}
			        	break;
					}

		           	// A single line is centered in its line step: step 22 and font 16 put it 3
		           	// pixels below the row top.
		           	gg.drawString( item.lines[ 0 ], x + MARGIN + textLeftX, 
		           			cTop + ((item.rowHeight-font.getHeight())/2), Graphics.LEFT | Graphics.TOP );

		           	cTop += item.rowHeight;
 				}
 				break;
 					
 				case MenuWidget.TYPE_DIVIDER:
 					gg.setColor( 0x999999 );
 					// Divider spans the box minus 6 pixels on each side, at the middle of its odd
 					// block.
 					gg.drawLine( x + MARGIN, cTop + item.itemBlockHeight/2, x + MARGIN + (boxWidth - 12), cTop + item.itemBlockHeight/2 );
 					cTop += item.itemBlockHeight;
 					break;
 	        	}
 	        }
 	        
	        if (this.children != null && this.children.length > 0) 
	        {
	            // Arrows use the positions just computed: a first row above the content top means
	            // there is content above, and a last row below the box bottom means there is
	            // content below.
	            if (this.children[0].x < this.contentY)
	            	arrowu = true;
	            
	            if (this.children[this.children.length - 1].bottom > this.y + this.height)
	            	arrowd = true;
	        }
        	break;
        }
        	
        case MODE_TEXT:
        {
            gg.setFont(this.font);
            
            // Lines start below the banner, shifted by textPadY and by scrollOffset, which key
            // handling in text mode keeps at or below 0.
            int yoffset = this.contentY + 2 + this.scrollOffset + textPadY;
            Image icon = this.icon;
            if (this.lines != null) 
            {
                gg.setColor( 0x0 );
                for (int line = 0; line < this.lines.length; line++) 
                {
                    gg.drawString(this.lines[line], this.textX, yoffset, this.textAnchor);
                    
                    // textBottom is refreshed here for handleKey's down scrolling.
                    if (line == this.lines.length - 1)
                    	textBottom = yoffset + this.font.getHeight();
                    
                    if (line == 0 && this.scrollOffset < 0)
                    	arrowu = true;
                    
                    if (line == this.lines.length - 1 && textBottom > this.y + this.height)
                    	arrowd = true;
                    
                    yoffset += this.itemBlockHeight;
                }
            }
            break;
        }
        }
        
 		// Restores a full-screen clip so the banner, frame and arrows outside the content area can
 		// be drawn.
 		gg.setClip( 0, 0, canvas.getScreenWidth(), canvas.getScreenHeight() );

 		//banner
        if( bannerText != null )
        {
        	// The bar covers the box from x+1 and bannerHeight pixels down from the top, inside
        	// the frame drawn after it.
        	if( this.layoutMode == MODE_VERTICAL )
        		MediaPlayerHelper.drawGrayBar(gg, this.x + 1, this.y, this.width - 1, bannerHeight);
        	else {
        		MediaPlayerHelper.drawOrangeBarFill(gg, this.x + 1, this.y, this.width - 1, bannerHeight);
        	}
        	
            gg.setColor( 0xffffff );
            gg.setFont( bannerFont );
            // Title is fitted to the box width and centered, with its baseline at y plus the
            // offset stored in bottom.
            gg.drawString( TextUtil.fitText(bannerFont, this.width, bannerText), this.x + this.width/2, this.y + this.bottom, Graphics.HCENTER | Graphics.BASELINE);
        }
        
 		//draw border/box
 		gg.setColor( 0x333333 );
 		gg.drawRect( x, y, width, height );
 		
 		//shadow
		gg.setColor( 0x999999 );
 		// Shadow is an L of two lines one pixel outside the bottom and right edges of the frame.
 		gg.drawLine( x + 2, y + height + 1, x+width+1, y + height + 1 );
 		gg.drawLine( x + width+1, y + 1, x + width+1, y+height+1 );
		
		gg.setColor( 0x000000 );
 		
 		// After construction, scrollable is only ever set to true here, so once arrows have
 		// appeared the box keeps the wider drag area.
 		if (arrowd || arrowu) 
 			scrollable = true;

 		gg.setColor( 0x336699 );
 		// Arrows are 16 wide and 8 tall, centered 10 pixels from the left edge: the up arrow
 		// points at contentY+1 and the down arrow at 2 pixels above the box bottom.
 		int xDraw = x + 2 + 8;
 		final int h = 8;
 		
 		//up
 		if (arrowu) 
 		{
 			int contentY2 = contentY + 1;
 			TextUtil.fillTriangleAt(gg, xDraw, contentY2, xDraw-h, contentY2 + h, xDraw+h, contentY2 + h);
 		}
 		
 		//down
 		if (arrowd) 
 		{
 			int bottomY = this.y + height - 2;
 			TextUtil.fillTriangleAt(gg, xDraw, bottomY, xDraw-h, bottomY-h, xDraw+h, bottomY-h);
 		}
 		
 		gg.setColor( 0x000000 );
 	}

	/**
	 * Counts enabled item rows and stops at the second. True means at least two rows can be
	 * selected; an empty list or one with a single enabled row gives false.
	 */
	public boolean hasMultipleEnabled()
    {
		int enabledBefore = 0;
		boolean multiple = false;
		int i = 0;
		
		while( !(enabledBefore > 1 || i >= this.children.length) )
		{
			if( this.children[i].type == MenuWidget.TYPE_ITEM && this.children[i].enabled )
			{
				if(++enabledBefore > 1)
				{
					multiple = true;
					break;
				}
			}
			
			i++;
		}
		
		if( enabledBefore > 1 )
			multiple = true;
		
	    return multiple;
    }
	
    /**
     * Finds the first enabled item after nextMenu, wrapping past the end to the start; a start of
     * -1 or the last index scans from 0. The current index is reached last, so a lone enabled row
     * is returned again, and no enabled row gives -1. Example: 5 children with enabled items at 1
     * and 3, start 3: index 4 fails, then the wrap scans 0 to 3 and returns 1.
     */
    public int nextSelectable(int nextMenu) 
    {
        int startIndex;
        int startAt = nextMenu;
        if (startAt >= 0) 
        {
            if (startAt >= this.children.length - 1) 
                startIndex = 0;
            else
                startIndex = startAt + 1;
        }
        else 
            startIndex = 0;

        if (this.children != null) 
        {
        	nextMenu = -1;
            for (int i = startIndex; i < this.children.length; i++) 
            {
                if (this.children[i].type == MenuWidget.TYPE_ITEM && this.children[i].enabled) 
                {
                	nextMenu = i;
                    break;
                }
            }

            //"wrap" down, start from 0
            if (startIndex != 0 && nextMenu == -1)
            {
                for (int i = 0; i < startIndex; i++) 
                {
                    if (this.children[i].type == MenuWidget.TYPE_ITEM && this.children[i].enabled)
                        return i;
                }
            }
            return nextMenu;
        }

        return -1;
    }

    /**
     * Mirror of nextSelectable: scans down from prevMenu - 1 and, past 0, wraps from the last
     * index down to just above the start. A start of 0 begins at the last index and a negative
     * start begins at 0. Example: enabled items at 1 and 3 of 5, start 1: index 0 fails, then the
     * wrap scans 4, then 3, and returns 3.
     */
    public int previousSelectable(int prevMenu) 
    {
        int i;
        int startAt = prevMenu;
        if (startAt >= 0) 
        {
            if (startAt <= 0) 
                startAt = this.children.length - 1;
            else
                startAt--;
        }
        else 
            startAt = 0;

        if (this.children != null) 
        {
            if (startAt > this.children.length || startAt < 0) 
            {
            	startAt = this.children.length - 1;
            }

            i = startAt;
            prevMenu = -1;
            
            //continue down to 0
            while (i >= 0) 
            {
                if (this.children[i].type == MenuWidget.TYPE_ITEM && this.children[i].enabled) 
                {
                    prevMenu = i;
                    break;
                }
                i--;
            }

            //backup, start from size
            if (startAt != this.children.length - 1 && prevMenu == -1) 
            {
                i = this.children.length - 1;
                while (i > startAt) 
                {
                    if (this.children[i].type == MenuWidget.TYPE_ITEM && this.children[i].enabled) 
                        return i;

                    i--;
                }
            }
            return prevMenu;
        }
        return -1;
    }
    
    /**
     * Clears every highlight, selects the first enabled item (rowHeight becomes -1 if there is
     * none), and returns to the top with anchor row 0. With null children, as in a text box,
     * nextSelectable(-1) gives -1.
     */
    public void resetSelection()
    {
        int selResetI = 0;
        
        if (this.children != null) 
            for (; selResetI < this.children.length; selResetI++)
                this.children[selResetI].selected = false;

    	MenuWidget parent = this;
    	
        parent.rowHeight   = parent.nextSelectable(-1);
        parent.anchorIndex = 0;

        if (parent.rowHeight != -1) 
        	parent.children[parent.rowHeight].selected = true;
        
        scrollOffset = 0;
    }
    
	/**
	 * Corrects a new scrollOffset using row positions from the last paint, shifted by newOffset -
	 * previousOffset. If the first row would then be fully visible the offset snaps to 0;
	 * otherwise, if the last row would be, scrollToEnd pins it to the box bottom; otherwise
	 * newOffset stays. Needs at least one child.
	 */
	private void scrollIntoView(int previousOffset, int newOffset)
    {
		int scrollSize = newOffset - previousOffset;
		if (!this.fitsAfterShift(0, scrollSize))
		{
			if (this.fitsAfterShift(this.children.length - 1, scrollSize))
				this.scrollToEnd(previousOffset);
			return;
		}
       	this.scrollOffset = 0;
    }

	// checks visibility of an item as if it were moved by scrollSize
	private boolean fitsAfterShift(int menuI, int scrollSize)
    {
        MenuWidget tempMenu = this.children[menuI];
        int bottom = tempMenu.bottom;
        int x  = tempMenu.x;

        // The row's stored top and bottom are moved only for the isWithin test and restored before
        // returning, so nothing changes.
        tempMenu.bottom = bottom + scrollSize;
        tempMenu.x  = x + scrollSize;

        boolean isVisible = tempMenu.isWithin(this.y, this.height, this.contentY);
        tempMenu.bottom = bottom;
        tempMenu.x  = x;

        return isVisible;
    }

	   /**
	    * vertical must be the offset the stored positions were painted with, so last.bottom -
	    * vertical is the unscrolled bottom, and the result places it at y + height - 1. Example: a
	    * painted bottom of 280 at offset -20 is 300 unscrolled; with y + height - 1 = 250 the
	    * offset becomes -50.
	    */
	   private void scrollToEnd(int vertical)
	   {
	        MenuWidget lastItem = this.children[this.children.length - 1];
	        this.scrollOffset = -(lastItem.bottom - vertical - (this.y + this.height - 1));
	   }
	   
	   /**
	    * Fits the box vertically with layoutAt, using the display height less both bars, 10 pixels
	    * and the banner, with 5 pixels above when scrolling. It then shifts the box left so its
	    * right edge stays 11 pixels inside the display, but not left of x = 2. Example: display
	    * width 240 gives a right edge of 229; x 150 with width 100 ends at 250, so x becomes 129.
	    */
	   protected boolean layout(ListScreen canvas)
	   {
	    	boolean scroll = this.layoutAt(canvas, manager.getDisplayHeight() - canvas.getBottomBarHeight() - canvas.getTopBarHeight() - 10 - this.bannerHeight, 5);
			int rightEdge = manager.getDisplayWidth() - 5 - 1 - 5;

			if ((this.x + this.width) > rightEdge)
			{
	            this.x -= this.x + this.width - rightEdge;

	            if (this.x < 2) {
	                this.x = 2;
	            }
	        }
	    	
	    	return scroll;
	   }
	   
	   /**
	    * An unfilled box (enabled false) is centered in the viewport below the top bar; a filled
	    * one is placed near anchorY.
	    */
	   protected void layoutDefault()
	   {
	      if (!this.enabled)
	      {
		      this.y = canvas.getTopBarHeight() + (canvas.getViewportHeight() - this.height) / 2;
		      return;
	      }
	      layoutNearAnchor();
	   }
	   
	   /**
	    * Pulls anchorY up so the box ends 5 pixels above the bottom bar; if that puts the top
	    * above topBar + 2, the box is centered instead, and anchorY itself is rewritten. With
	    * anchorY -1 the constructor's y stays. Example: display 320, bottom bar 20, height 100,
	    * anchorY 250: the limit is 295, the overflow 55, and anchorY becomes 195.
	    */
	   protected void layoutNearAnchor()
	   {
	        if (this.anchorY > -1) 
	        {
	            boolean fitsScreen = true;

	            if (this.anchorY + this.height > this.manager.getDisplayHeight() - this.canvas.getBottomBarHeight() - 5) {
	                this.anchorY -= this.anchorY + this.height - (this.manager.getDisplayHeight() - this.canvas.getBottomBarHeight() - 5);

	                if (this.anchorY < this.canvas.getTopBarHeight() + 2) {
	                    fitsScreen = false;
	                }
	            }

	            if (fitsScreen)
	            {
	            	this.y = this.anchorY;
	            	return;
	            }
	            this.y = this.canvas.getTopBarHeight() + (this.canvas.getViewportHeight() - this.height) / 2;
	        }
	   }
	   
		/**
		 * When the rows need more than usableHeight, the box is cut to usableHeight plus the
		 * banner, placed spaceTop below the top bar, and true is returned; otherwise layoutDefault
		 * places it at full height. contentY is always recomputed because paint and every
		 * visibility test measure from it. Example: usable 254, innerHeight 300 gives height 254 +
		 * banner and y = top bar + 5.
		 */
		protected boolean layoutAt(ListScreen canvas, int usableHeight, int spaceTop)
		{
	        boolean scroll = false;

	        if (usableHeight < this.innerHeight) 
	        {
				scroll = true;
	            this.height   = usableHeight + this.bannerHeight;
	            this.y = canvas.getTopBarHeight() + spaceTop;
	        }
	        else
	        {
	        	layoutDefault();
	        }

	        this.contentY = this.y + this.bannerHeight;

	        return scroll;
	    }

		public boolean isMiddleStyle() 
		{
			if( this.kind == 2 )
				return true;
			
			return false;
		}
		
		public boolean isBottomStyle()
		{
			if( this.kind != 3 )
				return false;
			
			return true;
		}
	    
	    /**
	     * True when caption or text is set, the two labels that performLeftAction and
	     * performRightAction check.
	     */
	    public boolean hasContent()
	    {
	    	if( text == null && caption == null )
	    		return false;
	    	
	    	return true;
	    }
	    
	    /**
	     * Selected row's height is its line step times its wrapped line count, for example 22 × 2
	     * = 44.
	     */
	    public int getSelectedHeight()
	    {
	    	// 0 without children, or when nothing is selected (index -1).
	    	return ( children == null || rowHeight < 0 ? 0 : children[rowHeight].rowHeight * children[rowHeight].lines.length );
	    }
	    
	    //true if item is visible
	    public boolean isWithin(int y0, int heightSum, int clipY) 
	    {
	        // Visible means the bottom is no lower than y0 + heightSum and the top is strictly
	        // below clipY; callers pass the box y, height and contentY, so a row must start below
	        // the banner line.
	        if (this.bottom <= y0 + heightSum && this.x > clipY) 
	            return true;
	        
	        return false;
	    }  

		/**
		 * In list mode, keys of type 6 and 1 move down and up, and some other keys select the
		 * current row; keys it does not use return false. Each Up or Down press either moves the
		 * selection or scrolls one hidden row into view, depending on whether the whole list is
		 * visible and how many rows are enabled. In text mode it scrolls the text by up to one
		 * font height and returns true for every key.
		 */
		public boolean handleKey(int keyCode, int type)
 	   {
			if (this.layoutMode == MODE_VERTICAL) 
            {
                // && binds tighter than ||, so this reads (type 6 and keyCode not 56) or (type 1
                // and keyCode not 50).
                if ((type == 6 && keyCode != 56) || type == 1 && keyCode != 50) 
                {
                    // prevRow lets a move be undone when the press scrolls instead, and tells the
                    // end of the method which highlights to swap.
                    int prevRow = this.rowHeight;
                    int lastRow = this.children.length - 1;
                    boolean handled = false;
                    
                    if (type != 6)
                    {
                        if (type == 1) 
                        {
                            // Up button pressed
                            handled = true;
                            // Guard flag: cleared while the move runs and set back before
                            // returning.
                            if (this.isNokia6230i) 
                            {
                                this.isNokia6230i = false;

                                // With the first and last rows both visible nothing needs
                                // scrolling, so the selection just steps to the previous enabled
                                // item, wrapping to the bottom.
                                if( this.children[0].isWithin( this.y, this.height, this.contentY ) && 
                              		this.children[lastRow].isWithin(this.y, this.height, this.contentY) )
                                {
                                	this.rowHeight = previousSelectable(this.rowHeight);
                                }
                                else if( hasMultipleEnabled() )
                                {
                                	// With two or more enabled rows, the selection moves and the
                                	// view scrolls no more than needed. hiddenRow walks up from the
                                	// anchor to the nearest item row still off screen, or -1 when
                                	// none is above.
                                	int sc0 = scrollOffset;

                                	this.rowHeight = previousSelectable(this.rowHeight);

                                    int hiddenRow = this.anchorIndex;
                                    int shift = 0;
                                    
                                    if (hiddenRow != 0)
                                    {
                                    	while (true)
                                    	{
                                    		if (hiddenRow < 0)
                                    		{
                                    			hiddenRow = -1;
                                    			break;
                                    		}
                                    		if (this.children[hiddenRow].type == MenuWidget.TYPE_ITEM && !this.children[hiddenRow].isWithin(this.y, this.height, this.contentY))
                                    			break;
                                    		hiddenRow--;
                                    	}
                                    }
                                    else
                                    	hiddenRow = -1;
                                    
                                    this.anchorIndex = hiddenRow;

                                    // The index grew, meaning previousSelectable wrapped to the
                                    // bottom, yet a row above is hidden: the wrap is undone and
                                    // that row is scrolled to contentY + 2. Example: contentY 40,
                                    // row top 10, offset -60 gives -28, moving the top to 42.
                                    if( this.rowHeight > prevRow && this.anchorIndex != -1 )
                                    {
                                        this.rowHeight = prevRow;
                                        this.scrollOffset = this.contentY - this.children[this.anchorIndex].x + 2 + this.scrollOffset;
                                        scrollIntoView(sc0, this.scrollOffset);
                                    }
                                    else if( this.rowHeight >= prevRow && this.anchorIndex == -1 )
                                    {
                                    	// wrapped to the bottom
                                    	this.anchorIndex = lastRow;
                                    	// Nothing is hidden above, so the view follows the wrap
                                    	// and shows the end of the list.
                                    	scrollToEnd(sc0);
                                    }
                                    else if( !this.children[this.rowHeight].isWithin(this.y, this.height, this.contentY) )
                                    {
                                    	// The new selection is off screen: if the anchor is above
                                    	// it, the selection becomes the anchor and is scrolled to
                                    	// the top.
                                    	if( this.anchorIndex != lastRow && this.anchorIndex < this.rowHeight )
                                    	{
                                    		this.anchorIndex = this.rowHeight;
                                    		this.scrollOffset = this.contentY - this.children[this.anchorIndex].x + 2 + this.scrollOffset;
                                    		scrollIntoView(sc0, this.scrollOffset);
                                    	}
                                    	else if( this.anchorIndex >= this.rowHeight )
                                    	{
                                    		// Anchor at or below the new selection: the anchor row
                                    		// is scrolled to the top, back to offset 0 when it is
                                    		// row 0, or to the end when it is the last row; shift
                                    		// records how far the rows move.
                                    		if( this.anchorIndex != lastRow )
                                    		{
                                    			if( this.anchorIndex != 0 )
                                    			{
                                    				shift = this.contentY - this.children[this.anchorIndex].x + 2;
                                    				this.scrollOffset += shift;
                                    				scrollIntoView(sc0, this.scrollOffset);
                                    			}
                                    			else
                                    			{
                                    				shift = -this.scrollOffset;
                                    				this.scrollOffset = 0;
                                    			}
                                    		}
                                    		else
                                    			scrollToEnd(sc0);
                                    		
                                    		// If that shift still leaves the new selection hidden,
                                    		// the selection stays put, so repeated presses reveal
                                    		// rows until it can move.
                                    		if (!this.fitsAfterShift(this.rowHeight, shift)) {
                                    			this.rowHeight = prevRow;
                                    		}
                                    	}
                                    }
                                    else
                                    {
                                    	// The selection is visible and becomes the anchor for the
                                    	// next page.
                                    	this.anchorIndex = this.rowHeight;
                                    }
                                }
                                else
                                {
                                	// Fewer than two enabled rows: Up only scrolls, to the nearest
                                	// row of any type above the anchor that is off screen; when
                                	// there is none, it jumps to the last row.
                                	boolean foundUp = false;
                                	
                                    int sc0 = this.scrollOffset;
                                    this.anchorIndex--;
                                    
                                    while (!foundUp && this.anchorIndex >= 0)
                                    {
                                        if( !this.children[this.anchorIndex].isWithin(this.y, this.height, this.contentY) )
                                        {
                                        	foundUp = true;
                                        	continue;
                                        }
                                        this.anchorIndex--;
                                    }

                                    if (!foundUp)
                                        this.anchorIndex = lastRow;

                                    // The last row is scrolled so its bottom meets y + height; any
                                    // other row so its top lands at contentY + 2.
                                    if (this.anchorIndex == lastRow)
                                        this.scrollOffset -= this.children[this.anchorIndex].bottom + 1 - (this.y + this.height) - 1;
                                    else
                                        this.scrollOffset -= this.children[this.anchorIndex].x - this.contentY - 2;
                                    
                                    scrollIntoView(sc0, this.scrollOffset);
                                }
                            }    
                        }
                    } 
                    else 
                    {
                        // Down button pressed
                        handled = true;
                        
                        // Down mirrors Up: the same guard, the same whole-list check, and the same
                        // cases with top and bottom swapped.
                        if (this.isNokia6230i) 
                        {
                            this.isNokia6230i = false;
                            
                            if( this.children[0].isWithin(this.y, this.height, this.contentY) &&
                                this.children[lastRow].isWithin(this.y, this.height, this.contentY) )
                            {
                            	this.rowHeight = nextSelectable(this.rowHeight);
                            }
                            else if( hasMultipleEnabled() )
                            {
                            	int sc0 = scrollOffset;
                                
                            	this.rowHeight = nextSelectable(this.rowHeight);
                            	
                                // Like the up case: hiddenRow walks down to the nearest hidden item
                                // row, or -1 when none is below.
                                int hiddenRow = this.anchorIndex;
                                
                                if (hiddenRow != this.children.length - 1)
                                {
                                	while (true)
                                	{
                                		if (hiddenRow >= this.children.length)
                                		{
                                			hiddenRow = -1;
                                			break;
                                		}
                                		if (this.children[hiddenRow].type == MenuWidget.TYPE_ITEM && !this.children[hiddenRow].isWithin(this.y, this.height, this.contentY))
                                			break;
                                		hiddenRow++;
                                	}
                                }
                                else
                                	hiddenRow = -1;
                                
                                this.anchorIndex = hiddenRow;

                                // The index shrank (wrapped to the top) while a row below is
                                // hidden: the wrap is undone and that row's bottom is brought to y
                                // + height - 2. Example: y 20, height 200, bottom 250: the offset
                                // drops by 32 and the bottom lands on 218.
                                if( this.rowHeight < prevRow && this.anchorIndex != -1 )
                                {
                                    this.rowHeight = prevRow;
                                    this.scrollOffset = (-(this.children[this.anchorIndex].bottom + 1 - (this.y + this.height - 1))) + this.scrollOffset;
                                    scrollIntoView(sc0, this.scrollOffset);
                                }
                                else if( this.rowHeight <= prevRow && this.anchorIndex == -1 )
                                {
                                	// wrapped to the top
                                	this.anchorIndex = 0;
                                	// Nothing is hidden below, so the view follows the wrap back
                                	// to the top.
                                	this.scrollOffset = 0;
                                }
                                else if( !this.children[this.rowHeight].isWithin(this.y, this.height, this.contentY) )
                                {
                                	// Anchor below the off-screen selection: the selection becomes
                                	// the anchor and its bottom is scrolled into view.
                                	if( this.anchorIndex != 0 && this.anchorIndex > this.rowHeight )
                                	{
                               			this.anchorIndex = this.rowHeight;
                               			this.scrollOffset = (-(this.children[this.rowHeight].bottom + 1 - (this.y + this.height - 1))) + this.scrollOffset;
                               			scrollIntoView(sc0, this.scrollOffset);
                                	}
                               		else if( this.anchorIndex <= this.rowHeight )
                                	{
                               			int shift;
                               			// Otherwise the anchor's bottom is scrolled into view, or
                               			// the view resets to the top when the anchor is row 0; the
                               			// selection moves only if it would then be visible.
                               			if( this.anchorIndex != 0 )
                               			{
                        		            shift = (-(this.children[this.anchorIndex].bottom + 1 - (this.y + this.height - 1)));
                        		            this.scrollOffset += shift;
                        		            scrollIntoView(sc0, this.scrollOffset);
                               			}
                               			else
                               			{
                               				shift = -this.scrollOffset;
                        	                this.scrollOffset = 0;
                               			}
                        	            
                               			if (!this.fitsAfterShift(this.rowHeight, shift))
                        	            {
                        	                this.rowHeight = prevRow;
                        	            }
                                	}
                                }
                                else
                                {
                                	// The selection is visible and becomes the anchor.
                                	this.anchorIndex = this.rowHeight;
                                }
                            } 
                            else 
                            {
                                // Fewer than two enabled rows: the view scrolls to the next
                                // off-screen row of any type below the anchor, and back to the top
                                // when none is left.
                                int sc0 = this.scrollOffset;
                            	this.anchorIndex++;
                            	boolean canMove = false;
                                
                                while( !canMove && this.anchorIndex <= lastRow)
                                {
                                    if (this.children[this.anchorIndex].isWithin(this.y, this.height, this.contentY))
                                    {
                                        this.anchorIndex++;
                                        continue;
                                    }
                                    canMove = true;
                                }
                                
                                if (!canMove) 
                                    this.anchorIndex = 0;
                                
                                // The bottom of the found row is aligned with y + height.
                                if( this.anchorIndex != 0)
                                    this.scrollOffset -= this.children[this.anchorIndex].bottom + 1 - (this.y + this.height) - 1;
                                else 
                                    this.scrollOffset = 0;
                                
                                scrollIntoView(sc0, this.scrollOffset);
                            }
                        }
                	}

                    // Move the selection index
                    if (this.rowHeight != prevRow) 
                    {
                        // Highlights change only when the index changed, so an undone move leaves
                        // them as they were.
                        this.children[this.rowHeight].selected = true;
                        this.children[prevRow].selected = false;
                    }
                    // Guard set back; every Up or Down press reaches this line.
                    this.isNokia6230i = true;
                    return handled;
                }

                // For keys other than type 5, type 8 (except keyCode 53), the left soft key or a
                // soft key press recognized by ListScreen selects the current row, when it is an
                // item and a listener exists.
                if (type != 5) 
                {
                    if (((type == 8 && keyCode != 53) || keyCode == ListScreen.leftSoftKey || ListScreen.isSoftKeyPress(keyCode, type, true))
                    		&& this.listener != null && this.children[this.rowHeight].type == MenuWidget.TYPE_ITEM)
                    {
                    	// Select button pressed
                    	this.listener.onEntrySelected(this.children[this.rowHeight]);
                    	return true;
                    }
                }
                else if (this.listener != null && this.children[this.rowHeight].type == MenuWidget.TYPE_ITEM && this.children[this.rowHeight].checkable) 
                {
                    // opens items that show a submenu arrow
                    this.listener.onEntrySelected(this.children[this.rowHeight]);
                    return true;
                }
            }
            else if(this.layoutMode == MODE_TEXT)
            {
                // Text mode: types 6 and 1 scroll, and any key is reported as used.
                if ( (type == 6 && keyCode != 56) )
                {
                    // Down button pressed, scroll text box if possible
                    if (this.textBottom != -1 && this.textBottom > this.y + this.height) 
                    {
                        // Scrolls by one font height, or less when less text remains below: font
                        // 16 with 10 pixels left below gives 10.
                        int maxY = this.font.getHeight();
                        if (maxY > this.textBottom - (this.y + this.height))
                            maxY = this.textBottom - (this.y + this.height);
                        
                        this.scrollOffset += -maxY;
                    }
                }
                else if (type == 1 && keyCode != 50 && this.scrollOffset < 0)
                {
                    // Up button pressed
                    int maxY = this.font.getHeight();
                    // Up scrolls no further than offset 0.
                    if (maxY > -this.scrollOffset)
                        maxY = -this.scrollOffset;
                    this.scrollOffset += maxY;
                    return true;
                }

                return true;
            }
            
            return false;
            }

		/**
		 * In list mode, a press inside the box on a row (dividers excluded) stores the row in
		 * focusIndex, trims the display's stacks down to this box, and moves the highlight there
		 * when the row is enabled. Returns true only when a row was hit, using positions from the
		 * last paint.
		 */
		public boolean handlePointerPressed(int x, int y )
		{
			// Stored before any test so a later drag can compare with it, even after a press
			// outside the box.
			lastTouchY = y;//used for drag
			
	        if (this.layoutMode == MODE_VERTICAL && x > this.x && x < this.x + this.width && y > this.y && y < this.y + this.height) 
		    {
		        int iTouch = -1;
		        for (int i = 0; i < this.children.length; i++) 
		        {
		            if (containsY(this.children[i], y))
		            {
		                this.focusIndex = (short) i;
		                iTouch = i;
		                break;
		            }
		        }
		        
		        if( iTouch != -1)
		        {
		            int found = 0;
			        // When this box is not the current one, everything above it on the display
			        // stack is popped; when it is current, that stack is cleared.
			        if (this.manager.getDisplay().getCurrent() != this) 
			        {
	            		Stack cur = this.manager.getDisplay().getStack();
			        	
			            if (cur != null) 
			            {
			                int pos = -1;
			                int stackSize = cur.size();
			                for (int stackStart = stackSize - 1; stackStart >= 0; stackStart--) 
			                {
			                    // The cast expects the stack to hold only MenuWidget objects; any
			                    // other element would throw ClassCastException.
			                    if ((MenuWidget) cur.elementAt(stackStart) == this) 
			                    {
			                        pos = stackStart;
			                    	found = 1;
			                        break;
			                    }
			                }
			                
		                    if (pos > -1) 
		                    {
		                        for (int stackStart = stackSize - 1; stackStart > pos; stackStart--) 
		                    		cur.pop();
		                    }
					    }
			        }
			        else
			        {
			        	this.manager.getDisplay().clearStack();
			        }
			        
		            // If the box was not found on the display stack, including when it is the
		            // current one, the same trimming is done on the overlay stack.
		            if (found == 0)
		            {
		            	Stack cur = this.manager.getDisplay().getOverlayStack();

		            	if (cur != null) 
		            	{
		                    int stackSize = cur.size();
		                    int pos = stackSize - 1;
		                    while (pos >= 0 && (MenuWidget) cur.elementAt(pos) != this) 
		                    	pos--;

		                    if (pos > -1) 
		                    {
		                        int stackStart = stackSize - 1;
		                        while (stackStart > pos) 
		                        {
		                        	stackStart--;
		                        	cur.pop();
		                        }
		                    }
		            	}
		            }
		            
			        if (this.children != null)
			        {
			        	// A disabled row still returns true but leaves the highlight where it was.
			        	if (this.children[iTouch].enabled) 
			        	{
			                this.children[this.rowHeight].selected = false;
		                    this.rowHeight = iTouch;
		                    this.children[this.rowHeight].selected = true;
			        	}
			        	return true;
			        }
	            }
		        return false;
		    }
			
			return false;
		}
		
		/**
		 * Turns vertical drags into key presses: dragging below the selected row's bottom calls
		 * handleKey(0, 6), dragging above its top calls handleKey(0, 1), and then manager.flush()
		 * runs. keyCode 0 passes handleKey's keyCode checks. Needs a selection, and lastTouchY is
		 * updated for the next event.
		 */
		public boolean handlePointerDragged(int x, int y)
		{
			boolean mayMove = false;
            if (this.rowHeight != -1) {
                if (this.layoutMode == MODE_VERTICAL) {
                    MenuWidget item = this.children[this.rowHeight];
                    
                    // Once arrows have been shown, the drag area reaches 20 pixels above and below
                    // the box, so dragging past an edge keeps scrolling.
                    if (this.scrollable && x > this.x && x < this.x + this.width && y > this.y - 20 && y < this.y + this.height + 20)
                    {
                        if (y > this.lastTouchY && y > item.bottom) 
                        {
                            handleKey(0, 6);
                            this.manager.flush();
                        }
                        else if (y < this.lastTouchY && y < item.x) 
                        {
                            handleKey(0, 1);
                            this.manager.flush();
                        }
                    } 
                    else if (x > this.x && x < this.x + this.width && y > this.y && y < this.y + this.height) 
                    {
                        // Without that wider area, drags stop at the first and last rows instead
                        // of wrapping around.
                        if (this.rowHeight != this.children.length - 1 && y > this.lastTouchY && y > item.bottom) 
                        {
                            handleKey(0, 6);
	                        this.manager.flush();
                        }
                        else if (this.rowHeight != 0 && y < this.lastTouchY && y < item.x) 
                        {
                            handleKey(0, 1);
                            this.manager.flush();
                        }
                    }
                    mayMove = true;
                } 
                
                this.lastTouchY = y;
                return mayMove;
            }
            
            return false;
		}

		/**
		 * Selects a row only when the release lands on the same enabled row as the press, so
		 * sliding off a row cancels the selection. Returns true for any release on a row inside
		 * the box.
		 */
		public boolean handlePointerReleased(int x, int y)
		{
            if (this.layoutMode == MODE_VERTICAL && 
            		x > this.x && x < this.x + this.width && 
            		y > this.y && y < this.y + this.height)
            {
		        int i = 0;
		        for (; i < this.children.length; i++) 
		        {
		            if (containsY(this.children[i], y)) 
		            {
		                if (this.focusIndex == i && this.children[i].enabled )
		                {
		                 	this.listener.onEntrySelected(this.children[i]);
		                }
		                return true;
		            }
		        }
            }

			return false;
		}
		
	   /**
	    * Inclusive test against the row's painted top (x) and bottom; dividers never match.
	    */
	   private boolean containsY(MenuWidget item, int y)
	    {
	        if (item.type != MenuWidget.TYPE_DIVIDER && y >= item.x && y <= item.bottom) 
	            return true;

	        return false;        
	    }

	   //text box: message, caption, text, icon
	    public MenuWidget(int kind, String message, Listener listener, ListScreen canvas, boolean centered, int width, String bannerText, String caption, String text, Image icon)
	    {
	    	// Message box setup: the height starts as all the space between the bars minus 10, and
	    	// the box is centered horizontally 5 pixels below the top bar. A wrapped message
	    	// shrinks it when the text is shorter.
	    	this();
	    	layoutMode = -1;
            // Guard for handleKey, plus -1 markers meaning no text measured yet and no row
            // pressed.
            isNokia6230i = true;
            textBottom = -1;
            focusIndex = -1;
            this.kind = kind;
            
            layoutMode = MODE_TEXT;
            this.bannerText = bannerText;
            this.canvas = canvas;
            this.textAnchor = Graphics.HCENTER | Graphics.TOP;
            
            this.caption = caption;
            this.text = text;
            this.listener = listener;
            this.icon = icon;
            
    		// type and font must be set before initBanner, which picks the bold font from type.
    		this.type       = MediaPlayerHelper.getIconScale();
 	        this.font       = MediaPlayerHelper.getPlainFont(type);
 	        
            //layout
			this.height = manager.getDisplayHeight() - canvas.getBottomBarHeight() - canvas.getTopBarHeight() - 10;
			
	    	initBanner();
            innerHeight = height - bannerHeight;
            
            this.width = width; 
            
            this.y = canvas.getTopBarHeight() + 5;
            this.x = (manager.getDisplayWidth() - this.width)/2;

            this.contentY = this.y + this.bannerHeight;

            this.itemBlockHeight = font.getHeight();
            if (message != null)
            {
	            // Wrap width leaves 2 pixels on each side, and lines step by one font height.
	            this.lines = TextUtil.wrapText(message.trim(), font, this.width - 4, this.width - 4, true);
	            int h = this.itemBlockHeight * this.lines.length;
	            // Needed height is lines plus banner plus 8 pixels of padding. Example: 3 lines of
	            // 16 and an 18-pixel banner need 48 + 18 + 8 = 74.
	            int totalH = h + bannerHeight + 8;
	            
                // shrink the box to fit the text
                if( height > totalH )
                {
                	height = totalH;

            		// Kind 1 sits 2 pixels above the bottom bar, kinds 2 and 3 are centered in the
            		// viewport, and other kinds keep the top placement.
            		switch( this.kind )
            		{
	        			//bottom
	        		case 1:
		                this.y = canvas.getScreenHeight() - canvas.getBottomBarHeight() - height - 2;
	        			break;
	        		case 2:
	        		case 3:
		                this.y = canvas.getTopBarHeight() + (this.canvas.getViewportHeight() - height)/2;
		                break;
            		}

                	this.contentY = this.y + bannerHeight;
                    
	                innerHeight = height - bannerHeight;
                }

                if( centered )
                {
                	// Centering pads the top by half the spare room: in the 74-pixel box above,
                	// (74 - 18 - 48)/2 = 4.
                	this.textPadY = (this.height - bannerHeight - h)/2;

                	if( this.textPadY < 0 )
                	{
                		this.textPadY = 0;
                	}
                }
            }
            else
            {
                this.lines = null;
            }

	        // Lines are drawn with HCENTER, so textX is the box's center.
	        this.textX = this.x + this.width / 2;
	    }

	    /**
	     * Full list setup: the base list constructor measures the rows, then box state is reset,
	     * the title banner added and the box fitted on screen. bannerHeight is zeroed before
	     * initBanner so a null title leaves no banner, and initBanner must run before layout
	     * because layout subtracts bannerHeight.
	     */
	    public MenuWidget(MenuWidget[] children, Listener listener, ListScreen canvas, int x, int width, String title, boolean filled, int anchorY, int index)
	    {
	    	this(children, listener, canvas, x, width, index, filled);
	    	layoutMode = -1;
	    	textPadY = 0;
	    	bannerHeight = 0;
	    	isNokia6230i = true;
	    	textBottom = -1;
	    	focusIndex = -1;
	    	scrollable = false;
	    	
	    	this.layoutMode = MODE_VERTICAL;
	    	
	    	//banner
	    	this.bannerText = title;
	    	this.anchorY = anchorY;
	    	initBanner();
	    	
			layout(canvas);
	    }

	    // divider item
	    public MenuWidget(boolean divider)
	    {
	    	// Divider row: no command (-1), empty text, no indent, and manager left null because
	    	// this() is not called.
	    	this.anchorIndex = -1;
	    	this.text = "";
	    	this.type = TYPE_DIVIDER;
	    	this.enabled = true;
	    	this.lastTouchY = -1;
	    	this.type = TYPE_DIVIDER;

	        // Device flags come from AppState's model string, lowercased: a model beginning with
	        // the longer prefix sets isNokia6230i, otherwise the shorter prefix sets scrollable;
	        // paint uses both to nudge text.
	        if (AppState.getInstance().getDeviceModel() != null) 
            { 
                isNokia6230i = AppState.getInstance().getDeviceModel().toLowerCase().startsWith("nokia6230i");

                if (!isNokia6230i)
                {
                    scrollable = AppState.getInstance().getDeviceModel().toLowerCase().startsWith("nokia6230");
                }
            }
	    }

	    /**
	     * Row constructor: anchorIndex holds menuCommand, lastTouchY -1 means no extra text
	     * indent, and checkable makes the row show a submenu arrow.
	     */
	    public MenuWidget( int menuCommand, String hint, boolean menuEnum, boolean checkable )
	    {
	    	// Starts from the divider defaults and then overrides them; a null hint leaves the row
	    	// with no lines and a block height of 0 when it is measured.
	    	this.anchorIndex = -1;
	    	this.text = "";
	    	this.type = TYPE_DIVIDER;
	    	this.enabled = true;
	    	this.lastTouchY = -1;
	    	this.type = TYPE_ITEM;
	    	
	        this.anchorIndex   = menuCommand;
	        this.text = hint;
	        this.checkable = checkable;
	        
	        if (AppState.getInstance().getDeviceModel() != null) 
            { 
                isNokia6230i = AppState.getInstance().getDeviceModel().toLowerCase().startsWith("nokia6230i");

                if (!isNokia6230i)
                {
                    scrollable = AppState.getInstance().getDeviceModel().toLowerCase().startsWith("nokia6230");
                }
            }
	    }
	    
	    /**
	     * Needs type set first. With a title, bannerHeight becomes the bold font height and bottom
	     * its baseline offset for paint, and a createList box (index 1) also adds the banner to
	     * its height; without a title, bannerHeight stays 0.
	     */
	    private void initBanner()
	    {
	        this.bannerFont = MediaPlayerHelper.getBoldFont(type);

        	if( bannerText != null )
	        {
        		this.bannerHeight = bannerFont.getHeight();
	            this.bottom = MediaPlayerHelper.getBaseline( bannerFont );
	            
                if( this.index == 1 )
					this.height = innerHeight + bannerHeight;
	        }
	    }

        /**
         * lastTouchY keeps indent as the row's text indent.
         */
        public MenuWidget(int menuCommand, String hint, int indent, boolean enabled, boolean checkable)
        {
        	// Chains to the plain row constructor, then sets the indent, the enabled flag and the
        	// arrow flag.
        	this( menuCommand, hint, false, false );
       
        	this.lastTouchY = indent;
            this.enabled = enabled;
            this.checkable = checkable;
        }

        public MenuWidget(int menuCommand, String hint, Image icon, boolean enabled, boolean checkable)
	    {
	    	this(menuCommand,hint,false,false);
	    	this.icon = icon;
	    	this.enabled = enabled;
	    	this.checkable = checkable;
	    }

        /**
         * overlayX and overlayY are the overlay's offset from the icon, kept in kind and anchorY.
         */
        public MenuWidget(int menuCommand, String hint, Image icon, Image overlayIcon, int overlayX, int overlayY, boolean enabled, boolean checkable)
	    {
	        this(menuCommand, hint, icon, enabled, checkable );
	        this.overlayIcon = overlayIcon;
	        this.kind = overlayX;
	        this.anchorY = overlayY;
	    }

	    /**
	     * Base for the box constructors: stores the AppState singleton in manager; the row
	     * constructors skip it.
	     */
	    public MenuWidget()
	    {
	    	this.type = TYPE_DIVIDER;
	    	this.manager = AppState.getInstance();
	    }
	    
	    protected void initFont()
	    {
	        this.type       = MediaPlayerHelper.getIconScale();
	        this.font       = MediaPlayerHelper.getPlainFont(type);
	    }

		public int getWidth()    { return width; }
		public int getX()        { return x; }
		public boolean isCheckable() { return checkable; }
		public String  getCaption()  { return caption; }
		public String  getText()     { return text; }
		public static int getFontSize(Font font) { return font.getSize(); } 
		public boolean isSelectable() { return true; }

	    /**
	     * Opens the menu at its first enabled row and tells the listener it is shown.
	     */
	    public void open()
	    {
	    	resetSelection();
	    	onShow();
	    }

	    /**
	     * Left soft key on a text box: the listener gets the box as the chosen entry. Only a box
	     * with a left label (caption) takes the key.
	     */
	    public void performLeftAction()
	    {
	    	if (caption != null && listener != null)
	    		listener.onEntrySelected(this);
	    }

	    /**
	     * Right soft key on a text box: the box is closed (the listener gets onWidgetHidden(kind)).
	     * Only a box with a right label (text) takes the key.
	     */
	    public void performRightAction()
	    {
	    	if (text != null)
	    		onHide();
	    }

	    /**
	     * Text box 20 pixels narrower than the screen, centered by the constructor, with its
	     * message lines centered vertically; a 240-wide screen gives 220.
	     */
	    public static MenuWidget createBanner(int kind, String message, Listener listener, ListScreen canvas, String bannerTitle, String caption, String text, Image icon)
	    {
    		int w = canvas.getScreenWidth() - 10 - 5 - 5;
    		
			return new MenuWidget(kind, message, listener, canvas, true, w, bannerTitle, caption, text, icon);
        }
	    
	    /**
	     * List at x 10 with a starting wrap width of screen width - 20, unfilled, no anchor and
	     * index 1. It ends up centered horizontally, at least half the screen wide, and centered
	     * vertically when its rows fit.
	     */
	    public static MenuWidget createList(MenuWidget[] list, Listener listener, ListScreen canvas, String title)
	    {
	        return new MenuWidget(list, listener, canvas, 10, canvas.getScreenWidth() - 10 - 10, title, false, -1, 1);
	    }

	    public MenuWidget(int menuCommand, String hint)
	    {
	    	this(menuCommand, hint, false, false);
	    }
}

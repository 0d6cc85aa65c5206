/*
 * Draws one row of a list screen: an animation frame at the item's x, with wrapped text to its
 * right that is centred vertically in the item's height. The frames come either from an image
 * array, in which case the item takes the largest frame width and height, or from one strip image
 * cut into equal slices. startAnimation starts a LoopRunner thread on this item at most once. The
 * static helpers read and move the private frame index, delay and frames from outside the
 * instance. setText rewraps the text to the space right of the frames and may grow the height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedTextItem extends BaseScreen {

    /**
     * Frames are shown one at a time; paint reads frames[frameIndex].
     */
    private Image[] frames;
    private String text;
    /**
     * nextFrameIndex post-increments this field, returning the old value. wrapFrameIndex folds it
     * back into range.
     */
    private int frameIndex = 0;
    /**
     * Stays true until startAnimation launches the runner. Only reset sets it back, and reset also
     * sets finished, so one instance starts at most one thread.
     */
    private boolean ready;
    private boolean centered;
    private boolean finished;
    /**
     * Font height plus 10. Every use subtracts the 10 again to get the line height.
     */
    private int textHeight;
    private Font font;
    private int frameDelay;
    private int textBaseline;
    /**
     * Width of the widest frame. Text starts frameWidth + 4 pixels right of x and is wrapped to
     * the width left after that.
     */
    private int frameWidth = 0;
    
    /**
     * Setting finished stops startAnimation from launching another animation thread.
     */
    public void reset() {
    	finished=true;
    	ready=true;
    }
    
    public int getItemHeight() {
        // For example, height 20 with insets 2 and 3 gives 25.
        return height + topInset + bottomInset;
    }
    
    @Override
    public boolean isSelectable() {
        // The item never takes focus. The pointer and key handlers below all return false, so no
        // event is consumed.
        return false;
    }
    
    public boolean onPointerPressed(int x, int y) { return false;}
    public boolean onPointerDragged(int x, int y) { return false;}
    public boolean onPointerReleased(int x, int y) { return false;}
    public boolean handleKey(int standard, int code) { return false;}

    static int wrapFrameIndex(AnimatedTextItem item, int count) {
        // The compound modulo stores and returns the wrapped value; for example, index 5 with 4
        // frames becomes 1.
        return item.frameIndex %= count;
    }

    static int nextFrameIndex(AnimatedTextItem item) {
        // Returns the index from before the increment, so a caller gets 0 first while the field
        // moves to 1.
        return item.frameIndex++;
    }

    static int getFrameDelay(AnimatedTextItem item) {
        return item.frameDelay;
    }

    static boolean isReady(AnimatedTextItem item) {
        return item.ready;
    }

    static Image[] getFrames(AnimatedTextItem item) {
        return item.frames;
    }

    static void requestLayout(AnimatedTextItem item) {
        item.updateSize();
    }
    
    /**
     * A non-null frames array must hold no null entries, because every element's size is read.
     * height and frameWidth become the largest frame height and width.
     */
    public AnimatedTextItem(int x, int anchor, int leftInset, int rightInset, int topInset, int bottomInset, ListScreen screen, Image[] frames, int frameDelayMs) {
        super(x, anchor, leftInset, rightInset, topInset, bottomInset, screen);
        ready = true;
        this.centered = false;
        this.finished=false;
        this.frames = frames;
        this.frameDelay = frameDelayMs;
        if (this.frames != null) {
        	for (int i = 0; i < frames.length;i ++) {
        		if (frames[i].getHeight() > this.height) {
        			this.height = frames[i].getHeight();
        		}
        		if (frames[i].getWidth() > this.frameWidth) {
        			this.frameWidth = frames[i].getWidth();
        		}
        	}
        }
        // Width runs from x to six pixels short of the screen edge; for example, screen 240 and x
        // 10 give 224.
        super.width = (screen.getScreenWidth() - 1 - 5) - super.x;
        // Centring follows only the anchor's HCENTER bit, and paint uses it to shift the row left
        // by half the scrollbar space.
        this.centered = (this.anchor & Graphics.HCENTER) == Graphics.HCENTER;
    }
    
    /**
     * Passing null frames to the other constructor leaves frameWidth at 0 there, and the strip
     * image is sliced here instead. The centered argument only picks the slicing direction; the
     * field keeps the anchor's value. A null font falls back to the plain font at the icon scale.
     */
    public AnimatedTextItem(int x, int anchor, int leftInset, int rightInset, int topInset, int bottomInset, ListScreen screen, Image image, int frameCount, boolean centered, int frameDelayMs, String text, Font font) {
        this(x, anchor, leftInset, rightInset, topInset, bottomInset, screen, null, frameDelayMs);
        this.font = null == font ? MediaPlayerHelper.getPlainFont(MediaPlayerHelper.getIconScale()) : font;
        this.textBaseline = MediaPlayerHelper.getBaseline(this.font);
        if (image != null && frameCount > 0) {
            if (!centered) {
                this.height = image.getHeight();
                // Slices run left to right; for example, a 120-pixel strip with 4 frames gives
                // 30-pixel frames.
                this.frameWidth = image.getWidth() / frameCount;
                int startX = 0;
                this.frames = new Image[frameCount];
                for (int i = 0; i < frameCount; i++ ) {
                    Image frame = Image.createImage(this.frameWidth, this.height);
                    // Drawing the whole strip at a negative x into a frame-sized image leaves only
                    // the current slice inside it: offsets 0, -30, -60 and -90 in the example
                    // above.
                    frame.getGraphics().drawImage(image, startX, 0, Graphics.TOP | Graphics.LEFT);
                    this.frames[i] = frame;
                    startX -= this.frameWidth;
                }
            } else {
                // Slices run top to bottom the same way, with the height divided by frameCount and
                // y stepping into negative values.
                this.height = image.getHeight() / frameCount;
                this.frameWidth = image.getWidth();
                int startY = 0;
                this.frames = new Image[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    Image frame = Image.createImage(this.frameWidth, this.height);
                    frame.getGraphics().drawImage(image, 0, startY, Graphics.TOP | Graphics.LEFT);
                    this.frames[i] = frame;
                    startY -= this.height;
                }
            }
        }
        this.textHeight = this.font.getHeight() + 10;
        // Only the text is wrapped here. The height grows to the text line only when setText calls
        // updateSize.
        updateText(text);
    }

    
    public void setText(String text) {
        updateText(text);
        updateSize();
    }

    private void updateText(String text) {
        if (text != null) {
            // A null text keeps the previous text. The available width leaves out both insets, the
            // 4-pixel gap and the frame width.
            this.text = TextUtil.wrap(this.font, super.width - leftInset - rightInset - 4 - this.frameWidth, text);
        }
    }

    /**
     * The item grows to the text line when that is taller than the frames.
     */
    private void updateSize() {
        // With no font, as after the first constructor alone, the height stays the frame height.
        if (font != null && textHeight - 10 > height) {
            height = textHeight - 10;
        }
        requestRepaint();
    }

    public void startAnimation() {
        // ready blocks a second thread, and finished, which reset sets, blocks any start.
        if (ready && !finished) {
            ready = false;
            new Thread(new LoopRunner(this)).start();
        }
    }

 
    public void paint(Graphics graphics) {
        int xOffset = 0;
        
        if (centered && super.owner != null) {
            // The shift applies only when the item sits exactly at the middle of the screen.
            if (super.x == (owner.getScreenWidth() / 2)) {
                int menuSlot = ListScreen.getScrollbarSpace();
                // An odd scrollbar space rounds up; for example, 5 becomes 6, and both text and
                // frame shift left by 3.
                if (menuSlot % 2 != 0) {
                    ++menuSlot;
                }
                xOffset = menuSlot / 2;
            }
        }
        if (text != null) {
            graphics.setColor(0);
            graphics.setFont(font);
            int textPos = this.y + topInset + textBaseline;
            boolean centerText = false;
            if (!centerText) {
                int textHeightSpace = this.textHeight - 10;
                // Centres the text line in the item; for example, height 32 and line height 16
                // move the baseline 8 pixels down.
                textPos += (this.height - textHeightSpace) / 2;
            }
            graphics.drawString(text, this.x + this.frameWidth + 4 - xOffset, textPos, Graphics.LEFT | Graphics.BASELINE);
        }
        Image currentFrame = frames[frameIndex];
        if (currentFrame != null) {

            int yPos = y + topInset;
            boolean isCentered = false;
            if(isCentered){
                yPos += (height - currentFrame.getHeight()) / 2;
            }
            // The frame is drawn at x with the item's own anchor, its top aligned to the top
            // inset.
            graphics.drawImage(currentFrame, this.x - xOffset, yPos, this.anchor);
        }
        if (false) {
            int lineY = y + getItemHeight() - 1;
            graphics.setColor(0xcd3400);
            graphics.drawLine(0, lineY, screen.getScreenWidth(), lineY);
        }
    }
}

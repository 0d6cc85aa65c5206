/*
 * Converts an image to grey pixel by pixel, weighting red, green and blue at 30, 59 and 11
 * percent.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image filters.
 */
public class ImageUtil
{
    /**
     * A grey copy of the image (each pixel's luminance, alpha kept), used for the icons of
     * communities that are not available. A null image gives null.
     */
    public static Image filter(Image source)
    {
        if (source == null)
        {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            // Integer weights over 100: pure red 0xFFFF0000 gives 255 * 30 / 100 = 76, so the
            // pixel becomes 0xFF4C4C4C.
            int grey = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
            pixels[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
        }
        // true keeps the copied alpha channel, so transparent icon edges stay transparent.
        return Image.createRGBImage(pixels, width, height, true);
    }
}

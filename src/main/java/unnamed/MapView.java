/*
 * Shows a named place's map as one downloaded image under a title, with menu entries and up/down
 * keys that step the zoom between 1 and 17. The constructor builds the request address from the
 * service.url setting, the coordinates and the free screen area, ending it with the zoom
 * parameter. Each load runs on a new thread, saves the old image in previousImage and ends with
 * reinitialize. changeZoom and cancelLoad set zoom and the zoomingIn, zoomingOut, cancelled and
 * firstLoad flags, which run and the dialog handlers read to roll back.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView
  extends ListScreen
  implements Runnable
{
    private Thread thread;
    private TextBlockItem titleItem;
    private String baseUrl;
    private LabeledImageItem mapItem;
    /**
     * Multiplies the title height when the map height is computed, reserving 1.3 times that
     * height.
     */
    private double bannerScale = 1.3D;
    private Image image;
    private Image previousImage;
    private String name;
    private String statusText;
    private boolean cancelled = false;
    private boolean zoomingIn = false;
    private boolean zoomingOut = false;
    /**
     * True until the first zoom step. On failure or cancel, it decides whether the screen is left
     * or the old image is kept.
     */
    private boolean firstLoad = false;
    private int zoom = 10;
    
    public MapView(String placeName, String latitude, String longitude, String altitude)
    {
        firstLoad = true;
        name = placeName;
        int altValue = 0;
        if (!altitude.equals("")) {
            // Rounds up to whole tens: "1234.5" gives 123.45, then 124, then 1240. A non-numeric
            // altitude makes parseDouble throw, and a null one fails the equals call.
            altValue = (int)Math.ceil(Double.parseDouble(altitude) / 10.0D) * 10;
        }
        statusText = TextUtil.wrap(smallFont, screenWidth, AppController.getText((short)0));
        String titleText = AppController.getText((short)348, name);
        if (altValue > 0) {
            titleText = AppController.getText((short)349, new String[] { name, String.valueOf(altValue)});
        }
        titleItem = new TextBlockItem(0, 20, 6, 0, 2, 2, this, titleText, font);
        // The map images come from the service host's HTTP map endpoint.
        StringBuffer urlBuilder = new StringBuffer(200);
        urlBuilder.append(Nimbuzz.getSetting("service.url"));
        urlBuilder.append("/map/");
        urlBuilder.append("?lt=");
        urlBuilder.append(latitude);
        urlBuilder.append("&lg=");
        urlBuilder.append(longitude);
        urlBuilder.append("&a=");
        urlBuilder.append(altitude);
        urlBuilder.append("&w=");
        urlBuilder.append(screenWidth);
        urlBuilder.append("&h=");
        // For example, a 320-pixel screen with 20-pixel bars and a 30-pixel title requests a map
        // 320 - 20 - 39 - 20 = 241 pixels high, truncated to int.
        urlBuilder.append((int)(screenHeight - topBarHeight - bannerScale * titleItem.getTotalHeight() - bottomBarHeight));
        // The address ends with the zoom parameter name, so run appends the current zoom, for
        // example 10, to make each request.
        urlBuilder.append("&z=");
        baseUrl = urlBuilder.toString();
        
        zoom = 10;
        thread = new Thread(this);
        // The first load starts straight away from the constructor.
        thread.start();
    }
    
    /**
     * With a new image, adds the title, the map and the zoom menu. With no image and no previous
     * image, shows alert 70. Otherwise it only restores the previous image.
     */
    public void layoutItems()
    {
        setMessage(statusText);
        if (image != null)
        {
            addItem(titleItem);
            mapItem = new LabeledImageItem(screenWidth / 2, 17, 6, 4, 2, 0, this, image);
            addItem(mapItem);
            onStateChanged();
            return;
        }
        else if (previousImage == null)
        {
            String errorMsg = AppController.getText((short)290, name);
            display.showAlert(70, null, errorMsg, this);
            return;
        }
        image = previousImage;
    }
    
    public void onStateChanged()
    {
        if (image != null)
        {
            MenuWidget[] menuItems = new MenuWidget[3];
            // zoom 10 gives 100 × 9 / 16 = 56.25, truncated to 56%; zoom 1 gives 0% and zoom 17
            // gives 100%.
            int zoomPercent = (int)(100.0F * (zoom - 1.0F) / 16.0F);
            menuItems[0] = new MenuWidget(-1, "[" + zoomPercent + "%]", null, false, false);
            int index = 1;
            // The fourth argument is true only while zoom can still rise (below 17) or fall (above
            // 1).
            menuItems[(index++)] = new MenuWidget(1, AppController.getText((short)97), null, zoom < 17, false);
            menuItems[(index++)] = new MenuWidget(2, AppController.getText((short)98), null, zoom > 1, false);
            setMenuItems(menuItems);
        }
        setRightLabel(AppController.getText((short)6));
    }
    
    public void onLeftSoftKey() {}
    
    public void onRightSoftKey()
    {
        display.showPrevious();
    }
    
    public void onFireKey() {}
    
    public void paintContent(Graphics g) {}
    
    public void run()
    {
        // Saved so that a cancelled load can put back the image shown before it.
        previousImage = image;
        // Each load has its stream of its own, closed (and its connection with it) however the
        // load ends.
        InputStream imageStream = null;
        try
        {
            display.showLoading();
            imageStream = Connector.openInputStream(baseUrl + zoom + "");
            if (imageStream != null)
            {
                // image changes only when a stream was opened and decoded; an IOException leaves
                // the old image in place.
                image = Image.createImage(imageStream);
            }
        }
        catch (IOException e)
        {
            // A failed zoom step goes back to the zoom of the image still shown and says so with
            // alert 70; a failed first load is told by layoutItems.
            if (zoomingIn) {
                zoom -= 1;
            }
            if (zoomingOut) {
                zoom += 1;
            }
            if (image != null) {
                display.showAlert(70, null, AppController.getText((short)290, name), this);
            }
        }
        finally
        {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {}
            }
            display.hideLoading();
            // Set by cancelLoad. The image shown before this load is restored even if the download
            // finished.
            if (cancelled)
            {
                image = previousImage;
                cancelled = false;
            }
        }
        // The screen is rebuilt after every load, whether it succeeded, failed or was cancelled.
        reinitialize();
    }
    
    /**
     * Moves one step within 1..17. At a bound, both flags stay false and nothing loads: zoom 17
     * with zoomIn starts no thread.
     */
    private void changeZoom(boolean zoomIn)
    {
        firstLoad = false;
        zoomingIn = false;
        zoomingOut = false;
        if ((zoomIn) && (zoom < 17))
        {
            zoom += 1;
            zoomingIn = true;
        }
        else if ((!zoomIn) && (zoom > 1))
        {
            zoom -= 1;
            zoomingOut = true;
        }
        if ((zoomingIn) || (zoomingOut))
        {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    public void cancelLoad()
    {
        try
        {
            // A load that has ended has nothing left to cancel.
            if (!thread.isAlive()) {
                return;
            }
            thread.interrupt();
            cancelled = true;
            display.hideLoading();
            // Undoes the pending step so that zoom matches the restored image. A cancelled first
            // load leaves the screen.
            if (!firstLoad)
            {
                if (zoomingIn) {
                    zoom -= 1;
                }
                if (zoomingOut) {
                    zoom += 1;
                }
            }
            else
            {
                display.showPrevious();
            }
            reinitialize();
        }
        catch (Exception e) {}
    }
    
    /**
     * The failure alert (70) has one key; closing it is handled as accepting it.
     */
    public void onDialogClosed(int dialogId)
    {
        onDialogAccepted(dialogId);
    }
    
    public void onDialogAccepted(int dialogId)
    {
        display.reset();
        switch (dialogId)
        {
            case 70: 
                // A failure on the first load returns to the previous screen; a failed zoom step
                // rebuilds with the image still held.
                if (firstLoad)
                {
                    display.showPrevious();
                }
                else
                {
                    reinitialize();
                    return;
                }
                break;
        }
    }
    
    public void onDialogSelected(MenuWidget selectedItem)
    {
        // 1 and 2 are the ids given to the zoom-in and zoom-out entries in onStateChanged.
        switch (selectedItem.anchorIndex)
        {
            case 1: 
                changeZoom(true);
                break;
            case 2: 
                changeZoom(false);
        }
    }
    
    public boolean onKeyDown(int key, int action)
    {
        // The digit keys 2 and 8 also map to UP and DOWN. They are excluded and return false, so
        // only other keys with these actions zoom.
        if ((action == Canvas.UP) && (key != Canvas.KEY_NUM2))
        {
            changeZoom(true);
            return true;
        }
        if ((action == Canvas.DOWN) && (key != Canvas.KEY_NUM8))
        {
            changeZoom(false);
            return true;
        }
        return false;
    }
    
    public boolean onPointerPressedArea(int x, int y)
    {
        // Pointer events are not consumed, so the caller keeps handling them.
        return false;
    }
    
    public boolean onPointerReleasedArea(int x, int y)
    {
        return false;
    }
    
    public boolean onPointerDragged(int x, int y)
    {
        return false;
    }
}

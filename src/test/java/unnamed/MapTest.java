/*
 * Creates a map view directly, waits until it holds a loaded image, then pushes it and checks that
 * each zoom key loads a new picture. UP raises the zoom from 10 to 11 and DOWN returns it to 10,
 * each followed by a wait until the screen shows the new image. SOFT_RIGHT then returns to the
 * screen that was current before the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J24: the map view fetches its image over HTTP from the service and zooms in and out with the keys. */
public class MapTest
{
    @Test
    public void mapLoadsAndZooms() throws Exception
    {
        Phone.pickLanguage();
        // The screen current before the map is kept to check that SOFT_RIGHT returns to it.
        ListScreen login = AppState.getInstance().getCurrentScreen();

        // The view loads its first image before it is shown: laid out without one, it reports failure.
        MapView map = new MapView("Berlin", "52.52", "13.40", "34");
        Phone.waitFor("the map image", 10000, () -> image(map) != null);
        AppState.getInstance().push(map, 0);
        Phone.waitFor("the map on the screen", 10000, () -> shown(map) != null);
        assertEquals(10, Phone.field(map, "zoom"));
        Image first = image(map);

        Phone.key(Phone.UP);
        // Comparing against the earlier image makes the wait end only after a new image has
        // arrived and is shown.
        Phone.waitFor("the zoomed-in map", 10000, () -> shown(map) != null && shown(map) != first);
        assertEquals(11, Phone.field(map, "zoom"));
        Image second = image(map);
        Phone.key(Phone.DOWN);
        Phone.waitFor("the zoomed-out map", 10000, () -> shown(map) != null && shown(map) != second);
        assertEquals(10, Phone.field(map, "zoom"));
        // Zooming back to 10 fetches a new Image object; the first one is not reused.
        assertNotSame(first, image(map));

        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the screen before the map", 5000, () -> AppState.getInstance().getCurrentScreen() == login);
        assertSame(login, AppState.getInstance().getCurrentScreen());
    }

    /**
     * Wraps the reflective exception unchecked so the helper can be used inside wait predicates.
     */
    private static Image image(MapView map)
    {
        try
        {
            return (Image) Phone.field(map, "image");
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The image the screen shows once loading is over (its wait dialog closed), else null. */
    private static Image shown(MapView map)
    {
        try
        {
            Object item = Phone.field(map, "mapItem");
            Image shown = item == null ? null : (Image) Phone.field(item, "image");
            // The image counts as shown only when the item holds the view's current image and no
            // popup is open.
            return shown == image(map) && AppState.getInstance().getActivePopup() == null ? shown : null;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}

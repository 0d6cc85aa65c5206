/*
 * A menu panel widget whose font setup also updates static flags shared by every Panel, and whose
 * layout keeps it within the screen's right margin. The constructor fixes the width at the screen
 * width minus 20. layout sizes the panel to the space between the top and bottom bars, then clamps
 * the width and adjusts x according to index and enabled.
 */
package unnamed;

public class Panel extends MenuWidget {

    private static boolean initialized;
    private static int lastTextScale;

    public static boolean isInitialized() {
        return initialized;
    }

    public static int getLastTextScale() {
        return lastTextScale;
    }

    public static void setInitialized(boolean initialized) {
        Panel.initialized = initialized;
    }

    /**
     * Also records the scale in lastTextScale and sets initialized, so the static getters reflect
     * the most recent font setup.
     */
    protected void initFont() {
        type = MediaPlayerHelper.getTextScale();
        lastTextScale = type;
        font = MediaPlayerHelper.getPlainFont(type);
        initialized = true;
    }

    /*Constructor para los item del componente.*/
    public Panel(MenuWidget[] items, int x, Listener listener, ListScreen screen, boolean enabled, int anchorY, int index) {
        super(items, listener, screen, x, screen.getScreenWidth() - 20, null, enabled, anchorY, index);
    }

    protected boolean layout(ListScreen screen) {
        boolean posChanged = layoutAt(screen, manager.getScreenHeight() - screen.getTopBarHeight() - screen.getBottomBarHeight() - 5, 2);

        // keep the panel inside the right margin of the screen
        int maxX = manager.getScreenWidth() - 5 - 1 - 5;
        if (width > maxX){
            width = maxX;
        }

        if (index == 3 && !enabled) {
            // Right-aligns a disabled panel: with screen width 240 and width 100, x becomes 129.
            x = manager.getScreenWidth() - 5 - 1 - 5 - width;
        } else if (index == 3 && enabled) {
            if (x < 2){
                x = 2;
            }
        } else if (index == 2) {
            if (x + width > maxX) {
                // Shifts left by the overflow: x 150, width 100 and maxX 229 give x 129.
                x = x - ((x+width)-maxX);
                if(x < 2)
                    x = 2;
            }
        }

        return posChanged;
    }

    protected void layoutDefault() {
        if (enabled) {
            layoutNearAnchor();
        }
    }
}

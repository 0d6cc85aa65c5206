/*
 * Builds a single-choice settings screen for the id it is given: texts supplies the title and
 * entry text ids, storedIndex maps the current setting to an entry index, and store maps the
 * chosen index back and saves it. layoutItems must run before the list is used, since choices is
 * created there; until then height and scroll offset report 0. Select and fire store the selection
 * and go back, while the right soft key goes back without storing. Id 10 takes its entries from
 * the camera's snapshot encodings instead of text ids.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One choice of the settings rows that open a screen by id (AppState.openScreen and
 * showListScreen): 8 fonts (text size of menus and lists), 3 and 4 message notification sounds
 * (on, off), 7 and 5 the connection type (socket, HTTP), 10 the camera's picture format and size
 * (the device's snapshot encodings), 13 display pictures (on, off), 6 online services (on, off;
 * also a preference the service keeps). The list shows the stored value; Select
 * stores the chosen one and goes back.
 */
public class OptionScreen extends ListScreen
{
    private final int     id;
    private final int     preset;
    private SelectionList choices;

    /**
     * preset, when not -1, is the entry selected at first instead of the stored value (the
     * notification and connection menus open the screen at the entry they were chosen with).
     */
    public OptionScreen(int id, int preset)
    {
        this.id = id;
        this.preset = preset;
        hintVisible = true;
    }

    protected int getContentHeight()
    {
        return choices != null ? choices.getHeight() : 0;
    }

    protected int getScrollOffset()
    {
        return choices != null ? choices.getScrollOffset() : 0;
    }

    /** The title text id and the texts of the entries. */
    private short[] texts()
    {
        // The first id is the title and the rest are entries in index order. Id 10 lists only a
        // title because its entries come from encodings, and every id not named here, including 6,
        // takes the default.
        switch (id)
        {
            case 8:
                return new short[] { 442, 900, 901, 902 };
            case 3:
            case 4:
                return new short[] { 824, 903, 904 };
            case 5:
            case 7:
                return new short[] { 816, 817, 819 };
            case 10:
                return new short[] { 427 };
            case 13:
                return new short[] { 813, 903, 904 };
            default:
                return new short[] { 812, 903, 904 };
        }
    }

    /** The index of the stored value. */
    private int storedIndex()
    {
        switch (id)
        {
            case 8:
                // Scales 1 to 3 become indices 0 to 2, matching the three entries.
                return MediaPlayerHelper.getTextScale() - 1;
            case 3:
            case 4:
                return Settings.getPreferences().soundMuted ? 1 : 0;
            case 5:
            case 7:
                // connectionType 2 is the second entry; any other value shows the first.
                return AppController.getSettings().connectionType == 2 ? 1 : 0;
            case 10:
                // A stored encoding that the device no longer offers gives -1, which is clamped to
                // the first entry.
                return Math.max(0, indexOf(encodings(), Settings.getPreferences().snapshotEncoding));
            case 13:
                return AppController.isAvatarEnabled() ? 0 : 1;
            default:
                return AppController.getSettings().onlineServices ? 0 : 1;
        }
    }

    private void store(int index)
    {
        switch (id)
        {
            case 8:
                // One choice sets both the text and the icon scale, with index 0 storing 1.
                Settings.getPreferences().textScale = index + 1;
                Settings.getPreferences().iconScale = index + 1;
                Settings.savePreferences();
                break;
            case 3:
            case 4:
                Settings.getPreferences().soundMuted = index == 1;
                Settings.savePreferences();
                break;
            case 5:
            case 7:
                // The inverse of storedIndex: index 0 stores 1 and index 1 stores 2.
                AppController.getSettings().connectionType = index + 1;
                AppController.saveSettings();
                break;
            case 10:
                // The index refers to the order that encodings returns, the same order layoutItems
                // listed.
                Settings.getPreferences().snapshotEncoding = encodings()[index];
                Settings.savePreferences();
                break;
            case 13:
                AppController.setAvatarEnabled(index == 0);
                break;
            default:
                AppController.getSettings().onlineServices = index == 0;
                AppController.saveSettings();
                // Besides the local setting, the choice is sent through the connection as "True"
                // or "False".
                AppController.getConnection().setPreference("onlineservices", index == 0 ? "True" : "False");
                break;
        }
    }

    /**
     * The camera's snapshot encodings ("encoding=jpeg&width=640&height=480"...); the device's own
     * (null in the device list) is "".
     */
    private static String[] encodings()
    {
        String[] list = MediaPlayerHelper.getSnapshotEncodings(Controller.getInstance());
        String[] result = new String[list != null ? list.length : 0];
        for (int i = 0; i < result.length; i++)
        {
            // Null entries become "", so indexOf can call equals on every element and a stored
            // default compares equal.
            result[i] = list[i] != null ? list[i] : "";
        }
        return result;
    }

    private static int indexOf(String[] list, String value)
    {
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].equals(value))
            {
                return i;
            }
        }
        return -1;
    }

    public void layoutItems()
    {
        short[] texts = texts();
        setMessage(TextUtil.wrapText(smallFont, screenWidth, AppController.getString(texts[0])));
        choices = new SelectionList(screenWidth, viewportHeight, 4, this, 3, font);
        addItem(choices);
        String[] entries = new String[texts.length - 1];
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = AppController.getString(texts[i + 1]);
        }
        if (id == 10)
        {
            // The entries come from the device list; "" stays "" in encodings but is shown with a
            // text of its own.
            entries = encodings();
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i].length() == 0)
                {
                    entries[i] = AppController.getString((short) 905);
                }
            }
        }
        choices.setItems(entries);
        // A preset other than -1 wins over the stored value; the selection is set after setItems
        // so the index refers to the new entries.
        choices.setSelectedIndex(preset != -1 ? preset : storedIndex());
        onStateChanged();
    }

    public void onStateChanged()
    {
        setLeftLabel(AppController.getString((short) 60));
        setRightLabel(AppController.getString((short) 6));
    }

    public void onLeftSoftKey()
    {
        int index = choices.getSelectedIndex();
        // With nothing selected the key does nothing and the screen stays.
        if (index != -1)
        {
            store(index);
            display.goBack();
        }
    }

    public void onFireKey()
    {
        // Fire acts exactly like Select.
        onLeftSoftKey();
    }

    public void onRightSoftKey()
    {
        // Leaves without calling store, so the setting is unchanged.
        display.goBack();
    }

    public void onDialogSelected(MenuWidget menu)
    {
        display.closePopup();
    }

    public boolean onPointerReleasedArea(int x, int y)
    {
        return false;
    }

    public boolean onPointerPressedArea(int x, int y)
    {
        return false;
    }

    public boolean onPointerDragged(int x, int y)
    {
        return false;
    }

    public boolean onKeyDown(int keyCode, int status)
    {
        return false;
    }

    public void paintContent(Graphics g)
    {
    }

    public void onDialogAccepted(int dialogId)
    {
        display.closePopup();
    }

    public void onBackPressed(int dialogId)
    {
        display.closePopup();
    }
}

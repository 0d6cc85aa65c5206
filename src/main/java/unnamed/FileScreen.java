/*
 * Lays out the entry's screen from its sender, its address and a Player2 that fetches and plays
 * the file, and keeps that one player across relayouts. Back, by soft key or back press, stops the
 * player before returning; every other key, pointer and dialog callback either refreshes the
 * display or declines the event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A received file or voice message opened from the inbox or the main screen (openItem 11, 12, 14
 * and 15): its sender and address, and the Player2 bar, which shows the transfer of the file and
 * then the playback of its media to the end; a picture is shown below the bar. Back stops the
 * playback.
 */
public class FileScreen extends ListScreen implements CommandListener
{
    private final AppController item;
    private Player2             player;

    /** item: the entry's view item, its content the file's address. */
    public FileScreen(AppController item)
    {
        this.item = item;
    }

    public void layoutItems()
    {
        // The sender is wrapped to the screen width and shown as the screen's message.
        setMessage(TextUtil.wrapText(smallFont, screenWidth, item.sender));
        addItem(new TextBlockItem(0, 20, 4, 0, 2, 2, this, item.content, smallFont));
        // layoutItems can run again on every relayout; the null check makes the transfer start
        // only once, and later runs reuse the same player and its bar.
        if (player == null)
        {
            // The player's name is the text after the last slash: "inbox/voice.amr" gives
            // "voice.amr", and an address with no slash is used whole, since lastIndexOf gives -1.
            player = new Player2(this, item.content.substring(item.content.lastIndexOf('/') + 1));
            player.fetchAndPlay(item.content);
        }
        addItem(player.getProgressBar());
        // Checked on each layout, so a picture the player gets later is added at the next
        // relayout.
        if (player.getPicture() != null)
        {
            addItem(new LabeledImageItem(screenWidth / 2, 17, 6, 4, 2, 0, this, player.getPicture()));
        }
        setRightLabel(AppController.getString((short) 6));
        onStateChanged();
    }

    public void onStateChanged()
    {
        // Null menu items leave the screen without a menu.
        setMenuItems((MenuWidget[]) null);
    }

    public void onRightSoftKey()
    {
        // Stopping first keeps the media from playing on after the screen is gone.
        player.stop();
        display.goBack();
    }

    public void onLeftSoftKey()
    {
        display.refresh();
    }

    public void onDialogSelected(MenuWidget menu)
    {
        display.refresh();
    }

    public void onDialogAccepted(int id)
    {
        display.refresh();
    }

    public void onDialogDeclined(int id)
    {
        display.refresh();
    }

    public void onDialogClosed(int id)
    {
        display.refresh();
    }

    public void onBackPressed(int id)
    {
        onRightSoftKey();
    }

    public void onFireKey()
    {
        display.refresh();
    }

    public boolean onKeyDown(int keyCode, int status)
    {
        return false;
    }

    public void paintContent(Graphics g)
    {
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
}

/*
 * Shows the accounts that can be added and lets the user type new ones. A new account takes three
 * steps: chooseCommunity lists the offered services, picking one stores the protocol and asks for
 * a user name, and onResult then asks for the password. The finished record is appended to the
 * rows, marked checked, and the screen is rebuilt. Each layoutItems call builds a fresh check list
 * and AccountLoader over the current rows, so loader row i always matches accounts element i.
 * onStateChanged picks the menu according to whether any row exists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The accounts of other communities (main menu [9]): a check list of the accounts added before
 * and of those typed here (a community, then user name and password). Adding hands the checked
 * rows to an AccountLoader, which keeps each account and registers it with its community's
 * transport, whose contacts then join the roster.
 */
public class AccountsScreen extends ListScreen implements CommandListener, StringListener
{
    private static final int ID_NEW       = 1;
    private static final int ID_ADD       = 2;
    private static final int ID_COMMUNITY = 3;

    /** The rows of the check list, AppController account records. */
    private final Vector     accounts     = new Vector();
    /** Rows checked at the next layout: the ones typed here. */
    private final Vector     checked      = new Vector();
    /**
     * Rebuilt, together with the loader, on every layout; both stay null while there are no rows.
     */
    private SelectionList    selector;
    private AccountLoader    loader;
    /** The account being typed: its community, then its user name. */
    private String           protocol;
    private String           username;

    public AccountsScreen(AppController[] added)
    {
        for (int i = 0; i < added.length; i++)
        {
            accounts.addElement(added[i]);
        }
        hintVisible = true;
    }

    public void layoutItems()
    {
        setMessage(TextUtil.wrapText(smallFont, screenWidth, AppController.getString((short) 49)));
        // Without rows, neither a check list nor a loader is made. The menu then lacks the add
        // entry, so loader.load is only reached once a loader exists.
        if (accounts.size() > 0)
        {
            selector = new SelectionList(screenWidth, viewportHeight, 4, this, 1, font);
            addItem(selector);
            String[] rows = new String[accounts.size()];
            AppController[] candidates = new AppController[accounts.size()];
            for (int i = 0; i < rows.length; i++)
            {
                AppController account = (AppController) accounts.elementAt(i);
                candidates[i] = account;
                // A row shows the user name with the community's name in brackets, e.g. "bob
                // (community)".
                rows[i] = new StringBuffer().append(account.username).append(" (")
                        .append(MediaPlayerHelper.getProtocolName(account.resource)).append(")").toString();
            }
            selector.setItems(rows);
            for (int i = 0; i < rows.length; i++)
            {
                // Rows typed on this screen stay checked across rebuilds; accounts passed to the
                // constructor start unchecked.
                selector.setChecked(i, checked.contains(accounts.elementAt(i)));
            }
            // Built after the rows, so its candidate i is row i of the new check list.
            loader = new AccountLoader(this, selector, candidates);
        }
        setRightLabel(AppController.getString((short) 6));
        onStateChanged();
    }

    public void onStateChanged()
    {
        if (accounts.size() > 0)
        {
            setMenuItems(new MenuWidget[] { new MenuWidget(ID_NEW, AppController.getString((short) 417)),
                    new MenuWidget(ID_ADD, AppController.getString((short) 4)) });
        }
        else
        {
            // Without rows there is no menu, and the left label names the new-account action that
            // onLeftSoftKey takes.
            setMenuItems((MenuWidget[]) null);
            setLeftLabel(AppController.getString((short) 417));
        }
    }

    /** Without accounts the left soft key starts a new one (with accounts it opens the menu). */
    public void onLeftSoftKey()
    {
        chooseCommunity();
    }

    public void onRightSoftKey()
    {
        display.goBack();
    }

    public void onDialogSelected(MenuWidget menu)
    {
        // anchorIndex holds the id the MenuWidget was created with; for community rows, index is
        // the row's position in the list.
        switch (menu.anchorIndex)
        {
            case ID_NEW:
                chooseCommunity();
                break;
            case ID_ADD:
                loader.load();
                break;
            case ID_COMMUNITY:
                // The row position indexes the same service list chooseCommunity built its rows
                // from, so that list must not change in between.
                protocol = (String) MediaPlayerHelper.getAvailableServices().elementAt(menu.index);
                // Cleared so that onResult takes the next text as the user name.
                username = null;
                // Input is capped at 100 characters; the password step uses the same cap with a
                // masked field.
                display.showTextInput(AppController.getText((short) 152), null, 100,
                        javax.microedition.lcdui.TextField.ANY, this);
                break;
            default:
                break;
        }
    }

    /** The communities the server offers, one row each. */
    private void chooseCommunity()
    {
        Vector services = MediaPlayerHelper.getAvailableServices();
        // A missing service list gives an empty dialog.
        int count = services == null ? 0 : services.size();
        MenuWidget[] rows = new MenuWidget[count];
        for (int i = 0; i < count; i++)
        {
            rows[i] = new MenuWidget(ID_COMMUNITY, MediaPlayerHelper.getProtocolName((String) services.elementAt(i)),
                    MediaPlayerHelper.getProtocolIcon((String) services.elementAt(i)), true, false);
        }
        addDialog(MenuWidget.createList(rows, this, this, AppController.getString((short) 782)));
        display.repaint();
    }

    /** The user name, then the password of the account being typed; null cancels it. */
    public void onResult(String result)
    {
        // Empty input also cancels. The community and any typed user name stay until a new
        // community is picked, which clears the name.
        if (result == null || result.length() == 0)
        {
            return;
        }
        if (username == null)
        {
            username = result;
            display.showTextInput(AppController.getText((short) 143), null, 100,
                    javax.microedition.lcdui.TextField.PASSWORD, this);
        }
        else
        {
            // The account is created with remember off. Adding it to the checked set as well means
            // the rebuilt list shows it checked.
            AppController account = new AppController(username, result, protocol, false);
            accounts.addElement(account);
            checked.addElement(account);
            reinitialize();
        }
    }

    /** The result dialog of the loader was closed. */
    public void onDialogAccepted(int id)
    {
        // Every way of leaving a dialog just repaints the screen.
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
        display.refresh();
    }

    protected int getContentHeight()
    {
        // With no rows there is no content height.
        return selector == null ? 0 : selector.getTotalHeight();
    }

    public void onFireKey()
    {
    }

    /**
     * Returning false leaves the event unhandled by this screen; the pointer methods below do the
     * same.
     */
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

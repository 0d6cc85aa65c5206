/*
 * Forwards every dialog, text input, repaint and screen change of the groups screen to the single
 * display manager, AppState.getInstance(). A shared ContactView records the chosen item and a tab.
 * Its open either turns the groups screen to that group's members or makes them the selection and
 * opens the composer. Imported contacts are kept between showContactChooser calls, and the picked
 * ones join the view's group. exportItems and the exported group list feed checkSync and the
 * ContactIndex that getContactIndex builds.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * Helpers of the groups screen (ContactListScreen2): its dialogs, text input, the screens it opens
 * and the contact import and export of a group. Dialogs and screens are the display manager's
 * (AppState).
 */
public class AppDisplay
{
    /** Whether the device's contact book (JSR-75 PIM) can be used. */
    public static boolean      pimAvailable = System.getProperty("microedition.pim.version") != null;
    /**
     * Contacts of the last import; showContactChooser offers them again when it is called in mode
     * 0 with no new results.
     */
    private static RosterItem[] importItems;
    /**
     * Set by setExportItems and exportItems; checkSync needs it non-empty when not exporting all
     * groups.
     */
    private static RosterItem[] exportItems;
    /** Groups whose contacts were exported; the contact index searches them by name. */
    private static Vector       exported    = new Vector();
    /**
     * The one view every caller of getContactView shares, so its target and tab persist between
     * uses.
     */
    private static ContactView  view        = new ContactView();

    /**
     * The contacts of one group (or contact): opened to edit the members (tab 0) or to write to
     * all of them (tab 1).
     */
    public static class ContactView
    {
        /**
         * Any item can be set, but only a Group is acted on by open and getGroup.
         */
        private Object target;
        private int    tab;

        public void setTarget(Object item)
        {
            target = item;
            // A new target always starts on tab 0, so a tab chosen for an earlier target does not
            // carry over.
            tab = 0;
        }

        public void setTab(int index)
        {
            tab = index;
        }

        public void refresh()
        {
            AppState.getInstance().repaint();
        }

        public void open()
        {
            // Any other target makes open do nothing, and its tab is kept.
            if (!(target instanceof Group))
            {
                return;
            }
            Group group = (Group) target;
            if (tab == 1)
            {
                AppState.getInstance().setSelection(group.getMemberArray());
                AppState.getInstance().openComposer();
            }
            else
            {
                showGroupScreen(1, group);
            }
            // Back to 0 after each open, so the next open edits the members unless setTab is
            // called again.
            tab = 0;
        }

        Group getGroup()
        {
            // Null for any non-group target; the chooser and exportItems then work without a
            // group.
            return target instanceof Group ? (Group) target : null;
        }
    }

    public static ContactView getContactView()
    {
        return view;
    }

    /** Id 7 asks (OK / Cancel), the others inform; the answer goes to the screen. */
    public static void showAlert(int id, Object icon, String message, ContactListScreen2 screen)
    {
        AppState.getInstance().showDialog(id, icon, null, message, screen);
    }

    /** Shows the text (by id) of a refused group action. */
    public static void showError(int textId, int id)
    {
        // Dialog id 3 is an information dialog in AppState.kindOf, so the text shows with a single
        // OK and goes to no listener.
        AppState.getInstance().showDialog(3, null, null, AppState.getString((short) textId), null);
    }

    public static void dismissDialog()
    {
        AppState.getInstance().dismissDialog();
    }

    public static void goBack()
    {
        AppState.getInstance().goBack();
    }

    /** The groups screen after a text input: rebuilt with the changed groups. */
    public static void restoreScreen()
    {
        ListScreen screen = AppState.getInstance().getCurrentScreen();
        // With no screen shown, only the repaint is asked.
        if (screen != null)
        {
            screen.reinitialize();
        }
        AppState.getInstance().repaint();
    }

    public static void showTextInput(Object icon, ContactListScreen2 listener, String title, String value,
            int maxLength, int constraints, boolean flag, Object option1, Object option2, boolean flag2)
    {
        AppState.getInstance().showTextInput(title, value, maxLength, constraints, listener);
    }

    /**
     * The members of a group (mode 1: contacts to check). The groups screen itself turns to it,
     * as it turns back to the groups after the check, keeping the pending action it recorded.
     */
    public static void showGroupScreen(int mode, Group group)
    {
        ListScreen current = AppState.getInstance().getCurrentScreen();
        // The shown groups screen is reused rather than pushed again, so turning to members and
        // back adds no history entries.
        if (current instanceof ContactListScreen2)
        {
            ((ContactListScreen2) current).setMode(mode);
            ((ContactListScreen2) current).setGroup(group);
            current.reinitialize();
            return;
        }
        // Any other current screen keeps its place in the history; the id is 30 + mode, e.g. 31
        // for mode 1.
        AppState.getInstance().push(new ContactListScreen2(mode, group), 30 + mode);
    }

    /**
     * Picks contacts: from an import (found), which join the group of the contact view, or from
     * the members (a group chat with the checked ones).
     */
    public static void showContactChooser(int mode, Vector found, boolean internal, RosterItem[] members,
            int columns)
    {
        RosterItem[] items = members;
        Group group = null;
        // Mode 0 without new results reopens the stored import, and the picked contacts then join
        // the view's group.
        if (found == null && mode == 0 && importItems != null)
        {
            items = importItems;
            group = view.getGroup();
        }
        else if (found != null)
        {
            // Only RosterItem entries are kept: e.g. three results of which one is a String give
            // two items.
            Vector candidates = new Vector();
            for (int i = 0; i < found.size(); i++)
            {
                if (found.elementAt(i) instanceof RosterItem)
                {
                    candidates.addElement(found.elementAt(i));
                }
            }
            items = new RosterItem[candidates.size()];
            candidates.copyInto(items);
            // The filtered results replace the stored import, so a later mode 0 call offers them
            // again.
            importItems = items;
            group = view.getGroup();
        }
        // Null items, with no members and no import, become an empty list, since pickContacts
        // reads items.length.
        AppState.getInstance().pickContacts(mode, items == null ? new RosterItem[0] : items, true, group);
    }

    public static void setImportItems(RosterItem[] items)
    {
        importItems = items;
    }

    public static void setExportItems(RosterItem[] items)
    {
        exportItems = items;
    }

    /** Whether the contacts can be exported: all groups, or the ones set with setExportItems. */
    public static boolean checkSync(boolean all)
    {
        // Both cases need the contact book; e.g. all false with an exportItems of length 0 gives
        // false.
        return pimAvailable && (all || (exportItems != null && exportItems.length > 0));
    }

    public static boolean isSyncAvailable()
    {
        // Sync counts as available only when the setting sync.url exists.
        return Nimbuzz.getSetting("sync.url") != null;
    }

    /** Marks the group of the contact view as exported with its contacts. */
    public static void exportItems(RosterItem[] items)
    {
        exportItems = items;
        Group group = view.getGroup();
        // The contains check keeps a group listed once, however often it is exported.
        if (group != null && !exported.contains(group))
        {
            exported.addElement(group);
        }
    }

    public static ContactIndex getContactIndex()
    {
        // A new index on each call, over the exported vector itself.
        return new ContactIndex(exported);
    }
}

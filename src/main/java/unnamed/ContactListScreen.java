/*
 * Shows a list of entries whose title, source and menu depend on a numeric mode. The user can
 * switch modes, delete one or all entries, or open an entry's contact in the roster manager.
 * layoutItems builds the title and fills items2, rebuildList wraps items2 in a NotificationList or
 * shows a text item when items2 is null, and onStateChanged builds the menu from the entry count
 * and the mode. A menu choice reaches onDialogSelected. The delete choices set removing and open a
 * confirmation dialog; accepting it in onDialogAccepted deletes entries and then refreshes the
 * list, the menu and the layout.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContactListScreen extends ListScreen
    implements CommandListener2, CommandListener {

    /**
     * Chooses the title, the item source, the menu layout and how clear-all works. Menu choices 5,
     * 7, 9, 10 and 11 change it.
     */
    private int mode;
    /**
     * Null when items2 was null at the last rebuild. The scroll, height and pointer methods then
     * fall back to 0 or false.
     */
    private NotificationList list;
    /**
     * Backing vector handed to list through setItems. The list's selected index is used directly
     * as a position in it, so both must keep the same order.
     */
    private Vector items2;
    /**
     * Contact last handed to the roster manager by options 14 or 15.
     */
    private RosterItem selectedContact;
    /**
     * Entry the list scrolls to after each rebuild, if it is not null.
     */
    private AppController initialItem = null;
    /**
     * Option 1 sets it to false and option 2 to true before the shared confirmation dialog.
     * onDialogAccepted reads it to choose between a single delete and a full delete.
     */
    private boolean removing;

 
    public void onLeftSoftKey() {
    }

    public void onRightSoftKey() {
        // The right soft key is labelled Back (text 6).
        display.goBack();
    }
 
    public void onFireKey() {
    }

    
    public void onDialogDeclined(int id) {
        // Declining only repaints; removing stays as the menu choice set it.
        display.refresh();
    }
    
    public void onDialogClosed(int id) {
            display.refresh();
    }
    
    public boolean onPointerDragged(int x, int y) {
        return false;
    }

    public boolean onKeyDown(int keyCode, int type) {
        return false;
    }
    
    public boolean onPointerReleasedArea(int x, int y) {
        return false;
    }

    public boolean onPointerPressedArea(int x, int y) {
        
        // Pointer presses go to the list, and nothing is consumed when there is no list.
        if(list!=null) {
            return list.pointerPressed(x, y);
        } else{
            return false;
        }
    }
    
    
    protected int getScrollOffset() {
    	if(list!=null) {
    	    return list.getOffset();
    	} else {
    	    return 0;
    	}
    }
    
    protected int getContentHeight() {
    	if(list!=null) {
    	    return list.getHeight();
    	} else {
    	    return 0;
    	}
    }

    public void refreshList() {
        if (list != null) {
            // Moves the selection and scroll back to the start without rebuilding the items.
            list.resetSelection();
            list.resetScroll();
        }
    }
    
    
    public ContactListScreen(int mode, AppController initialItem, boolean unused) {
        this.mode = mode;
        this.initialItem = initialItem;
        // Registers this screen as the listener on the shared controller before any layout
        // happens.
        AppController.getInstance().setListener(this);
    }

    public void layoutItems() {
        // Starts empty, so a mode without a case below, such as 3 or 4, gets an empty title.
        String message = "";
        switch (mode) {
        case 1: {           
            message = AppController.getString((short) 793) + " (" + AppController.getString((short) 798) + ")";
            break;
        }
        case 2: {
            message = AppController.getString((short) 796);
            break;
        }
        case 5: {
            message = AppController.getString((short) 793) + " (" + 
                AppController.getString((short) 797) + ")";
            break;
        }
        case 6: {
            message = AppController.getString((short) 793) + " (" + 
                AppController.getString((short) 750) + ")";
            break;
        }
        case 7: {
            message = AppController.getString((short) 793) + " (" + 
                AppController.getString((short) 799) + ")";
            break;
        }
        case 8: {
            message = AppController.getString((short) 793) + " (" + 
                AppController.getString((short) 791) + ")";
            break;
        }
        }

        // The title is wrapped to the full screen width in the small font.
        setMessage(TextUtil.wrap(smallFont, screenWidth, message));

        // Mode 8 takes its items from the display and mode 5 builds them from the stored vector.
        // Deleting a request later removes the same entry from both.
        if (mode == 8) {
            items2 = display.getAllItems();
            rebuildList();
        } else if (mode == 5) {
            Vector vAll = AppController.getStoredVector();
            if (vAll != null) {
                // copyList gives mode 5 its own vector, so deletes must also remove entries from
                // the stored vector by hand, as onDialogAccepted and clearAll do.
                items2 = AppController.copyList(vAll);
            } else {
                // A null source makes rebuildList show the empty-list text instead of a list.
                items2 = null;
            }
            rebuildList();
        } else {
            Vector vEntries = AppController.queryContacts(mode, false);
            items2 = AppController.toItems(vEntries);
            rebuildList();
        }

    }

    public void paintContent(Graphics g) {
    }

    public void onMenuAction(int softKeyCode) {
        // Soft key 1 rebuilds the menu, but only while this screen is showing, and then marks the
        // display busy either way.
        if (softKeyCode == 1) {
            if (isCurrentScreen()) {
                onStateChanged();
            }
            display.setBusy(true);
        }
    }

    public void onStateChanged() {
    	
        // A non-empty list gets five entries: two actions, a widget built with false, then 1 and
        // 2. Mode 2 gets only 1 and 2. An empty list in mode 8 or 2 has no menu, so nothing is
        // left to delete.
        if (items2 != null && items2.size() > 0) {
            int nMenus = (mode == 2) ? 2 : 5;
            MenuWidget[] menus = new MenuWidget[nMenus];
            int idx = 0;
            if (mode != 2) {
                menus[idx++] = new MenuWidget(4, AppController.getString((short) 78), null, true, true);
                menus[idx++] = new MenuWidget(11, AppController.getString((short) 5), null, true, false);
                menus[idx++] = new MenuWidget(false);
            }
            menus[idx++] = new MenuWidget(1, AppController.getString((short) 28));
            menus[idx++] = new MenuWidget(2, AppController.getString((short) 29));
            setMenuItems(menus);
        } else if (mode == 8 || mode == 2) {
            // no menu for these modes when the list is empty
            setMenuItems(null);
        } else {
            // Empty lists in the remaining modes keep options 4 and 11, both of which lead to a
            // mode change in onDialogSelected.
            MenuWidget[] menus = new MenuWidget[2];
            menus[0] = new MenuWidget(4, AppController.getString((short) 78), null, true, true);
            menus[1] = new MenuWidget(11, AppController.getString((short) 5), null, true, false);
            setMenuItems(menus);
        }
    }

    private void rebuildList() {
    	   if (items2 != null) {
               // Each rebuild makes a new list sized to the screen width and viewport, carrying
               // the current mode.
               list = new NotificationList(ListScreen.screenWidth, viewportHeight, this, mode);
               list.setItems(items2);
               addItem(list);
               if (initialItem != null) {
                   list.scrollToItem(initialItem);
               }
               // Set only when there is a list; the text-item branch leaves it as it was.
               hintVisible = true;
           } else {
               list = null;
               addItem(new TextBlockItem(getScreenWidth() / 2, 65, 0, 0, font.getHeight() * 2, 0, this,
                       AppController.getString((short) 512), font));
           }
    	// The menu is rebuilt after every rebuild, so it matches the new item count. The right
    	// label is set each time.
    	onStateChanged();
    	setRightLabel(AppController.getString((short) 6));
    }

    public void onDialogSelected(MenuWidget menuItem) {
               // Option 4 opens a submenu whose choices switch the mode. Options 1 and 2 ask for
               // confirmation. Their removing flag tells onDialogAccepted whether to delete the
               // selected entry or everything.
               switch (menuItem.anchorIndex) {
            case 4: { 
                // The submenu offers modes 7, 1, 6 and 5 through ids 9, 5, 10 and 7. Id 11 is
                // reached from the top menu.
                MenuWidget[] menus = new MenuWidget[4];
                menus[0] = new MenuWidget(9, AppController.getString((short) 94));
                menus[1] = new MenuWidget(5, AppController.getString((short) 90)); 
                menus[2] = new MenuWidget(10, AppController.getString((short) 41));
                menus[3] = new MenuWidget(7, AppController.getString((short) 88));
                pushLabeledMenu(menus, menuItem, AppController.getString((short) 78));
                return;
            }
                case 1:
                {
                    removing = false;
                    // The selected row is taken straight as a position in items2.
                    int idx = list.getSelectedIndex();
                    AppController item = (AppController) items2.elementAt(idx);
                    String message = AppController.getString((short) 506);
                    // The prompt depends on the entry's type, with 506 used for any type other
                    // than 5, 6 or 7.
                    switch (item.itemType) {
                    case 5: {
                        message = AppController.getString((short) 508);
                        break;
                    }
                    case 6: { 
                        message = AppController.getString((short) 504);
                        break;
                    }
                    case 7: { 
                        message = AppController.getString((short) 505);
                        break;
                    }
                    }
                    // Both delete prompts use dialog id 7; only removing tells them apart once the
                    // dialog is accepted.
                    display.showDialog(7, null, message, this);
                    break;
                }
                case 2:
                {
                	  removing = true;
                      String message = AppController.getString((short) 501);
                      // The clear-all prompt depends on the mode, with 501 used for any mode other
                      // than 5 to 8.
                      switch (mode) {
                      case 5: {
                          message = AppController.getString((short) 503);
                          break;
                      }
                      case 6: {
                          message = AppController.getString((short) 499);
                          break;
                      }
                      case 7: {
                          message = AppController.getString((short) 500);
                          break;
                      }
                      case 8: {
                          message = AppController.getString((short) 498);
                          break;
                      }
                      }
                      display.showDialog(7, null, message, this);
                    break;
                }
                case 5:
            case 7:
            case 9:
            case 10:
            case 11: {
                // Menu ids map to modes as 5→1, 7→5, 9→7, 10→6 and 11→8. reinitialize then rebuilds
                // the title, items and menu.
                switch (menuItem.anchorIndex) {
                case 5: {
                    mode = 1;
                    break;
                }
                case 7: {
                    mode = 5;
                    break;
                }
                case 9: {
                    mode = 7;
                    break;
                }
                case 10: {
                    mode = 6;
                    break;
                }
                case 11: {
                    mode = 8;
                    break;
                }
                }
                reinitialize();
                return;
            }
            case 14:
            case 15:
            {
                int idx = list.getSelectedIndex();
                AppController item = (AppController) items2.elementAt(idx);
                // The roster is searched by the entry's jid. When nothing matches, a new
                // RosterItem is built from the entry's jid and name, so the roster manager always
                // gets a contact.
                RosterItem contact = AppController.findRosterItem(item.jid);
              
                if (contact == null) {
                    contact = new RosterItem(item.jid, item.name, null, null, 0, null);
                }
                selectedContact = contact;
                display.getRosterManager().selectContact(selectedContact);
                switch (menuItem.anchorIndex) {
                case 14: {
                    // Option 14 shows the roster manager with scroller mode 1 and no pending
                    // action.
                    KineticScroller.setMode(1);
                    display.getRosterManager().show();
                    break;
                }
                case 15: {
                    // Only option 15 sets a pending action before showing the roster manager.
                    pendingAction = 3;
                    KineticScroller.setMode(2);
                    display.getRosterManager().show();
                    break;
                }
                }
                return;
            }
            }
        }
    
    public void onDialogAccepted(int id) {
        // Single delete. A type-5 entry sends commands 8 and 6 and is also removed from the stored
        // vector. Other types are removed by type and group.
        if (!removing) {
            if (list != null && items2 != null) {
                int idx = list.getSelectedIndex();
                AppController item = (AppController) items2.elementAt(idx);
                if (item.itemType == 5) {
                    AppController.getInstance().sendCommand(8, item.jid, "0", 0);
                    AppController.getInstance().sendCommand(6, item.jid, "0", 0);
                    Vector vAll = AppController.getStoredVector();
                    if (vAll != null) {
                        // Removing the entry from the stored vector keeps the copy used by mode 5
                        // in step with the stored data.
                        vAll.removeElement(item);
                    }
                } else {
                    AppController.removeEntry(item.itemType, item.group);
                }
                // Removed last, after idx was used to read the entry.
                items2.removeElementAt(idx);
            }
        }else {            switch (mode)  {
            case 8:
                // Mode 8 shows entries from several sources, so it clears slots 1, 6 and 7 and
                // then empties everything through clearAll.
                AppController.clearSlot(1);
                AppController.clearSlot(6);
                AppController.clearSlot(7);
                clearAll();
                break;
            case 5:
                clearAll();
                break;
            default:
                // Here the mode number doubles as a slot number; for example, mode 6 clears slot
                // 6.
                AppController.clearSlot(mode);
                if (items2 != null) {
                    items2.removeAllElements();
                }
                break;
            }
        }
        // The list gets the shortened vector, then the display, menu and layout are refreshed in
        // that order.
        list.setItems(items2);
        display.refresh();
        onStateChanged();
        reinitialize();
    }
    
    /**
     * Every type-5 entry sends commands 8 and 6 before anything is removed. Then items2 and the
     * stored vector are both emptied. With a null items2 nothing happens, not even to the stored
     * vector.
     */
    private void clearAll() {
        if (items2 != null) {
            for (int i = 0; i < items2.size(); i++) {
                AppController item = (AppController) items2.elementAt(i);
                if (item.itemType == 5) {
                    AppController.getInstance().sendCommand(8, item.jid, "0", 0);
                    AppController.getInstance().sendCommand(6, item.jid, "0", 0);
                }
            }
            items2.removeAllElements();
            Vector vAll = AppController.getStoredVector();
            if (vAll != null) {
                vAll.removeAllElements();
            }
        }
    }
    
  
}

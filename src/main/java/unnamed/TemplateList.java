/*
 * Lists the stored message templates in an IconList, either for editing (mode 1) or for sending
 * into a chat session (mode 2). layoutItems loads the templates and builds the list and labels.
 * Each change is saved through Message and followed by reinitialize to rebuild the list. Menu and
 * key handlers store selectedMessage, removing or editedMessage before opening a dialog, and the
 * dialog callbacks read them back. Mode 1 can add, edit, remove one or remove all templates. Mode
 * 2 passes the chosen template, or null, to the session.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of message templates, predefined text available for quick
 * sending from the chat window.
 */
public class TemplateList extends ListScreen implements CommandListener, StringListener {

    /**
     * Receives the chosen template in send mode. When it is null, nothing is sent.
     */
    private ChatSession session;
    private Message selectedMessage;
    /**
     * Reloaded on each layoutItems. Its order matches the rows of templateList.
     */
    private Vector messages;
    private int mode;
    /**
     * Null when there are no templates, so the scroll and content getters return 0.
     */
    private IconList templateList;
    /**
     * Null means the next input result creates a new template rather than editing one.
     */
    private Message editedMessage;
    /**
     * True when remove all asked for confirmation, false for a single remove. onDialogAccepted
     * reads it.
     */
    private boolean removing;

    /**
     * The class constructor.
     *
     * @param mode edit or send
     * @param session the chat session the selected template is sent to
     */
    public TemplateList(int mode, ChatSession session) {
        this.mode = mode;
        this.session = session;
        hintVisible = true;
    }

    protected int getScrollOffset() {
        if (templateList != null) {
            return templateList.getScrollOffset();
        } else {
            return 0;
        }
    }

    protected int getContentHeight() {
        if (templateList != null) {
            return templateList.getContentHeight();
        } else {
            return 0;
        }
    }

    public int getMode() {
        return mode;
    }

    public void onDialogDeclined(int id) {
        display.refresh();
    }

    public void onDialogClosed(int id) {
        display.refresh();
    }

    public void onStateChanged() {
        // In edit mode with templates, the menu offers add, remove and remove all. Without
        // templates, only the left label offers add.
        if (mode == 1) {
            if (messages != null && messages.size() > 0) {
                MenuWidget[] items = new MenuWidget[]{new MenuWidget(ID_ADD, Message.getString((short) 4)), new MenuWidget(ID_REMOVE, Message.getString((short) 28)), new MenuWidget(ID_REMOVE_ALL, Message.getString((short) 29))};
                setMenuItems(items);
            } else {
                setMenuItems((MenuWidget[]) null);
                setLeftLabel(Message.getString((short) 4));
            }
        } else {
            setMenuItems((MenuWidget[]) null);
        }
    }

    public void layoutItems() {
        String[] texts;
        messages = Message.loadTemplates();
        if (messages != null && messages.size() > 0) {
            // The same icon is passed for both icon slots of the list.
            Image templateIcon = MediaPlayerHelper.loadIcon("template");
            templateList = new IconList(screenWidth, viewportHeight, 0, this, templateIcon, templateIcon, font);
            this.addItem(templateList);

            texts = new String[messages.size()];
            // Texts are copied in template order, so a list row index is also an index into
            // messages.
            for (int index = 0, size = messages.size(); index < size; index++) {
                texts[index] = ((Message) messages.elementAt(index)).text;
            }
            templateList.setItems(texts);
        } else {
            // no templates
            hintVisible = false;
        }

        // set title

        switch (mode) {
            case 1:
                // The title is trimmed to the screen width.
                setMessage(TextUtil.fitText(smallFont, screenWidth, Message.getString((short) 828)));
                break;

            case 2:
                setMessage(TextUtil.fitText(smallFont, screenWidth, Message.getString((short) 827)));
                break;
        }
        setRightLabel(Message.getString((short) 6));
        // Refreshes the menu now that messages reflects the loaded templates.
        this.onStateChanged();
    }

    public void onDialogAccepted(int type) {
        // Only the remove confirmations (dialog 7) delete; the 50-templates notice (3) and other
        // dialogs just close.
        if (type != 7) {
            display.refresh();
        } else {
            // Remove all calls the no-argument deleteTemplate. A single remove deletes only
            // selectedMessage. Both rebuild the list.
            if (removing) {
                Message.deleteTemplate();
                reinitialize();
            } else {
                Message.deleteMessage(selectedMessage);
                reinitialize();
            }
            display.refresh();
        }
    }
    /**
     * Menu ids, matched against the chosen widget's anchorIndex.
     */
    private static final int ID_ADD = 1;
    private static final int ID_REMOVE = 2;
    private static final int ID_REMOVE_ALL = 3;

    public void onDialogSelected(MenuWidget menu) {
        switch (menu.anchorIndex) {
            case ID_ADD:
                // A new template is allowed only below MAX_TEMPLATES. Otherwise dialog 3 explains
                // there is no room.
                if (messages == null || messages.size() < Message.MAX_TEMPLATES) {
                    editedMessage = null;
                    display.showInput(null, this, Message.getString((short) 689), null, 250, 0, false, null, null, false);
                } else {
                    // no more room for templates
                    display.showDialog(3, null, Message.getString((short) 684), this);
                }
                break;
            case ID_REMOVE:
                removing = false;
                // The remove entry only shows when templates exist, so templateList is set here.
                // With no selection, nothing happens.
                int index = templateList.getSelectedIndex();
                if (index != -1) {
                    selectedMessage = (Message) messages.elementAt(index);
                    display.showDialog(7, null, Message.getString((short) 683), this);
                }
                break;
            case ID_REMOVE_ALL:
                // ask for confirmation before removing everything
                removing = true;
                display.showDialog(7, null, Message.getString((short) 682), this);
                break;
        }
    }
    
    public boolean onKeyDown(int keyCode, int type) {
        return false;
    }

    public void onFireKey() {
        // send/edit message
        selectedMessage = null;
        // selectedMessage starts as null so an empty list or no selection leaves it null.
        if (messages != null && messages.size() > 0) {
            int index = templateList.getSelectedIndex();
            if (index != -1) {
                selectedMessage = (Message) messages.elementAt(index);
            }
        }
        switch (mode) {
        	case 2:
            	// In send mode, selectedMessage is null when there are no templates or no
            	// selection; the session then sends nothing and returns to the chat.
            	if (session != null) {
                	// send message
                	session.sendMessage(selectedMessage);
            	}
            	break;
        	case 1:
            	// Editing opens the input prefilled with the template's current text.
            	if (selectedMessage != null) {
                	editedMessage = selectedMessage;
                	display.showInput(null, this, Message.getString((short) 689), editedMessage.text, 250, 0, false, null, null, false);
            	}
            	break;
        }
    }

    // return from string input dialog
    public void onResult(String result) {
        // save the message
        if (result != null && result.length() > 0) {
            Message msg;
            // A null or empty result saves nothing. A new template gets an empty first field, and
            // an edited one is changed in place.
            if (editedMessage == null) {
                // new message
                msg = new Message("", result);
            } else {
                // update message
                msg = editedMessage;
                msg.text = result;
            }
            Message.saveTemplate(msg);
            reinitialize();
        }
        // The input dialog is dismissed whether or not anything was saved.
        display.dismissDialog();
    }

    public void onRightSoftKey() {
        selectedMessage = null;
        switch (mode) {
            case 1:
                // Edit mode leaves for screen 27.
                display.navigateTo(27);
                break;

            case 2:
                // The cancel path in send mode passes null, so the session sends nothing.
                if (session != null) {
                    // cancel
                    session.sendMessage(selectedMessage);
                }
                break;
        }
    }

    public void onLeftSoftKey() {
        switch (mode) {
            case 1:
                // Same as the add menu entry, except that when the list is full nothing is shown.
                if (messages == null || messages.size() < Message.MAX_TEMPLATES) {
                    editedMessage = null;
                    display.showInput(null, this, Message.getString((short) 689), null, 250, 0, false, null, null, false);
                }
                break;

        }
    }

    /**
     * Nothing is drawn here. The rows are drawn by the IconList added in layoutItems.
     */
    public void paintContent(Graphics g) {
    }

    public boolean onPointerDragged(int x, int y) {
        return false;
    }

    public boolean onPointerPressedArea(int x, int y) {
        return false;
    }

    public boolean onPointerReleasedArea(int x, int y) {
        return false;
    }
	
}

/*
 * Drives the phone's chat screens while server users, as Peer objects, send stanzas and wait for
 * what the phone sends them. Helpers read private state by reflection through Phone.field. choose
 * finds a menu entry by its anchorIndex. chooseSlot steps DOWN until the menu's rowHeight field
 * equals the slot. linesOf renders one contact's tab from the static history view. templates reads
 * the stored template texts. Every test makes fresh user names, so accounts are never shared. Only
 * the history view carries over, and login clears it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.nimbuzz.controller.datatypes.RosterItem;

import stubs.Peer;

/** J11/J12: one-to-one chat through the real chat screen, emoticons and templates. */
public class ChatTest
{
    static AppState app()
    {
        return AppState.getInstance();
    }

    static void login(String user) throws Exception
    {
        // The chat history view is static: a phone starts it empty, this JVM keeps an earlier test's.
        if (view() != null)
        {
            view().clearItems();
        }
        Phone.login(user);
    }

    /** In an open menu or dialog list, moves to the entry with the command id and chooses it. */
    static void choose(MenuWidget menu, int id) throws Exception
    {
        MenuWidget[] children = (MenuWidget[]) Phone.field(menu, "children");
        int target = -1;
        // The loop does not stop at a match, so when an id repeats the last matching slot is
        // chosen.
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null && children[i].anchorIndex == id)
            {
                target = i;
            }
        }
        // Fails here, naming the id, instead of pressing FIRE on an unrelated entry.
        assertTrue("menu entry " + id, target >= 0);
        chooseSlot(menu, target);
    }

    /** In an open menu, moves to the entry at this position and chooses it. */
    static void chooseSlot(MenuWidget menu, int target) throws Exception
    {
        // Pressing stops after 20 steps, so a slot that is never reached ends with FIRE on the
        // current row instead of hanging.
        for (int i = 0; i < 20 && (Integer) Phone.field(menu, "rowHeight") != target; i++)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    /** Opens the screen's left soft menu and chooses the entry with the command id. */
    static void softMenu(int id) throws Exception
    {
        ListScreen s = Phone.screen();
        Phone.key(Phone.SOFT_LEFT);
        // choose reads the menu's children, so the menu must report itself open first.
        Phone.waitFor("the menu", 3000, () -> s.menuOpen);
        choose(s.softMenu, id);
    }

    static ChatHistoryView view()
    {
        try
        {
            // A static field, read from the class itself, not from a screen instance.
            return (ChatHistoryView) Phone.field(ChatSession.class, "contactModel");
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The lines of a contact's tab, one a line, with their type marks. */
    static String lines(Object key)
    {
        try
        {
            return linesOf(key);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static String linesOf(Object key) throws ReflectiveOperationException
    {
        ChatHistoryView v = view();
        // A tab's position in getItems is also its index into messageGroups. A contact without a
        // tab gives an empty string.
        int idx = v.getItems().indexOf(key);
        if (idx < 0)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // A copy: the program adds lines while the test reads them.
        for (Object line : ((Vector) ((Vector) Phone.field(v, "messageGroups")).elementAt(idx)).toArray())
        {
            AppState l = (AppState) line;
            // Example: a line whose only part is ":-(" with an icon renders as "[:-(]". Without
            // the icon it renders as ":-(".
            if (l.text == null && l.parts != null)
            {
                // a line with emoticons: each shown as [code] when its icon is there
                for (int j = 0; j < l.parts.size(); j++)
                {
                    sb.append(l.getPartImage(j) != null ? "[" + l.getPartText(j) + "]" : l.getPartText(j));
                }
            }
            else
            {
                sb.append(l.text);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Opens the chat with a contact from its contact menu [12] on the main screen. */
    static ChatSession openChat(String jid) throws Exception
    {
        Phone.contactMenu(jid);
        // The contact menu is the top of the main screen's dialog stack. Entry 12 opens the chat.
        choose((MenuWidget) MainScreen.getInstance().dialogStack.peek(), 12);
        Phone.waitFor("the chat screen", 5000, () -> Phone.screen() instanceof ChatSession);
        Phone.settle();
        return (ChatSession) Phone.screen();
    }

    /** From the settings screen back to the main screen, then the chat with a contact. */
    private static ChatSession chatFromSettings(String jid) throws Exception
    {
        // The first right soft key goes from the settings subpage to the settings, the second to
        // the main screen.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the settings", 5000, () -> Phone.screen() instanceof SettingsScreen);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the main screen", 5000, () -> Phone.screen() instanceof MainScreen);
        return openChat(jid);
    }

    static RosterItem item(String jid)
    {
        return AppController.findRosterItem(jid);
    }

    @Test
    public void chatWithTwoContacts() throws Exception
    {
        String a = Peer.newName("a"), b = Peer.newName("b"), c = Peer.newName("c");
        Peer.registerFriends(a, b, c);
        try (Peer pb = Peer.login(b, "secret"); Peer pc = Peer.login(c, "secret"))
        {
            login(a);
            String aj = a + "@localhost";
            // b writes before a opened any chat: the main screen lists the pending chat, which opens on b's tab
            pb.message(aj, "are you there");
            TextUtil rows = MainScreen.getInstance().rosterList;
            // Waits until counter slot 4 is 1 and b's row sits above the default group's row,
            // which puts the pending chat ahead of the group.
            Phone.waitFor("the pending chat", 5000, () -> AppState.pendingCounts[4] == 1 && Phone.row(rows, pb.jid())
                    < ((Vector) Phone.fieldOrFail(rows, "items")).indexOf(AppController.getDefaultGroup()));
            assertTrue(item(pb.jid()).hasStatus());
            softMenu(5);
            Phone.waitFor("the chat screen", 5000, () -> Phone.screen() instanceof ChatSession);
            ChatSession chat = (ChatSession) Phone.screen();
            // Opening the pending chat selects b's tab, not just any open chat.
            assertSame(item(pb.jid()), view().getSelectedItem());
            assertTrue(lines(item(pb.jid())).contains("are you there"));

            Phone.key(Phone.FIRE);
            Phone.enter("hello b");
            // b receives the composing notice before the message body.
            assertTrue(Peer.await(pb, "composing").contains(aj));
            assertTrue(Peer.await(pb, ">hello b</body>").contains("from='" + aj));
            // Waits until the text input has gone and the chat canvas is showing again, before the
            // next input is opened.
            Phone.waitFor("the chat screen back", 5000, () -> Phone.screen() == chat && Phone.current() != null && !(Phone.current() instanceof TextBox));
            // a tap on the message area opens the input too
            int x = chat.getScreenWidth() / 2, y = (Integer) Phone.field(chat, "screenHeight") / 2;
            Phone.display().pointerPressed(x, y);
            Phone.display().pointerReleased(x, y);
            Phone.enter("second");
            Peer.await(pb, ">second</body>");

            // b types, then answers: the notice and the reply show in b's tab
            pb.send("<message to='" + aj + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
            // The notice is stored as a line starting with CHATSTATE and a tab. The check below
            // shows that b's reply removes it.
            Phone.waitFor("the typing notice", 5000, () -> lines(item(pb.jid())).contains("CHATSTATE\t" + b + " is typing"));
            pb.message(aj, "reply from b");
            Phone.waitFor("b's reply", 5000, () -> lines(item(pb.jid())).contains("reply from b"));
            assertFalse(lines(item(pb.jid())).contains("CHATSTATE"));
            assertTrue(lines(item(pb.jid())).indexOf("hello b") < lines(item(pb.jid())).indexOf("second"));

            // back on the main screen, c writes: a second tab opens and the main menu offers the chats
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the main screen", 5000, () -> Phone.screen() instanceof MainScreen);
            pc.message(aj, "hi from c");
            // c's message opens a second tab even though the chat screen is not showing.
            Phone.waitFor("c's tab", 5000, () -> view().getItems().size() == 2);
            assertTrue(lines(item(pc.jid())).contains("hi from c"));
            Phone.waitFor("the unread mark", 5000, () -> item(pc.jid()).hasStatus() && AppState.pendingCounts[4] == 1);
            softMenu(5);
            Phone.waitFor("the chat screen", 5000, () -> Phone.screen() == chat);
            // The chat opens on b's tab again. RIGHT and LEFT switch tabs, and viewing c's tab
            // clears c's unread mark.
            assertSame(item(pb.jid()), view().getSelectedItem());
            Phone.key(Phone.RIGHT);
            assertSame(item(pc.jid()), view().getSelectedItem());
            Phone.waitFor("c's tab read", 3000, () -> !item(pc.jid()).hasStatus());
            Phone.key(Phone.LEFT);
            assertSame(item(pb.jid()), view().getSelectedItem());
            // Back on c's tab, so close [2] ends c's chat and leaves b's.
            Phone.key(Phone.RIGHT);

            // close [2] ends c's chat; with b offline, close all [3] ends the rest
            softMenu(2);
            // Closing the chat sends c a gone chat state.
            Peer.await(pc, "gone");
            assertEquals(1, view().getItems().size());
            assertSame(item(pb.jid()), view().getSelectedItem());
            // b goes offline before close all [3], and the check below shows that all remaining
            // tabs close and the main screen returns.
            pb.send("<presence type='unavailable'/>");
            Phone.waitFor("b offline", 5000, () -> item(pb.jid()).getType() == RosterItem.TYPE_OFFLINE);
            softMenu(3);
            Phone.waitFor("the main screen", 5000, () -> Phone.screen() instanceof MainScreen);
            assertEquals(0, chat.getItems().size());
        }
    }

    /** Moves the selection of a list screen to the row whose key (a parallel vector) is given and opens it. */
    static void openRow(ListScreen s, Vector keys, String key) throws Exception
    {
        // keys runs parallel to the screen's rows, and selectedItem indexes into it. Pressing
        // stops after 20 steps.
        for (int i = 0; i < 20 && !key.equals(String.valueOf(keys.elementAt((Integer) Phone.field(s, "selectedItem")))); i++)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    static Vector<String> templates()
    {
        Vector<String> texts = new Vector<>();
        for (Object m : Message.loadTemplates())
        {
            texts.add(((Message) m).text);
        }
        return texts;
    }

    /** Selects the template list's row at this index. */
    static void templateRow(int index) throws Exception
    {
        IconList list = (IconList) Phone.field(Phone.screen(), "templateList");
        for (int i = 0; i < 20 && list.getSelectedIndex() != index; i++)
        {
            Phone.key(Phone.DOWN);
        }
        // Fails here if the row was never reached, so later key presses do not act on the wrong
        // template.
        assertEquals(index, list.getSelectedIndex());
    }

    @Test
    public void templatesAndEmoticons() throws Exception
    {
        String a = Peer.newName("a"), b = Peer.newName("b");
        Peer.registerFriends(a, b);
        try (Peer pb = Peer.login(b, "secret"))
        {
            login(a);
            // Settings [3] -> Templates row: add two, edit the first, remove the second
            softMenu(3);
            Phone.waitFor("the settings", 5000, () -> Phone.screen() instanceof SettingsScreen);
            // The templates row is the one whose menu key is "6".
            openRow(Phone.screen(), (Vector) Phone.field(Phone.screen(), "menuKeys"), "6");
            Phone.waitFor("the templates", 5000, () -> Phone.screen() instanceof TemplateList);
            // Here, with no templates, the left soft key opens the input directly. The second
            // template is added through menu entry [1].
            Phone.key(Phone.SOFT_LEFT);
            Phone.enter("see you");
            Phone.waitFor("the first template", 5000, () -> templates().equals(java.util.List.of("see you")));
            softMenu(1);
            Phone.enter("on my way");
            Phone.waitFor("the second template", 5000, () -> templates().size() == 2);
            templateRow(0);
            // FIRE on a selected row opens it for editing, and the new text replaces it in place.
            Phone.key(Phone.FIRE);
            Phone.enter("see you soon");
            Phone.waitFor("the edit", 5000, () -> templates().equals(java.util.List.of("see you soon", "on my way")));
            templateRow(1);
            softMenu(2);
            Phone.waitFor("the confirmation", 5000, () -> app().getActivePopup() != null);
            // FIRE confirms the removal dialog.
            Phone.key(Phone.FIRE);
            Phone.waitFor("the removal", 5000, () -> templates().equals(java.util.List.of("see you soon")));

            // in the chat: a template [1] and an emoticon [8] go to b
            ChatSession chat = chatFromSettings(pb.jid());
            softMenu(1);
            Phone.waitFor("the templates to send", 5000, () -> Phone.screen() instanceof TemplateList);
            // FIRE sends the selected template, the only one left, and returns to the chat.
            Phone.key(Phone.FIRE);
            Peer.await(pb, ">see you soon</body>");
            Phone.waitFor("the chat screen", 5000, () -> Phone.screen() == chat);
            softMenu(8);
            Phone.waitFor("the emoticons", 5000, () -> chat.overlayStack != null && !chat.overlayStack.empty());
            // Slot 3 of the emoticon overlay sends ":-(". The tab shows it with its icon, in
            // brackets.
            chooseSlot((MenuWidget) chat.overlayStack.peek(), 3);
            Peer.await(pb, ">:-(</body>");
            assertTrue(lines(item(pb.jid())), lines(item(pb.jid())).contains("[:-(]"));
        }
    }

    @Test
    public void fiftyTemplatesAtMostAndCancelSendsNothing() throws Exception
    {
        String a = Peer.newName("a"), b = Peer.newName("b");
        Peer.registerFriends(a, b);
        try (Peer pb = Peer.login(b, "secret"))
        {
            login(a);
            // Starting from an empty store makes the count known: of 51 saves the last is refused,
            // leaving t1 to t50.
            Message.deleteTemplate();
            for (int i = 1; i <= 51; i++)
            {
                Message.saveTemplate(new Message("", "t" + i));
            }
            assertEquals(50, templates().size());
            assertFalse(templates().contains("t51"));

            // with 50 templates, add [1] shows the notice instead of the input; acknowledging it keeps all
            softMenu(3);
            Phone.waitFor("the settings", 5000, () -> Phone.screen() instanceof SettingsScreen);
            openRow(Phone.screen(), (Vector) Phone.field(Phone.screen(), "menuKeys"), "6");
            Phone.waitFor("the templates", 5000, () -> Phone.screen() instanceof TemplateList);
            softMenu(1);
            Phone.waitFor("the notice", 5000, () -> app().getActivePopup() != null);
            // At the limit no text input opens. The popup is the only response.
            assertFalse(Phone.current() instanceof TextBox);
            Phone.key(Phone.FIRE);
            // One FIRE closes the notice, and the count shows nothing was removed.
            assertNull(app().getActivePopup());
            assertEquals(50, templates().size());

            // remove all [3], confirmed, empties the store
            softMenu(3);
            Phone.waitFor("the confirmation", 5000, () -> app().getActivePopup() != null);
            Phone.key(Phone.FIRE);
            Phone.waitFor("no templates", 5000, () -> templates().isEmpty());
            // One template is stored so the list opened from the chat has an entry that Back could
            // otherwise have sent.
            Message.saveTemplate(new Message("", "later"));

            // in the chat, leaving the template list with Back sends nothing; the next text is the first b gets
            ChatSession chat = chatFromSettings(pb.jid());
            softMenu(1);
            Phone.waitFor("the templates to send", 5000, () -> Phone.screen() instanceof TemplateList);
            // The right soft key leaves the template list without sending.
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the chat screen", 5000, () -> Phone.screen() == chat);
            Phone.key(Phone.FIRE);
            Phone.enter("typed");
            // The first stanza with a body is taken. A template sent by mistake would arrive first
            // and fail the check.
            String first = Peer.await(pb, "<body");
            assertTrue(first, first.contains(">typed</body>"));
        }
    }
}

/*
 * Exercises chat rooms and multi-chats on the loopback MUC service. stubs.Peer accounts send raw
 * XMPP stanzas, and the phone, logged in through ChatTest.login, answers through its real chat
 * screen. createRoom and join bring peers into rooms. acceptInvite brings the phone into a room by
 * touching its invitation row, joinInvited makes a peer follow the phone's invitation, and
 * participant and pick drive the occupant list and the contact picker. Peer.await matches
 * substrings of the stanzas a peer receives, so checks for status codes such as 110 or 307, or for
 * an id attribute, are plain text matches. Menu entries are chosen by the numeric command ids
 * given in brackets in the comments.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import stubs.Peer;

/** J13/J14: multi-chats and chat rooms on the loopback MUC service, through the real chat screen. */
public class RoomTest
{
    static final String MUC = "conference.localhost";

    /** The peer creates a room whose occupants anyone may list, and is its owner. */
    static String createRoom(Peer owner, String name) throws Exception
    {
        String room = name + "@" + MUC;
        owner.send("<presence to='" + room + "/" + owner.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        // Waits for status code 110, which marks a peer's own presence in the room, so the room
        // exists before it is configured.
        Peer.await(owner, "110");
        // Submits the owner's configuration form with muc#roomconfig_whois set to anyone, so every
        // occupant can see real jids; the add-contact step of the first test depends on this.
        owner.send("<iq type='set' id='cfg' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
                + "<field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
                + "<field var='muc#roomconfig_whois'><value>anyone</value></field></x></query></iq>");
        // Waits for the reply that carries id 'cfg' before the room is used.
        Peer.await(owner, "id='cfg'");
        return room;
    }

    static int roomRow(Object rosterList, String room) throws ReflectiveOperationException
    {
        Vector items = (Vector) Phone.field(rosterList, "items");
        for (int i = 0; i < items.size(); i++)
        {
            // Only ContactEntry rows are room rows, and the first one whose jid equals the bare
            // room address wins.
            if (items.elementAt(i) instanceof ContactEntry && ((ContactEntry) items.elementAt(i)).jid.equals(room))
            {
                return i;
            }
        }
        return -1;
    }

    static Vector bounds(Object rosterList)
    {
        try
        {
            Vector b = (Vector) Phone.field(rosterList, "rowBounds");
            // rowBounds is null until the list has been laid out. Returning an empty Vector keeps
            // size checks inside waitFor conditions valid at that point.
            return b == null ? new Vector() : b;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * This method and row turn reflective failures into AssertionError so they can be used inside
     * waitFor lambdas.
     */
    static int selected(Object rosterList)
    {
        try
        {
            return (Integer) Phone.field(rosterList, "selectedIndex");
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static int row(Object rosterList, String room)
    {
        try
        {
            return roomRow(rosterList, room);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * The owner invites the phone's user; the invitation shows as a chat-room row, and touching it
     * until it is selected and letting go (keys pass over rooms not joined yet) joins the room and
     * opens its chat.
     */
    static void acceptInvite(Peer owner, String room, String user) throws Exception
    {
        // A mediated invitation: it is sent to the room with an invite for the user's bare jid,
        // and the room forwards it.
        owner.send("<message to='" + room + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + user + "@localhost'/></x></message>");
        Object rl = Phone.field(MainScreen.getInstance(), "rosterList");
        // The row must exist and must already have bounds, because bounds are indexed by row
        // number.
        Phone.waitFor("the room row laid out", 5000, () -> row(rl, room) >= 0 && bounds(rl).size() > row(rl, room));
        TextBounds bounds = (TextBounds) bounds(rl).elementAt(row(rl, room));
        // Touches the row's vertical middle at x 20: a row from y 40 to a bottom of 60 is touched
        // at y 50.
        int y = (bounds.getY() + bounds.getBottom()) / 2;
        Phone.display().pointerPressed(20, y);
        // The release is sent only after the touch has selected the row.
        Phone.waitFor("the touched row selected", 3000, () -> selected(rl) == row(rl, room));
        Phone.display().pointerReleased(20, y);
        // The owner receiving presence from room/user shows that the phone joined, using its user
        // name as its nick.
        Peer.await(owner, "from='" + room + "/" + user + "'");
        // A selected Contact2 marks the room's tab in the chat view.
        Phone.waitFor("the room's chat", 5000, () -> Phone.screen() instanceof ChatSession
                && ChatTest.view() != null && ChatTest.view().getSelectedItem() instanceof Contact2);
    }

    /**
     * Opens the room's participants [5] (state 2), which must be exactly these nicks, selects the
     * first one and opens its menu.
     */
    static void participant(ChatSession chat, String nick, String... others) throws Exception
    {
        ChatTest.softMenu(5);
        Phone.waitFor("the participants", 5000, () -> chat.getState() == 2);
        // Compared as sets, the order of nicknames does not matter, and the size check catches
        // duplicates: ["x", "x"] would give a set of one but a size of two.
        java.util.List<String> names = java.util.Arrays.asList((String[]) Phone.field(chat, "nicknames"));
        java.util.Set<String> expected = new java.util.HashSet<>(java.util.Arrays.asList(others));
        expected.add(nick);
        assertEquals(expected, new java.util.HashSet<>(names));
        assertEquals(expected.size(), names.size());
        SelectionList list = (SelectionList) Phone.field(chat, "inputForm");
        // At most 10 DOWN presses; the assertion confirms that the selection reached the nick.
        for (int i = 0; i < 10 && list.getSelectedIndex() != names.indexOf(nick); i++)
        {
            Phone.key(Phone.DOWN);
        }
        assertEquals(names.indexOf(nick), list.getSelectedIndex());
        Phone.key(Phone.FIRE);
        Phone.waitFor("the participant's menu", 3000, () -> chat.dialogStack != null && !chat.dialogStack.empty());
    }

    /** The peer joins the room under its user name. */
    static void join(Peer p, String room) throws Exception
    {
        p.send("<presence to='" + room + "/" + p.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        Peer.await(p, "110");
    }

    @Test
    public void inviteParticipantsPrivateChatAndKick() throws Exception
    {
        // c enters the room under the nick cn, which differs from its user name, so the checks can
        // tell a nick apart from a real jid.
        String a = Peer.newName("a"), b = Peer.newName("b"), c = Peer.newName("c"), cn = "Nick" + c;
        Peer.register(a, "secret");
        Peer.register(b, "secret");
        Peer.register(c, "secret");
        try (Peer pa = Peer.login(a, "secret"); Peer pc = Peer.login(c, "secret"))
        {
            ChatTest.login(b);
            String room = createRoom(pa, Peer.newName("room"));
            acceptInvite(pa, room, b);
            ChatSession chat = (ChatSession) Phone.screen();
            Contact2 entry = (Contact2) ChatTest.view().getSelectedItem();
            assertEquals(room, entry.jid);
            assertTrue(((ContactEntry) entry).joined);

            // messages both ways; c joining shows a notice
            pa.send("<message to='" + room + "' type='groupchat'><body>welcome</body></message>");
            // A room line starts with "FROM:", the sender, two tabs and "TIME:". Waiting for that
            // header shows that a's message came in under a's name.
            Phone.waitFor("the room message", 5000, () -> ChatTest.lines(entry).contains("FROM:" + a + "\t\tTIME:"));
            assertTrue(ChatTest.lines(entry).contains("welcome"));
            // settle comes before FIRE so the label thread does not close the text box that
            // Phone.enter waits for.
            Phone.settle();
            Phone.key(Phone.FIRE);
            Phone.enter("thanks");
            Peer.await(pa, ">thanks</body>");
            // A split limit of -1 keeps trailing empty strings, so the number of parts minus one
            // counts the occurrences even when "thanks" ends the text. Exactly one means the sent
            // line is shown once.
            assertEquals(1, ChatTest.lines(entry).split("thanks", -1).length - 1);
            pc.send("<presence to='" + room + "/" + cn + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
            Phone.waitFor("c's joining notice", 5000, () -> ChatTest.lines(entry).contains(cn + " has joined"));

            // c's private message, opened from the inbox, shows in c's own tab, which writes to c alone
            pc.send("<message to='" + room + "/" + b + "' type='chat'><body>psst first</body></message>");
            // One unread message and two tabs in the view: the room's tab and a new one for c.
            Phone.waitFor("the message in the inbox and c's tab", 5000,
                    () -> AppController.getUnreadCount(1) == 1 && ChatTest.view().getItems().size() == 2);
            // Two SOFT_RIGHT presses, inbox entry 65 and FIRE open the private message.
            Phone.key(Phone.SOFT_RIGHT);
            Phone.key(Phone.SOFT_RIGHT);
            InboxTest.choose(65);
            Phone.key(Phone.FIRE);
            Phone.waitFor("c's tab", 5000, () -> Phone.screen() == chat && ChatTest.view().getSelectedItem() != entry);
            // c's tab is addressed as room/nick, not by c's real jid.
            assertEquals(room + "/" + cn, ((com.nimbuzz.controller.datatypes.RosterItem) ChatTest.view().getSelectedItem()).jid);
            Object tab = ChatTest.view().getSelectedItem();
            assertTrue(ChatTest.lines(tab).contains("psst first"));
            Phone.key(Phone.FIRE);
            Phone.enter("psst");
            // c receives the reply from b's room address, so the tab writes through the room and
            // not from b's own jid.
            assertTrue(Peer.await(pc, ">psst</body>").contains("from='" + room + "/" + b + "'"));
            // LEFT steps one tab to the left, as the assertSame after the later LEFT shows.
            Phone.key(Phone.LEFT);

            // b, a plain participant, lists every other occupant, the owner a too [5] (state 2);
            // a private chat [12] with c opens with no error; c's reply shows in its tab
            participant(chat, cn, a);
            ChatTest.choose((MenuWidget) chat.dialogStack.peek(), 12);
            Phone.waitFor("the private chat", 5000, () -> chat.getState() == 1
                    && ChatTest.view().getSelectedItem() instanceof com.nimbuzz.controller.datatypes.RosterItem);
            assertEquals(room + "/" + cn, ((com.nimbuzz.controller.datatypes.RosterItem) ChatTest.view().getSelectedItem()).jid);
            Phone.key(Phone.FIRE);
            Phone.enter("psst");
            assertTrue(Peer.await(pc, ">psst</body>").contains("from='" + room + "/" + b + "'"));
            assertNull(ChatTest.app().getActivePopup());
            pc.send("<message to='" + room + "/" + b + "' type='chat'><body>psst back</body></message>");
            // c's reply lands in the same tab object as before, so the private chat opened from
            // the participant menu reuses c's tab.
            Phone.waitFor("c's reply in the private tab", 5000, () -> ChatTest.lines(tab).contains("psst back"));

            // a private chat with a second occupant, a, is a tab of its own: a's line stays in it,
            // and each tab's message reaches its occupant alone
            Phone.key(Phone.LEFT);
            participant(chat, a, cn);
            ChatTest.choose((MenuWidget) chat.dialogStack.peek(), 12);
            // A selected item other than c's tab shows that a's private chat opened as a tab of
            // its own.
            Phone.waitFor("a's private chat", 5000, () -> chat.getState() == 1 && ChatTest.view().getSelectedItem() != tab
                    && ChatTest.view().getSelectedItem() instanceof com.nimbuzz.controller.datatypes.RosterItem);
            Object tabA = ChatTest.view().getSelectedItem();
            assertEquals(room + "/" + a, ((com.nimbuzz.controller.datatypes.RosterItem) tabA).jid);
            pa.send("<message to='" + room + "/" + b + "' type='chat'><body>hi from a</body></message>");
            Phone.waitFor("a's line in its tab", 5000, () -> ChatTest.lines(tabA).contains("hi from a"));
            assertFalse(ChatTest.lines(tab).contains("hi from a"));
            Phone.key(Phone.FIRE);
            Phone.enter("to a");
            // a receives the message addressed to a's real jid at localhost.
            assertTrue(Peer.await(pa, ">to a</body>").contains("to='" + a + "@localhost"));
            Phone.key(Phone.LEFT);
            assertSame(tab, ChatTest.view().getSelectedItem());
            Phone.key(Phone.FIRE);
            Phone.enter("to c");
            // The first body c receives must be "to c", which shows that "to a" never reached c.
            assertTrue(Peer.await(pc, m -> m.contains("</body>")).contains(">to c</body>"));

            // on the main screen, resting on an occupant's row opens nothing; c's chat row opens c's tab
            // and the room's row opens the room
            Phone.key(Phone.SOFT_RIGHT);
            Object rl = Phone.field(MainScreen.getInstance(), "rosterList");
            // The last row holding the item for room/a is taken as the occupant's row.
            int occupantRow = ((Vector) Phone.field(rl, "items")).lastIndexOf(ChatTest.item(room + "/" + a));
            for (int i = 0; i < 20 && selected(rl) != occupantRow; i++)
            {
                Phone.key(Phone.DOWN);
            }
            // After the label thread has run out the main screen is still shown, so resting on the
            // occupant row opened nothing.
            Phone.settle();
            assertTrue(Phone.screen() instanceof MainScreen);
            for (int i = 0; i < 20 && selected(rl) != ((Vector) Phone.field(rl, "items")).indexOf(tab); i++)
            {
                Phone.key(Phone.UP);
            }
            Phone.key(Phone.FIRE);
            Phone.waitFor("c's tab", 5000, () -> Phone.screen() == chat && ChatTest.view().getSelectedItem() == tab);
            Phone.key(Phone.SOFT_RIGHT);
            // rosterList is read again after the return to the main screen.
            rl = Phone.field(MainScreen.getInstance(), "rosterList");
            for (int i = 0; i < 20 && selected(rl) != row(rl, room); i++)
            {
                // The direction is chosen again on each pass, with at most 20 presses in all.
                Phone.key(selected(rl) < row(rl, room) ? Phone.DOWN : Phone.UP);
            }
            Phone.key(Phone.FIRE);
            Phone.waitFor("the room", 5000, () -> Phone.screen() == chat);

            // add contact [11] asks c's real jid (the room reveals it; c's nick is no user name) for a subscription
            assertSame(entry, ChatTest.view().getSelectedItem());
            participant(chat, cn, a);
            ChatTest.choose((MenuWidget) chat.dialogStack.peek(), 11);
            // The subscription reaching c's own session, sent from b's real jid, shows that the
            // real jid revealed by the room was used and not c's nick.
            assertTrue(Peer.await(pc, "type='subscribe'").contains("from='" + b + "@localhost"));

            // profile [14]: c's card opens; Back returns to the participants, Back again to the room
            participant(chat, cn, a);
            ChatTest.choose((MenuWidget) chat.dialogStack.peek(), 14);
            Phone.waitFor("c's profile", 10000, () -> Phone.screen() instanceof ContactOptionsScreen);
            // The profile's private rosterEntry carries c's real jid.
            assertEquals(c + "@localhost", ((AppController) Phone.field(Phone.screen(), "rosterEntry")).jid);
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the participants", 5000, () -> Phone.screen() == chat && chat.getState() == 2);
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the room", 5000, () -> chat.getState() == 1);

            // a makes b an owner: b's menu offers the room administration [19]
            pa.send("<iq type='set' id='own' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#admin'><item affiliation='owner' jid='" + b + "@localhost'/></query></iq>");
            // Owner affiliation and moderator role must both arrive before the administration menu
            // is opened.
            Phone.waitFor("b an owner", 5000, () -> "owner".equals(entry.affiliation) && "moderator".equals(entry.role));

            // on the room's tab: kick [19] -> [15] lists the participants (state 3), FIRE kicks c
            assertSame(entry, ChatTest.view().getSelectedItem());
            ChatTest.softMenu(19);
            // The administration menu opens on chat.overlayStack, not on dialogStack.
            Phone.waitFor("the administration menu", 3000, () -> chat.overlayStack != null && !chat.overlayStack.empty());
            ChatTest.choose((MenuWidget) chat.overlayStack.peek(), 15);
            Phone.waitFor("the list to kick from", 5000, () -> chat.getState() == 3);
            // FIRE kicks the selected participant; the next checks expect that to be c.
            Phone.key(Phone.FIRE);
            // The unavailable presence c receives carries 307, the status code for a kick.
            assertTrue(Peer.await(pc, "307").contains("type='unavailable'"));
            Phone.waitFor("the kick notice", 5000, () -> ChatTest.lines(entry).contains(cn + " was kicked"));
            // After the kick the chat is back in state 1, as before the administration menu.
            assertEquals(1, chat.getState());

            // leave [2]: the room hears b going
            ChatTest.softMenu(2);
            // Each await returns the next stanza from room/b, and the loop discards them until the
            // unavailable one arrives.
            while (!Peer.await(pa, "from='" + room + "/" + b + "'").contains("unavailable"))
            {
                // b's earlier stanzas
            }
        }
    }

    @Test
    public void kickedByTheOwnerThenLeave() throws Exception
    {
        String a = Peer.newName("a"), b = Peer.newName("b");
        Peer.register(a, "secret");
        Peer.register(b, "secret");
        try (Peer pa = Peer.login(a, "secret"))
        {
            ChatTest.login(b);
            String room = createRoom(pa, Peer.newName("room"));
            acceptInvite(pa, room, b);
            ChatSession chat = (ChatSession) Phone.screen();
            Contact2 entry = (Contact2) ChatTest.view().getSelectedItem();
            // Before the kick, b holds no affiliation and only the participant role.
            assertEquals("none", entry.affiliation);
            assertEquals("participant", entry.role);

            // a kicks b: b's room tab shows the notice
            pa.send("<iq type='set' id='kick' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#admin'><item role='none' nick='" + b + "'/></query></iq>");
            Phone.waitFor("the kick notice", 5000, () -> ChatTest.lines(entry).contains(b + " was kicked"));

            // leave [2] closes the room's tab and its chat-rooms row
            Object rl = Phone.field(MainScreen.getInstance(), "rosterList");
            ChatTest.softMenu(2);
            Phone.waitFor("the room's tab gone", 5000, () -> !chat.getItems().contains(entry));
            Phone.waitFor("the room row gone", 5000, () -> row(rl, room) == -1);
        }
    }

    /** The room address of the invitation the peer receives; the peer joins the room. */
    static String joinInvited(Peer p) throws Exception
    {
        String invite = Peer.await(p, "<invite");
        int at = invite.indexOf("from='") + 6;
        String room = invite.substring(at, invite.indexOf('\'', at));
        join(p, room);
        return room;
    }

    @Test
    public void multiChatStartInviteMembersLeave() throws Exception
    {
        String a = Peer.newName("a"), b = Peer.newName("b"), c = Peer.newName("c");
        Peer.registerFriends(a, b, c);
        try (Peer pb = Peer.login(b, "secret"); Peer pc = Peer.login(c, "secret"))
        {
            ChatTest.login(a);
            // multi-chat [87] from b's contact menu: a room opens with b invited
            Phone.contactMenu(pb.jid());
            ChatTest.choose((MenuWidget) MainScreen.getInstance().dialogStack.peek(), 87);
            Phone.waitFor("the multi-chat", 5000, () -> Phone.screen() instanceof ChatSession
                    && ChatTest.view().getSelectedItem() instanceof ContactGroup);
            ChatSession chat = (ChatSession) Phone.screen();
            ContactGroup group = (ContactGroup) ChatTest.view().getSelectedItem();
            // The room in b's invitation must be the multi-chat the phone opened; joinInvited also
            // makes b join it.
            assertEquals(group.name, joinInvited(pb));
            Phone.settle();

            // invite [4]: c is picked from the contacts not in it yet
            ChatTest.softMenu(4);
            Phone.waitFor("the contacts to invite", 5000, () -> Phone.current() instanceof javax.microedition.lcdui.List);
            // Only one row is offered: of a's contacts, only c is not in the room yet.
            assertEquals(1, ((javax.microedition.lcdui.List) Phone.current()).size());
            pick(c);
            assertEquals(group.name, joinInvited(pc));
            Phone.waitFor("the chat screen", 5000, () -> Phone.screen() == chat);

            // a's message reaches b and c; b's reaches a's tab and c
            Phone.key(Phone.FIRE);
            Phone.enter("hi all");
            Peer.await(pb, ">hi all</body>");
            Peer.await(pc, ">hi all</body>");
            pb.send("<message to='" + group.name + "' type='groupchat'><body>from b</body></message>");
            Peer.await(pc, ">from b</body>");
            Phone.waitFor("b's message in the tab", 5000, () -> ChatTest.lines(group).contains("from b"));
            // b's line carries b's name in its "FROM:" header.
            assertTrue(ChatTest.lines(group).contains("FROM:" + b + "\t"));

            // members [5] lists who is present: b, since c left
            pc.send("<presence type='unavailable' to='" + group.name + "/" + c + "'/>");
            Phone.waitFor("c's leaving", 5000, () -> group.getMemberCount() == 1);
            ChatTest.softMenu(5);
            Phone.waitFor("the members", 5000, () -> Phone.current() instanceof javax.microedition.lcdui.List);
            javax.microedition.lcdui.List members = (javax.microedition.lcdui.List) Phone.current();
            assertEquals(1, members.size());
            assertTrue(members.getString(0).contains(b));
            // The list's last command closes it and returns to the chat screen.
            Phone.display().commandAction((javax.microedition.lcdui.Command) ((Vector) commands(members)).lastElement(), members);
            Phone.waitFor("the chat screen", 5000, () -> Phone.screen() == chat);

            // leave [2]: the room hears a going
            ChatTest.softMenu(2);
            // Stanzas from room/a are discarded until the unavailable one arrives.
            while (!Peer.await(pb, "from='" + group.name + "/" + a + "'").contains("unavailable"))
            {
                // earlier presence of a
            }
            assertFalse(chat.getItems().contains(group));
            assertFalse(ByteCounter.getInstance().getChatRooms().contains(group)); // the main screen's rows

            // from c's chat, multi-chat [10] starts another with c
            Phone.contactMenu(pc.jid());
            // From the contact menu, entry 12 opens c's chat.
            ChatTest.choose((MenuWidget) MainScreen.getInstance().dialogStack.peek(), 12);
            Phone.waitFor("c's chat", 5000, () -> Phone.screen() == chat && ChatTest.view().getSelectedItem() == ChatTest.item(pc.jid()));
            Phone.settle();
            ChatTest.softMenu(10);
            Phone.waitFor("the contact to pick", 5000, () -> Phone.current() instanceof javax.microedition.lcdui.List);
            javax.microedition.lcdui.List one = (javax.microedition.lcdui.List) Phone.current();
            // The list's first command is sent with the list as it is shown.
            Phone.display().commandAction((javax.microedition.lcdui.Command) ((Vector) commands(one)).firstElement(), one);
            Phone.waitFor("the second multi-chat", 5000, () -> ChatTest.view().getSelectedItem() instanceof ContactGroup
                    && ChatTest.view().getSelectedItem() != group);
            // c's invitation names the new multi-chat, which differs from the first group.
            assertEquals(((ContactGroup) ChatTest.view().getSelectedItem()).name, joinInvited(pc));
        }
    }

    /** The picker's OK with the rows whose names hold these users checked. */
    static void pick(String... users) throws Exception
    {
        Phone.waitFor("the contacts to pick", 5000, () -> Phone.current() instanceof javax.microedition.lcdui.List);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.current();
        for (int i = 0; i < list.size(); i++)
        {
            // A row is checked when its text contains any of the given user names and unchecked
            // otherwise.
            list.setSelectedIndex(i, java.util.Arrays.stream(users).anyMatch(list.getString(i)::contains));
        }
        for (Object o : (Vector) commands(list))
        {
            // Every OK command of the list is fired; commands of other types are skipped.
            if (((javax.microedition.lcdui.Command) o).getCommandType() == javax.microedition.lcdui.Command.OK)
            {
                Phone.display().commandAction((javax.microedition.lcdui.Command) o, list);
            }
        }
    }

    /** Messages [100] -> [105] makes one multi-chat with both contacts picked; Me Area [55] -> [110] writes to the one picked for it alone. */
    @Test
    public void groupChatAndNewMessageFromTheMenus() throws Exception
    {
        String a = Peer.newName("a"), b = Peer.newName("b"), c = Peer.newName("c");
        Peer.registerFriends(a, b, c);
        try (Peer pb = Peer.login(b, "secret"); Peer pc = Peer.login(c, "secret"))
        {
            ChatTest.login(a);
            // Messages [100] and then [105] open the picker, where both b and c are checked.
            InboxTest.choose(100);
            InboxTest.choose(105);
            pick(b, c);
            Phone.waitFor("the multi-chat", 5000, () -> Phone.screen() instanceof ChatSession
                    && ChatTest.view().getSelectedItem() instanceof ContactGroup);
            String room = ((ContactGroup) ChatTest.view().getSelectedItem()).name;
            assertEquals(room, joinInvited(pb));
            assertEquals(room, joinInvited(pc));

            // From home, LEFT and FIRE open the menu where Me Area [55] and entry [110] are
            // chosen.
            SettingsTest.home();
            Phone.key(Phone.LEFT);
            Phone.key(Phone.FIRE);
            Phone.choose(InboxTest.menu(), 55);
            Phone.choose(InboxTest.menu(), 110);
            pick(c);
            Phone.enter("for c alone");
            // c receives the message as a one-to-one chat, not a room message.
            assertTrue(Peer.await(pc, ">for c alone</body>").contains("type='chat'"));
            // The ping to b's own server acts as a marker: the assertion holds only if b saw no
            // "for c alone" before the ping's answer.
            pb.send("<iq type='get' id='p'><ping xmlns='urn:xmpp:ping'/></iq>");
            assertTrue(Peer.await(pb, x -> x.contains("id='p'") || x.contains("for c alone")).contains("id='p'"));
        }
    }

    @Test
    public void invitedToAMultiChat() throws Exception
    {
        String a = Peer.newName("a"), b = Peer.newName("b");
        Peer.registerFriends(a, b);
        try (Peer pa = Peer.login(a, "secret"))
        {
            ChatTest.login(b);
            // a's multi-chat, named as the client names one, invites b: b joins it at once as a
            // multi-chat, with no chat-room row to accept
            String room = createRoom(pa, "chat" + Peer.newName("m"));
            pa.send("<message to='" + room + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + b + "@localhost'/></x></message>");
            // a sees b's presence in the room without the phone accepting anything, so the
            // invitation was joined at once.
            Peer.await(pa, "from='" + room + "/" + b + "'");
            Phone.waitFor("the multi-chat", 5000, () -> Phone.screen() instanceof ChatSession
                    && ChatTest.view().getSelectedItem() instanceof ContactGroup);
            ContactGroup group = (ContactGroup) ChatTest.view().getSelectedItem();
            assertEquals(room, group.name);
            // No chat-room row is created for a multi-chat.
            assertEquals(-1, row(Phone.field(MainScreen.getInstance(), "rosterList"), room));
            pa.send("<message to='" + room + "' type='groupchat'><body>hello b</body></message>");
            Phone.waitFor("a's message in the tab", 5000, () -> ChatTest.lines(group).contains("hello b"));

            // members [5]: a, who is present
            Phone.settle();
            ChatTest.softMenu(5);
            Phone.waitFor("the members", 5000, () -> Phone.current() instanceof javax.microedition.lcdui.List);
            javax.microedition.lcdui.List members = (javax.microedition.lcdui.List) Phone.current();
            assertEquals(1, members.size());
            assertTrue(members.getString(0).contains(a));
        }
    }

    static Object commands(javax.microedition.lcdui.Displayable d) throws Exception
    {
        // getCommands is not public on Displayable, so reflection opens it; callers cast the
        // result to Vector.
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return m.invoke(d);
    }
}

/*
 * Logs the phone in once as user a, whose contact b is, then runs media exchanges against b's
 * separate session, which each test opens and closes with try-with-resources. One test opens the
 * camera from b's contact menu, first cancelling and then taking a picture. It checks that b
 * receives an out-of-band offer whose URL serves exactly the bytes of the preview. The other
 * uploads a WAV and then a PNG over HTTP and sends each URL from b in an out-of-band message. It
 * opens each from the notice and checks that the sound plays to its end and the picture is shown.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nimbuzz.controller.datatypes.RosterItem;

import stubs.Peer;

/** J21-J23: the camera's snapshot sent as a file to a contact; a received voice message played with its bar. */
public class MediaTest
{
    /**
     * Names from Peer.newName, set once before the tests; a is the phone's user and b its contact.
     */
    private static String a, b;

    /** The phone logs in as a, whose contact b is. */
    @BeforeClass
    public static void start() throws Exception
    {
        a = Peer.newName("ma");
        b = Peer.newName("mb");
        Peer.registerFriends(a, b);
        login(a);
    }

    /** Starts the phone and logs in through the login form. */
    static void login(String user) throws Exception
    {
        Servers.standIn();
        Phone.start();
        Phone.waitFor("the language list", 10000, () -> Phone.current() instanceof javax.microedition.lcdui.List);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the login form", 10000, () -> Phone.screen() instanceof ConnectionScreen
                && !(Phone.current() instanceof StatusScreen));
        // After the language is picked, the name field takes the typing directly; two DOWN presses
        // move to the password field.
        Phone.type(user);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.type("secret");
        Phone.key(Phone.SOFT_LEFT);
        // Waits up to 15 s and treats the main screen as reached only once no status screen covers
        // it.
        Phone.waitFor("the main screen", 15000, () -> Phone.screen() instanceof MainScreen
                && !(Phone.current() instanceof StatusScreen));
    }

    /** The row of the roster that shows the user, or -1. */
    static int rowOf(MainScreen main, String user)
    {
        try
        {
            java.util.Vector rows = (java.util.Vector) Phone.field(main.rosterList, "items");
            for (int i = 0; i < rows.size(); i++)
            {
                // Matching on the user name plus "@" keeps names apart: user mb matches mb@host
                // but not mb2@host.
                if (rows.elementAt(i) instanceof RosterItem && ((RosterItem) rows.elementAt(i)).jid.startsWith(user + "@"))
                {
                    return i;
                }
            }
            return -1;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Selects the contact's row on the main screen and opens its contact menu. */
    static void openContactMenu(String user) throws Exception
    {
        MainScreen main = MainScreen.getInstance();
        // The roster's label thread opens a chat once the selection rests 800 ms on a row while
        // display pictures are on (J6); off here, so the contact menu stays in front.
        AppController.setAvatarEnabled(false);
        // Row 0 is never accepted, so the wait also covers the roster still filling.
        Phone.waitFor("the contact's row", 5000, () -> rowOf(main, user) > 0);
        // DOWN moves the selection one row at a time, at most 60 presses, until it reaches the
        // contact's row.
        for (int i = 0; i < 60 && (Integer) Phone.field(main.rosterList, "selectedIndex") < rowOf(main, user); i++)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitFor("the contact menu", 3000, () -> Phone.dialog(main) != null);
    }

    /** Moves the selection of the open menu down to the row and picks it. */
    static void pickRow(MenuWidget menu, int at) throws Exception
    {
        for (int i = 0; i < 40 && (Integer) Phone.field(menu, "rowHeight") < at; i++)
        {
            Phone.key(Phone.DOWN);
        }
        org.junit.Assert.assertEquals("the menu's selected row", at, (int) (Integer) Phone.field(menu, "rowHeight"));
        Phone.key(Phone.FIRE);
    }

    /** The text of the notice on the screen, its wrapped lines joined. */
    static String popupText() throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (Object line : (Object[]) Phone.field(AppState.getInstance().getActivePopup(), "lines"))
        {
            // Lines are joined with single spaces and no leading space, so lines "Picture" and
            // "taken" give "Picture taken".
            text.append(text.length() == 0 ? "" : " ").append(line);
        }
        return text.toString();
    }

    /** J22/J23: contact menu [92] opens the camera; its snapshot (notice 387) reaches the contact as a file offer. */
    @Test
    public void snapshotIsSentAsFileToContact() throws Exception
    {
        try (Peer pb = Peer.login(b, "secret"))
        {
            // Back closes the camera without a picture.
            openContactMenu(b);
            // The first visit cancels the camera; the preview must then still be null, so nothing
            // was captured or sent.
            Phone.choose(Phone.dialog(MainScreen.getInstance()), 92);
            Phone.waitFor("the camera", 3000, () -> Phone.current() == Controller.getInstance().getCanvas());
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the main screen", 3000, () -> Phone.current() != Controller.getInstance().getCanvas());
            assertSame(MainScreen.getInstance(), Phone.screen());
            assertEquals(null, MediaPlayerHelper.getPreviewBytes());

            openContactMenu(b);
            Phone.choose(Phone.dialog(MainScreen.getInstance()), 92);
            Phone.waitFor("the camera", 3000, () -> Phone.current() == Controller.getInstance().getCanvas());
            Phone.key(Phone.SOFT_LEFT);
            // Blocks until b's session receives a stanza in the out-of-band namespace and returns
            // its text.
            String offer = Peer.await(pb, "jabber:x:oob");
            Phone.waitFor("notice 387", 5000, () -> AppState.getInstance().getActivePopup() != null);
            byte[] picture = MediaPlayerHelper.getPreviewBytes();
            // The notice reports the picture's size in the format TextUtil.formatSize gives for
            // the preview's length.
            assertEquals("Picture taken (" + TextUtil.formatSize(picture.length) + ").", popupText());
            // The first url element's text is the address the offer points to; downloading it must
            // give exactly the preview bytes.
            Matcher url = Pattern.compile("<url[^>]*>([^<]+)</url>").matcher(offer);
            assertTrue(offer, url.find());
            try (InputStream in = new URL(url.group(1)).openStream())
            {
                assertArrayEquals(picture, in.readAllBytes());
            }
            assertSame(MainScreen.getInstance(), Phone.screen());
            Phone.key(Phone.SOFT_LEFT);
        }
    }

    /** Stores the bytes with the stand-in's files, as another user's client does; returns their URL. */
    static String upload(String name, String type, byte[] data) throws Exception
    {
        // The name goes into the query string without encoding, so callers pass plain names such
        // as voice.wav.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("service.url") + "/files?name=" + name).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", type);
        http.getOutputStream().write(data);
        try (InputStream in = http.getInputStream())
        {
            // The response body, trimmed, is the stored file's URL.
            return new String(in.readAllBytes(), "UTF-8").trim();
        }
    }

    /** J21/J23: a voice message offered out of band arrives in the inbox; opened, it plays with its bar to the end; a picture is shown. */
    @Test
    public void receivedVoiceMessagePlaysToTheEnd() throws Exception
    {
        try (Peer pb = Peer.login(b, "secret"))
        {
            byte[] wav;
            try (InputStream in = MediaTest.class.getResourceAsStream("/message.wav"))
            {
                wav = in.readAllBytes();
            }
            String url = upload("voice.wav", "audio/x-wav", wav);
            // The URL is sent both as the body and inside the out-of-band element.
            pb.send("<message to='" + a + "@" + Peer.DOMAIN + "' type='chat'><body>" + url
                    + "</body><x xmlns='jabber:x:oob'><url>" + url + "</url></x></message>");
            Phone.waitFor("the file in the inbox", 5000, () -> AppController.getUnreadCount(6) == 1);
            Phone.waitFor("the notice on the main screen", 3000, () -> AppState.notificationType != -1);
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the file screen", 3000, () -> Phone.screen() instanceof FileScreen);
            Player2 player = (Player2) Phone.field(Phone.screen(), "player");
            Player2.Bar bar = player.getProgressBar();
            // Playback has ended only when the bar is at its maximum and the player has released
            // its playback; a zero maximum is ruled out below.
            Phone.waitFor("the playback to end", 8000, () -> bar.getValue() == bar.getMaxValue() && player.getPlayback() == null);
            assertTrue(bar.getMaxValue() > 0);
            // The media was played (its length counted in seconds), not only fetched.
            assertEquals(1, Phone.field(player, "seconds"));
            // Opening the file clears its unread count.
            assertEquals(0, AppController.getUnreadCount(6));
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the main screen", 3000, () -> Phone.screen() instanceof MainScreen);

            // A picture is shown, not played.
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // A 40 by 30 RGB image is encoded as PNG in memory, so the test needs no picture file.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            String picture = upload("photo.png", "image/png", png.toByteArray());
            pb.send("<message to='" + a + "@" + Peer.DOMAIN + "' type='chat'><body>" + picture
                    + "</body><x xmlns='jabber:x:oob'><url>" + picture + "</url></x></message>");
            Phone.waitFor("the picture in the inbox", 5000, () -> AppController.getUnreadCount(6) == 1);
            Phone.waitFor("the notice on the main screen", 3000, () -> AppState.notificationType != -1);
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the file screen", 3000, () -> Phone.screen() instanceof FileScreen);
            Player2 viewer = (Player2) Phone.field(Phone.screen(), "player");
            Phone.waitFor("the picture", 5000, () -> viewer.getPicture() != null);
            // A width of 40 shows the uploaded image itself was decoded; seconds staying 0 shows
            // nothing was played.
            assertEquals(40, viewer.getPicture().getWidth());
            assertEquals(0, Phone.field(viewer, "seconds"));
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the main screen", 3000, () -> Phone.screen() instanceof MainScreen);
        }
    }
}

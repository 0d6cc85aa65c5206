package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nimbuzz.Nimbuzz;

/** J1: the MIDlet starts in the phone and shows the status screen; with no language pack its Cancel ends the program. */
public class StartTest
{
    @Test
    public void startShowsLanguageDetectionAndCancelExits() throws Exception
    {
        // A service that takes the request and never answers keeps the screen in language detection.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            System.setProperty("service.url", "http://127.0.0.1:" + silent.getLocalPort());
            Phone.start();
            assertSame(StatusScreen.class, Phone.current().getClass());
            assertEquals(StatusScreen.STATE_DETECT_LANG, StatusScreen.getCurrentState());
            assertEquals("Retrieving available languages...", Phone.field(Phone.current(), "title"));
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor("the program to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Nimbuzz.getInstance());
        }
    }
}

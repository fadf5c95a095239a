/*
 * A page's update_client anchor hands its address to the device and ends the program.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import stubs.StandInServer;

public class UpdateClientTest {
    private static StandInServer server;
    private static final Vector<String> deviceMessages = new Vector<String>();

    @BeforeClass
    public static void start() {
        Message.addListener((level, title, text, error) -> deviceMessages.add(text));
        server = startServer();
        startClient();
        waitForMainMenu();
    }

    @Test
    public void updateAnchorRequestsTheAddressAndEnds() {
        waitFor("channel 1", () -> server.send(1, 8, "show a=update"), 5000);
        waitFor("the update page", () -> GameManager.currentScreen == Actions.mainPage, 5000);
        tapView(Actions.mainPage, findView(Actions.mainPage, Anchor.class));
        waitFor("the device request", () -> deviceMessages.size() > 0, 5000);
        assertEquals("MIDlet requests that the device handle the following URL: http://127.0.0.1/client.jad",
                     deviceMessages.get(0));
        assertTrue("the program ends", !BuildInfo.running);
    }
}

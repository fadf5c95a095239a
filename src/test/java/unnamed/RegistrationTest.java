/*
 * Registration and world list with the stand-in servers running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.Packet;
import stubs.StandInServer;

public class RegistrationTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() {
        server = startServer();
        startClient();
    }

    @Test
    public void startUpFormBuildsTheMainMenuFromTheServersObjects() throws Exception {
        assertNotNull("handshake on channel 2", server.waitFor(2, 11, 10000));
        waitFor("the start-up form", () -> server.formPosts().size() > 0, 10000);
        Map fields = server.formPosts().get(0).fields;
        assertEquals("1", fields.get("partId"));
        assertEquals("en", fields.get("lng"));
        assertEquals("240", fields.get("ScreenW"));
        assertEquals("320", fields.get("ScreenH"));
        assertEquals("MicroEmulator", fields.get("Device"));
        assertTrue("unregistered: no userId", !fields.containsKey("userId"));

        // the logo scene's red bar, sampled while the world list and the batches come in
        java.util.List<Integer> bars = new java.util.ArrayList<Integer>();
        waitFor("the main menu", () -> {
            int bar = logoBar();
            if (bars.isEmpty() || bars.get(bars.size() - 1) != bar) {
                bars.add(bar);
            }
            return GameManager.currentScreen == scene("mainmenu");
        }, 15000);
        assertNotNull("channel 1 opened after the world list", server.waitFor(1, 11, 5000));
        waitFor("the world's ten objects", () -> scene("mainmenu").views.size() == 10, 5000);
        waitForMainMenu();
        waitFor("the menu's background, not the logo under it", () -> pixel(screen(), 120, 160) == 0x101030, 3000);
        bars.add(logoBar());
        for (int i = 1; i < bars.size(); i++) {
            assertTrue("the logo's bar never shrinks: " + bars, bars.get(i) >= bars.get(i - 1));
        }
        assertTrue("the bar grew while the batches came in: " + bars, bars.stream().filter(w -> w > 0).distinct().count() >= 2);
        String batches = "";
        for (Packet request : server.received(2, 100)) {
            if (request.intField(0) % 100 == 1) {
                batches += request.stringField(1) + "&";
            }
        }
        for (String name : new String[] {"world_1", "obj_2", "view_1", "img_1"}) {
            assertTrue(name + " asked in a batch: " + batches, batches.indexOf("=" + name + "&") > 0);
        }
    }

    /** Width of the red bar along the bottom row of the logo scene. */
    private static int logoBar() {
        int[] logo = screen(scene("logo"));
        int width = 0;
        while (width < Globals.screenWidth && pixel(logo, width, Globals.screenHeight - 1) == 0xFF0000) {
            width++;
        }
        return width;
    }
}

/*
 * The main menu, driven by keys and taps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;
import stubs.Packet;
import stubs.StandInServer;

public class MainMenuTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() {
        server = startServer();
        startClient();
        waitForMainMenu();
    }

    private static int selected() {
        return scene("mainmenu").selected.objectId;
    }

    @Test
    public void keysMoveTheHighlightAndFireRunsAPageQuery() throws Exception {
        assertEquals("Play is selected first", 1000001, selected());
        press('6');
        assertEquals("right of Play: Exit", 1000002, selected());
        press('4');
        press('8');
        assertEquals("below Play: ShowWorld", 1000003, selected());
        press('2');
        assertEquals("key 2 goes up", 1000001, selected());
        press('8');
        press('8');
        assertEquals(1000005, selected());
        press(KEY_FIRE);
        Packet request = server.waitFor(2, 100, 5000);
        while (request != null && request.intField(0) % 100 != 2) {
            request = server.waitFor(2, 100, 5000);
        }
        assertNotNull("a page request", request);
        assertTrue(request.stringField(1), request.stringField(1).indexOf("&a=index&") > 0);
        waitFor("the page", () -> GameManager.currentScreen == Actions.mainPage, 5000);
        press(SOFT_RIGHT);
        waitFor("the page closed", () -> GameManager.currentScreen == scene("mainmenu"), 5000);
    }

    @Test
    public void tapsRunObjects() throws Exception {
        tap(30, 80);
        assertTrue("ShowWorld pushes the shop", GameManager.currentScreen == scene("shop"));
        waitFor("the shop's Close tag", () -> scene("shop").getView(1000001) != null && scene("shop").getView(1000001).initialized, 3000);
        tap(90, 110);
        assertTrue("the Close tag pops it", GameManager.currentScreen == scene("mainmenu"));
        tap(110, 130);
        Packet click = clickOn(1000006);
        assertEquals("mainmenu", click.stringField(3));
    }

    @Test
    public void tapOnOverlappingLabelledObjectsOpensThePopup() throws Exception {
        waitFor("the labels", () -> scene("mainmenu").getView(1000008).name != null, 5000);
        tap(50, 190);
        assertTrue("menuselect popup", GameManager.currentScreen == scene("menuselect"));
        assertEquals("a caption and an icon for each label", 4, scene("menuselect").views.size());
        for (int top : new int[] {80, 150}) {
            // an entry at 95,top: its background (obj_10, 32x32 brown), the icon 4,4 from it (obj_17, 64x32
            // yellow) under it, its caption (white) 36,8 from it over the icon
            waitFor("the entry's background, icon and caption", () -> {
                int[] popup = screen();
                return pixel(popup, 100, top + 20) == 0x784614 && pixel(popup, 150, top + 30) == 0xDCC800
                    && ChatTest.count(popup, 0xFFFFFF, 131, top + 4, 163, top + 24) > 0;
            }, 3000);
        }
        tap(100, 85);
        assertTrue("picking pops the popup", GameManager.currentScreen == scene("mainmenu"));
        clickOn(1000007, 1000008);
    }

    /** The object click (16) the server gets for that object. */
    private static Packet clickOn(int id, int... orId) throws Exception {
        for (Packet click; (click = server.waitFor(1, 16, 5000)) != null; ) {
            if (click.intField(0) == id || orId.length > 0 && click.intField(0) == orId[0]) {
                return click;
            }
        }
        throw new AssertionError("no packet 16 for " + id);
    }
}

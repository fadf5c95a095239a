/*
 * J11: pages from the content channel: text, links, images, inputs, selects, forms, back/close, act, world, 2dcontrol.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ClientHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.StandInServer;

public class PageTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() {
        server = startServer();
        startClient();
        waitFor("the main menu", () -> GameManager.currentScreen == scene("mainmenu"), 20000);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        System.out.println("verbose=" + Globals.verbose);
        press(56); press(56); press(KEY_FIRE);
        sleep(3000);
        for (stubs.Packet q : server.received(2, 100)) System.out.println("REQ " + q.intField(0) + " " + q.stringField(1));
        System.out.println("screen " + GameManager.currentScreen);
        waitFor("index page", () -> GameManager.currentScreen == Actions.mainPage, 10000);
        System.out.println("TEXT " + pageText(Actions.mainPage));
        sleep(2000);
        dump(field(field(Actions.mainPage, "currentPage"), "root"), "");
    }

    static void dump(Object v, String ind) {
        BaseView b = (BaseView) v;
        System.out.println(ind + v.getClass().getSimpleName() + " " + b.bounds.x + "," + b.bounds.y + " " + b.bounds.width + "x" + b.bounds.height);
        for (int i = 0; b.children != null && i < b.childCount; i++) dump(b.children[i], ind + "  ");
    }
}

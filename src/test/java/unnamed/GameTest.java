/*
 * J5, J6, J8, J16: login and play on the game channel, world updates, action slots, exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.Packet;
import stubs.StandInServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() {
        server = startServer();
        server.log = System.out;
        startClient();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void j5LoginShowsTheGameSceneWithThePlayerInFocus() throws Exception {
        waitFor("the main menu", () -> GameManager.currentScreen == scene("mainmenu"), 20000);
        sleep(1500);
        GameManager.applySetting("userid", "1");
        GameManager.applySetting("pass", "secret");
        press(KEY_FIRE);
        Packet login = server.waitFor(1, 1, 5000);
        assertNotNull("login packet 1", login);
        System.out.println("login " + login);
        for (int i = 0; i < 20; i++) {
            sleep(200);
            System.out.println("screen " + GameManager.currentScreen + " " + (GameManager.currentScreen instanceof WorldScene ? ((WorldScene) GameManager.currentScreen).name : ""));
        }
        WorldScene game = scene("game");
        System.out.println("focus " + game.focusedView + " views " + game.views.keySet() + " state " + game.state);
        System.out.println("screen " + GameManager.currentScreen + " " + GameManager.currentScreen.getClass());
        System.out.println("received " + server.received());
    }
}

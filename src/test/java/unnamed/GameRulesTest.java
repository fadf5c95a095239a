/*
 * Rules of login and play: a refused login and a retry, status 14 without and with restart, move
 * sequence numbers, and remove with id 0 (all objects).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.Packet;
import stubs.StandInServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRulesTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() {
        server = startServer();
        startClient();
    }

    @Test
    public void a_refusedLoginShowsTheServersMessageThenPlayCanBeRetried() throws Exception {
        waitForMainMenu();
        waitFor("the labels", () -> scene("mainmenu").getView(1000008).name != null, 5000);
        press(KEY_FIRE);
        Packet login = server.waitFor(1, 1, 5000);
        assertEquals("no saved account: user 0", 0, login.intField(0));
        assertEquals("and the default password", "1", login.stringField(1));
        waitFor("the message box", () -> GameManager.currentScreen == Actions.messagePage, 3000);
        assertEquals("Wrong user id or password|", pageText(Actions.messagePage));
        assertNull("no player", scene("game").focusedView);
        press(SOFT_RIGHT);
        playAs(1, "secret");
        assertEquals(1001, scene("game").focusedView.objectId);
    }

    @Test
    public void b_status14WithoutRestartKeepsTheLoadingScreen() throws Exception {
        waitFor("the login's answer to 14 1", () -> server.received(1, 14).size() == 1, 5000);
        int answers = 1;
        server.send(1, 14, 0);
        waitFor("the loading screen", () -> GameManager.currentScreen == scene("loading"), 2000);
        sleep(1000);
        assertEquals("no answer to 14 0", answers, server.received(1, 14).size());
        assertTrue(GameManager.currentScreen == scene("loading"));
        server.send(1, 14, 1);
        waitFor("14 1 is answered", () -> server.received(1, 14).size() == answers + 1, 3000);
        assertEquals(1, server.received(1, 14).get(answers).intField(0));
        waitFor("the game again", () -> GameManager.currentScreen == scene("game"), 2000);
    }

    @Test
    public void c_movesWithOlderSequenceNumbersAreIgnored() throws Exception {
        Actor other = scene("game").getView(2000002);
        server.send(1, 4, 2000002, 5000, 70, 70, 0, 0, 0, 0);
        waitFor("a move", () -> other.getPosX() == 70, 2000);
        server.send(1, 4, 2000002, 4000, 80, 80, 0, 0, 0, 0);
        // a ping behind the older move: once it is answered, that move has been handled
        server.send(1, 18, 4242, 0);
        waitFor("the ping's answer", () -> server.received(1, 18).stream().anyMatch(p -> p.intField(0) == 4242), 2000);
        assertEquals("the older move was skipped", 70, other.getPosX());
        server.send(1, 4, 2000002, 5001, 90, 90, 0, 0, 0, 0);
        waitFor("the next newer move", () -> other.getPosX() == 90, 2000);
        server.send(1, 4, 2000002, 900, 100, 100, 0, 0, 0, 0);
        waitFor("a number more than 4000 lower has wrapped", () -> other.getPosX() == 100, 2000);
        server.send(1, 4, 2000002, 0, 110, 110, 0, 0, 0, 0);
        waitFor("0 always moves", () -> other.getPosX() == 110, 2000);
        server.sendText("1 4 2000002 0 ~ ~ 0 0 0 0");
        // a frame whose first varint is negative is decrypted, and its code is read after that mark
        server.send(1, -1, 18, 4243, 0);
        waitFor("the encrypted ping's answer", () -> server.received(1, 18).stream().anyMatch(p -> p.intField(0) == 4243), 2000);
        assertEquals("no position and no speed keep the position", 110, other.getPosX());
    }

    @Test
    public void d_removeWithIdZeroRemovesAll() throws Exception {
        WorldScene game = scene("game");
        server.send(1, 5, 2000002);
        waitFor("one removed", () -> game.getView(2000002) == null, 2000);
        assertNotNull(game.getView(2000001));
        server.send(1, 5, 0);
        waitFor("all removed", () -> game.views.size() == 0, 2000);
    }
}

/*
 * Login and play on the game channel (channel 1), world updates from the game
 * server, action slots, and exit, with the stand-in's account 1 "secret".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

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
        startClient();
    }

    @Test
    public void a_loginShowsTheGameSceneWithThePlayerInFocus() throws Exception {
        waitForMainMenu();
        assertEquals("Play", scene("mainmenu").selected.getSpriteName());
        // the menu labels (stand-in @world_1) have come on channel 1
        waitFor("the labels", () -> scene("mainmenu").getView(1000008).name != null, 5000);
        // the account as a page's <data name="userid"/"pass"> tags store it
        GameManager.applySetting("userid", "1");
        GameManager.applySetting("pass", "secret");
        press(KEY_FIRE);
        Packet login = server.waitFor(1, 1, 5000);
        assertNotNull("login packet 1", login);
        assertEquals(1, login.intField(0));
        assertEquals("secret", login.stringField(1));
        assertEquals(240, login.intField(2));
        waitFor("the loading scene for status 14", () -> GameManager.currentScreen == scene("loading"), 5000);
        Packet status = server.waitFor(1, 14, 15000);
        assertNotNull("the client answers 14", status);
        assertEquals(1, status.intField(0));
        WorldScene game = scene("game");
        waitFor("the game scene", () -> GameManager.currentScreen == game, 5000);
        assertNotNull("the player is in focus", game.focusedView);
        assertEquals("the player's object id from the server", 1001, game.focusedView.objectId);
        assertEquals("playing", 1, game.state);
        waitFor("the camera on the player", () -> game.cameraX == 120 - 110 && game.cameraY == 160 - 150, 2000);
        assertEquals("the main menu is cleared", 0, scene("mainmenu").views.size());
    }

    @Test
    public void b_worldUpdatesChangeTheScene() throws Exception {
        WorldScene game = scene("game");
        Actor player = game.focusedView;
        server.send(1, 3, 2000010, 17, 60, 100, 0, 0, 0, 0, 0, 1);
        waitFor("3 creates", () -> game.getView(2000010) != null, 2000);
        Actor made = game.getView(2000010);
        assertEquals(60, made.getPosX());
        assertEquals(100, made.getPosY());
        server.send(1, 4, 2000010, 5, 80, 110, 0, 0, 0, 0);
        waitFor("4 moves", () -> made.getPosX() == 80 && made.getPosY() == 110, 2000);
        server.send(1, 5, 2000010);
        waitFor("5 removes", () -> game.getView(2000010) == null, 2000);

        Actor other = game.getView(2000002);
        server.send(1, 20, 2000002, 1001, 10, -20);
        waitFor("20 attaches", () -> other.parent == player, 2000);
        assertEquals(player.getPosX() + 10, other.getPosX());
        server.send(1, 20, 2000002, 0, 0, 0);
        waitFor("20 with no target detaches", () -> other.parent == null, 2000);
        java.util.Vector children = (java.util.Vector) field(player, "children");
        assertTrue("and leaves the player's children", children == null || !children.contains(other));
        server.send(1, 21, 2000002, 0, "0 11 Sword 17 sword", 0, 0, 0, 10);
        waitFor("21 names", () -> "0 11 Sword 17 sword".equals(other.name), 2000);
        server.send(1, 22, 2000002, 13);
        waitFor("22 sets the state", () -> other.animState == 13, 2000);
        server.send(1, 28, 2000002, 0);
        waitFor("28 hides", () -> !other.visible, 2000);

        int cameraX = game.cameraX;
        int cameraY = game.cameraY;
        server.send(1, 23, 0, 2, 7, 3, 400, 0, 0, 400);
        waitFor("23 shakes the camera", () -> game.cameraX == cameraX + 7 && game.cameraY == cameraY + 3, 2000);
        waitFor("the shake ends", () -> game.cameraX == cameraX && game.cameraY == cameraY, 3000);

        // an edge indicator (obj_31) for a point straight above the screen's centre
        server.send(1, 3, 5000, 31, game.cameraX + 120, -1000, 0, 0, 10, 0, 0, 1);
        waitFor("the indicator at the top edge", () -> game.getView(5000) != null && game.getView(5000).getPosY() == 0, 3000);
        assertEquals("in the middle of it", 120, game.getView(5000).getPosX());

        server.send(1, 27, 2);
        waitFor("27 hides the aim marker", () -> !player.drawInfo.path.visible, 2000);
        server.send(1, 27, 1);
        waitFor("27 shows it", () -> player.drawInfo.path.visible, 2000);

        server.send(1, 24, "shop");
        server.send(1, 3, 2000020, 17, 30, 30, 0, 0, 0, 0, 0, 1);
        server.send(1, 24, "game");
        waitFor("24 sends objects to the shop", () -> scene("shop").getView(2000020) != null, 2000);
        assertNull(game.getView(2000020));
        server.send(1, 25, "shop");
        waitFor("25 shows the shop", () -> GameManager.currentScreen == scene("shop"), 2000);
        server.send(1, 26, "shop");
        waitFor("26 hides it", () -> GameManager.currentScreen == game, 2000);

        server.send(1, 29, "Second", "hello");
        waitFor("29 reaches the chat panel", () -> game.attributes.lastLine != null
                && "hello".equals(field(game.attributes.lastLine, "text")), 2000);

        server.send(1, 18, 77, 0);
        Packet pong = server.waitFor(1, 18, 2000);
        assertNotNull("18 is answered", pong);
        assertEquals(77, pong.intField(0));
    }

    @Test
    public void c_actionSlotsFireAndCycle() throws Exception {
        WorldScene game = scene("game");
        server.send(1, 8, "cmd_action_menu +-1 21 Punch 17 punch|1 22 Kick 17 kick");
        waitFor("two slots, the first current", () -> ((Integer) field(game, "currentSlot")) == 0
                && ((LayoutItem[]) field(game, "slots"))[1] != null, 2000);
        press(KEY_FIRE);
        Packet action = server.waitFor(1, 7, 2000);
        assertNotNull("FIRE sends 7", action);
        assertEquals(21, action.intField(0));
        assertEquals(120, action.intField(1));
        assertEquals(160, action.intField(2));
        assertEquals("punch", action.stringField(5));
        press(SOFT_RIGHT);
        Packet cell = server.waitFor(1, 15, 2000);
        assertNotNull("the right soft key sends 15", cell);
        assertEquals(2, cell.intField(0));
        assertEquals("the next slot's action", 22, cell.intField(1));
        press(KEY_FIRE);
        action = server.waitFor(1, 7, 2000);
        assertEquals(22, action.intField(0));
        assertEquals("kick", action.stringField(5));
    }

    @Test
    public void d_exitClearsTheGameScene() throws Exception {
        WorldScene game = scene("game");
        // the game server gives the game a HUD Exit object (main menu type 3) at screen 150,250
        server.send(1, 3, 700, 3, 150, 250, 0, 0, 0, 0, 0, 1);
        waitFor("the Exit object", () -> game.getView(700) != null && game.getView(700).initialized, 3000);
        assertTrue(game.views.size() > 2);
        tap(160, 260);
        waitFor("Exit clears the game scene", () -> game.views.size() == 0, 2000);
    }
}

/*
 * Movement of the player in the game scene: keys with the template's speed, friction and
 * collisions, the camera that keeps it on screen while HUD objects stay and are hit where they are
 * drawn, a tap that walks it, position packets 6, and a size change that sends 17.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import java.util.List;
import main.CMidlet;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.Packet;
import stubs.StandInServer;

public class MovementTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() {
        server = startServer();
        startClient();
        playAs(1, "secret");
    }

    @Test
    public void keysAndTapsMoveThePlayerAndTheServerHearsOfIt() throws Exception {
        WorldScene game = scene("game");
        Actor player = game.focusedView;
        assertEquals(120, player.getPosX());
        // a HUD object (id below Util.minObjectId, moveMode 0) at screen 150,250: obj_7, magenta, sends 16 when hit
        server.send(1, 3, 700, 7, 150, 250, 0, 0, 0, 0, 0, 1);
        waitFor("the HUD object drawn at its screen spot", () -> pixel(screen(), 160, 260) == 0xBE00BE, 3000);
        // obj_1: speed cap 80, friction 200; the static obstacle obj_14 (32x32) stands at x 200
        CMidlet.Canvas.keyPressed('6');
        sleep(500);
        assertEquals("key 6 pushes right up to the template's cap", 80.0F, player.velX, 0.01F);
        assertTrue("moved right", player.getPosX() > 135);
        sleep(1000);
        assertEquals("stopped by the obstacle, its 16 px width before x 200", 183, player.getPosX(), 1);
        CMidlet.Canvas.keyReleased('6');
        // at rest as the code counts it: a speed within 0.001 neither moves nor takes friction
        waitFor("friction stops it", () -> !Actor.isSignificant(player.velX), 1000);
        waitFor("the camera follows", () -> game.cameraX == player.getPosX() - 110, 1000);
        int[] shown = screen();
        assertEquals("the player drawn mid-screen, where the camera puts it", 0xFFFFFF, pixel(shown, 110 + 8, 150 + 8));
        assertEquals("the obstacle drawn beside it", 0x808080, pixel(shown, 200 - game.cameraX + 4, 160 - game.cameraY + 28));
        assertEquals("the HUD object still at its screen spot", 0xBE00BE, pixel(shown, 160, 260));
        tap(160, 260);
        assertEquals("a tap where the HUD object is drawn hits it", 700, server.waitFor(1, 16, 2000).intField(0));
        waitFor("packet 6 with the new position", () -> {
            List<Packet> moves = server.received(1, 6);
            return moves.size() > 0 && moves.get(moves.size() - 1).intField(0) == player.getPosX();
        }, 11000);

        int y = player.getPosY();
        hold('2', 400);
        waitFor("key 2 moves up the screen", () -> !Actor.isSignificant(player.velY) && player.getPosY() < y - 10, 2000);

        int x = player.getPosX();
        int targetX = game.cameraX + 40;
        int targetY = game.cameraY + 200;
        tap(40, 200);
        // the walk ends where the player's (37, 80) foot point is within 10 px of the spot
        waitFor("a tap walks there", () -> !Actor.isSignificant(player.velX) && !Actor.isSignificant(player.velY)
                && Math.abs(player.getPosX() + 37 - targetX) <= 10 && Math.abs(player.getPosY() + 80 - targetY) <= 10, 5000);
        assertTrue(player.getPosX() < x - 30);
        waitFor("packet 6 with the walked-to position", () -> {
            List<Packet> moves = server.received(1, 6);
            Packet last = moves.get(moves.size() - 1);
            return last.intField(0) == player.getPosX() && last.intField(1) == player.getPosY();
        }, 2000);

        x = player.getPosX();
        CMidlet.Canvas.sizeChanged(200, 300);
        Packet size = server.waitFor(1, 17, 2000);
        CMidlet.Canvas.sizeChanged(240, 320);
        assertNotNull("a size change sends 17", size);
        assertEquals(200, size.intField(0));
        assertEquals(300, size.intField(1));
        assertEquals("the player stays where it is", x, player.getPosX());
    }
}

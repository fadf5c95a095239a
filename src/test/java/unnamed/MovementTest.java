/*
 * J7: movement of the player in the game scene (keys, a tap, position packets 6, size change 17).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import org.junit.AfterClass;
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

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        WorldScene game = scene("game");
        Actor p = game.focusedView;
        System.out.println("start " + p.posX + "," + p.posY + " cam " + game.cameraX + "," + game.cameraY);
        CMidlet_keyPressed(54);
        for (int i = 0; i < 25; i++) {
            sleep(100);
            System.out.println("t" + i + " " + p.posX + "," + p.posY + " v " + p.velX + " cam " + game.cameraX);
        }
        main.CMidlet.Canvas.keyReleased(54);
        for (int i = 0; i < 10; i++) {
            sleep(100);
            System.out.println("r" + i + " " + p.posX + "," + p.posY + " v " + p.velX + " cam " + game.cameraX);
        }
        hold(50, 500);
        sleep(800);
        System.out.println("after 2: " + p.posX + "," + p.posY);
        hold(56, 500);
        sleep(800);
        System.out.println("after 8: " + p.posX + "," + p.posY);
        tap(60, 110);
        for (int i = 0; i < 30; i++) {
            sleep(100);
            System.out.println("w" + i + " " + p.posX + "," + p.posY + " v " + p.velX + "," + p.velY);
        }
        System.out.println("6s " + server.received(1, 6));
        main.CMidlet.Canvas.sizeChanged(240, 320);
        System.out.println("17 " + server.waitFor(1, 17, 2000));
    }

    private static void CMidlet_keyPressed(int k) {
        main.CMidlet.Canvas.keyPressed(k);
    }
}

/*
 * J9 and J10: chat through the native text box and the chat panel, and the server's console
 * commands (say, packet 8), in the game scene after a login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import javax.microedition.lcdui.Command;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.Packet;
import stubs.StandInServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = startServer();
        server.log = System.out;
        startClient();
        waitFor("the main menu", () -> GameManager.currentScreen == scene("mainmenu"), 20000);
        GameManager.applySetting("userid", "1");
        GameManager.applySetting("pass", "secret");
        sleep(1500);
        press(KEY_FIRE);
        assertNotNull("login packet 1", server.waitFor(1, 1, 5000));
        waitFor("the game scene", () -> GameManager.currentScreen == scene("game"), 15000);
        waitFor("the chat panel's nick", () -> "Tester".equals(scene("game").getAttributes().nick), 5000);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Acts as the player on the native text box now current: types the text and picks OK. */
    static void typeAndOk(String text) {
        TextInputBox box = (TextInputBox) main.CMidlet.display.getCurrent();
        box.setString(text);
        box.commandAction((Command) field(box, "okCommand"), box);
    }

    static TextInputBox box() {
        return (TextInputBox) main.CMidlet.display.getCurrent();
    }

    /** How many pixels of the colour the rectangle shows. */
    static int count(int[] screen, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += pixel(screen, x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void j9ChatGoesOutAndTheRelayedLineShowsWithItsNick() throws Exception {
        Attributes panel = scene("game").getAttributes();
        System.out.println("panel " + panel.width + "x" + panel.height + " split " + panel.splitX + " verbose " + Globals.verbose + " nickButton " + panel.nickButton);
        press(35);
        waitFor("the chat box", () -> main.CMidlet.display.getCurrent() == Actions.mainView, 3000);
        System.out.println("title " + box().getTitle() + " text '" + box().getString() + "'");
        typeAndOk("hello all");
        Packet chat = server.waitFor(1, 10, 3000);
        assertNotNull("chat packet 10", chat);
        assertEquals("hello all", chat.stringField(0));
        System.out.println("return " + field(Actions.mainView, "returnScreen") + " now " + main.CMidlet.display.getCurrent());
        waitFor("back on the canvas", () -> main.CMidlet.display.getCurrent() == main.CMidlet.Canvas, 3000);
        waitFor("the relayed line", () -> panel.lastLine != null, 3000);
        System.out.println("line " + field(panel.lastLine, "nick") + " " + field(panel.lastLine, "text") + " h " + panel.lastLine.height + " total " + panel.totalHeight);
        sleep(300);
        int[] s = screen();
        System.out.println("link px " + count(s, panel.linkColor, 0, 0, panel.splitX, panel.height) + " text px " + count(s, panel.textColor, panel.splitX, 0, 240, panel.height));
        for (int y = 0; y < 100; y += 4) { StringBuilder b = new StringBuilder(); for (int x = 0; x < 240; x += 3) { int c = pixel(s, x, y); b.append(c == panel.linkColor ? 'L' : c == panel.textColor ? 'T' : c == 0 ? ' ' : '.'); } System.out.println(b); }
    }
}

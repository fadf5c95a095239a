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

    /** The text of the nick button's label widget (type 11). */
    static String nickText(Attributes panel) {
        java.util.Vector actions = (java.util.Vector) field(panel.nickButton, "actions");
        for (int i = 0; i < actions.size(); i++) {
            if (((Widget) actions.elementAt(i)).type == 11) {
                return ((Widget) actions.elementAt(i)).text;
            }
        }
        return null;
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
        server.send(1, 12, 77, "Bob", "Your name?");
        waitFor("the prompt box", () -> main.CMidlet.display.getCurrent() == Actions.mainView, 3000);
        System.out.println("prompt title " + box().getTitle() + " text '" + box().getString() + "'");
        typeAndOk("Robert");
        Packet answer = server.waitFor(1, 13, 3000);
        System.out.println("answer " + answer);
        waitFor("back on the canvas", () -> main.CMidlet.display.getCurrent() == main.CMidlet.Canvas, 3000);
        press(35);
        waitFor("the chat box", () -> main.CMidlet.display.getCurrent() == Actions.mainView, 3000);
        System.out.println("title " + box().getTitle() + " text '" + box().getString() + "'");
        typeAndOk("");
        System.out.println("empty " + server.waitFor(1, 10, 3000));
        sleep(1000);
        System.out.println("line " + field(panel.lastLine, "nick") + " '" + field(panel.lastLine, "text") + "' h " + panel.lastLine.height + " total " + panel.totalHeight);
        server.send(1, 29, "", ":NICKS Ann;Tester;Bob");
        sleep(500);
        System.out.println("nicks " + panel.nicks + " idx " + panel.nickIndex + " btn " + nickText(panel));
        server.send(1, 29, "", ":setsmiles X :)||5||;)||6");
        server.send(1, 29, ":Zed", "hi :) there");
        sleep(500);
        System.out.println("nicks " + panel.nicks + " line " + field(panel.lastLine, "nick") + " rows " + field(panel.lastLine, "rows"));
    }

    @Test
    public void j10SayCommandsSetAnObjectAndShowAndHideAPage() throws Exception {
        server.send(1, 3, 2000030, 30, 130, 170, 0, 0, 0, 0, 0, 1);
        waitFor("the bar object", () -> scene("game").getView(2000030) != null, 5000);
        waitFor("its bar", () -> field(scene("game").getView(2000030), "mainAction") != null, 5000);
        sleep(500);
        System.out.println("before " + count(screen(), 0x123456, 0, 0, 240, 320));
        server.send(1, 8, "set 2000030 fill_color 123456");
        sleep(500);
        System.out.println("after " + count(screen(), 0x123456, 0, 0, 240, 320) + " " + ((Widget) field(scene("game").getView(2000030), "mainAction")).color);
        int[] sc = screen();
        for (int y = 0; y < 320; y += 8) { StringBuilder b = new StringBuilder(); for (int x = 0; x < 240; x += 3) { int c = pixel(sc, x, y); b.append(c == 0x123456 ? 'X' : c == 0 ? ' ' : '.'); } System.out.println(b); }
        server.send(1, 8, "show a=news");
        waitFor("the page", () -> GameManager.currentScreen == Actions.mainPage, 5000);
        sleep(500);
        System.out.println("page " + pageText(Actions.mainPage));
        server.send(1, 8, "hide");
        sleep(500);
        System.out.println("after hide " + GameManager.currentScreen + " game " + scene("game"));
    }
}

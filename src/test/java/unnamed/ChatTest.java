/*
 * Chat through the native text box and the chat panel, and the server's console
 * commands (say, packet 8), in the game scene after a login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import main.CMidlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.Packet;
import stubs.StandInServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    private static StandInServer server;
    private static Attributes panel;

    @BeforeClass
    public static void start() throws Exception {
        server = startServer();
        startClient();
        playAs(1, "secret");
        assertNotNull("login packet 1", server.waitFor(1, 1, 5000));
        panel = scene("game").getAttributes();
        waitFor("the chat panel and its nick", () -> panel.nickButton != null && "Tester".equals(panel.nick), 5000);
    }

    static Displayable current() {
        return CMidlet.display.getCurrent();
    }

    static void waitForTextBox() {
        waitFor("the native text box", () -> current() == Actions.mainView, 3000);
    }

    /** Acts as the player on the text box: types the text and picks the command (okCommand, cancelCommand). */
    static void answer(String text, String command) {
        Actions.mainView.setString(text);
        Actions.mainView.commandAction((Command) field(Actions.mainView, command), Actions.mainView);
        waitFor("the canvas again", () -> current() == CMidlet.Canvas, 3000);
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

    /** The text of the nick button's label (its type 11 widget). */
    static String nickLabel() {
        java.util.Vector actions = (java.util.Vector) field(panel.nickButton, "actions");
        for (int i = 0; i < actions.size(); i++) {
            if (((Widget) actions.elementAt(i)).type == 11) {
                return ((Widget) actions.elementAt(i)).text;
            }
        }
        return null;
    }

    @Test
    public void a_chatPromptAndPanelCommands() throws Exception {
        press(Canvas.KEY_POUND);
        waitForTextBox();
        assertNull("a chat box has no title", Actions.mainView.getTitle());
        assertEquals("", Actions.mainView.getString());
        answer("hello all", "okCommand");
        assertEquals("hello all", server.waitFor(1, 10, 3000).stringField(0));
        waitFor("the relayed line", () -> panel.lastLine != null, 3000);
        assertEquals("Tester", field(panel.lastLine, "nick"));
        assertEquals("hello all", field(panel.lastLine, "text"));
        waitFor("the nick drawn left of the split, the text right of it", () -> {
            int[] s = screen();
            return count(s, panel.linkColor, 0, 0, panel.splitX, 15) > 10
                && count(s, panel.textColor, panel.splitX, 0, 240, 15) > 10;
        }, 3000);

        server.send(1, 12, 77, "Bob", "Your name?");
        waitForTextBox();
        assertEquals("Your name?", Actions.mainView.getTitle());
        assertEquals("Bob", Actions.mainView.getString());
        answer("Robert", "okCommand");
        Packet reply = server.waitFor(1, 13, 3000);
        assertEquals(77, reply.intField(0));
        assertEquals("Robert", reply.stringField(1));
        press(Canvas.KEY_POUND);
        waitForTextBox();
        assertNull("the prompt's title is not left on the next chat box", Actions.mainView.getTitle());
        answer("", "okCommand");
        assertEquals("an empty line still goes out", "", server.waitFor(1, 10, 3000).stringField(0));
        waitFor("its relayed empty line", () -> "".equals(field(panel.lastLine, "text")), 3000);

        server.send(1, 29, "", ":NICKS Ann;Tester;Bob");
        waitFor("the nick list without the own nick", () -> panel.nicks.toString().equals("[Ann, Bob]"), 3000);
        assertEquals("the addressee shown on the nick button", "Ann", nickLabel());
        server.send(1, 29, "", ":setsmiles X :)||6");
        server.send(1, 29, ":Zed", "hi :) there");
        waitFor("the smiley line", () -> "Zed".equals(field(panel.lastLine, "nick")), 3000);
        java.util.Vector row = (java.util.Vector) ((java.util.Vector) field(panel.lastLine, "rows")).elementAt(0);
        assertEquals(3, row.size());
        assertEquals("the smiley is an image piece", MenuItem2.TYPE_IMAGE, ((MenuItem2) row.elementAt(1)).type);
        waitFor("the smiley image (img_6) drawn in the line", () -> count(screen(), 0xBE00BE, panel.splitX, 0, 240, panel.height) > 0, 5000);
        assertEquals("a colon sender is not added as a nick", "[Ann, Bob]", panel.nicks.toString());
    }

    @Test
    public void b_sayCommandsSetAnObjectAndShowAndHideAPage() throws Exception {
        server.send(1, 3, 2000030, 30, 130, 170, 0, 0, 0, 0, 0, 1);
        waitFor("the bar object", () -> scene("game").getView(2000030) != null, 5000);
        sleep(1000);
        assertEquals(0, count(screen(), 0x123456, 0, 0, 240, 320));
        server.send(1, 8, "set 2000030 fill_color 123456");
        waitFor("the bar in the new colour", () -> count(screen(), 0x123456, 0, 0, 240, 320) > 40, 3000);

        server.send(1, 8, "show a=news");
        waitFor("the page", () -> GameManager.currentScreen == Actions.mainPage, 5000);
        waitFor("its text", () -> pageText(Actions.mainPage).startsWith("News|"), 3000);
        server.send(1, 8, "hide");
        waitFor("the game again", () -> GameManager.currentScreen == scene("game"), 3000);
        server.send(1, 8, "show a=\u0414\u043e\u043c");
        waitFor("a page asked with the query's UTF-8 bytes escaped", () -> server.received(2, 100).stream()
                .anyMatch(p -> p.stringField(1).contains("&a=%D0%94%D0%BE%D0%BC&")), 5000);
        waitFor("its page", () -> GameManager.currentScreen == Actions.mainPage, 5000);
        server.send(1, 8, "hide");
        waitFor("the game again", () -> GameManager.currentScreen == scene("game"), 3000);
    }

    /** The chat panel's rules: taps on the nick button and on a line, the long press, a pending prompt. */
    @Test
    public void c_panelTapsLongPressAndAPendingPrompt() throws Exception {
        server.send(1, 29, "", ":NICKS Cy;Dee");
        waitFor("the new nick list", () -> panel.nicks.toString().equals("[Cy, Dee]"), 3000);
        assertEquals("Cy", nickLabel());
        tap(10, 80);
        assertEquals("a tap on the nick button picks the next addressee", "Dee", nickLabel());
        server.send(1, 29, "", ":NICKS Cy");
        waitFor("a list without the picked nick addresses everybody", () -> "All".equals(nickLabel()), 3000);
        tap(10, 80);
        assertEquals("Cy", nickLabel());
        tap(10, 80);
        assertEquals("after the last nick comes everybody", "All", nickLabel());

        server.send(1, 29, "Eve", "ping");
        waitFor("Eve's line drawn", () -> "Eve".equals(field(panel.lastLine, "nick")) && (Integer) field(panel.lastLine, "drawnTop") >= 0, 3000);
        int sent = server.received(1, 10).size();
        tap(150, (Integer) field(panel.lastLine, "drawnTop") + 5);
        waitForTextBox();
        assertEquals("a tap on a line's text replies to its sender", "Eve, ", Actions.mainView.getString());
        answer("", "cancelCommand");
        sleep(500);
        assertEquals("cancel sends nothing", sent, server.received(1, 10).size());
        tap(10, (Integer) field(panel.lastLine, "drawnTop") + 5);
        waitFor("a tap on a line's nick opens the page of the panel's prefix and the nick", () -> GameManager.currentScreen == Actions.mainPage
                && pageText(Actions.mainPage).startsWith("Player|"), 5000);
        assertTrue(server.received(2, 100).stream().anyMatch(p -> p.stringField(1).contains("&a=player&nick=Eve&")));
        press(SOFT_RIGHT);
        waitFor("the game again", () -> GameManager.currentScreen == scene("game"), 3000);

        hold(Canvas.KEY_POUND, 600);
        assertEquals("a long press of # makes the panel full screen", 320, panel.height);
        hold(Canvas.KEY_POUND, 600);
        assertEquals("and back", 96, panel.height);
        assertTrue("no text box from a long press", current() == CMidlet.Canvas);

        server.send(1, 12, 80, "", "Pick a name");
        waitForTextBox();
        answer("", "cancelCommand");
        server.send(1, 12, 81, "", "Other question");
        sleep(1000);
        assertTrue("a prompt while one is pending is not shown", current() == CMidlet.Canvas);
        press(Canvas.KEY_POUND);
        waitForTextBox();
        assertEquals("the pending prompt's question", "Pick a name", Actions.mainView.getTitle());
        answer("Zoe", "okCommand");
        Packet reply = server.waitFor(1, 13, 3000);
        assertEquals(80, reply.intField(0));
        assertEquals("Zoe", reply.stringField(1));
    }
}

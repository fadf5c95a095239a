/*
 * Pages from the content channel (kind 2 markup, kind 3 images): text, links, images, an input
 * (native text box), a select (popup list), a form posted as multipart, back and close keys, act
 * close/play, a world tag's scene commands and a 2dcontrol's tabs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.microedition.lcdui.Command;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import main.CMidlet;
import stubs.FormPost;
import stubs.StandInServer;

public class PageTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() {
        server = startServer();
        startClient();
        waitForMainMenu();
    }

    @Before
    public void closeTheReader() {
        if (GameManager.currentScreen == Actions.mainPage) {
            press(SOFT_RIGHT);
            waitFor("the reader closed", () -> GameManager.currentScreen != Actions.mainPage, 5000);
        }
    }

    @Test
    public void pagesShowLinksImagesAndPostForms() throws Exception {
        // the settled menu has img_1 (Play's image); out of the cache, the page has to ask for it
        ResourceCache.CachedObjects.remove("img_1");
        // a tap on the main menu's a=index object at (20,120)
        tap(30, 130);
        waitFor("the index page", () -> GameManager.currentScreen == Actions.mainPage && text().startsWith("Stand-in pages|"), 5000);
        assertTrue(text().startsWith("Stand-in pages|Plain text, |blue text|A paragraph.|News|Name:|Side:|Save|"));
        ImageLabel image = (ImageLabel) findView(Actions.mainPage, ImageLabel.class);
        waitFor("img_1 arrives as an image (kind 3) and is drawn", () -> field(image, "image") != null
                && pixel(screen(), screenX(image) + 2, screenY(image) + 2) == 0xC80000, 5000);
        assertEquals("img_1", server.received(2, 100).stream().filter(p -> p.intField(0) % 100 == 3)
                .map(p -> p.stringField(1)).filter("img_1"::equals).findFirst().orElse(null));

        tapOn(findView(Actions.mainPage, Link.class));
        waitFor("the News page", () -> text().startsWith("News|"), 5000);
        press(SOFT_LEFT);
        waitFor("back to the index", () -> text().startsWith("Stand-in pages|"), 5000);

        TextField input = (TextField) findView(Actions.mainPage, TextField.class);
        type(input, "Alice");
        assertEquals("Alice", input.getValue());
        Select select = (Select) findView(Actions.mainPage, Select.class);
        tapOn(select);
        waitFor("the popup list", () -> (Boolean) field(field(Actions.mainPage, "listView"), "active"), 3000);
        press(-2);
        press(KEY_FIRE);
        assertEquals("r", select.getValue());
        int posts = server.formPosts().size();
        tapOn(findView(Actions.mainPage, Anchor.class));
        waitFor("the Saved page", () -> text().startsWith("Saved|"), 5000);
        FormPost post = server.formPosts().get(posts);
        assertEquals(2, post.kind);
        assertTrue(post.url, post.url.contains("&a=saved&"));
        assertEquals(map("nick", "Alice", "side", "r", "save", ""), post.fields);
        assertEquals("nick=Alice side=r|Back|", text().substring("Saved|".length()));
        press(SOFT_RIGHT);
        waitFor("the right soft key closes the page", () -> GameManager.currentScreen == scene("mainmenu"), 5000);

        open("register", "Register");
        type((TextField) findView(Actions.mainPage, TextField.class), "");
        posts = server.formPosts().size();
        tapOn(findView(Actions.mainPage, Anchor.class));
        waitFor("the Registered page", () -> text().startsWith("Registered|"), 5000);
        assertEquals("an empty input goes out empty, renamed", map("pass", "", "reg", ""), server.formPosts().get(posts).fields);

        open("tabs", null);
        CardCarousel tabs = (CardCarousel) findView(Actions.mainPage, CardCarousel.class);
        assertEquals(2, tabs.panels.size());
        assertEquals(2, tabs.items.size());
        BaseView first = (BaseView) tabs.items.elementAt(0);
        BaseView second = (BaseView) tabs.items.elementAt(1);
        assertEquals("the first tab drawn selected", 0xFF0000, pixel(screen(), screenX(first) + first.bounds.width - 3, screenY(first) + 2));
        press(-4);
        assertTrue("right moves to the second tab", tabs.content == tabs.panels.elementAt(1));
        assertEquals("the second tab drawn selected", 0xFF0000, pixel(screen(), screenX(second) + second.bounds.width - 3, screenY(second) + 2));
        press(-3);
        press(-2);
        press(KEY_FIRE);
        waitFor("the first tab's second item opens its page", () -> text().startsWith("Stand-in pages|"), 5000);

        open("world", "Scene");
        WorldScene world = scene("pagescene");
        assertNotNull(world.getView(3000001));
        assertNotNull(world.getView(3000002));
        assertEquals(5.0, world.getView(3000001).velX, 0.01);
        waitFor("the timer sets the speed to -5", () -> world.getView(3000001).velX < 0, 4000);

        server.sendText("1 8 \"show a=close\"");
        waitFor("act close closes the reader", () -> GameManager.currentScreen == scene("mainmenu"), 5000);
        open("index", "Stand-in pages");
        server.sendText("1 8 \"show a=play\"");
        assertNotNull("act play starts play: login", server.waitFor(1, 1, 5000));
    }

    @Test
    public void popupRowsScrollingTopBarAndBackStack() throws Exception {
        open("index", "Stand-in pages");
        Select select = (Select) findView(Actions.mainPage, Select.class);
        // the popup list is drawn below the select, in reader coordinates less the top bar
        int rowH = select.bounds.height - 2;
        int x = ReaderView.marginX + ReaderView.padding + select.bounds.x + 20;
        int y = ReaderView.marginY + ReaderView.padding + select.bounds.y + select.bounds.height + rowH / 2;
        Object list = field(Actions.mainPage, "listView");
        tapOn(select);
        waitFor("the popup list", () -> (Boolean) field(list, "active"), 3000);
        tap(x, y + rowH);
        assertEquals("a tap on the second row picks it", 1, select.selectedIndex);
        assertEquals("and closes the list", false, field(list, "active"));
        tapOn(select);
        waitFor("the popup list", () -> (Boolean) field(list, "active"), 3000);
        tap(x, y);
        assertEquals("a tap on the first row picks it", 0, select.selectedIndex);

        CMidlet.Canvas.pointerPressed(100, 250);
        for (int i = 1; i <= 10; i++) {
            sleep(60);
            CMidlet.Canvas.pointerDragged(100, 250 - 10 * i);
        }
        CMidlet.Canvas.pointerReleased(100, 150);
        sleep(300);
        BaseView root = (BaseView) field(field(Actions.mainPage, "currentPage"), "root");
        BaseView last = root.children[root.childCount - 1];
        assertTrue("a drag scrolled the last link into view", last.bounds.y + last.bounds.height <= Actions.mainPage.getContentHeight());
        tapOn(last);
        waitFor("the missing page", () -> text().startsWith("Not found|"), 5000);
        tap(topBarX(5), topBarY());
        waitFor("a tap on BACK in the top bar", () -> text().startsWith("Stand-in pages|"), 5000);
        // a page that cannot be built (a width of "100px") leaves the reader and its back stack as they were
        server.sendText("1 8 \"show a=badwidth\"");
        open("news", "News");
        press(SOFT_LEFT);
        waitFor("back to the index", () -> text().startsWith("Stand-in pages|"), 5000);
        assertEquals("nothing left on the back stack", 0, field(Actions.mainPage, "stackDepth"));

        for (String page : new String[] {"news", "register", "tabs", "photo", "update", "saved", "world"}) {
            open(page, null);
        }
        // the stack keeps six pages and then stops pushing: the seventh (Saved) is not kept
        press(SOFT_LEFT);
        waitFor("back from the eighth page to the sixth", () -> text().startsWith("Update|"), 5000);
        press(SOFT_LEFT);
        waitFor("and on to the fifth", () -> text().startsWith("Photo|"), 5000);
        tap(topBarX(Actions.mainPage.getContentWidth() - 5), topBarY());
        waitFor("a tap on CLOSE in the top bar", () -> GameManager.currentScreen != Actions.mainPage, 5000);
    }

    private static void open(String page, String firstText) {
        Object before = field(Actions.mainPage, "currentPage");
        server.sendText("1 8 \"show a=" + page + "\"");
        waitFor("page " + page, () -> GameManager.currentScreen == Actions.mainPage
                && field(Actions.mainPage, "currentPage") != before
                && (firstText == null || text().startsWith(firstText + "|")), 5000);
    }

    private static String text() {
        return field(Actions.mainPage, "currentPage") == null ? "" : pageText(Actions.mainPage);
    }

    /** Acts as the player in the native text box: sets its text and fires its OK command. */
    private static void type(TextField input, String value) {
        tapOn(input);
        TextInputBox box = (TextInputBox) field(Actions.mainPage, "navigator");
        waitFor("the text box", () -> CMidlet.display.getCurrent() == box, 3000);
        box.setString(value);
        box.commandAction((Command) field(box, "okCommand"), box);
        waitFor("the canvas again", () -> CMidlet.display.getCurrent() == CMidlet.Canvas, 3000);
    }

    private static int screenX(BaseView view) {
        return ReaderView.marginX + ReaderView.padding + (Integer) field(field(Actions.mainPage, "currentPage"), "offsetX")
                + view.bounds.x;
    }

    private static int screenY(BaseView view) {
        return ReaderView.marginY + ReaderView.bottomBarHeight + 2 * ReaderView.padding
                + (Integer) field(field(Actions.mainPage, "currentPage"), "offsetY") + view.bounds.y;
    }

    /** Where the reader draws its top bar (BACK on the left, CLOSE on the right) when touch is on. */
    private static int topBarX(int x) {
        return ReaderView.marginX + ReaderView.padding + (Integer) field(field(Actions.mainPage, "currentPage"), "offsetX") + x;
    }

    private static int topBarY() {
        return ReaderView.marginY + ReaderView.padding + (Integer) field(field(Actions.mainPage, "currentPage"), "offsetY") + 5;
    }

    private static void tapOn(BaseView view) {
        tap(screenX(view) + view.bounds.width / 2, screenY(view) + view.bounds.height / 2);
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}

/*
 * Test helper: starts the real MIDlet in MicroEmulator (headless, in this JVM), acts as a player
 * through the canvas and reads what the screen shows. Each test class runs in a fresh JVM, since
 * the client keeps its state in statics.
 */
package unnamed;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import main.CMidlet;
import org.microemu.app.Headless;
import stubs.StandInServer;

final class ClientHarness {
    static final int KEY_FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private ClientHarness() {
    }

    /** The JAD the client starts with; its ports are the stand-in's. */
    static final String JAD = System.getProperty("test.jad", "client.jad");

    /** Starts the stand-in servers on the JAD's ports, serving stubs/data. */
    static StandInServer startServer() {
        StandInServer server = new StandInServer();
        try {
            java.util.Properties jad = new java.util.Properties();
            jad.load(new java.io.FileInputStream(JAD));
            server.start(Integer.parseInt(jad.getProperty("Port3")), Integer.parseInt(jad.getProperty("Port1")),
                         new java.io.File("stubs/data"));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return server;
    }

    static void startClient() {
        startClient("memory");
    }

    /** rms: "memory", or "file" for MicroEmulator's file RMS under user.home. */
    static void startClient(String rms) {
        Headless.main(new String[] {"--rms", rms, "--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", JAD, "main.CMidlet"});
        waitFor("the client to start", () -> BuildInfo.display != null && GameManager.currentScreen != null, 20000);
    }

    /** From the main menu: stores the account as a page's data tags would, runs Play, waits for the game. */
    static void playAs(int userId, String password) {
        waitForMainMenu();
        waitFor("the labels", () -> scene("mainmenu").getView(1000008).name != null, 5000);
        GameManager.applySetting("userid", "" + userId);
        GameManager.applySetting("pass", password);
        press(KEY_FIRE);
        waitFor("the game scene", () -> GameManager.currentScreen == scene("game"), 20000);
    }

    /**
     * Waits until the main menu is current and settled: all ten objects of world_1 made (the loading
     * thread makes them while the menu may already show), every object's template initialised (so
     * Play, select type 1, has taken the selection) and drawn (Play's red image at 20,20).
     */
    static void waitForMainMenu() {
        waitFor("the main menu settled and drawn", () -> {
            WorldScene menu = scene("mainmenu");
            if (menu.views.size() < 10) {
                return false;
            }
            for (java.util.Enumeration e = menu.views.elements(); e.hasMoreElements(); ) {
                if (!((Actor) e.nextElement()).initialized) {
                    return false;
                }
            }
            return GameManager.currentScreen == menu && pixel(screen(), 30, 30) == 0xC80000;
        }, 20000);
    }

    /**
     * Starts the client in a child JVM with MicroEmulator's file RMS under home, so that a second
     * start finds what the first one stored; its output goes to home/client-N.log.
     */
    static Process startClientProcess(java.io.File home, int n) {
        ProcessBuilder builder = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Dmicroedition.locale=en",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless",
            "--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system",
            "--propertiesjad", JAD, "main.CMidlet");
        builder.redirectErrorStream(true);
        builder.redirectOutput(new java.io.File(home, "client-" + n + ".log"));
        try {
            return builder.start();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for a line in a child client's log. */
    static void waitForLog(java.io.File home, int n, String line, long timeoutMs) {
        waitFor(line + " in client-" + n + ".log", () -> {
            try {
                return new String(java.nio.file.Files.readAllBytes(new java.io.File(home, "client-" + n + ".log").toPath()))
                    .indexOf(line) >= 0;
            } catch (java.io.IOException e) {
                return false;
            }
        }, timeoutMs);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, held for about two frames of the main loop. */
    static void press(int keyCode) {
        hold(keyCode, 150);
    }

    static void hold(int keyCode, long ms) {
        CMidlet.Canvas.keyPressed(keyCode);
        sleep(ms);
        CMidlet.Canvas.keyReleased(keyCode);
        sleep(150);
    }

    /**
     * A tap held long enough for a busy machine's main loop to see both the press and the release,
     * and short enough for a scene to take it as a tap (under 300 ms), not a hold.
     */
    static void tap(int x, int y) {
        CMidlet.Canvas.pointerPressed(x, y);
        sleep(200);
        CMidlet.Canvas.pointerReleased(x, y);
        sleep(300);
    }

    static WorldScene scene(String name) {
        return GameManager.getScene(name);
    }

    /** What the canvas paints now, as ARGB pixels of the 240x320 screen. */
    static int[] screen() {
        return screen(null);
    }

    /** What one screen of the stack paints (the canvas's current one when null). */
    static int[] screen(LayoutNode node) {
        Image image = Image.createImage(Globals.screenWidth, Globals.screenHeight);
        synchronized (CMidlet.Canvas) {
            if (node == null) {
                CMidlet.Canvas.paint(image.getGraphics());
            } else {
                node.paint(image.getGraphics());
            }
        }
        int[] pixels = new int[Globals.screenWidth * Globals.screenHeight];
        image.getRGB(pixels, 0, Globals.screenWidth, 0, 0, Globals.screenWidth, Globals.screenHeight);
        return pixels;
    }

    /** The texts of the page a reader shows, in page order (text runs, links and buttons). */
    static String pageText(ReaderView reader) {
        StringBuffer text = new StringBuffer();
        collectText(field(field(reader, "currentPage"), "root"), text);
        return text.toString();
    }

    private static void collectText(Object view, StringBuffer text) {
        if (view == null) {
            return;
        }
        for (Class c = view.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == String.class && (f.getName().equals("text") || f.getName().equals("caption"))) {
                    Object value = field(view, f.getName());
                    if (value != null) {
                        text.append(value).append('|');
                    }
                }
            }
        }
        BaseView[] children = ((BaseView) view).children;
        for (int i = 0; children != null && i < ((BaseView) view).childCount; i++) {
            collectText(children[i], text);
        }
    }

    /** The first view of that class on the page a reader shows, in page order. */
    static BaseView findView(ReaderView reader, Class type) {
        return findView((BaseView) field(field(reader, "currentPage"), "root"), type);
    }

    private static BaseView findView(BaseView view, Class type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view.children != null && i < view.childCount; i++) {
            BaseView found = findView(view.children[i], type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the middle of a view of the page the reader shows. */
    static void tapView(ReaderView reader, BaseView view) {
        PageView page = (PageView) field(reader, "currentPage");
        int top = Globals.hasPointer ? ReaderView.bottomBarHeight + ReaderView.padding : 0;
        tap(ReaderView.marginX + ReaderView.padding + page.offsetX + view.getCenterX(),
            ReaderView.marginY + top + ReaderView.padding + page.offsetY + view.getCenterY());
    }

    static Object field(Object owner, String name) {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + owner.getClass());
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * Globals.screenWidth + x] & 0xFFFFFF;
    }
}

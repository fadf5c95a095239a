/*
 * Shared static helpers and settings: lenient number and colour parsing, string splitting, the
 * alignment codes of labels and buttons, the id ranges of objects, the debug switches, and the
 * servers' hosts, ports and URLs, which come from the JAD (MIDlet.getAppProperty).
 */
package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import main.CMidlet;

public final class Util {
    public static boolean traceErrors = false;
    public static boolean debug = false;
    public static boolean debugEnabled = false;
    public static boolean debugParse = false;
    public static boolean showShapes = false;
    public static boolean drawBounds = false;
    public static boolean logUdp = false;
    public static boolean remoteLogging = false;

    public static String baseUrl = getSetting("BaseUrl", "");
    public static String uploadUrl = getSetting("UploadUrl", "");
    public static String serviceUrl = getSetting("ServiceUrl", "");
    public static String projectName = getSetting("ProjectName", "");

    public static float scaleFactor = 1.0F;
    public static boolean scaleEnabled = false;
    /** Pointer offset added to every pointer event. */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /** Frames painted so far; widgets compare it to tell frames apart. */
    public static int renderCount = 0;
    /** Client-made object ids, decremented before use: buttons and action-slot sprites. */
    public static int localIdCounter = -1000;
    public static int tempIdCounter = -100000;
    /**
     * Below maxPlayerId: objects with a moveMode (players, HUD); below minObjectId: HUD, drawn by
     * screen; below idLimit: hit by screen; world-file objects from idLimit + 1.
     */
    public static int maxPlayerId = 100000;
    public static int minObjectId = 1000;
    public static int idLimit = 1000000;
    /** Number of draw layers of a scene. */
    public static int defaultSize = 20;
    /** Resource batching: most names in one request, and longest wait for more. */
    public static int maxParams = 10;
    public static long maxAgeMs = 500L;

    private static final Random random = new Random();

    private static String getSetting(String name, String fallback) {
        String value = CMidlet.Instance == null ? null : CMidlet.Instance.getAppProperty(name);
        return value == null ? fallback : value.trim();
    }

    public static String getHost1() { return CMidlet.Instance.getAppProperty("Host1"); }
    public static String getHost2() { return CMidlet.Instance.getAppProperty("Host2"); }
    public static String getHost3() { return CMidlet.Instance.getAppProperty("Host3"); }
    public static String getHost4() { return CMidlet.Instance.getAppProperty("Host4"); }
    public static String getPort1() { return CMidlet.Instance.getAppProperty("Port1"); }
    public static String getPort2() { return CMidlet.Instance.getAppProperty("Port2"); }
    public static String getPort3() { return CMidlet.Instance.getAppProperty("Port3"); }
    public static String getPort4() { return CMidlet.Instance.getAppProperty("Port4"); }
    public static String getPartId() { return CMidlet.Instance.getAppProperty("PartId"); }

    /** Decimal number with an optional sign; stops at the first other character, 0 if none. */
    public static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        int i = 0;
        boolean negative = false;
        if (s.length() > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+')) {
            negative = s.charAt(0) == '-';
            i = 1;
        }
        int value = 0;
        for (; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
            value = value * 10 + (s.charAt(i) - '0');
        }
        return negative ? -value : value;
    }

    public static int intValue(String s) {
        return parseInt(s);
    }

    public static boolean isNumber(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = s.charAt(0) == '-' ? 1 : 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return s.length() > (s.charAt(0) == '-' ? 1 : 0);
    }

    /** Hex RRGGBB, with or without a leading '#'; 0 for null or bad text. */
    public static int parseColor(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        try {
            return (int) (Long.parseLong(s, 16) & 0xFFFFFFFFL);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A w or h attribute in pixels; 0 when absent. */
    public static int parseSize(String s) {
        return parseInt(s);
    }

    public static String[] split(String s, String delimiter) {
        return splitMax(s, delimiter, Integer.MAX_VALUE);
    }

    /** Splits at most max times, so the last part keeps the rest of the text. */
    public static String[] splitMax(String s, String delimiter, int max) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while (parts.size() < max && (at = s.indexOf(delimiter, start)) >= 0) {
            parts.addElement(s.substring(start, at));
            start = at + delimiter.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static void recycle(String[] parts) {
        for (int i = 0; i < parts.length; i++) {
            parts[i] = null;
        }
    }

    public static int hash(String s) {
        return s.hashCode() & 0x7FFFFFFF;
    }

    public static int random() {
        return random.nextInt() & 0x7FFFFFFF;
    }

    /** x inside a box of the given width for a Graphics anchor: from the left, centre or right. */
    public static int alignX(int align, int width, int x) {
        if ((align & Graphics.RIGHT) != 0) {
            return width - x;
        }
        return (align & Graphics.HCENTER) != 0 ? width / 2 + x : x;
    }

    public static int alignY(int align, int height, int y) {
        if ((align & Graphics.BOTTOM) != 0) {
            return height - y;
        }
        return (align & Graphics.VCENTER) != 0 ? height / 2 + y : y;
    }

    /**
     * Screen position of a HUD object for modes 1 to 9, laid out as the keypad (1 top left, 9
     * bottom right), the offset counted from that point; mode 0 counts from the top left.
     */
    public static int hudX(int mode, int width, int offset) {
        return mode <= 0 ? offset : (mode - 1) % 3 * width / 2 + offset;
    }

    public static int hudY(int mode, int height, int offset) {
        return mode <= 0 ? offset : (mode - 1) / 3 * height / 2 + offset;
    }

    public static boolean rectsIntersect(double ax1, double ay1, double ax2, double ay2,
                                         double bx1, double by1, double bx2, double by2) {
        return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
    }

    /** Text anchor of a label code: code % 3 is left, centre, right; code / 3 top, baseline, bottom. */
    public static int toAnchor(int code) {
        int[] horizontal = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
        int[] vertical = {Graphics.TOP, Graphics.BASELINE, Graphics.BOTTOM};
        code = code < 0 ? 0 : code % 9;
        return horizontal[code % 3] | vertical[code / 3];
    }

    /** Font face of a code: 0 system, 1 monospace, 2 proportional. */
    public static int toFontFace(int code) {
        return code == 1 ? Font.FACE_MONOSPACE : code == 2 ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM;
    }

    /** Font style bits: bold 1, italic 2, underlined 4. */
    public static int toFontStyle(int code) {
        return code & 7;
    }

    /** Font size of a code: 0 medium, 1 small, 2 large. */
    public static int toFontSize(int code) {
        return code == 1 ? Font.SIZE_SMALL : code == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
    }

    /** The bitmap font is optional; the reader's system fonts serve without it. */
    public static void loadFont(String name) {
    }

    /** A command of an object's template, run on the scene that server packets go to. */
    public static void handleCommand(String command) {
        WorldScene scene = GameManager.getScene(GameManager.currentGroup);
        if (scene != null) {
            scene.runCommand(command);
        }
    }

    public static void showAlert(String message) {
        CMidlet.display.setCurrent(new Alert(null, message, null, AlertType.INFO), CMidlet.Canvas);
    }

    /** Asks the device to open the new client's address, then ends the program. */
    public static void updateClient(String url) {
        try {
            CMidlet.Instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BuildInfo.exit();
    }
}

/*
 * Links canvas events to the current screen: paintCurrent draws it, update ticks it and reads a
 * held key, and the pointer methods forward offset-adjusted coordinates. The constructor must run
 * before any static member is used, because it creates the two shared text input boxes and the two
 * ReaderView pages. navigateTo and openMessage fill those pages from a URL. Small drawing helpers
 * share a single saved clip rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.CMidlet;

public final class Actions {
    public static ReaderView
        mainPage;
    public static ReaderView
        messagePage;

    public static TextInputBox
        mainView;
    public static TextInputBox
        messageView;
    private TouchTracker pageStateRef;
    private KeyState pageInput;
    public long pressTime;

    /**
     * A single shared slot: a saveClip made between another saveClip and its restoreClip
     * overwrites the outer values.
     */
    private static int clipX; private static int clipY; private static int clipWidth; private static int clipHeight;

    /**
     * Touch coordinates, stored after Util.offsetX and Util.offsetY have been added.
     */
    public static int lastX; public static int lastY;
    public static int releaseX; public static int releaseY;

    /**
     * Each page gets its own KeyState and TouchTracker; afterwards the instance fields point at
     * the message page's pair.
     */
    public Actions() {
        pressTime = 0;
        mainView = new TextInputBox(CMidlet.display,
                                    CMidlet.Canvas);
        messageView = new TextInputBox(CMidlet.display,
                                       CMidlet.Canvas);


        pageInput = new KeyState();
        pageStateRef = new TouchTracker();
        mainPage = new ReaderView
            (Globals.screenWidth,
             Globals.screenHeight,
             pageInput, pageStateRef,
             messageView);
        mainPage.name = "VBPage";

        pageInput = new KeyState();
        pageStateRef = new TouchTracker();
        messagePage = new ReaderView
            (Globals.screenWidth * 3 /
             3,
             Globals.screenHeight *
             3 / 3, pageInput,
             pageStateRef,
             messageView);
        messagePage.name = "VBMEssage";
    }

    public static void refreshPage() {
        if (GameManager.
                currentScreen ==
            mainPage) {
            ReaderView.restoreState
                (mainPage);
        }
    }

    /**
     * Switches to mainPage only when parsePage reports success. Either way, if a "game" scene
     * exists, its focused view gets stopMotion and all held-key bits are cleared.
     */
    public static void navigateTo(
        String url) {
        if (mainPage.parsePage
            (url)) {
            GameManager.
                currentScreen =
                GameManager.
                    currentScreen.
                    attachChild
                    (mainPage);
        }
        if (GameManager.
                getScene("game") !=
            null) {

            if (GameManager.
                    getScene("game").
                    focusedView !=
                null) {
                GameManager.
                    getScene("game").
                    focusedView.
                    stopMotion();
            }
            Globals.keyState = 0;
        }
    }

    /**
     * Always returns messagePage, whether or not parsePage succeeded.
     */
    public static ReaderView openMessage(
        String url) {
        messagePage.parsePage
            (url);
        return messagePage;
    }

    /**
     * Runs once per tick. While VideoCapture.player exists, any held key takes a snapshot, clears
     * keyState and ends the tick before the screen is updated.
     */
    public final void update() {
        if (VideoCapture.player !=
            null) {
            if (Globals.keyState !=
                0) {
                VideoCapture.
                    captureSnapshot
                    ();
                Globals.keyState = 0;
                return;
            }
        }

        if (GameManager.
                currentScreen !=
            null) {
            GameManager.
                currentScreen.
                update();
        }

        // Short press of the 1024 key shows the menu, a long press triggers the game action
        if ((Globals.keyState &
             1024) != 0) {
            // The first tick with the bit set only records the time; nothing else happens until
            // release.
            if (pressTime == 0L) {
                pressTime =
                    System.currentTimeMillis();
                return;
            }
        } else if (pressTime !=
                   0L) {
            // Example: pressed at 1000 ms and released at 1250 ms gives 250 ms, under 400, so
            // mainView is shown with an empty text and type 10. Released at 1600 ms gives 600 ms,
            // so the game scene's chat panel is collapsed or expanded if both exist.
            if (System.
                    currentTimeMillis() -
                    pressTime <
                400L) {
                Globals.keyState =
                    0;
                showMessage("",
                            10);
            } else {
                WorldScene
                    gameScreen =
                    GameManager.
                        getScene("game");
                if (gameScreen !=
                    null &&
                    gameScreen.
                    attributes
                    !=
                    null) {
                    gameScreen.
                        attributes.
                        toggleCollapsed();
                }
            }
            // Reset after either outcome so the next press starts a new measurement.
            pressTime = 0L;
        }
    }

    public static void showMessage(
        String msg, int menuType) {
        mainView.show(BuildInfo.
                          display,
                      menuType, msg);
    }

    public static void showTitledMessage
        (String body,
         String title,
         int menuType) {
        mainView.setTitle(title);
        mainView.show(BuildInfo.
                          display,
                      menuType, body);
    }

    /**
     * Exceptions from a screen's paint are printed and swallowed, so Globals.paint still finishes
     * and copies its buffer.
     */
    public static void
    paintCurrent(
        Graphics g) {
        try {
            if (GameManager.
                    currentScreen !=
                null) {
                GameManager.
                    currentScreen.
                    paint(g);
            }
            return;
        } catch (Exception exp) {
            exp.printStackTrace();
            return;
        }
    }

    public static void
    saveClip(
        Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static void
    restoreClip(
        Graphics g) {
        g.setClip(clipX, clipY,
                  clipWidth,
                  clipHeight);
    }

    /**
     * All three helpers wrap their drawing in saveClip and restoreClip, so calling one between
     * another saveClip and its restoreClip loses that saved clip.
     */
    public static void
    drawFrame(
        Graphics g, int x, int y,
        int w, int h) {
        saveClip(g);
        g.setColor(7838207);
        g.drawRect(x, y, w, h);
        restoreClip(g);
    }

    public static void
    drawFrameHighlighted(
        Graphics g, int x, int y,
        int w, int h,
        boolean highlighted) {
        saveClip(g);
        if (highlighted) {
            g.setColor(16711680);
        } else {
            g.setColor(7838207);
        }
        g.drawRect(x, y, w, h);
        restoreClip(g);
    }

    /**
     * Fills with one of two colours chosen by pressed, then draws the drawFrame outline over it;
     * drawRect covers w + 1 by h + 1 pixels, one more than the fill.
     */
    public static void
    drawButton(
        Graphics g, int x, int y,
        int w, int h,
        boolean pressed) {
        saveClip(g);
        g.setColor(16777215);
        if (!pressed) {
            g.setColor(16777215);
        } else {
            g.setColor(15658734);
        }
        g.fillRect(x, y, w, h);
        g.setColor(7838207);
        g.drawRect(x, y, w, h);
        restoreClip(g);
    }

    /**
     * Screens receive coordinates shifted by Util.offsetX and Util.offsetY, and the shifted values
     * are also kept in lastX and lastY.
     */
    public static void
    pressAt(int x, int y) {
        lastX = x + Util.offsetX;
        lastY = y + Util.offsetY;
        if (GameManager.
                currentScreen !=
            null) {
            GameManager.
                currentScreen.
                pointerPressed(lastX,
                            lastY);
            return;
        }
    }

    public static void
    dragAt(int x, int y) {
        if (Math.
                abs(x - lastX) <
            10) {
            Math.
                abs(y -
                    lastY);
        }
        if (Math.
                abs(y - lastY) <
            10) {
            Math.
                abs(x -
                    lastX);
        }
        // Drag positions are shifted the same way and sent through pointerDragged.
        int newX = x + Util.offsetX;
        int newY = y + Util.offsetY;
        if (GameManager.
                currentScreen !=
            null) {
            GameManager.
                currentScreen.
                pointerDragged(newX, newY);
        }
    }

    /**
     * Release positions are shifted, kept in releaseX and releaseY, and sent through pointerReleased.
     */
    public static void
    releaseAt(int x, int y) {
        System.currentTimeMillis();
        releaseX = x + Util.offsetX;
        releaseY = y + Util.offsetY;
        if (GameManager.
                currentScreen !=
            null) {
            GameManager.
                currentScreen.
                pointerReleased(releaseX,
                       releaseY);
        }
    }
}

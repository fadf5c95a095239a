/*
 * Acts as the game's single drawing surface and input source, and holds shared screen, key and
 * debug state that other classes read as statics. Each paint may send drawing to an off-screen
 * image sized to the canvas, clears once on request, lets Actions.paintCurrent draw the current
 * screen, adds a debug overlay when showDebug is set, then copies the buffer to the screen. Key
 * events are folded into the keyState bit mask by handleKey and then forwarded to
 * GameManager.currentScreen. Pointer and resize events go straight to Actions and GameManager.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Globals extends Canvas {
    /**
     * Refreshed from getWidth and getHeight on every paint and on sizeChanged, so these values
     * hold only until the first such event.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    public static int panelHeight = 50;
    /**
     * Direction bits in keyState, set by keys 2, 6, 8 and 4 and by the matching game actions; the
     * other held-key bits in handleKey are literals from 256 to 4194304, which never coincide with
     * these four values (2, 8, 32, 128).
     */
    static public int upBit = 1 << 1;

    static public int rightBit = 1 << 3;

    static public int downBit = 1 << 5;

    static public int leftBit = 1 << 7;
    /**
     * Compared directly in handleKey before any other mapping; the left code sets bit 4096 and the
     * right code sets 8192.
     */
    static public int softLeftKey = -6;
    static public int softRightKey = -7;

    public static boolean hasPointer = false;
    /**
     * Set true at the end of every paint, after the frame has been copied to the screen.
     */
    public static boolean paintFinished = true;
    /**
     * One-shot request: the next paint fills the whole canvas black and then clears the flag.
     */
    public static boolean clearScreen = true;

    public static int frameCount = 1;
    /**
     * Used only while useBackBuffer is true; paint creates it lazily and replaces it whenever the
     * canvas size no longer matches.
     */
    public static Image backBuffer;
    public static boolean useBackBuffer = false;
    /**
     * Reused character buffers for the debug overlay, so each frame writes digits in place instead
     * of building new strings.
     */
    public static char[] fpsTextA  = new char[10];
    public static char[] fpsTextB  = new char[10];
    public static char[] fpsTextC  = new char[10];
    public static char[] memTextBuf  = new char[20];
    public static char[] gameIdTextBuf  = new char[10];
    public static char[] trafficTextBuf  = new char[12];

    public static boolean showDebug = false;
    /** The handshake sends BuildInfo.imei instead of BuildInfo.deviceId when set. */
    public static boolean useImei = false;

    public final void paint(
        Graphics g2) {
        // screenGraphics keeps the screen Graphics so the back buffer can be drawn onto it at the end, while
        // g2 may be switched to the buffer's Graphics.
        Graphics screenGraphics = g2;
        if(backBuffer == null &&
            useBackBuffer) {
            backBuffer = Image.createImage
                (getWidth(),
                 getHeight());
        }

        // A rotated or resized canvas leaves the old image the wrong size, so it is dropped and
        // rebuilt at the new dimensions before anything is drawn.
        if(useBackBuffer &&
            (backBuffer.getWidth() !=
             getWidth() ||
             backBuffer.getHeight()
             != getHeight())) {
            backBuffer = null;
            backBuffer = Image.createImage
                (getWidth(),
                 getHeight());
        }

        if(backBuffer != null &&
            useBackBuffer) {
            g2 = backBuffer.getGraphics
                ();
        }

        // Captured here so that screens painted below see the current canvas size.
        screenWidth = getWidth();
        screenHeight = getHeight();

        if (clearScreen) {
            // Colour 0 is black.
            g2.setColor(0);
            g2.fillRect(0, 0,
                        screenWidth,
                        screenHeight);
            clearScreen = false;
        }

        // Per-frame counters in BuildInfo are reset at the start of every paint.
        BuildInfo.skippedFrames = 0x0;
        BuildInfo.paintCount = 0;
        // Screens are drawn only once a renderer exists; frameCount advances either way.
        if (BuildInfo.renderer != null) Actions.paintCurrent(g2);
        frameCount++;
        if (showDebug) drawDebugOverlay(g2);
        if(backBuffer != null &&
            useBackBuffer) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer covers the canvas from its
            // origin.
            screenGraphics.drawImage(backBuffer,
                         0, 0, 20);
        }
        paintFinished = true;
        Util.renderCount++;
    }

    /**
     * Writes fixed-width counters into the shared char buffers and draws them right-aligned near
     * the top-right corner, one per row starting at y = 25. Each numeric field is built digit by
     * digit, so drawing the overlay builds no strings except the id line and the total-memory
     * line.
     */
    private void drawDebugOverlay(
        Graphics graphics) {
        int lineHeight;
        int lineSpacing;
        int versionY;
        int memY;
        int trafficY;

        graphics.setColor(15868450);
        // Font.getFont(64, 0, 8) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL; a system font
        // replaces it further down before any text is drawn.
        graphics.setFont(Font.getFont(64,
                                      0, 8));


        fpsTextA[0] = 'F';
        fpsTextA[1] = 'P';
        fpsTextA[2] = 'S';
        fpsTextA[3] = '=';

        // Two characters, tens then units, so 37 gives '3','7'. Only values 0 to 99 map to two
        // digits, and the next two counters are reduced modulo 100 first to stay in that range.
        fpsTextA[4] = (char)('0' +
                             BuildInfo.framesLastSecond /
                             10L);
        fpsTextA[5] = (char)('0' +
                             BuildInfo.framesLastSecond %
                             10L);

        fpsTextB[0] = 'F';
        fpsTextB[1] = 'P';
        fpsTextB[2] = 'S';
        fpsTextB[3] = '=';
        // Example: 1234 iterations gives 34, written as '3','4'.
        int networkIterMod = NetworkThread.
            iterations %
            100;
        fpsTextB[4] = (char)('0' +
                             networkIterMod /
                             10);
        fpsTextB[5] = (char)('0' +
                             networkIterMod %
                             10);

        fpsTextC[0] = 'F';
        fpsTextC[1] = 'P';
        fpsTextC[2] = 'S';
        fpsTextC[3] = '=';
        int resourceMod = ResourceCache.
            tickCount %
            100;
        fpsTextC[4] = (char)('0' +
                             resourceMod /
                             10);
        fpsTextC[5] = (char)('0' +
                             resourceMod %
                             10);

        gameIdTextBuf[0] = 'G';
        gameIdTextBuf[1] = 'O';
        gameIdTextBuf[2] = ' ';
        gameIdTextBuf[3] = '=';

        // Stays 0 when no "game" scene exists, so that row then reads 'GO =00'.
        int sceneViewCount = 0;
        if (GameManager.
            getScene("game") !=
            null) {
            sceneViewCount = GameManager.
                getScene("game").
                viewCount;
        }

        gameIdTextBuf[4] = (char)('0' +
                                  sceneViewCount /
                                  10 % 10);
        gameIdTextBuf[5] = (char)('0' +
                                  sceneViewCount %
                                  10);

        memTextBuf[0] = 'M';
        memTextBuf[1] = 'E';
        memTextBuf[2] = 'M';
        memTextBuf[3] = '=';
        // Positions 4 to 10 are blanked; the loop below overwrites 5 to 10, which leaves position
        // 4 as the space after the label.
        memTextBuf[4] = ' ';
        memTextBuf[5] = ' ';
        memTextBuf[6] = ' ';
        memTextBuf[7] = ' ';
        memTextBuf[8] = ' ';
        memTextBuf[9] = ' ';
        memTextBuf[10] = ' ';


        int freeMemInKb = (int)
            (Runtime.getRuntime().
             freeMemory() /
             1024L);
        int digitIdx = 0;

        // Right-aligned digits, least significant first
        while ( digitIdx < 6 ) {
            // Writes exactly six digits into indices 10 down to 5, with leading zeros, so 1234 KB
            // becomes 'MEM= 001234'. Above 999999 KB the high digits are lost.
            memTextBuf[(10 -
                        digitIdx)] =
                (char)('0' +
                       freeMemInKb %
                       10);
            freeMemInKb = freeMemInKb /
                10;
            digitIdx++;
        }

        trafficTextBuf[0] = 'T';
        trafficTextBuf[1] = 'R';
        trafficTextBuf[2] = 'F';
        trafficTextBuf[3] = '=';
        trafficTextBuf[4] = ' ';
        trafficTextBuf[5] = ' ';
        trafficTextBuf[6] = ' ';
        trafficTextBuf[7] = ' ';
        trafficTextBuf[8] = ' ';
        trafficTextBuf[9] = ' ';
        trafficTextBuf[10] = ' ';

        // queuedCount is shown in units of 1024 with the same six-digit layout, so 5000 gives
        // 'TRF= 000004'.
        int networkKb = NetworkThread.
            queuedCount /
            1024;
        digitIdx = 0;

        while ( digitIdx < 6 ) {
            trafficTextBuf[(10 -
                            digitIdx)] =
                (char)('0' +
                       networkKb %
                       10);
            networkKb = networkKb /
                10;
            digitIdx++;
        }

        // FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL; the height of this font sets the spacing between
        // rows.
        Font font = Font.getFont(0,
                                 0, 8);
        graphics.setFont(font);
        lineHeight = font.getHeight();
        lineSpacing = 2;
        versionY = 25;
        // Each row sits lineHeight + 2 below the one before it: with a 12-pixel font the rows fall
        // at y = 25, 39, 53 and 67, and the total-memory line at 81.
        memY = versionY + (lineHeight +
                             lineSpacing);
        trafficY = memY + (lineHeight +
                             lineSpacing);
        int debugLineY = trafficY + (lineHeight +
                               lineSpacing);

        // Anchor 17 is TOP | HCENTER, which centres this line at the top edge; it appears only
        // when Util.debugEnabled is also on, because this method is entered only with showDebug
        // set.
        if (Util.debugEnabled &&
            GameManager.getScene("game") !=
            null) {
            graphics.
                drawString((new StringBuffer()).
                           append("id =  ").
                           append(GameManager.
                                  getScene("game").
                                  getFocusId()).
                           append("(").
                           append(BuildInfo.
                                  userAgent).
                           append(")").
                           toString(),
                           getWidth() / 2,
                           2, 17);
        }

        if (showDebug) {
            // Style 1 is STYLE_BOLD. Anchor 24 is TOP | RIGHT, so every row ends 2 pixels from the
            // right edge.
            graphics.
                setFont(Font.getFont(64,
                                     1,
                                     8));
            graphics.
                drawChars(fpsTextA,
                          0, 6,
                          getWidth() -
                              2, versionY,
                          24);
            graphics.
                drawChars(gameIdTextBuf,
                          0, 6,
                          getWidth() -
                              2, memY,
                          24);
            // Eleven characters cover the 'MEM=' label, the spacer and the six digits.
            graphics.
                drawChars(memTextBuf,
                          0, 11,
                          getWidth() -
                              2, trafficY,
                          24);
            graphics.
                drawChars(trafficTextBuf,
                          0, 11,
                          getWidth() -
                              2, debugLineY,
                          24);
            // Total heap in KB, drawn as a plain number on the row below the traffic line.
            graphics.
                drawString((new StringBuffer()).
                           append("").
                           append(Runtime.
                                  getRuntime().
                                  totalMemory() /
                                  1024L).
                           toString(),
                           getWidth() -
                               2, debugLineY +
                               (lineHeight +
                                lineSpacing),
                           24);
        }
    }

    // Bit mask of the keys currently held down
    public static int keyState;

    /**
     * Records the press in keyState first. It then passes either the raw key code (when the
     * screen's getKeyMode() returns 1) or the whole updated mask to the current screen
     * through keyPressed.
     */
    public final void keyPressed(
        int keyCode) {
        handleKey(keyCode, true);

        if (GameManager.
            currentScreen !=
            null) {
            if (GameManager.
                    currentScreen.
                    getKeyMode
                    ()
                ==
                1) {
                GameManager.
                    currentScreen.
                    keyPressed(keyCode);
            } else {
                GameManager.
                    currentScreen.
                    keyPressed
                    (keyState);
            }
        }
    }

    /**
     * Mirrors keyPressed: the bit is cleared first, so a screen given the mask already sees the
     * key as up. The value goes through keyReleased.
     */
    public final void keyReleased(
        int keyCode) {
        handleKey(keyCode, false);

        if (GameManager.
            currentScreen !=
            null) {
            if (GameManager.
                    currentScreen.
                    getKeyMode
                    ()
                ==
                1) {
                GameManager.
                    currentScreen.
                    keyReleased
                    (keyCode);
            } else {
                GameManager.
                    currentScreen.
                    keyReleased
                    (keyState);
            }
        }
    }

    // Sets or clears the given bits in mask
    private static int applyKeyBit(
        int mask, int value,
        boolean active) {
        if (active) {
            return mask | value;
        }
        // XOR with all ones inverts value, so only its bits are cleared: mask 0b1010 with value 2
        // gives 0b1000.
        return mask & (0xFFFFFFFF ^
                       value);
    }

    /**
     * Maps one key code to keyState bits, setting them on press and clearing them on release. Soft
     * keys and the Sony Ericsson code are checked first, then the keypad keys '#', '*' and '0' to
     * '9' by their character codes. The direction digits 2, 4, 6, 8 and 5 each set a shared bit
     * plus one of their own. Any other code falls through to getGameAction.
     */
    private void handleKey(
        int keyCode,
        boolean isPress) {
        if (keyCode ==
            softLeftKey) {
            keyState =
                applyKeyBit
                (keyState, 4096,
                 isPress);
            return;
        }
        // On devices flagged isSonyEricsson, code -20 sets the same 8192 bit as the right soft
        // key.
        if (BuildInfo.
                isSonyEricsson &&
            keyCode == -20) {
            keyState =
                applyKeyBit
                (keyState, 8192,
                 isPress);
            return;
        }
        if (keyCode ==
            softRightKey) {
            keyState =
                applyKeyBit
                (keyState, 8192,
                 isPress);
            return;
        }
        switch (keyCode) {
            case 35:
                keyState =
                    applyKeyBit
                    (keyState, 1024,
                     isPress);
                return;
            case 42:
                keyState =
                    applyKeyBit
                    (keyState, 256,
                     isPress);
                return;
            case 48:
                keyState =
                    applyKeyBit
                    (keyState, 512,
                     isPress);
                return;
            case 49:
                keyState =
                    applyKeyBit
                    (keyState, 16384,
                     isPress);
                return;
            // Key 2 sets both the shared upBit and its own 32768 bit, so the numeric key can be
            // told apart from another up control.
            case 50:
                keyState =
                    applyKeyBit
                    (keyState,
                     upBit,
                     isPress);
                keyState =
                    applyKeyBit
                    (keyState, 32768,
                     isPress);
                return;
            case 51:
                keyState =
                    applyKeyBit
                    (keyState, 65536,
                     isPress);
                return;
            case 52:
                keyState =
                    applyKeyBit
                    (keyState,
                     leftBit,
                     isPress);
                keyState =
                    applyKeyBit
                    (keyState, 131072,
                     isPress);
                return;
            // Key 5 sets 2048, the same bit the FIRE game action sets below, plus its own 262144.
            case 53:
                keyState =
                    applyKeyBit
                    (keyState, 2048,
                     isPress);
                keyState =
                    applyKeyBit
                    (keyState, 262144,
                     isPress);
                return;
            case 54:
                keyState =
                    applyKeyBit
                    (keyState,
                     rightBit,
                     isPress);
                keyState =
                    applyKeyBit
                    (keyState, 524288,
                     isPress);
                return;
            case 55:
                keyState =
                    applyKeyBit
                    (keyState, 1048576,
                     isPress);
                return;
            case 56:
                keyState =
                    applyKeyBit
                    (keyState,
                     downBit,
                     isPress);
                keyState =
                    applyKeyBit
                    (keyState, 2097152,
                     isPress);
                return;
            case 57:
                keyState =
                    applyKeyBit
                    (keyState,
                     4194304,
                     isPress);
                return;
        }
        int gameAction;
        // Canvas.getGameAction throws IllegalArgumentException for an invalid key code; such keys
        // are ignored.
        try {
            gameAction =
                getGameAction(keyCode);
        } catch (Exception ex) {
            return;
        }
        // Game action values follow Canvas: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. Only codes not
        // handled above reach this point, so for example a separate joystick left sets just
        // leftBit.
        switch (gameAction) {
            case 2:
                if (keyCode == 52) {
                    keyState =
                        applyKeyBit(
                            keyState,
                            131072,
                            isPress);
                }
                keyState =
                    applyKeyBit(
                        keyState,
                        leftBit,
                        isPress);
                return;
            case 5:
                if (keyCode == 54) {
                    keyState =
                        applyKeyBit(
                            keyState,
                            524288,
                            isPress);
                }
                keyState =
                    applyKeyBit(
                        keyState,
                        rightBit,
                        isPress);
                return;
            case 1:
                if (keyCode == 50) {
                    keyState =
                        applyKeyBit(
                            keyState,
                            32768,
                            isPress);
                }
                keyState =
                    applyKeyBit(
                        keyState,
                        upBit,
                        isPress);
                return;
            case 6:
                if (keyCode == 56) {
                    keyState =
                        applyKeyBit(
                            keyState,
                            2097152,
                            isPress);
                }
                keyState =
                    applyKeyBit(
                        keyState,
                        downBit,
                        isPress);
                return;
            case 8:
                if (keyCode == 53) {
                    keyState =
                        applyKeyBit(
                            keyState,
                            262144,
                            isPress);
                }
                keyState =
                    applyKeyBit(
                        keyState,
                        2048,
                        isPress);
                return;
            // Values 3, 4 and 7, and every other action including GAME_A to GAME_D, leave keyState
            // unchanged.
            case 3:
            case 4:
            case 7:
            default: {
                return;
            }
        }
    }

    /**
     * Stores the new size at once instead of waiting for the next paint, then hands both
     * dimensions to GameManager.dispatchEvent.
     */
    public final void sizeChanged(
        int width, int height) {
        screenWidth = width;
        screenHeight = height;
        GameManager.dispatchEvent(
            width, height);
    }

    /**
     * Pointer events go straight to Actions, which adds the scroll offsets and forwards them to
     * the current screen.
     */
    public final void
    pointerPressed(int x,
                   int y) {
        Actions.pressAt(x, y);
    }

    public final void
    pointerReleased(int x, int y) {
        Actions.releaseAt(x, y);
    }

    public final void
    pointerDragged(int x, int y) {
        Actions.dragAt(x, y);
    }
}

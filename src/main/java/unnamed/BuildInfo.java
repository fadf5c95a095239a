/*
 * Runs the application's main loop on its own thread, started as soon as an instance is
 * constructed. Startup reads device properties, then creates the renderer, the network thread and
 * the display, and fires the launch and ready events. Each pass of the loop updates the
 * once-a-second frame statistics, gives the network timer a per-second reset and runs a memory
 * check every fifth second. When pacing allows, it then updates the renderer and display and
 * blocks until a repaint finishes. All of this state is static, so other classes read it directly,
 * and clearing running ends the loop.
 */
package unnamed;

import main.CMidlet;

public final class BuildInfo extends Thread {
   public static boolean running = true;
   public static String platformName = "J2me";
   public static String appName = "J2meTouch";
   public static String userAgent = "";
   /**
    * Used as milliseconds per frame slot inside each second rather than as a frame count.
    */
   public static int targetFps = 5;
   public static long now;
   public static int loopCount;
   /**
    * Start of the current one-second window; framesLastSecond is the number of frames counted in
    * the previous window.
    */
   private static long nextSecond;
   public static long framesLastSecond;
   public static int skippedFrames;
   public static int paintCount;
   public static int errorCount;
   public static long startTime;
   /**
    * Free-memory reading that checkMemory compares against; it is reset after every collection it
    * forces.
    */
   public static long freeMemoryBaseline;
   public static long lastGcTime;
   public static String locale;
   /** The client's version (MIDlet-Version), the device id sent in the handshake, the IMEI if known. */
   public static String version;
   public static String deviceId;
   public static String imei;
   /** The name the content server gives itself in its handshake. */
   public static String serverName;
   public static GameManager display;
   public static NetworkThread netThread;
   public static Actions renderer;
   public static String platform;
   public static boolean isSonyEricsson;

   static {
      now = 0L;
      loopCount = 0;
      nextSecond = 0L;
      framesLastSecond = 0L;
      skippedFrames = 0;
      paintCount = 0;
      errorCount = 0;
      // Taken when the class is first loaded, before any game objects exist.
      freeMemoryBaseline = Runtime.getRuntime().freeMemory();
      lastGcTime = 0L;
      locale = "";
      platform = "";
      isSonyEricsson = false;
   }

   public BuildInfo() {
      // builds a table of accented characters; the result is not kept
      "\u00c5\u00e5\u0100\u0101\u0102\u0103\u0104\u0105\u0106\u0107\u0108\u0109\u010a\u010b\u010c\u010d\u010e\u010f\u0110\u0111\u0112\u0113\u0114\u0115\u0116\u0117\u0118\u0119\u011a\u011b\u011c\u011d\u011e\u011f\u0120\u0121\u0122\u0123\u0124\u0125\u0126\u0127\u0128\u0129\u012a\u012b\u012c\u012d\u012e\u012f\u0130\u0131\u0132\u0133\u0134\u0135\u0136\u0137\u013b\u013c\u0143\u0144\u0145\u0146\u0147\u0148\u00d8\u00f8\u0150\u0151\u0154\u0155\u0156\u0157\u0158\u0159\u015a\u015b\u015c\u015d\u015e\u015f\u0160\u0161\u0162\u0163\u0164\u0165\u0168\u0169\u016a\u016b\u016c\u016d\u016e\u016f\u0170\u0171\u0172\u0173\u0174\u0175\u0176\u0177\u00dd\u00fd\u0179\u017a\u017b\u017c\u017d\u017e"
            .toCharArray();
      this.start();
   }

   public final void run() {
      int frames = 0;
      int seconds = 0;
      // Runs before startTime and the events, so the renderer and display exist by the time the
      // loop begins.
      this.init();
      startTime = System.currentTimeMillis();
      GameManager.trigger(GameManager.EVENT_LAUNCH);
      GameManager.trigger(GameManager.EVENT_READY);

      while(running) {
         try {
            now = System.currentTimeMillis();
            // Starts a new window once a full second has passed: the old frame count is published
            // and the window moves to now.
            if (now - nextSecond >= 1000L) {
               ++seconds;
               framesLastSecond = (long)frames;
               frames = 0;
               nextSecond = now;
               // This holds every second, so the network total is cleared once per second.
               if (seconds % 1 == 0) {
                  NetworkThread.totalTime = 0L;
               }

               if (seconds % 5 == 0) {
                  checkMemory();
               }
            }

            Thread.yield();
            // paces the frames within the current second
            if (frames * targetFps <= now - nextSecond) {
               // A frame may run once the elapsed part of the window is at least frames *
               // targetFps ms. With targetFps 5, at 40 ms frames 0 to 8 are allowed, and the ninth
               // waits for 45 ms.
               ++loopCount;
               ++frames;

               try {
                  updateRenderer();
                  sleepMs(10);
                  // Blocks this loop until the canvas reports the paint done, so no frame overlaps
                  // the previous paint.
                  waitForRepaint();
               } catch (Exception e) {
                  if (Util.traceErrors) {
                     e.printStackTrace();
                  }

                  e.printStackTrace();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         Thread.yield();
      }

   }

   private static void updateRenderer() {
      // Does nothing until init has assigned the renderer.
      if (renderer != null) {
         renderer.update();
         display.update();
      }

   }

   public static void sleepMs(int ms) {
      try {
         Thread.sleep((long)ms);
      } catch (InterruptedException e) {
      }
   }

   public static void exit() {
      CMidlet.Instance.destroyApp(false);
   }

   public static void showMessage(String message) {
      GameManager.trigger(GameManager.EVENT_ALERT);
      Util.showAlert(message);
   }

   /**
    * Acts only if at least 3 s have passed since the last forced collection and less than half of
    * total memory is free. It forces gc when free memory is more than 50000 bytes below the
    * baseline, for example a baseline of 400000 with 340000 now free. It only raises the baseline
    * when free memory has grown by more than 50000. It also forces gc when free memory is below
    * 80000 bytes.
    */
   private static void checkMemory() {
      long currentTime = System.currentTimeMillis();
      if (currentTime > lastGcTime + 3000L && Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 2L) {
         if (Runtime.getRuntime().freeMemory() + 50000L < freeMemoryBaseline) {
            System.gc();
            freeMemoryBaseline = Runtime.getRuntime().freeMemory();
            lastGcTime = System.currentTimeMillis();
         } else if (Runtime.getRuntime().freeMemory() > freeMemoryBaseline + 50000L) {
            freeMemoryBaseline = Runtime.getRuntime().freeMemory();
         } else if (Runtime.getRuntime().freeMemory() < 80000L) {
            System.gc();
            freeMemoryBaseline = Runtime.getRuntime().freeMemory();
            lastGcTime = System.currentTimeMillis();
         }
      }

   }

   private void init() {
      try {
         readSystemInfo();
         // The pointer-event capability is read from the canvas, so CMidlet.Canvas must exist
         // before this thread starts.
         Globals.hasPointer = CMidlet.Canvas.hasPointerEvents();
         renderer = new Actions();
         netThread = new NetworkThread();
         netThread.start();
         display = new GameManager();
         display.init();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void readSystemInfo() {
      // The property can be null; the check below avoids calling indexOf on null, and locale may
      // likewise become null.
      platform = System.getProperty("microedition.platform");
      if (platform != null && platform.indexOf("SonyEricsson") >= 0) {
         isSonyEricsson = true;
      }

      locale = System.getProperty("microedition.locale");
      version = CMidlet.Instance.getAppProperty("MIDlet-Version");
      deviceId = platform;
   }

   public static void waitForRepaint() {
      // Cleared before the repaint request so that only a paint after this call can end the wait.
      Globals.paintFinished = false;
      CMidlet.Canvas.repaint();
      CMidlet.Canvas.serviceRepaints();
      long startWait = System.currentTimeMillis();

      // Waits until something sets Globals.paintFinished, or at most 2000 ms, so a lost paint
      // cannot stall the main loop.
      while(!Globals.paintFinished && System.currentTimeMillis() < startWait + 2000L) {
         Thread.yield();
      }

   }
}

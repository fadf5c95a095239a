/*
 * Central static controller of the game client: it owns the table of named scenes, the screen
 * stack top, a bitmask of state flags and a ring queue of inbound packets. init builds the fixed
 * scenes and blocks on the logo; afterwards each update call drains queued packets, runs the
 * flag-driven start-up and loading sequence in processFlags, then ticks the scenes.
 * processNextPacket reads a leading code and hands the packet to one handler, which edits scenes
 * and actors of the scene named by currentGroup. Outgoing messages are built in PacketBuffer and
 * either sent at once through NetworkThread.send or queued through NetworkThread.enqueue.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import main.CMidlet;

public final class GameManager implements TextReceiver {
  /**
   * Initial capacity given to the scene Hashtable in init.
   */
  public static int initialSceneCount = 0;
  /**
   * Name of the scene that object, text and command packets address; handleShowScene replaces it,
   * and getScene maps a null name to "game".
   */
  public static String currentGroup = "game";

  /**
   * Scenes keyed by name; stays null until init runs, so getScene returns null before then.
   */
  public static Hashtable scenes;
  /**
   * Top of the screen stack: attachChild and detach each return the node that becomes current, so
   * every call site reassigns this field with the result.
   */
  public static LayoutNode currentScreen;
  public static UserProfile settings;
  public static ResourceCache loader;
  /**
   * Set to 0 by resetPending when the server reports status 0.
   */
  public static int pendingStatus = -1;
  public static Actor selectedObject = null;
  public static int currentMode = -1;
  /**
   * Id of a server request awaiting a text reply, or -1 when none; while it is set, further
   * request packets (code 12) are ignored and the next entered text is sent as the reply.
   */
  private static int pendingRequest = -1;
  public static int frameCounter = 0;
  public static int retryLimit = 5;
  public static String[] eventNames = new String[] {
    "OnSelect", "OnChoose", "OnStartMove", "OnStop", "OnFire", "OnShow", "OnHide"
  };
  /**
   * Bitmask read and written only through setFlag, clearFlag and hasFlag or by direct masking in
   * processFlags; each named int below is one bit of it.
   */
  private static int flags = 0;
  public static int loadingFlag = 4;
  public static int authFlag = 8;
  public static int exitFlag = 16;
  public static int blockFlag = 32;
  public static int statusFlag = 64;
  public static int restartFlag = 512;
  public static int busyFlag = 1024;
  public static int connectFlag = 2048;
  public static int idleFlag = 4096;
  public static int logoFlag = 16384;
  public static int sendFlag = 32768;
  public static int menuFlag = 65536;
  public static int checkFlag = 131072;
  public static int retryFlag = 262144;
  public static int playFlag = 524288;
  public static int networkFlag = 128;
  /**
   * Aliases used by trigger so start-up events map onto the same bits that processFlags tests.
   */
  public static final int EVENT_LAUNCH = checkFlag;
  public static final int EVENT_READY = retryFlag;
  public static final int EVENT_ALERT = idleFlag;
  /** Sprites added to scene layers less those pruned; nothing reads it. */
  public static int activeSprites = 0;
  public static int queueSize = 0;
  public static int viewCount = 0;
  /**
   * Fixed ring of 200 slots filled by enqueuePacket and drained by processNextPacket; writeIndex
   * and readIndex only grow and are reduced modulo the length on each use, while queuedPackets
   * holds the fill level.
   */
  public static PacketBuffer[] packetQueue = new PacketBuffer[200];
  public static int writeIndex = 0;
  public static int readIndex = 0;
  public static int queuedPackets = 0;
  public static int processedCount = 0;
  public static int ackCount = 0;
  public static int syncMode = 0;
  /**
   * Random walk limits from handleMapInit in mode 1: offsets fall around zero by up to jitterX and
   * jitterY, and the next step is due jitterBase plus or minus jitterRange milliseconds later.
   */
  public static int jitterX;
  public static int jitterY;
  public static int jitterBase;
  public static int jitterRange;
  public static int syncCount = 0;
  public static int offsetX;
  public static int offsetY;
  public static int syncIndex;
  /**
   * Waypoint offsets and absolute due times used when syncMode is not 1; syncIndex points at the
   * next entry to apply.
   */
  public static int[] syncXs;
  public static int[] syncYs;
  public static long syncTime;
  public static long[] syncTimes;
  public static long lastStatusTime = 0;
  /**
   * Log lines held back by remoteLog until the player has a focus id of 1000 or more.
   */
  public static Vector logQueue = new Vector(100);
  public static String cachedImei;
  /**
   * Earliest times at which sendPlayerPosition may send again; 0 means the next check sends at
   * once.
   */
  private static long nextMoveSendTime = 0L;
  private static long nextPosSendTime = 0L;
  private static long nextPingTime = 0L;
  private static int lastX = 0;
  private static int lastY = 0;

  /**
   * Counts one frame and blocks until the pending repaint is done.
   */
  public static void advanceFrame() {
    frameCounter++;
    BuildInfo.waitForRepaint();
  }

  /**
   * A null name selects "game"; an unknown name, or a call before init, returns null.
   */
  public static WorldScene getScene(String name) {
    if (name == null) {
      name = "game";
    }

    if (scenes == null) {
      return null;
    }

    return (WorldScene) scenes.get(name);
  }

  /**
   * Unlike getScene, a null name is not mapped to "game" and init must have run, since Hashtable
   * rejects null keys and the table must exist.
   */
  public static WorldScene findOrCreateScene(String name, boolean create) {
    WorldScene scene;
    if ((scene = (WorldScene) scenes.get(name)) == null && create) {
      scene = new WorldScene(name);
      scenes.put(name, scene);
    }

    return scene;
  }

  /**
   * Order matters: the table and the five fixed scenes must exist before getScene is used to set
   * their dirty flags and modes, and the logo scene becomes current before showLogo blocks.
   * TemplateStore is loaded before the resource loader thread starts.
   */
  public final void init() {
    scenes = new Hashtable(initialSceneCount);
    scenes.put("game", new WorldScene("game"));
    scenes.put("logo", new WorldScene("logo"));
    scenes.put("mainmenu", new WorldScene("mainmenu"));
    scenes.put("loading", new WorldScene("loading"));
    scenes.put("menuselect", new WorldScene("menuselect"));
    getScene("game").dirty = true;
    getScene("mainmenu").dirty = true;
    getScene("logo").mode = 1;
    getScene("logo").dirty = true;
    getScene("loading").mode = 2;
    getScene("loading").dirty = true;
    getScene("menuselect").mode = 3;
    currentScreen = getScene("logo");
    settings = new UserProfile();
    TemplateStore.load();
    loader = new ResourceCache();
    loader.start();
    // Blocks the caller for about 1.4 seconds.
    showLogo();
  }

  // Time since start in 10 ms steps, wrapped to fit the packet field.
  private static int elapsedTimeSlot() {
    return (int) ((System.currentTimeMillis() - BuildInfo.startTime) / 10L % 8128L);
  }

  /**
   * Caches the logo image under "img_z" so the logo scene can draw it, then spins on repaint and
   * yield until 1400 ms have passed since entry; a failed image load is only printed and the wait
   * still happens.
   */
  private static void showLogo() {
    long startTime = System.currentTimeMillis();

    try {
      ResourceCache.putCached("img_z", Image.createImage("/img/logo.png"));
    } catch(Exception e) {
      e.printStackTrace();
    }

    while (true) {
      BuildInfo.waitForRepaint();
      if (System.currentTimeMillis() >= startTime + 1400L) {
        break;
      }
      BuildInfo.yield();
    }
  }

  /**
   * Each known key updates the profile and saves it at once; unknown keys are ignored. Music and
   * sound turn on only for the exact value "on", so any other value turns them off.
   */
  public static void applySetting(String key, String value) {
    if (key.equals("userid")) {
      settings.userId = Util.parseInt(value);
      settings.save();
    }
    else if (key.equals("pass")) {
      settings.password = value;
      settings.save();
    }
    else if (key.equals("music")) {
      settings.musicEnabled = value.equals("on");
      settings.save();
    }
    else if (key.equals("sound")) {
      settings.soundEnabled = value.equals("on");
      settings.save();
    }
  }

  /**
   * Opens a TCP channel; on failure a "No Internet Connection" message is pushed on the screen
   * stack and false returned, so processFlags does not set connectFlag.
   */
  private static boolean checkConnection() {
    NetworkChannel channel;
    if ((channel = BuildInfo.netThread.connectTcp()) == null) {
      currentScreen = currentScreen.attachChild(Actions.openMessage("No Internet Connection"));
      return false;
    }
    else {
      advanceFrame();
      return true;
    }
  }

  /**
   * Writes one form-data part: delimiter line, header, blank line, UTF-8 value, CRLF.
   */
  private static void writePart(ByteArrayOutputStream stream, String boundary, String name, String value) {
    writeMultipartField(stream, boundary, name, value);
  }

  private static void writeMultipartField(ByteArrayOutputStream stream, String boundary, String name, String value) {
    String header = "--" + boundary + "\r\ncontent-disposition: form-data; name=\"" + name + "\"\r\n\r\n";

    try {
      stream.write(header.getBytes());
      stream.write(SocketClient.toUtf8Bytes(value));
      stream.write("\r\n".getBytes());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a multipart/form-data body in memory with the current time in milliseconds as the
   * boundary, then uploads it; processFlags calls this once the secondary channel has a key.
   */
  private static void submitMultipartForm() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    String boundary = String.valueOf(System.currentTimeMillis());
    String opening = "--" + boundary + "\r\n";

    try {
      stream.write(opening.getBytes());
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    writePart(stream, boundary, "partId", Util.getPartId());
    writePart(stream, boundary, "lng", BuildInfo.locale);
    writePart(stream, boundary, "ver", BuildInfo.version);

    // Credentials are sent only for a stored user id above 0, so a fresh profile uploads device
    // data alone.
    if (settings.userId > 0) {
      writePart(stream, boundary, "userId", "" + settings.userId);
      writePart(stream, boundary, "pass", settings.getPassword());
    }

    writePart(stream, boundary, "ScreenW", "" + Globals.screenWidth);
    writePart(stream, boundary, "ScreenH", "" + Globals.screenHeight);
    writePart(stream, boundary, "Device", System.getProperty("microedition.platform"));

    // The closing delimiter adds "--" after the boundary to end the body.
    String closing = "\r\n--" + boundary + "--" + "\r\n";

    try {
      stream.write(closing.getBytes());
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // The same boundary string is passed along so the upload can declare it in the request's
    // content type.
    ResourceCache.sendUpload(Util.uploadUrl + "?ProjectName=" + Util.projectName, stream.toByteArray(), boundary, 4);
  }

  /**
   * Runs once per frame: up to about 100 inbound packets, then the flag sequence, then every
   * scene's tick.
   */
  public final void update() {
    processPackets(100);
    processFlags();
    int found = 0;
    Enumeration enumeration = scenes.elements();

    while (enumeration.hasMoreElements()) {
      WorldScene scene = (WorldScene) enumeration.nextElement();
      if (currentScreen == scene) {
        found = 1;
      }

      scene.tick();
    }

    // The current screen is ticked on its own only when it is not one of the table's scenes, such
    // as a message screen pushed by Actions; otherwise it would be ticked twice.
    if (currentScreen != null && found == 0) {
      currentScreen.tick();
    }
  }

  /**
   * Entry point for text typed by the user; it is sent as chat or as a reply to a pending request.
   */
  public final void setValue(String message) {
    sendChat(message);
  }

  /**
   * A pending request takes the text as its reply (code 13); the id must be cleared only after
   * sendChatPacket, which reads it to fill the packet.
   */
  private static void sendChat(String text) {
    if (pendingRequest >= 0) {
      sendChatPacket((byte) 1, 13, text);
      pendingRequest = -1;
      Actions.mainView.setTitle(null);
    }
    else {
      // Plain chat (code 10); when the game scene's attributes are in a mode above 0 the line is
      // also added locally under the player's own nick.
      sendChatPacket((byte) 1, 10, text);
      Attributes attributes;
      if ((attributes = getScene("game").getAttributes()) != null
          && attributes.mode > 0) {
        attributes.addMessage(attributes.nick, text);
      }
    }
  }

  /**
   * Only marks the flag; processFlags later swaps the current screen for the loading scene and
   * starts the login.
   */
  public static void playGame() {
    setFlag(playFlag);
  }

  /**
   * Forwards the values to every scene, then, if a screen is shown, sends code 17, which carries
   * Globals.screenWidth and screenHeight rather than these arguments.
   */
  public static void dispatchEvent(int width, int height) {
    if (scenes != null) {
      Enumeration enumeration = scenes.elements();

      while (enumeration.hasMoreElements()) {
        WorldScene scene;
        (scene = (WorldScene) enumeration.nextElement()).forwardPointer(width, height);
      }

      if (currentScreen != null) {
        sendPacket((byte) 1, 17, 0, null);
      }
    }
  }

  /**
   * Matches the action by prefix or exact name; "hide" and "nocache" deliberately do nothing.
   */
  public static void handleAction(String action, String value, ReaderView readerView, Object data) {
    if (action.startsWith("hide")) {
    }
    else if (action.startsWith("photo")) {
      // Any exception, including a failed cast of data to Anchor, is dropped and no capture opens.
      try {
        Anchor anchor = (Anchor) data;
        new VideoCapture(anchor, CMidlet.Canvas);
      }
      catch (Exception e) {
      }
    }
    else if (action.startsWith("nocache")) {
    }
    else if (action.startsWith("update_client")) {
      Util.updateClient(value);
    }
    else if (action.equals("Play")) {
      playGame();
    }
    else if (action.equals("Close")) {
      ReaderView.restoreState(readerView);
    }
  }

  /**
   * Runs an actor's click: returns true when the current screen should stay in use and false when
   * the click closed it or started loading.
   */
  public static boolean executeAction(Actor actor) {
    // A linked actor stands in for another: the current screen is popped first and the click is
    // handled as if made on the linked one.
    if (actor.linkedActor != null) {
      currentScreen = currentScreen.detach();
      boolean result;
      return result = executeAction(actor.linkedActor);
    }
    else {
      boolean keepRunning = false;
      if (actor.getSpriteName() != null) {
        String name;
        // A sprite name starting with "a=" is a request passed to the resource loader as it
        // stands.
        if ((name = actor.getSpriteName()).startsWith("a=")) {
          ResourceCache.sendRequest(name);
          keepRunning = true;
        }
        else if (name.equals("Play")) {
          currentScreen = currentScreen.attachChild(getScene("loading"));
          setFlag(loadingFlag);
          keepRunning = false;
        }
        else if (name.equals("Exit")) {
          exitGame();
          keepRunning = true;
        }
        else if (name.startsWith("ShowWorld")) {
          String sceneName;
          if ((sceneName = name.substring(10)).indexOf(",") > 0) {
            sceneName = sceneName.substring(0, sceneName.indexOf(","));
          }

          WorldScene target;
          if ((target = getScene(sceneName)) != null) {
            currentScreen = currentScreen.attachChild(target);
          }

          keepRunning = true;
        } else if (name.startsWith("ShowVideo")) {
          actor.addTextAction(name.substring(10));
        }
      } else if (actor.drawInfo != null && actor.drawInfo.name != null) {
        if (actor.drawInfo.name.equals("actionbg")) {
          getScene("game").applyAction(getScene("game").focusedView, false);
        }
      } else if (actor.name != null) {
        getScene("game").applyAction(actor, true);
        sendObjectUpdate(actor);
      } else {
        sendObjectUpdate(actor);
        keepRunning = true;
      }

      String tag;
      // A "Close" tag pops the screen, if it has a parent, whatever branch ran above and forces a
      // false result.
      if ((tag = actor.getSpriteTag()) != null && tag.equals("Close")) {
        LayoutNode parentNode;
        if ((parentNode = currentScreen.detach()) != null) {
          currentScreen = parentNode;
        }

        keepRunning = false;
      }

      // Label 0 of the actor is run as a sound command after every click.
      runAction(actor, 0);
      return keepRunning;
    }
  }

  public static void runAction(Actor actor, int index) {
    String command;
    runSoundCommand(command = actor.getLabel(index));
  }

  /**
   * Expects "Sound=<number>" form; the part after "=" is parsed with Util.parseInt.
   */
  public static void runSoundCommand(String command) {
    if (command != null) {
      if (command.startsWith("Sound")) {
        String[] parts;
        Util.parseInt((parts = Util.split(command, "="))[1]);
      }

      command.startsWith("StopSound");
    }
  }

  /**
   * Sends the focused player's state on channel 3 using the same layout as the server's move
   * packets: type 6 carries position, progress and push, type 7 carries a value, position,
   * progress and text.
   */
  public static void sendSceneState(int type, int value, String text) {
    PacketBuffer packet;
    (packet = new PacketBuffer()).allocate(50);
    Actor focus = getScene("game").focusedView;
    int posX = 0;
    int posY = 0;
    int progress = 0;
    int progressMax = 0;
    int pushX = 0;
    int pushY = 0;
    // Without a focused view every field stays 0; push values are scaled by 100, so a pushX of
    // 0.25 is sent as 25.
    if (focus != null) {
      posX = focus.getPosX();
      posY = focus.getPosY();
      progress = focus.getProgressValue();
      progressMax = focus.getProgressMax();
      pushX = (int) (focus.pushX * 100.0F);
      pushY = (int) (focus.pushY * 100.0F);
    }

    getScene("game");
    // Nothing is sent until login has given the player a focus id above 0.
    if (WorldScene.getFocusId() > 0) {
      getScene("game");
      // As with all channel 3 packets, the sender id comes first and the mark is saved after it.
      packet.writeVarint(WorldScene.getFocusId());
      packet.xorKey = 1;
      packet.saveMark();
      packet.writeVarint(type);
      switch(type) {
        case 6:
          packet.writeScaledVarint(posX);
          packet.writeScaledVarint(posY);
          packet.writeScaledVarint(progress);
          packet.writeScaledVarint(progressMax);
          packet.writeScaledVarint(pushX);
          packet.writeScaledVarint(pushY);
          packet.writeVarint(elapsedTimeSlot());
          break;
        case 7:
          packet.writeVarint(value);
          packet.writeScaledVarint(posX);
          packet.writeScaledVarint(posY);
          packet.writeScaledVarint(progress);
          packet.writeScaledVarint(progressMax);
          packet.writeString(text);
          break;
      }

      // Built but dropped unless UDP is enabled.
      if (NetworkThread.udpEnabled) {
        packet.finish();
        System.currentTimeMillis();
        NetworkThread.send((byte) 3, packet);
      }
    }
  }

  /**
   * Code 16 with the object id, two zero coordinates and the actor's scene name; the actor must
   * have a scene set.
   */
  private static void sendObjectUpdate(Actor actor) {
    if (actor != null) {
      PacketBuffer packet;
      (packet = new PacketBuffer()).allocate(30);
      packet.writeVarint(16);
      packet.writeVarint(actor.objectId);
      packet.writeScaledVarint(0);
      packet.writeScaledVarint(0);
      packet.writeString(actor.scene.name);
      packet.finish();
      NetworkThread.send((byte) 1, packet);
    }
  }

  /**
   * Sends the focused view's position, velocity scaled by 100 and the time slot under code 6; a
   * velocity of 3 goes out as 300.
   */
  private static void sendPosition(byte channel) {
    Actor focus;
    if ((focus = getScene("game").focusedView) != null) {
      PacketBuffer packet;
      (packet = new PacketBuffer()).allocate(50);
      int x = focus.getPosX() + (int) (focus.velX * 0.0F);
      int y = focus.getPosY() + (int) (focus.velY * 0.0F);
      int speedX = focus.getVelX() * 100;
      int speedY = focus.getVelY() * 100;
      // Channel 3 packets are prefixed with the sender's object id.
      if (channel == 3) {
        packet.writeVarint(focus.objectId);
        packet.saveMark();
      }

      packet.writeVarint(6);
      packet.writeScaledVarint(x);
      packet.writeScaledVarint(y);
      packet.writeScaledVarint(speedX);
      packet.writeScaledVarint(speedY);
      packet.writeScaledVarint(0);
      packet.writeScaledVarint(0);
      packet.writeVarint(elapsedTimeSlot());
      packet.finish();
      NetworkThread.send(channel, packet);
    }
  }

  /**
   * Called for an "Exit" sprite: clears the game scene and drops the exitFlag that a successful
   * login set.
   */
  private static void exitGame() {
    getScene("game").clearAll();
    clearFlag(exitFlag);
  }

  public static void setFlag(int flag) {
    flags |= flag;
  }

  /** Events of the start: launch and ready start the connection check, alert is only marked. */
  public static void trigger(int event) {
    setFlag(event);
  }

  public static void clearFlag(int flag) {
    flags &= ~flag;
  }

  /**
   * Returns the masked bits, not a boolean: nonzero means at least one requested bit is set.
   */
  public static int hasFlag(int flag) {
    return flags & flag;
  }

  /**
   * Linear scan; returns the first scene in table order whose worldId matches, or null.
   */
  public static WorldScene findSceneById(int id) {
    Enumeration enumeration = scenes.elements();

    while (enumeration.hasMoreElements()) {
      WorldScene scene;
      if ((scene = (WorldScene) enumeration.nextElement()).worldId == id) {
        return scene;
      }
    }

    return null;
  }

  /**
   * Start-up and loading state machine, called once per update; its early returns make the order
   * of the blocks below part of its rules.
   */
  private void processFlags() {
    // The connection check waits 500 ms after start and runs once per retryFlag; retryFlag is
    // cleared whether or not the connection opened.
    if (hasFlag(checkFlag) != 0
        && System.currentTimeMillis() > BuildInfo.startTime + 500L) {
      if (hasFlag(retryFlag) != 0) {
        if (checkConnection()) {
          setFlag(connectFlag);
        }

        clearFlag(retryFlag);
      }
    }

    // Replaces the current screen with the loading scene and queues the login through loadingFlag.
    if ((flags & playFlag) != 0) {
      currentScreen = currentScreen.detach();
      currentScreen = currentScreen.attachChild(getScene("loading"));
      clearFlag(playFlag);
      setFlag(loadingFlag);
    }

    // While connectFlag is set nothing below runs; the form is sent only once the secondary
    // channel has received its key (packet code 9).
    if ((flags & connectFlag) != 0) {
      if (NetworkThread.secondaryChannel != null
          && NetworkThread.secondaryChannel.key != null) {
        clearFlag(connectFlag);
        submitMultipartForm();
        setFlag(sendFlag);
      }

      return;
    }

    boolean ready;

    // The main menu is shown only when every scene is idle and the menu scene has at least one
    // view; otherwise the flag stays set and the check repeats next frame.
    if (hasFlag(menuFlag) != 0) {
      ready = true;
      Enumeration enumeration = scenes.elements();

      while (enumeration.hasMoreElements()) {
        WorldScene scene;
        if (!(scene = (WorldScene) enumeration.nextElement()).isIdle()) {
          ready = false;
          break;
        }
      }

      if (getScene("mainmenu") != null
          && getScene("mainmenu").views.size() == 0) {
        ready = false;
      }

      if (ready) {
        ResourceCache.saveAll();
        currentScreen = currentScreen.attachChild(getScene("mainmenu"));
        clearFlag(menuFlag);
      }
    }

    // A set logoFlag uses up one frame: it is cleared and the rest of this frame is skipped.
    if ((flags & logoFlag) != 0) {
      clearFlag(logoFlag);
      return;
    }

    // Login waits until a code 9 packet has given the primary channel a key.
    if (NetworkThread.primaryChannel != null
        && NetworkThread.primaryChannel.key == null) {
      return;
    }

    // Sends the login packet (code 1) once neither blockFlag nor busyFlag is set, then waits on
    // authFlag, which handleAuth clears.
    if ((flags & loadingFlag) != 0
        && (flags & blockFlag) == 0
        && (flags & busyFlag) == 0) {
      clearFlag(loadingFlag);
      sendPacket((byte) 1, 1, 0, null);
      setFlag(authFlag);
    }

    // viewCount is the number of game scene views not yet active, that is still loading.
    if ((flags & statusFlag) != 0) {
      viewCount = getScene("game").getViewCount() - getScene("game").countActive();
      queueSize = ResourceCache.queueSize();
      // With the resource queue fully drained: if views remain inactive, only lastStatusTime is
      // refreshed every 200 s; once all are active and a restart was requested, the loading screen
      // is popped and status 1 is reported to the server.
      if (queueSize == 0 && ResourceCache.isQueueEmpty()) {
        if (viewCount != 0) {
          if (System.currentTimeMillis() > lastStatusTime + 200000L) {
            getScene("game");
            lastStatusTime = System.currentTimeMillis();
          }
        }
        else if (hasFlag(restartFlag) != 0) {
          ResourceCache.saveAll();
          sendPacket((byte) 1, 14, 1, null);
          currentScreen = currentScreen.detach();
          clearFlag(statusFlag);
          clearFlag(restartFlag);
        }

        return;
      }

      // Objects are reloaded at most every 20 s, and only when queueSize is nonzero while
      // isQueueEmpty reports true.
      if (ResourceCache.isQueueEmpty()
          && System.currentTimeMillis() > lastStatusTime + 20000L) {
        ResourceCache.reloadObjects();
        lastStatusTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * Handles text commands from the server; the prefixes are tested in this order, so the first
   * match wins.
   */
  private static void handleConsoleCommand(String command) {
    if (command.startsWith("set")) {
      String value;
      String[] parts;
      // "set <id> <attributes...>": substring(4) skips "set" and its separator, the first word
      // picks the view and the remaining words are parsed from index 1.
      int typeId = Util.parseInt((parts = Util.split(value = command.substring(4), " "))[0]);
      Actor actor;
      if ((actor = getScene(currentGroup).getView(typeId)) != null) {
        actor.parseAttribute(parts, 1);
      }
    }
    else if (command.startsWith("show")) {
      // "show <request>": input is reset on the current group scene and on the game scene before
      // the request goes to the loader.
      String value = command.substring(5);
      WorldScene scene;
      (scene = getScene(currentGroup)).resetInput();
      if (getScene("game") != null) {
        getScene("game").resetInput();
      }

      ResourceCache.sendRequest(value);
    }
    else if (command.startsWith("hide")) {
      if (currentScreen == Actions.mainPage) {
        Actions.refreshPage();
      }
    }
    else if (command.startsWith("connect")) {
      System.out.println("Parse connect cmd " + command);
    }
  }

  private static void resetPending() {
    pendingStatus = 0;
    BuildInfo.waitForRepaint();
  }

  /**
   * Called by the network side; under the queue lock it stores the packet unless all 200 slots are
   * full, in which case the packet is dropped. Returns the free slot count, so 0 signals a full
   * queue.
   */
  public static int enqueuePacket(PacketBuffer packet) {
    synchronized (packetQueue) {
      if (queuedPackets < packetQueue.length) {
        packetQueue[writeIndex % packetQueue.length] = packet;
        writeIndex++;
        queuedPackets++;
      }
    }

    return packetQueue.length - queuedPackets;
  }

  /**
   * The packet is taken before count is tested, so up to count + 1 packets run; the loop also
   * stops on an empty queue (-1) or a packet whose code is 0 or negative.
   */
  private static void processPackets(int count) {
    for (; processNextPacket() > 0 && count > 0; count--) {
    }
  }

  /**
   * Takes one packet from the ring and dispatches it by its first varint; returns the code, or -1
   * when the queue is empty.
   */
  private static int processNextPacket() {
    PacketBuffer packet = null;
    if (queuedPackets > 0) {
      synchronized (packetQueue) {
        packet = packetQueue[readIndex++ % packetQueue.length];
        queuedPackets--;
      }
    }

    if (packet == null) {
      return -1;
    }

    processedCount++;
    packet.saveMark();
    int code;
    // A negative first value marks an encrypted body: the mark is saved again, the whole buffer is
    // decrypted and the code read afresh.
    if ((code = packet.readRawVarint()) < 0) {
      packet.saveMark();
      packet.decryptAll();
      code = packet.readRawVarint();
    }

    switch (code) {
      case 2:
        handleAuth(packet);
        break;
      case 3:
        handleCreateObject(packet);
        break;
      case 4:
        handleMoveObject(packet);
        break;
      case 5:
        handleRemoveObject(packet);
        break;
      case 8:
        handleSay(packet);
        break;
      // Channel key: a length, then that many varints each cut to one byte; reading stops early if
      // the buffer ends, so the key can be shorter than declared.
      case 9: {
        int length = packet.readRawVarint();
        ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();

        for (int i = 0; i < length && packet.hasRemaining(); i++) {
          keyBytes.write((byte) packet.readRawVarint());
        }

        byte[] channelKey = keyBytes.toByteArray();

        clearFlag(busyFlag);
        // The packet's xorKey picks which channel receives the key, and clearing busyFlag lets
        // processFlags go on to login.
        NetworkThread.getChannel((int) packet.xorKey).key = channelKey;
        break;
      }
      // A server request needing a text answer: its id is held in pendingRequest and the prompt is
      // shown with two strings; the user's answer returns through setValue.
      case 12:
        if (pendingRequest == -1) {
          int requestId;
          pendingRequest = requestId = packet.readRawVarint();
          Actions.showTitledMessage(packet.readString(), packet.readString(), 13);
        }
        break;
      case 23:
        handleMapInit(packet);
        break;
      case 14:
        handleStatus(packet);
        break;
      case 18:
        handleAck(packet);
        break;
      case 20:
        handleLinkObject(packet);
        break;
      case 21:
        handleObjectEvent(packet);
        break;
      case 22:
        handleObjectValue(packet);
        break;
      case 24:
        handleShowScene(packet);
        break;
      case 25:
        handleSetGroup(packet);
        break;
      case 26:
        handleHideScene(packet);
        break;
      case 27:
        handleSceneCommand(packet);
        break;
      case 28:
        handleSetFlag(packet);
        break;
      case 29:
        handleSetKeyValue(packet);
        break;
      default:
        handleUnknown(code, packet);
        break;
    }

    return code;
  }

  /**
   * Mode 1 stores random walk limits; any other mode reads a list of (x, y, delay) entries until
   * the declared count or the end of the buffer, so syncCount may be smaller than declared.
   */
  private static void handleMapInit(PacketBuffer packet) {
    syncMode = packet.readRawVarint();
    if (syncMode == 1) {
      syncCount = packet.readRawVarint();
      jitterX = packet.readRawVarint();
      jitterY = packet.readRawVarint();
      jitterBase = packet.readRawVarint();
      jitterRange = packet.readRawVarint();
    } else {
      int declaredCount = packet.readRawVarint();
      Vector entries = new Vector();

      for (int i = 0; i < declaredCount && packet.hasRemaining(); i++) {
        int entryX = packet.readRawVarint();
        int entryY = packet.readRawVarint();
        int entryDelay = packet.readRawVarint();
        entries.addElement(new int[] { entryX, entryY, entryDelay });
      }

      syncCount = entries.size();
      syncXs = new int[syncCount];
      syncYs = new int[syncCount];
      syncTimes = new long[syncCount];
      long elapsed = 0L;

      // Due times accumulate: delays 100 and 200 give now+100 and now+300.
      for (int i = 0; i < syncCount; i++) {
        int[] entry = (int[]) entries.elementAt(i);
        syncXs[i] = entry[0];
        syncYs[i] = entry[1];
        long delay = entry[2];
        syncTimes[i] = System.currentTimeMillis() + elapsed + delay;
        elapsed += delay;
      }
    }

    // Restarts at entry 0 and applies it at once.
    updateCounts();
  }

  private static void handleSetKeyValue(PacketBuffer packet) {
    String key = packet.readString();
    String value = packet.readString();
    getScene(currentGroup).getAttributes().onMessage(key, value);
  }

  private static void handleSetFlag(PacketBuffer packet) {
    int id = packet.readRawVarint();
    Actor actor;
    if ((actor = getScene(currentGroup).getView(id)) != null) {
      actor.visible = packet.readRawVarint() == 1;
    }
  }

  private static void handleSceneCommand(PacketBuffer packet) {
    int code = packet.readRawVarint();
    Actor focus;
    if ((focus = getScene(currentGroup).focusedView) != null) {
      if (code == 0) {
        packet.readRawVarint();
      }

      if (code == 1) {
        focus.enableProgressFlag();
      }

      if (code == 2) {
        focus.disableProgressFlag();
      }
    }
  }

  /**
   * Resets the index and applies the first offset immediately, without waiting for its due time.
   */
  private static void updateCounts() {
    syncIndex = 0;
    advanceMove();
  }

  /**
   * Applies the current entry and steps the index; once the index reaches syncCount, syncCount is
   * set to 0.
   */
  private static void advanceMove() {
    if (syncMode == 1) {
      // jitterX, jitterY and jitterRange must be nonzero, since each is a modulus; with jitterX 5
      // and a random value of 17, offsetX is 17 % 10 - 5 = 2.
      offsetX = Util.random() % (jitterX * 2) - jitterX;
      offsetY = Util.random() % (jitterY * 2) - jitterY;
      syncTime = System.currentTimeMillis() + jitterBase
          + Util.random() % (jitterRange * 2) - jitterRange;
    } else if (syncIndex < syncCount) {
      offsetX = syncXs[syncIndex];
      offsetY = syncYs[syncIndex];
    }

    syncIndex++;
    if (syncIndex >= syncCount) {
      syncCount = 0;
      return;
    }
  }

  /**
   * Because advanceMove already stepped past the applied entry, list mode compares the clock with
   * the due time of the next entry: after updateCounts applied entry 0, it waits for syncTimes[1].
   */
  public static void updateMove() {
    if (syncMode == 1) {
      if (System.currentTimeMillis() > syncTime) {
        advanceMove();
      }
    } else if (System.currentTimeMillis() > syncTimes[syncIndex]) {
      advanceMove();
    }
  }

  /**
   * "cmd_action_menu" is 15 characters, so substring(16) skips one separator before the menu
   * commands; any other text is a console command.
   */
  private static void handleSay(PacketBuffer packet) {
    String text = packet.readString();
    System.out.println("Say = " + text);
    if (text.startsWith("cmd_action_menu")) {
      if (text.length() > 15) {
        getScene(currentGroup).parseCommands(text.substring(16));
      }
    }
    else {
      handleConsoleCommand(text);
    }
  }

  /**
   * Status 0 starts the loading phase; any other code also sets restartFlag, so processFlags pops
   * the loading screen and reports status 1 once all views are active.
   */
  private static void handleStatus(PacketBuffer packet) {
    int code = packet.readRawVarint();
    System.out.println("Set status " + code + " - get from server");
    if (code == 0) {
      setFlag(statusFlag);
      lastStatusTime = System.currentTimeMillis();
      if (currentScreen != getScene("loading")) {
        currentScreen = currentScreen.attachChild(getScene("loading"));
      }

      resetPending();
    }
    else {
      getScene("game").getViewCount();
      setFlag(statusFlag);
      setFlag(restartFlag);
      if (currentScreen != getScene("loading")) {
        currentScreen = currentScreen.attachChild(getScene("loading"));
      }
    }
  }

  /**
   * Layout: id, sequence time, then six scaled values read only when the actor exists and the time
   * is newer, so stale or unknown moves are ignored.
   */
  private static void handleMoveObject(PacketBuffer packet) {
    int id = packet.readRawVarint();
    Actor actor = getScene(currentGroup).getView(id);
    int time = packet.readRawVarint();
    if (Util.debug) {
      if (id < 100) {
        remoteLog("MOVE OBJECT " + id + " time = " + time
            + " chan_type = " + (int) packet.xorKey);
      }
    }

    if (actor != null && actor.isNewerSequence(time)) {
      int x = packet.readScaledInt();
      int y = packet.readScaledInt();
      int vx = packet.readScaledInt();
      int vy = packet.readScaledInt();
      int pushX = packet.readScaledInt();
      int pushY = packet.readScaledInt();
      actor.syncFromServer(x, y, vx, vy);
      // A push of 16777215 leaves that axis unchanged.
      if (pushX != 16777215) {
        actor.setPushX((float) pushX, false);
      }

      if (pushY != 16777215) {
        actor.setPushY(pushY, false);
      }
    }
  }

  /**
   * When the target exists the actor is placed at the target's position plus the offset; attachTo
   * still receives a null target otherwise. An optional trailing varint is its last argument, 0
   * when absent.
   */
  private static void handleLinkObject(PacketBuffer packet) {
    int id = packet.readRawVarint();
    int targetId = packet.readRawVarint();
    int x = packet.readScaledInt();
    int y = packet.readScaledInt();
    Actor actor = getScene(currentGroup).getView(id);
    Actor target = getScene(currentGroup).getView(targetId);
    if (actor != null) {
      if (target != null) {
        actor.setPosition(target.getPosX() + x, target.getPosY() + y);
      }

      if (packet.hasRemaining()) {
        actor.attachTo(target, x, y, packet.readRawVarint());
      }
      else {
        actor.attachTo(target, x, y, 0);
      }
    }
  }

  /**
   * Kind 0 adds a simple text widget, kind 1 a styled one, kind 2 reads and discards one string.
   */
  private static void handleObjectEvent(PacketBuffer packet) {
    int id = packet.readRawVarint();
    int kind;
    if ((kind = packet.readRawVarint()) == 0) {
      String text = packet.readString();
      int widgetType = packet.readRawVarint();
      int x = packet.readScaledInt();
      int y = packet.readScaledInt();
      int subtype = packet.readRawVarint();
      Actor actor = getScene(currentGroup).getView(id);
      // Subtype 10 renames the actor instead of adding a widget.
      if (subtype == 10 && actor != null) {
        actor.name = text;
      }
      else if (actor != null) {
        actor.enableTimerActions();
        int layer = actor.getLayerIndex();
        // An optional trailing varint overrides the actor's own layer; Widget.subtype carries the
        // layer.
        if (packet.hasRemaining()) {
          layer = packet.readRawVarint();
        }

        Widget widget;
        (widget = new Widget()).setText(text, x, y, subtype);
        widget.type = widgetType;
        widget.subtype = layer;
        widget.color = actor.tint;
        actor.addAction(widget);
      }
    }
    else if (kind == 1) {
      Actor actor;
      if ((actor = getScene(currentGroup).getView(id)) != null) {
        String text = packet.readString();
        int x = packet.readScaledInt();
        int y = packet.readScaledInt();
        int anchor = Util.toAnchor(packet.readRawVarint());
        int color = packet.readRawVarint();
        int layer;
        // A negative layer falls back to the actor's own layer.
        if ((layer = packet.readRawVarint()) < 0) {
          layer = actor.getLayerIndex();
        }

        int sizeCode;
        int fontSize = Util.toFontSize(sizeCode = packet.readRawVarint());
        int styleCode;
        int fontStyle = Util.toFontStyle(styleCode = packet.readRawVarint());
        int faceCode;
        int fontFace = Util.toFontFace(faceCode = packet.readRawVarint());
        Widget widget;
        (widget = new Widget()).setText(text, x, y, anchor);
        widget.color = color;
        // An optional trailing varint sets the outline colour.
        if (packet.hasRemaining()) {
          widget.setOutlineColor(packet.readRawVarint());
        }

        widget.setFont(fontFace, fontStyle, fontSize);
        widget.subtype = layer;
        actor.addAction(widget);
      }
    }
    else if (kind == 2) {
      Actor actor;
      if ((actor = getScene(currentGroup).getView(id)) != null) {
        packet.readString();
      }
    }
  }

  /**
   * Unlike most handlers this one looks the view up in the "game" scene, not in currentGroup.
   */
  private static void handleObjectValue(PacketBuffer packet) {
    int id = packet.readRawVarint();
    int value = packet.readRawVarint();
    Actor actor;
    if ((actor = getScene("game").getView(id)) != null) {
      actor.switchState(value);
    }
  }

  /**
   * Login reply: a negative code is an error with two unused values and a message; otherwise the
   * code is the player's focus id, followed by the start position and the session string.
   */
  private static void handleAuth(PacketBuffer packet) {
    clearFlag(authFlag);
    int code;
    if ((code = packet.readRawVarint()) < 0) {
      packet.readRawVarint();
      packet.readRawVarint();
      String message = packet.readString();
      System.out.println("ERROR ON AUTH" + message);
      // The error message is inserted beside the current screen, which is then popped so the
      // message is shown.
      currentScreen.insertSibling(Actions.openMessage(message));
      currentScreen = currentScreen.detach();
    }
    else {
      getScene(currentGroup).setFocusId(code);
      Actor focus;
      // Without a focused view yet, the position is only logged by the scene.
      if ((focus = getScene(currentGroup).focusedView) != null) {
        focus.setPosition(packet.readScaledInt(), packet.readScaledInt());
      }
      else {
        getScene(currentGroup).logPosition(packet.readScaledInt(), packet.readScaledInt());
      }

      // The game scene is inserted only once, so repeated replies do not stack it.
      if (currentScreen.findSibling(getScene("game")) == null) {
        currentScreen.insertSibling(getScene("game"));
      }

      getScene("mainmenu").clearAll();
      String session = packet.readString();
      settings.setNick(session);
      ResourceCache.setSessionId(session);
      // Marks the logged-in state that exitGame later clears.
      setFlag(exitFlag);
    }
  }

  private static void handleShowScene(PacketBuffer packet) {
    currentGroup = packet.readString();
  }

  /**
   * Fires the named scene's event and shows it, unless the loading scene is current, in which case
   * only the event fires.
   */
  private static void handleSetGroup(PacketBuffer packet) {
    String name;
    WorldScene scene;
    if ((scene = getScene(name = packet.readString())) != null) {
      scene.fireEvent();
      if (currentScreen != getScene("loading")) {
        currentScreen = currentScreen.attachChild(scene);
      }
    }
  }

  /**
   * Pops the named scene only when it is the current screen.
   */
  private static void handleHideScene(PacketBuffer packet) {
    String name;
    WorldScene scene;
    if ((scene = getScene(name = packet.readString())) != null
        && currentScreen == scene) {
      currentScreen = scene.detach();
    }
  }

  /**
   * Layout: id, type, position, velocity; ids below Util.maxPlayerId then carry a move mode and an
   * unused value, other ids carry push values; both end with an unused value and a template id.
   */
  private static void handleCreateObject(PacketBuffer packet) {
    int id = packet.readRawVarint();
    int typeId = packet.readRawVarint();
    int x = packet.readScaledInt();
    int y = packet.readScaledInt();
    int vx = packet.readScaledInt();
    int vy = packet.readScaledInt();
    int pushX = 0;
    int pushY = 0;
    int moveMode = -1;
    if (id < Util.maxPlayerId) {
      moveMode = packet.readRawVarint();
      packet.readRawVarint();
    }
    else {
      pushX = packet.readScaledInt();
      pushY = packet.readScaledInt();
    }

    packet.readRawVarint();
    int templateId = packet.readRawVarint();
    // Players never use a template, so createObject skips template setup for them.
    if (id < Util.maxPlayerId) {
      templateId = -1;
    }

    // Type 0 creates nothing; otherwise any view with the same id is removed first so the object
    // is rebuilt from this packet.
    if (typeId != 0) {
      String scene = "game";
      if (GameManager.currentGroup != null) {
        scene = GameManager.currentGroup;
      }

      findOrCreateScene(scene, true);
      if (getScene(scene).getView(id) != null) {
        getScene(scene).removeView(id);
      }

      Actor actor;
      if ((actor = createObjectInScene(scene, typeId, id, x, y, templateId)) != null) {
        // Velocities are divided as ints before the cast, so 250 becomes 2.0.
        actor.setVelocity((double) (vx / 100), (double) (vy / 100));
        actor.setPushX((float) pushX, false);
        actor.setPushY(pushY, false);
      }

      if (id < Util.maxPlayerId) {
        actor.setMoveMode(moveMode, x, y);
        actor.updateMove(Globals.screenWidth, Globals.screenHeight);
      }
    }
  }

  /**
   * Echoes the received id back as code 18, on the channel named by the packet's xorKey.
   */
  public static void handleAck(PacketBuffer packet) {
    int id = packet.readRawVarint();
    packet.readRawVarint();
    sendPacket(packet.xorKey, 18, id, null);
  }

  private static void handleRemoveObject(PacketBuffer packet) {
    int id = packet.readRawVarint();
    if (getScene(currentGroup) != null) {
      getScene(currentGroup).removeView(id);
    }
  }

  /**
   * Code 19 only prints a range of four values; any other code is logged as unknown.
   */
  private static void handleUnknown(int code, PacketBuffer packet) {
    switch (code) {
      case 19: {
        int x1 = packet.readRawVarint();
        int y1 = packet.readRawVarint();
        int x2 = packet.readRawVarint();
        int y2 = packet.readRawVarint();
        String text = "set Range " + x1 + " " + y1 + " " + x2 + " " + y2;
        System.out.println(text);
        break;
      }
      default:
        System.out.println("ERROR - UNKNOWN COMMAND " + code);
        break;
    }
  }

  /**
   * Registers a new actor with the scene before loading "obj_<type>"; template data is applied
   * only when the entry is not flagged cached, the template id is not -1 and data is present.
   */
  public static Actor createObject(WorldScene scene, int objectId, int objectType, int x, int y, int templateId) {
    Actor actor;
    (actor = new Actor()).objectId = objectId;
    actor.objectType = objectType;
    actor.scene = scene;
    actor.setPosition(x, y);
    scene.registerView(actor);
    ResourceEntry entry;
    if (!(entry = (ResourceEntry) ResourceCache.loadTyped("obj_" + objectType, templateId)).cached
        && templateId != -1
        && entry.data != null) {
      actor.initFromTemplate(entry);
    }

    return actor;
  }

  /**
   * Creates the scene on demand; an existing actor with the same id is returned unchanged, without
   * the new position or type.
   */
  public static Actor createObjectInScene(String name, int objectType, int objectId, int x, int y, int templateId) {
    WorldScene scene;
    if ((scene = getScene(name)) == null) {
      scene = new WorldScene(name);
      scenes.put(name, scene);
    }

    Actor actor;
    if ((actor = scene.getView(objectId)) != null) {
      return actor;
    }
    else {
      Actor created;
      return created = createObject(scene, objectId, objectType, x, y, templateId);
    }
  }

  /**
   * Does nothing unless remote logging is on; before the player has a focus id of at least 1000
   * lines are queued.
   */
  public static void remoteLog(String text) {
    if (Util.remoteLogging) {
      getScene("game");
      if (WorldScene.getFocusId() < 1000) {
        logQueue.addElement(text);
        return;
      }

      if (BuildInfo.netThread != null) {
        PacketBuffer packet;
        (packet = new PacketBuffer()).allocate(2000);
        packet.writeVarint(8);
        packet.writeString(text);
        packet.finish();
        NetworkThread.send((byte) 1, packet);
      }

      // Each call sends its own line and then sends one queued line with a "history:" prefix,
      // which in turn sends the next, so the whole queue drains through recursion one entry per
      // level.
      if (logQueue.size() > 0) {
        String queued = (String) logQueue.elementAt(0);
        logQueue.removeElementAt(0);
        remoteLog("history:" + queued);
      }
    }
  }

  /**
   * Tries a fixed list of system property names and caches the first one found; when none exists
   * the empty string is returned and the lookup is repeated on the next call.
   */
  private static String getImei() {
    if (cachedImei == null) {
      String[] keys = new String[] {
        "IMEI", "phone.imei", "com.nokia.IMEI", "com.sonyericsson.imei",
        "com.motorola.IMEI", "com.samsung.imei", "com.siemens.imei"
      };

      for (int i = 0; i < keys.length; i++) {
        String property;
        if ((property = System.getProperty(keys[i])) != null) {
          cachedImei = property;
          return cachedImei;
        }
      }
    }

    return cachedImei != null ? cachedImei : "";
  }

  /**
   * Builds a chat (10) or request reply (13) packet and queues it, rather than sending at once.
   */
  private static void sendChatPacket(byte channel, int code, String text) {
    PacketBuffer packet;
    (packet = new PacketBuffer()).reset();
    switch (code) {
      case 10:
        packet.writeVarint(10);
        packet.writeEncodedString(text);
        break;
      case 13:
        packet.writeVarint(13);
        packet.writeVarint(pendingRequest);
        packet.writeEncodedString(text);
        break;
    }

    packet.finish();
    NetworkThread.enqueue(channel, packet);
  }

  /**
   * Codes 1, 14 and 17 are finished at the end and queued; codes 7, 15 and 18 are sent at once and
   * return early.
   */
  public static void sendPacket(byte channel, int code, int value, String text) {
    PacketBuffer packet;
    (packet = new PacketBuffer()).reset();
    switch (code) {
      case 1:
        // Login: user id, password, screen size, colour count, locale, device id and platform
        // name.
        packet.writeVarint(1);
        packet.writeVarint(settings.userId);
        packet.writeString(settings.getPassword());
        packet.writeScaledVarint(Globals.screenWidth);
        packet.writeScaledVarint(Globals.screenHeight);
        packet.writeScaledVarint(CMidlet.display.numColors());
        packet.writeString(BuildInfo.locale);
        packet.writeString(getImei());
        packet.writeString(System.getProperty("microedition.platform"));
        break;
      case 7: {
        Actor focus = getScene("game").focusedView;
        int posX = 0;
        int posY = 0;
        int progress = 0;
        int progressMax = 0;
        if (focus != null) {
          posX = focus.getPosX();
          posY = focus.getPosY();
          progress = focus.getProgressValue();
          progressMax = focus.getProgressMax();
        }

        getScene("game");
        // The body is written only when the player has a focus id above 0.
        if (WorldScene.getFocusId() > 0) {
          packet.writeVarint(7);
          packet.writeVarint(value);
          packet.writeScaledVarint(posX);
          packet.writeScaledVarint(posY);
          packet.writeScaledVarint(progress);
          packet.writeScaledVarint(progressMax);
          packet.writeString(text);
        }

        packet.finish();
        NetworkThread.send(channel, packet);
        return;
      }
      case 14:
        System.out.println("Set status " + value + " - i`m send");
        packet.writeVarint(14);
        packet.writeVarint(value);
        break;
      case 15:
        packet.writeVarint(15);
        // Splits the packed value back into two parts; sendCell packs x 3 and y 5 as 6149, sent as
        // 3 and 5, which holds only for y from 0 to 2047.
        packet.writeVarint(value / 2048);
        packet.writeVarint(value % 2048);
        packet.finish();
        NetworkThread.send(channel, packet);
        return;
      case 17:
        packet.writeVarint(17);
        packet.writeVarint(Globals.screenWidth);
        packet.writeVarint(Globals.screenHeight);
        break;
      case 18:
        // On channel 3 the focus id comes first and the mark is saved after it, as in
        // sendPosition.
        if (channel == 3) {
          getScene("game");
          packet.writeVarint(WorldScene.getFocusId());
          packet.saveMark();
          packet.writeVarint(18);
          packet.writeVarint(value);
          packet.writeVarint(elapsedTimeSlot());
          packet.finish();
          NetworkThread.send(channel, packet);
        }
        else {
          packet.writeVarint(18);
          packet.writeVarint(value);
          packet.writeVarint(elapsedTimeSlot());
          packet.finish();
          NetworkThread.send(channel, packet);
        }

        return;
    }

    packet.finish();
    NetworkThread.enqueue(channel, packet);
  }

  public static void sendCell(int x, int y) {
    sendPacket((byte) 1, 15, x * 2048 + y, null);
  }

  /**
   * Throttles position reports: a stationary actor is pinged on channel 1 every 10 s, and a move
   * resets the ping timer so the first stop after moving is sent at once.
   */
  public static void sendPlayerPosition(Actor actor) {
    if (actor != null) {
      if (actor.getVelX() == 0 && actor.getVelY() == 0) {
        if (System.currentTimeMillis() > nextPingTime) {
          sendPosition((byte) 1);
          nextPingTime = System.currentTimeMillis() + 10000L;
        }
      } else {
        nextPingTime = 0L;
      }

      // A changed position goes to channel 1 at most every 500 ms and to channel 3 at most every
      // 200 ms when UDP is enabled.
      if (actor.getPosX() != lastX || actor.getPosY() != lastY) {
        int sent = 0;
        if (System.currentTimeMillis() > nextPosSendTime) {
          sendPosition((byte) 1);
          nextPosSendTime = System.currentTimeMillis() + 500L;
          sent = 1;
        }

        if (System.currentTimeMillis() > nextMoveSendTime) {
          if (NetworkThread.udpEnabled) {
            sendPosition((byte) 3);
          }

          nextMoveSendTime = System.currentTimeMillis() + 200L;
          sent = 1;
        }

        // The last position is updated only when a timer fired, so a change made while throttled
        // is still reported on a later call.
        if (sent == 1) {
          lastX = actor.getPosX();
          lastY = actor.getPosY();
        }
      }
    }
  }

}

/*
 * The MIDlet that starts the client: it makes the Globals canvas current and starts the BuildInfo
 * thread, which does the rest. destroyApp is public because BuildInfo.exit calls it.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.BuildInfo;
import unnamed.Globals;

public class CMidlet extends MIDlet {
    public static CMidlet Instance;
    public static Globals Canvas;
    public static Display display;

    protected void startApp() {
        if (Instance != null) {
            return;
        }
        Instance = this;
        display = Display.getDisplay(this);
        Canvas = new Globals();
        Canvas.setFullScreenMode(true);
        display.setCurrent(Canvas);
        new BuildInfo();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        BuildInfo.running = false;
        notifyDestroyed();
    }
}

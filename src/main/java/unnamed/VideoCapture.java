package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCapture {
    public static Player player = null;
    public static VideoControl videoControl = null;

    public VideoCapture(Anchor cmd, Canvas parent) throws Exception {
        if (!(VideoCapture.isSupported())) {
            throw new MediaException("\u0412\u0430\u0448_\u0442\u0435\u043b\u0435\u0444\u043e\u043d_\u043d\u0435_\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442_\u0432\u0438\u0434\u0435\u043e\u0437\u0430\u0445\u0432\u0430\u0442");
        }
        GameManager.remoteLog("Video capture - true");
        try {
            player = Manager.createPlayer("capture://image");
        } catch (Exception ex) {
            player = Manager.createPlayer("capture://video");
        }
        player.realize();
        videoControl = (VideoControl)player.getControl("VideoControl");
        videoControl.initDisplayMode(1, parent);
        videoControl.setDisplayLocation(5, 5);
        videoControl.setDisplaySize(parent.getWidth() - 5 - 5, parent.getHeight() - 5 - 5 - 30);
        videoControl.setVisible(true);
        player.start();
    }

    private static boolean isSupported() {
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    private static void stop() {
        if (player != null) {
            try {
                videoControl.setVisible(false);
                player.deallocate();
                player.close();
                player = null;
                videoControl = null;
            } catch (Exception exception) {
            }
        }
    }

    public static boolean captureSnapshot() {
        byte[] photo = null;
        try {
            String encodings = System.getProperty("video.snapshot.encodings");
            if (encodings == null) {
                encodings = "";
            }
            String imgType = null;
            imgType = encodings.indexOf("jpeg") != -1 ? "encoding=jpeg" : (encodings.indexOf("jpg") != -1 ? "encoding=jpg" : null);
            photo = videoControl.getSnapshot(imgType);
        } catch (Exception exception) {
            VideoCapture.stop();
            GameManager.remoteLog("Video = EXCEPTION " + exception);
            return false;
        }
        VideoCapture.stop();
        if (photo != null) {
            Actions.mainPage.submitData(photo);
        }
        return true;
    }
}

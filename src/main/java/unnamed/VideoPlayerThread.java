package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import main.CMidlet;

public final class VideoPlayerThread extends Thread
{
    public String fileName;
    public Player player;
    public VideoControl videoControl;
    public int lastX;
    public int lastY;

    public VideoPlayerThread(String fileName) {
        this.fileName = fileName;
        this.start();
    }

    public final void run() {
        System.out.println("Start Video " + fileName);
        try {
            player = Manager.createPlayer("http://video.example/ms/online3/video_data/" + fileName);
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");
            if (videoControl != null) {
                videoControl.initDisplayMode(1, CMidlet.Canvas);
                videoControl.setDisplayLocation(0, 0);
                videoControl.setVisible(true);
            }
            player.prefetch();
            player.start();
            System.out.println("Duration = " + player.getDuration());
            while (player.getDuration() > player.getMediaTime()) {
                try {
                    this.sleep(20L);
                }
                catch (Exception exception) {}
            }
            videoControl.setVisible(false);
            videoControl = null;
            player.close();
        }
        catch (IOException iOException) {
        }
        catch (MediaException mediaException) {
        }
        System.out.println("End Video " + fileName);
    }

    public final void setPosition(int x, int y) {
        if (videoControl != null && (lastX != x || lastY != y)) {
            videoControl.setDisplayLocation(x, y);
            lastX = x;
            lastY = y;
        }
    }
}

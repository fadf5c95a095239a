/*
 * Device stand-in for a camera viewfinder (capture://image, capture://video) and a video player:
 * the emulator has neither. The camera's snapshot is a small grey picture, PNG or JPEG as asked;
 * a video "plays" for two seconds of media time and ends. It opens no connection.
 */
package stubs.device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;
import org.microemu.midp.media.BasicPlayer;

public final class StandInPlayer extends BasicPlayer implements VideoControl {
    /** Length of every stand-in video, in microseconds. */
    public static final long VIDEO_DURATION = 2000000L;

    private final String locator;
    private long startedAt;
    public boolean visible;
    public int displayX;
    public int displayY;
    /** The last snapshot handed to the client. */
    public byte[] snapshot;

    public StandInPlayer(String locator) {
        this.locator = locator;
    }

    public void start() throws MediaException {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    public long getDuration() {
        return isCamera() ? TIME_UNKNOWN : VIDEO_DURATION;
    }

    public long getMediaTime() {
        return startedAt == 0 ? 0 : (System.currentTimeMillis() - startedAt) * 1000L;
    }

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return isCamera() ? "image/png" : "video/mpeg";
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public String getLocator() {
        return locator;
    }

    private boolean isCamera() {
        return locator.startsWith("capture://");
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        displayX = x;
        displayY = y;
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (!isCamera()) {
            throw new MediaException("not a camera");
        }
        BufferedImage picture = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                picture.setRGB(x, y, 0x808080);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean jpeg = imageType != null && imageType.indexOf("jp") >= 0;
        try {
            ImageIO.write(picture, jpeg ? "jpeg" : "png", out);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        snapshot = out.toByteArray();
        return snapshot;
    }
}

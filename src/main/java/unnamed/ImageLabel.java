/*
 * Shows a non-interactive image in a reader view, loaded lazily from the resource cache by key. It
 * draws a grey box at its constructor size until the image arrives, and takes the image's size on
 * the next layout after that.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLabel extends BaseView {

  private String imageKey;

  private Image image;

  public ImageLabel(int width, int height, String image, ReaderView parent) {
    super(parent);
    this.imageKey = image;
    this.bounds.setSize(width, height);
  }

  public final void layout(int originX, int originY, int maxWidth) {
      bounds.setPosition(originX, originY);

        if (this.image != null) {
            int imgW = this.image.getWidth();
            int imgH = this.image.getHeight();
            bounds.setSize(imgW, imgH);
            }
    }

  /**
   * Returns true only on the call that picks up the image, and false while waiting or once the
   * image is loaded.
   */
  public final boolean update() {
    if (image == null && imageKey != null) {
      CachedImage cached;
      if ((cached = (CachedImage) ResourceCache.getCached(imageKey)) != null && cached.image != null) {
        image = cached.image;
        return true;
      }
      return false;
    }
    return false;
  }

  public final void paint(Graphics g) {
    if (image == null) {
      g.setColor(0xc0c0c0);
      bounds.fill(g);
      return;
    }

    g.drawImage(image, bounds.x, bounds.y, 0);
  }
}

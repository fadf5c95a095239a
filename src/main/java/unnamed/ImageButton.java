/*
 * Shows an image in a reader view as a clickable button. Until update finds the image in the
 * resource cache it draws a grey placeholder. After that it takes the image's size on layout, and
 * draws a blue frame around the image while highlighted. Activation hands its action string to the
 * owning view as the pending URL.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageButton extends BaseView implements Focusable {

  private String imageKey;
  public String action;
  private Image image;
  private boolean highlighted;

  /**
   * The width and height here only size the placeholder; layout replaces them with the image's own
   * size once the image has loaded.
   */
  public ImageButton(int width, int height, String image, ReaderView parent) {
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
   * Polls the cache on each call until the image arrives. It returns true only on the call that
   * first sets the image, and false both while waiting and afterwards.
   */
  public final boolean update() {
    if (image == null && imageKey != null) {
      CachedImage cached = (CachedImage) ResourceCache.getCached(imageKey);

      if (cached != null && cached.image != null) {
        image = cached.image;
        return true;
      }
      return false;
    }
    return false;
  }

  public final void paint(Graphics g) {
    // Before the image loads, the whole bounds are filled grey so the button keeps its space.
    if (image == null) {
      g.setColor(0xc0c0c0);
      bounds.fill(g);
      return;
    }

    g.drawImage(image, bounds.x, bounds.y, 0);
    if (highlighted) {
      g.setColor(0x0000ff);
      g.drawRect(bounds.x, bounds.y, image.getWidth(),
        image.getHeight());
    }
  }


  public final void activate() {
    this.owner.setPendingUrl(this.action);
  }

  public final void highlight() {
    this.highlighted = true;
  }

  public final void unhighlight() {
    this.highlighted = false;
  }
}

/*
 * Draws a fixed-size sprite built from several image layers, each with its own offset and
 * drawRegion transform, all parsed from a spec string in the constructor. The constructor stores
 * each layer's image key and passes it to ReaderView.preloadPage. update then looks the keys up in
 * ResourceCache on each call until every layer has an image. paint draws whichever layers have
 * arrived at the laid-out position, and activate hands targetUrl to the owner as the pending URL.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends BaseView implements Focusable {
  public String targetUrl;
  private Image[] frameImages;
  private int[] offsetX;
  private int[] offsetY;
  private int[] transforms;
  private String[] imageKeys;
  private int posX;
  private int posY;
  private boolean highlighted;
  private boolean loaded = false;

  // spec: frames separated by ';', each "offsetX offsetY transform imageKey"
  public FrameSprite(int width, int height, String spec, ReaderView reader) {
    super(reader);
    this.posX = width;
    this.posY = height;
    this.bounds.setSize(width, height);
    String[] frames = Util.split(spec, ";");
    this.frameImages = new Image[frames.length];
    this.offsetX = new int[frames.length];
    this.offsetY = new int[frames.length];
    this.transforms = new int[frames.length];
    this.imageKeys = new String[frames.length];
    this.loaded = false;

    // For the spec "0 0 0 img_1;4 8 2 img_2" this gives two layers, the second drawn at the bounds
    // origin plus (4, 8) with transform 2. A frame with fewer than four space-separated fields
    // makes the parts indexing throw.
    for(int i = 0; i < frames.length; ++i) {
      String[] parts = Util.split(frames[i], " ");
      this.offsetX[i] = Util.parseInt(parts[0]);
      this.offsetY[i] = Util.parseInt(parts[1]);
      this.transforms[i] = Util.parseInt(parts[2]);
      this.imageKeys[i] = parts[3];
      if(this.imageKeys[i] != null) {
        ReaderView.preloadPage(this.imageKeys[i]);
      }
    }

  }

  /**
   * Moves the sprite to x and y and resets its size to the width and height given to the
   * constructor, which are kept in posX and posY; z is ignored.
   */
  public final void layout(int x, int y, int z) {
    this.bounds.setPosition(x, y);
    this.bounds.setSize(this.posX, this.posY);
  }

  /**
   * Returns true on every call up to and including the one that finds all layer images cached, and
   * false on every call after that. Keys that are not cached yet are tried again on the next call.
   */
  public final boolean update() {
    if(!this.loaded) {
      CachedImage cached;
      for(int i = 0; i < this.imageKeys.length; ++i) {
        if((cached = (CachedImage)ResourceCache.getCached(this.imageKeys[i])) != null && cached.image != null) {
          this.frameImages[i] = cached.image;
        }
      }

      for(int i = 0; i < this.frameImages.length; ++i) {
        if(this.frameImages[i] == null) {
          return true;
        }
      }

      this.loaded = true;
      return this.loaded;
    } else {
      return false;
    }
  }

  public final void paint(Graphics g) {
    if(this.frameImages == null) {
      g.setColor(12632256);
      this.bounds.fill(g);
    } else {
      for(int i = 0; i < this.frameImages.length; ++i) {
        if(this.frameImages[i] != null) {
          Image image = this.frameImages[i];
          g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), this.transforms[i], this.bounds.x + this.offsetX[i], this.bounds.y + this.offsetY[i], 0);
        }
      }

      if(this.highlighted) {
        g.setColor(255);
      }
    }

  }

  public final void activate() {
    this.owner.setPendingUrl(this.targetUrl);
  }

  public final void highlight() {
    this.highlighted = true;
  }

  public final void unhighlight() {
    this.highlighted = false;
  }
}

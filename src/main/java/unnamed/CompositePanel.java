/*
 * Moves the inner bounds first by a drag offset, then passes it to clampTo against second, or
 * against this panel when second is null, and draws the panel with first on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CompositePanel extends Bounds
{
  public Bounds first;
  public Bounds second;
  
  public final void dispatchEvent(int dx, int dy)
  {
    if (this.first == null) {
      return;
    }
    
    this.first.translate(dx, dy);
    if (this.second != null) {
      // Order matters here: first is adjusted against second before this panel is adjusted against
      // the already moved first.
      this.first.clampTo(this.second, false);
      clampTo(this.first, true);
    } else {
      this.first.clampTo(this, false);
    }
  }
  
  public final void draw(Graphics g) {
    // The panel's own frame is drawn before first, so first paints over it.
    super.draw(g);
    this.first.draw(g);
  }
}

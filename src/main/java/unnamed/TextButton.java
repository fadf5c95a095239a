/*
 * A focusable text item. When highlighted, it fills its bounds with the owner's selection colour
 * before the base view paints over it. Activation passes its action to the owner as the pending
 * URL.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextButton extends BaseView implements Focusable {
  private boolean highlighted;
  public String action;

  public TextButton(BaseView parent, ReaderView reader) {
    super(reader);
  }

  public final void paint(Graphics g) {
    if (this.highlighted) {
      g.setColor(this.owner.selectionColor);
      g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    super.paint(g);
  }

  public final void setAction(String action) {
    // Null is ignored, so an existing action is kept.
    if (action != null) {
      this.action = action;
    }
  }

  public final void highlight() {
    this.highlighted = true;
  }

  public final void unhighlight() {
    this.highlighted = false;
  }

  public final void activate() {
    this.owner.setPendingUrl(this.action);
  }
}

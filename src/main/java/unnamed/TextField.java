/*
 * A single-line input field in a reader view. It is laid out at a fixed width with font 2's line
 * height plus 8, and paints a framed box with its value clipped inside. Activation asks the owner
 * to navigate with this field and its value. New text arrives through setValue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextField extends BaseView implements Focusable, Labeled, TextReceiver  {

  private String label;
  private String value;
  private boolean highlighted;
  public int textColor;

  public TextField(String label, String value, ReaderView reader) {
    super(reader);
    this.label = label;
    this.value = value;
  }

  public final void layout(int originX, int originY, int maxWidth) {
        int width = this.fixedWidth;

        bounds.setPosition(originX, originY);

        // For example, a 16-pixel line height gives a height of 24; the width comes from
        // fixedWidth, not maxWidth.
        int h = ReaderView.getFont(2).getLineHeight() + 8;

        bounds.setSize(width, h);
      }

  public final void paint(Graphics g) {
    Actions.saveClip(g);

    Actions.drawFrameHighlighted(g,
     bounds.x + 3,
     bounds.y + 2,
     bounds.width - 6, bounds.height - 2, this.highlighted);

    TextWrapper font = ReaderView.getFont(2);
    font.setColor(this.textColor);

    // The text starts 6 pixels inside the frame's left edge, and is clipped to the field width
    // minus 15.
    font.drawClipped(getValue(),
     bounds.x + 9, bounds.y + 4,
     bounds.width - 15, 0, g);

    Actions.restoreClip(g);
  }

  public final void highlight() {
    this.highlighted = true;
  }

  public final void unhighlight() {
    this.highlighted = false;
  }

  public final String getLabel() {
    String temp = this.label;
    return temp;
  }

  public final String getValue() {
    // A null value reads as empty, so drawing and callers never get null.
    if (this.value == null) {
      return "";
    }
    return this.value;
  }

  public final void activate() {
    this.owner.navigate(this, this.value);
  }

  public final void setValue(String newVal) {
    this.value = newVal;
  }
}

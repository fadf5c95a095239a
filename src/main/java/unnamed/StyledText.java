/*
 * A run of text in one of the ReaderView fonts and one colour (the a, b, font and p tags). Text is
 * wrapped to the width offered by layout; a node with nested tags lays out its children instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class StyledText extends BaseView {
  private String text;
  private int fontIndex;
  private String[] lines;
  private boolean bold;
  public int textColor;

  public StyledText(String text, int fontIndex, ReaderView owner) {
    super(owner);
    this.text = text;
    this.fontIndex = fontIndex;
  }

  public final void makeBold() {
    bold = true;
  }

  // A colour change keeps the size, so there is nothing to redo.
  public final void updateLayout() {
  }

  public void layout(int x, int y, int w) {
    if (text == null) {
      super.layout(x, y, w);
      return;
    }
    TextWrapper font = ReaderView.getFont(fontIndex);
    lines = font.wrap(text, w, -1);
    int widest = 0;
    for (int i = 0; i < lines.length; i++) {
      widest = Math.max(widest, font.getStringWidth(lines[i]));
    }
    bounds.setPosition(x, y);
    bounds.setSize(widest, lines.length * font.getLineHeight());
  }

  public void paint(Graphics g) {
    if (lines != null) {
      TextWrapper font = ReaderView.getFont(fontIndex);
      font.setColor(textColor);
      font.setBold(bold);
      for (int i = 0; i < lines.length; i++) {
        font.drawString(lines[i], bounds.x, bounds.y + i * font.getLineHeight(), 0, g);
      }
      font.setBold(false);
    }
    super.paint(g);
  }
}

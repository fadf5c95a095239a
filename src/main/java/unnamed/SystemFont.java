/*
 * Draws text through the platform Font. Colour and bold are stored and applied to the Graphics
 * only when drawString runs. setOutlineColor turns on an outline, drawn as eight copies offset by
 * one pixel around the text before the text itself.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SystemFont extends TextWrapper {

  private Font font;
  private int color;
  private boolean bold;
  private boolean outlined;
  private int outlineColor;

  public SystemFont() {
    this.font = Font.getDefaultFont();
  }

  public final void setOutlineColor(int outlineClr) {
    this.outlined = true;
    this.outlineColor = outlineClr;

  }

  public SystemFont(int face, int style, int size) {
    this.font = Font.getFont(face, style, size);
  }

  private final void applyStyle(Graphics g) {
    g.setColor(this.color);
    if (this.bold) {
      // Bold uses style 1 (Font.STYLE_BOLD) with the same face and size.
      g.setFont(Font.getFont(font.getFace(), 1, font.getSize()));
    } else {
      g.setFont(font);
    }
  }

  public final int getLineHeight() {
    return this.font.getHeight();
  }

  public final int getCharWidth(final char c) {
    return this.font.charWidth(c);
  }

  public final int getStringWidth(String s) {
    return this.font.stringWidth(s);
  }

  public final void setColor(int clr) {
    this.color = clr;
  }

  public final void setBold(boolean flag) {
    this.bold = flag;
  }

  public final void drawString(String s, int x, int y, int flags, Graphics g) {
    int strWidth = this.font.stringWidth(s);

    // Flags 1 centres the text on x and 2 right-aligns it at x, as in ImageFont.
    switch (flags) {
      case 1:
        x -= strWidth >> 1;
        break;
      case 2:
        x -= strWidth;
        break;
    }
    applyStyle(g);
    if (this.outlined) {
      g.setColor(this.outlineColor);
      for (int ox = -1; ox <= 1; ox++) {
        for (int oy = -1; oy <= 1; oy++) {
          if (ox != 0 || oy != 0) {
            // Anchor 0 places the text by its top-left corner.
            g.drawString(s, x + ox, y + oy, 0);
          }
        }
      }
    }
    g.setColor(this.color);
    g.drawString(s, x, y, 0);
  }
}

/*
 * Draws text from bitmap glyph strips. Each addGlyphs call registers one strip image, the
 * characters it holds and their pixel widths, and keeps a copy of its pixels. Lookups search every
 * strip for a character; a character found in no strip advances by spaceWidth instead of drawing.
 * setColor keeps two slots of strip images, so switching between two colours reuses images already
 * built, while a third colour rebuilds the older slot by repainting pixels. Each drawn glyph is
 * followed by a one-pixel gap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFont extends TextWrapper {

  private int glyphHeight;
  private int spaceWidth;
  private int activePalette;
  private int glyphCount;
  private String[] glyphStrings;
  /**
   * Per strip, the pixel width of each character, in the same order as that strip's entry in
   * glyphStrings.
   */
  private byte[][] glyphWidths;
  /**
   * Per strip, each character's x start inside the strip image, the running sum of the widths
   * before it.
   */
  private int[][] glyphOffsets;
  private boolean[] recolorable;
  /**
   * Per strip, the ARGB pixels of the strip; setColor repaints the arrays of recolorable strips in
   * place, so they hold the last colour applied.
   */
  private int[][] glyphPixels;
  private int[] glyphPixelWidths;
  private int[] glyphPixelHeights;
  /**
   * The colour held by each of the two palette slots.
   */
  private int[] paletteColors;
  /**
   * Images indexed by [slot][strip]; slot 0 starts with the strip images exactly as added.
   */
  private Image[][] paletteImages;
  /**
   * The colour currently painted into the recolorable pixel arrays; setColor replaces only pixels
   * equal to it.
   */
  private int currentColor;
  /**
   * The slot that the next new colour will overwrite; it alternates so that the slot just used is
   * kept.
   */
  private int nextPalette;
  /**
   * Result of the last findGlyph call: strip index and position within that strip, both -1 when
   * the character was not found.
   */
  private int glyphIndex;
  private int charIndex;

  /**
   * initialSize caps how many strips addGlyphs can register. Both slots and currentColor start at
   * baseColor, which is compared against strip pixels exactly as given.
   */
  public ImageFont(int lineHeight, int spaceWidth, int initialSize, int baseColor) {
    this.glyphHeight = lineHeight;
    this.spaceWidth = spaceWidth;
    this.glyphStrings = new String[initialSize];
    this.glyphWidths = new byte[initialSize][];
    this.glyphOffsets = new int[initialSize][];
    this.recolorable = new boolean[initialSize];
    this.currentColor = baseColor;
    this.paletteColors = new int[2];
    this.paletteImages = new Image[2][initialSize];

    for (int i = 0; i < 2; i++) {
      this.paletteColors[i] = baseColor;
    }

    this.activePalette = 0;
    this.nextPalette = 1;
    this.glyphPixels = new int[initialSize][];
    this.glyphPixelWidths = new int[initialSize];
    this.glyphPixelHeights = new int[initialSize];
  }

  public final void addGlyphs(String chars, byte[] widths, boolean isRecolorable, Image atlas) {
    // Offsets are prefix sums of the widths: for example, widths {3,5,4} give offsets {0,3,8}.
    int count = widths.length;
    int[] offsets = new int[count];

    int pos = 0;
    for (int i = 0; i < count; i++) {
      offsets[i] = pos;
      pos += widths[i];
    }

    // Once initialSize strips exist, these stores throw ArrayIndexOutOfBoundsException.
    this.glyphStrings[this.glyphCount] = chars;
    this.glyphWidths[this.glyphCount] = widths;
    this.glyphOffsets[this.glyphCount] = offsets;
    this.recolorable[this.glyphCount] = isRecolorable;

    int w = atlas.getWidth();
    int h = atlas.getHeight();
    int[] pixels = new int[w * h];
    atlas.getRGB(pixels, 0, w, 0, 0, w, h);
    this.glyphPixels[this.glyphCount] = pixels;
    this.glyphPixelWidths[this.glyphCount] = w;
    this.glyphPixelHeights[this.glyphCount] = h;
    // The atlas itself becomes slot 0's image for this strip.
    this.paletteImages[0][this.glyphCount] = atlas;
    this.glyphCount++;
  }

  public final int getLineHeight() {
    return this.glyphHeight;
  }

  public final void setColor(int newColor) {
    // Forces full alpha: for example, 0x123456 becomes 0xff123456, the form getRGB returns for
    // opaque pixels.
    int col = 0xff000000 | (newColor & 0xffffff);
    // If a slot already holds this colour, the method just switches to it. If that slot was due
    // for reuse, nextPalette moves on so the active slot isn't overwritten next.
    for (int i = 0; i < 2; i++) {
      if (this.paletteColors[i] == col) {
        if (i == this.nextPalette) {
          this.nextPalette = (this.nextPalette + 1) % 2;
        }
        this.activePalette = i;
        return;
      }
    }

    // For a new colour, it takes the slot due for reuse and rebuilds every strip's image for it.
    this.activePalette = this.nextPalette;
    this.nextPalette = (this.nextPalette + 1) % 2;
    for (int g = 0; g < this.glyphCount; g++) {
      if (this.recolorable[g]) {
        int[] src = this.glyphPixels[g];
        int len = src.length;
        for (int p = 0; p < len; p++) {
          // Only pixels exactly equal to the current colour change; pixels of any other value keep
          // it.
          if (src[p] == this.currentColor) {
            src[p] = col;
          }
        }

        // With processAlpha true, createRGBImage keeps transparent pixels transparent.
        this.paletteImages[this.activePalette][g] =
          Image.createRGBImage(src,
             this.glyphPixelWidths[g],
             this.glyphPixelHeights[g],
             true);
      } else {
        // Strips that cannot be recoloured share slot 0's original image.
        this.paletteImages[this.activePalette][g] =
          this.paletteImages[0][g];
      }
    }
    // The pixel arrays now hold col, so the next recolour has to search for col.
    this.currentColor = col;
    this.paletteColors[this.activePalette] = col;
  }

  /**
   * Scans every strip. indexOf finds the first occurrence within a strip, and if several strips
   * contain the character, the last strip's match wins.
   */
  private void findGlyph(char c) {
    this.glyphIndex = -1;
    this.charIndex = -1;
    int pos = 0;
    for (int i = 0; i < this.glyphCount; i++) {
      int idx = this.glyphStrings[i].indexOf(c);
      if (idx >= 0) {
        this.glyphIndex = i;
        this.charIndex = idx;
      }
    }
  }

  public final int getCharWidth(char c) {
    findGlyph(c);

    if (this.glyphIndex < 0) {
      return this.spaceWidth;
    }

    // Returns the glyph width plus the one-pixel gap that drawString leaves after each glyph.
    return this.glyphWidths[this.glyphIndex][this.charIndex] + 1;
  }

  public final int getStringWidth(String s) {
    // Starts at -1 to drop the trailing gap after the last glyph: for example, glyph widths 3 and
    // 5 give -1+4+6 = 9. An empty string returns -1.
    int width = -1;
    int len = s.length();

    for (int i = 0; i < len; i++) {
      findGlyph(s.charAt(i));

      if (this.glyphIndex < 0) {
        width += this.spaceWidth;
      } else {
        width += this.glyphWidths[this.glyphIndex][this.charIndex] + 1;
      }
    }
    return width;
  }

  public final void setOutlineColor(int outlineColor) {}

  public final void drawString(String s, int x, int y, int flags, Graphics g) {
    int strWidth = getStringWidth(s);

    // Flags 1 centres the text on x and 2 right-aligns it at x; any other value draws from x.
    switch (flags) {
      case 1:
        x -= strWidth >> 1;
        break;
      case 2:
        x -= strWidth;
        break;
    }

    int i = 0;
    for (int len = s.length(); i < len; i++) {
      findGlyph(s.charAt(i));

      if (this.glyphIndex < 0) {
        x += this.spaceWidth;
      } else {
        int cw = this.glyphWidths[this.glyphIndex][this.charIndex];
        // Copies a cw by glyphHeight block from the active slot's strip, starting at the glyph's
        // offset in row 0. The copy is untransformed and anchored at its top-left.
        g.drawRegion(this.paletteImages[this.activePalette][this.glyphIndex],
          this.glyphOffsets[this.glyphIndex][this.charIndex],
          0, cw, this.glyphHeight, 0, x, y, 0);

        x += cw + 1;
      }
    }
  }

  public final void setBold(boolean bold) {}
}

/*
 * A mutable integer rectangle used for layout, hit testing and keeping one area within or over
 * another. width and height are spans from x and y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Bounds {
   public int x;
   public int y;
   public int width;
   public int height;

   public Bounds() {
      this(0, 0, 0, 0);
   }

   public Bounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final void setPositionFrom(Bounds other) {
      this.setPosition(other.x, other.y);
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public void translate(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   /**
    * All four edges are computed before anything is assigned, because setSize and setPosition
    * overwrite the fields they read.
    */
   public final void unionWith(Bounds other) {
      int minX = Math.min(this.x, other.x);
      int minY = Math.min(this.y, other.y);
      int maxX = Math.max(this.x + this.width, other.x + other.width);
      int maxY = Math.max(this.y + this.height, other.y + other.height);
      this.setSize(maxX - minX, maxY - minY);
      this.setPosition(minX, minY);
   }

   /**
    * True only for a real overlap; rectangles that merely touch at an edge do not intersect.
    */
   public final boolean intersects(int px, int py, int pw, int ph) {
      px -= this.x;
      py -= this.y;
      return px + pw > 0 && px < this.width && py + ph > 0 && py < this.height;
   }

   public final boolean contains(int px, int py) {
      return this.containsArea(px, py, 0, 0);
   }

   public final boolean containsRect(Bounds other) {
      return this.containsArea(other.x, other.y, other.width, other.height);
   }

   /**
    * The far edges must be strictly inside. With x 0 and width 10, a point at 9 is contained, but
    * an area at 5 with width 5 is not.
    */
   public final boolean containsArea(int px, int py, int pw, int ph) {
      px -= this.x;
      py -= this.y;
      return px >= 0 && py >= 0 && px + pw < this.width && py + ph < this.height;
   }

   /**
    * Without inverted, this is moved inside area: area x 0 width 100 and this x 90 width 20 give
    * after -11, so x becomes 79. With inverted, a larger this is moved to cover area: this x -50
    * width 120 gives after -31, so x becomes -19 and the right edges line up. The y axis is
    * handled the same way.
    */
   public final void clampTo(Bounds area, boolean inverted) {
      int before;
      int after;
      if ((before = inverted ? this.x - area.x : area.x - this.x) <= 0) {
         if ((after = inverted ? this.x + this.width - 1 - (area.x + area.width) : area.x + area.width - 1 - (this.x + this.width)) < 0) {
            this.x += inverted ? -after : after;
         }
      } else {
         this.x += inverted ? -before : before;
      }

      if ((before = inverted ? this.y - area.y : area.y - this.y) <= 0) {
         if ((after = inverted ? this.y + this.height - 1 - (area.y + area.height) : area.y + area.height - 1 - (this.y + this.height)) < 0) {
            this.y += inverted ? -after : after;
         }
      } else {
         this.y += inverted ? -before : before;
      }

   }

   public void draw(Graphics graphics) {
      graphics.drawRect(this.x, this.y, this.width, this.height);
   }

   public final void fill(Graphics graphics) {
      graphics.fillRect(this.x, this.y, this.width, this.height);
   }

   public String toString() {
      return this.x + "," + this.y + "," + this.width + "," + this.height;
   }
}

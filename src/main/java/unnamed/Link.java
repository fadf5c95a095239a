/*
 * A focusable text link that opens a key through its owner view. Pieces joined with linkTo share
 * one key and colour value. Focusing or unfocusing any piece spreads along the prev and next
 * chain, so the whole chain changes together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Link extends StyledText implements Focusable {
   public boolean hasValue;
   public int value;
   private String key;
   private boolean selected;
   private Link prev;
   public Link next;

   public Link(String text, String key, ReaderView owner) {
      super(text, 1, owner);
      this.key = key;
   }

   public final void loadValue(String text) {
      this.hasValue = true;
      // The text is parsed as a colour, and hasValue makes paint use it while the link is not
      // focused.
      this.value = Util.parseColor(text);
      this.updateLayout();
   }

   private void setValue(int value) {
      this.hasValue = true;
      this.value = value;
      this.updateLayout();
   }

   public final void paint(Graphics graphics) {
      StyledText target;
      int color;
      if (this.hasValue && !this.selected) {
         target = this;
         color = this.value;
      } else {
         target = this;
         // Focus always uses 0xFF0000; an unfocused link with no loaded value uses 255.
         color = this.selected ? 16711680 : 255;
      }

      target.textColor = color;
      super.paint(graphics);
   }

   /**
    * other becomes the piece before this one and takes its key and any loaded value.
    */
   public final void linkTo(Link other) {
      this.prev = other;
      other.key = this.key;
      other.next = this;
      if (this.hasValue) {
         other.setValue(this.value);
      }

   }

   public final void highlight() {
      // The flag is set before recursing, and each neighbour is visited only if its flag still
      // differs, so the walk ends.
      this.selected = true;
      if (this.prev != null && !this.prev.selected) {
         this.prev.highlight();
      }

      if (this.next != null && !this.next.selected) {
         this.next.highlight();
      }

   }

   public final void unhighlight() {
      this.selected = false;
      if (this.prev != null && this.prev.selected) {
         this.prev.unhighlight();
      }

      if (this.next != null && this.next.selected) {
         this.next.unhighlight();
      }

   }

   public final void activate() {
      this.owner.setPendingUrl(this.key);
   }
}

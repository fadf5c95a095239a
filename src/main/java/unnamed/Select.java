/*
 * A drop-down style control that shows the option at selectedIndex inside a frame. Activating it
 * asks the owning view to show a menu. options holds the display strings and values holds the
 * submitted strings at the same index, so both arrays must cover selectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Select extends BaseView implements Focusable, Labeled {
   public final String[] options;
   private final String[] values;
   public int selectedIndex;
   private String label;
   private boolean focused;

   public Select(String label, String[] options, String[] values, ReaderView owner) {
      super(owner);
      this.label = label;
      this.options = options;
      this.values = values;
   }

   /**
    * The width comes from fixedWidth and maxWidth is ignored. The height is the line height of
    * font 2 plus 8 px for the frame.
    */
   public final void layout(int x, int y, int maxWidth) {
      int width = this.fixedWidth;
      this.bounds.setPosition(x, y);
      int height = ReaderView.getFont(2).getLineHeight() + 8;
      this.bounds.setSize(width, height);
   }

   public final int getHeight() {
      return this.bounds.height;
   }

   public final void paint(Graphics graphics) {
      Actions.saveClip(graphics);
      if (Util.drawBounds) {
         graphics.setColor(16711680);
         graphics.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
      }

      // The frame is inset 3 px on each side horizontally and 2 px at the top, and the text sits 9
      // px in and 6 px down.
      Actions.drawFrame(graphics, this.bounds.x + 3, this.bounds.y + 2, this.bounds.width - 6, this.bounds.height - 2);
      TextWrapper font = ReaderView.getFont(2);
      font.setColor(0);
      font.drawString(this.options[this.selectedIndex], this.bounds.x + 9, this.bounds.y + 6, 0, graphics);
   }

   public final void highlight() {
      this.focused = true;
   }

   public final void unhighlight() {
      this.focused = false;
   }

   public final String getLabel() {
      return this.label;
   }

   public final String getValue() {
      // A null entry in values is submitted as an empty string.
      return this.values[this.selectedIndex] == null ? "" : this.values[this.selectedIndex];
   }

   public final void activate() {
      this.owner.showMenu(this);
   }
}

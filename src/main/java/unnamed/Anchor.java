/*
 * A focusable text button in a reader view. Its label is measured with font 2, and an optional
 * action name and attribute table go with it. Activating it either runs a named action through
 * GameManager or submits the owner's form with this anchor as the trigger.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Anchor extends BaseView implements Focusable {
   private String text;
   public String target;
   private Hashtable attributes = new Hashtable();
   public String actionName;
   public String description;
   private boolean selected;

   public Anchor(String text, String target, ReaderView owner) {
      super(owner);
      this.text = text;
      this.target = target;
      TextWrapper font = ReaderView.getFont(2);
      // The size is fixed here from the label; layout only moves the box later.
      int height = font.getLineHeight() + 10;
      int width = font.getStringWidth(text) + 12;
      this.bounds.setSize(width, height);
   }

   public final void layout(int x, int y, int maxWidth) {
      this.bounds.setPosition(x, y);
   }

   public final void putAttribute(String key, String value) {
      this.attributes.put(key, value);
   }

   public final boolean hasAttributes() {
      return this.attributes.isEmpty() ? false : true;
   }

   /**
    * "photo" records this anchor as ReaderView.pendingForm before the action runs and never
    * submits. "Close" runs its action without submitting. Any other action, or none, is followed
    * by a form submit.
    */
   public final void activate() {
      if (this.actionName != null) {
         if (this.actionName.equals("photo")) {
            ReaderView.pendingForm = this;
         }

         GameManager.handleAction(this.actionName, this.target, this.owner, this);
         if (this.actionName.equals("photo")) {
            return;
         }
      }

      if (this.actionName == null || !this.actionName.equals("Close")) {
         this.owner.submitForm(this);
      }

   }

   public final String getAttribute(String key) {
      return (String)this.attributes.get(key);
   }

   public final void highlight() {
      this.selected = true;
   }

   public final void unhighlight() {
      this.selected = false;
   }

   public final void paint(Graphics graphics) {
      Actions.saveClip(graphics);
      if (Util.drawBounds) {
         graphics.setColor(16711680);
         graphics.drawRect(this.bounds.x + 1, this.bounds.y + 1, this.bounds.width - 2, this.bounds.height - 2);
      }

      TextWrapper font = ReaderView.getFont(2);
      // Passes 0xFF0000 when focused and 0xFF (255) otherwise.
      if (this.selected) {
         font.setColor(16711680);
      } else {
         font.setColor(255);
      }

      // The text starts 12 px in from the left edge and 6 px down.
      font.drawString(this.text, this.bounds.x + 9 + 3, this.bounds.y + 6, 0, graphics);
      Actions.restoreClip(graphics);
   }
}

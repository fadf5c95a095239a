package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CompositePanel extends Bounds
{
  public Bounds first;
  public Bounds second;
  
  public final void dispatchEvent(int opcode, int val)
  {
    if (this.first == null) {
      return;
    }
    
    this.first.dispatchEvent(opcode, val);
    if (this.second != null) {
      this.first.link(this.second, false);
      link(this.first, true);
    } else {
      this.first.link(this, false);
    }
  }
  
  public final void paint(Graphics g) {
    super.paint(g);
    this.first.paint(g);
  }
}

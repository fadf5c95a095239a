/*
 * Tracks the last pointer position and gesture code. update records each event, and takeGesture
 * returns the stored gesture once, then resets it to 0.
 */
package unnamed;

public final class TouchTracker {
  public int x;
  public int y;
  public int dx;
  public int dy;
  private byte gesture;

  public final void update(int x, int y, byte newGesture) {
    this.dx = 0;
    this.dy = 0;

    switch (newGesture) {
      // For gesture 3, moves under 10 pixels on both axes are ignored, leaving position and
      // gesture unchanged, though dx and dy still hold the small delta. Other gestures leave dx
      // and dy at 0.
      case 3:
        this.dx = x - this.x;
        this.dy = y - this.y;

        if (this.dx > -10 && this.dx < 10 &&
          this.dy > -10 && this.dy < 10) {
          return;
        }
        break;
    }

    this.gesture = newGesture;
    this.x = x;
    this.y = y;
  }

  public final int takeGesture() {
    byte g = this.gesture;

    clearGesture();

    return g;
  }

  private void clearGesture() {
    this.gesture = 0;
  }
}

/*
 * Turns key codes into bit flags and tracks two things: the flag of the latest press, read and
 * cleared once by consumePressed, and a mask of all keys currently held, which press adds to and
 * release or releaseAll clear. Key codes go through the canvas game action first, so a digit key
 * that doubles as a direction keeps its digit flag while other keys with that action share the
 * direction flag.
 */
package unnamed;

import main.CMidlet;

public final class KeyState
{
  private int pressed;
  private int heldMask;
  
  public final int consumePressed()
  {
    int pressedMask = this.pressed;
    clearPressed();
    return pressedMask;
  }
  
  private void clearPressed() { this.pressed = 0; }
  
  public final boolean isHeld(int mask) {
    int m = this.heldMask & mask;
    if (m != 0) return true;
    return false;
  }
  
  public final void press(int keyCode)
  {
    // pressed holds only the latest key and replaces any earlier press not yet consumed.
    this.pressed = keyMask(keyCode);
    this.heldMask |= this.pressed;
  }
  
  public final void releaseAll() {
    this.heldMask = 0;
  }
  
  public final void release(int keyCode)
  {
    // XOR with all ones is a bitwise NOT, so only this key's bit is cleared; an unmapped key gives
    // 0 and leaves the mask unchanged.
    this.heldMask &= (keyMask(keyCode) ^ 0xFFFFFFFF);
  }
  
  private int keyMask(int keyCode) {
    // Example: key 50 with game action 1 gives 1024, the same as its plain digit case, while any
    // other key with action 1 gives 1.
    switch (gameAction(keyCode)) {
    case 1:  return keyCode == 50 ? 1024 : 1;
    case 6:  return keyCode == 56 ? 65536 : 4;
    case 5:  return keyCode == 54 ? 16384 : 2;
    case 2:  return keyCode == 52 ? 4096 : 8;
    case 8:  return keyCode == 53 ? 8192 : 64;
    }
    // Keys without a handled game action fall through to fixed codes, and several codes share one
    // flag: -21, -6 and 21 all give 128.
    switch (keyCode) {
    case -21: 
    case -6: 
    case 21:  return 128;
    case -22: 
    case -7: 
    case 22:  return 256;
    case 49:  return 512;
    case 50:  return 1024;
    case 51:  return 2048;
    case 52:  return 4096;
    case 53:  return 8192;
    case 54:  return 16384;
    case 55:  return 32768;
    case 56:  return 65536;
    case 57:  return 131072;
    case 42:  return 16;
    case 48:  return 262144;
    case 35:  return 32;
    }
    return 0;
  }
  
  private static int gameAction(int keyCode) {
    try {
      return CMidlet.Canvas.getGameAction(keyCode);
    } catch (IllegalArgumentException ex) {}
    return 0;
  }
}

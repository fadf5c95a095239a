/*
 * A scene object whose fields are filled record by record from a PacketBuffer. The record type
 * selects which fields are read and in what order. Its coordinates are relative to the owning
 * Actor, so hit tests add world.posX and world.posY. Some records also change global GameManager
 * state instead of the object.
 */
package unnamed;

public final class GameObject {
   public String name;
   public int kind;
   public int group;
   public int layer;
   public int cols;
   public int rows;
   public int tileX;
   public int animFrame;
   public int state;
   public int x;
   public int y;
   public int w;
   public int h;
   public OrbitMotion path;
   public int speedX;
   public int speedY;
   public byte dirX;
   public byte dirY;
   public byte moving;
   public String text;
   public String tooltip;
   public int maxHealth;
   public int priority;
   public int pivotX;
   public int pivotY;
   public boolean active;
   private Actor world;

   public GameObject(Actor world) {
      // -1 marks no animation frame and no state until records arrive; record 25 sets state to 1.
      this.animFrame = -1;
      this.state = -1;
      this.moving = 0;
      this.text = null;
      this.tooltip = null;
      this.maxHealth = 15;
      this.priority = 0;
      this.active = false;
      this.world = world;
   }

   /**
    * Each case reads exactly the values for its type. An unknown type reads nothing, so any
    * payload it carries stays in the buffer.
    */
   public final void readRecord(int type, PacketBuffer buffer) {
      switch(type) {
      case 23:
         this.tileX = buffer.readRawVarint();
         break;
      case 24:
         this.animFrame = buffer.readRawVarint();
         break;
      case 25:
         // Record 25 reads scaled ints, while record 110 reads raw varints for the same fields in
         // the order y, w, h, x.
         this.x = buffer.readScaledInt();
         this.y = buffer.readScaledInt();
         this.w = buffer.readScaledInt();
         this.h = buffer.readScaledInt();
         this.state = 1;
         break;
      case 26:
         this.text = buffer.readString();
         break;
      case 27:
         this.path = new OrbitMotion(this.world);
         // Java evaluates arguments left to right, so the first varint is the first setCenter
         // argument. A fifth varint is read and discarded.
         this.path.setCenter(buffer.readRawVarint(), buffer.readRawVarint());
         this.path.setRadius(buffer.readRawVarint(), buffer.readRawVarint());
         buffer.readRawVarint();
         break;
      case 28:
         // The directions are cut down to a byte.
         this.dirX = (byte)buffer.readScaledInt();
         this.dirY = (byte)buffer.readScaledInt();
         this.speedX = buffer.readScaledInt();
         this.speedY = buffer.readScaledInt();
         this.moving = 1;
         break;
      case 29:
         this.maxHealth = buffer.readRawVarint();
         break;
      case 33:
         this.tooltip = buffer.readString();
         if (Util.debugParse) {
            return;
         }
         break;
      case 36:
         this.priority = buffer.readRawVarint();
         break;
      case 106:
         this.name = buffer.readString();
         break;
      case 107:
         this.kind = buffer.readRawVarint();
         this.group = buffer.readRawVarint();
         this.layer = buffer.readRawVarint();
         break;
      case 108:
         this.cols = buffer.readRawVarint();
         this.rows = buffer.readRawVarint();
         break;
      case 109:
         this.pivotX = buffer.readRawVarint();
         this.pivotY = buffer.readRawVarint();
         break;
      case 110:
         this.active = true;
         this.y = buffer.readRawVarint();
         this.w = buffer.readRawVarint();
         this.h = buffer.readRawVarint();
         this.x = buffer.readRawVarint();
         break;
      case 111:
         // Marks the owning Actor, not this object, as selected.
         GameManager.selectedObject = this.world;
         break;
      case 112:
         // Resets the mode before the command string runs, so the command sees mode 0.
         GameManager.currentMode = 0;
         Util.handleCommand(buffer.readString());
         break;
      case 113:
         buffer.readRawVarint();
         break;
      default:
         break;
      }

   }

   /**
    * All edges are inclusive: with x 10, w 20 and world.posX 100, px from 110 to 130 hits.
    */
   public final boolean containsPoint(int px, int py) {
      return px >= this.x + this.world.posX && px <= this.x + this.w + this.world.posX && py >= this.y + this.world.posY && py <= this.y + this.h + this.world.posY;
   }

   public final boolean containsWithMargin(int px, int py, int marginX, int marginY) {
      return px >= this.x + this.world.posX - marginX && px <= this.x + this.w + this.world.posX + marginX && py >= this.y + this.world.posY - marginY && py <= this.y + this.h + this.world.posY + marginY;
   }
}

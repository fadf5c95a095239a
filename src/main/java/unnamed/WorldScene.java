/*
 * Runs one game scene: it keeps its actors in a table keyed by the decimal string of their object
 * id, draws widgets through per-layer sprite lists, and moves a camera that follows the focused
 * actor. Input comes in from keypad state bits and pointer events and drives one of two states:
 * running, where keys push the focused actor and trigger the current item slot's action, and
 * selection, where keys move a highlight between interactive actors. Up to ten item slots are
 * filled and changed by '|'-separated command strings, and each action they send is held back by a
 * per-slot cooldown. The frame loop calls tick(), which runs drag checks, movement and behaviour
 * updates, and then due timers, and calls paint() to draw the world, the selection box and the
 * slot caption. Two static fields are shared by every scene: focusId, which registerView compares
 * to pick the focused actor, and cellPositions, the per-layer draw offsets.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldScene extends LayoutNode {
    // 1 loading screen, 2 world with progress text, 3 world over a grid background
    public int mode;
    public int state; // 1 running, 2 menu/selection
    /**
     * Actor highlighted while in selection state; moveSelection changes it, and update or
     * keyPressed executes its action when a fire bit is set.
     */
    public Actor selected;


    /**
     * Set only when setState enters selection and finds a nearest actor; paintWorld draws the
     * outline only while it is set, and keyPressed drops the selection after a successful action
     * only while it is set.
     */
    public boolean selectionShown;
    /**
     * Ten item slots indexed by LayoutItem.slotIndex, with null meaning empty; most loops
     * hard-code 10, so the array length has to stay 10.
     */
    private LayoutItem[] slots;
    /**
     * Index of the slot whose sprites are shown; -1 after "-*" clears every slot, and the getters
     * return 0, "" or -1 for it. The constructor leaves it at Java's default of 0.
     */
    private int currentSlot;
    private long nextActionTime; // earliest time the next slot action may run
    /**
     * Shared by all scenes; registerView and removeView compare an actor's id with it to set or
     * clear focusedView.
     */
    public static int focusId;
    public Actor focusedView;
    public boolean autoMoving; // while set, isIdle waits for all views to finish their actions
    public int worldId;
    /**
     * keyPressed runs up/left targets on the 8192 bit and right/down targets on the 4096 bit;
     * updateSlotButtons shows, hides and shifts hudLeft and hudRight; moveJoystick places joystick
     * and dragTo steers toward it.
     */
    public Actor upTarget, downTarget, leftTarget, rightTarget, hudLeft, hudRight, joystick;

    /**
     * Bounds viewSlots and both rows of cellPositions; cellPositions is sized from it once, by the
     * first scene built.
     */
    public static int maxViews = Util.defaultSize; // number of view layers
    public static int viewLimit = WorldScene.maxViews - 4;
    public static int[][] cellPositions; // per layer draw offsets: [0] x, [1] y
    /**
     * Keys are always built as "" + objectId, so registerView, getView, removeView and stepPhysics
     * must keep that same format.
     */
    public Hashtable views;
    public int viewCount; // number of views counted in stepPhysics
    /**
     * One list per layer, indexed by the widget's subtype and created on demand; paintWorld
     * renders them from layer 0 upward, so higher layers land on top.
     */
    public SpriteList[] viewSlots;
    /**
     * Raised by addView; paintWorld then refreshes the dirty layer lists once and clears it.
     */
    public boolean viewsDirty;
    public int offsetX, offsetY, zoomLevel; // set by readOptions; offsetX/Y translate the scene
    /**
     * Start time of the current 0x2000 press; 0 means no press is being timed.
     */
    public long lastTouchTime;
    /**
     * World coordinate shown at the screen's top-left; paintWorld rewrites it every frame while a
     * focused actor exists, and toWorldX/Y and findNearestView read it.
     */
    public int cameraX, cameraY;
    public Image gridTile;
    /**
     * Time pendingStatus last advanced or jumped; drawProgress waits 1.5 s after it before the
     * next one-step increase.
     */
    public static long lastTickTime = 0L;
    private static long startTime; // set on the first physics step
    /**
     * Object hit at press time; pointerReleased acts only when the release hits this same object.
     */
    private Object pressedTarget;
    /**
     * pressX/Y is the origin for the 20-pixel drag threshold; dragX/Y is the latest pointer
     * position that checkDrag steers toward.
     */
    private int pressX, pressY, dragX, dragY;
    private boolean dragging;
    private boolean pressed;
    private long pressTime;
    private Vector timers;
    private String[] texts; // per-name text values, indexed by GameManager.eventNames order (7)

    /**
     * Also forces running state. focusedView is not looked up here; it is assigned only when
     * registerView next sees an actor with this id.
     */
    public final void setFocusId(int id) {
        focusId = id;
        this.state = 1;
    }

    public static int getFocusId() {
        return focusId;
    }

    public WorldScene(String sceneName) {
        // cellPositions is static, so only the first scene allocates it and all later scenes share
        // its offsets.
        if (cellPositions == null) {
            cellPositions = new int[2][];
            cellPositions[0] = new int[maxViews];
            cellPositions[1] = new int[maxViews];
        }
        this.slots = new LayoutItem[10];
        this.selected = null;
        this.autoMoving = false;
        this.upTarget = null;
        this.downTarget = null;
        this.leftTarget = null;
        this.rightTarget = null;
        this.cameraX = 0;
        this.cameraY = 0;
        this.lastTouchTime = 0L;
        // Scenes start in selection state; setFocusId or setState(1) switches them to running.
        this.state = 2;
        this.name = sceneName;
        this.views = new Hashtable(80);
        this.viewSlots = new SpriteList[maxViews];
    }

    // '|'-separated slot commands: "+def" add and select, "#idx value" set count,
    // "-*" remove all, "-*text" remove by text, "-idx" remove one, otherwise add
    public final void parseCommands(String commands) {
        // Cuts the string at each '|' and keeps the piece before it. For "a|#2 5" the first pass
        // takes "a" and moves start and end past the bar; the next indexOf returns -1, so "#2 5"
        // runs as the last command and end reaches the length, ending the loop. A '|' at index 0
        // is not counted as a separator because the test is > 0.
        int end = 0;
        int start = 0;

        while(end < commands.length()) {
            String command;
            if((end = commands.indexOf("|", end)) > 0) {
                command = commands.substring(start, end);
                start = end + 1;
                ++end;
            } else {
                command = commands.substring(start, commands.length());
                end = commands.length();
            }

            // addSlot returns null for a definition that is already present, so a duplicate
            // neither adds nor changes the selection.
            if(command.startsWith("+")) {
                LayoutItem addedItem;
                if((addedItem = this.addSlot(command.substring(1))) != null) {
                    this.selectSlot(addedItem.slotIndex);
                }
            } else if(command.startsWith("#")) {
                this.setSlotStatus(command.substring(1));
            } else if(command.startsWith("-*")) {
                if(command.length() > 2) {
                    String text = command.substring(2);

                    for(int slotIndex = 0; slotIndex < 10; ++slotIndex) {
                        if(this.slots[slotIndex] != null && this.slots[slotIndex].text.equals(text)) {
                            this.slots[slotIndex].hideSprites();
                            this.slots[slotIndex] = null;
                        }
                    }

                    // Once the matching slots are gone, the scan restarts at slot 0 so the first
                    // filled slot becomes current.
                    this.selectSlot(0);
                    this.updateSlotButtons();
                } else {
                    for(int slotIndex = 0; slotIndex < 10; ++slotIndex) {
                        if(this.slots[slotIndex] != null) {
                            this.slots[slotIndex].hideSprites();
                            this.slots[slotIndex] = null;
                        }
                    }

                    // With -1 the next addSlot makes its new item current and shows its overlay.
                    this.currentSlot = -1;
                    this.updateSlotButtons();
                }
            } else if(command.startsWith("-")) {
                // The index must name a filled slot in 0-9; the slot is dereferenced with no null
                // check.
                int slotIndex = Util.parseInt(command.substring(1));
                this.slots[slotIndex].hideSprites();
                this.slots[slotIndex] = null;
                // Reselects starting from the old index: if the removed slot was current, the scan
                // moves on to the next filled slot. Because startIndex equals currentSlot, the old
                // slot's sprite hiding is skipped.
                this.selectSlot(this.currentSlot);
                this.updateSlotButtons();
            } else if(this.addSlot(command) != null) {
                this.selectSlot(0);
            }
        }

    }

    /**
     * Expects "index count", for example "3 12" sets slot 3's count to 12; an empty slot is
     * ignored, but a missing second part or an index outside 0-9 throws.
     */
    private void setSlotStatus(String args) {
        String[] parts = Util.split(args, " ");
        int slotIndex = Util.parseInt(parts[0]);
        int count = Util.parseInt(parts[1]);
        if(this.slots[slotIndex] != null) {
            this.slots[slotIndex].count = count;
        }

    }

    // keypad mode: the second hud button is shown only while more than one slot is filled;
    // pointer mode: every slot shows its sprites
    private void updateSlotButtons() {
        if (this.slots == null) return;
        if (!Globals.hasPointer) {
            int filledCount = 0;

            for (int i = 0; i < 10; ++i) {
                if (this.slots[i % 10] != null) {
                    ++filledCount;
                }
            }

            // hudLeft moves by hudRight's pivot when hudRight first becomes visible and moves back
            // when it is hidden; the visibility checks make each shift happen only once per
            // change.
            if (filledCount > 1) {
                if (!Globals.hasPointer) {
                    if (this.hudRight != null && !this.hudRight.visible) {
                        this.hudLeft.moveBy(this.hudRight.drawInfo.pivotX, this.hudRight.drawInfo.pivotY);
                    }

                    if (this.hudRight != null) {
                        this.hudRight.visible = true;
                    }
                }
            } else {
                // With no filled slots hudLeft is hidden; this method never sets it visible again.
                if (filledCount == 0 && this.hudLeft != null) {
                    this.hudLeft.visible = false;
                }

                if (this.hudRight != null && this.hudRight.visible) {
                    this.hudLeft.moveBy(-this.hudRight.drawInfo.pivotX, -this.hudRight.drawInfo.pivotY);
                }

                if (this.hudRight != null) {
                    this.hudRight.visible = false;
                }
            }
        } else {
            // In pointer mode every filled slot's sprite and overlay are shown, so selectSlot's
            // hiding is undone on the next call here.
            for (int i = 0; i < 10; ++i) {
                if (this.slots[i] != null) {
                    if (this.slots[i].sprite != null) {
                        this.slots[i].sprite.visible = true;
                    }

                    if (this.slots[i].overlaySprite != null) {
                        this.slots[i].overlaySprite.visible = true;
                    }
                }
            }
        }
    }

    /**
     * Hides the old current slot's sprites when the start differs, then scans ten positions from
     * startIndex, wrapping mod 10, and makes the first filled one current. With slots 2 and 5
     * filled, startIndex 8 checks 8, 9, 0, 1, 2 and picks 2. An index of 10 wraps to 0, so
     * currentSlot + 1 cycles. Returns that slot's actionId, or 0 when every slot is empty, in
     * which case currentSlot is not changed.
     */
    private int selectSlot(int startIndex) {
        int offset;
        if(startIndex != this.currentSlot && this.currentSlot >= 0 && this.slots[this.currentSlot] != null) {
            if(this.slots[this.currentSlot].overlaySprite != null) {
                this.slots[this.currentSlot].overlaySprite.visible = false;
            }

            if(this.slots[this.currentSlot].sprite != null) {
                this.slots[this.currentSlot].sprite.visible = false;
            }
        }

        for(offset = 0; offset < 10; ++offset) {
            if(this.slots[(offset + startIndex) % 10] != null) {
                this.currentSlot = (offset + startIndex) % 10;
                if(this.slots[this.currentSlot].sprite != null) {
                    this.slots[this.currentSlot].sprite.visible = true;
                }

                if(this.slots[this.currentSlot].overlaySprite != null) {
                    this.slots[this.currentSlot].overlaySprite.visible = true;
                }

                this.updateSlotButtons();
                return this.slots[this.currentSlot].actionId;
            }
        }
        // No slot is filled, so in keypad mode the second HUD button is hidden.
        if(!Globals.hasPointer && hudRight != null) {
            hudRight.visible = false;
        }
        return 0;
    }

    /**
     * After the cooldown, a short press cycles to the next filled slot and returns its actionId;
     * during the cooldown it returns the current slot's actionId without moving.
     */
    private int getCurrentSlotValue() {
        return this.nextActionTime < System.currentTimeMillis()?this.selectSlot(this.currentSlot + 1):(this.slots[this.currentSlot] != null?this.slots[this.currentSlot].actionId:0);
    }

    /**
     * When all ten slots are filled it returns 0, so addSlot then replaces whatever is in slot 0.
     */
    private int findFreeSlot() {
        for(int i = 0; i < 10; ++i) {
            if(this.slots[i] == null) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Definitions are unique across slots. The new LayoutItem may pick its own slotIndex; -1 means
     * it takes the first free one.
     */
    private LayoutItem addSlot(String definition) {
        int i;
        for(i = 0; i < this.slots.length; ++i) {
            if(this.slots[i] != null && this.slots[i].definition.equals(definition)) {
                return null;
            }
        }

        LayoutItem item = new LayoutItem(definition, this);
        if(item.slotIndex == -1) {
            item.slotIndex = this.findFreeSlot();
        }

        this.slots[item.slotIndex] = item;
        this.updateSlotButtons();
        // Only a scene with no current slot adopts the new item; otherwise the current slot stays
        // until selectSlot changes it.
        if(this.currentSlot == -1) {
            this.currentSlot = item.slotIndex;
            if(item.overlaySprite != null) {
                item.overlaySprite.visible = true;
            }
        }

        return item;
    }

    /**
     * -1 stands for no slot; applyAction switches the actor's state only for codes of 0 or more.
     */
    private int getCurrentSlotCode() {
        return this.slots != null && this.currentSlot >= 0 && this.slots[this.currentSlot] != null?this.slots[this.currentSlot].useState:-1;
    }

    /**
     * Returns the current slot's actionId, or 0 when no slot is current or it is empty.
     */
    private int getCurrentSlotTime() {
        if(this.currentSlot == -1) {
            return 0;
        } else {
            return this.slots[this.currentSlot] != null?this.slots[this.currentSlot].actionId:0;
        }
    }

    private String getCurrentSlotText() {
        if(this.currentSlot == -1) {
            return "";
        } else {
            return this.slots[this.currentSlot] != null?this.slots[this.currentSlot].getText():"";
        }
    }

    /**
     * Entries 0 and 1 are not read here; a short array leaves the earlier offsetX, offsetY or
     * zoomLevel values in place.
     */
    public final void readOptions(String[] options) {
        if(options.length > 2) {
            offsetX = Util.parseInt(options[2]);
        }

        if(options.length > 3) {
            offsetY = Util.parseInt(options[3]);
        }

        if(options.length > 4) {
            zoomLevel = Util.parseInt(options[4]);
        }

    }

    /**
     * A layer outside the array is ignored; renderAndPrune receives these values as that layer's x
     * and y offsets.
     */
    public static void setCell(int layer, int x, int y) {
        if(layer >= 0 && layer < cellPositions[0].length) {
            cellPositions[0][layer] = x;
            cellPositions[1][layer] = y;
        }
    }

    public final void update() {
        Actor player = this.focusedView;
        // Selection state: the direction bits map to moveSelection codes 0 down, 1 up, 3 left and
        // 2 right, and a fire bit executes the selected actor and returns to running. The early
        // return skips the timed 0x2000 handling below.
        if (this.state == 2) {
            if ((Globals.keyState & Globals.downBit) != 0) {
                this.moveSelection(0);
            }

            if ((Globals.keyState & Globals.upBit) != 0) {
                this.moveSelection(1);
            }

            if ((Globals.keyState & Globals.leftBit) != 0) {
                this.moveSelection(3);
            }

            if ((Globals.keyState & Globals.rightBit) != 0) {
                this.moveSelection(2);
            }

            // 0x800 and 0x40000 both count as fire; the XOR clears a bit only because the bit has
            // just been tested as set.
            if ((Globals.keyState & 0x800) != 0 || (Globals.keyState & 0x40000) != 0) {
                if (this.selected != null) {
                    GameManager.executeAction(this.selected);
                }

                if ((Globals.keyState & 0x800) != 0) {
                    Globals.keyState ^= 0x800;
                }

                if ((Globals.keyState & 0x40000) != 0) {
                    Globals.keyState ^= 0x40000;
                }

                this.setState(1);
            }
            return;
        }

        // The push vector is built from anchorX/anchorY as per-axis magnitudes: down+right gives
        // (anchorX, anchorY), and up+down cancel to 0. The 0x4000 and 0x10000 bits add to the
        // running values, while 0x100000 assigns pushY and 0x400000 assigns both, overriding the
        // bits handled before them.
        if (this.state == 1 && player != null) {
            float pushX = 0.0F;
            float pushY = 0.0F;
            if ((Globals.keyState & Globals.downBit) != 0) {
                pushY = 0.0F + player.anchorY;
            }

            if ((Globals.keyState & Globals.upBit) != 0) {
                pushY -= player.anchorY;
            }

            if ((Globals.keyState & Globals.leftBit) != 0) {
                pushX = 0.0F - player.anchorX;
            }

            if ((Globals.keyState & Globals.rightBit) != 0) {
                pushX += player.anchorX;
            }

            if ((Globals.keyState & 0x4000) != 0) {
                pushX -= player.anchorX;
                pushY -= player.anchorY;
            }

            if ((Globals.keyState & 0x10000) != 0) {
                pushX += player.anchorX;
                pushY -= player.anchorY;
            }

            if ((Globals.keyState & 0x100000) != 0) {
                pushX -= player.anchorX;
                pushY = player.anchorY;
            }

            if ((Globals.keyState & 0x400000) != 0) {
                pushX = player.anchorX;
                pushY = player.anchorY;
            }

            // While the player has an impulse, key pushes are not applied.
            if (!player.hasImpulse) {
                player.setPushX(pushX, false);
                player.setPushY(pushY, false);
            }

            // The position is sent on every running update, whether or not a key is down.
            GameManager.sendPlayerPosition(player);
            // The whole key mask is handed to the player as its progress value.
            player.setProgress(Globals.keyState, true);
            if ((Globals.keyState & 0x800) != 0 || (Globals.keyState & 0x40000) != 0) {
                this.applyAction(this.focusedView, false);
                if ((Globals.keyState & 0x800) != 0) {
                    Globals.keyState ^= 0x800;
                }

                if ((Globals.keyState & 0x40000) != 0) {
                    Globals.keyState ^= 0x40000;
                }
            }
        } else if ((Globals.keyState & 0x800) != 0 || (Globals.keyState & 0x40000) != 0) {
            this.applyAction(this.focusedView, false);
            if ((Globals.keyState & 0x800) != 0) {
                Globals.keyState ^= 0x800;
            }

            if ((Globals.keyState & 0x40000) != 0) {
                Globals.keyState ^= 0x40000;
            }
        }

        // a short 0x2000 press runs the current slot, a long one toggles selection on the current screen
        if ((Globals.keyState & 0x2000) != 0 && this.lastTouchTime == 0L) {
            this.lastTouchTime = System.currentTimeMillis();
        }

        // Released within 500 ms: sends cell 2 with getCurrentSlotValue, which may cycle to the
        // next slot, and clears all key state. A release between 500 and 800 ms matches neither
        // branch at first, and once 800 ms have passed the toggle below still runs.
        if (this.lastTouchTime != 0L
                && System.currentTimeMillis() - this.lastTouchTime < 500L
                && (Globals.keyState & 0x2000) == 0) {
            GameManager.sendCell(2, this.getCurrentSlotValue());
            Globals.keyState &= ~0x2000;
            this.lastTouchTime = 0L;
            Globals.keyState = 0;
            return;
        }

        // Held past 800 ms: setState(1) switches from running into selection, picking the nearest
        // actor, or leaves a selection already made.
        if (this.lastTouchTime != 0L && System.currentTimeMillis() - this.lastTouchTime > 800L) {
            this.setState(1);
            this.lastTouchTime = 0L;
            Globals.keyState = 0;
        }
    }

    /**
     * Rate-limited by nextActionTime. The current slot supplies the action id and text unless
     * fromActorName is set, when the actor's space-separated name does: for a name like "a 12 b c
     * open", field 1 gives id 12 and field 4 gives the text "open". An id of 0 sends nothing, but
     * the cooldown below still starts.
     */
    public final void applyAction(Actor actor, boolean fromActorName) {
        if(this.nextActionTime < System.currentTimeMillis()) {
            long now = System.currentTimeMillis();
            int actionId = this.getCurrentSlotTime();
            String actionText = this.getCurrentSlotText();
            String[] parts;
            if(fromActorName && actor.name != null) {
                parts = Util.split(actor.name, " ");
                actionId = Util.parseInt(parts[1]);
                actionText = parts[4];
            }

            if(actionId != 0) {
                // The same code 7 event goes out as scene state when UDP is enabled, or otherwise
                // as a type 1 packet.
                if(NetworkThread.udpEnabled) {
                    GameManager.sendSceneState(7, actionId, actionText);
                } else {
                    GameManager.sendPacket((byte)1, 7, actionId, actionText);
                }

                int stateCode;
                if(actor != null && (stateCode = this.getCurrentSlotCode()) >= 0) {
                    actor.switchState(stateCode);
                }
            }

            // Clears the fire bit so the same press does not trigger again in the next update.
            Globals.keyState &= ~0x800;

            // The cooldown is the current slot's cooldownMs, so a slot of 0 or an empty slot
            // allows the next action right away.
            this.nextActionTime = now + this.getCurrentSlotDelay();
        }

    }

    private int getCurrentSlotDelay() {
        if(this.currentSlot == -1) {
            return 0;
        } else {
            return this.slots[this.currentSlot] != null?this.slots[this.currentSlot].cooldownMs:0;
        }
    }

    public final int getKeyMode() {
        return 2;
    }

    public final void setPadding(int padding) {
    }

    /**
     * Destroys each actor before clearing the table and returns the scene to selection state.
     * viewSlots, the item slots and focusedView are left unchanged.
     */
    public final void clearAll() {

        if (Util.debugEnabled) {
            System.out.println("Remove all object");
        }

        Enumeration e = this.views.elements();
        while(e.hasMoreElements()) {
            Actor view = (Actor)e.nextElement();
            view.destroy();
        }
        this.views.clear();
        ResourceCache.cleanupCached();
        this.state = 2;
        if (joystick != null) joystick.visible = false;
        System.gc();
    }

    /**
     * Id 0 clears the whole scene. focusedView is dropped whenever the id equals focusId, even if
     * no such actor is stored.
     */
    public final boolean removeView(int id) {
        String key = "" + id;
        if(id == focusId) {
            this.focusedView = null;
        }

        if(id == 0) {
            this.clearAll();
            return true;
        } else {
            Actor view = (Actor)this.views.get(key);
            if(view != null) {
                // Flagged as removed before it is destroyed and taken out of the table.
                view.removed = true;
                view.destroy();
                this.views.remove(key);
                ResourceCache.cleanupCached();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The layer comes from the widget's subtype. An out-of-range layer is only logged, yet
     * activeSprites is still incremented and the lists are still marked dirty.
     */
    public final void addView(Widget widget) {
        int layer = widget.subtype;
        if (layer < 0 || layer >= maxViews) {
            System.out.println("Error on add VIEW");
        } else {
            if (this.viewSlots[layer] == null) {
                this.viewSlots[layer] = new SpriteList(layer);
                this.viewSlots[layer].scene = this;
            }

            this.viewSlots[layer].add(widget);
        }

        GameManager.activeSprites++;
        this.viewsDirty = true;
    }

    /**
     * Only a request for 1 does anything, and it toggles: from running it enters selection on the
     * nearest actor, or stays running if none qualifies; from selection it returns to running and
     * clears the highlight.
     */
    public final void setState(int newState) {
        if(newState == 1 && this.state == 1) {
            this.state = 2;
            this.selected = this.findNearestView();
            if(this.selected == null) {
                this.state = 1;
                return;
            }

            this.selectionShown = true;
        } else if(newState == 1 && this.state == 2) {
            this.state = 1;
            this.selected = null;
            this.selectionShown = false;
        }

    }

    /**
     * Measures from the focused actor's position, or from the screen centre in world coordinates
     * when there is none. An interactive focused actor is the default result, but bestDistance
     * stays at 10,000,000, so any qualifying actor can replace it.
     */
    private Actor findNearestView() {
        int originX = Globals.screenWidth / 2 + this.cameraX;
        int originY = Globals.screenHeight / 2 + this.cameraY;
        int bestDistance = 10000000;
        Actor nearest = null;
        if(this.focusedView != null) {
            originX = this.focusedView.getPosX();
            originY = this.focusedView.getPosY();
            if(this.focusedView.canInteract()) {
                nearest = this.focusedView;
            }
        }

        Enumeration e = this.views.elements();

        while(e.hasMoreElements()) {
            Actor view = (Actor)e.nextElement();
            // Only actors that can interact and have an action found by findActionAt within the
            // visible camera rectangle are candidates. Distances are squared: origin (100,100) and
            // centre (103,104) give 9 + 16 = 25.
            if(view.canInteract() && view.findActionAt(31, this.cameraX, this.cameraY, Globals.screenWidth, Globals.screenHeight, 100) != null) {
                int distance = (originX - view.getCenterX()) * (originX - view.getCenterX()) + (originY - view.getCenterY()) * (originY - view.getCenterY());
                if(bestDistance > distance) {
                    bestDistance = distance;
                    nearest = view;
                }
            }
        }

        return nearest;
    }

    /**
     * Sums the live entries of the layer lists, which can differ from getViewCount's count of
     * table entries.
     */
    public final int countViews() {
        int total = 0;

        for(int i = 0; i < maxViews; ++i) {
            if(this.viewSlots[i] != null) {
                total += this.viewSlots[i].countAlive();
            }
        }

        return total;
    }

    public final Actor getView(int id) {
        return (Actor)this.views.get("" + id);
    }

    /**
     * Scores every other interactive actor that lies on the requested side, where screen y grows
     * downward. ratio is the axis share of the distance, and the score is ratio² / √distance: for
     * down, a point 30 right and 40 below scores 0.64 / √50 ≈ 0.090, while one straight 100 below
     * scores 1 / 10 = 0.1 and wins. Up uses the fourth root of ratio instead, so off-axis
     * candidates lose less. Returns false when nothing is selected or no candidate lies on that
     * side.
     */
    private boolean moveSelection(int direction) {
        Actor current = this.selected;
        Actor best = null;
        if(current != null) {
            int currentX = current.getCenterX();
            int currentY = current.getCenterY();
            double bestScore = 0.0D;
            Enumeration e = this.views.elements();

            while(e.hasMoreElements()) {
                Actor candidate;
                if((candidate = (Actor)e.nextElement()).canInteract() && candidate != this.selected) {
                    int candidateX = candidate.getCenterX();
                    int candidateY = candidate.getCenterY();
                    double distance = Math.sqrt((currentX - candidateX) * (currentX - candidateX) + (currentY - candidateY) * (currentY - candidateY));
                    Math.abs(distance);
                    double ratio;
                    if(direction == 0 && candidateY > currentY) {
                        ratio = (float)(Math.abs(candidateY - currentY) / distance);
                        if(bestScore < ratio * ratio / Math.sqrt(distance)) {
                            bestScore = ratio * ratio / Math.sqrt(distance);
                            best = candidate;
                        }
                    }

                    if(direction == 1 && candidateY < currentY) {
                        ratio = (float)(Math.abs(candidateY - currentY) / distance);
                        double weight = Math.sqrt(Math.sqrt(ratio));
                        if(bestScore < weight / Math.sqrt(distance)) {
                            bestScore = weight / Math.sqrt(distance);
                            best = candidate;
                        }
                    }

                    if(direction == 3 && candidateX < currentX) {
                        ratio = (float)(Math.abs(candidateX - currentX) / distance);
                        if(bestScore < ratio * ratio / Math.sqrt(distance)) {
                            bestScore = ratio * ratio / Math.sqrt(distance);
                            best = candidate;
                        }
                    }

                    if(direction == 2 && candidateX > currentX) {
                        ratio = (float)(Math.abs(candidateX - currentX) / distance);
                        if(bestScore < ratio * ratio / Math.sqrt(distance)) {
                            bestScore = ratio * ratio / Math.sqrt(distance);
                            best = candidate;
                        }
                    }
                }
            }

            if(best != null) {
                this.selectView(best);
                return true;
            }
        }

        return false;
    }

    /**
     * Runs action 1 only when the highlighted actor actually changes.
     */
    private void selectView(Actor view) {
        if(this.selected != view) {
            this.selected = view;
            GameManager.runAction(this.selected, 1);
        }
    }

    /**
     * A tap on any filled slot applies the current slot action, and null tells pointerReleased the
     * tap is used up. Otherwise each visible actor is hit-tested, in screen coordinates when its
     * id is below Util.idLimit and in world coordinates otherwise, and only actors on the highest
     * current frame are kept: frames 2, 5, 5 give two hits.
     */
    private Vector collectViews(int x, int y) {
        Vector hits = new Vector();
        int topFrame = -1;
        int worldX = this.toWorldX(x);
        int worldY = this.toWorldY(y);
        if(this.slots != null) {
            for(int i = 0; i < this.slots.length; ++i) {
                if(this.slots[i] != null && this.slots[i].hitTest(x, y)) {
                    this.applyAction(this.focusedView, false);
                    return null;
                }
            }
        }

        Enumeration e = this.views.elements();

        while(e.hasMoreElements()) {
            Actor view;
            if((view = (Actor)e.nextElement()).visible) {
                Actor hit = null;
                if(view.objectId < Util.idLimit) {
                    if(view.hitTestRect(x, y, 0, 0)) {
                        hit = view;
                    }
                } else if(view.hitTestRect(worldX, worldY, 0, 0)) {
                    hit = view;
                }

                if(hit != null) {
                    if(hit.getCurrentFrame() > topFrame) {
                        hits = new Vector();
                        hits.addElement(hit);
                        topFrame = hit.getCurrentFrame();
                    } else if(hit.getCurrentFrame() == topFrame) {
                        hits.addElement(hit);
                    }
                }
            }
        }

        return hits;
    }

    /**
     * The attributes panel takes precedence. Otherwise the visible actor with the highest current
     * frame wins; on a tie the first one enumerated stays, and Hashtable enumeration order is not
     * specified.
     */
    private Object hitTest(int x, int y) {
        Actor top = null;
        if(this.attributes != null && this.attributes.contains(x, y)) {
            return this.attributes;
        }

        int worldX = this.toWorldX(x);
        int worldY = this.toWorldY(y);
        Enumeration e = this.views.elements();

        while(true) {
            while(true) {
                Actor view;
                do {
                    if(!e.hasMoreElements()) {
                        return top;
                    }
                } while(!(view = (Actor)e.nextElement()).visible);

                if(view.objectId < Util.idLimit) {
                    if(view.hitTest(x, y)) {
                        if(top != null) {
                            if(top.getCurrentFrame() < view.getCurrentFrame()) {
                                top = view;
                            }
                        } else {
                            top = view;
                        }
                    }
                } else if(view.hitTest(worldX, worldY)) {
                    if(top != null) {
                        if(top.getCurrentFrame() < view.getCurrentFrame()) {
                            top = view;
                        }
                    } else {
                        top = view;
                    }
                }
            }
        }
    }

    /**
     * Replaces any actor stored under the same id, and becomes focusedView when its id equals
     * focusId.
     */
    public final void registerView(Actor view) {
        this.views.put("" + view.objectId, view);
        if(view.objectId == focusId) {
            this.focusedView = view;
        }

    }

    public final void logPosition(int posX, int posY) {
        System.out.println("set Screen to pos " + posX + " " + posY);
        // Puts the position 10 pixels left of and above the screen centre: with a width of 240,
        // posX 500 gives cameraX 500 − 110 = 390. paintWorld overwrites this on the next frame if
        // an actor is focused.
        cameraX = posX - (Globals.screenWidth / 2 - 10);
        cameraY = posY - (Globals.screenHeight / 2 - 10);

    }

    /**
     * Refreshes only the layer lists marked dirty; paintWorld calls it when viewsDirty is set.
     */
    private void updateViews() {

        for(int i = 0; i < maxViews; ++i) {
            if(this.viewSlots[i] != null && this.viewSlots[i].dirty) {
                this.viewSlots[i].refresh();
            }
        }

    }

    /**
     * Builds a 20×20 image with alpha once and reuses it; it is tiled before the camera
     * translation, so it does not scroll with the world. Anchor 20 is TOP|LEFT.
     */
    private void drawGrid(Graphics g) {
        if(this.gridTile == null) {
            int[] pixels = new int[400];

            for(int i = 0; i < pixels.length; ++i) {
                pixels[i] = -1070386381;
            }

            this.gridTile = Image.createRGBImage(pixels, 20, 20, true);
        }

        for(int x = 0; x < Globals.screenWidth; x += this.gridTile.getWidth()) {
            for(int y = 0; y < Globals.screenHeight; y += this.gridTile.getHeight()) {
                g.drawImage(this.gridTile, x, y, 20);
            }
        }

    }

    // mode == 1: loading screen with a progress bar over the "img_z" picture, no world rendering
    private static void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
        Image picture;
        if((picture = ResourceCache.loadImageAsset("img_z")) != null) {
            g.drawImage(picture, Globals.screenWidth / 2, Globals.screenHeight / 2, 3);
        }

        g.setColor(16711680);
        // Integer division runs first: a width of 240, retryLimit 10 and frameCounter 3 give 24 ×
        // 3 = 72 pixels.
        int barWidth = Globals.screenWidth / GameManager.retryLimit * GameManager.frameCounter;
        g.fillRect(0, Globals.screenHeight - 4, barWidth, 4);
    }

    /**
     * Reads its counts from the "game" scene whichever scene is drawing. With restartFlag set, the
     * percentage is finished over total: 6 of 8 gives 75, and pendingStatus jumps to it if that is
     * higher. Otherwise pendingStatus creeps up by one every 1.5 s, stopping at 99.
     */
    private static void drawProgress(Graphics g) {
        if (GameManager.pendingStatus >= 0) {
            int total = GameManager.getScene("game").getViewCount();
            int finished = GameManager.getScene("game").countActive();
            int percent = GameManager.pendingStatus;

            if (GameManager.hasFlag(GameManager.statusFlag) != 0 && total > 0) {
                if (GameManager.hasFlag(GameManager.restartFlag) != 0) {
                    percent = 100 * finished / total;
                }

                if (percent <= GameManager.pendingStatus) {
                    if (System.currentTimeMillis() > lastTickTime + 1500L) {
                        if (GameManager.pendingStatus < 99) {
                            GameManager.pendingStatus++;
                        }

                        lastTickTime = System.currentTimeMillis();
                    }
                } else if (percent > GameManager.pendingStatus) {
                    GameManager.pendingStatus = percent;
                    lastTickTime = System.currentTimeMillis();
                }

                if (GameManager.pendingStatus > 100) {
                    GameManager.pendingStatus = 100;
                }

                if (GameManager.selectedObject != null) {
                    int textX = GameManager.selectedObject.getPosX();
                    int textY = GameManager.selectedObject.getPosY();
                    g.setColor(GameManager.currentMode);
                    // Drawn inside the camera translation, so the selected object's position is
                    // treated as a world coordinate; anchor 17 is TOP|HCENTER.
                    g.drawString(new StringBuffer().append("").append(GameManager.pendingStatus).append("%").toString(), textX, textY, 17);
                }
            }
        }
    }

    /**
     * Draws nextSibling first, while this scene's dirty flag is clear, so this scene's content
     * lands on top of it.
     */
    public final void paint(Graphics g) {
        if(this.nextSibling != null && !this.dirty) {
            this.nextSibling.paint(g);
        }

        this.paintOverlay(g);
    }

    private void paintOverlay(Graphics g) {
        int dx = 0;
        int dy = 0;
        // zoomLevel only decides whether the offset is applied; no scaling is done here.
        if(this.offsetX != 0 || this.offsetY != 0 || this.zoomLevel != 0) {
            dx = this.offsetX;
            dy = this.offsetY;
            g.translate(dx, dy);
        }

        this.paintWorld(g);
        if(this.focusedView != null && this.focusedView.getAimMarker() != null) {
            this.focusedView.getAimMarker().draw(g);
        }

        // The offset is undone before the caption so the slot caption stays in the fixed
        // bottom-right corner.
        g.translate(-dx, -dy);
        if(this.slots != null && this.currentSlot != -1 && this.slots[this.currentSlot] != null && this.slots[this.currentSlot].hasCaption) {
            String label = this.slots[this.currentSlot].caption;
            // For an image caption, the icon "img_" + caption is drawn with BOTTOM|RIGHT (40) and
            // the text becomes the count, for example "(3)".
            if(this.slots[this.currentSlot].captionIsImage) {
                CachedImage icon;
                if((icon = (CachedImage)ResourceCache.getOrLoadCached("img_" + this.slots[this.currentSlot].caption)).image != null) {
                    g.drawImage(icon.image, Globals.screenWidth - 30, Globals.screenHeight - 5, 40);
                }

                label = "(" + this.slots[this.currentSlot].count + ")";
            }

            TextWrapper font;
            if(label != null && (font = ReaderView.getFont(0)) != null) {
                font.setColor(16777215);
                font.drawString(label, Globals.screenWidth - 5, Globals.screenHeight - 16, 2, g);
            }
        }
    }

    private void paintWorld(Graphics g) {
        if(this.mode == 1) {
            drawLoading(g);
        } else {
            if(this.mode == 3) {
                this.drawGrid(g);
            }
            Actor focus = this.focusedView;
            int camX = this.cameraX;
            int camY = this.cameraY;
            // The camera follows the focused actor. While its drawInfo is moving, the lead is a
            // percentage of the screen plus a speed term: width 240, dirX 30, speedX 5 and posX
            // 500 give camX = 500 − (72 + 5) = 423.
            if(focus != null) {
                int posX = focus.getPosX();
                int posY = focus.getPosY();
                if(focus.drawInfo != null && focus.drawInfo.moving > 0) {
                    camX = posX - (Globals.screenWidth * focus.drawInfo.dirX / 100 + focus.drawInfo.speedX);
                    camY = posY - (Globals.screenHeight * focus.drawInfo.dirY / 100 + focus.drawInfo.speedY);
                } else {
                    camX = posX - (Globals.screenWidth / 2 - 10);
                    camY = posY - (Globals.screenHeight / 2 - 10);
                }
            }

            if(this.viewsDirty) {
                this.updateViews();
                this.viewsDirty = false;
            }

            // syncCount is tested again after updateMove because that call may drop it to 0 in the
            // same frame.
            if(GameManager.syncCount > 0) {
                GameManager.updateMove();
                if(GameManager.syncCount > 0) {
                    camX += GameManager.offsetX;
                    camY += GameManager.offsetY;
                }
            }

            this.cameraX = camX;
            this.cameraY = camY;
            g.translate(-camX, -camY);

            // Layers are drawn in index order, each with its cellPositions offsets.
            for(int layer = 0; layer < maxViews; ++layer) {
                if(this.viewSlots[layer] != null) {
                    this.viewSlots[layer].renderAndPrune(g, camX, camY, cellPositions[0][layer], cellPositions[1][layer]);
                }
            }

            if(this.selected != null && this.selected.drawInfo != null && this.selectionShown) {
                g.setColor(16711680);
                g.drawRect(this.selected.getPosX() + this.selected.drawInfo.x, this.selected.getPosY() + this.selected.drawInfo.y, this.selected.drawInfo.w, this.selected.drawInfo.h);
            }

            if(this.mode == 2) {
                drawProgress(g);
            }

            // Undoing the camera translation here lets paintOverlay restore the original origin
            // with its own reverse translate.
            g.translate(camX, camY);
        }
    }

    public final int getViewCount() {
       return this.views.size();
    }

    /**
     * Counts the actors whose allActionsFinished returns true; drawProgress uses it as the
     * finished count.
     */
    public final int countActive() {
        int count = 0;

        for (Enumeration e = this.views.elements(); e.hasMoreElements(); ) {
            Actor view;
            if ((view = (Actor) e.nextElement()).allActionsFinished()) {
                ++count;
            }
        }
        return count;
    }


    /**
     * Steers the focused actor toward a visible joystick using fixed offsets 37 and 80. Beyond 10
     * units the push is the unit direction times anchorX/anchorY; an axis is zeroed inside a
     * braking zone of offset × (velocity / offset)², so offsetX 4 and velX 2 give a threshold of
     * 1. Within 10 units the joystick is hidden and motion stops.
     */
    private void dragTo(int divisorX, int divisorY) {
        if (this.joystick != null && this.joystick.visible && this.focusedView != null) {
            float dx = (this.joystick.getPosX() - this.focusedView.getPosX() - 37) / divisorX;
            float dy = (this.joystick.getPosY() - this.focusedView.getPosY() - 80) / divisorY;
            float length;
            if ((length = (float)Math.sqrt(dx * dx + dy * dy)) > 10.0F) {
                float pushX = this.focusedView.anchorX * dx / length;
                float pushY = this.focusedView.anchorY * dy / length;
                float speedRatioX = this.focusedView.getVelX() / this.focusedView.offsetX;
                if (Math.abs(dx) < this.focusedView.offsetX * speedRatioX * speedRatioX) {
                    pushX = 0.0F;
                }

                float speedRatioY = this.focusedView.getVelY() / this.focusedView.offsetY;
                if (Math.abs(dy) < this.focusedView.offsetY * speedRatioY * speedRatioY) {
                    pushY = 0.0F;
                }

                this.focusedView.setPushX(pushX, false);
                this.focusedView.setPushY(pushY, false);
                return;
            }

            this.joystick.visible = false;
            this.focusedView.stopMotion();
        }
    }

    /**
     * The first step stores a start time 20 ms in the past.
     */
    private void stepPhysics() {
        if(startTime == 0L) {
            startTime = System.currentTimeMillis() - 20L;
        }

        this.dragTo(1, 1);
        int count = 0;
        Enumeration viewEnum = this.views.elements();

        // The first pass moves every actor that is not attached or static, resets altTint and
        // counts the actors into viewCount.
        while(viewEnum.hasMoreElements()) {
            Actor view;
            if(!(view = (Actor)viewEnum.nextElement()).isAttachedOrStatic()) {
                view.updateMovement(System.currentTimeMillis());
            }

            view.altTint = 0;
            ++count;
        }

        this.viewCount = count;

        // The second pass drops actors flagged as removed, loads the template of uninitialized
        // ones, and updates behaviour and, for non-static actors, animation.
        Enumeration e = this.views.elements();
        while(e.hasMoreElements()) {
            Actor actor = (Actor)e.nextElement();
            if(actor.removed) {
                this.views.remove("" + actor.objectId);
            } else if(!actor.initialized) {
                actor.loadObjectTemplate();
            } else {
                actor.updateBehavior();
                if(!actor.isAttachedOrStatic()) {
                    actor.updateAnimation(true);
                }
            }
        }

        // Slot sprites are not in the table, so their templates are loaded here on every step.
        for(int i = 0; i < this.slots.length; ++i) {
            if(this.slots[i] != null) {
                if(this.slots[i].overlaySprite != null) {
                    this.slots[i].overlaySprite.loadObjectTemplate();
                }

                if(this.slots[i].sprite != null) {
                    this.slots[i].sprite.loadObjectTemplate();
                }
            }
        }

    }

    /**
     * Handles the first attached or static obstacle that collides with the mover at (dx, dy) by
     * recursing with the mover's current moveDelta values. Depths 0 to 3 are checked and depth 4
     * zeroes the motion, so a fifth nested pass stops the mover.
     */
    public final void pushView(Actor mover, double dx, double dy, int depth) {
        if(depth > 3) {
            mover.moveDeltaX = 0.0D;
            mover.moveDeltaY = 0.0D;
            return;
        }

        Actor obstacle;
        for(Enumeration e = this.views.elements(); e.hasMoreElements(); ) {
            if((obstacle = (Actor)e.nextElement()).isAttachedOrStatic() && obstacle.collide(mover, dx, dy)) {
                this.pushView(mover, mover.moveDeltaX, mover.moveDeltaY, depth + 1);
                return;
            }
        }

    }

    /**
     * Runs drag steering, then physics, then due timers, and finally calls disposeSprites on each
     * filled slot.
     */
    public final void tick() {
        checkDrag();
        stepPhysics();
        fireTimers();

        for(int i = 0; i < slots.length; ++i) {
            if(slots[i] != null) {
                slots[i].disposeSprites();
            }
        }

    }

    /**
     * Decides from Globals.keyState, not keyMask, which goes only to the attributes panel. The
     * 16384 bit blocks all handling; 8192 runs upTarget, else leftTarget, and 4096 runs
     * rightTarget, else downTarget, clearing the key state first.
     */
    public final void keyPressed(int keyMask) {
        if((Globals.keyState & 16384) != 0) {
            return;
        }

        if(this.getAttributes() != null && this.getAttributes().handleKey(keyMask)) {
            return;
        }

        if((Globals.keyState & 8192) != 0) {
            if(this.upTarget != null) {
                Globals.keyState = 0;
                GameManager.executeAction(this.upTarget);
                return;
            }

            if(this.leftTarget != null) {
                Globals.keyState = 0;
                GameManager.executeAction(this.leftTarget);
                return;
            }
        }

        if((Globals.keyState & 4096) != 0) {
            if(this.rightTarget != null) {
                Globals.keyState = 0;
                GameManager.executeAction(this.rightTarget);
                return;
            }

            if(this.downTarget != null) {
                Globals.keyState = 0;
                GameManager.executeAction(this.downTarget);
                return;
            }
        }

        Actor target;
        // A direction clears the key state only if the highlight moved, so later checks in this
        // call then see no bits.
        if(this.state == 2 && (target = this.selected) != null) {
            if((Globals.keyState & Globals.downBit) != 0 && this.moveSelection(0)) {
                Globals.keyState = 0;
            }

            if((Globals.keyState & Globals.upBit) != 0 && this.moveSelection(1)) {
                Globals.keyState = 0;
            }

            if((Globals.keyState & Globals.leftBit) != 0 && this.moveSelection(3)) {
                Globals.keyState = 0;
            }

            if((Globals.keyState & Globals.rightBit) != 0 && this.moveSelection(2)) {
                Globals.keyState = 0;
            }

            if((Globals.keyState & 2048) != 0) {
                Globals.keyState = 0;
                // A successful action returns to running and drops the highlight, but only when
                // the selection box was shown.
                if(GameManager.executeAction(target) && this.selectionShown) {
                    if(this.state == 2) {
                        this.state = 1;
                    }

                    this.selected = null;
                }
            }

        }
    }

    public final void keyReleased(int keyMask) {
        if (parent != null) {
            parent.keyReleased(keyMask);
        }
    }

    /**
     * While autoMoving, it reports idle only once every actor has finished all its actions, and
     * then clears the flag; an empty table is never idle.
     */
    public final boolean isIdle() {
        if(!this.autoMoving) {
            return true;
        }

        if(this.views.size() == 0) {
            return false;
        }

        Enumeration e = this.views.elements();
        while(true) {
            Actor view;
            do {
                if(!e.hasMoreElements()) {
                    this.autoMoving = false;
                    return true;
                }
            } while((view = (Actor)e.nextElement()).allActionsDone());
            return false;
        }

    }

    /**
     * A press held over 300 ms becomes a drag; steering starts on the next tick, pushing the
     * focused actor toward dragX/dragY.
     */
    private void checkDrag() {
        if(!this.pressed) {
            return;
        }

        if(!this.dragging) {
            if(System.currentTimeMillis() - this.pressTime > 300L) {
                this.dragging = true;
                return;
            }
        } else if(this.focusedView != null) {
            this.recenterOn(this.dragX, this.dragY);
        }

    }

    /**
     * The target is recorded so the release can require a hit on the same object.
     */
    public final void pointerPressed(int x, int y) {
        this.pressX = x;
        this.pressY = y;
        this.dragX = x;
        this.dragY = y;
        this.pressTime = System.currentTimeMillis();
        this.dragging = false;
        this.pressed = true;
        Object target;
        if((target = this.hitTest(x, y)) != null) {
            this.pressedTarget = target;
        } else {
            this.pressedTarget = null;
        }
    }

    /**
     * A move of more than 20 pixels on either axis, or 800 ms of holding, turns the press into a
     * drag.
     */
    public final void pointerDragged(int x, int y) {
        this.dragX = x;
        this.dragY = y;
        if(!this.dragging) {
            if(Math.abs(x - this.pressX) > 20 || Math.abs(y - this.pressY) > 20) {
                this.dragging = true;
            } else if(System.currentTimeMillis() - this.pressTime > 800L) {
                this.dragging = true;
            }
        }

    }

    /**
     * A tap with more than one top hit opens the "menuselect" scene as a choice, if it accepts the
     * hits. Otherwise a release on the press target runs it, and a quick tap under 300 ms on
     * nothing either places the joystick or aims and fires. The push always stops at the end.
     */
    public final void pointerReleased(int x, int y) {
        if(!this.dragging) {
            Vector hits;
            if((hits = this.collectViews(x, y)) == null) {
                this.pressedTarget = null;
                this.pressed = false;
                return;
            }
            if(hits != null && hits.size() > 1 && GameManager.getScene("menuselect").layoutMenu(hits, this)) {
                GameManager.currentScreen = this.attachChild(GameManager.getScene("menuselect"));
                this.pressedTarget = null;
                this.pressed = false;
                return;
            }
        }

        Object target;
        if((target = this.hitTest(x, y)) != null && target == this.pressedTarget) {
            if(target instanceof Actor) {
                GameManager.executeAction((Actor)target);
            } else if(target instanceof Attributes) {
                ((Attributes)target).handleClick(x, y);
            }
        } else if(System.currentTimeMillis() - this.pressTime < 300L) {
            if(this.joystick != null && this.focusedView != null) {
                this.moveJoystick(this.toWorldX(x), this.toWorldY(y));
                this.pressedTarget = null;
                this.pressed = false;
                return;
            }

            if(this.focusedView != null && this.focusedView.getAimMarker() != null) {
                this.focusedView.getAimMarker().aimAt(this.toWorldX(x), this.toWorldY(y));
                this.applyAction(this.focusedView, false);
            }
        }

        if(this.focusedView != null) {
            this.focusedView.setPushX(0.0F, false);
            this.focusedView.setPushY(0.0F, false);
        }

        this.pressedTarget = null;
        this.pressed = false;
    }

    /**
     * Runs on the menu scene. It clears this scene and needs at least two named candidates. For
     * each one, name field 2 becomes the button text and field 3 the icon template, with layout
     * taken from the caller's hudLeft. Entries are stacked 70 pixels apart from a quarter of the
     * screen height. The scene is cleared even when false is returned.
     */
    private boolean layoutMenu(Vector candidates, WorldScene screen) {
        this.clearAll();
        int x = Globals.screenWidth / 2 - 25;
        int y = Globals.screenHeight / 4;
        int namedCount = 0;
        int a;

        Actor view;
        for(a = 0; a < candidates.size(); ++a) {
            view = (Actor) candidates.elementAt(a);
            if(view.name != null) {
                ++namedCount;
            }
        }

        if(namedCount < 2) {
            return false;
        } else {
            for(a = 0; a < candidates.size(); ++a) {
                view = (Actor) candidates.elementAt(a);
                if(view.name == null) {
                    continue;
                }
                String[] items = Util.split(view.name, " ");
                int templateId = screen.hudLeft.objectType;
                Actor button = GameManager.createObject(this, --Util.tempIdCounter, templateId, x, y, 0);
                int iconId = Util.parseInt(items[3]);
                Actor icon = GameManager.createObject(this, --Util.tempIdCounter, iconId, x + screen.hudLeft.drawInfo.cols, y + screen.hudLeft.drawInfo.rows, 0);
                button.addTextEffect(items[2], screen.hudLeft.drawInfo.kind, screen.hudLeft.drawInfo.group, Util.toAnchor(screen.hudLeft.drawInfo.tileX));
                // Both the button and the icon keep the candidate, so either one leads back to the
                // actor it stands for.
                button.linkedActor = view;
                icon.linkedActor = view;
                button.visible = true;
                icon.visible = true;
                this.registerView(button);
                this.registerView(icon);
                y += 70;
            }

            return true;
        }
    }

    /**
     * True if any attached or static actor's shape intersects the span between the two points.
     */
    private boolean anyHit(int x1, int y1, int x2, int y2) {
        Enumeration e = this.views.elements();

        Actor view;
        do {
            if(!e.hasMoreElements()) {
                return false;
            }
        } while(!(view = (Actor)e.nextElement()).isAttachedOrStatic() || !view.shapeIntersects(x1, y1, x2, y2));

        return true;
    }

    /**
     * Each point of the player's hit-shape chain is checked against the target; if any check is
     * blocked the joystick is hidden, otherwise it is placed there for dragTo to follow.
     */
    private void moveJoystick(int x, int y) {
        Actor player;
        if((player = this.focusedView) == null) {
            return;
        }

        PointLayout shape;
        for(shape = player.hitShape; shape != null; shape = shape.next) {
            for(int i = 0; i < shape.count; ++i) {
                if(this.anyHit((int)(player.posX + shape.xs[i]), (int)(player.posY + shape.ys[i]), x, y)) {
                    this.joystick.visible = false;
                    return;
                }
            }
        }

        this.joystick.setPosition(x, y);
        this.joystick.visible = true;
    }

    /**
     * Pushes along the direction from screen centre to the drag point: centre (120,160) and point
     * (150,200) give a distance of 50 and pushes of 0.6 × anchorX and 0.8 × anchorY. The 0.1 guard
     * avoids dividing by zero at the exact centre.
     */
    private void recenterOn(int x, int y) {
        int centerX = Globals.screenWidth / 2;
        int centerY = Globals.screenHeight / 2;
        float distance;
        if((distance = (float)Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY))) > 0.1D) {
            this.focusedView.setPushX(this.focusedView.anchorX * (x - centerX) / distance, true);
            this.focusedView.setPushY(this.focusedView.anchorY * (y - centerY) / distance, true);
        }

    }

    /**
     * Reverses the paint transform: x 50 with offsetX 10 and cameraX 390 gives 430.
     */
    private int toWorldX(int x) {
        return x - this.offsetX + this.cameraX;
    }

    private int toWorldY(int y) {
        return y - this.offsetY + this.cameraY;
    }

    /**
     * Highlights the first enumerated actor with draw type 2, then runs text 5 as a sound command;
     * that text may be null.
     */
    public final void fireEvent() {
        Enumeration e = this.views.elements();

        while(e.hasMoreElements()) {
            Actor view;
            if((view = (Actor)e.nextElement()).getDrawType() == 2) {
                this.selectView(view);
                break;
            }
        }
        String command = this.getText(5);
        GameManager.runSoundCommand(command);
    }

    /**
     * Reads and discards a leading string, then a varint count of objects, each a varint type and
     * two scaled ints. Ids run from Util.idLimit + 1 upward in order, so hit tests treat them in
     * world coordinates. Any remaining data holds a count of "name=value" strings, split at '=' by
     * Util.splitMax with limit 1 and passed to setText.
     */
    public final void loadState(byte[] data) {
        if(data == null) {
            return;
        }

        PacketBuffer buffer = new PacketBuffer();
        buffer.setData(data);
        buffer.readString();
        int count = buffer.readRawVarint();

        for(int i = 0; i < count; ++i) {
            int objectType = buffer.readRawVarint();
            int objectId = Util.idLimit + i + 1;
            int x = buffer.readScaledInt();
            int y = buffer.readScaledInt();
            GameManager.createObjectInScene(this.name, objectType, objectId, x, y, 0);
        }

        if(buffer.hasRemaining()) {
            count = buffer.readRawVarint();

            for(int i = 0; i < count; ++i) {
                String entry;
                String[] pair = Util.splitMax(entry = buffer.readString(), "=", 1);
                this.setText(pair[0], pair[1]);
            }
        }

    }

    /**
     * A leading '|' marks a list whose parts run one by one, recursively. Forms: "add id type x
     * y", "attach view target dx dy n", "status id value", "speed id vx vy" (non-numeric parts
     * stay 0), "timer tag delay interval command…" and "killtimer tag". Unknown words are ignored.
     */
    public final void runCommand(String command) {
        String[] parts = null;
        if(command.indexOf("|") == 0) {
            parts = Util.split(command.substring(1), "|");

            for(int i = 0; i < parts.length; ++i) {
                this.runCommand(parts[i]);
            }

        } else {
            parts = Util.split(command, " ");
            if(parts[0].equals("add")) {
                GameManager.createObjectInScene(this.name, Util.parseInt(parts[2]), Util.parseInt(parts[1]), Util.parseInt(parts[3]), Util.parseInt(parts[4]), 0);
            } else {
                int viewId;
                int targetId;
                if(parts[0].equals("attach")) {
                    viewId = Util.parseInt(parts[1]);
                    targetId = Util.parseInt(parts[2]);
                    int dx = Util.parseInt(parts[3]);
                    int dy = Util.parseInt(parts[4]);
                    Actor view = this.getView(viewId);
                    Actor target = this.getView(targetId);
                    // The view snaps next to the target only when the target exists, but attachTo
                    // runs even with a null target.
                    if(view != null) {
                        if(target != null) {
                            view.setPosition(target.getPosX() + dx, target.getPosY() + dy);
                        }

                        view.attachTo(target, dx, dy, Util.parseInt(parts[5]));
                    }

                } else if(parts[0].equals("status")) {
                    this.getView(Util.parseInt(parts[1])).animState = Util.parseInt(parts[2]);
                } else if(parts[0].equals("speed")) {
                    viewId = Util.parseInt(parts[1]);
                    double velX = 0.0D;
                    double velY = 0.0D;
                    if(Util.isNumber(parts[2])) {
                        velX = Util.parseInt(parts[2]);
                    }

                    if(Util.isNumber(parts[3])) {
                        velY = Util.parseInt(parts[3]);
                    }

                    this.getView(viewId).setVelocity(velX, velY);
                } else if(parts[0].equals("timer")) {
                    // Rejoins the words after the interval, so "timer t 1000 200 add 5 3 10 10"
                    // stores "add 5 3 10 10".
                    String timerCommand = parts[4];

                    for(int i = 5; i < parts.length; ++i) {
                        timerCommand = timerCommand + " " + parts[i];
                    }

                    Timeout timer;
                    (timer = new Timeout("|" + timerCommand)).epoch = Timeout.currentEpoch;
                    timer.tag = parts[1];
                    timer.lastTouchMs = System.currentTimeMillis() + Util.parseInt(parts[2]);
                    timer.timeoutMs = Util.parseInt(parts[3]);
                    // lastTouchMs becomes now + delay − interval; for delay 1000 and interval 200
                    // that is now + 800.
                    timer.lastTouchMs -= (long)timer.timeoutMs;
                    this.addTimer(timer);
                } else if(parts[0].equals("killtimer")) {
                    this.removeTimer(parts[1]);
                }

            }
        }
    }

    private void addTimer(Timeout timer) {
        if(this.timers == null) {
            this.timers = new Vector(3);
        }

        this.timers.addElement(timer);
    }

    /**
     * Removes only the first timer with a matching tag.
     */
    private void removeTimer(String tag) {
        if(this.timers != null) {
            for(int i = 0; i < this.timers.size(); ++i) {
                Timeout timer;
                if((timer = (Timeout)this.timers.elementAt(i)).tag.equals(tag)) {
                    this.timers.removeElementAt(i);
                    return;
                }
            }

        }
    }

    /**
     * size() is read again on each pass, so a timer added by a command running here is checked in
     * the same pass.
     */
    private void fireTimers() {
        Timeout timer = null;
        if(this.timers != null) {
            for(int i = 0; i < this.timers.size(); ++i) {
                if((timer = (Timeout)this.timers.elementAt(i)).isExpired()) {
                    this.runCommand(timer.key);
                    timer.touch();
                }
            }
        }
    }

    public final void resetInput() {
        if(this.focusedView != null) {
            this.focusedView.stopMotion();
        }

        Globals.keyState = 0;
    }

    /**
     * Passes the raw screen coordinates to each actor's updateMove, without converting them to
     * world coordinates.
     */
    public final void forwardPointer(int x, int y) {
        Enumeration e = this.views.elements();

        while(e.hasMoreElements()) {
            ((Actor)e.nextElement()).updateMove(x, y);
        }

    }

    /**
     * Returns null for an index outside 0-6, or before any text has been stored.
     */
    private String getText(int index) {
        return index >= 0 && index < 7 && this.texts != null?this.texts[index]:null;
    }

    /**
     * Matches the name against the first seven eventNames and stores the value at that index,
     * creating the array on the first match; unknown names are ignored.
     */
    private void setText(String eventName, String value) {
        for(int i = 0; i < 7; ++i) {
            if(GameManager.eventNames[i].equals(eventName)) {
                if(this.texts == null) {
                    this.texts = new String[7];
                }

                this.texts[i] = value;
                return;
            }
        }

    }
}

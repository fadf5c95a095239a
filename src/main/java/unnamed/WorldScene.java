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
    public Actor selected;


    public boolean selectionShown;
    private LayoutItem[] slots;
    private int currentSlot;
    private long nextActionTime; // earliest time the next slot action may run
    public static int focusId;
    public Actor focusedView;
    public boolean autoMoving; // while set, isIdle waits for all views to finish their actions
    public int spareCounter;
    public Actor upTarget, downTarget, leftTarget, rightTarget, hudLeft, hudRight, joystick;

    public static int maxViews = Util.defaultSize; // number of view layers
    public static int viewLimit = WorldScene.maxViews - 4;
    public static int[][] cellPositions; // per layer draw offsets: [0] x, [1] y
    public Hashtable views;
    public int viewCount; // number of views counted in stepPhysics
    public SpriteList[] viewSlots;
    public boolean dirty2;
    public int offsetX, offsetY, zoomLevel; // set by readOptions; offsetX/Y translate the scene
    public long lastTouchTime;
    public int cameraX, cameraY;
    public Image gridTile;
    public static long lastTickTime = 0L;
    private static long startTime; // set on the first physics step
    private Object pressedTarget;
    private int pressX, pressY, dragX, dragY;
    private boolean dragging;
    private boolean pressed;
    private long pressTime;
    private Vector timers;
    private String[] texts; // per-name text values, indexed by GameManager.eventNames order (7)

    public final void setFocusId(int var1) {
        focusId = var1;
        this.state = 1;
    }

    public static int getFocusId() {
        return focusId;
    }

    public WorldScene(String var1) {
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
        this.state = 2;
        this.name = var1;
        this.views = new Hashtable(80);
        this.viewSlots = new SpriteList[maxViews];
    }

    // '|'-separated slot commands: "+def" add and select, "#idx value" set count,
    // "-*" remove all, "-*text" remove by text, "-idx" remove one, otherwise add
    public final void parseCommands(String var1) {
        Object var2 = null;
        int var3 = 0;
        int var4 = 0;

        while(var3 < var1.length()) {
            String var6;
            if((var3 = var1.indexOf("|", var3)) > 0) {
                var6 = var1.substring(var4, var3);
                var4 = var3 + 1;
                ++var3;
            } else {
                var6 = var1.substring(var4, var1.length());
                var3 = var1.length();
            }

            if(var6.startsWith("+")) {
                LayoutItem var10;
                if((var10 = this.addSlot(var6.substring(1))) != null) {
                    this.selectSlot(var10.x);
                }
            } else if(var6.startsWith("#")) {
                this.setSlotStatus(var6.substring(1));
            } else if(var6.startsWith("-*")) {
                if(var6.length() > 2) {
                    String var5 = var6.substring(2);

                    for(int var7 = 0; var7 < 10; ++var7) {
                        if(this.slots[var7] != null && this.slots[var7].text.equals(var5)) {
                            this.slots[var7].hideSprites();
                            this.slots[var7] = null;
                        }
                    }

                    this.selectSlot(0);
                    this.updateSlotButtons();
                } else {
                    for(int var7 = 0; var7 < 10; ++var7) {
                        if(this.slots[var7] != null) {
                            this.slots[var7].hideSprites();
                            this.slots[var7] = null;
                        }
                    }

                    this.currentSlot = -1;
                    this.updateSlotButtons();
                }
            } else if(var6.startsWith("-")) {
                int var7 = Util.parseInt(var6.substring(1));
                this.slots[var7].hideSprites();
                this.slots[var7] = null;
                this.selectSlot(this.currentSlot);
                this.updateSlotButtons();
            } else if(this.addSlot(var6) != null) {
                this.selectSlot(0);
            }
        }

    }

    private void setSlotStatus(String var1) {
        String[] var4 = Util.split(var1, " ");
        int var2 = Util.parseInt(var4[0]);
        int var3 = Util.parseInt(var4[1]);
        if(this.slots[var2] != null) {
            this.slots[var2].priority = var3;
        }

    }

    // keypad mode: the second hud button is shown only while more than one slot is filled;
    // pointer mode: every slot shows its sprites
    private void updateSlotButtons() {
        if (this.slots == null) return;
        if (!Globals.verbose) {
            int var1 = 0;

            for (int var3 = 0; var3 < 10; ++var3) {
                if (this.slots[var3 % 10] != null) {
                    ++var1;
                }
            }

            if (var1 > 1) {
                if (!Globals.verbose) {
                    if (this.hudRight != null && !this.hudRight.visible) {
                        this.hudLeft.moveBy(this.hudRight.drawInfo.pivotX, this.hudRight.drawInfo.pivotY);
                    }

                    if (this.hudRight != null) {
                        this.hudRight.visible = true;
                    }
                }
            } else {
                if (var1 == 0 && this.hudLeft != null) {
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
            for (int var1 = 0; var1 < 10; ++var1) {
                if (this.slots[var1] != null) {
                    if (this.slots[var1].sprite != null) {
                        this.slots[var1].sprite.visible = true;
                    }

                    if (this.slots[var1].overlaySprite != null) {
                        this.slots[var1].overlaySprite.visible = true;
                    }
                }
            }
        }
    }

    private int selectSlot(int var1) {
        int var2;
        if(var1 != this.currentSlot && this.currentSlot >= 0 && this.slots[this.currentSlot] != null) {
            if(this.slots[this.currentSlot].overlaySprite != null) {
                this.slots[this.currentSlot].overlaySprite.visible = false;
            }

            if(this.slots[this.currentSlot].sprite != null) {
                this.slots[this.currentSlot].sprite.visible = false;
            }
        }

        for(var2 = 0; var2 < 10; ++var2) {
            if(this.slots[(var2 + var1) % 10] != null) {
                this.currentSlot = (var2 + var1) % 10;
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
        if(!Globals.verbose && hudRight != null) {
            hudRight.visible = false;
        }
        return 0;
    }

    private int getCurrentSlotValue() {
        return this.nextActionTime < System.currentTimeMillis()?this.selectSlot(this.currentSlot + 1):(this.slots[this.currentSlot] != null?this.slots[this.currentSlot].actionId:0);
    }

    private int findFreeSlot() {
        for(int var1 = 0; var1 < 10; ++var1) {
            if(this.slots[var1] == null) {
                return var1;
            }
        }

        return 0;
    }

    private LayoutItem addSlot(String var1) {
        int var2;
        for(var2 = 0; var2 < this.slots.length; ++var2) {
            if(this.slots[var2] != null && this.slots[var2].definition.equals(var1)) {
                return null;
            }
        }

        LayoutItem var3 = new LayoutItem(var1, this);
        if(var3.x == -1) {
            var3.x = this.findFreeSlot();
        }

        this.slots[var3.x] = var3;
        this.updateSlotButtons();
        if(this.currentSlot == -1) {
            this.currentSlot = var3.x;
            if(var3.overlaySprite != null) {
                var3.overlaySprite.visible = true;
            }
        }

        return var3;
    }

    private int getCurrentSlotCode() {
        return this.slots != null && this.currentSlot >= 0 && this.slots[this.currentSlot] != null?this.slots[this.currentSlot].width:-1;
    }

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

    public final void readOptions(String[] var1) {
        if(var1.length > 2) {
            offsetX = Util.parseInt(var1[2]);
        }

        if(var1.length > 3) {
            offsetY = Util.parseInt(var1[3]);
        }

        if(var1.length > 4) {
            zoomLevel = Util.parseInt(var1[4]);
        }

    }

    public static void setCell(int var0, int var1, int var2) {
        if(var0 >= 0 && var0 < cellPositions[0].length) {
            cellPositions[0][var0] = var1;
            cellPositions[1][var0] = var2;
        }
    }

    public final void update() {
        Actor var1 = this.focusedView;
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

        if (this.state == 1 && var1 != null) {
            float var2 = 0.0F;
            float var3 = 0.0F;
            if ((Globals.keyState & Globals.downBit) != 0) {
                var3 = 0.0F + var1.anchorY;
            }

            if ((Globals.keyState & Globals.upBit) != 0) {
                var3 -= var1.anchorY;
            }

            if ((Globals.keyState & Globals.leftBit) != 0) {
                var2 = 0.0F - var1.anchorX;
            }

            if ((Globals.keyState & Globals.rightBit) != 0) {
                var2 += var1.anchorX;
            }

            if ((Globals.keyState & 0x4000) != 0) {
                var2 -= var1.anchorX;
                var3 -= var1.anchorY;
            }

            if ((Globals.keyState & 0x10000) != 0) {
                var2 += var1.anchorX;
                var3 -= var1.anchorY;
            }

            if ((Globals.keyState & 0x100000) != 0) {
                var2 -= var1.anchorX;
                var3 = var1.anchorY;
            }

            if ((Globals.keyState & 0x400000) != 0) {
                var2 = var1.anchorX;
                var3 = var1.anchorY;
            }

            if (!var1.hasImpulse) {
                var1.setPushX(var2, false);
                var1.setPushY(var3, false);
            }

            GameManager.sendPlayerPosition(var1);
            var1.setProgress(Globals.keyState, true);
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

        if (this.lastTouchTime != 0L
                && System.currentTimeMillis() - this.lastTouchTime < 500L
                && (Globals.keyState & 0x2000) == 0) {
            GameManager.sendCell(2, this.getCurrentSlotValue());
            Globals.keyState &= ~0x2000;
            this.lastTouchTime = 0L;
            Globals.keyState = 0;
            return;
        }

        if (this.lastTouchTime != 0L && System.currentTimeMillis() - this.lastTouchTime > 800L) {
            this.setState(1);
            this.lastTouchTime = 0L;
            Globals.keyState = 0;
        }
    }

    public final void applyAction(Actor act, boolean var2) {
        if(this.nextActionTime < System.currentTimeMillis()) {
            long var4 = System.currentTimeMillis();
            int var6 = this.getCurrentSlotTime();
            String var7 = this.getCurrentSlotText();
            String[] var8;
            if(var2 && act.name != null) {
                var8 = Util.split(act.name, " ");
                var6 = Util.parseInt(var8[1]);
                var7 = var8[4];
            }

            if(var6 != 0) {
                if(NetworkThread.udpEnabled) {
                    GameManager.sendSceneState(7, var6, var7);
                } else {
                    GameManager.sendPacket((byte)1, 7, var6, var7);
                }

                int var12;
                if(act != null && (var12 = this.getCurrentSlotCode()) >= 0) {
                    act.switchState(var12);
                }
            }

            Globals.keyState &= ~0x800;

            this.nextActionTime = var4 + this.getCurrentSlotDelay();
        }

    }

    private int getCurrentSlotDelay() {
        if(this.currentSlot == -1) {
            return 0;
        } else {
            return this.slots[this.currentSlot] != null?this.slots[this.currentSlot].height:0;
        }
    }

    public final int getPreferredWidth() {
        return 2;
    }

    public final void setPadding(int padding) {
    }

    public final void clearAll() {

        if (Util.debugEnabled) {
            System.out.println("Remove all object");
        }

        Enumeration e = this.views.elements();
        while(e.hasMoreElements()) {
            Actor v = (Actor)e.nextElement();
            v.destroy();
        }
        this.views.clear();
        ResourceCache.cleanupCached();
        this.state = 2;
        if (joystick != null) joystick.visible = false;
        System.gc();
    }

    public final boolean removeView(int id) {
        String var3 = "" + id;
        if(id == focusId) {
            this.focusedView = null;
        }

        if(id == 0) {
            this.clearAll();
            return true;
        } else {
            Actor view = (Actor)this.views.get(var3);
            if(view != null) {
                view.removed = true;
                view.destroy();
                this.views.remove(var3);
                ResourceCache.cleanupCached();
                return true;
            } else {
                return false;
            }
        }
    }

    public final void addView(Widget w) {
        int idx = w.subtype;
        if (idx < 0 || idx >= maxViews) {
            System.out.println("Error on add VIEW");
        } else {
            if (this.viewSlots[idx] == null) {
                this.viewSlots[idx] = new SpriteList(idx);
                this.viewSlots[idx].scene = this;
            }

            this.viewSlots[idx].add(w);
        }

        GameManager.activeSprites++;
        this.dirty2 = true;
    }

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

    private Actor findNearestView() {
        int var2 = Globals.screenWidth / 2 + this.cameraX;
        int var3 = Globals.screenHeight / 2 + this.cameraY;
        int var1 = 10000000;
        Actor var4 = null;
        if(this.focusedView != null) {
            var2 = this.focusedView.getPosX();
            var3 = this.focusedView.getPosY();
            if(this.focusedView.canInteract()) {
                var4 = this.focusedView;
            }
        }

        Enumeration var5 = this.views.elements();

        while(var5.hasMoreElements()) {
            Actor var6 = (Actor)var5.nextElement();
            if(var6.canInteract() && var6.findActionAt(31, this.cameraX, this.cameraY, Globals.screenWidth, Globals.screenHeight, 100) != null) {
                int var7 = (var2 - var6.getCenterX()) * (var2 - var6.getCenterX()) + (var3 - var6.getCenterY()) * (var3 - var6.getCenterY());
                if(var1 > var7) {
                    var1 = var7;
                    var4 = var6;
                }
            }
        }

        return var4;
    }

    public final int countViews() {
        int var1 = 0;

        for(int var2 = 0; var2 < maxViews; ++var2) {
            if(this.viewSlots[var2] != null) {
                var1 += this.viewSlots[var2].countAlive();
            }
        }

        return var1;
    }

    public final Actor getView(int id) {
        return (Actor)this.views.get("" + id);
    }

    private boolean moveSelection(int direction) {
        Actor var2 = this.selected;
        Actor var3 = null;
        if(var2 != null) {
            int var4 = var2.getCenterX();
            int var5 = var2.getCenterY();
            double var6 = 0.0D;
            Enumeration var8 = this.views.elements();

            while(var8.hasMoreElements()) {
                Actor var9;
                if((var9 = (Actor)var8.nextElement()).canInteract() && var9 != this.selected) {
                    int var10 = var9.getCenterX();
                    int var11 = var9.getCenterY();
                    double var13 = Math.sqrt((var4 - var10) * (var4 - var10) + (var5 - var11) * (var5 - var11));
                    Math.abs(var13);
                    double var15;
                    if(direction == 0 && var11 > var5) {
                        var15 = (float)(Math.abs(var11 - var5) / var13);
                        if(var6 < var15 * var15 / Math.sqrt(var13)) {
                            var6 = var15 * var15 / Math.sqrt(var13);
                            var3 = var9;
                        }
                    }

                    if(direction == 1 && var11 < var5) {
                        var15 = (float)(Math.abs(var11 - var5) / var13);
                        double var17 = Math.sqrt(Math.sqrt(var15));
                        if(var6 < var17 / Math.sqrt(var13)) {
                            var6 = var17 / Math.sqrt(var13);
                            var3 = var9;
                        }
                    }

                    if(direction == 3 && var10 < var4) {
                        var15 = (float)(Math.abs(var10 - var4) / var13);
                        if(var6 < var15 * var15 / Math.sqrt(var13)) {
                            var6 = var15 * var15 / Math.sqrt(var13);
                            var3 = var9;
                        }
                    }

                    if(direction == 2 && var10 > var4) {
                        var15 = (float)(Math.abs(var10 - var4) / var13);
                        if(var6 < var15 * var15 / Math.sqrt(var13)) {
                            var6 = var15 * var15 / Math.sqrt(var13);
                            var3 = var9;
                        }
                    }
                }
            }

            if(var3 != null) {
                this.selectView(var3);
                return true;
            }
        }

        return false;
    }

    private void selectView(Actor var1) {
        if(this.selected != var1) {
            this.selected = var1;
            GameManager.runAction(this.selected, 1);
        }
    }

    private Vector collectViews(int var1, int var2) {
        Vector var3 = new Vector();
        int var4 = -1;
        int var5 = this.toWorldX(var1);
        int var6 = this.toWorldY(var2);
        if(this.slots != null) {
            for(int var7 = 0; var7 < this.slots.length; ++var7) {
                if(this.slots[var7] != null && this.slots[var7].hitTest(var1, var2)) {
                    this.applyAction(this.focusedView, false);
                    return null;
                }
            }
        }

        Enumeration var11 = this.views.elements();

        while(var11.hasMoreElements()) {
            Actor var8;
            if((var8 = (Actor)var11.nextElement()).visible) {
                Actor var9 = null;
                if(var8.objectId < Util.idLimit) {
                    if(var8.hitTestRect(var1, var2, 0, 0)) {
                        var9 = var8;
                    }
                } else if(var8.hitTestRect(var5, var6, 0, 0)) {
                    var9 = var8;
                }

                if(var9 != null) {
                    if(var9.getCurrentFrame() > var4) {
                        var3 = new Vector();
                        var3.addElement(var9);
                        var4 = var9.getCurrentFrame();
                    } else if(var9.getCurrentFrame() == var4) {
                        var3.addElement(var9);
                    }
                }
            }
        }

        return var3;
    }

    private Object hitTest(int x, int y) {
        Object var3 = null;
        Actor var4 = null;
        if(this.attributes != null && this.attributes.contains(x, y)) {
            return this.attributes;
        }

        int var5 = this.toWorldX(x);
        int var6 = this.toWorldY(y);
        Enumeration var8 = this.views.elements();

        while(true) {
            while(true) {
                Actor var7;
                do {
                    if(!var8.hasMoreElements()) {
                        return var4;
                    }
                } while(!(var7 = (Actor)var8.nextElement()).visible);

                if(var7.objectId < Util.idLimit) {
                    if(var7.hitTest(x, y)) {
                        if(var4 != null) {
                            if(var4.getCurrentFrame() < var7.getCurrentFrame()) {
                                var4 = var7;
                            }
                        } else {
                            var4 = var7;
                        }
                    }
                } else if(var7.hitTest(var5, var6)) {
                    if(var4 != null) {
                        if(var4.getCurrentFrame() < var7.getCurrentFrame()) {
                            var4 = var7;
                        }
                    } else {
                        var4 = var7;
                    }
                }
            }
        }
    }

    public final void registerView(Actor var1) {
        this.views.put("" + var1.objectId, var1);
        if(var1.objectId == focusId) {
            this.focusedView = var1;
        }

    }

    public final void logPosition(int posX, int posY) {
        System.out.println("set Screen to pos " + posX + " " + posY);
        cameraX = posX - (Globals.screenWidth / 2 - 10);
        cameraY = posY - (Globals.screenHeight / 2 - 10);

    }

    private void updateViews() {

        for(int var1 = 0; var1 < maxViews; ++var1) {
            if(this.viewSlots[var1] != null && this.viewSlots[var1].dirty) {
                this.viewSlots[var1].refresh();
            }
        }

    }

    private void drawGrid(Graphics var1) {
        if(this.gridTile == null) {
            int var2 = 0;
            int var3 = 0;
            int[] var4 = new int[400];

            for(int var5 = 0; var5 < var4.length; ++var5) {
                var4[var5] = -1070386381;
            }

            this.gridTile = Image.createRGBImage(var4, 20, 20, true);
        }

        for(int var6 = 0; var6 < Globals.screenWidth; var6 += this.gridTile.getWidth()) {
            for(int var7 = 0; var7 < Globals.screenHeight; var7 += this.gridTile.getHeight()) {
                var1.drawImage(this.gridTile, var6, var7, 20);
            }
        }

    }

    // mode == 1: loading screen with a progress bar over the "img_z" picture, no world rendering
    private static void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
        Image var1;
        if((var1 = ResourceCache.loadImageAsset("img_z")) != null) {
            g.drawImage(var1, Globals.screenWidth / 2, Globals.screenHeight / 2, 3);
        }

        g.setColor(16711680);
        int var2 = Globals.screenWidth / GameManager.retryLimit * GameManager.frameCounter;
        g.fillRect(0, Globals.screenHeight - 4, var2, 4);
    }

    private static void drawProgress(Graphics g) {
        if (GameManager.pendingStatus >= 0) {
            int var2 = GameManager.getScene("game").getViewCount();
            int var6 = GameManager.getScene("game").countActive();
            int var4 = GameManager.pendingStatus;

            if (GameManager.hasFlag(GameManager.statusFlag) != 0 && var2 > 0) {
                if (GameManager.hasFlag(GameManager.restartFlag) != 0) {
                    var4 = 100 * var6 / var2;
                }

                if (var4 <= GameManager.pendingStatus) {
                    if (System.currentTimeMillis() > lastTickTime + 1500L) {
                        if (GameManager.pendingStatus < 99) {
                            GameManager.pendingStatus++;
                        }

                        lastTickTime = System.currentTimeMillis();
                    }
                } else if (var4 > GameManager.pendingStatus) {
                    GameManager.pendingStatus = var4;
                    lastTickTime = System.currentTimeMillis();
                }

                if (GameManager.pendingStatus > 100) {
                    GameManager.pendingStatus = 100;
                }

                if (GameManager.selectedObject != null) {
                    int var7 = GameManager.selectedObject.getPosX();
                    int x = GameManager.selectedObject.getPosY();
                    g.setColor(GameManager.currentMode);
                    g.drawString(new StringBuffer().append("").append(GameManager.pendingStatus).append("%").toString(), var7, x, 17);
                }
            }
        }
    }

    public final void paint(Graphics x) {
        if(this.nextSibling != null && !this.dirty) {
            this.nextSibling.paint(x);
        }

        this.paintOverlay(x);
    }

    private void paintOverlay(Graphics g) {
        int var2 = 0;
        int var3 = 0;
        if(this.offsetX != 0 || this.offsetY != 0 || this.zoomLevel != 0) {
            var2 = this.offsetX;
            var3 = this.offsetY;
            g.translate(var2, var3);
        }

        this.paintWorld(g);
        if(this.focusedView != null && this.focusedView.getImage() != null) {
            this.focusedView.getImage().drawText(g);
        }

        g.translate(-var2, -var3);
        if(this.slots != null && this.currentSlot != -1 && this.slots[this.currentSlot] != null && this.slots[this.currentSlot].enabled) {
            String var4 = this.slots[this.currentSlot].targetName;
            if(this.slots[this.currentSlot].linked) {
                CachedImage var5;
                if((var5 = (CachedImage)ResourceCache.getOrLoadCached("img_" + this.slots[this.currentSlot].targetName)).image != null) {
                    g.drawImage(var5.image, Globals.screenWidth - 30, Globals.screenHeight - 5, 40);
                }

                var4 = "(" + this.slots[this.currentSlot].priority + ")";
            }

            TextWrapper var6;
            if(var4 != null && (var6 = ReaderView.getFont(0)) != null) {
                var6.setSpacing(16777215);
                var6.drawString(var4, Globals.screenWidth - 5, Globals.screenHeight - 16, 2, g);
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
            Actor var2 = this.focusedView;
            int var3 = this.cameraX;
            int var4 = this.cameraY;
            if(var2 != null) {
                int var5 = var2.getPosX();
                int var6 = var2.getPosY();
                if(var2.drawInfo != null && var2.drawInfo.moving > 0) {
                    var3 = var5 - (Globals.screenWidth * var2.drawInfo.dirX / 100 + var2.drawInfo.speedX);
                    var4 = var6 - (Globals.screenHeight * var2.drawInfo.dirY / 100 + var2.drawInfo.speedY);
                } else {
                    var3 = var5 - (Globals.screenWidth / 2 - 10);
                    var4 = var6 - (Globals.screenHeight / 2 - 10);
                }
            }

            if(this.dirty2) {
                this.updateViews();
                this.dirty2 = false;
            }

            if(GameManager.syncCount > 0) {
                GameManager.updateMove();
                if(GameManager.syncCount > 0) {
                    var3 += GameManager.offsetX;
                    var4 += GameManager.offsetY;
                }
            }

            this.cameraX = var3;
            this.cameraY = var4;
            g.translate(-var3, -var4);

            for(int var7 = 0; var7 < maxViews; ++var7) {
                if(this.viewSlots[var7] != null) {
                    this.viewSlots[var7].renderAndPrune(g, var3, var4, cellPositions[0][var7], cellPositions[1][var7]);
                }
            }

            if(this.selected != null && this.selected.drawInfo != null && this.selectionShown) {
                g.setColor(16711680);
                g.drawRect(this.selected.getPosX() + this.selected.drawInfo.x, this.selected.getPosY() + this.selected.drawInfo.y, this.selected.drawInfo.w, this.selected.drawInfo.h);
            }

            if(this.mode == 2) {
                drawProgress(g);
            }

            g.translate(var3, var4);
        }
    }

    public final int getViewCount() {
       return this.views.size();
    }

    public final int countActive() {
        int ret = 0;

        for (Enumeration var4 = this.views.elements(); var4.hasMoreElements(); ) {
            Actor var3;
            if ((var3 = (Actor) var4.nextElement()).allActionsFinished()) {
                ++ret;
            }
        }
        return ret;
    }


    private void dragTo(int var1, int var2) {
        if (this.joystick != null && this.joystick.visible && this.focusedView != null) {
            float var20 = (this.joystick.getPosX() - this.focusedView.getPosX() - 37) / var1;
            float var5 = (this.joystick.getPosY() - this.focusedView.getPosY() - 80) / var2;
            float var6;
            if ((var6 = (float)Math.sqrt(var20 * var20 + var5 * var5)) > 10.0F) {
                float var10 = this.focusedView.anchorX * var20 / var6;
                float var7 = this.focusedView.anchorY * var5 / var6;
                float var8 = this.focusedView.getVelX() / this.focusedView.offsetX;
                if (Math.abs(var20) < this.focusedView.offsetX * var8 * var8) {
                    var10 = 0.0F;
                }

                float var9 = this.focusedView.getVelY() / this.focusedView.offsetY;
                if (Math.abs(var5) < this.focusedView.offsetY * var9 * var9) {
                    var7 = 0.0F;
                }

                this.focusedView.setPushX(var10, false);
                this.focusedView.setPushY(var7, false);
                return;
            }

            this.joystick.visible = false;
            this.focusedView.stopMotion();
        }
    }

    private void stepPhysics() {
        if(startTime == 0L) {
            startTime = System.currentTimeMillis() - 20L;
        }

        this.dragTo(1, 1);
        int var3 = 0;
        Enumeration var4 = this.views.elements();

        while(var4.hasMoreElements()) {
            Actor var1;
            if(!(var1 = (Actor)var4.nextElement()).isAttachedOrFlipped()) {
                var1.updateMovement(System.currentTimeMillis());
            }

            var1.altTint = 0;
            ++var3;
        }

        this.viewCount = var3;

        Enumeration e = this.views.elements();
        while(e.hasMoreElements()) {
            Actor a = (Actor)e.nextElement();
            if(a.removed) {
                this.views.remove("" + a.objectId);
            } else if(!a.initialized) {
                a.loadObjectTemplate();
            } else {
                a.updateBehavior();
                if(!a.isAttachedOrFlipped()) {
                    a.updateAnimation(true);
                }
            }
        }

        for(int var7 = 0; var7 < this.slots.length; ++var7) {
            if(this.slots[var7] != null) {
                if(this.slots[var7].overlaySprite != null) {
                    this.slots[var7].overlaySprite.loadObjectTemplate();
                }

                if(this.slots[var7].sprite != null) {
                    this.slots[var7].sprite.loadObjectTemplate();
                }
            }
        }

    }

    public final void pushView(Actor a, double var2, double var4, int loop) {
        if(loop > 3) {
            a.moveDeltaX = 0.0D;
            a.moveDeltaY = 0.0D;
            return;
        }

        Actor b;
        for(Enumeration e = this.views.elements(); e.hasMoreElements(); ) {
            if((b = (Actor)e.nextElement()).isAttachedOrFlipped() && b.collide(a, var2, var4)) {
                this.pushView(a, a.moveDeltaX, a.moveDeltaY, loop + 1);
                return;
            }
        }

    }

    public final void reset() {
        checkDrag();
        stepPhysics();
        fireTimers();

        for(int i = 0; i < slots.length; ++i) {
            if(slots[i] != null) {
                slots[i].disposeSprites();
            }
        }

    }

    public final void setWidth(int keyCode) {
        if((Globals.keyState & 16384) != 0) {
            return;
        }

        if(this.getAttributes() != null && this.getAttributes().handleKey(keyCode)) {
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

        Actor var2;
        if(this.state == 2 && (var2 = this.selected) != null) {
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
                if(GameManager.executeAction(var2) && this.selectionShown) {
                    if(this.state == 2) {
                        this.state = 1;
                    }

                    this.selected = null;
                }
            }

        }
    }

    public final void setHeight(int y) {
        if (parent != null) {
            parent.setHeight(y);
        }
    }

    public final boolean isIdle() {
        if(!this.autoMoving) {
            return true;
        }

        if(this.views.size() == 0) {
            return false;
        }

        Enumeration var1 = this.views.elements();
        while(true) {
            Actor var2;
            do {
                if(!var1.hasMoreElements()) {
                    this.autoMoving = false;
                    return true;
                }
            } while((var2 = (Actor)var1.nextElement()).allActionsDone());
            return false;
        }

    }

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

    public final void setPosition(int x, int y) {
        this.pressX = x;
        this.pressY = y;
        this.dragX = x;
        this.dragY = y;
        this.pressTime = System.currentTimeMillis();
        this.dragging = false;
        this.pressed = true;
        Object var3;
        if((var3 = this.hitTest(x, y)) != null) {
            this.pressedTarget = var3;
        } else {
            this.pressedTarget = null;
        }
    }

    public final void setSize(int var1, int var2) {
        this.dragX = var1;
        this.dragY = var2;
        if(!this.dragging) {
            if(Math.abs(var1 - this.pressX) > 20 || Math.abs(var2 - this.pressY) > 20) {
                this.dragging = true;
            } else if(System.currentTimeMillis() - this.pressTime > 800L) {
                this.dragging = true;
            }
        }

    }

    public final void moveBy(int x, int y) {
        if(!this.dragging) {
            Vector var2;
            if((var2 = this.collectViews(x, y)) == null) {
                this.pressedTarget = null;
                this.pressed = false;
                return;
            }
            if(var2 != null && var2.size() > 1 && GameManager.getScene("menuselect").layoutMenu(var2, this)) {
                GameManager.currentScreen = this.attachChild(GameManager.getScene("menuselect"));
                this.pressedTarget = null;
                this.pressed = false;
                return;
            }
        }

        Object var4;
        if((var4 = this.hitTest(x, y)) != null && var4 == this.pressedTarget) {
            if(var4 instanceof Actor) {
                GameManager.executeAction((Actor)var4);
            } else if(var4 instanceof Attributes) {
                ((Attributes)var4).handleClick(x, y);
            }
        } else if(System.currentTimeMillis() - this.pressTime < 300L) {
            if(this.joystick != null && this.focusedView != null) {
                this.moveJoystick(this.toWorldX(x), this.toWorldY(y));
                this.pressedTarget = null;
                this.pressed = false;
                return;
            }

            if(this.focusedView != null && this.focusedView.getImage() != null) {
                this.focusedView.getImage().updateLabel(this.toWorldX(x), this.toWorldY(y));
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

    private boolean layoutMenu(Vector v, WorldScene screen) {
        this.clearAll();
        int x = Globals.screenWidth / 2 - 25;
        int y = Globals.screenHeight / 4;
        int var7 = 0;
        int a;

        Actor view;
        for(a = 0; a < v.size(); ++a) {
            view = (Actor) v.elementAt(a);
            if(view.name != null) {
                ++var7;
            }
        }

        if(var7 < 2) {
            return false;
        } else {
            for(a = 0; a < v.size(); ++a) {
                view = (Actor) v.elementAt(a);
                if(view.name == null) {
                    continue;
                }
                String[] items = Util.split(view.name, " ");
                int templateId = screen.hudLeft.objectType;
                Actor v6 = GameManager.createObject(this, --Util.tempIdCounter, templateId, x, y, 0);
                int iconId = Util.parseInt(items[3]);
                Actor v8 = GameManager.createObject(this, --Util.tempIdCounter, iconId, x + screen.hudLeft.drawInfo.cols, y + screen.hudLeft.drawInfo.rows, 0);
                v6.addTextEffect(items[2], screen.hudLeft.drawInfo.kind, screen.hudLeft.drawInfo.group, Util.decodeFlags(screen.hudLeft.drawInfo.tileX));
                v6.linkedActor = view;
                v8.linkedActor = view;
                v6.visible = true;
                v8.visible = true;
                this.registerView(v6);
                this.registerView(v8);
                y += 70;
            }

            return true;
        }
    }

    private boolean anyHit(int x, int y, int w, int h) {
        Enumeration var6 = this.views.elements();

        Actor var7;
        do {
            if(!var6.hasMoreElements()) {
                return false;
            }
        } while(!(var7 = (Actor)var6.nextElement()).isAttachedOrFlipped() || !var7.shapeIntersects(x, y, w, h));

        return true;
    }

    private void moveJoystick(int x, int y) {
        Actor var3;
        if((var3 = this.focusedView) == null) {
            return;
        }

        PointLayout var4;
        for(var4 = var3.hitShape; var4 != null; var4 = var4.next) {
            for(int var5 = 0; var5 < var4.count; ++var5) {
                if(this.anyHit((int)(var3.posX + var4.xs[var5]), (int)(var3.posY + var4.ys[var5]), x, y)) {
                    this.joystick.visible = false;
                    return;
                }
            }
        }

        this.joystick.setPosition(x, y);
        this.joystick.visible = true;
    }

    private void recenterOn(int x, int y) {
        int var3 = Globals.screenWidth / 2;
        int var4 = Globals.screenHeight / 2;
        float var5;
        if((var5 = (float)Math.sqrt((x - var3) * (x - var3) + (y - var4) * (y - var4))) > 0.1D) {
            this.focusedView.setPushX(this.focusedView.anchorX * (x - var3) / var5, true);
            this.focusedView.setPushY(this.focusedView.anchorY * (y - var4) / var5, true);
        }

    }

    private int toWorldX(int x) {
        return x - this.offsetX + this.cameraX;
    }

    private int toWorldY(int y) {
        return y - this.offsetY + this.cameraY;
    }

    public final void fireEvent() {
        Object var1 = null;
        Enumeration var4 = this.views.elements();

        while(var4.hasMoreElements()) {
            Actor var3;
            if((var3 = (Actor)var4.nextElement()).getDrawType() == 2) {
                this.selectView(var3);
                break;
            }
        }
        String command = this.getText(5);
        GameManager.runSoundCommand(command);
    }

    public final void loadState(byte[] data) {
        if(data == null) {
            return;
        }

        PacketBuffer var3 = new PacketBuffer();
        var3.setData(data);
        var3.readString();
        int var5 = var3.readRawVarint();

        for(int var6 = 0; var6 < var5; ++var6) {
            int var7 = var3.readRawVarint();
            int var8 = Util.idLimit + var6 + 1;
            int var9 = var3.readScaledInt();
            int var10 = var3.readScaledInt();
            GameManager.createObjectInScene(this.name, var7, var8, var9, var10, 0);
        }

        if(var3.hasRemaining()) {
            var5 = var3.readRawVarint();

            for(int var12 = 0; var12 < var5; ++var12) {
                String var11;
                String[] var13 = Util.splitMax(var11 = var3.readString(), "=", 1);
                this.setText(var13[0], var13[1]);
            }
        }

    }

    public final void runCommand(String var1) {
        String[] var2 = null;
        if(var1.indexOf("|") == 0) {
            var2 = Util.split(var1.substring(1), "|");

            for(int var3 = 0; var3 < var2.length; ++var3) {
                this.runCommand(var2[var3]);
            }

        } else {
            var2 = Util.split(var1, " ");
            if(var2[0].equals("add")) {
                GameManager.createObjectInScene(this.name, Util.parseInt(var2[2]), Util.parseInt(var2[1]), Util.parseInt(var2[3]), Util.parseInt(var2[4]), 0);
            } else {
                int var4;
                int var8;
                if(var2[0].equals("attach")) {
                    var4 = Util.parseInt(var2[1]);
                    var8 = Util.parseInt(var2[2]);
                    int var9 = Util.parseInt(var2[3]);
                    int var6 = Util.parseInt(var2[4]);
                    Actor var7 = this.getView(var4);
                    Actor var10 = this.getView(var8);
                    if(var7 != null) {
                        if(var10 != null) {
                            var7.setPosition(var10.getPosX() + var9, var10.getPosY() + var6);
                        }

                        var7.attachTo(var10, var9, var6, Util.parseInt(var2[5]));
                    }

                } else if(var2[0].equals("status")) {
                    this.getView(Util.parseInt(var2[1])).animState = Util.parseInt(var2[2]);
                } else if(var2[0].equals("speed")) {
                    var4 = Util.parseInt(var2[1]);
                    double var5 = 0.0D;
                    double var10 = 0.0D;
                    if(Util.isNumber(var2[2])) {
                        var5 = Util.parseInt(var2[2]);
                    }

                    if(Util.isNumber(var2[3])) {
                        var10 = Util.parseInt(var2[3]);
                    }

                    this.getView(var4).setVelocity(var5, var10);
                } else if(var2[0].equals("timer")) {
                    String var3 = var2[4];

                    for(int var11 = 5; var11 < var2.length; ++var11) {
                        var3 = var3 + " " + var2[var11];
                    }

                    Timeout var12;
                    (var12 = new Timeout("|" + var3)).epoch = Timeout.currentEpoch;
                    var12.tag = var2[1];
                    var12.lastTouchMs = System.currentTimeMillis() + Util.parseInt(var2[2]);
                    var12.timeoutMs = Util.parseInt(var2[3]);
                    var12.lastTouchMs -= (long)var12.timeoutMs;
                    this.addTimer(var12);
                } else if(var2[0].equals("killtimer")) {
                    this.removeTimer(var2[1]);
                }

            }
        }
    }

    private void addTimer(Timeout var1) {
        if(this.timers == null) {
            this.timers = new Vector(3);
        }

        this.timers.addElement(var1);
    }

    private void removeTimer(String var1) {
        if(this.timers != null) {
            for(int var2 = 0; var2 < this.timers.size(); ++var2) {
                Timeout var3;
                if((var3 = (Timeout)this.timers.elementAt(var2)).tag.equals(var1)) {
                    this.timers.removeElementAt(var2);
                    return;
                }
            }

        }
    }

    private void fireTimers() {
        Timeout var1 = null;
        if(this.timers != null) {
            for(int var2 = 0; var2 < this.timers.size(); ++var2) {
                if((var1 = (Timeout)this.timers.elementAt(var2)).isExpired()) {
                    this.runCommand(var1.key);
                    var1.touch();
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

    public final void forwardPointer(int var1, int var2) {
        Enumeration var4 = this.views.elements();

        while(var4.hasMoreElements()) {
            ((Actor)var4.nextElement()).updateMove(var1, var2);
        }

    }

    private String getText(int index) {
        return index >= 0 && index < 7 && this.texts != null?this.texts[index]:null;
    }

    private void setText(String var1, String var2) {
        for(int var3 = 0; var3 < 7; ++var3) {
            if(GameManager.eventNames[var3].equals(var1)) {
                if(this.texts == null) {
                    this.texts = new String[7];
                }

                this.texts[var3] = var2;
                return;
            }
        }

    }
}

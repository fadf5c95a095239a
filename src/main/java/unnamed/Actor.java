/*
 * Scene actors keep a float world position, a list of Widget pieces drawn for them, an optional
 * GameObject record (drawInfo), a chain of PointLayout hit outlines and a list of attached child
 * actors. An actor is built from a varint-tagged definition via initFromTemplate or
 * loadObjectTemplate, and most per-frame methods do nothing until that sets initialized. Each
 * frame, updateMovement writes a step into moveDeltaX/moveDeltaY, updateBehavior passes it to the
 * "game" scene, and updateAnimation picks an animation state from it, applies it, moves children
 * and clears it. collide and shapeIntersects test hit outlines with segmentsIntersect, and
 * syncFromServer overwrites position and velocity, using 16777215 to mean a field was not sent.
 */
package unnamed;

import java.util.Vector;

public class Actor {
    public float posX;
    public float posY;
    /**
     * Per-frame step set by updateMovement, possibly redirected or zeroed by another actor's
     * collide, then applied and reset to zero by updateAnimation.
     */
    public double moveDeltaX;
    public double moveDeltaY;
    /**
     * Velocity in units per second, because updateMovement multiplies it by elapsed milliseconds
     * divided by 1000; on the focused actor its magnitude is clamped to maxSpeedX.
     */
    public float velX;
    public float velY;
    /**
     * When set, the next physics step uses initVelX/initVelY times dt in place of the computed
     * motion, and the flag is then cleared.
     */
    public boolean firstFrame;
    public float initVelX;
    public float initVelY;
    public int objectId;
    /**
     * Highest sequence number accepted by isNewerSequence; a zero sequence never changes it.
     */
    private int lastSeq;
    /**
     * Head of a singly linked chain of outlines added by createShape; their points are offsets
     * from posX/posY.
     */
    public PointLayout hitShape;
    /**
     * Last type-12 widget that addAction stored in the actions list; parseAttribute sends fill
     * values to it in place of fillSize/fillColor once it exists.
     */
    Widget mainAction;
    /**
     * Widgets owned by this actor. destroy sets this to null, so only methods that test it for
     * null may run after that.
     */
    private Vector actions = new Vector();
    public int objectType;
    public boolean isStatic;
    public boolean visible = true;
    /**
     * Clamp bounds for velocity magnitude in updateMovement, set by tag 13 or by the "MaxSpeed"
     * attribute.
     */
    private int maxSpeedX;
    private int maxSpeedY;
    public float anchorX;
    public float anchorY;
    /**
     * Read by tag 14; updateMovement uses it as the magnitude of the deceleration applied against
     * the velocity when no push is active.
     */
    public float offsetX;
    public float offsetY;
    /**
     * Push acceleration; while its magnitude exceeds 0.001 it replaces friction on that axis in
     * updateMovement.
     */
    public float pushX;
    public float pushY;
    private float accelX;
    private float accelY;
    public int animState;
    public boolean removed;
    public boolean fixedToScreen;
    private Widget cachedAction;
    /**
     * Set by tag 21 in milliseconds; when non-zero, updateMovement marks the actor removed once
     * that time has passed since spawnTime.
     */
    private int lifetimeMs;
    private long spawnTime;
    /**
     * -1 means no layer was given; otherwise it is the largest value read from tags 7 and 114, and
     * addAction uses it as the widget subtype.
     */
    public int layer;
    public int renderMode;
    private int fillSize;
    private int fillColor;
    public int groupId;
    public WorldScene scene;
    /**
     * Created on the first addChild and reset to null when the last child leaves, so
     * updateChildren can return at once.
     */
    private Vector children;
    public int tint;
    public int altTint;
    public GameObject drawInfo;
    public Actor parent;
    public int attachOffsetX;
    public int attachOffsetY;
    /**
     * Mode 1 makes acceptsAction follow the parent's animState in place of this actor's own.
     */
    public int attachMode;
    public boolean hasImpulse;
    public boolean initialized;
    /**
     * Set once when the class loads; the debug output in syncFromServer prints times relative to
     * it.
     */
    public static long startTimeMillis = System.currentTimeMillis();
    public static boolean debugEnabled;
    /**
     * -1 turns updateMove off, 10 makes it record the current position, and any other value is
     * passed to Util.hudX/hudY.
     */
    private int moveMode;
    /**
     * updateMove sets this point, and updateBehavior also uses it as the world position that the
     * on-screen marker points to.
     */
    private int moveStartX;
    private int moveStartY;
    private long lastUpdateTime;
    /**
     * Static result of projectOntoLine, shared by all actors, so collide reads it right after each
     * call, before any other projection.
     */
    public static double reflectX;
    public static double reflectY;
    /**
     * 1 after a step with negative X and 2 after a step with positive X; facingY likewise uses 1
     * for negative Y and 2 for positive Y.
     */
    private int facingX;
    private int facingY;
    public String name;
    public Actor linkedActor;
    /**
     * Seven slots indexed like GameManager.eventNames, filled by tag 105 through setLabelByKey.
     */
    private String[] labelTexts;

    /**
     * Starts with no layer (-1), no move mode, facing (2,1), and spawnTime at construction, so any
     * lifetime is counted from here.
     */
    public Actor() {
        this.layer = -1;
        this.renderMode = -1;
        this.tint = 16777215;
        this.moveMode = -1;
        this.facingX = 2;
        this.facingY = 1;
        this.lastSeq = 0;
        this.spawnTime = System.currentTimeMillis();
    }

    public final OrbitMotion getAimMarker() {
        // The GameObject path, or null when no record or no path exists; the progress methods
        // below read the same path.
        return (drawInfo == null) ? null : drawInfo.path;
    }

    /**
     * Creates the record bound to this actor on the first tagged attribute, then lets
     * GameObject.readRecord read that tag's payload, so parseDefinition resumes after whatever it
     * consumed.
     */
    public final void applyAttribute(int tag, PacketBuffer buffer) {
        if (drawInfo == null) {
            drawInfo = new GameObject(this);
        }
        drawInfo.readRecord(tag, buffer);
    }

    /**
     * No duplicate check is made, so adding the same actor twice makes updateChildren reposition
     * it twice.
     */
    public final void addChild(Actor actor) {
        if (children == null) {
            children = new Vector(3);
        }
        children.addElement(actor);
    }

    /**
     * False before initialization; otherwise true only when every widget reports isLoaded, which
     * includes the case of no widgets.
     */
    public final boolean allActionsFinished() {
        if (!initialized) {
            return false;
        }
        Widget widget;
        for (int i = 0; i < actions.size(); i++) {
            widget = (Widget) actions.elementAt(i);
            if (!widget.isLoaded()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Vector.removeElement drops only the first matching entry; an emptied list is released so
     * that children == null means no children.
     */
    public final void removeChild(Actor actor) {
        if (children != null) {
            children.removeElement(actor);
            if (children.size() == 0) {
                children = null;
            }
        }
    }

    /**
     * The old parent is always detached first; passing null only detaches and leaves the attach
     * offsets and mode unchanged. posX/posY are not moved here, only on the next
     * updatePositionFromParent, but the widgets of both actors are refreshed.
     */
    public final void attachTo(Actor newParent, int attachX, int attachY, int mode) {
        if (parent != null) {
            parent.removeChild(this);
        }
        if (newParent == null) {
            parent = null;
            return;
        }
        parent = newParent;
        attachOffsetX = attachX;
        attachOffsetY = attachY;
        attachMode = mode;
        parent.addChild(this);
        refreshActions();
        newParent.refreshActions();
    }

    /**
     * dx and dy are not used; each live child copies the parent position plus its offsets. Removed
     * children are dropped, and i is stepped back so the element that slides into slot i is not
     * skipped.
     */
    public final void updateChildren(double dx, double dy) {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            Actor child = (Actor) children.elementAt(i);
            if (child.removed) {
                children.removeElementAt(i);
                i--;
            } else {
                child.updatePositionFromParent();
            }
        }
    }

    /**
     * Needs initialization, visibility and a record; then either a non-negative record state or a
     * non-negative animFrame is enough.
     */
    public final boolean canInteract() {
        if (!initialized) {
            return false;
        }
        if (!visible) {
            return false;
        }
        if (drawInfo == null) {
            return false;
        }
        if (drawInfo.state >= 0) {
            return true;
        }
        return drawInfo.animFrame >= 0;
    }

    /**
     * The record's priority field, or -1 when there is no record.
     */
    public final int getCurrentFrame() {
        if (drawInfo == null) {
            return -1;
        }
        return drawInfo.priority;
    }

    /**
     * parent must be set. Example: parent at (100.7, 50) with offsets (10, -5) gives getPosX 100,
     * so the child lands at (110, 45), and its widgets are refreshed.
     */
    public final void updatePositionFromParent() {
        posX = (float)(parent.getPosX() + attachOffsetX);
        posY = (float)(parent.getPosY() + attachOffsetY);
        refreshActions();
    }

    /**
     * Zero is always accepted without storing it. A larger value is stored and accepted, and so is
     * one more than 4000 below the last. Example: lastSeq 5000, seq 900 gives 4900 < 5000, so it
     * is accepted and lastSeq becomes 900; seq 1200 gives 5200, so it is rejected.
     */
    public final boolean isNewerSequence(int seq) {
        if (seq == 0) {
            return true;
        }
        if (seq > lastSeq) {
            lastSeq = seq;
            return true;
        } else if (seq + 4000 < lastSeq) {
            lastSeq = seq;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The record's animFrame, which initFromTemplate also uses to decide scene selection, or -1.
     */
    public final int getDrawType() {
        if (drawInfo != null) {
            return drawInfo.animFrame;
        } else {
            return -1;
        }
    }

    public final String  getSpriteName(){
        if (drawInfo != null) {
            return drawInfo.text;
        } else {
            return null;
        }
    }

    public final String  getSpriteTag(){
        if (drawInfo != null) {
            return drawInfo.tooltip;
        } else {
            return null;
        }
    }

    /**
     * The flag is ignored; initFromTemplate uses this to store the actor as the scene selection.
     */
    public final Actor getSelf(boolean flag) {
        return this;
    }

    public final boolean hitTest(int x, int y) {
        // Without a record nothing is hit; otherwise GameObject.containsPoint decides.
        return (drawInfo == null) ? false : drawInfo.containsPoint(x, y);
    }

    /**
     * Same as hitTest but with GameObject.containsWithMargin, so the margins widen the test area.
     */
    public final boolean hitTestRect(int x, int y, int marginX, int marginY) {
        return drawInfo == null ? false : drawInfo.containsWithMargin(x, y, marginX, marginY);
    }

    /**
     * A screen-fixed actor reports the camera's screen centre. Otherwise the value is truncated
     * posX plus the record box's left and half width; example posX 100.9, x 4, w 21 gives 100 + 4
     * + 10 = 114.
     */
    public final int getCenterX() {
        if (fixedToScreen) {
            return scene.cameraX + Globals.screenWidth / 2;
        }
        if (drawInfo == null) {
            return (int) posX;
        } else {
            return (int) posX + drawInfo.x + drawInfo.w / 2;
        }
    }

    /**
     * Vertical counterpart of getCenterX using cameraY, screenHeight, and the record's y and h.
     */
    public final int getCenterY() {
        if (fixedToScreen) {
            return scene.cameraY + Globals.screenHeight / 2;
        }
        if (drawInfo == null) {
            return (int) posY;
        } else {
            return (int) posY + drawInfo.y + drawInfo.h / 2;
        }
    }

    /**
     * hasImpulse is shared by both axes, so the last setPushX or setPushY call decides it.
     */
    public final void setPushX(float push, boolean impulse) {
        pushX = push;
        hasImpulse = impulse;
    }

    public final void setPushY(float push, boolean impulse) {
        pushY = push;
        hasImpulse = impulse;
    }

    /**
     * Without data the method returns before setting initialized, so the actor stays inert.
     * animFrame 0 selects the actor only if the scene has no selection, 1 is reset to 0 and always
     * selects, and 2 always selects. initialized is set last, so gated methods ignore the actor
     * while it is being parsed.
     */
    public final void initFromTemplate(ResourceEntry template) {
        if (template.data == null) {
            return;
        }
        parseDefinition(template.data);
        if (drawInfo != null && drawInfo.animFrame >= 0) {
            if (drawInfo.animFrame == 0) {
                if (scene != null && scene.selected == null) {
                    scene.selected = getSelf(true);
                }
            } else if (drawInfo.animFrame == 1) {
                drawInfo.animFrame = 0;
                if (scene != null) {
                    scene.selected = getSelf(true);
                }
            } else if (drawInfo.animFrame == 2 && scene != null) {
                scene.selected = getSelf(true);
            }
        }
        // A state still 0 after parsing is replaced by 0 for static actors and 2 for moving ones.
        if (animState == 0) {
            if (isStatic) {
                setAnimState(0);
            } else {
                setAnimState(2);
            }
        }
        initialized = true;
    }

    /**
     * Only stores the state; unlike switchState it starts no widget animation and always returns
     * null.
     */
    public final Widget setAnimState(int state) {
        animState = state;
        return null;
    }

    /**
     * Reads a stream of varint tags, each followed by its own payload, until the data ends or an
     * unknown tag appears. View lists, states and offsets are collected first and turned into
     * widgets after the loop, because they are index-aligned and may arrive in any order.
     */
    private  void parseDefinition(byte data[]) {
        if (data == null) {
            return;
        }
        if (objectType == 18384) {
            System.out.println("create SELECT USER OBJECT");
        }
        PacketBuffer packetBuffer = new PacketBuffer();
        packetBuffer.setData(data);
        String percentLayout = null;
        int viewIds[] = null;
        int viewStates[] = null;
        int viewOffsets[] = null;
        boolean done = false;
        boolean hasAttributes = false;
        // position advances as PacketBuffer reads, so each case must read exactly its payload to
        // keep later tags aligned.
        while (packetBuffer.position < data.length && !done) {
            int tag = packetBuffer.readRawVarint();

            // Tags 41 to 100 go to the scene's Attributes, or to a throwaway Attributes when there
            // is no scene, so their bytes are consumed either way.
            if (tag >= 41 && tag <= 100) {
                hasAttributes = true;
                if (scene != null) {
                    Attributes attributes = scene.getAttributes();
                    attributes.applyCommand(tag, packetBuffer);
                } else {
                    new Attributes().applyCommand(tag, packetBuffer);
                }
            } else {
                switch (tag) {
                    // An unknown tag ends parsing, since its payload length cannot be known here.
                    default:
                        done = true;

                        break;
                    case 1:
                        // Any positive value makes the actor static; zero makes it movable.
                        if (packetBuffer.readRawVarint() > 0) {
                            isStatic = true;
                        } else {
                            isStatic = false;
                        }

                        break;
                    case 22:
                        renderMode = packetBuffer.readRawVarint();

                        break;
                    // A count-prefixed list of view ids; a rejected count stops parsing, because
                    // the break leaves only the switch and done ends the loop.
                    case 2:
                        int idCount = readCount(packetBuffer, data.length);
                        if (idCount < 0) {
                            done = true;
                            break;
                        }
                        viewIds = new int[idCount];
                        for (int k = 0; k < viewIds.length; k++) {
                            viewIds[k] = packetBuffer.readRawVarint();
                        }

                        break;
                    // States are index-aligned with viewIds; a shorter list leaves the later
                    // widgets at their default state.
                    case 3:
                        int stateCount = readCount(packetBuffer, data.length);
                        if (stateCount < 0) {
                            done = true;
                            break;
                        }
                        viewStates = new int[stateCount];
                        for (int k = 0; k < viewStates.length; k++) {
                            viewStates[k] = packetBuffer.readRawVarint();
                        }

                        break;
                    // Offsets are stored as x,y pairs, so view l uses entries 2l and 2l+1.
                    case 4:
                        int offsetCount = readCount(packetBuffer, data.length);
                        if (offsetCount < 0) {
                            done = true;
                            break;
                        }
                        viewOffsets = new int[offsetCount];
                        for (int k = 0; k < viewOffsets.length; k++) {
                            viewOffsets[k] = packetBuffer.readScaledInt();
                        }

                        break;
                    // One count serves both lists: all x values come first, then the same number
                    // of y values. The outline joins the hit chain, and with Util.showShapes on it
                    // is also drawn in the highest view slot.
                    case 5:
                        int pointCount = readCount(packetBuffer, data.length);
                        if (pointCount < 0) {
                            done = true;
                            break;
                        }
                        int xs[] = new int[pointCount];
                        for (int k = 0; k < xs.length; k++) {
                            xs[k] = packetBuffer.readScaledInt();
                        }

                        int ys[] = new int[xs.length];
                        for (int k = 0; k < ys.length; k++) {
                            ys[k] = packetBuffer.readScaledInt();
                        }

                        PointLayout shape = createShape(xs, ys);
                        if (Util.showShapes) {
                            Widget widget = new Widget(shape);
                            widget.subtype = WorldScene.maxViews - 1;
                            addAction(widget);
                        }

                        break;
                    case 13:
                        maxSpeedX = packetBuffer.readScaledInt();
                        maxSpeedY = packetBuffer.readScaledInt();

                        break;
                    case 14:
                        offsetX = packetBuffer.readScaledInt();
                        offsetY = packetBuffer.readScaledInt();

                        break;
                    case 15:
                        anchorX = packetBuffer.readScaledInt();
                        anchorY = packetBuffer.readScaledInt();

                        break;
                    // Two values are read and dropped so the next tag stays aligned; tag 39 does
                    // the same.
                    case 20:
                        packetBuffer.readScaledInt();
                        packetBuffer.readScaledInt();

                        break;
                    case 21:
                        // Stored in tenths of a second; example 30 becomes 3000 ms of lifetime.
                        lifetimeMs = packetBuffer.readRawVarint() * 100;

                        break;

                    case 7:
                    case 114:
                        // Only a larger value replaces the layer, so tags 3 then 1 leave layer 3.
                        int layer = packetBuffer.readRawVarint();
                        if (layer > this.layer) {
                            this.layer = layer;
                        }
                        break;

                    case 38:
                        groupId = packetBuffer.readRawVarint();

                        break;
                    case 39:
                        packetBuffer.readScaledInt();
                        packetBuffer.readScaledInt();

                        break;
                    // Marks the actor screen-fixed and keeps the layout string until the view
                    // widgets exist.
                    case 40:
                        fixedToScreen = true;
                        percentLayout = packetBuffer.readString();

                        break;
                    case 105:
                        // Java evaluates arguments left to right, so the key string is read before
                        // the value.
                        setLabelByKey(packetBuffer.readString(), packetBuffer.readString());
                        break;
                    case 24:
                    case 23:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 33:
                    case 36:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                        applyAttribute(tag, packetBuffer);
                        break;
                    case 32:
                        // Registers this actor as one of the scene's four soft-key targets
                        // according to the name; other names are ignored.
                        String s3 = packetBuffer.readString();
                        if (scene != null) {
                            if (s3.equals("SoftL")) {
                                scene.downTarget = this;
                            }
                            if (s3.equals("SoftR")) {
                                scene.upTarget = this;
                            }
                            if (s3.equals("SoftLDop")) {
                                scene.rightTarget = this;
                            }
                            if (s3.equals("SoftRDop")) {
                                scene.leftTarget = this;
                            }
                        }
                        break;
                    case 34:
                        // Expects "x,y,anchorCode,text"; fewer than four parts adds nothing.
                        // Example "10,20,3,Hi" adds "Hi" at (10,20) with the anchor from
                        // Util.toAnchor(3).
                        String effectSpec = packetBuffer.readString();
                        String parts[] = Util.split(effectSpec, ",");
                        if (parts != null && parts.length >= 4) {
                            addTextEffect(parts[3], Util.parseInt(parts[0]), Util.parseInt(parts[1]), Util.toAnchor(Util.parseInt(parts[2])));
                        }
                        break;

                    case 35:
                        // Only the value 1 makes the actor visible; any other value hides it.
                        visible = packetBuffer.readRawVarint() == 1;

                        break;

                    case 111:
                    case 112:
                    case 113:
                        applyAttribute(tag, packetBuffer);

                        break;
                }
            }
        }
        // The scene Attributes are bound to this actor, and a widget built with (14, 18) is added,
        // only when tags 41 to 100 appeared and a scene exists.
        if (hasAttributes && scene != null) {
            scene.getAttributes().setup(this);
            addAction(new Widget(14, 18));
        }

        // These record names mark HUD helper actors: they are hidden, and all but "cursoricon" are
        // also registered on the scene.
        if (drawInfo != null && drawInfo.name != null) {
            if (drawInfo.name.equals("actionbg")) {
                if (scene != null) {
                    scene.hudLeft = this;
                }
                visible = false;
            }
            if (drawInfo.name.equals("actionselect")) {
                if (scene != null) {
                    scene.hudRight = this;
                }
                visible = false;
            }
            if (drawInfo.name.equals("cursoricon")) {
                visible = false;
            }
            if (drawInfo.name.equals("path")) {
                if (scene != null) {
                    scene.joystick = this;
                }
                visible = false;
            }
        }
        // Without view ids the method ends here, so a percent layout from tag 40 is not applied
        // either.
        if (viewIds == null) {
            return;
        }
        int i = viewIds.length;
        ResourceEntry template = null;
        // Each id is looked up as "view_<id>"; a failed or empty lookup leaves a widget holding
        // only the raw id.
        for (int l = 0; l < i; l++) {
            if ((viewIds[l] == 15)||(viewIds[l] == 16)) {
                System.out.println("kol");
            }
            try {
                template = (ResourceEntry) ResourceCache.loadNamed("view_" + viewIds[l]);
            } catch (Exception e) {
                template = null;
            }
            Widget widget = new Widget();
            if (template != null && template.data != null) {
                if (template.data != null) {
                        widget.setView(template);
                   }
            } else {
                widget.viewId = viewIds[l];
            }
            // Offsets apply only when the full pair for this view is present; example three ids
            // with four offsets moves views 0 and 1 only.
            if (viewOffsets != null && viewOffsets.length > l * 2 + 1) {
                widget.move(viewOffsets[l * 2], viewOffsets[l * 2 + 1]);
            }
            if (viewStates != null && l < viewStates.length) {
                widget.state = viewStates[l];
            }
            addAction(widget);
        }
        // Groups of five: widget state, then four numbers for setPercentPosition. A trailing group
        // with fewer than five parts is ignored, so 7 parts give one group. Only the first widget
        // with that state is placed.
        if (percentLayout != null) {
            String layoutParts[] = Util.split(percentLayout, ",");
            for (int i1 = 0; i1 + 4 < layoutParts.length; i1 += 5) {
                String s2 = layoutParts[i1 + 0];
                Widget widget2;
                if ((widget2 = findActionByType(Util.parseInt(s2))) != null) {
                    widget2.setPercentPosition(Util.parseInt(layoutParts[i1 + 1]), Util.parseInt(layoutParts[i1 + 2]), Util.parseInt(layoutParts[i1 + 3]), Util.parseInt(layoutParts[i1 + 4]));
                }
            }
        }
    }

    /**
     * Returns -1 for a negative count or one larger than the bytes still unread. Example: length
     * 50, position 10, count 45 gives 45 > 40, so -1.
     */
    private static int readCount(PacketBuffer buffer, int length) {
        int count = buffer.readRawVarint();
        if (count < 0 || count > length - buffer.position) {
            return -1;
        }
        return count;
    }

    public final void addTextAction(String s) {
        addAction(new Widget(s));
    }

    /**
     * A repeated state returns cachedAction untouched. Otherwise widgets of the new state start
     * animation mode 1 for turn states 13 to 16 and mode 2 for the rest, and the call returns
     * null.
     */
    public final Widget switchState(int state) {
        if (animState == state) {
            return cachedAction;
        }
        animState = state;
        int count = actions.size();
        Widget widget = null;
        for (int k = 0; k < count; k++) {
            Widget widget1 = (Widget) actions.elementAt(k);
            if (widget1.state != state) {
                continue;
            }
            if (isTurnState(animState)) {
                widget1.startAnimation(1);
            } else {
                widget1.startAnimation(2);
            }
        }

        return null;
    }

    // Frame to show for the given action, taken from a running type-8 action of the current state.
    public final int getSyncedFrame(Widget widget) {
        // The first type-8 widget of the current state not yet advanced in this render pass leads.
        // If its frame count differs from the given widget's, the given widget advances itself;
        // otherwise the leader is drawn, which advances it, and its frame index is shared. -1
        // means no leader was found.
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                Widget other = (Widget) actions.elementAt(i);
                if (other.type == 8 && other.state == animState && other.frameTick != Util.renderCount) {
                    if (other.frames != null && widget.frames != null && other.frames.length != widget.frames.length) {
                        return widget.advanceFrame();
                    }
                    other.drawAnimation(null, 0, 0);
                    return other.frameIndex;
                }
            }
        }
        return -1;
    }

    /**
     * True only for states 13, 14, 15 and 16.
     */
    public static boolean isTurnState(int state) {
        return !(state != 13 && state != 14 && state != 15 && state != 16);
    }

    public final void resetState() {
        animState = 0;
    }



    /**
     * Without a record, layer + 1 or WorldScene.viewLimit is used, capped at maxViews - 1; with a
     * record, layer + 1 is returned uncapped, else the record's layer. Example layer 2 gives 3.
     */
    public final int getLayerIndex() {
        if (drawInfo == null) {
            int k = WorldScene.viewLimit;
            if (layer != -1) {
                k= layer + 1;
            }
            return Math.min(k, WorldScene.maxViews - 1);
        }
        if (layer != -1) {
            return layer + 1;
        }
        return drawInfo.layer;
    }

    /**
     * Decides whether a widget belongs to what is shown now. It needs initialization and
     * visibility, then widget state 17 always passes.
     */
    public final boolean acceptsAction(Widget widget) {
        if (!initialized) {
            return false;
        }
        if (!visible) {
            return false;
        }
        if (widget.scene.objectType == 12757 && widget.scene.parent != null && widget.scene.parent.objectId > 100000 && widget.scene.parent.objectType == 19323) {
            System.out.println("paint self " + widget.scene.parent.objectType);
        }
        // An attached actor in mode 1 shows widgets of state 17 or of the parent's animState and
        // ignores its own state.
        if (attachMode == 1 && parent != null) {
            int j = widget.state;
            if (j == 17 || j == parent.animState) {
                return true;
            } else {
                return false;
            }
        }
        // Passes when the states match, on state 17, and when the scene is in state 2 for state 30
        // if this actor is not selected, state 31 if it is, and state 35 either way.
        if (animState != widget.state && widget.state != 17 && (widget.state != 30 || scene.state != 2 || this == scene.selected) && (widget.state != 31 || scene.state != 2 || this != scene.selected) && (widget.state != 35 || scene.state != 2)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Kind 1 gives the fill size, kind 2 the fill colour, and any other kind 0.
     */
    public final int getFillValue(int kind) {
        if (kind == 1) {
            return fillSize;
        }
        if (kind == 2) {
            return fillColor;
        } else {
            return 0;
        }
    }

    /**
     * Finds the first widget with that state, matching on state rather than type, that either
     * meets the rectangle grown by margin on every side or is already positioned. Example margin 5
     * on (10,10,20,20) tests (5,5,30,30).
     */
    public final Widget findActionAt(int type, int x, int y, int width, int height, int margin) {
        if (actions != null) {
            for (int idx = 0; idx < actions.size(); idx++) {
                Widget a1 = (Widget) actions.elementAt(idx);
                if (a1.state == type && (a1.contains(x - margin, y - margin, width + 2 * margin, height + 2 * margin) || a1.positioned)) {
                    return a1;
                }
            }

        }
        return null;
    }

    /**
     * Binds the widget to this actor first. With a layer set, any widget but type 11 takes the
     * layer as subtype and is nested into the first existing widget of the same state, unless that
     * state is 17; a nested widget is neither listed nor added to the scene, and the early return
     * also skips mainAction.
     */
    public final void addAction(Widget widget) {
        widget.setScene(this);
        if (layer != -1 && (widget.type != 11)) {
            widget.subtype = layer;
            for (int i1 = 0; i1 < actions.size(); i1++) {
                Widget k1 = (Widget) actions.elementAt(i1);
                if (k1.state == widget.state && k1.state != 17) {
                    k1.insertChild(widget);
                    widget.updatePosition();
                    return;
                }
            }
            actions.addElement(widget);
            if (scene != null)
                scene.addView(widget);
        } else {
            if (scene != null) scene.addView(widget);
            actions.addElement(widget);
        }
        // A type-12 widget that reaches the list becomes mainAction, replacing any earlier one.
        if (widget.type == 12) {
            mainAction = widget;
        }

        widget.updatePosition();
    }

    /**
     * Same test as allActionsFinished without the initialization check; an empty list gives true.
     */
    public final boolean allActionsDone() {
        for (int i = 0; i < actions.size(); i++) {
            Widget k = (Widget) actions.elementAt(i);
            if (!k.isLoaded()) {
                return false;
            }
        }

        return true;
    }

    /**
     * New outlines go to the end of the chain, so chain order is definition order and collide's
     * loop over this actor's chain follows it.
     */
    private PointLayout createShape(int[] xs, int[] ys) {
        PointLayout shape;
        (shape = new PointLayout()).setPoints(xs, ys);
        shape.owner = this;
        if (hitShape == null) {
            hitShape = shape;
        } else {
            PointLayout last;
            for (last = hitShape; last.next != null; last = last.next) {
            }
            last.next = shape;
        }
        return shape;
    }

    public final int getPosX() {
        // The cast truncates toward zero, so -1.7 gives -1 and 1.7 gives 1.
        return (int) posX;
    }

    public final int getPosY() {
        return (int) posY;
    }
    public final int getVelX() {
        return (int) velX;
    }

    public final int getVelY() {
        return (int) velY;
    }

    /**
     * refreshActions follows so the widgets and their scene slots track the new position.
     */
    public final void setPosition(int i, int j) {
        posX = i;
        posY = j;
        refreshActions();
    }

    /**
     * Each widget's subtype must index scene.viewSlots; that slot is marked dirty before the
     * widget is repositioned.
     */
    public final void refreshActions() {
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                Widget k = (Widget) actions.elementAt(i);
                    int k1 = k.subtype;
                    if (scene != null && scene.viewSlots[k1] != null) {
                        scene.viewSlots[k1].dirty = true;
                    }
                    k.updatePosition();

            }

        }
    }

    /**
     * 16777215 in any argument means "not sent" and keeps the current value. Velocities are
     * divided by 100 with integer division, so 250 becomes 2 and 99 becomes 0. scene must be set.
     */
    public final void syncFromServer(int x, int y, int vx, int vy) {
        if (vx != 16777215) {
            vx /= 100;
        }
        if (vy != 16777215) {
            vy /= 100;
        }
        // Debug output only when the correction exceeds 2 units on either axis.
        if ((Math.abs(posX - x) > 2F || Math.abs(posY - y) > 2F) && debugEnabled) {
            System.out.println("Time = " + (System.currentTimeMillis() - startTimeMillis) + " id = " + objectId);
            System.out.println("My   pos x=" + posX + " y=" + posY + " ux=" + velX + " uy=" + velY);
            System.out.println("NEED pos x=" + x + " y=" + y + " ux=" + vx + " uy=" + vy);
        }
        // Zero velocity on both axes, including values that were below 100 before division, snaps
        // the position and stops the actor. An unsent velocity is not zero and goes to the path
        // below.
        if (vx == 0 && vy == 0) {
            setPosition(x != 16777215 ? x : (int) posX, y != 16777215 ? y : (int) posY);
            setVelocity(0.0D, 0.0D);
            scene.viewsDirty = true;
            return;
        }
        if (x != 16777215) {
            posX = x;
        }
        if (y != 16777215) {
            posY = y;
        }
        if (vx != 16777215) {
            velX = vx;
        }
        if (vy != 16777215) {
            velY = vy;
        }
        refreshActions();
        scene.viewsDirty = true;
    }

    public final void setVelocity(double vx, double vy) {
        velX = (float) vx;
        velY = (float) vy;
    }

    public final void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
        refreshActions();
    }

    /**
     * The magnitude must exceed 0.001; exactly ±0.001 counts as zero.
     */
    public static boolean isSignificant(double value) {
        return value > 0.001D || value < -0.001D;
    }

    public final void setMoveMode(int mode, int startX, int startY) {
        moveMode = mode;
        moveStartX = startX;
        moveStartY = startY;
    }

    /**
     * Mode 10 records the current position and moves nothing; other modes place the actor through
     * Util.hudX/hudY from the stored start. Widgets are not refreshed here.
     */
    public final void updateMove(int width, int height) {
        if (moveMode == -1) {
            return;
        }
        if (moveMode == 10) {
            moveStartX = (int) posX;
            moveStartY = (int) posY;
            return;
        }
        posX = Util.hudX(moveMode, width, moveStartX);
        posY = Util.hudY(moveMode, height, moveStartY);
    }

    /**
     * Expired actors are only flagged removed here. The first call assumes 20 ms have passed, and
     * gaps over 200 ms are cut to 200 ms, with the time base reset to the wall clock.
     */
    public final void updateMovement(long now) {
        if(!initialized) return;
        if (lifetimeMs != 0 && now > (spawnTime + lifetimeMs)) {
            removed = true;
            return;
        }
        if (lastUpdateTime == 0L) {
            lastUpdateTime = System.currentTimeMillis() - 20L;
        }
        long elapsed = now - lastUpdateTime;
        lastUpdateTime = now;
        if (elapsed > 200L) {
            elapsed = 200L;
            lastUpdateTime = System.currentTimeMillis();
        }
        // Only the game scene's focused actor gets acceleration, friction and speed limits; other
        // non-static actors move at constant velocity, and static unfocused ones keep their
        // previous step.
        if (this == GameManager.getScene("game").focusedView) {
            float f1 = 0.0F;
            float frictionX = 0.0F;
            float f3 = 0.0F;
            float frictionY = 0.0F;
            float dt = (float) ((double) elapsed / 1000D);
            float ax;
            // Push plus accelX drives the axis when push is significant; otherwise friction of
            // magnitude offsetX opposes a moving velocity.
            if (isSignificant(pushX)) {
                ax = pushX + accelX;
            } else {
                if (isSignificant(velX)) {
                    frictionX = -(velX / Math.abs(velX)) * offsetX;
                }
                ax = frictionX + accelX;
            }
            // A step that would flip the velocity sign stops it instead. Example velX 10, friction
            // -50, dt 0.3 gives 10 - 15 = -5, so velX and ax become 0. A velocity of 0 gives a
            // product of 0, so it can still start moving.
            if (velX * (velX + ax * dt) < 0.0F) {
                velX = 0.0F;
                ax = 0.0F;
            } else {
                velX += ax * dt;
            }
            if (velX > (float) maxSpeedX) {
                velX = maxSpeedX;
            }
            if (velX < (float) (-maxSpeedX)) {
                velX = -maxSpeedX;
            }
            float ay;
            if (isSignificant(pushY)) {
                ay = pushY + accelY;
            } else {
                if (isSignificant(velY)) {
                    frictionY = -(velY / Math.abs(velY)) * offsetY;
                }
                ay = frictionY + accelY;
            }
            if (velY * (velY + ay * dt) < 0.0F) {
                velY = 0.0F;
                ay = 0.0F;
            } else {
                velY += ay * dt;
            }
            if (velY > (float) maxSpeedY) {
                velY = maxSpeedY;
            }
            if (velY < (float) (-maxSpeedY)) {
                velY = -maxSpeedY;
            }
            float stepX;
            float stepY;
            if (firstFrame) {
                stepX = initVelX * dt;
                stepY = initVelY * dt;
                firstFrame = false;
            } else {
                // Constant-acceleration step computed from the already updated velocity. Example
                // velX 100, ax 0, dt 0.02 gives 2.
                stepX = velX * dt + (ax * dt * dt) / 2.0F;
                stepY = velY * dt + (ay * dt * dt) / 2.0F;
            }
            // A step is kept only on axes where it points the same way as the velocity; any other
            // step, or one too small on both axes, becomes 0.
            if (isSignificant(stepX) || isSignificant(stepY)) {
                if (stepX * velX > 0.0F) {
                    moveDeltaX = stepX;
                } else {
                    moveDeltaX = 0.0D;
                }
                if (stepY * velY > 0.0F) {
                    moveDeltaY = stepY;
                } else {
                    moveDeltaY = 0.0D;
                }
            } else {
                moveDeltaX = 0.0D;
                moveDeltaY = 0.0D;
            }
        } else if (!isStatic) {
            float dt = (float) ((double) elapsed / 1000D);
            moveDeltaX = velX * dt;
            moveDeltaY = velY * dt;
        }
    }

    /**
     * Attached actors count as static for callers of this method even when isStatic is false.
     */
    public final boolean isAttachedOrStatic() {
        if (parent != null) {
            return true;
        } else {
            return isStatic;
        }
    }

    /**
     * Projects (dx, dy) onto the line through the two points and stores the result in
     * reflectX/reflectY. Example segment (0,0)-(10,0) with (3,4): d3 = -10, d5 = -30 / 100 = -0.3,
     * giving (3, 0).
     */
    public static void projectOntoLine(double x1, double y1, double x2, double y2, double dx, double dy) {
        double d3 = x1 - x2;
        double d4 = y1 - y2;
        double d5 = (d3 * dx + d4 * dy) / (d3 * d3 + d4 * d4);
        reflectX = d3 * d5;
        reflectY = d4 * d5;
    }

    /**
     * tokens[j] is the key, matched by prefix, and the value starts at j+1; "MaxSpeed" reads two
     * values.
     */
    public final void parseAttribute(String tokens[], int j) {
        String s1;
        if ((s1 = tokens[j++]).startsWith("fill_size")) {
            int k = Util.parseInt(tokens[j]);
            if (mainAction == null) {
                fillSize = k;
            } else {
                mainAction.progress = k;
            }
        } else if (s1.startsWith("fill_color")) {
            int l = Util.parseColor(tokens[j]);
            if (mainAction == null) {
                fillColor = l;
            } else {
                mainAction.color = l;
            }
        } else if (s1.startsWith("MaxSpeed")) {
            maxSpeedX = Util.parseInt(tokens[j++]);
            maxSpeedY = Util.parseInt(tokens[j]);
        }
    }

    /**
     * Releases every widget, then drops the widget list and the record, and clears the record's
     * path before releasing it.
     */
    public final void destroy() {
        removed = true;

        for (int i = 0; i < actions.size(); i++) {
            Widget k1 = (Widget) actions.elementAt(i);
            k1.release();
        }
        actions = null;
        if (drawInfo != null) {
            drawInfo.path = null;
            drawInfo = null;
        }

    }

    /**
     * Each outline is an open polyline, so only consecutive points are joined and the last point
     * does not connect back to the first. Points are moved to world space by posX/posY.
     */
    public final boolean shapeIntersects(int x1, int y1, int x2, int y2) {
        for (PointLayout shape = hitShape; shape != null && shape != null; shape = shape.next) {
            for (int i = 0; i < shape.count - 1; i++) {
                if (segmentsIntersect(posX + shape.xs[i], posY + shape.ys[i], posX + shape.xs[i + 1], posY + shape.ys[i + 1], x1, y1, x2, y2)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Checks the other actor's step (dx, dy) against this actor's shapes and slides or stops it on contact.
    public final boolean collide(Actor other, double dx, double dy) {
        // Bounding boxes of this actor's outlines are tested against the other actor's first
        // outline grown by 10 on every side; only that first outline of the other actor takes part
        // in this method.
        double margin = 10.0;
        for (PointLayout shape = hitShape; other.hitShape != null && shape != null; shape = shape.next) {
            if (Util.rectsIntersect(posX + shape.minX, posY + shape.minY, posX + shape.maxX, posY + shape.maxY,
                    other.posX + other.hitShape.minX - margin, other.posY + other.hitShape.minY + -margin,
                    other.posX + other.hitShape.maxX + margin, other.posY + other.hitShape.maxY + margin)) {
                int[] otherXs = other.hitShape.xs;
                int[] otherYs = other.hitShape.ys;
                int[] xs = shape.xs;
                int[] ys = shape.ys;
                // First, each vertex of the other outline moving by (dx, dy) is tested against
                // each edge of this outline.
                for (int i = 0; i < otherXs.length; i++) {
                    int prevX = xs[0];
                    int prevY = ys[0];
                    for (int p = 1; p < xs.length; p++) {
                        int nextX = xs[p];
                        int nextY = ys[p];
                        if (segmentsIntersect(other.posX + otherXs[i], other.posY + otherYs[i], other.posX + otherXs[i] + dx,
                                other.posY + otherYs[i] + dy, posX + prevX, posY + prevY, posX + nextX, posY + nextY)) {
                            // On contact the motion is redirected along the hit edge. A projection
                            // under 0.0001 long, such as motion straight into the edge, stops the
                            // step at once.
                            projectOntoLine(posX + prevX, posY + prevY, posX + nextX, posY + nextY, dx, dy);
                            double length;
                            if ((length = Math.sqrt(reflectX * reflectX + reflectY * reflectY)) < 0.0001) {
                                other.moveDeltaX = 0.0;
                                other.moveDeltaY = 0.0;
                                return true;
                            }
                            double speed = Math.sqrt(other.velX * other.velX + other.velY * other.velY);
                            Math.sqrt(other.pushX * other.pushX + other.pushY * other.pushY);
                            double step = Math.sqrt(other.moveDeltaX * other.moveDeltaX + other.moveDeltaY * other.moveDeltaY);
                            // Both scales divide by the projection length, so velocity and step
                            // keep their old magnitudes but point along the edge; scales near zero
                            // zero them instead.
                            double speedScale = speed / Math.sqrt(reflectX * reflectX + reflectY * reflectY);
                            Math.sqrt(reflectX * reflectX + reflectY * reflectY);
                            double stepScale = step / Math.sqrt(reflectX * reflectX + reflectY * reflectY);
                            if (Math.abs(speedScale) > 0.001) {
                                other.velX = (float) (reflectX * speedScale);
                                other.velY = (float) (reflectY * speedScale);
                            } else {
                                other.velX = 0.0F;
                                other.velY = 0.0F;
                            }
                            if (Math.abs(stepScale) > 0.001) {
                                other.moveDeltaX = (float) (reflectX * stepScale);
                                other.moveDeltaY = (float) (reflectY * stepScale);
                            } else {
                                other.moveDeltaX = 0.0;
                                other.moveDeltaY = 0.0;
                            }
                            return true;
                        }
                        prevX = nextX;
                        prevY = nextY;
                    }
                }
                // Then each vertex of this outline moving by (-dx, -dy), which is the same
                // relative motion, is tested against the other outline's edges; a hit here fully
                // stops the other actor, including its push.
                for (int i = 0; i < xs.length; i++) {
                    int prevX = otherXs[0];
                    int prevY = otherYs[0];
                    for (int p = 1; p < otherXs.length; p++) {
                        int nextX = otherXs[p];
                        int nextY = otherYs[p];
                        if (segmentsIntersect(other.posX + prevX, other.posY + prevY, other.posX + nextX, other.posY + nextY,
                                posX + xs[i], posY + ys[i], posX + xs[i] - dx, posY + ys[i] - dy)) {
                            other.moveDeltaX = 0.0;
                            other.moveDeltaY = 0.0;
                            other.pushX = 0.0F;
                            other.pushY = 0.0F;
                            other.velX = 0.0F;
                            other.velY = 0.0F;
                            return true;
                        }
                        prevX = nextX;
                        prevY = nextY;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Bounding boxes must overlap; then each segment's endpoints must lie on opposite sides of, or
     * on, the other's line, found from the signs of cross products. Touching ends and overlapping
     * collinear segments count as intersecting.
     */
    public static boolean segmentsIntersect(double ax1, double ay1, double ax2, double ay2, double bx1, double by1, double bx2, double by2) {
        return Util.rectsIntersect(ax2 > ax1 ? ax1 : ax2, ay2 > ay1 ? ay1 : ay2, ax2 > ax1 ? ax2 : ax1, ay2 > ay1 ? ay2 : ay1, bx2 > bx1 ? bx1 : bx2, by2 > by1 ? by1 : by2, bx2 > bx1 ? bx2 : bx1, by2 > by1 ? by2 : by1) && ((bx1 - ax1) * (ay2 - ay1) - (ax2 - ax1) * (by1 - ay1)) * ((bx2 - ax1) * (ay2 - ay1) - (ax2 - ax1) * (by2 - ay1)) <= 0.0D && ((ax1 - bx1) * (by2 - by1) - (bx2 - bx1) * (ay1 - by1)) * ((ax2 - bx1) * (by2 - by1) - (bx2 - bx1) * (ay2 - by1)) <= 0.0D;
    }

    public final void updateBehavior() {
        if(!initialized) return;

        // A significant step is given to the game scene's pushView; a negligible one is set to
        // exactly zero, so updateAnimation treats the actor as idle.
        if (!isStatic) {
            if (isSignificant(moveDeltaX) || isSignificant(moveDeltaY)) {
                GameManager.getScene("game").pushView(this, moveDeltaX, moveDeltaY, 0);
            } else {
                moveDeltaY = 0.0D;
                moveDeltaX = 0.0D;
            }
        }
        if (drawInfo == null) {
            return;
        }
        // With an active record the actor acts as a screen marker pointing at the world point
        // moveStartX/moveStartY. Zero offsets are replaced by 1 to avoid dividing by zero.
        if (drawInfo.active) {
            int centerX = scene.cameraX + Globals.screenWidth / 2;
            int centerY = scene.cameraY + Globals.screenHeight / 2;
            int dx = centerX - moveStartX;
            if (dx == 0) {
                dx = 1;
            }
            int dy = centerY - moveStartY;
            if (dy == 0) {
                dy = 1;
            }
            // Integer math gives the vertical offset, from the screen centre, where the line from
            // the centre toward the target reaches the left or right edge. Example 240x320 screen,
            // target 300 right and 100 down: 120 * 100 / 300 = 40.
            float edgeOffsetY = Globals.screenWidth / 2 * (moveStartY - centerY) / dx;
            boolean onScreen = false;
            // A target inside the camera view places the marker on it in screen coordinates with
            // state 0.
            if (moveStartX > scene.cameraX && moveStartX < scene.cameraX + Globals.screenWidth && moveStartY > scene.cameraY && moveStartY < scene.cameraY + Globals.screenHeight) {
                animState = 0;
                onScreen = true;
                posX = moveStartX - scene.cameraX;
                posY = moveStartY - scene.cameraY;
                refreshActions();
            }
            if (!onScreen) {
                // An offset beyond half the height means the line leaves through the top or bottom
                // edge (states 18 and 19); otherwise it leaves through the left or right edge (20
                // and 21). In the example, 40 <= 160, so posY is 200, the state is 21, and posX is
                // 240 minus the record width.
                if (Math.abs(edgeOffsetY) > (float) (Globals.screenHeight / 2)) {
                    posX = Globals.screenWidth / 2 + (Globals.screenHeight / 2) * (moveStartX - centerX) / dy;
                    if (moveStartY < centerY) {
                        animState = 18;
                        posY = drawInfo.y;
                    } else {
                        animState = 19;
                        posY = Globals.screenHeight - drawInfo.h;
                    }
                } else {
                    posY = (Globals.screenHeight / 2) + edgeOffsetY;
                    if (moveStartX < centerX) {
                        animState = 20;
                        posX = drawInfo.x;
                    } else {
                        animState = 21;
                        posX = Globals.screenWidth - drawInfo.w;
                    }
                }
            }
        }
    }

    /**
     * Marks type-11 widgets dirty; these are the same kind addTextEffect creates and setActionText
     * writes to.
     */
    public final void enableTimerActions() {
        if (actions == null) {
            return;
        }
        for (int i = 0; i < actions.size(); i++) {
            Widget k = (Widget) actions.elementAt(i);
            if (k.type == 11) {
                k.dirty = true;
            }
        }
    }

    /**
     * Turn states 13 to 16 are kept. With no step, states 1 to 4 are kept too; any other state
     * becomes 2 after a last step with negative X and 1 after one with positive X, since only
     * facingX affects the result.
     */
    public final  void updateAnimation(boolean applyMove) {
        if(!initialized) return;
        boolean notTurning = true;
        if (animState == 13 || animState == 14 || animState == 15 || animState == 16) {
            notTurning = false;
        } else if (moveDeltaX == 0.0D && moveDeltaY == 0.0D) {
            if (animState != 2 && animState != 1 && animState != 4 && animState != 3) {
                animState = 1;
                if (facingX == 1 && facingY == 1) {
                    animState = 2;
                }
                if (facingX == 2 && facingY == 1) {
                    animState = 1;
                }
                if (facingX == 1 && facingY == 2) {
                    animState = 2;
                }
                if (facingX == 2 && facingY == 2) {
                    animState = 1;
                }
            }
        } else if (moveDeltaX == 0.0D && moveDeltaY != 0.0D) {
            if (moveDeltaY > 0.0D) {
                animState = 19;
            } else {
                animState = 18;
            }
        } else if (moveDeltaY == 0.0D && moveDeltaX != 0.0D) {
            if (moveDeltaX > 0.0D) {
                animState = 21;
            } else {
                animState = 20;
            }
        } else if (moveDeltaX > 0.0D) {
            if (moveDeltaY > 0.0D) {
                if (facingX == 1) {
                    animState = 6;
                } else {
                    animState = 5;
                }
            } else if (facingX == 1) {
                animState = 8;
            } else {
                animState = 7;
            }
        } else if (moveDeltaY > 0.0D) {
            animState = 6;
        } else {
            animState = 8;
        }
        // When no widget has the chosen straight state, a diagonal stands in: 19 and 20 become 6,
        // 18 becomes 8, 21 becomes 5.
        if ((animState == 19 || animState == 20 || animState == 21 || animState == 18) && findActionByType(animState) == null) {
            if (animState == 19) {
                animState = 6;
            }
            if (animState == 18) {
                animState = 8;
            }
            if (animState == 20) {
                animState = 6;
            }
            if (animState == 21) {
                animState = 5;
            }
        }
        if (moveDeltaX != 0.0D || moveDeltaY != 0.0D) {
            scene.viewsDirty = true;
        }
        // A positive maxHealth serves here as a percentage threshold for treating a step as
        // straight, which can override the fallback above. Example 50 with dx 10 and dy 3: 0.3 <
        // 0.5, so 21.
        if (drawInfo != null && drawInfo.maxHealth > 0) {
            if (Math.abs(moveDeltaX) > 0.01D && Math.abs(moveDeltaY / moveDeltaX) < (double) drawInfo.maxHealth / 100D) {
                if (moveDeltaX > 0.0D) {
                    animState = 21;
                } else {
                    animState = 20;
                }
            } else if (Math.abs(moveDeltaY) > 0.01D && Math.abs(moveDeltaX / moveDeltaY) < (double) drawInfo.maxHealth / 100D) {
                if (moveDeltaY > 0.0D) {
                    animState = 19;
                } else {
                    animState = 18;
                }
            } else {
                if (moveDeltaX > 0.0D && moveDeltaY > 0.0D) {
                    animState = 5;
                }
                if (moveDeltaX > 0.0D && moveDeltaY < 0.0D) {
                    animState = 7;
                }
                if (moveDeltaX < 0.0D && moveDeltaY > 0.0D) {
                    animState = 6;
                }
                if (moveDeltaX < 0.0D && moveDeltaY < 0.0D) {
                    animState = 8;
                }
            }
        }
        if (moveDeltaX > 0.0D) {
            facingX = 2;
        }
        if (moveDeltaX < 0.0D) {
            facingX = 1;
        }
        if (moveDeltaY > 0.0D) {
            facingY = 2;
        }
        if (moveDeltaY < 0.0D) {
            facingY = 1;
        }
        // Applying the step also moves children and refreshes widgets. Without it, turn states are
        // only stored again. The step is cleared in both cases, so it never carries over to the
        // next frame.
        if (applyMove) {
            posX = (float) ((double) posX + moveDeltaX);
            posY = (float) ((double) posY + moveDeltaY);
            updateChildren(moveDeltaX, moveDeltaY);
            refreshActions();
            scene.viewsDirty = true;

        } else if (!notTurning) {
            setAnimState(animState);
        }
        moveDeltaX = 0.0D;
        moveDeltaY = 0.0D;
    }

    public final int getProgressValue() {
        // Truncated aim X of the record's path, or 0 when there is no path; getProgressMax does
        // the same with aim Y.
        if (drawInfo == null || drawInfo.path == null) {
            return 0;
        } else {
            return (int) drawInfo.path.getAimX();
        }
    }

    public final int getProgressMax() {
        if (drawInfo == null || drawInfo.path == null) {
            return 0;
        } else {
            return (int) drawInfo.path.getAimY();
        }
    }

    public final void setProgress(int keyMask, boolean steer) {
        // Passes the key mask and steer flag to the path's update; without a path the call does
        // nothing.
        if (drawInfo == null || drawInfo.path == null) {
            return;
        } else {
            drawInfo.path.update(keyMask, steer);
            return;
        }
    }

    public final void enableProgressFlag() {
        if (drawInfo == null || (drawInfo.path) == null) {
            return;
        } else {
            drawInfo.path.visible = true;
            return;
        }
    }

    public final void disableProgressFlag() {
        if (drawInfo == null || drawInfo.path == null) {
            return;
        } else {
            drawInfo.path.visible = false;
            return;
        }
    }

    public final void addTextEffect(String text, int x, int y, int anchor) {
        // A type-11 widget on this actor's layer index; since addAction does not nest type 11, it
        // always joins the list as a separate widget.
        Widget widget = new Widget(11, getLayerIndex());
        widget.setText(text, x, y, anchor);
        widget.setOutlineColor(0);
        widget.color = 16777215;
        widget.setFont(64, 0, 8);
        addAction(widget);
    }

    public final Widget findActionByType(int type) {
        // Matches widget.state, not widget.type, and returns the first match.
        if (actions == null) {
            return null;
        }
        for (int k = 0; k < actions.size(); k++) {
            Widget widget = (Widget) actions.elementAt(k);
            if (widget.state == type) {
                return widget;
            }
        }
        return null;
    }

    /**
     * moveDelta, accelX/accelY and hasImpulse are left unchanged, so a step already computed this
     * frame still applies.
     */
    public final void stopMotion() {
        pushX = 0.0f;
        pushY = 0.0f;
        velX = 0.0f;
        velY = 0.0f;
    }

    public final String getLabel(int id) {
        // Indexes 0 to 6; null when no label was ever set or the slot is empty.
        if (id < 0 || id >= 7 || labelTexts == null) {
            return null;
        }
        return labelTexts[id];
    }

    private void setLabelByKey(String key, String value) {
        // Only the first matching event name takes the value; an unknown key is ignored and
        // allocates nothing.
        for (int i = 0; i < 7; i++) {
            if (!GameManager.eventNames[i].equals(key)) {
                continue;
            }
            if (labelTexts == null) {
                labelTexts = new String[7];
            }
            labelTexts[i] = value;
            return;
        }
    }

    public final void loadObjectTemplate() {
        // Only uninitialized actors load "obj_<objectType>" from the cache; a missing or empty
        // entry leaves the actor uninitialized, so it can be tried again later.
        if (!initialized) {
            ResourceEntry template = (ResourceEntry) ResourceCache.getNamed("obj_" + objectType);
            if (template != null && template.data != null) {
                initFromTemplate(template);
            }
        }
    }

    public final void setActionText(String s) {
        if (actions == null) {
            return;
        }
        // Only the first type-11 widget gets the text.
        for (int i = 0; i < actions.size(); i++) {
            Widget k = (Widget) actions.elementAt(i);
            if (k.type == 11) {
                k.text = s;
                return;
            }
        }
    }
}

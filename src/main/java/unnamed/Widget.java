/*
 * Draws one visual element of an Actor, held in scene, chosen by type: 5 path, 6 images, 7 tiled
 * image, 8 timed animation, 11 text, 12 progress bar, 13 video placement, 14 the scene's
 * attributes. A widget is set up by a constructor, by setText, or by setView, whose parse reads a
 * tagged packet and loads images through ResourceCache; a widget still unparsed when painted loads
 * its view at that point. paintChildren is the drawing entry point: it walks the back child list,
 * then this node, then the front list, and paintNode works out drawX and drawY before dispatching
 * on type. Animation state moves through startAnimation, advanceFrame and drawCurrentFrame, and
 * release frees the images of the whole subtree.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A drawable element attached to an actor: images, tiles, animations, text, progress bars, paths or video
public final class Widget  {

    // Constructors
    public Widget(int widgetType, int viewType)
    {
        // Leaves parsed false, so the first paintNode tries to load and parse the view named by
        // viewId.
        type = widgetType;
        subtype = viewType;
    }

    public Widget(PointLayout points)
    {
        // Type 5 widgets only draw lines between the points of path.
        this.type = 5;
        this.path = points;
    }

    public Widget() {

    }

    public Widget(String path) {
        // Type 13 draws nothing itself; each paint moves the video player to the widget's
        // position.
        this.type = 13;
        label = new VideoPlayerThread(path);
    }

    // Methods

    public final void setView(ResourceEntry entry)
    {
        viewId = entry.id;
        // Parsing right away sets parsed, so paintNode never reloads this view.
        parse(entry.data);
    }

    public final void setText(String message, int x, int y, int anchor) {
        // this is a text view
        this.type = 11;
        this.text = message;
        this.posX = x;
        this.posY = y;
        // Passed unchanged as the anchor argument of every drawString call.
        this.anchorX = anchor;
    }

    public final void setOutlineColor(int rgb) {
        // The outline shows only once a Font is set with setFont; outline already defaults to on,
        // in white (0xFFFFFF).
        outline = true;
        outlineColor = rgb;
    }

    public final void setFont(int face, int style, int size) {
        // Once set, drawText uses this Graphics font and draws the outline, instead of the current
        // or a bitmap font.
        this.f = Font.getFont(face, style, size);
    }

    /**
     * Reads tag varints until the buffer position reaches the end of data; each tag is followed by
     * its payload, and array payloads start with a varint count. A tag not listed reads no
     * payload, so the bytes after it are taken as the next tag. Arrays are kept in locals and only
     * turned into frames after the whole packet is read, so tags may come in any order.
     */
    private void parse(byte[] data) {
        PacketBuffer buffer;
        (buffer = new PacketBuffer()).setData(data);
        int i;

        int[] imageIds = null;
        int[] transforms = null;
        int[] positions = null;
        int[] delays = null;

        while (buffer.position < data.length) {
            switch (buffer.readRawVarint()) {
                case 6:
                    this.type = buffer.readRawVarint();
                    break;
                case 7:
                    this.subtype = buffer.readRawVarint();
                    break;
                case 8:
                    // Image ids, one per frame, later fetched as "img_" plus the id.
                    imageIds = new int[buffer.readRawVarint()];

                    for(i = 0; i < imageIds.length; ++i) {
                        imageIds[i] = buffer.readRawVarint();
                    }
                    break;
                case 9:
                    // Positions come as x, y pairs, one pair per frame.
                    positions = new int[buffer.readRawVarint()];

                    for(i = 0; i < positions.length; ++i) {
                        positions[i] = buffer.readScaledInt();
                    }
                    break;
                case 10:
                    // Per-frame delays in milliseconds, compared with System.currentTimeMillis in
                    // advanceFrame.
                    delays = new int[buffer.readRawVarint()];

                    for(i = 0; i < delays.length; ++i) {
                        delays[i] = buffer.readRawVarint();
                    }
                    break;
                case 11:
                    transforms = new int[buffer.readRawVarint()];

                    for(i = 0; i < transforms.length; ++i) {
                        transforms[i] = buffer.readRawVarint();
                    }
                    break;
                case 16:
                    // For tiles these count columns and rows; for a progress bar they are its size
                    // in pixels.
                    this.width = buffer.readRawVarint();
                    this.height = buffer.readRawVarint();
                    break;
                case 17:
                    // Gaps added between neighbouring tiles.
                    this.spaceX = buffer.readScaledInt();
                    this.spaceY = buffer.readScaledInt();
                    break;
                case 22:
                    this.baseY = buffer.readScaledInt();
                    break;
                case 30:
                    this.color = Util.parseColor(buffer.readString());
                    break;
                case 37:
                    // Skew for tile grids: each row moves right by rowShiftX and each column down
                    // by columnShiftY, and either being nonzero turns off tile culling.
                    this.rowShiftX = buffer.readScaledInt();
                    this.columnShiftY = buffer.readScaledInt();
            }
        }

        // Done first so frameTransforms always has at least one entry for every draw path to fall
        // back to; {0} means no transform.
        this.setFrameTransforms(transforms);
        if (this.type == 6 || this.type == 7) {
            this.loadFrames(imageIds, positions, delays);
        }

        // Animations advance one frame per step and start looping (mode 2) as soon as they are
        // parsed.
        if (this.type == 8) {
            this.loadFrames(imageIds, positions, delays);
            this.frameStep = 1;
            if (this.type == 8) {
                this.startAnimation(2);
            }
        }

        this.parsed = true;
    }

    public final void startAnimation(int mode) {
        // Only animations start; other types ignore the call.
        if (this.type == 8) {
            this.animating = true;
            this.loopMode = mode;
            // -1 makes the next advanceFrame show frame 0 and restart the clock. Mode 2 loops;
            // mode 1 stops on the last frame and calls resetState on the actor.
            this.frameIndex = -1;
        }

    }

    /**
     * Whenever imageIds is given, positions must hold at least one x, y pair.
     */
    private void loadFrames(int[] imageIds, int[] positions, int[] delays) {
        if (imageIds == null) {
            return;
        }

        int framecount = imageIds.length;
        // if there's only 1 image to load AND the type is not animation
        if (framecount <= 1 && this.type != 8) {
            // load the only image
            this.image = ((CachedImage) ResourceCache.getOrLoadCached("img_" + imageIds[0])).resolve();
            // Twice posY is taken off baseY: positions [3, 10] with baseY 0 give posX 3, posY 10
            // and baseY -20, so on a layer of -1 updatePosition sorts the widget by actor y minus
            // 10.
            this.baseY -= positions[1] * 2;
            this.posX = positions[0];
            this.posY = positions[1];
            return;
        }

        // multiple images to load
        if (this.frames == null) {
            // Arrays are allocated only on the first load, sized to that call's frame count.
            this.frameOffsetX = new int[framecount];
            this.frameOffsetY = new int[framecount];
            this.frameDelays = new int[framecount];
            this.frames = new CachedImage[framecount];
        }

        // for each frame to be loaded, get its corresponding raw data
        for(int frame = 0; frame < framecount; ++frame) {

            // positions will have 2 positions per frame: posX and posY in that order
            // lets say we have 2 frames, then the following is the array structure:
            // [ posX_A, posY_A, posX_B, posY_B ]
            // frames without their own pair use the first one
            this.frameOffsetX[frame] = positions.length > frame * 2 + 1 ? positions[frame * 2 + 0] : positions[0];
            // With positions [5, 6] and three frames, frames 1 and 2 reuse (5, 6).
            this.frameOffsetY[frame] = positions.length > frame * 2 + 1 ? positions[frame * 2 + 1] : positions[1];

            // per-frame delay, falling back to the first one
            if (delays != null) {
                // Without delay data every delay stays 0, so an animation steps on each
                // advanceFrame call that comes at least a millisecond after the last step.
                this.frameDelays[frame] = delays.length > frame ? delays[frame] : delays[0];
            }

            // load the frame's image
            this.frames[frame] = ((CachedImage) ResourceCache.getOrLoadCached("img_" + imageIds[frame])).resolve();
        }

    }

    public final void release() {
        int count;
        int i;
        // Both child lists are released first, so one call frees the images of a whole subtree.
        if (this.children[0] != null) {
            count = this.children[0].size();

            for(i = 0; i < count; ++i) {
                ((Widget) this.children[0].elementAt(i)).release();
            }
        }

        if (this.children[1] != null) {
            count = this.children[1].size();

            for(i = 0; i < count; ++i) {
                ((Widget) this.children[1].elementAt(i)).release();
            }
        }

        if (this.image != null) {
            this.image.dispose();
            this.image = null;
        }

        if (this.frames != null) {
            for(i = 0; i < this.frames.length; ++i) {
                if (this.frames[i] != null) {
                    this.frames[i].dispose();
                }

                // Entries are cleared but the array stays, so isLoaded still reports true
                // afterwards.
                this.frames[i] = null;
            }
        }

    }

    private void setFrameTransforms(int[] transforms) {
        if (transforms != null) {
            this.frameTransforms = transforms;
        } else {
            this.frameTransforms = new int[1];
            this.frameTransforms[0] = 0;
        }

    }

    public final void setScene(Actor actor) {
        this.scene = actor;
        // A progress bar takes its percentage from the actor's fill value 1 and its color from
        // fill value 2.
        if (this.type == 12) {
            this.progress = actor.getFillValue(1);
            this.color = actor.getFillValue(2);
        }

    }

    public final void move(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    private void drawText(Graphics g) {
        if (text == null) return;

        // Actors below Util.minObjectId also get the camera offset of their scene, when they have
        // one; the rest use their own position only. The buffer offsets given to paintNode are not
        // applied to text.
        if (scene.objectId < Util.minObjectId) {
            this.drawX = this.scene.getPosX() + this.posX;
            if (this.scene.scene != null) {
                this.drawX += this.scene.scene.cameraX;
            }

            this.drawY = this.scene.getPosY() + this.posY;
            if (this.scene.scene != null) {
                this.drawY += this.scene.scene.cameraY;
            }
        } else {
            this.drawX = this.scene.getPosX() + this.posX;
            this.drawY = this.scene.getPosY() + this.posY;
        }

        if (this.f != null) {
            // The caller's font is restored after drawing.
            Font previousFont = g.getFont();
            g.setFont(this.f);
            if (this.outline) {
                g.setColor(this.outlineColor);
                int i = 0;

                // The text is drawn once at each of the eight one-pixel offsets in outlineDx and
                // outlineDy, then in color on top, leaving a one-pixel border.
                for (; i < outlineDx.length; ++i) {
                    g.drawString(this.text, this.drawX + outlineDx[i], this.drawY + outlineDy[i], this.anchorX);
                }
            }

            g.setColor(this.color);
            g.drawString(this.text, this.drawX, this.drawY, this.anchorX);
            g.setFont(previousFont);

        } else if (fontId < 0) {

            // With no Font and no fontId, the Graphics' current font is used.
            g.setColor(this.color);
            g.drawString(this.text, this.drawX, this.drawY, this.anchorX);

        } else {

            // Bitmap font by fontId, falling back to font 0; if neither exists, nothing is drawn.
            TextWrapper font = ReaderView.getFont(this.fontId);
            if (font == null) {
                font = ReaderView.getFont(0);
            }

            if (font != null) {
                font.setColor(this.color);
                font.drawString(this.text, this.drawX, this.drawY, this.anchorX, g);
            }
        }

    }

    private void updateLabel(int bufferX, int bufferY) {
        if (this.label != null) {
            // set the video position to be at the same position of the widget, but with buffer applied
            label.setPosition((this.scene.getPosX() + this.posX) - bufferX, (this.scene.getPosY() + this.posY) - bufferY);
        }

    }

    private void drawProgressBar(Graphics g, int bufferX, int bufferY) {
        g.setColor(this.color);
        this.drawX = this.scene.getPosX() + this.posX;
        this.drawY = this.scene.getPosY() + this.posY;
        g.drawRect(this.drawX + bufferX, this.drawY + bufferY, this.width, this.height);
        // The fill width is a percentage of the bar: width 80 and progress 25 give 20 pixels.
        int fillWidth = this.width * this.progress / 100;
        g.fillRect(this.drawX + bufferX, this.drawY + bufferY, fillWidth, this.height);
    }

    public final void addChild(Widget child) {
        // Front children are appended in call order, unlike insertChild, which sorts.
        if (this.children[1] == null) {
            this.children[1] = new Vector(10);
        }

        this.children[1].addElement(child);
    }

    // Paints the back children, this widget, then the front children
    public final void paintChildren(Graphics g, int bufferX, int bufferY, int altBufferX, int altBufferY) {
        int count;
        int i;
        Widget child;
        if (this.children[0] != null) {
            count = this.children[0].size();

            // The back list is walked from its end, so with insertChild's ascending order the
            // highest group and zOrder are painted first, and the lowest end up on top of the
            // other back children but under this widget.
            for(i = count - 1; i >= 0; --i) {
                (child = (Widget) this.children[0].elementAt(i)).paintChildren(g, bufferX, bufferY, altBufferX, altBufferY);
            }
        }

        this.paintNode(g, bufferX, bufferY, altBufferX, altBufferY);
        if (this.children[1] != null) {
            count = this.children[1].size();

            // Front children paint in list order, so later entries cover earlier ones.
            for(i = 0; i < count; ++i) {
                (child = (Widget) this.children[1].elementAt(i)).paintChildren(g, bufferX, bufferY, altBufferX, altBufferY);
            }
        }

    }

    private void paintNode(Graphics g, int bufferX, int bufferY, int altBufferX, int altBufferY) {
        ResourceEntry loadedView;
        // A widget still unparsed retries this load on every paint; until the resource has data,
        // it paints with whatever it already has.
        if (!this.parsed && (loadedView = (ResourceEntry) ResourceCache.loadNamed("view_" + this.viewId)) != null && loadedView.data != null) {
            System.out.println("PAINT VIEW IN UPDATE");
            this.parse(loadedView.data);
            // A progress bar registers itself as the actor's mainAction and rereads its progress
            // and color.
            if (this.type == 12) {
                this.scene.mainAction = this;
                this.setScene(this.scene);
            }
        }

        // placed relative to the camera, as a percentage of the screen plus a margin
        if (this.positioned) {
            if (!this.scene.acceptsAction(this)) {
                return;
            }

            // With cameraX 0, percentX 50, a 240-pixel screen and marginX -10, drawX is 110. The
            // buffers are dropped because this position is already relative to the camera.
            this.drawX = this.scene.scene.cameraX + this.percentX * Globals.screenWidth / 100 + this.marginX;
            this.drawY = this.scene.scene.cameraY + this.percentY * Globals.screenHeight / 100 + this.marginY;
            bufferX = 0;
            bufferY = 0;
        }

        if (this.scene != null && Util.debugEnabled) {
            g.setColor(0xff0000);
            g.drawString("" + this.scene.objectId + "-" + this.scene.objectType + " (" + this.scene.getPosX() + ", " + this.scene.getPosY() + ")",
                    this.scene.getPosX(), this.scene.getPosY(), 40);
        }

        // Types 5, 12, 11, 13 and 14 return here, skipping the acceptsAction check and the drawX
        // calculation below; paths and text ignore the buffer offsets.
        if (this.type == 5) {
            this.drawPath(g);
            return;
        }

        if (this.type == 12) {
            this.drawProgressBar(g, bufferX, bufferY);
            return;
        }

        if (this.type == 11) {
            // Text is drawn only for a visible, initialized actor.
            if (this.scene.visible && this.scene.initialized) {
                this.drawText(g);
            }
            return;
        }

        if (this.type == 13) {
            this.updateLabel(bufferX, bufferY);
            return;
        }

        if (this.type == 14) {
            // The attribute painter draws in its own coordinates, so the buffer is applied by
            // translating, and the translation is then undone.
            g.translate(bufferX, bufferY);
            this.scene.scene.getAttributes().paint(g);
            g.translate(-bufferX, -bufferY);
            return;
        }

        if (this.scene != null) {
            if (!this.scene.acceptsAction(this)) {
                return;
            }

            // Percent-positioned widgets keep the drawX and drawY worked out above.
            if (!this.positioned) {
                this.drawX = this.scene.getPosX() + this.posX;
                this.drawY = this.scene.getPosY() + this.posY;
            }

            // objects from the minimum id on use the alternate buffer
            if (this.scene.objectId >= Util.minObjectId) {
                bufferX = altBufferX;
                bufferY = altBufferY;
            }

            // Only images, tiles and animations draw past this point.
            if (this.type == 6) {
                this.drawImages(g, bufferX, bufferY);
                return;
            }

            if (this.type == 7) {
                this.drawTiles(g, bufferX, bufferY);
                return;
            }

            if (this.type == 8) {
                this.drawAnimation(g, bufferX, bufferY);
                return;
            }

        }
    }

    /**
     * Called with a null Graphics, it only advances the clock, and only when no frame was drawn
     * during the current Util.renderCount, so a widget both drawn and advanced in one render does
     * not step twice.
     */
    public final void drawAnimation(Graphics g, int bufferX, int bufferY) {
        if (g != null && this.scene.parent != null) {
            Actor actor = this.scene.parent;
            // Attach mode 1 takes the frame from the parent actor; if the parent gives -1, the
            // widget's own timing is used instead.
            if (this.scene.attachMode == 1) {
                this.frameIndex = actor.getSyncedFrame(this);
                if (this.frameIndex != -1) {
                    this.drawCurrentFrame(g, bufferX, bufferY);
                    return;
                }
            }
        }

        if (g != null || this.frameTick != Util.renderCount) {
            this.advanceFrame();
            if (g != null) {
                this.drawCurrentFrame(g, bufferX, bufferY);
            }
        }
    }

    public final int advanceFrame() {
        if (this.animating && this.frameIndex == -1) {
            this.frameIndex = 0;
            this.startTime = System.currentTimeMillis();

        } else if (this.animating && this.frameDelays != null) {
            // At most one step is taken per call and the clock restarts from now: with 100 ms
            // delays and 350 ms elapsed, frame 0 becomes frame 1 only.
            if (System.currentTimeMillis() - this.startTime > (long) this.frameDelays[this.frameIndex]) {

                this.frameIndex += this.frameStep;

                if (this.frameIndex > this.frames.length - 1) {

                    // Past the last frame, mode 2 wraps to 0 and mode 1 holds the last frame and
                    // resets the actor's state; any other mode leaves frameIndex past the end,
                    // which drawCurrentFrame then skips.
                    if (this.loopMode == 2) {
                        this.frameIndex = 0;
                    } else if (this.loopMode == 1) {
                        this.frameIndex = this.frames.length - 1;
                        this.scene.resetState();
                    }
                }

                this.startTime = System.currentTimeMillis();
            }
        }

        // Stays -1 until an animation has started.
        return this.frameIndex;
    }

    private void drawCurrentFrame(Graphics g, int bufferX, int bufferY) {
        if (this.frames == null) return;
        if (this.frameIndex == -1) return;

        if (this.frameIndex >= 0 && this.frameIndex < this.frames.length) {
            if (this.frames[this.frameIndex] != null && this.frames[this.frameIndex].image != null) {
                int transform;
                // Frames past the end of frameTransforms reuse the first transform.
                if (this.frameIndex < this.frameTransforms.length) {
                    transform = this.frameTransforms[this.frameIndex];
                } else {
                    transform = this.frameTransforms[0];
                }

                if (g != null) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the frame offset places the
                    // frame's top-left corner.
                    this.drawSprite(g, this.frames[this.frameIndex], this.drawX + this.frameOffsetX[this.frameIndex] + bufferX,
                            this.drawY + this.frameOffsetY[this.frameIndex] + bufferY, transform, 20);
                }

                // These record which frame was drawn and in which render, which drawAnimation
                // checks before advancing again.
                this.drawnFrame = this.frameIndex;
                this.frameTick = Util.renderCount;
            }
        } else if (this.viewId == 15881) {
            System.out.println("test");
        }

    }

    /**
     * Reports false while any image this type uses is present but not yet decoded; null entries
     * and other types count as loaded.
     */
    public final boolean isLoaded() {
        if (this.type == 6) {
            if (this.image != null) {
                if (this.image.image == null) {
                    return false;
                }
            } else if (this.frames != null) {
                for (int i = 0; i < this.frames.length; ++i) {
                    if (this.frames[i] != null && this.frames[i].image == null) {
                        return false;
                    }
                }
            }
        }

        if (this.type == 7 && this.image != null && this.image.image == null) {
            return false;
        } else if (this.type == 8 && this.frames != null) {
            for (int i = 0; i < this.frames.length; ++i) {
                if (this.frames[i] != null && this.frames[i].image == null) {
                    return false;
                }
            }
        }

        return true;
    }

    private void drawTiles(Graphics g, int bufferX, int bufferY) {
        if (this.image == null || this.image.image == null) return;

        int imgWidth = this.image.width;
        int imgHeight = this.image.height;

        int yOffset = 0;
        int xOffset = 0;

        // intialise the offsets only if they aren't null
        if (this.frameOffsetX != null) {
            xOffset = this.frameOffsetX[0];
        }
        if (this.frameOffsetY != null) {
            yOffset = this.frameOffsetY[0];
        }

        // Without culling, the whole grid of width columns by height rows is drawn.
        int startRow = 0;
        int endRow = this.height;
        int startColumn = 0;
        int endColumn = this.width;
        int spaceX = this.spaceX;
        int spaceY = this.spaceY;

        // limit the tiles to the visible part of the screen, unless rows or columns are skewed
        if (this.scene.objectId >= Util.minObjectId && this.rowShiftX == 0 && this.columnShiftY == 0) {
            // Integer division gives the first tile under the camera's left edge: cameraX 300,
            // offsetX 0, drawX 100 and 30-pixel tiles with a 2-pixel gap give (300-0-100)/32 = 6;
            // a negative result means the grid starts on screen and is clamped to 0.
            WorldScene camera;

            // first visible column
            if ((startColumn = ((camera = this.scene.scene).cameraX - camera.offsetX - this.drawX) / (imgWidth + spaceX)) < 0) {
                startColumn = 0;
            }

            // last visible column
            if ((endColumn = (camera.cameraX - camera.offsetX + Globals.screenWidth - this.drawX) / (imgWidth + spaceX) + 1) > this.width) {
                // The extra 1 covers a partly visible tile: with a 240-pixel screen the same
                // numbers give 440/32+1 = 14, and any result above width is capped.
                endColumn = this.width;
            }

            // first visible row
            if ((startRow = (camera.cameraY - camera.offsetY - this.drawY) / (imgHeight + spaceY)) < 0) {
                startRow = 0;
            }

            // last visible row
            if ((endRow = (camera.cameraY - camera.offsetY + Globals.screenHeight - this.drawY) / (imgHeight + spaceY) + 1) > this.height) {
                endRow = this.height;
            }
        }

        for (int row = startRow; row < endRow; ++row) {
            int spriteDrawY = this.drawY + row * (imgHeight + this.spaceY) + yOffset;

            for (int column = startColumn; column < endColumn; ++column) {
                // each row is shifted by rowShiftX, each column by columnShiftY
                int spriteDrawX = this.drawX + column * (imgWidth + this.spaceX) + row * this.rowShiftX + xOffset;

                // Every tile uses the first transform; with rowShiftX 4, row 2 sits 8 pixels
                // further right, and with columnShiftY 3, column 5 sits 15 pixels lower.
                this.drawSprite(g, this.image, spriteDrawX + bufferX, spriteDrawY + bufferY + column * this.columnShiftY, this.frameTransforms[0], 20);
            }
        }

    }

    public final boolean contains(int pX, int pY, int rWidth, int rHeight) {
        // The comparisons are strict, so a widget exactly on the rectangle's edge counts as
        // outside.
        return this.getScreenX() > pX && this.getScreenX() < pX + rWidth && this.getScreenY() > pY && this.getScreenY() < pY + rHeight;
    }

    private void drawPath(Graphics g) {
        g.setColor(16720639);

        // Draws count - 1 segments joining consecutive points; fewer than two points draw nothing.
        for(int i = 0; i < this.path.count - 1; ++i) {
            g.drawLine(this.path.getX(i), this.path.getY(i), this.path.getX(i + 1), this.path.getY(i + 1));
        }

    }

    private void drawImages(Graphics g, int bufferX, int bufferY) {
        this.progress = 0;

        if (this.image != null) {
            if (this.image.image != null) {
                // A single image uses the first transform plus the shiftX and shiftY nudge; each
                // frame also adds its own offset.
                this.drawSprite(g, this.image, this.drawX + bufferX + this.shiftX, this.drawY + bufferY + this.shiftY, this.frameTransforms[0], 20);
            }

        } else if (this.frames != null) {
            for(int frameID = 0; frameID < this.frames.length; ++frameID) {

                if (this.frames[frameID] != null && this.frames[frameID].image != null) {

                    // Frames without their own transform use the first one.
                    if (this.frameTransforms.length > frameID) {
                        this.drawSprite(g, this.frames[frameID], this.drawX + this.frameOffsetX[frameID] + this.shiftX + bufferX,
                                this.drawY + this.frameOffsetY[frameID] + this.shiftY + bufferY,
                                this.frameTransforms[frameID], 20);
                    } else {
                        this.drawSprite(g, this.frames[frameID], this.drawX + this.frameOffsetX[frameID] + this.shiftX + bufferX,
                                this.drawY + this.frameOffsetY[frameID] + this.shiftY + bufferY,
                                this.frameTransforms[0], 20);
                    }

                }

            }
        }

    }

    /**
     * Culls against the screen using sprite.radius around the point after the Graphics
     * translation: on a 320-pixel-high screen with radius 16, y 330 is still drawn (330-16 = 314)
     * but y 340 is not (324). Returns whether the sprite was drawn, and updates the counters only
     * for drawn sprites.
     */
    private boolean drawSprite(Graphics g, CachedImage sprite, int x, int y, int transform, int anchor) {
        if (sprite.image != null) {
            int screenY;
            if ((screenY = y + g.getTranslateY()) - sprite.radius <= Globals.screenHeight && screenY + sprite.radius >= 0) {
                int screenX;
                if ((screenX = x + g.getTranslateX()) - sprite.radius > Globals.screenWidth || screenX + sprite.radius < 0) {
                    return false;
                }
            } else {
                return false;
            }

            BuildInfo.skippedFrames += sprite.width * sprite.height;
            ++BuildInfo.paintCount;
            ++this.scene.altTint;
            // Untransformed sprites use altImage when one exists; transformed ones always draw the
            // full main image through drawRegion.
            if (transform == 0) {
                if (sprite.altImage != null) {
                    g.drawImage(sprite.altImage, x, y, anchor);
                } else {
                    g.drawImage(sprite.image, x, y, anchor);
                }
            } else {
                g.drawRegion(sprite.image, 0, 0, sprite.width, sprite.height, transform, x, y, anchor);
            }

            return true;
        } else {
            return false;
        }
    }

    public final int getScreenX() {
        // Actor position plus offset, without camera or buffer offsets.
        return this.scene.getPosX() + this.posX;
    }

    public final int getScreenY() {
        return this.scene.getPosY() + this.posY;
    }

    // keeps children sorted by group, then by zOrder
    public final void insertChild(Widget child) {
        // Both lists are created, even though only one receives the child.
        if (this.children[0] == null) {
            this.children[0] = new Vector(2);
        }
        if (this.children[1] == null) {
            this.children[1] = new Vector(2);
        }

        Vector list = this.children[0];
        // A positive groupId goes to the front list; zero and negative go to the back.
        if (child.scene.groupId > 0) {
            list = this.children[1];
        }

        int index = 0;
        Widget other;

        while(index < list.size()) {
            // Moves past entries with a smaller absolute groupId, or the same absolute groupId and
            // a zOrder no larger, so ties keep insertion order; with entries (group 1, z 5), (1,
            // 9), (2, 0), a child (1, 7) goes in at index 1.
            if (Math.abs((other = (Widget) list.elementAt(index)).scene.groupId) <= Math.abs(child.scene.groupId)
                    && (Math.abs(other.scene.groupId) != Math.abs(child.scene.groupId) || other.zOrder <= child.zOrder)) {
                ++index;
            } else {
                break;
            }
        }

        list.insertElementAt(child, index);
    }

    public final void setPercentPosition(int percentX, int percentY, int marginX, int marginY) {
        // Nothing in this class clears positioned, so the widget stays screen-placed from now on.
        this.positioned = true;
        this.percentX = percentX;
        this.percentY = percentY;
        this.marginX = marginX;
        this.marginY = marginY;
    }

    public final void updatePosition() {
        // Actors on a layer sort by their y plus renderMode; with layer -1 they sort by actor y +
        // posY + baseY, so actor y 100, posY 10 and baseY -20 give 90.
        if (this.scene.layer != -1) {
            this.zOrder = this.scene.getPosY() + this.scene.renderMode;
        } else {
            this.zOrder = this.scene.getPosY() + this.posY + this.baseY;
        }

        this.needsLayout = true;
    }

    // Fields

    public int state = -1;

    // Widget type
    public int type;

    // A widget may include subtypes
    public int subtype;

    // an identifier for the view of the widget
    public int viewId;

    // Basic position object data
    public int posX;
    public int posY;
    public int shiftX;
    public int shiftY;

    // Color of text and progress bars
    public int color;

    public boolean dirty = false;

    private int anchorX;

    // Some widgets use text
    public int fontId = -1;
    public String text;

    // support data:
    private int spaceX;
    private int spaceY;
    private int rowShiftX;
    private int columnShiftY;

    private int width;
    private int height;

    // Animation-related variables
    private long startTime;
    public int frameIndex = -1;
    private int frameStep = 1;

    /**
     * Index of the last frame actually drawn.
     */
    public int drawnFrame;
    /**
     * Util.renderCount at the time of that draw.
     */
    public int frameTick;
    private int[] frameTransforms;

    /**
     * Recomputed in paintNode or drawText before each draw.
     */
    private int drawX;
    private int drawY;
    public int progress;

    private boolean animating;
    private int loopMode;

    // Flag to ask if we need to re-layout stuff
    public boolean needsLayout = true;

    public int zOrder;
    public int baseY;

    public PointLayout path;
    public Actor scene;
    public CachedImage[] frames;
    private CachedImage image;

    public int[] frameOffsetX;
    public int[] frameOffsetY;
    private int[] frameDelays;

    private Font f;
    private boolean outline = true;
    private int outlineColor = 16777215;

    public boolean parsed = false;

    /**
     * [0] holds back children painted below this widget, [1] front children painted above it.
     */
    private Vector[] children = new Vector[2];

    private VideoPlayerThread label;

    /**
     * Offsets of the eight neighbouring pixels, paired by index with outlineDy, used for text
     * outlines.
     */
    public static int[] outlineDx = new int[]{-1,0,1,1,1,0,-1,-1};
    public static int[] outlineDy = new int[]{1,1,1,0,-1,-1,-1,0};

    // Percent attributes
    public boolean positioned = false;
    public int percentX;
    public int percentY;
    public int marginX;
    public int marginY;
}

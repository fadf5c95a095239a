/*
 * The aim marker of an actor (object record 27): a point on an ellipse around the actor. The
 * centre (cx, cy) is an offset from the actor's position and (rx, ry) are the radii. The aim is
 * kept as a unit direction (dirX, dirY); the direction keys turn it and a tap aims it at a point.
 * The aim vector (rx * dirX, ry * dirY) is what getAimX/Y report, and it goes to the server
 * with the position (packet 6) and with every action (packet 7). Packet 27 shows or hides it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OrbitMotion {
    public boolean visible = true;
    private Actor owner;
    private int cx;
    private int cy;
    private int rx;
    private int ry;
    private float dirX = 1.0F;
    private float dirY = 0.0F;

    public OrbitMotion(Actor owner) {
        this.owner = owner;
    }

    public final void setCenter(int x, int y) {
        cx = x;
        cy = y;
    }

    public final void setRadius(int radiusX, int radiusY) {
        rx = radiusX;
        ry = radiusY;
    }

    /**
     * Points the aim the way the held direction keys point (keys 2/4/6/8 and the diagonals
     * 1/3/7/9, with -y up); with no direction key held, or steer false, the aim stays.
     */
    public final void update(int keyMask, boolean steer) {
        if (!steer) {
            return;
        }
        int dx = 0;
        int dy = 0;
        if ((keyMask & Globals.upBit) != 0) {
            dy--;
        }
        if ((keyMask & Globals.downBit) != 0) {
            dy++;
        }
        if ((keyMask & Globals.leftBit) != 0) {
            dx--;
        }
        if ((keyMask & Globals.rightBit) != 0) {
            dx++;
        }
        if ((keyMask & 0x4000) != 0) {
            dx--;
            dy--;
        }
        if ((keyMask & 0x10000) != 0) {
            dx++;
            dy--;
        }
        if ((keyMask & 0x100000) != 0) {
            dx--;
            dy++;
        }
        if ((keyMask & 0x400000) != 0) {
            dx++;
            dy++;
        }
        setDirection(dx, dy);
    }

    /** Aims at a world point, so that the marker lies on the line from the centre to it. */
    public final void aimAt(int worldX, int worldY) {
        float dx = worldX - (owner.posX + cx);
        float dy = worldY - (owner.posY + cy);
        if (rx != 0 && ry != 0) {
            // scale so that (rx * dirX, ry * dirY) is parallel to (dx, dy)
            dx *= ry;
            dy *= rx;
        }
        setDirection(dx, dy);
    }

    private void setDirection(float dx, float dy) {
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length > 0.001F) {
            dirX = dx / length;
            dirY = dy / length;
        }
    }

    public final float getAimX() {
        return rx * dirX;
    }

    public final float getAimY() {
        return ry * dirY;
    }

    /** Draws the marker; g carries only the scene offset, so the camera is taken off here. */
    public final void draw(Graphics g) {
        if (!visible || owner.scene == null) {
            return;
        }
        int x = (int) (owner.posX + cx + getAimX()) - owner.scene.cameraX;
        int y = (int) (owner.posY + cy + getAimY()) - owner.scene.cameraY;
        g.setColor(0xFF0000);
        g.drawArc(x - 4, y - 4, 8, 8, 0, 360);
        g.drawLine(x - 6, y, x + 6, y);
        g.drawLine(x, y - 6, x, y + 6);
    }
}

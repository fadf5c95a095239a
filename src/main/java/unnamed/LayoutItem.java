/*
 * One action slot of a scene (WorldScene.parseCommands, up to 10). Its definition is one line of
 * space-separated fields; the first five are those of an object's action label (Actor.name):
 *   0 slot index, -1 for the first free slot
 *   1 action id, sent in packet 7 when the slot is used
 *   2 caption, drawn at the bottom right while the slot is current; "-" for none
 *   3 icon object type, 0 for none: the icon sprite at the slot's HUD spot
 *   4 text, sent in packet 7 with the action id
 *   5 (optional) animation state the player plays on use, -1 (default) for none
 *   6 (optional) cooldown in ms before the next action, default 0
 *   7 (optional) 1: the caption names an image, img_<caption>, drawn with the count "(n)"
 *   8 (optional) selection-mark object type, drawn over the icon, 0 (default) for none
 * Example: "-1 5 Fire 2001 shot 13 800" takes a free slot that sends action 5 with "shot", shows
 * "Fire" and object type 2001, plays state 13 and waits 800 ms. "#idx n" sets the count (priority).
 * The HUD spot is the scene's "actionbg" object (hudLeft), its record-108 offset for the icon; with a
 * pointer every slot gets its own spot, one hit-rect width of hudLeft apart.
 */
package unnamed;

public final class LayoutItem {
    public String definition;
    public int x;
    public int actionId;
    public String targetName;
    public String text;
    public int width = -1;
    public int height;
    public int priority;
    public boolean enabled;
    public boolean linked;
    public Actor sprite;
    public Actor overlaySprite;
    private WorldScene scene;

    public LayoutItem(String definition, WorldScene scene) {
        this.definition = definition;
        this.scene = scene;
        String[] f = Util.split(definition, " ");
        x = Util.parseInt(f[0]);
        actionId = f.length > 1 ? Util.parseInt(f[1]) : 0;
        targetName = f.length > 2 ? f[2] : "-";
        enabled = !targetName.equals("-");
        int icon = f.length > 3 ? Util.parseInt(f[3]) : 0;
        text = f.length > 4 ? f[4] : "";
        if (f.length > 5) {
            width = Util.parseInt(f[5]);
        }
        if (f.length > 6) {
            height = Util.parseInt(f[6]);
        }
        linked = f.length > 7 && Util.parseInt(f[7]) == 1;
        int mark = f.length > 8 ? Util.parseInt(f[8]) : 0;
        if (icon > 0) {
            sprite = GameManager.createObject(scene, --Util.tempIdCounter, icon, 0, 0, 0);
            sprite.visible = false;
        }
        if (mark > 0) {
            overlaySprite = GameManager.createObject(scene, --Util.tempIdCounter, mark, 0, 0, 0);
            overlaySprite.visible = false;
        }
        disposeSprites();
    }

    public final String getText() {
        return text;
    }

    /** The slot is dropped: its sprites leave the scene. */
    public final void hideSprites() {
        if (sprite != null) {
            sprite.visible = false;
            scene.removeView(sprite.objectId);
        }
        if (overlaySprite != null) {
            overlaySprite.visible = false;
            scene.removeView(overlaySprite.objectId);
        }
    }

    /** Screen coordinates: a visible sprite of this slot lies under the point. */
    public final boolean hitTest(int px, int py) {
        return sprite != null && sprite.visible && sprite.hitTest(px, py)
                || overlaySprite != null && overlaySprite.visible && overlaySprite.hitTest(px, py);
    }

    /** Run every tick: keeps the sprites at the slot's HUD spot, which moves with hudLeft. */
    public final void disposeSprites() {
        Actor hud = scene.hudLeft;
        int sx = 0;
        int sy = Globals.screenHeight - Util.defaultSize * 2;
        int step = Util.defaultSize * 2;
        int iconX = 0;
        int iconY = 0;
        if (hud != null) {
            sx = hud.getPosX();
            sy = hud.getPosY();
            if (hud.drawInfo != null) {
                if (hud.drawInfo.w > 0) {
                    step = hud.drawInfo.w;
                }
                iconX = hud.drawInfo.cols;
                iconY = hud.drawInfo.rows;
            }
        }
        if (Globals.verbose) {
            sx += x * step;
        }
        place(sprite, sx + iconX, sy + iconY);
        place(overlaySprite, sx + iconX, sy + iconY);
    }

    private static void place(Actor a, int px, int py) {
        if (a != null && (a.getPosX() != px || a.getPosY() != py)) {
            a.setPosition(px, py);
        }
    }
}

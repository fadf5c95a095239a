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
 * "Fire" and object type 2001, plays state 13 and waits 800 ms. "#idx n" sets the count.
 * The HUD spot is the scene's "actionbg" object (hudLeft), its record-108 offset for the icon; with a
 * pointer every slot gets its own spot, one hit-rect width of hudLeft apart.
 */
package unnamed;

public final class LayoutItem {
    public String definition;
    public int slotIndex;
    public int actionId;
    public String caption;
    public String text;
    public int useState = -1;
    public int cooldownMs;
    public int count;
    public boolean hasCaption;
    public boolean captionIsImage;
    public Actor sprite;
    public Actor overlaySprite;
    private WorldScene scene;

    public LayoutItem(String definition, WorldScene scene) {
        this.definition = definition;
        this.scene = scene;
        String[] fields = Util.split(definition, " ");
        slotIndex = Util.parseInt(fields[0]);
        actionId = fields.length > 1 ? Util.parseInt(fields[1]) : 0;
        caption = fields.length > 2 ? fields[2] : "-";
        hasCaption = !caption.equals("-");
        int icon = fields.length > 3 ? Util.parseInt(fields[3]) : 0;
        text = fields.length > 4 ? fields[4] : "";
        if (fields.length > 5) {
            useState = Util.parseInt(fields[5]);
        }
        if (fields.length > 6) {
            cooldownMs = Util.parseInt(fields[6]);
        }
        captionIsImage = fields.length > 7 && Util.parseInt(fields[7]) == 1;
        int mark = fields.length > 8 ? Util.parseInt(fields[8]) : 0;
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
        int spotX = 0;
        int spotY = Globals.screenHeight - Util.defaultSize * 2;
        int step = Util.defaultSize * 2;
        int iconX = 0;
        int iconY = 0;
        if (hud != null) {
            spotX = hud.getPosX();
            spotY = hud.getPosY();
            if (hud.drawInfo != null) {
                if (hud.drawInfo.w > 0) {
                    step = hud.drawInfo.w;
                }
                iconX = hud.drawInfo.cols;
                iconY = hud.drawInfo.rows;
            }
        }
        if (Globals.hasPointer) {
            spotX += slotIndex * step;
        }
        place(sprite, spotX + iconX, spotY + iconY);
        place(overlaySprite, spotX + iconX, spotY + iconY);
    }

    private static void place(Actor actor, int px, int py) {
        if (actor != null && (actor.getPosX() != px || actor.getPosY() != py)) {
            actor.setPosition(px, py);
        }
    }
}

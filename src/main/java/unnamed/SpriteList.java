/*
 * Holds one scene's drawable widgets in a growable array. add appends a widget and marks the list
 * and scene dirty. refresh moves widgets whose scene attaches them under a parent action into that
 * parent, then insertion-sorts the rest by zOrder. renderAndPrune paints live widgets with
 * optional parallax, releases removed or dirty ones, and closes the gaps so the first count slots
 * are filled in order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteList {
  /**
   * The number of slots added each time the array fills.
   */
  public static int growStep = 10;
  /**
   * Must be set before add is called, since add marks this scene's viewsDirty.
   */
  public WorldScene scene;
  public Widget[] sprites;
  public int count;
  public boolean dirty = false;

  public SpriteList(int initialCapacity) {
    this.sprites = new Widget[growStep];
  }

  public final void add(Widget sprite)
  {
    if (this.count < this.sprites.length) {
      this.sprites[(this.count++)] = sprite;
      this.dirty = true;
      this.scene.viewsDirty = true;

      return;
    }

    // For example, when all 10 slots are used, the 11th add copies into a 20-slot array.
    Widget[] newArray = new Widget[this.sprites.length + growStep];

    try {
      int i = 0;
      for (int len = this.sprites.length; i < len; i++)
      {
        newArray[i] = this.sprites[i];
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.sprites = newArray;

    this.sprites[(this.count++)] = sprite;
    this.dirty = true;
    this.scene.viewsDirty = true;
  }

  public final int countAlive() {
    int c = 0;
    for (int i = 0; i < this.count; i++) {
      if ((this.sprites[i] != null) && (this.sprites[i].scene != null) &&
        (!this.sprites[i].scene.removed) && (!this.sprites[i].isLoaded())) {
        c++;
      }
    }


    return c;
  }

  public final void refresh() {
    for (int i = 0; i < this.count; i++) {
      // attachMode 1 means the widget belongs under an action of its scene's parent actor; the
      // action is looked up by the widget's state.
      if ((this.sprites[i] != null) && (this.sprites[i].scene != null) &&
        (this.sprites[i].scene.attachMode == 1)) {
        Actor link = this.sprites[i].scene.parent;
        if (link != null) {
          Widget parent = link.findActionByType(this.sprites[i].state);
          if (parent != null) {
            parent.insertChild(this.sprites[i]);
            // Swap-remove: the last widget fills this slot, and i steps back so that widget is
            // checked too. Order here doesn't matter because the sort below follows.
            this.sprites[i] = this.sprites[(this.count - 1)];
            i--;
            this.count -= 1;
          }
        }
      }
    }

    // A stable insertion sort by ascending zOrder, so lower values paint first and equal values
    // keep their order. Walking left stops at a null slot.
    for (int i = 1; i < this.count; i++) {
      Widget temp;
      if ((temp = this.sprites[i]) != null) {
        int loopbreak = 0;
        int j = i - 1;
        while ((j >= 0) && (this.sprites[j] != null))
        {
          if (loopbreak != 0) {
            break;
          }
          if (temp.zOrder < this.sprites[j].zOrder) {
            this.sprites[(j + 1)] = this.sprites[j];
            j--;
          } else {
            loopbreak = 1;
          }
        }
        this.sprites[(j + 1)] = temp;
        temp.needsLayout = false;
      }
    }

    this.dirty = false;
  }

  public final int renderAndPrune(Graphics g, int scrollX, int scrollY, int parallaxX, int parallaxY)
  {
    Widget sprite;
    int removed = 0;
    int px = 0;
    int py = 0;
    for (int i = 0; i < this.count; i++) {
      if ((sprite = this.sprites[i]) == null) {
        removed++;
      } else if ((!sprite.scene.removed) && (!sprite.dirty))
      {
        px = 0;
        py = 0;

        // Parallax applies only in the scene registered as 'game'. The offset is parallax per
        // mille of the widget's distance from the view centre: for example, screenWidth 240,
        // scrollX 0, screen x 200 and parallaxX 500 give px = -(120-200)*500/1000 = 40.
        if (((parallaxX != 0) || (parallaxY != 0)) && (this.scene == GameManager.getScene("game"))) {
          px = -(Globals.screenWidth / 2 + scrollX - sprite.getScreenX()) * parallaxX / 1000;
          py = -(Globals.screenHeight / 2 + scrollY - sprite.getScreenY()) * parallaxY / 1000;
        }

        if (sprite.scene.groupId != 0) {
          sprite.paintChildren(g, scrollX, scrollY, px, py);
        } else {
          sprite.paintChildren(g, scrollX, scrollY, px, py);
        }
      } else {
        // Widgets in a removed scene, or dirty widgets, are released and their slots cleared.
        sprite.release();
        this.sprites[i] = null;
        removed++;
      }
    }

    // Shifts each remaining widget left to just after the last filled slot, keeping their order.
    // Then count and the global activeSprites tally shrink by the number removed.
    if (removed > 0) {
      int gap = 0;
      for (int i = 0; i < this.count; i++) {
        if (this.sprites[i] == null) {
          gap++;
        }
        else if (gap > 0) {
          int j = i - 1;

          while ((j >= 0) && (this.sprites[j] == null)) {
            j--;
          }

          this.sprites[(j + 1)] = this.sprites[i];

          this.sprites[i] = null;
        }
      }

      GameManager.activeSprites -= removed;
      this.count -= removed;
    }

    return removed;
  }
}

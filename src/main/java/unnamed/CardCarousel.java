/*
 * The <2dcontrol> skin: a tabbed menu. Each MenuPanel child is one tab's page, and the TextButton
 * children form the tab bar along the bottom. Only the current panel and the bar are drawn; keys
 * and drags move the selection in the panel (up/down) or switch tabs (left/right).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CardCarousel extends BaseView {
  public Vector panels = new Vector();
  public Vector items = new Vector();
  public int selectedIndex;
  public static int scrollX;
  public BaseView content;
  private int width;
  private int height;
  private int barY;
  private boolean initialized;

  public CardCarousel(int w, int h, ReaderView owner) {
    super(owner);
    width = w;
    height = h;
  }

  public final void layout(int x, int y, int w) {
    if (!initialized) {
      for (int i = 0; i < childCount; i++) {
        if (children[i] instanceof MenuPanel) {
          panels.addElement(children[i]);
        } else if (children[i] instanceof TextButton) {
          items.addElement(children[i]);
        }
      }
      initialized = true;
    }
    int actualWidth = fixedWidth > 0 ? fixedWidth : width;
    bounds.setPosition(x, y);
    bounds.setSize(actualWidth, height);

    // The tab bar shares the width; a tab with a wider fixedWidth makes it scroll (scrollX).
    int barHeight = 0;
    int tabX = x;
    for (int i = 0; i < items.size(); i++) {
      BaseView tab = (BaseView) items.elementAt(i);
      tab.layout(tabX, y, actualWidth / items.size());
      tabX += tab.bounds.width;
      barHeight = Math.max(barHeight, tab.bounds.height);
    }
    barY = y + height - barHeight;
    for (int i = 0; i < items.size(); i++) {
      BaseView tab = (BaseView) items.elementAt(i);
      tab.translate(0, barY - y);
      tab.setHeight(barHeight);
    }
    for (int i = 0; i < panels.size(); i++) {
      MenuPanel panel = (MenuPanel) panels.elementAt(i);
      panel.layout(x, y, actualWidth);
      panel.scrollOffset = barY - y;
    }
    showTab(selectedIndex);
  }

  private void showTab(int index) {
    if (index >= 0 && index < panels.size()) {
      selectedIndex = index;
      content = (BaseView) panels.elementAt(index);
    }
    scrollX = 0;
    if (selectedIndex < items.size()) {
      Bounds tab = ((BaseView) items.elementAt(selectedIndex)).bounds;
      if (tab.x + tab.width > bounds.x + bounds.width) {
        scrollX = tab.x + tab.width - (bounds.x + bounds.width);
      }
    }
  }

  public final void activateSelected() {
    ((MenuPanel) panels.elementAt(selectedIndex)).activateSelected();
  }

  // Only the signs count: dy moves the selection in the current panel, dx switches tabs.
  public final void scroll(int dx, int dy) {
    if (dy != 0 && selectedIndex < panels.size()) {
      ((MenuPanel) panels.elementAt(selectedIndex)).moveSelection(dy);
    }
    if (dx != 0) {
      showTab(selectedIndex + (dx > 0 ? 1 : -1));
    }
  }

  public final void paint(Graphics g) {
    showTab(selectedIndex);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    if (content != null) {
      g.clipRect(bounds.x, bounds.y, bounds.width, barY - bounds.y);
      content.paint(g);
      g.setClip(clipX, clipY, clipW, clipH);
    }
    g.clipRect(bounds.x, barY, bounds.width, bounds.y + bounds.height - barY);
    g.translate(-scrollX, 0);
    for (int i = 0; i < items.size(); i++) {
      BaseView tab = (BaseView) items.elementAt(i);
      if (i == selectedIndex) {
        g.setColor(owner.selectionColor);
        tab.bounds.fill(g);
      }
      tab.paint(g);
    }
    g.translate(scrollX, 0);
    g.setClip(clipX, clipY, clipW, clipH);
  }
}

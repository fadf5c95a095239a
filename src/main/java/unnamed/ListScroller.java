package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable list renderer used as a modal popup.
 * Shows a subset of menu items based on measured row height.
 */
public final class ListScroller {

    /** Screen-space bounds of the list panel. */
    private final Bounds bounds;

    /** Menu currently being displayed. */
    private Select menu;

    public boolean active;

    /** Owning view (parent). */
    private ReaderView owner;

    /** Index of the topmost visible item. */
    private int topIndex;

    /** Total number of items in the list. */
    private int itemCount;

    /** Currently highlighted item. */
    private int selectedIndex;

    /** Number of rows that fit in the panel. */
    private int visibleCount;

    /** Creates bounds and stores owner. */
    public ListScroller(ReaderView owner) {
        bounds = new Bounds();
        this.owner = owner;
    }

    /** Displays a menu below its area, showing at most the given number of rows. */
    public final void show(Select menu, int visibleCount, TextWrapper font) {
        this.menu = menu;
        topIndex = 0;
        selectedIndex = menu.selectedIndex;
        itemCount = this.menu.options.length;
        this.visibleCount =
                visibleCount < itemCount ? visibleCount : itemCount;

        bounds.setPositionFrom(menu.bounds);
        bounds.translate(0, menu.bounds.height);
        bounds.setSize(
                menu.bounds.width,
                (menu.getHeight() - 2) * (this.visibleCount));
        clampScroll();
        active = true;
    }

    private void hide() {
        menu = null;
        active = false;
    }

    public final void handlePress(int touchX, int touchY) {
        if (bounds.contains(touchX, touchY)) {
            int itemH = menu.getHeight() - 2;
            touchY -= bounds.y;
            selectedIndex = topIndex + (touchY / itemH);
            select();
        }
    }

    public final void select() {
        menu.selectedIndex = selectedIndex;
        hide();
    }

    public final void scroll(int direction) {
        if (direction > 0) {
            moveDown();
            return;
        } else if (direction < 0) {
            moveUp();
            return;
        }
    }

    public final void moveUp() {
        selectedIndex--;
        clampScroll();
    }

    public final void moveDown() {
        selectedIndex++;
        clampScroll();
    }

    private void clampScroll() {
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
        }

        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        } else if (selectedIndex >= topIndex + visibleCount) {
            topIndex = selectedIndex - visibleCount + 1;
        }
    }

    public final void paint(Graphics g) {
        if (!active) {
            return;
        }
        int endIndex = topIndex + visibleCount;

        int y = bounds.y;
        int x = bounds.x;
        int w = bounds.width;
        int h = menu.getHeight() - 2;
        g.setClip(x, y, w, h * (endIndex - topIndex + 1));

        String[] items = menu.options;
        TextWrapper font = ReaderView.getFont(2);
        font.setColor(0);
        font.getLineHeight();

        for (int i = topIndex; i < endIndex; i++) {
            Actions.drawButton(g, x + 3, y, w - 6, h, i == selectedIndex);
            font.drawString(items[i], x + 9, y + 3, 0, g);
            y += h;
        }
    }
}

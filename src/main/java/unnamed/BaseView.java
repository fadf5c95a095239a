/*
 * Forms a tree of rectangular views owned by one ReaderView, each with a Bounds, an optional
 * background and border, and a growable child array. layout places children in left-to-right lines
 * with wrapping and alignment, moving whole subtrees with translate and stretching them with
 * setHeight. paint then draws only the children inside the owner's content area. hitTest and
 * collectAll walk the same tree depth-first, and update ORs together the results of every child's
 * update.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BaseView {
    public final Bounds bounds =
        new Bounds();
    public final ReaderView owner;
    public BaseView parent;
    /**
     * Only the first childCount slots are used; the array grows by 10 whenever it is full.
     */
    public BaseView[] children;
    public int childCount;
    /**
     * 0 keeps content at the left or top, 1 centres it and 2 pushes it right or down, as applied
     * by layout and setHeight.
     */
    public int hAlign;
    public int vAlign;
    /**
     * When above 0, it replaces the width the parent offers in layout.
     */
    public int fixedWidth;
    private int backgroundColor;
    public int borderColor;
    public boolean hasBorder;
    private boolean hasBackground;
    public static Class cachedClass;

    /**
     * A hidden child met partway along a line forces a line break in its parent's layout.
     */
    private boolean hidden;

    public BaseView(ReaderView owner) {
        this.owner = owner;
        children =
            new BaseView[10];
        childCount = 0;
        borderColor = 0;
        backgroundColor = 16777215;
        hasBackground = false;
        hasBorder = false;
        hAlign = 0;
        vAlign = 0;
    }

    public final void setBorderColor
        (int color) {
        borderColor = color;
        hasBorder = true;
    }

    public final void setBackgroundColor
        (int color) {
        backgroundColor = color;
        hasBackground = true;
    }

    public final void hide() {
        hidden = true;
    }

    public final void addChild(
        BaseView child) {
        if (childCount ==
            children.length) {
            BaseView[] newChildren =
                new BaseView
                    [childCount +
                         10];
            System.arraycopy
                (children, 0,
                 newChildren, 0,
                 childCount);
            children = newChildren;
        }
        children[childCount] = child;
        childCount++;
        child.parent = this;
    }

    /**
     * Places newChild right after the last slot holding afterChild, or at the end when afterChild
     * is absent, and shifts the later children one place right.
     */
    public final void insertChildAfter(
        BaseView afterChild,
        BaseView newChild) {
        if (childCount ==
            children.length) {
            BaseView[] newChildren =
                new BaseView
                    [childCount +
                         10];
            System.arraycopy
                (children, 0,
                 newChildren, 0,
                 childCount);
            children = newChildren;
        }
        int insertIndex =
            childCount;
        for (int i = 0; i <
             childCount; i++) {
            if (children[i] ==
                afterChild) {
                insertIndex =
                    i + 1;
            }
        }
        int j = childCount;
        while ( j > insertIndex ) {
            children[j] =
                children[j - 1];
            j--;
        }
        children[insertIndex] =
            newChild;
        childCount++;
        newChild.parent = this;
    }

    /**
     * Returns null when target is not inside this view. Otherwise it returns the deepest
     * descendant that contains target, preferring earlier children, or this view when no child
     * does.
     */
    public final BaseView hitTest
        (Bounds target) {
        if (!bounds.
                containsRect(target))
            return null;
        for (int i = 0; i <
             childCount; i++) {
            BaseView hit =
                children[i].
                hitTest
                (target);
            if (hit != null)
                return hit;
        }
        return this;
    }

    /**
     * Pre-order: a parent is added before its children.
     */
    public final void collectAll
        (Vector vector) {
        vector.addElement(this);
        for (int i = 0; i <
             childCount; i++) {
            children[i].collectAll
                (vector);
        }
    }

    // Flows children left to right, wrapping into lines that are aligned by hAlign
    public void layout(int offsetX,
                       int offsetY,
                       int availableWidth) {
        // The position is set even for leaf views; a view with no children keeps whatever size it
        // had.
        bounds.setPosition(offsetX,
                           offsetY);
        if (childCount == 0)
            return;

        int actualWidth =
            fixedWidth > 0 ? fixedWidth :
            availableWidth;
        bounds.setSize(actualWidth,
                       0);

        int xCursor = 0;
        int lineHeight = 0;
        int yCursor = 0;
        int lineChildCount = 0;

        for (int k = 0; k <
             childCount; ) {
            boolean forceNewLine =
                false;
            boolean isLastChild =
                false;
            BaseView child =
                children[k];
            if (child.hidden &&
                xCursor != 0) {
                forceNewLine =
                    true;
            } else {
                int remainingWidth =
                    actualWidth -
                    xCursor;
                // The child is laid out at the cursor with only the remaining line width, then
                // checked for overflow.
                child.layout
                    (offsetX +
                         xCursor,
                     offsetY +
                         yCursor,
                     remainingWidth);
                isLastChild =
                    child.bounds.
                        width >
                    remainingWidth;
                // An overflowing child is still placed when it starts a line, so a child wider
                // than the whole line cannot stall the loop. Otherwise k stays unchanged and the
                // same child is laid out again at the start of the next line.
                boolean fits = (xCursor ==
                                0 &&
                                isLastChild) ||
                    !isLastChild;
                if (fits) {
                    bounds.
                        unionWith
                        (child.bounds);
                    lineHeight =
                        Math.
                            max(lineHeight,
                                child.
                                    bounds.
                                    height);
                    xCursor +=
                        child.bounds.
                            width;
                    ++lineChildCount;
                    ++k;
                }
            }
            // Example: width 100 with a 60-pixel line gives xOffset 40 for hAlign 2 and 20 for
            // hAlign 1. Each child on the line is then stretched to the height of the tallest one.
            if (forceNewLine ||
                isLastChild ||
                k == childCount) {
                int xOffset = 0;
                if (hAlign == 2) {
                    xOffset =
                        actualWidth -
                        xCursor;
                } else if (hAlign ==
                           1) {
                    xOffset =
                        (actualWidth -
                         xCursor) >>
                        1;
                }
                // The line's children are the lineChildCount entries just before k.
                while ( lineChildCount >
                        0 ) {
                    int idx =
                        k -
                        lineChildCount;
                    children[idx].
                        translate
                        (xOffset, 0);
                    children[idx].
                        setHeight
                        (lineHeight);
                    --lineChildCount;
                }
                lineChildCount = 0;
                yCursor +=
                    lineHeight;
                lineHeight = 0;
                xCursor = 0;
            }
        }
    }

    public final void translate(
        int dx, int dy) {
        bounds.translate(dx, dy);
        for (int i = 0; i <
             childCount; i++) {
            children[i].translate
                (dx, dy);
        }
    }

    /**
     * Only ever grows a view, and the extra space goes above the children according to vAlign:
     * growing from 20 to 30 with vAlign 1 moves every child 5 pixels down.
     */
    public final void
    setHeight(int newHeight) {
        int diff =
            newHeight -
            bounds.height;
        if (diff > 0) {
            bounds.height =
                newHeight;
            int offsetY = 0;
            if (vAlign == 1) {
                offsetY = diff >> 1;
            } else if (vAlign ==
                       2) {
                offsetY = diff;
            }
            if (offsetY != 0) {
                for (int i = 0;
                     i <
                         childCount;
                     ++i) {
                    children[i].
                        translate
                        (0,
                         offsetY);
                }
            }
        }
    }

    /**
     * The background goes under the children and the border over them. Children outside the
     * owner's rectangle 0, 0, getContentWidth(), getContentHeight() are skipped, so bounds are
     * compared in that space.
     */
    public void paint(Graphics g) {
        if (hasBackground) {
            g.setColor
                (backgroundColor);
            bounds.fill(g);
        }
        for (int i = 0; i <
             childCount; ++i) {
            if (children[i].bounds.
                    intersects
                        (0, 0,
                         owner.getContentWidth(),
                         owner.getContentHeight())) {
                children[i].paint(g);
            }
        }
        if (hasBorder) {
            g.setColor(borderColor);
            bounds.draw(g);
        }
    }

    /**
     * Every child is updated, even after one reports a change, and the result is true if any child
     * did.
     */
    public boolean update() {
        boolean result = false;
        for (int i = 0; i <
             childCount; i++) {
            boolean childUpdated =
                children[i].update();
            result |=
                childUpdated;
        }
        return result;
    }

    public final int getX() {
        return bounds.x;
    }

    public final int getY() {
        return bounds.y;
    }

    /**
     * Integer halving, so width 7 at x 10 gives 13.
     */
    public final int getCenterX() {
        return bounds.x +
            bounds.width / 2;
    }

    public final int getCenterY() {
        return bounds.y +
            bounds.height / 2;
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError carrying the original message.
     */
    public static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}

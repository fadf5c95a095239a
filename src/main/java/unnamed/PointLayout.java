/*
 * Holds point offsets relative to an owning Actor, together with a bounding box that setPoints
 * recomputes. The getters add the owner's current position, so the points follow the Actor without
 * being rewritten. next allows layouts to be chained.
 */
package unnamed;

/**
 * Holds coordinate arrays of a point layout.
 * Provides absolute coordinate lookup by combining with owner position,
 * and tracks bounding box dimensions.
 */
public final class PointLayout {

    public int[] xs;
    public int[] ys;
    public int count = 0;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;

    public Actor owner;

    public PointLayout next;

    /**
     * An index outside 0 to count - 1 yields -1000000000 instead of throwing.
     */
    public final int getX(int index) {
        if (index >= 0 && index < count) {
            return xs[index] + owner.getPosX();
        }
        return -1000000000;
    }

    public final int getY(int index) {
        if (index >= 0 && index < count) {
            return ys[index] + owner.getPosY();
        }
        return -1000000000;
    }

    /**
     * Each bound lands one unit outside the extreme point: x values {3, 7} give minX 2 and maxX 8.
     * With no points the bounds stay at MAX_VALUE and MIN_VALUE.
     */
    private void computeBounds() {
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;

        for (int i = 0; i < count; i++) {
            int px = xs[i];

            if (px >= maxX) {
                maxX = px + 1;
            }

            if (px <= minX) {
                minX = px - 1;
            }
            int py = ys[i];

            if (py >= maxY) {
                maxY = py + 1;
            }

            if (py <= minY) {
                minY = py - 1;
            }
        }
    }

    /**
     * Stores the given arrays and takes count from xs, so ys must be at least as long.
     */
    public final void setPoints(int[] xs, int[] ys) {
        this.xs = xs;
        this.ys = ys;
        this.count = xs.length;
        computeBounds();
    }
}

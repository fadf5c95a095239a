/*
 * Represents one piece of a menu line, either an icon from a shared table or a run of text. It
 * draws itself at a given position and returns its width, so callers can place pieces side by
 * side. parseItems fills the shared name and image tables once, and image items refer to them only
 * by index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem2 {
    public static int TYPE_IMAGE;
    public static int TYPE_TEXT;

    public int type;
    public boolean finished;
    public int imageIndex;
    public String text;
    public int width;
    public static int padding;
    public static int imageOffset;

    public static String[] imageNames;
    public static CachedImage[] images;

    /**
     * Expects msg to hold a second space-separated token with alternating name and image entries
     * separated by '||', in an even count. Entry i is a name, and entry i+1 selects the image
     * loaded from ResourceCache under "img_" followed by that entry.
     */
    static public void parseItems(
        String msg) {
        String[] parts =
            Util.split(msg, " ");
        String[] items =
            Util.split(parts[1],
                       "||");
        imageNames =
            new String[items.length /
                       2];
        images = new CachedImage
            [items.length / 2];
        for (int i = 0; i <
                 items.length;
             i = i + 2) {
            imageNames[i / 2] =
                items[i];
            // When the image entry begins with '|', that bar belongs to the name: it is appended
            // to the name and dropped from the image key.
            if (items[i + 1].
                    startsWith("|")) {
                imageNames[i / 2] =
                    (new StringBuffer()).
                        append(imageNames[i /
                                          2]).
                        append("|").
                        toString();
                items[i + 1] =
                    items[i +
                              1].
                        substring(1);
            }
            images[i / 2] =
                (CachedImage)
                    ResourceCache.
                    getOrLoadCached
                    ((new StringBuffer()).
                         append("img_").
                         append(items[i +
                                      1]).
                         toString());
        }
    }

    public MenuItem2(
        int imageIndex) {
        this.finished = false;
        this.type = TYPE_IMAGE;
        this.imageIndex = imageIndex;
        // Image items always take padding (15) pixels of width.
        width = padding;
    }

    public MenuItem2(String text,
                     int width) {
        this.finished = false;
        this.type = TYPE_TEXT;
        this.text = text;
        this.width = width;
    }

    public final void appendChar(
        char c, int width) {
        // Text grows one character at a time, and the caller supplies that character's pixel
        // width.
        text = (new StringBuffer()).
            append(text).append(c).
            toString();
        this.width += width;
    }

    public final void finish() {
        finished = true;
    }

    public final int draw(
        Graphics g, int x, int y,
        int height) {
        // Content is centred vertically within height, so an icon taken as imageOffset pixels tall
        // in a 25-pixel row is drawn 5 pixels down. A missing table or image draws nothing but
        // still reports its width.
        if (type == TYPE_IMAGE) {
            if (images != null &&
                images[imageIndex] !=
                null &&
                images[imageIndex].
                image != null) {
                g.
                    drawImage(images[imageIndex].
                                  image,
                              x,
                              y +
                                  (height -
                                   imageOffset) /
                                  2, 20);
            }
        } else {
            g.
                drawString(text, x,
                           y +
                               (height -
                                Attributes.
                                    font.
                                    getHeight()) /
                               2,
                           20);
        }
        return width;
    }

    static {
        TYPE_IMAGE = 1;
        TYPE_TEXT = 2;
        padding = 15;
        imageOffset = 15;
    }
}

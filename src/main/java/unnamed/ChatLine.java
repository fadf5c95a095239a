/*
 * One message of the chat panel (Attributes), in its newest-first list (next leads to the older
 * line). layout cuts the text into rows of MenuItem2 pieces no wider than the given width: a smiley
 * name of MenuItem2.imageNames becomes an image piece, other characters are added to text pieces.
 * draw puts the nick in the panel's left column and the rows right of owner.splitX, and goes on
 * with the older lines above it; containsY tells whether a y lay on this line as last drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatLine {
    public ChatLine next;
    public int height;
    public byte[] nickData;
    private Attributes owner;
    private String nick;
    private String text;
    private Vector rows = new Vector();
    private int rowHeight;
    private int drawnTop = -1;
    private int drawnBottom = -1;

    public ChatLine(Attributes owner, Object ref, String nick, String text) {
        this.owner = owner;
        this.nick = nick;
        this.text = text;
        if (nick != null) {
            nickData = nick.getBytes();
        }
    }

    /** Rows of at most width pixels; a row is one font line high, or an icon high if that is more. */
    public final void layout(Font font, int width) {
        rows.removeAllElements();
        rowHeight = Math.max(font.getHeight(), MenuItem2.imageOffset);
        Vector row = new Vector();
        int rowWidth = 0;
        MenuItem2 piece = null;
        int i = 0;
        while (i < text.length()) {
            int smiley = findSmiley(i);
            MenuItem2 icon = null;
            int w;
            if (smiley >= 0) {
                icon = new MenuItem2(smiley);
                w = icon.width;
            } else {
                w = font.charWidth(text.charAt(i));
            }
            if (rowWidth + w > width && row.size() > 0) {
                rows.addElement(row);
                row = new Vector();
                rowWidth = 0;
                piece = null;
            }
            if (icon != null) {
                row.addElement(icon);
                piece = null;
                i += MenuItem2.imageNames[smiley].length();
            } else {
                if (piece == null) {
                    piece = new MenuItem2("", 0);
                    row.addElement(piece);
                }
                piece.appendChar(text.charAt(i), w);
                i++;
            }
            rowWidth += w;
        }
        if (row.size() > 0 || rows.size() == 0) {
            rows.addElement(row);
        }
        height = rows.size() * rowHeight;
    }

    private int findSmiley(int at) {
        if (MenuItem2.imageNames == null) {
            return -1;
        }
        for (int k = 0; k < MenuItem2.imageNames.length; k++) {
            if (MenuItem2.imageNames[k].length() > 0 && text.startsWith(MenuItem2.imageNames[k], at)) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Draws this line with its bottom at yBottom, then the older lines above it, as long as they
     * fit within the totalHeight above yBottom and below the panel's top.
     */
    public final void draw(Graphics g, int x, int yBottom, int totalHeight) {
        int top = Math.max(owner.y, yBottom - totalHeight);
        int bottom = yBottom;
        for (ChatLine line = this; line != null; line = line.next) {
            if (bottom - line.height < top) {
                line.drawnTop = line.drawnBottom = -1;
            } else {
                line.drawAt(g, x, bottom - line.height);
            }
            bottom -= line.height;
        }
    }

    private void drawAt(Graphics g, int x, int y) {
        drawnTop = y;
        drawnBottom = y + height;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (nick != null) {
            g.setColor(owner.linkColor);
            g.clipRect(x + owner.lineAreaTop, y, owner.nickListHeight, rowHeight);
            new MenuItem2(nick, 0).draw(g, x + owner.lineAreaTop, y, rowHeight);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        g.setColor(owner.textColor);
        for (int r = 0; r < rows.size(); r++) {
            Vector row = (Vector) rows.elementAt(r);
            int px = x + owner.splitX;
            for (int k = 0; k < row.size(); k++) {
                px += ((MenuItem2) row.elementAt(k)).draw(g, px, y + r * rowHeight, rowHeight);
            }
        }
    }

    public final boolean containsY(int y) {
        return drawnTop >= 0 && y >= drawnTop && y < drawnBottom;
    }
}

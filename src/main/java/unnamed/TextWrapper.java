package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class TextWrapper {

    public abstract int getLineHeight();

    public abstract void setBold(boolean bold);

    public abstract void setColor(int color);

    public abstract int getCharWidth(char c);

    public abstract int getStringWidth(String text);

    public abstract void drawString(String text, int x, int y, int anchor, Graphics g);

    public abstract void setOutlineColor(int outlineColor);

    // 1 = vowel, 2 = consonant, 3 = anything else
    private static final int charClass(char c) {
        return "АаЕеЁёИиОоУуЫыЭэЮюЯяAaEeIiOoUuYy".indexOf(c) >= 0 ? 1
                : "БбВвГгДдЖжЗзЙйКкЛлМмНнПпРрСсТтФфХхЦцЧчШшЩщЪъЬьBbCcDdFfGgHhJjKkLlMmNnPpQqRrSsTtVvWwXxZz".indexOf(c) >= 0 ? 2
                : 3;
    }

    public final void drawClipped(String text, int x, int y, int maxWidth, int anchor, Graphics g) {
        int i = 0, width = 0;
        for (; (i < text.length()) && (width + getCharWidth(text.charAt(i)) < maxWidth); i++) {
            width += getCharWidth(text.charAt(i));
        }
        drawString(text.substring(0, i), x, y, anchor, g);
    }

    // Positions where a line may be broken, based on vowel/consonant syllable rules
    private static final int[] breakPositions(String text) {
        int i = text.length();

        int[] positions = new int[i];
        int j = 0;
        int k = 0;
        while (j < i) {
            int m = charClass(text.charAt(j));
            if (m == 3) {
                j++;
                positions[(k++)] = j;
                continue;
            }
            if (j + 1 < i) {
                int n = charClass(text.charAt(j + 1));
                if (n == 3) {
                    j += 2;
                    positions[(k++)] = j;
                    continue;
                }
                if (m == 1) {
                    if (n == 1) {
                        j++;
                        positions[(k++)] = j;
                        continue;
                    }
                    if ((n == 2) && (j == 0)) {
                        j += 2;
                        positions[(k++)] = j;
                        continue;
                    }
                }
                if (j + 2 < i) {
                    int i1 = charClass(text.charAt(j + 2));
                    if (i1 == 3) {
                        j += 3;
                        positions[(k++)] = j;
                        continue;
                    }
                    if ((i1 == 1) && ((m == 1) || ((m == 2) && (n == 2)))) {
                        j++;
                        positions[(k++)] = j;
                        continue;
                    }
                }
            }
            j++;
        }
        int[] result = new int[k];
        System.arraycopy(positions, 0, result, 0, k);
        return result;
    }

    public final String[] wrap(String text, int maxWidth, int maxLines) {
        maxWidth = Math.max(maxWidth, getLineHeight() << 1);
        Vector lines = new Vector();
        int[] breaks = breakPositions(text);
        int length = text.length();
        int lineStart = 0;
        int k = 0;
        int lineWidth = 0;
        int n = 0;
        while ((k < length) && (maxLines != 0)) {
            for (; (lineWidth <= maxWidth) && (k < length); k++) {
                lineWidth += getCharWidth(text.charAt(k));
            }
            k--;
            if (lineWidth <= maxWidth) {
                break;
            }
            int breakAt = -1;
            for (; n < breaks.length; n++) {
                if (breaks[n] > k) {
                    break;
                }
                breakAt = breaks[n];
            }
            if (breakAt < 0) {
                breakAt = k;
            }
            lines.addElement(text.substring(lineStart, breakAt).trim());
            lineStart = breakAt;
            maxLines--;
            lineWidth = 0;
            k = lineStart;
        }
        if (lineStart < length) {
            lines.addElement(text.substring(lineStart));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

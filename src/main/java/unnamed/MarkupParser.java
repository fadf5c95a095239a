/*
 * Parses page markup into a MarkupNode tree: <tag a="v" b='v'>content</tag>, <tag/> and <br>.
 * An element holding only text gets it as value; in mixed content each text run becomes a "font"
 * child. Several top-level pieces, or plain text that is not markup, are wrapped in a "page" root.
 */
package unnamed;

import java.util.Vector;

public final class MarkupParser {
  private final String src;
  private int pos;

  private MarkupParser(String src) {
    this.src = src;
  }

  public static MarkupNode parseElement(String markup) {
    MarkupParser parser = new MarkupParser(markup == null ? "" : markup);
    Vector top = new Vector();
    parser.parseContent(null, top, new Vector());

    MarkupNode root = null;
    for (int i = 0; i < top.size(); i++) {
      Object o = top.elementAt(i);
      if (o instanceof String) {
        if (((String) o).trim().length() > 0) {
          root = null;
          break;
        }
      } else if (root == null) {
        root = (MarkupNode) o;
      } else {
        root = null;
        break;
      }
    }
    if (root == null) {
      root = new MarkupNode("page");
      finish(root, top, true);
    } else if (root.value != null) {
      // PageView renders only the root's children, never its text.
      Vector run = new Vector();
      run.addElement(root.value);
      root.value = null;
      finish(root, run, true);
    }
    return root;
  }

  /**
   * Reads text and elements into items (String or MarkupNode) until the end tag of node, or the
   * end tag of one of the open ancestors (left unread for them), or the end of the input.
   */
  private void parseContent(MarkupNode node, Vector items, Vector open) {
    while (pos < src.length()) {
      int lt = src.indexOf('<', pos);
      if (lt < 0) {
        lt = src.length();
      }
      if (lt > pos) {
        items.addElement(src.substring(pos, lt));
        pos = lt;
        continue;
      }
      if (src.startsWith("</", pos)) {
        int end = src.indexOf('>', pos);
        String name = src.substring(pos + 2, end < 0 ? src.length() : end).trim();
        if (node != null && name.equals(node.name)) {
          pos = end < 0 ? src.length() : end + 1;
          return;
        }
        if (open.contains(name)) {
          return;
        }
        // A stray end tag is dropped.
        pos = end < 0 ? src.length() : end + 1;
      } else {
        items.addElement(parseTag(open));
      }
    }
  }

  private MarkupNode parseTag(Vector open) {
    pos++;
    int start = pos;
    while (pos < src.length() && " />".indexOf(src.charAt(pos)) < 0) {
      pos++;
    }
    MarkupNode node = new MarkupNode(src.substring(start, pos));
    boolean empty = false;
    while (pos < src.length()) {
      char c = src.charAt(pos);
      if (c == '>') {
        pos++;
        break;
      } else if (c == '/') {
        empty = true;
        pos++;
      } else if (c == ' ') {
        pos++;
      } else {
        empty = false;
        start = pos;
        while (pos < src.length() && " =/>".indexOf(src.charAt(pos)) < 0) {
          pos++;
        }
        String key = src.substring(start, pos);
        String value = "";
        skipSpaces();
        if (pos < src.length() && src.charAt(pos) == '=') {
          pos++;
          skipSpaces();
          char q = pos < src.length() ? src.charAt(pos) : ' ';
          int end = src.indexOf(q, pos + 1);
          if (end < 0) {
            end = src.length();
          }
          value = src.substring(pos + 1, end);
          pos = Math.min(end + 1, src.length());
        }
        node.putAttribute(key, value);
      }
    }
    if (!empty && !node.name.equals("br")) {
      Vector items = new Vector();
      open.addElement(node.name);
      parseContent(node, items, open);
      open.removeElementAt(open.size() - 1);
      finish(node, items, false);
    }
    return node;
  }

  private void skipSpaces() {
    while (pos < src.length() && src.charAt(pos) == ' ') {
      pos++;
    }
  }

  /**
   * Whitespace-only text is dropped. Text alone becomes the value unless forceChildren is set;
   * otherwise each text run becomes a "font" child carrying the element's colour.
   */
  private static void finish(MarkupNode node, Vector items, boolean forceChildren) {
    Vector kids = new Vector();
    String text = null;
    int textCount = 0;
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof String) {
        if (((String) o).trim().length() == 0) {
          continue;
        }
        text = (String) o;
        textCount++;
      }
      kids.addElement(o);
    }
    if (!forceChildren && textCount == 1 && kids.size() == 1) {
      node.value = text;
      return;
    }
    if (kids.size() == 0) {
      return;
    }
    node.children = new MarkupNode[kids.size()];
    for (int i = 0; i < kids.size(); i++) {
      Object o = kids.elementAt(i);
      if (o instanceof String) {
        MarkupNode run = new MarkupNode("font");
        run.value = (String) o;
        if (node.getAttribute("color") != null) {
          run.putAttribute("color", node.getAttribute("color"));
        }
        o = run;
      }
      node.children[i] = (MarkupNode) o;
    }
  }
}

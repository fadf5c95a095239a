/*
 * A markup element holding a name, a text value, child nodes and string attributes. getAttribute
 * returns null for any attribute that was not set.
 */
package unnamed;

import java.util.Hashtable;

public final class MarkupNode {
   public final String name;
   private Hashtable attributes;
   public String value;
   public MarkupNode[] children;

   public MarkupNode(String name) {
      this.name = name;
      this.attributes = new Hashtable(3);
   }

   public final void putAttribute(String key, String value) {
      this.attributes.put(key, value);
   }

   public final String getAttribute(String key) {
      return (String)this.attributes.get(key);
   }
}

/*
 * An image kept in a cache under the key "img_" + id, with a reference count that decides when it
 * may be released. It can be built from a key and filled later from encoded bytes, or wrapped
 * around a ready Image. unload hands the kept bytes and slot to TemplateStore.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class CachedImage {
   private int id;
   public Image image;
   public Image mask;
   public int width;
   public int height;
   public int maxSide;
   private byte[] data;
   public int cacheSlot;
   public int refCount;
   public boolean loaded;
   public boolean releasable;

   public CachedImage(String key) {
      this.loaded = false;
      this.releasable = false;
      // Skips the 4-character prefix, so "img_12" gives id 12.
      this.id = Util.parseInt(key.substring(4));
      this.image = null;
   }

   /**
    * Returns false for null bytes or a decode failure. keepData keeps the raw bytes so that unload
    * can pass them on.
    */
   public final boolean loadFromBytes(byte[] bytes, boolean keepData) {
      if (bytes != null) {
         try {
            this.image = Image.createImage(bytes, 0, bytes.length);
         } catch (Exception e) {
            return false;
         }

         if (this.image != null) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
            this.maxSide = this.width;
            if (this.height > this.width) {
               this.maxSide = this.height;
            }

            if (keepData) {
               this.data = bytes;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void unload() {
      TemplateStore.store("img_" + this.id, this.cacheSlot, this.data);
      this.loaded = false;
      // Without keepData, data is already null when it is stored.
      this.data = null;
   }

   public CachedImage(int id, Image image) {
      this.loaded = false;
      this.releasable = false;
      this.id = id;
      this.image = image;
      this.width = image.getWidth();
      this.height = image.getHeight();
      this.maxSide = Math.max(this.width, this.height);
   }

   public final String getKey() {
      return "img_" + this.id;
   }

   public final CachedImage acquire() {
      this.releasable = false;
      ++this.refCount;
      return this;
   }

   /**
    * releasable is set only when the count reaches exactly zero, and acquire clears it again.
    */
   public final void release() {
      --this.refCount;
      if (this.refCount == 0) {
         this.releasable = true;
      }

   }
}

/*
 * An image kept in a cache under the key "img_" + id, with a reference count that decides when it
 * may be released. It can be built from a key and filled later from encoded bytes, or wrapped
 * around a ready Image. save hands the kept bytes and slot to TemplateStore.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class CachedImage {
   private int id;
   public Image image;
   public Image altImage;
   public int width;
   public int height;
   public int radius;
   private byte[] data;
   public int revision;
   public int refCount;
   public boolean dirty;
   public boolean expired;

   public CachedImage(String key) {
      this.dirty = false;
      this.expired = false;
      // Skips the 4-character prefix, so "img_12" gives id 12.
      this.id = Util.parseInt(key.substring(4));
      this.image = null;
   }

   /**
    * Returns false for null bytes or a decode failure. keepData keeps the raw bytes so that save
    * can pass them on.
    */
   public final boolean decode(byte[] bytes, boolean keepData) {
      if (bytes != null) {
         try {
            this.image = Image.createImage(bytes, 0, bytes.length);
         } catch (Exception e) {
            return false;
         }

         if (this.image != null) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
            this.radius = this.width;
            if (this.height > this.width) {
               this.radius = this.height;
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

   public final void save() {
      TemplateStore.store("img_" + this.id, this.revision, this.data);
      this.dirty = false;
      // Without keepData, data is already null when it is stored.
      this.data = null;
   }

   public CachedImage(int id, Image image) {
      this.dirty = false;
      this.expired = false;
      this.id = id;
      this.image = image;
      this.width = image.getWidth();
      this.height = image.getHeight();
      this.radius = Math.max(this.width, this.height);
   }

   public final String getKey() {
      return "img_" + this.id;
   }

   public final CachedImage resolve() {
      this.expired = false;
      ++this.refCount;
      return this;
   }

   /**
    * expired is set only when the count reaches exactly zero, and resolve clears it again.
    */
   public final void dispose() {
      --this.refCount;
      if (this.refCount == 0) {
         this.expired = true;
      }

   }
}

/*
 * A timer that counts only while its epoch matches the shared currentEpoch.
 */
package unnamed;

public final class Timeout {
   public static int currentEpoch = 0;
   public String key;
   public int timeoutMs;
   public String tag;
   public int epoch;
   public long lastTouchMs;

   public Timeout(String key) {
      this.epoch = -1;
      this.lastTouchMs = 0L;
      this.timeoutMs = 0;
      this.key = key;
   }

   public final boolean isExpired() {
      // Example: touched at 1000 with timeoutMs 500, it is expired after 1500. A new one with
      // epoch -1 never expires while currentEpoch is not -1.
      return this.epoch != currentEpoch ? false : this.lastTouchMs + (long)this.timeoutMs < System.currentTimeMillis();
   }

   public final void touch() {
      if (this.epoch == currentEpoch) {
         this.lastTouchMs = System.currentTimeMillis();
      }

   }
}

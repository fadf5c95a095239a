/*
 * Collects packets under a lock on the queue. flush, holding the same lock, passes each queued
 * item in arrival order to the subclass's dispatch and then empties the queue.
 */
package unnamed;

import java.util.Vector;

public abstract class MessageQueue {
  public int lastId;
  public byte[] key;
  public Vector queue;

  public MessageQueue() {
    new Vector();
    this.queue = new Vector();
  }

  public abstract void dispatch(Object item);

  public final void enqueue(PacketBuffer pbuf) {
    // Null packets are dropped.
    if (pbuf == null) {
      return;
    }

    synchronized(this.queue) {
      this.queue.addElement(pbuf);
    }
  }



  public final void flush() {
    int len = this.queue.size();
    int c = 0;

    synchronized (this.queue) {

      len = this.queue.size();

      for (int i = 0; i < len; i++) {
        Object item = this.queue.elementAt(i);
        // dispatch runs while the lock is held, so enqueue calls from other threads block until
        // the flush ends.
        dispatch(item);
      }

      this.queue.removeAllElements();
    }
  }
}

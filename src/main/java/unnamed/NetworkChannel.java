/*
 * Wraps a socket connection, writing outgoing data straight through and buffering incoming bytes
 * in a fixed array from which each receive call decodes at most one varint-length-prefixed packet.
 * The constructor connects at once and keeps any error text in errorMessage. receive reads from
 * the socket when the buffer is drained, a partial packet was seen, or 200 ms have passed, and it
 * compacts the buffer once more than half of it is consumed. The NetworkThread primary channel
 * reads with a different mode flag.
 */
package unnamed;

public final class NetworkChannel
  extends MessageQueue
{
  private SocketClient connection;
  /**
   * One past the last filled byte; readOffset marks the start of the next undecoded packet and
   * never passes it.
   */
  private int bufferEnd;
  private byte[] receiveBuffer;
  private int readOffset;
  public String errorMessage;
  /**
   * Set when only part of a packet is buffered, which forces a socket read on the next receive.
   */
  public boolean retryPending = false;
  private long nextRetryTime;
  
  public NetworkChannel(int id, String host, String port, int bufferSize)
  {
    this.receiveBuffer = new byte[bufferSize];
    this.bufferEnd = 0;
    this.readOffset = 0;
    this.lastId = id;
    this.errorMessage = connect(host, port);
  }
  
  public final boolean isConnected() {
    return this.connection.connected;
  }
  
  public final void dispatch(Object data) {
    // Synchronized so concurrent dispatch calls write one at a time; data for a closed connection
    // is not written.
    synchronized (this) {
      if (!this.connection.connected) {
        if (Util.debug) { System.out.println("Connect close " + this.lastId);
        }
      }
      else this.connection.write(data);
    }
  }
  
  public final int getStatus()
  {
    return this.connection.bytesRead;
  }
  
  public final int getCount() {
    return this.connection.retryCount;
  }
  
  public final Object receive()
  {
    if ((this.bufferEnd == this.readOffset) || (this.retryPending) || (System.currentTimeMillis() > this.nextRetryTime)) {
      int bytesAvailable = this.connection.available(this == NetworkThread.primaryChannel);
      this.nextRetryTime = (System.currentTimeMillis() + 200L);
      this.retryPending = false;
      
      if (bytesAvailable > 0)
      {
        int bytesRead;
        if (this == NetworkThread.primaryChannel) {
          bytesRead = this.connection.read(this.receiveBuffer, this.bufferEnd, 1, bytesAvailable);
        } else
          bytesRead = this.connection.read(this.receiveBuffer, this.bufferEnd, 0, bytesAvailable);
        this.bufferEnd += bytesRead;
      }
    }
    
    if (this.bufferEnd > this.readOffset) {
      int packetSize = PacketBuffer.readVarint(this.receiveBuffer, this.readOffset);
      int headerSize = 1;
      // Counts the varint's bytes: every byte with the high bit set is followed by another, so a
      // length of 300 in base-128 takes two bytes and headerSize becomes 2.
      while ((this.receiveBuffer[this.readOffset + headerSize - 1] & 0x80) != 0) {
        headerSize++;
      }
      // When fewer bytes than the declared length follow the header, nothing is consumed and the
      // packet waits for more data.
      if (packetSize > this.bufferEnd - this.readOffset - headerSize) {
        this.retryPending = true;
        return null;
      }
      PacketBuffer packet = new PacketBuffer();
      this.readOffset += packet.readVarintAt(this.receiveBuffer, this.readOffset);
      
      // shift unread bytes back to the start once half the buffer is consumed
      if (this.readOffset > this.receiveBuffer.length / 2) {
        // Example: with a 1024-byte buffer, readOffset 600 and bufferEnd 700 move the 100 unread
        // bytes to index 0, leaving readOffset 0 and bufferEnd 100.
        if (this.readOffset == this.bufferEnd) {
          this.readOffset = 0;
          this.bufferEnd = 0;
        } else {
          for (int i = this.readOffset; i < this.bufferEnd; i++) {
            this.receiveBuffer[(i - this.readOffset)] = this.receiveBuffer[i];
          }
          this.bufferEnd -= this.readOffset;
          this.readOffset = 0;
        }
      }
      
      return packet;
    }
    
    return null;
  }
  
  public final void close() {
    this.connection.disconnect();
    // With the reference null, no method that uses connection can be called after close.
    this.connection = null;
  }
  
  private String connect(String host, String port) {
    this.connection = new SocketClient();
    String error;
    // Returns null on success, otherwise the error text from SocketClient.connect.
    if ((error = this.connection.connect(host, port)) != null) {
      if (Util.debug) { System.out.println("NETWORK ERROR:" + error);
      }
      return error;
    }
    return null;
  }
}

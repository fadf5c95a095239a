/*
 * Runs forever, receiving datagrams from source and cutting each one into length-prefixed frames.
 * Every frame is handed to GameManager as its own PacketBuffer, which reads from the shared
 * datagram array at its frame's offset.
 */
package unnamed;

import java.util.Vector;

/**
 * Background thread that polls a {@link UdpChannel} for incoming datagrams
 * and enqueues parsed {@link PacketBuffer} objects into
 * {@link GameManager}.
 */
public final class UdpReceiver extends Thread {

    public UdpChannel source;

    public UdpReceiver(UdpChannel source) {
        new Vector();
        this.source = source;
    }

    public final void run() {
        long startTime;
        GameManager.remoteLog("START THREAD UDP");
        while (true) {
            if (source != null) {    
                byte[] data = source.receive();
                
                if (data != null) {
                    int dataLen = data.length;
                    startTime = System.currentTimeMillis();
                    int count = 0;
                    int offset = 0;
                    // Parsing stops at the end of the datagram or at a zero byte where a frame
                    // would start. readVarintAt returns the prefix size plus the payload size, and
                    // a size of zero, or one reaching past the datagram, drops the rest.
                    while (offset < dataLen && data[offset] != 0) {
                        PacketBuffer buffer = new PacketBuffer();
                        int size = buffer.readVarintAt(data, offset);
                        if (size <= 0 || size > dataLen - offset) {
                            break;
                        }
                        buffer.touch();
                        offset += size;
                        // Every queued buffer gets key id 3, which decryptAll passes to
                        // NetworkThread.getData; the payload is still as received when it is
                        // queued.
                        buffer.xorKey = (byte) 3;
                        GameManager.enqueuePacket(buffer);
                        count++;
                    }
                    if (Util.debug) {
                        GameManager.remoteLog("find " + count + " cmd. Process time = "
                                 + (System.currentTimeMillis() - startTime));
                    }
                } 
                // The 40 ms pause runs once per poll only when source is set; with no source the
                // loop only yields.
                BuildInfo.sleepMs(40);
                
                yield();
            }
            yield();
        }
    }
}

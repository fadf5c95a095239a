/*
 * Sends and receives UDP datagrams through a connection opened when the object is built. Outgoing
 * messages arrive through dispatch as PacketBuffer objects, which are copied to a byte array and
 * sent as one datagram. receive blocks for a single incoming datagram of up to 512 bytes.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.UDPDatagramConnection;

public final class UdpChannel extends MessageQueue {
   private DatagramConnection connection = null;

   public UdpChannel(int id, String host, String port) {
      // lastId is an inherited field from MessageQueue, set before connecting.
      this.lastId = id;
      this.connect(host, port);
   }

   /**
    * Any failure, including a connection that is not a UDPDatagramConnection, is logged and leaves
    * connection null.
    */
   private String connect(String host, String port) {
      try {
         GameManager.remoteLog("Start connect to UDP");
         this.connection = (UDPDatagramConnection)Connector.open("datagram://" + host + ":" + port);
         if (this.connection == null) {
            GameManager.remoteLog("DGC is NULL");
         }
      } catch (Exception e) {
         e.printStackTrace();
         GameManager.remoteLog("UDP EXCEPTION connect " + e);
      }

      return null;
   }

   /**
    * Blocks until a datagram arrives; any exception, a null connection's too, is logged and returns null.
    */
   public final byte[] receive() {
      try {
         Datagram datagram = this.connection.newDatagram(512);
         this.connection.receive(datagram);
         byte[] data = new byte[datagram.getLength()];
         System.arraycopy(datagram.getData(), datagram.getOffset(), data, 0, data.length);
         return data;
      } catch (Exception e) {
         e.printStackTrace();
         GameManager.remoteLog("EXCEPTION" + e);
         GameManager.remoteLog("UDP EXCEPTION read" + e);
         return null;
      }
   }

   public final void dispatch(Object message) {
      // The cast sits outside the try, so a message of any other type throws to the caller.
      PacketBuffer packet = (PacketBuffer)message;
      if (Util.logUdp) {
         GameManager.remoteLog("write udp data start " + System.currentTimeMillis());
      }

      try {
         byte[] bytes = packet.copyData();
         if (Util.logUdp) {
            GameManager.remoteLog("write udp data " + bytes.length + " (b)" + System.currentTimeMillis());
         }

         // With no connection the packet is dropped, and a message is logged only when Util.logUdp
         // is set.
         if (this.connection != null) {
            Datagram datagram;
            if ((datagram = this.connection.newDatagram(bytes, bytes.length)) == null) {
               if (Util.logUdp) {
                  GameManager.remoteLog("datagramm is null");
               }
            } else {
               this.connection.send(datagram);
            }

            if (Util.logUdp) {
               GameManager.remoteLog("End send udp data " + System.currentTimeMillis());
            }
         } else if (Util.logUdp) {
            GameManager.remoteLog("DGC is null by send");
         }

      } catch (Exception e) {
         GameManager.remoteLog("UDP write " + e);
         e.printStackTrace();
      }
   }
}

/*
 * Wraps a MIDP socket connection. connect opens the input and output streams, read and available
 * pull incoming bytes, and write encrypts a packet buffer from its mark and sends it. I/O failures
 * are not rethrown: they clear connected, and write also closes the streams, so callers poll
 * connected. connect returns null on success or an error message on failure. Two static helpers
 * convert between Strings and UTF-8 bytes, handling sequences of one to three bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketClient {

  private DataInputStream input;
  private DataOutputStream output;
  public boolean connected;
  public int bytesRead;
  public int retryCount;

  public SocketClient() {
    new Object();
  }

  /**
   * Returns 0 when the stream fails. Timed calls bracket the query with NetworkThread.markStart
   * and markEnd, and markEnd is skipped if available throws.
   */
  public final int available(boolean timed) {
    int result = 0;

    try {
      if (timed) {
        NetworkThread.markStart();
      }

      result = input.available();
      if (timed) {
        NetworkThread.markEnd();
      }
    } catch (Exception e) {
      connected = false;
    }
    return result;
  }

  /**
   * Returns the number of bytes actually read, up to readLength, and adds it to bytesRead. After
   * an error or end of stream it returns 0 and clears connected.
   */
  public final int read(byte[] buf, int offset, int len, int readLength) {
    try {
        int actuallyRead = readStream(this.input, buf, offset, len, readLength);
        if (actuallyRead < 0) {
            // End of stream (-1) is turned into an exception so it takes the same disconnect path
            // as other errors.
            throw new IOException("end of stream");
        }
        this.bytesRead += actuallyRead;
        return actuallyRead;
    } catch (Exception localException) {
        new StringBuffer("Exception: ").append(localException.toString()).toString();
        this.connected = false;
    }
    return 0;
}

	// Only readLength bounds the read; len is not used.
	private static int readStream(InputStream in, byte[] buf, int offset, int len, int readLength) throws IOException {
    int bytes = 0;
    return bytes = in.read(buf, offset, readLength);
}


  public final String write(Object message) {
    PacketBuffer buf = (PacketBuffer) message;

    try {
      // Does nothing while disconnected. The method always returns null, and a failure closes the
      // connection.
      if (this.connected) {
        // Encrypts the buffer in place before its bytes are sent.
        buf.encryptFromMark();

        int off = buf.offset;
        int len = buf.getAbsoluteEnd();

        // Sends getAbsoluteEnd as the byte count, starting at buf.offset.
        this.output.write(buf.data, off, len);
        this.output.flush();
      }
      return null;

    } catch (Exception ex) {
      ex.printStackTrace();
      disconnect();
      return null;
    }
  }

  public final String connect(String ip, String port) {
    try {
      // The inner catch gives a SecurityException, which the platform throws when network
      // permission is refused, its own message. Other failures fall through to the outer catch.
      try {
        if (Util.debug) {
          System.out.println("connect " + ip + ":" + port);
        }

        StreamConnection conn = (StreamConnection) Connector.open( "socket://" + ip + ":" + port, Connector.READ_WRITE );
        this.input = conn.openDataInputStream();
        this.output = conn.openDataOutputStream();

        connected = true;
        return null;

      }  catch (SecurityException secEx) {
        String err = "Security Exception ";

        secEx.printStackTrace();
        this.connected = false;

        return err;
      }
    } catch (Exception ie) {
      String err = "Error trying to connect to server, aborting... ";

      ie.printStackTrace();
      this.connected = false;

      return err;
    }
  }

  public final void disconnect() {
    // Acts only while connected, and flushes pending output before closing.
    if (this.connected) {
      try {
        if (this.output != null) {
          this.output.flush();
          this.output.close();
        }
        if (this.input != null) {
          this.input.close();
        }
        this.connected = false;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Decodes length bytes starting at offset. In lenient mode each bad sequence becomes '?';
   * otherwise UTFDataFormatException is thrown. Four-byte sequences are not decoded into
   * characters.
   */
  public static String decodeUtf8(byte[] data, int offset, int length, boolean lenient) throws UTFDataFormatException {
    StringBuffer sb = new StringBuffer();
    try {
      int i = offset;
      for (;;) {
        if (i < offset + length) { // check if we're still inside bytes
          byte b1 = data[i];
          int group = b1 & 0x80;
          // A clear top bit means a single ASCII byte: for example, 0x41 gives 'A'.
          if (group == 0) {
            // 1-byte group
            sb.append((char) b1);
          } else if ((b1 & 0xe0) == 0xc0) {
            // 2-byte group
            i++;
            byte b2 = data[i];
            group = b2 & 0xc0;
            if (group == 0x80) {
              // For example, C3 A9 gives (0x03<<6)|0x29 = 0xE9, 'é'.
              sb.append((char) (((b1 & 0x1f) << 6) | (b2 & 0x3f)));
            } else {
              if (lenient) {
                sb.append("?");
                // Steps back so the bad byte is read again as the start of the next group.
                i--;
              } else {
                throw new UTFDataFormatException("Illegal 2-byte group");
              }
            }
          } else if ((b1 & 0xf0) == 0xe0) {
            // 3-byte group
            i++;
            byte b2 = data[i];
            i++;
            byte b3 = data[i];

            // Packs the top two bits of both continuation bytes; 0x8080 means both have the form
            // 10xxxxxx.
            group = ((b2 & 0xc0) << 8) | (b3 & 0xc0);

            if (group == 0x8080) {
              // For example, E2 82 AC gives (2<<12)|(2<<6)|0x2C = 0x20AC, the euro sign.
              sb.append((char) (((b1 & 0x0f) << 12) | ((b2 & 0x3f) << 6) | (b3 & 0x3f)));
            } else {
              if (lenient) {
                sb.append("?");
                // Steps back so both trailing bytes are read again as new groups.
                i -= 2;
              } else {
                throw new UTFDataFormatException("Illegal 3-byte group");
              }
            }
          } else if ((b1 & 0xf0) == 0xf0 || (b1 & 0xc0) == 0x80) {
            // 4-byte lead byte or stray continuation byte
            if (lenient) {
              sb.append("?");
            } else {
              throw new UTFDataFormatException("Illegal first byte of a group");
            }
          }

          i++;
          continue;
        } else {
          break;
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      if (lenient) {
        sb.append("?");
      } else {
        throw new UTFDataFormatException("Unexpected EOF");
      }
    }
    return sb.toString();
  }

  public static byte[] toUtf8Bytes(String string) {
    byte[] b = encodeUtf8(string);
    return b;
  }

  /**
   * Like the modified UTF-8 of DataOutputStream.writeUTF: U+0000 becomes C0 80, so the output has
   * no zero byte. Chars up to 0x7F take one byte, up to 0x7FF two bytes, and all others three.
   */
  private static byte[] encodeUtf8(String string) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c >= 0x0001 && c <= 0x007f) {
        baos.write(c);
      } else if (c == 0x0000 || (c >= 0x0080 && c < 0x0800)) {
        // For example, 'é' (0xE9) gives 0xC0|3 = 0xC3, then 0x80|0x29 = 0xA9.
        baos.write((byte) (0xc0 | 0x1f & c >> 6));
        baos.write((byte) (0x80 | 0x3f & c));
      } else {
        baos.write((byte) (0xe0 | 0xf & c >> 12));
        baos.write((byte) (0x80 | 0x3f & c >> 6));
        baos.write((byte) (0x80 | 0x3f & c));
      }
    }
    byte[] b = baos.toByteArray();
    return b;
  }
}

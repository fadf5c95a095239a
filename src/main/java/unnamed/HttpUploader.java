/*
 * Builds a multipart/form-data body for a page POST. It does no I/O: ReaderView sends body and
 * boundary through ResourceCache.sendUpload. body is null when the next load is a plain GET.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class HttpUploader {
  public byte[] body;
  public String boundary;
  private ByteArrayOutputStream stream;

  public HttpUploader(String boundary) {
    this.boundary = boundary;
  }

  public final void newBoundary() {
    boundary = String.valueOf(System.currentTimeMillis());
    stream = new ByteArrayOutputStream();
  }

  private void writePart(String name, String extra, byte[] data) {
    String header = "--" + boundary + "\r\ncontent-disposition: form-data; name=\"" + name + "\"" + extra + "\r\n\r\n";

    try {
      stream.write(header.getBytes());
      stream.write(data);
      stream.write("\r\n".getBytes());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void addField(String name, String value) {
    writePart(name, "", SocketClient.toUtf8Bytes(value == null ? "" : value));
  }

  public final void addFile(String name, byte[] data) {
    writePart(name, "; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg", data);
  }

  public final void endForm() {
    try {
      stream.write(("--" + boundary + "--\r\n").getBytes());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    body = stream.toByteArray();
  }

  // Called once the request is sent, so the next load is a GET again.
  public final void startForm() {
    body = null;
  }
}

/*
 * One multipart form the client uploaded to the stand-in server (not the game's real servers):
 * the start-up form (kind 4) or a page form (kind 2), with its text fields and file parts.
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FormPost {
    public final int kind;
    public final String url;
    public final String boundary;
    public final Map<String, String> fields = new LinkedHashMap<String, String>();
    public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    FormPost(int kind, String url, String boundary, byte[] body) {
        this.kind = kind;
        this.url = url;
        this.boundary = boundary;
        Wire.parseMultipart(body, boundary, this);
    }

    public String toString() {
        return "form kind " + kind + " " + url + " " + fields + " files " + files.keySet();
    }
}

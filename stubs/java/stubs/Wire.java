/*
 * Wire codec of the stand-in server (not the game's real servers): the client's varints
 * (PacketBuffer.writeVarint/readRawVarint), NUL-terminated strings, length-prefixed frames,
 * the plain-text token form used by the data files and the console, and multipart bodies.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Wire {
    /** Token for the single byte 0x40, which the client reads as "no value" (16777215). */
    static final Object NO_VALUE = new Object() { public String toString() { return "~"; } };

    private Wire() {
    }

    /** First byte: bit 7 more, bit 6 sign, 6 value bits; then 7 value bits a byte. */
    static void varint(ByteArrayOutputStream out, int v) {
        int magnitude = Math.abs(v);
        int b = (magnitude & 63) | (v < 0 ? 64 : 0);
        magnitude >>>= 6;
        while (magnitude != 0) {
            out.write(b | 128);
            b = magnitude & 127;
            magnitude >>>= 7;
        }
        out.write(b);
    }

    /** Reads a varint at pos[0] and advances it; a lone 0x40 gives 16777215 as in the client. */
    static int readVarint(byte[] data, int[] pos) {
        int b = data[pos[0]++] & 0xFF;
        boolean neg = (b & 64) != 0;
        b &= 0xBF;
        if (neg && b == 0) {
            return 16777215;
        }
        int v = b & 63;
        int shift = 6;
        while ((b & 128) != 0) {
            b = data[pos[0]++] & 0xFF;
            v |= (b & 127) << shift;
            shift += 7;
        }
        return neg ? -v : v;
    }

    /** Integer → varint, String → UTF-8 + NUL, byte[] → raw, NO_VALUE → 0x40. */
    static byte[] encode(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof Integer) {
                varint(out, (Integer) f);
            } else if (f instanceof String) {
                byte[] utf8 = ((String) f).getBytes(StandardCharsets.UTF_8);
                out.write(utf8, 0, utf8.length);
                out.write(0);
            } else if (f instanceof byte[]) {
                out.write((byte[]) f, 0, ((byte[]) f).length);
            } else if (f == NO_VALUE) {
                out.write(64);
            } else {
                throw new IllegalArgumentException("field " + f);
            }
        }
        return out.toByteArray();
    }

    /** varint(len) + payload; the client reads a prefix of up to 4 bytes. */
    static byte[] frame(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, payload.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /**
     * Text form: whitespace-separated tokens; an integer is a varint, "quoted text" a string
     * (escapes \" \\ \n), ~ the no-value byte 0x40; # starts a comment to the end of the line.
     */
    static List<Object> parse(String text) {
        List<Object> out = new ArrayList<Object>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && text.charAt(i) != '"') {
                    char d = text.charAt(i++);
                    if (d == '\\' && i < n) {
                        d = text.charAt(i++);
                        d = d == 'n' ? '\n' : d;
                    }
                    sb.append(d);
                }
                if (i >= n) {
                    throw new IllegalArgumentException("unterminated string");
                }
                i++;
                out.add(sb.toString());
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                String tok = text.substring(start, i);
                out.add(tok.equals("~") ? NO_VALUE : (Object) Integer.valueOf(tok));
            }
        }
        return out;
    }

    static byte[] encodeText(String text) {
        return encode(parse(text).toArray());
    }

    /** Splits a multipart/form-data body into fields (UTF-8 text) and file parts (raw bytes). */
    static void parseMultipart(byte[] body, String boundary, FormPost post) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = all.split(java.util.regex.Pattern.quote("--" + boundary), -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("\r\n")) {
                part = part.substring(2);
            }
            int split = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            // each part ends with CRLF; the client's closing "\r\n--B--" adds one more to the last
            for (int cut = i + 1 < parts.length && parts[i + 1].startsWith("--") ? 2 : 1; cut > 0
                    && value.endsWith("\r\n"); cut--) {
                value = value.substring(0, value.length() - 2);
            }
            String name = attribute(head, "name");
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (attribute(head, "filename") != null) {
                post.files.put(name, bytes);
            } else {
                post.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String key) {
        int at = head.indexOf(" " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }
}

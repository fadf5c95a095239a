/*
 * One packet the stand-in server (not the game's real servers) received from the client: its
 * channel (1 game, 2 content), code and raw payload after the code, with a small reader for tests
 * and the fields decoded by the client's known layouts for printing.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Packet {
    public final int channel;
    /** The first varint; -1 for an empty frame (packet 7 sent without a focus id). */
    public final int code;
    public final byte[] payload;
    public final long time = System.currentTimeMillis();
    private final int[] pos = { 0 };
    private final List<Object> fields = new ArrayList<Object>();
    boolean taken;

    Packet(int channel, byte[] frame) {
        this.channel = channel;
        int[] cursor = { 0 };
        this.code = frame.length == 0 ? -1 : Wire.readVarint(frame, cursor);
        this.payload = java.util.Arrays.copyOfRange(frame, cursor[0], frame.length);
        decode();
        rewind();
    }

    public int readVarint() {
        return Wire.readVarint(payload, pos);
    }

    /** Bytes up to NUL; UTF-8 for chat (10) and prompt answers (13), else one char a byte. */
    public String readString() {
        int start = pos[0];
        while (payload[pos[0]] != 0) {
            pos[0]++;
        }
        String s = new String(payload, start, pos[0] - start,
                code == 10 || code == 13 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        pos[0]++;
        return s;
    }

    public byte[] readBytes(int n) {
        byte[] b = java.util.Arrays.copyOfRange(payload, pos[0], pos[0] + n);
        pos[0] += n;
        return b;
    }

    public int remaining() {
        return payload.length - pos[0];
    }

    public void rewind() {
        pos[0] = 0;
    }

    /** Fields after the code: Integer, String or byte[] (upload body). */
    public List<Object> fields() {
        return Collections.unmodifiableList(fields);
    }

    public Object field(int i) {
        return fields.get(i);
    }

    public int intField(int i) {
        return (Integer) fields.get(i);
    }

    public String stringField(int i) {
        return (String) fields.get(i);
    }

    private static String layout(int channel, int code) {
        switch (code) {
        case 11: return "sssss";
        case 18: return "vv";
        case 100: return channel == 2 ? "vs" : null;
        }
        if (channel != 1) {
            return null;
        }
        switch (code) {
        case 1: return "vsvvvsss";
        case 6: return "vvvvvvv";
        case 7: return "vvvvvs";
        case 8: case 10: return "s";
        case 13: return "vs";
        case 14: return "v";
        case 15: case 17: return "vv";
        case 16: return "vvvs";
        }
        return null;
    }

    private void decode() {
        String types = layout(channel, code);
        try {
            for (int i = 0; types != null && i < types.length(); i++) {
                fields.add(types.charAt(i) == 'v' ? (Object) readVarint() : readString());
            }
            if (code == 100 && remaining() > 0) {
                fields.add(readString());
                int n = readVarint();
                fields.add(n);
                fields.add(readBytes(n));
            }
        } catch (RuntimeException e) {
            fields.add("<short packet>");
        }
        if (remaining() > 0) {
            fields.add(readBytes(remaining()));
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("ch" + channel + " <- " + code);
        for (Object o : fields) {
            sb.append(' ');
            if (o instanceof String) {
                sb.append('"').append(((String) o).replace("\r\n", "\\r\\n")).append('"');
            } else if (o instanceof byte[]) {
                sb.append("<").append(((byte[]) o).length).append(" bytes>");
            } else {
                sb.append(o);
            }
        }
        return sb.toString();
    }
}

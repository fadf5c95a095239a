/*
 * Frames and parses binary messages. After allocate, payload bytes are written from index 4 of
 * data; finish then stores the payload length as a 1- to 3-byte prefix in the bytes just before it
 * and moves offset back to that prefix, so copyData returns prefix plus payload. For reading,
 * readVarintAt decodes a prefix inside a larger array and points offset and length at the payload
 * behind it, and the read methods then advance position through that payload. Numbers use a
 * variable-length form: the first byte holds a sign flag and a base-64 digit, and later bytes hold
 * base-128 digits. Payload bytes can be XORed with a key that NetworkThread returns for xorKey.
 */
package unnamed;

/**
 * Packet buffer with variable-length integer encoding, used for reading
 * and writing network data. Supports plain and scaled values and XOR
 * encryption with a key.
 */
public final class PacketBuffer {

    public byte[] data;

    /**
     * Start of the frame or payload inside data: 4 after allocate, 1 to 3 after finish, and just
     * past the prefix after readVarintAt.
     */
    public int offset;

    /**
     * Cursor counted from offset by every read and write method, so it is also the number of
     * payload bytes read or written so far.
     */
    public int position;

    /** Position saved by saveMark; encryptFromMark starts here. */
    private int mark;

    public byte xorKey;

    /**
     * Byte count covered by hasRemaining, decryptAll and dumpBytes: data.length after setData, and
     * the decoded prefix value after readVarintAt.
     */
    private int length;

    /**
     * Per-digit multipliers. The first byte of a number carries a base-64 digit and each later
     * byte a base-128 digit, so readRawVarint's factor runs 1, 64, 8192 and so on.
     */
    public static int[] bases = new int[] { 1, 64, 128, 128, 128, 128, 128 };

    /**
     * Place values of prefix bytes 0 to 3, equal to the running products of bases; the four
     * entries cap the prefix that readVarintAt will read at four bytes.
     */
    public static int[] wideBases = new int[] { 1, 64, 8192, 1048576 };

    public PacketBuffer() {

    }

    public final void touch() {
        @SuppressWarnings("unused")
        long currentTime = System.currentTimeMillis();
    }

    public final void saveMark() {
        mark = position;
    }

    /**
     * After finish this is the whole frame length, prefix included: a 100-byte payload leaves
     * offset at 2, giving 100 + 4 - 2 = 102.
     */
    public final int getAbsoluteEnd() {
        return position + (4 - offset);
    }

    public final void setData(byte[] data) {
        this.data = data;
        length = data.length;
    }

    /**
     * XORs the length bytes from offset with the key, restarting the key at its first byte, so
     * after readVarintAt it covers exactly the payload. XOR reverses itself, and a null key leaves
     * the bytes unchanged.
     */
    public final void decryptAll() {
        byte[] key = NetworkThread.getData(xorKey);
        int keyIdx = 0;

        if (key != null) {
            int keyLen = key.length;

            for (int i = 0; i < length; i++) {
                data[offset + i] ^= key[keyIdx];
                keyIdx = (keyIdx + 1) % keyLen;
            }

        }
    }

    public final void dumpBytes() {
        for (int i = 0; i < length; i++) {
            System.out.print(data[offset + i] + " ");
        }

    }

    /**
     * Uses the fixed index 4 rather than offset, which matches the payload start set by allocate
     * and stays valid after finish. Only bytes written since saveMark change, with the key
     * restarting at index 0 from the mark.
     */
    public final void encryptFromMark() {
        byte[] key = NetworkThread.getData(xorKey);
        int keyIdx = 0;

        if (key != null) {
            int keyLen = key.length;

            for (int i = mark; i < position; i++) {
                data[(4 + i)] ^= key[keyIdx];
                keyIdx = (keyIdx + 1) % keyLen;
            }

        }
    }

    /**
     * Decodes a prefix without touching any fields. It keeps reading while the 0x80 continuation
     * bit is set, so the caller must make sure a byte without that bit follows.
     */
    public static int readVarint(byte[] data, int offset) {
        int n = 0;
        int size = 0;
        n += (data[(offset + 0)] & 0x7F) * bases[0];

        while ((data[(offset + size)] & 0x80) != 0) {
            size++;
            n += (data[(offset + size)] & 0x7F) * wideBases[size];
        }

        return n;
    }

    /**
     * Decodes the prefix at offset and repoints this buffer at the payload after it, sharing the
     * caller's array. For bytes 0xA4 0x01 at offset 10: n = 36 + 1 * 64 = 100, size = 1, offset
     * becomes 12, and 102 is returned as the full frame size. The loop also stops at four bytes or
     * at the array end.
     */
    public final int readVarintAt(byte[] data, int offset) {
        this.data = data;
        int n = 0;
        int size = 0;
        n += (data[(offset + 0)] & 0x7F) * wideBases[0];

        while ((data[(offset + size)] & 0x80) != 0
                && size + 1 < wideBases.length
                && offset + size + 1 < data.length) {
            size++;
            n += (data[(offset + size)] & 0x7F) * wideBases[size];
        }

        position = 0;
        length = n;
        this.offset = (offset + size + 1);

        if (n < 0) {
            System.out.println("!!!!");
        }

        return n + size + 1;
    }

    public final void reset() {
        allocate(1024);
    }

    public final void allocate(int size) {
        data = new byte[size];
        offset = 4;
        position = 0;
    }

    /**
     * The result has getAbsoluteEnd bytes; call it after finish, or offset still points at 4 and
     * the prefix is left out.
     */
    public final byte[] copyData() {
        byte[] result = new byte[position + 4 - offset];
        int i = offset;

        // header bytes from offset up to 3, payload from 4 up to 4 + position - 1
        while (i < position + 4) {
            result[i - offset] = data[i];
            i++;
        }

        return result;
    }

    /**
     * Writes the prefix so that it ends at index 3, directly before the payload. For n = 100:
     * data[2] = (100 % 64) | 0x80 = 0xA4, data[3] = 100 / 64 = 1, and offset becomes 2. readVarint
     * decodes this back to 36 + 64 = 100.
     */
    public final void finish() {
        int n = position;

        if (n <= 63) {
            data[3] = (byte) n;
            offset = 3;
        } else if (n <= 8191) {
            data[2] = (byte) ((byte) (n % bases[1]) | 0x80);
            data[3] = (byte) ((n / bases[1]) % bases[2]);
            offset = 2;
        } else {
            data[1] = (byte) ((byte) (n % bases[1]) | 0x80);
            data[2] = (byte) (((n / bases[1]) % bases[2]) | 0x80);
            data[3] = (byte) ((n / bases[1] / bases[2]) % bases[3]);
            offset = 1;
        }
    }

    public final void readBytes(byte[] out, int outOffset, int size) {
        for (int i = 0; i < size; i++) {
            out[outOffset + i] = data[(offset + position++)];
        }

    }

    public final boolean hasRemaining() {
        return position < length ? true : false;
    }

    /**
     * Scans for the 0 terminator, decodes the bytes before it through SocketClient.decodeUtf8 and
     * moves position past the terminator. If any exception occurs, for example when no terminator
     * exists before the array end, the stack trace is printed, "" is returned and position stays
     * put.
     */
    public final String readString() {
        String res = "";

        try {
            int width = 0;
            while (data[(offset + position + width)] != 0) {

                width++;
            }

            res = SocketClient.decodeUtf8(data, offset + position, width, true);
            position = position + width + 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    public final byte readByte() {
        return data[(offset + position++)];
    }

    public final String readFixedString(int size) {
        String res = "";

        try {
            res = SocketClient.decodeUtf8(data, offset + position, size, true);
            position += size;

        } catch (Exception ex) {

            ex.printStackTrace();
        }
        return res;
    }

    /**
     * 16777215 is the value readRawVarint returns for a lone sign byte, and it is passed through
     * unscaled; any other value is multiplied by Util.scaleFactor.
     */
    public final int readScaledInt() {
        int n = readRawVarint();

        if (n != 16777215) {
            n = (int) (n * Util.scaleFactor);
        }

        return n;
    }

    /**
     * Reads one number. For -100 the bytes are 0xE4 0x01. The 0x40 flag in the first byte sets the
     * sign and is cleared, leaving 0xA4; the loop adds 36 * 1, and the last byte adds 1 * 64,
     * giving 100, which is then negated. A first byte of exactly 0x40 returns the 16777215 marker.
     */
    public final int readRawVarint() {
        int factor = 1;
        int index = 0;
        int sign = 0;
        int result = 0;

        byte b = data[(offset + position++)];

        if ((b & 0x40) != 0) {
            sign = 1;
            b = (byte) (b & 0xBF);
            if (b == 0) {
                result = 16777215;
                return result;
            }
        }

        // The factor is multiplied before each digit is added, so the first digit is weighted 1,
        // the second 64 and the third 8192.
        while ((b & 0x80) != 0) {
            factor *= bases[(index++)];
            result += (b & 0x7F) * factor;
            b = data[(offset + position++)];
        }
        factor *= bases[index];
        result += (b & 0x7F) * factor;

        if (sign != 0)
            result *= -1;

        return result;
    }

    /**
     * Each char is cut to its low 8 bits. Copying stops once only one byte remains in data, which
     * keeps room for the 0 terminator that readString scans for.
     */
    public final void writeString(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (offset + position < data.length - 1) {
                data[(offset + position++)] = (byte) str.charAt(i);
            }
        }

        data[(offset + position++)] = 0;
    }

    /**
     * Writes the bytes from SocketClient.toUtf8Bytes and then a 0 terminator, the form that
     * readString reads back.
     */
    public final void writeEncodedString(String str) {
        byte[] src = SocketClient.toUtf8Bytes(str);
        for (int i = 0; i < src.length; i++) {
            data[(offset + position++)] = src[i];
        }

        data[(offset + position++)] = 0;
    }

    public final void writeBytes(byte[] src, int srcOffset, int size) {
        for (int i = 0; i < size; i++) {
            data[(offset + position++)] = src[(i + srcOffset)];
        }

    }

    /**
     * Divides by Util.scaleFactor only when Util.scaleEnabled is set; otherwise the value is
     * written as given.
     */
    public final void writeScaledVarint(int value) {
        if (Util.scaleEnabled) {
            writeVarint((int) (value / Util.scaleFactor));
        } else {
            writeVarint(value);
        }
    }

    /**
     * The sign flag 64 and the digits are ORed into place, so the target bytes must start at zero,
     * as they do in an array fresh from allocate. For 100: 100 >= 64 writes (36 | 0x80) and leaves
     * 1, then 1 < 128 writes 1, for two bytes.
     */
    public final void writeVarint(int value) {
        int index = 1;
        if (value < 0) {
            value = -value;
            data[(offset + position)] = (byte) 64;
        }

        while (value >= bases[index]) {
            data[(offset + position)] = (byte) (data[(offset + position)]
                    | (byte) ((byte) (value % bases[index]) | 0x80));
            position += 1;
            value /= bases[index];
            index++;
        }

        data[(offset + position)] = (byte) (data[(offset + position)]
                | (byte) (value % bases[index]));
        position += 1;
    }
}

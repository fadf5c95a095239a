/*
 * One named resource of the cache ("obj_", "view_", "world_" or "snd_" and an id): its bytes, its
 * revision and whether it must still be saved to the RMS store. A placeholder (cached) has no
 * bytes yet and waits for the server's batch.
 */
package unnamed;

public final class ResourceEntry {
    private String prefix;
    public int id;
    public byte[] data;
    public int revision;
    /** True while this is a placeholder whose bytes have not arrived. */
    public boolean cached;
    /** True when the bytes came from the server and are not yet in the RMS store. */
    public boolean dirty;

    public ResourceEntry(String key) {
        this(key.substring(0, key.indexOf("_") + 1), parseId(key), null);
    }

    public ResourceEntry(String prefix, int id, byte[] data) {
        this.prefix = prefix;
        this.id = id;
        this.data = data;
    }

    public final String getKey() {
        return prefix + id;
    }

    /** Reads the bytes and revision from the RMS store; data stays null when it has none. */
    public final void load() {
        Record record = TemplateStore.findEntry(getKey());
        if (record != null) {
            data = TemplateStore.getData(getKey());
            revision = record.offset;
        }
    }

    public final void setData(byte[] data) {
        this.data = data;
        cached = false;
    }

    public final void save() {
        if (data != null) {
            TemplateStore.store(getKey(), revision, data);
        }
        dirty = false;
    }

    /** Store type of a key, the batch's type codes: img_ 1, obj_ 2, view_ 3, snd_ 4, world_ 7. */
    public static byte typeOf(String key) {
        return (byte) (key.startsWith("img_") ? 1 : key.startsWith("obj_") ? 2 : key.startsWith("view_") ? 3
                : key.startsWith("snd_") ? 4 : key.startsWith("world_") ? 7 : 0);
    }

    public static int parseId(String key) {
        return Util.parseInt(key.substring(key.indexOf("_") + 1));
    }
}

/*
 * Keeps the player's id, password, nick and two flags in a one-record RMS store named "UserData".
 * It loads the store on construction and rewrites it whenever save is called. The record is a
 * DataOutputStream sequence of int id, UTF password, UTF nick, two booleans and the UTF
 * BuildInfo.userAgent, and readFrom and writeTo must keep that order. A record without a matching
 * user agent clears TemplateStore and is rewritten at once with the current agent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class UserProfile {
    public int userId;
    public String password = "";
    private String nick = "";
    public boolean musicEnabled = false;
    public boolean soundEnabled = true;

    public UserProfile() {
        loadData();
    }

    /**
     * Only record 1 is read, which holds because save recreates the store. A failed read closes
     * the store before calling save, since save reopens it; fields read before the failure keep
     * their values.
     */
    private void loadData() {
        try {
            RecordStore store =
                RecordStore.
                    openRecordStore("UserData",
                                    true);
            if (store.getNumRecords() >
                0) {
                ByteArrayInputStream
                    bytesIn =
                    new ByteArrayInputStream
                        (store.
                             getRecord(1));
                DataInputStream
                    streamIn =
                    new DataInputStream
                        (bytesIn);
                boolean ok =
                    readFrom
                        (streamIn);
                streamIn.close();
                bytesIn.close();
                if (!ok) {
                    store.closeRecordStore
                        ();
                    save();
                    return;
                }
            }
            store.closeRecordStore();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * An empty password is reported as "1"; the stored field stays empty.
     */
    public final String getPassword() {
        if (password.equals("")) {
            return "1";
        }
        return password;
    }

    /**
     * Changes memory only; the nick reaches storage with the next save.
     */
    public final void setNick(
        String nick) {
        this.nick = nick;
        if (Util.debugEnabled) {
            System.
                out.
                println((new StringBuffer()).
                            append("Save nick: ").
                            append(this.nick).
                            toString());
        }
    }

    public final void save() {
        RecordStore store = null;
        try {
            store =
                RecordStore.
                    openRecordStore("UserData",
                                    true);
            // Deleting and recreating the store instead of updating it leaves exactly one record,
            // with id 1 in a fresh store, which is what loadData reads.
            if (store.getNumRecords() >
                0) {
                store.closeRecordStore
                    ();
                RecordStore.
                    deleteRecordStore("UserData");
                store =
                    RecordStore.
                        openRecordStore("UserData",
                                        true);
            }
            ByteArrayOutputStream
                baos =
                new ByteArrayOutputStream
                    ();
            DataOutputStream
                dos =
                new DataOutputStream
                    (baos);
            // With userId -1 nothing is written, so an empty record is stored, and loadData reads
            // it back as userId -1.
            writeTo(dos);
            byte[] bytes =
                baos.
                    toByteArray();
            store.addRecord
                (bytes, 0,
                 bytes.length);
            baos.close();
            dos.close();
            store.closeRecordStore
                ();
        } catch (
            Exception exp) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private boolean readFrom(
        DataInputStream dis) {
        try {
            // An empty record means there is no stored user: userId becomes -1, the other fields
            // keep their defaults, and the load counts as valid.
            if (dis.available() <= 0) {
                userId = -1;
                return true;
            } else {
                userId =
                    dis.readInt();
                password =
                    dis.readUTF();
                nick =
                    dis.readUTF();
                musicEnabled =
                    dis.readBoolean();
                soundEnabled =
                    dis.
                        readBoolean();
                // Stored data from another build is discarded
                if (dis.available() >
                    0) {
                    String ua =
                        dis.
                            readUTF();
                    // Example: a record written with a different userAgent string, or one that
                    // ends right after soundEnabled, clears TemplateStore and returns false so
                    // loadData rewrites it.
                    if (!ua.
                             equals(BuildInfo.
                                        userAgent)) {
                        TemplateStore.
                            deleteAll();
                        return false;
                    }
                } else {
                    TemplateStore.
                        deleteAll();
                    return false;
                }
            }
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    private boolean writeTo(
        DataOutputStream dos) {
        if (Util.debugEnabled) {
            System.
                out.
                println((new StringBuffer()).
                            append("Save userid   = ").
                            append(userId).
                            toString());
            System.
                out.
                println((new StringBuffer()).
                            append("Save Password = ").
                            append("****").
                            toString());
            System.
                out.
                println((new StringBuffer()).
                            append("Save nick     = ").
                            append(nick).
                            toString());
        }
        try {
            if (userId != -1) {
                dos.writeInt(userId);
                dos.
                    writeUTF(password);
                dos.writeUTF(nick);
                dos.
                    writeBoolean
                    (musicEnabled);
                dos.
                    writeBoolean
                    (soundEnabled);
                dos.
                    writeUTF(BuildInfo.
                                 userAgent);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class TemplateStore
{
    private static byte[] keyHashes;
    private static int[] keyIds;
    private static byte[] storeIndexes;
    private static int[] recordIds;
    private static int[] valueFlags;

    public static int recordCount;
    public static int listStoreCount = 10;
    public static RecordStore mainStore;
    public static RecordStore[] listStores;
    public static boolean dirty;

    public static void load() {
        try {
            synchronized ("Store") {
                mainStore = RecordStore.openRecordStore("Store", true);
                if (mainStore != null) {
                    int numRecords = mainStore.getNumRecords();
                    if (numRecords > 0) {
                        ByteArrayInputStream bufferStream = new ByteArrayInputStream(mainStore.getRecord(1));
                        DataInputStream dataStream = new DataInputStream(bufferStream);
                        recordCount = dataStream.readInt();
                        int capacity = recordCount + 100;
                        resizeIndex(capacity);
                        for (int index = 0; index < recordCount; ++index) {
                            keyHashes[index] = dataStream.readByte();
                            keyIds[index] = dataStream.readInt();
                            storeIndexes[index] = dataStream.readByte();
                            recordIds[index] = dataStream.readInt();
                            valueFlags[index] = dataStream.readInt();
                        }
                        dataStream.close();
                        bufferStream.close();
                    }
                    mainStore.closeRecordStore();
                }
                listStores = new RecordStore[listStoreCount];
                for (int index = 0; index < listStores.length; ++index) {
                    listStores[index] = RecordStore.openRecordStore("StoreList_" + index, true);
                }
                System.out.println("TOTAL LOAD " + recordCount + " template");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            recordCount = -1;
        }
        // Loading failed: drop all list stores and start with empty ones
        if (recordCount == -1) {
            recordCount = 0;
            try {
                if (mainStore != null) {
                    mainStore.closeRecordStore();
                }
                if (listStores != null) {
                    for (int i = 0; i < listStores.length; ++i) {
                        if (listStores[i] != null) {
                            listStores[i].closeRecordStore();
                            listStores[i] = null;
                            RecordStore.deleteRecordStore("StoreList_" + i);
                        }
                    }
                }
            } catch (Exception e) {
            }
            listStores = new RecordStore[listStoreCount];
            for (int i = 0; i < listStores.length; ++i) {
                try {
                    listStores[i] = RecordStore.openRecordStore("StoreList_" + i, true);
                } catch (Exception ex2) {
                }
            }
        }
    }

    public static void deleteAll() {
        try
        {
            RecordStore.deleteRecordStore("Store");
            for (int i = 0; i < listStoreCount; ++i) {
                try {
                    RecordStore.deleteRecordStore("StoreList_" + i);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Record findEntry(String resourceId) {
        byte typeCode = ResourceEntry.typeOf(resourceId);
        int id = ResourceEntry.parseId(resourceId);
        for (int i = 0; i < recordCount; ++i) {
            if (keyHashes[i] != typeCode || keyIds[i] != id) continue;
            Record record = new Record();
            record.kind = storeIndexes[i];
            record.length = recordIds[i];
            record.offset = valueFlags[i];
            return record;
        }
        return null;
    }

    private static void resizeIndex(int newCapacity) {
        int index;
        byte[] newKeyHashes = new byte[newCapacity];
        if (keyHashes != null) {
            for (index = 0; index < recordCount; ++index) {
                newKeyHashes[index] = keyHashes[index];
            }
        }
        keyHashes = newKeyHashes;
        int[] newKeyIds = new int[newCapacity];
        if (keyIds != null) {
            for (index = 0; index < recordCount; ++index) {
                newKeyIds[index] = keyIds[index];
            }
        }
        keyIds = newKeyIds;
        byte[] newStoreIndexes = new byte[newCapacity];
        if (storeIndexes != null) {
            for (index = 0; index < recordCount; ++index) {
                newStoreIndexes[index] = storeIndexes[index];
            }
        }
        storeIndexes = newStoreIndexes;
        int[] newRecordIds = new int[newCapacity];
        if (recordIds != null) {
            for (index = 0; index < recordCount; ++index) {
                newRecordIds[index] = recordIds[index];
            }
        }
        recordIds = newRecordIds;
        int[] newValueFlags = new int[newCapacity];
        if (valueFlags != null) {
            for (index = 0; index < recordCount; ++index) {
                newValueFlags[index] = valueFlags[index];
            }
        }
        valueFlags = newValueFlags;
    }

    public static void store(String resourceId, int revision, byte[] data) {
        if (keyIds == null) {
            resizeIndex(100);
        }
        if (recordCount == keyIds.length - 1) {
            resizeIndex(recordCount + 50);
        }
        Record record = TemplateStore.findEntry(resourceId);
        if (record == null) {
            record = new Record();
        } else {
            try {
                TemplateStore.removeEntry(resourceId);
                synchronized ("Store") {
                    listStores[record.kind].deleteRecord(record.length);
                }
            } catch (Exception exception) {
            }
        }
        record.kind = (byte)(Util.hash(resourceId.substring(resourceId.indexOf("_") + 1)) % listStoreCount);
        try {
            synchronized ("Store") {
                keyHashes[recordCount] = ResourceEntry.typeOf(resourceId);
                keyIds[recordCount] = ResourceEntry.parseId(resourceId);
                storeIndexes[recordCount] = record.kind;
                valueFlags[recordCount] = revision;
                record.length = listStores[record.kind].addRecord(data, 0, data.length);
                recordIds[recordCount] = record.length;
                ++recordCount;
                dirty = true;
            }
        } catch (Exception e) {
            System.out.println("ERROR ON ADD data in RMS");
        }
    }

    private static void removeEntry(String resourceId) {
        byte typeCode = ResourceEntry.typeOf(resourceId);
        int id = ResourceEntry.parseId(resourceId);
        for (int i = 0; i < recordCount; ++i) {
            if (keyHashes[i] != typeCode || keyIds[i] != id) continue;
            keyIds[i] = keyIds[recordCount - 1];
            keyHashes[i] = keyHashes[recordCount - 1];
            storeIndexes[i] = storeIndexes[recordCount - 1];
            recordIds[i] = recordIds[recordCount - 1];
            valueFlags[i] = valueFlags[recordCount - 1];
            --recordCount;
            dirty = true;
            return;
        }
    }

    public static byte[] getData(String resourceId) {
        Record record = TemplateStore.findEntry(resourceId);
        if (record != null) {
            try {
                synchronized ("Store") {
                    return listStores[record.kind].getRecord(record.length);
                }
            } catch (Exception exception) {
                System.out.println("Erro in store id = " + record.length + " store id = " + record.kind + " key = " + resourceId);
                try {
                    synchronized ("Store") {
                        listStores[record.kind].deleteRecord(record.length);
                    }
                } catch (Exception e) {
                    System.out.println("Error delete record store");
                }
                removeEntry(resourceId);
                ResourceCache.enqueueLoadNoCheck(resourceId);
            }
        }
        return null;
    }

    public static void save() {
        if (!dirty) {
            return;
        }
        try {
            dirty = false;
            synchronized ("Store") {
                mainStore = RecordStore.openRecordStore("Store", true);
                if (mainStore != null && mainStore.getNumRecords() > 0) {
                    mainStore.closeRecordStore();
                    RecordStore.deleteRecordStore("Store");
                    mainStore = RecordStore.openRecordStore("Store", true);
                }
                ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(bufferStream);
                System.out.println("SAVE all = " + recordCount);
                dataStream.writeInt(recordCount);
                for (int index = 0; index < recordCount; ++index) {
                    dataStream.writeByte(keyHashes[index]);
                    dataStream.writeInt(keyIds[index]);
                    dataStream.writeByte(storeIndexes[index]);
                    dataStream.writeInt(recordIds[index]);
                    dataStream.writeInt(valueFlags[index]);
                }
                dataStream.flush();
                byte[] dataBytes = bufferStream.toByteArray();
                mainStore.addRecord(dataBytes, 0, dataBytes.length);
                dataStream.close();
                bufferStream.close();
                mainStore.closeRecordStore();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}

/*
 * Keeps a per-button press count in memory and mirrors it into a single record. load must run
 * first: it resets the counts and opens the store, and until then, or after close or a failed
 * open, store is null and increment only changes the in-memory table. Each increment rewrites the
 * whole record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Counts the presses of each share button, kept in a record store across runs. The one record
 * holds the number of entries, then (button id, count) pairs.
 */
final class GameStatsStore {

    private static final String STORE_NAME = "stats";
    private static RecordStore store;
    static Hashtable counts = new Hashtable();

    public static void load() {
        counts = new Hashtable();
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The entry count comes first. A record cut short throws from readInt, and the
                // catch below keeps only the pairs read so far.
                for (int n = in.readInt(); n > 0; n--) {
                    int id = in.readInt();
                    counts.put(new Integer(id), new Integer(in.readInt()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void increment(int id) {
        Integer key = new Integer(id);
        Integer count = (Integer) counts.get(key);
        // A button never pressed starts at 1, so two presses of button 5 leave 2 under key 5.
        counts.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
        save();
    }

    private static void save() {
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The size is written ahead of the pairs, matching what load reads back. Hashtable key
            // order varies, but load does not depend on it.
            out.writeInt(counts.size());
            for (Enumeration e = counts.keys(); e.hasMoreElements(); ) {
                Integer key = (Integer) e.nextElement();
                out.writeInt(key.intValue());
                out.writeInt(((Integer) counts.get(key)).intValue());
            }
            byte[] data = buffer.toByteArray();
            // A new store holds no records, and its first addRecord gets id 1, the id that load
            // and later saves use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        // The field is cleared even when closing throws, so later saves are skipped.
        store = null;
    }
}

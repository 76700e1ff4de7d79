import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

final class RecordStorage {

    private static Hashtable entries;
    private static String prefix;
    public static final String DEFAULT_CODE = new String(new byte[]{70, 48, 48, 48, 48, 48});


    /**
     * Loads key-value pairs from a record stream.
     * @param stream data input stream positioned at the start of the record data
     * @throws IOException if reading fails
     */
    public static void load(DataInputStream stream) throws IOException {
        // The first UTF string is a prefix stripped from lookup keys; then (key, short length,
        // bytes) entries follow until end of stream.
        prefix = stream.readUTF();
        while (true) {
            try {
                String key = stream.readUTF();
                // Length is read as a signed short, so values above 32767 are negative and make
                // the allocation throw.
                byte[] value = new byte[stream.readShort()];
                stream.readFully(value);
                if (entries == null) {
                    entries = new Hashtable();
                }
                entries.put(key, value);
            } catch (EOFException eof) {
                return;
            }
        }
    }


    /**
     * Retrieves the raw bytes associated with {@code key}.
     * @param key the lookup key
     * @return the byte array, or {@code null} if not found
     */
    public static byte[] getBytes(String key) {
        if (entries == null) {
            return null;
        }
        // Keys may be given with or without the stored prefix; both map to the same entry.
        if (key.startsWith(prefix)) {
            key = key.substring(prefix.length());
        }
        return (byte[]) entries.get(key);
    }


    /**
     * Compares the stored record and the decoded credential with the
     * expected keys; the comparison results are not used.
     * @param credentials hashtable of encoded key data
     * @param keyName     name of the key to look up
     * @param keyLen      unused
     * @return always {@code false}
     */
    static boolean checkKey(Hashtable credentials, String keyName, int keyLen) {
        try {
            String sigId = ImagePack.getPlatformSignature();
            ImagePack.tag = sigId;

            RecordStore rms = RecordStore.openRecordStore(
                    sigId.substring(Math.max(32, sigId.length()) - 32), true);
            if (rms.getNumRecords() != 0) {
                byte[] data = rms.getRecord(1);
                if (data != null) {
                    new String(data).equals(new String(Keys.recordKey));
                }
            }
            String encoded = (String) credentials.get(keyName);
            String decoded = new String(ImagePack.decodeHex(encoded, 65, false));
            decoded.equals(new String(Keys.licenseKey));
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}

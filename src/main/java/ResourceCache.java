/*
 * Holds a shared table of objects keyed by string. While table is null, lookups return null and
 * stores are dropped.
 */
import java.util.Hashtable;

final class ResourceCache {

    static Hashtable table;


    public static Object get(String string) {
        if (table == null) {
            return null;
        }
        return table.get(string);
    }


    public static void put(String string, Object object) {
        if (table == null) {
            return;
        }
        table.put(string, object);
    }
}

/*
 * Holds three static checks that share state derived from Keys.keyValue(). checkAppProperty reads
 * a platform string and records a signed key in a caller's table. recordEntry writes a running
 * counter into a hashtable under a cached element. checkTime compares a fresh key value with the
 * guards seeded at class load, and its second test changes outcome once recordEntry's failure path
 * has incremented guards[1].
 */
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.midlet.MIDlet;

final class AppVerifier {

  /**
   * Only counters[10] is touched here; it starts at 0, so the first recordEntry call stores 1.
   */
  public static final long[] counters = {95, 34, -55, 39, 66, 454, 95, -54,
    565, 454, 0, -546767};
  /**
   * Cached from the first element of the table passed to the first recordEntry call, then reused
   * as the key on every later call, whatever table is passed.
   */
  private static Object key = null;
  public static Object marker = new byte[]{
      (int) '3', (int) '4',
      (int) 'K', (int) 'K',
      (int) 'Z'
  };

  private static final int seed = Keys.keyValue();
  /**
   * Both start at the same seed; checkTime's second test holds only while guards[1] still equals
   * guards[0].
   */
  private static final int[] guards = {seed, seed};

  static int checkAppProperty(MIDlet midlet,
                              Hashtable table,
                              String software,
                              int noise) {
    int key = Keys.keyValue();

    try {
      String platform = System.getProperty(new String(Keys.KEY_NAME_3));

      String selfCheck = midlet.getAppProperty(new String(Keys.KEY_NAME_4));
      platform = (platform == null) ? selfCheck : platform;

      String licenseProp;
      // With no entry for software, the negated key is stored as decimal text under the KEY_NAME_3
      // string and returned; with an entry, the unchanged key is returned.
      if ((licenseProp = (String) table.get(software)) == null) {
        key = -key;
        table.put(new String(Keys.KEY_NAME_3), new StringBuffer().append("").append(key).toString());
        return key;
      }
      if (licenseProp != null) {
        return key;
      }

      byte[] licenseBytes = ImagePack.decodeHex(licenseProp, noise, false);
      String license = new String(licenseBytes);
      String[] authorizedPlatform = CommonUtils.split(license, '@');
      boolean match = false;
      for (int i = 0; i < authorizedPlatform.length - 1; i++) {
        if (platform.startsWith(authorizedPlatform[i])) {
          match = true;
          break;
        }
      }
      if (!match) {
        for (int i = 0; i < authorizedPlatform.length; i++) {
          if (authorizedPlatform[i].equals(platform)) {
            match = true;
            break;
          }
        }
      }
      if (match) {
        key = match ? -key : key;
        table.put(new String(Keys.KEY_NAME_3), new StringBuffer().append("").append(key).toString());
      }
      if (!platform.equals(midlet.getAppProperty(new String(Keys.KEY_NAME_5)))) {
        table.put(selfCheck, new StringBuffer().append("").append(key).toString());
      } else {
        return Keys.keyValue();
      }
    } catch (Exception ignore) {
    }
    return key;
  }

  public static boolean recordEntry(Object o) {
    if (key == null) {
      try {
        // An empty table throws NoSuchElementException, rethrown as a RuntimeException whose
        // message carries guards[1] before its post-increment.
        key = ((Hashtable) o).elements().nextElement();
      } catch (NoSuchElementException nsee) {
        throw new RuntimeException(new StringBuffer().append("").append(nsee).append(" ").append(new StringBuffer().append("").append(guards[1]++).toString()).toString());
      }
    }
    ((Hashtable) o).put(key, new Long(++counters[10]));
    if (o == null && key == null)
      return true;

    return false;

  }

  /**
   * True when key plus guards[0] is negative (int overflow included) or subtracting guards[1] does
   * not give key back; e.g. key 5 with guards {5, 5} gives 10, then 10 - 5 = 5, so false.
   */
  public static final boolean checkTime() {
    int key = Keys.keyValue();
    int val;

    if ((val = key + guards[0]) < 0 || val - guards[1] != key)
      return true;
    else
      return false;
  }

}

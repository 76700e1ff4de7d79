import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Small stream, string and memory helpers shared by the engine parts.
 */
final class CommonUtils {

    public static void collectGarbageAndSleep(long ms) {
        System.gc();
        // The collector always runs; the sleep only when ms is positive.
        if (ms > 0) {
            Main.sleep(ms);
        }
    }

    public static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Loops until read gives no bytes, at most 1024 bytes a chunk.
        while ((n = stream.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads one line without its '\r' or '\n' ending; null at the end of the stream. With utf8 the
     * bytes are decoded as UTF-8, otherwise each byte is one character.
     */
    public static String readLine(InputStream stream, boolean utf8) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int ch = stream.read();
        // Only an end before any byte gives null; an empty line gives "".
        if (ch < 0) {
            return null;
        }
        while (ch >= 0 && ch != '\n') {
            // A '\r' anywhere in the line is dropped, not only one before '\n'.
            if (ch != '\r') {
                line.write(ch);
            }
            ch = stream.read();
        }
        byte[] bytes = line.toByteArray();
        if (utf8) {
            return new String(bytes, "UTF-8");
        }
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte maps to the character of the same value, so 0xE9 becomes U+00E9.
            chars[i] = (char) (bytes[i] & 255);
        }
        return new String(chars);
    }

    /**
     * Splits at every separator; empty parts are kept, so "a,,b" gives three parts.
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The part after the last separator: "" when text ends with one, the whole text when it
        // has none.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

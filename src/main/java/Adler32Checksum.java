import com.jcraft.jzlib.Adler32;

/**
 * Running Adler-32 of the bytes a stream has inflated so far, as zlib keeps it.
 */
final class Adler32Checksum {
    /**
     * One JZlib Adler32 per stream; each update adds to the running sum.
     */
    private Adler32 adler = new Adler32();

    void update(byte[] buf, int off, int len) {
        adler.update(buf, off, len);
    }

    long getValue() {
        return adler.getValue();
    }
}

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads from another one; CLDC has no FilterInputStream.
 */
abstract class BaseInputStream extends InputStream {
    /**
     * Every read, available and close goes to this stream.
     */
    protected InputStream source;

    BaseInputStream(InputStream source) {
        this.source = source;
    }

    public int read() throws IOException {
        // One byte of the source, or -1 at its end.
        return source.read();
    }

    public int available() throws IOException {
        return source.available();
    }

    public void close() throws IOException {
        source.close();
    }
}

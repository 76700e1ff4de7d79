/*
 * Decompresses a zlib stream on demand. read refills a 512-byte buffer shared with a ZStream from
 * the wrapped stream and lets Inflate.inflate write into the caller's array until output appears
 * or input ends. Only the public constructor is exposed, so window bits are always 15 and a zlib
 * header is expected.
 */
import java.io.IOException;
import java.io.InputStream;

public final class InflateInputStream extends BaseInputStream {
  private ZStream state;
  private int bufferSize;
  private int stopPos;
  private byte[] buffer;
  private byte[] byte1;
  private InputStream in;
  private boolean finished;

  public InflateInputStream(InputStream stream) {
    this(stream, false);
  }

  private InflateInputStream(InputStream stream, boolean nowrap) {
    super(stream);
    this.state = new ZStream();
    this.bufferSize = 512;
    this.stopPos = 0;
    this.buffer = new byte[this.bufferSize];
    this.byte1 = new byte[1];
    this.finished = false;
    this.in = stream;
    this.state.inflateState = new Inflate();
    this.state.inflateState.init(this.state, nowrap ? -15 : 15);
    this.state.nextIn = this.buffer;
    this.state.nextInIndex = 0;
    this.state.availIn = 0;
  }

  public final int read() throws IOException {
    return this.read(this.byte1, 0, 1) == -1 ? -1 : this.byte1[0] & 255;
  }

  public final int read(byte[] buf, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    } else {
      this.state.nextOut = buf;
      this.state.nextOutIndex = off;
      this.state.availOut = len;

      while (true) {
        while (true) {
          if (this.state.availIn == 0 && !this.finished) {
            this.state.nextInIndex = 0;
            // Refills only once the previous chunk is fully consumed; end of the source sets
            // finished so later calls stop reading.
            this.state.availIn = this.in.read(this.buffer, 0, this.bufferSize);
            if (this.state.availIn == -1) {
              this.state.availIn = 0;
              this.finished = true;
            }
          }

          // Codes follow zlib: 0 ok, 1 stream end, -5 no progress; -5 after input is exhausted
          // means end of data, and other codes throw.
          int status = this.state.inflateState == null ? -2 : Inflate.inflate(this.state, 0);
          if (this.finished && status == -5) {
            return -1;
          } else if (status == 0 || status == 1) {
            // Returns the byte count once anything was written. It loops only when nothing was
            // produced, status is 0 and more input may come, and returns -1 when nothing was
            // produced and the stream ended.
            if (!this.finished && status != 1 || this.state.availOut != len) {
              if (this.state.availOut != len || status != 0) {
                return len - this.state.availOut;
              }
              continue;
            }

            return -1;
          } else {
            throw new ZStreamException("inflating: " + this.state.msg);
          }
        }
      }
    }
  }

  public final long skip(long n) throws IOException {
    // Reads into a scratch array of at most 512 bytes, so one call may skip fewer than n bytes.
    return this.read(new byte[n < 512L ? (int) n : 512]);
  }

  public final void close() throws IOException {
    this.in.close();
  }
}

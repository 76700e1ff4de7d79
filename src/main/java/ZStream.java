/**
 * Shared inflate state: input and output arrays with positions and counts, totals, message and
 * checksum.
 */
public final class ZStream {
  public byte[] nextIn;
  public int nextInIndex;
  public int availIn;
  public long totalIn;
  public byte[] nextOut;
  public int nextOutIndex;
  public int availOut;
  public long totalOut;
  public String msg;
  Inflate inflateState;
  Adler32Checksum checksum = new Adler32Checksum();
}

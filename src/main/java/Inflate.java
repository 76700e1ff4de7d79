import com.jcraft.jzlib.Inflater;

/**
 * Inflater state of a ZStream. The inflating itself is done by JZlib; this copies the stream's
 * windows in and out and returns zlib's codes (0 ok, 1 stream end, -5 no progress).
 */
final class Inflate {
    private Inflater inflater;

    final int init(ZStream z, int windowBits) {
        inflater = new Inflater();
        // A negative windowBits means raw deflate without the zlib wrapper; the window size is its
        // absolute value.
        return inflater.init(windowBits < 0 ? -windowBits : windowBits, windowBits < 0);
    }

    static int inflate(ZStream z, int flush) {
        Inflater inf = z.inflateState.inflater;
        inf.next_in = z.nextIn;
        inf.next_in_index = z.nextInIndex;
        inf.avail_in = z.availIn;
        inf.next_out = z.nextOut;
        inf.next_out_index = z.nextOutIndex;
        inf.avail_out = z.availOut;
        int status = inf.inflate(flush);
        // Only the bytes this call wrote, from the old out index to the new one, go into the
        // checksum.
        z.checksum.update(z.nextOut, z.nextOutIndex, inf.next_out_index - z.nextOutIndex);
        // Totals grow by the input used and the output made, before the fields are overwritten.
        z.totalIn += z.availIn - inf.avail_in;
        z.totalOut += z.availOut - inf.avail_out;
        z.nextInIndex = inf.next_in_index;
        z.availIn = inf.avail_in;
        z.nextOutIndex = inf.next_out_index;
        z.availOut = inf.avail_out;
        z.msg = inf.msg;
        return status;
    }
}

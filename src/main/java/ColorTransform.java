/**
 * Recolors runs of packed 3-byte RGB pixels in place. Each channel is multiplied by a per-channel
 * scale and has a per-channel offset added. It can also build a scaled alpha array. The presets
 * only scale, while the color constructor zeroes every scale so that each pixel becomes that flat
 * color.
 */
final class ColorTransform extends ChunkTransform {

    /**
     * Scales are fixed point with 8 fractional bits: 256 keeps a channel and 128 halves it.
     */
    private int scaleR;
    private int offsetR;
    private int scaleG;
    private int offsetG;
    private int scaleB;
    private int offsetB;
    private int scaleA;

    public static final ColorTransform
            HALF = new ColorTransform(128, 0, 128, 0, 128, 0, 256),
            BLACK = new ColorTransform(0, 0, 0, 0, 0, 0, 96),
            BRIGHT = new ColorTransform(288, 0, 288, 0, 288, 0, 128),
            DARK = new ColorTransform(116, 0, 116, 0, 116, 0, 50);

    static {
        // preset that is constructed but never stored
        new ColorTransform(256, 0, 256, 0, 256, 0, 128);
    }


    public final String toString() {
        return "(" + scaleR + "," + offsetR + "," + scaleG + "," + offsetG + "," + scaleB + "," + offsetB + "," + scaleA + ")";
    }


    private ColorTransform(int mulR, int addR, int mulG, int addG, int mulB, int addB, int mulA) {
        // the add arguments are ignored; offsets always start at 0
        scaleR = mulR;
        offsetR = 0;
        scaleG = mulG;
        offsetG = 0;
        scaleB = mulB;
        offsetB = 0;
        scaleA = mulA;
    }


    /**
     * Splits a packed RGB int into the offsets. An alpha scale of 256 means transform returns no
     * alpha array.
     */
    ColorTransform(int color) {
        offsetR = (color >> 16) & 255;
        offsetG = (color >> 8) & 255;
        offsetB = color & 255;
        scaleB = (scaleG = (scaleR = 0));
        scaleA = 256;
    }


    public final byte[] transform(byte[] pixels, int offset, int count, int alphaOffset, int alphaCount) {
        byte[] alpha = (scaleA == 256) ? null : new byte[count];
        for (int i = 0; i < count; i++) {
            int r = pixels[offset] & 255;
            int g = pixels[(offset + 1)] & 255;
            int b = pixels[(offset + 2)] & 255;

            // Example with HALF: r = 200 gives 200 * 128 >> 8 = 100, plus an offset of 0.
            r = (r * scaleR >> 8) + offsetR;
            g = (g * scaleG >> 8) + offsetG;
            b = (b * scaleB >> 8) + offsetB;

            pixels[offset] = (byte) clampByte(r);
            pixels[(offset + 1)] = (byte) clampByte(g);
            pixels[(offset + 2)] = (byte) clampByte(b);
            offset += 3;
            if (alpha != null) {
                // Pixels past alphaCount count as opaque 255, so BLACK gives 255 * 96 >> 8 = 95.
                int alphaValue = (i < alphaCount) ? (pixels[(alphaOffset++)] & 255) : 255;
                alpha[i] = (byte) (alphaValue * scaleA >> 8);
            }
        }
        return alpha;
    }
}

/**
 * Rewrites a run of PNG palette bytes in place; ImagePack and Sprite hand each palette chunk to
 * it before the image is built.
 */
abstract class ChunkTransform {

    /**
     * Rewrites count RGB triplets starting at offset. Returns a new alpha array of count bytes, or
     * null when the transparency chunk needs no change.
     */
    public abstract byte[] transform(byte[] pixels, int offset, int count, int alphaOffset, int alphaCount);

    static int clampByte(int value) {
        // Keeps a colour component in 0..255: 300 gives 255 and -4 gives 0.
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * Interface sizes grow with the screen: one unit is 6 pixels on the smallest screens and two
     * pixels more for each larger scale mode.
     */
    static int scaledSize(int units) {
        // Mode 1 gives 6 pixels per unit and mode 4 gives 12, so 4 units are 24 to 48 pixels.
        return units * ((ConfigFlags.scaleMode + 2) << 1);
    }
}

/**
 * Names and values of the licence checks, kept as bytes. No licence data ships with the game, so
 * none of the checks that use these can pass.
 */
final class Keys {

    static final byte[] KEY_FILE = {47, 81, 76, 88, 86, 46, 75, 84};
    static final byte[] KEY_NAME_1 = {77, 90, 81, 74, 72, 86};
    static final byte[] KEY_NAME_2 = {77, 90, 81, 74, 72, 87};
    static final byte[] KEY_NAME_3 = {77, 90, 81, 74, 72, 88};
    static final byte[] KEY_NAME_4 = {77, 90, 81, 74, 72, 89};
    static final byte[] KEY_NAME_5 = {77, 90, 81, 74, 72, 90};
    static final byte[] appPropertyKey = {81, 86, 74, 87, 90, 77, 88};
    static final byte[] prefixKey = {88, 86, 81, 90, 58, 47, 47};
    static final byte[] suffixKey = {90, 81, 46};
    static final byte[] licenseKey = {86, 74, 81, 87, 90, 88, 77, 75};
    static final byte[] matchValue = {74, 86, 88, 81, 90, 77, 87, 75, 72};
    static final byte[] recordKey = {75, 90, 86, 81, 74, 88, 77, 87};

    static int keyValue() {
        // The low 12 bits of the seed, 0 to 4095.
        return computeSeed() & 4095;
    }

    /**
     * A positive seed folded from the key names.
     */
    static int computeSeed() {
        int seed = 17;
        for (int i = 0; i < appPropertyKey.length; i++) {
            // appPropertyKey has 7 bytes and KEY_NAME_1 6, so the modulo wraps the last step back
            // to its first byte.
            seed = seed * 31 + appPropertyKey[i] + KEY_NAME_1[i % KEY_NAME_1.length];
        }
        // The int arithmetic may overflow; clearing the sign bit keeps the result 0 or above.
        return seed & 0x7FFFFFFF;
    }

    static byte[] encode(String value) {
        try {
            // UTF-8 first, the platform encoding if that throws.
            return value.getBytes("UTF-8");
        } catch (Exception e) {
            return value.getBytes();
        }
    }
}

/*
 * Reads a packed image archive from a stream into per-name tables of size, palette group and
 * compressed pixel data, then rebuilds a complete PNG byte stream for a requested name and hands
 * it to a decoder. The constructor checks a magic number and version, then reads names, group
 * sizes and palette chunks. A ChunkTransform, when given, can rewrite the palette chunks, and
 * their CRCs are then recomputed. After that it reads each name's width, height and data. getImage
 * assembles signature, IHDR, optional palette chunk, IDAT and IEND using crc32, whose table is
 * built lazily and shared statically. The remaining static helpers decode hex, compare keys and
 * build device or setting signatures.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class ImagePack {
  /**
   * Maps each name to {palette index or -1, width, height}; the last two become the IHDR width and
   * height fields.
   */
  private Hashtable index;
  private Hashtable data;
  /**
   * Complete palette chunk bytes (lengths, tags and CRCs included) per palette group, written
   * verbatim between IHDR and IDAT.
   */
  private byte[][] pngData;
  public static int[] crcTable;
  public static String header = "";
  public static String tag = "";
  private static byte[] expectedKey;

  ImagePack(InputStream in, ChunkTransform transform) {
    this.index = new Hashtable();
    this.data = new Hashtable();
    DataInputStream input = null;

    try {
      // A mismatch here returns early with both tables empty, so getImage returns null for every
      // name; the finally block still closes the stream.
      if ((input = new DataInputStream(in)).readInt() != 1212631373) {
        return;
      }

      byte[] version = new byte[]{0, 0, 0, 0};
      input.read(version);
      // Only the last of the four version bytes is checked.
      if (version[3] != 6) {
        return;
      }

      int nameCount;
      String[] names = new String[nameCount = input.readShort()];

      for (int i = 0; i < nameCount; ++i) {
        names[i] = input.readUTF();
      }

      short paletteCount;
      // One slot per palette plus a final group for names without a palette, which later get index
      // -1.
      int[] groupSizes = new int[(paletteCount = input.readShort()) + 1];

      for (int i = 0; i <= paletteCount; ++i) {
        groupSizes[i] = readVarInt(input);
      }

      int inGroup = 0;
      int group = 0;
      this.pngData = new byte[paletteCount][];

      for (int i = 0; i < paletteCount; ++i) {
        // each entry is a PLTE chunk (length, tag, data, crc), optionally followed by a tRNS chunk
        byte[] chunk = new byte[input.readShort()];
        input.readFully(chunk);
        int plteLength = readBigEndianInt(chunk, 0);
        int colorCount = plteLength / 3;
        // Offsets follow the 4-byte length, 4-byte tag, data, 4-byte CRC layout: a 768-byte
        // palette gives 256 colours and the second chunk starts at 768 + 12 = 780.
        int trnsOffset = plteLength + 12;
        int trnsLength = 0;
        // A second chunk is recognised only when the buffer extends past its 12 bytes of overhead
        // and its four tag bytes match; otherwise trnsLength stays 0.
        if (chunk.length > trnsOffset + 12 && chunk[trnsOffset + 4] == 116 && chunk[trnsOffset + 5] == 82 && chunk[trnsOffset + 6] == 78 && chunk[trnsOffset + 7] == 83) {
          trnsLength = readBigEndianInt(chunk, trnsOffset);
        }

        if (transform != null) {
          byte[] alpha;
          // The transform gets the palette data offset (8), colour count, and the offset and
          // length of any existing alpha data; a non-null result replaces the alpha chunk.
          if ((alpha = transform.transform(chunk, 8, colorCount, trnsOffset + 8, trnsLength)) != null) {
            byte[] original = chunk;
            // Rebuilt so the alpha chunk follows the palette chunk with its own length, tag and
            // CRC slot; 768 palette bytes and 256 alpha bytes give 768 + 256 + 24 = 1048 bytes.
            chunk = new byte[plteLength + alpha.length + 12 + 12];
            System.arraycopy(original, 0, chunk, 0, original.length);
            trnsLength = alpha.length;
            writeBigEndianInt(chunk, trnsOffset, trnsLength);
            writeBigEndianInt(chunk, trnsOffset + 4, 1951551059);
            System.arraycopy(alpha, 0, chunk, trnsOffset + 8, trnsLength);
          }

          // Each CRC covers tag plus data, starting at the tag; they are recomputed whenever a
          // transform is present, even if it returned null.
          writeBigEndianInt(chunk, plteLength + 8, crc32(chunk, 4, plteLength + 4));
          if (trnsLength > 0) {
            writeBigEndianInt(chunk, trnsOffset + trnsLength + 8, crc32(chunk, trnsOffset + 4, trnsLength + 4));
          }
        }

        this.pngData[i] = chunk;
      }

      for (int i = 0; i < nameCount; ++i) {
        // Width and height are varints read in name order after all palette chunks; names fill
        // groups consecutively, a group of size n taking the next n names.
        int[] entry = new int[]{group < groupSizes.length - 1 ? group : -1, readVarInt(input), readVarInt(input)};
        this.index.put(names[i], entry);
        if (++inGroup >= groupSizes[group]) {
          inGroup = 0;
          ++group;
        }
      }

      // Pixel data blocks follow in the same name order, each prefixed by its varint length.
      for (int i = 0; i < nameCount; ++i) {
        byte[] imageData = new byte[readVarInt(input)];
        input.readFully(imageData);
        this.data.put(names[i], imageData);
      }

    } catch (Exception ignored) {
    } finally {
      try {
        input.close();
      } catch (Exception ignored) {
      }
    }
  }

  final Image getImage(String name) {
    return this.buildImage(name, false);
  }

  /**
   * Returns null for names without pixel data; otherwise builds the IHDR body, the IDAT body, then
   * the whole file in separate buffers.
   */
  private Image buildImage(String name, boolean unused) {
    if (!this.data.containsKey(name)) {
      return null;
    } else {
      int[] entry = (int[]) this.index.get(name);

      try {
        // IHDR chunk body
        ByteArrayOutputStream buffer;
        DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());
        out.writeInt(1229472850);
        out.writeInt(entry[1]);
        out.writeInt(entry[2]);
        // Palette images get one packed field word and direct-colour images another; the trailing
        // zero byte completes the IHDR data.
        if (entry[0] >= 0) {
          out.writeInt(134414336);
        } else {
          out.writeInt(134610944);
        }

        out.writeByte(0);
        out.close();
        byte[] ihdr = buffer.toByteArray();
        buffer.close();
        // IDAT chunk body
        new DataOutputStream(buffer = new ByteArrayOutputStream()).writeInt(1229209940);
        buffer.write((byte[]) this.data.get(name));
        buffer.close();
        byte[] idat = buffer.toByteArray();
        buffer.close();
        // PNG signature, IHDR, optional palette, IDAT and IEND
        out = new DataOutputStream(buffer = new ByteArrayOutputStream());
        out.writeInt(-1991225785);
        out.writeInt(218765834);
        // ihdr holds the tag plus 13 data bytes, matching this length, and its CRC covers the tag
        // too.
        out.writeInt(13);
        out.write(ihdr);
        out.writeInt(crc32(ihdr, 0, ihdr.length));
        if (entry[0] >= 0) {
          out.write(this.pngData[entry[0]]);
        }

        // The length excludes the 4-byte tag stored at the front of idat, while the CRC again
        // covers tag and data.
        out.writeInt(((byte[]) this.data.get(name)).length);
        out.write(idat);
        out.writeInt(crc32(idat, 0, idat.length));
        // IEND has zero length, so only its tag and fixed CRC follow.
        out.writeInt(0);
        out.writeInt(1229278788);
        out.writeInt(-1371381630);
        out.close();
        byte[] png = buffer.toByteArray();
        buffer.close();
        Image image;
        // The platform decoder is the fallback when PngDecoder returns null.
        if ((image = PngDecoder.decode(png)) == null) {
          image = Image.createImage(png, 0, png.length);
        }

        return image;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }
  }

  private static int readVarInt(DataInputStream input) throws IOException {
    int value;
    // Base-128 with the low 7 bits first; a set high bit means more bytes follow, so 0x96 0x01
    // gives 0x16 | 1 << 7 = 150. The terminating byte has its high bit clear, so its signed value
    // is 0 to 127.
    return ((value = input.readByte()) & 128) != 0 ? (value & 127) | readVarInt(input) << 7 : value;
  }

  /**
   * Standard CRC-32 with the reflected polynomial 0xEDB88320, as used by PNG and zlib; the & 0xff
   * cancels sign extension of each byte.
   */
  public static final int crc32(byte[] data, int offset, int length) {
    if (crcTable == null) {
      crcTable = new int[256];

      for (int i = 0; i < 256; ++i) {
        int n = i;
        for (int j = 0; j < 8; ++j) {
          if ((n & 1) != 0) {
            n = 0xedb88320 ^ (n >>> 1);
          } else {
            n >>>= 1;
          }
        }

        crcTable[i] = n;
      }
    }

    int crc = -1;
    int to = offset + length;

    for (int j = offset; j < to; ++j) {
      crc = crcTable[(crc ^ data[j]) & 0xff] ^ (crc >>> 8);
    }

    return ~crc;
  }

  public static final long crc32Of(byte[] data) {
    // Masks to an unsigned 32-bit value so a CRC with its top bit set never comes out negative.
    return 4294967295L & (long) crc32(data, 0, data.length);
  }

  public static final long crcOfString(String value) {
    return crc32Of(Keys.encode(value));
  }

  private static int readBigEndianInt(byte[] data, int offset) {
    return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
  }

  private static void writeBigEndianInt(byte[] data, int offset, int value) {
    data[offset] = (byte) (value >> 24);
    data[offset + 1] = (byte) (value >>> 16);
    data[offset + 2] = (byte) (value >>> 8);
    data[offset + 3] = (byte) value;
  }

  /**
   * Letters map by alphabet position, so 'G' to 'Z' give 16 to 35; any other character yields 0.
   */
  private static int hexDigitValue(int ch) {
    int value;
    if (ch >= '0' && ch <= '9') {
      value = ch - '0';
    } else if (ch >= 'A' && ch <= 'Z') {
      value = ch - 'A' + 10;
    } else if (ch >= 'a' && ch <= 'z') {
      value = ch - 'a' + 10;
    } else {
      value = 0;
    }

    return value;
  }

  /**
   * Each character pair becomes one byte XORed with stride, so "4A" with stride 65 gives 0x4A ^
   * 0x41 = 0x0B; with prependLength the pair count is first stored as two big-endian bytes.
   */
  static byte[] decodeHex(String hexString, int stride, boolean prependLength) {
    int pairCount = hexString.length() >> 1;
    int skip = prependLength ? 2 : 0;
    byte[] out = new byte[pairCount + skip];
    if (prependLength) {
      out[0] = (byte) ((pairCount >> 8) & 255);
      out[1] = (byte) pairCount;
    }

    int src = 0;
    for (int dst = skip; src < hexString.length(); ++dst) {
      int hi = hexDigitValue(hexString.charAt(src)) << 4;
      byte current = (byte) (hi & 240);
      int lo = hexDigitValue(hexString.charAt(src + 1));
      out[dst] = (byte) ((current | (lo & 15)) ^ stride);
      src += 2;
    }

    return out;
  }

  /**
   * Decodes the table value with XOR 65 and compares it to expectedKey; a missing value, bad hex
   * or any exception yields false.
   */
  public static boolean isValidKey(Hashtable table, String key, int use) {
    boolean result = false;
    try {
      String raw = (String) table.get(key);
      String decoded = new String(decodeHex(raw, 65, false));
      result = decoded.equals(new String(expectedKey));
    } catch (Exception ignored) {
    }

    return result;
  }

  /**
   * Returns the path segment before the last slash of an application property, when that property
   * starts with the Keys prefix, so "a/b/c/d" yields "c"; otherwise or on any exception it returns
   * the empty string.
   */
  public static String getFolderName() {
    String result = "";

    String prefix = new String(Keys.prefixKey);
    Object obj = null;

    try {
      String jad = ((MIDlet) Main.instance).getAppProperty(new String(Keys.appPropertyKey));

      if (jad.startsWith(prefix)) {
        int slash = jad.lastIndexOf('/');
        int start = jad.lastIndexOf('/', slash - 1) + 1;
        result = jad.substring(start, slash);
      }
    } catch (Exception ignored) {
    }

    return result;
  }

  /**
   * Appends large, bold medium and small system font metrics to the platform name, measuring the
   * growing string each time. It returns the unsigned CRC-32 of the result as decimal text; any
   * exception replaces the string with "error".
   */
  public static String getPlatformSignature() {
    String key = null;

    try {
      String prop = System.getProperty("microedition.platform");
      key = prop != null ? prop : "";
      int[] sizes = {16, 0, 8};

      for (int s = 0; s < sizes.length; ++s) {
        Font f = Font.getFont(0, s == 1 ? 1 : 0, sizes[s]);

        if (f != null) {
          key = key + f.stringWidth(key) + (new Integer(f.getHeight())).toString() + (new Integer(f.getBaselinePosition())).toString();
        }
      }
    } catch (Exception e) {
      key = "error";
    }

    return "" + crcOfString(key);
  }

  /**
   * Produces six '0'/'1' digits: a setting counts as 1 when its integer exceeds 6, or when it is
   * missing or unparsable. The first four digits are also forced to 1 when the matching
   * ConfigFlags threshold exceeds 3, 2, 9 or 12.
   */
  public static String getFeatureCode() {
    String[] keys = new String[]{Sprite.encodedStrings[0], Sprite.encodedStrings[1], Sprite.encodedStrings[2], Sprite.encodedStrings[3], Sprite.encodedStrings[4], Sprite.encodedStrings[8]};

    int[] overrides = new int[keys.length];

    for (int i = 0; i < keys.length; ++i) {
      try {
        String setting = (String) Main.properties.get(keys[i]);
        overrides[i] = Integer.parseInt(setting) > 6 ? 1 : 0;
      } catch (Exception ignored) {
        overrides[i] = 1;
      }
    }

    return new StringBuffer().append("").append(Math.max(overrides[0], ConfigFlags.thresholds[0] > 3 ? 1 : 0)).append(Math.max(overrides[1], ConfigFlags.thresholds[1] > 2 ? 1 : 0)).append(Math.max(overrides[2], ConfigFlags.thresholds[2] > 9 ? 1 : 0)).append(Math.max(overrides[3], ConfigFlags.thresholds[3] > 12 ? 1 : 0)).append(overrides[4]).append(overrides[5]).toString();
  }

  static {
    // Compared against the hex-decoded property value in isValidKey.
    expectedKey = new byte[]{104, 101, 114, 111};
  }
}

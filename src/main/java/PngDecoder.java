/*
 * Decodes an 8-bit palette PNG held in a byte array into an Image with per-pixel alpha, returning
 * null for input it does not handle. decode checks the signature and IHDR, then walks the chunks
 * until IEND, filling palette from PLTE, adding tRNS alpha to it, and joining IDAT bytes into
 * imageData. decodePixels then inflates those bytes and maps each index through the palette. All
 * state is static and shared, cleared by reset before and after each decode, so calls must not
 * overlap.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class PngDecoder {

  private static byte[] data = null;
  private static int position = 0;
  private static int width;
  private static int height;
  private static int[] palette;
  private static byte[] imageData;

  private static void reset() {
    palette = null;
    imageData = null;
    data = null;
    position = 0;
  }

  private static int readInt() {
    int value;

    value = ((data[position] & 0xFF) << 24) |
        ((data[position + 1] & 0xFF) << 16) |
        ((data[position + 2] & 0xFF) << 8) |
        (data[position + 3] & 0xFF);
    position += 4;

    return value;
  }

  private static byte readByte() {
    return data[position++];
  }

  private static void skip(int offset) {
    position += offset;
  }

  private static int[] decodePixels() {
    try {
      ByteArrayInputStream base = new ByteArrayInputStream(imageData);
      InflateInputStream decompresser = new InflateInputStream(base);

      // Each row is one filter byte plus one index byte per pixel; width 4, height 2 needs 10
      // bytes.
      byte[] pixels = new byte[(width + 1) * height];
      int r = 0;
      // read may return fewer bytes than asked, so it loops until the buffer is full.
      for(int off = 0; off < pixels.length; off += r)
      {
        r = decompresser.read(pixels, off, pixels.length - off);
        if (r < 0) return null;  // the data ends before the last row
      }
      decompresser.close();

      int[] ret = new int[width * height];
      int p = 0;
      int i = 0;

      for (int y = 0; y < height; y++) {
        p++;  // skip the row's filter byte
        for (int x = 0; x < width; x++, p++, i++) {
          // An index past the palette's end throws, and the catch below makes the result null.
          ret[i] = palette[pixels[p] & 0xFF];
        }
      }

      return ret;

    } catch (Exception e) {
   e.printStackTrace();
    }

    return null;
  }

  public static Image decode(byte[] rawData) {
    Image ret = null;
    reset();

    boolean success = false;
    int literal;
    int ch;
    int len;

    data = rawData;
    check: {
      /* Verify file and IHDR chunk */
      ch = readInt();
      literal = readInt();
      // These two ints must be the PNG signature, and IHDR must be the first chunk.
      if (ch != 0x89504e47) {
        break check;
      }
      if (literal != 0x0d0a1a0a) {
        break check;
      }
      // Skips IHDR's length field; the next int is its type.
      readInt();
      ch = readInt();
      if (ch != 0x49484452) {
        break check;
      }
      width = readInt();
      height = readInt();
      // Bit depth 8, color type 3, and compression, filter and interlace method 0 are the only
      // accepted header values.
      ch = (readByte() & 0xFF);
      if (ch != 8) {
        break check;
      }
      ch = (readByte() & 0xFF);
      if (ch != 3) {
        break check;
      }  // indexed colors only
      ch = (readByte() & 0xFF);
      if (ch != 0) {
        break check;
      }
      ch = (readByte() & 0xFF);
      if (ch != 0) {
        break check;
      }
      ch = (readByte() & 0xFF);
      if (ch != 0) {
        break check;
      }
      // Skips the IHDR CRC.
      skip(4);

      // Each chunk is length, type, data, CRC; the branches consume the data and skip(4) passes
      // the CRC. Input that ends before IEND runs past data and throws out of decode.
      while (true) {
        len = readInt();
        ch = readInt();
        if (ch == 0x49454e44) {
          break;
        }
        else if (ch == 0x49444154) {
          // The data chunks are joined into one compressed stream.
          byte[] previous = imageData == null ? new byte[0] : imageData;
          imageData = new byte[previous.length + len];
          System.arraycopy(previous, 0, imageData, 0, previous.length);
          System.arraycopy(data, position, imageData, previous.length, len);
          skip(len);
        } else if (ch == 0x504c5445) {
          // Each entry starts opaque; RGB bytes 10, 20, 30 give 0xFF0A141E.
          palette = new int[len / 3];
          int r, g, b;

          for (int i = 0; i < palette.length; i++) {
            palette[i] = 0xFF << 24;
            r = (readByte() & 0xFF);
            palette[i] |= r << 16;
            g = (readByte() & 0xFF);
            palette[i] |= g << 8;
            b = (readByte() & 0xFF);
            palette[i] |= b;
          }
        } else if (ch == 0x74524e53) {
          boolean noPartialAlpha = true;
          byte alpha;

          // Writes into the palette, so PLTE must come first; entries beyond len keep full
          // opacity.
          for (int i = 0; i < len; i++) {
            palette[i] = palette[i] & 0xFFFFFF;
            alpha = readByte();
            palette[i] |= (alpha & 0xFF) << 24;

            if ((alpha & 0xFF) < 0xFF && alpha != 0) noPartialAlpha = false;
          }

          // images without partially transparent entries are not decoded here
          if (noPartialAlpha) break check;
        } else {
          skip(len);
        }

        skip(4);
      }

      success = true;
    }

    if (success) {
      int[] pixels = decodePixels();
      // Data that doesn't inflate to the image leaves it to the platform decoder.
      if (pixels != null) ret = Image.createRGBImage(pixels, width, height, true);
    }

    reset();

    return ret;
  }

}

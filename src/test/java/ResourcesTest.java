/*
 * Loads the game's resources in the emulator and checks the engine's own readers against known
 * pixels: sprites from packs, grids and atlases, image packs and their colour transforms, a PNG
 * decoder, a zlib inflater, bitmap fonts, the text table and line helpers. The test data that
 * isn't shipped is built in memory: zlib compresses with the JDK Deflater, chunk frames bytes as a
 * PNG chunk with length, type and CRC32, and png assembles a 2x2 indexed PNG from those two.
 * Drawing tests paint onto a fresh canvas each.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's own formats, loading the shipped resources (and a test font page). */
public class ResourcesTest {

    @BeforeClass
    public static void start() {
        Phone.start("game.jad");
    }

    /**
     * Reads one pixel with its alpha byte kept, which Phone.pixel drops.
     */
    static int argb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    /**
     * Opaque black, so 0xFF000000 in an assertion means nothing was drawn at that point.
     */
    static Image canvas() {
        Image image = Image.createImage(60, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 40);
        return image;
    }

    @Test
    public void aPackSpriteDrawsItsFramesTilesAndIsCached() {
        Sprite sprite = Sprite.load("/btns");
        // A second load returns the very same object, so sprites are cached by name.
        assertSame(sprite, Sprite.load("/btns"));
        assertEquals(16, sprite.getFrameCount());
        assertEquals(6, sprite.getFrameWidth(2));
        assertEquals(20, sprite.getFrameHeight(2));
        assertEquals(12, sprite.getFrameWidth(15));
        assertEquals(0, sprite.getFrameWidth(12));
        Image image = canvas();
        Graphics g = image.getGraphics();
        sprite.drawFrame(g, 11, 0, 0, 0);
        sprite.tileHorizontally(g, 10, 6, 0, 20);
        // 1 | 32 are the MIDP HCENTER and BOTTOM anchors: frame 15, 12 px wide, spans x 34..45 and
        // ends above y 30, so (35, 27) lies inside it and (35, 31) below it.
        sprite.drawAligned(g, 15, 40, 30, 0, 1 | 32);
        // x 25 and x 27 bracket the right edge of what frame 11 and the tiles cover.
        assertEquals(0xFFE6AA28, argb(image, 8, 5));
        assertEquals(0xFFE6AA28, argb(image, 25, 5));
        assertEquals(0xFF000000, argb(image, 27, 5));
        assertEquals(0xFFE6E6E6, argb(image, 35, 27));
        assertEquals(0xFF000000, argb(image, 35, 31));
    }

    @Test
    public void aGridScaledSpriteLoadsWithoutOneImageAndNotWithoutItsFiles() {
        // the second of its three images is missing from its pack
        Sprite sprite = Sprite.load("/tspr", null, 2, 2, 0);
        Image image = canvas();
        sprite.drawScaled(image.getGraphics(), 0, 8, 8, 0);
        assertEquals(0xFF0AC80A, argb(image, 3, 6));
        // A name with no files at all gives null, unlike the pack that only lacks one image.
        assertNull(Sprite.load("/nothing", null, 2, 2, 0));
    }

    @Test
    public void anAtlasSpriteDrawsRegionsOfOneImage() {
        Sprite sprite = Sprite.load("/btns2");
        Image image = canvas();
        // Only the frame's own region of the shared image is drawn: (16, 10) on the frame's top
        // row stays black.
        sprite.drawFrame(image.getGraphics(), 1, 10, 10, 0);
        assertEquals(0xFFFAD23C, argb(image, 15, 15));
        assertEquals(0xFF000000, argb(image, 16, 10));
    }

    @Test
    public void aPackImageIsBuiltFromItsPaletteAndBodyWithPartialAlpha() {
        // A null colour transform leaves the palette colours as stored.
        ImagePack pack = new ImagePack(ResourceLoader.openResource("/btns.pak"), null);
        Image image = pack.getImage("2");
        assertEquals(6, image.getWidth());
        assertEquals(20, image.getHeight());
        assertEquals(0xFFC87814, argb(image, 3, 10));
        // The corner keeps alpha 0x80 from the palette, so partial transparency survives, not only
        // fully opaque or clear.
        assertEquals(0x80C87814, argb(image, 0, 0));
        assertNull(pack.getImage("7"));
    }

    @Test
    public void colorTransformsRecolourThePalettes() throws Exception {
        // Truncating, 40*116/256 = 18 (0x12), 70 gives 31 (0x1F), 130 gives 58 (0x3A); alpha
        // 255*50/256 = 49 (0x31) and 128*50/256 = 25 (0x19).
        Image dark = new ImagePack(ResourceLoader.openResource("/btns.pak"), ColorTransform.DARK).getImage("0");
        // 40, 70, 130 at 116/256; alpha 255 and 128 at 50/256
        assertEquals(0x31121F3A, argb(dark, 3, 10));
        assertEquals(0x19121F3A, argb(dark, 0, 0));
        // A single-colour transform replaces every RGB with 0x00FF00 but keeps each pixel's alpha,
        // 0xFF and 0x80.
        Image flat = new ImagePack(ResourceLoader.openResource("/btns.pak"), new ColorTransform(0x00FF00)).getImage("0");
        assertEquals(0xFF00FF00, argb(flat, 3, 10));
        assertEquals(0x8000FF00, argb(flat, 0, 0));
        // a palette stored without transparency gets the alpha in a chunk of its own
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        // Writes a pack field by field in the layout ImagePack parses, holding one 2x2 image named
        // 0.
        out.writeInt(0x4847494D);
        out.write(new byte[] {1, 0, 0, 6, 0, 1});
        out.writeUTF("0");
        // one palette, one name in its group
        out.write(new byte[] {0, 1, 1, 0});
        // Red then blue with no alpha stored: DARK makes both 255*50/256 = 49 (0x31), and
        // 255*116/256 = 115 gives the 0x73 channel.
        byte[] plte = chunk("PLTE", new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        out.writeShort(plte.length);
        out.write(plte);
        // Two rows, each a filter byte 0 then two palette indices: row 0 is red, blue and row 1 is
        // blue, blue.
        byte[] body = zlib(new byte[] {0, 0, 1, 0, 1, 1});
        // The compressed length is written as a single byte, which holds for this body of a few
        // bytes.
        out.write(new byte[] {2, 2, (byte) body.length});
        out.write(body);
        Image faded = new ImagePack(new ByteArrayInputStream(pack.toByteArray()), ColorTransform.DARK).getImage("0");
        assertEquals(0x31730000, argb(faded, 0, 0));
        assertEquals(0x31000073, argb(faded, 1, 1));
    }

    /**
     * Deflater writes the zlib format with its header and Adler-32 trailer; one deflate call must
     * fit the whole output into data.length + 64 bytes, and copyOf trims the array to the count it
     * returns.
     */
    static byte[] zlib(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] packed = new byte[data.length + 64];
        return java.util.Arrays.copyOf(packed, deflater.deflate(packed));
    }

    /**
     * Length is big-endian over the data only, while the CRC32 covers type and data, as the PNG
     * format lays out a chunk.
     */
    static byte[] chunk(String type, byte[] data) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return buffer.toByteArray();
    }

    /** A 2x2 palette PNG: index 0 red, index 1 blue at the given alpha. */
    static byte[] png(int blueAlpha) throws Exception {
        return png(blueAlpha, new byte[] {0, 0, 1, 0, 1, 1}, 1);
    }

    /** The same PNG with the given raw rows, its compressed data split over idats data chunks. */
    static byte[] png(int blueAlpha, byte[] rows, int idats) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 2, height 2, bit depth 8, colour type 3 (indexed), then compression, filter and
        // interlace 0.
        png.write(chunk("IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 2, 8, 3, 0, 0, 0}));
        png.write(chunk("PLTE", new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255}));
        // Index 0 fully opaque, index 1 at the alpha under test.
        png.write(chunk("tRNS", new byte[] {(byte) 255, (byte) blueAlpha}));
        byte[] body = zlib(rows);
        for (int i = 0; i < idats; i++) {
            // Cuts the zlib stream at body.length * i / idats, so every byte lands in exactly one
            // chunk; a 13-byte body in 3 chunks gives 0..4, 4..8 and 8..13.
            png.write(chunk("IDAT", java.util.Arrays.copyOfRange(body, body.length * i / idats, body.length * (i + 1) / idats)));
        }
        png.write(chunk("IEND", new byte[0]));
        return png.toByteArray();
    }

    @Test
    public void pngDecoderTakesIndexedImagesWithPartialAlphaOnly() throws Exception {
        Image image = PngDecoder.decode(png(100));
        assertEquals(0xFFFF0000, argb(image, 0, 0));
        assertEquals(0x640000FF, argb(image, 1, 0));
        assertEquals(0x640000FF, argb(image, 1, 1));
        // With every palette entry at alpha 255, decode returns null; so it does for the shipped
        // btns2.png.
        assertNull(PngDecoder.decode(png(255)));
        assertNull(PngDecoder.decode(CommonUtils.readAllBytes(ResourceLoader.openResource("/btns2.png"))));
        // alpha above 127, and the data split over three chunks as encoders write it
        assertEquals(0xC80000FF, argb(PngDecoder.decode(png(200)), 1, 0));
        Image split = PngDecoder.decode(png(100, new byte[] {0, 0, 1, 0, 1, 1}, 3));
        assertEquals(0xFFFF0000, argb(split, 0, 0));
        assertEquals(0x640000FF, argb(split, 1, 1));
    }

    /**
     * The timeout makes a decoder stuck on bad data fail the test instead of stalling the run.
     */
    @Test(timeout = 20000)
    public void pngDecoderLeavesBrokenDataToThePlatform() throws Exception {
        byte[] corrupt = png(100);
        // the first block of the compressed data, after its two-byte header, of a type that doesn't exist
        corrupt[75] = (byte) 0xFF;
        assertNull(PngDecoder.decode(corrupt));
        // one row of data for two
        assertNull(PngDecoder.decode(png(100, new byte[] {0, 0, 1}, 1)));
    }

    @Test
    public void theInflaterReadsZlibDataAndRejectsCorruptData() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * i % 251);
        }
        byte[] packed = zlib(data);
        InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(packed));
        byte[] read = new byte[data.length];
        // Reads in slices of at most 700 bytes, so the inflater has to resume mid-stream across
        // calls; each read may return fewer bytes than asked, which the loop adds up.
        for (int off = 0; off < read.length; ) {
            off += in.read(read, off, Math.min(700, read.length - off));
        }
        assertArrayEquals(data, read);
        assertEquals(-1, in.read());
        // Two flipped bytes inside the compressed data: the test requires ZStreamException from
        // reading it, not wrong bytes.
        packed[20] ^= 0x55;
        packed[21] ^= 0x55;
        try {
            CommonUtils.readAllBytes(new InflateInputStream(new ByteArrayInputStream(packed)));
            fail();
        } catch (ZStreamException expected) {
        }
    }

    @Test
    public void aFontPageMeasuresAndDrawsItsGlyphs() {
        BitmapFont font = new BitmapFont("/tfont");
        assertEquals(9, font.getHeight());
        // A 5, B 6, space 4; an unknown character adds nothing
        assertEquals(20, font.getStringWidth("AB A"));
        assertEquals(11, font.getStringWidth("A?B"));
        Image image = canvas();
        // HCENTER at x 30 with a width of 11 puts the left edge at 30 - 11 / 2 = 25 in integer
        // division.
        font.drawString(image.getGraphics(), "AB", 30, 0, Graphics.HCENTER | Graphics.TOP);
        // drawn from x 25: A one pixel in (26..29, rows 0..7), B from 30 one row down (30..34, rows 1..8)
        assertEquals(0xFF000000, argb(image, 25, 3));
        assertEquals(0xFF0AC80A, argb(image, 27, 3));
        assertEquals(0xFF0AC80A, argb(image, 33, 8));
        BitmapFont none = new BitmapFont("/nofont");
        // A font with no resources takes the platform default font's height, and widenPeriod on it
        // must not throw.
        assertEquals(Font.getDefaultFont().getHeight(), none.getHeight());
        none.widenPeriod('.', 1);
        // C has its metrics but no image in the pack: it takes its place and draws nothing
        image = canvas();
        // The 12 returned is the width taken by A and C together, though C leaves no pixels.
        assertEquals(12, new BitmapFont("/tgap").drawString(image.getGraphics(), "AC", 0, 0, Graphics.TOP));
        assertEquals(0xFF0AC80A, argb(image, 2, 3));
        assertEquals(0xFF000000, argb(image, 7, 3));
    }

    @Test
    public void theTextsAreFoundWithOrWithoutTheirPrefix() {
        // Texts stored under the txt_ prefix are found with or without it, reaching the same
        // array.
        assertSame(RecordStorage.getBytes("exit"), RecordStorage.getBytes("txt_exit"));
        assertEquals("Exit", ConfigFlags.getText("exit"));
        // Repeated lookups give one String instance, so texts are cached once decoded.
        assertSame(ConfigFlags.getText("soundOn"), ConfigFlags.getText("soundOn"));
        assertNull(RecordStorage.getBytes("nothing"));
    }

    @Test
    public void linesAndSplitsKeepEmptyParts() throws Exception {
        assertArrayEquals(new String[] {"a", "", "b"}, CommonUtils.split("a,,b", ','));
        // readLine drops \r\n or \n; passed true, it decodes the two UTF-8 bytes of é into one
        // char.
        ByteArrayInputStream in = new ByteArrayInputStream("x: 1\r\n\u00e9\n".getBytes("UTF-8"));
        assertEquals("x: 1", CommonUtils.readLine(in, false));
        assertEquals("\u00e9", CommonUtils.readLine(in, true));
        assertNull(CommonUtils.readLine(in, false));
    }
}

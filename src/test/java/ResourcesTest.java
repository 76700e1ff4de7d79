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

    static int argb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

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
        sprite.drawAligned(g, 15, 40, 30, 0, 1 | 32);
        assertEquals(0xFFE6AA28, argb(image, 8, 5));
        assertEquals(0xFFE6AA28, argb(image, 25, 5));
        assertEquals(0xFF000000, argb(image, 27, 5));
        assertEquals(0xFFE6E6E6, argb(image, 35, 27));
        assertEquals(0xFF000000, argb(image, 35, 31));
    }

    @Test
    public void anAtlasSpriteDrawsRegionsOfOneImage() {
        Sprite sprite = Sprite.load("/btns2");
        Image image = canvas();
        sprite.drawFrame(image.getGraphics(), 1, 10, 10, 0);
        assertEquals(0xFFFAD23C, argb(image, 15, 15));
        assertEquals(0xFF000000, argb(image, 16, 10));
    }

    @Test
    public void aPackImageIsBuiltFromItsPaletteAndBodyWithPartialAlpha() {
        ImagePack pack = new ImagePack(ResourceLoader.openResource("/btns.pak"), null);
        Image image = pack.getImage("2");
        assertEquals(6, image.getWidth());
        assertEquals(20, image.getHeight());
        assertEquals(0xFFC87814, argb(image, 3, 10));
        assertEquals(0x80C87814, argb(image, 0, 0));
        assertNull(pack.getImage("7"));
    }

    @Test
    public void colorTransformsRecolourThePalettes() {
        Image dark = new ImagePack(ResourceLoader.openResource("/btns.pak"), ColorTransform.DARK).getImage("0");
        // 40, 70, 130 at 116/256; alpha 255 and 128 at 50/256
        assertEquals(0x31121F3A, argb(dark, 3, 10));
        assertEquals(0x19121F3A, argb(dark, 0, 0));
        Image flat = new ImagePack(ResourceLoader.openResource("/btns.pak"), new ColorTransform(0x00FF00)).getImage("0");
        assertEquals(0xFF00FF00, argb(flat, 3, 10));
        assertEquals(0x8000FF00, argb(flat, 0, 0));
    }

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
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        png.write(chunk("IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 2, 8, 3, 0, 0, 0}));
        png.write(chunk("PLTE", new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255}));
        png.write(chunk("tRNS", new byte[] {(byte) 255, (byte) blueAlpha}));
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[] {0, 0, 1, 0, 1, 1});
        deflater.finish();
        byte[] body = new byte[64];
        png.write(chunk("IDAT", java.util.Arrays.copyOf(body, deflater.deflate(body))));
        png.write(chunk("IEND", new byte[0]));
        return png.toByteArray();
    }

    @Test
    public void pngDecoderTakesIndexedImagesWithPartialAlphaOnly() throws Exception {
        Image image = PngDecoder.decode(png(100));
        assertEquals(0xFFFF0000, argb(image, 0, 0));
        assertEquals(0x640000FF, argb(image, 1, 0));
        assertEquals(0x640000FF, argb(image, 1, 1));
        assertNull(PngDecoder.decode(png(255)));
        assertNull(PngDecoder.decode(CommonUtils.readAllBytes(ResourceLoader.openResource("/btns2.png"))));
    }

    @Test
    public void theInflaterReadsZlibDataAndRejectsCorruptData() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * i % 251);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] packed = new byte[8000];
        packed = java.util.Arrays.copyOf(packed, deflater.deflate(packed));
        InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(packed));
        byte[] read = new byte[data.length];
        for (int off = 0; off < read.length; ) {
            off += in.read(read, off, Math.min(700, read.length - off));
        }
        assertArrayEquals(data, read);
        assertEquals(-1, in.read());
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
        assertEquals(9, font.getHeight2());
        // A 5, B 6, space 4; an unknown character adds nothing
        assertEquals(20, font.getStringWidth("AB A"));
        assertEquals(11, font.getStringWidth("A?B"));
        Image image = canvas();
        font.drawString(image.getGraphics(), "AB", 30, 0, Graphics.HCENTER | Graphics.TOP);
        // drawn from x 25: A one pixel in (26..29, rows 0..7), B from 30 one row down (30..34, rows 1..8)
        assertEquals(0xFF000000, argb(image, 25, 3));
        assertEquals(0xFF0AC80A, argb(image, 27, 3));
        assertEquals(0xFF0AC80A, argb(image, 33, 8));
        assertEquals(Font.getDefaultFont().getHeight(), new BitmapFont("/nofont").getHeight2());
    }

    @Test
    public void theTextsAreFoundWithOrWithoutTheirPrefix() {
        assertSame(RecordStorage.getBytes("exit"), RecordStorage.getBytes("txt_exit"));
        assertEquals("Exit", ConfigFlags.getText("exit"));
        assertSame(ConfigFlags.getText("soundOn"), ConfigFlags.getText("soundOn"));
        assertNull(RecordStorage.getBytes("nothing"));
    }

    @Test
    public void linesAndSplitsKeepEmptyParts() throws Exception {
        assertArrayEquals(new String[] {"a", "", "b"}, CommonUtils.split("a,,b", ','));
        ByteArrayInputStream in = new ByteArrayInputStream("x: 1\r\n\u00e9\n".getBytes("UTF-8"));
        assertEquals("x: 1", CommonUtils.readLine(in, false));
        assertEquals("\u00e9", CommonUtils.readLine(in, true));
        assertNull(CommonUtils.readLine(in, false));
    }
}

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator inside the test's JVM and drives it as a player does: keys,
 * taps, frames of the game loop, and what the canvas shows.
 */
final class Phone {

    static void start(String jad) {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main", "--propertiesjad", jad});
        long end = System.currentTimeMillis() + 20000;
        while (!(ConfigFlags.frameCounter > 2 && (MenuScreen.active || isWarning()))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not come up");
            }
            Main.sleep(20);
        }
    }

    static boolean isWarning() {
        return MainCanvas.checkOrientation() == false;
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) {
        int target = ConfigFlags.frameCounter + n;
        long end = System.currentTimeMillis() + 10000;
        while (ConfigFlags.frameCounter < target && Main.running && System.currentTimeMillis() < end) {
            Main.sleep(5);
        }
    }

    static void press(int keyCode) {
        Main.display.keyPressed(keyCode);
        Main.display.keyReleased(keyCode);
        frames(4);
    }

    static void tap(int x, int y) {
        Main.display.pointerPressed(x, y);
        frames(1);
        Main.display.pointerReleased(x, y);
        frames(4);
    }

    /** The canvas as it paints now, as ARGB pixels. */
    static int[] screen() {
        int w = Main.display.getWidth();
        int h = Main.display.getHeight();
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        synchronized (Main.display) {
            Main.display.paint(g);
        }
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    static void save(String file) throws Exception {
        int w = Main.display.getWidth();
        int h = Main.display.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, screen(), 0, w);
        ImageIO.write(out, "png", new File(file));
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator inside the test's JVM and drives it as a player does: keys,
 * taps, frames of the game loop, and what the canvas shows.
 */
final class Phone {

    static void start(String jad) {
        Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", "memory", "Main", "--propertiesjad", jad});
        long end = System.currentTimeMillis() + 20000;
        // The loop's first frame runs once ConfigFlags.initialize() is done.
        while (ConfigFlags.frameCounter < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not come up");
            }
            Main.sleep(20);
        }
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) {
        int target = ConfigFlags.frameCounter + n;
        long end = System.currentTimeMillis() + 10000;
        // This can stop early, when the game stops or after 10 s, without failing; the caller's
        // assertions then catch it.
        while (ConfigFlags.frameCounter < target && Main.running && System.currentTimeMillis() < end) {
            Main.sleep(5);
        }
    }

    /** The host's display, which hands key and pointer events to the current screen. */
    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the host has handed on the events sent so far: it queues them. */
    static void sync() {
        final boolean[] done = {false};
        // Events are handed on in order, so once this runnable has run, the events sent before it
        // have been delivered.
        Display.getDisplay(Main.instance).callSerially(() -> done[0] = true);
        long end = System.currentTimeMillis() + 5000;
        while (!done[0] && System.currentTimeMillis() < end) {
            Main.sleep(5);
        }
    }

    static void press(int keyCode) {
        host().keyPressed(keyCode);
        host().keyReleased(keyCode);
        sync();
        frames(5);
    }

    static void tap(int x, int y) {
        host().pointerPressed(x, y);
        sync();
        // Lets the game loop run a frame with the pointer down before it is lifted.
        frames(1);
        host().pointerReleased(x, y);
        sync();
        frames(7);
    }

    /** The canvas as it paints now, as ARGB pixels. */
    static int[] screen() {
        int w = Main.display.getWidth();
        int h = Main.display.getHeight();
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // Paints afresh into an offscreen image, so the result is the canvas as it would draw now.
        Main.display.paint(g);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /** The RGB colour of the screen at (x, y). */
    static int pixel(int x, int y) {
        // Rows are width pixels long, so (x, y) is at y * width + x. The mask drops the alpha.
        return screen()[y * Main.display.getWidth() + x] & 0xFFFFFF;
    }
}

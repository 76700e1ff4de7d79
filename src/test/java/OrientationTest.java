/*
 * Runs the game from a JAD that asks for landscape and turns the emulator display between 176x220
 * and 220x176. While portrait, the red warning covers a black screen and input is ignored; once
 * landscape, the menu is active, takes keys and keeps its selection through a turn back and forth.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** A JAD that asks for landscape, on the emulator's portrait screen and then on a landscape one. */
public class OrientationTest {
    static final int WARN = 0xC81E1E;

    @BeforeClass
    public static void start() {
        Phone.start("src/test/resources/landscape.jad");
    }

    /**
     * Resizes the emulator display, then waits for the size event and three frames so later pixel
     * reads see the new layout.
     */
    static void resize(int w, int h) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        Phone.host().sizeChanged();
        Phone.sync();
        Phone.frames(3);
    }

    @Test
    public void theWarningShowsUntilTheScreenTurnsThenTheMenuWorks() {
        assertEquals(WARN, Phone.pixel(88, 110));
        assertEquals(0, Phone.pixel(10, 10));
        // Key 56 moves the selection down once the menu shows; with the warning up, neither it nor
        // the tap reaches the menu.
        Phone.press(56);
        Phone.tap(88, 98);
        assertFalse(MenuScreen.active);
        assertEquals(0, MenuScreen.selectedIndex);

        resize(220, 176);
        assertTrue(MenuScreen.active);
        assertEquals(220, ConfigFlags.screenWidth);
        assertNotEquals(WARN, Phone.pixel(110, 88));
        Phone.press(56);
        assertEquals(1, MenuScreen.selectedIndex);

        resize(176, 220);
        assertEquals(WARN, Phone.pixel(88, 110));
        resize(220, 176);
        assertEquals(1, MenuScreen.selectedIndex);
    }
}

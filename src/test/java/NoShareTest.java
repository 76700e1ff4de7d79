import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A JAD without the share settings: Share is shown disabled and the bar never opens. */
public class NoShareTest {

    @BeforeClass
    public static void start() {
        Phone.start("src/test/resources/noshare.jad");
    }

    @Test
    public void shareIsDrawnDarkAndSkippedAndOpensNothing() {
        // Share is item 0.
        assertFalse(MenuScreen.itemEnabled[0]);
        // the DARK copy of the button: each channel at 116/256 and alpha at 50/256, over the background
        int pixel = Phone.pixel(57, MainMenuTest.ROW_Y[0]);
        // Only the blue channel is tested, against a range, because the dark copy is blended over
        // the background.
        assertTrue(Integer.toHexString(pixel), (pixel & 0xFF) > 0x68 && (pixel & 0xFF) < 0x78);
        MenuScreen.selectItem(1);
        Phone.press(50);
        // Up from item 1 lands on 2 rather than 0: the disabled item is skipped and the selection
        // wraps.
        assertEquals(2, MenuScreen.selectedIndex);
        Phone.tap(88, MainMenuTest.ROW_Y[0]);
        Phone.frames(10);
        assertFalse(SocialShare.isActive());
        assertTrue(MenuScreen.active);
    }
}

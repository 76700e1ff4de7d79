import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A menu longer than the screen, laid out by the running game: drag, glide, arrows, marquee. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScrollTest {
    /**
     * The colour of the scroll arrows, compared as RGB since pixel() drops the alpha.
     */
    static final int ARROW = 0xE6E6E6;
    static final String LONG = "A label far too wide for any button of this menu";

    @BeforeClass
    public static void start() {
        // Both tests share this one running MIDlet, so the name order makes b see the state a
        // leaves behind.
        Phone.start("game.jad");
        MenuScreen.init();
        for (int i = 0; i < 11; i++) {
            MenuScreen.addItem("Item " + i, 10 + i, true);
        }
        // Eleven short items, then the wide label at index 11, the last one.
        MenuScreen.addItem(LONG, 30, true);
        MenuScreen.selectItem(0);
        // Lays the menu out again now that it holds all twelve items.
        ConfigFlags.layout();
        Phone.frames(2);
    }

    @Test
    public void aDragScrollsTheListGlidesOnAndShowsTheArrows() {
        // seven 24 px rows from y 16: the up arrow sits above them, the down arrow below
        assertNotEquals(ARROW, Phone.pixel(88, 13));
        // Seven rows from y 16 end at 16 + 7 * 24 = 184, so the down arrow at 187 is just below
        // them.
        assertEquals(ARROW, Phone.pixel(88, 187));
        Phone.host().pointerPressed(88, 150);
        // Each 10 px step gets its own frame, so the game sees the drag as a series of moves over
        // time.
        for (int y = 140; y >= 90; y -= 10) {
            Phone.sync();
            Phone.frames(1);
            Phone.host().pointerDragged(88, y);
        }
        Phone.sync();
        Phone.frames(1);
        Phone.host().pointerReleased(88, 90);
        Phone.sync();
        Phone.frames(1);
        int[] atRelease = Phone.screen();
        Phone.frames(2);
        // The list still moves after release: it glides rather than stopping where the finger left
        // it.
        assertFalse(Arrays.equals(atRelease, Phone.screen()));
        Phone.frames(20);
        assertEquals(ARROW, Phone.pixel(88, 13));
        // the up arrow covers rows scrolled out of view: a tap on it reaches none of them
        Phone.tap(88, 10);
        assertEquals(0, MenuScreen.selectedIndex);
        Phone.tap(60, 28);
        // After the glide the row under y 28 is at least three rows down the list.
        assertTrue("" + MenuScreen.selectedIndex, MenuScreen.selectedIndex >= 3);
    }

    @Test
    public void bAWideLabelIsCutAndScrollsWhileSelected() {
        // Cut to 100 px, the label ends in "..." and is shorter.
        String cut = MenuScreen.ellipsize(ConfigFlags.font, LONG, 100);
        assertTrue(cut.endsWith("..."));
        assertTrue(cut.length() < LONG.length());
        // A label that fits comes back as the same instance, not a copy.
        assertSame(LONG, MenuScreen.ellipsize(ConfigFlags.font, LONG, 1000));
        // up from the first item wraps to the last, scrolled into view
        MenuScreen.selectItem(0);
        Phone.press(50);
        assertEquals(11, MenuScreen.selectedIndex);
        int[] before = Phone.screen();
        // While selected, the label is expected to have moved within 1.1 s.
        Main.sleep(1100);
        Phone.frames(2);
        assertFalse(Arrays.equals(before, Phone.screen()));
    }
}

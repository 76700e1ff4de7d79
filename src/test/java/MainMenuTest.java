/*
 * The emulator runs the MIDlet with the shipped JAD once for all tests, and the tests run in the
 * order of their letter prefixes, so the exit test comes last. Button states are checked by the
 * colour of one pixel on each menu row of the 176x220 screen. Tests that change the sound label
 * change it back, so later tests see "Sound: on".
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the main menu, as MicroEmulator runs the MIDlet with the shipped JAD. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * The fill colours, at x 57 on a row, of a normal, a selected and a pressed button, and the
     * colour of the bare background.
     */
    static final int NORMAL = 0x284682, SELECTED = 0xC87814, PRESSED = 0xE6AA28, BACKGROUND = 0x3C5A78;
    // rows of the 176x220 screen: Share, Sound, Exit
    static final int[] ROW_Y = {74, 98, 122};

    @BeforeClass
    public static void start() {
        Phone.start("game.jad");
    }

    @Test
    public void aStartShowsTheMainMenuFromTheTexts() {
        // The labels come from the shipped texts, in the order ConfigFlags.initialize adds the
        // items.
        assertTrue(MenuScreen.active);
        assertEquals(3, MenuScreen.itemCount);
        assertEquals("Share", MenuScreen.itemNames[0]);
        assertEquals("Sound: on", MenuScreen.itemNames[1]);
        assertEquals("Exit", MenuScreen.itemNames[2]);
        assertEquals(BACKGROUND, Phone.pixel(5, 5));
        assertEquals(SELECTED, Phone.pixel(57, ROW_Y[0]));
        assertEquals(NORMAL, Phone.pixel(57, ROW_Y[1]));
    }

    @Test
    public void bKeysMoveTheSelectionAndWrapAtTheEnds() {
        MenuScreen.selectItem(0);
        // 56 is KEY_NUM8 and moves down: 0 to 1, then 2, then wraps to 0. 50 is KEY_NUM2 and moves
        // up, wrapping 0 to 2.
        Phone.press(56);
        assertEquals(1, MenuScreen.selectedIndex);
        assertEquals(SELECTED, Phone.pixel(57, ROW_Y[1]));
        Phone.press(56);
        Phone.press(56);
        assertEquals(0, MenuScreen.selectedIndex);
        Phone.press(50);
        assertEquals(2, MenuScreen.selectedIndex);
    }

    @Test
    public void cAHeldKeyActsOnce() {
        MenuScreen.selectItem(0);
        // The key stays down through five frames with repeats. It must act only in its first
        // frame, because the frame update ignores a key state equal to the one already held.
        Phone.host().keyPressed(56);
        for (int i = 0; i < 5; i++) {
            Phone.frames(1);
            Phone.host().keyRepeated(56);
            Phone.sync();
        }
        Phone.host().keyReleased(56);
        Phone.sync();
        Phone.frames(3);
        assertEquals(1, MenuScreen.selectedIndex);
    }

    @Test
    public void dFireShowsThePressedLookThenSwapsTheSoundLabel() {
        MenuScreen.selectItem(1);
        // 53 is KEY_NUM5. One frame later the row shows the pressed colour, and four frames later
        // the sound item has swapped its label.
        Phone.host().keyPressed(53);
        Phone.host().keyReleased(53);
        Phone.sync();
        Phone.frames(1);
        assertEquals(PRESSED, Phone.pixel(57, ROW_Y[1]));
        Phone.frames(4);
        assertSame(ConfigFlags.getText("soundOff"), MenuScreen.itemNames[1]);
        // -6, the fire soft key, confirms the same row again and turns sound back on.
        Phone.press(-6);
        Phone.frames(2);
        assertSame(ConfigFlags.getText("soundOn"), MenuScreen.itemNames[1]);
    }

    @Test
    public void eATapSelectsAndConfirmsItsRowAndSetsOffParticles() {
        MenuScreen.selectItem(0);
        // A tap on the Sound row both selects and confirms it, and starts a particle burst. Its
        // colour is looked for anywhere on the screen.
        Phone.tap(88, ROW_Y[1]);
        assertEquals(1, MenuScreen.selectedIndex);
        assertEquals("Sound: off", MenuScreen.itemNames[1]);
        boolean particle = false;
        int[] screen = Phone.screen();
        for (int i = 0; i < screen.length; i++) {
            particle |= (screen[i] & 0xFFFFFF) == 0xFFF096;
        }
        assertTrue(particle);
        // The second tap turns sound back on for the tests that follow.
        Phone.tap(88, ROW_Y[1]);
    }

    @Test
    public void fATapThatDragsConfirmsNothing() {
        MenuScreen.selectItem(0);
        // The pointer moves 8 pixels down and back before the release, so the gesture counts as a
        // drag: it must neither select nor confirm the row.
        Phone.host().pointerPressed(88, ROW_Y[1]);
        Phone.sync();
        Phone.host().pointerDragged(88, ROW_Y[1] + 8);
        Phone.sync();
        Phone.host().pointerDragged(88, ROW_Y[1]);
        Phone.sync();
        Phone.host().pointerReleased(88, ROW_Y[1]);
        Phone.sync();
        Phone.frames(5);
        assertEquals(0, MenuScreen.selectedIndex);
        assertEquals("Sound: on", MenuScreen.itemNames[1]);
    }

    @Test
    public void zExitEndsTheMidletThroughItsLoop() {
        // Confirming Exit clears Main.running. The sleep lets the loop finish its shutdown, which
        // clears the item names and deactivates the menu.
        MenuScreen.selectItem(2);
        Phone.press(53);
        Phone.frames(5);
        assertFalse(Main.running);
        Main.sleep(200);
        assertNull(MenuScreen.itemNames);
        assertFalse(MenuScreen.active);
    }
}

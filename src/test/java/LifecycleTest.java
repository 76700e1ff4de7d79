/*
 * The tests share one MIDlet started once for the class. NAME_ASCENDING runs them in the order of
 * their letter prefixes, so the exit test, named with z, comes last. Each test starts with the
 * first item, Share, selected.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Soft keys, deferred releases, pause and resume, hiding, and the exit with the back key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @BeforeClass
    public static void start() {
        Phone.start("game.jad");
    }

    @Before
    public void selectShare() {
        MenuScreen.selectItem(0);
    }

    @Test
    public void aQuickPressAndReleaseBetweenTwoFramesActsOnce() {
        // The press and the release both arrive before any frame runs. The release is deferred
        // until the frame has read the key, so the move down happens exactly once, from 0 to 1.
        Main.display.keyPressed(56);
        Main.display.keyReleased(56);
        Phone.frames(3);
        assertEquals(1, MenuScreen.selectedIndex);
    }

    @Test
    public void bTheCanvasCommandsActAsTheSoftKeys() throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Reflection reads the private command list of the canvas, which should hold one command
        // for each soft key.
        Vector list = (Vector) commands.invoke(Main.display);
        assertEquals(2, list.size());
        MenuScreen.selectItem(1);
        String label = MenuScreen.itemNames[1];
        // Item 1 is Sound. Firing the first command must toggle it, and since getText returns the
        // same String object for each key, a new label shows up as a different object.
        Phone.host().commandAction((Command) list.elementAt(0), Main.display);
        Phone.sync();
        Phone.frames(5);
        assertNotSame(label, MenuScreen.itemNames[1]);
    }

    @Test
    public void cPauseLetsGoOfHeldKeysAndTheGameGoesOnAfterIt() throws Exception {
        Phone.host().keyPressed(56);
        Phone.sync();
        Phone.frames(2);
        assertEquals(1, MenuScreen.selectedIndex);
        // Pausing must clear the key state, so the still-held key 56 does nothing in the frames
        // that follow.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(0, MainCanvas.keyState);
        assertFalse(MainCanvas.anyKeyHeld);
        Phone.frames(2);
        assertEquals(1, MenuScreen.selectedIndex);
        Phone.press(56);
        assertEquals(2, MenuScreen.selectedIndex);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // The pause and the start in between must not swallow the press, which wraps the selection
        // from 2 back to 0.
        Phone.press(56);
        assertEquals(0, MenuScreen.selectedIndex);
    }

    @Test
    public void dAnotherScreenPausesTheGameAndTheCanvasResumesIt() {
        // the canvas never sees the release of a key held while another screen comes up
        Phone.host().keyPressed(56);
        Phone.sync();
        Phone.frames(2);
        // Showing another screen hides the canvas, and the hide pauses the game.
        Main.switchDisplay(new Form("other"));
        Phone.sync();
        Phone.frames(2);
        assertEquals(0, MainCanvas.keyState);
        Main.switchDisplay(null);
        Phone.sync();
        Phone.frames(2);
        // Back on the canvas, a fresh press moves the selection from 1, where the held key left
        // it, to 2.
        Phone.press(56);
        assertEquals(2, MenuScreen.selectedIndex);
    }

    @Test
    public void zBackOnTheMainMenuExitsAndClosesTheStats() {
        // -7 is the back soft key set in ConfigFlags.initialize. Back on the main menu ends the
        // game.
        Phone.press(-7);
        Phone.frames(3);
        // The pause gives the loop time to shut down, and the cleared item names show that the
        // shutdown ran.
        Main.sleep(200);
        assertFalse(Main.running);
        assertNull(MenuScreen.itemNames);
    }
}

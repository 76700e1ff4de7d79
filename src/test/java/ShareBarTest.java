/*
 * Opens the share bar over the main menu in a running game and checks what its seven buttons do.
 * Each message the emulator reports through its listener is stored in urls, and nextUrl takes them
 * in order, cut to the URL. Before each test the bar is freshly opened and focused on its first
 * button, by pressing Share on the menu or, if an earlier test left the bar open, by starting it
 * again. Key 54 moves focus one button right and key 53 presses the focused one.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The share bar over the main menu, opened with Share as a player does. */
public class ShareBarTest {
    /**
     * Filled from the emulator's listener and drained by the test; Vector's methods are
     * synchronized.
     */
    static final Vector urls = new Vector();
    static final String PAGE = "http%3A%2F%2Fgames.example%2Fshare%3Fgame%3D7%26lang%3Den";
    // the buttons VK, Facebook, Twitter, Mail, Google, menu, close sit at x 16 + 24 i, from y 195
    static final int BAR_Y = 205;

    @BeforeClass
    public static void start() {
        Phone.start("game.jad");
        Message.addListener((level, title, text, e) -> urls.addElement(text));
    }

    @Before
    public void openTheBar() {
        // each test starts on a bar that has just slid in, focused on its first button
        if (SocialShare.isActive()) {
            // Starting it again resets the focus an earlier test left behind.
            SocialShare.start(Main.instance, ConfigFlags.getText("shareTitle"));
        } else {
            MenuScreen.selectItem(0);
            Phone.press(53);
        }
        Phone.frames(15);
        assertTrue(SocialShare.isActive());
        assertFalse(MenuScreen.active);
        // Drops messages from earlier steps so nextUrl sees only this test's.
        urls.removeAllElements();
    }

    /**
     * Waits up to about 2 s (200 x 10 ms); with no message, firstElement throws and the test
     * fails.
     */
    static String nextUrl() {
        for (int i = 0; i < 200 && urls.isEmpty(); i++) {
            Main.sleep(10);
        }
        String text = (String) urls.firstElement();
        urls.removeElementAt(0);
        return text.substring(text.indexOf("http"));
    }

    static void focus(int index) {
        for (int i = 0; i < index; i++) {
            Phone.press(54);
        }
    }

    @Test
    public void aNetworkPressOpensItsShareUrlAndIsCounted() {
        Phone.press(54);
        Phone.press(53);
        assertEquals("http://m.facebook.com/sharer.php?u=" + PAGE, nextUrl());
        // The counter stays 1 after close and load, so the count is stored and read back, not only
        // kept in memory.
        assertEquals(new Integer(1), GameStatsStore.counts.get(new Integer(2)));
        GameStatsStore.close();
        GameStatsStore.load();
        assertEquals(new Integer(1), GameStatsStore.counts.get(new Integer(2)));
    }

    @Test
    public void aTapPressesTheButtonUnderItAndADragOffItPressesNothing() {
        Phone.tap(16, BAR_Y);
        assertEquals("http://vkontakte.ru/share.php?u=".replace("u=", "url=") + PAGE, nextUrl());
        // moves under 10 px keep the press
        Phone.host().pointerPressed(16 + 24 * 4, BAR_Y);
        Phone.sync();
        Phone.frames(2);
        Phone.host().pointerDragged(16 + 24 * 4 + 6, BAR_Y);
        Phone.sync();
        Phone.frames(2);
        Phone.host().pointerReleased(16 + 24 * 4 + 6, BAR_Y);
        Phone.sync();
        Phone.frames(5);
        assertEquals("http://www.google.com/buzz/post?url=" + PAGE, nextUrl());
        Phone.host().pointerPressed(16 + 24 * 3, BAR_Y);
        Phone.sync();
        Phone.frames(2);
        // A 60 px drag, past the 10 px allowance, cancels the press: nothing reaches urls even
        // after an extra 200 ms.
        Phone.host().pointerDragged(16 + 24 * 3, BAR_Y - 60);
        Phone.sync();
        Phone.frames(2);
        Phone.host().pointerReleased(16 + 24 * 3, BAR_Y - 60);
        Phone.sync();
        Phone.frames(5);
        Main.sleep(200);
        assertTrue(urls.isEmpty());
    }

    @Test
    public void twitterSharesTheTitleTheUrlWithoutItsQueryAndTheTagsThatFit() {
        focus(2);
        Phone.press(53);
        // The page's query string is dropped; spaces become + and each # becomes %23.
        assertEquals("https://mobile.twitter.com/home?status=Try+this+game!+http%3A%2F%2Fgames.example%2Fshare"
                + "+%23playgames+%23gaming", nextUrl());
        String title = "\u00dcber " + new String(new char[90]).replace('\0', 'x');
        SocialShare.start(Main.instance, title);
        Phone.frames(15);
        focus(2);
        Phone.press(53);
        // 136 characters leave room for the first tag only; the title goes as UTF-8
        String url = nextUrl();
        assertTrue(url, url.startsWith("https://mobile.twitter.com/home?status=%C3%9Cber+xxx"));
        assertTrue(url, url.endsWith("%2Fshare+%23playgames"));
    }

    @Test
    public void theMenuButtonListsTheNetworksAndTellsTheOutcome() throws Exception {
        // The press runs on another thread so this one can watch for the List and answer it; join
        // waits for that press to finish before the counter is read.
        Thread press = new Thread(() -> { focus(5); Phone.press(53); });
        press.start();
        List list = (List) waitForScreen(List.class);
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getString(i);
        }
        assertArrayEquals(new String[] {"VK", "Twitter", "Mail", "Facebook", "Cancel", "Google"}, labels);
        list.setSelectedIndex(1, true);
        // Sends SELECT as the host would for entry 1; the game answers with a thank-you Alert,
        // returns to its canvas and counts the share under id 0.
        Phone.host().commandAction(List.SELECT_COMMAND, list);
        Alert alert = (Alert) waitForScreen(Alert.class);
        assertEquals("Thank you!", alert.getString());
        assertSame(Main.display, waitForScreen(MainCanvas.class));
        press.join();
        assertEquals(new Integer(1), GameStatsStore.counts.get(new Integer(0)));
        assertTrue(SocialShare.isActive());
    }

    /**
     * Polls up to about 4 s for the host's current screen to be of the given type, then asserts it
     * and returns it.
     */
    static Object waitForScreen(Class type) {
        for (int i = 0; i < 400 && !type.isInstance(Phone.host().getCurrent()); i++) {
            Main.sleep(10);
        }
        assertTrue(type.isInstance(Phone.host().getCurrent()));
        return Phone.host().getCurrent();
    }

    @Test
    public void theCloseButtonSlidesTheBarAwayBackToTheMenu() {
        // Button 6 closes the bar; after the slide-out the menu is back with its selection still 0
        // and takes key 56 again.
        focus(6);
        Phone.press(53);
        Phone.frames(15);
        assertFalse(SocialShare.isActive());
        assertTrue(MenuScreen.active);
        assertEquals(0, MenuScreen.selectedIndex);
        Phone.press(56);
        assertEquals(1, MenuScreen.selectedIndex);
    }
}

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game's core state and its screen: the main menu, the share bar over it, the keys and taps
 * of each frame, sounds and texts.
 */
final class ConfigFlags {

    // Main menu item ids
    static final int ITEM_SHARE = 1;
    static final int ITEM_SOUND = 2;
    static final int ITEM_EXIT = 3;

    static final int SCREEN_MENU = 1;
    static final int SCREEN_SHARE = 2;

    /** A pointer that moved further than this between press and release drags, it does not tap. */
    private static final int DRAG_LIMIT = 10;

    // Directions of the eight particle trails, in 1/16 pixel per step
    private static final int[] TRAIL_DX = {0, 17, 24, 17, 0, -17, -24, -17};
    /**
     * The diagonals 17,17 are about as long as 24 (17 times root 2 is 24.04), so all eight trails
     * move at one speed.
     */
    private static final int[] TRAIL_DY = {-24, -17, 0, 17, 24, 17, 0, -17};
    /**
     * Paints a burst lasts after a touch on the menu.
     */
    private static final int BURST_FRAMES = 12;

    public static BitmapFont font;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int menuLeft;
    /**
     * 1 to 4, set by layout from the shorter side of the screen.
     */
    public static int scaleMode = 1;

    /** Key state to act on this frame (MainCanvas key states), and a key queued by a tap. */
    public static int keyCode;
    public static int pendingKey;
    public static int screenId;
    public static int frameCounter;
    public static int gameMode;
    public static int gameState;
    public static boolean inMenu;

    public static Sprite particleSprite;
    public static boolean checkOverlap = false;
    public static boolean rebuildOnLoad = true;

    public static int[] thresholds = new int[4];
    public static int[] checkResults = new int[4];
    public static Hashtable licenseData = new Hashtable();
    public static int licenseMode;

    private static Hashtable texts = new Hashtable();
    private static Sprite darkButtons;
    private static boolean soundOn = true;
    private static boolean paused;
    private static int heldKey;
    private static int burstFrames;

    public static void initialize() {
        // A fresh cache for this run; shutdown sets it back to null.
        ResourceCache.table = new Hashtable();
        // A press and release between two frames then still act once.
        Engine.deferKeyReleases = true;
        // The soft keys: -6 and -7 on most handsets and in the emulator, -21 and -22 on others.
        MainCanvas.fireKeyCode = -6;
        MainCanvas.backKeyCode = -7;
        MainCanvas.alternateFireKeyCode = -21;
        MainCanvas.alternateBackKeyCode = -22;
        // Before initParticles, which needs screenWidth set here.
        layout();
        font = new BitmapFont("/font", 0xFFFFFF);
        try {
            // A failure is only printed; the game goes on and getText falls back to the keys.
            RecordStorage.load(new DataInputStream(ResourceLoader.openResource("/texts")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        particleSprite = Sprite.load("/particle", null, 4, 4, 0);
        MenuScreen.initParticles(screenWidth);

        // Only the exact value "1" turns sharing on; a missing property reads as "" and leaves it
        // off.
        boolean share = Engine.getProperty("SHARE").equals("1");
        SocialShare.setUrlBases(share, Engine.getProperty("SHARE_URL"), Engine.getProperty("SHARE_URL2"));
        SocialShare.configure(Engine.getProperty("SHARE_LANG"), Engine.getProperty("SHARE_IMAGE"),
                getText("vk"), getText("facebook"), getText("twitter"), getText("mail"), getText("google"),
                getText("cancel"));
        if (share) {
            // With SHARE set to 1, SHARE_ID must be a decimal number or parseInt throws.
            SocialShare.buildShareUrl(Integer.parseInt(Engine.getProperty("SHARE_ID")));
            SocialShare.showShareMenu(Engine.getProperty("SHARE_NETWORKS"), "", true);
        }

        MenuScreen.init();
        // A disabled item is shown but choose does nothing for it.
        MenuScreen.addItem(getText("share"), ITEM_SHARE, SocialShare.isEnabled());
        MenuScreen.addItem(getText(soundOn ? "soundOn" : "soundOff"), ITEM_SOUND, true);
        MenuScreen.addItem(getText("exit"), ITEM_EXIT, true);
        screenId = SCREEN_MENU;
        // Shows the menu when the orientation is right; otherwise the warning stays until it is.
        MainCanvas.checkOrientation();
    }

    /** Screen metrics for the current size, and the menu laid out for them. */
    static void layout() {
        screenWidth = Main.display.getWidth();
        screenHeight = Main.display.getHeight();
        // On 176x220 the centre is 88,110 and menuLeft 44.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        menuLeft = centerX >> 1;
        int size = Math.min(screenWidth, screenHeight);
        // 176x220 gives 1, 240x320 gives 2, 320x480 gives 3, 480 and up gives 4.
        scaleMode = size < 240 ? 1 : (size < 320 ? 2 : (size < 480 ? 3 : 4));
        // Only a menu that has items and no share bar over it is rebuilt; the selection survives.
        if (MenuScreen.itemNames != null && !SocialShare.isActive()) {
            int selection = MenuScreen.selectedIndex;
            MenuScreen.show(false, true);
            MenuScreen.selectItem(selection);
        }
    }

    public static void update() {
        frameCounter++;
        if (MainCanvas.sizeChangedFlag) {
            MainCanvas.sizeChangedFlag = false;
            MainCanvas.checkOrientation();
        }
        // A paused game waits for the player: a key or a touch on the shown canvas goes on.
        if (paused) {
            // Stays paused while another screen is shown, or while nothing is pressed or touched.
            if (!Main.display.isShown() || MainCanvas.keyState == 0 && !MainCanvas.pointerDown) {
                return;
            }
            resume();
        }

        // A held key acts in its first frame only.
        keyCode = MainCanvas.keyState == heldKey ? 0 : MainCanvas.keyState;
        // The next frame compares against this to tell a held key.
        heldKey = MainCanvas.keyState;
        // A queued key wins over the keyboard and acts once.
        if (pendingKey != 0) {
            keyCode = pendingKey;
            pendingKey = 0;
        }
        gameState = keyCode;
        inMenu = MenuScreen.active;
        GestureTracker.update();
        if (MainCanvas.pointerActive) {
            // Each press is taken once; on the menu it starts a burst at the press point.
            MainCanvas.pointerActive = false;
            if (MenuScreen.active) {
                MenuScreen.setParticleOrigin(MainCanvas.pressX, MainCanvas.pressY);
                burstFrames = BURST_FRAMES;
            }
        }

        // SocialShare.update runs every frame; the menu reads keys only while it returns 2.
        if (SocialShare.update() == 2 && MenuScreen.active && MenuScreen.handleInput()) {
            choose(MenuScreen.selectedIndex);
        }
        // A release that came while the keys were read is applied once the frame has acted on them.
        if (Engine.pendingKeyRelease) {
            Engine.pendingKeyRelease = false;
            MainCanvas.releaseKey(Engine.pendingReleaseKeyCode);
            // The released key no longer counts as held, so a new press acts at once.
            heldKey = 0;
        }
    }

    /** The action of the confirmed menu item; back on the main menu exits. */
    private static void choose(int index) {
        int id = MenuScreen.itemIds[index];
        // lastAction 64 exits from any item, even a disabled one, as does Exit.
        if (MenuScreen.lastAction == 64 || id == ITEM_EXIT) {
            Main.running = false;
        } else if (!MenuScreen.itemEnabled[index]) {
            return;
        } else if (id == ITEM_SHARE) {
            MenuScreen.active = false;
            screenId = SCREEN_SHARE;
            SocialShare.start(Main.instance, getText("shareTitle"));
            // When the share bar does not open, the menu comes back at once.
            if (!SocialShare.isActive()) {
                onShareClosed();
            }
        } else if (id == ITEM_SOUND) {
            soundOn = !soundOn;
            // Both labels come from getText, so the same String objects swap back and forth.
            MenuScreen.itemNames[index] = getText(soundOn ? "soundOn" : "soundOff");
        }
    }

    /** The share bar has slid away: the menu takes the keys again, with its selection kept. */
    static void onShareClosed() {
        screenId = SCREEN_MENU;
        // layout rebuilds the menu now that the share bar is gone.
        layout();
    }

    static void onDisplayChange() {
        pause();
    }

    public static void pause() {
        paused = true;
        // Lets go of held keys; KEY_NUM5 is a code every canvas can map.
        MainCanvas.releaseKey(Canvas.KEY_NUM5);
        // A deferred release is dropped, and heldKey cleared so the first key after the pause
        // acts.
        Engine.pendingKeyRelease = false;
        heldKey = 0;
    }

    public static void resume() {
        paused = false;
    }

    public static void shutdown() {
        // Paused first, so update and playSound do nothing while the parts are taken down.
        paused = true;
        MenuScreen.active = false;
        SocialShare.stop(true);
        MenuScreen.release();
        ResourceCache.table = null;
    }

    /** The particle trails of the last touch, moved on two steps each paint while the burst lasts. */
    static void drawParticles(Graphics g) {
        if (burstFrames <= 0 || particleSprite == null) {
            return;
        }
        burstFrames--;
        for (int p = 0; p < TRAIL_DX.length; p++) {
            MenuScreen.drawParticles(g, p, TRAIL_DX[p], TRAIL_DY[p], 0, 1);
        }
    }

    /** The text of key, the same String object for the same key; the key itself when missing. */
    public static String getText(String key) {
        // A text is decoded once; later calls give the same String.
        String text = (String) texts.get(key);
        if (text == null) {
            byte[] bytes = RecordStorage.getBytes(key);
            text = key;
            if (bytes != null) {
                try {
                    text = new String(bytes, "UTF-8");
                } catch (Exception e) {
                    // Falls back to the platform encoding when UTF-8 decoding throws.
                    text = new String(bytes);
                }
            }
            // A missing key is cached as itself, so the store is asked once per key.
            texts.put(key, text);
        }
        return text;
    }

    public static String resolveName(String name) {
        return name;
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int getMargin(int count) {
        // Height of count font lines: 2 lines of a 12-pixel font give 24.
        return count * font.getHeight();
    }

    /** A tap released inside the box this frame; a drag is no tap, and the share bar takes its own. */
    public static boolean isPointerIn(int x, int y, int w, int h) {
        // The box spans x to x+w-1 and y to y+h-1; a tap at x+w misses.
        return MainCanvas.pointerReleased && !SocialShare.isActive() && MainCanvas.dragDistance < DRAG_LIMIT
                && MainCanvas.lastPointerX >= x && MainCanvas.lastPointerX < x + w
                && MainCanvas.lastPointerY >= y && MainCanvas.lastPointerY < y + h;
    }

    public static void repaint() {
        Main.display.repaint();
    }

    /** Tones of the menu while sound is on: 2 a move, 3 a confirm. */
    public static void playSound(int id) {
        if (!soundOn || paused) {
            return;
        }
        try {
            // Note 76 for a confirm, 69 for any other id, 60 ms at volume 50; a failure only costs
            // the sound.
            Manager.playTone(id == 3 ? 76 : 69, 60, 50);
        } catch (Exception ignored) {
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean border, int radius) {
        g.setColor(0x203040);
        g.fillRoundRect(x, y, w, h, radius, radius);
        if (border) {
            g.setColor(0x8090A0);
            // One pixel less each way keeps the border inside the filled w by h area.
            g.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
        }
    }

    /**
     * A button of the menu's row height: left cap, tiled middle and right cap of the style (0
     * normal, 1 disabled, 2 selected, 3 pressed), the label at anchor. A disabled button is drawn
     * from a darkened copy; a selected one gets its marker from the second button sprite.
     */
    public static void drawButton(Graphics g, int x, int y, int w, String label, int anchor, int style) {
        Sprite sprite = MenuScreen.buttonSprites;
        if (style == 1) {
            // Loaded on first use and kept.
            if (darkButtons == null) {
                darkButtons = Sprite.load("/btns", ColorTransform.DARK);
            }
            sprite = darkButtons;
        }
        // Three frames a style: style 2 starts at frame 6.
        int frame = style * 3;
        int rowHeight = ChunkTransform.scaledSize(4);
        // Centres the frame in the row: a 20-high frame in a 24-high row starts 2 lower.
        int top = y + ((rowHeight - sprite.getFrameHeight(frame)) >> 1);
        int capWidth = sprite.getFrameWidth(frame);
        sprite.drawFrame(g, frame, x, top, 0);
        // The middle fills w less both caps.
        sprite.tileHorizontally(g, frame + 1, x + capWidth, top, w - (capWidth << 1));
        sprite.drawFrame(g, frame + 2, x + w - capWidth, top, 0);
        if (style >= 2 && MenuScreen.buttonSprites2 != null) {
            // Marker frame 0 for selected, 1 for pressed, right-aligned at x, so left of the
            // button.
            MenuScreen.buttonSprites2.drawAligned(g, style - 2, x, y + (rowHeight >> 1), 0, Graphics.RIGHT | Graphics.VCENTER);
        }
        // Centred labels sit at the middle of w; others start after the left cap.
        int textX = (anchor & Graphics.HCENTER) != 0 ? x + (w >> 1) : x + capWidth;
        font.drawString(g, label, textX, y + (rowHeight >> 1), anchor | Graphics.VCENTER);
    }
}

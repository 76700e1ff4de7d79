import javax.microedition.lcdui.Graphics;

/**
 * The canvas side of the game: MainCanvas hands its paint and visibility calls here.
 */
final class Engine {

    /** While set, MainCanvas keeps a key release for ConfigFlags.update to apply after it has read the keys. */
    public static boolean deferKeyReleases;
    public static boolean pendingKeyRelease;
    /**
     * Key code of the held-back release; meaningful only while pendingKeyRelease is set.
     */
    public static int pendingReleaseKeyCode;

    /** Starts a paint: the picking pass of the sprites begins anew. */
    static void paintCycle() {
        // Reset each paint so the pick of the last paint does not carry over.
        Sprite.bestDistance = Integer.MAX_VALUE;
        Sprite.bestIndex = -1;
    }

    /** The menu with its background, and the particle trails of the last touch. */
    static void render(Graphics g) {
        MenuScreen.paint(g);
        // After the menu, so the trails are drawn over it.
        ConfigFlags.drawParticles(g);
    }

    /** The share bar over the menu. */
    static void renderOverlay(Graphics g) {
        SocialShare.paint(g);
    }

    /** Ends the frame's pointer events: a release is seen by one paint only. */
    static void finishPaint() {
        MainCanvas.pointerReleased = false;
    }

    static void onHide() {
        ConfigFlags.pause();
    }

    static void onShow() {
        ConfigFlags.resume();
    }

    /** The screen has the right orientation again, maybe with a new size: lay the screen out anew. */
    static void onOrientationRestored() {
        ConfigFlags.layout();
    }

    /** An application property of the JAD, or "" when it has none. */
    static String getProperty(String name) {
        String value = (String) Main.properties.get(name);
        if (value == null) {
            // The JAD is asked once per name; the answer, "" included, is kept in Main.properties.
            value = Main.instance.getAppProperty(name);
            if (value == null) {
                // Never null, so callers may call equals on the result.
                value = "";
            }
            Main.properties.put(name, value);
        }
        return value;
    }
}

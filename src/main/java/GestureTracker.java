/**
 * Follows the vertical drag of the pointer from frame to frame and keeps its momentum after the
 * release, dying away.
 */
final class GestureTracker {

    /** Vertical drag of the current gesture, now and one frame ago. */
    public static int accumulatedY;
    public static int lastAccumulatedY;

    /** Momentum left after the release, in the same sense as lastAccumulatedY - accumulatedY. */
    public static int offsetY;

    private static int velocity;
    private static boolean tracking;

    public static boolean hasOffset() {
        return offsetY != 0;
    }

    /** Called once a frame, before the menu reads the fields. */
    static void update() {
        if (MainCanvas.pointerDown) {
            if (!tracking) {
                // The drag totals of MainCanvas restart on each press.
                tracking = true;
                accumulatedY = 0;
                velocity = 0;
            }
            lastAccumulatedY = accumulatedY;
            // dragDeltaY is the total since the press, not one frame's move.
            accumulatedY = MainCanvas.dragDeltaY;
            offsetY = 0;
            // The move of the last frame: 40 then 46 gives -6.
            velocity = lastAccumulatedY - accumulatedY;
        } else {
            lastAccumulatedY = accumulatedY;
            if (tracking) {
                tracking = false;
                // The release hands the last frame's move to offsetY once.
                offsetY = velocity;
            } else {
                // Each frame keeps three quarters of the glide, so it stops after a few frames.
                offsetY = offsetY * 3 / 4;
            }
        }
    }
}

/*
 * Full-screen MIDP canvas that turns device callbacks into shared static state for Engine and
 * forwards each event to SocialShare first. Touch callbacks record press position and accumulated
 * drag, key callbacks set direction and fire flags plus a single keyState code, and paint hands
 * drawing to Engine in a fixed four-call sequence. When checkOrientation finds the screen in the
 * wrong orientation, painting shows only a centered warning image and all input callbacks return
 * early until the orientation matches again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements CommandListener {
    public static int startWidth = 0;
    public static int startHeight = 0;
    /**
     * Blank-labelled commands let the soft keys reach commandAction, which routes them through
     * keyPressed as the fire and back key codes.
     */
    private static Command fireCommand = new Command(" ", Command.OK, 1);
    private static Command backCommand = new Command(" ", Command.SCREEN, 2);
    // Paint and touch input state
    public static boolean painting;
    public static boolean pointerDown;
    public static boolean pointerActive;
    public static boolean pointerReleased;
    public static int lastPointerX;
    public static int lastPointerY;
    public static int dragDeltaX;
    public static int dragDeltaY;
    public static int pressX;
    public static int pressY;
    public static int dragDistance;
    // Key state
    public static int fireKeyCode;
    public static int alternateFireKeyCode;
    public static int backKeyCode;
    public static int alternateBackKeyCode;
    private static int keyMask = 0xFFFF0;
    public static int keyState;
    public static boolean extraKeyPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    private static boolean firePressed;
    public static boolean anyKeyHeld;
    public static boolean sizeChangedFlag = false;
    // Orientation warning
    private static Image warnImage = null;
    private static boolean orientationWarning = false;

    static {
        int[] keySequence = {55, 49, 51, 55, 49, 51};
    }

    public MainCanvas() {
        this.setFullScreenMode(true);
        this.addCommand(fireCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so callers continue only after the
     * frame is drawn.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void paint(Graphics g) {
        // While the warning is up, Engine is not asked to draw at all; with no display, width and
        // height stay 0 and nothing is filled.
        if (MainCanvas.orientationWarning) {
            int width = 0;
            int height = 0;
            if (Main.display != null) {
                width = Main.display.getWidth();
                height = Main.display.getHeight();
            }
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (MainCanvas.warnImage != null) {
                g.drawImage(MainCanvas.warnImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        // painting brackets the Engine calls; any Exception is printed and swallowed, and the flag
        // is still reset afterwards.
        painting = true;
        try {
            Engine.paintCycle();
            Engine.render(g);
            Engine.renderOverlay(g);
            Engine.finishPaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        painting = false;
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == fireCommand) {
            this.keyPressed(fireKeyCode);
        } else if (cmd == backCommand) {
            this.keyPressed(backKeyCode);
        }
    }

    protected final void hideNotify() {
        Engine.onHide();
    }

    protected final void showNotify() {
        Engine.onShow();
    }

    protected final void pointerPressed(int px, int py) {
        if (MainCanvas.orientationWarning) {
            return;
        }
        SocialShare.handlePointer(px, py, 1);
        pressX = px;
        lastPointerX = px;
        pressY = py;
        lastPointerY = py;
        // Each press restarts drag tracking from zero at the new point.
        dragDistance = 0;
        dragDeltaY = 0;
        dragDeltaX = 0;
        pointerDown = true;
        pointerActive = true;
    }

    protected final void pointerDragged(int px, int py) {
        if (MainCanvas.orientationWarning) {
            return;
        }
        SocialShare.handlePointer(px, py, 2);
        // Deltas sum to net movement while dragDistance sums absolute steps: press at (10,10),
        // drag to (13,6) gives delta (3,-4) and distance 7; dragging back to (10,10) gives delta
        // (0,0) but distance 14.
        dragDeltaX += px - lastPointerX;
        dragDeltaY += py - lastPointerY;
        dragDistance += Math.abs(px - lastPointerX) + Math.abs(py - lastPointerY);
        lastPointerX = px;
        lastPointerY = py;
    }

    protected final void pointerReleased(int px, int py) {
        if (MainCanvas.orientationWarning) {
            return;
        }
        SocialShare.handlePointer(px, py, 0);
        // This class only sets pointerReleased and pointerActive, never clears them.
        pointerReleased = true;
        pointerDown = false;
    }

    protected final void keyPressed(int keyCode) {
        if (MainCanvas.orientationWarning) {
            return;
        }
        // A raw -14 is dropped, while -23 continues as -14, so SocialShare and the mappings below
        // see only the remapped value.
        if (keyCode == -14) {
            return;
        }
        if (keyCode == -23) {
            keyCode = -14;
        }
        SocialShare.handleKey(keyCode, true, this);
        int gameAction = this.getGameAction(keyCode);
        switch (gameAction) {
            case UP: upPressed = true; break;
            case LEFT: leftPressed = true; break;
            case RIGHT: rightPressed = true; break;
            case DOWN: downPressed = true; break;
            case FIRE: firePressed = true; break;
        }
        // The digit keys set the same flags as the game actions, so devices without a game action
        // mapping still steer.
        switch (keyCode) {
            case KEY_NUM2: upPressed = true; break;
            case KEY_NUM4: leftPressed = true; break;
            case KEY_NUM5: firePressed = true; break;
            case KEY_NUM6: rightPressed = true; break;
            case KEY_NUM8: downPressed = true; break;
        }
        // Flags only accumulate here; releaseKey clears all of them at once, whichever key was
        // released.
        anyKeyHeld = upPressed || downPressed || leftPressed || rightPressed || firePressed;
        // keyState holds one code for the most recent press: fire and back keys win over game
        // actions, which win over digit keys.
        if (keyCode == fireKeyCode || keyCode == alternateFireKeyCode) {
            keyState = 32;
            return;
        }
        if (keyCode == backKeyCode || keyCode == alternateBackKeyCode) {
            keyState = 64;
            return;
        }
        switch (gameAction) {
            case UP: keyState = 1; return;
            case DOWN: keyState = 2; return;
            case LEFT: keyState = 4; return;
            case RIGHT: keyState = 8; return;
            case FIRE: keyState = 16; return;
            default:
                switch (keyCode) {
                    case KEY_NUM2: keyState = 1; return;
                    case KEY_NUM8: keyState = 2; return;
                    case KEY_NUM4: keyState = 4; return;
                    case KEY_NUM6: keyState = 8; return;
                    case KEY_NUM5: keyState = 16; return;
                    // Digits without a direction map to 128 plus the digit, so KEY_NUM7 gives 135.
                    case KEY_NUM0: keyState = 128; return;
                    case KEY_NUM1: keyState = 129; return;
                    case KEY_NUM3: keyState = 131; return;
                    case KEY_NUM7: keyState = 135; return;
                    case KEY_NUM9: keyState = 137; return;
                    default: return;
                }
        }
    }

    protected final void keyReleased(int keyCode) {
        if (MainCanvas.orientationWarning) {
            return;
        }
        // When Engine defers releases, only the latest released key code is kept; an earlier
        // pending one is overwritten.
        if (Engine.deferKeyReleases) {
            Engine.pendingKeyRelease = true;
            Engine.pendingReleaseKeyCode = keyCode;
        } else {
            releaseKey(keyCode);
        }
    }

    /**
     * Static and taking the key code as an argument, so a stored pending release can be applied
     * later without the canvas.
     */
    public static void releaseKey(int keyCode) {
        SocialShare.handleKey(keyCode, false, Main.display);
        keyState = 0;
        anyKeyHeld = false;
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
    }

    public final void sizeChanged(int w, int h) {
        // Only records that the size changed; new dimensions are read from Main.display when
        // needed.
        sizeChangedFlag = true;
    }

    public static boolean checkOrientation() {
        boolean result = true;
        int width = 0;
        int height = 0;
        
        if (Main.display != null) {
            width = Main.display.getWidth();
            height = Main.display.getHeight();
        }
        
        // Only "l" and "p" constrain the check; any other value leaves result true.
        if (Engine.getProperty("ORIENTATION").equals("l")) {
            // A square screen, or a missing display giving 0 by 0, fails both the landscape and
            // the portrait test.
            result = width > height;
        } else if (Engine.getProperty("ORIENTATION").equals("p")) {
            result = width < height;
        }
        
        if (!result) {
            orientationWarning = true;
            if (warnImage == null) {
                // The warning image is loaded once and kept while the warning lasts.
                warnImage = Sprite.loadImage("/warn");
            }
        } else {
            orientationWarning = false;
            warnImage = null;
            // Called on every passing check, not just when a warning was showing, and the image is
            // dropped so it reloads next time.
            Engine.onOrientationRestored();
        }
        return result;
    }

    public static void showScreen(Displayable displayable) {
        Display.getDisplay(Main.instance).setCurrent(displayable);
    }
}

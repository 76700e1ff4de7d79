/*
 * MIDlet entry point that runs one game-loop thread and drives work through ConfigFlags and the
 * canvas. The first startApp creates the shared properties table and canvas, starts the thread,
 * shows the canvas and sets running; later calls only resume. The thread waits for running,
 * records the canvas size, loads stats and initialises, then refreshes roughly every 40 ms until
 * running is cleared. It then hides the display, calls destroyApp and notifies the platform.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
  public static boolean running;
  public static Main instance;
  private static Thread gameLoopThread;
  public static MainCanvas display;
  private static boolean firstStart;
  public static Hashtable properties;

  public Main() {
    instance = this;
    firstStart = true;
    AppVerifier.marker = new String((byte[]) AppVerifier.marker);
  }

  protected final void startApp() {
    if (firstStart) {
      firstStart = false;
      properties = new Hashtable();
      display = new MainCanvas();
      (Main.gameLoopThread = new Thread(this)).start();
      MainCanvas.showScreen(display);
      running = true;
      return;
    }

    ConfigFlags.resume();
  }

  protected final void pauseApp() {
    ConfigFlags.pause();
  }

  protected final void destroyApp(boolean unconditional) {
    GameStatsStore.close();
    ConfigFlags.shutdown();
    CommonUtils.collectGarbageAndSleep(0);
    running = false;
  }

  public final void run() {
    // The thread starts before running is set, so this wait ensures the size below is read after
    // showScreen.
    while (!running) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException ignored) {
      }
    }

    MainCanvas.startWidth = display.getWidth();
    MainCanvas.startHeight = display.getHeight();
    try {
      GameStatsStore.load();
      ConfigFlags.initialize();
    } catch (Exception e) {
      e.printStackTrace();
    }
    long frameStart = System.currentTimeMillis();

    // fixed-rate loop of about 40 ms per frame; pause if a frame lags by more than 3 s
    while (running) {
      try {
        ConfigFlags.update();
      } catch (Exception ignored) {
      }
      Thread.yield();
      display.refresh();
      long time;
      // time is what remains of the 40 ms budget: a 25 ms frame sleeps 15 ms, while a frame over
      // budget by more than 3 s pauses instead.
      if ((time = 40L - (System.currentTimeMillis() - frameStart)) > 0L) {
        try {
          Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
      } else if (time < -3000L) {
        ConfigFlags.pause();
      }

      frameStart = System.currentTimeMillis();
    }

    MainCanvas.showScreen(null);
    destroyApp(false);
    gameLoopThread = null;
    CommonUtils.collectGarbageAndSleep(0);
    notifyDestroyed();
  }

  /**
   * Null means the main canvas; ConfigFlags is notified only when switching to another screen.
   */
  public static void switchDisplay(Displayable d) {
    if (d == null) {
      d = display;
    }
    if (d != display) {
      ConfigFlags.onDisplayChange();
    }
    MainCanvas.showScreen(d);
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * Delegates to AppVerifier.recordEntry, falling back to identity comparison if that throws.
   */
  public final boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    try {
      return AppVerifier.recordEntry(o);
    } catch (Exception e) {
      return super.equals(o);
    }
  }
}

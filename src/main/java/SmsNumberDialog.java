import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The share bar's network list: a MIDP screen over the canvas that waits for the player's choice.
 */
final class SmsNumberDialog implements CommandListener {

    /** Position of Cancel in the labels. */
    private static final int CANCEL_INDEX = 4;

    private List list;
    private int choice = -1;
    private boolean answered;

    /**
     * Shows the labels and blocks the calling thread (not the event thread) until one is chosen.
     * Returns the chosen label, or null for Cancel; the canvas is shown again either way.
     */
    final String show(MIDlet midlet, String[] labels) {
        list = new List(null, List.IMPLICIT);
        for (int i = 0; i < labels.length; i++) {
            list.append(labels[i], null);
        }
        list.setCommandListener(this);
        // Reset before the list shows, so an earlier answer cannot end this wait.
        answered = false;
        Main.switchDisplay(list);
        synchronized (this) {
            // The flag is set under the same lock; the loop waits again after an interrupt.
            while (!answered) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        // null puts the canvas back.
        Main.switchDisplay(null);
        // Index 4 gives null; any other index gives its label.
        return choice == CANCEL_INDEX ? null : labels[choice];
    }

    public final void commandAction(Command c, Displayable d) {
        synchronized (this) {
            // Any command on the list answers with the selected row.
            choice = list.getSelectedIndex();
            answered = true;
            notifyAll();
        }
    }

    /** Tells the player the outcome in an alert that returns to the canvas by itself. */
    final void showStatus(boolean error) {
        Alert alert = new Alert(null, ConfigFlags.getText(error ? "shareFailed" : "shareDone"), null,
                error ? AlertType.ERROR : AlertType.CONFIRMATION);
        // In milliseconds.
        alert.setTimeout(2000);
        Main.switchDisplay(alert);
    }
}

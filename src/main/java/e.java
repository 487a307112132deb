import java.util.TimerTask;

/**
 * Repaints the splash screen on every tick while the resources load.
 */
public class e extends TimerTask {

  private final SzMIDlet a;

  e(SzMIDlet midlet) {
    a = midlet;
  }

  public void run() {
    a.refreshCanvas();
  }
}

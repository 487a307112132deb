import java.util.TimerTask;

/**
 * Repaints the splash screen on every tick while the resources load.
 */
public class e extends TimerTask {

  private final SzMIDlet midlet;

  e(SzMIDlet midlet) {
    this.midlet = midlet;
  }

  public void run() {
    midlet.refreshCanvas();
  }
}

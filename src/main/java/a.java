import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The splash screen. It paints through the MIDlet, and a key press sets the MIDlet's dirty flag
 * for that key, which ends the splash early.
 */
public class a extends Canvas {

  /** The MIDlet that paints this screen and reads the flags */
  SzMIDlet midlet;
  /** One flag per key while it is held down, in the order of the MIDlet's dirty flags */
  boolean[] held = new boolean[14];

  a(SzMIDlet midlet) {
    this.midlet = midlet;
  }

  protected void paint(Graphics g) {
    midlet.paintSplash(g);
  }

  protected void keyPressed(int keyCode) {
    int i = flagIndex(keyCode);
    // Under the MIDlet's lock, like collectDirty, which would otherwise clear a flag set between
    // its read and its reset
    synchronized (midlet) {
      midlet.dirty[i] = true;
    }
    held[i] = true;
  }

  protected void keyReleased(int keyCode) {
    held[flagIndex(keyCode)] = false;
  }

  /**
   * Keys 0 to 9 take flags 0 to 9, '*' flag 10, '#' flag 11, the phone's own keys (negative codes)
   * flag 12 and any other key flag 13.
   */
  private static int flagIndex(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      return keyCode - KEY_NUM0;
    }
    return keyCode == KEY_STAR ? 10 : keyCode == KEY_POUND ? 11 : keyCode < 0 ? 12 : 13;
  }
}

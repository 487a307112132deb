import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the pictures from the MIDlet's resources.
 */
public class d {

  /** The image at that resource path, or null when it cannot be read */
  static Image load(String path) {
    try {
      return Image.createImage(path);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * A type's picture, /<name><variant>.png: variant 0 is the one on the item screen, variant 2 the
   * one on results.
   */
  static Image load(byte type, byte variant) {
    return load("/" + SzMIDlet.itemNames[type] + variant + ".png");
  }
}

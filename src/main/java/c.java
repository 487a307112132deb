import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * An item showing one type's picture. The MIDlet finds the type again by the picture it holds.
 */
public class c extends ImageItem {

  c(Image image) {
    super(null, image, LAYOUT_CENTER, null);
  }
}

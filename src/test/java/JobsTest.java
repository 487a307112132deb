import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** One test a job of ../shared/jobs.md, each through the MIDlet's own screens in the emulator. */
public class JobsTest {

  private Phone phone;

  @After
  public void end() {
    if (phone != null) {
      phone.end();
    }
  }

  @Test
  public void startShowsTheSplashWithItsBarThenTheItemScreen() {
    long start = System.currentTimeMillis();
    phone = Phone.start(Phone.JAD);
    assertTrue(phone.display.getCurrent() instanceof Canvas);
    Phone.sleep(500);
    Image shot = Image.createImage(176, 220);
    phone.display.paint(shot.getGraphics());
    assertEquals("bar's border", 0x000000, pixel(shot, 20, 190));
    assertEquals("bar's fill", 0x6371ce, pixel(shot, 23, 193));
    assertEquals("splash picture", 0xeeeeee, pixel(shot, 88, 110));

    Phone.waitFor("the item screen", () -> phone.display.getCurrent() instanceof Form);
    assertTrue(System.currentTimeMillis() - start >= 2900);
    assertEquals("Size Converter", phone.title());
    assertEquals(8, phone.items().length);
    assertEquals(Arrays.asList("Exit", "Options", "Groups", "Help", "About"), phone.commands());
  }

  @Test
  public void helpShowsATopicPerTypeWithItsPictures() {
    phone = Phone.startToItems();
    phone.command("Help");
    assertEquals(Arrays.asList("Shoe sizes", "Sweater sizes", "Suit sizes", "Coat sizes", "Trouser sizes",
        "Shirt sizes", "Dress sizes", "Skirt sizes"), phone.entries());
    phone.select(0);
    assertEquals("Shoe sizes", phone.title());
    assertEquals(Arrays.asList("text", "picture", "text", "picture", "text"), kinds(phone.items()));
    phone.command("Back");
    phone.select(4); // trousers: the plural again
    assertEquals(Arrays.asList("text", "picture", "text"), kinds(phone.items()));
  }

  @Test
  public void menuOpensEachScreenAndABookmarkGoesToThePhone() {
    List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    Message.addListener((level, title, text, throwable) -> requests.add(text));
    phone = Phone.startToItems();
    phone.command("Options");
    assertEquals("Menu", phone.title());
    assertEquals(Arrays.asList("Groups", "Bookmarks", "Help", "About"), phone.entries());
    String[] titles = {"My sizes", "Bookmarks", "Help", "About"};
    for (int i = 0; i < 4; i++) {
      phone.select(i);
      if (i == 0) {
        phone.note(); // the default group's type comes first
      }
      assertEquals(titles[i], phone.title());
      phone.command("Back");
      assertEquals("Menu", phone.title());
    }
    phone.select(1);
    assertEquals(Arrays.asList("Size tips", "Shop"), phone.entries());
    phone.select(0);
    Phone.waitFor("the URL", () -> requests.toString().contains("URL: http://example.com/sizes]"));
  }

  private static List<String> kinds(Item[] items) {
    List<String> kinds = new ArrayList<String>();
    for (Item item : items) {
      kinds.add(item instanceof ImageItem ? "picture" : "text");
    }
    return kinds;
  }

  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }
}

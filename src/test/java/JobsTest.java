/*
 * Each test drives one user job end to end through Phone, which starts the MIDlet from its JAD in
 * headless MicroEmulator and works its screens by command labels, list positions and item
 * positions; PhoneCase ends the MIDlet after every test, so each test starts a fresh one. Checks
 * read titles, list entries, commands, notes and form texts. A note must be read with note()
 * before the next screen is checked: it waits for the Alert to appear and then to go, while the
 * other helpers only wait for it to go. The sharing test captures standard output, where the SMS
 * connection prints every message it sends.
 */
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

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** One test for each thing the user does, through the MIDlet's own screens in the emulator. */
public class JobsTest extends PhoneCase {

  @Test
  public void startShowsTheSplashWithItsBarThenTheItemScreen() {
    // Taken before Phone.start, so the elapsed-time check below covers the whole time the splash
    // is shown.
    long start = System.currentTimeMillis();
    phone = Phone.start(Phone.JAD);
    assertTrue(phone.display.getCurrent() instanceof Canvas);
    // Gives the splash time to paint its bar before the screen is drawn into an image.
    Phone.sleep(500);
    // Paints the current screen into a 176 by 220 off-screen image so that single pixels can be
    // read back with pixel().
    Image shot = Image.createImage(176, 220);
    phone.display.paint(shot.getGraphics());
    assertEquals("bar's border", 0x000000, pixel(shot, 20, 190));
    assertEquals("bar's fill", 0x6371ce, pixel(shot, 23, 193));
    assertEquals("splash picture", 0xeeeeee, pixel(shot, 88, 110));

    Phone.waitFor("the item screen", () -> phone.display.getCurrent() instanceof Form);
    // At least 2900 ms must pass between start and the item form when no key is pressed; the
    // key-press test in RulesTest requires the opposite bound.
    assertTrue(System.currentTimeMillis() - start >= 2900);
    assertEquals("Size Converter", phone.title());
    // One picture item for each type, the same eight types that the help list names.
    assertEquals(8, phone.items().length);
    assertEquals(Arrays.asList("Exit", "Options", "Groups", "Help", "About"), phone.commands());
  }

  @Test
  public void convertShowsTheSizeInEverySystemOfItsGender() {
    phone = Phone.startToItems();
    // pick fires the item's default command through its listener, as when a focused item is
    // chosen.
    phone.pick(0);
    assertEquals("Enter a size", phone.title());
    phone.type("40");
    phone.command("OK");
    assertEquals("Shoe", phone.title());
    assertTrue(phone.items()[0] instanceof ImageItem);
    // text() adds a newline after every StringItem's text, so the expected string has one line per
    // item on the form.
    assertEquals("European: 40\nUK: 6.5\nUS men: 7.5\nUS women: 9\nCentimetres: 25\n\n", phone.text());
    // Without a group being filled, the result screen has an OK command that goes back to the item
    // screen.
    phone.command("OK");
    assertEquals("Size Converter", phone.title());
  }

  @Test
  public void saveAsksTheDefaultGroupsTypeThenStoresTheSize() {
    phone = Phone.startToItems();
    phone.convert(3, "50"); // coat, European men
    phone.command("Save");
    // The first save asks for the default group's type; entries() is only read after note() has
    // waited for the alert to go.
    assertEquals("Choose the type of your default group first", phone.note());
    assertEquals(Arrays.asList("Female", "Male"), phone.entries());
    // Entry 1 of the type list is Male, and the coat size searched is a men's size.
    phone.select(1);
    assertEquals("Group type set to Male", phone.note());
    assertEquals("Save to group", phone.title());
    assertEquals(Arrays.asList("My sizes"), phone.entries());
    phone.select(0);
    assertEquals("Saved to My sizes", phone.note());
    assertEquals("Coat", phone.title());

    phone.command("OK");
    phone.command("Groups");
    phone.select(0);
    assertEquals("My sizes", phone.title());
    // The group's form holds one item per saved size, so it has exactly one after one save.
    assertEquals(1, phone.items().length);
  }

  @Test
  public void manageGroupsCreatesOpensAndDeletes() {
    phone = Phone.startToItems();
    phone.command("Groups");
    assertEquals("Choose the type of your default group first", phone.note());
    phone.select(0);
    assertEquals("Group type set to Female", phone.note());
    assertEquals(Arrays.asList("My sizes"), phone.entries());

    phone.command("New group");
    // OK is left out while the name is still empty.
    assertFalse(phone.commands().contains("OK"));
    phone.type("Dad");
    phone.command("OK");
    assertEquals("Dad", phone.title());
    // After the name comes a list titled with it; choosing entry 1 sets the group's type and
    // creates the group.
    phone.select(1);
    assertEquals("Group Dad created", phone.note());
    assertEquals("Dad", phone.title());
    phone.command("Back");
    assertEquals(Arrays.asList("My sizes", "Dad"), phone.entries());

    // Opening a group with nothing saved only gives a note and stays on the groups list.
    phone.select(1);
    assertEquals("Nothing saved in this group", phone.note());
    assertEquals("Groups", phone.title());

    // focus only moves the highlight and fires no command, so Delete acts on the highlighted
    // group.
    phone.focus(1);
    phone.command("Delete");
    assertEquals("Delete group Dad?\n", phone.text());
    phone.command("OK");
    assertEquals("Group Dad deleted", phone.note());
    assertEquals(Arrays.asList("My sizes"), phone.entries());
  }

  @Test
  public void fillAGroupSavesStraightIntoIt() {
    phone = Phone.startToItems();
    // Answers the first-run question with male; the group's own item form then shows six types,
    // not eight.
    phone.openGroups(1); // male
    phone.command("Items");
    assertEquals("My sizes", phone.title());
    assertEquals(6, phone.items().length);
    phone.convert(2, "50"); // suit
    assertEquals("Suit", phone.title());
    // While a group is being filled, the result has no OK, and Save stores the size straight into
    // that group without a list.
    assertFalse(phone.commands().contains("OK"));
    phone.command("Save");
    assertEquals("Saved to My sizes", phone.note());
    assertEquals("My sizes", phone.title());

    phone.command("Back");
    phone.select(0);
    // Reopens the default group and picks its first saved size to check what was stored.
    phone.pick(0);
    assertEquals("Suit", phone.title());
    assertEquals("European men: 50\nUK men: 40\nUS men: 40\n\n", phone.text());
  }

  @Test
  public void shareSendsTheSavedSizeBySms() {
    phone = Phone.startToItems();
    phone.openGroups(0); // female
    phone.command("Items");
    phone.convert(4, "38"); // dress
    // The search lists the size systems; entry 0 is European women.
    phone.select(0); // European women
    phone.command("Save");
    // Consumes the save note, so Back acts on the screen behind it.
    phone.note();
    phone.command("Back");
    phone.select(0);
    phone.pick(0);

    phone.command("Share");
    String text = "Dress sizes of My sizes: EU women: 38, FR: 40, UK women: 10, US women: 6, "
        + "JP women: 9, AU women: 10, RU women: 44,";
    // Share puts the message into a text box; trim drops the whitespace around it before the
    // comparison.
    assertEquals(text, phone.typed().trim());
    phone.command("OK");
    assertEquals("Phone number", phone.title());
    phone.command("OK");
    // OK with an empty number gives only a note and sends nothing.
    assertEquals("No phone number given", phone.note());

    // The SMS connection prints each message on standard output, so output is captured in a buffer
    // that is flushed on every line and is restored in finally even if the wait times out.
    PrintStream out = System.out;
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    System.setOut(new PrintStream(sent, true));
    try {
      phone.type("+4915112345");
      phone.command("OK");
      // The message may be printed on another thread, so the test waits for it.
      Phone.waitFor("the SMS", () -> sent.toString().contains("SMS to "));
    } finally {
      System.setOut(out);
    }
    assertTrue(sent.toString(), sent.toString().contains("SMS to +4915112345: " + text + "\n"));
    // Splitting on the prefix gives one more part than there are messages, so this requires
    // exactly one send.
    assertEquals(1, sent.toString().split("SMS to ").length - 1);
    assertEquals("Dress", phone.title());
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
  public void aboutShowsTheAboutPage() {
    phone = Phone.startToItems();
    phone.command("About");
    assertEquals("About", phone.title());
    assertTrue(phone.text().startsWith("Converts clothing and shoe sizes"));
    phone.command("Back");
    assertEquals("Size Converter", phone.title());
  }

  @Test
  public void menuOpensEachScreenAndABookmarkGoesToThePhone() {
    List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    // Records the text of each message the emulator reports; the list is synchronized because the
    // listener may run on another thread.
    Message.addListener((level, title, text, throwable) -> requests.add(text));
    phone = Phone.startToItems();
    phone.command("Options");
    assertEquals("Menu", phone.title());
    assertEquals(Arrays.asList("Groups", "Bookmarks", "Help", "About"), phone.entries());
    // Titles expected after choosing each menu entry in order; the first entry asks the default
    // group's type before it shows that group.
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
    // Choosing a bookmark shows up as an emulator message that contains its URL.
    Phone.waitFor("the URL", () -> requests.toString().contains("URL: http://example.com/sizes]"));
  }

  @Test
  public void exitEndsTheMidlet() {
    phone = Phone.startToItems();
    phone.command("Exit");
    // Once Exit has ended the MIDlet, the bridge's current MIDlet is no longer this one.
    Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
  }

  /**
   * Maps each form item to "picture" for an ImageItem and to "text" otherwise, so a topic's layout
   * compares as a list of words.
   */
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
    // getRGB returns ARGB; the mask drops alpha so that the expected colours can be written as
    // plain RGB.
    return rgb[0] & 0xffffff;
  }
}

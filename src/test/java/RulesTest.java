/*
 * Checks the rules behind the jobs through the same Phone helpers: a key ending the splash early,
 * search outcomes for missing, empty, ambiguous and named sizes, gender filtering of groups, the
 * name and count limits on groups, groups kept across a restart with file storage, and a JAD
 * property that leaves a type out. Each test starts its own MIDlet and PhoneCase ends it
 * afterwards. Two tests touch files: one deletes the emulator's storage folder in the user's home,
 * the other writes a changed JAD under target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules the jobs rest on: searches, gender filters, group limits, storage and settings. */
public class RulesTest extends PhoneCase {

  @Test
  public void aKeyPressEndsTheSplashEarly() {
    phone = Phone.start(Phone.JAD);
    long shown = System.currentTimeMillis();
    assertTrue(phone.display.getCurrent() instanceof Canvas);
    // Sent through the display to the splash canvas, where key 5 takes flag 5 of the MIDlet's
    // dirty flags, which ends the splash.
    phone.display.keyPressed(Canvas.KEY_NUM5);
    phone.display.keyReleased(Canvas.KEY_NUM5);
    Phone.waitFor("the item screen", () -> phone.display.getCurrent() instanceof Form);
    // Well below the 2900 ms the splash lasts in JobsTest when no key is pressed.
    assertTrue(System.currentTimeMillis() - shown < 2000);
  }

  @Test
  public void searchWithoutMatchNotesItAndEmptyInputDoesNothing() {
    phone = Phone.startToItems();
    phone.convert(0, "99");
    // A size with no match only gives a note and leaves the user on the entry screen.
    assertEquals("Size not found", phone.note());
    assertEquals("Enter a size", phone.title());
    phone.type("");
    phone.command("OK");
    // Empty input gives no note and no new screen: the title is unchanged.
    assertEquals("Enter a size", phone.title());
  }

  @Test
  public void inexactSearchListsTheSizesThenTheSystems() {
    phone = Phone.startToItems();
    phone.convert(0, "8"); // shoe: UK 8, US men 8.5, US women 8.5
    assertEquals("Pick a size", phone.title());
    // Matching values appear once each: the two 8.5 entries show as a single "8.5".
    assertEquals(Arrays.asList("8", "8.5"), phone.entries());
    phone.select(1);
    assertEquals("Shoe", phone.title());
    // Choosing 8.5 lists the two systems it was found in.
    assertEquals(Arrays.asList("US men", "US women"), phone.entries());
    phone.select(1);
    assertEquals("European: 39\nUK: 6\nUS women: 8.5\nCentimetres: 24.5\n\n", phone.text());
  }

  @Test
  public void oneSizeInOneColumnOpensTheResultAtOnce() {
    phone = Phone.startToItems();
    phone.convert(2, "40"); // suit: UK men 40 and US men 40 stand in one column
    // Both matches stand in one column, so neither the size list nor the system list is shown.
    assertEquals("European men: 50\nUK men: 40\nUS men: 40\n\n", phone.text());
  }

  @Test
  public void aNamedSizeIsSearchedByItsCommand() {
    phone = Phone.startToItems();
    phone.pick(1); // sweater
    // Named sizes are offered as commands between OK and Back.
    assertEquals(Arrays.asList("OK", "S", "M", "L", "XL", "Back"), phone.commands());
    phone.command("M");
    assertEquals("Sweater", phone.title());
    assertEquals("International: M\nEuropean women: 38\nEuropean men: 50\nUK women: 12\n\n", phone.text());
  }

  @Test
  public void groupsFollowTheGenderOfTheirSizes() {
    phone = Phone.startToItems();
    phone.openGroups(1); // the default group is male
    phone.newGroup("Mum", 0);
    // newGroup leaves the user on the new female group's items, which show six types.
    assertEquals(6, phone.items().length);
    phone.convert(4, "38"); // the female group's fifth type is the dress
    assertEquals("Dress", phone.title());
    // Four Backs lead back to the main item screen, where entry 3 is the coat.
    phone.command("Back");
    phone.command("Back");
    phone.command("Back");
    phone.command("Back");

    phone.convert(3, "50"); // coat, European men: women's rows are left out
    assertEquals("European men: 50\nUK men: 40\nUS men: 40\n\n", phone.text());
    phone.command("Save");
    // Save lists only the male default group for a men's size; the female group Mum is left out.
    assertEquals(Arrays.asList("My sizes"), phone.entries());
    phone.command("Back");
    phone.command("OK");
    phone.convert(0, "40"); // shoe, European: no gender, so every group
    phone.command("Save");
    // A size with no gender can be saved to every group.
    assertEquals(Arrays.asList("My sizes", "Mum"), phone.entries());
  }

  @Test
  public void aGroupNeedsANameAndTwentyIsTheLimit() {
    phone = Phone.startToItems();
    phone.openGroups(0);
    phone.command("New group");
    phone.type("A");
    // type() also notifies the form's field of the change, which lets the screen show or hide OK
    // as the name gets or loses text.
    assertTrue(phone.commands().contains("OK"));
    phone.type("");
    assertFalse(phone.commands().contains("OK"));
    phone.command("Back");
    // Adds 19 groups to the default one, alternating female and male, for 20 in all.
    for (int i = 2; i <= 20; i++) {
      phone.newGroup("Group " + i, i % 2);
      phone.command("Back");
    }
    assertEquals(20, phone.entries().size());
    phone.command("New group");
    // A 21st group is refused with a note, and the user stays on the groups list.
    assertEquals("No room for more groups", phone.note());
    assertEquals("Groups", phone.title());
  }

  @Test
  public void savedGroupsSurviveARestart() throws Exception {
    // Clears the emulator's file storage so that groups from earlier runs do not appear in the
    // list.
    deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
    // Starts the emulator with file storage, so that records outlive the MIDlet.
    phone = Phone.start(Phone.JAD, "--rms", "file");
    Phone.waitFor("the item screen", () -> phone.display.getCurrent() instanceof Form);
    phone.openGroups(0);
    phone.newGroup("Mum", 0);
    phone.command("Back");
    phone.command("Back");
    phone.command("Exit");
    // Waits until the MIDlet has ended, since Phone.start only accepts a current MIDlet that
    // differs from the one before it.
    Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

    phone = Phone.start(Phone.JAD, "--rms", "file");
    Phone.waitFor("the item screen", () -> phone.display.getCurrent() instanceof Form);
    phone.command("Groups");
    assertEquals(Arrays.asList("My sizes", "Mum"), phone.entries());
  }

  @Test
  public void anIncludePropertyTurnsATypeOffAndHelpStillMapsPositions() throws Exception {
    String jad = "target/NoShoe.jad";
    // Copies the JAD and adds a property that switches the shoe off.
    Files.write(Paths.get(jad), (new String(Files.readAllBytes(Paths.get(Phone.JAD)), "UTF-8")
        + "Include-Shoe: no\n").getBytes("UTF-8"));
    phone = Phone.start(jad);
    Phone.waitFor("the item screen", () -> phone.display.getCurrent() instanceof Form);
    assertEquals(7, phone.items().length);
    phone.command("Help");
    assertEquals(Arrays.asList("Sweater sizes", "Suit sizes", "Coat sizes", "Trouser sizes", "Shirt sizes",
        "Dress sizes", "Skirt sizes"), phone.entries());
    // Help positions follow the shorter list, so entry 5 is now the dress.
    phone.select(5);
    assertEquals("Dress sizes", phone.title());
  }

  /**
   * Deletes depth first; listFiles gives null for a plain or missing file, which is then deleted
   * on its own.
   */
  private static void deleteAll(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteAll(child);
      }
    }
    file.delete();
  }
}

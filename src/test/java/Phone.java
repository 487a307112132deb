import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet from its JAD in MicroEmulator (headless) and acts on its screens as a user
 * does: commands by their labels, list entries and picture items by position, text typed into
 * boxes.
 */
class Phone {

  static final String JAD = "target/SzMIDlet.jad";

  final MIDlet midlet;
  final DisplayAccess display;

  private Phone(MIDlet midlet) {
    this.midlet = midlet;
    this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Starts the MIDlet from the JAD with the emulator's arguments, and waits for its first screen */
  static Phone start(String jad, String... args) {
    final MIDlet before = MIDletBridge.getCurrentMIDlet();
    final String[] all = new String[args.length + 1];
    System.arraycopy(args, 0, all, 0, args.length);
    all[args.length] = jad;
    Thread thread = new Thread(() -> Headless.main(all));
    thread.setDaemon(true);
    thread.start();
    waitFor("the MIDlet's first screen", () -> {
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      return m != before && m != null && m.getClass().getName().equals("SzMIDlet")
          && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
          && MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() != null;
    });
    return new Phone(MIDletBridge.getCurrentMIDlet());
  }

  /** Starts the MIDlet and waits until the item screen follows the splash */
  static Phone startToItems() {
    Phone phone = start(JAD);
    waitFor("the item screen", () -> phone.display.getCurrent() instanceof Form);
    return phone;
  }

  /** Ends the MIDlet if it still runs, so that the next test starts a new one */
  void end() {
    if (MIDletBridge.getCurrentMIDlet() == midlet) {
      midlet.notifyDestroyed();
    }
  }

  /** Picks a type on the screen in front of the user and searches for a size */
  void convert(int item, String size) {
    pick(item);
    type(size);
    command("OK");
  }

  /** Opens the groups list on first run, giving the default group its type: 0 female, 1 male */
  void openGroups(int defaultType) {
    command("Groups");
    note();
    select(defaultType);
    note();
  }

  /** Makes a group from the groups list, of type 0 female or 1 male, and stays on its items */
  void newGroup(String name, int type) {
    command("New group");
    type(name);
    command("OK");
    select(type);
    note();
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits until the emulator has shown what the MIDlet asked for so far */
  void settle() {
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    display.getDisplay().callSerially(done::countDown);
    waitFor("the emulator's events", () -> done.getCount() == 0);
  }

  /** The screen in front of the user once any note has gone */
  Displayable screen() {
    settle();
    waitFor("the note to go", () -> !(display.getCurrent() instanceof Alert));
    return display.getCurrent();
  }

  /** Waits for a note, returns its text and waits until it has gone */
  String note() {
    settle();
    waitFor("a note", () -> display.getCurrent() instanceof Alert);
    String text = ((Alert) display.getCurrent()).getString();
    screen();
    return text;
  }

  String title() {
    return screen().getTitle();
  }

  ArrayList<String> commands() {
    ArrayList<String> labels = new ArrayList<String>();
    for (Object c : (Vector<?>) call(screen(), Displayable.class, "getCommands")) {
      labels.add(((Command) c).getLabel());
    }
    return labels;
  }

  void command(String label) {
    Displayable d = screen();
    for (Object c : (Vector<?>) call(d, Displayable.class, "getCommands")) {
      if (((Command) c).getLabel().equals(label)) {
        display.commandAction((Command) c, d);
        return;
      }
    }
    fail("no command " + label + " on " + d.getTitle() + ", only " + commands());
  }

  /** The entries of the list in front of the user */
  ArrayList<String> entries() {
    List list = (List) screen();
    ArrayList<String> entries = new ArrayList<String>();
    for (int i = 0; i < list.size(); i++) {
      entries.add(list.getString(i));
    }
    return entries;
  }

  /** Moves the list's highlight to an entry, for a command that acts on it */
  void focus(int index) {
    ((List) screen()).setSelectedIndex(index, true);
  }

  /** Chooses a list entry, as the select key does */
  void select(int index) {
    List list = (List) screen();
    list.setSelectedIndex(index, true);
    display.commandAction((Command) field(list, List.class, "selCommand"), list);
  }

  /** The items of the form in front of the user */
  Item[] items() {
    Form form = (Form) screen();
    Item[] items = new Item[form.size()];
    for (int i = 0; i < items.length; i++) {
      items[i] = form.get(i);
    }
    return items;
  }

  /** The texts of the form in front of the user, one line each */
  String text() {
    StringBuilder text = new StringBuilder();
    for (Item item : items()) {
      if (item instanceof StringItem) {
        text.append(((StringItem) item).getText()).append('\n');
      }
    }
    return text.toString();
  }

  /** Fires a picture item's default command through its listener, as for a focused item */
  void pick(int index) {
    Item item = items()[index];
    ItemCommandListener listener = (ItemCommandListener) call(item, Item.class, "getItemCommandListener");
    assertNotNull("item " + index + " has no listener", listener);
    listener.commandAction((Command) field(item, Item.class, "defaultCommand"), item);
  }

  /** Types into the text box, or the form's text field, in front of the user */
  void type(String text) {
    Displayable d = screen();
    if (d instanceof TextBox) {
      ((TextBox) d).setString(text);
    } else {
      TextField field = (TextField) ((Form) d).get(0);
      field.setString(text);
      field.notifyStateChanged();
    }
  }

  String typed() {
    return ((TextBox) screen()).getString();
  }

  private static Object call(Object target, Class<?> type, String name) {
    try {
      Method method = type.getDeclaredMethod(name);
      method.setAccessible(true);
      return method.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Object field(Object target, Class<?> type, String name) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}

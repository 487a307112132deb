/*
 * Converts garment and shoe sizes between the sizing systems in per-type tables that are loaded at
 * start-up from UTF-16 resources, and keeps chosen sizes in named groups held in a record store.
 * startApp sets up commands and the splash, then a loading thread fills data and itemImages step
 * by step and moves on to the item screen. Each screen is built by showScreen and pushed onto two
 * parallel stacks; goBack and unwindTo pop them, and the two commandAction overloads dispatch on
 * screenState. The flow shares the fields selectedItem, selectedHigh, selectedLow and groupIdx,
 * plus the static names and values tables, which loadRecords and saveRecords keep in step with the
 * store. Saved sizes can be shared by SMS on a separate thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * One instance handles commands from every screen and from every image item, watches the
 * group-name field, and acts as the Runnable for the thread that sends SMS messages.
 */
public class SzMIDlet extends MIDlet implements Runnable, CommandListener, ItemCommandListener, ItemStateListener {

  /** Display object for the MIDlet */
  private Display display;
  /** Currently displayed screen */
  private byte screenState = SCREEN_NONE;
  /**
   * Screen ids are pushed onto stateStack and compared in commandAction, because several screens
   * share the same Command objects. SCREEN_NONE stays in place until the first startApp, which is
   * how a resume after pauseApp is told apart from a first start.
   */
  private static final byte SCREEN_NONE = -1;
  private static final byte SCREEN_SPLASH = 0;
  private static final byte SCREEN_ITEMS = 1;
  private static final byte SCREEN_RESULT = 2;
  private static final byte SCREEN_SEARCH = 3;
  private static final byte SCREEN_CANDIDATES = 4;
  private static final byte SCREEN_OPTIONS = 5;
  private static final byte SCREEN_MENU = 6;
  private static final byte SCREEN_GROUPS = 7;
  private static final byte SCREEN_NEW_GROUP = 8;
  private static final byte SCREEN_NEW_GROUP_TYPE = 9;
  private static final byte SCREEN_GROUP_ITEMS = 10;
  private static final byte SCREEN_DELETE_GROUP = 11;
  private static final byte SCREEN_GROUP_TYPE = 12;
  private static final byte SCREEN_SAVED_ITEMS = 13;
  private static final byte SCREEN_SAVE_TO_GROUP = 14;
  private static final byte SCREEN_SAVED_SIZE = 15;
  private static final byte SCREEN_SHARE_TEXT = 16;
  private static final byte SCREEN_SHARE_NUMBER = 17;
  private static final byte SCREEN_BOOKMARKS = 18;
  private static final byte SCREEN_ABOUT = 19;
  private static final byte SCREEN_HELP = 20;
  private static final byte SCREEN_HELP_TOPIC = 21;

  /** Title text keys per item type */
  private static final short[] titleKeys = {71, 104, 102, 25, 106, 69, 21, 29, 78};

  /**
   * Type index 0..8, shared by itemNames, data, itemImages, titleKeys and labelKeys; it is set
   * from the tapped image in the Item commandAction overload.
   */
  private byte selectedItem = -1;

  /**
   * Row of the chosen size in data[selectedItem]; selectedHigh holds its column, which is 3 or
   * more. A saved size packs them as column in the high 16 bits and row in the low 16 bits.
   */
  private int selectedLow;
  private int selectedHigh;
  /**
   * Text compared against the size cells: the trimmed search box input, an extra command's label,
   * or the exact text of a chosen candidate.
   */
  private String searchText;

  /**
   * collectDirty reads and clears these 14 flags, and refreshCanvas clears those whose matching
   * screen.held entry is set.
   */
  public boolean[] dirty = new boolean[14];

  /**
   * Position in this array is the type index used by every per-type array. The names also build
   * the resource paths in sizesPath and the Include- property names read in startApp.
   */
  static final String[] itemNames = {"shoe",
                                         "sweater", "suit", "coat", "trouser",
                                         "shirt", "bra",
                                         "dress", "skirt"
  };

  /**
   * Filled during loading. The item screens are built from these same objects, so a tapped item is
   * mapped back to its type by reference comparison.
   */
  private Image[] itemImages;

  /**
   * Each vector holds int[]{row, column} pairs. matches holds every cell the last search found,
   * candidates holds those with distinct text, and options holds those with distinct rows.
   */
  private Vector matches;
  private Vector candidates;
  private Vector options;
  private Vector extraCommands;

  /**
   * Shown, in full-screen mode, only while the splash lasts. The timer runs timerTask every
   * TIMER_TICK_MILLIS and is started only when a Loading-Bar property parses; it is cancelled once
   * the item screen appears.
   */
  private a screen;
  private e timerTask;
  private Timer timer;

  private Image splashImage;
  /**
   * When true, the item screen gets BLANK_COMMAND before OPTION_COMMAND. commandAction has no
   * branch for that command, so choosing it does nothing.
   */
  public boolean optionalCommands = false;
  /**
   * Holds x, y, width and height of the splash progress bar. A null value means no bar is drawn
   * and no timer runs.
   */
  private int[] loadingBar;

  /**
   * One flag per type. Index 6 starts false, and the Include- properties can only clear flags,
   * never set them. The flags filter the item screen, the group item screen and the help topics.
   */
  private boolean[] enabled = {
      true, true, true, true, true, true, false, true, true
  };

  /**
   * Number of group slots in names and values. The New Group command is refused once the last slot
   * is taken.
   */
  private static final int MAX_ITEMS = 20;
  private static final int TIMER_TICK_MILLIS = 50;

  /**
   * Text keys for the entries of keyNames
   */
  private static final short[] stringKeys = {
      34, 33, 35, 37, 109, 108, 114, 113, 47, 46, 111, 110, 116, 115, 36, 38, 49, 48, 44, 45, 41,
      40, 107, 112, 13, 12, 53, 52, 14, 17, 15, 16, 63, 64, 43, 42, 22, 23, 19
  };
  /**
   * Text string keys
   */
  private static final String[] keyNames = {
      "european", "euro", "european_men", "euro_m", "uk_men", "uk_m",
      "us_men", "us_m", "japan_men", "jpn_m",
      "uk_women", "uk_w", "us_women", "us_w",
      "european_women", "euro_w", "japan_women", "jpn_w",
      "international", "intl", "french", "fre",
      "uk", "us", "australian", "austr",
      "mexico", "mex", "australian_men", "austr_m",
      "australian_women", "austr_w", "russian_women", "rus_w",
      "inches", "in", "centimeters", "cm",
      "bookmark_1"
  };

  /**
   * Small, medium and large proportional fonts, created in startApp; only the large one is used,
   * for the delete question.
   */
  private static Font[] fonts;

  /**
   * Per type, the key for the type label used in the share text.
   */
  private static final short[] labelKeys = {
      83, 86, 85, 80, 88, 82, 79, 81, 84
  };

  /** Pairs of help topic title key and help topic text key */
  private static final short[] helpKeys = {
      70, 96, 103, 99, 101, 98, 24, 93, 105, 100, 68, 95, 20, 92, 28, 94, 77, 97
  };

  /**
   * pushScreen and the pop helpers always move both stacks together, so their tops describe the
   * screen on display. The splash is never pushed, which leaves SCREEN_ITEMS at the bottom.
   */
  private Stack screenStack = new Stack();
  private Stack stateStack = new Stack();

  /**
   * Type index of the help topic chosen from the help list; it selects a pair in helpKeys.
   */
  private int helpType;

  /**
   * Only index 0 is read: it shifts the loading step ranges by resourceSize[0] / 1024 + 1 and
   * enlarges loadTotal by the same amount.
   */
  private static int[] resourceSize = new int[2];

  public SzMIDlet() {
  }

  /**
   * Returns true if any flag was set since the last call, and clears all 14 flags either way.
   * Synchronized, as is the splash screen's keyPressed, so that the splash loop sees a flag set on
   * another thread and never clears it unread.
   */
  private synchronized boolean collectDirty() {
    boolean rc = false;
    for (int i = 0; i < 14; i++) {
      rc |= dirty[i];
      dirty[i] = false;
    }
    return rc;
  }

  /**
   * Does its setup only on the first call, because screenState leaves SCREEN_NONE once the splash
   * is shown. A resume after pauseApp therefore keeps all screens and state.
   */
  public void startApp() {

    if (screenState == SCREEN_NONE) {

      // Upper bound on the splash wait; a key press ends it sooner.
      final long endTime = System.currentTimeMillis() + 3 * 1000;

      String prop;
      if ((prop = getAppProperty("Icon-Width")) != null) {
        Integer.parseInt(prop);
      }
      if ((prop = getAppProperty("Icon-Height")) != null) {
        Integer.parseInt(prop);
      }

      // For each type, Include-shoe is tried first, then the capitalised form Include-Shoe; a
      // value of "no" in any case disables that type.
      final String includePrefix = "Include-";
      for (int i = 0; i < 9; i++) {
        String value;
        if ((value = getAppProperty(includePrefix + itemNames[i])) == null) {
          char[] localTypeName;
          (localTypeName = itemNames[i].toCharArray())[0] = Character.toUpperCase(localTypeName[0]);
          value = getAppProperty(includePrefix + new String(localTypeName));
        }
        if (value != null && value.equalsIgnoreCase("no")) {
          enabled[i] = false;
        }
      }

      display = Display.getDisplay(this);

      screen = new a(this);

      // Slots are addressed by the *_COMMAND constants, and commandAction compares commands by
      // identity. BACK and SEARCH_BACK therefore share a label yet remain different objects, and
      // the search box shows only one of them.
      commands = new Command[21];

      commands[BACK_COMMAND] = new Command(b.a(1), Command.CANCEL, 2);
      commands[OK_COMMAND] = new Command(b.a(7), Command.OK, 1);
      commands[EXIT_COMMAND] = new Command(b.a(3), Command.EXIT, 1);
      commands[OPTION_COMMAND] = new Command(b.a(6), Command.OK, 1);
      commands[VIEW_COMMAND] = new Command(b.a(8), Command.OK, 1);
      commands[SELECT_ITEM_COMMAND] = new Command(b.a(26), Command.OK, 1);
      commands[OPEN_GROUP_COMMAND] = new Command(b.a(117), Command.OK, 1);
      commands[GROUP_ITEMS_COMMAND] = new Command(b.a(30), Command.ITEM, 1);
      commands[NEW_GROUP_COMMAND] = new Command(b.a(10), Command.SCREEN, 1);
      commands[DELETE_GROUP_COMMAND] = new Command(b.a(32), Command.ITEM, 1);
      commands[CANCEL_COMMAND] = new Command(b.a(2), Command.CANCEL, 1);
      commands[VIEW_SAVED_COMMAND] = new Command(b.a(27), Command.OK, 1);
      commands[SAVE_COMMAND] = new Command(b.a(65), Command.OK, 1);
      commands[SHARE_COMMAND] = new Command(b.a(9), Command.OK, 1);
      commands[GROUPS_COMMAND] = new Command(b.a(72), Command.SCREEN, 1);
      commands[HELP_COMMAND] = new Command(b.a(89), Command.SCREEN, 1);
      commands[ABOUT_COMMAND] = new Command(b.a(4), Command.SCREEN, 1);

      commands[SEARCH_BACK_COMMAND] = new Command(b.a(1), Command.SCREEN, 0);
      commands[BLANK_COMMAND] = new Command(" ", Command.OK, 0);

      fonts = new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
       Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
       Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE)};

      String loadingBarProp;
      // The property holds four integers, each ended by one non-digit character that is skipped,
      // e.g. "10,200,100,8" gives x 10, y 200, width 100 and height 8. Two separators in a row or
      // fewer than four numbers leave an empty number, whose NumberFormatException is caught, so
      // loadingBar becomes null and no timer is created.
      if ((loadingBarProp = getAppProperty("Loading-Bar")) != null) {
        char[] ca = loadingBarProp.trim().toCharArray();
        loadingBar = new int[4];
        int cai = 0;
        String numberBuffer;
        try {
          for (int i = 0; i < 4; i++) {
            numberBuffer = "";
            while (cai < ca.length && Character.isDigit(ca[cai])) {
              numberBuffer += ca[cai++];
            }
            loadingBar[i] = Integer.parseInt(numberBuffer);
            cai++;
          }
          timer = new Timer();
          timerTask = new e(this);
          timer.schedule(timerTask, 0, TIMER_TICK_MILLIS);
        } catch (Exception e) {
          loadingBar = null;
        }
      }

      // Showing the splash resets loadStep and loadTotal, which loadResources works through, so it
      // has to come before the loading thread starts.
      showScreen(SCREEN_SPLASH, true);

      // Loading and the wait run on their own thread, so startApp returns and the phone can paint
      // the splash and pass on key presses meanwhile.
      new Thread(new Runnable() {
        // Loads every table and image first, then waits out the rest of the three seconds. The
        // wait loop spins on collectDirty until the time is up or a key flag appears.
        public void run() {
          loadResources();

          // Keep the splash for three seconds unless a key is pressed
          while (endTime > System.currentTimeMillis() & !collectDirty()) {
          }
          // This push creates the bottom entry of both stacks. The timer is stopped afterwards,
          // since the bar is only painted on the splash.
          showScreen(SCREEN_ITEMS, true);
          if (timer != null) {
            timer.cancel();
            timer = null;
          }
          if (timerTask != null) {
            timerTask = null;
          }
        }
      }).start();
    }
  }

  public void pauseApp() {
  }

  /**
   * Stops the loading-bar timer if it still runs, then ends the MIDlet; it is also called directly
   * by the Exit command and after a bookmark request.
   */
  public void destroyApp(boolean unconditional) {
    if (timer != null) {
      timer.cancel();
    }
    notifyDestroyed();
  }

  /**
   * Does one unit of work per loadStep, so paintSplash can show progress while it runs. With R =
   * resourceSize[0] / 1024: step 0 allocates the arrays, steps R+2 to R+10 parse the nine size
   * tables and the next nine load the images. For R = 0, that is steps 2..10 and 11..19 of
   * loadTotal 30; the other steps only advance loadStep.
   */
  private void loadResources() {
    while (loadStep < loadTotal) {
      if (loadStep == 0) {
        data = new byte[9][][][];
        itemImages = new Image[9];
      } else if (loadStep >= 1 + resourceSize[0] / 1024 + 1 &&
                 loadStep < 1 + resourceSize[0] / 1024 + 1 + 9) {
        final int i = loadStep - (1 + resourceSize[0] / 1024 + 1);

        String value;
        int columns;
        int rows;
        try {
          InputStream input;
          // A missing resource leaves data[i] null and the step simply passes.
          if ((input = getClass().getResourceAsStream(sizesPath(i))) != null) {
            // Consumes the two byte-order-mark bytes, so readLine starts at the first character.
            checkBom(input, sizesPath(i));
            String line;
            value = "";
            if ((line = readLine(input)) != null) {
              value = line.substring(0, line.indexOf(":"));
            }
            if (!value.equalsIgnoreCase("columns")) {
              throw new RuntimeException(sizesPath(i) + " expecting Columns: at line 1");
            }
            if (line != null) {
              value = line.substring(line.indexOf(":") + 1, line.length()).trim();
            }
            columns = Integer.parseInt(value);
            if ((line = readLine(input)) != null) {
              value = line.substring(0, line.indexOf(":"));
            }
            if (!value.equalsIgnoreCase("rows")) {
              throw new RuntimeException(sizesPath(i) +
                                         " expecting Rows: at line 2");
            }
            if (line != null) {
              value = line.substring(line.indexOf(":") + 1, line.length()).trim();
            }
            rows = Integer.parseInt(value);
            // The three leading cells of each row (a name, a second name used for sharing, a
            // gender letter) are not counted in Columns, e.g. "Columns: 4" gives 7 cells per row.
            columns += 3;
            data[i] = new byte[rows][columns][];
            // Each row is one line. When the file ends early, the remaining rows keep null cells.
            for (int localRow = 0; localRow < rows; localRow++) {
              line = readLine(input);
              StringBuffer localLine = null;
              if (line != null) {
                localLine = new StringBuffer(line);
              }
              for (int localColumn = 0; localColumn < columns; localColumn++) {
                if (localLine != null) {
                  // Each cell is the next quoted value on the line
                  int doubleQuote = -1;
                  // A cell is the text between the first pair of double quotes left on the line.
                  // Deleting that pair lets the next search find the next pair, e.g. "euro" "euro"
                  // "m" "40" gives the cells euro, euro, m and 40. A cell with no quoted text is
                  // null.
                  int j = (value = localLine.toString()).indexOf("\"");
                  if (j != -1) {
                    doubleQuote = value.indexOf("\"", j + 1);
                  }
                  byte[] cell = null;
                  if (j != -1 && doubleQuote != -1) {
                    localLine.delete(j, doubleQuote + 1);
                    // Stored as bytes in the platform default encoding; getName decodes them the
                    // same way.
                    cell = value.substring(j + 1, doubleQuote).getBytes();
                  }
                  data[i][localRow][localColumn] = cell;
                }
              }
            }
            input.close();
          }
        } catch (IOException e) {
          // An I/O error becomes an unchecked exception that names the file, and it leaves the
          // loading thread.
          throw new RuntimeException(sizesPath(i) + " io error loading");
        }
      } else if (loadStep >= 1 + resourceSize[0] / 1024 + 1 + 9 &&
                 loadStep < 1 + resourceSize[0] / 1024 + 1 + 9 + 9) {
        final int i = loadStep - (1 + resourceSize[0] / 1024 + 1) - 9;
        // The result of d.load for type i and variant 0 becomes the type's image on every item
        // screen.
        itemImages[i] = d.load((byte) i, (byte) 0);
      }
      // loadStep is written here and read by paintSplash on another thread to size the bar fill.
      if (loadStep < loadTotal) {
        loadStep++;
      }
    }
  }

  private int loadStep;
  private int loadTotal;

  /**
   * Indexed as [type][row][column]. Columns 0 and 1 hold names, column 2 a gender letter read by
   * genderCode, and columns 3 upward the size values that searches scan.
   */
  private static byte[][][][] data;

  private Command[] commands;
  private static final int BACK_COMMAND = 0;
  private static final int OK_COMMAND = 1;
  private static final int EXIT_COMMAND = 2;
  private static final int OPTION_COMMAND = 3;
  private static final int VIEW_COMMAND = 4;
  private static final int SELECT_ITEM_COMMAND = 5;
  private static final int OPEN_GROUP_COMMAND = 7;
  private static final int GROUP_ITEMS_COMMAND = 8;
  private static final int NEW_GROUP_COMMAND = 9;
  private static final int DELETE_GROUP_COMMAND = 10;
  private static final int CANCEL_COMMAND = 11;
  private static final int VIEW_SAVED_COMMAND = 12;
  private static final int SAVE_COMMAND = 13;
  private static final int SHARE_COMMAND = 14;
  private static final int GROUPS_COMMAND = 15;
  private static final int HELP_COMMAND = 17;
  private static final int ABOUT_COMMAND = 18;
  private static final int SEARCH_BACK_COMMAND = 19;
  private static final int BLANK_COMMAND = 20;

  /**
   * Decodes one cell with the default encoding, matching the getBytes call made when the tables
   * were loaded.
   */
  private static String getName(int item, int row, int column) {
    return new String(data[item][row][column]);
  }

  /**
   * Builds the screen for newState, pushes it and sets this object as its listener. It makes the
   * screen current only when force is true; callers pass false when an alert should lead into the
   * screen instead. screenState is updated last, after any nested call.
   */
  private void showScreen(byte newState, boolean force) {
    // Cleared so that a case that builds nothing (a failed splash, a group with no saved sizes)
    // leaves nothing to show.
    currentScreen = null;

    System.gc();
    // Discards key flags raised before this point, so an earlier press cannot end the next splash
    // wait.
    collectDirty();

    switch (newState) {
      case SCREEN_SPLASH:
        try {
          splashImage = d.load("/s.jpg");
          screen.setFullScreenMode(true);
          currentScreen = screen;
          loadStep = 0;
          // Sized to cover every step range in loadResources, e.g. resourceSize[0] 0 gives 2 + 1 +
          // 27 = 30. If the splash image fails to load, the catch leaves currentScreen null and
          // loadStep and loadTotal unchanged.
          loadTotal = 2 + (resourceSize[0] / 1024 + 1) + 27;
        } catch (Exception e) {
        }
        break;

      case SCREEN_ITEMS: {
        // -1 means that searches started here belong to no group; the Save command and the result
        // screen branch on it.
        groupIdx = -1;
        int j = 0;
        for (int i = 0; i < 9; i++) {
          if (enabled[i]) {
            j++;
          }
        }
        c[] items = new c[j];
        int k = 0;
        // One image item per enabled type, in type order. The default command sends a tap to the
        // Item commandAction overload.
        for (int i = 0; i < 9; i++) {
          if (enabled[i]) {
            items[k] = new c(itemImages[i]);
            items[k].setItemCommandListener(this);
            items[k].setDefaultCommand(commands[SELECT_ITEM_COMMAND]);
            k++;
          }
        }

        Form form;
        (form = new Form(b.a(56), items)).addCommand(this.commands[EXIT_COMMAND]);
        if (optionalCommands) {
          form.addCommand(this.commands[BLANK_COMMAND]);
        }
        form.addCommand(this.commands[OPTION_COMMAND]);
        form.addCommand(this.commands[GROUPS_COMMAND]);
        form.addCommand(this.commands[HELP_COMMAND]);
        form.addCommand(this.commands[ABOUT_COMMAND]);

        currentScreen = form;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_RESULT: {
        // buildForm takes the column before the row.
        Form localLook = buildForm(selectedItem, selectedHigh, selectedLow);
        localLook.addCommand(this.commands[BACK_COMMAND]);
        // OK leads back to the item screen, so it is offered only when the search did not start
        // inside a group.
        if (groupIdx == -1) {
          localLook.addCommand(this.commands[OK_COMMAND]);
        }
        localLook.addCommand(this.commands[SAVE_COMMAND]);
        currentScreen = localLook;

        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_SEARCH: {
        // The text sizes have to be known before the box is built: if there are any, the box gets
        // BACK plus one command per text; otherwise it gets SEARCH_BACK. Both go back.
        extraCommands = findExtraCommands();
        TextBox textbox;
        (textbox = new TextBox(b.a(31), null, 8, TextField.DECIMAL)).addCommand(this.commands[OK_COMMAND]);
        if (extraCommands.size() > 0) {
          textbox.addCommand(this.commands[BACK_COMMAND]);
        } else {
          textbox.addCommand(this.commands[SEARCH_BACK_COMMAND]);
        }
        for (int i = 0; i < extraCommands.size(); i++) {
          textbox.addCommand((Command) extraCommands.elementAt(i));
        }
        currentScreen = textbox;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_CANDIDATES: {
        // Picking an entry of an IMPLICIT list fires List.SELECT_COMMAND.
        List list = new List(b.a(74), List.IMPLICIT);
        // List position equals position in candidates; the selection handler reads candidates at
        // the chosen index.
        for (int i = 0; i < candidates.size(); i++) {
          int[] each = (int[]) candidates.elementAt(i);
          String localName = getName(selectedItem, each[0], each[1]);
          list.append(localName, null);
        }
        list.addCommand(commands[BACK_COMMAND]);
        currentScreen = list;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_OPTIONS: {
        List list = new List(b.a(titleKeys[selectedItem]), List.IMPLICIT);
        // Each option is labelled by its row's column-0 name, passed through lookupLabel.
        for (int i = 0; i < options.size(); i++) {
          int[] each = (int[]) options.elementAt(i);
          String color = lookupLabel(getName(selectedItem, each[0], 0));
          list.append(color, null);
        }
        list.addCommand(commands[BACK_COMMAND]);
        currentScreen = list;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_MENU: {
        // The four entries must stay in the order of the array that the selection handler indexes.
        List list = new List(b.a(61), List.IMPLICIT);
        list.append(b.a(72), null);
        list.append(b.a(18), null);
        list.append(b.a(89), null);
        list.append(b.a(4), null);
        list.addCommand(commands[BACK_COMMAND]);
        currentScreen = list;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_BOOKMARKS: {
        loadBookmarks();
        List list = new List(b.a(18), List.IMPLICIT);
        for (int i = 0; i < bookmarkNames.length; i++) {
          list.append(bookmarkNames[i], null);
        }
        list.addCommand(commands[BACK_COMMAND]);
        currentScreen = list;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_GROUPS: {
        // Records are reloaded on every visit. If the default group has no type yet, the type list
        // is built without being shown, an alert leads into it, and returnState makes the type
        // choice return here. force is cleared so the type list is not made current again over the
        // alert.
        loadRecords();
        int slot = findDefaultSlot();
        if (slot != -1 && groupGender(slot) == -1) {
          showScreen(SCREEN_GROUP_TYPE, false);
          showMessage((short) 118, currentScreen, false);
          force = false;
          newState = SCREEN_GROUP_TYPE;
          returnState = SCREEN_GROUPS;
          break;
        }

        List list = new List(b.a(73), List.IMPLICIT);
        int total = 0;
        // List order follows slot order and skips free slots. loadRecords fills consecutive slots
        // and saveRecords compacts them, so a list index equals a slot index, which the Delete,
        // Open and Group Items commands rely on.
        for (int i = 0; i < MAX_ITEMS; i++) {
          if (names[i] != null) {
            list.append(names[i], null);
            total++;
          }
        }
        updateListCommands(list, total);
        currentScreen = list;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_NEW_GROUP: {
        // newName is cleared and the form has no OK until itemStateChanged sees a non-empty name.
        newName = null;
        Form itemForm = new Form(b.a(73));
        nameField = new TextField(b.a(11), "", 16, TextField.ANY);
        itemForm.append(nameField);
        itemForm.setItemStateListener(this);
        itemForm.addCommand(commands[BACK_COMMAND]);

        nameForm = itemForm;
        currentScreen = itemForm;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_NEW_GROUP_TYPE: {
        // The first entry maps to FLAG_FEMALE and the second to FLAG_MALE in the selection
        // handler.
        newFlags = 0;
        List screenList;
        (screenList = new List(newName, List.IMPLICIT)).append(b.a(39), null);
        screenList.append(b.a(50), null);
        screenList.addCommand(commands[BACK_COMMAND]);
        currentScreen = screenList;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_GROUP_ITEMS: {
        // Only types whose gender fits the group are shown. A tap on an item goes to the Item
        // overload, which opens the search; on the groups list the same command is handled by the
        // Displayable overload.
        Item[] items = buildItemsFor(groupGender(groupIdx));
        for (int i = 0; i < items.length; i++) {
          items[i].setItemCommandListener(this);
          items[i].setDefaultCommand(commands[GROUP_ITEMS_COMMAND]);
        }
        Form localLook;
        (localLook = new Form(names[groupIdx], items)).addCommand(
             commands[BACK_COMMAND]);
        currentScreen = localLook;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_DELETE_GROUP: {
        Form form = new Form(b.a(56));
        StringItem question;
        (question = new StringItem("", b.a(58, new String[] {
             names[groupIdx]
        }))).setFont(fonts[2]);
        form.append(question);
        form.addCommand(commands[OK_COMMAND]);
        form.addCommand(commands[CANCEL_COMMAND]);
        currentScreen = form;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_GROUP_TYPE: {
        // Lets the user give the default group a type; it is titled with that group's name.
        List grouplist;
        (grouplist = new List(names[findDefaultSlot()], List.IMPLICIT)).append(
            b.a(39), null);
        grouplist.append(b.a(50), null);
        grouplist.addCommand(commands[BACK_COMMAND]);
        currentScreen = grouplist;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_SAVED_ITEMS: {
        // Sizes saved in the group. With none, only an alert appears, over the groups list that is
        // still current, and the state reverts to SCREEN_GROUPS without a push.
        Item[] items = buildItemsFromSelection(groupIdx);
        if (items.length > 0) {
          for (int i = 0; i < items.length; i++) {
            items[i].setItemCommandListener(this);
            items[i].setDefaultCommand(commands[VIEW_SAVED_COMMAND]);
          }
          Form overview;
          (overview = new Form(names[groupIdx], items)).addCommand(commands[BACK_COMMAND]);
          currentScreen = overview;
          pushScreen(newState, currentScreen);
          break;
        }
        showMessage((short) 60, null, false);
        newState = SCREEN_GROUPS;
        break;
      }

      case SCREEN_SAVE_TO_GROUP: {
        // Same redirect as the groups screen, returning here once a type is chosen.
        loadRecords();
        int slot = findDefaultSlot();
        if (slot != -1 && groupGender(slot) == -1) {
          showScreen(SCREEN_GROUP_TYPE, false);
          showMessage((short) 118, currentScreen, false);
          force = false;
          newState = SCREEN_GROUP_TYPE;
          returnState = SCREEN_SAVE_TO_GROUP;
          break;
        }

        List list = new List(b.a(67), List.IMPLICIT);
        int[] ids;
        // Offers only groups whose gender fits the gender of the found size's row, as the exact
        // form of typeGender gives it. filterNames returns null when none fit, which leaves a list
        // with only Back.
        if ((ids = filterNames(typeGender(selectedItem, true))) != null) {
          for (int i = 0; i < ids.length; i++) {
            list.append(names[ids[i]], null);
          }
        }
        list.addCommand(commands[BACK_COMMAND]);
        currentScreen = list;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_SAVED_SIZE: {
        // Unpacks a saved entry, e.g. 0x00050003 gives column 5 and row 3.
        selectedHigh = ((values[groupIdx][selectedItem] >> 16) & 0xffff);
        selectedLow = ((values[groupIdx][selectedItem] & 0xffff));
        Form localForm = buildForm(selectedItem, selectedHigh, selectedLow);
        localForm.addCommand(commands[BACK_COMMAND]);
        localForm.addCommand(commands[SHARE_COMMAND]);
        currentScreen = localForm;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_SHARE_TEXT: {
        // Opens with a sentence built from the type label and the group name, followed by the
        // sizes. The text is cut to 197 characters because the TextBox constructor rejects initial
        // text longer than its maximum size.
        StringBuffer link = new StringBuffer(197);
        link.append(b.a(87, new String[] {
                b.a(labelKeys[selectedItem]), names[groupIdx]
           }));
        link.append(' ');
        link.append(shareSizes(selectedItem, selectedHigh, selectedLow));
        int maxSize = 197;

        String text = link.toString();
        String message = text.length() > maxSize ? text.substring(0, maxSize) : text;
        TextBox itemForm;
        (itemForm = new TextBox(b.a(56), message, maxSize, TextField.ANY)).addCommand(commands[OK_COMMAND]);
        itemForm.addCommand(commands[BACK_COMMAND]);

        currentScreen = itemForm;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_SHARE_NUMBER: {
        TextBox numberBox;
        (numberBox = new TextBox(b.a(62), smsAddress, 128, TextField.PHONENUMBER)).addCommand(commands[OK_COMMAND]);
        numberBox.addCommand(commands[BACK_COMMAND]);

        currentScreen = numberBox;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_ABOUT: {
        Form aboutForm;
        (aboutForm = new Form(b.a(5))).append(b.a(0));
        aboutForm.addCommand(commands[BACK_COMMAND]);
        currentScreen = aboutForm;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_HELP: {
        List list = new List(b.a(90), List.IMPLICIT);
        // helpKeys holds one title/text pair per item type, in type order, so a topic is listed
        // only when its type is enabled.
        for (int i = 0; i < helpKeys.length >> 1; i++) {
          if (enabled[i]) {
            list.append(b.a(91, new String[] {b.a(helpKeys[i << 1])}), null);
          }
        }
        list.addCommand(commands[BACK_COMMAND]);
        currentScreen = list;
        pushScreen(newState, currentScreen);
        break;
      }

      case SCREEN_HELP_TOPIC: {
        // helpType * 2 selects the title key of the pair, and helpType * 2 + 1 its text key.
        Form localLook = new Form(b.a(helpKeys[helpType << 1]));
        Item[] views = buildItemsFromKey(helpKeys[(helpType << 1) + 1]);
        for (int i = 0; i < views.length; i++) {
          localLook.append(views[i]);
        }
        localLook.addCommand(commands[BACK_COMMAND]);
        currentScreen = localLook;
        pushScreen(newState, currentScreen);
        break;
      }

      default:
        break;
    }
    if (currentScreen != null) {
      currentScreen.setCommandListener(this);
      if (force) {
        display.setCurrent(currentScreen);
      }
    }
    screenState = newState;
  }

  private static final int MINUTE_MILLIS = 60 * 1000;

  /**
   * Commands are matched by identity. Commands valid everywhere are checked first, then OK and
   * list selection are dispatched on screenState.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == commands[EXIT_COMMAND]) {
      destroyApp(false);
      return;
    }
    if (c == commands[BACK_COMMAND]) {
      goBack();
      return;
    }
    if (c == commands[SEARCH_BACK_COMMAND]) {
      goBack();
      return;
    }
    if (c == commands[OPTION_COMMAND]) {
      showScreen(SCREEN_MENU, true);
      return;
    }
    if (c == commands[GROUPS_COMMAND]) {
      showScreen(SCREEN_GROUPS, true);
      return;
    }
    if (c == commands[HELP_COMMAND]) {
      showScreen(SCREEN_HELP, true);
      return;
    }
    if (c == commands[ABOUT_COMMAND]) {
      showScreen(SCREEN_ABOUT, true);
      return;
    }
    if (c == commands[NEW_GROUP_COMMAND]) {
      // After a successful save the groups sit at the front of the slots, so a filled last slot
      // means all MAX_ITEMS are in use.
      if (names[MAX_ITEMS - 1] == null) {
        showScreen(SCREEN_NEW_GROUP, true);
      } else {
        showAlert(b.a(75), null, false);
      }
      return;
    }
    if (c == commands[DELETE_GROUP_COMMAND]) {
      // The list index is used directly as the slot index; the two agree because the list is built
      // from compacted slots in order.
      groupIdx = ((List) d).getSelectedIndex();
      showScreen(SCREEN_DELETE_GROUP, true);
      return;
    }
    if (c == commands[OPEN_GROUP_COMMAND]) {
      groupIdx = ((List) d).getSelectedIndex();
      showScreen(SCREEN_SAVED_ITEMS, true);
      return;
    }
    if (c == commands[GROUP_ITEMS_COMMAND]) {
      // Acts only on the groups list; on the group item screen the same command arrives through
      // the Item overload instead.
      if (screenState == SCREEN_GROUPS) {
        groupIdx = ((List) d).getSelectedIndex();
        showScreen(SCREEN_GROUP_ITEMS, true);
      }
      return;
    }
    if (c == commands[CANCEL_COMMAND]) {
      switch (screenState) {
        case SCREEN_DELETE_GROUP: {
          goBack();
          break;
        }
      }
      return;
    }
    if (c == commands[SAVE_COMMAND]) {
      // groupIdx -1 means the search began on the item screen, so a group must be picked. Otherwise
      // the size goes straight into the open group.
      if (groupIdx == -1) {
        showScreen(SCREEN_SAVE_TO_GROUP, true);
        return;
      }
      // Packs column and row, e.g. column 5 and row 3 give (5 << 16) + 3 = 327683.
      values[groupIdx][selectedItem] = ((selectedHigh << 16 & 0xffff0000) + (selectedLow & 0x0000ffff));
      saveRecords();
      // Drops the result and search screens so that the group's item screen is on top, then
      // confirms the save or reports that it failed.
      unwindTo(SCREEN_GROUP_ITEMS);
      showAlert(saved ? b.a(66, new String[] {
        names[groupIdx]
      }) : b.a(119), currentScreen, true);
      return;
    }
    if (c == commands[SHARE_COMMAND]) {
      showScreen(SCREEN_SHARE_TEXT, true);
      return;
    }
    if (c == commands[OK_COMMAND]) {
      switch (screenState) {
        case SCREEN_RESULT: {
          // Drops the result and search screens and returns to the item screen.
          unwindTo(SCREEN_ITEMS);
          return;
        }
        case SCREEN_SEARCH: {
          TextBox tbox = (TextBox) currentScreen;
          String text;
          // Blank or whitespace-only input is ignored, and the box stays open.
          if ((text = tbox.getString()) != null && text.trim().length() != 0) {
            searchText = text.trim();
            processSearch();
          }
          break;
        }
        case SCREEN_NEW_GROUP: {
          newName = nameField.getString();
          showScreen(SCREEN_NEW_GROUP_TYPE, true);
          return;
        }
        case SCREEN_DELETE_GROUP: {
          // The name is kept for the alert before the slot is cleared. saveRecords then compacts
          // the slots, and goBack rebuilds the groups list from them.
          String name = names[groupIdx];
          names[groupIdx] = null;
          values[groupIdx] = null;
          saveRecords();
          goBack();
          showAlert(saved ? b.a(59, new String[] {name}) : b.a(119), currentScreen, true);
          return;
        }
        case SCREEN_SHARE_TEXT: {
          TextBox msgBox = (TextBox) currentScreen;
          // The edited text is kept in smsText for sendSms, which reads it on the sending thread.
          smsText = msgBox.getString().trim();
          showScreen(SCREEN_SHARE_NUMBER, true);
          return;
        }
        case SCREEN_SHARE_NUMBER: {
          TextBox editor = (TextBox) currentScreen;
          smsAddress = editor.getString().trim();
          if (!smsAddress.equals("") && smsAddress.length() != 0) {
            // Sending runs on its own thread so this handler returns at once. The view goes back
            // to the saved size, and a failure alert appears later over whatever is current.
            new Thread(this).start();
            unwindTo(SCREEN_SAVED_SIZE);
          } else {
            // An empty number gives a three-second error alert, after which the number box
            // returns.
            Alert noAddr = new Alert(b.a(56), b.a(51), null, AlertType.ERROR);
            noAddr.setTimeout(3000);
            display.setCurrent(noAddr, currentScreen);
          }
          return;
        }
      }
      return;
    }

    // SELECT_COMMAND comes from the IMPLICIT lists. The chosen index maps into whichever vector or
    // id table the list was built from.
    if (c == List.SELECT_COMMAND) {
      List list = (List) d;
      int chosen = list.getSelectedIndex();
      if (screenState == SCREEN_CANDIDATES) {
        int[] which = (int[]) candidates.elementAt(chosen);
        // The candidate's exact text is searched again: a single cell goes straight to the result;
        // otherwise its rows are narrowed by findSingleOption or offered as options.
        searchText = getName(selectedItem, which[0], which[1]);
        switch (searchMatches(true)) {
          case 1:
            int[] each = (int[]) matches.elementAt(0);
            selectedHigh = each[1];
            selectedLow = each[0];
            showScreen(SCREEN_RESULT, true);
            break;
          default:
            if (findSingleOption()) {
              showScreen(SCREEN_RESULT, true);
            } else {
              showScreen(SCREEN_OPTIONS, true);
            }
        }
      } else if (screenState == SCREEN_SAVE_TO_GROUP) {
        // Recomputed exactly as when the list was built, so the chosen index reaches the same
        // slot.
        int[] ids = filterNames(typeGender(selectedItem, true));
        int slot = -1;
        if (ids != null) {
          slot = ids[chosen];
        }
        values[slot][selectedItem] = ((selectedHigh << 16 & 0xffff0000) + (selectedLow & 0x0000ffff));
        saveRecords();
        goBack();
        showAlert(saved ? b.a(66, new String[] {names[slot]}) : b.a(119),
                  currentScreen, true);
      } else if (screenState == SCREEN_OPTIONS) {
        int[] each = (int[]) options.elementAt(chosen);
        selectedHigh = each[1];
        selectedLow = each[0];
        showScreen(SCREEN_RESULT, true);
      } else if (screenState == SCREEN_HELP) {
        // Inverts the enabled filter used when the help list was built, e.g. with type 6 disabled,
        // list position 6 means type 7.
        int[] typeIdx = new int[helpKeys.length >> 1];
        int k = 0;
        for (int j = 0; j < (helpKeys.length >> 1); j++) {
          if (enabled[j]) {
            typeIdx[k++] = j;
          }
        }
        helpType = typeIdx[chosen];
        showScreen(SCREEN_HELP_TOPIC, true);
      } else if (screenState == SCREEN_NEW_GROUP_TYPE) {
        if (chosen == 0) {
          newFlags |= FLAG_FEMALE;
        } else {
          newFlags |= FLAG_MALE;
        }
        // addName stores and saves the group. Two pops remove the type list and the name form,
        // leaving the groups list on top, and the new group's item screen is then built with an
        // alert leading into it.
        groupIdx = addName(newName, newFlags);
        popState();
        popScreen();
        popState();
        popScreen();
        showScreen(SCREEN_GROUP_ITEMS, false);
        showAlert(saved ? b.a(57, new String[] {
          newName
        }) : b.a(119), currentScreen, true);
      } else if (screenState == SCREEN_GROUP_TYPE) {
        if (chosen == 0) {
          // The flag is ORed into entry 9 of the default group, beside FLAG_DEFAULT_GROUP.
          values[findDefaultSlot()][9] |= FLAG_FEMALE;
        } else {
          values[findDefaultSlot()][9] |= FLAG_MALE;
        }
        saveRecords();
        // Removes the type list when the redirect pushed it, then rebuilds the screen the user
        // first asked for; with a type now set, that screen no longer redirects.
        if (peekState() == SCREEN_GROUP_TYPE) {
          popState();
          popScreen();
        }
        showScreen(returnState, false);
        showAlert(saved ? b.a(54, new String[] {
            (chosen == 0 ? b.a(39) : b.a(50))
        }) : b.a(119), currentScreen, true);
      } else if (screenState == SCREEN_MENU) {
        // The entries in the order the menu lists them: Groups, Bookmarks, Help, About.
        showScreen(new byte[] {SCREEN_GROUPS, SCREEN_BOOKMARKS, SCREEN_HELP, SCREEN_ABOUT}[chosen], true);
      } else if (screenState == SCREEN_BOOKMARKS) {
        loadBookmarks();
        boolean success = false;
        try {
          // platformRequest returns true when the MIDlet must exit before the request can be
          // carried out, so the MIDlet is then destroyed. An exception leaves it running on the
          // bookmark list.
          success = platformRequest(bookmarkUrls[chosen]);
        } catch (Exception _ex) {
        }
        if (success) {
          destroyApp(false);
        }
      }
    } else if (extraCommands != null && extraCommands.size() != 0 && screenState == SCREEN_SEARCH) {
      for (int i = 0; i < extraCommands.size(); i++) {
        if (c == extraCommands.elementAt(i)) {
          searchText = c.getLabel();
          processSearch();
        }
      }
    }
  }

  /**
   * The tapped item's image is compared by reference with itemImages to find the type; an image
   * that matches none leaves k at 9.
   */
  public void commandAction(Command cmd, Item item)
  {
    c picture = (c) item;
    Image image = picture.getImage();
    int k = 0;
    for (; k < itemImages.length; k++) {
      if (image == itemImages[k]) {
        break;
      }
    }
    selectedItem = (byte) k;
    switch (screenState) {
      case SCREEN_ITEMS: {
        showScreen(SCREEN_SEARCH, true);
        return;
      }
      case SCREEN_GROUP_ITEMS: {
        showScreen(SCREEN_SEARCH, true);
        return;
      }
      case SCREEN_SAVED_ITEMS: {
        showScreen(SCREEN_SAVED_SIZE, true);
        return;
      }
      default:
        break;
    }
  }


  /**
   * Pass number for collectMatches that keeps one match per distinct text; pass 0 keeps one match
   * per row.
   */
  private static final int DISTINCT_TEXT_PASS = 1;

  /**
   * Collects the non-numeric size names of the selected item as commands
   */
  private Vector findExtraCommands() {
    // Scans only the size columns. Cells that start with a non-digit become one command each,
    // merged ignoring case, e.g. cells S, s and M give the commands S and M; empty cells are
    // skipped.
    Vector extra = new Vector();
    for (int i = 0; i < data[selectedItem].length; i++) {
      for (int j = 3; j < data[selectedItem][i].length; j++) {
        if (data[selectedItem][i][j].length > 0 &&
            !Character.isDigit((char) data[selectedItem][i][j][0])) {
          String label = new String(data[selectedItem][i][j]);
          boolean found = false;
          for (int k = 0; k < extra.size(); k++) {
            if (((Command) extra.elementAt(k)).getLabel().equalsIgnoreCase(label)) {
              found = true;
              break;
            }
          }
          if (!found) {
            extra.addElement(new Command(label, Command.SCREEN, 1));
          }
        }
      }
    }
    return extra;
  }

  /**
   * No match gives an alert. One match goes to the result. Several matches are first reduced to
   * distinct texts, and a single distinct text is then narrowed to one row or offered as options.
   */
  private void processSearch() {
    switch (searchMatches(false)) {
      case 0:
        showMessage((short) 76, null, false);
        break;
      case 1:
        int[] each = (int[]) matches.elementAt(0);
        selectedHigh = each[1];
        selectedLow = each[0];
        showScreen(SCREEN_RESULT, true);
        break;
      default:
        candidates = collectMatches(DISTINCT_TEXT_PASS);
        if (candidates.size() == 1) {
          // Only the column is taken here; findSingleOption sets the row when one remains.
          selectedHigh = ((int[]) candidates.elementAt(0))[1];
          if (findSingleOption()) {
            showScreen(SCREEN_RESULT, true);
          } else {
            showScreen(SCREEN_OPTIONS, true);
          }
        } else {
          showScreen(SCREEN_CANDIDATES, true);
        }
    }
  }

  /**
   * Lists every row whose gender fits the chosen row's gender, as the row's label from column 0
   * followed by its size in column col, one row per line. For a chosen row marked "m", rows marked
   * "m" or with no gender letter are listed and rows marked "f" or "w" are left out.
   */
  private String describeSizes(int item, int col, int row) {
    StringBuffer body = new StringBuffer();
    int gender = genderCode(getName(item, row, 2));
    for (int j = 0; j < data[item].length; j++) {
      String label = lookupLabel(getName(item, j, 0));
      String size = getName(item, j, col);
      if (matchesGroup(gender, genderCode(getName(item, j, 2)))) {
        body.append(label);
        body.append(": ");
        body.append(size);
        body.append("\n");
      }
    }
    return body.toString();
  }

  /**
   * Same row filter as describeSizes, but it uses the label from column 1 and joins the entries
   * with ", " for the message text; each step is also printed to standard output.
   */
  private String shareSizes(int item, int col, int row) {
    StringBuffer body = new StringBuffer();
    int gender = genderCode(getName(item, row, 2));
    for (int j = 0; j < data[item].length; j++) {
      String name = getName(item, j, 1);
      System.out.println(item + "|" + j + "|" + 1);
      System.out.println(name + " ");
      String nameLabel = lookupLabel(name);
      System.out.println(nameLabel);
      String label = lookupLabel(getName(item, j, 1));
      String size = getName(item, j, col);
      if (matchesGroup(gender, genderCode(getName(item, j, 2)))) {
        body.append(label);
        body.append(": ");
        body.append(size);
        body.append(", ");
        System.out.println(label + ": " + size);
      }
    }
    return body.toString();
  }

  /**
   * The case-insensitive position of name in keyNames picks the key at the same position in
   * stringKeys, e.g. "uk_m" at position 5 picks key 108. A name that is not found leaves key at
   * 39, equal to stringKeys.length, so the result is null.
   */
  private static String lookupLabel(String name) {
    int key = 0;
    for (; key < keyNames.length; key++) {
        if (name.equalsIgnoreCase(keyNames[key])) {
            break;
        }
    }
    if (key < stringKeys.length)
    {
      return b.a(stringKeys[key]);
    } else return null;
  }

  /**
   * The form holds the type's title, then the result of d.load for variant 2 centred on its own
   * line, then the size list for the given column and row.
   */
  private Form buildForm(int index, int col, int row) {
    Form localLook;
    (localLook = new Form(b.a(titleKeys[index]))).append(new ImageItem(
        null, d.load((byte) index, (byte) 2), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
    localLook.append(new StringItem(null, describeSizes(index, col, row)));
    return localLook;
  }

  private boolean findSingleOption() {
    // Rebuilds options from matches, one per row. A single one (including the case where all rows
    // share a column and collapse to one) selects that size.
    if ((options = collectMatches(0)).size() == 1) {
      int[] first = (int[]) options.elementAt(0);
      selectedLow = first[0];
      selectedHigh = first[1];
      return true;
    }
    return false;
  }

  private void showMessage(short key, Displayable whatScreen, boolean yielding) {
    // Always shows a non-confirmation alert with the text for key; the yielding flag is not passed
    // on.
    showAlert(b.a(key), whatScreen, false);
  }

  private void showAlert(String text, final Displayable whatScreen, boolean yield) {
    // CONFIRMATION type when yield is true, INFO otherwise. The timeout is MINUTE_MILLIS / 40 =
    // 1500 ms.
    final Alert alert = new Alert(b.a(56), text, null, yield ? AlertType.CONFIRMATION : AlertType.INFO);
    alert.setTimeout(MINUTE_MILLIS / 40);
    // A screen change asked for just before (goBack, unwindTo) is shown once the command returns,
    // and would replace an alert shown at once; the alert therefore waits its turn after it.
    display.callSerially(new Runnable() {
      public void run() {
        try {
          if (whatScreen == null) {
            Displayable current;
            // With no target screen, the alert is placed over whatever is current.
            if ((current = display.getCurrent()) != null && !current.getClass().getName().equals("Alert")) {
              display.setCurrent(alert, current);
            }
          } else {
            // setCurrent(alert, next) throws IllegalArgumentException when next is itself an
            // Alert; the catch drops the alert in that case.
            display.setCurrent(alert, whatScreen);
          }
        } catch (IllegalArgumentException _ex) {
        }
      }
    });
  }

  /**
   * Saved sizes per group: entries 0..8 hold the column (high 16 bits) and
   * row (low 16 bits) per item type, entry 9 holds the group flags
   */
  private static int[][] values;
  /**
   * Group name per slot; null marks a free slot, and writeEntry skips such slots.
   */
  private static String[] names;

  /**
   * Counts first, then fills an array of exactly that size. Group 0 accepts every named slot. The
   * result is null when no slot qualifies.
   */
  private int[] filterNames(int group) {
    int result = 0;
    for (int i = 0; i < MAX_ITEMS; i++) {
      if (names[i] != null &&
          (group == 0 || groupGender(i) == 0 || group == groupGender(i))) {
        result++;
      }
    }
    int[] itemIds = null;
    if (result > 0) {
      itemIds = new int[result];
      int j = 0;
      for (int i = 0; i < MAX_ITEMS; i++) {
        if (names[i] != null &&
            (group == 0 || groupGender(i) == 0 || group == groupGender(i))) {
          itemIds[j++] = i;
        }
      }
    }
    return itemIds;
  }

  /**
   * The three flags are separate bits of entry 9: bit 0, bit 30 and the sign bit. A group with
   * FLAG_MALE therefore stores a negative entry 9. FLAG_DEFAULT_GROUP marks the group created on
   * first run, which findDefaultSlot looks for.
   */
  private static final int FLAG_DEFAULT_GROUP = 0x40000000;
  /**
   * FLAG_MALE is Integer.MIN_VALUE, so a male group's entry 9 is negative.
   */
  private static final int FLAG_FEMALE = 1;
  private static final int FLAG_MALE = (1 << 31);

  /**
   * In exact mode it returns the gender code of the row at selectedLow. Otherwise it returns the
   * code shared by every row of the type, or 0 as soon as two rows differ, e.g. rows m, m, f give
   * 0.
   */
  private int typeGender(int typeIdx, boolean exact) {
    int result;
    if (!exact) {
      result = genderCode(getName(typeIdx, 0, 2));
      for (int i = 1; i < data[typeIdx].length; i++) {
        if (genderCode(getName(typeIdx, i, 2)) != result) {
          return 0;
        }
      }
    } else {
      result = genderCode(getName(typeIdx, selectedLow, 2));
    }
    return result;
  }

  private static int groupGender(int slotIdx) {
    // Maps the group flags to the codes genderCode uses: FLAG_FEMALE gives 2, FLAG_MALE gives 1,
    // and neither gives -1, meaning no type chosen yet. When both bits are set, FLAG_FEMALE wins.
    return ( (values[slotIdx][9] & FLAG_FEMALE) != 0 ? 2 :
            ( (values[slotIdx][9] & FLAG_MALE) != 0 ? 1 :
            ( -1)));
  }

  /**
   * Returns the first slot carrying FLAG_DEFAULT_GROUP, or -1 when none has it.
   */
  private static int findDefaultSlot() {
    int slot = -1;
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null && ( (values[i][9] & FLAG_DEFAULT_GROUP) != 0)) {
        slot = i;
        break;
      }
    }
    return slot;
  }
  /**
   * The screen built by the last showScreen or restored by goBack or unwindTo; OK handlers read
   * their text boxes from it.
   */
  private Displayable currentScreen;

  /**
   * Works in three passes: each enabled type's common gender, then a count of the fitting types,
   * then an array of exactly that size. Disabled types are excluded in both later passes.
   */
  private Item[] buildItemsFor(int group) {
    int[] itemGenders = new int[data.length];
    for (int i = 0; i < data.length; i++) {
      if (enabled[i]) {
        itemGenders[i] = typeGender(i, false);
      }
    }

    int k = 0;
    for (int j = 0; j < itemGenders.length; j++) {
      if (matchesGroup(group, itemGenders[j]) && enabled[j]) {
        k++;
      }
    }

    c[] views = new c[k];
    k = 0;
    for (int j = 0; j < itemGenders.length; j++) {
      if (matchesGroup(group, itemGenders[j]) && enabled[j]) {
        views[k++] = new c(itemImages[j]);
      }
    }
    return views;
  }

  /**
   * Code 0 fits anything; two non-zero codes fit only when equal, e.g. (2, 1) fails while (2, 0)
   * and (0, 1) pass.
   */
  private static boolean matchesGroup(int group, int gender) {
    return (!(group != 0 && gender != 0 && group != gender));
  }

  /**
   * "m" gives 1, "f" or "w" gives 2, and anything else gives 0, with no restriction on type; the
   * test ignores case.
   */
  private static int genderCode(String letter) {
    return (letter.equalsIgnoreCase("m")) ? 1 :
        (letter.equalsIgnoreCase("f") || letter.equalsIgnoreCase("w") ? 2 : 0);
  }

  /**
   * An entry counts as saved when it is above 1. A saved size has a column of at least 3, so its
   * packed value is at least 3 << 16 = 196608, while an unsaved entry is 0.
   */
  private Item[] buildItemsFromSelection(int slot) {
    int[] sizes = values[slot];

    int k = 0;
    for (int j = 0; j < 9; j++) {
      if (sizes[j] > 1) {
        k++;
      }
    }

    c[] views = new c[k];
    k = 0;
    for (int j = 0; j < 9; j++) {
      if (sizes[j] > 1) {
        views[k++] = new c(itemImages[j]);
      }
    }
    return views;
  }

  /**
   * goBack reuses the same List object, so Group Items and Delete are removed again once no group
   * is left. With groups present, selecting an entry opens the group.
   */
  private void updateListCommands(List list, int total) {
    list.addCommand(commands[BACK_COMMAND]);
    list.addCommand(commands[NEW_GROUP_COMMAND]);
    if (total > 0) {
      list.addCommand(commands[GROUP_ITEMS_COMMAND]);
      list.addCommand(commands[DELETE_GROUP_COMMAND]);
      list.setSelectCommand(commands[OPEN_GROUP_COMMAND]);
    } else {
      list.removeCommand(commands[GROUP_ITEMS_COMMAND]);
      list.removeCommand(commands[DELETE_GROUP_COMMAND]);
    }
  }

  /**
   * Pass DISTINCT_TEXT_PASS keeps the first match of each text, and pass 0 keeps the first match
   * of each row.
   */
  private Vector collectMatches(int passNum) {
    Vector candidates = new Vector();
    for (int j = 0; j < matches.size(); j++) {
      int[] each = (int[]) matches.elementAt(j);
      if (passNum == DISTINCT_TEXT_PASS) {
        if (!containsLabel(candidates, getName(selectedItem, each[0], each[1]))) {
          candidates.addElement(each);
        }
      } else {
        if (passNum == 0 && !containsIndex(candidates, each[0])) {
          candidates.addElement(each);
        }
      }
    }
    // When every kept row shares one column, only the first is kept, e.g. (row 2, col 4) and (row
    // 5, col 4) reduce to (row 2, col 4), so findSingleOption picks it straight away.
    if (passNum == 0 && candidates.size() > 1) {
      boolean sameType = true;
      for (int k = 1; k < candidates.size(); k++) {
        int[] prev = (int[]) candidates.elementAt(k - 1);
        int[] cur = (int[]) candidates.elementAt(k);
        if (prev[1] != cur[1]) {
          sameType = false;
          break;
        }
      }
      if (sameType) {
        int[] first = (int[]) candidates.elementAt(0);
        candidates.removeAllElements();
        candidates.addElement(first);
      }
    }
    return candidates;
  }

  /**
   * Compares the cell text of each entry with label, ignoring case.
   */
  private boolean containsLabel(Vector v, String label) {
    for (int i = 0; i < v.size(); i++) {
      int[] each = (int[]) v.elementAt(i);
      String s;
      if ( (s = getName(selectedItem, each[0], each[1])).equalsIgnoreCase(label)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares only the row, element 0.
   */
  private static boolean containsIndex(Vector v, int index) {
    for (int i = 0; i < v.size(); i++) {
      int[] each = (int[]) v.elementAt(i);
      if (each[0] == index) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds matches from every size column of every row and returns how many cells matched. Exact
   * mode compares whole texts ignoring case. Inexact mode also accepts two texts that both start
   * with a digit and share their leading digits, e.g. "42" matches "42.5" and "42/43", but never
   * "420".
   */
  private int searchMatches(boolean exact) {
    matches = new Vector();
    for (int i = 0; i < data[selectedItem].length; i++) {
      for (int j = 3; j < data[selectedItem][i].length; j++) {
        String name = getName(selectedItem, i, j);
        // Inexact search also accepts names with the same leading number
        boolean found;
        if (exact) {
          found = name.equalsIgnoreCase(searchText);
        } else if (name.length() == 0 || searchText.length() == 0) {
          found = false;
        } else if (name.equalsIgnoreCase(searchText)) {
          found = true;
        } else if (Character.isDigit(name.charAt(0)) &&
                   Character.isDigit(searchText.charAt(0))) {
          found = digitPrefix(name).equalsIgnoreCase(digitPrefix(searchText));
        } else {
          found = false;
        }
        if (found) {
          int[] each = new int[2];
          each[0] = i;
          each[1] = j;
          matches.addElement(each);
        }
      }
    }
    return matches.size();
  }

  /**
   * Leading digits only, e.g. "42.5" gives "42"; a text starting with a non-digit gives "".
   */
  private static String digitPrefix(String text) {
    int i;
    for (i = 0; i < text.length(); i++) {
      if (!Character.isDigit(text.charAt(i))) {
        break;
      }
    }
    return text.substring(0, i);
  }

  /**
   * Starts from empty tables on every call. When the store has no records, a default group with
   * FLAG_DEFAULT_GROUP and no type is created and saved. Read errors are swallowed.
   */
  private void loadRecords() {
    names = new String[MAX_ITEMS];
    values = new int[MAX_ITEMS][];
    RecordStore rs = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      rs = RecordStore.openRecordStore("SICO", true);
      // A new or empty store gets one untyped default group, saved at once.
      if (rs.getNumRecords() == 0) {
        names[0] = b.a(55);
        values[0] = new int[10];
        values[0][9] |= FLAG_DEFAULT_GROUP;
        // Closed before saveRecords, which opens the store itself and without the create flag.
        rs.closeRecordStore();
        saveRecords();
      } else {
        // Record 1 holds a count followed by that many entries, read into slots 0 onwards, so the
        // loaded table is always compacted.
        byte[] buf = rs.getRecord(1);
        bais = new ByteArrayInputStream(buf);
        dis = new DataInputStream(bais);
        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
          readEntry(i, dis);
        }
        dis.close();
        bais.close();
        rs.closeRecordStore();
      }
    } catch (Exception _e) {
    }
  }

  /** Whether the last saveRecords wrote the table; the notes after a change read it */
  private boolean saved;

  /**
   * Rewrites the whole table as one record, named slots only, in slot order.
   */
  private void saveRecords() {
    RecordStore rs = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;

    String[] namesCompacted = new String[MAX_ITEMS];
    int[][] valuesCompacted = new int[MAX_ITEMS][];

    saved = false;
    try {
      // Opened without create, so this only succeeds once loadRecords has created the store. Any
      // failure leaves saved false, and names and values then stay uncompacted.
      rs = RecordStore.openRecordStore("SICO", false);
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      int k = 0;
      for (int i = 0; i < MAX_ITEMS; i++) {
        if (names[i] != null) {
          namesCompacted[k] = names[i];
          valuesCompacted[k] = values[i];
          k++;
        }
      }
      // The count comes first, matching the readInt in loadRecords.
      dos.writeInt(k);
      for (int i = 0; i < MAX_ITEMS; i++) {
        if (names[i] != null) {
          writeEntry(i, dos);
        }
      }
      dos.close();
      baos.close();
      byte[] buf = baos.toByteArray();
      // The first save adds the record, which gets id 1 in a new store; later saves overwrite
      // record 1.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(buf, 0, buf.length);
      } else {
        rs.setRecord(1, buf, 0, buf.length);
      }
      rs.closeRecordStore();
      // The in-memory tables are compacted only after a successful write, e.g. {A, null, C}
      // becomes {A, C}, so C moves from slot 2 to slot 1.
      names = namesCompacted;
      values = valuesCompacted;
      saved = true;
    } catch (Exception _e) {
    }
  }

  /**
   * Writes the name as modified UTF-8, then every int of the slot's row: 10 for each row built in
   * this class. Slots with a missing name or row are skipped.
   */
  private static void writeEntry(int index, DataOutput dos) throws IOException {
    if (names[index] == null || values[index] == null) {
      return;
    }
    dos.writeUTF(names[index]);
    for (int j = 0; j < values[index].length; j++) {
      dos.writeInt(values[index][j]);
    }
  }

  /**
   * Always reads 10 ints, so it relies on every saved row having been written with 10 entries.
   */
  private static void readEntry(int index, DataInput dis) throws IOException {
    names[index] = dis.readUTF();
    values[index] = new int[10];
    for (int j = 0; j < values[index].length; j++) {
      values[index][j] = dis.readInt();
    }
  }

  /**
   * Takes the first free slot; the New Group command refuses when the last slot is taken, so one
   * exists. Entries 0..8 start at 0, meaning no sizes saved, and entry 9 holds the flags.
   */
  private int addName(String name, int flags) {
    int k = 0;
    while (names[k] != null) {
      k++;
    }
    names[k] = name;
    values[k] = new int[10];
    values[k][9] = flags;
    saveRecords();
    return k;
  }

  private int groupIdx;

  /**
   * E.g. type 0 gives "/shoe_sizes.txt".
   */
  private static String sizesPath(int index) {
    return "/" + itemNames[index] + "_sizes.txt";
  }

  /**
   * Reads exactly two bytes and requires the UTF-16 big-endian byte-order mark FE FF.
   */
  static void checkBom(InputStream input, String sizesPath) throws
      IOException {
    if ( (input.read() & 0xff) != 0xfe ||
        (input.read() & 0xff) != 0xff) {
      throw new RuntimeException(sizesPath + " is not unicode-big-endian");
    }
  }

  /**
   * Reads one UTF-16BE line, including its '\r'.
   */
  static String readLine(InputStream input) {
    int len;
    StringBuffer sb = new StringBuffer();
    byte[] buf = new byte[2];
    char ch;
    try {
      do {
        len = input.read(buf);
        if (len == -1) {
          return sb.length() == 0 ? null : sb.toString();
        }
        // Two bytes form one big-endian character, e.g. 0x00 0x41 gives 'A'; the char cast drops
        // the sign extension of buf[0].
        ch = (char) ( (buf[0] << 8) | (buf[1] & 0xff));
        sb.append(ch);
      } while (ch != '\r');
      // Skips the character after '\r', the expected '\n'. At end of input the partial line is
      // returned, or null if nothing was read.
      if (ch == '\r') {
        input.read(buf);
      }
    } catch (Exception _e) {
      if (sb.length() == 0) {
        return null;
      }
    }
    return sb.toString();
  }

  private String newName;
  private int newFlags;
  private TextField nameField;
  private static String smsText;
  private static String smsAddress;
  private Form nameForm;
  private byte returnState;

  private static boolean sendSms() {
    boolean success;
    success = true;

    String address = "sms://" + smsAddress;
    MessageConnection messageConnection = null;
    try {
      if ( (messageConnection =
            (MessageConnection) Connector.open(address)) !=
          null) {
        TextMessage message;
        if ( (message = (TextMessage) messageConnection.newMessage("text")) != null) {
          message.setPayloadText(smsText);
        }
        messageConnection.send(message);
        messageConnection.close();
        messageConnection = null;
      }
    } catch (IOException _ex) {
      success = false;
      _ex.printStackTrace();
    } catch (SecurityException e) {
      success = false;
      e.printStackTrace();
    } finally {
      try {
        if (messageConnection != null) {
          messageConnection.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return success;
  }

  /**
   * Cached after the first load: bookmarkNames holds display labels, and bookmarkUrls holds the
   * URLs at the same positions.
   */
  private static String[] bookmarkNames;
  private static String[] bookmarkUrls;

  /**
   * Each non-blank line of the resource reads "name url". The name is shown through lookupLabel
   * when it is a known key, such as bookmark_1, and as itself otherwise. The load runs only while
   * either array is null, and errors are swallowed.
   */
  private void loadBookmarks() {
    String bookmarks = "/bookmarks.txt";
    InputStream input = null;
    if (bookmarkNames == null || bookmarkUrls == null) {
      try {
        input = new DataInputStream(getClass().getResourceAsStream(bookmarks));
        checkBom(input, bookmarks);
        Vector bookmarkData = new Vector();
        String line = null;
        for (line = readLine(input); line != null; line = readLine(input)) {
          if (!line.trim().equals("")) {
            bookmarkData.addElement(line);
          }
        }
        input.close();
        bookmarkNames = new String[bookmarkData.size()];
        bookmarkUrls = new String[bookmarkData.size()];
        for (int i = 0; i < bookmarkData.size(); i++) {
          int j = (line = (String) bookmarkData.elementAt(i)).indexOf(" ");
          if (j != -1) {
            String name = line.substring(0, j);
            String label = lookupLabel(name);
            bookmarkNames[i] = (label != null ? label : name);
            bookmarkUrls[i] = line.substring(j + 1, line.length()).trim();
          } else {
            // A line with no space becomes "e" for both the name and the URL.
            bookmarkNames[i] = "e";
            bookmarkUrls[i] = "e";
          }
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Builds help items from a text where '$' alternates between text and image names
   */
  private Item[] buildItemsFromKey(short helpKey) {
    String value = b.a(helpKey);

    Vector images = new Vector();

    for (boolean text = true; value != null; text = !text) {
      if (text) {
        int k;
        String key1;
        String value1;
        if ((k = (key1 = value).indexOf("$")) != -1) {
          value1 = key1.substring(0, k);
          key1 = key1.substring(k + 1, key1.length());
        } else {
          value1 = key1;
          key1 = null;
        }
        images.addElement(new StringItem(null, value1));
        value = key1;
      } else {
        int k;
        String key1;
        String value1;
        if ((k = (key1 = value).indexOf("$")) != -1) {
          value1 = key1.substring(0, k);
          key1 = key1.substring(k + 1, key1.length());
        } else {
          value1 = key1;
          key1 = null;
        }
        Image image;
        if ((image = loadImage(value1.toLowerCase())) != null) {
          images.addElement(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        }
        value = key1;
      }
    }

    Item[] result = new Item[images.size()];
    for (int h = 0; h < result.length; h++) {
      result[h] = (Item) images.elementAt(h);
    }

    return result;
  }

  /**
   * A name equal to an item name or its plural, e.g. "shoes", takes that type's image.
   */
  private Image loadImage(String resourceName) {
    Image image = null;
    for (int i = 0; i < itemNames.length; i++) {
      String itemName = itemNames[i];
      if (resourceName.startsWith(itemName)) {
        if (itemName.equalsIgnoreCase(resourceName) ||
            resourceName.equalsIgnoreCase(itemName + "s")) {
          image = itemImages[i];
          break;
        } else {
          // A name ending in "-w" or "s-w" after an item name (e.g. "dress-w" or "shoes-w") takes
          // d.load(i, 2) instead of the item image.
          String genderSign;
          // A suffix of "-w" or "s-w" after the item name, e.g. "dress-w" or "shoes-w", takes
          // d.load(i, 2) instead of the item image.
          if ( (genderSign = resourceName.substring(itemName.length(),
              resourceName.length())).
              equalsIgnoreCase("-w") ||
              genderSign.equalsIgnoreCase("s-w")) {
            image = d.load((byte) i, (byte) 2);
            break;
          }
        }
      }
    }
    try {
      // A PNG resource with this name replaces the choice above when it loads; otherwise that
      // choice stands.
      image = Image.createImage("/" + resourceName + ".png");
    } catch (Exception _ex) {
    }
    return image;
  }


  /**
   * Paints only during the splash: the image centred, then three nested outlines and a fill
   * proportional to loadStep / loadTotal.
   */
  public final void paintSplash(Graphics g) {
    if (screenState == SCREEN_SPLASH) {
      g.setClip(0, 0, screen.getWidth(), screen.getHeight());
      g.drawImage(splashImage, (screen.getWidth() - splashImage.getWidth()) >> 1,
      (screen.getHeight() - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

      if (loadingBar != null) {
        g.setColor(0xff000000);
        g.drawRect(loadingBar[0], loadingBar[1], loadingBar[2], loadingBar[3]);
        g.setColor(0xffffffff);
        g.drawRect(loadingBar[0] + 1, loadingBar[1] + 1, loadingBar[2] - 2, loadingBar[3] - 2);
        g.setColor(0xff6371ce);
        g.drawRect(loadingBar[0] + 2, loadingBar[1] + 2, loadingBar[2] - 4, loadingBar[3] - 4);
        // Scaled by 256 to keep precision in integer maths, e.g. width 100, step 15 of 30: (25600
        // * 15 / 30) >> 8 = 50, minus 4 gives 46.
        int fillLength = ((loadingBar[2] << 8) * loadStep / loadTotal >> 8) - 4;
        g.fillRect(loadingBar[0] + 2, loadingBar[1] + 2, fillLength, loadingBar[3] - 4);
      }
    }
  }


  /**
   * Works only while screen is the current displayable: it clears the dirty flags whose
   * screen.held entry is set, then repaints.
   */
  public final void refreshCanvas() {
    if (display.getCurrent() == screen && screen != null) {
      for (int i = 0; i < 14; i++) {
        if (screen.held[i]) {
          screen.midlet.dirty[i] = false;
        }
      }
      screen.repaint();
    }
  }

  /**
   * Wraps the byte in a Byte, since Stack holds only objects.
   */
  private void pushScreen(byte screenState1, Displayable screen) {
    stateStack.push(new Byte(screenState1));
    screenStack.push(screen);
  }

  private Displayable popScreen() {
    return (Displayable) screenStack.pop();
  }

  private Displayable peekScreen() {
    return (Displayable) screenStack.peek();
  }

  private byte popState() {
    return ((Byte) stateStack.pop()).byteValue();
  }

  private byte peekState() {
    return ((Byte) stateStack.peek()).byteValue();
  }

  /**
   * Pops the top screen and shows the new top. The groups list is refilled in place, so deletions
   * and additions appear and the last used group stays selected; returning to the item screen
   * clears groupIdx.
   */
  private void goBack() {
    popScreen();
    popState();
    screenState = peekState();
    currentScreen = peekScreen();
    if (screenState == SCREEN_GROUPS) {
      List existingList;
      (existingList = (List) currentScreen).deleteAll();

      int total = 0;

      for (int i = 0; i < MAX_ITEMS; i++) {
        if (names[i] != null) {
          existingList.append(names[i], null);
          total++;
        }
      }
      if (this.groupIdx >= 0 && this.groupIdx < existingList.size()) {
        existingList.setSelectedIndex(this.groupIdx, true);
      }
      updateListCommands(existingList, total);
    } else if (screenState == SCREEN_ITEMS) {
      groupIdx = -1;
    }
    display.setCurrent(currentScreen);
  }

  /**
   * Pops until targetScreenState is on top. The target must already be on the stack, or Stack
   * throws EmptyStackException once the stack runs empty.
   */
  private void unwindTo(int targetScreenState) {
    while (peekState() != targetScreenState) {
      popState();
      popScreen();
    }
    screenState = peekState();
    currentScreen = peekScreen();
    display.setCurrent(currentScreen);
  }

  /**
   * OK appears on the name form only while the name field holds at least one character, so an
   * empty group name cannot be confirmed.
   */
  public void itemStateChanged(Item item) {
    if (item == nameField && screenState == SCREEN_NEW_GROUP) {
      if (nameField.getString().length() >= 1) {
        nameForm.addCommand(commands[OK_COMMAND]);
      } else {
        nameForm.removeCommand(commands[OK_COMMAND]);
      }
    }
  }

  /**
   * Body of the sending thread started by the OK handler; only a failed send shows an alert.
   */
  public void run() {
    if (!sendSms()) {
      showAlert(b.a(120), null, false);
    }
  }

}

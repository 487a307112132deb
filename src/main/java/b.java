import java.io.InputStream;
import java.util.Vector;

/**
 * The program's texts, looked up by number: text n is line n of the resource /t.txt, which is
 * UTF-16 big-endian with lines ended by CR LF, like every resource text.
 */
public class b {

  private static final String TEXTS = "/t.txt";

  private static String[] texts;

  static String a(int key) {
    if (texts == null) {
      try {
        InputStream input = b.class.getResourceAsStream(TEXTS);
        SzMIDlet.checkBom(input, TEXTS);
        Vector lines = new Vector();
        String line;
        while ((line = SzMIDlet.readLine(input)) != null) {
          lines.addElement(line.trim());
        }
        input.close();
        texts = new String[lines.size()];
        lines.copyInto(texts);
      } catch (Exception e) {
        throw new RuntimeException(TEXTS + " io error loading");
      }
    }
    return texts[key];
  }

  /** The text with {0}, {1} and so on replaced by the parameters in that order */
  static String a(int key, String[] params) {
    String text = a(key);
    for (int i = 0; i < params.length; i++) {
      String mark = "{" + i + "}";
      int j = text.indexOf(mark);
      if (j != -1) {
        text = text.substring(0, j) + params[i] + text.substring(j + mark.length());
      }
    }
    return text;
  }
}

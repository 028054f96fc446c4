package calrarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.misc.PublicKeys;

/**
 * The runtime the game runs on: its log, its resources and record stores, its keys, and the
 * record of loaded classes that ClassManager cleans on exit and sets up again on a later start.
 */
public final class CalraRel {
  public static PrintStream out = System.out;
  public static MIDlet midlet;
  private static final Vector loaded = new Vector();
  private static boolean cleaned;

  private CalraRel() {}

  /**
   * Each name is recorded once, in first-load order; start sets classes up again in reverse, so a
   * second call for a name already recorded changes nothing.
   */
  public static void classLoaded(String name) {
    if (!loaded.contains(name)) {
      loaded.addElement(name);
    }
  }

  /**
   * Takes the real MIDlet; classes cleaned by an earlier exit are set up again first, the last
   * recorded first: a class whose static block loaded another is recorded before it, and needs it.
   */
  public static void start(MIDlet real) {
    midlet = real;
    if (cleaned) {
      cleaned = false;
      // The loop runs over a copy, and calls to classLoaded from reinitClass neither add to it nor
      // reorder it.
      String[] names = recorded();
      for (int i = names.length - 1; i >= 0; i--) {
        ClassManager.reinitClass(names[i]);
      }
    }
  }

  /**
   * Classes are cleaned in first-load order; the flag makes the next start set them up again.
   */
  public static void cleanClasses() {
    String[] names = recorded();
    for (int i = 0; i < names.length; i++) {
      ClassManager.cleanClass(names[i]);
    }
    cleaned = true;
  }

  private static String[] recorded() {
    String[] names = new String[loaded.size()];
    loaded.copyInto(names);
    return names;
  }

  /**
   * The class given may be a JDK class; the game's own class loader finds the game's resources.
   */
  public static InputStream getResourceAsStream(Class owner, String path, String key) {
    // owner and key are not used; the path is looked up from this class, so it should be absolute,
    // as in "/splash.png".
    return CalraRel.class.getResourceAsStream(path);
  }

  public static Image createImage(String path, String key) throws IOException {
    InputStream in = getResourceAsStream(CalraRel.class, path, key);
    // A missing resource becomes an IOException carrying the path, so Image.createImage never gets
    // a null stream.
    if (in == null) {
      throw new IOException(path);
    }
    try {
      return Image.createImage(in);
    } finally {
      // The stream is closed whether or not the image decodes.
      in.close();
    }
  }

  public static RecordStore openRecordStore(String name, boolean create, String key) throws RecordStoreException {
    // The key is not used; the store is opened by name alone.
    return RecordStore.openRecordStore(name, create);
  }

  /**
   * The canvas must implement PublicKeys, or the cast throws ClassCastException.
   */
  public static void globalKeyPressed(Canvas canvas, int keyCode) {
    ((PublicKeys) canvas).__keyPressed(keyCode);
  }

  public static void globalKeyReleased(Canvas canvas, int keyCode) {
    ((PublicKeys) canvas).__keyReleased(keyCode);
  }

  public static void globalKeyRepeated(Canvas canvas, int keyCode) {
    ((PublicKeys) canvas).__keyRepeated(keyCode);
  }
}

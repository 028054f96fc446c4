package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import calrarel.CalraRel;

/**
 * Runs the game in MicroEmulator's window-less host inside the test's JVM (one game a JVM) and
 * drives it with the keys a user presses.
 */
final class Game {
  /**
   * Key codes as keyPressed takes them. The soft keys are -6 and -7.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /**
   * Starts with the shipped JAD plus the given property lines and waits for the language list;
   * returns the states seen on the way, e.g. "17 0 2 1".
   */
  static String start(String... properties) throws Exception {
    File jad = File.createTempFile("wpt2", ".jad");
    jad.deleteOnExit();
    try (FileWriter out = new FileWriter(jad)) {
      // The shipped JAD must end with a newline, or the first extra line joins its last line.
      out.write(new String(Files.readAllBytes(Paths.get("src/main/jad/WPT2.jad")), "UTF-8"));
      for (String line : properties) {
        out.write(line + "\n");
      }
    }
    // The system class loader lets the test read the game's statics. A memory record store lasts
    // only as long as this JVM.
    Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
        "unnamed.DemoShellActivator", "--propertiesjad", jad.getPath() }));
    // A daemon thread, so the host does not keep the JVM alive after the tests.
    host.setDaemon(true);
    host.start();
    // The leading space lets endsWith match the first state. A state is recorded once while it
    // lasts.
    StringBuilder seen = new StringBuilder(" ");
    long end = System.currentTimeMillis() + 60000;
    // Stops at the language list (1) or the sound question (13). After 60 s it returns without
    // failing.
    while (HoldemCanvas.screenState != 1 && HoldemCanvas.screenState != 13 && System.currentTimeMillis() < end) {
      if (!seen.toString().endsWith(" " + HoldemCanvas.screenState + " ")) {
        seen.append(HoldemCanvas.screenState).append(' ');
      }
      pause(10);
    }
    return seen.append(HoldemCanvas.screenState).toString().trim();
  }

  /** From the language list: picks the language, answers the sound question, waits for the menu. */
  static void toMenu(int downs, int soundKey) {
    for (int i = 0; i < downs; i++) {
      press(DOWN);
    }
    press(FIRE);
    waitFor(() -> HoldemCanvas.screenState == 13);
    press(soundKey);
    waitFor(() -> HoldemCanvas.screenState == 6);
  }

  static void press(int... keys) {
    for (int key : keys) {
      onGame(() -> {
        HoldemCanvas.instance.keyPressed(key);
        HoldemCanvas.instance.keyReleased(key);
      });
      // Gives the game time to act on each key before the next one.
      pause(200);
    }
  }

  /**
   * Runs the job on the host's event thread, where the game paints and takes its keys, so that the
   * two never run at once; what the job throws is thrown here.
   */
  static void onGame(Runnable job) {
    Throwable[] thrown = new Throwable[1];
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(CalraRel.midlet).callSerially(() -> {
      try {
        job.run();
      } catch (Throwable t) {
        thrown[0] = t;
      }
      done.countDown();
    });
    try {
      done.await();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    // Runnable.run cannot throw checked exceptions, so anything else is a RuntimeException.
    if (thrown[0] instanceof Error) {
      throw (Error) thrown[0];
    }
    if (thrown[0] != null) {
      throw (RuntimeException) thrown[0];
    }
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 180000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out in state " + HoldemCanvas.screenState);
      }
      pause(20);
    }
  }

  /** HoldemCanvas.getString, called on the game's thread: its one stream is shared with the game. */
  static String text(int id) {
    String[] text = new String[1];
    onGame(() -> text[0] = HoldemCanvas.getString(id));
    return text[0];
  }

  static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}

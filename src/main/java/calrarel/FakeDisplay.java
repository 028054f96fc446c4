package calrarel;

import javax.microedition.lcdui.Display;

/**
 * Gives a FakeMIDlet the Display of the real MIDlet it runs in.
 */
public final class FakeDisplay {
  private FakeDisplay() {}

  /**
   * The argument is not used: every FakeMIDlet gets the Display of CalraRel.midlet, which
   * CalraRel.start must have set.
   */
  public static Display getDisplay(FakeMIDlet midlet) {
    return Display.getDisplay(CalraRel.midlet);
  }
}

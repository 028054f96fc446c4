/*
 * Passes the host's lifecycle calls on to one WPT2 game held in a static field. The static block
 * and staticClinitSuperClone both record the class and clear the game, and
 * staticSuperCleaningRoutine clears it too, so a restart after cleaning builds a new game.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import calrarel.CalraRel;

/**
 * The MIDlet the host runs: it hands itself to CalraRel and passes its calls on to the game.
 */
public class DemoShellActivator extends MIDlet {
  private static WPT2 game;

  static {
    CalraRel.classLoaded("DemoShellActivator");
    game = null;
  }

  protected void startApp() throws MIDletStateChangeException {
    // Must run before the game is touched, so that classes cleaned by an earlier exit are set up
    // again first.
    CalraRel.start(this);
    if (game == null) {
      game = new WPT2();
    }
    game.startApp();
  }

  protected void pauseApp() {
    if (game != null) {
      game.pauseApp();
    }
  }

  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    if (game != null) {
      game.destroyApp(unconditional);
    }
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("DemoShellActivator");
    game = null;
  }

  public static void staticSuperCleaningRoutine() {
    game = null;
  }
}

/*
 * Starts the game as a MIDlet. On the first startApp it creates a HoldemCanvas and shows it
 * through FakeDisplay if autoStart is set, and destroyApp drops the canvas. The two static hooks
 * reset the launch flags: a reinit allows one new launch, and cleaning stops any later start.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class WPT2 extends FakeMIDlet {
  private HoldemCanvas screen = null;

    private static boolean firstLaunch;
    public static boolean autoStart;

  static {
      CalraRel.classLoaded("WPT2");
      firstLaunch = true;
      autoStart = true;
  }

  public void startApp() throws  MIDletStateChangeException {
      // Clearing the flag keeps a later startApp from creating a second canvas.
      if (firstLaunch) {
          firstLaunch = false;
          if (autoStart) {
              screen = new HoldemCanvas( this );
              FakeDisplay.getDisplay(this).setCurrent( screen );
              System.gc();
          }
      }
  }

  public void pauseApp() {

  }

  public void destroyApp( boolean force  ) {
      screen = null;
      System.gc();
  }

  /**
   * Destroys first, then requests the address only if it is non-empty. A failed request is
   * printed, and notifyDestroyed runs either way.
   */
  public final void openUrlAndExit( String url ) {
    destroyApp( true );

    if( url != null && url.length() > 0 ) {
      try {
        platformRequest( url );
      } catch( Exception e ) {
          e.printStackTrace();
      }
    }

    notifyDestroyed();

  }

  public static void staticClinitSuperClone() {
      CalraRel.classLoaded("WPT2");
      firstLaunch = true;
      autoStart = true;
  }

  public static void staticSuperCleaningRoutine() {
      firstLaunch = false;
      autoStart = false;
  }
}

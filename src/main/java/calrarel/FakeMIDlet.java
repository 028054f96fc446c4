package calrarel;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * What a game extends instead of MIDlet: the host's calls reach it through the real MIDlet, and
 * its requests are passed on to that MIDlet.
 */
public abstract class FakeMIDlet {

  public abstract void startApp() throws MIDletStateChangeException;

  public abstract void pauseApp();

  public abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

  public final String getAppProperty(String key) {
    // Before CalraRel.start has run, CalraRel.midlet is null and this throws NullPointerException.
    return CalraRel.midlet.getAppProperty(key);
  }

  public final boolean platformRequest(String url) throws ConnectionNotFoundException {
    return CalraRel.midlet.platformRequest(url);
  }

  /**
   * Cleans every recorded class before the real MIDlet ends.
   */
  public final void notifyDestroyed() {
    // Cleaning first sets CalraRel's cleaned flag, so a later start in the same VM sets the
    // classes up again.
    CalraRel.cleanClasses();
    CalraRel.midlet.notifyDestroyed();
  }
}

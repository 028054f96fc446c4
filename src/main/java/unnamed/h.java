/*
 * Passes the name "h" to CalraRel.classLoaded when the class initializes and each time
 * staticClinitSuperClone runs.
 */
package unnamed;

import calrarel.CalraRel;

public final class h {
  static {
    CalraRel.classLoaded("h");
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("h");
  }

  public static void staticSuperCleaningRoutine() {}
}

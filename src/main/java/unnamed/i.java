/*
 * Passes the name "i" to CalraRel.classLoaded when the class initializes and each time
 * staticClinitSuperClone runs.
 */
package unnamed;

import calrarel.CalraRel;

public final class i {
  static {
    CalraRel.classLoaded("i");
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("i");
  }

  public static void staticSuperCleaningRoutine() {}
}

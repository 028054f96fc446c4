/*
 * Passes the name "g" to CalraRel.classLoaded when the class initializes and each time
 * staticClinitSuperClone runs.
 */
package unnamed;

import calrarel.CalraRel;

public final class g {
  static {
    CalraRel.classLoaded("g");
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("g");
  }

  public static void staticSuperCleaningRoutine() {}
}

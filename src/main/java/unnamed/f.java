/*
 * Passes the name "f" to CalraRel.classLoaded when the class initializes and each time
 * staticClinitSuperClone runs.
 */
package unnamed;

import calrarel.CalraRel;

public final class f {
  static {
    CalraRel.classLoaded("f");
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("f");
  }

  public static void staticSuperCleaningRoutine() {}
}

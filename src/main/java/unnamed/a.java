/*
 * Passes the name "a" to CalraRel.classLoaded when the class initializes and each time
 * staticClinitSuperClone runs.
 */
package unnamed;

import calrarel.CalraRel;

public final class a {
  static {
    CalraRel.classLoaded("a");
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("a");
  }

  public static void staticSuperCleaningRoutine() {}
}

/*
 * Routes a class key to one of two static hooks on a matching class. reinitClass calls
 * staticClinitSuperClone, which repeats that class's static setup, and cleanClass calls
 * staticSuperCleaningRoutine, which clears its static state; FontManager's version, for example,
 * nulls its instance. Both methods test the same fifteen keys in the same order, so a class added
 * to one chain needs the same key added to the other.
 */
package calrarel;

import unnamed.DemoShellActivator;
import unnamed.FontManager;
import unnamed.GlyphFont;
import unnamed.HoldemCanvas;
import unnamed.LobbyScreen;
import unnamed.MenuScreen;
import unnamed.PlayerProfile;
import unnamed.SoundEffects;
import unnamed.TableScreen;
import unnamed.WPT2;
import unnamed.a;
import unnamed.f;
import unnamed.g;
import unnamed.h;
import unnamed.i;

/**
 * Dispatches on the name each class passes to CalraRel.classLoaded, so some keys are single letters
 * mapped to named classes, e.g. "j" to FontManager and "q" to SoundEffects. An unmatched name does
 * nothing; a null name throws.
 */
abstract public class ClassManager {

  /**
   * The chain stops at the first equal key, so one call touches at most one class. For "j" it
   * registers the key again with CalraRel.classLoaded and builds a fresh FontManager, which loads
   * its metrics again but leaves every font slot empty until registerAll runs.
   */
  public static void reinitClass(String classname){
    if(classname.equals("DemoShellActivator")){ DemoShellActivator.staticClinitSuperClone(); }
    else if(classname.equals("a")){a.staticClinitSuperClone();}
    else if(classname.equals("f")){f.staticClinitSuperClone();}
    else if(classname.equals("g")){g.staticClinitSuperClone();}
    else if(classname.equals("h")){h.staticClinitSuperClone();}
    else if(classname.equals("i")){i.staticClinitSuperClone();}
    else if(classname.equals("j")){FontManager.staticClinitSuperClone();}
    else if(classname.equals("k")){HoldemCanvas.staticClinitSuperClone();}
    else if(classname.equals("l")){LobbyScreen.staticClinitSuperClone();}
    else if(classname.equals("m")){MenuScreen.staticClinitSuperClone();}
    else if(classname.equals("n")){PlayerProfile.staticClinitSuperClone();}
    else if(classname.equals("o")){TableScreen.staticClinitSuperClone();}
    else if(classname.equals("p")){GlyphFont.staticClinitSuperClone();}
    else if(classname.equals("q")){SoundEffects.staticClinitSuperClone();}
    else if(classname.equals("WPT2")){WPT2.staticClinitSuperClone();}
  }

  /**
   * Uses the same keys as reinitClass. After cleaning "j", FontManager.instance stays null until
   * reinitClass("j") runs, so cleaning has to be followed by a reinit before the class is used
   * again.
   */
  public static void cleanClass(String classname){
    if(classname.equals("DemoShellActivator")){ DemoShellActivator.staticSuperCleaningRoutine(); }
    else if(classname.equals("a")){a.staticSuperCleaningRoutine();}
    else if(classname.equals("f")){f.staticSuperCleaningRoutine();}
    else if(classname.equals("g")){g.staticSuperCleaningRoutine();}
    else if(classname.equals("h")){h.staticSuperCleaningRoutine();}
    else if(classname.equals("i")){i.staticSuperCleaningRoutine();}
    else if(classname.equals("j")){FontManager.staticSuperCleaningRoutine();}
    else if(classname.equals("k")){HoldemCanvas.staticSuperCleaningRoutine();}
    else if(classname.equals("l")){LobbyScreen.staticSuperCleaningRoutine();}
    else if(classname.equals("m")){MenuScreen.staticSuperCleaningRoutine();}
    else if(classname.equals("n")){PlayerProfile.staticSuperCleaningRoutine();}
    else if(classname.equals("o")){TableScreen.staticSuperCleaningRoutine();}
    else if(classname.equals("p")){GlyphFont.staticSuperCleaningRoutine();}
    else if(classname.equals("q")){SoundEffects.staticSuperCleaningRoutine();}
    else if(classname.equals("WPT2")){WPT2.staticSuperCleaningRoutine();}
  }

}

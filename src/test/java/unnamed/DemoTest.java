/*
 * Starts a demo build with one language and checks the buy entry's label and text, its dialog, and
 * the exit path below it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

/** A demo build (HO-Demo) labels the entry to buy, and shows it only where HO-BuySetup says. */
public class DemoTest {
  @Test
  public void theDemoUsesTheBuyLabelAndTextsWhereBuySetupSays() throws Exception {
    // With only one language the list is skipped, so start stops at state 13, the sound question,
    // instead of 1.
    assertTrue(start("HO-LangList: en-GB", "HO-Demo: 4E7100BABE", "HO-BuySetup: menu", "HO-URL-en-GB: http://localhost/buy").endsWith("13"));
    press(FIRE);
    waitFor(() -> HoldemCanvas.screenState == 6);
    assertEquals(text(163), HoldemCanvas.demoLabel);
    assertEquals(text(160), HoldemCanvas.demoInfo);
    assertTrue(HoldemCanvas.hasDemoInfo);
    assertFalse(HoldemCanvas.hasLiveInfo);
    // Two downs reach the buy entry, and FIRE opens its dialog with the demo text.
    press(DOWN, DOWN, FIRE);
    assertEquals(HoldemCanvas.demoInfo, TableScreen.dialogText);
    // The right soft key closes the dialog and leaves the menu on screen.
    press(RIGHT_SOFT);
    assertNull(TableScreen.dialogText);
    assertEquals(6, HoldemCanvas.screenState);
    // The entry right below the buy entry is exit, which leads to closing state 9.
    press(DOWN, FIRE);
    waitFor(() -> HoldemCanvas.screenState == 9);
  }
}

/*
 * Starts the game with extra JAD lines and checks that the language list and the extra menu entry
 * take their values from those lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Game.*;

import org.junit.Test;

/** The more-games entry that a JAD with HO-URL adds, and the language list from HO-LangList. */
public class BuyEntryTest {
  @Test
  public void theEntryShowsItsTextThenOpensTheUrlAndEnds() throws Exception {
    start("HO-LangList: de-DE,en-US,xx-XX", "HO-URL-en-US: http://localhost/more", "HO-DEMOINFO-en-GB: MORE\\nGAMES");
    press(DOWN, DOWN);
    // Two downs come back to entry 0, so the list wraps around.
    assertEquals(0, HoldemCanvas.instance.menuIndex);
    toMenu(1, FIRE);
    assertEquals(0, HoldemCanvas.languageIndex);
    assertEquals("http://localhost/more", HoldemCanvas.demoUrl);
    assertEquals(text(157), HoldemCanvas.demoLabel);
    // The JAD's escaped "\\n" arrives as a real newline.
    assertEquals("MORE\nGAMES", HoldemCanvas.demoInfo);
    press(DOWN, DOWN, FIRE);
    assertEquals(HoldemCanvas.demoInfo, TableScreen.dialogText);
    // FIRE on the entry's dialog ends the game, which clears the instance.
    press(FIRE);
    waitFor(() -> HoldemCanvas.instance == null);
  }
}

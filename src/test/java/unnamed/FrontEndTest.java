/*
 * Runs one game through its front end, one test per step. Tests run in name order and share the
 * running game, so each one begins where the previous one stopped. Tests a to f go from start
 * through language, sound, cash game and tournament to exit. Test g restarts the MIDlet and checks
 * that the saved profile is read back. Tests h and i check the bitmap font and the chip
 * formatting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Common;

/** One run of the game from its start through the front end to its exit and a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
  /**
   * Returns null once the game has exited.
   */
  static PlayerProfile profile() {
    return PlayerProfile.getInstance();
  }

  @Test
  public void a_startShowsSplashThenWelcomeThenLanguages() throws Exception {
    // States 0, 2 and 1 must appear in that order, and the run must end on 1, the language list.
    assertTrue(start().matches(".*\\b0 .*\\b2 .*\\b1"));
  }

  @Test
  public void b_languageListWrapsAndTheChoiceLoadsItsTexts() {
    // UP from entry 0 wraps to the last entry, 4; then two downs go 4 to 0 to 1.
    press(UP);
    assertEquals(4, HoldemCanvas.instance.menuIndex);
    press(DOWN, DOWN);
    assertEquals(1, HoldemCanvas.instance.menuIndex);
    press(FIRE);
    waitFor(() -> HoldemCanvas.screenState == 13);
    assertEquals(1, HoldemCanvas.languageIndex);
    // Language 1 loads the French texts, and the default player name comes from them.
    assertEquals("ACTIVER LE SON ?", text(162));
    assertEquals("JOUEUR", profile().playerName);
  }

  @Test
  public void c_soundAnswerIsSavedThenLogosLeadToTheMenu() throws Exception {
    // The right soft key says no to sound; logos (state 4) come next, then the menu (6).
    press(RIGHT_SOFT);
    waitFor(() -> HoldemCanvas.screenState == 4);
    waitFor(() -> HoldemCanvas.screenState == 6);
    assertFalse(profile().soundOn);
    // The "ext" record holds a UTF string and then the sound flag; the string is read only to skip
    // it.
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(HoldemCanvas.loadRecord("ext")));
    saved.readUTF();
    assertFalse(saved.readBoolean());
    assertEquals(-1, HoldemCanvas.instance.soundManager.currentIndex);
    assertEquals(10, TableScreen.menuStage);
  }

  @Test
  public void d_cashGameCreditsParkedCoinsAndWarnsWhenLow() {
    // 40 coins plus 50 parked coins become 90 when the cash game starts, and the low-coins warning
    // (text 52) opens.
    profile().coins = 40;
    profile().pendingCoins = 50;
    press(FIRE);
    waitFor(() -> HoldemCanvas.screenState == 6 && TableScreen.menuStage == 0);
    assertEquals(90, profile().coins);
    assertEquals(0, profile().pendingCoins);
    assertEquals(text(52), TableScreen.dialogText);
    // The right soft key does not close the warning; only FIRE does.
    press(RIGHT_SOFT);
    assertEquals(text(52), TableScreen.dialogText);
    press(FIRE);
    assertNull(TableScreen.dialogText);
    press(RIGHT_SOFT);
    assertEquals(10, TableScreen.menuStage);
  }

  @Test
  public void e_tournamentEntryStartsANewTournament() {
    // DOWN, FIRE picks the tournament, which sets mode 1 in both the canvas and the profile.
    press(DOWN, FIRE);
    waitFor(() -> HoldemCanvas.screenState == 6 && TableScreen.menuStage == 7);
    assertEquals(1, HoldemCanvas.mode);
    assertEquals(1, profile().mode);
    // Each of the five opponents has a name drawn from texts 87 to 106 and starts with 1000.
    for (int i = 0; i < 5; i++) {
      int id = profile().nameIds[i];
      assertTrue(id >= 87 && id <= 106);
      assertEquals(text(id), PlayerProfile.session.names[i]);
      assertEquals(1000, PlayerProfile.session.values[i]);
    }
    press(RIGHT_SOFT);
    assertEquals(10, TableScreen.menuStage);
  }

  @Test
  public void f_exitShowsTheClosingScreenThenEndsAndCleans() {
    // Exit is two entries down; the closing state 9 then ends the game and sets the shared
    // singletons to null.
    press(DOWN, DOWN, FIRE);
    waitFor(() -> HoldemCanvas.screenState == 9);
    waitFor(() -> HoldemCanvas.instance == null);
    assertNull(FontManager.instance);
    assertNull(PlayerProfile.getInstance());
    assertNull(GlyphFont.cache);
  }

  @Test
  public void g_restartSetsClassesUpAgainAndKeepsTheProfile() throws Exception {
    // MicroEmulator's Common keeps its instance in a private static field, so it is read by
    // reflection to start the MIDlet again.
    Field instance = Common.class.getDeclaredField("instance");
    instance.setAccessible(true);
    ((Common) instance.get(null)).initMIDlet(true);
    waitFor(() -> HoldemCanvas.screenState == 1);
    press(FIRE);
    waitFor(() -> HoldemCanvas.screenState == 13);
    // The sound flag, the 90 coins and the mode are the values saved before the exit.
    assertFalse(profile().soundOn);
    assertEquals(90, profile().coins);
    assertEquals(1, profile().mode);
    // FIRE on the first list entry chose English this time.
    assertEquals("ENABLE SOUND?", text(162));
    press(FIRE);
    waitFor(() -> HoldemCanvas.screenState == 6);
    // With mode 1 saved, the tournament entry leads to stage 8, not the 7 that a new start reaches
    // in test e.
    press(DOWN, FIRE);
    waitFor(() -> TableScreen.menuStage == 8);
    assertEquals(1000, PlayerProfile.session.values[0]);
  }

  @Test
  public void h_fontWrapsAtSpacesAndRecolours() {
    GlyphFont font = FontManager.instance.getFont(0);
    // encode turns the text to upper case, as decode shows.
    byte[] text = GlyphFont.encode("Élan de la partie");
    assertEquals("ÉLAN DE LA PARTIE", GlyphFont.decode(text));
    assertTrue((text[4] & 0xFF) >= 0x80 + GlyphFont.pairBase);
    // The width fits "ÉLAN DE LA" but not the next word, so wrapText gives two lines and writes
    // its break as '\r' into the array.
    int lines = font.wrapText(text, font.stringWidth("ÉLAN DE LA") + 2, false);
    assertEquals(2, lines);
    assertEquals('\r', text[4 + 10]);
    // Font 3 is yellow, and font 13 gets a raster of its own apart from font 0's.
    assertEquals(0xffff00, FontManager.instance.getFont(3).color);
    assertTrue(FontManager.instance.getFont(13).image != FontManager.instance.getFont(0).image);
    // Drawing runs on the game's thread because it shares state with painting.
    onGame(() -> {
      Graphics g = Image.createImage(128, 128).getGraphics();
      // Words wider than the box are cut with a hyphen after an earlier break; the next encode
      // gives the cut text, and that is what is drawn.
      String words = "Ab wwwwwwwwww mmmmmmmmmm";
      assertEquals(4, HoldemCanvas.drawWrappedText(g, words, 0, 0, 20, 0, 40, -1, 0));
      assertEquals("AB WWWW-\nWWWWWW\rMMMM-\nMMMMMM", GlyphFont.decode(GlyphFont.encode(words)));
      // A height limit of 100 still fits all four lines.
      assertEquals(4, HoldemCanvas.drawWrappedText(g, words, 0, 0, 20, 0, 40, 100, 0));
      // A draw into a box lower than a line, past the text or out of height gives the clip back.
      g.setClip(1, 2, 120, 100);
      HoldemCanvas.drawWrappedText(g, "AB", 10, 10, 20, 0, 100, 1, 0);
      HoldemCanvas.drawWrappedText(g, "AB", 0, 0, 20, 0, 100, 20, 1);
      HoldemCanvas.drawWrappedText(g, "AB\nCD\nEF", 0, 0, 20, 0, 100, 12, 0);
      // After the three draws the clip is the one set before them.
      assertEquals("1 2 120 100", g.getClipX() + " " + g.getClipY() + " " + g.getClipWidth() + " " + g.getClipHeight());
      int cut = font.drawBytes(g, GlyphFont.encode("WW\nWW\nWW"), 0, 0, -1, 12, 0, 0);
      // Bits 10 to 19 of drawBytes' result hold a line width, here the width of "WW".
      assertEquals(font.drawString(g, "WW", 0, 0, 0), cut >> 10 & 1023);
      // A font without recolours keeps its raster; the system font draws lines of any length.
      GlyphFont plain = new GlyphFont("/fs", 0xffffff, null);
      plain.setColor(0xffff00);
      plain.drawString(g, "AB", 0, 0, 0);
      font.drawEncoded(g, GlyphFont.encode("ABCDEFGHIJ ABCDEFGHIJ ABCDEFGHIJ ABCDEFGHIJ"), 0, 0, -1, -1, 0, 0, true);
    });
  }

  @Test
  public void i_largeSumsGetASuffix() {
    // With 0, 99999 is printed as it is; 123456 becomes 123.4K, cut rather than rounded, and
    // 100000 drops its ".0".
    assertEquals("99999", HoldemCanvas.formatChips(99999, 0, false));
    assertEquals("123.4K", HoldemCanvas.formatChips(123456, 0, false));
    assertEquals("100K", HoldemCanvas.formatChips(100000, 0, false));
    // With 3, even 12345 gets K with no decimal, and 1234567 becomes 1.2M.
    assertEquals("12K", HoldemCanvas.formatChips(12345, 3, false));
    assertEquals("1.2M", HoldemCanvas.formatChips(1234567, 3, false));
    // The flag adds a dollar sign and keeps 5000 without a suffix.
    assertEquals("$5000", HoldemCanvas.formatChips(5000, 3, true));
    // Long.MAX_VALUE, 9223372036854775807, ends as 9223Q with no overflow.
    assertEquals("9223Q", HoldemCanvas.formatChips(Long.MAX_VALUE, 3, false));
  }
}

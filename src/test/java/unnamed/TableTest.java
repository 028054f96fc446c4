/*
 * Drives the cash game in two ways. Tests a to c step the running game by key presses from the
 * menu to its table and back, so they must run in name order, each starting from the state the one
 * before left. Tests d to h build tables of their own with rig and push the lobby's messages and
 * update calls by hand, checking hand ranking, blinds, pots, an AI's turn and seating. cards turns
 * the deck strings into card numbers so that deals can be compared with what the table holds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cash game: first at the game's own table, then rules on tables the test deals itself. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
  /**
   * Deck picked by the digit 1, as test b shows: seat i is dealt cards 2i and 2i+1, and in test e
   * the flop follows from index 12.
   */
  static final String SPLIT = "S2,C3,D4,H5,S6,C7,D8,H9,S9,C8,D3,H4,HT,HJ,DQ,SK,CA";
  /**
   * Second rigged deck handed to the game at start; tests f and g deal with the digit 2.
   */
  static final String SIDE = "SA,HA,SK,HK,SQ,HQ,D2,C3,D4,C5,D6,C7,C9,D8,S4,H2,CJ";

  @BeforeClass
  public static void toTable() throws Exception {
    // Starts the game with cheats on and both rigged decks given, so that later digit keys can
    // pick a deck.
    start("CHEATS_ENABLED: true", "WPT2-G1: " + SPLIT, "WPT2-G2: " + SIDE);
    toMenu(0, FIRE);
    press(FIRE);
    waitFor(() -> TableScreen.menuStage == 0);
    press(FIRE);
    // No test runs until the table screen is up with a hand at a stage from 1 to 7.
    waitFor(() -> HoldemCanvas.screenState == 7 && table().stage >= 1 && table().stage <= 7);
  }

  static TableScreen table() {
    return HoldemCanvas.instance.tableScreen;
  }

  /**
   * Sums the pot and every seat's stack, the total test a uses to check that no chips appear or
   * vanish over a hand.
   */
  static long chipsInPlay(TableScreen t) {
    long sum = t.pot;
    for (TableScreen seat : t.players) {
      sum += seat.chips;
    }
    return sum;
  }

  /** Plays the player's turns with the given choice until the condition holds. */
  static void play(int choice, java.util.function.BooleanSupplier done) {
    // Each poll acts only on the player's turn: choice 0 presses LEFT before FIRE, and any other
    // choice presses FIRE alone. The condition is checked after every poll, whether or not the
    // player acted.
    waitFor(() -> {
      if (table().isPlayerTurn()) {
        if (choice == 0) {
          press(LEFT);
        }
        press(FIRE);
      }
      return done.getAsBoolean();
    });
  }

  static int[] cards(String text) {
    String[] names = text.split("[, ]");
    int[] cards = new int[names.length];
    for (int i = 0; i < names.length; i++) {
      // Suit index times 13 plus rank index: HT is 3 * 13 + 9 = 48, and SA is 0.
      cards[i] = "SCDH".indexOf(names[i].charAt(0)) * 13 + "A23456789TJQK".indexOf(names[i].charAt(1));
    }
    return cards;
  }

  @Test
  public void a_aHandPlaysThroughToTheNextOne() {
    TableScreen t = table();
    assertTrue(MenuScreen.isReadyToDraw());
    assertEquals(PlayerProfile.getToggle(5), PlayerProfile.getInstance().altTheme);
    waitFor(() -> t.isPlayerTurn() || t.stage == 7);
    // If the hand is already at stage 7, its pot is left out, so either way chips is the total the
    // stacks alone must hold once stage 7 is reached.
    long chips = chipsInPlay(t) - (t.stage == 7 ? t.pot : 0);
    int button = t.cursor;
    play(1, () -> t.stage == 7);
    // At stage 7 the stacks must hold that whole total, so by then the pot has been paid out in
    // full.
    assertEquals(chips, chipsInPlay(t) - t.pot);
    play(1, () -> HoldemCanvas.instance.lobbyScreen.turnCount == 1 && t.stage == 1);
    // After the next hand starts, the button must have moved off the seat it held.
    assertTrue(t.cursor != button);
    // Seat 5's stack plus its total must match the profile's coins.
    assertEquals(PlayerProfile.getInstance().coins, t.players[5].chips + t.players[5].total);
  }

  @Test
  public void b_foldingFastForwardsAndADigitRigsTheNextDeal() {
    TableScreen t = table();
    // The digit key picks the SPLIT deck for the next deal. Folding then plays out the rest of
    // this hand until the message with text 152 appears or stage 7 is reached.
    press('1');
    String wait = text(152);
    play(0, () -> wait.equals(HoldemCanvas.instance.menuScreen.message) || t.stage == 7);
    waitFor(() -> t.stage == 7 && !HoldemCanvas.instance.tableBusy);
    // The rigged deal lands in the second hand, which turnCount 2 marks.
    waitFor(() -> HoldemCanvas.instance.lobbyScreen.turnCount == 2 && t.stage == 1);
    int[] deal = cards(SPLIT);
    for (int i = 0; i < 6; i++) {
      // Only seats with status 1 are checked, each against its pair from the deck; seat 2, for
      // example, should hold S6 and C7.
      if (t.players[i].status == 1) {
        assertArrayEquals(new int[] { deal[2 * i], deal[2 * i + 1] }, t.players[i].cards);
      }
    }
  }

  @Test
  public void c_pauseOpensTheMenuAndLeavingKeepsTheCoins() throws Exception {
    onGame(() -> {
      HoldemCanvas.instance.hideNotify();
      // Runs on the game's side: hiding the canvas must leave the table paused with its menu open.
      assertTrue(table().paused && table().menuOpen);
      HoldemCanvas.instance.showNotify();
    });
    press(RIGHT, FIRE);
    waitFor(() -> HoldemCanvas.screenState == 6 && TableScreen.menuStage == 0);
    PlayerProfile profile = PlayerProfile.getInstance();
    // The stored record is read in order: a string and a boolean are skipped to reach the long,
    // which must equal coins plus pending coins.
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(HoldemCanvas.loadRecord("ext")));
    saved.readUTF();
    saved.readBoolean();
    assertEquals(profile.coins + profile.pendingCoins, saved.readLong());
  }

  /** A table of the test's own beside the game's front end: seats 0..2 with the given chips. */
  static TableScreen rig(long... chips) {
    HoldemCanvas canvas = HoldemCanvas.instance;
    // A new MenuScreen gives each rigged table a fresh message, which test e reads after its
    // showdown.
    canvas.menuScreen = new MenuScreen(canvas);
    LobbyScreen lobby = new LobbyScreen(canvas);
    TableScreen t = new TableScreen(canvas, lobby);
    t.init(2);
    t.init(3);
    for (int i = 0; i < 6; i++) {
      // Seats with positive chips get status 1 and all others status 0, so rig(1000, 0, 0, 0, 0,
      // 1000) seats only 0 and 5; seats past the given chips stay empty.
      t.setSeat(i, "P" + i, i < chips.length ? chips[i] : 0, i < chips.length && chips[i] > 0 ? 1 : 0);
    }
    t.refresh();
    return t;
  }

  static void deal(TableScreen t, char deck) {
    // The digit key rigs the deck before the lobby starts the round.
    t.handleKey(deck);
    t.lobby.sendNewRound();
    run(t);
  }

  static void bid(TableScreen t, int seat, long sum) {
    // Fails at once if the given seat is not the one to act.
    assertEquals(seat, t.turn);
    t.lobby.sendBid(seat, 0, sum);
    run(t);
  }

  static void run(TableScreen t) {
    // Runs at most 40 updates and stops once the stage reaches 6 or more, so a bid that ends the
    // betting leaves the table ready for showdown.
    for (int i = 0; i < 40 && t.stage < 6; i++) {
      t.update();
    }
  }

  static void showdown(TableScreen t) {
    t.lobby.sendRoundEnd();
    // Runs at most 5 updates, and only while the table stays at stage 6.
    for (int i = 0; i < 5 && t.stage == 6; i++) {
      t.update();
    }
  }

  @Test
  public void d_handsRankByCategoryThenCards() {
    String[] ascending = { "SA HK D9 C7 S5 H3 D2", "SA HA D9 C7 S5 H3 D2", "SA HA DK CK S5 H3 D2", "SA HA DA C7 S5 H3 D2",
        "SA H2 D3 C4 S5 H9 DJ", "S2 H3 D4 C5 S6 H9 DJ", "S2 S5 S9 SJ SK H3 D4", "S2 H2 D2 C5 S5 H9 DJ",
        "S2 H2 D2 C2 S5 H9 DJ", "SA S2 S3 S4 S5 H9 DJ", "ST SJ SQ SK SA H9 DJ" };
    int previous = -1;
    for (int i = 0; i < ascending.length; i++) {
      int score = TableScreen.evaluate(cards(ascending[i]), 7);
      assertTrue(ascending[i], score > previous);
      // score >> 20 is the category. Math.min(i, 9), less 1 from index 5 on, gives
      // 0,1,2,3,4,4,5,6,7,8,8, so the two straights share category 4 and the ace-low and ace-high
      // straight flushes share category 8.
      assertEquals(ascending[i], Math.min(i, 9) - (i > 4 ? 1 : 0), score >> 20);
      previous = score;
    }
    // Equal pairs are split by kickers: here an ace beats a queen, and on the next line two equal
    // two pairs are split by the fifth card.
    assertTrue(TableScreen.evaluate(cards("SK HK DA C7 S5 H3 D2"), 7) > TableScreen.evaluate(cards("SK HK DQ C7 S5 H3 D2"), 7));
    assertTrue(TableScreen.evaluate(cards("SK HK D7 C7 S5 H5 DA"), 7) > TableScreen.evaluate(cards("SK HK D7 C7 S5 H5 D9"), 7));
    // Kings full of fives: category 6 sits from bit 20, 13 from bit 4, and 5 in the low four bits.
    assertEquals(6 << 20 | 13 << 4 | 5, TableScreen.evaluate(cards("SK HK DK C5 S5 H5 D9"), 7));
  }

  @Test
  public void e_blindsButtonBettingRoundsSplitAndUncalledChips() {
    onGame(() -> {
      HoldemCanvas.mode = 0;
      TableScreen t = rig(1000, 1000, 1000);
      t.setup(0, 5);
      deal(t, '1');
      assertEquals(1, t.cursor);
      assertEquals(10, t.players[2].bet);
      assertEquals(20, t.players[0].bet);
      // Seat 1 calls 20 and seat 2 adds 10 to its 10. The stage stays 1 until seat 0, which posted
      // 20, checks.
      bid(t, 1, 20);
      bid(t, 2, 10);
      assertEquals(1, t.stage);
      bid(t, 0, 0);
      assertEquals(2, t.stage);
      int[] flop = cards("HT HJ DQ");
      // Board slots not yet dealt hold -1.
      assertArrayEquals(new int[] { flop[0], flop[1], flop[2], -1, -1 }, t.board);
      bid(t, 2, 0);
      // Seat 0 bets 20 and seat 1 calls; the stage stays 2 until seat 2 calls too.
      bid(t, 0, 20);
      bid(t, 1, 20);
      assertEquals(2, t.stage);
      bid(t, 2, 20);
      // Checks from all three seats on two more rounds close the betting at stage 6.
      for (int seat : new int[] { 2, 0, 1, 2, 0, 1 }) {
        bid(t, seat, 0);
      }
      assertEquals(6, t.stage);
      showdown(t);
      // Each seat put in 40, so the 120 pot splits three ways: each wins 40 and every stack ends
      // back at 1000.
      for (int i = 0; i < 3; i++) {
        assertEquals(1000, t.players[i].chips);
        assertEquals(40, t.players[i].won);
      }
      assertTrue(HoldemCanvas.instance.menuScreen.message.startsWith(HoldemCanvas.getString(21)));
      TableScreen headsUp = rig(1000, 0, 0, 0, 0, 1000);
      headsUp.setup(0, 5);
      deal(headsUp, '1');
      // Heads-up, the button seat 5 posts 10 and seat 0 posts 20.
      assertEquals(5, headsUp.cursor);
      assertEquals(10, headsUp.players[5].bet);
      bid(headsUp, 5, 990);
      // Seat 5 puts in 990 more, 1000 in all. After seat 0 answers with action 1, seat 5 gets back
      // its 980 uncalled chips and wins the 40 matched, ending at 1020.
      headsUp.lobby.sendBid(0, 1, 0);
      run(headsUp);
      showdown(headsUp);
      assertEquals(1020, headsUp.players[5].chips);
      assertEquals(40, headsUp.players[5].won);
    });
  }

  @Test
  public void f_anAllInPlayerWinsOnlyTheMainPot() {
    onGame(() -> {
      TableScreen t = rig(50, 1000, 1000);
      t.setup(0, 5);
      deal(t, '2');
      // Seat 1 raises to 100, seat 2 adds 90 to its 10, and seat 0 adds 30 to its 20, putting it
      // all in at 50.
      bid(t, 1, 100);
      bid(t, 2, 90);
      bid(t, 0, 30);
      assertTrue(t.players[0].allIn);
      for (int seat : new int[] { 2, 1, 2, 1, 2, 1 }) {
        bid(t, seat, 0);
      }
      showdown(t);
      // The main pot of 3 * 50 = 150 goes to seat 0. The 2 * 50 = 100 above it is a side pot that
      // only seats 1 and 2 contest, and seat 1 takes it.
      assertEquals(150, t.players[0].won);
      assertEquals(100, t.players[1].won);
      assertEquals(0, t.players[2].won);
    });
  }

  @Test
  public void g_anAiActsThroughTheLobbysMessages() {
    onGame(() -> {
      TableScreen t = rig(1000, 0, 0, 0, 0, 1000);
      t.setup(0, 5);
      deal(t, '2');
      // Seat 5 completes to 20, so the turn passes to seat 0, which the lobby plays when
      // handleTurn runs.
      bid(t, 5, 10);
      assertEquals(0, t.turn);
      t.lobby.handleTurn(false);
      run(t);
      // Once its turn is played, slot 0 has no action pending. Its last action must be 12 or 16,
      // and it must not have folded.
      assertEquals(0, t.lobby.slots[0].pendingAction());
      assertTrue(t.players[0].lastAction == 12 || t.players[0].lastAction == 16);
      assertFalse(t.players[0].folded);
    });
  }

  @Test
  public void h_brokeAisLeaveAndNewOnesSitDownWithinTheStakes() {
    onGame(() -> {
      PlayerProfile profile = PlayerProfile.getInstance();
      profile.coins = 5000;
      profile.pendingCoins = 0;
      TableScreen t = rig(0, 0, 0, 0, 0, 1000);
      for (int i = 0; i < 5; i++) {
        // Seats 0 to 4 are left seated with no chips, so the next turn must deal with them.
        t.setSeat(i, "P" + i, 0, 1);
      }
      // Of the 5000 coins, only the 1000 stack at seat 5 stays as coins, and the other 4000 are
      // held as pending.
      assertEquals(1000, profile.coins);
      assertEquals(4000, profile.pendingCoins);
      // Advancing the turn must leave at least two players. Each seat then filled has 100 to 1000
      // chips and a name of capital letters only.
      t.lobby.advanceTurn(false);
      assertTrue(t.countPlayers() >= 2);
      for (int i = 0; i < 5; i++) {
        if (t.players[i].status == 1) {
          assertTrue(t.players[i].chips >= 100 && t.players[i].chips <= 1000);
          assertTrue(t.players[i].name.matches("[A-Z]+"));
        }
      }
    });
  }
}

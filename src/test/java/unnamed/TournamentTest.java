/*
 * Plays a tournament through the running game's menus and table. It starts one, forces the tenth
 * hand to check the blind rise, leaves and comes back with a changed stack, then empties the other
 * seats so that the player wins and a new tournament can start. Tests run in name order, each
 * picking up the menu or table the one before left, and stacks are kept in the profile's rewards
 * between visits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A tournament from the menu: its table, the blind raises, leaving and coming back, its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {
  static PlayerProfile profile() {
    return PlayerProfile.getInstance();
  }

  static TableScreen table() {
    return HoldemCanvas.instance.tableScreen;
  }

  @BeforeClass
  public static void toMenu() throws Exception {
    start();
    Game.toMenu(0, FIRE);
  }

  /** Answers the player's turns (fold, or call or check) until the condition holds. */
  static void play(boolean fold, java.util.function.BooleanSupplier done) {
    waitFor(() -> {
      // Acts only while the table screen is shown and it is the player's turn; the condition is
      // tested on every poll.
      if (HoldemCanvas.screenState == 7 && table().isPlayerTurn()) {
        if (fold) {
          press(LEFT);
        }
        press(FIRE);
      }
      return done.getAsBoolean();
    });
  }

  @Test
  public void a_newTournamentSeatsTheSessionsPlayers() {
    press(DOWN, FIRE);
    waitFor(() -> TableScreen.menuStage == 7);
    press(FIRE);
    waitFor(() -> HoldemCanvas.screenState == 7 && table().stage >= 1 && table().stage <= 7);
    TableScreen t = table();
    assertEquals(10, t.blind);
    for (int i = 0; i < 6; i++) {
      // Stack plus the amount already put in is 1000 for every seat, and seats 0 to 4 take the
      // session's names in order.
      assertEquals(1000, t.players[i].chips + t.players[i].total);
      if (i < 5) {
        assertEquals(PlayerProfile.session.names[i], t.players[i].name);
      }
    }
  }

  @Test
  public void b_blindsRiseEveryTenHandsAndThePlayerIsTold() {
    // Setting turnCount to 9 on the game side makes the next hand the tenth, where the blind must
    // rise from 10 to 20.
    onGame(() -> HoldemCanvas.instance.lobbyScreen.turnCount = 9);
    boolean[] told = new boolean[1];
    String raised = text(33);
    // Folding: calling every bet could put the player out of the tournament in this hand.
    play(true, () -> {
      // told latches once any poll sees the message, so a message that shows and then changes
      // between polls still counts.
      told[0] |= String.valueOf(HoldemCanvas.instance.menuScreen.message).startsWith(raised);
      return table().blind == 20 && table().stage >= 1;
    });
    waitFor(() -> told[0] |= String.valueOf(HoldemCanvas.instance.menuScreen.message).startsWith(raised));
    assertEquals(10, profile().turn);
    long sum = 0;
    for (int i = 0; i < 6; i++) {
      sum += profile().rewards[i];
    }
    // The six stored stacks still sum to 6000, six times the 1000 start.
    assertEquals(6000, sum);
  }

  @Test
  public void c_leavingAndComingBackGoesOnWithTheSameTournament() {
    press(RIGHT_SOFT, RIGHT, FIRE);
    waitFor(() -> HoldemCanvas.screenState == 6 && TableScreen.menuStage == 8);
    long[] stacks = profile().rewards.clone();
    // Seat 4's stack is cut to 10 both in the profile and in the copy, so the table must show it
    // on return.
    stacks[4] = profile().rewards[4] = 10;
    int button = profile().cursor;
    press(FIRE);
    waitFor(() -> HoldemCanvas.screenState == 7 && table().stage >= 1 && table().stage <= 7);
    assertEquals(10, HoldemCanvas.instance.lobbyScreen.turnCount);
    assertEquals(20, table().blind);
    // The button must move on from the seat saved when the player left.
    assertTrue(table().cursor != button);
    for (int i = 0; i < 6; i++) {
      assertEquals(stacks[i], table().players[i].chips + table().players[i].total);
    }
  }

  @Test
  public void d_theLastPlayerStandingEndsItAndANewOneCanStart() {
    press(RIGHT_SOFT, RIGHT, FIRE);
    waitFor(() -> TableScreen.menuStage == 8);
    for (int i = 0; i < 5; i++) {
      // Seats 0 to 3 are emptied and seat 4 keeps 10, so calling through leaves the player as the
      // last one standing.
      profile().rewards[i] = i < 4 ? 0 : 10;
    }
    press(FIRE);
    play(false, () -> PlayerProfile.session.phase == 5);
    assertEquals(1, profile().score);
    assertEquals(1, profile().tournamentLevel);
    assertEquals(0, profile().mode);
    press(FIRE);
    waitFor(() -> HoldemCanvas.screenState == 6 && TableScreen.menuStage == 12);
    assertNull(PlayerProfile.session);
    press(FIRE);
    waitFor(() -> TableScreen.menuStage == 7);
    // Starting again sets mode back to 1 and gives seat 4 a fresh 1000.
    assertEquals(1, profile().mode);
    assertEquals(1000, profile().rewards[4]);
  }
}

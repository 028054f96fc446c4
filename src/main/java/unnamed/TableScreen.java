/*
 * One class in many roles, each built by its own constructor and using its own group of fields:
 * the main menu, the poker table, a seat, a queued message, an AI opponent and a tournament
 * session. The table takes at most one message per update call from its messenger's queue: 'p'
 * fills the seats, 'n' posts the blinds and asks the lobby for a shuffle, 's' deals from a 17-card
 * deck, 'a' applies an action and 'r' pays out. Between messages, update moves a street on once
 * nobody is left to act, and at stage 7 finishHand writes the hand to the player profile. Stages
 * are 0 (blinds posted), 1 to 4 (betting streets), 6 (waiting for the result), 7 (result shown)
 * and 8 (no hand).
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * One class in the roles its callers give it: the statics of the intro and the dialogs, the front
 * end, the table with its seats and messages, the AI players and the tournament session.
 */
public final class TableScreen {
  // Statics: shared state, intro images, dialogs
  public static int localSeat;
  public static boolean blindsRaised, riggedDeck, useAlt, showCursor;
  public static int menuStage;
  public static Image splashImage, welcomeImage, topImage, bottomImage, flashImage;
  private static Random rng;
  /**
   * Set by createDefault; MenuScreen compares its options per seat with the profile's default
   * toggles to pick a plate colour.
   */
  private static TableScreen instance;
  /**
   * While true, handleMenuKey passes keys only to the dialog, and drops them if there is no
   * dialog.
   */
  private static boolean loading;
  public static String dialogText;
  /**
   * dialogAction is 1 when the dialog came from the negative menu entry and 2 when it came from
   * entry 2; dialogKey reads it and resets it to 0.
   */
  private static int dialogButtons, dialogAction;
  private static byte dialogType;

  static {
    CalraRel.classLoaded("o");
    // The player's seat; index 5 is the bottom seat in MenuScreen's layout, and the profile's
    // rewards[5] is read as the player's stake.
    localSeat = 5;
    rng = new Random();
    blindsRaised = false;
    riggedDeck = false;
    useAlt = false;
    showCursor = true;
    menuStage = 0;
  }

  // Front end
  private HoldemCanvas canvas;
  /**
   * Index into entries of the highlighted main menu line.
   */
  private int menuIndex;
  /**
   * String ids of the main menu lines; a negative entry is drawn as the demo label.
   */
  private int[] entries;

  // Table
  public HoldemCanvas owner;
  public LobbyScreen lobby;
  public TableScreen messenger, round;
  /**
   * Six seat objects, made by the table constructor and used only for their seat fields.
   */
  public TableScreen[] players;
  /**
   * The five shared cards, -1 where not yet dealt.
   */
  public int[] board;
  /**
   * Filled by the 's' message: two hole cards for each seat i at 2i and 2i+1 (0..11), then the
   * five board cards (12..16).
   */
  private int[] deck;
  /**
   * cursor is the dealer seat; turn is the seat to act, or -1 when nobody must act.
   */
  public int stage, cursor, turn, choice, loopCount, difficulty;
  /**
   * currentBet is the highest bet of this street, minRaise the smallest raise step, betAmount the
   * player's chosen total bet, blind the small blind.
   */
  public long currentBet, pot, blind, betAmount, minRaise;
  public boolean showdown, menuOpen, paused;
  /**
   * delay is the number of update calls to wait; pendingKey is a number key sent with the next
   * shuffle request; bigBlindSeat is the seat whose left neighbour acts first before the flop.
   */
  private int delay, pendingKey, bigBlindSeat;

  // Seat
  public String name;
  public long chips;
  public int status;
  /**
   * bet is this street's stake, total the whole hand's, and won the net winnings shown after the
   * payout.
   */
  public long bet, total, won;
  public boolean folded, allIn, acted;
  public int[] cards;
  /**
   * String id shown under the plate, or -1 for none.
   */
  public int lastAction;

  // Message and messenger
  public int code;
  public long[] values;
  public String[] names;
  public long[] result;
  /**
   * Only the messenger gets a queue, in init(2).
   */
  private Vector queue;

  // AI
  public TableScreen table;
  private TableScreen player;
  /**
   * aggression grows with the bets this AI has seen in the round; pending is 1 while a decision
   * waits to be fetched.
   */
  private int level, aggression, pending;
  public int actionType;
  public boolean[] options;

  // Tournament session
  public int phase;

  /**
   * The bare object for seats, messages and the messenger. Eighteen values fit a 'p' message: the
   * dealer at 0, then the chips of seat i at 3i+1 and its status at 3i+2, up to index 17.
   */
  private TableScreen() {
    values = new long[18];
    names = new String[6];
  }

  public static int random(int n) {
    // Masking the sign bit keeps the remainder in 0..n-1; n must be positive.
    return (rng.nextInt() & 0x7FFFFFFF) % n;
  }

  public static TableScreen createDefault() {
    instance = new TableScreen();
    instance.options = new boolean[6];
    return instance;
  }

  public static TableScreen getInstance() {
    return instance;
  }

  public final void setOption(int option, boolean value) {
    options[option] = value;
  }

  public static int encodeId(byte[] data) {
    return GlyphFont.crc32(data, 0, data.length);
  }

  private static Image load(String path) {
    try {
      // Any failure, a missing resource included, gives null, and the drawing code then goes
      // without the image.
      return CalraRel.createImage(path, "o");
    } catch (Exception e) {
      return null;
    }
  }

  /** Loads the splash and welcome images of the intro and of the closing screen. */
  public static void prepare() {
    splashImage = load("/splash.png");
    welcomeImage = load("/welcome.png");
  }

  /** Loads the logo screens' images, or drops them when they are loaded. */
  public static void toggleLoad() {
    // topImage decides the direction: all three are loaded while it is null and dropped together
    // otherwise, so a failed top.png load makes the next call load again.
    if (topImage == null) {
      topImage = load("/top.png");
      bottomImage = load("/bottom.png");
      flashImage = load("/flash.png");
    } else {
      topImage = null;
      bottomImage = null;
      flashImage = null;
    }
  }

  /** The intro is over: its first images go. */
  public static void finishLoad() {
    splashImage = null;
    welcomeImage = null;
  }

  /** While loading, the front end takes no keys but the dialog's; clear drops the dialog. */
  public static void setLoading(boolean busy, boolean clear) {
    loading = busy;
    if (clear) {
      dialogText = null;
    }
  }

  public static void showMessage(String text, int buttons, byte type) {
    dialogText = text;
    dialogButtons = buttons;
    dialogType = type;
    // A new dialog starts with the left button lit.
    showCursor = true;
  }

  public static void reset() {
    blindsRaised = false;
    riggedDeck = false;
    showCursor = true;
  }

  public static void clearCache() {
    GlyphFont.cache.clear();
  }

  public static void freeMemory() {
    riggedDeck = false;
  }

  public static void unload() {
    loading = false;
  }

  public static void dispose() {
    dialogText = null;
    dialogAction = 0;
  }

  // Front end: the main menu (menuStage 10) and the screens of the game modes
  public TableScreen(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j) {
    // The canvas singleton must exist before this constructor runs.
    canvas = HoldemCanvas.instance;
  }

  public final void initialize() {
    clearState();
  }

  public final void clearState() {
    menuStage = 10;
    menuIndex = 0;
    // With demo info, a negative entry (drawn as the demo label) sits between entries 4 and 2.
    entries = HoldemCanvas.hasDemoInfo ? new int[] { 3, 4, -1, 2 } : new int[] { 3, 4, 2 };
  }

  public final void setMode(byte mode) {
    menuStage = mode;
    // Mode 7 calls newTournament on the existing session, so PlayerProfile.session must already be
    // set; mode 8 creates a session only when none exists; mode 12 clears it.
    if (mode == 7) {
      PlayerProfile.session.newTournament();
    } else if (mode == 8 && PlayerProfile.session == null) {
      PlayerProfile.createSession();
    } else if (mode == 12) {
      PlayerProfile.clearSession();
    }
  }

  public final void hideDialog() {
    dialogText = null;
  }

  public final void render() {
    Graphics g = canvas.graphics;
    PlayerProfile state = PlayerProfile.getInstance();
    HoldemCanvas.drawTitleScreen(g, 7);
    canvas.setSoftKeyHints(10, menuStage == 10 ? -1 : 13);
    String title;
    String text;
    switch (menuStage) {
      case 10:
        // Lines are 16 pixels apart from y 34; the highlighted line gets a panel behind its
        // centred text.
        for (int i = 0; i < entries.length; i++) {
          if (i == menuIndex) {
            HoldemCanvas.drawPanel(g, 14, 34 + 16 * i, 100, 11, 24741, true);
          }
          String label = entries[i] < 0 ? HoldemCanvas.demoLabel : HoldemCanvas.getString(entries[i]);
          HoldemCanvas.drawText(g, label, 64, 36 + 16 * i, 17, 0);
        }
        break;
      case 12:
        drawScreen(g, HoldemCanvas.getString(4), tournamentResult(), HoldemCanvas.getString(7));
        break;
      case 7:
      case 8:
        title = HoldemCanvas.getString(menuStage);
        // Screen 7 shows one fixed text; screen 8 shows the hand number (turn counted from 0,
        // shown from 1), the players left and the player's stake, rewards[5].
        text = menuStage == 7 ? HoldemCanvas.getString(39) : HoldemCanvas.getString(31) + " " + ((state.turn & 0xFF) + 1) + "\n"
            + HoldemCanvas.getString(37) + " " + PlayerProfile.session.countLeft() + "\n" + HoldemCanvas.formatChips(state.rewards[5], 3, true);
        drawScreen(g, title, text, HoldemCanvas.getString(5));
        break;
      default:
        // Any other screen shows the player's coins, pending coins included, and a stake range of
        // 20 to 200 times stakes, e.g. 100 to 1000 for stakes 5.
        text = HoldemCanvas.getString(6) + " " + HoldemCanvas.formatChips(state.coins + state.pendingCoins, 0, false) + "\n"
            + HoldemCanvas.getString(38) + " " + HoldemCanvas.formatChips(state.stakes * 20, 3, true) + "-" + HoldemCanvas.formatChips(state.stakes * 200, 3, true);
        drawScreen(g, HoldemCanvas.getString(3), text, HoldemCanvas.getString(5));
    }
    // Drawn last, so the dialog lies over the screen.
    if (dialogText != null) {
      HoldemCanvas.drawBanner(g, dialogText, dialogButtons, dialogType);
    }
  }

  private static void drawScreen(Graphics g, String title, String text, String action) {
    HoldemCanvas.drawText(g, title, 64, 24, 17, 3);
    HoldemCanvas.drawWrappedText(g, text, 64, 38, 17, 0, 120, 60, 0);
    HoldemCanvas.drawPanel(g, 24, 100, 80, 11, 24741, true);
    HoldemCanvas.drawText(g, action, 64, 102, 17, 0);
  }

  public final void handleMenuKey(int key) {
    boolean select = key == Canvas.FIRE || key == Canvas.KEY_STAR;
    if (loading) {
      if (dialogText != null) {
        dialogKey(key);
      }
      return;
    }
    if (menuStage == 10) {
      if (key == Canvas.UP || key == Canvas.DOWN) {
        // UP adds length - 1 so the index wraps backward without going negative: with three
        // entries at 0, UP gives (0 + 2) % 3 = 2.
        menuIndex = (menuIndex + (key == Canvas.UP ? entries.length - 1 : 1)) % entries.length;
      } else if (select) {
        HoldemCanvas.playSound(11);
        selectEntry(entries[menuIndex]);
      }
    } else if (key == Canvas.KEY_POUND) {
      clearState();
    } else if (select && menuStage == 12) {
      HoldemCanvas.mode = 1;
      canvas.startGameMode(0);
    } else if (select) {
      HoldemCanvas.setPendingState(8);
    }
  }

  private void selectEntry(int entry) {
    // Entry 3 starts cash play (mode 0) and entry 4 tournament play (mode 1); a tournament already
    // running in the profile resumes at load phase 2.
    if (entry == 3 || entry == 4) {
      HoldemCanvas.mode = entry == 3 ? 0 : 1;
      canvas.startGameMode(0);
      if (entry == 4 && PlayerProfile.getInstance().mode == 1) {
        canvas.loadPhase = 2;
      }
    } else if (entry < 0 || HoldemCanvas.hasLiveInfo) {
      dialogAction = entry < 0 ? 1 : 2;
      setLoading(true, false);
      showMessage(entry < 0 ? HoldemCanvas.demoInfo : HoldemCanvas.demoLiveInfo, 0, (byte) 7);
    } else {
      canvas.restartGame();
    }
  }

  /** One button closes the dialog; with two, the lit one (or the soft key pressed) is chosen. */
  private void dialogKey(int key) {
    // Left and right move the light between the two buttons.
    if (key == Canvas.LEFT || key == Canvas.RIGHT) {
      showCursor = !showCursor;
      return;
    }
    // Only fire, star, or pound when the dialog has other than one button, close it.
    if (key != Canvas.FIRE && key != Canvas.KEY_STAR && (key != Canvas.KEY_POUND || dialogButtons == 1)) {
      return;
    }
    // Star, or fire with the left button lit, is the left choice; anything else that closes the
    // dialog is the right choice.
    boolean left = key == Canvas.KEY_STAR || (key == Canvas.FIRE && showCursor);
    setLoading(false, true);
    // The left choice on an action dialog moves the canvas to screen state 18; the right choice on
    // the live-entry dialog restarts the game; a demo dialog just closes.
    if (dialogAction != 0 && left) {
      HoldemCanvas.screenState = 18;
    } else if (dialogAction == 2) {
      canvas.restartGame();
    }
    dialogAction = 0;
  }

  // Table: seats, betting rounds and the messages of the lobby
  public TableScreen(HoldemCanvas owner, LobbyScreen lobby) {
    this.owner = owner;
    this.lobby = lobby;
    players = new TableScreen[6];
    for (int i = 0; i < 6; i++) {
      players[i] = new TableScreen();
      players[i].name = "";
      // Card -1 means no card; isPlaying and the drawing code rely on it.
      players[i].cards = new int[] { -1, -1 };
    }
    board = new int[5];
    deck = new int[17];
    // refresh leaves stage 8, so the next line sets 0.
    refresh();
    stage = 0;
  }

  public final void init(int step) {
    // Step 2 must come first: it builds the messenger with its queue and the round helper bound to
    // this table, which the other step hands to the lobby.
    if (step == 2) {
      messenger = new TableScreen();
      messenger.queue = new Vector();
      round = new TableScreen();
      round.table = this;
    } else {
      lobby.attachPlayers(messenger, this);
    }
  }

  public final TableScreen obtainMessage() {
    return new TableScreen();
  }

  public final void send(TableScreen message) {
    // Only the messenger has a queue, so messages must be sent to it.
    queue.addElement(message);
  }

  public final void setup(int difficulty, long level) {
    this.difficulty = difficulty;
    // blind keeps the small blind, twice level; the big blind is twice that again, e.g. level 5
    // gives 10/20.
    blind = level * 2;
    stage = 0;
  }

  public final void setSeat(int seat, String name, long chips, int status) {
    players[seat].name = name;
    players[seat].chips = chips;
    players[seat].status = status;
  }

  public final int countPlayers() {
    int count = 0;
    for (int i = 0; i < 6; i++) {
      // Status 1 is an active seat; 0 is an empty one.
      if (players[i].status == 1) {
        count++;
      }
    }
    return count;
  }

  /** Clears the last hand; the table then waits for the next one. */
  public final void refresh() {
    for (int i = 0; i < 6; i++) {
      TableScreen p = players[i];
      p.cards[0] = p.cards[1] = -1;
      p.bet = p.total = p.won = 0;
      p.folded = p.allIn = p.acted = false;
      p.lastAction = -1;
    }
    for (int i = 0; i < 5; i++) {
      board[i] = -1;
    }
    pot = currentBet = 0;
    showdown = false;
    turn = -1;
    // Stage 8 means no hand in progress (isRoundFinished).
    stage = 8;
  }

  public final int getStage() {
    return stage;
  }

  public final boolean isRoundFinished() {
    return stage == 8;
  }

  public final int currentPlayer() {
    // Between turns the player's seat stands in.
    return turn < 0 ? localSeat : turn;
  }

  public final int dealerIndex() {
    // The first seat after the button with chips: the small blind in startHand, unless only two
    // seats have chips.
    return nextSeat(cursor, true);
  }

  public final long blindSize() {
    return blind;
  }

  public final void raiseBlinds() {
    // Doubles the small blind, and with it the big blind.
    blind <<= 1;
  }

  public final boolean isPlaying() {
    // A seat is in the hand while it is active, dealt and not folded; an all-in seat still counts.
    return status == 1 && cards[0] >= 0 && !folded;
  }

  /** The next seat after from that has chips (dealing) or is still in the hand; -1 if none. */
  private int nextSeat(int from, boolean dealing) {
    // The other five seats come first and from itself last, so when only from qualifies, from is
    // returned.
    for (int k = 1; k <= 6; k++) {
      TableScreen p = players[(from + k) % 6];
      if (dealing ? p.status == 1 && p.chips > 0 : p.isPlaying()) {
        return (from + k) % 6;
      }
    }
    return -1;
  }

  /**
   * With canAct, all-in seats are left out.
   */
  private int countIn(boolean canAct) {
    int count = 0;
    for (int i = 0; i < 6; i++) {
      if (players[i].isPlaying() && !(canAct && players[i].allIn)) {
        count++;
      }
    }
    return count;
  }

  /** The next seat that must act: one below the bet, or one that has not acted while others can. */
  private int nextToAct(int from) {
    for (int k = 1; k <= 6; k++) {
      TableScreen p = players[(from + k) % 6];
      // A seat below the bet must act; a seat that has not acted is asked only while more than one
      // seat can still act, so a lone player facing all-in opponents is not asked again once its
      // bet matches.
      if (p.isPlaying() && !p.allIn && (p.bet < currentBet || (!p.acted && countIn(true) > 1))) {
        return (from + k) % 6;
      }
    }
    return -1;
  }

  public final void update() {
    boolean idle = false;
    // A paused table does nothing but count idle updates.
    if (paused) {
      idle = true;
    } else if (delay > 0 && !owner.tableBusy) {
      delay--;
      return;
    } else if (messenger.queue.size() > 0) {
      TableScreen message = (TableScreen) messenger.queue.elementAt(0);
      messenger.queue.removeElementAt(0);
      take(message);
    } else if (stage >= 1 && stage <= 4 && turn < 0) {
      nextStreet();
    } else if (stage == 7 && !owner.tableBusy) {
      finishHand();
    } else {
      idle = true;
    }
    // Cleared once the queue is empty; isPlayerTurn waits for it.
    if (messenger.queue.size() == 0) {
      owner.messagePending = false;
    }
    // loopCount counts updates in a row that did nothing, and a delay step leaves it unchanged.
    loopCount = idle ? loopCount + 1 : 0;
  }

  private void take(TableScreen message) {
    switch (message.code) {
      // values[0] is the dealer; each seat's chips and status sit at 3i+1 and 3i+2, and its name
      // in names[i].
      case 'p':
        cursor = (int) message.values[0];
        for (int i = 0; i < 6; i++) {
          setSeat(i, message.names[i], message.values[i * 3 + 1], (int) message.values[i * 3 + 2]);
        }
        break;
      case 'n':
        startHand((int) message.values[0], message.values[1]);
        break;
      case 's':
        for (int i = 0; i < 17; i++) {
          deck[i] = (int) message.values[i];
        }
        for (int i = 0; i < 6; i++) {
          // Only seats that had chips before the blinds (chips plus total put in) get cards; the
          // others keep -1 and stay out of the hand.
          if (players[i].status == 1 && players[i].chips + players[i].total > 0) {
            players[i].cards[0] = deck[i * 2];
            players[i].cards[1] = deck[i * 2 + 1];
          }
        }
        stage = 1;
        // Action before the flop starts after the big blind.
        setTurn(nextToAct(bigBlindSeat));
        break;
      case 'a':
        // values[0] is the action, values[1] the sum and values[2] the seat.
        act((int) message.values[2], (int) message.values[0], message.values[1]);
        break;
      case 'r':
        payout(message.result);
        break;
    }
  }

  private void startHand(int dealer, long blind) {
    refresh();
    stage = 0;
    riggedDeck = false;
    this.blind = blind;
    cursor = dealer;
    if (blindsRaised) {
      blindsRaised = false;
      // Shows the new blinds as small/big, e.g. 10/20.
      owner.menuScreen.setMessage(HoldemCanvas.getString(33) + " " + blind + "/" + blind * 2);
    }
    // The small blind is the first seat after the dealer with chips.
    int small = nextSeat(dealer, true);
    // Heads-up the dealer posts the small blind.
    if (nextSeat(small, true) == dealer) {
      small = dealer;
    }
    // The big blind sits after the small blind, so with two players it is the seat that is not the
    // dealer.
    bigBlindSeat = nextSeat(small, true);
    post(players[small], blind);
    post(players[bigBlindSeat], blind * 2);
    // The opening bet is the big blind and the minimum raise a big blind: blind 10 gives
    // currentBet 20 and minRaise 20.
    currentBet = minRaise = blind * 2;
    // A number key pressed since the last hand, or 0, goes with the shuffle request and is then
    // cleared.
    lobby.sendShuffle(pendingKey);
    pendingKey = 0;
  }

  private void post(TableScreen p, long sum) {
    // A short stack puts in all it has and is all in.
    if (sum >= p.chips) {
      sum = p.chips;
      p.allIn = true;
    }
    p.chips -= sum;
    p.bet += sum;
    p.total += sum;
    pot += sum;
  }

  private void setTurn(int seat) {
    turn = seat;
    // The lobby's lastChoice is reset on every turn change.
    lobby.lastChoice = -1;
    if (seat == localSeat) {
      // The player's choice starts at 1 (check or call), and the bet at the minimum raise:
      // currentBet 20 with minRaise 20 gives 40.
      choice = 1;
      betAmount = currentBet + minRaise;
      HoldemCanvas.playSound(4);
    }
  }

  /** Action 1 folds; action 0 puts sum in, at least the call, a raise at least the last one. */
  private void act(int seat, int action, long sum) {
    TableScreen p = players[seat];
    // Actions out of turn or from seats not in the hand are dropped.
    if (seat != turn || !p.isPlaying()) {
      return;
    }
    if (action == 1) {
      p.folded = true;
      p.lastAction = 11;
      HoldemCanvas.playSound(9);
    } else {
      // The sum is raised to the call, and a raise below minRaise to a full one: call 20, minRaise
      // 20 and sum 30 become 40.
      long call = currentBet - p.bet;
      if (sum < call) {
        sum = call;
      } else if (sum > call && sum - call < minRaise) {
        sum = call + minRaise;
      }
      // Capped at the stack; a sum equal to the stack is shown as all in.
      if (sum >= p.chips) {
        sum = p.chips;
      }
      // The same string ids drawChoice uses: 17 all in, 12 for nothing to call, 13 call, 15 with
      // no bet open, 16 a raise; a fold got 11 above.
      p.lastAction = sum == p.chips ? 17 : sum == 0 ? 12 : sum == call ? 13 : currentBet == 0 ? 15 : 16;
      HoldemCanvas.playSound(sum == p.chips ? 8 : sum == call ? 5 : currentBet == 0 ? 6 : 7);
      post(p, sum);
      // A bigger bet becomes currentBet, and minRaise grows to the biggest raise so far:
      // currentBet 20 raised to 60 makes minRaise 40.
      if (p.bet > currentBet) {
        if (p.bet - currentBet > minRaise) {
          minRaise = p.bet - currentBet;
        }
        currentBet = p.bet;
      }
    }
    p.acted = true;
    delay = 3;
    // With one player left the hand goes to stage 6 to wait for the result.
    if (countIn(false) == 1) {
      turn = -1;
      stage = 6;
    } else {
      setTurn(nextToAct(seat));
    }
  }

  private void nextStreet() {
    for (int i = 0; i < 6; i++) {
      players[i].bet = 0;
      players[i].acted = false;
    }
    currentBet = 0;
    minRaise = blind * 2;
    // After stage 4 the betting is over and the hand waits at stage 6.
    if (stage == 4) {
      stage = 6;
      return;
    }
    stage++;
    // i < stage + 1 shows three cards at stage 2, four at 3 and five at 4, all from deck 12..16.
    for (int i = 0; i < stage + 1 && i < 5; i++) {
      board[i] = deck[12 + i];
    }
    HoldemCanvas.playSound(stage - 1);
    delay = 5;
    // After the flop, action starts after the dealer.
    setTurn(nextToAct(cursor));
  }

  /** Each winner with the hand that won; chips nobody matched go back and are not counted won. */
  private void payout(long[] won) {
    // A showdown is when more than one seat is still in.
    showdown = countIn(false) > 1;
    // summary sets round.values[6] when a pot was split; only then, at a showdown, does the text
    // start with a heading string.
    StringBuffer text = new StringBuffer(showdown && round.values[6] > 0 ? HoldemCanvas.getString(21) : "");
    for (int i = 0; i < 6; i++) {
      TableScreen p = players[i];
      // won[i] includes the unmatched stake returned in round.values[i]; it is added to chips but
      // not shown as winnings.
      p.won = won[i] - round.values[i];
      p.chips += won[i];
      if (p.won > 0) {
        text.append('\n').append(p.name).append(' ').append(HoldemCanvas.getString(20)).append(' ')
            .append(HoldemCanvas.formatChips(p.won, 3, false));
        if (showdown) {
          // The category of evaluate (0..8, above bit 20) picks one of strings 22..30.
          text.append('\n').append(HoldemCanvas.getString(22 + (evaluate(handOf(p), 7) >> 20)));
        }
      }
    }
    owner.menuScreen.setMessage(text.toString().trim());
    // Shown longer than setMessage's 15 draws.
    owner.menuScreen.closeDelay = 25;
    HoldemCanvas.playSound(4);
    stage = 7;
    turn = -1;
    delay = 25;
  }

  /**
   * Always takes all five board cards from deck 12..16, whether shown or not.
   */
  private int[] handOf(TableScreen p) {
    int[] hand = new int[7];
    hand[0] = p.cards[0];
    hand[1] = p.cards[1];
    for (int i = 0; i < 5; i++) {
      hand[2 + i] = deck[12 + i];
    }
    return hand;
  }

  /**
   * The result of the hand: what each seat wins. What the biggest stake put in beyond all others
   * goes back to it first (values[seat]). Then each pot level up to a stake of a player still in
   * the hand goes to the best hands among those who put in that much; ties split it (values[6]
   * set), the odd chip to the first winner after the button; what folded seats put in beyond the
   * last level goes to its winner.
   */
  public final long[] summary() {
    // Runs on the round helper, so table is the live table.
    TableScreen[] seats = table.players;
    long[] won = new long[6];
    long[] paid = new long[6];
    int[] score = new int[6];
    int top = 0;
    long sum = 0;
    for (int i = 0; i < 6; i++) {
      paid[i] = seats[i].total;
      // top is the first seat with the largest total.
      top = paid[i] > paid[top] ? i : top;
      if (seats[i].isPlaying()) {
        score[i] = evaluate(table.handOf(seats[i]), 7);
      }
    }
    long second = 0;
    for (int i = 0; i < 6; i++) {
      second = i != top && paid[i] > second ? paid[i] : second;
    }
    for (int i = 0; i < 7; i++) {
      values[i] = 0;
    }
    // The top stake's excess over the second goes back to it: totals 100, 60 and 60 return 40 and
    // leave it at 60.
    values[top] = won[top] = paid[top] - second;
    paid[top] = second;
    for (int i = 0; i < 6; i++) {
      sum += paid[i];
    }
    long previous = 0;
    int last = -1;
    // Each pass takes the next smallest total above previous among seats still in, the next pot
    // level.
    while (true) {
      long level = Long.MAX_VALUE;
      for (int i = 0; i < 6; i++) {
        if (seats[i].isPlaying() && paid[i] > previous && paid[i] < level) {
          level = paid[i];
        }
      }
      if (level == Long.MAX_VALUE) {
        break;
      }
      long part = 0;
      int best = -1;
      int count = 0;
      for (int i = 0; i < 6; i++) {
        // Every seat, folded ones included, adds what it put in between previous and level.
        part += Math.min(paid[i], level) - Math.min(paid[i], previous);
        if (seats[i].isPlaying() && paid[i] >= level) {
          if (score[i] > best) {
            best = score[i];
            count = 0;
          }
          if (score[i] == best) {
            count++;
          }
        }
      }
      // Winners are paid in seat order after the button, and the first one also gets the
      // remainder: a part of 100 among three gives 34, 33 and 33.
      for (int k = 1, n = 0; k <= 6; k++) {
        int i = (table.cursor + k) % 6;
        if (seats[i].isPlaying() && paid[i] >= level && score[i] == best) {
          won[i] += part / count + (n++ == 0 ? part % count : 0);
          last = i;
        }
      }
      // Any tie sets values[6].
      values[6] |= count > 1 ? 1 : 0;
      sum -= part;
      previous = level;
    }
    // What folded seats put in above the last level is still in sum and goes to the last winner
    // paid.
    if (last >= 0) {
      won[last] += sum;
    }
    return won;
  }


  /**
   * Ranks the best five of n cards: the category (0 high card .. 8 straight flush) above bit 20,
   * then the deciding card values, four bits each. Aces count high, and low in A-2-3-4-5.
   */
  public static int evaluate(int[] hand, int n) {
    // count and the masks are indexed by values 2..14.
    int[] count = new int[15];
    int[] suits = new int[4];
    int[] suitMask = new int[4];
    int mask = 0;
    for (int i = 0; i < n; i++) {
      int value = value(hand[i]);
      count[value]++;
      // card / 13 is the suit, as in MenuScreen's card drawing.
      suits[hand[i] / 13]++;
      suitMask[hand[i] / 13] |= 1 << value;
      mask |= 1 << value;
    }
    int flush = -1;
    // A suit with five or more cards is a flush; a straight inside that suit is a straight flush
    // and returns at once.
    for (int s = 0; s < 4; s++) {
      if (suits[s] >= 5) {
        flush = suitMask[s];
        int top = straightTop(flush);
        if (top > 0) {
          return 8 << 20 | top;
        }
      }
    }
    int quad = 0, trip = 0, pair = 0, pair2 = 0;
    // Going from high to low keeps the highest trip and pairs; a second trip is taken as the pair,
    // which gives a full house.
    for (int v = 14; v >= 2; v--) {
      if (count[v] == 4) {
        quad = v;
      } else if (count[v] == 3 && trip == 0) {
        trip = v;
      } else if (count[v] >= 2 && pair == 0) {
        pair = v;
      } else if (count[v] == 2 && pair2 == 0) {
        pair2 = v;
      }
    }
    if (quad > 0) {
      // The quad value sits in bits 4..7, above one kicker.
      return 7 << 20 | quad << 4 | kickers(mask & ~(1 << quad), 1);
    }
    if (trip > 0 && pair > 0) {
      return 6 << 20 | trip << 4 | pair;
    }
    if (flush >= 0) {
      return 5 << 20 | kickers(flush, 5);
    }
    int top = straightTop(mask);
    if (top > 0) {
      return 4 << 20 | top;
    }
    if (trip > 0) {
      // Trips: value in bits 8..11, two kickers below.
      return 3 << 20 | trip << 8 | kickers(mask & ~(1 << trip), 2);
    }
    if (pair2 > 0) {
      return 2 << 20 | pair << 8 | pair2 << 4 | kickers(mask & ~(1 << pair) & ~(1 << pair2), 1);
    }
    if (pair > 0) {
      // A pair of kings with A, 9, 5 gives 1 << 20 | 13 << 12 | 0xE95.
      return 1 << 20 | pair << 12 | kickers(mask & ~(1 << pair), 3);
    }
    return kickers(mask, 5);
  }

  /** A card's value, 2..14: the ace counts 14. */
  private static int value(int card) {
    // Rank index 0 is the ace: card 13 gives 14, card 12 gives 13.
    return card % 13 == 0 ? 14 : card % 13 + 1;
  }

  private static int straightTop(int mask) {
    // An ace also sets bit 1, so A-2-3-4-5 is found with top 5.
    if ((mask & 1 << 14) != 0) {
      mask |= 1 << 1;
    }
    for (int top = 14; top >= 5; top--) {
      // Five set bits ending at top; the highest such top wins.
      if ((mask >> (top - 4) & 31) == 31) {
        return top;
      }
    }
    return 0;
  }

  private static int kickers(int mask, int n) {
    int packed = 0;
    for (int v = 14; v >= 2 && n > 0; v--) {
      if ((mask & 1 << v) != 0) {
        packed = packed << 4 | v;
        n--;
      }
    }
    // With fewer than n values found, the packing is shifted left so each value keeps its slot: n
    // 3 with one value v gives v << 8.
    return packed << 4 * n;
  }

  /** After the result: the stakes go to the profile, then the next hand or the end. */
  private void finishHand() {
    PlayerProfile state = PlayerProfile.getInstance();
    int left = 0;
    // left counts active seats that still have chips.
    for (int i = 0; i < 6; i++) {
      if (players[i].status == 1 && players[i].chips > 0) {
        left++;
      }
      // In tournament mode every seat's chips go to rewards, and inactive seats get 0.
      if (HoldemCanvas.mode == 1) {
        state.rewards[i] = players[i].status == 1 ? players[i].chips : 0;
      }
    }
    stage = 0;
    if (HoldemCanvas.mode == 0) {
      // A player who sat out with no chips keeps the coins that load step 9 gave back.
      if (players[localSeat].cards[0] >= 0) {
        state.coins = players[localSeat].chips;
      }
      // Out of coins: the profile is saved and the game goes back to mode 0's start.
      if (state.coins < 1) {
        state.saveState();
        owner.startGameMode(0);
        return;
      }
    } else if (state.rewards[localSeat] < 1 || left == 1) {
      state.score = (short) (state.rewards[localSeat] < 1 ? left + 1 : 1);
      // A win raises the tournament level, up to 5.
      if (state.score == 1 && state.tournamentLevel < 5) {
        state.tournamentLevel++;
      }
      state.mode = 0;
      state.saveState();
      PlayerProfile.session.phase = 5;
      return;
    }
    lobby.advanceTurn(false);
    state.saveState();
  }

  public final boolean isPlayerTurn() {
    return turn == localSeat && stage >= 1 && stage <= 4 && !owner.messagePending;
  }

  public final long toCall() {
    // Capped at the stack, so a short stack calls all in.
    return Math.min(currentBet - players[localSeat].bet, players[localSeat].chips);
  }

  public final void handleKey(int key) {
    boolean select = key == Canvas.FIRE || key == Canvas.KEY_STAR;
    if (menuOpen) {
      if (key == Canvas.LEFT || key == Canvas.RIGHT) {
        showCursor = !showCursor;
      } else if (key == Canvas.KEY_POUND || (select && showCursor)) {
        menuOpen = paused = false;
      } else if (select) {
        menuOpen = false;
        PlayerProfile.getInstance().saveState();
        owner.startGameMode(0);
        if (HoldemCanvas.mode == 1) {
          owner.loadPhase = 2;
        }
      }
      return;
    }
    if (key == Canvas.KEY_POUND) {
      menuOpen = paused = true;
      showCursor = true;
    } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
      // Number keys are kept for the next shuffle request.
      pendingKey = key;
    } else if (stage == 7 && select) {
      // Select during the result skips the rest of the delay.
      delay = 0;
    } else if (isPlayerTurn()) {
      TableScreen p = players[localSeat];
      if (key == Canvas.LEFT || key == Canvas.RIGHT) {
        // LEFT adds 3 so the choice wraps over 0..3 backward.
        choice = (choice + (key == Canvas.LEFT ? 3 : 1)) % 4;
      } else if ((key == Canvas.UP || key == Canvas.DOWN) && choice == 2) {
        betAmount += key == Canvas.UP ? blind * 2 : -blind * 2;
        // Steps of a big blind, kept between the minimum raise and the whole stack: currentBet 20,
        // minRaise 20, bet 0 and 100 chips give 40..100.
        betAmount = Math.max(currentBet + minRaise, Math.min(betAmount, p.bet + p.chips));
      } else if (select) {
        // What goes in now: nothing for a fold, the call, the chosen total less what is already
        // bet, or all chips.
        long[] sums = { 0, toCall(), betAmount - p.bet, p.chips };
        // Choice 0 is sent as action 1, the fold.
        lobby.sendBid(localSeat, choice == 0 ? 1 : 0, sums[choice]);
      }
    }
  }

  /** Nothing waits on a released key. */
  public final void onKeyReleased(int key) {}

  public final void onHide() {
    menuOpen = paused = true;
    showCursor = true;
  }

  public final void release() {
    messenger.queue.removeAllElements();
  }

  /** While the player sits out the rest of a hand, the canvas plays it through at once. */
  public final boolean isAnimating() {
    TableScreen p = players[localSeat];
    // During stages 1..6, unless paused, this is true when the player cannot act (out of the hand
    // or all in); it also resets the idle count.
    if (stage >= 1 && stage <= 6 && !paused && !(p.isPlaying() && !p.allIn)) {
      loopCount = 0;
      return true;
    }
    return false;
  }

  // AI: one per seat 0..4, deciding from its cards, the board, the sum to call and what it has seen
  public TableScreen(TableScreen table, TableScreen player, int level, int unused) {
    this.table = table;
    this.player = player;
    this.level = level;
    // values holds seat, action and sum, as in an 'a' message.
    values = new long[3];
  }

  public final void seat(String name, long chips, int seat) {
    table.setSeat(seat, name, chips, chips > 0 ? 1 : 0);
  }

  public final void resetRound() {
    aggression = 0;
    clearAction();
  }

  /** Status 0 is a bet opened, 4 chips put into an open bet, 1 no chips. */
  public final void onAction(int status, int stage, long amount) {
    // Status 0 adds 2, status 1 nothing, any other status 1, and only when chips went in.
    if (amount > 0 && status != 1) {
      aggression += status == 0 ? 2 : 1;
    }
  }

  public final void decide(int seat) {
    long call = Math.min(table.currentBet - player.bet, player.chips);
    long big = table.blind * 2;
    int skill = level + table.difficulty * 2;
    // noise is at least 4; skill 5 gives 20, so strength moves by -10..+9.
    int noise = Math.max(4, 30 - skill * 2);
    // Each point of aggression lowers strength by skill / 4, in integer steps.
    int strength = strength() + random(noise) - noise / 2 - aggression * skill / 4;
    int action = 0;
    long sum = 0;
    if (call == 0) {
      // With nothing to call, it bets half the pot (at least a big blind) above strength 55, with
      // chance (5 + skill / 2) in 10.
      if (strength > 55 && random(10) < 5 + skill / 2) {
        sum = Math.max(big, table.pot / 2);
      }
    } else if (strength > 75 && random(3) > 0) {
      // Above 75 it raises two times in three.
      sum = call + Math.max(table.minRaise, table.pot / 2);
    } else if (strength >= (int) (call * 100 / (table.pot + call)) + 10 - skill || (call <= big && strength > 20)) {
      sum = call;
    } else {
      action = 1;
    }
    values[0] = seat;
    values[1] = action;
    // Capped at the stack; pending and actionType tell the lobby a decision is ready.
    values[2] = Math.min(sum, player.chips);
    actionType = 1;
    pending = 1;
  }

  /** 0..100: hole cards before the flop, then the made hand, weak where the board makes it. */
  private int strength() {
    int a = value(player.cards[0]);
    int b = value(player.cards[1]);
    if (table.board[0] < 0) {
      if (a == b) {
        // Pairs score 50 plus 3 per value, so aces give 92.
        return 50 + a * 3;
      }
      int high = Math.max(a, b);
      int low = Math.min(a, b);
      // Other hands: (2 high + low) * 2 - 30, plus 6 suited and 4 connected; A-K suited gives 82 -
      // 30 + 10 = 62.
      return (high * 2 + low) * 2 - 30 + (player.cards[0] / 13 == player.cards[1] / 13 ? 6 : 0) + (high - low == 1 ? 4 : 0);
    }
    int n = 2;
    int[] hand = new int[7];
    hand[0] = player.cards[0];
    hand[1] = player.cards[1];
    // Board cards are added up to the first undealt one.
    while (n < 7 && table.board[n - 2] >= 0) {
      hand[n] = table.board[n - 2];
      n++;
    }
    int[] shown = new int[5];
    System.arraycopy(hand, 2, shown, 0, n - 2);
    int score = evaluate(hand, n);
    int category = score >> 20;
    // When the board alone makes the same category, the hand is rated only by its best hole card,
    // 15 + high.
    if (category <= evaluate(shown, n - 2) >> 20) {
      return 15 + Math.max(a, b);
    }
    // Otherwise 14 per category above 20, a pair adjusted by its value: kings give 14 + 20 + 13 -
    // 8 = 39.
    return category * 14 + 20 + (category == 1 ? (score >> 12 & 15) - 8 : 0);
  }

  public final long getBid() {
    // A fold bids nothing.
    return values[1] == 0 ? values[2] : 0;
  }

  public final int pendingAction() {
    return pending;
  }

  public final void clearAction() {
    pending = 0;
    actionType = 0;
  }

  // Tournament session: its progress stands in the profile (rewards, turn, cursor, nameIds)
  public TableScreen(int a, int b, int c) {
    PlayerProfile state = PlayerProfile.getInstance();
    // values is the profile's rewards array itself, so countLeft reads the stakes as they stand.
    values = state.rewards;
    names = new String[5];
    for (int i = 0; i < 5; i++) {
      names[i] = HoldemCanvas.getString(state.nameIds[i]);
    }
    difficulty = state.difficulty;
    chips = 5;
  }

  /** Five new opponents with 1000 chips each, the player too. */
  public final void newTournament() {
    PlayerProfile state = PlayerProfile.getInstance();
    state.generateNameIds();
    for (int i = 0; i < 6; i++) {
      // Every seat, the player's too, starts with 1000.
      state.rewards[i] = 1000;
    }
    state.turn = 0;
    state.cursor = 0;
    state.mode = 1;
    state.saveState();
    PlayerProfile.createSession();
  }

  public final int countLeft() {
    int count = 0;
    for (int i = 0; i < 6; i++) {
      if (values[i] > 0) {
        count++;
      }
    }
    return count;
  }

  /** Phase 5, the end: the table with the result over it. */
  public final void advance() {
    HoldemCanvas canvas = HoldemCanvas.instance;
    // The table is drawn first and the result banner over it.
    canvas.menuScreen.draw();
    HoldemCanvas.drawBanner(canvas.graphics, tournamentResult(), 1, (byte) 4);
  }

  /** Won, or out at the place kept in the profile's score. */
  private static String tournamentResult() {
    short place = PlayerProfile.getInstance().score;
    return place == 1 ? HoldemCanvas.getString(34) : HoldemCanvas.getString(35) + " " + place;
  }

  public final void onKey(int key) {
    if (key == Canvas.FIRE || key == Canvas.KEY_STAR) {
      HoldemCanvas.instance.startGameMode(5);
    }
  }

  /**
   * Repeats the static block, for CalraRel.start after a clean.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("o");
    localSeat = 5;
    rng = new Random();
    blindsRaised = false;
    riggedDeck = false;
    useAlt = false;
    showCursor = true;
    menuStage = 0;
  }

  /**
   * Drops the instance, the images and the dialog; rng and the flags keep their values until
   * staticClinitSuperClone sets them again.
   */
  public static void staticSuperCleaningRoutine() {
    instance = null;
    splashImage = welcomeImage = topImage = bottomImage = flashImage = null;
    dialogText = null;
    loading = false;
  }
}

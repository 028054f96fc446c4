/*
 * Runs the computer players at a poker table in one of two modes. In mode 0 the table is funded
 * from PlayerProfile coins; in mode 1 it is funded from PlayerProfile.session. The constructor
 * fixes the balance, seat count and bid limits, and attachPlayers builds one TableScreen
 * controller per computer seat, seats the players and sets up the table. handleTurn lets the seat
 * whose turn it is act, and advanceTurn moves on between hands. Each outgoing event is a message
 * from messenger with a one-letter code, after which owner.messagePending is set; handleTurn does
 * nothing while it is passed true.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;

public final class LobbyScreen {
  public TableScreen table;
  public HoldemCanvas owner;
  /**
   * The shared profile. The constructor moves coins between coins and pendingCoins on it directly.
   */
  private PlayerProfile state = PlayerProfile.getInstance();
  public TableScreen messenger;
  public TableScreen message;
  public int lastChoice=-1;
  /**
   * An interval of 0 turns blind raises off. Mode 1 sets it to 10. turnCount is a byte, so it is
   * read through & 0xFF to keep the count positive past 127.
   */
  public byte turnCount,interval;
  /**
   * One entry per seat, 0..4. It picks the base string id for names here, and for
   * PlayerProfile.generateNameIds.
   */
  static public boolean []pattern;
  public TableScreen slots[];
  public long balance;
  private int seatCount;
  private long minBid = 10;
  private long maxBid = 0;
  /**
   * Indexed by the number of missing computer players minus one in seatNewPlayers.
   */
  static public int thresholds[];

  public LobbyScreen( HoldemCanvas owner ) {
    this.owner = owner;
    // Mode 0 folds parked coins back, then caps the stake at stakes*200; e.g. stakes 5, coins 1500
    // gives coins 1000, pendingCoins 500, minBid 100.
    if (HoldemCanvas.mode==0) {
      state.coins += state.pendingCoins;
      state.pendingCoins = 0;
      maxBid = state.stakes*200;
      if (state.coins>maxBid) {
        state.pendingCoins = state.coins - maxBid;
        state.coins = maxBid;
      }
      minBid = state.stakes*20;
      balance = state.coins;
      seatCount = state.slotCount;
    } else {
      balance = PlayerProfile.session.values[5];
      seatCount = 6;
      minBid = 10;
    }
    // seatCount counts seats including the local one; seatCount-1 AI seats are filled, so it may
    // not exceed 6.
    if( seatCount <= 0 ) {
      seatCount = 6;
    }
    // One controller per computer seat 0..4. The entries stay null until attachPlayers runs, so
    // attachPlayers must come before handleTurn or advanceTurn.
    slots = new TableScreen[ 5 ];
  }

  public final void attachPlayers(TableScreen messenger, TableScreen table) {
    this.messenger = messenger;
    this.table = table;

    for(int slot = 0; slot < slots.length; slot++) {
      // Mode 1 uses tournamentLevel*2; otherwise stakes*2 of at most 10, 50 or 100 gives 1, 3 or 5,
      // else 8; e.g. stakes 5 gives 1.
      int level = HoldemCanvas.mode == 1? state.tournamentLevel << 1 : (( state.stakes << 1 ) <= 10 )? 1 : (( state.stakes << 1 ) <= 50 )? 3 : (( state.stakes << 1 ) <= 100 )? 5 : 8;
      slots[slot] = new TableScreen( this.table, this.table.players[ slot ], level, 0 );
    }

    // With seatCount 4, for example, seats 0, 1 and 2 are filled and the others stay empty.
    for(int slot = 0; slot < seatCount - 1; slot++) {
      if( HoldemCanvas.mode == 0 ) {
        slots[slot].seat( pickName(slot), computeBid(), slot );
      } else if( HoldemCanvas.mode == 1 ) {
        slots[slot].seat( PlayerProfile.session.names[ slot ], PlayerProfile.session.values[ slot ], slot );
      }
    }
    if( HoldemCanvas.mode == 0 ) {
      this.table.setup( state.difficulty, state.stakes );
      interval = 0;
    } else {
      this.table.setup(PlayerProfile.session.difficulty, PlayerProfile.session.chips);
      interval = 10;
      turnCount = state.turn;
      if( interval != 0 ) {
        // Catches up raises already earned in the session. With turn 25 and interval 10, for
        // example, the blinds are raised twice.
        for(int step = (turnCount & 0xFF) / interval; step > 0; step--) {
          this.table.raiseBlinds();
        }
      }
    }
  }

  /**
   * Draws a string id of base plus 0..9 and keeps it only if no lower-indexed seat already has
   * that name. attempt reaches 31 only when all 30 draws clashed, and only then is the fallback
   * "AI" plus the index used.
   */
  private String pickName( int playerIdx ) {
    String result = "";
    int attempt = 0;
    while(attempt++ < 30) {
      byte baseChar = (byte)(pattern[( playerIdx ) ]?0x57:0x61);
      result = HoldemCanvas.getString( baseChar + TableScreen.random( 10 ) );
      int altPlayerIdx= 0;
      while(altPlayerIdx < playerIdx && !table.players[ altPlayerIdx ].name.equals( result )) {
        altPlayerIdx++;
      }

      if(altPlayerIdx == playerIdx) {
        break;
      }
    }

    if(attempt > 30) {
      result = "AI" + playerIdx;
    }
    return result;
  }

  /**
   * When random(3) returns above 1, the bid is coins minus up to half of it. Otherwise it is coins
   * plus coins divided by 1..13, and sum falls back to coins if the addition wraps negative. The
   * result is rounded down to a multiple of 10, raised to minBid, and capped at maxBid only while
   * coins are within it. For example, with coins 1000 and a draw of 4, the first branch gives 1000
   * - 500/5 = 900.
   */
  private long computeBid() {
      long bid;
      long sum;
      if( TableScreen.random( 3 ) > 1 ) {
          bid = state.coins - ( state.coins >> 1 )/( TableScreen.random(13)+1 );
      } else {
          sum = state.coins + state.coins/( TableScreen.random(13)+1 );
          bid = sum < 0 ? state.coins : state.coins + state.coins/( TableScreen.random(13) + 1 );
      }
      bid -= bid % 10;
      if( bid < minBid ) {
        bid = minBid;
      }
      if ( state.coins<=maxBid && bid>maxBid)
        bid = maxBid;
    return bid;
  }

  /**
   * With reset true, mode 0 restarts the count and mode 1 restores the turn and cursor from the
   * profile. Otherwise the turn is counted, blinds may be raised, busted players are removed, and
   * in mode 0 empty seats are refilled. Both paths end by refreshing the table and sending a 'p'
   * update.
   */
  public final void advanceTurn(boolean reset) {
    if(reset) {
      if( HoldemCanvas.mode == 0 ) {
        turnCount = 0;
      } else {
        turnCount = state.turn;
        table.cursor = state.cursor;
        TableScreen.blindsRaised = false;
      }
    } else {
      turnCount++;
      // With interval 10, for example, the step from turn 19 to 20 raises the blinds.
      if( interval != 0 && (turnCount & 0xFF) % interval == 0 ) {
        table.raiseBlinds();
        TableScreen.blindsRaised = true;
      }

      for(int slot = 0; slot < 6; slot++) {
        if(table.players[ slot ].status == 1) {
          long balance = table.players[ slot ].chips;

          // Only seated players (status 1) with no chips are removed. The local seat stays even at
          // zero.
          if(balance < 1 && slot != TableScreen.localSeat) {
            table.setSeat( slot, "", 0, 0 );
          }
        }
      }

      if( HoldemCanvas.mode == 0 && !state.finished ) {
        seatNewPlayers();
      }

      if( HoldemCanvas.mode == 0 ) {
        balance = state.coins;
      } else {
        balance = state.rewards[ 5 ];
        // Stored in the profile so a reset in mode 1 resumes from this turn.
        state.turn = turnCount;
      }
    }
    table.refresh();
    sendPlayerUpdate(TableScreen.localSeat, state.playerName, balance);
    if( HoldemCanvas.mode == 1 ) {
      state.cursor = (byte)table.cursor;
    }
  }

  /**
   * lastChoice makes the current player decide only once while the turn stays with them. Its move
   * is passed to the other computer players as status 1 for a zero bid, 4 when a bet already
   * stands, and 0 otherwise.
   */
  public final void handleTurn( boolean messagePending ) {
    if( messagePending ) {
        return;
    }

    if( table.getStage() > 0 ) {
      if( table.isRoundFinished() ) {
        lastChoice = -1;
        sendNewRound();
        // The local seat is skipped, so slots is only indexed for the other seats.
        for( int slot = 0; slot < 6; slot++ ) {
          if(slot != TableScreen.localSeat && table.players[ slot ].isPlaying()) {
              slots[slot].resetRound();
          }
        }
      } else if( table.getStage() == 6 ) {
        sendRoundEnd();
      } else {
        int turnPlayer = table.currentPlayer();
        if( lastChoice != turnPlayer && turnPlayer != TableScreen.localSeat ) {
          slots[turnPlayer].decide( turnPlayer );
          long currentBid = slots[turnPlayer].getBid();

          int status = 1;
          if( currentBid > 0 ) {
              status = table.currentBet > 0 ? 4 : 0;
          }

          for( int slot = 0; slot < 6; slot++ ) {
              if(slot != turnPlayer && slot != TableScreen.localSeat && table.players[ slot ].isPlaying()) {
                  slots[slot].onAction(status, table.getStage(), currentBid);
              }
          }

          if(slots[turnPlayer].pendingAction() != 0) {
            resolveAction(slots[turnPlayer]);
          }
        }

        lastChoice = table.currentPlayer();
      }
    }
  }

  private boolean seatNewPlayers() {
    int actionIdx;
    boolean result = false;

    // Seats AI players until the table holds seatCount players or none. The chance comes from
    // thresholds indexed by missing seats; a roll at or above it stops; e.g. seatCount 6 with 4
    // seated uses thresholds[1]=200.
    while((actionIdx = table.countPlayers()) != seatCount && actionIdx != 0) {
      int threshold = (actionIdx == 1)? 1000 : thresholds[( seatCount - actionIdx - 1 )];
      // actionIdx is reused to hold the roll. The roll's low bit then picks which way the empty
      // seats are scanned.
      boolean rollResult = (actionIdx = TableScreen.random( 1000 )) >= threshold;

      if(rollResult) {
        break;
      }

      int start;
      int step;
      int end;
      // An odd roll scans seats 0 to 3 upward and an even roll scans 4 down to 1, because end is
      // exclusive. Seat 4 is only filled on an even roll and seat 0 only on an odd one.
      if( ( actionIdx & 1 ) > 0 ) {
        start = 0;
        end = 4;
        step = 1;
      } else {
        start = 4;
        end = 0;
        step = -1;
      }

      // At most one player is seated per pass. The while loop then recounts and rolls again.
      for(int playerIdx = start; playerIdx != end; playerIdx += step) {
        if(table.players[ playerIdx ].status == 0) {
            String name = pickName(playerIdx);
            slots[playerIdx].seat(name, computeBid(), playerIdx);
            result = true;
            break;
        }
      }
    }
    return result;
  }

  /**
   * Only action type 1 becomes a bid message, read as player, action and sum from values 0 to 2.
   * Any pending action is cleared either way.
   */
  private void resolveAction( TableScreen action ) {
    if(action.actionType == 1) {
      sendBid( (int) action.values[ 0 ], (int) action.values[ 1 ], action.values[ 2 ]);
    }
    action.clearAction();
  }

  /**
   * Layout: values[0] is the cursor, then chips at 3i+1 and status at 3i+2 per seat; the given
   * seat is always status 1.
   */
  private void sendPlayerUpdate(int seat, String name, long chips) {
    message = messenger.obtainMessage();
    message.code = 'p';
    message.values[ 0 ] = table.cursor;
    for(int i = 0; i < 6; i++) {
        if( i != seat ) {
            message.names[ i ] = table.players[ i ].name;
            message.values[ (i * 3) + 1 ] = table.players[ i ].chips;
            message.values[ (i * 3) + 2] = table.players[ i ].status;
        } else {
            message.names[ i ] = name;
            message.values[ (i * 3) + 1] = chips;
            message.values[ (i * 3) + 2] = 1;
        }
    }

    messenger.send(message);
    owner.messagePending = true;
  }
  /**
   * obtainMessage must come before isConfigKey, because parseHand writes the configured hand
   * straight into message.values. If no configured hand is used, 17 distinct cards in 0..51 are
   * drawn by rejection.
   */
  public final void sendShuffle(int key) {
    message = messenger.obtainMessage();
    message.code = 's';

    if( HoldemCanvas.cheatsEnabled && isConfigKey(key) ) {
      TableScreen.riggedDeck = true;
    } else {
      int i,j;
      for(i = 0; i < 17; i++) {
        int curCard;
        do {
            curCard = TableScreen.random( 52 );
            // j only reaches i when no earlier card matched, and that ends the do-while.
            for (j = 0; j < i;j++) {
              if( curCard == message.values[ j ] )
                break;
            }
        } while (j != i);

        message.values[ i ] = curCard;
      }
    }

    messenger.send(message);
    owner.messagePending = true;
  }

  /**
   * When the local seat acts, all five controllers hear it, with action 0 reported as 4 if a bet
   * already stands.
   */
  public final void sendBid(int playerIdx, int action, long sum) {
      message = messenger.obtainMessage();
      message.code = 'a';
      message.values[ 0 ] = action;
      message.values[ 1 ] = sum;
      message.values[ 2 ] = playerIdx;

      messenger.send(message);
      int effectiveAction;
      if(action == 0 && table.currentBet > 0) {
          effectiveAction = 4;
      } else {
          effectiveAction = action;
      }
      if(playerIdx == TableScreen.localSeat) {
          for(int slot = 0; slot < 5; slot++) {
              slots[slot].onAction( effectiveAction, table.getStage(), sum );
          }
      }
      owner.messagePending = true;
  }

  public final void sendNewRound() {
      message = messenger.obtainMessage();
      message.code = 'n';
      message.values[ 0 ] = table.dealerIndex();
      message.values[ 1 ] = table.blindSize();

      messenger.send(message);
      owner.messagePending = true;
  }

  public final void sendRoundEnd() {
      message = messenger.obtainMessage();
      message.code = 'r';
      // The round summary is sent in the message's result field rather than in values.
      message.result = table.round.summary();

      messenger.send(message);
      owner.messagePending = true;
  }

  private boolean isConfigKey(int key) {
      // MIDP number key codes are consecutive, so subtracting KEY_NUM0 maps NUM1..NUM9 to 1..9.
      if(key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
          return loadConfig(key - Canvas.KEY_NUM0);
      }

      return false;
  }

  private boolean loadConfig(int slot) {
      // Key 3, for example, reads the application property "WPT2-G3". A missing property means the
      // deck is not rigged.
      String id = "WPT2-G" + slot;
      String strValue;
      if((strValue = owner.gameMidlet.getAppProperty( id )) == null) {
          return false;
      }
      byte[] data = strValue.getBytes();
      parseHand(data, 0);
      return true;
  }

  /**
   * Reads two-byte cards, a suit letter then a rank character, skipping spaces and commas and
   * stopping at a carriage return or the end. Each card becomes suit*13 + rank. For example, "H5"
   * gives suit 3 and rank '5' - 49 = 4, so card 43. An unknown suit letter keeps the previous
   * suit.
   */
  private void parseHand(byte[] data, int offset) {
      int i = 0;
      int suit = 0;
      int rank;

      while(offset < data.length && data[offset] != 13) {
          if(data[offset] == 32 || data[offset] == 44) {
              offset++;
              continue;
          }

          switch(data[offset]) {
          case 'D':
              suit = 2;
              break;
          case 'H':
              suit = 3;
              break;
          case 'S':
              suit = 0;
              break;
          case 'C':
              suit = 1;
          }

          rank = data[offset + 1];
          switch(rank) {
          case 'A':
              rank = 0;
              break;
          case 'T':
              rank = 9;
              break;
          case 'J':
              rank = 10;
              break;
          case 'Q':
              rank = 11;
              break;
          case 'K':
              rank = 12;
              break;
          default:
              rank -= 49;
          }

          message.values[ i++ ] = suit * 13 + rank;
          offset += 2;
      }
  }

  static {
    CalraRel.classLoaded("l");
    pattern = new boolean[] {false,true,true,false,true};
    thresholds = new int[]{100,200,500,700,900};
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("l");
    pattern = new boolean[] {false,true,true,false,true};
    thresholds = new int[]{100,200,500,700,900};
  }

  /**
   * Only pattern is cleared; thresholds keeps its array.
   */
  public static void staticSuperCleaningRoutine() {
    pattern = null;
  }
}

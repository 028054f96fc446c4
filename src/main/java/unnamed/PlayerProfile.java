/*
 * Keeps the player's bankroll and settings in one instance, together with static side images and
 * the session TableScreen. saveState and loadState write and read the same field sequence to the
 * record "ext" through HoldemCanvas, so a field added to one must be added to the other at the
 * same position. Saving folds pendingCoins into coins, and loading resets it to 0. setTheme loads
 * a tile image per theme and the two side images once, ignoring any failure. Each toggle change is
 * passed to TableScreen as whether it now differs from its default.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

import calrarel.CalraRel;

final public class PlayerProfile {

  static {
    CalraRel.classLoaded("n");
  }

  private static PlayerProfile instance = new PlayerProfile();

  public HoldemCanvas owner;
  /**
   * Starting at -1 means the first setTheme call always loads a tile.
   */
  private int currentTheme = -1;
  public Image tileImage = null;
  public boolean altTheme = false;
  public String  playerName = "PLAYER";
  public boolean soundOn = true;
  public short   score;
  public byte    level = 0;
  public long    coins = 10000;
  public long    pendingCoins = 0;
  public byte    difficulty = 0;
  public long    stakes = 5;
  public byte    slotCount = 6;
  public boolean finished;
  public boolean musicOn = true;
  public boolean vibrateOn = true;
  public byte    speed = 1;
  /**
   * LobbyScreen reads entry 5 as the balance in mode 1.
   */
  public long[]  rewards = new long[ 6 ];
  public byte    tournamentLevel = 0;
  public byte    health = 8;
  public byte    armor = 0;
  public byte    turn = 0;
  public byte    cursor = 0;
  public byte[]  nameIds = new byte[15];
  public byte    mode = 0;
  public byte checksum;
  public static Image leftBackground = null;
  public static Image rightBackground = null;
  /**
   * Built by createSession. LobbyScreen reads its names, values, difficulty and chips.
   */
  public static TableScreen session;
  private boolean[] toggles;
  public static boolean[]defaultToggles={false,true,true,false,true,true};

  private PlayerProfile() {
    toggles = new boolean[ 6 ];
  }

  public final static PlayerProfile getInstance() {
      return instance;
  }

  /**
   * Theme 3 has no tile image; theme 2, for example, loads "/t2.png". A failed load keeps the
   * previous tile. The method always returns true.
   */
  public final boolean setTheme( int theme ) {
    if( theme != currentTheme ) {
      if( theme == 3 ) {
        tileImage = null;
      } else {
        try {
          tileImage = CalraRel.createImage( "/t" + theme + ".png","n" );
        } catch ( IOException ex ) {}
      }

      altTheme = theme == 0 || theme == 4;
      currentTheme = theme;
    }
    if (leftBackground==null) {
      try {
        leftBackground = CalraRel.createImage("/left_back.png","n");
      } catch (Exception e) {}
    }
    if (rightBackground==null) {
      try {
        rightBackground = CalraRel.createImage("/right_back.png","n");
      } catch (Exception e) {}
    }
    return true;
  }

  public static void resetTheme() {
    // Garbage is collected before and after the reload so the old tile can be reclaimed.
    System.gc();
    instance.setTheme( 0 );
    System.gc();
  }

  /**
   * Returns false only when the record cannot be read. Once the record is open it returns true
   * even if a read fails partway, and the remaining fields keep their current values.
   */
  public final boolean loadState() {
    byte[] buffer;
    DataInputStream dis;
    playerName = HoldemCanvas.getString(170);
    try {
      buffer = readRecord( "ext");
      dis = new DataInputStream( new ByteArrayInputStream( buffer));
    } catch ( RecordStoreNotFoundException ex ) {
      return false;
    } catch(Exception ex) {
      return false;
    }

    try {
      int i;
        // the stored name is read but the default name is always used
        playerName = dis.readUTF();
        playerName = HoldemCanvas.getString(170);
        soundOn = dis.readBoolean();
        coins = dis.readLong();
        pendingCoins = 0;
        difficulty = dis.readByte();
        stakes = dis.readLong();
        slotCount = dis.readByte();
        finished = dis.readBoolean();
        musicOn = dis.readBoolean();
        vibrateOn = dis.readBoolean();
        speed = dis.readByte();
        level = dis.readByte();
        for( i = 0; i < 6; i++ ) {
            rewards[ i ] = dis.readLong();
        }
        tournamentLevel = dis.readByte();
        health = dis.readByte();
        armor = dis.readByte();
        turn = dis.readByte();
        cursor = dis.readByte();

        for( i = 0; i < 15; i++ ) {
            nameIds[ i ] = dis.readByte();
        }

        mode = dis.readByte();
        score = dis.readShort();
        return true;
    }
    catch( Exception E ){
    }
    return true;
  }

  public final boolean saveState() {
    DataOutputStream dos;
    ByteArrayOutputStream baos;

    baos = new ByteArrayOutputStream();
    dos = new DataOutputStream( baos );

    try {
        int i;
        dos.writeUTF( playerName );
        dos.writeBoolean( soundOn );
        // Parked coins are saved with the playable ones, matching loadState's reset of
        // pendingCoins to 0.
        dos.writeLong( coins + pendingCoins );
        dos.writeByte( difficulty );
        dos.writeLong( stakes );
        dos.writeByte( slotCount );
        dos.writeBoolean( finished );
        dos.writeBoolean( musicOn );
        dos.writeBoolean( vibrateOn );
        dos.writeByte( speed );
        dos.writeByte( level );
        for( i = 0; i < 6; i++ ) {
            dos.writeLong( rewards[ i ] );
        }
        dos.writeByte(tournamentLevel);
        dos.writeByte(health);
        dos.writeByte(armor);
        dos.writeByte(turn);
        dos.writeByte(cursor);
        for( i = 0; i < 15; i++) {
            dos.writeByte( nameIds[ i ]);
        }
        dos.writeByte( mode );
        dos.writeShort( score );

        writeRecord( "ext", baos.toByteArray() );
        return true;
    } catch ( Exception ex ) {}

    return false;
  }

  private static byte[] readRecord(String s) throws Exception{
    return HoldemCanvas.loadRecord(s);
  }

  private static void writeRecord(String s, byte[] data) throws Exception{
    HoldemCanvas.saveRecord(s, data);
  }

  public static void createSession() {
    session = new TableScreen( 0, 0, 0 );
  }

  public static void clearSession() {
    session = null;
  }

  /**
   * Fills 15 distinct ids, drawing base plus 0..9 with the base taken from pattern[i % 5]. Over 15
   * entries the two bases are used 9 and 6 times, and each base has 10 values that do not overlap
   * the other's, so every inner loop can finish.
   */
  public final void generateNameIds() {
    int length;
      int i;
      int j;
    byte baseChar;
    int letter;
    boolean containsChar;
    boolean nextChar;

    length = 0;
    for(i = 0; i < 15; i++) {
      baseChar = (byte)(LobbyScreen.pattern[ (i % 5) ]?87:97);
      nextChar = false;
      while(!nextChar) {
        letter = baseChar + TableScreen.random( 10 );
        containsChar = false;
        for(j = 0; j < length; j++) {
          if(this.nameIds[ j ] == letter) {
            containsChar = true;
          }
        }
        if(!containsChar) {
          this.nameIds[ length++ ] = (byte)letter;
          nextChar = true;
        }
      }
    }
  }

  /**
   * Clearing toggle 1, for example, whose default is true, calls setOption(1, true).
   */
  public final void setToggle(int toggleIdx, boolean x){
    toggles[ toggleIdx ] = x;
    TableScreen.getInstance().setOption( toggleIdx, toggles[ toggleIdx ] != defaultToggles[ toggleIdx ]);
  }

  public static boolean getToggle( int toggleIdx ) {
    return instance.toggles[ toggleIdx ];
  }

  /**
   * Replacing the instance brings back the default coins, settings and toggles.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("n");
    instance = new PlayerProfile();
    leftBackground = null;
    rightBackground = null;
    defaultToggles = new boolean[] {false,true,true,false,true,true};
  }

  public static void staticSuperCleaningRoutine() {
    session = null;
    rightBackground = null;
    leftBackground = null;
    instance = null;
  }
}

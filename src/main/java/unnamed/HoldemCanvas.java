/*
 * Runs the game's full-screen canvas. A background thread requests a repaint at a fixed pace, and
 * each paint first advances a byte-coded screen state machine (updateState) and then draws the
 * matching screen (renderState). Key codes reach __keyPressed, which turns them into actions and
 * moves the same state machine. setPendingState lets other code queue a state that is applied at
 * the end of the next update. Shared statics hold the active language, the in-memory string file
 * read by getString, demo and purchase settings from application properties, and drawing helpers
 * for text, dialogs, bars and chip amounts on a 128 by 128 area.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Serves as the Canvas, as the Runnable for its own frame thread and as the target of the static
 * drawing helpers, which reach the live object through instance.
 */
public final class HoldemCanvas extends Canvas implements Runnable, PublicKeys {
    /**
     * Set by the constructor. drawDialog, drawMessageScreen and playSound use it to reach the
     * soft-key hints and the sound manager, so they need a constructed canvas.
     */
    public static HoldemCanvas instance;
    public WPT2 gameMidlet;
    public static Image logoImage;
    /**
     * Current screen state read by updateState, renderState and __keyPressed. 17 starts the splash
     * sequence, 1 is the language menu, 13 the sound prompt, 3 to 5 the loading path, 6 the table
     * screen, 8 the staged load, 7 play, 9 and 14 the exit splash, 18 the demo URL exit and 11 the
     * state after exit.
     */
    public static byte screenState;
    /**
     * -1 means no request. Any other value replaces screenState at the end of updateState and
     * restarts loadStep.
     */
    private static int pendingState;
    public static boolean cheatsEnabled;
    /**
     * Target frame period used by run; 142 ms gives about seven frames a second.
     */
    private static int frameDelayMs;
    /**
     * Per-frame timing scratch values of run; sleepMs is what remains of the frame period after
     * the repaint call.
     */
    private long frameStartTime, frameEndTime, sleepMs;
    /**
     * The frame loop in run continues while this is true; staticSuperCleaningRoutine clears it to
     * end the thread.
     */
    private boolean running;
    public static boolean isReady;
    /**
     * Presence flags for optional image resources, filled by the constructor through
     * resourceExists; drawLogoFlash draws only when hasBackgroundImage is set.
     */
    public static boolean hasBackgroundImage;
    public static boolean hasCharFaceImage;
    public static boolean hasCharBlueImage;
    public static boolean hasCharBlue6Image;
    public LobbyScreen lobbyScreen;
    public TableScreen tableScreen;
    public MenuScreen menuScreen;
    public TableScreen gameTable;
    public static TableScreen defaultTable;
    public SoundEffects soundManager;
    public PlayerProfile playerProfile;
    /**
     * Chosen by startGameMode and read in state 5 to pick the table mode: 0 clear, 1 normal play,
     * 2 mode 8, 3 a new session in mode 7, 4 mode 10, 5 mode 12.
     */
    public int loadPhase;
    /**
     * Graphics of the latest paint call; helpers that take this.graphics and startGameMode rely on
     * paint having run at least once.
     */
    public Graphics graphics;
    public Thread gameThread;
    /**
     * Cursor row in the language menu, an index into languageIndices, wrapped by the up and down
     * keys.
     */
    public int menuIndex;
    /**
     * True while the table animates; in state 7 it makes updateState run catch-up turns and makes
     * __keyPressed ignore keys.
     */
    public boolean tableBusy;
    public boolean messagePending;
    /**
     * Time a timed state began; states 0, 2, 4 and 9 compare the clock with it to move on after
     * two or three seconds.
     */
    private long stateStartTime;
    public static int mode;
    public static int fontSize;
    /**
     * Language numbers offered in the menu, as indices into languageCodes, built by
     * buildLanguageList.
     */
    private int[] languageIndices;
    public boolean isVisible;
    /**
     * Set by showNotify so the next renderState first clears the whole area.
     */
    private boolean needsRepaint;
    /**
     * Step counter of the staged load in state 8; runLoadStep runs one step per frame and
     * drawMessageScreen uses it to cycle its highlight.
     */
    public int loadStep;
    /**
     * Scratch buffer shared by drawWrappedText calls; these methods are synchronized so one call
     * cannot overwrite another's text.
     */
    public static byte[] encodedText;
    /**
     * Suffix for each group of three digits, in order: index 0 is thousands, index 4 the largest
     * group formatChips names.
     */
    private static char[] suffixLetters;
    /**
     * Frame counter of the stripe sweep in drawLogoFlash, wrapped to 0 once it passes 40.
     */
    private static int animFrame;
    /**
     * Set when HO-LangList asks for en-US; the en-GB strings are used, but getLanguageUrl looks up
     * the en-US URL property.
     */
    private static boolean enUsFlag;
    public static boolean hasDemoInfo, hasLiveInfo, isDemo;
    public static String demoUrl, demoLabel, demoInfo, demoLiveInfo;
    /**
     * Soft-key hint ids mapped to text by getMenuLabel; -1 hides a hint. setSoftKeyHints sets the
     * left and right ids and clears the header id.
     */
    public int leftHintId;
    public int rightHintId;
    public int headerHintId;
    /**
     * Whole language string file loaded by loadBabble; babbleStream reads from it in getString.
     */
    public static byte[] babbleData;
    /**
     * Column of the active language in languageCodes and stringTable; the language menu
     * temporarily changes it while drawing.
     */
    public static byte languageIndex;
    public static DataInputStream babbleStream;
    /**
     * Supported language codes; an index into this array also selects the column of stringTable
     * and the suffix of the language file name.
     */
    public static String[] languageCodes;
    /**
     * Rows are string ids 0 to 2 (language name, select, exit), columns follow languageCodes, so
     * these three strings work before any language file is loaded.
     */
    public static String[][] stringTable;

    static {
        CalraRel.classLoaded("k");
        logoImage = null;
        // 0x11 is 17, the state whose first update records the start time and moves to the first
        // splash state.
        screenState = (byte) 0x11;
        pendingState = -1;
        cheatsEnabled = false;
        frameDelayMs = 142;
        isReady = false;
        hasBackgroundImage = false;
        hasCharFaceImage = false;
        hasCharBlueImage = false;
        hasCharBlue6Image = false;
        // Statics are filled in the same order and with the same values by staticClinitSuperClone.
        defaultTable = TableScreen.createDefault();
        fontSize = 2;
        suffixLetters = new char[]{ 'K', 'M', 'B', 'T', 'Q' };
        animFrame = 0;
        enUsFlag = false;
        hasDemoInfo = false;
        hasLiveInfo = false;
        isDemo = false;
        demoUrl = "";
        demoLabel = "";
        demoInfo = "";
        demoLiveInfo = "";
        languageIndex = (byte) 0;
        languageCodes = new String[]{ "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };
        stringTable = new String[][]{ { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" }, { "SELECT", "SÉLECT.", "AUSW.", "SELEZ.", "SELEC." }, { "EXIT", "QUITT.", "BEENDEN", "ESCI", "SALIR" } };
    }

    /**
     * Sets up sound, profile, fonts, table data and resource flags, then starts the frame thread
     * last so updateState and renderState see a built object.
     */
    public HoldemCanvas(WPT2 gameMidlet) {
        super();
        this.running = true;
        this.soundManager = new SoundEffects();
        this.playerProfile = PlayerProfile.getInstance();
        this.loadPhase = 0;
        this.menuIndex = 0;
        this.tableBusy = false;
        this.messagePending = false;
        this.isVisible = true;
        this.needsRepaint = false;
        this.loadStep = 0;
        this.leftHintId = -1;
        this.rightHintId = -1;
        this.headerHintId = -1;
        // Full-screen mode lets the game draw its own soft-key bar over the 128 by 128 area.
        this.setFullScreenMode(true);
        this.gameMidlet = gameMidlet;
        // Published before the helpers below run, since code such as drawDialog and playSound
        // reaches the canvas through this static.
        HoldemCanvas.instance = this;
        initFonts();
        PlayerProfile.resetTheme();
        this.playerProfile.owner = this;
        // Name ids must exist before the checksum below is derived from them.
        this.playerProfile.generateNameIds();
        // Only the low byte of the encoded name ids is kept as the checksum.
        this.playerProfile.checksum = (byte)TableScreen.encodeId(this.playerProfile.nameIds);
        TableScreen.prepare();
        this.soundManager.loadSounds();
        // Each flag only records whether the resource can be opened; no image is loaded here.
        HoldemCanvas.hasBackgroundImage = resourceExists("/bg.png");
        HoldemCanvas.hasCharBlueImage = resourceExists("/charb0.png");
        HoldemCanvas.hasCharFaceImage = resourceExists("/charf0.png");
        // With both charb0 and charf0 present, the face set wins and the blue flag is cleared;
        // charb6 decides the blue6 flag only when charb0 exists, otherwise char2 decides it.
        if (HoldemCanvas.hasCharBlueImage) {
            HoldemCanvas.hasCharBlue6Image = resourceExists("/charb6.png");
            if (HoldemCanvas.hasCharFaceImage) {
                HoldemCanvas.hasCharBlueImage = false;
            }
        }
        else {
            HoldemCanvas.hasCharBlue6Image = resourceExists("/char2.png");
        }
        // Only the exact text "true" enables cheats; a missing property leaves them off.
        HoldemCanvas.cheatsEnabled = "true".equals(this.gameMidlet.getAppProperty("CHEATS_ENABLED"));
        this.gameTable = new TableScreen(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        (this.gameThread = new Thread(this)).start();
        // Start state 17 stores the time again on its first update, so this value only matters
        // until then.
        this.stateStartTime = System.currentTimeMillis();
    }

    /**
     * Opens the resource through CalraRel and closes it at once; a null stream or any exception
     * gives false.
     */
    private static boolean resourceExists(final String s) {
        boolean b = false;
        try {
            final InputStream resourceAsStream = CalraRel.getResourceAsStream(Runtime.getRuntime().getClass(), s, "k");
            b = (resourceAsStream != null);
            if (b) {
                resourceAsStream.close();
            }
        }
        catch (Exception ex) {}
        return b;
    }

    /**
     * Each pass requests one repaint and sleeps for what is left of frameDelayMs. For example, if
     * the call takes 30 ms, sleepMs is 142 - 30 = 112. A pass longer than the period still sleeps
     * 1 ms so the thread yields.
     */
    public final void run() {
        while (this.running) {
            this.frameStartTime = System.currentTimeMillis();
            // Canvas.repaint only queues a paint request; the real work, updateState and
            // renderState, runs in paint.
            this.repaint();
            this.frameEndTime = System.currentTimeMillis();
            this.sleepMs = HoldemCanvas.frameDelayMs - (this.frameEndTime - this.frameStartTime);
            if (this.sleepMs < 1L) {
                this.sleepMs = 1L;
            }
            try {
                Thread.sleep(this.sleepMs);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Called when the canvas leaves the screen: sounds stop, isVisible blocks the exit splash from
     * moving on, and during play the table screen is told.
     */
    public final void hideNotify() {
        if (this.soundManager != null) {
            this.soundManager.stopAll();
        }
        this.isVisible = false;
        if (HoldemCanvas.screenState == 7 && this.tableScreen != null) {
            this.tableScreen.onHide();
        }
    }

    public static boolean isTrialLocked() {
        return false;
    }

    /**
     * needsRepaint makes the next paint clear the area before drawing, so nothing left over from
     * another display shows through.
     */
    public final void showNotify() {
        this.isVisible = true;
        this.needsRepaint = true;
    }

    /**
     * State is advanced before drawing, so the state machine moves once per painted frame and its
     * pace follows the frame thread.
     */
    public final void paint(final Graphics graphics) {
        this.updateState();
        this.graphics = graphics;
        this.renderState(this.graphics);
    }

    /**
     * A negative index passes a null code, so loadBabble falls back to the device locale. Once the
     * strings are in memory, demo settings and the saved profile load, and the sound prompt (state
     * 13) opens.
     */
    private final void selectLanguage(final int n) {
        String languageCode = null;
        if (n >= 0) {
            languageCode = HoldemCanvas.languageCodes[this.languageIndices[n]];
        }
        loadBabble("/language", languageCode, -1);
        // loadBabble has just set languageIndex, so the demo settings are read for the language
        // actually loaded.
        this.loadLanguageInfo(HoldemCanvas.languageIndex);
        this.stateStartTime = System.currentTimeMillis();
        this.playerProfile.loadState();
        if (!HoldemCanvas.isDemo) {
            // Skipped in demo mode.
            TableScreen.setLoading(false, true);
        }
        HoldemCanvas.screenState = 13;
    }

    /**
     * Advances timed, one-shot and per-frame states; only states listed here change on their own,
     * the rest wait for keys or a pending state. Any pending state is applied at the end, except
     * when the busy branch of state 7 returns early.
     */
    private void updateState() {
        switch (HoldemCanvas.screenState) {
            case 0: {
                // Splash: after two seconds the welcome screen (state 2) follows with a fresh
                // start time.
                if (System.currentTimeMillis() - this.stateStartTime > 2000L) {
                    HoldemCanvas.screenState = 2;
                    this.stateStartTime = System.currentTimeMillis();
                    break;
                }
                break;
            }
            case 2: {
                if (System.currentTimeMillis() - this.stateStartTime > 2000L) {
                    // Clearing the start time here is harmless, as state 12 does not time
                    // anything.
                    this.stateStartTime = 0L;
                    HoldemCanvas.screenState = 12;
                    break;
                }
                break;
            }
            case 12: {
                // With a single offered language the menu is skipped and that language is loaded
                // at once.
                this.languageIndices = this.buildLanguageList();
                if (this.languageIndices.length == 1) {
                    this.selectLanguage(0);
                    break;
                }
                HoldemCanvas.screenState = 1;
                break;
            }
            case 8: {
                // Each frame of the staged load runs one step, after a collection to leave room
                // for what the step allocates.
                System.gc();
                this.runLoadStep();
                break;
            }
            case 17: {
                this.stateStartTime = System.currentTimeMillis();
                HoldemCanvas.screenState = 0;
                break;
            }
            // Runs once: starts the load, moves to the three-second wait of state 4 and plays
            // sound 0.
            case 3: {
                TableScreen.toggleLoad();
                HoldemCanvas.screenState = 4;
                this.soundManager.playSound(0);
                this.stateStartTime = System.currentTimeMillis();
                break;
            }
            case 4: {
                // If finishLoad throws, the state stays 4 and the call is retried on the next
                // frame.
                if (System.currentTimeMillis() - this.stateStartTime > 3000L) {
                    try {
                        TableScreen.finishLoad();
                        HoldemCanvas.screenState = 5;
                    }
                    catch (Exception ex) {}
                    break;
                }
                break;
            }
            // Frees the screens built for play, then sets up the table screen for the mode in
            // loadPhase before handing over to state 6.
            case 5: {
                this.releaseScreens();
                System.gc();
                switch (this.loadPhase) {
                    case 0: {
                        this.gameTable.clearState();
                        this.releaseScreens();
                        System.gc();
                        break;
                    }
                    case 2:
                    case 3: {
                        this.releaseScreens();
                        System.gc();
                        // Only phases 2 and 3 rebuild the table if it was released; the other
                        // phases use the existing gameTable.
                        if (this.gameTable == null) {
                            (this.gameTable = new TableScreen(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)).initialize();
                        }
                        if (this.loadPhase == 2) {
                            this.gameTable.setMode((byte)8);
                        }
                        else if (this.loadPhase == 3) {
                            PlayerProfile.createSession();
                            System.gc();
                            this.gameTable.setMode((byte)7);
                        }
                        break;
                    }
                    case 4: {
                        this.gameTable.clearState();
                        this.releaseScreens();
                        System.gc();
                        this.gameTable.setMode((byte)10);
                        break;
                    }
                    case 5: {
                        this.gameTable.clearState();
                        this.releaseScreens();
                        System.gc();
                        this.gameTable.setMode((byte)12);
                        break;
                    }
                    case 1: {
                        this.releaseScreens();
                        System.gc();
                        this.gameTable.setMode(TableScreen.useAlt ? (byte)5 : (byte)0);
                        // Winnings held in pendingCoins are banked first. With 80 coins and 10
                        // pending the total is 90, which is at most 100, so the message for string
                        // 52 is shown.
                        this.playerProfile.coins += this.playerProfile.pendingCoins;
                        this.playerProfile.pendingCoins = 0L;
                        if (this.playerProfile.coins <= 100L) {
                            TableScreen.setLoading(true, false);
                            this.gameTable.hideDialog();
                            TableScreen.showMessage(getString(52), 1, (byte)4);
                            break;
                        }
                        break;
                    }
                }
                TableScreen.toggleLoad();
                HoldemCanvas.screenState = 6;
                break;
            }
            case 9: {
                // Exit splash: hints are hidden, and it moves on only after two seconds while the
                // canvas is visible, so a hidden app waits.
                this.setSoftKeyHints(-1, -1);
                if (System.currentTimeMillis() - this.stateStartTime > 2000L && this.isVisible) {
                    HoldemCanvas.screenState = 14;
                    break;
                }
                break;
            }
            case 14: {
                if (!HoldemCanvas.isDemo) {
                    // Skipped in demo mode.
                    TableScreen.setLoading(true, true);
                }
                HoldemCanvas.screenState = 11;
                // The null argument asks the midlet to exit without opening a URL; state 11 has no
                // case here, so nothing else runs afterwards.
                this.gameMidlet.openUrlAndExit(null);
                break;
            }
            case 7: {
                // While the table animates, the first frame only posts the message for string 152
                // and returns, which also skips applyPendingState for that frame.
                if (this.tableBusy) {
                    if (this.menuScreen.message == null) {
                        this.menuScreen.setMessage(getString(152));
                        this.menuScreen.messageY = 64;
                        this.menuScreen.closeDelay = 5;
                        this.repaint();
                        return;
                    }
                    // Later frames run turns in a tight loop until the table's loopCount reaches
                    // 4, with messagePending cleared before each turn.
                    while (this.tableScreen.loopCount < 4) {
                        this.messagePending = false;
                        this.lobbyScreen.handleTurn(this.messagePending);
                        this.tableScreen.update();
                    }
                }
                else {
                    this.lobbyScreen.handleTurn(this.messagePending);
                    this.tableScreen.update();
                }
                // The busy flag is refreshed after every frame of play, so key handling resumes
                // once the table stops animating.
                if (this.tableScreen != null) {
                    this.tableBusy = this.tableScreen.isAnimating();
                    break;
                }
                break;
            }
            case 18: {
                // Opens the demo URL read by loadLanguageInfo and parks the state at 11.
                this.gameMidlet.openUrlAndExit(HoldemCanvas.demoUrl);
                HoldemCanvas.screenState = 11;
                break;
            }
        }
        this.applyPendingState();
    }

    /**
     * Only records the request; applyPendingState installs it at the end of the next updateState,
     * so a state change asked for during a frame takes effect after that frame's update.
     */
    public static final void setPendingState(final int n) {
        HoldemCanvas.pendingState = n;
    }

    /**
     * Resetting loadStep lets a request for state 8 begin the staged load from step 0.
     */
    private void applyPendingState() {
        if (HoldemCanvas.pendingState != -1) {
            HoldemCanvas.screenState = (byte)HoldemCanvas.pendingState;
            HoldemCanvas.pendingState = -1;
            this.loadStep = 0;
        }
    }

    /**
     * Goes to the exit splash (state 9) and frees the table; the saved start time begins that
     * state's two-second wait.
     */
    public final void restartGame() {
        TableScreen.prepare();
        HoldemCanvas.screenState = 9;
        this.releaseTable();
        this.stateStartTime = System.currentTimeMillis();
    }

    /**
     * Reads the comma-separated HO-LangList property and returns matching indices into
     * languageCodes, in property order. Codes that match nothing are dropped and a repeated code
     * appears twice. With no property or no match, every language is offered. For example,
     * "de-DE,en-US" gives {2, 0} and sets enUsFlag.
     */
    private int[] buildLanguageList() {
        String appProperty;
        if ((appProperty = this.gameMidlet.getAppProperty("HO-LangList")) == null) {
            final int[] array = new int[HoldemCanvas.languageCodes.length];
            for (int i = 0; i < array.length; ++i) {
                array[i] = i;
            }
            return array;
        }
        final String[] splitString = splitString(appProperty, ",");
        for (int j = 0; j < splitString.length; ++j) {
            // en-US has no language file of its own, so it is served by en-GB; the flag keeps the
            // en-US URL lookup.
            if (splitString[j].compareTo("en-US") == 0) {
                CalraRel.out.println("found EN-US");
                CalraRel.out.println("babble_languages.length:" + HoldemCanvas.languageCodes.length);
                splitString[j] = "en-GB";
                HoldemCanvas.enUsFlag = true;
            }
        }
        // Indices are kept as strings in the Vector and parsed back into the int array below.
        final Vector<String> vector = new Vector<String>();
        for (int k = 0; k < splitString.length; ++k) {
            for (int l = 0; l < HoldemCanvas.languageCodes.length; ++l) {
                if (splitString[k].equals(HoldemCanvas.languageCodes[l])) {
                    vector.addElement(Integer.toString(l));
                }
            }
        }
        if (vector.size() == 0) {
            final int[] array2 = new int[HoldemCanvas.languageCodes.length];
            for (int n = 0; n < array2.length; ++n) {
                array2[n] = n;
            }
            return array2;
        }
        final int[] array3 = new int[vector.size()];
        for (int n2 = 0; n2 < array3.length; ++n2) {
            array3[n2] = Integer.parseInt(vector.elementAt(n2));
        }
        return array3;
    }

    /**
     * Splits on every occurrence of the separator and keeps empty pieces. "a,,b" gives {"a", "",
     * "b"}, a trailing separator gives a trailing empty string and an input without a separator
     * gives a one-element array.
     */
    private static String[] splitString(String substring, final String s) {
        final Vector<String> vector = new Vector<String>();
        int index;
        while ((index = substring.indexOf(s)) >= 0) {
            vector.addElement(substring.substring(0, index));
            substring = substring.substring(index + s.length());
        }
        vector.addElement(substring);
        final String[] array = new String[vector.size()];
        if (vector.size() > 0) {
            for (int i = 0; i < vector.size(); ++i) {
                array[i] = vector.elementAt(i);
            }
        }
        return array;
    }

    /**
     * Fills the whole area and draws a 9-pixel bar with the title at barY; the language menu puts
     * the bar at 7 and the sound prompt at 32.
     */
    static void drawTitleScreen(final Graphics graphics, final int barY) {
        fillBox(graphics, 0, 0, 128, 128, 9811);
        fillBox(graphics, 0, barY, 128, 9, 13303811);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x 64 centres the text on the 128-pixel
        // width.
        drawText(graphics, "WPT TEXAS HOLD 'EM 2", 64, barY + 2, 17, 0);
    }

    /**
     * Draws the screen for the current state. The soft-key hints come last so they sit on top,
     * except during play, where the menu screen must be ready first.
     */
    private void renderState(final Graphics graphics) {
        if (this.needsRepaint) {
            if (this.graphics != null) {
                fillBox(this.graphics, 0, 0, 128, 128, 0);
            }
            this.needsRepaint = false;
        }
        switch (HoldemCanvas.screenState) {
            case 6: {
                this.gameTable.render();
                break;
            }
            case 7: {
                // In mode 1 with the session in phase 5 the session draws itself instead of the
                // menu; returning here keeps the hints from being drawn a second time below.
                if (HoldemCanvas.mode == 1 && PlayerProfile.session.phase == 5) {
                    PlayerProfile.session.advance();
                    if (MenuScreen.isReadyToDraw()) {
                        this.drawMenuHints();
                    }
                    return;
                }
                try {
                    this.menuScreen.draw();
                    break;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            case 1: {
                drawTitleScreen(graphics, 7);
                // Highlight bar under the cursor row; rows are 15 pixels apart from y 30, so row 2
                // is highlighted at y 58.
                drawPanel(graphics, 0, 30 + 15 * this.menuIndex - 2, 128, 9, 24741, true);
                for (int i = 0; i < this.languageIndices.length; ++i) {
                    // Each row switches languageIndex so string 0 shows every language's name in
                    // that language.
                    HoldemCanvas.languageIndex = (byte)this.languageIndices[i];
                    drawText(graphics, getString(0), 64, 30 + 15 * i, 17, 0);
                }
                // languageIndex then follows the cursor, so the select hint below is shown in the
                // highlighted language.
                HoldemCanvas.languageIndex = (byte)this.languageIndices[this.menuIndex];
                this.setSoftKeyHints(10, -1);
                break;
            }
            case 2: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                if (TableScreen.welcomeImage != null) {
                    // The image is centred: x 64 with a top-centre anchor, top edge 64 minus half
                    // its height.
                    graphics.drawImage(TableScreen.welcomeImage, 64, 64 - (TableScreen.welcomeImage.getHeight() >> 1), 17);
                    break;
                }
                break;
            }
            case 9: {
                fillBox(this.graphics, 0, 0, 128, 128, 16777215);
                drawWrappedText(this.graphics, "©2007 Example Studio, Inc.", 64, 8, 17, 1, 128, 128, 0);
                if (TableScreen.splashImage != null) {
                    this.graphics.drawImage(TableScreen.splashImage, 64, 64 - (TableScreen.splashImage.getHeight() >> 1), 17);
                }
                drawText(this.graphics, getString(108), 64, 114, 17, 1);
                break;
            }
            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                if (TableScreen.splashImage != null) {
                    graphics.drawImage(TableScreen.splashImage, 64, 64 - (TableScreen.splashImage.getHeight() >> 1), 17);
                    break;
                }
                break;
            }
            case 5: {
                graphics.setClip(0, 0, 128, 128);
                fillBox(graphics, 0, 0, 128, 128, 9811);
                drawLogoFlash(graphics);
                break;
            }
            case 13: {
                drawTitleScreen(this.graphics, 32);
                // The sound question (string 162) is shown with yes and no hints; __keyPressed
                // answers it in state 13.
                drawWrappedText(this.graphics, getString(162), 64, 64, 17, 0, 128, 128, 0);
                this.setSoftKeyHints(3, 4);
                break;
            }
            case 4: {
                graphics.setClip(0, 0, 128, 128);
                fillBox(graphics, 0, 0, 128, 128, 9811);
                drawLogoFlash(graphics);
                if (TableScreen.topImage != null && TableScreen.bottomImage != null) {
                    // Centres the two images with a 20-pixel gap between them: the top edge is 64
                    // minus half their combined height plus the gap.
                    final int n3 = 64 - (TableScreen.topImage.getHeight() + TableScreen.bottomImage.getHeight() + 20 >> 1);
                    graphics.drawImage(TableScreen.topImage, 64, n3, 17);
                    graphics.drawImage(TableScreen.bottomImage, 64, n3 + TableScreen.topImage.getHeight() + 20, 17);
                    break;
                }
                break;
            }
            case 8:
            case 15:
            case 16: {
                // States 8, 15 and 16 share the loading strip, whose highlight moves with
                // loadStep.
                drawMessageScreen(this.graphics, getString(83), this.loadStep);
                break;
            }
        }
        if (HoldemCanvas.screenState != 7 || MenuScreen.isReadyToDraw()) {
            this.drawMenuHints();
        }
    }

    /**
     * The header hint is centred; the left hint is drawn at the left and the right hint at the
     * right.
     */
    private void drawMenuHints() {
        // The header uses a "0." prefix; the side hints use "* " and "# ", the keys that
        // __keyPressed maps the soft keys to.
        if (this.headerHintId != -1) {
            final String headerLabel = getMenuLabel(this.headerHintId);
            drawBottomBar(this.graphics, new StringBuffer().append("0.").append(headerLabel).toString(), false, true);
        }
        String menuLabel;
        // An empty label, as getMenuLabel gives for an unknown id, draws no bar.
        if (this.leftHintId != -1 && (menuLabel = getMenuLabel(this.leftHintId)).length() > 0) {
            drawBottomBar(this.graphics, new StringBuffer().append("* ").append(menuLabel).toString(), true, false);
        }
        if (this.rightHintId != -1 && (menuLabel = getMenuLabel(this.rightHintId)).length() > 0) {
            drawBottomBar(this.graphics, new StringBuffer().append("# ").append(menuLabel).toString(), false, false);
        }
    }

    /**
     * The raw code goes to CalraRel.globalKeyPressed together with this canvas.
     */
    public void keyPressed(final int n) {
        CalraRel.globalKeyPressed(this, n);
    }

    public void keyReleased(final int n) {
        CalraRel.globalKeyReleased(this, n);
    }

    /**
     * Runs one stage of the staged load per call and then advances loadStep, so the work spreads
     * over several frames while the loading strip is shown. Step 10 has no case and only advances
     * the counter.
     */
    private void runLoadStep() {
        switch (this.loadStep) {
            case 0: {
                this.releaseTable();
                TableScreen.clearCache();
                break;
            }
            case 1: {
                // The table screen is built with the lobby screen, so the lobby must exist first.
                this.lobbyScreen = new LobbyScreen(this);
                this.tableScreen = new TableScreen(this, this.lobbyScreen);
                this.menuScreen = new MenuScreen(this);
                System.gc();
                TableScreen.menuStage = 5;
                break;
            }
            case 2: {
                // No break: step 2 resets the table data and then also runs the step 3 init with
                // loadStep 2.
                TableScreen.reset();
            }
            case 3: {
                this.tableScreen.init(this.loadStep);
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                this.menuScreen.setStep(this.loadStep);
                System.gc();
                break;
            }
            case 9: {
                // A profile with no coins left restarts with 10000 before it is saved.
                if (this.playerProfile.coins <= 0L) {
                    this.playerProfile.coins = 10000L;
                }
                this.playerProfile.saveState();
                break;
            }
            case 11: {
                // Flags 0 to 4 come from the shared flag table; flag 5 comes from the profile's
                // altTheme flag.
                for (int i = 0; i < 6; ++i) {
                    this.playerProfile.setToggle(i, (i == 5) ? this.playerProfile.altTheme : PlayerProfile.defaultToggles[i]);
                }
                this.lobbyScreen.advanceTurn(true);
                // Last step: the lobby takes its first turn and play (state 7) starts.
                HoldemCanvas.screenState = 7;
                break;
            }
        }
        ++this.loadStep;
    }

    /**
     * Drops the play screens and lets TableScreen free its data; only the table screen gets a
     * release call before its reference is cleared.
     */
    private void releaseScreens() {
        TableScreen.freeMemory();
        if (this.menuScreen != null) {
            this.menuScreen = null;
        }
        if (this.tableScreen != null) {
            this.tableScreen.release();
            this.tableScreen = null;
        }
        if (this.lobbyScreen != null) {
            this.lobbyScreen = null;
        }
        TableScreen.unload();
    }

    /**
     * Disposes the table data only when a table exists, then collects.
     */
    private void releaseTable() {
        if (this.gameTable != null) {
            TableScreen.dispose();
            this.gameTable = null;
        }
        System.gc();
    }

    /**
     * The argument is a requested screen number; 5 selects loadPhase 5, and anything else picks
     * the phase from mode (0 gives 1, 1 gives 3, other modes keep the old phase). A fresh table is
     * built and state 5 applies the phase on the next update.
     */
    public final void startGameMode(final int screenState) {
        this.gameTable = new TableScreen(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        this.gameTable.initialize();
        HoldemCanvas.screenState = 5;
        if (screenState == 5) {
            this.loadPhase = 5;
            return;
        }
        switch (HoldemCanvas.mode) {
            case 0: {
                this.loadPhase = 1;
                break;
            }
            case 1: {
                this.loadPhase = 3;
                break;
            }
        }
        // Uses the Graphics from the latest paint, so this must run after at least one paint.
        this.graphics.setClip(0, 0, 128, 128);
    }

    public static synchronized void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int fontIndex) {
        // The text is drawn one pixel higher than asked.
        FontManager.instance.getFont(fontIndex).drawString(graphics, text, x, y - 1, anchor);
    }

    public static synchronized void drawLabel(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int fontIndex) {
        drawText(graphics, text, x, y, anchor, fontIndex);
    }

    // With a negative height only the number of wrapped lines is returned, nothing is drawn.
    public static synchronized int drawWrappedText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int fontIndex, final int width, final int height, final int skipLines) {
        // The text is encoded into the shared buffer and wrapped to the width; the wrapped line
        // count is returned right away when the height is negative.
        final GlyphFont font = FontManager.instance.getFont(fontIndex);
        HoldemCanvas.encodedText = GlyphFont.encode(text);
        final int wrap = font.wrapText(HoldemCanvas.encodedText, width, false);
        if (height < 0) {
            return wrap;
        }
        if (wrap > 1) {
            // Encoded again before drawing when the text wraps.
            HoldemCanvas.encodedText = GlyphFont.encode(text);
        }
        // skipLines is turned into pixels, so skipping 2 lines with a 10-pixel line height skips
        // 20 pixels.
        final int skip = skipLines * font.getLineHeight();
        // The low ten bits of the drawBytes result plus the skipped pixels are divided by the line
        // height to give the returned line count.
        return ((font.drawBytes(graphics, HoldemCanvas.encodedText, x, y, width, height, skip, anchor) & 0x3FF) + skip) / font.getLineHeight();
    }

    public static int textWidth(final String text, final int fontIndex) {
        return FontManager.instance.getFont(fontIndex).stringWidth(text);
    }

    private static void initFonts() {
        FontManager.registerAll();
    }

    // Shortens large amounts with a K/M/B/T/Q suffix, optionally prefixed with '$'.
    public static String formatChips(final long amount, final int style, final boolean dollar) {
        // Examples: 1234567 in a non-compact style splits into 2 groups and 1 leading digit,
        // becomes "1.234567", keeps one decimal as it is not 0 and ends as "1.2M". 150000 with
        // style 3 has 6 digits, so groups drop to 1 with 3 leading digits and it becomes "150K".
        boolean compact = style == 3;
        // Style 3 starts shortening at 10000, other styles at 100000; smaller amounts stay as
        // plain digits.
        final int threshold = compact ? 10000 : 100000;
        StringBuffer sb = null;
        if (amount >= threshold) {
            sb = new StringBuffer(String.valueOf(amount));
            int groups = sb.length() / 3;
            int length = sb.length() % 3;
            // More digit groups than suffixes puts the extra digits before the last suffix and
            // forces compact mode; a 19-digit amount keeps 4 leading digits before 'Q'.
            if (groups > HoldemCanvas.suffixLetters.length) {
                length += (groups - HoldemCanvas.suffixLetters.length) * 3;
                groups = HoldemCanvas.suffixLetters.length;
                compact = true;
            }
            // An exact multiple of three digits moves one whole group in front of the suffix;
            // 100000 gives 3 leading digits and suffix 'K'.
            if (length == 0) {
                --groups;
                length = 3;
            }
            // One decimal is kept only when it is not 0: "100.000" keeps no decimal and becomes
            // "100K".
            if (!compact || length == 1) {
                sb.insert(length, '.');
                if (sb.charAt(length + 1) != '0') {
                    length += 2;
                }
            }
            // The suffix overwrites the character after the kept digits, and everything after it
            // is deleted.
            sb.setCharAt(length, HoldemCanvas.suffixLetters[groups - 1]);
            sb.delete(length + 1, 20);
        }
        if (dollar) {
            if (sb == null) {
                sb = new StringBuffer(String.valueOf(amount));
            }
            sb.insert(0, '$');
            return sb.toString();
        }
        if (sb == null) {
            return String.valueOf(amount);
        }
        return sb.toString();
    }

    /**
     * Draws an outline in frameColor and restores the previous colour, so callers keep their own
     * colour.
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int frameColor) {
        final int color = graphics.getColor();
        graphics.setColor(frameColor);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(color);
    }

    /**
     * Same colour-restoring pattern as drawFrame, but filled.
     */
    public static void fillBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColor) {
        final int color = graphics.getColor();
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color);
    }

    /**
     * The rounded form overlays two rectangles, each one pixel smaller on one axis, so the four
     * corner pixels stay unpainted.
     */
    public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final boolean rounded) {
        if (rounded) {
            fillBox(graphics, x + 1, y + 1, width - 2, height - 2, color);
            fillBox(graphics, x + 2, y, width - 4, height, color);
        }
        else {
            fillBox(graphics, x, y, width, height, color);
        }
    }

    /**
     * Measures the text first by calling drawWrappedText with height -1, which draws nothing, and
     * sizes the dialog from the result. With 3 lines, breaks is 2, so the text is centred at x 64
     * from y 64 - 8 + 2 = 58 and the height of 36 is raised to the 60 minimum. With more than 3
     * lines it is left-aligned at x 16.
     */
    public static void drawBanner(final Graphics graphics, final String text, final int buttons, final byte type) {
        final int breaks = drawWrappedText(graphics, text, 15, 10, 20, 0, 98, -1, 0) - 1;
        final int x = (breaks > 2) ? 16 : 64;
        final int textHeight = 8 * breaks;
        final int y = 64 - textHeight / 2 + 2;
        int height = textHeight + 20;
        if (height < 60) {
            height = 60;
        }
        final int anchor = (breaks > 2) ? 20 : 17;
        drawDialog(graphics, 110, height, buttons, TableScreen.showCursor, type);
        drawWrappedText(graphics, text, x, y, anchor, 0, 98, 88, 0);
    }

    public static void drawDialog(final Graphics graphics, final int width, final int height, final int buttons, final boolean leftLit, final byte type) {
        // The dialog is centred on (64, 64); the two extra frames widen the border by one pixel on
        // each side.
        fillBox(graphics, 64 - width / 2, 64 - height / 2, width, height, 0);
        drawFrame(graphics, 64 - width / 2, 64 - height / 2, width, height, 16777215);
        drawFrame(graphics, 64 - width / 2 - 1, 64 - height / 2, width + 2, height, 16777215);
        drawFrame(graphics, 64 - width / 2, 64 - height / 2 - 1, width, height + 2, 16777215);
        // Buttons sit 15 pixels above the bottom edge; for a 60-pixel dialog that is y 79.
        final int buttonY = 64 + height / 2 - 15;
        // Only type 7 draws buttons inside the dialog; other types show the choice through the
        // soft-key hints instead.
        if (type == 7) {
            if (buttons == 1) {
                fillBox(graphics, 35, buttonY + 1, 58, 5, 24741);
                fillBox(graphics, 36, buttonY, 56, 7, 24741);
                drawText(graphics, getString(73), 64, buttonY + 1, 17, 5);
            }
            else if (buttons == 0) {
                drawLabelPair(graphics, getString(75), getString(76), buttonY - 3, leftLit);
            }
            else if (buttons == 2) {
                drawLabelPair(graphics, getString(14), getString(2), buttonY - 3, leftLit);
            }
        }
        else if (buttons == 1) {
            instance.setSoftKeyHints(0, -1);
        }
        else if (buttons == 2) {
            instance.setSoftKeyHints(11, 2);
        }
        else if (buttons == 0) {
            instance.setSoftKeyHints(3, 4);
        }
    }

    /**
     * Draws two labels side by side centred on x 64, each half as wide as the widest label plus
     * 18, and fills the left half when the flag is true, otherwise the right half.
     */
    private static void drawLabelPair(final Graphics graphics, final String s, final String s2, final int n, final boolean b) {
        int n2 = textWidth(s, 0);
        final int textWidth = textWidth(s2, 0);
        if (textWidth > n2) {
            n2 = textWidth;
        }
        final int n3 = n2 + 9 + 9;
        final int n4 = 64 - n3;
        // The outline spans both halves, twice the half width, and is 12 pixels high.
        drawFrame(graphics, n4, n, n3 << 1, 12, 24741);
        drawFrame(graphics, n4, n, 0, 0, 0);
        drawFrame(graphics, n4 + (n3 << 1), n, 0, 0, 0);
        drawFrame(graphics, n4, n + 12, 0, 0, 0);
        drawFrame(graphics, n4 + (n3 << 1), n + 12, 0, 0, 0);
        final int n5 = b ? (n4 + 2) : 65;
        fillBox(graphics, n5, n + 2, n3 - 2, 9, 24741);
        drawText(graphics, s, n4 + n3 / 2, n + 4, 17, 0);
        drawText(graphics, s2, 64 + n3 / 2, n + 4, 17, 0);
    }

    // Draws a filled triangle line by line; the type selects its orientation.
    public static void drawSlantedBars(final Graphics graphics, final int n, final int n2, final int n3, final byte b, final int n4) {
        // The height is made odd, and j = height + 2 rows or columns are drawn, growing by one up
        // to the middle and then shrinking. For height 4 (made 5) the seven lengths are 1, 2, 3,
        // 4, 3, 2, 1.
        int n6 = 0;
        final int n11 = n - 1;
        final int n12 = n2;
        int n13 = n3;
        if (n13 % 2 == 0) {
            n13 = n3 + 1;
        }
        switch (b) {
            case 0:
            case 1: {
                // Types 0 and 1 draw horizontal rows. Type 0 keeps the right edge fixed at x n - 1
                // + the odd height + 1 and grows leftwards, so the tip points left; type 1 grows
                // rightwards from x n - 1.
                for (int j = n13 + 2, k = 0; k < j; ++k) {
                    if (b == 0) {
                        if (k <= j >> 1) {
                            ++n6;
                            fillBox(graphics, n11 + n13 - k, n12 + k, n6, 1, n4);
                        }
                        else {
                            fillBox(graphics, n11 + n13 - (--n6 - 1), n12 + k, n6, 1, n4);
                        }
                    }
                    else if (k <= j >> 1) {
                        ++n6;
                        fillBox(graphics, n11, n12 + k, n6, 1, n4);
                    }
                    else {
                        fillBox(graphics, n11, n12 + k, --n6, 1, n4);
                    }
                }
                break;
            }
            case 2:
            case 3: {
                // Types 2 and 3 draw vertical columns. Type 2 keeps the bottom edge fixed and
                // grows upwards; type 3 hangs down from y n2 + 2.
                for (int j = n13 + 2, k = 0; k < j; ++k) {
                    if (b == 2) {
                        if (k <= j >> 1) {
                            ++n6;
                            fillBox(graphics, n11 + k, n12 + n13 - k, 1, n6, n4);
                        }
                        else {
                            fillBox(graphics, n11 + k, n12 + n13 - (--n6 - 1), 1, n6, n4);
                        }
                    }
                    else if (k <= j >> 1) {
                        ++n6;
                        fillBox(graphics, n11 + k, n12 + 2, 1, n6, n4);
                    }
                    else {
                        fillBox(graphics, n11 + k, n12 + 2, 1, --n6, n4);
                    }
                }
                break;
            }
        }
    }

    /**
     * A 42 by 8 tag at the left edge with the "* " prefix that marks the left soft key.
     */
    public static void drawTag(final Graphics graphics, final int y, final int color, final int fontIndex) {
        fillBox(graphics, 0, y, 42, 8, color);
        drawText(graphics, new StringBuffer().append("* ").append(getString(73)).toString(), 21, y + 1, 17, fontIndex);
    }

    /**
     * The bar is at least 42 pixels wide, or the text width plus 2 when the text is wider. It is
     * placed in the centre, at the left or at the right of the bottom 8 pixel rows: 50-pixel text
     * gives a 52-pixel bar at x 76 on the right.
     */
    private static void drawBottomBar(final Graphics graphics, final String s, final boolean b, final boolean b2) {
        int textWidth = textWidth(s, 0);
        if (textWidth < 42) {
            textWidth = 42;
        }
        final int textWidth2 = textWidth(s, 0);
        int n2 = textWidth;
        if (textWidth2 > 42) {
            n2 = textWidth2 + 2;
        }
        int n3;
        if (b2) {
            n3 = 64 - n2 / 2;
        }
        else if (b) {
            n3 = 0;
        }
        else {
            n3 = 128 - n2;
        }
        fillBox(graphics, n3, 120, n2, 8, 0);
        drawText(graphics, s, n3 + n2 / 2, 122, 17, 0);
    }

    /**
     * Clears the hints even when no Graphics is available yet; the full-screen clear happens only
     * for the loading text, string 83.
     */
    private static void drawMessageScreen(final Graphics graphics, final String s, final int n) {
        instance.setSoftKeyHints(-1, -1);
        if (graphics == null) {
            return;
        }
        if (s.compareTo(getString(83)) == 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 63, 128, 1);
        graphics.fillRect(0, 76, 128, 1);
        graphics.setColor(13144);
        graphics.fillRect(0, 64, 128, 12);
        // The text is split in four parts, one of which is highlighted per step.
        final int n2 = (s.length() + ((s.length() / 2 == 0) ? 0 : 1)) / 4;
        // For a 10-character string each part is 11 / 4 = 2 characters and the fourth takes the
        // remaining 4. Parts one and two are right-anchored and parts three and four
        // left-anchored, so they meet at x 64; font 5 marks the part picked by the step modulo 4,
        // font 7 the others.
        drawText(graphics, s.substring(0, n2), 64 - textWidth(s.substring(n2, n2 * 2), 0), 67, 24, (n % 4 == 0) ? 5 : 7);
        drawText(graphics, s.substring(n2, n2 * 2), 64, 67, 24, (n % 4 == 1) ? 5 : 7);
        drawText(graphics, s.substring(n2 * 2, n2 * 3), 64, 67, 20, (n % 4 == 2) ? 5 : 7);
        drawText(graphics, s.substring(n2 * 3), 64 + textWidth(s.substring(n2 * 2, n2 * 3), 0), 67, 20, (n % 4 == 3) ? 5 : 7);
    }

    /**
     * Slides nine 10-pixel colour stripes 20 pixels right per call behind the flash image. At
     * frame 0 they end at x 0, at frame 9 they start at x 90, and from frame 11 on they are off
     * screen until the counter wraps after 40.
     */
    public static void drawLogoFlash(final Graphics graphics) {
        if (HoldemCanvas.hasBackgroundImage && HoldemCanvas.defaultTable != null && TableScreen.flashImage != null) {
            final int[] array = { 11354, 15204, 19061, 22917, 25745, 22917, 19061, 15204, 11354 };
            final int n = array.length * 10;
            final int height = TableScreen.flashImage.getHeight();
            // The image and stripes are centred vertically: (128 - height) / 2.
            final int n2 = 128 - height >> 1;
            final int n3 = n - HoldemCanvas.animFrame++ * 20;
            for (int i = 0; i < array.length; ++i) {
                fillBox(graphics, i * 10 - n3, n2, 10, height, array[i]);
            }
            if (HoldemCanvas.animFrame > 40) {
                HoldemCanvas.animFrame = 0;
            }
            graphics.drawImage(TableScreen.flashImage, 0, n2, 20);
        }
    }

    /**
     * Does nothing once the sound manager is gone.
     */
    public static void playSound(final int n) {
        if (HoldemCanvas.instance.soundManager != null) {
            HoldemCanvas.instance.soundManager.playSound(n);
        }
    }

    /**
     * Keeps one record per store: record 1 is overwritten when the store has records, otherwise it
     * is added. Failures reach the caller.
     */
    public static void saveRecord(final String recordStoreName, final byte[] data) throws Exception {
        final RecordStore openRecordStore = CalraRel.openRecordStore(recordStoreName, true, "k");
        if (openRecordStore.getNumRecords() > 0) {
            openRecordStore.setRecord(1, data, 0, data.length);
        }
        else {
            openRecordStore.addRecord(data, 0, data.length);
        }
        openRecordStore.closeRecordStore();
    }

    /**
     * Opens without creating, so a missing store or record returns null; any failure is swallowed
     * and also gives null.
     */
    public static byte[] loadRecord(final String recordStoreName) {
        byte[] record = null;
        try {
            final RecordStore openRecordStore = CalraRel.openRecordStore(recordStoreName, false, "k");
            try {
                record = openRecordStore.getRecord(1);
            }
            finally {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        return record;
    }

    /**
     * Reads the purchase settings for language n. The URL comes from HO-URL-<code>, and demo mode
     * is on when HO-Demo matches a fixed string ignoring case. The label and the two info flags
     * are set only when a URL exists: from HO-BuySetup in demo mode, or both true with the info
     * texts taken from properties.
     */
    private void loadLanguageInfo(final int n) {
        HoldemCanvas.hasDemoInfo = false;
        HoldemCanvas.hasLiveInfo = false;
        HoldemCanvas.demoUrl = this.getLanguageUrl(n);
        int compareTo = -1;
        final String s = "4e7100babe";
        final String appProperty;
        if ((appProperty = this.gameMidlet.getAppProperty("HO-Demo")) != null) {
            compareTo = appProperty.toLowerCase().compareTo(s.toLowerCase());
        }
        HoldemCanvas.isDemo = (compareTo == 0);
        HoldemCanvas.demoInfo = getString(160);
        HoldemCanvas.demoLiveInfo = getString(161);
        if (HoldemCanvas.demoUrl != null) {
            if (HoldemCanvas.isDemo) {
                HoldemCanvas.demoLabel = this.getLabel(n, 163);
                HoldemCanvas.hasDemoInfo = this.isBuyOptionEnabled(true);
                HoldemCanvas.hasLiveInfo = this.isBuyOptionEnabled(false);
            }
            else {
                HoldemCanvas.demoLabel = this.getLabel(n, 157);
                HoldemCanvas.hasDemoInfo = true;
                HoldemCanvas.hasLiveInfo = true;
                final String s2 = new StringBuffer().append("HO-DEMOINFO-").append(HoldemCanvas.languageCodes[n]).toString();
                final String appProperty2;
                if ((appProperty2 = this.gameMidlet.getAppProperty(s2)) != null && appProperty2.length() > 0) {
                    // Properties cannot hold line breaks, so a literal backslash-n in the text
                    // becomes a newline.
                    HoldemCanvas.demoInfo = replaceAll(appProperty2, "\\n", "\n");
                }
                final String s3 = new StringBuffer().append("HO-DEMOINFOLIVE-").append(HoldemCanvas.languageCodes[n]).toString();
                final String appProperty3;
                if ((appProperty3 = this.gameMidlet.getAppProperty(s3)) != null && appProperty3.length() > 0) {
                    HoldemCanvas.demoLiveInfo = replaceAll(appProperty3, "\\n", "\n");
                }
            }
        }
    }

    /**
     * Restarts each search after the inserted text, so a replacement containing the search text is
     * not replaced again; "a\nb" written with a literal backslash-n becomes two lines.
     */
    private static String replaceAll(final String s, final String str, final String str2) {
        String s2 = s;
        int index = s2.indexOf(str);
        while (index != -1) {
            s2 = s2.substring(0, index) + str2 + s2.substring(index + str.length());
            index = s2.indexOf(str, index + str2.length());
        }
        return s2;
    }

    /**
     * With enUsFlag set, the English URL is looked up under en-US; a missing or empty property
     * gives null, which turns off the purchase settings.
     */
    private String getLanguageUrl(final int n) {
        String s = HoldemCanvas.languageCodes[n];
        if (HoldemCanvas.enUsFlag && s.compareTo("en-GB") == 0) {
            s = "en-US";
        }
        final String appProperty;
        if ((appProperty = this.gameMidlet.getAppProperty(new StringBuffer().append("HO-URL-").append(s).toString())) == null || appProperty.length() == 0) {
            return null;
        }
        return appProperty;
    }

    // Uses the label from the application properties, decoding \\uXXXX escapes in it.
    private String getLabel(final int n, final int n2) {
        // A missing or empty HO-Label-<code> property falls back to string n2.
        final String s = new StringBuffer().append("HO-Label-").append(HoldemCanvas.languageCodes[n]).toString();
        final String appProperty;
        if ((appProperty = this.gameMidlet.getAppProperty(s)) == null || appProperty.length() == 0) {
            return getString(n2);
        }
        if (appProperty.indexOf("\\u") < 0) {
            return appProperty;
        }
        final StringBuffer sb = new StringBuffer(appProperty);
        int n3 = 0;
        final char[] array = new char[4];
        do {
            if (sb.charAt(n3++) == '\\' && sb.charAt(n3) == 'u') {
                sb.getChars(n3 + 1, n3 + 5, array, 0);
                sb.setCharAt(n3 - 1, (char)Integer.parseInt(new String(array), 16));
                sb.delete(n3, n3 + 5);
            }
        } while (n3 < sb.length());
        return sb.toString();
    }

    /**
     * HO-BuySetup lists where the purchase option appears: true asks whether it contains "menu",
     * false whether it contains "exit".
     */
    private boolean isBuyOptionEnabled(final boolean b) {
        final String appProperty;
        if ((appProperty = this.gameMidlet.getAppProperty("HO-BuySetup")) == null || appProperty.length() == 0) {
            return false;
        }
        if (b) {
            return appProperty.indexOf("menu") > -1;
        }
        return appProperty.indexOf("exit") > -1;
    }

    /**
     * Maps a soft-key hint id to a string id; unlisted ids give "", which drawMenuHints does not
     * draw.
     */
    private static String getMenuLabel(final int n) {
        switch (n) {
            case 1: {
                return getString(77);
            }
            case 4: {
                return getString(76);
            }
            case 3: {
                return getString(75);
            }
            case 2: {
                return getString(2);
            }
            case 12: {
                return getString(163);
            }
            case 11: {
                return getString(14);
            }
            case 10: {
                return getString(1);
            }
            case 0: {
                return getString(73);
            }
            case 13: {
                return getString(78);
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Each call also clears the header hint, so a header must be set again after this.
     */
    public final void setSoftKeyHints(final int leftHintId, final int rightHintId) {
        this.headerHintId = -1;
        this.leftHintId = leftHintId;
        this.rightHintId = rightHintId;
    }

    /**
     * A null code falls back to the microedition.locale system property. A case-insensitive exact
     * match returns the index; otherwise a match on the first two letters returns the index with
     * bit 0x8000 set, so "fr-CA" gives 1 | 0x8000; no match gives -1.
     */
    private static int findLanguageIndex(String systemProperty) {
        int i = -1;
        try {
            if (systemProperty == null) {
                systemProperty = System.getProperty("microedition.locale");
            }
        }
        catch (Exception ex) {
            systemProperty = null;
        }
        if (systemProperty != null) {
            for (int n = 0; n < HoldemCanvas.languageCodes.length; ++n) {
                if (HoldemCanvas.languageCodes[n].toLowerCase().compareTo(systemProperty.toLowerCase()) == 0) {
                    i = n;
                    break;
                }
            }
            if (i == -1) {
                // Falls back to the language part only; the 0x8000 bit marks such a partial match.
                for (int n2 = 0; n2 < HoldemCanvas.languageCodes.length; ++n2) {
                    if (HoldemCanvas.languageCodes[n2].toLowerCase().substring(0, 2).compareTo(systemProperty.toLowerCase().substring(0, 2)) == 0) {
                        return n2 | 0x8000;
                    }
                }
                return i;
            }
            return i;
        }
        return i;
    }

    // Reads the length-prefixed language file into memory.
    private static void loadBabble(final String s, final String s2, int n) {
        // A negative n means "look up s2", and no match falls back to language 0. Masking with
        // 0x7FFF removes the partial-match bit, and the file read is s plus "." plus the code,
        // such as "/language.fr-FR".
        try {
            if (n < 0 && (n = findLanguageIndex(s2)) == -1) {
                n = 0;
            }
            HoldemCanvas.languageIndex = (byte)(n & 0x7FFF);
            final InputStream resourceAsStream = CalraRel.getResourceAsStream(Runtime.getRuntime().getClass(), new StringBuffer().append(s).append(".").append(HoldemCanvas.languageCodes[HoldemCanvas.languageIndex]).toString(), "k");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int int1;
            // The file starts with a four-byte length; read is repeated until that many bytes are
            // in the buffer.
            HoldemCanvas.babbleData = new byte[int1 = dataInputStream.readInt()];
            int n2 = 0;
            while ((n2 += dataInputStream.read(HoldemCanvas.babbleData, n2, int1 - n2)) < int1) {}
            dataInputStream.close();
        }
        catch (IOException ex) {
            CalraRel.out.println("ERROR: Couldn't load babble file." + ex);
        }
        // The stream is rebuilt over babbleData even after a read error, so getString reads
        // whatever that buffer holds.
        HoldemCanvas.babbleStream = new DataInputStream(new ByteArrayInputStream(HoldemCanvas.babbleData));
    }

    // The first entries are built in; the others are found through the offset table of the language file.
    public static String getString(int n) {
        // Ids 0 to 2 come from stringTable. Any other id n uses entry n - 3 of a table of
        // four-byte offsets: the offset is counted from just after that entry, two bytes are
        // skipped and a readUTF string is read. For id 5, entry 2 fills bytes 8 to 11, so the
        // string data starts at 12 + offset + 2.
        try {
            if (n <= 2) {
                return HoldemCanvas.stringTable[n][HoldemCanvas.languageIndex];
            }
            n -= 3;
            // reset returns to the start of the in-memory file, as the stream was never marked, so
            // every lookup begins at byte 0.
            HoldemCanvas.babbleStream.reset();
            HoldemCanvas.babbleStream.skip(n << 2);
            HoldemCanvas.babbleStream.skip(HoldemCanvas.babbleStream.readInt());
            HoldemCanvas.babbleStream.skip(2L);
            return HoldemCanvas.babbleStream.readUTF();
        }
        catch (IOException ex) {
            CalraRel.out.println(new StringBuffer().append("Couldn't find word ").append(n).append(" ").append(ex).toString());
            // A failed lookup returns null, which callers receive as the string.
            return null;
        }
    }

    /**
     * Repeats the class initializer, restoring each static to its starting value, for example
     * after staticSuperCleaningRoutine cleared them.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("k");
        HoldemCanvas.logoImage = null;
        HoldemCanvas.screenState = (byte) 0x11;
        HoldemCanvas.pendingState = -1;
        HoldemCanvas.cheatsEnabled = false;
        HoldemCanvas.frameDelayMs = 142;
        HoldemCanvas.isReady = false;
        HoldemCanvas.hasBackgroundImage = false;
        HoldemCanvas.hasCharFaceImage = false;
        HoldemCanvas.hasCharBlueImage = false;
        HoldemCanvas.hasCharBlue6Image = false;
        HoldemCanvas.defaultTable = TableScreen.createDefault();
        HoldemCanvas.fontSize = 2;
        HoldemCanvas.suffixLetters = new char[] { 'K', 'M', 'B', 'T', 'Q' };
        HoldemCanvas.animFrame = 0;
        HoldemCanvas.enUsFlag = false;
        HoldemCanvas.hasDemoInfo = false;
        HoldemCanvas.hasLiveInfo = false;
        HoldemCanvas.isDemo = false;
        HoldemCanvas.demoUrl = "";
        HoldemCanvas.demoLabel = "";
        HoldemCanvas.demoInfo = "";
        HoldemCanvas.demoLiveInfo = "";
        HoldemCanvas.languageIndex = (byte) 0;
        HoldemCanvas.languageCodes = new String[] { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };
        HoldemCanvas.stringTable = new String[][] { { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" }, { "SELECT", "SÉLECT.", "AUSW.", "SELEZ.", "SELEC." }, { "EXIT", "QUITT.", "BEENDEN", "ESCI", "SALIR" } };
    }

    /**
     * Soft keys become KEY_STAR and KEY_POUND, the clear key becomes -8, and other non-digit codes
     * become game actions; a result of 0 is ignored. The action is then handled by the current
     * state: the language menu, play, the sound prompt or the table screen.
     */
    public void __keyPressed(int gameAction) {
        // Raw key codes other than digits, '*', '#' and clear are mapped to game actions.
        if ((gameAction < KEY_NUM0 || gameAction > KEY_NUM9) && gameAction != KEY_STAR && gameAction != KEY_POUND && gameAction != -8) {
            if (GlyphFont.isLeftSoftKey(gameAction)) {
                gameAction = KEY_STAR;
            }
            else if (GlyphFont.isRightSoftKey(gameAction)) {
                gameAction = KEY_POUND;
            }
            else if (GlyphFont.isClearKey()) {
                gameAction = -8;
            }
            else if (gameAction != 0) {
                gameAction = this.getGameAction(gameAction);
            }
        }
        if (gameAction == 0) {
            return;
        }
        switch (HoldemCanvas.screenState) {
            case 1: {
                if (gameAction == FIRE || gameAction == KEY_STAR) {
                    this.setSoftKeyHints(-1, -1);
                    this.selectLanguage(this.menuIndex);
                    return;
                }
                if (gameAction == UP || gameAction == DOWN) {
                    // Up and down wrap around: with 3 languages, up on row 0 moves to row 2 and
                    // down on row 2 moves to row 0.
                    this.menuIndex += ((gameAction == UP) ? -1 : 1);
                    if (this.menuIndex < 0) {
                        this.menuIndex = this.languageIndices.length - 1;
                        return;
                    }
                    if (this.menuIndex > this.languageIndices.length - 1) {
                        this.menuIndex = 0;
                        return;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 7: {
                if (this.tableBusy) {
                    return;
                }
                // During play, keys go to the table screen, or to the session in mode 1 phase 5;
                // the session branch falls into case 5, which only returns.
                if (HoldemCanvas.mode != 1 || PlayerProfile.session.phase != 5) {
                    this.tableScreen.handleKey(gameAction);
                    return;
                }
                PlayerProfile.session.onKey(gameAction);
            }
            case 5: {
                return;
            }
            case 13: {
                // Fire or the left soft key turns sound on, the right soft key turns it off; both
                // save the profile and start loading (state 3).
                switch (gameAction) {
                    case FIRE:
                    case KEY_STAR: {
                        PlayerProfile.getInstance().soundOn = true;
                        this.playerProfile.saveState();
                        HoldemCanvas.screenState = 3;
                        this.setSoftKeyHints(-1, -1);
                        return;
                    }
                    case KEY_POUND: {
                        PlayerProfile.getInstance().soundOn = false;
                        this.playerProfile.saveState();
                        HoldemCanvas.screenState = 3;
                        this.setSoftKeyHints(-1, -1);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 6: {
                // On the table screen, keys go straight to gameTable.
                this.gameTable.handleMenuKey(gameAction);
                return;
            }
        }
    }

    /**
     * The raw code goes to CalraRel.globalKeyRepeated together with this canvas.
     */
    public void keyRepeated(final int n) {
        CalraRel.globalKeyRepeated(this, n);
    }

    public void __keyRepeated(final int n) {
    }

    public void __keyReleased(final int n) {
        // Key releases are passed on as game actions only while a table screen exists.
        if (this.tableScreen != null) {
            this.tableScreen.onKeyReleased(this.getGameAction(n));
        }
    }

    public static void staticSuperCleaningRoutine() {
        // The frame thread of the discarded canvas ends with its loop.
        HoldemCanvas.instance.running = false;
        // The values left here differ from the initial ones: screenState 0, pendingState 0 and
        // frameDelayMs 0. staticClinitSuperClone puts back the starting values.
        HoldemCanvas.instance = null;
        HoldemCanvas.logoImage = null;
        HoldemCanvas.screenState = 0;
        HoldemCanvas.pendingState = 0;
        HoldemCanvas.cheatsEnabled = false;
        HoldemCanvas.frameDelayMs = 0;
        HoldemCanvas.isReady = false;
        HoldemCanvas.hasBackgroundImage = false;
        HoldemCanvas.hasCharFaceImage = false;
        HoldemCanvas.hasCharBlueImage = false;
        HoldemCanvas.hasCharBlue6Image = false;
        HoldemCanvas.defaultTable = null;
        HoldemCanvas.mode = 0;
        HoldemCanvas.fontSize = 0;
        HoldemCanvas.encodedText = null;
        HoldemCanvas.animFrame = 0;
        HoldemCanvas.enUsFlag = false;
        HoldemCanvas.hasDemoInfo = false;
        HoldemCanvas.hasLiveInfo = false;
        HoldemCanvas.isDemo = false;
        HoldemCanvas.demoUrl = null;
        HoldemCanvas.demoLabel = null;
        HoldemCanvas.demoInfo = null;
        HoldemCanvas.demoLiveInfo = null;
        HoldemCanvas.babbleData = null;
        HoldemCanvas.languageIndex = 0;
        HoldemCanvas.babbleStream = null;
    }
}

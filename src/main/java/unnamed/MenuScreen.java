package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * The table's view in state 7: seats round an oval table, the board, the player's cards, the pot,
 * the player's choices, the message box and the in-game menu. setStep(4..8) loads it a step a
 * frame; draw() needs isReadyToDraw().
 */
public final class MenuScreen {
    /**
     * Shared by all instances: each new MenuScreen clears it, so nothing is drawn until its
     * setStep(8).
     */
    private static boolean readyToDraw;
    // Indexed by rank, 0 being the ace.
    private static String[] rankNames;
    // Suit shapes by suit (spades, clubs, diamonds, hearts): five rows of five bits, high bit left.
    private static int[][] suitRows;

    static {
        CalraRel.classLoaded("m");
        readyToDraw = false;
        rankNames = new String[]{ "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
        // Row 31 (11111) fills all five columns and row 4 (00100) only the middle one.
        suitRows = new int[][]{ { 4, 14, 31, 4, 14 }, { 14, 14, 31, 31, 4 }, { 4, 14, 31, 14, 4 }, { 27, 31, 31, 14, 4 } };
    }

    private HoldemCanvas canvas;
    public String message;
    public int messageY;
    public int closeDelay;
    // Top-left corner of each seat's plate (36x15) and of its dealer button (7x7).
    private int[] seatX;
    private int[] seatY;
    private int[] buttonX;
    private int[] buttonY;
    // Plate colours: toggle on, toggle off, out of the hand.
    private int[] plateColors;

    public MenuScreen(final HoldemCanvas canvas) {
        super();
        this.canvas = canvas;
        this.message = null;
        this.messageY = 64;
        this.closeDelay = 0;
        // A table view built again stays hidden until its own load steps have run.
        MenuScreen.readyToDraw = false;
    }

    public static boolean isReadyToDraw() {
        return MenuScreen.readyToDraw;
    }

    /**
     * One load step a frame, 4 to 8; the view is ready after step 8.
     */
    public final void setStep(final int step) {
        switch (step) {
            case 4: {
                MenuScreen.readyToDraw = false;
                PlayerProfile.getInstance().setTheme(0);
                break;
            }
            case 5: {
                // Seats 0..4 run clockwise from the lower left; seat 5, the player, sits at the bottom.
                this.seatX = new int[]{ 0, 0, 46, 92, 92, 46 };
                this.seatY = new int[]{ 40, 9, 0, 9, 40, 54 };
                break;
            }
            case 6: {
                this.buttonX = new int[]{ 37, 37, 83, 84, 84, 38 };
                this.buttonY = new int[]{ 46, 15, 4, 15, 46, 58 };
                break;
            }
            case 7: {
                // drawSeat picks index 0 when the seat's option differs from its default, 1 when
                // it matches, and 2 once the seat is out.
                this.plateColors = new int[]{ 1720202, 8002074, 3815994 };
                this.message = null;
                break;
            }
            case 8: {
                MenuScreen.readyToDraw = true;
                break;
            }
        }
    }

    /**
     * Shows text in the message box, centred at y 64, for about 15 frames.
     */
    public final void setMessage(final String text) {
        this.message = text;
        this.messageY = 64;
        // drawMessage counts closeDelay down once a draw; TableScreen.payout sets it to 25 after
        // calling this.
        this.closeDelay = 15;
    }

    public final void draw() {
        final Graphics g = this.canvas.graphics;
        final TableScreen t = this.canvas.tableScreen;
        // Nothing is drawn, not even the clip, until every part is there.
        if (g == null || t == null || t.players == null || !MenuScreen.readyToDraw) {
            return;
        }
        g.setClip(0, 0, 128, 128);
        this.drawBackground(g);
        // Hand number at the top left, blinds (small/big) at the top right.
        if (this.canvas.lobbyScreen != null) {
            // Only the low 8 bits count, shown from 1: a count of 0 shows 1, and 255 shows 256.
            HoldemCanvas.drawText(g, new StringBuffer().append(HoldemCanvas.getString(31)).append(" ").append((this.canvas.lobbyScreen.turnCount & 0xFF) + 1).toString(), 1, 0, 20, 0);
        }
        // The big blind is twice t.blind: a blind of 50 shows as 50/100.
        HoldemCanvas.drawText(g, new StringBuffer().append(HoldemCanvas.formatChips(t.blind, 3, false)).append("/").append(HoldemCanvas.formatChips(t.blind * 2L, 3, false)).toString(), 127, 0, 24, 0);
        for (int i = 0; i < 6; ++i) {
            this.drawSeat(g, t, i);
        }
        for (int k = 0; k < 5; ++k) {
            if (t.board != null && t.board[k] >= 0) {
                // Slots at x 37, 48, 59, 70 and 81; a small card is 10 wide, which leaves a
                // 1-pixel gap.
                drawCard(g, t.board[k], 37 + 11 * k, 31, false, false);
            }
            else {
                // A card not yet dealt (-1) or no board shows only an empty frame.
                HoldemCanvas.drawFrame(g, 37 + 11 * k, 31, 9, 13, 678436);
            }
        }
        if (t.pot > 0L) {
            HoldemCanvas.drawText(g, new StringBuffer().append(HoldemCanvas.getString(18)).append(" ").append(HoldemCanvas.formatChips(t.pot, 3, false)).toString(), 64, 46, 17, 3);
        }
        // The player's cards, large; face down once folded.
        final TableScreen player = t.players[TableScreen.localSeat];
        if (player != null && player.cards != null && player.cards[0] >= 0) {
            drawCard(g, player.cards[0], 43, 77, true, player.folded);
            drawCard(g, player.cards[1], 65, 77, true, player.folded);
        }
        // With the menu open, the turn choice is not drawn, and the return keeps the turn's soft
        // key hints from being set.
        if (t.menuOpen) {
            this.drawMessage(g);
            HoldemCanvas.drawBanner(g, HoldemCanvas.getString(36), 2, (byte)7);
            this.canvas.setSoftKeyHints(10, -1);
            return;
        }
        if (t.isPlayerTurn()) {
            HoldemCanvas.drawWrappedText(g, HoldemCanvas.getString(19), 20, 82, 17, 3, 38, 20, 0);
            this.drawChoice(g, t, player);
            this.canvas.setSoftKeyHints(10, 1);
        }
        else {
            this.canvas.setSoftKeyHints(-1, 1);
        }
        this.drawMessage(g);
    }

    private void drawBackground(final Graphics g) {
        final Image tile = PlayerProfile.getInstance().tileImage;
        if (tile != null) {
            for (int y = 0; y < 128; y += tile.getHeight()) {
                // Tiles from the top left; pieces past 128 are cut by the clip that draw sets.
                for (int x = 0; x < 128; x += tile.getWidth()) {
                    g.drawImage(tile, x, y, 20);
                }
            }
        }
        else {
            HoldemCanvas.fillBox(g, 0, 0, 128, 128, 739870);
        }
        if (PlayerProfile.leftBackground != null) {
            g.drawImage(PlayerProfile.leftBackground, 0, 0, 20);
        }
        if (PlayerProfile.rightBackground != null) {
            // Anchor 24 is TOP|RIGHT, so this image's right edge sits at x 128; 20 is TOP|LEFT.
            g.drawImage(PlayerProfile.rightBackground, 128, 0, 24);
        }
        // The table: a wooden rim round the felt.
        g.setColor(5911826);
        // The felt is inset 3 pixels on every side of the rim.
        g.fillArc(3, 12, 122, 96, 0, 360);
        g.setColor(1079860);
        g.fillArc(6, 15, 116, 90, 0, 360);
    }

    /**
     * A plate with name and chips, the dealer button, and below it the seat's last action and bet
     * (its cards at the showdown, what it won once the hand is over). Empty seats are not drawn.
     */
    private void drawSeat(final Graphics g, final TableScreen t, final int i) {
        final TableScreen p = t.players[i];
        if (p == null || p.status == 0) {
            return;
        }
        final int x = this.seatX[i];
        final int y = this.seatY[i];
        final boolean hasCards = p.cards != null && p.cards[0] >= 0;
        // During stages 1 to 7, a seat that is not playing (no cards, or status not 1) is greyed
        // like one that folded.
        final boolean out = p.folded || (t.stage >= 1 && t.stage <= 7 && !p.isPlaying());
        // The turn is lit only in the betting stages 1 to 4.
        final boolean turn = t.turn == i && t.stage >= 1 && t.stage <= 4;
        HoldemCanvas.drawPanel(g, x, y, 36, 15, out ? this.plateColors[2] : this.plateColors[TableScreen.getInstance().options[i] != PlayerProfile.defaultToggles[i] ? 0 : 1], true);
        if (turn || (p.won > 0L && t.stage >= 6)) {
            HoldemCanvas.drawFrame(g, x, y, 35, 14, turn ? 16776960 : 16777215);
        }
        HoldemCanvas.drawText(g, p.name, x + 18, y + 1, 17, out ? 1 : (turn ? 3 : 0));
        final String chips = HoldemCanvas.formatChips(p.chips, 3, false);
        // Other players' hidden cards show as two backs at the right, so the chips move to the
        // left; at the showdown they are drawn face up below instead.
        if (i != TableScreen.localSeat && hasCards && !out && !t.showdown) {
            HoldemCanvas.drawText(g, chips, x + 2, y + 7, 20, 3);
            for (int c = 0; c < 2; ++c) {
                HoldemCanvas.fillBox(g, x + 24 + c * 5, y + 7, 5, 7, 16777215);
                HoldemCanvas.fillBox(g, x + 25 + c * 5, y + 8, 3, 5, 1850524);
            }
        }
        else {
            HoldemCanvas.drawText(g, chips, x + 18, y + 7, 17, out ? 1 : 3);
        }
        // The dealer button goes to the seat at t.cursor.
        if (t.cursor == i) {
            g.setColor(16777215);
            g.fillArc(this.buttonX[i], this.buttonY[i], 7, 7, 0, 360);
            HoldemCanvas.drawText(g, "D", this.buttonX[i] + 2, this.buttonY[i], 20, 13);
        }
        if (t.showdown && i != TableScreen.localSeat && hasCards && p.isPlaying()) {
            drawCard(g, p.cards[0], x + 7, y + 16, false, false);
            drawCard(g, p.cards[1], x + 19, y + 16, false, false);
            // At the showdown, a seat's cards take the place of its action line.
            return;
        }
        String line;
        if (p.won > 0L && t.stage >= 6) {
            line = new StringBuffer().append("+").append(HoldemCanvas.formatChips(p.won, 3, false)).toString();
        }
        else {
            // lastAction is a string id, -1 when the seat has not acted.
            line = (p.lastAction >= 0) ? HoldemCanvas.getString(p.lastAction) : "";
            if (p.bet > 0L) {
                final String bet = HoldemCanvas.formatChips(p.bet, 3, false);
                line = new StringBuffer().append(line).append(" ").append(bet).toString();
                // Too wide for the seat: the sum alone.
                if (HoldemCanvas.textWidth(line, 0) > 40) {
                    // With no action the line is a space and the sum, so trim below drops the
                    // leading space.
                    line = bet;
                }
            }
        }
        if (line.length() > 0) {
            HoldemCanvas.drawText(g, line.trim(), x + 18, y + 15, 17, (p.bet > 0L || p.won > 0L) ? 3 : 0);
        }
    }

    /**
     * The selected choice between left and right arrows; a bet or raise shows its sum with up and
     * down arrows.
     */
    private void drawChoice(final Graphics g, final TableScreen t, final TableScreen player) {
        String text;
        // Choices 0 to 3 are fold, check or call, bet or raise, and all in; they use the string
        // ids that TableScreen.act records as lastAction.
        switch (t.choice) {
            case 0: {
                text = HoldemCanvas.getString(11);
                break;
            }
            case 1: {
                text = (t.toCall() == 0L) ? HoldemCanvas.getString(12) : new StringBuffer().append(HoldemCanvas.getString(13)).append(" ").append(HoldemCanvas.formatChips(t.toCall(), 3, false)).toString();
                break;
            }
            case 2: {
                text = new StringBuffer().append(HoldemCanvas.getString((t.currentBet == 0L) ? 15 : 16)).append(" ").append(HoldemCanvas.formatChips(t.betAmount, 3, false)).toString();
                break;
            }
            default: {
                text = new StringBuffer().append(HoldemCanvas.getString(17)).append(" ").append(HoldemCanvas.formatChips(player.chips, 3, false)).toString();
                break;
            }
        }
        HoldemCanvas.drawPanel(g, 6, 105, 116, 12, 24741, true);
        HoldemCanvas.drawSlantedBars(g, 10, 107, 5, (byte)0, 16777215);
        HoldemCanvas.drawSlantedBars(g, 115, 107, 5, (byte)1, 16777215);
        HoldemCanvas.drawText(g, text, 64, 107, 17, 0);
        if (t.choice == 2) {
            // The arrows sit 3 pixels right of the centred text: half its width out from x 64.
            final int ax = 64 + HoldemCanvas.textWidth(text, 0) / 2 + 3;
            HoldemCanvas.drawSlantedBars(g, ax, 106, 3, (byte)2, 16776960);
            HoldemCanvas.drawSlantedBars(g, ax, 109, 3, (byte)3, 16776960);
        }
    }

    /**
     * The box is as wide as the widest line (at most 104 pixels, wrapped beyond) and centred at
     * y messageY, so the seats at the sides stay visible; it closes when closeDelay, counted
     * down a draw at a time, reaches 0.
     */
    private void drawMessage(final Graphics g) {
        final String text = this.message;
        if (text == null) {
            return;
        }
        // Its return is taken as the number of lines, at least 1, and that sizes the box.
        int lines = HoldemCanvas.drawWrappedText(g, text, 64, 0, 17, 0, 104, -1, 0);
        if (lines < 1) {
            lines = 1;
        }
        int w = 0;
        int start = 0;
        // The test uses <=, so a text ending in '\n' also measures the empty line after it.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            final int lineWidth = HoldemCanvas.textWidth(text.substring(start, end), 0);
            if (lineWidth > w) {
                w = lineWidth;
            }
            start = end + 1;
        }
        if (w > 104) {
            w = 104;
        }
        w += 12;
        final int h = lines * 8 + 3;
        final int top = this.messageY - h / 2;
        HoldemCanvas.fillBox(g, 64 - w / 2, top, w, h, 1056832);
        HoldemCanvas.drawFrame(g, 64 - w / 2, top, w - 1, h - 1, 16777215);
        // The text area must be taller than a line, or the font draws nothing.
        HoldemCanvas.drawWrappedText(g, text, 64, top + 1, 17, 0, 104, lines * 8 + 8, 0);
        // Only the text this draw showed is cleared, so a message set in the meantime is kept.
        if (--this.closeDelay <= 0 && this.message == text) {
            this.message = null;
        }
    }

    /**
     * Small cards are 10x14, large ones 20x26: white with the rank at the top left and the suit
     * below it, red for diamonds and hearts; a face-down card is blue.
     */
    private static void drawCard(final Graphics g, final int card, final int x, final int y, final boolean big, final boolean faceDown) {
        final int w = big ? 20 : 10;
        final int h = big ? 26 : 14;
        HoldemCanvas.drawPanel(g, x, y, w, h, 16777215, true);
        if (faceDown || card < 0) {
            HoldemCanvas.fillBox(g, x + 1, y + 1, w - 2, h - 2, 1850524);
            HoldemCanvas.drawFrame(g, x + 2, y + 2, w - 5, h - 5, 6982368);
            return;
        }
        // Cards run 0 to 51: suit card / 13, rank card % 13. Card 27 is suit 2, rank 1, shown as a
        // red "2".
        final int suit = card / 13;
        final int scale = big ? 2 : 1;
        HoldemCanvas.drawText(g, MenuScreen.rankNames[card % 13], x + (big ? 3 : 1), y + (big ? 2 : 0), 20, 13);
        g.setColor((suit >= 2) ? 13635600 : 0);
        final int sx = x + (big ? 5 : 2);
        final int sy = y + (big ? 12 : 7);
        for (int r = 0; r < 5; ++r) {
            for (int c = 0; c < 5; ++c) {
                // Column 0 reads bit 4; big cards draw each bit 2x2, making a 10x10 shape.
                if ((MenuScreen.suitRows[suit][r] >> 4 - c & 0x1) != 0x0) {
                    g.fillRect(sx + c * scale, sy + r * scale, scale, scale);
                }
            }
        }
    }

    /**
     * Sets the same statics as the static block, including the classLoaded record.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("m");
        readyToDraw = false;
        rankNames = new String[]{ "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
        suitRows = new int[][]{ { 4, 14, 31, 4, 14 }, { 14, 14, 31, 31, 4 }, { 4, 14, 31, 14, 4 }, { 27, 31, 31, 14, 4 } };
    }

    public static void staticSuperCleaningRoutine() {
        // After this, drawCard throws NullPointerException until staticClinitSuperClone has run.
        readyToDraw = false;
        rankNames = null;
        suitRows = null;
    }
}

/*
 * Runs the front end of a 240 × 320 battle game as a numbered state machine. load reads saved
 * settings and text resources, initScreens opens the image bank and sound panels, and paint draws
 * the current state and reacts to GameCanvas.lastKey in the same pass. States change only through
 * pendingState: paint or requestState sets it, and switchState later applies it, records the state
 * being left and resets frameCounter and scrollOffset. Battle states hand their work to
 * BattleScene, and modal screens to OverlayMenu. cursor, frameCounter and scrollOffset are reused
 * with a different meaning in each state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas
{
    /**
     * The state whose screen paint draws. It is -1 until the first request has been applied.
     */
    private static int currentState;
    /**
     * The requested next state, or -1 for none. switchState applies and clears it, so if several
     * requests arrive before it runs, only the last one takes effect.
     */
    private static int pendingState;
    /**
     * The state that was current before the last switch. The settings, help and pause screens
     * return to it, and the settings screen checks it to decide how many rows to offer.
     */
    private static int previousState;
    /**
     * A per-state animation counter, zeroed on each switch. The title uses it as a 0 to 15 blink
     * cycle, drawMenuRow as a three-frame highlight, and the versus intro packs a phase into bits
     * 16 and up with the progress in the low bits.
     */
    static int frameCounter;
    /**
     * A second per-state counter, zeroed on each switch. The result screen sets it to -1 when its
     * wipe ends, the select screen uses it as a sliding offset, and the intro uses it as a 0 to 15
     * blink cycle.
     */
    static int scrollOffset;
    /**
     * Holds the menu entry, help page or character slot, depending on the state. In battle it
     * counts 0 to 7 to bob two icons, and in the intro it becomes -1 to end the sequence.
     */
    private int cursor;
    private BattleScene battle;
    /**
     * Four text pages, matching the 0 to 3 range the help screen wraps its cursor over.
     */
    private TextTable[] helpPages;
    private int scrollRow;
    private static String helpTitles;
    /**
     * The image bank opened by initScreens and shared with BattleScene as its imageBank.
     */
    private ResourceFile resources;
    Image background;
    /**
     * The sound panels are built in initScreens from fixed ids. titleMusic goes through
     * GameCanvas.playMusic and the others through playSound.
     */
    private Panel titleMusic;
    static Panel hitSound;
    static Panel hitSound2;
    private static Panel selectSound;
    private static Panel startSound;
    private static Panel winSound;
    private static Panel adjustSound;
    private static Panel loseSound;
    private static Panel navigateSound;
    static Panel burstSound;
    private TextTable characterTexts;
    /**
     * Per-slot slide counters on the select screen. Moving away gives the old slot ±9 and the new
     * slot ±7, with the sign showing the direction, and each frame moves them one step toward 0. A
     * slot draws its settled image only at 0.
     */
    private byte[] slotAnim;
    /**
     * True while the hero pick is pending. Only mode 2 clears it, before its second pick.
     */
    private boolean choosingHero;
    /**
     * Per-row progress of the result-screen wipe. It is allocated on first use and dropped when
     * the screen is left, so the next wipe starts from zeros.
     */
    private int[] waveHeights;
    /**
     * Ten short-lived streaks drawn in a band from y 143 to 177. A life of 0 marks a free slot.
     */
    private int[] particleX;
    private int[] particleY;
    private int[] particleLife;
    /**
     * Kept in the range 0 to 2 by the settings screen and stored in record byte 49.
     */
    public static int difficulty;
    /**
     * Takes the value 0 or 1 on the settings screen and is stored in record byte 65.
     */
    public static int soundMode;
    public OverlayMenu overlay;

    static {
        // -1 in both fields means nothing is pending and no state has been left yet.
        pendingState = -1;
        previousState = -1;
        MainCanvas.helpTitles = "\u6e38\u620f\u7b80\u4ecb\u6a21\u5f0f"
                + "\u8bf4\u660e"
                + "\u64cd\u4f5c"
                + "\u8bf4\u660e"
                + "\u5173  \u4e8e";
        // These defaults last only until load replaces them from the records or with first-run
        // values.
        MainCanvas.difficulty = 1;
        MainCanvas.soundMode = 0;
    }

    /**
     * currentState starts at -1, which no case in paint draws. Nothing appears until a state has
     * been requested and switchState has run.
     */
    public MainCanvas(final GameCanvas gameCanvas) {
        new StringBuffer(" \u8857\u673a\u6a21\u5f0f  \u6b7b\u4ea1\u6a21\u5f0f  \u6311\u6218\u6a21\u5f0f  \u7ec3\u4e60\u6a21\u5f0f  \u7ee7\u7eed\u6e38\u620f  \u6e38\u620f\u9009\u9879 \u5929\u5730\u6e38 \u4e13\u533a \u56de\u4e3b\u83dc\u5355  \u5f00\u59cb\u6e38\u620f  \u9000\u51fa\u6e38\u620f  \u6e38\u620f\u5e2e\u52a9  \u5bf9\u6218\u7ec8\u6b62  \u64cd\u4f5c\u8bf4\u660e UCWeb ");
        MainCanvas.currentState = -1;
    }

    /**
     * Must run before initScreens, which uses the BattleScene built here. It reads the settings
     * record, then reads the 'r' resource file in a fixed order: overlay data, background image,
     * character texts and four help pages. Because each readBlock call takes no index, changing
     * this order would hand each consumer a different block.
     */
    public final void load() throws IOException {
        // The records must be loaded before readByte can report the first-run flag.
        GameCanvas.loadRecords();
        this.overlay = new OverlayMenu(this);
        // Byte 1 at 0 marks a first run. The defaults are written together with the flag, so later
        // starts take the else branch and read them back.
        if (GameCanvas.readByte(1) == 0) {
            GameCanvas.volume = 48;
            MainCanvas.difficulty = 2;
            MainCanvas.soundMode = 0;
            GameCanvas.writeByte((byte) 1, 1);
            GameCanvas.writeByte((byte) GameCanvas.volume, 33);
            GameCanvas.writeByte((byte) MainCanvas.difficulty, 49);
            GameCanvas.writeByte((byte) MainCanvas.soundMode, 65);
            GameCanvas.saveRecords();
        }
        else {
            // The 0xFF mask turns a negative byte value back into the range 0 to 255. For example,
            // a byte read as -56 becomes 200.
            GameCanvas.volume = (0xFF & GameCanvas.readByte(33));
            MainCanvas.difficulty = GameCanvas.readByte(49);
            MainCanvas.soundMode = GameCanvas.readByte(65);
        }
        this.battle = new BattleScene(this);
        ScriptInterpreter.allocate();
        final ResourceFile resourceFile = new ResourceFile('r', 0, 0);
        this.overlay.load(resourceFile);
        this.background = resourceFile.readImage();
        this.characterTexts = new TextTable(resourceFile.readBlock());
        this.helpPages = new TextTable[4];
        // Exactly four pages are read, one per help page the cursor can reach.
        for (int i = 0; i < 4; ++i) {
            this.helpPages[i] = new TextTable(resourceFile.readBlock());
        }
        resourceFile.close();
    }

    /**
     * Needs load to have run first, because it stores the image bank into the BattleScene created
     * there. It also creates the ten-entry particle arrays used by drawParticles and cleared in
     * switchState.
     */
    public final void initScreens() throws IOException {
        this.resources = new ResourceFile('s', 88, 22);
        this.resources.close();
        this.battle.imageBank = this.resources;
        this.titleMusic = new Panel(0);
        MainCanvas.hitSound = new Panel(101);
        MainCanvas.hitSound2 = new Panel(102);
        MainCanvas.selectSound = new Panel(3);
        MainCanvas.startSound = new Panel(4);
        MainCanvas.winSound = new Panel(5);
        MainCanvas.adjustSound = new Panel(6);
        MainCanvas.loseSound = new Panel(7);
        MainCanvas.navigateSound = new Panel(8);
        MainCanvas.burstSound = new Panel(9);
        this.particleX = new int[10];
        this.particleY = new int[10];
        this.particleLife = new int[10];
    }

    /**
     * Applies a pending request, if there is one, and runs the entry set-up of the new state. With
     * no request it returns at once, so it can be called on every frame.
     */
    public final void switchState() {
        if (MainCanvas.pendingState < 0) {
            return;
        }
        // previousState is set before currentState changes, so the screens that return to their
        // caller go back to the state they were opened from.
        MainCanvas.previousState = MainCanvas.currentState;
        MainCanvas.currentState = MainCanvas.pendingState;
        MainCanvas.pendingState = -1;
        // Both shared counters restart at 0 for every state, and each screen relies on that for
        // its first frame.
        MainCanvas.frameCounter = 0;
        MainCanvas.scrollOffset = 0;
        switch (MainCanvas.currentState) {
            case 0: {
                GameCanvas.playMusic(this.titleMusic);
                this.cursor = 0;
                return;
            }
            // These menu states restart at their first entry each time they are entered.
            case 2:
            case 3:
            case 8:
            case 20: {
                this.cursor = 0;
                return;
            }
            // Only the scroll is reset here, not cursor. A caller can set cursor first to open a
            // chosen page: the main menu opens page 0 this way and the in-battle menu opens page
            // 2.
            case 4: {
                this.scrollRow = 0;
                return;
            }
            // These states keep whatever cursor value they arrive with.
            case 7:
            case 16:
            case 17:
            case 18:
            case 19: {
                return;
            }
            case 21: {
                for (int i = 0; i < 10; ++i) {
                    this.particleLife[i] = 0;
                }
                // The win sound plays when losingSide() is 1; any other value plays the lose
                // sound.
                GameCanvas.playSound((this.battle.losingSide() == 1) ? MainCanvas.winSound : MainCanvas.loseSound);
                return;
            }
            case 22: {
                this.cursor = 0;
                this.choosingHero = true;
                // A fresh slotAnim and choosingHero set to true start the select screen at slot 0
                // with no slide running.
                this.slotAnim = new byte[6];
                return;
            }
            case 24: {
                // Resets the image bank. Setting cursor to 0 selects the four-phase branch of the
                // intro, with frameCounter already at 0 for phase 0.
                this.resources.reset();
                this.cursor = 0;
                for (int i = 0; i < 10; ++i) {
                    this.particleLife[i] = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Queues a state for the next switchState call. Another request made before then replaces it.
     */
    public static void requestState(final int pendingState) {
        MainCanvas.pendingState = pendingState;
    }

    /**
     * Draws a soft-key label at the bottom left of the screen, at x 6 and y 301, with anchor 20
     * (TOP|LEFT).
     */
    public static void drawLeftLabel(final String s, final int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(s, 6, 301, 20);
    }

    /**
     * Mirrors drawLeftLabel. Anchor 24 is TOP|RIGHT, so the text ends 6 px from the 240-px right
     * edge.
     */
    public static void drawRightLabel(final String s, final int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(s, 240 - 6, 301, 24);
    }

    /**
     * Draws one frame of the current state and handles that frame's key in the same pass. State
     * changes are only requested here, so this frame is still drawn in the old state. While any
     * overlay is active, only the overlay is painted and the state's keys are not read.
     */
    public final void paint(final Graphics graphics) {
        if (OverlayMenu.activeCount > 0) {
            this.overlay.paint(graphics);
            return;
        }
        switch (MainCanvas.currentState) {
            case 0: {
                // Any lastKey other than 268435455 counts as a press: the title sound stops and
                // the main menu is requested.
                if (GameCanvas.lastKey != 268435455) {
                    GameCanvas.stopSound();
                    MainCanvas.pendingState = 2;
                }
                this.drawTopBar(GameCanvas.graphics);
                // frameCounter runs from 0 to 15. Frames 0 to 2 show images 72 to 74, frames 3 to
                // 9 keep image 74, and frames 10 to 15 show nothing, which makes the prompt blink.
                if (MainCanvas.frameCounter < 10) {
                    GameCanvas.graphics.drawImage(this.resources.getImage((MainCanvas.frameCounter < 3) ? (72 + MainCanvas.frameCounter) : 74), 70, 291, 20);
                }
                GameCanvas.graphics.drawImage(this.resources.getImage(71), 120, 295, 17);
                MainCanvas.frameCounter = ++MainCanvas.frameCounter & 0xF;
                return;
            }
            case 2: {
                // action stays -1 unless a confirm key was pressed, and -1 matches no action below.
                int action = -1;
                switch (GameCanvas.lastKey) {
                    case -6:
                    case -5:
                    case 53: {
                        // Reads the 4-bit field of 617048 at the cursor. drawMenuRow uses the same
                        // constant to pick labels, so each entry's action code is also its label's
                        // offset from image 42.
                        action = 617048 >> (this.cursor << 2) & 0xF;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.drawTopBar(graphics);
                // Five entries. drawMenuRow handles left and right itself, so this state reads
                // only the confirm keys.
                this.drawMenuRow(graphics, 295, 5, 617048);
                switch (action) {
                    case 5: {
                        GameCanvas.playSound(MainCanvas.selectSound);
                        MainCanvas.pendingState = 3;
                        break;
                    }
                    // Actions 6, 9 and 13 open the same overlay and differ only in the returnState
                    // stored on it. MenuCursor.position is reset first, so the overlay opens at
                    // its first entry.
                    case 6: {
                        MenuCursor.position = 0;
                        this.overlay.returnState = 6;
                        OverlayMenu.show(OverlayMenu.LINKS);
                        break;
                    }
                    case 8: {
                        GameCanvas.playSound(MainCanvas.selectSound);
                        MainCanvas.pendingState = 8;
                        break;
                    }
                    case 9: {
                        MenuCursor.position = 0;
                        this.overlay.returnState = 262;
                        OverlayMenu.show(OverlayMenu.LINKS);
                        break;
                    }
                    case 10: {
                        GameCanvas.playSound(MainCanvas.selectSound);
                        // Help opens on page 0 because cursor is set here, and switchState does
                        // not change cursor when entering state 4.
                        this.cursor = 0;
                        MainCanvas.pendingState = 4;
                        break;
                    }
                    case 13: {
                        MenuCursor.position = 0;
                        this.overlay.returnState = 255;
                        OverlayMenu.show(OverlayMenu.LINKS);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            // Settings screen. Entered from state 2, it offers three rows: volume, difficulty and
            // sound mode. Entered from anywhere else, the two lower rows are covered by a white
            // box and up and down are ignored, so only volume, at cursor 0, can change.
            case 3: {
                GameCanvas.fillBackground(16113834);
                GameCanvas.graphics.drawImage(this.resources.getImage(9), 0, 290, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(9), 120, 290, 20);
                GameCanvas.graphics.drawImage(this.resources.getImage(8), 0, 0, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(8), 120, 0, 20);
                this.drawBackdrop(graphics, 102, 240);
                graphics.drawImage(this.resources.getImage(65), 40, 118, 20);
                // The arrows mark the current row. At 27 px per row, cursor 0, 1 and 2 sit at y
                // 118, 145 and 172, the same y values used for the three value images.
                GameCanvas.drawImage(this.resources.getImage(4), 116, 118 + 27 * this.cursor, 6);
                GameCanvas.drawImage(this.resources.getImage(4), 177, 118 + 27 * this.cursor, 5);
                MainCanvas.frameCounter = ++MainCanvas.frameCounter & 0x7;
                if (MainCanvas.previousState == 2) {
                    // difficulty selects a 17-px band of image 40 (offsets 0, 17 and 34), and
                    // soundMode selects a 15-px band of image 23.
                    GameCanvas.drawClippedImage(this.resources.getImage(40), 140, 145, 0, MainCanvas.difficulty * 17, 31, 17);
                    GameCanvas.drawClippedImage(this.resources.getImage(23), 148, 172, 0, MainCanvas.soundMode * 15, 13, 15);
                }
                else {
                    graphics.setColor(16777215);
                    graphics.fillRect(40, 145, 77, 45);
                }
                // The bar width is 7 px per step of 16. For example, volume 48 gives 3 steps,
                // which is 21 px; the maximum of 80 gives 35 px.
                GameCanvas.drawClippedImage(this.resources.getImage(85), 140, 118, 0, 0, 7 * (GameCanvas.volume / 16), 18);
                graphics.drawImage(this.resources.getImage(6), 15, 310, 3);
                switch (GameCanvas.lastKey) {
                    case -6:
                    case -5:
                    case 53: {
                        // Confirm writes all three settings to the records before returning to the
                        // state this screen was opened from.
                        GameCanvas.playSound(MainCanvas.selectSound);
                        saveSettings();
                        MainCanvas.pendingState = MainCanvas.previousState;
                        break;
                    }
                    case -4:
                    case 54: {
                        switch (this.cursor) {
                            case 0: {
                                // volume moves in steps of 16 and is clamped to 0 to 80, which
                                // keeps the bar above within 0 to 5 steps.
                                GameCanvas.volume += 16;
                                if (GameCanvas.volume > 80) {
                                    GameCanvas.volume = 80;
                                }
                                break;
                            }
                            case 1: {
                                // Difficulty stops at 2 here and at 0 on the left key; it does not
                                // wrap.
                                if (MainCanvas.difficulty < 2) {
                                    ++MainCanvas.difficulty;
                                }
                                break;
                            }
                            case 2: {
                                // Right always sets 1 and left always sets 0, so this screen never
                                // gives soundMode any other value.
                                MainCanvas.soundMode = 1;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // The adjust sound plays even when the value is already at its limit and
                        // does not change.
                        GameCanvas.playSound(MainCanvas.adjustSound);
                        break;
                    }
                    case -3:
                    case 52: {
                        switch (this.cursor) {
                            case 0: {
                                GameCanvas.volume -= 16;
                                if (GameCanvas.volume < 0) {
                                    GameCanvas.volume = 0;
                                }
                                break;
                            }
                            case 1: {
                                if (MainCanvas.difficulty > 0) {
                                    --MainCanvas.difficulty;
                                }
                                break;
                            }
                            case 2: {
                                MainCanvas.soundMode = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        GameCanvas.playSound(MainCanvas.adjustSound);
                        break;
                    }
                    case -2:
                    case 56: {
                        if (MainCanvas.previousState == 2) {
                            // The cursor moves only when the screen was entered from the main
                            // menu. Otherwise it stays on the volume row.
                            this.cursor = GameCanvas.wrapIncrement(this.cursor, 3, false);
                            GameCanvas.playSound(MainCanvas.navigateSound);
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (MainCanvas.previousState == 2) {
                            this.cursor = GameCanvas.wrapDecrement(this.cursor, 3, false);
                            GameCanvas.playSound(MainCanvas.navigateSound);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 4: {
                // count is read before the keys, so the scroll limit below uses the page currently
                // shown.
                int count = this.helpPages[this.cursor].count;
                // Up and down found in pressedKey are copied into lastKey, so they are handled on
                // every frame pressedKey reports them and a held key keeps scrolling.
                switch (GameCanvas.pressedKey) {
                    case -2:
                    case -1:
                    case 50:
                    case 56: {
                        GameCanvas.lastKey = GameCanvas.pressedKey;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                switch (GameCanvas.lastKey) {
                    case -7: {
                        // Key -7 leaves help for the state it was opened from.
                        MainCanvas.pendingState = MainCanvas.previousState;
                        break;
                    }
                    case -4:
                    case 54: {
                        this.scrollRow = 0;
                        // Turning the page wraps over the four pages and resets the scroll, so the
                        // new page starts at its top.
                        this.cursor = GameCanvas.wrapIncrement(this.cursor, 4, false);
                        break;
                    }
                    case -3:
                    case 52: {
                        this.cursor = GameCanvas.wrapDecrement(this.cursor, 4, false);
                        this.scrollRow = 0;
                        break;
                    }
                    case -2:
                    case 56: {
                        // Fourteen rows fit on screen (y 25 to 259 in 18-px steps), so scrolling
                        // stops once the last row is visible. For a 20-row page, scrollRow stops
                        // at 6 and rows 6 to 19 are shown.
                        if (this.scrollRow + 13 < count - 1) {
                            ++this.scrollRow;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (this.scrollRow > 0) {
                            --this.scrollRow;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Left and right may have turned the page.
                count = this.helpPages[this.cursor].count;
                graphics.setColor(16113834);
                graphics.fillRect(0, 0, 240, 320);
                GameCanvas.graphics.drawImage(this.resources.getImage(9), 0, 290, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(9), 120, 290, 20);
                GameCanvas.graphics.drawImage(this.resources.getImage(8), 0, -23, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(8), 120, -23, 20);
                graphics.setColor(0);
                // helpTitles holds four characters per help page, so page p takes characters 4p to
                // 4p+3.
                graphics.drawSubstring(MainCanvas.helpTitles, this.cursor << 2, 4, 120, 2, 17);
                GameCanvas.drawImage(this.resources.getImage(4), 8, 4, 6);
                GameCanvas.drawImage(this.resources.getImage(4), 209, 4, 5);
                int y = 25;
                graphics.setColor(0);
                int row = this.scrollRow;
                // Rows are drawn while they exist and while y is at most 269.
                while (row < count && y <= 269) {
                    graphics.drawString(this.helpPages[this.cursor].get(row), 10, y, 20);
                    y += 18;
                    ++row;
                }
                // The up arrow appears whenever the page is scrolled away from its first row.
                if (this.scrollRow > 0) {
                    GameCanvas.drawImage(this.resources.getImage(4), 225, 25, 0);
                }
                // After the loop, row < count means rows remain below, so the down arrow is drawn.
                if (row < count) {
                    GameCanvas.drawImage(this.resources.getImage(4), 225, 265, 1);
                }
                graphics.drawImage(this.resources.getImage(5), 225, 310, 3);
                return;
            }
            case 5: {
                return;
            }
            // Pause screen. Key -7 quits to the main menu, and confirm resumes the state that was
            // paused. It paints only the title strip at y 142 and the soft-key band at y 299; the
            // rest of the screen is not cleared.
            case 6: {
                switch (GameCanvas.lastKey) {
                    case -7: {
                        MainCanvas.pendingState = 2;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        MainCanvas.pendingState = MainCanvas.previousState;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                graphics.setColor(16113834);
                graphics.fillRect(0, 142, 240, 20);
                graphics.fillRect(0, 299, 240, 20);
                graphics.setColor(0);
                graphics.drawString("\u6682        \u505c", 120, 143, 17);
                drawLeftLabel("\u7ee7\u7eed", 0);
                drawRightLabel("\u9000\u51fa", 0);
                return;
            }
            // Sound on/off prompt. Confirm saves the settings and goes to the title state 0. Right
            // sets volume to 0, and left restores the stored volume.
            case 7: {
                GameCanvas.fillBackground(16113834);
                GameCanvas.graphics.drawImage(this.resources.getImage(9), 0, 290, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(9), 120, 290, 20);
                GameCanvas.graphics.drawImage(this.resources.getImage(8), 0, 0, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(8), 120, 0, 20);
                switch (GameCanvas.lastKey) {
                    case -6:
                    case -5:
                    case 53: {
                        MainCanvas.pendingState = 0;
                        saveSettings();
                        break;
                    }
                    case -4:
                    case 54: {
                        GameCanvas.volume = 0;
                        break;
                    }
                    case -3:
                    case 52: {
                        // Turning sound back on restores the stored level. If that is also 0, it
                        // uses 48, so "on" never leaves volume at 0.
                        if ((GameCanvas.volume = (0xFF & GameCanvas.readByte(33))) == 0) {
                            GameCanvas.volume = 48;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.drawBackdrop(graphics, 102, 240);
                graphics.setColor(0);
                graphics.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 120, 141, 17);
                graphics.drawString("\u6253\u5f00", 66, 177, 20);
                graphics.drawString("\u5173\u95ed", 156, 177, 20);
                // The marker sits under the right-hand option while volume is 0, and under the
                // left one otherwise.
                graphics.drawImage(this.resources.getImage(64), (GameCanvas.volume == 0) ? 138 : 48, 178, 20);
                graphics.drawImage(this.resources.getImage(6), 15, 310, 3);
                return;
            }
            case 8: {
                // n3 is the confirmed field, or -1 when no confirm key was pressed. Key -7 returns
                // to the main menu.
                int n3 = -1;
                switch (GameCanvas.lastKey) {
                    case -7: {
                        MainCanvas.pendingState = 2;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        n3 = 471568 >> (this.cursor << 2) & 0xF;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.drawTopBar(graphics);
                // Five entries, with labels taken from 471568, the same constant that gives n3.
                this.drawMenuRow(graphics, 295, 5, 471568);
                int n4 = 0;
                // n4 is a record index: 6, 7 or 8 for fields 0, 1 and 2, else 0. The counter at
                // that index of block 404 must be nonzero before the field can start.
                switch (471568 >> (this.cursor << 2) & 0xF) {
                    case 0: {
                        n4 = 6;
                        break;
                    }
                    case 1: {
                        n4 = 7;
                        break;
                    }
                    case 2: {
                        n4 = 8;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Fields 0 to 3 start character select. A locked field opens overlay n4 instead
                // and does not change the mode. Field 7 goes back to the main menu.
                switch (n3) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        if (n4 > 0 && GameCanvas.readPacked(404, n4) == 0) {
                            this.overlay.enter(n4, false, false);
                            break;
                        }
                        GameCanvas.playSound(MainCanvas.selectSound);
                        // The selected field, 0 to 3, becomes the battle mode that states 21 and
                        // 22 test.
                        this.battle.mode = n3;
                        MainCanvas.pendingState = 22;
                        break;
                    }
                    case 7: {
                        GameCanvas.playSound(MainCanvas.selectSound);
                        MainCanvas.pendingState = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 9: {
                return;
            }
            // Battle state. BattleScene updates and draws the fight. cursor cycles from 0 to 7, so
            // the two corner icons sit 1 px lower on 2 of every 8 frames.
            case 16: {
                this.cursor++;
                this.cursor &= 0x7;
                this.battle.update();
                this.battle.render(graphics);
                graphics.drawImage(this.resources.getImage(0), 1, 314 + ((this.cursor < 2) ? 1 : 0), 20);
                graphics.drawImage(this.resources.getImage(0), 230, 314 + ((this.cursor < 2) ? 1 : 0), 20);
                return;
            }
            case 17: {
                // Runs for a single frame. It sets up the battle with the chosen hero, the
                // opponent from the 4-bit field of opponentOrder at opponentsBeaten, and a char
                // from randomRange(97, 99), then plays the start sound and requests the intro.
                this.battle.setupBattle(this.battle.selectedIndex, this.battle.opponentOrder >> (this.battle.opponentsBeaten << 2) & 0xF, (char)GameCanvas.randomRange(97, 99));
                GameCanvas.playSound(MainCanvas.startSound);
                MainCanvas.pendingState = 24;
                return;
            }
            case 18: {
                GameCanvas.fillBackground(0);
                this.battle.drawBackdrop(0, 0);
                GameCanvas.graphics.drawImage(this.resources.getImage(9), 0, 290, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(9), 120, 290, 20);
                GameCanvas.graphics.drawImage(this.resources.getImage(8), 0, 0, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(8), 120, 0, 20);
                // spawned may be null. When it is set, it is drawn behind the left fighter at the
                // same point (120, 257).
                if (this.battle.spawned != null) {
                    this.battle.spawned.draw(120, 257);
                    this.battle.spawned.update();
                }
                this.battle.leftFighter.draw(120, 257);
                this.battle.leftFighter.update();
                switch (GameCanvas.lastKey) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: {
                        // Confirm or key -7 ends this screen through resetBoard(2, true).
                        this.battle.resetBoard(2, true);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 19: {
                return;
            }
            // In-battle menu drawn over the battle backdrop. Key -7 and action 4 resume state 16,
            // action 5 opens settings, action 11 resets the board, and action 12 opens help.
            case 20: {
                int action = -1;
                switch (GameCanvas.lastKey) {
                    case -7: {
                        MainCanvas.pendingState = 16;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // The action is the 4-bit field of 46532 at the cursor. The four-entry row
                        // below uses the same constant for its labels.
                        action = 46532 >> (this.cursor << 2) & 0xF;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.battle.drawBackdrop(this.battle.scrollX, 0);
                this.battle.drawHud(0);
                this.drawMenuRow(graphics, 124, 4, 46532);
                switch (action) {
                    case 4: {
                        GameCanvas.playSound(MainCanvas.selectSound);
                        MainCanvas.pendingState = 16;
                        break;
                    }
                    case 5: {
                        GameCanvas.playSound(MainCanvas.selectSound);
                        MainCanvas.pendingState = 3;
                        break;
                    }
                    case 11: {
                        GameCanvas.playSound(MainCanvas.selectSound);
                        this.battle.resetBoard(2, true);
                        break;
                    }
                    case 12: {
                        // cursor survives into help because switchState resets only scrollRow for
                        // state 4, so help opens on page 2.
                        this.cursor = 2;
                        GameCanvas.playSound(MainCanvas.selectSound);
                        MainCanvas.pendingState = 4;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            // Result screen in two phases: a black wipe while scrollOffset is 0 or more, then the
            // result picture once the wipe has set it to -1.
            case 21: {
                if (this.waveHeights == null) {
                    this.waveHeights = new int[244];
                }
                if (MainCanvas.scrollOffset >= 0) {
                    graphics.setColor(0);
                    int finished = 1;
                    for (int j = 0; j < 244; ++j) {
                        // Each row grows by randomRange(10, 20 + bonus), where bonus is (122 -
                        // |122 - j|) / 2. The bonus is 0 at rows 0 and 243 and 61 at the centre
                        // row 122, so the middle fills fastest.
                        this.waveHeights[j] += GameCanvas.randomRange(10, 20 + (122 - Math.abs(122 - j)) / 2);
                        // finished stays 1 only if every row has reached 240. Rows in the band 143
                        // to 177 must also reach 480, which lets the coloured second pass cross
                        // the screen there.
                        finished &= ((this.waveHeights[j] >= 240) ? 1 : 0);
                        // Rows are drawn at y j + 46, so the 244 rows cover y 46 to 289.
                        graphics.drawLine(0, j + 46, Math.min(239, this.waveHeights[j]), j + 46);
                        if (GameCanvas.isInRange(j + 46, 143, 177)) {
                            finished &= ((this.waveHeights[j] >= 480) ? 1 : 0);
                            if (this.waveHeights[j] > 240) {
                                graphics.setColor(1449170);
                                graphics.drawLine(0, j + 46, Math.min(239, this.waveHeights[j] - 240), j + 46);
                                graphics.setColor(0);
                            }
                        }
                    }
                    if (finished != 0) {
                        MainCanvas.scrollOffset = -1;
                    }
                }
                else {
                    GameCanvas.fillBackground(0);
                    this.drawParticles(graphics);
                    // Fighter portraits use images 17 + characterId, the same large images the
                    // select screen shows for each slot.
                    GameCanvas.graphics.drawImage(this.resources.getImage(17 + this.battle.leftFighter.characterId), 20, 147, 20);
                    GameCanvas.drawImageAnchored(this.resources.getImage(17 + this.battle.rightFighter.characterId), 196, 147, 20);
                    // Image 86 is placed over the right fighter when losingSide() is 1, and over
                    // the left fighter otherwise.
                    graphics.drawImage(this.resources.getImage(86), ((this.battle.losingSide() == 1) ? 196 : 20) + 12, 160, 3);
                    graphics.drawImage(this.resources.getImage(30), 120, 160, 3);
                }
                GameCanvas.graphics.drawImage(this.resources.getImage(9), 0, 290, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(9), 120, 290, 20);
                GameCanvas.graphics.drawImage(this.resources.getImage(8), 0, 0, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(8), 120, 0, 20);
                // The prompt and the confirm icon appear only in mode 0 when losingSide() is -1.
                // In that case confirm enters overlay 9.
                if (this.battle.mode == 0 && this.battle.losingSide() == -1) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u8981\u590d\u6d3b\u5417?", 120, 290, 33);
                    graphics.drawImage(this.resources.getImage(6), 15, 310, 3);
                }
                switch (GameCanvas.lastKey) {
                    case -7: {
                        // Dropping the array makes the next visit to this screen start its wipe
                        // from zero.
                        this.waveHeights = null;
                        // A losingSide() of 1 advances to the next opponent; any other value
                        // resets the board.
                        if (this.battle.losingSide() == 1) {
                            this.battle.nextOpponent();
                        }
                        else {
                            this.battle.resetBoard(2, true);
                        }
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        this.waveHeights = null;
                        if (this.battle.losingSide() == 1) {
                            this.battle.nextOpponent();
                        }
                        else if (this.battle.mode == 0) {
                            // After a loss in mode 0, confirm opens overlay 9, which corresponds
                            // to command 9 in onCommand.
                            this.overlay.enter(9, false, false);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (this.battle.losingSide() == -1) {
                    // The back-key icon at the lower right appears only while losingSide() is -1.
                    graphics.drawImage(this.resources.getImage(5), 225, 310, 3);
                }
                return;
            }
            case 22: {
                // Bit 0 of n6 is always set, and bit k is set when the counter at index k of block
                // 404 is nonzero. Confirming a slot whose bit is clear opens an overlay instead of
                // picking it.
                int n6 = 1;
                for (int k = 1; k < 6; ++k) {
                    n6 |= ((GameCanvas.readPacked(404, k + 1 - 1) == 0) ? 0 : (1 << k));
                }
                GameCanvas.fillBackground(16113834);
                // Five 48-px tiles fill the 240-px width.
                for (int l = 0; l < 5; ++l) {
                    graphics.drawImage(this.resources.getImage(75), l * 48, 46, 20);
                }
                GameCanvas.graphics.drawImage(this.resources.getImage(9), 0, 290, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(9), 120, 290, 20);
                GameCanvas.graphics.drawImage(this.resources.getImage(8), 0, 0, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(8), 120, 0, 20);
                this.drawBackdrop(graphics, 165, 240);
                // The slide offset moves 8 px toward 0 on each frame.
                if (MainCanvas.scrollOffset > 0) {
                    MainCanvas.scrollOffset -= 8;
                }
                if (MainCanvas.scrollOffset < 0) {
                    MainCanvas.scrollOffset += 8;
                }
                // Slots are laid out right to left, 41 px apart, starting from x 220 plus the
                // offsets. With both counters at 0, slot 0 sits at 220, slot 1 at 179, and slot 5
                // at 15.
                int x = 220 + MainCanvas.frameCounter * 41 + MainCanvas.scrollOffset;
                for (int slot = 0; slot < 6; ++slot, x -= 41) {
                    if (this.slotAnim[slot] > 0) {
                        --this.slotAnim[slot];
                    }
                    if (this.slotAnim[slot] < 0) {
                        ++this.slotAnim[slot];
                    }
                    // A slot whose 20-px half-width would pass the right edge is not drawn. Once a
                    // slot is past x -20 on the left, the loop stops, because the remaining slots
                    // lie further left.
                    if (x + 20 > 240) {
                        if (slot == this.cursor && MainCanvas.frameCounter > 0 && MainCanvas.scrollOffset == 0) {
                            --MainCanvas.frameCounter;
                            MainCanvas.scrollOffset = 41;
                        }
                    }
                    else {
                        if (x < -20) {
                            if (slot <= this.cursor && MainCanvas.frameCounter < 0 && MainCanvas.scrollOffset == 0) {
                                ++MainCanvas.frameCounter;
                                MainCanvas.scrollOffset = -41;
                            }
                            break;
                        }
                        // A settled slot draws its base image, clipped to the band from y 61 to
                        // 81, then either the large image 17 + slot for the cursor or the small
                        // image 58 + slot.
                        if (this.slotAnim[slot] == 0) {
                            graphics.setClip(0, 61, 240, 21);
                            graphics.drawImage(this.resources.getImage(16), x + 1, 58, 17);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(this.resources.getImage(10), x - 13, 75, 20);
                            // While the opponent is being chosen in mode 2, the already chosen
                            // hero keeps its large image and is marked with image 64.
                            if (this.battle.mode == 2 && !this.choosingHero && this.battle.selectedIndex == slot) {
                                graphics.drawImage(this.resources.getImage(slot + 17), x, 99, 17);
                                graphics.drawImage(this.resources.getImage(64), x, 99, 33);
                            }
                            else if (this.cursor == slot) {
                                graphics.drawImage(this.resources.getImage(slot + 17), x, 99, 17);
                            }
                            else {
                                graphics.drawImage(this.resources.getImage(slot + 58), x, 89, 17);
                            }
                        }
                        else {
                            graphics.setClip(0, 61, 240, 21);
                            // While a slot is sliding, its base bobs by slotAnim % 3. The frame
                            // index is the 4-bit field at |slotAnim| of one of two packed
                            // constants, chosen by the sign, and a third constant gives that
                            // frame's x shift.
                            graphics.drawImage(this.resources.getImage(16), x + 1, 58 + this.slotAnim[slot] % 3, 17);
                            graphics.setClip(0, 0, 240, 320);
                            final int frame = (int)(((this.slotAnim[slot] > 0) ? (1193280L >>> (this.slotAnim[slot] << 2)) : (4534800L >>> this.slotAnim[slot] * -4)) & 0xFL);
                            graphics.drawImage(this.resources.getImage(frame + 10), x - (6960813 >> (frame << 2) & 0xF), 75, 20);
                        }
                    }
                }
                MainCanvas.frameCounter = GameCanvas.clamp(MainCanvas.frameCounter, 0, 0);
                // Portrait and details are drawn only once the cursor's slot has settled.
                if (this.slotAnim[this.cursor] == 0) {
                    graphics.drawImage(this.resources.getImage(79 + this.cursor), 14, 246, 20);
                    graphics.setColor(0);
                    // characterTexts holds three entries per character; entries cursor*3+1 and
                    // cursor*3+2 are shown here. With six characters it needs at least 18 entries.
                    final String value = this.characterTexts.get(this.cursor * 3 + 1);
                    for (int i = 0; i < value.length(); ++i) {
                        graphics.drawChar(value.charAt(i), 211, 178 + i * 18, 17);
                    }
                    final String value2 = this.characterTexts.get(this.cursor * 3 + 2);
                    for (int i = 0; i < value2.length(); ++i) {
                        graphics.drawChar(value2.charAt(i), 181, 178 + i * 18, 17);
                    }
                    graphics.drawChar('\u653b', 151, 178, 17);
                    graphics.drawChar('\u9632', 121, 178, 17);
                    // Each icon column holds the count given by the 4-bit field of a packed
                    // constant at the cursor, one column under each of the two characters drawn
                    // above.
                    for (int i = 0; i < (4338740 >> (this.cursor << 2) & 0xF); ++i) {
                        graphics.drawImage(this.resources.getImage(87), 151, 195 + i * 15, 17);
                    }
                    for (int i = 0; i < (5521971 >> (this.cursor << 2) & 0xF); ++i) {
                        graphics.drawImage(this.resources.getImage(87), 121, 195 + i * 15, 17);
                    }
                }
                graphics.drawImage(this.resources.getImage(5), 225, 310, 3);
                // Keys are read only when no slide offset is pending.
                if (MainCanvas.scrollOffset == 0) {
                    switch (GameCanvas.lastKey) {
                        case -7: {
                            GameCanvas.playSound(MainCanvas.selectSound);
                            MainCanvas.pendingState = 8;
                            break;
                        }
                        case -6:
                        case -5:
                        case 53: {
                            // A slot still sliding cannot be confirmed.
                            if (this.slotAnim[this.cursor] == 0) {
                                if ((1 << this.cursor & n6) == 0) {
                                    // 1 + cursor - 1 equals cursor. Slot 0 never reaches this
                                    // line, because bit 0 of n6 is always set.
                                    this.overlay.enter(1 + this.cursor - 1, false, false);
                                    return;
                                }
                                GameCanvas.playSound(MainCanvas.selectSound);
                                // Mode 2 takes two picks. The first confirm stores the hero in
                                // selectedIndex; the second picks the opponent and starts the
                                // battle. Other modes take one pick, with -1 as the second
                                // argument.
                                if (this.battle.mode == 2) {
                                    if (this.choosingHero) {
                                        this.battle.selectedIndex = this.cursor;
                                        this.choosingHero = false;
                                        break;
                                    }
                                    this.battle.chooseOpponents(this.battle.selectedIndex, this.cursor);
                                    MainCanvas.pendingState = 17;
                                    break;
                                }
                                this.battle.chooseOpponents(this.cursor, -1);
                                MainCanvas.pendingState = 17;
                            }
                            break;
                        }
                        case -4:
                        // Right moves to the lower-numbered slot, which lies further right. The
                        // slot being left gets -9 and the new one -7, and left uses +9 and +7.
                        // Each counts one step toward 0 per frame.
                        case 54: {
                            if (this.slotAnim[this.cursor] == 0) {
                                this.slotAnim[this.cursor] = -9;
                            }
                            this.cursor = GameCanvas.wrapDecrement(this.cursor, 6, false);
                            GameCanvas.playSound(MainCanvas.navigateSound);
                            if (this.slotAnim[this.cursor] == 0) {
                                this.slotAnim[this.cursor] = -7;
                            }
                            break;
                        }
                        case -3:
                        case 52: {
                            if (this.slotAnim[this.cursor] == 0) {
                                this.slotAnim[this.cursor] = 9;
                            }
                            this.cursor = GameCanvas.wrapIncrement(this.cursor, 6, false);
                            GameCanvas.playSound(MainCanvas.navigateSound);
                            if (this.slotAnim[this.cursor] == 0) {
                                this.slotAnim[this.cursor] = 7;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // The heading is drawn four times in black, offset 1 px in each direction, and
                // once in white on top, which gives outlined text. The text differs between the
                // hero pick and the opponent pick.
                if (this.choosingHero) {
                    graphics.setColor(0);
                    graphics.drawString("\u9009\u62e9\u89d2\u8272", 119, 1, 17);
                    graphics.drawString("\u9009\u62e9\u89d2\u8272", 121, 1, 17);
                    graphics.drawString("\u9009\u62e9\u89d2\u8272", 120, 0, 17);
                    graphics.drawString("\u9009\u62e9\u89d2\u8272", 120, 2, 17);
                    graphics.setColor(16777215);
                    graphics.drawString("\u9009\u62e9\u89d2\u8272", 120, 1, 17);
                    return;
                }
                graphics.setColor(0);
                graphics.drawString("\u9009\u62e9\u5bf9\u624b", 119, 1, 17);
                graphics.drawString("\u9009\u62e9\u5bf9\u624b", 121, 1, 17);
                graphics.drawString("\u9009\u62e9\u5bf9\u624b", 120, 0, 17);
                graphics.drawString("\u9009\u62e9\u5bf9\u624b", 120, 2, 17);
                graphics.setColor(16777215);
                graphics.drawString("\u9009\u62e9\u5bf9\u624b", 120, 1, 17);
                break;
            }
            case 23: {
                // Delegates to BattleScene; this state draws nothing itself.
                this.battle.checkRoundEnd();
                return;
            }
            // Versus intro. With cursor at 0, it runs a four-phase animation held in frameCounter:
            // the bits from 16 up give the phase, and the low bits give the progress within it.
            case 24: {
                GameCanvas.fillBackground(0);
                if (this.cursor > 0) {
                    MainCanvas.frameCounter >>= 1;
                    GameCanvas.graphics.drawImage(this.battle.stagePack.stageImage, -40 - MainCanvas.frameCounter, 48, 20);
                    GameCanvas.drawImageAnchored(this.battle.stagePack.stageImage, 120 + MainCanvas.frameCounter, 48, 20);
                    if ((MainCanvas.scrollOffset = (++MainCanvas.scrollOffset & 0xF)) < 10) {
                        if (MainCanvas.scrollOffset < 2) {
                            graphics.drawImage(this.resources.getImage(72 + MainCanvas.scrollOffset), 136, 267, 20);
                        }
                        else {
                            graphics.drawImage(this.resources.getImage(74), 136, 267, 20);
                            graphics.drawImage(this.resources.getImage(41), 136 + 15, 269, 20);
                        }
                    }
                }
                else {
                    this.drawParticles(graphics);
                    switch (MainCanvas.frameCounter & 0xF0000) {
                        // Phase 0 slides the portraits in, with the low 16 bits growing by 60 each
                        // frame. The values go 0, then 60, then 120, which jumps to phase 1 at
                        // 65536.
                        case 0: {
                            GameCanvas.graphics.drawImage(this.resources.getImage(17 + this.battle.leftFighter.characterId), MainCanvas.frameCounter & 0xFFFF, 147, 20);
                            GameCanvas.drawImageAnchored(this.resources.getImage(17 + this.battle.rightFighter.characterId), 240 - (MainCanvas.frameCounter & 0xFFFF) - 24, 147, 20);
                            if (((MainCanvas.frameCounter += 60) & 0xFFFF) >= 120) {
                                MainCanvas.frameCounter = 65536;
                            }
                            break;
                        }
                        case 65536: {
                            GameCanvas.graphics.drawImage(this.resources.getImage(17 + this.battle.leftFighter.characterId), 120 - (MainCanvas.frameCounter & 0xFFFF) - 24, 147, 20);
                            GameCanvas.drawImageAnchored(this.resources.getImage(17 + this.battle.rightFighter.characterId), 240 + (MainCanvas.frameCounter & 0xFFFF), 147, 20);
                            // Phase 1 adds 316 per frame and tests the low byte. From 65536, the
                            // next value 65852 has a low byte of 60. The one after, 66168, has
                            // 120, so 65536 is added and phase 2 begins with 632 kept below bit
                            // 16.
                            if (((MainCanvas.frameCounter = MainCanvas.frameCounter + 60 + 256) & 0xFF) >= 120) {
                                MainCanvas.frameCounter += 65536;
                            }
                            break;
                        }
                        case 131072: {
                            GameCanvas.graphics.drawImage(this.resources.getImage(17 + this.battle.leftFighter.characterId), 20, 147, 20);
                            GameCanvas.drawImageAnchored(this.resources.getImage(17 + this.battle.rightFighter.characterId), 196, 147, 20);
                            // Phase 2 adds 256 per frame and tests bits 8 to 11. From 632 (0x278)
                            // the values go 0x378, then 0x478, and 0x400 = 1024 draws image 31 and
                            // jumps to phase 3 at 196608.
                            if (((MainCanvas.frameCounter += 256) & 0xF00) >= 1024) {
                                graphics.drawImage(this.resources.getImage(31), 120, 160, 3);
                                MainCanvas.frameCounter = 196608;
                            }
                            break;
                        }
                        case 196608: {
                            GameCanvas.graphics.drawImage(this.resources.getImage(17 + this.battle.leftFighter.characterId), 20, 147, 20);
                            GameCanvas.drawImageAnchored(this.resources.getImage(17 + this.battle.rightFighter.characterId), 196, 147, 20);
                            graphics.drawImage(this.resources.getImage(30), 120, 160, 3);
                            // Phase 3 keeps image 30 on screen and counts up by 1 per frame.
                            ++MainCanvas.frameCounter;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                GameCanvas.graphics.drawImage(this.resources.getImage(9), 0, 290, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(9), 120, 290, 20);
                GameCanvas.graphics.drawImage(this.resources.getImage(8), 0, 0, 20);
                GameCanvas.drawImageAnchored(this.resources.getImage(8), 120, 0, 20);
                if (this.cursor < 0) {
                    MainCanvas.pendingState = 25;
                }
                // Sixteen frames into phase 3 (196608 + 16), cursor becomes -1. The cursor check
                // above runs before this line, so state 25 is requested on the following frame.
                if (MainCanvas.frameCounter >= 196624) {
                    this.cursor = -1;
                }
                return;
            }
            case 25: {
                // Delegates to BattleScene; this state draws nothing itself.
                this.battle.finishTurn();
                return;
            }
            default: {
                break;
            }
        }
    }

    private void drawTopBar(final Graphics graphics) {
        graphics.drawImage(this.resources.getImage(7), 0, 0, 20);
    }

    /**
     * Draws value from a strip image of digits, each 24 px tall, stacked downward from 0. Each
     * digit gets a 21-px cell, and the image is shifted up by digit × 24 so the clip shows only
     * that digit. HCENTER (1) moves x left by half the width, and RIGHT (8) moves it by the full
     * width. For 123 the width is 63, so a centred draw starts 31 px left. Returns the left edge.
     */
    public static int drawNumber(final Graphics graphics, final Image image, int x, final int y, final int value, final int minDigits, final boolean b, final int anchor, final int digitWidth, final int digitHeight) {
        // y, minDigits, b, digitWidth and digitHeight are not read: the body uses 52, 1, 21 and
        // 24, the values both callers pass.
        String s = Long.toString(value);
        int length = s.length();
        if (1 > length) {
            s = new StringBuffer().append("@@@@@@@@@@@@@@@@".substring(0, 1 - length)).append(s).toString();
            length = 1;
        }
        switch (anchor & 0xD) {
            case 1: {
                x -= 21 * length >> 1;
                break;
            }
            case 8: {
                x -= 21 * length;
                break;
            }
            default: {
                break;
            }
        }
        final int left = x;
        // The clip limits drawing to the digit row from y 52 to 75. Afterwards it is reset to the
        // full 240 × 320 screen.
        graphics.setClip(x, 52, 21 * length, 24);
        for (int i = 0; i < length; ++i) {
            graphics.drawImage(image, x, 52 - (s.charAt(i) - '0') * 24, 20);
            x += 21;
        }
        graphics.setClip(0, 0, 240, 320);
        return left;
    }

    /**
     * top is the top of the panel: a white box 96 px tall starting at top + 9, with two rule
     * lines above it, three shadow lines below it, and end caps at x 0 and x 227. width is not
     * read.
     */
    private void drawBackdrop(final Graphics graphics, final int top, final int width) {
        graphics.setColor(16777215);
        graphics.fillRect(12, top + 9, 215, 96);
        graphics.setColor(13880744);
        graphics.drawLine(12, top + 105, 227, top + 105);
        graphics.setColor(6842496);
        graphics.drawLine(12, top + 106, 227, top + 106);
        graphics.setColor(4408924);
        graphics.drawLine(12, top + 107, 227, top + 107);
        graphics.setColor(6842496);
        graphics.drawLine(12, top + 8, 227, top + 8);
        graphics.setColor(4408924);
        graphics.drawLine(12, top + 7, 227, top + 7);
        graphics.drawImage(this.resources.getImage(2), 0, top, 20);
        graphics.drawImage(this.resources.getImage(3), 227, top, 20);
    }

    /**
     * Handles left and right itself and wraps the cursor over count entries. Callers must not
     * handle those keys as well, or the cursor would move twice. The label shown is image 42 plus
     * the 4-bit field of labels at the cursor.
     */
    private void drawMenuRow(final Graphics graphics, final int y, final int count, final int labels) {
        switch (GameCanvas.lastKey) {
            case -4:
            case 54: {
                GameCanvas.playSound(MainCanvas.adjustSound);
                this.cursor = GameCanvas.wrapIncrement(this.cursor, count, true);
                MainCanvas.frameCounter = -1;
                break;
            }
            case -3:
            case 52: {
                GameCanvas.playSound(MainCanvas.adjustSound);
                this.cursor = GameCanvas.wrapDecrement(this.cursor, count, true);
                MainCanvas.frameCounter = -1;
                break;
            }
            default: {
                break;
            }
        }
        // Setting frameCounter to -1 restarts the highlight. That frame draws nothing, then images
        // 72, 73 and 74 follow, after which the counter stays at 2 and image 74 remains.
        if (MainCanvas.frameCounter >= 0) {
            graphics.drawImage(this.resources.getImage(72 + MainCanvas.frameCounter), 70, y - 4, 20);
        }
        if (MainCanvas.frameCounter < 2) {
            ++MainCanvas.frameCounter;
        }
        // The arrows on both sides are image 4 at x 8 and x 209, drawn at the row's y.
        graphics.drawImage(this.resources.getImage(42 + (labels >> (this.cursor << 2) & 0xF)), 120, y, 17);
        GameCanvas.drawImage(this.resources.getImage(4), 8, y, 6);
        GameCanvas.drawImage(this.resources.getImage(4), 209, y, 5);
    }

    /**
     * Fills the band from y 143 to 176 and steps ten streaks. A free slot is refilled with a
     * random x, a random y and a life of randomRange(15, 29), unless randomRange(0, 10) returns 0.
     * A live streak draws a line as long as its life. If that life was under 30, it is replaced by
     * randomRange(30, 80); otherwise the slot is freed.
     */
    private void drawParticles(final Graphics graphics) {
        graphics.setColor(1449170);
        graphics.fillRect(0, 143, 240, 34);
        graphics.setColor(50943);
        for (int i = 0; i < 10; ++i) {
            if (this.particleLife[i] == 0) {
                if (GameCanvas.randomRange(0, 10) != 0) {
                    this.particleX[i] = GameCanvas.randomRange(0, 240);
                    this.particleY[i] = GameCanvas.randomRange(143, 177);
                    this.particleLife[i] = GameCanvas.randomRange(15, 29);
                }
            }
            else {
                graphics.drawLine(this.particleX[i], this.particleY[i], this.particleX[i] + this.particleLife[i], this.particleY[i]);
                if (this.particleLife[i] < 30) {
                    this.particleLife[i] = GameCanvas.randomRange(30, 80);
                }
                else {
                    this.particleLife[i] = 0;
                }
            }
        }
    }

    /**
     * Writes to the same record bytes that load reads (33, 49 and 65), then saves the records. The
     * settings screen and the sound prompt call it on confirm.
     */
    private static void saveSettings() {
        GameCanvas.writeByte((byte)GameCanvas.volume, 33);
        GameCanvas.writeByte((byte)MainCanvas.difficulty, 49);
        GameCanvas.writeByte((byte)MainCanvas.soundMode, 65);
        GameCanvas.saveRecords();
    }

    /**
     * Raises the counter at index 0 of block 276 and the counter at index n of block 404. The
     * block 404 counters are the ones the mode menu and select screen test to unlock entries. It
     * then applies the effect of command n and saves the records.
     */
    public final void onCommand(final int n) {
        GameCanvas.writePacked(GameCanvas.readPacked(276, 0) + 1, 276, 0);
        GameCanvas.writePacked(GameCanvas.readPacked(404, n) + 1, 404, n);
        switch (n) {
            case 9: {
                // In mode 0, command 9 is the revive offered on the result screen.
                if (this.battle.mode == 0) {
                    // The decrement comes before nextOpponent, so the same opponent is set up
                    // again.
                    final BattleScene battle = this.battle;
                    --battle.opponentsBeaten;
                    this.battle.nextOpponent();
                }
                break;
            }
            case 10: {
                // Command 10 sets stats 6 and 16 of the left fighter to 200 and 50.
                this.battle.leftFighter.stats[6] = 200;
                this.battle.leftFighter.stats[16] = 50;
                break;
            }
            default: {
                break;
            }
        }
        GameCanvas.saveRecords();
    }

    /**
     * Raises the counter at index 0 of block 340, shows overlay 0 and saves the records.
     */
    public static void resetRecord(final int n) {
        GameCanvas.writePacked(GameCanvas.readPacked(340, 0) + 1, 340, 0);
        OverlayMenu.show(0);
        GameCanvas.saveRecords();
    }
}

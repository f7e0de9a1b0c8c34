/*
 * Runs a two-fighter battle. It loads character and stage packs, steps both fighters and a pool of
 * 32 reusable units each tick, resolves hits between them, keeps both fighters on screen through a
 * clamped horizontal scroll, and draws the backdrop, units, fighters, HUD and flying effects.
 * chooseOpponents sets the round limit and the packed opponent order, then setupBattle loads packs
 * and calls startRound. After that, update advances the simulation and render draws it and credits
 * a round win. checkRoundEnd then either starts another round or leaves the match. The methods
 * share scrollX, the shake counters, battlePhase and the effect slot arrays.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BattleScene {

    private MainCanvas canvas;
    /**
     * Never assigned in this class; drawHud and render fetch every HUD and effect image from it by
     * index, so it has to be set before either runs.
     */
    ResourceFile imageBank;

    private static final short combo0[] = {98, 83, 75, 74, 92, 69};
    private static final short combo1[] = {83, 75, 74, 92, 69};
    private static final short combo2[] = {83, 75, 92, 69};
    private static final short expectedCombo[] = {18, 16, 6};

    private DataPack leftPack;
    private DataPack rightPack;

    /**
     * Size of the units pool; spawnUnit reuses these objects instead of creating new ones, so at
     * most 32 units exist at once.
     */
    private static final int MAX_TOTAL_FIGHTERS = 32;
    /**
     * Number of effect slots; addEffect drops a new effect without notice when all 16 are busy.
     */
    private static final int EFFECT_MAX = 16;

    DataPack stagePack;

    Fighter leftFighter;
    Fighter rightFighter;
    /**
     * Last unit spawned by startRound or nextOpponent; stays null when soundMode is not 0 or the
     * pool is full.
     */
    Fighter spawned;

    /**
     * Read by chooseOpponents, setupBattle, update and render; in mode 3 update keeps the right
     * fighter alive and render never ends the round.
     */
    public int mode;
    /**
     * Round wins needed to finish the match, set by chooseOpponents and checked in checkRoundEnd.
     */
    private int limit;
    /**
     * Counts rounds since setupBattle; startRound increments it before the fighters begin, so the
     * first round is 1 and passes 0 to begin, later rounds pass 1.
     */
    private int round;

    public int opponentsBeaten;
    /**
     * Opponents packed one per nibble, lowest nibble first, as built by chooseOpponents.
     */
    public int opponentOrder;
    public int selectedIndex;

    DataPack sharedPack;
    Fighter units[];

    /**
     * Camera offset: screen x is world x plus scrollX plus 120, and constrainScroll keeps it in
     * -40..40.
     */
    int scrollX;

    /**
     * Frames of shake left; render counts it down and draws with a random offset of -3..3 while it
     * is positive.
     */
    private int shakeTicks;
    private int shakeOffset;

    /**
     * -1 while the round is waiting; once both statuses combine to 3 it counts frames of the end
     * sequence in render.
     */
    private int battlePhase;

    /**
     * Cycles 0..3 so the HUD bar image alternates every two frames.
     */
    private int animFrame;

    /**
     * Cycles 0..7; the rage highlight shows on values 0..4, five of every eight frames.
     */
    private int blinkFrame;

    /**
     * Parallel slot arrays. A zero in effectActive marks a free slot; a positive value heals 40 on
     * arrival and a negative one sets stats[16] to 50.
     */
    private byte[] effectActive, effectSide, effectFrame;
    private int[] effectStartX, effectStartY, effectEndX, effectEndY;

    /**
     * Builds every unit once up front; an IOException from loading the shared pack leaves the
     * constructor, so no scene is created.
     */
    public BattleScene(MainCanvas canvas) throws IOException {
        this.canvas = canvas;
        
        leftPack = new DataPack();
        rightPack = new DataPack();
        leftFighter = new Fighter(this, 1);
        rightFighter = new Fighter(this, 2);

        units = new Fighter[MAX_TOTAL_FIGHTERS];
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            units[i] = new Fighter(this, i);
        }
        
        sharedPack = new DataPack();
        sharedPack.load('0', 2);
        
        stagePack = new DataPack();

        effectActive = new byte[EFFECT_MAX];
        effectSide = new byte[EFFECT_MAX];
        effectFrame = new byte[EFFECT_MAX];
        effectStartX = new int[EFFECT_MAX];
        effectStartY = new int[EFFECT_MAX];
        effectEndX = new int[EFFECT_MAX];
        effectEndY = new int[EFFECT_MAX];

    }

    /**
     * Clears the left, right and stage packs only when resetPending is true, then asks MainCanvas
     * for goToState; sharedPack is never cleared here.
     */
    public final void resetBoard(int goToState, boolean resetPending) {
        // Passing false keeps the loaded packs.
        if (resetPending) {
            leftPack.clear();
            rightPack.clear();
            stagePack.clear();
        }
        MainCanvas.requestState(goToState);
    }

    /**
     * Resets the beaten count, stores the hero, then derives the round limit and the opponent
     * order from mode.
     */
    final void chooseOpponents(int hero, int opponent) {
        opponentsBeaten = 0;
        selectedIndex = hero;
        // 0x1212 holds one nibble per mode, lowest first. Mode 0 gets 2, mode 1 gets 1, mode 2
        // gets 2, mode 3 gets 1, and mode 4 or higher gets 0. checkRoundEnd ends the match when
        // either fighter's roundWins reaches this count.
        limit = (4626 >> (mode << 2)) & 0xf;
        switch (mode) {
        case 2:
            // 1118481 is 0x111111, so the product repeats opponent in all six nibbles when
            // opponent is below 16. For example, opponent 3 gives 0x333333.
            opponentOrder = opponent * 1118481;
            return;
        case 3:
            // Same six-nibble repetition as mode 2, but with a random character instead of the
            // chosen one.
            opponentOrder = 1118481 * GameCanvas.randomRange(0, 5);
            return;
        case 0:
        case 1:
            // pack every character except the hero, one nibble each
            opponentOrder = 0;
            int j = 0;
            // With hero 2, the five remaining characters pack as 0x54310. Modes 0 and 1 then
            // fall through into default, which only returns.
            for (int i = 0; i < 6; i++) {
                if (selectedIndex != i) {
                    opponentOrder |= (i << (j << 2));
                    j++;
                }
            }
        default:
            return;
        }
    }

    final void setupBattle(int leftCharacter, int rightCharacter, char stage) {
    	leftFighter.characterId = leftCharacter;
    	rightFighter.characterId = rightCharacter;
        leftPack.clear();
        rightPack.clear();
        stagePack.clear();
        // Any exception from loading or setCharacter is swallowed, so setup goes on with whatever
        // state the packs reached.
        try {
            // Character 0 loads pack '1'.
            leftPack.load((char) (leftCharacter + '1'), 3);
            rightPack.load((char) (rightCharacter + '1'), 3);
            leftFighter.setCharacter(leftPack);
            rightFighter.setCharacter(rightPack);
            stagePack.load(stage, 14);
        } catch (Exception exception) { }

        // When opponentsBeaten is 0, the value is always 5. Otherwise it depends on the mode: 5, 2,
        // 5 or 9, and 0 for higher modes.
        leftFighter.startWithFlags(false, 1, 0, 0, opponentsBeaten == 0 ? 5 : mode == 0 ? 5 : mode == 1 ? 2 : mode == 2 ? 5 : mode == 3 ? 9 : 0);
        // The right fighter gets true, side 2 and difficulty minus 1 in both middle arguments, and
        // always passes 5 as the last value.
        rightFighter.startWithFlags(true, 2, MainCanvas.difficulty - 1, MainCanvas.difficulty - 1, 5);
        // Each fighter is linked to the other so their hit checks and behaviour target each other.
        leftFighter.linkOpponent(rightFighter);
        rightFighter.linkOpponent(leftFighter);
        // Reset before startRound so its increment makes this round 1.
        round = 0;
        startRound();
    }

    /**
     * Mode 2 goes back to state 2 after a single fight with the packs cleared. Modes 0 and 1 count
     * wins. Modes 3 and above change nothing here.
     */
    final void nextOpponent() {
        switch (mode) {
        case 2:
            resetBoard(2, true);
            break;
        case 0:
        case 1:
        	opponentsBeaten++;
            // Below five wins, state 17 sets up the next opponent.
            if (opponentsBeaten >= 5) {
            	// After the fifth win, counters 4 and 5 are zeroed before animation 1 starts, a
            	// shared unit with action 7 is spawned at (60, -10), and state 18 is requested.
            	leftFighter.animator.counters[4] = 0;
            	leftFighter.animator.counters[5] = 0;
            	leftFighter.animator.start(1);
                spawned = spawnUnit(sharedPack, 7, 60, -10, 1);
                MainCanvas.requestState(18);
                switch (mode) {
                case 1:
                    // Mode 1 falls through: byte 17 becomes 3, and OR-ing bit 0 keeps it 3. Mode
                    // 0 only sets bit 0. Both paths save.
                    GameCanvas.writeByte((byte) 3, 17);
                case 0:
                    GameCanvas.writeByte((byte) (GameCanvas.readByte(17) | 1), 17);
                    GameCanvas.saveRecords();
                    break;
                }
            } else {
                resetBoard(17, true);
            }
            break;
        }
    }

    /**
     * Frees all units, then rebuilds the round. It spawns shared unit 5 only when soundMode is 0,
     * respawns the stage units from the pack tables and clears every effect slot. The fighters are
     * placed at x -88 and 88, facing each other with facing 1 and -1.
     */
    private void startRound() {
        int i;
        for (i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            units[i].release();
        }
        spawned = null;
        if (MainCanvas.soundMode == 0) {
            spawned = spawnUnit(sharedPack, 5, 0, -10, 1);
        }
        for (i = 0; i < stagePack.spawnCount; i++) {
            spawnUnit(stagePack, stagePack.spawnIds[i], stagePack.spawnX[i], stagePack.spawnY[i], stagePack.spawnDirs[i]);
        }
        for (i = 0; i < EFFECT_MAX; i++) {
        	effectActive[i] = 0;
        }
        round++;
        leftFighter.begin(false, round > 1 ? 1 : 0);
        rightFighter.begin(true, round > 1 ? 1 : 0);
        leftFighter.reset(0, -88, 0, 1);
        rightFighter.reset(0, 88, 0, -1);

        // When packed record 276 reads 0, the left fighter starts the round with stats[6] at 66
        // instead of whatever reset gave it.
        if (GameCanvas.readPacked(276, 0) == 0) {
        	leftFighter.stats[6] = 66;
        }
        
        scrollX = 0;
        shakeTicks = 0;
        // Puts render back into its waiting state for the end sequence.
        battlePhase = -1;
    }

    final void drawHud(int combatStatus) {
        animFrame++;
        animFrame &= 3;
        GameCanvas.graphics.drawImage(imageBank.getImage(1), 0, 0, 20);
        GameCanvas.graphics.drawImage(imageBank.getImage(17 + leftFighter.characterId), 6, 10, 20);
        GameCanvas.drawImageAnchored(imageBank.getImage(17 + rightFighter.characterId), 210, 10, 20);

        GameCanvas.graphics.setClip(34, 0, 172, 46);

        // Health 0..200 maps to 0..80 pixels. For example, 100 health gives 40, so the bar image
        // sits at x -6 and the clip from x 34 hides its left part.
        int lhp = leftFighter.stats[6] * 80 / 200;
        GameCanvas.graphics.drawImage(imageBank.getImage(25 + (animFrame >> 1)), lhp - 46, 13, 20);
        int rhp = rightFighter.stats[6] * 80 / 200;
        // The right bar is mirrored: 200 health gives 80 and x 206, the right edge of the clip.
        GameCanvas.drawImageAnchored(imageBank.getImage(25 + (animFrame >> 1)), 286 - rhp, 26, 24);
        // Restores the full 240 by 320 clip so later drawing is not cut to the bar strip.
        GameCanvas.graphics.setClip(0, 0, 240, 320);


        if (leftFighter.roundWins > 0) {
            GameCanvas.graphics.drawImage(imageBank.getImage(64), 35, 29, 20);
        }
        if (rightFighter.roundWins > 0) {
            GameCanvas.graphics.drawImage(imageBank.getImage(64), 190, 5, 20);
        }

        blinkFrame++;
        blinkFrame &= 7;
        GameCanvas.graphics.setColor(6183512);
        GameCanvas.graphics.fillRect(13, 306, 214, 4);
        int leftRage = leftFighter.stats[16];
        // Bar colour changes at the thresholds 10 and 50 of stats[16].
        GameCanvas.graphics.setColor(leftRage <= 10 ? 109311 : (leftRage < 50 ? 1179579 : 16733440));
        // The left rage bar grows rightward from x 13.
        GameCanvas.graphics.fillRect(13, 306, leftRage, 4);
        if (blinkFrame <= 4 && leftRage >= 10) {
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(13, 306, leftRage < 50 ? 10 : 50, 4);
        }
        int rightRage = rightFighter.stats[16];
        GameCanvas.graphics.setColor(rightRage <= 10 ? 109311 : (rightRage < 50 ? 1179579 : 16733440));
        // The right rage bar grows leftward from x 227; rage 30 fills x 197 to 226.
        GameCanvas.graphics.fillRect(227 - rightRage, 306, rightRage, 4);
        if (blinkFrame <= 4 && rightRage >= 10) {
            GameCanvas.graphics.setColor(16777215);
            // The white highlight covers the inner 10 pixels below rage 50 and 50 pixels above it,
            // shown only from rage 10.
            GameCanvas.graphics.fillRect(227 - (rightRage < 50 ? 10 : 50), 306, rightRage < 50 ? 10 : 50, 4);
        }
        if (combatStatus == 0) {
            GameCanvas.graphics.drawImage(imageBank.getImage(69), 0, 290, 20);
            GameCanvas.drawImageAnchored(imageBank.getImage(69), 120, 290, 20);
        } else {
            GameCanvas.graphics.drawImage(imageBank.getImage(70), 0, 290, 20);
            GameCanvas.drawImageAnchored(imageBank.getImage(70), 120, 290, 20);
        }
        if (leftFighter.stats[22] > 1) {
            MainCanvas.drawNumber(GameCanvas.graphics, canvas.background, 2, 52, leftFighter.stats[22], 1, false, 20, 21, 24);
            // Image 24 is placed after the digits: offset 0 below 10, 21 below 100, 42 otherwise.
            // For example, 15 puts it at x 44.
            GameCanvas.graphics.drawImage(imageBank.getImage(24), 23 + (leftFighter.stats[22] < 10 ? 0 : leftFighter.stats[22] < 100 ? 21 : 42), 52, 20);
        }
        if (rightFighter.stats[22] > 1) {
            GameCanvas.graphics.drawImage(imageBank.getImage(24), 203, 52, 20);
            MainCanvas.drawNumber(GameCanvas.graphics, canvas.background, 203, 52, rightFighter.stats[22], 1, false, 24, 21, 24);
        }
    }

    /**
     * Clears to 0 first. Style 0 draws the stage image twice around scroll, and styles 1 and 3
     * draw colour bands moved by shakeOffset. Any other style leaves only the cleared background.
     */
    final void drawBackdrop(int scroll, int style) {
        GameCanvas.fillBackground(0);
        switch (style) {
        case 1:
            GameCanvas.graphics.setColor(459068);
            GameCanvas.graphics.fillRect(0, 40 + shakeOffset, 240, 31);
            GameCanvas.graphics.setColor(917635);
            GameCanvas.graphics.fillRect(0, 71 + shakeOffset, 240, 31);
            GameCanvas.graphics.setColor(1507783);
            GameCanvas.graphics.fillRect(0, 102 + shakeOffset, 240, 31);
            GameCanvas.graphics.setColor(1835263);
            GameCanvas.graphics.fillRect(0, shakeOffset + 133, 240, 155);
            break;
        case 0:
        	GameCanvas.fillBackground(0);
            // The same stage image is drawn at x 120+scroll-160 with anchor 20 and again through
            // drawImageAnchored at 120+scroll.
            GameCanvas.graphics.drawImage(stagePack.stageImage, 120 + scroll - 160, 48 + shakeOffset, 20);
            GameCanvas.drawImageAnchored(stagePack.stageImage, 120 + scroll, 48 + shakeOffset, 20);
            break;
        case 3:
            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.fillRect(0, 40 + shakeOffset, 240, 250);
            break;
        }
    }

    public final void render(Graphics g) {
    	// Shake offset is recomputed every frame, so it drops back to 0 as soon as shakeTicks runs
    	// out.
    	shakeOffset = 0;
        if (shakeTicks > 0) {
        	shakeTicks--;
        	shakeOffset = GameCanvas.randomRange(-3, 3);
        }
        // Combined status of both fighters; it picks the backdrop style and gates the back layer
        // and the start of the end sequence.
        int combatStatus = leftFighter.getStatus() | rightFighter.getStatus();
        drawBackdrop(scrollX, battlePhase == 1 ? 0 : combatStatus);
        if (combatStatus == 0) {
            for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
                // Back-layer units are drawn only while combatStatus is 0.
                if (units[i].active > 0 && units[i].layer == -1) {
                	units[i].draw(120 + scrollX, 257 + shakeOffset);
                }
            }
        }        
        // The right fighter is drawn first, so the left fighter overlaps it. Units with layer -1
        // are drawn behind the fighters and units with layer 1 in front.
        rightFighter.draw(120 + scrollX, 257 + shakeOffset);
        leftFighter.draw(120 + scrollX, 257 + shakeOffset);
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0 && units[i].layer == 1) {
            	units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        drawHud(combatStatus);
        // effects fly from their origin to the HUD over 8 frames
        for (int k = 0; k < EFFECT_MAX; k++) {
            if (effectActive[k] != 0) {
                // Linear move over 8 frames. For example, start x 100, end x 20 and frame 4 give
                // 100 + (-80*4)/8 = 60.
                int effectX = effectStartX[k] + ((effectEndX[k] - effectStartX[k]) * effectFrame[k]) / 8;
                int effectY = effectStartY[k] + ((effectEndY[k] - effectStartY[k]) * effectFrame[k]) / 8;
                // A 4-bit offset picked by the frame from a packed constant is added to base image
                // 27 for positive effects or 66 for negative ones.
                g.drawImage(imageBank.getImage((effectActive[k] > 0 ? 27 : 66) + ((572592384 >> (effectFrame[k] << 2)) & 0xf)), effectX, effectY, 3);
            }
        }
        if (battlePhase < 0) {
            // The end sequence starts only after both statuses combine to exactly 3.
            if (combatStatus == 3) {
            	battlePhase = 0;
            }
        } else if	(mode == 3) {
        	// In mode 3 the phase is reset each frame, so the round never ends from here.
        	battlePhase = -1;
        } else {
            // Step i is battlePhase>>1, up to four images. The current step alternates between
            // image 32+i on even phases and 36+i on odd ones, and earlier steps stay at 36+i. For
            // example, phase 5 draws steps 0..2 with image 38 last.
            for (int i = 0; i < 4 && i <= battlePhase >> 1; i++) {
                if ((i == (battlePhase >> 1)) && (battlePhase & 1) == 0) {
                    g.drawImage(imageBank.getImage(i + 32), 48 + i * 48, 134, 17);
                } else {
                    g.drawImage(imageBank.getImage(i + 36), 48 + i * 48, 134, 17);
                }
            }
            battlePhase++;
            // The round closes when combatStatus returns to 0 or after 20 phases. losingSide 1
            // credits the left fighter; anything else, including no one down, credits the right.
            if (combatStatus == 0 || battlePhase > 20) {
            	if (losingSide() == 1) {
            		leftFighter.roundWins++;
            	} else {
            		rightFighter.roundWins++;
            	}
                MainCanvas.requestState(23);
            }
        }
        switch (GameCanvas.lastKey) {
        case -7:
        	canvas.overlay.enter(10, false, false);
        	return;
        case -6:
        	MainCanvas.requestState(20);
        	return;
        default:
            return;
        }
    }

    /**
     * Order matters: fighters move first, then units, then unit hits, unit-versus-fighter hits,
     * fighter hits and effects, and constrainScroll runs last on the final positions.
     */
    public final void update() {
        // In mode 3, the right fighter cannot fall below 1 health. It also regains 10 per tick,
        // up to 200, while stats[11] is 0 or 10.
        if (mode == 3) {
            if (rightFighter.stats[6] <= 0) {
            	rightFighter.stats[6] = 1;
            }
            if ((rightFighter.stats[11] == 0) || (rightFighter.stats[11] == 10)) {
            	rightFighter.stats[6] += 10;
                if (rightFighter.stats[6] > 200) {
                	rightFighter.stats[6] = 200;
                }
            }
        }
        // Only the left fighter receives key input here; the right one updates without a command
        // from this method.
        leftFighter.setCommand(GameCanvas.lastKey, GameCanvas.pressedKey);
        leftFighter.update();
        rightFighter.update();
        // Publishes the midpoint of the two fighters' x for the script interpreter.
        ScriptInterpreter.sharedBank[0] = (rightFighter.stats[4] + leftFighter.stats[4]) / 2;

        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            // Units with active 0 still update but are skipped by collisions and drawing, which
            // need active above 0.
            if (units[i].active >= 0) {
            	units[i].update();
            }
        }
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0) {
                for (int j = 0; j < MAX_TOTAL_FIGHTERS; j++) {
                    // Every ordered pair is tested, so i hitting j and j hitting i are separate
                    // checks. A pair only interacts when their stats[21] values OR to 3, for
                    // example sides 1 and 2.
                    if (i == j || units[j].active <= 0 || (units[i].stats[21] | units[j].stats[21]) != 3 || !units[i].checkHit(units[j])) {
                    	continue;
                    }
                    units[i].applyHit(units[j]);
                }

            }
        }

        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active <= 0) {
            	continue;
            }
            // Only units with stats[20] 2 or 4 touch fighters. spawnUnit sets 8, and spawnLinked
            // changes it to 2.
            switch (units[i].stats[20]) {
            case 2:
                if (units[i].stats[21] == 1) {
                    if (units[i].checkHit(rightFighter)) {
                    	units[i].applyHit(rightFighter);
                    }
                } else if (units[i].stats[21] == 2) {
                    if (units[i].checkHit(leftFighter)) {
                    	units[i].applyHit(leftFighter);
                    }
                } else if (units[i].stats[21] == 4) {
                	// stats[17] is saved so the value can be put back after each hit.
                	int attackValue = units[i].stats[17];
                    if (units[i].checkHit(leftFighter)) {
                    	units[i].applyHit(leftFighter);
                    	// Side-4 units hit both fighters but never bring either below 1 health,
                    	// and stats[18] and stats[17] are put back after each hit so one unit can
                    	// hit twice in the same tick.
                    	units[i].stats[18] = 11;
                    	units[i].stats[17] = attackValue;
                        if (leftFighter.stats[6] <= 0) {
                        	leftFighter.stats[6] = 1;
                        }
                    }
                    if (units[i].checkHit(rightFighter)) {
                    	units[i].applyHit(rightFighter);
                    	units[i].stats[18] = 11;
                    	units[i].stats[17] = attackValue;
                        if (rightFighter.stats[6] <= 0) {
                        	rightFighter.stats[6] = 1;
                        }
                    }
                }
                break;

            case 4:
                // When both fighters touch the unit, a random bit picks which fighter's stats
                // become its bank 4.
                boolean leftSideIs = (GameCanvas.randomInt() & 1) == 0;
                boolean lf = leftFighter.checkHit(units[i]), rt = rightFighter.checkHit(units[i]);
                if (lf && (!rt || leftSideIs)) {
                	units[i].animator.setBank(4, leftFighter.stats);
                	units[i].animator.start(units[i].getFrameState() + 1);
                	continue;
                }
                if (rt && (!lf || !leftSideIs)) {
                	units[i].animator.setBank(4, rightFighter.stats);
                	units[i].animator.start(units[i].getFrameState() + 1);
                }
                break;
            }
        }

        // Both checks run before either hit is applied, so a simultaneous exchange lands both ways
        // regardless of order.
        boolean leftHits = leftFighter.checkHit(rightFighter);
        boolean rightHits = rightFighter.checkHit(leftFighter);
        if (leftHits) {
        	leftFighter.applyHit(rightFighter);
        }
        if (rightHits) {
        	rightFighter.applyHit(leftFighter);
        }

        for (int i = 0; i < EFFECT_MAX; i++) {
            if (effectActive[i] != 0) {
                effectFrame[i]++;
                if (effectFrame[i] >= 8) {
                    // On the eighth frame the effect lands on the left fighter when its side is
                    // above 0, otherwise on the right, and the slot is freed.
                    if (effectActive[i] > 0) {
                        (effectSide[i] > 0 ? leftFighter : rightFighter).heal(40);
                    } else {
                    	(effectSide[i] > 0 ? leftFighter : rightFighter).stats[16] = 50;
                    }
                    effectActive[i] = 0;
                }
            }
        }
        constrainScroll();
    }

    /**
     * The left side is checked first, so when both are at 0 health or below the result is -1.
     */
    public final int losingSide() {
        if (leftFighter.stats[6] <= 0) {
            return -1;
        }
        if (rightFighter.stats[6] <= 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Keeps animating after a round ends, without input or hits. It draws with drawHud(0) and
     * waits for a key, with frameCounter above 30 forcing key -7, so the screen continues on its
     * own.
     */
    public final void checkRoundEnd() {
        leftFighter.update();
        rightFighter.update();
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active >= 0) {
            	units[i].update();
            }
        }
        constrainScroll();
        shakeOffset = 0;
        drawBackdrop(scrollX, 0);
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0 && units[i].layer == -1) {
            	units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        rightFighter.draw(120 + scrollX, 257 + shakeOffset);
        leftFighter.draw(120 + scrollX, 257 + shakeOffset);
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0 && units[i].layer == 1) {
            	units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        drawHud(0);
        MainCanvas.frameCounter++;
        if (MainCanvas.frameCounter > 30) {
            GameCanvas.lastKey = -7;
        }
        switch (GameCanvas.lastKey) {
        case -7:
        case -6:
        case -5:
        case 53:
            // When neither side has reached limit round wins, a new round starts and the packs are
            // left loaded.
            if (leftFighter.roundWins >= limit || rightFighter.roundWins >= limit) {
                resetBoard(21, false);
                return;
            }
            startRound();
            MainCanvas.requestState(25);
            return;
        }
    }

    /**
     * Same animate-and-draw pass without input or hits. It stays in this state until both fighters
     * report a non-zero frame state, then requests state 16.
     */
    public final void finishTurn() {
        leftFighter.update();
        rightFighter.update();
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active >= 0) {
            	units[i].update();
            }
        }
        shakeOffset = 0;
        drawBackdrop(scrollX, 0);

        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0 && units[i].layer == -1) {
            	units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        rightFighter.draw(120 + scrollX, 257 + shakeOffset);
        leftFighter.draw(120 + scrollX, 257 + shakeOffset);
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0 && units[i].layer == 1) {
                units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        drawHud(0);
        if (leftFighter.getFrameState() == 0 || rightFighter.getFrameState() == 0) {
            return;
        }
        MainCanvas.requestState(16);
    }

    /**
     * Uses the current frame's boundWidth for screen limits and pushWidth for body contact. The
     * left fighter's edge is x plus width and the right fighter's edge is x minus width.
     */
    private void constrainScroll() {
        int flags = (leftFighter.stats[23] | rightFighter.stats[23]);
        boolean passThrough = ((flags & 16) > 0);

        int leftFrame = leftFighter.stats[2];
        int rightFrame = rightFighter.stats[2];
        int leftEdge = leftFighter.stats[4] + leftFighter.character.boundWidth[leftFrame];
        int rightEdge = (rightFighter.stats[4] - rightFighter.character.boundWidth[rightFrame]);

        // Keeps each edge inside world x ±160. A left edge of -170 moves the left fighter 10 to
        // the right.
        if (leftEdge < -160) {
        	leftFighter.stats[4] -= leftEdge + 160;
        	leftEdge = leftFighter.stats[4] + leftFighter.character.boundWidth[leftFrame];
        }
        if (rightEdge > 160) {
            rightFighter.stats[4] -= rightEdge - 160;
            rightEdge = (rightFighter.stats[4] - rightFighter.character.boundWidth[rightFrame]);
        }

        // A fighter counts as moving out when its x has passed stats[8] away from the other side.
        boolean leftMovingOut = leftFighter.stats[4] < leftFighter.stats[8];
        boolean rightMovingOut = rightFighter.stats[4] > rightFighter.stats[8];
        // When the edges are more than 240 apart, the excess is taken from whoever moved out. For
        // example, edges -130 and 130 leave an excess of 20, and if both moved out each is pulled
        // back 10.
        if (rightEdge - leftEdge > 240) {
            if (leftMovingOut && !rightMovingOut) {
            	leftFighter.stats[4] += rightEdge - leftEdge - 240;
            }
            if (!leftMovingOut && rightMovingOut) {
            	rightFighter.stats[4] -= rightEdge - leftEdge - 240;
            }

            if (leftMovingOut && rightMovingOut) {
            	leftFighter.stats[4] += rightEdge - leftEdge - 240 >> 1;
                rightFighter.stats[4] -= rightEdge - leftEdge - 240 >> 1;
            }
        }
        // Unless either fighter has flag 16 in stats[23], overlapping push edges are separated.
        // The fighter moving in is pushed back by the overlap and the scroll shifts with it,
        // limited so the other fighter's edge stays on screen.
        if (!passThrough) {
            boolean leftMovingIn = leftFighter.stats[4] > leftFighter.stats[8];
            boolean rightMovingIn = rightFighter.stats[4] < rightFighter.stats[8];
            int leftPushEdge = leftFighter.stats[4] + leftFighter.character.pushWidth[leftFrame];
            int rightPushEdge = rightFighter.stats[4] - rightFighter.character.pushWidth[rightFrame];
            if (leftPushEdge > rightPushEdge) {
                if (leftMovingIn && !rightMovingIn) {
                	leftFighter.stats[4] -= leftPushEdge - rightPushEdge;
                	scrollX += leftPushEdge - rightPushEdge;
                    if (rightEdge + scrollX + 120 > 240) {
                    	scrollX = 240 - (rightEdge + 120);
                    }
                }
                if (!leftMovingIn && rightMovingIn) {
                	rightFighter.stats[4] += leftPushEdge - rightPushEdge;
                	scrollX -= leftPushEdge - rightPushEdge;
                    if (leftEdge + scrollX + 120 < 0) {
                    	scrollX = -(leftEdge + 120);
                    }
                }
                if (leftMovingIn && rightMovingIn) {
                	leftFighter.stats[4] -= leftPushEdge - rightPushEdge >> 1;
                	rightFighter.stats[4] += leftPushEdge - rightPushEdge >> 1;
                }
            }
        }
        leftEdge = leftFighter.stats[4] + leftFighter.character.boundWidth[leftFrame];
        rightEdge = (rightFighter.stats[4] - rightFighter.character.boundWidth[rightFrame]);

        // Final clamps keep both edges within screen x 0..240. For example, left edge -150 with
        // scrollX 20 gives -10, so scrollX becomes 30.
        if (leftEdge + scrollX + 120 < 0) {
            scrollX = -leftEdge - 120;
        }
        if (rightEdge + scrollX + 120 > 240) {
            scrollX = 240 - rightEdge - 120;
        }
        
        // The ±40 limit is applied last and overrides the edge clamps above.
        if (scrollX < -40) {
        	scrollX = -40;
        }
        if (scrollX > 40) {
        	scrollX = 40;
        }
    }

    /**
     * Starts an 8-frame shake only when none is running, so repeated calls do not extend it.
     */
    public final void triggerShake() {
        if (shakeTicks <= 0) {
        	shakeTicks = 8;
        }
    }

    /**
     * Scans from the highest index down and takes the first unit with active below 0; returns null
     * when every unit is in use. New units default to stats[21] 4 and stats[20] 8.
     */
    public final Fighter spawnUnit(DataPack pack, int action, int x, int y, int facing) {
        for (int i = MAX_TOTAL_FIGHTERS - 1; i >= 0; i--) {
            if (units[i].active < 0) {
            	units[i].setCharacter(pack);
            	units[i].reset(action, x, y, facing);
            	units[i].stats[21] = 4;
            	units[i].stats[20] = 8;
                return units[i];
            }
        }
        return null;
    }

    /**
     * Uses the anchor's own pack and side, sets stats[20] to 2 so update tests it against
     * fighters, draws it in front, and aims it at the anchor's opponent.
     */
    public final Fighter spawnLinked(Fighter anchor, int action, int offsetX, int offsetY) {
    	Fighter newFighter;
        // The offset is scaled by the anchor's facing. An anchor at x 30 facing -1 with offsetX 20
        // spawns at x 10.
        if ((newFighter = spawnUnit(anchor.character, action, anchor.stats[4] + offsetX * anchor.stats[3], offsetY + anchor.stats[5], anchor.stats[3])) != null) {
        	newFighter.stats[20] = 2;
        	newFighter.stats[21] = anchor.stats[21];
        	newFighter.layer = 1;
        	newFighter.linkOpponent(anchor.opponent);
        }
        return newFighter;
    }

    public final Fighter spawnPublicUnit(Fighter anchor, int action, int offsetX, int offsetY) {
    	Fighter newFighter;
    	// Uses the shared pack and keeps the spawn defaults, draws the unit in front, and links it
    	// to the anchor itself.
    	if ((newFighter = spawnUnit(sharedPack, action, anchor.stats[4] + offsetX * anchor.stats[3], offsetY + anchor.stats[5], anchor.stats[3])) != null) {
            newFighter.layer = 1;
            newFighter.linkOpponent(anchor);
        }
        // Action 0 plays the sound even when no unit could be spawned.
        if (action == 0) {
            GameCanvas.playSound(MainCanvas.burstSound);
        }
        return newFighter;
    }

    /**
     * Takes the first free slot, converting world coordinates to screen coordinates. Positive
     * amounts fly to y 23 and others to y 310; side below 0 ends toward the right of the screen.
     * The amount is stored as a byte.
     */
    public final void addEffect(int amount, int x, int y, int side) {
        for (int i = 0; i < EFFECT_MAX; i++) {
            if (effectActive[i] == 0) {
            	effectActive[i] = (byte) amount;
            	effectStartX[i] = x + scrollX + 120;
            	effectStartY[i] = y + 257;
            	effectSide[i] = (byte) side;
            	effectEndX[i] = amount > 0 ? (side < 0 ? 222 : 18) : (side < 0 ? 202 : 38);
            	effectEndY[i] = amount > 0 ? 23 : 310;
            	effectFrame[i] = 0;
                return;
            }
        }
    }

    /**
     * Returns 1 or -1. gap is the right fighter's x less the left one's. More than 80 from gap, off
     * screen, or past x -160 or screen x 160, it steers back. Otherwise a random draw heads it
     * toward gap or away from it.
     */
    final int pickDirection(Fighter owner) {
        // For example, with the left fighter at -40 and the right at 60, gap is 100, so an owner
        // at x 10 is below 20 and gets 1.
        int gap = rightFighter.stats[4] - leftFighter.stats[4];
        int x = owner.stats[4];
        if (x < gap - 80) {
        	return 1;
        }
        if (x > gap + 80) {
            return -1;
        }
        int screenX = x + scrollX + 120;

        if (screenX < 0) {
            return 1;
        }
        if (screenX > 240) {
            return -1;
        }
        if (x < -160) {
            return 1;
        }
        if (screenX > 160) {
            return -1;
        }
        // Two of three draws head toward gap, the rest away, given randomRange's results.
        if (GameCanvas.randomRange(0, 2) > 0) {
            if (x < gap) {
            	return 1;
            }
            return -1;
        }
        if (x > gap) {
            return 1;
        }
        return -1;
    }

    // appends a keypad digit as a nibble; '0' is stored as 10
    public static int encodeDigit(int c, int code) {
        if (c > 57 || c < 48) {
        	return 0;
        }
        // Keeps the low 24 bits before shifting, so at most seven digits survive. For example,
        // code 0x12 with '3' gives 0x123. A non-digit returns 0 and discards the code.
        return (code & 0xffffff) << 4 | (c == 48 ? 10 : c - 48);
    }

    // true if any nibble position of code, masked, equals c
    public static boolean matchesNibble(int code, int c, int mask) {
        // Compares the masked value, then shifts right by 4 until it reaches 0. For example, code
        // 0x123 with mask 0xf and c 2 fails on 3 and matches on 0x12; a code of 0 or below returns
        // false at once.
        int i = code;
        do {
            if (i <= 0) {
            	return false;
            }
            if ((i & mask) == c) {
            	return true;
            }
        } while ((i >>= 4) >= 0);
    	return false;
    }
}

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BattleScene {

    private MainCanvas canvas;
    ResourceFile imageBank;

    private static final short combo0[] = {98, 83, 75, 74, 92, 69};
    private static final short combo1[] = {83, 75, 74, 92, 69};
    private static final short combo2[] = {83, 75, 92, 69};
    private static final short expectedCombo[] = {18, 16, 6};

    private DataPack leftQueue;
    private DataPack rightQueue;

    private static final int MAX_TOTAL_FIGHTERS = 32;
    private static final int EFFECT_MAX = 16;

    DataPack spawnList;

    Fighter leftFighter;
    Fighter rightFighter;
    Fighter spawned;

    public int level;
    private int limit;
    private int round;

    public int waitTicks;
    public int keyBits;
    public int selectedIndex;

    DataPack pool;
    Fighter units[];

    int scrollX;

    private int shakeTicks;
    private int shakeOffset;

    private int battlePhase;

    private int animFrame;

    private int blinkFrame;

    private byte[] effectActive, effectSide, effectFrame;
    private int[] effectStartX, effectStartY, effectEndX, effectEndY;

    public BattleScene(MainCanvas canvas) throws IOException {
        this.canvas = canvas;
        
        leftQueue = new DataPack();
        rightQueue = new DataPack();
        leftFighter = new Fighter(this, 1);
        rightFighter = new Fighter(this, 2);

        units = new Fighter[MAX_TOTAL_FIGHTERS];
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            units[i] = new Fighter(this, i);
        }
        
        pool = new DataPack();
        pool.load('0', 2);
        
        spawnList = new DataPack();

        effectActive = new byte[EFFECT_MAX];
        effectSide = new byte[EFFECT_MAX];
        effectFrame = new byte[EFFECT_MAX];
        effectStartX = new int[EFFECT_MAX];
        effectStartY = new int[EFFECT_MAX];
        effectEndX = new int[EFFECT_MAX];
        effectEndY = new int[EFFECT_MAX];

    }

    public final void resetBoard(int goToState, boolean resetPending) {
        // Passing false keeps the loaded queues.
        if (resetPending) {
            leftQueue.clear();
            rightQueue.clear();
            spawnList.clear();
        }
        MainCanvas.requestState(goToState);
    }

    final void selectLane(int indexes, int aiSeed) {
        waitTicks = 0;
        selectedIndex = indexes;
        // 0x1212 holds one nibble per level, lowest first. Level 0 gets 2, level 1 gets 1, level 2
        // gets 2, level 3 gets 1, and level 4 or higher gets 0. checkRoundEnd ends the match when
        // either fighter's moveTimer reaches this count.
        limit = (4626 >> (level << 2)) & 0xf;
        switch (level) {
        case 2:
            // 1118481 is 0x111111, so the product repeats aiSeed in all six nibbles when aiSeed is
            // below 16. For example, seed 3 gives 0x333333.
            keyBits = aiSeed * 1118481;
            return;
        case 3:
            keyBits = 1118481 * GameCanvas.randomRange(0, 5);
            return;
        case 0:
        case 1:
            // pack every lane except the selected one, one nibble each
            keyBits = 0;
            int j = 0;
            // With lane 2 selected, the five remaining lanes pack as 0x54310. Levels 0 and 1 then
            // fall through into default, which only returns.
            for (int i = 0; i < 6; i++) {
                if (selectedIndex != i) {
                    keyBits |= (i << (j << 2));
                    j++;
                }
            }
        default:
            return;
        }
    }

    final void setupBattle(int configA, int configB, char opening) {
    	leftFighter.strength = configA;
    	rightFighter.strength = configB;
        leftQueue.clear();
        rightQueue.clear();
        spawnList.clear();
        try {
            // Config 0 loads pack '1'.
            leftQueue.load((char) (configA + '1'), 3);
            rightQueue.load((char) (configB + '1'), 3);
            leftFighter.setCharacter(leftQueue);
            rightFighter.setCharacter(rightQueue);
            spawnList.load(opening, 14);
        } catch (Exception exception) { }

        // When waitTicks is 0, the value is always 5. Otherwise it depends on the level: 5, 2, 5
        // or 9, and 0 for higher levels.
        leftFighter.startWithFlags(false, 1, 0, 0, waitTicks == 0 ? 5 : level == 0 ? 5 : level == 1 ? 2 : level == 2 ? 5 : level == 3 ? 9 : 0);
        rightFighter.startWithFlags(true, 2, MainCanvas.difficulty - 1, MainCanvas.difficulty - 1, 5);
        leftFighter.linkOpponent(rightFighter);
        rightFighter.linkOpponent(leftFighter);
        round = 0;
        startRound();
    }

    final void advanceWarmup() {
        switch (level) {
        case 2:
            resetBoard(2, true);
            break;
        case 0:
        case 1:
        	waitTicks++;
            // Each warmup pass below five resets the board to state 17.
            if (waitTicks >= 5) {
            	leftFighter.animator.counters[4] = 0;
            	leftFighter.animator.counters[5] = 0;
            	leftFighter.animator.start(1);
                spawned = spawnUnit(pool, 7, 60, -10, 1);
                MainCanvas.requestState(18);
                switch (level) {
                case 1:
                    // Level 1 falls through: byte 17 becomes 3, and OR-ing bit 0 keeps it 3. Level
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

    private void startRound() {
        int i;
        for (i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            units[i].release();
        }
        spawned = null;
        if (MainCanvas.soundMode == 0) {
            spawned = spawnUnit(pool, 5, 0, -10, 1);
        }
        for (i = 0; i < spawnList.spawnCount; i++) {
            spawnUnit(spawnList, spawnList.spawnIds[i], spawnList.spawnX[i], spawnList.spawnY[i], spawnList.spawnDirs[i]);
        }
        for (i = 0; i < EFFECT_MAX; i++) {
        	effectActive[i] = 0;
        }
        round++;
        leftFighter.begin(false, round > 1 ? 1 : 0);
        rightFighter.begin(true, round > 1 ? 1 : 0);
        // The fighters start 88 pixels either side of centre, facing each other.
        leftFighter.reset(0, -88, 0, 1);
        rightFighter.reset(0, 88, 0, -1);

        // When that packed value is 0, the left fighter starts with 66 health instead of the value
        // prepareRound gives.
        if (GameCanvas.readPacked(276, 0) == 0) {
        	leftFighter.stats[6] = 66;
        }
        
        scrollX = 0;
        shakeTicks = 0;
        battlePhase = -1;
        return;
    }

    final void drawHud(int combatStatus) {
        animFrame++;
        // animFrame cycles 0..3, so each of images 25 and 26 shows for two frames.
        animFrame &= 3;
        GameCanvas.graphics.drawImage(imageBank.getImage(1), 0, 0, 20);
        GameCanvas.graphics.drawImage(imageBank.getImage(17 + leftFighter.strength), 6, 10, 20);
        GameCanvas.drawImageAnchored(imageBank.getImage(17 + rightFighter.strength), 210, 10, 20);

        GameCanvas.graphics.setClip(34, 0, 172, 46);

        // Health maps onto an 80-pixel slide: 200 gives 80 and 100 gives 40. The clip above hides
        // the part of the sprite outside the bar.
        int lhp = leftFighter.stats[6] * 80 / 200;
        GameCanvas.graphics.drawImage(imageBank.getImage(25 + (animFrame >> 1)), lhp - 46, 13, 20);
        int rhp = rightFighter.stats[6] * 80 / 200;
        GameCanvas.drawImageAnchored(imageBank.getImage(25 + (animFrame >> 1)), 286 - rhp, 26, 24);
        GameCanvas.graphics.setClip(0, 0, 240, 320);


        if (leftFighter.moveTimer > 0) {
            GameCanvas.graphics.drawImage(imageBank.getImage(64), 35, 29, 20);
        }
        if (rightFighter.moveTimer > 0) {
            GameCanvas.graphics.drawImage(imageBank.getImage(64), 190, 5, 20);
        }

        blinkFrame++;
        blinkFrame &= 7;
        GameCanvas.graphics.setColor(6183512);
        GameCanvas.graphics.fillRect(13, 306, 214, 4);
        int ldx = leftFighter.stats[16];
        // Thresholds are 10 and 50. The white blink covers the segment up to the threshold already
        // reached. It shows on 5 of every 8 frames and only once the value is at least 10.
        GameCanvas.graphics.setColor(ldx <= 10 ? 109311 : (ldx < 50 ? 1179579 : 16733440));
        GameCanvas.graphics.fillRect(13, 306, ldx, 4);
        if (blinkFrame <= 4 && ldx >= 10) {
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(13, 306, ldx < 50 ? 10 : 50, 4);
        }
        int rdx = rightFighter.stats[16];
        GameCanvas.graphics.setColor(rdx <= 10 ? 109311 : (rdx < 50 ? 1179579 : 16733440));
        GameCanvas.graphics.fillRect(227 - rdx, 306, rdx, 4);
        if (blinkFrame <= 4 && rdx >= 10) {
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(227 - (rdx < 50 ? 10 : 50), 306, rdx < 50 ? 10 : 50, 4);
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
            // The icon moves right 21 pixels for each extra digit of the count.
            GameCanvas.graphics.drawImage(imageBank.getImage(24), 23 + (leftFighter.stats[22] < 10 ? 0 : leftFighter.stats[22] < 100 ? 21 : 42), 52, 20);
        }
        if (rightFighter.stats[22] > 1) {
            GameCanvas.graphics.drawImage(imageBank.getImage(24), 203, 52, 20);
            MainCanvas.drawNumber(GameCanvas.graphics, canvas.background, 203, 52, rightFighter.stats[22], 1, false, 24, 21, 24);
        }
        return;
    }

    final void drawBackdrop(int scroll, int mode) {
        GameCanvas.fillBackground(0);
        switch (mode) {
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
            GameCanvas.graphics.drawImage(spawnList.stageImage, 120 + scroll - 160, 48 + shakeOffset, 20);
            GameCanvas.drawImageAnchored(spawnList.stageImage, 120 + scroll, 48 + shakeOffset, 20);
            break;
        case 3:
            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.fillRect(0, 40 + shakeOffset, 240, 250);
            break;
        }
        return;
    }

    public final void render(Graphics g) {
    	shakeOffset = 0;
        if (shakeTicks > 0) {
        	shakeTicks--;
        	shakeOffset = GameCanvas.randomRange(-3, 3);
        }
        int combatStatus = leftFighter.getStatus() | rightFighter.getStatus();
        // battlePhase 1 forces the stage backdrop.
        drawBackdrop(scrollX, battlePhase == 1 ? 0 : combatStatus);
        if (combatStatus == 0) {
            for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
                if (units[i].active > 0 && units[i].queued == -1) {
                	units[i].draw(120 + scrollX, 257 + shakeOffset);
                }
            }
        }        
        // The right fighter is drawn first, so the left fighter overlaps it. Units with queued -1
        // are drawn behind the fighters and units with queued 1 in front.
        rightFighter.draw(120 + scrollX, 257 + shakeOffset);
        leftFighter.draw(120 + scrollX, 257 + shakeOffset);
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0 && units[i].queued == 1) {
            	units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        drawHud(combatStatus);
        Graphics g2 = g;
        BattleScene self = this;
        // effects fly from their origin to the HUD over 8 frames
        for (int k = 0; k < EFFECT_MAX; k++) {
            if (self.effectActive[k] != 0) {
                // This is a linear step over 8 frames. Frame 4 of a move from x 20 to x 220 draws
                // at x 120. update clears the effect at frame 8, so render only ever sees frames 0
                // to 7.
                int effectX = self.effectStartX[k] + ((self.effectEndX[k] - self.effectStartX[k]) * self.effectFrame[k]) / 8;
                int effectY = self.effectStartY[k] + ((self.effectEndY[k] - self.effectStartY[k]) * self.effectFrame[k]) / 8;
                // The constant is 0x22211100 with one nibble per frame. Frames 0-1 add 0, frames
                // 2-4 add 1 and frames 5-7 add 2 to the base image. Anchor 3 centres the image on
                // the point.
                g2.drawImage(self.imageBank.getImage((self.effectActive[k] > 0 ? 27 : 66) + ((572592384 >> (self.effectFrame[k] << 2)) & 0xf)), effectX, effectY, 3);
            }
        }
        // The phase stays at -1 until combatStatus reaches 3. After that, one more image appears
        // every two ticks, up to four images. The newest image alternates between the base 32 and
        // base 36 sprites. The round ends at status 0 or after phase 20.
        if (battlePhase < 0) {
            if (combatStatus == 3) {
            	battlePhase = 0;
            }
        } else if	(level == 3) {
        	battlePhase = -1;
        } else {
            for (int i = 0; i < 4 && i <= battlePhase >> 1; i++) {
                if ((i == (battlePhase >> 1)) && (battlePhase & 1) == 0) {
                    g.drawImage(imageBank.getImage(i + 32), 48 + i * 48, 134, 17);
                } else {
                    g.drawImage(imageBank.getImage(i + 36), 48 + i * 48, 134, 17);
                }
            }
            battlePhase++;
            if (combatStatus == 0 || battlePhase > 20) {
            	// When neither fighter is down, the round point goes to the right fighter, the
            	// same as when the left fighter is down.
            	if (losingSide() == 1) {
            		leftFighter.moveTimer++;
            	} else {
            		rightFighter.moveTimer++;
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

    public final void update() {
        // On level 3, the right fighter cannot fall below 1 health. It also regains 10 per tick,
        // up to 200, while stats[11] is 0 or 10.
        if (level == 3) {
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
        leftFighter.setCommand(GameCanvas.lastKey, GameCanvas.pressedKey);
        leftFighter.update();
        rightFighter.update();
        // Midpoint of both fighters' x, for example -40 and 60 give 10.
        ScriptInterpreter.sharedBank[0] = (rightFighter.stats[4] + leftFighter.stats[4]) / 2;

        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            // Slots with active below 0 are free for spawnUnit. Slots at 0 still update but are
            // never drawn or hit.
            if (units[i].active >= 0) {
            	units[i].update();
            }
        }
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0) {
                for (int j = 0; j < MAX_TOTAL_FIGHTERS; j++) {
                    // Two units interact only when their stats[21] values OR to 3, for example one
                    // unit on side 1 and the other on side 2. Every ordered pair is visited, so
                    // each unit of such a pair gets the chance to hit the other.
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
            // stats[21] picks the target: 1 hits the right fighter, 2 hits the left fighter, 4
            // hits both. Side 4 can never take the last point of health, because health is floored
            // at 1 after each hit.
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
                	// This local hides the battlePhase field. It only saves stats[17] so the value
                	// can be put back after each hit.
                	int battlePhase = units[i].stats[17];
                    if (units[i].checkHit(leftFighter)) {
                    	units[i].applyHit(leftFighter);
                    	units[i].stats[18] = 11;
                    	units[i].stats[17] = battlePhase;
                        if (leftFighter.stats[6] <= 0) {
                        	leftFighter.stats[6] = 1;
                        }
                    }
                    if (units[i].checkHit(rightFighter)) {
                    	units[i].applyHit(rightFighter);
                    	units[i].stats[18] = 11;
                    	units[i].stats[17] = battlePhase;
                        if (rightFighter.stats[6] <= 0) {
                        	rightFighter.stats[6] = 1;
                        }
                    }
                }
                break;

            case 4:
                boolean leftSideIs;
                if ((GameCanvas.randomInt() & 1) == 0) {
                	leftSideIs = true;
                } else {
                	leftSideIs = false;
                }
                boolean lf = leftFighter.checkHit(units[i]), rt = rightFighter.checkHit(units[i]);
                // The first branch continues, so a fighter that is touching the unit takes it and
                // no second fighter is tried on the same tick.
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

        // Both checks run before either hit is applied, so a simultaneous trade lands on both
        // fighters. Applying the first hit earlier could change the second check.
        boolean rec1 = leftFighter.checkHit(rightFighter);
        boolean rec2 = rightFighter.checkHit(leftFighter);
        if (rec1) {
        	leftFighter.applyHit(rightFighter);
        }
        if (rec2) {
        	rightFighter.applyHit(leftFighter);
        }

        BattleScene self = this;
        for (int i = 0; i < EFFECT_MAX; i++) {
            if (self.effectActive[i] != 0) {
                self.effectFrame[i]++;
                if (self.effectFrame[i] >= 8) {
                    // On arrival, a positive effect heals 40 and a negative one sets stats[16] to
                    // 50. A side above 0 means the left fighter.
                    if (self.effectActive[i] > 0) {
                        (self.effectSide[i] > 0 ? self.leftFighter : self.rightFighter).heal(40);
                    } else {
                    	(self.effectSide[i] > 0 ? self.leftFighter : self.rightFighter).stats[16] = 50;
                    }
                    self.effectActive[i] = 0;
                }
            }
        }
        constrainScroll();
        return;
    }

    public final int losingSide() {
        if (leftFighter.stats[6] <= 0) {
            return -1;
        }
        if (rightFighter.stats[6] <= 0) {
            return 1;
        }
        return 0;
    }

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
            if (units[i].active > 0 && units[i].queued == -1) {
            	units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        rightFighter.draw(120 + scrollX, 257 + shakeOffset);
        leftFighter.draw(120 + scrollX, 257 + shakeOffset);
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0 && units[i].queued == 1) {
            	units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        drawHud(0);
        MainCanvas.frameCounter++;
        // After 30 frames, a press is simulated so the round-end screen advances by itself.
        if (MainCanvas.frameCounter > 30) {
            GameCanvas.lastKey = -7;
        }
        switch (GameCanvas.lastKey) {
        case -7:
        case -6:
        case -5:
        case 53:
            // moveTimer counts round wins. When neither side has reached limit, a new round starts
            // and the queues are left loaded.
            if (leftFighter.moveTimer >= limit || rightFighter.moveTimer >= limit) {
                resetBoard(21, false);
                return;
            }
            startRound();
            MainCanvas.requestState(25);
            return;
        }
    }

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
            if (units[i].active > 0 && units[i].queued == -1) {
            	units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        rightFighter.draw(120 + scrollX, 257 + shakeOffset);
        leftFighter.draw(120 + scrollX, 257 + shakeOffset);
        for (int i = 0; i < MAX_TOTAL_FIGHTERS; i++) {
            if (units[i].active > 0 && units[i].queued == 1) {
                units[i].draw(120 + scrollX, 257 + shakeOffset);
            }
        }
        drawHud(0);
        // Waits until both fighters report a nonzero frame state.
        if (leftFighter.getFrameState() == 0 || rightFighter.getFrameState() == 0) {
            return;
        }
        MainCanvas.requestState(16);
    }

    /**
     * Keeps each fighter's outer edge within ±160, caps the gap between the edges at one 240-pixel
     * screen, and separates overlapping bodies. Finally it scrolls the camera to keep both edges
     * on screen.
     */
    private void constrainScroll() {
        int sound = (leftFighter.stats[23] | rightFighter.stats[23]);
        boolean right = ((sound & 16) > 0);

        int leftRangeX = leftFighter.stats[2];
        int rightRangeX = rightFighter.stats[2];
        int leftMeterX1 = leftFighter.stats[4] + leftFighter.character.boundWidth[leftRangeX];
        int rightMeterX1 = (rightFighter.stats[4] - rightFighter.character.boundWidth[rightRangeX]);

        if (leftMeterX1 < -160) {
        	leftFighter.stats[4] -= leftMeterX1 + 160;
        	leftMeterX1 = leftFighter.stats[4] + leftFighter.character.boundWidth[leftRangeX];
        }
        if (rightMeterX1 > 160) {
            rightFighter.stats[4] -= rightMeterX1 - 160;
            rightMeterX1 = (rightFighter.stats[4] - rightFighter.character.boundWidth[rightRangeX]);
        }

        boolean isR = leftFighter.stats[4] < leftFighter.stats[8];
        boolean isR2 = rightFighter.stats[4] > rightFighter.stats[8];
        if (rightMeterX1 - leftMeterX1 > 240) {
            if (isR && !isR2) {
            	leftFighter.stats[4] += rightMeterX1 - leftMeterX1 - 240;
            }
            if (!isR && isR2) {
            	rightFighter.stats[4] -= rightMeterX1 - leftMeterX1 - 240;
            }

            if (isR && isR2) {
            	// The shift binds looser than the minus, so the excess is halved. Edges 250 apart
            	// pull each fighter in by 5.
            	leftFighter.stats[4] += rightMeterX1 - leftMeterX1 - 240 >> 1;
                rightFighter.stats[4] -= rightMeterX1 - leftMeterX1 - 240 >> 1;
            }
        }
        if (!right) {
            boolean reverse = leftFighter.stats[4] > leftFighter.stats[8];
            boolean reverse2 = rightFighter.stats[4] < rightFighter.stats[8];
            // Bodies overlap when the push widths cross. The fighter moving inward is pushed back,
            // and the camera follows so the other fighter's edge stays on screen.
            int xRightPoke = leftFighter.stats[4] + leftFighter.character.pushWidth[leftRangeX];
            int xLeftPoke = rightFighter.stats[4] - rightFighter.character.pushWidth[rightRangeX];
            if (xRightPoke > xLeftPoke) {
                if (reverse && !reverse2) {
                	leftFighter.stats[4] -= xRightPoke - xLeftPoke;
                	scrollX += xRightPoke - xLeftPoke;
                    if (rightMeterX1 + scrollX + 120 > 240) {
                    	scrollX = 240 - (rightMeterX1 + 120);
                    }
                }
                if (!reverse && reverse2) {
                	rightFighter.stats[4] += xRightPoke - xLeftPoke;
                	scrollX -= xRightPoke - xLeftPoke;
                    if (leftMeterX1 + scrollX + 120 < 0) {
                    	scrollX = -(leftMeterX1 + 120);
                    }
                }
                if (reverse && reverse2) {
                	leftFighter.stats[4] -= xRightPoke - xLeftPoke >> 1;
                	rightFighter.stats[4] += xRightPoke - xLeftPoke >> 1;
                }
            }
        }
        leftMeterX1 = leftFighter.stats[4] + leftFighter.character.boundWidth[leftRangeX];
        rightMeterX1 = (rightFighter.stats[4] - rightFighter.character.boundWidth[rightRangeX]);

        if (leftMeterX1 + scrollX + 120 < 0) {
            scrollX = -leftMeterX1 - 120;
        }
        if (rightMeterX1 + scrollX + 120 > 240) {
            scrollX = 240 - rightMeterX1 - 120;
        }
        
        // This ±40 clamp runs last, so it wins over the on-screen rule above.
        if (scrollX < -40) {
        	scrollX = -40;
        }
        if (scrollX > 40) {
        	scrollX = 40;
        }
    }

    public final void triggerShake() {
        // A running shake is not restarted. Each shake lasts 8 renders with a random offset of
        // -3..3.
        if (shakeTicks <= 0) {
        	shakeTicks = 8;
        }
    }

    public final Fighter spawnUnit(DataPack sourceQueue, int arg1, int arg2, int arg3, int arg4) {
        // Free slots are taken from the top index down. The method returns null when all 32 are in
        // use, and callers check for that. Defaults 21 = 4 and 20 = 8 are overwritten by
        // spawnLinked.
        for (int i = MAX_TOTAL_FIGHTERS - 1; i >= 0; i--) {
            if (units[i].active < 0) {
            	units[i].setCharacter(sourceQueue);
            	units[i].reset(arg1, arg2, arg3, arg4);
            	units[i].stats[21] = 4;
            	units[i].stats[20] = 8;
                return units[i];
            }
        }
        return null;
    }

    public final Fighter spawnLinked(Fighter anchor, int arg1, int arg2, int arg3) {
    	Fighter newFighter;
        // The offset is scaled by the anchor's facing. An anchor at x 30 facing -1 with arg2 20
        // spawns at x 10.
        if ((newFighter = spawnUnit(anchor.character, arg1, anchor.stats[4] + arg2 * anchor.stats[3], arg3 + anchor.stats[5], anchor.stats[3])) != null) {
        	newFighter.stats[20] = 2;
        	newFighter.stats[21] = anchor.stats[21];
        	newFighter.queued = 1;
        	newFighter.linkOpponent(anchor.opponent);
        }
        return newFighter;
    }

    public final Fighter spawnPublicUnit(Fighter anchor, int id, int offset, int vel) {
    	Fighter newFighter;
    	if ((newFighter = spawnUnit(pool, id, anchor.stats[4] + offset * anchor.stats[3], vel + anchor.stats[5], anchor.stats[3])) != null) {
            new StringBuffer().append("addpub : ").append(newFighter.stats[1]).toString();
            newFighter.queued = 1;
            // Unlike spawnLinked, the new unit targets the anchor itself rather than the anchor's
            // opponent.
            newFighter.linkOpponent(anchor);
        }
        if (id == 0) {
            GameCanvas.playSound(MainCanvas.burstSound);
        }
        return newFighter;
    }

    /**
     * With all 16 slots busy, the effect is dropped. The start point is converted to screen
     * coordinates. amount and side are stored as bytes.
     */
    public final void addEffect(int amount, int arg2, int y, int side) {
        for (int i = 0; i < EFFECT_MAX; i++) {
            if (effectActive[i] == 0) {
            	effectActive[i] = (byte) amount;
            	effectStartX[i] = arg2 + scrollX + 120;
            	effectStartY[i] = y + 257;
            	effectSide[i] = (byte) side;
            	// A positive amount flies to the top HUD, to x 222 for side < 0 and x 18
            	// otherwise. A negative amount flies to the bottom bar, to x 202 or x 38.
            	effectEndX[i] = amount > 0 ? (side < 0 ? ((255 - 15) - 18) : (0 + 20) - 2) : (side < 0 ? 202 : (0 + 20) + 18);
            	effectEndY[i] = amount > 0 ? 23 : 320 - 10;
            	effectFrame[i] = 0;
                return;
            }
        }
    }

    /**
     * Returns 1 or -1. Far from rf, off screen, or past x -160 or screen x 160, it steers back.
     * Otherwise a random draw heads it toward rf or away from it.
     */
    final int pickDirection(Fighter owner) {
        int rf = rightFighter.stats[4] - leftFighter.stats[4];
        int a2 = owner.stats[4];
        if (a2 < rf - 80) {
        	return 1;
        }
        if (a2 > rf + 80) {
            return -1;
        }
        int dp = a2 + scrollX + 120;

        if (dp < 0) {
            return 1;
        }
        if (dp > 240) {
            return -1;
        }
        if (a2 < -160) {
            return 1;
        }
        if (dp > 160) {
            return -1;
        }
        if (GameCanvas.randomRange(0, 2) > 0) {
            if (a2 < rf) {
            	return 1;
            }
            return -1;
        }
        if (a2 > rf) {
            return 1;
        }
        return -1;
    }

    // appends a keypad digit as a nibble; '0' is stored as 10
    public static int encodeDigit(int c, int code) {
        // Any non-digit returns 0, which discards the whole code.
        if (c > 57 || c < 48) {
        	return 0;
        }
        int code1 = (int) (code & 0xffffffL);
        // Masking to 24 bits keeps the shift within 28 bits. For example, code 0x12 plus '0' gives
        // 0x12A.
        int code0 = code1 << 4 | (c == 48 ? 10 : c - 49 + 1);
        return code0;
    }

    // true if any nibble position of code, masked, equals c
    public static boolean matchesNibble(int code, int c, int mask) {
        int i = code;
        do {
            // A zero or negative code matches nothing. A zero nibble between other digits is still
            // tested, so c = 0 can match there.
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

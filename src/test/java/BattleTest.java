/*
 * Tests the battle by driving a whole game through Phone: they press and release keys, run it
 * frame by frame, and read the fighters' stats arrays, frame states and round counts. Waits are
 * loops that give up after a fixed number of frames, so a behaviour that never comes ends in a
 * failed assertion, not a hang. The last test loads each DataPack with the part bits that
 * DataPack's own rule gives and checks how its tables fit together.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test
    public void aLandedPunchTakesHealthAndAGuardedOneOnlyChips() throws Exception {
        Phone phone = Phone.practice();
        Fighter player = phone.battle().leftFighter;
        Fighter opponent = phone.battle().rightFighter;
        // The practice opponent walks in; the player walks on until in reach.
        phone.frames(40);
        phone.canvas.keyPressed(Phone.RIGHT);
        // The loop stops once the gap in stats[4] is 36 or less, or after 100 frames; the 36 is
        // the reach the later guard check works within.
        for (int i = 0; i < 100 && opponent.stats[4] - player.stats[4] > 36; i++) {
            phone.frame();
        }
        phone.canvas.keyReleased(Phone.RIGHT);
        phone.frame();
        // Health is read only after the key is released and one more frame has run, so the punch
        // is the only change this test measures.
        int health = opponent.stats[6];
        phone.tap('5');
        for (int i = 0; i < 6 && opponent.getFrameState() != 7; i++) {
            phone.frame();
        }
        // Read on the frame of the hit: the practice opponent heals from the next frame on.
        assertEquals(7, opponent.getFrameState());
        // Less than health - 1 tells a landed punch apart from the one-point chip that the guarded
        // case below expects.
        assertTrue(opponent.stats[6] < health - 1);

        // The player guards (7 held) and the opponent punches.
        phone.frames(20);
        phone.canvas.keyPressed('7');
        phone.frames(2);
        assertEquals(21, player.getFrameState());
        health = player.stats[6];
        // Setting the opponent 30 ahead in stats[4] and calling animator.start(27) makes it punch
        // from within reach at once, without waiting on its AI.
        opponent.stats[4] = player.stats[4] + 30;
        opponent.animator.start(27);
        for (int i = 0; i < 10 && player.getFrameState() != 22; i++) {
            phone.frame();
        }
        assertEquals(22, player.getFrameState());
        assertEquals(health - 1, player.stats[6]);
        // The attacker is pushed back.
        assertEquals(15, opponent.getFrameState());
        phone.canvas.keyReleased('7');
    }

    @Test
    public void thePracticeOpponentKeepsOneHealthAndGetsUpAgain() throws Exception {
        Phone phone = Phone.practice();
        Fighter player = phone.battle().leftFighter;
        Fighter opponent = phone.battle().rightFighter;
        phone.frames(40);
        // The super move, with the opponent kept at 1 health against its healing while it stands.
        player.stats[16] = 50;
        phone.tap('0');
        for (int i = 0; i < 40 && opponent.getFrameState() != 9; i++) {
            // Both values are set again before every frame, so the opponent neither heals past 1
            // nor drifts out of reach before frame state 9 shows.
            opponent.stats[6] = 1;
            opponent.stats[4] = player.stats[4] + 30;
            phone.frame();
        }
        assertEquals(9, opponent.getFrameState());
        phone.frames(2);
        assertTrue(opponent.stats[6] >= 1);
        for (int i = 0; i < 100 && opponent.getFrameState() != 2; i++) {
            phone.frame();
        }
        assertEquals(2, opponent.getFrameState());
        assertEquals(16, Phone.state());
    }

    @Test
    public void downForwardPunchThrowsAFireballForRageThatHitsAndIsGone() throws Exception {
        Phone phone = Phone.practice();
        BattleScene battle = phone.battle();
        Fighter player = battle.leftFighter;
        phone.frames(40);
        player.stats[16] = 10;
        int health = battle.rightFighter.stats[6];
        // The move comes from the character's special-move table: 8 starts the low kick, and 6 5
        // during it starts the fireball.
        phone.tap('8');
        phone.tap('6');
        phone.tap('5');
        assertEquals(33, player.getFrameState());
        // The 10 put into stats[16] above is all spent by the move, so it drops to 0.
        assertEquals(0, player.stats[16]);
        Fighter fireball = null;
        for (int i = 0; i < 20 && fireball == null; i++) {
            phone.frame();
            // All 32 unit slots are scanned each frame until one shows frame state 35; fireball
            // stays null if none does within 20 frames.
            for (int u = 0; u < 32; u++) {
                if (battle.units[u].getFrameState() == 35) {
                    fireball = battle.units[u];
                }
            }
        }
        for (int i = 0; i < 60 && battle.rightFighter.getFrameState() != 7; i++) {
            phone.frame();
        }
        assertTrue(battle.rightFighter.stats[6] < health);
        phone.frame();
        // One frame after the hit, the fireball unit's active field reads -1.
        assertEquals(-1, fireball.active);
    }

    /** Arcade mode, bought first: it is locked while unpaid. */
    private static Phone arcade() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.tap(Phone.FIRE);
        phone.until(8, 5);
        phone.tap(Phone.FIRE);
        // Arcade mode must be bought before it opens; SOFT_RIGHT then leaves the purchase page,
        // and the menu must reach state 2 before fight(0, 0, 0) runs.
        phone.buy();
        phone.tap(Phone.SOFT_RIGHT);
        phone.until(2, 5);
        phone.fight(0, 0, 0);
        return phone;
    }

    @Test
    public void aKnockOutEndsTheRoundAndTheSecondEndsTheMatch() throws Exception {
        Phone phone = arcade();
        BattleScene battle = phone.battle();
        phone.knockOut();
        assertEquals(1, battle.leftFighter.roundWins);
        phone.until(25, 100);
        // In the second round the right fighter is back at 200 health.
        assertEquals(200, battle.rightFighter.stats[6]);
        phone.knockOut();
        phone.until(21, 100);
        assertEquals(2, battle.leftFighter.roundWins);
        // The left fighter has won both rounds, so losingSide reports side 1.
        assertEquals(1, battle.losingSide());
    }

    @Test
    public void arcadeFightsTheFiveOthersInTurnThenShowsTheEndingAndSavesTheClear() throws Exception {
        Phone phone = arcade();
        BattleScene battle = phone.battle();
        for (int opponent = 1; opponent <= 5; opponent++) {
            // Opponents come by characterId from 1 to 5, one per match.
            assertEquals(opponent, battle.rightFighter.characterId);
            phone.winMatch();
            phone.tap(Phone.FIRE);
            // State 16 is reached after each of the first four matches and state 18 after the
            // fifth.
            phone.until(opponent < 5 ? 16 : 18, 200);
        }
        // Bit 0 of saved byte 17 records the arcade clear.
        assertEquals(1, GameCanvas.readByte(17) & 1);
    }

    @Test
    public void everyPackLoadsWithConsistentCounts() throws Exception {
        new Phone();
        String names = "0123456abc";
        for (int p = 0; p < names.length(); p++) {
            char name = names.charAt(p);
            DataPack pack = new DataPack();
            // The bits follow load's rule: 2 for the shared pack, 3 for a character, 14 for a
            // stage.
            pack.load(name, name == '0' ? 2 : name <= '6' ? 3 : 14);
            String what = "pack " + name;
            // Routines: one offset past the last, rising, ending on a flagged slot.
            assertEquals(what, pack.routineCount + 1, pack.opOffsets.length);
            for (int r = 0; r < pack.routineCount; r++) {
                assertTrue(what, pack.opOffsets[r] <= pack.opOffsets[r + 1]);
                // An empty routine shares its start with the next one; any other routine must
                // start on a slot whose flag byte is nonzero.
                assertTrue(what + " routine " + r, pack.opOffsets[r] == pack.opOffsets[r + 1] || pack.opFlags[pack.opOffsets[r]] != 0);
            }
            // The first pass of readUnits counts one slot more than all instructions take, so its
            // closing slot is the last in opFlags: instructions of 1 and 2 slots give 4 slots and
            // a closing offset of 3.
            assertEquals(what, pack.opFlags.length - 1, pack.opOffsets[pack.routineCount]);
            assertTrue(what, pack.opFlags[pack.opFlags.length - 1] != 0);
            // Frames: their pieces exist and cut regions that lie on the sheet.
            for (int f = 0; f < pack.frameStart.length; f++) {
                assertTrue(what, pack.frameStart[f] + pack.frameLength[f] <= pack.pieceIndex.length);
            }
            for (int i = 0; i < pack.pieceIndex.length; i++) {
                int region = pack.pieceIndex[i];
                assertTrue(what, region < pack.regionX.length);
                // The & 0xFF undoes the sign a byte gives values above 127, so an x of 200 stored
                // as -56 reads as 200 again.
                assertTrue(what, (pack.regionX[region] & 0xFF) + (pack.regionW[region] & 0xFF) <= pack.sheet.getWidth());
                assertTrue(what, (pack.regionY[region] & 0xFF) + (pack.regionH[region] & 0xFF) <= pack.sheet.getHeight());
            }
            if (name >= '1' && name <= '6') {
                assertEquals(what, pack.frameStart.length, pack.boundWidth.length);
                assertTrue(what, pack.aiParams.length >= 5);
                for (int i = 0; i < pack.commandCount; i++) {
                    // Every special move's action must name a routine that holds at least one
                    // slot.
                    assertTrue(what, pack.opOffsets[pack.commandAction[i]] < pack.opOffsets[pack.commandAction[i] + 1]);
                }
            }
            if (name >= 'a') {
                assertTrue(what, pack.spawnCount > 0);
                assertEquals(160, pack.stageImage.getWidth());
            }
        }
    }
}

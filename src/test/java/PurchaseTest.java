/*
 * Drives the game through Phone, painting it frame by frame, to test what happens on its purchase
 * pages. Each test reaches something locked (a mode, a character, a refill or a revival) and opens
 * its page, which makes OverlayMenu.activeCount 1. The page then either has its SMS send refused,
 * or is paid through Phone.buy(), which sets Connection.paid only for a single FIRE tap. Every
 * test begins with new Phone(), which deletes the saved record store, so nothing bought in one
 * test carries over to the next. Results are read from the overlay count, the state and
 * GameCanvas.readPacked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurchaseTest {

    /** The main menu, then the mode menu (state 8) with arcade chosen. */
    private static Phone modeMenu() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.tap(Phone.FIRE);
        phone.until(8, 5);
        return phone;
    }

    @Test
    public void aRefusedPurchaseKeepsTheLockCountsTheRefusalAndClosesThePage() throws Exception {
        Phone phone = modeMenu();
        // The first FIRE opens the page and the second confirms it; since paid is false, the send
        // is refused and the page closes.
        phone.tap(Phone.FIRE);
        assertEquals(1, OverlayMenu.activeCount);
        phone.tap(Phone.FIRE);
        assertEquals(0, OverlayMenu.activeCount);
        assertEquals(0, GameCanvas.readPacked(404, 6));
        // Refusals are counted across pages: this one makes it 1, and the refused character below
        // makes it 2.
        assertEquals(1, GameCanvas.readPacked(340, 0));
        // Still locked: the page opens again, and back returns to the mode menu.
        phone.tap(Phone.FIRE);
        assertEquals(1, OverlayMenu.activeCount);
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, OverlayMenu.activeCount);
        assertEquals(8, Phone.state());
        // A locked character likewise, in practice mode (two steps to the left).
        phone.tap(Phone.LEFT);
        phone.tap(Phone.LEFT);
        phone.tap(Phone.FIRE);
        phone.until(22, 5);
        // One step to the left picks the second character; frames(10) lets the selection settle,
        // just as Phone.pick does.
        phone.tap(Phone.LEFT);
        phone.frames(10);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.FIRE);
        assertEquals(0, OverlayMenu.activeCount);
        assertEquals(0, GameCanvas.readPacked(404, 1));
        assertEquals(2, GameCanvas.readPacked(340, 0));
        assertEquals(22, Phone.state());
    }

    @Test
    public void aBoughtModeAndCharacterCanBePlayed() throws Exception {
        Phone phone = modeMenu();
        // After a paid buy, readPacked(404, 6) turns 1, and the next FIRE goes straight to the
        // character select (22) instead of the page.
        phone.tap(Phone.FIRE);
        phone.buy();
        assertEquals(0, OverlayMenu.activeCount);
        assertEquals(1, GameCanvas.readPacked(404, 6));
        phone.tap(Phone.FIRE);
        phone.until(22, 5);
        phone.tap(Phone.LEFT);
        phone.frames(10);
        phone.tap(Phone.FIRE);
        phone.buy();
        assertEquals(1, GameCanvas.readPacked(404, 1));
        phone.tap(Phone.FIRE);
        // The fight passes through state 17 before settling in 16, and characterId 1 shows that
        // the character bought was the one played.
        phone.until(17, 5);
        phone.until(16, 100);
        assertEquals(1, phone.battle().leftFighter.characterId);
    }

    @Test
    public void aRefillInAFightFillsHealthAndRageAndEndsThe66HealthStart() throws Exception {
        Phone phone = Phone.practice();
        Fighter player = phone.battle().leftFighter;
        // The practice start gives 66 health; the refill raises it to 200 and rage (stats[16]) to
        // 50, while the fight stays in state 16.
        assertEquals(66, player.stats[6]);
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(1, OverlayMenu.activeCount);
        phone.buy();
        assertEquals(16, Phone.state());
        assertEquals(200, player.stats[6]);
        assertEquals(50, player.stats[16]);

        // The battle menu's 对战终止 (one step to the left), then the same fight again.
        phone.tap(Phone.SOFT_LEFT);
        phone.until(20, 5);
        phone.tap(Phone.LEFT);
        phone.tap(Phone.FIRE);
        phone.until(2, 5);
        phone.fight(3, 0, 0);
        // player still refers to the Fighter read before, so this check holds only if the new
        // fight reuses that object.
        assertEquals(200, player.stats[6]);
    }

    @Test
    public void aRevivalAfterAnArcadeLossFightsTheSameOpponentAgain() throws Exception {
        Phone phone = modeMenu();
        phone.tap(Phone.FIRE);
        phone.buy();
        // Arcade is bought first, then SOFT_RIGHT goes back to the main menu so that fight() can
        // start from there.
        phone.tap(Phone.SOFT_RIGHT);
        phone.until(2, 5);
        phone.fight(0, 0, 0);
        BattleScene battle = phone.battle();
        // The player is knocked out twice by the opponent's punches.
        for (int i = 0; i < 1000 && Phone.state() != 21; i++) {
            if (Phone.state() == 16 && battle.leftFighter.stats[6] > 0) {
                battle.leftFighter.stats[6] = 1;
                battle.rightFighter.stats[4] = battle.leftFighter.stats[4] + 30;
                if (battle.rightFighter.getFrameState() == 2) {
                    battle.rightFighter.animator.start(27);
                }
            }
            phone.frame();
        }
        // The test expects -1 from losingSide() after the arcade loss, before FIRE opens the
        // revival page.
        assertEquals(-1, battle.losingSide());
        int opponent = battle.rightFighter.characterId;
        phone.tap(Phone.FIRE);
        assertEquals(1, OverlayMenu.activeCount);
        phone.buy();
        phone.until(16, 200);
        assertEquals(opponent, battle.rightFighter.characterId);
        // After the revival, the same opponent returns and opponentsBeaten is still 0.
        assertEquals(0, battle.opponentsBeaten);
    }

    @Test
    public void theLinkPageReturnsThroughThePauseScreen() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // 天地游专区, two steps to the left of the first entry.
        phone.tap(Phone.LEFT);
        phone.tap(Phone.LEFT);
        phone.tap(Phone.FIRE);
        assertEquals(1, OverlayMenu.activeCount);
        // DOWN moves the overlay cursor to its second row; SOFT_RIGHT then leaves for state 6, and
        // FIRE there returns to the main menu.
        phone.tap(Phone.DOWN);
        assertEquals(1, MenuCursor.position);
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, OverlayMenu.activeCount);
        phone.until(6, 5);
        phone.tap(Phone.FIRE);
        phone.until(2, 5);
    }
}

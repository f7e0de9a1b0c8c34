/*
 * Checks the Player inside each sound Panel, reading the Panels from MainCanvas by reflection.
 * panel() reads an engine field, while adjustSound is static and is read with a null owner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    private static Panel panel(Phone phone, String name) throws Exception {
        return (Panel) Phone.get(MainCanvas.class, phone.engine(), name);
    }

    @Test
    public void titleMusicPlaysOnTheTitleStopsInTheMenuAndComesBackAfterTheGameIsShownAgain() throws Exception {
        Phone phone = new Phone();
        // FIRE at the sound prompt keeps its default choice, so the title (state 0) plays its
        // music at the default level of 48.
        phone.tap(Phone.FIRE);
        phone.until(0, 5);
        Panel music = panel(phone, "titleMusic");
        assertEquals(Player.STARTED, music.player.getState());
        assertEquals(48, music.level);

        // Hiding the canvas pauses the music to PREFETCHED, and the next painted frame starts it
        // again.
        phone.canvas.hideNotify();
        assertEquals(Player.PREFETCHED, music.player.getState());
        phone.frame();
        assertEquals(Player.STARTED, music.player.getState());

        phone.tap(Phone.FIRE);
        phone.until(2, 5);
        assertEquals(Player.PREFETCHED, music.player.getState());
    }

    @Test
    public void menuMovesPlayAnEffectAtTheVolumeTheSettingsGive() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.tap(Phone.RIGHT);
        Panel effect = (Panel) Phone.get(MainCanvas.class, null, "adjustSound");
        assertEquals(Player.STARTED, effect.player.getState());
        assertEquals(48, effect.level);

        phone.tap(Phone.FIRE);
        phone.until(3, 5);
        // Raising the volume in settings plays the effect again, now at the new level of 64.
        phone.tap(Phone.RIGHT);
        assertEquals(64, effect.level);
        assertEquals(Player.STARTED, effect.player.getState());
    }

    @Test
    public void nothingPlaysAtVolumeZero() throws Exception {
        Phone phone = new Phone();
        // The sound prompt: right chooses off.
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        phone.until(0, 5);
        phone.tap(Phone.FIRE);
        phone.until(2, 5);
        phone.tap(Phone.RIGHT);
        assertEquals(0, GameCanvas.volume);
        assertNull(panel(phone, "titleMusic").player);
        assertNull(((Panel) Phone.get(MainCanvas.class, null, "adjustSound")).player);
    }
}

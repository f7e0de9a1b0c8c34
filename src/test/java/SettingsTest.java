/*
 * Checks that the settings screen saves record 1 of the store wulin_sf_v5, and that a later start
 * reads it back into the static settings. stored() opens the store with create set to false, so it
 * reads whatever the game has already written.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    private static byte[] stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("wulin_sf_v5", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** From the main menu into settings, with the volume one step up. */
    private static Phone settingsWithVolumeUp() throws Exception {
        // RIGHT moves from the first main-menu entry to settings, and RIGHT in settings raises the
        // volume from 48 to 64.
        Phone phone = new Phone();
        phone.toMenu();
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        phone.until(3, 5);
        phone.tap(Phone.RIGHT);
        return phone;
    }

    @Test
    public void firstStartStoresTheDefaultsAndALaterStartReadsTheSavedValues() throws Exception {
        Phone phone = settingsWithVolumeUp();
        byte[] record = stored();
        // Defaults: settings stored (byte 0), volume 48 (2), difficulty 2 (3), third row 0 (4).
        assertEquals(1, record[0]);
        assertEquals(48, record[2]);
        assertEquals(2, record[3]);
        assertEquals(0, record[4]);

        // The second row goes down one, from difficulty 2 to 1, and the third goes up one, from 0
        // to 1; FIRE confirms them and returns to the main menu.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.LEFT);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        phone.until(2, 5);

        // Passing false keeps the record, so the start reads 64, 1 and 1 back from it.
        new Phone(false);
        assertEquals(64, GameCanvas.volume);
        assertEquals(1, MainCanvas.difficulty);
        assertEquals(1, MainCanvas.soundMode);
    }

    @Test
    public void settingsAreStoredOnConfirmOnly() throws Exception {
        Phone phone = settingsWithVolumeUp();
        // The live volume changes straight away, but the record keeps 48 until FIRE confirms.
        assertEquals(64, GameCanvas.volume);
        assertEquals(48, stored()[2]);
        phone.tap(Phone.FIRE);
        assertEquals(64, stored()[2]);
    }
}

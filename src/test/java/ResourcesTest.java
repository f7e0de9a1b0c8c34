import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void theRealResourcesLoadWithTheCountsTheScreensNeed() throws Exception {
        MainCanvas engine = new Phone().engine();
        // Six characters, three entries each; the two drawn upright fit the 5 rows of the panel.
        TextTable characters = (TextTable) Phone.get(MainCanvas.class, engine, "characterTexts");
        assertEquals(18, characters.count);
        for (int i = 0; i < 18; i++) {
            assertTrue(characters.get(i), i % 3 == 0 || characters.get(i).length() <= 5);
        }
        // Four help pages, each row within the 220 px the screen leaves.
        TextTable[] pages = (TextTable[]) Phone.get(MainCanvas.class, engine, "helpPages");
        assertEquals(4, pages.length);
        Font font = Font.getFont(0, 0, 8);
        for (int p = 0; p < 4; p++) {
            assertTrue(pages[p].count > 0);
            for (int i = 0; i < pages[p].count; i++) {
                assertTrue(pages[p].get(i), font.stringWidth(pages[p].get(i)) <= 220);
            }
        }
        ResourceFile images = (ResourceFile) Phone.get(MainCanvas.class, engine, "resources");
        for (int i = 0; i < 88; i++) {
            assertNotNull("image " + i, images.getImage(i));
        }
        // The digit strip: ten 21x24 digits stacked.
        assertEquals(21, engine.background.getWidth());
        assertEquals(240, engine.background.getHeight());
    }

    @Test
    public void scrollingALongHelpPageStopsAtItsLastRowAndTheNextPageDrawsItsOwnRows() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        phone.until(4, 5);
        // Page 1 (模式说明) is longer than the 14 rows on screen.
        phone.tap(Phone.RIGHT);
        TextTable[] pages = (TextTable[]) Phone.get(MainCanvas.class, phone.engine(), "helpPages");
        int count = pages[1].count;
        assertTrue(count > 14);
        phone.hold(Phone.DOWN, count + 10);
        assertEquals(count - 14, ((Integer) Phone.get(MainCanvas.class, phone.engine(), "scrollRow")).intValue());
        // On to the pages after it; the last is shorter than a screen and is drawn from its own rows.
        assertTrue(pages[3].count < 14);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.SOFT_RIGHT);
        phone.until(2, 5);
    }
}

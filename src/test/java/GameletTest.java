import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone starts it: MicroEmulator runs the MIDlet and its frame loop.
 */
public class GameletTest {

    @Test
    public void startsPastLoadingToTheSoundPromptAndQuitsFromTheExitEntry() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Gamelet"});
        waitFor(7);
        GameCanvas canvas = (GameCanvas) Display.getDisplay(Gamelet.instance).getCurrent();

        tap(canvas, -5);
        waitFor(0);
        tap(canvas, -5);
        waitFor(2);
        // The fifth entry of the main menu, one step to the left of the first: 退出游戏.
        tap(canvas, -3);
        tap(canvas, -5);
        assertEquals(1, OverlayMenu.activeCount);
        tap(canvas, -7);
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == Gamelet.instance; i++) {
            Thread.sleep(100);
        }
        assertNotSame(Gamelet.instance, MIDletBridge.getCurrentMIDlet());
    }

    // Phone is not used here: it starts a headless phone of its own.
    private static void waitFor(int state) throws Exception {
        Field current = MainCanvas.class.getDeclaredField("currentState");
        current.setAccessible(true);
        for (int i = 0; i < 100 && current.getInt(null) != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, current.getInt(null));
    }

    // The loop takes a key at its next frame, 70 ms on.
    private static void tap(GameCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(300);
    }
}

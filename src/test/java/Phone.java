import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator's headless phone (its display, fonts and in-memory record stores),
 * and a GameCanvas painted frame by frame into an off-screen image, as the frame loop would.
 */
final class Phone {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static {
        Headless.main(new String[] {"--resizableDevice", "240", "320"});
    }

    final GameCanvas canvas;
    private final Graphics graphics = Image.createImage(240, 320).getGraphics();

    /** A first start of the game: no saved record, and random draws that always give the lowest value. */
    Phone() throws Exception {
        this(true);
    }

    /** A start that keeps the saved record unless fresh, up to the sound prompt. */
    Phone(boolean fresh) throws Exception {
        if (fresh) {
            try {
                RecordStore.deleteRecordStore("wulin_sf_v5");
            } catch (Exception ex) {
            }
        }
        MainCanvas.scrollOffset = 0;
        OverlayMenu.show(0);
        canvas = new GameCanvas();
        set(GameCanvas.class, null, "random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        until(7, 40);
    }

    void frame() {
        canvas.paint(graphics);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key pressed and released within one frame. */
    void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
        frame();
    }

    void hold(int key, int frames) {
        canvas.keyPressed(key);
        frames(frames);
        canvas.keyReleased(key);
        frame();
    }

    /** Paints frames until the given state is current; fails after max frames. */
    void until(int state, int max) throws Exception {
        for (int i = 0; state() != state; i++) {
            if (i == max) {
                throw new AssertionError("state " + state() + " after " + max + " frames, not " + state);
            }
            frame();
        }
    }

    static int state() throws Exception {
        return ((Integer) get(MainCanvas.class, null, "currentState")).intValue();
    }

    MainCanvas engine() throws Exception {
        return (MainCanvas) get(GameCanvas.class, canvas, "engine");
    }

    BattleScene battle() throws Exception {
        return (BattleScene) get(MainCanvas.class, engine(), "battle");
    }

    /** From the sound prompt to the main menu. */
    void toMenu() throws Exception {
        tap(FIRE);
        until(0, 5);
        tap(FIRE);
        until(2, 5);
    }

    /**
     * From the main menu into a fight: mode 0 to 3 (arcade, death, challenge, practice) and the
     * character (and in challenge mode also the opponent) counted in steps to the left from the
     * first.
     */
    void fight(int mode, int character, int opponent) throws Exception {
        tap(FIRE);
        until(8, 5);
        for (int i = 0; i < mode; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        until(22, 5);
        pick(character);
        if (mode == 2) {
            pick(opponent - character);
        }
        until(16, 200);
    }

    /**
     * Plays the fight until the opponent is knocked out and the round ends (state 23): the
     * opponent is kept in reach with 1 health, taking no commands, and punched; the player is kept
     * at full health.
     */
    void knockOut() throws Exception {
        BattleScene battle = battle();
        for (int i = 0; i < 1000 && state() != 23; i++) {
            if (state() == 16) {
                battle.leftFighter.stats[6] = 200;
                if (battle.rightFighter.stats[6] > 0) {
                    battle.rightFighter.stats[6] = 1;
                    battle.rightFighter.stats[4] = battle.leftFighter.stats[4] + 30;
                    battle.rightFighter.stats[23] = 0;
                }
                if (i % 8 == 0) {
                    canvas.keyPressed('5');
                    canvas.keyReleased('5');
                }
            }
            frame();
        }
        until(23, 0);
    }

    /** Knocks the opponent out until the match ends (state 21). */
    void winMatch() throws Exception {
        while (state() != 21) {
            knockOut();
            for (int i = 0; i < 100 && state() != 16 && state() != 21; i++) {
                frame();
            }
        }
    }

    /** Buys the item whose purchase page the last key opened, with the billing stand-in paid. */
    void buy() throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            tap(FIRE);
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
    }

    /** A first start, then a practice fight with the first character. */
    static Phone practice() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.fight(3, 0, 0);
        return phone;
    }

    private void pick(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            tap(LEFT);
            frames(10);
        }
        tap(FIRE);
    }

    static Object get(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Class type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}

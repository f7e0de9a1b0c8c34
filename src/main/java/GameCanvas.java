/*
 * Drives a full-screen 240x320 game. A thread repaints about every 70 ms, and each paint first
 * runs a loading sequence, then hands frames to the MainCanvas engine. Key events are latched into
 * static fields that paint turns into one-frame values. Static helpers let other code draw through
 * the current Graphics, play looping or one-shot sounds through Panel objects, draw random
 * numbers, and read or write a 102-byte save buffer kept as record 1 of a RecordStore. loadRecords
 * must run before any save accessor, since saveData stays null until then.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static Font font;
    /**
     * Holds a press for exactly one paint, or 268435455 when there was none; 268435455 is the
     * no-key value for all four key fields.
     */
    public static int lastKey;
    /**
     * Stays set from a press until a frame sees a release, so it reports a held key across frames.
     */
    public static int pressedKey;
    private static int releasedKey;
    /**
     * Counts frames since the last key press.
     */
    public static int idleTicks;
    private static int pendingKey;
    private MainCanvas engine;
    private static boolean quit;
    /**
     * Nonnegative while the loading screen runs; paint sets it to -100 when loading finishes, so
     * later frames go to the engine.
     */
    private int loadPhase;
    public static Graphics graphics;
    private Image loadingImage;
    private static Panel currentSound;
    private static boolean musicPlaying;
    private static boolean musicHidden;
    /**
     * Zero mutes: playMusic and playSound then return at once.
     */
    static int volume;
    private static Random random;
    private static byte[] saveData;

    public GameCanvas() {
        loadPhase = 0;
        engine = new MainCanvas(this);
        lastKey = 268435455;
        pressedKey = 268435455;
        releasedKey = 268435455;
        pendingKey = 268435455;
        idleTicks = 0;
        quit = false;
        random = new Random(System.currentTimeMillis());
    }

    public static void requestQuit() {
        quit = true;
    }

    /**
     * Paces frames by yielding in a loop until 70 ms past the start of each frame rather than
     * sleeping. Either requestQuit or an exception ends the loop, and notifyDestroyed is called in
     * both cases.
     */
    public final synchronized void run() {
        try {
            while (!quit) {
                long until = System.currentTimeMillis() + 70L;
                repaint();
                while (until > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
        }
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify() {
    }

    /**
     * Stops the music but keeps it as the current sound, still marked as playing. paint then
     * starts it again once the canvas is shown and the volume is above 0.
     */
    protected final void hideNotify() {
        musicHidden = true;
        if (musicPlaying) {
            Panel saved = currentSound;
            stopSound();
            currentSound = saved;
            musicPlaying = true;
        }
    }

    /**
     * Only the last press before a frame survives in pendingKey; earlier presses in the same
     * window are overwritten.
     */
    protected final void keyPressed(int key) {
        pendingKey = key;
        pressedKey = key;
        GameCanvas.idleTicks = 0;
    }

    protected final void keyReleased(int key) {
        releasedKey = key;
    }

    public final void paint(Graphics gfx) {
        graphics = gfx;
        gfx.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        if (loadPhase < 0) {
            engine.switchState();
            // Restarts music that hideNotify stopped once the canvas paints again; playMusic
            // clears musicHidden, so this happens only once per hide.
            if (volume != 0 && currentSound != null && musicPlaying && musicHidden) {
                playMusic(currentSound);
            }
            // Hands the latched press to lastKey for this frame only, and clears the latch so the
            // next frame sees no key unless a new press arrives.
            lastKey = pendingKey;
            pendingKey = 268435455;
            engine.paint(graphics);
            GameCanvas.idleTicks++;
            // pressedKey outlives lastKey: it is cleared only after a frame in which a release was
            // seen, and then both fields go back to the no-key value.
            if (releasedKey != 268435455) {
                releasedKey = 268435455;
                pressedKey = 268435455;
            }
        } else {
            try {
                // The loading image is read once and reused on every loading frame until loading
                // ends.
                if (loadingImage == null) {
                    ResourceFile resource = new ResourceFile('l', 0, 0);
                    loadingImage = resource.readImage();
                    resource.close();
                }
                fillBackground(0xffffff);
                // Anchor 3 is HCENTER|VCENTER, so the image is centered on the 240x320 screen.
                graphics.drawImage(loadingImage, 120, 160, 3);
                // The counter doubles as load progress. The heavy load runs on the frame where it
                // equals 1, and once it passes 20 the engine is sent to state 7 and loadPhase goes
                // negative.
                if (MainCanvas.scrollOffset == 1) {
                    engine.load();
                    engine.initScreens();
                }
                if (++MainCanvas.scrollOffset > 20) {
                    MainCanvas.requestState(7);
                    loadingImage = null;
                    loadPhase = -100;
                }
            } catch (Exception ex) {
                // The counter was not advanced, so the next frame repeats the same step.
            }
            // Keys pressed during loading are dropped.
            pendingKey = 268435455;
        }
    }

    public static void fillBackground(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Shows a w by h window of the image at (x, y), starting from row offY of the image, by
     * clipping to the window and shifting the image up by offY; extra is not read. Example: offY
     * 16 and h 16 show image rows 16 to 31.
     */
    public static void drawClippedImage(Image image, int x, int y, int extra, int offY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x, y - offY, 0x14);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawImage(Image image, int x, int y, int transform) {
        // Anchor 0x14 is TOP|LEFT.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0x14);
    }

    /**
     * Transform 2 is Sprite.TRANS_MIRROR, so the whole image is drawn mirrored at the given
     * anchor.
     */
    public static void drawImageAnchored(Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
    }

    /**
     * Plays music over and over. Does nothing while volume is 0. It always stops the current
     * sound first; if prepare() returns false or throws, no sound is left playing.
     */
    public static void playMusic(Panel music) {
        if (volume == 0) {
            return;
        }
        stopSound();
        if (music == null) {
            return;
        }
        try {
            if (music.prepare()) {
                music.playLoop();
                currentSound = music;
                musicPlaying = true;
                musicHidden = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Plays a sound once. Unlike playMusic, this leaves musicPlaying false, so hideNotify does not
     * restore it.
     */
    public static void playSound(Panel sound) {
        if (volume == 0) {
            return;
        }
        stopSound();
        if (sound == null) {
            return;
        }
        try {
            if (sound.prepare()) {
                sound.playOnce();
                currentSound = sound;
            }
        } catch (Exception ex) {
        }
    }

    public static void stopSound() {
        if (currentSound != null) {
            try {
                currentSound.stop();
            } catch (Exception ex) {
            }
            currentSound = null;
        }
        musicPlaying = false;
    }

    /**
     * Returns a value from min to max inclusive; for example, min 3 and max 5 give abs(next) % 3 +
     * 3, which is one of 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static int randomInt() {
        return Math.abs(random.nextInt());
    }

    /**
     * Example: val 4 with max 5 becomes 0 with wrap and stays 4 without it.
     */
    public static int wrapIncrement(int val, int max, boolean wrap) {
        if (++val >= max) {
            val = wrap ? 0 : max - 1;
        }
        return val;
    }

    /**
     * Example: val 0 with max 5 becomes 4 with wrap and stays 0 without it.
     */
    public static int wrapDecrement(int val, int max, boolean wrap) {
        if (--val < 0) {
            val = wrap ? max - 1 : 0;
        }
        return val;
    }

    /**
     * Bounds val below by 0 and above by max; the min argument is not read.
     */
    public static int clamp(int val, int min, int max) {
        if (val < 0) {
            return 0;
        }
        if (val > max) {
            return max;
        }
        return val;
    }

    public static boolean isInRange(int val, int unused1, int unused2) {
        if (val < 143) {
            return false;
        }
        if (val > 177) {
            return false;
        }
        return true;
    }

    /**
     * Overwrites record 1 with the whole buffer; the store is opened with create set, and any
     * failure is swallowed.
     */
    public static void saveRecords() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("wulin_sf_v5", true)) == null) {
                return;
            }
            store.setRecord(1, saveData, 0, saveData.length);
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * On an empty store this adds a zeroed 102-byte record, which RMS numbers 1, so getRecord(1)
     * and setRecord(1) can be used from then on.
     */
    public static void loadRecords() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("wulin_sf_v5", true)) == null) {
                return;
            }
            if (store.getNumRecords() == 0) {
                saveData = new byte[102];
                store.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = store.getRecord(1);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * index >> 4 selects one of the 102 bytes and the low 4 bits are ignored; for example, index
     * 0x35 reads saveData[3].
     */
    public static byte readByte(int index) {
        int slot;
        if ((slot = index >> 4) < 102) {
            return saveData[slot];
        }
        return 0;
    }

    /**
     * pos packs a start slot (pos >> 4) and a byte count (pos & 15), and count bytes are read
     * little-endian beginning at start + stride * count. Example: pos 0x22 with stride 1 reads
     * byte 4 | byte 5 << 8. Returns 0 when the first byte lies outside the buffer.
     */
    public static int readPacked(int pos, int stride) {
        int result = 0;
        int count = pos & 15;
        int start;
        int end;
        if ((end = (start = pos >> 4) + stride * count) >= 102) {
            return 0;
        }
        int idx = end;
        for (int n = 0; idx < 102 && n < count; n++, idx++) {
            result |= (0xff & saveData[idx]) << (n << 3);
        }
        return result;
    }

    public static void writeByte(byte data, int pos) {
        int slot;
        if ((slot = pos >> 4) < 102) {
            saveData[slot] = data;
        }
    }

    /**
     * Stores the low count bytes of value, least significant first, at the same positions
     * readPacked reads, so a value that fits in count bytes reads back unchanged.
     */
    public static void writePacked(int value, int pos, int stride) {
        int count = pos & 15;
        int start;
        int end;
        if ((end = (start = pos >> 4) + stride * count) >= 102) {
            return;
        }
        int idx = end;
        for (int n = 0; idx < 102 && n < count; n++, idx++) {
            saveData[idx] = (byte) (0xff & value);
            value >>= 8;
        }
    }

    static {
        // System face, plain style and small size; paint sets this font on every frame's Graphics.
        GameCanvas.font = Font.getFont(0, 0, 8);
        // Any nonzero value lets playMusic and playSound act.
        GameCanvas.volume = 80;
    }
}

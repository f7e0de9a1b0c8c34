import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It creates the GameCanvas once and runs its frame loop on a
 * thread of its own; the loop calls notifyDestroyed through instance when the game quits.
 */
public final class Gamelet extends MIDlet {
    public static Gamelet instance;
    private GameCanvas canvas;

    public Gamelet() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again when the phone resumes the game; the canvas and its loop stay.
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
        // Nothing to release here: hideNotify stops the music, and paint starts it again once the
        // canvas is shown.
    }

    protected final void destroyApp(boolean unconditional) {
        GameCanvas.stopSound();
        GameCanvas.requestQuit();
    }
}

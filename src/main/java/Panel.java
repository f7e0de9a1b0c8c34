import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One of the game's sounds, the MIDI file /snd/id.mid, played through the phone's media player at
 * the volume GameCanvas.volume gives (0 to 80).
 */
public final class Panel {
    private int id;
    Player player;
    // The volume last given to the player.
    int level;

    public Panel(int id) {
        this.id = id;
    }

    /**
     * Makes the player ready, creating it again once it has closed itself at the end of a sound
     * played once. Returns false when there is no sound to play.
     */
    public boolean prepare() throws Exception {
        if (player == null || player.getState() == Player.CLOSED) {
            InputStream in = getClass().getResourceAsStream("/snd/" + id + ".mid");
            if (in == null || (player = Manager.createPlayer(in, "audio/midi")) == null) {
                return false;
            }
            player.realize();
            player.prefetch();
        }
        level = GameCanvas.volume;
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
        return true;
    }

    // Plays the sound over and over until stop.
    public void playLoop() throws MediaException {
        player.setLoopCount(-1);
        player.start();
    }

    // Plays the sound once.
    public void playOnce() throws MediaException {
        player.setLoopCount(1);
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }
}

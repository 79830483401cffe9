/*
 * Plays one looping MIDI resource at a time. play closes any current player and records the track;
 * unless volume is 0 it then builds, realizes, levels and starts a new player, while stopSound
 * closes and forgets it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one MIDI track at a time, /a/<track>.mid, looped at the volume
 * (0 is off, 8 is loudest).
 */
public final class SoundPlayer {

    public static int volume;
    public static int currentTrack = -1;
    private static Player player;

    private SoundPlayer() {
    }

    public static void play(int track) {
        stopSound();
        currentTrack = track;
        if (volume == 0) {
            return;
        }
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream("/a/" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 makes the track repeat without end.
            player.setLoopCount(-1);
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Maps the 0..8 volume onto the 0..100 level range, for example volume 3 gives 300
                // / 8 = 37.
                control.setLevel(volume * 100 / 8);
            }
            player.start();
        } catch (Exception e) {
            stopSound();
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}

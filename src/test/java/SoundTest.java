/*
 * Tests music through the splash screen's question, the main menu's settings page and a stage's
 * track start. The tests run in name order because each one continues from the screen the previous
 * one left: a_ starts the host and answers no, b_ works the settings, c_ starts a new game. The
 * private static SoundPlayer.player is read by reflection, and null means no track is loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Music: the question after the logos, the settings page of the main menu and each stage's track.
 * The test JVM has no audio device: none of it may fail for that.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    /**
     * The field is static, so it is read with a null target; any reflection failure becomes an
     * AssertionError and fails the test.
     */
    private static Player player() {
        try {
            java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("player");
            f.setAccessible(true);
            return (Player) f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void assertPlaying() {
        assertNotNull("a player", player());
        assertEquals("the track is started", Player.STARTED, player().getState());
    }

    @Test
    public void a_musicAnsweredNoSetsVolumeZero() {
        GameHost.start();
        // Waits for splash state 2, where the soft keys answer the music question.
        GameHost.waitFor(() -> GameHost.intField(SplashScreen.getInstance(), "state") == 2);
        // Set to 5 beforehand, so a 0 afterwards proves the answer wrote the volume.
        SoundPlayer.volume = 5;
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(0, SoundPlayer.volume);
        // The track stays chosen even though nothing plays.
        assertEquals(1, SoundPlayer.currentTrack);
        assertNull("silent", player());
        GameHost.pressUntil(GameHost.FIRE, 5, () -> KeyInput.getInstance().screen == MainMenu.getInstance());
    }

    @Test
    public void b_settingsChangeTheVolumeAndPlayTheTrackAtIt() {
        // One step down selects the settings item.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals("the settings page", 2, GameHost.intField(MainMenu.getInstance(), "state"));
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, SoundPlayer.volume);
        assertEquals(1, SoundPlayer.currentTrack);
        assertPlaying();
        // Nine more steps from 1 would reach 10, but the volume stops at 8.
        for (int i = 0; i < 9; i++) {
            GameHost.press(GameHost.RIGHT);
        }
        assertEquals("the loudest", 8, SoundPlayer.volume);
        // Nine steps down from 8 stop at 0, and the player is released.
        for (int i = 0; i < 9; i++) {
            GameHost.press(GameHost.LEFT);
        }
        assertEquals("off", 0, SoundPlayer.volume);
        assertNull(player());
        // Two steps up leave the volume at 2, and it is kept after leaving the page.
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals("back to the list", 0, GameHost.intField(MainMenu.getInstance(), "state"));
        assertEquals(2, SoundPlayer.volume);
    }

    @Test
    public void c_aStageStartsItsTrack() {
        GameHost.press(GameHost.UP); // the first item: new game
        // -1 first, so a matching track afterwards proves that starting the stage set it.
        SoundPlayer.currentTrack = -1;
        InGame.newGame();
        assertSame(GameScreen.getInstance(), KeyInput.getInstance().screen);
        assertEquals(GameDataLoader.musicTrack, SoundPlayer.currentTrack);
        assertEquals(1, SoundPlayer.currentTrack);
        assertEquals(2, SoundPlayer.volume);
        assertPlaying();
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start: the splash screens, the music question, the main menu, help, credits and exit. */
public class StartTest {

    private static int menu(String field) {
        return GameHost.intField(MainMenu.getInstance(), field);
    }

    @Test
    public void splashAnswersMusicAndMainMenuWorks() {
        GameHost.start();
        assertSame(SplashScreen.getInstance(), KeyInput.getInstance().screen);
        // -1 is the first logo's state.
        assertEquals("the first logo", -1, GameHost.intField(SplashScreen.getInstance(), "state"));
        // the music question comes after the logos; the left soft key answers yes
        GameHost.pressUntil(GameHost.SOFT_LEFT, 150, () -> SoundPlayer.volume == 2);
        assertEquals(1, SoundPlayer.currentTrack);
        // any key on the cover opens the main menu
        GameHost.pressUntil(GameHost.FIRE, 5, () -> KeyInput.getInstance().screen == MainMenu.getInstance());

        assertEquals(0, menu("selectedItem"));
        GameHost.press(GameHost.DOWN);
        assertEquals(1, menu("selectedItem"));
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        // From 1, two UPs wrap 1, 0, 4, so the menu has five items, 0 to 4.
        assertEquals("wraps to the last item", 4, menu("selectedItem"));

        // help scrolls and closes
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        // From item 4, two UPs reach item 2, which opens help, menu state 3. selectedIndex is its
        // scroll line.
        GameHost.press(GameHost.FIRE);
        assertEquals(3, menu("state"));
        GameHost.press(GameHost.DOWN);
        assertEquals(1, menu("selectedIndex"));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(0, menu("state"));

        // credits scroll and stop at their end
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(4, menu("state"));
        // One DOWN per credit line is more than enough: the scroll stops at length - 5, e.g. 7 for
        // 12 lines.
        for (int i = 0; i < MainMenu.credits.length; i++) {
            GameHost.press(GameHost.DOWN);
        }
        assertEquals(MainMenu.credits.length - 5, menu("selectedIndex"));
        GameHost.press(GameHost.SOFT_RIGHT);

        // exit asks first, then ends the MIDlet
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(5, menu("state"));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(0, menu("state"));
        // FIRE opens the exit question again, since item 4 stays selected. The second FIRE answers
        // yes.
        GameHost.press(GameHost.FIRE);
        KeyInput.getInstance().keyPressed(GameHost.FIRE);
        // MicroEmulator has no context for the MIDlet once it has ended.
        GameHost.waitFor(() -> MIDletBridge.getMIDletContext(Midlet.instance) == null);
    }
}

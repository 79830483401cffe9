import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Brings the hosted game into play on a stage and drives the hero for the play tests: the
 * splash, the main menu's new game in slot 1, a stage's entry scene.
 */
final class InGame {

    private InGame() {
    }

    /** From the splash (or a main menu already shown) to the main menu. */
    static void toMainMenu() {
        GameHost.start();
        KeyInput game = KeyInput.getInstance();
        if (game.screen == SplashScreen.getInstance()) {
            // Splash state 2 waits for the music choice.
            GameHost.waitFor(() -> GameHost.intField(SplashScreen.getInstance(), "state") == 2);
            GameHost.press(GameHost.SOFT_RIGHT); // no music
            GameHost.pressUntil(GameHost.FIRE, 5, () -> game.screen == MainMenu.getInstance());
        }
        assertSame(MainMenu.getInstance(), game.screen);
    }

    /** From the main menu to the slot choice (the first item, new game), then slot 1. */
    static void chooseNewGameSlot() {
        // MainMenu state 1 is the slot choice; FIRE on the main menu's first item opens it.
        if (GameHost.intField(MainMenu.getInstance(), "state") != 1) {
            GameHost.press(GameHost.FIRE);
        }
        assertEquals("the slot choice", 1, GameHost.intField(MainMenu.getInstance(), "state"));
        GameHost.press(GameHost.FIRE); // slot 1, never saved: a new game
    }

    /** A new game, played up to the end of stage 0's entry scene. */
    static void newGame() {
        toMainMenu();
        chooseNewGameSlot();
        assertSame(GameScreen.getInstance(), KeyInput.getInstance().screen);
        toPlay();
    }

    /** In play, starting a new game first when the game is not on a stage. */
    static void playing() {
        GameHost.start();
        if (KeyInput.getInstance().screen != GameScreen.getInstance()) {
            newGame();
        }
        // State 1 is free play on the stage.
        assertEquals(1, GameScreen.state);
    }

    /** Lets a stage finish loading and its entry scene run, closing its texts, until play. */
    static void toPlay() {
        GameHost.waitFor(() -> GameScreen.state != 0);
        // Up to 300 steps, each closing a text or waiting one frame.
        for (int i = 0; i < 300 && GameScreen.state != 1; i++) {
            if (GameScreen.showMessage) {
                tap(GameHost.FIRE);
            } else {
                GameHost.frames(1);
            }
        }
        assertEquals("back to play", 1, GameScreen.state);
    }

    /** Runs code between two frames, with the game loop stopped. */
    static void frozen(Runnable step) {
        KeyInput game = KeyInput.getInstance();
        // hideNotify pauses the game loop; showNotify in finally resumes it even when the step
        // throws.
        game.hideNotify();
        try {
            int seen;
            // The frame count must stay unchanged for 80 ms, so no frame is still running when the
            // step starts.
            do { // wait until a frame that was running has ended
                seen = KeyInput.frameCount;
                Thread.sleep(80);
            } while (seen != KeyInput.frameCount);
            step.run();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            game.showNotify();
        }
    }

    /** Puts the hero at a place, facing up (setup only), and lets the camera follow. */
    static void place(int x, int y) {
        frozen(() -> {
            GameManager.player.setPosition(x, y);
            // Direction 0 faces up.
            GameManager.player.setDirection((byte) 0);
            GameScreen.followCamera(x, y);
        });
        GameHost.frames(2);
    }

    /** Runs n frames of play, by hand on the stopped loop, with a key held: exact steps. */
    static void step(int keyCode, int n) {
        frozen(() -> {
            KeyInput.getInstance().keyPressed(keyCode);
            for (int i = 0; i < n; i++) {
                KeyInput.keyStates = 0;
                GameScreen.getInstance().update();
            }
            KeyInput.getInstance().keyReleased(keyCode);
            // An extra update after the release keeps the running loop from seeing the key still
            // pressed.
            KeyInput.getInstance().update(); // the key was never pressed for the running loop
        });
    }

    /** Holds a key for about the given number of frames, then lets it go. */
    static void hold(int keyCode, int frames) {
        KeyInput.getInstance().keyPressed(keyCode);
        GameHost.frames(frames);
        KeyInput.getInstance().keyReleased(keyCode);
        GameHost.frames(2);
    }

    /** A short press, let go before the next frame: the game sees it pressed once, never held. */
    static void tap(int keyCode) {
        // Pressed and released before any frame runs, so the game registers one press and never a
        // held key.
        KeyInput.getInstance().keyPressed(keyCode);
        KeyInput.getInstance().keyReleased(keyCode);
        GameHost.frames(2);
    }
}

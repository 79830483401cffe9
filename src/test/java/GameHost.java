import org.microemu.app.Headless;

/**
 * Hosts the real Midlet in MicroEmulator without a window (RMS in memory), once for
 * the whole test run, and drives it with the phone's keys.
 */
final class GameHost {

    /**
     * Negative key codes, as the emulated device sends for the arrows, fire and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameHost() {
    }

    /**
     * Synchronized and guarded by Midlet.instance so the emulator starts once per test run,
     * whichever test class runs first.
     */
    static synchronized void start() {
        if (Midlet.instance == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Midlet" });
        }
        frames(2);
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) {
        int end = KeyInput.frameCount + n;
        // Twenty seconds without a frame means the loop is not running, for example left paused.
        long deadline = System.currentTimeMillis() + 20000;
        while (KeyInput.frameCount < end) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game loop stopped");
            }
            sleep(5);
        }
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void press(int keyCode) {
        KeyInput.getInstance().keyPressed(keyCode);
        // Frames between press and release so the game sees the key down for at least one frame.
        frames(2);
        KeyInput.getInstance().keyReleased(keyCode);
        frames(2);
    }

    /** Presses keys until the condition holds, or fails after the given number of presses. */
    static void pressUntil(int keyCode, int tries, Condition done) {
        for (int i = 0; i < tries && !done.holds(); i++) {
            press(keyCode);
        }
        // Checked again because the last press may have been the one that made the condition hold.
        if (!done.holds()) {
            throw new AssertionError("no change after " + tries + " presses of key " + keyCode);
        }
    }

    /** Lets the game run until the condition holds, or fails after ten seconds. */
    static void waitFor(Condition done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Polls every 20 ms, without counting frames.
            sleep(20);
        }
    }

    /** Reads a private int, short or byte field of the game's own code. */
    static int intField(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(owner)).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }
}

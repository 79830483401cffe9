/*
 * Runs the game loop and collects key input for it. Key presses arrive on the event thread, are
 * turned into bits and are OR-ed into pending masks under a lock on this object. Once a frame, run
 * moves those masks into keyStates and pendingAction, updates the current screen, draws it into a
 * 240x320 image with any fade bars on top, and copies that image to the display. The getInstance
 * singleton starts on the splash screen, and run keeps looping until exitApp clears running.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas the MIDlet shows and the game loop: each frame it updates the current
 * screen, draws it into a back buffer and shows it. Keys are kept as bit masks:
 * right 1, left 2, down 4, up 8, fire 16, keys 1/3/7/9 32/64/128/256, key 0 512,
 * key * 1024, left soft key 4096, right soft key 8192.
 */
public final class KeyInput extends Canvas implements Runnable {

    /**
     * Frame period in milliseconds; run sleeps off whatever the frame did not use.
     */
    private static final int FRAME_TIME = 40;
    /**
     * Number of frames a fade takes, so setTarget's fade ends eight frames later.
     */
    private static final int FADE_FRAMES = 8;

    /** Keys pressed since the last frame. */
    public static int keyStates;
    /**
     * Keys that are down now: set on press and cleared on release, and also cleared when the
     * canvas is hidden or blocking changes, since a release can be missed then.
     */
    public static int heldStates;
    /**
     * The next two fields fill up between frames and are read and cleared under the lock on this
     * object.
     */
    private static int newKeys;
    private static int newAction;
    public static int frameCount;
    /**
     * Raw key code of the latest press in the previous frame interval, or 0 if there was none.
     */
    public static int pendingAction;
    public static int lastKey;
    private static boolean blocked;

    public boolean waiting;
    public boolean pauseRequested;
    private int fadeTarget;
    private int fadeStep = FADE_FRAMES;

    private static KeyInput instance;
    Screen screen;
    private final Image buffer;
    private boolean running = true;

    private KeyInput() {
        setFullScreenMode(true);
        buffer = Image.createImage(240, 320);
        SplashScreen.setState(-1);
        setScreen(SplashScreen.getInstance());
    }

    public static KeyInput getInstance() {
        if (instance == null) {
            instance = new KeyInput();
        }
        return instance;
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!pauseRequested) {
                synchronized (this) {
                    // Swapping under the lock means a press that arrives during the copy is
                    // neither lost nor counted twice.
                    keyStates = newKeys;
                    newKeys = 0;
                    pendingAction = newAction;
                    newAction = 0;
                }
                Screen current = screen;
                current.update();
                // If update switched screens, drawing is skipped this frame and the buffer keeps
                // the previous picture.
                if (screen == current) {
                    Graphics g = buffer.getGraphics();
                    current.render(g);
                    paintFade(g);
                }
                frameCount++;
                repaint();
                serviceRepaints();
            }
            // For example, a frame that took 15 ms sleeps 25 ms, and one that took 50 ms gives
            // -10, so it sleeps 1 ms instead.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // A fade to black (target below zero) or back from it, drawn as closing bars
    private void paintFade(Graphics g) {
        if (fadeStep < FADE_FRAMES) {
            fadeStep++;
            // waiting only turns false on the frame that reaches FADE_FRAMES.
            waiting = fadeStep < FADE_FRAMES;
        }
        // The step is raised before the height is worked out, so a fade to black draws bars of 20,
        // 40, up to 160 pixels, which covers all 320 rows. A fade back from black draws 140 down
        // to 0.
        int h = 160 * fadeStep / FADE_FRAMES;
        if (fadeTarget >= 0) {
            h = 160 - h;
        }
        if (h > 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, h);
            g.fillRect(0, 320 - h, 240, h);
        }
    }

    /** Starts a fade: to black for a target below zero, else back from black; waiting holds until it ends. */
    public final void setTarget(int target) {
        fadeTarget = target;
        fadeStep = 0;
        waiting = true;
    }

    /** Ends any fade and forgets the keys. */
    public final void reset() {
        fadeTarget = 0;
        fadeStep = FADE_FRAMES;
        waiting = false;
        keyStates = 0;
        heldStates = 0;
    }

    /** Drops the keys pressed while an animation plays. */
    public final void update() {
        keyStates = 0;
        synchronized (this) {
            newKeys = 0;
            newAction = 0;
        }
    }

    public final void setScreen(Screen next) {
        if (screen != null) {
            screen.release();
        }
        // Cleared so the press that caused the switch is not seen again by the new screen during
        // the same frame.
        keyStates = 0;
        next.load();
        screen = next;
    }

    public static boolean isKeyPressed(int mask) {
        return (keyStates & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (heldStates & mask) != 0;
    }

    /**
     * Returns true if any of the masked bits is set and clears all of them, so later checks in the
     * same frame see them as gone.
     */
    public static boolean consumeKey(int mask) {
        if ((keyStates & mask) != 0) {
            keyStates &= ~mask;
            return true;
        }
        return false;
    }

    public static void setBlocked(boolean block) {
        blocked = block;
        heldStates = 0;
    }

    /**
     * Keys 2, 4, 5, 6 and 8 share their bits with up, left, fire, right and down. Codes -6 and -7
     * are the soft keys. Other codes fall back to getGameAction, and anything unknown or rejected
     * gives 0.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1: return 32;
            case KEY_NUM2: return 8;
            case KEY_NUM3: return 64;
            case KEY_NUM4: return 2;
            case KEY_NUM5: return 16;
            case KEY_NUM6: return 1;
            case KEY_NUM7: return 128;
            case KEY_NUM8: return 4;
            case KEY_NUM9: return 256;
            case KEY_NUM0: return 512;
            case KEY_STAR: return 1024;
            case -6: return 4096;
            case -7: return 8192;
            default:
                break;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP: return 8;
            case DOWN: return 4;
            case LEFT: return 2;
            case RIGHT: return 1;
            case FIRE: return 16;
            default: return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        // While blocked, presses are dropped entirely, but releases are still handled.
        if (blocked) {
            return;
        }
        int bit = keyBit(keyCode);
        synchronized (this) {
            newKeys |= bit;
            // If several keys are pressed in one frame, only the last code is kept.
            newAction = keyCode;
        }
        heldStates |= bit;
        lastKey = bit;
    }

    protected final void keyReleased(int keyCode) {
        heldStates &= ~keyBit(keyCode);
    }

    public final void showNotify() {
        pauseRequested = false;
    }

    public final void hideNotify() {
        pauseRequested = true;
        heldStates = 0;
    }

    public final void exitApp() {
        running = false;
        Midlet.instance.destroyApp(true);
    }

    public final void openUrl(String url) {
        try {
            Midlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }
}

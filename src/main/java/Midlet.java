/*
 * Runs the app lifecycle around one shared KeyInput canvas: the first start shows it and runs it
 * on its own thread, later starts and pauses forward show/hide notices, and destroy clears the
 * display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Midlet extends MIDlet {
    public static Midlet instance;
    private KeyInput canvas;

    public Midlet() {
        instance = this;
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public final void pauseApp() {
        notifyPaused();
        KeyInput.getInstance().hideNotify();
    }

    public final void startApp() throws MIDletStateChangeException {
        // The null check makes resuming after a pause reuse the canvas instead of starting a
        // second thread.
        if (canvas == null) {
            canvas = KeyInput.getInstance();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
        KeyInput.getInstance().showNotify();
    }
}

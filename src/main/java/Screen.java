import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game (splash, main menu, game). KeyInput loads the screen it
 * switches to, then calls update and render once a frame, and releases it when it
 * switches away.
 */
public interface Screen {

    void load();

    void update();

    void render(Graphics g);

    void release();
}

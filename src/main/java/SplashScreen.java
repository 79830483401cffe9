/*
 * Runs a startup sequence: timed logo screens, a two-choice prompt that sets the sound volume, and
 * a blinking cover page that switches to the main menu. One static state chooses both what render
 * draws and how update advances. It moves through -1, 0, 1, 2 and 3 in that order, and setState
 * picks where the sequence begins. Each image is dropped once its stage ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {

    /**
     * In states -1 to 1 this goes up by 40 each update. In state 3 it cycles from 0 to 31 to drive
     * the blinking.
     */
    public int timer;
    /**
     * This is static, so it outlives release. Values other than -1 to 3 draw nothing and never
     * advance.
     */
    private static int state;
    public Image logoA;
    public Image logoB;
    public Image logo;
    public Image banner;
    /**
     * This image is static, and release does not clear it.
     */
    public static Image cover;

    private static SplashScreen instance = null;

    private SplashScreen() {
        timer = 0;
    }

    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    public final void release() {
        logoA = null;
        logoB = null;
        logo = null;
        banner = null;
    }

    /**
     * logoA loads only when starting at -1, and logoB only when starting at -1 or 0, so call
     * setState before load.
     */
    public final void load() {
        if (state < 0) {
            logoA = ImageTools.loadImage("/l/l0");
        }
        if (state < 1) {
            logoB = ImageTools.loadImage("/l/l1");
        }
        logo = ImageTools.loadImage("/l/l");
        banner = ImageTools.loadImage("/l/c");
        cover = ImageTools.loadImage("/l/cv");
    }

    public static void setState(int newState) {
        state = newState;
    }

    @Override
    public final void render(Graphics g) {
        switch (state) {
            case -1:
                DrawUtil.fillColorRect(g, 16777215, 0, 0, 240, 320);
                DrawUtil.drawClipped(g, logoA, 0, 120, 160, 3);
                break;

            case 0:
                DrawUtil.fillColorRect(g, SmsOrder.textColor, 0, 0, 240, 320);
                DrawUtil.drawClipped(g, logoB, 0, 120, 160, 3);
                break;

            case 1:
                DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
                DrawUtil.drawClipped(g, logo, 0, 120, 160, 3);
                DrawUtil.drawClipped(g, banner, 0, 120, 320, 33);
                break;

            case 2:
                DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
                DrawUtil.drawText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 160, 65, 16439945);
                DrawUtil.drawYesNo(g);
                g.drawString("\u9ed8\u8ba4\u5426", 120, 314 - FontStyle.lineHeight, 17);
                break;

            case 3:
                DrawUtil.drawClipped(g, cover, 0, 120, 160, 3);
                // (timer >> 4) % 2 is 0 for timer 0 to 15 and 1 for 16 to 31, so the prompt shows
                // for 16 updates and hides for 16.
                if ((timer >> 4) % 2 == 0) {
                    DrawUtil.drawOutlinedText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 16711680, 16777215);
                    // This redraws the text in color 0 only inside a bottom strip halfLineHeight +
                    // 4 high, then restores the full 240 by 320 clip.
                    g.setClip(0, 320 - FontStyle.halfLineHeight - 4, 240, FontStyle.halfLineHeight + 4);
                    DrawUtil.drawText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 0);
                    g.setClip(0, 0, 240, 320);
                }
                break;

            default:
                break;
        }
    }

    public final void update() {
        switch (state) {
            case -1:
                timer += 40;
                // Reaching 2000 in steps of 40 takes 50 updates.
                if (timer >= 2000) {
                    timer = 0;
                    logoA = null;
                    state++;
                }
                break;

            case 0:
                timer += 40;
                if (timer >= 2000) {
                    timer = 0;
                    logoB = null;
                    state++;
                }
                break;

            case 1:
                timer += 40;
                if (timer >= 2000) {
                    timer = 0;
                    state++;
                    logo = null;
                    banner = null;
                }
                break;

            case 2:
                // Either key plays sound 1 and enters state 3. The timer is already 0 from the end
                // of state 1.
                if (KeyInput.isKeyPressed(4096)) {
                    SoundPlayer.volume = 2;
                    SoundPlayer.play((byte) 1);
                    state = 3;
                } else if (KeyInput.isKeyPressed(8208)) {
                    SoundPlayer.volume = 0;
                    SoundPlayer.play((byte) 1);
                    state = 3;
                }
                break;

            case 3:
                timer++;
                timer = timer > 31 ? 0 : timer;
                // Any nonzero pending action is cleared before the screen switch.
                if (KeyInput.pendingAction != 0) {
                    KeyInput.pendingAction = 0;
                    KeyInput.getInstance().setScreen(MainMenu.getInstance());
                }
                break;

            default:
                break;
        }
    }
}

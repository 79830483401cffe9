/*
 * A sprite that marks itself hidden when given data and does nothing on update or draw.
 */
import javax.microedition.lcdui.Graphics;

public final class IdleSprite extends Sprite {

    @Override
    public final void applyData(byte[] bytes) {
        hidden = true;
    }

    @Override
    public final void clearState() {
    }

    @Override
    public final void update() {
    }

    @Override
    public final void draw(Graphics g) {
    }
}

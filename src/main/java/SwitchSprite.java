/*
 * Sprite whose animation is 1 or 0 depending on whether global flag bit tag is set, with a variant
 * and two state flags taken from its stage data.
 */
import javax.microedition.lcdui.Image;

public final class SwitchSprite extends Sprite {
    public int variant;
    public boolean isSolid;
    public boolean isLocked;

    public SwitchSprite(Image image, byte[][] partTable, byte[][][] frameParts, byte[][] animFrames, short[][] hitBoxes) {
        super(image, partTable, frameParts, animFrames, hitBoxes);
        isSolid = false;
        isLocked = false;
    }

    public final void applyData(byte[] data) {
        if (GameDataLoader.flagBits[tag]) {
            animId = 1;
        } else {
            animId = 0;
        }
        variant = data[12];
        // data[13] of 1 sets isSolid, 2 sets isLocked, and any other value clears both.
        isSolid = data[13] == 1;
        isLocked = data[13] == 2;
    }

    @Override
    public final void clearState() {
        if (GameDataLoader.flagBits[tag]) {
            animId = 1;
            return;
        }
        animId = 0;
    }
}

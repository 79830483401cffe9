import javax.microedition.lcdui.Image;

public final class SwitchSprite extends Sprite {
    public int variant;
    public boolean isSolid;
    public boolean isLocked;

    public SwitchSprite(Image image, byte[][] offsets, byte[][][] flags, byte[][] indices, short[][] groups) {
        super(image, offsets, flags, indices, groups);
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

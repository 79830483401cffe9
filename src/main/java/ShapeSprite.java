import javax.microedition.lcdui.Image;

public final class ShapeSprite extends Sprite {
    public ShapeSprite(
            Image sheet,
            byte[][] cells,
            byte[][][] frames,
            byte[][] hitboxes,
            short[][] sizes) {
        super(sheet, cells, frames, hitboxes, sizes);
    }

    public final void applyData(byte[] data) {
    }

    public final void clearState() {
    }
}

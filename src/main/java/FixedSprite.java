/*
 * Keeps a sprite exactly as built from its sheet and frame tables, since applyData and clearState
 * ignore spawn data and updates.
 */
import javax.microedition.lcdui.Image;

public final class FixedSprite extends Sprite {
    public FixedSprite(
            Image sheet,
            byte[][] cells,
            byte[][][] frames,
            byte[][] animFrames,
            short[][] hitBoxes) {
        super(sheet, cells, frames, animFrames, hitBoxes);
    }

    public final void applyData(byte[] data) {
    }

    public final void clearState() {
    }
}

/*
 * Loads a composite sprite sheet from a binary description and an image that share one base name,
 * and draws frames from it. Each frame is a list of parts, each naming a source rectangle, a
 * transform code and an offset. drawFrame places and draws the parts in list order. release drops
 * the image and both tables, so the sheet must be loaded again before drawFrame is used.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayerSheet {

	public Image image;

	/**
	 * Four shorts per rectangle. The first two shift the anchor for transformed parts, and the
	 * draw call receives rect[2] and rect[3] first, then rect[1] and rect[0].
	 */
	private short[][] rects;
	private short[][][] frames;
	private short flip;
	/**
	 * Scratch values overwritten for each part; nothing carries over between calls.
	 */
	private int drawX;
	private int drawY;
	private int frameIndex;

	private LayerSheet(final Image image, final short[][] rects, final short[][][] frames) {
		this.rects = rects;
		this.frames = frames;
		this.image = image;
	}

	public static LayerSheet load(final String fileName) {
		LayerSheet result = null;
		final DataInputStream in = new DataInputStream(
				KeyInput.getInstance().getClass().getResourceAsStream("/c/" + fileName + ".hy"));
		try {
			// Every count is one unsigned byte, so there are at most 255 rectangles, 255 frames
			// and 255 parts per frame. Each entry is four shorts.
			final short[][] rectData = new short[in.readUnsignedByte()][4];
			for (int i = 0; i < rectData.length; ++i) {
				for (int j = 0; j < 4; ++j) {
					rectData[i][j] = in.readShort();
				}
			}
			final short[][][] frameData = new short[in.readUnsignedByte()][][];
			for (int k = 0; k < frameData.length; ++k) {
				frameData[k] = new short[in.readUnsignedByte()][4];
				for (int l = 0; l < frameData[k].length; ++l) {
					for (int m = 0; m < 4; ++m) {
						frameData[k][l][m] = in.readShort();
					}
				}
			}
			in.close();
			final Image image = ImageTools.loadImage("/c/" + fileName);
			result = new LayerSheet(image, rectData, frameData);
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		return result;
	}

	public final void drawFrame(final Graphics graphics, final int frameId, final int x, final int y) {
		for (int i = 0; i < this.frames[frameId].length; ++i) {
			this.frameIndex = this.frames[frameId][i][0];
			this.flip = this.frames[frameId][i][1];
			this.drawX = x + this.frames[frameId][i][2];
			this.drawY = y + this.frames[frameId][i][3];
			// Codes above 3 move x back by extent 0 unless bit 2 is set, and move y up by extent 1
			// when bit 1 is set. Lower codes move x by extent 1 on bit 1 and y by extent 0 on bit
			// 2.
			if (this.flip > 3) {
				this.drawX -= this.rects[this.frameIndex][0];
				if ((this.flip & 0x2) != 0x0) {
					this.drawX += this.rects[this.frameIndex][0];
				}
				if ((this.flip & 0x1) != 0x0) {
					this.drawY -= this.rects[this.frameIndex][1];
				}
			} else {
				if ((this.flip & 0x1) != 0x0) {
					this.drawX -= this.rects[this.frameIndex][1];
				}
				if ((this.flip & 0x2) != 0x0) {
					this.drawY -= this.rects[this.frameIndex][0];
				}
			}
			DrawUtil.drawTransformedClipped(graphics, this.image, this.rects[this.frameIndex][2],
					this.rects[this.frameIndex][3], this.rects[this.frameIndex][1], this.rects[this.frameIndex][0],
					this.flip, this.drawX, this.drawY);
		}
	}

	public final void release() {
		this.image = null;
		this.rects = null;
		this.frames = null;
	}

}

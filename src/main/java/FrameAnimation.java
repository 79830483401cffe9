/*
 * Draws a creature as layered parts taken from several sheets, steps it through frame sequences,
 * and looks up hit boxes, all loaded from one resource. Each animation maps a frame number to a
 * frameData entry, and that same entry number indexes hitBoxes. Each part in an entry names a
 * sheet in frames, a cell in that sheet and a signed x/y offset. loadFrames must run before any
 * draw or box lookup, and advanceAnim or nextFrame move frame within the current animId.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class FrameAnimation extends Creature {
	public LayerSheet[] frames;

	/**
	 * frameData[entry][part] holds four bytes: sheet index, cell index (read unsigned), x offset
	 * and y offset.
	 */
	public byte[][][] frameData;

	/**
	 * frameSequences[anim][frame] gives the frameData and hitBoxes entry shown at that frame.
	 */
	public short[][] frameSequences;

	private int currentSequence;

	private int drawX;

	private int drawY;

	/**
	 * The sheet already in the slot is released before the new one is stored.
	 */
	public final void setFrame(int index, LayerSheet sheet) {
		if (frames[index] != null) {
			frames[index].release();
		}
		frames[index] = sheet;
	}

	@Override
	public void draw(Graphics g) {
		currentSequence = frameSequences[animId][frame];
		for (int i = 0; i < frameData[currentSequence].length; i++) {
			drawX = x + frameData[currentSequence][i][2] - GameScreen.cameraX;
			drawY = y + frameData[currentSequence][i][3] - GameScreen.cameraY;
			frames[frameData[currentSequence][i][0]].drawFrame(
					g,
					frameData[currentSequence][i][1] & 0xFF,
					drawX, drawY);
		}
	}

	public final void drawAnimAt(Graphics g, int seq, int frame, int px, int py) {
		currentSequence = frameSequences[seq][frame];
		for (int i = 0; i < frameData[currentSequence].length; i++) {
			drawX = px + frameData[currentSequence][i][2] - GameScreen.cameraX;
			drawY = py + frameData[currentSequence][i][3] - GameScreen.cameraY;
			frames[frameData[currentSequence][i][0]].drawFrame(
					g,
					frameData[currentSequence][i][1] & 0xFF,
					drawX, drawY);
		}
	}

	/**
	 * Unlike drawAnimAt, offsets are added to px and py without subtracting the camera, so the
	 * caller supplies screen coordinates.
	 */
	public final void drawAnimPartsAt(Graphics g, int seq, int frame, int px, int py) {
		currentSequence = frameSequences[seq][frame];
		for (int i = 0; i < frameData[currentSequence].length; i++) {
			drawX = px + frameData[currentSequence][i][2];
			drawY = py + frameData[currentSequence][i][3];
			frames[frameData[currentSequence][i][0]].drawFrame(
					g,
					frameData[currentSequence][i][1] & 0xFF,
					drawX, drawY);
		}
	}

	public final void loadFrames(String name) {
		DataInputStream stream = new DataInputStream(
				getClass().getResourceAsStream(
						new StringBuffer().append("/n/").append(name)
								.append(".hy").toString()));
		try {
			frameData = new byte[stream.readShort()][][];
			for (int i = 0; i < frameData.length; i++) {
				frameData[i] = new byte[stream.readByte()][4];
				for (int j = 0; j < frameData[i].length; j++) {
					for (byte k = 0; k < 4; k++) {
						frameData[i][j][k] = stream.readByte();
					}
				}
			}
			// run-length encoded: first half holds repeat counts, second half the values
			frameSequences = new short[stream.readShort()][];
			for (int i = 0; i < frameSequences.length; i++) {
				short[] indices = new short[stream.readShort()];
				int totalFrames = 0;
				for (int j = 0; j < indices.length; j++) {
					indices[j] = stream.readShort();
					// Example: shorts 2,1,5,7 give counts 2 and 1 for values 5 and 7, so the
					// sequence becomes 5,5,7; with an odd length the last short is read but not
					// used.
					if (j < indices.length >> 1) {
						totalFrames += indices[j];
					}
				}
				frameSequences[i] = new short[totalFrames];
				totalFrames = 0;
				for (int j = 0; j < indices.length >> 1; j++) {
					for (int k = 0; k < indices[j]; k++) {
						frameSequences[i][totalFrames] = indices[(indices.length >> 1)
								+ j];
						totalFrames++;
					}
				}
			}
			// Hit box lists follow, each a short count and that many shorts, numbered like the
			// frameData entries.
			hitBoxes = new short[stream.readShort()][];
			for (int i = 0; i < hitBoxes.length; i++) {
				hitBoxes[i] = new short[stream.readShort()];
				for (int j = 0; j < hitBoxes[i].length; j++) {
					hitBoxes[i][j] = stream.readShort();
				}
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void release() {
	}

	public final int animLength(int sequence) {
		return frameSequences[sequence].length;
	}

	public final short getBoxAt(int seq, int frame, int box) {
		return hitBoxes[frameSequences[seq][frame]][box];
	}

	public final short getBox(int index) {
		return hitBoxes[frameSequences[animId][frame]][index];
	}

	public final void advanceAnim() {
		animTick++;
		// If a change of animId left frame past the end of the new sequence, the tick is forced up
		// to frameSpeed so nextFrame wraps to 0 on this call.
		if (frame >= ((FrameAnimation) this).frameSequences[animId].length) {
			animTick = frameSpeed;
		}
		// With frameSpeed 3, frame advances on every third call.
		if (animTick >= frameSpeed) {
			animTick = 0;
			nextFrame();
		}
	}

	public final void nextFrame() {
		frame = ++frame >= frameSequences[animId].length ? 0 : frame;
	}
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A Sprite whose image and strip, frame and run-length data are loaded
 * from a .hy resource file.
 */
public final class SpriteSheet extends Sprite
{
	/**
	 * Creates a new SpriteSheet.
	 *
	 * @param image       Sprite sheet image
	 * @param stripData   Strip table, 4 bytes per strip
	 * @param frameData   Per-frame part table, 4 bytes per part
	 * @param animData    Frame ids of each animation, expanded from run-length encoded data
	 */
	private SpriteSheet(Image image, byte[][] stripData, byte[][][] frameData, byte[][] animData)
	{
		super(image, stripData, frameData, animData, null);
	}

	/**
	 * Does nothing for this sprite.
	 */
	public final void applyData(byte[] data)
	{
	}

	/**
	 * Does nothing for this sprite.
	 */
	public final void clearState()
	{
	}

	/**
	 * Returns whether this sprite sheet is in view.
	 *
	 * @return true if not hidden
	 */
	public final boolean inView()
	{
		// Visibility here depends only on hidden.
		if (hidden == false)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Loads a sprite sheet from a .hy binary data file and image.
	 *
	 * File format:
	 * <ul>
	 *   <li>Unsigned byte: strip count, then 4 bytes per strip</li>
	 *   <li>Unsigned byte: frame count; per frame an unsigned byte part count, then 4 bytes per part</li>
	 *   <li>Unsigned byte: array count; per array an unsigned byte length, then that many bytes:
	 *       the first half are run lengths, the second half the values repeated</li>
	 * </ul>
	 *
	 * @param fileName Base name for .hy and image files
	 * @return Loaded SpriteSheet, or null on failure
	 */
	public static SpriteSheet loadSprite(String fileName)
	{
		SpriteSheet newSprite = null;

		try
		{
			DataInputStream stream = new DataInputStream(Midlet.instance.getClass().
				getResourceAsStream(new StringBuffer().append(fileName).append(".hy").toString()));
			byte[][] stripTable;
			int nStrips;
			// Counts are unsigned bytes, so at most 255 strips, frames, parts or arrays.
			stripTable = new byte[nStrips = stream.readUnsignedByte()][4];
			for (int s = 0; s < nStrips; s++)
			{
				for (int d = 0; d < 4; d++)
				{
					stripTable[s][d] = stream.readByte();
				}
			}
			byte[][][] frames;
			int nFrames;
			frames = new byte[nFrames = stream.readUnsignedByte()][][];
			for (int f = 0; f < frames.length; f++)
			{
				int pc;
				frames[f] = new byte[pc = stream.readUnsignedByte()][4];
				for (int p = 0; p < pc; p++)
				{
					for (int d = 0; d < 4; d++)
					{
						frames[f][p][d] = stream.readByte();
					}
				}
			}
			byte[][] tmpDataA;
			int nHitbox;
			// Each array is run-length encoded. Bytes [2, 1, 3, 5, 7, 9] expand to 5, 5, 7, 9, 9,
			// 9. Runs are signed bytes, and the expanded length is their sum.
			tmpDataA = new byte[nHitbox = stream.readUnsignedByte()][];
			for (int i = 0; i < nHitbox; i++)
			{
				int nValues;
				byte[] tmpDataB = new byte[nValues = stream.readUnsignedByte()];
				int count = 0;
				for (int f = 0; f < nValues; f++)
				{
					tmpDataB[f] = stream.readByte();
					if (f < nValues >> 1)
					{
						count += tmpDataB[f];
					}
				}
				tmpDataA[i] = new byte[count];
				int num = 0;
				for (int f = 0; f < nValues >> 1; f++)
				{
					for (int j = 0; j < tmpDataB[f]; j++)
					{
						tmpDataA[i][num++] = tmpDataB[(nValues >> 1) + f];
					}
				}
			}
			stream.close();
			Image image = ImageTools.loadImage(fileName);
			newSprite = new SpriteSheet(image, stripTable, frames, tmpDataA);
		}
		catch (IOException e)
		{
		}
		// null means an IOException occurred while reading.
		return newSprite;
	}
}

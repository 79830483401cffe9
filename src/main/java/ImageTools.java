/*
 * Rebuilds PNG images from a compact packed resource by writing the PNG signature, the IHDR chunk,
 * the PLTE chunk header and the IEND chunk around the stored bytes, and falls back to a plain PNG
 * resource. It also offers integer angle and trigonometry helpers built on two 1024-scaled lookup
 * tables, a CRC-32 routine, small numeric helpers, and length-prefixed array readers and writers
 * for data streams. loadImage fills one byte array through writePngChunks, which uses
 * createIhdrChunk and crc32 for the IHDR checksum. The CRC table and the current input stream are
 * static state shared by every caller.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageTools {

	private final static Random random = new Random();
	/**
	 * Filled on the first crc32 call, which then sets crcTableReady to 1, so later calls reuse the
	 * table.
	 */
	private final static long[] crcTable = new long[256];
	private static int pngSignature = 0x89504e47;
	private static int pngLineEnding = 0x0D0A1A0A;
	private static int ihdrType = 0x49484452;
	/**
	 * Holds the packed resource stream while loadImage runs and is set back to null after a
	 * successful load; being public and static, it is shared by every caller.
	 */
	public static DataInputStream inputStream = null;
	private static int crcTableReady = 0;

	public static int randomInt(int low, int high) {
		// Requires high >= low; e.g. randomInt(1, 6) adds 1 to a non-negative remainder mod 6,
		// giving 1 to 6.
		return low + Math.abs(random.nextInt()) % (high - low + 1);
	}

	private static short unsignedByte(byte b) {
		return (short)(b & 0xFF);
	}

	public static int toUnsignedShort(byte msh, byte lsh) {
		// The shifted high byte is cast to short before the OR, so the result carries that short's
		// sign; e.g. 0x12, 0x34 gives 4660.
		return (short)(unsignedByte(msh) << 8) | unsignedByte(lsh);
	}

	/**
	 * Tries the resource named pngFile + ".p" first; any exception on that path, including a
	 * missing resource, falls through to loading pngFile + ".png", and null is returned if that
	 * fails too.
	 */
	public static Image loadImage(String pngFile) {
		try {
			inputStream = new DataInputStream(pngFile.getClass().getResourceAsStream(pngFile + ".p"));
			byte[] header = new byte[4];
			inputStream.readFully(header);
			// The packed header is a 4-byte big-endian size, two 16-bit dimensions and an unsigned
			// palette entry count.
			int unpackedSize = readBigEndianInt(header, 0);
			short width = inputStream.readShort();
			short height = inputStream.readShort();
			int palletteSize = inputStream.readByte() & 255;

			// make room for the PNG header and trailer written around the packed data
			unpackedSize += 48;
			byte[] pngBytes = new byte[unpackedSize];

			// Packed bytes start at offset 41, right after the PLTE length and type, and stop 12
			// bytes before the end, which leaves room for IEND; e.g. a stored size of 1000 gives a
			// 1048-byte array, with 995 bytes read into offsets 41 to 1035 and IEND at 1036 to
			// 1047.
			inputStream.readFully(pngBytes, 41, unpackedSize - 41 - 12);
			writePngChunks(pngBytes, unpackedSize, width, height, palletteSize);

			// The stream is closed only after the image decodes.
			Image img = Image.createImage(pngBytes, 0, unpackedSize);
			inputStream.close();
			inputStream = null;

			return img;
		} catch (Exception e) { }

		try {
			return Image.createImage(pngFile + ".png");
		} catch (IOException e) { }

		return null;
	}

	// Writes the PNG signature, IHDR chunk and PLTE chunk header in front of the data and the IEND chunk after it.
	private static void writePngChunks(byte[] pngBytes, int outputLength, int width, int height, int palletteSize)
			throws IOException {
		writeBigEndianInt(pngBytes, 0,  pngSignature);
		writeBigEndianInt(pngBytes, 4,  pngLineEnding);
		// IHDR data is 13 bytes: width, height, bit depth 8, then four one-byte fields.
		writeBigEndianInt(pngBytes, 8,  13);
		writeBigEndianInt(pngBytes, 12, ihdrType);
		writeBigEndianInt(pngBytes, 16, width);
		writeBigEndianInt(pngBytes, 20, height);
		pngBytes[24] = 8;

		// color type 3 (indexed), then compression, filter and interlace all 0
		writeBigEndianInt(pngBytes, 25, 0x3000000);

		// The CRC must cover the chunk type and data from index 0, so they are rebuilt in a
		// separate 17-byte array instead of being read at offset 12 of the output.
		byte[] chunkBytes = createIhdrChunk(width, height);
		long chunkCrc = crc32(chunkBytes, chunkBytes.length);

		writeBigEndianInt(pngBytes, 29, (int)chunkCrc);
		// The PLTE length is three bytes per palette entry; the type follows at 37, so palette
		// data begins at 41.
		writeBigEndianInt(pngBytes, 33, palletteSize * 3);
		writeBigEndianInt(pngBytes, 37, 0x504c5445);
		// IEND has zero length and no data, so its CRC is a fixed value.
		writeBigEndianInt(pngBytes, outputLength - 12, 0);
		writeBigEndianInt(pngBytes, outputLength - 8,  0x49454e44);
		writeBigEndianInt(pngBytes, outputLength - 4,  0xae426082);
	}

	/**
	 * Mirrors bytes 12 to 28 of the output: type, width, height, bit depth 8, then the indexed
	 * color type and three zero fields.
	 */
	private static byte[] createIhdrChunk(int width, int height) {
		byte[] data = new byte[17];

		try {
			writeBigEndianInt(data, 0, ihdrType);
			writeBigEndianInt(data, 4, width);
			writeBigEndianInt(data, 8, height);
			data[12] = 8;
			writeBigEndianInt(data, 13, 0x3000000);
		} catch (IOException e) { }

		return data;
	}

	private static int readBigEndianInt(byte[] pngBytes, int start) {
		// Each byte is masked after shifting so a negative byte's sign extension cannot spill into
		// higher bits; e.g. 00 00 01 FF reads as 511.
		return (pngBytes[start + 0] << 0x18 & 0xFF000000) | (pngBytes[start + 1] << 0x10 & 0x00FF0000) |
				(pngBytes[start + 2] << 8 & 0x0000FF00) | (pngBytes[start + 3] & 0x000000FF);
	}

	/**
	 * Writes the most significant byte first into offset to offset + 3; the array must have room
	 * for all four.
	 */
	private static void writeBigEndianInt(byte[] pngBytes, int offset, int value) throws IOException {
		pngBytes[offset]     = (byte)(value >>> 24 & 0xFF);
		pngBytes[offset + 1] = (byte)(value >>> 16 & 0xFF);
		pngBytes[offset + 2] = (byte)(value >>>  8 & 0xFF);
		pngBytes[offset + 3] = (byte)(value >>>  0 & 0xFF);
	}

	// Standard CRC-32 over the first len bytes; the table is built on first use.
	private static long crc32(byte[] buf, int len) {
		if (crcTableReady == 0) {
			// Each table entry is n shifted right eight times, XORing in 0xedb88320 whenever the
			// bit shifted out is 1.
			for (int n = 0; n < 256; n++) {
				long c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) != 0)
						c = 0xedb88320L ^ (c >> 1);
					else
						c = c >> 1;
				}
				crcTable[n] = c;
			}
			crcTableReady = 1;
		}

		// The register starts as all ones and is inverted at the end; each byte picks a table
		// entry from the low 8 bits of register XOR byte, and the & 0xff discards the sign of
		// negative bytes.
		long c = 0xffffffffL;
		for (int n = 0; n < len; n++)
			c = crcTable[(int)(c ^ buf[n]) & 0xff] ^ (c >> 8);
		c = c ^ 0xffffffffL;

		return c;
	}

	/**
	 * Returns -1, 0 or 1 for less, equal or greater.
	 */
	public static int compare(int left, int right) {
		if (left < right)
			return -1;
		if (left > right)
			return 1;

		return 0;
	}

	public static int offsetProduct(int mult, int skew) {
		// E.g. mult 3 and skew 1 give 30.
		return (skew + 9) * mult;
	}

	// Approximate angle in degrees of the vector (dx, dy), looked up in the tangent table in steps of 4.
	public static final int approxAngle(int dx, int dy) {
		int degreeFromAxis;
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		if (ax < ay) {
			// The smaller magnitude over the larger, scaled by 1024, is the tangent of the angle
			// from the nearer axis in table units; here the nearer axis is y, hence 90 - i.
			degreeFromAxis = (ax << 10) / ay;
			// The outer loop picks the highest block start (36, 24, 12 or 0) whose entry does not
			// exceed the ratio; the inner loop steps by 4 from there and takes the first entry
			// above it. It never reaches index 45, so a ratio at or above entry 44 yields 45.
			for (byte index = 3; index >= 0; index--) {
				if (degreeFromAxis >= tangentTable[index * 12]) {
					for (int i = index * 12; i < 46; i += 4) {
						if (degreeFromAxis < tangentTable[i]) {
							degreeFromAxis = 90 - i;
							break;
						} else if (i > 41)
							degreeFromAxis = 45;
					}
					break;
				}
			}
		} else if (ax > ay) {
			// E.g. dx 100, dy 50 gives ratio 512: entry 36 is 743 and entry 24 is 455, so stepping
			// from 24 finds 544 at index 28, and the result is 28 degrees.
			degreeFromAxis = (ay << 10) / ax;
			for (byte index = 3; index >= 0; index--) {
				if (degreeFromAxis >= tangentTable[index * 12]) {
					for (int i = index * 12; i < 46; i += 4) {
						if (degreeFromAxis < tangentTable[i]) {
							degreeFromAxis = i;
							break;
						} else if (i > 41)
							degreeFromAxis = 45;
					}
					break;
				}
			}
		} else {
			// Equal magnitudes, including (0, 0), give 45 without any division.
			degreeFromAxis = 45;
		}
		// Maps the first-quadrant angle a onto 0 to 360: (+,-) gives 360 - a, (-,+) gives 180 - a,
		// and (-,-) gives 180 + a.
		if (dx >= 0) {
			if (dy < 0)
				degreeFromAxis = 360 - degreeFromAxis;
		} else {
			if (dy >= 0)
				degreeFromAxis = 180 - degreeFromAxis;
			else
				degreeFromAxis += 180;
		}
		return degreeFromAxis;
	}

	// Approximate angle in degrees of the vector (dx, dy), looked up in the tangent table one degree at a time.
	public static final int approxAngleFine(int dx, int dy) {
		int degreeFromAxis;
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		if (ax < ay) {
			degreeFromAxis = (ax << 10) / ay;
			// Same search with blocks of 6 and single steps; the ratio is below 1024 and the last
			// entry is 1024, so the inner loop always finds an entry and needs no 45 fallback.
			for (byte index = 6; index >= 0; index--) {
				if (degreeFromAxis >= tangentTable[index * 6]) {
					for (int i = index * 6; i < 46; i++) {
						if (degreeFromAxis < tangentTable[i]) {
							degreeFromAxis = 90 - i;
							break;
						}
					}
					break;
				}
			}
		} else if (ax > ay) {
			degreeFromAxis = (ay << 10) / ax;
			for (byte index = 6; index >= 0; index--) {
				if (degreeFromAxis >= tangentTable[index * 6]) {
					// E.g. ratio 512 starts at block 24 and stops at index 27 (entry 521), giving
					// 27 where approxAngle gives 28.
					for (int i = index * 6; i < 46; i++) {
						if (degreeFromAxis < tangentTable[i]) {
							degreeFromAxis = i;
							break;
						}
					}
					break;
				}
			}
		} else {
			degreeFromAxis = 45;
		}
		if (dx >= 0) {
			if (dy < 0)
				degreeFromAxis = 360 - degreeFromAxis;
		} else {
			if (dy >= 0)
				degreeFromAxis = 180 - degreeFromAxis;
			else
				degreeFromAxis += 180;
		}
		return degreeFromAxis;
	}

	/**
	 * Valid for 0 to 360; each quadrant maps to a sineTable index from 0 to 90, e.g. cosine(120)
	 * is -sineTable[30], which is -511, about -0.5 in 1024 units.
	 */
	public static final int cosine(int degree) {
		if (degree <= 90)
			return sineTable[90 - degree];
		else if (degree <= 180)
			return -sineTable[degree - 90];
		else if (degree <= 270)
			return -sineTable[270 - degree];
		else
			return sineTable[degree - 270];
	}

	/**
	 * Uses the same quadrant mapping as cosine; e.g. sine(210) is -sineTable[30].
	 */
	public static final int sine(int degree) {
		if (degree <= 90)
			return sineTable[degree];
		else if (degree <= 180)
			return sineTable[180 - degree];
		else if (degree <= 270)
			return -sineTable[degree - 180];
		else
			return -sineTable[360 - degree];
	}

	public static boolean[] readBooleanArray(DataInputStream istream, boolean[] v) throws IOException {
		// The count is a signed short written by writeBooleanArray.
		boolean[] resultArray = new boolean[istream.readShort()];
		short ii = 0;
		for (; ii < resultArray.length; ii++)
			resultArray[ii] = istream.readBoolean();
		return resultArray;
	}

	public static byte[] readByteArray(DataInputStream istream, byte[] v) throws IOException {
		// Reads the short length prefix written by writeByteArray.
		byte[] resultArray = new byte[istream.readShort()];
		istream.read(resultArray);
		return resultArray;
	}

	public static byte[][] readByteArray2D(DataInputStream istream, byte[][] v) throws IOException {
		// The outer count is a signed short and each row length is an unsigned byte, so rows hold
		// at most 255 entries; the other 2D and 3D readers and writers use the same layout.
		byte[][] resultArray = new byte[istream.readShort()][];
		for (short ii = 0; ii < resultArray.length; ii++) {
			resultArray[ii] = new byte[istream.readUnsignedByte()];
			istream.readFully(resultArray[ii]);
		}
		return resultArray;
	}
	
	public static byte[][][] readByteArray3D(DataInputStream istream, byte[][][] v) throws IOException {
		byte[][][] resultArray = new byte[istream.readShort()][][];
		for (short ii = 0; ii < resultArray.length; ii++) {
			resultArray[ii] = new byte[istream.readUnsignedByte()][];
			for (short jj = 0; jj < resultArray[ii].length; jj++) {
				resultArray[ii][jj] = new byte[istream.readUnsignedByte()];
				istream.readFully(resultArray[ii][jj]);
			}
		}
		return resultArray;
	}
	
	public static String[] readStringArray(DataInputStream istream, String[] v) throws IOException {
		String[] resultArray = new String[istream.readShort()];
		for (short ii = 0; ii < resultArray.length; ii++)
			resultArray[ii] = istream.readUTF();
		return resultArray;
	}

	public static short[][] readShortArray2D(DataInputStream istream, short[][] v) throws IOException {
		short[][] resultArray = new short[istream.readShort()][];
		for (short ii = 0; ii < resultArray.length; ii++) {
			resultArray[ii] = new short[istream.readUnsignedByte()];
			for (short jj = 0; jj < resultArray[ii].length; jj++)
				resultArray[ii][jj] = istream.readShort();
		}
		return resultArray;
	}
	public static short[][][] readShortArray3D(DataInputStream istream, short[][][] v) throws IOException {
		short[][][] resultArray = new short[istream.readShort()][][];
		for (short ii = 0; ii < resultArray.length; ii++) {
			resultArray[ii] = new short[istream.readUnsignedByte()][];
			for (short jj = 0; jj < resultArray[ii].length; jj++) {
				resultArray[ii][jj] = new short[istream.readUnsignedByte()];
				for (short kk = 0; kk < resultArray[ii][jj].length; kk++)
					resultArray[ii][jj][kk] = istream.readShort();
			}
		}
		return resultArray;
	}

	public static int[][] readIntArray2D(DataInputStream istream, int[][] v) throws IOException {
		int[][] resultArray = new int[istream.readShort()][];
		for (short ii = 0; ii < resultArray.length; ii++) {
			resultArray[ii] = new int[istream.readUnsignedByte()];
			for (short jj = 0; jj < resultArray[ii].length; jj++)
				resultArray[ii][jj] = istream.readInt();
		}
		return resultArray;
	}

	public static void writeBooleanArray(DataOutputStream ostream, boolean[] v) throws IOException {
		ostream.writeShort(v.length);
		for (short ii = 0; ii < v.length; ii++)
			ostream.writeBoolean(v[ii]);
	}

	public static void writeByteArray(DataOutputStream ostream, byte[] v) throws IOException {
		ostream.writeShort(v.length);
		ostream.write(v);
	}

	public static void writeShortArray2D(DataOutputStream ostream, short[][] v) throws IOException {
		ostream.writeShort(v.length);
		for (int ii = 0; ii < v.length; ii++) {
			// Rows must have at most 255 entries, since writeByte keeps only the low 8 bits and
			// readShortArray2D reads the length as an unsigned byte.
			ostream.writeByte(v[ii].length);
			for (int jj = 0; jj < v[ii].length; jj++)
				ostream.writeShort(v[ii][jj]);
		}
	}

	public static void writeShortArray3D(DataOutputStream ostream, short[][][] v) throws IOException {
		ostream.writeShort(v.length);
		for (int ii = 0; ii < v.length; ii++) {
			ostream.writeByte(v[ii].length);
			for (int jj = 0; jj < v[ii].length; jj++) {
				// Both inner levels store their length in one byte, matching readShortArray3D.
				ostream.writeByte(v[ii][jj].length);
				for (int kk = 0; kk < v[ii][jj].length; kk++)
					ostream.writeShort(v[ii][jj][kk]);
			}
		}
	}

	public static void writeIntArray2D(DataOutputStream ostream, int[][] v) throws IOException {
		ostream.writeShort(v.length);
		for (int ii = 0; ii < v.length; ii++) {
			// Matches readIntArray2D: a short count, a byte row length, then four-byte ints.
			ostream.writeByte(v[ii].length);
			for (int jj = 0; jj < v[ii].length; jj++)
				ostream.writeInt(v[ii][jj]);
		}
	}
	
	/**
	 * Entry i is about tan(i degrees), scaled so that 1024, the last entry at index 45, means a
	 * ratio of 1.
	 */
	public final static short tangentTable[] = new short[] {0, 17, 35, 53, 71, 89, 107, 125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352, 372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639, 664, 690, 717, 743, 771, 800, 829, 859, 890, 922, 954, 988, 1024};

	/**
	 * Entry d for 0 to 90 is about sin(d degrees) on the same 1024 scale, ending at 1024.
	 */
	public final static int sineTable[] = new int[] { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
}

/*
 * Builds the small plain system font once in the static block and derives byte-sized line and
 * character metrics from it. It also maps one-character codes to fixed RGB ints, falling back to a
 * caller-supplied default.
 */
import javax.microedition.lcdui.Font;

public final class FontStyle {
	public static final Font font;
	public static final byte lineHeight;
	public static final byte charWidth;
	public static final byte halfLineHeight;
	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (byte) FontStyle.font.getHeight();
		// Measured on one wide CJK character, so charWidth suits full-width text.
		charWidth = (byte) FontStyle.font.charWidth('\u6211');
		halfLineHeight = (byte) (FontStyle.lineHeight >> 1);
	}

	/**
	 * Codes '0' to '7' return fixed colours. 'd' and any other character return defaultColor, so
	 * an unknown code never fails.
	 */
	public static final int colorFor(final char code, final int defaultColor) {
		switch (code) {
		case '0': {
			return 16777215;
		}
		case '1': {
			return 16711680;
		}
		case '2': {
			return 16776960;
		}
		case '3': {
			return 1113706;
		}
		case '4': {
			return 11710458;
		}
		case '5': {
			return 65280;
		}
		case '6': {
			return 13138687;
		}
		case '7': {
			return 16770841;
		}
		case 'd': {
			return defaultColor;
		}
		default:
			break;
		}
		return defaultColor;
	}
}

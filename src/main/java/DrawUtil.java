/*
 * Provides static drawing helpers for a 240 by 320 screen. They cover sprite-sheet regions with
 * flip and rotate codes, numbers built from digit strips in GameDataLoader.uiImages, outlined and
 * labelled text, a packed 11-pixel bitmap font, and a small health bar. An optional clip
 * rectangle, set through setClipEnabled and setClipRect, is shared by the transformed draws. Most
 * helpers leave the clip either at the full screen or widened to 30000 by 30000, so a caller's own
 * clip never survives them. The font bytes load once when the class initialises. numberValue,
 * fontPos, pixelX and pixelY are static scratch shared by every call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {

    /**
     * When true, drawTransformed replaces the clip with the stored rectangle, and
     * drawTransformedClipped intersects it with the screen.
     */
    private static boolean clipEnabled = false;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    // Per-style digit glyph metrics: cell width, height, advance
    private static final byte[][] glyphSizes = new byte[][] {
        {18, 22, 18},
        {6, 8, 7},
        {6, 7, 5},
        {12, 17, 12},
        {9, 12, 9},
        {5, 7, 4},
        {24, 31, 20}
    };
    /**
     * Scratch copy of the number being drawn, used only to count its digits.
     */
    private static int numberValue;

    // Bitmap-font data (raw bytes loaded from /u/font.hy)
    private static byte[] fontData;
    /**
     * Read cursor into fontData; drawBitmapGlyph sets it to the glyph's start and advances it row
     * by row.
     */
    private static int fontPos;
    private static int pixelX;
    private static int pixelY;

    static {
        loadFont();
    }

    // Button labels at the bottom of the screen
    public static void drawYesNo(Graphics g) {
        // Anchor 20 is TOP|LEFT at the left edge and 24 is TOP|RIGHT at x 240. Each label starts
        // one line height above y 314, so its text ends there.
        DrawUtil.drawText(g, "是" , 0, 314 - FontStyle.lineHeight, 20, 0xff00);
        DrawUtil.drawText(g, "否", 240, 314 - FontStyle.lineHeight, 24, 0xff00);
    }

    /**
     * Code 0 draws the image directly; any other code draws the whole image through drawRegion
     * with the mapped transform.
     */
    private static void drawImagePart(Graphics g, Image img, int trans, int x, int y, int anchor) {
        if (trans == 0) {
            g.drawImage(img, x, y, anchor);
            return ;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mapTransform(trans), x, y, anchor);   
    }

    public static void drawClipped(Graphics g, Image sheet, int trans, int x, int y, int anchor){
        // The clip is held to the screen only for this draw, then widened again.
        g.setClip(0, 0, 240, 320);
        drawImagePart(g, sheet, trans, x, y, anchor);
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Translate the internal flip/rotate code into a Graphics.drawRegion transform.
     */
    private static final int mapTransform(int trans) {
        // Codes 1 to 3 are flips and a half turn, and 4 to 7 involve quarter turns; unknown codes
        // map to 0 (no transform). For example, 1 gives 2, which is Sprite.TRANS_MIRROR.
        switch(trans) {
            case 1: {
                return 2;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 7;
            }
            case 6: {
                return 4;
            }
            case 7: {
                return 6;
            }
            default: {
                return 0;
            }
        }
    }

    public static void drawTransformed(Graphics g, Image sheet, int sx, int sy, int sw, int sh, int trans, int x, int y){
        // An empty or negative source size draws nothing and leaves the clip as it was.
        if(sw <= 0 || sh <= 0) {
            return ;
        }
            if(clipEnabled) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // With no transform, the sheet is offset by (sx, sy) and clipped to the destination,
            // so only the sub-rectangle shows. This works without drawRegion. When clipping is
            // off, the clip intersected here is whatever the caller had set.
            if(trans == 0) {
                g.clipRect(x, y, sw, sh);
                g.drawImage(sheet, x - sx, y - sy, 0);
            }else {
                g.drawRegion(sheet, sx, sy, sw, sh, mapTransform(trans), x, y, 0);
            }
        g.setClip(0, 0, 30000, 30000);
    }

    public static void setClipEnabled(boolean clipEnabled) {
        DrawUtil.clipEnabled = clipEnabled;
    }

    public static void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight) {
        DrawUtil.clipX = clipX;
        DrawUtil.clipY = clipY;
        DrawUtil.clipWidth = clipWidth;
        DrawUtil.clipHeight = clipHeight;
    }
    
    public static void drawTransformedClipped(Graphics g, Image sheet, int sx, int sy, int sw, int sh, int trans, int x, int y){
        if(sw <= 0 || sh <= 0) {
            return ;
        }
        // Unlike drawTransformed, this starts from the screen and intersects the stored rectangle
        // instead of replacing the clip.
        g.setClip(0, 0, 240, 320);
        if(clipEnabled) {
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
        if(trans == 0) {
            g.clipRect(x, y, sw, sh);
            g.drawImage(sheet, x - sx, y - sy, 0);
        }else {
            // Codes 4 and above are quarter turns, so the output is sh wide and sw tall. For
            // example, a 40 by 22 region rotates into a 22 by 40 area.
            if(trans < 4) {
                g.clipRect(x, y, sw, sh);
            }else {
                g.clipRect(x, y, sh, sw);
            }
            g.drawRegion(sheet, sx, sy, sw, sh, mapTransform(trans), x, y, 0);
        }
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Draws one cell of the uiImages[style] strip. Cells 0 to 9 hold the digits drawNumber uses,
     * so frame 0 is cell 10. Anchor shifts use the advance (column 2) for x and the height for y;
     * TOP|LEFT or any unlisted anchor causes no shift.
     */
    public static void drawAligned(Graphics g, int frame, int x, int y, int style, int anchor) {

        switch(anchor) {
            case Graphics.VCENTER | Graphics.HCENTER:
            {
                x -= glyphSizes[style][2]>>1;
                y -= glyphSizes[style][1]>>1;
            }
            break;
            case Graphics.VCENTER | Graphics.LEFT:
            {
                y -= glyphSizes[style][1]>>1;
            }
            break;
            case Graphics.VCENTER | Graphics.RIGHT:
            {
                x -= glyphSizes[style][2];
                y -= glyphSizes[style][1]>>1;
            }
            break;
            case Graphics.TOP | Graphics.HCENTER:
            {
                x -= glyphSizes[style][2]>>1;
            }
            break;
            case Graphics.TOP | Graphics.RIGHT:
            {
                x -= glyphSizes[style][2];
            }
            break;
            case Graphics.BOTTOM | Graphics.HCENTER:
            {
                x -= glyphSizes[style][2]>>1;
                y -= glyphSizes[style][1];
            }
            break;
            case Graphics.BOTTOM | Graphics.LEFT:
            {
                y -= glyphSizes[style][1];
            }
            break;
            case Graphics.BOTTOM | Graphics.RIGHT:
            {
                x -= glyphSizes[style][2];
                y -= glyphSizes[style][1];
            }
            break;
        }

        g.setClip(x, y, glyphSizes[style][0], glyphSizes[style][1]);
        g.drawImage(
            GameDataLoader.uiImages[style],
            x - (frame + 10) * glyphSizes[style][0],
            y,
            Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    private static void drawIconFrame(Graphics g, int x, int y) {
        // Draws the 40 by 22 region at (180, 0) of uiImages[0], with its top-left corner 20 pixels
        // up and left of the point.
        drawTransformedClipped(g, GameDataLoader.uiImages[0], 180, 0, 40, 22, 0, x-20, y-20);
    }

    public static void drawNumber(Graphics g, int number, int x, int y, int style, int anchor) {
        numberValue = number;
        // This switch leaves x at the number's right edge. Left anchors add a full advance per
        // digit, centred anchors add half, and right anchors keep x. For example, 345 in style 2
        // (advance 5) with TOP|LEFT at x 100 gives 115. Anchor 0 acts like TOP|LEFT.
        switch(anchor) {
            case 0:
            case Graphics.TOP | Graphics.LEFT:
            {
                do{
                    x += glyphSizes[style][2];
                    numberValue /= 10;
                }while(numberValue != 0);
            }
            break;
            case Graphics.VCENTER | Graphics.HCENTER:
            {
                do{
                    x += glyphSizes[style][2]>>1;
                    numberValue /= 10;
                }while(numberValue != 0);

                y -= glyphSizes[style][1]>>1;
            }
            break;
            case Graphics.VCENTER | Graphics.LEFT:
            {
                do{
                    x += glyphSizes[style][2];
                    numberValue /= 10;
                }while(numberValue != 0);

                y -= glyphSizes[style][1]>>1;
            }
            break;
            case Graphics.VCENTER | Graphics.RIGHT:
            {
                y -= glyphSizes[style][1]>>1;
            }
            break;
            case Graphics.TOP | Graphics.HCENTER:
            {
                do{
                    x += glyphSizes[style][2]>>1;
                    numberValue /= 10;
                }while(numberValue != 0);
            }
            break;
            case Graphics.BOTTOM | Graphics.HCENTER:
            {
                do{
                    x += glyphSizes[style][2]>>1;
                    numberValue /= 10;
                }while(numberValue != 0);
                y -= glyphSizes[style][1];
            }
            break;
            case Graphics.BOTTOM | Graphics.LEFT:
            {
                do{
                    x += glyphSizes[style][2];
                    numberValue /= 10;
                }while(numberValue != 0);
                y -= glyphSizes[style][1];
            }
            break;
            case Graphics.BOTTOM | Graphics.RIGHT:
            {
                y -= glyphSizes[style][1];
            }
            break;
        }
        // Digits are drawn right to left, each stepping back one advance. The example above draws
        // 5 at 110, 4 at 105 and 3 at 100. The do-while means 0 still draws one digit.
        do {
            x -= glyphSizes[style][2];
            g.setClip(x, y, glyphSizes[style][0], glyphSizes[style][1]);
            g.drawImage(
                GameDataLoader.uiImages[style],
                x - (number % 10) * glyphSizes[style][0],
                y,
                Graphics.TOP | Graphics.LEFT);
            number /= 10;
        }while(number != 0);
        g.setClip(0, 0, 240, 320);
    }

    public static void drawFraction(Graphics g, int current, int max, int x, int y) {
        // The separator cell is centred on x. The current value ends 3 pixels left of it and the
        // maximum starts 3 pixels right, all bottom-aligned on y.
        drawAligned(g, 0, x, y, 2, Graphics.BOTTOM | Graphics.HCENTER);
        drawNumber(g, current, x-3, y, 2, Graphics.BOTTOM | Graphics.RIGHT);
        drawNumber(g, max, x+3, y, 2, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    public static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void drawText(Graphics g, String str, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }
    
    public static void drawStatusIcon(Graphics g, int category, int index, int x, int y) {
        // Categories 0 to 2 draw index as a bottom-centred number in styles 3, 0 and 4. In
        // category 3, index 0 draws the icon frame and any other index draws a blue text label.
        // Other categories draw nothing.
        switch(category) {
            case 0:
            {
                DrawUtil.drawNumber(g, index, x, y, 3, Graphics.BOTTOM | Graphics.HCENTER);
            }
            break;
            case 1:
            {
                DrawUtil.drawNumber(g, index, x, y, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }
            break;
            case 2:
            {
                DrawUtil.drawNumber(g, index, x, y, 4, Graphics.BOTTOM | Graphics.HCENTER);
            }
            break;
            case 3:
            {
                switch(index) {
                    case 0:
                    {
                        DrawUtil.drawIconFrame(g, x, y);
                    }
                    break;
                    default:
                    {
                        g.setColor(0xff);
                        g.drawString("其他状态", x, y, Graphics.BASELINE | Graphics.HCENTER);
                    }
                }
            }
            break;
        }
    }
    // Text with a one-pixel outline
    public static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int color, int color2) {
        // The eight copies in color2 sit at every one-pixel offset around the point, and the main
        // text in color is drawn over them last.
        g.setFont(FontStyle.font);
        g.setColor(color2);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x + 1, y + 1, anchor);

        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * The resource starts with a 4-byte big-endian length, followed by that many font bytes. On an
     * IOException the stack trace is printed and no further load is tried.
     */
    private static void loadFont() {
        if(DrawUtil.fontData != null){
            return;
        }
        DataInputStream dis = new DataInputStream(SplashScreen.getInstance().getClass().getResourceAsStream("/u/font.hy"));
        try{
    		DrawUtil.fontData = new byte[dis.readInt()];

            dis.readFully(DrawUtil.fontData);
            dis.close();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    
    /**
     * Draw a raw bitmap glyph from the packed font bitstream.
     */
    public static void drawBitmapGlyph(Graphics g, int glyphIndex, int color, int x, int y) {
        // One row per colour index, with one colour per glyph row for 11 rows. A color of -1 keeps
        // the Graphics colour already set.
        final int[][] fontPalette = new int[][] {
    		{ 16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873},
	    	{ 11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474},
	    	{ 16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760}
    	};
        // Each glyph takes an 18-byte slot holding 11 rows of 11 pixels. Even rows read a full
        // byte and then the top 3 bits of the next byte. Odd rows read that byte's low 4 bits and
        // then the top 7 bits of the following byte. Every two rows therefore use three bytes, and
        // each set bit becomes a one-pixel line.
        DrawUtil.fontPos = glyphIndex * 18;
        for(int oy = 0; oy< 11; oy++) {
            if(color != -1) { 
                g.setColor(fontPalette[color][oy]);
            }
            
            if((oy&1) == 0) {
                for(int ox = 0; ox< 8; ox++) {
                    if((fontData[DrawUtil.fontPos] & 1 << (7-ox)) != 0) {
                        DrawUtil.pixelX = x + ox;
                        DrawUtil.pixelY = y + oy;
                        
                        g.drawLine(DrawUtil.pixelX, DrawUtil.pixelY, DrawUtil.pixelX, DrawUtil.pixelY);
                    }
                }
                DrawUtil.fontPos++;
                for(int ox = 0; ox< 3; ox++) {
                    if((fontData[DrawUtil.fontPos] & 1 << (7-ox)) != 0) {
                        DrawUtil.pixelX = x + ox + 8;
                        DrawUtil.pixelY = y + oy;
                        
                        g.drawLine(DrawUtil.pixelX, DrawUtil.pixelY, DrawUtil.pixelX, DrawUtil.pixelY);
                    }
                }
            } else {
                for(int ox = 0; ox< 4; ox++) {
                    if((fontData[DrawUtil.fontPos] & 1 << (3-ox)) != 0) {
                        DrawUtil.pixelX = x + ox;
                        DrawUtil.pixelY = y + oy;
                        
                        g.drawLine(DrawUtil.pixelX, DrawUtil.pixelY, DrawUtil.pixelX, DrawUtil.pixelY);
                    }
                }
                DrawUtil.fontPos++;
                for(int ox = 0; ox< 7; ox++) {
                    if((fontData[DrawUtil.fontPos] & 1 << (7-ox)) != 0) {
                        DrawUtil.pixelX = x + ox + 4;
                        DrawUtil.pixelY = y + oy;
                        
                        g.drawLine(DrawUtil.pixelX, DrawUtil.pixelY, DrawUtil.pixelX, DrawUtil.pixelY);
                    }
                }
                DrawUtil.fontPos++;
            }
        }
    }

    
    /**
     * Render a compact short-based string using the packed font above.
     */
    public static void drawShortList(Graphics g, short[] codepoints, int color, int x, int y, int anchor) {
        // Glyphs advance 12 pixels, so 6 per glyph is half the width. Anchor 2 falls through into
        // case 1, so it both centres horizontally and lifts by 6. Anchor 3 centres and lifts by
        // 12. For example, four glyphs with anchor 2 move 24 left and 6 up.
        switch(anchor) {
            case 2:
            {
                x -= codepoints.length * 6;
            }
            case 1:
            {
                y -= 6;
            }
            break;
            case 3:
            {
                x -= codepoints.length * 6;
                y -= 12;
            }
            break;
        }
        for(int i=0;i<codepoints.length;i++) {
            drawBitmapGlyph(g, codepoints[i], color, x, y);
            x += 12;
        }
    }
    
    /**
     * World coordinates become screen coordinates by subtracting the camera. A 25 by 3 outline
     * frames a grey 24 by 2 bar. The fill is nowhp*24/totalhp pixels wide across two red rows, so
     * 30 of 120 gives 6, and totalhp must not be zero.
     */
    public static void drawProgressBar(Graphics g, int nowhp, int totalhp, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x0);
        g.drawRect(x - GameScreen.cameraX - 13, y - GameScreen.cameraY - 2, 25, 3);
        g.setColor(0x444444);
        g.fillRect(x - GameScreen.cameraX - 12, y - GameScreen.cameraY - 1, 24, 2);
        g.setColor(0xf23a1f);
        g.fillRect(x - GameScreen.cameraX - 12, y - GameScreen.cameraY - 1, nowhp * 24 / totalhp, 1);
        g.setColor(0x9d2719); 
        g.fillRect(x - GameScreen.cameraX - 12, y - GameScreen.cameraY, nowhp * 24 / totalhp, 1);
        
        g.setClip(0, 0, 30000, 30000);
    }
}

/*
 * Draws dialogue, option and popup panels plus a timed top banner from one shared instance that
 * keeps all its state in fields. A setter picks a mode and text, resets paging state and raises
 * GameScreen.showMessage. paint then calls advanceAnimation, which reveals one visible character
 * per call, and draws the panel for the current mode. On key 4112, advanceText either finishes the
 * current page or turns to the next one, and it clears showMessage after the last page. showHint
 * and paintHint run the banner separately through GameScreen.showBanner.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextBox
{
    private static TextBox instance;
    /**
     * Main text; a backslash followed by a colour code switches the pen, and in modes 2 and 3 that
     * escape takes no cell.
     */
    private char[] textChars;
    private char[] secondaryChars;
    private char[] tertiaryChars;
    /**
     * Drawn through DrawUtil.drawShortList in highlightColor by modes 7 and 10.
     */
    private short[] glyphCodes;
    private String message;
    /**
     * Page counter, reset by the setters and incremented on each page turn.
     */
    private int charIndex;
    /**
     * Raw index one past the last revealed character; it counts escape characters, so it can run
     * ahead of counter.
     */
    private int textEnd;
    /**
     * Visible characters per page: two rows of columns.
     */
    private int charsPerPage;
    private int columns;
    /**
     * Left padding that centres the columns inside the text width.
     */
    private int xOffset;
    /**
     * 0 while characters are still being revealed, 1 once the page is full and waiting for a key.
     */
    private int phase = 0;
    /**
     * Cycles from 0 to 10 in phase 1; the continue arrow shows on values 6 to 10.
     */
    private int blinkTimer = 0;
    /**
     * Pen colour at the start of the page; on a page turn it takes lastColor, so an escape colour
     * carries over to the next page.
     */
    private int currentColor = 16777215;
    private int highlightColor = 16777215;
    private int lastColor = 16777215;
    /**
     * Visible characters revealed so far; a page ends each time this reaches a multiple of
     * charsPerPage.
     */
    private int counter;
    /**
     * Raw index where the current page starts; mode 9 reuses it as the rewardTables index.
     */
    private int lineStart;
    private int popupHeight;
    /**
     * Rows from /s/nh.hy: lookupSpeaker matches columns 0 and 1, uses column 2 as the portrait
     * file number and tag, and column 3 as the side.
     */
    public static byte[][] portraitTable;
    private byte mode = 0;
    private String speakerName = "";
    private int hintColor;
    /**
     * Banner frames left; paintHint counts it down.
     */
    private int hintTimer = 0;
    
    private TextBox() {
        // Loaded once for all instances; an IOException skips the assignment and leaves the table
        // null.
        if (TextBox.portraitTable == null) {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s/nh.hy"));
            try {
                TextBox.portraitTable = ImageTools.readByteArray2D(dataInputStream, TextBox.portraitTable);
                dataInputStream.close();
            }
            catch (IOException ex) {}
        }
    }
    
    public static TextBox getInstance() {
        if (TextBox.instance == null) {
            TextBox.instance = new TextBox();
        }
        return TextBox.instance;
    }
    
    public final void paint(final Graphics graphics) {
        // The reveal step runs before any drawing, in every mode.
        this.advanceAnimation();
        // Cases -1 and 0 have no break: -1 draws the portrait and then the name tag, 0 draws the
        // name tag, and both end in the dialogue panel of cases 2 and 3.
        switch (this.mode) {
            case -1: {
                if (GameMenu.hudSprites != null) {
                    // Direction 0 puts the portrait on the left and direction 1 on the right; the
                    // name tag below goes on the opposite side.
                    switch (GameMenu.hudSprites.direction) {
                        case 0: {
                            GameMenu.hudSprites.setPosition(0, 260);
                            break;
                        }
                        case 1: {
                            GameMenu.hudSprites.setPosition(240, 260);
                            break;
                        }
                    }
                    GameMenu.hudSprites.drawParts(graphics);
                    GameMenu.hudSprites.advanceAnim();
                }
            }
            case 0: {
                // An empty name skips the tag; a portrait whose direction is neither 0 nor 1 also
                // gets no tag.
                if (!this.speakerName.equals("")) {
                    if (GameMenu.hudSprites != null) {
                        switch (GameMenu.hudSprites.direction) {
                            case 0: {
                                // With w = name length times charWidth, the tag spans 240-w-10 to
                                // 240 and the text centres at 235-w/2. Example: 3 characters of
                                // width 12 give w 36, a tag from 194 to 240 and a centre of 217.
                                GameMenu.getInstance().drawPanel(graphics, 25, 240 - this.speakerName.length() * FontStyle.charWidth - 10, 222, this.speakerName.length() * FontStyle.charWidth + 10, 26);
                                DrawUtil.drawText(graphics, this.speakerName, 235 - (this.speakerName.length() * FontStyle.charWidth >> 1), 236 - FontStyle.halfLineHeight, 17, 16777215);
                                break;
                            }
                            case 1: {
                                GameMenu.getInstance().drawPanel(graphics, 25, 0, 222, this.speakerName.length() * FontStyle.charWidth + 10, 26);
                                DrawUtil.drawText(graphics, this.speakerName, (this.speakerName.length() * FontStyle.charWidth >> 1) + 5, 236 - FontStyle.halfLineHeight, 17, 16777215);
                                break;
                            }
                        }
                    }
                    else {
                        GameMenu.getInstance().drawPanel(graphics, 25, 0, 222, this.speakerName.length() * FontStyle.charWidth + 10, 26);
                        DrawUtil.drawText(graphics, this.speakerName, (this.speakerName.length() * FontStyle.charWidth >> 1) + 5, 236 - FontStyle.halfLineHeight, 17, 16777215);
                    }
                }
            }
            case 2:
            case 3: {
                GameMenu.getInstance().drawPanel(graphics, 26, 0, 255, 240, 65);
                // This local counts drawn characters only, so escapes take no cell; its offset
                // from lineStart gives the column (mod columns) and the row (25 pixels each).
                int lineStart = this.lineStart;
                graphics.setColor(this.currentColor);
                for (int i = this.lineStart; i < this.textEnd; ++i) {
                    // An escape sets the colour from the next character and jumps to the character
                    // after it, which is drawn in the same pass.
                    if (this.textChars[i] == '\\') {
                        this.lastColor = FontStyle.colorFor(this.textChars[i + 1], this.currentColor);
                        graphics.setColor(this.lastColor);
                        i += 2;
                    }
                    graphics.drawChar(this.textChars[i], 15 + this.xOffset + (lineStart - this.lineStart) % this.columns * FontStyle.charWidth, 277 - FontStyle.halfLineHeight + (lineStart - this.lineStart) / this.columns * 25, 20);
                    ++lineStart;
                }
                // The arrow shows only while the page waits in phase 1 and only on the later part
                // of the blink cycle.
                if (this.phase == 1 && this.blinkTimer > 5) {
                    graphics.setColor(65280);
                    graphics.fillTriangle(120, 315, 115, 312, 125, 312);
                    return;
                }
                return;
            }
            case 1: {
                GameMenu.getInstance().drawPanel(graphics, 15, 32, 138, 176, 52);
                graphics.setColor(this.currentColor);
                // Mode 1 centres one line by raw length and places characters by raw index, so
                // escape characters still take a cell here.
                for (int i = 0; i < this.textChars.length; ++i) {
                    if (this.textChars[i] == '\\') {
                        this.lastColor = FontStyle.colorFor(this.textChars[i + 1], this.currentColor);
                        graphics.setColor(this.lastColor);
                        i += 2;
                    }
                    graphics.drawChar(this.textChars[i], 120 - (FontStyle.charWidth * this.textChars.length >> 1) + i * FontStyle.charWidth, 162 - FontStyle.halfLineHeight, 20);
                }
                return;
            }
            case 4: {
                GameMenu.getInstance().drawPanel(graphics, 15, 0, 123, 240, 72);
                graphics.setColor(this.currentColor);
                // Anchor 17 is HCENTER|TOP, so both lines centre on x 120; anchor 20, used for
                // single characters, is TOP|LEFT.
                graphics.drawChars(this.textChars, 0, this.textChars.length, 120, 148 - FontStyle.halfLineHeight, 17);
                graphics.drawChars(this.secondaryChars, 0, this.secondaryChars.length, 120, 172 - FontStyle.halfLineHeight, 17);
                return;
            }
            case 5: {
                GameMenu.getInstance().drawPanel(graphics, 15, 33, 131, 174, 56);
                graphics.setColor(this.currentColor);
                graphics.drawChars(this.textChars, 0, this.textChars.length, 120, 160 - FontStyle.halfLineHeight, 17);
                return;
            }
            case 6: {
                GameMenu.getInstance().drawPanel(graphics, 15, 33, 106, 174, 101);
                graphics.setColor(this.currentColor);
                // Mode 6 draws the whole text at once, wrapping every columns characters with
                // lineHeight row spacing and no escape handling.
                for (short index = 0; index < this.textChars.length; ++index) {
                    graphics.drawChar(this.textChars[index], 40 + this.xOffset + index % this.columns * FontStyle.charWidth, 120 + index / this.columns * FontStyle.lineHeight, 20);
                }
                return;
            }
            case 7: {
                GameMenu.getInstance().drawPanel(graphics, 15, 0, 123, 240, 72);
                graphics.setColor(this.currentColor);
                graphics.drawChars(this.textChars, 0, this.textChars.length, 120, 148 - FontStyle.halfLineHeight, 17);
                graphics.setColor(this.highlightColor);
                DrawUtil.drawShortList(graphics, this.glyphCodes, -1, 120, 172, 2);
                return;
            }
            case 9: {
                // Height comes from showPopup. Rewards go two to a row, even indices at x 85 and
                // odd ones at 173, with rows 13 pixels apart.
                GameMenu.getInstance().drawPanel(graphics, 15, 32, 160 - (this.popupHeight >> 1) - 10, 176, this.popupHeight + 12);
                graphics.setColor(16777215);
                graphics.drawString("\u771f\u53ef\u60dc,\u672a\u80fd\u83b7\u5f97:", 120, 160 - (this.popupHeight >> 1) + 4, 17);
                for (byte item = 0; item < GameDataLoader.rewardTables[this.lineStart].length; ++item) {
                    GameMenu.getInstance().drawIconCost(graphics, GameDataLoader.rewardTables[this.lineStart][item][0], GameDataLoader.rewardTables[this.lineStart][item][1], 85 + 88 * (item & 0x1), 160 - (this.popupHeight >> 1) + 6 + FontStyle.lineHeight + (item >> 1) * 13, GameDataLoader.rewardTables[this.lineStart][item][2], 0);
                }
                return;
            }
            case 10: {
                GameMenu.getInstance().drawPanel(graphics, 15, 0, 123, 240, 72);
                graphics.setColor(this.currentColor);
                graphics.drawChars(this.textChars, 0, this.textChars.length, 120, 148 - FontStyle.halfLineHeight, 17);
                graphics.setColor(this.highlightColor);
                DrawUtil.drawShortList(graphics, this.glyphCodes, -1, 120, 172, 2);
                graphics.setColor(this.currentColor);
                // The third text is centred at x 168, beside the list.
                graphics.drawChars(this.tertiaryChars, 0, this.tertiaryChars.length, 168, 163, 17);
                break;
            }
            // Other modes draw nothing, though advanceAnimation has already run.
            default: {}
        }
    }
    
    private void advanceAnimation() {
        switch (this.phase) {
            case 0: {
                // An escape's backslash and code are passed over together with the visible
                // character after them, so textEnd moves 3 while counter moves 1.
                if (this.textChars[this.textEnd] == '\\') {
                    this.textEnd += 2;
                }
                ++this.textEnd;
                ++this.counter;
                // A page ends after charsPerPage visible characters or at the end of the text.
                if (this.counter % this.charsPerPage == 0 || this.textEnd == this.textChars.length) {
                    this.phase = 1;
                    return;
                }
                break;
            }
            case 1: {
                // Increments, then wraps: 10 becomes 11 and resets to 0, giving an 11-frame cycle.
                this.blinkTimer = ((++this.blinkTimer > 10) ? 0 : this.blinkTimer);
                break;
            }
        }
    }
    
    public final void advanceText() {
        if (KeyInput.isKeyPressed(4112)) {
            switch (this.phase) {
                case 0: {
                    // Phase 0 reveals the rest of the page in one go, stepping the same way as
                    // advanceAnimation.
                    do {
                        if (this.textChars[this.textEnd] == '\\') {
                            this.textEnd += 2;
                        }
                        ++this.textEnd;
                        ++this.counter;
                    } while (this.counter % this.charsPerPage != 0 && this.textEnd != this.textChars.length);
                    this.phase = 1;
                    return;
                }
                case 1: {
                    // In phase 1, reaching the end of the text clears showMessage. Either way the
                    // next page starts at textEnd, in the colour left by the last escape.
                    if (this.textEnd == this.textChars.length) {
                        GameScreen.showMessage = false;
                    }
                    this.lineStart = this.textEnd;
                    ++this.charIndex;
                    this.currentColor = this.lastColor;
                    this.phase = 0;
                    break;
                }
            }
        }
    }
    
    /**
     * Returns a value that matches paint's mode cases. For a nonzero group, the first
     * portraitTable row matching group and entry loads its portrait (only if the tag differs from
     * the loaded one), sets the animation and side, and returns -1. No match returns 0 and leaves
     * hudSprites alone. Group 0 maps entry 0 to 2, 1 to 3, 2 to 1 and anything else to 0.
     */
    public static byte lookupSpeaker(final byte groupId, final byte entryId, final byte animIndex) {
        if (groupId != 0) {
            for (int i = 0; i < TextBox.portraitTable.length; ++i) {
                if (TextBox.portraitTable[i][0] == groupId && TextBox.portraitTable[i][1] == entryId) {
                    if (GameMenu.hudSprites == null || GameMenu.hudSprites.tag != TextBox.portraitTable[i][2]) {
                        GameMenu.hudSprites = AnimSprite.load("/f/" + TextBox.portraitTable[i][2]);
                        GameMenu.hudSprites.tag = TextBox.portraitTable[i][2];
                    }
                    GameMenu.hudSprites.setAnim(animIndex);
                    GameMenu.hudSprites.direction = TextBox.portraitTable[i][3];
                    return -1;
                }
            }
            return 0;
        }
        switch (entryId) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }
    
    public final void setText(final int newMode, final char[] text) {
        this.mode = (byte)newMode;
        // Modes 2 and 3 start in red and yellow; mode 6 and every other mode start in white.
        switch (newMode) {
            case 2: {
                this.currentColor = 16711680;
                break;
            }
            case 3: {
                this.currentColor = 16776960;
                break;
            }
            case 6: {
                // Mode 6 shows everything at once: phase starts at 1, columns come from a
                // 160-pixel width instead of 210, and lineStart is not reset.
                this.currentColor = 16777215;
                this.lastColor = this.currentColor;
                this.textChars = text;
                this.phase = 1;
                this.charIndex = 0;
                this.textEnd = 0;
                this.blinkTimer = 0;
                this.counter = 0;
                this.columns = 160 / FontStyle.charWidth;
                this.xOffset = 160 - FontStyle.charWidth * this.columns >> 1;
                this.charsPerPage = this.columns << 1;
                GameScreen.showMessage = true;
                return;
            }
            default: {
                this.currentColor = 16777215;
                break;
            }
        }
        this.textChars = text;
        this.lastColor = this.currentColor;
        this.counter = 0;
        this.charIndex = 0;
        this.textEnd = 0;
        this.lineStart = 0;
        this.phase = 0;
        this.blinkTimer = 0;
        // Example: a charWidth of 12 gives 17 columns, an xOffset of (210-204)>>1 = 3 and 34
        // characters per page.
        this.columns = 210 / FontStyle.charWidth;
        this.xOffset = 210 - FontStyle.charWidth * this.columns >> 1;
        this.charsPerPage = this.columns << 1;
        GameScreen.showMessage = true;
    }
    
    public final void showPopup(final int lineStart) {
        // Popup for rewardTables[lineStart], set to phase 1 so advanceAnimation only blinks.
        this.mode = 9;
        this.phase = 1;
        // Height is rows = (n+1)>>1 times 14, plus lineHeight and 22. Example: 3 items with
        // lineHeight 16 give 2 rows and 28+16+22 = 66.
        this.popupHeight = (GameDataLoader.rewardTables[lineStart].length + 1 >> 1) * 14 + FontStyle.lineHeight + 22;
        this.lineStart = lineStart;
        GameScreen.showMessage = true;
    }
    
    public final void setTextWithSpeaker(final int newMode, final char[] text, final String speakerName) {
        // speakerName is set only here, so later setText calls in modes 0 and -1 keep showing this
        // name.
        this.speakerName = speakerName;
        this.setText(newMode, text);
    }
    
    public final void setOptions(final char[] textChars, final short[] glyphCodes, final int highlightColor) {
        // Mode 7 resets the reveal state but leaves lineStart, counter and xOffset as they were.
        this.mode = 7;
        this.charIndex = 0;
        this.textEnd = 0;
        this.phase = 0;
        this.blinkTimer = 0;
        this.textChars = textChars;
        this.glyphCodes = glyphCodes;
        this.currentColor = 16777215;
        this.lastColor = 16777215;
        this.highlightColor = highlightColor;
        this.columns = 210 / FontStyle.charWidth;
        this.charsPerPage = this.columns << 1;
        GameScreen.showMessage = true;
    }
    
    public final void setDetailedOptions(final char[] textChars, final short[] glyphCodes, final char[] tertiaryChars, final int highlightColor) {
        this.mode = 10;
        this.charIndex = 0;
        this.textEnd = 0;
        this.phase = 0;
        this.blinkTimer = 0;
        this.textChars = textChars;
        this.glyphCodes = glyphCodes;
        this.tertiaryChars = tertiaryChars;
        this.currentColor = 16777215;
        this.lastColor = 16777215;
        this.highlightColor = highlightColor;
        this.columns = 210 / FontStyle.charWidth;
        this.charsPerPage = this.columns << 1;
        GameScreen.showMessage = true;
    }
    
    public final void setPair(final char[] textChars, final char[] secondaryChars) {
        // Unlike the other setters, mode 4 leaves lastColor untouched.
        this.mode = 4;
        this.charIndex = 0;
        this.textEnd = 0;
        this.phase = 0;
        this.blinkTimer = 0;
        this.textChars = textChars;
        this.secondaryChars = secondaryChars;
        this.currentColor = 16777215;
        this.columns = 210 / FontStyle.charWidth;
        this.charsPerPage = this.columns << 1;
        GameScreen.showMessage = true;
    }
    
    public final void showHint(final String message, final int hintTimer) {
        // Uses its own fields and flag, so the dialogue's paging state is untouched.
        this.hintColor = 16777215;
        this.message = message;
        this.hintTimer = hintTimer;
        GameScreen.showBanner = true;
    }
    
    public final void paintHint(final Graphics graphics) {
        // The panel is 8 character widths wide and centred on x 120, whatever the message length.
        GameMenu.getInstance().drawPanel(graphics, 26, 120 - (FontStyle.charWidth << 2), 10, FontStyle.charWidth << 3, 30);
        graphics.setColor(this.hintColor);
        graphics.drawString(this.message, 120, 25 - FontStyle.halfLineHeight, 17);
        // Counts down once per paint: a timer of 30 clears showBanner during the 30th paint, and 0
        // or less clears it on the first.
        if (--this.hintTimer <= 0) {
            this.hintTimer = 0;
            GameScreen.showBanner = false;
        }
    }
}

/*
 * Base class for animated sprites built from parts. An animation is a list of frame numbers, each
 * frame is a list of parts cut from partTable regions of one sheet image, and hitBoxes gives each
 * frame a box. load reads a position and a packed record into visibility, type, bounding box and
 * tag, then calls the subclass's applyData, and create builds a concrete subclass that shares
 * another sprite's arrays. advanceAnim steps the frame every frameSpeed ticks. draw and drawAnimAt
 * subtract the GameScreen camera, while the drawParts variants use raw coordinates, and a speech
 * bubble from the shared GameDataLoader.faceSheet lasts until KeyInput.frameCount passes its end
 * time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    public boolean isCreature = false;
    public int frame;
    public int x;
    public int y;
    /**
     * Degrees, read and written by setDirection and updateDirection; 270 matches direction 0.
     */
    public int angle = 270;
    public int animId;
    public boolean hidden = false;
    /**
     * Bounding box relative to x and y, filled by load and used by inView and overlaps.
     */
    public short boxTop;
    public short boxLeft;
    public short boxRight;
    public short boxBottom;
    public byte[][] partTable;
    public byte[][][] frameParts;
    public byte[][] animFrames;
    public short[][] hitBoxes;
    public Image sheet;
    /**
     * Values 0 to 3 follow the angle bands of updateDirection; setDirection also accepts 4 to 7
     * for diagonals.
     */
    public byte direction;
    public byte type;
    public short tag = 0;
    /**
     * Ticks per animation frame; animTick counts up to this value.
     */
    public byte frameSpeed = 2;
    public byte animTick = 0;
    public byte stateFlag = 0;
    /**
     * Scratch values overwritten by every drawing loop.
     */
    private byte partFlags;
    private int partX;
    private int partY;
    private int partIndex;
    private int frameIndex;
    /**
     * Speech-bubble state: the animation on the shared face sheet, its current frame, the
     * KeyInput.frameCount after which it stops, and a tick counter that paces its frames.
     */
    private byte bubbleType = 0;
    private byte bubbleFrame = 0;
    private int bubbleStart;
    private boolean showBubble = false;
    private byte bubbleTick = 0;

    public final void setAngleTo(int dx, int dy) {
        angle = ImageTools.approxAngleFine(dx, dy);
    }

    public Sprite(Image sheet, byte[][] partTable, byte[][][] frameParts,
            byte[][] animFrames, short[][] hitBoxes) {
        this.sheet = sheet;
        this.partTable = partTable;
        this.frameParts = frameParts;
        this.animFrames = animFrames;
        this.hitBoxes = hitBoxes;
    }

    public Sprite(Image sheet) {
        this.sheet = sheet;
    }

    public Sprite() {
    }

    public int frameCountOf(int animId) {
        return animFrames[animId].length;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void updateDirection() {
        // Angles above 45 up to 135 give 1, above 135 up to 225 give 2, above 225 up to 315 give
        // 0, and anything else, including 0 and 360, gives 3. For example, angle 300 gives 0.
        if (angle > 45 && angle <= 135) {
            direction = 1;
        } else if (angle > 135 && angle <= 225) {
            direction = 2;
        } else if (angle <= 315 && angle > 45) {
            direction = 0;
        } else {
            direction = 3;
        }
    }

    public final void setDirection(byte dir) {
        direction = dir;
        // Values outside 0 to 7 change direction but leave angle as it was.
        switch (dir) {
            case 0:
                angle = 270;
                break;

            case 1:
                angle = 90;
                break;

            case 2:
                angle = 180;
                break;

            case 3:
                angle = 0;
                break;

            case 4:
                angle = 225;
                break;

            case 5:
                angle = 315;
                break;

            case 6:
                angle = 135;
                break;

            case 7:
                angle = 45;
                break;
        }
    }

    public final void load(short[] input, byte[] spriteData) {
        // input holds x then y. spriteData holds the animation, a flag byte, four bounding values
        // as byte pairs at 2 to 9, and the tag at 10 and 11.
        setPosition(input[0], input[1]);
        animId = spriteData[0];
        // Bit 0 is visibility, and typeOf reads bits 1 to 7 for the type.
        hidden = (spriteData[1] & 1) != 0;
        type = typeOf(spriteData[1]);
        switch (type) {
            case 3:
            case 4:
            case 5:
                // These types take their bounds from entries 0 to 3 of the current frame's hit
                // box, so animFrames and hitBoxes must already be set. An inverted box is zeroed
                // so the default below applies.
                boxTop = getBox(0);
                boxBottom = getBox(1);
                boxLeft = getBox(2);
                boxRight = getBox(3);
                if (boxTop > boxBottom || boxLeft > boxRight) {
                    boxTop = 0;
                    boxBottom = 0;
                    boxLeft = 0;
                    boxRight = 0;
                }
                break;
            default:
                // The cast to short keeps the low 16 bits of each combined pair.
                boxTop = (short) ImageTools.toUnsignedShort(
                        spriteData[2], spriteData[3]);
                boxBottom = (short) ImageTools.toUnsignedShort(
                        spriteData[4], spriteData[5]);
                boxLeft = (short) ImageTools.toUnsignedShort(
                        spriteData[6], spriteData[7]);
                boxRight = (short) ImageTools.toUnsignedShort(
                        spriteData[8], spriteData[9]);
                break;
        }
        if (boxTop == 0 && boxBottom == 0 && boxLeft == 0 && boxRight == 0) {
            // An all-zero box becomes a default 46 wide, from -23 to 23, and 43 high, from -35 to
            // 8.
            boxBottom = 8;
            boxLeft = -23;
            boxRight = 23;
            boxTop = -35;
        }
        tag = (short) ImageTools.toUnsignedShort(spriteData[10],
                spriteData[11]);
        // Runs last so the subclass sees type, box and tag already set.
        applyData(spriteData);
    }

    public static byte typeOf(byte flags) {
        // Returns one more than the lowest set bit among bits 1 to 7 and ignores bit 0. Flags 0x05
        // give 3 through bit 2, and flags with none of those bits give 0.
        int bits = flags & 255;
        byte type = 1;
        while (type < 8) {
            if ((bits & 1 << type) != 0) {
                return (byte) (type + 1);
            }
            type++;
        }
        return 0;
    }

    public abstract void applyData(byte[] spriteData);

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void advanceAnim() {
        animTick++;
        // When frame has run past the sequence, the tick is forced so nextFrame wraps it on this
        // call.
        if (frame >= animFrames[animId].length) {
            animTick = frameSpeed;
        }
        if (animTick >= frameSpeed) {
            animTick = 0;
            nextFrame();
        }
    }

    public final void setAnim(int animId) {
        this.animId = animId;
        frame = 0;
        animTick = 0;
    }

    public boolean isAnimDone() {
        // Already true on the last frame, before nextFrame would wrap back to 0.
        if (frame >= animFrames[animId].length - 1) {
            return true;
        }
        return false;
    }

    public final void changeAnim(int animId) {
        // Leaves frame and tick alone when the animation is unchanged, so a repeated request does
        // not restart it.
        if (this.animId != animId) {
            setAnim(animId);
        }
    }

    public void nextFrame() {
        frame = ++frame >= animFrames[animId].length ? 0 : frame;
    }

    public void drawAnimAt(Graphics g, int animId, int frameIndex, int x, int y) {
        // Masking with 255 lets a sequence byte name frame definitions 0 to 255.
        this.frameIndex = animFrames[animId][frameIndex] & 255;
        for (int p = 0; p < frameParts[this.frameIndex].length; p++) {
            partIndex = frameParts[this.frameIndex][p][0];
            partFlags = frameParts[this.frameIndex][p][1];
            // Each part's offset is added to the anchor, and subtracting the camera gives screen
            // coordinates.
            partX = x + frameParts[this.frameIndex][p][2]
                    - GameScreen.cameraX;
            partY = y + frameParts[this.frameIndex][p][3]
                    - GameScreen.cameraY;
            // For flag values above 3, table entry 0 shifts x and entry 1 shifts y. For flags 0 to
            // 3 the roles swap, with entry 1 shifting x and entry 0 shifting y. The flags are also
            // passed on to drawTransformedClipped.
            if (partFlags > 3) {
                partX -= partTable[partIndex][0] & 255;
                if ((partFlags & 2) != 0) {
                    partX += partTable[partIndex][0];
                }
                if ((partFlags & 1) != 0) {
                    partY -= partTable[partIndex][1];
                }
            } else {
                if ((partFlags & 1) != 0) {
                    partX -= partTable[partIndex][1];
                }
                if ((partFlags & 2) != 0) {
                    partY -= partTable[partIndex][0];
                }
            }
            // Table entries 2, 3, 1 and 0 are passed unsigned in that order, with the flags and
            // position.
            DrawUtil.drawTransformedClipped(g, sheet,
                    partTable[partIndex][2] & 255,
                    partTable[partIndex][3] & 255,
                    partTable[partIndex][1] & 255,
                    partTable[partIndex][0] & 255, partFlags, partX, partY);
        }
    }

    public void draw(Graphics g) {
        frameIndex = animFrames[animId][frame] & 255;
        for (int p = 0; p < frameParts[frameIndex].length; p++) {
            partIndex = frameParts[frameIndex][p][0];
            partFlags = frameParts[frameIndex][p][1];
            partX = x + frameParts[frameIndex][p][2]
                    - GameScreen.cameraX;
            partY = y + frameParts[frameIndex][p][3]
                    - GameScreen.cameraY;
            if (partFlags > 3) {
                partX -= partTable[partIndex][0] & 255;
                if ((partFlags & 2) != 0) {
                    partX += partTable[partIndex][0];
                }
                if ((partFlags & 1) != 0) {
                    partY -= partTable[partIndex][1];
                }
            } else {
                if ((partFlags & 1) != 0) {
                    partX -= partTable[partIndex][1];
                }
                if ((partFlags & 2) != 0) {
                    partY -= partTable[partIndex][0];
                }
            }
            DrawUtil.drawTransformedClipped(g, sheet,
                    partTable[partIndex][2] & 255,
                    partTable[partIndex][3] & 255,
                    partTable[partIndex][1] & 255,
                    partTable[partIndex][0] & 255, partFlags, partX, partY);
        }
        // The bubble is drawn after the body so it sits on top.
        drawBubble(g);
    }

    public static Sprite create(int kind, Sprite source) {
        // Kinds other than 3, 4, 5, 7 and 8 give null, so a caller must check the result. The new
        // sprite receives the source's image and array references, not copies.
        switch (kind) {
            case 3:
                return new FixedSprite(source.sheet, source.partTable,
                        source.frameParts, source.animFrames, source.hitBoxes);

            case 4:
                return new SwitchSprite(source.sheet, source.partTable,
                        source.frameParts, source.animFrames, source.hitBoxes);

            case 5:
                return new ShapeSprite(source.sheet, source.partTable,
                        source.frameParts, source.animFrames, source.hitBoxes);

            case 2:
            case 6:
            default:
                return null;

            case 7:
            case 8:
                return new Character(source.sheet, source.partTable,
                        source.frameParts, source.animFrames, source.hitBoxes);
        }
    }

    public boolean inView() {
        // Hidden sprites count as out of view unless their type is 2. Otherwise the offset box
        // must overlap a 240 by 320 window at the camera, with strict edges.
        if (hidden && type != 2) {
            return false;
        } else if (boxRight + x > GameScreen.cameraX
                && boxLeft + x < GameScreen.cameraX + 240
                && boxTop + y < GameScreen.cameraY + 320
                && boxBottom + y > GameScreen.cameraY) {
            return true;
        } else {
            return false;
        }
    }

    public final void setVisible(boolean visible) {
        this.hidden = !visible;
    }

    public final boolean overlaps(int x, int y, Sprite other) {
        // Tests this sprite's current-frame box, placed at the given x and y instead of its own
        // position, against the other sprite's bounding box. Entries 4 and 5 act as the vertical
        // range and entries 6 and 7 as the horizontal one.
        if (getBox(4) + y < other.boxBottom + other.y
                && getBox(5) + y > other.boxTop + other.y
                && getBox(6) + x < other.boxRight + other.x
                && getBox(7) + x > other.boxLeft + other.x) {
            return true;
        }
        return false;
    }

    public final boolean overlapsLinked(int x, int y, Sprite other) {
        // Same test, but against the other sprite's current-frame box entries 4 to 7 instead of
        // its bounding box.
        if (getBox(4) + y < other.getBox(5) + other.y
                && getBox(5) + y > other.getBox(4) + other.y
                && getBox(6) + x < other.getBox(7) + other.x
                && getBox(7) + x > other.getBox(6) + other.x) {
            return true;
        }
        return false;
    }

    public short getBox(int index) {
        // The box is looked up by frame definition, not by position in the sequence, so frames
        // that reuse a definition share a box.
        return hitBoxes[animFrames[animId][frame] & 255][index];
    }

    public short getBoxAt(int animId, int frameIdx, int index) {
        return hitBoxes[animFrames[animId][frameIdx] & 255][index];
    }

    public abstract void clearState();

    public void update() {
        advanceAnim();
    }

    public void drawParts(Graphics g) {
        // Unlike draw, this skips hidden sprites, does not subtract the camera and draws no
        // bubble.
        if (hidden) {
            return;
        }
        frameIndex = animFrames[animId][frame] & 255;
        for (int p = 0; p < frameParts[frameIndex].length; p++) {
            partFlags = frameParts[frameIndex][p][1];
            partIndex = frameParts[frameIndex][p][0];
            partX = x + frameParts[frameIndex][p][2];
            partY = y + frameParts[frameIndex][p][3];
            if (partFlags > 3) {
                partX -= partTable[partIndex][0] & 255;
                if ((partFlags & 2) != 0) {
                    partX += partTable[partIndex][0];
                }
                if ((partFlags & 1) != 0) {
                    partY -= partTable[partIndex][1];
                }
            } else {
                if ((partFlags & 1) != 0) {
                    partX -= partTable[partIndex][1];
                }
                if ((partFlags & 2) != 0) {
                    partY -= partTable[partIndex][0];
                }
            }
            DrawUtil.drawTransformedClipped(g, sheet,
                    partTable[partIndex][2] & 255,
                    partTable[partIndex][3] & 255,
                    partTable[partIndex][1] & 255,
                    partTable[partIndex][0] & 255, partFlags, partX, partY);
        }
    }

    public void release() {
        // After this, any draw or box lookup on the sprite throws until new arrays are assigned.
        partTable = null;
        frameParts = null;
        animFrames = null;
        hitBoxes = null;
        sheet = null;
        switch (type) {
            // Types 7 and 8 are the kinds create builds as Character, which releases its own
            // resources.
            case 7:
            case 8:
                ((Character) this).releaseResources();
                break;
            default:
                break;
        }
    }

    public void drawAnimPartsAt(Graphics g, int animId, int frameIdx, int x, int y) {
        // Draws any animation frame at raw coordinates without changing animId or frame. Every
        // table entry here is read unsigned.
        frameIndex = animFrames[animId][frameIdx] & 255;
        for (int p = 0; p < frameParts[frameIndex].length; p++) {
            partX = x + frameParts[frameIndex][p][2];
            partY = y + frameParts[frameIndex][p][3];
            partFlags = frameParts[frameIndex][p][1];
            partIndex = frameParts[frameIndex][p][0];
            if (partFlags > 3) {
                partX -= partTable[partIndex][0] & 255;
                if ((partFlags & 2) != 0) {
                    partX += partTable[partIndex][0] & 255;
                }
                if ((partFlags & 1) != 0) {
                    partY -= partTable[partIndex][1] & 255;
                }
            } else {
                if ((partFlags & 1) != 0) {
                    partX -= partTable[partIndex][1] & 255;
                }
                if ((partFlags & 2) != 0) {
                    partY -= partTable[partIndex][0] & 255;
                }
            }
            DrawUtil.drawTransformedClipped(g, sheet,
                    partTable[partIndex][2] & 255,
                    partTable[partIndex][3] & 255,
                    partTable[partIndex][1] & 255,
                    partTable[partIndex][0] & 255, partFlags, partX, partY);
        }
    }

    public void drawPartsAt(Graphics g, int frameIndex, int x, int y) {
        // Takes a frame definition index directly and skips the sequence lookup.
        for (int p = 0; p < frameParts[frameIndex].length; p++) {
            partX = x + frameParts[frameIndex][p][2];
            partY = y + frameParts[frameIndex][p][3];
            partFlags = frameParts[frameIndex][p][1];
            partIndex = frameParts[frameIndex][p][0];
            if (partFlags > 3) {
                partX -= partTable[partIndex][0] & 255;
                if ((partFlags & 2) != 0) {
                    partX += partTable[partIndex][0] & 255;
                }
                if ((partFlags & 1) != 0) {
                    partY -= partTable[partIndex][1] & 255;
                }
            } else {
                if ((partFlags & 1) != 0) {
                    partX -= partTable[partIndex][1] & 255;
                }
                if ((partFlags & 2) != 0) {
                    partY -= partTable[partIndex][0] & 255;
                }
            }
            DrawUtil.drawTransformedClipped(g, sheet,
                    partTable[partIndex][2] & 255,
                    partTable[partIndex][3] & 255,
                    partTable[partIndex][1] & 255,
                    partTable[partIndex][0] & 255, partFlags, partX, partY);
        }
    }

    public static String lookupName(byte kind, byte index) {
        // Kind 5 reads nameTable, 6 heroNames, and 7 and 8 enemyNames; any other kind gets an
        // empty string.
        switch (kind) {
            case 5:
                return GameDataLoader.nameTable[index];

            case 6:
                return GameDataLoader.heroNames[index];

            case 7:
            case 8:
                return GameDataLoader.enemyNames[index];

            default:
                return "";
        }
    }

    public final void drawBubble(Graphics g) {
        if (!showBubble) {
            return;
        }
        // The bubble ends once KeyInput.frameCount passes bubbleStart, or once its frame runs past
        // the face animation.
        if (bubbleStart < KeyInput.frameCount) {
            showBubble = false;
            return;
        } else if (bubbleFrame < GameDataLoader.faceSheet
                .frameCountOf(bubbleType)) {
            // Drawn 63 pixels above the sprite's anchor through the camera-adjusted drawAnimAt.
            GameDataLoader.faceSheet.drawAnimAt(g, bubbleType,
                    bubbleFrame, x, y - 63);
            // bubbleTick cycles from 0 up to frameSpeed, and the frame advances when it equals
            // frameSpeed. With frameSpeed 2 the counter runs 1, 2 (advance), 0, so each bubble
            // frame shows for three draws.
            bubbleTick = ++bubbleTick > GameDataLoader.faceSheet.frameSpeed ? (byte) 0
                    : bubbleTick;
            if (bubbleTick == GameDataLoader.faceSheet.frameSpeed) {
                bubbleFrame++;
            }
        } else {
            showBubble = false;
        }
    }

    public final void showBubble(int type, int anim) {
        bubbleType = (byte) type;
        bubbleFrame = (byte) anim;
        showBubble = true;
        // This also resets the shared face sheet's animation and frame, which every sprite's
        // bubble draws from.
        GameDataLoader.faceSheet.setAnim(type);
        ((Sprite) GameDataLoader.faceSheet).frame = anim;
        // The end time is the frames left times frameSpeed: 6 frames starting at 2 with frameSpeed
        // 2 end 8 counts from now.
        bubbleStart = KeyInput.frameCount
                + (GameDataLoader.faceSheet.frameCountOf(type) - anim)
                * GameDataLoader.faceSheet.frameSpeed;
    }

    public final int frameTicks(int animId) {
        // Playback length in ticks at this sprite's frameSpeed; Bullet uses it as an effect's
        // lifetime.
        return animLength(animId) * frameSpeed;
    }

    public int animLength(int animId) {
        // Returns the same count as frameCountOf, and both can be overridden.
        return animFrames[animId].length;
    }
}

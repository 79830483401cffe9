/*
 * Builds a unit whose stats come from the GameDataLoader.petLevels row picked by tag, with several
 * of them scaled by the xp field. init fills those stats, loads a sprite sheet and a binary file
 * of parts, frames, run-length animations and hit boxes, creates the ScriptRunner and plays
 * animation 0, then registers the unit with GameScreen. On each tick clearState drives the
 * animator and the effect timers. addExperience raises the level and copies progress into the
 * active GameManager slot. draw adds an hp bar on top of the inherited sprite drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CharacterUnit extends Creature {
    /**
     * Sprite-sheet number from column 0 of the stats row; it stays -1 until applyBaseStats runs,
     * and loadSpriteData builds the image path from it.
     */
    private int baseId = -1;
    /**
     * Column 3 of the stats row; init hands it to the ScriptRunner, so applyBaseStats must run
     * before that.
     */
    private short variant = -1;
    /**
     * Progress toward the next level; addExperience subtracts the threshold on a level gain, and
     * levelUp zeroes it when levels go down.
     */
    public int experience;
    private ScriptRunner animator;

    public final void applyData(final byte[] data) {
    }

    public final void release() {
        // Units on team 1 keep their resources here; releaseResources frees them for any team.
        if (this.team != 1) {
            super.release();
        }
    }
    
    public final void releaseResources() {
        super.release();
    }

    
    public final void init(int tag, final byte team) {
        this.type = 10;
        this.team = 1;
        this.flags = 1;
        this.animId = 0;
        this.frame = 0;
        // The tag is cut to a signed byte first, so only values 0 to 127 reach the stats tables
        // unchanged.
        this.tag = (short)(byte)tag;
        this.team = team;
        // Order matters: applyBaseStats sets baseId and variant, which the ScriptRunner and
        // loadSpriteData below need. hp is then filled to stat 7, the value draw uses as the full
        // bar.
        this.applyBaseStats();
        this.changeHp(this.getStat((byte)7));
        this.animator = new ScriptRunner(this, this.variant);
        this.loadSpriteData();
        // onAction plays through the animator, so it must come after the animator is created.
        this.onAction();
        this.clearEffects();
        GameScreen.getInstance().addActor((Sprite)this);
    }

    private void loadSpriteData() {
        this.sheet = ImageTools.loadImage("/n/p" + this.baseId);
        // The data file is keyed by tag, while the sheet above is keyed by baseId.
        final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/n/p" + this.tag + ".hy"));
        // Layout: a byte part count with 4 bytes per part; a byte frame count, each frame a byte
        // count of 4-byte entries; a byte animation count of run-length blocks; then a short
        // hit-box count, each a short length and that many shorts. An IOException is swallowed and
        // leaves the tables already filled in place.
        try {
            final int partCount = dis.readUnsignedByte();
            this.partTable = new byte[partCount][4];
            for (int i = 0; i < partCount; ++i) {
                dis.readFully(this.partTable[i]);
            }
            this.frameParts = new byte[dis.readUnsignedByte()][][];
            for (int i = 0; i < this.frameParts.length; ++i) {
                final int partCount2 = dis.readUnsignedByte();
                this.frameParts[i] = new byte[partCount2][4];
                for (int j = 0; j < partCount2; ++j) {
                    dis.readFully(this.frameParts[i][j]);
                }
            }
            int animCount = dis.readUnsignedByte();
            int frameTotal = 0;
            int pos = 0;
            this.animFrames = new byte[animCount][];
            for (int i = 0; i < animCount; ++i) {
                // Run-length encoded: first half holds repeat counts, second half the values.
                final int len = dis.readUnsignedByte();
                final byte[] bs = new byte[len];
                frameTotal = 0;
                for (int j = 0; j < bs.length; ++j) {
                    bs[j] = dis.readByte();
                    if (j < len >> 1) {
                        frameTotal += bs[j];
                    }
                }
                // Example: len 4 with bytes 2,3,7,9 gives counts 2 and 3 for values 7 and 9, so
                // frameTotal is 5 and the expanded frames are 7,7,9,9,9.
                this.animFrames[i] = new byte[frameTotal];
                for (int j = pos = 0; j < len >> 1; ++j) {
                    for (int k = 0; k < bs[j]; ++k) {
                        this.animFrames[i][pos++] = bs[(len >> 1) + j];
                    }
                }
            }
            this.hitBoxes = new short[dis.readShort()][];
            for (int i = 0; i < this.hitBoxes.length; ++i) {
                this.hitBoxes[i] = new short[dis.readShort()];
                for (int j = 0; j < this.hitBoxes[i].length; ++j) {
                    this.hitBoxes[i][j] = dis.readShort();
                }
            }
            dis.close();
        }
        catch (IOException ex) {}
    }

    public final void clearState() {
        if (this.flags == 0) {
            return;
        }
        // The animation advances only while effects[1][0] is zero; if the script has ended and hp
        // is above 0, animation 0 restarts first. Effect timers tick in either case.
        if (this.effects[1][0] == 0) {
            if (this.animator.ended && this.hp > 0) this.onAction();
            this.animator.run();
        }
        this.tickEffects();
    }

    public final void onDeath() {
        this.onAction();
        this.clearEffects();
    }

    
    /**
     * Works like applyBaseStats for any stats row: stat s reads column s+6, and stats 7 to 11 are
     * scaled by value through offsetProduct, the way the xp field scales them there. Example: stat
     * 8 reads column 14.
     */
    public static int getStatValue(final int unit, final int value, final int stat) {
        switch (stat) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                return ImageTools.offsetProduct(GameDataLoader.petLevels[unit][stat + 6], value);
            }
            default: {
                return GameDataLoader.petLevels[unit][stat + 6];
            }
        }
    }

    private void applyBaseStats() {
        this.baseId = GameDataLoader.petLevels[this.tag][0];
        this.variant = GameDataLoader.petLevels[this.tag][3];
        // An xp of zero takes the row default from column 6; applyBaseStats reruns on every level
        // change, so a nonzero xp is kept.
        if (this.xp == 0) {
            this.xp = GameDataLoader.petLevels[this.tag][6];
        }
        this.stats[1] = GameDataLoader.petLevels[this.tag][7];
        this.stats[2] = GameDataLoader.petLevels[this.tag][8];
        this.stats[3] = GameDataLoader.petLevels[this.tag][9];
        this.stats[4] = GameDataLoader.petLevels[this.tag][10];
        this.stats[5] = GameDataLoader.petLevels[this.tag][11];
        this.stats[6] = GameDataLoader.petLevels[this.tag][12];
        this.stats[7] = ImageTools.offsetProduct(GameDataLoader.petLevels[this.tag][13], this.xp);
        this.stats[8] = ImageTools.offsetProduct(GameDataLoader.petLevels[this.tag][14], this.xp);
        this.stats[9] = ImageTools.offsetProduct(GameDataLoader.petLevels[this.tag][15], this.xp);
        this.stats[10] = ImageTools.offsetProduct(GameDataLoader.petLevels[this.tag][16], this.xp);
        this.stats[11] = ImageTools.offsetProduct(GameDataLoader.petLevels[this.tag][17], this.xp);
        this.stats[12] = GameDataLoader.petLevels[this.tag][18];
        this.stats[13] = GameDataLoader.petLevels[this.tag][19];
        this.stats[14] = GameDataLoader.petLevels[this.tag][20];
        this.stats[15] = GameDataLoader.petLevels[this.tag][21];
        this.changeHp(0);
    }

    public final void addExperience(final int amount) {
        this.experience += amount;
        // At most one level is gained per call, and the threshold is read before levelUp. Example:
        // xp 2 gives 6*4+20 = 44, so experience 40 plus 10 becomes 6 and xp becomes 3.
        if (this.experience >= this.expToNextLevel()) {
            this.experience -= this.expToNextLevel();
            this.levelUp(1);
        }
        // Columns 1 and 2 of the active save slot get the xp field and the leftover experience
        // after every call.
        GameManager.slots[GameManager.activeSlot][1] = this.xp;
        GameManager.slots[GameManager.activeSlot][2] = this.experience;
    }

    private void levelUp(final int levels) {
        this.xp += levels;
        this.applyBaseStats();
        // Any level change refills hp to stat 7; levels of zero neither plays effect 4 nor resets
        // experience.
        this.hp = this.getStat((byte)7);
        if (levels > 0) {
            EffectPool.getInstance().addUnitEffect(this, 4);
        }
        else if (levels < 0) {
            this.experience = 0;
        }
    }

    private int expToNextLevel() {
        // Quadratic in the xp field: 16 at xp 1, 200 at xp 5.
        return 6 * this.xp * this.xp + 10 * this.xp;
    }

    
    public final void onAction() {
        this.animator.play((byte)0);
    }

    
    public final void draw(final Graphics graphics) {
        // Nothing is drawn while flags is 0 or GameScreen.state is 6; the hp bar is also skipped
        // once hp is 0 or below.
        if (this.flags == 0 || GameScreen.state == 6) {
            return;
        }
        super.draw(graphics);
        if (this.hp > 0) {
            DrawUtil.drawProgressBar(graphics, this.hp, this.getStat((byte)7), this.x, this.y);
        }
    }

    
    public final int getDirectionOffset(final int index) {
        // Negative indices pass through unchanged. Otherwise entries 2*index and 2*index+1 of the
        // unit's petSkills row (6 and 7 for index 3) go through adjustForFacing.
        if (index < 0) {
            return index;
        }
        return this.adjustForFacing(GameDataLoader.petSkills[this.tag][index << 1], GameDataLoader.petSkills[this.tag][(index << 1) + 1]);
    }
}

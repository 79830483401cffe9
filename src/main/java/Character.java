/*
 * Sets up a scripted creature from a spawn record and drives its script and health display.
 * applyData copies the current x and y into baseX and baseY, reads variant and level from record
 * bytes 12 and 13, fills stats from the GameDataLoader.enemyStats row picked by tag, and starts a
 * ScriptRunner on script 0. Each clearState call then advances that runner and its effects.
 * releaseResources nulls the runner and stats, so every method that reads them fails after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Character extends Creature {

    /**
     * Copied from column 1 of the enemyStats row in applyBaseStats.
     */
    public short stage;
    public byte variant;
    public int level;
    public int baseX;
    public int baseY;
    
    private ScriptRunner animator;

    public Character(
            Image sheet,
            byte[][] cells,
            byte[][][] frames,
            byte[][] animFrames,
            short[][] hitBoxes) {
        super(sheet, cells, frames, animFrames, hitBoxes);
    }

    /**
     * data must hold at least 14 bytes, and x and y must already be placed because they become the
     * base position. applyBaseStats runs before hp is taken from getStat((byte)7), so stats[7] is
     * filled first.
     */
    public final void applyData(byte[] data) {
        team = 2;
        baseX = x;
        baseY = y;
        variant = data[12];
        level = data[13];
        applyBaseStats();
        hp = getStat((byte)7);
        // Type 8 starts with flags 0, which makes clearState return at once; every other type gets
        // 1.
        switch(type) {
            case 8:
            {
                flags = 0;
            }
            break;
        default:
        {
            flags = 1;
        }
        }
        // The runner is built only once, so a later applyData keeps the variant the runner was
        // made with; only setSkin replaces it.
        if (animator == null) {
            animator = new ScriptRunner(this, variant);
        }
        animator.play(0);
    }
    /**
     * Column 0 is the level used for scaling; -1 means follow GameManager.heroLevel, clamped to
     * the min and max enemy levels. For example, hero level 30 with a max of 20 gives 20. Columns
     * 8 to 12 are scaled by that level into stats 7 to 11, while columns 2 to 7 and 13 to 16 are
     * copied unchanged. stats[0] is not touched.
     */
    private void applyBaseStats() {
        xp = GameDataLoader.enemyStats[this.tag][0];
        
        if(xp == -1) {
            xp = GameManager.heroLevel;
            if(xp>GameDataLoader.maxEnemyLevel) {
                xp = GameDataLoader.maxEnemyLevel;
            }
            else if(xp<GameDataLoader.minEnemyLevel) {
                xp = GameDataLoader.minEnemyLevel;
            }
        }
        this.stage = GameDataLoader.enemyStats[this.tag][1];
        stats[1] = GameDataLoader.enemyStats[this.tag][2];
        stats[2] = GameDataLoader.enemyStats[this.tag][3];
        stats[3] = GameDataLoader.enemyStats[this.tag][4];
        stats[4] = GameDataLoader.enemyStats[this.tag][5];
        stats[5] = GameDataLoader.enemyStats[this.tag][6];
        stats[6] = GameDataLoader.enemyStats[this.tag][7];
        stats[7] = ImageTools.offsetProduct(GameDataLoader.enemyStats[this.tag][8], xp);
        stats[8] = ImageTools.offsetProduct(GameDataLoader.enemyStats[this.tag][9], xp);
        stats[9] = ImageTools.offsetProduct(GameDataLoader.enemyStats[this.tag][10], xp);
        stats[10] = ImageTools.offsetProduct(GameDataLoader.enemyStats[this.tag][11], xp);
        stats[11] = ImageTools.offsetProduct(GameDataLoader.enemyStats[this.tag][12], xp);
        stats[12] = GameDataLoader.enemyStats[this.tag][13];
        stats[13] = GameDataLoader.enemyStats[this.tag][14];
        stats[14] = GameDataLoader.enemyStats[this.tag][15];
        stats[15] = GameDataLoader.enemyStats[this.tag][16];
    }

    /**
     * Return the animator's cell table.
     */
    public final byte[][] getCells() {
        return this.animator.script;
    }

    /**
     * Replace the variant and rebuild the animator.
     */
    public final void setSkin(byte skinVariant, byte[][] cells) {
        this.variant = skinVariant;
        this.animator = new ScriptRunner(this, skinVariant);
    }

    public final void clearState() {
        if(this.flags != 1) {
            return ;
        }
        // A nonzero effects[1][0] freezes the script, but tickEffects still runs.
        if(this.effects[1][0] == 0) {
            // The ended check comes before run, so a finished script restarts at 0 in the same
            // call.
            if(this.animator.ended && this.hp > 0) this.onAction();
            this.animator.run();
        }
        tickEffects();
    }
    public final void draw(Graphics g) {
        super.draw(g);
        if(this.hp <= 0) {
            return ;
        } 
        // Type 8 reports hp to the screen's progress only while it is active and GameScreen.state
        // is 1. Type 7 draws a small bar at its own world position.
        switch(type) {
            case 8:
            {
                if(this.flags == 1 && GameScreen.state == 1) {
                    GameScreen.getInstance().setProgress(this.hp, this.getStat((byte)7));
                }
            }
            break;
            case 7:
            {
                DrawUtil.drawProgressBar(g, this.hp, this.getStat((byte)7),this.x, this.y);
            }
        }
    }

    public final void onAction(){
        this.animator.play((byte)0);
    }

    private boolean isAnimating() {
        return !this.animator.ended;
    }

    public final void releaseResources(){
        this.stats = null;
        this.animator.release();
        this.animator = null;
    }

    /**
     * Restarts script 0 only while the current script is still running; a script that has ended is
     * left alone.
     */
    public final void onDeath() {
        if(this.isAnimating()) {
            this.onAction();
        }
    }
    
    /**
     * Negative directions pass through unchanged. Otherwise two values are read from the
     * enemySkills row at 2*direction and 2*direction+1. For example, direction 2 reads columns 4
     * and 5.
     */
    public final int getDirectionOffset(int direction){
        if(direction < 0) {
            return direction;
        }else {
            return adjustForFacing(GameDataLoader.enemySkills[this.tag][direction<<1],
                GameDataLoader.enemySkills[this.tag][(direction<<1) + 1]);
        }
    }
}

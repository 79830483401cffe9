/*
 * Runs one pooled projectile or attached effect. init sets its owner, animation, straight-line
 * velocity, position, lifetime and power, and setMode and setEvent choose its behaviour (kind),
 * its steering (moveMode) and the extra values those use. Each frame, update counts the lifetime
 * down and tests hits against GameScreen.specialActors, move steers and translates, tick paces the
 * animation, and draw renders through the owner or the shared effect sheet. The hits counter paces
 * the animation and also drives kind 4's alternate-tick damage, and reset clears the object for
 * reuse.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet {

    /**
     * Behaviour selector. Kind 6 draws from the effect sheet and, like 0, never collides. Kind 3
     * raises an event near expiry, kind 5 hits only team 2 actors, and other kinds hit actors that
     * canCoexist accepts against the owner's team.
     */
    public byte kind = 0;
    /**
     * When above zero, hitUnit uses stat index param + 9 to scale the damage down.
     */
    public byte param;
    public byte moveMode = 0;
    /**
     * Shared slots. setEvent stores event coordinates here for kind 3. setMode reuses startX as
     * the skill given to triggerScaledSkill (negative for none) and startY as the damage
     * percentage.
     */
    private int startX;
    private int startY;
    private int startZ;
    private int animIndex;
    private int effectId;
    private int frame;
    private int dx;
    private int dy;
    private int speed;
    private int angle;
    /**
     * Tick counter: animate steps the frame whenever it reaches 2, and kind 4 only damages while
     * it is odd.
     */
    private byte hits = 0;
    public int x;
    public int y;
    public int power = 0;
    public Sprite owner;
    public Sprite target;
    /**
     * Ticks left. update returns false once this reaches 0, and a negative value never counts
     * down.
     */
    public int duration;

    public final void init(Sprite sprite, int animIndex, int effectId, int speed,
            int angle, int x, int y, int duration, int power) {
        this.owner = sprite;
        this.animIndex = animIndex;
        this.effectId = effectId;
        this.speed = speed;
        this.angle = angle;
        // Shifting right by 10 divides by 1024: with speed 8 and a cosine result of 512, dx is 8 *
        // 512 >> 10 = 4.
        this.dx = (speed * ImageTools.cosine(angle)) >> 10;
        this.dy = (speed * ImageTools.sine(angle)) >> 10;
        this.x = x;
        this.y = y;
        this.duration = duration;
        this.power = power;
        frame = 0;
        hits = 0;
    }

    public final void setEvent(int startX, int startY, int startZ) {
        this.startX = startX;
        this.startY = startY;
        this.startZ = startZ;
    }

    public final void setMode(int kind, int param, int moveMode, int startX, int startY) {
        this.kind = (byte) kind;
        this.param = (byte) param;
        this.moveMode = (byte) moveMode;
        this.startX = startX;
        this.startY = startY;
    }

    /**
     * Kind 6 indexes the shared effect sheet; every other kind draws with the owner's sheet, so
     * owner must be set.
     */
    public final void draw(Graphics g) {
        switch (kind) {
            case 6:
                GameDataLoader.effectSheet.drawAnimAt(g, animIndex, frame, x, y);
                break;

            default:
                owner.drawAnimAt(g, animIndex, frame, x, y);
                break;
        }
    }

    public final boolean update() {
        // A duration of 1 becomes 0 here and ends the bullet on this call, so kind 3's duration ==
        // 1 check fires one tick earlier, when 2 counts down to 1.
        if (duration > 0) {
            duration--;
        }
        if (duration == 0) {
            return false;
        }
        switch (kind) {
            case 0:
            case 6:
                break;

            case 3:
                if (duration == 1) {
                    GameManager.getInstance();
                    GameManager.sendEvent(startX, startY, startZ);
                    Bullet effect;
                    (effect = EffectPool.getInstance().acquire()).init(GameMenu.spriteSheet, 0, -1, 0, 0, 0, 0, GameMenu.spriteSheet.frameTicks(0), 0);
                    effect.target = GameManager.player;
                    effect.setMode(0, -1, 3, 0, 0);
                }
                break;

            case 5:
                for (int i = 0; i < GameScreen.specialCount; i++) {
                    if (GameScreen.specialActors[i].team == 2
                            && hitUnit(GameScreen.specialActors[i])) {
                        return false;
                    }
                }
                break;

            default:
                for (short i = 0; i < GameScreen.specialCount; i++) {
                    // Casts owner to Creature, so these kinds need a creature owner.
                    if (Creature.canCoexist(((Creature) owner).team,
                            GameScreen.specialActors[i].team)
                            && hitUnit(GameScreen.specialActors[i])) {
                        return false;
                    }
                }
                break;
        }

        return true;
    }

    public final void move() {
        switch (moveMode) {
            case 1:
            case 2:
            case 3:
                switch (target.type) {
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        // A dead target of these types sets duration to 0, and the next update
                        // then returns false.
                        if (((Creature) target).hp <= 0) {
                            duration = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        switch (moveMode) {
            case 1:
                // Homing: re-aims at the target's current position on every move, at constant
                // speed.
                angle = ImageTools.approxAngleFine(target.x - x, target.y - y);
                dx = (speed * ImageTools.cosine(angle)) >> 10;
                dy = (speed * ImageTools.sine(angle)) >> 10;
                break;

            case 2:
                // Spreads the remaining gap over the ticks left: a target 100 pixels right with
                // duration 4 gives dx = 100 / 5 = 20.
                dx = (target.x - x) / (duration + 1);
                dy = (target.y - y) / (duration + 1);
                break;

            case 3:
                dx = target.x - x;
                dy = (target.y + 1) - y;
                break;

            default:
                break;
        }
        translate(dx, dy);
    }

    private boolean hitUnit(Creature creature) {
        if (creature.canAct() && overlaps(creature)) {
            switch (kind) {
                case 4:
                    // kind 4 only deals damage on odd ticks, then shares the damage path below
                    if ((hits & 1) != 1) {
                        return false;
                    }
                case 1:
                case 2:
                case 5:
                    int atk = ((Creature) owner).getStat((byte) 9);
                    // Integer math runs left to right: owner stat 9 of 50 against target stat 11
                    // of 50 gives 2500 / 100 = 25, and startY 120 turns that into 25 * 120 / 100 =
                    // 30.
                    int dmg = atk * atk / (atk + creature.getStat((byte) 11)) * startY / 100;
                    if (param > 0) {
                        // A scaling stat of 50 turns 30 into 30 * 150 / 200 = 22.
                        dmg = dmg * (200 - creature.getStat((byte) (param + 12 - 3))) / 200;
                    }
                    if (startX >= 0) {
                        creature.triggerScaledSkill(startX, dmg);
                    }
                    GameScreen.getInstance().addEffect(8, creature.team == 1 ? 2 : 0, dmg, creature.x, creature.y - 50, 0, -2);
                    creature.changeHp(-dmg);
                    if (effectId != -1) {
                        EffectPool.getInstance().addEffectFor(creature, (Creature) owner, effectId);
                    }
                    break;

                default:
                    break;
            }
            switch (kind) {
                case 4:
                    // Kind 4 reports no hit even after dealing damage, so update keeps it alive to
                    // strike again.
                    return false;

                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public final void tick() {
        animate();
    }

    private void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    private void animate() {
        // Past the last frame the counter is forced to 2, so the wrap happens at once.
        hits++;
        switch (kind) {
            case 6:
                if (frame >= GameDataLoader.effectSheet.animFrames[animIndex].length) {
                    hits = 2;
                }
                break;
            default:
                if (frame >= owner.animLength(animIndex)) {
                    hits = 2;
                }
                break;
        }
        if (hits >= 2) {
            hits = 0;
            advanceFrame();
        }
    }

    private void advanceFrame() {
        switch (kind) {
            case 6:
                frame = ++frame >= GameDataLoader.effectSheet.animFrames[animIndex].length ? 0 : frame;
                break;

            default:
                frame = ++frame >= owner.animLength(animIndex) ? 0 : frame;
                break;
        }
    }

    private boolean overlaps(Sprite sprite) {
        // Tests the creature's frame box entries 4 to 7 against this bullet's entries 0 to 3 for
        // its current frame, offset by the bullet's position. Touching edges do not count.
        if (sprite.getBox(4) + sprite.y < owner.getBoxAt(animIndex, frame, 1) + y
                && sprite.getBox(5) + sprite.y > owner.getBoxAt(animIndex, frame, 0) + y
                && sprite.getBox(6) + sprite.x < owner.getBoxAt(animIndex, frame, 3) + x
                && sprite.getBox(7) + sprite.x > owner.getBoxAt(animIndex, frame, 2) + x) {
            return true;
        }
        return false;
    }

    public final void reset() {
        // Zero duration makes update return false, and clearing owner and target stops a pooled
        // entry from holding on to sprites.
        duration = 0;
        frame = 0;
        hits = 0;
        owner = null;
        target = null;
    }
}

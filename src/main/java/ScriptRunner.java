/*
 * Drives one creature's scripted actions by interpreting a static table of byte instructions, read
 * once from the /ai/ac.hy resource and shared by all runners. play and seekTo jump to a label row.
 * Each run call then executes rows until one stalls or ends, after which updateEffects ticks the
 * timed effect slots and tickWait decides whether a wait is over. The running, stalled and
 * effectsPending flags, the program counter and the 20 effect slots are the state that ties these
 * steps together. Instructions act on the owner and on GameScreen's visible actors through damage,
 * push, status, projectile and screen commands.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptRunner {
	/**
	 * Set by a wait row (opcode 23 or 26): the run loop stops, and tickWait decides on each call
	 * when to resume.
	 */
	private boolean stalled;
    /**
     * While true, run keeps executing rows within the same call; advance sets it, and stall and
     * endScript clear it.
     */
    private boolean running;
	/**
	 * True while any effect slot may still be counting down; updateEffects rebuilds it, and opcode
	 * 26 waits for it to drop.
	 */
	private boolean effectsPending;
	/**
	 * Index of the script row to execute next; advance moves it one row forward.
	 */
	private int programCounter;
	/**
	 * Shared by every runner and filled once, by the first constructor call; each row is one
	 * instruction.
	 */
	public static byte[][] script;
    private Creature owner;
    public boolean ended;
    /**
     * Scratch values: slot 0 holds the opcode 23 wait countdown, and slots 1 and 2 hold
     * temporaries such as a branch value or a computed lifetime.
     */
    public int[] registers;
    /**
     * Base added to the argument of play before seeking.
     */
    private int label;
    /**
     * Twenty effect slots. Column 0 is the remaining countdown, and 0 marks the slot free; the
     * other columns depend on the type in effectTypes.
     */
    private int[][] effects;
    private byte[] effectTypes;
	/**
	 * Index of the slot last chosen by allocEffectSlot; callers write the new slot's columns
	 * through it.
	 */
	private byte freeSlot;
	
	public ScriptRunner(Creature owner, int label) {
        this.stalled = false;
        this.running = false;
        this.effectsPending = false;
        this.ended = false;
        this.registers = new int[10];
        this.effects = new int[20][10];
        this.effectTypes = new byte[20];
        // Loading needs neither owner nor label, so it can run before they are set.
        loadScript();
        this.owner = owner;
        this.label = label;
	}
	
	// The script is a list of length-prefixed instructions; byte 0 of each is the opcode.
	private void loadScript() {
		// Only the first runner built reads the resource; later runners reuse the static table.
		if (script == null) {
            final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/ai/ac.hy"));
            // On an IOException the error is ignored, and rows not yet read stay null.
            try {
                // The stream starts with an int row count, and the array is assigned before any
                // row is read.
                script = new byte[stream.readInt()][];
                for (int i = 0; i < script.length; ++i) {
                	script[i] = new byte[stream.readByte()];
                    for (byte b1 = 0; b1 < script[i].length; ++b1) {
                    	script[i][b1] = stream.readByte();
                    }
                }
                stream.close();
            } catch (IOException ex) {
            }
		}
	}
	
	/**
	 * Drops the per-runner arrays; run, play and the effect helpers all use them, so the runner
	 * must not be used after this call.
	 */
	public final void release() {
        this.registers = null;
        this.effects = null;
        this.effectTypes = null;
	}
	
	/**
	 * Besides stepping past the current row, this clears any stall and resumes the run loop. Every
	 * jump sets programCounter to a marker row and then calls this, so execution continues on the
	 * row after the marker.
	 */
	private void advance() {
        this.stalled = false;
        this.running = true;
        ++this.programCounter;
	}
	
	/**
	 * Stops the script: run returns false from now on, until seekTo clears ended, and every effect
	 * countdown is zeroed.
	 */
	private void endScript() {
        this.running = false;
        this.stalled = false;
        this.effectsPending = false;
        this.ended = true;
        this.clearEffects();
	}
	
	/**
	 * Only the countdown column is reset, because a zero there is what marks a slot free; the
	 * other columns and the types can stay.
	 */
	private void clearEffects() {
        for (int i = 0; i < this.effects.length; ++i) {
        	this.effects[i][0] = 0;
        }
	}
	
	/**
	 * Leaves programCounter on the waiting row so tickWait can read its opcode.
	 */
	private void stall() {
        this.stalled = true;
        this.running = false;
	}
	
	/**
	 * Inside executeInstruction running is already true, so this marks effects pending and steps
	 * to the next row; the stalled branch keeps an existing stall in place.
	 */
	private void startEffect() {
        this.effectsPending = true;
        if (this.running) {
        	this.advance();
        } else if (this.stalled) {
        	this.stall();
        }
	}
	
	/**
	 * Scans from the top for a label row (opcode 20) whose value, drawn by ImageTools.randomInt
	 * from bytes 1 and 2, equals i, and resumes on the row after it. When no row matches, only
	 * ended is cleared, and the program counter and running flag keep their values. The value is
	 * drawn anew for each row checked.
	 */
	public final void seekTo(final int i) {
        this.ended = false;
        for (int i2 = 0; i2 < script.length; ++i2) {
            if (script[i2][0] == 20 && ImageTools.randomInt(script[i2][1], script[i2][2]) == i) {
            	this.programCounter = i2;
            	this.advance();
                return;
            }
        }
	}
	
	public final void play(int n) {
		// Example: with label 100, play(3) seeks the label row whose value is 103.
		this.seekTo(this.label + n);
	}
	
	/**
	 * One step of the script: executes rows until one stalls or ends, then ticks the effect
	 * countdowns, then checks the wait. Returns false once opcode 31 has ended the script.
	 */
	public final boolean run() {
        while (this.running) {
        	this.executeInstruction();
        }
        // Effects are updated before the wait check, so an opcode 26 wait sees this call's value
        // of the flag.
        this.updateEffects();
        this.tickWait();
        return !this.ended;
	}
	
	private void executeInstruction() {
        // Cases that break reach the advance at the bottom; cases that return either advance
        // themselves or stall.
        switch (script[this.programCounter][0]) {
            case 21: {
            	this.setDirection(script[this.programCounter][1]);
                break;
            }
            case 22: {
            	// Sets the direction and starts an animation countdown in a type 22 slot;
            	// startEffect then moves on to the next row.
            	this.beginAnimation(script[this.programCounter][1]);
            	this.startEffect();
                return;
            }
            case 23: {
            	// Waits for the number of run calls in byte 1. Example: byte 1 = 3 stalls the call
            	// that reaches this row and the next two, and the following row runs on the fourth
            	// call. A value of 0 or below behaves like 1.
            	this.registers[0] = script[this.programCounter][1];
            	this.stall();
                return;
            }
            case 24: {
            	// Queues a move of the owner: byte 2 is the distance per call, and a value drawn
            	// from bytes 3 and 4 is the number of calls; byte 1 is stored, but updateEffects
            	// never reads it.
            	this.queueEffect(script[this.programCounter][1], script[this.programCounter][2], ImageTools.randomInt(script[this.programCounter][3], script[this.programCounter][4]));
                return;
            }
            case 25: {
            	// Hits every attackable visible actor, using ranges drawn by randomInt for the
            	// damage percentage, position offset, drift angle and effect type; the break then
            	// advances.
            	this.applyHitEffect(script[this.programCounter][1], script[this.programCounter][2], script[this.programCounter][3], ImageTools.randomInt(script[this.programCounter][4], script[this.programCounter][5]), ImageTools.randomInt(script[this.programCounter][6], script[this.programCounter][7]), ImageTools.randomInt(script[this.programCounter][8], script[this.programCounter][9]), script[this.programCounter][10], ImageTools.randomInt(script[this.programCounter][11], script[this.programCounter][12]), ImageTools.randomInt(script[this.programCounter][13], script[this.programCounter][14]));
                break;
            }
            case 26: {
            	// Waits until no effect slot is counting down; tickWait checks effectsPending on
            	// each call.
            	this.stall();
                return;
            }
            case 27: {
                switch (script[this.programCounter][1]) {
                    case 1: {
                        GameScreen.getInstance().shakeCount = ImageTools.randomInt(script[this.programCounter][2], script[this.programCounter][3]);
                        break;
                    }
                    case 2: {
                        GameScreen.getInstance().followCamera(script[this.programCounter][2], -1);
                        break;
                    }
                    case 3: {
                    	// Bytes 2 to 4 are joined big-endian into a 24-bit value: 0x12, 0x34 and
                    	// 0x56 give 0x123456. 0xFFFFFF resets the background id to 0.
                    	this.registers[1] = ((script[this.programCounter][2] & 0xFF) << 16 | (script[this.programCounter][3] & 0xFF) << 8 | (script[this.programCounter][4] & 0xFF));
                        if (this.registers[1] == 0xFFFFFF) {
                            GameScreen.getInstance().backgroundId = 0;
                            break;
                        }
                        GameScreen.getInstance().backgroundId = this.registers[1];
                        break;
                    }
                    case 4: {
                    	// Same 24-bit value; 0xFFFFFF hides the overlay, and any other value sets
                    	// the overlay id and shows it.
                    	this.registers[1] = ((script[this.programCounter][2] & 0xFF) << 16 | (script[this.programCounter][3] & 0xFF) << 8 | (script[this.programCounter][4] & 0xFF));
                        if (this.registers[1] == 0xFFFFFF) {
                            GameScreen.showOverlay = false;
                            break;
                        }
                        GameScreen.getInstance().overlayImageId = this.registers[1];
                        GameScreen.showOverlay = true;
                        break;
                    }
                    case 5: {
                        EffectPool.getInstance().clearAll();
                        break;
                    }
                }
                // Unknown sub-codes of 27 do nothing but still advance.
                break;
            }
            case 29: {
            	// launchProjectile advances itself, including when no target is found.
            	this.launchProjectile(script[this.programCounter][1], script[this.programCounter][2], script[this.programCounter][3], script[this.programCounter][4], script[this.programCounter][5], script[this.programCounter][6], ImageTools.randomInt(script[this.programCounter][7], script[this.programCounter][8]), ImageTools.randomInt(script[this.programCounter][9], script[this.programCounter][10]), ImageTools.randomInt(script[this.programCounter][11], script[this.programCounter][12]), ImageTools.randomInt(script[this.programCounter][13], script[this.programCounter][14]), script[this.programCounter][15], ImageTools.randomInt(script[this.programCounter][16], script[this.programCounter][17]), ImageTools.randomInt(script[this.programCounter][18], script[this.programCounter][19]), ImageTools.randomInt(script[this.programCounter][20], script[this.programCounter][21]));
                return;
            }
            case 30: {
            	// applyAreaEffect advances itself; for push mode 0 it also raises the effect flag.
            	this.applyAreaEffect(script[this.programCounter][1], script[this.programCounter][2], script[this.programCounter][3], ImageTools.randomInt(script[this.programCounter][4], script[this.programCounter][5]), ImageTools.randomInt(script[this.programCounter][6], script[this.programCounter][7]));
                return;
            }
            case 31: {
            	this.endScript();
                return;
            }
            case 32: {
            	// Applies only to the owner, with byte 2 as a chance checked against randomInt(0,
            	// 99).
            	this.playWithChance(script[this.programCounter][1], script[this.programCounter][2], ImageTools.randomInt(script[this.programCounter][3], script[this.programCounter][4]), ImageTools.randomInt(script[this.programCounter][5], script[this.programCounter][6]));
                break;
            }
            case 33: {
            	// Every visible actor that canAttack accepts with byte 1 gets triggerSkill with
            	// byte 2; there is no chance roll.
            	this.applyStatus(script[this.programCounter][1], script[this.programCounter][2]);
                break;
            }
            case 34: {
                // Branch on a level counter: jump to the matching case (35), else to the default (38) or the end marker (37).
            	this.registers[1] = GameManager.skillLevels[script[this.programCounter][1]];
            	this.registers[2] = 0;
                // The first scan looks only as far as the next 37 end marker for a case row with
                // the same value, compared with the signed byte stored in that row.
                for (int i2 = this.programCounter + 1; i2 < script.length; ++i2) {
                    if (script[i2][0] == 35 && script[i2][1] == this.registers[1]) {
                    	this.registers[2] = 1;
                		this.programCounter = i2;
                        this.advance();
                        break;
                    }
                    if (script[i2][0] == 37) {
                        break;
                    }
                }
                // No case matched, so execution continues after the first default (38) or end (37)
                // row, whichever comes first.
                if (this.registers[2] == 0) {
                    int i2 = this.programCounter + 1;
                    while (i2 < script.length) {
                        if (script[i2][0] == 38) {
                        	this.registers[2] = 1;
                    		this.programCounter = i2;
                            this.advance();
                            return;
                        } else {
                            if (script[i2][0] == 37) {
                            	this.programCounter = i2;
                                this.advance();
                                return;
                            }
                            ++i2;
                        }
                    }
                    return;
                }
                return;
            }
            case 35:
            case 37:
            case 38: {
            	// When these markers are reached in order rather than jumped to, they are stepped
            	// over, so a case body with no 36 runs on into the next case.
            	this.advance();
                return;
            }
            case 36: {
                // A 36 closes a case body: execution jumps past the next end marker, skipping any
                // later cases and the default.
                int i2 = this.programCounter + 1;
                while (i2 < script.length) {
                    if (script[i2][0] == 37) {
                    	this.programCounter = i2;
                        this.advance();
                        return;
                    }
                    ++i2;
                }
                return;
            }
            default: {
                return;
            }
        }
        this.advance();
	}
	
	private void updateEffects() {
        // Nothing has been started since the slots last emptied, so the scan is skipped.
        if (!this.effectsPending) {
            return;
        }
        this.effectsPending = false;
        // The flag is rebuilt from the slots, and any slot that was nonzero before its decrement
        // keeps it true. So after the last countdown reaches 0, the flag clears only on the
        // following call. Example: a slot at 1 drops to 0 on call A with the flag still set; on
        // call B the scan finds no busy slot and clears it, which releases an opcode 26 wait on
        // call B.
        for (byte b1 = 0; b1 < this.effects.length; ++b1) {
            if (this.effects[b1][0] == 0) {
                continue;
            }
            this.effectsPending = true;
            switch (this.effectTypes[b1]) {
                case 22: {
                	// An animation slot only counts down, so an opcode 26 wait lasts until the
                	// animation ends.
                	this.effects[b1][0]--;
                    break;
                }
                case 24: {
                    // A move slot moves the owner by column 2 along its current direction on each
                    // call.
                    this.owner.move(0, this.owner.direction, this.effects[b1][2]);
                	this.effects[b1][0]--;
                    break;
                }
                case 30: {
                    // A push slot in mode 0 moves the actor at index column 1 by column 3, along
                    // the owner's direction as it is read on each call.
                    switch (this.effects[b1][2]) {
                        case 0: {
                            GameScreen.specialActors[this.effects[b1][1]].move(1, this.owner.direction, this.effects[b1][3]);
                            break;
                        }
                    }
                	this.effects[b1][0]--;
                    break;
                }
            }
        }
	}
	
	private void tickWait() {
        // Only a stalled runner has a wait to check, and programCounter still points at the row
        // that stalled.
        if (!this.stalled) {
            return;
        }
        switch (script[this.programCounter][0]) {
            case 23: {
            	this.registers[0]--;
                if (this.registers[0] <= 0) {
                	this.registers[0] = 0;
                    // advance sets running, so the next row executes on the next run call, not on
                    // this one.
                    this.advance();
                }
                break;
            }
            case 26: {
                if (!this.effectsPending) {
                	this.advance();
                    return;
                }
                break;
            }
        }
	}
	
	/**
	 * Opcode 30. Each visible actor that canAttack accepts is selected when randomInt(0, 99) rolls
	 * below the third byte, and the target byte decides what happens to it. Mode 0 turns an
	 * unstunned actor to face opposite the owner and queues a push slot. Modes 0 and 1 then also
	 * call moveByDirection(0), applyEffect(1, 0, desnX) and onAction on unstunned actors. Mode 2
	 * applies a stat-scaled effect, mode 3 fires a homing bullet, and mode 4 adds a pool effect.
	 */
	private void applyAreaEffect(final byte type, final byte target, final byte duration, final int desnY, final int desnX) {
        // Set when at least one actor was affected; only in mode 0 does it also raise the effect
        // flag.
        int found = 0;
        Creature[] activeBlocks = GameScreen.specialActors;
        final short[] order = GameScreen.specialOrder;
        for (int i = 0; i < GameScreen.visibleSpecialCount; ++i) {
            if (activeBlocks[order[i]].canAttack(type, this.owner) && ImageTools.randomInt(0, 99) < duration) {	
                // Mode 0 counts only actors that are not stunned; every other mode counts each
                // selected actor.
                switch (target) {
                    case 0: {
                        if (!activeBlocks[order[i]].isStunned()) {
                            found = 1;
                            activeBlocks[order[i]].setDirection(Creature.oppositeDirection(this.owner.direction));
                        }
                        break;
                    }
                    default: {
                        found = 1;
                        break;
                    }
                }
                switch (target) {
                    case 0: {
                        if (!activeBlocks[order[i]].isStunned()) {
                        	this.allocEffectSlot((byte)30);
                        	// Slot layout for type 30: countdown desnX, actor index, mode, and
                        	// distance per call desnY.
                        	this.effects[this.freeSlot][0] = desnX;
                        	this.effects[this.freeSlot][1] = order[i];
                        	this.effects[this.freeSlot][2] = target;
                        	this.effects[this.freeSlot][3] = desnY;
                        	break;
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (activeBlocks[order[i]].isStunned()) {
                            continue;
                        }
                        // The amount is a percentage of the owner's stat 8: stat 50 and desnY 40
                        // give 50 * 40 / 100 = 20, lasting desnX.
                        activeBlocks[order[i]].applyEffect(1, this.owner.getStat((byte)8) * desnY / 100, desnX);
                        continue;
                    }
                    case 3: {
                    	this.registers[2] = this.owner.getDirectionOffset(desnY);
                    	// The bullet's lifetime covers desnX plays of the owner's animation: 6
                    	// frames at frameSpeed 2 with desnX 3 give 36.
                    	this.registers[1] = this.owner.animLength(this.registers[2]) * this.owner.frameSpeed * desnX;
                        final Bullet proj = EffectPool.getInstance().acquire();				
						proj.init(this.owner, this.owner.getDirectionOffset(desnY), -1, 0, 0, 0, 0, this.registers[1], 0);
                        proj.setMode(0, -1, 3, 0, 0);
                        proj.target = activeBlocks[order[i]];
                        continue;
                    }
                    case 4: {
                    	// Same product for a pool effect, using the effect sheet's frame count for
                    	// animation desnY.
                    	this.registers[1] = GameDataLoader.effectSheet.animFrames[desnY].length * GameDataLoader.effectSheet.frameSpeed * desnX;
                        EffectPool.getInstance().addEffect(activeBlocks[order[i]], desnY, this.registers[1]);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
                // Only modes 0 and 1 reach here, since they leave the second switch with break
                // instead of continue.
                if (!activeBlocks[order[i]].isStunned()) {
                    activeBlocks[order[i]].moveByDirection(0);
                    activeBlocks[order[i]].applyEffect(1, 0, desnX);
                    activeBlocks[order[i]].onAction();
                    continue;
                }
            }
        }
        // Both branches advance; in mode 0 with a hit, effectsPending is also set, so a later
        // opcode 26 can wait for the push to end.
        if (found != 0) {
            switch (target) {
                case 0: {
                	this.startEffect();
                    break;
                }
                default: {
                	this.advance();
                    break;
                }
            }
        } else {
            this.advance();
        }
	}
	
	/**
	 * Opcode 29 builds one bullet from fourteen script values. Modes 0 to 2 add the owner's angle
	 * and turn the offset by its facing. Modes 1 to 3 choose a target, and mode 1 also aims at it.
	 * Mode 4 places the bullet relative to a point and is then set up as mode 0. launchMode 6 uses
	 * the raw ids at position 0, 0; other launch modes use direction-adjusted ids at the owner's
	 * position plus the offset.
	 */
	private void launchProjectile(final byte animation, final byte hitAnimation, byte mode, final byte targetMode, final byte launchMode, final byte launchParam, final int modeArg1, final int modeArg2, int offsetX, int offsetY, final byte speed, int angle, final int lifeTime, final int effectOffsetY) {
        final Bullet proj = EffectPool.getInstance().acquire();
        switch (mode) {
            case 0:
            case 1:
            case 2: {
                angle += this.owner.angle;
                // Offsets are given for one facing and turned here: offset (10, 5) becomes (0, -5)
                // for direction 0, (0, 15) for direction 1 and (-10, 5) for direction 2; other
                // directions keep it unchanged.
                switch (this.owner.direction) {
                    case 0: {
                        offsetY -= offsetX;
                        offsetX = 0;
                        break;
                    }
                    case 1: {
                        offsetY += offsetX;
                        offsetX = 0;
                        break;
                    }
                    case 2: {
                        offsetX = -offsetX;
                        break;
                    }
                }
                break;
            }
        }
        switch (mode) {
            case 1:
            case 2:
            case 3: {
                switch (targetMode) {
                    case 1: {
                    	// With no actor found, the row is skipped and the bullet is not
                    	// initialised.
                    	this.registers[1] = GameScreen.findNearest(this.owner);
                        if (this.registers[1] != -1) {
                        	proj.target = GameScreen.specialActors[this.registers[1]];
                            break;
                        }
                        this.advance();
                        return;
                    }
                    case 2: {
                        proj.target = this.owner;
                        break;
                    }
                    case 3: {
                        proj.target = GameManager.player;
                        break;
                    }
                }
                switch (mode) {
                    case 1: {
                        // Adds the angle toward the target, so the script's angle acts as an
                        // offset from aiming straight at it.
                        angle += ImageTools.approxAngleFine(proj.target.x - this.owner.x, proj.target.y - this.owner.y);
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (targetMode) {
                    case 1: {
                    	this.registers[1] = GameScreen.findNearest(this.owner);
                        if (this.registers[1] != -1) {
                            offsetX += GameScreen.specialActors[this.registers[1]].x - this.owner.x;
                            offsetY += GameScreen.specialActors[this.registers[1]].y - this.owner.y;
                            break;
                        }
                        this.advance();
                        return;
                    }
                    case 3: {
                        offsetX += GameManager.player.x - this.owner.x;
                        offsetY += GameManager.player.y - this.owner.y;
                        break;
                    }
                    case 4: {
                        // Targets the camera position plus (120, 160), shifted by the offset.
                        offsetX += GameScreen.cameraX + 120 - this.owner.x;
                        offsetY += GameScreen.cameraY + 160 - this.owner.y;
                        break;
                    }
                }
                // Once placed, a mode 4 bullet is passed to setMode as mode 0.
                mode = 0;
                break;
            }
        }
        // Folds angles of -360 and up into 0 to 359: -30 gives 330, and 400 gives 40.
        final int normalizedAngle = (angle + 360) % 360;
        switch (launchMode) {
            case 6: {
            	proj.init(this.owner, animation, hitAnimation, speed, normalizedAngle, 0, 0, lifeTime, effectOffsetY);
                break;
            }
            default: {
            	proj.init(this.owner, this.owner.getDirectionOffset(animation), this.owner.getDirectionOffset(hitAnimation), speed, normalizedAngle, this.owner.x + offsetX, this.owner.y + offsetY, lifeTime, effectOffsetY);
                break;
            }
        }
        proj.setMode(launchMode, launchParam, mode, modeArg1, modeArg2);
        this.advance();
	}
	
	/**
	 * For each attackable visible actor, computeHitResult gives a result code and base damage, and
	 * duration scales that damage as a percentage. A positive weight replaces codes 0 to 2 with
	 * weight - 1: weight 1 forces a normal hit with drift, weight 2 a critical hit, and 3 or more
	 * a code that only shows an effect. A miss (code 3) is always kept.
	 */
	private void applyHitEffect(final byte type, final byte hit_mode, final int weight, final int duration, final int x, final int y, final byte speed, final int effect_desnY, final int effect_type) {
        Creature[] activeBlocks = GameScreen.specialActors;
        final short[] order = GameScreen.specialOrder;
        for (int i = 0; i < GameScreen.visibleSpecialCount; ++i) {
            if (activeBlocks[order[i]].canAttack(type, this.owner)) {
                final int[] damage_info = this.computeHitResult(hit_mode, activeBlocks[order[i]]);
                int hit_state;
                if (weight > 0 && damage_info[0] <= 2) {
                    hit_state = weight - 1;
                } else {
                    hit_state = damage_info[0];
                }
                switch (hit_state) {
                	default: {
                		// Codes other than 0 and 1, such as a miss, only show an effect with the
                		// scaled amount and leave HP unchanged.
                		GameScreen.getInstance().addEffect(effect_type, hit_state, damage_info[1] * duration / 100, activeBlocks[order[i]].x + x, activeBlocks[order[i]].y + y, 0, 0);
                		break;
                	}
                    case 0: 
                    case 1: {
                    	if (hit_state == 1) {
                    		// Actors on team 1 get effect variant 2 instead of the hit code.
                    		GameScreen.getInstance().addEffect(effect_type, activeBlocks[order[i]].team == 1 ? 2 : hit_state, damage_info[1] * duration / 100, activeBlocks[order[i]].x + x, activeBlocks[order[i]].y + y, 0, 0);
                    	} else if (hit_state == 0) {
                    		// A normal hit also gives the effect a velocity: the cosine and sine
                    		// of the drawn angle, times speed, shifted right by 10.
                    		GameScreen.getInstance().addEffect(effect_type, activeBlocks[order[i]].team == 1 ? 2 : hit_state, damage_info[1] * duration / 100, activeBlocks[order[i]].x + x, activeBlocks[order[i]].y + y, ((ImageTools.cosine(effect_desnY) * speed) >> 10), (ImageTools.sine(effect_desnY) * speed) >> 10);
                    	}
                        // Example: base damage 36 with duration 150 removes 36 * 150 / 100 = 54
                        // HP.
                        activeBlocks[order[i]].changeHp(-damage_info[1] * duration / 100);
                        // Each hit on a team 2 actor while GameManager.currentState is 1 calls
                        // addReward once.
                        switch (activeBlocks[order[i]].team) {
                            case 2: {
                                switch (GameManager.currentState) {
                                    case 1: {
                                        GameScreen.getInstance().addReward();
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
	}
	
	private void applyStatus(final int trig_type, final int trig_score) {
        Creature[] activeBlocks = GameScreen.specialActors;
        final short[] order = GameScreen.specialOrder;
        for (int i = 0; i < GameScreen.visibleSpecialCount; ++i) {
            if (activeBlocks[order[i]].canAttack(trig_type, this.owner)) {
            	activeBlocks[order[i]].triggerSkill(trig_score);
            }
        }
	}
	
	/**
	 * Example: chance 25 applies the effect when randomInt(0, 99) returns a value below 25.
	 */
	private void playWithChance(final int effectId, final int chance, final int amount, final int duration) {
        if (ImageTools.randomInt(0, 99) < chance) {
            this.owner.applyEffect(effectId, amount, duration);
        }
	}
	
	/**
	 * Column 0 takes the third argument as the countdown, and column 2 takes the second as the
	 * distance per call.
	 */
	private void queueEffect(final byte duration, final byte type, final int offset) {
		this.allocEffectSlot((byte)24);
        this.effects[this.freeSlot][0] = offset;
        this.effects[this.freeSlot][1] = duration;
        this.effects[this.freeSlot][2] = type;
        this.startEffect();
	}
	
	private void setDirection(final byte direction) {
        this.owner.moveByDirection(direction);
	}
	
	/**
	 * The countdown uses the owner's animId as it stands after moveByDirection: 5 frames at
	 * frameSpeed 2 give (5 - 1) * 2 = 8 calls.
	 */
	private void beginAnimation(final byte code) {
        this.setDirection(code);
		this.allocEffectSlot((byte)22);
        this.effects[this.freeSlot][0] = (this.owner.animLength(this.owner.animId) - 1) * this.owner.frameSpeed;
	}
	
	/**
	 * Picks the lowest slot whose countdown is 0. When all 20 slots are busy, it keeps the
	 * previous freeSlot and retypes it, so the caller overwrites that running slot.
	 */
	private void allocEffectSlot(final byte type) {
        for (byte i = 0; i < this.effects.length; ++i) {
            if (this.effects[i][0] == 0) {
            	this.effectTypes[i] = type;
            	this.freeSlot = i;
                return;
            }
        }
        this.effectTypes[this.freeSlot] = type;
	}
	
	/**
	 * The Creature argument is the defender. Returns {code, damage}: code 0 for a normal hit, 1
	 * for a critical, 3 for an evaded hit. Base damage is atk * atk / (def + atk), with atk the
	 * owner's stat 8 and def the defender's stat 11: 60 and 40 give 3600 / 100 = 36. Because this
	 * is integer division, atk + def must not be 0.
	 */
	private int[] computeHitResult(final int strength, final Creature source) {
        final int[] result = new int[2];
        int hit_atk = 0;
        int hit_crit = 0;
        int hit_def = 0;
        int hit_evd = 0;
        hit_atk = this.owner.getStat((byte)8);
        // Critical chance gains a point for each 50 of the owner's stat 10; evasion gains one for
        // each 75 of the defender's stat 10.
        hit_crit = this.owner.getStat((byte)2) + this.owner.getStat((byte)10) / 50;
        hit_def = source.getStat((byte)11);
        hit_evd = source.getStat((byte)1) + source.getStat((byte)10) / 75;
        final int intel = this.owner.getStat((byte)9);
        result[1] = (hit_atk * hit_atk) / (hit_def + hit_atk);
        switch (strength) {
            case 0: {
                // Evasion is rolled first, so a critical can only happen on a hit that was not
                // evaded.
                if (ImageTools.randomInt(0, 99) < hit_evd) {
                    result[0] = 3;
                    result[1] = 0;
                } else if (ImageTools.randomInt(0, 99) < hit_crit) {
                    result[0] = 1;
                    // Dividing by 50 rather than 100 doubles the hit: with a roll of 100, base 36
                    // gives 72, where a normal hit gives 36.
                    result[1] = result[1] * ImageTools.randomInt(85, 115) / 50;
                } else {
                    result[0] = 0;
                    result[1] = result[1] * ImageTools.randomInt(85, 115) / 100;
                }
                // Status rolls happen only when damage is above 0. Each of the owner's stats 3 to
                // 6 is a percent chance, reduced by half of the defender's matching stat 12 to 14,
                // or a quarter of stat 15. The damaging statuses carry a quarter of the hit.
                if (result[1] > 0) {
                    if (this.owner.getStat((byte)3) > 0 && ImageTools.randomInt(0, 99) < this.owner.getStat((byte)3) - (source.getStat((byte)12) >> 1)) {
                        source.applyEffect(5, 0, 70);
                    }
                    if (this.owner.getStat((byte)4) > 0 && ImageTools.randomInt(0, 99) < this.owner.getStat((byte)4) - (source.getStat((byte)13) >> 1)) {
                        source.applyEffect(3, result[1] >> 2, 75);
                    }
                    if (this.owner.getStat((byte)5) > 0 && ImageTools.randomInt(0, 99) < this.owner.getStat((byte)5) - (source.getStat((byte)14) >> 1)) {
                        source.applyEffect(4, result[1] >> 2, 120);
                    }
                    if (this.owner.getStat((byte)6) > 0 && ImageTools.randomInt(0, 99) < this.owner.getStat((byte)6) - (source.getStat((byte)15) >> 2)) {
                        source.applyEffect(6, result[1] >> 2, 120);
                    }
                    break;
                }
                break;
            }
            default: {
                result[0] = 0;
                // Any other strength skips the evade and critical rolls and uses the owner's stat
                // 9: stat 9 of 50 against def 50 gives 2500 / 100 = 25 before the 85 to 115
                // percent roll.
                result[1] = (intel * intel / (intel + hit_def)) * ImageTools.randomInt(85, 115) / 100;
                break;
            }
        }
        return result;
	}
}

import javax.microedition.lcdui.Image;

/**
 * Abstract base class for all game entities that have combat stats, effects,
 * movement, and health. Extends Sprite and provides stat management, status effects,
 * combat queries (attack, move, collide), and skill triggering.
 *
 * Effects are stored as [turnsRemaining, value] pairs in the effects array,
 * indexed by effect type.
 */
public abstract class Creature extends Sprite
{
	/** Index in GameScreen.specialActors */
	public int specialIndex;
	/** State flags (0 = cannot act) */
	public byte flags = 0;
	/** Experience points */
	public int xp;
	/** Current HP */
	public int hp = 50000;
	/** Team bits; creatures sharing a bit do not attack each other */
	public byte team;
	/** Active status effects, indexed by effect type */
	public short[][] effects = new short[22][2];
	/** Base stats for the creature (17 stats) */
	public int[] stats = new int[17];
	/** Whether the last move hit a wall or object */
	private boolean blocked = false;

	/** Largest sideways distance searched when sliding around an obstacle */
	private short sightRange = 20;
	/** Blocking object found during movement collision check */
	public Sprite blocker;
	/** Movement step size in pixels per tick (default: 4) */
	public int stepSize = 4;

	/**
	 * Checks if two creatures can coexist (no shared team bits).
	 *
	 * @param a Team of creature A
	 * @param b Team of creature B
	 * @return true if they don't share any bits
	 */
	public static final boolean canCoexist(byte a, byte b)
	{
		// Returns true only when the two team masks share no bit. A team of 0 shares no bit with
		// any mask, so it coexists with every team.
		if ((a & b) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Creates a new Creature with the given rendering data.
	 * Marks the sprite as a creature.
	 *
	 * @param image      Sprite sheet image
	 * @param partTable  Sprite part table
	 * @param frameParts Frame part placement data
	 * @param animFrames Frame ids of each animation
	 * @param hitBoxes   Hit boxes
	 */
	public Creature(Image image, byte[][] partTable, byte[][][] frameParts, byte[][] animFrames, short[][] hitBoxes)
	{
		super(image, partTable, frameParts, animFrames, hitBoxes);
		super.isCreature = true;
	}

	/**
	 * Creates an empty Creature.
	 */
	public Creature()
	{
		super.isCreature = true;
	}

	/**
	 * Gets the current effective stat value, including all applied status effects.
	 *
	 * @param index Stat index
	 * @return The modified stat value after effect modifiers
	 */
	public final int getStat(byte index)
	{
		return getModifiedStat(index, stats[index]);
	}

	/**
	 * Modifies the creature's HP by the given delta.
	 * Clamps HP within [0, stat 7]. Triggers death check.
	 * For type 6, a negative delta sets {@link GameScreen#flashFrames} to 2.
	 *
	 * @param delta Change in HP (positive = heal, negative = damage)
	 */
	public final void changeHp(int delta)
	{
		// The flash fires before clamping, so any negative delta on a type 6 creature triggers it,
		// even at 0 HP.
		switch (type)
		{
			case 6:
				if (delta < 0)
				{
					GameScreen.flashFrames = 2;
				}
				break;
		}
		// The lower clamp runs before the upper one. The cap is the effective stat 7, so an active
		// effect 13 lowers it: stat 7 of 1000 with effect value 50 caps HP at 500. Calling with a
		// delta of 0 only re-clamps.
		hp += delta;
		if (hp < 0)
		{
			hp = 0;
		}
		if (hp > this.getStat((byte)7))
		{
			hp = this.getStat((byte)7);
		}
		// Runs on every call, so onDeath fires again on each further call while HP stays at 0.
		checkHpEmpty();
	}

	/**
	 * Rolls a random resistance chance for an effect type.
	 * Different effects have different chances.
	 *
	 * @param type The effect type to roll for
	 * @return true if the roll succeeds
	 */
	public static boolean rollEffectChance(int type)
	{
		// Percent thresholds: type 3 succeeds on a draw of 0 to 12, about 13 in 100. Other types
		// keep a threshold of 0.
		int rand = 0;
		switch (type)
		{
			case 3:
				rand = 13;
				break;
			case 4:
				rand = 14;
				break;
			case 5:
				rand = 12;
				break;
			case 6:
				rand = 15;
				break;
		}
		if (ImageTools.randomInt(0, 99) < rand)
		{
			return true;
		}
		return false;
	}

	/**
	 * Applies a status effect. Types 3 to 6 are skipped when the creature is stunned
	 * or the resistance roll succeeds. Type 1 is skipped while stunned or when a longer
	 * one is active; type 5 also plays animation 0, adds a visual effect, applies type 1
	 * and triggers the action.
	 *
	 * @param type   Status effect type
	 * @param val    Magnitude value
	 * @param turns  Duration in ticks
	 */
	public final void applyEffect(int type, int val, int turns)
	{
		switch (type)
		{
			case 3:
			case 4:
			case 5:
			case 6:
				// Types 3 to 6 are stored only when the creature is not stunned and the resistance
				// roll fails. A stunned creature ignores them entirely.
				if (!this.isStunned() && !rollEffectChance(type))
				{
					break;
				}
				return;
		}
		switch (type)
		{
			case 1:
				if (isStunned())
				{
					return;
				}
				// An equal or shorter duration never replaces an active type 1, so reapplying
				// cannot shorten it.
				if (getEffectTurns(type) >= turns)
				{
					return;
				}
				break;
			// Type 5 has already passed the stun and resistance check above. Its own type 1 entry
			// is still skipped if a longer type 1 is active. The type 5 entry is written only
			// after onAction returns.
			case 5:
				moveByDirection(0);
				EffectPool.getInstance().addEffect(this, 2, turns);
				applyEffect(1, val, turns);
				onAction();
				break;
		}
		// Both fields are shorts, so a duration or value outside -32768 to 32767 wraps.
		effects[type][0] = (short)turns;
		effects[type][1] = (short)val;
	}

	/**
	 * Updates all active status effects. Decrements duration counters,
	 * resets value to 0 when duration expires, and applies the damage over time
	 * of effect 3 every 25th tick.
	 */
	public final void tickEffects()
	{
		// A value is zeroed when its duration ends. getModifiedStat also checks the duration, so
		// an expired entry is never read.
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i][0] > 0)
			{
				effects[i][0]--;
				if (effects[i][0] == 0)
				{
					effects[i][1] = 0;
				}
			}
		}
		// Checked after the decrement, so damage lands when 26, 51 and so on turns remain, and on
		// the last tick at 1. Effect 3 applied for 51 turns hits at 26 and at 1. A duration of 0
		// never matches, because 0 % 25 is 0.
		if (effects[3][0] % 25 == 1)
		{
			if (hp > 0)
			{
				// Team 1, the hero's team, picks a different display variant of the floating
				// damage number.
				GameScreen.getInstance().addEffect(10, team == 1 ? 2 : 0, effects[3][1], x, y - 40, 0, -2);
				changeHp(-effects[3][1]);
				return;
			}
			// Once HP is 0, the remaining effect 3 duration is cleared instead of hitting again.
			effects[3][0] = 0;
		}
	}

	/**
	 * Clears all active status effects.
	 */
	public final void clearEffects()
	{
		for (int i = 0; i < effects.length; i++)
		{
			effects[i][0] = 0;
			effects[i][1] = 0;
		}
	}

	/**
	 * Returns the stat value after applying all active effect modifiers.
	 * Stats 1-6 and 12-15 add their effect's value, stats 7-11 scale by their
	 * effect's percentage; effects 6 and 4 reduce some stats further.
	 *
	 * @param statIndex Stat to modify
	 * @param base      Base stat value
	 * @return Modified stat value
	 */
	public final int getModifiedStat(int statIndex, int base)
	{
		// Stats 0 and 16 pass through unchanged. Additive effects add their value. Percentage
		// effects scale with truncating division: value 150 turns a base of 200 into 300, and
		// value 33 turns 10 into 3. Effect 6 halving and effect 4 reduction apply after the stat's
		// own effect.
		switch (statIndex)
		{
			case 1:
				if (effects[7][0] > 0)
				{
					base += effects[7][1];
				}
				break;
			case 2:
				if (effects[8][0] > 0)
				{
					base += effects[8][1];
				}
				break;
			case 3:
				if (effects[9][0] > 0)
				{
					base += effects[9][1];
				}
				break;
			case 4:
				if (effects[10][0] > 0)
				{
					base += effects[10][1];
				}
				break;
			case 5:
				if (effects[11][0] > 0)
				{
					base += effects[11][1];
				}
				break;
			case 6:
				if (effects[12][0] > 0)
				{
					base += effects[12][1];
				}
				break;
			case 7:
				if (effects[13][0] > 0)
				{
					base = base * effects[13][1] / 100;
				}
				break;
			case 8:
				if (effects[14][0] > 0)
				{
					base = base * effects[14][1] / 100;
				}
				if (effects[6][0] > 0)
				{
					base >>= 1;
				}
				break;
			case 9:
				if (effects[15][0] > 0)
				{
					base = base * effects[15][1] / 100;
				}
				if (effects[6][0] > 0)
				{
					base >>= 1;
				}
				break;
			case 10:
				if (effects[16][0] > 0)
				{
					base = base * effects[16][1] / 100;
				}
				break;
			case 11:
				if (effects[17][0] > 0)
				{
					base = base * effects[17][1] / 100;
				}
				if (effects[4][0] > 0)
				{
					// Scales by 4/5 after any percentage, for example 100 becomes 80.
					base = base * 4 / 5;
				}
				break;
			case 12:
				if (effects[19][0] > 0)
				{
					base += effects[19][1];
				}
				if (effects[4][0] > 0)
				{
					base >>= 1;
				}
				break;
			case 13:
				if (effects[18][0] > 0)
				{
					base += effects[18][1];
				}
				if (effects[4][0] > 0)
				{
					base >>= 1;
				}
				break;
			case 14:
				if (effects[20][0] > 0)
				{
					base += effects[20][1];
				}
				if (effects[4][0] > 0)
				{
					base >>= 1;
				}
				break;
			case 15:
				if (effects[21][0] > 0)
				{
					base += effects[21][1];
				}
				if (effects[4][0] > 0)
				{
					base >>= 1;
				}
				break;
		}
		return base;
	}

	/**
	 * Checks if HP has reached zero and triggers death if so.
	 */
	private void checkHpEmpty()
	{
		// HP is compared with exactly 0. changeHp never leaves it below 0.
		if (this.hp == 0)
		{
			clearEffects();
			onDeath();
		}
	}

	/**
	 * Called when this creature's HP reaches 0. Subclasses implement death behavior.
	 */
	public abstract void onDeath();

	/**
	 * Triggers a skill formation: rolls a random chance to proc and applies
	 * the skill's associated status effects with their values.
	 *
	 * @param formationType Skill formation index in battleformation table
	 */
	public final void triggerSkill(int formationType)
	{
		// Row layout: [0] proc chance in percent, [1] duration for every effect, [2] number of
		// pairs, then (type, value) pairs from index 3. Pair 1 is read at indices 5 and 6.
		if (ImageTools.randomInt(0, 99) < GameDataLoader.battleFormations[formationType][0])
		{
			for (int i = 0; i < GameDataLoader.battleFormations[formationType][2]; i++)
			{
				applyEffect(GameDataLoader.battleFormations[formationType][3 + (i << 1)], GameDataLoader.battleFormations[formationType][4 + (i << 1)], GameDataLoader.battleFormations[formationType][1]);
			}
			return;
		}
	}

	/**
	 * Like {@link #triggerSkill} but scales the value of effect type 3 by a percentage.
	 *
	 * @param formationType Skill formation index
	 * @param heroLevel     Percentage applied to the value of effect type 3
	 */
	public final void triggerScaledSkill(int formationType, int heroLevel)
	{
		if (ImageTools.randomInt(0, 99) < GameDataLoader.battleFormations[formationType][0])
		{
			for (int i = 0; i < GameDataLoader.battleFormations[formationType][2]; i++)
			{
				switch (GameDataLoader.battleFormations[formationType][3 + (i << 1)])
				{
					case 3:
						// Only the effect 3 value is scaled: 40 with heroLevel 150 gives 60.
						applyEffect(GameDataLoader.battleFormations[formationType][3 + (i << 1)], GameDataLoader.battleFormations[formationType][4 + (i << 1)] * heroLevel / 100, GameDataLoader.battleFormations[formationType][1]);
						break;
					default:
						applyEffect(GameDataLoader.battleFormations[formationType][3 + (i << 1)], GameDataLoader.battleFormations[formationType][4 + (i << 1)], GameDataLoader.battleFormations[formationType][1]);
						break;
				}
			}
			return;
		}
	}

	/**
	 * Returns the remaining duration of the specified status effect.
	 *
	 * @param effectType Effect type
	 * @return Remaining duration in ticks
	 */
	public final int getEffectTurns(int effectType)
	{
		return effects[effectType][0];
	}

	/**
	 * Checks if the creature is able to act: in view, alive (hp > 0),
	 * active (flags != 0), and not disabled by effect 0.
	 *
	 * @return true if the creature can perform actions
	 */
	public final boolean canAct()
	{
		// Checks run in order, and any failure means the creature cannot act. Effect 0 blocks
		// acting while its duration is above 0.
		if (!inView())
		{
			return false;
		}
		if (hp <= 0)
		{
			return false;
		}
		if (flags == 0)
		{
			return false;
		}
		if (effects[0][0] <= 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks if the creature is stunned (effect 2 active).
	 *
	 * @return true if stunned
	 */
	public final boolean isStunned()
	{
		if (effects[2][0] > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks if this creature can perform an action on the target creature.
	 * Different action types have different conditions.
	 *
	 * @param actionType Action type (0=attack, 1=effect, 2=self, 3=type 6 only)
	 * @param body       Target creature
	 * @return true if the action can be performed
	 */
	public final boolean canAttack(int actionType, Creature body)
	{
		// Action 2 targets only the actor itself and skips both the team and canAct checks.
		if (actionType == 2)
		{
			if (this == body)
			{
				return true;
			}
			return false;
		}
		// An action is refused when the teams share a bit. canAct is checked on the acting
		// creature, not the target.
		if (!Creature.canCoexist(body.team, team))
		{
			return false;
		}
		if (!canAct())
		{
			return false;
		}
		switch (actionType)
		{
			case 0:
				if (collidesWith(body))
				{
					return true;
				}
				break;
			case 1:
				return true;
			case 3:
				if (type == 6)
				{
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Sets the animation based on a skill/direction offset from {@link #getDirectionOffset}.
	 *
	 * @param skillIndex Skill/direction index
	 */
	public final void moveByDirection(int skillIndex)
	{
		setAnim(getDirectionOffset(skillIndex));
	}

	/**
	 * Triggers the attack/action. Subclasses define what happens.
	 */
	public abstract void onAction();

	/**
	 * Checks if this creature's box (parts 4-7) overlaps the other sprite's box (parts 0-3).
	 *
	 * @param body Target sprite to check collision against
	 * @return true if collision detected
	 */
	public final boolean collidesWith(Sprite body)
	{
		// Boxes 0 to 3 and 4 to 7 are each top, bottom, left and right offsets from the sprite
		// position. The comparisons are strict, so boxes that only touch do not collide.
		if (getBox(4) + y < body.getBox(1) + body.y && getBox(5) + y > body.getBox(0) + body.y && getBox(6) + x < body.getBox(3) + body.x && getBox(7) + x > body.getBox(2) + body.x)
		{
			return true;
		}
		return false;
	}

	/**
	 * Moves this creature in the specified direction with collision detection.
	 * Processes movement in steps no larger than the tile size, pushing the creature
	 * back out of walls and objects after each step.
	 *
	 * @param mode      1 = slide around the obstacle after a blocked step
	 * @param dir       Direction to move (0=up, 1=down, 2=left, 3=right)
	 * @param distance  Total movement distance in pixels (negative reverses direction)
	 * @return true if the last step was blocked
	 */
	public final boolean move(int mode, byte dir, int distance)
	{
		// A negative distance flips the direction and uses the absolute value. Directions outside
		// 0 to 3 are left as they are, and they never move, although the distance is still used
		// up.
		if (distance < 0)
		{
			switch (dir)
			{
				case 0:
					dir = 1;
					break;
				case 1:
					dir = 0;
					break;
				case 2:
					dir = 3;
					break;
				case 3:
					dir = 2;
					break;
			}
			distance = -distance;
		}
		int count = 0;
		blocked = false;
		while (distance > 0)
		{
			// Steps are capped at one tile width, so a single step cannot cross a whole tile
			// unchecked. The push-back below assumes 16-pixel cells, matching the >> 4 in
			// hitsWall.
			int vx = distance < TileMap.tileWidth ? distance : (int)TileMap.tileWidth;
			distance -= vx;
			switch (dir)
			{
				case 0:
					move(0, -vx);
					if (hitsWall(x, y))
					{
						// Moves the box top to the start of the next cell down. With a top edge at
						// 37: (37 + 16) % 16 = 5, and 16 - 5 = 11, so the top lands on 48. The +16
						// keeps the Java remainder non-negative for small negative edges: -3 gives
						// 13, so the push is 3.
						move(0, 16 - (y + getBox(4) + 16) % 16);
						blocked = true;
					}
					if (hitsObject(x, y))
					{
						// Puts this box's top flush against the blocker's bottom.
						move(0, blocker.y + blocker.getBox(5) - y - getBox(4));
						blocked = true;
					}
					break;
				case 1:
					move(0, vx);
					if (hitsWall(x, y))
					{
						// Moves the box bottom to the last pixel of the cell above. With a bottom
						// edge at 37: -37 % 16 - 1 = -6, so the bottom lands on 31.
						move(0, -(y + getBox(5)) % 16 - 1);
						blocked = true;
					}
					if (hitsObject(x, y))
					{
						move(0, blocker.y + blocker.getBox(4) - y - getBox(5));
						blocked = true;
					}
					break;
				case 2:
					move(-vx, 0);
					if (hitsWall(x, y))
					{
						move(16 - (x + getBox(6) + 16) % 16, 0);
						blocked = true;
					}
					if (hitsObject(x, y))
					{
						move(blocker.x + blocker.getBox(7) - x - getBox(6), 0);
						blocked = true;
					}
					break;
				case 3:
					move(vx, 0);
					if (hitsWall(x, y))
					{
						move(-(x + getBox(7)) % 16 - 1, 0);
						blocked = true;
					}
					if (hitsObject(x, y))
					{
						move(blocker.x + blocker.getBox(6) - x - getBox(7), 0);
						blocked = true;
					}
					break;
			}
			switch (mode)
			{
				case 1:
					if (blocked)
					{
						// blocked is reset after each slide, so in mode 1 this method always
						// returns false.
						slideAroundObstacle();
						blocked = false;
					}
					break;
			}
		}
		return blocked;
	}

	/**
	 * Moves forward with step movement and collision detection.
	 */
	public final void moveForward()
	{
		move(1, direction, stepSize);
	}

	/**
	 * Checks if the sprite at the specified coordinates overlaps any wall tiles
	 * in the tile map. Flag tiles (9-17) notify the sequence manager for type 6.
	 *
	 * @param cx X coordinate to check
	 * @param cy Y coordinate to check
	 * @return true if the position intersects a wall or solid tile
	 */
	public final boolean hitsWall(int cx, int cy)
	{
		// Pixel to 16-pixel cell index. + binds tighter than >>, and the arithmetic shift floors,
		// so pixel -1 falls in cell -1.
		int left = cx + getBox(6) >> 4;
		int right = cx + getBox(7) >> 4;
		int top = cy + getBox(4) >> 4;
		int bottom = cy + getBox(5) >> 4;
		for (int c = left; c <= right; c++)
		{
			for (int r = top; r <= bottom; r++)
			{
				byte tile;
				switch (tile = TileMap.getInstance().getCellValue(c, r))
				{
					// Cells -2 and 0 always block. Cells 1 to 8 block only when the box reaches
					// past one or two of the cell's edges: 1 top, 2 left, 3 bottom, 4 right, 5
					// left or top, 6 left or bottom, 7 bottom or right, 8 right or top. Other
					// values never block.
					case -2:
					case 0:
						return true;
					case 1:
						if (cy + getBox(4) < r << 4)
						{
							return true;
						}
						break;
					case 2:
						if (cx + getBox(6) < c << 4)
						{
							return true;
						}
						break;
					case 3:
						// Parsed as (r + 1) << 4, the first pixel below the cell.
						if (cy + getBox(5) > r + 1 << 4)
						{
							return true;
						}
						break;
					case 4:
						if (cx + getBox(7) > c + 1 << 4)
						{
							return true;
						}
						break;
					case 5:
						if (cx + getBox(6) < c << 4 || cy + getBox(4) < r << 4)
						{
							return true;
						}
						break;
					case 6:
						if (cx + getBox(6) < c << 4 || cy + getBox(5) > r + 1 << 4)
						{
							return true;
						}
						break;
					case 7:
						if (cy + getBox(5) > r + 1 << 4 || cx + getBox(7) > c + 1 << 4)
						{
							return true;
						}
						break;
					case 8:
						if (cx + getBox(7) > c + 1 << 4 || cy + getBox(4) < r << 4)
						{
							return true;
						}
						break;
					// These cells always block. The scan stops at the first one, so at most one
					// trigger fires per call. isBlocked also comes through here, so a trigger can
					// fire for a probed position too.
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
						switch (type)
						{
							case 6:
								SequenceManager.getInstance().s_tileTrigger(tile);
								break;
						}
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Slides around an obstacle when movement is blocked in the current direction.
	 * Checks perpendicular offsets for a clear path and shifts the position
	 * towards the first one found.
	 */
	private void slideAroundObstacle()
	{
		// ptr1 and ptr2 track whether the positive and negative sides are still open. A side
		// closes once its offset position itself is blocked. The positive side is tried first at
		// each offset.
		int ptr1 = 1;
		int ptr2 = 1;
		switch (direction)
		{
			case 0:
				for (int i = 0; i < sightRange; i += 6)
				{
					if (ptr1 != 0)
					{
						if (isBlocked(x + i, y))
						{
							ptr1 = 0;
						}
						else if (!isBlocked(x + i, y - stepSize))
						{
							// The shift is capped at stepSize per call, so the creature edges
							// toward the gap across several calls.
							move(i > stepSize ? stepSize : i, 0);
							break;
						}
					}
					if (ptr2 != 0)
					{
						if (isBlocked(x - i, y))
						{
							ptr2 = 0;
						}
						else if (!isBlocked(x - i, y - stepSize))
						{
							move(i > stepSize ? -stepSize : -i, 0);
							break;
						}
					}
					// With sightRange 20 the offsets are 0, 6, 12, 18, then 19, so the last probe
					// lands at sightRange - 1.
					if (i > sightRange - 6 - 1 && i < sightRange - 1)
					{
						i = sightRange - 6 - 1;
					}
				}
				break;
			case 1:
				for (int i = 0; i < sightRange; i += 6)
				{
					if (ptr1 != 0)
					{
						if (isBlocked(x + i, y))
						{
							ptr1 = 0;
						}
						else if (!isBlocked(x + i, y + stepSize))
						{
							move(i > stepSize ? stepSize : i, 0);
							break;
						}
					}
					if (ptr2 != 0)
					{
						if (isBlocked(x - i, y))
						{
							ptr2 = 0;
						}
						else if (!isBlocked(x - i, y + stepSize))
						{
							move(i > stepSize ? -stepSize : -i, 0);
							break;
						}
					}
					if (i > sightRange - 6 - 1 && i < sightRange - 1)
					{
						i = sightRange - 6 - 1;
					}
				}
				break;
			case 2:
				for (int i = 0; i < sightRange; i += 6)
				{
					if (ptr1 != 0)
					{
						if (isBlocked(x, y + i))
						{
							ptr1 = 0;
						}
						else if (!isBlocked(x - stepSize, y + i))
						{
							move(0, i > stepSize ? stepSize : i);
							break;
						}
					}
					if (ptr2 != 0)
					{
						if (isBlocked(x, y - i))
						{
							ptr2 = 0;
						}
						else if (!isBlocked(x - stepSize, y - i))
						{
							move(0, i > stepSize ? -stepSize : -i);
							break;
						}
					}
					if (i > sightRange - 6 - 1 && i < sightRange - 1)
					{
						i = sightRange - 6 - 1;
					}
				}
				break;
			case 3:
				for (int i = 0; i < sightRange; i += 6)
				{
					if (ptr1 != 0)
					{
						if (isBlocked(x, y + i))
						{
							ptr1 = 0;
						}
						else if (!isBlocked(x + stepSize, y + i))
						{
							move(0, i > stepSize ? stepSize : i);
							break;
						}
					}
					if (ptr2 != 0)
					{
						if (isBlocked(x, y - i))
						{
							ptr2 = 0;
						}
						else if (!isBlocked(x + stepSize, y - i))
						{
							move(0, i > stepSize ? -stepSize : -i);
							break;
						}
					}
					if (i > sightRange - 6 - 1 && i < sightRange - 1)
					{
						i = sightRange - 6 - 1;
					}
				}
				break;
		}
	}

	/**
	 * Checks if this creature collides with any visible actor of type 3, 4 or 5
	 * in the {@link GameScreen}. Sets {@link #blocker} when a collision is detected.
	 *
	 * @param cx X coordinate to check
	 * @param cy Y coordinate to check
	 * @return true if blocked by an object
	 */
	private boolean hitsObject(int cx, int cy)
	{
		// Only actor types 3, 4 and 5 block, and the first overlap in visible order wins. blocker
		// is written only on a hit, and keeps its old value otherwise.
		GameScreen game = GameScreen.getInstance();
		for (int i = 0; i < GameScreen.visibleCount; i++)
		{
			switch (GameScreen.actors[game.visibleOrder[i]].type)
			{
				case 3:
				case 4:
				case 5:
					if (overlapsLinked(cx, cy, GameScreen.actors[game.visibleOrder[i]]))
					{
						blocker = GameScreen.actors[game.visibleOrder[i]];
						return true;
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Checks if the given position is blocked by walls or map objects.
	 *
	 * @param cx X coordinate to check
	 * @param cy Y coordinate to check
	 * @return true if blocked by walls or solid objects
	 */
	public final boolean isBlocked(int cx, int cy)
	{
		// Walls are checked first, so a wall hit skips the object check and leaves blocker
		// unchanged.
		if (!hitsWall(cx, cy) && !hitsObject(cx, cy))
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the opposite direction index for the given direction.
	 * Mapping: 0=1, 1=0, 2=3, 3=2, 4=7, 5=6, 6=5, 7=4.
	 *
	 * @param direction Input direction (0-7)
	 * @return Opposite direction index
	 */
	public static final byte oppositeDirection(int direction)
	{
		switch (direction)
		{
			case 0:
				return 1;
			case 1:
				return 0;
			case 2:
				return 3;
			case 3:
				return 2;
			case 4:
				return 7;
			case 5:
				return 6;
			case 6:
				return 5;
			case 7:
				return 4;
		}
		// Any value outside 0 to 7 maps to 1.
		return 1;
	}

	/**
	 * Returns the Manhattan distance (|dx| + |dy|) from this creature to another.
	 *
	 * @param body Target creature
	 * @return Manhattan distance in pixels
	 */
	public final int distanceTo(Creature body)
	{
		return Math.abs(x - body.x) + Math.abs(y - body.y);
	}

	/**
	 * Returns the animation frame index for the specified skill,
	 * adjusted for the current facing angle where applicable.
	 * Subclasses define the mapping between skill types and animation frames.
	 *
	 * @param index Skill type index
	 * @return Animation frame index
	 */
	public abstract int getDirectionOffset(int index);

	/**
	 * Adjusts an animation frame index based on the current angle,
	 * for animations that have directional variants.
	 *
	 * @param baseAnim The base animation frame
	 * @param mode     Variant mode (0=none, 1 and 2=two-way, 3=four-way, 4=eight-way)
	 * @return Adjusted animation frame index
	 */
	public final int adjustForFacing(int baseAnim, int mode)
	{
		// Angles are compared in degrees. Mode 0 and unknown modes return the base unchanged. In
		// mode 3, angles from 226 to 315 keep the base. In mode 4, angles of 22 or less and above
		// 337 fall through to +3.
		switch (mode)
		{
			case 1:
				if (angle >= 180)
				{
					baseAnim++;
				}
				break;
			case 2:
				if (angle <= 90 || angle > 270)
				{
					baseAnim++;
				}
				break;
			case 3:
				if (angle > 45 && angle <= 135)
				{
					baseAnim++;
				}
				else if (angle > 135 && angle <= 225)
				{
					baseAnim += 2;
				}
				else if (angle > 315 || angle <= 45)
				{
					baseAnim++;
					baseAnim += 2;
				}
				break;
			case 4:
				if (angle > 22 && angle <= 67)
				{
					baseAnim += 7;
				}
				else if (angle > 67 && angle <= 112)
				{
					baseAnim++;
				}
				else if (angle > 112 && angle <= 157)
				{
					baseAnim += 6;
				}
				else if (angle > 157 && angle <= 202)
				{
					baseAnim += 2;
				}
				else if (angle > 202 && angle <= 247)
				{
					baseAnim += 4;
				}
				else if (angle > 247 && angle <= 292)
				{
					baseAnim += 0;
				}
				else if (angle > 292 && angle <= 337)
				{
					baseAnim += 5;
				}
				else
				{
					baseAnim += 3;
				}
				break;
		}
		return baseAnim;
	}
}

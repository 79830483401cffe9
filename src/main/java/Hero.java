import javax.microedition.lcdui.Graphics;

/**
 * The player-controlled hero. Stats come from the hero level tables plus
 * equipment and level bonuses; weapon and element frames follow the equipped item.
 */
public final class Hero extends FrameAnimation
{
	/** Index into the hero level tables */
	public byte level = 0;
	/** Set once the hero has been initialized by initWithName */
	public boolean dialogOpen = false;

	/** Weapon frame id currently loaded (-1 = none) */
	private byte weaponId = -1;
	/** Element frame id currently loaded (-1 = none) */
	private byte elementId = -1;

	/** Currently targeted item sprite */
	public Sprite itemTarget;
	/** Currently targeted NPC sprite */
	public Sprite npcTarget;

	/**
	 * Creates a new Hero with flags set to 1.
	 */
	public Hero()
	{
		// A non-zero flags value is required for canAct to pass.
		super.flags = 1;
	}

	/**
	 * Sets the team to 1.
	 *
	 * @param data Binary data (unused)
	 */
	public final void applyData(byte[] data)
	{
		// Team 1 is also the value tickEffects checks to pick the display variant.
		team = 1;
	}

	/**
	 * Draws the hero and its bubble.
	 *
	 * @param g Graphics context
	 */
	public final void draw(Graphics g)
	{
		super.draw(g);
		drawBubble(g);
	}

	/**
	 * Called each frame. Ticks effects and regenerates the player's energy every 25 frames.
	 */
	public final void clearState()
	{
		// stat 0 is never modified by effects, so the energy gain equals stats[0] each 25th frame.
		tickEffects();
		if (KeyInput.frameCount % 25 == 0)
		{
			GameManager.addEnergy(getStat((byte)0));
		}
	}

	/**
	 * Searches the visible actors for the first NPC or item at the specified coordinates.
	 * Sets {@link #npcTarget} or {@link #itemTarget} accordingly.
	 *
	 * @param cx X coordinate to search
	 * @param cy Y coordinate to search
	 * @return true if a target was found, false otherwise
	 */
	public final boolean findTargetAt(int cx, int cy)
	{
		GameScreen game = GameScreen.getInstance();
		// Both targets are cleared first, so at most one is set afterwards. Type 2 is an NPC, and
		// types 4 and 5 are items. The first match in visible order wins.
		itemTarget = null;
		npcTarget = null;
		for (int i = 0; i < GameScreen.visibleCount; i++)
		{
			switch (GameScreen.actors[game.visibleOrder[i]].type)
			{
				case 2:
					if (this.overlaps(cx, cy, GameScreen.actors[game.visibleOrder[i]]))
					{
						npcTarget = GameScreen.actors[game.visibleOrder[i]];
						return true;
					}
					break;
				case 4:
				case 5:
					if (this.overlaps(cx, cy, GameScreen.actors[game.visibleOrder[i]]))
					{
						itemTarget = GameScreen.actors[game.visibleOrder[i]];
						return true;
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Initializes a hero from a name, loading named sprite frames.
	 *
	 * @param hero Hero to initialize
	 * @param name Name of the frames to load
	 */
	public static void initWithName(Hero hero, String name)
	{
		hero.loadFrames(name);
		// Slots: 0 "h", 1 "s", 2 weapon, 3 element, 4 "t" via initTitle, 5 "s1".
		hero.frames = new LayerSheet[6];
		hero.loadFrameSlots();
		hero.dialogOpen = true;
	}

	/**
	 * Loads frame slot 4 from "t".
	 */
	public final void initTitle()
	{
		setFrame(4, LayerSheet.load("t"));
	}

	/**
	 * Releases frame slot 4 if it is loaded.
	 */
	public final void releaseResources()
	{
		if (super.frames[4] != null)
		{
			super.frames[4].release();
		}
	}

	/**
	 * Loads the hero's frame slots.
	 */
	private void loadFrameSlots()
	{
		setFrame(0, LayerSheet.load("h"));
		setFrame(1, LayerSheet.load("s"));
		reloadEquipFrames();
		setFrame(5, LayerSheet.load("s1"));
	}

	/**
	 * Reloads the weapon and element frames when the equipped item's entries changed.
	 */
	public final void reloadEquipFrames()
	{
		// Weapon data is read only when item slot 1 is occupied, using the same non-zero test as
		// applyStatBonuses. Ids are cached, so a sheet reloads only on change. Starting at -1
		// forces the first load unless the table entry is also -1. Weapon id 3 loads "w3".
		if (GameManager.itemData[1][0] != 0)
		{
			if (GameData.weaponTable[GameManager.itemData[1][1]][0] != weaponId)
			{
				weaponId = GameData.weaponTable[GameManager.itemData[1][1]][0];
				setFrame(2, LayerSheet.load(new StringBuffer().append("w").append(weaponId).toString()));
			}
			if (GameData.weaponTable[GameManager.itemData[1][1]][1] != elementId)
			{
				elementId = GameData.weaponTable[GameManager.itemData[1][1]][1];
				setFrame(3, LayerSheet.load(new StringBuffer().append("e").append(elementId).toString()));
			}
		}
	}

	/**
	 * Reloads all hero stats based on heroLevels data, current item bonuses, and level bonuses.
	 */
	public final void loadStats()
	{
		// Row layout: [0] max energy, [1] stat 0, [2] step size, [3..8] stats 1 to 6, [9..13]
		// stats 7 to 11 scaled by heroLevel, [14..17] stats 12 to 15. Stat 16 is not reset here.
		GameManager.maxEnergy = GameDataLoader.heroLevels[level][0];
		stats[0] = GameDataLoader.heroLevels[level][1];
		stepSize = GameDataLoader.heroLevels[level][2];
		stats[1] = GameDataLoader.heroLevels[level][3];
		stats[2] = GameDataLoader.heroLevels[level][4];
		stats[3] = GameDataLoader.heroLevels[level][5];
		stats[4] = GameDataLoader.heroLevels[level][6];
		stats[5] = GameDataLoader.heroLevels[level][7];
		stats[6] = GameDataLoader.heroLevels[level][8];
		stats[7] = ImageTools.offsetProduct(GameDataLoader.heroLevels[level][9], GameManager.heroLevel);
		stats[8] = ImageTools.offsetProduct(GameDataLoader.heroLevels[level][10], GameManager.heroLevel);
		stats[9] = ImageTools.offsetProduct(GameDataLoader.heroLevels[level][11], GameManager.heroLevel);
		stats[10] = ImageTools.offsetProduct(GameDataLoader.heroLevels[level][12], GameManager.heroLevel);
		stats[11] = ImageTools.offsetProduct(GameDataLoader.heroLevels[level][13], GameManager.heroLevel);
		stats[12] = GameDataLoader.heroLevels[level][14];
		stats[13] = GameDataLoader.heroLevels[level][15];
		stats[14] = GameDataLoader.heroLevels[level][16];
		stats[15] = GameDataLoader.heroLevels[level][17];
		// Order matters: base values first, then item bonuses, then level bonuses, then
		// changeHp(0) to re-clamp HP to the new stat 7. That last call runs onDeath if HP is 0.
		for (int i = 0; i < GameManager.itemData.length; i++)
		{
			this.applyStatBonuses(GameManager.itemData[i]);
		}
		this.applyLevelBonuses();
		this.changeHp(0);
	}

	/**
	 * Applies modifier stats from a single item's {@link GameData#unitStats} entry.
	 *
	 * @param item Item slot data array ({category, index, ...} in itemData format)
	 */
	private void applyStatBonuses(short[] item)
	{
		if (item[0] != 0)
		{
			// Entry [5] counts the (stat, value) pairs at 6 + 2i and 7 + 2i. Each value passes
			// through costOf with item[3].
			for (int i = 0; i < GameData.unitStats[item[0]][item[1]][5]; i++)
			{
				stats[GameData.unitStats[item[0]][item[1]][i * 2 + 6]] += GameData.costOf(GameData.unitStats[item[0]][item[1]][i * 2 + 6], GameData.unitStats[item[0]][item[1]][i * 2 + 7], item[3]);
			}
			// item[4] counts the extra ids at item[5 + i]. Ids of 0 or less are skipped. Each one
			// adds unitStats[5][id][7] to the stat at [6].
			for (int i = 0; i < item[4]; i++)
			{
				if (item[5 + i] > 0)
				{
					stats[GameData.unitStats[5][item[5 + i]][6]] += GameData.unitStats[5][item[5 + i]][7];
				}
			}
			return;
		}
	}

	/**
	 * Adds the stat bonus of every entry with a positive count whose first value is -1.
	 */
	private void applyLevelBonuses()
	{
		for (int i = 0; i < GameDataLoader.tileFlags.length; i++)
		{
			// A row with [0] equal to -1 adds [3] plus [4] per level above 1 to stat [2]: 10 + 5 *
			// (3 - 1) = 20 at level 3. skillLevels must be at least as long as tileFlags.
			if (GameManager.skillLevels[i] > 0 && GameDataLoader.tileFlags[i][0] == -1)
			{
				stats[GameDataLoader.tileFlags[i][2]] += GameDataLoader.tileFlags[i][3] + GameDataLoader.tileFlags[i][4] * (GameManager.skillLevels[i] - 1);
			}
		}
	}

	/**
	 * Handles hero death. Shows the failure message and switches to state 4 unless
	 * {@link SmsOrder#isFirstItemDone} holds; then starts an order and switches to state 3.
	 */
	public final void onDeath()
	{
		if (!SmsOrder.isFirstItemDone())
		{
			TextBox.getInstance().setText(1, "\u6311\u6218\u5931\u8d25!".toCharArray()); // "Challenge Failed!"
			GameScreen.getInstance().setState(4);
			return;
		}
		SmsOrder.getInstance().open(SmsOrder.lastIndex, 2);
		GameScreen.getInstance().setState(3);
		GameScreen.showAlert = true;
	}

	/**
	 * Hero action. Delegates to {@link GameManager#playAction}.
	 */
	public final void onAction()
	{
		GameManager.getInstance().playAction();
	}

	/**
	 * Returns the animation frame index for the specified attack type,
	 * adjusted for current facing direction using the {@link #adjustForFacing} helper.
	 * Uses {@link GameDataLoader#heroSkills} for mapping.
	 *
	 * @param skillIndex Attack type, or negative for direct frame
	 * @return Animation frame index, or the negative input if negative
	 */
	public final int getDirectionOffset(int skillIndex)
	{
		// Rows hold (base animation, facing mode) pairs, so skill 2 reads indices 4 and 5.
		if (skillIndex < 0)
		{
			return skillIndex;
		}
		return adjustForFacing(GameDataLoader.heroSkills[level][skillIndex << 1], GameDataLoader.heroSkills[level][(skillIndex << 1) + 1]);
	}
}

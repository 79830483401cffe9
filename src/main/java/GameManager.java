/*
 * Keeps the player's session state in static fields and drives play on each call to updateGame.
 * That state covers level, gold, energy, experience, per-type inventory, quick-slot bindings,
 * companion slots and the transform flag. Building the manager through getInstance or
 * createInstance resets it all from the resource /d/init.hy. updateGame calls handleInput, runs an
 * auto-potion check on a 50-call cooldown, counts down a transform, then shows hints for the
 * object under the player. handleInput dispatches on currentState, which only setState assigns
 * here; states 1 to 3 run a ScriptRunner until it finishes and then fall back to state 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameManager {
	/**
	 * Set by startTransform and cleared by endTransform; while set, skill quick slots and the
	 * transform key are refused.
	 */
	public static boolean transformed = false;
	/**
	 * 0 is free movement, 1 the action animation, 2 an attack, 3 a skill animation.
	 */
	public static byte currentState = 0;
	public ScriptRunner animation;
	public ScriptRunner attackAnimation;
	public ScriptRunner skillAnimation;
	/**
	 * Indexed by the skill id stored in a quick slot; the bonus in useQuickSlot treats level 1 as
	 * base only.
	 */
	public static byte[] skillLevels = null;
	/**
	 * One row per companion slot: column 0 holds the unit id, or -1 when empty, and column 1 a
	 * value from petLevels column 6.
	 */
	public static int[][] slots;
	public static int learnedSkills;
	public static int heroLevel;
	/**
	 * Companion unit for activeSlot; stays null until equipSlot fills the first slot.
	 */
	public static CharacterUnit battle;
	public static short activeSlot = -1;
	/**
	 * Quick-slot bindings as {kind, id, cooldown}: kind 5 uses potions from inventory type 5, kind
	 * 8 a skill row of tileFlags; a slot is usable only while its cooldown column is 0.
	 */
	public static short[][] equipped = new short[4][3];
	private static GameManager instance;
	public static Hero player;
	/**
	 * Equipped item per type 0 to 4; a row whose column 0 is 0 means nothing equipped there.
	 */
	public static short[][] itemData = new short[5][];
	/**
	 * Per-type lists of {type, id, count} rows, kept sorted so empty rows (type 0) sit at the end;
	 * gold (type 6) is never stored here.
	 */
	public static short[][][] inventory = new short[7][1][];
	public static int gold = 1000;
	public static int energy = 500;
	/**
	 * addEnergy clamps to 0..maxEnergy; direct assignments to energy elsewhere bypass the clamp.
	 */
	public static int maxEnergy = 200;
	public static int exp;
	/**
	 * Calls left before the next auto-potion check.
	 */
	private int cooldown = 0;
	/**
	 * Lets the out-of-potions message show once, until a potion is drunk again.
	 */
	private boolean mayWarn = true;

	/**
	 * Unit tables load before loadResources because loadResources builds units with
	 * GameData.newUnit.
	 */
	private GameManager() {
		this.initData();
	}

	private void initData() {
		GameData.loadUnitTables();
		this.loadResources();
	}

	/**
	 * Always builds a new manager, so loadResources runs again and resets the shared static state;
	 * getInstance builds one only when none exists.
	 */
	public static GameManager createInstance() {
		instance = new GameManager();
		return instance;
	}

	public static GameManager getInstance() {
		if (instance == null) {
			instance = new GameManager();
		}

		return instance;
	}

	/**
	 * player must already exist; it is re-initialised under the name "hero" unless a dialog is
	 * open.
	 */
	public static Hero getPlayer() {
		if (!player.dialogOpen) {
			Hero.initWithName(player, "hero");
		}

		return player;
	}

	/**
	 * On a repeat call this tears down the previous session: it reloads equip frames, ends any
	 * transform and releases the companion. The resource is then read as a short level, an int of
	 * gold, a counted list of (type, id) equipment, a counted list of (type, id, count) inventory
	 * and a counted list of (kind, id) quick-slot bindings. An IOException silently stops reading
	 * and leaves the remaining defaults.
	 */
	private void loadResources() {
		if (player == null) {
			player = new Hero();
		} else {
			player.reloadEquipFrames();
			this.endTransform();
			if (battle != null) {
				battle.releaseResources();
				battle = null;
			}
		}

		// Each type starts with a single empty row, which addInventoryItem reuses before growing
		// the array.
		inventory = new short[7][1][3];
		slots = new int[4][3];
		activeSlot = -1;
		exp = 0;
		player.hp = 30000;
		energy = 30000;

		for (byte slot = 0; slot < slots.length; ++slot) {
			slots[slot][0] = -1;
		}

		learnedSkills = 0;
		GameDataLoader.unlockFlags = new boolean[10];
		GameScreen.slotEntries = new short[5][4];
		InputStream stream = this.getClass().getResourceAsStream("/d/init.hy");
		DataInputStream in = new DataInputStream(stream);
		try {
			heroLevel = in.readShort();
			gold = in.readInt();
			byte count = in.readByte();

			for (byte index = 0; index < count; ++index) {
				short type = in.readShort();
				short id = in.readShort();
				itemData[type] = GameData.newUnit(type, id, 1);
			}

			// Types not named in the file get a zero row, so a later itemData[t][0] reads 0
			// instead of failing on null.
			for (byte index = 0; index < itemData.length; ++index) {
				if (itemData[index] == null) {
					itemData[index] = new short[4];
				}
			}

			byte slotCount = in.readByte();
			for (byte index = 0; index < slotCount; ++index) {
				addInventoryItem(GameData.newUnit(in.readShort(), in.readShort(), in.readShort()));
			}

			// At most four bindings fit; the cooldown column starts at 0.
			equipped = new short[4][3];
			byte equippedCount = in.readByte();
			for (byte index = 0; index < equippedCount; ++index) {
				equipped[index][0] = in.readShort();
				equipped[index][1] = in.readShort();
			}

			in.close();
		} catch (IOException ignored) {
		}

		GameDataLoader.getInstance().loadHeroSkills();
	}

	/**
	 * amount may be negative. Stats are reloaded for the new level, hp is refilled to stat 7 and
	 * energy is raised by maxEnergy under the clamp. Only a gain plays effect 4 and queues message
	 * 3; a loss clears exp.
	 */
	public static void gainLevel(int amount) {
		heroLevel += amount;
		player.loadStats();
		player.hp = player.getStat((byte) 7);
		addEnergy(maxEnergy);
		if (amount > 0) {
			EffectPool.getInstance().addUnitEffect(player, 4);
			GameScreen.getInstance().enqueueMessage(new short[]{3});
		} else if (amount < 0) {
			exp = 0;
		}
	}

	/**
	 * The empty for loop clamps exp to 0. The while loop can grant several levels at once: at
	 * level 1 with exp 0, adding 100 spends 25 to reach level 2, then 70 to reach level 3, leaving
	 * 5, below the 135 level 3 needs.
	 */
	public static void addExperience(int amount) {
		for (exp += amount; exp < 0; exp = 0) {
		}

		int needed;
		while (exp >= (needed = expToNextLevel())) {
			exp -= needed;
			gainLevel(1);
		}

		// The active companion receives the full amount only while it is shown.
		if (activeSlot != -1 && battle != null && !battle.hidden) {
			battle.addExperience(amount);
		}
	}

	/**
	 * Quadratic cost, for example level 3 needs 10*9 + 15*3 = 135.
	 */
	public static int expToNextLevel() {
		return 10 * heroLevel * heroLevel + 15 * heroLevel;
	}

	public static void addEnergy(int amount) {
		energy += amount;
		if (energy > maxEnergy) {
			energy = maxEnergy;
		} else if (energy < 0) {
			energy = 0;
		}

	}

	/**
	 * A change that would make gold negative is dropped entirely: with 30 gold, adding -50 leaves
	 * 30.
	 */
	public static void addGold(int amount) {
		int temp;
		if ((temp = gold + amount) >= 0) {
			gold = temp;
		}

	}

	/**
	 * Values are truncated to short, and the cooldown is cleared so the slot is usable at once.
	 */
	public static void setEquipped(int index, int itemId, int remaining) {
		equipped[index][0] = (short) itemId;
		equipped[index][1] = (short) remaining;
		equipped[index][2] = (short) 0;
	}

	// Uses the quick slot whose key was pressed (potion or skill).
	private void useQuickSlot() {
		// Only the first pressed key in quickSlotKeys order is taken.
		short slot = 0;
		boolean found = false;

		for(byte i = 0; i < quickSlotKeys.length; ++i) {
			if (KeyInput.consumeKey(quickSlotKeys[i])) {
				slot = i;
				found = true;
				break;
			}
		}

		if (found) {
			if (equipped[slot][2] == 0) {
				switch(equipped[slot][0]) {
				case 5:
					// A potion heals by unitStats column 7 and removes one. If stock remains,
					// every potion slot gets cooldown 50; if stock is gone, cooldown stays 0.
					if (getInstance().hasItem(5, equipped[slot][1], 1)) {
						player.changeHp(GameData.unitStats[5][equipped[slot][1]][7]);
						getInstance().removeItem(5, equipped[slot][1], 1);
						EffectPool.getInstance().addUnitEffect(player, 3);
						if (getInstance().getItemCount(5, equipped[slot][1]) == 0) {
							equipped[slot][2] = 0;
							return;
						}

						for(byte i = 0; i < equipped.length; ++i) {
							if (equipped[i][0] == 5) {
								equipped[i][2] = 50;
							}
						}
					}
					break;
				case 8:
					if (transformed) {
						GameScreen.getInstance().enqueueMessage(new short[]{7});
						return;
					}

					// Energy cost is tileFlags column 4; column 6 becomes the cooldown of every
					// slot bound to the same skill.
					if (energy >= GameDataLoader.tileFlags[equipped[slot][1]][4]) {
						for(byte i = 0; i < equipped.length; ++i) {
							if (equipped[i][0] == 8 && equipped[i][1] == equipped[slot][1]) {
								equipped[i][2] = GameDataLoader.tileFlags[equipped[slot][1]][6];
							}
						}

						energy -= GameDataLoader.tileFlags[equipped[slot][1]][4];
						byte skillLevel = skillLevels[equipped[slot][1]];
						// Bonus is column 2 plus (level-1) times column 3, for example 10 + 2*5 =
						// 20 at level 3.
						player.stats[9] += GameDataLoader.tileFlags[equipped[slot][1]][2] + (skillLevel - 1) * GameDataLoader.tileFlags[equipped[slot][1]][3];
						// setState(3) creates skillAnimation when absent, so play below has a
						// runner.
						this.setState((byte) 3);
						this.skillAnimation.play((byte) GameDataLoader.tileFlags[equipped[slot][1]][0]);
						return;
					}

					GameScreen.getInstance().enqueueMessage(new short[]{0});
					return;
				}
			} else {
				// While cooling down, only skill slots report message 1.
				switch(equipped[slot][0]) {
				case 8:
					GameScreen.getInstance().enqueueMessage(new short[]{1});
					break;
				}
			}

		}
	}

	public final void consumeItem(int type, int id) {
		// Column 5 counts effect pairs (code, value) starting at column 6; two pairs sit at 6/7
		// and 8/9. Only code 16 applies, as healing, but the item is removed either way.
		for(int index = 0; index < GameData.unitStats[type][id][5]; ++index) {
			switch(GameData.unitStats[type][id][6 + (index << 1)]) {
			case 16:
				player.changeHp(GameData.unitStats[type][id][7 + (index << 1)]);
			}
		}

		this.removeItem(type, id, 1);
	}

	// Orders entries by type descending, then by id ascending.
	private static void sortInventory(int slot) {
		// Selection sort; since real types are positive, empty rows with type 0 sink to the end,
		// which the auto-potion scan depends on.
		for (int i = 0; i < inventory[slot].length - 1; ++i) {
			int j = i;

			for (int k = i + 1; k < inventory[slot].length; ++k) {
				if (inventory[slot][k][0] > inventory[slot][j][0] || inventory[slot][k][0] == inventory[slot][j][0] && inventory[slot][k][1] < inventory[slot][j][1]) {
					j = k;
				}
			}

			if (j != i) {
				short[] temp = inventory[slot][i];
				inventory[slot][i] = inventory[slot][j];
				inventory[slot][j] = temp;
			}
		}

	}

	/**
	 * Potions stack onto a matching row and gold goes to addGold. Anything else takes the last row
	 * if free, otherwise the list grows by five rows: a full list of 1 becomes 6, with the item at
	 * index 1 before sorting. The passed array itself is stored.
	 */
	public final void addInventoryItem(short[] item) {
		short type;
		switch(type = item[0]) {
		case 5:
			for(int index = 0; index < inventory[type].length; ++index) {
				if (type == inventory[type][index][0] && item[1] == inventory[type][index][1]) {
					inventory[type][index][2] += item[2];
					return;
				}
			}
			break;
		case 6:
			addGold(item[2]);
			return;
		}

		if (inventory[type][inventory[type].length - 1][0] == 0) {
			inventory[type][inventory[type].length - 1] = item;
			sortInventory(type);
		} else {
			short[][] newInventory = new short[inventory[type].length + 5][3];
			System.arraycopy(inventory[type], 0, newInventory, 0, inventory[type].length);
			newInventory[inventory[type].length] = item;
			inventory[type] = newInventory;
			sortInventory(type);
		}
	}

	public final boolean hasItem(int type, int id, int count) {
		return count <= getItemCount(type, id);
	}

	/**
	 * Type 6 returns gold whatever the id; otherwise the count of the first matching row, or 0.
	 */
	public static int getItemCount(int type, int id) {
		switch (type) {
		case 6:
			return gold;
		default:
			for(int i = 0; i < inventory[type].length; ++i) {
				if (type == inventory[type][i][0] && id == inventory[type][i][1]) {
					return inventory[type][i][2];
				}
			}
			return 0;
		}
	}

	/**
	 * Array equals compares references, so only the exact array held in the list is removed,
	 * replaced by a zero row.
	 */
	private boolean removeInventoryItem(short[] item) {
		short type = item[0];

		for(int i = 0; i < inventory[type].length; ++i) {
			if (inventory[type][i].equals(item)) {
				inventory[type][i] = new short[4];
				sortInventory(type);
				return true;
			}
		}

		return false;
	}

	/**
	 * Succeeds only if a single row holds at least count; counts across rows are not combined. A
	 * row reaching 0 is cleared and the list resorted.
	 */
	public final boolean removeItem(int type, int id, int count) {
		switch(type) {
		case 6:
			if (gold >= count) {
				addGold(-count);
				return true;
			}
			break;
		default:
			for(int i = 0; i < inventory[type].length; ++i) {
				if (type == inventory[type][i][0] && id == inventory[type][i][1] && count <= inventory[type][i][2]) {
					inventory[type][i][2] -= count;
					if (inventory[type][i][2] == 0) {
						inventory[type][i] = new short[4];
						sortInventory(type);
					}

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The previously equipped item of the same type returns to inventory unless its row is empty.
	 * A weapon (type 1) reloads frames and, unless transformed, the weapon script. The passed
	 * array must be the one held in inventory for it to be removed.
	 */
	public final void registerItemData(short[] item) {
		if (itemData[item[0]][0] != 0) {
			addInventoryItem(itemData[item[0]]);
		}

		itemData[item[0]] = item;
		switch (itemData[item[0]][0]) {
			case 1:
				player.reloadEquipFrames();
				if (!transformed) {
					this.loadWeaponScript();
				}
				break;
		}

		removeInventoryItem(item);
		player.loadStats();
	}

	public final void updateGame() {
		this.handleInput();
		if (cooldown <= 0) {
			// Automatically drink the weakest potion when hp drops below 30%.
			if (player.hp < player.getStat((byte) 7) * 3 / 10) {
				// Threshold example: max hp 1000 triggers below 300. The scan stops at the first
				// empty row and keeps the smallest column-7 heal among potions whose column 4 is
				// 0; heals of 300000 or more are never chosen.
				int val = 300000;
				short target = -1;
				for (int i = 0; i < GameManager.inventory[5].length; i++) {
					if (GameManager.inventory[5][i][0] == 0) {
						break;
					}
					if (GameData.unitStats[GameManager.inventory[5][i][0]][GameManager.inventory[5][i][1]][4] == 0 && GameData.unitStats[GameManager.inventory[5][i][0]][GameManager.inventory[5][i][1]][7] < val) {
						val = GameData.unitStats[GameManager.inventory[5][i][0]][GameManager.inventory[5][i][1]][7];
						target = GameManager.inventory[5][i][1];
					}
				}
				if (target != -1) {
					player.changeHp(val);
					this.removeItem(5, target, 1);
					EffectPool.getInstance().addUnitEffect(player, 3);
					GameScreen.getInstance().enqueueMessage(new short[]{2});
					mayWarn = true;
				} else if (mayWarn) {
					GameScreen.getInstance().enqueueMessage(new short[]{6});
					mayWarn = false;
				}
			}
			// The check is skipped for 50 calls after each run, whether or not a potion was drunk.
			cooldown = 50;
		} else {
			cooldown--;
		}

		// startTransform sets this counter to 750; it drops once per call and ends the transform
		// on reaching -1, after 751 calls.
		if (transformed && animation.registers[4] > -1) {
			animation.registers[4] = --animation.registers[4] < -1 ? (short) -1 : animation.registers[4];
			if (animation.registers[4] == -1) {
				this.endTransform();
				return;
			}
		}

		if (!player.findTargetAt(player.x, player.y)) {
			return;
		}

		if (player.npcTarget != null) {
			SequenceManager.getInstance().s_eventTrigger(player.npcTarget.tag);
		}

		if (player.itemTarget != null) {
			// A type 4 target shows one of three hints chosen by isSolid, isLocked and its flag
			// bit; a type 5 target shows its name from nameTable. Both are suppressed while the
			// banner is shown.
			if (player.itemTarget.type == 4) {
				if (!GameScreen.showBanner) {
					Sprite item = player.itemTarget;
					SwitchSprite sw = (SwitchSprite) item;
					if (sw.isSolid) {
						TextBox.getInstance().showHint("上锁宝箱", 10);
						return;
					}

					if (!sw.isLocked) {
						TextBox.getInstance().showHint("宝箱", 10);
						return;
					}

					if (!GameDataLoader.flagBits[sw.tag]) {
						TextBox.getInstance().showHint("翡翠", 10);
						return;
					}
				}
			} else if (player.itemTarget.type == 5) {
				if (!GameScreen.showBanner) {
					TextBox.getInstance().showHint(GameDataLoader.nameTable[player.itemTarget.tag], 10);
					return;
				}
			}
		}

	}

	/**
	 * Keys are bit codes. 4096 and 8192 switch screen states and skip the rest; 512 starts a
	 * battle. Everything after is ignored while player.effects[1][0] is positive.
	 */
	private void handleInput() {
		if (KeyInput.consumeKey(4096) && !KeyInput.getInstance().pauseRequested) {
			GameScreen.getInstance().setState(2);
		} else if (KeyInput.consumeKey(8192)) {
			GameMenu.getInstance().reset();
			GameScreen.getInstance().setState(7);
		} else {
			if (KeyInput.consumeKey(512)) {
				GameScreen.getInstance().startBattle();
			}

			if (player.effects[1][0] <= 0) {
				if (KeyInput.consumeKey(1024) && !transformed && activeSlot != -1) {
					// A shown companion costs 200 energy to transform into; otherwise 100 energy
					// ends the transform and plays skill animation 0.
					if (battle != null && !battle.hidden) {
						if (energy >= 200) {
							energy -= 200;
							this.startTransform();
							this.setState((byte) 1);
						} else {
							GameScreen.getInstance().enqueueMessage(new short[]{0});
						}
					} else if (energy >= 100) {
						energy -= 100;
						this.endTransform();
						this.setState((byte) 3);
						this.skillAnimation.play((byte) 0);
					} else {
						GameScreen.getInstance().enqueueMessage(new short[]{0});
					}
				}

				switch (currentState) {
				case 0:
					// Keys 8, 4, 2, 1 map to directions 0 to 3, and the first held key wins.
					if (KeyInput.isKeyHeld(8)) {
						player.setDirection((byte) 0);
						player.changeAnim(player.getDirectionOffset((byte) 1));
						player.moveForward();
					} else if (KeyInput.isKeyHeld(4)) {
						player.setDirection((byte) 1);
						player.changeAnim(player.getDirectionOffset((byte) 1));
						player.moveForward();
					} else if (KeyInput.isKeyHeld(2)) {
						player.setDirection((byte) 2);
						player.changeAnim(player.getDirectionOffset((byte) 1));
						player.moveForward();
					} else if (KeyInput.isKeyHeld(1)) {
						player.setDirection((byte) 3);
						player.changeAnim(player.getDirectionOffset((byte) 1));
						player.moveForward();
					} else {
						player.changeAnim(player.getDirectionOffset((byte) 0));
					}

					if (KeyInput.isKeyHeld(16)) {
						boolean stay = true;
						if (player.itemTarget != null) {
							SwitchSprite obj;
							switch (player.itemTarget.type) {
								// An unopened chest either opens a purchase when solid, or spawns
								// rewards and sets its flag so it opens once.
								case 4:
									stay = false;
									if (!GameDataLoader.flagBits[player.itemTarget.tag]) {
										obj = (SwitchSprite) player.itemTarget;
										if (obj.isSolid) {
											GameScreen.getInstance().openPurchase(obj);
											return;
										}

										GameData.spawnRewards(obj.variant, obj);
										EffectPool.getInstance().addUnitEffect(obj, 6);
										GameDataLoader.flagBits[obj.tag] = true;
									}
									break;
								case 5:
									stay = false;
									SequenceManager.getInstance().s_objectTrigger(player.itemTarget.type, player.itemTarget.tag);
							}
						}

						// With no chest or object to use, the action key starts the action
						// animation in state 1.
						if (stay) {
							this.setState((byte) 1);
							return;
						} else {
							KeyInput.consumeKey(16);
						}
					} else {
						useQuickSlot();
					}

					return;
				case 1:
					KeyInput.getInstance().update();
					// When a runner finishes, the state returns to 0 and handleInput runs again in
					// the same call, so movement is not delayed.
					if (!animation.run()) {
						this.setState((byte) 0);
						this.handleInput();
					}
					break;
				case 2:
					if (!attackAnimation.run()) {
						this.setState((byte) 0);
						this.endAttack();
						this.handleInput();
					}
					break;
				case 3:
					if (!skillAnimation.run()) {
						this.setState((byte) 0);
						player.loadStats();
						this.handleInput();
					}
				}

			}
		}
	}

	/**
	 * Type 6 reports the value alone as message 5; other types send message 4 with type, id and
	 * value.
	 */
	public static void sendEvent(int type, int id, int value) {
		switch (type) {
			case 6:
				GameScreen.getInstance().enqueueMessage(new short[]{5, (short) value});
				break;
			default:
				GameScreen.getInstance().enqueueMessage(new short[]{4, (short) type, (short) id, (short) value});
		}
	}

	public final void setState(byte state) {
		currentState = state;
		switch (state) {
			case 1:
				this.playAction();
				return;
			case 2:
			default:
				break;
			case 3:
				if (skillAnimation == null) {
					skillAnimation = new ScriptRunner(player, 0);
				}
				break;
		}
	}

	public final void playAction() {
		animation.play((byte) 0);
	}

	/**
	 * Releases the previous runner and builds one from column 2 of the weapon row for the equipped
	 * type-1 item's id.
	 */
	public final void loadWeaponScript() {
		if (animation != null) {
			animation.release();
			animation = null;
		}
		if (GameData.weaponTable == null) {
			GameData.loadWeaponTable();
		}
		animation = new ScriptRunner(player, GameData.weaponTable[itemData[1][1]][2]);
	}

	/**
	 * A fresh runner per attack; endAttack releases it once state 2 finishes.
	 */
	public final void startAttack(int id) {
		attackAnimation = new ScriptRunner(player, id);
		attackAnimation.play((byte) 0);
		this.setState((byte) 2);
	}

	private void endAttack() {
		attackAnimation.release();
		attackAnimation = null;
	}

	/**
	 * Callers check that activeSlot is set and battle exists. The companion's petLevels row gives
	 * the player level from column 4 and the script from column 5, and the companion is hidden
	 * meanwhile. The counter is set after play.
	 */
	private void startTransform() {
		transformed = true;
		player.level = (byte) GameDataLoader.petLevels[slots[activeSlot][0]][4];
		player.initTitle();
		battle.setVisible(false);
		battle.flags = 0;
		player.loadStats();
		animation.release();
		animation = new ScriptRunner(player, GameDataLoader.petLevels[slots[activeSlot][0]][5]);
		animation.play((byte) 0);
		animation.registers[4] = 750;
	}

	/**
	 * Brings the companion back beside the player and rebuilds and plays the weapon script.
	 */
	public final void endTransform() {
		transformed = false;
		player.level = 0;
		player.releaseResources();
		player.setAnim(player.getDirectionOffset((byte) 0));
		if (battle != null) {
			battle.setVisible(true);
			battle.flags = 1;
			battle.setPosition(player.x, player.y);
		}

		player.loadStats();
		this.loadWeaponScript();
		animation.play((byte) 0);
	}

	/**
	 * Fills the first empty slot and does nothing when all four are taken; the first companion
	 * becomes active and is created hidden.
	 */
	public static void equipSlot(int id) {
		for(short slot = 0; slot < slots.length; ++slot) {
			if (slots[slot][0] == -1) {
				slots[slot][0] = id;
				slots[slot][1] = GameDataLoader.petLevels[id][6];
				if (activeSlot == -1) {
					activeSlot = slot;
					battle = new CharacterUnit();
					battle.init(slots[slot][0], player.team);
					battle.setVisible(false);
					battle.flags = 0;
				}

				return;
			}
		}

	}

	/**
	 * battle must already exist; effects on the old companion are removed before it is
	 * re-initialised as the new slot's unit.
	 */
	public static void selectSlot(int slot) {
		EffectPool.getInstance().removeFor(battle);
		activeSlot = (short) slot;
		battle.init(slots[activeSlot][0], player.team);
		battle.setVisible(false);
		battle.flags = 0;
	}

	// Key codes of the four quick slots.
	private static final short[] quickSlotKeys = new short[]{32, 64, 128, 256};
}

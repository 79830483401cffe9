/*
 * Loads static game tables from resource files and derives values from them. loadEffects and
 * loadWeaponTable read once and keep their result, while loadUnitTables rereads on every call.
 * Unit tables are indexed by type 1 to 5, then item index, then column. The other methods read
 * these columns to pick palette colours, build inventory records, compute prices and costs, and
 * spawn reward effects targeted at GameManager.player.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {
   public static short[][][] unitStats;
   public static short[][][] unitNames;
   public static final int[] palette = new int[]{0xFFFFFF, 2062620, 5583508, 16753922, 0};
   public static byte[][] weaponTable;
   public static byte[][][] effectData;

   public static void loadEffects() {
      // A non-null table counts as already loaded. An IOException during the read is ignored.
      if (effectData != null) {
         return;
      } else {
         DataInputStream in = new DataInputStream(KeyInput.getInstance().getClass().getResourceAsStream("/d/es.hy"));

         try {
            effectData = ImageTools.readByteArray3D(in, effectData);
            in.close();
         } catch (IOException e) {
         }

      }
   }

   public static void loadWeaponTable() {
      if (weaponTable != null) {
         return;
      } else {
         DataInputStream in = new DataInputStream(KeyInput.getInstance().getClass().getResourceAsStream("/d/we.hy"));

         try {
            weaponTable = ImageTools.readByteArray2D(in, weaponTable);
            in.close();
         } catch (IOException e) {
         }

      }
   }

   public static void loadUnitTables() {
      try {
         DataInputStream in = new DataInputStream(KeyInput.getInstance().getClass().getResourceAsStream("/d/i.hy"));
         // Slot 0 holds a one-element placeholder so that types 1 to 5 index directly. For each
         // type the file stores the name table, then the stat table.
         unitStats = new short[6][][];
         unitNames = new short[6][][];
         unitNames[0] = new short[][]{{0}};
         unitStats[0] = new short[][]{{0}};

         for(int i = 1; i < 6; ++i) {
            unitNames[i] = ImageTools.readShortArray2D(in, unitNames[i]);
            unitStats[i] = ImageTools.readShortArray2D(in, unitStats[i]);
         }

         in.close();
      } catch (IOException e) {
      }

   }

   public static int colorOf(int type, int index) {
      switch(type) {
      case 9:
         // Type 9 takes its palette index from petLevels column 2. Every other type takes it from
         // stat column 3, so a value of 2 selects palette[2].
         return palette[GameDataLoader.petLevels[index][2]];
      default:
         return palette[unitStats[type][index][3]];
      }
   }

   public static void spawnRewards(int stage, Sprite origin) {
      int count = 0;

      for(int i = 0; i < GameDataLoader.rewardTables[stage].length; ++i) {
         int roll;
         // Column 3 is a chance out of 1000: the entry drops when roll, drawn from 0 to 999, is
         // below it, so 250 drops a quarter of the time.
         if ((roll = ImageTools.randomInt(0, 999)) < GameDataLoader.rewardTables[stage][i][3]) {
            int distance = ImageTools.randomInt(10, 20);
            int angle = ImageTools.randomInt(0, 359);
            short frame = GameDataLoader.rewardTables[stage][i][0] == 6 ? 1 : unitStats[GameDataLoader.rewardTables[stage][i][0]][GameDataLoader.rewardTables[stage][i][1]][0];
            // The effect starts 10 to 20 units from origin in a random direction, with the sine
            // and cosine products shifted right by 10. Its duration 14 + 4i grows with the table
            // row, giving 14 for row 0 and 22 for row 2.
            Bullet effect;
            (effect = EffectPool.getInstance().acquire()).init(GameMenu.spriteSheet, frame, -1, 0, 0, origin.x + (distance * ImageTools.cosine(angle) >> 10), origin.y + (distance * ImageTools.sine(angle) >> 10), 14 + (i << 2), 0);
            effect.target = GameManager.player;
            effect.setMode(3, -1, 2, 0, 0);
            // Amount grows with the roll as base*roll/chance + base, so it runs from base up to
            // just under twice base. Base 10, chance 500 and roll 250 give 10*250/500 + 10 = 15.
            int amount = GameDataLoader.rewardTables[stage][i][2] * roll / GameDataLoader.rewardTables[stage][i][3] + GameDataLoader.rewardTables[stage][i][2];
            // The same amount goes into the inventory and onto the effect through setEvent.
            GameManager.getInstance().addInventoryItem(newUnit(GameDataLoader.rewardTables[stage][i][0], GameDataLoader.rewardTables[stage][i][1], amount));
            effect.setEvent(GameDataLoader.rewardTables[stage][i][0], GameDataLoader.rewardTables[stage][i][1], amount);
         }
      }

   }

   /**
    * Record layout is type, index, amount, 0, then stat column 4. The array also gets that many
    * extra trailing slots, except for types 5 and 6. Column 4 = 2 gives a length of 7 with unit[4]
    * = 2.
    */
   public static short[] newUnit(int type, int index, int amount) {
      short[] unit;
      (unit = new short[5 + (type == 5 ? 0 : (type == 6 ? 0 : unitStats[type][index][4]))])[0] = (short)type;
      unit[1] = (short)index;
      unit[2] = (short)amount;
      unit[3] = 0;
      unit[4] = type == 6 ? 0 : unitStats[type][index][4];
      return unit;
   }

   public static int costOf(int type, int base, int level) {
      switch(type) {
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
         // Types 7 to 11 add a quarter of base per level, so base 40 at level 3 is 40 + 30 = 70.
         // Other types add 3 per level.
         return base + (base * level >> 2);
      default:
         return base + 3 * level;
      }
   }

   public static int priceOf(int type, int index, int level) {
      // Level 2 with column 3 = 1 and column 1 = 20 gives 800 + 1600 + 300 = 2700.
      return level * level * level * 100 + 800 * (unitStats[type][index][3] + 1) + 15 * unitStats[type][index][1];
   }

   public static int upgradeCost(int type, int index, int level) {
      // At level 1 the first term is zero, leaving only 200 times (column 3 + 1).
      return 120 * (level - 1) * (level - 1) + 200 * (unitStats[type][index][3] + 1);
   }
}

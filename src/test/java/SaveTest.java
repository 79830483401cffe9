/*
 * Checks saving and loading in two ways: through the system menu followed by continuing from the
 * main menu, and as a direct saveSlot and loadSlot round trip. Setup starts one new game that both
 * tests share. The first test saves, alters gold, stage and position, then continues slot 1 and
 * expects the saved values back. The second test gives every saved part a non-default value and
 * keeps a deep copy of it. It then replaces each array with a fresh empty one, reads the record
 * back and compares deep equality.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving (system menu, RMS records) and continuing from the main menu. */
public class SaveTest {

    @BeforeClass
    public static void play() {
        InGame.newGame();
    }

    /**
     * Reads a private int field of the main menu by reflection through GameHost.
     */
    private static int mainMenu(String field) {
        return GameHost.intField(MainMenu.getInstance(), field);
    }

    @Test
    public void saveFromSystemMenuThenContinueRestoresTheGame() {
        // A known place, checked again after continuing.
        InGame.place(88, 300);
        int gold = GameManager.gold;
        int stage = GameDataLoader.stageNumber;
        // The right soft key opens the system menu (state 7); one step down then fire selects
        // save, which asks for confirmation on screen 1.
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals("the system menu", 7, GameScreen.state);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE); // save
        assertEquals(1, GameMenu.getInstance().screen);
        GameHost.press(GameHost.FIRE); // yes
        assertTrue("saved", GameScreen.showMessage);
        GameHost.press(GameHost.FIRE);
        assertEquals(0, GameMenu.getInstance().screen);

        // what a save must bring back
        InGame.frozen(() -> {
            // Each change is made after the save, so only the stored record can bring the old
            // values back.
            GameManager.gold = gold + 777;
            GameDataLoader.progressLevel = 1;
            GameManager.player.setPosition(168, 408);
        });

        // back to the title, then continue slot 1
        GameHost.press(GameHost.DOWN);
        // Three more steps down from the save entry reach the entry whose confirmation is screen
        // 4, which leads back to the title.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(4, GameMenu.getInstance().screen);
        GameHost.press(GameHost.FIRE);
        assertSame(MainMenu.getInstance(), KeyInput.getInstance().screen);
        GameHost.press(GameHost.FIRE); // new game / continue
        assertEquals(1, mainMenu("state"));
        GameHost.press(GameHost.FIRE); // slot 1 holds the save
        assertEquals("continue or new game", 1, mainMenu("subState"));
        GameHost.press(GameHost.FIRE); // continue
        assertSame(GameScreen.getInstance(), KeyInput.getInstance().screen);
        // Waits until play resumes before reading the restored state.
        InGame.toPlay();

        assertEquals(gold, GameManager.gold);
        assertEquals(stage, GameDataLoader.stageNumber);
        assertEquals(88, GameManager.player.x);
        assertEquals(300, GameManager.player.y);
    }

    @Test
    public void slotRecordRoundTripKeepsEveryField() {
        // Distinct, non-default values in every saved part, so a load that only restores defaults
        // cannot pass.
        InGame.frozen(() -> {
            GameDataLoader.flagBytes[50] = 7;
            GameDataLoader.flagBits[11] = true;
            GameDataLoader.unlockFlags[1] = true;
            GameManager.slots[0] = new int[] { 0, 3, 0 };
            GameManager.learnedSkills = 2;
            GameManager.exp = 33;
            GameManager.gold = 4321;
            GameManager.inventory[1][0][5] = 2; // a gem in the blade's first socket
            GameScreen.slotEntries[0] = new short[] { 1, 1, 100, 120 };
            GameManager.setEquipped(2, 5, 2);
        });
        // These are copies, not references, so the comparison uses values taken before the save,
        // even if save or load writes into the arrays in place.
        byte[] flags = GameDataLoader.flagBytes.clone();
        boolean[] bits = GameDataLoader.flagBits.clone();
        boolean[] unlocked = GameDataLoader.unlockFlags.clone();
        int[][] slots = copy(GameManager.slots);
        short[][] equipped = copy(GameManager.equipped);
        short[][] worn = copy(GameManager.itemData);
        short[][][] bag = new short[GameManager.inventory.length][][];
        for (int i = 0; i < bag.length; i++) {
            bag[i] = copy(GameManager.inventory[i]);
        }
        byte[] skills = GameManager.skillLevels.clone();
        short[][] marks = copy(GameScreen.slotEntries);
        int hp = GameManager.player.hp;
        int x = GameManager.player.x;
        int y = GameManager.player.y;

        // A lambda can only read effectively final locals, so the two results are written into an
        // array.
        boolean[] ok = new boolean[2];
        InGame.frozen(() -> {
            ok[0] = GameDataLoader.getInstance().saveSlot("zsly_2");
            // change all of it, then read the record back
            GameDataLoader.flagBytes = new byte[256];
            // Fresh, empty arrays of different shapes prove that the load rebuilds them from the
            // record.
            GameDataLoader.flagBits = new boolean[250];
            GameDataLoader.unlockFlags = new boolean[10];
            GameManager.slots = new int[4][3];
            GameManager.equipped = new short[4][3];
            GameManager.itemData = new short[5][4];
            GameManager.inventory = new short[7][1][3];
            GameManager.skillLevels = new byte[skills.length];
            GameScreen.slotEntries = new short[5][4];
            GameManager.learnedSkills = 0;
            GameManager.exp = 0;
            GameManager.gold = 0;
            GameManager.player.hp = 1;
            GameDataLoader.levelStats[1] = new short[3];
            GameDataLoader.progressLevel = 1;
            // The && stops at the first record that fails to load, so the second record is read
            // only if the first succeeds.
            ok[1] = GameDataLoader.getInstance().loadSlot("zsly_2")
                    && GameDataLoader.getInstance().loadSlot("zsly_lv");
        });
        assertTrue("saved", ok[0]);
        assertTrue("read back", ok[1]);
        assertArrayEquals(flags, GameDataLoader.flagBytes);
        assertArrayEquals(bits, GameDataLoader.flagBits);
        assertArrayEquals(unlocked, GameDataLoader.unlockFlags);
        assertArrayEquals(slots, GameManager.slots);
        assertArrayEquals(equipped, GameManager.equipped);
        assertArrayEquals(worn, GameManager.itemData);
        assertArrayEquals(bag, GameManager.inventory);
        assertArrayEquals(skills, GameManager.skillLevels);
        assertArrayEquals(marks, GameScreen.slotEntries);
        assertEquals(2, GameManager.learnedSkills);
        assertEquals(33, GameManager.exp);
        assertEquals(4321, GameManager.gold);
        assertEquals(hp, GameManager.player.hp);
        // A load sets the start place from the saved position; the hero is not moved.
        assertEquals("the start place is the saved one", x, GameDataLoader.startX);
        assertEquals(y, GameDataLoader.startY);
        // progressLevel was set to 1 above, so 0 proves it came from the record.
        assertEquals(0, GameDataLoader.progressLevel);
        // the slot list of the main menu: used, stage, hero level
        assertArrayEquals(new short[] { 1, 0, (short) GameManager.heroLevel }, GameDataLoader.levelStats[1]);
    }

    /**
     * Clones each row; cloning only the outer array would share the rows with the live data.
     */
    private static short[][] copy(short[][] a) {
        short[][] c = new short[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i].clone();
        }
        return c;
    }

    /**
     * The same row-by-row copy for int arrays.
     */
    private static int[][] copy(int[][] a) {
        int[][] c = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i].clone();
        }
        return c;
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game menus (left soft key) and the system menu (right soft key) of a running game:
 * shop, equipment, selling, skill upgrades, and the billing offer the system menu makes.
 */
public class MenuTest {

    @BeforeClass
    public static void play() {
        InGame.newGame();
    }

    /** Leaves whatever a failed test left open, so the next one starts in play. */
    @After
    public void leaveMenus() {
        for (int i = 0; i < 8 && GameScreen.state != 1; i++) {
            GameHost.press(GameHost.SOFT_RIGHT);
        }
    }

    private static int menu(String field) {
        return GameHost.intField(GameMenu.getInstance(), field);
    }

    /** Opens the in-game menu and the page of the given tab (0 status .. 6 shop) by keys. */
    private static void openPage(int tab, int arrow, int presses) {
        assertEquals("in play", 1, GameScreen.state);
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals("the in-game menu", 2, GameScreen.state);
        for (int i = 0; i < presses; i++) {
            GameHost.press(arrow);
        }
        assertEquals(tab, GameMenu.getInstance().tab);
        GameHost.press(GameHost.FIRE);
        assertEquals(tab + 1, GameMenu.getInstance().screen);
    }

    /** Backs out of any menu page with the right soft key, to play. */
    private static void backToPlay() {
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 6, () -> GameScreen.state == 1);
    }

    private static void closeMessage() {
        assertTrue("a message shows", GameScreen.showMessage);
        GameHost.press(GameHost.FIRE);
    }

    private static int potions() {
        return GameManager.getItemCount(5, 1);
    }

    @Test
    public void shopBuySpendsGoldAndAddsTheItem() {
        // Guards the assumption that the shop's first goods entry is the potion.
        assertArrayEquals("the first goods: the potion", new byte[] { 5, 1, 1 }, GameDataLoader.shopItems[0][0]);
        int gold = GameManager.gold;
        int count = potions();
        openPage(6, GameHost.LEFT, 1);
        GameHost.press(GameHost.FIRE); // the potion
        assertEquals("the amount choice", 1, GameMenu.getInstance().subState);
        GameHost.press(GameHost.RIGHT); // two of them
        GameHost.press(GameHost.FIRE);
        // Buying costs unitStats[5][1][2] * 20 per item; at 40 per potion, two cost 80.
        assertEquals(gold - 2 * GameData.unitStats[5][1][2] * 20, GameManager.gold);
        assertEquals(count + 2, potions());
        closeMessage();
        assertEquals("back to the goods", 0, GameMenu.getInstance().subState);
        backToPlay();
    }

    @Test
    public void shopRefusesABuyWithoutEnoughGold() {
        int before = GameManager.gold;
        // The gold is restored in finally so later tests keep their money.
        InGame.frozen(() -> GameManager.gold = 10);
        try {
            refuseABuy();
        } finally {
            InGame.frozen(() -> GameManager.gold = before);
        }
    }

    private static void refuseABuy() {
        int count = potions();
        // The copy proves afterwards that no SMS order was sent.
        byte[] sent = SmsOrder.sentCounts.clone();
        openPage(6, GameHost.LEFT, 1);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE); // one potion costs 40
        assertEquals(10, GameManager.gold);
        assertEquals(count, potions());
        closeMessage(); // "not enough gold", then the billing offer
        assertTrue("the offer shows", GameScreen.showAlert);
        // Declining the offer returns to the goods list on the shop screen, 7.
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals("back to the goods", 0, GameMenu.getInstance().subState);
        assertEquals(7, GameMenu.getInstance().screen);
        assertEquals(10, GameManager.gold);
        assertArrayEquals(sent, SmsOrder.sentCounts);
        backToPlay();
    }

    @Test
    public void equippingTheBladeChangesTheHerosStats() {
        // itemData[1][1] holds the worn weapon; 0 is the iron sword.
        assertEquals("the iron sword is worn", 0, GameManager.itemData[1][1]);
        int attack = GameManager.player.getStat((byte) 8);
        int crit = GameManager.player.getStat((byte) 2);
        openPage(1, GameHost.RIGHT, 1);
        GameHost.press(GameHost.DOWN); // the weapons in the bag: the green blade
        assertEquals(1, GameMenu.getInstance().subState);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE); // equip
        assertEquals("the blade is worn", 1, GameManager.itemData[1][1]);
        // The blade's +12 replaces the sword's +5, a net gain of 7.
        assertEquals("blade +12 attack instead of the sword's +5", attack + 7, GameManager.player.getStat((byte) 8));
        assertEquals("blade +5 crit", crit + 5, GameManager.player.getStat((byte) 2));
        assertEquals("the sword went to the bag", 1, GameManager.getItemCount(1, 0));
        assertEquals(0, GameManager.getItemCount(1, 1));
        closeMessage();
        backToPlay();
    }

    @Test
    public void itemsPageShowsTheFourWornSlotsAndTheQuestLogTheQuestTheTalkGives() {
        openPage(1, GameHost.RIGHT, 1);
        for (int t = 0; t < 4; t++) { // the top cursor over the worn sword, robe, pendant and ring
            assertEquals(t, menu("cursor"));
            assertEquals("worn slot " + t, t + 1, GameManager.itemData[t + 1][0]);
            GameHost.press(GameHost.RIGHT); // the game loop runs on: the slot was drawn
        }
        backToPlay();
        InGame.place(88, 256); // below the villager: walk up into the talk
        KeyInput.getInstance().keyPressed(GameHost.UP);
        GameHost.waitFor(() -> GameScreen.state == 6);
        KeyInput.getInstance().keyReleased(GameHost.UP);
        GameHost.pressUntil(GameHost.FIRE, 30, () -> GameScreen.state == 1); // the texts, "愿意" (the first answer), the rewards
        // Flag byte 101 is 1 once the talk's rewards were given.
        assertEquals("the rewards were given", 1, GameDataLoader.flagBytes[101]);
        openPage(4, GameHost.LEFT, 3);
        assertEquals("the quest log lists the quest", 1, menu("count"));
        assertEquals("in progress", 1, GameDataLoader.flagBytes[1]);
        backToPlay();
    }

    @Test
    public void sellingAddsGoldAndRemovesTheItem() {
        int gold = GameManager.gold;
        int count = potions();
        assertTrue(count >= 2);
        int place = 0;
        // Finds the bag position of the first potion; the assertion above makes sure one exists.
        while (GameManager.inventory[5][place][1] != 1) {
            place++;
        }
        openPage(1, GameHost.RIGHT, 1);
        GameHost.press(GameHost.LEFT); // the consumables
        assertEquals(4, menu("cursor"));
        GameHost.press(GameHost.DOWN);
        for (int i = 0; i < place; i++) {
            GameHost.press(GameHost.RIGHT);
        }
        GameHost.press(GameHost.FIRE); // the potion: use, quick slot, sell
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE); // sell
        assertEquals(9, GameMenu.getInstance().subState);
        GameHost.press(GameHost.RIGHT); // two of them
        GameHost.press(GameHost.FIRE);
        // Selling pays unitStats[5][1][2] * 5 per item, a quarter of the price; two potions at 40
        // bring 20.
        assertEquals(gold + 2 * GameData.unitStats[5][1][2] * 5, GameManager.gold);
        assertEquals(count - 2, potions());
        closeMessage();
        backToPlay();
    }

    @Test
    public void skillUpgradeSpendsGoldAndRaisesTheLevel() {
        int gold = GameManager.gold;
        int level = GameManager.skillLevels[0];
        openPage(2, GameHost.RIGHT, 2);
        assertEquals("the upgrade column", 1, menu("column"));
        GameHost.press(GameHost.FIRE); // flame slash: upgrade?
        assertEquals(2, GameMenu.getInstance().subState);
        GameHost.press(GameHost.FIRE); // yes
        // An upgrade costs the current level times tileFlags[0][7].
        assertEquals(gold - level * GameDataLoader.tileFlags[0][7], GameManager.gold);
        closeMessage();
        assertEquals(level + 1, GameManager.skillLevels[0]);
        backToPlay();
    }

    @Test
    public void systemMenuPurchaseOpensTheOfferAndReturnsToTheMenu() {
        int gold = GameManager.gold;
        byte[] sent = SmsOrder.sentCounts.clone();
        GameHost.press(GameHost.SOFT_RIGHT);
        // State 7 is the system menu, opened with the right soft key from play.
        assertEquals("the system menu", 7, GameScreen.state);
        GameHost.press(GameHost.FIRE); // its first item: the purchase
        assertEquals(5, GameMenu.getInstance().screen);
        // From the purchase page the left soft key returns to the system menu (screen 0) with no
        // gold or SMS change.
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals("back to the system menu", 0, GameMenu.getInstance().screen);
        assertEquals(7, GameScreen.state);
        assertEquals(gold, GameManager.gold);
        assertArrayEquals(sent, SmsOrder.sentCounts);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(1, GameScreen.state);
    }
}

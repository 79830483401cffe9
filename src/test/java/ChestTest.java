/*
 * Plays stage 0's two chests through the hosted game's keys. Each test first clears flag bits 10
 * and 11 so that both chests start closed. The hero then walks up until a chest's body stops him
 * and presses FIRE. The tests check the plain chest's one-time gold and potions, the locked chest
 * sold for 480 gold, and the refusal without enough gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0's chests: the plain one (flag bit 10) and the locked one sold for gold (flag bit 11, 480 gold). */
public class ChestTest {

    @BeforeClass
    public static void inPlay() {
        InGame.playing();
    }

    @Before
    public void closedChests() {
        // The flags are cleared on the stopped loop, so no frame sees one flag changed and the
        // other not.
        InGame.frozen(() -> {
            GameDataLoader.flagBits[10] = false;
            GameDataLoader.flagBits[11] = false;
        });
    }

    /** Walks up to the chest at (x,200) from below, until its body stops the hero. */
    private static void walkUpTo(int x) {
        InGame.place(x, 240);
        InGame.hold(GameHost.UP, 12);
        // Starting at y 240 and holding UP for 12 frames, the hero must end at y 212 below the
        // chest, or the FIRE presses that follow would miss it.
        assertEquals("stopped by the chest", 212, GameManager.player.y);
    }

    private static int greenBlades() {
        int n = 0;
        for (short[] item : GameManager.inventory[1]) {
            // Counts the entries of inventory[1] whose first two values are both 1, the kind the
            // locked chest gives.
            n += item[0] == 1 && item[1] == 1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void openingTheChestGivesItsGoldAndPotionsOnce() {
        walkUpTo(232);
        int gold = GameManager.gold;
        int potions = GameManager.getItemCount(5, 1);
        InGame.hold(GameHost.FIRE, 3);
        assertTrue("flag set", GameDataLoader.flagBits[10]);
        int got = GameManager.gold - gold;
        assertTrue("100..200 gold: " + got, got >= 100 && got <= 200);
        int more = GameManager.getItemCount(5, 1) - potions;
        assertTrue("2..4 potions: " + more, more >= 2 && more <= 4);

        // A second FIRE on the opened chest must add nothing, because flag bit 10 is already set.
        InGame.hold(GameHost.FIRE, 3);
        assertEquals("opened: nothing more", gold + got, GameManager.gold);
        assertEquals(potions + more, GameManager.getItemCount(5, 1));
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void theLockedChestIsBoughtWithEnoughGold() {
        walkUpTo(264);
        // 2000 is above the 480 price, so the purchase leaves exactly 1520.
        InGame.frozen(() -> GameManager.gold = 2000);
        int blades = greenBlades();
        InGame.hold(GameHost.FIRE, 2);
        assertEquals("the price question", 3, GameScreen.state);
        InGame.tap(GameHost.FIRE); // yes
        assertEquals(1, GameScreen.state);
        assertEquals(2000 - 480, GameManager.gold);
        assertTrue(GameDataLoader.flagBits[11]);
        assertEquals("its green blade", blades + 1, greenBlades());
    }

    @Test
    public void withoutEnoughGoldTheLockedChestOffersBillingAndStaysShutUnpaid() {
        walkUpTo(264);
        // 100 is below the 480 price, so the yes answer leads to the not-enough-gold message and
        // then the offer.
        InGame.frozen(() -> GameManager.gold = 100);
        int blades = greenBlades();
        InGame.hold(GameHost.FIRE, 2);
        assertEquals(3, GameScreen.state);
        InGame.tap(GameHost.FIRE); // yes
        assertTrue("not enough gold", GameScreen.showMessage);
        InGame.tap(GameHost.FIRE);
        assertTrue("the billing stand-in is open", GameScreen.showAlert);
        assertEquals(3, GameScreen.state);
        // Answering the offer unpaid closes it and returns to play with gold, the flag and the
        // blades unchanged.
        InGame.tap(GameHost.FIRE); // it answers unpaid and closes
        assertFalse(GameScreen.showAlert);
        assertEquals(1, GameScreen.state);
        assertEquals(100, GameManager.gold);
        assertFalse(GameDataLoader.flagBits[11]);
        assertEquals(blades, greenBlades());
    }
}

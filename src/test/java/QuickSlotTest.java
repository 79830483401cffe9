/*
 * Exercises the quick-slot keys during play: key 1 uses a potion, key 3 starts a skill, and the
 * star key first summons the pet and then transforms the hero with it. The class setup puts the
 * game in play once and places the hero, so every test shares that one running game and its state.
 * Each test changes state only inside InGame.frozen, sends keys through InGame.tap, then reads the
 * static game fields directly. After each test, any transformation still running is ended so the
 * next test starts with the hero at his own level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The quick slots (key 1: a potion, key 3: a skill, from /d/init.hy) and the pet on the * key. */
public class QuickSlotTest {

    /**
     * Key codes are the characters themselves, compared as ints with the key events.
     */
    private static final int POTION_KEY = '1', SKILL_KEY = '3', STAR = '*';

    @BeforeClass
    public static void inPlay() {
        InGame.playing();
        InGame.place(200, 400); // away from the soldier
    }

    @After
    public void endTheTransformation() {
        // The star test normally waits for the form to end; if it fails first, this keeps the hero
        // transformed from leaking into the next test.
        if (GameManager.transformed) {
            InGame.frozen(() -> GameManager.getInstance().endTransform());
        }
    }

    private static Hero hero() {
        return GameManager.player;
    }

    @Test
    public void thePotionSlotHealsAndUsesThePotionUp() {
        InGame.frozen(() -> {
            // Leaves exactly one potion: with 5 held, 4 are removed.
            GameManager.getInstance().removeItem(5, 1, GameManager.getItemCount(5, 1) - 1); // the last one
            hero().hp = 40;
        });
        InGame.tap(POTION_KEY);
        // 40 plus the potion's 50 gives 90, and the count drops to zero.
        assertEquals("a potion heals 50", 90, hero().hp);
        assertEquals(0, GameManager.getItemCount(5, 1));

        InGame.frozen(() -> hero().hp = 40);
        InGame.tap(POTION_KEY);
        // With no potion left the tap does nothing, so hp stays at 40.
        assertEquals("none left", 40, hero().hp);
        // Puts potions back for any later test that needs them.
        InGame.frozen(() -> GameManager.getInstance().addInventoryItem(GameData.newUnit(5, 1, 5)));
    }

    @Test
    public void theSkillSlotCostsEnergyAndWaitsForItsCooldown() {
        // 200 is enough for the skill, so only the cooldown and energy checks below can refuse it.
        InGame.frozen(() -> GameManager.energy = 200);
        InGame.tap(SKILL_KEY);
        assertEquals("the skill's action plays", 3, GameManager.currentState);
        // The cost comes from the data table; the range below allows up to 5 energy gained during
        // the tap's frames, so with a cost of 30 energy must be 170 to 175.
        int cost = GameDataLoader.tileFlags[0][4];
        assertTrue("energy " + GameManager.energy, GameManager.energy >= 200 - cost && GameManager.energy <= 205 - cost);
        assertTrue("cooling down", GameManager.equipped[1][2] > 0);

        // Waits for the action to end, so the second refusal comes from the cooldown and not from
        // the running action.
        GameHost.waitFor(() -> GameManager.currentState == 0);
        int energy = GameManager.energy;
        InGame.tap(SKILL_KEY);
        assertEquals("refused while cooling down", 0, GameManager.currentState);
        assertTrue(GameManager.energy >= energy);

        InGame.frozen(() -> {
            // Clearing the cooldown leaves too little energy as the only reason left to refuse.
            GameManager.equipped[1][2] = 0;
            GameManager.energy = 10;
        });
        InGame.tap(SKILL_KEY);
        assertEquals("refused without the energy", 0, GameManager.currentState);
        assertEquals(0, GameManager.equipped[1][2]);
        assertTrue(GameManager.energy >= 10 && GameManager.energy < cost);
    }

    @Test
    public void starSummonsThePetAndStarAgainTransformsTheHeroForAWhile() {
        InGame.frozen(() -> {
            // Equips slot 0 when no pet is equipped, so the test does not depend on the stage 0
            // talk having run.
            if (GameManager.activeSlot == -1) {
                GameManager.equipSlot(0); // the pet the talk on stage 0 gives
            }
            // Hidden means not summoned, so the next star key is a summon attempt.
            GameManager.battle.setVisible(false); // not out (setVisible(false) hides)
            GameManager.energy = 50;
        });
        InGame.tap(STAR);
        assertTrue("100 energy needed", GameManager.battle.hidden);

        InGame.frozen(() -> GameManager.energy = 200);
        InGame.tap(STAR);
        assertFalse("summoned", GameManager.battle.hidden);
        assertEquals(1, GameManager.battle.flags);
        assertEquals("beside the hero", hero().x, GameManager.battle.x);
        // A summon costs 100: from 200 at most 105 is left, allowing for a little energy gained in
        // the meantime.
        assertTrue(GameManager.energy <= 105);
        assertFalse(GameManager.transformed);

        // With the pet already out, star means transform, which needs 200.
        InGame.frozen(() -> GameManager.energy = 150);
        InGame.tap(STAR);
        assertFalse("200 energy needed", GameManager.transformed);

        InGame.frozen(() -> GameManager.energy = 200);
        InGame.tap(STAR);
        assertTrue("transformed", GameManager.transformed);
        // While transformed the hero takes the level from the pet's data row; the level returns to
        // 0 once the form ends.
        assertEquals(GameDataLoader.petLevels[0][4], hero().level);
        assertTrue("the pet merged into him", GameManager.battle.hidden);
        assertTrue(GameManager.energy <= 5);

        // the form lasts 750 frames (animation register 4); shortened here, it ends by itself
        InGame.frozen(() -> GameManager.getInstance().animation.registers[4] = 5);
        // The shortened counter runs out within a few frames and ends the form without a key.
        GameHost.waitFor(() -> !GameManager.transformed);
        assertEquals(0, hero().level);
        assertFalse("the pet is back out", GameManager.battle.hidden);
    }
}

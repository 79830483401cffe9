/*
 * Fights on stage 0 with the hero and the stage's soldier (the actor of type 7). faceTheSoldier
 * puts the soldier at full hp, holds him still and stands the hero below him. Other tests set
 * stats on the stopped loop to make the damage exact, or call GameManager's experience rule
 * directly. One test drops the hero's hp under 30% to see the automatic potion. The last fills the
 * stage beyond its room and checks that the soldier still finds the pet. Stats, items and actors
 * changed by a test are put back afterwards where the test restores them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fighting on stage 0: hits, experience and levels, the damage rule, the automatic potion, the enemies' target. */
public class FightTest {

    private static Character soldier;

    @BeforeClass
    public static void inPlay() {
        InGame.playing();
        // If several actors had type 7, the last one found would be kept.
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i].type == 7) {
                soldier = (Character) GameScreen.actors[i];
            }
        }
    }

    private static Hero hero() {
        return GameManager.player;
    }

    /** The soldier alive at (120,200) and held still (as a hit's hold effect does); the hero just below, facing him. */
    private static void faceTheSoldier() {
        InGame.place(120, 220);
        InGame.frozen(() -> {
            soldier.setPosition(120, 200);
            soldier.hp = soldier.getStat((byte) 7);
            // A large effect count keeps the soldier still for the whole test, as a hit's hold
            // effect does.
            soldier.effects[1][0] = 30000;
        });
    }

    @Test
    public void hitsLowerTheSoldiersHpAndKillingHimGivesExperienceAndALevel() {
        faceTheSoldier();
        int full = soldier.hp;
        int level = GameManager.heroLevel;
        // One point short of the threshold, so the kill's experience must raise exactly one level.
        InGame.frozen(() -> GameManager.exp = GameManager.expToNextLevel() - 1);

        // Up to five presses, since a single hit may be dodged.
        GameHost.pressUntil(GameHost.FIRE, 5, () -> soldier.hp < full); // he may dodge one (3%)
        assertTrue(soldier.hp > 0);
        GameHost.pressUntil(GameHost.FIRE, 20, () -> soldier.hp == 0);
        // Experience is paid only when the combo ends, so the level is still the old one right
        // after the kill.
        assertEquals("not paid before the combo ends", level, GameManager.heroLevel);

        GameHost.waitFor(() -> GameManager.heroLevel == level + 1);
        assertTrue(GameManager.exp < GameManager.expToNextLevel());
        assertEquals("a new level refills hp", hero().getStat((byte) 7), hero().hp);
    }

    @Test
    public void damageIsAttackSquaredOverAttackPlusDefenceAndADodgeTakesNone() {
        faceTheSoldier();
        int attack = hero().getStat((byte) 8);
        InGame.frozen(() -> {
            hero().stats[2] = 0; // no critical hits
            soldier.stats[1] = 0; // no dodging
            // With defence equal to attack the rule gives attack² / (2 · attack) = attack / 2;
            // attack 40 gives 1600 / 80 = 20, accepted from 17 to 23.
            soldier.stats[11] = attack; // defence = attack: half the attack, +-15%
        });
        try {
            int before = soldier.hp;
            GameHost.press(GameHost.FIRE);
            GameHost.waitFor(() -> GameManager.currentState == 0);
            int base = attack * attack / (attack + attack);
            int damage = before - soldier.hp;
            assertTrue("damage " + damage + " of " + base, damage >= base * 85 / 100 && damage <= base * 115 / 100);

            // Each press waits for currentState 0, so both attacks have finished before hp is
            // compared.
            InGame.frozen(() -> soldier.stats[1] = 100); // a sure dodge
            int left = soldier.hp;
            GameHost.press(GameHost.FIRE);
            GameHost.waitFor(() -> GameManager.currentState == 0);
            GameHost.press(GameHost.FIRE);
            GameHost.waitFor(() -> GameManager.currentState == 0);
            assertEquals(left, soldier.hp);
        } finally {
            InGame.frozen(() -> {
                hero().loadStats();
                soldier.stats[1] = GameDataLoader.enemyStats[soldier.tag][2];
                soldier.stats[11] = ImageTools.offsetProduct(GameDataLoader.enemyStats[soldier.tag][12], soldier.xp);
            });
        }
    }

    @Test
    public void experienceLevelsUpAtEachThresholdAndKeepsTheRest() {
        // Run on the stopped loop so that no kill or hit changes exp between the checks.
        InGame.frozen(() -> {
            GameManager.heroLevel = 1;
            GameManager.exp = 0;
            GameManager.addExperience(24);
            assertEquals(1, GameManager.heroLevel);
            // The threshold at level L is 10·L² + 15·L: 25 at level 1, 70 at 2 and 135 at 3.
            GameManager.addExperience(1); // 10 * 1 * 1 + 15 * 1 = 25
            assertEquals(2, GameManager.heroLevel);
            assertEquals(0, GameManager.exp);
            // 210 at level 2: 70 reaches level 3 with 140 left, then 135 reaches level 4 with 5
            // left.
            GameManager.addExperience(70 + 135 + 5); // levels 2 and 3 need 70 and 135: two levels at once
            assertEquals(4, GameManager.heroLevel);
            assertEquals(5, GameManager.exp);
            // A negative amount clamps exp at zero and never lowers the level.
            GameManager.addExperience(-100);
            assertEquals("never below zero", 0, GameManager.exp);
            assertEquals(4, GameManager.heroLevel);
        });
    }

    @Test
    public void belowThirtyPercentHealthThePotionIsDrunkByItselfAndWithoutOneNothingHappens() {
        InGame.place(200, 400); // away from the soldier
        int potions = GameManager.getItemCount(5, 1);
        int jade = GameManager.getItemCount(5, 0);
        int gems = GameManager.getItemCount(5, 2);
        // One below 30% of the hp stat, for example 200 gives 60 - 1 = 59.
        int low = hero().getStat((byte) 7) * 3 / 10 - 1;
        InGame.frozen(() -> hero().hp = low);
        GameHost.waitFor(() -> hero().hp != low); // checked every 50 frames
        assertEquals("a potion heals 50", low + 50, hero().hp);
        assertEquals(potions - 1, GameManager.getItemCount(5, 1));
        assertEquals("jade is not drunk", jade, GameManager.getItemCount(5, 0));
        assertEquals("gems are not drunk", gems, GameManager.getItemCount(5, 2));

        InGame.frozen(() -> {
            // Removes every potion left after the first was drunk.
            GameManager.getInstance().removeItem(5, 1, potions - 1);
            hero().hp = low;
        });
        // Sixty frames exceed the 50-frame check period, so at least one check finds no potion to
        // drink.
        GameHost.frames(60);
        assertEquals(low, hero().hp);
        assertEquals(jade, GameManager.getItemCount(5, 0));
        assertEquals(gems, GameManager.getItemCount(5, 2));
        // Puts back the original potion count for the other tests.
        InGame.frozen(() -> GameManager.getInstance().addInventoryItem(GameData.newUnit(5, 1, potions)));
    }

    @Test
    public void moreActorsThanTheStageHasRoomForAreSortedAndAfterARemovalTheSoldierStillFindsThePet() {
        // Ten new units in all, the first and nine more, together with the pet, overfill the
        // stage's room for actors.
        CharacterUnit first = new CharacterUnit();
        CharacterUnit[] more = new CharacterUnit[9];
        for (int i = 0; i < more.length; i++) {
            more[i] = new CharacterUnit();
        }
        InGame.place(120, 220);
        InGame.frozen(() -> {
            try {
                first.init(0, (byte) 1); // the stage has room for 5 more actors, 5 of them fighters
                first.setPosition(120, 220);
                GameManager.equipSlot(0); // the pet, after it in the fighters' list
                GameManager.battle.setVisible(true); // out, as a summon leaves it
                GameManager.battle.flags = 1;
                for (CharacterUnit unit : more) {
                    unit.init(0, (byte) 1);
                    unit.setPosition(120, 220);
                }
                GameScreen.getInstance().update(); // sorted, all in view
                assertTrue(GameScreen.visibleCount > 12);

                // Removing the first unit shifts the actors after it, so the pet's index must
                // still be found after the removal.
                GameScreen.getInstance().removeActor(first);
                GameManager.battle.setPosition(soldier.x, soldier.y);
                assertSame(GameManager.battle, GameScreen.specialActors[GameScreen.findNearest(soldier)]);
            } finally {
                for (CharacterUnit unit : more) {
                    GameScreen.getInstance().removeActor(unit);
                }
                GameScreen.getInstance().removeActor(GameManager.battle);
                GameManager.slots[GameManager.activeSlot][0] = -1;
                GameManager.activeSlot = -1;
                GameManager.battle = null;
            }
        });
    }
}

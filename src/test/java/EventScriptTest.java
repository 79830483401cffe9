/*
 * Runs stage 0's event scripts through keys and checks their effects on game state. talk walks the
 * hero into the villager's zone until the script state 6 begins. closeText and answer page through
 * the texts and pick an answer, and untilPlay closes texts until state 1 returns. The shown text
 * and the choice box are read from private fields by reflection. The tests cover the talk answered
 * yes and no, and the save sign cancelled and accepted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stage-0 event scripts run by the SequenceManager: the talk with its choice, and the save sign. */
public class EventScriptTest {

    /**
     * Flag byte indices: 101 marks the talk as done, 102 holds the talk's answer (0 yes, 1 no) and
     * 103 holds the sign's answer.
     */
    private static final int TALKED = 101, ANSWER = 102, SAVE_ANSWER = 103;

    @BeforeClass
    public static void play() {
        InGame.newGame();
    }

    /**
     * Any reflection failure becomes an AssertionError, so a renamed field fails the test instead
     * of returning null.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text() {
        return new String((char[]) field(TextBox.getInstance(), "textChars"));
    }

    private static boolean choiceShows() {
        return (Boolean) field(GameScreen.getInstance(), "showingDialog");
    }

    /** Holds a key until the condition holds (or fails after five seconds). */
    private static void holdUntil(int keyCode, GameHost.Condition done) {
        // The key is released in finally, so a timeout cannot leave it held for the next test.
        KeyInput.getInstance().keyPressed(keyCode);
        try {
            GameHost.waitFor(done);
        } finally {
            KeyInput.getInstance().keyReleased(keyCode);
        }
        GameHost.frames(2);
    }

    /** Walks up into the zone below the villager: the talk starts; its first text is shown. */
    private static void talk() {
        InGame.place(88, 256);
        holdUntil(GameHost.UP, () -> GameScreen.state == 6);
        GameHost.waitFor(() -> GameScreen.showMessage);
    }

    /** Closes the shown text (a page, then the box). */
    private static void closeText() {
        // Up to three presses: one per page, then one to close the box.
        GameHost.pressUntil(GameHost.FIRE, 3, () -> !GameScreen.showMessage);
    }

    private static void answer(boolean yes) {
        GameHost.waitFor(EventScriptTest::choiceShows);
        if (!yes) {
            // DOWN moves the cursor from the first answer to the second.
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
    }

    private static void untilPlay() {
        // At most 40 steps: FIRE when a text shows, otherwise one idle frame.
        for (int i = 0; i < 40 && GameScreen.state != 1; i++) {
            if (GameScreen.showMessage) {
                GameHost.press(GameHost.FIRE);
            } else {
                GameHost.frames(1);
            }
        }
        assertEquals("back to play", 1, GameScreen.state);
    }

    @Test
    public void talkAnsweredYesGivesTheRewardsAndTheNextTalkDiffers() {
        // The talk flag is reset so that each test starts with a first talk, in whatever order the
        // tests run.
        InGame.frozen(() -> GameDataLoader.flagBytes[TALKED] = 0);
        int gold = GameManager.gold;
        int potions = GameManager.getItemCount(5, 1);
        talk();
        assertEquals("少侠请留步，可愿助我一臂之力？", text());
        closeText();
        answer(true);
        untilPlay();
        assertEquals(0, GameDataLoader.flagBytes[ANSWER]);
        assertEquals(gold + 500, GameManager.gold);
        assertEquals(potions + 3, GameManager.getItemCount(5, 1));
        // The bit tested is the negation of tileFlags[2][1].
        assertTrue("skill 2 learned", (GameManager.learnedSkills & 1 << -GameDataLoader.tileFlags[2][1]) != 0);
        assertTrue("a pet joined", GameManager.activeSlot != -1);
        assertEquals("the fox", 0, GameManager.slots[GameManager.activeSlot][0]);
        assertEquals(1, GameDataLoader.flagBytes[TALKED]);
        // The script moves the hero out below y 240, so the zone does not start the talk again at
        // once.
        assertTrue("walked out of the zone", GameManager.player.y > 240);

        // With TALKED now 1 the second talk shows another text without a choice, and untilPlay
        // closes it.
        talk();
        assertEquals("北门后的头目就拜托少侠了。", text());
        untilPlay();
        assertEquals("no second reward", gold + 500, GameManager.gold);
        assertEquals(potions + 3, GameManager.getItemCount(5, 1));
    }

    @Test
    public void talkAnsweredNoGivesNothing() {
        InGame.frozen(() -> GameDataLoader.flagBytes[TALKED] = 0);
        int gold = GameManager.gold;
        int potions = GameManager.getItemCount(5, 1);
        int skills = GameManager.learnedSkills;
        // Each slot row is cloned, so the later comparison would see any change the script made
        // inside a row.
        int[][] pets = new int[GameManager.slots.length][];
        for (int i = 0; i < pets.length; i++) {
            pets[i] = GameManager.slots[i].clone();
        }
        talk();
        closeText();
        answer(false);
        GameHost.waitFor(() -> GameScreen.showMessage);
        assertEquals("可惜……少侠改变主意再来找我。", text());
        untilPlay();
        assertEquals(1, GameDataLoader.flagBytes[ANSWER]);
        assertEquals(0, GameDataLoader.flagBytes[TALKED]);
        assertEquals(gold, GameManager.gold);
        assertEquals(potions, GameManager.getItemCount(5, 1));
        assertEquals(skills, GameManager.learnedSkills);
        assertArrayEquals(pets, GameManager.slots);
    }

    @Test
    public void signSavesOnlyWhenTheFirstButtonIsChosen() {
        InGame.place(168, 300);
        InGame.hold(GameHost.DOWN, 8); // up to the sign, facing it
        holdUntil(GameHost.FIRE, () -> GameScreen.state == 6);
        GameHost.waitFor(EventScriptTest::choiceShows);
        GameHost.press(GameHost.DOWN);
        // FIRE stays held through the cancel, to check that a held key does not start the sign's
        // question again.
        KeyInput.getInstance().keyPressed(GameHost.FIRE); // cancel, and fire stays held
        GameHost.waitFor(() -> GameScreen.state == 1);
        GameHost.frames(10);
        KeyInput.getInstance().keyReleased(GameHost.FIRE);
        assertEquals("the held fire does not ask again", 1, GameScreen.state);
        assertEquals(1, GameDataLoader.flagBytes[SAVE_ANSWER]);
        // A first value of 0 in the last slot's levelStats shows that nothing was saved.
        assertEquals("nothing saved", 0, GameDataLoader.levelStats[GameDataLoader.lastSlot][0]);

        holdUntil(GameHost.FIRE, () -> GameScreen.state == 6);
        answer(true);
        GameHost.waitFor(() -> GameScreen.showMessage);
        assertEquals("存档完毕。", text());
        untilPlay();
        assertEquals(0, GameDataLoader.flagBytes[SAVE_ANSWER]);
        // After the save the slot holds 1, 0 and the hero's level.
        assertArrayEquals(new short[] { 1, 0, (short) GameManager.heroLevel }, GameDataLoader.levelStats[GameDataLoader.lastSlot]);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game from the main menu, and the game over that leads back to it. */
public class NewGameTest {

    @Test
    public void newGameLoadsStageZeroAndItsEntrySceneHandsBackToPlay() {
        InGame.toMainMenu();
        InGame.chooseNewGameSlot();
        // The key handler already points at the game screen here, before the wait for the entry
        // scene.
        assertSame(GameScreen.getInstance(), KeyInput.getInstance().screen);

        // the stage loads, then its entry scene (flag 100 unset) runs as a cut-scene
        GameHost.waitFor(() -> GameScreen.state == 6);
        assertEquals(0, GameDataLoader.progressLevel);
        assertEquals("青云村", GameDataLoader.mapName);
        assertEquals(320, TileMap.getInstance().mapPixelWidth);
        assertEquals(480, TileMap.getInstance().mapPixelHeight);
        assertEquals("hero, NPC, talk zone, two chests, sign, soldier", 7, GameScreen.actorCount);

        InGame.toPlay();
        assertEquals("the scene placed the hero", 168, GameManager.player.x);
        assertEquals(408, GameManager.player.y);
        // Flag 100 set to 1 is what keeps this entry scene from running when the stage is entered
        // again.
        assertEquals("the scene is marked seen", 1, GameDataLoader.flagBytes[100]);
        assertTrue(GameManager.player.hp > 0);
    }

    @Test
    public void heroDeathEndsTheGameAndAKeyGoesBackToTheMainMenu() {
        InGame.playing();
        // the last hit: every hit on the hero ends in changeHp, and hp 0 calls Hero.onDeath
        InGame.frozen(() -> GameManager.player.changeHp(-GameManager.player.hp));
        assertEquals("game over, nothing bought", 4, GameScreen.state);
        assertTrue("the failure text", GameScreen.showMessage);
        assertSame(GameScreen.getInstance(), KeyInput.getInstance().screen);

        InGame.tap(GameHost.FIRE);
        assertSame(MainMenu.getInstance(), KeyInput.getInstance().screen);
        // Main menu state 1 is the slot list, the same page a new game or a continue starts from.
        assertEquals("at the slot choice", 1, GameHost.intField(MainMenu.getInstance(), "state"));
    }
}

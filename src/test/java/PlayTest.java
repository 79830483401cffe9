import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking a stage: the arrow keys, walls and obstacles, the door between the stages. */
public class PlayTest {

    private static final Hero hero() {
        return GameManager.player;
    }

    /**
     * All tests share one game and run in no fixed order, so each test that needs stage 0 asserts
     * it, and the door test ends back on stage 0.
     */
    @BeforeClass
    public static void inPlay() {
        InGame.playing();
    }

    @Test
    public void arrowKeysMoveTheHeroAndAWallStopsHim() {
        InGame.place(120, 280);
        int step = hero().stepSize;
        InGame.step(GameHost.RIGHT, 1);
        assertEquals(120 + step, hero().x);
        assertEquals("faces right", 3, hero().direction);
        InGame.step(GameHost.DOWN, 1);
        assertEquals(280 + step, hero().y);
        assertEquals(1, hero().direction);
        // Directions are 0 up, 1 down, 2 left, 3 right. Two steps up from 280 + step end at 280 -
        // step: with a step of 4, 284 to 276.
        InGame.step(GameHost.UP, 2);
        assertEquals(280 - step, hero().y);
        assertEquals(0, hero().direction);
        InGame.step(GameHost.LEFT, 1);
        assertEquals(120, hero().x);
        assertEquals(2, hero().direction);

        // the left edge of the map is wall (column 0): he stops against it and stays
        InGame.step(GameHost.LEFT, 40);
        // Wall tiles are 16 px wide and x is the body's centre, 8 px from either side, so the
        // body's left side stops at pixel 16.
        assertEquals("body's left side on the wall's edge", 16 + 8, hero().x);
        assertEquals(280 - step, hero().y);
    }

    @Test
    public void theOtherWallsStopTheHeroFlushAndHeSlidesRoundAnObstacle() {
        int width = TileMap.getInstance().mapPixelWidth;
        int height = TileMap.getInstance().mapPixelHeight;
        InGame.place(width - 40, 300);
        InGame.step(GameHost.RIGHT, 10);
        // The body spans x - 8 to x + 8. On a 320 px map the last floor pixel is 303, so x stops
        // at 295.
        assertEquals("body's right side (+8) on the last floor pixel", width - 16 - 9, hero().x);
        InGame.place(40, 60);
        InGame.step(GameHost.UP, 15);
        assertEquals("body's top (-8) on the first floor pixel", 16 + 8, hero().y);
        InGame.place(40, height - 40);
        InGame.step(GameHost.DOWN, 15);
        // The feet are at y and the top is at y - 8. On a 480 px map the feet stop at 463.
        assertEquals("feet on the last floor pixel", height - 16 - 1, hero().y);

        // stage 0's NPC at (88,200) is an obstacle: its body starts 10 px above its feet; held
        // against it, the hero slides round its side (body x 78..98) and goes on
        assertEquals(0, GameDataLoader.progressLevel);
        InGame.place(88, 160);
        // From 160, the 30 px down to the NPC's body top at 190 take 8 steps only with a step of
        // at least 4.
        InGame.step(GameHost.DOWN, 8);
        assertEquals(190, hero().y);
        InGame.step(GameHost.DOWN, 12);
        assertTrue(hero().x >= 98 + 8);
        assertTrue(hero().y > 190);
    }

    @Test
    public void theDoorTileLeadsToStageOneAndItsDoorBack() {
        assertEquals(0, GameDataLoader.progressLevel);
        InGame.place(168, 40); // below the door tile (10,0)
        // The key is held, not tapped, so the hero keeps walking onto the door tile. Play state 1
        // is left once the stage change starts.
        KeyInput.getInstance().keyPressed(GameHost.UP);
        GameHost.waitFor(() -> GameScreen.state != 1);
        KeyInput.getInstance().keyReleased(GameHost.UP);
        InGame.toPlay();
        assertEquals(1, GameDataLoader.progressLevel);
        assertEquals("魔窟", GameDataLoader.mapName);
        // 168 is the centre of column 10 (pixels 160 to 175), the door's column on both stages.
        assertEquals("the door's arrival place", 168, hero().x);
        assertEquals(280, hero().y);
        assertEquals("facing up", 0, hero().direction);
        assertEquals("stage 1's entry scene ran", 1, GameDataLoader.flagBytes[104]);

        // stage 1's door tile (10,19) leads back, below stage 0's door, without its intro again
        KeyInput.getInstance().keyPressed(GameHost.DOWN);
        GameHost.waitFor(() -> GameScreen.state != 1);
        KeyInput.getInstance().keyReleased(GameHost.DOWN);
        InGame.toPlay();
        assertEquals(0, GameDataLoader.progressLevel);
        assertEquals(168, hero().x);
        assertEquals(40, hero().y);
        assertEquals("facing down", 1, hero().direction);
    }
}

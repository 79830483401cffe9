import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Stage 1's sign: its script offers world-map travel, then opens its shop (script op 8/2). */
public class SignShopTest {

    private static final int WHITE = 0xffffff;

    /** The colour shown at a point of the screen, read between two frames. */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        InGame.frozen(() -> {
            try {
                java.lang.reflect.Field f = KeyInput.class.getDeclaredField("buffer");
                f.setAccessible(true);
                ((javax.microedition.lcdui.Image) f.get(KeyInput.getInstance())).getRGB(rgb, 0, 1, x, y, 1, 1);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return rgb[0] & WHITE;
    }

    @Test
    public void theShopShowsItsGoodsAndSellsAtThePriceItsPageShows() {
        InGame.newGame();
        InGame.place(168, 40); // below stage 0's door, to stage 1
        KeyInput.getInstance().keyPressed(GameHost.UP);
        GameHost.waitFor(() -> GameScreen.state != 1);
        KeyInput.getInstance().keyReleased(GameHost.UP);
        InGame.toPlay();
        InGame.place(72, 220);
        InGame.hold(GameHost.DOWN, 8); // up to the sign, facing it
        KeyInput.getInstance().keyPressed(GameHost.FIRE);
        GameHost.waitFor(() -> GameScreen.state == 6);
        KeyInput.getInstance().keyReleased(GameHost.FIRE);
        GameHost.pressUntil(GameHost.FIRE, 3, () -> GameScreen.showWorldMap); // its text, then the world map
        GameHost.press(GameHost.SOFT_RIGHT); // no travel: the shop
        // dirty marks the open shop. Two more frames make sure the buffer holds its drawn page.
        GameHost.waitFor(() -> GameScreen.dirty);
        GameHost.frames(2);
        // The goods are 32 px apart, so the cursor's mark at x 25 moves to 57.
        assertEquals("the cursor on the first goods", WHITE, pixel(25, 90));
        GameHost.press(GameHost.RIGHT);
        assertEquals("redrawn on the second", WHITE, pixel(57, 90));
        assertNotEquals(WHITE, pixel(25, 90));
        GameHost.press(GameHost.LEFT);

        int gold = GameManager.gold;
        int potions = GameManager.getItemCount(5, 1);
        GameHost.press(GameHost.FIRE); // the potion: its amount and price page
        GameHost.press(GameHost.RIGHT); // two of them
        // On the amount page, GameMenu's mode holds the total price: count × unit price × 20, e.g.
        // 2 × 5 × 20 = 200.
        int price = GameHost.intField(GameMenu.getInstance(), "mode");
        assertEquals(2 * GameData.unitStats[5][1][2] * 20, price);
        GameHost.press(GameHost.FIRE);
        assertEquals(gold - price, GameManager.gold);
        assertEquals(potions + 2, GameManager.getItemCount(5, 1));

        GameHost.press(GameHost.FIRE); // its message, then the goods again
        GameHost.press(GameHost.SOFT_RIGHT); // closed
        // The flag drops as soon as the shop closes, but the play screen is redrawn only once
        // state 1 is back.
        assertFalse(GameScreen.dirty);
        GameHost.waitFor(() -> GameScreen.state == 1);
        GameHost.frames(2);
        assertNotEquals("the play screen is back", WHITE, pixel(25, 90));
    }
}

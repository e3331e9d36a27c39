/*
 * Checks the map side of play, starting from a new game: the starting bag and skills, walking tile
 * by tile with a scrolling camera, exits between maps, chests, the shop, the pawnshop, and the
 * collision values that bring a battle or a found herb. GameHarness.goTo and find put the player
 * on a chosen tile, or on the first tile with a given collision value, and 5 is pressed to act on
 * what stands there. State 2 is walking on the map and state 11 shows a message; 5 dismisses most
 * screens. Silver figures start from the new game's 50.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, walking, the exits and what stands on the map's tiles. */
public class MapTest {
    @Test
    public void newGameStartsOnMapOneWithTwoHerbsOneCurrantAndThreeSkills() {
        GameHarness h = GameHarness.newGame();
        Player p = h.canvas.player;
        assertEquals(2, h.canvas.state);
        assertEquals(1, h.canvas.map.mapId);
        assertEquals(3, p.tileX);
        assertEquals(6, p.tileY);
        assertEquals(3, p.itemCount);
        assertArrayEquals(new byte[] {10, 10, 11}, new byte[] {p.items[0], p.items[1], p.items[2]});
        assertEquals(3, p.skillCount);
        // The skills array has four places but only three count; the fourth lies past skillCount
        // and holds 4, and addSkill writes there, as BattleTest finds skill 2 at index 3.
        assertArrayEquals(new byte[] {0, 1, 3, 4}, p.skills);
    }

    @Test
    public void walkingMovesFourPixelsAFrameStopsAtWallsAndScrollsTheCamera() {
        GameHarness h = GameHarness.newGame();
        Player p = h.canvas.player;
        int x = p.pixelX;
        // One left press starts a walk whose first frame moves the sprite 4 pixels; the test waits
        // for the walk to end before the next step.
        h.key(-3);
        GameHarness.waitFor(() -> p.pixelX != x);
        assertEquals(x - 4, p.pixelX);
        GameHarness.waitFor(() -> p.action == 0);
        // Key 4 also walks left, so the tile goes 3, 2, 1. The next left press hits a wall, and
        // pixelX 16 is tile 1 at 16 pixels a tile.
        h.step(52);
        assertEquals(1, p.tileX);
        h.step(-3);
        assertEquals(1, p.tileX);
        assertEquals(16, p.pixelX);
        // map 1 is 14 tiles high: walking down moves the camera, not the sprite
        int cameraY = h.canvas.map.cameraY;
        h.step(56);
        assertEquals(7, p.tileY);
        assertEquals(cameraY + 16, h.canvas.map.cameraY);
    }

    @Test
    public void exitsLoadTheNextMapAtItsSpawnTileAndStoryGatesPushBack() throws Exception {
        GameHarness h = GameHarness.newGame();
        Player p = h.canvas.player;
        h.goTo(1, 8, 12);
        // Without flag 5, the exit east of (8, 12) shows a message (state 11) and the player stays
        // on tile 8 of map 1.
        h.step(-4);
        h.waitState(11);
        assertEquals(1, h.canvas.map.mapId);
        assertEquals(8, p.tileX);
        h.key(53);
        assertEquals(2, h.canvas.state);

        // With flag 5 set, the same step loads map 3, shows a hint, and puts the player on its
        // spawn tile (1, 18).
        h.canvas.eventFlags[5] = true;
        h.step(-4);
        GameHarness.waitFor(() -> h.canvas.hintTimer > 0);
        h.waitState(2);
        assertEquals(3, h.canvas.map.mapId);
        assertEquals(1, p.tileX);
        assertEquals(18, p.tileY);
        // back to map 1 moving left: the step that found the exit ends there
        h.step(-3);
        h.waitState(2);
        // The pause shows that nothing moves the player further once state 2 returns.
        Thread.sleep(300);
        assertEquals(1, h.canvas.map.mapId);
        assertEquals(8, p.tileX);
        assertEquals(12, p.tileY);
    }

    @Test
    public void chestsGiveTheirContentsOnceAndAFullBagLeavesThemStocked() {
        GameHarness h = GameHarness.newGame();
        Player p = h.canvas.player;
        h.goTo(1, 7, 5);
        // The chest at (7, 5) adds item 6 as the fourth entry; opening it again adds nothing.
        h.key(53);
        assertEquals(11, h.canvas.state);
        assertEquals(4, p.itemCount);
        assertEquals(6, p.items[3]);
        h.keys(53, 53);
        assertEquals(4, p.itemCount);
        h.key(53);

        // Tiles with value 3 on map 5 hold 200 silver, so 50 becomes 250, and it is given only
        // once.
        int[] silver = h.find(5, 3);
        h.goTo(5, silver[0], silver[1]);
        h.key(53);
        assertEquals(250, p.gold);
        h.keys(53, 53);
        assertEquals(250, p.gold);
        h.key(53);

        // addItem returns false once the bag is full, so this loop fills it.
        while (p.addItem((byte) 10)) {
        }
        int[] pill = h.find(24, 4);
        h.goTo(24, pill[0], pill[1]);
        // With a full bag the pill stays in its chest, and flag 3 stays unset.
        h.key(53);
        assertFalse(h.canvas.eventFlags[3]);
        assertEquals(-1, p.findItem((byte) 17));
        h.key(53);
        // With one place freed, the pill lands at index 49, the last place, so the bag holds 50.
        p.removeItem((byte) 0);
        h.key(53);
        assertTrue(h.canvas.eventFlags[3]);
        assertEquals(49, p.findItem((byte) 17));
    }

    @Test
    public void shopGreetsThenSellsWithBagAndSilverChecks() {
        GameHarness h = GameHarness.newGame();
        Player p = h.canvas.player;
        h.goTo(11, 3, 2);
        h.key(53);
        assertEquals(11, h.canvas.state);
        h.key(53);
        assertEquals(8, h.canvas.state);
        // The first shop entry costs 20, so 50 becomes 30, and item 10 goes in as the fourth
        // entry.
        h.key(53);
        assertEquals("购买成功!", h.canvas.message);
        assertEquals(30, p.gold);
        assertEquals(10, p.items[3]);
        h.key(53);
        assertEquals(8, h.canvas.state);
        // Fourteen down presses from 0 end on 13, not on 14 or a wrapped index, so the cursor
        // stops at the last entry.
        for (int i = 0; i < 14; i++) {
            h.key(-2);
        }
        assertEquals(13, h.canvas.shopCursor);
        h.key(53);
        assertEquals("你的银子不够!", h.canvas.message);
        assertEquals(30, p.gold);
        h.key(53);
        // A full bag is refused without taking any silver, even with 1000 to spend.
        while (p.addItem((byte) 10)) {
        }
        p.gold = 1000;
        h.key(53);
        assertEquals("你的行囊已满!", h.canvas.message);
        assertEquals(1000, p.gold);
        h.keys(53, -7);
        assertEquals(2, h.canvas.state);
    }

    @Test
    public void pawnshopBuysFromTheBagForHalfThePrice() {
        GameHarness h = GameHarness.newGame();
        Player p = h.canvas.player;
        h.goTo(10, 3, 2);
        h.keys(53, 53);
        assertEquals(17, h.canvas.state);
        // Two down presses reach index 2, item 11, which sells for 15: silver goes from 50 to 65
        // and the bag drops to two.
        h.keys(-2, -2, 53);
        assertEquals("得到15两银子", h.canvas.message);
        assertEquals(65, p.gold);
        assertEquals(2, p.itemCount);
        h.key(53);
        assertEquals(17, h.canvas.state);
        h.key(-7);
        assertEquals(2, h.canvas.state);
    }

    @Test
    public void encounterZonesBringABattleAndForageSpotsAHerb() {
        GameHarness h = GameHarness.randomBattle();
        // The snake from randomBattle has its full 25 hp; right soft then 5 flees back to the map.
        assertEquals(25, h.canvas.enemyHp);
        assertEquals("出现毒蛇", h.canvas.message);
        h.keys(-7, 53);
        assertEquals(2, h.canvas.state);

        int[] spot = h.find(3, 48);
        h.goTo(3, spot[0], spot[1]);
        // The flag is set again on every poll, so it stays true until the state reaches 15,
        // whatever the game thread does with it meanwhile.
        GameHarness.waitFor(() -> {
            h.canvas.forageAllowed = true;
            return h.canvas.state == 15;
        });
        assertTrue(h.canvas.message.equals("得到止血草") || h.canvas.message.equals("得到黑加仑"));
        // The found herb becomes the fourth entry in the bag.
        assertEquals(4, h.canvas.player.itemCount);
        h.key(53);
        assertEquals(2, h.canvas.state);
    }
}

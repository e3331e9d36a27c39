/*
 * Opens the in-game menu with left soft and checks its four entries: status (state 5), items
 * (state 6), save, and quit to the title. Key codes move the cursors, 5 chooses, and right soft
 * backs out one screen at a time. Player fields are set directly so the item and save screens have
 * something to show. The save test reads them back by loading from the title menu, using the
 * record store named "record".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The in-game menu: status, items, save, quit; and loading from the title menu. */
public class MenuTest {
    @Test
    public void leftSoftOpensTheMenuWhoseEntriesWrapAndRightSoftCloses() {
        GameHarness h = GameHarness.newGame();
        h.key(-6);
        assertEquals(4, h.canvas.state);
        // Up from entry 0 wraps to 3 and down from 3 wraps to 0, so the menu has four entries.
        h.key(-1);
        assertEquals(3, h.canvas.gameMenuIndex);
        h.key(-2);
        assertEquals(0, h.canvas.gameMenuIndex);
        h.key(53);
        assertEquals(5, h.canvas.state);
        h.key(-7);
        assertEquals(4, h.canvas.state);
        h.keys(-2, 53);
        assertEquals(6, h.canvas.state);
        h.key(-7);
        assertEquals(4, h.canvas.state);
        h.key(-7);
        assertEquals(2, h.canvas.state);
        // quit to the title again and again: the game thread lives on and a new game still walks
        for (int i = 0; i < 20; i++) {
            // Up reaches quit at entry 3. Choosing it drops the player and opens the title menu,
            // where 5 starts a new game.
            h.keys(-6, -1, 53);
            assertEquals(1, h.canvas.state);
            assertNull(h.canvas.player);
            h.key(53);
            assertEquals(2, h.canvas.state);
        }
        assertTrue(h.canvas.gameThread.isAlive());
        // The new game starts again at tile (3, 6), so one left step lands on tile 2.
        h.step(-3);
        assertEquals(2, h.canvas.player.tileX);
    }

    @Test
    public void statusScreenDrawsTheEquippedGearAndReturns() throws Exception {
        GameHarness h = GameHarness.newGame();
        Player p = h.canvas.player;
        // Items 0 and 6 are used at their bag indexes 3 and 4, so the status screen has gear to
        // draw.
        p.addItem((byte) 0);
        p.useItem((byte) 3);
        p.addItem((byte) 6);
        p.useItem((byte) 4);
        h.keys(-6, 53);
        assertEquals(5, h.canvas.state);
        // The pause lets the game thread draw a frame of the status screen; the liveness check
        // shows that drawing the gear did not end the thread.
        Thread.sleep(300);
        assertTrue(h.canvas.gameThread.isAlive());
        // the panel's fill colour
        int[] pixel = new int[1];
        h.canvas.backBuffer.getRGB(pixel, 0, 1, 115, 110, 1, 1);
        // getRGB returns ARGB values, so the alpha byte is masked off.
        assertEquals(0xffeeee, pixel[0] & 0xffffff);
        h.key(53);
        assertEquals(4, h.canvas.state);
    }

    @Test
    public void itemsAreUsedEquippedUnequippedAndDiscarded() {
        GameHarness h = GameHarness.newGame();
        Player p = h.canvas.player;
        p.addItem((byte) 0);
        p.addItem((byte) 16);
        p.addItem((byte) 17);
        h.keys(-6, -2, 53);
        assertEquals(6, h.canvas.state);
        // The bag now holds 10, 10, 11, 0, 16 and 17.
        for (int i = 0; i < 8; i++) {
            h.key(-2);
        }
        // the cursor stops on the last of six items
        assertEquals(5, h.canvas.itemCursor);

        // Two up presses reach item 0 at index 3; 5 opens its actions and 5 again takes the first,
        // equipping it, so attack goes from 10 to 20.
        h.keys(-1, -1, 53, 53);
        assertEquals(0, p.weapon);
        assertEquals(20, p.attack);
        // Up picks another action, which unequips: weapon reads 18 and attack is back at 10.
        h.keys(53, -1, 53);
        assertEquals(18, p.weapon);
        assertEquals(10, p.attack);

        // Down reaches item 16 at index 4, and using it sets both max mp and mp to 129.
        h.keys(-2, 53, 53);
        assertEquals(129, p.maxMp);
        assertEquals(129, p.mp);
        // With 16 used up, 17 slides into index 4, so the same two presses use it: 300 exp gives
        // level 2.
        h.keys(53, 53);
        assertEquals(300, p.exp);
        assertEquals(2, p.level);

        p.hp = 20;
        // Four up presses go from index 4 to the first herb at index 0, and using it lifts hp from
        // 20 to the max of 60.
        for (int i = 0; i < 4; i++) {
            h.key(-1);
        }
        h.keys(53, 53);
        assertEquals(60, p.maxHp);
        assertEquals(60, p.hp);
        // Down picks the second action, which discards the other herb, leaving 11 and the equipped
        // 0, which stayed in the bag.
        h.keys(53, -2, 53);
        assertEquals(2, p.itemCount);
        assertArrayEquals(new byte[] {11, 0}, new byte[] {p.items[0], p.items[1]});
    }

    @Test
    public void saveThenLoadPutsBackTheGameAndWithoutASaveLoadSaysSo() throws Exception {
        GameHarness h = GameHarness.titleMenu();
        h.keys(-2, 53);
        assertEquals("没有存档!", h.canvas.message);
        h.key(53);
        assertEquals(1, h.canvas.state);
        h.keys(-1, 53);
        // a store that can't be written fails the save and leaves the slot empty
        h.canvas.recordStore.closeRecordStore();
        h.keys(-6, -2, -2, 53);
        assertEquals("存档失败!", h.canvas.message);
        // A failed save leaves saveSlotState at 0.
        assertEquals(0, h.canvas.saveSlotState);
        h.keys(53, -7);
        h.canvas.recordStore = RecordStore.openRecordStore("record", true);

        Player p = h.canvas.player;
        p.gold = 321;
        p.exp = 7;
        p.addItem((byte) 2);
        p.addSkill((byte) 2);
        h.canvas.eventFlags[5] = true;
        // A step right from the map 3 spawn tile puts the player on (2, 18), the place the load
        // must restore.
        h.goTo(3, 1, 18);
        h.step(-4);
        h.keys(-6, -2, -2, 53);
        assertEquals("存档成功!", h.canvas.message);
        h.key(53);
        assertEquals(4, h.canvas.state);
        // Quit to the title, then entry 1 there loads the save and rebuilds the player from the
        // store.
        h.keys(-2, 53);
        assertEquals(1, h.canvas.state);

        h.keys(-2, 53);
        assertEquals(2, h.canvas.state);
        Player loaded = h.canvas.player;
        assertEquals(3, h.canvas.map.mapId);
        assertEquals(2, loaded.tileX);
        assertEquals(18, loaded.tileY);
        assertEquals(321, loaded.gold);
        assertEquals(7, loaded.exp);
        assertEquals(4, loaded.itemCount);
        assertEquals(2, loaded.items[3]);
        assertEquals(4, loaded.skillCount);
        assertEquals(2, loaded.skills[3]);
        assertTrue(h.canvas.eventFlags[5]);
    }
}

/*
 * Runs the story scripts from a new game. GameHarness.answer lets a script go past each point
 * where it waits for 5, and winScriptedFight sets the enemy to 1 hp so that one attack ends a
 * fight, which then returns to the script in state 16. Event flags are set on the canvas to open
 * the way, and checked afterwards to show that a script ran to its end. The trader tests fill the
 * bag or raise the level first, to reach each branch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story scripts, the two traders and the ending. */
public class StoryTest {
    /** Wins the scripted fight that holds the script, then lets the script go on. */
    static void winScriptedFight(GameHarness h) {
        h.waitState(12);
        h.canvas.enemyHp = 1;
        h.fightRound(-1);
        // A fight started by a script returns to state 16, not to the map.
        assertEquals(16, h.canvas.returnState);
        h.key(53);
        h.answer();
    }

    @Test
    public void scriptsSayFightLearnAndSetTheirFlags() {
        GameHarness h = GameHarness.newGame();
        GameCanvas c = h.canvas;
        // talk: the master's 1.s waits on each say for a key
        h.goTo(2, 3, 2);
        h.key(53);
        h.answer();
        assertEquals(16, c.state);
        assertTrue(c.dialog.visible);
        h.answer();
        h.waitState(2);
        assertTrue(c.eventFlags[5]);

        // walk-on: the bandits' 2.s fights; a scripted fight can't be fled
        h.goTo(3, 1, 6);
        h.step(-1);
        h.answer();
        h.waitState(12);
        // Right soft shows a refusal instead of fleeing, and the fight goes on in state 12.
        h.key(-7);
        assertEquals("我怎能一走了之?", c.message);
        h.key(53);
        assertEquals(12, c.state);
        winScriptedFight(h);
        h.answer();
        h.waitState(2);
        assertTrue(c.eventFlags[6]);

        // 5.s learns skill 2 once; talking again skips it with if event 23 godown
        h.goTo(12, 10, 6);
        h.key(53);
        h.answer();
        h.answer();
        h.answer();
        winScriptedFight(h);
        h.answer();
        h.waitState(2);
        // Skill 2 goes into the fourth place, index 3.
        assertEquals(4, c.player.skillCount);
        assertEquals(2, c.player.skills[3]);
        assertTrue(c.eventFlags[8]);
        assertTrue(c.eventFlags[23]);
        // Talking again leads straight back to the map with four skills, so the lesson is not
        // given twice.
        h.key(53);
        h.waitState(2);
        assertEquals(4, c.player.skillCount);
    }

    @Test
    public void wangTradesTheHerbForTheCoatAndTheOldManGivesTheSwordAtLevelThirty() {
        GameHarness h = GameHarness.newGame();
        GameCanvas c = h.canvas;
        Player p = c.player;
        h.goTo(25, 3, 2);
        h.key(53);
        h.answer();
        h.waitState(2);
        // Without item 16 the trade does not happen, and flag 21 stays unset.
        assertFalse(c.eventFlags[21]);
        p.addItem((byte) 16);
        h.key(53);
        h.answer();
        h.waitState(2);
        assertTrue(c.eventFlags[21]);
        // The trade takes item 16 and gives item 9, which lands at index 3.
        assertEquals(-1, p.findItem((byte) 16));
        assertEquals(3, p.findItem((byte) 9));
        // Once the trade is done, talking again shows only a message (state 11).
        h.key(53);
        assertEquals(11, c.state);
        h.key(53);

        h.goTo(7, 6, 5);
        h.key(53);
        h.answer();
        h.waitState(2);
        assertFalse(c.eventFlags[20]);
        // At level 30 with a full bag, a message shows and flag 20 stays unset until a place is
        // freed.
        p.level = 30;
        while (p.addItem((byte) 10)) {
        }
        h.key(53);
        assertEquals(11, c.state);
        assertFalse(c.eventFlags[20]);
        h.key(53);
        p.removeItem((byte) 0);
        h.key(53);
        h.answer();
        h.waitState(2);
        assertTrue(c.eventFlags[20]);
        // The sword, item 5, is added at index 49, the last place in the bag.
        assertEquals(49, p.findItem((byte) 5));
    }

    @Test
    public void endgameShowsThePoemAndTheCreditsStopTheEndingTheme() {
        GameHarness h = GameHarness.newGame();
        GameCanvas c = h.canvas;
        // Flag 18 opens the way at (7, 4) on map 23, where the last script starts.
        c.eventFlags[18] = true;
        h.goTo(23, 7, 4);
        h.step(-3);
        h.answer();
        winScriptedFight(h);
        h.answer();
        h.waitState(19);
        assertTrue(c.eventFlags[19]);
        // On the ending screen (state 19), # and the star key turn on absorbActive and
        // swiftStepActive.
        h.keys(35, 42);
        assertTrue(c.absorbActive && c.swiftStepActive);
        h.key(53);
        // 5 moves on to the credits (state 3) and drops the player; right soft there goes to the
        // title and clears flag 19.
        assertEquals(3, c.state);
        assertNull(c.player);
        h.key(-7);
        assertEquals(1, c.state);
        assertFalse(c.eventFlags[19]);
    }

    @Test
    public void hashWithTheTestSwitchJumpsFromTheMapToTheEnding() {
        GameHarness h = GameHarness.newGame();
        // Without testSwitch, # on the map does nothing.
        h.key(35);
        assertEquals(2, h.canvas.state);
        h.game.testSwitch = true;
        h.key(35);
        assertEquals(19, h.canvas.state);
        assertTrue(h.canvas.eventFlags[19]);
    }
}

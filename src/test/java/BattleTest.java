/*
 * Plays fights against the snake that GameHarness.randomBattle brings up, pressing keys on the
 * battle menu and reading canvas and Player fields after each round. A round starts and ends in
 * state 12, and fightRound waits through state 14 while blows are traded, so most checks follow a
 * return to 12. The tests cover a plain attack, the status and item screens opened during a fight,
 * each skill's mp check and effect, fleeing, victory and defeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Random battles against the level 1 snake: hp 25, attack 10, defense 2, 18 exp, 2 silver. */
public class BattleTest {
    @Test
    public void attackTradesBlowsAndStatusAndItemsReturnToTheBattle() {
        GameHarness h = GameHarness.randomBattle();
        Player p = h.canvas.player;
        // Attack takes 10 from the snake's 25 hp, and the snake's blow takes 9 from the player's
        // 50.
        h.fightRound(-1);
        assertEquals(12, h.canvas.state);
        assertEquals(25 - 10, h.canvas.enemyHp);
        assertEquals(50 - 9, p.hp);

        // From the battle menu, down then 5 opens the status screen (state 5), and right soft
        // returns to the fight, not to the map.
        h.keys(-2, 53);
        assertEquals(5, h.canvas.state);
        h.key(-7);
        assertEquals(12, h.canvas.state);

        // Left then 5 opens the item list; two more presses of 5 use the first entry and play a
        // round, so the bag drops from 3 to 2.
        h.keys(-3, 53);
        assertEquals(6, h.canvas.state);
        h.key(53);
        assertEquals(7, h.canvas.state);
        h.key(53);
        assertEquals(14, h.canvas.state);
        h.waitState(12);
        assertEquals(2, p.itemCount);
        // Both hp values are the same as before the item round.
        assertEquals(50 - 9, p.hp);
        assertEquals(15, h.canvas.enemyHp);
    }

    @Test
    public void eachSkillChecksItsMp() {
        GameHarness h = GameHarness.randomBattle();
        Player p = h.canvas.player;
        p.addSkill((byte) 2);
        // skills 0, 1, 3, 2; mp 30 is short of 50, 80 and 100
        int[] refused = {0, 2, 3};
        String[] messages = {"内力不足50,无法使用风影步法!", "内力不足80,不能使用风云剑法!",
                "内力不足100,无法使用六阳指!"};
        for (int i = 0; i < 3; i++) {
            // Right then 5 opens the skill list, and each down press moves one skill further.
            h.keys(-4, 53);
            for (int j = 0; j < refused[i]; j++) {
                h.key(-2);
            }
            h.key(53);
            assertEquals(messages[i], h.canvas.message);
            h.key(53);
            assertEquals(12, h.canvas.state);
        }

        p.mp = 0;
        // Index 1 of the list is the shield, which is refused outright at 0 mp.
        h.keys(-4, 53, -2, 53);
        assertEquals("一点内力都没有,无法使用真元护体!", h.canvas.message);
        h.key(53);

        p.mp = 5;
        // From here, 5 reopens the skill list without pressing right again, and the down presses
        // choose the skill.
        h.keys(53, -2, 53);
        assertTrue(h.canvas.absorbActive);
        h.waitState(12);
        // the shield takes the 9-point bite from mp first, then from hp
        assertEquals(0, p.mp);
        assertEquals(50 + 5 - 9, p.hp);

        p.mp = 100;
        h.keys(53, -2, -2, -2, 53);
        assertEquals(2, h.canvas.turnsLeft);
        h.waitState(12);
        assertEquals(0, p.mp);
        // Hp stays at 46, so the snake's blow did not reach the player in this round.
        assertEquals(46, p.hp);

        p.mp = 80;
        h.keys(53, -2, -2, 53);
        h.waitState(12);
        assertEquals(0, p.mp);
        // Skill 3 at index 2 takes 12 from the snake's 25; the earlier skill rounds left its hp
        // untouched.
        assertEquals(25 - 12, h.canvas.enemyHp);

        p.mp = 50;
        h.keys(53, 53);
        assertTrue(h.canvas.swiftStepActive);
        h.waitState(12);
        assertEquals(0, p.mp);
        // defense / 2: 1 + 10 - 4
        assertEquals(46 - 7, p.hp);
    }

    @Test
    public void fleeingEndsARandomBattle() {
        GameHarness h = GameHarness.randomBattle();
        h.key(-7);
        // Right soft flees a random battle, and dismissing the message returns to the map (state
        // 2).
        assertEquals("大侠我没功夫陪你玩!", h.canvas.message);
        h.key(53);
        assertEquals(2, h.canvas.state);
    }

    @Test
    public void victoryGivesExpAndSilverAndALevel() {
        GameHarness h = GameHarness.randomBattle();
        Player p = h.canvas.player;
        // 19 + 18 = 37 exp is enough for level 2, and silver goes from the new game's 50 to 52.
        p.exp = 19;
        h.canvas.enemyHp = 1;
        h.fightRound(-1);
        assertEquals("战斗胜利！得到18点经验2两银子。李飞云升级了！", h.canvas.message);
        assertEquals(2, p.level);
        assertEquals(52, p.gold);
        h.key(53);
        assertEquals(2, h.canvas.state);
    }

    @Test
    public void defeatGoesBackToTheTitleMenu() {
        GameHarness h = GameHarness.randomBattle();
        // At 1 hp the snake's 9-point blow ends the game: the player is dropped, and 5 opens the
        // title menu (state 1).
        h.canvas.player.hp = 1;
        h.fightRound(-1);
        assertEquals("你挂了！胜败乃兵家常事，大侠请重新来过。", h.canvas.message);
        assertNull(h.canvas.player);
        h.key(53);
        assertEquals(1, h.canvas.state);
    }
}

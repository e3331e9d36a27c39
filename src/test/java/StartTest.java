/*
 * Starts the MIDlet through GameHarness and checks the title flow: logos in state 0, the title
 * screen in state 18, and the title menu in state 1 with six entries. Entries are reached by
 * counting up and down presses from entry 0: entry 2 opens settings (state 20), entry 3 help
 * (state 9), entry 4 about (state 3), and entry 5 leaves. The switches are written to the
 * "setting" record store, which a later start reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title screen, its menu and the screens it opens. */
public class StartTest {
    @Test
    public void logosLeadToTheTitleScreenWhereFiveOpensTheMenu() throws Exception {
        GameHarness h = GameHarness.start();
        assertEquals(0, h.canvas.state);
        // Past frame 30 the logos are still up; the title screen only comes later.
        GameHarness.waitFor(() -> h.canvas.frame > 30);
        assertEquals(0, h.canvas.state);
        h.waitState(18);
        // the title theme starts when music is on
        assertEquals(h.canvas.musicOn, !h.canvas.introPending);
        // a pause and resume, as when the window is minimised and restored, keeps the game going
        MIDletBridge.getMIDletAccess(h.game).pauseApp();
        MIDletBridge.getMIDletAccess(h.game).startApp();
        h.key(53);
        assertEquals(1, h.canvas.state);
        // Opening the menu stops the title theme, so bgmSound is null.
        assertNull(h.canvas.bgmSound);
    }

    @Test
    public void titleMenuWrapsOverSixEntriesAndFiveOrLeftSoftChooses() {
        GameHarness h = GameHarness.titleMenu();
        h.key(-1);
        assertEquals(5, h.canvas.menuIndex);
        h.key(-2);
        assertEquals(0, h.canvas.menuIndex);
        h.keys(-2, -2, -6);
        assertEquals(20, h.canvas.state);
        // Right soft returns to the menu with the cursor still on entry 2, so 5 opens settings
        // again.
        h.keys(-7, 53);
        assertEquals(20, h.canvas.state);
    }

    @Test
    public void settingsFlipAndTheNextStartReadsThemBack() {
        GameHarness h = GameHarness.titleMenu();
        boolean music = h.canvas.musicOn;
        boolean vibration = h.canvas.vibrationOn;
        // Entry 2 opens settings; 5 flips music, then down and 5 flips vibration.
        h.keys(-2, -2, 53, 53, -2, 53);
        assertEquals(!music, h.canvas.musicOn);
        assertEquals(!vibration, h.canvas.vibrationOn);
        h.key(-7);
        assertEquals(1, h.canvas.state);
        // From entry 2, three down presses reach entry 5, leave, which writes the switches that
        // the next start reads.
        h.keys(-2, -2, -2, 53);

        GameHarness next = GameHarness.start();
        assertEquals(!music, next.canvas.musicOn);
        assertEquals(!vibration, next.canvas.vibrationOn);
    }

    @Test
    public void helpStarFlipsTheTestSwitchThatHashUsesOnTheStatusScreen() {
        GameHarness h = GameHarness.titleMenu();
        h.keys(-1, -1, -1, 53);
        assertEquals(9, h.canvas.state);
        // Key 42, the star key, flips testSwitch.
        h.key(42);
        assertTrue(h.game.testSwitch);
        h.key(-7);
        assertEquals(1, h.canvas.state);
        // From entry 3, three down presses wrap to entry 0, a new game.
        h.keys(-2, -2, -2, 53);
        assertEquals(2, h.canvas.state);
        h.keys(-6, 53);
        assertEquals(5, h.canvas.state);
        // With testSwitch on, # on the status screen gives 200 exp, level 2 and 100 silver, so 50
        // becomes 150.
        h.key(35);
        assertEquals(200, h.canvas.player.exp);
        assertEquals(2, h.canvas.player.level);
        assertEquals(150, h.canvas.player.gold);
    }

    @Test
    public void aboutScrollsTheCreditsUntilRightSoftGoesBack() {
        GameHarness h = GameHarness.titleMenu();
        h.keys(-1, -1, 53);
        assertEquals(3, h.canvas.state);
        GameHarness.waitFor(() -> h.canvas.frame > 30);
        h.key(-7);
        assertEquals(1, h.canvas.state);
        // Leaving the credits resets frame to 0.
        assertEquals(0, h.canvas.frame);
    }

    @Test
    public void leaveWritesTheSwitchesAndEndsTheMidlet() throws Exception {
        GameHarness h = GameHarness.titleMenu();
        h.keys(-1, 53);
        assertNotSame(h.game, MIDletBridge.getCurrentMIDlet());
        // Byte 0 of record 1 holds the music switch and byte 1 the vibration switch, nonzero for
        // on.
        byte[] record = RecordStore.openRecordStore("setting", false).getRecord(1);
        assertEquals(h.canvas.musicOn, record[0] != 0);
        assertEquals(h.canvas.vibrationOn, record[1] != 0);
    }
}

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts RPGGame in MicroEmulator's headless host, as a phone would, and drives its canvas with
 * key codes. Every wait is bounded.
 */
class GameHarness {
    static final String[] ARGS = {"--resizableDevice", "128", "128", "--rms", "memory",
            "--appclassloader", "system", "RPGGame"};

    RPGGame game;
    GameCanvas canvas;

    /** Starts the MIDlet: the first time through Headless, later again in the same emulator. */
    static GameHarness start() {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(ARGS);
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        GameHarness h = new GameHarness();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet() instanceof RPGGame);
        h.game = (RPGGame) MIDletBridge.getCurrentMIDlet();
        h.canvas = h.game.canvas;
        return h;
    }

    /** Starts the MIDlet and opens the title menu, skipping the logos. */
    static GameHarness titleMenu() {
        GameHarness h = start();
        // 59, not 60: the game thread's frame++ may land on it, and past 60 the logos never end
        h.canvas.frame = 59;
        h.waitState(18);
        h.key(53);
        return h;
    }

    /** Starts a new game from the title menu: map 1, tile (3, 6). */
    static GameHarness newGame() {
        GameHarness h = titleMenu();
        h.key(53);
        return h;
    }

    static void waitFor(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitState(int state) {
        waitFor(() -> canvas.state == state);
    }

    /** Presses and releases a key on the display's event thread, as the device delivers keys. */
    void key(int code) {
        AtomicBoolean done = new AtomicBoolean();
        game.display.callSerially(() -> {
            try {
                canvas.keyPressed(code);
                canvas.keyReleased(code);
            } finally {
                done.set(true);
            }
        });
        waitFor(done::get);
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** One tap of a direction key on the map: the player walks one tile, or not at all. */
    void step(int code) {
        key(code);
        waitFor(() -> canvas.state != 2 || canvas.player.action == 0);
    }

    /** Puts the player on a tile of a map, the way loading a save does, with the menu open. */
    void goTo(int mapId, int x, int y) {
        key(-6);
        waitState(4);
        canvas.map = new GameMap("/" + mapId + ".map", canvas.tileImages);
        canvas.player.placeAt((byte) x, (byte) y, canvas.map);
        key(-7);
        waitState(2);
    }

    /** Waits until the script holds at a ';', then presses 5 to let it go on. */
    void answer() {
        waitFor(() -> {
            byte[] data = canvas.scriptData;
            int pos = canvas.scriptPos;
            return canvas.state == 16 && data != null && pos >= 0 && pos < data.length && data[pos] == 59;
        });
        int pos = canvas.scriptPos;
        key(53);
        waitFor(() -> canvas.scriptPos != pos || canvas.state != 16);
    }

    /** Finds the first tile of a map with the given collision value. */
    int[] find(int mapId, int value) {
        GameMap map = new GameMap("/" + mapId + ".map", canvas.tileImages);
        for (int x = 0; x < map.width; x++) {
            for (int y = 0; y < map.height; y++) {
                if (map.collision[x][y] == value) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no tile " + value + " on map " + mapId);
    }

    /** A new game standing in an encounter zone of map 3 until the roll brings a snake. */
    static GameHarness randomBattle() {
        GameHarness h = newGame();
        int[] zone = h.find(3, 49);
        h.goTo(3, zone[0], zone[1]);
        waitFor(() -> {
            h.canvas.encounterAllowed = true;
            return h.canvas.state == 15;
        });
        h.key(53);
        h.waitState(12);
        return h;
    }

    /** Chooses an entry of the battle menu and waits for the round to end. */
    void fightRound(int directionKey) {
        key(directionKey);
        key(53);
        waitState(14);
        waitFor(() -> canvas.state != 14);
    }
}

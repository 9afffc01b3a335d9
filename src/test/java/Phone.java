/*
 * Every test class extends this one. start runs MainMidlet and keeps its GameScreen in game, and
 * the tests then call key events on it directly from the test thread and poll its fields through
 * waitFor. game and the MIDlet's statics are shared, so all the tests in one class run on one game
 * and carry its progress forward. Digits, # and * are passed as their character codes, for example
 * 53 for 5.
 */
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless phone and drives its GameScreen with key codes
abstract class Phone {

    /**
     * Lets waitFor and holdUntil take lambdas that read the game's state.
     */
    interface Condition {
        boolean holds();
    }

    static GameScreen game;

    static void start() {
        Headless.main(new String[]{"--usesystemclassloader", "--quiet", "MainMidlet"});
        // Also waits for any level load to finish, so the menu is ready for input.
        waitFor("the main menu", () -> MainMidlet.gameScreen != null && GameScreen.inConfig && !GameScreen.loadingLevel);
        game = MainMidlet.gameScreen;
    }

    // From the main menu: New game at that level, seeding the highest level reached
    static void play(int level) {
        // The menu caps New game's level at highestLevel, so it is raised and saved first.
        if (ResourceStore.highestLevel < level) {
            ResourceStore.highestLevel = level;
            ResourceStore.storeSave();
        }
        // New game sits at position savedGame: 1 when Continue is listed above it, 0 otherwise;
        // each tap(-2) steps the cursor down one place.
        while (game.configScreen.cursor != ResourceStore.savedGame) {
            tap(-2);
        }
        // tap(-4) raises newLevel by one and tap(-3) lowers it by one.
        while (game.configScreen.newLevel < level) {
            tap(-4);
        }
        while (game.configScreen.newLevel > level) {
            tap(-3);
        }
        tap(-5);
        waitFor("level " + level, () -> !GameScreen.inConfig && game.inPlay && game.loadedLevel == level);
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 20 ms for up to 30 seconds, then fails, naming what was awaited.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void hold(int key, long millis) {
        game.keyPressed(key);
        pause(millis);
        game.keyReleased(key);
        // The 250 ms after the release gives the game time to act on the key before the next step.
        pause(250);
    }

    static void holdUntil(int key, String what, Condition condition) {
        game.keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            game.keyReleased(key);
        }
        pause(250);
    }

    static void tap(int key) {
        // A 30 ms press, followed by hold's 250 ms wait, is enough for the menu, which acts on the
        // release.
        hold(key, 30);
    }

    // From play: the pause menu's Main menu
    static void toMainMenu() {
        tap(35);
        // Entry 5 of the pause menu is Main menu; each press of 8 moves the index down one entry.
        while (game.menuIndex != 5) {
            tap(56);
        }
        tap(53);
        waitFor("the main menu", () -> GameScreen.inConfig);
    }

    // The saved record as the phone holds it
    static byte[] record() throws Exception {
        // Passing false opens the store without creating it, so this fails if nothing was ever
        // saved; the data sits in record 1.
        RecordStore store = RecordStore.openRecordStore(GameScreen.saveStoreName, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static int enemiesLeft() {
        int left = 0;
        // Entity 0 is the player; an enemy counts while its row 0 value is above 0.
        for (int i = 1; i < game.entityCount; ++i) {
            if (game.entityData[0][i] > 0) {
                ++left;
            }
        }
        return left;
    }

    // Fires from where the player stands until every enemy is gone
    static void shootAll() {
        // The condition itself presses 5 on each poll, firing about every 200 ms until no enemies
        // are left.
        waitFor("every enemy shot", () -> {
            tap(53);
            pause(200);
            return enemiesLeft() == 0;
        });
    }
}

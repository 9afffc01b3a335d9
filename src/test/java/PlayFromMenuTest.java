/*
 * Checks that New game starts the chosen level with the player at (40, 120), and that after
 * leaving by the pause menu's Main menu, Continue reloads the same level from its start.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Leaving the main menu to play: New game N, then Continue after the pause menu's Main menu
public class PlayFromMenuTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void newGameLoadsTheChosenLevelAndContinueResumesIt() {
        ResourceStore.highestLevel = 3;
        ResourceStore.storeSave();
        // With highestLevel at 3, three presses take newLevel from 1 to 3 and then stop there.
        tap(-4);
        tap(-4);
        tap(-4);
        assertEquals(3, game.configScreen.newLevel);
        tap(-3);
        // Fires with the cursor at 0, New game, since no game was saved yet.
        tap(-5);
        waitFor("level 2", () -> !GameScreen.inConfig && game.inPlay && game.loadedLevel == 2);
        // The chosen level is already stored at byte 4 once play begins.
        assertEquals(2, ResourceStore.saveData[4]);
        assertEquals(1, game.entityData[0][0]);
        assertEquals(40, game.entityData[1][0]);
        assertEquals(120, game.entityData[2][0]);

        hold(54, 600);
        assertTrue(game.entityData[1][0] > 40);
        tap(35);
        for (int i = 0; i < 4; ++i) {
            tap(56);
        }
        // Four presses of 8 move from entry 1 to entry 5, Main menu.
        assertEquals(5, game.menuIndex);
        tap(53);
        assertTrue(GameScreen.inConfig);
        // Leaving for the menu marks a saved game, so Continue now sits at position 0.
        assertEquals(1, ResourceStore.savedGame);
        tap(-5);
        // The player is back at x 40, so Continue restarts the level rather than resuming the
        // walk.
        waitFor("level 2 again", () -> !GameScreen.inConfig && game.loadedLevel == 2 && game.entityData[1][0] == 40);
    }
}

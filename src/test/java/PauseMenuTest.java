/*
 * Checks the pause menu on level 1: # pauses the game, 8 moves past entry 2, and the colour entry
 * cycles through three schemes and saves the choice.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseMenuTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(1);
    }

    @Test
    public void hashPausesTheCursorSkipsMusicAndColoursStepOverTheSchemes() {
        tap(35);
        assertTrue(game.paused);
        assertFalse(game.inPlay);
        tap(56);
        assertEquals(1, game.menuIndex);
        tap(56);
        // From entry 1, pressing 8 goes straight to 3, skipping entry 2.
        assertEquals(3, game.menuIndex);
        assertEquals(2, GameScreen.colorScheme);
        tap(54);
        // Pressing 6 wraps scheme 2 to 0, which turns flatMode on and saves 0 at byte 5.
        assertEquals(0, GameScreen.colorScheme);
        assertTrue(GameScreen.flatMode);
        assertEquals(0, ResourceStore.saveData[5]);
        tap(53);
        // 5 also steps the scheme forward; scheme 1 uses one background tile.
        assertEquals(1, GameScreen.colorScheme);
        assertFalse(GameScreen.flatMode);
        assertEquals(1, game.backgroundTiles.length);
        tap(52);
        tap(52);
        // Two presses of 4 step back from 1 to 0 and then wrap to 2, which uses four background
        // tiles.
        assertEquals(2, GameScreen.colorScheme);
        assertEquals(4, game.backgroundTiles.length);
        tap(50);
        tap(50);
        assertEquals(0, game.menuIndex);
        tap(50);
        // Up from entry 0 wraps to the last entry, 6.
        assertEquals(6, game.menuIndex);
        tap(35);
        assertFalse(game.paused);
        tap(35);
        while (game.menuIndex != 0) {
            tap(56);
        }
        // Entry 0 resumes play.
        tap(53);
        assertFalse(game.paused);
        waitFor("play", () -> game.inPlay);
    }
}

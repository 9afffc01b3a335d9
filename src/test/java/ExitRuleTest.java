/*
 * Clears level 4 of enemies, then checks that the level still does not end until the player walks
 * right to x 500 or more.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitRuleTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(4);
    }

    @Test
    public void aLevelWithAnExitEndsOnlyBesideIt() {
        assertEquals(0, game.tileFlags[27][6]);
        shootAll();
        pause(1600);
        assertFalse(game.introActive);
        // The caption then shows the level as cleared, and the current level becomes 5.
        holdUntil(51, "the exit", () -> game.entityData[1][0] >= 500);
        waitFor("the level complete caption", () -> game.introActive && game.levelCleared);
        assertEquals(5, ResourceStore.currentLevel);
    }
}

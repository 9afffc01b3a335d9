/*
 * Walks off the bottom of level 3 and checks that death and a press of 5 restart the level.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FallTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(3);
    }

    @Test
    public void fallingOutOfTheBottomKillsAndFiveRestartsTheLevel() {
        // The player's y growing past 160 means they have fallen below the level.
        holdUntil(54, "the fall", () -> game.entityData[2][0] > 160);
        waitFor("the died caption", () -> game.introActive && game.introDone);
        assertFalse(game.levelCleared);
        assertEquals(0, game.entityData[0][0]);
        tap(53);
        // After the restart, the player is back at x 40 with full health of 100.
        waitFor("the level again", () -> game.inPlay && game.entityData[0][0] == 1);
        assertEquals(3, game.loadedLevel);
        assertEquals(40, game.entityData[1][0]);
        assertEquals(100, game.entityData[12][0]);
    }
}

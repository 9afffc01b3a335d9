/*
 * Fires on level 1 and checks the attack, the shot's flight, both kills, the score and the move on
 * to level 2.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShootTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(1);
    }

    @Test
    public void fireAttacksThenAShotFliesAndKills() {
        final boolean[] attacked = new boolean[1];
        game.keyPressed(53);
        game.keyReleased(53);
        waitFor("a shot", () -> {
            // The player's row 5 value is checked while waiting, since it passes through 7 to 9
            // only briefly before the shot appears.
            attacked[0] |= game.entityData[5][0] >= 7 && game.entityData[5][0] <= 9;
            return game.particleData[0][0] > 0;
        });
        assertTrue(attacked[0]);
        // The shot is particle 0, with a row 0 value of 14.
        assertEquals(14, game.particleData[0][0]);
        int x = game.particleData[1][0];
        waitFor("the shot to fly", () -> game.particleData[1][0] > x);
        shootAll();
        assertEquals(1, game.killCounts[1]);
        assertEquals(1, game.killCounts[3]);
        waitFor("the level complete caption", () -> game.introActive && game.levelCleared && game.introDone);
        // Each of the two kills scores 1.
        assertEquals(2, GameScreen.totalScore);
        tap(35);
        // # on the cleared caption loads level 2 and raises both the highest and the current
        // level.
        waitFor("level 2", () -> game.inPlay && game.loadedLevel == 2);
        assertEquals(2, ResourceStore.highestLevel);
        assertEquals(2, ResourceStore.currentLevel);
    }
}

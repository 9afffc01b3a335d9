/*
 * Starts level 6 and checks that an enemy's touch lowers the player's health from 100 to 60 and
 * sets hitFlash.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EnemyTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(6);
    }

    @Test
    public void enemiesHurtOnTouchPatrolAndTurn() {
        waitFor("a touch", () -> game.entityData[12][0] < 100);
        assertEquals(60, game.entityData[12][0]);
        assertTrue(game.hitFlash);
        // Health still reads 60 a second later, so that touch did not take more health during that
        // time.
        pause(1000);
        assertEquals(60, game.entityData[12][0]);
        final int direction = game.entityData[4][1];
        final int x = game.entityData[1][1];
        // After turning, the enemy is also at a different x, so it has been moving.
        waitFor("the enemy to turn", () -> game.entityData[4][1] != direction);
        assertTrue(game.entityData[1][1] != x);
    }
}

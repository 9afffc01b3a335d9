/*
 * Walks level 2 right to a brick and then left to the edge, checking the hill climb, the stops and
 * the camera.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(2);
    }

    @Test
    public void walkingClimbsTheHillStopsAtTheBrickAndTheEdge() {
        final int[] highest = {120};
        holdUntil(54, "the brick", () -> {
            highest[0] = Math.min(highest[0], game.entityData[2][0]);
            return game.entityData[1][0] == 380;
        });
        // The hill lifts the player 20 pixels, from y 120 to 100, and back down before the brick.
        assertEquals(100, highest[0]);
        assertEquals(120, game.entityData[2][0]);
        assertTrue(game.cameraX > 250);
        hold(54, 500);
        // Holding right against the brick for half a second does not move the player past x 380.
        assertEquals(380, game.entityData[1][0]);
        holdUntil(52, "the left edge", () -> game.entityData[1][0] == 9);
        hold(52, 300);
        // The player stops at x 9 on the left edge, and the camera has followed back to near 0.
        assertEquals(9, game.entityData[1][0]);
        assertTrue(game.cameraX < 20);
    }
}

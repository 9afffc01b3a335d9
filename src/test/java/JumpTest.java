/*
 * Checks jumping on level 5: a jump with 2 peaks and lands back on the ground at y 120, 1 jumps to
 * the left, and walking right onto a spring throws the player far higher.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class JumpTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(5);
    }

    /**
     * Holds the key for the given time and returns the smallest y seen; smaller y is higher on
     * screen, so this is the peak of the jump.
     */
    private static int highestWhile(int key, long millis) {
        int highest = game.entityData[2][0];
        game.keyPressed(key);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            highest = Math.min(highest, game.entityData[2][0]);
            pause(10);
        }
        game.keyReleased(key);
        return highest;
    }

    @Test
    public void aJumpLandsAndTheSpringThrowsHigher() {
        // The spring tile sits at column 14, row 6, above solid ground, with nothing to its left.
        assertEquals(13, game.tileFlags[14][6]);
        assertEquals(1, game.tileFlags[14][7]);
        assertEquals(0, game.tileFlags[13][6]);
        int jump = highestWhile(50, 700);
        // The peak must land between y 40 and 80, one jump height above the ground at 120.
        assertTrue("jumped to " + jump, jump < 80 && jump > 40);
        waitFor("landing", () -> game.entityData[2][0] == 120);
        int x = game.entityData[1][0];
        assertTrue(x > 40);
        assertTrue(highestWhile(49, 700) < 80);
        waitFor("landing", () -> game.entityData[2][0] == 120);
        assertTrue(game.entityData[1][0] < x);
        // The spring lifts the player above y 20, well above the plain jump's peak.
        holdUntil(54, "the spring's launch", () -> game.entityData[2][0] < 20);
        holdUntil(54, "the cliff top", () -> game.entityData[2][0] == 40 && game.entityData[1][0] > 300);
    }
}

/*
 * Checks free look on level 1: * turns it on, digits move the camera without moving the player,
 * and # or a second * turns it off.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FreeLookTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(1);
    }

    @Test
    public void starLooksAroundWithTheDigitsAndHashOrStarEndsIt() {
        int x = game.cameraX;
        int y = game.cameraY;
        int playerX = game.entityData[1][0];
        tap(42);
        assertTrue(game.freeCamera);
        tap(54);
        tap(54);
        tap(50);
        // Each camera move is 10 pixels: two presses of 6 give +20 in x, and one press of 2 gives
        // -10 in y.
        assertEquals(x + 20, game.cameraX);
        assertEquals(y - 10, game.cameraY);
        assertEquals(playerX, game.entityData[1][0]);
        tap(35);
        // # ends free look without opening the pause menu.
        assertFalse(game.freeCamera);
        assertFalse(game.paused);
        tap(42);
        assertTrue(game.freeCamera);
        tap(42);
        assertFalse(game.freeCamera);
    }
}

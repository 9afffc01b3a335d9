/*
 * Kills one enemy on level 1, walks on, then uses the pause menu's Restart and checks that
 * everything is back as loaded.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RestartTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(1);
    }

    @Test
    public void restartLevelPutsTheLevelBackAsLoaded() {
        byte[][] map = new byte[game.tileMap.length][];
        for (int x = 0; x < map.length; ++x) {
            // Each column is cloned, so later changes to the game's map cannot alter this copy.
            map[x] = game.tileMap[x].clone();
        }
        waitFor("a kill", () -> {
            tap(53);
            return enemiesLeft() == 1;
        });
        hold(54, 400);
        tap(35);
        // Entry 4 of the pause menu is Restart.
        while (game.menuIndex != 4) {
            tap(56);
        }
        tap(53);
        assertFalse(game.paused);
        assertEquals(2, enemiesLeft());
        // Kill counts for both kinds are reset, and both enemies return, of kinds 2 and 4.
        assertEquals(0, game.killCounts[1] + game.killCounts[3]);
        assertEquals(40, game.entityData[1][0]);
        assertEquals(120, game.entityData[2][0]);
        assertEquals(100, game.entityData[12][0]);
        assertEquals(2, game.entityData[0][1]);
        assertEquals(4, game.entityData[0][2]);
        // Enemies may already have moved, so their x only has to be within 20 pixels of 200 and
        // 260.
        assertTrue("" + game.entityData[1][1], Math.abs(game.entityData[1][1] - 200) <= 20);
        assertTrue("" + game.entityData[1][2], Math.abs(game.entityData[1][2] - 260) <= 20);
        assertArrayEquals(map, game.tileMap);
        // A restart does not mark a saved game.
        assertEquals(0, ResourceStore.savedGame);
    }
}

/*
 * Walks onto level 3's first teleporter, presses 8, and checks that the player reappears at the
 * second one and an enemy follows back through.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TeleportTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
        play(3);
    }

    @Test
    public void downOnATeleporterMovesToTheNextAndEnemiesFollow() {
        holdUntil(54, "the first teleporter", () -> game.entityData[1][0] >= 232);
        // In 20-pixel tiles, (232 + 10) / 20 = 12, so the player stands on tile 12.
        assertEquals(12, (game.entityData[1][0] + 10) / 20);
        tap(56);
        waitFor("the second teleporter", () -> game.entityData[1][0] == 540);
        // The row 5 value falls below 10 once the player has appeared again.
        waitFor("the player to appear", () -> game.entityData[5][0] < 10);
        assertEquals(120, game.entityData[2][0]);
        waitFor("an enemy to teleport back", () -> {
            for (int i = 1; i < 3; ++i) {
                // An enemy at x 240 has taken the teleporter back to the first one.
                if (game.entityData[0][i] > 0 && game.entityData[1][i] == 240) {
                    return true;
                }
            }
            return false;
        });
    }
}

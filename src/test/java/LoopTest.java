/*
 * Clears level 9 three times and checks that each of the first two clears starts a harder loop at
 * level 1, while the third clear ends on the final score page.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoopTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void afterLevelNineTheNextLoopIsHarderAndTheThirdEndsOnTheFinalPage() {
        for (int loop = 1; loop <= 3; ++loop) {
            play(9);
            shootAll();
            waitFor("the caption", () -> game.introActive && game.introDone && game.levelCleared);
            // Only the third clear counts as the bonus round.
            assertEquals(loop == 3, game.bonusRound);
            tap(53);
            if (loop < 3) {
                waitFor("level 1", () -> game.inPlay && game.loadedLevel == 1);
                assertEquals(loop, GameScreen.combo);
                // Starting health drops by 40 each loop: 60 after the first loop and 20 after the
                // second.
                assertEquals(100 - 40 * loop, game.entityData[12][0]);
                // Returns to the menu so the next pass can start level 9 again.
                toMainMenu();
            }
        }
        waitFor("the final page", () -> GameScreen.inConfig && game.configScreen.state == 1);
        assertEquals(0, GameScreen.combo);
        // Each of the three clears of level 9 adds 2 to the total score, giving 6.
        assertEquals(6, GameScreen.totalScore);
        String page = String.join(" ", game.configScreen.lines);
        // The page is the row 1 label and the total, so its joined lines end with " 6".
        assertTrue(page, page.contains(GameScreen.strings[1][0].substring(0, 9)) && page.endsWith(" 6"));
        tap(53);
        assertEquals(0, game.configScreen.state);
    }
}

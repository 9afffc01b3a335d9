/*
 * Exits from level 2's pause menu and checks the record written on the way out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseExitTest extends Phone {

    @Test
    public void exitFromThePauseMenuSavesTheProgressAndEndsTheMidlet() throws Exception {
        start();
        play(2);
        tap(35);
        // Up from entry 0 wraps to entry 6, the pause menu's Exit.
        tap(50);
        assertEquals(6, game.menuIndex);
        tap(53);
        waitFor("the MIDlet to end", () -> MainMidlet.instance == null);
        byte[] record = record();
        // Bytes 0 and 4 hold the highest and current level, both 2, and byte 8 holds the
        // saved-game flag.
        assertEquals(2, record[0]);
        assertEquals(2, record[4]);
        assertEquals(1, record[8]);
    }
}

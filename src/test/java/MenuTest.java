/*
 * Checks the main menu from a fresh start: its string table, the vibration toggle and the saved
 * byte it changes, and the help page's wrapping and scrolling.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The main menu's own pages, which never leave Config
public class MenuTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void startsToTheMainMenu() {
        assertTrue(GameScreen.inConfig);
        assertEquals(0, game.configScreen.state);
        assertEquals("new game", GameScreen.strings[0][1]);
    }

    @Test
    public void vibrationTogglesAndIsPacked() {
        assertTrue(ResourceStore.vibrateFlag);
        // With no saved game, one tap(-2) moves the cursor from New game to the vibration item,
        // and tap(-5) selects it.
        tap(-2);
        tap(-5);
        assertFalse(ResourceStore.vibrateFlag);
        // Byte 2 of the save data mirrors the flag: 0 when vibration is off, 1 after it is toggled
        // back on.
        assertEquals(0, ResourceStore.saveData[2]);
        tap(53);
        assertTrue(ResourceStore.vibrateFlag);
        assertEquals(1, ResourceStore.saveData[2]);
        // Moves the cursor back to New game for the later steps.
        tap(-1);
    }

    @Test
    public void helpShowsTheWrappedRowsScrollsAndReturns() {
        // Two steps down reach Help, at position 2.
        tap(-2);
        tap(-2);
        tap(-5);
        Config config = game.configScreen;
        assertEquals(2, config.state);
        // The seven help rows wrap into more than seven lines.
        assertTrue(config.lines.length > 7);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < config.lines.length; ++i) {
            // Each wrapped line, trimmed of its trailing space, fits within the canvas width.
            assertTrue(config.lines[i], Config.font.stringWidth(config.lines[i].trim()) <= Config.canvasWidth);
            text.append(config.lines[i]);
        }
        assertTrue(text.toString().startsWith(GameScreen.strings[4][0].substring(0, 20)));
        tap(-2);
        assertEquals(1, config.scroll);
        // The first up press returns scroll to 0; the second finds scroll already at 0, so it
        // stays there.
        tap(-1);
        tap(-1);
        assertEquals(0, config.scroll);
        // A key that is neither up nor down leaves the help page.
        tap(-4);
        assertEquals(0, config.state);
        tap(-1);
        tap(-1);
    }
}

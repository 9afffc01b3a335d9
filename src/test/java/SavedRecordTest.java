/*
 * Checks the 1536-byte record: the defaults written at first start, the byte layout that storeSave
 * writes, and loadSave restoring every value from it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SavedRecordTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void theFirstStartWritesTheDefaultsAndALaterStartReadsBackWhatExitWrote() throws Exception {
        byte[] defaults = record();
        assertEquals(1536, defaults.length);
        // The defaults are highest level 1, sound and vibration on, combo 0, level 1 and colour
        // scheme 2.
        assertArrayEquals(new byte[]{1, 1, 1, 0, 1, 2, 0, 0, 0, 0}, java.util.Arrays.copyOf(defaults, 10));

        ResourceStore.soundFlag = false;
        ResourceStore.vibrateFlag = false;
        GameScreen.colorScheme = 1;
        ResourceStore.currentLevel = 4;
        ResourceStore.highestLevel = 7;
        GameScreen.combo = 2;
        GameScreen.totalScore = 300;
        ResourceStore.savedGame = 1;
        ResourceStore.saveLoaded = true;
        ResourceStore.storeSave();
        // The layout is highest level, sound, vibration, combo, current level, colour scheme, the
        // total score in two bytes with 300 stored as 1 and 44 (1 × 256 + 44), and the saved-game
        // flag.
        assertArrayEquals(new byte[]{7, 0, 0, 2, 4, 1, 1, 44, 1}, java.util.Arrays.copyOf(record(), 9));

        ResourceStore.soundFlag = true;
        ResourceStore.currentLevel = 1;
        ResourceStore.highestLevel = 1;
        GameScreen.combo = 0;
        GameScreen.totalScore = 0;
        ResourceStore.savedGame = 0;
        // Zeroing saveData means that the restored values can only have come from the stored
        // record.
        java.util.Arrays.fill(ResourceStore.saveData, (byte) 0);
        ResourceStore.saveDirty = true;
        ResourceStore.loadSave();
        assertFalse(ResourceStore.soundFlag);
        assertFalse(ResourceStore.vibrateFlag);
        assertEquals(1, GameScreen.colorScheme);
        assertEquals(4, ResourceStore.currentLevel);
        assertEquals(7, ResourceStore.highestLevel);
        assertEquals(2, GameScreen.combo);
        assertEquals(300, GameScreen.totalScore);
        assertEquals(1, ResourceStore.savedGame);
    }
}

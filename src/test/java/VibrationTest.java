/*
 * Checks that a hurting touch on level 6 sets lastVibrateTime only while vibration is on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class VibrationTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void aHurtingTouchVibratesOnlyWhenVibrationIsOn() {
        play(6);
        assertEquals(0, SoundManager.lastVibrateTime);
        waitFor("a touch", () -> game.entityData[12][0] < 100);
        waitFor("a vibration", () -> SoundManager.lastVibrateTime > 0);
        toMainMenu();
        // Continue is listed after leaving play, so two downs reach the vibration item at position
        // 2.
        tap(-2);
        tap(-2);
        tap(-5);
        assertFalse(ResourceStore.vibrateFlag);
        play(6);
        long vibrated = SoundManager.lastVibrateTime;
        waitFor("a touch", () -> game.entityData[12][0] < 100);
        pause(300);
        // Unchanged 300 ms after a touch means no vibration happened.
        assertEquals(vibrated, SoundManager.lastVibrateTime);
    }
}

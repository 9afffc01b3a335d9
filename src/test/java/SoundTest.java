/*
 * Checks that game events start their MIDI players and that turning sound off in the pause menu
 * stops them all and silences later events.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void eventsPlayTheirMidiUntilSoundIsTurnedOff() {
        assertEquals(8, SoundManager.players.length);
        // The menu leaves track 7 as the last played; firing plays track 0 and a kill plays track
        // 6.
        assertEquals(7, SoundManager.lastTrack);
        play(1);
        tap(53);
        waitFor("the fire sound", () -> SoundManager.lastTrack == 0);
        waitFor("the kill sound", () -> {
            tap(53);
            return SoundManager.lastTrack == 6;
        });
        assertEquals(Player.STARTED, SoundManager.players[6].getState());
        tap(35);
        // Entry 1 of the pause menu toggles sound, and byte 1 of the save data then reads 0.
        tap(56);
        tap(53);
        assertFalse(ResourceStore.soundFlag);
        assertEquals(0, ResourceStore.saveData[1]);
        for (int i = 0; i < SoundManager.players.length; ++i) {
            assertTrue(SoundManager.players[i].getState() != Player.STARTED);
        }
        tap(35);
        tap(53);
        pause(600);
        assertTrue(SoundManager.players[0].getState() != Player.STARTED);
        // Once sound is off, firing starts nothing, and lastTrack stays at 6.
        assertEquals(6, SoundManager.lastTrack);
    }
}

/*
 * Turns vibration off, then exits, and checks that the stored record keeps the setting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends Phone {

    @Test
    public void exitEndsTheMidletAndWritesTheRecord() throws Exception {
        start();
        tap(-2);
        tap(-5);
        assertFalse(ResourceStore.vibrateFlag);
        // Two up presses wrap the cursor from 1 to 0 and then to 3, which is the Exit item among
        // four.
        tap(-1);
        tap(-1);
        tap(-5);
        waitFor("the MIDlet to end", () -> MainMidlet.instance == null);
        byte[] record = record();
        // The record is 1536 bytes; byte 2 holds vibration and byte 1 holds sound.
        assertEquals(1536, record.length);
        assertEquals(0, record[2]);
        assertEquals(1, record[1]);
    }
}

/*
 * A full-screen canvas that paints nothing, reports a fixed drawing size and names negative device
 * key codes for the arrows, fire and soft keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_FIRE = -5;
    static final int KEY_UP = -1;
    public GameCanvas() {
        this.setFullScreenMode(true);
    }
    
    /**
     * Always 160 high by 128 wide, whatever the device screen measures.
     */
    public int getHeight() {
        return 160;
    }
    
    public int getWidth() {
        return 128;
    }
    
    public void paint(final Graphics graphics) {
    }
}

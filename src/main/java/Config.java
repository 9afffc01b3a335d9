/*
 * Runs the main menu and two text pages, the final score page and the help page, chosen by state
 * 0, 1 and 2, plus the static background, frame and centred-text drawing that other screens share.
 * prepare must run before any drawing, because font is read by drawMessage, render and
 * visibleLines. A key is recorded by handleKey and acted on only in handleRelease, once per press.
 * Whenever state becomes 1 or 2, enter must run so lines holds that page's wrapped text. Choosing
 * Continue or New game saves the level and hands control back through GameScreen.resetSubScreen,
 * and Exit clears the game screen's running flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The main menu (state 0), the final page (1) and the help (2); also the shared text and frame drawing
public class Config {

    /**
     * Canvas size in pixels, used for centring, for the 4-pixel text margins and for the page line
     * count; nothing in this class sets it.
     */
    static int canvasWidth;
    static int canvasHeight;
    /**
     * Set by prepare; drawMessage, render, enter and visibleLines all read it.
     */
    static BitmapFont font;
    static Font systemFont;
    /**
     * 0xFFFFFF, white in the RGB form Graphics.setColor takes, used for menu and page text.
     */
    static int textColor;
    static Image menuImage;
    /**
     * Set at the end of the constructor whether or not the frame image loaded.
     */
    static boolean ready;
    GameScreen gameScreen;
    /**
     * 0 main menu, 1 final score page, 2 help page; start and leaving a page set it back to 0.
     */
    int state;
    /**
     * A position within shownItems, not an item id; with no saved game, position 0 is New game.
     */
    int cursor;
    /**
     * Level that New game starts at, kept between 1 and ResourceStore.highestLevel by the left and
     * right keys.
     */
    int newLevel;
    /**
     * Key from the last press not yet acted on; 0 means none.
     */
    int heldKey;
    /**
     * Index of the first line of lines shown on a page.
     */
    int scroll;
    String[] lines;

    public Config(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        this.newLevel = 1;
        // If the load fails, menuImage stays null and drawMessage then leaves out the frame.
        try {
            Config.menuImage = ResourceStore.createCompatibleImage("/mn.png");
        } catch (Exception e) {
        }
        Config.ready = true;
    }

    static final void prepare() {
        Config.font = new BitmapFont();
        Config.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Config.textColor = 16777215;
    }

    static final void drawFrame(Graphics graphics) {
        // Shifting right by one halves each size, giving the canvas centre, where the image's
        // centre is anchored.
        graphics.drawImage(Config.menuImage, Config.canvasWidth >> 1, Config.canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    static final void drawMessage(Graphics graphics, String text, boolean frame) {
        // The clip is reset first so the black fill covers the whole canvas, whatever clip earlier
        // drawing left.
        graphics.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Config.canvasWidth, Config.canvasHeight);
        if (frame && Config.menuImage != null) {
            Config.drawFrame(graphics);
        }
        // render passes an empty text, so in the menu only the background and frame come from
        // here.
        Config.font.drawString(graphics, text, Config.canvasWidth >> 1, Config.canvasHeight >> 1,
                BitmapFont.ALIGN_HCENTER | BitmapFont.ALIGN_VCENTER);
    }

    final void resume() {
        // Clearing heldKey means a key already down when the menu returns is not acted on at its
        // release.
        this.cursor = 0;
        this.heldKey = 0;
    }

    final void start() {
        this.state = 0;
        this.enter();
        if (ResourceStore.musicFlag) {
            GameScreen.playSound(0, true);
        }
    }

    // Makes the lines of the page that state names
    final void enter() {
        // State 0 keeps an empty lines array, so stale page text is never scrolled or drawn.
        this.scroll = 0;
        this.lines = new String[0];
        // Leaves 4 pixels of margin on each side, matching the x of 4 that render draws page lines
        // at.
        int width = Config.canvasWidth - 8;
        if (this.state == 1) {
            // The score page is one label, a space and the total; for example, a total of 6 gives
            // text ending in " 6".
            this.lines = ResourceStore.instance.wrapText(new StringBuffer().append(GameScreen.strings[1][0])
                    .append(' ').append(GameScreen.totalScore).toString(), Config.font, width, true);
        }
        if (this.state == 2) {
            StringBuffer help = new StringBuffer().append(GameScreen.strings[4][0]);
            // Adds rows 5 to 10 after row 4, so seven rows in all, each starting on a new line.
            for (int row = 5; row <= 10; ++row) {
                help.append('\n').append(GameScreen.strings[row][0]);
            }
            this.lines = ResourceStore.instance.wrapText(help.toString(), Config.font, width, true);
        }
    }

    final void update() {
        // Paints at once and then waits about a tenth of a second, which paces each call.
        this.gameScreen.repaint();
        this.gameScreen.serviceRepaints();
        try {
            Thread.sleep(99L);
        } catch (Exception e) {
        }
    }

    // The main menu's items as shown: 0 continue, 1 new game, 2 vibration, 3 help, 4 exit
    private final int[] shownItems() {
        // Continue is listed only when a saved game exists, which moves every other item down one
        // position.
        if (ResourceStore.savedGame == 1) {
            return new int[]{0, 1, 2, 3, 4};
        }
        return new int[]{1, 2, 3, 4};
    }

    private final int visibleLines() {
        // For example, an 8-pixel font line on a 208-pixel-high canvas gives (208 - 8) / 8 = 25
        // lines.
        return (Config.canvasHeight - 8) / Config.font.getLineHeight();
    }

    final void render(Graphics graphics) {
        Config.drawMessage(graphics, "", true);
        // Until the string table is loaded, only the black background and frame are drawn.
        if (GameScreen.strings == null) {
            return;
        }
        // Menu rows get 2 extra pixels of spacing; page lines below subtract them again and use
        // the bare font line height.
        int lineHeight = Config.font.getLineHeight() + 2;
        graphics.setColor(Config.textColor);
        if (this.state != 0) {
            // Draws at most visibleLines lines starting at scroll, stopping early at the end of
            // lines.
            for (int line = this.scroll; line < this.lines.length && line < this.scroll + this.visibleLines(); ++line) {
                Config.font.drawString(graphics, this.lines[line], 4, 4 + (line - this.scroll) * (lineHeight - 2), 0);
            }
            return;
        }
        String[] labels = GameScreen.strings[0];
        int[] items = this.shownItems();
        // Centres the block vertically; for example, 4 rows of 10 pixels on a 200-pixel canvas
        // start at (200 - 40) / 2 = 80.
        int top = (Config.canvasHeight - items.length * lineHeight) / 2;
        for (int index = 0; index < items.length; ++index) {
            String label = labels[items[index]];
            if (items[index] == 1) {
                // New game shows the level it will start, for example the label followed by " 3".
                label = new StringBuffer().append(label).append(' ').append(this.newLevel).toString();
            }
            if (items[index] == 2 && !ResourceStore.vibrateFlag) {
                // With vibration off, this item shows the last label of row 0 instead of its own.
                label = labels[labels.length - 1];
            }
            if (index == this.cursor) {
                // The highlight bar leaves 8 pixels on each side and starts one pixel above the
                // row.
                graphics.setColor(29, 193, 0);
                graphics.fillRect(8, top - 1, Config.canvasWidth - 16, lineHeight - 1);
            }
            Config.font.drawString(graphics, label, Config.canvasWidth >> 1, top, BitmapFont.ALIGN_HCENTER);
            top += lineHeight;
        }
    }

    final void handleKey(int key) {
        // The key is only stored here; handleRelease acts on it.
        this.heldKey = key;
    }

    final void handleRelease(int key) {
        int held = this.heldKey;
        // Cleared before acting, so a release with no recorded press since the last one does
        // nothing.
        this.heldKey = 0;
        if (held == 0) {
            return;
        }
        // The navigation keys and the digits 2 and 8 both count as up and down.
        boolean up = held == GameCanvas.KEY_UP || held == Canvas.KEY_NUM2;
        boolean down = held == GameCanvas.KEY_DOWN || held == Canvas.KEY_NUM8;
        if (this.state != 0) {
            // Negative when all lines fit, so down then never scrolls; for example, 30 lines with
            // 25 visible allow scroll from 0 to 5.
            int lastScroll = this.lines.length - this.visibleLines();
            if (up && this.state == 2 && this.scroll > 0) {
                --this.scroll;
            } else if (down && this.state == 2 && this.scroll < lastScroll) {
                ++this.scroll;
            } else if (!up && !down || this.state == 1) {
                this.state = 0;
            }
            return;
        }
        int[] items = this.shownItems();
        // The list shrinks from five to four items when the saved game goes, so a cursor past its
        // end restarts at 0.
        if (this.cursor >= items.length) {
            this.cursor = 0;
        }
        if (up) {
            // Adding length - 1 instead of subtracting 1 keeps the remainder non-negative: with 4
            // items, position 0 goes to 3.
            this.cursor = (this.cursor + items.length - 1) % items.length;
        }
        if (down) {
            this.cursor = (this.cursor + 1) % items.length;
        }
        int item = items[this.cursor];
        // Left and right change the level only while New game is highlighted, and they never
        // select it.
        if (item == 1 && (held == GameCanvas.KEY_LEFT || held == Canvas.KEY_NUM4) && this.newLevel > 1) {
            --this.newLevel;
        }
        if (item == 1 && (held == GameCanvas.KEY_RIGHT || held == Canvas.KEY_NUM6) && this.newLevel < ResourceStore.highestLevel) {
            ++this.newLevel;
        }
        // Only fire, the left soft key or 5 select the highlighted item.
        if (held != GameCanvas.KEY_FIRE && held != GameCanvas.KEY_SOFT_LEFT && held != Canvas.KEY_NUM5) {
            return;
        }
        switch (item) {
            case 0:
                this.play(ResourceStore.currentLevel);
                break;
            case 1:
                this.play(this.newLevel);
                break;
            case 2:
                ResourceStore.vibrateFlag = !ResourceStore.vibrateFlag;
                ResourceStore.storeSave();
                break;
            case 3:
                this.state = 2;
                this.enter();
                break;
            // Item 4, Exit, clears the game screen's running flag.
            default:
                this.gameScreen.running = false;
                break;
        }
    }

    // Leaves the menu for the game thread to load that level
    private final void play(int level) {
        // The level is saved before the switch, so the stored record already holds it when play
        // begins.
        ResourceStore.currentLevel = level;
        ResourceStore.storeSave();
        GameScreen.stopMusic();
        this.gameScreen.resetSubScreen();
    }
}

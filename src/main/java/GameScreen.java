/*
 * Runs a tile-based side-view game on a MIDP canvas with its own thread. run() loads the string
 * table and save data, then calls initLevel and a loop that handles the latest key, checks for
 * level end and calls tick; while inConfig is set, every pass goes to the config screen instead. A
 * level is one 699-byte record whose header gives the map size and gradient colours, followed by
 * entity triples and block-stamp triples that fill tileMap, after which tileFlags gets a surface
 * height for each tile code. Entities and projectiles are stored column-wise in entityData and
 * particleData, with one row per attribute and one column per slot; slot 0 is driven by the keys
 * and followed by the camera. tick moves entities, steers the camera, repaints synchronously and
 * sleeps to pace frames at about 99 ms, and paint picks its layers from flags such as inConfig,
 * loadBarActive, worldDirty, paused and the intro flags.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key callbacks run on the platform's event thread and reach the game thread only through fields.
 * keyPressed stores pendingKey and sets pressAction or releaseAction, keyReleased clears the key
 * or sets releasePending, and the loop in run consumes them.
 */
public class GameScreen extends GameCanvas implements Runnable {

    int screenHeight;
    int centerY;
    int quarterY;
    int hashKey;
    int screenWidth;
    int centerX;
    int levelOffset;
    static String[][] strings;
    Image titleImage;
    int colorBottomB;
    static boolean preloaded = true;
    boolean exitNear;
    boolean spawnAllowed;
    int colorTopB;
    boolean useBuffer;
    boolean cardinalShadow;
    boolean keepAlive;
    int maxSpeed;
    boolean drawShadow;
    boolean flashPhase;
    /**
     * Per-tile image metadata filled by loadTileInfo, indexed [attribute][tile code - 32]. Rows 0
     * and 1 are the source x and y on the sheet, read unsigned; 2 and 3 are the width and height;
     * 4 and 5 are the x and y offsets added when the tile is drawn.
     */
    byte[][] tileInfo;
    boolean running;
    int menuItemCount;
    long lastFlashMillis;
    int randomCounter;
    int menuIndex;
    boolean paused;
    boolean redrawMenu;
    /**
     * Per-frame sprite metadata indexed [attribute][(type - 1) * frameCount + state], with the
     * same six rows as tileInfo. drawSprite uses the width and height as the clip size and rows 4
     * and 5 as anchor offsets.
     */
    byte[][] spriteInfo;
    int textWidth;
    int menuWidthCache;
    Image footerImage;
    int lifeUnit;
    /**
     * Background style chosen in the pause menu. 0 paints a flat mid colour and makes tile images
     * opaque (flatMode), 1 draws a computed vertical gradient, and 2 or more draws a picture
     * loaded from a PNG. It never exceeds maxColorScheme, which drops by one when the picture
     * cannot be loaded.
     */
    static byte colorScheme;
    static byte maxColorScheme = 2;
    int halfScreenTiles;
    boolean clampCameraY;
    long spareMillis;
    Image blankImage;
    int panelB;
    int panelG;
    int panelR;
    boolean exiting;
    boolean introActive = false;
    boolean introShown = false;
    boolean introDone = false;
    int selectedTile;
    boolean firstIntroFrame;
    int introStripeX;
    int introLabelY;
    long lifeBarStartMillis;
    int lastLifePct;
    Image topBanner;
    /**
     * ARGB fill shared by every fillAlphaRect call. It is rebuilt only when the requested size or
     * colour differs from the cached one, and it is reset to null after a failed draw.
     */
    static int[] pixelBuffer;
    int midB;
    int midG;
    int midR;
    int lastBarWidth;
    boolean bonusRound;
    int viewHeight;
    boolean inPlay;
    int colorBottomG;
    static boolean noClip;
    static boolean noDamage;
    static boolean flagUnused;
    int colorTopG;
    static boolean flatMode;
    Image iconImage;
    Image iconImage2;
    boolean skipNext;
    boolean flickerEnabled;
    int attackState;
    boolean pressAction;
    boolean releaseAction;
    /**
     * Divisor applied to the camera position when scrolling the background, so a background
     * shorter than the world moves more slowly; 1 means it moves with the camera.
     */
    int bgScale;
    /**
     * Last key code pressed, already translated to a keypad code; 0 means no key is pending. The
     * game thread reads it on each pass and also during movement, for example while key 8 is held
     * to enter a spawn tile.
     */
    int pendingKey;
    int deadState;
    byte[] killCounts;
    int frameCount;
    int enemyTypes;
    int spriteCount;
    int spriteCountAlt;
    boolean keyHandled;
    boolean releasePending;
    int levelSpriteCount;
    static byte spareByte;
    int levelTileCount;
    int tileImageCount;
    int spawnCount;
    byte fillTile;
    static int soundThreshold;
    int l2Index;
    /**
     * Number of times the player has gone past the last level. placeEntity lowers the player's
     * health by lifeUnit for each count, and the third wrap starts a bonus round and resets the
     * count to 0.
     */
    static byte combo;
    /**
     * Progress of the load bar: loadStep counts calls to updateLoadBar, and loadTotal is the
     * number of calls expected. resetLoading sets both.
     */
    int loadStep;
    int loadTotal;
    int barLeft;
    int barTop;
    int barWidth;
    int barFillHeight;
    int barX;
    int barY;
    int barFill;
    int barHeight;
    static int saveSize;
    static int frameSkip;
    static int maxLevelCap;
    int loadedLevel;
    static boolean firstRun;
    int swapFromA;
    int swapToA;
    int swapFromB;
    int swapToB;
    /**
     * Tile code for each 20-pixel map cell, indexed [x][y]. 0 is empty, and values from 32 upward
     * select tileImages[code - 32]. It is filled by block stamps in loadTileBlocks.
     */
    byte[][] tileMap;
    /**
     * Collision value per cell from the pl table. A positive value marks solid ground whose
     * surface lies value - 1 pixels below the top of the cell; 0 or less means no ground.
     */
    byte[][] tileFlags;
    /**
     * The current level's 699-byte record. Bytes 0 and 1 are the highest cell column and row, byte
     * 2 sets the star count and the background choice, and bytes 3 to 8 are the top and bottom
     * gradient colours. From levelOffset follow 30 entity triples and then 200 block triples.
     */
    byte[] levelData;
    /**
     * Entity table indexed [attribute][slot]. Rows: 0 type (0 means empty), 1 and 2 the x and y of
     * the 20-pixel box's top-left, 3 jump-table position, 4 facing (positive means left), 5
     * animation state, 6 and 7 horizontal and vertical step, 8 and 9 position at the previous
     * check, 10 and 11 hit-box size, 12 health, 13 speed, 14 jump, 15 frame counter, 16 mode, 17
     * spawn index, 18 frames on screen, 19 on-ground flag, and 20 to 22 the last probed cell and
     * its tile type.
     */
    int[][] entityData;
    /**
     * Projectile table indexed [attribute][slot]. Row 0 is the frame number plus 1 (0 means the
     * slot is free), 1 and 2 the position, 3 and 4 the velocity per tick, 5 and 6 the size, and 7
     * a hit flag that also selects the drawn frame; row 10 is the type of the entity that fired
     * it.
     */
    int[][] particleData;
    /**
     * Falling-dot overlay indexed [attribute][star]: size, x, y, x speed and y speed. drawStars
     * builds it lazily, and it is cleared whenever a level starts.
     */
    int[][] starData;
    String[] unusedNames;
    /**
     * Cell coordinates of every spawnTile cell, with row 0 holding x and row 1 holding y, listed
     * row by row from the top. respawnEntity cycles through them in this order.
     */
    int[][] spawnPositions;
    /**
     * Jump table built on first use by stepPatrol; entityData row 3 indexes into it.
     */
    int[] patrolPath;
    static boolean inConfig;
    Config configScreen;
    int placeholderTile;
    int specialTile;
    int tileRangeHi;
    int tileRangeLo;
    boolean trackAll;
    int hitRangeX;
    int hitRangeY;
    byte[] blockData;
    int patrolLength;
    private Random random;
    int waterIndex;
    int spawnTile;
    static String saveStoreName;
    static boolean loadingLevel;
    static boolean bkFlag;
    static boolean hideStyle;
    int entityCount;
    Image[] tileImages;
    int tileBlockWidth;
    int tileBlockHeight;
    boolean repaintRequested;
    final int key9;
    static int totalScore;
    int edgeMargin;
    int attackOffset;
    int particleCount;
    boolean quitting;
    int topBannerHeight;
    boolean hasTopBanner;
    boolean bannerOnTop;
    int colorBottomR;
    boolean advanceFlag;
    boolean worldDirty;
    boolean loadBarActive;
    boolean headerDirty;
    boolean bgReady;
    int colorTopR;
    Graphics bufferGraphics;
    final int unusedSize;
    boolean saveAllowed;
    boolean freeCamera;
    Image bufferImage;
    /**
     * Mask of the tile images the current level needs, built by buildLevelMask; null means every
     * image is loaded. It is cleared right after the images are built.
     */
    boolean[] usedTileImages;
    boolean spareFlag;
    int tileHeightPx;
    int halfTileH;
    int tileWidthPx;
    int halfTileW;
    int breakTile;
    /**
     * Background pieces. With scheme 1 this is a single column of gradient strips, [0][strip];
     * with scheme 2 or more it is four side-by-side slices of the picture, [slice][0].
     */
    Image[][] backgroundTiles;
    final int unusedA;
    final int unusedB;
    final int unusedC;
    final int unusedD;
    final int unusedE;
    boolean bufferStale;
    long hitTime;
    static boolean flagA;
    boolean flagBB;
    boolean clearRequested;
    Thread gameThread;
    long titleStartMillis;
    boolean blinkPhase;
    boolean[] spriteUsed;
    boolean animateSolid;
    int spriteZ;
    Image[] spriteImages;
    int forcedAnim;
    boolean levelEnded;
    long lastCheckMillis;
    int activeLimit;
    int moveStepX;
    boolean animFlag;
    boolean flagAC;
    boolean levelCleared = false;
    long lastTimerMillis;
    int scrollStep;
    int tileColsEnd;
    int tileCols;
    int cellColsEnd;
    int cellCols;
    int levelMaxX;
    int viewMaxX;
    int worldWidth;
    int cameraX;
    int prevCameraX;
    int maxCameraX;
    int tileRowsEnd;
    int tileRows;
    int viewTop;
    int cellRowsEnd;
    int cellRows;
    int levelMaxY;
    int viewMaxY;
    int worldHeight;
    int bannerY;
    int cameraY;
    int prevCameraY;
    int maxCameraY;
    int iconOffsetY;
    final int spareCount;
    boolean hitFlash;

    static {
        // colorScheme starts at the highest scheme, and flatMode follows from it the same way
        // updateColorScheme derives it.
        colorScheme = maxColorScheme;
        combo = 0;
        hideStyle = true;
        flatMode = colorScheme < 1;
        loadingLevel = true;
        bkFlag = true;
        saveSize = 1536;
        saveStoreName = "EC2";
        spareByte = 3;
        soundThreshold = 7;
        noClip = false;
        noDamage = false;
        flagUnused = false;
        totalScore = 0;
        // maxLevelCap bounds highestLevel in checkTrigger and sizes the level table read in
        // initLevel as 699 * (maxLevelCap + 1) bytes.
        maxLevelCap = 9;
        firstRun = true;
        inConfig = false;
        flagA = true;
        frameSkip = 0;
    }

    /**
     * Sets defaults that depend on the canvas size and allocates the fixed tables. The layout
     * numbers computed here assume no banner; initLevel recomputes them once the banner image is
     * known. The game thread is created here but only started by startGame.
     */
    public GameScreen() {
        this.bonusRound = false;
        this.panelR = 0;
        this.panelG = 93;
        this.panelB = 175;
        this.unusedC = 32;
        this.spareCount = 5;
        this.exiting = false;
        this.levelMaxX = 10;
        this.levelMaxY = 10;
        this.worldWidth = 0;
        this.worldHeight = 0;
        this.viewMaxX = this.levelMaxX;
        this.viewMaxY = this.levelMaxY;
        this.paused = false;
        this.drawShadow = false;
        this.cardinalShadow = true;
        this.keepAlive = true;
        this.freeCamera = false;
        this.hasTopBanner = false;
        this.headerDirty = true;
        this.bannerY = 0;
        this.viewTop = 0;
        this.bannerOnTop = true;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.quarterY = this.centerY >> 1;
        this.viewHeight = this.screenHeight;
        this.topBannerHeight = 20;
        this.unusedD = 20;
        this.unusedA = 20;
        this.unusedE = 10;
        this.unusedB = 10;
        // Cells are 20 pixels square, and the End counts add one for a partly visible cell. For
        // example, a 176-pixel width gives 8 columns and cellColsEnd 9.
        this.cellCols = this.screenWidth / 20;
        this.cellRows = this.viewHeight / 20;
        this.cellColsEnd = this.cellCols + 1;
        this.cellRowsEnd = this.cellRows + 1;
        this.cameraX = 0;
        this.cameraY = 0;
        this.prevCameraX = this.cameraX;
        this.prevCameraY = this.cameraY;
        this.maxCameraX = this.worldWidth;
        this.maxCameraY = this.worldHeight;
        this.spareFlag = false;
        this.tileWidthPx = 20;
        // A second grid of 20 by 40 pixels, counted in tileCols and tileRows, sets the loop bounds
        // of drawTiles when it is asked for large tiles.
        this.tileHeightPx = 40;
        this.halfTileW = this.tileWidthPx / 2;
        this.halfTileH = this.tileHeightPx / 2;
        this.tileCols = this.screenWidth / this.tileWidthPx;
        this.tileRows = this.viewHeight / this.tileHeightPx;
        this.tileColsEnd = this.tileCols + 1;
        this.tileRowsEnd = this.tileRows + 1;
        this.midR = 0;
        this.midG = 100;
        this.midB = 255;
        this.entityCount = 30;
        // 23 attribute rows by entityCount + 1 columns. The game loops walk only the first
        // entityCount slots, while drawTitleScreen uses the full row length.
        this.entityData = new int[23][this.entityCount + 1];
        this.particleCount = 7;
        this.particleData = new int[14][this.particleCount + 1];
        this.random = new Random();
        this.loadStep = 0;
        this.loadTotal = 100;
        this.lastBarWidth = -1;
        this.iconOffsetY = 0;
        this.enemyTypes = 5;
        this.frameCount = 15;
        this.killCounts = new byte[this.enemyTypes];
        this.spriteCount = this.enemyTypes * this.frameCount;
        this.spriteCountAlt = this.enemyTypes * this.frameCount;
        this.waterIndex = 78;
        // Provisional count (86). loadTileInfo replaces it with the number of records in the cc
        // resource.
        this.tileImageCount = this.waterIndex + 5 + 2 + 1;
        this.l2Index = 41;
        this.spawnTile = 56;
        this.spawnCount = 0;
        this.forcedAnim = -1;
        this.animateSolid = true;
        this.flickerEnabled = false;
        this.skipNext = false;
        this.blinkPhase = false;
        this.flashPhase = false;
        this.lastFlashMillis = 0L;
        this.animFlag = false;
        this.lastTimerMillis = 0L;
        // While animFlag is set, tile codes 40 and 41 are shown as 44 and 43, giving two-frame
        // animations; buildLevelMask keeps the partner images loaded.
        this.swapFromA = 40;
        this.swapToA = 44;
        this.swapFromB = 41;
        this.swapToB = 43;
        // Codes 82 to 84 and code 69 get the placeholder tile (code 50) drawn underneath them,
        // both in drawTiles and when flat-mode images are baked.
        this.placeholderTile = 50;
        this.tileRangeLo = 82;
        this.tileRangeHi = 84;
        this.specialTile = 69;
        this.useBuffer = false;
        this.bufferStale = true;
        this.lastLifePct = -1;
        this.lifeBarStartMillis = 0L;
        this.menuIndex = 0;
        this.menuItemCount = 7;
        this.textWidth = 0;
        this.menuWidthCache = 0;
        this.redrawMenu = true;
        this.titleStartMillis = 0L;
        this.introStripeX = 0;
        this.introLabelY = 0;
        this.maxSpeed = 2;
        this.selectedTile = 1;
        this.firstIntroFrame = true;
        this.clearRequested = false;
        this.loadBarActive = false;
        this.worldDirty = false;
        this.repaintRequested = false;
        this.clampCameraY = true;
        this.lastCheckMillis = 0L;
        this.flagAC = false;
        this.bgReady = true;
        this.flagBB = true;
        this.inPlay = false;
        this.running = false;
        this.spareMillis = 0L;
        this.loadedLevel = -1;
        this.tileBlockWidth = 5;
        this.tileBlockHeight = 3;
        this.fillTile = 82;
        this.levelTileCount = 200;
        this.levelOffset = 9;
        this.levelSpriteCount = 30;
        this.colorTopR = 0;
        this.colorTopG = 255;
        this.colorTopB = 0;
        this.colorBottomR = 255;
        this.colorBottomG = 0;
        this.colorBottomB = 0;
        this.bgScale = 1;
        this.spawnAllowed = true;
        this.exitNear = false;
        this.breakTile = 48;
        this.key9 = Canvas.KEY_NUM9;
        this.activeLimit = 7;
        this.deadState = 10;
        this.attackOffset = 13;
        this.unusedSize = 40;
        this.attackState = 4;
        // Enemies are moved and given gravity only while they are within 277 pixels of the player
        // on both axes, unless trackAll is set.
        this.hitRangeX = 277;
        this.hitRangeY = 277;
        this.trackAll = false;
        this.hitTime = 0L;
        this.hitFlash = false;
        // lifeUnit is the damage taken per contact. It is also the health each heart stands for in
        // drawLifeBar and the health lost per combo in placeEntity.
        this.lifeUnit = 40;
        this.moveStepX = 10;
        this.edgeMargin = 20;
        this.scrollStep = 2;
        // Half the screen width in 20-pixel cells; followCamera adds it to its step budget.
        this.halfScreenTiles = this.screenWidth / 2 / 20;
        this.hashKey = Canvas.KEY_POUND;
        this.releaseAction = false;
        this.pressAction = false;
        this.pendingKey = 0;
        this.keyHandled = true;
        this.releasePending = false;
        this.levelEnded = false;
        this.advanceFlag = false;
        this.quitting = false;
        this.saveAllowed = true;
        this.randomCounter = 0;
        // Shares the canvas size with Config through its static fields.
        Config.prepare();
        Config.canvasWidth = this.screenWidth;
        Config.canvasHeight = this.screenHeight;
        this.gameThread = new Thread(this);
    }

    /**
     * Runs one frame. Game logic runs only while inPlay; then come camera clamping, a synchronous
     * repaint, the blink timers and the remaining updates, and finally a sleep that pads the frame
     * to 99 ms. Particles, jumps and animation are updated after the repaint, so each drawn frame
     * shows the state from before those steps.
     */
    private final void tick() {
        long startMillis = System.currentTimeMillis();
        try {
            // While positive, the y offset of tile image 25 is lowered by 2 each frame. The catch
            // covers the case where tileInfo is not loaded yet.
            if (this.tileInfo[5][25] > 0) {
                this.tileInfo[5][25] -= 2;
            }
        } catch (Exception e) {
        }
        if (this.inPlay) {
            // The order matters. Enemies move before the camera reads the player's position, and
            // updateEntities runs last because it overwrites rows 8 and 9, the previous positions
            // that updateCamera and updateEntityMovement compare against.
            this.updateTileFlags();
            this.updateEntityMovement();
            this.updateCamera();
            this.clampCameraInView();
            this.updatePlayer();
            this.updateEntities();
        }
        // Clamps the camera to [0, maxCameraX]. When the world is narrower than the screen,
        // maxCameraX is negative and the second test wins: a world 160 pixels wide on a 176-pixel
        // screen leaves cameraX at -16.
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraX > this.maxCameraX) {
            this.cameraX = this.maxCameraX;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        // The lower vertical clamp is skipped after the player falls out of the world, which lets
        // the camera follow it down.
        if ((this.clampCameraY) && (this.cameraY > this.maxCameraY)) {
            this.cameraY = this.maxCameraY;
        }
        // serviceRepaints blocks until paint has run, so the frame is drawn before the timers flip
        // and the post-draw updates change the state.
        this.repaint();
        this.serviceRepaints();
        this.updateTimerFlag();
        this.toggleFlashPhase();
        this.blinkPhase = !this.blinkPhase;
        if (this.inPlay) {
            // updateParticles removes the particles flagged during the previous tick before
            // updateParticleList moves the rest. A particle that hits is therefore drawn once more
            // with its hit frame and then disappears.
            this.updateParticles();
            this.updateParticleList();
            this.updateEnemies();
            this.updateAnimation();
        }
        // Pads the frame to 99 ms. A frame that took 30 ms of work sleeps 69 ms; a frame that
        // already took 99 ms or more does not sleep.
        long elapsed = System.currentTimeMillis() - startMillis;
        long frameMillis = 99L;
        if (elapsed < frameMillis) {
            try {
                Thread.sleep(frameMillis - elapsed);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads a byte as 0..255; for example, -1 gives 255 and -56 gives 200.
     */
    static final int unsignedByte(byte signed) {
        int unsigned_value = signed;
        if (signed < 0) {
            unsigned_value = 256 + signed;
        }
        return unsigned_value;
    }

    /**
     * Returns a deterministic value from 0 to 100. The counter and the current level go through
     * scrambleByte, so the sequence repeats for the same level and counter.
     */
    final byte nextRandomByte() {
        this.randomCounter += 1;
        return this.scrambleByte(this.randomCounter, 1);
    }

    /**
     * Steps the camera by scrollStep until the player sits near a target position. Horizontally
     * the target is a quarter of the width from the left, or width - width/4 - 20 when the player
     * faces left. Vertically it is three quarters down minus 20, or a quarter down while key 8 is
     * held. The tolerance is scrollStep + 1 pixels.
     */
    private final void followCamera(boolean trackHorizontal, boolean trackVertical) {
        int tolerance = this.scrollStep + 1;
        int target_x = this.screenWidth / 4;
        if (this.entityData[4][0] > 0) {
            target_x = this.screenWidth - target_x - 20;
        }
        int camera_vs_player_x = this.entityData[1][0] - this.cameraX;
        // Horizontal step budget. With speed 6, scrollStep 2 and a 176-pixel screen it is 6 / 2 +
        // 1 + 4 = 8 steps, so the camera moves at most 16 pixels per call and catches up over
        // several frames.
        int attempt_count = this.entityData[13][0] / this.scrollStep + 1 + this.halfScreenTiles;
        int try_count = 0;
        while ((Math.abs(camera_vs_player_x - target_x) > tolerance) && (try_count < attempt_count)) {
            // Moving the camera left raises the player's screen x, so a player left of the target
            // pulls the camera left.
            if (camera_vs_player_x < target_x) {
                this.moveLeftCam();
            } else {
                this.moveRightCam();
            }
            camera_vs_player_x = this.entityData[1][0] - this.cameraX;
            ++try_count;
        }
        int target_y = this.viewHeight - this.viewHeight / 4 - 20;
        if (this.pendingKey == Canvas.KEY_NUM8) {
            target_y = this.viewHeight / 4;
        }
        int camera_vs_player_y = this.entityData[2][0] - this.cameraY;
        // Vertical catch-up is limited to two steps, which is 4 pixels per frame with scrollStep
        // 2; clampCameraInView still forces the player back into view.
        int attempt_count2 = 2;
        try_count = 0;
        while ((Math.abs(camera_vs_player_y - target_y) > tolerance) && (try_count < attempt_count2)) {
            if (camera_vs_player_y < target_y) {
                this.moveUp();
            } else {
                this.moveDown();
            }
            camera_vs_player_y = this.entityData[2][0] - this.cameraY;
            ++try_count;
        }
    }

    /**
     * The camera chases the player only on an axis where the player has not moved since
     * updateEntities last stored rows 8 and 9. A value of -1 in row 8, set by the down and action
     * keys, forces horizontal tracking.
     */
    private final void updateCamera() {
        boolean trackHorizontal = this.entityData[1][0] == this.entityData[8][0];
        boolean trackVertical = this.entityData[2][0] == this.entityData[9][0];
        if (this.entityData[8][0] == -1) {
            trackHorizontal = true;
        }
        if ((trackHorizontal) || (trackVertical)) {
            this.followCamera(trackHorizontal, trackVertical);
        }
    }

    /**
     * Draws the pause menu centred in the view. It has a box sized to the widest label, one row
     * per visible item, a highlighted selected row, and a strip below the items holding the two
     * strings of table 11 at its left and right. Any exception ends the drawing early without an
     * error.
     */
    private final void drawPauseMenu(Graphics graphics) {
        try {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            int labelCount = GameScreen.strings[2].length;
            // The widest label is measured once and cached in textWidth; the footer line can widen
            // it further.
            if (this.textWidth <= 0) {
                for (int i = 0; i < labelCount; ++i) {
                    int width = Config.font.stringWidth(GameScreen.strings[2][i]);
                    if (width > this.textWidth) {
                        this.textWidth = width;
                    }
                }
            }
            if (this.menuWidthCache == 0) {
                this.menuWidthCache = this.textWidth;
            }
            int index = 11;
            int footerWidth = Config.font.stringWidth(new StringBuffer().append(GameScreen.strings[index][0]).append(GameScreen.strings[index][1]).append("  ").toString());
            if (footerWidth > this.textWidth) {
                this.textWidth = footerWidth;
            }
            int lineHeight = Config.font.getLineHeight() + 2;
            // Item 2 is not counted when hideStyle is set, and item 3 is not counted when
            // maxColorScheme is below 1, so the box shrinks by one row for each.
            int visibleItems = this.menuItemCount;
            if (GameScreen.maxColorScheme < 1) {
                --visibleItems;
            }
            if (GameScreen.hideStyle) {
                --visibleItems;
            }
            int contentHeight = lineHeight * visibleItems;
            int contentWidth = this.textWidth;
            int leftX = (this.screenWidth - contentWidth) / 2;
            int padding = 7;
            if (contentHeight >= this.viewHeight) {
                lineHeight = Config.font.getLineHeight() + 2;
                contentHeight = lineHeight * visibleItems;
            }
            int headerHeight = Config.font.getLineHeight() + 2;
            // The footer strip is dropped when the box plus its 7-pixel padding would not fit in
            // the view.
            if (contentHeight + padding + padding + headerHeight >= this.viewHeight) {
                headerHeight = 0;
            }
            int itemsHeight = contentHeight;
            int boxHeight = contentHeight + headerHeight;
            // topY starts at the first row and grows by lineHeight for each drawn item; the box is
            // centred vertically inside the view below any banner.
            int topY = this.viewTop + (this.viewHeight - boxHeight) / 2;
            graphics.setFont(Config.systemFont);
            graphics.setClip(0, this.viewTop, this.screenWidth, this.viewHeight);
            int savedColor = graphics.getColor();
            graphics.setColor(8, 54, 0);
            graphics.fillRect(leftX - padding, topY - padding, contentWidth + padding + padding, boxHeight
                    + padding + padding);
            graphics.setColor(29, 193, 0);
            int footerY = topY + itemsHeight + padding - 1;
            graphics.drawRect(leftX - padding, topY - padding, contentWidth + padding + padding - 1,
                    boxHeight + padding + padding - 1);
            if (headerHeight > 0) {
                graphics.drawRect(leftX - padding, footerY, contentWidth + padding + padding - 1, headerHeight);
            }
            graphics.setColor(0);
            graphics.drawRect(leftX - padding - 1, topY - padding - 1, contentWidth + padding + padding - 1
                    + 2, boxHeight + padding + padding - 1 + 2);
            graphics.setColor(Config.textColor);
            if (headerHeight > 0) {
                footerY += 2;
                Config.font.drawString(graphics, GameScreen.strings[index][0], leftX - padding + 3, footerY, 20);
                Config.font.drawString(graphics, GameScreen.strings[index][1], leftX - padding + contentWidth
                        + padding + padding - 3
                        - Config.font.stringWidth(GameScreen.strings[index][1]), footerY, 20);
            }
            int inset = 2;
            // The highlight inset alternates between 2 and 4 pixels with flashPhase, so the
            // selected row pulses.
            if (this.flashPhase) {
                inset += 2;
            }
            for (int item = 0; item < this.menuItemCount; ++item) {
                // Skips item 3 when maxColorScheme is below 1 and item 2 when hideStyle is set,
                // matching the row count above and the index skipping in handleMenuKey.
                if (((item != 3) || (GameScreen.maxColorScheme >= 1)) && ((item != 2) || (!GameScreen.hideStyle))) {
                    int labelIndex = item;
                    String suffix = "";
                    // When sound or music is off, items 1 and 2 show the last and second-to-last
                    // labels of table 2 instead of their own.
                    if ((item == 1) && (!ResourceStore.soundFlag)) {
                        labelIndex = labelCount - 1;
                    }
                    if ((item == 2) && (!ResourceStore.musicFlag)) {
                        labelIndex = labelCount - 2;
                    }
                    // The colour-scheme item shows the current scheme number after its label.
                    if (item == 3) {
                        suffix = new StringBuffer().append("").append(GameScreen.colorScheme).toString();
                    }
                    graphics.setColor(0);
                    String label = new StringBuffer().append(GameScreen.strings[2][labelIndex]).append(suffix)
                            .toString();
                    // The dark outline is drawn only on the first menu draw after the world was
                    // redrawn (redrawMenu), and only when drawShadow is set. cardinalShadow limits
                    // it to the four direct neighbours instead of all eight.
                    if ((this.redrawMenu) && (this.drawShadow)) {
                        for (int dy = -1; dy <= 1; ++dy) {
                            for (int dx = -1; dx <= 1; ++dx) {
                                if (((dx != 0) || (dy != 0)) && ((!this.cardinalShadow)
                                        || (dx == 0) || (dy == 0))) {
                                    Config.font.drawString(graphics, label, this.centerX
                                            - (Config.font.stringWidth(label) >> 1)
                                            + dx, topY + dy, 20);
                                }
                            }
                        }
                    }
                    if (item == this.menuIndex) {
                        graphics.setColor(29, 193, 0);
                        graphics.fillRect(leftX - padding + inset, topY - 1,
                                contentWidth + padding + padding - inset - inset, lineHeight - 1);
                        graphics.setColor(0);
                        graphics.drawRect(leftX - padding + inset, topY - 2,
                                contentWidth + padding + padding - 1 - inset - inset, lineHeight);
                    }
                    graphics.setColor(Config.textColor);
                    Config.font.drawString(graphics, label, this.centerX
                                    - (Config.font.stringWidth(label) >> 1),
                            topY, 20);
                    topY += lineHeight;
                }
            }
            graphics.setColor(savedColor);
            // Cleared so later menu redraws skip the outline until drawWorld sets the flag again.
            this.redrawMenu = false;
        } catch (Exception e) {
        }
    }

    /**
     * Loads the tile metadata once from the cc resource, six bytes per tile in the order of
     * tileInfo's rows, and sets tileImageCount to the number of records. The table gets two more
     * columns than there are records. Later calls return at once.
     */
    private final void loadTileInfo() {
        if (this.tileInfo != null) {
            return;
        }
        byte[] tile_info_data = ResourceStore.instance.readResource("cc", -1);
        this.tileImageCount = tile_info_data.length / 6;
        int num_tiles = this.tileImageCount;
        this.tileInfo = new byte[6][num_tiles + 2];
        int load_idx = 0;
        for (int tile_idx = 0; tile_idx < num_tiles; tile_idx++) {
            for (int info_idx = 0; info_idx < 6; info_idx++) {
                this.tileInfo[info_idx][tile_idx] = tile_info_data[load_idx];
                load_idx++;
            }
        }
    }

    /**
     * Loads the frame metadata once from the cu resource, six bytes per frame, for enemyTypes *
     * frameCount = 75 frames laid out type after type.
     */
    private final void loadSpriteInfo() {
        if (this.spriteInfo != null) {
            return;
        }
        byte[] sprite_info_data = ResourceStore.instance.readResource("cu", -1);
        int frame_total = this.enemyTypes * this.frameCount;
        this.spriteInfo = new byte[6][frame_total];
        int load_idx = 0;
        for (int frame = 0; frame < frame_total; frame++) {
            for (int info_idx = 0; info_idx < 6; info_idx++) {
                this.spriteInfo[info_idx][frame] = sprite_info_data[load_idx];
                load_idx++;
            }
        }
    }

    /**
     * Starts a new load-bar run. loadTotal counts one step per tile image and one per sprite frame
     * still to be loaded; for example, 86 tile records with no sprites loaded give 86 + 75 = 161.
     * A clear request is painted synchronously before loading starts.
     */
    private final void resetLoading() {
        this.loadStep = 0;
        this.loadTotal = 0;
        this.lastBarWidth = -1;
        if (this.tileImages == null) {
            this.loadTotal += this.tileImageCount;
        }
        if (this.spriteImages == null) {
            this.loadTotal += this.enemyTypes * this.frameCount;
        }
        this.clearRequested = true;
        this.repaint();
        this.serviceRepaints();
        this.headerDirty = true;
    }

    /**
     * Builds tileImages by cutting each tile out of a sheet image, only when the array is null.
     * The load bar advances once for every index, including skipped and failed ones. Indices are
     * visited in ascending order and switch sheets as they go: l1.png first, l2.png from l2Index
     * (41), and wp.png from waterIndex (78).
     */
    private final void loadTileImages() {
        this.loadTileInfo();
        if (this.tileImages != null) {
            return;
        }
        int i_tile_image_count = this.tileImageCount;
        int water_index = this.waterIndex;
        Image sheet = null;
        this.tileImages = new Image[i_tile_image_count];
        try {
            sheet = ResourceStore.createCompatibleImage("/l1.png");
        } catch (Exception e) {
        }
        for (int idx = 0; idx < i_tile_image_count; ++idx) {
            try {
                int source_x = GameScreen.unsignedByte(this.tileInfo[0][idx]);
                int source_y = GameScreen.unsignedByte(this.tileInfo[1][idx]);
                byte width = this.tileInfo[2][idx];
                byte height = this.tileInfo[3][idx];
                if (idx == this.l2Index) {
                    sheet = null;
                    sheet = ResourceStore.createCompatibleImage("/l2.png");
                }
                if (idx == water_index) {
                    sheet = null;
                    sheet = ResourceStore.createCompatibleImage("/wp.png");
                }
                if ((width > 0) && (height > 0)) {
                    // Outside flat mode the tile is a cropped copy of the sheet. In flat mode it
                    // is an opaque image baked with the level's mid colour, any underlying
                    // placeholder tile and, for images 83 and 84, the banner background, so it can
                    // be drawn over anything.
                    if (!GameScreen.flatMode) {
                        this.tileImages[idx] = Image.createImage(sheet, source_x, source_y, width, height, 0);
                    } else {
                        // opaque tile: pre-fill with the level colour and any tile drawn underneath
                        this.tileImages[idx] = Image.createImage(width, height);
                        Graphics graphics = this.tileImages[idx].getGraphics();
                        graphics.setColor(this.midR, this.midG, this.midB);
                        graphics.fillRect(0, 0, width, height);
                        int tile_code = idx + 32;
                        if ((tile_code >= this.tileRangeLo) && (tile_code <= this.tileRangeHi) || (tile_code == this.specialTile)) {
                            // Image 18 (code 50) is built before the images of the range codes
                            // (indices 37 and 50 to 52), so it is already available here.
                            graphics.drawImage(this.tileImages[this.placeholderTile - 32], -this.tileInfo[4][idx], -this.tileInfo[5][idx], Graphics.TOP | Graphics.LEFT);
                        }
                        // Image 83 gets the right end of the banner picture behind it, centred
                        // vertically; image 84 then starts from the finished image 83.
                        if ((idx == 83) && (this.hasTopBanner) && (this.topBanner != null)) {
                            graphics.drawImage(this.topBanner, -this.topBanner.getWidth() + width + 3, -(this.topBanner.getHeight()
                                    - height >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                        if ((idx == 84) && (this.hasTopBanner)) {
                            graphics.drawImage(this.tileImages[83], 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        // The sheet is drawn shifted by the tile's source position so that only
                        // this tile lands inside the new image.
                        graphics.drawImage(sheet, -source_x, -source_y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    this.tileImages[idx] = null;
                }
                // Images the level does not use are dropped, and index 0 (code 32) is always left
                // empty.
                if ((this.usedTileImages != null) && (!this.usedTileImages[idx])) {
                    this.tileImages[idx] = null;
                }
                if (idx == 0) {
                    this.tileImages[idx] = null;
                }
            } catch (Exception e) {
                this.tileImages[idx] = null;
            }
            this.updateLoadBar();
        }
        sheet = null;
    }

    /**
     * Marks which tile images the current map uses so loadTileImages can skip the rest. It does
     * nothing when preloaded is set, which leaves usedTileImages null so every image is loaded.
     * Codes below 32 or beyond the table fall into the catch and are ignored.
     */
    private final void buildLevelMask() {
        if (GameScreen.preloaded) {
            return;
        }
        int number_of_tile_images = this.tileImageCount;
        this.usedTileImages = new boolean[number_of_tile_images];
        for (int y = 0; y <= this.levelMaxY; ++y) {
            for (int x = 0; x <= this.levelMaxX; ++x) {
                int tile_index = this.tileMap[x][y] - 32;
                try {
                    this.usedTileImages[tile_index] = true;
                } catch (Exception e) {
                }
            }
        }

        int used_tile_count = 0;
        for (int tile_index = 0; tile_index < number_of_tile_images; ++tile_index) {
            if (this.usedTileImages[tile_index]) {
                ++used_tile_count;
            }
        }

        // When an animating tile is present, its alternate frame is kept too; for example, code 40
        // keeps image 12 (code 44).
        if (this.usedTileImages[this.swapFromA - 32]) {
            this.usedTileImages[this.swapToA - 32] = true;
        }
        if (this.usedTileImages[this.swapFromB - 32]) {
            this.usedTileImages[this.swapToB - 32] = true;
        }
        // Every image from waterIndex to the end is always kept; this range includes images 83 and
        // 84, which drawLifeBar draws regardless of the map.
        for (int tile_index = 0; tile_index < this.tileImageCount - this.waterIndex; ++tile_index) {
            this.usedTileImages[tile_index + this.waterIndex] = true;
        }
    }

    /**
     * Applies colorScheme. If the flat/non-flat choice changed, tile images (and sprite images,
     * unless preloaded) are rebuilt with a fresh load-bar run. Then the background pieces and
     * bgScale are rebuilt for the chosen scheme; scheme 0 leaves backgroundTiles null and
     * drawBackground fills with the mid colour.
     */
    private final void updateColorScheme() {
        boolean wasFlat = GameScreen.flatMode;
        GameScreen.flatMode = GameScreen.colorScheme < 1;
        if (GameScreen.flatMode != wasFlat) {
            this.tileImages = null;
            this.buildLevelMask();
            if (!GameScreen.preloaded) {
                this.spriteImages = null;
                this.loadSpriteFlags();
            }
            this.resetLoading();
            this.loadTileImages();
            this.usedTileImages = null;
            this.loadSpriteImages(this.enemyTypes);
            this.spriteUsed = null;
        }
        this.backgroundTiles = null;
        if (GameScreen.colorScheme == 1) {
            // vertical gradient cut into strips of stripHeight pixels
            int stripCount = 5;
            int stripHeight = 40;
            int stripWidth = 20;
            // Adds strips until they cover more than the screen height. With 40-pixel strips and a
            // 208-pixel screen the count goes from 5 to 6, giving 240 pixels.
            for (; stripHeight * stripCount <= this.screenHeight; ++stripCount) {
            }
            this.backgroundTiles = new Image[1][stripCount];
            int line = 0;
            int currentStrip = -1;
            Graphics stripGraphics = null;
            int totalHeight = stripCount * stripHeight;
            for (int row = 0; row < totalHeight; ++row) {
                try {
                    int strip = row / stripHeight;
                    if (strip != currentStrip) {
                        this.backgroundTiles[0][strip] = Image.createImage(stripWidth, stripHeight);
                        stripGraphics = this.backgroundTiles[0][strip].getGraphics();
                        line = 0;
                        currentStrip = strip;
                    }
                    // Blends linearly from the top colour at row 0 toward the bottom colour; with
                    // 240 rows, row 120 gets the midpoint of each channel.
                    stripGraphics.setColor(this.colorTopR + (this.colorBottomR - this.colorTopR) * row / totalHeight,
                            this.colorTopG + (this.colorBottomG - this.colorTopG) * row / totalHeight,
                            this.colorTopB + (this.colorBottomB - this.colorTopB) * row / totalHeight);
                    stripGraphics.drawLine(0, line, stripWidth, line);
                } catch (Exception e) {
                }
                ++line;
            }

            // Parallax divisor, rounded up. A world 400 pixels high on a 208-pixel screen with a
            // 240-pixel gradient gives scrollRange 192 and imageRange 32, so bgScale is 6. A
            // result below 2 is forced to 1.
            int scrollRange = this.worldHeight - this.screenHeight;
            if (scrollRange < 0) {
                scrollRange = 0;
            }
            int imageRange = totalHeight - this.screenHeight;
            if (imageRange < 1) {
                imageRange = 1;
            }
            this.bgScale = scrollRange / imageRange;
            if (this.bgScale * imageRange < scrollRange) {
                ++this.bgScale;
            }
            if (this.bgScale < 2) {
                this.bgScale = 1;
            }
        }
        if (GameScreen.colorScheme >= 2) {
            try {
                Image image = null;
                try {
                    String suffix = "";
                    // The low bit of levelData[2] picks the picture: set means /bg1.png, clear
                    // means /bg.png. /bg.png is also the fallback when the first load fails.
                    if ((this.levelData[2] & 1) > 0) {
                        suffix = new StringBuffer().append(suffix).append(this.levelData[2] & 1)
                                .toString();
                    }
                    image = ResourceStore.createCompatibleImage(new StringBuffer().append("/bg").append(suffix).append(".png")
                            .toString());
                } catch (Exception e) {
                }
                if (image == null) {
                    image = ResourceStore.createCompatibleImage("/bg.png");
                }
                // Cuts the picture into four equal vertical slices. Each slice image is the full
                // picture drawn one slice width further left, so slice n shows the columns from n
                // * width/4 onward.
                int parts = 4;
                int height = image.getHeight();
                int width = image.getWidth();
                int partHeight = height;
                int partWidth = width / parts;
                int offsetX = 0;
                this.backgroundTiles = new Image[parts][1];
                for (int part = 0; part < parts; ++part) {
                    this.backgroundTiles[part][0] = Image.createImage(partWidth, partHeight);
                    this.backgroundTiles[part][0].getGraphics()
                            .drawImage(image, offsetX, 0, Graphics.TOP | Graphics.LEFT);
                    offsetX -= partWidth;
                }
                image = null;
                int scrollRange = this.worldHeight - this.screenHeight;
                if (scrollRange < 0) {
                    scrollRange = 0;
                }
                int imageRange = height - this.screenHeight;
                if (imageRange < 1) {
                    imageRange = 1;
                }
                this.bgScale = scrollRange / imageRange;
                if (this.bgScale * imageRange < scrollRange) {
                    ++this.bgScale;
                }
                if (this.bgScale < 2) {
                    this.bgScale = 1;
                }
                return;
            } catch (Exception e) {
                // If even the fallback picture fails, the highest scheme and the current scheme
                // drop by one and the method retries. Scheme 2 thus falls back to the gradient,
                // and cycling in the menu stops at the new maximum.
                --GameScreen.maxColorScheme;
                --GameScreen.colorScheme;
                this.updateColorScheme();
            }
        }
    }

    /**
     * Counts spawnTile cells, records their cell coordinates in spawnPositions, and turns
     * spawnAllowed off when an exit tile (code 71 or 72) exists. Callers reset spawnCount to 0
     * first, because a positive count makes the method return immediately.
     */
    private final void loadLevelData() {
        if (this.spawnCount > 0) {
            return;
        }
        for (int y = 0; y <= this.levelMaxY; ++y) {
            for (int x = 0; x <= this.levelMaxX; ++x) {
                byte tile = this.tileMap[x][y];
                if (tile == this.spawnTile) {
                    ++this.spawnCount;
                }
                if ((tile == 71) || (tile == 72)) {
                    this.spawnAllowed = false;
                }
            }
        }
        if (this.spawnCount <= 0) {
            return;
        }
        this.spawnPositions = new int[2][this.spawnCount];
        int idx = 0;
        for (int y = 0; y <= this.levelMaxY; ++y) {
            for (int x = 0; x <= this.levelMaxX; ++x) {
                if (this.tileMap[x][y] == this.spawnTile) {
                    this.spawnPositions[0][idx] = x;
                    this.spawnPositions[1][idx] = y;
                    ++idx;
                }
            }
        }
    }

    /**
     * Loads one sheet per entity type from /u<n>.png into spriteImages[n], and a mirrored copy
     * (transform 2, Sprite.TRANS_MIRROR) into spriteImages[n + enemyTypes]. A type marked unused
     * in spriteUsed, or whose file fails to load, leaves both entries null, because mirroring a
     * null image throws into the catch.
     */
    private final void loadSpriteImages(int number_of_sprites) {
        this.loadSpriteInfo();
        if (this.spriteImages != null) {
            return;
        }
        int types = this.enemyTypes;
        this.spriteImages = new Image[types * 2];
        for (int idx = 0; idx < number_of_sprites; ++idx) {
            Image image = null;
            boolean load = true;
            if ((this.spriteUsed != null) && (!this.spriteUsed[idx])) {
                load = false;
            }
            if (load) {
                try {
                    image = ResourceStore.createCompatibleImage(new StringBuffer().append("/u").append(idx)
                            .append(".png").toString());
                } catch (Exception e) {
                }
            }
            try {
                this.spriteImages[idx] = image;
                this.spriteImages[idx + types] = Image.createImage(image, 0, 0, image.getWidth(), image
                        .getHeight(), 2);
            } catch (Exception e) {
            }
            // Advances the load bar frameCount times per type, matching the per-frame count that
            // resetLoading added. This happens only when more than one type is loaded.
            for (int frame = 0; frame < this.frameCount; ++frame) {
                if (number_of_sprites > 1) {
                    this.updateLoadBar();
                }
            }
        }
    }

    /**
     * Marks which entity types the level places by walking its 30 entity triples (x, y, type) from
     * levelOffset; skipped when preloaded. A level that uses type 3 also keeps type 2's sheet.
     */
    private final void loadSpriteFlags() {
        if (GameScreen.preloaded) {
            return;
        }
        this.spriteUsed = new boolean[this.enemyTypes];
        int pos = this.levelOffset;
        try {
            for (int iteration_val = 0; iteration_val < this.levelSpriteCount; ++iteration_val) {
                // Skips the x and y bytes of the triple; only the type byte matters here.
                pos++;
                pos++;
                byte type = this.levelData[pos];
                pos++;
                if (type > 0) {
                    this.spriteUsed[type - 1] = true;
                }
            }
            if (this.spriteUsed[2]) {
                this.spriteUsed[1] = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * alwaysTrue ignores its argument and returns true, so this is always true and
     * isEntityGrounded reduces to the facing test.
     */
    private final boolean isEntityStanding(int entity) {
        return this.alwaysTrue(this.entityData[0][entity]);
    }

    private final boolean alwaysTrue(int type) {
        return true;
    }

    /**
     * Only clears firstIntroFrame and sets the clip to the view; it draws nothing itself.
     */
    private final void drawIntro(Graphics graphics) {
        if (this.firstIntroFrame) {
            this.firstIntroFrame = false;
        }
        graphics.setClip(0, this.viewTop, this.screenWidth, this.viewHeight);
    }

    /**
     * Draws the end-of-level screen in three parts: a one-time setup, a sweep of vertical lines
     * that ends after nine frames and starts the title timer, and a caption box. In a bonus round,
     * drifting copies of tile image 84 are also drawn, and entity slots 1 and up are reused to
     * hold their positions.
     */
    private final void drawTitleScreen(Graphics graphics) {
        graphics.setClip(0, this.viewTop, this.screenWidth, this.viewHeight);
        try {
            if (this.blankImage == null) {
                this.blankImage = Image.createImage(1, 1);
                this.introLabelY = this.viewTop + 3;
                this.introStripeX = 0;
                if (!this.bonusRound) {
                    this.worldDirty = false;
                }
                for (int idx = 1; idx < this.entityData[0].length; ++idx) {
                    // Each decoration gets a random start inside the view, an x speed of (nextInt
                    // % 10) >> 1 in -5..4 and a y speed of 2..11, so every one of them moves down.
                    this.entityData[1][idx] = Math.abs(this.random.nextInt() % this.screenWidth);
                    this.entityData[2][idx] = Math.abs(this.random.nextInt() % this.viewHeight);
                    this.entityData[13][idx] = this.random.nextInt() % 10 >> 1;
                    this.entityData[14][idx] = 2 + Math.abs(this.random.nextInt() % 10);
                }
            }
            boolean drawText = true;
            if ((this.levelCleared) && (!this.bonusRound)) {
                drawText = false;
            }

            // Centre x used for the caption. With the 1-pixel blank image it is (screenWidth - 1)
            // >> 1, for example 87 on a 176-pixel screen.
            int blankLeftX = this.screenWidth - this.blankImage.getWidth() >> 1;

            if (!this.introShown) {
                graphics.setColor(0);
                int stripeSpacing = 8;
                if (!this.bonusRound) {
                    for (int x = 0; x < this.screenWidth; x += stripeSpacing) {
                        graphics.drawLine(x + this.introStripeX, 0, x + this.introStripeX, this.screenHeight);
                    }
                }

                // introStripeX grows by one per paint. Once it exceeds the 8-pixel spacing the
                // sweep is done: the time is recorded for run's 777 ms wait before introDone, and
                // world drawing is allowed again.
                ++this.introStripeX;
                if (this.introStripeX > stripeSpacing) {
                    this.titleStartMillis = System.currentTimeMillis();
                    this.introShown = true;
                    this.worldDirty = true;
                }
            }

            if (this.bonusRound) {
                for (int particleIdx = 1; particleIdx < 20; ++particleIdx) {
                    // Decorations with no motion are skipped; the others wrap around the view on
                    // both axes.
                    if ((this.entityData[13][particleIdx] != 0) || (this.entityData[14][particleIdx] != 0)) {
                        try {
                            graphics.drawImage(this.tileImages[84], this.entityData[1][particleIdx], this.entityData[2][particleIdx]
                                    + this.viewTop, Graphics.HCENTER | Graphics.VCENTER);
                        } catch (Exception e) {
                        }

                        this.entityData[1][particleIdx] += this.entityData[13][particleIdx];
                        this.entityData[2][particleIdx] += this.entityData[14][particleIdx];

                        if (this.entityData[2][particleIdx] < 0) {
                            this.entityData[2][particleIdx] += this.viewHeight;
                        }

                        if (this.entityData[2][particleIdx] > this.viewHeight) {
                            this.entityData[2][particleIdx] -= this.viewHeight;
                        }

                        if (this.entityData[1][particleIdx] < 0) {
                            this.entityData[1][particleIdx] += this.screenWidth;
                        }

                        if (this.entityData[1][particleIdx] > this.screenWidth) {
                            this.entityData[1][particleIdx] -= this.screenWidth;
                        }
                    }
                }
            }

            if (drawText) {
                int labelIdx = 0;
                // Caption index: 0 when the player died, 1 for a cleared level, and 2 for a bonus
                // round. Cleared levels outside a bonus round skip the caption through drawText.
                if (this.levelCleared) {
                    labelIdx = 1;
                    if (this.bonusRound) {
                        ++labelIdx;
                    }
                }

                String label = GameScreen.strings[3][labelIdx];
                int captionHeight = Config.font.getLineHeight() + 5;
                int captionWidth = 4 + Config.font.stringWidth(label);
                int captionX = blankLeftX - (captionWidth >> 1);
                graphics.setColor(this.panelR, this.panelG, this.panelB);
                graphics.fillRect(captionX, this.introLabelY, captionWidth, captionHeight);
                graphics.setColor(0);
                graphics.setFont(Config.systemFont);
                Config.font.drawString(graphics, label, captionX + 2, this.introLabelY + 2, 20);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills a rectangle with rgb at the given alpha (0..255) when the display supports more than
     * two alpha levels; for example, alpha 145 makes the top byte 0x91. Otherwise, or if drawing
     * throws, it paints the rectangle opaque with setColor and fillRect. rgb must carry no alpha
     * bits of its own, because the alpha is added rather than masked in.
     */
    static final void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int rgb, int alpha) {
        boolean fallback = true;
        try {
            int rgb_alpha = rgb + (alpha << 24);
            if (Display.getDisplay(MainMidlet.instance).numAlphaLevels() > 2) {
                // The buffer is reused while its size and first pixel match; a new colour or size
                // rebuilds it.
                if (GameScreen.pixelBuffer == null ||
                        GameScreen.pixelBuffer.length != width * height || GameScreen.pixelBuffer[0] != rgb_alpha) {
                    GameScreen.pixelBuffer = new int[width * height];
                    for (int i = 0; i < GameScreen.pixelBuffer.length; ++i) {
                        GameScreen.pixelBuffer[i] = rgb_alpha;
                    }
                }
                graphics.drawRGB(GameScreen.pixelBuffer, 0, 0, x, y, width, height, true);
                fallback = false;
            }
        } catch (Exception e) {
            GameScreen.pixelBuffer = null;
        }

        if (fallback) {
            try {
                graphics.setColor(rgb);
                graphics.fillRect(x, y, width, height);
            } catch (Exception e) {
            }
        }
    }

    static final void fillRectWithColor(Graphics graphics, int x, int y, int width, int height) {
        // Fills with the current colour at alpha 145, about 57% opaque.
        GameScreen.fillAlphaRect(graphics, x, y, width, height, graphics.getColor(), 145);
    }

    /**
     * Leaves the config screen, so input and painting go back to the game. Unless preloaded, the
     * sprite sheets and the config object are dropped so they are rebuilt on next use.
     */
    final void resetSubScreen() {
        if (!GameScreen.preloaded) {
            this.spriteImages = null;
        }
        GameScreen.inConfig = false;
        if (!GameScreen.preloaded) {
            this.configScreen = null;
        }
    }

    /**
     * Shows this canvas and starts the game thread; if the config screen is pending, it is opened
     * first without saving. Thread.start may run only once per thread, so this method must be
     * called only once.
     */
    final void startGame() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        if (GameScreen.inConfig) {
            this.saveAllowed = false;
            this.openConfigMenu();
            this.saveAllowed = true;
        }
        this.running = true;
        this.gameThread.start();
    }

    public void hideNotify() {
        super.hideNotify();
    }

    /**
     * Inverse of unsignedByte for 0..255; for example, 200 gives -56.
     */
    static final byte toSignedByte(int value) {
        int signed_value = value;
        if (value > 127) {
            signed_value = value - 256;
        }
        return (byte) signed_value;
    }

    /**
     * Routes keys to the config screen while it is open. Otherwise it translates direction, fire
     * and soft keys to keypad codes, so the rest of the game compares only against KEY_NUM*,
     * KEY_STAR and hashKey.
     */
    protected final void keyPressed(int key_code) {
        if (GameScreen.inConfig) {
            this.configScreen.handleKey(key_code);
            return;
        }

        if (key_code == GameCanvas.KEY_UP) {
            key_code = Canvas.KEY_NUM2;
        }

        if (key_code == GameCanvas.KEY_DOWN) {
            key_code = Canvas.KEY_NUM8;
        }

        if (key_code == GameCanvas.KEY_LEFT) {
            key_code = Canvas.KEY_NUM4;
        }

        if (key_code == GameCanvas.KEY_RIGHT) {
            key_code = Canvas.KEY_NUM6;
        }

        if ((key_code == GameCanvas.KEY_SOFT_LEFT) || (key_code == GameCanvas.KEY_FIRE)) {
            key_code = Canvas.KEY_NUM5;
        }

        if (key_code == GameCanvas.KEY_SOFT_RIGHT) {
            key_code = this.hashKey;
        }

        // Menu-like keys set pressAction, which run handles once: 5 outside play, star, the pound
        // or right soft key, 0, or any key while paused. Other keys set releaseAction, which run
        // keeps handling on every pass while the key is held.
        boolean notPlaying = !this.inPlay;
        if (((key_code == Canvas.KEY_NUM5) && (notPlaying)) || (key_code == Canvas.KEY_STAR) || (key_code == this.hashKey) || (key_code == Canvas.KEY_NUM0) || (this.paused)) {
            this.pressAction = true;
            this.releaseAction = false;
        } else {
            this.releaseAction = true;
            this.pressAction = false;
        }

        // keyHandled false tells keyReleased that the press has not been processed yet, so a short
        // tap still reaches handleInput before pendingKey is cleared.
        this.keyHandled = false;
        this.pendingKey = key_code;
    }

    protected final void keyReleased(int key_code) {
        if (GameScreen.inConfig) {
            this.configScreen.handleRelease(key_code);
            return;
        }

        // If the press was already processed, the key is cleared now; otherwise releasePending
        // makes handleInput clear it right after handling.
        if (this.keyHandled) {
            this.pendingKey = 0;
            return;
        }
        this.releasePending = true;
    }

    /**
     * Drives the pause menu. Keys 2 and 8 move the selection, skipping items 2 and 3 when they are
     * hidden and wrapping at both ends; keys 4, 5 and 6 activate the selected item. Item 0
     * resumes, 1 and 2 toggle sound and music, 3 cycles the background scheme, 4 restarts the
     * level, 5 saves and opens the config screen, and 6 saves and quits.
     */
    private final void handleMenuKey() {
        this.inPlay = false;
        byte saved_color_scheme = GameScreen.colorScheme;
        switch (this.pendingKey) {
            case Canvas.KEY_NUM2:
                this.menuIndex -= 1;
                if (this.menuIndex == 3 && GameScreen.maxColorScheme < 1) {
                    this.menuIndex -= 1;
                }
                if (this.menuIndex == 2 && GameScreen.hideStyle) {
                    this.menuIndex -= 1;
                }
                // Wrapping from the top lands on the last item, 6, which is never hidden.
                if (this.menuIndex < 0) {
                    this.menuIndex = this.menuItemCount - 1;
                }
                break;
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
                this.saveAllowed = true;
                switch (this.menuIndex) {
                    case 0:
                        this.paused = false;
                        break;
                    case 1:
                        ResourceStore.soundFlag = !ResourceStore.soundFlag;
                        if (!ResourceStore.soundFlag) {
                            GameScreen.stopMusic();
                        }
                        this.saveNow();
                        break;
                    case 2:
                        ResourceStore.musicFlag = !ResourceStore.musicFlag;
                        this.saveNow();
                        break;
                    case 3:
                        // Key 4 steps down (+1 - 2) while 5 and 6 step up, wrapping within
                        // 0..maxColorScheme. With a maximum of 2, key 6 on scheme 2 gives 0 and
                        // key 4 on scheme 0 gives 2.
                        GameScreen.colorScheme += 1;
                        if (this.pendingKey == Canvas.KEY_NUM4) {
                            GameScreen.colorScheme -= 2;
                        }
                        if (GameScreen.colorScheme > GameScreen.maxColorScheme) {
                            GameScreen.colorScheme = 0;
                        }
                        if (GameScreen.colorScheme < 0) {
                            GameScreen.colorScheme = GameScreen.maxColorScheme;
                        }
                        this.updateColorScheme();
                        this.saveNow();
                        break;
                    case 4:
                        // Clears the saved-game marker, stores it, then restarts the current level
                        // in place.
                        ResourceStore.savedGame = 0;
                        this.saveNow();
                        this.restartLevel(true, false);
                        this.paused = false;
                        break;
                    case 5:
                        this.saveProgress();
                        this.quitting = false;
                        this.advanceFlag = false;
                        this.paused = false;
                        this.inPlay = true;
                        this.openConfigMenu();
                        break;
                    case 6:
                        this.saveProgress();
                        // running false ends both loops in run, which then stores the save and
                        // exits; the return skips the worldDirty redraw.
                        this.quitting = true;
                        this.running = false;
                        return;
                    default:
                        break;
                }
                this.worldDirty = true;
                break;
            case Canvas.KEY_NUM8:
                this.menuIndex += 1;
                if (this.menuIndex == 2 && GameScreen.hideStyle) {
                    this.menuIndex += 1;
                }
                if (this.menuIndex == 3 && GameScreen.maxColorScheme < 1) {
                    this.menuIndex += 1;
                }
                if (this.menuIndex >= this.menuItemCount) {
                    this.menuIndex = 0;
                }
                break;
            default:
                break;
        }
        // Leaving the menu requests a banner redraw.
        if (!this.paused) {
            this.headerDirty = true;
        }
    }

    /**
     * Handles the pending key on the game thread. On the end screen, only 5 or pound count, and
     * only after introDone. Otherwise star toggles the free camera, pound leaves the free camera
     * or toggles pause, and while paused the key goes to handleMenuKey. Direction keys then move
     * the free camera by 10 pixels or control the player.
     */
    private final void handleGameKey() {
        this.keyHandled = true;
        boolean wasPaused = this.paused;
        if (this.introActive) {
            if ((this.introDone) && ((this.pendingKey == Canvas.KEY_NUM5) || (this.pendingKey == this.hashKey))) {
                // A cleared level with advanceFlag set reloads fully, since checkTrigger has
                // already moved currentLevel on. A cleared level without it, which happens only in
                // a bonus round, opens the config screen in state 1. A lost life restarts the same
                // level without reloading.
                if (this.levelCleared) {
                    if (this.advanceFlag) {
                        this.restartLevel(false, true);
                    } else {
                        this.openConfigMenu();
                        if (this.bonusRound) {
                            this.configScreen.state = 1;
                            this.configScreen.enter();
                        }
                    }
                } else {
                    this.restartLevel(false, false);
                }
            }
            return;
        }

        if (this.pendingKey == Canvas.KEY_STAR) {
            this.freeCamera = !this.freeCamera;
        }

        if (this.pendingKey == this.hashKey) {
            if (this.freeCamera) {
                this.freeCamera = false;
                return;
            }
            this.paused = !this.paused;
        }

        if ((wasPaused) && (!this.paused)) {
            this.headerDirty = true;
        }
        if (this.paused) {
            this.handleMenuKey();
            return;
        }
        this.worldDirty = true;
        boolean move_left = false;
        boolean move_right = false;
        boolean move_up = false;
        boolean move_down = false;
        boolean action = false;
        switch (this.pendingKey) {
            case Canvas.KEY_NUM1:
                move_left = true;
                move_up = true;
                break;
            case Canvas.KEY_NUM2:
                move_up = true;
                break;
            case Canvas.KEY_NUM3:
                move_right = true;
                move_up = true;
                break;
            case Canvas.KEY_NUM4:
                move_left = true;
                break;
            case Canvas.KEY_NUM5:
                action = true;
                break;
            case Canvas.KEY_NUM6:
                move_right = true;
                break;
            case Canvas.KEY_NUM7:
                move_left = true;
                move_down = true;
                break;
            case Canvas.KEY_NUM8:
                move_down = true;
                break;
            case Canvas.KEY_NUM9:
                move_right = true;
                move_down = true;
                break;
            default:
                break;
        }

        if (this.freeCamera) {
            if (move_left) {
                this.cameraX -= 10;
            }
            if (move_right) {
                this.cameraX += 10;
            }
            if (move_up) {
                this.cameraY -= 10;
            }
            if (move_down) {
                this.cameraY += 10;
            }
            return;
        }
        // The player reacts only while alive and in a state below activeLimit, that is, not during
        // the attack, death or reappearance sequences.
        if ((this.entityData[0][0] > 0) && (this.entityData[5][0] < this.activeLimit)) {
            if (move_left) {
                this.moveLeft(0);
            }
            if (move_right) {
                this.moveRight(0);
            }
            // With noClip, up and down move the player vertically by its speed instead of jumping;
            // down still sets state 4.
            if (GameScreen.noClip) {
                if (move_up) {
                    this.entityData[2][0] = this.entityData[2][0] - this.entityData[13][0];
                }
                if (move_down) {
                    this.entityData[8][0] = -1;
                    this.entityData[5][0] = 4;
                    this.entityData[2][0] = this.entityData[2][0] + this.entityData[13][0];
                }
            } else {
                // A jump starts only when the player stands on a surface. stepPatrol then advances
                // it every tick through updateEnemies until the table ends.
                if ((this.checkAtTile(0)) && (move_up)) {
                    this.stepPatrol(0);
                }
                // Down makes the camera re-track (row 8 = -1), shows attackState, and lets
                // interactWithTile enter a spawn tile under the player.
                if (move_down) {
                    this.entityData[8][0] = -1;
                    this.entityData[5][0] = this.attackState;
                    this.interactWithTile(0);
                }
            }
            // Fire puts the player into state activeLimit; updateAnimation then counts up to
            // activeLimit + 3 and launches a projectile.
            if (action) {
                this.entityData[8][0] = -1;
                this.entityData[5][0] = this.activeLimit;
                GameScreen.playSoundEffect(0);
            }
        }
    }

    /**
     * Runs the game-key handler and, if the key was released meanwhile, clears it so it does not
     * repeat.
     */
    private final void handleInput() {
        this.handleGameKey();
        if (this.releasePending) {
            this.pendingKey = 0;
            this.releasePending = false;
        }
    }

    /**
     * Forces the player's 20-pixel box inside the view, keeping edgeMargin pixels to each side and
     * 20 pixels above and below. The camera moves by scrollStep at most 20 times per axis, which
     * is 40 pixels with scrollStep 2.
     */
    private final void clampCameraInView() {
        int leftLimit = this.edgeMargin;
        int rightLimit = this.screenWidth - this.edgeMargin;
        int left = this.entityData[1][0] - this.cameraX;
        int right = left + 20;
        int maxSteps = 20;
        int steps = 0;
        while (((left < leftLimit) || (right > rightLimit)) && (steps < maxSteps)) {
            if (left < leftLimit) {
                this.moveLeftCam();
            }
            if (right > rightLimit) {
                this.moveRightCam();
            }
            left = this.entityData[1][0] - this.cameraX;
            right = left + 20;
            ++steps;
        }

        int topLimit = 20;
        int bottomLimit = this.viewHeight - 20;
        int top = this.entityData[2][0] - this.cameraY;
        int bottom = top + 20;
        int maxStepsY = 20;
        int stepsY = 0;
        while (((top < topLimit) || (bottom > bottomLimit)) && (stepsY < maxStepsY)) {
            if (top < topLimit) {
                this.moveUp();
            }
            if (bottom > bottomLimit) {
                this.moveDown();
            }
            top = this.entityData[2][0] - this.cameraY;
            bottom = top + 20;
            ++stepsY;
        }
    }

    final void noop() {
    }

    /**
     * Loads the save data and always returns true; callers use the result to gate
     * spawnLevelEntities.
     */
    final boolean loadStrings() {
        ResourceStore.loadSave();
        return true;
    }

    /**
     * Loads and prepares the level numbered ResourceStore.currentLevel. It resets per-level flags,
     * lays out the banner and view, copies the level record, allocates the map, stamps blocks and
     * collision, spawns entities, loads images with a load bar, builds the background, and sets
     * the first end-of-level check. It sleeps and repaints synchronously while loading.
     */
    private final void initLevel() {
        this.starData = null;
        this.spawnAllowed = true;
        this.exitNear = false;
        this.headerDirty = true;
        this.clampCameraY = true;
        this.advanceFlag = false;
        this.quitting = false;
        this.saveAllowed = true;
        this.introActive = false;
        this.introShown = false;
        this.introDone = false;
        this.levelCleared = false;
        this.bonusRound = false;
        this.lastLifePct = -1;
        this.topBanner = null;
        this.inPlay = false;
        this.worldDirty = false;
        this.paused = false;
        this.clearRequested = true;
        try {
            Thread.sleep(33L);
        } catch (Exception e) {
        }

        boolean no_top_banner = true;

        // Only screens taller than 120 pixels get the banner, whose height comes from /f.png. For
        // example, a 20-pixel banner on a 208-pixel screen leaves a 188-pixel view starting at y
        // 20 when bannerOnTop is set.
        if (this.screenHeight > 120) {
            no_top_banner = false;
            this.topBannerHeight = 0;
            try {
                this.topBannerHeight = Image.createImage("/f.png")
                        .getHeight();
            } catch (Exception e) {
            }

            if (this.topBannerHeight > 0) {
                this.viewHeight = (this.screenHeight - this.topBannerHeight);
                this.hasTopBanner = true;

                if (this.bannerOnTop) {
                    this.bannerY = 0;
                    this.viewTop = this.topBannerHeight;
                } else {
                    this.bannerY = this.viewHeight;
                    this.viewTop = 0;
                }
            } else {
                no_top_banner = true;
            }
        }

        if (no_top_banner) {
            this.hasTopBanner = false;
            this.viewHeight = this.screenHeight;
            this.viewTop = 0;
        }

        // Counts visible cells, plus one for a partial cell: 188 / 20 = 9 rows, and 180 < 188, so
        // cellRowsEnd is 10.
        this.cellCols = this.screenWidth / 20;
        this.cellRows = (this.viewHeight / 20);
        this.cellColsEnd = this.cellCols;
        this.cellRowsEnd = this.cellRows;

        if (this.cellCols * 20 < this.screenWidth) {
            this.cellColsEnd = (this.cellCols + 1);
        }

        if (this.cellRows * 20 < this.viewHeight) {
            this.cellRowsEnd = (this.cellRows + 1);
        }

        this.tileCols = this.screenWidth / this.tileWidthPx;
        this.tileRows = this.viewHeight / this.tileHeightPx;
        this.tileColsEnd = this.tileCols;
        this.tileRowsEnd = this.tileRows;

        if (this.tileCols * this.tileWidthPx < this.screenWidth) {
            this.tileColsEnd = (this.tileCols + 1);
        }

        if (this.tileRows * this.tileHeightPx < this.viewHeight) {
            this.tileRowsEnd = (this.tileRows + 1);
        }

        int max_level_plus_one = GameScreen.maxLevelCap + 1;
        int level_size = 699;
        // Blocks per level: 699 / 3 - 30 - 9 / 3 = 200. The entity triples and block triples
        // therefore exactly fill the record after the 9 header bytes (9 + 90 + 600 = 699).
        this.levelTileCount = level_size / 3 - this.levelSpriteCount - this.levelOffset / 3;

        // prefer the "ll" table; fall back to "lm" when its first byte is not positive
        byte[] level_bytes = null;
        // The loop repeats both reads as long as the fallback table's first byte is 0.
        for (byte first = 0; first == 0; first = level_bytes[0]) {
            level_bytes = ResourceStore.instance.readResource("ll", level_size
                    * max_level_plus_one);

            try {
                Thread.sleep(17L);
            } catch (Exception e) {
            }

            if (level_bytes[0] > 0) {
                break;
            }
            level_bytes = ResourceStore.instance.readResource("lm", level_size
                    * max_level_plus_one);
        }

        this.levelData = new byte[level_size];

        // Levels are numbered from 1, so level 3 starts at byte 1398.
        int start_idx = level_size * (ResourceStore.currentLevel - 1);

        for (int level_byte = 0; level_byte < level_size; ++level_byte) {
            this.levelData[level_byte] = level_bytes[start_idx];
            ++start_idx;
        }

        level_bytes = null;
        this.levelMaxX = this.levelData[0];
        this.levelMaxY = this.levelData[1];
        this.colorTopR = GameScreen.unsignedByte(this.levelData[3]);
        this.colorTopG = GameScreen.unsignedByte(this.levelData[4]);
        this.colorTopB = GameScreen.unsignedByte(this.levelData[5]);
        this.colorBottomR = GameScreen.unsignedByte(this.levelData[6]);
        this.colorBottomG = GameScreen.unsignedByte(this.levelData[7]);
        this.colorBottomB = GameScreen.unsignedByte(this.levelData[8]);

        try {
            this.midR = (this.colorTopR + this.colorBottomR) / 2;
            this.midG = (this.colorTopG + this.colorBottomG) / 2;
            this.midB = (this.colorTopB + this.colorBottomB) / 2;
        } catch (Exception e) {
        }

        this.viewMaxX = 0;
        this.viewMaxY = 4;
        // World size in pixels comes from the inclusive cell maxima. levelMaxX 39 gives 800 pixels
        // and, on a 176-pixel screen, maxCameraX 624.
        this.worldWidth = (this.levelMaxX + 1) * 20;
        this.worldHeight = (this.levelMaxY + 1) * 20;
        this.maxCameraX = (this.worldWidth - this.screenWidth);
        this.maxCameraY = (this.worldHeight - this.viewHeight);
        this.tileFlags = new byte[this.levelMaxX + 1][this.levelMaxY + 1];
        this.tileMap = new byte[this.levelMaxX + 1][this.levelMaxY + 1];

        GameScreen.flatMode = GameScreen.colorScheme < 1;

        // Tile images are rebuilt when the level changes and they are either not preloaded or
        // baked with the old level's colours in flat mode.
        if ((ResourceStore.currentLevel != this.loadedLevel) && ((!GameScreen.preloaded) || (GameScreen.flatMode))) {
            this.tileImages = null;
        }

        if ((this.tileImages == null) && (!GameScreen.preloaded)) {
            this.spriteImages = null;
        }

        this.loadTileInfo();
        this.loadSpriteInfo();
        this.resetLoading();
        // loadCollisionMap stamps the blocks first and then sets collision values, so it must
        // follow the tileMap allocation above.
        this.loadCollisionMap();

        if (this.loadStrings()) {
            this.spawnLevelEntities();
        }

        // The camera starts at the player's position, and tick clamps it to the world bounds.
        this.cameraX = this.entityData[1][0];
        this.cameraY = this.entityData[2][0];

        this.blockData = null;
        this.spawnCount = 0;
        // loadLevelData must run after the blocks are stamped, since it scans tileMap for spawn
        // and exit tiles; buildLevelMask comes later for the same reason.
        this.loadLevelData();

        if ((this.hasTopBanner) && (this.topBanner == null)) {
            try {
                this.topBanner = Image.createImage("/f.png");
            } catch (Exception e) {
            }
        }

        this.buildLevelMask();
        this.loadTileImages();
        this.usedTileImages = null;
        this.loadSpriteFlags();
        this.loadSpriteImages(this.enemyTypes);
        this.spriteUsed = null;

        // When nothing needed loading, the bar still runs, over screenWidth steps.
        if (this.loadTotal <= 0) {
            this.loadTotal = 0;
            this.loadTotal = this.screenWidth;
        }

        // Fills any steps the loaders did not use, so the bar always reaches its end.
        while (this.loadStep < this.loadTotal) {
            this.updateLoadBar();
        }

        // The background scheme is applied after the colours and world size are known, because the
        // gradient and bgScale depend on them.
        this.updateColorScheme();
        this.loadedLevel = ResourceStore.currentLevel;

        if (this.titleImage == null) {
            try {
                this.titleImage = Image.createImage("/ar.png");
            } catch (Exception e) {
            }
        }

        if (this.footerImage == null) {
            try {
                this.footerImage = Image.createImage("/d.png");
            } catch (Exception e) {
            }
        }

        // checkTrigger needs 777 ms since lastCheckMillis, so setting it 999 ms ahead delays the
        // first end-of-level check by about 1.8 s.
        this.lastCheckMillis = System.currentTimeMillis() + 999L;

        GameScreen.loadingLevel = false;
        this.worldDirty = true;
    }

    /**
     * Hands control to the config screen. Unless preloaded, large images are released first; the
     * view is reset to full screen; progress is stored if saveAllowed is set; and the config
     * object is created on first use and resumed afterwards. Setting inConfig last makes paint,
     * the key handlers and run's loop switch to it.
     */
    private final void openConfigMenu() {
        this.paused = false;
        GameScreen.firstRun = false;
        this.starData = null;

        if (!GameScreen.preloaded) {
            this.tileImages = null;
            this.spriteImages = null;
            this.titleImage = null;
            this.footerImage = null;
            this.topBanner = null;
        }
        if (!Config.ready) {
            this.requestRepaint();
        }
        this.viewTop = 0;
        this.viewHeight = this.screenHeight;
        if (this.saveAllowed) {
            this.saveNow();
        }
        if (this.configScreen == null) {
            this.configScreen = new Config(this);
        } else {
            this.configScreen.resume();
        }
        GameScreen.inConfig = true;
        this.configScreen.start();
    }

    /**
     * Flips animFlag at most every 233 ms, which at about 99 ms per tick is every third tick.
     */
    private final void updateTimerFlag() {
        long now = System.currentTimeMillis();
        if (now < this.lastTimerMillis + 233L) {
            return;
        }
        this.lastTimerMillis = now;
        this.animFlag = !this.animFlag;
    }

    /**
     * Flips flashPhase at most every 133 ms, about every second tick.
     */
    private final void toggleFlashPhase() {
        long now = System.currentTimeMillis();
        if (now < this.lastFlashMillis + 133L) {
            return;
        }
        this.lastFlashMillis = now;
        this.flashPhase = !this.flashPhase;
    }

    /**
     * Cycles the walking frames 1, 2, 3, 1, with any other state restarting at 1, but never
     * overrides a state at or above activeLimit.
     */
    private final void updateEntityState(int entity) {
        int next_state;
        switch (this.entityData[5][entity]) {
            case 1:
                next_state = 2;
                break;
            case 2:
                next_state = 3;
                break;
            default:
                next_state = 1;
                break;
        }
        if (this.entityData[5][entity] < this.activeLimit) {
            this.entityData[5][entity] = next_state;
        }
    }

    /**
     * Checks every live entity in a walking state. One that is not in a jump and has not moved
     * since the last record goes idle (state 0); otherwise its current position is stored in rows
     * 8 and 9 for the next comparison.
     */
    private final void updateEntities() {
        for (int idx = 0; idx < this.entityCount; ++idx) {
            if ((this.entityData[0][idx] <= 0) || (this.entityData[5][idx] <= 0)) {
                continue;
            }
            if (this.entityData[5][idx] >= this.activeLimit) {
                continue;
            }
            if ((this.entityData[3][idx] <= 0) && (this.entityData[1][idx] == this.entityData[8][idx]) && (this.entityData[2][idx]
                    == this.entityData[9][idx])) {
                this.entityData[5][idx] = 0;
            } else {
                this.entityData[8][idx] = this.entityData[1][idx];
                this.entityData[9][idx] = this.entityData[2][idx];
            }
        }
    }

    /**
     * Moves up to speed pixels left, one pixel per iteration, each step only if canMoveTo accepts
     * a point moveStepX pixels ahead; the entity stops as soon as the position 10 pixels ahead is
     * blocked. On a slope (row 22 = 1000) the probe shrinks to 1 pixel and the loop bound drops to
     * speed - 2, for example 4 pixels for speed 6. The method then sets facing left and the step
     * velocity, and advances the walking frame.
     */
    private final void moveLeft(int entity) {
        int speed = this.entityData[13][entity];
        for (int loop = 0; loop < speed; ++loop) {
            int step = this.moveStepX;
            if (this.entityData[22][entity] == 1000) {
                step = 1;
                speed = this.entityData[13][entity] - 2;
            }
            if (this.canMoveTo(entity, this.entityData[1][entity] - step, this.entityData[2][entity], -step)) {
                this.entityData[1][entity] -= 1;
            }
        }
        this.entityData[4][entity] = 1;
        this.entityData[6][entity] = -speed;
        this.updateEntityState(entity);
    }

    /**
     * Mirror of moveLeft: probes to the right and sets facing right (row 4 = 0) with a positive
     * velocity.
     */
    private final void moveRight(int entity) {
        int speed = this.entityData[13][entity];
        for (int loop = 0; loop < speed; ++loop) {
            int step = this.moveStepX;
            if (this.entityData[22][entity] == 1000) {
                step = 1;
                speed = this.entityData[13][entity] - 2;
            }
            if (this.canMoveTo(entity, this.entityData[1][entity] + step, this.entityData[2][entity], step)) {
                this.entityData[1][entity] += 1;
            }
        }
        this.entityData[4][entity] = 0;
        this.entityData[6][entity] = speed;
        this.updateEntityState(entity);
    }

    /**
     * Walks each live enemy that is not attacking and is near the player (or every one when
     * trackAll is set) in its facing direction. It turns the enemy around when it is grounded and
     * did not move, then tests contact with the player. The final isBlockedTimer call ends the hit
     * cooldown once its 2.3 s have passed.
     */
    private final void updateEntityMovement() {
        int player_x = this.entityData[1][0];
        int player_y = this.entityData[2][0];
        for (int entity = 1; entity < this.entityCount; ++entity) {
            if ((this.entityData[0][entity] > 0) && (this.entityData[5][entity] < this.activeLimit)
                    && ((Math.abs(this.entityData[1][entity] - player_x) < this.hitRangeX
                    && Math.abs(this.entityData[2][entity] - player_y) < this.hitRangeY) || this.trackAll)) {
                if (this.entityData[4][entity] > 0) {
                    this.moveLeft(entity);
                } else {
                    this.moveRight(entity);
                }
                // turn around when stuck on the ground
                if ((this.entityData[8][entity] == this.entityData[1][entity]) && (this.entityData[9][entity]
                        == this.entityData[2][entity]) && (this.isOnGround(entity))) {
                    this.entityData[4][entity] += 1;
                    if (this.entityData[4][entity] > 1) {
                        this.entityData[4][entity] = 0;
                    }
                }
                this.checkBlockedHit(entity, false);
            }
        }
        this.isBlockedTimer(false);
    }

    /**
     * Moves an entity to the spawn cell after the one it entered, wrapping to the first, and
     * places it one cell above that cell; entering spawn 2 of 3 sends it to spawn 0. At least two
     * spawns are needed; otherwise the entity stays put.
     */
    private final void respawnEntity(int entity) {
        if (this.spawnCount < 2) {
            return;
        }

        int spawn_index = this.entityData[17][entity];
        ++spawn_index;

        if (spawn_index >= this.spawnCount) {
            spawn_index = 0;
        }

        int spawn_x = this.spawnPositions[0][spawn_index];
        int spawn_y = this.spawnPositions[1][spawn_index];
        int world_x = spawn_x * 20;
        int world_y = (spawn_y - 1) * 20;

        this.entityData[1][entity] = world_x;
        this.entityData[2][entity] = world_y;

        // For the player, the camera is pulled along at once so the player stays in view.
        if (entity == 0) {
            this.clampCameraInView();
        }
    }

    /**
     * Stamps the level's 200 block triples (x, y, block number + 1) into tileMap. They start after
     * the header and entity triples, at byte 9 + 90 = 99; a block number of 0 marks an empty
     * triple.
     */
    private final void loadTileBlocks() {
        int file_index = this.levelOffset + this.levelSpriteCount * 3;
        try {
            for (int tile_index = 0; tile_index < this.levelTileCount; ++tile_index) {
                byte next_tile_x = this.levelData[file_index];
                file_index++;
                byte next_tile_y = this.levelData[file_index];
                file_index++;
                byte next_tile_type = this.levelData[file_index];
                file_index++;
                if (next_tile_type > 0) {
                    this.loadTileBlock(next_tile_type - 1, next_tile_x, next_tile_y);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when the entity faces left; used to pick the mirrored sprite.
     */
    private final boolean isEntityGrounded(int entity) {
        return (this.entityData[4][entity] > 0) && (this.isEntityStanding(entity));
    }

    /**
     * Mixes value, seed and the current level into a byte, then maps its magnitude to 0..100.
     * Results above 100 are rescaled to 11/3 of the excess and capped, so 110 becomes 36 and 128
     * becomes 100.
     */
    final byte scrambleByte(int value, int seed) {
        int key = 1365;
        int mixed = (byte) ((ResourceStore.currentLevel ^ key) * ResourceStore.currentLevel + (value ^ key)
                * seed + (seed ^ key) * value);
        // The loop length grows with |value + seed|, so later counters take longer.
        int loop = Math.abs(value + seed);
        for (int i = 0; i <= loop; ++i) {
            mixed ^= i ^ key;
        }
        int result = Math.abs((byte) mixed);
        if (result > 100) {
            result = 11 * (result - 100) / 3;
        }
        result = Math.abs(result);
        if (result > 100) {
            result = 100;
        }
        return (byte) result;
    }

    /**
     * Draws in a fixed order. First any pending clear or message is drawn; then either the config
     * screen alone, or, for the game, the load bar, the world, the pause menu and the end-of-level
     * layers as their flags ask. Any exception ends the frame quietly.
     */
    public final void paint(Graphics graphics) {
        try {
            if (this.clearRequested || this.repaintRequested) {
                try {
                    // Config.drawMessage's flag is true for a clear request and false for a
                    // requestRepaint call.
                    Config.drawMessage(graphics, "", !this.repaintRequested);
                } catch (Exception e) {
                }
                this.headerDirty = true;
                this.clearRequested = false;
                this.repaintRequested = false;
            }

            if (GameScreen.inConfig) {
                try {
                    this.configScreen.render(graphics);
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            if (this.exiting) {
                return;
            }

            if (this.loadBarActive) {
                this.drawHeader(graphics);
            }

            if (this.worldDirty) {
                this.drawWorld(graphics);
            }

            if (this.paused) {
                this.drawPauseMenu(graphics);
            }

            if (this.introActive) {
                this.drawTitleScreen(graphics);
            }

            if (this.introShown) {
                this.drawIntro(graphics);
            }

            if (this.introDone) {
                this.drawFooter(graphics);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the ground under a probe point and returns {probe y, the y an entity would have
     * standing there, cell column, cell row, tile code}, with code 1000 for the slopes 64 and 65.
     * The column is taken from the box centre (x + 10). If a lookup throws, entries 0 and 1 keep
     * their defaults of 0 and 1.
     */
    private final int[] findTileAt(int pixelX, int pixelY) {
        int[] result = new int[5];
        result[1] = 1;

        try {
            int tileX = (pixelX + 10) / 20;
            int tileY = pixelY / 20;
            result[2] = tileX;
            result[3] = tileY;

            int subOffsetX = pixelX + 10 - tileX * 20;
            int tileType = 0;
            int subY = 20;
            int row = tileY;

            // look at most two cells down for solid ground
            if (row <= this.levelMaxY && this.tileFlags[tileX][row] <= 0) {
                row++;
                subY -= 20;
            }
            if (row <= this.levelMaxY && this.tileFlags[tileX][row] <= 0) {
                row++;
                subY -= 20;
            }

            byte flagValue = 0;
            if (row <= this.levelMaxY) {
                flagValue = this.tileFlags[tileX][row];
                tileType = this.tileMap[tileX][row];
            }

            // The flag value minus 1 is the surface's depth below the cell top. With no ground
            // within reach the surface is taken as 40 pixels down, so the entity is not treated as
            // standing.
            int topY = flagValue - 1;
            if (flagValue <= 0) {
                topY = 40;
            }

            boolean slope = false;
            // On code 64 the surface rises one pixel for each pixel to the right, starting 20
            // pixels below the flat level at the cell's left edge. On code 65 it falls one pixel
            // for each pixel to the right.
            if (tileType == 64) {
                topY = topY + 20 - subOffsetX;
                slope = true;
            }

            if (tileType == 65) {
                topY += subOffsetX;
                slope = true;
            }

            if (slope) {
                tileType = 1000;
            }

            result[4] = tileType;
            // The standing y is the surface minus 20, for the 20-pixel box. For example, with
            // probe y 100 (row 5) and ground one row down with flag 5, the result is 5 * 20 + 4 -
            // 0 = 104, so the entity is 4 pixels above the ground.
            int finalY = tileY * 20 + topY - subY;
            result[0] = pixelY;
            result[1] = finalY;
        } catch (Exception e) {
        }

        return result;
    }

    private final int[] checkHit(int entity) {
        return this.findTileAt(this.entityData[1][entity], this.entityData[2][entity]);
    }

    /**
     * Flags a particle for removal, and updateParticles drops it in the next tick's particle
     * update. The flag value 1 also switches drawParticles to the next frame.
     */
    private final void setParticleFlag(int particle) {
        if (this.particleData[7][particle] <= 0) {
            this.particleData[7][particle] = 1;
        }
    }

    private final void updateParticles() {
        for (int idx = 0; idx < this.particleCount; ++idx) {
            if ((this.particleData[0][idx] > 0) && (this.particleData[7][idx] > 0)) {
                this.particleData[0][idx] = 0;
            }
        }
    }

    /**
     * Forces an immediate paint that calls Config.drawMessage before the normal layers.
     */
    final void requestRepaint() {
        this.repaintRequested = true;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Moves a particle by its velocity, then tests it against entities while it is within the
     * world's horizontal range (from -20) and no more than 40 pixels beyond either screen edge;
     * otherwise it is flagged for removal.
     */
    private final void stepParticle(int particle) {
        int old_x = this.particleData[1][particle];
        int old_y = this.particleData[2][particle];
        int new_x = old_x + this.particleData[3][particle];
        int new_y = old_y + this.particleData[4][particle];
        this.particleData[1][particle] = new_x;
        this.particleData[2][particle] = new_y;
        int screen_x = new_x - this.cameraX;

        if ((new_x >= -20) && (new_x <= this.worldWidth) && (screen_x >= -40) && (screen_x <= this.screenWidth + 40)) {
            this.checkHits(particle);
        } else {
            this.setParticleFlag(particle);
        }
    }

    private final void updateParticleList() {
        for (int idx = 0; idx < this.particleCount; ++idx) {
            if (this.particleData[0][idx] > 0) {
                this.stepParticle(idx);
            }
        }
    }

    /**
     * Each projectile hit costs 30 health: an enemy with 10 health dies from one hit, and the
     * player with 100 dies from the fourth.
     */
    private final void damageEntity(int particle, int target) {
        this.setParticleFlag(particle);
        this.entityData[12][target] = this.entityData[12][target] - 30;
        if (this.entityData[12][target] <= 0) {
            this.killEntity(target);
        }
    }

    /**
     * Resets the per-level flags and the end-screen state. With full_reset it discards images as
     * the preload settings require and reloads through initLevel. Otherwise it keeps the current
     * record and map, re-stamps blocks and collision over the map, respawns entities (skipLoad
     * skips reloading the save), and recounts the spawn cells.
     */
    private final void restartLevel(boolean skipLoad, boolean full_reset) {
        this.starData = null;
        this.spawnAllowed = true;
        this.exitNear = false;
        this.headerDirty = true;
        this.clampCameraY = true;
        this.advanceFlag = false;
        this.quitting = false;
        this.saveAllowed = true;
        this.introActive = false;
        this.introShown = false;
        this.introDone = false;
        this.levelCleared = false;
        this.bonusRound = false;
        this.lastLifePct = -1;
        this.introStripeX = 0;
        this.introLabelY = 0;
        this.titleStartMillis = 0L;
        this.blankImage = null;

        // Clears every projectile slot so none survive into the restarted level.
        for (int reset_index = 0; reset_index < this.particleCount; ++reset_index) {
            this.particleData[0][reset_index] = 0;
        }

        if (full_reset) {
            this.clearRequested = true;
            this.usedTileImages = null;
            this.spriteUsed = null;

            if ((!GameScreen.preloaded) || (GameScreen.flatMode)) {
                this.tileImages = null;
            }

            if (!GameScreen.preloaded) {
                this.spriteImages = null;
            }

            this.worldDirty = false;
            this.inPlay = false;
            this.initLevel();
            return;
        }

        this.loadCollisionMap();
        this.blockData = null;

        if (skipLoad) {
            this.spawnLevelEntities();
        } else if (this.loadStrings()) {
            this.spawnLevelEntities();
        }

        this.spawnCount = 0;
        this.loadLevelData();
        this.cameraX = this.entityData[1][0];
        this.cameraY = this.entityData[2][0];
        this.lastCheckMillis = System.currentTimeMillis() + 999L;
    }

    /**
     * Draws the play area. The banner is drawn when dirty; then background, tiles, entities and
     * projectiles are clipped to the view; then stars and the life bar are drawn with the clip
     * extended to the screen bottom. While the end-of-level sweep runs outside a bonus round, the
     * last frame is left on screen.
     */
    private final void drawWorld(Graphics graphics) {
        if ((this.introShown) && (!this.bonusRound)) {
            return;
        }

        this.redrawMenu = true;

        // While paused, the world is drawn once and then frozen under the menu.
        if (this.paused) {
            this.worldDirty = false;
        }

        Graphics target = graphics;
        // With useBuffer, the layers go to an off-screen image of the view's size, created again
        // whenever bufferStale is set, and are copied to the screen at the end.
        if (this.useBuffer) {
            if (this.bufferStale) {
                this.bufferImage = Image.createImage(this.screenWidth, this.viewHeight);
                this.bufferGraphics = this.bufferImage.getGraphics();
                this.bufferStale = false;
            }
            target = this.bufferGraphics;
        }

        if ((this.hasTopBanner) && (this.headerDirty)) {
            this.drawTopBanner(graphics);
            this.headerDirty = false;
        }

        target.setClip(0, this.viewTop, this.screenWidth, this.viewHeight);
        this.drawBackground(target);
        target.setColor(0);
        this.drawTiles(target, false);
        this.drawEntities(target);
        this.drawParticles(target);

        target.setClip(0, this.viewTop, this.screenWidth, this.screenHeight - this.viewTop);

        this.drawStars(target, this.levelData[2]);

        if (this.freeCamera) {
            target.setColor(255, 255, 10);
            target.drawRect(0, this.viewTop, this.screenWidth - 1, this.viewHeight - 1);
        }

        this.drawLifeBar(target);

        if (this.useBuffer) {
            graphics.setClip(0, 0, this.screenWidth, this.viewHeight);
            graphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the map cells visible through the camera, from one cell before the first visible one
     * up to cellColsEnd and cellRowsEnd, so partial cells on both sides are covered. For example,
     * cameraX 47 gives first column 2 and a 7-pixel offset, so drawing starts at screen x -27.
     * Cells outside the map are skipped.
     */
    private final void drawTiles(Graphics graphics, boolean large_tiles) {
        int savedColor = graphics.getColor();
        int startCol = -1;
        int startRow = -1;
        int cols = this.cellColsEnd;
        int rows = this.cellRowsEnd;
        int firstTileX = this.cameraX / 20;
        int firstTileY = this.cameraY / 20;
        int offsetX = this.cameraX - firstTileX * 20;
        int offsetY = this.cameraY - firstTileY * 20;
        int firstLargeX = this.prevCameraX / this.tileWidthPx;
        int firstLargeY = this.prevCameraY / this.tileHeightPx;
        int largeOffsetX = this.prevCameraX - firstLargeX * this.tileWidthPx;
        int largeOffsetY = this.prevCameraY - firstLargeY * this.tileHeightPx;
        if (large_tiles) {
            cols = this.tileColsEnd;
            rows = this.tileRowsEnd;
        }
        int maxX = this.levelMaxX;
        int maxY = this.levelMaxY;
        int rowStartX = startCol * 20 - offsetX;
        int current_y = startRow * 20 - offsetY + this.viewTop;
        int largeRowStartX = startCol * this.tileWidthPx - largeOffsetX;
        int current_y_large = startRow * this.tileHeightPx - largeOffsetY + this.viewTop;
        for (int row = startRow; row <= rows; ++row) {
            int current_x = rowStartX;
            int current_x_large = largeRowStartX;
            for (int col = startCol; col <= cols; ++col) {
                int tile_x = col + firstTileX;
                int tile_y = row + firstTileY;
                if ((tile_x >= 0) && (tile_x <= maxX) && (tile_y >= 0) && (tile_y <= maxY)) {
                    int tile_value = this.tileMap[tile_x][tile_y];
                    if (tile_value < 0) {
                        tile_value += 256; // treat the stored byte as unsigned
                    }
                    // Range tiles get the placeholder drawn first, so they appear on top of it.
                    if ((tile_value >= this.tileRangeLo) && (tile_value <= this.tileRangeHi) || (tile_value
                            == this.specialTile)) {
                        this.drawTileImage(graphics, this.placeholderTile, current_x, current_y);
                    }
                    if (this.animFlag) {
                        if (tile_value == this.swapFromA) {
                            tile_value = this.swapToA;
                        }
                        if (tile_value == this.swapFromB) {
                            tile_value = this.swapToB;
                        }
                    }
                    // Code 90 also draws image code 117 one cell above, bobbing 2 pixels with
                    // animFlag, and switches to code 118 on flash frames.
                    if (tile_value == 90) {
                        int draw_animation_y = -20;
                        if (this.animFlag) {
                            draw_animation_y += 2;
                        }
                        this.drawTileImage(graphics, 117, current_x, current_y + draw_animation_y);
                        if (this.flashPhase) {
                            tile_value = 118;
                        }
                    }
                    if (tile_value != 0) {
                        this.drawTileImage(graphics, tile_value, current_x, current_y);
                    }
                    // Code 98 gets an overlay of code 119 on about a third of the animFlag frames,
                    // chosen at random on each draw.
                    if ((tile_value == 98) && (this.animFlag) && (this.randomPercent() < 33)) {
                        this.drawTileImage(graphics, 119, current_x, current_y);
                    }
                }
                current_x += 20;
                current_x_large += this.tileWidthPx;
            }
            current_y += 20;
            current_y_large += this.tileHeightPx;
        }

        graphics.setColor(savedColor);
    }

    /**
     * At most every 777 ms, and not while paused, on the end screen or exiting, counts the live
     * player and enemies and decides whether the level is over. The level is lost when the player
     * is gone. It is cleared when all enemies are gone and either the player is near an exit tile
     * or the level has none (spawnAllowed). Otherwise the method returns without changes.
     */
    private final void checkTrigger() {
        long now = System.currentTimeMillis();
        if ((now - this.lastCheckMillis >= 777L) && (!this.paused) && (!this.introActive) && (!this.exiting)) {
            this.lastCheckMillis = now;
            int player_count = 0;
            int enemy_count = 0;
            for (int idx = 0; idx < this.entityCount; ++idx) {
                if (this.entityData[0][idx] > 0) {
                    if (idx == 0) {
                        ++player_count;
                    } else {
                        ++enemy_count;
                    }
                }
            }
            if ((player_count > 0) && (enemy_count > 0)) {
                return;
            }
            if ((player_count > 0) && (!this.exitNear) && ((enemy_count > 0) || (!this.spawnAllowed))) {
                return;
            }
            this.paused = false;
            this.introActive = true;
            this.levelCleared = player_count > 0;
            // On a clear, the kill counts of types 2 and up are added to totalScore and the level
            // advances. Passing maxLevelCap wraps to level 1 and resets savedGame and savedLevel.
            // The first two wraps continue normally; the third gives a bonus round and resets
            // combo.
            if (this.levelCleared) {
                int kills = 0;
                for (int type = 1; type < this.enemyTypes; ++type) {
                    if (this.killCounts[type] > 0) {
                        kills += this.killCounts[type];
                    }
                }
                GameScreen.totalScore += kills;
                GameScreen.playSoundEffect(3);
                ++ResourceStore.currentLevel;
                if (ResourceStore.currentLevel > ResourceStore.highestLevel) {
                    ResourceStore.highestLevel = ResourceStore.currentLevel;
                }
                if (ResourceStore.highestLevel > GameScreen.maxLevelCap) {
                    ResourceStore.highestLevel = GameScreen.maxLevelCap;
                    ResourceStore.currentLevel = ResourceStore.highestLevel;
                    ResourceStore.savedGame = 0;
                    ResourceStore.currentLevel = 1;
                    ResourceStore.savedLevel = 0;
                    ++GameScreen.combo;
                    if (GameScreen.combo <= 2) {
                        this.bonusRound = false;
                        this.advanceFlag = true;
                    } else {
                        GameScreen.combo = 0;
                        this.bonusRound = true;
                        this.advanceFlag = false;
                    }
                    ResourceStore.saveLoaded = true;
                } else {
                    this.bonusRound = false;
                    this.advanceFlag = true;
                }
            } else {
                GameScreen.playSoundEffect(4);
                this.advanceFlag = true;
            }
            // Either outcome stores the save at once.
            this.saveAllowed = true;
            this.saveNow();
        }
    }

    /**
     * Draws one heart per started 40 health, right to left from the right edge: 100 gives 3, 50
     * gives 2, 39 gives 1 and 0 gives none, out of 1 + 100 / 40 = 3 places. With the banner, the
     * hearts sit centred in it over slot images and are redrawn only on change. Without it, they
     * are drawn at the top of the view for 3 s after each change.
     */
    private final void drawLifeBar(Graphics gr) {
        int life = this.entityData[12][0];
        if (life < 0) {
            life = 0;
        }
        if (life > 100) {
            life = 100;
        }
        if (this.entityData[0][0] <= 0) {
            life = 0;
        }
        long time = System.currentTimeMillis();
        // When health is unchanged, the old drawing stays if there is a banner; without one, the
        // bar keeps redrawing until 3 s after the last change.
        if (life == this.lastLifePct) {
            if (this.hasTopBanner) {
                return;
            }
            if (time > this.lifeBarStartMillis + 3000L) {
                return;
            }
        } else {
            this.lifeBarStartMillis = time;
        }
        int elapsed = (int) (time - this.lifeBarStartMillis);
        this.lastLifePct = life;
        int slot_tile = 83;
        byte slot_width = this.tileInfo[2][slot_tile];
        byte heart_height = this.tileInfo[3][slot_tile];
        int heart_tile = 84;
        byte heart_width = this.tileInfo[2][heart_tile];
        byte fill_height = this.tileInfo[3][heart_tile];
        int areaTop;
        if (this.hasTopBanner) {
            areaTop = this.bannerY;
            gr.setClip(0, this.bannerY, this.screenWidth, this.topBannerHeight);
        } else {
            areaTop = this.viewTop;
            gr.setClip(0, this.viewTop, this.screenWidth, this.viewHeight);
        }
        int barYOffset = 3;
        int heartRowY;
        if (this.hasTopBanner) {
            heartRowY = areaTop + (this.topBannerHeight - heart_height) / 2;
        } else {
            heartRowY = areaTop + 3;
            // slide the bar out of view after two seconds
            if (elapsed > 2000) {
                // At 3 s this offset reaches 20 pixels, when redrawing stops.
                heartRowY -= (elapsed - 2000) / 50;
            }
        }
        int heartCount = 1 + life / this.lifeUnit;
        int heartCapacity = 1 + 100 / this.lifeUnit;
        if (life <= 0) {
            heartCount = 0;
        }
        try {
            int leftEdge = barYOffset + slot_width + this.screenWidth / 16;
            int heartSlotSize = heart_width + 3;
            int heartX = this.screenWidth - heartSlotSize;
            int currentHeartY = heartRowY + (heart_height - fill_height) / 2;
            gr.setColor(0, 85, 0);
            for (int i = 0; i < heartCapacity; ++i) {
                if (this.hasTopBanner) {
                    gr.drawImage(this.tileImages[slot_tile], heartX, currentHeartY, Graphics.TOP | Graphics.LEFT);
                }
                if (i < heartCount) {
                    gr.drawImage(this.tileImages[heart_tile], heartX, currentHeartY, Graphics.TOP | Graphics.LEFT);
                }
                heartX -= heartSlotSize;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Paints the load bar from the geometry updateLoadBar stored. It draws Config's frame when a
     * menu image exists, then a black track, a blue fill, a yellow outline, and the icon centred
     * on the end of the fill but never left of the bar.
     */
    private final void drawHeader(Graphics graphics) {
        try {
            if (Config.menuImage != null) {
                Config.drawFrame(graphics);
            }
        } catch (Exception ignored) {
        }

        try {
            graphics.setColor(0);
            graphics.fillRect(barX, barY, barWidth, barHeight);

            graphics.setColor(74, 174, 247);
            graphics.fillRect(barX, barY, barFill, barHeight);

            graphics.setColor(16776960);
            graphics.drawRect(barLeft, barTop, barWidth, barFillHeight);

            if (iconImage != null) {
                int markerX = barX + barFill - (iconImage.getWidth() >> 1);
                if (markerX < barX) {
                    markerX = barX;
                }

                graphics.drawImage(iconImage, markerX, barY + iconOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Advances the load bar one step and repaints it when it grew by at least 4 pixels or is
     * within two steps of the end. The bar spans the screen minus width/14 on each side and sits
     * at five sixths of the height, at least 2 pixels above the bottom. For example, width 176
     * gives a 152-pixel bar, and step 80 of 161 fills 80 * 152 / 160 = 76 pixels.
     */
    private final void updateLoadBar() {
        try {
            int margin = screenWidth / 14;
            int barDrawWidth = screenWidth - margin - margin;
            int barDrawHeight = 7;

            // With a menu frame, the icon is centred vertically on the 7-pixel bar; without one,
            // the bar takes the icon's height.
            if (iconImage != null) {
                if (Config.menuImage != null) {
                    iconOffsetY = -(iconImage.getHeight() - barDrawHeight >> 1);
                } else {
                    barDrawHeight = iconImage.getHeight();
                }
            }

            barX = margin;
            barY = screenHeight - screenHeight / 6;
            if (barY > screenHeight - barDrawHeight - 2) {
                barY = screenHeight - barDrawHeight - 2;
            }

            if (loadTotal <= 0) {
                barFill = barDrawWidth;
            } else {
                barFill = loadStep * barDrawWidth / (loadTotal - 1);
            }

            barHeight = barDrawHeight;
            barLeft = margin;
            barTop = barY;
            barWidth = barDrawWidth;
            barFillHeight = barHeight - 1;
        } catch (Exception ignored) {
        }

        // loadBarActive is true only during this repaint, so paint draws the header only for
        // load-bar updates.
        loadBarActive = true;
        if (barFill >= lastBarWidth + 4 || loadStep >= loadTotal - 2) {
            repaint();
            serviceRepaints();

            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }

            lastBarWidth = barFill;
        }

        loadBarActive = false;
        ++loadStep;
    }

    /**
     * Draws a tile by code at its stored offsets, with codes from 32 mapping to index code - 32.
     * Missing images and out-of-range indices are skipped through the catch.
     */
    private final void drawTileImage(Graphics graphics, int tile_index, int screen_x, int screen_y) {
        int local_tile_index = tile_index;
        if (tile_index >= 32) {
            local_tile_index = tile_index - 32;
        }

        try {
            int paint_x = screen_x + this.tileInfo[4][local_tile_index];
            int paint_y = screen_y + this.tileInfo[5][local_tile_index];
            graphics.drawImage(this.tileImages[local_tile_index], paint_x, paint_y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ignored) {
        }
    }

    /**
     * Repaints the banner area with its base colour and picture, then resets lastLifePct so
     * drawLifeBar redraws the hearts over it.
     */
    private final void drawTopBanner(Graphics gr) {
        gr.setClip(0, this.bannerY, this.screenWidth, this.topBannerHeight);
        gr.setColor(30, 200, 200);
        gr.fillRect(0, this.bannerY, this.screenWidth, this.topBannerHeight);
        try {
            if (this.topBanner != null) {
                gr.drawImage(this.topBanner, 0, this.bannerY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ignored) {
        }
        this.lastLifePct = -1;
    }

    /**
     * Tiles the background pieces across the view. Vertically the start is -cameraY / bgScale;
     * horizontally it scrolls only when there are several slices (scheme 2 and up). Rows above or
     * below the pieces are filled with the gradient's top or bottom colour. For example, cameraY
     * 192 with bgScale 6 starts the first strip at y -32.
     */
    private final void drawBackground(Graphics graphics) {
        if (colorScheme == 0) {
            graphics.setColor(midR, midG, midB);
            graphics.fillRect(0, viewTop, screenWidth, viewHeight);
            return;
        }

        int row = 0;
        if (colorScheme >= 1) {
            int startY = -cameraY / bgScale;
            int startX = 0;
            if (backgroundTiles.length > 1) {
                startX = -cameraX / bgScale;
            }
            // Moves the start up by whole pieces until it is at or above 0, lowering the row index
            // to match, so no gap is left at the top.
            while (startY > 0) {
                startY -= backgroundTiles[0][0].getHeight();
                --row;
            }
            for (int drawY = startY; drawY < screenHeight; drawY += backgroundTiles[0][0].getHeight()) {
                int column = 0;
                while (startX > 0) {
                    startX -= backgroundTiles[0][0].getWidth();
                    --column;
                }
                // Brings a negative column index back into 0..slices-1.
                for (; column < 0; column += backgroundTiles.length) {
                }
                for (int drawX = startX; drawX < screenWidth; drawX += backgroundTiles[0][0].getWidth()) {
                    if ((row >= 0) && (row < backgroundTiles[0].length)) {
                        if ((drawX >= -backgroundTiles[0][0].getWidth())
                                && (drawY >= -backgroundTiles[0][0].getHeight())) {
                            graphics.drawImage(backgroundTiles[column][row], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                        ++column;
                        if (column >= backgroundTiles.length) {
                            column = 0;
                        }
                    } else {
                        // outside the image: fill with the gradient end colour
                        if (row < 0) {
                            graphics.setColor(colorTopR, colorTopG, colorTopB);
                        } else {
                            graphics.setColor(colorBottomR, colorBottomG, colorBottomB);
                        }
                        graphics.fillRect(drawX, drawY, backgroundTiles[0][0].getWidth(), backgroundTiles[0][0].getHeight());
                    }
                }
                ++row;
            }
        }
    }

    /**
     * Draws falling white dots over the world, with the density taken from levelData[2]. The count
     * is density * width * viewHeight / 16384; for example, density 2 on a 176 by 188 view gives
     * 4. Positions are created after each level start and are advanced and wrapped on every draw,
     * so the dots move at the paint rate.
     */
    final void drawStars(Graphics graphics, int density) {
        if (this.starData == null) {
            this.starData = new int[5][density * this.screenWidth * this.viewHeight / 16384];
            for (int idx = 0; idx < this.starData[0].length; ++idx) {
                this.starData[0][idx] = 1 + Math.abs(this.random.nextInt() % 2);
                this.starData[1][idx] = Math.abs(this.random.nextInt() % this.screenWidth);
                this.starData[2][idx] = Math.abs(this.random.nextInt() % this.viewHeight);
                this.starData[3][idx] = this.random.nextInt() % 10 >> 1;
                this.starData[4][idx] = 2 + Math.abs(this.random.nextInt() % 10);
            }
        }
        int num_stars = this.starData[0].length;
        graphics.setColor(16777215);
        for (int idx = 0; idx < num_stars; ++idx) {
            if ((this.starData[3][idx] != 0) || (this.starData[4][idx] != 0)) {
                graphics.fillRect(this.starData[1][idx], this.starData[2][idx] + this.viewTop, this.starData[0][idx], this.starData[0][idx]);
                this.starData[1][idx] += this.starData[3][idx];
                this.starData[2][idx] += this.starData[4][idx];
                if (this.starData[2][idx] < 0) {
                    this.starData[2][idx] += this.viewHeight;
                }
                if (this.starData[2][idx] > this.viewHeight) {
                    this.starData[2][idx] -= this.viewHeight;
                }
                if (this.starData[1][idx] < 0) {
                    this.starData[1][idx] += this.screenWidth;
                }
                if (this.starData[1][idx] > this.screenWidth) {
                    this.starData[1][idx] -= this.screenWidth;
                }
            }
        }
    }

    /**
     * Draws frame state of entity type at the anchor. The clip is set to the frame size, centred
     * on the anchor x plus the frame's x offset, and the whole sheet is drawn so the frame's
     * source rectangle lands inside the clip. Mirrored frames use the second half of spriteImages
     * and mirror both the x offset and the source x. The clip is left set for the caller.
     */
    final void drawSprite(Graphics graphics, int entity_type, int animation_state, int anchor_x, int anchor_y, boolean flip_horizontally) {
        int animation_index = (entity_type - 1) * this.frameCount + animation_state;
        try {
            int image_x_offset = this.spriteInfo[4][animation_index] + this.spriteZ;
            int sprite_set_offset = 0;
            if (flip_horizontally) {
                image_x_offset = -image_x_offset;
                sprite_set_offset = this.enemyTypes;
            }
            int paint_x = anchor_x + image_x_offset;
            int paint_y = anchor_y + this.spriteInfo[5][animation_index];
            int image_half_width = this.spriteInfo[2][animation_index] >> 1;
            if ((this.spriteInfo[2][animation_index] != 0) && (this.spriteInfo[3][animation_index] != 0)) {
                int sprite_top = paint_y - this.spriteInfo[3][animation_index];
                int clip_x = paint_x - image_half_width;
                int clip_y = sprite_top;
                int clip_height = this.spriteInfo[3][animation_index];
                // Parts of the frame above the view top are clipped away so they do not cover the
                // banner.
                if (clip_y < this.viewTop) {
                    clip_y = this.viewTop;
                    clip_height -= clip_y - sprite_top;
                }
                if ((clip_x < this.screenWidth) && (sprite_top < this.screenHeight)) {
                    graphics.setClip(clip_x, clip_y, this.spriteInfo[2][animation_index], clip_height);
                    int image_source_x = GameScreen.unsignedByte(this.spriteInfo[0][animation_index]);
                    if (flip_horizontally) {
                        // Source x inside the mirrored sheet: a frame 20 pixels wide at x 10 in a
                        // sheet 100 pixels wide sits at 100 - 10 - 20 = 70.
                        image_source_x = this.spriteImages[entity_type - 1].getWidth() - GameScreen.unsignedByte(this.spriteInfo[0][animation_index])
                                - this.spriteInfo[2][animation_index];
                    }
                    graphics.drawImage(this.spriteImages[entity_type - 1 + sprite_set_offset], clip_x
                            - image_source_x, sprite_top - GameScreen.unsignedByte(this.spriteInfo[1][animation_index]), Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks the frame for an entity and draws it with its feet at screen y + 20 and its centre at
     * screen x + 10. forcedAnim overrides every state. With flickerEnabled the player is drawn
     * only when skipNext allows, and during the hit cooldown the player blinks by being skipped on
     * every other tick.
     */
    private final void drawEntity(Graphics graphics, int entity, int screen_x, int screen_y) {
        if (entity == 0 & GameScreen.inConfig) {
            return;
        }

        try {
            int type = this.entityData[0][entity];
            if (type <= 0) {
                return;
            }

            int animation_state = this.entityData[5][entity];
            if (this.forcedAnim >= 0) {
                animation_state = this.forcedAnim;
            }
            int animation_index = (type - 1) * this.frameCount + animation_state;

            // frames without image data fall back to frame 1
            if ((animation_state < this.deadState)
                    && (this.spriteInfo[2][animation_index] == 0
                    && this.spriteInfo[3][animation_index] == 0
                    && (this.spriteInfo[0][animation_index] == 0
                    && this.spriteInfo[1][animation_index] == 0
                    || !this.animateSolid))) {
                animation_state = 1;
                animation_index = (type - 1) * this.frameCount + animation_state;
            }

            if ((entity == 0) && (this.flickerEnabled)) {
                if (!this.skipNext) {
                    return;
                }
                this.skipNext = false;
            }

            int anchor_x = screen_x + 10;
            int anchor_y = screen_y + 20;
            boolean flip = this.isEntityGrounded(entity);
            if ((entity == 0) && (this.hitFlash) && (this.blinkPhase) && (this.entityData[5][entity] < this.activeLimit)) {
                return;
            }

            this.drawSprite(graphics, type, animation_state, anchor_x, anchor_y, flip);
        } catch (Exception e) {
        }
    }

    /**
     * Returns a random value from 0 to 99 from the shared Random.
     */
    final int randomPercent() {
        return Math.abs(this.random.nextInt() % 100);
    }

    /**
     * Splits a value into a high and a low byte; for example, 300 gives {1, 44}. For 0..65535 the
     * bytes read back with bytesToUnsignedShort.
     */
    static final byte[] encodeShort(int value) {
        byte[] result = new byte[2];
        int hi = value / 256;
        int lo = value - 256 * hi;
        result[0] = GameScreen.toSignedByte(hi);
        result[1] = GameScreen.toSignedByte(lo);
        return result;
    }

    static final int bytesToUnsignedShort(byte byte1, byte byte2) {
        return 256 * GameScreen.unsignedByte(byte1) + GameScreen.unsignedByte(byte2);
    }

    /**
     * Two's-complement 16-bit encoding. Negatives are shifted by 65536 first, so -2 becomes 65534
     * and the bytes {-1, -2}.
     */
    static final byte[] intToShortBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] result = new byte[2];
        int hi = value / 256;
        int lo = value - 256 * hi;
        result[0] = GameScreen.toSignedByte(hi);
        result[1] = GameScreen.toSignedByte(lo);
        return result;
    }

    /**
     * Reverses intToShortBytes, so 65534 reads back as -2.
     */
    static final int bytesToShort(byte hi, byte lo) {
        int value = 256 * GameScreen.unsignedByte(hi) + GameScreen.unsignedByte(lo);
        if (value > 32767) {
            value -= 65536;
        }
        return value;
    }

    /**
     * Game-thread body. It loads the string table, the save data and the load-bar icons, opens the
     * config screen first if requested, then runs levels until running is cleared. Each inner pass
     * handles the pending key, checks for level end, recomputes inPlay and runs tick; leaving the
     * config screen breaks out so initLevel loads the level again. On exit it saves, stops sound
     * and ends the MIDlet.
     */
    public final void run() {
        GameScreen.strings = ResourceStore.instance.parseTable("st");
        ResourceStore.loadSave();
        try {
            iconImage2 = ResourceStore.createCompatibleImage("/il2.png");
        } catch (Exception e1) {
        }

        try {
            iconImage = ResourceStore.createCompatibleImage("/il1.png");
        } catch (Exception e1) {
        }

        if (inConfig) {
            this.saveAllowed = false;
            this.openConfigMenu();
            this.saveAllowed = true;
            this.configScreen.update();
        }

        boolean config_state = inConfig;

        while (running) {
            initLevel();

            while (running) {
                // While the config screen is open, the loop only updates it and config_state
                // records that. The first pass after the screen closes breaks out to reload the
                // level.
                if (inConfig) {
                    config_state = inConfig;
                    configScreen.update();
                    continue;
                }
                if (inConfig != config_state) {
                    config_state = inConfig;
                    break;
                }
                try {
                    // Short sleep on top of tick's own pacing.
                    Thread.sleep(7L);
                } catch (Exception e2) {
                }

                // pressAction is consumed once, but releaseAction stays set, so held movement keys
                // are handled on every pass until the release clears pendingKey.
                if (pendingKey != 0 && (pressAction || releaseAction)) {
                    handleInput();
                    pressAction = false;
                }

                checkTrigger();

                // Game logic runs only while no pause, free camera, exit or end-of-level stage is
                // active.
                inPlay = !(paused || freeCamera || exiting || introActive || introShown || introDone);

                if (introShown) {
                    inPlay = false;
                    // The end screen accepts keys (introDone) only 777 ms after the sweep
                    // finished.
                    if (!introDone && System.currentTimeMillis() > titleStartMillis + 777L) {
                        introDone = true;
                    }
                }

                if (exiting) {
                    break;
                }

                tick();
                noop();
            }

            if (exiting) {
                break;
            }
        }

        // exiting stops paint from drawing the game, and the forced repaint calls
        // Config.drawMessage before the save is stored and the MIDlet exits.
        clearRequested = false;
        exiting = true;
        requestRepaint();

        ResourceStore.saveLoaded = true;
        ResourceStore.storeSave();
        GameScreen.stopGame();
        MainMidlet.exit();
    }

    /**
     * Marks a saved game, writes the marker and the current level into bytes 8 and 9 of the shared
     * save data, then stores it. Clearing saveAllowed stops openConfigMenu from storing a second
     * time.
     */
    final void saveProgress() {
        this.saveAllowed = false;

        byte[] save_data = ResourceStore.saveData;
        ResourceStore.savedGame = 1;
        save_data[8] = (byte) ResourceStore.savedGame;

        save_data[9] = (byte) ResourceStore.currentLevel;
        ResourceStore.saveData = save_data;
        save_data = null;

        ResourceStore.storeSave();
    }

    /**
     * Stores the current save data; like saveProgress, it clears saveAllowed.
     */
    final void saveNow() {
        this.saveAllowed = false;
        ResourceStore.storeSave();
    }

    /**
     * Stamps the blocks, then gives every cell whose code is 48 + i the i-th byte of the pl table
     * as its collision value. Cells with other codes keep their current value, which is 0 in a
     * newly allocated map.
     */
    private final void loadCollisionMap() {
        this.loadTileBlocks();
        byte[] collision_data = ResourceStore.instance.readResource("pl", -1);
        int collision_file_size = collision_data.length;

        // tile codes starting at 48 map to the surface heights in "pl"
        int first_code = 48;
        for (int idx = 0; idx < collision_file_size; ++idx) {
            for (int y = 0; y <= this.levelMaxY; ++y) {
                for (int x = 0; x <= this.levelMaxX; ++x) {
                    if (this.tileMap[x][y] == first_code + idx) {
                        this.tileFlags[x][y] = collision_data[idx];
                    }
                }
            }
        }
    }

    /**
     * Clears the kill counts and every entity slot, then places the level's 30 entity triples
     * (cell x, cell y, type) at pixel positions of cell * 20. A type of 0 marks an empty triple.
     */
    private final void spawnLevelEntities() {
        int file_index = this.levelOffset;
        for (int kill_count_index = 0; kill_count_index < this.enemyTypes; ++kill_count_index) {
            this.killCounts[kill_count_index] = 0;
        }
        for (int entity_index = 0; entity_index < this.entityCount; ++entity_index) {
            this.entityData[0][entity_index] = 0;
        }
        for (int entity_index = 0; entity_index < this.levelSpriteCount; ++entity_index) {
            try {
                int tile_x = GameScreen.unsignedByte(this.levelData[file_index]);
                file_index++;
                int tile_y = GameScreen.unsignedByte(this.levelData[file_index]);
                file_index++;
                int type = GameScreen.unsignedByte(this.levelData[file_index]);
                file_index++;
                if (type > 0) {
                    this.placeEntity(type, tile_x * 20, tile_y * 20);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies block block_index, 5 by 3 bytes stored row by row in the obg table, into tileMap with
     * its top-left cell at the given position. The table is read once and kept until blockData is
     * cleared. Zero bytes leave the map unchanged, and cells outside the map are skipped while
     * reading still advances.
     */
    private final void loadTileBlock(int block_index, int left_x, int top_y) {
        int block_area = this.tileBlockWidth * this.tileBlockHeight;
        try {
            if (this.blockData == null) {
                this.blockData = ResourceStore.instance.readResource("obg", -1);
            }
            int read_pos = block_index * block_area;
            for (int row_y = top_y; row_y < top_y + this.tileBlockHeight; ++row_y) {
                for (int col_x = left_x; col_x < left_x + this.tileBlockWidth; ++col_x) {
                    byte block_byte = this.blockData[read_pos];
                    try {
                        if (block_byte != 0) {
                            this.tileMap[col_x][row_y] = block_byte;
                        }
                    } catch (Exception e) {
                    }
                    ++read_pos;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * When the canvas becomes visible again, the banner is marked for redraw, and the world too if
     * paused, and a frame is painted at once.
     */
    public void showNotify() {
        super.showNotify();
        try {
            this.headerDirty = true;
            if (this.paused) {
                this.worldDirty = true;
            }
            this.repaint();
            this.serviceRepaints();
        } catch (Exception e) {
        }
    }

    /**
     * Plays sound effects (ids below soundThreshold) and one alternate track. Effects are ignored
     * before level 1, ids at or above the threshold are ignored unless use_alternate_sound is set,
     * and use_alternate_sound always queues track soundThreshold. Nothing plays while soundFlag is
     * off, and the sound system is created on first use.
     */
    public static final void playSound(int sound_id, boolean use_alternate_sound) {
        if ((ResourceStore.currentLevel < 1) && (sound_id < GameScreen.soundThreshold)) {
            return;
        }

        if ((!use_alternate_sound) && (sound_id >= GameScreen.soundThreshold)) {
            return;
        }

        if (ResourceStore.soundFlag) {
            if (SoundManager.instance == null) {
                // Paints once with inConfig cleared, so paint does not hand the frame to the
                // config screen, then restores the flag before initialising sound.
                boolean wasInConfig = GameScreen.inConfig;
                GameScreen.inConfig = false;
                MainMidlet.gameScreen.requestRepaint();
                GameScreen.inConfig = wasInConfig;

                SoundManager.init(MainMidlet.gameScreen);
            }

            if (use_alternate_sound) {
                sound_id = GameScreen.soundThreshold;
            }

            SoundManager.queueTrack(sound_id);
        }
    }

    public static final void playSoundEffect(int sound_id) {
        GameScreen.playSound(sound_id, false);
    }

    public static void stopGame() {
        SoundManager.stopAll();
    }

    public static void stopMusic() {
        SoundManager.stopAllPlayers();
    }

    /**
     * Damages every live entity whose hit box overlaps the projectile. The hit box is centred in
     * the entity's 20-pixel cell and aligned to its bottom: a 10 by 16 box at x 100, y 40 covers x
     * 105..115 and y 44..60.
     */
    private final void checkHits(int particle) {
        int particle_left = this.particleData[1][particle];
        int particle_top = this.particleData[2][particle];
        int particle_right = particle_left + this.particleData[5][particle];
        int particle_bottom = particle_top + this.particleData[6][particle];

        for (int target = 0; target < this.entityCount; ++target) {
            if (this.entityData[0][target] > 0) {
                int target_left = this.entityData[1][target] + (20 - this.entityData[10][target]) / 2;
                int target_top = this.entityData[2][target] + 20 - this.entityData[11][target];
                int target_right = target_left + this.entityData[10][target];
                int target_bottom = target_top + this.entityData[11][target];
                if ((particle_left < target_right) && (particle_right > target_left) && (particle_top <
                        target_bottom) && (particle_bottom > target_top)) {
                    this.damageEntity(particle, target);
                }
            }
        }
    }

    /**
     * Tests an entity's hit box against the others. Without bypass it does nothing during the hit
     * cooldown; a contact plays sound 2, applies resolveCollision, and starts a new 2.3 s cooldown
     * with the player blinking. With bypass (the falling player), every overlapped entity is
     * killed at once.
     */
    private final void checkBlockedHit(int entity, boolean bypass_cooldown) {
        if (this.isBlockedTimer(bypass_cooldown)) {
            return;
        }

        boolean isEnemy = entity > 0;

        int left = this.entityData[1][entity];
        // This box is bottom-aligned in the 20-pixel cell but starts at the entity's x, unlike
        // checkHits, which centres it.
        int top = this.entityData[2][entity] + 20 - this.entityData[11][entity];
        int right = left + this.entityData[10][entity];
        int bottom = top + this.entityData[11][entity];

        for (int idx = 0; idx < this.entityCount; ++idx) {
            if (idx != entity) {
                // enemies only collide with the player
                if (isEnemy && idx > 0) {
                    return;
                }
                if ((this.entityData[0][idx] > 0) && (this.entityData[5][idx] < this.deadState)) {
                    int other_left = this.entityData[1][idx];
                    int other_top = this.entityData[2][idx] + 20 - this.entityData[11][idx];
                    int other_right = other_left + this.entityData[10][idx];
                    int other_bottom = other_top + this.entityData[11][idx];

                    if ((left < other_right) && (right > other_left) && (top < other_bottom) && (bottom > other_top)) {
                        if (bypass_cooldown) {
                            this.killEntity(idx);
                        } else {
                            GameScreen.playSoundEffect(2);
                            this.resolveCollision(entity, idx);
                            this.hitTime = System.currentTimeMillis();
                            this.hitFlash = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws titleImage bottom-aligned at x = -width / 2, so only its right half falls on screen.
     */
    private final void drawFooter(Graphics graphics) {
        if (titleImage != null) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.titleImage, -(this.titleImage.getWidth() >> 1), this.screenHeight - this.titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns true when the point 2 pixels below the top of the entity's hit box lies in a solid
     * cell and at or above the bottom of that cell's tile image. It also returns true when the
     * lookup fails. stepPatrol uses it to stop a rise against a ceiling.
     */
    private final boolean canFallThrough(int entity) {
        boolean falling = true;
        int bottom_y = this.entityData[2][entity] + 20 - this.entityData[11][entity] + 2;
        int tile_x = (this.entityData[1][entity] + 10) / 20;
        int tile_y = bottom_y / 20;

        try {
            falling = this.tileFlags[tile_x][tile_y] > 0;
            if (falling) {
                int map_tile = this.tileMap[tile_x][tile_y] - 32;
                if (tile_y * 20 + this.tileInfo[3][map_tile] + this.tileInfo[5][map_tile] < bottom_y) {
                    falling = false;
                }
            }
        } catch (Exception e) {
        }

        return falling;
    }

    /**
     * Kills an entity only once. An entity below deadState switches to deadState, adds to its
     * type's kill count and plays a sound, with vibration for the player; entities already dying
     * are left alone.
     */
    private final void killEntity(int entity) {
        if (this.entityData[5][entity] < this.deadState) {
            this.entityData[5][entity] = this.deadState;
            try {
                this.killCounts[this.entityData[0][entity] - 1]++;
            } catch (Exception e) {
            }

            if (entity == 0) {
                GameScreen.playSoundEffect(5);
                this.refreshGame();
            } else {
                GameScreen.playSoundEffect(6);
            }
        }
    }

    /**
     * Plays the timed sequences. States from activeLimit up to deadState + 2 advance when row 15
     * exceeds 2: attack states add 3 per tick and so step every tick, while death states add 1 and
     * step every third tick. Reaching activeLimit + 3 outside a respawn fires a projectile and
     * returns to idle. Passing deadState + 2 removes the entity or, in spawn mode, moves it to the
     * next spawn and plays the states backwards.
     */
    private final void updateAnimation() {
        for (int idx = 0; idx < this.entityCount; ++idx) {
            if (this.entityData[0][idx] <= 0) {
                continue;
            }

            if ((this.entityData[5][idx] >= this.activeLimit) && (this.entityData[5][idx] <= this.deadState + 2)) {
                ++this.entityData[15][idx];

                if (this.entityData[5][idx] < this.deadState) {
                    this.entityData[15][idx] = this.entityData[15][idx] + 2;
                }

                if (this.entityData[15][idx] <= 2) {
                    continue;
                }

                this.entityData[15][idx] = 0;

                // Mode 3 (reappearing) counts down from deadState + 2. The player waits until it
                // has been on screen for more than 2 frames, so the camera catches up first.
                if (this.entityData[16][idx] != 3) {
                    ++this.entityData[5][idx];
                } else if (this.entityData[18][idx] > 2 || idx > 0) {
                    --this.entityData[5][idx];

                    // Below deadState the entity is back to idle with its mode cleared, and an
                    // enemy starts a jump as it appears.
                    if (this.entityData[5][idx] < this.deadState) {
                        this.entityData[5][idx] = 0;
                        this.entityData[16][idx] = 0;

                        if (idx > 0) {
                            this.stepPatrol(idx);
                            this.entityData[16][idx] = 0;
                        }
                    }
                }
            }

            if ((this.entityData[5][idx] == this.activeLimit + 3) && (this.entityData[16][idx] != 3)) {
                this.entityData[5][idx] = 0;
                this.spawnParticle(idx);
            }

            // Mode 0 or 1 ends in removal. Mode 2 (after entering a spawn tile) teleports through
            // respawnEntity and switches to mode 3.
            if (this.entityData[5][idx] > this.deadState + 2) {
                if (this.entityData[16][idx] < 2) {
                    this.entityData[0][idx] = 0;
                } else {
                    this.respawnEntity(idx);
                    this.entityData[5][idx] = this.deadState + 2;
                    this.entityData[16][idx] = 3;
                }
            }
        }
    }

    /**
     * Places a new entity of the given type at a pixel position. Type 1 gets 100 - 40 * combo
     * health and speed and jump 6; other types get 10 health and speed and jump 5; type 3 gets 7
     * health and speed and jump 2 (5 / 2). The hit box comes from frame 1. Type 1 may take slot 0
     * while other types start at slot 1, and nothing is placed when no slot is free.
     */
    private final void placeEntity(int enemy_type, int spawn_x, int spawn_y) {
        int animation_index = (enemy_type - 1) * this.frameCount + 1;
        byte sprite_w = 20;
        byte sprite_h = 20;
        int health = 100 - this.lifeUnit * GameScreen.combo;
        int speed = 6;
        int jump = 6;

        if (enemy_type > 1) {
            health = 10;
            speed = 5;
            jump = 5;
        }

        if (enemy_type == 3) {
            health = 7;
            speed /= 2;
            jump /= 2;
        }

        try {
            sprite_w = this.spriteInfo[2][animation_index];
            sprite_h = this.spriteInfo[3][animation_index];
        } catch (Exception e) {
        }

        int first_slot = 0;
        if (enemy_type > 1) {
            first_slot = 1;
        }

        for (int slot = first_slot; slot < this.entityCount; ++slot) {
            if (this.entityData[0][slot] <= 0) {
                // Zeroes all 23 rows so nothing from a previous occupant remains.
                for (int i = 0; i < this.entityData.length; ++i) {
                    this.entityData[i][slot] = 0;
                }

                this.entityData[0][slot] = enemy_type;
                this.entityData[1][slot] = spawn_x;
                this.entityData[2][slot] = spawn_y;

                // Enemies face left half the time, except on the end screen.
                if ((slot > 0) && (this.randomPercent() < 50) && (!this.introActive)) {
                    this.entityData[4][slot] = 1;
                }

                this.entityData[10][slot] = sprite_w;
                this.entityData[11][slot] = sprite_h;
                this.entityData[12][slot] = health;
                this.entityData[13][slot] = speed;
                this.entityData[14][slot] = jump;
                return;
            }
        }
    }

    /**
     * Applies a contact. Only the player (slot 0) loses lifeUnit health, whichever side it is on,
     * going 100, 60, 20, then dead on the third contact. Either side reaching 0 is killed, and if
     * both survive the device vibrates. noDamage skips all of this.
     */
    private final void resolveCollision(int attacker, int defender) {
        if (GameScreen.noDamage) {
            return;
        }

        int hit_points = this.lifeUnit;

        if (attacker == 0) {
            this.entityData[12][attacker] = this.entityData[12][attacker] - hit_points;
        }

        if (defender == 0) {
            this.entityData[12][defender] = this.entityData[12][defender] - hit_points;
        }

        if (this.entityData[12][attacker] <= 0) {
            this.killEntity(attacker);
        }

        if (this.entityData[12][defender] <= 0) {
            this.killEntity(defender);
        }

        if ((this.entityData[12][attacker] > 0) && (this.entityData[12][defender] > 0)) {
            this.refreshGame();
        }
    }

    /**
     * Advances an entity's jump by one triple per call. It applies the horizontal step (mirrored
     * when facing left, 0 when launched or when speed is 0), then the rise in pixels (doubled when
     * launched, stopping early at a ceiling), then sets the shown state. Row 3 holds the table
     * position; reaching the end resets it and the mode to 0, which ends the jump.
     */
    private final void stepPatrol(int entity) {
        if (this.patrolPath == null) {
            // triples of (horizontal step, vertical step, animation state)
            int patrol_base = 6;
            int patrol_drop = -6;
            // The rises per triple are 0, 18, 12, 12, 12, 6, 3 and 1 pixels (-6 / 4 is -1), with a
            // horizontal step of 6 after the first triple.
            this.patrolPath = new int[]{0, 0, this.attackState, patrol_base, 3 * patrol_drop, this.attackState + 1,
                    patrol_base, 2 * patrol_drop, this.attackState + 1, patrol_base, 2 * patrol_drop, this.attackState + 1,
                    patrol_base, 2 * patrol_drop, this.attackState + 1, patrol_base, patrol_drop, this.attackState + 1,
                    patrol_base, patrol_drop / 2, this.attackState + 1, patrol_base, patrol_drop / 4, this.attackState + 2};
            this.patrolLength = this.patrolPath.length;
        }

        int pos = this.entityData[3][entity];
        boolean launched = this.entityData[16][entity] > 0;

        // Releasing the key mid-jump, at a position between 6 and 20, skips to the last triple at
        // 21 and gives a short jump.
        if ((entity == 0) && (this.pendingKey == 0) && ((pos > 5) && (pos < this.patrolLength - 3) && (!launched))) {
            pos = this.patrolLength - 3;
        }

        try {
            int patrol_value = this.patrolPath[pos];

            if (this.entityData[4][entity] > 0) {
                patrol_value = -patrol_value;
            }

            if (launched || (this.entityData[13][entity] == 0)) {
                patrol_value = 0;
            }

            if ((patrol_value != 0) && (this.tryMoveTo(entity, this.entityData[1][entity] + patrol_value, this.entityData[2][entity]))) {
                this.entityData[1][entity] = this.entityData[1][entity] + patrol_value;
            }

            this.entityData[6][entity] = patrol_value;
            ++pos;

            int rise = this.patrolPath[pos];

            if (launched) {
                rise *= 2;
            }

            int remaining_move = rise;

            if (remaining_move < 0) {
                remaining_move = -remaining_move;
            }

            int moved_up = 0;

            // Rises one pixel at a time. Hitting a ceiling moves the position to patrolLength - 5
            // = 19 if it is still earlier; after the increments below, the state then comes from
            // index 20 and the next call runs the last triple.
            for (int move_idx = 0; move_idx < remaining_move; ++move_idx) {
                if (this.canFallThrough(entity)) {
                    if (pos < this.patrolLength - 5) {
                        pos = this.patrolLength - 5;
                    }
                    break;
                }
                if (this.entityData[2][entity] > 0) {
                    this.entityData[2][entity]--;
                    ++moved_up;
                }
            }

            // The negative rise is kept in row 7, so moveEntityStep starts the fall at that speed
            // once the jump ends.
            this.entityData[7][entity] = -moved_up;

            if (this.entityData[2][entity] < 1) {
                this.entityData[2][entity] = 1;
            }

            ++pos;

            if (this.entityData[5][entity] < this.activeLimit) {
                this.entityData[5][entity] = this.patrolPath[pos];
            }

            ++pos;
        } catch (Exception e) {
        }

        if (pos >= this.patrolLength) {
            pos = 0;
            this.entityData[16][entity] = 0;
        }

        this.entityData[3][entity] = pos;
    }

    /**
     * Advances the jump of every live entity whose row 3 is positive, the player included.
     */
    private final void updateEnemies() {
        for (int idx = 0; idx < this.entityCount; ++idx) {
            if ((this.entityData[0][idx] > 0) && (this.entityData[3][idx] > 0)) {
                this.stepPatrol(idx);
            }
        }
    }

    /**
     * Applies gravity and the stored horizontal step to an entity that is not standing. The fall
     * speed grows by 2 per tick (1, 3, 5, ...) up to 20 pixels per tick, moving one pixel at a
     * time so it stops on landing. A player falling this way kills any live entity it overlaps,
     * and any entity that falls below the world dies.
     */
    private final void moveEntityStep(int entity) {
        if (this.checkAtTile(entity)) {
            return;
        }

        int fall_step = Math.abs(this.entityData[7][entity]);
        if (fall_step <= 0) {
            fall_step = 1;
        }

        // Stored before the cap, so row 7 keeps growing while each tick's fall stays at 20.
        this.entityData[7][entity] = fall_step + 2;

        if (fall_step > 20) {
            fall_step = 20;
        }

        for (int fall_idx = 0; fall_idx < fall_step; ++fall_idx) {
            if (!this.checkAtTile(entity)) {
                this.entityData[2][entity] = this.entityData[2][entity] + 1;
            }
        }

        int patrol_value = this.entityData[6][entity];

        if ((patrol_value != 0) && (this.tryMoveTo(entity, this.entityData[1][entity] + patrol_value, this.entityData[2][entity]))) {
            this.entityData[1][entity] = this.entityData[1][entity] + patrol_value;
        }

        if (entity == 0) {
            this.checkBlockedHit(entity, true);
        }

        if (this.entityData[2][entity] > this.worldHeight) {
            this.killEntity(entity);
            if (entity == 0) {
                this.clampCameraY = false;
            }
        }
    }

    /**
     * Runs gravity and tile interaction for each live entity that is not in a jump and is near the
     * player, tracked by trackAll, or in the air; noClip leaves slot 0 out.
     */
    private final void updatePlayer() {
        int player_x = this.entityData[1][0];
        int player_y = this.entityData[2][0];

        int first = 0;
        if (GameScreen.noClip) {
            first = 1;
        }

        for (int idx = first; idx < this.entityCount; ++idx) {
            if ((this.entityData[0][idx] > 0) && (this.entityData[3][idx] <= 0)
                    && ((Math.abs(this.entityData[1][idx] - player_x) < this.hitRangeX
                    && Math.abs(this.entityData[2][idx] - player_y) < this.hitRangeY)
                    || this.trackAll || !this.isOnGround(idx))) {
                this.moveEntityStep(idx);
                this.interactWithTile(idx);
            }
        }
    }

    /**
     * Reacts to the tile under an entity, using the cell that checkAtTile last recorded, or the
     * cell below it when that one is empty. A breakTile under a grounded entity launches it into a
     * jump (mode 1). A spawnTile takes in any grounded enemy, or the player while holding 8, by
     * starting the death states in mode 2 and recording which spawn was entered.
     */
    private final void interactWithTile(int entity) {
        int sprite_x = this.entityData[20][entity];
        int sprite_y = this.entityData[21][entity];

        try {
            byte map_tile = this.tileMap[sprite_x][sprite_y];
            byte tile_flag = this.tileFlags[sprite_x][sprite_y];

            if (tile_flag <= 0 && sprite_y <= this.levelMaxY) {
                sprite_y++;
                map_tile = this.tileMap[sprite_x][sprite_y];
                tile_flag = this.tileFlags[sprite_x][sprite_y];
            }

            if (tile_flag > 0) {
                if ((map_tile == this.breakTile) && (this.isOnGround(entity))) {
                    this.entityData[16][entity] = 1;
                    this.stepPatrol(entity);
                }

                if ((map_tile == this.spawnTile) && (this.spawnCount > 0) && (this.isOnGround(entity))
                        && ((entity > 0) || (this.pendingKey == Canvas.KEY_NUM8)) && (this.entityData[5][entity] < this.deadState)) {
                    this.entityData[16][entity] = 2;
                    this.entityData[5][entity] = this.deadState;

                    int spawner_index = 0;
                    for (int spawn_idx = 0; spawn_idx < this.spawnCount; ++spawn_idx) {
                        if (this.spawnPositions[0][spawn_idx] == sprite_x
                                && this.spawnPositions[1][spawn_idx] == sprite_y) {
                            spawner_index = spawn_idx;
                            if (entity == 0) {
                                GameScreen.playSoundEffect(1);
                            }
                            break;
                        }
                    }

                    this.entityData[17][entity] = spawner_index;
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets exitNear when any of the 3 by 3 cells around the player holds code 71 or 72; only
     * initLevel and restartLevel clear it.
     */
    private final void updateTileFlags() {
        int tile_x = (this.entityData[1][0] + 10) / 20;
        int tile_y = this.entityData[2][0] / 20;
        for (int check_y = tile_y - 1; check_y <= tile_y + 1; ++check_y) {
            for (int check_x = tile_x - 1; check_x <= tile_x + 1; ++check_x) {
                try {
                    byte map_tile = this.tileMap[check_x][check_y];
                    if ((map_tile == 71) || (map_tile == 72)) {
                        this.exitNear = true;
                    }
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Compares the entity's y with the standing y from findTileAt and, when they are within 1
     * pixel, snaps it onto the ground. Stores the probed cell and tile code in rows 20 to 22, and
     * the on-ground flag that isOnGround reads in row 19.
     */
    private final boolean checkAtTile(int entity) {
        int[] tile_info = this.checkHit(entity);
        boolean on_tile = tile_info[0] == tile_info[1];
        if ((!on_tile) && (Math.abs(tile_info[0] - tile_info[1]) < 2)) {
            this.entityData[2][entity] = tile_info[1];
            on_tile = true;
        }
        this.entityData[20][entity] = tile_info[2];
        this.entityData[21][entity] = tile_info[3];
        this.entityData[22][entity] = tile_info[4];
        if (on_tile) {
            this.entityData[19][entity] = 1;
        } else {
            this.entityData[19][entity] = 0;
        }
        return on_tile;
    }

    private final boolean isOnGround(int entity) {
        return this.entityData[19][entity] > 0;
    }

    /**
     * Accepts a new x if the box stays inside the world and the ground there is at most 10 pixels
     * higher, in which case the entity is lifted onto it. For enemies, the ground may also be at
     * most 10 pixels lower. For example, at y 100, ground giving 92 is climbed and 85 blocks; for
     * an enemy 115 also blocks, while the player may walk off. Stores the probed tile code in row
     * 22.
     */
    private final boolean canMoveTo(int entity, int new_x, int new_y, int move_direction) {
        boolean allowed = false;
        boolean adjust_to_ground = entity > 0;
        if ((new_x >= 0) && (new_x + 20 <= this.worldWidth)) {
            allowed = true;
            int current_y = this.entityData[2][entity];
            int[] tile_info = this.findTileAt(new_x, new_y);
            this.entityData[22][entity] = tile_info[4];
            if ((tile_info[1] < current_y) || (adjust_to_ground) && (tile_info[1] > current_y)) {
                if (Math.abs(current_y - tile_info[1]) <= 10) {
                    if (tile_info[1] < current_y) {
                        this.entityData[2][entity] = tile_info[1];
                    }
                } else {
                    allowed = false;
                }
            }
        }
        return allowed;
    }

    /**
     * The same test with a zero direction.
     */
    private final boolean tryMoveTo(int entity, int new_x, int new_y) {
        return this.canMoveTo(entity, new_x, new_y, 0);
    }

    /**
     * Vibrates when vibration is enabled in the settings; called on the player's death and on a
     * survived contact.
     */
    final void refreshGame() {
        if (ResourceStore.vibrateFlag) {
            try {
                SoundManager.vibrateDefault();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fires a projectile from an entity. Its kind is the frame index of the type's attackOffset
     * frame plus 1 (14 for type 1), and its size comes from that frame. It starts 30 pixels right
     * of the entity's x and moves 10 pixels per tick, mirrored to the left when the entity faces
     * left. With all 7 slots busy, nothing is fired.
     */
    private final void spawnParticle(int source_entity) {
        int particle_kind = (this.entityData[0][source_entity] - 1) * this.frameCount + this.attackOffset + 1;
        int spawn_x = this.entityData[1][source_entity] + 10;
        int spawn_y = this.entityData[2][source_entity] + 10;
        int particle_offset_x = 20;
        int particle_offset_y = -10;
        int particle_delta_x = 10;
        int particle_delta_y = 0;
        byte particle_w = 10;
        byte particle_h = 10;

        try {
            particle_w = this.spriteInfo[2][particle_kind - 1];
            particle_h = this.spriteInfo[3][particle_kind - 1];
        } catch (Exception e) {
        }

        if (this.entityData[4][source_entity] > 0) {
            // Facing left, it starts 20 pixels plus its own width to the left of the entity's
            // centre.
            particle_offset_x = -particle_offset_x - particle_w;
            particle_delta_x = -particle_delta_x;
        }

        for (int idx = 0; idx < this.particleCount; ++idx) {
            if (this.particleData[0][idx] > 0) {
                continue;
            }
            this.particleData[0][idx] = particle_kind;
            this.particleData[1][idx] = spawn_x + particle_offset_x;
            this.particleData[2][idx] = spawn_y + particle_offset_y;
            this.particleData[3][idx] = particle_delta_x;
            this.particleData[4][idx] = particle_delta_y;
            this.particleData[5][idx] = particle_w;
            this.particleData[6][idx] = particle_h;
            this.particleData[7][idx] = 0;
            this.particleData[10][idx] = this.entityData[0][source_entity];
            break;
        }
    }

    /**
     * Draws each active projectile with its owner's frame attackOffset plus the hit flag, so a
     * flagged projectile shows the next frame. The anchor is moved down by the frame height so the
     * sprite's top sits at the stored y.
     */
    private final void drawParticles(Graphics gr) {
        for (int draw_idx = 0; draw_idx < this.particleCount; ++draw_idx) {
            int particle_kind = this.particleData[0][draw_idx];
            if (particle_kind <= 0) {
                continue;
            }

            int draw_x = this.particleData[1][draw_idx] - this.cameraX;
            int draw_y = this.particleData[2][draw_idx] - this.cameraY + this.viewTop;

            // Skips projectiles more than 20 pixels outside the view.
            if (draw_x < -20 || draw_x > this.screenWidth || draw_y < -20 || draw_y > this.viewHeight + this.viewTop) {
                continue;
            }

            try {
                int particle_sprite_index = particle_kind - 1;
                boolean flip_horizontally = this.particleData[3][draw_idx] < 0;

                this.drawSprite(gr, this.particleData[10][draw_idx], this.attackOffset + this.particleData[7][draw_idx],
                        draw_x, draw_y + this.spriteInfo[3][particle_sprite_index], flip_horizontally);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Draws from the last slot down to 0 so the player ends up on top. Row 18 counts consecutive
     * on-screen frames up to 100 and resets when the entity is off screen.
     */
    private final void drawEntities(Graphics graphics) {
        for (int idx = this.entityCount - 1; idx >= 0; --idx) {
            if (this.entityData[0][idx] > 0) {
                int screen_x = this.entityData[1][idx] - this.cameraX;
                int screen_y = this.entityData[2][idx] - this.cameraY + this.viewTop;
                if ((screen_x >= -20) && (screen_x <= this.screenWidth) && (screen_y >= -20) && (screen_y <= this.viewHeight + this.viewTop)) {
                    this.drawEntity(graphics, idx, screen_x, screen_y);
                    if (this.entityData[18][idx] < 100) {
                        ++this.entityData[18][idx];
                    }
                } else {
                    this.entityData[18][idx] = 0;
                }
            }
        }
    }

    /**
     * Camera helper: each of these moves cameraX or cameraY by scrollStep pixels; tick applies the
     * bounds.
     */
    private final void moveDown() {
        this.cameraY += this.scrollStep;
    }

    private final void moveLeftCam() {
        this.cameraX -= this.scrollStep;
    }

    private final void moveRightCam() {
        this.cameraX += this.scrollStep;
    }

    private final void moveUp() {
        this.cameraY -= this.scrollStep;
    }

    /**
     * True while the hit cooldown runs, 2300 ms from hitTime; the first call after that clears
     * hitFlash. bypass ignores the cooldown and leaves the flag alone.
     */
    private final boolean isBlockedTimer(boolean bypass) {
        if ((this.hitFlash) && (!bypass)) {
            if (System.currentTimeMillis() < this.hitTime + 2300L) {
                return true;
            }
            this.hitFlash = false;
        }
        return false;
    }
}

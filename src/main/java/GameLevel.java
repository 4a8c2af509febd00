/*
 * Runs one level of a side-scrolling game in which the player's ball moves left and right, fires
 * bullets and bombs at enemies spawned row by row from GameCanvas.levelSpawns, and catches falling
 * drops. A level is built either in numbered steps through startState or all at once by
 * restartLevel. After that, advanceFrame ticks a small state machine: play in state 0, dialogs in
 * states 1 to 3, and a pending nextState applied at the start of a frame. onKey feeds key bits and
 * pendingKey, which the frame code reads and resetInput clears. paint draws by the same state.
 * Many fields are static and shared with Player2, Runner, Wheel and menu code. The trailing static
 * methods drive a separate difficulty-selection screen held in an Object[] of sprites and key
 * counters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Instance fields belong to one level run and are cleared by clearState. Static fields survive new
 * instances and change only where the code assigns them, such as livesLeft, scrollX, maxBullets,
 * the stage counters and the difficulty choices.
 */
public class GameLevel {

    // ── Input ───────────────────────────────────────────────────────────
    private int keyFlags;

    /**
     * Key code from an event of type 3 in onKey, or -1 for none. tickMove reads codes 12 and 14
     * during a banner, and advanceFrame consumes it at the end of every play frame, returning 1
     * for code 9.
     */
    private int pendingKey = -1;

    /**
     * 0 is play; 1, 2 and 3 show a dialog and are left once it closes; 3 turns into -1 when its
     * dialog ends.
     */
    public int state;
    /**
     * A queued state, or -1 for none. advanceFrame applies it first thing on the next call and
     * skips the rest of that frame.
     */
    private int nextState;


    /**
     * Sums frame deltas until at least 16 ms have built up. The whole sum, capped at 333, then
     * becomes one step and the timer restarts at 0.
     */
    private int frameTimer;

    // ── Internal flags ────────────────────────────────────────────────────
    private boolean resumeRequested;

    /**
     * In Config.twoPlayer it is set when every enemy is gone or by the clear key. While it is set,
     * state 2 returns to the intro dialog instead of unlocking the next level.
     */
    public static boolean levelDone;
    /**
     * Total horizontal scroll: holding left adds to it and holding right subtracts. spawnDrop adds
     * it to a drop's angle so the drop starts where the scrolled enemy is.
     */
    public static int scrollX;
    public static int bonusB;
    /**
     * Starts true at class load. Key presses and tickPause clear it; it goes true again on key
     * release, resetInput or expiry of the tickPause timer, but only once pauseFlag has latched.
     */
    public static boolean paused;
    /**
     * Set when an enemy whose tuning[5] is 2 runs out of health. paint then fills the screen
     * white, and on a boss level a state-3 enemy touching the boss spends the flag for one point
     * of boss damage.
     */
    public static boolean clearRequested;

    // ── Game objects ────────────────────────────────────────────────────
    public int lives;
    /**
     * restartLevel starts its value at 5. Each enemy that falls past the bottom takes one off, and
     * at 0 or below ProgressBar.dirty is set.
     */
    public ProgressBar hud;
    public Player2 ball;
    /**
     * Used only where isBossLevel holds outside Config.twoPlayer; the boss code reads its
     * settings, state and flashing fields.
     */
    public Spinner boss;
    public ProgressBar[] hudBars;

    public ProgressBar[] effects;

    /**
     * Slots spawned from formations or boss rows; shotCount says how many entries are valid.
     * allDone checks these to tell when the group is gone.
     */
    public int[] shotIds;
    public int shotCount;

    /**
     * Set to 1000 by initLevel and passed to the Player2 built in loadAssets, so initLevel has to
     * run first.
     */
    public static int baseWidth;
    /**
     * How far a quarter of baseWidth exceeds a quarter of screen height. Example: 1000 * 2 / 8 is
     * 250, and a 320-pixel screen gives 80, so the offset is 170. When 250 is not larger, the old
     * value is kept.
     */
    public static int widthOffset;
    /**
     * keyLeft, keyRight and keyFire are set by tickMove while held, and cleared on any key
     * release, by resetFlags and by resetInput.
     */
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;

    /**
     * One slot per spawnTable row. Rows of kind 0 leave their slot null; all others hold a Runner
     * built at load time and placed later by fireEnemies.
     */
    public Runner[] enemies;

    /**
     * Rows of {kind, family, frames, speed, health, corner, armor, source index} produced by
     * buildEnemies.
     */
    public int[][] spawnTable;
    /**
     * Next entry of the level's spawn list; fireEnemies stops spawning once it reaches the list's
     * length.
     */
    public static int spawnIndex;

    // ── Level state ─────────────────────────────────────────────────────
    private boolean loaded;
    /**
     * Set when an enemy falls past the bottom. It lasts until flashTimer passes 80 ms, and
     * meanwhile paint draws the ProgressBar background overlay.
     */
    private boolean flashing;
    /**
     * Count of slots already spawned, so per-frame loops cover only enemies 0 to enemyIndex - 1.
     * Gaps advance it too, which keeps it equal to the spawnTable row of the next enemy.
     */
    private int enemyIndex;
    /**
     * Time since the last spawn. Load steps start it at the full interval, so the first entry
     * spawns on the first play frame.
     */
    private int spawnTimer;

    private Sprite livesIcon;
    private Sprite scoreImage;

    private Sprite coinIcon;
    /**
     * Two arrow sprites indexed by the side chooseSide returns: 0 is drawn at the left edge and 1
     * at the right.
     */
    private Sprite[] arrowImages;
    /**
     * Milliseconds a direction has been held. From 1600 on, tickMove adds a 12-pixel step on top
     * of the normal 7, and any key release resets it.
     */
    private int holdTime;
    /**
     * One formation angle per levelSpawns entry, built only on non-boss levels; fireEnemies turns
     * it into an x offset through angleOffset.
     */
    private int[] rowAngles;
    /**
     * Size of the first real enemy built, used by buildPath as the column spacing divisor (width)
     * and row depth (height). It is filled only while either value is still 0.
     */
    private int firstEnemyWidth;
    /**
     * Per-slot start delays written by buildPath through recordFire and handed to placeEnemy.
     */
    private int[] fireTimes;
    private int firstEnemyHeight;
    /**
     * Indices of placeholder slots in ascending order, followed by zeros, or -1 in entry 0 when
     * there are none.
     */
    private int[] placeholderSlots;
    private boolean hasPlaceholders;

    /**
     * 0 on the first play frame after a load, then 1, which runs the game logic in advanceFrame
     * and the HUD in paint.
     */
    private int phase;

    // ── Score / lives ───────────────────────────────────────────────────
    public static int livesLeft;


    /**
     * Coin counts for single play and Config.twoPlayer; catching special 5 adds one, and paint
     * shows the current mode's count.
     */
    public static int coinsA;
    public static int coinsB;
    /**
     * Set by checkWinLose when the level is won and by the clear key; recordScore gives one star
     * for it.
     */
    public boolean levelCleared;

    // ── Shots and drops ─────────────────────────────────────────────────
    public static int maxBullets;

    /**
     * Column limit of Player2.bullets used in Config.twoPlayer, the counterpart of maxBullets;
     * both range from 1 to 3.
     */
    public static int maxBulletsB;


    /**
     * Milliseconds since the last drop was created, advanced only during play. spawnDrop requires
     * more than 5000.
     */
    public static int dropTimer;
    /**
     * Number of entries of drops in use. spawnDrop fills at most 2, and updateDrops lowers it only
     * when a drop falls past the bottom.
     */
    public static int dropCount;

    public Wheel[] drops;
    /**
     * A single special drop used when specialKind is not 0; a newer special replaces it.
     */
    public Wheel specialDrop;
    /**
     * 0 sends regular drops into drops[]. 1 to 6 name the special held in specialDrop. -1
     * follows a special that was caught or fell off.
     */
    public int specialKind;
    private Sprite menuSprite;

    /**
     * Set when the boss spawn list wraps. The next boss spawn restarts enemyIndex at 0 so the same
     * slots are reused.
     */
    private boolean rowWrapped;
    /**
     * x of the latest spawn, kept for the arrow; it starts at -1 before any spawn.
     */
    public int lastSpawnX = -1;
    public int arrowSide;
    // ── Level flow ──────────────────────────────────────────────────────
    public static int levelIndex;
    /**
     * Set on each spawn and cleared by chooseSide once the ball is close to lastSpawnX; the arrow
     * is drawn only while it is true.
     */
    public boolean attacking;
    /**
     * Set by catching specials 1 to 4. A value of 1 (from special 4) turns off the Runner.altMode
     * shortcut in applyEnemyHit.
     */
    public int lastSpecial;
    /**
     * Stage counters used in Config.twoPlayer. stageA picks the spawn data and stageB the number
     * shown in the intro dialog; checkWinLose sets both to 0 on game over.
     */
    public static int stageA;
    public static int stageB;
    /**
     * Lowered by 1 percent on each updatePositions call while the result stays positive.
     */
    public static int pressTimerA;
    public static int pressTimerB;

    /**
     * A 5 by 100 sprite grid filled by loadTiles and read by buildCells when enemies are built;
     * rows 0 to 3 belong to families and row 4 holds cells shared by all.
     */
    public static Sprite[][] tileImages;
    /**
     * Banner mode. While it is set, tickMove only waits for a key that ends it, and refreshMenu
     * places command 14 instead of 9.
     */
    public static boolean specialActive;

    /**
     * Increased when a banner ends by key 12 or a fire press; set to -1 or 4 by the other ways
     * out.
     */
    public static int bannerCount;
    public static int[] bestStars;
    /**
     * In Config.twoPlayer, game over stores the reached stageA here before resetting both
     * counters.
     */
    public static int savedStage;

    /**
     * Level the menu should select next; state 2 moves it to a newly unlocked level.
     */
    public static int selectedMenu;
    public static boolean bossDefeated;

    /**
     * Set when the last of Config.MAX_LEVELS levels is cleared.
     */
    public static boolean finalLevel;

    /**
     * Last direction held in tickMove: 0 for left, 1 for right.
     */
    public static int facing;

    public boolean showHelp = false;
    /**
     * Current message holder from Sprite.initMessage, or null when no dialog is open. While it is
     * non-null, advanceFrame only ticks the dialog and onKey sends every key to it.
     */
    public static Object[] dialog;

    public static int stars;

    /**
     * Level whose best star count last rose, or -1 after a load.
     */
    public static int lastLevel;

    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrate;
    /**
     * The name strings and the sound, music and vibration flags are only given starting values
     * here, by resetNames.
     */
    public static String nameA;
    public static String nameB;

    public static String nameC;
    public static boolean flagA;
    public static boolean flagB;

    public static String nameD;

    /**
     * Set by a confirm on the selection screen outside Config.twoPlayer; after that, applyKey no
     * longer changes difficultyA.
     */
    public static boolean reachedEnd;
    /**
     * 0 or 1, chosen on the selection screen with left and right; difficultyB is the
     * Config.twoPlayer counterpart. It changes how bombs hurt the boss and which selection sprites
     * are drawn.
     */
    public static int difficultyA;

    public static int difficultyB;
    public static int[][] pairPositions;
    public static int[][] optionPositions;
    /**
     * Set by key code -8 on the selection screen. tickState treats it as a confirm and clears it.
     */
    public static boolean debugFlag;

    /**
     * Seven sprites loaded in load step 7.
     */
    private Sprite[] menuImages;

    /**
     * Stars earned by the last recordScore, passed to Sprite.setupHud when the cleared dialog
     * opens.
     */
    private int lastStars;
    static {
        // Runs once at class load, before any instance exists.
        resetDebug();
        resetNames();
        scrollX = 0;
        bonusB = 0;
        // The game starts paused until the first key press.
        paused = true;
        specialActive = false;
        // One best star count per level in levelSpawns. Set once at class load, so records
        // survive restarts and new GameLevel instances.
        bestStars = new int[GameCanvas.levelSpawns.length];
    }

    // ── Timing ──────────────────────────────────────────────────────────
    private int flashTimer;

    /**
     * Drops and specials caught since the last lost life or restart; spawnDrop stops creating
     * drops at 3.
     */
    private int catchCount;

    /**
     * Milliseconds spent in play, advanced with each play frame.
     */
    private int elapsedTime;

    /**
     * Column indices into each buildPath entry: xIndex selects x and yIndex selects y.
     */
    private int xIndex = 0;
    private int yIndex = 1;

    /**
     * Next fireTimes slot recordFire writes; it wraps at the array's length so it stays in step
     * with enemyIndex.
     */
    private int fireIndex = 0;

    /**
     * Time since the last frame a direction bit was handled; tickMove adds each delta and zeroes
     * it when left or right is held.
     */
    private int tapTimer;
    /**
     * Counts of repeated left and right presses from onKey. A press in one direction zeroes the
     * other count, and tickMove zeroes the held direction's count each frame.
     */
    private int leftTapCount;
    private int rightTapCount;

    /**
     * Milliseconds counted by tickPause toward pauseLimit.
     */
    private int pauseTimer;
    /**
     * Static latch set when pauseTimer passes pauseLimit. Only clearState clears it, and while it
     * is set, key release and resetInput put paused back to true.
     */
    private static boolean pauseFlag;
    /**
     * 2000 ms when a boss exists, 600 otherwise; recomputed on each tickPause call.
     */
    private int pauseLimit;

    /**
     * Time spent with a dialog open; holding fire sets it to 300.
     */
    private int dialogTimer;


    /**
     * The three font arrays are not stored; all setup happens through startState or restartLevel.
     */
    public GameLevel(Object[] primaryFonts, Object[] secondaryFonts, Object[] defaultFonts) {
    }


    /**
     * Returns 0 for every level, so a boss layout sized by it has no enemy slots.
     */
    public int bossLevelInfo(int level) {
        return 0;
    }


    /**
     * Returns false for every level, so no branch guarded by it is taken in this class.
     */
    public static boolean isBossLevel(int level) {
        return false;
    }


    /**
     * Does nothing for any level.
     */
    public void tickPhysics(int level) {
    }

    /**
     * The level argument is not read. The HUD bar is created here, so this step has to come before
     * any code that reads hud.
     */
    public void initLevel(int level) {
        baseWidth = 1000;
        if (baseWidth * 2 / 8 > GameCanvas.screenHeight() / 4) {
            widthOffset = baseWidth * 2 / 8 - GameCanvas.screenHeight() / 4;
        }
        hud = new ProgressBar(new int[]{65584, 65584, -1, 0, 0, 0});
    }

    /**
     * Clears only the three static movement flags; keyFlags and pendingKey are left as they are.
     */
    private void resetFlags() {
        keyLeft = false;
        keyRight = false;
        keyFire = false;
    }

    /**
     * Builds a fresh Player2 with baseWidth, so initLevel must have run first. livesLeft is
     * refilled to 3 only outside Config.twoPlayer, so in Config.twoPlayer lives carry over between
     * stages.
     */
    public void loadAssets() {
        int difficulty = 0;
        if (Config.twoPlayer) {
            difficulty = difficultyB;
        } else {
            difficulty = difficultyA;
        }
        livesIcon = AnimationPool.getAnimation(65562);
        if (!Config.twoPlayer) {
            livesLeft = 3;
        }
        ball = new Player2(new int[]{65577, 65557,
                65558, 65559, 65560, 65565, 65566,
                0, 65629, 65628, 65624, 0, 0, 0}, baseWidth);

        ball.reset();
    }

    /**
     * Integer decay: 150 loses 1 and becomes 149. Below 100 the 1 percent share is 0, so values
     * from 1 to 99 stop changing.
     */
    public void updatePositions() {
        if ((pressTimerA - pressTimerA * 1 / 100) > 0) {
            pressTimerA -= pressTimerA * 1 / 100;
        }
        if ((pressTimerB - pressTimerB * 1 / 100) > 0) {
            pressTimerB -= pressTimerB * 1 / 100;
        }
    }

    /**
     * Matches the steps 0 to 7 that startState handles.
     */
    public int getLoadStepCount() {
        return 8;
    }


    /**
     * Steps run in a fixed order: 1 resets counters and loads arrow and HUD sprites, 2 builds the
     * HUD bar, 3 builds the ball, 4 loads tiles, 5 builds enemies from tiles, 6 loads the menu
     * sprite, 7 finishes and queues the intro. Step 5 needs step 4's tileImages, and step 3 needs
     * step 2's baseWidth.
     */
    public void startState(int newState) {
        // With Config.twoPlayer the stage comes from stageA instead of the menu's current level.
        int level = (Config.twoPlayer) ? stageA : Config.currentLevel;
        // Steps 0 and 8 do nothing.
        if (newState == 0 || newState == 8) {
        } else if (newState == 1) {
            flashTimer = 0;
            resetFlags();
            attacking = false;
            arrowSide = 0;
            // Arrow sprites are loaded only here, so restartLevel reuses the ones from the last
            // full load.
            arrowImages = new Sprite[2];

            arrowImages[0] = AnimationPool.getAnimation(65601);
            arrowImages[1] = AnimationPool.getAnimation(65603);

            shotCount = 0;
            spawnIndex = 0;
            // Starting at the full interval makes the first spawn entry appear on the first play
            // frame.
            spawnTimer = GameCanvas.spawnIntervals[level];
            enemyIndex = 0;
            loaded = false;
            fireIndex = 0;
            scrollX = 0;
            bonusB = 0;
            coinIcon = AnimationPool.getAnimation(65594);
            scoreImage = AnimationPool.getAnimation(65561);
            // Three slots, though spawnDrop fills at most two of them.
            drops = new Wheel[3];
            // The static limits are kept at 1 or more, so resolveBulletHits scans at least one
            // column. Catches in updateDrops raise them up to 3, and they are not reset here.
            if (Config.twoPlayer) {
                if (maxBulletsB < 1) {
                    maxBulletsB = 1;
                }
            } else {
                if (maxBullets < 1) {
                    maxBullets = 1;
                }
            }
            dropCount = 0;
            catchCount = 0;
        } else if (newState == 2) {
            // initLevel receives the 1-based level number, which it does not read.
            initLevel(level + 1);
        } else if (newState == 3) {
            loadAssets();
        } else if (newState == 4) {
            // Must come before step 5, since buildCells reads tileImages.
            loadTiles();
        } else if (newState == 5) {
            int numEnemies = 0;
            // The boss layout uses levelIndex and GameCanvas.bossSpawns; rowAngles is built only on
            // the normal path.
            if (isBossLevel(level) && !Config.twoPlayer) {
                // Boss path: the layout comes from levelIndex, and fireTimes and shotIds are sized
                // to the boss slot count.
                tickPhysics(levelIndex);
                numEnemies = bossLevelInfo(levelIndex);
                enemies = new Runner[numEnemies];
                spawnTable = buildEnemies(levelIndex, numEnemies);
                fireTimes = new int[numEnemies];
                shotIds = new int[numEnemies];
                shotCount = 0;
                placeholderSlots = findPlaceholders(spawnTable);
            } else {
                // countEnemies and buildEnemies have to agree on the slot count for this level, or
                // the table rows and enemies slots fall out of step.
                numEnemies = countEnemies(level);
                enemies = new Runner[numEnemies];
                shotIds = new int[numEnemies];
                shotCount = 0;
                spawnTable = buildEnemies(level, numEnemies);
                fireTimes = new int[numEnemies];
                placeholderSlots = findPlaceholders(spawnTable);

                rowAngles = buildAngles(level, numEnemies);
            }
            // One particle sprite shared by every enemy built in this pass.
            Sprite particleSprite = AnimationPool.createAnimation(65614);
            int particleTimer = 0;
            for (int i = 0; i < numEnemies; i++) {
                // Kind 0 marks a placeholder: enemies[i] stays null, and findPlaceholders has
                // listed it in placeholderSlots.
                if (spawnTable[i][0] != 0) {
                    // Cell sprites come from family, frame count and corner, which are columns 1,
                    // 2 and 5.
                    Sprite[] frames = buildCells(spawnTable[i][1], spawnTable[i][2], spawnTable[i][5]);
                    enemies[i] = new Runner(frames, spawnTable[i][0],
                            spawnTable[i][1], spawnTable[i][2],
                            spawnTable[i][3], spawnTable[i][4],
                            spawnTable[i][5], spawnTable[i][6],
                            spawnTable[i][7], particleSprite);
                    // Only the first non-placeholder enemy sets the spacing used by buildPath.
                    if (firstEnemyWidth == 0 || firstEnemyHeight == 0) {
                        firstEnemyWidth = enemies[i].width;
                        firstEnemyHeight = enemies[i].depth;
                    }
                    particleTimer++;
                    if (particleTimer >= 50) {
                        particleTimer = 0;
                    }
                }

            }
        } else if (newState == 6) {
            // Called with the 1-based level number; loadMenuSprite ignores it.
            loadMenuSprite(level + 1);
        } else if (newState == 7) {

            // Last load step: back to phase 0, seven menu sprites, and the intro dialog queued for
            // the next frame.
            phase = 0;
            levelCleared = false;
            menuImages = new Sprite[7];
            menuImages[0] = AnimationPool.getAnimation(65591);
            menuImages[1] = AnimationPool.getAnimation(65609);
            menuImages[2] = AnimationPool.getAnimation(65611);
            menuImages[3] = AnimationPool.getAnimation(65610);
            menuImages[4] = AnimationPool.getAnimation(65608);
            menuImages[5] = AnimationPool.getAnimation(65612);
            menuImages[6] = AnimationPool.getAnimation(65574);
            setNextState(1);
            // -1 means no new best star record this run.
            lastLevel = -1;
            levelDone = false;
        }
    }


    /**
     * Rebuilds a level in one call, running the work of load steps 1, 3, 5 and 7. It needs hud and
     * tileImages from an earlier full load: after clearState, hud is null. Unlike step 1, it also
     * clears Wheel.armed and resets specialKind to 0.
     */
    public void restartLevel() {
        int level = (Config.twoPlayer) ? stageA : Config.currentLevel;
        flashTimer = 0;
        Wheel.armed = false;
        resetFlags();
        attacking = false;
        arrowSide = 0;
        shotCount = 0;
        spawnIndex = 0;
        // Full interval again, so the first entry spawns at once.
        spawnTimer = GameCanvas.spawnIntervals[level];
        enemyIndex = 0;
        loaded = false;
        // Back to regular drops going into drops[].
        specialKind = 0;

        fireIndex = 0;
        scrollX = 0;
        bonusB = 0;

        // Drops from the previous attempt are dropped. The column limit is only raised to 1, so
        // catches made earlier keep their extra columns.
        drops = new Wheel[3];
        if (Config.twoPlayer) {
            if (maxBulletsB < 1) {
                maxBulletsB = 1;
            }
        } else {
            if (maxBullets < 1) {
                maxBullets = 1;
            }
        }
        dropCount = 0;

        catchCount = 0;
        // Builds a new ball and, outside Config.twoPlayer, refills livesLeft to 3.
        loadAssets();
        int numEnemies = 0;
        // Same enemy build as load step 5; the two copies must stay in step.
        if (isBossLevel(level) && !Config.twoPlayer) {
            tickPhysics(levelIndex);
            numEnemies = bossLevelInfo(levelIndex);
            enemies = new Runner[numEnemies];
            spawnTable = buildEnemies(levelIndex, numEnemies);
            fireTimes = new int[numEnemies];
            shotIds = new int[numEnemies];
            shotCount = 0;
            placeholderSlots = findPlaceholders(spawnTable);
        } else {
            numEnemies = countEnemies(level);
            enemies = new Runner[numEnemies];
            shotIds = new int[numEnemies];
            shotCount = 0;
            spawnTable = buildEnemies(level, numEnemies);
            fireTimes = new int[numEnemies];
            placeholderSlots = findPlaceholders(spawnTable);

            rowAngles = buildAngles(level, numEnemies);
        }
        Sprite particleSprite = AnimationPool.createAnimation(65614);
        int particleTimer = 0;
        for (int i = 0; i < numEnemies; i++) {
            if (spawnTable[i][0] != 0) {
                Sprite[] frames = buildCells(spawnTable[i][1], spawnTable[i][2], spawnTable[i][5]);
                enemies[i] = new Runner(frames, spawnTable[i][0],
                        spawnTable[i][1], spawnTable[i][2],
                        spawnTable[i][3], spawnTable[i][4],
                        spawnTable[i][5], spawnTable[i][6],
                        spawnTable[i][7], particleSprite);
                if (firstEnemyWidth == 0 || firstEnemyHeight == 0) {
                    firstEnemyWidth = enemies[i].width;
                    firstEnemyHeight = enemies[i].depth;
                }
                particleTimer++;
                if (particleTimer >= 50) {
                    particleTimer = 0;
                }
            }

        }
        // Queues the intro dialog, as load step 7 does.
        phase = 0;
        levelCleared = false;
        setNextState(1);
        lastLevel = -1;
        levelDone = false;
        // The bar starts full at 5; it falls each time an enemy falls past the bottom, and
        // recordScore rewards keeping it at 3 or 5.
        hud.value = 5;
        hud.max = hud.value;
        hud.active = true;
    }


    /**
     * Frees native frames first, then clearState drops the references. The order matters:
     * clearState nulls enemies, ball, hud and boss, so releasing afterwards would find nothing.
     */
    public void releaseResources() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].release();
                }
            }
        }
        if (tileImages != null) {
            // Walks 5 rows by 50 columns; loadTiles fills only columns below 15, so all of them
            // are covered.
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 50; j++) {

                    if (tileImages[i][j] != null) {
                        tileImages[i][j].releaseFrames();
                    }
                }
            }
        }
        if (ball != null) {
            ball.release();
        }
        if (hud != null) {
            hud.release();
        }
        if (boss != null) {
            boss.release();
        }


        clearState();
        // Only a hint to the VM to collect the objects just dropped.
        System.gc();


        GameCanvas.clearResourceCache();


    }

    /**
     * Drops references and resets flags without releasing native resources; releaseResources calls
     * release first. This is the only place that clears the pauseFlag latch.
     */
    public void clearState() {
        Wheel.armed = false;
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].resetTimer();
                }
            }
        }
        flashTimer = 0;
        clearRequested = false;
        flashing = false;
        pauseTimer = 0;
        // Unlatches the pause timer so tickPause can run again on the next level.
        pauseFlag = false;
        pauseLimit = 0;
        paused = false;

        specialDrop = null;
        hud = null;
        ball = null;
        enemies = null;
        hudBars = null;
        effects = null;
        rowAngles = null;
        fireTimes = null;
        placeholderSlots = null;
        spawnTable = null;
        livesIcon = null;
        coinIcon = null;

        scoreImage = null;
        lives = 0;
        rowWrapped = false;
        boss = null;


    }

    /**
     * The state takes effect at the start of the next advanceFrame call.
     */
    private void setNextState(int newState) {
        nextState = newState;
    }

    /**
     * Opens the dialog for the queued state before switching state, then clears input and places
     * the commands the new state uses.
     */
    private void applyNextState() {
        switch (nextState) {
            case 1:
                Config.showBanner = true;
                // The level number is shown 1-based: current level 0 appears as "1".
                // Config.twoPlayer uses stageB instead.
                String[] args = new String[]{
                        "" + ((Config.twoPlayer) ? stageB + 1 : Config.currentLevel + 1)
                };
                showDialog(59, args);
                break;
            case 2:
                // Dialog type -1 opens a message that Sprite.setupHud then fills with the star
                // count from recordScore.
                showDialog(-1, null);
                if (dialog != null) {
                    Sprite.setupHud(dialog, lastStars);
                }
                break;
            case 3:
                // Dialog 61 opens for game over, and bossDefeated is reset.
                showDialog(61, null);
                bossDefeated = false;
                break;
            default:
                break;
        }
        state = nextState;
        // Cleared before resetInput and refreshMenu so the queue is empty again.
        nextState = -1;
        resetInput();
        refreshMenu();
    }


    /**
     * Returns 0 while playing or waiting, 2 when a dialog state has ended, and 1 when key code 9
     * was pending with no dialog open. Example: deltas of 10 and 10 give 0 on the first call with
     * frameTimer at 10; the second call reaches 20 and runs one 20 ms step.
     */
    public int advanceFrame(int delta) {
        // A queued state uses up a frame of its own: the caller gets 0 and no game logic runs.
        if (nextState != -1) {
            applyNextState();
            return 0;
        }
        // Set by stopGame and markDirty so the soft-key commands are placed again once play
        // resumes.
        if (resumeRequested) {
            refreshMenu();
            resumeRequested = false;
        }
        frameTimer += delta;
        if (frameTimer < 16) {
            return 0;
        }
        int step = frameTimer;
        // Capping at 333 ms keeps a long stall from moving things too far in one step.
        if (step > 333) {
            step = 333;
        }
        frameTimer = 0;
        // With no dialog open, states 1 to 3 mean their dialog has just closed. State 1 goes to
        // play, state 2 to the next level, and state 3 to -1.
        if (dialog == null) {

            if (state == 1) {
                setNextState(0);
            } else if (state == 2) {
                // With Config.twoPlayer a cleared stage goes straight back to the intro dialog.
                // Otherwise the level is marked 1, and a next level at status 2 is set to 0 and
                // selected.
                if (Config.twoPlayer && levelDone) {
                    setNextState(1);
                } else {
                    // state becomes 1 directly, without the dialog setNextState would open, and
                    // the caller gets 2.
                    state = 1;
                    int level = (Config.twoPlayer) ? stageA : Config.currentLevel;

                    // Status 1 and the unlock of level + 1 are written only while a next level
                    // exists, so clearing the last level writes neither.
                    if ((level + 1) < Config.MAX_LEVELS) {

                        Config.levelStatus[level] = 1;

                        if (Config.levelStatus[level + 1] == Config.LEVEL_LOCKED) {

                            Config.levelStatus[level + 1] = 0;
                            selectedMenu = level + 1;

                            if (selectedMenu > Config.MAX_LEVELS - 1) {
                                selectedMenu = Config.MAX_LEVELS - 1;
                            }
                        }
                    }

                }
                return 2;
            } else if (state == 3) {
                // -1 is not handled by any branch, so the level stays idle after game over.
                state = -1;
                return 2;
            } else if (state == 0) {
                // Both timers run only during play, so time spent in dialogs does not count toward
                // the 5000 ms drop gap.
                elapsedTime += step;
                dropTimer += step;
                switch (phase) {
                    case 0:
                        // Phase 0 spends one frame doing nothing before logic starts.
                        phase = 1;
                        break;
                    case 1:
                        if (ball != null) {
                            // The ball always updates. The bar, scrolling and enemies run only
                            // once it has left state 0, and while it is in state 0 paint shows the
                            // lives count.
                            ball.update(step);
                            if (ball.state != 0) {
                                hud.updateBar(step);
                                tickMove(step);
                                fireEnemies(step);
                            }
                            if (isBossLevel(Config.currentLevel) && !Config.twoPlayer) {
                                updateBoss(step);
                            }

                            // specialKind 0 runs the regular drops; any other value runs only
                            // specialDrop.
                            if (specialKind == 0) {
                                updateDrops(step);
                            } else if (specialDrop != null && specialDrop.isRunning()) {
                                // Catching the special applies its effect and ends it. catchCount
                                // counts catches, and spawnDrop stops dropping at 3 until a
                                // particle costs a life or the level restarts.
                                if (collides(ball, specialDrop)) {
                                    Player2.bombActive = true;
                                    applyAttack();
                                    specialDrop.state = 3;
                                    specialKind = -1;
                                    catchCount++;
                                } else if (isBelowScreen(specialDrop.startY)) {
                                    specialDrop.state = 3;
                                    specialKind = -1;
                                } else {
                                    specialDrop.advance(step);
                                }
                            }
                            // Runs after every move and collision of this frame, so a loss or a
                            // clear found here is queued for the next frame.
                            checkWinLose();
                        }
                        if (flashing) {
                            flashTimer += step;
                            // Keeps the HUD on index 0 while flashing.
                            hud.index = 0;
                            if (flashTimer > 80) {
                                flashing = false;
                                flashTimer = 0;
                            }
                        }
                        break;
                }
            }
            // Any pending code is consumed here, even if nothing used it, so a code is seen for at
            // most one frame.
            if (pendingKey != -1) {
                int key = pendingKey;
                resetInput();
                if (key == 9) {
                    return 1;
                }
            }
        } else {
            // In a dialog, game logic stops; holding fire jumps the timer to 300 and tickDialog
            // closes the message when Sprite reports it finished.
            dialogTimer += step;
            if ((keyFlags & 16) != 0) {
                dialogTimer = 300;
            }
            tickDialog(step);
        }
        return 0;
    }


    /**
     * Catching a drop raises the column limit for the current mode by one, to at most 3. A caught
     * drop stays counted in dropCount; only one falling below the play area lowers it, and the
     * last counted drop takes its slot.
     */
    public void updateDrops(int delta) {
        // Caught drops stay in their slot but stop running, so they are skipped without being
        // removed.
        for (int i = 0; i < dropCount; i++) {
            if (drops[i].isRunning()) {
                // collides tests the drop's centre y against the ball's height, so the argument
                // order matters.
                if (collides(ball, drops[i])) {
                    if (Config.twoPlayer) {
                        if (maxBulletsB < 3) {
                            maxBulletsB++;
                        }
                    } else {
                        if (maxBullets < 3) {
                            maxBullets++;
                        }
                    }
                    drops[i].state = 3;
                    // Player2.bombActive is set on every catch, regular or special.
                    Player2.bombActive = true;
                    catchCount++;
                } else if (isBelowScreen(drops[i].startY)) {
                    // Swap-remove: the last counted drop moves into slot i and i is stepped back,
                    // so the moved drop is checked in this same pass. Example: dropCount 2 and
                    // drop 0 falls; dropCount becomes 1, drops[0] takes drops[1], and i returns to
                    // 0.
                    dropCount--;
                    drops[i].state = 3;
                    drops[i] = drops[dropCount];
                    i--;
                } else {
                    drops[i].advance(delta);
                }
            }
        }
    }


    /**
     * Specials 1 to 4 set lastSpecial and hit every eligible enemy. 5 adds a coin for the current
     * mode. 6 arms the drone flag, which absorbs one particle or enemy contact in fireEnemies.
     */
    public void applyAttack() {
        switch (specialKind) {
            // Kind to (lastSpecial, variant): 1 gives (2, 1), 2 gives (4, 2), 3 gives (3, 3), and
            // 4 gives (1, 0).
            case 1:
                lastSpecial = 2;
                hitEnemies(lastSpecial, 1);
                break;
            case 2:
                lastSpecial = 4;
                hitEnemies(lastSpecial, 2);
                break;
            case 3:
                lastSpecial = 3;
                hitEnemies(lastSpecial, 3);
                break;
            case 4:
                lastSpecial = 1;
                hitEnemies(lastSpecial, 0);
                break;
            case 5:
                if (Config.twoPlayer) {
                    coinsB++;
                } else {
                    coinsA++;
                }
                break;
            case 6:
                if (Config.twoPlayer) {
                    Player2.droneB = true;
                } else {
                    Player2.droneA = true;
                }
                break;
        }
    }


    /**
     * Every enemy that isActive reports and that is not in state 3 gets the same setup call,
     * whether or not it has reached the screen.
     */
    public void hitEnemies(int attack, int variant) {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].isActive() && enemies[i].state != 3) {
                    enemies[i].setup(attack, variant);
                }
            }
        }
    }


    /**
     * Order of checks: a finished Runner or a lost last life first, then the boss's state 9 on a
     * boss level, and otherwise all enemy slots being gone. Only one branch can queue a state per
     * call.
     */
    public void checkWinLose() {
        // Reads as Runner.finished || (livesLeft < 0 && ball.state == 7). livesLeft is refilled to
        // 3 for the next attempt before the game-over state is queued.
        if (Runner.finished || livesLeft < 0 && ball.state == 7) {
            int difficulty = (Config.twoPlayer) ? difficultyB : difficultyA;
            if (difficulty == 0) {
                livesLeft = 3;
            } else {
                livesLeft = 3;
            }
            // Game over is queued, and the hidden bar keeps paint from drawing it.
            setNextState(3);
            hud.active = false;
            // Config.twoPlayer keeps the reached stage in savedStage and restarts both stage
            // counters.
            if (Config.twoPlayer) {
                levelDone = false;
                savedStage = stageA;
                stageA = 0;
                stageB = 0;
            }
            levelCleared = false;
        } else if (isBossLevel(Config.currentLevel) && !Config.twoPlayer) {
            // On a boss level only the boss's state decides the win; the enemy count is not
            // checked.
            if (boss.state == 9) {
                levelCleared = true;
                setNextState(2);
                hud.active = false;
            }
        } else {
            // Counts slots that are null placeholders or no longer in play. Example: 10 slots with
            // 2 placeholders and 8 enemies out of play count 10, so the level is cleared.
            int i = 0;
            for (int j = 0; j < enemies.length; j++) {
                if (enemies[j] == null || !enemies[j].isInPlay()) {
                    i++;
                }
            }
            if (i == enemies.length) {
                levelCleared = true;
                // The final-level flag uses Config.currentLevel even in Config.twoPlayer.
                if (Config.currentLevel == Config.MAX_LEVELS - 1) {
                    finalLevel = true;
                }
                setNextState(2);
                hud.active = false;
                if (Config.twoPlayer) {
                    levelDone = true;
                }
            }
        }
        // Stars are recorded only outside Config.twoPlayer.
        if (levelCleared) {
            if (!Config.twoPlayer) {
                recordScore(Config.currentLevel);
            }

        }
    }


    /**
     * Up to three stars: one for clearing, one for livesLeft at 2 or more with the bar at 3 or
     * more, and one for a full bar of 5 with livesLeft at 3. Example: cleared, 3 lives and bar 5
     * give 3; cleared, 1 life and bar 4 give 1.
     */
    public void recordScore(int level) {
        int earned = 0;
        if (levelCleared) {
            earned++;
        }
        if (livesLeft >= 2) {
            if (hud.value >= 3) {
                earned++;
            }
        }
        if (hud.value == 5) {
            int difficulty = (Config.twoPlayer) ? difficultyB : difficultyA;
            if (difficulty == 0) {
                if (livesLeft == 3) {
                    earned++;
                }
            } else {
                if (livesLeft == 3) {
                    earned++;
                }
            }
        }

        lastStars = earned;
        // The stored best only rises, so a worse run leaves the record alone, and lastLevel
        // changes only on a new record.
        if (lastStars > bestStars[level]) {
            bestStars[level] = lastStars;
            lastLevel = Config.currentLevel;
        }
    }


    /**
     * Box-against-point test: the x spans overlap, and second's centre y lies strictly inside
     * first's vertical span. Example: first at y 100 with depth 20 covers 90 to 110, so second at
     * y 95 hits while y 110 does not. Both objects must report isActive.
     */
    public boolean collides(Mover first, Mover second) {
        if (first.isActive() && second.isActive()) {
            if (first.startX + first.width / 2 > second.startX - second.width / 2
                    && first.startX - first.width / 2 < second.startX + second.width / 2
                    && first.startY + first.depth / 2 > second.startY
                    && first.startY - first.depth / 2 < second.startY) {
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * Uses the boss's hitSize[0] as width and hitSize[1] as height. There is no upper limit:
     * anything horizontally aligned and above the boss's bottom edge counts.
     */
    public boolean collidesPlayer(Mover sprite) {
        // boss must be non-null here; only its isActive state is checked.
        if (sprite.isActive() && boss.isActive()) {
            if (sprite.startX + sprite.width / 2 > boss.startX - boss.hitSize[0] / 2
                    && sprite.startX - sprite.width / 2 < boss.startX + boss.hitSize[0] / 2
                    && boss.startY + boss.hitSize[1] / 2 > sprite.startY) {
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * Tests the ball's horizontal span against a strip of width size, centred at the boss's x plus
     * positions[0][row]. Example: size 40 and centre 100 give the strip 80 to 120. Height is not
     * compared.
     */
    public boolean collidesRow(Mover entity, int size, int row) {
        if (ball.startX + ball.width
                / 2 > boss.positions[0][row] + boss.startX - (size >> 1)
                && ball.startX - ball.width / 2 < boss.positions[0][row] + boss.startX + (size >> 1)) {
            return true;
        }
        return false;
    }


    /**
     * Horizontal test only, so a bomb hits anything in its column at any height. Both objects must
     * report isActive.
     */
    public boolean overlapsX(Mover first, Mover second) {
        if (first.isActive() && second.isActive()) {
            if (first.startX + first.width / 2 > second.startX - second.width / 2
                    && first.startX - first.width / 2 < second.startX + second.width / 2) {
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * scrollWorld passes the scroll step here, so each running drop's timer moves by the signed
     * step (7 or 12, either sign) rather than by elapsed time.
     */
    public void moveDrops(int delta) {
        if (drops != null) {
            for (int i = 0; i < drops.length; i++) {
                if (drops[i] != null && drops[i].isRunning()) {
                    drops[i].timer += delta;
                }
            }
        }
    }


    /**
     * Shifts everything except the player by one scroll step: Player2.shiftProjectiles, enemy
     * particles and drops. Placeholders are skipped through placeholderSlots, as in fireEnemies.
     */
    public void scrollWorld(int delta) {
        int skip = 0;
        Player2.shiftProjectiles(delta);
        for (int i = 0; i < enemies.length; i++) {
            // With no placeholders, placeholderSlots[0] is -1 and never matches, so every slot's
            // particles move.
            if (i != placeholderSlots[skip]) {
                enemies[i].moveParticles(delta);
            } else if (hasPlaceholders) {
                skip++;
            }
        }
        // Same split as the play loop: regular drops while specialKind is 0, otherwise only the
        // special.
        if (specialKind == 0) {
            moveDrops(delta);
        } else if (specialDrop != null && specialDrop.isRunning()) {
            specialDrop.timer += delta;
        }
    }

    /**
     * The level argument is not read; the same sprite is loaded for every level.
     */
    public void loadMenuSprite(int level) {
        menuSprite = AnimationPool.getAnimation(65616);
    }


    /**
     * Places slot index at (x, y) with a start delay. The last argument is true only on a boss
     * level outside Config.twoPlayer.
     */
    private void placeEnemy(int index, int x, int y, int delay) {
        if (Config.twoPlayer) {
            // The fourth argument to configure is 100 in both modes.
            enemies[index].configure(x, y, delay, 100, false);
        } else {
            enemies[index].configure(x, y, delay, 100, isBossLevel(Config.currentLevel));
        }
    }


    /**
     * Boss step: boss is reset once per load, and restartLevel clears loaded. Player bullets
     * hurt it only in state 7 while it is not flashing; in other states they are absorbed.
     */
    private void updateBoss(int delta) {
        // boss.init runs once per load; restartLevel clears loaded so the next boss frame runs it
        // again.
        if (!loaded) {
            boss.init();
            loaded = true;
        }
        // On a boss level, the pause timer counts only while the boss is in state -1.
        if (boss.state == -1 && !pauseFlag) {
            tickPause(delta);
        }
        if (boss != null) {
            boss.update(delta);
            // Only the first limit columns of each bullet row are tested, matching
            // resolveBulletHits.
            int limit = (Config.twoPlayer) ? maxBulletsB : maxBullets;
            for (int i = 0; i < Player2.bullets.length; i++) {
                for (int j = 0; j < limit; j++) {
                    if (Player2.bullets[i][j] != null) {
                        if (boss.state == 7) {
                            if (collidesPlayer(Player2.bullets[i][j]) && !boss.flashing) {
                                boss.settings[0]--;
                                boss.flashing = true;
                                if (boss.settings[0] <= 0) {
                                    boss.state = 5;
                                }
                                // A bullet that hits is released; one absorbed in another state is
                                // released by the branch below.
                                Player2.bullets[i][j].release();
                            }
                        } else if (collides(boss, Player2.bullets[i][j])) {
                            Player2.bullets[i][j].release();
                        }
                    }
                }
            }
            // Difficulty changes only how bombs hurt the boss.
            int difficulty = 0;
            difficulty = (Config.twoPlayer) ? difficultyB : difficultyA;

            for (int i = 0; i < Player2.bombs.length; i++) {
                if (Player2.bombs[i][0] != null && Player2.bombs[i][0].isRunning()) {
                    // Difficulty 0 needs only column overlap and costs 1 point. Other values need
                    // a full collides and cost 2. Example: with settings[0] at 3 on difficulty 1,
                    // one bomb leaves 1 and a second leaves -1, which moves the boss to state 5.
                    // flashing stops repeat hits until it clears.
                    if (difficulty == 0) {
                        if (overlapsX(boss, Player2.bombs[i][0])
                                && boss.state == 7 && !boss.flashing) {
                            boss.settings[0]--;
                            boss.flashing = true;
                            boss.pendingReset = true;
                            if (boss.settings[0] <= 0) {
                                boss.state = 5;
                            }
                        }
                    } else {
                        if (collides(boss, Player2.bombs[i][0])
                                && boss.state == 7 && !boss.flashing) {
                            boss.settings[0] -= 2;
                            boss.flashing = true;
                            boss.pendingReset = true;
                            if (boss.settings[0] <= 0) {
                                boss.state = 5;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * True when every listed slot is in state 5 or 6. A count of 0 gives true at once.
     */
    public boolean allDone(int[] dieQueue, int count) {
        int done = 0;
        for (int i = 0; i < count; i++) {
            if (enemies[dieQueue[i]].state == 5 || enemies[dieQueue[i]].state == 6) {
                done++;
            }
        }
        return done == count;
    }

    /**
     * Reports ProgressBar.dirty, which fireEnemies sets when the bar reaches 0.
     */
    public static boolean isHudEmpty() {
        return ProgressBar.dirty;
    }


    /**
     * Each enemy in the group with tuning[3] of 1 loses 1 percent of tuning[7], as long as it
     * stays positive. Example: 250 loses 2 and becomes 248, while 99 loses 0. Enemies whose
     * tuning[3] is not 1 keep tuning[7] unchanged.
     */
    private void weakenEnemies(int group) {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].isActive() &&
                        enemies[i].state != 3 && enemies[i].tuning[8] == group) {
                    if (enemies[i].tuning[3] == 1) {
                        if ((enemies[i].tuning[7] - enemies[i].tuning[7] * 1 / 100) > 0) {
                            enemies[i].tuning[7] -= enemies[i].tuning[7] * 1 / 100;
                        }
                    } else {
                        if ((enemies[i].tuning[7] - enemies[i].tuning[7] * 0 / 100) > 0) {
                            enemies[i].tuning[7] -= enemies[i].tuning[7] * 0 / 100;
                        }
                    }
                }
            }
        }
    }


    /**
     * One play step for enemies, in order: spawn the next row (boss or normal), pick the arrow,
     * update every spawned enemy with its collisions against other enemies, bombs, particles and
     * the ball, resolve bullets, run the boss row attack, and finally let the next row in early
     * once the current group is gone.
     */
    private void fireEnemies(int delta) {
        // Read once per call. After the drone flag is spent, this copy stays true for the rest of
        // the call, so later hits in the same frame are still absorbed.
        boolean droneActive = false;
        if (Config.twoPlayer) {
            droneActive = Player2.droneB;
        } else {
            droneActive = Player2.droneA;
        }

        int skip = 0;

        // Carried through every applyEnemyHit of this call, so at most one enemy per call enters
        // state 3 through the non-altMode branch.
        boolean causedPlayerHit = false;

        if (isBossLevel(Config.currentLevel) && !Config.twoPlayer) {


            // A boss row spawns only when the boss reaches state 6 and is finished. Setting its
            // state to 0 afterwards stops the same row from spawning twice.
            if (boss.state == 6 && boss.finished) {
                if (rowWrapped) {
                    enemyIndex = 0;
                    rowWrapped = false;
                }
                int target = 0;
                int[] positions = enemyFramesAlt(GameCanvas.bossSpawns[levelIndex][spawnIndex]);
                target = angleOffset(boss.settings[4]);
                int[][] pos = buildPath(positions.length, target, firstEnemyWidth, firstEnemyHeight);
                for (int j = 0; j < positions.length; j++) {
                    if (positions[j] != 0) {
                        shotIds[shotCount] = enemyIndex;
                        shotCount++;
                        // Boss rows are pushed down below the boss. Example: a 320-pixel screen
                        // and boss depth 60 add 40 + 30 + 20 + 20 = 110 to the path's y.
                        placeEnemy(enemyIndex, pos[j][xIndex], pos[j][yIndex] + ((GameCanvas.screenHeight() >> 3) + boss.depth / 2 + 20) + 20, 0);
                        lastSpawnX = target;
                        attacking = true;

                    }
                    enemyIndex++;
                }
                spawnIndex++;
                if (spawnIndex == GameCanvas.bossSpawns[levelIndex].length) {
                    spawnIndex = 0;
                    rowWrapped = true;
                }
                boss.state = 0;
            }
        } else {
            // The pause timer runs each frame until it latches.
            if (!pauseFlag) {
                tickPause(delta);
            }
            int level = (Config.twoPlayer) ? stageA : Config.currentLevel;
            // One row of levelSpawns is consumed per timer expiry. Codes under 100 are single
            // enemies, and 0 is a gap that still uses a slot. Higher codes expand through
            // enemyFrames, one slot per entry, with zeros again as gaps. This order must match
            // buildEnemies so that enemyIndex lines up with spawnTable.
            if (spawnIndex < GameCanvas.levelSpawns[level].length) {
                spawnTimer += delta;
                // The spawn timer restarts at 0 when it expires, so leftover time is discarded and
                // spawns stay at least one interval apart unless the early release below raises
                // the timer.
                if (spawnTimer
                        >= GameCanvas.spawnIntervals[level]) {
                    spawnTimer = 0;
                    if (GameCanvas.levelSpawns[level][spawnIndex] < 100) {
                        // The x of the spawn comes from the entry's angle, and a single enemy gets
                        // one path slot at y -firstEnemyHeight.
                        int target = angleOffset(rowAngles[spawnIndex]);
                        int[][] pos = buildPath(1, target, firstEnemyWidth, firstEnemyHeight);
                        if (GameCanvas.levelSpawns[level][spawnIndex] != 0) {
                            // The delay is the fire time that buildPath has just recorded for this
                            // slot, which is firstEnemyHeight for a single enemy. Single enemies
                            // are not added to shotIds, so the early release below waits only on
                            // formation members.
                            placeEnemy(enemyIndex, pos[0][xIndex], pos[0][yIndex], fireTimes[enemyIndex]);
                            lastSpawnX = target;
                            attacking = true;
                        }
                        enemyIndex++;
                    } else {
                        // Example: 14 entries with a height of 20 make two rows of 7. Every slot
                        // gets the delay 20 * 2 = 40, and the rows sit at y -40 and -20.
                        int[] sprites = enemyFrames(GameCanvas.levelSpawns[level][spawnIndex]);

                        int target = angleOffset(rowAngles[spawnIndex]);
                        int[][] pos = buildPath(sprites.length, target, firstEnemyWidth, firstEnemyHeight);
                        for (int i = 0; i < sprites.length; i++) {
                            if (sprites[i] != 0) {
                                shotIds[shotCount] = enemyIndex;
                                shotCount++;
                                placeEnemy(enemyIndex, pos[i][xIndex], pos[i][yIndex], fireTimes[enemyIndex]);
                                lastSpawnX = target;
                                attacking = true;
                            }
                            enemyIndex++;
                        }
                    }
                    spawnIndex++;
                }
            }
        }

        // lastSpawnX holds the x of the last spawn. chooseSide returns the arrow to draw, or -1
        // for none.
        arrowSide = chooseSide(getLastSpawnX());
        // No arrow is advanced when chooseSide finds no band.
        if (arrowSide != -1) {
            arrowImages[arrowSide].advance(delta);
        }
        for (int i = 0; i < enemyIndex; i++) {
            // placeholderSlots lists the placeholder slots (kind 0, enemies[i] null) in ascending
            // order, and skip walks it in step with i, so those slots are never dereferenced. With
            // no placeholders, placeholderSlots[0] is -1 and never matches. Once every placeholder
            // is passed, the tail of zeros cannot match because i is already past 0.
            if (i == placeholderSlots[skip]) {
                if (hasPlaceholders) {
                    skip++;
                }
            } else {
                // Only enemies in play update and take bomb, particle and bottom-edge checks. The
                // drone and contact checks below run for every spawned slot, with collides still
                // requiring both to be active.
                if (enemies[i] != null && enemies[i].isInPlay()) {
                    enemies[i].update(delta);
                    // An enemy in state 3 grounds any other spawned enemy it touches and weakens
                    // its own group, so one such enemy can ground a whole cluster.
                    if (enemies[i].state == 3) {
                        for (int k = 0; k < enemyIndex; k++) {
                            if (enemies[k] != null && i != k
                                    && collides(enemies[i], enemies[k])) {
                                enemies[k].beginLanding();

                                weakenEnemies(enemies[i].tuning[8]);
                            }
                        }
                        if (isBossLevel(Config.currentLevel) && !Config.twoPlayer) {
                            if (enemies[i] != null && boss != null) {
                                if (collides(enemies[i], boss)) {
                                    // clearRequested costs the boss exactly one point and is spent
                                    // here, and any frame without contact also clears it.
                                    if (clearRequested) {
                                        boss.settings[0]--;
                                        clearRequested = false;
                                    }
                                    if (!boss.flashing) {
                                        boss.flashing = true;
                                        if (boss.settings[0] <= 0) {
                                            boss.state = 5;
                                        }
                                    }
                                } else {
                                    clearRequested = false;
                                }
                            }
                        }
                    }

                    // Bombs use column overlap only and are not released, so one bomb can hit
                    // several enemies in the same frame.
                    if (Player2.bullets != null && Player2.bombs != null) {
                        for (int j = 0; j < Player2.bombs.length; j++) {
                            if (Player2.bombs[j][0] != null && Player2.bombs[j][0].isRunning()) {
                                if (overlapsX(enemies[i], Player2.bombs[j][0])
                                        && enemies[i].state != 3) {
                                    // Bombs sit in column 0 of each Player2.bombs row.
                                    causedPlayerHit = applyEnemyHit(i, j, 0, causedPlayerHit, Player2.bombs);
                                }
                            }
                        }
                    }

                    // Each enemy has 10 particle slots.
                    if (ball.isActive() && enemies[i].particles != null) {
                        for (int j = 0; j < 10; j++) {
                            if (enemies[i].particles[j] != null && enemies[i].particles[j].isRunning()) {
                                if (ball.collidesWith(enemies[i].particles[j])) {
                                    // With the drone armed, touching a particle spends the drone
                                    // flag and removes the particle instead of costing a life.
                                    if (droneActive) {
                                        if (Config.twoPlayer) {
                                            Player2.droneB = false;
                                        } else {
                                            Player2.droneA = false;
                                        }
                                        // Touching a particle with the drone armed only spends the
                                        // drone; the particle is removed without costing a life.
                                        enemies[i].particles[j].release();
                                    }
                                }
                                if (collides(ball, enemies[i].particles[j])) {
                                    enemies[i].particles[j].release();
                                    if (!droneActive) {
                                        // State 6 spares the ball while lives remain. At 0 lives
                                        // any hit takes livesLeft to -1, which checkWinLose turns
                                        // into game over once the ball reaches state 7. shielded
                                        // stops one hit from costing two lives. A lost life resets
                                        // catchCount, so drops can resume.
                                        if (ball.state != 6 && livesLeft > 0) {
                                            if (!ball.shielded) {
                                                --livesLeft;
                                                catchCount = 0;
                                                ball.die();
                                            }
                                        } else if (livesLeft == 0 && !ball.shielded) {
                                            --livesLeft;
                                            catchCount = 0;
                                            ball.die();
                                        }
                                    }
                                }
                                // Player bullets and Player2.bombs also cancel particles.
                                int limit = 0;
                                limit = (Config.twoPlayer) ? maxBulletsB : maxBullets;

                                for (int row = 0; row < Player2.bullets.length; row++) {
                                    for (int k = 0; k < limit; k++) {
                                        if (Player2.bullets[row][k] != null && collides(Player2.bullets[row][k], enemies[i].particles[j])) {
                                            Player2.bullets[row][k].release();
                                            enemies[i].particles[j].release();
                                        }
                                    }
                                }
                                // Bombs cancel particles but stay alive.
                                for (int row = 0; row < Player2.bombs.length; row++) {
                                    if (Player2.bombs[row][0] != null && Player2.bombs[row][0].isRunning()) {
                                        if (collides(Player2.bombs[row][0], enemies[i].particles[j])) {

                                            enemies[i].particles[j].release();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The state-4 guard makes each enemy cost at most one bar point as it falls
                    // past the bottom.
                    if (isBelowScreen(enemies[i].distance)) {
                        if (enemies[i] != null && enemies[i].isActive()
                                && enemies[i].state != 4) {
                            hud.value--;
                            enemies[i].state = 4;
                            flashing = true;
                            flashTimer = 0;
                        }
                        // The bar check runs while any enemy is below the bottom, so a bar already
                        // at 0 keeps the flag set.
                        if (hud.value <= 0) {
                            ProgressBar.dirty = true;
                        }
                    }
                }

                if (droneActive) {
                    // An armed drone grounds the enemy it touches and is used up; no life is lost.
                    if (ball.collidesWith(enemies[i])) {
                        if (Config.twoPlayer) {
                            Player2.droneB = false;
                        } else {
                            Player2.droneA = false;
                        }
                        enemies[i].beginLanding();
                    }
                }
                // Contact grounds the enemy and weakens its group. Outside state 6 it costs a
                // life; in state 6 only at 0 lives. catchCount is not reset here.
                if (collides(ball, enemies[i])) {
                    enemies[i].beginLanding();
                    weakenEnemies(enemies[i].tuning[8]);
                    if (ball.state != 6) {
                        if (!ball.shielded) {
                            --livesLeft;
                            ball.die();
                        }
                    } else if (livesLeft == 0 && !ball.shielded) {
                        --livesLeft;

                        ball.die();
                    }
                }
            }
        }
        // Bullets are resolved after every enemy has moved, so hits use this frame's positions.
        resolveBulletHits();

        if (isBossLevel(Config.currentLevel) && !Config.twoPlayer) {
            // Boss state 3 attacks in rows. Each of settings[5] rows whose strip covers the ball
            // and whose stepActive flag is set costs one life. stunned stops further row hits in
            // this and later frames until it is cleared.
            if (boss.state == 3 && ball != null) {
                for (int k = 0; k < boss.settings[5]; k++) {
                    if (collidesRow(ball, boss.data[k], k) && !ball.stunned) {
                        if (boss.stepActive[k]) {
                            if (ball.state != 6) {
                                if (!ball.shielded) {
                                    --livesLeft;
                                    ball.die();
                                }
                            } else if (livesLeft == 0 && !ball.shielded) {
                                --livesLeft;

                                ball.die();
                            }
                            ball.stunned = true;
                        }
                    }
                }
            }
            // When the boss's group is gone and the boss is idle in state 0, the boss moves to
            // state 2 and the group list empties.
            if (allDone(shotIds, shotCount)) {
                if (boss.state == 0) {
                    shotCount = 0;
                    boss.state = 2;
                }
            }
        }
        // Once the current group is all in state 5 or 6, the timer jumps to the full interval so
        // the next entry spawns on the next frame. Example: interval 3000, timer at 1200 and the
        // group gone give a timer of 3000. With shotCount 0 this holds every frame, so after a
        // single enemy the next entry also comes one frame later.
        if (Config.twoPlayer) {
            if (allDone(shotIds, shotCount)) {
                if (spawnTimer <= GameCanvas.spawnIntervals[stageA]) {
                    shotCount = 0;
                    spawnTimer = GameCanvas.spawnIntervals[stageA];
                }
            }
        } else {
            if (allDone(shotIds, shotCount)) {
                if (spawnTimer <= GameCanvas.spawnIntervals[Config.currentLevel]) {
                    shotCount = 0;
                    spawnTimer = GameCanvas.spawnIntervals[Config.currentLevel];
                }
            }
        }
    }


    /**
     * For each row of Player2.bullets, targets for all columns are found first and applied
     * afterwards, so two bullets can hit the same enemy in one frame. Every bullet that hits is
     * released.
     */
    private void resolveBulletHits() {
        boolean causedPlayerHit = false;
        int skip = 0;
        int limit = 0;
        // Columns at or past this limit are neither tested nor released this frame.
        limit = (Config.twoPlayer) ? maxBulletsB : maxBullets;
        // per bullet slot: [0] = index of the enemy hit (-1 if none), [1] = bullet slot
        int[][] target = new int[limit][2];
        // Rows are handled one at a time and the target array is reused for each row.
        for (int i = 0; i < Player2.bullets.length; i++) {
            for (int j = 0; j < limit; j++) {
                // Reset first so that empty or stopped bullets in this row leave no stale target.
                target[j][0] = -1;
                if (Player2.bullets[i][j] != null && Player2.bullets[i][j].isRunning()) {
                    target[j][0] = findTargetIndex(Player2.bullets[i][j]);
                    target[j][1] = j;
                }
            }
            for (int j = 0; j < limit; j++) {
                if (target[j][0]
                        > -1) {
                    // The bullet's row and column are passed so applyEnemyHit can read its params.
                    causedPlayerHit = applyEnemyHit(target[j][0], i, target[j][1], causedPlayerHit, Player2.bullets);
                    Player2.bullets[i][target[j][1]].release();
                }
            }
        }
    }


    /**
     * Picks the lowest enemy on screen (largest startY) whose x span overlaps the bullet and whose
     * bottom edge is below the bullet's top edge. Example: enemies at y 40 and 80 in the same
     * column give the one at 80. On equal y the first found stays. Placeholders and enemies in
     * state 3 are skipped.
     */
    private int findTargetIndex(Wheel bullet) {
        int skip = 0;
        int targetId = -1;
        int bestY = 0;
        for (int i = 0; i < enemyIndex; i++) {
            if (i == placeholderSlots[skip]) {
                if (hasPlaceholders) {
                    skip++;
                }
                continue;
            }
            if (enemies[i] != null && enemies[i].isActive() && enemies[i].state != 3) {
                if (enemies[i].startX + enemies[i].width / 2 > bullet.startX - bullet.width / 2
                        && enemies[i].startX - enemies[i].width / 2 < bullet.startX + bullet.width / 2
                        && enemies[i].startY + enemies[i].depth / 2 > bullet.startY - bullet.depth / 2) {
                    if (targetId == -1 || enemies[i].startY > bestY) {
                        bestY = enemies[i].startY;
                        targetId = i;
                    }
                }
            }
        }
        return targetId;
    }


    /**
     * causedPlayerHit is carried through one pass. Outside Runner.altMode, once one enemy has
     * entered state 3 through the tuning[5] branch, later enemies reaching zero tuning[4] in the
     * same pass neither enter state 3 nor begin landing. Every hit gets a drop roll with weight
     * 40. A zero-health enemy handled while the flag is still false gets a further roll with
     * weight 10.
     */
    private boolean applyEnemyHit(int i, int row, int slot, boolean causedPlayerHit, Wheel[][] projectiles) {


        if (enemies[i].tuning[6] == projectiles[row][slot].params[2] || projectiles[row][slot].params[2] == 2) {
            enemies[i].tuning[4]--;
        } else {
            enemies[i].tuning[4]--;
        }
        // tuning[4] is the remaining health; at 0 or below the enemy either enters state 3 here or
        // lands below.
        if (enemies[i].tuning[4] <= 0) {
            // With Runner.altMode, reaching zero always enters state 3 unless the last special was
            // 1.
            if (Runner.altMode && lastSpecial != 1) {
                // With Runner.altMode this branch runs for every zero-health enemy, even when
                // causedPlayerHit is already true.
                enemies[i].state = 3;

                weakenEnemies(enemies[i].tuning[8]);

                causedPlayerHit = true;
            } else if (enemies[i].tuning[5] != 0 && !causedPlayerHit && !Runner.altMode) {
                enemies[i].state = 3;

                causedPlayerHit = true;
                weakenEnemies(enemies[i].tuning[8]);
            }
            // Family-specific corner code 2 requests the white flash and, on a boss level, boss
            // damage.
            if (enemies[i].tuning[5] == 2) {
                clearRequested = true;
            }
        }
        // Example: an enemy at health 1 with tuning[5] of 0 outside Runner.altMode drops to 0 and
        // enters neither state-3 branch. It then gets a roll of 40, then a roll of 10, and it
        // lands and weakens its group.
        spawnDrop(i, 40);
        if (enemies[i].tuning[4] <= 0) {
            if (!causedPlayerHit) {
                spawnDrop(i, 10);
                enemies[i].beginLanding();
                weakenEnemies(enemies[i].tuning[8]);
            }
        }
        return causedPlayerHit;
    }


    /**
     * weight is the chance out of 100 for this call. The 40 and 10 rolls from applyEnemyHit each
     * also have to pass the time, catch and drone checks.
     */
    public void spawnDrop(int i, int weight) {
        if (isBossLevel(Config.currentLevel) && !Config.twoPlayer) {
            weight += 0;
        }

        boolean droneActive = false;
        if (Config.twoPlayer) {
            droneActive = Player2.droneB;
        } else {
            droneActive = Player2.droneA;
        }

        // A drop needs all of the following: more than 5000 ms since the last one, a roll below
        // weight out of 100, fewer than 3 catches since the last lost life, and no armed drone. The
        // angle adds scrollX, so the drop starts from the enemy's scrolled position.
        if (dropTimer > 5000
                && GameCanvas.nextRandom48() % 100 < weight && catchCount < 3 && !droneActive) {
            // Chooses the kind from the enemy family in tuning[1] and sets specialKind as a side
            // effect.
            int assetId = pickAttackKind(enemies[i].tuning[1]);
            // pickAttackKind has already set specialKind. Regular drops fill drops[] up to 2
            // entries; anything else replaces specialDrop.
            if (specialKind == 0 && dropCount < 2) {
                // The drop starts at the enemy's distance as its y.
                drops[dropCount] = new Wheel(assetId, 1, enemies[i].distance);
                drops[dropCount].setAngle(enemies[i].angle + scrollX + enemies[i].offset);
                dropCount++;
            } else {
                specialDrop = new Wheel(assetId, 1, enemies[i].distance);
                specialDrop.setAngle(enemies[i].angle + scrollX + enemies[i].offset);
            }
            // Resets only on success, so a failed roll leaves the 5000 ms gap open for later hits.
            dropTimer = 0;
        }
    }


    /**
     * Splits a roll of 0 to 99 using the family's offset table. [offs[0], offs[1]) gives a regular
     * drop (kind 0). [offs[1], offs[2]) gives a family special (1 to 4). [offs[2], offs[3]) gives
     * a coin (5). Everything else gives the drone (6), including rolls below offs[0]. Returns the
     * asset id for the projectile.
     */
    public int pickAttackKind(int type) {
        // Example with offs {10, 50, 70, 90}: roll 5 gives the drone, 30 a regular drop, 60 a
        // family special, 80 a coin, and 95 the drone. Families 2 and unknown types share the
        // thresholds of family 1 or their own table and fall to special 1 in the switch below.
        int roll = GameCanvas.nextRandom48() % 100;
        int[] offs = new int[4];
        switch (type) {
            case 1:
                offs = GameCanvas.dropThresholdsA;
                break;
            case 2:
                offs = GameCanvas.dropThresholdsB;
                break;
            case 3:
                offs = GameCanvas.dropThresholdsC;
                break;
            case 4:
                offs = GameCanvas.dropThresholdsD;
                break;
            default:
                offs = GameCanvas.dropThresholdsA;
                break;
        }
        if (roll >= offs[0] && roll < offs[1]) {
            specialKind = 0;
            return 65591;
        }
        if (roll >= offs[1] && roll < offs[2]) {
            // Family 1 gives special 4, family 3 gives 3, family 4 gives 2, and every other type
            // gives 1.
            switch (type) {
                case 1:
                    specialKind = 4;
                    return 65613;
                case 3:
                    specialKind = 3;
                    return 65608;
                case 4:
                    specialKind = 2;
                    return 65610;
                default:
                    specialKind = 1;
                    return 65612;
            }
        }
        if (roll >= offs[2] && roll < offs[3]) {
            specialKind = 5;
            return 65609;
        }
        specialKind = 6;
        return 65611;
    }

    /**
     * Below means past the screen height minus the HUD depth. Example: a 320-pixel screen and HUD
     * depth 40 put the line at 280, so y 281 counts and 280 does not. hud must not be null.
     */
    public boolean isBelowScreen(int centerY) {
        return centerY > GameCanvas.screenHeight() - hud.depth;
    }


    // Horizontal spawn offset for a formation angle in degrees.
    public static int angleOffset(int angle) {
        // Example with ProgressBar.maxWidth 240: 0 gives 120, 45 gives 180, 90 gives 236, 135
        // gives -180, 180 gives -120, 225 gives -60, 270 gives 0, 315 gives 60. Any other angle
        // gives 0. The minus binds before the shift, and the shift rounds down: -241 >> 1 is -121.
        int spread = 0;
        switch (angle) {
            case 45:
                spread = ProgressBar.maxWidth - (ProgressBar.maxWidth >> 2);
                break;
            case 90:
                spread = ProgressBar.maxWidth - 4;
                break;
            case 180:
                spread = -ProgressBar.maxWidth >> 1;
                break;
            case 0:
                spread = ProgressBar.maxWidth >> 1;
                break;
            case 135:
                spread = (-ProgressBar.maxWidth >> 1) + (-ProgressBar.maxWidth >> 2);
                break;
            case 270:
                spread = 0;
                break;
            case 315:
                spread = ProgressBar.maxWidth >> 2;
                break;
            case 225:
                spread = -ProgressBar.maxWidth >> 2;
                break;
        }
        return spread;
    }


    // Lays out a group of enemies in rows around x; each entry holds {x, y}.
    public int[][] buildPath(int count, int x, int width, int gap) {
        // Rows hold perRow slots: 7, or 5 on a boss level outside Config.twoPlayer. mid is 3 or 2
        // either way. Column mid sits at x + 4, earlier columns step left by offsetStep and later
        // ones step right. Every slot gets y = -gap * (count / perRow) + 20 * row. width is a
        // divisor and must not be 0. Example: maxWidth 240 and width 10 give offsetStep
        // 240 / 40 - 4 = 2. Then count 7 and x 100 give x values 98, 100, 102, 104, 106, 108, 110,
        // all at y -gap.
        int[][] path = new int[count][2];
        int last = 0;
        if (count > 1) {
            int mid = 0;
            int rows = 0;
            // A boss layout outside Config.twoPlayer uses rows of 5, all others rows of 7.
            int perRow = (isBossLevel(Config.currentLevel) && !Config.twoPlayer) ? 5 : 7;
            mid = count == perRow ? count >> 1 : Math.abs(perRow >> 1);
            int offsetStep = ProgressBar.maxWidth / (width << 2) - 4;
            int offsetIndex = 0;
            int spread = 0;
            // spread counts whole rows, so every slot shares the same base y and fire time.
            spread = count / perRow;
            for (int j = 0; j < count; j++) {
                rows = j / perRow;
                // offsetIndex restarts on each new row, so right-hand columns step out from mid
                // again.
                if (last != rows) {
                    last = rows;
                    offsetIndex = 0;
                }
                if (!isBossLevel(Config.currentLevel) || Config.twoPlayer) {
                    // One fire time per slot (skipped on boss levels outside Config.twoPlayer)
                    // keeps fireIndex in step with enemyIndex.
                    recordFire(gap * spread);
                }
                // Rows are spaced 20 pixels apart, each later row lower than the one before.
                path[j][yIndex] = -gap * spread + 20 * rows;
                if (j - perRow * rows < mid) {
                    path[j][xIndex] = x
                            - offsetStep * (mid - (j - perRow * rows)) + 4;
                } else if (j - perRow * rows == mid) {
                    path[j][xIndex] = x + 4;
                } else if (j - perRow * rows > mid) {
                    offsetIndex++;
                    int from = x + offsetStep * offsetIndex;
                    {
                        path[j][xIndex] = from + 4;
                    }
                    // A position past ProgressBar.maxWidth wraps by 2 * maxWidth. Example with
                    // maxWidth 240: from 250 becomes -230, giving -226 after the +4.
                    if (path[j][xIndex] > ProgressBar.maxWidth) {
                        int overshoot = from - ProgressBar.maxWidth;
                        from = -ProgressBar.maxWidth + overshoot;
                        path[j][xIndex] = from + 4;
                    }
                }
            }
        } else {
            // A lone enemy uses x as given, y -gap, and fire time gap.
            recordFire(gap);
            path[0][xIndex] = x;
            path[0][yIndex] = -gap;
        }
        return path;
    }


    /**
     * Wraps to 0 at the array's end. The array is as long as the enemy list and every slot records
     * once, so fireIndex stays equal to enemyIndex.
     */
    public void recordFire(int when) {
        fireTimes[fireIndex] = when;
        fireIndex++;
        if (fireIndex == fireTimes.length) {
            fireIndex = 0;
        }
    }


    /**
     * Codes below 100 count as one slot each, gaps included; higher codes count their formation
     * length. Example: a row {1, 0, 100} gives 2 plus the length of formation 100.
     */
    public int countEnemies(int row) {
        int count = 0;
        for (int j = 0; j < GameCanvas.levelSpawns[row].length; j++) {
            if (GameCanvas.levelSpawns[row][j] < 100) {
                count++;
            } else {
                count += enemyFrames(GameCanvas.levelSpawns[row][j]).length;
            }
        }
        return count;
    }


    /**
     * Codes 100 to 149 return the GameCanvas formation arrays themselves, so callers must not
     * write to them. Any other code returns an empty array and so adds no slots.
     */
    public int[] enemyFrames(int type) {
        int[] empty = new int[0];
        switch (type) {
            case 100:
                return GameCanvas.formation100;
            case 101:
                return GameCanvas.formation101;
            case 102:
                return GameCanvas.formation102;
            case 104:
                return GameCanvas.formation104;
            case 103:
                return GameCanvas.formation103;
            case 106:
                return GameCanvas.formation106;
            case 107:
                return GameCanvas.formation107;
            case 108:
                return GameCanvas.formation108;
            case 105:
                return GameCanvas.formation105;
            case 110:
                return GameCanvas.formation110;
            case 111:
                return GameCanvas.formation111;
            case 112:
                return GameCanvas.formation112;
            case 113:
                return GameCanvas.formation113;
            case 114:
                return GameCanvas.formation114;
            case 115:
                return GameCanvas.formation115;
            case 109:
                return GameCanvas.formation109;
            case 117:
                return GameCanvas.formation117;
            case 118:
                return GameCanvas.formation118;
            case 119:
                return GameCanvas.formation119;
            case 116:
                return GameCanvas.formation116;
            case 121:
                return GameCanvas.formation121;
            case 122:
                return GameCanvas.formation122;
            case 123:
                return GameCanvas.formation123;
            case 120:
                return GameCanvas.formation120;
            case 125:
                return GameCanvas.formation125;
            case 126:
                return GameCanvas.formation126;
            case 127:
                return GameCanvas.formation127;
            case 124:
                return GameCanvas.formation124;
            case 129:
                return GameCanvas.formation129;
            case 130:
                return GameCanvas.formation130;
            case 131:
                return GameCanvas.formation131;
            case 128:
                return GameCanvas.formation128;
            case 133:
                return GameCanvas.formation133;
            case 134:
                return GameCanvas.formation134;
            case 135:
                return GameCanvas.formation135;
            case 132:
                return GameCanvas.formation132;
            case 137:
                return GameCanvas.formation137;
            case 138:
                return GameCanvas.formation138;
            case 139:
                return GameCanvas.formation139;
            case 136:
                return GameCanvas.formation136;
            case 141:
                return GameCanvas.formation141;
            case 142:
                return GameCanvas.formation142;
            case 143:
                return GameCanvas.formation143;
            case 140:
                return GameCanvas.formation140;
            case 145:
                return GameCanvas.formation145;
            case 146:
                return GameCanvas.formation146;
            case 147:
                return GameCanvas.formation147;
            case 144:
                return GameCanvas.formation144;
            case 149:
                return GameCanvas.formation149;
            case 148:
                return GameCanvas.formation148;
            default:
                return empty;
        }
    }


    /**
     * Returns null for every code.
     */
    public int[] enemyFramesAlt(int type) {
        return null;
    }


    // Each spawn row: {kind, family, frames, speed, health, corner, armor, source index}.
    public int[][] buildEnemies(int row, int count) {
        // count must equal the slots this row yields (countEnemies, or bossLevelInfo on a boss
        // level), or j runs past spawns. Single codes below limit that the switch does not handle
        // still take a slot and stay all zero, so findPlaceholders treats them as placeholders.
        // Codes 1 and 2, 4 and 5, 7 and 8, and 10 and 11 build identical rows. Singles get speed 2;
        // formation entries get GameCanvas.formationSpeeds[code - 100], or 2 past its end.
        int[][] table;
        int limit;
        if (isBossLevel(Config.currentLevel) && !Config.twoPlayer) {
            table = GameCanvas.bossSpawns;
            // A boss list treats codes below 500 as single enemies; normal lists use 100.
            limit = 500;
        } else {
            table = GameCanvas.levelSpawns;
            limit = 100;
        }
        int j = 0;
        // Every slot starts all zero, so a code with no case keeps kind 0 and is treated as a
        // placeholder.
        int[][] spawns = new int[count][8];
        for (int index = 0; index < table[row].length; index++) {
            if (table[row][index] < limit) {
                switch (table[row][index]) {
                    case 0:
                        spawns[j][0] = 0;
                        spawns[j][1] = 0;
                        spawns[j][2] = 0;
                        spawns[j][3] = 0;
                        spawns[j][4] = 0;
                        spawns[j][5] = 0;
                        spawns[j][6] = 0;
                        spawns[j][7] = index;
                        break;
                    case 2:
                        spawns[j][0] = 1;
                        spawns[j][1] = 1;
                        spawns[j][2] = 3;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 0;
                        spawns[j][6] = 1;
                        spawns[j][7] = index;
                        break;
                    case 3:
                        spawns[j][0] = 3;
                        spawns[j][1] = 1;
                        spawns[j][2] = 1;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 0;
                        spawns[j][6] = 1;
                        spawns[j][7] = index;
                        break;
                    case 5:
                        spawns[j][0] = 4;
                        spawns[j][1] = 2;
                        spawns[j][2] = 3;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 1;
                        spawns[j][6] = 2;
                        spawns[j][7] = index;
                        break;
                    case 6:
                        spawns[j][0] = 6;
                        spawns[j][1] = 2;
                        spawns[j][2] = 1;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 1;
                        spawns[j][6] = 2;
                        spawns[j][7] = index;
                        break;
                    case 7:
                        spawns[j][0] = 7;
                        spawns[j][1] = 3;
                        spawns[j][2] = 3;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 3;
                        spawns[j][6] = 2;
                        spawns[j][7] = index;
                        break;
                    case 9:
                        spawns[j][0] = 9;
                        spawns[j][1] = 3;
                        spawns[j][2] = 1;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 3;
                        spawns[j][6] = 2;
                        spawns[j][7] = index;
                        break;
                    case 10:
                        spawns[j][0] = 10;
                        spawns[j][1] = 4;
                        spawns[j][2] = 3;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 2;
                        spawns[j][6] = 2;
                        spawns[j][7] = index;
                        break;
                    case 12:
                        spawns[j][0] = 12;
                        spawns[j][1] = 4;
                        spawns[j][2] = 1;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 2;
                        spawns[j][6] = 2;
                        spawns[j][7] = index;
                        break;
                    case 1:
                        spawns[j][0] = 1;
                        spawns[j][1] = 1;
                        spawns[j][2] = 3;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 0;
                        spawns[j][6] = 1;
                        spawns[j][7] = index;
                        break;
                    case 4:
                        spawns[j][0] = 4;
                        spawns[j][1] = 2;
                        spawns[j][2] = 3;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 1;
                        spawns[j][6] = 2;
                        spawns[j][7] = index;
                        break;
                    case 8:
                        spawns[j][0] = 7;
                        spawns[j][1] = 3;
                        spawns[j][2] = 3;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 3;
                        spawns[j][6] = 2;
                        spawns[j][7] = index;
                        break;
                    case 11:
                        spawns[j][0] = 10;
                        spawns[j][1] = 4;
                        spawns[j][2] = 3;
                        spawns[j][3] = 2;
                        spawns[j][4] = 1;
                        spawns[j][5] = 2;
                        spawns[j][6] = 2;
                        spawns[j][7] = index;
                        break;
                }
                // j advances for every single code, handled or not, matching countEnemies' one
                // slot per code.
                j++;
            } else {
                int[] frames = new int[0];
                int speed = 0;
                if (isBossLevel(Config.currentLevel) && !Config.twoPlayer) {
                    frames = enemyFramesAlt(table[row][index]);
                    speed = 2;
                } else {
                    frames = enemyFrames(table[row][index]);
                    // The speed comes from the code's position in formationSpeeds. Example: code
                    // 103 reads formationSpeeds[3].
                    if ((table[row][index] - 100) < GameCanvas.formationSpeeds.length) {
                        speed = GameCanvas.formationSpeeds[table[row][index] - 100];
                    } else {
                        speed = 2;
                    }
                }
                // One slot per formation entry, gaps included, in the same order fireEnemies
                // places them.
                for (int k = 0; k < frames.length; k++) {
                    switch (frames[k]) {
                        case 0:
                            spawns[j][0] = 0;
                            spawns[j][1] = 0;
                            spawns[j][2] = 0;
                            spawns[j][3] = 0;
                            spawns[j][4] = 0;
                            spawns[j][5] = 0;
                            spawns[j][6] = 0;
                            spawns[j][7] = index;
                            break;
                        case 1:
                            spawns[j][0] = 1;
                            spawns[j][1] = 1;
                            spawns[j][2] = 3;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 0;
                            spawns[j][6] = 1;
                            spawns[j][7] = index;
                            break;
                        case 2:
                            spawns[j][0] = 1;
                            spawns[j][1] = 1;
                            spawns[j][2] = 3;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 0;
                            spawns[j][6] = 1;
                            spawns[j][7] = index;
                            break;
                        case 3:
                            spawns[j][0] = 3;
                            spawns[j][1] = 1;
                            spawns[j][2] = 1;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 0;
                            spawns[j][6] = 1;
                            spawns[j][7] = index;
                            break;
                        case 4:
                            spawns[j][0] = 4;
                            spawns[j][1] = 2;
                            spawns[j][2] = 3;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 1;
                            spawns[j][6] = 2;
                            spawns[j][7] = index;
                            break;
                        case 5:
                            spawns[j][0] = 4;
                            spawns[j][1] = 2;
                            spawns[j][2] = 3;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 1;
                            spawns[j][6] = 2;
                            spawns[j][7] = index;
                            break;
                        case 6:
                            spawns[j][0] = 6;
                            spawns[j][1] = 2;
                            spawns[j][2] = 1;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 1;
                            spawns[j][6] = 2;
                            spawns[j][7] = index;
                            break;
                        case 7:
                            spawns[j][0] = 7;
                            spawns[j][1] = 3;
                            spawns[j][2] = 3;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 3;
                            spawns[j][6] = 2;
                            spawns[j][7] = index;
                            break;
                        case 8:
                            spawns[j][0] = 7;
                            spawns[j][1] = 3;
                            spawns[j][2] = 3;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 3;
                            spawns[j][6] = 2;
                            spawns[j][7] = index;
                            break;
                        case 9:
                            spawns[j][0] = 9;
                            spawns[j][1] = 3;
                            spawns[j][2] = 1;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 3;
                            spawns[j][6] = 2;
                            spawns[j][7] = index;
                            break;
                        case 10:
                            spawns[j][0] = 10;
                            spawns[j][1] = 4;
                            spawns[j][2] = 3;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 2;
                            spawns[j][6] = 2;
                            spawns[j][7] = index;
                            break;
                        case 11:
                            spawns[j][0] = 10;
                            spawns[j][1] = 4;
                            spawns[j][2] = 3;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 2;
                            spawns[j][6] = 2;
                            spawns[j][7] = index;
                            break;
                        case 12:
                            spawns[j][0] = 12;
                            spawns[j][1] = 4;
                            spawns[j][2] = 1;
                            spawns[j][3] = speed;
                            spawns[j][4] = 1;
                            spawns[j][5] = 2;
                            spawns[j][6] = 2;
                            spawns[j][7] = index;
                            break;
                    }
                    j++;
                }
            }
        }
        return spawns;
    }


    /**
     * Example: kinds {1, 0, 3, 0} give {1, 3, 0, 0} and hasPlaceholders true. Kinds with no zero
     * give -1 in entry 0. spawnData must have at least one row, or writing entry 0 fails.
     */
    public int[] findPlaceholders(int[][] spawnData) {
        int[] order = new int[spawnData.length];
        int top = 0;
        for (int i = 0; i < spawnData.length; i++) {
            if (spawnData[i][0] == 0) {
                order[top] = i;
                top++;
            }
        }
        hasPlaceholders = top > 0;
        if (!hasPlaceholders) {
            order[0] = -1;
        }
        return order;
    }


    /**
     * One angle per spawn entry, not per enemy slot, because fireEnemies indexes it by spawnIndex.
     * Values other than the eight multiples of 45 become 0, and entries past the end of the angle
     * row are 0. Example: an angle row {90, 30} with 4 entries gives {90, 0, 0, 0}.
     */
    public int[] buildAngles(int row, int count) {
        int[] list = new int[GameCanvas.levelSpawns[row].length];
        int j = 0;
        for (int index = 0; index < GameCanvas.levelSpawns[row].length; index++) {
            if (index < GameCanvas.angleTable[row].length) {
                switch (GameCanvas.angleTable[row][index]) {
                    case 0:
                        list[j] = 0;
                        break;
                    case 45:
                        list[j] = 45;
                        break;
                    case 90:
                        list[j] = 90;
                        break;
                    case 135:
                        list[j] = 135;
                        break;
                    case 180:
                        list[j] = 180;
                        break;
                    case 225:
                        list[j] = 225;
                        break;
                    case 270:
                        list[j] = 270;
                        break;
                    case 315:
                        list[j] = 315;
                        break;
                    default:
                        list[j] = 0;
                        break;
                }
                j++;
            } else {
                for (int k = j; k < list.length; k++) {
                    list[k] = 0;
                }
                return list;
            }
        }
        return list;
    }


    public void loadTiles() {
        // Rows 0 to 3 hold family bodies in columns 0, 1, 2, 4 and 7 and corner sprites in columns
        // 9 to 11; row 4 holds cells 12 to 14, shared by every family.
        tileImages = new Sprite[5][100];
        tileImages[0][0] = AnimationPool.createAnimation(65571);
        tileImages[0][1] = AnimationPool.createAnimation(-1);
        tileImages[0][2] = AnimationPool.createAnimation(65587);
        tileImages[0][4] = AnimationPool.createAnimation(-1);
        tileImages[0][7] = AnimationPool.createAnimation(-1);
        tileImages[1][0] = AnimationPool.createAnimation(65569);
        tileImages[1][1] = AnimationPool.createAnimation(-1);
        tileImages[1][2] = AnimationPool.createAnimation(65586);
        tileImages[1][4] = AnimationPool.createAnimation(-1);
        tileImages[1][7] = AnimationPool.createAnimation(-1);
        tileImages[1][9] = AnimationPool.createAnimation(65583);
        tileImages[2][0] = AnimationPool.createAnimation(65572);
        tileImages[2][1] = AnimationPool.createAnimation(-1);
        tileImages[2][2] = AnimationPool.createAnimation(65588);
        tileImages[2][4] = AnimationPool.createAnimation(-1);
        tileImages[2][7] = AnimationPool.createAnimation(-1);
        tileImages[2][10] = AnimationPool.createAnimation(65589);
        tileImages[3][0] = AnimationPool.createAnimation(65573);
        tileImages[3][1] = AnimationPool.createAnimation(-1);
        tileImages[3][2] = AnimationPool.createAnimation(65590);
        tileImages[3][4] = AnimationPool.createAnimation(-1);
        tileImages[3][7] = AnimationPool.createAnimation(-1);
        tileImages[3][11] = AnimationPool.createAnimation(65600);


        tileImages[4][12] = AnimationPool.createAnimation(65580);
        tileImages[4][13] = AnimationPool.createAnimation(-1);
        tileImages[4][14] = AnimationPool.createAnimation(65624);
    }


    /**
     * Fills up to 10 cells. Slot 5 comes from corner, slots 7 to 9 stay null, and family 3 reads
     * tile row 3 while family 4 reads row 2. Example: family 2 with frames 2 and corner 1 gives
     * cells 0, 1 and 3 from tile row 1 columns 1, 7 and 4, and cell 5 from tileImages[1][9]. A
     * frame count outside 1 to 3 leaves the body cells null.
     */
    public static Sprite[] buildCells(int type, int frames, int corner) {
        Sprite[] cells = new Sprite[10];
        switch (type) {
            case 1:
                if (frames == 1) {
                    cells[0] = tileImages[0][0];
                    cells[1] = null;
                    cells[2] = tileImages[4][12];
                    cells[3] = null;
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                } else if (frames == 2) {
                    cells[0] = tileImages[0][1];
                    cells[1] = tileImages[0][7];
                    cells[2] = tileImages[4][12];
                    cells[3] = tileImages[0][4];
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                } else if (frames == 3) {
                    cells[0] = tileImages[0][2];
                    cells[1] = null;
                    cells[2] = tileImages[4][12];
                    cells[3] = null;
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                }
                break;
            case 2:
                if (frames == 1) {
                    cells[0] = tileImages[1][0];
                    cells[1] = null;
                    cells[2] = tileImages[4][12];
                    cells[3] = null;
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                } else if (frames == 2) {
                    cells[0] = tileImages[1][1];
                    cells[1] = tileImages[1][7];
                    cells[2] = tileImages[4][12];
                    cells[3] = tileImages[1][4];
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                } else if (frames == 3) {
                    cells[0] = tileImages[1][2];
                    cells[1] = null;
                    cells[2] = tileImages[4][12];
                    cells[3] = null;
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                }
                break;
            case 3:
                if (frames == 1) {
                    cells[0] = tileImages[3][0];
                    cells[1] = null;
                    cells[2] = tileImages[4][12];
                    cells[3] = null;
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                } else if (frames == 2) {
                    cells[0] = tileImages[3][1];
                    cells[1] = tileImages[3][7];
                    cells[2] = tileImages[4][12];
                    cells[3] = tileImages[3][4];
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                } else if (frames == 3) {
                    cells[0] = tileImages[3][2];
                    cells[1] = null;
                    cells[2] = tileImages[4][12];
                    cells[3] = null;
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                }
                break;
            case 4:
                if (frames == 1) {
                    cells[0] = tileImages[2][0];
                    cells[1] = null;
                    cells[2] = tileImages[4][12];
                    cells[3] = null;
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                } else if (frames == 2) {
                    cells[0] = tileImages[2][1];
                    cells[1] = tileImages[2][7];
                    cells[2] = tileImages[4][12];
                    cells[3] = tileImages[2][4];
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                } else if (frames == 3) {
                    cells[0] = tileImages[2][2];
                    cells[1] = null;
                    cells[2] = tileImages[4][12];
                    cells[3] = null;
                    cells[4] = tileImages[4][13];
                    cells[6] = tileImages[4][14];
                }
                break;
        }
        switch (corner) {
            case 0:
                cells[5] = null;
                break;
            case 1:
                cells[5] = tileImages[1][9];
                break;
            case 2:
                cells[5] = tileImages[2][10];
                break;
            case 3:
                cells[5] = tileImages[3][11];
                break;
            default:
                cells[5] = null;
                break;
        }

        return cells;
    }

    /**
     * Returns the x that fireEnemies recorded at the last spawn.
     */
    private int getLastSpawnX() {
        return lastSpawnX;
    }

    // Picks which side arrow (0 or 1) points toward the last spawn position.
    private int chooseSide(int target) {
        // Returns -1 when no band matches. Separately, clears attacking once the ball is within
        // half a screen of the target. Example: screen width 240 and target 100 clear it for
        // ball.drift 20 to 220.
        int side = -1;

        // Bands are tested in order and the first match wins. The first two cover the wrap across
        // plus and minus maxWidth. Example with maxWidth 240: drift 200 and target -200 give side
        // 1.
        if (ball.drift > target && ball.drift >= ProgressBar.maxWidth >> 1 && ball.drift < ProgressBar.maxWidth && target >= -ProgressBar.maxWidth && target < -(ProgressBar.maxWidth >> 1)) {
            side = 1;
        } else if (ball.drift < target && ball.drift >= -ProgressBar.maxWidth && ball.drift < -(ProgressBar.maxWidth >> 1) && target >= ProgressBar.maxWidth >> 1 && target < ProgressBar.maxWidth) {
            side = 0;
        } else if (ball.drift < target && ball.drift >= -ProgressBar.maxWidth && ball.drift < 0 && target >= -ProgressBar.maxWidth && target < 0) {
            side = 1;
        } else if (ball.drift > target && ball.drift >= -ProgressBar.maxWidth && ball.drift < 0 && target >= -ProgressBar.maxWidth && target < 0) {
            side = 0;
        } else if (ball.drift < target && ball.drift >= -(ProgressBar.maxWidth >> 1) && ball.drift < 0 && target >= 0 && target < ProgressBar.maxWidth >> 1) {
            side = 1;
        } else if (ball.drift > target && ball.drift >= 0 && ball.drift < ProgressBar.maxWidth >> 1 && target >= -(ProgressBar.maxWidth >> 1) && target < 0) {
            side = 0;
        } else if (ball.drift < target && ball.drift >= 0 && ball.drift < ProgressBar.maxWidth && target >= 0 && target < ProgressBar.maxWidth) {
            side = 1;
        } else if (ball.drift > target && ball.drift >= 0 && ball.drift < ProgressBar.maxWidth && target >= 0 && target < ProgressBar.maxWidth) {
            side = 0;
        }
        if ((ball.drift >= 0) && ball.drift <= Math.abs(target + (GameCanvas.screenWidth() >> 1))
                && ball.drift >= Math.abs(target - (GameCanvas.screenWidth() >> 1))) {
            attacking = false;
        } else if ((ball.drift < 0) && ball.drift <= -Math.abs(target + (GameCanvas.screenWidth() >> 1))
                && ball.drift >= -Math.abs(target - (GameCanvas.screenWidth() >> 1))) {
            attacking = false;
        }
        return side;
    }


    /**
     * Side 0 draws at the left edge and side 1 at the right, both at half the screen height; any
     * other value draws nothing.
     */
    public void drawArrow(Graphics g, int side) {
        switch (side) {
            case 0:
                arrowImages[0].drawAt(0, GameCanvas.screenHeight() >> 1);
                break;
            case 1:
                arrowImages[1].drawAt(GameCanvas.screenWidth(), GameCanvas.screenHeight() >> 1);
                break;
            default:
                break;
        }
    }


    public void paint(Graphics g) {
        Renderer renderer = GameCanvas.getScreenHandler();
        // Render flag 2 is turned on before every paint.
        renderer.setRenderFlag(2, true);

        // Draw order sets the layering: background, HUD, ball, score image, enemies, drops, boss,
        // arrow, bar, then the flash overlay on top.
        switch (state) {
            case 0:
                clearCanvas(renderer);
                // && binds before ||, so on a boss level outside Config.twoPlayer this block runs
                // even when hud or enemies are null.
                if (hud != null && scoreImage != null && ball != null && enemies != null
                        || isBossLevel(Config.currentLevel) && !Config.twoPlayer) {
                    // The white fill comes first, so everything below is drawn over it.
                    if (clearRequested) {
                        drawBackground(g);
                    }
                    hud.paintState(g);
                    ball.render(g);
                    // The score image sits 5 pixels right of the HUD origin, at the bar's y.
                    scoreImage.drawAt(hud.originX + 5, ProgressBar.barY);
                    for (int i = 0; i < enemyIndex; i++) {
                        if (enemies[i] != null && enemies[i].isInPlay()) {
                            enemies[i].paint(g);
                        }
                    }
                    if (specialKind == 0) {
                        drawDrops(g);
                    } else if (specialDrop != null && specialDrop.isActive()) {
                        specialDrop.paint(g);
                    }
                    if (isBossLevel(Config.currentLevel) && !Config.twoPlayer && boss != null) {
                        boss.drawSprites(g);
                    }
                    if (ball.state != 0 && attacking) {
                        drawArrow(g, arrowSide);
                    }

                    if (hud.active) {
                        hud.paintBar(g, hud.getPercent());
                    }
                    if (flashing) {
                        ProgressBar.paintBackground(g);
                    }
                }
                // In phase 1, an open dialog replaces the coin counter. The lives count appears
                // only while the ball is in state 0.
                switch (phase) {
                    case 1:
                        if (ball != null) {
                            if (dialog != null) {
                                paintDialog(g);
                            } else {
                                coinIcon.drawAt(GameCanvas.screenWidth() - (coinIcon.getWidth() + 30),
                                        GameCanvas.screenHeight() - (coinIcon.getHeight() + 14));
                                int coins = 0;
                                coins = (Config.twoPlayer) ? coinsB : coinsA;
                                ScrollMenu.drawText(Config.defaultStyle, g,
                                        "  " + "x" + coins, GameCanvas.screenWidth() - (coinIcon.getWidth() + 20), GameCanvas.screenHeight()
                                                - (ScrollMenu.getFontHeight(Config.defaultStyle) + 14), Graphics.TOP | Graphics.LEFT);

                                if (ball.state == 0) {
                                    drawLives(g);
                                }
                            }
                        }
                        break;
                }
                break;
            // Dialog states draw on a black screen with the HUD state behind the message, and draw
            // nothing once the dialog is gone.
            case 1:
            case 2:
            case 3:
                if (dialog != null) {
                    clearCanvas(renderer);
                    if (hud != null) {
                        hud.paintState(g);
                    }
                    paintDialog(g);
                }
                break;
        }
    }

    /**
     * Only counted drops are drawn, and caught ones that are no longer active are skipped.
     */
    public void drawDrops(Graphics g) {
        for (int i = 0; i < dropCount; i++) {
            if (drops[i].isActive()) {
                drops[i].paint(g);
            }
        }
    }


    /**
     * The icon sits left of centre and the count is centred to the right. Example: a 240-pixel
     * screen puts the icon at x 100 and centres the text at 140.
     */
    public void drawLives(Graphics g) {
        int offset = 20;
        livesIcon.drawAt((GameCanvas.screenWidth() >> 1) - offset,
                GameCanvas.screenHeight() / 2);
        ScrollMenu.drawText(Config.defaultStyle, g,
                " x" + livesLeft, (GameCanvas.screenWidth() >> 1) + offset + 0,
                GameCanvas.screenHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }


    public void drawBackground(Graphics g) {
        // Fills white. Without a boss, clearRequested is cleared here, so the fill lasts one
        // frame.
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        if (boss == null) {
            clearRequested = false;
        }
    }


    /**
     * Fills the whole screen black through the renderer, under everything drawn afterwards.
     */
    public void clearCanvas(Renderer renderer) {
        renderer.setRGBColor(0);
        renderer.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }


    /**
     * An open dialog takes every key. Event 0 is a press and 1 a release; 3 stores the code in
     * pendingKey. Mapped keys set bits: KEY_NUM4 sets 1, KEY_NUM6 sets 2, KEY_NUM2 sets 4, KEY_NUM8
     * sets 8, KEY_NUM5 sets 16. KEY_NUM7 and KEY_NUM9 act only with Config.cheatMode.
     */
    public void onKey(int keyCode, int eventType) {
        if (handleDialogKey(keyCode, eventType)) {
            return;
        }
        if (eventType != 0 && eventType != 1) {
            if (eventType == 3) {
                pendingKey = keyCode;
            }
        } else {
            int key = 0;
            key = GameCanvas.mapKeyCode(keyCode);
            int keyFlag = 0;
            switch (key) {
                case Canvas.KEY_NUM6:
                    keyFlag = 2;
                    // A press in one direction zeroes the other direction's tap count and adds one
                    // to its own.
                    if (leftTapCount == 0) {
                        rightTapCount++;
                    } else {
                        leftTapCount = 0;
                        rightTapCount++;
                    }

                    break;
                case Canvas.KEY_NUM4:
                    keyFlag = 1;
                    if (rightTapCount == 0) {
                        leftTapCount++;
                    } else {
                        rightTapCount = 0;
                        leftTapCount++;
                    }

                    break;
                case Canvas.KEY_NUM2:
                    keyFlag = 4;
                    break;
                case Canvas.KEY_NUM8:
                    keyFlag = 8;
                    break;
                case Canvas.KEY_NUM5:
                    keyFlag = 16;
                    break;
                case Canvas.KEY_NUM7:
                    if (Config.cheatMode) {
                        levelCleared = true;
                        recordScore(Config.currentLevel);
                        // The cheat writes nextState directly, with the same effect as
                        // setNextState(2).
                        nextState = 2;
                        if (Config.currentLevel == Config.MAX_LEVELS - 1) {
                            bossDefeated = true;
                        }
                        if (Config.twoPlayer) {
                            levelDone = true;
                        }
                    }
                    break;
                case Canvas.KEY_NUM9:
                    if (Config.cheatMode) {
                        ball.invulnerable = true;
                    }
                    break;
            }
            // A press clears paused and adds its bit; pressing more than one key keeps several
            // bits set.
            if (eventType == 0) {
                paused = false;
                keyFlags |= keyFlag;
            } else {
                // Any release clears all hold state, including holdTime, so the faster scroll
                // must be built up again.
                keyFlags &= ~keyFlag;

                if (pauseFlag) {
                    paused = true;
                }
                holdTime = 0;
                Player2.fastScroll = false;

                keyLeft = false;
                keyRight = false;
                keyFire = false;

            }
        }
    }


    /**
     * Counts toward 2000 ms with a boss, 600 without. Past that, pauseFlag latches true and only
     * clearState resets it; callers stop calling once it is set.
     */
    public void tickPause(int delta) {
        // paused is cleared on each call until the limit passes, when it is set together with the
        // latch.
        pauseTimer += delta;
        paused = false;
        {
            // The limit follows whether a boss object exists, not whether the level is a boss
            // level.
            pauseLimit = (boss != null) ? 2000 : 600;
        }
        if (pauseTimer
                > pauseLimit) {
            pauseFlag = true;
            paused = true;
        }
    }


    /**
     * During a banner, only its end keys act: code 12 or fire add one to bannerCount, and code 14
     * sets it to -1. Otherwise left wins over right when both bits are set, and fire acts only
     * after the pause timer latches.
     */
    public void tickMove(int delta) {
        if (specialActive) {
            if (pendingKey != -1) {
                switch (pendingKey) {
                    case 12:
                        specialActive = false;
                        bannerCount++;
                        break;
                    case 14:
                        specialActive = false;
                        bannerCount = -1;
                        break;
                }
            } else if ((keyFlags & 16) != 0) {
                specialActive = false;
                bannerCount++;

                // All held bits are dropped so the fire press that ended the banner does not also
                // act next frame.
                keyFlags = 0;
            }
        } else {
            // holding a direction longer than this adds the faster step
            int holdThreshold = 1600;
            // Example: left held for 1600 ms or more moves 12 + 7 = 19 pixels per frame; before
            // that it moves 7.
            int step = 12;
            tapTimer += delta;
            if ((keyFlags & 1) != 0) {
                if (tapTimer < 150 && leftTapCount >= 2) {
                    // do nothing
                }
                // Holding a direction zeroes the tap timer and its own tap count every frame.
                tapTimer = 0;
                leftTapCount = 0;

                holdTime += delta;
                if (holdTime >= holdThreshold) {
                    scrollX += step;

                    scrollWorld(step);
                    // The ball's drift moves against scrollX, so drift tracks the ball's position
                    // in the level.
                    ball.drift -= step;
                    Player2.fastScroll = true;
                }

                scrollX += 7;
                scrollWorld(7);
                ball.drift -= 7;

                keyLeft = true;
                facing = 0;

            } else if ((keyFlags & 2) != 0) {
                if (tapTimer < 150 && rightTapCount >= 2) {
                    // do nothing
                }
                tapTimer = 0;
                rightTapCount = 0;

                holdTime += delta;
                if (holdTime >= holdThreshold) {
                    scrollX -= step;

                    scrollWorld(-step);
                    ball.drift += step;
                    Player2.fastScroll = true;
                }

                scrollX -= 7;
                scrollWorld(-7);
                ball.drift += 7;

                keyRight = true;
                facing = 1;


            } else if ((keyFlags & 16) != 0) {
                paused = false;
                if (pauseFlag) {
                    keyFire = true;
                }
            }
        }
    }

    /**
     * Makes the next advanceFrame place the soft-key commands for the current state again.
     */
    public void stopGame() {
        // The midlet's timer is reset as well.
        resetInput();
        resumeRequested = true;
        GameMidlet.getInstance().resetTimer();

    }

    public void markDirty() {
        resumeRequested = true;
    }

    /**
     * Clears held and pending input. paused goes back to true only once the pause timer has
     * latched.
     */
    private void resetInput() {
        pendingKey = -1;
        keyFlags = 0;
        showHelp = false;
        if (pauseFlag) {
            paused = true;
        }
        Player2.fastScroll = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
    }

    /**
     * Clears the soft-key selection before placing the commands for the current state.
     */
    private void refreshMenu() {
        GameCanvas.resetSelection();


        // State 0 places command 14 during the banner and 9 otherwise; dialog states 1 to 3 place
        // 1.
        switch (state) {

            case 0:
                if (specialActive) {
                    GameCanvas.placeCommand(14, 3);
                } else {
                    GameCanvas.placeCommand(9, 0);
                }
                break;

            default:
                switch (state) {

                    case 1:
                        GameCanvas.placeCommand(1, 0);
                        break;

                    case 2:
                        GameCanvas.placeCommand(1, 0);
                        break;

                    case 3:
                        GameCanvas.placeCommand(1, 0);
                        break;
                }
                break;
        }
    }

    /**
     * The message takes 70 percent of the width and half the height. Example: a 240 by 320 screen
     * gives 168 by 160.
     */
    private void showDialog(int dialogType, String[] params) {
        int width = GameCanvas.screenWidth() * 7 / 10;
        int height = GameCanvas.screenHeight() * 50 / 100;
        Object[] message = new Object[4];
        Sprite.initMessage(message, width, height, 1, -1, dialogType, params);
        dialog = message;
    }


    private void paintDialog(Graphics g) {
        if (dialog != null) {
            Sprite.paintMessage(dialog, g);
        }
    }


    /**
     * When Sprite reports state 0, the dialog is dropped. advanceFrame then sees no dialog on its
     * next call and leaves the dialog state.
     */
    private void tickDialog(int delta) {
        if (dialog != null) {
            Sprite.adjustPhase(dialog, delta);
            int dialogState = 0;
            dialogState = Sprite.getState(dialog);
            if (dialogState == 0) {
                dialog = null;
            }
            refreshMenu();
        }
    }


    /**
     * Returns true whenever a dialog is open, so onKey does nothing else with the key. Input bits
     * are cleared before the key reaches the dialog.
     */
    private boolean handleDialogKey(int keyCode, int eventType) {
        if (dialog != null) {
            resetInput();
            int event = 0;
            // Only presses are mapped, so a fire release never ends a banner.
            int key = (eventType == 0) ? GameCanvas.mapKeyCode(keyCode) : 0;
            if (key == Canvas.KEY_NUM5) {
                event = 1;
            }
            Sprite.handleKey(dialog, keyCode, eventType);
            // During a banner, key 14, a press mapped to KEY_NUM5, or event 3 with code 1 ends it.
            // bannerCount becomes 4 when spawnIndex is 1, else -1.
            if (specialActive && (keyCode == 14 || event != 0 || eventType == 3 && keyCode == 1)) {
                specialActive = false;
                if (spawnIndex == 1) {
                    bannerCount = 4;
                } else {
                    bannerCount = -1;
                }
                keyFlags &= ~0;
                // Tells the dialog to finish so tickDialog can close it.
                Sprite.finish(dialog);
            }
            return true;
        }
        return false;
    }


    /**
     * Fills data[0] and data[1] with fixed int arrays and data[2] with a one-element array holding
     * -1.
     */
    public static void initLevelData(Object[] data) {
        data[2] = new int[1];
        ((int[]) data[2])[0] = -1;
        data[0] = new int[]{4, 0, 0, 0, 9, 6, 0, 7, 0, 0, 0, 3, 0, 0, 2, 0, 0, 7, 0, 7};
        data[1] = new int[]{7, 2, 0, 0, 0, 6, 0, 0, 0, 0, 6, 7, 0, 0, 0, 0, 0, 0, 0, 0};
    }


    /**
     * Gives the name strings empty values and turns off the three option flags; the static block
     * runs it at class load.
     */
    public static void resetNames() {
        soundOn = false;
        musicOn = false;
        vibrate = false;
        nameA = "";
        nameB = "";
        nameC = "";
        flagA = false;
        flagB = false;
        nameD = "";
    }


    /**
     * data[1] holds four counters: [0] key bits, [1] pending key code (-1 for none), [2] elapsed
     * ms, and [3] the vertical offset subtracted when drawing.
     */
    public static void initCounters(Object[] data) {
        data[1] = new int[4];
        ((int[]) data[1])[1] = -1;
        ((int[]) data[1])[3] = 0;
    }


    /**
     * Same bit mapping as onKey, for the selection screen: event 3 stores the code, and events 0
     * and 1 set or clear a bit.
     */
    public static void applyKey(Object[] data, int keyCode, int eventType) {
        if (eventType != 0 && eventType != 1) {
            if (eventType == 3) {
                ((int[]) data[1])[1] = keyCode;
            }
        } else {
            int key = 0;
            key = GameCanvas.mapKeyCode(keyCode);
            int keyFlag = 0;
            switch (key) {
                case Canvas.KEY_NUM6:
                    keyFlag = 2;
                    // Right picks difficulty 1 and left picks 0, for the current mode. Outside
                    // Config.twoPlayer the choice is locked once reachedEnd is set.
                    if (Config.twoPlayer) {
                        difficultyB = 1;
                    } else {
                        if (!reachedEnd) {
                            difficultyA = 1;
                        }
                    }
                    break;
                case Canvas.KEY_NUM4:
                    keyFlag = 1;
                    if (Config.twoPlayer) {
                        difficultyB = 0;
                    } else {
                        if (!reachedEnd) {
                            difficultyA = 0;
                        }
                    }
                    break;
                case Canvas.KEY_NUM2:
                    keyFlag = 4;
                    break;
                case Canvas.KEY_NUM8:
                    keyFlag = 8;
                    break;
                case Canvas.KEY_NUM5:
                    keyFlag = 16;
                    break;
            }
            // Code -8 sets debugFlag whether pressed or released.
            if (keyCode == -8) {
                debugFlag = true;
            }
            if (eventType == 0) {
                ((int[]) data[1])[0] |= keyFlag;
            } else {
                ((int[]) data[1])[0] &= ~keyFlag;
            }
        }
    }


    /**
     * Plays sprite 0 until elapsed time passes its duration, then holds its last frame, places
     * commands 1 and 13 every frame, and checks input. Example: a 1500 ms duration returns 0 until
     * the counter passes 1500.
     */
    public static int tickState(Object[] data, int delta) {
        advanceTimers(data, delta);
        advanceBlink(data, delta);
        ((int[]) data[1])[2] += delta;
        if (((int[]) data[1])[2]
                <= ((Sprite[]) data[0])[0].getDuration()) {
            ((Sprite[]) data[0])[0].advance(delta);
        } else {
            ((Sprite[]) data[0])[0].setFrame(((Sprite[]) data[0])[0].getFrameCount() - 1);
            // Runs on every frame after the intro animation, not only once.
            resetStage(data);
            // Returns 2 on a confirm (code 1, bit 16 or debugFlag), 3 for code 13, else 0. A
            // confirm outside Config.twoPlayer sets reachedEnd, which locks difficultyA.
            if (((int[]) data[1])[1] != -1) {
                if (((int[]) data[1])[1] == 1) {
                    resetSlot(data);
                    if (!Config.twoPlayer) {
                        reachedEnd = true;
                    }
                    return 2;
                }
                if (((int[]) data[1])[1] == 13) {
                    resetSlot(data);
                    GameCanvas.resetSelection();
                    return 3;
                }
            } else if ((((int[]) data[1])[0] & 16) != 0 || debugFlag) {
                debugFlag = false;
                resetSlot(data);
                if (!Config.twoPlayer) {
                    reachedEnd = true;
                }
                return 2;
            } else if ((((int[]) data[1])[0] & 4) != 0 || (((int[]) data[1])[0] & 8) != 0) {
            }
        }
        return 0;
    }


    /**
     * Clears the pending code and all held bits, so a confirm is not seen twice.
     */
    public static void resetSlot(Object[] data) {
        ((int[]) data[1])[1] = -1;
        ((int[]) data[1])[0] = 0;
    }


    /**
     * Clears the selection and places commands 1 and 13; data is not read.
     */
    public static void resetStage(Object[] data) {
        GameCanvas.resetSelection();
        GameCanvas.placeCommand(1, 0);
        GameCanvas.placeCommand(13, 0);
    }

    /**
     * Difficulty 0 animates sprite 8 and any other value sprite 7.
     */
    public static void advanceBlink(Object[] data, int dt) {
        int type = 0;
        type = (Config.twoPlayer) ? difficultyB : difficultyA;
        if (type == 0) {
            ((Sprite[]) data[0])[8].advance(dt);
        } else {
            ((Sprite[]) data[0])[7].advance(dt);
        }
    }

    /**
     * The selected option's sprite animates while the other is held at frame 0; sprite 13 always
     * animates.
     */
    public static void advanceTimers(Object[] data, int delta) {
        int sel = 0;
        sel = (Config.twoPlayer) ? difficultyB : difficultyA;
        if (sel == 0) {
            ((Sprite[]) data[0])[9].advance(delta);
            ((Sprite[]) data[0])[10].setFrame(0);
        } else {
            ((Sprite[]) data[0])[10].advance(delta);
            ((Sprite[]) data[0])[9].setFrame(0);
        }
        ((Sprite[]) data[0])[13].advance(delta);
    }

    /**
     * Draws on white with every y shifted up by counter [3]. Order: sprite 3, then the selection
     * sprites, then 0 and 4 on top, then the pairs. A difficulty other than 0 or 1 draws no
     * selection sprites.
     */
    public static void paintScene(Object[] data, Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        ((Sprite[]) data[0])[3].drawAt(0, 0 - ((int[]) data[1])[3]);
        int sel = 0;
        sel = (Config.twoPlayer) ? difficultyB : difficultyA;
        // optionPositions[0][k] and optionPositions[1][k] are the x and y of option k; which option
        // gets each sprite swaps with the difficulty.
        if (sel == 0) {
            ((Sprite[]) data[0])[1].drawAt(0, 0 - ((int[]) data[1])[3]);
            ((Sprite[]) data[0])[12].drawAt(optionPositions[0][1], optionPositions[1][1] - ((int[]) data[1])[3]);
            ((Sprite[]) data[0])[13].drawAt(optionPositions[0][0], optionPositions[1][0] - ((int[]) data[1])[3]);
            ((Sprite[]) data[0])[9].drawAt(optionPositions[0][0], optionPositions[1][0] - ((int[]) data[1])[3]);

        }
        if (sel == 1) {
            ((Sprite[]) data[0])[2].drawAt(GameCanvas.screenWidth() >> 1, 0 - ((int[]) data[1])[3]);
            ((Sprite[]) data[0])[11].drawAt(optionPositions[0][0], optionPositions[1][0] - ((int[]) data[1])[3]);
            ((Sprite[]) data[0])[13].drawAt(optionPositions[0][1], optionPositions[1][1] - ((int[]) data[1])[3]);
            ((Sprite[]) data[0])[10].drawAt(optionPositions[0][1], optionPositions[1][1] - ((int[]) data[1])[3]);

        }
        ((Sprite[]) data[0])[0].drawAt(0, 0 - ((int[]) data[1])[3]);
        ((Sprite[]) data[0])[4].drawAt(0, 0 - ((int[]) data[1])[3]);

        paintPairs(data);

    }

    /**
     * Draws one pair of sprites chosen by difficulty at the two pairPositions points. The sprites
     * are drawn without a Graphics argument.
     */
    public static void paintPairs(Object[] data) {
        int sel = 0;
        sel = (Config.twoPlayer) ? difficultyB : difficultyA;
        // pairPositions uses the same layout as optionPositions: row 0 holds x, row 1 holds y.
        if (sel == 0) {
            ((Sprite[]) data[0])[5].drawAt(pairPositions[0][0] + 0, pairPositions[1][0] - ((int[]) data[1])[3]);
            ((Sprite[]) data[0])[8].drawAt(pairPositions[0][1] - 0, pairPositions[1][1] - ((int[]) data[1])[3]);

        } else {
            ((Sprite[]) data[0])[6].drawAt(pairPositions[0][1] - 0, pairPositions[1][1] - ((int[]) data[1])[3]);
            ((Sprite[]) data[0])[7].drawAt(pairPositions[0][0] + 0, pairPositions[1][0] - ((int[]) data[1])[3]);
        }

    }

    /**
     * Called from the static block so the selection screen starts with no pending debug confirm.
     */
    public static void resetDebug() {
        debugFlag = false;
    }
}

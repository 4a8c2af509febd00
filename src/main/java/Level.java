/**
 * Runs a sprite's per-frame state machine and the bullets it spawns. update reads GameScreen
 * scroll, music and coin globals and the static airborne flag to move among states 0 intro, 1
 * center loop, 2 and 3 side loops, 4 and 5 flights, 6 destroy and 7 terminal, plus the one-frame
 * states 8, which fires a row into slots, and 9, which drops a bonus into bonuses, both returning
 * to 1. slots, slotSizes and bonuses are static and rebuilt by each constructor call, which must
 * precede update or getSlotCount.
 */
public final class Level extends OrbitSprite {
    // ---------- Part indices ----------
    private static final int IDLE          = 0;
    /**
     * Indices 7 to 10 have no constant: 7 to 9 are set to null in the constructor and 10 is never
     * loaded, so durations[10] stays 0.
     */
    private static final int LOOP_CENTER   = 1;
    private static final int LOOP_RIGHT    = 2;
    private static final int LOOP_LEFT     = 3;
    private static final int WIND_LEFT     = 4;
    private static final int WIND_RIGHT    = 5;
    private static final int DESTROY       = 6;
    private static final int FLY_UP        = 11;
    private static final int FLY_DOWN      = 12;
    private static final int CHARGE        = 13;

    /** Base value for the vertical position. */
    public int size;

    // ---------- Graphics ----------
    Frame[] parts;

    /** animation duration table (index = part) */
    public int[] durations;

    /** Frame played while the overlay flag is set. */
    public Frame overlay;

    // ---------- Projectiles / weapons ----------
    /** Time left until the next shot may be fired. */
    int cooldown;
    /**
     * Static table of 30 fired rows of up to 3 lanes; each shot fills row slotCount, and rows are
     * reused only after all 30 are used and every bullet in them is gone or inactive.
     */
    public static Bullet[][] slots;
    /** Next row in `slots` to fill (counts up). */
    public static int slotCount;
    /**
     * Static table of 100 single-entry rows holding dropped bonus bullets, indexed from the
     * remaining coin count in state 9.
     */
    public static Bullet[][] bonuses;
    /** Time left until the next bonus may be dropped. */
    int spawnTimer;

    // ---------- Logic ----------
    public int phaseTime;      // time counter for ascending/descending
    /** Wrapped to the range [-maxOffset, maxOffset]. */
    public int speed;
    /** Selected entry of `variants`. */
    public int variant;
    /**
     * The constructor selects entry 0; in state 8 both values pick the same shot frames, but the
     * variant is still passed to each Bullet.
     */
    public int[] variants = {1, 2};

    /** Cleared when the invulnerability window ends. */
    public boolean recovering;

    /** Set when a hit was registered. */
    public boolean wasHit;

    /** Invulnerability window (up to 3000 ms). */
    public boolean invulnerable;
    /** Time spent in the invulnerability window. */
    int invulnTimer;

    // ---------- Pickups ----------
    /** While set, the charge animation plays once. */
    public static boolean bonusActive;
    /** Selects the side whose overlay animation runs. */
    public static boolean airborne;
    /**
     * Per-mode overlay flags: update animates the overlay only while the one for the current mode
     * is set (B in hard mode, A otherwise), and state 6 clears it.
     */
    public static boolean droneA;
    public static boolean droneB;

    // ---------- Timers ----------
    /** General one-shot timer (shared across states). */
    private int stateTimer;
    /** Blink toggle for “invulnerable” flashing. */
    boolean blinking;
    /** Sub-timer controlling blink period. */
    int blinkTimer;
    /** Time accumulator for bonus timer */
    int bonusTimer;

    /** Per-slot sizes for `slots` rows. */
    private static int[] slotSizes;
    /** Bounds copied from the overlay frame, used for hit testing. */
    private int[][] overlayBounds;

    /** Delay before the intro animation starts. */
    private int delayTimer;

    /** Set once destroyed; makes the next respawn invulnerable. */
    boolean invincible;

    /**
     * @param frameIds frame ids (index 7 is not used)
     * @param size     base value for the y position
     */
    public Level(int[] frameIds, int size) {
        // frameIds positions 0 to 6 fill parts 0, 1, 6, 2, 3, 4 and 5, position 7 is skipped and 8
        // to 10 fill parts 11 to 13, so frameIds needs at least 11 entries.
        this.parts = new Frame[14];
        this.parts[IDLE]        = FrameLoader.load(frameIds[0]);
        this.parts[LOOP_CENTER] = FrameLoader.load(frameIds[1]);
        this.parts[DESTROY]     = FrameLoader.load(frameIds[2]);
        this.parts[LOOP_RIGHT]  = FrameLoader.load(frameIds[3]);
        this.parts[LOOP_LEFT]   = FrameLoader.load(frameIds[4]);
        this.parts[WIND_LEFT]   = FrameLoader.load(frameIds[5]);
        this.parts[WIND_RIGHT]  = FrameLoader.load(frameIds[6]);
        this.parts[FLY_UP]      = FrameLoader.load(frameIds[8]);
        this.parts[FLY_DOWN]    = FrameLoader.load(frameIds[9]);
        this.parts[CHARGE]      = FrameLoader.load(frameIds[10]);
        this.parts[7] = null;
        this.parts[8] = null;
        this.parts[9] = null;

        attachSprite(parts[LOOP_CENTER]);
        height = matrix[0][3];
        width   = matrix[0][2];

        int length = 14;
        this.durations = new int[length];
        // Only parts whose play length update checks get a duration; the loop and wind parts are
        // advanced without one, so their entries stay 0.
        this.durations[IDLE]         = parts[IDLE].getDuration();
        this.durations[DESTROY]      = parts[DESTROY].getDuration();
        this.durations[FLY_UP]       = parts[FLY_UP].getDuration();
        this.durations[FLY_DOWN]     = parts[FLY_DOWN].getDuration();
        this.durations[CHARGE]       = parts[CHARGE].getDuration();

        // Starts speed at half of maxOffset, inside the range that update wraps it to.
        this.speed = PowerGauge.maxOffset >> 1;

        int skin = 0;
        if (Game.hardMode) {
            skin = GameScreen.skinB;
        } else {
            skin = GameScreen.skinA;
        }

        int offset = 0;
        if (skin == 0) {
            offset = 27;
        } else {
            offset = 22;
        }

        this.size = size;
        this.drawX = Game.screenWidth() >> 1;
        // (size << 1) / 8 is size / 4; e.g. screen height 320, size 80, padding 0, skin 0 gives
        // 320 - 20 + 0 + 27 - 15 = 312.
        this.drawY = Game.screenHeight() - (this.size << 1) / 8 + GameScreen.worldPadding + offset - 15;

        // Rebuilding these static tables discards rows left by any earlier Level; slotCount itself
        // is not reset here.
        slots = new Bullet[30][3];
        slotSizes = new int[30];
        this.variant = this.variants[0];
        FrameLoader.cache(frameIds[2]);
        FrameLoader.cache(frameIds[0]);
        bonuses = new Bullet[100][1];
        this.overlay = FrameLoader.load(65692);
        bonusActive = false;
        // The overlay's first bounds row is copied once, so collidesWith keeps the width and
        // height the overlay had at construction.
        this.overlayBounds = new int[1][4];
        int[][] bounds = this.overlay.getBounds();
        this.overlayBounds[0][0] = bounds[0][0];
        this.overlayBounds[0][1] = bounds[0][1];
        this.overlayBounds[0][2] = bounds[0][2];
        this.overlayBounds[0][3] = bounds[0][3];
    }

    /** Returns false while destroyed. */
    public final boolean isActive() {
        // Both the destroy state 6 and the terminal state 7 count as inactive.
        if (state == 6 || state == 7) {
            return false;
        }
        return true;
    }

    /**
     * Starts the destroy sequence.
     */
    public final void destroy() {
        // invincible is never cleared in this class, so after the first destroy each pass from
        // state 0 to state 1 turns on invulnerability.
        this.state = 6;
        if (!this.invincible) {
            this.invincible = true;
        }
    }

    /**
     * Per-frame logic: state machine, shots, bonus drops,
     * invulnerability window and animations.
     */
    public final void update(int elapsed) {
        // Hard mode reads the B-side globals and normal mode the A side; the same split repeats
        // for skin, lane count, coins and drone flag below.
        int coins = 0;
        int shotCount = 0;
        int skin = 0;
        if (Game.hardMode) {
            skin = GameScreen.skinB;
        } else {
            skin = GameScreen.skinA;
        }
        boolean animateOverlay = false;
        if (Game.hardMode) {
            animateOverlay = droneB;
        } else {
            animateOverlay = droneA;
        }
        // Wraps speed around: with maxOffset 100, a speed of 101 becomes -100 and -101 becomes
        // 100.
        if (this.speed > PowerGauge.maxOffset) {
            this.speed = -PowerGauge.maxOffset;
        }
        if (this.speed < (-PowerGauge.maxOffset)) {
            this.speed = PowerGauge.maxOffset;
        }
        // A frame with both Game.playerHit and wasHit set only opens the window; the timer runs on
        // other frames and ends the window after 3000 ms. blinkTimer resets to 0 rather than
        // subtracting, so with elapsed 50 the blink flips every second frame.
        if (!Game.playerHit || !this.wasHit) {
            if (this.invulnerable) {
                this.invulnTimer += elapsed;
                if (this.invulnTimer <= 3000) {
                    this.blinkTimer += elapsed;
                    if (this.blinkTimer >= 75) {
                        this.blinkTimer = 0;
                        this.blinking = !this.blinking;
                    }
                } else {
                    this.recovering = false;
                    this.invulnerable = false;
                    this.invulnTimer = 0;
                    this.blinking = false;
                }
            }
        } else {
            this.invulnerable = true;
        }
        switch (this.state) {
            case 0:
                // The intro waits for delayTimer to exceed durations[10], which is 0, then plays
                // the idle part until stateTimer passes its duration, rewinds it and moves to
                // state 1.
                this.delayTimer += elapsed;
                if (this.delayTimer > this.durations[10]) {
                    this.stateTimer += elapsed;
                    if (this.stateTimer > this.durations[IDLE]) {
                        this.stateTimer = 0;
                        this.delayTimer = 0;
                        this.state = 1;
                        this.parts[IDLE].setFrame(0);
                        if (this.invincible) {
                            this.invulnerable = true;
                            break;
                        }
                    } else {
                        this.parts[IDLE].update(elapsed);
                        break;
                    }
                }
                break;
            case 1:
                // Scroll flags pick a side state, 4 or 5 when airborne and 2 or 3 otherwise, but
                // later checks in the same frame override it: a due bonus drop sets 9 and a due
                // shot sets 8, so firing wins that frame.
                this.parts[LOOP_CENTER].update(elapsed);
                if (GameScreen.scrollLeft) {
                    if (airborne) {
                        this.state = 4;
                    } else {
                        this.state = 2;
                    }
                } else if (GameScreen.scrollRight) {
                    if (airborne) {
                        this.state = 5;
                    } else {
                        this.state = 3;
                    }
                }
                this.spawnTimer -= elapsed;
                if (GameScreen.scrollStop && this.spawnTimer <= 0) {
                    this.state = 9;
                }
                if (GameScreen.musicOn) {
                    this.cooldown -= elapsed;
                    // cooldown counts down only while musicOn is set, so no shots start while it
                    // is off; Bullet.blocked holds the state at 1 even once the cooldown is spent.
                    if (this.cooldown <= 0 && !Bullet.blocked) {
                        this.state = 8;
                        break;
                    }
                }
                break;
            case 2:
                // Becoming airborne moves to state 4, unless scrollLeft has also cleared, in which
                // case the later check sends the sprite to 1 in the same frame.
                this.parts[LOOP_RIGHT].update(elapsed);
                if (airborne) {
                    this.state = 4;
                }
                if (!GameScreen.scrollLeft) {
                    this.state = 1;
                    break;
                }
                break;
            case 3:
                this.parts[LOOP_LEFT].update(elapsed);
                if (airborne) {
                    this.state = 5;
                }
                if (!GameScreen.scrollRight) {
                    this.state = 1;
                    break;
                }
                break;
            case 4:
                // The flight part plays once for its duration and the wind part loops afterward;
                // clearing airborne resets phaseTime so the next flight starts from the flight
                // part again.
                this.phaseTime += elapsed;
                if (this.phaseTime <= this.durations[FLY_UP]) {
                    this.parts[FLY_UP].update(elapsed);
                } else {
                    this.parts[WIND_LEFT].update(elapsed);
                }
                if (!airborne) {
                    this.phaseTime = 0;
                    this.state = 1;
                    break;
                }
                break;
            case 5:
                this.phaseTime += elapsed;
                if (this.phaseTime <= this.durations[FLY_DOWN]) {
                    this.parts[FLY_DOWN].update(elapsed);
                } else {
                    this.parts[WIND_RIGHT].update(elapsed);
                }
                if (!airborne) {
                    this.phaseTime = 0;
                    this.state = 1;
                    break;
                }
                break;
            case 6:
                // Every destroy frame resets streak, the current mode's lane count to 1 and its
                // drone flag; after DESTROY's duration the part rewinds and the sprite respawns in
                // state 0 while lives is 0 or more, otherwise it stops in 7.
                this.stateTimer += elapsed;
                GameScreen.streak = 0;
                if (Game.hardMode) {
                    GameScreen.slotsHard = 1;
                } else {
                    GameScreen.slotsNormal = 1;
                }
                if (Game.hardMode) {
                    droneB = false;
                } else {
                    droneA = false;
                }
                if (this.stateTimer <= this.durations[DESTROY]) {
                    this.parts[DESTROY].update(elapsed);
                    break;
                } else {
                    this.parts[DESTROY].setFrame(0);
                    this.stateTimer = 0;
                    if (GameScreen.lives >= 0) {
                        this.state = 0;
                        break;
                    } else {
                        this.state = 7;
                        break;
                    }
                }
            case 8:
                if (Game.hardMode) {
                    shotCount = GameScreen.slotsHard;
                } else {
                    shotCount = GameScreen.slotsNormal;
                }
                // With all 30 rows used, nothing is fired and cooldown stays spent, so state 1
                // retries next frame; slotCount returns to 0 only once every stored bullet is null
                // or inactive.
                if (slotCount >= 30) {
                    Bullet[][] rows = slots;
                    boolean allDone = true;
                    for (int row = 0; row < 30; row++) {
                        int lanes = getSlotCount(row);
                        for (int lane = 0; lane < lanes; lane++) {
                            if (rows[row][lane] != null && rows[row][lane].isActive()) {
                                allDone = false;
                            }
                        }
                    }
                    if (allDone) {
                        slotCount = 0;
                    }
                } else {
                    int[] shotFrames = new int[4];
                    switch (this.variant) {
                        case 1:
                            shotFrames[0] = 65622;
                            shotFrames[1] = 65614;
                            break;
                        default:
                            shotFrames[0] = 65622;
                            shotFrames[1] = 65614;
                            break;
                    }
                    this.cooldown = 500;
                    // Each bullet starts at maxOffset / 2 + 4, and outer lanes shift by a seventh
                    // of the center part's width; e.g. maxOffset 100 and width 70 give 54, then 54
                    // + 10 - 1 = 63 and 54 - (10 - 1) = 45.
                    for (int lane = 0; lane < shotCount; lane++) {
                        int x = (PowerGauge.maxOffset >> 1) + 4;
                        slots[slotCount][lane] = new Bullet(shotFrames, this.variant, this.drawY, 0);
                        switch (shotCount) {
                            case 2:
                                if (lane == 0) {
                                    x = (x + (this.parts[LOOP_CENTER].getWidth() / 7)) - 1;
                                    break;
                                } else if (lane == 1) {
                                    x -= (this.parts[LOOP_CENTER].getWidth() / 7) - 1;
                                    break;
                                }
                                break;
                            case 3:
                                if (lane == 1) {
                                    x = (x + (this.parts[LOOP_CENTER].getWidth() / 7)) - 1;
                                    break;
                                } else if (lane == 2) {
                                    x -= (this.parts[LOOP_CENTER].getWidth() / 7) - 1;
                                    break;
                                }
                                break;
                        }
                        slots[slotCount][lane].setX(x);
                    }
                    // Storing the lane count per row lets getSlotCount report it even after the
                    // mode's lane count changes.
                    slotSizes[slotCount] = shotCount;
                    slotCount++;
                }
                // Firing lasts one frame: the state returns to 1 whether or not a row was filled.
                this.state = 1;
                break;
            case 9:
                if (Game.hardMode) {
                    coins = GameScreen.coinsB;
                } else {
                    coins = GameScreen.coinsA;
                }
                // Each drop spends one coin of the current mode and restarts the 1000 ms spawn
                // timer; with no coins spawnTimer stays spent, so state 1 enters state 9 on every
                // frame while scrollStop is set.
                if (coins > 0) {
                    int bonusType = 0;
                    // Skin 0 gives bonus type 1, skin 1 type 2, and any other skin keeps 0.
                    switch (skin) {
                        case 0:
                            bonusType = 1;
                            break;
                        case 1:
                            bonusType = 2;
                            break;
                    }
                    int[] bonusFrames = new int[4];
                    int bonusSkin;
                    if (Game.hardMode) {
                        bonusSkin = GameScreen.skinB;
                    } else {
                        bonusSkin = GameScreen.skinA;
                    }
                    switch (bonusSkin) {
                        case 0:
                            bonusFrames[0] = 65685;
                            bonusFrames[1] = 65683;
                            bonusFrames[2] = 65686;
                            break;
                        case 1:
                            bonusFrames[0] = 0;
                            bonusFrames[1] = 65691;
                            bonusFrames[2] = 0;
                            break;
                        default:
                            bonusFrames[0] = 65685;
                            bonusFrames[1] = 65683;
                            bonusFrames[2] = 65686;
                            break;
                    }
                    this.spawnTimer = 1000;
                    // Each drop uses the next row up; coins above 100 wrap round the same rows.
                    bonuses[99 - (coins - 1) % 100][0] = new Bullet(bonusFrames, 2, this.drawY - (this.height >> 1), bonusType);
                    // Example: 3 coins fill row 97, and 101 coins fill row 99, the same row as 1
                    // coin, replacing any bullet still there.
                    bonuses[99 - (coins - 1) % 100][0].setX((PowerGauge.maxOffset >> 1) + 4);
                    if (Game.hardMode) {
                        GameScreen.coinsB--;
                    } else {
                        GameScreen.coinsA--;
                    }
                }
                this.state = 1;
                break;
        }
        if (animateOverlay) {
            this.overlay.update(elapsed);
        }
        // Once bonusActive is set, the charge part plays for its duration, then rewinds and clears
        // the static flag so it plays only once.
        if (bonusActive) {
            this.bonusTimer += elapsed;
            if (this.bonusTimer <= this.durations[CHARGE]) {
                this.parts[CHARGE].update(elapsed);
            } else {
                this.bonusTimer = 0;
                this.parts[CHARGE].setFrame(0);
                bonusActive = false;
            }
        }
        // Bullets that are no longer alive are set to null so their rows count as free; slot rows
        // are walked only up to getSlotCount lanes.
        for (int row = 0; row < slots.length; row++) {
            for (int lane = 0; lane < getSlotCount(row); lane++) {
                if (slots[row][lane] != null) {
                    if (slots[row][lane].isAlive()) {
                        slots[row][lane].update(elapsed);
                    } else {
                        slots[row][lane] = null;
                    }
                }
            }
        }
        for (int row = 0; row < bonuses.length; row++) {
            if (bonuses[row][0] != null) {
                if (bonuses[row][0].isAlive()) {
                    bonuses[row][0].update(elapsed);
                } else {
                    bonuses[row][0] = null;
                }
            }
        }
    }

    /** Returns the number of lanes used by slot row i. */
    public static int getSlotCount(int i) {
        // Both branches yield slotSizes[i], since the mode default is returned only when it equals
        // that value; rows never filled report 0 lanes.
        int defaultSlots = 0;
        if (Game.hardMode) {
            defaultSlots = GameScreen.slotsHard;
        } else {
            defaultSlots = GameScreen.slotsNormal;
        }
        if (slotSizes[i] != defaultSlots) {
            return slotSizes[i];
        }
        return defaultSlots;
    }

    /** Overlap test of the overlay bounds against the sprite's width at its y position. */
    public final boolean collidesWith(OrbitSprite sprite) {
        // Horizontally both boxes must overlap, but vertically only the sprite's y is tested: with
        // drawY 300 and bounds height 40, sprite.drawY must lie strictly between 280 and 320.
        int boundsWidth = this.overlayBounds[0][2];
        int boundsHeight = this.overlayBounds[0][3];
        if (this.drawX + boundsWidth / 2 > sprite.drawX - sprite.width / 2
                && this.drawX - boundsWidth / 2 < sprite.drawX + sprite.width / 2
                && this.drawY + boundsHeight / 2 > sprite.drawY
                && this.drawY - boundsHeight / 2 < sprite.drawY) {
            return true;
        }
        return false;
    }

}

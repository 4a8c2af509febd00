import javax.microedition.lcdui.Graphics;

/**
 * Player ship run as a state machine on the inherited state field: 0 entry, 1 idle, 2 and 3 moving
 * left and right, 4 and 5 the fast-scroll ramp, 6 dying, 7 out of lives. States 8 and 9 fire once
 * and return to 1 on the same update.
 */
public class Player2 extends Mover
{
    public int size;
    /**
     * index is stored as size, which feeds startY and is passed into every Wheel this player
     * fires.
     */
    public Player2(int[] animData, int index)
    {
        // animation table built from the player resource ids
        frames = new Sprite[14];

        // Frame slots do not match animData indices one to one. Slots 7 to 9 stay null, so any
        // loop over frames must null-check.
        frames[0] = AnimationPool.createAnimation(animData[0]);
        frames[1] = AnimationPool.createAnimation(animData[1]);

        frames[6]  = AnimationPool.createAnimation(animData[2]);
        frames[2]  = AnimationPool.createAnimation(animData[3]);
        frames[3]  = AnimationPool.createAnimation(animData[4]);
        frames[4]  = AnimationPool.createAnimation(animData[5]);
        frames[5]  = AnimationPool.createAnimation(animData[6]);
        frames[11] = AnimationPool.createAnimation(animData[8]);
        frames[12] = AnimationPool.createAnimation(animData[9]);
        frames[13] = AnimationPool.createAnimation(animData[10]);

        frames[7] = null;
        frames[8] = null;
        frames[9] = null;

        // bounds source sprite
        setBoundsFrom(frames[1]);

        // depth sets the bomb launch height (startY - depth/2). width is the width another
        // player's collidesWith reads from this one.
        depth = bounds[0][3];
        width = bounds[0][2];

        // ------------------------------------------------------------
        // cache per-state durations from raw animation data
        // ------------------------------------------------------------
        frameTimes      = new int[14];

        // Only these five duration slots are filled here; the rest start at 0, including slot 10
        // used as the entry delay.
        frameTimes[0]  = frames[0].getDuration();
        frameTimes[6]  = frames[6].getDuration();
        frameTimes[11] = frames[11].getDuration();
        frameTimes[12] = frames[12].getDuration();
        frameTimes[13] = frames[13].getDuration();

        // ------------------------------------------------------------
        // initialize screen / runtime state
        // ------------------------------------------------------------
        drift   = (ProgressBar.maxWidth >> 1);

        int difficulty = Config.twoPlayer ? GameLevel.difficultyB : GameLevel.difficultyA;
        int yOffset = (difficulty == 0) ? 12 : 10;
        size         = index;
        startX = GameCanvas.screenWidth() >> 1;
        // (size << 1) / 8 is computed before the subtraction. With height 320, size 16 and
        // difficulty 0 this gives 320 - 4 + widthOffset + 12 - 10 = 318 + widthOffset.
        startY         = GameCanvas.screenHeight() - (size << 1) / 8 + GameLevel.widthOffset + yOffset - 10;


        // pooled projectile storage
        bullets          = new Wheel[30][3];
        // bullets and bombs are static, so building another Player2 replaces the pools that
        // every instance updates and draws. Each bullets row holds at most three shots.
        groupSizes     = new int[30];

        // default cannon / movement lane
        lane             = pattern[0];

        secondIcon   = AnimationPool.getAnimation(animData[2]);
        icon    = AnimationPool.getAnimation(animData[0]);

        // One slot per coin; a bomb goes into slot 100 minus the coins left, counted round 100.
        bombs        = new Wheel[100][1];

        drone    = AnimationPool.createAnimation(0x10047);
        bombActive      = false;
        hitbox = new int[1][4];
        // Width and height from the drone's first rect become hitbox[0][2] and hitbox[0][3], the box
        // collidesWith uses.
        int[][] initialRect = drone.getCurrentRects();
        hitbox[0][0] = Sprite.getRectX(initialRect[0]);
        hitbox[0][1] = Sprite.getRectY(initialRect[0]);
        hitbox[0][2] = Sprite.getRectWidth(initialRect[0]);
        hitbox[0][3] = Sprite.getRectHeight(initialRect[0]);
    }

    /**
     * Field initializers run before the constructor body, so pattern[0] is already set when lane
     * is assigned.
     */
    public int[] pattern = { 1, 2 };
    public int lane;

    public int[] history;
    private int spareP;

    private int spareQ;
    private Sprite secondIcon;

    private Sprite icon;

    public void reset()
    {
        // reset angle to the start column and restart the entry sequence
        angle  = startX;
        state  = 0;
    }

    public boolean isInPlay()
    {
        // False only once out of lives; isActive is also false while dying.
        return state != 7;
    }


    public boolean isActive()
    {
        // draw/update active state
        return state != 6 && state != 7;
    }

    private Sprite[] frames;

    public void die()
    {
        // enter death state
        state = 6;
        // shieldOnStart stays set from the first death until release, so every later respawn starts
        // the blink.
        if(!shieldOnStart)
        {
            shieldOnStart = true;
        }
    }

    public void update(int deltaTime)
    {
        // current difficulty level
        int level     = Config.twoPlayer ? GameLevel.difficultyB : GameLevel.difficultyA;

        // drone animation flag
        boolean hasDrone = Config.twoPlayer ? droneB : droneA;

        // wrap drift value
        if(drift > ProgressBar.maxWidth)  drift  = -(ProgressBar.maxWidth);
        // Keeps drift within [-maxWidth, maxWidth] by jumping to the opposite end rather than
        // clamping.
        if(drift < -(ProgressBar.maxWidth)) drift = ProgressBar.maxWidth;

        // While both are set, shielded is forced on and the blink timer never advances.
        if(Config.cheatMode && invulnerable)
        {
            shielded = true;
        }
        else
        {
            // invulnerability blink timer
            if(shielded)
            {
                invulnTime += deltaTime;

                // The blink lasts 3000 ms in total.
                if(invulnTime <= 3000)
                {
                    // alternate visibility every blink interval
                    blinkTick += deltaTime;

                    // Overshoot past 75 ms is dropped when the tick resets, so 3000 ms gives
                    // roughly 40 toggles.
                    if(blinkTick >= 75)
                    {
                        blinkTick = 0;
                        blinking     = !blinking;
                    }
                }

                else
                {
                    // restore controllable player
                    stunned    = false;
                    shielded = false;
                    invulnTime     = 0;
                    blinking      = false;
                }
            }
        }

        // state machine
        switch(state)
        {
            case 0:
                phaseTime += deltaTime;
                // Holds the ship in state 0 for frameTimes[10] ms before the entry animation
                // advances. Render still draws frames[0] during the wait.
                if(phaseTime <= frameTimes[10])
                {
                    break;
                }

                stateTime += deltaTime;
                if(stateTime <= frameTimes[0])
                {
                    frames[0].advance(deltaTime);
                }

                else
                {
                    // entry finished -> idle
                    stateTime  = 0;
                    phaseTime = 0;
                    state = 1;

                    // reset entry animation to first frame
                    frames[0].setFrame(0);

                    // start blinking invulnerability after a death
                    if(shieldOnStart)
                    {
                        // Only after a death does the respawn get the invulnerability blink.
                        shielded = true;
                    }
                }
                break;

            case 1:
                // loop normal idle animation
                frames[1].advance(deltaTime);

                // movement input
                if(GameLevel.keyLeft)
                {
                    // move left
                    state = fastScroll ? 4 : 2;
                }
                else
                {
                    if(GameLevel.keyRight)
                    {
                        // move right
                        state = fastScroll ? 5 : 3;
                    }
                    else if(GameLevel.keyFire)
                    {
                    }
                }

                // secondary shot activation
                cooldown -= deltaTime;
                // These checks run after the movement checks and overwrite them. A spread volley
                // outranks a bomb, and a bomb outranks movement. cooldown keeps counting down
                // every idle tick.
                if(GameLevel.keyFire && cooldown <= 0)
                {
                    state = 9;
                }

                // spread shot
                if(GameLevel.paused)
                {
                    shotTimer -= deltaTime;
                    if(shotTimer <= 0 && !Wheel.armed)
                    {
                        state = 8;
                    }
                }
                break;

            case 2:
                // shift left
                frames[2].advance(deltaTime);
                // fastScroll is static and set from outside this class, so the switch can happen
                // without a key test here.
                if(fastScroll)
                {
                    state = 4;
                }

                // release left
                if(!GameLevel.keyLeft)
                {
                    state = 1;
                }
                break;

            case 3:
                // shift right
                frames[3].advance(deltaTime);
                if(fastScroll)
                {
                    state = 5;
                }

                if(!GameLevel.keyRight)
                {
                    state = 1;
                }
                break;

            case 4:
                // begin ramp-up animation
                holdTime += deltaTime;
                // holdTime carries across ticks and is reset only when fastScroll clears. Leaving
                // state 4 any other way keeps the old value.
                if(holdTime <= frameTimes[11])
                {
                    frames[11].advance(deltaTime);
                }

                else
                {
                    // repeated frame
                    frames[4].advance(deltaTime);
                }

                if(!fastScroll)
                {
                    // cancel ramp
                    holdTime = 0;
                    state    = 1;
                }
                break;

            case 5:
                // begin ramp-up animation
                holdTime += deltaTime;
                if(holdTime <= frameTimes[12])
                {
                    frames[12].advance(deltaTime);
                }

                else
                {
                    // repeated frame
                    frames[5].advance(deltaTime);
                }

                if(!fastScroll)
                {
                    // cancel ramp
                    holdTime = 0;
                    state    = 1;
                }
                break;

            case 6:
                // destruction animation
                stateTime += deltaTime;
                // This runs on every tick of the death state, so the shot counts stay forced to 1
                // for the whole animation.
                GameLevel.dropCount = 0;

                if(Config.twoPlayer)
                {
                    GameLevel.maxBulletsB = 1;
                }
                else
                {
                    GameLevel.maxBullets = 1;
                }

                if(Config.twoPlayer)
                {
                    droneB = false;
                }
                else
                {
                    droneA = false;
                }

                // play explosion sequence
                if(stateTime <= frameTimes[6])
                {
                    frames[6].advance(deltaTime);
                }

                else
                {
                    frames[6].setFrame(0);
                    stateTime = 0;

                    // extra life remaining
                    if(GameLevel.livesLeft >= 0)
                    {
                        // A livesLeft of 0 still respawns; only a negative count ends play.
                        state = 0;
                    }

                    else
                    {
                        // out of lives
                        state = 7;
                    }
                }
                break;

            case 8:
                // fire spread shot group
                int shotCount = Config.twoPlayer ? GameLevel.maxBulletsB :
                                          GameLevel.maxBullets;

                // shotCount must be 1 to 3 because each row has three slots.
                if(groupCount < 30)
                {
                    int[] shotFrames = getShotFrames();
                    // Next volley waits 750 ms of idle time.
                    shotTimer = 750;

                    for(int i = 0; i < shotCount; i++)
                    {
                        // default single-shot angle
                        int centerAngle = (ProgressBar.maxWidth >> 1) + 4;

                        bullets[groupCount][i] = new Wheel(shotFrames, size, lane, 0, startY, 0);

                        // spread pattern offsets
                        switch(shotCount)
                        {
                            case 2:
                                if(i == 0)
                                {
                                    // With getWidth() 42 the offset is 42/7 - 1 = 5. With maxWidth
                                    // 100 the center is 54, so the two shots go to 59 and 49.
                                    centerAngle += frames[1].getWidth() / 7 - 1;
                                }
                                else if(i == 1)
                                {
                                    centerAngle -= frames[1].getWidth() / 7 - 1;
                                }

                                break;

                            case 3:
                                if(i == 1)
                                {
                                    // With three shots, shot 0 keeps the center and shots 1 and 2
                                    // take the offsets.
                                    centerAngle += frames[1].getWidth() / 7 - 1;
                                }
                                else if(i == 2)
                                {
                                    centerAngle -= frames[1].getWidth() / 7 - 1;
                                }
                                break;
                        }

                        bullets[groupCount][i].setAngle(centerAngle);
                    }

                    // Stored so rowCount walks this row by the count it was fired with, even after
                    // the maximum changes.
                    groupSizes[groupCount] = shotCount;
                    groupCount++;
                }
                else if(noneActive(bullets, 30))
                {
                    // recycle the pool once no shot is active
                    groupCount = 0;
                }

                state = 1;
                break;

            case 9:
                // player bomb attack
                int bombKind = 0;
                int ammoLeft   = Config.twoPlayer ? GameLevel.coinsB : GameLevel.coinsA;

                if(ammoLeft > 0)
                {
                    switch(level)
                    {
                        case 0:
                            // The last Wheel argument per level is 1 for level 0, 2 for level 1,
                            // and 0 otherwise.
                            bombKind        = 1;
                        break;

                        case 1:
                            bombKind        = 2;
                        break;

                        case 2:
                        break;
                    }

                    int[] bombFrames = getBombFrames();
                    cooldown = 1000;
                    // 100 coins use slot 0 and 1 coin uses slot 99; higher counts wrap round the
                    // same slots.
                    bombs[99 - (ammoLeft - 1) % 100][0] = new Wheel(bombFrames, size, 2, 0, startY - (depth >> 1), bombKind);

                    // center bomb lane
                    bombKind = (ProgressBar.maxWidth >> 1) + 4;

                    // bombKind is reused here as the launch angle, the same center value the
                    // spread shot uses.
                    bombs[99 - (ammoLeft - 1) % 100][0].setAngle(bombKind);

                    if(Config.twoPlayer)
                    {
                        GameLevel.coinsB--;
                    }
                    else
                    {
                        GameLevel.coinsA--;
                    }
                }

                state = 1;
                break;
        }

        // drone animation
        if(hasDrone)
        {
            drone.advance(deltaTime);
        }

        // special bomb animation
        if(bombActive)
        {
            // The bomb overlay runs independently of the state machine and ends after
            // frameTimes[13] ms.
            bombTime += deltaTime;
            if(bombTime <= frameTimes[13])
            {
                frames[13].advance(deltaTime);
            }

            else
            {
                bombTime = 0;
                frames[13].setFrame(0);
                bombActive   = false;
            }
        }

        // update all pooled bullets
        for(int i = 0; i < bullets.length; i++)
        {
            for(int j = 0; j < rowCount(i); j++)
            {
                if(bullets[i][j] != null)
                {
                    // Expired shots are nulled so render and shiftProjectiles skip them.
                    if(bullets[i][j].isRunning())
                    {
                        // advance active projectile
                        bullets[i][j].advance(deltaTime);
                    }
                    else
                    {
                        // remove expired projectile
                        bullets[i][j] = null;
                    }
                }
            }
        }

        // update all pooled bombs
        for(int i = 0; i < bombs.length; i++)
        {
            if(bombs[i][0] != null)
            {
                if(bombs[i][0].isRunning())
                {
                    // advance active projectile
                    bombs[i][0].advance(deltaTime);
                }
                else
                {
                    // remove expired projectile
                    bombs[i][0] = null;
                }
            }
        }
    }


    /**
     * Both branches yield groupSizes[group], so the result is always the stored size for that row.
     */
    public int rowCount(int group)
    {

        // a group keeps the shot count it was fired with
        int maxShots = Config.twoPlayer ?   GameLevel.maxBulletsB  :   GameLevel.maxBullets;

        if(groupSizes[group] != maxShots)
        {
            return groupSizes[group];
        }

        return maxShots;
    }


    /**
     * Returns false as soon as any shot in the first m rows is active, and true only when none is.
     */
    private boolean noneActive(Wheel[][] pool, int m)
    {
        for(int i = 0; i < m; i++)
        {
            for(int j = 0; j < rowCount(i); j++)
            {
                if(pool[i][j] != null && pool[i][j].isActive())
                {
                    return false;
                }
            }
        }

        return true;

    }

    /**
     * Moves running shots vertically by delta. For bullets it covers each row's columns below the
     * shot count that row was fired with, as rowCount does.
     */
    public static void shiftProjectiles(int delta)
    {
        if(bullets != null)
        {
            for(int i = 0; i < bullets.length; i++)
            {
                for(int j = 0; j < groupSizes[i]; j++)
                {
                    if(bullets[i][j] != null && bullets[i][j].isRunning())
                    {
                        bullets[i][j].timer += delta;
                    }
                }
            }
        }

        if(bombs != null)
        {
            for(int i = 0; i < bombs.length; i++)
            {
                if(bombs[i][0] != null && bombs[i][0].isRunning())
                {
                    bombs[i][0].timer += delta;
                }
            }
        }
    }

    public boolean collidesWith(Mover other)
    {
        int rw    = hitbox[0][2];
        int rh   = hitbox[0][3];
        // Overlap in x between this width and other.width, and other.startY strictly inside
        // this height. With rw 20 and startX 100 this spans 90 to 110, ends excluded.
        return startX + rw / 2 > other.startX - other.width / 2 && startX - rw / 2 < other.startX + other.width / 2 && startY + rh / 2 > other.startY && startY - rh / 2 < other.startY;
    }

    public static int groupCount;

    public static Wheel[][] bullets;

    public static int[] groupSizes;

    public int[] frameTimes;

    private int cooldown;

    public static Wheel[][] bombs;

    private boolean blinking;

    public boolean shielded;

    public boolean invulnerable;

    public boolean stunned;

    private int blinkTick;

    private int invulnTime;

    private boolean shieldOnStart;

    public int holdTime;

    public int stateTime;

    public int phaseTime;

    public static boolean fastScroll;


    private int bombTime;

    public static boolean bombActive;

    public int drift;

    public static boolean droneA;


    public static boolean droneB;

    public Sprite drone;

    public int[][] hitbox;

    public int lastX = 0;
    public int lastY = 0;

    private int shotTimer;
    public void render(Graphics g)
    {
        // render player projectiles first
        if(bullets != null)
        {
            // Projectiles are drawn first so the ship is painted over them. Wheels in state 6 are
            // skipped.
            for(int i = 0; i < bullets.length; i++)
            {
                for(int j = 0; j < rowCount(i); j++)
                {
                    if(bullets[i][j] == null ||  bullets[i][j].state  == 6)
                    {
                        continue;
                    }

                    bullets[i][j].paint(g);
                }
            }

            // Bombs are drawn only when bullets is non-null.
            for(int i = 0; i < bombs.length; i++)
            {
                if(bombs[i][0] == null ||  bombs[i][0].state  == 6)
                {
                    continue;
                }

                bombs[i][0].paint(g);
            }
        }

        // blink during invulnerability
        if(!blinking)
        {
            switch(state)
            {
                case 0:
                    frames[0].drawAt(startX , startY );
                    break;
                case 1:
                // States 8 and 9 last one tick, so they draw the idle frame. lastX and lastY are
                // recorded only for states 1, 8 and 9.
                case 8:
                case 9:
                    lastX = startX;
                    lastY  = startY;
                    frames[1].drawAt(startX , startY );
                    break;
                case 2:
                    frames[2].drawAt(startX , startY);
                    break;
                case 3:
                    frames[3].drawAt(startX , startY);
                    break;
                case 4:
                    // ramp-up frames then repeated frame
                    if(holdTime <= frameTimes[11])
                    {
                        frames[11].drawAt(startX , startY);
                    }

                    else
                    {
                        frames[4].drawAt(startX , startY);
                    }
                    break;

                case 5:
                    // ramp-up frames then repeated frame
                    if(holdTime <= frameTimes[12])
                    {
                        frames[12].drawAt(startX , startY);
                    }

                    else
                    {
                        frames[5].drawAt(startX , startY);
                    }
                    break;

                case 6:
                    frames[6].drawAt(startX , startY);
                    break;
            }
        }

        // draw drone
        boolean hasDrone = Config.twoPlayer ? droneB : droneA;
        // The drone and the bomb overlay are still drawn while blinking hides the ship.
        if(hasDrone)
        {
            drone.drawAt(startX , startY);
        }

        // draw special bomb sequence
        if(bombActive)
        {
            frames[13].drawAt(startX , startY);
        }
    }

    public void release()
    {
        // release cached animations
        if(frames != null)
        {
            // Frames are released before the array is dropped; null slots 7 to 9 are skipped.
            for(int i = 0; i < frames.length; i++)
            {
                if(frames[i] != null)
                {
                    frames[i].releaseFrames();
                }
            }
        }

        if(drone != null)
        {
            drone.releaseFrames();
        }

        // dispose all gameplay resources
        frames = null;
        pattern = null;
        size = 0;
        shotTimer = 0;
        // These are static, so clearing them empties the pools shared by every instance.
        groupCount = 0;
        bullets = null;
        frames = null;
        fastScroll = false;
        lane = 0;
        history = null;
        secondIcon = null;
        icon = null;
        spareP = 0;
        spareQ = 0;

        // runtime state reset
        cooldown = 0;
        bombs = null;
        blinking = false;
        shielded = false;
        invulnerable = false;
        blinkTick = 0;
        invulnTime = 0;
        shieldOnStart = false;
        bombActive = false;
        bombTime = 0;
    }

    public int[] getBombFrames()
    {
        int[] data = new int[4];

        int level = Config.twoPlayer ? GameLevel.difficultyB : GameLevel.difficultyA;

        // Level 1 supplies only the middle id with zeros on either side. data[3] is always 0.
        switch(level)
        {
            case 0:
                // level a
                data[0] = 65604;
                data[1] = 65602;

                 data[2] = 65605;
                break;

            case 1:
                // level b
                data[0] = 0;
                data[1] = 65606;
                data[2] = 0;
                break;

            default:
                data[0] = 65604;
                data[1] = 65602;
                data[2] = 65605;
                break;
        }

        return data;
    }

    public int[] getShotFrames()
    {
        int[] frameData = new int[4];

        switch(getLane())
        {
            case 1:
                // lane 1
                frameData[0] = 65579;
                frameData[1] = 65570;
                break;

            default:
                // fallback
                frameData[0] = 65579;
                frameData[1] = 65570;
                break;
        }

        return frameData;
    }

    public int getLane()
    {
        return lane;
    }
}

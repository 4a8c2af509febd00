/**
 * Stage sprite driven by a state machine: moves, fires bullet groups
 * and bombs, and updates them each tick.
 */
public final class LevelStage
extends Sprite
{
    /**
     * Scales the vertical placement in the constructor: a quarter of levelHeight (shifted left
     * once, then divided by 8) is taken off the renderer height.
     */
    public int   levelHeight;
    /**
     * Counts down in state 1 only while Flags.scrollDirty is set; a volley fires once it reaches
     * zero or below and PhasedSprite.reverse is false, and state 8 sets it back to 500 only when a
     * group is actually fired.
     */
    int           shotTimer;
    /**
     * Next free row in bullets; static, so it is shared by every instance. It rises by one per
     * volley, and when it reaches 30 it goes back to 0 only after every bullet is inactive.
     */
    public static int                   groupCount;
    /**
     * Static, and replaced by each constructor call, so a new stage drops any bullets from the
     * previous one.
     */
    public static PhasedSprite[][]      bullets;
    /**
     * Number of bullets fired into each row, so loops through rowCount never read past the slots
     * that row used.
     */
    private static int[]             groupSizes;
    Sprite2[]                          stageParts;
    /**
     * Chooses states 4 and 5 instead of 2 and 3 for movement, and leaving states 4 and 5 waits for
     * it to clear.
     */
    public static boolean             fastScroll;
    /**
     * laneIndex starts from the first entry, so fresh bullets use lane 1.
     */
    public int[]                             lanes = (new int[]
    {
        1, 2
    });
    public int              laneIndex;
    /**
     * Counts down on every state-1 tick and is set to 1000 when a bomb launches; a queued bomb
     * moves to state 9 only once it is zero or below.
     */
    int                fireCooldown;
    /**
     * One hundred rows of one slot each; a slot is chosen from the current coin count in state 9.
     */
    public static PhasedSprite[][]      bombs;
    /**
     * Flips every 75 ms while the warning blinks, and is forced false when the blink ends.
     */
    boolean            phaseActive;
    public boolean               warning;
    public boolean            canLaunch;
    /**
     * Latched by finish(); from then on, each pass from state 0 to state 1 raises the warning
     * again.
     */
    boolean              complete;
    /**
     * Kept within minus to plus barMaxWidth: update sends a value past one edge to the other edge.
     */
    public int                scrollX;
    public static boolean       shieldActive;
    /**
     * Indexed like stageParts; only entries 0, 6, 11, 12 and 13 are filled. Entry 10 is never
     * assigned, so it stays 0 and the wait in state 0 ends on the first tick with a positive
     * delta.
     */
    public int[]                  durations;
    /**
     * Time spent in state 4 or 5; it goes back to 0 when fastScroll clears, so the intro part
     * plays again next time.
     */
    public int                stateTimer;
    /**
     * Shared by state 0's part-0 animation and state 6's part-6 animation; each branch zeroes it
     * on exit so the other starts from 0.
     */
    private int              attackTimer;
    private int                waveTimer;
    int                blinkTimer;
    /**
     * Time part 13 has played while shieldActive; it resets together with the part when the shield
     * ends.
     */
    int               shakeTimer;
    /**
     * Total time the warning has blinked; past 3000 ms the warning ends.
     */
    int                 phaseTime;
    /**
     * Per-player flag picked by GameScreen.altMode; state 6 clears the current player's flag, and
     * while set the background sprite animates.
     */
    public static boolean     droneA;
    public static boolean           droneB;
    public Sprite2                background;
    /**
     * One row holding x, y, width and height of the background's first trigger; collidesWith uses
     * only the width and height.
     */
    private int[][]       frameBounds;

    /**
     * spriteIds needs at least eleven entries; entry 7 is never read, and entries go into
     * stageParts out of order (2 to slot 6, 3 to 6 into slots 2 to 5, 8 to 10 into slots 11 to
     * 13).
     */
    public LevelStage(int[] spriteIds, int levelHeight)
    {
        stageParts = new Sprite2[14];
        stageParts[0] = Frames.loadSprite(spriteIds[0]);
        stageParts[1] = Frames.loadSprite(spriteIds[1]);
        stageParts[6] = Frames.loadSprite(spriteIds[2]);
        stageParts[2] = Frames.loadSprite(spriteIds[3]);
        stageParts[3] = Frames.loadSprite(spriteIds[4]);
        stageParts[4] = Frames.loadSprite(spriteIds[5]);
        stageParts[5] = Frames.loadSprite(spriteIds[6]);
        stageParts[11] = Frames.loadSprite(spriteIds[8]);
        stageParts[12] = Frames.loadSprite(spriteIds[9]);
        stageParts[13] = Frames.loadSprite(spriteIds[10]);
        // Slots 7 to 10 stay null, and no state in update advances them.
        stageParts[7] = null;
        stageParts[8] = null;
        stageParts[9] = null;
        setSprite(stageParts[1]);
        height = spriteSizes[0][0x03];
        width = spriteSizes[0][0x02];
        // Same length as stageParts, so one index picks both a part and its duration.
        durations = (new int[0x0e]);
        durations[0] = stageParts[0].getDuration();
        durations[6] = stageParts[6].getDuration();
        durations[11] = stageParts[11].getDuration();
        durations[12] = stageParts[12].getDuration();
        durations[13] = stageParts[13].getDuration();
        // Starts at half the bar width, inside the range update wraps scrollX to.
        scrollX = ProgressBar.barMaxWidth >> 1;
        int difficulty, padding;
        if (GameScreen.altMode)
        {
            difficulty = GameSettings.difficultyB;
        }
        else
        {
            difficulty = GameSettings.difficultyA;
        }
        // Padding is 10 when the active difficulty is nonzero, otherwise 12.
        padding = (difficulty != 0) ? 10: 12;
        this.levelHeight = levelHeight;
        centerX = Renderer.getWidth() >> 1;
        // Shift binds after division here. Example: renderer height 480, levelHeight 160,
        // lanePadding 0, padding 12 gives 480 - 320/8 + 12 = 452.
        centerY = Renderer.getHeight() - (this.levelHeight << 1) / 8 + (Flags.lanePadding + padding);
        // Thirty groups of at most three bullets, so the slot count must stay at or below 3. There
        // are 100 single bomb slots.
        bullets = new PhasedSprite[30][3];
        groupSizes = new int[30];
        laneIndex = lanes[0];
        Frames.preload(spriteIds[2]);
        Frames.preload(spriteIds[0]);
        bombs = new PhasedSprite[100][1];
        background = Frames.loadSprite(0x2001c);
        // Static flag cleared so a new stage never begins with a shield animation still running.
        shieldActive = false;
        frameBounds = new int[1][4];
        // The background sprite must carry at least one trigger, or reading t[0] fails.
        Trigger[] t = background.getTriggers();
        frameBounds[0][0] = t[0].x;
        frameBounds[0][1] = t[0].y;
        frameBounds[0][2] = t[0].width;
        frameBounds[0][3] = t[0].height;
    }



    /**
     * False only in state 6, which finish() enters, and state 7, which state 6 enters when lives
     * drop below zero and which no case leaves.
     */
    public final boolean isRunning()
    {
        if ((state != 0x06) && (state != 0x07))
        {
            return true;
        }
        return false;
    }

    /**
     * Can be called from any state; the next update plays part 6 and then restarts at state 0 or
     * ends in state 7.
     */
    public final void finish()
    {
        state = 0x06;
        if (!complete)
        {
            complete = true;
        }
    }

    /**
     * Each tick runs in a fixed order: wrap scrollX, run the warning blink, take one step of the
     * state machine, animate the drone background and shield, then update or clear every bullet
     * and bomb. A state change takes effect on the next tick.
     */
    public final void update(int delta)
    {
    	int allInactive = 0;
    	int difficulty = 0;
        if (GameScreen.altMode)
        {
            difficulty = GameSettings.difficultyB;
        }
        else
        {
            difficulty = GameSettings.difficultyA;
        }
        boolean hasDrone;
        if (GameScreen.altMode)
        {
            hasDrone = droneB;
        }
        else
        {
            hasDrone = droneA;
        }
        if (scrollX > ProgressBar.barMaxWidth)
        {
            scrollX = -ProgressBar.barMaxWidth;
        }
        if (scrollX < -ProgressBar.barMaxWidth)
        {
            scrollX = ProgressBar.barMaxWidth;
        }
        // While this holds, the warning stays raised but its timers do not move; the 3000 ms
        // blink, about forty toggles at 75 ms, starts only after the condition clears.
        if (GameScreen.cheatActivated && canLaunch)
        {
            warning = true;
        }
        else if (warning)
        {
            phaseTime += delta;
            if (phaseTime <= 3000)
            {
                blinkTimer += delta;
                if (blinkTimer >= 75)
                {
                    blinkTimer = 0;
                    phaseActive = !phaseActive;
                }
            }
            else
            {
                warning = false;
                phaseTime = 0;
                phaseActive = false;
            }
        }
        
        PhasedSprite[][] rows;
        int[] ids;
        int i;
        int j;
        switch (state)
        {
        default:
            break;

        // Waits until waveTimer passes durations[10], then plays part 0 for durations[0] ms before
        // moving to state 1.
        case 0: // '\0'
            waveTimer += delta;
            if (waveTimer > durations[10])
            {
                attackTimer += delta;
                if (attackTimer <= durations[0])
                {
                    stageParts[0].advance(delta);
                }
                else
                {
                    attackTimer = 0;
                    waveTimer = 0;
                    state = 0x01;
                    // Rewinds part 0 so the next entry into state 0 replays it from the start.
                    stageParts[0].reset(0);
                    if (complete)
                    {
                        warning = true;
                    }
                }
            }
            break;

        case 1: // '\001'
            stageParts[1].advance(delta);
            // Left is checked first, so holding both directions moves left.
            if (Flags.movingLeft)
            {
                state = fastScroll ? 0x04 : 0x02;
            }
            else
            if (Flags.movingRight)
            {
                state = fastScroll ? 0x05 : 0x03;
            }
            // Later assignments win: a queued bomb overrides movement, and a due volley overrides
            // both.
            fireCooldown -= delta;
            // Each check overwrites state, so a due volley (state 8) wins over a bomb, which wins
            // over movement.
            if (Flags.fireQueued && fireCooldown <= 0)
            {
                state = 0x09;
            }
            if (Flags.scrollDirty)
            {
                shotTimer -= delta;
                if (shotTimer <= 0 && !PhasedSprite.reverse)
                {
                    state = 0x08;
                }
            }
            break;

        case 8: // '\b'
        	// Per-player bullets per volley; each row has three slots, so it must not go above 3.
        	int w = 0;
            if (GameScreen.altMode)
            {
                w = Flags.slotCountP2;
            }
            else
            {
                w = Flags.slotCountP1;
            }
            // Once all 30 groups are used, numbering restarts only after every bullet is inactive.
            // Until then nothing is fired, and since the cooldown was not reset, the next idle tick
            // retries.
            if (groupCount >= 30)
            {
            	// group slots are reused only once no bullet is active any more
            	rows = bullets;
            	allInactive = 1;
            	
                search:
                for (i = 0; i < 30; i++)
                {
                    for (j = 0; j < rowCount(i); j++)
                    {
                        if (rows[i][j] == null || !rows[i][j].isActive())
                        {
                            continue;
                        }
                        allInactive = 0;
                        break search;
                    }
                }

                if (allInactive != 0)
                {
                    groupCount = 0;
                }
            }
            else
            {
                // Only the first two ids are set; the other two stay 0.
                ids = new int[4];
                switch (laneIndex)
                {
                case 1: // '\001'
                    ids[0] = 0x0001004f;
                    ids[1] = 0x00010047;
                    break;

                default:
                    ids[0] = 0x0001004f;
                    ids[1] = 0x00010047;
                    break;
                }
                shotTimer = 500;
                
                for (i = 0; i < w; i++)
                {
                    // Every bullet starts near the bar centre. Example with w = 2 and part width
                    // 70: the offset is 70/7 - 1 = 9, so bullet 0 goes to base + 9 and bullet 1 to
                    // base - 9; with w = 3, bullet 0 stays centred.
                    int x = (ProgressBar.barMaxWidth >> 1) + 0x00000004;
                    bullets[groupCount][i] = new PhasedSprite(ids, laneIndex, centerY, 0);
                    switch (w)
                    {
                    case 1: // '\001'
                        break;

                    case 2: // '\002'
                        if (i == 0)
                        {
                            x = x + stageParts[1].getWidth() / 7 - 1;
                        }
                        else
                        if (i == 1)
                        {
                            x = x - stageParts[1].getWidth() / 7 + 1;
                        }
                        break;

                    case 3: // '\003'
                        if (i == 1)
                        {
                            x = x + stageParts[1].getWidth() / 7 - 1;
                        }
                        else
                        if (i == 2)
                        {
                            x = x - stageParts[1].getWidth() / 7 + 1;
                        }
                        break;
                    }
                    bullets[groupCount][i].restart(x);
                }
                // The size is stored per row, so later changes to the slot count do not change how
                // many slots rowCount reports for rows already fired.
                groupSizes[groupCount] = w;
                groupCount++;
            }
            state = 0x01;
            break;

        case 2: // '\002'
            stageParts[2].advance(delta);
            // Release of left is checked after this, so letting go returns to state 1 even while
            // fastScroll is set.
            if (fastScroll)
            {
                state = 0x04;
            }
            if (!Flags.movingLeft)
            {
                state = 0x01;
            }
            break;

        case 3: // '\003'
            stageParts[3].advance(delta);
            if (fastScroll)
            {
                state = 0x05;
            }
            if (!Flags.movingRight)
            {
                state = 0x01;
            }
            break;

        case 4: // '\004'
            stateTimer += delta;
            // Parts 11 and 12 play once as an intro; then parts 4 and 5 loop until fastScroll
            // clears.
            if (stateTimer <= durations[11])
            {
                stageParts[11].advance(delta);
            }
            else
            {
                stageParts[4].advance(delta);
            }
            if (!fastScroll)
            {
                stateTimer = 0;
                state = 0x01;
            }
            break;

        case 5: // '\005'
            stateTimer += delta;
            if (stateTimer <= durations[12])
            {
                stageParts[12].advance(delta);
            }
            else
            {
                stageParts[5].advance(delta);
            }
            if (!fastScroll)
            {
                stateTimer = 0;
                state = 0x01;
            }
            break;

        // Every tick in this state zeroes the shot count, sets the current player's slot count to
        // 1 and clears their drone flag, before part 6 plays for durations[6] ms.
        case 6: // '\006'
            attackTimer += delta;
            Flags.shotCount = 0;
            if (GameScreen.altMode)
            {
                Flags.slotCountP2 = 1;
            }
            else
            {
                Flags.slotCountP1 = 1;
            }
            if (GameScreen.altMode)
            {
                droneB = false;
            }
            else
            {
                droneA = false;
            }
            if (attackTimer <= durations[6])
            {
                stageParts[6].advance(delta);
            }
            else
            {
                stageParts[6].reset(0);
                attackTimer = 0;
                // Zero lives still respawns into state 0; only a negative count ends in state 7.
                if (Flags.lives >= 0)
                {
                    state = 0;
                }
                else
                {
                    state = 0x07;
                }
            }
            break;

        case 9: // '\t'
        	int coins = 0;
    		if (GameScreen.altMode)
            {
                // In altMode coinsP2 is spent, otherwise coinsP1.
                coins = Flags.coinsP2;
            }
            else
            {
                coins = Flags.coinsP1;
            }
        	
        	// With no coins nothing launches and fireCooldown stays as it was, so a bomb still
        	// queued is tried again on the next state-1 tick.
        	if (coins > 0) {
        		int kind = 0;
            	// Difficulty 0 gives kind 1, difficulty 1 gives kind 2, and any other value leaves
            	// kind 0.
            	switch (difficulty)
            	{
            	case 0: // '\0'
            		kind = 1;
            		break;

            	case 1: // '\001'
            		kind = 2;
            		break;
            	}
                ids = new int[4];
                
                switch (difficulty)
                {
                case 0: // '\0'
                	ids[0] = 0x00020015;
            		ids[1] = 0x00020013;
            		ids[2] = 0x00020016;
                    break;

                case 1: // '\001'
                	ids[0] = 0x00000000;
            		ids[1] = 0x0002001b;
            		ids[2] = 0x00000000;
                    break;

                default:
                	ids[0] = 0x00020015;
            		ids[1] = 0x00020013;
            		ids[2] = 0x00020016;
                    break;
                }
                fireCooldown = 1000;
                // Credits 1 to 100 map to slots 99 to 0; higher counts wrap round the same slots.
                int slot = 99 - (coins - 1) % 100;
                
                // Bombs start in lane 2 at centerY minus half the height, the stage's top edge.
                bombs[slot][0] = new PhasedSprite(ids, 0x02, centerY - (height >> 1), kind);
                j = (ProgressBar.barMaxWidth >> 1) + 0x00000004;
                bombs[slot][0].restart(j);
                if (GameScreen.altMode)
                {
                    Flags.coinsP2--;
                    state = 0x01;
                }
                else
                {
                    Flags.coinsP1--;
                }
        	}
            state = 0x01;
            break;

        case 7: // '\007'
            break;
        }
        if (hasDrone)
        {
            background.advance(delta);
        }
        // The shield part plays once for durations[13] ms, then is rewound and shieldActive clears
        // by itself.
        if (shieldActive)
        {
            shakeTimer += delta;
            if (shakeTimer <= durations[13])
            {
                stageParts[13].advance(delta);
            }
            else
            {
                shakeTimer = 0;
                stageParts[13].reset(0);
                shieldActive = false;
            }
        }
        
        // Finished bullets and bombs are nulled so their slots can be refilled.
        for (i = 0; i < bullets.length; i++)
        {
            // rowCount bounds this loop, so slots beyond the size fired for a row are not visited.
            for (j = 0; j < rowCount(i); j++)
            {
                if (bullets[i][j] == null)
                {
                    continue;
                }
                if (bullets[i][j].isRunning())
                {
                    bullets[i][j].update(delta);
                }
                else
                {
                    bullets[i][j] = null;
                }
            }
        }
        
        // Bombs get the same run-or-clear treatment as bullets; a null slot can be refilled by
        // state 9.
        for (i = 0; i < bombs.length; i++)
        {
            if (bombs[i][0] == null)
            {
                continue;
            }
            if (bombs[i][0].isRunning())
            {
                bombs[i][0].update(delta);
            }
            else
            {
                bombs[i][0] = null;
            }
        }
    }

    /**
     * Both branches yield groupSizes[index]; a group never fired reports 0, so loops skip it.
     */
    public static int rowCount(int index)
    {
    	int w = 0;
    	if (GameScreen.altMode)
        {
            w = Flags.slotCountP2;
        }
        else
        {
            w = Flags.slotCountP1;
        }
    	
        if (groupSizes[index] != w)
        {
            return groupSizes[index];
        }
        else
        {
            return w;
        }
    }

    /**
     * Horizontal test compares half-widths from both centres. The vertical test only checks that
     * the other sprite's centre lies strictly inside this stage's frame height: with centerY 400
     * and h 40, other.centerY must be between 380 and 420.
     */
    public final boolean collidesWith(Sprite other)
    {
        int w = frameBounds[0][2];
        int h = frameBounds[0][3];
        if (centerX + w / 2 > other.centerX - other.width / 2 && centerX - w / 2 < other.centerX + other.width / 2 && centerY + h / 2 > other.centerY && centerY - h / 2 < other.centerY)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
}

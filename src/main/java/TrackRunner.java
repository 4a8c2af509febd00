/**
 * Sprite that descends into place, sways sideways while dropping,
 * and can switch to an alternate animation set.
 */
public final class TrackRunner
extends Sprite
{
    /**
     * The x position shifted into the high 16 bits, then passed to setPosition.
     */
    int                packedX;
    /**
     * Sideways sway built up in motion 1 and added to xOffset and the scroll offset.
     */
    public int         offsetX;
    /**
     * Sway direction; motion 1 flips it every tuning[7] ms.
     */
    boolean          reversed;
    boolean              hidden;
    Sprite2[]            parts;
    Trigger              animation;
    /**
     * Descent in motion 0 runs from startOffset down to speed + startOffset.
     */
    int               startOffset;
    public int                speed;
    /**
     * yOffset where the descent ended; the drop phase measures from it.
     */
    int            resetPos;
    boolean       useAltSet;
    public static boolean altMode;
    public Sprite2[]  altParts;
    public int[]      partWidths;
    public int         phaseX;
    public int         phaseY;
    public Trigger           altAnimation;
    public static boolean sideMode;
    public int[]    tuning;
    public int          lane;
    boolean            bouncing;
    public boolean     visibleGroup;
    public int              timer;
    public int             elapsed;
    int            velocity;
    int            distance;
    /**
     * Durations indexed like parts; only slots that hold a loaded part get a value.
     */
    int[] partDelays = (new int[0x0a]);
    int              cooldown;
    public PhasedSprite[]       sprites;
    int              phaseTimer;
    private int 	    pauseTicks;

    /**
     * parts needs seven entries; entries 0, 2, 4 and 6 and extraPart must be non-null, entries 1
     * and 3 are used only as a pair, and entry 5 only when height is positive.
     */
    public TrackRunner(Sprite2[] parts, int kind, int family, int width, int motion, int health, int height, int mode, int group, Sprite2 extraPart)
    {
        this.parts = (new Sprite2[0x0a]);
        altParts = (new Sprite2[0x0a]);
        partWidths = (new int[0x0a]);
        this.parts[0x08] = parts[0x04];
        this.parts[0x00] = null;
        this.parts[0x01] = parts[0x00];
        this.parts[0x09] = parts[0x06];
        partDelays[0x09] = this.parts[0x09].getDuration();
        if (parts[0x01] != null && parts[0x03] != null)
        {
            this.parts[0x02] = parts[0x01];
            this.parts[0x07] = parts[0x03];
            partDelays[0x07] = this.parts[0x07].getDuration();
        }
        // animation and parts[3] are set only here, and tickAlt's normal branch reads both, so
        // that branch needs height above zero.
        if (height > 0)
        {
            this.parts[0x03] = parts[0x05];
            animation = this.parts[0x03].getTrigger(0);
            partDelays[0x03] = this.parts[0x03].getDuration();
        }
        this.parts[0x04] = parts[0x02];
        partDelays[0x04] = this.parts[0x04].getDuration();
        partDelays[0x08] = 0;
        this.parts[0x05] = extraPart;
        partDelays[0x05] = this.parts[0x05].getDuration();
        this.parts[0x06] = null;
        tuning = (new int[0x09]);
        tuning[0x00] = kind;
        tuning[0x01] = family;
        tuning[0x02] = width;
        tuning[0x03] = motion;
        tuning[0x04] = health;
        tuning[0x05] = height;
        tuning[0x06] = mode;
        tuning[0x08] = group;
        // tuning[7] becomes the period, in ms, of the sway and drop phases. It comes from the
        // primary table for motion 2, otherwise from the secondary table.
        int levelIndex = GameScreen.altMode ? Flags.stageIndexP2 : GameScreen.stageIndexP1;
        // Reads a per-level table chosen by motion. It must be nonzero, because motions 1 and 2
        // divide by it outside altMode.
        tuning[0x07] = motion == 0x02 ? (LevelData.primaryWidths[levelIndex]) : (LevelData.secondaryWidths[levelIndex]);
        
        // Kinds 1 to 11 cycle through 0, 2, 1 (1→0, 2→2, 3→1, 4→0 and so on). Every other
        // value, including 0, maps to 1.
        switch (kind)
        {
        default:
            this.lane = 0x01;
            break;

        case 0x01: // '\001'
            this.lane = 0;
            break;

        case 0x02: // '\002'
            this.lane = 0x02;
            break;

        case 0x03: // '\003'
            this.lane = 0x01;
            break;

        case 0x04: // '\004'
            this.lane = 0;
            break;

        case 0x05: // '\005'
            this.lane = 0x02;
            break;

        case 0x06: // '\006'
            this.lane = 0x01;
            break;

        case 0x07: // '\007'
            this.lane = 0;
            break;

        case 0x08: // '\b'
            this.lane = 0x02;
            break;

        case 0x09: // '\t'
            this.lane = 0x01;
            break;

        case 0x0a: // '\n'
            this.lane = 0;
            break;

        case 0x0b: // '\013'
            this.lane = 0x02;
            break;
        }
        sprites = (new PhasedSprite[0x0a]);
        setSprite(this.parts[0x01]);
        this.height = spriteSizes[0][0x03];
        this.width = spriteSizes[0][0x02];
    }

    /**
     * altMode or useAltSet chooses the alternate set; the size is copied from that set's trigger
     * before its part 3 advances.
     */
    public final void tickAlt(int delta)
    {
        if (altMode || useAltSet)
        {
            height = altAnimation.height;
            width = altAnimation.width;
            altParts[0x03].advance(delta);
        }
        else
        {
            height = animation.height;
            width = animation.width;
            parts[0x03].advance(delta);
        }
    }

    /**
     * motion selects the phase: 0 descend, 1 sway, 2 drop. Past either bar edge, xOffset wraps to
     * the opposite edge.
     */
    public final void tick(int motion, int dt)
    {
        if (xOffset > ProgressBar.barMaxWidth)
        {
            xOffset = -ProgressBar.barMaxWidth;
        }
        if (xOffset < -ProgressBar.barMaxWidth)
        {
            xOffset = ProgressBar.barMaxWidth;
        }
        switch (motion)
        {
        default:
            break;

        case 0: // '\0'
            // Example: speed 120, startOffset 10, elapsed 300 gives yOffset 120*300/600 + 10 = 70.
            // The check uses the value from the previous tick.
            if (yOffset < speed + startOffset)
            {
                yOffset = speed * elapsed / 600 + startOffset;
                // Addition binds before the shift, so the x sum is what moves into the high 16
                // bits.
                packedX = xOffset + Flags.scrollOffset << 16;
                setPosition(packedX);
            }
            else
            {
                elapsed = 0;
                resetPos = yOffset;
                // The next state comes from bouncing: 8 when set, else 1. elapsed restarts so the
                // drop phase measures from resetPos.
                state = bouncing ? 8 : 1;
            }
            break;

        case 1: // '\001'
        	distance += dt;
            pauseTicks += dt;
            // Every tuning[7] ms the sway turns round and the sprite moves down 15.
            if (pauseTicks >= tuning[7])
            {
                pauseTicks = 0;
                reversed = !reversed;
                yOffset += 15;
            }
            int step;
            if (GameScreen.altMode)
            {
                // Example: period 800 and distance 25 give step 2000/800 = 2. distance clears only
                // when step is positive, so time too short for one step carries over.
                step = distance * 80 / Flags.tiltAmount;
            }
            else
            {
                step = distance * 80 / (tuning[7]);
            }
            if (step > 0)
            {
                distance = 0;
            }
            offsetX = reversed ? offsetX - step : (offsetX + step);
            packedX = (xOffset + (Flags.scrollOffset) + offsetX) << 16;
            setPosition(packedX);
            break;

        case 2: // '\002'
        	if (GameScreen.altMode)
            {
                // Example: shakeAmount 1000 and elapsed 500 put the sprite 115 below resetPos;
                // outside altMode, tuning[7] is the divisor.
                yOffset = 230 * elapsed / Flags.shakeAmount + resetPos;
            }
            else
            {
            	yOffset = 230 * elapsed / (tuning[7]) + resetPos;
            }
            packedX = xOffset + Flags.scrollOffset << 16;
            setPosition(packedX);
            break;
        }
    }

    /**
     * False in states 5 and 6, while canAct below is false only in state 6.
     */
    public final boolean isActive()
    {
        if (state != 0x05 && state != 0x06)
        {
            return true;
        }
        return false;
    }

    public final boolean canAct()
    {
        if (state != 0x06)
        {
            return true;
        }
        return false;
    }
}

/**
 * Builds a multi-layer sprite from a template of frames and moves it through three motion phases.
 * The constructor fills a ten-slot frame table with matching draw priorities, stores its arguments
 * in `tuning`, picks a swing period by level and derives a lane from `kind`. `init` must run
 * before `advance`: it sets the base height and view height and clears the counters that the
 * motion phases read. `advance` either lowers the sprite linearly, sways it sideways while
 * stepping it down, or drops it from `startY`. Each phase passes a packed x to `updatePosition`.
 * `updateOffsets` refreshes size and animation from either the cached arrays or slot 3.
 */
public final class ScrollLayer extends OrbitSprite {

    Frame[] layers;
    public int[] tuning;
    public int frameIndex;
    public int lane;
    int tickCount;
    public int elapsed;
    int packedX;
    int startY;
    int baseY;
    public int viewHeight;

    // Move pattern
    int mode;
    private boolean looping;
    private int accumulator;
    boolean swingReverse;
    boolean paused;
    public boolean repeating;
    int distance;
    int pending;
    public int swingOffset;
    int[] priorities = new int[10];
    int[] sequence;

    public int[] cachedHeights;
    public int rowSpan;
    public int colSpan;

    // Cache flags
    public static boolean useCachedLayers;
    public static boolean useFastPath;
    boolean useAlt;

    // Cached sprites
    public Bullet[] sprites;
    public Frame[] cachedLayers;
    public int[] cachedSequence;

    public ScrollLayer(Frame[] template, int kind, int family, int scrollAmount,
                        int motion, int health, int framesSpacing, int extraX, int group,
                        Frame bulletBase) {
        layers = new Frame[10];
        cachedLayers = new Frame[10];
        cachedSequence = new int[10];

        // Template slots map onto fixed layer slots; `template[6]` must be non-null because its
        // priority is read at once.
        layers[8] = template[4];
        layers[0] = null;
        layers[1] = template[0];
        layers[9] = template[6];
        priorities[9] = layers[9].getPriority();

        // Slots 2 and 7 are filled only as a pair, so either both are set or both stay null.
        if (template[1] != null && template[3] != null) {
            layers[2] = template[1];
            layers[7] = template[3];
            priorities[7] = layers[7].getPriority();
        }

        // Slot 3 and `sequence` exist only when `framesSpacing` is positive, so the non-cached
        // branch of `updateOffsets` needs that.
        if (framesSpacing > 0) {
            layers[3] = template[5];
            sequence = layers[3].getFrameRect(0);
            priorities[3] = layers[3].getPriority();
        }

        layers[4] = template[2];
        priorities[4] = layers[4].getPriority();
        priorities[8] = layers[8].getPriority();

        layers[5] = bulletBase;
        priorities[5] = layers[5].getPriority();

        layers[6] = null;

        // Tuning
        tuning = new int[9];
        tuning[0] = kind;
        tuning[1] = family;
        tuning[2] = scrollAmount;
        tuning[3] = motion;
        tuning[4] = health;
        tuning[5] = framesSpacing;
        tuning[6] = extraX;
        tuning[8] = group;

        int level = Game.hardMode ? GameScreen.currentLevelHard : Game.currentLevel;
        // The swing period is chosen by level, with a separate table when motion is 2; in normal
        // mode it sets both the sway timing and the drop speed.
        tuning[7] = motion == 2 ? Game.altSwingTimes[level] : Game.swingTimes[level];

        // Lane
        lane = 1;
        // Kinds outside 1 to 11 keep the default lane 1; for example kind 7 gives lane 0 and kind
        // 8 gives lane 2.
        switch (kind) {
            case 2: case 5: case 8: case 11:
                lane = 2; break;
            case 3: case 6: case 9:
                lane = 1; break;
            case 1: case 4: case 7: case 10:
                lane = 0; break;
        }

        sprites = new Bullet[10];
        // Initial size is read from the first row of the inherited `matrix`, with index 3 as
        // height and 2 as width, after attaching slot 1.
        attachSprite(layers[1]);
        spriteHeight = matrix[0][3];
        width = matrix[0][2];
    }

    public final void init(int swing, int y, int h, boolean loop) {
        elapsed = 0;
        distance = 0;
        pending = 0;
        elapsed = 0;
        this.swing = swing;
        baseY = y - 20;
        // Per-level vertical offset
        if (Game.currentLevel == 19) baseY -= 25;
        if (Game.currentLevel == 15) baseY -= 90;
        if (Game.currentLevel == 13) baseY -= 80;
        if (Game.currentLevel == 11) baseY -= 20;
        if (Game.currentLevel == 10) baseY -= 60;
        if (Game.currentLevel == 7)  baseY -= 80;
        if (Game.currentLevel == 5)  baseY -= 20;
        if (Game.currentLevel == 3)  baseY -= 70;
        height = baseY;
        viewHeight = h;
        state = 0;
        looping = loop;
        tickCount = 0;
    }

    public final void updateOffsets(int delta) {
        if (useCachedLayers || useAlt) {
            spriteHeight = cachedHeights[3];
            width = cachedHeights[2];
            cachedLayers[3].animate(delta);
        } else {
            spriteHeight = sequence[3];
            width = sequence[2];
            layers[3].animate(delta);
        }
    }

    public final void advance(int motion, int delta) {
        // Swing wraps to the opposite bound, so with maxOffset 100 a swing of 101 becomes -100.
        if (swing > PowerGauge.maxOffset) swing = -PowerGauge.maxOffset;
        if (swing < -PowerGauge.maxOffset) swing = PowerGauge.maxOffset;

        switch (motion) {
            case 0: {
                // The bound is checked before the update, so one further call after height reaches
                // the bottom is needed to switch state. The height can pass the bottom once
                // elapsed exceeds 600.
                if (height < baseY + viewHeight) {
                    // Example: viewHeight 120 and elapsed 300 give baseY + 60.
                    height = baseY + (elapsed * viewHeight) / 600;
                    // The pixel x is shifted into the upper 16 bits before being handed to
                    // `updatePosition`.
                    packedX = (swing + GameScreen.scrollX) << 16;
                    super.updatePosition(packedX);
                    return;
                }
                elapsed = 0;
                startY = height;
                this.state = looping ? 8 : 1;
                return;
            }

            case 1: {
                distance += delta;
                accumulator += delta;
                // Each full period flips the sway direction and steps the sprite 15 lower.
                if (accumulator >= tuning[7]) {
                    accumulator = 0;
                    swingReverse = !swingReverse;
                    height += 15;
                }
                int move;
                if (Game.hardMode) {
                    // In hard mode the sway speed uses `hardSwingTime`, but the flip timing still
                    // uses tuning[7].
                    move = (distance * 100) / GameScreen.hardSwingTime;
                } else {
                    move = (distance * 100) / tuning[7];
                }
                // Distance is kept until it yields a whole step; with period 1000 and delta 5,
                // move stays 0 until distance reaches 10.
                if (move > 0) distance = 0;
                swingOffset = swingReverse ? (swingOffset - move) : (swingOffset + move);
                packedX = (swing + GameScreen.scrollX + swingOffset) << 16;
                super.updatePosition(packedX);
                return;
            }

            case 2: {
                if (Game.hardMode) {
                    height = 230 * elapsed / GameScreen.hardDropTime + startY;
                } else {
                    // The drop covers 230 per period; for example period 1000 and elapsed 500 give
                    // startY + 115.
                    height = 230 * elapsed / tuning[7] + startY;
                }
                packedX = (swing + GameScreen.scrollX) << 16;
                super.updatePosition(packedX);
                return;
            }
        }
    }

    public final boolean isActive() {
        // States 5 and 6 count as inactive, while only state 6 counts as finished.
        return state != 5 && state != 6;
    }

    public final boolean isNotFinished() {
        return state != 6;
    }
}

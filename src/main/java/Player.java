public final class Player extends Entity
{
    boolean shieldOnStart;
    Animation[] animations;
    public static Bullet[][] formations;
    public static Bullet[][] missiles;
    private static int[] groupSizes;
    int delay;
    int shieldTime;
    public int variant;
    public Animation body;
    private int idleTime;
    private int phaseTime;
    int blinkTimer;
    int cooldownTimer;
    public boolean shielded;
    boolean blink;
    public int size;
    public static boolean fastScroll;
    public static boolean wasHit;
    int flashTime;
    public int offset;
    private int[][] hitbox;
    public static boolean droneB;
    public static boolean droneA;
    public int[] framePattern;
    public int[] durations;
    public static int groupCount;
    public int stateTime;
    public boolean canShield;
    
    /**
     * States 6 and 7 both count as not alive, so a player in the retreat animation is already
     * treated as out of play.
     */
    public final boolean isAlive() {
        return super.state != 6 && super.state != 7;
    }

    /**
     * The animation slots follow state numbers: 0 for entry, 1 for idle, 2 and 3 for walking, 4
     * and 5 for walking in fast scroll, 6 for retreat, and 11 and 12 for the lead-in of 4 and 5.
     * animationIds[7] is never read.
     */
    public Player(final int[] animationIds, final int size) {
        super();
        this.animations = new Animation[14];
        this.framePattern = new int[] { 1, 2 };
        this.animations[0] = OptionStore.loadAnimation(animationIds[0]);
        this.animations[1] = OptionStore.loadAnimation(animationIds[1]);
        this.animations[6] = OptionStore.loadAnimation(animationIds[2]);
        this.animations[2] = OptionStore.loadAnimation(animationIds[3]);
        this.animations[3] = OptionStore.loadAnimation(animationIds[4]);
        this.animations[4] = OptionStore.loadAnimation(animationIds[5]);
        this.animations[5] = OptionStore.loadAnimation(animationIds[6]);
        this.animations[11] = OptionStore.loadAnimation(animationIds[8]);
        this.animations[12] = OptionStore.loadAnimation(animationIds[9]);
        this.animations[7] = null;
        this.animations[8] = null;
        this.animations[9] = null;
        this.setAnimation(this.animations[1]);
        super.height = Entity.sizeTable[0][3];
        super.width = Entity.sizeTable[0][2];
        (this.durations = new int[14])[0] = this.animations[0].getDuration();
        this.durations[6] = this.animations[6].getDuration();
        this.durations[11] = this.animations[11].getDuration();
        this.durations[12] = this.animations[12].getDuration();
        // The offset starts halfway into its range. update() wraps it between -offsetLimit and
        // +offsetLimit.
        this.offset = Config.offsetLimit >> 1;
        final int mode = GameScreen.classicMode ? Device.primaryMode : Device.secondaryMode;
        final int groundOffset;
        if (mode == 0) {
            groundOffset = 17;
        }
        else {
            groundOffset = 15;
        }
        this.size = size;
        super.x = (GameApi.getWidth() >> 1);
        // For example, size 64 lifts the player by 128 / 8 = 16 pixels, before the ground line and
        // the mode-specific 15 or 17 are added.
        super.y = GameApi.getHeight() - (this.size << 1) / 8 + GameState.groundY + groundOffset;
        // Both pools are static, so building a new Player discards every bullet still in flight.
        Player.formations = new Bullet[30][3];
        Player.groupSizes = new int[30];
        this.variant = this.framePattern[0];
        OptionStore.preload(animationIds[2]);
        OptionStore.preload(animationIds[0]);
        Player.missiles = new Bullet[100][1];
        this.body = OptionStore.loadAnimation(65627);
        Player.wasHit = false;
        this.hitbox = new int[1][4];
        final Rect[] bounds = this.body.getBounds();
        this.hitbox[0][0] = bounds[0].x;
        this.hitbox[0][1] = bounds[0].y;
        this.hitbox[0][2] = bounds[0].width;
        this.hitbox[0][3] = bounds[0].height;
    }
    
    /**
     * Once retreat has been started, every later entry (state 0 ending) turns the shield on.
     */
    public final void startRetreat() {
        super.state = 6;
        if (!this.shieldOnStart) {
            this.shieldOnStart = true;
        }
    }
    
    public final void update(final int delta) {
        final int mode = GameScreen.classicMode ? Device.primaryMode : Device.secondaryMode;
        final boolean animating = GameScreen.classicMode ? Player.droneB : Player.droneA;
        // The offset wraps to the opposite end instead of being clamped, so a value just past
        // either limit reappears at the other side.
        if (this.offset > Config.offsetLimit) {
            this.offset = -Config.offsetLimit;
        }
        if (this.offset < -Config.offsetLimit) {
            this.offset = Config.offsetLimit;
        }
        // With the cheat on, the shield stays up and its timer is never advanced. Otherwise it
        // lasts 3000 ms and toggles blink every 75 ms, which is about 40 toggles.
        if (GameScreen.cheatActivated && this.canShield) {
            this.shielded = true;
        }
        else if (this.shielded) {
            this.shieldTime += delta;
            if (this.shieldTime <= 3000) {
                this.blinkTimer += delta;
                if (this.blinkTimer >= 75) {
                    this.blinkTimer = 0;
                    this.blink = !this.blink;
                }
            }
            else {
                this.shielded = false;
                this.shieldTime = 0;
                this.blink = false;
            }
        }
        switch (super.state) {
            case 0: {
                this.idleTime += delta;
                // The player waits in state 0 until idleTime passes durations[10], then plays the
                // entry animation for durations[0] before control starts in state 1.
                if (this.idleTime > this.durations[10]) {
                    this.phaseTime += delta;
                    if (this.phaseTime <= this.durations[0]) {
                        this.animations[0].update(delta);
                        break;
                    }
                    this.phaseTime = 0;
                    this.idleTime = 0;
                    super.state = 1;
                    this.animations[0].setFrame(0);
                    if (this.shieldOnStart) {
                        this.shielded = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                this.animations[1].update(delta);
                if (GameState.leftHeld) {
                    // Fast scroll takes priority over plain walking, so holding a direction in
                    // fast scroll goes straight to state 4 or 5.
                    super.state = (Player.fastScroll ? 4 : 2);
                }
                else if (GameState.rightHeld) {
                    super.state = (Player.fastScroll ? 5 : 3);
                }
                this.delay -= delta;
                // These checks run after the direction checks, so a missile (9) or a shot group
                // (8) overrides the walking state chosen above in the same tick. A shot group is
                // checked last and wins over a missile.
                if (GameState.readyToFire && this.delay <= 0) {
                    super.state = 9;
                }
                if (GameState.timerActive) {
                    this.cooldownTimer -= delta;
                    if (this.cooldownTimer <= 0 && !Bullet.stopped) {
                        super.state = 8;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                this.animations[2].update(delta);
                if (Player.fastScroll) {
                    super.state = 4;
                }
                if (!GameState.leftHeld) {
                    super.state = 1;
                    break;
                }
                break;
            }
            case 3: {
                this.animations[3].update(delta);
                if (Player.fastScroll) {
                    super.state = 5;
                }
                if (!GameState.rightHeld) {
                    super.state = 1;
                    break;
                }
                break;
            }
            case 4: {
                this.stateTime += delta;
                // The lead-in animation plays once for its duration, then the looping fast-scroll
                // animation takes over until fast scroll stops.
                if (this.stateTime <= this.durations[11]) {
                    this.animations[11].update(delta);
                }
                else {
                    this.animations[4].update(delta);
                }
                if (!Player.fastScroll) {
                    this.stateTime = 0;
                    super.state = 1;
                    break;
                }
                break;
            }
            case 5: {
                this.stateTime += delta;
                if (this.stateTime <= this.durations[12]) {
                    this.animations[12].update(delta);
                }
                else {
                    this.animations[5].update(delta);
                }
                if (!Player.fastScroll) {
                    this.stateTime = 0;
                    super.state = 1;
                    break;
                }
                break;
            }
            case 6: {
                this.phaseTime += delta;
                // Dying resets the shot count of the active side to 1, so every new life begins
                // with single shots.
                GameState.resetCounter = 0;
                if (GameScreen.classicMode) {
                    GameState.leftIndex = 1;
                }
                else {
                    GameState.rightIndex = 1;
                }
                if (GameScreen.classicMode) {
                    Player.droneB = false;
                }
                else {
                    Player.droneA = false;
                }
                // The retreat animation plays for durations[6]. After that the player re-enters
                // (state 0) while GameState.remaining is zero or more, and ends in state 7 once it
                // goes negative.
                if (this.phaseTime <= this.durations[6]) {
                    this.animations[6].update(delta);
                    break;
                }
                this.animations[6].setFrame(0);
                this.phaseTime = 0;
                if (GameState.remaining >= 0) {
                    super.state = 0;
                    break;
                }
                super.state = 7;
                break;
            }
            case 8: {
                final int shotCount = GameScreen.classicMode ? GameState.leftIndex : GameState.rightIndex;
                // All 30 group slots have been used. No new group is fired until every bullet in
                // them has gone inactive, and only then does groupCount start again from 0.
                if (Player.groupCount >= 30) {
                    // All group slots are used: start over once no formation bullet is active any more
                    final Bullet[][] formations = Player.formations;
                    boolean allInactive = true;
                // The labelled break leaves both loops at the first active bullet it finds,
                // because one is enough to keep the pool blocked.
                search:
                    for (int group = 0; group < 30; ++group) {
                        for (int slot = 0; slot < groupSizeAt(group); ++slot) {
                            if (formations[group][slot] != null && formations[group][slot].isActive()) {
                                allInactive = false;
                                break search;
                            }
                        }
                    }
                    if (allInactive) {
                        Player.groupCount = 0;
                    }
                }
                else {
                    final int[] spriteIds = new int[4];
                    switch (this.variant) {
                        case 1: {
                            spriteIds[0] = 65597;
                            spriteIds[1] = 65590;
                            break;
                        }
                        default: {
                            spriteIds[0] = 65597;
                            spriteIds[1] = 65590;
                            break;
                        }
                    }
                    // This sets the wait in state 1 before the next group can be fired, which is
                    // 500 ms.
                    this.cooldownTimer = 500;
                    for (int i = 0; i < shotCount; ++i) {
                        // The shot count is the number of bullets placed side by side. Every
                        // bullet starts at the centre of the offset range plus 4.
                        int bulletX = (Config.offsetLimit >> 1) + 4;
                        Player.formations[Player.groupCount][i] = new Bullet(spriteIds, this.variant, super.y, 0);
                        // With 2 shots the pair is spread symmetrically. With 3 shots slot 0 stays
                        // centred and slots 1 and 2 go to either side. For example, an idle width
                        // of 70 gives a spread of 70 / 7 - 1 = 9, so the bullets sit at +9 and -9.
                        switch (shotCount) {
                            case 2: {
                                if (i == 0) {
                                    bulletX += this.animations[1].getWidth() / 7 - 1;
                                    break;
                                }
                                if (i == 1) {
                                    bulletX -= this.animations[1].getWidth() / 7 - 1;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                if (i == 1) {
                                    bulletX += this.animations[1].getWidth() / 7 - 1;
                                    break;
                                }
                                if (i == 2) {
                                    bulletX -= this.animations[1].getWidth() / 7 - 1;
                                    break;
                                }
                                break;
                            }
                        }
                        Player.formations[Player.groupCount][i].setX(bulletX);
                    }
                    // The size of each group is recorded so the scans below only visit slots that
                    // were filled for that group.
                    Player.groupSizes[Player.groupCount] = shotCount;
                    ++Player.groupCount;
                }
                super.state = 1;
                break;
            }
            case 9: {
                final int remainingMissiles = GameScreen.classicMode ? GameState.bonusA : GameState.bonusB;
                if (remainingMissiles <= 0) {
                    super.state = 1;
                    break;
                }
                int missileKind = 0;
                switch (mode) {
                    case 0: {
                        missileKind = 1;
                        break;
                    }
                    case 1: {
                        missileKind = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final int[] missileSprites = new int[4];
                final int spriteMode = GameScreen.classicMode ? Device.primaryMode : Device.secondaryMode;
                switch (spriteMode) {
                    case 0: {
                        missileSprites[0] = 65625;
                        missileSprites[1] = 65623;
                        missileSprites[2] = 65626;
                        break;
                    }
                    case 1: {
                        missileSprites[0] = 0;
                        missileSprites[1] = -1;
                        missileSprites[2] = 0;
                        break;
                    }
                    default: {
                        missileSprites[0] = 65625;
                        missileSprites[1] = 65623;
                        missileSprites[2] = 65626;
                        break;
                    }
                }
                // This sets the wait in state 1 before another missile can be launched, which is
                // 1000 ms.
                this.delay = 1000;
                // The missile slot is counted from the end of the pool. 100 remaining gives slot
                // 0, and 1 remaining gives slot 99; counts above 100 wrap round the same slots.
                Player.missiles[99 - (remainingMissiles - 1) % 100][0] = new Bullet(missileSprites, 2, super.y - (this.height >> 1), missileKind);
                final int missileX = (Config.offsetLimit >> 1) + 4;
                Player.missiles[99 - (remainingMissiles - 1) % 100][0].setX(missileX);
                if (GameScreen.classicMode) {
                    --GameState.bonusA;
                }
                else {
                    --GameState.bonusB;
                }
                super.state = 1;
                break;
            }
        }
        if (animating) {
            this.body.update(delta);
        }
        if (Player.wasHit) {
            this.flashTime += delta;
            this.flashTime = 0;
            Player.wasHit = false;
        }
        // Dead bullets are nulled so their slots can be reused. Only slots inside each group's
        // recorded size are visited.
        for (int group = 0; group < Player.formations.length; ++group) {
            for (int slot = 0; slot < groupSizeAt(group); ++slot) {
                if (Player.formations[group][slot] != null) {
                    if (Player.formations[group][slot].isAlive()) {
                        Player.formations[group][slot].update(delta);
                    }
                    else {
                        Player.formations[group][slot] = null;
                    }
                }
            }
        }
        for (int index = 0; index < Player.missiles.length; ++index) {
            if (Player.missiles[index][0] != null) {
                if (Player.missiles[index][0].isAlive()) {
                    Player.missiles[index][0].update(delta);
                }
                else {
                    Player.missiles[index][0] = null;
                }
            }
        }
    }
    
    public static int groupSizeAt(final int group) {
        final int shotCount = GameScreen.classicMode ? GameState.leftIndex : GameState.rightIndex;
        return (Player.groupSizes[group] == shotCount) ? shotCount : Player.groupSizes[group];
    }
    
    public final boolean collidesWith(final Entity entity) {
        final int hitWidth = this.hitbox[0][2];
        final int hitHeight = this.hitbox[0][3];
        // Horizontally, the two half-widths must overlap. Vertically, only the entity's y point is
        // tested against this hitbox, so the entity's height is ignored.
        return super.x + hitWidth / 2 > entity.x - entity.width / 2 && super.x - hitWidth / 2 < entity.x + entity.width / 2 && super.y + hitHeight / 2 > entity.y && super.y - hitHeight / 2 < entity.y;
    }
}

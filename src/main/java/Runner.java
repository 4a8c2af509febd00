/*
 * Drives one animated actor along a rotated path, using a state machine stored in the inherited
 * `state` field. Values 0 to 8 select rising, running, the slot 3, 4, 5, 7 and 8 animations, and
 * 6, which means out of play. The constructor fills the normal sprite set, and `setup` fills a
 * second set; the static `altMode` flag then picks that set for every instance until `tickPhase`
 * turns it off. `configure` resets timing and position before play. `update` is called each frame,
 * then `paint`, and `release` must come last because it nulls the sprite and particle arrays.
 * Positions come from `updateMotion`, which feeds `rotatePosition` an angle plus scroll value
 * shifted left by 16 bits.
 */
import javax.microedition.lcdui.Graphics;

public class Runner extends Mover
{
  /**
   * The distance the rise in motion 0 starts from, and its target offset; it is set by
   * `configure`.
   */
  private int baseDistance = 0;
  
	/**
	 * Indexes: 0 kind, 1 family, 2 type, 3 motion mode passed to `updateMotion`, 4 health, 5
	 * alpha, 6 beta, 7 time divisor from the rate table, 8 group.
	 */
	public int []   tuning;
  
  public int   lane = 0;
  /**
   * Counts down in lane logic. It starts at 0, so the first `updateLane` call fires at once, and
   * each firing reloads it to 4000 ms.
   */
  private int    spawnTimer = 0;
  public int    jumpHeight = 0;
  
  public int  totalTime = 0;
  private int   accumTicks = 0;
  private int    groundY = 0;
  
  public boolean overlayActive = false;
  /**
   * Keeps state 3 on the alternate sprite path until its animation ends, even if `altMode` turns
   * off partway through.
   */
  private boolean airborne = false;
  /**
   * Static, so `setup` on any instance switches every instance to its alternate sprites.
   */
  public static boolean altMode = false;
  public int elapsed = 0;
  
  private int mapOffset = 0;
  public int offset = 0;
  private boolean flipped = false;
  
  public boolean looping = false;
  
  /**
   * Play lengths of the alternate sprite slots; they are filled by `setup`.
   */
  public int[]      frameDurations = new int[10];
  public int frameTimer;
  
  public int overlayTime = 0;
  /**
   * Play lengths of the normal sprite slots, indexed like `normalSprites`.
   */
  private int []   stateDurations = new int[10];
  
  private int[] baseTable;
  
  public int[] altTable;
  
  public Sprite[] altSprites = new Sprite[10];
  private Sprite[] normalSprites = new Sprite[10];
  
  private boolean alternate;

  private int stateTime = 0;
  
  public Wheel[] particles;
  
  private int   particleIndex = 0;
  
  /**
   * Static and shared: set when a state 4 animation ends while the level's HUD is empty, and
   * cleared by `release`.
   */
  public static boolean finished;
  
  public Runner( Sprite[] sprites, int kind, int family, int type, int motion, int health, int alpha, int beta, int group, Sprite landingSprite)
  {
    // Slot numbers follow the state they are drawn in: 1 running, 2 the state 2 pose, 3, 4, 5, 7
    // and 8 their own states, and 9 the overlay. Slots 0 and 6 stay empty.
    normalSprites[8] = sprites[4];
    
    normalSprites[0] = null;
    normalSprites[1] = sprites[0];
    normalSprites[9] = sprites[6];
    // The slot-9 overlay plays once for this many ms whenever `overlayActive` is set.
    stateDurations[9] = normalSprites[9].getDuration();
    
    // The state 2 pose and the state 7 transition are loaded only as a pair.
    if (sprites[1] != null && sprites[3] != null)
    {
      normalSprites[2] = sprites[1];
      normalSprites[7] = sprites[3];
      stateDurations[7] = normalSprites[7].getDuration();
    }
    
    if (alpha > 0)
    {
      normalSprites[3] = sprites[5];
      // The frame rect taken here sets the collision size while state 3 plays.
      baseTable = normalSprites[3].getRect(0);
      stateDurations[3] = normalSprites[3].getDuration();
    }
    
    normalSprites[4] = sprites[2];
    stateDurations[4] = normalSprites[4].getDuration();
    
    // A zero length means state 8 ends on the first update with a positive `dt`, moving straight
    // to state 1.
    stateDurations[8] = 0;
    
    normalSprites[5] = landingSprite;
    stateDurations[5] = normalSprites[5].getDuration();
    
    normalSprites[6] = null;
    
    tuning = new int[9];
    
    tuning[0] = kind;
    tuning[1] = family;
    tuning[2] = type;
    tuning[3] = motion;
    tuning[4] = health;
    tuning[5] = alpha;
    tuning[6] = beta;
    tuning[8] = group;
    
    int stage = Config.twoPlayer ? GameLevel.stageA : Config.currentLevel;
    // In two-player mode the stage comes from `GameLevel`. Motion 2 takes its divisor from the
    // high table, and every other mode takes it from the low table.
    tuning[7] = motion == 2 ? GameCanvas.rateTableHigh[stage] : GameCanvas.rateTableLow[stage];
    
    lane = laneFor(kind);
    
    particles = new Wheel[10];
    
    // The starting collision size comes from the running sprite's first bounds.
    setBoundsFrom(normalSprites[1]);
    
    depth = bounds[0][3];
    width = bounds[0][2];
  }
  
  /**
   * Loads alternate sprites for the given index and variant and starts both the alternate phase
   * and the overlay. `tickPhase` later turns the alternate phase off.
   */
  public void setup(int index, int variant)
  {
    altMode = true;
    
    elapsed = 0;
    
    Sprite[] sprites = GameLevel.buildCells(index, tuning[2], variant);
    
    altSprites[8] = sprites[6];
    
    altSprites[0] = null;
    altSprites[1] = sprites[0];
    
    if (sprites[1] != null && sprites[3] != null)
    {
      altSprites[2] = sprites[1];
      altSprites[7] = sprites[3];
      frameDurations[7] = altSprites[7].getDuration();
    }
    
    // A variant of 0 leaves `altSprites[3]` unset; state 3 then falls through to the landing
    // state.
    if (variant != 0)
    {
      altSprites[3] = sprites[5];
      altTable = Sprite.findRect(Sprite.getFrame(altSprites[3].getFrames(), 0), 0);
      frameDurations[3] = altSprites[3].getDuration();
    }
    
    altSprites[4] = sprites[2];
    frameDurations[4] = altSprites[4].getDuration();

    frameDurations[8] = altSprites[8].getDuration();
    
    altSprites[5] = null;
    altSprites[6] = null;
    
    overlayActive = true;
  }
  
  public void tickPhase(int dt)
  {
    elapsed += dt;
  
    int phaseLimit = 4000;
  
    // The alternate phase lasts 4000 ms of this instance's updates, but it is held for as long as
    // the actor stays in state 3.
    if (elapsed >= phaseLimit && state != 3)
    {
      altMode = false;
      elapsed = 0;
    }
  }
  
  
  
  public void configure(int startAngle, int baseY, int jump, int spare, boolean looped)
  {
    // Clearing `totalTime` makes the motion 0 rise start from `baseDistance`.
    totalTime = 0;
    accumTicks = 0;
    stateTime = 0;
    totalTime = 0;
    
    angle = startAngle;
    baseDistance = baseY - 0;
    
    if (Config.currentLevel == Config.MAX_LEVELS - 1)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 18)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 17)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 16)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 15)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 14)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 13)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 12)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 11)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 10)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 9)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 8)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 7)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 6)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 5)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 4)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 3)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 2)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 1)
    {
      baseDistance -= 0;
    }
    
    if (Config.currentLevel == 0)
    {
      baseDistance -= 0;
    }
    
    distance = baseDistance;
    
    jumpHeight = jump;
    
    // State 0 is the rise, which `updateMotion` ends by moving to state 8 or 1.
    state = 0;
    
    looping = looped;
    
    spawnTimer = 0;
  }
  
  /**
   * Maps a kind to a lane: 1, 4, 7, 10 give 0; 2, 5, 8, 11 give 2; anything else gives 1.
   * updateLane acts only on lanes 1 and 2.
   */
  public int laneFor(int kind)
  {
    switch (kind)
    {
      case 1:
      case 4:
      case 7:
      case 10:
        return 0;
        
      case 2:
      case 5:
      case 8:
      case 11:
        return 2;
      
      case 3:
      case 6:
      case 9:
      default:
        return 1;
    }
  }
  
  public void update(int dt)
  {
    // `totalTime` drives the position formulas of motions 0 and 2 and is reset only when the rise
    // ends or `configure` runs.
    totalTime += dt;
    
    if (altMode)
    {
      tickPhase(dt);
    }
    
    // The overlay and particles keep updating even after the actor leaves play.
    if (overlayActive)
    {
      overlayTime += dt;
      
      if (overlayTime <= stateDurations[9])
      {
        normalSprites[9].setTime(overlayTime);
      }
      else
      {
        overlayTime = 0;
        
        overlayActive = false;
        
        normalSprites[9].setFrame(0);
      }
    }
    
    for (int i = 0; i < particles.length; i++)
    {
      if (particles[i] != null)
      {
        if (particles[i].isRunning())
        {
          particles[i].advance(dt);
        }
        else
        {
          // Finished particles are removed here, which frees their slots for display only;
          // `particleIndex` is not moved back.
          particles[i] = null;
        }
      }
    }
    
    if (!isInPlay())
    {
      return;
    }
    
    switch (state)
    {
      case 0:
      {
        if (isActive())
        {
          if (altMode)
          {
            altSprites[1].advance(dt);
          }
          else
          {
            normalSprites[1].advance(dt);
          }
          
          // State 0 always uses the rise motion, whatever motion mode `tuning[3]` holds.
          updateMotion(0, dt);
        }
        break;
      }
      
      case 1:
      case 2:
      {
        if (isActive())
        {
          if (altMode)
          {
            altSprites[1].advance(dt);
          }
          else
          {
            normalSprites[1].advance(dt);
          }
          
          // Lane behaviour, such as spawning or switching pose, runs only while `distance` is
          // positive.
          if (distance > 0)
          {
            updateLane(dt, lane);
          }
          
          updateMotion(tuning[3], dt);
        }
        break;
      }
      
      case 3:
      {
        if (altMode || airborne)
        {
          if (altSprites[3] != null)
          {
            // The alternate path uses `frameTimer` against the alternate length, and the normal
            // path below uses `stateTime` against the normal length.
            frameTimer += dt;
            
            if (frameTimer <= frameDurations[3])
            {
              airborne = true;
              
              updatePosition(dt);
              
              updateMotion(tuning[3], dt);
            }
            else
            {
              airborne = false;
              frameTimer = 0;
              state = 6;
              altSprites[3].setFrame(0);
            }
          }
          else
          {
            // Without an alternate state 3 sprite, the actor goes straight to the landing
            // animation.
            state = 5;
          }
        }
        else
        {
          stateTime += dt;
          
          if (stateTime <= stateDurations[3])
          {
            updatePosition(dt);
            
            updateMotion(tuning[3], dt);
          }
          else
          {
            stateTime = 0;
            state = 6;
            normalSprites[3].setFrame(0);
          }
        }
        break;
      }
      
      case 4:
      {
        if (isActive())
        {
          stateTime += dt;
          
          if (stateTime <= stateDurations[4])
          {
            normalSprites[4].setTime(stateTime);
            
            updateMotion(tuning[3], dt);
          }
          else
          {
            stateTime = 0;
            
            // `finished` is only ever set here and never cleared outside `release`.
            if (GameLevel.isHudEmpty())
            {
              finished = true;
            }
            
            state = 6;
          }
        }
        break;
      }
      
      case 5:
      {
        stateTime += dt;
        
        if (stateTime <= stateDurations[5])
        {
          normalSprites[5].setTime(stateTime);
        }
        else
        {
          stateTime = 0;
          
          state = 6;
        }
        
        // Motion keeps running during landing, so the actor still moves while this animation
        // plays.
        updateMotion(tuning[3], dt);
        
        break;
      }
      
      case 7:
      {
        if (isActive())
        {
          stateTime += dt;
          
          if (stateTime <= stateDurations[7])
          {
            if (altMode)
            {
              altSprites[7].advance(dt);
            }
            else
            {
              normalSprites[7].advance(dt);
            }
          }
          else
          {
            stateTime = 0;
            
            // Each completed transition alternates the pose it lands in: the first lands in state
            // 2, the next in 1, and so on.
            state = alternate ? 1 : 2;
            
            alternate = !alternate;
          }
        }
        
        // continues with the same running step as states 1 and 2
        if (isActive())
        {
          if (altMode)
          {
            altSprites[1].advance(dt);
          }
          else
          {
            normalSprites[1].advance(dt);
          }
          
          if (distance > 0)
          {
            updateLane(dt, lane);
          }
          
          updateMotion(tuning[3], dt);
        }
        break;
      }
      
      case 8:
      {
        stateTime += dt;
        
        if (stateTime <= stateDurations[8])
        {
          normalSprites[8].setTime(stateTime);
        }
        else
        {
          stateTime = 0;
          
          normalSprites[8].setFrame(0);
          
          state = 1;
        }
        
        updateMotion(tuning[3], dt);
        
        break;
      }
      
    }
  }
  
  public void updatePosition(int dt)
  {
    if (altMode || airborne)
    {
      // Collision size follows the state 3 frame rect of the sprite set in use.
      depth = Sprite.getRectHeight(altTable);
      width = Sprite.getRectWidth(altTable);
      altSprites[3].advance(dt);
    }
    else
    {
      depth = Sprite.getRectHeight(baseTable);
      width = Sprite.getRectWidth(baseTable);
      normalSprites[3].advance(dt);
    }
  }
  
  public void updateLane(int dt, int laneId)
  {
    spawnTimer -= dt;
    
    // The roll gives a 50% chance of spawning each time the timer fires in lane 1.
    int roll = GameCanvas.nextRandom48() % 2;
    
    switch (laneId)
    {
      case 1:
      {
        if (spawnTimer <= 0)
        {
          spawnTimer = 4000;
          
          // Once all 10 slots have been used, the next firing only resets the index and spawns
          // nothing; new particles then overwrite slots from 0 up.
          if (particleIndex < particles.length)
          {
            if (roll == 1)
            {
              // The particle starts at the actor's distance plus half its depth, at the same angle
              // and drift offset as the actor.
              particles[particleIndex] = new Wheel(65574, 1, distance + depth / 2);
              particles[particleIndex].setAngle(angle + GameLevel.scrollX + offset);
              particleIndex++;
            }
          }
          else
          {
            particleIndex = 0;
          }
        }
        break;
      }
      
      case 2:
      {
        if (spawnTimer <= 0)
        {
          spawnTimer = 4000;
          
          // The size is reset from the pose being left before the state 7 transition starts.
          if (state != 2)
          {
            depth = normalSprites[1].getHeight();
            width = normalSprites[1].getWidth();
          }
          else
          {
            depth = normalSprites[2].getHeight();
            width = normalSprites[2].getWidth();
          }
          state = 7;
        }
        break;
      }
    }
  }
  
  /**
   * Only advances timer on running particles; unlike update, it never clears finished ones.
   */
  public void moveParticles(int dt)
  {
    if (particles != null)
    {
      for (int i = 0; i < particles.length; i++)
      {
        if (particles[i] != null)
        {
          if (particles[i].isRunning())
          {
            particles[i].timer += dt;
          }
        }
      }
    }
  }
  
  int scrollAccum;
  
  public void updateMotion(int motion, int dt)
  {
    // Wraps `angle` into the range from -`ProgressBar.maxWidth` to `ProgressBar.maxWidth`, jumping
    // to the opposite edge when it passes either one.
    if (angle > ProgressBar.maxWidth)
    {
      angle = -ProgressBar.maxWidth;
    }
    
    if (angle < -ProgressBar.maxWidth)
    {
      angle = ProgressBar.maxWidth;
    }
    
    switch (motion)
    {
      case 0:
      {
        if (distance < jumpHeight + baseDistance)
        {
          // Linear rise over 600 ms per jumpHeight unit of time, e.g. jumpHeight 120 and totalTime
          // 300 give baseDistance + 60.
          distance = jumpHeight * totalTime / 600 + baseDistance;
          
          // Addition binds tighter than the shift, so the sum of angle and scroll is shifted left
          // 16 bits.
          mapOffset = angle + GameLevel.scrollX << 16;
          
          super.rotatePosition(mapOffset);
        }
        else
        {
          totalTime = 0;
          
          // The height reached becomes the base from which motion 2 measures its climb.
          groundY = distance;
          
          state = looping ? 8 : 1;
        }
        
        break;
      }
      
      case 1:
      {
        accumTicks += dt;
        scrollAccum += dt;
        
        int div = tuning[7];
        
        // Each full tuning[7] ms, the drift direction flips and distance steps by 15.
        if (scrollAccum >= div)
        {
          scrollAccum = 0;
          
          flipped = !flipped;
          
          distance += 15;
        }
        
        // Integer division keeps `k` at 0 until enough time has built up. With `tuning[7]` 2000
        // and 20 ms frames, `k` becomes 1 on the second frame (40 × 80 / 2000). `accumTicks` is
        // then cleared and any remainder dropped.
        int k = 0;
        
        if (Config.twoPlayer)
        {
          k = (accumTicks * 80 / GameLevel.pressTimerB);
        }
        else
        {
          k = (accumTicks * 80 / tuning[7]);
        }
        
        if (k > 0)
        {
          accumTicks = 0;
        }
        
        offset = (flipped ? (offset - k) : (offset + k));
        
        mapOffset = angle + GameLevel.scrollX + offset << 16;
        
        super.rotatePosition(mapOffset);
        
        break;
      }
      
      case 2:
      {
        if (Config.twoPlayer)
        {
          // Distance climbs 230 units for every divisor's worth of `totalTime` above `groundY`.
          // For example, a divisor of 1000 and `totalTime` 500 give `groundY` + 115.
          distance = 230 * totalTime / GameLevel.pressTimerA + groundY;
        }
        else
        {
          distance = 230 * totalTime / tuning[7] + groundY;
        }
        
        mapOffset = angle + GameLevel.scrollX << 16;
        
        super.rotatePosition(mapOffset);
        
        break;
      }
    }
  }
  
  /**
   * False during landing (5) and out of play (6), which stops running animation, state 4 and 7
   * timing, the marker and the overlay.
   */
  public boolean isActive()
  {
    return (state != 5) && (state != 6);
  }
  
  public boolean isInPlay()
  {
    return state != 6;
  }
  
  public void beginLanding()
  {
    state = 5;
  }
  
  public void paint(Graphics g)
  {
    // Particles are drawn first, so the actor body appears on top of them.
    for (int i = 0; i < particles.length; i++)
    {
      if (particles[i] != null)
      {
        particles[i].paint(g);
      }
    }
    
    switch (state)
    {
      case 0:
      case 1:
      {
        if (altMode)
        {
          altSprites[1].drawAt(startX, startY - 0);
        }
        else
        {
          normalSprites[1].drawAt(startX, startY - 0);
        }
        break;
      }
      
      case 2:
      {
        if (isActive())
        {
          if (altMode)
          {
            altSprites[2].drawAt(startX, startY);
          }
          else
          {
            normalSprites[2].drawAt(startX, startY);
          }
        }
        break;
      }
      
      case 3:
      {
        // The alternate sprite is used while the alternate phase or airborne flag holds. When
        // `altMode` is on but no alternate sprite exists, nothing is drawn.
        if ((altMode || airborne) && altSprites[3] != null)
        {
          altSprites[3].drawAt(startX, startY);
        }
        else if (!altMode)
        {
          normalSprites[3].drawAt(startX, startY);
        }
        break;
      }
      
      case 4:
      {
        if (isActive())
        {
          normalSprites[4].drawAt(startX, startY);
        }
        break;
      }
      
      case 5:
      {
        normalSprites[5].drawAt(startX, startY);
        break;
      }
      
      case 7:
      {
        if (isActive())
        {
          if (altMode)
          {
            altSprites[7].drawAt(startX, startY);
          }
          else
          {
            normalSprites[7].drawAt(startX, startY);
          }
        }
        break;
      }
      
      case 8:
      {
        normalSprites[8].drawAt(startX, startY);
        break;
      }
    }
    
    if (isActive())
    {
      // A small 3×3 rounded marker is drawn at the path's end point while the actor is active.
      g.setColor(16535877);
      g.fillRoundRect(endX + 0, endY - -3, 3, 3, 2, 2);
      
      if (overlayActive)
      {
        normalSprites[9].drawAt(startX, startY);
      }
    }
  }
  
  public void release()
  {
    if (normalSprites != null)
    {
      for (int i = 0; i < normalSprites.length; i++)
      {
        if (normalSprites[i] != null)
        {
          normalSprites[i].releaseFrames();
        }
      }
    }
    
    if (altSprites != null)
    {
      for (int i = 0; i < altSprites.length; i++)
      {
        if (altSprites[i] != null)
        {
          altSprites[i].releaseFrames();
        }
      }
    }
    
    // Clearing the static flags here affects every other instance as well.
    altMode = false;
    
    altSprites = null;
    frameDurations = null;
    
    frameTimer = 0;
    
    elapsed = 0;
    
    altTable = null;
    
    stateTime = 0;
    stateDurations = null;
    
    normalSprites = null;
    
    tuning = null;
    totalTime = 0;
    accumTicks = 0;
    mapOffset = 0;
    offset = 0;
    flipped = false;
    
    baseDistance = 0;
    
    jumpHeight = 0;
    
    baseTable = null;
    particles = null;
    
    particleIndex = 0;
    
    groundY = 0;
    finished = false;
  }
}

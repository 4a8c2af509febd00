/*
 * Animates and moves one projectile. update runs an animation state machine (intro, main, outro,
 * finished) chosen by the type in params[3], and separately a movement rule chosen by params[0]
 * that changes stepSize or height with elapsed milliseconds. Either can finish the bullet by
 * setting state 3, after which update does nothing. Frames are read from FrameLoader's cache, so
 * their ids must be preloaded before construction. The static charging flag is shared by all
 * bullets and changed only by type 1 bullets.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet extends OrbitSprite
{
  // true while a type 1 bullet is playing its intro animation
  public static boolean charging;
  /**
   * Slots: [0] movement rule (0 or 1), [1] distance, [2] value, [3] type 0, 1 or 2 selecting the
   * animation sequence.
   */
  public int[] params;
  private int[] durations;
  /**
   * Used by the intro of types 0 and 2 and by the looping main of type 0; timer serves type 1 and
   * the main phase of type 2.
   */
  private int elapsed;
  private int timer;
  private int fixedX;
  /**
   * progress[0] holds the milliseconds read by both movement rules; progress[1] is read only by
   * the type 1 branch of rule 0.
   */
  private int[] progress;
  private Frame[] frames;
  
  public Bullet(int[] frameIds, int value, int distance, int type)
  {
    this.frames = new Frame[4];
    
    this.durations = new int[4];
    
    this.frames[0] = FrameLoader.get(frameIds[0]);
    this.frames[1] = FrameLoader.get(frameIds[1]);
    // The outro set is optional; without it durations[2] stays 0.
    if (frameIds[2] > 0)
    {
      this.frames[2] = FrameLoader.get(frameIds[2]);
      this.durations[2] = this.frames[2].getTotalDuration();
    }
    this.frames[3] = null;
    
    // frames[0] is null for id -1 or an uncached id, so its duration is read only for a positive
    // id.
    if (frameIds[0] > 0) {
      this.durations[0] = this.frames[0].getTotalDuration();
    }
    this.durations[1] = this.frames[1].getTotalDuration();
    
    this.params = new int[4];
    
    this.params[0] = 0;
    this.params[1] = distance;
    this.params[2] = value;
    this.params[3] = type;
    
    attachSprite(this.frames[1]);
    this.spriteHeight = this.matrix[0][3];
    this.width = this.matrix[0][2];
    
    this.progress = new int[3];
  }
  
  /**
   * Builds a bullet with no intro. params[0] = 1 selects the rising movement and params[3] stays
   * 0, so state 0 passes straight to a looping main animation.
   */
  public Bullet(int frameId, int distance)
  {
    this.frames = new Frame[4];
    
    this.frames[0] = null;
    this.frames[1] = FrameLoader.get(frameId);
    this.frames[3] = null;
    
    this.durations = new int[4];
    this.durations[1] = this.frames[1].getTotalDuration();
    
    attachSprite(this.frames[1]);
    this.spriteHeight = this.matrix[0][3];
    this.width = this.matrix[0][2];
    
    this.params = new int[4];
    this.params[1] = distance;
    this.params[0] = 1;
    
    this.progress = new int[3];
  }
  
  /**
   * Restarts the bullet at x in state 0; elapsed, timer and progress keep their values.
   */
  public final void reset(int x)
  {
    this.drawX = x;
    this.swing = x;
    this.state = 0;
  }
  
  public final boolean isActive()
  {
    return this.state != 3;
  }
  
  public final boolean isInProgress()
  {
    return this.state != 3;
  }
  
  public final void update(int delta)
  {
    if (isActive()) {
      // animation: 0 = intro, 1 = main, 2 = outro, 3 = finished
      switch (this.state)
      {
      case 0: 
        // Types 0 and 2 play the intro once, or skip it when there is no intro frame.
        if ((this.params[3] == 0) || (this.params[3] == 2)) {
          if (this.frames[0] != null) {
            this.elapsed += delta;
            if (this.elapsed > this.durations[0]) {
              this.elapsed = 0;
              this.state = 1;
              this.frames[0].setFrame(0);
            } else {
              this.frames[0].advance(delta);
            }
          } else {
            this.state = 1;
          }
        } else if ((this.params[3] == 1) && 
          (this.frames[0] != null)) {
          this.timer += delta;
          if (this.timer > this.durations[0]) {
            this.timer = 0;
            this.state = 1;
            this.frames[0].setFrame(0);
          } else {
            // Set on every intro update of a type 1 bullet and cleared only when its main phase
            // ends after 2000 ms.
            charging = true;
            this.frames[0].advance(delta);
          }
        } else if (this.params[3] == 1) {
          this.state = 1;
        }
        
        break;
      case 1: 
        // Type 0 loops the main animation without leaving state 1; it ends only through the
        // movement rule.
        if (this.params[3] == 0) {
          this.elapsed += delta;
          if (this.elapsed > this.durations[1]) {
            this.elapsed = 0;
            this.frames[1].setFrame(0);
          }
          else {
            this.frames[1].advance(delta);
          }
        }
        else if (this.params[3] == 1) {
          this.timer += delta;
          if (this.timer > 2000) {
            charging = false;
            this.timer = 0;
            this.frames[1].setFrame(0);
            this.state = 2;
          }
          else {
            this.frames[1].advance(delta);
          }
        }
        else if (this.params[3] == 2) {
          this.timer += delta;
          if (this.timer > this.durations[1]) {
            this.timer = 0;
            this.frames[1].setFrame(0);
            this.state = 3;
          }
          else {
            this.frames[1].advance(delta);
          }
        }
        break;
      // Only type 1 reaches this state, so a type 1 bullet needs an outro frame id.
      case 2: 
        this.timer += delta;
        if (this.timer < this.durations[2]) {
          this.frames[2].advance(delta);
        } else {
          this.timer = 0;
          this.frames[2].setFrame(0);
          this.state = 3;
        }
        
        break;
      }
      
      // movement
      switch (this.params[0])
      {
      case 0: 
        // The swing position wraps: with maxOffset 100, a swing of 101 jumps to -100 and -101
        // jumps to 100.
        if (this.swing > PowerGauge.maxOffset) {
          this.swing = (-PowerGauge.maxOffset);
        }
        if (this.swing < -PowerGauge.maxOffset) {
          this.swing = PowerGauge.maxOffset;
        }
        if ((this.params[3] == 0) || (this.params[3] == 2)) {
          // The check runs before the add, so the bullet finishes on the update after progress
          // passes 500. Example: distance 200 and progress 250 give stepSize 100 and height 100;
          // at 500, stepSize equals distance and height is 0.
          if (this.progress[0] > 500) {
            this.state = 3;
          }
          this.progress[0] += delta;
          
          this.stepSize = (this.params[1] * this.progress[0] / 500);
          this.height = (this.params[1] - this.stepSize);
        }
        else if (this.params[3] == 1)
        {
          if (this.progress[1] > 400) {
            this.state = 3;
          }
          this.stepSize = (this.params[1] * this.progress[1] / 400);
          this.height = this.params[1];
        }
        
        break;
      
      case 1: 
        if (this.progress[0] > 2150) {
          this.state = 3;
        }
        this.progress[0] += delta;
        
        // Height starts at distance and grows by 230 every 1750 ms; multiplying before dividing
        // keeps integer precision. Example: progress 875 adds 115.
        this.height = (230 * this.progress[0] / 1750 + this.params[1]);
        
        break;
      
      default: 
        break;
      }
      
      // position in 16.16 fixed point
      if (this.params[3] != 1) {
        this.fixedX = ((this.swing + this.offsetX) << 16);
      }
      else {
        this.fixedX = (this.swing << 16);
      }
      super.updatePosition(this.fixedX);
    }
  }
  
  public final void paint(Graphics g)
  {
    switch (this.state)
    {
    case 0: 
      if (this.frames[0] != null) {
        this.frames[0].drawAt(this.drawX, this.drawY);
      }
      
      break;
    
    case 1: 
      this.frames[1].drawAt(this.drawX, this.drawY);
      
      break;
    
    case 2: 
      this.frames[2].drawAt(this.drawX, this.drawY);
    }
    
    // The 2x2 marker at the hit point is drawn in every state, including after the bullet
    // finishes.
    g.setColor(16777215);
    g.fillArc(this.hitX, this.hitY, 2, 2, 0, 360);
  }
}

/*
 * Runs an object through up to three animation phases while moving it over time, then ends it in
 * state 3. The constructors fetch the phase sprites, store their durations in limits, and take
 * width and depth from the main sprite's bounds. advance steps the current phase according to the
 * kind in params[3], then calls move. move advances the timers, derives drop, distance and a 16.16
 * position, and hands that to rotatePosition. paint draws the current phase's sprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Object with an animation in phases (entry, main, exit)
 * and movement computed from the elapsed time.
 */
public class Wheel extends Mover {

   /**
    * [0] movement mode, [1] distance, [2] lane, [3] kind, which picks the phase sequence.
    */
   public int[] params;
   /**
    * Last fixed-point value passed to rotatePosition.
    */
   private int lastPos;
   /**
    * Static, so it is shared by every Wheel. It is set while a kind-1 wheel plays its entry phase
    * and cleared when its main phase ends or any wheel is released.
    */
   public static boolean armed;
   /**
    * [0] is the clock for mode 1 and for kinds 0 and 2 in mode 0; kind 1 in mode 0 reads [1].
    */
   private int[] timers;
   /**
    * Phase durations in delta units; slots 0 and 2 stay 0 when that phase's id is not positive.
    */
   private int[] limits;
   private int spinCount;
   /**
    * Phase clock for kinds 1 and 2, while spinCount serves kind 0 and the kind-2 entry phase.
    */
   private int elapsed;
   public Sprite[] sprites = new Sprite[4];
   
   /**
    * animationIds[1] is required, while ids [0] and [2] set a duration only when positive; extra
    * is not stored.
    */
   public Wheel(int[] animationIds, int extra, int lane, int mode, int distance, int kind) {
      this.limits = new int[4];
      this.sprites[0] = AnimationPool.getAnimation(animationIds[0]);
      this.sprites[1] = AnimationPool.getAnimation(animationIds[1]);
      if(animationIds[2] > 0) {
         this.sprites[2] = AnimationPool.getAnimation(animationIds[2]);
         this.limits[2] = this.sprites[2].getDuration();
      }

      this.sprites[3] = null;
      if(animationIds[0] > 0) {
         this.limits[0] = this.sprites[0].getDuration();
      }

      this.limits[1] = this.sprites[1].getDuration();
      this.params = new int[4];
      this.params[0] = mode;
      this.params[1] = distance;
      this.params[2] = lane;
      this.params[3] = kind;
      this.setBoundsFrom(this.sprites[1]);
      // Depth and width come from entries 3 and 2 of the first bounds row.
      this.depth = this.bounds[0][3];
      this.width = this.bounds[0][2];
      this.timers = new int[3];
   }

   /**
    * Leaves kind and lane at 0 and has no entry sprite, so the first advance jumps straight to
    * state 1.
    */
   public Wheel(int animationId, int mode, int distance) {
      this.sprites[0] = null;
      this.sprites[1] = AnimationPool.getAnimation(animationId);
      this.sprites[3] = null;
      this.limits = new int[4];
      this.limits[1] = this.sprites[1].getDuration();
      this.setBoundsFrom(this.sprites[1]);
      this.depth = this.bounds[0][3];
      this.width = this.bounds[0][2];
      this.params = new int[4];
      this.params[1] = distance;
      this.params[0] = mode;
      this.timers = new int[3];
   }

   /**
    * The value is stored minus one: 10 gives startX and angle 9, and the wheel restarts at phase
    * 0.
    */
   public void setAngle(int value) {
      --value;
      this.startX = value;
      this.angle = value;
      this.state = 0;
   }

   public boolean isRunning() {
      return this.state != 3;
   }

   /**
    * Same test as isRunning: true until state 3.
    */
   public boolean isActive() {
      return this.state != 3;
   }

   /**
    * Advances the current phase's animation and then the movement.
    */
   public void advance(int delta) {
      if(isRunning()) {
         switch(this.state) {
         case 0:
            // Kinds 0 and 2 play the entry phase on spinCount; with no entry sprite they go
            // straight to state 1.
            if(this.params[3] == 0 || this.params[3] == 2) {
               if(this.sprites[0] != null) {
                  this.spinCount += delta;
                  if(this.spinCount <= this.limits[0]) {
                     this.sprites[0].advance(delta);
                     break;
                  }
                  this.spinCount = 0;
                  this.state = 1;
                  this.sprites[0].setFrame(0);
                  break;
               }

               this.state = 1;
               break;
            }

            if(this.params[3] != 1 || this.sprites[0] == null) {
               break;
            }

            // Kind 1 holds armed true for as long as its entry phase plays.
            this.elapsed += delta;
            if(this.elapsed <= this.limits[0]) {
               armed = true;
               this.sprites[0].advance(delta);
               break;
            }
            this.elapsed = 0;
            this.state = 1;
            this.sprites[0].setFrame(0);
            break;
         case 1:
            // Kind 0 loops its main phase and never leaves state 1 here; move ends it.
            if(this.params[3] == 0) {
               this.spinCount += delta;
               if(this.spinCount <= this.limits[1]) {
                  this.sprites[1].advance(delta);
                  break;
               }
               this.spinCount = 0;
               this.sprites[1].setFrame(0);
               break;
            }

            if(this.params[3] != 1) {
               if(this.params[3] == 2) {
                  this.elapsed += delta;
                  if(this.elapsed <= this.limits[1]) {
                     this.sprites[1].advance(delta);
                     break;
                  }

                  this.elapsed = 0;
                  this.sprites[1].setFrame(0);
                  this.state = 3;
                  break;
               }

               break;
            }

            this.elapsed += delta;
            // Kind 1's main phase lasts a fixed 2000, then goes to the exit phase.
            if(this.elapsed <= 2000) {
               this.sprites[1].advance(delta);
               break;
            }
            armed = false;
            this.elapsed = 0;
            this.sprites[1].setFrame(0);
            this.state = 2;
            break;
         case 2:
            this.elapsed += delta;
            // Strict <, unlike the <= limits in the other phases.
            if(this.elapsed < this.limits[2]) {
               this.sprites[2].advance(delta);
               break;
            }
            this.elapsed = 0;
            this.sprites[2].setFrame(0);
            this.state = 3;
            break;
         }
         // Movement runs only while the wheel is running.
         move(delta);
      }

      // Checked even after state 3, so a marked wheel is still released.
      if(this.marked) {
         release();
      }
   }

   public void move(int delta) {
      switch(this.params[0]) {
      case 0:
         // Wraps angle across the ±maxWidth range.
         if(this.angle > ProgressBar.maxWidth) {
            this.angle = - ProgressBar.maxWidth;
         }

         if(this.angle < - ProgressBar.maxWidth) {
            this.angle = ProgressBar.maxWidth;
         }

         if(this.params[3] != 0 && this.params[3] != 2) {
            if(this.params[3] == 1) {
               if(this.timers[1] > 400) {
                  finish();
               }

               // Kind 1 scales drop by timers[1]/400 and keeps distance at the full params[1].
               this.drop = this.params[1] * this.timers[1] / 400;
               this.distance = this.params[1];
            }
         } else {
            // finish is checked before the timer advances, so it fires on the frame after 500 ms.
            // Distance 100 at 250 ms gives drop 50 and distance 50.
            if(this.timers[0] > 500) {
               finish();
            }

            this.timers[0] += delta;
            this.drop =  this.params[1] * this.timers[0] / 500;
            this.distance = this.params[1] - this.drop;
         }
         break;
      case 1:
         // Mode 1 adds 230 over 2500: at 1250 with params[1] 20, distance is 115 + 20 = 135.
         if(this.timers[0] > 2500) {
            finish();
         }

         this.timers[0] += delta;
         this.distance = 230 * this.timers[0] / 2500 + this.params[1];
      }

      if(this.params[3] != 1) {
         // + binds tighter than <<, so this is (angle + timer) as 16.16 fixed point. Kind 1
         // leaves timer out.
         this.lastPos = this.angle + timer << 16;
      }else{
         this.lastPos = this.angle<< 16;
      }
      super.rotatePosition(this.lastPos);
   }

   /**
    * Draws the current phase's frame and a white dot at (endX, endY).
    */
   public void paint(Graphics g) {
      switch(this.state) {
      case 0:
         if(this.sprites[0] != null) {
            this.sprites[0].drawAt(this.startX, this.startY);
         }
         break;
      case 1:
         this.sprites[1].drawAt(this.startX, this.startY);
         break;
      case 2:
         this.sprites[2].drawAt(this.startX, this.startY);
      }

      g.setColor(16777215);
      // A 2x2 filled circle at (endX, endY).
      g.fillArc(this.endX, this.endY, 2, 2, 0, 360);
   }

   /**
    * Frees the memory used by the wheel.
    */
   public void release() {
      // Nulls the arrays and sprites and ends the wheel (state 3), so the pools drop it instead
      // of advancing or painting it again. Also clears the shared armed flag.
      this.params = null;
      this.timers = null;
      this.lastPos = 0;
      this.timers = null;
      this.limits = null;
      this.sprites = null;
      this.state = 3;
      armed = false;
   }

   /**
    * Ends the object, moving it to the final state.
    */
   public void finish() {
      // Sets state 3 without freeing sprites, so advance and move stop while paint still draws
      // nothing new for this state.
      this.state = 3;
   }
}

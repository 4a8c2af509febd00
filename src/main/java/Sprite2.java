/*
 * Sprite2 plays an Animation over time using 10-bit fixed-point ticks and paints the current frame
 * through the shared ViewPort from Renderer. Time enters through advance or seek. Each step uses
 * up frame durations, moves frameIndex forward and lowers the remaining play count at every wrap.
 * When no plays are left, the sprite holds on its last frame. A loopMode of -2 takes the repeat
 * rule from the animation, -1 repeats forever, and a positive value is a play count. paintFrame
 * draws a one-image frame straight from its image and hands any other frame to the animation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite2{

	private Animation[] sequences;
	private Animation sequence;
	private int frameIndex;

	private int frameTime;
	private boolean clampTime;
	private int loopMode;
	/**
	 * Plays left: -1 means endless, and 0 means finished, which makes advance return at once.
	 */
	private int remaining;

	private static boolean enabled=true;
	private static Vector activeBuffers;
	private static  Vector freeBuffers;

	/**
	 * frameTime and speed carry 10 fractional bits, so fixedOne (1024) is normal speed and 512
	 * would be half speed.
	 */
	private static int fixedBits = 10;
	private static int fixedOne = 1 << fixedBits;

	private int speed = fixedOne;
	/**
	 * Completed loops. paintFrame adds cycles times the duration so that time keeps rising across
	 * wraps.
	 */
	private int cycles;


	public Sprite2(int id){
		this(Assets.getAnimations(id));
	}

	public Sprite2(int[] ids)
	{
		this(Assets.getAnimations(ids));
	}

	/**
	 * Constructor for the Animator.
	 */

	public Sprite2(Animation[] seq){
		
		// A one-element array is stored as a lone sequence, so sequences stays null and select
		// cannot change the index.
		if (seq.length==1){
			setSequence(null,seq[0],-2);
		} else {
			setSequence(seq,null,-2);
		}
	}

	public Sprite2(Animation seq){
		setSequence(null,seq,-2);
	}

	/**
	 * Constructor for the Animator.
	 */

	private Sprite2(Animation[] seq,boolean repeat){
		
		
		if (seq.length==1){
			setSequence(null,seq[0],repeat?-1:1);
		} else {
			setSequence(seq,null,repeat?-1:1);

		}
	}

	public Sprite2(Animation seq,boolean repeat){
		setSequence(null,seq,repeat?-1:1);
	}
	public Sprite2(){
	}




	/**
	 * Copy this sprite.
	 */

	public final Sprite2 copy(){

		Sprite2 anim;

		// Rebuilding keeps the loop mode. For a count such as 3, the private constructor first
		// sets 1, then select(0, 3, true) restores 3.
		if (loopMode==-2){
			if (sequences==null){
				anim=new Sprite2(sequence);
			} else {
				anim=new Sprite2(sequences);
			}
		} else {
			if (sequences==null){
				anim=new Sprite2(sequence,loopMode==-1);
			} else {
				anim=new Sprite2(sequences,loopMode==-1);
			}
			anim.select(0,loopMode,true);

		}

		return anim;

	}

	/**
	 * Set sequence.
	 */

	private void setSequence(Animation[] sequences,Animation sequence,int loopMode){
		
		// Owned sequences are released through dispose before they are replaced. A lone sequence
		// only has its frames reset.
		if (this.sequences!=null){
			dispose();
		} else if (this.sequence!=null){
			this.sequence.resetFrames();
		}

		this.sequences=sequences;
		if (sequences!=null){
			for (int i=this.sequences.length;--i>=0;){

			}
		} else {
			this.sequence=sequence;
		}

		// Restarts the clock under the new loop mode and picks index 0 when there is an array.
		select(0,loopMode,true);
	}



	/**
	 * Get duration of sequence.
	 */

	public final int getDuration(){
		return sequence.getDuration();
	}

	/**
	 * Get current frame of sequence.
	 */

	private int getTimeOffset(){
		// Whole ticks into the sequence: a frame starting at 30 with frameTime 5*1024+200 gives
		// 35.
		return sequence.getFrameStart(frameIndex)+(frameTime>>fixedBits);
	}

	/**
	 * Get sequence.
	 */

	public final Animation getSequence(){
		return sequence;
	}

	/**
	 * Get the triggers of the current frame.
	 */

	public final Trigger[] getTriggers(){
		return sequence.getFrame(frameIndex).getCommands();
	}

	/**
	 * Get a trigger of the current frame.
	 */

	public final Trigger getTrigger(int index){
		return sequence.getFrame(frameIndex).getCommandById(index);
	}

	/**
	 * Seek to frame.
	 */

	public final void seek(int frameToSeek){
		boolean lastClampTime;
		int lastSpeed;
		int duration;
		boolean repeat;
		int frame=frameToSeek;

		duration=sequence.getDuration();

		// A looping sprite wraps the frame, so 250 with duration 100 becomes 50 and cycles becomes
		// 2. Otherwise the frame is clamped to the duration.
		if ((repeat=isLooping())){
			frame%=duration;
		} else {
			if (frame>duration){
				frame=duration;
			}
		}

		reset(0);

		// Replays from zero at normal speed with clamping off, so advance can cross several frames
		// and carry the leftover. The caller's settings come back afterwards.
		lastClampTime=clampTime;
		lastSpeed=speed;

		clampTime=false;
		speed=fixedOne;
		advance(frame);

		speed=lastSpeed;
		clampTime=lastClampTime;

		if (repeat){
			cycles=frameToSeek/duration;
		}
	}

	/**
	 * Advance sequence by time delay.
	 */

	public final void advance(int timeDelta){
		int frameTicks;
		int frameCount;
		int durationTicks;

		if (remaining==0){
			return;
		}

		// A speed of zero turns any delta into zero and pauses playback. A positive delta whose
		// product comes out as zero at positive speed is raised to one sub-tick.
		if (timeDelta>0 && (timeDelta*=speed)==0 && speed>0){
			timeDelta=1;
		}

		frameTicks=sequence.getFrameDuration(frameIndex);
		durationTicks=frameTicks<<fixedBits;

		frameTime+=timeDelta;
		if (frameTime<0){
			// Subtracting Integer.MIN_VALUE clears the sign bit of a sum that wrapped negative.
			frameTime-=Integer.MIN_VALUE;
			
		}

		// Each pass uses up one frame. With three 3-tick frames, 7 ticks end in frame 2 with 1
		// tick left.
		while ((frameTime>>fixedBits)>=frameTicks){
			frameTime-=durationTicks;

			// Dropping the leftover means a call moves past a frame boundary at most once, unless
			// the next frame lasts zero ticks.
			if (clampTime){
				frameTime=0;
			}

			frameCount=sequence.getFrameCount();

			++frameIndex;

			if (frameIndex>=frameCount){
				if (remaining>0){
					--remaining;
				}
				// On the last play the sprite stays one sub-tick short of the final frame's end,
				// so the loop stops.
				if (remaining==0){
					frameIndex=frameCount-1;
					frameTime=durationTicks-1;
                    break;
				} else {
					frameIndex=0;
					++cycles;
				}
			}

			frameTicks=sequence.getFrameDuration(frameIndex);
			durationTicks=frameTicks<<fixedBits;
		}
	}

	/**
	 * Paint frame at given frameIndex.
	 */

	public final void paintFrame(int x,int y){
		Animation seq;
		DisplayList frame;
		ViewPort viewPort;
		int[][] commands;
		int[] command;
		int length;
		int color;
		int time;
		int left;
		int top;
		int flags;
		int transform;
		boolean direct;
		boolean simpleSprite;
		boolean cached;
		Drawable img=null;

		seq=sequence;
		frame=seq.getFrame(frameIndex);

		// A frame with no command data draws nothing.
		if ((length=(commands=frame.getCommandData()).length)==0){
			return;
		}

		viewPort=Renderer.getViewPort();

		// opaque grey unless a module supplies the color
		color=0xFF808080;
		time=getTimeOffset();

		// Module channel 0 gives the color, and channels 1 and 2 give the x and y offsets, all
		// taken at the current time.
		if (sequence.hasActiveModule()){
			x += sequence.hasActiveModule() ? sequence.getModuleValue(1,getTimeOffset(),isLooping()) : 0;
			y += sequence.hasActiveModule() ? sequence.getModuleValue(2,getTimeOffset(),isLooping()) : 0;
			color=seq.getModuleValue(0,time,isLooping());
		}

		// fully transparent
		if ((color&0xFF000000)==0){
			return;
		}

		left=seq.getLeft();
		top=seq.getTop();
		direct=false;
		transform=0;
		simpleSprite=false;

		// a single image command is drawn straight from its image
		if (length==1 && (command=commands[0])[0]==1){
			simpleSprite=true;
			direct=true;
			left=-command[1];
			top=-command[2];
			img=Assets.getDrawable(command[3]);
			if (((flags=command[4])&1)!=0){
				transform=1;
			}
			if ((flags&2)!=0){
				transform|=2;
			}
		}

		time+=cycles*seq.getDuration();

		// Any other frame is drawn by the animation itself at the looped time.
		if (!simpleSprite){
			seq.drawFrame(x,y,time);
			return;
		}

		cached=enabled && seq.isVisible();

		if (!direct){
			int width=seq.getFrameWidth();
			int height=seq.getFrameHeight();
			boolean upToDate=false;
			if (!cached){
				frame.releaseCache();
				if (activeBuffers==null){
					activeBuffers=new Vector();
					freeBuffers=new Vector();
				}
				boolean found=false;
				Drawable buffer=null;
				// reuse a pooled buffer that is large enough
				for (int i=freeBuffers.size();--i>=0;){
					buffer=(Drawable)freeBuffers.elementAt(i);
					buffer.reset(0,0,0);
					if (width<=buffer.getWidth() && height<=buffer.getHeight()){
						freeBuffers.removeElementAt(i);
						found=true;
						break;
					}
				}
				if (!found){
					buffer=new Drawable(width*12/10,height*12/10);
				}
				if (width!=buffer.getWidth() || height!=buffer.getHeight()){
					buffer.reset(0,width,height);
				}
				activeBuffers.addElement(buffer);
				img=buffer;
			} else {
				img=frame.getCache();
				if (!frame.needsRedraw()){
					upToDate=true;
				}
			}
			if (!upToDate){
				viewPort.setTranslation(0,0);
				viewPort.graphics=img.graphics;
				seq.drawFrame(left,top,time);
			}
		}

		// The translation is moved to x,y for this draw and then put back, so the caller's
		// translation is kept.
		int lastX=viewPort.translationX;
		int lastY=viewPort.translationY;
		viewPort.setTranslation(x,y);
		viewPort.drawImage(img,-left,-top,transform,Graphics.TOP|Graphics.LEFT);
		viewPort.setTranslation(lastX,lastY);

		if (!cached && !direct){
			activeBuffers.removeElement(img);
			freeBuffers.addElement(img);
		}
	}

	/**
	 * Paint sprite to the given graphics.
	 */

	public final void paint(Graphics g,int x,int y){
		Graphics lastGraphics;
		ViewPort viewPort;

		viewPort=Renderer.getViewPort();
		lastGraphics=viewPort.graphics;

		// The shared ViewPort draws into g only for this call.
		viewPort.graphics=g;
		paintFrame(x,y);
		viewPort.graphics=lastGraphics;
	}

	/**
	 * The index is ignored without an array. The clock restarts under the given loop mode.
	 */
	public final void select(int index,int loopMode,boolean clampTime){
		
		if (sequences!=null){
			this.sequence = sequences[index];
		}
		this.loopMode=loopMode;
		this.clampTime=clampTime;
		reset(0);
	}
	

	public final int getSequenceCount(){
		if (sequences==null){
			return sequence!=null?1:0;
		} else {
			return sequences.length;
		}
	}
	
	public final int getSequenceIndex(){
		int i;
 
		if (sequences==null){
			return 0;
		} else {
			i=0;
			// Finds the current sequence by reference.
			while (sequence!=sequences[i]){
				++i;
			}
			return i;
		}
	}

	/**
	 * Reset.
	 */

	public final void reset(int startFrame){
		frameIndex=0;
		cycles=0;

		// Mode -2 asks the animation: a looping animation gets endless plays (-1), any other gets
		// one. Other modes are used as the count.
		if (loopMode==-2){
			if (sequence.isLooping()){
				remaining=-1;
			} else {
				remaining=1;
			}
		} else {
			remaining=loopMode;
		}

		frameTime=0;
	}

	/**
	 * Is current sequence completed.
	 */

	public final boolean isFinished(){
		return remaining==0;
	}

	/**
	 * Get offsetX.
	 */

	public final int getOffsetX(){
		return sequence.getOffsetX();
	}

	/**
	 * Get offsetY.
	 */

	public final int getOffsetY(){
		return sequence.getOffsetY();
	}

	/**
	 * Get width.
	 */

	public final int getWidth(){
		return sequence.getWidth();
	}

	/**
	 * Get height.
	 */

	public final int getHeight(){
		return sequence.getHeight();
	}

	/**
	 * Dispose sequence.
	 */

	public final void dispose(){
		// Resets the frames of every owned animation and drops the references.
		if (sequences!=null){
			for (int i=sequences.length;--i>=0;){
				sequences[i].resetFrames();
			}
			sequences=null;
		} else if (sequence!=null){
			sequence.resetFrames();
		}
		this.sequence=null;
	}

	/**
	 * Check if the sequence plays more than once.
	 */

	private boolean isLooping(){
		// True while plays are endless or more than one is left. On the final counted play seek
		// clamps instead of wrapping.
		if (remaining==-1){
			return true;
		} else if (remaining>1){
			return true;
		} else {
			return false;
		}
	}

}

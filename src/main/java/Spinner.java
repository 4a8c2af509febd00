/*
 * Runs one enemy on a wheel as a state machine on top of Mover's polar placement. update advances
 * timers and sprites for the state, and then moveWheel changes distance and calls rotatePosition.
 * drawSprites chooses sprites by state and draws a gauge from the energy left in settings[0]. init
 * needs settings and depth to be set and must run before the first update. release frees every
 * sprite frame and clears the arrays.
 */
import javax.microedition.lcdui.Graphics;

public class Spinner extends Mover
{

	public int stepElapsed;
	public int[] stepLimits;
	public int[][] positions;
	public int[] hitSize;
	public int[] durations;
	public int[] settings;
		// 0 - Energy
		// 1 - start distance
		// 3 - approach distance
		// 4 - position
		// 6 - attack pattern
		
	public Sprite[] sprites;
	// 0 - body
	// 1 - action image
	// 2 - action start
	// 4 - spin
	// 5 - destruction
	// 7 - reset
	public Sprite[] stepSprites;
	private Sprite gauge;
	private Sprite[] gaugeEnds;
	public int[] data;
	public int offsetY;
	
	public int elapsed;
	public int flashTime;
	public int stateTime;
	private int savedDistance;
	private int maxValue;
			
	/**
	 * The current order of the three attack steps. It is a row of permutations, chosen again at
	 * random each time a round completes.
	 */
	public int[] stepOrder;
	
	public static final int[][] permutations =
	{
		{0,1,2},
		{0,2,1},
		{1,0,2},
		{1,2,0},
		{2,0,1},
		{2,1,0}
	};
	/**
	 * stepIndex walks through stepOrder. stepDone marks the steps finished this round, and
	 * stepActive marks the ones to draw this frame.
	 */
	public int stepIndex;
	public boolean[] stepDone;
	public boolean[] stepActive;
	public boolean flashing;	
	
	/**
	 * The positions next to settings[4]. updateNeighbors refreshes them each frame, and
	 * chooseAngle uses them.
	 */
	public int next, prev;		
	/**
	 * Set when a flash ends during state 7. The next update then ends the reset early and starts
	 * spinning.
	 */
	public boolean pendingReset;
	
	public boolean running;
	public boolean finished;
	
	public int spinDuration;
	public int cycle = 0;
	private int packedAngle;

	/**
	 * settings[3] + settings[1] is always 40, so entry ends at distance 40 whatever depth is. With
	 * depth 60 it runs from -60 to 40. The starting energy settings[0] is the gauge's 100 percent.
	 */
	public void init()
	{
		settings[1] = -depth - 0;
		settings[3] = depth + 40;
		maxValue = settings[0];
		distance = -depth;
		angle = (ProgressBar.maxWidth >> 1) + 4;
		state = -1;
	}
    
    public void update(int dt)
    {
		int startState;

		elapsed += dt;

		// The switch acts on the state held at the start of the frame. Changes made inside the
		// switch or by moveWheel are handled from the next update.
		startState = state;
		updateNeighbors();
		
	// Spinner's isActive is false only in state 5, so the body animates in every other state.
	if (isActive())
		sprites[0].advance(dt);

		// states: -1 entering, 2 appearing, 3 attacking, 4 spinning, 5 destroyed, 6 idle, 7 resetting
		switch (startState)
		{
		case -1:
		case 6:
			finished = true;
			break;
		case 2:
	if (isActive())
				{
					stateTime += dt;
					if (stateTime <= durations[2])
						sprites[2].advance(dt);
					else
					{
						stateTime = 0;
						state = 3;
					}
				}
			break;
		case 3:
	if (isActive())
				{
					// The all-done check runs before stepOrder[stepIndex] is read. So a finished
					// round gets a new random order and stepIndex 0 before the index is used
					// again.
					if (allStepsDone())
					{
						state = 7;
						sprites[2].setFrame(0);
						clearStepDone();
						stepOrder = permutationFor(randomPermutationIndex());
						stepIndex = 0;
						break;
					}

					switch (settings[6])
					{
					case 0:
						stepElapsed += dt;
						if (stepElapsed <= stepLimits[0])
						{
							stepSprites[0].advance(dt);
							stepActive[0] = true;
						}
						else
						{
							stepDone[0] = true;
							stepActive[0] = false;
							stepElapsed = 0;
						}
						break;
					// Pattern 1 runs step 0 alone, but steps 1 and 2 together for stepLimits[1].
					// Either order entry 1 or 2 starts the pair and marks both done.
					case 1:
						stepElapsed += dt;
						switch (stepOrder[stepIndex])
						{
						case 0:
							if (stepElapsed <= stepLimits[0])
							{
								stepSprites[0].advance(dt);
								stepActive[0] = true;
							}
							else
							{
								stepIndex++;
								stepDone[0] = true;
								stepActive[0] = false;
								stepElapsed = 0;
							}
							break;
						case 1:
						case 2:
							if (stepElapsed <= stepLimits[1])
							{
								stepSprites[1].advance(dt);
								stepSprites[2].advance(dt);
								stepActive[1] = true;
								stepActive[2] = true;
							}
							else
							{
								stepIndex++;
								stepDone[1] = true;
								stepDone[2] = true;
								stepActive[1] = false;
								stepActive[2] = false;
								stepElapsed = 0;
							}
							break;
						}
						break;
					// Pattern 2 runs each step alone, with its own limit, in stepOrder sequence.
					case 2:
						stepElapsed += dt;
						switch (stepOrder[stepIndex])
						{
						case 0:
							if (stepElapsed <= stepLimits[0])
							{
								stepSprites[0].advance(dt);
								stepActive[0] = true;
							}
							else
							{
								stepIndex++;
								stepDone[0] = true;
								stepActive[0] = false;
								stepElapsed = 0;
							}
							break;
						case 1:
							if (stepElapsed <= stepLimits[1])
							{
								stepSprites[1].advance(dt);
								stepActive[1] = true;
							}
							else
							{
								stepIndex++;
								stepDone[1] = true;
								stepActive[1] = false;
								stepElapsed = 0;
							}
							break;
						case 2:
							if (stepElapsed <= stepLimits[2])
							{
								stepSprites[2].advance(dt);
								stepActive[2] = true;
							}
							else
							{
								stepIndex++;
								stepDone[2] = true;
								stepActive[2] = false;
								stepElapsed = 0;
							}
							break;
		         }
		         break;
		      }
	}
				break;
		case 4:
			if (isActive())
			{
				// durations[4] works as the spin timer and is cleared when the spin ends. The
				// enemy then moves to a neighboring position and goes idle.
				durations[4] += dt;
					if (durations[4] <= spinDuration)
						sprites[4].advance(dt);
					else
					{
						chooseAngle();
						durations[4] = 0;
						sprites[7].setFrame(0);
						finished = true;
						state = 6;
					}
			}
			break;
		case 5:
			sprites[5].advance(dt);
			sprites[0].advance(dt);
			stateTime = 0;
				if (settings[6] == 2)
					GameLevel.bossDefeated = true;
			break;
		case 7:
		{
				// A flash that ended while resetting cuts the reset short and sets state 4 in this
				// same frame.
				if (pendingReset == true)
				{
					state = 4;
					stateTime = 0;
					pendingReset = false;
				}
			if (isActive())
			{
				stateTime += dt;
					if (stateTime <= durations[7])
						sprites[7].advance(dt);
					else
					{
						stateTime = 0;
						state = 4;
					}
				}
			}
			break;
		}

	// The hit flash has its own timer, runs alongside any state and lasts durations[1]. Its frame
	// is rewound when it ends.
	if (flashing)
		{
			flashTime += dt;
			if (flashTime <= durations[1])
				sprites[1].advance(dt);
		else
			{
			flashTime = 0;
				flashing = false;
			if (state == 7)
	    		pendingReset = true;

				sprites[1].setFrame(0);
			}
		}
	
		moveWheel(dt);
	}
    
	public boolean allStepsDone()
	{
		int i;
		int count;

		count = 0;
		for (i = 0; i < stepDone.length; ++i)
			if (stepDone[i])
		{
				count++;
		}

		if (count == stepDone.length)
			return true;
		else
			return false;
	}
    
	public void clearStepDone()
	{
		int i;

		for (i = 0; i < stepDone.length; ++i)
			stepDone[i] = false;
    }
    
    public void moveWheel(int dt)
    {
		// Wraps the angle at the ends: with maxWidth 100, 101 becomes -100 and -101 becomes 100.
		if (angle > ProgressBar.maxWidth)
			angle = -ProgressBar.maxWidth;
		if (angle < -ProgressBar.maxWidth)
			angle = ProgressBar.maxWidth;
		switch (state)
    {
    case -1:
			if (distance < settings[3] + settings[1])
		{
			// Distance grows linearly from settings[1] over 2000 ms. With depth 60, settings[3] is
			// 100, so at 1000 ms distance is 50 - 60 = -10, and at 2000 ms it reaches 40.
			distance = settings[3] * elapsed / 2000 + settings[1];
			packedAngle = (angle + GameLevel.scrollX) << 16;
			super.rotatePosition(packedAngle);
		}
      else
		{
			// Keeps the reached distance as the starting point for sinking in state 5. No rotation
			// happens on this frame.
			savedDistance = distance;
			state = 6;
      }
      break;
		case 5:
			durations[5] += dt;
			if (distance > -depth)
		{
				packedAngle = (angle + GameLevel.scrollX) << 16;
			// Sinks by depth every 5500 ms from savedDistance. With depth 60 and savedDistance 40,
			// the drop reaches 100 (distance -60) after about 9167 ms, and state 9 follows on the
			// next frame.
			drop = depth * durations[5] / 5500;
			distance = savedDistance - drop;
      }
      else
		{
			durations[5] = 0;
			state = 9;
      }
      super.rotatePosition(packedAngle);
      break;
    default:
			packedAngle = (angle + GameLevel.scrollX) << 16;
			super.rotatePosition(packedAngle);
      break;
		}

	}
    
	// positions on either side of the current one
	public void updateNeighbors()
	{
		// Positions are multiples of 45 from 0 to 315 and wrap between 315 and 0. Any other value
		// leaves prev and next unchanged.
		switch (settings[4])
    {
    case 0:
			prev = 315;
			next = 45;
      break;
    case 45:
			prev = 0;
			next = 90;
      break;
    case 90:
			prev = 45;
			next = 135;
      break;
    case 180:
			prev = 135;
			next = 225;
      break;
    case 135:
			prev = 90;
			next = 180;
      break;
    case 225:
			prev = 180;
			next = 270;
      break;
    case 270:
			prev = 225;
			next = 315;
      break;
    case 315:
			prev = 270;
			next = 0;
      break;
    }
    }
    
    public void chooseAngle()
    {
		int val = GameCanvas.nextRandom48() % 2;
		if (val == 0)
		{
			// Stores the chosen position in settings[4], so the next neighbor lookup starts from
			// it.
			angle =	GameLevel.angleOffset(prev);
			settings[4] = prev;
		}
		if (val == 1)
		{
			angle =	GameLevel.angleOffset(next);
			settings[4] = next;
		}
	}
    
    public int randomPermutationIndex()
    {
    	return GameCanvas.nextRandom48() % permutations.length;
	}
    
    /**
     * Returns the table row itself, not a copy. An index outside 0 to 5 gives a new array of three
     * zeros.
     */
    public int[] permutationFor(int i)
    {
    	int[] perm = new int[3];
    	for (int j = 0; j < permutations.length; j++)
    	{
    		if (j == i)
			{
				perm = permutations[j];
			}
    	}
    	return perm;
    }
    
	public boolean isActive()
    {
    	return state != 5;
    }

	private int percent()
	{
		// Energy left as a share of the starting energy, rounded down. For example, 30 of 120
		// gives 25.
		int val = ((settings[0] * 100) / maxValue);
		val = ((val * 100) / 100);
		return val;
	}

	public void drawGauge(Graphics g, int percent)
	{
		// Get the dimensions of the screen
		int screenW = GameCanvas.screenWidth();
		int screenH = GameCanvas.screenHeight();
	 
		// Set the coordinates for drawing the thermometer
		int x1 = screenW - (screenW >> 4);
		int y1 = screenH >> 1;
	 
		int y2 = y1 + (gauge.getHeight() >> 1) - gaugeEnds[0].getHeight();
		int x2 = x1 - (gauge.getWidth() >> 1) + 6;
	 
	    // Calculate the height of the filled part based on the percentage value
	    int fillHeight = (((gauge.getHeight() - 2*gaugeEnds[0].getHeight() - 2)) * percent) / 100;
	     
	  //  Draw the gauge frame
			gauge.drawAt(x1, y1);
	   
	    // Set the fill color for the thermometer
	        g.setColor(0xDD2726);
	 
	    // Draw the filled part of the thermometer
			if (percent > 0)
			{
				g.fillRect(x2 - 4, y2 - fillHeight - 2, 4, fillHeight);
				gaugeEnds[0].drawAt(x2 - 1, y2 + 0);
				gaugeEnds[1].drawAt(x2 - 1, y2 - fillHeight - 5 - 0);
	        }
	 }
    
    public void drawSprites(Graphics g)
	{
	// States 3, 4 and 7 draw their own sprite in place of the body.
	if (state != 4 && state != 7 && state != 3)
			sprites[0].drawAt(startX, startY);
	
		switch (state)
    {
    case 2:
			sprites[2].drawAt(startX, startY);
      break;
    case 3:
	    sprites[2].drawAt(startX, startY);
		
			switch (settings[6])
			{
			case 0:
				// Row 0 of positions holds x offsets and row 1 holds y offsets, one column per
				// step, relative to the start point.
				stepSprites[0].drawAt(positions[0][0] + startX, positions[1][0] + startY);
				break;
			case 1:
			case 2:
				if (stepActive[0])
					stepSprites[0].drawAt(positions[0][0] + startX, positions[1][0] + startY);
				if (stepActive[1])
					stepSprites[1].drawAt(positions[0][1] + startX, positions[1][1] + startY);
				if (stepActive[2])
					stepSprites[2].drawAt(positions[0][2] + startX, positions[1][2] + startY);
				break;
      }
      break;
    case 4:
      sprites[4].drawAt(startX, startY);
      break;
    case 5:
			sprites[0].drawAt(startX, startY);
      sprites[5].drawAt(startX, startY);
      break;
		case 7:
			sprites[7].drawAt(startX, startY);
      break;
    default:
			sprites[0].drawAt(startX, startY);
      break;
		}

	
  if (flashing)
	    sprites[1].drawAt(startX, startY + offsetY);
	
		// A small red dot marks the inner end point while the enemy is not destroyed.
		if (isActive())
	{
			g.setColor(0xFC5145);
			g.fillArc(endX, endY, 4, 4, 0, 360);
		}
		
		drawGauge(g, percent());
	}

	public void release()
	{
		if (sprites != null)
			for (int i = 0; i < sprites.length; i++)
				if (sprites[i] != null)
					sprites[i].releaseFrames();
	
	if(stepSprites != null)
			for (int i = 0; i < stepSprites.length; i++)
				if (stepSprites[i] != null)
					stepSprites[i].releaseFrames();
	
	stepSprites = null;
    stepLimits = null;
    stepElapsed = 0;
	settings = null;
	sprites = null;
    elapsed = 0;
    durations = null;
    cycle = 0;
    stateTime = 0;
    savedDistance = 0;
    positions = null;
    stepActive = null;
	stepDone = null;
	flashing = false;
	pendingReset = false;
	// gaugeEnds and gauge are used without null checks and then cleared, so they must be set when
	// this runs.
	gaugeEnds[0].releaseFrames(); 
	gaugeEnds[1].releaseFrames(); 
	gauge.releaseFrames();      
    gauge = null;
    gaugeEnds = null;
	maxValue = 0;
	hitSize = null;
	}
}

/*
 * Runs an orbiting bonus wheel as a state machine. update advances the timers and animations of
 * the current state and then repositions the sprite through OrbitSprite.updatePosition; paint
 * draws the frame for that state, the slot animations, a dot at the hit point and a vertical
 * gauge. The constructor loads per-type slot frames and their anchors, and layout puts the wheel
 * in state -1, where it rises until it reaches its target height and moves to 6. State 2 plays
 * frames[2] and leads to 3, which plays the slots in a random order; 7 and 4 then hop the wheel to
 * a neighbouring 45-degree lane and settle in 6, while 5 sinks the wheel and ends in 9.
 */
import javax.microedition.lcdui.Graphics;

public final class SpinningWheel extends OrbitSprite {
	private static final int BONUS_TYPE_SCORE = 0;
	private static final int BONUS_TYPE_TIMER = 1;
	private static final int BONUS_TYPE_POWER = 2;
	
	private static final int PARAM_GAUGE_LEVEL = 0;
	private static final int PARAM_ANIM_START = 1;
	private static final int PARAM_ANIM_END = 3;
	private static final int PARAM_CURRENT_LANE = 4;
	private static final int PARAM_SLOT_COUNT = 5;
	private static final int PARAM_BONUS_TYPE = 6;

	private static final int HANDLE_INDICATOR_COLOR = 16535877;
	private static final int FILL_COLOR = 14493478;

	/**
	 * All six orders of the three slots; state 3 plays the slots in one row's order, picked at
	 * random after each full round.
	 */
	private static final int[][] FRAME_ORDER = { 
		{ 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 },
		{ 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } 
	};

	private static final int HANDLE_Y_OFFSET = 35;

	/**
	 * Indexed by the PARAM_ constants.
	 */
	public int layoutParams[];

	private Frame[] frames;
	private Frame[] slotFrames;
	private Frame[] gaugeEnds;
	private Frame iconEmpty;

	private int maxValue;
	
	private int stateTimer;
	private int globalTimer;

	public boolean slotVisible[];
	/**
	 * Mostly holds frames[i]'s length at index i, but durations[4] and durations[5] accumulate
	 * time spent in states 4 and 5.
	 */
	private int durations[];
	private boolean slotComplete[];
	public int slotWidths[];
	private int slotDurations[];
	/**
	 * Time spent on the slot now playing in state 3; it drops back to 0 as each slot completes.
	 */
	private int slotElapsed;

	private int slotOrder[] = new int[3];
	/**
	 * Position in slotOrder; it advances when a slot finishes and drops back to 0 when a round
	 * completes.
	 */
	private int orderIndex = 0;

	// positions[0][slot] = x, positions[1][slot] = y, relative to the draw position
	public int positions[][];
	/**
	 * Height of frame 0's first box; paint moves the flash frame down by this much.
	 */
	private int anchorY;

	private int flashTimer;
	public boolean isFlashing;
	private boolean restartAfterFlash;
	
	private int spinDuration;
	public boolean isActive;
	
	/**
	 * The lanes 45 degrees either side of the current lane, refreshed at the start of every
	 * update.
	 */
	private int prevAngle;
	private int nextAngle;

	private int rotation;
	/**
	 * Height reached at the end of the rise; state 5 sinks from this height.
	 */
	private int savedHeight;
	
	public int hitSize[];
	

	/**
	 * frms needs at least 8 entries, of which indices 0, 1, 2, 4, 5 and 7 are used. The timer and
	 * power types also need slotCount of at least 3.
	 */
	public SpinningWheel(int type, Frame frms[], int x, int slotCount) {
		slotOrder = FRAME_ORDER[0];
		savedHeight = 0;

		layoutParams = new int[7];
		frames = new Frame[10];

		durations = new int[10];

		// The gauge starts full, at level 8 of maxValue 8.
		layoutParams[PARAM_GAUGE_LEVEL] = 8;
		layoutParams[PARAM_CURRENT_LANE] = 0;
		layoutParams[PARAM_SLOT_COUNT] = slotCount;
		layoutParams[PARAM_BONUS_TYPE] = type;

		maxValue = 8;

		gaugeEnds = new Frame[2];
		gaugeEnds[0] = FrameLoader.load(131072);
		gaugeEnds[1] = FrameLoader.load(65761);

		iconEmpty = FrameLoader.load(65674);

		prevAngle = 315;
		nextAngle = 45;

		frames[0] = frms[0];
		frames[1] = frms[1];
		frames[2] = frms[2];
		frames[7] = frms[7];
		frames[4] = frms[4];
		frames[5] = frms[5];

		switch (type) {
		case BONUS_TYPE_SCORE:
			slotFrames = new Frame[slotCount];

			slotDurations = new int[slotCount];
			slotWidths = new int[slotCount];
			positions = new int[slotCount][slotCount];
			slotComplete = new boolean[slotCount];
			slotVisible = new boolean[slotCount];

			slotFrames[0] = FrameLoader.load(65650);
			slotDurations[0] = slotFrames[0].getDuration();
			slotWidths[0] = slotFrames[0].getBox(0)[2];

			positions = computeAnchors(BONUS_TYPE_SCORE);
			break;

		case BONUS_TYPE_TIMER:
			slotFrames = new Frame[slotCount];

			slotDurations = new int[slotCount];
			slotWidths = new int[slotCount];
			positions = new int[slotCount][slotCount];
			slotComplete = new boolean[slotCount];
			slotVisible = new boolean[slotCount];

			slotFrames[0] = FrameLoader.load(65650);
			slotFrames[1] = FrameLoader.load(65712);

			// Timer slots 1 and 2 share one Frame, so state 3 plays them as a single step, while
			// power loads three separate Frames.
			slotFrames[2] = slotFrames[1];

			slotDurations[0] = slotFrames[0].getDuration();
			slotDurations[1] = slotFrames[1].getDuration();
			slotDurations[2] = slotDurations[1];

			slotWidths[0] = slotFrames[0].getBox(0)[2];
			slotWidths[1] = slotFrames[1].getBox(0)[2];
			slotWidths[2] = slotWidths[1];

			positions = computeAnchors(BONUS_TYPE_TIMER);
			break;

		case BONUS_TYPE_POWER:
			slotFrames = new Frame[slotCount];

			slotDurations = new int[slotCount];
			slotWidths = new int[slotCount];
			positions = new int[slotCount][slotCount];
			slotComplete = new boolean[slotCount];
			slotVisible = new boolean[slotCount];

			slotFrames[0] = FrameLoader.load(65650);
			slotFrames[1] = FrameLoader.load(65650);
			slotFrames[2] = FrameLoader.load(65650);

			slotDurations[0] = slotFrames[0].getDuration();
			slotDurations[1] = slotDurations[0];
			slotDurations[2] = slotDurations[0];

			slotWidths[0] = slotFrames[0].getBox(0)[2];
			slotWidths[1] = slotWidths[0];
			slotWidths[2] = slotWidths[0];

			positions = computeAnchors(BONUS_TYPE_POWER);
			break;

		default:
			break;
		}

		// spinDuration is the length of the lane-hop animation; durations[4] counts up against
		// it in state 4.
		spinDuration = frames[4].getDuration();
		durations[5] = frames[5].getDuration();
		durations[2] = frames[2].getDuration();
		durations[7] = frames[7].getDuration();
		durations[1] = frames[1].getDuration();

		attachSprite(frames[0]);
		spriteHeight = frames[0].getHeight();
		width = frames[0].getWidth();

		hitSize = new int[2];
		// hitSize is the width and height of frame 0's second box.
		hitSize[0] = frames[0].getBox(1)[2];
		hitSize[1] = frames[0].getBox(1)[3];
	}

	/**
	 * Row 0 holds x and row 1 holds y. Each x is a box's left edge plus half the slot width, so
	 * the slot is centred in that box. Reads slotWidths, so it must run after slotWidths is
	 * filled.
	 */
	private int[][] computeAnchors(int type) {
		int[][] anchors = new int[3][3];

		switch (type) {
		case BONUS_TYPE_SCORE:
			// Only the columns that the type uses are set, and the rest stay 0; score sets only
			// column 0.
			anchors[0][0] = frames[0].getBox(0)[0] + (slotWidths[0] >> 1);
			anchors[1][0] = frames[0].getBox(0)[1];
			break;

		case BONUS_TYPE_TIMER:
			anchors[0][0] = frames[0].getBox(0)[0] + (slotWidths[0] >> 1);
			anchors[1][0] = frames[0].getBox(0)[1];

			anchors[0][1] = frames[0].getBox(1)[0] + (slotWidths[1] >> 1);
			anchors[1][1] = frames[0].getBox(1)[1];

			anchors[0][2] = frames[0].getBox(2)[0] + (slotWidths[2] >> 1);
			anchors[1][2] = frames[0].getBox(2)[1];
			break;

		case BONUS_TYPE_POWER:
			anchors[0][0] = frames[0].getBox(0)[0] + (slotWidths[0] >> 1);
			anchors[1][0] = frames[0].getBox(0)[1];

			anchors[0][1] = frames[0].getBox(1)[0] + (slotWidths[1] >> 1);
			anchors[1][1] = frames[0].getBox(1)[1];

			anchors[0][2] = frames[0].getBox(2)[0] + (slotWidths[2] >> 1);
			anchors[1][2] = frames[0].getBox(2)[1];
			break;

		default:
			break;
		}

		// Set for every type, unknown types included.
		anchorY = frames[0].getBox(0)[3];
		return anchors;
	}

	
	/**
	 * The rise runs from ANIM_START while height = ANIM_END * globalTimer / 2000 + ANIM_START.
	 * With spriteHeight 40 it starts at -75 and reaches the target of 80 - 75 = 5 at globalTimer
	 * 2000. globalTimer counts from construction, not from this call.
	 */
	public final void layout() {
		layoutParams[PARAM_ANIM_START] = -spriteHeight - HANDLE_Y_OFFSET;
		layoutParams[PARAM_ANIM_END] = spriteHeight + 40;
		height = -spriteHeight;
		// maxOffset is half a turn, so maxOffset/2 + 4 starts the wheel just past a quarter turn.
		swing = (PowerGauge.maxOffset >> 1) + 4;
		state = -1;
	}

	public final void update(int dt) {
		globalTimer += dt;

		// neighbouring lanes of the current one, in degrees
		switch (layoutParams[PARAM_CURRENT_LANE]) {

		case 0:
			prevAngle = 315;
			nextAngle = 45;
			break;

		case 45:
			prevAngle = 0;
			nextAngle = 90;
			break;

		case 90:
			prevAngle = 45;
			nextAngle = 135;
			break;

		case 135:
			prevAngle = 90;
			nextAngle = 180;
			break;

		case 180:
			prevAngle = 135;
			nextAngle = 225;
			break;

		case 225:
			prevAngle = 180;
			nextAngle = 270;
			break;

		case 270:
			prevAngle = 225;
			nextAngle = 315;
			break;

		case 315:
			prevAngle = 270;
			nextAngle = 0;
			break;

		default:
			break;
		}

		// isActive() is false only in state 5, where case 5 updates frame 0 itself.
		if (isActive())
			frames[0].update(dt);

		switch (state) {

		// These states only set the isActive field; their movement happens in the second switch.
		case -1:
		case 6:
			isActive = true;
			break;

		case 2:

			if (isActive()) {
				stateTimer += dt;

				// Plays frames[2] once through, then hands over to the slot phase.
				if (stateTimer <= durations[2]) {
					frames[2].update(dt);
				} else {
					stateTimer = 0;
					state = 3;
				}
			}

			break;

		case 3:

			if (isActive()) {
				int slotFilledCount = 0;

				for (int i = 0; i < slotComplete.length; i++)
					if (slotComplete[i]) slotFilledCount++;

				boolean allSlotsFilled = slotFilledCount == slotComplete.length;
					

				// Ends the round: it clears completion, picks a new slot order and moves to state
				// 7.
				if (allSlotsFilled) {
					state = 7;
					frames[2].setFrame(0);

					for (int i = 0; i < slotComplete.length; i++)
						slotComplete[i] = false;

					// With a non-negative random value the index is 0 to 5.
					int index = Game.random() % FRAME_ORDER.length;

			 		int order[] = new int[3]; 
			
					for (int i = 0; i < FRAME_ORDER.length; i++) {
						if (i == index) {
							order = FRAME_ORDER[i];
						}
					}

					slotOrder = order;
					orderIndex = 0;
					break;
				}

				// Each branch plays one slot at a time: the slot animates while slotElapsed is
				// within its duration, then it is marked complete and hidden, and play moves on.
				switch (layoutParams[PARAM_BONUS_TYPE]) {

				case BONUS_TYPE_SCORE:
					slotElapsed += dt;

					if (slotElapsed <= slotDurations[0]) {
						slotFrames[0].update(dt);
						slotVisible[0] = true;
					} else {
						slotComplete[0] = true;
						slotVisible[0] = false;
						slotElapsed = 0;
					}

					break;

				case BONUS_TYPE_TIMER:
					slotElapsed += dt;

					switch (slotOrder[orderIndex]) {

					case 0:

						if (slotElapsed <= slotDurations[0]) {
							slotFrames[0].update(dt);
							slotVisible[0] = true;
						} else {
							orderIndex++;
							slotComplete[0] = true;
							slotVisible[0] = false;
							slotElapsed = 0;
						}
						break;

					// Slots 1 and 2 finish together. The all-complete check above runs first on
					// every tick, so a round can end before orderIndex reaches 3; with order 1, 0,
					// 2 it ends after two steps.
					case 1:

					case 2:

						if (slotElapsed <= slotDurations[1]) {
							slotFrames[1].update(dt);
							slotFrames[2].update(dt);
							slotVisible[1] = true;
							slotVisible[2] = true;
						} else {
							orderIndex++;
							slotComplete[1] = true;
							slotComplete[2] = true;
							slotVisible[1] = false;
							slotVisible[2] = false;
							slotElapsed = 0;
						}
						break;

					default:
						break;
					}
					break;

				case BONUS_TYPE_POWER:
					slotElapsed += dt;

					switch (slotOrder[orderIndex]) {

					case 0:

						if (slotElapsed <= slotDurations[0]) {
							slotFrames[0].update(dt);
							slotVisible[0] = true;
						} else {
							orderIndex++;
							slotComplete[0] = true;
							slotVisible[0] = false;
							slotElapsed = 0;
						}
						break;

					case 1:

						if (slotElapsed <= slotDurations[1]) {
							slotFrames[1].update(dt);
							slotVisible[1] = true;
						} else {
							orderIndex++;
							slotComplete[1] = true;
							slotVisible[1] = false;
							slotElapsed = 0;
						}
						break;

					case 2:

						if (slotElapsed <= slotDurations[2]) {
							slotFrames[2].update(dt);
							slotVisible[2] = true;
						} else {
							orderIndex++;
							slotComplete[2] = true;
							slotVisible[2] = false;
							slotElapsed = 0;
						}
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
			}
			break;

		case 4:
			if (isActive()) {
				durations[4] += dt;

				if (durations[4] <= spinDuration) {
					frames[4].update(dt);
				} else {

					// 0 hops to the previous lane and 1 to the next lane; any other remainder
					// leaves swing and the lane unchanged.
					int nextLane = Game.random() % 2;

					if (nextLane == 0) {	
						swing = GameScreen.angleToOffset(prevAngle);
						layoutParams[PARAM_CURRENT_LANE] = prevAngle;
					}

					if (nextLane == 1) {
						swing = GameScreen
								.angleToOffset(nextAngle);
						layoutParams[PARAM_CURRENT_LANE] = nextAngle;
					}
					
					// Clears the counter and rewinds frames[7] for the next hop.
					durations[4] = 0;
					frames[7].setFrame(0);
					isActive = true;
					state = 6;
				}
			}
			break;

		case 5:
			frames[5].update(dt);
			frames[0].update(dt);
			stateTimer = 0;

			// Power wheels set GameScreen.bonusFlag on every tick of state 5.
			if (layoutParams[PARAM_BONUS_TYPE] == BONUS_TYPE_POWER) {
				GameScreen.bonusFlag = true;
			}
			break;

		case 7:

			// A flash that ended during state 7 cuts state 7 short and sends the wheel on to 4.
			if (restartAfterFlash) {
				state = 4;
				stateTimer = 0;
				restartAfterFlash = false;
			}

			if (isActive()) { 
				stateTimer += dt;

				if (stateTimer <= durations[7]) {
					frames[7].update(dt);
				} else {
					stateTimer = 0;
					state = 4;
				}
			}

			break;

		default:
			break;
		}

		// The flash overlay runs in any state: it plays frames[1] once, then rewinds it.
		if (isFlashing) {

			flashTimer += dt;

			if (flashTimer <= durations[1]) {
				frames[1].update(dt);
			} else {
				flashTimer = 0;
				isFlashing = false;

				if (state == 7) {
					restartAfterFlash = true;
				}

				frames[1].setFrame(0);
			}
		}

		// Same wrap as PowerGauge.clampAndMove, keeping swing within one turn.
		if (swing > PowerGauge.maxOffset)
			swing = -PowerGauge.maxOffset;

		if (swing < -PowerGauge.maxOffset)
			swing = PowerGauge.maxOffset;

		switch (state) {

		case 5:
			durations[5] += dt;

			if (height > -spriteHeight) {
				rotation = swing + GameScreen.scrollX << 16;
				// Sinks linearly, so stepSize reaches spriteHeight after 5500 units: spriteHeight
				// 40 with durations[5] at 2750 gives 20.
				stepSize = (spriteHeight * durations[5]) / 5500;
				height = savedHeight - stepSize;
			} else {
				durations[5] = 0;
				// State 9 has no branch of its own, so only the default repositioning runs.
				state = 9;
			}

			// Also runs once the sinking has finished, using the rotation from the last sinking
			// tick.
			super.updatePosition(rotation);
			return;

		case -1: 
			if (height < layoutParams[PARAM_ANIM_END] + layoutParams[PARAM_ANIM_START]) {
				height = (layoutParams[PARAM_ANIM_END] * globalTimer)
						/ 2000 + layoutParams[PARAM_ANIM_START];
			} else {
				savedHeight = height;
				state = 6;
				return;
			}

		// No break above: in state -1, while the target is not yet reached, control falls through
		// to repositioning.
		default:
			rotation = swing + GameScreen.scrollX << 16;
			super.updatePosition(rotation);

			return;
		}
	}

	/**
	 * Overrides OrbitSprite's test, so only state 5 counts as inactive.
	 */
	public final boolean isActive() {

		if (state != 5)
			return true;
		else
			return false;
	}

	public final void paint(Graphics g) {

		// States 3, 4 and 7 draw their own full frame instead of frame 0.
		if (state != 4 && state != 7 && state != 3) {
			frames[0].draw(drawX, drawY);
		}

		switch (state) {

		case 2: 
			frames[2].draw(drawX, drawY);
			break;

		case 3: 
			frames[2].draw(drawX, drawY);

			switch (layoutParams[PARAM_BONUS_TYPE]) {

			case BONUS_TYPE_SCORE:
				// The score type draws slot 0 throughout state 3, whatever slotVisible says.
				slotFrames[0].draw(positions[0][0] + drawX, positions[1][0] + drawY);
				break;

			case BONUS_TYPE_TIMER: 

			case BONUS_TYPE_POWER:
				if (slotVisible[0])
					slotFrames[0].draw(positions[0][0] + drawX, positions[1][0] + drawY);
				if (slotVisible[1])
					slotFrames[1].draw(positions[0][1] + drawX, positions[1][1] + drawY);
				if (slotVisible[2])
					slotFrames[2].draw(positions[0][2] + drawX, positions[1][2] + drawY);

				break;

			default:
				break;
			}

			break;

		case 4: 
			frames[4].draw(drawX, drawY);
			break;

		case 5:
			frames[0].draw(drawX, drawY);
			frames[5].draw(drawX, drawY);
			break;

		case 7:
			frames[7].draw(drawX, drawY);
			break;

		default: 
			frames[0].draw(drawX, drawY);
			break;
		}

		if (isFlashing)
			frames[1].draw(drawX, drawY + anchorY);

		// The dot at the hit point shows in every state except 5.
		if (isActive()) {
			g.setColor(HANDLE_INDICATOR_COLOR);
			g.fillArc(hitX, hitY, 4, 4, 0, 360);
		}

		// Percentage of the vertical gauge. Example: level 8 of maxValue 8 gives 100. The next
		// line leaves the value unchanged.
		int value = (layoutParams[PARAM_GAUGE_LEVEL] * 100) / maxValue;
		value = (value * 100) / 100;

		int screenW = Game.screenWidth();
		int screenH = Game.screenHeight();

		int x = screenW - (screenW >> 4);
		int y = screenH >> 1;

		// bottom is y plus half the icon height, less one end-cap height.
		int bottom = y + (iconEmpty.getHeight() >> 1) - gaugeEnds[0].getHeight();

		int barX = x - (iconEmpty.getWidth() >> 1) + 6;

		// The icon height less two caps and 2 pixels, scaled by value: an icon of 100 with caps of
		// 10 at 50 percent gives 78 * 50 / 100 = 39.
		int filledH = ((iconEmpty.getHeight() - (gaugeEnds[0].getHeight() << 1)) - 2) * value / 100;

		iconEmpty.draw(x, y);

		g.setColor(FILL_COLOR);

		if (value > 0) {
			// The fill grows upward from bottom, and the second cap sits just above its top.
			g.fillRect(barX - 5, bottom - filledH - 2, 8, filledH);
			gaugeEnds[0].draw(barX - 1, bottom);
			gaugeEnds[1].draw(barX - 1, bottom - filledH - 5);
		}
	}

	/**
	 * gaugeEnds and iconEmpty are released without null checks, so this relies on the constructor
	 * having loaded them.
	 */
	public final void release() {
		if (frames != null)
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] != null)
					frames[i].release();
			}

		if (slotFrames != null)
			for (int i = 0; i < slotFrames.length; i++) {
				if (slotFrames[i] != null)
					slotFrames[i].release();
			}

		// With layoutParams, frames and durations set to null, update and paint must not run after
		// release.
		slotFrames = null;
		slotDurations = null;
		slotElapsed = 0;
		layoutParams = null;
		frames = null;
		globalTimer = 0;
		durations = null;
		stateTimer = 0;
		savedHeight = 0;
		positions = null;
		slotVisible = null;
		slotComplete = null;
		isFlashing = false;
		restartAfterFlash = false;
		gaugeEnds[0].release();
		gaugeEnds[1].release();
		iconEmpty.release();
		iconEmpty = null;
		gaugeEnds = null;
		maxValue = 0;
		hitSize = null;
	}
}

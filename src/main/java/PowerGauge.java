/*
 * Draws the player's orbiting gauge sprite and a horizontal fill bar, on top of OrbitSprite's
 * placement. The int[] constructor loads the bar, its two end labels and two animation frames, and
 * sets the static centre and baseY fields that OrbitSprite.updatePosition reads; release zeroes
 * them again. Each tick, update sets state to 1 while a scroll flag is set on the ground, to 3
 * while Level.airborne holds, and to 0 otherwise. clampAndMove wraps swing and repositions the
 * sprite, and drawCurrent draws the frame for the state.
 */
import javax.microedition.lcdui.Graphics;

public final class PowerGauge extends OrbitSprite {
	private static final int BACKGROUND_COLOR = 14493478;
	private static final int FILL_COLOR = 44506;

	public static int centerX = 0;
	public static int centerY = 0;
	public static int baseY = 0;
	public int maxValue = 0;
	public static boolean paused = false;
	/**
	 * OrbitSprite turns swing into PI * swing / maxOffset, so the wrapped range
	 * -maxOffset..maxOffset covers one full turn.
	 */
	public static final int maxOffset = Game.screenWidth() * 5;
	
	private int elapsed;
	private int margin;
	private int rotation;
	public int maxLimit;
	
	public boolean enabled;

	private Frame frames[];
	private Frame target;
	private Frame bar;
	private Frame labels[];
	
	public PowerGauge(){
		
	}
	
	public PowerGauge(Frame frame) {
		target = frame;
	}

	public PowerGauge(int ids[]) {
		frames = new Frame[6];
		labels = new Frame[2];
		labels[0] = FrameLoader.load(131073);
		labels[1] = FrameLoader.load(65762);
		bar = FrameLoader.load(65666);
		frames[1] = FrameLoader.load(ids[0]);
		frames[3] = FrameLoader.load(ids[1]);
		// frames[0] and frames[1] are the same Frame, so setFrame(0) in state 0 also rewinds the
		// walking animation.
		frames[0] = frames[1];
		centerX = Game.screenWidth() / 8;
		centerY = ((Game.screenHeight() * 3) / 4) + 25;
		baseY = Game.screenHeight() - (GameScreen.worldWidth << 1) / 8
				+ GameScreen.worldWidth;
		margin = Game.screenWidth() / 8 / 8;
		drawX = (Game.screenWidth() / 2) - (width / 2);
		drawY = Game.screenHeight() - spriteHeight / 8;
		Game.screenHeight();
		hitX = centerX - margin;
		hitY = centerX - margin;
		width = frames[0].getWidth();
		spriteHeight = frames[0].getHeight();
		maxValue = 5;
		maxLimit = maxValue;
		enabled = true;
	}

	public final void setPosition(int swing, int height) {
		this.swing = swing;
		this.height = height;
	}

	public final int getFillPercent() {
		// Integer percent of maxLimit: for example, maxValue 3 of maxLimit 5 gives 300 / 5 = 60. A
		// maxLimit of 0, as after release, throws ArithmeticException.
		int result = (maxValue * 100) / maxLimit;
		result = (result * 100) / 100;
		return result;
	}

	/**
	 * percent is a percentage, 0 to 100, of the bar's inner width between the two end labels.
	 */
	public final void drawGauge(Graphics g, int percent) {
		int gw = Game.screenWidth();
		int gh = Game.screenHeight();
		int x = gw >> 1;
		int y = gh - (gh >> 5);
		// x is the left end of the fill: the bar's left edge when it is centred on the screen,
		// moved right by one label width.
		x = (gw >> 1) - (bar.getWidth() >> 1) + labels[0].getWidth();
		y = y - (bar.getHeight() >> 1) + 6;
		
		// The fill spans the bar width minus both labels, scaled by percent: a bar of 100 with
		// labels of 10 at 50 percent gives 80 * 50 / 100 = 40.
		int filledW = ((bar.getWidth() - (labels[0].getWidth() << 1)) * percent) / 100;
		bar.draw(gw >> 1,
				gh - (gh >> 5));
		g.setColor(FILL_COLOR);

		// At 0 percent only the bare bar is drawn, without fill or labels.
		if (percent > 0) {
			g.fillRect(x, y - 3, filledW, 6);
			labels[0].draw(x - 1, y);
			labels[1].draw(x + filledW + 2, y);
		}
	}

	public static void drawBackground(Graphics g) {
		g.setColor(BACKGROUND_COLOR);
		g.fillRect(0, 0, Game.screenWidth(), Game.screenHeight());
	}

	public final void update(int dt) {
		switch (state) {
		default:
			break;

		case 0: 
			if (GameScreen.scrollLeft || GameScreen.scrollRight) {
				
				if (!Level.airborne)
					state = 1;
				else
					state = 3;
				
			}

			frames[0].setFrame(0);
			break;

		case 1: 
			frames[1].update(dt);

			// Both checks run in this order, so an airborne gauge ends in state 3 even when
			// scrolling stops.
			if (!GameScreen.scrollLeft && !GameScreen.scrollRight) {
				state = 0;
			}
			
			if (Level.airborne)
				state = 3;
			
			break;

		case 3:
			frames[3].update(dt);
			
			if (!Level.airborne){
				state = 0;
			}
			
			break;
		}
	}

	/**
	 * elapsed keeps growing until reset, and only a gauge built with a target Frame passes it on.
	 */
	public final void addTime(int dt) {
		elapsed += dt;
		if (target != null)
			target.setTime(elapsed);
	}

	public final void clampAndMove() {
		
		// Wraps rather than clamps: going past one end moves swing to the other, so the orbit
		// continues.
		if (swing > maxOffset)
			swing = -maxOffset;
		
		if (swing < -maxOffset)
			swing = maxOffset;
		
		
		// Parsed as (swing + scrollX) << 16, which turns the sum into a 16.16 offset for
		// updatePosition.
		rotation = swing + GameScreen.scrollX << 16;
		super.updatePosition(rotation);
	}

	public final void drawOverlay(Graphics g) {
		
		// Without a target, a 2-pixel dot marks the draw position.
		if (target != null)
			target.draw(drawX, drawY);
		
		else {
			g.setColor(16777215);
			g.fillArc(drawX, drawY, 2, 2, 0, 360);
		}
	}

	public final void drawCurrent() {
		
		switch (state) {
		default:
			break;

		case 0: 
			frames[0].draw(drawX, drawY);
			break;

		case 1:
			frames[1].draw(drawX, drawY);
			break;
		// States 3 and 4 both draw frames[3].
		case 3:
		case 4:
			frames[3].draw(drawX, drawY);
			break;
		}
	}

	/**
	 * labels and bar are used without null checks, so this needs a gauge built with the int[]
	 * constructor. It also zeroes the static centre, which every OrbitSprite reads when it next
	 * updates.
	 */
	public final void release() {
		
		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] != null)
					frames[i].release();
			}
		}
		labels[0].release();
		labels[1].release();
		labels = null;
		bar.release();
		bar = null;
		frames = null;
		margin = 0;
		centerX = 0;
		centerY = 0;
		baseY = 0;
		maxValue = 0;
		paused = false;
		maxLimit = 0;
		enabled = false;
	}

	public final void reset() {
		if (target != null)
			target.release();
		elapsed = 0;
	}
}

/**
 * Moves a sprite around a circle. updatePosition turns an offset into a 16.16 angle and computes
 * fixed-point cosine and sine by folding the angle into the first quadrant and applying short
 * polynomials. It then places the draw point on one circle around the screen centre and the hit
 * point on a second circle around PowerGauge's centre. Both radii come from height and
 * PowerGauge's static fields, so those fields must be set before updating. attachSprite stores
 * frame 0's first box in matrix, shifted by the screen centre, and isActive counts states below 2
 * as active.
 */
public class OrbitSprite {

	public int swing = 0;
	public int height = 0;
	public int stepSize = 0;
	
	public int drawX = -999; 
	public int drawY = -999; 
	public int hitX  = -999; 
	public int hitY  = -999; 
	public int state;
	
	public int width = 0;
	public int spriteHeight = 0;

	public int offsetX = 0;
	public int matrix[][];
	
	/**
	 * Both fields are read once, when the object is built, while updatePosition reads
	 * PowerGauge.baseY afresh for the radius.
	 */
	private int screenCenterX = Game.screenWidth() >> 1; 
	private int screenBaseY = PowerGauge.baseY; 
	private int radiusX; 
	private int radiusY; 
	private int phase;

	public final void updatePosition(int offset) {
		
		// Shift binds more loosely than + and -, so this is (height - baseY) << 16, and radiusY is
		// (height/8 - centerX) << 16.
		radiusX = -PowerGauge.baseY + height << 16;
		radiusY = -PowerGauge.centerX + (height >> 3) << 16;

		// 16.16 angle: PI * offset / maxOffset, 411774 being a full turn
		int angle = Game.fixedMul(205887, offset);
		int range = PowerGauge.maxOffset << 16;
		// Widens to long so that shifting the angle left by 32 cannot overflow; the net result is
		// angle / maxOffset, still in 16.16.
		phase = (int) (((long) angle << 32) / range >> 16);

		// Brings phase into -411774..411774, one turn either way, so the folding below only has to
		// undo one negative turn.
		while (phase > 411774) {
			phase -= 411774;
		}

		while (phase < -411774) {
			phase += 411774;
		}

		// cosine: fold into the first quadrant, then polynomial approximation
		int cosPhase = phase;
		int cosSign = 1;

		if (cosPhase < 0) {
			cosPhase += 411774;
		}

		// Quadrant limits are quarter turns of 411774: cos(x) is -cos(PI - x) in the second
		// quadrant, -cos(x - PI) in the third and cos(2PI - x) in the fourth.
		if (cosPhase > 102943 && cosPhase <= 205887) {
			cosPhase = 205887 - cosPhase;
			cosSign = -1;
		} else if (cosPhase > 102943 && cosPhase <= 308830) {
			cosPhase -= 205887;
			cosSign = -1;
		} else if (cosPhase > 308830) {
			cosPhase = 411774 - cosPhase;
		}

		int cosSquare = Game.fixedMul(cosPhase, cosPhase);
		int d_cos = (Game.fixedMul(Game.fixedMul(2328, cosSquare) - 32551, cosSquare) + 65536) * cosSign;

		// sine: same folding, odd polynomial
		int sinPhase = phase;
		int sinSign = 1;

		if (sinPhase < 0) {
			sinPhase += 411774;
		}

		// sin(x) is sin(PI - x) in the second quadrant, -sin(x - PI) in the third and -sin(2PI -
		// x) in the fourth.
		if (sinPhase > 102943 && sinPhase <= 205887) {
			sinPhase = 205887 - sinPhase;
		} else if (sinPhase > 205887 && sinPhase <= 308830) {
			sinPhase -= 205887;
			sinSign = -1;
		} else if (sinPhase > 308830) {
			sinPhase = 411774 - sinPhase;
			sinSign = -1;
		}

		int sinSquare = Game.fixedMul(sinPhase, sinPhase);
		int d_sin = sinSign * Game.fixedMul(Game.fixedMul(Game.fixedMul(498, sinSquare) - 10882, sinSquare) + 65536, sinPhase);
		
		int drawPosX = (screenCenterX << 16) + Game.fixedMul(radiusX, d_cos);
		int drawPosY = (screenBaseY << 16) + Game.fixedMul(radiusX, d_sin);
		int hitPosX = (PowerGauge.centerX << 16) + Game.fixedMul(radiusY, d_cos);
		int hitPosY = (PowerGauge.centerY << 16) + Game.fixedMul(radiusY, d_sin);
		
		drawX = drawPosX >> 16;
		drawY = drawPosY >> 16;
		hitX = hitPosX >> 16;
		hitY = hitPosY >> 16;
	}

	public final void attachSprite(Frame frame) {
		
		matrix = new int[1][4];
		int centerX = Game.screenWidth() >> 1;
		int centerY = Game.screenHeight() >> 1;
		frame.setFrame(0);
		
		int boxes[][] = frame.getBoxes();
		matrix[0][0] = centerX + boxes[0][0];
		matrix[0][1] = centerY + boxes[0][1];
	
		matrix[0][2] = boxes[0][2];
		matrix[0][3] = boxes[0][3];
	}

	public boolean isActive() {
		
		if (state < 2) {
			return true;
		}
		
		return false;
	}
}

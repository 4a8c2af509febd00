/**
 * Holds a polar position (angle and distance) and turns it into two screen points with 16.16
 * fixed-point math. rotatePosition places startX/startY around the screen's center column at
 * ProgressBar.panelY. It places endX/endY around ProgressBar.barWidth and barY using an eighth of
 * the distance. All four stay at -999 until rotatePosition first runs. setBoundsFrom records frame
 * 0's first rectangle relative to the screen center.
 */
public class Mover
{
	public int angle = 0;
	public int distance = 0;
	public int startX = -999, startY = -999, endX = -999, endY = -999;
	public int timer = 0, counter = 0, phase = 0, step = 0, depth = 0, drop = 0;
	public boolean marked;
	public int width;
	public int state;

	private int centerX = GameCanvas.screenWidth() >> 1;
	private int centerY = ProgressBar.panelY;
	private int outerOffset, innerOffset, angleFixed;
	public int[][] bounds;

	public void rotatePosition(int rotation)
	{
		outerOffset = -ProgressBar.panelY + distance;
		outerOffset <<= 16;
		innerOffset = -ProgressBar.barWidth + (distance >> 3);
		innerOffset <<= 16;
		// Scales the input so that maxWidth<<16 maps to 205887, half the wrap limit below. So
		// inputs from -maxWidth to maxWidth, in fixed point, span one full turn.
		angleFixed = GameCanvas.fixedDiv(GameCanvas.fixedMul(205887, rotation), ProgressBar.maxWidth << 16);
		// keep the angle within one full turn (2*pi in 16.16 fixed point)
		while (angleFixed > 411774)
			angleFixed -= 411774;
		while (angleFixed < -411774)
			angleFixed += 411774;
		int cos = GameCanvas.fixedCos(angleFixed);
		int sin = GameCanvas.fixedSin(angleFixed);
		// rotate both points around their centers
		int x1 = (centerX << 16) + GameCanvas.fixedMul(outerOffset, cos);
		int y1 = (centerY << 16) + GameCanvas.fixedMul(outerOffset, sin);
		int x2 = (ProgressBar.barWidth << 16) + GameCanvas.fixedMul(innerOffset, cos);
		int y2 = (ProgressBar.barY << 16) + GameCanvas.fixedMul(innerOffset, sin);
		startX = x1 >> 16;
		startY = y1 >> 16;
		endX = x2 >> 16;
		endY = y2 >> 16;
	}

	public void setBoundsFrom(Sprite s)
	{
		int x, y;

		x = GameCanvas.screenWidth() >> 1;
		y = GameCanvas.screenHeight() >> 1;
		bounds = new int[1][4];
		s.setFrame(0);
		int[][] all = s.getCurrentRects();

		// The rectangle's x and y are offsets, so they are added to the screen center.
		bounds[0][0] = x + Sprite.getRectX(all[0]);
		bounds[0][1] = y + Sprite.getRectY(all[0]);
		bounds[0][2] = Sprite.getRectWidth(all[0]);
		bounds[0][3] = Sprite.getRectHeight(all[0]);
	}

	public boolean isActive()
	{
		return state < 2;
	}

}

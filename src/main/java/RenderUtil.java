import javax.microedition.lcdui.Graphics;

public final class RenderUtil {

    private static long seed;
	private static boolean seeded;

    public static final int nextRandom() {
        if ( !seeded ) {
            // 48-bit linear congruential generator seeded once from the clock on first use.
            seed = ( System.currentTimeMillis() ^ 0x5deece66dL ) & 0xffffffffffffL;
            seeded = true;
        }
        seed = ( ( ( ( seed * 25214903917L + 11L ) & 0xffffffffffffL ) ) );

        // Returns 24 bits from the top of the 48-bit state, so results are in 0..16777215.
        return (int) ( ( seed ) >>> 16 ) & 0x00ffffff;
    }

    /**
     * Multiplies two 16.16 fixed-point values, e.g. 0x18000 * 0x20000 gives 0x30000 (1.5 * 2 = 3).
     */
    public static int fixedMul(int a, int b) {
        return (int)(((long)a * b) >> 16);
    }

	static int unusedCounter = 0;


	/**
	 * width and height are the box size; the anchor moves inside it. Vertical centring is turned
	 * into a top anchor shifted by half the box minus half a line.
	 */
	public static void drawText(final Graphics graphics, final String text, final BitmapFont font, int textX, int textY,
			int width, int height, int alignment) {
		if ((alignment & Graphics.HCENTER) != 0) {
			textX += width >> 1;
		} else if ((alignment & Graphics.RIGHT) != 0) {
			textX += width;
		}
        if ((alignment & Graphics.VCENTER) != 0) {
			alignment &= ~Graphics.VCENTER;
            alignment |= Graphics.TOP;
			textY += (height >> 1) - ( font.getLineHeight() >> 1 );
        } else if ((alignment & Graphics.BOTTOM) != 0) {
			textY += height;
        }

		font.drawString(graphics, text, textX, textY, alignment);
	}
}

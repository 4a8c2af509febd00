// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for running under MicroEmulator,
// which has no Nokia UI library. Only the members ViewPort uses are here. Drawing goes through
// MIDP 2.0 Graphics.drawRegion with the matching javax.microedition.lcdui.game.Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	// MIDP transforms by [mirrored ? 1 : 0][clockwise quarter turns after the mirror]
	private static final int[][] TRANSFORMS = {
		{ Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
		{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 }
	};

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int mirror = 0;
				int turns = 0;
				// A vertical flip is a horizontal mirror followed by a half turn.
				if ((manipulation & FLIP_HORIZONTAL) != 0) {
					mirror ^= 1;
				}
				if ((manipulation & FLIP_VERTICAL) != 0) {
					mirror ^= 1;
					turns += 2;
				}
				// Counter-clockwise quarter turns count as negative clockwise ones.
				if ((manipulation & ROTATE_90) != 0) {
					turns -= 1;
				}
				if ((manipulation & ROTATE_180) != 0) {
					turns -= 2;
				}
				if ((manipulation & ROTATE_270) != 0) {
					turns -= 3;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[mirror][turns & 3], x, y, anchor);
			}
		};
	}
}

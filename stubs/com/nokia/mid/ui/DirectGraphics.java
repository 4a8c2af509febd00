// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for running under MicroEmulator,
// which has no Nokia UI library. Only the members ViewPort uses are here. The constant values
// are this stand-in's own distinct bits, so they can be ORed together.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x01;
	int FLIP_VERTICAL = 0x02;
	// Rotations are counter-clockwise. Flips are applied first, then the rotation.
	int ROTATE_90 = 0x04;
	int ROTATE_180 = 0x08;
	int ROTATE_270 = 0x10;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

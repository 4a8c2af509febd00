/*
 * Plain holder for an image and its Graphics, with per-frame indices, rectangles, frame size and a
 * drawing offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sheet
{
    public Image image;
	public Graphics graphics;
    public int[] frameIndices;
    public int[][] frameRects;
    public int frameWidth;
    public int frameHeight;
    public int offsetX;
    public int offsetY;
}

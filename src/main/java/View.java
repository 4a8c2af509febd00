import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MenuController builds each instance by setLayout, addButton, addSprite, setSize and moveTo, and
 * refreshes it when shown.
 */
public interface View
{
	public void refresh();
	public void addButton(String label, Image pic, int ordinal);
	public void addSprite(int type, int image, String text, Image[] pics, int rgb);
	public void setState(int index, int val);
	public void setSize(int size, int mode);
	public void moveTo(int row, int col);
	public int[] getRegion(int index);
	public void draw(Graphics g, int x, int y);
	public void setLayout(int a, int b, int c);
}

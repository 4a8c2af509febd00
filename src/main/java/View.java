/*
 * Contract for a drawable screen. MenuController builds each one with setLayout, addButton,
 * addSprite, setSize and moveTo, then uses refresh, getRegion, setState and draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface View
{
	public void refresh();
	public void addButton(String text, Image image, int align);
	public void addSprite(int index, int state, String label, Image[] images, int id);
	public void setState(int key, int type);
	public void setSize(int keyCode, int slot);
	public void moveTo(int width, int height);
	public int[] getRegion(int elapsed);
	public void draw(Graphics g, int x, int y);
	public void setLayout(int layout, int count, int align);
}

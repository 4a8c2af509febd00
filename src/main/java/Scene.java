import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contract with no behaviour of its own. Most calls take int positions together with the
 * ScrollMenu they act for. What each int means is fixed by the implementing class, not here.
 */
public interface Scene 
{
	public void initialize();
	public void addActor(int x, ScrollMenu actor, int y);
	public void placeItem(int x, ScrollMenu actor, int y);
	public void selectActor(int x, ScrollMenu actor);
	public void drawRow(int x, Graphics g);
	public void drawActor(int x, Graphics g, ScrollMenu actor);
	public void placeSideItem(int x, ScrollMenu actor, int y, int type);
	public void transferActor(int x, int y, ScrollMenu actor);
	public void scroll(int x, int y);
	public void shift(int x, int y);
	public void drawBoard(Graphics g, int flags);
	public void fill(int x, int y);
	public void setFlag(int x, boolean flag);
	public void spawnEffect(int x, ScrollMenu actor, int y, int effectType, int value); 
	public void placeAnimated(int x, ScrollMenu actor, int y, int tile, String name, Sprite sprite, Image[] images, int index); 
	public void showLabel(int x, ScrollMenu actor, String label, Image image, int a);
	public void reset();
	public void setPosition(int x, int y);
	public int getCell(int x, int y);
	public void moveCursor(int x, int y);
	public void setTile(int tileX, int tileY, int tileType);
	public int getWidth(int pfTileWidth);
	public int getHeight(int tileIndex);
	public boolean isBlocked(int direction);
	public int getCount(int itemId);
	public boolean isOccupied(int cellId); 
	public boolean hasItem(int cellId);
	public boolean canMove(int direction1, int direction2);
	public void placeComplex(int level, ScrollMenu s, int a, String b, Sprite c, Image[] d, String[] e, Sprite f, Image[] g, int h); 
	public String labelFor(int a, int b, int idx); 
	
}

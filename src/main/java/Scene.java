import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contract with no behaviour of its own. Most calls take int positions together with the
 * ScrollMenu they act for. What each int means is fixed by the implementing class, not here.
 */
public interface Scene 
{
	public void initialize();
	public void prepareMenu(int x, ScrollMenu actor, int phase);
	public void setMenuMode(int x, ScrollMenu actor, int mode);
	public void layoutMenu(int x, ScrollMenu actor);
	public void paintScreen(int x, Graphics g);
	public void drawMenu(int x, Graphics g, ScrollMenu actor);
	public void setSoftKey(int x, ScrollMenu actor, int keyCode, int slot);
	public void onScreenChanged(int previousScreen, int y, ScrollMenu actor);
	public void releaseGroup(int x, int newGroup);
	public void loadScreenStep(int x, int step);
	public void drawLoadingBar(Graphics g, int percent);
	public void leaveScreen(int x, int nextScreen);
	public void setLoading(int x, boolean loading);
	public void setMenuLayout(int x, ScrollMenu actor, int layout, int count, int value); 
	public void addMenuItem(int previousScreen, ScrollMenu actor, int y, int tile, String name, Sprite sprite, Image[] images, int index); 
	public void setMenuTitle(int x, ScrollMenu actor, String label, Image image, int a);
	public void reset();
	public void loadGroupStep(int x, int step);
	public int updateScreen(int x, int elapsed);
	public void onAction(int x, int action);
	public void handleKey(int tileX, int key, int eventType);
	public int getEventPercent(int pfTileWidth);
	public int getScreenStepCount(int tileIndex);
	public boolean isConditionMet(int branch);
	public int getGroupStepCount(int itemId);
	public boolean preloadsMenu(int cellId); 
	public boolean isKeptInHistory(int cellId);
	public boolean canMove(int direction1, int otherGroup);
	public void addValueItem(int level, ScrollMenu s, int a, String label, Sprite sprite, Image[] images, String[] values, Sprite valueSprite, Image[] valueImages, int id); 
	public String labelFor(int a, int textId, int idx); 
	
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contract with no behaviour of its own, called by GameCanvas's menu machine. Most calls take the
 * screen (item) or resource group they act for, some with the screen's ScrollMenu. What each id
 * means is fixed by the implementing class, not here.
 */
public interface Scene 
{
	public void initialize();
	public void prepareMenu(int screen, ScrollMenu screenMenu, int phase);
	public void setMenuMode(int screen, ScrollMenu screenMenu, int mode);
	public void layoutMenu(int screen, ScrollMenu screenMenu);
	public void paintScreen(int screen, Graphics g);
	public void drawMenu(int screen, Graphics g, ScrollMenu screenMenu);
	public void setSoftKey(int screen, ScrollMenu screenMenu, int keyCode, int slot);
	public void onScreenChanged(int previousScreen, int screen, ScrollMenu screenMenu);
	public void releaseGroup(int group, int newGroup);
	public void loadScreenStep(int screen, int step);
	public void drawLoadingBar(Graphics g, int percent);
	public void leaveScreen(int screen, int nextScreen);
	public void setLoading(int screen, boolean loading);
	public void setMenuLayout(int screen, ScrollMenu screenMenu, int layout, int count, int align); 
	public void addMenuItem(int screen, ScrollMenu screenMenu, int index, int state, String label, Sprite sprite, Image[] images, int id); 
	public void setMenuTitle(int screen, ScrollMenu screenMenu, String label, Image image, int align);
	public void reset();
	public void loadGroupStep(int group, int step);
	public int updateScreen(int screen, int elapsed);
	public void onAction(int screen, int action);
	public void handleKey(int screen, int key, int eventType);
	public int getEventPercent(int screen);
	public int getScreenStepCount(int screen);
	public boolean isConditionMet(int branch);
	public int getGroupStepCount(int group);
	public boolean preloadsMenu(int screen); 
	public boolean isKeptInHistory(int screen);
	public boolean canMove(int group, int otherGroup);
	public void addValueItem(int screen, ScrollMenu screenMenu, int index, String label, Sprite sprite, Image[] images, String[] values, Sprite valueSprite, Image[] valueImages, int id); 
	public String labelFor(int screen, int textId, int index); 
	
}

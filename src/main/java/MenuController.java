/*
 * Runs a link and launch-limit screen that exists only when string 10 is present. Without it skip
 * stays false, and most methods return neutral values. The constructor counts launches in record
 * "pc" against the limit from string 12 and picks one of three views through screenport.
 * getKeyAction builds the views lazily through reset, shows the chosen one, and turns its region
 * ids into a game action, a URL request or an exit.
 */
import javax.microedition.lcdui.Graphics;

public class MenuController implements Runnable, Screen 
{
	private View currentView;
	private View[] views;
	
	private String url;
	
	private int screenport = 0;
	
	private int elapsed;
	private int timeout;
	private boolean running;
	
	private int cnt;
	private int count;
	private boolean unlock;
	private boolean skip;
	private boolean exit;
	
	public boolean onKeyPress(int keyCode) 
	{
		if (!skip) return false;
		// Key 2 restores sound and picks view 1 once launches pass the limit, otherwise view 0.
		// Key 4 stops the timer and picks view 2.
		if (keyCode == 2)
		{
			GameCanvas.setSoundDisabled(false);
			if (cnt > count)
			screenport = 1;
			else screenport = 0;
			return true;
		}
		else if (keyCode == 4)
		{
			running = false;
			screenport = 2;
			return true;
		}
		return false;
	}
	
	public int getKeyAction(int keyCode)
	{
		if (!skip) return 2;
		if (exit) return 0;
		int action = 0;
		if (views == null) 
		{
			reset();
		}
		// A view change only switches and refreshes the view, and the key is ignored. So the first
		// call after any screenport change returns 0.
		if (currentView == null || currentView != views[screenport])
		{
			currentView = views[screenport];
			currentView.refresh();
		}
		else
		{
			int[] t = currentView.getRegion(keyCode);
			if (t != null)
			{
				if (t[1] == 1)
				{
					running = true;
					action = 4;
				}
				else if (t[1] == 24)
				{
					GameMidlet.requestUrl(url);
					exit = true;
				}
				else if (t[1] == 5)
				{
					running = true;
					action = 4;
				}
				else if (t[1] == 6)
				{
					exit = true;
				}
			}
		}
		
		// Dropping the views makes the next call rebuild them through reset with the current
		// counts and flags.
		if (action != 0)
		{
			screenport = 0;
			GameCanvas.resetSelection();
			currentView = null;
			views = null;
		}
		
		if (exit)
		{
			// destroyApp runs only on the call that set exit, because later calls return 0 at the
			// top. Any exception it throws is ignored.
			try 
			{
				GameMidlet.getInstance().destroyApp(false);
			}
			catch (Exception e) {}
		}
		return action;
	}
    
	public void paint(Graphics g)
	{
		if (!skip) return;
		if (currentView != null)
		{
			currentView.draw(g, 0, 0);
		}
	}
	
	public void onPointer(int x, int y)
	{
		if (!skip) return;
		if (exit) return;
		if (currentView != null)
		{
			currentView.setState(x, y);
		}
	}
	
	public int getIndex()
	{
		if (skip)
			return 4;
		return 2;
	}
	public String getTitle()
	{
		if (!skip) return null;
		return GameCanvas.decodeString(53);
	}

	public MenuController() 
	{
		String str = GameCanvas.getStringByIndex(10);
		url = str;
		skip = str != null;
		unlock = !"nolink".equals(url);
		
		str = GameCanvas.getStringByIndex(11);
		// The string is read as seconds, so "30" gives 30000 ms. Without it, timeout stays 0 and
		// tick never fires.
		if (str != null)
			timeout = Integer.parseInt(str) * 1000;
		
		str = GameCanvas.getStringByIndex(12);
		if (str != null)
		{
			count = Integer.parseInt(str);
			// A limit of 0 turns counting off: the record is neither read nor written, and
			// screenport stays 0.
			if (count == 0) return;
			// The launch count is kept as one byte in record "pc"; it stops at 127, so it never
			// wraps.
			byte[] p = GameCanvas.readRecord("pc");
			if (p != null)
				cnt = p[0];
			else
				p = new byte[1];
			
			if (cnt < Byte.MAX_VALUE)
				cnt++;
			p[0] = (byte) cnt;
			
			GameCanvas.saveRecord("pc", p, 1);
			
			// With a limit of 3, the fourth launch makes cnt 4, so the screen opens on view 1.
			if (cnt > count)
				screenport = 1;
		}
	}

	public void run() {
	}

	public void reset()
	{
		String title = GameCanvas.decodeString(109);
		String status;
		if (count > 0)
		{
			// Shows the launches left as count - cnt + 1. With count 5 on the second launch, this
			// gives 4.
			title += "\\n" + GameCanvas.fillPlaceholders(GameCanvas.decodeString(110), new String[] {""+(count - cnt + 1)});
			if (cnt > count)
				status = GameCanvas.decodeString(111);
			else status = GameCanvas.decodeString(112);
		}
		else
		{
			status = GameCanvas.decodeString(112);
		}
		String versionText = null;
		String message;
		if (unlock)
		{
			GameCanvas.storeImageEntry(24, 113, null, 0);
			message = status + "\\n" + GameCanvas.decodeString(49);
			versionText = GameCanvas.decodeString(54);
		}
		else
		{
			versionText = GameCanvas.decodeString(114);
			message = status + "\\n" + versionText;
		}
		
		// Each view gets the same layout and button but different text: the title, the status
		// message and the version text. The setSize ids 1, 5, 6 and 24 match what getKeyAction
		// tests in t[1]: 1 and 5 return action 4, 6 exits, and 24 requests the url and then exits.
		views = new View[3];
		int viewSize = 0;
		String buttonLabel = GameCanvas.decodeString(115);
		views[0] = GameMidlet.getInstance().createCanvas();
		views[0].setLayout(1, 2, viewSize);
		views[0].addButton(buttonLabel, null, 1);
		views[0].addSprite(1, 1, title, null, 0);
		views[0].setSize(1, 0);
		views[0].moveTo(GameCanvas.screenWidth(), GameCanvas.screenHeight());
		
		views[1] = GameMidlet.getInstance().createCanvas();
		views[1].setLayout(1, 2, viewSize);
		views[1].addButton(buttonLabel, null, 1);
		views[1].addSprite(1, 1, message, null, 0);
		if (unlock) 
			views[1].setSize(24, 0);
		views[1].setSize(6, 1);
		views[1].moveTo(GameCanvas.screenWidth(), GameCanvas.screenHeight());
		
		views[2] = GameMidlet.getInstance().createCanvas();
		views[2].setLayout(1, 2, viewSize);
		views[2].addButton(buttonLabel, null, 1);
		views[2].addSprite(1, 1, versionText, null, 0);
		if (unlock) 
			views[2].setSize(24, 0);
		if (cnt > count)
			views[2].setSize(6, 1);
		else
			views[2].setSize(5, 1);
		views[2].moveTo(GameCanvas.screenWidth(), GameCanvas.screenHeight());
	}
	public void tick(int elapsed) 
    {
		// Time counts only while running. A start action sets running, and key 4 clears it. When
		// time runs out, view 1 is chosen and state 5 is reported.
		if (running && timeout != 0)
			{
				this.elapsed += elapsed;
				if (this.elapsed > timeout)
				{
					screenport = 1;
					running = false;
					GameMidlet.getInstance().onStateChange(5);
				}
			}
	}
}

/*
 * Callbacks a game screen provides for key and pointer input, ticking, painting, resetting, and
 * reporting its title and index.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
  boolean onKeyPress(int key);

  int getKeyAction(int elapsed);

  void paint(Graphics g);

  void onPointer(int key, int eventType);

  void reset();

  void tick(int dt);

  String getTitle();
  int getIndex();
}

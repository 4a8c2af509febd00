// Stand-in for the BlackBerry device API (net.rim), which no package registry serves. It only
// lets GameCanvas compile and start under MicroEmulator; nothing there calls these callbacks.
package net.rim.device.api.system;

public interface KeyListener {
	boolean keyChar(char key, int status, int time);

	boolean keyDown(int keycode, int time);

	boolean keyRepeat(int keycode, int time);

	boolean keyStatus(int keycode, int time);

	boolean keyUp(int keycode, int time);
}

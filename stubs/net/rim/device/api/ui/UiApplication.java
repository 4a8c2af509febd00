// Stand-in for the BlackBerry device API (net.rim), which no package registry serves. Under
// MicroEmulator there is no BlackBerry event source, so the application keeps the listeners it
// is given and never calls them.
package net.rim.device.api.ui;

import java.util.Vector;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;

public class UiApplication {
	private static final UiApplication application = new UiApplication();

	private final Vector listeners = new Vector();

	public static UiApplication getUiApplication() {
		return application;
	}

	public void addKeyListener(KeyListener listener) {
		listeners.addElement(listener);
	}

	public void addGlobalEventListener(GlobalEventListener listener) {
		listeners.addElement(listener);
	}
}

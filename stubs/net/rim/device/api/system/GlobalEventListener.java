// Stand-in for the BlackBerry device API (net.rim), which no package registry serves. It only
// lets GameCanvas compile and start under MicroEmulator; nothing there posts global events.
package net.rim.device.api.system;

public interface GlobalEventListener {
	void eventOccurred(long guid, int data0, int data1, Object object0, Object object1);
}

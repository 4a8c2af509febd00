import org.microemu.MIDletBridge;

/** Holds a key down on the device display for a while. */
final class MIDletKeys {
   static void hold(int key, long ms) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      Thread.sleep(ms);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      Thread.sleep(100);
   }
}

/*
 * Drives the main menu with the key codes of the project's device. The down and up arrows move the
 * selection one row and back. The 169 key leaves settings (item 4) for the main menu (item 0). The
 * -11 key fires the focused row, which here leads to item 27.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** The project's device (device/device.xml): a 240-wide screen, arrows, and the -11 / 169 soft keys. */
public class KeysTest {
   @Test
   public void arrowsMoveAndTheSoftKeysSelectAndGoBack() throws Exception {
      // Host keeps one MIDlet per JVM, so these options only count when this is the JVM's first
      // start.
      Host.start("--classpath", new File("").getAbsoluteFile().toURI().toString(), "--device", "device/device.xml");
      Host.waitForItem(0);
      assertEquals(240, GameCanvas.screenWidth());
      int first = Host.menu().getSelectedIndex();
      Host.press(-2);
      Host.waitForSelection(first + 1);
      Host.press(-1);
      Host.waitForSelection(first);

      Host.act(19, 4);
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      // Pressed and released at once, with none of Host.press's hold, and the test then waits
      // until the menu machine settles.
      display.keyPressed(169);
      display.keyReleased(169);
      Host.waitForItem(0);

      Host.press(-11);
      Host.waitFor(new Host.Condition() {
         public boolean holds() throws Exception {
            return Host.current() != 0;
         }
      }, 5000);
      assertEquals("the left soft key fires the focused row", 27, Host.current());
   }
}

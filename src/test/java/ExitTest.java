/*
 * Applies frame action 22 on the host's event thread, then reads the MIDlet's private fields
 * through Host.field to check that it becomes finished within ten seconds and afterwards stops
 * being scheduled within five.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit action ends the MIDlet as the program does it. */
public class ExitTest {
   @Test
   public void exitEndsTheMidlet() throws Exception {
      Host.start();
      Host.onEventThread(new Host.Action() {
         public void run() throws Exception {
            GameCanvas.applyFrameAction(Host.state(), 22);
         }
      });
      Host.waitFor(new Host.Condition() {
         public boolean holds() throws Exception {
            return ((Boolean) Host.field(GameMidlet.getInstance(), GameMidlet.class, "finished")).booleanValue();
         }
      }, 10000);
      Host.waitFor(new Host.Condition() {
         public boolean holds() throws Exception {
            return !((Boolean) Host.field(GameMidlet.getInstance(), GameMidlet.class, "scheduled")).booleanValue();
         }
      }, 5000);
      // An indexOf below zero means the word Exception appears nowhere in the collected error
      // text.
      assertTrue("the frame chain has stopped", Host.errors().indexOf("Exception") < 0);
   }
}

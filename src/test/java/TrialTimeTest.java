/*
 * With a two-second play-time limit from playtime.jad, the test leaves the start page, starts a
 * level through actions 9 and 3, and expects the expired page (item 29, screenport 1) once play
 * time runs out.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The trial check with a play-time limit of 2 seconds (playtime.jad). */
public class TrialTimeTest {
   @Test
   public void aGameEndsOnTheExpiredPageWhenPlayTimeRunsOut() throws Exception {
      Host.start("--propertiesjad", "src/test/resources/playtime.jad");
      Host.waitForItem(29);
      Host.press('5');
      Host.waitForItem(0);
      Host.act(9, 15);
      Host.act(3, 32);
      Host.waitForItem(29);
      assertEquals(1, Host.field(GameCanvas.getSettings(), MenuController.class, "screenport"));
   }
}

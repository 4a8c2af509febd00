/*
 * Runs the trial check under a launch limit read from launches.jad. relaunch() clears GameCanvas's
 * cached settings screen, so each call builds a new MenuController and counts one more launch in
 * record "pc". Other tests cover the count at its ceiling, saving while in trial, the app strings
 * that switch the check off, and a non-numeric limit. App strings changed through reflection are
 * set back, because the MIDlet is shared by the whole JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trial check with a launch limit of 2 (launches.jad), and MenuController's branches. The
 * launch count lives in record "pc"; a launch is a new MenuController from GameCanvas.getSettings.
 * The launch test runs before the others move away from the start page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialLaunchTest {
   /**
    * Nulling the static settings field makes getSettings construct a new MenuController instead of
    * returning the cached one.
    */
   private static Screen relaunch() throws Exception {
      java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("settings");
      f.setAccessible(true);
      f.set(null, null);
      return GameCanvas.getSettings();
   }

   /**
    * The index is 1-based, and the array entry is index - 1.
    */
   private static void setAppString(int index, String value) throws Exception {
      ((String[]) Host.field(null, GameCanvas.class, "appStrings"))[index - 1] = value;
   }

   @Test
   public void aThirdLaunchOpensOnTheExpiredPage() throws Exception {
      Host.start("--propertiesjad", "src/test/resources/launches.jad");
      // The trial starts on item 29, whose settings screen index is 4. Pressing 5 leaves it for
      // the main menu.
      Host.waitForItem(29);
      assertEquals(4, GameCanvas.getSettings().getIndex());
      Host.press('5');
      Host.waitForItem(0);

      // Host.start was launch 1, so this relaunch is launch 2, still within the limit (screenport
      // 0). The next one is launch 3 and shows the expired page (screenport 1).
      assertEquals(0, Host.field(relaunch(), MenuController.class, "screenport"));
      Screen third = relaunch();
      assertEquals("launch 3 of 2 shows the expired page", 1, Host.field(third, MenuController.class, "screenport"));
      assertTrue(new Config((DCChivo) GameMidlet.getInstance(), Config.primaryStyle, Config.secondaryStyle, Config.defaultStyle).isConditionMet(45));
   }

   @Test
   public void launchesAtTheCountsCeilingStayExpired() throws Exception {
      Host.start("--propertiesjad", "src/test/resources/launches.jad");
      // The count is stored as a single byte set to Byte.MAX_VALUE. Two relaunches from there must
      // both stay on the expired page.
      GameCanvas.saveRecord("pc", new byte[] { Byte.MAX_VALUE }, 1);
      assertEquals(1, Host.field(relaunch(), MenuController.class, "screenport"));
      assertEquals("the stored count does not wrap", 1, Host.field(relaunch(), MenuController.class, "screenport"));
   }

   @Test
   public void savingIsBlockedWhileInTrial() throws Exception {
      Host.start("--propertiesjad", "src/test/resources/launches.jad");
      GameCanvas.saveRecord("gamedata", null, 1);
      Host.act(9, 15);
      assertNull("entering level select saves nothing in trial", GameCanvas.readRecord("gamedata"));
      // Direct saves are refused in trial too, so reading "x" back gives null.
      GameCanvas.saveRecord("x", new byte[] { 1 }, 0);
      assertNull(GameCanvas.readRecord("x"));
   }

   @Test
   public void withoutTheBuyLinkOrThePropertyTheCheckStepsAside() throws Exception {
      Host.start("--propertiesjad", "src/test/resources/launches.jad");
      // App string 10 is set to "nolink" and app string 12 to null. reset() then builds the views,
      // and the expired view's soft keys are -1 and 6.
      setAppString(10, "nolink");
      setAppString(12, null);
      Screen nolink = relaunch();
      nolink.reset();
      View expired = ((View[]) Host.field(nolink, MenuController.class, "views"))[1];
      assertEquals("no buy command", 6, ((int[]) Host.field(expired, ScrollMenu.class, "softKeyCodes"))[1]);
      assertEquals(-1, ((int[]) Host.field(expired, ScrollMenu.class, "softKeyCodes"))[0]);

      // With app string 10 also null, the check steps aside: the index is 2, there is no title,
      // and key 2 is not handled.
      setAppString(10, null);
      Screen off = relaunch();
      assertEquals(2, off.getIndex());
      assertEquals(2, off.getKeyAction(16));
      assertNull(off.getTitle());
      assertFalse(off.onKeyPress(2));
      // A buy link is put back, because later tests in this JVM share these app strings.
      setAppString(10, "http://127.0.0.1/buy");
   }

   @Test(expected = NumberFormatException.class)
   public void aNonNumericLimitIsRefused() throws Exception {
      // App string 11 holds the limit. The MenuController constructor throws NumberFormatException
      // for "soon", and the finally block clears the string again.
      Host.start("--propertiesjad", "src/test/resources/launches.jad");
      setAppString(11, "soon");
      try {
         new MenuController();
      } finally {
         setAppString(11, null);
      }
   }
}

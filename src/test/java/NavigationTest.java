/*
 * Covers the more-games link pages, the help screen, pause and resume, and how the link list is
 * assembled from the app strings. These tests share the one MIDlet that Host starts per JVM, so
 * each one first brings the menu machine to a known item. Any test that changes shared static
 * state restores it afterwards, so the live menu is left as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** More-games links (links.jad), help pages, pause and resume, and the link-list rules. */
public class NavigationTest {
   /**
    * Polls MenuScreen's static selectedIndex, which holds the link page being shown rather than a
    * menu row.
    */
   private static void waitForLinkPage(final int page) throws Exception {
      Host.waitFor(new Host.Condition() {
         public boolean holds() throws Exception {
            return ((Integer) Host.field(null, MenuScreen.class, "selectedIndex")).intValue() == page;
         }
      }, 5000);
   }

   @Test
   public void linkPagesTurnShowTheNoLinkPageAndRequestALink() throws Exception {
      Host.start("--propertiesjad", "src/test/resources/links.jad");
      // Action 8 opens the link screen (item 27), which starts on a page before page 1.
      Host.act(8, 27);
      Host.press('6');
      waitForLinkPage(1);
      // Pressing 5 on page 1 goes to page -2, and pressing 5 again goes back to page 1.
      Host.press('5');
      waitForLinkPage(-2);
      Host.press('5');
      waitForLinkPage(1);
      // Pressing 4 and then 5 requests the link and leaves for the main menu, setting Config's
      // linkOpened flag.
      Host.press('4');
      Host.press('5');
      Host.waitForItem(0);
      assertTrue("left by requesting the link", ((Boolean) Host.field(Host.config(), Config.class, "linkOpened")).booleanValue());
      // Host.errors() already drops the host's missing-audio traces, so any remaining "Exception"
      // comes from the program.
      assertFalse(Host.errors(), Host.errors().contains("Exception"));

      Host.onEventThread(new Host.Action() {
         public void run() throws Exception {
            // ScrollMenu.selectedIndex is static and shared with the live menu, and layoutPages
            // overwrites it. It is saved here and put back straight after.
            int selected = ScrollMenu.selectedIndex;
            Image icon = Image.createImage(4, 4);
            MenuScreen.layoutPages(new String[] { "t" }, new Image[] { icon }, new String[] { "s" }, new Image[] { icon }, new String[] { "nolink" }, 34, 5);
            ScrollMenu.selectedIndex = selected;
            // itemStates holds one state per row of the first page. Row 1 must be 1 and row 2 must
            // be -1, which places the sub image before the text.
            int[] rows = (int[]) Host.field(((View[]) Host.field(null, MenuScreen.class, "pages"))[0], ScrollMenu.class, "itemStates");
            assertTrue("a page with a sub image shows it above its text", rows[1] == 1 && rows[2] == -1);
         }
      });
   }

   @Test
   public void helpShowsItsTextPagesAndBackLeaves() throws Exception {
      Host.start("--propertiesjad", "src/test/resources/links.jad");
      // An earlier test in the same JVM may have left the machine on another item. Action 1
      // returns it to the main menu.
      if (Host.current() != 0) {
         Host.act(1, 0);
      }
      // Action 20 opens help (item 7). The help screen is expected to have three rows, and
      // pressing 5 goes back to item 0.
      Host.act(20, 7);
      assertEquals(3, Host.menu().getItemCount());
      Host.press('5');
      Host.waitForItem(0);
   }

   @Test
   public void pauseStopsTheFramesAndResumeGoesOnWhereItWas() throws Exception {
      Host.start("--propertiesjad", "src/test/resources/links.jad");
      Host.act(19, 4);
      GameMidlet midlet = GameMidlet.getInstance();
      // The canvas is read from GameCanvas's static instance field, because the test has no other
      // handle on it.
      final GameCanvas canvas = (GameCanvas) Host.field(null, GameCanvas.class, "instance");
      Host.onEventThread(new Host.Action() {
         public void run() {
            // hideNotify runs on the event thread, as the device would call it, and must set the
            // MIDlet's paused flag.
            canvas.hideNotify();
         }
      });
      assertTrue(((Boolean) Host.field(midlet, GameMidlet.class, "paused")).booleanValue());
      Host.onEventThread(new Host.Action() {
         public void run() {
            canvas.showNotify();
         }
      });
      Host.waitFor(new Host.Condition() {
         public boolean holds() throws Exception {
            return !((Boolean) Host.field(GameMidlet.getInstance(), GameMidlet.class, "paused")).booleanValue();
         }
      }, 5000);
      Host.waitForItem(4);
      // One press of 6 on the settings screen moves the music volume from 0 to 3, which shows that
      // keys still reach it after the resume.
      Host.press('6');
      assertEquals("the settings screen still takes keys", 3, GameCanvas.getMusicVolume());

      // A resume that comes while the paused chain's last frame waits for the lock to end it.
      synchronized (midlet) {
         // Holding the MIDlet's monitor on the test thread stops the paused chain from finishing
         // its last frame. The sleep gives that frame time to reach the lock, and showNotify then
         // arrives while the frame still waits.
         Host.onEventThread(new Host.Action() {
            public void run() {
               canvas.hideNotify();
            }
         });
         Host.sleep(300);
         canvas.showNotify();
      }
      Host.waitFor(new Host.Condition() {
         public boolean holds() throws Exception {
            return !((Boolean) Host.field(GameMidlet.getInstance(), GameMidlet.class, "paused")).booleanValue();
         }
      }, 5000);
   }

   @Test
   public void linkListRules() throws Exception {
      Host.start("--propertiesjad", "src/test/resources/links.jad");
      // appStrings is 0-based, but getStringByIndex takes 1-based indexes, so entry 4 is read as
      // index 5.
      String[] strings = (String[]) Host.field(null, GameCanvas.class, "appStrings");
      String saved = strings[4];
      try {
         strings[4] = "x!.!";
         assertEquals("a trailing separator adds no part", "x", GameCanvas.getStringByIndex(5));
         strings[4] = "x!.!y!.!z!.!w";
         // The four parts x, y, z and w come back as x, y, a link from the JAD in place of z, and
         // none in place of w.
         assertEquals("DCHOC-GMG-i overrides part i; the none value becomes none", "x!.!y!.!http://127.0.0.1/c!.!none", GameCanvas.getStringByIndex(5));
         strings[4] = "none!.!none";
         assertNull("all none is no list", GameCanvas.getStringByIndex(5));
      } finally {
         // The array belongs to the running MIDlet, so the entry is restored even when an
         // assertion fails.
         strings[4] = saved;
      }
   }
}

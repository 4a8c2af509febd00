/*
 * Checks that the MIDlet loads to the main menu (item 0), paints it, and moves the selection with
 * 8 and 2. It also builds a free-standing ScrollMenu on the event thread to check that the
 * selection stays on a row that exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** DCChivo starts in MicroEmulator, loads, and shows and runs its main menu. */
public class StartTest {
   @Test
   public void loadsToTheMainMenuAndMovesInIt() throws Exception {
      Host.start();
      Host.waitForItem(0);
      ScrollMenu menu = Host.menu();
      assertTrue(menu.getItemCount() > 0);

      Image image = Host.paint();
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      // The count is of pixels that differ from the top-left one. More than 100 rules out a screen
      // filled with a single colour.
      int differing = 0;
      for (int i = 0; i < pixels.length; i++) {
         if (pixels[i] != pixels[0]) {
            differing++;
         }
      }
      assertTrue("the menu is painted", differing > 100);

      int first = menu.getSelectedIndex();
      Host.press('8');
      Host.waitForSelection(first + 1);
      Host.press('2');
      Host.waitForSelection(first);
      assertFalse(Host.errors(), Host.errors().contains("Exception"));
   }

   @Test
   public void theSelectionStaysOnARowThatIsThere() throws Exception {
      Host.start();
      Host.waitForItem(0);
      // ScrollMenu.selectedIndex is a static shared with the live menu. It is saved first and
      // restored in the finally block, even when an assertion fails.
      Host.onEventThread(new Host.Action() {
         public void run() {
            int selected = ScrollMenu.selectedIndex;
            try {
               ScrollMenu menu = new ScrollMenu();
               // A layout with two rows gets an item at row 1. The layout is then changed to four
               // rows, filled at rows 0 to 2 with sprites and at row 3 with an item.
               menu.setLayout(0, 2, 0);
               menu.setItemWithValues(1, "sound", null, new String[] { "on", "off" }, null, 1);
               menu.setLayout(0, 4, 0);
               for (int i = 0; i < 3; i++) {
                  menu.addSprite(i, 0, "row", null, i);
               }
               menu.setItemWithValues(3, "row", null, new String[] { "on" }, null, 3);
               // Selecting row 3, the last row, and then calling moveTo must leave the selection
               // on row 3.
               ScrollMenu.selectedIndex = 3;
               menu.moveTo(200, 300);
               assertEquals("a new layout keeps the last row", 3, menu.getSelectedIndex());
               // After row 3 is removed, the selection falls back to row 2.
               menu.removeItem(3);
               assertEquals("removing the selected last row selects the one before", 2, menu.getSelectedIndex());
            } finally {
               ScrollMenu.selectedIndex = selected;
            }
         }
      });
   }
}

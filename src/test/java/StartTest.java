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
}

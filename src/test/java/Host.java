import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DCChivo once per test JVM in MicroEmulator's Headless host, as the README does, and drives
 * it the way the device does: keys through the display, frames through the MIDlet's own chain.
 */
final class Host {
   static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
   private static DCChivo midlet;

   /** Starts on MicroEmulator's default device, or with the JAD (trial settings) or device given. */
   static synchronized DCChivo start(String... options) throws Exception {
      if (midlet == null) {
         System.setErr(new PrintStream(errors, true));
         String[] args = new String[options.length + 3];
         args[0] = "--appclassloader";
         args[1] = "system";
         System.arraycopy(options, 0, args, 2, options.length);
         args[args.length - 1] = "DCChivo";
         Headless.main(args);
         waitFor(new Condition() {
            public boolean holds() {
               return GameMidlet.getInstance() != null;
            }
         }, 10000);
         midlet = (DCChivo) GameMidlet.getInstance();
         waitFor(new Condition() {
            public boolean holds() throws Exception {
               return state() != null && GameCanvas.getProgressPercent(state()) == -1 && !GameCanvas.isMenuBusy(state());
            }
         }, 20000);
      }
      return midlet;
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(Condition c, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out at item " + (midlet == null ? -9 : current()) + "; stderr:\n" + errors());
         }
         Thread.sleep(20);
      }
   }

   static void sleep(long ms) throws InterruptedException {
      Thread.sleep(ms);
   }

   static Object field(Object target, Class type, String name) throws Exception {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
   }

   /** The menu machine's state, GameCanvas's Object[19]. */
   static Object[] state() throws Exception {
      return (Object[]) field(midlet, DCChivo.class, "activeMenuState");
   }

   static int current() throws Exception {
      return ((int[]) state()[15])[0];
   }

   static ScrollMenu menu() throws Exception {
      Object[] s = state();
      return s == null ? null : (ScrollMenu) s[18];
   }

   static Config config() throws Exception {
      return (Config) state()[7];
   }

   /** Waits until the menu machine has settled on the item. */
   static void waitForItem(final int item) throws Exception {
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return current() == item && !GameCanvas.isMenuBusy(state()) && GameCanvas.getProgressPercent(state()) == -1;
         }
      }, 20000);
   }

   static void press(int keyCode) throws Exception {
      hold(keyCode, 150);
      sleep(150);
   }

   /** Holds a key down on the device display for a while. */
   static void hold(int keyCode, long ms) throws Exception {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      display.keyPressed(keyCode);
      sleep(ms);
      display.keyReleased(keyCode);
   }

   /** Waits until the active menu's selection is the given row. */
   static void waitForSelection(final int row) throws Exception {
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return menu() != null && menu().getSelectedIndex() == row;
         }
      }, 5000);
   }

   /** Paints the current screen into an image through the display, on the event thread. */
   static Image paint() throws Exception {
      final Image image = Image.createImage(GameCanvas.screenWidth(), GameCanvas.screenHeight());
      onEventThread(new Action() {
         public void run() {
            MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
         }
      });
      return image;
   }

   /** Runs the code on the event thread, between two frames, and waits for it. */
   static void onEventThread(final Action action) throws Exception {
      final Object[] done = new Object[1];
      Display.getDisplay(midlet).callSerially(new Runnable() {
         public void run() {
            try {
               action.run();
               done[0] = Boolean.TRUE;
            } catch (Throwable t) {
               done[0] = t;
            }
         }
      });
      waitFor(new Condition() {
         public boolean holds() {
            return done[0] != null;
         }
      }, 5000);
      if (done[0] instanceof Throwable) {
         throw new AssertionError(done[0]);
      }
   }

   interface Action {
      void run() throws Exception;
   }

   /** Fires a menu-graph action the way a menu row or soft key does, and waits for the item. */
   static void act(final int action, int item) throws Exception {
      onEventThread(new Action() {
         public void run() throws Exception {
            GameCanvas.applyFrameAction(state(), action);
         }
      });
      waitForItem(item);
   }

   static GameLevel game() throws Exception {
      return (GameLevel) field(config(), Config.class, "gameState");
   }

   /** Starts level 1 from the main menu's level select, and closes its intro dialog. */
   static GameLevel startGame() throws Exception {
      if (current() != 0) {
         act(1, 0);
      }
      act(9, 15);
      act(3, 32);
      return closeIntro();
   }

   /** Presses 5 until the level's intro dialog is closed and play runs. */
   static GameLevel closeIntro() throws Exception {
      final GameLevel game = game();
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            if (GameLevel.dialog != null) {
               press('5');
            }
            return game.state == 0 && GameLevel.dialog == null;
         }
      }, 10000);
      return game;
   }

   /** What the program printed to stderr, less the host's "no audio device" traces. */
   static String errors() {
      StringBuffer out = new StringBuffer();
      String[] lines = errors.toString().split("\n");
      boolean audio = false;
      for (int i = 0; i < lines.length; i++) {
         String line = lines[i];
         if (line.indexOf("MidiUnavailableException") >= 0) {
            audio = true;
         } else if (!(audio && (line.startsWith("\t") || line.startsWith("Caused by")))) {
            audio = false;
            out.append(line).append('\n');
         }
      }
      return out.toString();
   }
}

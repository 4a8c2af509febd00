/*
 * Loads startup resources in stages, one stage per update call, then hands update, paint, keys and
 * lifecycle events to a menu state array that the load builds. The first advanceLoad call only
 * arms the counter. The next six calls run the six steps in order, and a final call marks the load
 * done and queues the menu state in pendingMenuState. update swaps that state in on a later call.
 * paint draws the bar from step while loading, then from the menu's own percent until progress
 * latches at -1, after which it draws the menu itself. restart reloads the image table for a new
 * language.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading midlet. Each update runs one load step, and the bar fills 0–50% over the steps. It then
 * fills 50–100% from activeMenuState's own progress.
 */
public class DCChivo extends GameMidlet implements Restartable {
   /**
    * Built in step 3 and published through pendingMenuState when loading ends; restart passes this
    * array, not activeMenuState, to restartMenu.
    */
   private Object[] menuState;
   /**
    * Stays null until update swaps pendingMenuState in, so in the frames between the load ending
    * and that swap, paint draws nothing and keys are dropped.
    */
   private Object[] activeMenuState;
   private Object[] pendingMenuState;
   private boolean loaded;
   private boolean loadStarted;
   private int stepTotal;
   private int step;
   /**
    * Percent reported by the menu. Once it reads -1, update stops refreshing it, so from then on
    * paint draws the menu rather than the bar.
    */
   private int progress;
   /**
    * Guards loadImages so the table is read once; restart clears it to force a fresh read.
    */
   private boolean imagesLoaded;
   private Object[] regularFontTable;
   private Object[] boldFontTable;
   private Object[] smallFontTable;
   private Sprite progressSprite;

   /**
    * Set on the first drawProgressBar call and never reset. barY holds the bar's top y.
    */
   private static int barY = 0;
   private static int barHeight = 0;


   public void update(int delta) {
      if(!this.loaded) {
         // From a fresh start, the first call arms the counter, the 2nd to 7th calls run steps 0
         // to 5, and the 8th finishes the load.
         this.advanceLoad();
      } else {
         // pendingMenuState is only set when advanceLoad finishes. It is swapped in here so
         // update, paint and keys all switch to the new set together.
         if(this.pendingMenuState != this.activeMenuState) {
            this.activeMenuState = this.pendingMenuState;
         }

         if(this.activeMenuState != null) {
            GameCanvas.advanceMenu(this.activeMenuState, delta);
            if(this.progress != -1) {
               this.progress = GameCanvas.getProgressPercent(this.activeMenuState);
            }
         }

      }
   }

   private void advanceLoad() {
      if(!this.loadStarted) {
         // stepTotal must match the number of cases below, because paint divides by it to scale
         // steps onto 0–50%.
         this.stepTotal = 6;
         this.step = 0;
         this.loadStarted = true;
      } else if(this.step < this.stepTotal) {
         switch(this.step) {
         case 0:
            this.initResources();
            break;
         case 1:
            this.loadFonts();
            break;
         case 2:
            this.loadSpriteSets();
            break;
         case 3:
            Object[] menuState = new Object[19];
            // Needs the three font tables that step 1 builds, so this step must stay after
            // loadFonts.
            GameCanvas.initMenuState(menuState, 65536, new Config(this, this.smallFontTable, this.regularFontTable, this.boldFontTable));
            this.menuState = menuState;
            break;
         case 4:
            this.loadImages();
            break;
         case 5:
            // getPendingCount is re-read on every pass, so processPending can change how many
            // times the loop runs.
            for(int i = 0; i < Sprite.getPendingCount(); ++i) {
               Sprite.processPending();
            }
         }

         // Incremented after any step, including a failed font load, so the load always moves on.
         ++this.step;
      } else {
         this.loaded = true;
         // Clearing loadStarted switches paint and handleKey out of loading mode.
         this.loadStarted = false;
         this.pendingMenuState = this.menuState;
         this.resetTimer();
      }

   }

   private void initResources() {
      Sprite.loadPalettes();
      Config.sprites = new Sprite[2];
      Config.sprites[0] = AnimationPool.createAnimation(-1);
      Config.sprites[1] = AnimationPool.createAnimation(-1);
      Config.frameTable = AnimationPool.createAnimation(65599);
   }

   private void loadFonts() {
      try {
         Object regularFrames = null;
         Object boldFrames = null;
         Object smallFrames = null;
         Font regularFont = null;
         Font boldFont = null;
         Font smallFont = null;
         // A null frame set makes the matching table fall back to a system Font, and its metadata
         // block is then not read.
         Object[] regularImages = Sprite.loadImageFrames(65547);
         Object[] boldImages = Sprite.loadImageFrames(65546);
         Object[] smallImages = Sprite.loadImageFrames(65545);
         if(regularImages == null) {
            regularFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         }

         if(boldImages == null) {
            boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
         }

         if(smallImages == null) {
            smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         }

         Object[] regularTable = new Object[11];
         DataReader regularMeta = regularImages != null?GameCanvas.readDataBlock(65539):null;
         // For each table, exactly one of the image frames and the Font is non-null, as set up
         // above.
         ScrollMenu.loadFont(regularTable, regularImages, regularMeta, regularFont, 0, -1);
         this.regularFontTable = regularTable;
         Object[] boldTable = new Object[11];
         DataReader boldMeta = boldImages != null?GameCanvas.readDataBlock(65538):null;
         ScrollMenu.loadFont(boldTable, boldImages, boldMeta, boldFont, 16777215, 0);
         this.boldFontTable = boldTable;
         Object[] smallTable = new Object[11];
         DataReader smallMeta = smallImages != null?GameCanvas.readDataBlock(65537):null;
         ScrollMenu.loadFont(smallTable, smallImages, smallMeta, smallFont, 16776960, 0);
         this.smallFontTable = smallTable;
         ScrollMenu.setFontTables(this.smallFontTable, this.regularFontTable, this.boldFontTable);
      } catch (IOException ignored) {
         // An IOException from any call in the try leaves the tables not yet assigned as null and
         // skips setFontTables.
         ;
      }

   }

   private void loadSpriteSets() {
      Sprite normalSprite = new Sprite(new int[]{65551, 65553, 65552});
      Sprite selectedSprite = new Sprite(new int[]{65554, 65556, 65555});
      ScrollMenu.setModels(normalSprite, selectedSprite);
   }

   private void loadImages() {
      if(!this.imagesLoaded) {
         // Each record is 11 bytes: type byte, id int, sprite-flag byte, position int, sprite byte
         // (1+4+1+4+1). Reading ends when offset reaches the block size or an EOFException is
         // thrown.
         DataReader reader = GameCanvas.readDataBlock(1179655);
         int offset = 0;
         int length = reader.size();

         try {
            if(false) {
               throw (EOFException)null;
            }
            while(offset < length) {
               int type = reader.readUnsignedByte();
               int resourceId = reader.readInt();
               boolean isSprite = reader.readUnsignedByte() == 1;
               int position = reader.readInt();
               int sprite = reader.readUnsignedByte();
               offset += 11;
               Object[] slot = null;
               // Position -1 still stores the entry, with a null image.
               if(position != -1) {
                  if(isSprite) {
                     slot = Sprite.loadImageFrames(position);
                  } else {
                     slot = new Object[5];
                     GameMidlet.createImageById(slot, position);
                  }
               }

               Image image = null;
               if(slot != null) {
                  image = GameMidlet.getImage(slot);
               }

               GameCanvas.storeImageEntry(type, resourceId, image, sprite);
            }
         } catch (EOFException ignored) {
            ;
         }

         // Set even when reading stopped on EOF, so the table is not read again until restart
         // clears the flag.
         this.imagesLoaded = true;
      }

   }

   public void paintOverlay(Graphics g) {
      if(this.activeMenuState != null) {
         GameCanvas.renderEmpty(this.activeMenuState, g);
      }

   }

   public void paint(Graphics g) {
      Renderer renderer = GameCanvas.getScreenHandler();
      renderer.bindGraphics(g);
      if(this.loadStarted) {
         // The first half of the bar tracks load steps: step 3 of 6 gives 3*50/6 = 25%.
         drawProgressBar(this.step * 50 / this.stepTotal);
      } else if(this.activeMenuState != null) {
         if(this.progress != -1) {
            // The second half tracks the menu: progress 60 gives 50 + 30 = 80%.
            drawProgressBar(50 + (this.progress >> 1));
         } else {
            // Runs once: the sprite's frames are freed and the field nulled, so later paints skip
            // this.
            if(this.progressSprite != null) {
               this.progressSprite.releaseFrames();
               this.progressSprite = null;
            }

            GameCanvas.renderMenu(this.activeMenuState, g);
         }
      }

   }

   public void handleKey(int key, int eventType) {
      // Keys are dropped while loading.
      if(!this.loadStarted) {
         if(this.activeMenuState != null) {
            GameCanvas.handleMenuKey(this.activeMenuState, key, eventType);
         }

      }
   }

   public void onStateChange(int state) {
      if(!this.loadStarted) {
         if(this.activeMenuState != null) {
            // State 1 (resumed) goes to pauseMenu and state 5 to stopMenu; other states do
            // nothing.
            if(state == 1) {
               GameCanvas.pauseMenu(this.activeMenuState);
            } else if(state == 5) {
               GameCanvas.stopMenu(this.activeMenuState);
            }
         }

      }
   }

   public String[][] loadTexts() {
      // One category holding a single decoded string.
      return new String[][]{{GameCanvas.decodeString(58)}};
   }

   public String getText(int category, int index, int value) {
      // Returns value as decimal text; category and index are not used.
      return "" + value;
   }

   public void restart(int language) {
      // menuState is only built by a finished load, so it is restarted only then.
      if(this.loaded) {
         GameCanvas.restartMenu(this.menuState);
      }

      GameCanvas.setLanguage(language);
      // Clearing the flag makes loadImages read the table again under the new language.
      this.imagesLoaded = false;
      this.loadImages();
   }

   public static void drawProgressBar(int percent) {
      Renderer renderer = GameCanvas.getScreenHandler();
      renderer.drawLine(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
      renderer.setRGBColor(16777215);
      // Fills the whole screen with 16777215 (0xFFFFFF, white) before the bar is drawn in 0.
      renderer.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
      // screenHeight*8/208, at least 5: 208 gives 8, 320 gives 12. barY then centres it
      // vertically: (320-12)/2 = 154.
      if(barHeight == 0) {
         barHeight = (GameCanvas.screenHeight() << 3) / 208;
         if(barHeight < 5) {
            barHeight = 5;
         }

         barY = GameCanvas.screenHeight() - barHeight >> 1;
      }

      // The bar is half the screen width: a 240-pixel screen gives width 120 and x = 60.
      int width = GameCanvas.screenWidth() * 88 / 176;
      int x = GameCanvas.screenWidth() - width >> 1;
      int barH = barHeight;
      int y = barY;
      // The fill sits inside a 2-pixel border: width 120 at 50% gives (116)*50/100 = 58.
      int fillWidth = (width - 4) * percent / 100;
      renderer.setRGBColor(0);
      // The outline spans width-1 by barH-1, and the fill is inset by 2 on each side.
      renderer.strokeRect(x, y, width - 1, barH - 1);
      renderer.fillRect(x + 2, y + 2, fillWidth, barH - 4);
   }
}

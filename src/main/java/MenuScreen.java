/*
 * Shows one page per non-null link and resolves the chosen one. open reads a page table resource
 * and the link list. buildPageSet decodes each row's texts and images, and layoutPages builds the
 * page Views plus the two message pages. updateMenu is polled each frame: it refreshes the page
 * when pageIndex changes, asks the page for a chosen region, then opens the link, shows a message
 * page, or returns a result that tears the pages down. onKey flips pages with keys 4 and 6, and
 * paintMenu draws the current page between moving arrows.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static paged link menu. There is one View per non-null link, plus the noLinkPage and errorPage
 * pages reached through negative pageIndex values.
 */
public class MenuScreen implements Runnable {

   /**
    * The View polled for a choice; null until the first updateMenu after open, and again after
    * teardown.
    */
   private static View currentPage;
   private static View[] pages;
   private static String currentUrl;
   /**
    * Copied from pageIndex whenever the page changes. It is therefore the shown page's index, or
    * -1 or -2 while a message page shows.
    */
   private static int selectedIndex;
   private static int pageIndex;
   /**
    * Page to return to when a choice is made on noLinkPage.
    */
   private static int lastIndex;
   private static boolean requestDone;
   /**
    * Accumulates delta and drives the arrow animation in paintMenu.
    */
   public static int tick;
   /**
    * After layoutPages this holds only the non-null links, compacted so links[n] belongs to
    * pages[n].
    */
   private static String[] links;
   private static View errorPage;
   private static View noLinkPage;
   private static Image leftArrow;
   private static Image rightArrow;
   private static int openCommand;
   /**
    * Four rows by entry count, filled column-wise by loadData.
    */
   private static int[][] pageData;
   /**
    * Number of non-null links; the arrows appear only when it exceeds 1.
    */
   private static int pageCount;


   /**
    * Returns 0 to stay in the menu, 1 after a link request succeeds, or 2 to leave; an empty link
    * list returns 2 at once.
    */
   public static int updateMenu(int delta) {
      GameMidlet.suppressFrameReport();
      int result = 0;
      tick += delta;
      if(links.length == 0) {
         return 2;
      } else {
         if(pages == null) {
            ;
         }

         View page = null;
         // pageIndex -1 shows errorPage and -2 shows noLinkPage.
         if(pageIndex >= 0) {
            page = pages[pageIndex];
         } else if(pageIndex == -1) {
            page = errorPage;
         } else if(pageIndex == -2) {
            page = noLinkPage;
         }

         // The first call after a page change only switches and refreshes the page, so a choice is
         // read from the next call onward.
         if(currentPage != null && currentPage == page) {
            // A null region means nothing was chosen this frame.
            int[] region = currentPage.getRegion(delta);
            if(region != null) {
               if(selectedIndex < 0) {
                  // A choice on noLinkPage returns to the page that held the "nolink"
                  // entry.
                  if(selectedIndex == -2) {
                     pageIndex = lastIndex;
                  } else {
                     // A choice on errorPage ends the menu with 2.
                     result = 2;
                  }
               } else if(region[1] == openCommand) {
                  // selectedIndex can index links directly because links and pages share compacted
                  // indices.
                  currentUrl = links[selectedIndex];
                  if(currentUrl.equals("nolink")) {
                     lastIndex = selectedIndex;
                     pageIndex = -2;
                  } else if(GameMidlet.requestUrl(currentUrl)) {
                     result = 1;
                  } else {
                     pageIndex = -1;
                  }
               } else {
                  result = 2;
               }
            }
         } else {
            selectedIndex = pageIndex;
            currentPage = page;
            currentPage.refresh();
         }

         if(result != 0) {
            // Teardown nulls the pages and arrows but keeps links and pageData, so open must run
            // again before the menu is reused.
            selectedIndex = 0;
            pageIndex = 0;
            GameCanvas.resetSelection();
            currentPage = null;
            pages = null;
            errorPage = null;
            noLinkPage = null;
            leftArrow = null;
            rightArrow = null;
         }

         return result;
      }
   }

   public static void paintMenu(Graphics g) {
      // Message pages are drawn at the origin with no arrows.
      if(selectedIndex < 0) {
         if(selectedIndex == -1) {
            errorPage.draw(g, 0, 0);
         }

         if(selectedIndex == -2) {
            noLinkPage.draw(g, 0, 0);
         }

      } else {
         if(currentPage != null) {
            int offset = 0;
            if(pageCount > 1) {
               // With arrows, the page moves right by one arrow's width plus 5.
               offset = rightArrow.getWidth() + 5;
            }

            currentPage.draw(g, offset, 0);
            if(selectedIndex > -1 && pageCount > 1) {
               // Steps 0 to 4, one step per 120 ms of tick: tick 250 gives 2, so the arrows sit 2
               // pixels further out than at rest.
               int shift = tick / 120 % 5;
               g.drawImage(leftArrow, 5 - shift, GameCanvas.screenHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
               g.drawImage(rightArrow, GameCanvas.screenWidth() - 5 + shift, GameCanvas.screenHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
            }
         }

      }
   }

   public static void onKey(int keyCode, int state) {
      // Key events are ignored until updateMenu has set a page.
      if(currentPage != null) {
         if(pages != null) {
            int mapped = 0;
            // Only state 0 is mapped.
            if(state == 0) {
               mapped = GameCanvas.mapKeyCode(keyCode);
            }

            // Flipping wraps at both ends: with 3 pages, key 4 on page 0 goes to page 2. The new
            // page is picked up on the next updateMenu.
            if(selectedIndex >= 0) {
               if(mapped == Canvas.KEY_NUM4) {
                  --pageIndex;
                  if(pageIndex < 0) {
                     pageIndex = pages.length - 1;
                  }
               } else if(mapped == Canvas.KEY_NUM6) {
                  ++pageIndex;
                  if(pageIndex > pages.length - 1) {
                     pageIndex = 0;
                  }
               }
            }
         }

         // Every key reaches the current page, including those that flipped it.
         currentPage.setState(keyCode, state);
      }
   }

   /**
    * requestDone stays false until requestUrl returns; a failed request shows errorPage.
    */
   public void run() {
      requestDone = false;
      if(!GameMidlet.requestUrl(currentUrl)) {
         pageIndex = -1;
      }

      requestDone = true;
   }

   /**
    * With no source string, one "nolink" entry is returned.
    */
   public static String[] readLinks() {
      String raw = GameCanvas.getStringByIndex(5);
      if(raw == null) {
         return new String[]{"nolink"};
      } else {
         // Counts the entries separated by "!.!"
         int count = 0;
         int pos;
         // A trailing separator adds no entry: "a!.!" counts 1, while "a!.!!.!b" counts 3, with an
         // empty middle entry.
         for(int start = 0; start < raw.length(); start = pos + "!.!".length()) {
            ++count;
            pos = raw.indexOf("!.!", start);
            if(pos == -1) {
               break;
            }
         }

         String[] items = new String[count];
         int start = 0;
         String language = GameCanvas.decodeString(106);

         for(int idx = 0; idx < count; ++idx) {
            int end = raw.indexOf("!.!", start);
            if(end == -1) {
               end = raw.length();
            }

            // Empty entries become "nolink".
            if(start < end) {
               String part = raw.substring(start, end);
               if("none".equals(part)) {
                  // "none" yields a null link, which gets no page in layoutPages.
                  items[idx] = null;
               } else if(!"nolink".equals(part)) {
                  // Each default query parameter is appended only when its key is absent. The
                  // language check matches "lng" anywhere in the entry.
                  if(part.indexOf("aid=") == -1) {
                     part = part + "&aid=4";
                  }

                  if(part.indexOf("clk=") == -1) {
                     part = part + "&clk=0";
                  }

                  if(part.indexOf("car=") == -1) {
                     part = part + "&car=" + GameCanvas.getStringByIndex(2);
                  }

                  if(part.indexOf("lng") == -1) {
                     part = part + "&lng=" + language;
                  }

                  items[idx] = part;
               } else {
                  items[idx] = "nolink";
               }
            } else {
               items[idx] = "nolink";
            }

            // A non-empty app property for this index replaces the entry after trimming, without
            // the appended parameters. "none" or string 25 makes it null.
            String override = GameCanvas.getAppProperty("DCHOC-GMG-" + idx);
            if(override != null && !override.equals("")) {
               override = override.trim();
               if(override.equals("none") || override.equals(GameCanvas.getStringByIndex(25))) {
                  override = null;
               }

               items[idx] = override;
            }

            start = end + "!.!".length();
         }

         return items;
      }
   }

   private static void loadData() {
      // The first byte is the entry count, then four ints per entry, stored as pageData[j][i].
      byte[] data = GameCanvas.readResourceEntry(65544);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);

      try {
         byte count = dis.readByte();
         pageData = new int[4][count];

         for(int i = 0; i < count; ++i) {
            for(int j = 0; j < 4; ++j) {
               pageData[j][i] = dis.readInt();
            }
         }

         dis.close();
         bais.close();
      } catch (IOException ignored) {
         // An IOException leaves the rest of pageData at 0.
         ;
      }

   }

   public static void open() {
      loadData();
      GameCanvas.storeImageEntry(34, 105, null, 0);
      String[] links = readLinks();
      // Row 1 holds title texts, row 3 title images, row 0 subtexts and row 2 subimages. Open is
      // command 34 and back is command 5.
      buildPageSet(pageData[1], pageData[3], pageData[0], pageData[2], links, 34, 5);
   }

   /**
    * Each id array needs at least as many entries as links, because layoutPages indexes them by
    * link position.
    */
   public static void buildPageSet(int[] textIds, int[] imageIds, int[] subTextIds, int[] subImageIds, String[] links, int openCommand, int backCommand) {
      int count = textIds.length;
      String[] topTexts = new String[count];
      Image[] topImages = new Image[count];
      String[] bottomTexts = new String[count];
      Image[] bottomImages = new Image[count];

      for(int idx = 0; idx < count; ++idx) {
         topTexts[idx] = GameCanvas.decodeString(textIds[idx]);
         topImages[idx] = GameCanvas.loadImage(imageIds[idx]);
         bottomTexts[idx] = GameCanvas.decodeString(subTextIds[idx]);
         bottomImages[idx] = GameCanvas.loadImage(subImageIds[idx]);
      }

      layoutPages(topTexts, topImages, bottomTexts, bottomImages, links, openCommand, backCommand);
   }

   public static void layoutPages(String[] topTexts, Image[] topImages, String[] bottomTexts, Image[] bottomImages, String[] links, int openCommand, int backCommand) {
      MenuScreen.links = links;
      pageCount = 0;

      for(int idx = 0; idx < links.length; ++idx) {
         if(links[idx] != null) {
            ++pageCount;
         }
      }

      MenuScreen.openCommand = openCommand;
      int arrowsWidth = 0;
      if(pageCount > 1) {
         leftArrow = GameCanvas.loadImage(65542);
         rightArrow = GameCanvas.loadImage(65543);
         // Both arrows plus 5 pixels beside each, taken off the page width.
         arrowsWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
      }

      // Compacts links; the loop below reads texts and images by the original index i but stores
      // by pageNo.
      MenuScreen.links = new String[pageCount];
      pages = new View[pageCount];
      int pageNo = 0;

      for(int i = 0; i < links.length; ++i) {
         if(links[i] != null) {
            MenuScreen.links[pageNo] = links[i];
            int align = 0;
            Image titleImage = topImages != null ? topImages[i] : null;
            String title = null;
            if(topTexts != null && topTexts[i] != null) {
               title = topTexts[i];
            }

            Image subImage = bottomImages != null ? bottomImages[i] : null;
            String subtext = null;
            if(bottomTexts != null && bottomTexts[i] != null) {
               // The subtext gets hint text 2 appended; with no subtext the row stays null.
               subtext = bottomTexts[i] + GameCanvas.getHintText(2);
            }

            View page = GameMidlet.getInstance().createCanvas();
            page.setLayout(1, 4, align);
            page.addButton(title, titleImage, 1);
            // With an image the rows are image, text and string 99. Without one, the text comes
            // first, two blank rows follow and string 99 is last.
            if(subImage != null) {
               page.addSprite(0, 1, null, new Image[]{subImage}, 0);
               page.addSprite(1, 1, subtext, null, 0);
               page.addSprite(3, 1, GameCanvas.decodeString(99), null, 0);
            } else {
               page.addSprite(0, 1, subtext, null, 0);
               page.addSprite(1, -1, "", null, 0);
               page.addSprite(2, -1, "", null, 0);
               page.addSprite(3, 1, GameCanvas.decodeString(99), null, 0);
            }

            // Open goes in command slot 0 and back in slot 1; the message pages below set only
            // command 1, in slot 0.
            page.setSize(openCommand, 0);
            page.setSize(backCommand, 1);
            // Pages are narrowed by the arrow space, while the message pages use the full screen.
            page.moveTo(GameCanvas.screenWidth() - arrowsWidth, GameCanvas.screenHeight());
            pages[pageNo] = page;
            ++pageNo;
         }
      }

      // noLinkPage is the page for "nolink" entries; errorPage is shown after a failed request.
      // Both share header text 96.
      String header = GameCanvas.decodeString(96);
      noLinkPage = GameMidlet.getInstance().createCanvas();
      noLinkPage.setLayout(1, 1, 0);
      noLinkPage.addButton(header, null, 1);
      noLinkPage.addSprite(0, 1, GameCanvas.decodeString(107), null, 0);
      noLinkPage.setSize(1, 0);
      noLinkPage.moveTo(GameCanvas.screenWidth(), GameCanvas.screenHeight());
      errorPage = GameMidlet.getInstance().createCanvas();
      errorPage.setLayout(1, 1, 0);
      errorPage.addButton(header, null, 1);
      errorPage.addSprite(0, 1, GameCanvas.decodeString(108), null, 0);
      errorPage.setSize(1, 0);
      errorPage.moveTo(GameCanvas.screenWidth(), GameCanvas.screenHeight());
   }
}

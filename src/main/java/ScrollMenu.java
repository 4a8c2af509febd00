/*
 * Implements a scrollable menu view for a MIDP Canvas, plus static helpers that measure and draw
 * text with a font held in an Object[] table, either a bitmap glyph sheet or a system Font. A menu
 * is prepared in a fixed order: setFontTables and setModels once, then setLayout to size the item
 * slots, then addSprite, setItemWithValues and addButton to fill them, then setBounds or moveTo.
 * That layout pass wraps labels, gives each item a box in itemBounds and decides whether scroll
 * arrows take space. Layout type 0 is a list of selectable rows that setState moves through and
 * activates, while type 1 is wrapped text split into pages that getRegion steps between. setState
 * queues at most one action, which the next getRegion returns while it also advances line-cycling
 * timers and arrow animations. The selection index, arrow sprites and font tables are static, so
 * every menu instance shares them.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Because the arrows, font tables and selectedIndex are static, a setLayout on one instance
 * replaces the arrows and clears the selection seen by every other instance.
 */
public class ScrollMenu implements View {
   /**
    * Templates installed by setModels; each setLayout takes fresh arrows from them through
    * duplicate().
    */
   private static Sprite upArrowModel;
   private static Sprite downArrowModel;
   /**
    * Arrow sprites that getRegion animates and draw positions; shared across instances.
    */
   private static Sprite upArrow;
   private static Sprite downArrow;
   /**
    * Tallest frame over every sequence of the up model plus 2 px; layoutItems reserves this much
    * above the content when indicators are shown.
    */
   private static int upArrowHeight;
   private static int downArrowHeight;
   /**
    * Pending page step: 0 none, 1 forward (NUM8), 2 back (NUM2). Only layoutType 1 sets it, and
    * getRegion consumes it.
    */
   private int scrollDirection;
   /**
    * Content pixel row drawn at the top of the view. In layout 0 focusItem keeps it a multiple of
    * rowHeight; in layout 1 it is one of pageStarts.
    */
   private int scrollOffset;
   /**
    * Content y of the start of each page, built by layoutContent for layoutType 1 only.
    */
   private int[] pageStarts;
   private int pageIndex;
   private int pendingFocus;
   private int contentHeight;
   /**
    * viewHeight rounded down to a whole number of text lines of itemHeight + 1 px.
    */
   private int pageSize;
   /**
    * Arrow centre positions, relative to the draw origin, computed only on the layout pass that
    * shows indicators.
    */
   private int indicatorX;
   private int topIndicatorY;
   private int bottomIndicatorY;
   private int repeatCounter;
   /**
    * Scratch timer and frame that advanceScroll works on; callers copy their own pair in before
    * the call and out after it.
    */
   private int tickRemaining;
   private int tickFrame;
   /**
    * Font tables given to setFontTables and applied to each menu by setLayout.
    */
   private static Object[] regularFont;
   private static Object[] boldFont;
   private static Object[] smallFont;
   private Object[] titleFont;
   private int titleHeight;
   private Object[] itemFont;
   private int itemHeight;
   private Object[] defaultFont;
   private int defaultHeight;
   /**
    * Font that the private wrapText reads; it is set just before that call and reset to null when
    * it returns.
    */
   private static Object[] wrapFont;
   /**
    * Per-item font overrides; a null table or a null entry means defaultFont.
    */
   private Object[][] itemFonts;
   /**
    * Style preset chosen by setMode, 1 to 5.
    */
   private int mode;
   private boolean hasBorder;
   /**
    * Compact menus draw a 4 px frame: layoutContent takes 8 from width and height, and draw shifts
    * the origin by 4.
    */
   private boolean compact;
   private boolean titleOnTop;
   private boolean separatorEnabled;
   /**
    * RGB values that fillCellRect and paintBorder pass to Graphics.setColor.
    */
   private int borderColor;
   private int shadowColor;
   private int highlightColor;
   private int highlightShadow;
   private int selectionColor;
   /**
    * When set, layoutItems reserves arrow space even for content that fits, as long as at least
    * three rows fit in the reduced height.
    */
   private boolean autoScroll;
   /**
    * Inner padding: 1 px for compact presets, 4 px otherwise.
    */
   private int marginX;
   private int marginY;
   /**
    * Origin of the visible screen area, used by clipIfVisible, by a title drawn on top and by the
    * bottom limit in layoutItems.
    */
   private int popupX;
   private int popupY;
   private int screenWidth;
   private int screenHeight;
   /**
    * Soft-key bar height, taken off the bottom of the visible area.
    */
   private int reservedHeight;
   /**
    * 0 is a list of selectable rows; 1 is paged text.
    */
   private int layoutType;
   /**
    * Origin that paint() passes to draw, stored by setBounds.
    */
   private int savedX;
   private int savedY;
   private int boxWidth;
   private int boxHeight;
   private int itemCount;
   /**
    * Set by setState and cleared by getRegion. While it is set, further input is ignored.
    * actionResult[0] is 1 for an item activation with the item id in [1], or 0 with a key code in
    * [1].
    */
   private boolean actionPending;
   private final int[] actionResult = new int[2];
   /**
    * Last origin used by draw; layoutContent sets both to Integer.MAX_VALUE.
    */
   private int drawX;
   private int drawY;
   /**
    * Two command key codes, -1 when unset. Slot 0 confirms the selected item and slot 1 yields a
    * type-0 result.
    */
   private final int[] softKeyCodes = new int[2];
   private boolean hasTitle;
   private int titleAlign;
   /**
    * Time left before the next wrapped title line is shown, and the index of the line shown now.
    */
   private int titleTimer;
   private int titleFrame;
   private String title;
   private String[] titleLines;
   private int titleOffsetX;
   /**
    * Title font height plus 6, or 0 when there is no title.
    */
   private int titleBarHeight;
   private int titleTextWidth;
   private int titleLeft;
   private int paddingLeft;
   private int contentTop;
   private int contentWidth;
   private int viewHeight;
   /**
    * Alignment bits as this code reads them: 1 centres horizontally, 4 aligns right, 2 centres
    * short content vertically, 8 pushes it to the bottom.
    */
   private int alignFlags;
   /**
    * Per-slot kind: -1 is an empty slot, 0 an action item, 5 an item with a cycling value. Only 0
    * and 5 can be selected.
    */
   private int[] itemStates;
   /**
    * Four ints per item: x within the content width, y in content coordinates, width, height.
    */
   private int[] itemBounds;
   private int[] minLines;
   /**
    * Width of the item's widest wrapped line, clamped to the space left, plus padding on both
    * sides.
    */
   private int[] itemWidths;
   private int[] itemOffsetsX;
   private String[] itemLabels;
   /**
    * Wrapped label lines. A committed layout clears the raw itemLabels entry, so later layouts
    * reuse these lines.
    */
   private String[][] wrappedLabels;
   /**
    * 1 blocks activation and value changes for the item and hides the slot-0 soft key while it is
    * selected; any other value enables it.
    */
   private int[] itemDisabled;
   private int[] itemIds;
   private int visibleRows;
   /**
    * Tallest item font height plus 6; set only for layoutType 0.
    */
   private int rowHeight;
   private int scrollStepX;
   private int scrollStepY;
   /**
    * Line-cycling timer and shown line for the selected item only; focusItem restarts both.
    */
   private int itemTimer;
   private int itemFrame;
   /**
    * Value-item arrays, allocated on first use by setItemWithValues or layoutItems.
    */
   private int[] valueWidths;
   private int[] valueOffsets;
   private int[] valueIndices;
   private int[] valueCounts;
   private String[][] valueLabels;
   /**
    * Index of the focused item or -1; static, so it is shared by every menu.
    */
   public static int selectedIndex;

   /**
    * Must run before setLayout, which hands these tables to setFonts.
    */
   public static void setFontTables(Object[] regular, Object[] bold, Object[] small) {
      regularFont = regular;
      boldFont = bold;
      smallFont = small;
   }

   /**
    * Selects every sequence of each model in turn so the reserved arrow height fits the tallest
    * one; frames 7 and 9 px high give 11. Each model is left on its last sequence.
    */
   public static void setModels(Sprite upModel, Sprite downModel) {
      upArrowModel = upModel;
      downArrowModel = downModel;
      int sequence = 0;
      upArrowHeight = 0;

      while(sequence < upModel.getSequenceCount()) {
         upModel.setSequence(sequence, -1, true);
         upArrowHeight = Math.max(upArrowHeight, upModel.getHeight() + 2);
         ++sequence;
      }

      sequence = 0;
      downArrowHeight = 0;

      while(sequence < downModel.getSequenceCount()) {
         downModel.setSequence(sequence, -1, true);
         downArrowHeight = Math.max(downArrowHeight, downModel.getHeight() + 2);
         ++sequence;
      }

   }

   /**
    * Needs setModels and setFontTables first: it copies the arrow models into the static arrows
    * shared by every menu and reads the static fonts. It empties all count slots and clears the
    * selection.
    */
   public void setLayout(int layout, int count, int align) {
      this.layoutType = layout;
      // -1 lets the next committed layout snap the selection onto the first selectable item.
      selectedIndex = -1;
      this.scrollDirection = this.scrollOffset = 0;
      this.alignFlags = align;
      this.pendingFocus = 0;
      this.titleAlign = align;
      int index = 0;

      // -1 marks every slot empty until addSprite or setItemWithValues fills it.
      for(this.itemStates = new int[count]; index < count; ++index) {
         this.itemStates[index] = -1;
      }

      this.itemLabels = new String[count];
      this.wrappedLabels = new String[count][];
      this.itemIds = new int[count];
      this.itemDisabled = new int[count];
      // Value arrays are dropped so the next setItemWithValues sizes them to the new count.
      this.valueIndices = null;
      this.valueLabels = null;
      upArrow = upArrowModel.duplicate();
      downArrow = downArrowModel.duplicate();
      this.itemCount = count;
      this.hasTitle = false;
      this.softKeyCodes[0] = this.softKeyCodes[1] = -1;
      // Takes the static tables; setFonts skips null ones, so a missing setFontTables leaves
      // earlier fonts in place.
      this.setFonts(regularFont, boldFont, smallFont);
      // Preset 2 is the default; call setMode after setLayout to pick another.
      this.setMode(2);
      this.screenWidth = GameCanvas.screenWidth();
      this.screenHeight = GameCanvas.screenHeight();
      this.reservedHeight = GameCanvas.getSoftKeyBarHeight();
   }

   /**
    * Stores a command key code in slot 0 or 1; -1 turns the slot off.
    */
   public void setSize(int keyCode, int slot) {
      this.softKeyCodes[slot] = keyCode;
   }

   /**
    * Each preset sets only some fields, so colours not named in a case keep their earlier values.
    * A value outside 1 to 5 changes only the margins and mode.
    */
   public void setMode(int newMode) {
      switch(newMode) {
      case 1:
         this.hasBorder = true;
         this.borderColor = 16777215;
         this.shadowColor = 16777215;
         this.titleOnTop = false;
         this.separatorEnabled = false;
         this.selectionColor = 9486550;
         this.compact = false;
         this.autoScroll = true;
         break;
      case 2:
         this.hasBorder = false;
         this.titleOnTop = true;
         this.selectionColor = 16776960;
         this.compact = false;
         this.autoScroll = true;
         break;
      case 3:
         this.hasBorder = true;
         this.borderColor = 13434828;
         this.shadowColor = 10092441;
         this.titleOnTop = false;
         this.separatorEnabled = true;
         this.highlightColor = 13421823;
         this.highlightShadow = 10066431;
         this.selectionColor = 16776960;
         this.compact = false;
         this.autoScroll = true;
         break;
      case 4:
         this.hasBorder = true;
         this.borderColor = 13434828;
         this.shadowColor = 10092441;
         this.titleOnTop = true;
         this.separatorEnabled = true;
         this.highlightColor = 13421823;
         this.highlightShadow = 10066431;
         this.selectionColor = 16776960;
         this.compact = true;
         this.autoScroll = false;
         break;
      case 5:
         this.hasBorder = true;
         this.borderColor = 13434828;
         this.shadowColor = 10092441;
         this.titleOnTop = false;
         this.separatorEnabled = true;
         this.selectionColor = 16776960;
         this.compact = true;
         this.autoScroll = false;
      }

      // Margins follow compact after any preset, including an unknown one.
      if (this.compact) {
         this.marginY = this.marginX = 1;
      } else {
         this.marginX = this.marginY = 4;
      }

      this.mode = newMode;
   }

   public int getMode() {
      return this.mode;
   }

   /**
    * Sets the title. The image is not stored; it only counts toward hasTitle. The align bits pick
    * the title's horizontal position in layoutTitle.
    */
   public void addButton(String text, Image image, int align) {
      this.hasTitle = text != null || image != null;
      this.title = text;
      this.titleAlign = align;
   }

   /**
    * Replacing a filled slot goes through removeItem first, so the selection moves off it. The
    * label is kept raw until a layout wraps it.
    */
   public void addSprite(int index, int state, String label, Image[] images, int id) {
      if (this.itemStates[index] != -1) {
         this.removeItem(index);
      }

      this.itemStates[index] = state;
      this.itemIds[index] = id;
      this.itemLabels[index] = label;
   }

   /**
    * Makes a state-5 item whose value starts at index 0. A null values array gives it a count of
    * 0.
    */
   public void setItemWithValues(int index, String label, Image[] images, String[] values, Image[] valueImages, int id) {
      this.addSprite(index, 5, label, images, id);
      if (this.valueIndices == null) {
         this.valueIndices = new int[this.itemCount];
         this.valueCounts = new int[this.itemCount];
      }

      this.valueIndices[index] = 0;
      this.valueCounts[index] = values != null ? values.length : 0;
      if (this.valueLabels == null) {
         this.valueLabels = new String[this.itemCount][];
      }

      this.valueLabels[index] = values;
   }

   /**
    * A removed selected item passes focus forward. findNext returns the same index when it cannot
    * move past the last slot, which the <= test catches before it falls back to findPrevious.
    * Example: slots 0 to 3 all selectable, removing selected 3 gives findNext 3, then findPrevious
    * 2.
    */
   public void removeItem(int index) {
      if (this.itemStates[index] != -1 && selectedIndex == index) {
         selectedIndex = this.findNext(index);
         if (selectedIndex <= index) {
            selectedIndex = this.findPrevious(index);
         }
      }

      this.itemLabels[index] = null;
      this.wrappedLabels[index] = null;
      this.itemStates[index] = -1;
      if (this.valueLabels != null) {
         this.valueLabels[index] = null;
      }

   }

   /**
    * A null argument keeps the current font of that role; each height is cached at assignment.
    */
   public void setFonts(Object[] title, Object[] item, Object[] fallback) {
      if (title != null) {
         this.titleFont = title;
         this.titleHeight = getFontHeight(title);
      }

      if (item != null) {
         this.itemFont = item;
         this.itemHeight = getFontHeight(item);
      }

      if (fallback != null) {
         this.defaultFont = fallback;
         this.defaultHeight = getFontHeight(fallback);
      }

   }

   /**
    * Runs a measure-only layout with unbounded height, then shrinks the box by the unused content
    * width. Width 176 with 4 px margins gives contentWidth 168; if the widest item is 100, the
    * result is 176 - 68 = 108. A title counts only when it sits inside the box.
    */
   public int getPreferredWidth(int width) {
      this.layoutContent(width, Integer.MAX_VALUE, true);
      int titleWidth = 0;
      if (!this.titleOnTop) {
         titleWidth = Math.max(titleWidth, this.titleTextWidth + this.titleLeft);
      }

      int widest = 0;

      for(int index = 0; index < this.itemCount; ++index) {
         widest = Math.max(widest, this.itemBounds[2 + index * 4]);
      }

      int result = Math.max(titleWidth, this.boxWidth - (this.contentWidth - widest));
      // Gives back the 8 px that layoutContent took off compact menus.
      if (this.compact) {
         result += 8;
      }

      return result;
   }

   /**
    * Measures, then trims unused view height from the box. In layout 0 the visible part is rounded
    * down to whole rows: viewHeight 100, rowHeight 18 and content 200 give 90, so the result is
    * boxHeight - 10.
    */
   public int getPreferredHeight(int width, int height) {
      this.layoutContent(width, height, true);
      int visible = Math.min(this.viewHeight, this.contentHeight);
      if (this.layoutType == 0) {
         visible = visible / this.rowHeight * this.rowHeight;
      }

      int result = this.boxHeight - (this.viewHeight - visible);
      if (this.compact) {
         result += 8;
      }

      return result;
   }

   /**
    * Commits a layout: raw labels and title are cleared, the selection is fixed, and pages are
    * built.
    */
   public void moveTo(int width, int height) {
      this.layoutContent(width, height, false);
   }

   /**
    * measureOnly keeps raw labels and the title so that repeated measuring can wrap them again;
    * only a committed pass clears them and sets up the selection and pages.
    */
   private void layoutContent(int width, int height, boolean measureOnly) {
      if (this.compact) {
         width -= 8;
         height -= 8;
      }

      this.boxWidth = width;
      this.boxHeight = height;
      this.paddingLeft = this.marginX;
      this.contentWidth = width - (this.marginX << 1);
      this.layoutTitle(measureOnly);
      this.layoutItems(measureOnly);
      if (!measureOnly) {
         // Centres the spare pixels left after whole rows: viewHeight 100, rowHeight 18 gives 5
         // rows and 10 spare, so contentTop grows by 5.
         if (this.layoutType == 0) {
            this.visibleRows = this.viewHeight / this.rowHeight;
            if (this.viewHeight < this.contentHeight) {
               this.contentTop += this.viewHeight - this.visibleRows * this.rowHeight >> 1;
            }
         } else if (this.layoutType == 1 && this.viewHeight < this.contentHeight) {
            // Paged text is centred the same way, using the spare pixels left below pageSize.
            this.contentTop += this.viewHeight - this.pageSize >> 1;
         }

         // Snaps the selection onto the first selectable item at or after it. A -1 from findNext
         // leaves nothing selected.
         if (selectedIndex == -1) {
            selectedIndex = 0;
         }

         selectedIndex = this.findNext(selectedIndex - 1);

         // Scroll and page restart at 0 so focusItem measures from the top.
         this.scrollOffset = this.pageIndex = 0;
         if (selectedIndex != -1) {
            this.focusItem(selectedIndex);
         }

         if (this.layoutType == 1) {
            // collect page start offsets; a page ends early instead of cutting an item above its minimum line count
            Vector pages = new Vector();
            int pageTop = 0;
            int item = 0;

            // Each page starts where the last ended. The inner loop passes items that end before
            // pageEnd, and if every item has ended, no further page is needed. Example: pageSize
            // 60, items ending at 26 and 78 give pages starting at 0 and 60 unless item 1 is
            // shortened.
            while(pageTop < this.contentHeight) {
               pages.addElement(new Integer(pageTop));
               int pageEnd = pageTop + this.pageSize;

               while(item < this.itemCount && this.itemBounds[1 + item * 4] + this.itemBounds[3 + item * 4] < pageEnd) {
                  ++item;
               }

               if (item == this.itemCount) {
                  break;
               }

               int itemTop = this.itemBounds[1 + item * 4];
               // For a state-1 item, the number of its lines that would fit before pageEnd is
               // compared with its minimum; too few moves the break up to the item's top.
               if (this.itemStates[item] == 1 && (pageEnd - itemTop) / (this.itemHeight + 1) < this.minLines[item]) {
                  pageEnd = itemTop;
               }

               // If moving the break would leave the page empty, a full page is taken instead so
               // the loop always moves forward.
               if (pageEnd <= pageTop) {
                  pageTop += this.pageSize;
               } else {
                  pageTop = pageEnd;
               }
            }

            this.pageStarts = new int[pages.size()];

            for(int page = 0; page < this.pageStarts.length; ++page) {
               this.pageStarts[page] = (Integer)pages.elementAt(page);
            }
         }

         // Marks that nothing has been drawn since this layout.
         this.drawX = Integer.MAX_VALUE;
         this.drawY = Integer.MAX_VALUE;
      }
   }

   /**
    * Lays out with a zero origin, then stores x and y for paint and as the last draw origin.
    */
   public void setBounds(int x, int y, int width, int height) {
      this.savedX = this.savedY = this.drawX = this.drawY = 0;
      this.moveTo(width, height);
      this.savedX = x;
      this.savedY = y;
      this.drawX = x;
      this.drawY = y;
   }

   /**
    * Re-registers soft keys, restarts title line cycling from the first line, and resets both
    * arrows to sequence 0.
    */
   public void refresh() {
      this.updateSoftKeys();
      this.scrollDirection = 0;
      this.titleTimer = 2000;
      this.titleFrame = 0;
      upArrow.setSequence(0, -1, true);
      downArrow.setSequence(0, -1, true);
   }

   /**
    * Per-frame tick. It applies at most one page step, cycles wrapped lines with elapsed, and
    * animates the arrows. It returns the queued action once, then null; the same array object is
    * reused for every action.
    */
   public int[] getRegion(int elapsed) {
      if (this.scrollDirection != 0 && this.contentHeight > this.viewHeight) {
         // Only layoutType 1 sets scrollDirection, so pageStarts exists on this path; the page
         // index is clamped to the first and last page.
         if (this.scrollDirection == 2 && this.pageIndex > 0) {
            --this.pageIndex;
         } else if (this.scrollDirection == 1 && this.pageIndex < this.pageStarts.length - 1) {
            ++this.pageIndex;
         }

         this.scrollOffset = this.pageStarts[this.pageIndex];
         this.scrollDirection = 0;
      }

      if (this.hasTitle) {
         this.updateTitleScroll(elapsed);
      }

      for(int index = 0; index < this.itemCount; ++index) {
         this.updateItemScroll(index, elapsed);
      }

      upArrow.advance(elapsed);
      downArrow.advance(elapsed);
      int sequence;
      if (this.layoutType == 1) {
         sequence = this.scrollDirection == 2 ? 2 : 0;
         if (sequence != upArrow.getSequenceIndex()) {
            upArrow.setSequence(sequence, -1, true);
         }

         sequence = this.scrollDirection == 1 ? 2 : 0;
         if (sequence != downArrow.getSequenceIndex()) {
            downArrow.setSequence(sequence, -1, true);
         }
      } else {
         // In the row list an arrow plays sequence 1 once after a key move and falls back to
         // sequence 0 when it finishes.
         if (upArrow.isFinished()) {
            upArrow.setSequence(0, -1, true);
         }

         if (downArrow.isFinished()) {
            downArrow.setSequence(0, -1, true);
         }
      }

      if (this.actionPending) {
         this.actionPending = false;
         return this.actionResult;
      } else {
         return null;
      }
   }

   /**
    * True while content lies above the view, or while the up arrow still plays its sequence-1
    * flash after a move.
    */
   private boolean canScrollUp() {
      return this.contentHeight > this.viewHeight ? this.scrollOffset > 0 || upArrow.getSequenceIndex() == 1 : false;
   }

   /**
    * True while content lies below the view, or while the down arrow plays its sequence-1 flash.
    */
   public boolean canScrollDown() {
      return this.contentHeight > this.viewHeight ? this.scrollOffset + this.viewHeight < this.contentHeight || downArrow.getSequenceIndex() == 1 : false;
   }

   /**
    * Painting order is title bar, bevel, compact frame, title text, items, then arrows. Each part
    * is clipped by clipIfVisible, and the caller's clip is restored at the end.
    */
   public void draw(Graphics g, int x, int y) {
      if (this.compact) {
         x += 4;
         y += 4;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int titleX = 0;
      int titleY = 0;
      int titleWidth = 0;
      int titleHeight = 0;
      int boxX = x;
      int boxY = y;
      int boxW = this.boxWidth;
      int boxH = this.boxHeight;
      if (this.hasTitle) {
         // A title on top spans the screen width at popupX/popupY; otherwise it sits at the top of
         // the box.
         if (this.titleOnTop) {
            titleX = this.popupX;
            titleY = this.popupY;
            titleWidth = this.screenWidth;
         } else {
            titleX = x;
            titleY = y;
            titleWidth = this.boxWidth;
         }

         titleHeight = this.titleBarHeight;
      }

      // With separators the title bar gets its own fill and the bevel starts below it.
      if (this.hasTitle && this.separatorEnabled) {
         if (this.clipIfVisible(titleX, titleY, titleWidth, titleHeight, g)) {
            this.paintTitleBar(g, titleX, titleY, titleWidth, titleHeight);
         }

         boxY += titleHeight;
         boxH -= titleHeight;
      }

      if (this.hasBorder && this.clipIfVisible(boxX, boxY, boxW, boxH, g)) {
         this.paintBevel(g, boxX, boxY, boxW, boxH);
      }

      if (this.compact) {
         // A compact frame around an in-box title takes the title height back in so the frame
         // encloses it.
         if (!this.titleOnTop && this.separatorEnabled) {
            boxY -= titleHeight;
            boxH += titleHeight;
         }

         this.paintBorder(g, boxX - 4, boxY - 4, boxW + 8, boxH + 8);
      }

      int listTop = y;
      if (this.hasTitle) {
         int textX = titleX + this.titleOffsetX;
         if (this.clipIfVisible(textX, titleY, titleWidth, this.titleBarHeight, g)) {
            this.paintTitle(g, textX, titleY, titleHeight);
         }

         listTop += this.titleBarHeight;
      }

      // Clips the list to the box below the title bar.
      g.setClip(x, listTop, this.boxWidth, this.boxHeight - this.titleBarHeight);
      // Only content shorter than the view is aligned vertically: bit 2 centres it and bit 8
      // pushes it down.
      if (this.contentHeight < this.viewHeight) {
         if ((this.alignFlags & 2) != 0) {
            y += this.viewHeight - this.contentHeight >> 1;
         } else if ((this.alignFlags & 8) != 0) {
            y += this.viewHeight - this.contentHeight;
         }
      }

      if (this.layoutType == 0) {
         for(int index = 0; index < this.itemCount; ++index) {
            int itemX = x + this.paddingLeft + this.itemBounds[0 + index * 4];
            int itemY = this.itemBounds[1 + index * 4] - this.scrollOffset;
            int cellWidth = this.itemBounds[2 + index * 4];
            int cellHeight = this.itemBounds[3 + index * 4];
            // Rows are drawn only when fully inside the view; scrollOffset moves in whole rows, so
            // a row is either shown or hidden.
            if (itemY >= 0 && itemY + cellHeight <= this.viewHeight) {
               int screenY = itemY + (y + this.contentTop);
               if (this.clipIfVisible(x + this.paddingLeft, y + this.contentTop, this.contentWidth, this.viewHeight, g)) {
                  this.paintItem(g, index, itemX, screenY, cellWidth, cellHeight, x);
               }
            }
         }
      } else if (this.layoutType == 1) {
         for(int index = 0; index < this.itemCount; ++index) {
            int itemX = this.paddingLeft + this.itemBounds[0 + index * 4];
            int itemY = this.contentTop + this.itemBounds[1 + index * 4] - this.scrollOffset;
            int cellWidth = this.itemBounds[2 + index * 4];
            int cellHeight = this.itemBounds[3 + index * 4];
            // Paged text also draws items that are only partly inside the view; paintItem then
            // cuts them at the page end.
            if (itemY + cellHeight >= this.contentTop && itemY < this.contentTop + this.viewHeight && this.clipIfVisible(x + this.paddingLeft, y + this.contentTop, this.contentWidth, this.viewHeight, g)) {
               this.paintItem(g, index, x + itemX, y + itemY, cellWidth, cellHeight, x);
            }
         }
      }

      if (this.canScrollUp()) {
         int left = x + this.indicatorX - (upArrow.getWidth() >> 1);
         int top = y + this.topIndicatorY - (upArrow.getHeight() >> 1);
         // Arrows sit outside the list clip, so the caller's clip is restored before each one is
         // drawn.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         upArrow.drawAt(g, left + upArrow.getLeft(), top + upArrow.getTop());
      }

      if (this.canScrollDown()) {
         int left = x + this.indicatorX - (downArrow.getWidth() >> 1);
         int top = y + this.bottomIndicatorY - (downArrow.getHeight() >> 1);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         downArrow.drawAt(g, left + downArrow.getLeft(), top + downArrow.getTop());
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      this.drawX = x;
      this.drawY = y;
   }

   /**
    * Draws at the origin stored by setBounds.
    */
   public void paint(Graphics g) {
      this.draw(g, this.savedX, this.savedY);
   }

   /**
    * Type 0 is a key press mapped through mapKeyCode; type 3 is a command key compared with
    * softKeyCodes. Any result is queued for getRegion: 1 with the selected item's id, or 0 with
    * the key.
    */
   public void setState(int key, int type) {
      int result = -1;
      if (!this.actionPending) {
         switch(type) {
         case 0: {
            int keyCode = GameCanvas.mapKeyCode(key);
            // NUM4 and NUM6 step an enabled value item of the row list and wrap around. With count
            // 3 and index 0, NUM4 gives (-1 + 3) % 3 = 2. A change is reported as an activation.
            if (this.layoutType == 0 && selectedIndex != -1 && this.itemStates[selectedIndex] == 5 && this.itemDisabled[selectedIndex] != 1) {
               int previous = this.valueIndices[selectedIndex];
               if (keyCode == Canvas.KEY_NUM4) {
                  --this.valueIndices[selectedIndex];
               } else if (keyCode == Canvas.KEY_NUM6) {
                  ++this.valueIndices[selectedIndex];
               }

               this.valueIndices[selectedIndex] = (this.valueIndices[selectedIndex] + this.valueCounts[selectedIndex]) % this.valueCounts[selectedIndex];
               if (this.valueIndices[selectedIndex] != previous) {
                  result = 1;
               }
            }

            // NUM5 activates an action item, or steps a value item forward and reports it. In
            // paged text it forwards the slot-0 command as a type-0 result.
            if (keyCode == Canvas.KEY_NUM5) {
               if (this.layoutType == 0) {
                  if (selectedIndex != -1 && this.itemDisabled[selectedIndex] != 1) {
                     if (this.itemStates[selectedIndex] == 0) {
                        result = 1;
                     } else if (this.itemStates[selectedIndex] == 5) {
                        this.valueIndices[selectedIndex] = (this.valueIndices[selectedIndex] + 1) % this.valueCounts[selectedIndex];
                        result = 1;
                     }
                  }
               } else if (this.softKeyCodes[0] != -1) {
                  result = 0;
                  key = this.softKeyCodes[0];
               }
            } else if (keyCode == Canvas.KEY_NUM2) {
               // NUM2 and NUM8 move focus in the row list and flash the matching arrow if more
               // content lies that way. In paged text they request a page step instead.
               if (this.layoutType == 0) {
                  int previousItem = this.findPrevious(selectedIndex);
                  if (previousItem != -1) {
                     this.focusItem(previousItem);
                     if (this.canScrollUp()) {
                        upArrow.setSequence(1, 1, true);
                     }

                     this.updateSoftKeys();
                  }
               } else if (this.layoutType == 1) {
                  this.scrollDirection = 2;
                  this.repeatCounter = 0;
               }
            } else if (keyCode == Canvas.KEY_NUM8) {
               if (this.layoutType == 0) {
                  int nextItem = this.findNext(selectedIndex);
                  if (nextItem != -1) {
                     this.focusItem(nextItem);
                     if (this.canScrollDown()) {
                        downArrow.setSequence(1, 1, true);
                     }

                     this.updateSoftKeys();
                  }
               } else if (this.layoutType == 1) {
                  this.scrollDirection = 1;
                  this.repeatCounter = 0;
               }
            }
            break;
         }
         case 3:
            // Slot 1 yields result 0. Slot 0 on an enabled selection steps a value item and
            // reports the item; when both match, the item wins.
            if (this.layoutType == 0) {
               if (key == this.softKeyCodes[1]) {
                  result = 0;
               }

               if (selectedIndex != -1 && this.itemDisabled[selectedIndex] != 1 && key == this.softKeyCodes[0]) {
                  if (this.itemStates[selectedIndex] == 5) {
                     this.valueIndices[selectedIndex] = (this.valueIndices[selectedIndex] + 1) % this.valueCounts[selectedIndex];
                  }

                  result = 1;
               }
            } else {
               result = 0;
            }
         }
      }

      // A result of 1 needs a selection, since the id is read from itemIds at selectedIndex.
      if (result != -1) {
         this.actionPending = true;
         this.actionResult[0] = result;
         if (result == 1) {
            this.actionResult[1] = this.itemIds[selectedIndex];
         } else {
            this.actionResult[1] = key;
         }
      }

   }

   /**
    * findNext(index - 1) makes index itself the first candidate.
    */
   public void focusItem(int index) {
      selectedIndex = this.findNext(index - 1);
      // When stars is 4, index 0 is skipped while soundOn is set and index 1 while musicOn is
      // set. These early returns leave the scroll position and label timers as they were.
      if (GameLevel.stars == 4) {
         if (selectedIndex == 0 && GameLevel.soundOn) {
            selectedIndex = 1;
            return;
         }

         if (selectedIndex == 1 && GameLevel.musicOn) {
            selectedIndex = 0;
            return;
         }
      }

      // Scrolls so the row of index stays in view, then clamps to the content. The two inner
      // bounds allow a top row between itemRow - (rows >> 1) and itemRow - ((rows - 1) >> 1),
      // keeping the old first row when it lies in that band. Example: 10 rows, 5 visible, item row
      // 7 gives max(.., 5), min(.., 5) and min(5, 5) = 5.
      if (selectedIndex != -1) {
         this.itemFrame = 0;
         this.itemTimer = 2000;
         if (this.contentHeight > this.viewHeight) {
            int firstRow = this.scrollOffset / this.rowHeight;
            int rowCount = this.contentHeight / this.rowHeight;
            int itemRow = this.itemBounds[1 + index * 4] / this.rowHeight;
            int topRow = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (this.visibleRows >> 1)), itemRow - (this.visibleRows - 1 >> 1)), 0), rowCount - this.visibleRows);
            this.scrollOffset = topRow * this.rowHeight;
         } else {
            this.scrollOffset = 0;
         }

         // The focused item's label offsets start over at zero.
         this.scrollStepX = this.scrollStepY = 0;
      }
   }

   public int getSelectedIndex() {
      return selectedIndex;
   }

   public int getItemCount() {
      return this.itemCount;
   }

   /**
    * 1 disables the item; any other value enables it.
    */
   public void setItemEnabled(int index, int disabled) {
      this.itemDisabled[index] = disabled;
   }

   /**
    * No range check is made; the value is used as an index into the value labels when the item is
    * drawn.
    */
   public void setValueIndex(int index, int value) {
      this.valueIndices[index] = value;
   }

   public int getValueIndex(int index) {
      return this.valueIndices[index];
   }

   /**
    * Fills the rectangle with a solid colour.
    */
   public static void fillCellRect(Graphics g, int x, int y, int width, int height, int color, int shadow, int style) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   /**
    * Passes the font through the static wrapFont, which the private overload reads and then
    * clears.
    */
   public static String[] wrapText(String text, Object[] font, int maxWidth) {
      wrapFont = font;
      return wrapText(text, maxWidth, 0, 0);
   }

   private void layoutTitle(boolean measureOnly) {
      if (this.hasTitle) {
         int iconSize = this.titleLeft = 0;
         this.titleBarHeight = Math.max(this.titleHeight, iconSize) + 6;
         int usedWidth = iconSize;
         int availableWidth;
         if (this.titleOnTop) {
            availableWidth = this.screenWidth;
         } else {
            availableWidth = this.boxWidth;
         }

         int wrapWidth = availableWidth - 8 - iconSize;
         if (this.title != null) {
            this.titleLines = wrapText(this.title, this.titleFont, wrapWidth);
         }

         int widest = 0;
         boolean hasText = false;
         if (this.titleLines != null) {
            for(int line = 0; line < this.titleLines.length; ++line) {
               widest = Math.max(widest, stringWidth(this.titleFont, this.titleLines[line]));
            }

            hasText = true;
            // A committed layout drops the raw title; later layouts keep the titleLines already
            // wrapped.
            if (!measureOnly) {
               this.title = null;
            }
         }

         if (hasText) {
            this.titleTextWidth = Math.min(widest, availableWidth - usedWidth - 8) + 8;
            usedWidth += this.titleTextWidth;
         } else {
            this.titleTextWidth = 0;
         }

         this.titleOffsetX = 0;
         // Title alignment bits: 1 centres and 4 aligns right; with neither the title starts at
         // offset 0.
         if ((this.titleAlign & 1) != 0) {
            this.titleOffsetX = availableWidth - usedWidth >> 1;
         } else if ((this.titleAlign & 4) != 0) {
            this.titleOffsetX = availableWidth - usedWidth;
         }

      } else {
         this.titleBarHeight = 0;
      }
   }

   /**
    * Finds where content starts and how tall the view can be with and without arrows, then sizes
    * items through layoutRows, aligns them across, and stacks them downward.
    */
   private void layoutItems(boolean measureOnly) {
      int top;
      if (this.hasTitle) {
         top = this.titleBarHeight;
         if (this.titleOnTop) {
            top += this.marginY;
         }
      } else {
         top = this.marginY;
      }

      this.contentTop = top;
      int visibleBottom = this.popupY + this.screenHeight - this.reservedHeight;
      // View height without arrows, limited by the box and by the visible screen bottom. Box 200,
      // contentTop 22, margin 4, screen 208 with a 20 px bar give min(174, 166) = 166.
      int plainHeight = Math.min(this.boxHeight - this.contentTop - this.marginY, visibleBottom - this.contentTop);
      // The same area minus both arrow heights. With 11 px arrows the example gives min(185, 188)
      // - 22 - 11 = 152.
      int indicatorHeight = Math.min(this.boxHeight - this.marginY - downArrowHeight, visibleBottom) - this.contentTop - upArrowHeight;
      int offsetX = 0;
      int minHeight = 0;
      boolean hasValueItems = false;
      if (this.layoutType == 0) {
         for(int index = 0; index < this.itemCount; ++index) {
            if (this.itemStates[index] == 5) {
               hasValueItems = true;
            }
         }
      }

      this.itemBounds = new int[this.itemCount * 4];
      this.itemOffsetsX = new int[this.itemCount];
      this.itemWidths = new int[this.itemCount];
      if (this.layoutType == 1) {
         this.minLines = new int[this.itemCount];
      }

      if (hasValueItems) {
         this.valueOffsets = new int[this.itemCount];
         this.valueWidths = new int[this.itemCount];
      }

      if (this.layoutType == 0) {
         // Every row takes the tallest font among the default and per-item overrides, plus 6.
         this.rowHeight = Math.max(minHeight, this.defaultHeight + 6);
         if (this.itemFonts != null) {
            for(int index = 0; index < this.itemCount; ++index) {
               if (this.itemFonts[index] != null) {
                  this.rowHeight = Math.max(this.rowHeight, getFontHeight(this.itemFonts[index]) + 6);
               }
            }
         }
      }

      this.layoutRows(offsetX, minHeight, measureOnly);

      // Each item is placed within the content width by the shared alignment bits: 1 centres, 4
      // aligns right.
      for(int index = 0; index < this.itemCount; ++index) {
         if ((this.getItemFlags(index) & 1) != 0) {
            this.itemBounds[0 + index * 4] = this.contentWidth - this.itemBounds[2 + index * 4] >> 1;
         } else if ((this.getItemFlags(index) & 4) != 0) {
            this.itemBounds[0 + index * 4] = this.contentWidth - this.itemBounds[2 + index * 4];
         }
      }

      // a second pass makes room for the scroll indicators when the content does not fit
      boolean showIndicators = false;

      // This runs at most twice. The first pass measures without arrows, and if content overflows
      // (or autoScroll applies) a second pass reserves arrow space and then stops.
      do {
         if (showIndicators) {
            this.contentTop = top + upArrowHeight;
            this.viewHeight = indicatorHeight;
            this.indicatorX = this.boxWidth >> 1;
            this.topIndicatorY = this.contentTop - upArrowHeight + (upArrowHeight >> 1);
            this.bottomIndicatorY = this.contentTop + this.viewHeight + (downArrowHeight >> 1);
         } else {
            this.viewHeight = plainHeight;
         }

         // Paged text is inset 3 px at top and bottom and pages by whole lines: viewHeight 100
         // becomes 94, and with itemHeight 13 the page size is 94 / 14 * 14 = 84.
         if (this.layoutType == 1) {
            this.contentTop += 3;
            this.viewHeight -= 6;
            this.pageSize = this.viewHeight / (this.itemHeight + 1) * (this.itemHeight + 1);
         }

         int itemTop = 0;

         for(int index = 0; index < this.itemCount; ++index) {
            this.itemBounds[1 + index * 4] = itemTop;
            itemTop += this.itemBounds[3 + index * 4];
            // In paged text each item's end is rounded up to the line grid: an end of 30 with step
            // 14 becomes (29 / 14 + 1) * 14 = 42.
            if (this.layoutType == 1 && itemTop != 0) {
               itemTop = ((itemTop - 1) / (this.itemHeight + 1) + 1) * (this.itemHeight + 1);
            }
         }

         // With no items contentHeight keeps its earlier value.
         if (this.itemCount > 0) {
            this.contentHeight = this.itemBounds[(this.itemCount - 1) * 4 + 1] + this.itemBounds[(this.itemCount - 1) * 4 + 3];
         }

         if (showIndicators) {
            showIndicators = false;
         } else if (this.contentHeight > this.viewHeight) {
            showIndicators = true;
         } else if (this.autoScroll) {
            if (this.layoutType == 0 && indicatorHeight / this.rowHeight >= 3) {
               showIndicators = true;
            } else if (this.layoutType == 1 && indicatorHeight / (this.itemHeight + 1) >= 3) {
               showIndicators = true;
            }
         }
      } while(showIndicators);

   }

   private Object[] getItemFont(int index) {
      return this.itemFonts != null && this.itemFonts[index] != null ? this.itemFonts[index] : this.defaultFont;
   }

   /**
    * Measures each item. A value item reserves its widest value plus padding, and the label is
    * wrapped into the width that remains. A row-list item with text gets rowHeight, a paged item
    * gets one line of itemHeight + 1 per wrapped line, and an item with no text gets height 0.
    */
   private void layoutRows(int offsetX, int minHeight, boolean measureOnly) {
      for (int i = 0; i < this.itemCount; i++) {
         Object[] itemFont = getItemFont(i);
         int fontHeight = getFontHeight(itemFont);
         int itemPadding = getItemPadding(i);
         int base_left = (this.layoutType == 0) ? offsetX : 0;
         int base_top = (this.layoutType == 0) ? minHeight : 0;
         this.itemOffsetsX[i] = base_left;
         int width = 0;
         int height = base_top;
         if (this.itemStates[i] == 5) {                 //if it is a choice list
            int valueOffset = this.valueOffsets[i] = 0;
            int valueWidth = 0;
            if (this.valueLabels[i] != null) {
               for (int j = 0; j < this.valueLabels[i].length; j++) {
                  String label = this.valueLabels[i][j];
                  if (label != null)
                     valueWidth = Math.max(valueWidth, stringWidth(itemFont, label));
               }
               // Padding goes on both sides of the value: values 18 and 14 px wide give 18 + 8 =
               // 26.
               valueWidth += itemPadding << 1;
            }
            this.valueWidths[i] = valueWidth;
            width += valueOffset + valueWidth;
         }
         int indent = 0;
         int indentedLines = 0;
         if (this.layoutType == 1)
            this.minLines[i] = indentedLines;
         else if (this.layoutType == 0)
            width += base_left;
         String[] labels = this.wrappedLabels[i];
         String itemLabel = this.itemLabels[i];
         if (itemLabel != null) {
            // Rows wrap with their own font; paged text wraps with the shared itemFont.
            wrapFont = (this.layoutType == 0) ? itemFont : this.itemFont;
            labels = wrapText(itemLabel, this.contentWidth - (itemPadding << 1) - width, indent, indentedLines);
         }
         if (labels != null) {                          //wrap the text
            Object[] lineFont = this.itemFont;
            if (this.layoutType == 0)
               lineFont = itemFont;
            int textWidth = 0;
            for (int j = 0; j < labels.length; j++) {
               int lineWidth = stringWidth(lineFont, labels[j]);
               if (j < indentedLines)
                  lineWidth += indent;
               textWidth = Math.max(textWidth, lineWidth);
            }
            // The widest line is clamped to the width left after the value column.
            textWidth = Math.min(textWidth, this.contentWidth - width - (itemPadding << 1));
            this.itemWidths[i] = textWidth + (itemPadding << 1);
            width += this.itemWidths[i];
            if (this.layoutType != 0)
               height = Math.max(height, this.itemHeight * labels.length + 1 * labels.length);
            else
               height = Math.max(height, fontHeight + 6);
            // The raw label is dropped only on a committed layout; wrappedLabels keeps the lines
            // for later passes.
            if (!measureOnly)
               this.itemLabels[i] = null;
            this.wrappedLabels[i] = labels;         //labels is itemLabels after wrapping
         } else
            height = 0;
         if (this.layoutType == 1 && labels == null)
            width += base_left;
         // After a committed layout a value item spans the full content width, which places its
         // value at the right end of the row.
         if (!measureOnly && this.itemStates[i] == 5)
            width = this.contentWidth;
         if (this.layoutType == 0 && height > 0)
            height = this.rowHeight;
         this.itemBounds[2 + i * 4] = width;
         this.itemBounds[3 + i * 4] = height;
      }
   }

   /**
    * Cycles the shown title line every 2000 elapsed units.
    */
   private void updateTitleScroll(int elapsed) {
      String[] lines = null;
      if (this.titleLines != null) {
         lines = this.titleLines;
      }

      if (lines != null) {
         this.tickRemaining = this.titleTimer;
         this.tickFrame = this.titleFrame;
         this.advanceScroll(elapsed, lines.length);
         this.titleFrame = this.tickFrame;
         this.titleTimer = this.tickRemaining;
      }
   }

   /**
    * Only the selected item's wrapped lines cycle.
    */
   private void updateItemScroll(int index, int elapsed) {
      if (index == selectedIndex && this.wrappedLabels[index] != null) {
         this.tickRemaining = this.itemTimer;
         this.tickFrame = this.itemFrame;
         this.advanceScroll(elapsed, this.wrappedLabels[index].length);
         this.itemFrame = this.tickFrame;
         this.itemTimer = this.tickRemaining;
      }
   }

   /**
    * Moves to the next frame once the timer goes below zero and adds 2000 back, keeping the
    * overshoot. 100 left with 150 elapsed gives -50, one frame forward, and 1950 left. The frame
    * wraps to 0 at frameCount, and one call moves at most one frame.
    */
   private void advanceScroll(int elapsed, int frameCount) {
      this.tickRemaining -= elapsed;
      if (this.tickRemaining < 0) {
         ++this.tickFrame;
         if (this.tickFrame >= frameCount) {
            this.tickFrame = 0;
         }

         this.tickRemaining += 2000;
      }

   }

   private void paintTitleBar(Graphics g, int x, int y, int width, int height) {
      fillCellRect(g, x, y, width, height, this.highlightColor, this.highlightShadow, 2);
   }

   private void paintBevel(Graphics g, int x, int y, int width, int height) {
      fillCellRect(g, x, y, width, height, this.borderColor, this.shadowColor, 2);
   }

   /**
    * Draws nested outlines inside the given rectangle: three in the fixed colour 255 and the ring
    * at inset 2 in borderColor. The caller's clip is restored afterwards.
    */
   private void paintBorder(Graphics g, int x, int y, int width, int height) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x, y, width, height);
      g.setColor(255);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.drawRect(x + 3, y + 3, width - 7, height - 7);
      g.setColor(this.borderColor);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private void paintTitle(Graphics g, int x, int y, int height) {
      this.paintItemLabels(g, -2, x + this.titleLeft, y, this.titleTextWidth, height);
   }

   /**
    * Every item uses the menu-wide alignment bits.
    */
   private int getItemFlags(int index) {
      return this.alignFlags;
   }

   // index -2 paints the title lines
   private void paintItemLabels(Graphics g, int index, int x, int y, int width, int height) {
      // The title always uses 4 px padding; items ask getItemPadding.
      int padding = 4;
      String[] lines;
      if (index == -2) {
         lines = this.titleLines;
      } else {
         padding = this.getItemPadding(index);
         lines = this.wrappedLabels[index];
      }

      if (lines != null) {
         int textX = x + padding;
         int lineHeight = this.itemHeight;
         Object[] font = this.itemFont;
         if (index == -2) {
            lineHeight = this.titleHeight;
            font = this.titleFont;
         } else if (this.layoutType == 0) {
            font = this.getItemFont(index);
            lineHeight = getFontHeight(font);
         }

         if (index != -2 && this.layoutType == 1) {
            int step = lineHeight + 1;
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int first = 0;
            if (y < clipY) {
               first = (clipY - y) / step;
            }

            int remaining = clipY + clipHeight - (y + first * step);
            int last = Math.min(first + (remaining == 0 ? 0 : (remaining - 1) / step + 1), this.wrappedLabels[index].length);
            int indent = 0;
            int indentedLines = 0;
            if (this.layoutType == 1) {
               indent = this.itemOffsetsX[index];
               indentedLines = this.minLines[index];
            }

            int flags = this.getItemFlags(index);

            for(int line = first; line < last; ++line) {
               String text = this.wrappedLabels[index][line];
               int lineX = textX;
               int lineY = y + step * line;
               // Lines before the indented count are shifted by the item's x offset, or
               // right-aligned short of it; later lines follow the centre or right bits.
               if (line < indentedLines) {
                  if ((flags & 4) != 0) {
                     lineX += width - stringWidth(font, text) - padding - indent;
                  } else {
                     lineX += indent;
                  }
               } else if ((flags & 1) != 0) {
                  lineX += (width - stringWidth(font, text) >> 1) - padding;
               } else if ((flags & 4) != 0) {
                  lineX += width - stringWidth(font, text) - padding;
               }

               drawText(font, g, text, lineX, lineY, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            int lineY = y + (height - lineHeight >> 1);
            int frame = 0;
            if (index == -2) {
               frame = this.titleFrame;
            } else if (index == selectedIndex) {
               frame = this.itemFrame;
            }

            drawText(font, g, lines[frame], textX, lineY, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   /**
    * Every item gets 4 px padding on each side.
    */
   private int getItemPadding(int index) {
      return 4;
   }

   private void paintItem(Graphics g, int index, int x, int y, int width, int height, int originX) {
      // Paged text caps the clip height at the distance from scrollOffset to the next page start,
      // so lines past the current page are cut off.
      if (this.layoutType == 1) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int pageEnd = this.contentHeight;
         if (this.pageIndex < this.pageStarts.length - 1) {
            pageEnd = this.pageStarts[this.pageIndex + 1];
         }

         g.setClip(clipX, clipY, clipWidth, Math.min(clipHeight, pageEnd - this.scrollOffset));
      }

      int labelWidth = this.itemWidths[index];
      int labelOffset = this.itemOffsetsX[index];
      if (this.layoutType == 1 && labelWidth > 0) {
         labelOffset = 0;
      } else if (this.layoutType == 0 && index == selectedIndex) {
         g.setColor(this.selectionColor);
         g.fillRect(originX + this.paddingLeft, y, this.contentWidth, height);
      }

      int labelX = x + labelOffset;
      // Right alignment puts the label at the row's right edge in the row list, or at the item's
      // left x in paged text.
      if ((this.getItemFlags(index) & 4) != 0) {
         if (this.layoutType == 0) {
            labelX = x + width - labelWidth - labelOffset;
         } else {
            labelX = x;
         }
      }

      this.paintItemLabels(g, index, labelX, y, labelWidth, height);
      if (this.itemStates[index] == 5) {
         this.paintItemValue(g, index, x, y, width, height);
      }

   }

   /**
    * Draws the current value label at the right end of the row, or at its left when the
    * right-align bit is set, vertically centred with the item's font.
    */
   private void paintItemValue(Graphics g, int index, int x, int y, int width, int height) {
      int padding = this.getItemPadding(index);
      int valueWidth = this.valueWidths[index];
      int valueOffset = this.valueOffsets[index];
      int valueX = x + width - valueWidth - valueOffset;
      if ((this.getItemFlags(index) & 4) != 0) {
         valueX = x;
      }

      int value = this.valueIndices[index];
      if (this.valueLabels[index] != null) {
         Object[] font = this.getItemFont(index);
         int fontHeight = getFontHeight(font);
         String text = this.valueLabels[index][value];
         if (text != null) {
            drawText(font, g, text, valueX + valueOffset + padding, y + (height - fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   /**
    * Re-registers the command keys. Slot 0 is left out while the selection is disabled. Paged text
    * goes back to its first page, and the selected item's line timer restarts.
    */
   private void updateSoftKeys() {
      GameCanvas.resetSelection();
      int disabled = 0;
      if (this.itemDisabled != null && selectedIndex < this.itemDisabled.length && selectedIndex != -1) {
         disabled = this.itemDisabled[selectedIndex];
      }

      if (this.softKeyCodes[0] != -1 && disabled != 1) {
         GameCanvas.placeCommand(this.softKeyCodes[0], 0);
      }

      if (this.softKeyCodes[1] != -1) {
         GameCanvas.placeCommand(this.softKeyCodes[1], 0);
      }

      if (this.layoutType == 1) {
         this.scrollOffset = this.pageIndex = 0;
      }

      this.itemTimer = 2000;
   }

   /**
    * Moves forward one slot per try, stops at the last slot instead of wrapping, and gives up with
    * -1 after itemCount tries. From -1 slot 0 is checked first. From the last slot it returns that
    * same slot if it is selectable, which callers treat as no move.
    */
   private int findNext(int index) {
      if (this.itemCount == 0) {
         return -1;
      } else {
         int remaining = this.itemCount;

         do {
            if (index + 1 < this.itemCount) {
               ++index;
            }

            if (remaining <= 0) {
               return -1;
            }

            --remaining;
         } while(!this.isSelectable(index));

         return index;
      }
   }

   /**
    * A start of -1 is treated as 0. It moves back one slot per try and stops at slot 0 without
    * wrapping, because the modulo is applied only when index > 0. It returns -1 after itemCount
    * tries with no selectable slot found.
    */
   private int findPrevious(int index) {
      if (this.itemCount == 0) {
         return -1;
      } else {
         if (index == -1) {
            index = 0;
         }

         int remaining = this.itemCount;

         do {
            if (index > 0) {
               index = (index + this.itemCount - 1) % this.itemCount;
            }

            if (remaining <= 0) {
               return -1;
            }

            --remaining;
         } while(!this.isSelectable(index));

         return index;
      }
   }

   private boolean isSelectable(int index) {
      return this.itemStates[index] == 0 || this.itemStates[index] == 5;
   }

   // a literal "\n" (backslash and n) in the text forces a line break
   private static String[] wrapText(String text, int maxWidth, int matchDiff, int indentedLines) {
      char[] breakChars = {'.', '/'};
      // The outline margin that system fonts add is taken off the target width.
      int targetWidth = maxWidth - getOutlineWidth(wrapFont);
      int pos = 0;
      int line_end = 0;
      int textLength = text.length();
      Vector lines = new Vector();
      int line_Count = 0;
      // Empty text still yields one empty line.
      if (text.length() == 0)
        lines.addElement(text);
      while (line_end < textLength) {
         // Each segment between break markers is wrapped on its own.
         line_end = text.indexOf("\\n", pos);
         if (line_end == -1)
            line_end = textLength;
         boolean newline = false;
         while (!newline) {
            int real_end = pos, strwidth = 0;
            int last_space = -1;
            int real_target_width = targetWidth;
            if (line_Count < indentedLines)
               real_target_width -= matchDiff;
            while (strwidth <= real_target_width && real_end < line_end) {
               char c = text.charAt(real_end);
               strwidth += charWidth(wrapFont, c);
               real_end++;
               if (c == ' ')
                 last_space = real_end;
            }
            if (real_end == line_end && strwidth <= real_target_width) {
                newline = true;
            } else if (last_space != -1) {
              real_end = last_space - 1;
            } else {
              real_end--;
              boolean found = false;
              for (int j = real_end; j > pos && !found; ) {
                char c = text.charAt(j);
                for (int h = breakChars.length; --h >= 0 && !found;) {
                  if (c == breakChars[h]) {
                     real_end = j + 1;
                     found = true;
                  }
                }
                j--;
              }
            }
            lines.addElement(text.substring(pos, real_end));
            line_Count++;
            // A segment that ends at a marker skips the two marker characters; a break at a space
            // skips the space.
            if (newline && real_end < textLength) {
              real_end += 2;
            } else if (last_space != -1) {
              real_end++;
            }
            pos = real_end;
         }
      }
      String[] result = new String[lines.size()];
      for (int i = 0; i < result.length; i++)
        result[i] = (String)lines.elementAt(i);
      wrapFont = null;
      return result;
   }

   /**
    * Empties every slot through removeItem, so the selection is moved along as slots clear.
    */
   public void removeAllItems() {
      if (this.itemStates != null) {
         for(int index = 0; index < this.itemCount; ++index) {
            this.removeItem(index);
         }
      }

   }

   public void clearScrollRequest() {
      this.scrollDirection = 0;
   }

   /**
    * Clip is set to the rectangle itself, replacing the caller's clip, only when it overlaps the
    * screen area at popupX/popupY.
    */
   private boolean clipIfVisible(int x, int y, int width, int height, Graphics g) {
      if (x < this.popupX + this.screenWidth && x + width > this.popupX && y < this.popupY + this.screenHeight && y + height > this.popupY) {
         g.setClip(x, y, width, height);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Fills a font table. Slots 0 to 2 hold glyph width, height and top, 3 the system Font, 4 and 5
    * the glyph image, 6 and 7 glyph x and y in the image, 8 the char hash, 9 metrics and 10 the
    * outline flag. The glyph data read is a short count, then spacing, ascent and descent bytes,
    * then runs of consecutive characters.
    */
   public static void loadFont(Object[] font, Object[] imageInfo, DataReader reader, Font systemFont, int color, int outlineColor) throws IOException {
        font[9] = new int[5];//[0]color [1]outline color [2]char spacing [3]ascent [4]descent
        font[10] = new boolean[1];
        if(imageInfo != null) {
            font[4] = GameMidlet.getImage(imageInfo);//fontImage
            font[5] = (Image)font[4];
            int glyphCount = reader.readShort();
            ((int[])font[9])[2] = reader.readByte();
            ((int[])font[9])[3] = reader.readByte();
            ((int[])font[9])[4] = reader.readByte();
            // The hash size is the smallest power of two not below the glyph count (90 gives 128),
            // so lookups can mask instead of taking a remainder.
            int tableSize = 1;

            while(tableSize < glyphCount) {
                tableSize <<= 1;
            }

            initCharTable(font, tableSize);//font index hash
            font[6] = new short[glyphCount];//x of each glyph in the image
            font[7] = new short[glyphCount];//y of each glyph in the image
            font[0] = new byte[glyphCount];//glyph width
            font[1] = new byte[glyphCount];
            font[2] = new byte[glyphCount];
            int clipOffsetX = 0;
            int clipOffsetY = 0;

            // When hasClip reports a clip for imageInfo, its x and y are added to every glyph
            // position.
            if(GameMidlet.hasClip(imageInfo)) {
                clipOffsetX = GameMidlet.getClipX(imageInfo);
                clipOffsetY = GameMidlet.getClipY(imageInfo);
            }

            // Glyph indices are filled from the top down. Each run gives a count and a starting
            // char, read as a signed high byte and an unsigned low byte, and the run's glyphs take
            // consecutive chars.
            while(glyphCount > 0) {
                int runLength = reader.readUnsignedByte();
                char ch = (char)(reader.readByte() << 8 | reader.readUnsignedByte());

                while(runLength-- > 0) {
                    --glyphCount;
                    ((short[])font[6])[glyphCount] = (short)(reader.readUnsignedByte() + clipOffsetX);
                    ((short[])font[7])[glyphCount] = (short)(reader.readShort() + clipOffsetY);
                    ((byte[])font[0])[glyphCount] = reader.readByte();
                    ((byte[])font[1])[glyphCount] = reader.readByte();
                    ((byte[])font[2])[glyphCount] = reader.readByte();
                    putChar(font, ch, glyphCount);
                    ++ch;
                }
            }
        }

        // Without imageInfo the image slots are left as they were, so helpers use the system font
        // only if slot 4 is null.
        font[3] = systemFont;
        ((int[])font[9])[0] = color;
        ((int[])font[9])[1] = outlineColor;
        ((boolean[])font[10])[0] = outlineColor != -1;
    }

   /**
    * A char with no glyph falls back to the space glyph.
    */
   public static int charIndex(Object[] font, char ch) {
      int index = lookupChar(font, ch);
      return index == -1 ? lookupChar(font, ' ') : index;
   }

   /**
    * Bitmap width sums each glyph width plus spacing. Negative spacing is added back once so the
    * last character keeps its full width: three 5 px glyphs with spacing -1 give 12 + 1 = 13.
    * System fonts add 2 px when outlined.
    */
   public static final int stringWidth(Object[] font, String text) {
      if ((Image)font[4] != null) {
         int width = 0;
         int position = text.length();

         while(--position >= 0) {
            width += ((byte[])font[0])[charIndex(font, text.charAt(position))] + ((int[])font[9])[2];
         }

         if (((int[])font[9])[2] < 0) {
            width -= ((int[])font[9])[2];
         }

         return width;
      } else {
         return ((Font)font[3]).stringWidth(text) + (((boolean[])font[10])[0] ? 2 : 0);
      }
   }

   /**
    * Unlike stringWidth, no outline margin is added here.
    */
   public static int charWidth(Object[] font, char ch) {
      if ((Image)font[4] != null) {
         int index = charIndex(font, ch);
         return ((byte[])font[0])[index] + ((int[])font[9])[2];
      } else {
         return ((Font)font[3]).charWidth(ch);
      }
   }

   /**
    * Only an outlined system font needs extra room, matching the 2 px added in stringWidth.
    */
   public static int getOutlineWidth(Object[] font) {
      if ((Image)font[4] != null) {
         return 0;
      } else {
         return ((boolean[])font[10])[0] ? 2 : 0;
      }
   }

   /**
    * Bitmap height is ascent plus descent; an outlined system font adds 2 px.
    */
   public static final int getFontHeight(Object[] font) {
      if ((Image)font[4] != null) {
         return ((int[])font[9])[3] + ((int[])font[9])[4];
      } else {
         return ((Font)font[3]).getHeight() + (((boolean[])font[10])[0] ? 2 : 0);
      }
   }

   /**
    * Bitmap text is moved to a left baseline from the anchor bits, and then each glyph is drawn by
    * clipping to its cell and drawing the whole sheet offset by the glyph's position. A VCENTER
    * anchor draws nothing. Spaces only advance the pen, and the caller's clip is restored.
    */
   public static void drawText(Object[] font, Graphics g, String text, int x, int y, int anchor) {
      if ((Image)font[4] != null) {
         if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(font, text) >> 1;
         } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(font, text);
         }

         if ((anchor & Graphics.TOP) != 0) {
            y += ((int[])font[9])[3];
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= ((int[])font[9])[4];
         }

         if ((anchor & Graphics.VCENTER) != 0) {
            return;
         }

         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int length = text.length();

         for(int position = 0; position < length; ++position) {
            char ch = text.charAt(position);
            int glyph = charIndex(font, ch);
            byte glyphWidth = ((byte[])font[0])[glyph];
            if (ch != ' ') {
               byte glyphTop = ((byte[])font[2])[glyph];
               byte glyphHeight = ((byte[])font[1])[glyph];
               short imageX = ((short[])font[6])[glyph];
               int clipRight = clipX + clipWidth;
               int clipBottom = clipY + clipHeight;
               int left = Math.max(clipX, x);
               int top = Math.max(clipY, y - glyphTop);
               // clip to the glyph cell inside the caller's clip, then draw the whole font image offset
               g.setClip(left, top, Math.max(left, Math.min(clipRight, x + glyphWidth)) - left, Math.max(top, Math.min(clipBottom, y - glyphTop + glyphHeight)) - top);
               g.drawImage((Image)font[4], x - imageX, y - ((short[])font[7])[glyph] - glyphTop, Graphics.TOP | Graphics.LEFT);
            }

            x += glyphWidth + ((int[])font[9])[2];
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         g.setFont((Font)font[3]);
         int savedColor = g.getColor();
         // An outline draws four copies one pixel up, left, right and down in the outline colour.
         // The anchor shift of one pixel inward keeps them inside the 2 px margin that stringWidth
         // and getFontHeight add.
         if (((boolean[])font[10])[0]) {
            if ((anchor & Graphics.LEFT) != 0) {
               ++x;
            } else if ((anchor & Graphics.RIGHT) != 0) {
               --x;
            }

            if ((anchor & Graphics.TOP) != 0) {
               ++y;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
               --y;
            }

            g.setColor(((int[])font[9])[1]);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
         }

         g.setColor(((int[])font[9])[0]);
         g.drawString(text, x, y, anchor);
         // The caller's colour is restored.
         g.setColor(savedColor);
      }

   }

   /**
    * A zero entry marks an empty slot for putChar and lookupChar.
    */
   public static void initCharTable(Object[] font, int size) {
      font[8] = new int[size];
   }

   // open-addressing hash: each slot holds the char in the high 16 bits and the glyph index in the low 16 bits
   public static void putChar(Object[] font, char ch, int glyph) {
      // Linear probing starts at ch masked to the table size. 'A' (65) in a 128-slot table lands
      // at 65, or 66 when 65 is taken. A full table drops the char after mask + 1 tries.
      int slot = ch;
      int mask = ((int[])font[8]).length - 1;

      for(int tries = mask; tries >= 0; --tries) {
         slot &= mask;
         if (((int[])font[8])[slot] == 0) {
            ((int[])font[8])[slot] = ch << 16 | glyph;
            return;
         }

         ++slot;
      }

   }

   /**
    * Probes from the same start as putChar and stops at the first empty slot. It returns the glyph
    * index from the low 16 bits, or -1 when the char is not found.
    */
   public static int lookupChar(Object[] font, char ch) {
      int slot = ch;
      int mask = ((int[])font[8]).length - 1;

      for(int tries = mask; tries >= 0; --tries) {
         int entry = ((int[])font[8])[slot & mask];
         if (entry >>> 16 == ch) {
            return entry & 0xffff;
         }

         if (entry == 0) {
            break;
         }

         ++slot;
      }

      return -1;
   }
}

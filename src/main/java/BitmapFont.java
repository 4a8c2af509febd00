import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a glyph sheet image. When no image is given, it draws with the system Font
 * instead, with an optional one-pixel shadow.
 */
public final class BitmapFont {

  Image image;
  Font font;

  private int color;
  private int shadowColor;
  boolean hasShadow;

  int charSpacing;

  private int ascent;
  private int descent;

  /** image coordinates for each char */
  private short[] glyphX;
  private short[] glyphY;

  byte[] glyphAdvance;
  private byte[] glyphHeight;

  /** vertical offset for characters like '.' '(' etc */
  private byte[] glyphTop;

  /** small hashtable for character lookup */
  private int[] charTable;



  /**
   * Constructor for the Font.
   * Loads data, generates internal tables
   */
  public BitmapFont(Drawable image, DataReader reader, Font font, int color, int shadow) {
	
	if (image != null){
      this.image = image.image;

      int i, j;

      // The stream holds the glyph count, spacing, ascent and descent. Runs follow, each a glyph
      // count and a first char, then five fields per glyph.
      int size = reader.readUnsignedShort();

      this.charSpacing = reader.readByte();
      this.ascent = reader.readByte();
      this.descent = reader.readByte();

		/* hashtable size is the smallest power of two not less than
		* the glyph count.
		*/
      for (j = 1; j < size; j <<= 1);
      charTable = new int[j];

      glyphX = new short[size];
      glyphY = new short[size];
	  
      glyphAdvance = new byte[size];
      glyphHeight = new byte[size];
	  
      glyphTop = new byte[size];

      char ch;

	/*
	* Run through the buffer reading character specs into memory
	* For each char, slot in its index in the hashtable, using linear probing
	*/

      while (size > 0) {
        i = reader.readUnsignedByte();
        ch = (char) ((reader.readByte() << 8) | reader.readUnsignedByte());
        while (i-- > 0) {
          // Glyph arrays fill from the last index down. Chars within a run are consecutive.
          size--;
          glyphX[size] = (short) reader.readUnsignedByte();
          glyphY[size] = (short) reader.readUnsignedShort();
          glyphAdvance[size] = (byte) reader.readByte();
          glyphHeight[size] = (byte) reader.readByte();
          glyphTop[size] = (byte) reader.readByte();
          insertChar(ch, size);
          ch++;
        }
      }
    }
	
	this.font=font;
    this.color = color;
    this.shadowColor = shadow;
    hasShadow = shadow != -1;
  }

  /*===========================================================================
   search for position of glyph corresponding to given character in glyph arrays
  ===========================================================================*/
  final int indexOf(char ch) {
    int pos = lookupChar(ch);
    if (pos == -1) {
      // Unknown chars fall back to the space glyph. If space is also absent, -1 is returned and
      // indexing with it throws.
      pos = lookupChar(' ');
    }
    return pos;
  }

  /*===========================================================================
   measure string width when rendered in this font. No whitespace trimming occurs.
  ===========================================================================*/
  public final int measureWidth(String text) {
	  
	if (this.image != null){
      int width = 0;
      int i = text.length();
      i--;
      while (i >= 0) {
        width += glyphAdvance[indexOf(text.charAt(i))] + charSpacing;
        i--;
      }

      if (charSpacing < 0) {
        // Every char adds charSpacing, trailing one included. When spacing is negative, that last
        // overlap is taken back.
        width -= charSpacing;
      }
      return width;
    } else {
     
      // The system-font shadow adds one pixel on each side, 2 in all.
      return font.stringWidth(text) +(hasShadow ? 2 : 0);
      
    }
  }
  
  public final int getLineHeight() {
	
	if (this.image != null){
      return ascent + descent;
    } else {
     return font.getHeight() +  (hasShadow?2:0);
      
    }
  }

  /*===========================================================================
   Render text in this font at given location and anchor point.
  ===========================================================================*/
  public final void drawString(Graphics g, String text, int x, int y, int anchor) {
    
    int i, clipRight, clipBottom, clipX, clipY, savedColor;

	if (this.image != null){
      if ((anchor & Graphics.HCENTER) != 0) {
        x -= (measureWidth(text)) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
        x -= measureWidth(text);
      }

      if ((anchor & Graphics.TOP) != 0) {
        y += ascent;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
        y -= descent;
      }

      // A VCENTER anchor draws nothing with the bitmap font.
      if ((anchor & Graphics.VCENTER) != 0) {
        return;
      }

      char chr;
      byte adv, chT, chH;
      short chX;
      int glyph, clipWidth, clipHeight, left, top;

      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();

      i = 0;
      for (; i < text.length(); i++) {
        chr = text.charAt(i);
        glyph = indexOf(chr);
        adv = glyphAdvance[glyph];
        // Spaces are not drawn but still advance the pen.
        if (chr != 32) {
          chT = glyphTop[glyph];
          chH = glyphHeight[glyph];
          chX = glyphX[glyph];

          clipRight = clipX + clipWidth;
          clipBottom = clipY + clipHeight;
          left = Math.max(clipX, x);
          top = Math.max(clipY, y - chT);
          // Clips to the glyph cell intersected with the caller's clip. Math.max keeps width and
          // height from going negative.
          g.setClip(left, top, Math.max(left, Math.min(clipRight, x + adv)) - left,
              Math.max(top, Math.min(clipBottom, y - chT + chH)) - top);
          // The sheet is shifted so that the glyph lands at the pen.
          g.drawImage(image, x - chX, y - glyphY[glyph] - chT, Graphics.TOP | Graphics.LEFT);
        }
        x += (adv + charSpacing);
      }
      // Restores the caller's clip, which the loop replaced per glyph.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    } else {
      g.setFont(font);

      // savedColor holds the caller's color so it can be restored at the end.
      savedColor = g.getColor();
      if (hasShadow) {
        // Nudges the text inward so the outline stays inside the anchored area.
        if ((anchor & Graphics.LEFT) != 0) {
          x++;
        } else if ((anchor & Graphics.RIGHT) != 0) {
          x--;
        }

        if ((anchor & Graphics.TOP) != 0) {
          y++;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
          y--;
        }

        g.setColor(this.shadowColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
      }
      g.setColor(this.color);
      g.drawString(text, x, y, anchor);

      g.setColor(savedColor);
    }
  }


  /**
   * hashtable insertion for characters
   */
  private void insertChar(char ch, int pos) {
    // Each entry packs char<<16 with the glyph index, and 0 means empty. Linear probing tries
    // every slot once. If the table is full, the char is silently left out.
    int index = ch;
    int mask = charTable.length - 1;
    int probe = mask;
    while (probe >= 0) {
      index &= mask;
      if (charTable[index] == 0) {
        charTable[index] = (ch << 16) | pos;
        return;
      }
      index++;
      probe--;
    }
  }

  /** hashtable lookup for characters */
  private int lookupChar(char ch) {
    int probe = charTable.length - 1;
    int index = ch;
    int mask = probe;
    int c;
    while (probe >= 0) {
      c = charTable[index & mask];
      // Stops at the first empty slot, since insertion never leaves gaps in a probe chain.
      if (c >>> 16 == ch) {
        return c & 0xFFFF;
      }
      if (c == 0) {
        break;
      }
      index++;
      probe--;
    }
    return -1;
  }

}

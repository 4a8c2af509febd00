/*
 * Implements Renderer on top of an MIDP Graphics: draw calls add an origin (offx, offy), clip
 * calls stay absolute, and flipped or rotated frames go through the Nokia DirectGraphics API. The
 * render target is swapped directly by bindGraphics or setGraphics. It is also swapped by
 * beginBuffer and clearBuffer, which point g at a slot's own graphics. Tint, rotation, scale and
 * flags are only stored, and save and restore push and pop them together with g and the origin.
 * drawImage turns a mutable buffer into an RGB image with key-coloured pixels made transparent,
 * then hands it to drawFrame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ViewPort implements Renderer {

	
	/**
	 * Current render target; every drawing call goes to it.
	 */
	Graphics g;
	/**
	 * Origin added to drawing coordinates.
	 */
	int offx;
	int offy;
	// ARGB tint (0xFF808080 is neutral), rotation, scale in 1/1024 and render flags: kept for the callers to read
	int tint = -8355712;
	int rotation;
	int scaleX = 1024;
	int scaleY = 1024;
	int flags;
	// state stack for save() / restore()
	final Graphics[] savedGraphics = new Graphics[32];
	/**
	 * Seven values per level in the order offx, offy, tint, rotation, scaleX, scaleY, flags.
	 */
	final int[][] savedState = new int[32][7];
	/**
	 * Number of saved levels and the next free index; more than 32 nested saves, or a restore at
	 * depth 0, throws ArrayIndexOutOfBoundsException.
	 */
	int depth;
	// offscreen buffers are opaque mutable images, cleared to this colour, which is drawn as transparent
	static final int KEY = 0xFF00FF;
	
	// transform bits: 1 = horizontal flip, 2 = vertical flip, 4 / 8 / 16 = rotation by 270 / 180 / 90 degrees
	public final void drawFrame( final Object[] slot, int x, int y, final int transform, final int alpha ) {
        final Image image = GameMidlet.getImage( slot );

		x += offx;
		y += offy;
        
        // For clipped slots, drawing is limited to the buffer's width and height, which can be
        // smaller than the image.
        final boolean clipped = GameMidlet.hasClip( slot );
      
        int oldClipX = 0, oldClipY = 0, oldClipW = 0, oldClipH = 0;

		if (clipped) {        
            oldClipX = g.getClipX();
            oldClipY = g.getClipY();
            oldClipW = g.getClipWidth();
            oldClipH = g.getClipHeight();
            
            int newClipW, newClipH;
            
            // Bits 4 and 16 turn the frame by 270 or 90 degrees, so the clip swaps sides: a 30 x
            // 20 buffer gives a 20-wide, 30-tall clip.
            if ((transform & 0x04) != 0 || (transform & 0x10) != 0) {
            	newClipW = GameMidlet.getBufferHeight( slot );
            	newClipH = GameMidlet.getBufferWidth( slot );
            } else {
            	newClipW = GameMidlet.getBufferWidth( slot );
            	newClipH = GameMidlet.getBufferHeight( slot );
            }
            
            // A frame wholly outside the current clip returns before the clip is changed, so
            // nothing needs restoring.
            if (x + newClipW <= oldClipX || y + newClipH <= oldClipY || x >= oldClipX + oldClipW || y >= oldClipY + oldClipH) {
            	// Fully outside of clip region
            	return;
            }
            
            // clipRect intersects with the old clip, which is put back at the end.
            this.g.clipRect( x, y, newClipW, newClipH );
        }     
    
        if (transform == 0) {
			this.g.drawImage( image, x, y, Graphics.LEFT | Graphics.TOP );
        } else {
	        int dtrans = 0;
			if ((transform & 0x01) != 0) {
				dtrans |= DirectGraphics.FLIP_HORIZONTAL;
			}
			if ((transform & 0x02) != 0) {
				dtrans |= DirectGraphics.FLIP_VERTICAL;
			}
			// Only one rotation is applied: bit 4 wins over 8, and 8 over 16.
			if ((transform & 0x04) != 0) {
				dtrans |= DirectGraphics.ROTATE_270;
			} else if ((transform & 0x08) != 0) {
				dtrans |= DirectGraphics.ROTATE_180;
			} else if ((transform & 0x10) != 0) {
				dtrans |= DirectGraphics.ROTATE_90;
			}

			if (clipped) {
				// A flip moves the image's area beyond the buffer to the left or top, so the draw
				// point shifts back by it: a 64-pixel image with a 40-pixel buffer moves x left by
				// 24, keeping the visible 40 columns at the requested x.
				if ((transform & 0x01) != 0) {
					x -= image.getWidth() - (0 + GameMidlet.getBufferWidth( slot ));
				}
	            if ((transform & 0x02) != 0) {
					y -= image.getHeight() - (0 + GameMidlet.getBufferHeight( slot ));
				}
	        }

            // Nokia's drawImage applies the combined flip and rotation bits.
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, Graphics.LEFT | Graphics.TOP, dtrans);
        }
		
        if (clipped) g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
	}
	
	
	public final void setColor( final int c ) {
		g.setColor( c );
	}
	
	
	public final void setOffset( final int x, final int y ) {
		offx = x;
		offy = y;
	}
	
	public final void fillRect( int x, int y, int w, int h ) {
		x += offx;
		y += offy;
		g.fillRect( x, y, w, h );
	}

	public final void drawRect( int x, int y, int w, int h ) {
		x += offx;
		y += offy;
		g.drawRect( x, y, w, h );
	}
	
	
	public final void setClip( int x, int y, int w, int h ) {
		g.setClip( x, y, w, h );
	}

	
	public final void bindGraphics( final Graphics g ) {
		this.g = g;
	}

	public final void setGraphics( final Graphics g ) {
		this.g = g;
	}

	public final Graphics getGraphics() {
		return g;
	}

	public final void setOrigin( final int x, final int y ) {
		setOffset( x, y );
	}

	public final int getOriginX() {
		return offx;
	}

	public final int getOriginY() {
		return offy;
	}

	public final void setRGBColor( final int rgb ) {
		setColor( rgb );
	}

	public final void setARGBColor( final int argb ) {
		setColor( argb );
	}

	public final void strokeRect( final int x, final int y, final int w, final int h ) {
		drawRect( x, y, w, h );
	}

	public final void drawLine( final int x1, final int y1, final int x2, final int y2 ) {
		g.drawLine( x1 + offx, y1 + offy, x2 + offx, y2 + offy );
	}

	public final void fillOval( final int x, final int y, final int w, final int h ) {
		// A 0 to 360 degree arc fills the whole ellipse inside the w x h box.
		g.fillArc( x + offx, y + offy, w, h, 0, 360 );
	}

	public final void fillEllipse( final int x, final int y, final int w, final int h ) {
		fillOval( x, y, w, h );
	}

	// clip calls take absolute coordinates: the origin is not added
	public final void setClipRange( final int x, final int y, final int w, final int h ) {
		setClip( x, y, w, h );
	}

	public final int getClipX() {
		return g.getClipX();
	}

	public final int getClipY() {
		return g.getClipY();
	}

	public final int getClipWidth() {
		return g.getClipWidth();
	}

	public final int getClipHeight() {
		return g.getClipHeight();
	}

	// draws an image slot at x, y from the origin; flip bits 1 = horizontal, 2 = vertical; anchor is always TOP | LEFT
	public final void drawImage( final Object[] slot, final int x, final int y, final int flip, final int anchor ) {
		Object[] d = slot;
		if (GameMidlet.isMutable( slot )) {
			final int w = GameMidlet.getBufferWidth( slot );
			final int h = GameMidlet.getBufferHeight( slot );
			// One int per pixel: a 16 x 16 buffer needs 256.
			final int[] rgb = new int[w * h];
			GameMidlet.readPixels( slot, rgb, 0, w, 0, 0, w, h );
			for (int i = rgb.length; --i >= 0; ) {
				// Only the RGB bits are compared, and matching pixels become 0, fully transparent.
				if ((rgb[i] & 0xFFFFFF) == KEY) rgb[i] = 0;
			}
			// The new image goes into a fresh five-element slot rather than into the caller's
			// slot.
			d = new Object[5];
			GameMidlet.setImage( d, Image.createRGBImage( rgb, w, h, true ) );
		}
		// The top byte of the tint is passed as alpha: the neutral 0xFF808080 gives 255.
		drawFrame( d, x, y, flip, tint >>> 24 );
	}

	public final void setTint( final int argb ) {
		tint = argb;
	}

	public final int getTint() {
		return tint;
	}

	public final void setRotation( final int r ) {
		rotation = r;
	}

	public final int getRotation() {
		return rotation;
	}

	public final void setScale( final int sx, final int sy ) {
		scaleX = sx;
		scaleY = sy;
	}

	public final int getScaleX() {
		return scaleX;
	}

	public final int getScaleY() {
		return scaleY;
	}

	public final int getRenderFlags() {
		return flags;
	}

	public final void setRenderFlags( final int f ) {
		flags = f;
	}

	public final void setRenderFlag( final int flag, final boolean on ) {
		// Sets or clears only the given bits: flags 5 with flag 4 turned off become 1.
		if (on) flags |= flag;
		else flags &= ~flag;
	}

	// back to identity: neutral tint, no rotation, scale 1024, no flags
	public final void resetState() {
		tint = -8355712;
		rotation = 0;
		scaleX = 1024;
		scaleY = 1024;
		flags = 0;
	}

	// only the direct path: no blend, alpha or transform modes
	public final int getBlendMode() {
		return 0;
	}

	public final int getAlphaMode() {
		return 0;
	}

	public final int getTransformMode() {
		return 0;
	}

	public final void save() {
		savedGraphics[depth] = g;
		// Stores at the current depth, then increments it.
		final int[] s = savedState[depth++];
		s[0] = offx;
		s[1] = offy;
		s[2] = tint;
		s[3] = rotation;
		s[4] = scaleX;
		s[5] = scaleY;
		s[6] = flags;
	}

	public final void restore() {
		// Pre-decrement reads the most recent level; that Graphics entry is nulled once g is taken
		// from it.
		final int[] s = savedState[--depth];
		g = savedGraphics[depth];
		savedGraphics[depth] = null;
		offx = s[0];
		offy = s[1];
		tint = s[2];
		rotation = s[3];
		scaleX = s[4];
		scaleY = s[5];
		flags = s[6];
	}

	// frames are not cached: every draw renders the buffer again
	public final boolean reuseBuffer( final Object[] slot ) {
		return false;
	}

	// render target := the slot's image, limited to w x h
	public final void beginBuffer( final Object[] slot, final int w, final int h ) {
		// Only sets the clip; the buffer keeps its old contents.
		g = GameMidlet.getGraphics( slot );
		g.setClip( 0, 0, w, h );
	}

	// render target := the slot's image, cleared to the transparent key colour
	public final void clearBuffer( final Object[] slot ) {
		g = GameMidlet.getGraphics( slot );
		// Fills the whole buffer with KEY, which drawImage later makes transparent.
		g.setColor( KEY );
		g.fillRect( 0, 0, GameMidlet.getBufferWidth( slot ), GameMidlet.getBufferHeight( slot ) );
	}
}

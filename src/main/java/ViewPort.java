import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ViewPort {

	
	Graphics g;
	int offx;
	int offy;
	
	// transform bits: 1 = horizontal flip, 2 = vertical flip, 4 / 8 / 16 = rotation by 270 / 180 / 90 degrees
	public final void drawFrame( final Drawable d, int x, int y, final int transform, final int alpha ) {
        final Image image = d.image;

		x += offx;
		y += offy;
        
        final boolean clipped = d.needsClip();
      
        int oldClipX = 0, oldClipY = 0, oldClipW = 0, oldClipH = 0;

		if (clipped) {        
            oldClipX = g.getClipX();
            oldClipY = g.getClipY();
            oldClipW = g.getClipWidth();
            oldClipH = g.getClipHeight();
            
            int newClipW, newClipH;
            
            // A 90 or 270 degree rotation swaps width and height of the drawn area.
            if ((transform & 0x04) != 0 || (transform & 0x10) != 0) {
            	newClipW = d.height;
            	newClipH = d.width;
            } else {
            	newClipW = d.width;
            	newClipH = d.height;
            }
            
            if (x + newClipW <= oldClipX || y + newClipH <= oldClipY || x >= oldClipX + oldClipW || y >= oldClipY + oldClipH) {
            	// Fully outside of clip region
            	return;
            }
            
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
			if ((transform & 0x04) != 0) {
				dtrans |= DirectGraphics.ROTATE_270;
			} else if ((transform & 0x08) != 0) {
				dtrans |= DirectGraphics.ROTATE_180;
			} else if ((transform & 0x10) != 0) {
				dtrans |= DirectGraphics.ROTATE_90;
			}

			// When flipped, the image is shifted so the visible part matching the clipped size
			// stays at x, y rather than the far end of the image.
			if (clipped) {
				if ((transform & 0x01) != 0) {
					x -= image.getWidth() - (0 + d.width);
				}
	            if ((transform & 0x02) != 0) {
					y -= image.getHeight() - (0 + d.height);
				}
	        }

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
}

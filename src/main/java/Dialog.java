/*
 * Shows a centred box, framed by nine tiled sprites around a one-item text menu, that grows in and
 * out through a progress counter. The constructor loads the sprites and builds the menu. It takes
 * the menu text from the tutorial flags or from textId, and when h is -1 it measures the height
 * from the menu. update moves the state from 1 (opening) to 2 (open) to 3 (closing) to 0
 * (finished) as progress climbs to 300 and falls back to 0. paint draws the frame once progress
 * reaches 75 but draws the menu and message only in state 2, and onKey reacts only in state 2,
 * where close or certain keys start the closing phase.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Dialog {
    private int width;
    private int height;
    private int top;
    /**
     * Phase: 1 opening, 2 open, 3 closing, 0 finished.
     */
    private int state;
    /**
     * Animation counter kept within 0..300, where 300 means fully open.
     */
    private int progress;
    /**
     * Sums delta while in state 2.
     */
    private int timer;
    private Menu menu;



    /**
     * Sprite resource ids; paint uses index 8 as the fill tile, 0 and 4 as top and bottom edges, 6
     * and 2 as left and right edges, and 7, 1, 3, 5 as the top-left, top-right, bottom-right and
     * bottom-left corners.
     */
    private static int[] spriteIds = {
        65590, 65592, 65589, 65595,
        65598, 65594, 65605, 65596, 65593,
    };
    private Sprite2[] sprites;
    private boolean showMessage;
    private String[] messageLines;
    
    Dialog( int w, int h, int iid1, int iid2, int textId, String[] textArgs ) {
        width = w;
        height = h;
        progress = 0;
        state = 1;
        menu = null;
        showMessage = false;
        
        sprites = new Sprite2[ spriteIds.length ];
        for (int idx = 0; idx < sprites.length; idx++) {
        	sprites[idx] = Frames.loadSprite(spriteIds[idx]);
        }
        // Centres the box vertically: screen height 320 and height 100 give top 110. When h is -1
        // this is recomputed below from the measured height.
        top = ( Renderer.getScreenHeight() - height ) >> 1;

        menu = new Menu();
        menu.setLayout( 1, 4, 3 );
        menu.setStyle( 2 );
        menu.setFonts( GameScreen.primaryFont, GameScreen.secondaryFont, null );
        
        String text;
        
        if ( Flags.useTutorial ) {
            if ( Flags.tutorialStep == 1 ) {
                // Joins the four tutorial strings with a two-character backslash-n sequence, not a
                // newline character.
                text = Renderer.getString( 57 ) + "\\" + 'n' + Renderer.getString( 56 ) + "\\" + 'n' +
                              Renderer.getString( 55 ) + "\\" + 'n' + Renderer.getString( 54 );
            } else {
                text = Renderer.getString( 53 );
            }
            menu.addItem( 0, 1, text, null, -1 );
        } else {
        	text = "";
        	// A textId of -1 leaves the item text empty; textArgs, when given, are substituted by
        	// Renderer.format.
        	if (textId != -1) {
	        	if (textArgs != null) {
	            	text = Renderer.format( Renderer.getString( textId ), textArgs );
	            } else {
	            	text = Renderer.getString( textId );
	            }
	        }
        	menu.addItem( 0, 1, text, null, -1 );
        }

        int measured = h;

        // An h of -1 asks for an automatic height: the menu is measured at width w with at most
        // 90% of the screen height, e.g. 288 on a 320-pixel screen, and the box takes that height.
        if ( h == -1 ) {
            measured = menu.measure( w, Renderer.getScreenHeight() * 90 / 100 );
            menu.setPosition( w, measured, false );
            height = measured;
            top = ( Renderer.getScreenHeight() - height ) >> 1;
        } else {
            menu.setPosition( w, measured, false );
        }

        menu.layout();
     }

	 public final void close() {
		 setState(3);
	 }
    
    public final void paint( Graphics g ) {
        int screenWidth = Renderer.getScreenWidth();
        Renderer.getScreenHeight();

        // Nothing is drawn below 75, so the box pops in after 75 units of opening and vanishes
        // once closing drops it below 75.
        if ( progress < 75 ) {
            return;
        }

{
    int screenW = Renderer.getScreenWidth();
    int screenH = Renderer.getScreenHeight();
    int boxWidth = width;
    int boxHeight = height;
    // Since progress is at least 75 here, the product is never below a positive box size, so min
    // yields the full width and height.
    int drawWidth = Math.min(boxWidth, boxWidth * Math.abs(progress));
    int drawHeight = Math.min(boxHeight, boxHeight * Math.abs(progress));
    int x = (screenW >> 1) - (drawWidth >> 1);
    int y = top;
    // Fill tiles step by the tile size and can overrun the box, so they are clipped to it.
    g.setClip(x, y, drawWidth, drawHeight);

    for (int yTile = y; yTile < y + drawHeight; yTile += sprites[8].getHeight()) {
        for (int xTile = x; xTile < x + drawWidth; xTile += sprites[8].getWidth()) {
            sprites[8].paint(g, xTile, yTile);
        }
    }

    // Top and bottom edges are clipped to the box width only, so they can extend above and below
    // the box lines.
    g.setClip(x, 0, drawWidth, screenH);

    for (int xTile = x; xTile < x + drawWidth; xTile += sprites[0].getWidth()) {
        sprites[0].paint(g, xTile, y);
        sprites[4].paint(g, xTile, y + drawHeight);
    }

    // Left and right edges are clipped to the box height only.
    g.setClip(0, y, screenW, drawHeight);

    for (int yTile = y; yTile < y + drawHeight; yTile += sprites[2].getHeight()) {
        sprites[2].paint(g, x + drawWidth, yTile);
        sprites[6].paint(g, x, yTile);
    }

    // Corners are drawn with the whole screen as the clip.
    g.setClip(0, 0, screenW, screenH);
    sprites[1].paint(g, x + drawWidth, y);
    sprites[3].paint(g, x + drawWidth, y + drawHeight);
    sprites[5].paint(g, x, y + drawHeight);
    sprites[7].paint(g, x, y);
}



        if ( menu != null ) {
        	// The menu and message appear only when fully open, not while growing or shrinking.
        	if (state == 2) {
        		menu.paint( g, screenWidth / 2 - width / 2, top );
        	}
        	
        }

        if ( showMessage ) {
        	if (state == 2) {
	            int areaWidth = 200;
	            int areaHeight = 25;
	            String[] lines = messageLines;
	            BitmapFont font = GameScreen.secondaryFont;
	            int textX = ( Renderer.getScreenWidth() >> 1 ) - ( areaWidth >> 1 );
	            // Starts one line above the vertical middle, then centres the lines in a 25-pixel
	            // area: top 110, height 100, line height 10 and two lines give 150 + (25 - 20) / 2
	            // = 152, so the lines sit at 152 and 162.
	            int textY = top + ( height >> 1 ) - GameScreen.secondaryFont.getLineHeight();

	            textY += ( areaHeight - font.getLineHeight() * ( lines.length ) ) >> 1;
	            for ( int line = 0; line < lines.length; line++ ) {
	                RenderUtil.drawText( g, lines[line], font, textX, textY + line * font.getLineHeight(), areaWidth, areaHeight, Graphics.HCENTER | Graphics.TOP );
	            }
            }
        }
    }

    public final void update( final int delta ) {
        switch ( state ) {
            case 1:
                // Overshoot is clamped, so the equality test still fires: progress 290 plus delta
                // 20 becomes 300 and the dialog opens.
                progress += delta;
                progress = Math.min(progress, 300);
                if ( progress == 300 )
                    setState( 2 );
                break;

            case 2:
                timer += delta;
                if ( menu != null )
                    menu.update( delta );

                break;

            case 3:
                // Clamped at 0 in the same way, where state 0 marks the dialog finished.
                progress -= delta;
                progress = Math.max(progress, 0);
                if ( progress == 0 )
                    setState(0);
                break;
        }
    }

    /**
     * Keys are only handled while open. Mapped key KEY_NUM5 closes the dialog on event type 0 only;
     * other keys go to the menu. Event type 3 closes it for key codes 1 and 15.
     */
    public final void onKey(final int keyCode, final int keyEventType) {
        if ( state != 2 ) {
            return;
        }

        switch ( keyEventType ) {
            case 0:
            case 1:
                switch ( Renderer.mapKey( keyCode ) ) {
                    case Canvas.KEY_NUM5:
                    	// A KEY_NUM5 press (type 0) breaks out to close the dialog; type 1 for
                    	// that key is ignored.
                    	if (keyEventType == 0) break;
                    	return;
                    	
                    default:
                        if ( menu != null ) {
                            menu.onKey( keyCode, keyEventType );
                        }
                        return;
                }
                // Reached only from the KEY_NUM5 press.
                break;
            case 3:
                if ( keyCode != 1 && keyCode != 15 )
                    return;
                break;
            default:
                return;
        }

        setState(3);
    }

    public final void setMessage(final int aid) {
        showMessage = true;
        // Menu.wrapFont is set to the font paint draws with before string 87 is wrapped to the
        // 200-pixel width paint uses.
        String text = Renderer.getString( 87 );
        Menu.wrapFont = GameScreen.secondaryFont;
        messageLines = Menu.wrap( text, 200, 0, 0 );
    }

    private void setState(int newState) {
        // Entering state 2 pins progress at the full-open value 300, from which closing counts
        // down.
        if (newState == 2) {
        	progress = 300;
        }
        state = newState;
    }

    /**
     * Callers can watch for 0, which follows the closing animation.
     */
    public final int getState() {
        return state;
    }

}

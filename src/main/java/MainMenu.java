/*
 * Builds one paged menu per non-null key, plus shared no-link and error pages, and keeps them in
 * static fields. buildMenu first resolves string and image ids into per-entry arrays. It then
 * counts the non-null keys, compacts them into links and builds pageMenus in the same order. When
 * there is more than one page, each page is narrowed to leave room for arrow images. run executes
 * Checker.check on checkValue and records -1 in checkResult when it fails; as a Runnable it can be
 * handed to a Thread.
 */
import javax.microedition.lcdui.Image;

public final class MainMenu implements Runnable {
	
    static Menu menu;
    static Menu noLinkPage;
    /**
     * One menu per non-null key, indexed like links.
     */
    static Menu[] pageMenus;
    static String checkValue;

    static int pageIndex;

    /**
     * Set to -1 by run when the check fails.
     */
    static int checkResult;
    static int scrollOffset;
    public static int selection;
    static String[] links;
    static Menu errorPage;
    static Image rightArrowImage;
    static Image leftArrowImage;

    static int openCommand;

    static int[][] table;
    static int pageCount;

    public final void run() {
        if ( !Checker.check( checkValue ) ) {
            checkResult = -1;
        }
    }

    public static void buildMenu( final int[] titleIds, final int[] iconIds, final int[] textIds, final int[] imageIds, final String[] keys, final int selected, final int mode ) {
    	String[] titles = new String[keys.length];
    	Image[] icons = new Image[keys.length];
    	String[] texts = new String[keys.length];
    	Image[] images = new Image[keys.length];
        // Entries are filled only up to titleIds.length, so the other id arrays must be at least
        // that long and keys no shorter; a key beyond that count yields a page with no title,
        // icon, text or image.
        int count = titleIds.length;
        for ( int j = 0; j < count; j++ ) {
            titles[j] = Renderer.getString( titleIds[j] );
            icons[j] = Renderer.loadImage( iconIds[j] );
            texts[j] = Renderer.getString( textIds[j] );
            images[j] = Renderer.loadImage( imageIds[j] );
        }


        MainMenu.links = keys;
        MainMenu.pageCount = 0;
        // Counts pages: keys {"a", null, "b"} give pageCount 2, links {"a", "b"}, and pages built
        // from entries 0 and 2.
        for ( int idx = 0; idx < keys.length; idx++ )
            if ( keys[idx] != null )
                MainMenu.pageCount++;

        MainMenu.openCommand = 34;

        int arrowsWidth = 0;
        if ( MainMenu.pageCount > 1 ) {
            MainMenu.leftArrowImage = Renderer.loadImage( 65543 );
            MainMenu.rightArrowImage = Renderer.loadImage( 65544 );
            // Leaves room for both arrows plus 10 pixels: two 8-pixel arrows on a 240-pixel screen
            // leave pages 214 wide.
            arrowsWidth = MainMenu.leftArrowImage.getWidth() + MainMenu.rightArrowImage.getWidth() + 10;
        }

        MainMenu.links = new String[MainMenu.pageCount];
        MainMenu.pageMenus = new Menu[MainMenu.pageCount];
        
        // n indexes the compacted arrays while idx walks the original entries.
        int n = 0;
        for ( int idx = 0; idx < keys.length; idx++ ) {
            if ( keys[idx] == null ) {
                continue;
            }
            MainMenu.links[n] = keys[idx];
            Image icon = null;

            int imageCount; // The number of images


            if ( icons[idx] != null ) {
            	icon = icons[idx];
            }

            String title = null;
            if ( titles[idx] != null ) {
                title = titles[idx];

            }

            Image image = null;
            // Passed to setLayout as the image count, 1 only when the entry has an image.
            imageCount = 0;

            if ( images[idx] != null ) {
            	image = images[idx];
                imageCount = 1;

            }

            String text = null;
            if ( texts[idx] != null ) {
                // Body text gets suffix string 2 appended.
                text = new StringBuffer().append( texts[idx] ).append( Renderer.getSuffix( 2 ) ).toString();
            }

            MainMenu.pageMenus[n] = new Menu();
            MainMenu.pageMenus[n].setLayout( 1, 2, imageCount );
            MainMenu.pageMenus[n].setHeader( title, icon, 1 );


            // With an image, cell 0 holds the image and the text moves to cell 1; otherwise the
            // text is cell 0.
            if ( image != null ) {
                MainMenu.pageMenus[n].addItem( 0, 1, null, new Image[] { image }, 0 );
                MainMenu.pageMenus[n].addItem( 1, 1, text, null, 0 );

            } else {
                MainMenu.pageMenus[n].addItem( 0, 1, text, null, 0 );
            }

            // Both cell modes are set in either branch.
            MainMenu.pageMenus[n].cellModes[0] = 0x22;
            MainMenu.pageMenus[n].cellModes[1] = 5;

            MainMenu.pageMenus[n].setPosition( Renderer.getScreenWidth() - arrowsWidth, Renderer.getScreenHeight(), false );
            n++;
        }

        // The no-link and error menus share one header string and fill the whole screen.
        String header = Renderer.getString( 97 );

        MainMenu.noLinkPage = new Menu();
        MainMenu.noLinkPage.setLayout( 1, 1, 0 );
        MainMenu.noLinkPage.setHeader( header, null, 1 );

        // The two full-screen pages differ only in body string, 106 versus 107.
        MainMenu.noLinkPage.addItem( 0, 1, Renderer.getString( 106 ), null, 0 );

        MainMenu.noLinkPage.cellModes[0] = 1;
        MainMenu.noLinkPage.setPosition( Renderer.getScreenWidth(), Renderer.getScreenHeight(), false );

        MainMenu.errorPage = new Menu();
        MainMenu.errorPage.setLayout( 1, 1, 0 );
        MainMenu.errorPage.setHeader( header, null, 1 );

        MainMenu.errorPage.addItem( 0, 1, Renderer.getString( 107 ), null, 0 );

        MainMenu.errorPage.cellModes[0] = 1;
        MainMenu.errorPage.setPosition( Renderer.getScreenWidth(), Renderer.getScreenHeight(), false );
    }
}

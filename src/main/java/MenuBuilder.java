import javax.microedition.lcdui.Image;

/**
 * Builds the menu panels.
 */
public final class MenuBuilder implements Runnable {

    static String url;

    /**
     * Passes the url to the platform; sets status to -1 on failure.
     */
    public final void run() {
        if (!Platform.request(url))
            status = -1; // error
    }

    static String[] links;
    public static int frameCount;
    static int tickCount;
    static int status;
    static int counter;

    static Object[][] menus;
    static Object[] items;

    static Object[] noLinkPage;
    static Object[] errorPage;
    static Image leftIcon;
    static Image rightIcon;
    static int itemCount;
    static int openCommand;
    static int[][] textIds;

    /**
     * Initializes the menu system using provided data arrays.
     *
     * @param textIds     array of text string IDs
     * @param iconIds     corresponding icon IDs
     * @param altTextIds  alternate text IDs (secondary level)
     * @param altIconIds  alternate icons
     * @param primaryData main menu item links/data
     * @param fileIndex   unused
     * @param packIndex   unused
     */
    public static void initMenu(int[] textIds, int[] iconIds, int[] altTextIds, int[] altIconIds,
            String[] primaryData, int fileIndex, int packIndex) {
        // All four id arrays are indexed by textIds.length, so they must be at least that long.
        int rowCount = textIds.length;
        String[] resolvedTexts = new String[rowCount];
        Image[] resolvedIcons = new Image[rowCount];
        String[] resolvedAltTexts = new String[rowCount];
        Image[] resolvedAltIcons = new Image[rowCount];

        // Load all labels and icons
        for (int i = 0; i < rowCount; ++i) {
            resolvedTexts[i] = Game.getText(textIds[i]);
            resolvedIcons[i] = Game.getImage(iconIds[i]);
            resolvedAltTexts[i] = Game.getText(altTextIds[i]);
            resolvedAltIcons[i] = Game.getImage(altIconIds[i]);
        }

        links = primaryData;

        // Count how many non-null entries exist
        itemCount = 0;
        for (int i = 0; i < primaryData.length; ++i) {
            if (primaryData[i] != null)
                ++itemCount;
        }

        openCommand = 34;
        int layoutOffset = 0;

        // If more than one item, show navigation arrows and compute layout width
        if (itemCount > 1) {
            leftIcon = Game.getImage(65546);
            rightIcon = Game.getImage(65547);
            // Arrows take width only when there is more than one item; 10 pixels add spacing.
            layoutOffset += leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        int itemIndex = 0;
        // Replaces the links just set, keeping only the non-null entries in their order.
        MenuBuilder.links = new String[itemCount];
        menus = new Object[itemCount][];

        // Loop through each labeled entry and create a styled menu item
        for (int i = 0; i < primaryData.length; ++i) {
            if (primaryData[i] == null)
                continue;

            MenuBuilder.links[itemIndex] = primaryData[i];

            // Resolve visual and text parts
            Image mainIcon = (resolvedIcons[i] != null) ? resolvedIcons[i] : null;
            String mainText = (resolvedTexts[i] != null) ? resolvedTexts[i] : null;
            Image extraImage = null;
            String extraLabel = null;
            int hasExtraImage = 0;

            if (resolvedAltIcons[i] != null) {
                extraImage = resolvedAltIcons[i];
                hasExtraImage = 1;
            }

            if (resolvedAltTexts[i] != null) {
                // The alternate text gets a symbol appended before it is placed.
                extraLabel = resolvedAltTexts[i] + Game.getSymbol(2);
            }

            // Build the menu object
            Object[] item = new Object[31];
            Game.initPanel(item);

            // The extra column is used only when an alternate icon exists, which then moves the
            // text to cell 1.
            Game.configurePanel(item, 1, 2, hasExtraImage);
            Game.setHeader(item, mainText, mainIcon, 1);

            if (extraImage != null) {
                Game.setCell(item, 0, 1, null, new Image[] { extraImage }, 0);
                Game.setCell(item, 1, 1, extraLabel, null, 0);
            } else {
                Game.setCell(item, 0, 1, extraLabel, null, 0);
            }

            ((int[]) item[4])[0] = openCommand;
            ((int[]) item[4])[1] = 5;
            // Every item is laid out narrower by the arrow width so the arrows fit beside it.
            Game.layoutPanel(item, Game.screenWidth() - layoutOffset, Game.screenHeight(), false);

            menus[itemIndex++] = item;
        }

        String header = Game.getText(222);

        // The no-link and error panels share one title and differ only in their body text.
        noLinkPage = new Object[31];
        Game.initPanel(noLinkPage);
        Game.configurePanel(noLinkPage, 1, 1, 0);
        Game.setHeader(noLinkPage, header, null, 1);
        Game.setCell(noLinkPage, 0, 1, Game.getText(231), null, 0);
        ((int[]) noLinkPage[4])[0] = 1;
        Game.layoutPanel(noLinkPage, Game.screenWidth(), Game.screenHeight(), false);

        errorPage = new Object[31];
        Game.initPanel(errorPage);
        Game.configurePanel(errorPage, 1, 1, 0);
        Game.setHeader(errorPage, header, null, 1);
        Game.setCell(errorPage, 0, 1, Game.getText(232), null, 0);
        ((int[]) errorPage[4])[0] = 1;
        Game.layoutPanel(errorPage, Game.screenWidth(), Game.screenHeight(), false);
    }

}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller: each public callback switches on a screen or item id, and several of them
 * share static state with other classes, so the same id must keep its meaning in every method
 * here.
 */
public final class GameScreen {

    /**
     * Size of levelStates; the save record writes one int per level, so changing it makes existing
     * saves read out of step.
     */
    private static final int MAX_LEVELS = 20;  // Número máximo de niveles
    private static final int LEVEL_LOCKED = 2; // Nivel bloqueado

    private GameState gameState;
    private Animation topLayer;
    private Animation bottomLayer;
    public static Animation[] animations;
    private boolean backPressed;
    private ItemGroup menu;
    private int item_event;
    private boolean dirty;
    private int currentScreen = -1;
    private boolean tutorialShown;
    private boolean settingsFlag;
    private int lastScreen;
    // Secuencia de teclas (2, 4, 4, 8, 6) que activa el truco
    private static final int[] CHEAT_SEQUENCE = {50, 52, 52, 56, 54};
    /**
     * Once set it stays set for the session; saveGameData returns early while it is true, and
     * score insertion is skipped.
     */
    public static boolean cheatActivated;
    private int[] keyHistory;
    private int keyCount;
    private static boolean resumeFlag;
    private ItemGroup overlay;
    private int overlay_timer;
    private boolean hasLinks;
    private boolean infoPanelDone = false;
    private BoardView boardView;
    private InfoPanel infoPanel;
    private boolean suppressInput;
    private boolean hasSoftKeys;
    private boolean canContinue;
    private boolean skipNextKey;
    private static TextStyle smallFont;
    public static TextStyle primaryStyle;
    public static TextStyle secondaryStyle;
    private TextStyle accentStyle;
    public static TextStyle defaultStyle;
    private boolean accentLoaded;
    private int deferredSelection = -1;
    public static boolean redrawNeeded;
    private boolean altScreenActive;
    private Device scoreTracker;
    public static int selectedIndexGlobal;
    public static int[] levelStates;
    public static boolean classicMode;
    private int flagMask;
    private int releasedKey = -1;
    private static boolean endRequested;
    private static boolean restoreSelection;
    private Animation detailLayer;
    private boolean detailStartPending;

    /**
     * Order matters: levelStates must be allocated and set to its defaults before loadGameData,
     * which overwrites it only when a record exists.
     */
    public GameScreen(DCChivo arg0, TextStyle arg1, TextStyle arg2,
                      TextStyle arg3) {
        gameState = new GameState();
        scoreTracker = new Device();
        altScreenActive = false;
        levelStates = new int[MAX_LEVELS];
        defaultStyle = arg3;
        primaryStyle = arg1;
        secondaryStyle = arg2;
        hasLinks = GameApi.getAppProperty(5) != null;
        boardView = GameApi.getBoardView();
        canContinue = boardView.hasOption(2);
        infoPanel = GameApi.getInfoPanel();
        infoPanelDone = infoPanel.getState() == 4;
        hasSoftKeys = infoPanel.hasOption(2);
        try {
            // A failure here leaves smallFont null, and addCommandItem later hands it to setFonts
            // as is.
            smallFont = new TextStyle(Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException ex) {
            // Custom font loading failed; smallFont remains null.
        }
        currentScreen = -1;
        // Inicializar array de estados: nivel 0 abierto, resto bloqueados
        if (levelStates.length > 0) {
            // Level 0 always starts open; every other level starts at LEVEL_LOCKED until unlocked
            // or loaded.
            levelStates[0] = 0;
            if (levelStates.length > 1) {
                for (int i = 1; i < MAX_LEVELS; i++) {
                    levelStates[i] = LEVEL_LOCKED;
                }
            }
        }

        // Intentar cargar datos existentes (puede sobreescribir valores 
        // si hay save)
        loadGameData();

        SettingsStore dataInputStream;
        // A missing settings record keeps settingsFlag false; a truncated one is ignored through
        // the EOFException.
        if ((dataInputStream = GameApi.loadRecord("settings")) != null) {
            try {
                settingsFlag = dataInputStream.readBoolean();
            } catch (EOFException exception) {
            }
        }
        redrawNeeded = false;
    }

    /**
     * Resetting currentScreen to -1 makes the next switchMode restart the music even when the
     * track is unchanged.
     */
    public final void markDirty() {
        dirty = true;
        currentScreen = -1;
    }

    /**
     * Per-tick update for the screen arg0 with arg1 elapsed milliseconds. Returns -1 to stay, -2
     * or -3 to leave the screen, and 11, 12 or 13 for game outcomes.
     */
    public final int handleKey(int arg0, int arg1) {
        // A mode change noted in onScreenChanged is applied here on the next tick, outside the
        // callback.
        if (redrawNeeded) {
            switchMode(item_event);
            redrawNeeded = false;
        }
        if (!suppressInput) {
            AdController.refresh = true;
        }
        // skipKey makes exactly one tick return 0 without advancing time or updating any screen.
        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }
        SpriteRenderer.time += arg1;
        if (dirty) {
            // While the game is in states 1 to 3 the dirty flag is cleared without touching the
            // music.
            if ((GameState.state == 3 ||
                    GameState.state == 1
                    || GameState.state == 2)) {
                dirty = false;
            } else {
                dirty = false;
                // For the game screen a dirty flag ends the tick with 11 at once instead of
                // switching the track.
                if (arg0 == 32) {
                    return 11;
                }
                switchMode(arg0);
            }
        }

        switch (arg0) {
            case 0:
            case 41:
            case 42:
                if (resumeFlag) {
                    resumeFlag = false;
                }
                break;
            case 15: {
                int i = 0;
                // Maps each level state to its menu marker: LEVEL_LOCKED shows 1, states 0 and 3
                // show 0, and any other value leaves the marker unchanged.
                while (i < menu.itemCount) {

                    if (levelStates[i] == LEVEL_LOCKED) {
                        menu.selected[i] = 1;
                    } else if (levelStates[i] == 0 || levelStates[i] == 3) {
                        menu.selected[i] = 0;
                    }
                    if (i == GameState.level) {
                        // Only after onScreenChanged set restoreSelection does the cursor jump
                        // back to the current level.
                        if (restoreSelection) {
                            menu.select(i);
                            selectedIndexGlobal = i;
                        }
                    }
                    i++;
                }
                break;
            }
            case 24:
                // Runs until the animation ends or a back/action press, then returns -2 and clears
                // backPressed for the next visit.
                if (!backPressed && !topLayer.isFinished()) {
                    topLayer.update(arg1);
                } else {
                    backPressed = false;
                    return -2;
                }
                break;
            case 25: {
                if (backPressed) {
                    return -2;
                }
                Animation animation;
                if ((animation = bottomLayer).isFinished()) {
                    return -2;
                }
                animation.update(arg1);
                break;
            }
            case 26:
                if (boardView.update(arg1) != 0) {
                    return -3;
                }
                break;
            case 27:
            case 28: {
                AdController.refresh = true;
                int i1 = 0;

                NavigationMenu.animTime += arg1;

                int exitCode;
                // Sin enlaces: salir inmediatamente
                if (NavigationMenu.links.length == 0) {
                    exitCode = 2;
                } else {
                    ItemGroup page = null;
                    // currentPage is either an index into pages or the marker -1 (error page) or
                    // -2 (no-link page).
                    if (NavigationMenu.currentPage >= 0) {
                        page = NavigationMenu.pages[
                                NavigationMenu.currentPage];
                    } else if (NavigationMenu.currentPage == -1) {
                        page = NavigationMenu.errorPage;
                    } else if (NavigationMenu.currentPage == -2) {
                        page = NavigationMenu.noLinkPage;
                    }

                    // The first tick on a new page only makes it active and resets it; update
                    // events are read from the next tick on.
                    if (NavigationMenu.activePage != null
                            && NavigationMenu.activePage == page) {
                        int[] event;
                        if ((event =
                                NavigationMenu.activePage.update(arg1)) != null) {
                            // Closing the no-link page returns to the page it was opened from;
                            // closing the error page leaves the link screen.
                            if (NavigationMenu.shownPage < 0) {
                                if (NavigationMenu.shownPage == -2) {
                                    NavigationMenu.currentPage =
                                            NavigationMenu.returnPage;
                                } else {
                                    i1 = 2;
                                }
                            } else if (event[1] ==
                                    NavigationMenu.selectCommand) {
                                NavigationMenu.currentLink =
                                        NavigationMenu.links[NavigationMenu.shownPage];

                                // A "nolink" entry shows the no-link page and remembers the page
                                // to return to.
                                if (NavigationMenu.currentLink.equals("nolink")) {
                                    NavigationMenu.returnPage =
                                            NavigationMenu.shownPage;
                                    NavigationMenu.currentPage = -2;
                                } else if (AdController.openUrl(
                                        NavigationMenu.currentLink)) {
                                    i1 = 1;
                                } else {
                                    NavigationMenu.currentPage = -1;
                                }
                            } else {
                                i1 = 2;
                            }
                        }
                    } else {
                        NavigationMenu.shownPage =
                                NavigationMenu.currentPage;

                        NavigationMenu.activePage = page;

                        page.reset();
                    }

                    // Salir de esta página de enlaces
                    if (i1 != 0) {
                        NavigationMenu.shownPage = 0;
                        NavigationMenu.currentPage = 0;

                        GameApi.flush();

                        NavigationMenu.activePage = null;
                        NavigationMenu.pages = null;
                        NavigationMenu.errorPage = null;
                        NavigationMenu.noLinkPage = null;
                        NavigationMenu.leftArrow = null;
                        NavigationMenu.rightArrow = null;
                    }
                    exitCode = i1;
                }

                if (exitCode != 0) {
                    // Remembers that the link page was left by opening a URL; switchMode and
                    // onScreenChanged then leave screen 28 alone.
                    tutorialShown = exitCode == 1;
                    return -3;
                }
                break;
            }
            case 29:
            case 30:
            case 31:
            case 34:
            case 35: {
                int i1;
                if ((i1 = infoPanel.update(arg1)) != 0) {
                    infoPanelDone = i1 == 4;
                    // Screen 31 leaves with -3 and the others with -2; a panel result of 4 marks
                    // the info panel as done.
                    return arg0 == 31 ? -3 : -2;
                }
                break;
            }
            case 32: {
                if (currentScreen == -1) {
                    switchMode(32);
                }
                int i3;
                if ((i3 = gameState.update(arg1)) == 1) {
                    return 11;
                } else if (i3 == 2) {
                    if (!cheatActivated) {
                        // Insertar la puntuación en la tabla de récords
                        int[] entry = {GameState.score};
                        BoardView.stats[2] = 0;
                        int rank = 6;
                        int position;
                        if (entry[0] > BoardView.scores[0][4][0]) {
                            // Shifts each lower entry down one slot until the insertion point is
                            // found. Example: scores 50,40,30,20,10 and a new 35 gives
                            // 50,40,35,30,20 with rank 3. The old fifth entry is written into slot
                            // 5.
                            for (int i = 4; i >= 0; i--) {
                                if (entry[0] > BoardView.scores[0][i][0]) {
                                    BoardView.scores[0][i + 1] = BoardView.scores[0][i];
                                    rank--;
                                    if (i == 0) {
                                        BoardView.scores[0][i] = entry;
                                        break;
                                    }
                                }
                                // This also runs right after a shift, so the entry lands in the
                                // slot just freed once a higher score is reached.
                                if (entry[0] <= BoardView.scores[0][i][0]) {
                                    BoardView.scores[0][i + 1] = entry;
                                    break;
                                }
                            }
                            BoardView.save();
                            position = rank;
                        } else {
                            position = -1;
                        }
                        // Stores the 1-based rank, or -1 when the score did not make the table.
                        BoardView.stats[4] = position;
                        // With option 1 set the result goes to the score screen with 12, skipping
                        // finish.
                        if (boardView.hasOption(1)) {
                            return 12;
                        }
                    }
                    gameState.finish();
                    return 13;
                }
                break;
            }
            case 33:
            case 36:
                if (boardView.update(arg1) != 0) {
                    return -2;
                }
                break;
            case 37:
            case 38:
            case 39:
            case 43:
                // A select press sets endRequested, and a release on screen 43 records the key;
                // the screen then returns -2 and clears both.
                if (!endRequested && releasedKey != 15) {
                    // The start event is sent once, on the first tick after the animation loads.
                    if (detailStartPending) {
                        GameApi.sendEvent(15, 3);
                        detailStartPending = false;
                    }
                    detailLayer.update(arg1);
                    break;
                }
                endRequested = false;
                releasedKey = -1;
                return -2;
            case 65537: {
                Device lanternHandler1 = scoreTracker;

                ((Animation) null).update(arg1);
                ((Animation) null).setFrame(0);
                ((Animation) null).update(arg1);
                ((Animation) null).update(arg1);

                // elapsed accumulates frame time; once it passes the animation length the screen
                // waits for a key.
                lanternHandler1.elapsed += arg1;

                int outcome;
                if (lanternHandler1.elapsed
                        <= ((Animation) null).getDuration()) {
                    ((Animation) null).update(arg1);
                    outcome = 0;
                } else {
                    ((Animation) null).setFrame(
                            ((Animation) null).getFrameCount() - 1);

                    GameApi.flush();
                    GameApi.sendEvent(1, 0);
                    GameApi.sendEvent(13, 0);

                    // A release of key 1 or key 13 decides the outcome; with no release recorded,
                    // a held select bit (0x10) acts like key 1.
                    if (lanternHandler1.lastKey != -1) {
                        if (lanternHandler1.lastKey == 1) {
                            lanternHandler1.reset();
                            // Outside classic mode the first confirmation locks the side choice
                            // through Device.chosen.
                            if (!classicMode) {
                                Device.chosen = true;
                            }
                            outcome = 2;
                        } else if (lanternHandler1.lastKey == 13) {
                            lanternHandler1.reset();
                            GameApi.flush();
                            outcome = 3;
                        } else {
                            outcome = 0;
                        }
                    } else if ((lanternHandler1.keys & 0x10) != 0) {
                        lanternHandler1.reset();
                        if (!classicMode) {
                            Device.chosen = true;
                        }
                        outcome = 2;
                    } else {
                        outcome = 0;
                    }
                }
                if (outcome == 2) {
                    return -2;
                } else if (outcome == 3) {
                    return -3;
                } else if (outcome == 1) {
                    return 11;
                }
                break;
            }

            default:
                break;
        }
        // The cheat banner is removed after overlay_timer milliseconds; the timer keeps counting
        // down even after it is removed.
        if (overlay_timer > 0) {
            overlay_timer -= arg1;
            if (overlay_timer <= 0 && overlay != null) {
                overlay.dispose();
                overlay = null;
            }
        }
        return -1;
    }

    /**
     * Draws the screen arg0; it must stay in step with handleKey, which updates the same layers.
     */
    public final void paintScreen(int arg0, Graphics arg1) {
        Rect canvasMetrics;
        (canvasMetrics = GameApi.getCanvas()).setGraphics(arg1);
        switch (arg0) {
            case 24:
                canvasMetrics.setColor(0xFFFFFF);
                canvasMetrics.fillRect(0, 0, GameApi.getWidth(),
                        GameApi.getHeight());
                // Centred on the screen; bottomLayer instead draws from the top-left corner.
                topLayer.paint(GameApi.getWidth() >> 1,
                        GameApi.getHeight() >> 1);
                return;
            case 25:
                (canvasMetrics = GameApi.getCanvas()).setColor(0);
                canvasMetrics.fillRect(0, 0, GameApi.getWidth(),
                        GameApi.getHeight());
                bottomLayer.paint(0, 0);
                return;
            case 26:
            case 33:
            case 36:
                paintBackground(arg1, arg0);
                if (boardView.view != null) {
                    boardView.view.paintAt(arg1, 0, 0);
                }
                return;
            case 27:
            case 28:
                paintBackground(arg1, arg0);
                Graphics graphics3 = arg1;
                if (NavigationMenu.shownPage < 0) {
                    if (NavigationMenu.shownPage == -1) {
                        NavigationMenu.errorPage.paintAt(graphics3, 0, 0);
                    }
                    if (NavigationMenu.shownPage == -2) {
                        NavigationMenu.noLinkPage.paintAt(graphics3, 0, 0);
                    }
                    return;
                }
                if (NavigationMenu.activePage != null) {
                    int x = 0;
                    // With several pages the page moves right by one arrow width plus 5 px to
                    // leave room for the left arrow.
                    if (NavigationMenu.pageCount > 1) {
                        x = NavigationMenu.rightArrow.getWidth() + 5;
                    }
                    NavigationMenu.activePage.paintAt(graphics3, x, 0);
                    if (NavigationMenu.shownPage > -1 && NavigationMenu.pageCount > 1) {
                        // Desplazamiento animado de las flechas
                        int xLogos = NavigationMenu.animTime / 120 % 5;
                        graphics3.drawImage(NavigationMenu.leftArrow, 5 -
                                xLogos, GameApi.getHeight() /
                                2, Graphics.VCENTER | Graphics.LEFT);
                        graphics3.drawImage(NavigationMenu.rightArrow, GameApi.getWidth()
                                -
                                5 + xLogos,
                                GameApi
                                        .getHeight() /
                                        2, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
                return;
            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
            case 41:
            case 42: {
                paintBackground(arg1, arg0);
                if (infoPanel.visible && infoPanel.view !=
                        null) {
                    infoPanel.view.paintAt(arg1, 0, 0);
                }
                return;
            }
            case 32:
                gameState.paint(arg1);
                return;
            case 37:
            case 38:
            case 39:
            case 40:
                canvasMetrics.setColor(0x000000);
                canvasMetrics.fillRect(0, 0,
                        GameApi.getWidth(), GameApi.getHeight());
                return;
            case 43:
                detailLayer.paint(GameApi.getWidth() >> 1,
                        GameApi.getHeight() >> 1);
                // Text at one quarter of the width and one eighth of the height.
                SpriteRenderer.drawText(arg1, GameApi.getText(98), defaultStyle,
                        GameApi.getWidth() >> 2, GameApi.getHeight() >> 3, 0, 0, 3);
                break;
            case 65536:
                return;
            case 65537: {
                arg1.setColor(0xFFFFFF);
                arg1.fillRect(0, 0, GameApi.getWidth(),
                        GameApi.getHeight());

                ((Animation) null).paint(0, 0);

                int side;
                if (classicMode) {
                    side = Device.classicSide;
                } else {
                    side = Device.side;
                }

                if (side == 0) {
                    ((Animation) null).paint(0, 0);
                    ((Animation) null).paint(((int[]) null)[1], ((int[]) null)[1]);
                    ((Animation) null).paint(((int[]) null)[0], ((int[]) null)[0]);
                    ((Animation) null).paint(((int[]) null)[0], ((int[]) null)[0]);
                }
                if (side == 1) {
                    ((Animation) null).paint(GameApi.getWidth() >> 1, 0);
                    ((Animation) null).paint(((int[]) null)[0], ((int[]) null)[0]);
                    ((Animation) null).paint(((int[]) null)[1], ((int[]) null)[1]);
                    ((Animation) null).paint(((int[]) null)[1], ((int[]) null)[1]);
                }

                ((Animation) null).paint(0, 0);
                ((Animation) null).paint(0, 0);

                int otherSide;
                if (classicMode) {
                    otherSide = Device.classicSide;
                } else {
                    otherSide = Device.side;
                }
                if (otherSide == 0) {
                    ((Animation) null).paint(((int[]) null)[0], ((int[]) null)[0]);
                    ((Animation) null).paint(((int[]) null)[1], ((int[]) null)[1]);
                    return;
                }
                ((Animation) null).paint(((int[]) null)[1], ((int[]) null)[1]);
                ((Animation) null).paint(((int[]) null)[0], ((int[]) null)[0]);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Called when a menu screen opens. arg0 is the screen, arg1 its item event and arg2 its menu;
     * the menu and event are kept for later ticks.
     */
    public final void onScreenChanged(int arg0, int arg1,
                                      ItemGroup arg2) {
        switch (arg1) {
            case 0:
            case 42:
                suppressInput = false;
                // Menu 28 always opens with item 7 selected; any pending deferred selection stays
                // queued.
                if (arg0 == 28) {
                    arg2.select(7);
                    break;
                }
                if (this.deferredSelection != -1) {
                    arg2.select(this.deferredSelection);
                    this.deferredSelection = -1;
                }
                break;
            case 4:
            case 10:
                suppressInput = false;
                // These transitions save progress, so a reset or level change is on disk before
                // the next screen.
                saveGameData();
                break;
            case 15:
                saveGameData();
                restoreSelection = true;
                break;
            case 32:
                suppressInput = true;
                altScreenActive = false;
                break;
            case 40:
                saveGameData();
                // Entering 40 saves first and then marks the ad as pending.
                AdController.instance.pending = true;
                break;
            case 65536:
                altScreenActive = true;
                saveGameData();
                break;
            default:
                break;
        }
        if (arg0 == 4) {
            saveSettings();
        }
        this.lastScreen = arg0;
        // After a URL was opened from screen 28 the music is not restarted for that screen.
        if (!tutorialShown || arg0 != 28) {
            redrawNeeded = true;
        }
        this.menu = arg2;
        this.item_event = arg1;
    }

    /**
     * Key dispatch: arg0 is the screen, arg1 the key, arg2 the event kind (0 press, 1 second kind,
     * 3 release as used here).
     */
    public final void onItemEvent(int arg0, int arg1,
                                  int arg2) {
        int keyCode = GameApi.getKeyCode(arg1);
        // Confirm is either a press of '5' (code 53) or a release of a key mapped to game action
        // 0.
        boolean actionSelected = arg2 == 0 &&
                keyCode == 53 ||
                arg2 == 3 &&
                        GameApi.getKeyAction(arg1) == 0;

        switch (arg0) {
            case 0:
                // Only when app property 16 is set is the last key stored in a 5-slot ring buffer
                // indexed by keyCount.
                if (arg2 == 0 && GameApi.getAppProperty(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[CHEAT_SEQUENCE.length];
                    }
                    keyHistory[keyCount % CHEAT_SEQUENCE.length] = keyCode;
                    boolean any = false;
                    int length = CHEAT_SEQUENCE.length;
                    // Reads the ring from the oldest key on; example: after keys 2,4,4,8,6 with
                    // keyCount 4 the scan starts at slot 0 and matches every entry.
                    for (int i2 = 0; i2 < length && !any; i2++) {
                        if (keyHistory[(keyCount + i2 + 1) %
                                CHEAT_SEQUENCE.length] != CHEAT_SEQUENCE[i2]) {
                            any = true;
                        }
                    }
                    if (!any) {
                        cheatActivated = true;
                        // The banner is three quarters of the width and three quarters of the
                        // height minus the soft-key bar, centred.
                        int width = GameApi.getWidth() - (GameApi.getWidth() >> 2);
                        int height = GameApi.getHeight() -
                                (GameApi.getHeight() >> 2) - GameApi.getSoftKeyHeight();
                        int x = (GameApi.getWidth() - width) >> 1;
                        int y = (GameApi.getHeight() - height) >> 1;
                        overlay_timer = 2000;
                        overlay = new ItemGroup();
                        overlay.setup(1, 1, 3);
                        overlay.setItem(0, 1, GameApi.getText(26),
                                null, -1);
                        overlay.itemFlags[0] = 1;
                        overlay.setLayout(4);
                        overlay.setBounds(x, y, width, height);
                    }
                    keyCount++;
                }
                break;
            case 8:
            case 15:
                if (arg2 == 0 || arg2 == 1) {
                    restoreSelection = false;
                    selectedIndexGlobal = menu.selectedIndex;
                    // With the cheat active, key '7' unlocks every locked level; levels already in
                    // another state keep it.
                    if (cheatActivated && keyCode == 55) {
                        for (int i3 = 0; i3 < levelStates.length; i3++) {
                            if (levelStates[i3] ==
                                    LEVEL_LOCKED) {
                                levelStates[i3] = 0;
                            }
                        }
                    }
                }
                break;
            case 24:
            case 25:
                if (actionSelected) {
                    backPressed = true;
                    return;
                }
                break;
            case 26:
            case 33:
            case 36:
                if (boardView.view != null) {
                    boardView.view.keyEvent(arg1, arg2);
                }
                return;
            case 27:
            case 28: {
                if (NavigationMenu.activePage != null) {
                    if (NavigationMenu.pages != null) {
                        int i4 = 0;
                        if (arg2 == 0) {
                            i4 = GameApi.getKeyCode(arg1);
                        }
                        // 4 y 6 cambian de página
                        if (NavigationMenu.shownPage >= 0) {
                            if (i4 == 52) {
                                if (--NavigationMenu.currentPage < 0) {
                                    NavigationMenu.currentPage =
                                            NavigationMenu.pages.length - 1;
                                }
                            } else if (i4 == 54) {
                                if (++NavigationMenu.currentPage >
                                        NavigationMenu.pages.length -
                                                1) {
                                    NavigationMenu.currentPage = 0;
                                }
                            }
                        }
                    }
                    NavigationMenu.activePage.keyEvent(arg1, arg2);
                }
                return;
            }
            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
                // Keys are ignored while the panel is hidden or busy.
                if (infoPanel.visible && !infoPanel.busy) {
                    if (infoPanel.view != null) {
                        infoPanel.view.keyEvent(arg1, arg2);
                    }
                }
                return;
            case 32:
            case 37:
            case 38:
            case 39:
                gameState.keyEvent(arg1, arg2);
                return;
            case 43: {
                if (arg2 != 0 && arg2 != 1) {
                    if (arg2 == 3) {
                        releasedKey = arg1;
                        return;
                    }
                    break;
                }
                int i = 0;

                // Direction bits: 1 left, 2 right, 4 up, 8 down, 16 select; a press sets the bit
                // and any other accepted kind clears it.
                switch (keyCode) {
                    case 50:
                        i = 4;
                        break;
                    case 52:
                        i = 1;
                        break;
                    case 53:
                        i = 16;
                        endRequested = true;
                        break;
                    case 54:
                        i = 2;
                        break;
                    case 56:
                        i = 8;
                        break;
                    default:
                        break;
                }

                if (arg2 == 0) {
                    flagMask |= i;
                    return;
                }
                flagMask &= ~i;
                return;
            }
            case 65536:
                return;
            case 65537: {
                Device handler = scoreTracker;
                if (arg2 != 0 && arg2 != 1) {
                    if (arg2 == 3) {
                        handler.lastKey = arg1;
                    }
                    return;
                }
                int flags = 0;
                switch (GameApi.getKeyCode(arg1)) {
                    case 50:
                        flags = 4;
                        break;
                    case 52:
                        flags = 1;
                        // In classic mode the side follows the key freely; otherwise it changes
                        // only until Device.chosen locks it.
                        if (classicMode) {
                            Device.classicSide = 0;
                            break;
                        }
                        if (!Device.chosen) {
                            Device.side = 0;
                        }
                        break;
                    case 53:
                        flags = 16;
                        break;
                    case 54:
                        flags = 2;
                        if (classicMode) {
                            Device.classicSide = 1;
                            break;
                        }
                        if (!Device.chosen) {
                            Device.side = 1;
                        }
                        break;
                    case 56:
                        flags = 8;
                        break;
                    default:
                        break;
                }
                // esto pone el bit correspondiente a 1. Y lo activa.
                if (arg2 == 0) {
                    handler.keys |= flags;
                    return;
                }
                handler.keys &= ~flags;
                return;
            }

            default:
                break;
        }
    }

    /**
     * Tells whether the menu condition arg0 holds; unknown ids are false.
     */
    public final boolean isEnabled(int arg0) {
        switch (arg0) {
            case 44:
                return false;
            case 45:
                return hasSoftKeys;
            case 46:
                return true;
            case 47:
                return canContinue;
            case 48:
                return infoPanel.hasOption(3);
            case 49:
                return infoPanel.hasOption(5);
            case 50:
                return false;
            case 51:
                return false;
            case 52:
                return true;
            case 53:
            case 54:
            case 55:
                return false;
            case 56:
                return altScreenActive;
            case 57:
            case 58:
            case 65541:
                return classicMode;
            case 59:
                return GameState.practiceMode;
            case 60:
                return GameState.alertVisible || GameState.alertQueued;
            case 61:
                return false;
            case 62:
            case 63:
                return resumeFlag;
            case 65539:
                return Device.chosen;
            default:
                return false;
        }
    }

    /**
     * Draws a menu screen: wide layouts get a white background, the others the gradient. The cheat
     * banner is drawn only on screen 0.
     */
    public final void hideOverlay(int arg0,
                                  Graphics arg1, ItemGroup arg2) {
        if (isWideLayout(arg2)) {
            Rect canvasMetrics;
            (canvasMetrics = GameApi.getCanvas()).setColor(0xFFFFFF);
            canvasMetrics.fillRect(0, 0, GameApi.getWidth(),
                    GameApi.getHeight());
        } else {
            paintBackground(arg1, arg0);
        }
        arg2.paint(arg1);
        if (arg0 == 0 && overlay != null) {
            overlay.paint(arg1);
        }
    }

    /**
     * Vertical gradient painted in 2 px bands, the last band cut to fit. Example: at the top the
     * colour is (7,20,42) and on the last row (14,114,163). A height of 1 would divide by zero.
     */
    private static void paintBackground(Graphics arg0, int arg1) {
        int width = GameApi.getWidth();
        int height = GameApi.getHeight();
        int step = 2;

        // Degradado vertical
        for (int y = 0; y < height; y += step) {
            int currentStep = step;
            if (y + step > height) {
                currentStep = height - y;
            }
            int r = 7 + y * 7 / (height - 1);
            int g = 20 + y * 94 / (height - 1);
            int b = 42 + y * 121 / (height - 1);
            arg0.setColor(r, g, b);
            arg0.fillRect(0, y, width, currentStep);
        }
    }

    public final void setPaused(int arg0) {
        switch (arg0) {
            case 2:
                settingsFlag = true;
                return;
            case 3:
                // Keeps the menu cursor so onScreenChanged can restore it when the menu opens
                // again.
                deferredSelection = menu.selectedIndex;
                classicMode = false;
                GameState.score = 0;
                gameState.newGame();
                // A new game starting with no lives gets 2 and returns before the final break; the
                // result is the same.
                if (GameState.lives <= 0) {
                    GameState.lives = 2;
                    return;
                }
                break;
            case 4:
                classicMode = true;
                GameState.roundsPlayed = 0;
                GameState.stageIndex = 0;
                GameState.difficulty = 3;
                GameState.timeLimit = 48000;
                GameState.bonusTime = 7000;
                GameState.continues = 2;
                GameState.speed = 1;
                Player.active = false;
                Device.classicSide = 0;
                GameState.score = 0;
                gameState.newGame();
                return;
            case 5:
                return;
            case 6:
                gameState.continueGame();
                resumeFlag = false;
                return;
            case 11:
                resumeFlag = true;
                break;
            case 14:
            case 35: {
                // Event 35 reads switch 0 and event 14 reads switch 1.
                int i1 = arg0 == 35 ? 0 : 1;
                setSoundEnabled(menu.switchStates[i1] != 0);
                GameApi.playSound(65538, 1);
                saveSettings();
                return;
            }
            case 15:
            case 16:
            case 17:
            case 36:
            case 37:
            case 38:
            case 40:
                resetGameData();
                resumeFlag = false;
                return;
            case 33:
                gameState.restart();
                GameState.lives = 2;
                GameState.continues = 2;
                Player.unlocked = false;
                Player.active = false;
                GameState.checkpoint = 1;
                GameState.speed = 1;
                return;
            case 39:
            case 41:
            case 43:
                setSoundEnabled(true);
                return;
            case 42:
                setSoundEnabled(false);
                return;
            default:
                break;
        }
    }


    /**
     * Returns the label for text id arg1, with overrides for menus 3 and 0. An empty string
     * becomes null so the slot stays blank.
     */
    public final String getCommandLabel(int arg0, int arg1,
                                        int arg2) {
        if (arg0 == 3) {
            // Once the info panel is done, item 0 of menu 3 shows text 24.
            if (arg2 == 0 && infoPanelDone) {
                arg1 = 24;
            }
        } else if (arg0 == 0) {
            if (arg2 == 0) {
                return infoPanel.getLabel();
            }
            if (arg2 != 11) {
                if (arg2 == 4) {
                    return GameApi.getText(46);
                }
            }
        }
        String string;
        return (string = GameApi.getText(arg1)
        ) != null && string.length() == 0 ? null : string;
    }

    public final void addCommandItem(int arg0, ItemGroup arg1,
                                     int arg2) {
        if (arg2 == 1) {
            switch (arg0) {
                case 7:
                case 8:
                    arg1.setFonts(null, smallFont,
                            smallFont);
                    break;
                default:
                    break;
            }
        } else if (arg2 == 2) {
            // The switch shows 1 unless the display mode is 0.
            int i2 = (GameApi
                    .getDisplayMode() == 0) ? 0 : 1;
            switch (arg0) {
                case 4:
                    arg1.switchStates[0] = i2;
                    break;
                case 10:
                    arg1.switchStates[1] = i2;
                    break;
                default:
                    break;
            }
        }
    }

    public static boolean isCancelable(int arg0) {
        switch (arg0) {
            case 9:
                return false;
            default:
                return true;
        }
    }

    /**
     * True when either argument is 1.
     */
    public static boolean isPrimary(int arg0, int arg1) {
        return arg1 == 1 || arg0 == 1;
    }

    /**
     * Item count of each option menu; the fixed part must match the item indexes handled in
     * onOptionSelected.
     */
    public static int getOptionCount(int arg0) {
        switch (arg0) {
            case 0:
                return Assets.count(1) + 2;
            case 2:
                return 8 + Assets.count(4);
            case 3:
                return 3;
            case 4:
                return Assets.count(0) + 3;
            case 5:
                return 0;
            case 6:
                return 0;
            case 7:
                return 0;
            default:
                return 0;
        }
    }

    public final void onOptionSelected(int arg0, int arg1) {
        switch (arg0) {
            case 0: {
                if (arg1 == 0) {
                    // The red accent font is made once per visit to menu 0; if it fails,
                    // defaultStyle is kept. releaseScreen(0) clears it.
                    if (!accentLoaded) {
                        accentStyle = defaultStyle;
                        try {
                            Font font = Font.getFont(32, 1, 8);
                            accentStyle = new TextStyle(font, 0xFF0000, 0);
                        } catch (IOException e) {
                        }
                        accentLoaded = true;
                        return;
                    }
                    break;
                }
                int index;
                // Item 0 is the accent entry, so asset choice i sits at item i+1; items past the
                // assets clear the choice.
                if ((index = arg1 - 1) < Assets.count(1)) {
                    Assets.choose(1, index);
                    return;
                }
                Assets.setChoice(-1);
                return;
            }
            case 2:
            case 5: {
                // The first count(4) items choose assets; the rest load the game slot counted from
                // 0 after them.
                if (arg1 < Assets.count(4)) {
                    Assets.choose(4, arg1);
                    return;
                }
                gameState.load(arg1 - Assets.count(4));
                break;
            }
            case 3:
                if (arg1 == 0 && hasSoftKeys) {
                    infoPanel.open();
                }
                if (arg1 == 1) {
                    if (canContinue) {
                        boardView.open();
                        return;
                    }
                    break;
                }
                if (arg1 == 2) {
                    return;
                }
                break;
            case 4:
                if (arg1 == 0) {
                    topLayer = new Animation(65545);
                    return;
                }
                if (arg1 == 1) {
                    bottomLayer = new Animation(65546);
                    return;
                }
                if (arg1 != 2) {
                    // Items 0 and 1 create the two animations and item 2 does nothing, so asset
                    // choice i sits at item i+3.
                    Assets.choose(0, arg1 - 3);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void releaseScreen(int arg0) {
        switch (arg0) {
            case 0:
                accentStyle = null;
                accentLoaded = false;
                break;
            case 2:
                gameState.finish();
                break;
            case 4:
                // Assumes topLayer exists on exit from menu 4; bottomLayer may be null.
                topLayer.release();
                topLayer = null;
                if (bottomLayer != null) {
                    bottomLayer.release();
                    bottomLayer = null;
                }
                System.gc();
                return;
            case 6:
                System.gc();
                return;
            case 7:
                break;
            default:
                return;
        }
        System.gc();
    }

    /**
     * Tick rate for each screen; 0 for unlisted ones. The game screen runs at 8 only in classic
     * practice mode.
     */
    public static int getTickRate(int arg0) {
        switch (arg0) {
            case 26:
            case 27:
            case 28:
            case 31:
            case 39:
                return 100;
            case 32:
                if (classicMode && GameState.practiceMode) {
                    return 8;
                }
                return 1;
            case 43:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * True stops sound and forces the music to restart later; false shows the ad.
     */
    public final void setActive(boolean arg0) {
        if (arg0) {
            GameApi.stopSound();
            GameApi.reset();
            currentScreen = -1;
            return;
        }
        AdController.instance.show();
    }

    public final void onScreenLoaded(int arg0, int arg1) {
        switch (arg0) {
            case 26:
                if (arg1 == 1) {
                    boardView.hasOption(0);
                    boardView.open();
                    return;
                }
                break;
            case 27:
            case 28:
                if (arg1 == 1) {
                    // Posiciones de las páginas de enlaces
                    byte[] data = GameApi.getResource(65543);
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    DataInputStream input = new DataInputStream(stream);
                    try {
                        // Layout resource: one count byte, then four ints for each page. They are
                        // stored by row, so pageLayout[k][page].
                        byte count = input.readByte();
                        NavigationMenu.pageLayout = new int[4][count];
                        for (int i2 = 0; i2 < count; i2++) {
                            for (int i3 = 0; i3 < 4; i3++) {
                                NavigationMenu.pageLayout[i3][i2] = input.readInt();
                            }
                        }
                        input.close();
                        stream.close();
                    } catch (IOException e) {
                    }
                    GameApi.loadTexts(34, 104, null, 0);
                    String linkList;
                    String[] links;
                    if ((linkList = GameApi.getAppProperty(5)) != null) {
                        // Enlaces separados por "!.!"
                        int linkCount = 0;
                        int indexOf;
                        for (int start = 0; start < linkList.length(); start = indexOf + "!.!".length()) {
                            linkCount++;
                            if ((indexOf = linkList.indexOf("!.!", start)) == -1) {
                                break;
                            }
                        }
                        String[] parsed = new String[linkCount];
                        int start = 0;
                        String language = GameApi.getText(105);
                        for (int i4 = 0; i4 < linkCount; i4++) {
                            int end;
                            if ((end = linkList.indexOf("!.!", start)) == -1) {
                                end = linkList.length();
                            }
                            // An empty entry between separators is treated as "nolink".
                            if (start < end) {
                                String link = linkList.substring(start, end);
                                if ("none".equals(link)) {
                                    parsed[i4] = null;
                                } else if (!"nolink".equals(link)) {
                                    // Missing tracking parameters are appended one at a time; the
                                    // language check looks for "lng" with no "=".
                                    if (link.indexOf("aid=") == -1) {
                                        link = new StringBuffer().append(link).append("&aid=4").toString();
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = new StringBuffer().append(link).append("&clk=0").toString();
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = new StringBuffer().append(link).append("&car=")
                                                .append(GameApi.getAppProperty(2)).toString();
                                    }
                                    if (link.indexOf("lng") == -1) {
                                        link = new StringBuffer().append(link).append("&lng=").append(language)
                                                .toString();
                                    }
                                    parsed[i4] = link;
                                } else {
                                    parsed[i4] = "nolink";
                                }
                            } else {
                                parsed[i4] = "nolink";
                            }
                            String override;
                            // A DCHOC-GMG-<i> property that is not empty replaces entry i. An
                            // override of "none" or equal to app property 25 clears it to null.
                            if ((override = GameApi.getNamedProperty(
                                    new StringBuffer().append("DCHOC-GMG-").append(i4).toString())) != null
                                    && !override.equals("")) {
                                String trimmed;
                                if ((trimmed = override.trim()).equals("none")
                                        || trimmed.equals(GameApi.getAppProperty(25))) {
                                    trimmed = null;
                                }
                                parsed[i4] = trimmed;
                            }
                            start = end + "!.!".length();
                        }
                        links = parsed;
                    } else {
                        links = new String[]{"none"};
                    }
                    NavigationMenu.init(NavigationMenu.pageLayout[1], NavigationMenu.pageLayout[3],
                            NavigationMenu.pageLayout[0], NavigationMenu.pageLayout[2], links, 34, 5);
                    return;
                }
                if (arg1 == 2) {
                    saveSettings();
                    return;
                }
                break;
            case 31:
                if (arg1 == 1) {
                    infoPanel.hasOption(4);
                    infoPanel.open();
                    return;
                }
                break;
            case 32:
            case 39:
                if (classicMode && GameState.practiceMode) {
                    if (arg1 == 0) {
                        GameState.roundsPlayed++;
                        // Classic practice moves through the stages on each round and wraps to
                        // stage 0 after the last; loadStage is not called on wrap.
                        if (GameState.stageIndex < LevelData.stages.length - 1) {
                            GameState.stageIndex++;
                            GameState.loadStage();
                        } else {
                            GameState.stageIndex = 0;
                        }
                    }
                    gameState.load(arg1);
                    if (arg1 == 7) {
                        System.gc();
                        return;
                    }
                }
                break;
            case 43:
                detailLayer = Assets.loadAnimation(65641);
                detailStartPending = true;
                break;
            default:
                break;
        }
    }

    public final void onScreenExit(int arg0) {
        switch (arg0) {
            case 43:
                // The layer is released but the field keeps the reference until the next load.
                if (detailLayer != null) {
                    detailLayer.release();
                }
                GameState.alertVisible = false;
                GameState.alertQueued = false;
                break;
            default:
                break;
        }
    }

    private static void setSoundEnabled(boolean arg0) {
        int level;
        // Sound and vibration share one level: 3 on, 0 off.
        if (arg0) {
            level = 3;
        } else {
            level = 0;
        }
        GameApi.setSoundMode(level);
        GameApi.setVibraMode(level);
    }

    /**
     * Chooses the music for screen arg0: 65537 for menus, 65539 for the game, and silence for
     * every other screen. A track already playing is not restarted.
     */
    private void switchMode(int arg0) {
        if (tutorialShown && (arg0 == 28 || lastScreen == 28)) {
            return;
        }
        int track = -1;
        switch (arg0) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 26:
            case 33:
            case 36:
            case 65536:
            case 65537:
                track = 65537;
                break;
            case 32:
                track = 65539;
                break;
            default:
                break;
        }
        if (track == -1) {
            GameApi.stopSound();
        } else if (track != currentScreen) {
            GameApi.playSound(track, -1);
        }
        currentScreen = track;
    }

    private void saveSettings() {
        SettingsStore store;
        (store = SettingsStore.create()).writeBoolean(settingsFlag);
        GameApi.saveRecord("settings", store, 1);
    }

    /**
     * Restores every level, progress value, side choice, life count and score to defaults, and
     * clears every high-score table. It saves the cleared board and writes an empty game record.
     */
    private void resetGameData() {
        selectedIndexGlobal = 0;
        GameState.level = 0;
        if (levelStates.length > 0) {
            levelStates[0] = 0;
            if (levelStates.length > 1) {
                for (int i = 1; i < MAX_LEVELS; i++) {
                    levelStates[i] = LEVEL_LOCKED;
                }
            }
        }
        for (int i = 0; i < GameState.progress.length; i++) {
            GameState.progress[i] = 0;
        }
        Device.side = 0;
        Device.classicSide = 0;
        Device.chosen = false;
        GameState.lives = 2;
        Player.unlocked = false;
        GameState.checkpoint = 1;
        GameState.stageIndex = 0;
        GameState.score = 0;
        for (int i = 0; i < BoardView.stats[0]; i++) {
            for (int i1 = 0; i1 < 5; i1++) {
                for (int i2 = 0; i2 < BoardView.stats[1]; i2++) {
                    BoardView.scores[i][i1][i2] = 0;
                }
            }
        }
        BoardView.save();
        GameApi.saveRecord("gamedata", (SettingsStore) null, 1);
    }

    /**
     * The write order must match loadGameData field for field, since the record holds no field
     * tags. Nothing is saved while the info panel is in state 4 or the cheat is active.
     */
    private static void saveGameData() {
        if (GameApi.getInfoPanel().getState() == 4) {
            return;
        }
        if (cheatActivated) {
            return;
        }
        SettingsStore store = SettingsStore.create();
        if (!store.failed) {
            try {
                // A leading byte 0 that loadGameData reads and skips.
                store.stream.writeByte(0);
            } catch (IOException e) {
            }
        }
        store.writeInt(selectedIndexGlobal);
        for (int i = 0; i < levelStates.length; i++) {
            store.writeInt(levelStates[i]);
        }
        store.writeInt(Device.side);
        store.writeBoolean(Device.chosen);
        store.writeInt(GameState.lives);
        store.writeBoolean(Player.unlocked);
        store.writeInt(GameState.checkpoint);
        store.writeInt(GameState.level);
        for (int i = 0; i < GameState.progress.length; i++) {
            store.writeInt(GameState.progress[i]);
        }
        GameApi.saveRecord("gamedata", store, 0);
    }

    /**
     * Any EOFException from a short record wipes all progress through resetGameData.
     */
    private void loadGameData() {
        SettingsStore store;
        if ((store = GameApi.loadRecord("gamedata")) != null) {
            try {
                store.readByte();
                selectedIndexGlobal = store.readInt();
                for (int i = 0; i < levelStates.length; i++) {
                    levelStates[i] = store.readInt();
                }
                Device.side = store.readInt();
                Device.chosen = store.readBoolean();
                GameState.lives = store.readInt();
                Player.unlocked = store.readBoolean();
                GameState.checkpoint = store.readInt();
                GameState.level = store.readInt();
                for (int i = 0; i < GameState.progress.length; i++) {
                    GameState.progress[i] = store.readInt();
                }
                return;
            } catch (EOFException e) {
                // Datos incompletos: empezar de cero
                resetGameData();
                return;
            }
        }
    }

    public final void skipKey() {
        skipNextKey = true;
    }

    private static boolean isWideLayout(ItemGroup arg0) {
        return arg0.layout == 4 ||
                arg0.layout == 5;
    }

    private boolean isActionAllowed(int arg0, int arg1) {
        switch (arg0) {
            case 0:
                if (arg1 == 8) {
                    return false;
                }
                if (arg1 == 1) {
                    return hasLinks && !settingsFlag;
                }
                if (arg1 == 7) {
                    return hasLinks && settingsFlag;
                }
                if (arg1 == 4) {
                    return GameApi.getText(46
                    ) != null;
                }
                if (arg1 == 0) {
                    return infoPanel.getLabel() !=
                            null;
                }
                if (arg1 == 11) {
                    return false;
                }
                if (arg1 == 5) {
                    return false;
                }
                break;
            case 4:
                if (arg1 == 0) {
                    return true;
                }
                if (arg1 == 1) {
                    return false;
                }
                if (arg1 == 2) {
                    return false;
                }
                if (arg1 == 4) {
                    return false;
                }
                if (arg1 == 3) {
                    return false;
                }
                break;
            case 10:
                if (arg1 == 1) {
                    return true;
                }
                if (arg1 == 2) {
                    return false;
                }
                if (arg1 == 3) {
                    return false;
                }
                if (arg1 == 4) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static void layoutItem(ItemGroup arg0, int arg1, int arg2, int arg3) {
        arg0.setup(arg1, arg2, arg3);
    }

    public final void setItemText(ItemGroup arg0, String arg1,
                                  Animation arg2, int arg3) {
        // With an animation given, the text title is dropped. hasTitleAnimation stays true once
        // set, even when a later call passes null.
        arg0.setTitle(arg2 == null ? arg1 : null, null,
                arg3);
        arg0.hasTitleAnimation = arg0.hasTitleAnimation || arg2 != null;
        arg0.titleAnimation = arg2;
    }

    public static void setItemImage(
            ItemGroup arg0, String arg1, Image arg2, int arg3) {
        arg0.setTitle(arg2 == null ? arg1 : null, arg2, arg3);
    }

    public final void setItemSlot(ItemGroup arg0, int arg1,
                                  int arg2) {
        arg0.itemFlags[arg2] = arg1;
    }

    public final void addCommandItem(int arg0, ItemGroup arg1,
                                     int arg2, int arg3, String arg4, Animation arg5, Image[] arg6, int arg7) {
        if (isActionAllowed(arg0, arg2)) {
            if (arg5 != null) {
                arg1.setItem(arg2, arg3, arg4, null, arg7);
                arg1.itemAnimations[arg2] = arg5;
            } else {
                arg1.setItem(arg2, arg3, arg4, arg6, arg7);
            }
            // The second item of menu 0 gets a frame timing list and the accent style. The arrays
            // are sized to itemCount when first needed.
            if (arg0 == 0 && arg2 == 1) {
                int[] iArray = new int[]{300, 300, 300, 300,
                        1000, 300};
                if (arg1.itemTimings == null) {
                    arg1.itemTimings =
                            new int[arg1.itemCount][];
                }
                arg1.itemTimings[arg2] = iArray;
                if (arg1.itemStyles == null) {
                    arg1.itemStyles = new TextStyle[
                    arg1.itemCount];
                }
                arg1.itemStyles[arg2] = accentStyle;
            }
        }
    }

    public final void addOptionItem(int arg0, ItemGroup arg1,
                                    int arg2, String arg3, Animation arg4, Image[] arg5, String[] arg6, Animation arg7, Image[] arg8, int arg9) {
        if (isActionAllowed(arg0, arg2)) {
            if (arg4 != null || arg7 != null) {
                arg1.setOption(arg2, arg3, null, arg6, null, arg9);
                // With an animation the option column is widened to at least that animation's
                // width.
                arg1.optionWidths[arg2] = Math.max(
                        arg1.optionWidths[arg2],
                        arg7 != null ?
                                arg7.getWidth() : 0);

                arg1.itemAnimations[arg2] = arg4;

                arg1.optionAnimations[arg2] = arg7;
                return;
            }
            arg1.setOption(arg2, arg3, arg5, arg6,
                    arg8, arg9);
        }
    }

    public static void setItemSize(
            ItemGroup arg0, int arg1) {
        arg0.setLayout(arg1);
    }

    /**
     * Wide layouts shrink to their content and centre above the soft-key bar; the others fill the
     * screen.
     */
    public final void layoutPanel(ItemGroup item_event) {
        int width = GameApi.getWidth();
        int height = GameApi.getHeight();
        int x = 0;
        int y = 0;
        if (isWideLayout(item_event)) {
            int availableWidth = GameApi.getWidth();
            int availableHeight = GameApi.getHeight() -
                    GameApi.getSoftKeyHeight();
            item_event.measure(availableWidth,
                    Integer.MAX_VALUE, true);
            int minContentWidth = item_event.noTitle ? 0 :
                    Math.max(0, item_event.titleWidth +
                            item_event.titlePadding);
            int maxInlineImageWidth = 0;
            for (int itemNum = 0;
                 itemNum < item_event.itemCount; itemNum++) {
                // itemBounds holds four ints per item, and index 2 of each group is used as the
                // width.
                maxInlineImageWidth = Math.max(
                        maxInlineImageWidth,
                        item_event.itemBounds[
                                (itemNum << 2) + 2]);
            }
            // Removes the unused inner width from the content width, keeping room for the widest
            // inline image and at least the title width.
            int text_with_labels_size = Math.max(
                    minContentWidth,
                    item_event.contentWidth -
                            (item_event.innerWidth -
                                    maxInlineImageWidth));
            if (item_event.hasScrollbar) {
                // 8 px more for the scrollbar.
                text_with_labels_size += 8;
            }
            width = text_with_labels_size;
            height = item_event.layoutHeight(width,
                    availableHeight);
            x = (availableWidth - width) >> 1;
            y = (availableHeight - height) >> 1;
        }
        item_event.setBounds(x, y, width, height);
    }

    public static boolean showsSoftKeys(int arg0) {
        switch (arg0) {
            case 7:
            case 8:
            case 24:
            case 25:
                return false;
            default:
                return true;
        }
    }

    public final void paintProgressBar(int arg0) {
        int width = GameApi.getWidth();
        int height = GameApi.getHeight();
        Rect canvasMetrics;
        (canvasMetrics = GameApi.getCanvas()).setColor(0x000000);
        canvasMetrics.fillRect(0, 0, width, height);
        canvasMetrics.setColor(0xFFFFFF);
        // The second colour call overrides the white set just before.
        canvasMetrics.setColor(48114);
        int barWidth = width >> 1;
        // Bar is half the width and 1/64 of the height, at least 5 px. Example: 240x320 gives a
        // 120x5 bar and a fill of 58 px at 50%.
        int barHeight = Math.max(height >> 6, 5);
        int width1 = barWidth - 4;
        int startX = (width - barWidth) >> 1;
        int startY = (height - barHeight) >> 1;
        // arg0 is a percentage of the inner width, which leaves a 2 px margin on each side.
        int w = width1 * arg0 / 100;
        canvasMetrics.drawRect(startX, startY,
                barWidth - 1, barHeight - 1);
        canvasMetrics.fillRect(startX + 2, startY + 2, w,
                barHeight - 4);
    }
}

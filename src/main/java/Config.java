/*
 * Drives the game's screens as a Scene: onScreenChanged records the entered screen and its
 * ScrollMenu, updateScreen advances that screen once per tick and returns a code for the next
 * step, paintScreen and drawMenu draw it, and handleKey routes input to the sprite, board, panel
 * or game object that owns the screen. The menu-building callbacks (labelFor, addMenuItem,
 * addValueItem, prepareMenu, layoutMenu) filter and fill each menu from flags read at
 * construction. Progress lives in static fields shared with GameLevel and is written to the
 * "gamedata" record, while music volume, language and settingsFlag go to "settings". Resources
 * load in numbered steps, counted by getGroupStepCount and getScreenStepCount and carried out by
 * loadGroupStep and loadScreenStep. A music change noted during a screen change is applied on the
 * next tick.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most methods switch on integer screen, group or action ids. Fields set in one callback, such as
 * menu and activeScreen in onScreenChanged, are read by later ticks and key events.
 */
public final class Config implements Scene {

    /**
     * Size of levelStatus; the save record writes one int per level, so changing it makes existing
     * saves read out of step.
     */
    static final int MAX_LEVELS = 20;  // Maximum number of levels
    static final int LEVEL_LOCKED = 2; // Locked level

    private GameLevel gameState;
    private Sprite topLayer;
    private Sprite bottomLayer;
    public static Sprite[] sprites;
    private boolean confirmPressed;
    private ScrollMenu menu;
    /**
     * Screen entered last in onScreenChanged; the next updateScreen picks its music from this
     * value.
     */
    private int activeScreen;
    /**
     * Set by initialize; the first tick after it either clears it quietly while the game state is
     * 1, 2 or 3, or selects music, or returns 11 at once on screen 32.
     */
    private boolean dirty;
    /**
     * Track id last passed to selectMusic; -1 means none, so any later selectMusic call starts its
     * track again.
     */
    private int currentTrack = -1;
    /**
     * True after the link screen (27 or 28) was left with MenuScreen code 1; selectMusic then
     * keeps the music as it is around screen 28.
     */
    private boolean linkOpened;
    /**
     * Set by action 2 and stored in "settings"; on menu 0 it decides whether item 1 (false) or
     * item 7 (true) is shown when links exist.
     */
    private boolean settingsFlag;
    /**
     * Screen left in the last onScreenChanged; selectMusic checks it against 28.
     */
    private int lastScreen;
    // Key sequence (2, 4, 4, 8, 6) that turns the cheat on
    private static final int[] CHEAT_SEQUENCE = {50, 52, 52, 56, 54};
    public static boolean cheatMode;
    /**
     * Ring buffer of the last CHEAT_SEQUENCE.length key codes pressed on screen 0, allocated on
     * the first press; keyCount picks the write slot.
     */
    private int[] keyHistory;
    private int keyCount;
    /**
     * Set by action 11 and cleared by actions 6 and the reset actions, and on any tick of screens
     * 0, 41 or 42; conditions 62 and 63 report it.
     */
    private static boolean resumeFlag;
    private ScrollMenu overlay;
    /**
     * Milliseconds left before the cheat overlay is removed; counted down only on ticks that reach
     * the end of updateScreen.
     */
    private int overlay_timer;
    private boolean hasLinks;
    private boolean infoPanelDone = false;
    private HighScores boardView;
    private Screen infoPanel;
    /**
     * True from entering screen 32 until screen 0, 42, 4 or 10 is entered; while true,
     * updateScreen stops calling suppressFrameReport each tick.
     */
    private boolean suppressInput;
    private boolean hasSoftKeys;
    private boolean canContinue;
    /**
     * Set by reset; the next updateScreen returns 0 without adding elapsed time.
     */
    private boolean skipNextKey;
    private static Object[] smallFont;
    public static Object[] primaryStyle;
    public static Object[] secondaryStyle;
    private Object[] accentStyle;
    public static Object[] defaultStyle;
    private boolean accentLoaded;
    /**
     * Selection of the menu that started a one-player game (action 3); it is refocused and cleared
     * the next time screen 0 or 42 opens, unless the previous screen was 28.
     */
    private int deferredSelection = -1;
    public static boolean musicUpdatePending;
    private boolean altScreenActive;
    /**
     * Three slots passed to GameLevel's side-select methods; slot 0 holds the 14 sprites made when
     * screen 23 opens.
     */
    private Object[] sideSelectState;
    public static int selectedIndexGlobal;
    /**
     * One status per level: 0 open, LEVEL_LOCKED locked; 3 is also shown as enabled on screen 15.
     */
    public static int[] levelStatus;
    public static boolean twoPlayer;
    public static int currentLevel;
    public static boolean showBanner;
    public static Sprite frameTable;
    /**
     * Bit set built on screen 43 from held keys 2, 4, 5, 6 and 8; a press sets the key's bit and
     * its release clears it.
     */
    private int flagMask;
    /**
     * Last command id received on screen 43; command 15 ends that screen on the next tick, after
     * which it is reset to -1.
     */
    private int lastCommand = -1;
    private static boolean endRequested;
    /**
     * Set on entering screen 15 so each tick focuses the current level's item; the first press or
     * release there clears it, leaving the player's choice alone.
     */
    private static boolean restoreSelection;
    private Sprite detailLayer;
    private boolean detailStartPending;
    /**
     * Decided at step 0 of a screen 32 or 39 load and kept for that load's remaining steps, so
     * every step takes the same path.
     */
    private boolean nextRound;

    /**
     * Order matters: levelStatus must be allocated and set to its defaults before loadGameData,
     * which overwrites it only when a record exists.
     */
    public Config(DCChivo midlet, Object[] primaryFonts, Object[] secondaryFonts,
                      Object[] defaultFonts) {
        // The game object is built before anything else because isConditionMet, paintScreen and
        // the load steps all call into it.
        gameState = new GameLevel(primaryFonts, secondaryFonts, defaultFonts);
        sideSelectState = new Object[3];
        altScreenActive = false;
        levelStatus = new int[MAX_LEVELS];
        defaultStyle = defaultFonts;
        primaryStyle = primaryFonts;
        secondaryStyle = secondaryFonts;
        // Links exist only when string 5 is present; isActionAllowed uses this to hide both link
        // items on menu 0.
        hasLinks = GameCanvas.getStringByIndex(5) != null;
        boardView = GameCanvas.createScreen();
        // These flags are read once here; isConditionMet and the load steps later reuse them
        // without asking the board or panel again.
        canContinue = boardView.handleCommand(2);
        infoPanel = GameCanvas.getSettings();
        // infoPanelDone starts from the panel's index and is later refreshed from the panel's key
        // result on screens 29 to 35.
        infoPanelDone = infoPanel.getIndex() == 4;
        hasSoftKeys = infoPanel.onKeyPress(2);
        try {
            // smallFont is assigned before loadFont runs, so a failure leaves it as loadFont left
            // it, and prepareMenu later hands it to setFonts as is.
            ScrollMenu.loadFont(smallFont = new Object[11], null, null,
                    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException ex) {
            // Custom font loading failed; smallFont keeps the table as loadFont left it.
        }
        // Starting at -1 means the first selectMusic call always starts its track.
        currentTrack = -1;
        // Initialise the state array: level 0 open, the rest locked
        if (levelStatus.length > 0) {
            // With MAX_LEVELS at 20, level 0 ends up open and levels 1 to 19 locked.
            levelStatus[0] = 0;
            if (levelStatus.length > 1) {
                for (int i = 1; i < MAX_LEVELS; i++) {
                    levelStatus[i] = LEVEL_LOCKED;
                }
            }
        }

        // Try to load existing data (may overwrite these values
        // if there is a save)
        loadGameData();

        // Fields are read in the order saveSettings writes them: settingsFlag, music volume,
        // language. A short record stops at the first missing field, keeping what was already
        // applied.
        DataBuffer store;
        if ((store = GameCanvas.readDataByName("settings")) != null) {
            try {
                settingsFlag = store.readBoolean();
                GameCanvas.setMusicVolume(store.readInt());
                GameCanvas.setLanguage(store.readInt());
            } catch (EOFException exception) {
            }
        }
        // Cleared so that nothing here leaves a music change pending before the first screen
        // change.
        musicUpdatePending = false;
    }

    /**
     * Resetting currentTrack to -1 makes the next selectMusic restart the music even when the
     * track is unchanged.
     */
    public final void initialize() {
        dirty = true;
        currentTrack = -1;
    }

    /**
     * Per-tick update for the screen with elapsed milliseconds. Returns -1 to stay, -2
     * or -3 to leave the screen, and 11, 12 or 13 for game outcomes.
     */
    public final int updateScreen(int screen, int elapsed) {
        // A music change noted in onScreenChanged is applied here on the next tick, outside the
        // callback.
        if (musicUpdatePending) {
            // Uses activeScreen, not the screen argument, so the music follows the screen last
            // entered through onScreenChanged.
            selectMusic(activeScreen);
            musicUpdatePending = false;
        }
        if (!suppressInput) {
            GameMidlet.suppressFrameReport();
        }
        // reset sets skipNextKey, which makes exactly one tick return 0 without advancing time or
        // updating any screen.
        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }
        // Time is added before the screen switch, so every branch below, including early returns,
        // sees it counted.
        GameCanvas.addElapsed(elapsed);
        if (dirty) {
            // While the game state is 1, 2 or 3 the dirty tick neither changes the music nor ends
            // screen 32.
            if ((gameState.state == 3 ||
                    gameState.state == 1
                    || gameState.state == 2)) {
                dirty = false;
            } else {
                dirty = false;
                // On screen 32 a dirty tick outside states 1 to 3 returns 11 before any music is
                // chosen.
                if (screen == 32) {
                    return 11;
                }
                selectMusic(screen);
            }
        }

        switch (screen) {
            case 0:
            case 41:
            case 42:
                if (resumeFlag) {
                    resumeFlag = false;
                }
                break;
            case 15: {
                // Walks the menu items by index into levelStatus, so the menu must have no more
                // items than MAX_LEVELS. Locked levels get flag 1, levels with status 0 or 3 get
                // flag 0, other statuses keep their current flag.
                int i = 0;
                while (i < menu.getItemCount()) {

                    if (levelStatus[i] == LEVEL_LOCKED) {
                        menu.setItemEnabled(i, 1);
                    } else if (levelStatus[i] == 0 || levelStatus[i] == 3) {
                        menu.setItemEnabled(i, 0);
                    }
                    if (i == currentLevel) {
                        if (restoreSelection) {
                            menu.focusItem(i);
                            selectedIndexGlobal = i;
                        }
                    }
                    i++;
                }
                break;
            }
            case 24:
                // Runs until the animation ends or a confirm press, then returns -2 and clears
                // confirmPressed for the next visit.
                if (!confirmPressed && !topLayer.isFinished()) {
                    topLayer.advance(elapsed);
                } else {
                    confirmPressed = false;
                    return -2;
                }
                break;
            // Ends on a confirm press or when the bottom layer has finished; otherwise it advances
            // the bottom layer by the elapsed time.
            case 25: {
                if (confirmPressed) {
                    return -2;
                }
                if (bottomLayer.isFinished()) {
                    return -2;
                }
                bottomLayer.advance(elapsed);
                break;
            }
            case 26:
                // The board screen returns -3 when it ends, while the same handleInput on screens
                // 33 and 36 returns -2.
                if (boardView.handleInput(elapsed) != 0) {
                    return -3;
                }
                break;
            case 27:
            case 28: {
                GameMidlet.suppressFrameReport();
                int exitCode = MenuScreen.updateMenu(elapsed);

                if (exitCode != 0) {
                    // Remembers that the link page was left by opening a URL; selectMusic and
                    // onScreenChanged then leave screen 28 alone.
                    linkOpened = exitCode == 1;
                    return -3;
                }
                break;
            }
            case 29:
            case 30:
            case 31:
            case 34:
            case 35: {
                int panelResult;
                // A non-zero key action ends the panel; screen 31 leaves with -3, the others with
                // -2, and the result 4 marks the panel done for the label on menu 3.
                if ((panelResult = infoPanel.getKeyAction(elapsed)) != 0) {
                    infoPanelDone = panelResult == 4;
                    return screen == 31 ? -3 : -2;
                }
                break;
            }
            case 32: {
                // After setLoading or initialize reset the track, the game screen starts its own
                // music on its first tick.
                if (currentTrack == -1) {
                    selectMusic(32);
                }
                int gameResult;
                // Result 1 ends with 11. Result 2 submits the coins of the active side (coinsB in
                // two-player, coinsA otherwise) unless cheating or a two-player round was cleared,
                // returns 12 when the board accepts command 1, and otherwise releases the game and
                // returns 13.
                if ((gameResult = gameState.advanceFrame(elapsed)) == 1) {
                    return 11;
                } else if (gameResult == 2) {
                    // A cleared two-player round (branch 59) goes on to the next round; the
                    // score is submitted once, when the game ends.
                    if (!cheatMode && !isConditionMet(59)) {
                        // Insert the score into the high-score table
                        int[] entry = {twoPlayer ? GameLevel.coinsB : GameLevel.coinsA};
                        boardView.submitScore(0, entry, null);
                        if (boardView.handleCommand(1)) {
                            return 12;
                        }
                    }
                    gameState.releaseResources();
                    return 13;
                }
                break;
            }
            case 33:
            case 36:
                if (boardView.handleInput(elapsed) != 0) {
                    return -2;
                }
                break;
            case 37:
            case 38:
            case 39:
            case 43:
                // The screen ends on a select press (endRequested) or on command 15, recorded on
                // screen 43; it then returns -2 and clears both.
                if (!endRequested && lastCommand != 15) {
                    if (detailStartPending) {
                        GameCanvas.placeCommand(15, 3);
                        detailStartPending = false;
                    }
                    detailLayer.advance(elapsed);
                    break;
                }
                endRequested = false;
                lastCommand = -1;
                return -2;
            case 23: {
                // Maps the side-select result: 2 gives -2, 3 gives -3, 1 gives 11, and any other
                // value keeps the screen.
                int outcome = GameLevel.tickState(sideSelectState, elapsed);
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
        // Example: with 50 ms ticks the 2000 ms overlay is removed on the 40th tick, when the
        // timer reaches 0.
        if (overlay_timer > 0) {
            overlay_timer -= elapsed;
            if (overlay_timer <= 0 && overlay != null) {
                overlay.removeAllItems();
                overlay = null;
            }
        }
        return -1;
    }

    /**
     * Draws the screen; it must stay in step with handleKey, which updates the same layers.
     */
    public final void paintScreen(int screen, Graphics g) {
        Renderer renderer;
        (renderer = GameCanvas.getScreenHandler()).setGraphics(g);
        switch (screen) {
            case 24:
                renderer.setRGBColor(0xFFFFFF);
                renderer.fillRect(0, 0, GameCanvas.screenWidth(),
                        GameCanvas.screenHeight());
                // Centred by halving the screen size; on a 240 by 320 screen the sprite is drawn
                // at (120, 160).
                topLayer.drawAt(GameCanvas.screenWidth() >> 1,
                        GameCanvas.screenHeight() >> 1);
                return;
            case 25:
                (renderer = GameCanvas.getScreenHandler()).setRGBColor(0);
                renderer.fillRect(0, 0, GameCanvas.screenWidth(),
                        GameCanvas.screenHeight());
                bottomLayer.drawAt(0, 0);
                return;
            case 26:
            case 33:
            case 36:
                // List screens draw the gradient background first and then their own content on
                // top.
                paintBackground(g, screen);
                boardView.paint(g);
                return;
            case 27:
            case 28:
                paintBackground(g, screen);
                MenuScreen.paintMenu(g);
                return;
            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
            case 41:
            case 42: {
                paintBackground(g, screen);
                infoPanel.paint(g);
                return;
            }
            case 32:
                gameState.paint(g);
                return;
            case 37:
            case 38:
            case 39:
            case 40:
                // Screens 37 to 40 only clear to black; screen 40 also ends the program when
                // entered.
                renderer.setRGBColor(0x000000);
                renderer.fillRect(0, 0,
                        GameCanvas.screenWidth(), GameCanvas.screenHeight());
                return;
            case 43:
                // The detail sprite sits at the screen centre and label 98 is centred on the point
                // a quarter across and an eighth down.
                detailLayer.drawAt(GameCanvas.screenWidth() >> 1,
                        GameCanvas.screenHeight() >> 1);
                GameCanvas.drawTextLine(g, GameCanvas.decodeString(98), defaultStyle,
                        GameCanvas.screenWidth() >> 2, GameCanvas.screenHeight() >> 3, 0, 0,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            // Screen 22 draws nothing itself.
            case 22:
                return;
            case 23: {
                GameLevel.paintScene(sideSelectState, g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Called when a screen opens: previousScreen is the one left, screen the one entered and
     * screenMenu its menu; the menu and screen are kept for later ticks.
     */
    public final void onScreenChanged(int previousScreen, int screen,
                                      ScrollMenu screenMenu) {
        switch (screen) {
            case 0:
            case 42:
                suppressInput = false;
                // Coming back from the link page puts the focus on item 7, which replaces item 1
                // once settingsFlag is set.
                if (previousScreen == 28) {
                    screenMenu.focusItem(7);
                    break;
                }
                // Restores the selection remembered when a one-player game was started from this
                // menu.
                if (this.deferredSelection != -1) {
                    screenMenu.focusItem(this.deferredSelection);
                    this.deferredSelection = -1;
                }
                break;
            case 4:
            case 10:
                suppressInput = false;
                // Entering menu 4 or 10 saves progress and turns per-tick frame reports back on.
                saveGameData();
                break;
            case 15:
                saveGameData();
                // The level list saves progress first, then asks the next ticks to focus the
                // current level.
                restoreSelection = true;
                break;
            case 32:
                // Turns off per-tick frame reports during play; altScreenActive false makes
                // condition 56 false in game.
                suppressInput = true;
                altScreenActive = false;
                break;
            case 40:
                saveGameData();
                // Entering 40 saves first and then ends the program.
                GameMidlet.getInstance().destroyApp(false);
                break;
            case 22:
                // Condition 56 reports true while this flag is set, and progress is saved on
                // entry.
                altScreenActive = true;
                saveGameData();
                break;
            case 23: {
                // The side-select screen runs on GameLevel's statics; its sprites and the two
                // option positions (row 0 x, row 1 y) are made here.
                GameLevel.initCounters(sideSelectState);
                // Sprites use ids 65646 to 65659, one per array slot.
                Sprite[] sides = new Sprite[14];
                for (int i = 0; i < sides.length; i++) {
                    sides[i] = AnimationPool.createAnimation(65646 + i);
                }
                sideSelectState[0] = sides;
                int w = GameCanvas.screenWidth();
                int h = GameCanvas.screenHeight();
                // Example: on a 240 by 320 screen the pair sits at x 60 and 180, y 160, and the
                // options at the same x, y 240.
                GameLevel.pairPositions = new int[][]{{w >> 2, w - (w >> 2)}, {h >> 1, h >> 1}};
                GameLevel.optionPositions = new int[][]{{w >> 2, w - (w >> 2)}, {h - (h >> 2), h - (h >> 2)}};
                break;
            }
            default:
                break;
        }
        // Leaving menu 4 stores settingsFlag, volume and language.
        if (previousScreen == 4) {
            saveSettings();
        }
        this.lastScreen = previousScreen;
        // Music is re-evaluated on every change except when returning from screen 28 after a link
        // was opened, so that visit keeps its music untouched.
        if (!linkOpened || previousScreen != 28) {
            musicUpdatePending = true;
        }
        // The menu and screen are kept for updateScreen, handleKey and onAction, which act on them
        // later.
        this.menu = screenMenu;
        this.activeScreen = screen;
    }

    /**
     * Key dispatch for the screen: eventType 0 is a press, 1 a release, 2 a repeat and 3 a command,
     * for which key holds the command id.
     */
    public final void handleKey(int screen, int key,
                                  int eventType) {
        // The raw key is mapped first, so the comparisons below use standard Canvas key codes.
        int keyCode = GameCanvas.mapKeyCode(key);
        // Confirm is either a press of '5' or a command whose priority is 0.
        boolean actionSelected = eventType == 0 &&
                keyCode == Canvas.KEY_NUM5 ||
                eventType == 3 &&
                        GameCanvas.getCommandPriority(key) == 0;

        switch (screen) {
            case 0:
                // The cheat is checked only when string 16 exists and only on presses.
                if (eventType == 0 && GameCanvas.getStringByIndex(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[CHEAT_SEQUENCE.length];
                    }
                    // The newest key is stored at keyCount mod 5 and the check reads the five
                    // slots from the oldest to this newest one. Example: pressing 2, 4, 4, 8, 6
                    // from keyCount 0 fills slots 0 to 4; at the fifth press keyCount is 4, the
                    // slots read 0 to 4 match, and the cheat turns on.
                    keyHistory[keyCount % CHEAT_SEQUENCE.length] = keyCode;
                    boolean mismatch = false;
                    int length = CHEAT_SEQUENCE.length;
                    for (int i = 0; i < length && !mismatch; i++) {
                        if (keyHistory[(keyCount + i + 1) %
                                CHEAT_SEQUENCE.length] != CHEAT_SEQUENCE[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        cheatMode = true;
                        // The overlay box is three quarters of the screen, less the soft-key bar,
                        // and centred. Example: 240 by 320 with a 20 px bar gives 180 by 220 at
                        // (30, 50).
                        int width = GameCanvas.screenWidth() - (GameCanvas.screenWidth() >> 2);
                        int height = GameCanvas.screenHeight() -
                                (GameCanvas.screenHeight() >> 2) - GameCanvas.getSoftKeyBarHeight();
                        int x = (GameCanvas.screenWidth() - width) >> 1;
                        int y = (GameCanvas.screenHeight() - height) >> 1;
                        overlay_timer = 2000;
                        overlay = new ScrollMenu();
                        overlay.setLayout(1, 1, 3);
                        overlay.addSprite(0, 1, GameCanvas.decodeString(26),
                                null, -1);
                        overlay.setSize(1, 0);
                        overlay.setMode(4);
                        overlay.setBounds(x, y, width, height);
                    }
                    keyCount++;
                }
                break;
            case 8:
            case 15:
                // A press or release records the focused item so action 3 starts that level.
                if (eventType == 0 || eventType == 1) {
                    restoreSelection = false;
                    selectedIndexGlobal = menu.getSelectedIndex();
                    // With the cheat on, key 7 opens every locked level, which the next screen-15
                    // tick shows as enabled.
                    if (cheatMode && keyCode == Canvas.KEY_NUM7) {
                        for (int i = 0; i < levelStatus.length; i++) {
                            if (levelStatus[i] ==
                                    LEVEL_LOCKED) {
                                levelStatus[i] = 0;
                            }
                        }
                    }
                }
                break;
            case 24:
            case 25:
                // Only marks the confirm; updateScreen ends the screen on its next tick.
                if (actionSelected) {
                    confirmPressed = true;
                    return;
                }
                break;
            case 26:
            case 33:
            case 36:
                boardView.onKey(key, eventType);
                return;
            case 27:
            case 28: {
                MenuScreen.onKey(key, eventType);
                return;
            }
            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
                infoPanel.onPointer(key, eventType);
                return;
            case 32:
            case 37:
            case 38:
            case 39:
                gameState.onKey(key, eventType);
                return;
            case 43: {
                // On screen 43 a command is stored for updateScreen to check, and repeats are
                // ignored.
                if (eventType != 0 && eventType != 1) {
                    if (eventType == 3) {
                        lastCommand = key;
                        return;
                    }
                    break;
                }
                int i = 0;

                // Each key maps to one bit: 4 is 1, 6 is 2, 2 is 4, 8 is 8, 5 is 16; 5 also ends
                // the screen. Other keys map to 0 and change nothing.
                switch (keyCode) {
                    case Canvas.KEY_NUM2:
                        i = 4;
                        break;
                    case Canvas.KEY_NUM4:
                        i = 1;
                        break;
                    case Canvas.KEY_NUM5:
                        i = 16;
                        endRequested = true;
                        break;
                    case Canvas.KEY_NUM6:
                        i = 2;
                        break;
                    case Canvas.KEY_NUM8:
                        i = 8;
                        break;
                    default:
                        break;
                }

                // Example: pressing 4 and 6 gives a mask of 3, and releasing 4 leaves 2.
                if (eventType == 0) {
                    flagMask |= i;
                    return;
                }
                flagMask &= ~i;
                return;
            }
            case 22:
                return;
            case 23: {
                GameLevel.applyKey(sideSelectState, key, eventType);
                return;
            }

            default:
                break;
        }
    }

    /**
     * Tells whether the menu condition of the branch item holds; unknown ids are false.
     */
    public final boolean isConditionMet(int branch) {
        // Answers for menu branch ids: fixed values, flags read at construction, two-player state
        // and GameLevel statics. The ids 65539 and 65541 sit outside the 44 to 63 range.
        switch (branch) {
            case 44:
                return false;
            case 45:
                return hasSoftKeys;
            case 46:
                return true;
            case 47:
                return canContinue;
            case 48:
                return infoPanel.onKeyPress(3);
            case 49:
                return infoPanel.onKeyPress(5);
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
                return twoPlayer;
            case 59:
                return twoPlayer && GameLevel.levelDone;
            case 60:
                return GameLevel.specialActive;
            case 61:
                return false;
            case 62:
            case 63:
                return resumeFlag;
            case 65539:
                return GameLevel.reachedEnd;
            default:
                return false;
        }
    }

    public final void drawMenu(int screen,
                                  Graphics g, ScrollMenu screenMenu) {
        // Modes 4 and 5 draw a white page under a centred box; other menus get the gradient
        // background.
        if (isWideLayout(screenMenu)) {
            Renderer renderer;
            (renderer = GameCanvas.getScreenHandler()).setRGBColor(0xFFFFFF);
            renderer.fillRect(0, 0, GameCanvas.screenWidth(),
                    GameCanvas.screenHeight());
        } else {
            paintBackground(g, screen);
        }
        screenMenu.paint(g);
        // The cheat overlay is drawn over menu 0 only, until its timer removes it.
        if (screen == 0 && overlay != null) {
            overlay.paint(g);
        }
    }

    /**
     * Fills the screen with a dark-to-light blue gradient in strips of two rows; the screen id is
     * not used.
     */
    private static void paintBackground(Graphics graphics, int screen) {
        int width = GameCanvas.screenWidth();
        int height = GameCanvas.screenHeight();
        int step = 2;

        // Vertical gradient
        for (int y = 0; y < height; y += step) {
            int currentStep = step;
            // The last strip is cut short when the height is odd, so nothing is drawn below the
            // screen.
            if (y + step > height) {
                currentStep = height - y;
            }
            // Each channel rises linearly from top to bottom row. Example, height 320 at y 160: r
            // is 7 + 1120 / 319 = 10, g is 20 + 47 = 67, b is 42 + 60 = 102.
            int r = 7 + y * 7 / (height - 1);
            int g = 20 + y * 94 / (height - 1);
            int b = 42 + y * 121 / (height - 1);
            graphics.setColor(r, g, b);
            graphics.fillRect(0, y, width, currentStep);
        }
    }

    public final void onAction(int screen, int action) {
        switch (action) {
            case 2:
                settingsFlag = true;
                return;
            case 3:
                // Starts a one-player game at the level chosen on the level list, keeping this
                // menu's selection for when the menu reopens.
                deferredSelection = menu.getSelectedIndex();
                twoPlayer = false;
                GameLevel.coinsA = 0;
                currentLevel = selectedIndexGlobal;
                // Lives are topped up to 2 only when none remain, so a game with lives left keeps
                // its count.
                if (GameLevel.livesLeft <= 0) {
                    GameLevel.livesLeft = 2;
                    return;
                }
                break;
            case 4:
                // Two-player games start from fixed stages, timers, difficulty and coins, and
                // always with 2 lives.
                twoPlayer = true;
                GameLevel.stageB = 0;
                GameLevel.stageA = 0;
                GameLevel.pressTimerA = 48000;
                GameLevel.pressTimerB = 7000;
                GameLevel.livesLeft = 2;
                GameLevel.difficultyB = 0;
                GameLevel.coinsB = 0;
                return;
            case 5:
                return;
            case 6:
                gameState.stopGame();
                resumeFlag = false;
                return;
            case 11:
                resumeFlag = true;
                break;
            case 14:
            case 35: {
                // Row 0 holds the sound switch when the action is 35 and row 1 when it is 14, the
                // same rows prepareMenu fills on menus 4 and 10; the new state is saved at once.
                int row = action == 35 ? 0 : 1;
                setSoundEnabled(menu.getValueIndex(row) != 0);
                GameCanvas.playTrack(65538, 1);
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
                // All these actions wipe progress and the resume state.
                resetGameData();
                resumeFlag = false;
                return;
            case 33:
                gameState.restartLevel();
                // restartLevel gives a one-player game its 3 lives; a two-player game starts
                // with 2.
                if (twoPlayer) {
                    GameLevel.livesLeft = 2;
                }
                GameLevel.savedStage = 1;
                return;
            case 23:
                // The language row switches through the MIDlet's restart, which rebuilds the
                // menus and reloads the command labels.
                ((Restartable) GameMidlet.getInstance()).restart(menu.getValueIndex(5));
                saveSettings();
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
     * Returns the label for textId, with overrides for menus 3 and 0. An empty string
     * becomes null so the slot stays blank.
     */
    public final String labelFor(int screen, int textId,
                                        int index) {
        // On menu 3 item 0 takes text 24 once the info panel is done; on menu 0 item 0 shows the
        // panel title and item 4 shows string 46.
        if (screen == 3) {
            if (index == 0 && infoPanelDone) {
                textId = 24;
            }
        } else if (screen == 0) {
            if (index == 0) {
                return infoPanel.getTitle();
            }
            if (index != 11) {
                if (index == 4) {
                    return GameCanvas.decodeString(46);
                }
            }
        }
        String string;
        // A null string stays null and an empty string also becomes null.
        return (string = GameCanvas.decodeString(textId)
        ) != null && string.length() == 0 ? null : string;
    }

    public final void prepareMenu(int screen, ScrollMenu screenMenu,
                                     int phase) {
        // Phase 1 sets the small font on menus 7 and 8; phase 2 copies the current sound and
        // language settings into the menu's value rows.
        if (phase == 1) {
            switch (screen) {
                case 7:
                case 8:
                    screenMenu.setFonts(null, smallFont,
                            smallFont);
                    break;
                default:
                    break;
            }
        } else if (phase == 2) {
            // The sound switch shows 1 unless the music volume is 0.
            int soundValue = (GameCanvas
                    .getMusicVolume() == 0) ? 0 : 1;
            switch (screen) {
                case 4:
                    screenMenu.setValueIndex(0, soundValue);
                    screenMenu.setValueIndex(5, GameCanvas.getLanguage());
                    break;
                case 10:
                    screenMenu.setValueIndex(1, soundValue);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only screen 9 is left out.
     */
    public boolean isKeptInHistory(int screen) {
        switch (screen) {
            case 9:
                return false;
            default:
                return true;
        }
    }

    /**
     * True whenever either group is group 1.
     */
    public boolean canMove(int group, int otherGroup) {
        return otherGroup == 1 || group == 1;
    }

    /**
     * Load-step count of each resource group; the fixed part must match the steps handled in
     * loadGroupStep.
     */
    public int getGroupStepCount(int group) {
        // Counts pair with loadGroupStep. Group 0 is one font step, one step per pool-1 chunk and
        // one step that does nothing. Group 2 is the pool-4 chunks plus 8 game start steps. Group
        // 4 is two sprites, one step that does nothing, then the pool-0 chunks.
        switch (group) {
            case 0:
                return AnimationPool.stepCount(1) + 2;
            case 2:
                return 8 + AnimationPool.stepCount(4);
            case 3:
                return 3;
            case 4:
                return AnimationPool.stepCount(0) + 3;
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

    public final void loadGroupStep(int group, int step) {
        switch (group) {
            case 0: {
                if (step == 0) {
                    // The red accent font is made once per visit to menu 0; accentStyle is
                    // assigned before loadFont runs, so a failure leaves it as loadFont left it.
                    // releaseGroup(0) clears it.
                    if (!accentLoaded) {
                        accentStyle = defaultStyle;
                        try {
                            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                    Font.SIZE_SMALL);
                            ScrollMenu.loadFont(accentStyle = new Object[11], null, null, font, 0xFF0000, 0);
                        } catch (IOException e) {
                        }
                        accentLoaded = true;
                        return;
                    }
                    break;
                }
                int index;
                // Steps 1 to stepCount(1) load pool-1 chunks 0 onward; the last step falls past
                // the pool and does nothing.
                if ((index = step - 1) < AnimationPool.stepCount(1)) {
                    AnimationPool.loadChunk(1, index);
                    return;
                }
                return;
            }
            case 2:
            case 5: {
                // Pool-4 chunks come first; later steps pass a counter starting at 0 to
                // startState.
                if (step < AnimationPool.stepCount(4)) {
                    AnimationPool.loadChunk(4, step);
                    return;
                }
                gameState.startState(step - AnimationPool.stepCount(4));
                break;
            }
            case 3:
                // Group 3 step 0 resets the panel only when hasSoftKeys is set, and step 1 loads
                // the board menus only when canContinue is set; step 2 does nothing.
                if (step == 0 && hasSoftKeys) {
                    infoPanel.reset();
                }
                if (step == 1) {
                    if (canContinue) {
                        boardView.loadMenus();
                        return;
                    }
                    break;
                }
                if (step == 2) {
                    return;
                }
                break;
            case 4:
                if (step == 0) {
                    // Steps 0 and 1 make the two full-screen sprites for screens 24 and 25; step 2
                    // does nothing, and step 3 onward loads pool-0 chunk step - 3.
                    topLayer = new Sprite(65545);
                    return;
                }
                if (step == 1) {
                    bottomLayer = new Sprite(65546);
                    return;
                }
                if (step != 2) {
                    AnimationPool.loadChunk(0, step - 3);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void releaseGroup(int group, int newGroup) {
        // Groups 0, 2 and 7 run a collection after the switch, groups 4 and 6 run it inside their
        // case, and other groups release nothing and skip it.
        switch (group) {
            case 0:
                accentStyle = null;
                accentLoaded = false;
                break;
            case 2:
                gameState.releaseResources();
                break;
            case 4:
                // Both sprites drop their frames before the references are cleared, so the
                // collection below can reclaim them.
                topLayer.releaseFrames();
                topLayer = null;
                if (bottomLayer != null) {
                    bottomLayer.releaseFrames();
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
     * Load-step count of each screen (loadScreenStep runs once per step); 0 for unlisted ones.
     * The game screen has getLoadStepCount() steps in the two-player case tested below, and 1
     * otherwise.
     */
    public int getScreenStepCount(int screen) {
        switch (screen) {
            case 26:
            case 27:
            case 28:
            case 31:
            case 39:
                return 100;
            case 32:
                // A two-player game without a HUD loads in several steps, each starting part of
                // the next round in loadScreenStep.
                if (twoPlayer && gameState.hud == null) {
                    return gameState.getLoadStepCount();
                }
                return 1;
            case 43:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * True stops sound and forces the music to restart later.
     */
    public final void setLoading(int screen, boolean loading) {
        if (loading) {
            GameCanvas.stopCurrentTrack();
            GameCanvas.clearResourceCache();
            currentTrack = -1;
            return;
        }
    }

    /** No part of the loading bar is kept for image decoding. */
    public int getEventPercent(int screen) {
        return 0;
    }

    public final void loadScreenStep(int screen, int step) {
        switch (screen) {
            case 26:
                // Step 1 is the only active step for screens 26, 28 and 31; the rest of their 100
                // steps do nothing.
                if (step == 1) {
                    boardView.handleCommand(0);
                    boardView.loadMenus();
                    return;
                }
                break;
            case 27:
            case 28:
                if (step == 1) {
                    MenuScreen.open();
                    return;
                }
                if (step == 2) {
                    saveSettings();
                    return;
                }
                break;
            case 31:
                if (step == 1) {
                    infoPanel.onKeyPress(4);
                    infoPanel.reset();
                    return;
                }
                break;
            case 32:
            case 39:
                if (step == 0) {
                    // A new two-player round loads only when no HUD exists.
                    nextRound = twoPlayer && gameState.hud == null;
                }
                if (nextRound) {
                    if (step == 0) {
                        // Example: stageA 18 becomes 19, and 19 wraps to 0; stageB grows on each
                        // round.
                        GameLevel.stageB++;
                        // Each two-player round moves on one stage and wraps to stage 0 after
                        // the last.
                        if (GameLevel.stageA < MAX_LEVELS - 1) {
                            GameLevel.stageA++;
                        } else {
                            GameLevel.stageA = 0;
                        }
                    }
                    // Every step of the round passes its step number to startState; step 7 also
                    // runs a collection.
                    gameState.startState(step);
                    if (step == 7) {
                        System.gc();
                        return;
                    }
                }
                break;
            case 43:
                // The detail sprite is made here and the start command is placed on the first tick
                // of screen 43.
                detailLayer = AnimationPool.createAnimation(65641);
                detailStartPending = true;
                break;
            default:
                break;
        }
    }

    public final void leaveScreen(int screen, int nextScreen) {
        switch (screen) {
            case 43:
                // Leaving screen 43 releases the detail frames and clears GameLevel.specialActive,
                // so condition 60 turns false.
                if (detailLayer != null) {
                    detailLayer.releaseFrames();
                }
                GameLevel.specialActive = false;
                break;
            default:
                break;
        }
    }

    private static void setSoundEnabled(boolean enabled) {
        int level;
        // Music volume level: 3 on, 0 off.
        if (enabled) {
            level = 3;
        } else {
            level = 0;
        }
        GameCanvas.setMusicVolume(level);
    }

    /**
     * Chooses the music for the screen: 65537 for menus, 65539 for the game, and silence for
     * every other screen. A track already playing is not restarted.
     */
    private void selectMusic(int screen) {
        // Around the link screen the music is left exactly as it is and currentTrack is not
        // updated.
        if (linkOpened && (screen == 28 || lastScreen == 28)) {
            return;
        }
        int track = -1;
        switch (screen) {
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
                track = 65537;
                break;
            case 32:
                track = 65539;
                break;
            default:
                break;
        }
        // Screens without a track stop the music; a screen whose track already plays keeps it
        // running.
        if (track == -1) {
            GameCanvas.stopCurrentTrack();
        } else if (track != currentTrack) {
            GameCanvas.playTrack(track, -1);
        }
        currentTrack = track;
    }

    /**
     * Writes the same three fields, in the same order, that the constructor reads back.
     */
    private void saveSettings() {
        DataBuffer store;
        (store = DataBuffer.openWriter()).writeBoolean(settingsFlag);
        store.writeInt(GameCanvas.getMusicVolume());
        store.writeInt(GameCanvas.getLanguage());
        GameCanvas.saveDataBlock("settings", store, 1);
    }

    /**
     * Restores the first-run state: level 0 open, the rest locked, cleared stars, scores and
     * GameLevel progress, then passes null as the "gamedata" record.
     */
    private void resetGameData() {
        selectedIndexGlobal = 0;
        currentLevel = 0;
        if (levelStatus.length > 0) {
            levelStatus[0] = 0;
            if (levelStatus.length > 1) {
                for (int i = 1; i < MAX_LEVELS; i++) {
                    levelStatus[i] = LEVEL_LOCKED;
                }
            }
        }
        for (int i = 0; i < GameLevel.bestStars.length; i++) {
            GameLevel.bestStars[i] = 0;
        }
        GameLevel.difficultyA = 0;
        GameLevel.difficultyB = 0;
        GameLevel.reachedEnd = false;
        GameLevel.livesLeft = 2;
        GameLevel.savedStage = 1;
        GameLevel.stageA = 0;
        GameLevel.coinsA = 0;
        boardView.clearScores();
        GameCanvas.saveDataBlock("gamedata", null, 1);
    }

    private static void saveGameData() {
        // Nothing is saved while the settings panel reports index 4 or the cheat is on.
        if (GameCanvas.getSettings().getIndex() == 4) {
            return;
        }
        if (cheatMode) {
            return;
        }
        DataBuffer store = DataBuffer.openWriter();
        // Record layout: one byte, selection, MAX_LEVELS statuses, difficultyA, reachedEnd,
        // livesLeft, savedStage, currentLevel, then one int per best-star entry; loadGameData
        // reads in this order.
        store.writeByte(0);
        store.writeInt(selectedIndexGlobal);
        for (int i = 0; i < levelStatus.length; i++) {
            store.writeInt(levelStatus[i]);
        }
        store.writeInt(GameLevel.difficultyA);
        store.writeBoolean(GameLevel.reachedEnd);
        store.writeInt(GameLevel.livesLeft);
        store.writeInt(GameLevel.savedStage);
        store.writeInt(currentLevel);
        for (int i = 0; i < GameLevel.bestStars.length; i++) {
            store.writeInt(GameLevel.bestStars[i]);
        }
        GameCanvas.saveDataBlock("gamedata", store, 0);
    }

    private void loadGameData() {
        DataBuffer store;
        if ((store = GameCanvas.readDataByName("gamedata")) != null) {
            try {
                // The leading byte is skipped; only the fields after it are restored.
                store.readByte();
                selectedIndexGlobal = store.readInt();
                for (int i = 0; i < levelStatus.length; i++) {
                    // Reads exactly levelStatus.length ints, so a record written with another
                    // MAX_LEVELS would shift every field after it.
                    levelStatus[i] = store.readInt();
                }
                GameLevel.difficultyA = store.readInt();
                GameLevel.reachedEnd = store.readBoolean();
                GameLevel.livesLeft = store.readInt();
                GameLevel.savedStage = store.readInt();
                currentLevel = store.readInt();
                for (int i = 0; i < GameLevel.bestStars.length; i++) {
                    GameLevel.bestStars[i] = store.readInt();
                }
                return;
            } catch (EOFException e) {
                // Incomplete data: start from scratch
                resetGameData();
                return;
            }
        }
    }

    public final void reset() {
        skipNextKey = true;
    }

    /**
     * The same two modes decide the white page in drawMenu and the centred bounds in layoutMenu.
     */
    private static boolean isWideLayout(ScrollMenu screenMenu) {
        return screenMenu.getMode() == 4 ||
                screenMenu.getMode() == 5;
    }

    /**
     * Filters menu items before they are added; any item not listed here is allowed. On menu 0 the
     * link items depend on hasLinks and settingsFlag, item 4 on string 46 and item 0 on the panel
     * title.
     */
    private boolean isActionAllowed(int screen, int index) {
        switch (screen) {
            case 0:
                if (index == 8) {
                    return false;
                }
                if (index == 1) {
                    return hasLinks && !settingsFlag;
                }
                if (index == 7) {
                    return hasLinks && settingsFlag;
                }
                if (index == 4) {
                    return GameCanvas.decodeString(46
                    ) != null;
                }
                if (index == 0) {
                    return infoPanel.getTitle() !=
                            null;
                }
                if (index == 11) {
                    return false;
                }
                if (index == 5) {
                    return false;
                }
                break;
            case 4:
                if (index == 0) {
                    return true;
                }
                if (index == 1) {
                    return false;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 4) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                break;
            case 10:
                if (index == 1) {
                    return true;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                if (index == 4) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setMenuLayout(int screen, ScrollMenu screenMenu, int layout, int count, int align) {
        screenMenu.setLayout(layout, count, align);
    }

    public void setMenuTitle(int screen,
            ScrollMenu screenMenu, String label, Image image, int align) {
        // An image replaces the label; the label is used only when no image is given.
        screenMenu.addButton(image == null ? label : null, image, align);
    }

    public final void setSoftKey(int screen, ScrollMenu screenMenu, int keyCode,
                                  int slot) {
        // Negative key codes leave the soft key unset.
        if (keyCode >= 0) {
            screenMenu.setSize(keyCode, slot);
        }
    }

    public final void addMenuItem(int screen, ScrollMenu screenMenu,
                                     int index, int state, String label, Sprite sprite, Image[] images, int id) {
        // Items rejected by isActionAllowed are never added.
        if (isActionAllowed(screen, index)) {
            screenMenu.addSprite(index, state, label, images, id);
        }
    }

    public final void addValueItem(int screen, ScrollMenu screenMenu,
                                    int index, String label, Sprite sprite, Image[] images, String[] values, Sprite valueSprite, Image[] valueImages, int id) {
        if (isActionAllowed(screen, index)) {
            // Row 5 of menu 4 takes the first column of each language table entry as its values,
            // so its value index is the language index used by setLanguage and restart.
            if (screen == 4 && index == 5) {
                // The language row lists the languages found at start.
                String[][] languages = GameCanvas.getLanguageTable();
                values = new String[languages.length];
                for (int i = 0; i < languages.length; i++) {
                    values[i] = languages[i][0];
                }
            }
            screenMenu.setItemWithValues(index, label, images, values,
                    valueImages, id);
        }
    }

    public void setMenuMode(int screen,
            ScrollMenu screenMenu, int mode) {
        screenMenu.setMode(mode);
    }

    public final void layoutMenu(int screen, ScrollMenu screenMenu) {
        int width = GameCanvas.screenWidth();
        int height = GameCanvas.screenHeight();
        int x = 0;
        int y = 0;
        // Wide menus are sized to their preferred width and height and centred above the soft-key
        // bar; other menus fill the screen from (0, 0).
        if (isWideLayout(screenMenu)) {
            int availableWidth = GameCanvas.screenWidth();
            int availableHeight = GameCanvas.screenHeight() -
                    GameCanvas.getSoftKeyBarHeight();
            width = screenMenu.getPreferredWidth(availableWidth);
            height = screenMenu.getPreferredHeight(width,
                    availableHeight);
            x = (availableWidth - width) >> 1;
            y = (availableHeight - height) >> 1;
        }
        screenMenu.setBounds(x, y, width, height);
    }

    /**
     * Menus 7 and 8 and screens 24 and 25 return false; all others return true.
     */
    public boolean preloadsMenu(int screen) {
        switch (screen) {
            case 7:
            case 8:
            case 24:
            case 25:
                return false;
            default:
                return true;
        }
    }

    public final void drawLoadingBar(Graphics g, int percent) {
        int width = GameCanvas.screenWidth();
        int height = GameCanvas.screenHeight();
        Renderer renderer;
        (renderer = GameCanvas.getScreenHandler()).setRGBColor(0x000000);
        renderer.fillRect(0, 0, width, height);
        renderer.setRGBColor(0xFFFFFF);
        renderer.setRGBColor(48114);
        // Example on 240 by 320 at 50 percent: the bar is 120 by 5 at (60, 157), the inner width
        // is 116, and the fill is 58 wide and 1 high at (62, 159).
        int barWidth = width >> 1;
        int barHeight = Math.max(height >> 6, 5);
        int innerWidth = barWidth - 4;
        int startX = (width - barWidth) >> 1;
        int startY = (height - barHeight) >> 1;
        // percent is a percentage of the inner width, which leaves a 2 px margin on each side.
        int fillWidth = innerWidth * percent / 100;
        renderer.strokeRect(startX, startY,
                barWidth - 1, barHeight - 1);
        renderer.fillRect(startX + 2, startY + 2, fillWidth,
                barHeight - 4);
    }
}

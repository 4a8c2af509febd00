/**
 * Gates start-up behind a limited-launch notice driven by application properties 10 (link), 11
 * (timeout) and 12 (launch limit). The constructor raises a one-byte launch count in the "pc"
 * record and starts on the expired screen once that count passes the limit. `update` builds three
 * dialogs lazily, shows the one matching `state`, and polls it for commands. A continue command
 * returns 4 and tears the dialogs down. A visit-link or quit command marks the screen finished and
 * destroys the application. `handleKey` only changes `state`, and the next `update` notices the
 * new screen by reference and shows it.
 */
public final class TrialScreen implements Runnable {

    // State flags
    boolean available;
    boolean finished;

    // Screen data
    private Object[][] screens;
    Object[] currentScreen;
    private boolean linkEnabled;
    private String serverLink;

    // Trial state
    int state = 0;
    int elapsed;
    int timeout;
    boolean exitRequested;

    private int attempts;          // launch count stored in the "pc" record
    private int maxAttempts;

    public TrialScreen() {
        serverLink = Game.getProperty(10);
        // Without property 10, `update` returns 2, `handleKey` returns false and `getLabel`
        // returns null.
        available = serverLink != null;
        // The value "nolink" keeps the screen available but drops the visit command.
        linkEnabled = !"nolink".equals(serverLink);

        String timeoutStr;
        if ((timeoutStr = Game.getProperty(11)) != null) {
            // The value is in seconds; for example "30" gives 30000.
            int secs = Integer.parseInt(timeoutStr);
            timeout = secs * 1000;
        }

        String attemptsStr;
        if ((attemptsStr = Game.getProperty(12)) != null) {
            maxAttempts = Integer.parseInt(attemptsStr);
            // A limit of 0 leaves the record untouched and never expires.
            if (maxAttempts != 0) {
                byte[] data;
                if ((data = Game.readRecord("pc")) != null) {
                    // The count is read back from a single signed byte.
                    attempts = data[0];
                } else {
                    data = new byte[1];
                }
                // The current launch is counted before saving; with a limit of 3 and a stored 3,
                // attempts becomes 4 and the expired screen is chosen.
                attempts++;
                data[0] = (byte) attempts;
                Game.writeRecord("pc", data, 1);

                if (attempts > maxAttempts) {
                    state = 1;
                }
            }
        }
    }

    // --- Handle key events ---

    public final boolean handleKey(int keyCode) {
        if (!available) {
            return false;
        }
        // Key 2 returns to whichever screen matches the launch count; key 4 opens screen 2.
        if (keyCode == 2) {
            // Back to the trial or expired screen, depending on launches left
            Game.resetInput();
            if (attempts > maxAttempts) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        } else if (keyCode == 4) {
            // Switch to screen 2
            exitRequested = false;
            state = 2;
            return true;
        }
        return false;
    }

    // --- Main update ---

    public final int update(int delta) {
        if (!available) {
            return 2;
        }

        if (finished) {
            return 0;
        }

        int result = 0;

        // Screens are rebuilt after the continue cleanup nulls them.
        if (screens == null) {
            buildScreens();
        }

        // Check for screen changes
        if (currentScreen == null || currentScreen != screens[state]) {
            currentScreen = screens[state];
            Game.showScreen(currentScreen);
        } else {
            // Update current screen
            int[] eventResult;
            if ((eventResult = Game.pollScreenEvent(currentScreen, delta)) != null) {
                // Command ids match those assigned in `buildScreens`: 1 and 5 continue, 24 visits
                // the link, and 6 quits.
                if (eventResult[1] == 1) {
                    // Continue
                    exitRequested = true;
                    result = 4;
                } else if (eventResult[1] == 24) {
                    // Visit link
                    BaseCanvas.openLink(serverLink);
                    finished = true;
                } else if (eventResult[1] == 5) {
                    // Continue
                    exitRequested = true;
                    result = 4;
                } else if (eventResult[1] == 6) {
                    // Quit
                    finished = true;
                }
            }
        }

        // Cleanup on exit
        if (result != 0) {
            state = 0;
            Game.closeScreen();
            currentScreen = null;
            screens = null;
        }

        // After finishing, later calls return 0 at the early check, so destroyApp is not repeated.
        if (finished) {
            try {
                BaseCanvas.midlet.destroyApp(false);
            } catch (Exception e) {
                // ignore
            }
        }

        return result;
    }

    public final void run() {
        // Thread entry point - not used
    }

    // --- Build the 3 sub-screens ---

    public final void buildScreens() {
        String titleText = Game.getText(233);
        String bodyText;

        if (maxAttempts > 0) {
            // The remaining count includes the current launch; for example a limit of 5 with
            // attempts 2 shows 4.
            titleText = new StringBuffer().append(titleText).append("\\n")
                    .append(Game.formatText(Game.getText(234), new String[]{new StringBuffer().append("").append(maxAttempts - attempts + 1).toString()}))
                    .toString();

            if (attempts > maxAttempts) {
                bodyText = Game.getText(235);
            } else {
                bodyText = Game.getText(236);
            }
        } else {
            bodyText = Game.getText(236);
        }

        String visitText;
        String exitText;
        // Command 24 is registered only when the link is enabled, and its label comes from text
        // 237.
        if (linkEnabled) {
            Game.registerCommand(24, 237, null, 0);
            visitText = new StringBuffer().append(bodyText).append("\\n")
                    .append(Game.getText(238)).toString();
            exitText = Game.getText(239);
        } else {
            exitText = Game.getText(240);
            visitText = new StringBuffer().append(bodyText).append("\\n")
                    .append(exitText).toString();
        }

        screens = new Object[3][];
        String title = Game.getText(241);

        // Screen 0: Main trial screen
        screens[0] = new Object[31];
        Game.initDialog(screens[0]);
        Game.setDialogStyle(screens[0], 1, 2, 0);
        Game.setDialogTitle(screens[0], title, null, 1);
        Game.addDialogText(screens[0], 1, 1, titleText, null, 0);
        ((int[]) screens[0][4])[0] = 1; // first command -> continue
        Game.layoutDialog(screens[0], Game.getScreenWidth(), Game.getScreenHeight(), false);

        // Screen 1: Expired screen
        screens[1] = new Object[31];
        Game.initDialog(screens[1]);
        Game.setDialogStyle(screens[1], 1, 2, 0);
        Game.setDialogTitle(screens[1], title, null, 1);
        Game.addDialogText(screens[1], 1, 1, visitText, null, 0);
        // Without a link, the expired screen offers only quit.
        if (linkEnabled) {
            ((int[]) screens[1][4])[0] = 24; // first command -> visit
        }
        ((int[]) screens[1][4])[1] = 6; // second command -> quit
        Game.layoutDialog(screens[1], Game.getScreenWidth(), Game.getScreenHeight(), false);

        // Screen 2
        screens[2] = new Object[31];
        Game.initDialog(screens[2]);
        Game.setDialogStyle(screens[2], 1, 2, 0);
        Game.setDialogTitle(screens[2], title, null, 1);
        Game.addDialogText(screens[2], 1, 1, exitText, null, 0);
        if (linkEnabled) {
            ((int[]) screens[2][4])[0] = 24;
        }
        // Out of launches, screen 2 offers quit; otherwise it offers continue.
        if (attempts > maxAttempts) {
            ((int[]) screens[2][4])[1] = 6; // second command -> quit
        } else {
            ((int[]) screens[2][4])[1] = 5; // second command -> continue
        }
        Game.layoutDialog(screens[2], Game.getScreenWidth(), Game.getScreenHeight(), false);
    }

    // --- Queries ---

    public final String getLabel() {
        if (!available) {
            return null;
        }
        return Game.getText(50);
    }

    public final int getScreenType() {
        // This mirrors `update`, which also returns 2 when no link property exists.
        if (available) {
            return 4;
        }
        return 2;
    }
}

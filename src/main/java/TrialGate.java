// =============================================================================
// TRIAL GATE
// =============================================================================

/**
 * Local trial flow with optional time and count limits.
 */
public final class TrialGate implements Runnable
{
	/**
	 * Active trial screen table.
	 */
	Object[] currentScreen;

	/**
	 * Prompt screens for this gate.
	 */
	private Object[][] screens;

	/**
	 * Reads config entries 10 to 12; the gate is enabled only when entry 10 is present. A count
	 * limit persists a one-byte counter in record "pc" and bumps it on every construction, so with
	 * maxUses 3 and a stored 3 the count becomes 4 and the gate starts on screen 1.
	 */
	public TrialGate()
	{
		this.licenseKey = GameConfig.getString(10);
		this.enabled = licenseKey != null;

		String seconds = GameConfig.getString(11);
		if (seconds != null) {
			// The configured value is in seconds and is stored as milliseconds, so 30 becomes
			// 30000.
			timeLimit = Integer.parseInt(seconds) * 1000;
		}

		String limit = GameConfig.getString(12);
		if (limit != null) {
			maxUses = Integer.parseInt(limit);
			// A limit of 0 skips the counter entirely, leaving useCount at 0.
			if (maxUses != 0) {
				byte[] state;
				if ((state = GameConfig.readBytes("pc")) != null) {
					useCount = state[0];
				}
				else {
					state = new byte[1];
				}

				useCount++;
				state[0] = (byte)useCount;
				GameConfig.writeBytes("pc", state, 1);

				if (useCount > maxUses) {
					this.state = 1;
				}
			}
		}
	}

	/**
	 * Returns true only when the command is consumed. Command 2 chooses screen 0 or 1 by whether
	 * uses are exhausted, and command 4 stops the timer and chooses screen 2.
	 */
	public final boolean handleCommand(int cmd)
	{
		if (!enabled) return false;
		if (cmd == 2) {
			GameConfig.saveState();
			if (useCount > maxUses) {
				this.state = 1;
			}
			else this.state = 0;
			return true;
		}
		else if (cmd == 4) {
			running = false;
			state = 2;
			return true;
		}
		return false;
	}

	/**
	 * Returns 2 when disabled and 0 when expired or still showing a prompt. It returns 4 once the
	 * user resumes from a prompt.
	 */
	public final int tick(int action)
	{
		if (!enabled) return 2;
		if (expired) return 0;

		int result = 0;
		if (screens == null) buildScreens();

		// Uses a reference comparison, so a state change made by handleCommand swaps the screen on
		// the next tick. The swap tick only initialises the screen and consumes no action.
		if (currentScreen == null || currentScreen != screens[state]) {
			currentScreen = screens[state];
			GameConfig.initScreen(currentScreen);
		}
		else {
			int[] evt;
			if ((evt = GameConfig.updateSequence(currentScreen, action)) != null) {
				if (evt[1] == 1) {
					running = true;
					result = 4;
				}
				else if (evt[1] != 24) {
					if (evt[1] == 5) {
						running = true;
						result = 4;
					}
					else if (evt[1] == 6) {
						expired = true;
					}
				}
			}
		}

		// Dropping the screens forces buildScreens to run again on the next prompt, using the
		// current counts.
		if (result != 0) {
			state = 0;
			GameConfig.reset();
			currentScreen = null;
			screens = null;
		}

		// An expired trial closes the application
		if (expired) {
			try { GameMidlet.instance.destroyApp(false); } catch (Exception e) {}
		}
		return result;
	}

	/**
	 * Empty body; nothing here uses the thread entry point.
	 */
	public final void run()
	{
	}

	/**
	 * Builds one screen per state index. Screen 0 shows the title, screen 1 shows the description
	 * plus purchase text, and screen 2 shows the purchase text.
	 */
	public final void buildScreens()
	{
		String title = GameConfig.getText(102);
		String desc;
		if (maxUses > 0) {
			// Remaining uses include the current run, so with maxUses 5 and useCount 2 the text
			// shows 4. The "\\n" is a backslash followed by n, not a newline character.
			title = title + "\\n" + GameConfig.format(GameConfig.getText(103), new String[] {String.valueOf(maxUses - useCount + 1)});
			if (useCount > maxUses) {
				desc = GameConfig.getText(104);
			}
			else desc = GameConfig.getText(105);
		}
		else desc = GameConfig.getText(105);

		String purchase = GameConfig.getText(107);
		String full = desc + "\\n" + purchase;

		screens = new Object[3][];
		String okLabel = GameConfig.getText(108);

		Object[][] s = screens;
		Object[] sub = new Object[24];
		GameConfig.initMenu(sub);
		s[0] = sub;
		GameConfig.addText(screens[0], 1, 2, 0);
		GameConfig.addLabel(screens[0], okLabel, null, 1);
		GameConfig.addOption(screens[0], 1, 1, title, 0);
		((int[])screens[0][5])[0] = 1;
		// Screens 1 and 2 write 6 or 5 into slot 5 at index 1, the same codes tick treats as
		// expiry and resume.
		GameConfig.layoutMenu(screens[0], GameConfig.width(), GameConfig.height(), false);

		s = screens;
		sub = new Object[24];
		GameConfig.initMenu(sub);
		s[1] = sub;
		GameConfig.addText(screens[1], 1, 2, 0);
		GameConfig.addLabel(screens[1], okLabel, null, 1);
		GameConfig.addOption(screens[1], 1, 1, full, 0);
		((int[])screens[1][5])[1] = 6;
		GameConfig.layoutMenu(screens[1], GameConfig.width(), GameConfig.height(), false);

		s = screens;
		sub = new Object[24];
		GameConfig.initMenu(sub);
		s[2] = sub;
		GameConfig.addText(screens[2], 1, 2, 0);
		GameConfig.addLabel(screens[2], okLabel, null, 1);
		GameConfig.addOption(screens[2], 1, 1, purchase, 0);
		if (useCount > maxUses) {
			((int[])screens[2][5])[1] = 6;
		}
		else ((int[])screens[2][5])[1] = 5;
		GameConfig.layoutMenu(screens[2], GameConfig.width(), GameConfig.height(), false);
	}

	// =========================================================================
	// MEMBERS

	/**
	 * Current gate flow state.
	 */
	int state = 0;

	/**
	 * Elapsed trial runtime in milliseconds.
	 */
	int elapsed;

	/**
	 * Maximum allowed trial runtime in milliseconds.
	 */
	int timeLimit;

	/**
	 * Whether the trial timer is currently running.
	 */
	boolean running;

	/**
	 * Use counter used for count-limited trials.
	 */
	private int useCount;

	/**
	 * Maximum allowed number of uses before expiry.
	 */
	private int maxUses;

	/**
	 * Whether local trial gating is enabled.
	 */
	boolean enabled;

	/**
	 * Whether the trial has expired.
	 */
	boolean expired;

	/**
	 * License key from the configuration; the gate is enabled when it is present.
	 */
	private String licenseKey;

	public final String getTitle() {return enabled ? GameConfig.getText(49) : null;}
	/**
	 * Mode 2 matches what tick returns for a disabled gate.
	 */
	public final int getMode() {return enabled ? 4 : 2;}
}

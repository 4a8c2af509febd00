/*
 * Serves as the game's single LCDUI canvas and as a static service hub. Canvas key callbacks fill
 * small pending arrays, which flushPendingInput later replays to the GameMidlet as numbered
 * events. Soft commands are placed into a primary and a secondary slot using a table of labels and
 * priorities. Packed resource files are loaded one at a time into a shared cache, and raw entries,
 * images, players and charset-mapped language strings are cut from it by a packed file/entry
 * index. Music, RMS records, a menu state machine kept in a caller-owned Object[], fixed-point
 * maths, two random generators and literal game tables fill the rest, and attachApp must run first
 * because most static methods reach the canvas or the app through the fields it sets.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.UiApplication;

/**
 * Most state is static and shared through the one instance that attachApp creates. The constructor
 * writes the static key arrays, so a second instance would reset them.
 */
public final class GameCanvas extends Canvas implements CommandListener, PlayerListener, GlobalEventListener, KeyListener {

	private static GameMidlet			app;
	/**
	 * When true, hideNotify does not pause the app; setActive(false) sets it while another screen
	 * is shown.
	 */
	private static boolean				suppressPause;
	/**
	 * Absorbs exactly one showNotify, so returning through setActive(true) does not call startApp
	 * a second time.
	 */
	private static boolean				skipShowNotify;

	/**
	 * The primary and secondary slots each hold a command id (-1 when empty), its priority and its
	 * decoded label. placeCommand fills them and resetSelection empties them.
	 */
	private static int					primaryCommandId;
	private static int					primaryPriority;
	private static String				secondaryLabel;
	private static String				primaryLabel;
	private static int					secondaryCommandId;
	private static Command				primaryCommand;
	private static int					lastSelection;

	private static int					pendingSoundId;
	private static Command				secondaryCommand;
	private static int					secondaryPriority;
	private static boolean				cacheDirty;
	/**
	 * Keyed by command id OR'ed with a tag in the top byte: tag 0 maps to the Integer label
	 * resource id, 0x1000000 to the decoded label String and 0x3000000 to the Integer priority.
	 * loadAppStrings creates it, so it is null before that runs.
	 */
	private static Hashtable			commandTable;
	private static boolean				forcedRepaint;
	private static boolean				repaintRequested;

	private static GameCanvas			instance;

	/**
	 * Keys currently held, in press order, valid from index 0 to pressedCount; a count of -1 means
	 * none. keyPressed grows the array by one slot when it is full, and keyReleased compacts it.
	 */
	private static int[]				pressedKeys;
	private static int					pressedCount;
	/**
	 * Per-flush queues for presses, releases and repeats. Each keeps at most five codes because
	 * the count check stops at index 4; later events before a flush are dropped, while the
	 * matching has-flag stays set.
	 */
	private static int[]				pressedHistory;
	private static int					pressedHistoryCount;
	private static int[]				releasedHistory;
	private static int					releasedHistoryCount;
	private static int[]				repeatHistory;
	private static int					repeatHistoryCount;

	/**
	 * Set by the canvas callbacks and cleared by flushPendingInput once the matching queue has
	 * been replayed.
	 */
	public static boolean				hasKeyPress				= false;
	public static boolean				hasKeyRelease			= false;
	public static boolean				hasKeyRepeat			= false;

	/**
	 * Set by placeCommand mode 4. When not -1, it takes precedence over the secondary and primary
	 * commands for key -11 in flushPendingInput.
	 */
	private static int					selectedCommandId;

	private UiApplication				uiApplication;
	public static boolean				menuRequested			= false;
	/**
	 * keyDown uses menuHeld to block its synthesized key-169 event. prevKeyCode and currentKeyCode
	 * let keyDown look at the key recorded by the last keyUp.
	 */
	private boolean						menuHeld				= false;

	private int							prevKeyCode				= 0;
	private int							currentKeyCode			= 0;

	/**
	 * Indexed by getPlayerType, which as shown returns 0, so players are created with the first
	 * type. fileExtensions lines up with it entry for entry.
	 */
	private static final String[]		mimeTypes				= new String[] { //
			"audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };

	private static final String[]		fileExtensions			= new String[] { //
			".mid", ".wav", ".amr", ".mp3" };

	/**
	 * Two player slots. playTrack releases both before it creates a new currentPlayer.
	 */
	private static Player				musicPlayer;
	private static int					musicId;
	private static Player				currentPlayer;
	private static int					currentTrack;
	/**
	 * The user volume step. VolumeControl receives the step times 20, so step 5 gives 100, the top
	 * of that control's range.
	 */
	private static int					volumeLevel;
	private static int					loopCount;
	private static int[]				slotOwners;
	private static int					volumeSetting;
	private static int					lastVolumePercent;
	/**
	 * These flags decide whether resetSettings and applyPendingSettings touch slotOwners,
	 * lastVolumePercent and volumeSetting.
	 */
	private static boolean				useVolumeSetting		= false;
	private static boolean				useVolumePercent		= false;
	private static boolean				useSlotOwners			= false;

	/**
	 * Selects how loadResourceFile reads a file. Only format 0 is handled; any other value makes
	 * loading a new name return false, with the cache cleared.
	 */
	private static int					resourceFormat;
	/**
	 * The one cached resource file, held as its name and whole contents. Loading another name
	 * replaces both, so bytes taken from the cache must be used or copied before the next load.
	 */
	private static String				loadedResourceName;
	private static byte[]				resourceData;
	private static int					currentLanguage;
	private static String[]				languageNames;

	/**
	 * For each language, [0] holds string entry 1 and [1] holds string entry 4 of that language's
	 * first file. The language name (entry 2) goes to languageNames.
	 */
	private static String[][]			languageTable;

	/**
	 * 25 slots filled from the 'p' resource and from application properties, read 1-based through
	 * getStringByIndex.
	 */
	private static String[]				appStrings;
	/**
	 * Maps each stored byte to a character. decodeString rebuilds it lazily and setLanguage drops
	 * it.
	 */
	private static char[]				charset;
	private static final char[]			signChars				= new char[] { //
			'#', '\u2212', '-' };

	/**
	 * Prepended to every resource name before getResourceAsStream.
	 */
	public static String				resourcePrefix			= "";
	/**
	 * When true, saveRecordNoCheck writes nothing and saveRecord writes only with options 1.
	 * setSoundDisabled stores the negation of its argument.
	 */
	private static boolean				soundDisabled;
	/**
	 * Lazily created singletons handed out by getSettings and getScreenHandler.
	 */
	private static Screen				settings;
	private static Renderer				screenHandler;
	private static int					timeoutMs				= 1000;

	private static final int[]			specialKeyCodes			= new int[] { //
			0x10004, 0x10005 };

	/**
	 * Shared zero-length array given to second-range menu items whose list count is zero, so no
	 * empty array is allocated per item.
	 */
	public static int[]					emptyInts;

	public static int[]					rateTableHigh;
	public static int[]					rateTableLow;
	public static int[]					dropThresholdsA;
	public static int[]					dropThresholdsB;
	public static int[]					dropThresholdsC;
	public static int[]					dropThresholdsD;
	public static int[]					sizeTable;
	public static int[]					reservedTable1;
	public static int[]					reservedTable2;
	public static int[]					reservedTable3;
	public static int[]					reservedTable4;
	public static int[]					reservedTable5;
	public static int[]					reservedTable6;
	public static int[]					reservedTable7;
	public static int[]					reservedTable8;
	public static int[]					reservedTable9;
	public static int[]					reservedTable10;
	public static int[]					reservedTable11;
	public static int[]					reservedTable12;
	public static int[]					reservedTable13;
	public static int[]					reservedTable14;
	public static int[]					reservedTable15;
	public static int[]					reservedTable16;
	public static int[]					reservedTable17;
	public static int[]					reservedTable18;
	public static int[]					reservedTable19;
	public static int[]					reservedTable20;
	public static int[]					reservedTable21;
	/**
	 * 50 entries, as many as there are formation arrays below.
	 */
	public static int[]					formationSpeeds;
	public static int[]					formation100;
	public static int[]					formation101;
	public static int[]					formation102;
	public static int[]					formation103;
	public static int[]					formation104;
	public static int[]					formation105;
	public static int[]					formation106;
	public static int[]					formation107;
	public static int[]					formation108;
	public static int[]					formation109;
	public static int[]					formation110;
	public static int[]					formation111;
	public static int[]					formation112;
	public static int[]					formation113;
	public static int[]					formation114;
	public static int[]					formation115;
	public static int[]					formation116;
	public static int[]					formation117;
	public static int[]					formation118;
	public static int[]					formation119;
	public static int[]					formation120;
	public static int[]					formation121;
	public static int[]					formation122;
	public static int[]					formation123;
	public static int[]					formation124;
	public static int[]					formation125;
	public static int[]					formation126;
	public static int[]					formation127;
	public static int[]					formation128;
	public static int[]					formation129;
	public static int[]					formation130;
	public static int[]					formation131;
	public static int[]					formation132;
	public static int[]					formation133;
	public static int[]					formation134;
	public static int[]					formation135;
	public static int[]					formation136;
	public static int[]					formation137;
	public static int[]					formation138;
	public static int[]					formation139;
	public static int[]					formation140;
	public static int[]					formation141;
	public static int[]					formation142;
	public static int[]					formation143;
	public static int[]					formation144;
	public static int[]					formation145;
	public static int[]					formation146;
	public static int[]					formation147;
	public static int[]					formation148;
	public static int[]					formation149;
	public static int[][]				levelSpawns;
	public static int[][]				angleTable;
	public static int[]					spawnIntervals;

	public static int[][]				bossSpawns;

	/**
	 * 256 entries covering one full turn in Q15, where 32768 stands for 1.0. sineAt builds it on
	 * first use.
	 */
	public static int[]					sineTable;
	/**
	 * randomSeed is the 32-bit state of nextLcgSeed. randomState48 is the 48-bit state of
	 * nextRandom48, which seeds itself from the clock while randomSeeded is false.
	 */
	public static int					randomSeed;
	public static long					randomState48;

	public static boolean				randomSeeded;
	public static int					elapsedTicks;

	static {
		// Runs once at class load, so the tables and emptyInts exist before attachApp creates the
		// canvas.
		initTables();
		initEmptyInts();
		hasKeyPress = false;
		hasKeyRelease = false;
		hasKeyRepeat = false;
		menuRequested = false;
	}

	public GameCanvas() {
		// Five slots per array, with counts starting at -1 for empty. The arrays are static, so
		// this resets any keys queued before the constructor ran.
		pressedKeys = new int[5];
		pressedHistory = new int[5];
		releasedHistory = new int[5];
		repeatHistory = new int[5];
		pressedCount = -1;
		pressedHistoryCount = -1;
		releasedHistoryCount = -1;
		repeatHistoryCount = -1;

		// Registering with the device UiApplication lets keyDown, keyUp and eventOccurred receive
		// key and system events in addition to the MIDP callbacks.
		uiApplication = UiApplication.getUiApplication();
		uiApplication.addKeyListener(this);
		uiApplication.addGlobalEventListener(this);
	}

	public static void pollMusic(int newVolume) {
		if (currentPlayer != null) {
			idleTick();
		}
	}

	/**
	 * Only stops playback. Unlike stopCurrentTrack, it keeps the player and currentTrack, and it
	 * swallows any exception from stop.
	 */
	public static void stopMusic() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void keyReleased(int keyCode) {
		// Key 27 releases are dropped entirely: neither the held list nor the release queue
		// changes.
		if (keyCode == 27) {
			return;
		}

		// Key 169 takes a separate path, which keyDown also reaches synthetically. It sets
		// menuRequested and, if a secondary command is placed, forwards it to the app as event 3,
		// the same event used for chosen commands. It then returns without touching the held list
		// or the release queue.
		if (keyCode == 169) {
			menuHeld = true;
			menuRequested = true;

			if (secondaryCommandId != -1) {
				app.handleKey(secondaryCommandId, 3);
			}

			if (secondaryCommandId == 7) {
				return;
			} else {
				return;
			}
		}

		// Removes every copy of keyCode from pressedKeys by compacting in place; shift counts the
		// copies skipped so far. For [5,7,5,9] with key 5: index 0 takes 7, index 1 skips the
		// second 5 and takes 9, shift ends at 2, and the list becomes [7,9].
		int shift = 0;
		for (int i = 0; i <= pressedCount; i++) {
			while (i + shift <= pressedCount && pressedKeys[i + shift] == keyCode) {
				shift++;
			}

			if (i + shift <= pressedCount) {
				pressedKeys[i] = pressedKeys[i + shift];
			}
		}

		pressedCount -= shift;

		// Queued for flushPendingInput as event 1. A release of a key that was never pressed is
		// still queued.
		if (releasedHistoryCount < 4) {
			releasedHistory[++releasedHistoryCount] = keyCode;
		}

		hasKeyRelease = true;
	}

	@Override
	protected void hideNotify() {
		try {
			// Pausing is skipped while another screen is shown through setActive(false). Any
			// Throwable from pauseApp is swallowed, so the system callback returns normally.
			if (!suppressPause) {
				app.pauseApp();
			}
		} catch (Throwable ignored) {
		}
	}

	public static byte[] readResourceEntry(int resourceIndex) {
		byte[] result = null;

		// The index packs the file number in the high 16 bits and the entry number in the low 16,
		// so 0x00020005 reads entry 5 of file r2. -1 yields null; any other index returns a copy
		// cut from the cached file.
		if (resourceIndex != -1) {
			int fileIndex = resourceIndex >>> 16;
			int entryIndex = resourceIndex & 0xFFFF;

			loadResourceFile(new StringBuffer().append("r").append(fileIndex).toString());
			result = readResourceBytes(entryIndex);
		}

		return result;
	}

	@Override
	protected void keyRepeated(int keyCode) {
		if (keyCode == -11111 || keyCode == -11111) {
			return;
		}

		// Repeats are queued like presses, at most five per flush, and are replayed as event 2;
		// code -11111 is discarded.
		if (repeatHistoryCount < 4) {
			repeatHistory[++repeatHistoryCount] = keyCode;
		}

		hasKeyRepeat = true;
	}

	public static boolean loadResourceFile(String fileName) {
		boolean result = false;

		// If the name matches the cached file, the method returns true without opening a stream,
		// so repeated reads from one file are cheap.
		if (fileName.equals(loadedResourceName)) {
			result = true;
			return result;
		}

		// The cache is cleared before opening, so a missing or failed file leaves nothing cached
		// and returns false.
		GameMidlet.suppressFrameReport();
		loadedResourceName = null;
		resourceData = null;

		try {
			switch (resourceFormat) {
				case 0: {
					resourceData = new byte[4];
					InputStream in = instance.getClass().getResourceAsStream(
							new StringBuffer().append(resourcePrefix).append(fileName).toString());

					if (in != null) {
						// Read total size
						in.read(resourceData, 0, 4);
						int totalSize = readBigEndianInt(0);

						// Read all data
						resourceData = new byte[totalSize];
						int bytesRead = 4;
						while (bytesRead < totalSize) {
							bytesRead += in.read(resourceData, bytesRead, totalSize - bytesRead);
						}
						in.close();

						loadedResourceName = fileName;
						result = true;
					}
					break;
				}

				default:
					break;
			}
		} catch (Exception ignored) {
		}

		return result;
	}

	public static void setCommandLabel(int commandId, String label) {
		cacheDirty = true;
		// Updates the stored label and, when the command is currently placed, the slot label too,
		// so the new text shows without placing the command again.
		commandTable.put(new Integer(0x1000000 | commandId), label);

		if (primaryCommandId == commandId) {
			primaryLabel = label;
		}

		if (secondaryCommandId == commandId) {
			secondaryLabel = label;
		}
	}

	public static int getCommandPriority(int commandId) {
		// The command must already be registered through storeImageEntry; this unboxes its stored
		// Integer priority.
		return ((Integer) commandTable.get(new Integer(0x3000000 | commandId))).intValue();
	}

	private static void applyPendingSettings() {
		if (useSlotOwners) {
		}

		// Any value other than 100 is applied to the new player. resetSettings sets 127, so with
		// useVolumePercent a new track starts at step times 20 times 127 / 100.
		if (useVolumePercent && lastVolumePercent != 100) {
			setVolumePercent(lastVolumePercent);
		}

		if (useVolumeSetting) {
			pollMusic(volumeSetting);
		}
	}

	public static void releaseMusicPlayer() {
		// Clears both the reference and the id, so a later call finds nothing to release.
		releasePlayer(musicPlayer);
		musicPlayer = null;
		musicId = -1;
	}

	public static void setActive(boolean active) {
		// Activating sets skipShowNotify before setScreen, so the showNotify that follows does not
		// call startApp. Deactivating sets suppressPause, so the hideNotify caused by switching
		// screens does not pause the game.
		if (active) {
			suppressPause = false;
			skipShowNotify = true;
			GameMidlet.setScreen(instance);
		} else {
			suppressPause = true;
		}
	}

	public static void attachApp(GameMidlet midlet) {
		// Creates the canvas only once; later calls only replace the app. Call this before
		// anything that uses instance or app.
		if (instance == null) {
			instance = new GameCanvas();
		}
		app = midlet;
	}

	private static void idleTick() {
	}

	public static int screenWidth() {
		return instance.getWidth();
	}

	public boolean keyChar(char charCode, int modifiers, int time) {
		return false;
	}

	public static int getLanguage() {
		return currentLanguage;
	}

	public static void loadAppStrings() {
		GameMidlet.suppressFrameReport();
		// 25 one-based slots. The 'p' resource fills them with records of one index byte followed
		// by a UTF string, read until EOFException ends the loop. An index byte outside 1 to 25
		// throws, the outer catch swallows it, and the rest of the file is abandoned.
		appStrings = new String[0x19];

		if (!"null".equals("null")) {
			resourcePrefix = "null";
		}

		// Load the 'p' string resource
		try {
			InputStream in = instance.getClass().getResourceAsStream(
					new StringBuffer().append(resourcePrefix).append("p").toString());
			if (in != null) {
				DataInputStream dataIn = new DataInputStream(in);
				try {
					while (true) {
						byte index = dataIn.readByte();
						appStrings[index - 1] = dataIn.readUTF();
					}
				} catch (EOFException ignored) {
					dataIn.close();
				}
			}
		} catch (Exception ignored) {
		}

		// Load JAD properties
		for (int i = 1; i <= 0x19; i++) {
			String prop = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
			if (prop != null) {
				appStrings[i - 1] = prop;
			}
		}

		// Count language resources and load level table
		int langCount = 0;
		Vector entries = new Vector();

		do {
			setLanguage(langCount);
			entries.addElement(decodeString(1));
			entries.addElement(decodeString(2));
			entries.addElement(decodeString(4));
			langCount++;
		} while (loadResourceFile(new StringBuffer().append("l").append(langCount).append("_0").toString()));

		languageTable = new String[langCount][2];
		languageNames = new String[langCount];
		int idx = 0;
		int selectedIndex = 0;

		// Unpacks the triples. The language whose name (entry 2) equals slot 7 of appStrings
		// becomes the starting one; if none matches, language 0 is used.
		for (int i = 0; i < langCount; i++) {
			languageTable[i][0] = (String) entries.elementAt(idx++);
			languageNames[i] = (String) entries.elementAt(idx++);
			if (languageNames[i].equals(appStrings[6])) {
				selectedIndex = i;
			}
			languageTable[i][1] = (String) entries.elementAt(idx++);
		}

		// Initialize
		setLanguage(selectedIndex);
		// Command state is reset here, which is why commandTable stays null until this runs. The
		// canvas then becomes its own CommandListener.
		commandTable = new Hashtable();
		primaryCommandId = -1;
		secondaryCommandId = -1;
		selectedCommandId = -1;
		pendingSoundId = -1;
		lastSelection = -1;
		instance.setCommandListener(instance);
	}

	public static String[][] getLanguageTable() {
		return languageTable;
	}

	public static void setMusicVolume(int level) {
		// Level 0 releases the running track. Any other level is applied at once to the current
		// player at full percent; for example, level 3 gives 60.
		volumeLevel = level;
		if (volumeLevel == 0) {
			stopCurrentTrack();
		} else {
			setVolumePercent(100);
		}
	}

	public boolean keyStatus(int keyCode, int time) {
		return false;
	}

	private static Player createAndStartPlayer(int resourceIndex, int loops, int volume) {
		// Prefetches unless already prefetched, then sets loops and volume before start so the
		// first sound plays at the chosen level. Failures are swallowed, so the result may be null
		// or a player that never started.
		Player player = null;
		try {
			player = createPlayerFromResource(resourceIndex);
			if (player.getState() != Player.PREFETCHED) {
				player.prefetch();
			}
			player.setLoopCount(loops);
			VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
			if (vol != null) {
				vol.setLevel(volume * 20);
			}
			player.start();
		} catch (Exception ignored) {
		}
		return player;
	}

	@Override
	protected void keyPressed(int keyCode) {
		// The key is appended even if it is already held; keyReleased later removes all copies
		// together.
		pressedCount++;
		if (pressedCount >= pressedKeys.length) {
			int[] newArray = pressedKeys;
			pressedKeys = new int[newArray.length + 1];
			System.arraycopy(newArray, 0, pressedKeys, 0, newArray.length);
		}

		pressedKeys[pressedCount] = keyCode;

		// Queued for flushPendingInput as event 0. Presses beyond the fifth before a flush only
		// keep hasKeyPress set.
		if (pressedHistoryCount < 4) {
			pressedHistory[++pressedHistoryCount] = keyCode;
		}

		hasKeyPress = true;
	}

	public static String getHintText(int index) {
		String result = null;
		// The row is the caller's index (0 to 2), and the column is the number in string slot 22.
		// -1 gives null and -2 an empty string; other values are string ids in the current
		// language. Slot 22 must hold an integer from 0 to 4, because parse and index errors are
		// not caught.
		final int[][] textMapping = {
				{-1, -2, -2, -2, -2},
				{-1, -2, -2, -2, -1},
				{-1, 100, -2, 101, 102}
		};

		String value = getStringByIndex(22);
		if (value != null) {
			int column = Integer.parseInt(value);
			result = decodeString(textMapping[index][column]);

			// A one-character string is treated as no text. For example, index 2 with slot 22 set
			// to 3 decodes id 101, and if that yields a single character the method returns an
			// empty string.
			if (result != null && result.length() == 1) {
				result = null;
			}
		}

		return result != null ? result : "";
	}

	public static String fillPlaceholders(String text, String[] params) {
		try {
			// One parameter fills %U; two or more fill %0U, %1U and so on, first occurrence of
			// each. 'Score %0U of %1U' with 5 and 9 gives 'Score 5 of 9'. A null array throws
			// inside the try, and the text comes back unchanged.
			if (params.length == 1) {
				text = replaceFirst(text, "%U", params[0]);
			} else {
				for (int i = 0; i < params.length; i++) {
					text = replaceFirst(text, new StringBuffer().append("%").append(i).append("U").toString(), params[i]);
				}
			}
		} catch (Exception ignored) {
		}
		return text;
	}

	public static void flushPendingInput() {
		if (hasKeyPress) {
			// Replays in a fixed order: all queued presses (event 0), then releases (1), then
			// repeats (2). Each queue is emptied after its pass.
			for (int i = 0; i <= pressedHistoryCount; i++) {
				flushKeyQueue(3);
				int keyCode = pressedHistory[i];
				if (keyCode == -11111 || keyCode == -11111) {
					continue;
				}

				// Key -11 is turned into a command. The selected command wins, then secondary,
				// then primary, and it goes to the app as event 3; if nothing is placed, the key
				// is dropped.
				if (keyCode == -11) {
					int targetCommand = selectedCommandId;

					if (targetCommand == -1) {
						targetCommand = secondaryCommandId;
					}

					if (targetCommand == -1) {
						targetCommand = primaryCommandId;
					}

					if (targetCommand != -1) {
						app.handleKey(targetCommand, 3);
					}
				} else {
					app.handleKey(keyCode, 0);
				}
			}

			hasKeyPress = false;
			pressedHistoryCount = -1;
		}

		if (hasKeyRelease) {
			for (int i = 0; i <= releasedHistoryCount; i++) {
				int keyCode = releasedHistory[i];
				if (keyCode == -11111 || keyCode == -11111) {
					continue;
				}

				app.handleKey(keyCode, 1);
			}

			hasKeyRelease = false;
			releasedHistoryCount = -1;
		}

		if (hasKeyRepeat) {
			for (int i = 0; i <= repeatHistoryCount; i++) {
				int keyCode = repeatHistory[i];
				app.handleKey(keyCode, 2);
			}

			hasKeyRepeat = false;
			repeatHistoryCount = -1;
		}
	}

	public static int getSoftKeyBarHeight() {
		return 0;
	}

	public static String decodeString(int resourceIndex) {
		String result = null;

		// -1 means no string (null) and -2 means the empty string; these are the codes
		// getHintText's table uses.
		if (resourceIndex == -1) {
			return null;
		}

		if (resourceIndex == -2) {
			return "";
		}

		if (result == null) {
			try {
				// The charset is entry 0 of the language's first file. Two bytes are skipped, then
				// comes a UTF string whose character at position k is the character for byte k.
				if (charset == null) {
					loadResourceFile(new StringBuffer().append("l").append(currentLanguage).append("_")
							.append(0).toString());
					byte[] data = readResourceBytes(0);

					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					in.readByte();
					in.readByte();

					String charsetString = in.readUTF();
					in.close();

					charset = charsetString.toCharArray();
				}

				// Map each byte through the language charset
				int fileIndex = resourceIndex >>> 16;
				int entryIndex = resourceIndex & 0xFFFF;

				loadResourceFile(new StringBuffer().append("l").append(currentLanguage).append("_").append(fileIndex).toString());
				byte[] data = readResourceBytes(entryIndex);

				StringBuffer sb = new StringBuffer(data.length);
				for (int i = 0; i < data.length; i++) {
					sb.append(charset[data[i] & 0xFF]);
				}
				result = sb.toString();
			} catch (Exception ignored) {
			}
		}

		return result;
	}

	private static String resolveStringList(String input) {
		if (input == null) {
			return null;
		}

		// If a part's property holds the value in slot 25 of appStrings, that part becomes 'none'.
		String noneValue = appStrings[24];
		boolean allNone = true;

		// The first pass counts parts separated by '!.!'. 'a!.!b' counts two, a trailing separator
		// adds no empty part, and empty input has zero parts.
		int partCount = 0;
		for (int i = 0; i < input.length();) {
			partCount++;
			int idx = input.indexOf("!.!", i);
			if (idx == -1) {
				idx = input.length();
			}
			i = idx + "!.!".length();
		}

		String[] parts = new String[partCount];
		int start = 0;

		for (int i = 0; i < parts.length; i++) {
			int end = input.indexOf("!.!", start);
			if (end == -1) {
				end = input.length();
			}

			String part = input.substring(start, end);
			// Part i can be replaced by the property numbered i; an empty or missing property
			// keeps the original text.
			String prop = getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(i).toString());
			if (prop != null && !prop.equals("")) {
				part = prop.equals(noneValue) ? "none" : prop;
			}

			if (!part.equals("none") && allNone) {
				allNone = false;
			}

			parts[i] = part;
			start = end + "!.!".length();
		}

		String result = null;
		// When every part is 'none', the list resolves to null. Otherwise the parts are rejoined
		// with the same separator, for example 'a!.!none'.
		if (!allNone) {
			result = parts[0];
			for (int i = 1; i < parts.length; i++) {
				result = new StringBuffer().append(result).append("!.!").append(parts[i]).toString();
			}
		}

		return result;
	}

	public static void saveRecord(String storeName, byte[] data, int options) {
		GameMidlet.suppressFrameReport();

		// With soundDisabled set, only options 1 still writes.
		if (soundDisabled && options != 1) {
			return;
		}

		try {
			// The store is deleted first so the new data is its only record; in a freshly created
			// store that record gets id 1, which readRecord fetches. Null data leaves the store
			// deleted, and all RMS errors are ignored.
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ignored) {
		}

		if (data != null) {
			try {
				RecordStore rs = RecordStore.openRecordStore(storeName, true);
				try {
					rs.addRecord(data, 0, data.length);
				} finally {
					rs.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}

	public static void placeCommand(int commandId, int mode) {
		// Mode 4 only marks the command for key -11 and leaves both slots untouched.
		if (mode == 4) {
			selectedCommandId = commandId;
			return;
		}

		String label = (String) commandTable.get(new Integer(0x1000000 | commandId));
		int priority = ((Integer) commandTable.get(new Integer(0x3000000 | commandId))).intValue();

		boolean isPrimary = true;
		int displaced = -1;

		// Mode 0 chooses by priority. Priority 0 or 1 goes primary unless the placed primary has
		// an equal or lower priority, in which case it goes secondary; if it goes primary and
		// secondary is empty, the old primary moves to secondary. Other priorities go secondary
		// when secondary is empty or when they exceed its priority, moving the old secondary into
		// an empty primary; otherwise they take primary. Example: primary A at 1, place B at 0,
		// and A moves to secondary through mode 3 while B becomes primary.
		if (mode == 0) {
			if (priority == 0 || priority == 1) {
				if (primaryCommandId != -1) {
					if (priority < primaryPriority) {
						if (secondaryCommandId == -1) {
							displaced = primaryCommandId;
						}
					} else {
						isPrimary = false;
					}
				}
			} else if (secondaryCommandId == -1) {
				isPrimary = false;
			} else if (priority > secondaryPriority) {
				if (primaryCommandId == -1) {
					displaced = secondaryCommandId;
				}
				isPrimary = false;
			}

			if (displaced != -1) {
				if (isPrimary) {
					placeCommand(displaced, 3);
				} else {
					placeCommand(displaced, 1);
				}
			}
		} else if (mode != 1) {
			isPrimary = false;
		}

		if (isPrimary) {
			primaryCommandId = commandId;
			primaryPriority = priority;
			primaryLabel = label;
		} else {
			secondaryCommandId = commandId;
			secondaryPriority = priority;
			secondaryLabel = label;
		}
	}

	public static void setVolumePercent(int percent) {
		if (currentPlayer != null) {
			VolumeControl vol = (VolumeControl) currentPlayer.getControl("VolumeControl");
			if (vol != null) {
				// Scales the step volume by percent: step 3 at 50 percent gives 3 * 20 * 50 / 100
				// = 30. The percent is remembered only when the player offers a VolumeControl.
				vol.setLevel(volumeLevel * 20 * percent / 100);
				lastVolumePercent = percent;
			}
		}
	}

	public void commandAction(Command cmd, Displayable disp) {
		flushKeyQueue(3);
		// A chosen LCDUI command reaches the app as event 3, carrying the id of the slot it
		// belongs to.
		if (cmd == primaryCommand) {
			app.handleKey(primaryCommandId, 3);
		} else if (cmd == secondaryCommand) {
			app.handleKey(secondaryCommandId, 3);
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) {
	}

	public boolean keyUp(int keyCode, int time) {
		// Remembers the key seen before this release so the next keyDown can test it.
		prevKeyCode = currentKeyCode;
		return false;
	}

	public static int screenHeight() {
		return instance.getHeight();
	}

	public static String getStringByIndex(int index) {
		// Indices are 1-based, so index 0 throws. Slot 5 passes through resolveStringList and may
		// become null.
		String result = appStrings[index - 1];

		if (index == 5) {
			result = resolveStringList(result);
		}
		return result;
	}

	public static void stopCurrentTrack() {
		// volumeSetting returns to 10, the same value resetSettings uses.
		releasePlayer(currentPlayer);
		currentTrack = -1;
		currentPlayer = null;
		volumeSetting = 10;
	}

	public static void flushKeyQueue(int mode) {
		// Only mode 0 does anything: every held key is sent straight to the app as a release
		// (event 1) and the held list is emptied, without going through the release queue.
		if (mode == 0) {
			for (int i = 0; i <= pressedCount; i++) {
				app.handleKey(pressedKeys[i], 1);
			}
			pressedCount = -1;
		}
	}

	public static String getAppProperty(String key) {
		return GameMidlet.getInstance().getAppProperty(key);
	}

	public static DataBuffer readDataBlock(int resourceIndex) {
		DataBuffer result = null;

		if (resourceIndex != -1) {
			// Uses the same file and entry lookup as readResourceEntry, but passes the cached file
			// array to DataBuffer.openReader with the entry's offset and length instead of copying
			// a slice. The last entry runs to the end of the file and the others end at the next
			// offset: with offsets 20, 50 and 90 in a 120-byte file, entry 1 is 40 bytes and entry
			// 2 is 30.
			int fileIndex = resourceIndex >>> 16;
			int entryIndex = resourceIndex & 0xFFFF;

			loadResourceFile(new StringBuffer().append("r").append(fileIndex).toString());

			int fileSize = resourceData.length;
			int entryCount = readBigEndianInt(4);
			int offset = readBigEndianInt(8 + entryIndex * 4);
			int entrySize;

			if (entryIndex == entryCount - 1) {
				entrySize = fileSize - offset;
			} else {
				entrySize = readBigEndianInt(8 + entryIndex * 4 + 4) - offset;
			}

			result = DataBuffer.openReader(resourceData, offset, entrySize);
		}

		return result;
	}

	public static void saveDataBlock(String storeName, DataBuffer dataBuffer, int options) {
		// A null buffer passes null data, which leaves the store deleted.
		byte[] data = null;
		if (dataBuffer != null) {
			data = dataBuffer.toBytes();
		}
		saveRecord(storeName, data, options);
	}

	public static void resetSelection() {
		primaryCommandId = -1;
		secondaryCommandId = -1;
		selectedCommandId = -1;
	}

	public static void playTrack(int resourceIndex, int loops) {
		// Does nothing at volume step 0 or for index -1, leaving the current track as it is.
		if (volumeLevel == 0 || resourceIndex == -1) {
			return;
		}

		// Settings are reset and both players released before the new one is created. Pending
		// settings are applied only afterwards, because setVolumePercent needs a current player.
		resetSettings();
		releaseMusicPlayer();
		stopCurrentTrack();

		loopCount = loops;
		currentPlayer = createAndStartPlayer(resourceIndex, loops, volumeLevel);
		applyPendingSettings();
		currentTrack = resourceIndex;
	}

	public static void clearResourceCache() {
		// Forces the next loadResourceFile to read again, even for the same name.
		loadedResourceName = null;
		resourceData = null;
	}

	private static int readBigEndianInt(int offset) {
		// Reads four cached bytes big-endian. & binds tighter than |, so the last byte is masked
		// before combining; bytes 00 00 01 2C give 300.
		return (resourceData[offset] & 0xFF) << 24 | (resourceData[offset + 1] & 0xFF) << 16 | (resourceData[offset + 2] & 0xFF) << 8 | resourceData[offset + 3]
				& 0xFF;
	}

	public static int mapKeyCode(int keyCode) {
		// Screens 240 pixels wide use this first mapping. Digit, star and pound codes pass
		// through, directions and fire become the 2, 8, 4, 6 and 5 digit codes, and anything else
		// gives 0.
		if (screenWidth() == 240) {
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
				return keyCode;
			}

			int gameAction = 0;
			try {
				gameAction = instance.getGameAction(keyCode);
			} catch (Exception ignored) {
			}

			if (gameAction != 0) {
				int mapped = 0;
				if (gameAction == Canvas.FIRE) {
					mapped = Canvas.KEY_NUM5;
				} else if (gameAction == Canvas.UP) {
					mapped = Canvas.KEY_NUM2;
				} else if (gameAction == Canvas.DOWN) {
					mapped = Canvas.KEY_NUM8;
				} else if (gameAction == Canvas.LEFT) {
					mapped = Canvas.KEY_NUM4;
				} else if (gameAction == Canvas.RIGHT) {
					mapped = Canvas.KEY_NUM6;
				}
				return mapped;
			}
			return 0;
		}

		// Each row holds an upper-case and a lower-case letter code and the key code it stands
		// for: 87 and 119 ('W', 'w') give 49 ('1'), 81 and 113 ('Q', 'q') give 35 ('#'), and 65
		// and 97 ('A', 'a') give 42 ('*').
		int[][] table = {
				{87, 119, 49},
				{69, 101, 50},
				{82, 114, 51},
				{83, 115, 52},
				{68, 100, 53},
				{70, 102, 54},
				{90, 122, 55},
				{88, 120, 56},
				{67, 99, 57},
				{81, 113, 35},
				{65, 97, 42}
		};

		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
			return keyCode;
		}

		for (int i = 0; i < table.length; i++) {
			if (keyCode == table[i][0] || keyCode == table[i][1]) {
				return table[i][2];
			}
		}

		// Remaining keys map to digit codes only when both the game action and the raw code match
		// one of the listed pairs. A RIGHT key whose name contains BACKSPACE returns the RIGHT
		// action value itself; every other combination gives 0.
		int gameAction = 0;
		try {
			gameAction = instance.getGameAction(keyCode);
		} catch (Exception ignored) {
		}

		if (gameAction != 0) {
			if (gameAction == Canvas.FIRE && keyCode == -8) {
				gameAction = Canvas.KEY_NUM5;
			} else if (gameAction == Canvas.UP && keyCode == 1) {
				gameAction = Canvas.KEY_NUM2;
			} else if (gameAction == Canvas.DOWN && keyCode == 6) {
				gameAction = Canvas.KEY_NUM8;
			} else if (gameAction == Canvas.LEFT && keyCode == 2) {
				gameAction = Canvas.KEY_NUM4;
			} else if (gameAction == Canvas.RIGHT && keyCode == 5) {
				if (instance.getKeyName(keyCode).toUpperCase().indexOf("BACKSPACE") < 0) {
					gameAction = Canvas.KEY_NUM6;
				}
			} else {
				gameAction = 0;
			}
			return gameAction;
		}
		return 0;
	}

	private static Player createPlayerFromResource(int resourceIndex) {
		try {
			// Reads the whole entry into memory and plays it from a byte stream. Any failure
			// yields null, which createAndStartPlayer absorbs.
			Player player = Manager.createPlayer(new ByteArrayInputStream(readResourceEntry(resourceIndex)),
					mimeTypes[getPlayerType(resourceIndex)]);
			player.addPlayerListener(instance);
			return player;
		} catch (Exception ignored) {
			return null;
		}
	}

	public static void forceRepaint() {
		// paint draws only while one of these flags is set. serviceRepaints waits for the pending
		// paint, so forcedRepaint can be cleared straight after.
		repaintRequested = true;
		forcedRepaint = true;
		instance.repaint();
		instance.serviceRepaints();
		forcedRepaint = false;
	}

	public static void setSoundDisabled(boolean disabled) {
		soundDisabled = !disabled;
	}

	public static byte[] readRecord(String storeName) {
		GameMidlet.suppressFrameReport();
		byte[] result = null;
		try {
			// Opens without creating, so a missing store or a missing record 1 yields null.
			RecordStore rs = RecordStore.openRecordStore(storeName, false);
			result = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception ignored) {
		}
		return result;
	}

	public static void storeImageEntry(int commandId, int labelId, Image icon, int priority) {
		// Registers the command under three keys, as described at commandTable. The label is
		// decoded now in the current language and does not follow later language changes unless
		// setCommandLabel is called.
		cacheDirty = true;
		commandTable.put(new Integer(0 | commandId), new Integer(labelId));
		commandTable.put(new Integer(0x1000000 | commandId), decodeString(labelId));
		commandTable.put(new Integer(0x3000000 | commandId), new Integer(priority));
	}

	private static byte[] readResourceBytes(int entryIndex) {
		// File layout: the entry count at byte 4, then one 4-byte absolute offset per entry from
		// byte 8. An entry ends where the next begins, and the last one ends at the end of the
		// file. The bytes are copied out, so they survive the next file load.
		int fileSize = resourceData.length;
		int entryCount = readBigEndianInt(4);
		int offset = readBigEndianInt(8 + entryIndex * 4);
		int entrySize;

		if (entryIndex == entryCount - 1) {
			entrySize = fileSize - offset;
		} else {
			entrySize = readBigEndianInt(8 + entryIndex * 4 + 4) - offset;
		}

		byte[] data = new byte[entrySize];
		System.arraycopy(resourceData, offset, data, 0, entrySize);
		return data;
	}

	public void paint(Graphics g) {
		// The overlay is drawn after the main frame, so it appears on top.
		if (repaintRequested || forcedRepaint) {
			app.paint(g);
			app.paintOverlay(g);
		}
	}

	public static void saveRecordNoCheck(String storeName, byte[] data) {
		GameMidlet.suppressFrameReport();

		// Same as saveRecord but without the options exception: with soundDisabled set, nothing is
		// written.
		if (soundDisabled) {
			return;
		}

		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ignored) {
		}

		if (data != null) {
			try {
				RecordStore rs = RecordStore.openRecordStore(storeName, true);
				try {
					rs.addRecord(data, 0, data.length);
				} finally {
					rs.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}

	public boolean keyDown(int keyCode, int time) {
		// Key 1769472 is turned into the key-169 path of keyReleased unless menuHeld is set.
		// menuHeld is set when the key recorded at the last keyUp was 268566528, or by that path
		// itself; any other key clears it. Returning false leaves the event to normal handling.
		currentKeyCode = keyCode;

		if (prevKeyCode == 268566528) {
			menuHeld = true;
		} else if (currentKeyCode == 1769472 && !menuHeld) {
			keyReleased(169);
		} else {
			menuHeld = false;
		}
		return false;
	}

	public boolean keyRepeat(int keyCode, int time) {
		return false;
	}

	public static int getMusicVolume() {
		return volumeLevel;
	}

	public static Image loadImage(int resourceIndex) {
		return decodeImage(resourceIndex, (byte) -1);
	}

	public static DataBuffer readDataByName(String storeName) {
		// Wraps the stored record for reading; a missing store yields null.
		byte[] data = readRecord(storeName);
		if (data != null) {
			return DataBuffer.openReader(data, 0, data.length);
		}
		return null;
	}

	public static Image decodeImage(int resourceIndex, byte flags) {
		// Index -1 gives null. Otherwise the entry bytes go to Image.createImage, which throws if
		// they are not a supported image format.
		Image result = null;

		if (resourceIndex != -1 && result == null) {
			byte[] data = readResourceEntry(resourceIndex);
			result = Image.createImage(data, 0, data.length);
		}
		return result;
	}

	public static void setLanguage(int lang) {
		// Dropping the charset makes the next decodeString rebuild it from the new language's
		// file.
		currentLanguage = lang;
		charset = null;
	}

	private static void resetSettings() {
		if (useSlotOwners) {
			// Rebuilds 16 owner slots set to -1, but only when useSlotOwners is on.
			slotOwners = new int[16];
			for (int i = 0; i < 16; i++) {
				slotOwners[i] = -1;
			}
		}

		if (useVolumePercent) {
			lastVolumePercent = 127;
		}

		if (useVolumeSetting) {
			volumeSetting = 10;
		}
	}

	private static String replaceFirst(String input, String target, String replacement) {
		// Replaces only the first occurrence, so repeated placeholders need separate calls. When
		// there is no match, the input itself is returned.
		int start = input.indexOf(target);
		if (start >= 0) {
			return new StringBuffer().append(input.substring(0, start)).append(replacement)
					.append(input.substring(start + target.length())).toString();
		}
		return input;
	}

	public void eventOccurred(long guid, int data0, int data1, Object object0, Object object1) {
		// Application focus change: 1 pauses, 2 resumes
		if (guid == 5961289116197897667L) {
			// Other data values, and events with any other GUID, are ignored.
			if (data0 == 1) {
				hideNotify();
			} else if (data0 == 2) {
				showNotify();
			}
		}
	}

	private static void releasePlayer(Player player) {
		// Runs stop, deallocate and close in that order; an exception at any step silently skips
		// the rest.
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void showNotify() {
		// One showNotify after setActive(true) is absorbed. Later ones resume the app, and any
		// Throwable is swallowed.
		if (skipShowNotify) {
			skipShowNotify = false;
		} else {
			try {
				app.startApp();
			} catch (Throwable ignored) {
			}
		}
	}

	public static Screen getSettings() {
		// Created on first request and reused afterwards, like the screen handler below.
		if (settings == null) {
			settings = new MenuController();
		}
		return settings;
	}

	public static Renderer getScreenHandler() {
		if (screenHandler == null) {
			screenHandler = new ViewPort();
		}
		return screenHandler;
	}

	public static HighScores createScreen() {
		// Unlike the two getters above, returns a new HighScores on every call.
		return new HighScores();
	}

	private static int getPlayerType(int resourceIndex) {
		return 0;
	}

	/**
	 * Layout of menuState[15]: [0] current item and [1] pending target, -1 meaning none. [2] is
	 * the first-range size, [3] and [4] the second range's start and size, and [5] and [6] the
	 * third range's start and size. [7] is the depth of the history stack in menuState[10]. [8]
	 * and [9] are total and done steps, [10], [11] and [12] the per-phase counts and width, and
	 * [14] the loop state.
	 */
	public static void initMenuState(Object[] menuState, int resourceIndex, Scene scene) {
		// Creates slots 15 to 17. [15] holds the int fields in the javadoc and [16] the start time
		// for throttleFrame. [17] holds flags: [0] focus the first item on entry, [1] current item
		// kept in history, [2] sprite phase of loading, [3] closing delay running, [4] rebuild
		// every menu. loadMenuData later sets [15][1] to the start item.
		menuState[15] = new int[17];
		menuState[16] = new long[1];
		menuState[17] = new boolean[5];

		((int[]) menuState[15])[0] = -1;
		((int[]) menuState[15])[1] = -1;

		try {
			loadMenuData(menuState, resourceIndex, scene);
		} catch (EOFException ignored) {
		}
	}

	public static void advanceMenu(Object[] menuState, int delta) {
		// In loop state 3, one timed loading slice runs and the method returns; other non-zero
		// states fall through to the normal update. With the loop idle and a target pending, a new
		// transition starts instead.
		if (((int[]) menuState[15])[14] != 0) {
			GameMidlet.suppressFrameReport();
			if (((int[]) menuState[15])[14] == 3) {
				updateMenuTimer(menuState);
				return;
			}
		} else if (((int[]) menuState[15])[1] != -1) {
			GameMidlet.suppressFrameReport();
			startMenuStep(menuState);
			return;
		}

		// The scene's update result is applied at once as a frame action; -1 does nothing.
		int state = ((Scene) menuState[7]).updateScreen(((int[]) menuState[15])[0], delta);
		applyFrameAction(menuState, state);

		ScrollMenu menu = (ScrollMenu) menuState[18];
		if (menu != null) {
			int[] info = ((ScrollMenu) menuState[18]).getRegion(delta);
			((byte[]) menuState[4])[((int[]) menuState[15])[0]] = (byte) ((ScrollMenu) menuState[18])
					.getSelectedIndex();

			// Region info [0] gives the kind. Kind 1 carries a frame action in [1]. Kind 0 carries
			// a command id, which is looked up in this item's (command, target) pairs; every
			// matching pair runs, and if none matches, applyDefaultAction may go back.
			if (info != null) {
				if (info[0] == 1) {
					applyFrameAction(menuState, info[1]);
				} else if (info[0] == 0) {
					boolean executed = false;
					short[] rowData = ((short[][]) menuState[6])[((int[]) menuState[15])[0]];
					if (rowData != null) {
						int pos = 0;
						while (pos < rowData.length) {
							short key = rowData[pos++];
							short target = rowData[pos++];
							if (key == info[1]) {
								applyFrameAction(menuState, target);
								executed = true;
							}
						}
					}

					if (!executed) {
						applyDefaultAction(menuState, info[1]);
					}
				}
			}
		}
	}

	public static void renderEmpty(Object[] menuState, Graphics g) {
		// Empty render
	}

	public static void renderMenu(Object[] menuState, Graphics g) {
		// During loop states 2 to 4, only the loading bar is drawn, with getProgressPercent as its
		// value.
		if (isMenuTransitioning(menuState)) {
			((Scene) menuState[7]).drawLoadingBar(g, getProgressPercent(menuState));
			return;
		}

		((Scene) menuState[7]).paintScreen(((int[]) menuState[15])[0], g);

		if ((ScrollMenu) menuState[18] != null) {
			((Scene) menuState[7]).drawMenu(((int[]) menuState[15])[0], g, (ScrollMenu) menuState[18]);
		}
	}

	public static boolean isMenuBusy(Object[] menuState) {
		// A pending target, or any loop state other than 0 and 5, counts as busy. handleMenuKey
		// drops key input while busy.
		if (((int[]) menuState[15])[1] != -1) {
			return true;
		}

		return ((int[]) menuState[15])[14] != 0 && ((int[]) menuState[15])[14] != 5;
	}

	public static void handleMenuKey(Object[] menuState, int key, int event) {
		if (isMenuBusy(menuState)) {
			return;
		}

		if ((ScrollMenu) menuState[18] != null) {
			((ScrollMenu) menuState[18]).setState(key, event);
		}

		if ((Scene) menuState[7] != null) {
			((Scene) menuState[7]).handleKey(((int[]) menuState[15])[0], key, event);
		}
	}

	public static void requestMenuStop(Object[] menuState) {
		((boolean[]) menuState[17])[4] = true;

		if (((int[]) menuState[15])[1] == -1) {
			((int[]) menuState[15])[1] = ((int[]) menuState[15])[0];
		}

		if (((int[]) menuState[15])[14] != 0) {
			((int[]) menuState[15])[14] = 1;
			startMenuStep(menuState);
		}
	}

	public static void restartMenu(Object[] menuState) {
		requestMenuStop(menuState);
	}

	public static boolean isMenuTransitioning(Object[] menuState) {
		// States 2, 3 and 4 are the loading states.
		return ((int[]) menuState[15])[14] >= 2 && ((int[]) menuState[15])[14] <= 4;
	}

	public static void pauseMenu(Object[] menuState) {
		// Skipped during loading; otherwise the scroll request is cleared and the scene
		// reinitialized.
		if (!isMenuTransitioning(menuState)) {
			if ((ScrollMenu) menuState[18] != null) {
				((ScrollMenu) menuState[18]).clearScrollRequest();
			}
			((Scene) menuState[7]).initialize();
		}
	}

	public static void stopMenu(Object[] menuState) {
		((Scene) menuState[7]).reset();
	}

	public static void loadMenuData(Object[] menuState, int resourceIndex, Scene scene) throws EOFException {
		// The raw bytes stay in menuState[2] for the life of the state, because item data is
		// parsed from them later by offset.
		menuState[7] = scene;
		menuState[2] = readResourceEntry(resourceIndex);
		DataBuffer reader = DataBuffer.openReader((byte[]) menuState[2], 0, ((byte[]) menuState[2]).length);

		// The data layout is: row count, one skipped byte, one short target per row, group count,
		// the three range sizes, one group byte per item, one data offset per item, then the
		// starting target. A short read throws EOFException, which initMenuState swallows and
		// leaves the state partly filled.
		int totalRows = reader.readUnsignedByte();
		reader.readUnsignedByte();
		menuState[8] = new short[totalRows];

		for (int i = 0; i < totalRows; i++) {
			((short[]) menuState[8])[i] = reader.readShort();
		}

		// One loaded-flag per group; finishMenuStep sets them and commitMenuFrame clears them.
		menuState[12] = new boolean[reader.readUnsignedByte()];

		((int[]) menuState[15])[2] = reader.readUnsignedByte();
		((int[]) menuState[15])[3] = ((int[]) menuState[15])[2];

		((int[]) menuState[15])[4] = reader.readUnsignedByte();
		((int[]) menuState[15])[5] = ((int[]) menuState[15])[3] + ((int[]) menuState[15])[4];

		// Items are numbered in three consecutive ranges: first-range menus from 0, the second
		// range from [3] (equal to [2]), and the third from [5]. With sizes 4, 2 and 3, items 0-3
		// are menus, 4-5 lists and 6-8 branches, followed by nine group bytes and nine offsets.
		int thirdCount = reader.readUnsignedByte();
		int totalSlots = ((int[]) menuState[15])[2] + ((int[]) menuState[15])[4] + thirdCount;

		menuState[3] = new byte[totalSlots];
		for (int i = 0; i < totalSlots; i++) {
			((byte[]) menuState[3])[i] = reader.readByte();
		}

		// One offset per item, pointing into menuState[2].
		menuState[9] = new short[totalSlots];
		for (int i = 0; i < totalSlots; i++) {
			((short[]) menuState[9])[i] = reader.readShort();
		}

		((int[]) menuState[15])[1] = reader.readUnsignedByte();
		// Per-range arrays. The first range gets menus, their (command, target) pairs and a saved
		// selection per item; the second gets int lists; the third gets branch pairs.
		menuState[5] = new ScrollMenu[((int[]) menuState[15])[2]];
		menuState[6] = new short[((int[]) menuState[15])[2]][];
		menuState[0] = new int[((int[]) menuState[15])[4]][];
		menuState[1] = new int[thirdCount][];
		menuState[4] = new byte[((int[]) menuState[15])[2]];

		// Second-range and third-range items are parsed here, in item order. First-range menus are
		// built later, by loadFrameData during a transition.
		int dataIndex = ((int[]) menuState[15])[2];
		for (int i = 0; i < ((int[]) menuState[15])[4]; i++) {
			loadAltData(menuState, dataIndex);
			dataIndex++;
		}

		for (int i = 0; i < thirdCount; i++) {
			loadThirdData(menuState, dataIndex);
			dataIndex++;
		}

		((int[]) menuState[15])[6] = thirdCount;
		// The history stack can hold one entry per item and starts empty.
		menuState[10] = new short[((int[]) menuState[15])[2] + thirdCount + ((int[]) menuState[15])[4]];
		((int[]) menuState[15])[7] = 0;
		((boolean[]) menuState[17])[1] = false;
	}

	public static void prepareMenuFrame(Object[] menuState) {
		((int[]) menuState[15])[10] = 0;
		// [15][1] must hold a real target here, because it indexes the group array.
		byte currentGroup = ((byte[]) menuState[3])[((int[]) menuState[15])[1]];
		byte previousGroup = -1;

		// During a rebuild, or with no current item, the previous group counts as -1, so any
		// grouped target takes the new-group path.
		if (!((boolean[]) menuState[17])[4] && ((int[]) menuState[15])[0] != -1) {
			previousGroup = ((byte[]) menuState[3])[((int[]) menuState[15])[0]];
		}

		// With no group change, only the target itself is loaded, and only if it is a first-range
		// item without a menu or all menus are being rebuilt. Otherwise every occupied item of the
		// new group needs loading.
		if (currentGroup == -1 || currentGroup == previousGroup) {
			int target = ((int[]) menuState[15])[1];
			if (isInFirstRange(menuState, target) && (((ScrollMenu[]) menuState[5])[target] == null || ((boolean[]) menuState[17])[4])) {
				short[] result = new short[1];
				result[0] = (short) target;
				menuState[11] = result;
			} else {
				menuState[11] = new short[0];
			}
		} else {
			// When the scene cannot move between the two groups, the new group's own load steps
			// are counted as well.
			if (!((Scene) menuState[7]).canMove(currentGroup, previousGroup)) {
				int blocks = ((Scene) menuState[7]).getGroupStepCount(currentGroup);
				((int[]) menuState[15])[10] = blocks;
			}

			Vector matches = new Vector();
			// Collects each first-range item of the new group that is unbuilt or being rebuilt and
			// that the scene wants preloaded.
			for (int y = 0; y < ((byte[]) menuState[3]).length; y++) {
				if (((byte[]) menuState[3])[y] == currentGroup
						&& isInFirstRange(menuState, y)
						&& (((ScrollMenu[]) menuState[5])[y] == null
						|| ((boolean[]) menuState[17])[4])
						&& ((Scene) menuState[7]).preloadsMenu(y)) {
					matches.addElement(new Short((short) y));
				}
			}

			int matchCount = matches.size();
			menuState[11] = new short[matchCount];
			for (int i = 0; i < matchCount; i++) {
				((short[]) menuState[11])[i] = ((Short) matches.elementAt(i)).shortValue();
			}
		}

		int screenSteps = ((Scene) menuState[7]).getScreenStepCount(((int[]) menuState[15])[1]);
		((int[]) menuState[15])[11] = screenSteps;

		// Total steps are group steps plus screen steps plus menu builds; for example, 2 + 3 + 4
		// gives 9 steps for updateMenuTimer. [12] holds the scene's share of the progress bar,
		// kept for sprite events.
		int totalFrames = ((int[]) menuState[15])[10] + ((int[]) menuState[15])[11]
				+ ((short[]) menuState[11]).length;

		((int[]) menuState[15])[8] = totalFrames;
		int eventPercent = ((Scene) menuState[7]).getEventPercent(((int[]) menuState[15])[1]);
		((int[]) menuState[15])[12] = eventPercent;
	}

	public static void commitMenuFrame(Object[] menuState) {
		// A rebuild first releases every first-range menu, so all of them are rebuilt.
		if (((boolean[]) menuState[17])[4]) {
			((boolean[]) menuState[17])[4] = false;
			for (int i = ((int[]) menuState[15])[2]; --i >= 0;) {
				releaseFrame(menuState, i);
			}

			menuState[18] = null;
		}

		byte currentGroup = ((byte[]) menuState[3])[((int[]) menuState[15])[1]];
		byte previousGroup;

		if (((int[]) menuState[15])[0] != -1) {
			previousGroup = ((byte[]) menuState[3])[((int[]) menuState[15])[0]];
		} else {
			previousGroup = -1;
		}

		// Leaving a group for one the scene cannot coexist with releases every other loaded group
		// and its first-range menus, but keeps the target's group.
		if (previousGroup != -1) {
			if (previousGroup != currentGroup && !((Scene) menuState[7]).canMove(previousGroup, currentGroup)) {
				for (int group = ((boolean[]) menuState[12]).length; --group >= 0;) {
					if (!((boolean[]) menuState[12])[group] || group == currentGroup) {
						continue;
					}

					((Scene) menuState[7]).releaseGroup(group, currentGroup);
					for (int y = ((byte[]) menuState[3]).length; --y >= 0;) {
						if (((byte[]) menuState[3])[y] == group && isInFirstRange(menuState, y)) {
							if (((ScrollMenu[]) menuState[5])[y] != null) {
							}

							releaseFrame(menuState, y);
						}
					}
					((boolean[]) menuState[12])[group] = false;
				}
			}
		} else if (isInFirstRange(menuState, ((int[]) menuState[15])[0])) {
			if (((ScrollMenu[]) menuState[5])[((int[]) menuState[15])[0]] != null) {
			}
			releaseFrame(menuState, ((int[]) menuState[15])[0]);
		}

		((Scene) menuState[7]).leaveScreen(((int[]) menuState[15])[0], ((int[]) menuState[15])[1]);

		// Drops the current menu, list and branch references and empties the soft-command slots.
		clearMenuRefs(menuState);
	}

	public static void setLoopState(Object[] menuState, int cmd) {
		((int[]) menuState[15])[13] = 0;
		((int[]) menuState[15])[14] = cmd;
	}

	public static boolean checkMenuCommand(Object[] menuState, int cmd, int phase, int param) {
		if (cmd == 3) {
			return hasMenuWait(menuState);
		}
		return false;
	}

	public static boolean hasMenuWait(Object[] menuState) {
		return ((int[]) menuState[15])[8] > 0;
	}

	/**
	 * The state rises by one per pass until checkMenuCommand stops it, and only state 3 with
	 * pending steps ([8] > 0) can stop it. With no steps, one call runs through 4 (finish) to 5,
	 * which resets to state 0.
	 */
	public static void runMenuLoop(Object[] menuState) {
		int cmd = ((int[]) menuState[15])[14];

		do {
			switch (cmd) {
				case 1: {
					// State 1 releases what the previous item held; with no previous item there is
					// nothing to commit.
					if (((int[]) menuState[15])[0] != -1) {
						commitMenuFrame(menuState);
					}
					break;
				}

				case 4: {
					finishMenuStep(menuState);
					break;
				}

				case 5: {
					setLoopState(menuState, 0);
					return;
				}

				default:
					break;
			}

			// When updateMenuTimer calls this again in state 3, the switch passes over 3, so the
			// next pass finishes at 4 and resets at 5.
			cmd++;
		} while (!checkMenuCommand(menuState, cmd, ((int[]) menuState[15])[15], ((int[]) menuState[15])[16]));

		switch (cmd) {
			case 3: {
				((Scene) menuState[7]).setLoading(((int[]) menuState[15])[1], true);
				((int[]) menuState[15])[9] = 0;
				((boolean[]) menuState[17])[2] = false;
				resetSelection();
				break;
			}

			default:
				break;
		}

		setLoopState(menuState, cmd);
	}

	public static void updateMenuTimer(Object[] menuState) {
		// Works in slices: as many steps as fit in about 50 ms, then it returns so the screen
		// keeps refreshing. The counter [9] advances even when a step fails to load.
		if (((int[]) menuState[15])[9] < ((int[]) menuState[15])[8]) {
			long startTime = System.currentTimeMillis();
			int elapsed;

			do {
				if (((boolean[]) menuState[17])[2]) {
					// In the sprite phase, each step processes one pending sprite event.
					Sprite.processPending();
				} else {
					// One step counter spans three phases in order: [10] block moves, [11] shifts,
					// then frame loads from menuState[11]. With [10]=2 and [11]=3, step 6 loads
					// menuState[11][1].
					int idx = ((int[]) menuState[15])[9];
					if (idx < ((int[]) menuState[15])[10]) {
						byte blockGroup = ((byte[]) menuState[3])[((int[]) menuState[15])[1]];
						((Scene) menuState[7]).loadGroupStep(blockGroup, idx);
					} else {
						idx -= ((int[]) menuState[15])[10];
						if (idx < ((int[]) menuState[15])[11]) {
							((Scene) menuState[7]).loadScreenStep(((int[]) menuState[15])[1], idx);
						} else {
							idx -= ((int[]) menuState[15])[11];
							short frameNum = ((short[]) menuState[11])[idx];
							try {
								loadFrameData(menuState, frameNum);
							} catch (EOFException ignored) {
							}
						}
					}
				}
				((int[]) menuState[15])[9]++;

				elapsed = (int) (System.currentTimeMillis() - startTime);
			} while (((int[]) menuState[15])[9] < ((int[]) menuState[15])[8] && elapsed < 50);
			return;
		}

		// Once the build steps are done, any pending sprite events become a second phase with
		// their own count, and the progress bar moves into the scene's share.
		if (!((boolean[]) menuState[17])[2]) {
			int eventCount = Sprite.getPendingCount();
			if (eventCount > 0) {
				((int[]) menuState[15])[9] = 0;
				((int[]) menuState[15])[8] = eventCount;
				((boolean[]) menuState[17])[2] = true;
				return;
			}
		}

		// The loading screen is held for at least 150 ms from this point before the loop finishes
		// the step.
		if (!throttleFrame(menuState)) {
			return;
		}

		runMenuLoop(menuState);
	}

	public static void finishMenuStep(Object[] menuState) {
		// Marks the target's group as loaded, so a later commitMenuFrame knows which groups to
		// release.
		byte group = ((byte[]) menuState[3])[((int[]) menuState[15])[1]];
		if (group != -1) {
			((boolean[]) menuState[12])[group] = true;
		}

		((Scene) menuState[7]).setLoading(((int[]) menuState[15])[1], false);
		int prevIndex = ((int[]) menuState[15])[0];
		((int[]) menuState[15])[0] = ((int[]) menuState[15])[1];
		((int[]) menuState[15])[1] = -1;

		// If the new item is already in the history stack, the stack is cut back to below it: with
		// [2, 5, 7] and item 5, the depth drops to 1, leaving [2].
		for (int i = ((int[]) menuState[15])[7]; --i >= 0;) {
			if (((short[]) menuState[10])[i] == ((int[]) menuState[15])[0]) {
				((int[]) menuState[15])[7] = i;
				break;
			}
		}

		// Entering the item sets up its menu, list or branch before the scene hears of the change
		// and receives a first zero-delta update.
		dispatchMenuItem(menuState, ((int[]) menuState[15])[0]);

		((Scene) menuState[7]).onScreenChanged(prevIndex, ((int[]) menuState[15])[0], (ScrollMenu) menuState[18]);
		((Scene) menuState[7]).updateScreen(((int[]) menuState[15])[0], 0);
	}

	public static void startMenuStep(Object[] menuState) {
		// The previous item is saved in [15][15] because the loop below overwrites [15][0].
		int previous = ((int[]) menuState[15])[0];
		((int[]) menuState[15])[15] = previous;

		// Third-range items are branch nodes that are never shown. Each is entered, its condition
		// checked and one of its two actions applied, which retargets [15][1]; this repeats until
		// the target leaves the third range.
		while (isInThirdRange(menuState, ((int[]) menuState[15])[1])) {
			((int[]) menuState[15])[0] = ((int[]) menuState[15])[1];
			enterThirdFrame(menuState, ((int[]) menuState[15])[1]);
			chooseBranch(menuState, ((int[]) menuState[15])[1]);
		}

		((int[]) menuState[15])[0] = ((int[]) menuState[15])[15];
		((int[]) menuState[15])[16] = ((int[]) menuState[15])[1];

		// The saved previous item is back in [15][0] and the final target is in [15][16] before
		// the transition is prepared.
		prepareMenuFrame(menuState);
		runMenuLoop(menuState);
	}

	public static void clearMenuRefs(Object[] menuState) {
		menuState[18] = null;
		menuState[13] = null;
		menuState[14] = null;
		resetSelection();
	}

	public static void dispatchMenuItem(Object[] menuState, int index) {
		// Anything outside the first two ranges is treated as a third-range branch.
		if (isInFirstRange(menuState, index)) {
			enterFrame(menuState, index);
		} else if (isInSecondRange(menuState, index)) {
			enterAltFrame(menuState, index);
		} else {
			enterThirdFrame(menuState, index);
		}
	}

	public static boolean isInThirdRange(Object[] menuState, int index) {
		// The third range starts where the second ends, at [3] + [4].
		int start = ((int[]) menuState[15])[3] + ((int[]) menuState[15])[4];
		return index >= start && index < start + ((int[]) menuState[15])[6];
	}

	public static boolean isInFirstRange(Object[] menuState, int index) {
		// The first range runs from 0 up to [2]; negative indices also pass this test.
		return index < ((int[]) menuState[15])[2];
	}

	public static boolean isInSecondRange(Object[] menuState, int index) {
		return index >= ((int[]) menuState[15])[3]
				&& index < ((int[]) menuState[15])[3] + ((int[]) menuState[15])[4];
	}

	public static void enterFrame(Object[] menuState, int index) {
		// The menu must already have been built by loadFrameData. Forward navigation focuses item
		// 0; otherwise the selection saved for this item is restored, since finishMenuStep has
		// already made [15][0] equal to index.
		menuState[18] = ((ScrollMenu[]) menuState[5])[index];

		if (((boolean[]) menuState[17])[0]) {
			((ScrollMenu) menuState[18]).focusItem(0);
		} else {
			((ScrollMenu) menuState[18]).focusItem(((byte[]) menuState[4])[((int[]) menuState[15])[0]] & 0xFF);
		}

		((Scene) menuState[7]).prepareMenu(index, (ScrollMenu) menuState[18], 2);
		((ScrollMenu) menuState[18]).refresh();
		((Scene) menuState[7]).prepareMenu(index, (ScrollMenu) menuState[18], 3);

		// Whether this item is pushed onto history when the user moves forward from it.
		boolean keptInHistory = ((Scene) menuState[7]).isKeptInHistory(index);
		((boolean[]) menuState[17])[1] = keptInHistory;
	}

	public static void enterAltFrame(Object[] menuState, int index) {
		// Second-range lists are indexed relative to the range start [3].
		menuState[13] = ((int[][]) menuState[0])[index - ((int[]) menuState[15])[3]];
		boolean keptInHistory = ((Scene) menuState[7]).isKeptInHistory(index);
		((boolean[]) menuState[17])[1] = keptInHistory;
	}

	public static void enterThirdFrame(Object[] menuState, int index) {
		// Branch pairs are indexed relative to [5], and branch nodes never enter history.
		menuState[14] = ((int[][]) menuState[1])[index - ((int[]) menuState[15])[5]];
		((boolean[]) menuState[17])[1] = false;
	}

	public static void chooseBranch(Object[] menuState, int index) {
		// A true condition applies the first action of the pair; a false one applies the second.
		if (((Scene) menuState[7]).isConditionMet(index)) {
			applyFrameAction(menuState, ((int[]) menuState[14])[0]);
		} else {
			applyFrameAction(menuState, ((int[]) menuState[14])[1]);
		}
	}

	public static void loadFrameData(Object[] menuState, int frameNum) throws EOFException {
		// Reads a first-range item at its offset. Layout: layer count, x, y, mode, title label id,
		// one image reference, centre x, left and right soft-key (command, target) bytes, then one
		// record per layer keyed by its class byte.
		short offset = ((short[]) menuState[9])[frameNum];
		DataBuffer reader = DataBuffer.openReader((byte[]) menuState[2], offset,
				((byte[]) menuState[2]).length - offset);

		int layerCount = reader.readUnsignedByte();

		Vector menuTargets = new Vector();
		Image[][] images = new Image[1][];
		Sprite[] sprites = new Sprite[1];

		int posX = reader.readUnsignedByte();
		int posY = reader.readUnsignedByte();
		ScrollMenu cell = new ScrollMenu();
		((Scene) menuState[7]).prepareMenu(frameNum, cell, 0);
		((Scene) menuState[7]).setMenuLayout(frameNum, cell, posX, layerCount, posY);

		int mode = reader.readUnsignedByte();
		((Scene) menuState[7]).setMenuMode(frameNum, cell, mode);

		int labelText = reader.readInt();
		String label = ((Scene) menuState[7]).labelFor(frameNum, labelText, -1);

		skipImageRefs(reader, 1, images, sprites);
		Image labelImage = images[0] == null ? null : images[0][0];
		Sprite labelSprite = sprites[0];

		int centerX = reader.readUnsignedByte();
		if (label != null || labelSprite != null || labelImage != null) {
			((Scene) menuState[7]).setMenuTitle(frameNum, cell, label, labelImage, centerX);
		}

		byte leftCommand = reader.readByte();
		int leftTarget = reader.readUnsignedByte();
		// A target byte of 255 marks an empty side slot, so no (command, target) pair is recorded
		// for it.
		if (leftTarget != 255) {
			menuTargets.addElement(new Integer(leftCommand));
			menuTargets.addElement(new Integer(leftTarget));
		}
		((Scene) menuState[7]).setSoftKey(frameNum, cell, leftCommand, 0);

		byte rightCommand = reader.readByte();
		int rightTarget = reader.readUnsignedByte();
		if (rightTarget != 255) {
			menuTargets.addElement(new Integer(rightCommand));
			menuTargets.addElement(new Integer(rightTarget));
		}
		((Scene) menuState[7]).setSoftKey(frameNum, cell, rightCommand, 1);

		// Class 0 adds a menu item with three image references and a target. Class 1 adds a value
		// item with four references, option labels, one reference per option and a target. Class 4
		// adds a class-1 menu item with one reference and no target. Classes 2 and 3 are
		// fixed-size records that are skipped.
		for (int pos = 0; pos < layerCount; pos++) {
			int centerClass = reader.readUnsignedByte();
			switch (centerClass) {
				case 0: {
					int labelId = reader.readInt();
					String centerLabel = ((Scene) menuState[7]).labelFor(frameNum, labelId, pos);

					skipImageRefs(reader, 3, images, sprites);
					Image[] centerImages = images[0];
					Sprite centerSprite = sprites[0];
					int target = readOptionalIndex(reader);

					((Scene) menuState[7]).addMenuItem(frameNum, cell, pos, centerClass, centerLabel, centerSprite, centerImages, target);
					break;
				}

				case 1: {
					int labelId = reader.readInt();
					String centerLabel = ((Scene) menuState[7]).labelFor(frameNum, labelId, pos);

					skipImageRefs(reader, 4, images, sprites);
					Image[] centerImages = images[0];
					Sprite centerSprite = sprites[0];

					int optionCount = reader.readUnsignedByte();
					String[] options = new String[optionCount];
					for (int i = 0; i < optionCount; i++) {
						int optionId = reader.readInt();
						options[i] = ((Scene) menuState[7]).labelFor(frameNum, optionId, pos);
					}

					skipImageRefs(reader, optionCount, images, sprites);
					Image[] optionImages = images[0];
					Sprite optionSprite = sprites[0];
					int target = readOptionalIndex(reader);

					((Scene) menuState[7]).addValueItem(frameNum, cell, pos, centerLabel, centerSprite, centerImages, options, optionSprite, optionImages, target);
					break;
				}

				case 2: {
					reader.skip(27);
					break;
				}

				case 3: {
					reader.skip(26);
					break;
				}

				case 4: {
					int labelId = reader.readInt();
					String centerLabel = ((Scene) menuState[7]).labelFor(frameNum, labelId, pos);

					skipImageRefs(reader, 1, images, sprites);
					Image[] centerImages = images[0];
					Sprite centerSprite = sprites[0];

					((Scene) menuState[7]).addMenuItem(frameNum, cell, pos, 1, centerLabel, centerSprite, centerImages, -1);
					break;
				}

				default:
					break;
			}
		}

		((Scene) menuState[7]).prepareMenu(frameNum, cell, 1);
		((Scene) menuState[7]).layoutMenu(frameNum, cell);
		// The built menu is focused on its first item and stored for enterFrame.
		cell.focusItem(0);

		((ScrollMenu[]) menuState[5])[frameNum] = cell;

		// Pairs are flattened as command, target, command, target for advanceMenu's lookup; with
		// no soft-key targets, the slot stays null.
		if (menuTargets.size() > 0) {
			short[] result = new short[menuTargets.size()];
			for (int i = 0; i < menuTargets.size(); i++) {
				result[i] = (short) ((Integer) menuTargets.elementAt(i)).intValue();
			}
			((short[][]) menuState[6])[frameNum] = result;
		}
	}

	public static void skipImageRefs(DataBuffer reader, int count, Image[][] imgs, Sprite[] spr) {
		// Each image reference takes five bytes, so count references skip count * 5 bytes.
		reader.skip(count * 5);
	}

	public static void loadAltData(Object[] menuState, int frameNum) {
		int[] result = emptyInts;
		// Because [3] equals [2], this offset slot is frameNum's own. A count of zero keeps the
		// shared empty array; each value is an action, with 255 meaning -1.
		short offset = ((short[]) menuState[9])[((int[]) menuState[15])[2]
				+ (frameNum - ((int[]) menuState[15])[3])];
		DataBuffer reader = DataBuffer.openReader((byte[]) menuState[2], offset,
				((byte[]) menuState[2]).length - offset);

		int count = reader.readUnsignedByte();
		if (count > 0) {
			result = new int[count];
			for (int i = 0; i < count; i++) {
				result[i] = readOptionalIndex(reader);
			}
		}

		((int[][]) menuState[0])[frameNum - ((int[]) menuState[15])[3]] = result;
	}

	public static int readOptionalIndex(DataBuffer reader) {
		// Byte 255 means none (-1); other values are 0 to 254.
		int value = reader.readUnsignedByte();
		return value == 255 ? -1 : value;
	}

	public static void loadThirdData(Object[] menuState, int frameNum) {
		int secondarySize = ((int[]) menuState[15])[2] + ((int[]) menuState[15])[4];
		// [5] equals [2] + [4], so this too is frameNum's own offset slot. The two bytes are the
		// actions for a true and a false condition.
		short offset = ((short[]) menuState[9])[secondarySize + (frameNum - ((int[]) menuState[15])[5])];

		DataBuffer reader = DataBuffer.openReader((byte[]) menuState[2], offset,
				((byte[]) menuState[2]).length - offset);

		int[] branches = new int[2];
		branches[0] = readOptionalIndex(reader);
		branches[1] = readOptionalIndex(reader);

		((int[][]) menuState[1])[frameNum - ((int[]) menuState[15])[5]] = branches;
	}

	public static void applyFrameAction(Object[] menuState, int action) {
		// The top of the history stack is where a back action returns; it is -1 when the stack is
		// empty.
		short previousTarget = -1;
		if (((int[]) menuState[15])[7] > 0) {
			previousTarget = ((short[]) menuState[10])[((int[]) menuState[15])[7] - 1];
		}

		switch (action) {
			// -1 does nothing, -2 runs the first action of the current second-range list, and -3
			// goes back to the top of history and pops it.
			case -1: {
				return;
			}

			case -2: {
				if ((int[]) menuState[13] != null && ((int[]) menuState[13]).length > 0) {
					applyFrameAction(menuState, ((int[]) menuState[13])[0]);
				}
				return;
			}

			case -3: {
				((boolean[]) menuState[17])[0] = false;
				((int[]) menuState[15])[1] = previousTarget;
				((int[]) menuState[15])[7]--;
				return;
			}

			default: {
				// A non-negative action is a row in the target table, and a row holding -1 only
				// notifies the scene. Other negative actions do nothing.
				if (action >= 0) {
					short newTarget = ((short[]) menuState[8])[action];
					if (newTarget != -1) {
						((boolean[]) menuState[17])[0] = true;
						((int[]) menuState[15])[1] = newTarget;

						if (isInFirstRange(menuState, ((int[]) menuState[15])[0])) {
							((byte[]) menuState[4])[((int[]) menuState[15])[0]] = (byte) ((ScrollMenu) menuState[18]).getSelectedIndex();
						}

						// Moving to the item on top of history counts as going back: the stack
						// pops and focus is restored instead of reset. Otherwise the current item
						// is pushed if it is kept in history. For example, with history [3],
						// current item 6 kept and target 3, the stack pops to empty.
						if (previousTarget == newTarget) {
							((boolean[]) menuState[17])[0] = false;
							((int[]) menuState[15])[7]--;
						} else if (((boolean[]) menuState[17])[1]) {
							short[] history = (short[]) menuState[10];
							int insertIdx = ((int[]) menuState[15])[7];
							((int[]) menuState[15])[7] = insertIdx + 1;
							history[insertIdx] = (short) ((int[]) menuState[15])[0];
						}
					}

					((Scene) menuState[7]).onAction(((int[]) menuState[15])[0], action);
				}
				return;
			}
		}
	}

	public static void applyDefaultAction(Object[] menuState, int prev) {
		// A command that matched no pair and has priority 2 acts as a back action.
		if (prev != -1 && getCommandPriority(prev) == 2) {
			applyFrameAction(menuState, -3);
		}
	}

	public static void releaseFrame(Object[] menuState, int index) {
		// Empties and drops a built menu; a slot with no menu is left alone.
		if (((ScrollMenu[]) menuState[5])[index] != null) {
			((ScrollMenu[]) menuState[5])[index].removeAllItems();
			((ScrollMenu[]) menuState[5])[index] = null;
		}
	}

	public static int getProgressPercent(Object[] menuState) {
		// Returns -1 outside state 3 and 100 once the closing delay has started. Build steps fill
		// 0 to 100 - [12] and sprite steps fill the remaining [12]: with [12] = 20, 5 of 10 build
		// steps give 40, and 3 of 4 sprite steps give 80 + 15 = 95.
		int result = -1;

		if (((int[]) menuState[15])[14] == 3) {
			if (((boolean[]) menuState[17])[3]) {
				return 100;
			}

			int baseProgress = 100 - ((int[]) menuState[15])[12];
			if (((boolean[]) menuState[17])[2]) {
				result = baseProgress + ((int[]) menuState[15])[9]
						* ((int[]) menuState[15])[12] / ((int[]) menuState[15])[8];
			} else {
				result = ((int[]) menuState[15])[9] * baseProgress
						/ ((int[]) menuState[15])[8];
			}
		}

		return result;
	}

	public static boolean throttleFrame(Object[] menuState) {
		// The first call stamps the start time and returns false. Later calls return true once 150
		// ms have passed, clearing the flag so the next delay starts afresh.
		long currentTime = System.currentTimeMillis();

		if (!((boolean[]) menuState[17])[3]) {
			((boolean[]) menuState[17])[3] = true;
			((long[]) menuState[16])[0] = currentTime;
		}

		int deltaTime = (int) (currentTime - ((long[]) menuState[16])[0]);
		if (deltaTime < 150) {
			return false;
		}

		((boolean[]) menuState[17])[3] = false;
		return true;
	}

	public static void initEmptyInts() {
		emptyInts = new int[0];
	}

	public static void onSpriteIdle(Object[] spriteState) {
	}

	public static void initTables() {
		// Only assigns literal data; the reserved tables and bossSpawns are set to null.
		rateTableHigh = new int[] {
				45000, 44325, 43650, 42975, 42300, 41625, 40950, 40000, 40275, 39400,
				39600, 38800, 38925, 38200, 38250, 50000, 37575, 37000, 36900, 36400
		};
		rateTableLow = new int[] {
				7000, 6860, 6720, 6580, 6440, 6300, 6160, 6000, 6020, 5880,
				5880, 5760, 5740, 5640, 5600, 8000, 5460, 5400, 5320, 5280
		};
		dropThresholdsA = new int[] {
				0,
				65,
				66,
				76
		};
		dropThresholdsB = new int[] {
				0,
				35,
				75,
				85
		};
		dropThresholdsC = new int[] {
				0,
				35,
				75,
				85
		};
		dropThresholdsD = new int[] {
				0,
				35,
				75,
				85
		};
		sizeTable = new int[] {
				6,
				12,
				20
		};

		reservedTable1 = null;
		reservedTable2 = null;
		reservedTable3 = null;
		reservedTable4 = null;
		reservedTable5 = null;
		reservedTable6 = null;
		reservedTable7 = null;
		reservedTable8 = null;
		reservedTable9 = null;
		reservedTable10 = null;
		reservedTable11 = null;
		reservedTable12 = null;
		reservedTable13 = null;
		reservedTable14 = null;
		reservedTable15 = null;
		reservedTable16 = null;
		reservedTable17 = null;
		reservedTable18 = null;
		reservedTable19 = null;
		reservedTable20 = null;
		reservedTable21 = null;

		formationSpeeds = new int[] {
				1, 2, 1, 2, 2, 1, 1, 1, 1, 1, 2, 1, 2, 1, 2, 1,
				1, 1, 2, 2, 1, 1, 2, 2, 2, 1, 1, 2, 1, 1, 1, 1,
				2, 1, 2, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 2, 1,
				2, 1, 1
		};

		formation100 = new int[] {
				1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 3
		};

		formation101 = new int[] {
				1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 4, 1, 4, 1, 3,
				0, 1, 3, 1, 0, 3
		};

		formation102 = new int[] {
				1, 0, 1, 1, 1, 0, 1, 4, 1, 1, 4, 1, 1, 4, 3, 0,
				3, 1, 3, 0, 3
		};

		formation103 = new int[] {
				1, 0, 0, 0, 0, 0, 1, 3, 4, 1, 1, 1, 4, 3, 0, 1,
				1, 4, 1, 1, 0, 0, 0, 1, 3, 1, 0, 0
		};

		formation104 = new int[] {
				0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 4,
				1, 4, 1, 4, 0, 1, 3, 1, 3, 1, 3, 1
		};

		formation105 = new int[] {
				1, 1, 0, 1, 0, 1, 1, 0, 4, 1, 4, 1, 4, 0, 1, 1,
				0, 3, 0, 1, 1
		};

		formation106 = new int[] {
				3, 1, 4, 7, 4, 1, 3, 1, 1, 1, 1, 1, 1, 1, 0, 4,
				0, 7, 0, 4, 0, 1, 3, 1, 3, 1, 3, 1
		};

		formation107 = new int[] {
				1, 1, 1, 7, 1, 1, 1, 1, 1, 4, 1, 4, 1, 1, 1, 1,
				1, 4, 1, 1, 1, 1, 4, 1, 9, 1, 4, 1
		};

		formation108 = new int[] {
				3, 3, 1, 7, 1, 3, 3, 0, 0, 7, 4, 7, 0, 0, 0, 0,
				1, 1, 1, 0, 0, 2, 2, 9, 4, 9, 2, 2
		};

		formation109 = new int[] {
				1, 1, 0, 0, 0, 1, 1, 0, 4, 1, 7, 1, 4, 0, 1, 1,
				0, 3, 0, 1, 1
		};

		formation110 = new int[] {
				1, 7, 1, 1, 1, 1, 0, 1, 1, 4, 4, 7, 1, 0, 0, 0,
				0, 0, 3, 0, 0, 1, 7, 4, 4, 1, 1, 0
		};

		formation111 = new int[] {
				7, 0, 1, 1, 1, 0, 0, 0, 1, 7, 4, 7, 1, 0, 0, 1,
				1, 7, 1, 1, 0, 0, 0, 3, 6, 3, 0, 7
		};

		formation112 = new int[] {
				0, 0, 1, 4, 1, 0, 0, 7, 1, 4, 0, 4, 1, 7, 0, 0,
				7, 10, 7, 0, 0, 0, 3, 1, 3, 1, 3, 0
		};

		formation113 = new int[] {
				1, 1, 1, 1, 1, 1, 1, 1, 0, 4, 1, 4, 0, 1, 1, 1,
				7, 4, 7, 1, 1, 10, 0, 0, 10, 0, 0, 10
		};

		formation114 = new int[] {
				1, 0, 1, 1, 0, 1, 0, 1, 5, 7, 7, 5, 1, 0, 0, 0,
				1, 1, 0, 0, 0, 0, 5, 10, 10, 5, 0, 0
		};

		formation115 = new int[] {
				1, 1, 3, 1, 3, 1, 1, 1, 4, 0, 0, 0, 4, 1, 1, 0,
				1, 7, 1, 0, 1, 10, 6, 0, 2, 0, 6, 10
		};

		formation116 = new int[] {
				1, 0, 1, 0, 1, 0, 1, 3, 4, 1, 0, 1, 4, 3, 0, 1,
				0, 7, 0, 1, 0, 0, 3, 10, 3, 10, 3, 0
		};

		formation117 = new int[] {
				1, 1, 1, 7, 1, 1, 1, 0, 4, 0, 1, 0, 4, 0, 0, 1,
				0, 7, 0, 1, 0, 1, 3, 4, 12, 4, 3, 1
		};

		formation118 = new int[] {
				1, 1, 1, 1, 1, 1, 1, 1, 7, 1, 4, 1, 7, 1, 1, 1,
				1, 1, 1, 1, 1, 0, 3, 4, 10, 4, 3, 0
		};

		formation119 = new int[] {
				0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 4,
				1, 1, 1, 4, 1, 1, 3, 10, 3, 10, 3, 1
		};

		formation120 = new int[] {
				7, 0, 0, 10, 0, 0, 7, 4, 9, 12, 4, 12, 9, 4, 7, 0,
				0, 10, 0, 0, 7, 1, 0, 0, 1, 0, 0, 1
		};

		formation121 = new int[] {
				1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 4,
				0, 7, 0, 4, 1, 3, 10, 0, 3, 0, 10, 3
		};

		formation122 = new int[] {
				1, 1, 1, 1, 1, 1, 1, 7, 1, 4, 1, 4, 1, 7, 1, 1,
				1, 1, 1, 1, 1, 1, 9, 10, 3, 10, 9, 1
		};

		formation123 = new int[] {
				1, 0, 7, 0, 7, 0, 1, 0, 3, 0, 4, 0, 3, 0, 1, 0,
				1, 0, 1, 0, 1, 12, 0, 0, 3, 0, 0, 12
		};

		formation124 = new int[] {
				1, 1, 1, 0, 0, 0, 0, 0, 4, 7, 4, 1, 1, 1, 3, 3,
				3, 10, 7, 4, 0, 0, 0, 0, 0, 3, 3, 3
		};

		formation125 = new int[] {
				1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 1,
				1, 6, 1, 1, 0, 9, 0, 1, 10, 1, 0, 9
		};

		formation126 = new int[] {
				0, 1, 1, 7, 1, 1, 0, 1, 1, 1, 7, 1, 1, 1, 0, 3,
				12, 6, 9, 3, 0, 3, 0, 2, 2, 2, 0, 3
		};

		formation127 = new int[] {
				2, 0, 0, 8, 0, 0, 2, 0, 2, 0, 2, 0, 2, 0, 0, 0,
				5, 11, 5, 0, 0, 0, 0, 0, 2, 0, 0, 0
		};

		formation128 = new int[] {
				0, 0, 2, 6, 9, 0, 3, 3, 0, 9, 5, 2, 0, 0, 0, 0,
				2, 5, 8, 0, 2, 2, 0, 8, 11, 2, 0, 0
		};

		formation129 = new int[] {
				2, 0, 1, 1, 1, 0, 2, 0, 0, 1, 1, 1, 0, 0, 0, 0,
				1, 6, 1, 0, 0, 12, 0, 9, 2, 9, 0, 12
		};

		formation130 = new int[] {
				1, 0, 0, 9, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 6,
				0, 12, 0, 6, 1, 0, 2, 2, 2, 2, 2, 0
		};

		formation131 = new int[] {
				0, 1, 0, 9, 0, 1, 0, 1, 0, 6, 0, 6, 0, 1, 0, 0,
				0, 2, 0, 0, 0, 0, 9, 0, 12, 0, 9, 0
		};

		formation132 = new int[] {
				2, 0, 1, 7, 1, 0, 2, 2, 1, 0, 0, 0, 1, 2, 0, 0,
				6, 0, 6, 0, 0, 2, 0, 0, 12, 0, 0, 2
		};

		formation133 = new int[] {
				0, 0, 0, 6, 0, 0, 0, 3, 0, 3, 0, 3, 0, 3, 0, 12,
				0, 0, 0, 12, 0, 2, 2, 2, 0, 2, 2, 2
		};

		formation134 = new int[] {
				7, 0, 4, 4, 4, 0, 10, 9, 0, 6, 6, 6, 0, 12, 8, 0,
				5, 5, 5, 0, 11, 2, 2, 2, 2, 2, 2, 2
		};

		formation135 = new int[] {
				0, 1, 0, 4, 0, 1, 0, 3, 1, 3, 1, 3, 1, 3, 0, 12,
				0, 9, 0, 12, 0, 2, 2, 2, 2, 2, 2, 2
		};

		formation136 = new int[] {
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3,
				1, 1, 1, 3, 3, 0, 0, 3, 3, 3, 0, 0
		};

		formation137 = new int[] {
				2, 0, 2, 0, 2, 0, 2, 2, 0, 2, 0, 2, 0, 2, 2, 0,
				2, 0, 2, 0, 2, 2, 0, 2, 0, 2, 0, 2
		};

		formation138 = new int[] {
				1, 0, 0, 1, 0, 0, 1, 3, 1, 3, 1, 3, 1, 3, 2, 0,
				0, 3, 0, 0, 2, 0, 0, 2, 2, 2, 0, 0
		};

		formation139 = new int[] {
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3
		};

		formation140 = new int[] {
				1, 0, 1, 0, 1, 0, 1, 11, 1, 0, 1, 0, 1, 11, 0, 1,
				0, 1, 0, 1, 0, 0, 12, 0, 3, 0, 12, 0
		};

		formation141 = new int[] {
				0, 0, 1, 0, 1, 0, 0, 0, 3, 1, 0, 1, 3, 0, 0, 0,
				12, 3, 12, 0, 0, 0, 2, 2, 2, 2, 2, 0
		};

		formation142 = new int[] {
				3, 0, 0, 1, 0, 0, 3, 2, 1, 1, 1, 1, 1, 2, 0, 1,
				1, 1, 1, 1, 0, 11, 0, 0, 12, 0, 0, 11
		};

		formation143 = new int[] {
				1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 10,
				1, 1, 1, 10, 0, 12, 3, 0, 3, 0, 3, 12
		};

		formation144 = new int[] {
				3, 0, 0, 1, 0, 0, 3, 2, 1, 1, 1, 1, 1, 2, 0, 1,
				1, 1, 1, 1, 0, 11, 0, 0, 12, 0, 0, 11
		};

		formation145 = new int[] {
				3, 3, 1, 7, 1, 3, 3, 0, 0, 0, 1, 0, 0, 0, 2, 2,
				3, 9, 3, 2, 2, 0, 0, 2, 2, 2, 0, 0
		};

		formation146 = new int[] {
				1, 1, 7, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1,
				1, 1, 7, 3, 3, 3, 9, 3, 3, 3, 0, 0
		};

		formation147 = new int[] {
				7, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 7, 9, 1,
				1, 1, 0, 0, 0, 0, 0, 0, 1, 3, 3, 9
		};

		formation148 = new int[] {
				3, 1, 1, 1, 7, 1, 3, 0, 0, 7, 1, 10, 0, 0, 0, 3,
				1, 1, 1, 3, 0, 0, 0, 3, 12, 9, 0, 0
		};

		formation149 = new int[] {
				1, 0, 0, 1, 0, 0, 1, 0, 1, 0, 7, 0, 1, 0, 0, 0,
				0, 1, 0, 0, 0, 1, 0, 9, 10, 9, 0, 1
		};

		// 20 rows of five values. angleTable, spawnIntervals and both rate tables also have 20
		// entries each.
		levelSpawns = new int[][] {
				{100, 101, 102, 103, 104},
				{105, 106, 107, 108, 109},
				{110, 111, 112, 113, 114},
				{115, 116, 117, 118, 119},
				{120, 121, 122, 123, 124},
				{125, 126, 127, 128, 129},
				{130, 131, 132, 133, 134},
				{135, 136, 140, 144, 148},
				{100, 105, 110, 115, 120},
				{101, 106, 111, 116, 121},
				{102, 107, 112, 117, 122},
				{103, 108, 113, 118, 123},
				{104, 109, 114, 119, 124},
				{125, 137, 141, 145, 149},
				{130, 138, 142, 146, 148},
				{135, 100, 106, 112, 118},
				{131, 136, 101, 113, 107},
				{132, 140, 115, 111, 117},
				{133, 144, 110, 116, 124},
				{134, 148, 127, 134, 141}
		};

		angleTable = new int[][] {
				{0, 90, 45, 315, 315},
				{0, 90, 135, 180, 270},
				{0, 90, 90, 315, 225},
				{0, 90, 135, 180, 315},
				{0, 90, 45, 45, 270},
				{0, 315, 135, 0, 270},
				{0, 90, 180, 315, 0},
				{0, 90, 135, 180, 270},
				{0, 315, 45, 180, 180},
				{0, 90, 135, 45, 270},
				{0, 90, 45, 315, 315},
				{0, 90, 135, 180, 270},
				{0, 90, 90, 315, 225},
				{0, 90, 135, 180, 315},
				{0, 90, 45, 45, 270},
				{0, 315, 45, 135, 90},
				{0, 90, 180, 315, 0},
				{0, 90, 135, 180, 270},
				{0, 315, 45, 180, 180},
				{0, 90, 135, 45, 270}
		};

		spawnIntervals = new int[] {
				60000, 59400, 58800, 58200, 57600, 57000, 56400, 20000, 55800, 19800, 55200,
				19600, 54600, 18000, 54000, 25000, 53400, 19000, 52800, 18800
		};

		bossSpawns = null;
	}

	public static void onSpriteDone(Object[] spriteState) {
	}

	public static void buildSineTable() {
		// The first quarter comes from an incremental rotation in Q15, where each step updates cos
		// and then updates sin from the new cos; index 64 is forced to exactly 32768. Entries 65
		// to 128 mirror 63 down to 0, and 129 to 255 are the negatives of 1 to 127, so entry 128
		// is 0.
		sineTable = new int[256];
		int sin = 0;
		int cos = 32768;

		int i;
		for (i = 0; i < 64; i++) {
			sineTable[i] = sin;
			cos -= sin * 804 >> 15;
			sin += cos * 804 >> 15;
		}

		sineTable[i++] = 32768;

		for (; i <= 128; i++) {
			sineTable[i] = sineTable[64 - (i - 64)];
		}

		for (; i < 256; i++) {
			sineTable[i] = -sineTable[i - 128];
		}
	}

	public static final int sineAt(int t) {
		// Builds the table on first use. The angle has 8 fractional bits: t >> 8 picks the entry,
		// wrapping at 256, and the low byte interpolates toward the next entry, so 65536 units
		// make a full turn. t = 16384 gives entry 64, which is 32768; t = 0x4080 lies halfway
		// between entries 64 and 65.
		if (sineTable == null) {
			buildSineTable();
		}
		int frac = t & 0xFF;
		int idx = t >> 8;
		return sineTable[(idx + 1 & 0xFF)] * frac + sineTable[(idx & 0xFF)] * (256 - frac) >> 8;
	}

	public static final int cosineAt(int t) {
		// Shifts the angle a quarter turn (16384 units) ahead of the sine.
		return sineAt(t + 16384);
	}

	public static final int nextLcgSeed() {
		// A 32-bit linear congruential step using the constants of the classic C rand; the
		// generator relies on int overflow wrapping.
		randomSeed = randomSeed * 1103515245 + 12345;
		return randomSeed;
	}

	public static final int randomBelow(int n) {
		// Takes the top 17 bits of the new seed (0 to 131071), multiplies by n and keeps the top
		// of the unsigned product, giving 0 to n - 1 for n up to 32768. With seed bits 65536 and n
		// = 10, 655360 >>> 17 gives 5.
		return (nextLcgSeed() >>> 15) * n >>> 17;
	}

	public static void onSpriteStart(Object[] spriteState) {
	}

	public static final void setRandom48Seed(long seed) {
		// Scrambles the seed into 48 bits the same way java.util.Random does.
		randomState48 = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
	}

	public static final int nextRandom48() {
		// Seeds from the clock on first use. Each call advances the 48-bit state with Random's
		// multiplier and addend and returns bits 16 to 39, a value from 0 to 16777215.
		if (!randomSeeded) {
			setRandom48Seed(System.currentTimeMillis());
			randomSeeded = true;
		}
		randomState48 = (randomState48 * 0x5deece66dL + 0xbL & 0xffffffffffffL);
		return (int) (randomState48 >>> 16) & 0xffffff;
	}

	public static int fixedSin(int angle) {
		// Works in 16.16 fixed point. A single addition of the period 411774 lifts a negative
		// angle, and the angle is then folded into 0 to 102943 with a sign, using the quarter
		// marks 102943, 205887 and 308830.
		int sign = 1;
		if (angle < 0) {
			angle += 411774;
		}

		if (angle > 102943 && angle <= 205887) {
			angle = 205887 - angle;
		} else if (angle > 205887 && angle <= 308830) {
			angle -= 205887;
			sign = -1;
		} else if (angle > 308830) {
			angle = 411774 - angle;
			sign = -1;
		}

		int a2 = fixedMul(angle, angle);
		// Evaluates angle * (65536 + a2 * (498 * a2 - 10882)) with fixedMul, where a2 is the
		// folded angle squared and each fixedMul drops 16 fraction bits.
		return sign * fixedMul(fixedMul(fixedMul(498, a2) - 10882, a2) + 65536, angle);
	}

	public static int fixedCos(int angle) {
		// Same folding for the cosine: the second quarter mirrors and negates, the third shifts
		// back and negates, and the last mirrors with a positive sign. An even polynomial in the
		// folded angle's square then gives the value.
		int sign = 1;
		if (angle < 0) {
			angle += 411774;
		}

		if (angle > 102943 && angle <= 205887) {
			angle = 205887 - angle;
			sign = -1;
		} else if (angle > 102943 && angle <= 308830) {
			angle -= 205887;
			sign = -1;
		} else if (angle > 308830) {
			angle = 411774 - angle;
		}

		int a2 = fixedMul(angle, angle);
		return (fixedMul(fixedMul(2328, a2) - 32551, a2) + 65536) * sign;
	}

	public static int fixedMul(int a, int b) {
		// Widens to 64 bits before shifting so the product cannot overflow: 0x18000 * 0x20000 (1.5
		// * 2.0) gives 0x30000 (3.0).
		return (int) ((long) a * (long) b >> 16);
	}

	public static int fixedDiv(int a, int b) {
		// Shifts the dividend up 32 bits, divides, then drops 16 bits to keep the 16.16 scale: 1.0
		// / 2.0 gives 2^48 / 2^17 = 2^31, shifted to 32768 (0.5). A zero divisor throws
		// ArithmeticException.
		return (int) (((long) a << 32) / (long) b >> 16);
	}

	public static void addElapsed(int delta) {
		elapsedTicks += delta;
	}

	public static void drawTextLines(Graphics g, String[] lines, Object[] font, int x, int y, int w, int h, int anchor) {
		// Vertical anchors apply to the whole block: its top is computed once, and each line is
		// drawn TOP-anchored one font height apart. With h = 100 and three lines of height 20,
		// VCENTER moves y down by (100 - 60) >> 1 = 20.
		if ((anchor & Graphics.VCENTER) != 0) {
			y += h - ScrollMenu.getFontHeight(font) * lines.length >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - ScrollMenu.getFontHeight(font) * lines.length;
			anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
		}

		for (int i = 0; i < lines.length; i++) {
			int lineY = y + i * ScrollMenu.getFontHeight(font);
			drawTextLine(g, lines[i], font, x, lineY, w, h, anchor);
		}
	}

	public static void drawTextLine(Graphics g, String text, Object[] font, int x, int y, int w, int h, int anchor) {
		// x moves to the box centre or right edge, so the horizontal anchor refers to the box of
		// width w. VCENTER becomes TOP and is centred by hand using the font height; BOTTOM keeps
		// its anchor, with y moved to the bottom of the box.
		if ((anchor & Graphics.HCENTER) != 0) {
			x += w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += w;
		}

		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y = y + (h >> 1) - (ScrollMenu.getFontHeight(font) >> 1);
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h;
		}

		ScrollMenu.drawText(font, g, text, x, y, anchor);
	}
}

/*
 * Plays and draws frame-based animations read from packed data blocks, using shared
 * reference-counted tables of decoded images and nested-sprite slots. Loading builds one holder
 * array per sequence with frames, durations, start times, bounds and optional keyframe tracks.
 * Image commands are registered in the image table and either decoded at once or queued for
 * processPending. A Sprite instance keeps the current sequence and its fixed-point playback
 * position; advance moves it through the frames, and drawAt either replays a frame's commands
 * through renderFrames or draws one prepared image. Images are built as complete PNG byte arrays
 * with stored deflate blocks, and the file also holds particle-emitter and message-panel helpers
 * over plain Object arrays.
 */
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	/**
	 * All sequence holders when the sprite was built from more than one; null for a single
	 * sequence, which lives only in sequence. setSequence picks the current one from here.
	 */
	private Object[][] sequences;
	/**
	 * Holder of the sequence being played; every frame, duration and drawing query reads it.
	 */
	private Object[] sequence;
	/**
	 * Index into the current holder's frame list; it stays within 0 and frame count minus one,
	 * because advance clamps or wraps it at both ends.
	 */
	private int frameIndex;
	/**
	 * Time spent in the current frame, in fixed point: whole ticks shifted left by fixedShift, so
	 * 5 ticks is 5120.
	 */
	private int frameTime;
	/**
	 * When true, crossing a frame boundary throws away leftover time instead of carrying it into
	 * the next frame.
	 */
	private boolean snapFrames;
	/**
	 * Requested loop count: -2 takes looping from the sequence's own flag, -1 loops forever, and a
	 * positive value plays that many times.
	 */
	private int loopMode;
	/**
	 * Loops still to play: -1 for endless and 0 once playback has finished, which makes advance
	 * return at once.
	 */
	private int loopsLeft;
	/**
	 * When true, advance walks frames backwards and setFrame starts at the end of a frame.
	 */
	private boolean reversed;
	private static boolean initialized;
	/**
	 * Offscreen buffers handed out by acquireImage; drawAt moves each one back to freeBuffers
	 * right after drawing it.
	 */
	private static Vector usedBuffers;
	/**
	 * Buffers ready for reuse; acquireImage takes the first one, searching from the end, that is
	 * large enough.
	 */
	private static Vector freeBuffers;
	/**
	 * Number of fraction bits in frameTime and speed; the static block sets it to 10.
	 */
	public static int fixedShift;
	/**
	 * One whole unit in fixed point, 1 << 10 = 1024.
	 */
	public static int fixedOne;

	/**
	 * Playback rate in fixed point, where 1024 is normal speed. This initializer runs for each new
	 * instance after the static block, so it reads 1024 and not 0.
	 */
	private int speed = Sprite.fixedOne;
	/**
	 * Number of times playback has wrapped back to the start since the last setFrame; drawAt adds
	 * it to the time given to nested content.
	 */
	private int loopCount;

	/**
	 * CRC-32 lookup table, built by crc32 on its first call.
	 */
	public static int[] crcTable;
	/**
	 * Per-variant values passed to createImageFromRes when decodeImage is called with palette 253
	 * and a data index other than -1.
	 */
	public static byte[] imageVariants;
	/**
	 * Queued image decodes, five ints each: table index, file index, palette, key, scale.
	 * addPending keeps the entries sorted by file index.
	 */
	public static int[] pendingLoads;
	/**
	 * Number of queued entries in pendingLoads.
	 */
	public static int pendingCount;
	/**
	 * Next queued entry for processPending to decode.
	 */
	public static int pendingIndex;

	/**
	 * Decoded images by table index; an entry stays null while its decode is queued or after
	 * releaseUnusedImages has freed it.
	 */
	public static Vector images;
	/**
	 * Number of sequence references per image slot, changed only through adjustImageRefs;
	 * releaseUnusedImages frees slots that reach 0.
	 */
	public static short[] imageRefCounts;
	/**
	 * Resource file index per image slot; -1 marks a free slot that registerImage may reuse.
	 */
	public static int[] imageFileIds;
	/**
	 * Palette per slot, stored as a signed byte and compared back through & 0xFF.
	 */
	public static byte[] imagePalettes;
	/**
	 * Packed lookup key per slot: (scale - 1) << 8, ORed with the flip mode when that mode is part
	 * of the decoded image.
	 */
	public static short[] imageKeys;
	/**
	 * Color tables filled by loadPalettes, one ARGB int per color, with entry 0 set fully
	 * transparent.
	 */
	public static int[][] palettes;

	/**
	 * Nested sprites by slot index, shared by every frame command that points at that slot.
	 */
	public static Vector slotSprites;
	/**
	 * Reference count per slot; adjustSlotRef releases the slot's sprite when its count drops to
	 * 0.
	 */
	public static short[] slotRefCounts;
	/**
	 * Sequence id last loaded into each slot; acquireSlot compares against it to clone instead of
	 * reloading.
	 */
	public static int[] slotSequenceIds;
	/**
	 * Marker object that keeps a slot taken while its sequence is still loading.
	 */
	public static Object slotPlaceholder;

	/**
	 * Single start time of 0 for the default one-frame sequence.
	 */
	public static int[] defaultStartTimes;
	/**
	 * Single endless duration for the default one-frame sequence.
	 */
	public static int[] defaultDurations;
	/**
	 * One shared empty frame used by every default sequence.
	 */
	public static Object[][] defaultSequences;
	/**
	 * Zero-length tables shared by frames without rects, emitters or commands, so that those
	 * frames allocate nothing.
	 */
	public static int[][] emptyRects;
	public static Object[][] emptyPlayers;
	public static int[][] emptyCommands;
	/**
	 * Out-parameter for registerImage: [0] receives the image table index and [1] the flip flags
	 * to apply when drawing.
	 */
	public static int[] imageResult;
	public static int[] scratch;

	static {
		// None of the three init calls reads fixedShift or fixedOne, so assigning them last does
		// not change what those calls build.
		initScratch();
		initDefaults();
		initImageTables();
		initialized = true;
		fixedShift = 10;
		fixedOne = 1 << fixedShift;
	}

	/**
	 * Reads the sequence with pending-queue index reset, then hands the holder to the
	 * single-sequence constructor.
	 */
	public Sprite(int sequenceId) {
		this(loadSequence(sequenceId));
	}

	public Sprite(int[] sequenceIds) {
		this(loadSequence(sequenceIds));
	}

	/**
	 * A one-element array is unwrapped, so the sprite keeps sequences null and plays that holder
	 * directly. Loop mode -2 means looping follows the sequence's own flag.
	 */
	public Sprite(Object[][] frames) {
		if (frames.length == 1) {
			setFrames(null, frames[0], -2);
		} else {
			setFrames(frames, null, -2);
		}
	}

	public Sprite(Object[] frames) {
		setFrames(null, frames, -2);
	}

	/**
	 * loop true maps to -1 (forever) and false to 1 (play once), instead of the sequence's own
	 * flag.
	 */
	public Sprite(Object[][] frames, boolean loop) {
		if (frames.length == 1) {
			setFrames(null, frames[0], loop ? -1 : 1);
		} else {
			setFrames(frames, null, loop ? -1 : 1);
		}
	}

	public Sprite(Object[] frames, boolean loop) {
		setFrames(null, frames, loop ? -1 : 1);
	}

	public Sprite() {
	}

	/**
	 * Builds a new Sprite over the same holders, so the copy takes its own image references. Frame
	 * position, speed and loopCount are not carried over; each copy starts at frame 0 of sequence
	 * 0.
	 */
	public Sprite duplicate() {
		if (loopMode == -2) {
			if (sequences == null) {
				return new Sprite(sequence);
			}
			return new Sprite(sequences);
		}
		Sprite copy;
		if (sequences == null) {
			copy = new Sprite(sequence, loopMode == -1);
		} else {
			copy = new Sprite(sequences, loopMode == -1);
		}
		// The constructor only knows -1 or 1, so the real count is restored here; loopMode 3
		// becomes 1 in the constructor and 3 again after this call.
		copy.setSequence(0, loopMode, true);
		return copy;
	}

	/**
	 * Drops the references held by the old holders before taking new ones. Every frame of every
	 * new holder then adds one reference per image and slot command through adjustImageRefs.
	 */
	private void setFrames(Object[][] frames, Object[] frame, int loop) {
		if (sequences != null) {
			releaseFrames();
		} else if (sequence != null) {
			freeSequence(sequence);
		}
		// For a single holder this stays null, which is what getSequenceIndex and getSequenceCount
		// test.
		sequences = frames;
		if (frames != null) {
			for (int i = frames.length; --i >= 0;) {
				adjustImageRefs(frames[i], 1);
			}
		} else {
			adjustImageRefs(frame, 1);
			sequence = frame;
		}

		// Restarts at sequence 0 with snapping on, which also recomputes loopsLeft from the new
		// loop mode.
		setSequence(0, loop, true);
	}

	public int getFrameCount() {
		return getFrameCount(sequence);
	}

	public int getDuration() {
		return totalDuration(sequence);
	}

	/**
	 * Whole ticks from the start of the sequence: the frame's start time plus the integer part of
	 * frameTime. For example, start 30 and frameTime 5120 give 35.
	 */
	public int getTimeOffset() {
		return getFrameStart(sequence, frameIndex) + (frameTime >> fixedShift);
	}

	public Object[] getFrames() {
		return sequence;
	}

	public int[][] getCurrentRects() {
		return getRects(getFrame(sequence, frameIndex));
	}

	public int[] getRect(int type) {
		return findRect(getFrame(sequence, frameIndex), type);
	}

	/**
	 * Jumps to an absolute tick by rewinding to frame 0 and replaying forward at normal speed with
	 * snapping off, then restoring speed and snapping. When looping, the offset is wrapped by the
	 * duration; otherwise it is clamped to the duration.
	 */
	public void setTime(int offset) {
		int newTime = offset;
		int duration = getDuration();
		boolean isLooping = isLooping();
		if (isLooping) {
			newTime %= duration;
		} else {
			if (newTime > duration) newTime = duration;
		}
		// setFrame also resets loopsLeft and loopCount, so the replay starts from a clean count.
		setFrame(0);
		boolean wasSnapping = snapFrames;
		int oldSpeed = speed;
		snapFrames = false;
		speed = fixedOne;
		advance(newTime);
		speed = oldSpeed;
		snapFrames = wasSnapping;
		// The replay covers less than one loop, so the wrap count is derived from the raw offset
		// instead. With duration 100 and offset 250, the sprite sits at tick 50 with loopCount 2.
		if (isLooping) {
			loopCount = offset / duration;
		}
	}

	/**
	 * Moves playback by a number of ticks scaled by speed. Whole frames are consumed until the
	 * remaining time fits inside one, and loopsLeft is counted down each time playback passes the
	 * last or first frame.
	 */
	public void advance(int ticks) {
		if (loopsLeft == 0) {
			return;
		}
		int delta = ticks;
		// Only positive steps are scaled; zero or negative ticks go through unchanged as
		// fixed-point units.
		if (delta > 0) {
			delta *= speed;
			// A positive step at positive speed moves at least one unit.
			if (delta == 0 && speed > 0) delta = 1;
		}
		// Forward playback subtracts whole frame durations from frameTime. With duration 10 and
		// frameTime 12288 (12 ticks), one pass leaves 2048 and moves to the next frame.
		if (!reversed) {
			int duration = getFrameDuration(sequence, frameIndex);
			frameTime += delta;
			// keep the time positive after an overflow
			if (frameTime < 0) frameTime -= Integer.MIN_VALUE;
			// An endless frame has duration Integer.MAX_VALUE, which frameTime >> 10 cannot reach,
			// so playback rests on it.
			while (frameTime >> fixedShift >= duration) {
				int fixedDuration = duration << fixedShift;
				frameTime -= fixedDuration;
				// With snapping, the next frame starts at exactly 0 whatever the overshoot was.
				if (snapFrames) frameTime = 0;
				int count = getFrameCount(sequence);
				frameIndex++;
				if (frameIndex >= count) {
					// A count of -1 never reaches 0 here, so endless playback always takes the
					// wrap branch.
					if (loopsLeft > 0) loopsLeft--;
					if (loopsLeft == 0) {
						// Parks on the last frame one unit before its end, so getTimeOffset still
						// reports its last tick: 10240 - 1 = 10239 reads as tick 9 of a 10-tick
						// frame.
						frameIndex = count - 1;
						frameTime = fixedDuration - 1;
						return;
					} else {
						frameIndex = 0;
						loopCount++;
					}
				}
				duration = getFrameDuration(sequence, frameIndex);
			}
		} else {
			// Backward playback borrows time from earlier frames until frameTime is no longer
			// negative.
			frameTime -= delta;
			while (frameTime < 0) {
				frameIndex--;
				if (frameIndex == -1) {
					if (loopsLeft > 0) loopsLeft--;
					if (loopsLeft == 0) {
						frameIndex = 0;
						frameTime = 0;
						return;
					} else {
						frameIndex = getFrameCount(sequence) - 1;
						loopCount++;
					}
				}
				int duration = getFrameDuration(sequence, frameIndex);
				// An endless duration is left unshifted because shifting Integer.MAX_VALUE left by
				// 10 would overflow.
				if (duration != Integer.MAX_VALUE) duration <<= fixedShift;
				frameTime += duration;
				if (snapFrames) frameTime = duration - 1;
			}
		}
	}

	public boolean isAnimated() {
		return hasKeyframes(sequence);
	}

	/**
	 * Track 1 holds the X offset and track 2 the Y offset; a sequence without keyframes always
	 * reports 0.
	 */
	public int getOffsetX() {
		if (isAnimated()) {
			return getTrackValue(sequence, 1, getTimeOffset(), isLooping());
		}
		return 0;
	}

	public int getOffsetY() {
		if (isAnimated()) {
			return getTrackValue(sequence, 2, getTimeOffset(), isLooping());
		}
		return 0;
	}

	/**
	 * Draws the current frame. Four renderer values are read first. Keyframe tracks 0, 3, 4 and 5
	 * adjust them, they are pushed back after save, and restore comes at the end.
	 */
	public void drawAt(int x, int y) {
		// The holder is read once, and the whole draw uses it for bounds, tracks and total
		// duration.
		Object[] frames = sequence;
		Object[] frame = getFrame(frames, frameIndex);
		int[][] commands = getCommands(frame);
		int commandCount = commands.length;
		if (commandCount == 0) {
			return;
		}

		// The renderer's tint, rotation and scale are read before any change, so animated values
		// combine with whatever the caller set.
		Renderer g = GameCanvas.getScreenHandler();
		int tint = g.getTint();
		int rotation = g.getRotation();
		int scaleX = g.getScaleX();
		int scaleY = g.getScaleY();
		int time = getTimeOffset();
		boolean animated = isAnimated();

		if (animated) {
			x += getOffsetX();
			y += getOffsetY();
			boolean loop = isLooping();
			int rotationDelta = getTrackValue(frames, 5, time, loop);
			// Track 0 replaces tint only while the renderer holds exactly -8355712.
			if (tint == -8355712) {
				tint = getTrackValue(frames, 0, time, loop);
			}
			int modulateX = getTrackValue(frames, 3, time, loop);
			int modulateY = getTrackValue(frames, 4, time, loop);
			rotation += rotationDelta;
			// Scale values are fixed point with 1024 as one: a track value of 512 on a scale of
			// 1024 gives 512, half size.
			scaleX = modulateX * scaleX >> 10;
			scaleY = modulateY * scaleY >> 10;
		}

		// fully transparent: nothing to draw
		if ((tint & ~0xffffff) == 0) {
			// This return comes before g.save(), so nothing is pending that would need a restore.
			return;
		}

		// The adjusted values are pushed only after save, so the restore at the end returns the
		// caller's values.
		if (animated) {
			g.save();
			g.setTint(tint);
			g.setRotation(rotation);
			g.setScale(scaleX, scaleY);
		}

		// Default origin from the sequence bounds; the buffer path renders at this offset and
		// draws the buffer back at its negation.
		int originX = getOriginX(frames);
		int originY = getOriginY(frames);
		boolean singleImage = false;
		int flags = 0;
		boolean needsBuffer = false;
		Object[] image = null;

		// A frame with one image command is drawn straight from the image table. needsBuffer is
		// set here only to skip the direct command path, and singleImage stops any offscreen
		// rendering.
		if (commandCount == 1) {
			int[] command = commands[0];
			if (command[0] == 1) {
				needsBuffer = true;
				singleImage = true;
				// The command position is negated so that drawing at -origin places the image at
				// exactly the command's x and y.
				originX = -command[1];
				originY = -command[2];
				image = getImage(command[3]);
				int commandFlags = command[4];
				if ((commandFlags & 1) != 0) {
					flags = 1;
				}
				if ((commandFlags & 2) != 0) {
					flags |= 2;
				}
			}
		}

		if (!needsBuffer) {
			// Direct drawing needs tint to equal exactly this value, blend and alpha mode at most
			// 1, and transform mode 0. Even then, scale and rotation other than 1024, 1024 and 0
			// force a buffer as soon as there is an image, clip or nested sprite command, or an
			// oval whose last two values differ while rotation is non-zero.
			if (tint == -8355712 && g.getBlendMode() <= 1 && g.getAlphaMode() <= 1 && g.getTransformMode() == 0) {
				// The renderer is read again, so for animated sprites it sees the rotation and
				// scale set just above.
				if (g.getScaleX() != 1024 || g.getScaleY() != 1024 || g.getRotation() != 0) {
					for (int i = 0; i < commandCount; i++) {
						int[] command = commands[i];
						switch (command[0]) {
							case 1:
							case 7:
							case 9:
								needsBuffer = true;
								// Setting i to commandCount ends the for loop; break alone only
								// leaves the switch.
								i = commandCount;
								break;
							case 5:
								if (command[4] != command[5] && g.getRotation() != 0) {
									needsBuffer = true;
									i = commandCount;
								}
								break;
							default:
								break;
						}
					}
				}
			} else {
				needsBuffer = true;
			}
		}

		// Completed loops are added so nested sprites and emitters see continuous time: tick 20 in
		// the third pass of a 100-tick sequence gives 220. renderAt wraps it again for frame
		// lookup.
		int totalTime = time + getLoopCount() * totalDuration(frames);

		// Direct path: commands are replayed onto the current target, and only an animated draw
		// needs the matching restore.
		if (!needsBuffer) {
			renderAt(frames, x, y, totalTime);
			if (animated) {
				g.restore();
			}
			return;
		}

		// Frozen sequences, the default from loadSequence, keep one buffer per frame in the frame
		// itself. Others borrow a pooled buffer for this draw only.
		boolean cached = isInitialized() && isFrozen(frames);

		if (!singleImage) {
			// Buffers are sized from the sequence bounds, not from the frame's contents.
			int bufferWidth = getBoundsWidth(frames);
			int bufferHeight = getBoundsHeight(frames);
			boolean loaded = false;
			if (cached) {
				// getCachedImage creates the buffer on first use; loaded becomes true only when
				// reuseBuffer accepts that image, otherwise the frame is rendered into it below.
				image = getCachedImage(frame);
				// Frames holding nested sprites skip reuseBuffer and are rendered again on every draw.
				if (!hasNestedSprite(frame)) {
					loaded = g.reuseBuffer(image);
				}
			} else {
				// A non-frozen sequence drops any per-frame buffer and borrows a pooled one
				// instead.
				clearCachedImage(frame);
				image = acquireImage(bufferWidth, bufferHeight);
			}
			// Rendering is skipped only when a cached buffer was accepted as it is.
			if (!loaded) {
				// render the frame into an offscreen buffer first
				g.save();
				// The renderer flags saved here survive resetState. The buffer then becomes the
				// target and the frame is drawn at the origin offset.
				int savedFlags = g.getRenderFlags();
				g.resetState();
				g.setRenderFlags(savedFlags);
				g.beginBuffer(image, bufferWidth, bufferHeight);
				g.setOrigin(0, 0);
				g.clearBuffer(image);
				// The frame is drawn at the origin offset inside the buffer. With origin 8, 12,
				// content drawn at 8, 12 lands back at x, y once the buffer is drawn at -8, -12.
				renderAt(frames, originX, originY, totalTime);
				g.restore();
			}
		}

		// The renderer origin is moved to x, y only for this one drawImage, then put back.
		int prevX = g.getOriginX();
		int prevY = g.getOriginY();
		g.setOrigin(x, y);
		g.drawImage(image, -originX, -originY, flags, Graphics.TOP | Graphics.LEFT);
		g.setOrigin(prevX, prevY);

		// Pooled buffers return to the free list as soon as they are drawn; cached buffers stay
		// with their frame, and the single-image path used a table image.
		if (!cached && !singleImage) {
			usedBuffers.removeElement(image);
			freeBuffers.addElement(image);
		}

		if (animated) {
			g.restore();
		}
	}

	/**
	 * Hands out an offscreen buffer at least width by height, reusing a free one when one fits.
	 * Every result is recorded in usedBuffers until drawAt releases it.
	 */
	private static Object[] acquireImage(int width, int height) {
		if (usedBuffers == null) {
			usedBuffers = new Vector();
			freeBuffers = new Vector();
		}
		boolean found = false;
		Object[] image = null;
		// The search runs from the end of the free list, and each candidate's clip is reset before
		// its size is checked.
		for (int i = freeBuffers.size(); --i >= 0;) {
			image = (Object[]) freeBuffers.elementAt(i);
			GameMidlet.resetClip(image);
			if (width <= GameMidlet.getBufferWidth(image) && height <= GameMidlet.getBufferHeight(image)) {
				freeBuffers.removeElementAt(i);
				found = true;
				break;
			}
		}
		// New buffers get 20 percent headroom, so a 50 by 40 request allocates 60 by 48, and
		// slightly larger later requests can reuse it.
		if (!found) {
			// allocate with some headroom so the buffer can be reused
			int bufferWidth = width * 12 / 10;
			int bufferHeight = height * 12 / 10;
			Object[] buffer = new Object[5];
			GameMidlet.createImage(buffer, bufferWidth, bufferHeight);
			image = buffer;
		}
		// A larger buffer is clipped to the requested area, so clearing and drawing touch only
		// that area.
		if (width != GameMidlet.getBufferWidth(image) || height != GameMidlet.getBufferHeight(image)) {
			GameMidlet.setClipRect(image, 0, 0, width, height);
		}
		usedBuffers.addElement(image);
		return image;
	}

	/**
	 * Draws onto the given Graphics by swapping it into the shared renderer for the call and
	 * putting the previous one back.
	 */
	public void drawAt(Graphics graphics, int x, int y) {
		Renderer renderer = GameCanvas.getScreenHandler();
		Graphics oldGraphics = renderer.getGraphics();
		renderer.setGraphics(graphics);
		drawAt(x, y);
		renderer.setGraphics(oldGraphics);
	}

	/**
	 * Chooses a sequence, loop mode and snapping, then rewinds; seqIdx is ignored when the sprite
	 * holds a single sequence.
	 */
	public void setSequence(int seqIdx, int count, boolean snap) {
		if (sequences != null) sequence = sequences[seqIdx];
		loopMode = count;
		snapFrames = snap;
		if (!reversed) {
			setFrame(0);
		} else {
			setFrame(getFrameCount() - 1);
		}
	}

	/**
	 * Finds the current holder by reference in sequences, so sequence has to be one of its
	 * elements.
	 */
	public int getSequenceIndex() {
		if (sequences == null) {
			return 0;
		}
		int i;
		for (i = 0; sequence != sequences[i]; i++) {
		}
		return i;
	}

	public int getSequenceCount() {
		if (sequences == null) {
			if (sequence != null) {
				return 1;
			}
			return 0;
		} else {
			return sequences.length;
		}
	}

	/**
	 * Jumps to a frame and resets the loop state. A -2 loop mode becomes -1 or 1 from the
	 * sequence's looping flag.
	 */
	public void setFrame(int frame) {
		frameIndex = frame;
		loopCount = 0;
		if (loopMode == -2) {
			if (isLoopingSeq(sequence)) {
				loopsLeft = -1;
			} else {
				loopsLeft = 1;
			}
		} else {
			loopsLeft = loopMode;
		}
		// Reverse playback starts one unit before the frame's end, so the first backward step
		// stays inside that frame.
		if (!reversed) {
			frameTime = 0;
		} else {
			frameTime = (getFrameDuration(sequence, frame) << fixedShift) - 1;
		}
	}

	public boolean isFinished() {
		return loopsLeft == 0;
	}

	public int getLeft() {
		return getClipLeft(sequence);
	}

	public int getTop() {
		return getClipTop(sequence);
	}

	public int getWidth() {
		return getClipWidth(sequence);
	}

	public int getHeight() {
		return getClipHeight(sequence);
	}

	/**
	 * Returns every reference the sprite took and leaves it without frames. releaseUnusedImages
	 * then frees every image in the whole table whose count is 0, not only this sprite's.
	 */
	public void releaseFrames() {
		if (sequences != null) {
			for (int i = sequences.length; --i >= 0;) {
				freeSequence(sequences[i]);
			}
			releaseUnusedImages();
			sequences = null;
		} else {
			if (sequence != null) {
				freeSequence(sequence);
				releaseUnusedImages();
			}
		}
		sequence = null;
	}

	/**
	 * True for endless playback or more than one loop left: loopsLeft 2 gives true and 1 gives
	 * false. setTime and the keyframe tracks use this to decide between wrapping and clamping.
	 */
	public boolean isLooping() {
		if (loopsLeft == -1)
			return true;
		else
			return loopsLeft > 1;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public int getLoopCount() {
		return loopCount;
	}

	public static void discard(Object[] frames) {
	}

	/**
	 * Reads one int per palette from the index block, each naming a block of three bytes per
	 * color. Colors are stored as opaque ARGB.
	 */
	public static void loadPalettes() {
		DataReader in = GameCanvas.readDataBlock(1179650);
		// Four bytes per entry, so a 12-byte index block describes 3 palettes.
		int count = in.size() >> 2;
		palettes = new int[count][];
		for (int i = 0; i < count; i++) {
			try {
				if (false) {
					throw (IOException) null;
				}
				DataReader rs = GameCanvas.readDataBlock(in.readInt());
				// Three bytes per color, so a 48-byte block gives 16 colors.
				int colors = rs.size() / 3;
				palettes[i] = new int[colors];
				for (int j = 0; j < colors; j++) {
					palettes[i][j] = (rs.readUnsignedByte() << 16) | (rs.readUnsignedByte() << 8) | rs.readUnsignedByte() | 0xFF000000;
				}
				// color 0 is fully transparent
				palettes[i][0] = 0;
			} catch (IOException e) {
			}
		}
	}

	public static void resetPendingIndex() {
		pendingIndex = 0;
	}

	/**
	 * Returns a new seven-slot holder, or null when reading throws an IOException.
	 */
	public static Object[] loadSequence(int sequence, boolean keepIndex) {
		if (!keepIndex) {
			resetPendingIndex();
		}
		Object[] result = null;
		try {
			Object[] holder = new Object[7];
			loadSequence(holder, sequence, keepIndex);
			result = holder;
		} catch (IOException e) {
		}
		return result;
	}

	public static Object[] loadSequence(int sequence) {
		return loadSequence(sequence, false);
	}

	/**
	 * Loads one holder per id in order; a failed load leaves null at that position.
	 */
	public static Object[][] loadSequence(int[] indexes, boolean keepIndex) {
		Object[][] frames = new Object[indexes.length][];
		for (int i = 0; i < indexes.length; i++) {
			frames[i] = loadSequence(indexes[i], keepIndex);
		}
		return frames;
	}

	public static Object[][] loadSequence(int[] indexes) {
		return loadSequence(indexes, false);
	}

	/**
	 * Returns a single image for a resource id, or null for -1. A six-byte resource is decoded
	 * directly without entering the image table; anything else is loaded as a sequence, and the
	 * first image command of frame 0 is taken.
	 */
	public static Object[] loadImageFrames(int imageId) {
		Object[] frames = null;
		if (imageId != -1) {
			DataReader b = GameCanvas.readDataBlock(imageId);
			// a 6 byte resource describes a single image
			if (b.size() == 6) {
				try {
					if (false) {
						throw (IOException) null;
					}
					// The high nibble of the first byte is the scale minus one, so a byte of 0x10
					// gives scale 2, which is passed on as 2048.
					int scale = (b.readUnsignedByte() >> 4) + 1;
					frames = decodeImage(b.readInt(), b.readUnsignedByte(), 0, scale << 10, -1);
				} catch (IOException e) {
				}
			} else {
				// keepIndex true also makes registerImage decode immediately, so the image exists
				// before it is read below.
				Object[] sequence = loadSequence(imageId, true);
				adjustImageRefs(sequence, 1);
				Object[][] firstImage = new Object[1][];
				countImageFrames(getFrame(sequence, 0), firstImage);
				frames = firstImage[0];
				// The sequence gives back the references it took; without releaseUnusedImages
				// the image stays in the table.
				freeSequence(sequence);
			}
		}
		return frames;
	}

	/**
	 * Appends one queued decode and keeps the queue ordered by file index, so processPending reads
	 * resources in file order.
	 */
	public static void addPending(int index, int fileIndex, int palette, int key, int scale) {
		if (pendingLoads == null) {
			// Room for 152 entries of five ints; the array doubles when full.
			pendingLoads = new int[760];
		}
		int off = pendingCount * 5;
		if (off == pendingLoads.length) {
			int[] tmp = new int[pendingLoads.length << 1];
			System.arraycopy(pendingLoads, 0, tmp, 0, off);
			pendingLoads = tmp;
		}
		pendingLoads[off] = index;
		pendingLoads[off + 1] = fileIndex;
		pendingLoads[off + 2] = palette;
		pendingLoads[off + 3] = key;
		pendingLoads[off + 4] = scale;
		pendingCount++;
		// keep the pending loads sorted by file index
		for (int i = off; i > 0; i -= 5) {
			// Insertion step: the new entry moves back while its file index is strictly smaller.
			// Queued 7, 9 plus a new 3 gives 3, 7, 9, and equal indexes keep arrival order.
			if (pendingLoads[i + 1] < pendingLoads[i + 1 - 5]) {
				swapRanges(pendingLoads, i, i - 5, 5);
			} else {
				break;
			}
		}
	}

	/**
	 * Finds or creates the table slot for an image and writes its index and draw-time flip into
	 * returnValue. It takes no reference; adjustImageRefs counts references later.
	 */
	public static void registerImage(int fileIndex, int palette, int flipMode, int scale, boolean decodeNow, int[] returnValue) {
		boolean keepFlip = true;
		int key = 0;
		returnValue[1] = 0;
		// Palette 255 images have the flip baked into the decoded pixels, so the flip joins the
		// key and the draw-time flip stays 0. Other palettes decode unflipped and return the flip
		// for drawing.
		if (palette == 255) {
			key = flipMode;
			keepFlip = false;
		}
		// Scale 2 with flip key 3 packs to (1 << 8) | 3 = 259, so the same file at another scale
		// or baked flip gets its own slot.
		int packedKey = ((scale - 1) << 8) | key;
		int index = findImageSlot(fileIndex, palette, packedKey);
		if (index == -1) {
			// Passing -1 as file index matches any freed slot whatever its palette and key.
			int freeIndex = findImageSlot(-1, 0, 0);
			if (freeIndex == -1) {
				freeIndex = images.size();
				// The four parallel arrays double together so every slot index stays valid in all
				// of them.
				if (freeIndex == imageFileIds.length) {
					int[] newFileIds = new int[freeIndex << 1];
					byte[] newPalettes = new byte[freeIndex << 1];
					short[] newRefCounts = new short[freeIndex << 1];
					short[] newKeys = new short[freeIndex << 1];
					System.arraycopy(imageFileIds, 0, newFileIds, 0, freeIndex);
					System.arraycopy(imagePalettes, 0, newPalettes, 0, freeIndex);
					System.arraycopy(imageRefCounts, 0, newRefCounts, 0, freeIndex);
					System.arraycopy(imageKeys, 0, newKeys, 0, freeIndex);
					imageFileIds = newFileIds;
					imagePalettes = newPalettes;
					imageRefCounts = newRefCounts;
					imageKeys = newKeys;
				}
				// Only appended slots need their count set; a reused slot already has 0, since
				// releaseUnusedImages frees only slots at 0.
				imageRefCounts[freeIndex] = 0;
			}
			imageFileIds[freeIndex] = fileIndex;
			imagePalettes[freeIndex] = (byte) palette;
			imageKeys[freeIndex] = (short) packedKey;
			if (freeIndex == images.size()) {
				images.addElement(null);
			}
			// decodeNow false leaves the slot null until processPending decodes it.
			if (decodeNow) {
				Object[] image = decodeImage(fileIndex, palette, key, scale << 10, -1);
				images.setElementAt(image, freeIndex);
			} else {
				addPending(freeIndex, fileIndex, palette, key, scale);
			}
			returnValue[0] = freeIndex;
			if (keepFlip) {
				returnValue[1] = flipMode;
			}
			return;
		}
		// Reuses an existing decode; the image may still be queued and null until processPending
		// reaches it.
		returnValue[0] = index;
		if (keepFlip) {
			returnValue[1] = flipMode;
		}
	}

	public static int getPendingCount() {
		return pendingCount;
	}

	/**
	 * Decodes one queued image per call and clears the queue after the last one. It needs at least
	 * one entry, since pendingLoads is null once the queue is cleared.
	 */
	public static void processPending() {
		int offset = pendingIndex * 5;
		int imageIndex = pendingLoads[offset++];
		// An image already decoded by another route is skipped, leaving its table entry as it is.
		if (getImage(imageIndex) == null) {
			// Arguments are evaluated left to right, so the offset++ chain reads file index,
			// palette, key and scale in stored order.
			Object[] image = decodeImage(pendingLoads[offset++], pendingLoads[offset++], pendingLoads[offset++], pendingLoads[offset] << 10, -1);
			images.setElementAt(image, imageIndex);
		}
		pendingIndex++;
		if (pendingIndex == pendingCount) {
			clearPending();
		}
	}

	public static void clearPending() {
		pendingLoads = null;
		pendingIndex = 0;
		pendingCount = 0;
	}

	public static void swapRanges(int[] buffer, int start1, int start2, int n) {
		for (int i = n; --i >= 0;) {
			int b = buffer[start1];
			buffer[start1] = buffer[start2];
			buffer[start2] = b;
			start1++;
			start2++;
		}
	}

	/**
	 * Turns a resource into an image holder. Palette 253 goes to platform image creation;
	 * everything else is read as raw pixels and wrapped into PNG bytes.
	 */
	public static Object[] decodeImage(int fileIndex, int palette, int flipMode, int scale, int data) {
		if (palette == 253) {
			if (data == -1) {
				Object[] image = new Object[5];
				GameMidlet.createImageById(image, fileIndex);
				return image;
			}
			Object[] image = new Object[5];
			GameMidlet.createImageFromRes(image, fileIndex, imageVariants[data]);
			return image;
		}

		byte[] buffer = GameCanvas.readResourceEntry(fileIndex);
		// The first two bytes give the width, high byte first.
		int width = buffer[0] << 8 | (buffer[1] & 0xFF);
		int[] palData = null;
		int flag;
		int dataOffset;
		int height;
		if (palette != 254 && palette != 255) {
			// indexed image with a 10 byte header
			dataOffset = 10;
			// One byte per pixel, so a 266-byte entry of width 16 has (266 - 10) / 16 = 16 rows.
			height = (buffer.length - dataOffset) / width;
			palData = palettes[palette];
			flag = -1;
		} else {
			// 254 means three bytes per pixel and 255 four; rows here counts width-sized runs,
			// which is then divided by the bytes per pixel. Width 10 and 202 bytes at palette 255
			// gives 20, then a height of 5.
			flag = palette;
			dataOffset = 2;
			int rows = (buffer.length - dataOffset) / width;
			if (palette == 254) {
				height = rows / 3;
			} else {
				height = rows >> 2;
			}
		}
		byte[] pngData = buildPng(palData, buffer, width, height, flag, dataOffset, flipMode, scale);
		Object[] image = new Object[5];
		GameMidlet.setImage(image, Image.createImage(pngData, 0, pngData.length));
		return image;
	}

	/**
	 * Adds adj to the count of every image and slot named by a sequence's commands. Shared frames
	 * are skipped so that each frame object is counted once.
	 */
	public static void adjustImageRefs(Object[] sequence, int adj) {
		if (sequence != null) {
			for (int j = getFrameCount(sequence); --j >= 0;) {
				if (isSharedSeq(sequence, j)) continue;
				int[][] commands = getCommands(getFrame(sequence, j));
				for (int i = commands.length; --i >= 0;) {
					int[] command = commands[i];
					int type = command[0];
					if (type == 1) {
						int imgIndex = command[3];
						// Counts are clamped at 0, so releasing more often than acquiring cannot
						// make them negative.
						int count = imageRefCounts[imgIndex] + adj;
						if (count < 0) count = 0;
						imageRefCounts[imgIndex] = (short) count;
						continue;
					}
					// A nested sprite command keeps its slot at [4].
					if (type == 9) {
						adjustSlotRef(command[4], adj);
						continue;
					}
					// An emitter command lists its slot count at [2] and the slots from [3] on.
					if (type == 10) {
						int slotCount = command[2];
						for (int k = 0; k < slotCount; k++) {
							adjustSlotRef(command[3 + k], adj);
						}
					}
				}
			}
		}
	}

	/**
	 * Changes a slot's count and, once it is 0 or less, releases that slot's sprite and empties
	 * the slot so acquireSlot can reuse the index. The slot's sequence id is left in place.
	 */
	public static void adjustSlotRef(int index, int adj) {
		slotRefCounts[index] += adj;
		if (slotRefCounts[index] <= 0) {
			slotRefCounts[index] = 0;
			Sprite sprite = getSpriteAt(index);
			if (sprite != null) {
				sprite.releaseFrames();
				slotSprites.setElementAt(null, index);
			}
		}
	}

	/**
	 * Searches from the end for a slot with the same file, palette and key. File index -1 finds
	 * any free slot.
	 */
	public static int findImageSlot(int fileIndex, int palette, int key) {
		for (int i = images.size(); --i >= 0;) {
			// Palettes are stored as signed bytes, so 253 comes back as -3 and & 0xFF restores 253
			// for the comparison.
			if (imageFileIds[i] == fileIndex && (fileIndex == -1 || (palette == (imagePalettes[i] & 0xFF) && key == imageKeys[i]))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes a whole PNG file: signature, IHDR, optional PLTE and tRNS, a single IDAT holding an
	 * uncompressed zlib stream, and IEND. Scaling is nearest-neighbour in units of 1024, and flips
	 * mirror rows or columns.
	 */
	public static byte[] buildPng(int[] palette, byte[] data, int width, int height, int flag, int dataOffset, int flipMode, int scale) {
		boolean flipX = (flipMode & 1) != 0;
		boolean flipY = (flipMode & 2) != 0;
		// Only indexed data with a header can carry copied checksums.
		boolean indexed = flag == -1 && dataOffset != 0;
		int pixelWidth = 4;
		int sourcePixelWidth = 4;
		int paletteChunksSize = 0;
		// Indexed output writes one byte per pixel and adds PLTE (3 bytes per color plus 12) and a
		// one-byte tRNS (13 bytes). Other output writes RGBA from 3- or 4-byte source pixels.
		if (flag == -1) {
			pixelWidth = 1;
			sourcePixelWidth = 1;
			paletteChunksSize = 3 * palette.length + 4 + 4 + 4 /* PLTE */
					+ 1 + 4 + 4 + 4; /* tRNS */
		} else if (flag == 254) {
			sourcePixelWidth = 3;
		}

		int inputWidth = width;
		// Output size is the source size times scale over 1024, never below 1: width 10 at scale
		// 512 gives 5.
		int w = width * scale >> 10;
		int outWidth = w > 0 ? w : 1;
		int h = height * scale >> 10;
		int outHeight = h > 0 ? h : 1;

		int maxChunkSize = 65531;
		// The largest multiple of a row (pixel bytes plus filter byte) within 65531, so each
		// stored block holds only whole rows. Width 100 indexed has 101-byte rows and gives 65448,
		// which is 648 rows.
		int maxRawChunkSize = maxChunkSize - maxChunkSize % (outWidth * pixelWidth + 1 /* filter byte */);

		// Pixel bytes plus one filter byte per row: 100 by 50 indexed gives 5050.
		int totalRawDataSize = outWidth * outHeight * pixelWidth + outHeight;
		// Ceiling division: 5050 bytes with 65448-byte blocks needs 1 block.
		int blockCount = (totalRawDataSize - 1) / maxRawChunkSize + 1;
		// Two zlib header bytes plus four Adler-32 bytes, then 5 header bytes per stored block: 6
		// + 5050 + 5 = 5061 for the example above.
		int rawDataSize = /* zlib header and adler32 */6 + totalRawDataSize + blockCount * 5 /* deflate headers */;

		/* signature, IHDR, IDAT length, type and crc, IEND */
		byte[] png = new byte[57 + rawDataSize + paletteChunksSize];
		// The array size is 8 signature bytes, 25 for IHDR, 12 for the IDAT length, type and CRC,
		// and 12 for IEND, 57 in all, plus the IDAT data and palette chunks.
		png[0] = (byte) 0x89;
		png[1] = (byte) 0x50;
		png[2] = (byte) 0x4E;
		png[3] = (byte) 0x47;
		png[4] = (byte) 0x0D;
		png[5] = (byte) 0x0A;
		png[6] = (byte) 0x1A;
		png[7] = (byte) 0x0A;

		// Length bytes 8 to 10 stay zero; bytes 16 to 23 hold width and height, of which only the
		// low two bytes of each are written.
		png[11] = 13; /* IHDR chunk size */
		png[12] = (byte) 'I';
		png[13] = (byte) 'H';
		png[14] = (byte) 'D';
		png[15] = (byte) 'R';
		png[18] = (byte) (outWidth >> 8);
		png[19] = (byte) outWidth;
		png[22] = (byte) (outHeight >> 8);
		png[23] = (byte) outHeight;
		// Compression, filter and interlace bytes 26 to 28 stay zero.
		png[24] = (byte) 8; /* bit depth */
		png[25] = (byte) (flag == -1 ? 3 : 6); /* color type */

		// The CRC covers the chunk type and its 13 data bytes, 17 bytes starting at the type.
		int crc = crc32(png, 12, 17);
		png[29] = (byte) (crc >> 24);
		png[30] = (byte) (crc >> 16);
		png[31] = (byte) (crc >> 8);
		png[32] = (byte) crc;

		int pos = 33;
		if (flag == -1) {
			/* PLTE chunk */
			int paletteSize = palette.length * 3;
			// Only the low two length bytes are written; the first two stay zero.
			png[35] = (byte) (paletteSize >> 8);
			png[36] = (byte) paletteSize;
			png[37] = (byte) 'P';
			png[38] = (byte) 'L';
			png[39] = (byte) 'T';
			png[40] = (byte) 'E';
			pos = 41;
			for (int i = 0; i < palette.length; i++) {
				png[pos++] = (byte) (palette[i] >> 16);
				png[pos++] = (byte) (palette[i] >> 8);
				png[pos++] = (byte) palette[i];
			}
			// The CRC covers the PLTE type and all palette bytes.
			crc = crc32(png, pos - paletteSize - 4, paletteSize + 4);
			png[pos++] = (byte) (crc >>> 24);
			png[pos++] = (byte) (crc >>> 16);
			png[pos++] = (byte) (crc >>> 8);
			png[pos++] = (byte) crc;

			/* tRNS chunk */
			pos += 3;
			// The three zero bytes skipped above complete the four-byte length.
			png[pos++] = (byte) 1; /* chunk size */
			png[pos++] = (byte) 't';
			png[pos++] = (byte) 'R';
			png[pos++] = (byte) 'N';
			png[pos++] = (byte) 'S';

			pos++; /* palette index 0 is fully transparent */
			// The CRC covers the tRNS type and its single zero byte.
			crc = crc32(png, pos - 5, 5);
			png[pos++] = (byte) (crc >>> 24);
			png[pos++] = (byte) (crc >>> 16);
			png[pos++] = (byte) (crc >>> 8);
			png[pos++] = (byte) crc;
		}

		/* IDAT chunk */
		png[pos++] = (byte) (rawDataSize >> 24);
		png[pos++] = (byte) (rawDataSize >> 16);
		png[pos++] = (byte) (rawDataSize >> 8);
		png[pos++] = (byte) rawDataSize;
		// The IDAT CRC is computed from the chunk type onward.
		int startPos = pos;
		png[pos++] = (byte) 'I';
		png[pos++] = (byte) 'D';
		png[pos++] = (byte) 'A';
		png[pos++] = (byte) 'T';

		/* zlib header */
		png[pos++] = (byte) 0x78;
		png[pos++] = (byte) 0x01;

		// Adler-32 starts from 1 and is carried from block to block.
		int checksum = 1;
		int chunkSize = maxRawChunkSize;
		int n = 0;

		// unscaled, unflipped indexed data already carries its own checksums
		boolean copyChecksums = scale == 1024 && flipMode == 0 && indexed;
		// When copyChecksums holds, the Adler-32 and CRC-32 are copied from bytes 2..9 of the
		// resource instead of computed. Those bytes must have been made for exactly the IDAT
		// written here, with the same row split and block headers.
		int rowSize = pixelWidth * outWidth;

		// Each stored block has a header byte, then its length in two bytes low first, then the
		// ones' complement of the length. Only the last block gets a header byte of 1.
		for (int i = 0; i < blockCount; i++) {
			if (i == blockCount - 1) {
				/* last deflate data block */
				png[pos] = 0x01;
				// The last block holds what is left: 5050 bytes in one block gives (5049 % 65448)
				// + 1 = 5050.
				chunkSize = (totalRawDataSize - 1) % maxRawChunkSize + 1;
			}
			pos++;
			/* chunk size */
			png[pos++] = (byte) chunkSize;
			png[pos++] = (byte) (chunkSize >> 8);
			/* chunk size inverted */
			int invChunkSize = chunkSize ^ 0xffff;
			png[pos++] = (byte) invChunkSize;
			png[pos++] = (byte) (invChunkSize >> 8);

			// j counts bytes in this block and n counts output rows across all blocks; each row
			// adds one filter byte, left 0, plus rowSize pixel bytes.
			for (int j = 0; n < outHeight && j < chunkSize; j += rowSize, n++) {
				j++;
				pos++; /* filter type */

				// The flip is applied to the output row first, then the scale maps it back to a
				// source row: output row 7 at scale 2048 reads source row (7 << 10) / 2048 = 3.
				int row = flipY ? (outHeight - n - 1) : n;
				if (scale != 1024) {
					row = (row << 10) / scale;
				}

				// Rows start after the header at width times source bytes per pixel.
				int rowStart = row * (inputWidth * sourcePixelWidth) + dataOffset;
				// Unscaled indexed rows are copied byte for byte, reversed when flipping
				// horizontally.
				if (flag == -1 && scale == 1024) {
					if (flipX) {
						for (int p = rowStart + outWidth - 1, q = outWidth; --q >= 0;) {
							png[pos++] = data[p--];
						}
					} else {
						for (int p = rowStart, q = outWidth; --q >= 0;) {
							png[pos++] = data[p++];
						}
					}
				} else {
					// Each output column maps to a source column the same way rows do, and pixels
					// are copied one at a time.
					for (int k = 0; k < outWidth; k++) {
						int col = flipX ? (outWidth - k - 1) : k;
						if (scale != 1024) {
							col = (col << 10) / scale;
						}
						int u = rowStart + col * sourcePixelWidth;
						png[pos++] = data[u];
						// Truecolor output writes RGB and then alpha: taken from the fourth source
						// byte for 255, or fully opaque (-1, that is 0xFF) for 254.
						if (flag != -1) {
							u++;
							png[pos++] = data[u];
							u++;
							png[pos++] = data[u];
							/* alpha */
							int alphaPos = pos++;
							byte alpha;
							if (flag == 255) {
								u++;
								alpha = data[u];
							} else {
								alpha = -1;
							}
							png[alphaPos] = alpha;
						}
					}
				}
			}
			// The bytes written in this block are exactly chunkSize, so the checksum runs over
			// just them.
			if (!copyChecksums) {
				checksum = adler32(png, pos - chunkSize, chunkSize, checksum);
			}
		}
		// Checksums come straight from resource bytes 2 to 9: four for Adler-32, then four for the
		// IDAT CRC.
		if (copyChecksums) {
			png[pos++] = data[2]; /* adler32 */
			png[pos++] = data[3];
			png[pos++] = data[4];
			png[pos++] = data[5];
			png[pos++] = data[6]; /* crc32 */
			png[pos++] = data[7];
			png[pos++] = data[8];
			png[pos] = data[9];
		} else {
			png[pos++] = (byte) (checksum >>> 24); /* adler32 */
			png[pos++] = (byte) (checksum >>> 16);
			png[pos++] = (byte) (checksum >>> 8);
			png[pos++] = (byte) checksum;

			// The CRC spans the IDAT type, the zlib data and the Adler-32 just written.
			crc = crc32(png, startPos, pos - startPos);
			png[pos++] = (byte) (crc >>> 24); /* crc32 */
			png[pos++] = (byte) (crc >>> 16);
			png[pos++] = (byte) (crc >>> 8);
			png[pos] = (byte) crc;
		}

		// The CRC writes left pos on its last byte, so 5 steps past it and over IEND's four zero
		// length bytes.
		pos += 5; /* chunk size of IEND */

		png[pos++] = (byte) 'I';
		png[pos++] = (byte) 'E';
		png[pos++] = (byte) 'N';
		png[pos++] = (byte) 'D';
		// IEND carries no data, so its CRC is the same four bytes in every file.
		png[pos++] = (byte) 0xAE; /* crc32 */
		png[pos++] = (byte) 0x42;
		png[pos++] = (byte) 0x60;
		png[pos] = (byte) 0x82;
		return png;
	}

	/**
	 * Adler-32 over a byte range, continuing from a previous value, so feeding blocks one after
	 * another matches a single pass over all of them.
	 */
	public static int adler32(byte[] buffer, int offset, int length, int checksum) {
		int upper16 = checksum >>> 16;
		int lower16 = checksum & 0xFFFF;
		// Both sums are reduced modulo 65521 after every byte, which keeps them within 16 bits.
		for (int x = length + offset; offset < x; offset++) {
			lower16 = (lower16 + (buffer[offset] & 0xFF)) % 65521;
			upper16 = (upper16 + lower16) % 65521;
		}
		return (upper16 << 16) + lower16;
	}

	/**
	 * Standard CRC-32 over a byte range: start at all ones, process one byte per step through the
	 * table, and invert the result.
	 */
	public static int crc32(byte[] buffer, int offset, int length) {
		// The table is built once from the reflected polynomial, eight shift steps per entry.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int key = n;
				for (int bit = 0; bit < 8; bit++) {
					if ((key & 1) != 0) {
						key = 0xEDB88320 ^ (key >>> 1);
					} else {
						key = key >>> 1;
					}
					crcTable[n] = key;
				}
			}
		}
		int crc = -1;
		for (int i = length + offset; offset < i; offset++) {
			crc = crcTable[(crc ^ buffer[offset]) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * Frees decoded images whose count is 0 and marks their slots free for registerImage.
	 */
	public static void releaseUnusedImages() {
		for (int i = images.size(); --i >= 0;) {
			// Slots still queued and null are kept even at count 0, so processPending can still
			// fill them.
			if (imageRefCounts[i] == 0 && getImage(i) != null) {
				images.setElementAt(null, i);
				imageFileIds[i] = -1;
			}
		}
	}

	/**
	 * Returns a new slot index holding a sprite for the sequence id. If a live slot already holds
	 * that id, its holder is cloned instead of read again; either way a fresh slot is taken. The
	 * count starts from its stored value, and adjustImageRefs raises it later.
	 */
	public static int acquireSlot(int sequence, boolean keepIndex) {
		if (slotSequenceIds == null) {
			slotSequenceIds = new int[152];
			slotRefCounts = new short[152];
			slotSprites = new Vector(152);
		}
		//search if already loaded
		int size = slotSprites.size();
		Sprite sprite = null;
		// The first live slot with the same id serves as the clone source.
		for (int i = 0; i < size; i++) {
			if (sequence == slotSequenceIds[i] && slotSprites.elementAt(i) != null) {
				Object[] fr = cloneSequence(getSpriteAt(i).getFrames());
				sprite = new Sprite(fr);
				break;
			}
		}
		//search for empty place
		int index;
		// The first empty slot, or size when none is empty.
		for (index = 0; index < size && slotSprites.elementAt(index) != null; index++) {
		}
		// The id and count arrays double when index reaches their length; the Vector grows on its
		// own.
		if (index >= slotSequenceIds.length) {
			int length = slotSequenceIds.length;
			int newSize = length << 1;
			short[] newRefCounts = new short[newSize];
			int[] newSequenceIds = new int[newSize];
			System.arraycopy(slotRefCounts, 0, newRefCounts, 0, length);
			System.arraycopy(slotSequenceIds, 0, newSequenceIds, 0, length);
			slotRefCounts = newRefCounts;
			slotSequenceIds = newSequenceIds;
		}
		// A new index at the end needs an element before setElementAt can be used.
		if (index == size) {
			slotSprites.addElement(null);
		}
		if (slotPlaceholder == null) {
			slotPlaceholder = new Object();
		}
		if (sprite == null) {
			//load the sequence, the placeholder marks the slot as taken meanwhile
			slotSprites.setElementAt(slotPlaceholder, index);
			Object[] fr = loadSequence(sequence, keepIndex);
			sprite = new Sprite(fr);
		}
		// Slot sprites follow their sequence's own looping flag and do not snap frames.
		sprite.setSequence(0, -2, false);

		// The real sprite replaces the placeholder only after loading has finished.
		slotSprites.setElementAt(sprite, index);
		slotSequenceIds[index] = sequence;
		return index;
	}

	public static Object[] getImage(int index) {
		return (Object[]) images.elementAt(index);
	}

	public static Sprite getSpriteAt(int index) {
		return (Sprite) slotSprites.elementAt(index);
	}

	/**
	 * Interpolates each ARGB channel separately. Green is interpolated in place and masked, so
	 * with src 0xFF000000, dest 0xFFFFFFFF, i 1 and count 2 the result is 0xFF7F7F7F.
	 */
	public static int lerpColor(int src, int dest, int i, int count) {
		int a = lerp(src >>> 24, dest >>> 24, i, count) << 24;
		int r = lerp(src >> 16 & 0xFF, dest >> 16 & 0xFF, i, count) << 16;
		int g = lerp(src & 0xFF00, dest & 0xFF00, i, count) & 0xFF00;
		int b = lerp(src & 0xFF, dest & 0xFF, i, count);
		return a | r | g | b;
	}

	/**
	 * Integer division truncates: lerp(0, 10, 1, 3) gives 3.
	 */
	public static int lerp(int src, int dest, int i, int count) {
		return src + (dest - src) * i / count;
	}

	/**
	 * Starts the image table at 152 slots; the Vector grows by 152 at a time and the arrays double
	 * in registerImage.
	 */
	public static void initImageTables() {
		images = new Vector(152, 152);
		imageRefCounts = new short[152];
		imageFileIds = new int[152];
		imagePalettes = new byte[152];
		imageKeys = new short[152];
	}

	/**
	 * Fills a holder as one endless frame with no content. The frame object is made once and
	 * shared, and its parent is the first holder that built it.
	 */
	public static void initDefaultSequence(Object[] frames) {
		if (defaultSequences == null) {
			defaultSequences = new Object[1][];
			Object[] frame = new Object[6];
			initFrame(frame, true, frames);
			defaultSequences[0] = frame;
		}
		// [3] gets the start-time array, but with only one frame isSharedSeq never reads it.
		frames[0] = defaultSequences;
		frames[1] = defaultDurations;
		frames[3] = defaultStartTimes;
		frames[2] = defaultStartTimes;
	}

	/**
	 * Copies a holder so it can be played with its own emitters and cached buffers. Durations,
	 * start times, share indexes and keyframe tracks are shared by reference; bounds and flags are
	 * copied.
	 */
	public static Object[] cloneSequence(Object[] src) {
		Object[] dest = new Object[7];
		initState(dest);
		//copy values
		dest[1] = (int[]) src[1];
		dest[2] = (int[]) src[2];
		dest[3] = (int[]) src[3];
		((boolean[]) dest[6])[2] = ((boolean[]) src[6])[2];
		((int[]) dest[4])[9] = ((int[]) src[4])[9];
		((boolean[]) dest[6])[0] = ((boolean[]) src[6])[0];
		((int[]) dest[4])[0] = ((int[]) src[4])[0];
		((int[]) dest[4])[1] = ((int[]) src[4])[1];
		((int[]) dest[4])[2] = ((int[]) src[4])[2];
		((int[]) dest[4])[3] = ((int[]) src[4])[3];
		((int[]) dest[4])[4] = ((int[]) src[4])[4];
		((int[]) dest[4])[5] = ((int[]) src[4])[5];
		((int[]) dest[4])[6] = ((int[]) src[4])[6];
		((int[]) dest[4])[7] = ((int[]) src[4])[7];
		((int[]) dest[4])[8] = ((int[]) src[4])[8];
		// The keyframe track array is shared, so track state is common to both holders.
		dest[5] = (KeyframeTrack[]) src[5];
		((boolean[]) dest[6])[1] = ((boolean[]) src[6])[1];
		//copy sequences
		int nFrames = ((Object[][]) src[0]).length;
		// Frames that own their data are cloned first, so shared frames can point at the clones
		// afterwards.
		dest[0] = new Object[nFrames][];
		for (int i = 0; i < nFrames; i++) {
			if (!isSharedSeq(src, i)) {
				((Object[][]) dest[0])[i] = cloneFrames(((Object[][]) src[0])[i], dest);
			}
		}
		//share sequences
		if (nFrames > 1) {
			// A shared frame gets the clone of the frame it points to, not the source frame.
			for (int i = 0; i < nFrames; i++) {
				int shareIndex = ((int[]) src[3])[i];
				if (isSharedSeq(src, i)) {
					((Object[][]) dest[0])[i] = ((Object[][]) dest[0])[shareIndex];
				}
			}
		}
		return dest;
	}

	/**
	 * Default state: total duration endless and the frozen flag on.
	 */
	public static void initState(Object[] state) {
		state[4] = new int[10];
		state[6] = new boolean[3];
		((int[]) state[4])[4] = Integer.MAX_VALUE;
		((boolean[]) state[6])[2] = true;
	}

	/**
	 * Holder layout: [0] frames, [1] durations, [2] start times, [3] share index per frame (only
	 * with more than one frame), [4] ints: origin 0-1, width and height 2-3, total duration 4,
	 * clip 5-8, one extra byte 9; [5] six keyframe tracks or null; [6] looping, ping-pong, frozen.
	 */
	public static void loadSequence(Object[] holder, int sequence, boolean keepIndex) throws EOFException {
		//init arrays
		holder[4] = new int[10];
		holder[6] = new boolean[3];
		((int[]) holder[4])[4] = Integer.MAX_VALUE;
		((boolean[]) holder[6])[2] = true;
		//special index for default initialization
		if (sequence == -1) {
			initDefaultSequence(holder);
			return;
		}

		if (!keepIndex) {
			resetPendingIndex();
		}
		// Layout: flags, frame count, looping and ping-pong flags, bounds, one extra byte, one
		// share byte per frame, durations, a clip flag with optional clip and six tracks, then
		// frame data.
		DataReader b = GameCanvas.readDataBlock(sequence);
		int flags = b.readUnsignedByte();
		// Bit 0 set means coordinates are shorts instead of bytes, and bit 1 set means durations
		// are shorts instead of bytes.
		boolean byteCoords = (flags & 1) == 0;
		boolean byteDurations = (flags & 2) == 0;
		int nFrames = b.readUnsignedByte();
		//init arrays
		holder[1] = new int[nFrames];
		holder[2] = new int[nFrames];
		if (nFrames > 1) {
			holder[3] = new int[nFrames];
		}
		holder[0] = new Object[nFrames][];
		//read flags
		((boolean[]) holder[6])[0] = b.readBoolean();
		((boolean[]) holder[6])[1] = b.readBoolean();
		//read bounds
		if (byteCoords) {
			((int[]) holder[4])[0] = b.readByte();
			((int[]) holder[4])[1] = b.readByte();
			((int[]) holder[4])[2] = b.readUnsignedByte();
			((int[]) holder[4])[3] = b.readUnsignedByte();
		} else {
			((int[]) holder[4])[0] = b.readShort();
			((int[]) holder[4])[1] = b.readShort();
			((int[]) holder[4])[2] = b.readShort();
			((int[]) holder[4])[3] = b.readShort();
		}
		((int[]) holder[4])[9] = b.readUnsignedByte();
		//read shared sequence indexes
		for (int i = 0; i < nFrames; i++) {
			// A share byte of 255 means the frame has its own data; any other value names the
			// frame whose data it reuses.
			int shareIndex = b.readUnsignedByte();
			if (nFrames > 1) {
				((int[]) holder[3])[i] = shareIndex;
			}
			// Frame objects exist before durations are read, so readFrame and the sharing pass
			// have targets to fill.
			if (!isSharedSeq(holder, i)) {
				Object[][] frames = (Object[][]) holder[0];
				Object[] frame = new Object[6];
				initFrame(frame, false, holder);
				frames[i] = frame;
			}
		}
		//read frame durations
		int endless = 0;
		int start = 0;
		for (int i = 0; i < nFrames; i++) {
			int t;
			if (byteDurations) {
				t = b.readUnsignedByte();
			} else {
				t = b.readShort() & 0xFFFF;
			}
			// a zero duration lasts forever
			if (t == 0) {
				// Durations 5, 10, 0 give start times 0, 5 and 15 with the last frame endless.
				t = Integer.MAX_VALUE;
				endless = 1;
			}
			((int[]) holder[1])[i] = t;
			((int[]) holder[2])[i] = start;
			start += t;
		}
		if (endless == 0) {
			// Total length is the last start plus the last duration: durations 5 and 10 give 15.
			int totalTime = ((int[]) holder[2])[nFrames - 1] + ((int[]) holder[1])[nFrames - 1];
			((int[]) holder[4])[4] = totalTime;
		}
		//read clip dim
		boolean hasClip = b.readBoolean();
		((int[]) holder[4])[5] = ((int[]) holder[4])[0];
		((int[]) holder[4])[6] = ((int[]) holder[4])[1];
		((int[]) holder[4])[7] = ((int[]) holder[4])[2];
		((int[]) holder[4])[8] = ((int[]) holder[4])[3];
		// Clip bounds default to the sequence bounds. A stored clip also means six keyframe tracks
		// follow it.
		if (hasClip) {
			if (byteCoords) {
				((int[]) holder[4])[5] = b.readByte();
				((int[]) holder[4])[6] = b.readByte();
				((int[]) holder[4])[7] = b.readUnsignedByte();
				((int[]) holder[4])[8] = b.readUnsignedByte();
			} else {
				((int[]) holder[4])[5] = b.readShort();
				((int[]) holder[4])[6] = b.readShort();
				((int[]) holder[4])[7] = b.readShort();
				((int[]) holder[4])[8] = b.readShort();
			}
			//read key tracks for events
			holder[5] = new KeyframeTrack[6];
			// Each track learns the total duration, so it is set up before the tracks are read.
			for (int i = 0; i < 6; i++) {
				((KeyframeTrack[]) holder[5])[i] = new KeyframeTrack(i, totalDuration(holder));
				((KeyframeTrack[]) holder[5])[i].load(b, byteCoords);
			}
		}
		//read sequence data
		for (int i = 0; i < nFrames; i++) {
			if (!isSharedSeq(holder, i)) {
				readFrame(((Object[][]) holder[0])[i], b, byteCoords, keepIndex);
			}
		}
		//share sequences
		if (nFrames > 1) {
			// Sharing is linked after all owning frames are read, so a share index may point
			// forward or backward.
			for (int i = 0; i < nFrames; i++) {
				int shareIndex = ((int[]) holder[3])[i];
				if (isSharedSeq(holder, i)) {
					((Object[][]) holder[0])[i] = ((Object[][]) holder[0])[shareIndex];
				}
			}
		}
	}

	public static int getOriginX(Object[] frame) {
		return ((int[]) frame[4])[0];
	}

	public static int getOriginY(Object[] frame) {
		return ((int[]) frame[4])[1];
	}

	public static int getBoundsWidth(Object[] frame) {
		return ((int[]) frame[4])[2];
	}

	public static int getBoundsHeight(Object[] frame) {
		return ((int[]) frame[4])[3];
	}

	public static int getClipLeft(Object[] frame) {
		return ((int[]) frame[4])[5];
	}

	public static int getClipTop(Object[] frame) {
		return ((int[]) frame[4])[6];
	}

	public static int getClipWidth(Object[] frame) {
		return ((int[]) frame[4])[7];
	}

	public static int getClipHeight(Object[] frame) {
		return ((int[]) frame[4])[8];
	}

	/**
	 * Counts frame positions, shared ones included.
	 */
	public static int getFrameCount(Object[] frame) {
		return ((Object[][]) frame[0]).length;
	}

	public static boolean isLoopingSeq(Object[] frame) {
		return ((boolean[]) frame[6])[0];
	}

	public static boolean isPingPong(Object[] frame) {
		return ((boolean[]) frame[6])[1];
	}

	/**
	 * Integer.MAX_VALUE when any frame is endless.
	 */
	public static int totalDuration(Object[] frame) {
		return ((int[]) frame[4])[4];
	}

	public static int getFrameStart(Object[] frame, int index) {
		return ((int[]) frame[2])[index];
	}

	public static int getFrameDuration(Object[] frame, int index) {
		return ((int[]) frame[1])[index];
	}

	/**
	 * Returns the last frame whose start time is at most time, or -1 for negative time. Starts 0,
	 * 5, 15 and time 7 give frame 1.
	 */
	public static int findFrameIndex(Object[] frame, int time) {
		for (int i = ((int[]) frame[1]).length; --i >= 0;) {
			if (time >= ((int[]) frame[2])[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws the frame showing at a given time. Time is wrapped by the total length, and the frame
	 * receives its local time, or the time as passed in when the sequence is ping-pong.
	 */
	public static void renderAt(Object[] seq, int x, int y, int time) {
		int passTime = time;
		int length = totalDuration(seq);
		// With a total of 100, time 250 becomes 50; if that frame starts at 40, it receives 10.
		if (passTime >= length) {
			passTime %= length;
		}
		int index = findFrameIndex(seq, passTime);
		if (!isPingPong(seq)) {
			time = passTime - getFrameStart(seq, index);
		}
		renderFrames(((Object[][]) seq[0])[index], x, y, time);
	}

	public static Object[] getFrame(Object[] seq, int index) {
		return ((Object[][]) seq[0])[index];
	}

	/**
	 * A one-frame holder never shares, and its [3] may be null; otherwise any byte other than 255
	 * means shared.
	 */
	public static boolean isSharedSeq(Object[] seq, int index) {
		return getFrameCount(seq) > 1 && ((int[]) seq[3])[index] != 255;
	}

	/**
	 * Needs the holder to have tracks; callers first check this through isAnimated.
	 */
	public static int getTrackValue(Object[] seq, int track, int time, boolean loop) {
		return ((KeyframeTrack[]) seq[5])[track].valueAt(time, loop);
	}

	/**
	 * True when at least one of the six tracks has a key.
	 */
	public static boolean hasKeyframes(Object[] seq) {
		if ((KeyframeTrack[]) seq[5] != null) {
			for (int i = 6; --i >= 0;) {
				if (((KeyframeTrack[]) seq[5])[i].getKeyCount() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drops every frame's cached buffer and returns one reference per command. Shared frames are
	 * visited more than once, which only clears the same field again.
	 */
	public static void freeSequence(Object[] seq) {
		for (int i = ((Object[][]) seq[0]).length; --i >= 0;) {
			clearCachedImage(((Object[][]) seq[0])[i]);
		}
		adjustImageRefs(seq, -1);
	}

	/**
	 * Frozen holders keep a per-frame buffer in drawAt.
	 */
	public static boolean isFrozen(Object[] seq) {
		return ((boolean[]) seq[6])[2];
	}

	public static void initDefaults() {
		initEmptyTables();
		defaultStartTimes = new int[1];
		defaultDurations = new int[]{Integer.MAX_VALUE};
	}

	public static void initSequenceRange(Object[] state) {
		state[5] = new int[2];
	}

	/**
	 * Copies a frame for a cloned holder. Commands, rects and the cached-image field are shared,
	 * the [5] pair is copied, and emitters are deep-copied so each clone runs its own particles.
	 */
	public static Object[] cloneFrames(Object[] src, Object[] parent) {
		Object[] dest = new Object[6];
		initSequenceRange(dest);
		dest[2] = parent;
		// The cached-image field is shared by reference, so the copy starts out using the source
		// frame's buffer.
		dest[3] = (Object[]) src[3];
		dest[0] = (int[][]) src[0];
		dest[4] = (int[][]) src[4];
		((int[]) dest[5])[0] = ((int[]) src[5])[0];
		((int[]) dest[5])[1] = ((int[]) src[5])[1];
		// readFrame stores emitters from index 0 with no gaps, so copying the first countEmitters
		// entries copies them all.
		if ((Object[][]) src[1] != null) {
			int nFrames = countEmitters(src);
			dest[1] = new Object[nFrames][];
			for (int i = 0; i < nFrames; i++) {
				((Object[][]) dest[1])[i] = copyEmitter(((Object[][]) src[1])[i]);
			}
		}
		return dest;
	}

	/**
	 * Counts non-null emitters; readFrame sizes the emitter array by the commands remaining, so
	 * entries at the end may be null.
	 */
	public static int countEmitters(Object[] frame) {
		if ((Object[][]) frame[1] == null) {
			return 0;
		}
		int nFrames = 0;
		for (int i = 0; i < ((Object[][]) frame[1]).length; i++) {
			if (((Object[][]) frame[1])[i] != null) {
				nFrames++;
			}
		}
		return nFrames;
	}

	/**
	 * Sets up a new frame with its [5] pair and parent holder. Empty frames take the shared
	 * zero-length tables, and other frames get theirs from readFrame.
	 */
	public static void initFrame(Object[] frame, boolean empty, Object[] parent) {
		frame[5] = new int[2];
		if (empty) {
			frame[4] = emptyRects;
			frame[1] = emptyPlayers;
			frame[0] = emptyCommands;
		}
		frame[2] = parent;
	}

	/**
	 * Reads one frame: a pair of values, rects, then draw commands. Coordinates are bytes or
	 * shorts as the holder's flag says, and keepIndex decides whether images are decoded now or
	 * queued.
	 */
	public static void readFrame(Object[] frame, DataReader in, boolean byteCoords, boolean keepIndex) {
		if (byteCoords) {
			((int[]) frame[5])[0] = in.readUnsignedByte();
			((int[]) frame[5])[1] = in.readUnsignedByte();
		} else {
			((int[]) frame[5])[0] = in.readShort();
			((int[]) frame[5])[1] = in.readShort();
		}
		//read rects
		int nRects = in.readUnsignedByte();
		// Frames without rects share the empty table, and findRect then returns null.
		if (nRects == 0) {
			frame[4] = emptyRects;
		} else {
			frame[4] = new int[nRects][];
			for (int i = 0; i < nRects; i++) {
				int type = in.readUnsignedByte();
				int x, y, width, height;
				if (byteCoords) {
					x = in.readByte();
					y = in.readByte();
					width = in.readUnsignedByte();
					height = in.readUnsignedByte();
				} else {
					x = in.readShort();
					y = in.readShort();
					width = in.readShort();
					height = in.readShort();
				}
				int[][] rects = (int[][]) frame[4];
				int[] rect = new int[5];
				// The type lands in rect[4], which findRect reads through getRectType.
				setRect(rect, x, y, width, height, type);
				rects[i] = rect;
			}
		}
		//read draw commands
		int nCommands = in.readShort();
		// The command count is read as a short; 0 uses the shared empty table.
		if (nCommands == 0) {
			frame[0] = emptyCommands;
		} else {
			frame[0] = new int[nCommands][];
		}
		for (int i = 0; i < nCommands; i++) {
			int type = in.readUnsignedByte();
			int[] command;
			if (type == 1) {
				// image
				command = new int[5];
				if (byteCoords) {
					command[1] = in.readByte();
					command[2] = in.readByte();
				} else {
					command[1] = in.readShort();
					command[2] = in.readShort();
				}
				// The info byte holds the flip in its low nibble and the scale minus one in its
				// high nibble: 0x13 means flip 3 at scale 2.
				int info = in.readUnsignedByte();
				// Arguments are evaluated left to right, so the file id is read before the palette
				// byte. keepIndex true decodes the image now; false queues it.
				registerImage(in.readInt(), in.readUnsignedByte(), info & 0xF, (info >> 4) + 1, keepIndex, imageResult);
				command[3] = imageResult[0];
				command[4] = imageResult[1];
			} else if (type == 9) {
				// nested sprite
				command = new int[5];
				if (byteCoords) {
					command[1] = in.readByte();
					command[2] = in.readByte();
				} else {
					command[1] = in.readShort();
					command[2] = in.readShort();
				}
				// This byte is read only to keep the stream aligned.
				in.readUnsignedByte();
				// The nested sequence loads at once, and its slot index is stored at [4].
				command[4] = acquireSlot(in.readInt(), keepIndex);
			} else if (type == 7) {
				// clip rectangle
				command = new int[5];
				if (byteCoords) {
					command[1] = in.readByte();
					command[2] = in.readByte();
					command[3] = in.readUnsignedByte();
					command[4] = in.readUnsignedByte();
				} else {
					command[1] = in.readShort();
					command[2] = in.readShort();
					command[3] = in.readShort();
					command[4] = in.readShort();
				}
			} else if (type == 10) {
				// particle emitter
				int nSlots = in.readShort();
				// [1] gets the emitter index in frame[1], [2] the slot count, and [3] onward the
				// slots.
				command = new int[3 + nSlots];
				// Each slot is acquired before its sprite is read, and the emitter keeps those
				// sprite objects.
				command[2] = nSlots;
				Sprite[] sprites = new Sprite[nSlots];
				for (int j = 0; j < nSlots; j++) {
					int slot = acquireSlot(in.readInt(), keepIndex);
					command[3 + j] = slot;
					sprites[j] = getSpriteAt(slot);
				}
				Object[] emitter;
				if (byteCoords) {
					int x = in.readByte();
					int y = in.readByte();
					int w = in.readUnsignedByte();
					int h = in.readUnsignedByte();
					Object[] newEmitter = new Object[4];
					initEmitter(newEmitter, x, y, w, h);
					emitter = newEmitter;
				} else {
					int x = in.readShort();
					int y = in.readShort();
					int w = in.readShort();
					int h = in.readShort();
					Object[] newEmitter = new Object[4];
					initEmitter(newEmitter, x, y, w, h);
					emitter = newEmitter;
				}
				// The reads below must follow the stored field order exactly. setCount creates the
				// particle pool, so it has to come before any spawning.
				setSprites(emitter, sprites);
				setRandomSprite(emitter, in.readByte() == 1);
				setScanForward(emitter, in.readByte() == 1);
				setRandomAngle(emitter, in.readByte() == 1);
				setMirrored(emitter, in.readByte() == 1);
				setUseSpriteDuration(emitter, in.readByte() == 1);
				setDuration(emitter, in.readShort());
				setCount(emitter, in.readShort());
				setAccelX(emitter, in.readShort());
				setAccelY(emitter, in.readShort());
				setMinAccel(emitter, in.readShort());
				setMaxAccel(emitter, in.readShort());
				setAngleStart(emitter, in.readShort());
				setAngleEnd(emitter, in.readShort());
				setAngleStep(emitter, in.readShort());
				setMinVelocity(emitter, in.readShort());
				setMaxVelocity(emitter, in.readShort());
				setSpeedFloor(emitter, in.readShort());
				setSpeedCeiling(emitter, in.readShort());
				setMinLifetime(emitter, in.readInt());
				setMaxLifetime(emitter, in.readInt());
				setEmitLimit(emitter, in.readInt());
				setEmitInterval(emitter, in.readInt());
				// The emitter table is sized by the commands still to read, enough even if all of
				// them are emitters: five commands with the first emitter at position 2 give 3
				// entries.
				if ((Object[][]) frame[1] == null) {
					frame[1] = new Object[nCommands - i][];
				}
				for (int j = 0; j < ((Object[][]) frame[1]).length; j++) {
					if (((Object[][]) frame[1])[j] == null) {
						((Object[][]) frame[1])[j] = emitter;
						command[1] = j;
						break;
					}
				}
			} else {
				// colored shape
				int color = in.readInt();
				// Shapes store the color at [1] and four coordinates at [2] to [5].
				command = new int[6];
				if (byteCoords) {
					command[2] = in.readByte();
					command[3] = in.readByte();
					// Lines store two signed endpoints; other shapes store a signed position and
					// an unsigned width and height.
					if (type == 4) {
						command[4] = in.readByte();
						command[5] = in.readByte();
					} else {
						command[4] = in.readUnsignedByte();
						command[5] = in.readUnsignedByte();
					}
				} else {
					// With short coordinates all four values are signed shorts, whatever the
					// shape.
					int count = 4;
					int start = 2;
					for (int k = 0; k < count; k++) {
						command[start + k] = in.readShort();
					}
				}
				command[1] = color;
			}
			command[0] = type;
			((int[][]) frame[0])[i] = command;
		}
	}

	/**
	 * Replays a frame's commands with the renderer origin moved to the offset. Before returning it
	 * puts back the origin and any clip it changed.
	 */
	public static void renderFrames(Object[] frame, int xOffset, int yOffset, int time) {
		boolean clipSaved = false;
		int lastClipX = 0;
		int lastClipY = 0;
		int lastClipW = 0;
		int lastClipH = 0;

		Renderer renderer = GameCanvas.getScreenHandler();
		int x = renderer.getOriginX();
		int y = renderer.getOriginY();

		// The previous origin was read just above, so it can be restored at the end.
		renderer.setOrigin(xOffset, yOffset);

		int length = ((int[][]) frame[0]).length;
		for (int i = 0; i < length; i++) {
			int[] command = ((int[][]) frame[0])[i];
			int type = command[0];

			if (type == 1) {
				int imgX = command[1];
				int imgY = command[2];
				Object[] image = getImage(command[3]);
				int transform = command[4];
				int flip = 0;
				if ((transform & 1) != 0) {
					flip = 1;
				}
				if ((transform & 2) != 0) {
					flip |= 2;
				}
				renderer.drawImage(image, imgX, imgY, flip, Graphics.TOP | Graphics.LEFT);
			} else if (type == 7) {
				// The first clip command saves the clip in force; every later one restores it
				// first, so each clip starts from that saved clip.
				if (!clipSaved) {
					clipSaved = true;
					lastClipX = renderer.getClipX();
					lastClipY = renderer.getClipY();
					lastClipW = renderer.getClipWidth();
					lastClipH = renderer.getClipHeight();
				} else {
					renderer.setClipRange(lastClipX, lastClipY, lastClipW, lastClipH);
				}
				// Clip coordinates add the offset explicitly.
				renderer.setClip(command[1] + xOffset, command[2] + yOffset, command[3], command[4]);
			} else if (type == 9) {
				// Nested sprites are positioned by the command plus the offset and are culled
				// against the renderer clip using their own clip bounds.
				int x1 = command[1] + xOffset;
				int y1 = command[2] + yOffset;
				Sprite sprite = getSpriteAt(command[4]);
				Object[] frames = sprite.getFrames();
				// only draw nested sprites that touch the clip area
				if (x1 - getClipLeft(frames) + getClipWidth(frames) > renderer.getClipX()
						&& y1 - getClipTop(frames) + getClipHeight(frames) > renderer.getClipY()
						&& x1 - getClipLeft(frames) < renderer.getClipX() + renderer.getClipWidth()
						&& y1 - getClipTop(frames) < renderer.getClipY() + renderer.getClipHeight()) {
					// The nested sprite is moved to this frame's time on every draw, so it follows
					// its parent's timeline.
					sprite.setTime(time);
					sprite.drawAt(x1, y1);
				}
			} else if (type == 10) {
				// Mirrored emitters take the offset at spawn time and draw at 0; others spawn at 0
				// and get the offset when drawn, so they follow later moves of the frame.
				int index = command[1];
				Object[] emitter = ((Object[][]) frame[1])[index];
				if (isMirrored(emitter)) {
					advanceEmitter(emitter, time, xOffset, yOffset);
					drawParticles(emitter, 0, 0);
				} else {
					advanceEmitter(emitter, time, 0, 0);
					drawParticles(emitter, xOffset, yOffset);
				}
			} else {
				// The command's value at [1] goes through setARGBColor before each shape.
				renderer.setARGBColor(command[1]);
				// Type 4 draws a line, 2 fills a rectangle and 5 fills an oval; any other type
				// only sets the color.
				if (type == 4) {
					renderer.drawLine(command[2], command[3], command[4], command[5]);
				} else if (type == 2) {
					renderer.fillRect(command[2], command[3], command[4], command[5]);
				} else if (type == 5) {
					renderer.fillOval(command[2], command[3], command[4], command[5]);
				}
			}
		}

		// The clip from before the first clip command is put back.
		if (clipSaved) {
			renderer.setClipRange(lastClipX, lastClipY, lastClipW, lastClipH);
		}

		renderer.setOrigin(x, y);
	}

	public static int[][] getRects(Object[] frame) {
		return (int[][]) frame[4];
	}

	/**
	 * Searches from the end, so the last rect of a type wins; null when none matches.
	 */
	public static int[] findRect(Object[] frame, int type) {
		for (int i = ((int[][]) frame[4]).length; --i >= 0;) {
			if (getRectType(((int[][]) frame[4])[i]) == type) {
				return ((int[][]) frame[4])[i];
			}
		}
		return null;
	}

	public static int[][] getCommands(Object[] frame) {
		return (int[][]) frame[0];
	}

	/**
	 * Built on first use, sized by the parent's width and height, and dropped by clearCachedImage.
	 */
	public static Object[] getCachedImage(Object[] frame) {
		if ((Object[]) frame[3] == null) {
			frame[3] = createCachedImage(frame);
		}
		return (Object[]) frame[3];
	}

	public static boolean hasNestedSprite(Object[] frame) {
		int[][] commands = getCommands(frame);
		for (int i = commands.length; --i >= 0;) {
			if (commands[i][0] == 9) {
				return true;
			}
		}
		return false;
	}

	public static void clearCachedImage(Object[] frame) {
		if ((Object[]) frame[3] != null) {
			frame[3] = null;
		}
	}

	/**
	 * The buffer is sized from the parent holder's bounds, so every frame of a holder gets the
	 * same size.
	 */
	public static Object[] createCachedImage(Object[] frame) {
		int width = getBoundsWidth((Object[]) frame[2]);
		int height = getBoundsHeight((Object[]) frame[2]);
		Object[] image = new Object[5];
		GameMidlet.createImage(image, width, height);
		return image;
	}

	/**
	 * Counts the frame's image commands and stores up to out.length of their images in order. out
	 * may be null to count only.
	 */
	public static int countImageFrames(Object[] frame, Object[][] out) {
		int count = 0;
		int capacity = 0;
		if (out != null) {
			capacity = out.length;
		}
		int length = ((int[][]) frame[0]).length;
		for (int i = 0; i < length; i++) {
			int[] command = ((int[][]) frame[0])[i];
			if (command[0] == 1) {
				if (count < capacity) {
					out[count] = getImage(command[3]);
				}
				count++;
			}
		}
		return count;
	}

	public static void initEmptyTables() {
		emptyRects = new int[0][];
		emptyPlayers = new Object[0][];
		emptyCommands = new int[0][];
		imageResult = new int[2];
	}

	public static void setRect(int[] rect, int x, int y, int width, int height, int type) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = width;
		rect[3] = height;
		rect[4] = type;
	}

	public static int getRectX(int[] rect) {
		return rect[0];
	}

	public static int getRectY(int[] rect) {
		return rect[1];
	}

	public static int getRectWidth(int[] rect) {
		return rect[2];
	}

	public static int getRectHeight(int[] rect) {
		return rect[3];
	}

	public static int getRectType(int[] rect) {
		return rect[4];
	}

	/**
	 * Particle layout: [0] sprite; [1] ints: elapsed, lifetime, spawn x and y, speed, speed min
	 * and max, acceleration, drift x and y, cosine, sine; [2] playing flag.
	 */
	public static void initParticle(Object[] particle) {
		particle[1] = new int[12];
		particle[2] = new boolean[1];
	}

	/**
	 * A lifetime of 0 or less stops the particle at once.
	 */
	public static void setLifetime(Object[] particle, int lifetime) {
		if (lifetime <= 0) {
			setPlaying(particle, false);
		}
		((int[]) particle[1])[1] = lifetime;
	}

	public static void setSprite(Object[] particle, Sprite sprite) {
		particle[0] = sprite;
	}

	public static void setSpriteOffset(Object[] particle, int x, int y) {
		((int[]) particle[1])[2] = x;
		((int[]) particle[1])[3] = y;
	}

	/**
	 * Stopping also rewinds elapsed time to 0.
	 */
	public static void setPlaying(Object[] particle, boolean playing) {
		((boolean[]) particle[2])[0] = playing;
		if (!playing) {
			((int[]) particle[1])[0] = 0;
		}
	}

	/**
	 * Clamped to the range from setSpeedRange, which spawnNext sets first.
	 */
	public static void setTargetSpeed(Object[] particle, int speed) {
		// Speed 70 with a range of 10 to 50 becomes 50.
		speed = Math.min(((int[]) particle[1])[6], Math.max(((int[]) particle[1])[5], speed));
		((int[]) particle[1])[4] = speed;
	}

	public static void setAcceleration(Object[] particle, int accel) {
		((int[]) particle[1])[7] = accel;
	}

	public static void setRotation(Object[] particle, int rz) {
		// Degrees map to 65536 units per turn: 90 becomes 16384.
		rz = rz * 65536 / 360;
		int cos = GameCanvas.cosineAt(rz);
		((int[]) particle[1])[10] = cos;
		// The sine is stored negated; drawParticle multiplies both values by the distance and
		// shifts right by 15.
		int sin = -GameCanvas.sineAt(rz);
		((int[]) particle[1])[11] = sin;
	}

	public static void setDeltaXY(Object[] particle, int dx, int dy) {
		((int[]) particle[1])[8] = dx;
		((int[]) particle[1])[9] = dy;
	}

	public static void setSpeedRange(Object[] particle, int min, int max) {
		((int[]) particle[1])[5] = min;
		((int[]) particle[1])[6] = max;
	}

	/**
	 * The particle stops once elapsed reaches its lifetime.
	 */
	public static void advanceTimer(Object[] particle, int dt) {
		((int[]) particle[1])[0] += dt;
		if (((int[]) particle[1])[1] <= 0 || ((int[]) particle[1])[0] >= ((int[]) particle[1])[1]) {
			setPlaying(particle, false);
		}
	}

	/**
	 * Draws a playing particle at its spawn point plus the distance travelled along its angle and
	 * a drift term. Its sprite's time is set to the same fraction of the sprite's duration as the
	 * particle's elapsed fraction of its lifetime.
	 */
	public static void drawParticle(Object[] particle, int deltaX, int deltaY) {
		if (((boolean[]) particle[2])[0] && ((int[]) particle[1])[1] > 0) {
			// The squared elapsed time in 1024 units feeds both the acceleration and the drift
			// terms.
			int ac = (((int[]) particle[1])[0] * ((int[]) particle[1])[0]) >> 10;

			int t = 0;
			int speedLimit = 0;
			// time until the speed reaches its limit
			if (((int[]) particle[1])[7] != 0) {
				// Acceleration pushes speed toward the upper limit when positive and the lower
				// when negative; t is the time until that limit is reached.
				if (((int[]) particle[1])[7] > 0) {
					speedLimit = ((int[]) particle[1])[6];
				} else if (((int[]) particle[1])[7] < 0) {
					speedLimit = ((int[]) particle[1])[5];
				}
				// Speed 100, limit 200 and accel 50 give t = (100 << 10) / 50 = 2048.
				t = ((speedLimit - ((int[]) particle[1])[4]) << 10) / ((int[]) particle[1])[7];
			}
			int translation;
			// Zero acceleration, or speed already at its limit, means constant speed: speed 100
			// over 512 elapsed gives 50.
			if (t == 0) {
				translation = (((int[]) particle[1])[4] * ((int[]) particle[1])[0]) >> 10;
			} else if (((int[]) particle[1])[0] < t) {
				// Before the limit: constant-speed distance plus half of accel times elapsed
				// squared.
				int a = (((int[]) particle[1])[0] * ((int[]) particle[1])[4]) >> 10;
				int b = (((int[]) particle[1])[7] * ac) >> 11;
				translation = a + b;
			} else {
				// After the limit: the distance covered up to t, plus the remaining time at the
				// limit speed.
				int startTime = ((int[]) particle[1])[0] - t;
				int a = (((int[]) particle[1])[7] * ((t * t) >> 10)) >> 11;
				int b = (((t * ((int[]) particle[1])[4]) >> 10) + a);
				int c = (startTime * speedLimit) >> 10;
				translation = b + c;
			}
			// Distance is split along the stored cosine and sine, scaled down by 15 bits.
			int offsetX = ((int[]) particle[1])[2] + ((((int[]) particle[1])[10] * translation) >> 15);
			int offsetY = ((int[]) particle[1])[3] + ((((int[]) particle[1])[11] * translation) >> 15);
			// Drift grows with the squared elapsed time, independent of the angle.
			offsetX += ((((int[]) particle[1])[8] * ac) >> 11);
			offsetY += ((((int[]) particle[1])[9] * ac) >> 11);

			((Sprite) particle[0]).setTime(((int[]) particle[1])[0] * ((Sprite) particle[0]).getDuration() / ((int[]) particle[1])[1]);
			((Sprite) particle[0]).drawAt(offsetX + deltaX, offsetY + deltaY);
		}
	}

	public static boolean isActive(Object[] particle) {
		return ((boolean[]) particle[2])[0];
	}

	/**
	 * Copies an emitter with a fresh particle pool of the same size and duplicated sprites, so
	 * clones animate independently. Bounds, timings, flags and fields 12 to 24 are copied; running
	 * state starts over.
	 */
	public static Object[] copyEmitter(Object[] src) {
		Object[] dest = new Object[4];
		initEmitterState(dest);
		// setCount creates new particles and resets the running fields: sprite index, angle and
		// current time.
		setCount(dest, ((Object[][]) src[0]).length);

		// Each sprite is duplicated, so the copy does not move the source's sprites.
		dest[1] = new Sprite[((Sprite[]) src[1]).length];
		for (int i = 0; i < ((Sprite[]) src[1]).length; i++) {
			((Sprite[]) dest[1])[i] = ((Sprite[]) src[1])[i].duplicate();
		}
		((int[]) dest[2])[0] = ((int[]) src[2])[0];
		((int[]) dest[2])[1] = ((int[]) src[2])[1];
		((int[]) dest[2])[2] = ((int[]) src[2])[2];
		((int[]) dest[2])[3] = ((int[]) src[2])[3];
		((int[]) dest[2])[4] = ((int[]) src[2])[4];
		((int[]) dest[2])[6] = ((int[]) src[2])[6];
		((int[]) dest[2])[8] = ((int[]) src[2])[8];
		((int[]) dest[2])[9] = 0;
		((boolean[]) dest[3])[0] = ((boolean[]) src[3])[0];
		((boolean[]) dest[3])[1] = ((boolean[]) src[3])[1];
		((boolean[]) dest[3])[2] = ((boolean[]) src[3])[2];
		((boolean[]) dest[3])[3] = ((boolean[]) src[3])[3];
		((boolean[]) dest[3])[4] = ((boolean[]) src[3])[4];
		// Fields 12 to 24 are the angle step, lifetime, velocity, speed, acceleration, angle and
		// drift settings.
		for (int i = 12; i <= 24; i++) {
			((int[]) dest[2])[i] = ((int[]) src[2])[i];
		}
		return dest;
	}

	/**
	 * Emitter layout: [0] particles, [1] sprites, [2] 25 ints: bounds 0 to 3, duration 4, count 5,
	 * emit limit 6, current time 7, interval 8, last spawn 9, next sprite 10, angle 11, step 12,
	 * settings 13 to 24; [3] five flags.
	 */
	public static void initEmitter(Object[] emitter, int x, int y, int spreadX, int spreadY) {
		emitter[2] = new int[25];
		emitter[3] = new boolean[5];
		((boolean[]) emitter[3])[0] = true;
		((boolean[]) emitter[3])[1] = true;
		((boolean[]) emitter[3])[4] = true;
		((int[]) emitter[2])[11] = Integer.MIN_VALUE;
		setBounds(emitter, x, y, spreadX, spreadY);
	}

	/**
	 * Same defaults as initEmitter, without bounds: scan forward, random sprite and random angle
	 * on, and angle not started.
	 */
	public static void initEmitterState(Object[] emitter) {
		emitter[2] = new int[25];
		emitter[3] = new boolean[5];
		//setup default values
		((boolean[]) emitter[3])[0] = true;
		((boolean[]) emitter[3])[1] = true;
		((boolean[]) emitter[3])[4] = true;
		((int[]) emitter[2])[11] = Integer.MIN_VALUE;
	}

	public static void setBounds(Object[] emitter, int x, int y, int spreadX, int spreadY) {
		((int[]) emitter[2])[0] = x;
		((int[]) emitter[2])[1] = y;
		((int[]) emitter[2])[2] = spreadX;
		((int[]) emitter[2])[3] = spreadY;
	}

	public static void setDuration(Object[] emitter, int duration) {
		((int[]) emitter[2])[4] = duration;
	}

	public static void setSprites(Object[] emitter, Sprite[] sprites) {
		emitter[1] = sprites;
	}

	/**
	 * Replaces the whole particle pool with new stopped particles, then resets the running state.
	 */
	public static void setCount(Object[] emitter, int count) {
		((int[]) emitter[2])[5] = count;
		emitter[0] = new Object[count][];
		for (int i = count; --i >= 0;) {
			Object[][] particles = (Object[][]) emitter[0];
			Object[] particle = new Object[3];
			initParticle(particle);
			particles[i] = particle;
		}
		resetEmitter(emitter);
	}

	public static void setEmitLimit(Object[] emitter, int limit) {
		((int[]) emitter[2])[6] = limit;
	}

	/**
	 * Brings an emitter to a time. Time 0 restarts it, a later time steps by the difference, and
	 * an earlier one only records the new time. Last 40 and time 55 step 15.
	 */
	public static void advanceEmitter(Object[] emitter, int time, int x, int y) {
		if (time == 0) {
			resetEmitter(emitter);
		} else {
			int dif = time - ((int[]) emitter[2])[7];
			if (dif > 0) {
				stepEmitter(emitter, dif, x, y);
			}
		}
		((int[]) emitter[2])[7] = time;
	}

	public static void setEmitInterval(Object[] emitter, int interval) {
		((int[]) emitter[2])[8] = interval;
	}

	public static void setScanForward(Object[] emitter, boolean scanForward) {
		((boolean[]) emitter[3])[0] = scanForward;
	}

	public static void setRandomSprite(Object[] emitter, boolean randomSprite) {
		((boolean[]) emitter[3])[1] = randomSprite;
	}

	public static void setRandomAngle(Object[] emitter, boolean randomAngle) {
		((boolean[]) emitter[3])[4] = randomAngle;
	}

	public static void setMirrored(Object[] emitter, boolean mirrored) {
		((boolean[]) emitter[3])[2] = mirrored;
	}

	public static void setUseSpriteDuration(Object[] emitter, boolean useSpriteDuration) {
		((boolean[]) emitter[3])[3] = useSpriteDuration;
	}

	public static void setMinLifetime(Object[] emitter, int lifetime) {
		((int[]) emitter[2])[13] = lifetime;
	}

	public static void setMaxLifetime(Object[] emitter, int lifetime) {
		((int[]) emitter[2])[14] = lifetime;
	}

	public static void setMinVelocity(Object[] emitter, int velocity) {
		((int[]) emitter[2])[15] = velocity;
	}

	public static void setMaxVelocity(Object[] emitter, int velocity) {
		((int[]) emitter[2])[16] = velocity;
	}

	public static void setSpeedFloor(Object[] emitter, int speed) {
		((int[]) emitter[2])[17] = speed;
	}

	public static void setSpeedCeiling(Object[] emitter, int speed) {
		((int[]) emitter[2])[18] = speed;
	}

	public static void setMinAccel(Object[] emitter, int accel) {
		((int[]) emitter[2])[19] = accel;
	}

	public static void setMaxAccel(Object[] emitter, int accel) {
		((int[]) emitter[2])[20] = accel;
	}

	public static void setAngleStart(Object[] emitter, int angle) {
		((int[]) emitter[2])[21] = angle;
	}

	public static void setAngleEnd(Object[] emitter, int angle) {
		((int[]) emitter[2])[22] = angle;
	}

	public static void setAccelX(Object[] emitter, int accelX) {
		((int[]) emitter[2])[23] = accelX;
	}

	public static void setAccelY(Object[] emitter, int accelY) {
		((int[]) emitter[2])[24] = accelY;
	}

	public static void setAngleStep(Object[] emitter, int step) {
		((int[]) emitter[2])[12] = step;
	}

	public static boolean isMirrored(Object[] emitter) {
		return ((boolean[]) emitter[3])[2];
	}

	public static boolean isRandomAngle(Object[] emitter) {
		return ((boolean[]) emitter[3])[4];
	}

	/**
	 * An emit limit of 0 means no limit; otherwise spawning stops once current time reaches the
	 * limit.
	 */
	public static boolean hasMoreSteps(Object[] emitter) {
		if (((int[]) emitter[2])[6] == 0) {
			return true;
		}
		return ((int[]) emitter[2])[7] < ((int[]) emitter[2])[6];
	}

	/**
	 * Stops every particle and clears the sprite index, angle and current time.
	 */
	public static void resetEmitter(Object[] emitter) {
		for (int j = ((int[]) emitter[2])[5]; --j >= 0;) {
			setPlaying(((Object[][]) emitter[0])[j], false);
		}
		((int[]) emitter[2])[10] = 0;
		((int[]) emitter[2])[11] = Integer.MIN_VALUE;
		((int[]) emitter[2])[7] = 0;
	}

	/**
	 * Ages active particles, then spawns into free ones: all free at once when the interval is 0,
	 * otherwise one per whole interval since the last spawn.
	 */
	public static void stepEmitter(Object[] emitter, int dt, int offsetX, int offsetY) {
		((int[]) emitter[2])[7] += dt;
		// Particles that expire in this step were counted as active, so they become free only on
		// the next step.
		int free = ((int[]) emitter[2])[5];
		for (int j = ((int[]) emitter[2])[5]; --j >= 0;) {
			Object[] particle = ((Object[][]) emitter[0])[j];
			if (isActive(particle)) {
				advanceTimer(particle, dt);
				free--;
			}
		}
		if (hasMoreSteps(emitter)) {
			if (((int[]) emitter[2])[8] == 0) {
				for (int j = free; --j >= 0;) {
					spawnNext(emitter, offsetX, offsetY);
				}
			} else {
				// A last spawn time after the current time, as after a reset, counts from 0 again.
				if (((int[]) emitter[2])[9] > ((int[]) emitter[2])[7]) {
					((int[]) emitter[2])[9] = 0;
				}
				int timeElapsed = ((int[]) emitter[2])[7] - ((int[]) emitter[2])[9];
				if (timeElapsed >= ((int[]) emitter[2])[8]) {
					// Interval 10, last spawn at 0 and now 25 spawn 2; the leftover 5 is dropped
					// because the last spawn becomes 25.
					int cnt = timeElapsed / ((int[]) emitter[2])[8];
					if (cnt > free) {
						cnt = free;
					}
					for (int j = cnt; --j >= 0;) {
						spawnNext(emitter, offsetX, offsetY);
					}
					((int[]) emitter[2])[9] = ((int[]) emitter[2])[7];
				}
			}
		}
	}

	/**
	 * Starts the first stopped particle, searching from the front or back as the scan flag says.
	 * It gets a sprite, position, lifetime, speed, acceleration and angle from the emitter
	 * settings.
	 */
	public static void spawnNext(Object[] emitter, int offsetX, int offsetY) {
		Object[] particle = null;
		if (((boolean[]) emitter[3])[0]) {
			for (int i = 0; i < ((int[]) emitter[2])[5]; i++) {
				if (!isActive(((Object[][]) emitter[0])[i])) {
					particle = ((Object[][]) emitter[0])[i];
					break;
				}
			}
		} else {
			for (int i = ((int[]) emitter[2])[5]; --i >= 0;) {
				if (!isActive(((Object[][]) emitter[0])[i])) {
					particle = ((Object[][]) emitter[0])[i];
					break;
				}
			}
		}
		//no free particle
		if (particle == null) {
			return;
		}

		int index;
		// Without the random flag, sprites are handed out in turn, wrapping at the end of the
		// list.
		if (((boolean[]) emitter[3])[1]) {
			index = GameCanvas.randomBelow(((Sprite[]) emitter[1]).length);
		} else {
			index = ((int[]) emitter[2])[10];
			((int[]) emitter[2])[10]++;
			((int[]) emitter[2])[10] %= ((Sprite[]) emitter[1]).length;
		}

		setSprite(particle, ((Sprite[]) emitter[1])[index]);
		// Spawn position is the emitter position plus a random part of the spread plus the offset.
		setSpriteOffset(particle, ((int[]) emitter[2])[0] + GameCanvas.randomBelow(((int[]) emitter[2])[2]) + offsetX, ((int[]) emitter[2])[1] + GameCanvas.randomBelow(((int[]) emitter[2])[3]) + offsetY);

		//set sprite lifetime, either the sprite duration or a random between min and max lifetime
		if (((boolean[]) emitter[3])[3]) {
			// With the sprite-duration flag, the particle lives one sprite cycle; otherwise it
			// takes the minimum plus a random part of the range.
			setLifetime(particle, ((Sprite[]) emitter[1])[index].getDuration());
		} else {
			setLifetime(particle, ((int[]) emitter[2])[13] + GameCanvas.randomBelow(((int[]) emitter[2])[14] - ((int[]) emitter[2])[13]));
		}

		setDeltaXY(particle, ((int[]) emitter[2])[23], ((int[]) emitter[2])[24]);
		setSpeedRange(particle, ((int[]) emitter[2])[17], ((int[]) emitter[2])[18]);

		int speed;
		// Equal min and max skip the random call and use the value as it is.
		if (((int[]) emitter[2])[16] != ((int[]) emitter[2])[15]) {
			speed = ((int[]) emitter[2])[15] + GameCanvas.randomBelow(((int[]) emitter[2])[16] - ((int[]) emitter[2])[15]);
		} else {
			speed = ((int[]) emitter[2])[15];
		}
		setTargetSpeed(particle, speed);

		int accel;
		if (((int[]) emitter[2])[20] != ((int[]) emitter[2])[19]) {
			accel = ((int[]) emitter[2])[19] + GameCanvas.randomBelow(((int[]) emitter[2])[20] - ((int[]) emitter[2])[19]);
		} else {
			accel = ((int[]) emitter[2])[19];
		}
		setAcceleration(particle, accel);

		// Equal start and end angles always use the start.
		int rot = ((int[]) emitter[2])[21];
		if (((int[]) emitter[2])[22] != ((int[]) emitter[2])[21]) {
			if (isRandomAngle(emitter)) {
				rot = ((int[]) emitter[2])[21] + GameCanvas.randomBelow(((int[]) emitter[2])[22] - ((int[]) emitter[2])[21]);
			} else {
				//if first spawn, start at the lower bound
				if (((int[]) emitter[2])[11] == Integer.MIN_VALUE) {
					((int[]) emitter[2])[11] = ((int[]) emitter[2])[21];
				}
				//apply rotation then advance it, wrapping around the range
				rot = ((int[]) emitter[2])[11];
				((int[]) emitter[2])[11] += ((int[]) emitter[2])[12];
				// A stepped angle wraps to the other end: range 0 to 90 with step 40 gives 0, 40,
				// 80, then 0 again.
				if (((int[]) emitter[2])[11] < ((int[]) emitter[2])[21]) {
					((int[]) emitter[2])[11] = ((int[]) emitter[2])[22];
				} else if (((int[]) emitter[2])[11] > ((int[]) emitter[2])[22]) {
					((int[]) emitter[2])[11] = ((int[]) emitter[2])[21];
				}
			}
		}
		setRotation(particle, rot);

		// Particles sharing a sprite share one object, and drawParticle sets its time before every
		// draw.
		setPlaying(particle, true);
	}

	public static void drawParticles(Object[] emitter, int offsetX, int offsetY) {
		for (int i = 0; i < ((int[]) emitter[2])[5]; i++) {
			drawParticle(((Object[][]) emitter[0])[i], offsetX, offsetY);
		}
	}

	/**
	 * Builds a message panel: [1] ints for width, height, y, state, phase, time shown and span;
	 * [2] the hud-text flag; [3] a ScrollMenu; [0] wrapped text lines. It starts in state 1 with
	 * phase 0.
	 */
	public static void initMessage(Object[] panel, int width, int height, int align, int title, int text, String[] params) {
		panel[1] = new int[7];
		panel[2] = new boolean[1];
		((int[]) panel[1])[0] = width;
		((int[]) panel[1])[1] = height;
		((int[]) panel[1])[4] = 0;
		((int[]) panel[1])[3] = 1;
		panel[3] = null;
		((boolean[]) panel[2])[0] = false;

		panel[3] = new ScrollMenu();
		((ScrollMenu) panel[3]).setLayout(1, 4, 3);
		((ScrollMenu) panel[3]).setMode(2);
		((ScrollMenu) panel[3]).setFonts(Config.primaryStyle, Config.defaultStyle, null);

		String body = "";
		// The special branch ignores title and text and shows a fixed string, four times over when
		// spawnIndex is 1.
		if (GameLevel.specialActive) {
			((ScrollMenu) panel[3]).addSprite(0, 1, (GameLevel.spawnIndex == 1) ? GameCanvas.decodeString(-2) + "\\n" + GameCanvas.decodeString(-2) + "\\n" + GameCanvas.decodeString(-2) + "\\n" + GameCanvas.decodeString(-2) : GameCanvas.decodeString(-2), null, -1);
		} else {
			if (text != -1) {
				if (params != null) {
					body = GameCanvas.fillPlaceholders(GameCanvas.decodeString(text), params);
				} else {
					body = GameCanvas.decodeString(text);
				}
			}

			if (title != -1) {
				if (text != -1) {
					((ScrollMenu) panel[3]).addSprite(0, 1, GameCanvas.decodeString(title) + body, null, -1);
				} else {
					((ScrollMenu) panel[3]).addSprite(0, 1, GameCanvas.decodeString(title), null, -1);
				}
			} else {
				((ScrollMenu) panel[3]).addSprite(0, 1, body, null, -1);
			}
		}

		// Height -1 asks the menu for a height within 90 percent of the screen and stores it as
		// the panel height.
		if (height == -1) {
			// fit the height to the content
			int fittedHeight = ((ScrollMenu) panel[3]).getPreferredHeight(width, GameCanvas.screenHeight() * 90 / 100);
			((ScrollMenu) panel[3]).moveTo(width, fittedHeight);
			((int[]) panel[1])[1] = fittedHeight;
		} else {
			((ScrollMenu) panel[3]).moveTo(width, height + 0);
		}

		// Placed from the fitted height: 0 puts the panel a sixteenth of the way down the screen,
		// 1 and -1 center it, and 2 puts it above the soft keys.
		if (align != -1) {
			// Screen 320 and panel 100 give y 320 >> 4 = 20 for align 0, and (320 - 100) >> 1 =
			// 110 for align 1; any other value leaves y at 0.
			if (align == 0) {
				((int[]) panel[1])[2] = GameCanvas.screenHeight() >> 4;
			} else if (align == 1) {
				((int[]) panel[1])[2] = GameCanvas.screenHeight() - ((int[]) panel[1])[1] >> 1;
			} else if (align == 2) {
				((int[]) panel[1])[2] = GameCanvas.screenHeight() - ((int[]) panel[1])[1] - GameCanvas.getSoftKeyBarHeight();
			}
		} else {
			((int[]) panel[1])[2] = (GameCanvas.screenHeight() >> 1) - (((int[]) panel[1])[1] >> 1);
		}

		((ScrollMenu) panel[3]).refresh();
	}

	/**
	 * Turns on the extra text, stores span and wraps string 86 to 200 pixels.
	 */
	public static void setupHud(Object[] panel, int span) {
		((boolean[]) panel[2])[0] = true;
		((int[]) panel[1])[6] = span;
		panel[0] = ScrollMenu.wrapText(GameCanvas.decodeString(86), Config.defaultStyle, 200);
	}

	/**
	 * Draws nothing until the phase reaches 75, then the bar, and in state 2 the menu and the
	 * extra text centered in the panel.
	 */
	public static void paintMessage(Object[] panel, Graphics g) {
		int w = GameCanvas.screenWidth();
		GameCanvas.screenHeight();

		if (((int[]) panel[1])[4] < 75) {
			return;
		}

		paintBar(panel, g);

		if ((ScrollMenu) panel[3] != null && getState(panel) == 2) {
			int y = ((int[]) panel[1])[2] - 0;
			((ScrollMenu) panel[3]).draw(g, w / 2 - ((int[]) panel[1])[0] / 2, y);
		}

		if (((boolean[]) panel[2])[0] && getState(panel) == 2) {
			GameCanvas.drawTextLines(g, (String[]) panel[0], Config.defaultStyle, (GameCanvas.screenWidth() >> 1) - 100, getPanelY(panel) + (getPanelHeight(panel) >> 1) - ScrollMenu.getFontHeight(Config.defaultStyle), 200, 25, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public static final void paintBar(Object[] panel, Graphics g) {
		int w = GameCanvas.screenWidth();
		GameCanvas.screenHeight();
		// Size is the full size times the phase magnitude, capped at full, so any phase of 1 or
		// more draws it full size.
		int barWidth = Math.min(((int[]) panel[1])[0], ((int[]) panel[1])[0] * Math.abs(((int[]) panel[1])[4]));
		int barHeight = Math.min(((int[]) panel[1])[1], ((int[]) panel[1])[1] * Math.abs(((int[]) panel[1])[4]));
		int x = (w >> 1) - (barWidth >> 1);
		int y = ((int[]) panel[1])[2];

		// Fill and border both use color 0.
		g.setColor(0);
		g.fillRect(x, y, barWidth, barHeight);

		g.setColor(0);
		g.drawRect(x - 1, y - 1, barWidth + 1, barHeight + 1);
	}

	/**
	 * State 1 raises the phase by inc up to 300 and then enters state 2; state 2 adds inc to the
	 * shown time and passes it to the menu; state 3 lowers the phase to 0 and ends in state 0. inc
	 * 100 from 0 reaches state 2 on the third call.
	 */
	public static void adjustPhase(Object[] panel, int inc) {
		switch (getState(panel)) {
			case 1:
				((int[]) panel[1])[4] = Math.min(((int[]) panel[1])[4] + inc, 300);
				if (((int[]) panel[1])[4] == 300) {
					setState(panel, 2);
				}
				break;

			case 2:
				((int[]) panel[1])[5] += inc;
				if ((ScrollMenu) panel[3] != null) {
					((ScrollMenu) panel[3]).getRegion(inc);
				}
				break;

			case 3:
				((int[]) panel[1])[4] = Math.max(((int[]) panel[1])[4] - inc, 0);
				if (((int[]) panel[1])[4] == 0) {
					setState(panel, 0);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Keys only act in state 2. Types 0 and 1 go through mapKeyCode, where NUM5 on type 0 closes
	 * and anything else goes to the menu; type 3 closes on codes 1 or 15.
	 */
	public static void handleKey(Object[] panel, int keyCode, int type) {
		if (getState(panel) == 2) {
			if (type != 0 && type != 1) {
				if (type == 3 && keyCode == 1 || type == 3 && keyCode == 15) {
					finish(panel);
				}
			} else {
				switch (GameCanvas.mapKeyCode(keyCode)) {
					case Canvas.KEY_NUM5:
						if (type == 0) {
							finish(panel);
						}
						break;
					default:
						if ((ScrollMenu) panel[3] != null) {
							((ScrollMenu) panel[3]).setState(keyCode, type);
						}
						break;
				}
			}
		}
	}

	/**
	 * Starts the closing phase; adjustPhase brings the phase down to state 0.
	 */
	public static void finish(Object[] panel) {
		setState(panel, 3);
	}

	public static int getPanelHeight(Object[] panel) {
		return ((int[]) panel[1])[1];
	}

	/**
	 * Entering state 2 forces the phase to 300, so the panel draws at full size at once.
	 */
	public static void setState(Object[] panel, int newState) {
		if (newState == 2) {
			((int[]) panel[1])[4] = 300;
		}
		((int[]) panel[1])[3] = newState;
	}

	public static int getState(Object[] panel) {
		return ((int[]) panel[1])[3];
	}

	public static int getPanelY(Object[] panel) {
		return ((int[]) panel[1])[2];
	}

	/**
	 * One-int scratch array.
	 */
	public static void initScratch() {
		scratch = new int[1];
	}

}

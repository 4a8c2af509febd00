/*
 * Loads frame animations from numbered resources into nested Object arrays, advances playback in
 * fixed-point time and draws the current frame through the shared DrawContext. Frame image ops
 * point into a static, reference-counted image cache. A full load queues image decoding in a list
 * sorted by image id, which processPending drains one entry per call, while a single-frame load
 * decodes at once. Nested sprite ops point into a second static cache of Animations. Images are
 * decoded by building an uncompressed PNG in memory. The last methods drive a message box held in
 * an Object array, whose state goes 1 (opening), 2 (shown), 3 (closing), 0 (closed) through
 * updateMessageBox, handleKey and setState.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold one playback position; static fields are caches shared by every instance,
 * so loading or releasing one Animation changes what others can draw.
 */
public final class Animation
{
	/**
	 * All sequences when several were given, else null with the only sequence in currentSequence;
	 * setSequence selects from this array.
	 */
	private Object[][] frameSets;
	private Object[] currentSequence;
	private int frameIndex;
	/**
	 * Time spent inside the current frame, scaled by 1 << fixedPointShift (1024), so a frame of
	 * duration d ends once frameTime >> 10 reaches d.
	 */
	private int frameTime;
	/**
	 * When true, advance drops the leftover time at each frame change, so every new frame starts
	 * at zero.
	 */
	private boolean freezeTime;
	/**
	 * -2 takes looping from the sequence's own flag, -1 repeats forever, a positive value is a
	 * pass count; restart copies it into repeatCount.
	 */
	private int loopMode;
	/**
	 * Passes left: -1 endless, 0 finished, at which point advance returns at once.
	 */
	private int repeatCount;
	private static int fixedPointShift;
	private static int fixedOne;
	/**
	 * Multiplier for positive deltas in advance; fixedOne is normal speed, and the static block
	 * has set fixedOne to 1024 before any instance exists.
	 */
	private int timeScale = fixedOne;
	/**
	 * Completed loops, added by renderAt to build an absolute time for nested sprites.
	 */
	private int cycleCount;
	private static int[] crcTable;
	/**
	 * Flat queue of five ints per entry: cache slot, image id, image type, flip bits, scale steps;
	 * kept sorted by image id.
	 */
	private static int[] pendingLoads;
	private static int pendingCount;
	private static int pendingIndex;
	/**
	 * Entry i holds the Image[] for cache slot i, or null while pending or after eviction; the
	 * arrays below are indexed by the same slot.
	 */
	private static Vector imageCache;
	private static short[] cacheRefCounts;
	/**
	 * Image id of each slot; -1 marks a slot freed by evictUnused that findCachedImage can hand
	 * out again.
	 */
	private static int[] cacheKeys;
	private static byte[] cacheTypes;
	/**
	 * Packs scale steps minus one in the high byte and flip bits in the low byte, so one image id
	 * can hold several variants.
	 */
	private static short[] cacheVariants;
	/**
	 * ARGB colour tables indexed by image type, filled by loadPalettes and read by encodeImages.
	 */
	private static int[][] palettes;
	/**
	 * Animations for nested sprite ops, indexed by op[4]; spriteSentinel marks a slot reserved
	 * while its sequence loads.
	 */
	private static Vector spriteCache;
	private static short[] spriteRefCounts;
	private static int[] spriteKeys;
	private static Object spriteSentinel;

	/**
	 * Shared constants: a one-zero array for start times and links, a duration that never ends,
	 * and empty matrices for frames with no ops or anchors.
	 */
	private static int[] emptyIntArray = new int[1];
	private static int[] maxIntArray = new int[] {Integer.MAX_VALUE};
	private static Object[][] defaultFrames;
	private static int[][] emptyIntMatrix = new int[0][];
	private static Object[][] emptyObjectMatrix = new Object[0][];
	private static int[][] emptyOpMatrix = new int[0][];
	/**
	 * Carries the chosen image slot and a zero from the cache lookup into op[3] and op[4].
	 */
	private static int[] scratchPair = new int[2];

	/**
	 * Both caches start with room for 62 slots; a shift of 10 makes fixedOne 1024.
	 */
	static
	{
		imageCache = new Vector(62, 62);
		cacheRefCounts = new short[62];
		cacheKeys = new int[62];
		cacheTypes = new byte[62];
		cacheVariants = new short[62];
		fixedPointShift = 10;
		fixedOne = 1 << fixedPointShift;
	}

	/**
	 * Full load, so the frames' images stay null until processPending builds them.
	 */
	public Animation(final int id)
	{
		this(loadSequences(id, false));
	}

	public Animation(final int[] ids)
	{
		this(loadAll(ids));
	}

	/**
	 * One sequence becomes currentSequence, several go to frameSets; mode -2 lets each sequence's
	 * loop flag decide.
	 */
	private Animation(final Object[][] seqs)
	{
		if (seqs.length == 1)
			assignFrames(null, seqs[0], -2);
		else
			assignFrames(seqs, null, -2);
	}

	public Animation(final Object[] seq)
	{
		assignFrames(null, seq, -2);
	}

	/**
	 * true passes -1, which plays forever, and false passes 1, a single pass.
	 */
	private Animation(final Object[][] seqs, final boolean reverse)
	{
		if (seqs.length == 1)
			assignFrames(null, seqs[0], reverse ? -1 : 1);
		else
			assignFrames(seqs, null, reverse ? -1 : 1);
	}

	public Animation(final Object[] seq, final boolean reverse)
	{
		assignFrames(null, seq, reverse ? -1 : 1);
	}

	/**
	 * Holds no sequence; getSequenceCount returns 0.
	 */
	public Animation()
	{
	}

	/**
	 * Builds a new Animation over the same sequence arrays, which takes one more reference on
	 * their images and sprites. The copy restarts at sequence 0, frame 0, with freezeTime true
	 * whatever this instance used, and keeps loopMode.
	 */
	public final Animation duplicate()
	{
		if (loopMode == -2)
		{
			if (frameSets == null)
				return new Animation(currentSequence);
			else
				return new Animation(frameSets);
		}
		final Animation copy;
		if (frameSets == null)
			copy = new Animation(currentSequence, loopMode == -1);
		else
			copy = new Animation(frameSets, loopMode == -1);
		copy.setSequence(0, loopMode, true);
		return copy;
	}

	/**
	 * Drops the references held before, increments the counts for every op in the new sequences,
	 * then restarts at sequence 0 with the given mode.
	 */
	private void assignFrames(final Object[][] seqs, final Object[] seq, final int mode)
	{
		if (frameSets != null)
			release();
		else if (currentSequence != null)
			unloadFrames(currentSequence);
		frameSets = seqs;
		if (seqs != null)
		{
			for (int i = seqs.length; --i >= 0; )
				adjustRefCounts(seqs[i], 1);
		}
		else
		{
			adjustRefCounts(seq, 1);
			currentSequence = seq;
		}
		setSequence(0, mode, true);
	}

	public int getFrameCount()
	{
		return ((Object[][])currentSequence[0]).length;
	}

	public final int getDuration()
	{
		return durationOf(currentSequence);
	}

	public final Object[] getCurrentSequence()
	{
		return currentSequence;
	}

	/**
	 * Returns frame slot 3, which loadSequences fills with anchor rows {x, y, w, h, id}.
	 */
	public final int[][] getCurrentFrameOps()
	{
		return (int[][])getFrame(currentSequence, frameIndex)[3];
	}

	/**
	 * The current frame's anchor with id 0, or null when it has none.
	 */
	public final int[] getCurrentFrameRect()
	{
		return findAnchor(getFrame(currentSequence, frameIndex), 0);
	}

	/**
	 * Jumps to an absolute time by restarting and replaying advance. Example: duration 300,
	 * endless looping, time 750 gives t = 150 and cycleCount = 2; a single pass with time 400 is
	 * clamped to 300.
	 */
	public final void setTime(final int time)
	{
		int t = time;
		final int duration = durationOf(currentSequence);
		final boolean loop;
		if (loop = repeatCount == -1 ? true : repeatCount > 1)
			t %= duration;
		else if (t > duration)
			t = duration;
		// Freeze and speed are cleared for the replay so the jump lands exactly on t, then
		// restored.
		restart(0);
		final boolean freezeState = freezeTime;
		final int scaleState = timeScale;
		freezeTime = false;
		timeScale = fixedOne;
		advance(t);
		timeScale = scaleState;
		freezeTime = freezeState;
		if (loop)
			cycleCount = time / duration;
	}

	/**
	 * A positive delta is multiplied by timeScale into fixed point. Example: delta 16 at 1024 adds
	 * 16384; against a 10-unit frame, 16384 >> 10 = 16 >= 10, so 10240 is removed and the next
	 * frame starts 6 units in.
	 */
	public final void advance(int delta)
	{
		if (repeatCount == 0)
			return;
		if (delta > 0)
		{
			delta *= timeScale;
			// A positive delta with a positive scale always moves time by at least one fixed-point
			// unit.
			if (delta == 0 && timeScale > 0)
				delta = 1;
		}
		int frameDuration = getFrameDuration(currentSequence, frameIndex);
		frameTime += delta;
		// Subtracting Integer.MIN_VALUE adds 2^31 modulo 2^32, which turns a wrapped negative
		// value non-negative, e.g. -5 becomes 2147483643.
		if (frameTime < 0)
			frameTime -= Integer.MIN_VALUE;
		while (true)
		{
			final int lastFrame;
			if (frameTime >> fixedPointShift < frameDuration)
				break;
			lastFrame = frameDuration << fixedPointShift;
			frameTime -= lastFrame;
			// With freezeTime set, each new frame starts at zero instead of carrying the
			// overshoot.
			if (freezeTime)
				frameTime = 0;
			final int frameCount = ((Object[][])(currentSequence[0])).length;
			++frameIndex;
			if (frameIndex >= frameCount)
			{
				if (repeatCount > 0)
					--repeatCount;
				// The last pass stops on the final frame with time one unit below its end (d *
				// 1024 - 1), so the frame stays displayed.
				if (repeatCount == 0)
				{
					frameIndex = frameCount - 1;
					frameTime = lastFrame - 1;
					break;
				}
				else
				{
					frameIndex = 0;
					++cycleCount;
				}
			}
			frameDuration = getFrameDuration(currentSequence, frameIndex);
		}
	}

	/**
	 * Single-image frames draw directly. Other frames rebuild an absolute time (frame start +
	 * elapsed + loops * duration), find the frame active at that time and run its ops: 1 image, 9
	 * nested sprite, 4 line, 2 clip, 5 filled ellipse.
	 */
	public final void renderAt(final int x, final int y)
	{
		final Object[] seq;
		final Object[] f = getFrame(seq = currentSequence, frameIndex);
		Image[] imgs = null;
		int offsetX = 0;
		int offsetY = 0;
		boolean simple = false;
		int[][] ops;
		int opCount;
		if ((opCount = (ops = (int[][])(f[0])).length) == 0)
			return;
		final DrawContext res = Resources.getDrawContext();
		int[] op;
		int t = ((int[])seq[2])[frameIndex] + (frameTime >> fixedPointShift);
		// A frame whose only op is an image skips the timing and op loop.
		if (opCount == 1 && (op = ops[0])[0] == 1)
		{
			simple = true;
			offsetX = -op[1];
			offsetY = -op[2];
			imgs = getCachedImages(op[3]);
		}
		t += cycleCount * durationOf(seq);
		if (simple)
		{
			// The saved offsets are passed back to translate afterwards to put the shared context
			// back.
			final int ox = res.offsetX;
			final int oy = res.offsetY;
			res.translate(x, y);
			res.drawImages(imgs, -offsetX, -offsetY, 0);
			res.translate(ox, oy);
		}
		else
		{
			int local = t;
			// A sequence with a zero-length frame has duration Integer.MAX_VALUE, so no wrap
			// happens.
			if (t >= ((int[])seq[4])[4])
				t %= ((int[])seq[4])[4];
			int fi = -1;
			// Scanning start times from the end, the first one not above t names the frame holding
			// t; e.g. starts {0,100,250} with t = 180 give fi = 1.
			for (int i = ((int[])seq[1]).length; --i >= 0; )
			{
				if (t >= ((int[])seq[2])[i])
				{
					fi = i;
					break;
				}
			}
			// sprites inside a frame run on the frame-relative time unless the sequence asks for the global one
			if (!((boolean[])seq[5])[1])
				local = t - ((int[])seq[2])[fi];
			final Object[] frameAtTime = ((Object[][])seq[0])[fi];
			final int origTX = res.offsetX;
			final int origTY = res.offsetY;
			res.translate(x, y);
			for (int i = 0, n = ((int[][])frameAtTime[0]).length; i < n; ++i)
			{
				op = ((int[][])frameAtTime[0])[i];
				if (op[0] == 1)
				{
					res.drawImages(getCachedImages(op[3]), op[1], op[2], 0);
				}
				else if (op[0] == 9)
				{
					// The nested sprite is drawn only if the box given by its sequence offset,
					// width and height overlaps the current clip rectangle.
					final int sx = op[1] + x;
					final int sy = op[2] + y;
					final Animation a = getCachedSprite(op[4]);
					final Object[] cs = a.currentSequence;
					if (sx - offsetXOf(cs) + widthOf(cs) > res.graphics.getClipX() && sy - offsetYOf(cs) + heightOf(cs) > res.graphics.getClipY()
						&& sx - offsetXOf(cs) < res.graphics.getClipX() + res.graphics.getClipWidth() && sy - offsetYOf(cs) < res.graphics.getClipY() + res.graphics.getClipHeight())
					{
						// The cached sprite is shared by every op using that slot, so its time is
						// set again before each draw.
						a.setTime(local);
						a.renderAt(sx, sy);
					}
				}
				else
				{
					// Ops other than 1 and 9 carry a colour in op[1] and a box or endpoints in
					// op[2..5].
					res.graphics.setColor(op[1]);
					if (op[0] == 4)
					{
						// Graphics is called directly here, so the context offset is added by
						// hand.
						res.graphics.drawLine(op[2] + res.offsetX, op[3] + res.offsetY, op[4] + res.offsetX, op[5] + res.offsetY);
					}
					else if (op[0] == 2)
					{
						res.setClip(op[2], op[3], op[4], op[5]);
					}
					else if (op[0] == 5)
					{
						// A full 360-degree arc fills the ellipse in the op[4] by op[5] box.
						res.graphics.fillArc(op[2] + res.offsetX, op[3] + res.offsetY, op[4], op[5], 0, 360);
					}
				}
			}
			res.translate(origTX, origTY);
		}
	}

	/**
	 * Points the shared context at g for one render and puts the earlier Graphics back.
	 */
	public final void paint(final Graphics g, final int x, final int y)
	{
		final DrawContext context = Resources.getDrawContext();
		final Graphics savedGraphics = context.graphics;
		context.graphics = g;
		renderAt(x, y);
		context.graphics = savedGraphics;
	}

	/**
	 * index is ignored when only one sequence is held; loopCount follows loopMode's meaning.
	 */
	public final void setSequence(final int index, final int loopCount, final boolean freezeOnEnd)
	{
		if (frameSets != null)
			currentSequence = frameSets[index];
		loopMode = loopCount;
		freezeTime = freezeOnEnd;
		restart(0);
	}

	/**
	 * Searches by identity, so currentSequence must be one of frameSets' entries.
	 */
	public final int getSequenceIndex()
	{
		if (frameSets == null)
			return 0;
		int i = 0;
		while (currentSequence != frameSets[i])
			++i;
		return i;
	}

	public final int getSequenceCount()
	{
		if (frameSets == null)
		{
			if (currentSequence != null)
				return 1;
			return 0;
		}
		return frameSets.length;
	}

	/**
	 * With mode -2, the sequence's looping flag picks -1 (endless) or 1 (one pass).
	 */
	public final void restart(final int startFrame)
	{
		frameIndex = startFrame;
		cycleCount = 0;
		if (loopMode == -2)
		{
			if (((boolean[])(currentSequence[5]))[0])
				repeatCount = -1;
			else
				repeatCount = 1;
		}
		else
			repeatCount = loopMode;
		frameTime = 0;
	}

	/**
	 * Endless playback (-1) never reports finished.
	 */
	public final boolean isFinished()
	{
		return repeatCount == 0;
	}

	public final int getOffsetX()
	{
		return offsetXOf(currentSequence);
	}

	public final int getOffsetY()
	{
		return offsetYOf(currentSequence);
	}

	public final int getWidth()
	{
		return widthOf(currentSequence);
	}

	public final int getHeight()
	{
		return heightOf(currentSequence);
	}

	/**
	 * Drops the references, evicts images whose count reached zero and leaves currentSequence
	 * null, so readers of it throw NullPointerException until new frames are assigned.
	 */
	public final void release()
	{
		if (frameSets != null)
		{
			for (int i = frameSets.length; --i >= 0; )
				unloadFrames(frameSets[i]);
			evictUnused();
			frameSets = null;
		}
		else if (currentSequence != null)
		{
			unloadFrames(currentSequence);
			evictUnused();
		}
		currentSequence = null;
	}

	/**
	 * Resource 65658 lists four bytes per palette; each listed resource holds RGB triples, made
	 * opaque ARGB, e.g. 255,128,0 becomes 0xFFFF8000. A palette that fails to read stays null;
	 * this must run before encodeImages decodes an indexed image.
	 */
	public static void loadPalettes()
	{
		final DataReader dr;
		final int size = (dr = Resources.openReader(65658)).size() >> 2;
		palettes = new int[size][];
		for (int i = 0; i < size; ++i)
			try
			{
				final DataReader pr = Resources.openReader(dr.readId());
				final int count = pr.size() / 3;
				palettes[i] = new int[count];
				for (int j = 0; j < count; ++j)
				{
					final int r = pr.readUnsignedByte();
					final int g = pr.readUnsignedByte();
					final int b = pr.readUnsignedByte();
					palettes[i][j] = r << 16 | g << 8 | b | 0xFF000000;
				}
				// the first palette entry is transparent
				palettes[i][0] = 0;
			}
			catch (final IOException e)
			{
			}
	}

	// Sequence layout: [0] frames, [1] frame durations, [2] frame start times,
	// [3] frame links, [4] offsetX, offsetY, width, height, total duration, extra,
	// [5] looping, global sprite time, unused flag.
	private static Object[] loadSequences(final int id, final boolean singleFrame)
	{
		// Only a full load resets the preload cursor that processPending walks.
		if (!singleFrame)
			pendingIndex = 0;
		Object[] sequence = null;
		try
		{
			// Defaults: duration Integer.MAX_VALUE until a finite total is found, and flag 2 set;
			// any IOException returns null.
			sequence = new Object[6];
			sequence[4] = new int[6];
			sequence[5] = new boolean[3];
			((int[])sequence[4])[4] = Integer.MAX_VALUE;
			((boolean[])sequence[5])[2] = true;
			// Id -1 yields an empty one-frame sequence that never ends, with its frames array
			// shared by every such sequence.
			if (id == -1)
			{
				if (defaultFrames == null)
				{
					defaultFrames = new Object[1][];
					final Object[] frame = new Object[5];
					initFrame(frame, true);
					defaultFrames[0] = frame;
				}
				sequence[0] = defaultFrames;
				sequence[1] = maxIntArray;
				sequence[3] = emptyIntArray;
				sequence[2] = emptyIntArray;
			}
			else
			{
				if (!singleFrame)
					pendingIndex = 0;
				final DataReader dr = Resources.openReader(id);
				final int flags = dr.readUnsignedByte();
				// Clear bit 0 means coordinates are bytes, clear bit 1 means durations are bytes.
				final boolean byteCoords = (flags & 1) == 0;
				final boolean byteDurations = (flags & 2) == 0;
				final int frameCount = dr.readUnsignedByte();
				sequence[1] = new int[frameCount];
				sequence[2] = new int[frameCount];
				// Links exist only for several frames; isLinked checks the count first, so a
				// single-frame sequence never reads slot 3.
				if (frameCount > 1)
					sequence[3] = new int[frameCount];
				sequence[0] = new Object[frameCount][];
				((boolean[])sequence[5])[0] = dr.readBoolean();
				((boolean[])sequence[5])[1] = dr.readBoolean();
				if (byteCoords)
				{
					((int[])sequence[4])[0] = dr.readByte();
					((int[])sequence[4])[1] = dr.readByte();
					((int[])sequence[4])[2] = dr.readUnsignedByte();
					((int[])sequence[4])[3] = dr.readUnsignedByte();
				}
				else
				{
					((int[])sequence[4])[0] = dr.readShort();
					((int[])sequence[4])[1] = dr.readShort();
					((int[])sequence[4])[2] = dr.readShort();
					((int[])sequence[4])[3] = dr.readShort();
				}
				((int[])sequence[4])[5] = dr.readUnsignedByte();
				int i;
				for (i = 0; i < frameCount; ++i)
				{
					// Link 255 means the frame has its own data; any other value indexes the frame
					// whose data it reuses, copied in after all frames are parsed.
					final int link = dr.readUnsignedByte();
					if (frameCount > 1)
						((int[])sequence[3])[i] = link;
					if (!isLinked(sequence, i))
					{
						final Object[][] frames = (Object[][])sequence[0];
						final Object[] frame = new Object[5];
						initFrame(frame, false);
						frames[i] = frame;
					}
				}
				boolean infinite = false;
				int t = 0;
				int d;
				// Start times are a running sum. Example: durations 100, 150, 50 give starts 0,
				// 100, 250 and total 300.
				for (i = 0; i < frameCount; ++i)
				{
					if (byteDurations)
						d = dr.readUnsignedByte();
					else
						d = dr.readShort() & 0xFFFF;
					// a zero duration holds the frame forever
					if (d == 0)
					{
						d = Integer.MAX_VALUE;
						infinite = true;
					}
					((int[])sequence[1])[i] = d;
					((int[])sequence[2])[i] = t;
					t += d;
				}
				if (!infinite)
				{
					// Total = last start + last duration; it is skipped when a zero-duration frame
					// made the sequence endless.
					t = ((int[])sequence[2])[frameCount - 1] + ((int[])sequence[1])[frameCount - 1];
					((int[])sequence[4])[4] = t;
				}
				// Read only to keep the stream position.
				dr.readBoolean();

				for (i = 0; i < frameCount; ++i)
				{
					if (isLinked(sequence, i))
						continue;
					final Object[] frame = ((Object[][])sequence[0])[i];
					if (byteCoords)
					{
						((int[])frame[4])[0] = dr.readUnsignedByte();
						((int[])frame[4])[1] = dr.readUnsignedByte();
					}
					else
					{
						((int[])frame[4])[0] = dr.readShort();
						((int[])frame[4])[1] = dr.readShort();
					}
					final int anchorCount;
					// Anchors are stored as {x, y, w, h, id} so findAnchor can match on index 4.
					if ((anchorCount = dr.readUnsignedByte()) == 0)
						frame[3] = emptyIntMatrix;
					else
					{
						frame[3] = new int[anchorCount][];
						for (int j = 0; j < anchorCount; ++j)
						{
							final int anchorId = dr.readUnsignedByte();
							final int ax;
							final int ay;
							final int aw;
							final int ah;
							if (byteCoords)
							{
								ax = dr.readByte();
								ay = dr.readByte();
								aw = dr.readUnsignedByte();
								ah = dr.readUnsignedByte();
							}
							else
							{
								ax = dr.readShort();
								ay = dr.readShort();
								aw = dr.readShort();
								ah = dr.readShort();
							}
							((int[][])frame[3])[j] = new int[] {ax, ay, aw, ah, anchorId};
						}
					}
					final int opCount;
					if ((opCount = dr.readShort()) == 0)
						frame[0] = emptyOpMatrix;
					else
						frame[0] = new int[opCount][];
					for (int j = 0; j < opCount; ++j)
					{
						int[] op;
						final int opType = dr.readUnsignedByte();
						// Image op: position, a packed byte of scale steps minus one (high nibble)
						// and flip bits (low nibble), then image id and type. Example: packed 0x13
						// gives 2 scale steps, flip 3 and variant (1 << 8) | 3 = 259.
						if (opType == 1)
						{
							op = new int[5];
							if (byteCoords)
							{
								op[1] = dr.readByte();
								op[2] = dr.readByte();
							}
							else
							{
								op[1] = dr.readShort();
								op[2] = dr.readShort();
							}
							final int packed = dr.readUnsignedByte();
							final int scaleSteps = (packed >> 4) + 1;
							final int flip = packed & 0xF;
							final int imageId = dr.readId();
							final int imageType = dr.readUnsignedByte();
							scratchPair[1] = 0;
							int usedFlip = 0;
							// Type 253 images go through ImageUtils.load, so their flip is not
							// part of the cache key.
							if (imageType != 253)
								usedFlip = flip;
							final int variant = scaleSteps - 1 << 8 | usedFlip;
							final int found;
							// Reuses a slot with the same id, type and variant; otherwise takes a
							// freed slot (key -1) or appends one.
							if ((found = findCachedImage(imageId, imageType, variant)) == -1)
							{
								int slot;
								if ((slot = findCachedImage(-1, 0, 0)) == -1)
								{
									// When the vector has filled the parallel arrays, all four
									// double, e.g. 62 to 124.
									if ((slot = imageCache.size()) == cacheKeys.length)
									{
										int[] newKeys = new int[slot << 1];
										byte[] newTypes = new byte[slot << 1];
										short[] newRefs = new short[slot << 1];
										short[] newVariants = new short[slot << 1];
										System.arraycopy(cacheKeys, 0, newKeys, 0, slot);
										System.arraycopy(cacheTypes, 0, newTypes, 0, slot);
										System.arraycopy(cacheRefCounts, 0, newRefs, 0, slot);
										System.arraycopy(cacheVariants, 0, newVariants, 0, slot);
										cacheKeys = newKeys;
										cacheTypes = newTypes;
										cacheRefCounts = newRefs;
										cacheVariants = newVariants;
									}
									// A reused freed slot already has count 0, since evictUnused
									// frees only such slots.
									cacheRefCounts[slot] = 0;
								}
								cacheKeys[slot] = imageId;
								cacheTypes[slot] = (byte)imageType;
								cacheVariants[slot] = (short)variant;
								// A new slot gets a null placeholder so setElementAt below has an
								// index to write.
								if (slot == imageCache.size())
									imageCache.addElement(null);
								// A single-frame load decodes the image at once; otherwise it is
								// queued so processPending can build it later.
								if (singleFrame)
								{
									final Image[] im = encodeImages(imageId, imageType, usedFlip, scaleSteps << 10, -1);
									imageCache.setElementAt(im, slot);
								}
								else
								{
									// queue the image for processPending, keeping the queue sorted by resource id
									if (pendingLoads == null)
										pendingLoads = new int[310];
									// 310 ints hold 62 five-int entries; the array doubles when
									// full.
									int ofs;
									if ((ofs = pendingCount * 5) == pendingLoads.length)
									{
										int[] newEntries = new int[pendingLoads.length << 1];
										System.arraycopy(pendingLoads, 0, newEntries, 0, ofs);
										pendingLoads = newEntries;
									}
									pendingLoads[ofs] = slot;
									pendingLoads[ofs + 1] = imageId;
									pendingLoads[ofs + 2] = imageType;
									pendingLoads[ofs + 3] = usedFlip;
									pendingLoads[ofs + 4] = scaleSteps;
									++pendingCount;
									// Insertion step: the new record swaps five ints with its
									// predecessor while its id is smaller, so ids queued 40 then
									// 20 end as 20, 40.
									while (ofs > 0 && pendingLoads[ofs + 1] < pendingLoads[(ofs + 1) - 5])
									{
										int len = 5;
										int from = ofs;
										int to = ofs - 5;
										while (--len >= 0)
										{
											final int tmp = pendingLoads[from];
											pendingLoads[from] = pendingLoads[to];
											pendingLoads[to] = tmp;
											++from;
											++to;
										}
										ofs -= 5;
									}
								}
								// scratchPair[1] was zeroed above, so op[4] is always 0 for image
								// ops.
								scratchPair[0] = slot;
							}
							else
								scratchPair[0] = found;
							op[3] = scratchPair[0];
							op[4] = scratchPair[1];
						}
						else if (opType == 9)
						{
							op = new int[5];
							if (byteCoords)
							{
								op[1] = dr.readByte();
								op[2] = dr.readByte();
							}
							else
							{
								op[1] = dr.readShort();
								op[2] = dr.readShort();
							}
							// Read only to keep the stream position.
							dr.readUnsignedByte();
							final int spriteId = dr.readId();
							if (spriteKeys == null)
							{
								spriteKeys = new int[62];
								spriteRefCounts = new short[62];
								spriteCache = new Vector(62);
							}
							Animation a = null;
							final int count = spriteCache.size();
							// A cached sprite with the same id is reused through a cloned sequence
							// that shares its durations, ops and images instead of reading the
							// resource again.
							for (int k = 0; k < count; ++k)
							{
								if (spriteId == spriteKeys[k] && spriteCache.elementAt(k) != null)
								{
									final Animation cached = getCachedSprite(k);
									final Object[] seq = cloneSequence(cached.currentSequence);
									a = new Animation(seq);
									break;
								}
							}
							int slot;
							// Finds the first empty slot, or count when every slot is taken, which
							// then appends.
							for (slot = 0; slot < count && spriteCache.elementAt(slot) != null; ++slot)
								;
							if (slot >= spriteKeys.length)
							{
								final int oldLen = spriteKeys.length;
								short[] refCounts = new short[oldLen << 1];
								int[] keys = new int[oldLen << 1];
								System.arraycopy(spriteRefCounts, 0, refCounts, 0, oldLen);
								System.arraycopy(spriteKeys, 0, keys, 0, oldLen);
								spriteRefCounts = refCounts;
								spriteKeys = keys;
							}
							if (slot == count)
								spriteCache.addElement(null);
							if (spriteSentinel == null)
								spriteSentinel = new Object();
							// The sentinel fills the slot before the recursive load, so nested
							// sprite ops loaded inside it cannot claim the same slot.
							if (a == null)
							{
								// reserve the slot while the nested sequence loads
								spriteCache.setElementAt(spriteSentinel, slot);
								final Object[] seq = loadSequences(spriteId, singleFrame);
								a = new Animation(seq);
							}
							// Nested sprites follow their own loop flag and keep leftover time
							// between frames.
							a.setSequence(0, -2, false);
							spriteCache.setElementAt(a, slot);
							spriteKeys[slot] = spriteId;
							// renderAt and adjustRefCounts find the sprite through op[4].
							op[4] = slot;
						}
						else
						{
							// Other ops read a colour id and four values; in byte mode a line
							// (type 4) reads signed endpoints, others read unsigned width and
							// height.
							final int color = dr.readId();
							op = new int[6];
							if (byteCoords)
							{
								op[2] = dr.readByte();
								op[3] = dr.readByte();
								if (opType == 4)
								{
									op[4] = dr.readByte();
									op[5] = dr.readByte();
								}
								else
								{
									op[4] = dr.readUnsignedByte();
									op[5] = dr.readUnsignedByte();
								}
							}
							else
							{
								for (int k = 0; k < 4; ++k)
									op[k + 2] = dr.readShort();
							}
							op[1] = color;
						}
						op[0] = opType;
						((int[][])frame[0])[j] = op;
					}
				}
				// Links are resolved after all own frames exist, so a frame may link to a later
				// one.
				if (frameCount > 1)
					for (i = 0; i < frameCount; ++i)
					{
						final int link = ((int[])sequence[3])[i];
						if (isLinked(sequence, i))
							((Object[][])sequence[0])[i] = ((Object[][])sequence[0])[link];
					}
			}
		}
		catch (IOException e)
		{
			sequence = null;
		}
		return sequence;
	}

	/**
	 * Full load: images are queued for processPending rather than decoded.
	 */
	public static Object[] load(final int id)
	{
		return loadSequences(id, false);
	}

	private static Object[][] loadAll(final int[] ids)
	{
		final Object[][] sequences = new Object[ids.length][];
		for (int i = 0; i < ids.length; ++i)
			sequences[i] = loadSequences(ids[i], false);
		return sequences;
	}

	/**
	 * Returns the images of the first image op in frame 0 of the resource, or null for id -1, a
	 * read failure or a frame without image ops.
	 */
	public static Image[] loadFrames(final int id)
	{
		Image[] frames = null;
		if (id != -1)
		{
			final DataReader dr;
			// a 6-byte resource describes a single image directly
			if ((dr = Resources.openReader(id)).size() == 6)
			{
				try
				{
					final int scaleSteps = (dr.readUnsignedByte() >> 4) + 1;
					frames = encodeImages(dr.readId(), dr.readUnsignedByte(), 0, scaleSteps << 10, -1);
				}
				catch (final IOException e)
				{
				}
			}
			else
			{
				// Taking one reference and then giving it back leaves counts as they were;
				// evictUnused is not called, so the decoded images stay cached until a later
				// release evicts them.
				final Object[] seq = loadSequences(id, true);
				adjustRefCounts(seq, 1);
				// ims has one element, so only the first image op's images are kept while im
				// counts them all.
				final Image[][] ims = new Image[1][];
				final Object[] f = getFrame(seq, 0);
				int im = 0;
				final int len = ims.length;
				final int[][] ops = (int[][])f[0];
				for (int i = 0; i < ops.length; ++i)
				{
					if (ops[i][0] == 1)
					{
						if (im < len)
							ims[im] = getCachedImages(ops[i][3]);
						++im;
					}
				}
				frames = ims[0];
				// Gives back the references taken above once its images are taken.
				unloadFrames(seq);
			}
		}
		return frames;
	}

	public static int getPendingCount()
	{
		return pendingCount;
	}

	// Builds the next queued image; the queue is dropped once all are done.
	public static void processPending()
	{
		// Call only while getPendingCount() is above zero, since the queue array is null
		// otherwise. A slot that already holds images is skipped; scale steps << 10 gives the
		// fixed-point scale, e.g. 2 steps give 2048, double size.
		int i = pendingIndex * 5;
		int slot;
		if (getCachedImages(slot = pendingLoads[i++]) == null)
		{
			Image[] img = encodeImages(pendingLoads[i++], pendingLoads[i++], pendingLoads[i++], pendingLoads[i] << 10, -1);
			imageCache.setElementAt(img, slot);
		}
		if (++pendingIndex == pendingCount)
		{
			pendingLoads = null;
			pendingIndex = 0;
			pendingCount = 0;
		}
	}

	// Builds an uncompressed PNG in memory from a raw image resource and decodes it.
	private static Image[] encodeImages(final int id, final int type, final int flipFlags, final int scale, final int pixelSize)
	{
		// The first two bytes give the width big-endian. Indexed types have a 10-byte header and
		// one byte per pixel; 254 (RGB, 3 bytes) and 255 (RGBA, 4 bytes) have a 2-byte header.
		if (type == 253)
		{
			final Image[] images = new Image[1];
			ImageUtils.load(images, id);
			return images;
		}
		final byte[] data;
		final int srcWidth = ((data = Resources.readBytes(id))[0] << 8) | (data[1] & 0xFF);
		int[] pal = null;
		int palType;
		int headerLen;
		int srcHeight;
		if (type != 254 && type != 255)
		{
			headerLen = 10;
			// Example: width 16 with 266 bytes gives (266 - 10) / 16 = 16 rows.
			srcHeight = (data.length - 10) / srcWidth;
			pal = palettes[type];
			palType = -1;
		}
		else
		{
			palType = type;
			headerLen = 2;
			// rows counts width-sized byte runs; dividing by bytes per pixel gives height, e.g.
			// type 254, width 8, 194 bytes: 192 / 8 = 24, so 8 rows.
			final int rows = (data.length - 2) / srcWidth;
			if (type == 254)
				srcHeight = rows / 3;
			else
				srcHeight = rows >> 2;
		}
		final boolean flipX = (flipFlags & 1) != 0;
		final boolean flipY = (flipFlags & 2) != 0;
		final boolean rawIndex = palType == -1 && headerLen != 0;
		int outBpp = 4;
		int srcBpp = 4;
		int paletteBlockSize = 0;
		// Indexed output is one byte per pixel with colour type 3 and PLTE and tRNS chunks; every
		// other type becomes 4-byte RGBA, colour type 6.
		if (palType == -1)
		{
			outBpp = 1;
			srcBpp = 1;
			// PLTE entries and crc plus the whole one-entry tRNS chunk
			paletteBlockSize = 3 * pal.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
		}
		else if (palType == 254)
			srcBpp = 3;
		int ws;
		// scale is fixed point over 1024 and each side is at least 1, e.g. width 10 at 2048
		// becomes 20.
		final int targetWidth = (ws = srcWidth * scale >> 10) > 0 ? ws : 1;
		final int targetHeight = (ws = srcHeight * scale >> 10) > 0 ? ws : 1;
		// largest stored deflate block that holds whole scanlines
		final int maxBlock = 65531 - 65531 % (targetWidth * outBpp + 1);
		// One filter byte per row, e.g. 20x20 RGBA gives 1600 + 20 = 1620 bytes.
		final int rawSize = targetWidth * targetHeight * outBpp + targetHeight;
		// Rounds up: 1620 bytes fit one block. Width 100 indexed gives rows of 101 bytes and
		// maxBlock 65531 - 83 = 65448.
		final int blockCount = (rawSize - 1) / maxBlock + 1;
		// IDAT data = raw bytes + 2 zlib header + 4 Adler-32 + 5 header bytes per stored block.
		final int idatLen = rawSize + 6 + blockCount * 5;
		// 57 covers the 8-byte signature, the 25-byte IHDR chunk, IDAT's length, type and crc (12)
		// and the 12-byte IEND chunk.
		final byte[] img = new byte[idatLen + 57 + paletteBlockSize];
		int imgp = 0;
		// Standard PNG signature.
		img[imgp++] = (byte)137;
		img[imgp++] = 80;
		img[imgp++] = 78;
		img[imgp++] = 71;
		img[imgp++] = 13;
		img[imgp++] = 10;
		img[imgp++] = 26;
		img[imgp++] = 10;
		// IHDR: length 13, type, 32-bit width and height of which only the low 16 bits are
		// written, bit depth 8, colour type, then compression, filter and interlace 0.
		img[imgp++] = 0;
		img[imgp++] = 0;
		img[imgp++] = 0;
		img[imgp++] = 13;
		img[imgp++] = 73;
		img[imgp++] = 72;
		img[imgp++] = 68;
		img[imgp++] = 82;
		img[imgp++] = 0;
		img[imgp++] = 0;
		img[imgp++] = (byte)(targetWidth >> 8);
		img[imgp++] = (byte)targetWidth;
		img[imgp++] = 0;
		img[imgp++] = 0;
		img[imgp++] = (byte)(targetHeight >> 8);
		img[imgp++] = (byte)targetHeight;
		img[imgp++] = 8;
		img[imgp++] = (byte)(palType == -1 ? 3 : 6);
		img[imgp++] = 0;
		img[imgp++] = 0;
		img[imgp++] = 0;
		// CRC covers the chunk type and its 13 data bytes, 17 bytes from offset 12.
		int crc = crc32(img, 12, 17);
		img[imgp++] = (byte)(crc >> 24);
		img[imgp++] = (byte)(crc >> 16);
		img[imgp++] = (byte)(crc >> 8);
		img[imgp++] = (byte)crc;
		if (palType == -1)
		{
			// PLTE takes each palette colour's RGB bytes.
			final int size = pal.length * 3;
			img[imgp++] = 0;
			img[imgp++] = 0;
			img[imgp++] = (byte)(size >> 8);
			img[imgp++] = (byte)size;
			img[imgp++] = (byte)80;
			img[imgp++] = (byte)76;
			img[imgp++] = (byte)84;
			img[imgp++] = (byte)69;
			for (ws = 0; ws < pal.length; ++ws)
			{
				img[imgp++] = (byte)(pal[ws] >> 16);
				img[imgp++] = (byte)(pal[ws] >> 8);
				img[imgp++] = (byte)pal[ws];
			}
			ws = crc32(img, imgp - size - 4, size + 4);
			img[imgp++] = (byte)(ws >> 24);
			img[imgp++] = (byte)(ws >>> 16);
			img[imgp++] = (byte)(ws >>> 8);
			img[imgp++] = (byte)ws;
			// tRNS with a single 0 byte makes palette index 0 fully transparent, matching
			// loadPalettes clearing entry 0.
			img[imgp++] = (byte)0;
			img[imgp++] = (byte)0;
			img[imgp++] = (byte)0;
			img[imgp++] = (byte)1;
			img[imgp++] = (byte)'t';
			img[imgp++] = (byte)'R';
			img[imgp++] = (byte)'N';
			img[imgp++] = (byte)'S';
			img[imgp++] = 0;
			ws = crc32(img, imgp - 5, 5);
			img[imgp++] = (byte)(ws >> 24);
			img[imgp++] = (byte)(ws >>> 16);
			img[imgp++] = (byte)(ws >>> 8);
			img[imgp++] = (byte)ws;
		}
		img[imgp++] = (byte)(idatLen >> 24);
		img[imgp++] = (byte)(idatLen >> 16);
		img[imgp++] = (byte)(idatLen >> 8);
		img[imgp++] = (byte)idatLen;
		final int chunkStart = imgp;
		img[imgp++] = (byte)73;
		img[imgp++] = (byte)68;
		img[imgp++] = (byte)65;
		img[imgp++] = (byte)84;
		// zlib header bytes for deflate with a 32K window, no dictionary and a valid check value.
		img[imgp++] = (byte)120;
		img[imgp++] = (byte)1;
		int adler = 1;
		int blockLen = maxBlock;
		int row = 0;
		// When true, pixels are copied unchanged and the per-block Adler loop is skipped.
		final boolean canFastBlit = scale == 1024 && flipFlags == 0 && rawIndex;
		final int rowBytes = outBpp * targetWidth;
		for (int block = 0; block < blockCount; ++block)
		{
			// Other blocks keep header byte 0 (stored, not final). Example: rawSize 130000 with
			// maxBlock 65448 gives 2 blocks, the last (129999 % 65448) + 1 = 64552 bytes.
			if (block == blockCount - 1)
			{
				// final-block flag
				img[imgp] = 1;
				blockLen = (rawSize - 1) % maxBlock + 1;
			}
			imgp++;
			img[imgp++] = (byte)blockLen;
			img[imgp++] = (byte)(blockLen >> 8);
			// Deflate stores LEN and its one's complement, both little-endian.
			final int nlen = blockLen ^ 0xFFFF;
			img[imgp++] = (byte)nlen;
			img[imgp++] = (byte)(nlen >> 8);
			// maxBlock is a multiple of a full row plus its filter byte, so a row never spans two
			// blocks.
			for (int written = 0; row < targetHeight && written < blockLen; written += rowBytes, ++row)
			{
				written++;
				// filter byte, left at 0
				imgp++;
				// Nearest-neighbour mapping: source = target * 1024 / scale, so at 2048 output row
				// 5 reads source row 2.
				int sourceY = flipY ? targetHeight - row - 1 : row;
				if (scale != 1024)
					sourceY = (sourceY << 10) / scale;
				final int rowStart = sourceY * (srcWidth * srcBpp) + headerLen;
				// Unscaled indexed rows copy bytes straight, reversed when flipX; targetWidth
				// equals srcWidth here.
				if (palType == -1 && scale == 1024)
				{
					if (flipX)
					{
						int src = rowStart + targetWidth - 1;
						for (int n = targetWidth; --n >= 0; )
							img[imgp++] = data[src--];
					}
					else
					{
						int src = rowStart;
						for (int n = targetWidth; --n >= 0; )
							img[imgp++] = data[src++];
					}
				}
				else
					for (int x = 0; x < targetWidth; ++x)
					{
						int sourceX = flipX ? targetWidth - x - 1 : x;
						if (scale != 1024)
							sourceX = (sourceX << 10) / scale;
						int src = rowStart + sourceX * srcBpp;
						img[imgp++] = data[src];
						if (palType != -1)
						{
							img[imgp++] = data[++src];
							img[imgp++] = data[++src];
							// RGB sources get alpha -1, fully opaque.
							img[imgp++] = palType == 255 ? data[++src] : (byte)-1;
						}
					}
			}
			// Adler-32 modulo 65521 continues across blocks over the filter and pixel bytes just
			// written.
			if (!canFastBlit)
			{
				// Adler-32 over the block just written
				int upper = adler >>> 16;
				int lower = adler & 0xFFFF;
				for (int k = imgp - blockLen; k < imgp; ++k)
				{
					lower = (lower + (img[k] & 0xFF)) % 65521;
					upper = (upper + lower) % 65521;
				}
				adler = (upper << 16) + lower;
			}
		}
		if (canFastBlit)
		{
			// unchanged pixels: the resource already holds the Adler-32 and the IDAT crc
			img[imgp++] = data[2];
			img[imgp++] = data[3];
			img[imgp++] = data[4];
			img[imgp++] = data[5];
			img[imgp++] = data[6];
			img[imgp++] = data[7];
			img[imgp++] = data[8];
			img[imgp] = data[9];
		}
		else
		{
			img[imgp++] = (byte)(adler >> 24);
			img[imgp++] = (byte)(adler >>> 16);
			img[imgp++] = (byte)(adler >>> 8);
			img[imgp++] = (byte)adler;
			crc = crc32(img, chunkStart, imgp - chunkStart);
			img[imgp++] = (byte)(crc >> 24);
			img[imgp++] = (byte)(crc >>> 16);
			img[imgp++] = (byte)(crc >>> 8);
			img[imgp] = (byte)crc;
		}
		// Steps past the last CRC byte and the four zero bytes of IEND's length, which the new
		// array already holds.
		imgp += 5;
		img[imgp++] = 73;
		img[imgp++] = 69;
		img[imgp++] = 78;
		img[imgp++] = 68;
		// IEND has no data, so its CRC is a fixed value.
		img[imgp++] = -82;
		img[imgp++] = 66;
		img[imgp++] = 96;
		img[imgp] = -126;
		final Image[] images = new Image[1];
		ImageUtils.fill(images, Image.createImage(img, 0, img.length));
		return images;
	}

	// Adds delta to the reference counts of the images and sprites a sequence uses.
	private static void adjustRefCounts(final Object[] seq, final int delta)
	{
		if (seq != null)
		{
			// Linked frames are skipped so shared frame data is counted once. Image counts stop at
			// zero; a sprite reaching zero is released, which in turn releases its own images.
			for (int i = ((Object[][])seq[0]).length; --i >= 0; )
				if (!isLinked(seq, i))
				{
					final int[][] ops = (int[][])getFrame(seq, i)[0];
					for (int j = ops.length; --j >= 0; )
					{
						final int type;
						if ((type = ops[j][0]) == 1)
						{
							int ref = cacheRefCounts[ops[j][3]] + delta;
							if (ref < 0)
								ref = 0;
							cacheRefCounts[ops[j][3]] = (short)ref;
						}
						else if (type == 9)
						{
							final int slot = ops[j][4];
							spriteRefCounts[slot] += delta;
							if (spriteRefCounts[slot] <= 0)
							{
								spriteRefCounts[slot] = 0;
								final Animation a;
								if ((a = getCachedSprite(slot)) != null)
								{
									a.release();
									spriteCache.setElementAt(null, slot);
								}
							}
						}
					}
				}
		}
	}

	// Scan image cache for matching key; key -1 finds a free slot.
	private static int findCachedImage(final int key, final int type, final int variant)
	{
		// Scans from the end, so the highest matching slot wins; key -1 matches any type and
		// variant.
		final int count = imageCache.size();
		for (int i = count; --i >= 0; )
			if (cacheKeys[i] == key && (key == -1 || type == (cacheTypes[i] & 0xFF) && variant == cacheVariants[i]))
				return i;
		return -1;
	}

	/**
	 * Standard CRC-32 with the reflected polynomial 0xEDB88320, as PNG chunks use: a table built
	 * on first use, start value all ones and a final complement.
	 */
	private static int crc32(final byte[] buf, int start, final int len)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int i = 0; i < 256; ++i)
			{
				int c = i;
				for (int j = 0; j < 8; ++j)
				{
					if ((c & 1) != 0)
						c = 0xEDB88320 ^ (c >>> 1);
					else
						c >>>= 1;
					crcTable[i] = c;
				}
			}
		}
		int crc = -1;
		final int end = start + len;
		while (start < end)
			crc = crcTable[(crc ^ buf[start++]) & 0xFF] ^ (crc >>> 8);
		return ~crc;
	}

	/**
	 * Frees images with no references and marks their keys -1 for reuse; pending slots still
	 * holding null keep their keys.
	 */
	private static void evictUnused()
	{
		for (int i = imageCache.size(); --i >= 0; )
		{
			if (cacheRefCounts[i] == 0 && getCachedImages(i) != null)
			{
				imageCache.setElementAt(null, i);
				cacheKeys[i] = -1;
			}
		}
	}

	private static Image[] getCachedImages(final int index)
	{
		return (Image[])imageCache.elementAt(index);
	}

	private static Animation getCachedSprite(final int index)
	{
		return (Animation)spriteCache.elementAt(index);
	}

	/**
	 * New top-level and frame arrays, while durations, start times, links, ops and anchors are
	 * shared with the source, so a new Animation over the copy counts the same image slots again.
	 * Frame slot 1 entries are rebuilt with duplicated Animations.
	 */
	private static Object[] cloneSequence(final Object[] seq)
	{
		final Object[] copy = new Object[6];
		copy[4] = new int[6];
		copy[5] = new boolean[3];
		((int[])copy[4])[4] = Integer.MAX_VALUE;
		((boolean[])copy[5])[2] = true;
		copy[1] = ((int[])seq[1]);
		copy[2] = ((int[])seq[2]);
		copy[3] = ((int[])seq[3]);
		((boolean[])copy[5])[0] = ((boolean[])seq[5])[0];
		((int[])copy[4])[4] = ((int[])seq[4])[4];
		((boolean[])copy[5])[1] = ((boolean[])seq[5])[1];
		((int[])copy[4])[0] = ((int[])seq[4])[0];
		((int[])copy[4])[1] = ((int[])seq[4])[1];
		((int[])copy[4])[2] = ((int[])seq[4])[2];
		((int[])copy[4])[3] = ((int[])seq[4])[3];
		((int[])copy[4])[5] = ((int[])seq[4])[5];
		((boolean[])copy[5])[2] = ((boolean[])seq[5])[2];
		final int len = ((Object[][])seq[0]).length;
		copy[0] = new Object[len][];
		for (int i = 0; i < len; ++i)
		{
			if (!isLinked(seq, i))
			{
				final Object[] source = ((Object[][])seq[0])[i];
				final Object[] frame = new Object[5];
				frame[4] = new int[2];
				frame[2] = ((Image[])source[2]);
				frame[0] = ((int[][])source[0]);
				frame[3] = ((int[][])source[3]);
				((int[])frame[4])[0] = ((int[])source[4])[0];
				((int[])frame[4])[1] = ((int[])source[4])[1];
				if ((Object[][])source[1] != null)
				{
					int nsubs = 0;
					for (int c = 0; c < ((Object[][])source[1]).length; ++c)
						if (((Object[][])source[1])[c] != null)
							++nsubs;
					frame[1] = new Object[nsubs][];
					for (int j = 0; j < nsubs; ++j)
					{
						final Object[] srcSub = ((Object[][])source[1])[j];
						final Object[] sub = new Object[4];
						sub[2] = new int[20];
						sub[3] = new boolean[5];
						((boolean[])sub[3])[0] = true;
						((boolean[])sub[3])[1] = true;
						((boolean[])sub[3])[4] = true;
						int k = ((Object[][])srcSub[0]).length;
						sub[0] = new Object[k][];
						while (--k >= 0)
							((Object[][])sub[0])[k] = new Object[0];
						sub[1] = new Animation[((Animation[])srcSub[1]).length];
						for (int c = 0; c < ((Animation[])srcSub[1]).length; ++c)
							((Animation[])sub[1])[c] = ((Animation[])srcSub[1])[c].duplicate();
						((int[])sub[2])[0] = ((int[])srcSub[2])[0];
						((int[])sub[2])[1] = ((int[])srcSub[2])[1];
						((int[])sub[2])[2] = ((int[])srcSub[2])[2];
						((int[])sub[2])[3] = ((int[])srcSub[2])[3];
						((int[])sub[2])[4] = ((int[])srcSub[2])[4];
						((int[])sub[2])[5] = ((int[])srcSub[2])[5];
						((int[])sub[2])[6] = ((int[])srcSub[2])[6];
						((boolean[])sub[3])[0] = ((boolean[])srcSub[3])[0];
						((boolean[])sub[3])[1] = ((boolean[])srcSub[3])[1];
						((boolean[])sub[3])[2] = ((boolean[])srcSub[3])[2];
						((boolean[])sub[3])[3] = ((boolean[])srcSub[3])[3];
						((boolean[])sub[3])[4] = ((boolean[])srcSub[3])[4];
						((int[])sub[2])[7] = ((int[])srcSub[2])[7];
						((int[])sub[2])[8] = ((int[])srcSub[2])[8];
						((int[])sub[2])[9] = ((int[])srcSub[2])[9];
						((int[])sub[2])[10] = ((int[])srcSub[2])[10];
						((int[])sub[2])[11] = ((int[])srcSub[2])[11];
						((int[])sub[2])[12] = ((int[])srcSub[2])[12];
						((int[])sub[2])[13] = ((int[])srcSub[2])[13];
						((int[])sub[2])[14] = ((int[])srcSub[2])[14];
						((int[])sub[2])[15] = ((int[])srcSub[2])[15];
						((int[])sub[2])[16] = ((int[])srcSub[2])[16];
						((int[])sub[2])[17] = ((int[])srcSub[2])[17];
						((int[])sub[2])[18] = ((int[])srcSub[2])[18];
						((int[])sub[2])[19] = ((int[])srcSub[2])[19];
						((Object[][])frame[1])[j] = sub;
					}
				}
				((Object[][])copy[0])[i] = frame;
			}
		}
		// Links are redone so linked frames point into the copy.
		if (len > 1)
		{
			for (int i = 0; i < len; ++i)
			{
				final int link = ((int[])seq[3])[i];
				if (isLinked(seq, i))
					((Object[][])copy[0])[i] = ((Object[][])copy[0])[link];
			}
		}
		return copy;
	}

	private static int offsetXOf(final Object[] seq)
	{
		return ((int[])seq[4])[0];
	}

	private static int offsetYOf(final Object[] seq)
	{
		return ((int[])seq[4])[1];
	}

	private static int widthOf(final Object[] seq)
	{
		return ((int[])seq[4])[2];
	}

	private static int heightOf(final Object[] seq)
	{
		return ((int[])seq[4])[3];
	}

	/**
	 * Integer.MAX_VALUE when any frame has a zero duration.
	 */
	private static int durationOf(final Object[] seq)
	{
		return ((int[])seq[4])[4];
	}

	private static int getFrameDuration(final Object[] seq, final int index)
	{
		return ((int[])seq[1])[index];
	}

	public final static Object[] getFrame(final Object[] seq, final int index)
	{
		return ((Object[][])seq[0])[index];
	}

	// a frame whose link is not 255 reuses another frame's data
	private static boolean isLinked(final Object[] sequence, final int index)
	{
		// A single-frame sequence is never linked, so its null link array is never read.
		return ((Object[][])sequence[0]).length > 1 && ((int[])sequence[3])[index] != 255;
	}

	/**
	 * Clears frame slot 2 in every frame and decrements the counts; eviction is left to the
	 * caller's evictUnused.
	 */
	private static void unloadFrames(final Object[] seq)
	{
		for (int i = ((Object[][])seq[0]).length; --i >= 0; )
		{
			Object[] f;
			if ((Image[])(f = ((Object[][])seq[0])[i])[2] != null)
				f[2] = null;
		}
		adjustRefCounts(seq, -1);
	}

	/**
	 * Frames built with empty false have slots 0 and 3 filled by the loader; slot 1 stays null.
	 */
	private static void initFrame(final Object[] frame, final boolean empty)
	{
		frame[4] = new int[2];
		if (empty)
		{
			frame[3] = emptyIntMatrix;
			frame[1] = emptyObjectMatrix;
			frame[0] = emptyOpMatrix;
		}
	}

	/**
	 * Searching backwards returns the last anchor with that id, or null.
	 */
	public final static int[] findAnchor(final Object[] frame, final int id)
	{
		for (int i = ((int[][])frame[3]).length; --i >= 0; )
			if (((int[][])frame[3])[i][4] == id)
				return ((int[][])frame[3])[i];
		return null;
	}

	// Message box layout: [0] wrapped lines, [1] width, height, top, state, progress, elapsed,
	// [2] lines shown, [3] text panel.
	public static void initMessageBox(final Object[] messageBox, final int width, final int height, final int layout, final int initialTime, final int textId, final String[] params)
	{
		// Starts in state 1 with progress 0; top is (screen height - height) >> 1, e.g. 320 and
		// 100 give 110.
		messageBox[1] = new int[6];
		messageBox[2] = new boolean[1];
		((int[])messageBox[1])[0] = width;
		((int[])messageBox[1])[1] = height;
		((int[])messageBox[1])[4] = 0;
		((int[])messageBox[1])[3] = 1;
		messageBox[3] = null;
		((boolean[])messageBox[2])[0] = false;
		((int[])messageBox[1])[2] = Resources.getScreenHeight() - ((int[])messageBox[1])[1] >> 1;
		final Object[] panel = new Object[24];
		Resources.initPanel(panel);
		messageBox[3] = panel;
		Resources.setTextStyle((Object[])messageBox[3], 1, 4, 3);
		Resources.setAlignment((Object[])messageBox[3], 2);
		Resources.setFont((Object[])messageBox[3], Resources.fontColor, Resources.font, null);
		// textId -1 leaves the text empty.
		String text = "";
		if (textId != -1)
		{
			if (params != null)
				text = Resources.format(Resources.getText(textId), params);
			else
				text = Resources.getText(textId);
		}
		Resources.addText((Object[])messageBox[3], 0, 1, text, -1);
		// Height -1 measures the laid-out text, capped at 90% of the screen, and centres the box
		// for it.
		if (height == -1)
		{
			final int h = Resources.layoutText((Object[])messageBox[3], width, Resources.getScreenHeight() * 90 / 100);
			Resources.setBounds((Object[])messageBox[3], width, h, false);
			((int[])messageBox[1])[1] = h;
			((int[])messageBox[1])[2] = Resources.getScreenHeight() - h >> 1;
		}
		else
			Resources.setBounds((Object[])messageBox[3], width, height, false);
		Resources.finishPanel((Object[])messageBox[3]);
	}

	/**
	 * Turns on the extra lines and wraps text 81 to 200 wide, matching the 200-wide band
	 * drawMessageBox centres on screen.
	 */
	public final static void openMessage(final Object[] messageBox)
	{
		((boolean[])messageBox[2])[0] = true;
		messageBox[0] = Resources.wrapText(Resources.getText(81), Resources.font, 200);
	}

	public final static void drawMessageBox(final Object[] messageBox, final Graphics g)
	{
		final int screenWidth = Resources.getScreenWidth();
		Resources.getScreenHeight();
		// Nothing is drawn until progress reaches 75.
		if (((int[])messageBox[1])[4] < 75)
		{
			return;
		}
		final int screenWidth2 = Resources.getScreenWidth();
		Resources.getScreenHeight();
		// With progress at least 75, width times progress is not below width for an ordinary
		// positive width, so the box is drawn full size.
		final int rectangleWidth = Math.min(((int[])messageBox[1])[0], ((int[])messageBox[1])[0] * Math.abs(((int[])messageBox[1])[4]));
		final int rectangleHeight = Math.min(((int[])messageBox[1])[1], ((int[])messageBox[1])[1] * Math.abs(((int[])messageBox[1])[4]));
		final int left = (screenWidth2 >> 1) - (rectangleWidth >> 1);
		final int top = ((int[])messageBox[1])[2];
		g.setColor(0);
		g.fillRect(left, top, rectangleWidth, rectangleHeight);
		g.setColor(0);
		g.drawRect(left - 1, top - 1, rectangleWidth + 1, rectangleHeight + 1);
		// The text panel is drawn only in state 2.
		if (messageBox[3] != null && ((int[])messageBox[1])[3] == 2)
			Resources.drawPanel((Object[])messageBox[3], g, screenWidth / 2 - ((int[])messageBox[1])[0] / 2, ((int[])messageBox[1])[2]);
		if (((boolean[])messageBox[2])[0] && ((int[])messageBox[1])[3] == 2)
		{
			final String[] lines = (String[])messageBox[0];
			final Object[] font = Resources.font;
			final int centerX = (Resources.getScreenWidth() >> 1) - 100;
			final int centerY = ((int[])messageBox[1])[2] + (((int[])messageBox[1])[1] >> 1) - Resources.getLineHeight(Resources.font);
			// Lines are centred in a 25-unit band, e.g. line height 12 and one line give (25 - 12)
			// >> 1 = 6.
			final int firstY = centerY + (25 - Resources.getLineHeight(font) * lines.length >> 1);
			for (int i = 0; i < lines.length; ++i)
			{
				final int lineY = firstY + i * Resources.getLineHeight(font);
				Resources.drawText(g, lines[i], font, centerX, lineY, 200, 25, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * State 1 raises progress by delta up to 300, then shows; state 2 adds to elapsed and the
	 * panel; state 3 lowers progress to 0, then closes. Example: progress 280, delta 40 gives 300,
	 * state 2.
	 */
	public final static void updateMessageBox(final Object[] messageBox, final int delta)
	{
		switch (((int[])messageBox[1])[3])
		{
			case 1:
				((int[])messageBox[1])[4] = Math.min(((int[])messageBox[1])[4] + delta, 300);
				if (((int[])messageBox[1])[4] == 300)
					setState(messageBox, 2);
				break;
			case 2:
				((int[])messageBox[1])[5] = ((int[])messageBox[1])[5] + delta;
				if (messageBox[3] != null)
					Resources.advancePanel((Object[])messageBox[3], delta);
				break;
			case 3:
				((int[])messageBox[1])[4] = Math.max(((int[])messageBox[1])[4] - delta, 0);
				if (((int[])messageBox[1])[4] == 0)
					setState(messageBox, 0);
				break;
		}
	}

	/**
	 * Works only in state 2. For events 0 and 1, a KEY_NUM5 action closes on event 0 and is
	 * ignored on event 1, while other keys go to the panel; event 3 with key 1 or 15 closes.
	 */
	public final static void handleKey(final Object[] messageBox, final int key, final int keyEvent)
	{
		if (((int[])messageBox[1])[3] != 2)
			return;
		if (keyEvent == 0 || keyEvent == 1)
		{
			switch (Resources.getKeyAction(key))
			{
				case Canvas.KEY_NUM5:
					if (keyEvent == 0)
						break;
					return;
				default:
					if (messageBox[3] != null)
						Resources.handleKey((Object[])messageBox[3], key, keyEvent);
					return;
			}
		}
		else if ((keyEvent != 3 || key != 1) && (keyEvent != 3 || key != 15))
			return;
		setState(messageBox, 3);
	}

	/**
	 * Entering state 2 forces progress to 300 so the box is drawn full size at once.
	 */
	private static void setState(final Object[] messageBox, final int state)
	{
		if (state == 2)
			((int[])messageBox[1])[4] = 300;
		((int[])messageBox[1])[3] = state;
	}

	public final static int getState(final Object[] messageBox)
	{
		return ((int[])messageBox[1])[3];
	}
}

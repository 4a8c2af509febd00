/*
 * Loads animated sprite models from binary resources, times their playback in 10-bit fixed point
 * and draws them through the shared Canvas; a separate set of static helpers runs a bordered
 * dialog box. A model is an Object[7] whose slot 0 holds per-frame Object[6] records of draw
 * commands, boxes and emitters. A Frame instance holds one model, or several that setSequence
 * chooses between, plus its playback position. Decoded images live in the static entries table and
 * nested sprites in the static instances table; both are shared by all Frames and counted through
 * adjustImageRefs when a Frame takes or drops a model. Images requested by non-root loads stay
 * null in entries until processPending decodes them, and raw pixel data is turned into PNG bytes
 * in memory for Image.createImage. The dialog helpers keep all their state in a caller-owned
 * Object[] and expect initDialog first, then updateDialog and paintDialog each tick.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame {
    /**
     * A single zero, shared by every default (id -1) model as both its start-time table and its
     * alias table.
     */
    private static int[] placeholderInts;
    /**
     * The only frame delay of the default model. It is Integer.MAX_VALUE, so advance never steps
     * past that frame.
     */
    private static int[] maxDelays;
    /**
     * The one empty frame shared by every model loaded with id -1, built on first use.
     */
    private static Object[][] defaultFrames;
    /**
     * Shared zero-length boxes, emitters and commands arrays for frames that have none, so empty
     * frames allocate nothing of their own.
     */
    private static int[][] emptyBoxes;
    private static Object[][] emptyEmitters;
    private static int[][] emptyCommands;
    /**
     * The models this Frame switches between when it was built from more than one; null otherwise,
     * and then model is the only one.
     */
    private Object[][] sequences;
    /**
     * The model now playing. Slots: 0 frames, 1 delays, 2 start times, 3 alias table, 4 ten ints
     * of geometry and total duration, 5 six tracks, 6 flags.
     */
    private Object[] model;
    /**
     * Index into model slot 0 of the frame being shown.
     */
    private int frameIndex;
    /**
     * Time spent in the current frame, in milliseconds shifted left by fixedShift; advance keeps
     * it non-negative.
     */
    private int frameTime;
    /**
     * When true, advance steps at most one frame per call and drops the leftover time.
     */
    private boolean ignoreTiming;
    /**
     * -2 takes looping from model flag 0, -1 loops forever, and a positive value is a number of
     * plays; setFrame reapplies it.
     */
    private int playMode;
    /**
     * Plays remaining: -1 endless, 0 finished and parked on the last frame, positive and
     * decreasing each time the last frame ends.
     */
    private int repeatsLeft;
    /**
     * Global switch for the per-frame buffers kept in frame slot 3; when it is false, every
     * buffered draw borrows from the pool instead.
     */
    private static boolean cachingEnabled;
    /**
     * Pool buffers lent out for the draw in progress; created together with freeBuffers on first
     * use.
     */
    private static Vector activeBuffers;
    /**
     * Returned pool buffers, reused by later draws when they are large enough.
     */
    private static Vector freeBuffers;
    private static int fixedShift;
    private static int fixedOne;
    /**
     * Static initialisation has run before any instance exists, so this starts at fixedOne, normal
     * speed.
     */
    private int speedScale = fixedOne;
    /**
     * Number of times playback wrapped back to frame 0 since the last setFrame. drawAt multiplies
     * it by the total duration to give nested instances and emitters a time that keeps growing
     * across loops.
     */
    private int loopCount;
    /**
     * CRC-32 lookup table for PNG chunk checksums, built on the first crc32 call.
     */
    private static int[] crcTable;
    /**
     * Image loads queued by non-root loading, five ints per record: entry slot, resource id,
     * format, baked flip bits, scale factor. Records are kept sorted by resource id.
     */
    private static int[] pendingQueue;
    /**
     * Number of queued records; it drops back to 0 once processPending handles the last one.
     */
    private static int pendingCount;
    /**
     * Next record processPending will handle.
     */
    private static int pendingIndex;
    /**
     * Decoded image entries by slot. A slot is null while its load is pending or after
     * pruneEntries has dropped it.
     */
    private static Vector entries;
    /**
     * Per-slot count of image commands in owned models that use the slot; pruneEntries drops
     * loaded slots whose count is zero.
     */
    private static short[] entryUsage;
    /**
     * Resource id of each slot, or -1 once pruned, which lets findEntry(-1, ...) hand the slot out
     * again.
     */
    private static int[] entryIds;
    /**
     * Format byte of each slot, compared unsigned by findEntry.
     */
    private static byte[] entryFormats;
    /**
     * Per slot, (scale factor minus one) << 8 | baked flip bits, so the same resource at another
     * scale or baked flip gets a slot of its own.
     */
    private static short[] entryKeys;
    /**
     * ARGB palettes from loadPalettes, indexed by image format; entry 0 of each is fully
     * transparent.
     */
    private static int[][] palettes;
    /**
     * Nested sprite Frames by slot, used by op 9 and op 10 commands; null marks a free slot.
     */
    private static Vector instances;
    /**
     * Per-slot reference count; reaching zero disposes the instance and frees its slot.
     */
    private static short[] instanceRefs;
    /**
     * Resource id each instance slot was loaded from, so acquireInstance can share an already
     * loaded sprite.
     */
    private static int[] instanceIds;
    // marks an instance slot as taken while its sprite is still loading
    private static Object instancePlaceholder;
    /**
     * Two-int holder for the entry slot and the command flip bits while an image command is
     * parsed.
     */
    private static int[] scratch;
    /**
     * Nine dialog border resources. In paintDialog, indexes 0 to 7 are edges and corners and 8 is
     * the tiled background.
     */
    private static int[] borderFrameIds;

    /**
     * Loads the resource as a non-root model, so images not yet in the table are queued for
     * processPending rather than decoded.
     */
    public Frame(int index) {
        this(loadSpriteData(index, false));
    }

    /**
     * Each id becomes one model; a single id is unwrapped into a plain model by the array
     * constructor.
     */
    public Frame(int[] indices) {
        this(loadSprites(indices));
    }

    public Frame(Object[][] sequences) {
        // A one-element array is unwrapped so sequences stays null for single models; mode -2
        // takes looping from the model.
        if (sequences.length == 1) {
            setSource(null, sequences[0], -2);
        } else {
            setSource(sequences, null, -2);
        }
    }

    public Frame(Object[] model) {
        setSource(null, model, -2);
    }

    private Frame(Object[][] sequences, boolean looping) {
        if (sequences.length == 1) {
            // looping selects endless play (-1); otherwise the Frame plays once.
            setSource(null, sequences[0], looping ? -1 : 1);
        } else {
            setSource(sequences, null, looping ? -1 : 1);
        }
    }

    public Frame(Object[] model, boolean looping) {
        setSource(null, model, looping ? -1 : 1);
    }

    /**
     * Leaves model and sequences null, so getSequenceCount reports 0 until data is given through
     * another path.
     */
    public Frame() {
    }

    /**
     * A new Frame over the same model data, restarted. Modes -2 and -1 and any positive repeat
     * count carry over.
     */
    public final Frame copy() {
        // Mode -2 is rebuilt by the constructor that derives looping from the model.
        if (this.playMode == -2) {
            return sequences == null ? new Frame(model) : new Frame(sequences);
        }
        // Other modes build the copy with endless or single play; setSequence then reapplies the
        // exact mode, so a repeat count such as 3 survives.
        Frame copy = sequences == null ? new Frame(model, playMode == -1) : new Frame(sequences, playMode == -1);
        copy.setSequence(0, playMode, true);
        return copy;
    }

    private void setSource(Object[][] sequences, Object[] model, int mode) {
        // The old data is released before the new data is counted. Only the dispose branch prunes,
        // so the single-model branch leaves zero-count images in the table until a later prune.
        if (this.sequences != null) {
            dispose();
        } else if (this.model != null) {
            clearFrames(this.model);
        }

        this.sequences = sequences;
        if (sequences != null) {
            int i = sequences.length;

            while (--i >= 0) {
                // Every model in the set is counted now, not just the one shown, so switching
                // sequence later needs no recount.
                adjustImageRefs(sequences[i], 1);
            }
        } else {
            adjustImageRefs(model, 1);
            this.model = model;
        }

        // Sets model from sequences when there are several. ignore is true here, so a freshly
        // built Frame steps at most one frame per advance until setSequence is called with false.
        setSequence(0, mode, true);
    }

    public final int getFrameCount() {
        // Counts aliased frames as well, since they occupy their own positions in slot 0.
        return ((Object[][]) this.model[0]).length;
    }

    public final int getTotalDuration() {
        return totalDuration(this.model);
    }

    private int getTimeOffset() {
        // Start time of the current frame plus whole milliseconds spent in it: start 100 with
        // frameTime 30*1024+500 gives 130.
        return ((int[]) model[2])[frameIndex] + (frameTime >> fixedShift);
    }

    public final Object[] getModel() {
        return model;
    }

    public final int[][] getCurrentBoxes() {
        // Returns the model's own array, shared with every Frame that uses the model.
        return (int[][]) getFrame(model, frameIndex)[4];
    }

    public final int[] findBox(int id) {
        // Returns null when no box in the current frame has that id.
        return findBoxById(getFrame(model, frameIndex), id);
    }

    public final void seekTo(int time) {
        // Jumps to an absolute time. For a looping 300 ms model, seekTo(700) advances 100 ms and
        // sets loopCount to 2. A non-repeating seekTo(500) clamps to 300 and parks on the last
        // frame.
        int target = time;
        int duration = totalDuration(model);
        boolean looping = isRepeating();
        if (looping) {
            target %= duration;
        } else if (target > duration) {
            target = duration;
        }

        // setFrame resets repeatsLeft, loopCount and frameTime, so advance starts from frame 0.
        setFrame(0);
        boolean oldIgnore = ignoreTiming;
        int oldScale = speedScale;
        // Normal speed and real timing during the jump make the target land exactly in
        // milliseconds; both are restored afterwards.
        ignoreTiming = false;
        speedScale = fixedOne;
        advance(target);
        speedScale = oldScale;
        ignoreTiming = oldIgnore;
        if (looping) {
            // Restores the loop count that the modulo removed.
            loopCount = time / duration;
        }
    }

    public final void advance(int delta) {
        // A finished Frame (repeatsLeft 0) ignores advance entirely.
        if (repeatsLeft != 0) {
            int amount = delta;
            if (delta > 0) {
                // Positive deltas are multiplied by speedScale (1024 is normal speed): 16 ms at
                // 512 adds 8192, which is 8 ms of frame time. Zero and negative deltas are added
                // unscaled.
                amount = delta * speedScale;
                if (amount == 0 && speedScale > 0) {
                    amount = 1;
                }
            }

            // Delays are whole milliseconds; the loop compares frameTime shifted down against
            // them.
            int frameDuration = getFrameDelay(model, frameIndex);
            frameTime += amount;
            // Flips the sign bit back after an overflow or negative delta, because getTimeOffset
            // and the step loop assume frameTime is non-negative.
            if (frameTime < 0) {
                frameTime -= Integer.MIN_VALUE;
            }

            // Each pass consumes one whole frame, so a large delta skips frames. With delays 100,
            // 50, 80 and 170 ms at frame 0, two passes leave frame 2 with 20 ms.
            for (; frameTime >> fixedShift >= frameDuration; frameDuration = getFrameDelay(model, frameIndex)) {
                int consumed = frameDuration << fixedShift;
                frameTime -= consumed;
                // With ignoreTiming the leftover is dropped. Stored delays are never zero, so the
                // loop then ends and at most one frame is stepped per call.
                if (ignoreTiming) {
                    frameTime = 0;
                }

                int total = ((Object[][]) model[0]).length;
                frameIndex++;
                if (frameIndex >= total) {
                    // Only positive counts decrease; -1 keeps looping forever.
                    if (repeatsLeft > 0) {
                        --repeatsLeft;
                    }

                    if (repeatsLeft == 0) {
                        // Parks on the final frame one tick before its end, so getTimeOffset
                        // reports the last millisecond of the animation.
                        frameIndex = total - 1;
                        // A last frame of 100 ms leaves frameTime at 102399, which getTimeOffset
                        // reports as 99 ms into the frame.
                        frameTime = consumed - 1;
                        return;
                    }

                    // Wraps to the first frame and counts the loop for the global time drawAt
                    // computes.
                    frameIndex = 0;
                    ++loopCount;
                }
            }
        }
    }

    public final void drawAt(int x, int y) {
        Object[] frame = getFrame(model, frameIndex);
        int[][] commands = (int[][]) frame[0];
        int count = commands.length;
        // A frame with no commands draws nothing and changes no canvas state.
        if (count == 0) {
            return;
        }

        // The canvas transform is read first because the model's tracks are combined with it
        // below.
        Canvas canvas = Game.getCanvas();
        int tint = canvas.getTint();
        int rotation = canvas.getRotation();
        int scaleX = canvas.getScaleX();
        int scaleY = canvas.getScaleY();
        int time = getTimeOffset();
        // True when any of the six tracks has keys; then all six channels are sampled.
        boolean effects = hasKeyframes(model);
        if (effects) {
            // Channels 1 and 2 move the draw position, channel 5 adds to rotation, and channels 3
            // and 4 multiply the scales.
            x += hasKeyframes(model) ? getTrackValue(model, 1, getTimeOffset(), isRepeating()) : 0;
            y += hasKeyframes(model) ? getTrackValue(model, 2, getTimeOffset(), isRepeating()) : 0;
            boolean repeating = isRepeating();
            int rotationOffset = getTrackValue(model, 5, time, repeating);
            // -8355712 (0xFF808080) is the untinted value
            if (tint == -8355712) {
                tint = getTrackValue(model, 0, time, repeating);
            }
            int effectScaleX = getTrackValue(model, 3, time, repeating);
            int effectScaleY = getTrackValue(model, 4, time, repeating);
            rotation += rotationOffset;
            // Scales are 10-bit fixed point: a track value of 512 on a canvas scale of 1024 gives
            // 512, half size.
            scaleX = effectScaleX * scaleX >> 10;
            scaleY = effectScaleY * scaleY >> 10;
        }

        // a fully transparent tint draws nothing
        if ((tint & ~0xffffff) == 0) {
            return;
        }

        // State is saved only after the transparency check, so the early return above has nothing
        // to restore; every later exit restores it.
        if (effects) {
            canvas.save();
            canvas.setTint(tint);
            canvas.setRotation(rotation);
            canvas.setScale(scaleX, scaleY);
        }

        // Model origin: where the drawing sits inside its bounds box. The buffer is later drawn
        // back at minus this offset.
        int originX = ((int[]) model[4])[0];
        int originY = ((int[]) model[4])[1];
        boolean single = false;
        int flags = 0;
        boolean buffered = false;
        Object[] buffer = null;
        int[] first;
        // Fast path: a frame that is exactly one image command draws that image directly with its
        // flip bits, skipping both the offscreen buffer and drawSequence. Setting the origin to
        // minus the command offset makes the final drawImage place the image at x, y plus that
        // offset.
        if (count == 1 && (first = commands[0])[0] == 1) {
            buffered = true;
            single = true;
            originX = -first[1];
            originY = -first[2];
            buffer = getEntry(first[3]);
            if ((first[4] & 1) != 0) {
                flags = 1;
            }
            if ((first[4] & 2) != 0) {
                flags |= 2;
            }
        }

        // decide whether the frame must be rendered into an offscreen buffer first
        if (!buffered) {
            // With a neutral tint and simple blend, alpha and transform modes, the frame goes
            // straight to the canvas unless the canvas is scaled or rotated and the frame has a
            // command that needs a buffer.
            if (tint == -8355712 && canvas.getBlendMode() <= 1 && canvas.getAlphaMode() <= 1
                    && canvas.getTransformMode() == 0) {
                if (canvas.getScaleX() != 1024 || canvas.getScaleY() != 1024 || canvas.getRotation() != 0) {
                    for (int i = 0; i < count; i++) {
                        int[] command = commands[i];
                        // Image (1), clip (7) and instance (9) commands always need a buffer under
                        // scale or rotation. An ellipse (5) needs one only when its width and
                        // height differ and the canvas is rotated; lines and rectangles never do.
                        switch (command[0]) {
                            case 1:
                            case 7:
                            case 9:
                                break;
                            case 5:
                                if (command[4] != command[5] && canvas.getRotation() != 0) {
                                    break;
                                }
                                continue;
                            default:
                                continue;
                        }
                        buffered = true;
                        // Setting i to count ends the scan at the first command that needs a
                        // buffer.
                        i = count;
                    }
                }
            } else {
                buffered = true;
            }
        }

        // After 2 loops of a 300 ms model and 40 ms in, this is 640, so nested instances and
        // emitters keep counting across loops; drawSequence wraps it back for frame lookup.
        int globalTime = time + loopCount * totalDuration(model);
        if (!buffered) {
            drawSequence(model, x, y, globalTime);
            if (effects) {
                canvas.restore();
            }
            return;
        }

        boolean cached;
        if (cachingEnabled) {
            // Model flag 2 enables a per-frame buffer kept in frame[3]. It is sized from the owner
            // model's bounds and kept until clearCachedImage.
            cached = ((boolean[]) model[6])[2];
        } else {
            cached = false;
        }

        // Unless the single-image fast path already holds the image, the frame is rendered into
        // either its cached buffer or a pooled one.
        if (!single) {
            int width = getBoundsWidth(model);
            int height = getBoundsHeight(model);
            boolean reused = false;
            if (cached) {
                if ((Object[]) frame[3] == null) {
                    int bufferWidth = getBoundsWidth((Object[]) frame[2]);
                    int bufferHeight = getBoundsHeight((Object[]) frame[2]);
                    Object[] image = new Object[5];
                    ImageBuffer.createBuffer(image, bufferWidth, bufferHeight);
                    frame[3] = image;
                }
                buffer = (Object[]) frame[3];
                int[][] frameCommands = (int[][]) frame[0];
                int n = frameCommands.length;
                boolean hasInstances = false;
                // Frames with nested instances are re-rendered on every draw because those
                // instances are seeked to the current time. Other frames let reuseBuffer decide,
                // and a true result skips rendering.
                while (--n >= 0) {
                    if (frameCommands[n][0] == 9) {
                        hasInstances = true;
                        break;
                    }
                }
                if (!hasInstances) {
                    reused = canvas.reuseBuffer(buffer);
                }
            } else {
                // On the pooled path, any cached buffer this frame held is dropped.
                clearCachedImage(frame);
                if (activeBuffers == null) {
                    activeBuffers = new Vector();
                    freeBuffers = new Vector();
                }
                boolean found = false;
                Object[] candidate = null;
                int size = freeBuffers.size();
                // Searches from the most recently returned buffer for one at least as large as the
                // bounds; a match leaves the free list.
                while (--size >= 0) {
                    candidate = (Object[]) freeBuffers.elementAt(size);
                    ImageBuffer.setRegion(candidate, 0, 0);
                    if (width <= ImageBuffer.getWidth(candidate) && height <= ImageBuffer.getHeight(candidate)) {
                        freeBuffers.removeElementAt(size);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // New buffers get 20% headroom, so bounds of 50x30 give 60x36, and slightly
                    // larger frames can reuse them later.
                    int bufferWidth = width * 12 / 10;
                    int bufferHeight = height * 12 / 10;
                    Object[] image = new Object[5];
                    ImageBuffer.createBuffer(image, bufferWidth, bufferHeight);
                    candidate = image;
                }
                // When the buffer's size differs from the bounds, setRegion is given the exact
                // bounds for this draw.
                if (width != ImageBuffer.getWidth(candidate) || height != ImageBuffer.getHeight(candidate)) {
                    ImageBuffer.setRegion(candidate, width, height);
                }
                activeBuffers.addElement(candidate);
                buffer = candidate;
            }

            if (!reused) {
                // Rendering into the buffer starts from reset canvas state and keeps only the
                // render flags. Tint, rotation and scale then apply once, when the buffer is drawn
                // back.
                canvas.save();
                int renderFlags = canvas.getRenderFlags();
                canvas.resetState();
                canvas.setRenderFlags(renderFlags);
                canvas.beginBuffer(buffer, width, height);
                canvas.setOrigin(0, 0);
                canvas.clearBuffer(buffer);
                // Drawn at the model origin so content at negative offsets lands inside the
                // buffer.
                drawSequence(model, originX, originY, globalTime);
                canvas.restore();
            }
        }

        int oldX = canvas.getOriginX();
        int oldY = canvas.getOriginY();
        canvas.setOrigin(x, y);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        canvas.drawImage(buffer, -originX, -originY, flags, 20);
        canvas.setOrigin(oldX, oldY);
        // Pool buffers return to the free list right after use; cached buffers and single images
        // stay with their owners.
        if (!cached && !single) {
            activeBuffers.removeElement(buffer);
            freeBuffers.addElement(buffer);
        }
        if (effects) {
            canvas.restore();
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        // Draws through the given Graphics by swapping it into the shared canvas and restoring the
        // previous one afterwards.
        Canvas canvas = Game.getCanvas();
        Graphics oldGraphics = canvas.getGraphics();
        canvas.setGraphics(graphics);
        drawAt(x, y);
        canvas.setGraphics(oldGraphics);
    }

    public final void setSequence(int index, int mode, boolean ignore) {
        // index must be valid for sequences; with a single model it is ignored. Playback restarts
        // at frame 0 either way.
        if (sequences != null) {
            model = sequences[index];
        }

        playMode = mode;
        ignoreTiming = ignore;
        setFrame(0);
    }

    public final int getSequenceIndex() {
        if (sequences == null) {
            return 0;
        } else {
            int i = 0;

            // Compares by identity and relies on model being one of sequences, which setSequence
            // keeps true.
            while (model != sequences[i]) {
                ++i;
            }

            return i;
        }
    }

    public final int getSequenceCount() {
        return sequences == null ? (model != null ? 1 : 0) : sequences.length;
    }

    public final void setFrame(int frame) {
        // The frame index is not range-checked. Play count, loop count and frame time all restart.
        frameIndex = frame;
        loopCount = 0;
        if (playMode == -2) {
            // Mode -2 reads looping from model flag 0 each time, giving endless (-1) or one play.
            repeatsLeft = ((boolean[]) model[6])[0] ? -1 : 1;
        } else {
            repeatsLeft = playMode;
        }

        frameTime = 0;
    }

    public final boolean isFinished() {
        // True only after a finite play count has run out; endless Frames never finish.
        return repeatsLeft == 0;
    }

    public final int getOffsetX() {
        // Offset and size come from the model's anchor rectangle, which defaults to the bounds
        // when the resource has no transform block.
        return getAnchorX(model);
    }

    public final int getOffsetY() {
        return getAnchorY(model);
    }

    public final int getWidth() {
        return getFrameWidth(model);
    }

    public final int getHeight() {
        return getFrameHeight(model);
    }

    public final void dispose() {
        // Drops cached buffers and references of every model, then prunes images no model uses. A
        // second call does nothing, since model and sequences are null afterwards.
        if (sequences != null) {
            int i = sequences.length;

            while (--i >= 0) {
                clearFrames(sequences[i]);
            }

            pruneEntries();
            sequences = null;
        } else if (model != null) {
            clearFrames(model);
            pruneEntries();
        }

        model = null;
    }

    private boolean isRepeating() {
        // True when more plays follow the current one. On its final play a Frame counts as
        // non-repeating, so seekTo clamps instead of wrapping and the tracks are sampled with
        // repeating false.
        if (repeatsLeft == -1) {
            return true;
        } else {
            return repeatsLeft > 1;
        }
    }

    public static void loadPalettes() {
        // The list resource holds one 4-byte resource id per palette, so its size >> 2 is the
        // palette count. This must run before palette images are decoded, because loadSpriteEntry
        // indexes palettes by format.
        DataStream list = Game.openResource(2686979);
        int count = list.getSize() >> 2;
        palettes = new int[count][];

        for (int i = 0; i < count; ++i) {
            try {
                DataStream palette = Game.openResource(list.readInt());
                int colors = palette.getSize() / 3;
                palettes[i] = new int[colors];

                for (int j = 0; j < colors; ++j) {
                    int red = palette.readUnsignedByte();
                    int green = palette.readUnsignedByte();
                    int blue = palette.readUnsignedByte();
                    // RGB triples become opaque ARGB: bytes 255, 128, 0 give 0xFFFF8000.
                    palettes[i][j] = red << 16 | green << 8 | blue | 255 << 24;
                }

                // Entry 0 is forced to zero, making it fully transparent.
                palettes[i][0] = 0;
            } catch (IOException ioException) {
            }
        }

    }

    private static Object[] loadSpriteData(int id, boolean isRoot) {
        // isRoot true decodes new images right away; false queues them for processPending.
        if (!isRoot) {
            // A new non-root load restarts processPending at the front of the queue, because new
            // records can be sorted in ahead of ones already handled; slots already loaded are
            // skipped there.
            pendingIndex = 0;
        }

        Object[] result = null;
        try {
            // Total duration starts at Integer.MAX_VALUE and caching (flag 2) on; the reads below
            // overwrite what the resource supplies.
            Object[] model = new Object[7];
            model[4] = new int[10];
            model[6] = new boolean[3];
            ((int[]) model[4])[4] = Integer.MAX_VALUE;
            ((boolean[]) model[6])[2] = true;
            // Id -1 yields an empty model whose single frame never ends.
            if (id == -1) {
                if (defaultFrames == null) {
                    defaultFrames = new Object[1][];
                    defaultFrames[0] = new Object[6];
                    initFrame(defaultFrames[0], true, model);
                }

                model[0] = defaultFrames;
                model[1] = maxDelays;
                model[3] = placeholderInts;
                model[2] = placeholderInts;
            } else {
                if (!isRoot) {
                    pendingIndex = 0;
                }

                DataStream data = Game.openResource(id);
                // Header bit 0 clear means coordinates are bytes, bit 1 clear means delays are
                // bytes; otherwise both are shorts.
                int header = data.readUnsignedByte();
                boolean byteValues = (header & 1) == 0;
                boolean byteDurations = (header & 2) == 0;
                int seqCount = data.readUnsignedByte();
                model[1] = new int[seqCount];
                model[2] = new int[seqCount];
                if (seqCount > 1) {
                    model[3] = new int[seqCount];
                }

                model[0] = new Object[seqCount][];
                boolean looping = data.readBoolean();
                ((boolean[]) model[6])[0] = looping;
                boolean absoluteTime = data.readBoolean();
                ((boolean[]) model[6])[1] = absoluteTime;
                int i;
                // Origin x and y are signed; bounds width and height are unsigned in byte mode.
                if (byteValues) {
                    ((int[]) model[4])[0] = data.readByte();
                    ((int[]) model[4])[1] = data.readByte();
                    ((int[]) model[4])[2] = data.readUnsignedByte();
                    ((int[]) model[4])[3] = data.readUnsignedByte();
                } else {
                    ((int[]) model[4])[0] = data.readShort();
                    ((int[]) model[4])[1] = data.readShort();
                    ((int[]) model[4])[2] = data.readShort();
                    ((int[]) model[4])[3] = data.readShort();
                }

                ((int[]) model[4])[9] = data.readUnsignedByte();

                for (int s = 0; s < seqCount; ++s) {
                    // Alias byte: 255 means the frame has its own data, any other value is the
                    // index of the frame it reuses. In a single-frame model the byte is read but
                    // not kept.
                    i = data.readUnsignedByte();
                    if (seqCount > 1) {
                        ((int[]) model[3])[s] = i;
                    }

                    if (!isAliased(model, s)) {
                        ((Object[][]) model[0])[s] = new Object[6];
                        initFrame(((Object[][]) model[0])[s], false, model);
                    }
                }

                int totalDuration = 0;
                boolean loop = false;

                int duration;
                for (int s = 0; s < seqCount; ++s) {
                    if (byteDurations) {
                        duration = data.readUnsignedByte();
                    } else {
                        duration = data.readShort() & '\uffff';
                    }

                    // A zero delay holds the frame forever. Delays 100, 50 give starts 0, 100 and
                    // total 150; with delays 100, 0 the second delay becomes MAX_VALUE and the
                    // total duration stays MAX_VALUE.
                    if (duration == 0) {
                        duration = Integer.MAX_VALUE;
                        loop = true;
                    }

                    ((int[]) model[1])[s] = duration;
                    ((int[]) model[2])[s] = totalDuration;
                    totalDuration += duration;
                }

                if (!loop) {
                    // The total is the last frame's start plus its delay.
                    duration = ((int[]) model[2])[seqCount - 1] + ((int[]) model[1])[seqCount - 1];
                    ((int[]) model[4])[4] = duration;
                }

                // Anchor and frame size default to the bounds. They are read separately only when
                // the transform flag is set, together with six tracks that each receive the total
                // duration.
                boolean hasTransform = data.readBoolean();
                ((int[]) model[4])[5] = ((int[]) model[4])[0];
                ((int[]) model[4])[6] = ((int[]) model[4])[1];
                ((int[]) model[4])[7] = ((int[]) model[4])[2];
                ((int[]) model[4])[8] = ((int[]) model[4])[3];
                if (hasTransform) {
                    int x1;
                    int y1;
                    int x2;
                    int y2;
                    if (byteValues) {
                        x1 = data.readByte();
                        ((int[]) model[4])[5] = x1;
                        y1 = data.readByte();
                        ((int[]) model[4])[6] = y1;
                        x2 = data.readUnsignedByte();
                        ((int[]) model[4])[7] = x2;
                        y2 = data.readUnsignedByte();
                        ((int[]) model[4])[8] = y2;
                    } else {
                        x1 = data.readShort();
                        ((int[]) model[4])[5] = x1;
                        y1 = data.readShort();
                        ((int[]) model[4])[6] = y1;
                        x2 = data.readShort();
                        ((int[]) model[4])[7] = x2;
                        y2 = data.readShort();
                        ((int[]) model[4])[8] = y2;
                    }

                    model[5] = new Interpolator[6];

                    for (int channel = 0; channel < 6; ++channel) {
                        ((Interpolator[]) model[5])[channel] = new Interpolator(channel, ((int[]) model[4])[4]);
                        ((Interpolator[]) model[5])[channel].read(data, byteValues);
                    }
                }

                for (int s = 0; s < seqCount; ++s) {
                    if (!isAliased(model, s)) {
                        Object[] seq = ((Object[][]) model[0])[s];
                        if (byteValues) {
                            ((int[]) seq[5])[0] = data.readUnsignedByte();
                            ((int[]) seq[5])[1] = data.readUnsignedByte();
                        } else {
                            ((int[]) seq[5])[0] = data.readShort();
                            ((int[]) seq[5])[1] = data.readShort();
                        }

                        i = data.readUnsignedByte();
                        if (i == 0) {
                            seq[4] = emptyBoxes;
                        } else {
                            seq[4] = new int[i][];

                            for (int box = 0; box < i; ++box) {
                                int boxId = data.readUnsignedByte();
                                int boxX;
                                int boxY;
                                int boxWidth;
                                int boxHeight;
                                if (byteValues) {
                                    boxX = data.readByte();
                                    boxY = data.readByte();
                                    boxWidth = data.readUnsignedByte();
                                    boxHeight = data.readUnsignedByte();
                                } else {
                                    boxX = data.readShort();
                                    boxY = data.readShort();
                                    boxWidth = data.readShort();
                                    boxHeight = data.readShort();
                                }

                                ((int[][]) seq[4])[box] = new int[] {boxX, boxY, boxWidth, boxHeight, boxId};
                            }
                        }

                        // Read as a signed short.
                        int commandCount = data.readShort();
                        if (commandCount == 0) {
                            seq[0] = emptyCommands;
                        } else {
                            seq[0] = new int[commandCount][];
                        }

                        for (int cmd = 0; cmd < commandCount; ++cmd) {
                            int[] command;
                            int op = data.readUnsignedByte();
                            // Image command: slots 1 and 2 hold the offset, 3 the entry slot, 4
                            // flip bits applied at draw time.
                            if (op == 1) {
                                command = new int[5];
                                if (byteValues) {
                                    command[1] = data.readByte();
                                    command[2] = data.readByte();
                                } else {
                                    command[1] = data.readShort();
                                    command[2] = data.readShort();
                                }

                                int packed = data.readUnsignedByte();
                                // Packed 0x13 gives scale factor 2 (decoded at 2048/1024) and flip
                                // bits 3.
                                int scaleFactor = (packed >> 4) + 1;
                                int flip = packed & 0xf;
                                int entryId = data.readInt();
                                int format = data.readUnsignedByte();
                                boolean separateFlags = true;
                                int bakedFlags = 0;
                                scratch[1] = 0;
                                // Format 255 images get their flips baked into the decoded pixels
                                // and the command carries 0. Other formats keep the flip in the
                                // command and share one decoded image. Packed 0x13 gives key 0x103
                                // and flags 0 with format 255, but key 0x100 and flags 3 with a
                                // palette format.
                                if (format != 253 && format == 255) {
                                    bakedFlags = flip;
                                    separateFlags = false;
                                }

                                int key = scaleFactor - 1 << 8 | bakedFlags;
                                // Reuses a slot already loaded or queued for this id, format and
                                // key.
                                int entryIndex = findEntry(entryId, format, key);
                                if (entryIndex == -1) {
                                    // Otherwise a pruned slot (id -1) is reused, or one is
                                    // appended; the four parallel arrays double when full, from
                                    // 333 to 666 the first time.
                                    int slot = findEntry(-1, 0, 0);
                                    if (slot == -1) {
                                        slot = entries.size();
                                        if (slot == entryIds.length) {
                                            int[] tmpIds = new int[slot << 1];
                                            byte[] tmpFormats = new byte[slot << 1];
                                            short[] tmpUsage = new short[slot << 1];
                                            short[] tmpKeys = new short[slot << 1];
                                            System.arraycopy(entryIds, 0, tmpIds, 0, slot);
                                            System.arraycopy(entryFormats, 0, tmpFormats, 0, slot);
                                            System.arraycopy(entryUsage, 0, tmpUsage, 0, slot);
                                            System.arraycopy(entryKeys, 0, tmpKeys, 0, slot);
                                            entryIds = tmpIds;
                                            entryFormats = tmpFormats;
                                            entryUsage = tmpUsage;
                                            entryKeys = tmpKeys;
                                        }

                                        // New slots start with a zero count; setSource counts them
                                        // once a Frame owns the model.
                                        entryUsage[slot] = 0;
                                    }

                                    entryIds[slot] = entryId;
                                    entryFormats[slot] = (byte) format;
                                    entryKeys[slot] = (short) key;
                                    if (slot == entries.size()) {
                                        // Reserves the Vector element so setElementAt and
                                        // processPending can target the slot.
                                        entries.addElement(null);
                                    }

                                    if (isRoot) {
                                        // Root loads decode at once; the scale is passed as factor
                                        // << 10, so factor 2 gives 2048.
                                        Object[] entry = loadSpriteEntry(entryId, format, bakedFlags, scaleFactor << 10, -1);
                                        entries.setElementAt(entry, slot);
                                    } else {
                                        if (pendingQueue == null) {
                                            // Initial room for 333 records of five ints.
                                            pendingQueue = new int[1665];
                                        }

                                        // base is the int offset of the new record; a full queue
                                        // doubles.
                                        int base = pendingCount * 5;
                                        if (base == pendingQueue.length) {
                                            int[] tmp = new int[pendingQueue.length << 1];
                                            System.arraycopy(pendingQueue, 0, tmp, 0, base);
                                            pendingQueue = tmp;
                                        }

                                        pendingQueue[base] = slot;
                                        pendingQueue[base + 1] = entryId;
                                        pendingQueue[base + 2] = format;
                                        pendingQueue[base + 3] = bakedFlags;
                                        pendingQueue[base + 4] = scaleFactor;
                                        ++pendingCount;

                                        // keep the queue sorted by resource id
                                        for (; base > 0 && pendingQueue[base + 1] < pendingQueue[base + 1 - 5]; base -= 5) {
                                            int from = base;
                                            int to = base - 5;
                                            for (int n = 5; --n >= 0; ++from, ++to) {
                                                int tmp = pendingQueue[from];
                                                pendingQueue[from] = pendingQueue[to];
                                                pendingQueue[to] = tmp;
                                            }
                                        }
                                    }

                                    // scratch carries the slot and flags until they are copied
                                    // into the command.
                                    scratch[0] = slot;
                                    if (separateFlags) {
                                        scratch[1] = flip;
                                    }
                                } else {
                                    scratch[0] = entryIndex;
                                    if (separateFlags) {
                                        scratch[1] = flip;
                                    }
                                }

                                command[3] = scratch[0];
                                command[4] = scratch[1];
                            } else if (op == 9) {
                                command = new int[5];
                                if (byteValues) {
                                    command[1] = data.readByte();
                                    command[2] = data.readByte();
                                } else {
                                    command[1] = data.readShort();
                                    command[2] = data.readShort();
                                }

                                data.readUnsignedByte();
                                // One byte is skipped; slot 4 holds the instance slot. Instance
                                // references are counted when the owning Frame counts its model.
                                command[4] = acquireInstance(data.readInt(), isRoot);
                            } else if (op == 7) {
                                command = new int[5];
                                if (byteValues) {
                                    command[1] = data.readByte();
                                    command[2] = data.readByte();
                                    command[3] = data.readUnsignedByte();
                                    command[4] = data.readUnsignedByte();
                                } else {
                                    command[1] = data.readShort();
                                    command[2] = data.readShort();
                                    command[3] = data.readShort();
                                    command[4] = data.readShort();
                                }
                            } else if (op == 10) {
                                // Emitter command: slot 2 holds the child count, slots 3 onward
                                // the instance slots of the child sprites, and slot 1 the index of
                                // the emitter record in the frame's emitter array.
                                short childCount = data.readShort();
                                command = new int[childCount + 3];
                                command[2] = childCount;
                                Frame[] children = new Frame[childCount];

                                for (int idx = 0; idx < childCount; ++idx) {
                                    int childFrameId = data.readInt();
                                    int childIndex = acquireInstance(childFrameId, isRoot);
                                    command[idx + 3] = childIndex;
                                    children[idx] = getInstance(childIndex);
                                }

                                Object[] child = new Object[4];
                                if (byteValues) {
                                    int originX = data.readByte();
                                    int originY = data.readByte();
                                    int spreadX = data.readUnsignedByte();
                                    int spreadY = data.readUnsignedByte();
                                    initEmitter(child, originX, originY, spreadX, spreadY);
                                } else {
                                    int originX = data.readShort();
                                    int originY = data.readShort();
                                    int spreadX = data.readShort();
                                    int spreadY = data.readShort();
                                    initEmitter(child, originX, originY, spreadX, spreadY);
                                }

                                child[1] = children;
                                // Flag slots as spawnNext and drawSequence use them: 1 random
                                // child, 0 search free particles from the front, 4 random angle
                                // instead of a sweep, 2 spawn in parent coordinates, 3 lifetime
                                // from the child's duration.
                                boolean pickRandom = data.readByte() == 1;
                                ((boolean[]) child[3])[1] = pickRandom;
                                boolean firstFreeSlot = data.readByte() == 1;
                                ((boolean[]) child[3])[0] = firstFreeSlot;
                                boolean randomAngle = data.readByte() == 1;
                                ((boolean[]) child[3])[4] = randomAngle;
                                boolean postTransform = data.readByte() == 1;
                                ((boolean[]) child[3])[2] = postTransform;
                                boolean lifeFromChild = data.readByte() == 1;
                                ((boolean[]) child[3])[3] = lifeFromChild;
                                ((int[]) child[2])[4] = data.readShort();
                                // Value slots filled here: particle count, per-axis acceleration
                                // 23 and 24, acceleration range 19 and 20, angle range 21 and 22,
                                // sweep step 12, speed range 15 and 16, speed clamp 17 and 18,
                                // lifetime range 13 and 14, emission end 6 and interval 8.
                                setParticleCount(child, data.readShort());
                                ((int[]) child[2])[23] = data.readShort();
                                ((int[]) child[2])[24] = data.readShort();
                                ((int[]) child[2])[19] = data.readShort();
                                ((int[]) child[2])[20] = data.readShort();
                                ((int[]) child[2])[21] = data.readShort();
                                ((int[]) child[2])[22] = data.readShort();
                                ((int[]) child[2])[12] = data.readShort();
                                ((int[]) child[2])[15] = data.readShort();
                                ((int[]) child[2])[16] = data.readShort();
                                ((int[]) child[2])[17] = data.readShort();
                                ((int[]) child[2])[18] = data.readShort();
                                ((int[]) child[2])[13] = data.readInt();
                                ((int[]) child[2])[14] = data.readInt();
                                ((int[]) child[2])[6] = data.readInt();
                                ((int[]) child[2])[8] = data.readInt();
                                if ((Object[][]) seq[1] == null) {
                                    // The first emitter of a frame sizes the array for every
                                    // command still to come, so each later emitter finds a slot;
                                    // unused slots stay null.
                                    seq[1] = new Object[commandCount - cmd][];
                                }

                                // Each emitter goes into the first empty slot, so filled slots are
                                // packed from index 0, which copyData relies on.
                                for (int slot = 0; slot < ((Object[][]) seq[1]).length; ++slot) {
                                    if (((Object[][]) seq[1])[slot] == null) {
                                        ((Object[][]) seq[1])[slot] = child;
                                        command[1] = slot;
                                        break;
                                    }
                                }
                            } else {
                                // Shape command: colour, then four coordinates in slots 2 to 5. In
                                // byte mode lines (op 4) read signed end points, while other
                                // shapes read unsigned width and height.
                                int color = data.readInt();
                                command = new int[6];
                                if (byteValues) {
                                    command[2] = data.readByte();
                                    command[3] = data.readByte();
                                    if (op == 4) {
                                        command[4] = data.readByte();
                                        command[5] = data.readByte();
                                    } else {
                                        command[4] = data.readUnsignedByte();
                                        command[5] = data.readUnsignedByte();
                                    }
                                } else {
                                    for (int n = 0; n < 4; ++n) {
                                        command[n + 2] = data.readShort();
                                    }
                                }

                                command[1] = color;
                            }

                            command[0] = op;
                            ((int[][]) seq[0])[cmd] = command;
                        }
                    }
                }

                // Aliases are resolved after every frame is built, so a frame can reuse one that
                // appears later in the resource.
                if (seqCount > 1) {
                    for (int s = 0; s < seqCount; ++s) {
                        i = ((int[]) model[3])[s];
                        if (isAliased(model, s)) {
                            ((Object[][]) model[0])[s] = ((Object[][]) model[0])[i];
                        }
                    }
                }
            }
            // An IOException anywhere returns null instead of a partial model.
            result = model;
        } catch (IOException e) {
        }

        return result;
    }

    public static Object[] loadSprite(int id) {
        // A non-root load: new images wait in the queue for processPending.
        return loadSpriteData(id, false);
    }

    private static Object[][] loadSprites(int[] indices) {
        Object[][] frames = new Object[indices.length][];

        for (int i = 0; i < indices.length; ++i) {
            frames[i] = loadSpriteData(indices[i], false);
        }

        return frames;
    }

    public static Image loadImage(int id) {
        // Reads the Image from slot 2 of the entry that loadImageHolder returns.
        return (Image) loadImageHolder(id)[2];
    }

    public static Object[] loadImageHolder(int id) {
        Object[] entry = null;
        // A 6-byte resource is a direct image reference (packed scale byte, entry id, format),
        // decoded with no flip. Any other resource is loaded as a full model with images decoded
        // at once, and the first image command of frame 0 supplies the entry.
        if (id != -1) {
            DataStream data = Game.openResource(id);
            if (data.getSize() == 6) {
                try {
                    int scaleFactor = (data.readUnsignedByte() >> 4) + 1;
                    entry = loadSpriteEntry(data.readInt(), data.readUnsignedByte(), 0, scaleFactor << 10, -1);
                } catch (IOException ioException) {
                }
            } else {
                Object[] imageFrame = loadSpriteData(id, true);
                Object[][] images = new Object[1][];
                Object[] seq = getFrame(imageFrame, 0);
                int idx = 0;
                int[][] commands = (int[][]) seq[0];

                for (int j = 0; j < commands.length; ++j) {
                    int[] command = commands[j];
                    if (command[0] == 1) {
                        // images has one slot, so only the first image command is kept.
                        if (idx < images.length) {
                            images[idx] = getEntry(command[3]);
                        }

                        ++idx;
                    }
                }

                entry = images[0];
                // Releases the temporary model's counts, which clamp at zero. The returned entry
                // object stays usable even if a later prune drops it from the table.
                clearFrames(imageFrame);
            }
        }

        return entry;
    }

    public static int getPendingCount() {
        // Returns the queued total, not the remainder. It drops to zero after the last record is
        // processed, so a loading loop can call processPending while this is positive.
        return pendingCount;
    }

    public static void processPending() {
        // Handles one queued record per call so loading can be spread across ticks; the queue must
        // be non-empty. Slots that are already filled are skipped.
        int base = pendingIndex * 5;
        int slot = pendingQueue[base++];
        if (getEntry(slot) == null) {
            int entryId = pendingQueue[base++];
            int fmt = pendingQueue[base++];
            int flags = pendingQueue[base++];
            // Turns the scale factor back into 10-bit fixed point.
            int scale = pendingQueue[base] << 10;
            Object[] entry = loadSpriteEntry(entryId, fmt, flags, scale, -1);
            entries.setElementAt(entry, slot);
        }

        ++pendingIndex;
        if (pendingIndex == pendingCount) {
            // After the last record the queue array is released and both counters reset.
            pendingQueue = null;
            pendingIndex = 0;
            pendingCount = 0;
        }

    }

    // Builds an uncompressed PNG (stored deflate blocks) from the raw sprite data.
    private static Object[] loadSpriteEntry(int entryId, int format, int flags, int scale, int reserved) {
        // Format 253 is handed whole to ImageBuffer.
        if (format == 253) {
            Object[] entry = new Object[5];
            ImageBuffer.loadImage(entry, entryId);
            return entry;
        }

        byte[] raw = Game.loadBytes(entryId);
        // The first two bytes are the big-endian width.
        int srcWidth = raw[0] << 8 | raw[1] & 0xff;
        int[] palette = null;
        int alphaMode;
        int dataOffset;
        int srcHeight;
        // Formats below 254 index palettes and have a 10-byte header; 254 is 3-byte RGB and 255
        // 4-byte RGBA after a 2-byte header. A 100-wide RGBA image of 40002 bytes gives
        // (40000/100) >> 2 = 100 rows.
        if (format != 254 && format != 255) {
            dataOffset = 10;
            srcHeight = (raw.length - 10) / srcWidth;
            palette = palettes[format];
            alphaMode = -1;
        } else {
            alphaMode = format;
            dataOffset = 2;
            int pixels = (raw.length - 2) / srcWidth;
            if (format == 254) {
                srcHeight = pixels / 3;
            } else {
                srcHeight = pixels >> 2;
            }
        }

        boolean flipX = (flags & 1) != 0;
        boolean flipY = (flags & 2) != 0;
        boolean indexed = alphaMode == -1 && dataOffset != 0;
        int outBpp = 4;
        int srcBpp = 4;
        int paletteSize = 0;
        if (alphaMode == -1) {
            outBpp = 1;
            srcBpp = 1;
            // Room for a PLTE chunk (12 bytes plus 3 per colour) and a one-entry tRNS chunk (13
            // bytes).
            paletteSize = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if (alphaMode == 254) {
            srcBpp = 3;
        }

        // Nearest-neighbour scaling in 10-bit fixed point; a result of 0 is raised to one pixel.
        int scaled = srcWidth * scale >> 10;
        int width = scaled > 0 ? scaled : 1;
        scaled = srcHeight * scale >> 10;
        int height = scaled > 0 ? scaled : 1;
        // Largest multiple of a row (pixels plus its filter byte) that fits a stored deflate
        // block. For width 100 RGBA a row is 401 bytes and the limit is 65363, which is 163 rows.
        int maxBlock = 65531 - 65531 % (width * outBpp + 1);
        // One filter byte per row.
        int total = width * height * outBpp + height;
        int blocks = (total - 1) / maxBlock + 1;
        // Adds 2 for the zlib header, 4 for Adler-32 and 5 per stored block header.
        int idatLength = total + 6 + blocks * 5;
        // 57 fixed bytes: signature 8, IHDR 25, IDAT length, type and CRC 12, IEND 12.
        byte[] out = new byte[idatLength + 57 + paletteSize];
        // Standard PNG signature.
        out[0] = -119;
        out[1] = 80;
        out[2] = 78;
        out[3] = 71;
        out[4] = 13;
        out[5] = 10;
        out[6] = 26;
        out[7] = 10;
        // IHDR length 13, with its high bytes left zero; width and height carry only 16 bits.
        out[11] = 13;
        out[12] = 73;
        out[13] = 72;
        out[14] = 68;
        out[15] = 82;
        out[18] = (byte) (width >> 8);
        out[19] = (byte) width;
        out[22] = (byte) (height >> 8);
        out[23] = (byte) height;
        // Bit depth 8 and colour type 3 (palette) or 6 (RGBA); compression, filter and interlace
        // stay zero.
        out[24] = 8;
        out[25] = (byte) (alphaMode == -1 ? 3 : 6);
        // The CRC covers the chunk type and its 13 data bytes.
        int crc = crc32(out, 12, 17);
        out[29] = (byte) (crc >> 24);
        out[30] = (byte) (crc >> 16);
        out[31] = (byte) (crc >> 8);
        out[32] = (byte) crc;
        int position = 33;
        if (alphaMode == -1) {
            int paletteBytes = palette.length * 3;
            // PLTE chunk length and type.
            out[35] = (byte) (paletteBytes >> 8);
            out[36] = (byte) paletteBytes;
            out[37] = 80;
            out[38] = 76;
            out[39] = 84;
            out[40] = 69;
            position = 41;

            for (int i = 0; i < palette.length; ++i) {
                out[position++] = (byte) (palette[i] >> 16);
                out[position++] = (byte) (palette[i] >> 8);
                out[position++] = (byte) palette[i];
            }

            // CRC over the PLTE type and palette bytes.
            crc = crc32(out, position - paletteBytes - 4, paletteBytes + 4);
            out[position++] = (byte) (crc >> 24);
            out[position++] = (byte) (crc >>> 16);
            out[position++] = (byte) (crc >>> 8);
            out[position++] = (byte) crc;
            // tRNS chunk: palette index 0 is transparent
            position += 3;
            // One data byte, which the skipped position leaves at alpha 0 for index 0.
            out[position++] = 1;
            out[position++] = 116;
            out[position++] = 82;
            out[position++] = 78;
            out[position++] = 83;
            ++position;
            crc = crc32(out, position - 5, 5);
            out[position++] = (byte) (crc >> 24);
            out[position++] = (byte) (crc >>> 16);
            out[position++] = (byte) (crc >>> 8);
            out[position++] = (byte) crc;
        }

        // IDAT length.
        out[position++] = (byte) (idatLength >> 24);
        out[position++] = (byte) (idatLength >> 16);
        out[position++] = (byte) (idatLength >> 8);
        out[position++] = (byte) idatLength;
        int idatStart = position;
        out[position++] = 73;
        out[position++] = 68;
        out[position++] = 65;
        out[position++] = 84;
        // zlib header 0x78 0x01, whose value is a multiple of 31 as zlib requires.
        out[position++] = 120;
        out[position++] = 1;
        int adler = 1;
        int next = maxBlock;
        int row = 0;
        // unscaled, unflipped indexed data carries its own checksums
        boolean canCopy = scale == 1024 && flags == 0 && indexed;
        int rowBytes = outBpp * width;

        for (int block = 0; block < blocks; ++block) {
            // The last block sets BFINAL, and the type bits stay zero for stored. Its length is
            // the remainder: total 80200 with limit 65363 leaves 14837, exactly 37 rows of 401.
            if (block == blocks - 1) {
                out[position] = 1;
                next = (total - 1) % maxBlock + 1;
            }

            ++position;
            // LEN little-endian, then its one's complement NLEN.
            out[position++] = (byte) next;
            out[position++] = (byte) (next >> 8);
            int comp = next ^ 0xffff;
            out[position++] = (byte) comp;
            out[position++] = (byte) (comp >> 8);

            // written counts the filter byte too, and next is a multiple of the row size, so each
            // block ends exactly on a row.
            for (int written = 0; row < height && written < next; written += rowBytes, ++row) {
                ++written;
                // The skipped byte is filter type 0, none.
                ++position;
                // Flip and scale map an output row to a source row: at scale 2048, output row 5
                // reads source row 2.
                int srcRow = flipY ? height - row - 1 : row;
                if (scale != 1024) {
                    srcRow = (srcRow << 10) / scale;
                }

                int rowStart = srcRow * (srcWidth * srcBpp) + dataOffset;
                // Unscaled palette rows are copied as one run, reversed for flip X.
                if (alphaMode == -1 && scale == 1024) {
                    if (flipX) {
                        int src = rowStart + width - 1;
                        int n = width;
                        while (--n >= 0) {
                            out[position++] = raw[src--];
                        }
                    } else {
                        int src = rowStart;
                        int n = width;
                        while (--n >= 0) {
                            out[position++] = raw[src++];
                        }
                    }
                } else {
                    for (int x = 0; x < width; ++x) {
                        int srcX = flipX ? width - x - 1 : x;
                        if (scale != 1024) {
                            srcX = (srcX << 10) / scale;
                        }

                        int src = rowStart + srcX * srcBpp;
                        out[position++] = raw[src];
                        // RGB(A) pixels copy three colour bytes; alpha comes from the source in
                        // format 255 or is opaque 0xFF in format 254.
                        if (alphaMode != -1) {
                            out[position++] = raw[++src];
                            out[position++] = raw[++src];
                            int alphaPos = position++;
                            byte alpha;
                            if (alphaMode == 255) {
                                alpha = raw[++src];
                            } else {
                                alpha = -1;
                            }

                            out[alphaPos] = alpha;
                        }
                    }
                }
            }

            // Adler-32 is updated per block over the bytes just written, modulo 65521.
            if (!canCopy) {
                // update the Adler-32 checksum over this block's data
                int s2 = adler >>> 16;
                int s1 = adler & 0xffff;
                int end = position;
                for (int i = position - next; i < end; ++i) {
                    s1 = (s1 + (out[i] & 0xff)) % 65521;
                    s2 = (s2 + s1) % 65521;
                }

                adler = (s2 << 16) + s1;
            }
        }

        // Here source header bytes 2 to 5 are the Adler-32 and 6 to 9 the IDAT CRC, stored
        // ready-made.
        if (canCopy) {
            out[position++] = raw[2];
            out[position++] = raw[3];
            out[position++] = raw[4];
            out[position++] = raw[5];
            out[position++] = raw[6];
            out[position++] = raw[7];
            out[position++] = raw[8];
            out[position] = raw[9];
        } else {
            out[position++] = (byte) (adler >> 24);
            out[position++] = (byte) (adler >>> 16);
            out[position++] = (byte) (adler >>> 8);
            out[position++] = (byte) adler;
            crc = crc32(out, idatStart, position - idatStart);
            out[position++] = (byte) (crc >> 24);
            out[position++] = (byte) (crc >>> 16);
            out[position++] = (byte) (crc >>> 8);
            out[position] = (byte) crc;
        }

        // Skips past the last CRC byte and the zero IEND length; the IEND type and its fixed CRC
        // follow.
        position += 5;
        out[position++] = 73;
        out[position++] = 69;
        out[position++] = 78;
        out[position++] = 68;
        out[position++] = -82;
        out[position++] = 66;
        out[position++] = 96;
        out[position] = -126;
        Object[] entry = new Object[5];
        ImageBuffer.setImage(entry, Image.createImage(out, 0, out.length));
        return entry;
    }

    private static void adjustImageRefs(Object[] sequence, int amount) {
        // Adds amount to counts for each non-aliased frame's images and nested instances. An
        // aliased frame is skipped because its target is counted once. Image counts clamp at zero,
        // so releasing something never counted changes nothing.
        if (sequence != null) {
            int seqCount = ((Object[][]) sequence[0]).length;

            while (--seqCount >= 0) {
                if (!isAliased(sequence, seqCount)) {
                    int[][] commands = (int[][]) getFrame(sequence, seqCount)[0];
                    int j = commands.length;

                    while (--j >= 0) {
                        int[] cmd = commands[j];
                        int op = cmd[0];
                        if (op == 1) {
                            int idx = cmd[3];
                            int cnt = entryUsage[idx] + amount;
                            if (cnt < 0) {
                                cnt = 0;
                            }

                            entryUsage[idx] = (short) cnt;
                        } else if (op == 9) {
                            // A single nested instance reference.
                            adjustInstanceRef(cmd[4], amount);
                        } else if (op == 10) {
                            int childCount = cmd[2];
                            for (int k = 0; k < childCount; ++k) {
                                // Every child sprite an emitter may spawn holds its own reference.
                                adjustInstanceRef(cmd[k + 3], amount);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void adjustInstanceRef(int index, int amount) {
        // At zero the instance is disposed, which releases its own images and nested instances in
        // turn, and its slot becomes free.
        instanceRefs[index] += amount;
        if (instanceRefs[index] <= 0) {
            instanceRefs[index] = 0;
            Frame instance = getInstance(index);
            if (instance != null) {
                instance.dispose();
                instances.setElementAt(null, index);
            }
        }

    }

    private static int findEntry(int entryId, int format, int key) {
        // Searches from the end, so the highest matching index wins. Id -1 matches any pruned slot
        // regardless of format and key.
        int count = entries.size();

        while (--count >= 0) {
            if (entryIds[count] == entryId
                    && (entryId == -1 || format == (entryFormats[count] & 255) && key == entryKeys[count])) {
                return count;
            }
        }

        return -1;
    }

    private static int crc32(byte[] data, int offset, int length) {
        // Table-driven CRC-32 as PNG chunks use: the register starts at all ones and is inverted
        // at the end.
        if (crcTable == null) {
            crcTable = new int[256];

            for (int i = 0; i < 256; ++i) {
                int v = i;

                for (int j = 0; j < 8; ++j) {
                    if ((v & 1) != 0) {
                        v = -306674912 ^ v >>> 1;
                    } else {
                        v >>>= 1;
                    }
                }

                crcTable[i] = v;
            }
        }

        int crc = -1;
        int end = length + offset;

        for (int i = offset; i < end; ++i) {
            crc = crc >>> 8 ^ crcTable[(crc ^ data[i]) & 255];
        }

        return ~crc;
    }

    private static void pruneEntries() {
        // Only loaded entries are dropped. A pending slot with a zero count stays for
        // processPending, and id -1 lets findEntry reuse the dropped slot.
        int count = entries.size();

        while (--count >= 0) {
            if (entryUsage[count] == 0 && getEntry(count) != null) {
                entries.setElementAt(null, count);
                entryIds[count] = -1;
            }
        }
    }

    /**
     * Returns the instance slot for a sprite resource. An already loaded sprite is reused through
     * copyData, sharing images and commands but getting its own emitter state; otherwise it is
     * loaded. References are counted by the owning Frame through adjustImageRefs, not here.
     */
    private static int acquireInstance(int entryId, boolean isRoot) {
        // The tables are created with the first nested sprite, 333 slots each.
        if (instanceIds == null) {
            instanceIds = new int[333];
            instanceRefs = new short[333];
            instances = new Vector(333);
        }

        int size = instances.size();
        Frame instance = null;

        // Reusing a loaded sprite through copyData loads images and commands once while each use
        // gets its own playback and emitter state.
        for (int i = 0; i < size; ++i) {
            if (entryId == instanceIds[i] && instances.elementAt(i) != null) {
                Frame existing = getInstance(i);
                instance = new Frame(copyData(existing.model));
                break;
            }
        }

        int index = 0;

        // First free slot, or size when every slot is taken.
        while (index < size && instances.elementAt(index) != null) {
            ++index;
        }

        // Ids and counts double; the Vector grows on its own.
        if (index >= instanceIds.length) {
            short[] tmpRefs = new short[instanceIds.length << 1];
            int[] tmpIds = new int[tmpRefs.length];
            System.arraycopy(instanceRefs, 0, tmpRefs, 0, instanceIds.length);
            System.arraycopy(instanceIds, 0, tmpIds, 0, instanceIds.length);
            instanceRefs = tmpRefs;
            instanceIds = tmpIds;
        }

        if (index == size) {
            instances.addElement(null);
        }

        if (instancePlaceholder == null) {
            instancePlaceholder = new Object();
        }

        if (instance == null) {
            // The placeholder holds this slot while loading, because loadSpriteData can call
            // acquireInstance again for nested sprites, and those calls must not claim the same
            // slot.
            instances.setElementAt(instancePlaceholder, index);
            instance = new Frame(loadSpriteData(entryId, isRoot));
        }

        // Mode -2 takes looping from the model, and timing is honoured.
        instance.setSequence(0, -2, false);
        instances.setElementAt(instance, index);
        instanceIds[index] = entryId;
        return index;
    }

    private static Object[] getEntry(int index) {
        return (Object[]) entries.elementAt(index);
    }

    private static Frame getInstance(int index) {
        return (Frame) instances.elementAt(index);
    }

    public static int lerpColor(int color1, int color2, int blend, int total) {
        // Interpolates each channel separately: halfway (1 of 2) from 0xFF000000 to 0xFFFFFFFF
        // gives 0xFF7F7F7F. Green is interpolated in place as the 0xff00 field and masked again.
        int a = lerp(color1 >>> 24, color2 >>> 24, blend, total);
        int r = lerp(color1 >> 16 & 255, color2 >> 16 & 255, blend, total);
        int g = lerp(color1 & '\uff00', color2 & '\uff00', blend, total) & '\uff00';
        int b = lerp(color1 & 255, color2 & 255, blend, total);
        return a << 24 | r << 16 | g | b;
    }

    public static int lerp(int v1, int v2, int pos, int total) {
        // Multiplies before dividing to keep precision: lerp(10, 20, 3, 4) = 10 + 30/4 = 17,
        // truncated. total must be non-zero or the division throws ArithmeticException.
        return v1 + (v2 - v1) * pos / total;
    }

    private static Object[] copyData(Object[] model) {
        // Builds a model that shares timing arrays, tracks, commands, boxes and cached buffers
        // with the source but has its own frame records and fresh emitter state, so several
        // instances of one sprite play independently.
        Object[] data = new Object[7];
        data[4] = new int[10];
        data[6] = new boolean[3];
        ((int[]) data[4])[4] = Integer.MAX_VALUE;
        ((boolean[]) data[6])[2] = true;
        data[1] = (int[]) model[1];
        data[2] = (int[]) model[2];
        // The alias table is shared with the source.
        data[3] = (int[]) model[3];
        ((boolean[]) data[6])[0] = ((boolean[]) model[6])[0];
        ((int[]) data[4])[4] = ((int[]) model[4])[4];
        ((boolean[]) data[6])[1] = ((boolean[]) model[6])[1];
        ((int[]) data[4])[0] = ((int[]) model[4])[0];
        ((int[]) data[4])[1] = ((int[]) model[4])[1];
        ((int[]) data[4])[2] = ((int[]) model[4])[2];
        ((int[]) data[4])[3] = ((int[]) model[4])[3];
        ((int[]) data[4])[9] = ((int[]) model[4])[9];
        ((int[]) data[4])[5] = ((int[]) model[4])[5];
        ((int[]) data[4])[6] = ((int[]) model[4])[6];
        ((int[]) data[4])[7] = ((int[]) model[4])[7];
        ((int[]) data[4])[8] = ((int[]) model[4])[8];
        data[5] = (Interpolator[]) model[5];
        ((boolean[]) data[6])[2] = ((boolean[]) model[6])[2];
        int len = ((Object[][]) model[0]).length;
        data[0] = new Object[len][];

        for (int i = 0; i < len; ++i) {
            if (!isAliased(model, i)) {
                Object[] source = ((Object[][]) model[0])[i];
                Object[] seq = new Object[6];
                seq[5] = new int[2];
                seq[2] = data;
                // The cached buffer is shared with the source frame.
                seq[3] = (Object[]) source[3];
                seq[0] = (int[][]) source[0];
                seq[4] = (int[][]) source[4];
                ((int[]) seq[5])[0] = ((int[]) source[5])[0];
                ((int[]) seq[5])[1] = ((int[]) source[5])[1];
                if ((Object[][]) source[1] != null) {
                    Object[][] sourceEmitters = (Object[][]) source[1];
                    // The loader packs non-null emitters from index 0, so copying the first amount
                    // entries takes them all.
                    int amount = 0;

                    for (int j = 0; j < sourceEmitters.length; ++j) {
                        if (sourceEmitters[j] != null) {
                            ++amount;
                        }
                    }

                    seq[1] = new Object[amount][];

                    for (int j = 0; j < amount; ++j) {
                        Object[] src = sourceEmitters[j];
                        Object[] emitter = new Object[4];
                        emitter[2] = new int[25];
                        emitter[3] = new boolean[5];
                        ((boolean[]) emitter[3])[0] = true;
                        ((boolean[]) emitter[3])[1] = true;
                        ((boolean[]) emitter[3])[4] = true;
                        ((int[]) emitter[2])[11] = Integer.MIN_VALUE;
                        // The particle count comes from the source's particle array;
                        // setParticleCount resets the clock, sweep angle and round-robin index.
                        setParticleCount(emitter, ((Object[][]) src[0]).length);
                        Frame[] children = (Frame[]) src[1];
                        emitter[1] = new Frame[children.length];

                        for (int k = 0; k < children.length; ++k) {
                            ((Frame[]) emitter[1])[k] = children[k].copy();
                        }

                        int[] srcValues = (int[]) src[2];
                        int[] values = (int[]) emitter[2];
                        boolean[] srcFlags = (boolean[]) src[3];
                        boolean[] emitterFlags = (boolean[]) emitter[3];
                        values[0] = srcValues[0];
                        values[1] = srcValues[1];
                        values[2] = srcValues[2];
                        values[3] = srcValues[3];
                        values[4] = srcValues[4];
                        values[6] = srcValues[6];
                        values[8] = srcValues[8];
                        // Emission timing starts fresh; setParticleCount has already reset the sweep
                        // and the child counter.
                        values[9] = 0;
                        emitterFlags[0] = srcFlags[0];
                        emitterFlags[1] = srcFlags[1];
                        emitterFlags[2] = srcFlags[2];
                        emitterFlags[3] = srcFlags[3];
                        emitterFlags[4] = srcFlags[4];
                        values[12] = srcValues[12];
                        values[13] = srcValues[13];
                        values[14] = srcValues[14];
                        values[15] = srcValues[15];
                        values[16] = srcValues[16];
                        values[17] = srcValues[17];
                        values[18] = srcValues[18];
                        values[19] = srcValues[19];
                        values[20] = srcValues[20];
                        values[21] = srcValues[21];
                        values[22] = srcValues[22];
                        values[23] = srcValues[23];
                        values[24] = srcValues[24];
                        ((Object[][]) seq[1])[j] = emitter;
                    }
                }

                ((Object[][]) data[0])[i] = seq;
            }
        }

        if (len > 1) {
            for (int i = 0; i < len; ++i) {
                int target = ((int[]) model[3])[i];
                // Aliases point at the new frame records, not the source's.
                if (isAliased(model, i)) {
                    ((Object[][]) data[0])[i] = ((Object[][]) data[0])[target];
                }
            }
        }

        return data;
    }

    private static int getBoundsWidth(Object[] data) {
        // Accessors for the geometry slot: 2 and 3 bounds, 4 total duration, 5 and 6 anchor, 7 and
        // 8 frame size.
        return ((int[]) data[4])[2];
    }

    private static int getBoundsHeight(Object[] data) {
        return ((int[]) data[4])[3];
    }

    private static int getAnchorX(Object[] data) {
        return ((int[]) data[4])[5];
    }

    private static int getAnchorY(Object[] data) {
        return ((int[]) data[4])[6];
    }

    private static int getFrameWidth(Object[] data) {
        return ((int[]) data[4])[7];
    }

    private static int getFrameHeight(Object[] data) {
        return ((int[]) data[4])[8];
    }

    private static int totalDuration(Object[] data) {
        return ((int[]) data[4])[4];
    }

    private static int getFrameDelay(Object[] data, int index) {
        // Delay of one frame in milliseconds.
        return ((int[]) data[1])[index];
    }

    private static void drawSequence(Object[] data, int x, int y, int time) {
        // Picks the frame by time rather than by frameIndex, so nested instances and emitters
        // follow the time they are given.
        int t = time;
        int duration = ((int[]) data[4])[4];
        // Wraps the time: duration 300 and time 640 give 40.
        if (t >= duration) {
            t %= duration;
        }

        // last frame whose start time is not after t
        int index = ((int[]) data[1]).length;
        // Finds the last frame starting at or before t: starts 0, 100, 150 with t 120 give index
        // 1.
        while (--index >= 0 && t < ((int[]) data[2])[index]) {
        }

        // Unless model flag 1 (absolute time) is set, commands get time since the frame started,
        // so 120 becomes 20.
        if (!((boolean[]) data[6])[1]) {
            time = t - ((int[]) data[2])[index];
        }

        Object[] seq = ((Object[][]) data[0])[index];
        boolean clipped = false;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        Canvas canvas = Game.getCanvas();
        int oldX = canvas.getOriginX();
        int oldY = canvas.getOriginY();
        // Commands draw relative to x, y; the old origin is restored at the end.
        canvas.setOrigin(x, y);
        int count = ((int[][]) seq[0]).length;

        for (int j = 0; j < count; ++j) {
            int[] command = ((int[][]) seq[0])[j];
            int op = command[0];
            if (op == 1) {
                Object[] entry = getEntry(command[3]);
                int transform = command[4];
                int flags = 0;
                if ((transform & 1) != 0) {
                    flags = 1;
                }

                if ((transform & 2) != 0) {
                    flags |= 2;
                }

                canvas.drawImage(entry, command[1], command[2], flags, 20);
            } else if (op == 7) {
                // The first clip command saves the canvas clip; later ones restore it first, so
                // each replaces the previous clip instead of narrowing it. It is restored after
                // all commands.
                if (!clipped) {
                    clipped = true;
                    clipX = canvas.getClipX();
                    clipY = canvas.getClipY();
                    clipW = canvas.getClipWidth();
                    clipH = canvas.getClipHeight();
                } else {
                    canvas.setClip(clipX, clipY, clipW, clipH);
                }

                // The clip rectangle is offset by x, y, the same way instance positions are
                // compared with the canvas clip below.
                canvas.clipRect(command[1] + x, command[2] + y, command[3], command[4]);
            } else if (op == 9) {
                int cmdX = command[1] + x;
                int cmdY = command[2] + y;
                Frame instance = getInstance(command[4]);
                Object[] inst = instance.model;
                // Nested instances outside the clip are skipped, tested with their anchor and
                // frame size. Visible ones are seeked to this time and drawn at absolute
                // coordinates, since drawAt sets its own origin.
                if (cmdX - getAnchorX(inst) + getFrameWidth(inst) > canvas.getClipX()
                        && cmdY - getAnchorY(inst) + getFrameHeight(inst) > canvas.getClipY()
                        && cmdX - getAnchorX(inst) < canvas.getClipX() + canvas.getClipWidth()
                        && cmdY - getAnchorY(inst) < canvas.getClipY() + canvas.getClipHeight()) {
                    instance.seekTo(time);
                    instance.drawAt(cmdX, cmdY);
                }
            } else if (op == 10) {
                Object[] emitter = ((Object[][]) seq[1])[command[1]];
                // Post-transform flag set: spawn positions include x, y, so particles already
                // emitted stay put when the parent moves. Otherwise x, y is added at draw time and
                // every particle follows the parent.
                if (((boolean[]) emitter[3])[2]) {
                    setEmitterTime(emitter, time, x, y);
                    drawParticles(emitter, 0, 0);
                } else {
                    setEmitterTime(emitter, time, 0, 0);
                    drawParticles(emitter, x, y);
                }
            } else {
                // The remaining ops draw in the command colour; an op other than 2, 4 or 5 only
                // sets the colour.
                canvas.setColor(command[1]);
                if (op == 4) {
                    canvas.drawLine(command[2], command[3], command[4], command[5]);
                } else if (op == 2) {
                    canvas.fillRect(command[2], command[3], command[4], command[5]);
                } else if (op == 5) {
                    canvas.fillEllipse(command[2], command[3], command[4], command[5]);
                }
            }
        }

        if (clipped) {
            canvas.setClip(clipX, clipY, clipW, clipH);
        }

        canvas.setOrigin(oldX, oldY);
    }

    public static final Object[] getFrame(Object[] data, int index) {
        // An aliased index returns the shared frame record.
        return ((Object[][]) data[0])[index];
    }

    private static boolean isAliased(Object[] data, int index) {
        // Single-frame models never alias; otherwise any table value other than 255 names the
        // frame reused.
        if (((Object[][]) data[0]).length > 1 && ((int[]) data[3])[index] != 255) {
            return true;
        } else {
            return false;
        }
    }

    private static int getTrackValue(Object[] data, int channel, int time, boolean repeating) {
        // Channel order as drawAt uses it: 0 tint, 1 x, 2 y, 3 scale x, 4 scale y, 5 rotation.
        return ((Interpolator[]) data[5])[channel].valueAt(time, repeating);
    }

    private static boolean hasKeyframes(Object[] data) {
        // False when the model has no transform block or every track is empty.
        if ((Interpolator[]) data[5] != null) {
            int i = 6;
            while (--i >= 0) {
                if (((Interpolator[]) data[5])[i].count() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void clearFrames(Object[] data) {
        // Drops every frame's cached buffer and decrements counts without pruning.
        int i = ((Object[][]) data[0]).length;

        while (--i >= 0) {
            clearCachedImage(((Object[][]) data[0])[i]);
        }

        adjustImageRefs(data, -1);
    }

    private static void initFrame(Object[] frame, boolean empty, Object[] owner) {
        // Empty frames share the zero-length arrays; for other frames the loader fills those
        // slots. The owner link sizes the cached buffer in drawAt.
        frame[5] = new int[2];
        if (empty) {
            frame[4] = emptyBoxes;
            frame[1] = emptyEmitters;
            frame[0] = emptyCommands;
        }

        frame[2] = owner;
    }

    public static final int[] findBoxById(Object[] frame, int id) {
        // Searches from the last box, so with duplicate ids the later box wins.
        int i = ((int[][]) frame[4]).length;

        while (--i >= 0) {
            if (((int[][]) frame[4])[i][4] == id) {
                return ((int[][]) frame[4])[i];
            }
        }

        return null;
    }

    private static void clearCachedImage(Object[] frame) {
        // The buffer is simply dropped, not returned to the pool.
        if ((Object[]) frame[3] != null) {
            frame[3] = null;
        }

    }

    private static void setLifetime(Object[] particle, int lifetime) {
        // A non-positive lifetime marks the particle inactive. spawnNext activates it again
        // afterwards, but drawParticles skips it and the next aging step retires it.
        if (lifetime <= 0) {
            setActive(particle, false);
        }

        ((int[]) particle[1])[1] = lifetime;
    }

    private static void setActive(Object[] particle, boolean active) {
        ((boolean[]) particle[2])[0] = active;
        // Deactivation also zeroes the age.
        if (!active) {
            ((int[]) particle[1])[0] = 0;
        }

    }

    private static void initEmitter(Object[] emitter, int x, int y, int spreadX, int spreadY) {
        // Defaults: free particles searched from the front, random child, random angle, and the
        // sweep marked unstarted with MIN_VALUE.
        emitter[2] = new int[25];
        emitter[3] = new boolean[5];
        ((boolean[]) emitter[3])[0] = true;
        ((boolean[]) emitter[3])[1] = true;
        ((boolean[]) emitter[3])[4] = true;
        ((int[]) emitter[2])[11] = Integer.MIN_VALUE;
        ((int[]) emitter[2])[0] = x;
        ((int[]) emitter[2])[1] = y;
        ((int[]) emitter[2])[2] = spreadX;
        ((int[]) emitter[2])[3] = spreadY;
    }

    private static void setParticleCount(Object[] emitter, int count) {
        ((int[]) emitter[2])[5] = count;
        emitter[0] = new Object[count][];

        while (--count >= 0) {
            Object[] particle = new Object[3];
            particle[1] = new int[12];
            particle[2] = new boolean[1];
            ((Object[][]) emitter[0])[count] = particle;
        }

        resetEmitter(emitter);
    }

    private static void setEmitterTime(Object[] emitter, int time, int x, int y) {
        // Moves the emitter clock (value 7) to time. Time 0 restarts the emitter; a time at or
        // before the clock ages nothing and spawns nothing, but the clock is still set.
        if (time == 0) {
            resetEmitter(emitter);
        } else {
            int delta = time - ((int[]) emitter[2])[7];
            if (delta > 0) {
                ((int[]) emitter[2])[7] += delta;
                int free = ((int[]) emitter[2])[5];
                int i = ((int[]) emitter[2])[5];

                // age the live particles
                while (--i >= 0) {
                    Object[] particle = ((Object[][]) emitter[0])[i];
                    if (((boolean[]) particle[2])[0]) {
                        ((int[]) particle[1])[0] += delta;
                        if (((int[]) particle[1])[1] <= 0 || ((int[]) particle[1])[0] >= ((int[]) particle[1])[1]) {
                            setActive(particle, false);
                        }

                        // free counts particles inactive before this step, so ones expiring now
                        // can be reused only next step.
                        --free;
                    }
                }

                // Emission stops at end time value 6 unless it is 0.
                if (((int[]) emitter[2])[6] == 0 || ((int[]) emitter[2])[7] < ((int[]) emitter[2])[6]) {
                    // With interval 0 every free particle is refilled each step.
                    if (((int[]) emitter[2])[8] == 0) {
                        int n = free;
                        while (--n >= 0) {
                            spawnNext(emitter, x, y);
                        }
                    } else {
                        // A last-emission time after the clock means the clock was reset, so
                        // counting restarts from 0.
                        if (((int[]) emitter[2])[9] > ((int[]) emitter[2])[7]) {
                            ((int[]) emitter[2])[9] = 0;
                        }

                        int elapsed = ((int[]) emitter[2])[7] - ((int[]) emitter[2])[9];
                        if (elapsed >= ((int[]) emitter[2])[8]) {
                            // With interval 100, last emission at 0 and the clock at 350, three
                            // particles spawn, capped by free.
                            int n = elapsed / ((int[]) emitter[2])[8];
                            if (n > free) {
                                n = free;
                            }

                            while (--n >= 0) {
                                spawnNext(emitter, x, y);
                            }

                            ((int[]) emitter[2])[9] = ((int[]) emitter[2])[7];
                        }
                    }
                }
            }
        }

        ((int[]) emitter[2])[7] = time;
    }

    private static void resetEmitter(Object[] emitter) {
        // Clears every particle, the round-robin index, the sweep and the clock; value 9 is
        // corrected by setEmitterTime.
        int i = ((int[]) emitter[2])[5];

        while (--i >= 0) {
            setActive(((Object[][]) emitter[0])[i], false);
        }

        ((int[]) emitter[2])[10] = 0;
        ((int[]) emitter[2])[11] = Integer.MIN_VALUE;
        ((int[]) emitter[2])[7] = 0;
    }

    private static void spawnNext(Object[] emitter, int x, int y) {
        Object[] freeParticle = null;
        // Flag 0 picks the lowest free index, otherwise the highest.
        if (((boolean[]) emitter[3])[0]) {
            for (int i = 0; i < ((int[]) emitter[2])[5]; ++i) {
                Object[] particle = ((Object[][]) emitter[0])[i];
                if (!((boolean[]) particle[2])[0]) {
                    freeParticle = particle;
                    break;
                }
            }
        } else {
            int i = ((int[]) emitter[2])[5];

            while (--i >= 0) {
                Object[] particle = ((Object[][]) emitter[0])[i];
                if (!((boolean[]) particle[2])[0]) {
                    freeParticle = particle;
                    break;
                }
            }
        }

        // With every particle live, the spawn is skipped.
        if (freeParticle == null) {
            return;
        }

        int childIndex;
        // Random choice, or round-robin through the children: with 3 they come 0, 1, 2, 0.
        if (((boolean[]) emitter[3])[1]) {
            childIndex = Game.random(((Frame[]) emitter[1]).length);
        } else {
            childIndex = ((int[]) emitter[2])[10];
            ((int[]) emitter[2])[10] = ((int[]) emitter[2])[10] + 1;
            ((int[]) emitter[2])[10] = ((int[]) emitter[2])[10] % ((Frame[]) emitter[1]).length;
        }

        freeParticle[0] = ((Frame[]) emitter[1])[childIndex];
        // Spawn point is the emitter origin plus a random spread plus the given offset.
        int offsetX = ((int[]) emitter[2])[0] + Game.random(((int[]) emitter[2])[2]) + x;
        int offsetY = ((int[]) emitter[2])[1] + Game.random(((int[]) emitter[2])[3]) + y;
        ((int[]) freeParticle[1])[2] = offsetX;
        ((int[]) freeParticle[1])[3] = offsetY;
        // Lifetime is either the child's full duration or a random value in the range 13 to 14.
        if (((boolean[]) emitter[3])[3]) {
            setLifetime(freeParticle, totalDuration(((Frame[]) emitter[1])[childIndex].model));
        } else {
            setLifetime(freeParticle, ((int[]) emitter[2])[13] + Game.random(((int[]) emitter[2])[14] - ((int[]) emitter[2])[13]));
        }

        ((int[]) freeParticle[1])[8] = ((int[]) emitter[2])[23];
        ((int[]) freeParticle[1])[9] = ((int[]) emitter[2])[24];
        ((int[]) freeParticle[1])[5] = ((int[]) emitter[2])[17];
        ((int[]) freeParticle[1])[6] = ((int[]) emitter[2])[18];
        int speed;
        if (((int[]) emitter[2])[16] != ((int[]) emitter[2])[15]) {
            speed = ((int[]) emitter[2])[15] + Game.random(((int[]) emitter[2])[16] - ((int[]) emitter[2])[15]);
        } else {
            speed = ((int[]) emitter[2])[15];
        }

        ((int[]) freeParticle[1])[4] = Math.min(((int[]) freeParticle[1])[6], Math.max(((int[]) freeParticle[1])[5], speed));
        int acceleration;
        if (((int[]) emitter[2])[20] != ((int[]) emitter[2])[19]) {
            acceleration = ((int[]) emitter[2])[19] + Game.random(((int[]) emitter[2])[20] - ((int[]) emitter[2])[19]);
        } else {
            acceleration = ((int[]) emitter[2])[19];
        }

        ((int[]) freeParticle[1])[7] = acceleration;
        int angle = ((int[]) emitter[2])[21];
        if (((int[]) emitter[2])[22] != ((int[]) emitter[2])[21]) {
            if (((boolean[]) emitter[3])[4]) {
                angle = ((int[]) emitter[2])[21] + Game.random(((int[]) emitter[2])[22] - ((int[]) emitter[2])[21]);
            } else {
                // sweep the angle through the range step by step
                if (((int[]) emitter[2])[11] == Integer.MIN_VALUE) {
                    ((int[]) emitter[2])[11] = ((int[]) emitter[2])[21];
                }

                angle = ((int[]) emitter[2])[11];
                ((int[]) emitter[2])[11] = ((int[]) emitter[2])[11] + ((int[]) emitter[2])[12];
                if (((int[]) emitter[2])[11] < ((int[]) emitter[2])[21]) {
                    ((int[]) emitter[2])[11] = ((int[]) emitter[2])[22];
                } else if (((int[]) emitter[2])[11] > ((int[]) emitter[2])[22]) {
                    ((int[]) emitter[2])[11] = ((int[]) emitter[2])[21];
                }
            }
        }

        // Degrees become 65536 units per turn, so 90 becomes 16384. Sine is negated so positive
        // angles point up the screen.
        int fixedAngle = (angle << 16) / 360;
        ((int[]) freeParticle[1])[10] = Game.cos(fixedAngle);
        ((int[]) freeParticle[1])[11] = -Game.sin(fixedAngle);
        setActive(freeParticle, true);
    }

    private static void drawParticles(Object[] emitter, int x, int y) {
        for (int i = 0; i < ((int[]) emitter[2])[5]; ++i) {
            Object[] particle = ((Object[][]) emitter[0])[i];
            int[] state = (int[]) particle[1];
            if (((boolean[]) particle[2])[0] && state[1] > 0) {
                // Age squared divided by 1024 keeps the fixed-point scale of the motion terms.
                int ageSquared = state[0] * state[0] >> 10;
                int limitTime = 0;
                int limitSpeed = 0;
                // With acceleration, limitTime is when speed reaches the clamp in its direction:
                // speed 100, max 300, acceleration 50 give (200 << 10) / 50 = 4096.
                if (state[7] != 0) {
                    if (state[7] > 0) {
                        limitSpeed = state[6];
                    } else if (state[7] < 0) {
                        limitSpeed = state[5];
                    }

                    limitTime = (limitSpeed - state[4] << 10) / state[7];
                }

                int distance;
                // Without acceleration, or when the limit is reached at once, speed is constant.
                if (limitTime == 0) {
                    distance = state[4] * state[0] >> 10;
                } else if (state[0] < limitTime) {
                    // Before the limit: speed times age plus half acceleration times age squared,
                    // in fixed point.
                    distance = (state[0] * state[4] >> 10) + (state[7] * ageSquared >> 11);
                } else {
                    // After the limit: the distance covered up to it, plus the remaining time at
                    // limitSpeed.
                    int rest = state[0] - limitTime;
                    distance = (limitTime * state[4] >> 10) + (state[7] * (limitTime * limitTime >> 10) >> 11)
                            + (rest * limitSpeed >> 10);
                }

                // The direction scales the distance back by 15 bits; per-axis acceleration then
                // adds half of it times age squared.
                int px = state[2] + (state[10] * distance >> 15);
                int py = state[3] + (state[11] * distance >> 15);
                px += state[8] * ageSquared >> 11;
                py += state[9] * ageSquared >> 11;
                ((Frame) particle[0]).seekTo(state[0] * totalDuration(((Frame) particle[0]).model) / state[1]);
                ((Frame) particle[0]).drawAt(px + x, py + y);
            }
        }

    }

    public static void initDialog(Object[] dialog, int width, int height, int x, int y, int textId, String[] args) {
        // Dialog slots: 0 star positions, 1 wrapped rating text, 2 rating frame, 3 star frame, 4
        // border frames, 5 ints (width, height, y, phase, open progress, open time, stars, star
        // time), 6 rating flag, 7 text box.
        dialog[5] = new int[8];
        dialog[6] = new boolean[1];
        ((int[]) dialog[5])[0] = width;
        ((int[]) dialog[5])[1] = height;
        ((int[]) dialog[5])[4] = 0;
        ((int[]) dialog[5])[3] = 1;
        dialog[7] = null;
        ((boolean[]) dialog[6])[0] = false;
        dialog[4] = new Frame[borderFrameIds.length];

        for (int i = 0; i < ((Frame[]) dialog[4]).length; ++i) {
            ((Frame[]) dialog[4])[i] = FrameLoader.load(borderFrameIds[i]);
        }

        ((int[]) dialog[5])[2] = Game.getScreenHeight() - ((int[]) dialog[5])[1] >> 1;
        Object[] textBox = new Object[31];
        Game.initTextBox(textBox);
        dialog[7] = textBox;
        Game.setTextBoxMargins((Object[]) dialog[7], 1, 4, 3);
        Game.setTextBoxAlignment((Object[]) dialog[7], 2);
        Game.setTextBoxFonts((Object[]) dialog[7], Game.headerFont, Game.bodyFont, null);
        String text = "";
        // An active combo replaces textId and args with fixed text.
        if (GameScreen.comboActive) {
            String comboText;
            if (GameScreen.waveIndex == 1) {
                // Lines are joined with the two characters backslash and n.
                comboText = Game.getText(57) + "\\n" + Game.getText(56) + "\\n" + Game.getText(55) + "\\n" + Game.getText(54);
            } else {
                comboText = Game.getText(53);
            }

            Game.setTextBoxText((Object[]) dialog[7], 0, 1, comboText, null, -1);
        } else {
            if (textId != -1) {
                if (args != null) {
                    text = Game.formatText(Game.getText(textId), args);
                } else {
                    text = Game.getText(textId);
                }
            }

            Game.setTextBoxText((Object[]) dialog[7], 0, 1, text, null, -1);
        }

        // Height -1 measures the text, capped at 90% of screen height, then recentres: screen 320
        // and measured 100 give y 110.
        if (height == -1) {
            int measured = Game.measureTextBox((Object[]) dialog[7], width, Game.getScreenHeight() * 90 / 100);
            Game.layoutTextBox((Object[]) dialog[7], width, measured, false);
            ((int[]) dialog[5])[1] = measured;
            ((int[]) dialog[5])[2] = Game.getScreenHeight() - measured >> 1;
        } else {
            Game.layoutTextBox((Object[]) dialog[7], width, height, false);
        }

        Game.finishTextBox((Object[]) dialog[7]);
    }

    public static final void startDialog(Object[] dialog, int stars) {
        ((boolean[]) dialog[6])[0] = true;
        ((int[]) dialog[5])[6] = stars;
        int textId = 184;
        if (!Game.skipRating) {
            // The rating frames are loaded on first use and kept.
            if ((Frame) dialog[3] == null) {
                dialog[3] = FrameLoader.load(65743);
            }

            if ((Frame) dialog[2] == null) {
                dialog[2] = FrameLoader.load(65751);
            }

            // Star positions are boxes 0 to 2 of the rating frame, relative to the screen centre.
            dialog[0] = new int[3][2];
            ((int[][]) dialog[0])[0][0] = ((Frame) dialog[2]).findBox(0)[0] + (Game.getScreenWidth() >> 1);
            ((int[][]) dialog[0])[0][1] = ((Frame) dialog[2]).findBox(0)[1] + (Game.getScreenHeight() >> 1);
            ((int[][]) dialog[0])[1][0] = ((Frame) dialog[2]).findBox(1)[0] + (Game.getScreenWidth() >> 1);
            ((int[][]) dialog[0])[1][1] = ((Frame) dialog[2]).findBox(1)[1] + (Game.getScreenHeight() >> 1);
            ((int[][]) dialog[0])[2][0] = ((Frame) dialog[2]).findBox(2)[0] + (Game.getScreenWidth() >> 1);
            ((int[][]) dialog[0])[2][1] = ((Frame) dialog[2]).findBox(2)[1] + (Game.getScreenHeight() >> 1);
            // One, two or three stars pick the text; other counts keep the default.
            switch (((int[]) dialog[5])[6]) {
                case 1:
                    textId = 185;
                    break;
                case 2:
                    textId = 184;
                    break;
                case 3:
                    textId = 183;
                    break;
                default:
                    break;
            }

            // Wrapped to 200 px, the column width paintDialog uses.
            dialog[1] = Game.wrapText(Game.getText(textId), Game.bodyFont, 200);
            return;
        }

        // With skipRating no frames are loaded and the default text is used.
        dialog[1] = Game.wrapText(Game.getText(184), Game.bodyFont, 200);
    }

    public static final void paintDialog(Object[] dialog, Graphics g) {
        int screenWidth = Game.getScreenWidth();
        Game.getScreenHeight();
        // Hidden until open progress reaches 75 of 300.
        if (((int[]) dialog[5])[4] < 75) {
            return;
        }

        int fullWidth = Game.getScreenWidth();
        int screenHeight = Game.getScreenHeight();
        // Size grows with progress: at 150 the box is half size, and Math.min caps it at full
        // size.
        int dialogWidth = Math.min(((int[]) dialog[5])[0], ((int[]) dialog[5])[0] * Math.abs(((int[]) dialog[5])[4]) / 300);
        int dialogHeight = Math.min(((int[]) dialog[5])[1], ((int[]) dialog[5])[1] * Math.abs(((int[]) dialog[5])[4]) / 300);
        int dialogX = (fullWidth >> 1) - (dialogWidth >> 1);
        int dialogY = ((int[]) dialog[5])[2];
        // The background frame is tiled inside the box; the loops step by frame size, so border
        // frames need positive width and height.
        g.setClip(dialogX, dialogY, dialogWidth, dialogHeight);

        for (int yPos = dialogY; yPos < dialogY + dialogHeight; yPos += getFrameHeight(((Frame[]) dialog[4])[8].model)) {
            for (int xPos = dialogX; xPos < dialogX + dialogWidth; xPos += getFrameWidth(((Frame[]) dialog[4])[8].model)) {
                ((Frame[]) dialog[4])[8].paint(g, xPos, yPos);
            }
        }

        // Top and bottom edges, clipped to the box's width.
        g.setClip(dialogX, 0, dialogWidth, screenHeight);

        for (int xPos = dialogX; xPos < dialogX + dialogWidth; xPos += getFrameWidth(((Frame[]) dialog[4])[0].model)) {
            ((Frame[]) dialog[4])[0].paint(g, xPos, dialogY);
            ((Frame[]) dialog[4])[4].paint(g, xPos, dialogY + dialogHeight);
        }

        // Right and left edges, clipped to the box's height.
        g.setClip(0, dialogY, fullWidth, dialogHeight);

        for (int yPos = dialogY; yPos < dialogY + dialogHeight; yPos += getFrameHeight(((Frame[]) dialog[4])[2].model)) {
            ((Frame[]) dialog[4])[2].paint(g, dialogX + dialogWidth, yPos);
            ((Frame[]) dialog[4])[6].paint(g, dialogX, yPos);
        }

        // Corners are drawn unclipped at the four box corners.
        g.setClip(0, 0, fullWidth, screenHeight);
        ((Frame[]) dialog[4])[1].paint(g, dialogX + dialogWidth, dialogY);
        ((Frame[]) dialog[4])[3].paint(g, dialogX + dialogWidth, dialogY + dialogHeight);
        ((Frame[]) dialog[4])[5].paint(g, dialogX, dialogY + dialogHeight);
        ((Frame[]) dialog[4])[7].paint(g, dialogX, dialogY);
        // Text only appears in phase 2, fully open.
        if ((Object[]) dialog[7] != null && ((int[]) dialog[5])[3] == 2) {
            int textY = ((int[]) dialog[5])[2];
            Game.paintTextBox((Object[]) dialog[7], g, screenWidth / 2 - ((int[]) dialog[5])[0] / 2, textY);
        }

        if (((boolean[]) dialog[6])[0] && ((int[]) dialog[5])[3] == 2) {
            if (!Game.skipRating) {
                ((Frame) dialog[2]).drawAt(Game.getScreenWidth() >> 1, (Game.getScreenHeight() >> 1) + 5);

                // Stars 0 and 1 use their own positions; any further star uses the third.
                for (int star = 0; star < ((int[]) dialog[5])[6]; ++star) {
                    if (star == 0) {
                        ((Frame) dialog[3]).drawAt(((int[][]) dialog[0])[0][0], ((int[][]) dialog[0])[0][1] + 5);
                    } else if (star == 1) {
                        ((Frame) dialog[3]).drawAt(((int[][]) dialog[0])[1][0], ((int[][]) dialog[0])[1][1] + 5);
                    } else {
                        ((Frame) dialog[3]).drawAt(((int[][]) dialog[0])[2][0], ((int[][]) dialog[0])[2][1] + 5);
                    }
                }
            }

            // Rating text is centred in a 200 px column at the box's vertical middle.
            Game.drawTextLines(g, (String[]) dialog[1], Game.bodyFont, (Game.getScreenWidth() >> 1) - 100,
                    ((int[]) dialog[5])[2] + (((int[]) dialog[5])[1] >> 1) - Game.getFontHeight(Game.bodyFont), 200, 25, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static final void updateDialog(Object[] dialog, int delta) {
        // Phases: 1 opening, 2 open, 3 closing, 0 closed and idle.
        switch (((int[]) dialog[5])[3]) {
            case 1:
                ((int[]) dialog[5])[4] = Math.min(((int[]) dialog[5])[4] + delta, 300);
                if (((int[]) dialog[5])[4] == 300) {
                    setPhase(dialog, 2);
                }
                break;
            case 2:
                ((int[]) dialog[5])[5] += delta;
                if ((Object[]) dialog[7] != null) {
                    Game.updateTextBox((Object[]) dialog[7], delta);
                }

                if (((boolean[]) dialog[6])[0] && !Game.skipRating) {
                    ((int[]) dialog[5])[7] += delta;
                    if ((Frame) dialog[3] != null) {
                        // Once its timer passes the star frame's duration, the star animation
                        // holds on its last frame.
                        if (((int[]) dialog[5])[7] > totalDuration(((Frame) dialog[3]).model)) {
                            ((Frame) dialog[3]).setFrame(((Frame) dialog[3]).getFrameCount() - 1);
                        } else {
                            ((Frame) dialog[3]).advance(delta);
                        }
                    }
                }
                break;
            case 3:
                ((int[]) dialog[5])[4] = Math.max(((int[]) dialog[5])[4] - delta, 0);
                if (((int[]) dialog[5])[4] == 0) {
                    setPhase(dialog, 0);
                }
                break;
            default:
                break;
        }

    }

    public static final void handleKey(Object[] dialog, int key, int type) {
        // Only an open dialog reacts to keys.
        if (((int[]) dialog[5])[3] == 2) {
            if (type != 0 && type != 1) {
                // For other event types, only type 3 with key 1 or 15 closes the dialog.
                if ((type != 3 || key != 1) && (type != 3 || key != 15)) {
                    return;
                }
            } else {
                // Mapped key 53 closes on type 0 and is ignored on type 1; other keys of type 0 or
                // 1 go to the text box.
                switch (Game.mapKey(key)) {
                    case 53:
                        if (type == 0) {
                            break;
                        }
                        return;
                    default:
                        if ((Object[]) dialog[7] != null) {
                            Game.handleTextBoxKey((Object[]) dialog[7], key, type);
                        }
                        return;
                }
            }

            setPhase(dialog, 3);
        }

    }

    public static final void dismissDialog(Object[] dialog) {
        setPhase(dialog, 3);
    }

    private static void setPhase(Object[] dialog, int phase) {
        // Entering phase 2 pins progress at 300. Closing starts from the current progress, so
        // dismissing while opening shrinks from the partial size.
        if (phase == 2) {
            ((int[]) dialog[5])[4] = 300;
        }

        ((int[]) dialog[5])[3] = phase;
    }

    public static final int getPhase(Object[] dialog) {
        return ((int[]) dialog[5])[3];
    }

    static {
        emptyBoxes = new int[0][];
        emptyEmitters = new Object[0][];
        emptyCommands = new int[0][];
        scratch = new int[2];
        placeholderInts = new int[1];
        maxDelays = new int[]{Integer.MAX_VALUE};
        // The entry table grows in steps of 333.
        entries = new Vector(333, 333);
        entryUsage = new short[333];
        entryIds = new int[333];
        entryFormats = new byte[333];
        entryKeys = new short[333];
        cachingEnabled = true;
        // Timing and scale use 10 fraction bits, so fixedOne 1024 stands for 1.0.
        fixedShift = 10;
        fixedOne = 1 << fixedShift;
        // Order matches the indexes paintDialog draws as edges, corners and background.
        borderFrameIds = new int[]{65596, 65598, 65595, 65601, 65605, 65600, 65612, 65602, 65599};
    }
}

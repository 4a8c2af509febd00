import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet class that handles main game loop, screen transitions and lifecycle events.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    /**
     * Set by the constructor. setScreen and requestUrl read it, so a subclass must be constructed
     * before they are called.
     */
    private static GameMidlet instance;
    protected boolean finished;
    private boolean initialized;
    private boolean started;
    private boolean isDone = false;
    private boolean paused;
    private static boolean suppressReport;
    private boolean forced;
    private static Thread worker;
    private static boolean ready;
    private int[] samples;
    private int sampleIndex;
    private int accumulated;
    private long lastTime;
    private boolean resumePending;
    private boolean scheduled;

    protected GameMidlet() {
        instance = this;
        GameCanvas.attachApp(this);
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    /**
     * Runs one frame per call and re-queues itself with callSerially, so frames run on the event
     * thread in turn with other serial events. The chain stops once paused or finished is set.
     */
    public void run() {
        try {
            if (!isDone) {
                // Samples are allocated before resetTimer, which writes into them. If
                // onStateChange(2) throws, initialized stays false and setup repeats on the next
                // call.
                if (!initialized) {
                    samples = new int[8];
                    resetTimer();
                    GameCanvas.loadAppStrings();
                    onStateChange(2);
                    initialized = true;
                }
                // Resume completes here rather than in startApp, so onStateChange(1) reaches the
                // subclass on the same thread as update. paused is cleared before the frame block
                // below, so a frame also runs in this call.
                if (resumePending) {
                    onStateChange(1);
                    GameCanvas.flushKeyQueue(1);
                    paused = false;
                    resumePending = false;
                    GameCanvas.forceRepaint();
                }
                if (ready) {
                }
                if (!paused && !finished) {
                    int dt = smoothedTime();
                    // suppressReport is cleared after every frame, so suppressFrameReport skips
                    // only the next report.
                    if (!suppressReport) {
                        GameCanvas.getSettings().tick(lastFrameTime());
                    }
                    suppressReport = false;
                    System.gc();
                    GameCanvas.flushPendingInput();
                    update(dt);
                    GameCanvas.flushKeyQueue(2);
                    GameCanvas.forceRepaint();
                }
                Thread.yield();
            } else {
                GameCanvas.releaseMusicPlayer();
                GameCanvas.stopCurrentTrack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Re-queue only while running. Otherwise clear scheduled under the same lock startApp
            // checks, so a later startApp can begin a new chain; a resume that came in meanwhile
            // found scheduled still set and queued nothing, so the chain goes on for it here.
            if (!finished && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    scheduled = resumePending && !finished;
                    if (scheduled) {
                        Display.getDisplay(this).callSerially(this);
                    }
                }
            }
        }
        // This path follows destroyApp(false), for example from requestUrl, and it runs once
        // because finished stops re-queuing. destroyApp(true) already sent onStateChange(3), which
        // forced prevents from being sent twice.
        if (finished && !forced) {
            GameCanvas.releaseMusicPlayer();
            GameCanvas.stopCurrentTrack();
            onStateChange(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.releaseMusicPlayer();
        GameCanvas.stopCurrentTrack();
        // forced tells run to skip its own teardown. finished ends the frame chain at the next
        // finally.
        forced = unconditional;
        finished = true;
        if (unconditional) {
            onStateChange(3);
            try {
                if (worker != null) {
                    worker.join();
                    worker = null;
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    protected void pauseApp() {
        // Repeated pauseApp calls do nothing until a resume clears paused.
        if (!paused) {
            GameCanvas.stopMusic();
            GameCanvas.releaseMusicPlayer();
            onStateChange(0);
            GameCanvas.flushKeyQueue(0);
            paused = true;
        }
    }

    protected void startApp() {
        // On resume, lastTime is reset so the first frame's dt excludes the paused time. scheduled
        // stops a second chain from starting while a call is still queued.
        if (started && paused) {
            lastTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                if (paused && !scheduled) {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!started) {
            GameCanvas.setActive(true);
            synchronized (this) {
                if (!scheduled) {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void paint(Graphics g);

    /** Override to update game logic; {@code deltaTime} is in milliseconds */
    public abstract void update(int deltaTime);

    public abstract void handleKey(int key, int eventType);

    /** Called on lifecycle state changes. ({@code state} 0=paused, 1=resumed, 2=init, 3=destroyed) */
    public abstract void onStateChange(int state);

    public abstract String[][] loadTexts();

    public abstract String getText(int category, int index, int value);

    public View createCanvas() {
        return new ScrollMenu();
    }

    /**
     * samples must already exist; run allocates them before its first call here.
     */
    public void resetTimer() {
        lastTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; i++) {
            samples[i] = 0;
        }
        accumulated = 0;
    }

    /**
     * accumulated always equals the sum of the eight stored samples, each clipped to 500, so the
     * clipped value is subtracted just as it was added. For example, eight 40 ms frames give 320
     * >> 3 = 40. One 2000 ms stall counts as 500 and lifts the result to (280 + 500) >> 3 = 97.
     * Just after resetTimer the zero slots pull the result low, and a first 40 ms frame returns 5.
     */
    protected int smoothedTime() {
        long now = System.currentTimeMillis();
        int dt = (int)(now - lastTime);
        lastTime = now;
        // clipped rolling average (8 samples max 500ms each)
        accumulated -= Math.min(samples[sampleIndex], 500);
        accumulated += Math.min(dt, 500);
        samples[sampleIndex] = dt;
        // This parses as (sampleIndex + 1) & 7, so 7 wraps to 0.
        sampleIndex = sampleIndex + 1 & 7;
        return accumulated >> 3;
    }

    public int lastFrameTime() {
        // Returns the raw, unclipped dt written by the last smoothedTime call.
        int idx = sampleIndex - 1;
        if (idx < 0) {
            idx = 7;
        }
        return samples[idx];
    }

    public void paintOverlay(Graphics g) {
    }

    /** Transitions to the given displayable */
    public static void setScreen(Displayable d) {
        Display.getDisplay(instance).setCurrent(d);
    }

    /** Passes a URL to the platform; destroys the app when the platform asks it to exit first */
    public static boolean requestUrl(String url) {
        boolean succeeded = true;
        try {
            // platformRequest returns true when the MIDlet must exit before the request is served.
            // The result is false only if an exception is thrown.
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            succeeded = false;
        }
        return succeeded;
    }

    /** Prevents the next frame from reporting its time to settings */
    public static void suppressFrameReport() {
        suppressReport = true;
    }

    /** Bind an image to a drawing surface slot (convenience) */
    public static void setImage(Object[] slot, Image img) {
        // Slot layout used by all these helpers: [0] Graphics, [1] int[][] table, [2] Image, [3]
        // int[] buffer, [4] clip {x, y, w, h}. A slot needs length 5, and a fresh clip array means
        // no clip.
        slot[4] = new int[4];
        slot[2] = img;
        // getGraphics works only on mutable images. For an immutable image, slot[0] is left as it
        // was.
        if (img.isMutable()) {
            slot[0] = img.getGraphics();
        }
    }

    /** Create a mutable image of the given dimensions bound to a slot */
    public static void createImage(Object[] slot, int width, int height) {
        slot[4] = new int[4];
        slot[2] = Image.createImage(width, height);
        slot[0] = ((Image)slot[2]).getGraphics();
    }

    /** Load an image by its id and bind it to a slot */
    public static void createImageById(Object[] slot, int imageId) {
        slot[4] = new int[4];
        setImage(slot, GameCanvas.loadImage(imageId));
    }

    /** Same as createImageById; the byte argument is not used */
    public static void createImageFromRes(Object[] slot, int imageId, byte post) {
        slot[4] = new int[4];
        setImage(slot, GameCanvas.loadImage(imageId));
    }

    /** Store an int table in a slot */
    public static void setTable(Object[] slot, int[][] tiles) {
        slot[1] = tiles;
    }

    /** Retrieve the int table stored in a slot */
    public static int[][] getTable(Object[] slot) {
        return (int[][])slot[1];
    }

    public static int[] getBuffer(Object[] slot) {
        return (int[])slot[3];
    }

    public static void copyBuffer(Object[] slot, int[] source) {
        if (source != null) {
            int len = source.length;
            // An existing slot[3] is reused, so it must be at least source.length long. A null
            // source clears the slot.
            if ((int[])slot[3] == null) {
                slot[3] = new int[len];
            }
            for (int i = len; --i >= 0; ) {
                ((int[])slot[3])[i] = source[i];
            }
        } else {
            slot[3] = null;
        }
    }

    /** Store the clip rectangle and apply it to the graphics of a mutable surface */
    public static void setClipRect(Object[] slot, int x, int y, int clipW, int clipH) {
        ((int[])slot[4])[0] = x;
        ((int[])slot[4])[1] = y;
        ((int[])slot[4])[2] = clipW;
        ((int[])slot[4])[3] = clipH;
        // Only mutable images have a Graphics in slot[0]. A zero width or height means no clip, so
        // the whole image becomes the clip.
        if (isMutable(slot)) {
            if (hasClip(slot)) {
                ((Graphics)slot[0]).setClip(x, y, clipW, clipH);
            } else {
                ((Graphics)slot[0]).setClip(0, 0, ((Image)slot[2]).getWidth(), ((Image)slot[2]).getHeight());
            }
        }
    }

    /** Clear the clip rectangle (reset to full surface) */
    public static void resetClip(Object[] slot) {
        setClipRect(slot, 0, 0, 0, 0);
    }

    /** Check if a clip rectangle has been set */
    public static boolean hasClip(Object[] slot) {
        // Both fields must be non-zero. getBufferWidth and getBufferHeight each test only their own
        // field.
        return ((int[])slot[4])[2] != 0 && ((int[])slot[4])[3] != 0;
    }

    public static int getClipX(Object[] slot) {
        return ((int[])slot[4])[0];
    }

    public static int getClipY(Object[] slot) {
        return ((int[])slot[4])[1];
    }

    public static int getClipWidth(Object[] slot) {
        return ((int[])slot[4])[2];
    }

    public static int getClipHeight(Object[] slot) {
        return ((int[])slot[4])[3];
    }

    /** Get the image from a bound slot */
    public static Image getImage(Object[] slot) {
        return (Image)slot[2];
    }

    /**
     * Get graphics context from slot.
     */
    public static Graphics getGraphics(Object[] slot) {
        return (Graphics)slot[0];
    }

    /** Get the height of a drawing surface (uses clip dimensions if set) */
    public static int getBufferHeight(Object[] slot) {
        if (((int[])slot[4])[3] != 0) {
            return ((int[])slot[4])[3];
        }
        return ((Image)slot[2]).getHeight();
    }

    /**
     * Read pixel data from the image into an array.
     * @param dest output array
     * @param offset index in dest of the first pixel written
     * @param stride scanline length in dest
     * @param srcX x coordinate, relative to the clip origin when a clip is set
     * @param srcY y coordinate, relative to the clip origin when a clip is set
     * @param regionW width of the region to read
     * @param regionH height of the region to read
     */
    public static void readPixels(Object[] slot, int[] dest, int offset, int stride, int srcX, int srcY, int regionW, int regionH) {
        // For example, a clip origin of (16, 8) with srcX 2 and srcY 3 reads from image pixel (18,
        // 11).
        if (hasClip(slot)) {
            srcX += ((int[])slot[4])[0];
            srcY += ((int[])slot[4])[1];
        }
        ((Image)slot[2]).getRGB(dest, offset, stride, srcX, srcY, regionW, regionH);
    }

    /** Get the width of a drawing surface (uses clip dimensions if set) */
    public static int getBufferWidth(Object[] slot) {
        if (((int[])slot[4])[2] != 0) {
            return ((int[])slot[4])[2];
        }
        return ((Image)slot[2]).getWidth();
    }

    /** Check if the image is mutable (has drawing capability) */
    public static boolean isMutable(Object[] slot) {
        return ((Image)slot[2]).isMutable();
    }
}

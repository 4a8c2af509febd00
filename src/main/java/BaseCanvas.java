/*
 * Runs the MIDlet lifecycle and a game loop that reschedules itself. startApp queues run through
 * Display.callSerially. Each run does one-time setup, handles a pending resume, measures frame
 * time, advances a trial countdown, calls update with a smoothed delta and requests a repaint,
 * then queues itself again unless paused or destroyed. The scheduled flag, changed only under the
 * instance lock, keeps at most one run queued. Static helpers treat an Object[] as an off-screen
 * buffer record and copy regions as color-keyed ARGB.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas
  extends MIDlet
  implements Runnable
{
  /**
   * Set by the constructor so static helpers such as openUrl can reach the running MIDlet.
   */
  static BaseCanvas instance;
  private boolean initialized;
  private boolean started;
  private boolean paused;
  protected boolean destroyed;
  private boolean unconditional;
  private boolean resumed;
  private boolean scheduled;
  private long lastTime;
  private int frameIndex;
  private int[] frameTimes;
  private int frameTimeSum;
  private static Image keyImage;
  private static Graphics keyGraphics;
  /**
   * One-shot flag: when set, the next frame skips the trial countdown, and the flag is then
   * cleared.
   */
  static boolean skipTrialUpdate = false;
  
  protected BaseCanvas()
  {
    instance = this;
    Game.setMidlet(this);
  }
  
  public void run()
  {
    try
    {
      if (!this.initialized) {
        // frameTimes must exist before resetTiming, which zeroes it and sets lastTime so the first
        // delta is small.
        this.frameTimes = new int[8];
        resetTiming();
        Game.initialize();
        
        setState(2);
        this.initialized = true;
      }
      // Set by startApp; clearing paused here lets this same run continue into the frame below.
      if (this.resumed) {
        setState(1);
        
        Game.setRenderMode(1);
        
        this.paused = false;
        this.resumed = false;
        
        Game.refresh();
      }
      if ((!this.paused) && (!this.destroyed)) {
        long now = System.currentTimeMillis();
        int delta = (int)(now - this.lastTime);
        this.lastTime = now;
        // rolling sum of the last 8 frame times, each capped at 500 ms
        this.frameTimeSum -= Math.min(this.frameTimes[this.frameIndex], 500);
        
        this.frameTimeSum += Math.min(delta, 500);
        this.frameTimes[this.frameIndex] = delta;
        
        // Addition binds tighter than &, so this advances the index and wraps it within 0 to 7.
        this.frameIndex = this.frameIndex + 1 & 0x7;
        
        int averageDelta = this.frameTimeSum >> 3;
        
        if (!skipTrialUpdate) {
          TrialScreen trial = Game.getTrialScreen();
          // previous is the slot just written, so the trial clock adds the raw, uncapped delta and
          // keeps real time through stalls, unlike averageDelta.
          int previous = this.frameIndex - 1 < 0 ? 7 : this.frameIndex - 1;
          int lastDelta = this.frameTimes[previous];
          
          // A timeLimit of 0 disables the countdown. On expiry, status 1 and state 5 are set once,
          // because timerActive is cleared.
          if (trial.timerActive && trial.timeLimit != 0) {
            trial.elapsedTime += lastDelta;
            if (trial.elapsedTime > trial.timeLimit) {
              trial.status = 1;
              trial.timerActive = false;
              instance.setState(5);
            }
          }
        }
        skipTrialUpdate = false;
        Game.beginFrame();
        update(averageDelta);
        
        Game.setRenderMode(2);
        
        Game.refresh();
      }
      
      Thread.sleep(1L);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Queuing the next run in finally keeps the loop alive after an exception. When stopping,
      // scheduled is cleared so startApp can queue a new run; a resume that came in meanwhile
      // found scheduled still set, so the run is queued for it here.
      if ((!this.destroyed) && (!this.paused)) {
        Display.getDisplay(this).callSerially(this);
      } else {
        synchronized (this) {
          this.scheduled = this.resumed && !this.destroyed;
          if (this.scheduled) {
            Display.getDisplay(this).callSerially(this);
          }
        }
      }
    }
    // A conditional destroy is completed here after the loop stops; an unconditional one already
    // set state 3 in destroyApp and ends without notifyDestroyed.
    if ((this.destroyed) && (!this.unconditional)) {
      Game.stop();
      Game.shutdown();
      setState(3);
      notifyDestroyed();
    }
  }
  
  protected void destroyApp(boolean unconditional)
  {
    Game.stop();
    Game.shutdown();
    this.unconditional = unconditional;
    this.destroyed = true;
    
    if (unconditional) {
      setState(3);
    }
  }
  
  protected void pauseApp()
  {
    // Guarded by paused so repeated calls act once; the flag also stops run from queuing itself.
    if (!this.paused) {
      Game.pause();
      
      Game.stop();
      setState(0);
      
      Game.setRenderMode(0);
      
      this.paused = true;
    }
  }
  
  protected void startApp()
  {
    if ((this.started) && (this.paused))
    {
      // Resetting lastTime keeps the paused interval out of the next delta.
      this.lastTime = System.currentTimeMillis();
      
      this.resumed = true;
      synchronized (this) {
        // No new run is queued while one is still pending; that run will see resumed.
        if ((this.paused) && (!this.scheduled)) {
          this.scheduled = true;
          Display.getDisplay(this).callSerially(this);
        }
      }
      
    }
    else if (!this.started)
    {
      Game.setVisible(true);
      synchronized (this) {
        if (!this.scheduled) {
          this.scheduled = true;
          Display.getDisplay(this).callSerially(this);
        }
      }
      this.started = true;
    }
  }
  
  public abstract void update(int delta);
  
  public abstract void handleInput(int key, int eventType);
  
  public abstract void render(Graphics g);
  
  public abstract void setState(int state);
  
  public abstract String[][] getTexts();
  
  public abstract String getText(int index);
  
  public final void resetTiming()
  {
    this.lastTime = System.currentTimeMillis();
    
    this.frameIndex = 0;
    for (int index = 0; index < 8; index++) {
      this.frameTimes[index] = 0;
    }
    this.frameTimeSum = 0;
  }
  
  public void renderOverlay(Graphics g) {}
  
  /**
   * Returns false only when the request throws. When platformRequest reports that the MIDlet must
   * exit first, a conditional destroy is started.
   */
  public static boolean openUrl(String url)
  {
    boolean success = true;
    try
    {
      if (instance.platformRequest(url))
      {
        instance.destroyApp(false);
      }
    } catch (Exception e) {
      success = false;
    }
    
    return success;
  }
  
  // buffer layout: [0] Graphics, [2] Image, [4] int[] {width, height}
  public static void initFromImage(Object[] buffer, Image image)
  {
    buffer[4] = new int[2];
    
    buffer[2] = image;
    // An immutable image gets no Graphics, so slot 0 is left unchanged.
    if (image.isMutable()) {
      buffer[0] = image.getGraphics();
    }
  }
  
  public static void createBuffer(Object[] buffer, int width, int height)
  {
    buffer[4] = new int[2];
    
    buffer[2] = Image.createImage(width, height);
    
    buffer[0] = ((Image)buffer[2]).getGraphics();
  }
  
  public static void initFromResource(Object[] buffer, int imageId)
  {
    buffer[4] = new int[2];
    
    initFromImage(buffer, Game.getImage(imageId));
  }
  
  /**
   * Stores a logical size in slot 4 and clips drawing to it. If either dimension is 0, the clip
   * covers the whole image; immutable images are not clipped.
   */
  public static final void resizeBuffer(Object[] buffer, int width, int height)
  {
    ((int[])buffer[4])[0] = width;
    ((int[])buffer[4])[1] = height;
    
    if (((Image)buffer[2]).isMutable()) {
      if (hasSize(buffer)) {
        ((Graphics)buffer[0]).setClip(0, 0, width, height);
      } else {
        ((Graphics)buffer[0]).setClip(0, 0, ((Image)buffer[2]).getWidth(), ((Image)buffer[2]).getHeight());
      }
    }
  }
  
  public static final boolean hasSize(Object[] buffer)
  {
    return (((int[])buffer[4])[0] != 0) && (((int[])buffer[4])[1] != 0);
  }
  
  public static final int getBufferWidth(Object[] buffer)
  {
    // A stored width of 0 means no logical size, so the image's own width is used.
    return ((int[])buffer[4])[0] != 0 ? ((int[])buffer[4])[0] : ((Image)buffer[2]).getWidth();
  }
  
  public static final int getBufferHeight(Object[] buffer)
  {
    return ((int[])buffer[4])[1] != 0 ? ((int[])buffer[4])[1] : ((Image)buffer[2]).getHeight();
  }
  
  // copies a region as ARGB; pixels left magenta become fully transparent
  public static final void copyAndKeyMagenta(Object[] buffer, int[] rgb, int offset, int scanLength, int x, int y, int width, int height)
  {
    // The scratch image is reused and is recreated at exactly the requested size when either
    // dimension is too small, e.g. a 20x100 request after a 100x20 one. Its color is set once at
    // creation and serves every later fill.
    if ((keyImage == null) || (width > keyImage.getWidth()) || (height > keyImage.getHeight())) {
      keyImage = Image.createImage(width, height);
      
      keyGraphics = keyImage.getGraphics();
      keyGraphics.setColor(-65281);
    }
    
    keyGraphics.fillRect(0, 0, width, height);
    
    // Shifting by -x,-y puts the region at the origin over the key-colored fill.
    keyGraphics.drawImage((Image)buffer[2], -x, -y, Graphics.TOP | Graphics.LEFT);
    
    keyImage.getRGB(rgb, offset, scanLength, 0, 0, width, height);
    
    for (int row = 0; row < height; row++) {
      int rowEnd = offset + width;
      
      for (int index = offset; index < rowEnd; index++) {
        // Source pixels that already have the key color also become transparent.
        if (rgb[index] == -65281) {
          rgb[index] = 0;
        }
      }
      
      // offset advances by scanLength per row, so rgb may be wider than the copied region.
      offset += scanLength;
    }
  }
}

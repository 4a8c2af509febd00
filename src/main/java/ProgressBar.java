import javax.microedition.lcdui.Graphics;

/**
 * Progress bar drawn at the bottom of the screen,
 * together with an animation that reacts to the keys.
 */
public class ProgressBar extends Mover {

    public int originX;
    public int originY;
    public static int barWidth;
    public static int barY;
    /**
     * Computed at class load, so the screen size must be known by then. Wheel wraps angle within
     * plus or minus this value.
     */
    public static final int maxWidth = GameCanvas.screenWidth()*5;
    public static int panelY;
    public int value;
    private Sprite[] bars;
    private Sprite track;
    private Sprite[] icons;
    public boolean active;
    public int index;
    public Sprite selected;
    private int timer;
    public int max;
    public static boolean dirty;

   public ProgressBar() {
   }

   public ProgressBar(int[] ids) {
      this.bars = new Sprite[6];

      this.icons = new Sprite[2];
      this.icons[0] = AnimationPool.createAnimation(65633);
      this.icons[1] = AnimationPool.createAnimation(65632);
      this.track = AnimationPool.createAnimation(65596);


      this.bars[1] = AnimationPool.createAnimation(ids[0]);
      this.bars[3] = AnimationPool.createAnimation(ids[1]);
      // bars[0] and bars[1] are the same animation, so states 0 and 1 draw the same frames.
      this.bars[0] = this.bars[1];

      // A 240-pixel-wide screen gives barWidth 30, originY 3, and endX = endY = 27.
      barWidth = GameCanvas.screenWidth() / 8;
      barY = GameCanvas.screenHeight() * 3 / 4 + 25;
      panelY = GameCanvas.screenHeight() - GameLevel.baseWidth * 2 / 8 + GameLevel.baseWidth;
      this.originY = GameCanvas.screenWidth() /8/ 8;
      this.startX = GameCanvas.screenWidth() / 2 - this.width / 2;
      this.startY = GameCanvas.screenHeight() - this.depth / 8;

      this.counter = this.startX + GameLevel.baseWidth;
      this.phase = GameCanvas.screenHeight() - this.originX * 2 / 8 + GameLevel.baseWidth + GameLevel.widthOffset;
      this.endX = barWidth - this.originY;
      this.endY = barWidth - this.originY;
      this.width = this.bars[0].getWidth();
      this.depth = this.bars[0].getHeight();
      this.value = 5;
      this.max = this.value;
      this.active = true;
   }

   public int getPercent() {
      // max must be nonzero, and release sets it to 0. Value 3 with max 5 gives 60.
      return this.value * 100 / this.max * 100 / 100;
   }

   public void paintBar(Graphics g, int percent) {

       int screenW = GameCanvas.screenWidth();
       int screenH = GameCanvas.screenHeight();

       // Centres horizontally (base)
       int centerX = screenW >> 1;

       // Bottom margin of 1/32 of the screen height
       int baseY = screenH >> 5;
       int posY = screenH - baseY;

       // Start of the fill, just after the left icon
       int fillX = (screenW >> 1) - (track.getWidth() >> 1) + icons[0].getWidth();
       // The fill spans the track width minus two icon widths: track 100, icon 10 and 40% give
       // 32.
       int fillY = posY - (track.getHeight() >> 1) + 6;

       // Compute the fill width from the percentage

       int fillWidth = (track.getWidth()-icons[0].getWidth() * 2) * percent / 100;

       track.drawAt(centerX, posY);

       // Fill colour
       g.setColor(0xADDA);

       // At 0% only the track is drawn.
       if (percent > 0)
       {
           // Draw the fill
           g.fillRect(fillX + 0, fillY - 1 - 3, fillWidth, 5);

           icons[0].drawAt(fillX -1 - 0, fillY + 0+0);
           icons[1].drawAt(fillX + fillWidth+ 2+0, fillY + 0+0);
       }
   }




   public static   void paintBackground(Graphics g)
   {
       g.setColor(0xDD2726);

       g.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
   }

   public void updateBar(int delta) {
      // 0 is idle, 1 while left or right is held, and 3 while Player2.fastScroll is set. Fast
      // scrolling overrides movement.
      switch(this.state) {
      case 0:
         if(GameLevel.keyLeft || GameLevel.keyRight) {
            this.state = Player2.fastScroll?3:1;
         }

         this.bars[0].setFrame(0);
         break;
      case 1:
         this.bars[1].advance(delta);
         if(!GameLevel.keyLeft && !GameLevel.keyRight) {
            this.state = 0;
         }

         if(Player2.fastScroll) {
            this.state = 3;
         }
         break;
      case 3:
         this.bars[3].advance(delta);
         if(!Player2.fastScroll) {
            this.state = 0;
         }

         return;
      }

   }

   /**
    * barWidth, barY, panelY and dirty are static, so this resets them for every ProgressBar. icons
    * and track must be non-null here.
    */
   public void release() {
      if(this.bars != null) {
         for(int idx = 0; idx < this.bars.length; ++idx) {
            if(this.bars[idx] != null) {
               this.bars[idx].releaseFrames();
            }
         }
      }

       this.icons[0].releaseFrames();
       this.icons[1].releaseFrames();
       this.icons = null;

       this.track.releaseFrames();
       this.track = null;
       this.bars = null;
      this.originX = 0;
      this.originY = 0;
      barWidth = 0;
      barY = 0;
      panelY = 0;
      this.value = 0;
      dirty = false;
      this.max = 0;
      this.index = 0;
      this.active = false;
   }

   public void paintState(Graphics g) {
      switch(this.state) {
      case 0:
         this.bars[0].drawAt(this.startX, this.startY);
         break;
      case 1:
         this.bars[1].drawAt(this.startX, this.startY);
         break;
      // State 4 draws the same animation as state 3.
      case 3:
      case 4:
         this.bars[3].drawAt(this.startX, this.startY);
      }

   }

   public void resetTimer() {
      if(this.selected != null) {
         this.selected.releaseFrames();
      }

      this.timer = 0;
   }
}

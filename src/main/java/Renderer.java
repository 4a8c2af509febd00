import javax.microedition.lcdui.Graphics;

/**
 * Drawing interface over a graphics context and image surface slots.
 */
public interface Renderer {
    /**
     * Declares signatures only; units, call order and argument layouts come from implementations.
     */
    void render(Graphics g);

    void bindBuffer(Object[] buffer);

    Graphics getGraphics();

    void setClipRect(Object[] buffer, int x, int y, int width, int height);

    void moveTo(int x, int y);

    int getX();

    int getY();

    void setAlpha(int alpha);

    void setFontSize(int size);

    void lineTo(int x, int y);

    void flush();

    void fillRect(int x, int y, int width, int height);

    void drawRect(int x, int y, int width, int height);

    void clipRect(int x, int y, int width, int height);

    void setRotation(int rotation);

    void setFlip(int flip);

    int getColor();

    int getAlpha();

    int getRotation();

    int getFlip();

    boolean tryLoad(Object[] surface);

    int getStroke();

    void setVisible(int key, boolean state);

    int getFrame();

    void setFrame(int opacity);

    void reset();

    void commit();

    void drawLine(int x1, int y1, int x2, int y2);

    void fillEllipse(int x, int y, int width, int height);

    int getAnchorX();

    int getAnchorY();

    int getSpanX();

    int getSpanY();

    void drawArc(int x, int y, int width, int height);

    int getCount();

    int getIndex();

    void drawBuffer(Object[] src, int x, int y);

    void setGraphics(Graphics g);

    void setClipRange(int x, int y, int width, int height);

    void setClip(int x, int y, int width, int height);
}

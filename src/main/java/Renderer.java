/*
 * Declares drawing calls over a bound Graphics context and over image surfaces passed as Object
 * arrays. Alongside them are getters and setters for origin, tint, rotation, scale, colour and
 * render flags, clip queries and setters, and save and restore. Implementations decide how that
 * state affects each draw, since the interface fixes only the signatures.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Drawing interface over a graphics context and image surface slots.
 */
public interface Renderer {
    void bindGraphics(Graphics g);

    void clearBuffer(Object[] buffer);

    Graphics getGraphics();

    void drawImage(Object[] image, int x, int y, int flip, int anchor);

    void setOrigin(int x, int y);

    int getOriginX();

    int getOriginY();

    void setTint(int tint);

    void setRotation(int rotation);

    void setScale(int scaleX, int scaleY);

    void resetState();

    void fillRect(int x, int y, int width, int height);

    void drawRect(int x, int y, int width, int height);

    void strokeRect(int x, int y, int width, int height);

    void setRGBColor(int rgb);

    void setARGBColor(int argb);

    int getScaleY();

    int getScaleX();

    int getTint();

    int getRotation();

    boolean reuseBuffer(Object[] buffer);

    int getTransformMode();

    void setRenderFlag(int flag, boolean on);

    int getRenderFlags();

    void setRenderFlags(int flags);

    void save();

    void restore();

    void drawLine(int x1, int y1, int x2, int y2);

    void fillEllipse(int x, int y, int width, int height);

    int getClipX();

    int getClipY();

    int getClipWidth();

    int getClipHeight();

    void fillOval(int x, int y, int width, int height);

    int getBlendMode();

    int getAlphaMode();

    void beginBuffer(Object[] buffer, int width, int height);

    void setGraphics(Graphics g);

    void setClipRange(int x, int y, int width, int height);

    void setClip(int x, int y, int width, int height);
}

/*
 * Public-field data holder with no behaviour: two images, a font, size, position, frame,
 * visibility, and vertex, index, normal, weight and colour arrays.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ImageBundle {
   public Image image1;
   public Image image2;
   public Font font;
   public int width;
   public int height;
   public boolean visible;
   public int posX;
   public int posY;
   public int frame;
   public short[] vertexX;
   public short[] vertexY;
   public byte[] indices;
   public byte[] normals;
   public byte[] weights;
   public int[] colors;
}

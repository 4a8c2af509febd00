/**
 * Public-field item record: box, frame, flags, speed, labels, visibility; colorTable is static and
 * shared.
 */
public class ItemInfo {

    public int x;
    public int y;
    public int width;
    public int height;
    public int frame;
    public int flags;
    public ScrollMenu sprite;
    public static int[] colorTable;
    public boolean visible;
    public int speed;
    public String[] labels;
}

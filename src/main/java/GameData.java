/*
 * Shared game state kept only as public static fields with no methods or setup, so every class
 * reads and writes one copy directly, and each array or Vector stays null until assigned
 * elsewhere.
 */
import java.util.Vector;

public class GameData {
    public static byte[] tileData;

    public static int count;
    public static int bestScore;
    public static int[] hitBoxes;
    public static int[][] levelGrid;
    public static int[] spriteTable;
    public static int[] glyphX;
    public static short[] frameIndex;
    public static short[] shapeIndex;
    public static short[] trackOffsets;
    public static int[] colorMap;
    public static byte[] soundData;
    /**
     * Vector locks each single call, but a sequence of calls is not atomic.
     */
    public static Vector textItems;
    public static Vector messages;
    public static Object lock;
}

/**
 * Plain data holder with no methods: per-instance coordinates, grid cells, offset arrays, tracks
 * and counters, plus static tables that no constructor fills.
 */
public class Stage {
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public Object[][] cells;
    public int[] rowOffsets;
    public int[] colOffsets;
    public int[] flags;
    public KeyframeTrack[] actors;

    /**
     * Static from here through lookupTable, so all Stage objects share these tables and an
     * assignment through any instance changes them for every other.
     */
    public static int[] scoreTable;
    public static int[] bonusTable;
    public static Object[][] namesTable;
    public static int[][] hitTable;
    public static Object[][] labelTable;
    public static int[][] sizeTable;
    public static int[] lookupTable;
    public int frameCount;
    public boolean looping;
    public boolean paused;
    public int score;
    public int lives;
    public int timer;
    public int spawnDelay;
    public boolean gameOver;
    public int level;

}

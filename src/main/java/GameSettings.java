/**
 * Shared session state: static flags and tables plus a resettable
 * index and count.
 */
public final class GameSettings
{
    Sprite2[]                lanes;
    public static boolean soundOn;
    int                 count;
    int                  lastIndex         = -1;
    public static int           difficultyA;
    public static int           difficultyB;
    public static int[][]      levelTable;
    public static int[][]      scoreTable;
    int    level;

    /**
     * lastIndex -1 means no index is chosen yet.
     */
    final void reset()
    {
        lastIndex = -1;
        count     = 0;
    }
}

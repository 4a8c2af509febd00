/**
 * Static-only holder of a time value, paused flag and level.
 */
public class Settings {

    public static long timeMillis;

    public static boolean paused;

    public static int level;
}

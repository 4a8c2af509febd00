/**
 * Plain data holder: per-object sprites, lives, score, speed and rank, plus static flags, counters
 * and two level grids.
 */
public class State
{
	public Sprite[] sprites;
	public static boolean enabled = false;
	public int lives = 0;
	public int score = 0;
	public static int frameCount = 0;
	public static int delay = 0;
	
	public static boolean paused;
	
	public static int[][] levelMap;
	public static int[][] bestMap;
	
	public int speed;
	public int rank;
}

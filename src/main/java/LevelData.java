/**
 * Mutable public-field record for one level, with no methods: its Scene, tile arrays and size,
 * spawn point, entities, layers and tables, scroll and camera offsets, frame timing, score, lives,
 * ammo and health, start and end points, a seed and a loaded flag. palette is static and so is
 * shared by every instance.
 */
public class LevelData {

   public Scene map;

   public byte[] tiles;

   public short[] tileIds;

   public short[] tileFlags;

   public byte[] tileHeights;

   public int width;

   public int height;

   public ScrollMenu spawnPoint;

   public int[] xs;

   public int[] ys;

   public ScrollMenu[] entities;

   public short[][] layers;

   public int[][] spawnTable;
   public int[][] gridTable;

   public int scrollX;
   public int scrollY;

   public int cameraX;
   public int cameraY;

   public int stepCount;

   public boolean paused;

   public boolean visible;

   public short[] anims;

   public int frameIndex;

   public int frameTime;

   public int score;

   public int lives;

   public int ammo;

   public int health;

   public boolean dead;

   public short[] hitBoxes;

   public byte[] states;

   public boolean[] flags;

   public boolean active;

   public long seed;

   public int startX;

   public int startY;

   public int endX;

   public int endY;

   public boolean loaded;

   public static int[] palette;
}

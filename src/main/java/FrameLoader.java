/*
 * Keeps loaded Frames in a static cache keyed by Integer id. Groups of ids are preloaded in slices
 * of 300. get only reads the cache, unload removes and disposes one entry, and create builds a
 * Frame the cache never holds.
 */
import java.util.Hashtable;

public final class FrameLoader
{
  private static Hashtable cache = new Hashtable();
  
  private static final int[][] animationIds = { new int[0], { 65597 }, { 65651, 65619, 65620, 65735, 65739, 65740, 65737, 65736, 65738, 65744, 65758, 65745, 65759, 65749, -1, -1, -1, -1, -1, -1 }, { 65639, 65652, 65640, 65641, 65677, 65657, 65653, 65754, 65752, 65753, 65755, 65662, 65663, 65676, 65679, 65760, 65680, 65678, 65715, 65716, 65714, 65713, 65709, 65711, 65710, 65704, 65726 }, { 65611, 65717, 65614, 65622, 65625, 65685, 65683, 65686, 65661, 65691, 65692, 65618, 65596, 65598, 65595, 65601, 65605, 65600, 65612, 65602, 65599, 65743, 65751, 65593, 65594, 65750, 65646, 65694, 65696, 65697, 65695, 65693, 65698, 65666, 65682, 65684, 65659 } };
  
  public static int chunkCount(int group)
  {
    // Always at least one chunk: 37 ids give 1, and exactly 300 give 2 with the second empty.
    return 1 + animationIds[group].length / 300;
  }
  
  public static void preloadChunk(int group, int chunk)
  {
    // Entries of -1 are placeholders and are skipped; ids already cached are not loaded again.
    for (int index = chunk * 300; (index < (chunk + 1) * 300) && (index < animationIds[group].length); index++)
    {
      if ((index < animationIds[group].length) && 
        (animationIds[group][index] != -1))
      {
        Integer key = new Integer(animationIds[group][index]);
        
        Frame frame = (Frame)cache.get(key);
        if (frame == null) {
          frame = new Frame(Frame.loadSprite(animationIds[group][index]), true);
          
          cache.put(key, frame);
        }
      }
    }
  }
  
  public static void unload(int id) { if (id == -1) {
      return;
    }
    Frame frame = (Frame)cache.remove(new Integer(id));
    if (frame != null) {
      frame.dispose();
    }
  }
  
  /**
   * Returns null for -1 or for an id that was not preloaded.
   */
  public static Frame get(int id) { if (id == -1) {
      return null;
    }
    Frame frame = (Frame)cache.get(new Integer(id));
    if (frame == null) {
      new StringBuffer().append("Warning: Animation ").append(id).append(" has not been loaded").toString();
    }
    return frame;
  }
  
  public static Frame create(int id)
  {
    // Ids of 0 or less yield null. Each call loads a new Frame that stays outside the cache, so
    // unload never disposes it.
    return id > 0 ? new Frame(Frame.loadSprite(id)) : null;
  }
}

/*
 * Loads animation sprites by group and caches them by resource id in one static table that every
 * caller shares. A loader gets a group's chunk count from stepCount and calls loadChunk for each
 * chunk. loadChunk passes up to 300 row entries to loadOne. getAnimation reads the cache, while
 * createAnimation builds a new sprite that is not cached.
 */
import java.util.Hashtable;

public class AnimationPool
{
	private static Hashtable loaded = new Hashtable();

	/**
	 * One row per group. Entries of -1 are skipped when loading.
	 */
	private static final int[][] loadSteps =
	{
		{},

		{
			-1,
		},
		{
			65592, 65575, 65576, 65626, 65627, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		},
		{
			-1, -1, -1, -1, -1, 65593, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			65615, 65624,
		},
		{
			65568, 65616, 65570, 65579, 65581, 65604, 65602, 65605, -1, 65606, 65607, 65574, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, 65561, 65562, -1, 65591, 65609, 65611, 65612, 65610, 65608, 65613, 65596, 65601, 65603,
			65594,
		},
    };

	/**
	 * Counts 300-entry chunks as 1 + length/300. A 37-entry row gives 1, and a 300-entry row gives
	 * 2, whose second chunk loads nothing.
	 */
	public static int stepCount(int group)
	{
		return 1 + loadSteps[group].length / 300;
	}
	public static void loadChunk(int group, int chunk)
	{
		for (int i = 300 * chunk; i < 300 * (chunk + 1); i++)
		{
			if (i < loadSteps[group].length)
			{
				loadOne(group, i);
			}
		}
	}
	public static void loadOne(int group, int index)
	{
		Debug.assertCondition(index >= 0 && index < loadSteps[group].length,
				"Illegal loading step");
		// This range test guards the array read, so an index past the end of the row does nothing.
		if (index < loadSteps[group].length)
		{
			int resourceId = loadSteps[group][index];
			if (resourceId == -1)
				return;
			Integer key = new Integer(resourceId);
			Sprite s =(Sprite) loaded.get(key);
			// An id that is already cached is left alone, so an id listed in several groups is
			// loaded only once.
			if (s != null) return; 
			s = new Sprite(Sprite.loadSequence(resourceId), true);
			loaded.put(key, s);
		}
	}
	public static void unload(int intermediate)
	{
	}
	public static Sprite getAnimation(int resourceId)
	{
		if (resourceId == -1)
			return null;
		Sprite s = (Sprite) loaded.get(new Integer(resourceId));
		if (s == null)
			Debug.logMessage("Warning: Animation " + resourceId + " has not been loaded");
		return s;
	}
	public static Sprite createAnimation(int resourceId)
	{
		if (resourceId > 0)
		{
			return new Sprite(Sprite.loadSequence(resourceId));
		}
		return null;
	}
}

/**
 * Holds one keyframe track: read fills parallel arrays of key times, curve codes and values from a
 * DataStream, and valueAt takes the last key not after t and blends toward the next key by that
 * key's curve code. read must run before valueAt or count, since the arrays are null until then.
 * Type sets each value's byte width in read, and type 0 values are blended per 8-bit channel.
 */
public final class Interpolator {

	private int type;
	private int[] values;
	private int[] times;
	private int[] curves;
	private int period;
	/**
	 * One shared zero-length array for empty tracks; valueAt and count use a length of 0 to mean
	 * the track has no keys.
	 */
	private static final int[] EMPTY = new int[0];

	public Interpolator(int type, int period) {
		this.type = type;
		this.period = period;
	}

	public final void read(DataStream in, boolean isByte) {
		// Each key in the stream holds a 4-byte time, a 1-byte curve code and a value: 4 bytes for
		// types 0, 3, 4 and 5, and for types 1 and 2 a signed byte if isByte, otherwise a signed
		// short.
		int count = in.readUnsignedByte();
		if (count == 0) {
			values = EMPTY;
			times = EMPTY;
			curves = EMPTY;
		} else {
			values = new int[count];
			times = new int[count];
			curves = new int[count];
		}

		for (int i = 0; i < count; i++) {
			times[i] = in.readInt();
			curves[i] = in.readUnsignedByte();
			int v = -1;
			switch (type) {
			case 0: // ARGB color
			case 3:
			case 4:
				v = in.readInt();
				break;

			case 1:
			case 2:
				v = isByte ? in.readByte() : in.readShort();
				break;

			case 5:
				v = in.readInt();
				break;
			}
			values[i] = v;
		}
	}

	public final int valueAt(int t, boolean loop) {

		if (times.length == 0) {
			if (type == 0) {
				return 0xff808080;
			}
			if (type != 3 && type != 4) {
				return 0;
			}
			return 1024;
		}

		int idx = -1;
		int n = times.length;
		// Scans backward for the last key time not after t; with times {0, 100, 250} and t = 120
		// it picks index 1.
		while (--n >= 0) {
			if (t >= times[n]) {
				idx = n;
				break;
			}
		}

		if (curves[idx] == 1) {
			return values[idx];
		}

		int dt = t - times[idx];
		int next = idx + 1;
		int span;

		// After the last key, a non-looping track holds its value, while a looping one blends back
		// to key 0 over period minus that key's time, e.g. 400 - 250 = 150.
		if (next == times.length) {
			if (!loop) {
				return values[idx];
			}
			next = 0;
			span = period - times[idx];
		} else {
			span = times[next] - times[idx];
		}

		int from = values[idx];
		int to = values[next];

		// Curve code 1 holds the key's value, 0 blends linearly through Frame, 2 to 4 ease with
		// type 0 split into channels, and any other code yields -1.
		if (curves[idx] == 0) {
			if (type == 0) {
				return Frame.lerpColor(from, to, dt, span);
			}
			return Frame.lerp(from, to, dt, span);
		}
		if (curves[idx] == 2) {
			if (type == 0) {
				int a = easeIn(from >>> 24, to >>> 24, dt, span);
				int r = easeIn((from >> 16) & 0xff, (to >> 16) & 0xff, dt, span);
				int g = easeIn((from >> 8) & 0xff, (to >> 8) & 0xff, dt, span);
				int b = easeIn(from & 0xff, to & 0xff, dt, span);
				return (a << 24) | (r << 16) | (g << 8) | b;
			}
			return easeIn(from, to, dt, span);
		}

		if (curves[idx] == 3) { // ease-out
			if (type == 0) {
				int a = easeOut(from >>> 24, to >>> 24, dt, span);
				int r = easeOut((from >> 16) & 0xff, (to >> 16) & 0xff, dt, span);
				int g = easeOut((from >> 8) & 0xff, (to >> 8) & 0xff, dt, span);
				int b = easeOut(from & 0xff, to & 0xff, dt, span);
				return (a << 24) | (r << 16) | (g << 8) | b;
			}
			return easeOut(from, to, dt, span);
		}

		if (curves[idx] == 4) { // ease-in-out
			if (type == 0) {
				int a = easeInOut(from >>> 24, to >>> 24, dt, span);
				int r = easeInOut((from >> 16) & 0xff, (to >> 16) & 0xff, dt, span);
				int g = easeInOut((from >> 8) & 0xff, (to >> 8) & 0xff, dt, span);
				int b = easeInOut(from & 0xff, to & 0xff, dt, span);
				return (a << 24) | (r << 16) | (g << 8) | b;
			}
			return easeInOut(from, to, dt, span);
		}

		return -1;
	}

	public final int count() { return times.length; }

    private static int easeIn(int from, int to, int currentTime, int duration) {
		// Squares the time before scaling: from 0, to 100, dt 50, span 100 gives 50*50/100 = 25,
		// then 100*25/100 = 25.
		return from + ((((to - from) * ((currentTime * currentTime) / duration)) / duration));
	}

    private static int easeOut(int from, int to, int currentTime, int duration) {
		return from + (-(to - from) * currentTime / duration * (currentTime - (duration << 1)) / duration);
	}

    private static int easeInOut(int from, int to, int currentTime, int duration) {
		int half = currentTime << 1;
		if (half < duration) {
			return from + ((((to - from) >> 1) * ((half * half) / duration)) / duration);
		}
		half -= duration;
		return from - ((((to - from) >> 1) * (half * (half - (duration << 1)) / duration - duration)) / duration);
	}
}

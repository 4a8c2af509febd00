// Keyframed animation track holding times, values, and interpolation modes
public class KeyframeTrack {
    /**
     * Shared zero-length array used for all three arrays when a track has no keys, so nothing is
     * allocated for them.
     */
    private static final int[] EMPTY_INTS = new int[0];

    /**
     * Selects the value width in load and the blending in valueAt: 0 is eased as four 8-bit
     * channels, 1 and 2 are read as small signed values, and 0, 3, 4 and 5 are read as full ints.
     */
    private int type;
    private int[] times;
    private int[] values;
    private int[] modes;
    /**
     * Time at which a looping track wraps from its last key back to its first.
     */
    private int duration;

    public KeyframeTrack(int type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    /**
     * Reads an unsigned key count, then for each key an int time, an unsigned byte mode and a
     * value whose width depends on type; compact shrinks types 1 and 2 from two bytes to one.
     */
    public void load(DataReader reader, boolean compact) {
        int count = reader.readUnsignedByte();

        if (count == 0) {
            values = EMPTY_INTS;
            times = EMPTY_INTS;
            modes = EMPTY_INTS;
        } else {
            values = new int[count];
            times = new int[count];
            modes = new int[count];
        }

        int i = 0;
        while (i < count) {
            int time = reader.readInt();
            times[i] = time;

            int mode = reader.readUnsignedByte();
            modes[i] = mode;

            int value = -1;

            // A type outside 0 through 5 reads no value bytes and stores -1.
            if (type == 0 || type == 3 || type == 4) {
                value = reader.readInt();
            } else if (type == 1 || type == 2) {
                if (compact) {
                    value = reader.readByte();
                } else {
                    value = reader.readShort();
                }
            } else if (type == 5) {
                value = reader.readInt() << 0;
            }

            values[i] = value;
            i++;
        }
    }

    // Finds the last keyframe whose time is <= timestamp, or -1 if none precede
    private int findKeyIndex(int timestamp) {
        // Scans backward so the first hit is the latest key at or before timestamp; with times 0,
        // 100, 250 and timestamp 180 it returns 1.
        int index = times.length;
        while (--index >= 0) {
            if (timestamp >= times[index]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Used only when the track has no keys.
     */
    private int defaultValue() {
        if (type == 0) {
            return 0xff808080;
        } else if (type == 3 || type == 4) {
            return 0x400;
        }
        return 0;
    }

    public int valueAt(int timestamp, boolean loop) {
        if (times.length == 0) {
            return defaultValue();
        }

        int index = findKeyIndex(timestamp);

        // Mode 1 holds the key's value until the next key, with no blending.
        if (modes[index] == 1) {
            return values[index];
        }

        int position = timestamp - times[index];
        int segmentDuration = -1;
        int nextIndex = index + 1;

        // Past the last key, a non-looping track holds the last value, while a looping one blends
        // toward key 0 over the time left until duration. For example, with duration 1000, the
        // last key at 800 and timestamp 900, position is 100 of a 200 segment.
        if (nextIndex == times.length) {
            if (!loop) {
                return values[index];
            }
            nextIndex = 0;
            segmentDuration = duration - times[index];
        } else {
            segmentDuration = times[nextIndex] - times[index];
        }

        int from = values[index];
        int to = values[nextIndex];
        int mode = modes[index];

        if (mode == 0) {
            if (type == 0) {
                return Sprite.lerpColor(from, to, position, segmentDuration);
            } else {
                return Sprite.lerp(from, to, position, segmentDuration);
            }
        } else if (mode == 2) {
            if (type == 0) {
                // Each 8-bit channel is eased on its own and shifted back into place; >>> keeps
                // the top channel unsigned.
                return easeIn(from >>> 24, to >>> 24, position, segmentDuration) << 24
                     | easeIn(from >> 16 & 0xff, to >> 16 & 0xff, position, segmentDuration) << 16
                     | easeIn(from >> 8 & 0xff, to >> 8 & 0xff, position, segmentDuration) << 8
                     | easeIn(from & 0xff, to & 0xff, position, segmentDuration);
            } else {
                return easeIn(from, to, position, segmentDuration);
            }
        } else if (mode == 3) {
            if (type == 0) {
                return easeOut(from >>> 24, to >>> 24, position, segmentDuration) << 24
                     | easeOut(from >> 16 & 0xff, to >> 16 & 0xff, position, segmentDuration) << 16
                     | easeOut(from >> 8 & 0xff, to >> 8 & 0xff, position, segmentDuration) << 8
                     | easeOut(from & 0xff, to & 0xff, position, segmentDuration);
            } else {
                return easeOut(from, to, position, segmentDuration);
            }
        } else if (mode == 4) {
            if (type == 0) {
                return easeInOut(from >>> 24, to >>> 24, position, segmentDuration) << 24
                     | easeInOut(from >> 16 & 0xff, to >> 16 & 0xff, position, segmentDuration) << 16
                     | easeInOut(from >> 8 & 0xff, to >> 8 & 0xff, position, segmentDuration) << 8
                     | easeInOut(from & 0xff, to & 0xff, position, segmentDuration);
            } else {
                return easeInOut(from, to, position, segmentDuration);
            }
        }

        // Any other mode gives -1.
        return -1;
    }

    /**
     * times is set only by load, so load must run before this or valueAt.
     */
    public int getKeyCount() {
        return times.length;
    }

    // Quadratic ease-in: interpolation with acceleration
    private int easeIn(int from, int to, int position, int duration) {
        // From 0 to 100 over 200 at position 100: 100*100/200 = 50, then 100*50/200 = 25, a
        // quarter of the way.
        return (to - from) * (position * position / duration) / duration + from;
    }

    // Quadratic ease-out: interpolation with deceleration
    private int easeOut(int from, int to, int position, int duration) {
        // The same inputs as easeIn give -100*100/200 = -50, then -50*(100-400)/200 = 75, so
        // progress is fast at first.
        return (from - to) * position / duration * (position - (duration << 1)) / duration + from;
    }

    // Quadratic ease-in-out: smooth acceleration then deceleration
    private int easeInOut(int from, int to, int position, int duration) {
        // Doubling position splits the segment into halves, each running a quadratic over half the
        // change.
        int doubled = position << 1;
        if (doubled < duration) {
            // to - from is halved before the shift, since subtraction binds tighter. From 0 to 100
            // over 200, position 50 gives 50*50/200 = 12.
            return (to - from >> 1) * (doubled * doubled / duration) / duration + from;
        }
        int shifted = doubled - duration;
        // Position 150 gives shifted 100, then 100*(100-400)/200 - 200 = -350, and -50*-350/200 =
        // 87; at position 100 both halves meet at 50.
        return -(to - from >> 1) * (shifted * (shifted - (duration << 1)) / duration - duration) / duration + from;
    }
}

/**
 * Mutable placement record.
 */
public class Placement {
    /**
     * Plain public fields with no checks; callers set and read them directly.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    public int order;
}

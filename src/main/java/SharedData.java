/**
 * Shared static state.
 */
public class SharedData {
    /**
     * Plain static fields; nothing keeps count and data.length in step.
     */
    public static int[] data;
    public static int count;
}

import java.io.EOFException;

// Typed reader over a byte source
public interface DataReader {
    // Returns the size of the data
    int size();

    /**
     * Only readBoolean declares EOFException; the other reads declare no checked exception.
     */
    boolean readBoolean() throws EOFException;

    byte readByte();

    int readUnsignedByte();

    short readShort();

    int readInt();
}

/*
 * Wraps a byte array for big-endian reads through DataInputStream, or gathers written values in a
 * ByteArrayOutputStream. The two static factories pick the mode, and the reading flag keeps write
 * calls away from a reader. Read methods pass end-of-data to the caller as an EOFException and
 * turn any other I/O error into false or zero. toBytes returns either the written bytes or the
 * reader's original window.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

// A byte buffer supporting typed element reads/writes
public class DataBuffer implements DataReader {
    private boolean reading; // false = writing, true = reading

    // Reading state
    private DataInputStream input;
    /**
     * Kept with offset and limit only so that toBytes can return the reader's window; the read
     * position lives in input.
     */
    private byte[] data;
    private int limit;
    private int offset;

    // Writing state
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;

    private DataBuffer() {
        // Not instantiable directly -- use openReader or openWriter
    }

    // Creates a reader backed by a byte array
    public static DataBuffer openReader(byte[] source, int start, int length) {
        DataBuffer result = new DataBuffer();
        // Reads run from start to start plus length, or to the end of source if that comes first.
        ByteArrayInputStream stream = new ByteArrayInputStream(source, start, length);
        result.input = new DataInputStream(stream);
        result.data = source;
        result.limit = length;
        result.offset = start;
        result.reading = true;
        return result;
    }

    // Creates a writable buffer
    public static DataBuffer openWriter() {
        DataBuffer result = new DataBuffer();
        result.buffer = new ByteArrayOutputStream();
        result.out = new DataOutputStream(result.buffer);
        result.reading = false;
        return result;
    }

    // Size of the readable data, or of the data written so far
    public int size() {
        // For a reader this stays the window length, however many bytes have already been read.
        return reading ? limit : buffer.size();
    }

    public boolean readBoolean() throws EOFException {
        try {
            return input.readBoolean();
        } catch (EOFException e) {
            // Only end-of-data reaches the caller; other I/O failures give false.
            throw e;
        } catch (IOException e) {
            return false;
        }
    }

    public byte readByte() {
        try {
            return input.readByte();
        } catch (EOFException e) {
            // rethrow never returns, so this throw only marks the end of the method for the
            // compiler.
            throw rethrow(e);
        } catch (IOException e) {
            return 0;
        }
    }

    public int readUnsignedByte() {
        try {
            return input.readUnsignedByte();
        } catch (EOFException e) {
            throw rethrow(e);
        } catch (IOException e) {
            return 0;
        }
    }

    public short readShort() {
        try {
            return input.readShort();
        } catch (EOFException e) {
            throw rethrow(e);
        } catch (IOException e) {
            return 0;
        }
    }

    public int readInt() {
        try {
            return input.readInt();
        } catch (EOFException e) {
            throw rethrow(e);
        } catch (IOException e) {
            return 0;
        }
    }

    public void skip(int count) {
        try {
            // Skipping past the end stops there without an exception.
            input.skipBytes(count);
        } catch (IOException e) {
            // silently ignored
        }
    }

    public void writeBoolean(boolean value) {
        // Readers have no output stream, so writes on them are dropped.
        if (!reading) {
            try {
                out.writeBoolean(value);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public void writeByte(int value) {
        if (!reading) {
            try {
                out.writeByte(value);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public void writeInt(int value) {
        if (!reading) {
            try {
                // Writes four bytes, big-endian, which is the layout readInt expects.
                out.writeInt(value);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    // Returns the buffer contents as a byte array
    public byte[] toBytes() {
        if (!reading) {
            return buffer.toByteArray();
        }
        byte[] result;
        // A 10-byte source opened at start 2 with length 5 gives a new array of source[2] through
        // source[6]; a window covering the whole array returns source itself, shared rather than
        // copied.
        if (offset != 0 || limit != data.length) {
            result = new byte[limit];
            System.arraycopy(data, offset, result, 0, limit);
        } else {
            result = data;
        }
        return result;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // checked exception leaves without being declared.
        throw (T) thrown;
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Wrapper around DataInputStream / DataOutputStream.
 *
 */
public final class DataStream {

	DataInputStream input;
	int offset;
	byte[] buffer;
	int size;
	boolean reading;
	ByteArrayOutputStream byteOut;
	private DataOutputStream output;

	private DataStream() {
	}

	/**
	 * Creates a new input stream wrapper.
	 *
	 * @param buffer source buffer
	 * @param offset byte offset to start reading from
	 * @param size   number of bytes to read
	 * @return new input DataStream
	 */
	public static DataStream wrap(byte[] buffer, int offset, int size) {
		DataStream stream = new DataStream();
		// Reading is limited to size bytes from offset, while buffer keeps the whole array.
		ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer, offset, size);
		stream.input = new DataInputStream(byteIn);
		stream.buffer = buffer;
		stream.size = size;
		stream.offset = offset;
		stream.reading = true;
		return stream;
	}

	/**
	 * Creates a new output stream wrapper.
	 *
	 * @return new output DataStream
	 */
	public static DataStream create() {
		DataStream stream = new DataStream();
		stream.byteOut = new ByteArrayOutputStream();
		stream.output = new DataOutputStream(stream.byteOut);
		stream.reading = false;
		return stream;
	}

	/**
	 * Returns the size of the underlying buffer or written output.
	 */
	public final int getSize() {
		// In read mode this is the wrapped length, not the bytes left to read.
		return reading ? size : byteOut.size();
	}

	/**
	 * Reads a boolean. Returns false on IOException.
	 *
	 * @throws EOFException when stream is out of data
	 */
	public final boolean readBoolean() {

			try {
				return input.readBoolean();
			} catch (EOFException eof) {
				// End of data escapes as the original EOFException, unchecked, even though no
				// throws clause declares it.
				throw DataStream.<RuntimeException>rethrow(eof);
			} catch (IOException e) {
				// Any other I/O error yields a default value, so callers cannot tell it from real
				// data.
				return false;
			}
		}

	/**
	 * Reads a signed byte. Returns 0 on IOException.
	 *
	 * @throws EOFException when stream is out of data
	 */
	public final byte readByte() {

			try {
				return input.readByte();
			} catch (EOFException eof) {
				throw DataStream.<RuntimeException>rethrow(eof);
			} catch (IOException e) {
				return 0;
			}
		}

	/**
	 * Reads an unsigned byte. Returns 0 on IOException.
	 *
	 * @throws EOFException when stream is out of data
	 */
	public final int readUnsignedByte() {

			try {
				return input.readUnsignedByte();
			} catch (EOFException eof) {
				throw DataStream.<RuntimeException>rethrow(eof);
			} catch (IOException e) {
				return 0;
			}
		}

	/**
	 * Reads a short. Returns 0 on IOException.
	 *
	 * @throws EOFException when stream is out of data
	 */
	public final short readShort() {

			try {
				return input.readShort();
			} catch (EOFException eof) {
				throw DataStream.<RuntimeException>rethrow(eof);
			} catch (IOException e) {
				return 0;
			}
		}

	/**
	 * Reads an int. Returns 0 on IOException.
	 *
	 * @throws EOFException when stream is out of data
	 */
	public final int readInt() {

			try {
				return input.readInt();
			} catch (EOFException eof) {
				throw DataStream.<RuntimeException>rethrow(eof);
			} catch (IOException e) {
				return 0;
			}
		}

	/**
	 * Writes a boolean if in write mode.
	 */
	public final void writeBoolean(boolean v) {
		// Writes on a reading stream are ignored without an error.
		if (!reading) {
			try {
				output.writeBoolean(v);
			} catch (IOException e) {
				// ignore silently
			}
		}
	}

	/**
	 * Writes a byte if in write mode.
	 */
	public final void writeByte(int v) {
		if (!reading) {
			try {
				output.writeByte(v);
			} catch (IOException e) {
				// ignore silently
			}
		}
	}

	/**
	 * Writes an int if in write mode.
	 */
	public final void writeInt(int v) {
		if (!reading) {
			try {
				output.writeInt(v);
			} catch (IOException e) {
				// ignore silently
			}
		}
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any Throwable is thrown unchanged and the
		// declared return never happens.
		throw (T) thrown;
	}
}

/*
 * Reads and writes a little-endian binary format: ints as four bytes, strings as a char count then
 * two bytes per char, and arrays as a count then their elements. Writers turn null into an empty
 * value, and readers return null for a count of zero or less, so null and empty both read back as
 * null. Readers start with at most 256 slots and grow only as data actually arrives, so a corrupt
 * large count does not allocate everything at once.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamIo {
	private static final int INITIAL_CAPACITY = 256;

	/**
	 * readBoolean treats only the byte 1 as true.
	 */
	public static final void writeBoolean(boolean value, OutputStream output) throws IOException {
		if (value) {
			output.write(1);
		} else {
			output.write(0);
		}
	}

	public static final void writeIntArray(int[] array, OutputStream output) throws IOException {
		if (array == null) {
			array = new int[0];
		}
		writeInt(array.length, output);
		for (var index = 0; index < array.length; index++) {
			writeInt(array[index], output);
		}
	}

	/**
	 * Lowest byte first; for example, 0x12345678 is written as 78 56 34 12.
	 */
	public static final void writeInt(int value, OutputStream output) throws IOException {
		output.write(value & 0xff);
		output.write(value >> 8 & 0xff);
		output.write(value >> 16 & 0xff);
		output.write(value >> 24 & 0xff);
	}

	/**
	 * Each char is written as its 16-bit code, low byte first.
	 */
	public static final void writeString(String value, OutputStream output) throws IOException {
		if (value == null) {
			value = "";
		}
		var chars = value.toCharArray();
		writeInt(chars == null ? 0 : chars.length, output);
		for (var index = 0; index < chars.length; index++) {
			var charValue = chars[index];
			output.write(charValue & 0xff);
			output.write(charValue >> 8 & 0xff);
		}
	}

	public static final void writeBytes(byte[] bytes, OutputStream output) throws IOException {
		if (bytes == null) {
			bytes = new byte[0];
		}
		writeInt(bytes.length, output);
		for (var index = 0; index < bytes.length; index++) {
			output.write(bytes[index]);
		}
	}

	public static final void writeStringArray(String[] values, OutputStream output) throws IOException {
		if (values == null) {
			values = new String[0];
		}
		writeInt(values.length, output);
		for (var index = 0; index < values.length; index++) {
			writeString(values[index], output);
		}
	}

	public static final boolean readBoolean(InputStream input) throws IOException {
		return input.read() == 1;
	}

	/**
	 * The elements are read with readIntFully, so a truncated array throws EOFException to the
	 * caller.
	 */
	public static final int[] readIntArray(InputStream input) throws IOException {
		var length = readInt(input);
		if (length <= 0) {
			return null;
		}
		var array = new int[Math.min(length, INITIAL_CAPACITY)];
		for (var index = 0; index < length; index++) {
			if (index == array.length) {
				var grown = new int[grownCapacity(array.length, length)];
				System.arraycopy(array, 0, grown, 0, index);
				array = grown;
			}
			array[index] = readIntFully(input);
		}
		return array;
	}

	/**
	 * Doubles the capacity but never past the target length, and always adds at least one slot.
	 * For example, a length of 600 grows 256 to 512 to 600.
	 */
	private static int grownCapacity(int current, int length) {
		return current + Math.max(1, Math.min(length - current, current));
	}

	private static int readIntFully(InputStream input) throws IOException {
		var value = 0;
		for (var shift = 0; shift < 32; shift += 8) {
			var data = input.read();
			if (data < 0) {
				throw new EOFException();
			}
			value |= (data & 0xff) << shift;
		}
		return value;
	}

	/**
	 * Truncated input throws EOFException: readString turns it into null, while readStringArray
	 * lets it propagate.
	 */
	private static String readChars(InputStream input, int length) throws IOException {
		var chars = new char[Math.min(length, INITIAL_CAPACITY)];
		for (var index = 0; index < length; index++) {
			if (index == chars.length) {
				var grown = new char[grownCapacity(chars.length, length)];
				System.arraycopy(chars, 0, grown, 0, index);
				chars = grown;
			}
			var low = input.read();
			var high = input.read();
			if (low < 0 || high < 0) {
				throw new EOFException();
			}
			chars[index] = (char) ((low & 0xff) | (high & 0xff) << 8);
		}
		return new String(chars);
	}

	// little-endian 32-bit integer
	public static final int readInt(InputStream input) throws IOException {
		// At end of stream each read returns -1, which masks to 0xff, so an exhausted stream reads
		// as -1; the count-based readers then return null.
		return input.read() & 0xff
				| (input.read() & 0xff) << 8
				| (input.read() & 0xff) << 16
				| (input.read() & 0xff) << 24;
	}

	public static final String readString(InputStream input) throws IOException {
		int maxChars;
		if ((maxChars = readInt(input)) <= 0) {
			return null;
		}
		try {
			return readChars(input, maxChars);
		} catch (EOFException _ex) {
			return null;
		}
	}

	/**
	 * Unlike the int readers, truncated data here returns null instead of throwing.
	 */
	public static final byte[] readBytes(InputStream input) throws IOException {
		int length;
		if ((length = readInt(input)) <= 0) {
			return null;
		}
		var buffer = new byte[Math.min(length, INITIAL_CAPACITY)];
		for (var index = 0; index < length; index++) {
			if (index == buffer.length) {
				var grown = new byte[grownCapacity(buffer.length, length)];
				System.arraycopy(buffer, 0, grown, 0, index);
				buffer = grown;
			}
			int data;
			if ((data = input.read()) < 0) {
				return null;
			}
			buffer[index] = (byte) data;
		}
		return buffer;
	}

	public static final String[] readStringArray(InputStream input) throws IOException {
		var length = readInt(input);
		if (length <= 0) {
			return null;
		}
		var values = new String[Math.min(length, INITIAL_CAPACITY)];
		for (var index = 0; index < length; index++) {
			if (index == values.length) {
				var grown = new String[grownCapacity(values.length, length)];
				System.arraycopy(values, 0, grown, 0, index);
				values = grown;
			}
			var charCount = readIntFully(input);
			// A zero count is read back as null, matching what writeString produces for both null
			// and "".
			values[index] = charCount > 0 ? readChars(input, charCount) : null;
		}
		return values;
	}
}

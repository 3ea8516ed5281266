package m.client.android.library.core.utils;

/**
 * Byte array helpers.
 */
public class ByteUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Whole array as upper-case hex, two digits a byte, no separators. A null array gives "".
	 */
	public static String toHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		return toHexString(data, 0, data.length);
	}

	/**
	 * length bytes from offset as upper-case hex, two digits a byte, no separators. The range is
	 * clipped to the array.
	 */
	public static String toHexString(byte[] data, int offset, int length) {
		if (data == null || length <= 0 || offset < 0 || offset >= data.length) {
			return "";
		}
		// The end is clipped to the array. 3 bytes from offset 2 of a 4-byte array give 2 bytes,
		// which is 4 hex digits.
		int end = Math.min(data.length, offset + length);
		StringBuilder sb = new StringBuilder((end - offset) * 2);
		for (int i = offset; i < end; i++) {
			// The mask makes the byte unsigned, so -1 prints as FF instead of giving a negative
			// index.
			int v = data[i] & 0xFF;
			sb.append(HEX_DIGITS[v >>> 4]);
			sb.append(HEX_DIGITS[v & 0x0F]);
		}
		return sb.toString();
	}
}

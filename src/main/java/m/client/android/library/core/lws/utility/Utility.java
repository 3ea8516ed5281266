package m.client.android.library.core.lws.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Local web server utility.
 */
public class Utility {

	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	/**
	 * InputStream을 Reader로 변환한다.
	 * A byte order mark (UTF-8, UTF-16BE, UTF-16LE) selects the charset and is skipped;
	 * without one the stream is read as UTF-8.
	 * @param is : 변환할 InputStream
	 * @return Reader
	 */
	public static Reader inputStreamToReader(InputStream is) throws IOException {
		// The pushback room of 3 is the longest BOM, so every byte read below can be pushed back.
		PushbackInputStream in = new PushbackInputStream(is, 3);
		byte[] bom = new byte[3];
		int read = 0;
		// read may return fewer bytes than asked. This loops until 3 bytes or end of stream, and a
		// stream of 0 to 2 bytes is still handled.
		while (read < bom.length) {
			int n = in.read(bom, read, bom.length - read);
			if (n < 0) break;
			read += n;
		}

		Charset charset = DEFAULT_CHARSET;
		int bomLength = 0;
		if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			bomLength = 3;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			charset = Charset.forName("UTF-16BE");
			bomLength = 2;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			charset = Charset.forName("UTF-16LE");
			bomLength = 2;
		}

		// Everything after the BOM goes back to the stream.
		if (read > bomLength) {
			// For example, with a UTF-16 BOM the third byte read is the first byte of the content
			// and goes back. Without a BOM, all 3 bytes go back.
			in.unread(bom, bomLength, read - bomLength);
		}
		return new InputStreamReader(in, charset);
	}
}

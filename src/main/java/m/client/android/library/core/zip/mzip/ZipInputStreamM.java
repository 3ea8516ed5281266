package m.client.android.library.core.zip.mzip;

import java.io.IOException;
import java.io.InputStream;

/**
 * Zip reader (java.util.zip.ZipInputStream) whose entries are this package's ZipEntry.
 * read fills the buffer from the current entry and returns -1 at the entry's end.
 */
public class ZipInputStreamM extends java.util.zip.ZipInputStream {

	public ZipInputStreamM(InputStream in) {
		super(in);
	}

	@Override
	public ZipEntry getNextEntry() throws IOException {
		return (ZipEntry) super.getNextEntry();
	}

	@Override
	protected java.util.zip.ZipEntry createZipEntry(String name) {
		return new ZipEntry(name);
	}
}

package m.client.android.library.core.zip.mzip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Zip writer (java.util.zip.ZipOutputStream, deflated entries) taking this package's ZipEntry.
 */
public class ZipOutputStreamM extends java.util.zip.ZipOutputStream {

	public ZipOutputStreamM(OutputStream out) {
		super(out);
	}

	public void putNextEntry(ZipEntry entry) throws IOException {
		super.putNextEntry(entry);
	}
}

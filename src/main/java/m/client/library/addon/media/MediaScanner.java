package m.client.library.addon.media;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Registers a file with the device's media scanner, so that it shows in the gallery and
 * MediaStore.
 */
public class MediaScanner {
	private final Context context;

	private MediaScanner(Context context) {
		this.context = context;
	}

	public static MediaScanner newInstance(Context context) {
		return new MediaScanner(context);
	}

	public void mediaScanning(String path) {
		// This runs asynchronously. With no MIME type, the scanner goes by the file's extension,
		// and no callback reports the end of the scan.
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}

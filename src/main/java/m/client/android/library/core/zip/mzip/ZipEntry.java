package m.client.android.library.core.zip.mzip;

/**
 * Zip entry of the zip streams in this package (a java.util.zip.ZipEntry).
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(String name) {
		super(name);
	}
}

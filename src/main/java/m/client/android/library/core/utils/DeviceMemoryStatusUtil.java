package m.client.android.library.core.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space of the device's internal (data) and external (shared) storage.
 */
public class DeviceMemoryStatusUtil {

	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getAvailableInternalMemorySize() {
		// getAvailableBytes counts only the space free to apps, not reserved blocks.
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}

	/** 0 when no external storage is mounted */
	public static long getAvailableExternalMemorySize() {
		// 0 stands for an unmounted volume as well as a full one.
		if (!externalMemoryAvailable())
			return 0;
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}
}

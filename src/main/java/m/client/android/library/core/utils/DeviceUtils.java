/*
 * Decides whether the app runs on an emulator by matching build properties against known emulator
 * fingerprints, models, products and hardware names; one match is enough.
 */
package m.client.android.library.core.utils;

import android.os.Build;

/**
 * Device checks.
 */
public class DeviceUtils {

	/**
	 * True when the build properties are those of an Android emulator (SDK images, Genymotion).
	 */
	public static boolean isEmulator() {
		// Each property goes through nonNull first, so a missing Build value reads as "" and
		// matches none of the tests below.
		String fingerprint = nonNull(Build.FINGERPRINT);
		String model = nonNull(Build.MODEL);
		String manufacturer = nonNull(Build.MANUFACTURER);
		String brand = nonNull(Build.BRAND);
		String device = nonNull(Build.DEVICE);
		String product = nonNull(Build.PRODUCT);
		String hardware = nonNull(Build.HARDWARE);

		// Brand and device must both start with "generic"; each other test alone gives true.
		return fingerprint.startsWith("generic")
				|| fingerprint.startsWith("unknown")
				|| fingerprint.contains("emulator")
				|| model.contains("google_sdk")
				|| model.contains("Emulator")
				|| model.contains("Android SDK built for")
				|| manufacturer.contains("Genymotion")
				|| (brand.startsWith("generic") && device.startsWith("generic"))
				|| product.equals("google_sdk")
				|| product.equals("sdk")
				|| product.startsWith("sdk_")
				|| product.contains("emulator")
				|| product.contains("simulator")
				|| hardware.equals("goldfish")
				|| hardware.equals("ranchu")
				|| hardware.contains("vbox86");
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}

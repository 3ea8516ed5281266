package m.client.push.library.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Properties;

import m.client.android.library.core.common.CommonLibHandler;

/** Reads the app id out of the licence asset named in the app config (license/file). */
public class FileUtils {
	/**
	 * The APP_ID entry of the licence asset when it is a plain properties text; "" when no
	 * licence ships (nothing here decodes an encrypted one), so the config's project-id is used.
	 */
	public static String getAppIdFromLicense(Context context) {
		// An empty path means no licence is configured, so no asset read is tried.
		String path = CommonLibHandler.getInstance().g_strLicenseFilePath;
		if (TextUtils.isEmpty(path))
			return "";
		// try-with-resources closes the asset stream whether loading succeeds or throws.
		try (InputStream in = context.getAssets().open(path)) {
			Properties licence = new Properties();
			licence.load(in);
			// A missing APP_ID gives "" rather than null, and trim drops stray spaces around the
			// value.
			return licence.getProperty("APP_ID", "").trim();
		} catch (Exception e) {
			// A missing asset or unreadable content gives "", the same answer as no licence.
			return "";
		}
	}
}

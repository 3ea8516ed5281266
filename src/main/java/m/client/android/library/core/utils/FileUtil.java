package m.client.android.library.core.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * File helpers of the core library.
 * Paths may carry a "file://" prefix. A relative path is taken as relative to the app's root
 * folder (CommonLibHandler.g_strRootDir), which is where resource updates live.
 */
public class FileUtil {

	private static final String FILE_SCHEME = "file://";
	private static final String ASSET_PREFIX = "/android_asset/";
	private static final String PROVIDER_SUFFIX = ".fileprovider";
	private static final int BUFFER_SIZE = 8192;

	/**
	 * content:// Uri of the file for other apps (camera output, viewers), through the app's
	 * FileProvider with authority "<package>.fileprovider".
	 */
	public static Uri getUri(Context context, String path) {
		File file = new File(toFilePath(path));
		try {
			return FileProvider.getUriForFile(context, context.getPackageName() + PROVIDER_SUFFIX, file);
		} catch (IllegalArgumentException e) {
			// the file lies outside the provider's configured paths
			PLog.e("FileUtil", "FileProvider has no path for " + file.getAbsolutePath() + ": " + e.getMessage());
			return Uri.fromFile(file);
		}
	}

	public static boolean isExistFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		return new File(toFilePath(path)).exists();
	}

	public static boolean isExistAssetsFile(Context context, String path) {
		String assetPath = toAssetPath(path);
		if (TextUtils.isEmpty(assetPath)) {
			return false;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open(assetPath);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Whole file contents, or null when it cannot be read.
	 */
	public static byte[] readFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(toFilePath(path));
			return readAll(in);
		} catch (IOException e) {
			PLog.printTrace(e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Whole asset contents, or null when the asset does not exist.
	 */
	public static byte[] readFileFromAsset(Context context, String path) {
		String assetPath = toAssetPath(path);
		if (TextUtils.isEmpty(assetPath)) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open(assetPath);
			return readAll(in);
		} catch (IOException e) {
			PLog.e("FileUtil", "asset not found: " + assetPath);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Deletes the file (or empty folder); a missing file is ignored.
	 */
	public static void removeFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		File file = new File(toFilePath(path));
		if (file.exists() && !file.delete()) {
			PLog.e("FileUtil", "cannot delete " + file.getAbsolutePath());
		}
	}

	private static String toFilePath(String path) {
		if (path == null) {
			return "";
		}
		path = path.trim();
		if (path.startsWith(FILE_SCHEME)) {
			path = path.substring(FILE_SCHEME.length());
		}
		if (path.startsWith("/")) {
			return path;
		}
		String root = null;
		try {
			root = CommonLibHandler.getInstance().g_strRootDir;
		} catch (Exception ignored) {}
		if (TextUtils.isEmpty(root)) {
			return path;
		}
		return root.endsWith("/") ? root + path : root + "/" + path;
	}

	private static String toAssetPath(String path) {
		if (path == null) {
			return "";
		}
		path = path.trim();
		if (path.startsWith(FILE_SCHEME)) {
			path = path.substring(FILE_SCHEME.length());
		}
		if (path.startsWith(ASSET_PREFIX)) {
			path = path.substring(ASSET_PREFIX.length());
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bos.write(buffer, 0, read);
		}
		return bos.toByteArray();
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {}
		}
	}
}

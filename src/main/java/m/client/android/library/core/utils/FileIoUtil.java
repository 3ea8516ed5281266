package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.MorpheusApplication;

/**
 * File read, copy and delete helpers working on plain file paths.
 * Paths may carry a "file://" prefix. A path that lost its leading "/" (as
 * PathUtils.removeLocalScheme leaves "file:///data/..." URLs) is taken as absolute when it exists
 * that way.
 */
public class FileIoUtil {

	private static final String FILE_SCHEME = "file://";
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Reads the whole file as text in the given charset (UTF-8 when empty).
	 */
	public static String readFile(String path, String encoding) throws IOException {
		if (TextUtils.isEmpty(encoding)) {
			encoding = "UTF-8";
		}
		InputStream in = new FileInputStream(toFile(path));
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException.
			return new String(bos.toByteArray(), encoding);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies a file, creating the destination folders.
	 * @param overwrite "YES" (also "Y" or "TRUE", any case) replaces an existing destination;
	 *                  otherwise an existing destination is left alone and false is returned.
	 * @return true when the file was copied
	 */
	public static boolean copyFile(String srcPath, String destPath, String overwrite) throws IOException {
		File src = toFile(srcPath);
		File dest = toFile(destPath);

		if (!src.isFile()) {
			throw new IOException("source file not found: " + src.getAbsolutePath());
		}
		// An existing destination without overwrite returns false before anything is written.
		if (dest.exists() && !isYes(overwrite)) {
			return false;
		}
		// Copying a file onto itself would truncate it when the output opens. So the same
		// canonical file is reported as copied without writing.
		if (src.getCanonicalPath().equals(dest.getCanonicalPath())) {
			return true;
		}
		copy(src, dest);
		return true;
	}

	/**
	 * The folder the page's file and database names are relative to: the app's root folder,
	 * ending in "/".
	 */
	public static String getRootPath() {
		return CommonLibHandler.getInstance().g_strRootDir;
	}

	/**
	 * Copies a folder with all it holds; false when the destination exists and overwrite is not
	 * "YES" (see copyFile).
	 */
	public static boolean copyFiles(String srcPath, String destPath, String overwrite) throws IOException {
		File src = toFile(srcPath);
		File dest = toFile(destPath);
		if (!src.isDirectory()) {
			throw new IOException("source folder not found: " + src.getAbsolutePath());
		}
		// Only the top folder is checked. Below it, existing files are replaced.
		if (dest.exists() && !isYes(overwrite)) {
			return false;
		}
		dest.mkdirs();
		for (File child : src.listFiles()) {
			File target = new File(dest, child.getName());
			if (child.isDirectory()) {
				// Inner folders always pass "YES", because the overwrite choice was made for the
				// top folder.
				copyFiles(child.getPath(), target.getPath(), "YES");
			} else {
				copy(child, target);
			}
		}
		return true;
	}

	/**
	 * Deletes a folder with all it holds (or a file); a missing one is ignored.
	 */
	public static void removeDir(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		// listFiles is null for a file or a missing path, so those go straight to removeFile.
		// Children go first because only an empty folder can be deleted.
		File[] children = toFile(path).listFiles();
		if (children != null) {
			for (File child : children) {
				removeDir(child.getPath());
			}
		}
		removeFile(path);
	}

	/**
	 * Deletes the file (or empty folder); a missing file is ignored.
	 */
	public static void removeFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		File file = toFile(path);
		// A failed delete is only logged, and callers get no error.
		if (file.exists() && !file.delete()) {
			PLog.e("FileIoUtil", "cannot delete " + file.getAbsolutePath());
		}
	}

	/**
	 * True when the path lies in shared (external) storage.
	 */
	public static boolean isExternalStorage(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		String absPath = toFile(path).getAbsolutePath();
		if (isUnder(absPath, Environment.getExternalStorageDirectory())) {
			return true;
		}
		Context context = getAppContext();
		if (context != null && isUnder(absPath, context.getExternalFilesDir(null))) {
			return true;
		}
		// These mount prefixes catch volumes that are neither the primary storage nor the app's
		// external folder, such as other SD cards.
		return absPath.startsWith("/storage/") || absPath.startsWith("/sdcard/") || absPath.startsWith("/mnt/");
	}

	/**
	 * True when the path lies in the app's private (internal) storage.
	 */
	public static boolean isInternalStorage(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		String absPath = toFile(path).getAbsolutePath();
		Context context = getAppContext();
		// The parent of the files folder is the app's data folder, so its databases and
		// preferences count too.
		if (context != null && isUnder(absPath, context.getFilesDir().getParentFile())) {
			return true;
		}
		return isUnder(absPath, Environment.getDataDirectory());
	}

	/**
	 * Copies a file from shared storage into the app's files folder, keeping its path below the
	 * storage root (below the app's external files folder when it lies there, as MainActivity maps
	 * external to internal paths).
	 * @param overwrite when false an existing copy is reused
	 * @return the absolute path of the internal copy
	 */
	public static String copyToInnerFile(Context context, String path, boolean overwrite) throws IOException {
		File src = toFile(path);
		String absPath = src.getAbsolutePath();

		String relative = null;
		File appExternal = context.getExternalFilesDir(null);
		// The app's external folder lies inside external storage, so it is tested first to strip
		// the longer prefix. "<appExternal>/a/b.txt" maps to "<files>/a/b.txt", and
		// "<external>/DCIM/x.jpg" to "<files>/DCIM/x.jpg".
		if (isUnder(absPath, appExternal)) {
			relative = absPath.substring(appExternal.getAbsolutePath().length());
		} else if (isUnder(absPath, Environment.getExternalStorageDirectory())) {
			relative = absPath.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
		} else {
			// A path outside both keeps its whole absolute path, nested below the files folder.
			relative = absPath;
		}
		// Stripping the leading slashes makes the part a relative child path.
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}

		File filesDir = context.getFilesDir();
		File dest = new File(filesDir, relative);
		// The canonical check refuses a part with ".." that leaves the files folder. It also
		// refuses the files folder itself.
		if (!dest.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
			throw new IOException("invalid path: " + path);
		}
		// The path check comes first, so an invalid path is reported even when the source is
		// missing.
		if (!src.isFile()) {
			throw new IOException("source file not found: " + absPath);
		}
		// An existing copy is reused without comparing its content.
		if (overwrite || !dest.exists()) {
			copy(src, dest);
		}
		return dest.getAbsolutePath();
	}

	private static void copy(File src, File dest) throws IOException {
		File parent = dest.getParentFile();
		// mkdirs returns false for a folder that already exists, hence the exists test before it.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("cannot create folder " + parent.getAbsolutePath());
		}
		InputStream in = new FileInputStream(src);
		try {
			// FileOutputStream truncates an existing destination.
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.flush();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static File toFile(String path) {
		if (path == null) {
			path = "";
		}
		path = path.trim();
		if (path.startsWith(FILE_SCHEME)) {
			path = path.substring(FILE_SCHEME.length());
		}
		// "data/x" becomes "/data/x" when that exists. Otherwise it stays relative to the working
		// directory.
		if (!path.startsWith("/") && path.length() > 0) {
			File absolute = new File("/" + path);
			if (absolute.exists()) {
				return absolute;
			}
		}
		return new File(path);
	}

	private static boolean isUnder(String absPath, File dir) {
		if (dir == null) {
			return false;
		}
		String dirPath = dir.getAbsolutePath();
		// The trailing "/" keeps "/sdcard2/x" from counting as under "/sdcard".
		return absPath.equals(dirPath) || absPath.startsWith(dirPath.endsWith("/") ? dirPath : dirPath + "/");
	}

	private static boolean isYes(String value) {
		return value != null && (value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("TRUE"));
	}

	private static Context getAppContext() {
		// The handler is only a fallback. Its errors are swallowed, and null is returned when
		// neither gives a context.
		Context context = MorpheusApplication.getInstance();
		if (context == null) {
			try {
				context = CommonLibHandler.getInstance().getApplicationContext();
			} catch (Exception ignored) {}
		}
		return context;
	}
}

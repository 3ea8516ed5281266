package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.MorpheusApplication;

/**
 * Path helpers between the page's paths and real paths.
 *
 * A full path is shown to the page as an alias (scheme) plus a path relative to that alias' root,
 * so that getRealPath(alias + path) gives the full path back:
 * <ul>
 * <li>"res://"   web resource folder (CommonLibHandler.g_strHTMLDirForWeb; in assets as
 *                "file:///android_asset/...")</li>
 * <li>"doc://"   the app's root folder (CommonLibHandler.g_strRootDir); a plain relative path is
 *                relative to it</li>
 * <li>"ext://"   the app's external files folder (CommonLibHandler.getExternalFilesDir())</li>
 * <li>"asset://" the APK assets ("file:///android_asset/")</li>
 * <li>"file://"  any other absolute path; the relative part is then the absolute path itself</li>
 * </ul>
 * Asset files keep the "file:///android_asset/..." form as their full path.
 */
public class IOUtils {

	private static final String SCHEME_RES = "res://";
	private static final String SCHEME_DOC = "doc://";
	private static final String SCHEME_EXT = "ext://";
	private static final String SCHEME_ASSET = "asset://";
	private static final String SCHEME_FILE = "file://";

	private static final String ASSET_URI = "file:///android_asset/";
	private static final String ASSET_DIR = "/android_asset/";


	/**
	 * Whole file contents, or null when it cannot be read.
	 */
	public static byte[] getBytesFromFile(String path) {
		return FileUtil.readFile(path);
	}

	/**
	 * Full path of a page path: an alias path ("doc://a/b"), a "file://" URL, an absolute path
	 * or a path relative to the app's root folder.
	 */
	public static String getRealPath(Context context, String path) {
		String docRoot = getDocRoot(context);
		if (path == null) {
			return trimSlash(docRoot);
		}
		path = path.trim();
		if (path.length() == 0) {
			return trimSlash(docRoot);
		}

		String[][] roots = getRoots(context);
		for (String[] root : roots) {
			if (path.startsWith(root[0])) {
				String rest = path.substring(root[0].length());
				while (rest.startsWith("/")) {
					rest = rest.substring(1);
				}
				return root[1] + rest;
			}
		}

		if (path.startsWith(SCHEME_FILE)) {
			return normalize(path);
		}
		if (path.startsWith(ASSET_DIR)) {
			return "file://" + path;
		}
		if (path.startsWith("/")) {
			if (isAbsolutePath(context, path, roots)) {
				return path;
			}
			return docRoot + path.substring(1);
		}
		return docRoot + path;
	}

	/**
	 * The alias (scheme) under which a full path is shown; see the class comment.
	 */
	public static String getSchemeFromFullpath(String fullPath) {
		if (TextUtils.isEmpty(fullPath)) {
			return "";
		}
		String path = normalize(fullPath.trim());
		if (!path.startsWith("/") && !path.startsWith(SCHEME_FILE)) {
			return SCHEME_DOC;
		}
		String[] root = findRoot(path);
		return root != null ? root[0] : SCHEME_FILE;
	}

	/**
	 * The part of a full path below its alias' root; for the "file://" alias the absolute path.
	 */
	public static String getRelativePathFromFullpath(String fullPath) {
		if (TextUtils.isEmpty(fullPath)) {
			return "";
		}
		String path = normalize(fullPath.trim());
		if (!path.startsWith("/") && !path.startsWith(SCHEME_FILE)) {
			return path;
		}
		String[] root = findRoot(path);
		if (root == null) {
			return path;
		}
		if (path.length() <= root[1].length()) {
			return "";
		}
		return path.substring(root[1].length());
	}

	/**
	 * "file:///x" becomes "/x"; "/android_asset/x" and "file:///android_asset/x" become
	 * "file:///android_asset/x".
	 */
	private static String normalize(String path) {
		if (path.startsWith(ASSET_URI) || (path + "/").equals(ASSET_URI)) {
			return path;
		}
		if (path.startsWith(SCHEME_FILE)) {
			path = path.substring(SCHEME_FILE.length());
		}
		if (path.startsWith(ASSET_DIR)) {
			return "file://" + path;
		}
		return path;
	}

	private static String[] findRoot(String path) {
		String[][] roots = getRoots(null);
		for (String[] root : roots) {
			String dir = root[1];
			if (path.startsWith(dir) || path.equals(trimSlash(dir))) {
				return root;
			}
		}
		return null;
	}

	/**
	 * {alias, root folder ending in "/"}, longest root first.
	 */
	private static String[][] getRoots(Context context) {
		List<String[]> list = new ArrayList<String[]>();
		CommonLibHandler handler = null;
		try {
			handler = CommonLibHandler.getInstance();
		} catch (Exception ignored) {}

		if (handler != null) {
			try {
				String html = handler.g_strHTMLDirForWeb;
				if (!TextUtils.isEmpty(html)) {
					list.add(new String[] { SCHEME_RES, withSlash(normalize(html.trim())) });
				}
			} catch (Exception ignored) {}
		}
		list.add(new String[] { SCHEME_DOC, getDocRoot(context) });
		String ext = null;
		if (handler != null) {
			try {
				ext = handler.getExternalFilesDir();
			} catch (Exception ignored) {}
		}
		if (TextUtils.isEmpty(ext)) {
			// before the handler is set up: the app's own external files folder
			Context appContext = context != null ? context : MorpheusApplication.getInstance();
			File extDir = appContext != null ? appContext.getExternalFilesDir(null) : null;
			if (extDir != null) {
				ext = extDir.getAbsolutePath();
			}
		}
		if (!TextUtils.isEmpty(ext)) {
			list.add(new String[] { SCHEME_EXT, withSlash(normalize(ext.trim())) });
		}
		list.add(new String[] { SCHEME_ASSET, ASSET_URI });

		// stable sort: longest root first, equal roots keep the order above
		for (int i = 1; i < list.size(); i++) {
			for (int j = i; j > 0 && list.get(j)[1].length() > list.get(j - 1)[1].length(); j--) {
				String[] tmp = list.get(j);
				list.set(j, list.get(j - 1));
				list.set(j - 1, tmp);
			}
		}
		return list.toArray(new String[list.size()][]);
	}

	private static String getDocRoot(Context context) {
		String root = null;
		try {
			root = CommonLibHandler.getInstance().g_strRootDir;
		} catch (Exception ignored) {}
		if (TextUtils.isEmpty(root)) {
			if (context == null) {
				context = MorpheusApplication.getInstance();
			}
			if (context != null) {
				root = context.getFilesDir().getAbsolutePath();
			} else {
				root = "/";
			}
		}
		return withSlash(normalize(root.trim()));
	}

	/**
	 * An absolute path starting with "/" (as opposed to a root-relative page path such as
	 * "/media/photo"): one inside a known root or an Android storage folder.
	 */
	private static boolean isAbsolutePath(Context context, String path, String[][] roots) {
		for (String[] root : roots) {
			if (path.startsWith(root[1]) || path.equals(trimSlash(root[1]))) {
				return true;
			}
		}
		List<File> dirs = new ArrayList<File>();
		if (context == null) {
			context = MorpheusApplication.getInstance();
		}
		if (context != null) {
			dirs.add(context.getFilesDir().getParentFile());
			dirs.add(context.getCacheDir());
			dirs.add(context.getExternalFilesDir(null));
		}
		dirs.add(Environment.getExternalStorageDirectory());
		dirs.add(Environment.getDataDirectory());
		for (File dir : dirs) {
			if (dir == null) {
				continue;
			}
			String dirPath = withSlash(dir.getAbsolutePath());
			if (path.startsWith(dirPath) || path.equals(trimSlash(dirPath))) {
				return true;
			}
		}
		String[] systemDirs = { "/storage/", "/sdcard/", "/mnt/", "/system/" };
		for (String dir : systemDirs) {
			if (path.startsWith(dir)) {
				return true;
			}
		}
		return false;
	}

	private static String withSlash(String dir) {
		return dir.endsWith("/") ? dir : dir + "/";
	}

	private static String trimSlash(String dir) {
		return dir.length() > 1 && dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
	}
}

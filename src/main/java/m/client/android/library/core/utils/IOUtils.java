package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
	 * True for a full path in the APK assets ("file:///android_asset/..." or "/android_asset/...").
	 */
	public static boolean isAssetResource(String fullPath) {
		return fullPath != null && normalize(fullPath.trim()).startsWith(ASSET_URI);
	}

	/**
	 * Writes the bytes, creating the folders; "OK", or the error text.
	 */
	public static String write2File(String fullPath, byte[] data) {
		File file = new File(normalize(fullPath));
		try {
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return "OK";
		} catch (IOException e) {
			return e.toString();
		}
	}

	public static byte[] getBytesFromAsset(Context context, String fullPath) {
		return FileUtil.readFileFromAsset(context, fullPath);
	}

	/** Null when the file cannot be opened */
	public static InputStream getStreamFromFile(String fullPath) {
		try {
			return new FileInputStream(normalize(fullPath));
		} catch (IOException e) {
			PLog.printTrace(e);
			return null;
		}
	}

	/** Null when the asset does not exist */
	public static InputStream getStreamFromAsset(Context context, String fullPath) {
		try {
			return context.getAssets().open(assetName(fullPath));
		} catch (IOException e) {
			PLog.printTrace(e);
			return null;
		}
	}

	/** The names in a folder, or null for a file (or nothing) */
	public static String[] isDirectory(String fullPath) {
		File file = new File(normalize(fullPath));
		return file.isDirectory() ? file.list() : null;
	}

	/** The names in an asset folder, or null for an asset file (or nothing) */
	public static String[] isDirectoryForAsset(Context context, String fullPath) {
		try {
			String[] list = context.getAssets().list(assetName(fullPath));
			return list != null && list.length > 0 ? list : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Bytes of a file, or of all files in a folder */
	public static long getTotalFileSize(String fullPath) {
		String[] list = isDirectory(fullPath);
		if (list == null)
			return new File(normalize(fullPath)).length();
		long size = 0;
		for (String name : list)
			size += getTotalFileSize(withSlash(fullPath) + name);
		return size;
	}

	/** Bytes of an asset, or of all assets in an asset folder */
	public static long getTotalFileSizeForAsset(Context context, String fullPath) {
		String[] list = isDirectoryForAsset(context, fullPath);
		if (list == null) {
			byte[] data = getBytesFromAsset(context, fullPath);
			return data == null ? 0 : data.length;
		}
		long size = 0;
		for (String name : list)
			size += getTotalFileSizeForAsset(context, withSlash(fullPath) + name);
		return size;
	}

	/**
	 * A real copy of an asset file or folder (under the cache folder), for code that needs a
	 * File; a File that does not exist when the asset does not.
	 */
	public static File getAssetFile(Context context, String fullPath) {
		File file = new File(context.getCacheDir(), "asset/" + assetName(fullPath));
		String[] list = isDirectoryForAsset(context, fullPath);
		if (list != null) {
			file.mkdirs();
			for (String name : list)
				getAssetFile(context, withSlash(fullPath) + name);
		} else {
			byte[] data = getBytesFromAsset(context, fullPath);
			if (data != null)
				write2File(file.getPath(), data);
		}
		return file;
	}

	/**
	 * {status, name, size, created, updated (yyyyMMddHHmmss), path, alias, source} of a file or
	 * folder, or {status FAIL, error}.
	 */
	public static String getFileInfo(String fullPath) {
		File file = new File(normalize(fullPath));
		if (!file.exists())
			return fileInfo(fullPath, -1, 0);
		return fileInfo(file.getAbsolutePath(), getTotalFileSize(file.getAbsolutePath()), file.lastModified());
	}

	/** As getFileInfo, for an asset (no dates) */
	public static String getAssetFileInfo(Context context, String fullPath) {
		if (isDirectoryForAsset(context, fullPath) == null && getBytesFromAsset(context, fullPath) == null)
			return fileInfo(fullPath, -1, 0);
		return fileInfo(normalize(fullPath), getTotalFileSizeForAsset(context, fullPath), 0);
	}

	private static String fileInfo(String fullPath, long size, long modified) {
		JSONObject json = new JSONObject();
		try {
			if (size < 0) {
				json.put("status", "FAIL");
				json.put("error", "File not found");
				return json.toString();
			}
			String date = modified == 0 ? "" : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(modified));
			json.put("status", "SUCCESS");
			json.put("name", new File(fullPath).getName());
			json.put("size", String.valueOf(size));
			json.put("created", date);
			json.put("updated", date);
			json.put("path", getRelativePathFromFullpath(fullPath));
			json.put("alias", getSchemeFromFullpath(fullPath));
			json.put("source", fullPath);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return json.toString();
	}

	/** {name, type FILE|DIR, path, alias, source} of each entry of an asset folder */
	public static JSONArray getAssetFileList(Context context, String fullPath) throws JSONException {
		JSONArray list = new JSONArray();
		String[] names = isDirectoryForAsset(context, fullPath);
		if (names == null)
			return list;
		for (String name : names) {
			String source = withSlash(normalize(fullPath)) + name;
			JSONObject item = new JSONObject();
			item.put("name", name);
			item.put("type", isDirectoryForAsset(context, source) != null ? "DIR" : "FILE");
			item.put("path", getRelativePathFromFullpath(source));
			item.put("alias", getSchemeFromFullpath(source));
			item.put("source", source);
			list.put(item);
		}
		return list;
	}

	/** The name in the AssetManager of an asset full path */
	private static String assetName(String fullPath) {
		String path = normalize(fullPath.trim());
		path = path.startsWith(ASSET_URI) ? path.substring(ASSET_URI.length()) : path;
		while (path.startsWith("/"))
			path = path.substring(1);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	/** True for an "ext://" path (the app's external files folder) */
	public static boolean isExtLink(String path) {
		return path != null && path.trim().startsWith(SCHEME_EXT);
	}

	/** True for a MediaStore link ("content://media/...") */
	public static boolean isMediaLink(String path) {
		return path != null && path.trim().startsWith("content://media/");
	}

	/** True for a path in the device's shared storage (camera album, gallery) */
	public static boolean isMediaPath(String path) {
		return path != null && normalize(path.trim()).startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
	}

	/** The path without its alias or URL scheme: "doc://a/b" gives "a/b", "file:///a" gives "/a" */
	public static String removeSCHEME(String path) {
		int pos = path == null ? -1 : path.indexOf("://");
		return pos < 0 ? path : path.substring(pos + 3);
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

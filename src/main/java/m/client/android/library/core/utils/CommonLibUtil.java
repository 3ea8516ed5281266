package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.MainActivity;

/**
 * Static helpers of the library: variables kept in memory and in storage, the config store,
 * orientation, animation and action codes, resources by name, loading dialog, network state,
 * session cookie and media queries.
 */
public class CommonLibUtil {
	private static final String STORAGE = ".VARIABLE_STORAGE";
	private static final String USER_CONFIG = ".USER_CONFIG";

	private static final HashMap<String, String> variables = new HashMap<String, String>();
	private static final HashMap<String, String> secureVariables = new HashMap<String, String>();

	/**
	 * The array index is the action code that getActionType returns and getActionTypeString reads.
	 * Reordering changes the codes.
	 */
	public static final String[] ACTION_TYPES = { "NEW_SCR", "NO_HISTORY", "CLEAR_TOP" };
	/**
	 * The array index is the animation code used by getAnimationType, activityAnimation and
	 * setTabPageAnimation.
	 */
	public static final String[] ANIMATION_TYPES = { "NONE", "DEFAULT", "SLIDE_LEFT", "SLIDE_RIGHT", "FADE" };

	/** Native receiver of a resource update's status and info (JSON) when no web view waits */
	public interface ResourceApdateCallBack {
		void cbUpdateResourceFiles(String status, String info);
	}

	/** Variables kept in memory while the app runs */
	public static void setVariable(String key, String value) {
		setVariable(key, value, false);
	}

	public static void setVariable(String key, String value, boolean secure) {
		// Both maps are guarded by the lock of variables, the secure map too. The secure map holds
		// the session cookie that setCookie keeps.
		synchronized (variables) {
			(secure ? secureVariables : variables).put(key, value);
		}
	}

	public static String getVariable(String key, boolean secure) {
		synchronized (variables) {
			return (secure ? secureVariables : variables).get(key);
		}
	}

	/** Variables kept in the app's storage; the config values share it */
	private static SharedPreferences prefs(Context context, String name) {
		// A null context falls back to the application context of the handler.
		Context ctx = context != null ? context : CommonLibHandler.getInstance().getApplicationContext();
		// The preferences file is named after the package plus the suffix, e.g.
		// "a.b.VARIABLE_STORAGE". commit writes before returning.
		return ctx.getSharedPreferences(ctx.getPackageName() + name, Context.MODE_PRIVATE);
	}

	public static void setVariableToStorage(String key, String value, Context context) {
		prefs(context, STORAGE).edit().putString(key, value).commit();
	}

	public static String getVariableFromStorage(String key, Context context) {
		// A missing key gives "" here, while getUserConfigInfomation gives null.
		return prefs(context, STORAGE).getString(key, "");
	}

	public static void setConfigInfomation(String key, String value, Context context) {
		// Config values share the variable store, so a key set through either method is seen by
		// both.
		setVariableToStorage(key, value, context);
	}

	public static String getConfigInfomation(String key, Context context) {
		return getVariableFromStorage(key, context);
	}

	public static void setUserConfigInfomation(String key, String value, Context context) {
		prefs(context, USER_CONFIG).edit().putString(key, value).commit();
	}

	public static String getUserConfigInfomation(String key, Context context) {
		return prefs(context, USER_CONFIG).getString(key, null);
	}

	/** 1 portrait, 2 landscape, 3 sensor, 4 sensor-landscape, 5 sensor-portrait, 0 unspecified */
	public static int getOrientation(String orientType) {
		if (TextUtils.isEmpty(orientType))
			return 0;
		String type = orientType.trim().toUpperCase();
		// A single digit 0-5 is taken as the code itself. "7" falls through to 0.
		if (type.matches("[0-5]"))
			return Integer.parseInt(type);
		if (type.equals("PORT") || type.equals("PORTRAIT"))
			return 1;
		if (type.equals("LAND") || type.equals("LANDSCAPE"))
			return 2;
		if (type.equals("ALL") || type.equals("SENSOR"))
			return 3;
		if (type.equals("SENSOR_LAND"))
			return 4;
		if (type.equals("SENSOR_PORT"))
			return 5;
		return 0;
	}

	/** The screen orientation of ActivityInfo for an orientation code */
	public static int getOrientation(int orientType) {
		switch (orientType) {
		case 1: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case 2: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case 3: return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		case 4: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		case 5: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		default: return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	public static void setOrientation(Activity activity, String orientType) {
		// The string becomes a code, and the code becomes an ActivityInfo constant.
		activity.setRequestedOrientation(getOrientation(getOrientation(orientType)));
	}

	public static String getActionTypeString(int actionType) {
		// An out-of-range code gives NEW_SCR.
		return actionType >= 0 && actionType < ACTION_TYPES.length ? ACTION_TYPES[actionType] : ACTION_TYPES[0];
	}

	/** The code of an action type name (0 NEW_SCR, 1 NO_HISTORY, 2 CLEAR_TOP); NEW_SCR for null or another name */
	public static int getActionType(String actionType) {
		for (int i = 0; i < ACTION_TYPES.length; i++) {
			if (ACTION_TYPES[i].equalsIgnoreCase(actionType))
				return i;
		}
		return 0;
	}

	public static int getAnimationType(String animationType) {
		for (int i = 0; i < ANIMATION_TYPES.length; i++) {
			if (ANIMATION_TYPES[i].equalsIgnoreCase(animationType))
				return i;
		}
		// A null or unknown name gives 1 (DEFAULT), so the system's own animation stays.
		return 1;
	}

	/** Enter and exit animation of an activity; DEFAULT keeps the system's own */
	public static void activityAnimation(String animationType, Activity activity) {
		switch (getAnimationType(animationType)) {
		case 0: activity.overridePendingTransition(0, 0); break;
		case 2: activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); break;
		case 3: activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); break;
		case 4: activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); break;
		default: break;
		}
	}

	/** Animation of the flipper when a tab page comes in */
	public static void setTabPageAnimation(MainActivity activity, ViewFlipper flipper, int animationType, MPWebView webView, int direction) {
		// NONE and DEFAULT both switch the flipper's animation off. Every code but 4 (FADE)
		// slides.
		if (animationType == 0 || animationType == 1) {
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
		} else if (animationType == 4) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
		} else {
			flipper.setInAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right));
		}
	}

	/** A string resource of the app by name */
	public static String getResourceString(Context context, String name) {
		// When the resource is missing (id 0), getString throws. The three-argument form returns a
		// default instead.
		return context.getString(Utils.getDynamicID(context, "string", name));
	}

	/** A string resource of the app by name, or defaultValue when the app has none */
	public static String getResourceString(Context context, String name, String defaultValue) {
		int id = Utils.getDynamicID(context, "string", name);
		return id == 0 ? defaultValue : context.getString(id);
	}

	public static String getNameWithNumber(String path, String kind, String name) {
		return getNameWithNumber(path, kind, name, "N");
	}

	/**
	 * A new file path for a PHOTO (.jpg), MOVIE (.mp4) or VOICE (.m4a) in a folder: an alias path
	 * ("doc://", "ext://", "file://") as IOUtils resolves it, any other path below the kind's
	 * media folder. An empty name takes the time; an existing file is numbered ("_1", "_2"...)
	 * unless overwrite is "Y".
	 */
	public static String getNameWithNumber(String path, String kind, String name, String overwrite) {
		CommonLibHandler handler = CommonLibHandler.getInstance();
		String folder;
		// Any path with "://" is resolved by IOUtils. Other paths are joined to the kind's folder
		// with leading slashes dropped, so "/a" and "a" give the same folder. A kind other than
		// PHOTO or MOVIE uses the recording folder and .m4a.
		if (path != null && path.contains("://"))
			folder = IOUtils.getRealPath(handler.getApplicationContext(), path) + "/";
		else
			folder = ("PHOTO".equals(kind) ? handler.g_strPhotoForNative : "MOVIE".equals(kind) ? handler.g_strVideoForNative
					: handler.g_strRecForNative) + (path == null ? "" : path.replaceFirst("^/+", "")) + "/";
		return numberedName(folder, name, "PHOTO".equals(kind) ? ".jpg" : "MOVIE".equals(kind) ? ".mp4" : ".m4a", overwrite);
	}

	/** A new file path in the device's camera album (DCIM/Camera), named as getNameWithNumber names it */
	public static String getMeidaPath(String name, String extension, String overwrite) {
		return numberedName(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/", name, extension, overwrite);
	}

	private static String numberedName(String folder, String name, String extension, String overwrite) {
		// An empty name becomes a 14-digit local time stamp.
		if (TextUtils.isEmpty(name))
			name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// An extension in the name wins over the kind's, so "a.png" keeps .png. A leading dot
		// alone (".x") is not taken as an extension.
		if (name.lastIndexOf('.') > 0) {
			extension = name.substring(name.lastIndexOf('.'));
			name = name.substring(0, name.lastIndexOf('.'));
		}
		File file = new File(folder + name + extension);
		// The loop tries a_1, a_2 and so on until a name is free. With "Y" the first name is
		// returned even when it exists.
		for (int i = 1; file.exists() && !"Y".equalsIgnoreCase(overwrite); i++)
			file = new File(folder + name + "_" + i + extension);
		return file.getPath();
	}

	public static boolean isLocalSchema(String url) {
		// null is not local. Any scheme other than http(s), or none at all, counts as local.
		return url != null && !url.startsWith("http://") && !url.startsWith("https://");
	}

	/**
	 * Socket factory of Apache HttpClient for a scheme: https checks the server against the system's
	 * trusted certificates, and its host name too when verifyHostname; anything else is plain.
	 */
	public static org.apache.http.conn.scheme.SocketFactory getSocketFactory(String scheme, boolean verifyHostname) {
		if (!"https".equalsIgnoreCase(scheme))
			return org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory();
		try {
			org.apache.http.conn.ssl.SSLSocketFactory factory = new org.apache.http.conn.ssl.SSLSocketFactory((java.security.KeyStore) null);
			factory.setHostnameVerifier(verifyHostname ? org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
					: org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			return factory;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void showLoadingProgress(MainActivity activity) {
		if (!CommonLibHandler.getInstance().g_bShowProgressDialog)
			return;
		// The activity keeps the dialog, so hideLoadingProgress can drop it.
		LoadingProgressDialog dialog = new LoadingProgressDialog(activity);
		activity.setLoadingProgressDialog(dialog);
		dialog.show();
	}

	public static void hideLoadingProgress(MainActivity activity) {
		if (activity != null)
			activity.setLoadingProgressDialog(null);
	}

	public static boolean isAvailableNetwork() {
		ConnectivityManager manager = (ConnectivityManager) CommonLibHandler.getInstance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service or no active network counts as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The name of the session cookie: KEY_SESSION_NAME of the storage, else JSESSIONID */
	public static String getSessionKey(Context context) {
		String name = getVariableFromStorage("KEY_SESSION_NAME", context);
		return TextUtils.isEmpty(name) ? "JSESSIONID" : name;
	}

	/** Keeps the session cookie of a reply for the next requests */
	public static void setCookie(Header[] headers) {
		if (headers == null)
			return;
		// A null context makes the storage lookup use the application context.
		String sessionKey = getSessionKey(null);
		for (Header header : headers) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getName()))
				continue;
			// Only the name=value part before the first ";" is kept. "JSESSIONID=ab12; Path=/" is
			// stored as "JSESSIONID=ab12".
			String cookie = header.getValue().split(";")[0].trim();
			// The "=" in the test keeps a cookie like "JSESSIONID2=..." from matching.
			if (cookie.startsWith(sessionKey + "="))
				setVariable(sessionKey, cookie, true);
		}
	}

	/** The file path behind a media content URI */
	public static String getRealPathFromURI(MainActivity activity, Uri uri) {
		// File URIs are answered without a query. Other URIs give the DATA column of the first
		// row, or null when there is no row.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The media items behind a URI as [{path, name, size, saveDate, type}] */
	public static JSONArray getJSONdata(Activity activity, Uri uri, String mediaType) {
		JSONArray result = new JSONArray();
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
				MediaStore.MediaColumns.MIME_TYPE }, null, null, null);
		if (cursor == null)
			return result;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			while (cursor.moveToNext()) {
				String mime = cursor.getString(4);
				// A row without a MIME type is kept. Other rows must match the kind's prefix.
				if (mime != null && !mime.startsWith(mediaPrefix(mediaType)))
					continue;
				JSONObject item = new JSONObject();
				item.put("path", cursor.getString(0));
				item.put("name", cursor.getString(1));
				item.put("size", cursor.getLong(2));
				// DATE_MODIFIED is in seconds, so it is multiplied by 1000 for Date. The time is
				// formatted in the device's time zone.
				item.put("saveDate", format.format(new Date(cursor.getLong(3) * 1000)));
				item.put("type", mediaType);
				result.put(item);
			}
		} catch (JSONException e) {
			PLog.printTrace(e);
		} finally {
			cursor.close();
		}
		return result;
	}

	private static String mediaPrefix(String mediaType) {
		if ("MOVIE".equals(mediaType) || "VIDEO".equals(mediaType))
			return "video/";
		if ("VOICE".equals(mediaType) || "AUDIO".equals(mediaType))
			return "audio/";
		return "image/";
	}

	/** Writes a JPEG thumbnail of a video beside it, as <video>.jpg */
	public static void createVideoThumbnail(MainActivity activity, String videoPath) {
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (thumbnail == null)
			return;
		try {
			// ".jpg" is appended to the whole name, so "a.mp4" gives "a.mp4.jpg".
			FileOutputStream out = new FileOutputStream(new File(videoPath + ".jpg"));
			try {
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}
}

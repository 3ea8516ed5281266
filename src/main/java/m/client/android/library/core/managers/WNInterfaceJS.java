package m.client.android.library.core.managers;

import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PermissionUtil;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IRequestPermissionsListener;
import m.client.android.library.core.view.MainActivity;

/**
 * The object a page calls as "Native": page navigation of its own, and wnCommonInterface /
 * asyncCommonInterface, which call an add-on method by name and argument count with the
 * arguments of a JSON array, after asking for the runtime permissions that the method needs.
 */
public class WNInterfaceJS {
	private static final String CLASS_TAG = "WNInterfaceJS";

	/** The add-on classes; each is made once per web view with (AbstractActivity, WebView) */
	static final String[] ADDON_CLASSES = {
		"m.client.library.addon.db.WNInterfaceDB",
		"m.client.library.addon.file.WNInterfaceFile",
		"m.client.library.addon.media.WNInterfaceMedia",
		"m.client.library.addon.net.WNInterfaceNet",
		"m.client.library.addon.netext.WNInterfaceNetExt",
		"m.client.library.addon.popup.WNInterfacePopup",
		"m.client.library.plugin.drawing.WNInterfaceDrawing",
		"m.client.library.plugin.location.WNInterfaceLocation",
		"m.client.library.plugin.qr.WNInterfaceQr",
		"m.client.library.plugin.viewer.WNInterfaceViewer",
	};

	private final MainActivity activity;
	private final MPWebView webView;
	private ArrayList<Object> addons = null;

	public WNInterfaceJS(MainActivity activity, MPWebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/**
	 * The list is built once per web view, under the lock, because bridge calls and
	 * asyncCommonInterface threads can ask at the same time.
	 */
	private synchronized ArrayList<Object> getAddons() {
		if (addons == null) {
			addons = new ArrayList<Object>();
			for (String name : ADDON_CLASSES) {
				try {
					// Add-ons are looked up by name, so a build may leave any of them out. A
					// missing class is only logged.
					Constructor<?> c = Class.forName(name).getConstructor(AbstractActivity.class, android.webkit.WebView.class);
					addons.add(c.newInstance(activity, webView));
				} catch (ClassNotFoundException e) {
					PLog.i(CLASS_TAG, "add-on not in this build: " + name);
				} catch (Exception e) {
					// An add-on whose constructor fails stays out of the list. The list is built
					// only once, so it is not tried again.
					PLog.printTrace(e);
				}
			}
		}
		return addons;
	}

	/** The add-on object of a class, as made for this web view */
	public Object getAddon(String className) {
		for (Object addon : getAddons()) {
			// The class name must match exactly. The result is null when the add-on is absent or
			// failed to build.
			if (addon.getClass().getName().equals(className))
				return addon;
		}
		return null;
	}

	@JavascriptInterface
	public String wnCommonInterface(String methodName, String jsonArrayArgs) {
		return wnCommonInterface(methodName, jsonArrayArgs, null);
	}

	@JavascriptInterface
	public void asyncCommonInterface(String methodName, String jsonArrayArgs) {
		asyncCommonInterface(methodName, jsonArrayArgs, null);
	}

	public void asyncCommonInterface(final String methodName, final String jsonArrayArgs, final NetReqOptions options) {
		// A new thread per call. The return value is dropped, so the method must answer through
		// its own callback.
		new Thread() {
			@Override
			public void run() {
				wnCommonInterface(methodName, jsonArrayArgs, options);
			}
		}.start();
	}

	/**
	 * Calls the method now when its permissions are granted, else after the user grants them
	 * (the answer then goes to the page through the method's own callback). Returns the
	 * method's String result, or null.
	 */
	public String wnCommonInterface(final String methodName, final String jsonArrayArgs, final NetReqOptions options) {
		String[] permissions = PermissionUtil.getNecessaryPermissions(activity, methodName);
		// No permissions are needed, so the method runs on this thread.
		if (permissions == null)
			return invoke(methodName, jsonArrayArgs, options);

		final String[] result = new String[1];
		// The listener replaces any earlier one on the activity.
		activity.mRequestPermissionsListener = new IRequestPermissionsListener() {
			@Override
			public void permissionGranted() {
				result[0] = invoke(methodName, jsonArrayArgs, options);
			}

			@Override
			public void permissionDenied() {
				PLog.i(CLASS_TAG, "permission denied: " + methodName);
			}
		};
		PermissionUtil.checkPermissions(activity, permissions, PermissionUtil.REQUEST_PERMISSION_STATE, activity.mRequestPermissionsListener);
		// This holds a value only if checkPermissions calls permissionGranted before it returns.
		return result[0];
	}

	private String invoke(String methodName, String jsonArrayArgs, NetReqOptions options) {
		JSONArray args;
		try {
			// Null or empty arguments count as none.
			args = jsonArrayArgs == null || jsonArrayArgs.length() == 0 ? new JSONArray() : new JSONArray(jsonArrayArgs);
		} catch (JSONException e) {
			PLog.printTrace(e);
			return null;
		}
		// Options, when given, fill an extra last parameter of type NetReqOptions. For example, 2
		// JSON arguments plus options match a 3-parameter method ending in NetReqOptions.
		int count = args.length() + (options == null ? 0 : 1);
		for (Object addon : getAddons()) {
			// The first match in ADDON_CLASSES order is called. Among overloads with the same
			// count, which one is taken is not fixed.
			for (Method method : addon.getClass().getMethods()) {
				if (!method.getName().equals(methodName) || method.getParameterTypes().length != count)
					continue;
				Class<?>[] types = method.getParameterTypes();
				if (options != null && types[count - 1] != NetReqOptions.class)
					continue;
				try {
					Object[] values = new Object[count];
					for (int i = 0; i < args.length(); i++)
						values[i] = convert(args.opt(i), types[i]);
					if (options != null)
						values[count - 1] = options;
					Object value = method.invoke(addon, values);
					// A non-String result is turned into text, e.g. Integer 3 gives "3".
					return value == null ? null : String.valueOf(value);
				} catch (Exception e) {
					// A conversion or call error gives null. No other method is tried after it.
					PLog.printTrace(e);
					return null;
				}
			}
		}
		PLog.e(CLASS_TAG, "no method " + methodName + " with " + count + " arguments");
		return null;
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == null || value == org.json.JSONObject.NULL)
			return type.isPrimitive() ? convert("0", type) : null;
		String text = String.valueOf(value);
		// Values are parsed from their text. For example, 3.0 for an int parameter throws
		// NumberFormatException. Boolean is true only for "true" in any case. Any other type gets
		// the text.
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(text);
		if (type == long.class || type == Long.class)
			return Long.valueOf(text);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(text);
		if (type == double.class || type == Double.class)
			return Double.valueOf(text);
		return text;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		PLog.i(CLASS_TAG, "onActivityResult requestCode[" + requestCode + "], resultCode[" + resultCode + "]");
	}

	/** Opens a page in a new screen; actionType 0 new screen, 1 no history, 2 clear top */
	@JavascriptInterface
	public void wnMoveToHtmlPage(String url, String parameters, String actionType, String animation, String orientation) {
		Parameters params = new Parameters();
		params.putParam("TARGET_URL", url);
		params.putParam("PARAMETERS", parameters);
		params.putParam("ACTION_TYPE", actionType);
		params.putParam("ANI_TYPE", animation);
		params.putParam("ORIENT_TYPE", orientation);
		// actionType must be a whole number. Null or other text throws NumberFormatException.
		Controller.getInstance().actionMoveActivity(Controller.ACTION_MOVE_WEB_PAGE, Integer.parseInt(actionType), activity, animation, params);
	}

	/** Closes this screen; the page below gets the parameters */
	@JavascriptInterface
	public void wnActionHistoryBack(String parameters, String animation) {
		Controller.getInstance().actionHistoryBack(new Parameters(parameters), animation);
	}

	/** A variable the app keeps in memory (CommonLibUtil.setVariable), e.g. G_LINK_DATA of a deep link */
	@JavascriptInterface
	public String wnGetVariable(String key) {
		return CommonLibUtil.getVariable(key, false);
	}

	/** A parameter this page was opened or restored with */
	@JavascriptInterface
	public String wnGetParameter(String key) {
		return webView.getParameter(key);
	}

	/** The lang.js path of a locale ("ko", "en-us" or "system"); the app takes that locale */
	@JavascriptInterface
	public String wnLoadLocaleInfo(String locale) {
		return Utils.getJSLocaleFilePath(activity, locale);
	}

	@JavascriptInterface
	public int wnGetTabPageCount() {
		// 0 when the screen has no tab flipper.
		return activity.getSubViewFlipper() == null ? 0 : activity.getSubViewFlipper().getChildCount();
	}

	/** A page that embeds a YouTube player needs a hardware layer to play it */
	@JavascriptInterface
	public void checkYouTube(String html) {
		if (html != null && html.contains("youtube.com/")) {
			// setLayerType must run on the UI thread, and bridge calls arrive on another thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}
			});
		}
	}
}

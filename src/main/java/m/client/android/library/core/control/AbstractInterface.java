package m.client.android.library.core.control;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * Base of the add-on classes that the page calls through the Native bridge: each is made with
 * the activity and the web view of the page.
 */
public class AbstractInterface {
	protected AbstractActivity callerObject;
	protected WebView webView;
	protected CommonLibHandler commHandle = CommonLibHandler.getInstance();

	public AbstractInterface(AbstractActivity callerObject, WebView webView) {
		this.callerObject = callerObject;
		this.webView = webView;
	}

	/** Resource update (network add-on): the last update reply, its login info, the partitions applied */
	protected JSONObject returnAppInfo = null;
	protected JSONObject returnLoginInfo = null;
	protected int gUpdatedpartitionCount = 0;
	/** Where an update reports to: the page, or this native receiver when there is no web view */
	protected HttpAppUpdatingManager.HttpUpdateCallBack ucallBack = null;
	protected CommonLibUtil.ResourceApdateCallBack extNativeCallBack = null;

	/**
	 * The callback of a resource update: progress, failure and success go to the page's
	 * CB[Login]UpdateResourceFiles(status, info[, loginInfo]); on success the version now in
	 * place is stored (per role for a login update) and the paths move to the updated folder.
	 */
	public HttpAppUpdatingManager.HttpUpdateCallBack createResUpdateCallback(final boolean isLoginUpdate) {
		return new HttpAppUpdatingManager.HttpUpdateCallBack() {
			@Override
			public void onFail(String err, Exception e) {
				resUpdateToPage(isLoginUpdate, err, returnAppInfo);
			}

			@Override
			public void onSuccess(String appVer, String roleId) {
				// A plain update keeps one version. A login update keeps one entry per role in
				// CF_CURRENT_VERSION_LIST.
				if (!isLoginUpdate) {
					CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION", appVer, callerObject);
					return;
				}
				try {
					String saved = CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION_LIST", callerObject);
					JSONArray list = new JSONArray(saved == null || saved.length() == 0 ? "[]" : saved);
					JSONArray updated = new JSONArray();
					// Entries of this role are dropped and the new one is appended, so each role
					// appears once. [{role_id:"A",version:"1"}] with A/2 becomes
					// [{role_id:"A",version:"2"}].
					for (int i = 0; i < list.length(); i++) {
						if (!String.valueOf(roleId).equals(list.getJSONObject(i).optString("role_id")))
							updated.put(list.getJSONObject(i));
					}
					updated.put(new JSONObject().put("role_id", roleId).put("version", appVer));
					CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION_LIST", updated.toString(), callerObject);
				} catch (JSONException e) {
					PLog.printTrace(e);
				}
			}

			@Override
			public void onSuccess() {
				// versionCode stays 0 when the package info cannot be read.
				int versionCode = 0;
				try {
					versionCode = callerObject.getPackageManager().getPackageInfo(callerObject.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					PLog.printTrace(e);
				}
				CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSIONCODE", String.valueOf(versionCode), callerObject);
				// The first-run flag must be cleared and g_strRootDir reset before
				// setApplicationContext. Only then do the paths switch from the assets to the
				// unpacked folder.
				CommonLibUtil.setConfigInfomation("CF_IS_FIRST_EXECUTING", "N", callerObject);
				commHandle.g_bFirstExecuting = false;
				commHandle.g_strRootDir = null;
				commHandle.setApplicationContext(callerObject);
				// SUCCESS_AND_REFRESH tells the page that the start page was updated. The flag is
				// cleared once this has been reported.
				resUpdateToPage(isLoginUpdate, commHandle.startPageUpdateFlag ? "SUCCESS_AND_REFRESH" : "SUCCESS", returnAppInfo);
				commHandle.startPageUpdateFlag = false;
			}

			@Override
			public synchronized void onProgress(int total, int progress, int remain, int percentage) {
				try {
					resUpdateToPage(isLoginUpdate, "PROGRESS", new JSONObject().put("total", total).put("progress", progress)
							.put("remain", remain).put("percentage", percentage));
				} catch (JSONException e) {
					PLog.printTrace(e);
				}
			}
		};
	}

	private void resUpdateToPage(final boolean isLoginUpdate, final String status, JSONObject info) {
		// A missing info becomes {}. Values reach the page as quoted JSON strings parsed there, so
		// quotes and newlines cannot break the javascript: URL.
		final String json = info == null ? "{}" : info.toString();
		final String login = returnLoginInfo == null ? "{}" : returnLoginInfo.toString();
		// WebView calls must run on the UI thread, and update callbacks may arrive on another
		// thread.
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				// Without a web view, only a set native receiver hears of the update, and it gets
				// no login info.
				if (webView == null) {
					if (extNativeCallBack != null)
						extNativeCallBack.cbUpdateResourceFiles(status, json);
				} else if (isLoginUpdate) {
					webView.loadUrl("javascript:CBLoginUpdateResourceFiles(" + JSONObject.quote(status) + ", JSON.parse(" + JSONObject.quote(json)
							+ "), JSON.parse(" + JSONObject.quote(login) + "));");
				} else {
					webView.loadUrl("javascript:CBUpdateResourceFiles(" + JSONObject.quote(status) + ", JSON.parse(" + JSONObject.quote(json) + "));");
				}
			}
		});
	}

	/** A plain result for the page, as {"status": result} */
	public String setResultString(String result) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", result);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return json.toString();
	}

	/** Hides the soft keyboard of the page, e.g. before a popup shows */
	public void hideKeybord() {
		InputMethodManager imm = (InputMethodManager) callerObject.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
	}
}

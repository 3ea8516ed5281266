/*
 * Opens a QR capture screen for the web page and sends the scan result back into the WebView as a
 * JavaScript call. Each entry method picks an activity class by name and passes the callback name,
 * the raw argument and the current page's file path as extras. It then starts that activity with
 * one shared request code. onPluginActivityResult matches that code and calls WNCBTakeQRCode on
 * the UI thread with a SUCCESS or CANCEL status. The host activity must be a MainActivity, since
 * every launch casts it.
 */
package m.client.library.plugin.qr;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceQr extends PluginInterface {
	private final String TAG = "Plugin QRCode";

	/**
	 * Request code derived from the class object's hash; it is used for every launch and checked
	 * when the result returns, so results with any other code are ignored.
	 */
	private final int ACTY_QR_CODE_SCANNER	= getClass().hashCode() + 65281;

	String version = "version  \t\t[ " + "2.1.5.6" + "]";
	String date = "release_date \t[ " + "2021.01.29" + " ]";
	String name = "name\t\t\t[ " + "Plugin QRCode" + "]";

	final String CAPTURE_ACTIVITY = "CaptureActivity";

	/**
	 * Constructor
	 * @param main
	 * @param webview
	 */
	public WNInterfaceQr(AbstractActivity main, WebView webview) {
		super(main, webview);
	}

	@Override
	public void onPluginCreate(Activity activity) {
		Logger.w("==================================\n"
				+ name
				+ "\n" +version
				+ "\n" + date);
	}

	@Override
	public void onPluginActivityResult(final int requestCode, final int resultCode, String data) {
		PLog.i(TAG, "[onPluginActivityResult]");

		// A result string that is not JSON, or a successful result without "cb_func" or "cb_data",
		// lands in the outer catch, and no callback reaches the page.
		try {
			JSONObject json = new JSONObject(data);

			if(requestCode == ACTY_QR_CODE_SCANNER){
				if(resultCode == Activity.RESULT_OK){
					final String cb_func = json.getString("cb_func");
					final String cb_data = json.getString("cb_data");
					// WebView.loadUrl must run on the UI thread, so the JavaScript call is posted
					// there.
					callerObject.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("status", "SUCCESS");
								jsonObject.put("text", cb_data);

								// With cb_func "onScan" this builds
								// javascript:WNCBTakeQRCode(onScan,"{\"status\":\"SUCCESS\",...}");
								// the callback name is inserted as is and the JSON as one quoted
								// string.
								StringBuffer buff = new StringBuffer("javascript:WNCBTakeQRCode(" + cb_func);
								buff.append(",");
								buff.append(JSONObject.quote(jsonObject.toString()));
								buff.append(");");
								Logger.i(buff.toString());
								webView.loadUrl(buff.toString());

							} catch (JSONException e) {
								PLog.printTrace(e);
							}
						}
					});

				} else {
					// On cancel or failure a missing "cb_func" is tolerated, and an empty callback
					// name is sent.
					String cbFunc = "";
					try {
						cbFunc = json.getString("cb_func");
					}catch(Exception e){
						PLog.i(TAG, "Exception: "+e.getMessage());
					}

					final String eventListener = json.optString("event");

					final String finalCbFunc = cbFunc;
					callerObject.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("status", "CANCEL");
								jsonObject.put("text", "");
								// A non-empty "event" value in the result replaces the empty text
								// with "top_before".
								if (!TextUtils.isEmpty(eventListener)) {
									jsonObject.put("text", "top_before");
								}
								StringBuffer buff = new StringBuffer("javascript:WNCBTakeQRCode(" + finalCbFunc);
								buff.append(",'");
								buff.append(jsonObject.toString());
								buff.append("');");
								webView.loadUrl(buff.toString());

								Logger.i(buff.toString());

							} catch (JSONException e) {
								PLog.printTrace(e);
							}
						}
					});
				}
			}

		} catch (JSONException e) {
			PLog.i(TAG, "Exception: "+e.getMessage());
		}
	}

	/**
	 * The first argument is used directly as the callback name; arg is JSON whose optional "page"
	 * names the activity to open, and a parse error keeps CAPTURE_ACTIVITY.
	 */
	public String wnTakeQRCode(String jsonstring, String arg){
		String page = CAPTURE_ACTIVITY;
		try {
			JSONObject root = new JSONObject(arg);

			String srcPage = root.optString("page");

			if (!TextUtils.isEmpty(srcPage)) {
				page = srcPage;
			}
		} catch (Exception e) {
			// unparsable argument: keep the default capture page
		}

		Intent intent = null;
		intent = new Intent(callerObject, ClassManager.getClass(callerObject.getApplicationContext(), page));
		intent.putExtra("cb_func", jsonstring);
		intent.putExtra("jsonData", arg);
		intent.putExtra("locationPath", ((MainActivity)callerObject).getCurrentMPWebView().getFilePath());

		// Returns "OK" as soon as the activity is started; the scan result arrives later through
		// onPluginActivityResult.
		callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, ACTY_QR_CODE_SCANNER);
		return "OK";
	}

	public String wn2PluginQrOpen(String jsonstring, String arg){
		String page = CAPTURE_ACTIVITY;
		try {
			JSONObject root = new JSONObject(arg);
			String srcPage = root.optString("page");
			if (!TextUtils.isEmpty(srcPage)) {
				page = srcPage;
			}
		} catch (Exception e) {
			// unparsable argument: keep the default capture page
		}

		Intent intent = new Intent(callerObject, ClassManager.getClass(callerObject.getApplicationContext(), page));
		intent.putExtra("cb_func", jsonstring);
		intent.putExtra("jsonData", arg);
		intent.putExtra("locationPath", ((MainActivity)callerObject).getCurrentMPWebView().getFilePath());

		callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, ACTY_QR_CODE_SCANNER);
		return "OK";
	}

	/**
	 * Here the callback name comes from the "callback" key inside arg. If that key is missing or
	 * arg is not JSON, status becomes FAIL with the message, yet the capture activity still starts
	 * with an empty callback and the default page. An empty arg gives PROCESSING and an empty
	 * callback.
	 */
	public String wn2PluginQrScan(String arg){

		JSONObject result = new JSONObject();

		String cbFunc = "";
		String page = CAPTURE_ACTIVITY;

		try {
			result.put("status", "PROCESSING");

			if (!TextUtils.isEmpty(arg)) {
				JSONObject root = new JSONObject(arg);
				cbFunc = root.getString("callback");

				String srcPage = root.optString("page");

				if (!TextUtils.isEmpty(srcPage)) {
					page = srcPage;
				}
			}

		} catch (Exception e) {
			PLog.i(TAG, "Exception: "+e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "Error Message: "+e.getMessage());
			}catch(JSONException e1){
				PLog.i(TAG, "Exception: "+e1.getMessage());
			}
		}

		Intent intent = new Intent(callerObject, ClassManager.getClass(callerObject.getApplicationContext(), page));
		intent.putExtra("cb_func", cbFunc);
		intent.putExtra("jsonData", arg);
		intent.putExtra("locationPath", ((MainActivity)callerObject).getCurrentMPWebView().getFilePath());

		callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, ACTY_QR_CODE_SCANNER);

		return result.toString();
	}
}

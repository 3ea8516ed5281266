package m.client.android.library.core.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONObject;

import m.client.android.library.core.view.AbstractActivity;

/**
 * Base of the plug-ins: add-ons that start activities and get their results back through
 * PluginManager.
 */
public abstract class PluginInterface extends AbstractInterface {
	/** The progress dialog a plug-in shows while it works */
	protected ProgressDialog progressDialog = null;
	/** The page's callback names, by the command that waits for them */
	protected HashMap<String, String> mCallBackHashMap = new HashMap<String, String>();

	public PluginInterface(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);
	}

	public abstract void onPluginCreate(Activity activity);

	public abstract void onPluginActivityResult(int requestCode, int resultCode, String data);

	/**
	 * Hands the result on as the JSON of the intent's extras.
	 */
	public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
		JSONObject json = new JSONObject();
		// A null intent, or one without extras, still reaches the plug-in, as "{}".
		Bundle extras = data == null ? null : data.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				try {
					// An extra that cannot be put into the JSON is left out, so it does not lose
					// the other keys.
					json.put(key, JSONObject.wrap(extras.get(key)));
				} catch (Exception e) {
				}
			}
		}
		onPluginActivityResult(requestCode, resultCode, json.toString());
	}

	/** Calls the page's callback with a JSON result */
	public void onResultToWeb(final String callback, final String result) {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both strings go into the script as they are, so result must already be a
				// JavaScript expression such as JSON text.
				webView.loadUrl("javascript:" + callback + "(" + result + ");");
			}
		});
	}

	public void showProgressDialog(final String title, final String msg, final boolean indeterminate, final boolean cancelable) {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only one dialog is shown at a time. A second call while one is shown changes
				// nothing, not even its texts.
				if (progressDialog == null)
					progressDialog = ProgressDialog.show(callerObject, title, msg, indeterminate, cancelable);
			}
		});
	}

	public void progressClear() {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Cleared so that the next showProgressDialog makes a new dialog.
					progressDialog = null;
				}
			}
		});
	}
}

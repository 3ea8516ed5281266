package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

import m.client.android.library.core.view.AbstractActivity;

/**
 * Base of the plug-ins: add-ons that start activities and get their results back through
 * PluginManager.
 */
public abstract class PluginInterface extends AbstractInterface {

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
		Bundle extras = data == null ? null : data.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				try {
					json.put(key, JSONObject.wrap(extras.get(key)));
				} catch (Exception e) {
				}
			}
		}
		onPluginActivityResult(requestCode, resultCode, json.toString());
	}
}

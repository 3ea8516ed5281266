package kr.co.dallerex.efleet.m;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import m.client.push.library.PushManager;

/**
 * Opened from a push notification or popup: keeps the message for the web pages
 * (PushManager push JSON data), confirms it as read and brings the app up.
 */
public class PushMessageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String json = getIntent().getStringExtra("JSON");
		// Without a JSON extra nothing is stored or confirmed, but the app is still brought up.
		if (json != null) {
			PushManager.getInstance().setPushJsonData(this, json);
			PushManager.getInstance().pushMessageReadConfirm(this, json);
		}
		Intent app = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (app != null) {
			// CLEAR_TOP brings a running launch screen forward instead of stacking a second one.
			// NEW_TASK lets it start when the app has no task yet.
			app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(app);
		}
		finish();
	}
}

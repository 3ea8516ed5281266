package kr.co.dallerex.efleet.m;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.PushServer;
import m.client.android.library.core.AppStart;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.Mosquitto;
import m.client.push.library.PushJobsTest;
import m.client.push.library.PushManager;
import m.client.push.library.service.UPNSJobService;

/**
 * Starts the app as the launcher does, outside the test run (its name matches no test pattern):
 * {@code mvn -B -ntp test -Dtest=StartupMain}. Starts the broker and the push server of stubs/,
 * points the push library at it, runs Startup with its permissions granted and waits for its push
 * registration, follows it to MainActivity and prints the activity, the page loaded, the Native
 * object's class, the PSID given and the registration's answer code.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupMain {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Mosquitto broker = new Mosquitto();
		PushServer server = new PushServer(broker.uri);
		try {
			// A one-element array lets the anonymous receiver hand the answer back to this method.
			final String[] answer = new String[1];
			// Registered before Startup runs, so the completion broadcast cannot arrive before
			// anyone listens.
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					answer[0] = intent.getStringExtra("RESULT");
				}
			}, new IntentFilter(app.getPackageName() + ".ACTION_COMPLETED"));
			// Push registration reads ANDROID_ID, and the Robolectric host has none.
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
			// Points the push library at the local push server instead of the configured one.
			PushManager.getInstance().initPushServer(app, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url()));
			// Granted up front, so Startup goes on to registration without the permission dialog.
			shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);

			Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
			// Registration is asynchronous. This waits until the broadcast has put its answer in
			// place.
			PushJobsTest.await(() -> answer[0] != null);
			// Startup's next started activity is the MainActivity intent, and opening it loads the
			// start page.
			MainActivity main = AppStart.open(shadowOf(startup).getNextStartedActivity());
			System.out.println("activity: " + main.getClass().getName());
			System.out.println("page:     " + AppStart.lastUrl(main));
			System.out.println("Native:   " + AppStart.nativeOf(main).getClass().getName());
			System.out.println("PSID:     " + PushManager.getInstance().getPushPsid(app));
			System.out.println("answer:   " + new JSONObject(answer[0]).getString("RESULT_CODE"));
		} finally {
			UPNSJobService.stop();
			server.stop();
			broker.stop();
		}
	}
}

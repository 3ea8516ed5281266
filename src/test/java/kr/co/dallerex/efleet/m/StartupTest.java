/*
 * Robolectric tests of the Startup activity. Each test builds Startup, grants permissions or fakes
 * the permission result, then checks the user config values, the toasts, whether Startup finishes
 * and the MainActivity it starts, opened through AppStart. The two registration tests run a local
 * MQTT broker and a stub push server and point the push library at that server. Their finally
 * blocks stop the job service, the server and the broker, in that order.
 */
package kr.co.dallerex.efleet.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import m.client.android.library.core.AppStart;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;
import localserver.PushServer;
import m.client.push.library.Mosquitto;
import m.client.push.library.PushJobsTest;
import m.client.push.library.PushManager;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * The grant arrays passed to onRequestPermissionsResult below match this order by index, so
	 * index 2 is CAMERA.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE };
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearHistory() {
		// The history manager is a singleton, so activities an earlier test left in it are removed
		// first, one by one until getTopActivity returns null.
		ActivityHistoryManager history = ActivityHistoryManager.getInstance();
		while (history.getTopActivity() != null)
			history.removeActivity(history.getTopActivity(), false);
		// a device has an ANDROID_ID, which the push registration reads; Robolectric's host has none
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@Test
	public void withItsPermissionsStartupKeepsThePushIdsAndOpensTheStartPage() {
		// No server URL is given and nothing waits for registration here. PSID and CUID are stored
		// directly, so the test checks only that Startup copies them into the user config.
		PushManager.getInstance().initPushServer(app);
		PushUtils.setStringToStorage("UPNS_PSID", "PSID0001", app);
		PushUtils.setStringToStorage("CUID", "driver01", app);
		shadowOf(app).grantPermissions(PERMISSIONS);

		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();

		assertEquals("PSID0001", CommonLibUtil.getUserConfigInfomation("PSID", app));
		assertEquals("driver01", CommonLibUtil.getUserConfigInfomation("CUID", app));
		// FCM_KEY must equal whatever token FirebaseInstanceId returns in this environment.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), CommonLibUtil.getUserConfigInfomation("FCM_KEY", app));
		MainActivity main = AppStart.open(shadowOf(startup).getNextStartedActivity());
		assertEquals("index.html", main.getParameters().getParam("TARGET_URL"));
		// TARGET_URL holds the relative page name, and the page actually loaded resolves it under
		// /res/.
		assertTrue(AppStart.lastUrl(main).endsWith("/res/index.html"));
	}

	@Test
	public void startupRegistersThePushServiceAndFinishesWhenTheServerHoldsTheDevice() throws Exception {
		Mosquitto broker = new Mosquitto();
		PushServer server = new PushServer(broker.uri);
		try {
			PushJobsTest.startAfresh();
			PushManager.getInstance().initPushServer(app, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url()));
			shadowOf(app).grantPermissions(PERMISSIONS);

			Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
			// Startup finishes only later, so the test polls with PushJobsTest.await before
			// checking the toast and the server's device record.
			PushJobsTest.await(() -> startup.isFinishing());

			assertEquals("등록 성공!", ShadowToast.getTextOfLatestToast());
			// The test stores no CUID, so the server's record under the device's stored PSID must
			// carry GUEST.
			assertEquals("GUEST", server.devices.get(PushUtils.getStringFromStorage("UPNS_PSID", app)).get("CUID"));
		} finally {
			UPNSJobService.stop();
			server.stop();
			broker.stop();
		}
	}

	@Test
	public void permissionsGrantedInTheFirstLaunchDialogRegisterThePushServiceKeepThePushIdsAndOpenTheStartPage() throws Exception {
		Mosquitto broker = new Mosquitto();
		PushServer server = new PushServer(broker.uri);
		try {
			PushJobsTest.startAfresh();
			PushManager.getInstance().initPushServer(app, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url()));
			// No permissions are granted before setup here, so Startup has to ask for them. The
			// grant is then simulated in two steps.
			Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
			int granted = PackageManager.PERMISSION_GRANTED;

			// Granting in the shadow first means any permission check Startup makes after the
			// callback also passes. The code 101 must match the request code Startup used.
			shadowOf(app).grantPermissions(PERMISSIONS);
			startup.onRequestPermissionsResult(101, PERMISSIONS, new int[] { granted, granted, granted, granted });
			PushJobsTest.await(() -> startup.isFinishing());

			assertEquals("등록 성공!", ShadowToast.getTextOfLatestToast());
			assertEquals("GUEST", server.devices.get(PushUtils.getStringFromStorage("UPNS_PSID", app)).get("CUID"));
			// The PSID comes from the server, so only its presence is checked.
			assertNotNull(CommonLibUtil.getUserConfigInfomation("PSID", app));
			assertEquals(FirebaseInstanceId.getInstance().getToken(), CommonLibUtil.getUserConfigInfomation("FCM_KEY", app));
			MainActivity main = AppStart.open(shadowOf(startup).getNextStartedActivity());
			assertEquals("index.html", main.getParameters().getParam("TARGET_URL"));
		} finally {
			UPNSJobService.stop();
			server.stop();
			broker.stop();
		}
	}

	@Test
	public void theCameraDeniedInTheFirstLaunchDialogEndsStartupWithOneToastAndNoStartPage() {
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
		int granted = PackageManager.PERMISSION_GRANTED;

		// Only CAMERA is denied. That single denial is enough to end Startup, and the toast count
		// shows the message appears once.
		startup.onRequestPermissionsResult(101, PERMISSIONS, new int[] { granted, granted, PackageManager.PERMISSION_DENIED, granted });

		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("권한 요청에 동의 해주셔야 이용 가능합니다. 설정에서 권한 허용 하시기 바랍니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(startup.isFinishing());
		// the last screen started is still the permission dialog
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(startup).getNextStartedActivity().getAction());
	}

	@Test
	public void aDeniedPermissionShowsTheToastAndEndsStartup() {
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
		int denied = PackageManager.PERMISSION_DENIED;

		// Every permission is denied here; unlike the camera test, this one does not check the
		// toast count.
		startup.onRequestPermissionsResult(101, PERMISSIONS, new int[] { denied, denied, denied, denied });

		assertEquals("권한 요청에 동의 해주셔야 이용 가능합니다. 설정에서 권한 허용 하시기 바랍니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(startup.isFinishing());
	}

	@Test
	public void aDeepLinkLeavesItsDataForThePage() {
		shadowOf(app).grantPermissions(PERMISSIONS);
		// The %20 in the data parameter decodes to a space, so the page sees "order 42".
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("efleet://run?data=order%2042"));

		Startup startup = Robolectric.buildActivity(Startup.class, link).setup().get();
		AppStart.open(shadowOf(startup).getNextStartedActivity());

		assertEquals("Y", CommonLibUtil.getVariable("G_LINK_RUN", false));
		assertEquals("order 42", CommonLibUtil.getVariable("G_LINK_DATA", false));
	}
}

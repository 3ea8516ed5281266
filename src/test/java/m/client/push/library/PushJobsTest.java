/*
 * Runs the push library end to end under Robolectric, against a local MQTT broker and a local push
 * server that records devices, groups, acks, sessions, purchases and logs. Most steps call
 * PushManager and then wait for the library's ACTION_COMPLETED local broadcast, reading its
 * RESULT_CODE through result(). Setup order matters: the broker and server start first,
 * startAfresh resets the library's static state, the completion receiver is registered, and
 * initPushServer points the library at the server. await polls a condition while draining the main
 * looper, because the library finishes its work through posted callbacks and background threads.
 * Teardown stops the UPNS job service and then the push server and the broker.
 */
package m.client.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.JobService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import kr.co.dallerex.efleet.m.PushMessageActivity;
import kr.co.dallerex.efleet.m.ShowPushPopup;
import kr.co.dallerex.efleet.m.Startup;
import kr.co.dallerex.efleet.m.notification.PushNotificationManager;
import localserver.FileServer;
import localserver.PushServer;
import m.client.push.library.common.Logger;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.service.GCMIntentService;
import m.client.push.library.service.LogNetworkManager;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PushManager push = PushManager.getInstance();
	/**
	 * Broadcasts the receiver has not consumed yet. A copy-on-write list lets result() remove
	 * entries while it iterates them, because the iterator works on a snapshot.
	 */
	private final List<Intent> completed = new CopyOnWriteArrayList<Intent>();
	private Mosquitto broker;
	private PushServer server;

	@Before
	public void startServers() throws Exception {
		broker = new Mosquitto();
		server = new PushServer(broker.uri);
		// startAfresh nulls LocalBroadcastManager's singleton, so it has to run before the
		// receiver is registered. Otherwise the receiver would sit on the discarded instance and
		// never see the library's broadcasts.
		startAfresh();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				completed.add(intent);
			}
		}, new IntentFilter(app.getPackageName() + ".ACTION_COMPLETED"));
		// Every test runs with this same ANDROID_ID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// Routes all receiver-server calls to the local push server instead of the URL in the app
		// config.
		push.initPushServer(app, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url()));
	}

	@After
	public void stopServers() throws Exception {
		UPNSJobService.stop();
		server.stop();
		broker.stop();
	}

	/** The library keeps its state in statics; each test starts it afresh on a new app */
	public static void startAfresh() throws Exception {
		PushHandler.getInstance().removePushConfigInfo();
		PushHandler.isPushInit = false;
		// Zeroing the stored timestamps keeps timing state from an earlier test out of this one.
		PushHandler.oldTime = PushHandler.oldUpnsTime = 0;
		PushUtils.mHashMap.clear();
		PushUtils.getObjectBroadCasstReceiver().clear();
		// Nulling these cached receiver lookups makes them resolve again against the fresh app.
		for (String key : new String[] { ".UPNS_MESSAGE_ARRIVED", ".GCM_MESSAGE_ARRIVED", ".ACTION_COMPLETED" })
			PushUtils.putObjectAndroidManifestReceiver(key, null);
		set(LocalBroadcastManager.class, "mInstance", null);
		set(ServiceHandleReceiver.class, "jobDispatcher", null);
		set(UPNSJobService.class, "jobService", null);
		set(UPNSJobService.class, "oldSystemCurrentTime", 0L);
	}

	@Test
	public void registrationKeepsTheDeviceItsUserAndGroupsOnTheServer() throws Exception {
		push.registerPushService(app);
		assertEquals("200", result(".REG_PUSHSERVICE"));
		String psid = PushUtils.getStringFromStorage("UPNS_PSID", app);
		// Before any user is registered, the server holds the device under the GUEST CUID.
		assertEquals("GUEST", server.devices.get(psid).get("CUID"));
		assertEquals(broker.uri, PushUtils.getStringFromStorage("UPNS_SERVER_URL", app));

		push.registerServiceAndUser(app, new JSONObject().put("CUID", "driver01").put("CNAME", "김 기사"));
		assertEquals("200", result(".REG_SERVICE_AND_USER"));
		assertEquals("김 기사", server.devices.get(psid).get("CNAME"));
		// A second registration of an already registered device is answered with
		// IS_REGISTERED_SERVICE rather than REG_PUSHSERVICE.
		push.registerPushService(app);
		assertEquals("200", result(".IS_REGISTERED_SERVICE"));
		// The ALIVE entry arrives asynchronously after the repeat registration, so it is polled
		// rather than asserted at once.
		await(() -> server.devices.get(psid).containsKey("ALIVE"));

		push.registerUserGroup(app, "7");
		assertEquals("200", result(".REG_GROUP"));
		assertTrue(server.groups.get(psid).contains("7"));
		push.unregisterUserGroup(app, "7");
		assertEquals("200", result(".UNREG_GROUP"));
		assertTrue(server.groups.get(psid).isEmpty());

		push.unregisterPushUser(app, new JSONObject().put("CUID", "driver01"));
		assertEquals("200", result(".UNREG_USER"));
		// Unregistering the user returns the device to GUEST rather than removing it.
		assertEquals("GUEST", server.devices.get(psid).get("CUID"));
		push.registerPushUser(app, new JSONObject().put("CUID", "driver02").put("CNAME", "이 기사"));
		assertEquals("200", result(".REG_USER"));
		assertEquals("driver02", server.devices.get(psid).get("CUID"));

		push.unregisterPushService(app);
		assertEquals("200", result(".UNREG_PUSHSERVICE"));
		assertNull(server.devices.get(psid));
		// After unregistering the service, the stored PSID is an empty string, not null.
		assertEquals("", PushUtils.getStringFromStorage("UPNS_PSID", app));
	}

	@Test
	public void aMessagePublishedForTheDeviceIsNotifiedAndItsReceiptReachesTheServer() throws Exception {
		String psid = registerAndConnect("driver01");

		JSONObject sent = server.send(PushUtils.getAppId(app), "driver01", "배차 42번", "http://127.0.0.1/order/42", "dispatch");
		// The server resolves the CUID to the device's PSID, which shows the MQTT subscription
		// from registerAndConnect took effect.
		assertEquals(psid, sent.getJSONArray("PSIDS").getString(0));
		assertEquals("200", result(".RECEIVE_CONFIRM"));
		Map<String, String> ack = server.acks.get(0);
		assertEquals(sent.getString("SEQNO"), ack.get("SEQNO"));
		// STATUS_KIND "2" marks the arrival ack; the read ack in a later test carries "3".
		assertEquals("2", ack.get("STATUS_KIND"));
		assertEquals(psid, ack.get("PSID"));
		Notification notification = notifications().get(0);
		assertEquals("배차 42번", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The message's link travels to the notification's content intent as the EXT extra.
		assertEquals("http://127.0.0.1/order/42", open.getStringExtra("EXT"));
	}

	@Test
	public void aSessionPostToAPrivateSslServerLeavesOtherHttpsConnectionsAsTheyWere() throws Exception {
		// Binding and then closing a socket yields a local port with nothing listening, so the
		// session post fails quickly.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		PushUtils.setBoolToStorage("KEY_IS_PRIVATE_SSL", true, app);
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		JSONObject[] answer = new JSONObject[1];

		push.updateSession(app, new JSONObject().put("url", "https://127.0.0.1:" + closed.getLocalPort() + "/").put("cuid", "driver01"), done -> answer[0] = done);
		await(() -> answer[0] != null);
		// Only the identity of the process-wide default SSL socket factory is checked. The
		// private-SSL post must not have replaced it, whatever the post's outcome.
		assertTrue(before == HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void anFcmMessageHandedToTheMessagingServiceEndsInTheSameNotification() throws Exception {
		JSONObject mps = new JSONObject().put("appid", PushUtils.getAppId(app)).put("seqno", "43").put("messageuniquekey", "m43")
				.put("sender", "dispatch").put("senddate", "20250101120000").put("db_in", "Y");
		JSONObject message = new JSONObject().put("aps", new JSONObject().put("alert", "배차 43번")).put("mps", mps);
		// The intent is built the way the messaging service expects a delivery: the payload JSON
		// with its aps and mps parts sits in the "message" extra.
		Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message.toString()).putExtra("collapse_key", "43");

		Robolectric.buildService(GCMIntentService.class, delivery).create().startCommand(0, 1);

		assertEquals("200", result(".RECEIVE_CONFIRM"));
		// Acks for FCM deliveries carry PNSID GCM, unlike the UPNS path.
		assertEquals("GCM", server.acks.get(0).get("PNSID"));
		assertEquals("43", server.acks.get(0).get("SEQNO"));
		assertEquals("배차 43번", shadowOf(notifications().get(0)).getContentText());
	}

	@Test
	public void anFcmMessageWithoutItsMpsPartIsDroppedAndTheNextMessageIsStillNotified() throws Exception {
		JSONObject bare = new JSONObject().put("aps", new JSONObject().put("alert", "배차 46번"));
		Robolectric.buildService(GCMIntentService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", bare.toString())
				.putExtra("collapse_key", "46")).create().startCommand(0, 1);
		// The dropped message leaves nothing pending, so draining the looper once is enough before
		// checking that no notification was posted.
		ShadowLooper.idleMainLooper();
		assertTrue(notifications().isEmpty());

		JSONObject mps = new JSONObject().put("appid", PushUtils.getAppId(app)).put("seqno", "47").put("messageuniquekey", "m47")
				.put("sender", "dispatch").put("senddate", "20250101120000").put("db_in", "Y");
		JSONObject message = new JSONObject().put("aps", new JSONObject().put("alert", "배차 47번")).put("mps", mps);
		Robolectric.buildService(GCMIntentService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message.toString())
				.putExtra("collapse_key", "47")).create().startCommand(0, 1);

		assertEquals("200", result(".RECEIVE_CONFIRM"));
		// The first recorded ack is for seqno 47, which shows the message without mps sent no ack
		// at all.
		assertEquals("47", server.acks.get(0).get("SEQNO"));
		assertEquals(1, notifications().size());
		assertEquals("배차 47번", shadowOf(notifications().get(0)).getContentText());
	}

	@Test
	public void aRichPushPopupShowsTheLinkedTextWithADollarVariableAsItIs() throws Exception {
		File served = Files.createTempDirectory("rich").toFile();
		// The file holds a %VAR1% placeholder that the popup fills from the message's VAR field.
		Files.write(new File(served, "fare.txt").toPath(), "요금 %VAR1%".getBytes("UTF-8"));
		FileServer files = new FileServer(served);
		try {
			// TYPE R makes the popup fetch the EXT URL and show its text. The VAR value starts
			// with a dollar sign, which must appear literally in the result.
			JSONObject rich = new JSONObject().put("MESSAGE", "요금 안내").put("EXT", files.url() + "fare.txt").put("TYPE", "R").put("VAR", "$5");
			PushNotificationManager.showNotificationPopupDialog(app, new Intent().putExtra("JSON", rich.toString()).putExtra("PSID", "P000001"), "UPNS");
			// showNotificationPopupDialog only starts ShowPushPopup, so the started intent is
			// taken from the shadow app and the activity is built by hand.
			Robolectric.buildActivity(ShowPushPopup.class, shadowOf(app).getNextStartedActivity()).setup();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			TextView shown = dialog.findViewById(android.R.id.message);

			// The linked text is fetched in the background, so the dialog's message is polled
			// until it reads "요금 $5".
			await(() -> "요금 $5".equals(shown.getText().toString()));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(dialog.isShowing());
		} finally {
			files.stop();
		}
	}

	@Test
	public void openingTheMessageSendsTheReadAckAndTheBadgeIsReset() throws Exception {
		String psid = registerAndConnect("driver01");
		String seqno = server.send(PushUtils.getAppId(app), "driver01", "배차 44번", null, "dispatch").getString("SEQNO");
		assertEquals("200", result(".RECEIVE_CONFIRM"));
		// Delivery raised the device's badge count on the server to 1; initBadgeNo later resets
		// it.
		assertEquals("1", server.devices.get(psid).get("BADGENO"));
		Intent arrived = shadowOf(notifications().get(0).contentIntent).getSavedIntent();

		// The saved content intent stands in for the user tapping the notification.
		PushNotificationManager.showNotificationPopupDialog(app, arrived, "UPNS");
		ShowPushPopup popup = Robolectric.buildActivity(ShowPushPopup.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The positive button starts PushMessageActivity from the popup, and building that
		// activity sends the read ack.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Robolectric.buildActivity(PushMessageActivity.class, shadowOf(popup).getNextStartedActivity()).setup();

		assertEquals("200", result(".READ_CONFIRM"));
		Map<String, String> read = server.acks.get(1);
		assertEquals("3", read.get("STATUS_KIND"));
		// For a UPNS read ack, the unique key is the seqno and the PSID joined by a hyphen.
		assertEquals(seqno + "-" + psid, read.get("MESSAGEUNIQUEKEY"));
		// getPushJsonData returns the JSON of the message that was opened.
		assertEquals(arrived.getStringExtra("JSON"), push.getPushJsonData(app));
		push.initBadgeNo(app, "0");
		assertEquals("200", result(".INITBADGENO"));
		assertEquals("0", server.devices.get(psid).get("BADGENO"));
	}

	@Test
	public void aSentMessageReachesItsUserAndTheServiceComesBackAfterBootTypeChangeAndNewToken() throws Exception {
		String psid = registerAndConnect("driver01");
		push.sendPushMessage(app, "배차 45번", "배차", "driver01", "0001");
		assertEquals("200", result(".SEND_MESSAGE"));
		assertEquals("200", result(".RECEIVE_CONFIRM"));
		assertEquals("배차 45번", shadowOf(notifications().get(0)).getContentText());

		UPNSJobService.stop();
		// A sticky battery intent reporting AC power is in place before the boot broadcast is
		// sent.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// After the stop, the boot broadcast is what brings the MQTT connection back.
		await(() -> UPNSJobService.mConnection != null && UPNSJobService.mConnection.isConnected());
		// Advancing the looper by 60 seconds lets the scheduled job fire, which starts
		// UPNSJobService with the execute action.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals(UPNSJobService.class.getName(), job.getComponent().getClassName());
		assertEquals(JobService.ACTION_EXECUTE, job.getAction());

		// Switching to GCM re-registers the device under its FCM token with PNSID GCM and removes
		// the old PSID entry.
		push.changePushService(app, new JSONObject().put("EDIT_PUSH_TYPE", "GCM"));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("200", result(".REG_SERVICE_AND_USER_FOR_CHANGE"));
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals("GCM", server.devices.get(token).get("PNSID"));
		assertNull(server.devices.get(psid));
		FirebaseInstanceId.getInstance().deleteInstanceId();
		// Deleting the instance id yields a fresh token, and onNewToken must register it again
		// under the same user.
		Robolectric.buildService(GCMIntentService.class).create().get().onNewToken(FirebaseInstanceId.getInstance().getToken());
		assertEquals("200", result(".REG_SERVICE_AND_USER"));
		assertEquals("driver01", server.devices.get(FirebaseInstanceId.getInstance().getToken()).get("CUID"));
	}

	@Test
	public void registrationResultsReachStartupsReceiver() throws Exception {
		// These permissions are granted before Startup is built.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();

		push.registerPushService(app);

		// Startup finishes and shows its toast when the registration result reaches its receiver.
		await(startup::isFinishing);
		assertEquals("등록 성공!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sessionPurchaseAndErrorReportsReachTheServerAndAnInstalledAgentIsFound() throws Exception {
		PushUtils.setStringToStorage("CUSTOM_LOG_SERVER_URL", server.url() + "log", app);
		PushUtils.setStringToStorage("CUSTOM_UMPC_SERVER_URL", server.url(), app);
		// The custom log and campaign URLs are read only when the config is built, so isPushInit
		// is cleared to make initPushConfigInfo pick them up.
		PushHandler.isPushInit = false;
		PushHandler.getInstance().initPushConfigInfo(app);
		JSONObject[] answers = new JSONObject[2];
		push.updateSession(app, "driver01", answer -> answers[0] = answer);
		push.updatePurchase(app, "C7", "driver01", answer -> answers[1] = answer);
		LogNetworkManager.getInstance(app).sendErrorLog(Logger.getLog("gcm token is null"));

		await(() -> answers[0] != null && answers[1] != null && !server.logs.isEmpty());
		assertEquals(200, answers[0].getInt("code"));
		assertEquals("driver01", server.sessions.get(0).getString("cuid"));
		assertEquals("C7", server.purchases.get(0).getString("id"));
		// The campaign id sent in the purchase report is also kept in storage.
		assertEquals("C7", PushUtils.getStringFromStorage("UMPC_CAMPAIN_IDS", app));
		assertTrue(server.logs.get(0).get("LOG").endsWith("gcm token is null"));

		push.getPushConfigInfo(app).setAgentPackageName("kr.co.dallerex.pushagent");
		// The agent counts as installed only once the shadow package manager knows the package
		// name set on the config.
		assertFalse(push.isInstalledPushAgent(app));
		PackageInfo agent = new PackageInfo();
		agent.packageName = "kr.co.dallerex.pushagent";
		shadowOf(app.getPackageManager()).installPackage(agent);
		assertTrue(push.isInstalledPushAgent(app));
	}

	/** Registers the device with a user and waits until its MQTT client has subscribed to its PSID */
	private String registerAndConnect(String cuid) throws Exception {
		// The receiver server URL is passed again with the user, so this registration also targets
		// the local server.
		push.registerServiceAndUser(app, new JSONObject().put("CUID", cuid).put("CNAME", cuid).put("CUSTOM_RECEIVER_SERVER_URL", server.url()));
		assertEquals("200", result(".REG_SERVICE_AND_USER"));
		// the client subscribes 3.5 s after it connects, then marks the connection as no rollback
		await(() -> {
			// Each poll advances the looper by 500 ms, so the 3.5 s subscription delay passes in
			// about seven polls.
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			return "N".equals(PushUtils.getStringFromStorage("ROLLBACK_CON", app));
		});
		return PushUtils.getStringFromStorage("UPNS_PSID", app);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The RESULT_CODE of the next ACTION_COMPLETED broadcast with this BUNDLE */
	private String result(final String bundle) throws Exception {
		// A one-element array lets the lambda hand the matched intent back out.
		Intent[] found = new Intent[1];
		await(() -> {
			for (Intent intent : completed)
				if (bundle.equals(intent.getStringExtra("BUNDLE")) && completed.remove(intent))
					found[0] = intent;
			return found[0] != null;
		});
		// RESULT is a JSON string whose RESULT_CODE field is returned, for example "200".
		return new JSONObject(found[0].getStringExtra("RESULT")).getString("RESULT_CODE");
	}

	public static void await(Callable<Boolean> done) throws Exception {
		// Checks the condition every 20 ms for up to 15 s. A condition that is already true
		// returns at once, without idling the looper.
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(20)) {
			// Fails the test with "timed out" once the deadline has passed while the condition is
			// still false.
			assertFalse("timed out", System.currentTimeMillis() > end);
			// Running posted main-looper tasks each round lets the library's callbacks and
			// broadcasts progress while the test thread waits.
			ShadowLooper.idleMainLooper();
		}
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// The null target means only static fields can be set this way.
		field.set(null, value);
	}
}

/*
 * Receives Firebase Cloud Messaging messages and turns each "message" payload into either a doze
 * wake-up routine or a broadcast of the app's ".GCM_MESSAGE_ARRIVED" action. onMessageReceived
 * logs the message, picks a de-duplication key (the collapse key, else the SEQNO data field) and
 * hands payload and key to generateNotification, which runs on the main looper. Doze payloads
 * (empty or containing "DOZ_DUMMY") clear the stop flag, schedule alarms, start the connect
 * service and toggle the screen lock through UPNSJobService. Other payloads are de-duplicated by
 * sequence number, may be SEED-decrypted according to mps.enc, and are broadcast with the original
 * text attached. New tokens are passed to PushUtils.newToken.
 */
package m.client.push.library.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushLog;
import m.client.push.library.receiver.UpnsActionReceiver;
import m.client.push.library.seed.SEED;
import m.client.push.library.utils.PushAESUtil;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

	public static final String TAG = "GCMIntentService";

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		// File logging is switched on before any message fields are logged, so the logging below
		// already reaches the file when the config asks for it.
		PushConfigInfo configInfo = PushHandler.getInstance().getPushConfigInfo(this);
		if( configInfo != null && configInfo.getIsFileLog()) {
			PushLog.setUseFileLogging(this, "Y", true);
		}
		if (message != null) {
			// All getters are logged inside one try, so an exception while logging only logs an
			// error and never stops the message from being processed.
			try {
				PushLog.i("onMessageReceived", "data : " + message.getData().toString());
				PushLog.i("onMessageReceived", "collapsekey : " + message.getCollapseKey());
				PushLog.i("onMessageReceived", "from : " + message.getFrom());
				PushLog.i("onMessageReceived", "messageid : " + message.getMessageId());
				PushLog.i("onMessageReceived", "msg type : " + message.getMessageType());
				PushLog.i("onMessageReceived", "getTo : " + message.getTo());
				PushLog.i("onMessageReceived", "sentTime : " + message.getSentTime());
				PushLog.i("onMessageReceived", " Ttl : " + message.getTtl());
			} catch (Exception e) {
				Logger.e("messsge is null");
			}
			// Only the "message" data field is treated as the payload; SEQNO is the only other
			// data key read, and only as a fallback key.
			String rawData = message.getData().get("message");

			// This block only logs the payload (pretty-printed with indent 1 when it parses as
			// JSON). A parse failure lands in the catch and logs the raw text, and processing
			// continues either way.
			try {
				if (TextUtils.isEmpty(rawData) || rawData.contains("DOZ_DUMMY")) {
					if (TextUtils.isEmpty(rawData)) {
						// an empty payload is handled as a doze wake-up message
						rawData = "DOZ_DUMMY";
					} else {
						PushLog.i("onMessageReceived", rawData);
					}
				} else {
					JSONObject jsonTemp = new JSONObject(rawData);
					PushLog.i("onMessageReceived", jsonTemp.toString(1));
				}
			} catch (JSONException e) {
				if (!TextUtils.isEmpty(rawData)) {
					PushLog.i("onMessageReceived", rawData.toString());
				} else {
					PushLog.i("onMessageReceived", "data is null");
				}
			}
			if (!TextUtils.isEmpty(rawData)) {
				// "0" is kept only if getCollapseKey throws. If it returns null or empty, SEQNO is
				// used instead; for example, no collapse key and SEQNO "1234" gives the key
				// "1234".
				String collapseKey = "0";
				try {
					collapseKey = message.getCollapseKey();
				} catch (Exception e) {
				}
				if(TextUtils.isEmpty(collapseKey)){
					try {
						collapseKey = message.getData().get("SEQNO");
					} catch (Exception e){
					}
				}
				generateNotification(rawData.toString(),collapseKey);
			}
		}
	}

	@Override
	public void onMessageSent(String s) {
		PushLog.i( "GCMIntentService", "Upstream message sent. Id=" + s);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Points the removed task's intent at this service class and starts it again when the
		// app's task is swiped away.
		super.onTaskRemoved(rootIntent);
		Logger.e(" app is kill");
		Intent intent = rootIntent.setComponent(new ComponentName(this.getPackageName(), GCMIntentService.class.getName()));
		startService(intent);
	}

	/**
	 * Work is posted to the main looper, so every new Handler() created inside run() binds to the
	 * main thread and its delayed tasks run there.
	 */
	private void generateNotification(final String JsonString,String seqNo) {
		PushLog.i("notificatoin",JsonString);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					if (TextUtils.isEmpty(JsonString)) {
						PushLog.d(TAG, "JsonString::: " + JsonString);
						return;
					}
					if (JsonString.contains("DOZ_DUMMY")) {
						Logger.i("UPNS START : " + true);
						PushUtils.setBoolToStorage("UPNS_STOP", false, getApplicationContext());
						// Doze messages are checked through isSavedSeqNos, a separate check from
						// the isSavedFCMSeqNos used for ordinary messages at the else branch.
						if (PushUtils.isSavedSeqNos(getApplicationContext(), seqNo)) {
							Logger.i("UPNS is already received ");
							return;
						}
						PushLog.d("GCM IntentService", "[IntentService] DOZ_DUMMY received.");
						// Failures in any of these four steps are only printed, and the delayed
						// screen-lock tasks below are still posted.
						try {
							GCMIntentService.scheduleAlarms(getApplicationContext());
							setAlarmManager();
							UPNSJobService.getInstance().setScreenLock(true, GCMIntentService.this);
							setConnectService();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// After 100 ms this cancels the notification posted under tag
						// ".DOZE_DUMMY_STRING" and id 0, the same tag and id createGcmNotification
						// uses. With KEY_IS_DOZEMODE_DELAY_CONNECTION unset (default true), it
						// then sleeps 3 seconds on the main thread.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								PushLog.i("GCM IntentService", "[IntentService] doze.");
								NotificationManager notMgr = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
								notMgr.cancel(".DOZE_DUMMY_STRING", 0);
								PushLog.d("GCM IntentService", "[IntentService] DOZE NOTIFICATION CANCEL");

								boolean isDelayed = PushUtils.getBoolFromStorage("KEY_IS_DOZEMODE_DELAY_CONNECTION", getApplicationContext(), true);
								Logger.i("doze delay :" + isDelayed);
								if (isDelayed) {
									try {
										Thread.sleep(3000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								PushLog.d("GCM IntentService", "[IntentService] DOZE MODE GCM Received :: [UPNSCallback] connectionLost:: UPNSService Reconnect");
							}
						}, 100);

						// At 5 s the lock is released and taken again, then released 15 s later,
						// so the lock sequence ends about 20 s after the message.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								UPNSJobService.getInstance().setScreenLock(false, GCMIntentService.this);
								UPNSJobService.getInstance().setScreenLock(true, GCMIntentService.this);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										UPNSJobService.getInstance().setScreenLock(false, GCMIntentService.this);
									}
								}, 1000 * 15);
							}
						}, 5000);
						return;
					} else {
						// The sequence number is saved before the JSON is parsed, so a payload
						// that later fails to parse still counts as received and a repeat of it is
						// dropped.
						if (PushUtils.isSavedFCMSeqNos(getApplicationContext(), seqNo)) {
							PushLog.d("fcm multi push", "============== multiple fcm message seqno [ " + seqNo + "] exception =============");
							return;
						} else {
							PushUtils.setFCMSeqNos(getApplicationContext(), seqNo);
						}
						JSONObject jsonObj = new JSONObject(JsonString);
						JSONObject apsObj = jsonObj.optJSONObject("aps");
						JSONObject mpsObj = jsonObj.optJSONObject("mps");
						// A payload without an "mps" object is read as an empty one, so it has no
						// appid and no enc and is delivered without decryption.
						if (mpsObj == null) {
							mpsObj = new JSONObject();
						}
						String appId = mpsObj.optString("appid");
						String register_action = getApplicationContext().getPackageName() + ".GCM_MESSAGE_ARRIVED";
						Intent intent = new Intent(register_action);
						// enc selects the key. "PBK" uses the key from PushAESUtil, and "PVK" uses
						// the stored GCM_PSID. Any other value leaves alert and ext as received.
						String enc = PushUtils.getJsonString(mpsObj, "enc", "");
						if (enc.equals("PBK")) {
							String alert = PushUtils.getJsonString(apsObj, "alert", "");
							String ext = PushUtils.getJsonString(mpsObj, "ext", "");
							String KEY = "";

							try {
								PushAESUtil aes = PushAESUtil.getInstance(getApplicationContext());
								KEY = aes.decrypt(aes.getkey());
								// A 16-character key is doubled, so "abcdefghijklmnop" becomes a
								// 32-character key; keys of any other length are used unchanged.
								if (KEY.length() == 16) {
									KEY += KEY;
								}
							} catch (Exception e) {
							}
							// Alert and ext are decrypted in separate try blocks, so one failure
							// leaves the other intact. On success, "aps" is stored back as a JSON
							// text string rather than a nested object.
							try {
								String decrpytedAlert = new String(SEED.decryptFromBase64(alert, KEY));
								apsObj.put("alert", decrpytedAlert);
								jsonObj.put("aps", apsObj.toString());

								Logger.w(decrpytedAlert);
							} catch (Exception e) {
								Logger.e("[IntentService] alert decrypt error");
							}
							try {
								// A decryption failure here keeps the original ciphertext in "ext"
								// and leaves "mps" as the nested object.
								String decrpytedExt = new String(SEED.decryptFromBase64(ext, KEY));
								mpsObj.put("ext", decrpytedExt);
								jsonObj.put("mps", mpsObj.toString());
								Logger.w(decrpytedExt);
							} catch (Exception e) {
								Logger.e("[IntentService] ext decrypt error");

							}
						} else if (enc.equals("PVK")) {
							String alert = PushUtils.getJsonString(apsObj, "alert", "");
							String ext = PushUtils.getJsonString(mpsObj, "ext", "");
							String KEY = PushUtils.getStringFromStorage("GCM_PSID", getApplicationContext());

							try {

								String decrpytedAlert = new String(SEED.decryptFromBase64(alert, KEY));
								apsObj.put("alert", decrpytedAlert);
								jsonObj.put("aps", apsObj.toString());

								Logger.w(decrpytedAlert);
							} catch (Exception e) {
								Logger.e("[IntentService] alert decrypt error");
							}
							try {
								String decrpytedExt = new String(SEED.decryptFromBase64(ext, KEY));
								mpsObj.put("ext", decrpytedExt);
								jsonObj.put("mps", mpsObj.toString());
								Logger.w(decrpytedExt);
							} catch (Exception e) {
								Logger.e("[IntentService] ext decrypt error");

							}
						}


						// Receivers get the processed JSON plus the untouched payload both as text
						// and as bytes in the platform default charset.
						intent.putExtra("JSON", jsonObj.toString());
						intent.putExtra("PSID", PushUtils.getStringFromStorage("GCM_PSID", getApplicationContext()));
						intent.putExtra("ORIGINAL_PAYLOAD_STRING", JsonString);
						intent.putExtra("ORIGINAL_PAYLOAD_BYTES", JsonString.getBytes());

						// With KEY_USE_SCREEN_LOCK unset (default true), the screen lock is held
						// for 15 seconds after each ordinary message.
						boolean isScreenOn = PushUtils.getBoolFromStorage("KEY_USE_SCREEN_LOCK", getApplicationContext(), true);

						if (isScreenOn) {
							UPNSJobService.getInstance().setScreenLock(true, getApplicationContext());
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									UPNSJobService.getInstance().setScreenLock(false, GCMIntentService.this);
								}
							}, 1000 * 15);
						}


						PushUtils.registerAndBroadCastForAndroidManifest(getApplicationContext(), ".GCM_MESSAGE_ARRIVED", intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns the label string resource, or "DUMMY" when labelRes is 0 or the lookup throws.
	 */
	private static String getApplicationName(Context context) {
		String applicationName = "DUMMY";
		try {
			int stringId = context.getApplicationInfo().labelRes;
			if (stringId != 0) {
				applicationName = context.getString(stringId);
			}
		} catch (Exception e) {
			// application won't always have a name
		}
		return applicationName;
	}

	/**
	 * Posts a silent, auto-cancelling, max-priority notification with empty texts and the "doze"
	 * drawable. It uses tag ".DOZE_DUMMY_STRING" and id 0, the same pair the doze branch cancels.
	 */
	@SuppressLint("InlinedApi")
	private void createGcmNotification(Context context) throws Exception {

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(), PendingIntent.FLAG_NO_CREATE);
		int icon = getResources().getIdentifier("doze", "drawable", getPackageName());
		String ANDROID_CHANNEL_ID = context.getPackageName();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context.getApplicationContext());

		long vibrate[] = {0};
		builder.setVibrate(vibrate);
		builder.setSmallIcon(icon).setAutoCancel(true)
				.setContentIntent(contentIntent).setPriority(NotificationCompat.PRIORITY_MAX)
				.setTicker("").setContentTitle("").setContentText("");

		Notification notification = builder.build();

		manager.notify(".DOZE_DUMMY_STRING", 0, notification);
		return;
	}

	/**
	 * When KEY_IS_DUMMY_RECONNECT is true (default false), any pending reconnect is cancelled
	 * first. After 100 ms, the connect service is started only if UPNSJobService reports it is not
	 * already in the foreground. Otherwise the service is started at once unconditionally. Both
	 * paths take the screen lock.
	 */
	private void setConnectService() {

		boolean isDummyReconnect = PushUtils.getBoolFromStorage(
				"KEY_IS_DUMMY_RECONNECT", getApplicationContext(), false);
		if (isDummyReconnect) {
			UPNSJobService.getInstance().cancelReconnect(getApplicationContext());
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!UPNSJobService.getInstance().getIsForegroundService()) {
						Intent connectService = new Intent(GCMIntentService.this, UPNSConnectService.class);
						connectService.setAction(".RESTART_PUSHSERVICE");
						ContextCompat.startForegroundService(GCMIntentService.this, connectService);
						UPNSJobService.getInstance().setScreenLock(true, GCMIntentService.this);
					}
				}
			}, 100);
		} else {
			Intent connectService = new Intent(GCMIntentService.this, UPNSConnectService.class);
			connectService.setAction(".RESTART_PUSHSERVICE");
			ContextCompat.startForegroundService(GCMIntentService.this, connectService);
			UPNSJobService.getInstance().setScreenLock(true, GCMIntentService.this);
		}
	}

	/**
	 * From API 23, sets an exact RTC_WAKEUP alarm 2 seconds ahead that broadcasts the package's
	 * ".ACTION_UPNS" action with BUNDLE ".ALARM_ON" to UpnsActionReceiver. Request code 0 with
	 * FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeat call replaces the earlier alarm.
	 * Any exception is ignored.
	 */
	private void setAlarmManager() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent(GCMIntentService.this, UpnsActionReceiver.class);
				intent.setAction(getApplicationContext().getPackageName() + ".ACTION_UPNS");
				intent.putExtra("BUNDLE", ".ALARM_ON");
				int requestID = 0;
				PendingIntent pendingIntent = PendingIntent.getBroadcast(GCMIntentService.this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) GCMIntentService.this.getSystemService(Context.ALARM_SERVICE);
				// The alarm fires 2 seconds from now and is allowed to fire while the device is idle.
				int delayMillis = 2000;
				if (alarmManager != null) {
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * From API 23, sets an alarm clock 500 ms ahead, with no show intent, that broadcasts to
	 * UpnsActionReceiver. Alarm clocks are allowed to fire in doze, and any exception is
	 * swallowed.
	 */
	static void scheduleAlarms(Context applicationContext) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(ALARM_SERVICE);
				PendingIntent alarmIntent = PendingIntent.getBroadcast(applicationContext, 0,
						new Intent(applicationContext, UpnsActionReceiver.class), 0);
				int delayMillis = 500;
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delayMillis, null), alarmIntent);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * New FCM tokens follow the same path as the instance-ID refresh: PushUtils.newToken with the
	 * application context.
	 */
	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		PushUtils.newToken(getApplicationContext());
	}
}

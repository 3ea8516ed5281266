/*
 * Turns an incoming push intent into something the user sees: a system notification, a toast or a
 * popup activity. Each entry point parses the intent's "JSON" extra, either as a UPNS payload
 * (flat object with MESSAGE and optional EXT) or as a GCM payload (nested "aps" and "mps"
 * objects). UPNS notifications go to UpnsNotifyHelper. The GCM paths share one static seqno field
 * and drop a message whose seqno equals it, so the toast, popup and notification paths suppress
 * each other's repeats.
 */
package kr.co.dallerex.efleet.m.notification;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import kr.co.dallerex.efleet.m.PushMessageActivity;
import kr.co.dallerex.efleet.m.R;
import kr.co.dallerex.efleet.m.ShowPushPopup;

import m.client.push.library.PushManager;

import org.json.JSONObject;

public class PushNotificationManager {
	
	/**
	 * Shared by all three GCM paths and never reset, so only a repeat of the immediately preceding
	 * seqno is dropped; a seqno that returns after a different one is shown again.
	 */
	private static String lastestSeqNo = "";

	/**
	 * Any value other than "UPNS" takes the GCM path. A null pushType throws here, and that
	 * exception, like any thrown by either builder, is only printed, so nothing is shown.
	 */
	public static void createNotification(Context context, Intent intent, String pushType) {
		try {
			if (pushType.equals("UPNS")) {
				Log.e("=====================", "UPNS");
				createUpnsNotification(context, intent);
			}
			else {
				Log.e("=====================", "GCM");
				createGcmNotification(context, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True while the keyguard restricts input, meaning the device is on its lock screen.
	 */
	public static boolean isRestrictedScreen(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.inKeyguardRestrictedInputMode();
	}

	public static void showToast(Context context, Intent intent, String pushType) throws Exception {
		String message = "";
		String EXT = "";
		String jsonString = intent.getExtras().getString("JSON");
		JSONObject messageJSON = new JSONObject(jsonString);
		
		// Putting the literal first means a null pushType falls through to the GCM branch instead
		// of throwing.
		if ("UPNS".equals(pushType)) {
			if (messageJSON.has("EXT")) EXT = messageJSON.getString("EXT");
			message = messageJSON.getString("MESSAGE");
		}
		else { // GCM
			// Both objects are required; getJSONObject throws if either is missing, and that
			// exception propagates to the caller.
			JSONObject aps = messageJSON.getJSONObject("aps");
			JSONObject mps = messageJSON.getJSONObject("mps");
			
			// Without an alert the message stays empty, so alert "Hi" with no EXT shows "Hi: ".
			if (aps.has("alert")) message = aps.getString("alert");
			if (mps.has("EXT")) EXT = mps.getString("EXT");
			
			if (mps.has("seqno")) {
				String seqno = mps.getString("seqno");
				// The seqno is recorded before the toast appears, so a second call with the same
				// seqno returns silently.
				if (lastestSeqNo.equals(seqno)) return;
				lastestSeqNo = seqno;
			}
			
		}

		Toast.makeText(context, message + ": " + EXT, Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * Uses the same parsing and duplicate check as showToast, but hands the result to
	 * ShowPushPopup instead of a toast.
	 */
	public static void showNotificationPopupDialog(Context context, Intent intent, String pushType) throws Exception {
		String message = "";
		String EXT = "";
		String jsonString = intent.getExtras().getString("JSON");
		String psid = intent.getExtras().getString("PSID");
		JSONObject messageJSON = new JSONObject(jsonString);

		if ("UPNS".equals(pushType)) {
			if (messageJSON.has("EXT")) EXT = messageJSON.getString("EXT");
			message = messageJSON.getString("MESSAGE");
		}
		else { // GCM
			JSONObject aps = messageJSON.getJSONObject("aps");
			JSONObject mps = messageJSON.getJSONObject("mps");

			if (aps.has("alert")) message = aps.getString("alert");
			if (mps.has("EXT")) EXT = mps.getString("EXT");

			if (mps.has("seqno")) {
				String seqno = mps.getString("seqno");
				if (lastestSeqNo.equals(seqno)) return;
				lastestSeqNo = seqno;
			}

		}

		Intent popupIntnet = new Intent();
		popupIntnet.setClass(context, ShowPushPopup.class);
		popupIntnet.setAction(ShowPushPopup.class.getName());
		// Needed because the context may not be an activity, and starting an activity from such a
		// context requires a new task.
		popupIntnet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntnet.setAction(ShowPushPopup.class.getName());
		// The parsed alert or MESSAGE text travels under the TITLE key.
		popupIntnet.putExtra("TITLE", message);
		popupIntnet.putExtra("MESSAGE", "message");
		popupIntnet.putExtra("JSON", jsonString);
		popupIntnet.putExtra("PSID", psid);
		popupIntnet.putExtra("EXT", EXT);
		popupIntnet.putExtra("PUSH_TYPE", pushType);

		context.startActivity(popupIntnet);
	}

	public static void createUpnsNotification(Context context, Intent intent) throws Exception {
		String jsonString = intent.getExtras().getString("JSON");

		// Passed through to the helper unchanged.
		String messageEncrypt = intent.getExtras().getString("message_encrypt");

		try {
			Log.e("PushNotificationManager", "[PushNotificationManager] createUpnsNotification: " + jsonString);

			JSONObject messageJSON = new JSONObject(jsonString);
			Log.e("==============", "jsonData = " + jsonString);
			String psid = intent.getExtras().getString("PSID");
			UpnsNotifyHelper.showNotification(context, messageJSON, psid, messageEncrypt);
		} catch (Exception e) {
			// Parse and display failures are caught here, so they never reach the caller.
			e.printStackTrace();
		}
	}
	
	public static void createGcmNotification(Context context, Intent intent) throws Exception {
		String jsonString = intent.getExtras().getString("JSON");
		String psid = intent.getExtras().getString("PSID");
		JSONObject messageJSON = new JSONObject(jsonString);
		JSONObject aps = messageJSON.getJSONObject("aps");
		JSONObject mps = messageJSON.getJSONObject("mps");
		
		// Unlike showToast, alert and seqno are mandatory here; a missing one throws before any
		// state changes.
		String Message = aps.getString("alert");
		String seqno = mps.getString("seqno");
		
		if (lastestSeqNo.equals(seqno)) return;
		lastestSeqNo = seqno;
		
		String EXT = "";
		if (mps.has("EXT")) EXT = mps.getString("EXT");
		
		String title = context.getString(R.string.app_name);

		Intent toIntent = new Intent(context, PushMessageActivity.class);
		toIntent.putExtra("JSON", messageJSON.toString());
		toIntent.putExtra("PSID", psid);
		toIntent.putExtra("TITLE", Message);
		toIntent.putExtra("EXT", EXT);
		toIntent.putExtra("PUSH_TYPE", "GCM");
		toIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

		// The seqno parsed as an int serves as both the request code and the notification id, so
		// each distinct seqno keeps its own extras. A non-numeric seqno throws here, after it has
		// already been recorded.
		PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(seqno), toIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());

		mBuilder.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(Message)
				.setTicker(title)
				.setSound(alarmSound);

		// Tag "gcm" plus the seqno id means a later notify with the same seqno would replace this
		// notification rather than stack.
		notificationManager.notify("gcm", Integer.parseInt(seqno), mBuilder.build());

		// Receipt is confirmed to the push library only after the notification has been posted.
		PushManager.getInstance().pushMessageReceiveConfirm(context, messageJSON.toString());
	}
	
}

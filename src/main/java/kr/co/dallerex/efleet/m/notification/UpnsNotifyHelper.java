/*
 * Turns one UPNS JSON message into a system notification. It decrypts MESSAGE and EXT when asked
 * and packs the received JSON and the plain texts into an intent for PushMessageActivity. It posts
 * the notification and only then confirms receipt to the push library, so a decryption or
 * notification failure throws before any confirm.
 */
package kr.co.dallerex.efleet.m.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kr.co.dallerex.efleet.m.PushMessageActivity;
import kr.co.dallerex.efleet.m.R;
import m.client.push.library.PushManager;
import m.client.push.library.seed.SEED;

import org.json.JSONObject;

/**
 * Shows a UPNS message (JSON with MESSAGE, EXT, SEQNO) as a notification that opens
 * PushMessageActivity, then confirms its receipt. With messageEncrypt "Y" MESSAGE and EXT come
 * SEED-encrypted under the PSID and are decrypted first.
 */
public class UpnsNotifyHelper {
	private static final String CHANNEL = "push";

	public static void showNotification(Context context, JSONObject json, String psid, String messageEncrypt) throws Exception {
		String message = json.optString("MESSAGE");
		String ext = json.optString("EXT");
		if ("Y".equals(messageEncrypt)) {
			message = new String(SEED.decryptFromBase64(message, psid), "UTF-8");
			// An empty EXT is passed through without decryption, while MESSAGE is always decrypted
			// in this mode.
			if (ext.length() > 0)
				ext = new String(SEED.decryptFromBase64(ext, psid), "UTF-8");
		}
		String title = context.getString(R.string.app_name);
		// Equal SEQNO values give the same id, so a repeated message replaces the earlier
		// notification and, with FLAG_UPDATE_CURRENT, the extras of its PendingIntent; different
		// SEQNOs get separate request codes and separate intents.
		int id = json.optString("SEQNO").hashCode();

		Intent open = new Intent(context, PushMessageActivity.class);
		// The JSON keeps MESSAGE and EXT in their received, possibly encrypted, form; the
		// decrypted texts travel in TITLE and EXT.
		open.putExtra("JSON", json.toString());
		open.putExtra("PSID", psid);
		open.putExtra("TITLE", message);
		open.putExtra("EXT", ext);
		open.putExtra("PUSH_TYPE", "UPNS");
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O; creating the same channel id again does not add a
		// second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
		manager.notify("upns", id, new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.icon).setContentTitle(title)
				.setContentText(message).setAutoCancel(true).setContentIntent(contentIntent).build());

		PushManager.getInstance().pushMessageReceiveConfirm(context, json.toString());
	}
}

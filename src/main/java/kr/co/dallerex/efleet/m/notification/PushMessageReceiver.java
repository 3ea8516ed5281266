package kr.co.dallerex.efleet.m.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the push messages the push library hands to the app (UPNS_MESSAGE_ARRIVED / GCM_MESSAGE_ARRIVED). */
public class PushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action not ending in ".UPNS_MESSAGE_ARRIVED" is handled as GCM.
		String type = intent.getAction().endsWith(".UPNS_MESSAGE_ARRIVED") ? "UPNS" : "GCM";
		PushNotificationManager.createNotification(context, intent, type);
	}
}

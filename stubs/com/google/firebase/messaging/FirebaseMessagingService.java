package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Firebase messaging (not served): the service FCM messages are delivered to; a
 * start with a message's extras (com.google.firebase.MESSAGING_EVENT) calls onMessageReceived.
 */
public class FirebaseMessagingService extends Service {
	/** Overridden by the app to handle the message */
	public void onMessageReceived(RemoteMessage message) {
	}

	/** Overridden by the app to see an upstream message sent */
	public void onMessageSent(String messageId) {
	}

	/** Overridden by the app to register a new token */
	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null)
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Firebase instance id (not served): the service told that the token changed; each
 * start of it (com.google.firebase.INSTANCE_ID_EVENT) calls onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {
	/** Overridden by the app to register the new token */
	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

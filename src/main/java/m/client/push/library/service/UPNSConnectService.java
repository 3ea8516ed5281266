/*
 * Once started, the service turns itself into a foreground service with a minimal notification,
 * marks UPNSJobService as running in the foreground and asks it to reconnect. onDestroy clears
 * that mark.
 */
package m.client.push.library.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps the process up while the MQTT connection is made again (started
 * with ".RESTART_PUSHSERVICE" when an FCM wake-up message arrives in doze).
 */
public class UPNSConnectService extends Service {
	private static final String CHANNEL = "upns_connect";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Android 8 and later need a channel before this notification can be shown. Creating a
			// channel that already exists again does no harm.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_MIN));
		}
		// An icon id of zero means the app has no icon, and a notification needs a small icon, so
		// a system icon is used instead.
		int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_sync;
		Notification notification = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(icon)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).setPriority(NotificationCompat.PRIORITY_MIN).build();
		startForeground(1, notification);
		UPNSJobService.getInstance().setForegroundService(true);
		UPNSJobService.getInstance().actionReconnect(getApplicationContext());
		// START_STICKY makes the system restart the service after killing it, possibly with a null
		// intent. That is harmless here because this method never reads the intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		UPNSJobService.getInstance().setForegroundService(false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

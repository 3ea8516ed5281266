package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Firebase JobDispatcher (not served): the service a job runs in: an ACTION_EXECUTE start calls
 * onStartJob with the job's tag; when that returns false the job is done and the start ends.
 */
public abstract class JobService extends Service {
	public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
	static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

	public abstract boolean onStartJob(JobParameters params);

	public abstract boolean onStopJob(JobParameters params);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
			final String tag = intent.getStringExtra(EXTRA_TAG);
			boolean running = onStartJob(new JobParameters() {
				public String getTag() {
					return tag;
				}
			});
			if (!running)
				stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public final IBinder onBind(Intent intent) {
		// Null here, unlike the library, whose onBind returns its job binder.
		return null;
	}
}

package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Firebase JobDispatcher (not served): runs each job at the start of its execution
 * window by starting its JobService with ACTION_EXECUTE if the job's constraints hold; a recurring
 * job (or one whose constraints did not hold) is due again at each window end. A job replaces the
 * one with its tag.
 */
public class GooglePlayDriver {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Map<String, Runnable> scheduled = new HashMap<String, Runnable>();
	private final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context.getApplicationContext();
	}

	synchronized void schedule(final Job job) {
		Runnable old = scheduled.get(job.tag);
		if (old != null && !job.replaceCurrent)
			return;
		handler.removeCallbacks(old);
		Runnable run = new Runnable() {
			public void run() {
				if (constraintsHold(job.constraints)) {
					Intent intent = new Intent(context, job.service).setAction(JobService.ACTION_EXECUTE).putExtra(JobService.EXTRA_TAG, job.tag);
					if (job.extras != null)
						intent.putExtras(job.extras);
					context.startService(intent);
					if (!job.recurring) {
						scheduled.remove(job.tag);
						return;
					}
				}
				handler.postDelayed(this, job.trigger.windowEnd * 1000L);
			}
		};
		scheduled.put(job.tag, run);
		handler.postDelayed(run, job.trigger.windowStart * 1000L);
	}

	synchronized void cancelAll() {
		for (Runnable run : scheduled.values())
			handler.removeCallbacks(run);
		scheduled.clear();
	}

	/**
	 * Any constraint besides these two, such as device idle, counts as met here, while the library
	 * waits for it.
	 */
	private boolean constraintsHold(int[] constraints) {
		for (int constraint : constraints) {
			if (constraint == Job.ON_ANY_NETWORK) {
				NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (network == null || !network.isConnected())
					return false;
			} else if (constraint == Job.DEVICE_CHARGING) {
				Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0)
					return false;
			}
		}
		return true;
	}
}

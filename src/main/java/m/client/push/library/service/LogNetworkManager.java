/*
 * Reports errors by a one-shot POST. Each sendErrorLog call reads the log server address from push
 * storage and writes to the error log instead when the address is empty. Otherwise it starts a
 * thread that posts the report once, with no retry and no queue.
 */
package m.client.push.library.service;

import android.content.Context;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import m.client.push.library.common.PushLog;
import m.client.push.library.network.PushNetworkManager;
import m.client.push.library.utils.PushUtils;

/** Sends error reports to the config's log-server; without one they only go to the log. */
public class LogNetworkManager {
	private static LogNetworkManager instance;
	private final Context context;

	/**
	 * The singleton keeps only the application context, so it never holds an activity alive.
	 */
	private LogNetworkManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized LogNetworkManager getInstance(Context context) {
		if (instance == null)
			instance = new LogNetworkManager(context);
		return instance;
	}

	/** Posts APP_ID, DEVICE_ID and LOG to the log server on a background thread */
	public void sendErrorLog(final String log) {
		final String url = PushUtils.getStringFromStorage("LOG_SERVER_URL", context, "");
		if (TextUtils.isEmpty(url)) {
			PushLog.e("LogNetworkManager", log);
			return;
		}
		// A new thread per call keeps the network work off the caller's thread. A failed post is
		// only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("APP_ID", PushUtils.getStringFromStorage("PACKAGE_NAME", context));
					params.put("DEVICE_ID", PushUtils.getStringFromStorage("DEVICE_ID", context));
					params.put("LOG", URLEncoder.encode(log, "UTF-8"));
					new PushNetworkManager().post(url, params, context);
				} catch (Exception e) {
					PushLog.e("LogNetworkManager", "error log not sent: " + e.getMessage());
				}
			}
		}.start();
	}
}

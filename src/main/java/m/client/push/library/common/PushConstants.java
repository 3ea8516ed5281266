package m.client.push.library.common;

/** Push timing and retry settings; PushHandler overwrites them from the config. */
public class PushConstants {
	/** FCM sender id from the config (gcm-sender-id / fcm-sender-id) */
	public static String GCM_SENDER_ID = "";
	/** Tries of a service-and-user registration: a number, or "auto" for no limit */
	public static String MAX_ATTEMPTS = "2";
	/** MQTT reconnect waits (ms), used in turn */
	public static int RETRY_INTERVAL_CNT1 = 10 * 1000;
	/**
	 * These are 30,000 and 60,000 ms, so the three waits are 10 s, 30 s and 1 min. They are not
	 * final, so the config can replace them.
	 */
	public static int RETRY_INTERVAL_CNT2 = 30 * 1000;
	public static int RETRY_INTERVAL_CNT3 = 60 * 1000;
	/** Waits (ms) before asking the server for another MQTT address, used in turn */
	public static int REALLOCATE_INTERVAL_CNT1 = 10 * 1000;
	/**
	 * The same 10 s, 30 s and 1 min steps apply, and the config can replace them too.
	 */
	public static int REALLOCATE_INTERVAL_CNT2 = 30 * 1000;
	public static int REALLOCATE_INTERVAL_CNT3 = 60 * 1000;
	/** Keep-alive / restart interval (ms) when the config gives none */
	public static int KEEP_ALIVE_INTERVAL = 60 * 1000;
	/** Least time (ms) between two registrations */
	public static final long REGISTER_DELAY = 3 * 1000;
}

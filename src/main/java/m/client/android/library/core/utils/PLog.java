package m.client.android.library.core.utils;

import android.util.Log;

/**
 * Static log for the library. setLevel is the lowest level printed; NONE prints nothing.
 */
public class PLog {
	public final static int VERBOSE = Log.VERBOSE;
	public final static int DEBUG = Log.DEBUG;
	public final static int INFO = Log.INFO;
	public final static int WARN = Log.WARN;
	public final static int ERROR = Log.ERROR;
	public final static int NONE = 999;

	public static int setLevel = DEBUG;

	public static void v(String tag, String msg) {
		if (setLevel <= VERBOSE) Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (setLevel <= DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (setLevel <= INFO) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (setLevel <= WARN) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (setLevel <= ERROR) Log.e(tag, String.valueOf(msg));
	}

	public static void printTrace(Exception e) {
		if (setLevel < NONE) Log.e("PLog", Log.getStackTraceString(e));
	}
}

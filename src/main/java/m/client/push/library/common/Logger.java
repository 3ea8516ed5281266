package m.client.push.library.common;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The push library's untagged log; lines below setLevel (android.util.Log levels) are dropped. */
public class Logger {
	private static final String TAG = "PushLibrary";
	/** Lowest level written; PushHandler sets PushLog.ALL when the config turns the log on */
	public static int setLevel = Log.INFO;

	public static void d(String msg) { print(Log.DEBUG, msg); }
	public static void e(String msg) { print(Log.ERROR, msg); }
	public static void i(String msg) { print(Log.INFO, msg); }
	public static void v(String msg) { print(Log.VERBOSE, msg); }
	public static void w(String msg) { print(Log.WARN, msg); }

	/** whole: a long text (a JSON dump) goes out in pieces logcat does not cut */
	public static void d(boolean whole, String msg) { print(Log.DEBUG, whole, msg); }
	public static void i(boolean whole, String msg) { print(Log.INFO, whole, msg); }

	/** The message with the time and the calling method, as sent to the log server */
	public static String getLog(String msg) {
		// Index 1 is whoever called getLog directly. Calling it through a helper would name the
		// helper instead.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " [" + caller.getClassName() + "."
				+ caller.getMethodName() + ":" + caller.getLineNumber() + "] " + msg;
	}

	/** Logs the exception's stack trace and returns it */
	public static String getTraceLog(Exception e) {
		String trace = Log.getStackTraceString(e);
		print(Log.ERROR, trace);
		return trace;
	}

	private static void print(int level, String msg) {
		print(level, false, msg);
	}

	private static void print(int level, boolean whole, String msg) {
		// Log levels rise with severity (VERBOSE 2 to ERROR 6), so setLevel VERBOSE lets every
		// line through.
		if (level < setLevel)
			return;
		// A null message is printed as "null" rather than failing.
		String text = String.valueOf(msg);
		// Pieces of 4000 chars keep each line within logcat's limit. For example, 9000 chars go
		// out as 4000, 4000 and 1000.
		int piece = whole ? 4000 : Integer.MAX_VALUE;
		// The i == 0 test still prints one line for an empty message.
		for (int i = 0; i < text.length() || i == 0; i += piece)
			Log.println(level, TAG, text.substring(i, Math.min(text.length(), i + piece)));
	}
}

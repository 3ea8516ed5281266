package m.client.push.library.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The push library's tagged log: errors always reach logcat (while logging is on), the other
 * levels only in debug mode; with file logging on every line is also appended to push_log.txt
 * in the app's files folder.
 */
public class PushLog {
	/**
	 * VERBOSE is the lowest level, so Logger.setLevel = ALL writes everything.
	 */
	public static final int ALL = Log.VERBOSE;
	public static boolean mDebugOn = false;
	private static boolean useLogging = true;
	private static File logFile = null;

	public static void d(String tag, String msg) { print(Log.DEBUG, tag, msg); }
	public static void e(String tag, String msg) { print(Log.ERROR, tag, msg); }
	public static void i(String tag, String msg) { print(Log.INFO, tag, msg); }
	public static void v(String tag, String msg) { print(Log.VERBOSE, tag, msg); }

	public static void setDebugOn(boolean debugOn) {
		mDebugOn = debugOn;
	}

	/** "Y" writes to logcat, anything else keeps it quiet */
	public static void setUseLogging(String use, Context context) {
		// "y" counts as "Y". Null or any other text turns logcat output off.
		useLogging = "Y".equalsIgnoreCase(use);
	}

	/** "Y" turns the log file on; append false starts the file anew */
	public static void setUseFileLogging(Context context, String use, boolean append) {
		// A null context also turns file logging off instead of failing.
		if (!"Y".equalsIgnoreCase(use) || context == null) {
			logFile = null;
			return;
		}
		logFile = new File(context.getFilesDir(), "push_log.txt");
		// Without append the old file is removed. The next line written creates it again.
		if (!append)
			logFile.delete();
	}

	public static void setUseFileLogDisable() {
		logFile = null;
	}

	private static void print(int level, String tag, String msg) {
		// Errors reach logcat even without debug mode, but nothing does while useLogging is off.
		// The file below ignores both flags.
		if (useLogging && (mDebugOn || level >= Log.ERROR))
			Log.println(level, tag, String.valueOf(msg));
		// Read once into a local, so setUseFileLogDisable between the check and the write cannot
		// cause a null.
		File file = logFile;
		if (file == null)
			return;
		// One lock for all threads keeps lines whole in the file. The file is opened and closed
		// for each line.
		synchronized (PushLog.class) {
			try (FileWriter out = new FileWriter(file, true)) {
				out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag + ": " + msg + "\n");
			} catch (Exception e) {
				// A failed write goes to logcat whatever useLogging says.
				Log.e(tag, "log file: " + e.getMessage());
			}
		}
	}
}

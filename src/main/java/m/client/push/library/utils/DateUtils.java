package m.client.push.library.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Time stamps for the push server calls. */
public class DateUtils {
	/** The current local time as yyyyMMddHHmmss */
	public String getCurrentTime2() {
		// Locale.US keeps the digits ASCII whatever the device locale, so the text is always 14
		// digits. A new formatter is made per call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}

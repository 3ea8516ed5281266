/*
 * Downloads a URL's body on its own thread and hands the text to a Handler, so the result arrives
 * on that handler's thread; the caller starts the thread and checks obj for null.
 */
package kr.co.dallerex.efleet.m.notification;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a URL's text (UTF-8) and posts it to the handler as what 0 (obj null when it failed). */
public class HttpGetStringThread extends Thread {
	private final Handler handler;
	private final String url;

	public HttpGetStringThread(Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {
		String body = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// Reads in 4 KB chunks until the stream ends, when read returns -1.
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				body = out.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent after the catch, so a failure still reaches the handler, with obj null.
		handler.sendMessage(handler.obtainMessage(0, body));
	}
}
